/*
 * Waits for an ACTION_COORDINATES_SELECTED broadcast, then unregisters itself from the application
 * and passes the JSON string extra under BUNDLE_COORDINATES to the stored callback as a success
 * result.
 */
package org.fenberex.dialmyapp.webview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;

public class UIPluginBroadcastReceiver extends BroadcastReceiver {
    public static final String BUNDLE_COORDINATES = "BUNDLE_COORDINATES";
    public static final String ACTION_COORDINATES_SELECTED = "ACTION_COORDINATES_SELECTED";
    private final BaseApplication application;
    private final CallbackContext callbackContext;

    UIPluginBroadcastReceiver(BaseApplication application, CallbackContext callbackContext) {
        this.application = application;
        this.callbackContext = callbackContext;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null &&
                ACTION_COORDINATES_SELECTED.equals(intent.getAction())) {
            // Unregistering before parsing makes the receiver one-shot: if the extra fails to
            // parse, the error is only logged and the callback gets no answer.
            this.application.unregisterReceiver(this);
            try {
                final JSONObject jsonResultObject = new JSONObject(intent.getStringExtra(BUNDLE_COORDINATES));
                this.callbackContext.success(jsonResultObject);
            } catch (JSONException e) {
                BaseApplication.e(e.getMessage());
            }

        }
    }
}
