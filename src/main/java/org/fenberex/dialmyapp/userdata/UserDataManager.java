package org.fenberex.dialmyapp.userdata;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.format.DateUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.DiscoveryManager;
import org.fenberex.dialmyapp.app.ValueReportingSubsystem;
import org.fenberex.dialmyapp.netconnection.responseparsers.JsonResponseParser;
import org.fenberex.dialmyapp.rest.NetRequestData;
import org.fenberex.dialmyapp.rest.RequestMethod;
import org.fenberex.dialmyapp.util.CustomAppDataManager;
import org.fenberex.dialmyapp.util.IntercommunicationHelper;
import org.fenberex.dialmyapp.util.ReferrerHelper;
import org.fenberex.dialmyapp.util.RequestSendPrivateInfoHelper;
import org.fenberex.dialmyapp.webview.BuildConfig;

/**
 * Reports the user and device data (getPhoneUpdateData) to the API server when it changed or a
 * send is forced, then shares it with the other apps that embed the SDK.
 */
public class UserDataManager extends ValueReportingSubsystem {
    public static final String NAME = "UserDataManager";
    public static final Long DEFAULT_UPDATE_PERIOD = DateUtils.DAY_IN_MILLIS;
    private static final String URL = "/phone.userdata";

    private DiscoveryManager discoveryManager;

    public UserDataManager(Context app) {
        super(app, NAME, URL);
    }

    @Override
    protected Long getDefaultUpdatePeriod() {
        return DEFAULT_UPDATE_PERIOD;
    }

    /**
     * The report; also what the other apps that embed the SDK keep of this one. "prefs" holds the
     * settings the pages stored for the user (the UserDataManager preferences file).
     */
    public JSONObject getPhoneUpdateData() {
        JSONObject data = new JSONObject();
        try {
            UserData userData = new UserData(application);
            JSONObject prefs = new JSONObject();
            // Every stored value is turned into text, e.g. boolean true becomes "true", so the
            // report loses the stored types.
            for (Map.Entry<String, ?> entry : application.getSharedPreferences(NAME, Context.MODE_PRIVATE).getAll().entrySet()) {
                prefs.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
            // org.json's put with a null value removes the key, so a missing Android id leaves its
            // field out. On a JSONException the fields put so far are still returned.
            data.put("me", userData.getMe(true))
                    .put("deviceId", DeviceIdUtil.getDeviceId(application))
                    .put("package", BaseApplication.getPackageForNetwork(application))
                    .put("imei", DeviceIdUtil.getIMEIDevice(application))
                    .put("buildInfo", BuildInfo.instance.toJson(application))
                    .put("dataSim", userData.getSim().toJson())
                    .put("apkVerionNumber", discoveryManager.getAppVersionNumber())
                    .put("apkVerionName", discoveryManager.getAppVersion())
                    .put("targetSdkVersion", discoveryManager.getTargetSdkVersion())
                    .put("libraryVerionNumber", (long) BuildConfig.VERSION_CODE)
                    .put("androidId", Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID))
                    .put("referrerUrl", preferences.getString(ReferrerHelper.KEY_REFERRER_URL, ""))
                    .put("accepted_permissions", getAcceptedPermissions())
                    .put("customAppData", CustomAppDataManager.getData(application))
                    .put("prefs", prefs)
                    .put(IntercommunicationHelper.SHARED_PHONE_UPDATE_DATA, IntercommunicationHelper.readSharedPhoneUpdateData(application, true, true));
        } catch (JSONException e) {
            e(e);
        }
        return data;
    }

    /**
     * {permission: granted} for every permission the app asks for.
     */
    private JSONObject getAcceptedPermissions() throws JSONException {
        JSONObject permissions = new JSONObject();
        try {
            // Only the permissions the manifest requests are checked. A null list gives an empty
            // object.
            String[] requested = application.getPackageManager()
                    .getPackageInfo(application.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (requested != null) {
                for (String permission : requested) {
                    permissions.put(permission, application.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Not finding the app's own package is only logged, and the object is returned empty.
            e(e);
        }
        return permissions;
    }

    @Override
    protected Object wantToSend() {
        // Without consent this returns null before any user data is collected.
        if (!RequestSendPrivateInfoHelper.isSendPrivateInfoApproved(application)) {
            i("user data is not sent: the user has not accepted sending private info");
            return null;
        }
        // Passed on as JSON text, the form doSend casts it back to.
        return wantToSend(getPhoneUpdateData().toString());
    }

    @Override
    protected boolean doSend(Object data) throws Exception {
        NetRequestData request = new NetRequestData(RequestMethod.POST, url);
        request.setBody((String) data);
        request.setParser(new JsonResponseParser());
        JSONObject answer = (JSONObject) netConnection.runSyncTask(request).getBody();
        // Only an answer whose status is "success" counts. Anything else returns false and
        // schedules nothing.
        if (answer == null || !"success".equals(answer.optString("status"))) {
            i("user data not accepted: " + answer);
            return false;
        }
        // The next update is scheduled from now, and only once the server has accepted the data.
        scheduleNextUpdate((String) data, System.currentTimeMillis());
        if (IntercommunicationHelper.isEnabled(application)) {
            // The other apps get exactly the text the server accepted, parsed again.
            IntercommunicationHelper.sharePhoneUpdateToAll(application, new JSONObject((String) data));
        }
        return true;
    }
}
