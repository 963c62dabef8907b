package org.fenberex.dialmyapp.webview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebView;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * Cordova's chrome client, with the SDK's name as the title of the page's alerts and the page's
 * console lines in the log ("WebConsole:").
 */
public class PlatformWebChromeClient extends SystemWebChromeClient {
    private final Context context;
    private final String appName;

    public PlatformWebChromeClient(Context context, String appName, CordovaPreferences preferences, SystemWebViewEngine engine) {
        super(engine);
        this.context = context;
        this.appName = appName;
    }

    /**
     * Returning true keeps the WebView from showing its own alert. The JsResult must then be
     * confirmed or cancelled, or the page's alert() call never returns.
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        new AlertDialog.Builder(context).setTitle(appName).setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                })
                .show();
        return true;
    }

    /**
     * Returning true keeps the WebView from logging the line itself, so each line is logged once.
     */
    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
        BaseApplication.i("WebConsole: " + message.message() + " (" + message.sourceId() + ":" + message.lineNumber() + ")");
        return true;
    }
}
