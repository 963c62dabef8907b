package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.os.PowerManager;

public class PowerUtils {
    /**
     * 10000 ms = 10 s.
     */
    private static final long WAKE_TIMEOUT_MS = 10000;
    private static final PowerUtils instance = new PowerUtils();

    public static PowerUtils getInstance() {
        return instance;
    }

    /**
     * A held lock that is not reference counted, so one release frees it however often it was
     * acquired.
     */
    public PowerManager.WakeLock acquireWakeLock(Context context, int levelAndFlags, String tag) {
        PowerManager.WakeLock lock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(levelAndFlags, tag);
        lock.setReferenceCounted(false);
        lock.acquire();
        return lock;
    }

    /**
     * Wakes the screen for WAKE_TIMEOUT_MS and reports user activity at the given uptime, where
     * the platform lets the app.
     */
    public PowerManager.WakeLock acquireWakeLock(Context context, int levelAndFlags, String tag, long eventTime, boolean noChangeLights) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock lock = pm.newWakeLock(levelAndFlags, tag);
        // The timed acquire ends by itself after 10 s, even if the caller never releases.
        lock.acquire(WAKE_TIMEOUT_MS);
        try {
            // Looked up by reflection; where the method is absent or denied, the call is skipped
            // and the lock alone keeps the screen on.
            PowerManager.class.getMethod("userActivity", long.class, boolean.class).invoke(pm, eventTime, noChangeLights);
        } catch (Throwable ignore) {
        }
        return lock;
    }
}
