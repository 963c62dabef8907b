package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;

public class AppUtils {

    /**
     * Starts the activity described by options: "action", "class" (in "package", else this app),
     * "package", "data", "type", "flags" and "extras" (an object; nested objects become bundles, fractional numbers floats).
     * The callback, when given, hears whether the activity could be started.
     */
    public static void startActivity(Context context, JSONObject options, CallbackContext callbackContext) {
        try {
            // NEW_TASK is always set, as the context may not be an activity. "flags" adds to it,
            // and a missing value gives 0.
            Intent intent = new Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | options.optInt("flags"));
            String action = options.optString("action");
            String cls = options.optString("class");
            String pkg = options.optString("package");
            String data = options.optString("data");
            String type = options.optString("type");
            if (!TextUtils.isEmpty(action)) intent.setAction(action);
            // A class without "package" names a class of this app. A package on its own only
            // limits which app may answer.
            if (!TextUtils.isEmpty(cls)) intent.setClassName(TextUtils.isEmpty(pkg) ? context.getPackageName() : pkg, cls);
            else if (!TextUtils.isEmpty(pkg)) intent.setPackage(pkg);
            // setData and setType each clear the other, so when both are given they must go
            // through setDataAndType.
            if (!TextUtils.isEmpty(data) && !TextUtils.isEmpty(type)) intent.setDataAndType(Uri.parse(data), type);
            else if (!TextUtils.isEmpty(data)) intent.setData(Uri.parse(data));
            else if (!TextUtils.isEmpty(type)) intent.setType(type);
            JSONObject extras = options.optJSONObject("extras");
            if (extras != null) intent.putExtras(toBundle(extras));
            context.startActivity(intent);
            if (callbackContext != null) callbackContext.success();
        } catch (Exception e) {
            BaseApplication.e("startActivity " + options + ": " + e);
            // String.valueOf keeps a null message from being passed as null.
            if (callbackContext != null) callbackContext.error(String.valueOf(e.getMessage()));
        }
    }

    private static Bundle toBundle(JSONObject json) {
        Bundle bundle = new Bundle();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = json.opt(key);
            // Check order matters. Integer and Long keep their type, other numbers (e.g. 1.5)
            // become floats, arrays become their JSON text, and JSON null is skipped.
            if (value instanceof Boolean) bundle.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer) bundle.putInt(key, (Integer) value);
            else if (value instanceof Long) bundle.putLong(key, (Long) value);
            else if (value instanceof Number) bundle.putFloat(key, ((Number) value).floatValue());
            else if (value instanceof JSONObject) bundle.putBundle(key, toBundle((JSONObject) value));
            else if (value != JSONObject.NULL) bundle.putString(key, String.valueOf(value));
        }
        return bundle;
    }

    public static boolean isGooglePlayServicesAvailable(Context context) {
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        BaseApplication.i("Google Play services availability: " + result);
        // Only SUCCESS counts. Any other code, such as an outdated service, counts as unavailable.
        return result == ConnectionResult.SUCCESS;
    }
}
