package org.fenberex.dialmyapp.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.AppAware;
import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * SIM country, dialer apps, pushed library settings and the notification access dialog.
 */
public class PhoneUtils extends AppAware<BaseApplication> {
    private static final String KEY_DEBUG_SIM_COUNTRY_ISO = "DMA_DEBUG_SIM_COUNTRY_ISO";

    /**
     * Packages of the apps that can dial.
     */
    public final Set<String> DIALER_APPS = new HashSet<String>();
    protected TelephonyManager telephonyManager;

    public PhoneUtils(Context context) {
        super(context, "PhoneUtils");
        // A snapshot taken at construction; dialers installed later are not included.
        for (ResolveInfo info : application.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_DIAL), 0)) {
            DIALER_APPS.add(info.activityInfo.packageName);
        }
    }

    /**
     * Stores each setting (pushed "dma_library_data" or the server's configuration) in the default
     * preferences: numbers keep their JSON type, arrays become string sets, null removes the key.
     */
    public void parseConfig(JSONObject config) {
        // One editor for all keys, applied once at the end; keys absent from config are left
        // untouched.
        SharedPreferences.Editor editor = application.getPreferences().getNative().edit();
        for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = config.opt(key);
            // JSON null removes the key instead of storing the text "null".
            if (value == JSONObject.NULL) {
                editor.remove(key);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof JSONArray) {
                Set<String> set = new HashSet<String>();
                // optString turns every element into a string; duplicates collapse and order is
                // lost, e.g. ["a","a",1] gives {"a","1"}.
                for (int i = 0; i < ((JSONArray) value).length(); i++) set.add(((JSONArray) value).optString(i));
                editor.putStringSet(key, set);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Number) {
                editor.putFloat(key, ((Number) value).floatValue());
            } else {
                // Strings, and nested objects as their JSON text.
                editor.putString(key, value.toString());
            }
        }
        // apply() writes to disk asynchronously, but reads of these preferences see the new values
        // at once.
        editor.apply();
    }

    public String getSimCountryIsoCode() {
        return getSimCountryIsoCode(true);
    }

    /**
     * Upper-case ISO code of the SIM, else of the network, else of the locale; withDebugValue
     * lets the value set by setSimCountryIsoCodeForDebug win.
     */
    public String getSimCountryIsoCode(boolean withDebugValue) {
        // An empty stored debug value counts as unset, so setSimCountryIsoCodeForDebug("") clears
        // the override.
        String iso = withDebugValue ? application.getPreferences().getString(KEY_DEBUG_SIM_COUNTRY_ISO, "") : "";
        if (TextUtils.isEmpty(iso)) {
            iso = telephonyManager.getSimCountryIso();
        }
        if (TextUtils.isEmpty(iso)) {
            iso = telephonyManager.getNetworkCountryIso();
        }
        if (TextUtils.isEmpty(iso)) {
            // This can still be empty when the locale has no country.
            iso = Locale.getDefault().getCountry();
        }
        // Locale.US keeps a Turkish locale from turning "in" into "İN".
        return iso.toUpperCase(Locale.US);
    }

    public void setSimCountryIsoCodeForDebug(String iso) {
        application.getPreferences().putString(KEY_DEBUG_SIM_COUNTRY_ISO, iso);
    }

    /**
     * Without notification access the app cannot decline a call through the dialer's
     * notification, so the user is asked to grant it. Empty texts take the defaults.
     */
    public static void checkIfNotificationPermissionNotGrantedAndShowDialog(PhoneManager phoneManager, final Activity activity, boolean withCamera,
                                                                            String title, String message, String positiveButton) {
        // Does nothing once this app is an enabled notification listener.
        if (NotificationManagerCompat.getEnabledListenerPackages(activity).contains(activity.getPackageName())) {
            return;
        }
        phoneManager.i("asking for notification access, withCamera=" + withCamera);
        new AlertDialog.Builder(activity)
                .setTitle(TextUtils.isEmpty(title) ? "Notification access" : title)
                .setMessage(TextUtils.isEmpty(message) ? "Allow notification access so that calls can be ended from here." : message)
                .setPositiveButton(TextUtils.isEmpty(positiveButton) ? activity.getString(android.R.string.ok) : positiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The user must grant access in system settings; cancel only closes the
                        // dialog.
                        activity.startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
