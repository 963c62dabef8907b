/*
 * Lets the user correct a street address and house number for a map position and send them back to
 * the host activity. The arguments carry the starting address, city, number and coordinates, plus
 * an optional config bundle. onViewCreated fills the two edit fields and keeps the coordinates in
 * fields. It also styles the background, labels, field text and send button from the config, with
 * built-in defaults. A click on the send button hands the edited texts and the stored coordinates
 * to the host through sendPosition.
 */
package org.fenberex.dialmyapp.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;

import org.fenberex.dialmyapp.ui.MapsButtonBackgroundCreator;
import org.fenberex.dialmyapp.util.KnownLocales;
import org.fenberex.dialmyapp.util.StringsUtil;
import org.fenberex.dialmyapp.webview.R;

public class FragmentEditAddress extends Fragment implements View.OnClickListener {

	/**
	 * Built-in colors in a form Color.parseColor accepts; config values that replace them must be
	 * too, or onViewCreated throws IllegalArgumentException.
	 */
	public static final String EDIT_ADDRESS_BACKGROUND_DEFAULT_VALUE = "#aaaaaa";
	public static final String EDIT_ADDRESS_ADDRESS_TEXT_COLOR = "#ffffffff";
	public static final String EDIT_ADDRESS_ADDRESS_EDITTEXT_COLOR = "#ff000000";
	public static final String EDIT_ADDRESS_NUMBER_TEXT_COLOR = "#ffffffff";
	public static final String EDIT_ADDRESS_NUMBER_EDITTEXT_COLOR = "#ff000000";

	/**
	 * Argument keys read in onViewCreated; the address and city go into one field, and the
	 * latitude and longitude are read as doubles.
	 */
	public static final String ARG_ADDRESS = "ARG_ADDRESS";
	public static final String ARG_CITY = "ARG_CITY";
	public static final String ARG_NUMBER = "ARG_NUMBER";
	public static final String ARG_LAT = "ARG_LAT";
	public static final String ARG_LONG = "ARG_LONG";
	public static final String ARG_BUNDLE_CONFIG = "ARG_BUNDLE_CONFIG";

	//Interface to be implemented in the activity
	public interface FragmentEditAddressListener {
		/**
		 * Receives the field texts as the user left them, not the original arguments, together
		 * with the position built from ARG_LAT and ARG_LONG.
		 */
		void sendPosition(String address, String number, LatLng position);
	}

	//Interface object
	private FragmentEditAddressListener listener;

	//Fragment elements
	private EditText editTextAddress;
	private EditText editTextNumber;
	private Button buttonSendLocation;

	/**
	 * Set only from the arguments and read only in onClick; with no arguments both stay 0.0, and a
	 * missing ARG_LAT or ARG_LONG also reads as 0.0.
	 */
	private double lat;
	private double longitude;

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// The host activity must implement FragmentEditAddressListener, or this cast throws
		// ClassCastException on attach.
		listener = (FragmentEditAddressListener) activity;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dma_fragment_edit_address, container, false);
	}

	@Override
	public void onViewCreated(final View view, final @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		String locale = null;
		String editAddressBackground = EDIT_ADDRESS_BACKGROUND_DEFAULT_VALUE;

		String streetText = null;
		String streetTextColor = EDIT_ADDRESS_ADDRESS_TEXT_COLOR;
		String streetEditTextColor = EDIT_ADDRESS_ADDRESS_EDITTEXT_COLOR;

		String numberText = null;
		String numberTextColor = EDIT_ADDRESS_NUMBER_TEXT_COLOR;
		String numberEditTextColor = EDIT_ADDRESS_NUMBER_EDITTEXT_COLOR;

		// Stays null without a config bundle, and then the send button keeps the background from
		// its layout.
		StateListDrawable buttonBackground = null;
		String buttonTextColor = "#FFFFFF";
		float buttonBorderWidth = 0;
		String buttonBorderColor = null;

		String buttonText = null;

		//Initialize elements
		final RelativeLayout fragmentEditAddressRoot = view.findViewById(R.id.fragment_edit_address_root);
		final TextView streetTextView = view.findViewById(R.id.fragment_edit_address_textview_street);
		editTextAddress = view.findViewById(R.id.fragment_edit_address_edittext_address);
		// SRC_ATOP with white recolors the opaque parts of the field's background drawable white
		// and leaves its transparent parts as they are.
		editTextAddress.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);	// Different color for EditText
		final TextView numberTextView = view.findViewById(R.id.fragment_edit_address_textview_number);
		editTextNumber = view.findViewById(R.id.fragment_edit_address_edittext_number);
		editTextNumber.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);	// Different color for EditText

		//Retrieve variables
		if (getArguments() != null) {
			final String address = getArguments().getString(ARG_ADDRESS);
			final String city = getArguments().getString(ARG_CITY);
			final String number = getArguments().getString(ARG_NUMBER);
			// Address and city are joined as "address, city" in one field, while the number gets
			// its own field.
			editTextAddress.setText(address + ", " + city);
			editTextNumber.setText(number);

			lat = getArguments().getDouble(ARG_LAT);
			longitude = getArguments().getDouble(ARG_LONG);

			//Check for style parameters
			final Bundle mapObj = getArguments().getBundle(ARG_BUNDLE_CONFIG);
			// Without a config bundle the built-in colors stay and all labels stay null; a color the
			// bundle lacks keeps its built-in value.
			if (mapObj != null) {
				locale = mapObj.getString("locale");

				//Button
				final String buttonBgStart = mapObj.getString("map-button-start-color");
				final String buttonBgEnd = mapObj.getString("map-button-end-color");
				// A page's whole number arrives as an int, a fractional one as a float; a missing key
				// reads 0, which means a border width of 0.
				buttonBorderWidth = mapObj.getFloat("map-button-border-width", mapObj.getInt("map-button-border-width"));
				buttonBorderColor = mapObj.getString("map-button-border-color");
				buttonTextColor = mapObj.getString("map-button-text-color", buttonTextColor);

				// Border width, border color and the start and end colors all go to
				// MapsButtonBackgroundCreator; keys missing from the config reach it as null, or
				// as 0 for the width.
				buttonBackground = MapsButtonBackgroundCreator.getMapsButtonBackground(buttonBorderWidth
						, buttonBorderColor, buttonBgStart, buttonBgEnd);

				buttonText = mapObj.getString("map-button-text-send");
				// A label given in the config wins; the string resource for the config's locale is
				// used only when the key is missing, and without a locale the label stays null.
				if (buttonText == null && locale != null) {
					buttonText = StringsUtil.getStringByLocale(getActivity(),
							R.string.activity_maps_send_position, locale);
				}

				//Background
				editAddressBackground = mapObj.getString("map-edit-background", editAddressBackground);

				//Address
				streetText = mapObj.getString("map-edit-street-text");
				if (streetText == null && locale != null) {
					streetText = StringsUtil.getStringByLocale(getActivity(),
							R.string.fragment_edit_address_street, locale);
				}
				streetTextColor = mapObj.getString("map-edit-street-text-color", streetTextColor);
				streetEditTextColor = mapObj.getString("map-edit-street-edittext-color", streetEditTextColor);

				//Number
				numberText = mapObj.getString("map-edit-number-text");
				if (numberText == null && locale != null) {
					numberText = StringsUtil.getStringByLocale(getActivity(),
							R.string.fragment_edit_address_number, locale);
				}
				numberTextColor = mapObj.getString("map-edit-number-text-color", numberTextColor);
				numberEditTextColor = mapObj.getString("map-edit-number-edittext-color", numberEditTextColor);
			}
		}

		//Set background color
		fragmentEditAddressRoot.setBackgroundColor(Color.parseColor(editAddressBackground));

		//Set street text and color to textview
		streetTextView.setText(streetText);
		streetTextView.setTextColor(Color.parseColor(streetTextColor));

		// Only the street label is right-aligned for a locale in KnownLocales.listRtlLocales; the
		// number label and both fields keep their layout alignment.
		if (KnownLocales.listRtlLocales.contains(locale)) {
			streetTextView.setGravity(Gravity.RIGHT);
		}

		// Set street part of EditBox
		editTextAddress.setTextColor(Color.parseColor(streetEditTextColor));

		//Set number text and number text color to textview
		numberTextView.setText(numberText);
		numberTextView.setTextColor(Color.parseColor(numberTextColor));

		// Set number part of EditBox
		editTextNumber.setTextColor(Color.parseColor(numberEditTextColor));

		//Set button to default style
		buttonSendLocation = view.findViewById(R.id.fragment_edit_address_send_location);
		// onClick ignores which view was clicked, so this fragment must stay the click listener of
		// the send button only.
		buttonSendLocation.setOnClickListener(this);
		// Only a background built from the config replaces the layout's own; otherwise the button
		// keeps the look its layout gives it.
		if (buttonBackground != null) {
			//noinspection deprecation
			buttonSendLocation.setBackgroundDrawable(buttonBackground);
		}
		buttonSendLocation.setTextColor(Color.parseColor(buttonTextColor));
		buttonSendLocation.setText(buttonText);
	}

	@Override
	public void onClick(final View v) {
		// The fields are read at click time, so the user's edits are what gets sent, while the
		// coordinates cannot be edited here and go out as they were received.
		final String address = editTextAddress.getText() != null ? editTextAddress.getText().toString() : null;
		final String number = editTextNumber.getText() != null ? editTextNumber.getText().toString() : null;
		final LatLng position = new LatLng(lat, longitude);
		listener.sendPosition(address, number, position);
	}
}
