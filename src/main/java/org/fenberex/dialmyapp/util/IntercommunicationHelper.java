package org.fenberex.dialmyapp.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.app.PhoneUpdateReceiver;
import org.fenberex.dialmyapp.userdata.UserDataManager;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

public class IntercommunicationHelper {

    private static final String TAG = "IntercommunicationHelper";

    private static final String COMMAND = "command";
    private static final String COMMAND_BODY = "commandBody";
    private static final String VERSION = "version";

    // commands
    private static final String COMMAND_SHARE_PHONE_UPDATE = "COMMAND_SHARE_PHONE_UPDATE";
    private static final String COMMAND_NEW_APP_INSTALLED = "COMMAND_NEW_APP_INSTALLED";
    private static final String COMMAND_CALL_INTERCEPTION = "COMMAND_CALL_INTERCEPTION";
    private static final String COMMAND_CONTINUE_CALL = "COMMAND_CONTINUE_CALL";
    private static final String COMMAND_PING_APP = "COMMAND_PING_APP";
    private static final String COMMAND_PING_APP_RESPONSE = "COMMAND_PING_APP_RESPONSE";
    private static final String COMMAND_PROFILE_OPENED = "COMMAND_PROFILE_OPENED";

    // local prefs
    public static final String SHARED_PHONE_UPDATE_DATA = "shared_phone_update_data";
    public static final String PHONE_NUMBER_ = "phone_number";
    private static final String INTERCOMMUNICATION_DATA = "INTERCOMMUNICATION_DATA";
    private static final String IS_FIRST_APP_LAUNCH = "IS_FIRST_APP_LAUNCH";

    //params
    private static final String EVENT_TIME = "event_time";
    private static final String SOURCE_OF_OPENING = "source_of_opening";
    private static final String PACKAGENAME = "packagename";
    private static final String RECEIVED_TIMESTAMP = "received_timestamp";


    private static final String DMA_INTERCOMMUNICATION_ENABLED = "DMA_INTERCOMMUNICATION_ENABLED";
    private static final String DMA_ATTACH_DATA_SIM = "DMA_ATTACH_DATA_SIM";
    private static final String DMA_ATTACH_DEVICE_INFO = "DMA_ATTACH_DEVICE_INFO";
    private static final String DMA_ATTACH_ME_DATA = "DMA_ATTACH_ME_DATA";
    private static final String DMA_ATTACH_APK_INFO = "DMA_ATTACH_APK_INFO";
    private static final String DMA_ATTACH_PERMISSIONS_DATA = "DMA_ATTACH_PERMISSIONS_DATA";

    private static final String DMA_IGNORE_PUSH_AFTER_INTERCEPT_PERIOD = "DMA_IGNORE_PUSH_AFTER_INTERCEPT_PERIOD";// in seconds
    private static final String DMA_IGNORE_PUSH_AFTER_CONTINUE_CALL_PERIOD = "DMA_IGNORE_PUSH_AFTER_CONTINUE_CALL_PERIOD";// in seconds
    private static final String DMA_IGNORE_INTERCEPT_AFTER_CC_PERIOD = "DMA_IGNORE_INTERCEPT_AFTER_CC_PERIOD";// in seconds
    private static final String DMA_INTERCOMMUNICATION_DATA_ACTIVE_THRESHOLD = "DMA_INTERCOMMUNICATION_DATA_ACTIVE_THRESHOLD";// in hours

    private static final String RECEIVER_PATH = "org.fenberex.dialmyapp.app.PhoneUpdateReceiver";

    private static final String PHONE_ID = "phoneId";

    /**
     * entry point for incoming intent
     *
     * @param context
     * @param intent
     */
    public static void processIntent(Context context, Intent intent) {
        try {
            if (!isEnabled(context)) {
                logInfo("processIntent: Intercommunication is disabled; return");
                return;
            }
            if (intent.hasExtra(INTERCOMMUNICATION_DATA)) {
                JSONObject json = new JSONObject(intent.getStringExtra(INTERCOMMUNICATION_DATA));
                String protocolVersion = json.optString(VERSION);
                String command = json.optString(COMMAND);
                String fromApp = json.optString(PACKAGENAME);
                if (TextUtils.isEmpty(command)) {
                    logInfo("no command found");
                } else {
                    logInfo("start processing - " + command + ", from: " + fromApp);
                    if (!"1".equalsIgnoreCase(protocolVersion)) {
                        logInfo("unknown protocol version: " + protocolVersion);
                    } else {
                        // start processing for specific command
                        if (COMMAND_SHARE_PHONE_UPDATE.equalsIgnoreCase(command)) {
                            onReceivedPhoneUpdate(context, json);
                        } else if (COMMAND_NEW_APP_INSTALLED.equalsIgnoreCase(command)) {
                            onNewAppInstalledEvent(context, json);
                        } else if (COMMAND_CALL_INTERCEPTION.equalsIgnoreCase(command)) {
                            onCallInterceptionEvent(context, json);
                        } else if (COMMAND_CONTINUE_CALL.equalsIgnoreCase(command)) {
                            onContinueCallEvent(context, json);
                        } else if (COMMAND_PING_APP.equalsIgnoreCase(command)) {
                            sendPingAppResponse(context, json);
                        } else if (COMMAND_PING_APP_RESPONSE.equalsIgnoreCase(command)) {
                            onPingResponse(context, json);
                        } else if (COMMAND_PROFILE_OPENED.equalsIgnoreCase(command)) {
                            onProfileOpenedEvent(context, json);
                        }
                    }
                    logInfo("end processing - " + command + ", from: " + fromApp);
                }
            } else {
                logInfo("no data found");
            }
        } catch (Exception err) {
            logInfo("processIntent err: " + err.getLocalizedMessage());
        }
    }

    private static JSONObject toShareJsonData(String packageName, String command, JSONObject commandData) {
        JSONObject dataToShare = new JSONObject();
        try {
            dataToShare.put(PACKAGENAME, packageName)
                    .put(VERSION, "1")
                    .put(COMMAND, command)
                    .put(COMMAND_BODY, commandData);
        } catch (JSONException e) {
            logInfo("toShareJsonData: " + e.getLocalizedMessage());
        }
        return dataToShare;
    }

    /**
     * share update of phone data
     *
     * @param context
     * @param shareData
     */
    public static void sharePhoneUpdateToAll(Context context, JSONObject shareData) {
        try {
            sendBroadcastToDmaApps(context, prepareIntent(toShareJsonData(context.getPackageName(), COMMAND_SHARE_PHONE_UPDATE, shareData)));
        } catch (Exception err) {
            logInfo("sharePhoneUpdateToAll: " + err.getLocalizedMessage());
        }
    }

    /**
     * save incoming custom intent with phone data (from different running DMA-app)
     *
     * @param context
     * @param json
     */
    private static void onReceivedPhoneUpdate(Context context, JSONObject json) {
        try {
            String forPackage = json.optString(PACKAGENAME);
            if (TextUtils.isEmpty(forPackage)) {
                logInfo("onReceivedPhoneUpdate: could not get \"packageName\" before saving data; skipping");
            } else {
                JSONObject commandBody = json.optJSONObject(COMMAND_BODY);
                commandBody.put(RECEIVED_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
                SharedPreferences preferences = context.getSharedPreferences(INTERCOMMUNICATION_DATA, Context.MODE_PRIVATE);
                new PreferencesHolder(preferences).putString(forPackage, commandBody.toString());
            }
        } catch (Exception err) {
            logInfo("onReceivedPhoneUpdate: " + err.getLocalizedMessage());
        }
    }

    /**
     * collect data from different DMA-apps
     *
     * @param context
     * @param full - default for attaching the optional data parts
     * @param isPingEnable - ping apps whose data is not active
     */
    public static JSONArray readSharedPhoneUpdateData(Context context, boolean full, boolean isPingEnable) {
        JSONArray dataArray = new JSONArray();
        try {
            PreferencesHolder firebaseCache = new PreferencesHolder(context);
            SharedPreferences preferences = context.getSharedPreferences(INTERCOMMUNICATION_DATA, Context.MODE_PRIVATE);
            PreferencesHolder preferencesHolder = new PreferencesHolder(preferences);
            Set<String> installedApps = scanInstalledDmaApps(context);
            Map<String, ?> allEntries = preferencesHolder.getNative().getAll();
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                try {
                    JSONObject prefJson = new JSONObject((String) entry.getValue());
                    JSONObject finalJson = new JSONObject();
                    finalJson.put(PHONE_ID, prefJson.optString("imei") + "_" + prefJson.optJSONObject("buildInfo").optString("serial"));
                    finalJson.put("dmaPackage", entry.getKey());
                    String altPackageName = BaseApplication.getPackageForNetwork(context);
                    if (!context.getPackageName().equals(altPackageName)) {
                        finalJson.put("dmaPackageAlt", altPackageName);
                    }
                    boolean isActive = isActive(context, prefJson.optString(RECEIVED_TIMESTAMP));
                    if (isActive) {
                        isActive = installedApps.contains(entry.getKey());
                    }
                    finalJson.put("active", isActive);
                    if (isPingEnable && !isActive) {
                        triggerPingAppProcess(context, entry.getKey());
                    }

                    try {
                        if (firebaseCache.getBoolean(DMA_ATTACH_DATA_SIM, full)) {
                            finalJson.put("dataSim", prefJson.optJSONObject("dataSim"));
                        }
                        if (firebaseCache.getBoolean(DMA_ATTACH_APK_INFO, full)) {
                            finalJson.put("apkVerionNumber", prefJson.optInt("apkVerionNumber"));
                            finalJson.put("targetSdkVersion", prefJson.optInt("targetSdkVersion"));
                            finalJson.put("apkVerionName", prefJson.optString("apkVerionName"));
                            finalJson.put("libraryVerionNumber", prefJson.optLong("libraryVerionNumber"));
                            finalJson.put("androidId", prefJson.optString("androidId"));
                            finalJson.put("referrerUrl", prefJson.optString("referrerUrl"));
                        }
                        if (firebaseCache.getBoolean(DMA_ATTACH_DEVICE_INFO, full)) {
                            finalJson.put("buildInfo", prefJson.optJSONObject("buildInfo"));
                        }
                        if (firebaseCache.getBoolean(DMA_ATTACH_ME_DATA, full)) {
                            finalJson.put("me", prefJson.optJSONObject("me"));
                        }
                        if (firebaseCache.getBoolean(DMA_ATTACH_PERMISSIONS_DATA, full)) {
                            finalJson.put("accepted_permissions", prefJson.optJSONObject("accepted_permissions"));
                        }
                    } catch (Exception e) {
                        logInfo("readSharedData: error attaching data parts: " + e.getLocalizedMessage());
                    }

                    dataArray.put(finalJson);
                } catch (Exception err) {
                    logInfo("readSharedData: error attaching data: " + err.getLocalizedMessage());
                }
            }
        } catch (Exception err) {
            logInfo("readSharedData: " + err.getLocalizedMessage());
        }
        return dataArray;
    }

    /**
     * this signals that current DMA-app has been launched (first time)
     *
     * @param context
     */
    private static void sendAppInstalledEvent(Context context) {
        try {
            sendBroadcastToDmaApps(context, prepareIntent(toShareJsonData(context.getPackageName(), COMMAND_NEW_APP_INSTALLED, new JSONObject())));
        } catch (Exception err) {
            logInfo("sendAppInstalledEvent: " + err.getLocalizedMessage());
        }
    }

    private static void onNewAppInstalledEvent(Context context, JSONObject incomingData) {
        try {
            Intent i = prepareIntent(toShareJsonData(context.getPackageName(), COMMAND_SHARE_PHONE_UPDATE, InjectingRef.getManager(context).get(UserDataManager.class).getPhoneUpdateData()));
            i.setComponent(new ComponentName(incomingData.optString(PACKAGENAME), RECEIVER_PATH));
            context.sendBroadcast(i);
            clearPingAttempts(context, incomingData.optString(PACKAGENAME));
        } catch (Exception err) {
            logInfo("onNewAppInstalledEvent: " + err.getLocalizedMessage());
        }
    }

    /**
     * signal that current DMA-app intercepted a call
     *
     * @param context
     * @param phoneNumber
     */
    public static void sendCallInterceptionEvent(Context context, String phoneNumber) {
        try {
            JSONObject data = new JSONObject();
            data.put(PHONE_NUMBER_, phoneNumber);
            data.put(EVENT_TIME, String.valueOf(System.currentTimeMillis()));
            sendBroadcastToDmaApps(context, prepareIntent(toShareJsonData(context.getPackageName(), COMMAND_CALL_INTERCEPTION, data)));
        } catch (Exception err) {
            logInfo("sendCallInterceptionEvent: " + err.getLocalizedMessage());
        }
    }

    private static void onCallInterceptionEvent(Context context, JSONObject json) {
        try {
            String fromApp = json.optString(PACKAGENAME);
            String timeOfEvent = json.optJSONObject(COMMAND_BODY).optString(EVENT_TIME);
            String phoneNumber = json.optJSONObject(COMMAND_BODY).optString(PHONE_NUMBER_);
            SharedPreferences preferences = context.getSharedPreferences(COMMAND_CALL_INTERCEPTION, Context.MODE_PRIVATE);
            PreferencesHolder preferencesHolder = new PreferencesHolder(preferences);
            preferencesHolder.putString(EVENT_TIME, timeOfEvent);
            preferencesHolder.putString(PACKAGENAME, fromApp);
            preferencesHolder.putString(PHONE_NUMBER_, phoneNumber);
        } catch (Exception err) {
            logInfo("onCallInterceptionEvent: " + err.getLocalizedMessage());
        }
    }

    /**
     * signal sending out (continuing) call
     *
     * @param context
     * @param phoneNumber
     */
    public static void sendContinueCallEvent(Context context, String phoneNumber) {
        try {
            JSONObject data = new JSONObject();
            data.put(PHONE_NUMBER_, phoneNumber);
            data.put(EVENT_TIME, String.valueOf(System.currentTimeMillis()));
            sendBroadcastToDmaApps(context, prepareIntent(toShareJsonData(context.getPackageName(), COMMAND_CONTINUE_CALL, data)));
        } catch (Exception err) {
            logInfo("sendContinueCallEvent: " + err.getLocalizedMessage());
        }
    }

    private static void onContinueCallEvent(Context context, JSONObject json) {
        try {
            String fromApp = json.optString(PACKAGENAME);
            String timeOfEvent = json.optJSONObject(COMMAND_BODY).optString(EVENT_TIME);
            String phoneNumber = json.optJSONObject(COMMAND_BODY).optString(PHONE_NUMBER_);
            SharedPreferences preferences = context.getSharedPreferences(COMMAND_CONTINUE_CALL, Context.MODE_PRIVATE);
            PreferencesHolder preferencesHolder = new PreferencesHolder(preferences);
            preferencesHolder.putString(EVENT_TIME, timeOfEvent);
            preferencesHolder.putString(PACKAGENAME, fromApp);
            preferencesHolder.putString(PHONE_NUMBER_, phoneNumber);
        } catch (Exception err) {
            logInfo("onContinueCallEvent: " + err.getLocalizedMessage());
        }
    }

    public static void checkFirstTimeLaunchLogic(Context context) {
        try {
            PreferencesHolder preferencesHolder = new PreferencesHolder(context);
            boolean isFirstStart = preferencesHolder.getBoolean(IS_FIRST_APP_LAUNCH, true);
            if (isFirstStart) {
                sendAppInstalledEvent(context);
                preferencesHolder.putBoolean(IS_FIRST_APP_LAUNCH, false);
            }
        } catch (Exception ex) {
            logInfo("checkFirstTimeLaunchLogic err: " + ex.getLocalizedMessage());
        }
    }

    private static void triggerPingAppProcess(Context context, String packageName) {
        try {
            SharedPreferences preferences = context.getSharedPreferences(COMMAND_PING_APP, Context.MODE_PRIVATE);
            PreferencesHolder preferencesHolder = new PreferencesHolder(preferences);
            boolean wasAppPreviouslyPinged = !TextUtils.isEmpty(preferencesHolder.getString(packageName, ""));
            logInfo("was it found previous ping attempt of " + packageName + ": " + wasAppPreviouslyPinged);
            if (wasAppPreviouslyPinged) {
                logInfo("skip PING process");
            } else {
                sendPingAppCommand(context, packageName);
                preferencesHolder.putString(packageName, String.valueOf(System.currentTimeMillis()));
            }
        } catch (Exception ex) {
            logInfo("triggerPingAppProcess: " + ex.getLocalizedMessage());
        }
    }

    private static void sendPingAppCommand(Context context, String packageName) {
        try {
            {
                Intent i = prepareIntent(toShareJsonData(context.getPackageName(), COMMAND_PING_APP, new JSONObject()));
                i.setComponent(new ComponentName(packageName, RECEIVER_PATH));
                context.sendBroadcast(i);
            }
        } catch (Exception ex) {
            logInfo("sendPingAppCommand: " + ex.getLocalizedMessage());
        }
    }

    private static void sendPingAppResponse(Context context, JSONObject incomingData) {
        try {
            Intent i = prepareIntent(toShareJsonData(context.getPackageName(), COMMAND_PING_APP_RESPONSE, InjectingRef.getManager(context).get(UserDataManager.class).getPhoneUpdateData()));
            i.setComponent(new ComponentName(incomingData.optString(PACKAGENAME), RECEIVER_PATH));
            context.sendBroadcast(i);
        } catch (Exception ex) {
            logInfo("sharePhoneUpdateToApp: " + ex.getLocalizedMessage());
        }
    }

    private static void onPingResponse(Context context, JSONObject json) {
        try {
            onReceivedPhoneUpdate(context, json);
            clearPingAttempts(context, json.optString(PACKAGENAME));
        } catch (Exception ex) {
            logInfo("sharePhoneUpdateToApp: " + ex.getLocalizedMessage());
        }
    }

    private static void clearPingAttempts(Context context, String fromPackage) {
        try {
            SharedPreferences preferences = context.getSharedPreferences(COMMAND_PING_APP, Context.MODE_PRIVATE);
            PreferencesHolder preferencesHolder = new PreferencesHolder(preferences);
            preferencesHolder.remove(fromPackage);
        } catch (Exception ex) {
            logInfo("clearPingAttempts: " + ex.getLocalizedMessage());
        }
    }

    public static boolean isInIgnorePushPeriodAfterInterceptEvent(Context context) {
        boolean inPeriod;

        SharedPreferences preferences = context.getSharedPreferences(COMMAND_CALL_INTERCEPTION, Context.MODE_PRIVATE);
        long timeOfEvent = Long.parseLong(new PreferencesHolder(preferences).getString(EVENT_TIME, "0"));

        long intervalMilliseconds = new PreferencesHolder(context).getLong(DMA_IGNORE_PUSH_AFTER_INTERCEPT_PERIOD, 60) * 1000L;// convert to milliseconds

        inPeriod = (System.currentTimeMillis() - timeOfEvent) < intervalMilliseconds;

        logInfo("isInForbidPeriodAfterInterceptionEvent: " + inPeriod);

        return inPeriod;
    }

    public static boolean isInIgnorePushPeriodAfterCcEvent(Context context) {
        boolean inPeriod;

        SharedPreferences preferences = context.getSharedPreferences(COMMAND_CONTINUE_CALL, Context.MODE_PRIVATE);
        long timeOfEvent = Long.parseLong(new PreferencesHolder(preferences).getString(EVENT_TIME, "0"));

        long intervalMilliseconds = new PreferencesHolder(context).getLong(DMA_IGNORE_PUSH_AFTER_CONTINUE_CALL_PERIOD, 60) * 1000L;// convert to milliseconds

        inPeriod = (System.currentTimeMillis() - timeOfEvent) < intervalMilliseconds;

        logInfo("isInForbidPeriodAfterContinueCallEvent: " + inPeriod);

        return inPeriod;
    }

    public static boolean isInIgnoreInterceptionPeriodAfterCcEvent(Context context) {
        boolean inPeriod;

        SharedPreferences preferences = context.getSharedPreferences(COMMAND_CONTINUE_CALL, Context.MODE_PRIVATE);
        long timeOfEvent = Long.parseLong(new PreferencesHolder(preferences).getString(EVENT_TIME, "0"));

        long intervalMilliseconds = new PreferencesHolder(context).getLong(DMA_IGNORE_INTERCEPT_AFTER_CC_PERIOD, 10) * 1000L;// convert to milliseconds

        inPeriod = (System.currentTimeMillis() - timeOfEvent) < intervalMilliseconds;

        logInfo("isInForbidPeriodAfterContinueCallEvent: " + inPeriod);

        return inPeriod;
    }

    private static boolean isActive(Context context, String lastSeenTimestampStr) {
        boolean isActive = true;
        try {
            long receivedTimestamp = Long.parseLong(lastSeenTimestampStr);
            long inactiveThreshold = TimeUnit.HOURS.toMillis(new PreferencesHolder(context).getLong(DMA_INTERCOMMUNICATION_DATA_ACTIVE_THRESHOLD, 72));// 72 hours by default
            isActive = (System.currentTimeMillis() - receivedTimestamp) < inactiveThreshold;
        } catch (Exception ex) {
            logInfo("isActive: ");
        }
        return isActive;
    }

    private static Intent prepareIntent(JSONObject dataToShare) {
        Intent intent = new Intent(PhoneUpdateReceiver.ACTION_INTERCOMMUNICATION);
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra(INTERCOMMUNICATION_DATA, dataToShare.toString());
        return intent;
    }

    private static void sendBroadcastToDmaApps(Context ctx, Intent intent) {
        for (ResolveInfo ri : ctx.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            if (!ri.activityInfo.packageName.equalsIgnoreCase(ctx.getPackageName())) {
                intent.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
                ctx.sendBroadcast(intent);
                logInfo("sent: " + intent);
            }
        }
    }

    private static void logInfo(String message) {
        BaseApplication.i(TAG + ": " + message);
    }

    public static Bundle getWorkExtras(String real) {
        Bundle b = new Bundle();
        b.putString(IntercommunicationHelper.PHONE_NUMBER_, real);
        return b;
    }

    public static boolean isEnabled(Context ctx, PreferencesHolder cache) {
        if (null == cache) {
            cache = new PreferencesHolder(ctx);
        }
        boolean enabled = cache.getBoolean(DMA_INTERCOMMUNICATION_ENABLED, true);
        logInfo("isEnabled: " + enabled);
        return enabled;
    }

    public static boolean isEnabled(Context ctx) {
        return isEnabled(ctx, null);
    }

    // collect other local DMA-apps that can receive intercommunication broadcasts
    private static Set<String> scanInstalledDmaApps(Context context) {
        Set<String> installedApps = new HashSet<>();
        Intent intent = prepareIntent(new JSONObject());
        Iterator it = context.getPackageManager().queryBroadcastReceivers(intent, 0).iterator();
        while (it.hasNext()) {
            ResolveInfo ri = (ResolveInfo) it.next();
            if (!ri.activityInfo.packageName.equalsIgnoreCase(context.getPackageName())) {
                installedApps.add(ri.activityInfo.packageName);
            }
        }
        return installedApps;
    }

    public static void sendProfileOpenedEvent(Context context, String sourceOfOpening) {
        try {
            JSONObject data = new JSONObject();
            data.put(EVENT_TIME, String.valueOf(System.currentTimeMillis()));
            data.put(SOURCE_OF_OPENING, sourceOfOpening);
            sendBroadcastToDmaApps(context, prepareIntent(toShareJsonData(context.getPackageName(), COMMAND_PROFILE_OPENED, data)));
        } catch (Exception err) {
            logInfo("sendProfileOpenedEvent: " + err.getLocalizedMessage());
        }
    }

    private static void onProfileOpenedEvent(Context context, JSONObject json) {
        try {
            String fromApp = json.optString(PACKAGENAME);
            String timeOfEvent = json.optJSONObject(COMMAND_BODY).optString(EVENT_TIME);
            String sourceOfOpening = json.optJSONObject(COMMAND_BODY).optString(SOURCE_OF_OPENING);
            SharedPreferences preferences = context.getSharedPreferences(COMMAND_PROFILE_OPENED, Context.MODE_PRIVATE);
            PreferencesHolder preferencesHolder = new PreferencesHolder(preferences);
            preferencesHolder.putString(EVENT_TIME, timeOfEvent);
            preferencesHolder.putString(PACKAGENAME, fromApp);
            preferencesHolder.putString(SOURCE_OF_OPENING, sourceOfOpening);
        } catch (Exception err) {
            logInfo("onProfileOpenedEvent: " + err.getLocalizedMessage());
        }
    }
}
