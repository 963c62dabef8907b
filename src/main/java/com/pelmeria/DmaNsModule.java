/*
 * Hands each call, with a Context, to a helper: auto-start and vendor permission prompts, the
 * overlay permission, the approval flag for sending private info, push token and message delivery,
 * the verified number and custom app data. Apart from its log tag the class keeps no fields, so
 * request, check and clear calls on one topic meet only through what the helper stores. Every
 * method except toast logs under that tag. Incoming message bodies get the only real processing:
 * JSON nested as strings is expanded before the handler sees it.
 */
package com.pelmeria;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.messages.fcm.FcmHandler;
import org.fenberex.dialmyapp.sms.DmaVerificationBySmsProvider;
import org.fenberex.dialmyapp.util.AutoStartHelper;
import org.fenberex.dialmyapp.util.CustomAppDataManager;
import org.fenberex.dialmyapp.util.RequestSendPrivateInfoHelper;
import org.fenberex.dialmyapp.util.XiaomiUtils;

public class DmaNsModule {

    private static final String TAG = "DmaNsModule";

    public void toast(Context context, String text){
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public void tryRequestAutoStart(Context context){
        // No has-ever-requested check guards this call, unlike the vendor permission request
        // below, so every call reaches the helper.
        AutoStartHelper.simpleRequestAutoStart(context, true, true);
        Log.d(TAG, "tryRequestAutoStart done");
    }

    public void clearRequestAutoStart(Context context){
        AutoStartHelper.clearHasEverRequested(context);
        Log.d(TAG, "clearRequestAutoStart done");
    }

    public boolean hasAutoStartEverRequested(Context context){
        boolean result = AutoStartHelper.hasEverRequested(context);
        Log.d(TAG, "hasAutoStartEverRequested == " + result);
        return result;
    }

    public void requestXiaomiPermissions(Context context){
        XiaomiUtils xiaomiUtils = XiaomiUtils.newInstance(context);
        // Runs only when newInstance returns an instance and the manual-request flag is not yet
        // set; the clear method below resets that flag so the prompt can run again.
        if (xiaomiUtils != null && !XiaomiUtils.hasEverRequestedManually(context)){
            xiaomiUtils.queryXiaomiOtherPermissions(context, true);
            xiaomiUtils.allowDisplayRestrictionDetectedNotification(context);
            Log.d(TAG, "requestXiaomiPermissions: done");
        } else {
            Log.d(TAG, "requestXiaomiPermissions: not xiaomi or alreadyRequested");
        }
    }

    public void clearRequestXiaomiPermissions(Context context){
        XiaomiUtils.clearHasEverRequestedManually(context);
        Log.d(TAG, "clearRequestXiaomiPermissions: done");
    }

    public boolean hasXiaomiPermsEverRequestedManually(Context context){
        boolean result = XiaomiUtils.hasEverRequestedManually(context);
        Log.d(TAG, "hasXiaomiPermsEverRequestedManually == " + result);
        return result;
    }

    public void requestOverlay(Context context){
        // Runtime overlay permission exists from API 23 (M); on older versions nothing is
        // launched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + context.getPackageName()));
                // Needed because the context may not be an activity, and starting an activity from
                // a non-activity context without this flag can throw.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The settings screen only opens here; the outcome is not awaited, so callers
                // re-check through isOverlayGranted afterwards.
                context.startActivity(intent);
                Log.d(TAG, "requestOverlay: done");
            } else{
                Log.d(TAG, "Overlay is Granted already");
            }
        } else{
            Log.d(TAG, "Overlay is not required on devices below android M; skip");
        }
    }

    public boolean isOverlayGranted(Context context){
        // Starts true so versions below API 23, which have no runtime overlay grant, report
        // granted.
        boolean isOverlayGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isOverlayGranted = Settings.canDrawOverlays(context);
        }
        Log.d(TAG, "isOverlayGranted: " + isOverlayGranted);
        return isOverlayGranted;
    }

    public boolean isProminentAccepted(Context context){
        boolean result = RequestSendPrivateInfoHelper.isSendPrivateInfoApproved(context);
        Log.d(TAG, "isProminentAccepted: " + result);
        return result;
    }

    public void setIsProminentAccepted(Context context, boolean accepted){
        RequestSendPrivateInfoHelper.setSendPrivateInfoValue(context, accepted);
        Log.d(TAG, "setIsProminentAccepted: " + accepted);
    }

    // FCM methods

    public void onTokenRefresh(Context context, String token){
        Log.d(TAG, "onTokenRefresh");
        FcmHandler.onTokenReceived(context, token,  null, null);
    }

    public void onMessageReceived(Context context, String jsonBody){
        Log.d(TAG, "onMessageReceived: " + jsonBody);
        // The payload arrives with its nested JSON escaped as a string. Each such string, at any
        // depth, becomes a plain nested object, for example "data":"{\"a\":1}" becomes
        // "data":{"a":1}; escapes inside other values stay. A body that does not parse is handed on as is.
        String jsonb = jsonBody;
        try {
            jsonb = unwrapNestedJson(new JSONObject(jsonBody)).toString();
        } catch (JSONException e) {
            Log.d(TAG, "onMessageReceived: " + e.getMessage());
        }
        FcmHandler.onNewMessageReceived(context, jsonb);
    }

    /**
     * Walks the value depth first and rewrites objects and arrays in place with put, returning the
     * same container. A string is parsed only when its trimmed text starts with a brace, so an
     * array held as a string, such as "[1,2]", stays a string. The parsed result is walked too, so
     * an escaped object whose field is itself an escaped object ends as two plain nested objects.
     * A brace-led string that fails to parse is returned unchanged, so one bad field does not drop
     * the whole message.
     */
    private static Object unwrapNestedJson(Object value) throws JSONException {
        if (value instanceof String && ((String) value).trim().startsWith("{")) {
            try {
                value = new JSONObject((String) value);
            } catch (JSONException e) {
                return value;
            }
        }
        if (value instanceof JSONObject) {
            // names() gives null for an empty object, hence the null test in the loop condition.
            JSONArray names = ((JSONObject) value).names();
            for (int i = 0; names != null && i < names.length(); i++) {
                String key = names.optString(i);
                ((JSONObject) value).put(key, unwrapNestedJson(((JSONObject) value).opt(key)));
            }
        } else if (value instanceof JSONArray) {
            // put(i, ...) replaces the element at i, so the length and loop bound stay fixed while
            // elements are swapped.
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                ((JSONArray) value).put(i, unwrapNestedJson(((JSONArray) value).opt(i)));
            }
        }
        return value;
    }

    public void setVerifiedNumber(Context context, String number){
        Log.d(TAG, "setVerifiedNumber");
        DmaVerificationBySmsProvider.setVerifiedNumber(context, number);
    }

    public String getVerifiedNumber(Context context){
        Log.d(TAG, "getVerifiedNumber");
        return DmaVerificationBySmsProvider.getVerifiedNumber(context);
    }

    public void setCustomAppData(Context context, String jsonString){
        Log.d(TAG, "setCustomAppData");

        try {
            // Parsing happens before setData, so invalid JSON leaves the stored data untouched;
            // the failure is only logged and the caller gets no signal.
            CustomAppDataManager.setData(context, new JSONObject(jsonString));
        } catch (JSONException e) {
            Log.d(TAG, "Error converting the jsonObject: "+jsonString);
        }
    }

    public JSONObject getCustomAppData(Context context){
        Log.d(TAG, "getCustomAppData");
        return CustomAppDataManager.getData(context);
    }

}
