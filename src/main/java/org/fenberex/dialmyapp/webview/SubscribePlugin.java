/*
 * Holds one subscription callback and sends each event to it as an OK result that keeps the
 * callback open; subscribeCallback must be set before sendAsyncResult runs.
 */
package org.fenberex.dialmyapp.webview;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

public abstract class SubscribePlugin extends PlatformPlugin {
    protected CallbackContext subscribeCallback;

    protected void sendAsyncResult(JSONObject jsonObject) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, jsonObject);
        result.setKeepCallback(true);
        subscribeCallback.sendPluginResult(result);
    }
}
