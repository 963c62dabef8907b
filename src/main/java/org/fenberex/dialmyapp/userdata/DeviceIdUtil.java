package org.fenberex.dialmyapp.userdata;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.UUID;

import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

/**
 * Device identifiers. The ids are kept in the default preferences, so they stay the same for an
 * install; they are read before the application's own preferences exist.
 */
public class DeviceIdUtil {
    private static final String KEY_DEVICE_ID = "DMA_DEVICE_ID";
    private static final String KEY_SERIAL = "DMA_DEVICE_SERIAL";

    /**
     * The Android id, or a random id where there is none.
     */
    public static synchronized String getDeviceId(Context context) {
        // synchronized so that two first calls at once cannot store two different random ids.
        PreferencesHolder preferences = new PreferencesHolder(context);
        String id = preferences.getString(KEY_DEVICE_ID);
        // Stored on first use. Later calls return the stored id and never read ANDROID_ID again.
        if (TextUtils.isEmpty(id)) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(id)) id = UUID.randomUUID().toString();
            preferences.putString(KEY_DEVICE_ID, id);
        }
        return id;
    }

    /**
     * The IMEI where the app may read it; "" otherwise.
     */
    @SuppressWarnings({"MissingPermission", "deprecation"})
    public static String getIMEIDevice(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getImei exists only from API 26 (O). Older releases use getDeviceId.
            String imei = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getImei() : tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * The hardware serial where the app may read it, else a random one made once.
     */
    @SuppressWarnings("MissingPermission")
    public static synchronized String getOrGenerateSerial(Context context) {
        PreferencesHolder preferences = new PreferencesHolder(context);
        String serial = preferences.getString(KEY_SERIAL);
        if (TextUtils.isEmpty(serial)) {
            try {
                // Throws without the permission, or below API 26. Either way serial stays empty
                // and a random one is made.
                serial = Build.getSerial();
            } catch (Throwable ignore) {
            }
            // Build.UNKNOWN is what the platform returns for a hidden serial, so it is replaced
            // like an empty one.
            if (TextUtils.isEmpty(serial) || Build.UNKNOWN.equals(serial)) serial = UUID.randomUUID().toString();
            preferences.putString(KEY_SERIAL, serial);
        }
        return serial;
    }
}
