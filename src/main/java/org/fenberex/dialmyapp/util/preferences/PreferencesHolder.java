package org.fenberex.dialmyapp.util.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Typed access to one SharedPreferences file; the (Context) form uses the default file.
 */
public class PreferencesHolder {
    private final SharedPreferences preferences;

    public PreferencesHolder(Context context) {
        // The app's default preferences file, shared with every other user of it.
        this(PreferenceManager.getDefaultSharedPreferences(context));
    }

    public PreferencesHolder(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public SharedPreferences getNative() {
        return preferences;
    }

    public boolean getBoolean(String key, boolean dflt) {
        return preferences.getBoolean(key, dflt);
    }

    public void putBoolean(String key, boolean value) {
        // apply writes to disk in the background; reads in this process see the value at once.
        preferences.edit().putBoolean(key, value).apply();
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String dflt) {
        return preferences.getString(key, dflt);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public long getLong(String key, long dflt) {
        // Read through getAll so a key stored as int, long or float is accepted; getLong would
        // throw on an int.
        Number value = number(key);
        return value != null ? value.longValue() : dflt;
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public int getInt(String key, int dflt) {
        // A stored long is narrowed, e.g. 4294967297 gives 1.
        Number value = number(key);
        return value != null ? value.intValue() : dflt;
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public float getFloat(String key, float dflt) {
        Number value = number(key);
        return value != null ? value.floatValue() : dflt;
    }

    /** A stored number of any type (settings from the server keep their JSON type), else null. */
    private Number number(String key) {
        Object value = preferences.getAll().get(key);
        return value instanceof Number ? (Number) value : null;
    }

    public void setFloat(String key, float value) {
        preferences.edit().putFloat(key, value).apply();
    }

    /**
     * Never null; a copy the caller may change.
     */
    public Set<String> getStringSet(String key) {
        // Copied because the set the platform returns must not be changed.
        return new HashSet<>(preferences.getStringSet(key, new HashSet<String>()));
    }

    public void putStringSet(String key, Set<String> value) {
        preferences.edit().putStringSet(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    public void clear() {
        // Removes every key in the file, the default file's other keys included.
        preferences.edit().clear().apply();
    }

    /**
     * A map stored as one JSON string; never null.
     */
    public Map<String, String> loadMap(String key) {
        Map<String, String> map = new HashMap<>();
        try {
            // A missing key reads as "{}"; stored text that does not parse also ends as an empty
            // map.
            JSONObject json = new JSONObject(preferences.getString(key, "{}"));
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String k = it.next();
                map.put(k, json.getString(k));
            }
        } catch (JSONException e) {
        }
        return map;
    }

    public void saveMap(String key, Map<String, String> map) {
        putString(key, new JSONObject(map).toString());
    }
}
