/*
 * Exposes debug and maintenance commands to the web view as a Cordova plugin. handle matches the
 * action string against the ACTION_ constants and runs the matching branch, which calls managers
 * for profiles, phone data, preferences, logging and caches. Most branches send success on the
 * callback themselves. subscribeToLogs returns ASYNC to keep its callback open,
 * unsubscribeFromLogs returns SYNC, and the rest fall through to WRONG, leaving
 * PlatformPlugin.execute to decide from whether the callback finished. The branches that wipe data
 * share clearApplicationData, and when BaseApplication.IS_TEST is set with a test listener,
 * forgetMe, uninstall and updateProfiles hand their payloads to that listener.
 */
package org.fenberex.dialmyapp.webview;

import android.content.Intent;
import android.net.Uri;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.AppAwareActivity;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.company.CompanyProfile;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.company.WellknownManager;
import org.fenberex.dialmyapp.netconnection.NetConnection;
import org.fenberex.dialmyapp.netconnection.responseparsers.JsonResponseParser;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.phone.PhoneUtils;
import org.fenberex.dialmyapp.rest.NetRequestData;
import org.fenberex.dialmyapp.rest.RequestMethod;
import org.fenberex.dialmyapp.userdata.ConfigurationDataManager;
import org.fenberex.dialmyapp.userdata.DeviceIdUtil;
import org.fenberex.dialmyapp.userdata.UserDataManager;
import org.fenberex.dialmyapp.util.FileUtils;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.PrefetchManager;
import org.fenberex.dialmyapp.util.Utils;
import org.fenberex.dialmyapp.util.ZipCacheManager;

public class DebugPlugin extends PlatformPlugin {
    /**
     * Action names matched in handle; a string matching none of them reaches the final WRONG
     * return.
     */
    public static final String ACTION_CLEAR_PROFILES = "clearProfiles";
    public static final String ACTION_UPDATE_PROFILES = "updateProfiles";
    public static final String ACTION_REMOVE_PROFILE = "removeProfile";
    public static final String ACTION_CLEAR_APPLICATION_DATA = "clearApplicationData";
    public static final String ACTION_START_COLLECTING_LOGS = "startCollectingLogs";
    public static final String ACTION_END_COLLECTING_LOGS = "endCollectingLogs";
    public static final String ACTION_GET_BUILD_CONFIG = "getBuildConfig";
    public static final String ACTION_UNINSTALL = "uninstall";
    public static final String ACTION_FORGET_ME = "forgetMe";
    public static final String ACTION_REMOVE_DIAL_MY_APP_CONTACTS = "removeDialMyAppContacts";
    public static final String ACTION_SEND_PHONE_UPDATE = "sendPhoneUpdate";
    public static final String ACTION_SEND_CONFIGURATION_DATA_MANAGER_UPDATE = "sendConfigDataManagerUpdate";
    public static final String ACTION_SEND_WELLKNOWN_UPDATE = "sendWellknownUpdate";
    /**
     * Keys and value of the JSON built for updateProfiles, shaped {cmd: "update", profiles:
     * [names]}.
     */
    public static final String UPDATE_PROFILES_PROFILES = "profiles";
    public static final String UPDATE_PROFILES_CMD = "cmd";
    public static final String UPDATE_PROFILES_CMD_UPDATE = "update";
    /**
     * Keys and value of the forgetMe request body, shaped {action: "forgetMe", data: {imei,
     * serial}}.
     */
    public static final String DATA_FORGET_ME_ACTION = "action";
    public static final String DATA_FORGET_ME_DATA = "data";
    public static final String DATA_FORGET_ME_IMEI = "imei";
    public static final String DATA_FORGET_ME_SERIAL = "serial";
    public static final String DATA_FORGET_ME_VALUE = "forgetMe";
    public static final String ACTION_USE_PUBLISHED_PROFILES = "usePublishedProfiles";
    public static final String ACTION_USE_DRAFT_PROFILES = "useDraftProfiles";
    public static final String ACTION_GET_PROFILE_VERSION_TO_USE_PREF = "getProfileVersionToUsePref";
    public static final String ACTION_GET_CURRENT_DIALER_PACKAGE_NAMES = "getCurrentDialerPackageNames";
    public static final String ACTION_GET_SHOW_DIALER_PACKAGE_PREF = "getShowDialerPackagePref";
    public static final String ACTION_SET_SHOW_DIALER_PACKAGE_PREF_SHOW = "setShowDialerPackagePrefShow";
    public static final String ACTION_SET_SHOW_DIALER_PACKAGE_PREF_HIDE = "setShowDialerPackagePrefHide";
    public static final String ACTION_SUBSCRIBE_TO_LOGS = "subscribeToLogs";
    public static final String ACTION_UNSUBSCRIBE_FROM_LOGS = "unsubscribeFromLogs";
    public static final String ACTION_CLOSE_APPLICATION = "closeApplication";
    public static final String ACTION_SET_ISO_COUNTRY_DEBUG = "setISOCountryDebug";
    public static final String ACTION_GET_ISO_COUNTRY_DEBUG = "getISOCountryDebug";
    public static final String ACTION_SET_USER_PHONE_NUMBER = "setUserPhoneNumber";
    public static final String ACTION_ON_BACK_PRESSED_TOP = "onBackPressedTop";
    public static final String ACTION_GET_PUSH_SERVICES_PROVIDER = "getPushServicesProvider";

    /**
     * No statement in this class assigns these fields; initialize in PlatformPlugin hands the
     * plugin to application.inject before any action runs.
     */
    private CompanyProfileManager profileManager;
    private PhoneUtils phoneUtils;
    private PhoneManager phoneManager;
    private UserDataManager userDataManager;
    /**
     * Used only by forgetMe to queue its POST request.
     */
    protected NetConnection netConnection = NetConnection.getInstance(application);
    /**
     * Length limit handed to BaseApplication.enableFileLogging when startCollectingLogs runs.
     */
    private static final int DEFAULT_MAX_LOG_FILE_LENGTH = 1000000;
    public static final String PACKAGE_LUCY_ME = "package:lucy.me";
    /**
     * Request code that onRequestPermissionResult matches before sending the collected logs.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 11;

    /**
     * Callback ID of the latest subscribeToLogs call. The log callback reads this field for every
     * line, so a later subscription redirects output to the newer ID.
     */
    private String callbackId;
    @Deprecated
    private DebugPluginTestListener debugPluginTestListener;

    /**
     * The secondary flag is not read here. Any exception thrown from a branch is caught in
     * PlatformPlugin.doHandle and sent as an error result.
     */
    @Override
    protected ResType handle(final String action, CordovaArgs args, final CallbackContext callbackContext, boolean secondary) throws JSONException {
        // Full reset order: post the forget-me request, wipe data without exiting so the later
        // steps still run, send success, clear the first-launch flag, remove contacts, and only
        // then close every activity.
        if (ACTION_CLEAR_PROFILES.equals(action)) {
            forgetMe();
            clearApplicationData(false);
            callbackContext.success();
            profileManager.setFirstLaunch(false);
            removeContacts(callbackContext);
            AppAwareActivity.closeAll(application);
        } else if (ACTION_UPDATE_PROFILES.equals(action)) {

            // This payload goes only to the test listener; updateProfiles receives the same
            // profileNames array.
            JSONObject updateData = new JSONObject();
            updateData.put(UPDATE_PROFILES_CMD, UPDATE_PROFILES_CMD_UPDATE);
            JSONArray profileNames = new JSONArray();
            // Names come from every company the manager currently returns, so no companies yields
            // an empty array.
            for (CompanyProfile profile : profileManager.getCompanies()) {
                profileNames.put(profile.getName());
            }
            updateData.put(UPDATE_PROFILES_PROFILES, profileNames);

            if (BaseApplication.IS_TEST && debugPluginTestListener != null) {
                debugPluginTestListener.onUpdateProfilesData(updateData);
            }

            profileManager.updateProfiles(profileNames, true, true, false);
            callbackContext.success();
        } else if (ACTION_REMOVE_PROFILE.equals(action)) {
            String profileName = args.optString(0);

            profileManager.removeCompany(profileName);
        } else if (ACTION_CLEAR_APPLICATION_DATA.equals(action)) {
            // Clears data and closes all activities unless a test listener is set; success is sent
            // after that call returns.
            clearApplicationData();
            callbackContext.success();
        } else if (ACTION_START_COLLECTING_LOGS.equals(action)) {
            // Starts file logging; endCollectingLogs later sends the file and stops it.
            BaseApplication.enableFileLogging(application, DEFAULT_MAX_LOG_FILE_LENGTH);
        } else if (ACTION_END_COLLECTING_LOGS.equals(action)) {
            // No result is sent on the callback for this action.
            trySendLogsThroughHttp();
        } else if (ACTION_SUBSCRIBE_TO_LOGS.equals(action)) {
            // Stored in the field so the callback below, which fires later from the logging code,
            // can target this subscription.
            callbackId = callbackContext.getCallbackId();

            BaseApplication.setLogsCallback(new ITypedCallback< String >() {
                @Override
                public void onSucceed(String result) {
                    // Lines beginning with "WebConsole:" are dropped rather than forwarded; a null
                    // result passes this check and is sent.
                    if (result != null && result.startsWith("WebConsole:")) {
                        return;
                    }
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
                    // Keep-callback lets Cordova deliver many results to one JS callback instead
                    // of closing it after the first line.
                    pluginResult.setKeepCallback(true);
                    webView.sendPluginResult(pluginResult, callbackId);
                }
            });

            // ASYNC makes execute return true without completing, so the callback stays open for
            // streamed lines.
            return ResType.ASYNC;
        } else if (ACTION_UNSUBSCRIBE_FROM_LOGS.equals(action)) {
            BaseApplication.removeLogsCallback();
            // SYNC makes execute send a plain success, since nothing else finished the callback.
            return ResType.SYNC;
        } else if (ACTION_SET_ISO_COUNTRY_DEBUG.equals(action)) {
            String countryIso = args.optString(0);
            phoneUtils.setSimCountryIsoCodeForDebug(countryIso);
            callbackContext.success();
        } else if (ACTION_GET_ISO_COUNTRY_DEBUG.equals(action)) {
            callbackContext.success(phoneUtils.getSimCountryIsoCode());
        } else if (ACTION_UNINSTALL.equals(action)) {
            // Success below is sent at once, before this runnable runs on the UI thread.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Uri packageUri = Uri.parse(PACKAGE_LUCY_ME);
                    Intent intent = new Intent(Intent.ACTION_DELETE, packageUri);
                    // NEW_TASK is needed because the activity is started from the application
                    // context rather than from an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // With IS_TEST set, the intent goes to the listener if one exists and no
                    // activity is started.
                    if (BaseApplication.IS_TEST) {
                        if (debugPluginTestListener != null) {
                            debugPluginTestListener.onUninstallAction(intent);
                        }
                    } else {
                        application.startActivity(intent);
                    }
                }
            });

            callbackContext.success();
        } else if (ACTION_FORGET_ME.equals(action)) {
            forgetMe();
            callbackContext.success();
        } else if (ACTION_REMOVE_DIAL_MY_APP_CONTACTS.equals(action)) {
            removeContacts(callbackContext);
        } else if (ACTION_SEND_PHONE_UPDATE.equals(action)) {
            // The three send-update actions each call trySendUpdate(true) on their manager and
            // send success as soon as that call returns.
            userDataManager.trySendUpdate(true);
            callbackContext.success();
        } else if (ACTION_SEND_WELLKNOWN_UPDATE.equals(action)) {
            InjectingRef.getManager(application).get(WellknownManager.class).trySendUpdate(true);
            callbackContext.success();
        } else if (ACTION_SEND_CONFIGURATION_DATA_MANAGER_UPDATE.equals(action)) {
            InjectingRef.getManager(application).get(ConfigurationDataManager.class).trySendUpdate(true);
            callbackContext.success();
        } else if (ACTION_USE_DRAFT_PROFILES.equals(action)) {
            // The argument is inverted: a missing or false first argument wipes data and
            // preferences, while true keeps them. For example, args [true] give
            // shouldClearApplicationData false, so only the caches are cleared and the preference
            // is set.
            boolean shouldClearApplicationData = !args.optBoolean(0);
            clearAndSetUseProfileDraftsPref(true, shouldClearApplicationData);
            callbackContext.success();
        } else if (ACTION_USE_PUBLISHED_PROFILES.equals(action)) {
            // Switching to published profiles always wipes data and preferences, through the
            // one-argument overload.
            clearAndSetUseProfileDraftsPref(false);
            callbackContext.success();
        } else if (ACTION_GET_PROFILE_VERSION_TO_USE_PREF.equals(action)) {
            // Replies with the string "true" or "false"; an absent preference reads as false. The
            // dialer-package getter below works the same way.
            callbackContext.success(Boolean.valueOf(application.getPreferences().getBoolean("USE_DRAFT_PROFILES", false)).toString());
        } else if (ACTION_GET_CURRENT_DIALER_PACKAGE_NAMES.equals(action)) {
            callbackContext.success(phoneUtils.DIALER_APPS.toString());
        } else if (ACTION_GET_SHOW_DIALER_PACKAGE_PREF.equals(action)) {
            callbackContext.success(Boolean.valueOf(application.getPreferences().getBoolean("SHOW_DIALER_PACKAGE", false)).toString());
        } else if (ACTION_SET_SHOW_DIALER_PACKAGE_PREF_SHOW.equals(action)) {
            application.getPreferences().putBoolean("SHOW_DIALER_PACKAGE", true);
            callbackContext.success();
        } else if (ACTION_SET_SHOW_DIALER_PACKAGE_PREF_HIDE.equals(action)) {
            application.getPreferences().putBoolean("SHOW_DIALER_PACKAGE", false);
            callbackContext.success();
        } else if (ACTION_CLOSE_APPLICATION.equals(action)) {
            // The force flag is the first argument and is false when absent; no callback result is
            // sent.
            boolean force = args.optBoolean(0);
            AppAwareActivity.closeAll(application, force);
        } else if (ACTION_SET_USER_PHONE_NUMBER.equals(action)) {
            String customPhoneNumber = args.optString(0);
            BaseApplication.i("customPhoneNumber set=" + customPhoneNumber);
            phoneManager.setOwnNumber(customPhoneNumber);
            callbackContext.success();
        } else if (ACTION_ON_BACK_PRESSED_TOP.equals(action)) {
            AppAwareActivity.onBackPressedTopProfile(application);
        } else if (ACTION_GET_PUSH_SERVICES_PROVIDER.equals(action)) {
            // A fixed reply; no provider detection happens here.
            callbackContext.success("gms");
        } else if (ACTION_GET_BUILD_CONFIG.equals(action)) {
            String buildConfigFieldName = args.optString(0);
            // Reads a build-configuration field by name through Utils and replies with its string
            // form; anything thrown here becomes an error result in doHandle.
            Object value = Utils.getBuildConfigValue(application, buildConfigFieldName);
            callbackContext.success(value.toString());
        }

        // Every branch that does not return earlier ends here. execute then returns
        // callbackContext.isFinished(), so branches that sent a result report true and those that
        // sent nothing, such as removeProfile or closeApplication, report false.
        return ResType.WRONG;
    }

    /**
     * The matching request code triggers the same send-then-disable log step as endCollectingLogs.
     * The superclass handler is called for every code, including that one.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        if(requestCode == PERMISSIONS_REQUEST_CODE) {
            trySendLogsThroughHttp();
        }

        super.onRequestPermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * Logs are sent first, and file logging is disabled afterwards.
     */
    private void trySendLogsThroughHttp() {
        BaseApplication.sendLogsThroughHttp(application);
        BaseApplication.disableFileLogging(application);
    }

    /**
     * The listener is read only while BaseApplication.IS_TEST is set.
     */
    @Deprecated
    public void setDebugPluginTestListener(DebugPluginTestListener debugPluginTestListener) {
        this.debugPluginTestListener = debugPluginTestListener;
    }

    /**
     * This overload always clears application data and preferences.
     */
    private void clearAndSetUseProfileDraftsPref(boolean useProfileDraftsPref) {
        clearAndSetUseProfileDraftsPref(useProfileDraftsPref, true);
    }

    /**
     * Caches are always cleared. With clearApplicationData, files are wiped without closing
     * activities and every preference is removed. USE_DRAFT_PROFILES is written last, so it
     * survives that preference clear.
     */
    private void clearAndSetUseProfileDraftsPref(boolean useProfileDraftsPref, boolean clearApplicationData) {
        profileManager.clearCaches();

        if(clearApplicationData) {
            clearApplicationData(false);
            application.getPreferences().clear();
        }

        application.getPreferences().putBoolean("USE_DRAFT_PROFILES", useProfileDraftsPref);
    }

    /**
     * Sends success if removal returns normally. Any Throwable becomes an error message, falling
     * back to the exception's class name when the message is null.
     */
    private void removeContacts(CallbackContext callbackContext) {
        try {
            removeDialMyAppContacts();
            callbackContext.success();
        } catch (Throwable e) {
            callbackContext.error(e.getMessage() != null ? e.getMessage() : e.getClass().getName());
        }
    }

    /**
     * Builds the body from the device IMEI and the serial from getOrGenerateSerial, then queues an
     * asynchronous POST to "/phone.debug" with a JSON response parser.
     */
    public void forgetMe() {
        String imei = DeviceIdUtil.getIMEIDevice(application);
        String serial = DeviceIdUtil.getOrGenerateSerial(application);

        JSONObject result = new JSONObject();
        JSONObject data = new JSONObject();

        try {
            data.put(DATA_FORGET_ME_IMEI, imei);
            data.put(DATA_FORGET_ME_SERIAL, serial);

            result.put(DATA_FORGET_ME_ACTION, DATA_FORGET_ME_VALUE);
            result.put(DATA_FORGET_ME_DATA, data);
        } catch (JSONException e) {
        }

        // With a test listener, the payload is handed over and no request is sent.
        if (BaseApplication.IS_TEST && debugPluginTestListener != null) {
            debugPluginTestListener.onForgetMeData(result);
            return;
        }

        NetRequestData requestData = new NetRequestData(RequestMethod.POST, "/phone.debug");
        requestData.setBody(result.toString());
        requestData.setParser(new JsonResponseParser());
        requestData.setMaxRetries(true);
        netConnection.runAsyncTask(requestData);
    }

    /**
     * forgetMe and uninstall pass their payload to this hook instead of acting, while
     * updateProfiles notifies it and still proceeds.
     */
    public interface DebugPluginTestListener {
        void onForgetMeData(JSONObject json);
        void onUninstallAction(Intent intent);
        void onUpdateProfilesData(JSONObject json);
    }

    /**
     * Wipes data and then closes all activities unless a test listener is set.
     */
    public void clearApplicationData() {
        clearApplicationData(true);
    }

    /**
     * Files are cleared first, then the prefetch and zip caches are re-initialised under
     * "prefetched" and "zips", and the well-known data is reset.
     */
    public void clearApplicationData(boolean doExit) {
        FileUtils.clearApplicationData(application);

        ZipCacheManager zipCacheManager = InjectingRef.getManager(application).get(ZipCacheManager.class);
        InjectingRef.getManager(application).get(PrefetchManager.class).reInit(application, "prefetched");
        zipCacheManager.reInit(application, "zips");
        InjectingRef.getManager(application).get(WellknownManager.class).reinitWellknown();

        // With IS_TEST and a listener set, closing is skipped even when doExit is true.
        if (BaseApplication.IS_TEST && debugPluginTestListener != null) {
            // skip
        } else {
            if (doExit) {
                AppAwareActivity.closeAll(application);
            }
        }
    }

    public void removeDialMyAppContacts() {
    }
}
