package org.fenberex.dialmyapp.util;

import android.content.Context;

import com.google.gson.Gson;
import com.orhanobut.hawk.Hawk;

/**
 * Reads a value the host app keeps in its Hawk store, as JSON text for the page.
 */
public class HawkHelper {

    public static String getJson(String key, Context context) {
        if (!Hawk.isBuilt())
            Hawk.init(context).build();
        Object value = Hawk.get(key);
        // Strings are returned as they are, not quoted, and null stays null. Other values become
        // Gson JSON.
        return value == null || value instanceof String ? (String) value : new Gson().toJson(value);
    }
}
