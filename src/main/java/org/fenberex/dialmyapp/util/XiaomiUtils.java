package org.fenberex.dialmyapp.util;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.activities.LaunchTransparentActivity;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.fenberex.dialmyapp.webview.R;

public class XiaomiUtils {

    private String TAG = "XiaomiUtils";
    private String KEY_ALLOW_SHOW_RESTRICTIONS_DETECTED_NOTIFICATION = "KEY_ALLOW_SHOW_RESTRICTIONS_DETECTED_NOTIFICATION";

    public static int ID_XIAOMI_RESTRICTIONS_NOTIFICATION_CHANNEL = 62;

    private static long CHECKING_TIME = 2000;
    private static long CHECKING_TIME_WITH_ATTEMPTS = 3000;
    private static long CHECKING_TIME_LONG = 4000;

    private static final String XIAOMI_PERMS_HAS_EVER_REQUESTED_MANUALLY = "XIAOMI_PERMS_HAS_EVER_REQUESTED_MANUALLY";
    private static final long ATTEMPTS_BEFORE_SHOW_XIAOMI_NOTIFICATION = 3;

    public interface OnCheckPreLaunchFlagListener{
            /**
             * Called when checking result is received
             * @param hasFlag if true - there is no Xiaomi restriction, if false - need to show hint text with Xiaomi restriction message
             */
        void onResult(boolean hasFlag);
    }

    public interface OnCheckRunFromBgListener{
        /**
         * Called when checking result is received
         * tells you that, there is Xiaomi restriction that prevents to start Activity from background
         */
        void onLimitationDetected();
    }

    private XiaomiUtils(){}

    public static XiaomiUtils newInstance(Context context){
        // This returns null unless the device is Xiaomi, the MIUI autostart screen resolves, and
        // the API level is O or higher. Callers must handle null.
        return isXiaomi() && isMiuiDetected(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new XiaomiUtils() : null;
    }

    /**
     * save flag to preferences, launch transparent Activity to check, if there is restriction to com.miui.permcenter.permissions.
     * If app is under Xiaomi restriction to com.miui.permcenter.permissions, the transparent Activity will not be launched
     * In such case, need to notify user about the restriction, Xiaomi settings page with restriction to com.miui.permcenter.permissions should to be opend on user request
     * @param context
     */
    private void setPreLaunchPageFlag(Context context){
        // The stored value is a JSON object such as {"time":"...","attempts":N}. Each call reads
        // the old count and writes back count+1, so repeated checks accumulate. For example, an
        // empty value gives attempts 1, and then a value of 2 gives 3.
        PreferencesHolder preferencesHolder = new PreferencesHolder(context);

        String prefValue = preferencesHolder.getString(LaunchTransparentActivity.XIAOMI_LAUNCH_FROM_BG_FLAG, "");
        int attempts = getCurrentAttemptsCount(prefValue);
        preferencesHolder.putString(LaunchTransparentActivity.XIAOMI_LAUNCH_FROM_BG_FLAG, prepareCheckFlagBody(attempts));
        log_i(LaunchTransparentActivity.XIAOMI_LAUNCH_FROM_BG_FLAG + " was stored");

        // Something other than this method must clear the flag, possibly the launched activity. If
        // the flag is still present when the delayed check runs, the launch is read as blocked.
        Intent launchTransparentActivityIntent = new Intent(context, LaunchTransparentActivity.class);
        launchTransparentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launchTransparentActivityIntent);
    }

    /**
     * removes flag entry from shared preferences
     * @param context
     */
    public void clearLaunchFromBackgroundFlag(Context context){
        new PreferencesHolder(context).remove(LaunchTransparentActivity.XIAOMI_LAUNCH_FROM_BG_FLAG);
        log_i(LaunchTransparentActivity.XIAOMI_LAUNCH_FROM_BG_FLAG + " was cleared");
    }

    /**
     * checks for flag entry in shared preferences
     * @param context
     * @return true if flag entry exists in preferences
     */
    public boolean hasLaunchFromBackgroundFlag(Context context){
        boolean res = !new PreferencesHolder(context).getString(LaunchTransparentActivity.XIAOMI_LAUNCH_FROM_BG_FLAG, "").isEmpty();
        log_i("hasLaunchFromBackgroundFlag -> "+res);
        return res;
    }

    public static boolean isXiaomi(){
        return "xiaomi".equalsIgnoreCase(android.os.Build.MANUFACTURER);
    }

    /**
     * shows notification with xiaomi restriction explinantion message
     * @param context
     * @param doForeground if true will display notification in full screen mode
     */
    public void showNotificationXiaomiRestriction(Context context, boolean doForeground) {
        try {
            // From API 33 on, posting needs POST_NOTIFICATIONS. Without that permission the method
            // returns silently, apart from a log line.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !PermissionUtils.checkPermissionGranted(context, Manifest.permission.POST_NOTIFICATIONS)) {
                BaseApplication.i("showNotificationXiaomiRestriction error: POST_NOTIFICATION is not granted");
                return;
            }

            log_i(TAG+": showNotificationXiaomiRestriction");
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "org.fenberex.dialmyapp.app.start_page_from_background_channel");

            builder.setSmallIcon(R.drawable.xiaomi_restriction_notification_small_icon);
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.xiaomi_restriction_notification_large_icon));
            builder.setContentTitle(context.getString(R.string.notification_backround_restriction_rationale_title));
            builder.setContentText(context.getString(R.string.notification_backround_restriction_rationale));
            builder.setAutoCancel(true);
            builder.setPriority(Notification.PRIORITY_HIGH);
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            // An empty vibration pattern is set after DEFAULT_VIBRATE.
            builder.setVibrate(new long[0]);

            Intent intentMiuiCenterPermission = prepareLaunchIntent(context);
            intentMiuiCenterPermission.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            List<ResolveInfo> resultActivities = context.getPackageManager().queryIntentActivities(intentMiuiCenterPermission, PackageManager.MATCH_DEFAULT_ONLY);
            // The notification is posted only when the MIUI permission editor resolves. Otherwise
            // nothing is shown.
            if (resultActivities.size() != 0) {
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentMiuiCenterPermission, Utils.getPendingIntentFlag());

                if (doForeground) {
                    // With doForeground set, the intent is attached as a full-screen intent and no
                    // content intent is set, and the reverse otherwise.
                    builder.setFullScreenIntent(pendingIntent, true);
                }
                else {
                    builder.setContentIntent(pendingIntent);
                }
                notificationManager.notify(ID_XIAOMI_RESTRICTIONS_NOTIFICATION_CHANNEL, builder.build());
            } else {
                log_i(TAG+": NOT FOUND: miui.intent.action.APP_PERM_EDITOR");
            }
        }catch (Exception e){
            log_i(TAG+": showNotificationXiaomiRestriction: "+e.getLocalizedMessage());
        }
    }

    /**
     * checks for Xiaomi com.miui.permcenter.permissions restriction
     * in case of success (no restriction) callback.onResult will be called with param hasFlag=true, else - hasFlag=false
     * @param context
     * @param callback
     */
    public void startChecking(final Context context, final OnCheckPreLaunchFlagListener callback){
        log_i("Xiaomi restriction: Start checking");
        setPreLaunchPageFlag(context);

        final Handler handler = new Handler();
        // The Handler is created without a Looper, so it binds to the calling thread's looper. The
        // caller must be on a looper thread, such as the main thread. After 2000 ms the callback
        // receives whether the flag is still stored.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(callback!=null){
                    callback.onResult(hasLaunchFromBackgroundFlag(context));
                }
            }
        }, CHECKING_TIME);
    }

    /**
     * checks for Xiaomi com.miui.permcenter.permissions restriction
     * in case of success (no restriction) callback.onResult will be called with param hasFlag=true, else - hasFlag=false
     * Checking time is 4 sec instead of 2 sec
     * @param context
     * @param callback
     */
    public void startCheckingLong(final Context context, final OnCheckPreLaunchFlagListener callback){
        log_i("Xiaomi restriction: Start checking");
        setPreLaunchPageFlag(context);

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(callback!=null){
                    callback.onResult(hasLaunchFromBackgroundFlag(context));
                }
            }
        }, CHECKING_TIME_LONG);
    }

    /**
     * tries to show to user Xiaomi screen with permissions to modify settings for com.miui.permcenter.permissions
     * @param context
     * @param showToast
     */
    public void queryXiaomiOtherPermissions(Context context, boolean showToast){
        log_i("start queryXiaomiOtherPermissions");
        try {
            Intent intent = prepareLaunchIntent(context);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if(context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size()>0) {
                if(showToast) {
                    Toast.makeText(context, R.string.xiaomi_other_perms_toast, Toast.LENGTH_LONG).show();
                }
                context.startActivity(intent);
                // The "ever requested" flag is stored only after startActivity returns without
                // throwing. A missing activity leaves it unset.
                saveEverRequestedFlag(context);
            }
        } catch(Exception e){
            log_i("QueryXiaomiOtherPermissions: "+ e.getLocalizedMessage());
        }
    }

    private Intent prepareLaunchIntent(Context context){
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.putExtra("extra_pkgname", context.getPackageName());
        return intent;
    }

    private void log_i(String msg){
        BaseApplication.i(TAG+": "+msg);
    }

    public void allowDisplayRestrictionDetectedNotification(Context context){
        new PreferencesHolder(context).putBoolean(KEY_ALLOW_SHOW_RESTRICTIONS_DETECTED_NOTIFICATION, true);
        log_i("allowDisplayRestrictionDetectedNotification");
    }

    public boolean isAllowedDisplayRestrictionDetectedNotification(Context context){
        boolean res = new PreferencesHolder(context).getBoolean(KEY_ALLOW_SHOW_RESTRICTIONS_DETECTED_NOTIFICATION, false);
        // The log text mentions "partnerFlavour", but no flavour is checked here.
        log_i("isAllowedDisplayRestrictionDetectedNotification == "+res+", flavour == partnerFlavour");
        return res;
    }

    public void forbidDisplayRestrictionDetectedNotification(Context context){
        log_i("forbidDisplayRestrictionDetectedNotification()");
        new PreferencesHolder(context).putBoolean(KEY_ALLOW_SHOW_RESTRICTIONS_DETECTED_NOTIFICATION, false);
    }

    private static boolean isMiuiDetected(Context context){
        try{
            if(isXiaomi()){
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if(resolveInfos.size()>0){
                    BaseApplication.i("isMiuiDetected");
                    return true;
                }
            }
        }catch (Exception e){
            BaseApplication.i("isMiuiDetected: "+e.getLocalizedMessage());
        }
        BaseApplication.i("isMiui NOT Detected");
        return false;
    }

    /**
     * @param prefsFlagBody
     * @return 0 if prefsFlagBody is empty, else returns value from JSONObject by key "attempts" or 0, if JSON unable to parse prefsFlagBody
     */
    private int getCurrentAttemptsCount(String prefsFlagBody){
        // An empty value means no pending check. Malformed JSON, or JSON without "attempts", also
        // counts as 0, which restarts the counter.
        if(prefsFlagBody.isEmpty()){
            return 0;
        }
        try {
            JSONObject jsonObject = new JSONObject(prefsFlagBody);
            return jsonObject.optInt("attempts", 0);
        } catch (JSONException e) {
            log_i("getCurrentAttemptsCount "+e.getLocalizedMessage());
        }
        return 0;
    }

    private String prepareCheckFlagBody(int currentAttempts){
        JSONObject checkFlagBody = new JSONObject();
        try {
            // The time is stored as a string of epoch milliseconds. Only "attempts" is read back
            // in this class.
            checkFlagBody.put("time", String.valueOf(new Date().getTime()));
            checkFlagBody.put("attempts", currentAttempts+1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return checkFlagBody.toString();
    }

    /**
     * @param context
     * @return true if the stored attempts count reached ATTEMPTS_BEFORE_SHOW_XIAOMI_NOTIFICATION
     */
    public boolean isLimitationDetected(Context context){
        // A count of 3 or more (ATTEMPTS_BEFORE_SHOW_XIAOMI_NOTIFICATION) means at least three
        // checks in a row ran without the flag being cleared in between.
        String prefValue = new PreferencesHolder(context).getString(LaunchTransparentActivity.XIAOMI_LAUNCH_FROM_BG_FLAG, "");
        int attempts = getCurrentAttemptsCount(prefValue);
        log_i("checkRunFromBgFlag -> attempts to run from bg == "+attempts);
        return attempts>= ATTEMPTS_BEFORE_SHOW_XIAOMI_NOTIFICATION;
    }

    /**
     * checks for Xiaomi com.miui.permcenter.permissions restriction
     * @param context
     * @param callback
     */
    public void startCheckingWithAttempts(final Context context, final OnCheckRunFromBgListener callback){
        log_i("Xiaomi restriction, with attempts: Start checking");
        setPreLaunchPageFlag(context);

        final Handler handler = new Handler();
        // Unlike startChecking, this waits 3000 ms and calls back only when the limit is reached.
        // Nothing is called otherwise.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(callback!=null) {
                    if(isLimitationDetected(context)) {
                        callback.onLimitationDetected();
                    }
                }
            }
        }, CHECKING_TIME_WITH_ATTEMPTS);
    }


    /**
     * @param context
     * @return true if the Xiaomi permissions screen has ever been opened by queryXiaomiOtherPermissions
     */
    public static boolean hasEverRequestedManually(Context context){
        boolean res = false;
        try {
            res = new PreferencesHolder(context).getBoolean(XIAOMI_PERMS_HAS_EVER_REQUESTED_MANUALLY, false);
        }catch (Exception e){
            BaseApplication.i("hasEverRequested: "+e.getLocalizedMessage());
        }
        return res;
    }

    private static void saveEverRequestedFlag(Context context){
        try {
            new PreferencesHolder(context).putBoolean(XIAOMI_PERMS_HAS_EVER_REQUESTED_MANUALLY, true);
        }catch (Exception e){
            BaseApplication.i("saveEverRequestedFlag: "+e.getLocalizedMessage());
        }
    }

    public static void clearHasEverRequestedManually(Context context){
        try {
            new PreferencesHolder(context).remove(XIAOMI_PERMS_HAS_EVER_REQUESTED_MANUALLY);
        }catch (Exception e){
            BaseApplication.i("clearHasEverRequested: "+e.getLocalizedMessage());
        }
    }

}
