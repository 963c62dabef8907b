package org.fenberex.dialmyapp.util;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import org.fenberex.dialmyapp.webview.BuildConfig;

public class Utils {

    /**
     * Flags for the SDK's PendingIntents: update the extras, immutable where the platform has it.
     */
    public static int getPendingIntentFlag() {
        // FLAG_IMMUTABLE exists from API 23; from API 31 every PendingIntent must state its
        // mutability.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.FLAG_UPDATE_CURRENT;
    }

    /**
     * The value of a BuildConfig field by name; "" when there is no such field.
     */
    public static Object getBuildConfigValue(Context context, String fieldName) {
        try {
            Object value = BuildConfig.class.getField(fieldName).get(null);
            // A field holding null also gives "".
            return value != null ? value : "";
        } catch (Exception e) {
            return "";
        }
    }
}
