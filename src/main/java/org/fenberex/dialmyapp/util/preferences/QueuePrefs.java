package org.fenberex.dialmyapp.util.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * A persistent first-in first-out queue of strings, kept in the prefs file "QueuePrefs_" + name.
 */
public class QueuePrefs {
    private static final String KEY = "queue";
    private final SharedPreferences preferences;

    public QueuePrefs(Context context, String name) {
        preferences = context.getSharedPreferences("QueuePrefs_" + name, Context.MODE_PRIVATE);
    }

    /**
     * Read, append and write back happen under this object's lock, so two puts through the same
     * instance cannot drop each other's item.
     */
    public synchronized void put(String item) {
        List<String> all = getAll();
        all.add(item);
        save(all);
    }

    /**
     * The oldest entry, or null when empty; it stays queued.
     */
    public synchronized String get() {
        List<String> all = getAll();
        return all.isEmpty() ? null : all.get(0);
    }

    public synchronized void remove() {
        remove(1);
    }

    /**
     * Drops the n oldest entries.
     */
    public synchronized void remove(int n) {
        List<String> all = getAll();
        // n must not be negative. An n larger than the size empties the queue; for example,
        // removing 5 from 3 entries leaves [].
        save(all.subList(Math.min(n, all.size()), all.size()));
    }

    public synchronized List<String> getAll() {
        List<String> all = new ArrayList<>();
        try {
            // A missing key reads as an empty queue. On a JSONException, the entries read before
            // the error are kept and the rest are dropped.
            JSONArray array = new JSONArray(preferences.getString(KEY, "[]"));
            for (int i = 0; i < array.length(); i++)
                all.add(array.getString(i));
        } catch (JSONException e) {
        }
        return all;
    }

    private void save(List<String> items) {
        // commit returns only once the new list is written, so a later getAll reads it.
        preferences.edit().putString(KEY, new JSONArray(items).toString()).commit();
    }
}
