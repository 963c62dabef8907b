package org.fenberex.dialmyapp.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Plain page viewer (no Cordova, no plugins) for the "url" extra.
 */
public class SimpleWebViewActivity extends Activity {
    private static final String EXTRA_URL = "url";

    private WebView webView;

    /**
     * NEW_TASK lets a context that is not an activity, such as the application, start this screen.
     */
    public static Intent createIntent(Context context, String url) {
        return new Intent(context, SimpleWebViewActivity.class).putExtra(EXTRA_URL, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // With a WebViewClient set, links load in this view rather than in another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    /**
     * Back steps through the page history first and closes the screen only at its first page.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }
}
