package org.fenberex.dialmyapp.util;

import android.content.Context;

import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

/**
 * Remembers when the page's "skip" was pressed, per value the page passes.
 */
public class ProfileLauncher {
    public static final String SKIP_EVENT_TIME = "dma_skip_event_time_";

    public static void saveSkipEventTime(Context context, String value) {
        // One key per value, e.g. "abc" gives "dma_skip_event_time_abc", holding epoch
        // milliseconds.
        new PreferencesHolder(context).putLong(SKIP_EVENT_TIME + value, System.currentTimeMillis());
    }
}
