package org.fenberex.dialmyapp.util;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

/**
 * Data the host app attaches to the user data report, kept as one JSON object.
 */
public class CustomAppDataManager {
    private static final String KEY_CUSTOM_APP_DATA = "DMA_CUSTOM_APP_DATA";

    public static void setData(Context context, JSONObject data) {
        // Replaces the whole stored object. data must not be null.
        new PreferencesHolder(context).putString(KEY_CUSTOM_APP_DATA, data.toString());
    }

    /**
     * Never null: an empty object when nothing was set.
     */
    public static JSONObject getData(Context context) {
        try {
            // Stored text that no longer parses also gives an empty object.
            return new JSONObject(new PreferencesHolder(context).getString(KEY_CUSTOM_APP_DATA, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
