/*
 * Shows a dialog saying location access is off, styled from an optional config bundle passed under
 * the ARG_BUNDLE_CONFIG argument. onAttach keeps the host activity as the listener, and
 * onCreateView inflates the layout. onViewCreated reads each color, size and label from the
 * config, keeps a built-in default for any that is missing, and applies them to the title, text,
 * divider lines and two buttons. Labels the config lacks fall back to string resources for the
 * config's locale. Cancel only closes the dialog; enable closes it and then asks the host to turn
 * on location through enableGPS.
 */
package org.fenberex.dialmyapp.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import org.fenberex.dialmyapp.util.StringsUtil;
import org.fenberex.dialmyapp.webview.R;

public class DialogFragmentNoLocationAccess extends DialogFragment {

	//Fragment default attributes
	public static final int DEFAULT_SIZE = 22;

	/**
	 * Default colors, each parsed with Color.parseColor in onViewCreated; a replacement sent in
	 * the config must also be a form parseColor accepts, or it throws IllegalArgumentException.
	 */
	public static final String DEFAULT_TITLE_BACKGROUND = "#EBEBEB";
	public static final String DEFAULT_TEXT_BACKGROUND = "#FFFFFF";

	public static final String DEFAULT_HORIZONTAL_LINE_COLOR = "#F1B520";
	public static final String DEFAULT_VERTICAL_LINE_COLOR = "#AAAAAA";

	public static final String DEFAULT_TEXT_COLOR = "#E7E7E7";
	public static final String DEFAULT_TITLE_TEXT_COLOR = "#2D80C2";

	public static final String DEFAULT_BUTTON_CANCEL_COLOR = "#7F7F7F";
	public static final String DEFAULT_BUTTON_ENABLE_COLOR = "#1F1F1F";

	public static final String DEFAULT_BUTTONS_BACKGROUND = "#FFFFFF";
	/**
	 * Pressed-state background shared by both buttons; no config key changes it.
	 */
	public static final String DEFAULT_BUTTONS_BACKGROUND_CLICKED = "#AAAAAA";

	//Interface to be implemented in the activity
	public interface DialogFragmentNoLocationAccessListener {
		/**
		 * Called only from the enable button, after that button has already cancelled the dialog.
		 */
		void enableGPS();
	}

	//Interface object
	private DialogFragmentNoLocationAccessListener listener;

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// The host activity must implement DialogFragmentNoLocationAccessListener, or this cast
		// throws ClassCastException when the fragment attaches.
		listener = (DialogFragmentNoLocationAccessListener) activity;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container
			, @Nullable final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dma_fragment_dialog_no_location_access, container, false);
	}

	@Override
	public void onViewCreated(final View view, final @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		String locale = null;
		String textProfile = null;

		String titleBackground = DEFAULT_TITLE_BACKGROUND;
		int titleSize = DEFAULT_SIZE;
		String titleTextColor = DEFAULT_TITLE_TEXT_COLOR;
		String textBackground = DEFAULT_TEXT_BACKGROUND;
		int textSize = DEFAULT_SIZE;
		String textColor = DEFAULT_TEXT_COLOR;

		String horizontalLineColor = DEFAULT_HORIZONTAL_LINE_COLOR;
		String verticalLineColor = DEFAULT_VERTICAL_LINE_COLOR;

		int buttonCancelSize = DEFAULT_SIZE;
		int buttonEnableSize = DEFAULT_SIZE;
		String buttonCancelTextColor = DEFAULT_BUTTON_CANCEL_COLOR;
		String buttonEnableTextColor = DEFAULT_BUTTON_ENABLE_COLOR;

		String buttonCancelText = null;
		String buttonCancelBackground = DEFAULT_BUTTONS_BACKGROUND;

		String buttonEnableText = null;
		String buttonEnableBackground = DEFAULT_BUTTONS_BACKGROUND;

		String titleText = null;
		String needAccessText = null;

		// Without arguments, or without a config bundle in them, every color and size keeps its
		// default and all four labels stay null, so the title, text and buttons show no text.
		final Bundle bundle = getArguments();

		//Check for style parameters
		if (bundle != null && getArguments().getBundle("ARG_BUNDLE_CONFIG") != null) {
			final Bundle mapObj = getArguments().getBundle("ARG_BUNDLE_CONFIG");

			// The locale only picks which translation of a string resource fills a label the
			// config leaves out; with no locale such a label stays null.
			locale = mapObj.getString("locale");
			textProfile = mapObj.getString("map-profile");

			titleBackground = mapObj.getString("map-popup-title-background", titleBackground);
			titleTextColor = mapObj.getString("map-popup-title-color", titleTextColor);
			// A color or size missing from the config keeps its default.
			titleSize = mapObj.getInt("map-popup-title-size", titleSize);

			textBackground = mapObj.getString("map-popup-text-background", textBackground);
			textColor = mapObj.getString("map-popup-text-color", textColor);
			textSize = mapObj.getInt("map-popup-text-size", textSize);

			horizontalLineColor = mapObj.getString("map-popup-hor-line-color", horizontalLineColor);
			verticalLineColor = mapObj.getString("map-popup-ver-line-color", verticalLineColor);

			// An explicit label in the config wins; the localized resource is looked up only when
			// the key is absent and a locale was given.
			buttonCancelText = mapObj.getString("map-popup-button-cancel-text");
			if (buttonCancelText == null && locale != null) {
				buttonCancelText = StringsUtil.getStringByLocale(getActivity(),
						R.string.fragment_dialog_no_location_access_cancel, locale);
			}
			buttonCancelBackground = mapObj.getString("map-popup-button-cancel-background", buttonCancelBackground);
			buttonCancelTextColor = mapObj.getString("map-popup-button-cancel-color", buttonCancelTextColor);
			// Bundle.getInt returns the default when the key is missing or holds a value of
			// another type, so a size sent as a string or float is ignored.
			buttonCancelSize = mapObj.getInt("map-popup-button-cancel-size", buttonCancelSize);

			buttonEnableText = mapObj.getString("map-popup-button-enable-text");
			if (buttonEnableText == null && locale != null) {
				buttonEnableText = StringsUtil.getStringByLocale(getActivity(),
						R.string.fragment_dialog_no_location_access_enable, locale);
			}
			buttonEnableBackground = mapObj.getString("map-popup-button-enable-background", buttonEnableBackground);
			buttonEnableTextColor = mapObj.getString("map-popup-button-enable-color", buttonEnableTextColor);
			buttonEnableSize = mapObj.getInt("map-popup-button-enable-size", buttonEnableSize);

			needAccessText = mapObj.getString("map-popup-need-access-to-loc-text");
			if (needAccessText == null && locale != null) {
				needAccessText = StringsUtil.getStringByLocale(getActivity(),
						R.string.fragment_dialog_no_location_access_text, locale);
			}
			titleText = mapObj.getString("map-popup-loc-access-disabled-text");
			if (titleText == null && locale != null) {
				titleText = StringsUtil.getStringByLocale(getActivity(),
						R.string.fragment_dialog_no_location_access_title, locale);
			}
		}

		if (textProfile == null) {
			textProfile = getString(R.string.app_name);
		}

		//Title
		final LinearLayout titleWrapper = view.findViewById(R.id.fragment_dialog_no_location_access_title_wrapper);
		titleWrapper.setBackgroundColor(Color.parseColor(titleBackground));
		final TextView title = view.findViewById(R.id.fragment_dialog_no_location_access_title);
		// Sizes are in density-independent pixels, so the default 22 gives 22 dp on any screen and
		// does not follow the user's font scale setting.
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleSize);
		title.setTextColor(Color.parseColor(titleTextColor));
		title.setText(titleText);

		//Text
		final LinearLayout textWrapper = view.findViewById(R.id.fragment_dialog_no_location_access_text_wrapper);
		textWrapper.setBackgroundColor(Color.parseColor(textBackground));
		final TextView text = view.findViewById(R.id.fragment_dialog_no_location_access_text);
		text.setText(needAccessText);
		text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		text.setTextColor(Color.parseColor(textColor));

		//Horizontal/vertical lines
		final LinearLayout horizontalLine = view.findViewById(R.id.fragment_dialog_no_location_horizontal_line);
		horizontalLine.setBackgroundColor(Color.parseColor(horizontalLineColor));
		final LinearLayout verticalLine = view.findViewById(R.id.fragment_dialog_no_location_vertical_line);
		verticalLine.setBackgroundColor(Color.parseColor(verticalLineColor));

		//Cancel button
		final Button buttonCancel = view.findViewById(R.id.fragment_dialog_no_location_access_cancel);
		final StateListDrawable stateListCancel = new StateListDrawable();
		// The pressed entry must be added before the wildcard. A StateListDrawable uses the first
		// entry whose states match, and WILD_CARD matches every state, so putting it first would
		// hide the pressed color.
		stateListCancel.addState(new int[]{android.R.attr.state_pressed}
				, new ColorDrawable(Color.parseColor(DEFAULT_BUTTONS_BACKGROUND_CLICKED)));
		stateListCancel.addState(StateSet.WILD_CARD
				, new ColorDrawable(Color.parseColor(buttonCancelBackground)));
		// Replaces the button's layout background, including its default button look, with the two
		// flat colors above.
		buttonCancel.setBackgroundDrawable(stateListCancel);
		buttonCancel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonCancelSize);
		buttonCancel.setTextColor(Color.parseColor(buttonCancelTextColor));
		buttonCancel.setText(buttonCancelText);

		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Dialog.cancel runs the fragment's onCancel before dismissing, which dismiss
				// alone would not.
				getDialog().cancel();
			}
		});

		//Enable button
		final Button buttonEnable = view.findViewById(R.id.fragment_dialog_no_location_access_enable);
		// A separate StateListDrawable is built because a drawable instance tracks the pressed
		// state of the one view that draws it.
		final StateListDrawable stateListEnable = new StateListDrawable();
		stateListEnable.addState(new int[]{android.R.attr.state_pressed}
				, new ColorDrawable(Color.parseColor(DEFAULT_BUTTONS_BACKGROUND_CLICKED)));
		stateListEnable.addState(StateSet.WILD_CARD
				, new ColorDrawable(Color.parseColor(buttonEnableBackground)));
		buttonEnable.setBackgroundDrawable(stateListEnable);
		buttonEnable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonEnableSize);
		buttonEnable.setTextColor(Color.parseColor(buttonEnableTextColor));
		buttonEnable.setText(buttonEnableText);

		buttonEnable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The dialog is cancelled before enableGPS runs, so the host's handler starts with
				// the dialog already closing.
				getDialog().cancel();
				listener.enableGPS();
			}
		});
	}

	@Override
	public @NonNull Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Requested here because the window has no content yet; requestFeature throws once content
		// has been set. The title the user sees comes from the inflated layout instead of the
		// dialog's own title bar.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

}
