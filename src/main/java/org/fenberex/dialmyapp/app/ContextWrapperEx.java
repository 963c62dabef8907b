/*
 * Typed access to common Android system services. Each static getter casts getSystemService of the
 * Context passed in, and each instance getter does the same on this wrapper, so callers avoid
 * repeating service-name constants and casts. A service the device does not provide comes back as
 * whatever getSystemService returns, possibly null.
 */
package org.fenberex.dialmyapp.app;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ContextWrapperEx extends ContextWrapper {
    public ContextWrapperEx(Context base) {
        super(base);
    }

    public static AlarmManager getAlarmManager(Context base) {
        // ALARM_SERVICE here is the constant inherited from Context, the same one the other
        // getters name through Context.
        return (AlarmManager) base.getSystemService(ALARM_SERVICE);
    }

    public static WifiManager getWifiManager(Context base) {
        return (WifiManager) base.getSystemService(Context.WIFI_SERVICE);
    }

    public static TelephonyManager getTelephonyManager(Context base) {
        return (TelephonyManager) base.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static Vibrator getVibrator(Context base) {
        return (Vibrator) base.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public static PowerManager getPowerManager(Context base) {
        return (PowerManager) base.getSystemService(Context.POWER_SERVICE);
    }

    public static ConnectivityManager getConnectivityManager(Context base) {
        return (ConnectivityManager) base.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static ActivityManager getActivityManager(Context base) {
        return (ActivityManager) base.getSystemService(Context.ACTIVITY_SERVICE);
    }

    public static AudioManager getAudioManager(Context base) {
        return (AudioManager) base.getSystemService(Context.AUDIO_SERVICE);
    }

    public static NotificationManager getNotificationManager(Context base) {
        return (NotificationManager) base.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Instance forms resolve through this wrapper's getSystemService, which delegates to the base
     * context given to the constructor unless a subclass overrides it.
     */
    public AlarmManager getAlarmManager() {
        return (AlarmManager) getSystemService(ALARM_SERVICE);
    }

    public WifiManager getWifiManager() {
        return (WifiManager) getSystemService(Context.WIFI_SERVICE);
    }

    public TelephonyManager getTelephonyManager() {
        return (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    }

    public Vibrator getVibrator() {
        return (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    }

    public PowerManager getPowerManager() {
        return (PowerManager) getSystemService(Context.POWER_SERVICE);
    }

    public ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public ActivityManager getActivityManager() {
        return (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    }

    public AudioManager getAudioManager() {
        return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    public NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * LocalBroadcastManager.getInstance keeps one manager per process, so every wrapper gets the
     * same instance, and broadcasts sent through it stay inside this process.
     */
    public LocalBroadcastManager getLocalBroadcastManager() {
        return LocalBroadcastManager.getInstance(this);
    }
}
