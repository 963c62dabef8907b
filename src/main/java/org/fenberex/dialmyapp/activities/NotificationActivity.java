package org.fenberex.dialmyapp.activities;

import android.app.ActionBar;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;

import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.webview.WebViewActivity;

/**
 * In-app page screen: the web view plus an action bar showing the "title" and "icon" extras, or no
 * bar at all with "no_title".
 */
public class NotificationActivity extends WebViewActivity {

    @Override
    protected void beforeWebViewCreated() {
        super.beforeWebViewCreated();
        final ActionBar bar = getActionBar();
        // A theme without an action bar leaves nothing to hide or style.
        if (bar == null) return;
        // no_title hides the bar and also skips the title and icon.
        if (getIntent().getBooleanExtra("no_title", false)) {
            bar.hide();
            return;
        }
        bar.setBackgroundDrawable(new ColorDrawable(ACTION_BAR_BACKGROUND_COLOR));
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (title != null) setTitle(title);
        String icon = getIntent().getStringExtra(EXTRA_ICON);
        if (icon == null) return;
        // The icon may be delivered on another thread, hence runOnUiThread. A null bitmap leaves
        // the current icon in place.
        iconManager.getData(icon, new ITypedCallback<Bitmap>() {
            @Override
            public void onSucceed(final Bitmap bitmap) {
                if (bitmap == null) return;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bar.setIcon(new BitmapDrawable(getResources(), bitmap));
                    }
                });
            }
        });
    }
}
