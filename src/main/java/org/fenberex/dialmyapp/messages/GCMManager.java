package org.fenberex.dialmyapp.messages;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.Subsystem;
import org.fenberex.dialmyapp.app.ValueReportingSubsystem;
import org.fenberex.dialmyapp.netconnection.responseparsers.StringResponseParser;
import org.fenberex.dialmyapp.rest.NetRequestData;
import org.fenberex.dialmyapp.rest.RequestMethod;
import org.fenberex.dialmyapp.util.AppUtils;

/**
 * Subsystem that routes incoming push intents and reports the push registration id to the server
 * on a ValueReportingSubsystem schedule.
 */
public class GCMManager extends ValueReportingSubsystem {

    private static final String APP_VERSION = "APP_VERSION";

    public static final String PUSH_SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String DATA_SERVICE = "service";

    private static final String REGISTRATION_ID = "REGISTRATION_ID";

    public static final String NAME = "GCMManager";

    /**
     * 23 * 60 * 60 * 1000 = 82,800,000 ms, computed in long so the product cannot overflow int.
     */
    public static final Long DEFAULT_UPDATE_PERIOD = (long) 23 * 60 * 60 * 1000; //once per 23 hours

    public GCMManager(Context application) {
        super(application, NAME, "");
    }

    @Override
    protected Long getDefaultUpdatePeriod() {
        return DEFAULT_UPDATE_PERIOD;
    }

    public void onMessage(Intent intent) {
        try {
            if (intent.getExtras() != null && intent.getExtras().getString("data") != null) {
                // The "data" extra is URL-encoded JSON, so it is decoded as UTF-8 before parsing;
                // malformed input throws and ends up in the catch below.
                JSONObject lucyPush = new JSONObject(URLDecoder.decode(intent.getExtras().getString("data"), "UTF-8"));
                String type = lucyPush.optString(LucyNotification.KEY_TYPE, null);
                // Only payloads whose "type" is one of LucyNotification.keyTypes are handled here;
                // anything else, including pushes without "data", goes to the client layer
                // untouched.
                if (type != null && LucyNotification.keyTypes.contains(type)) {
                    handleMessage(lucyPush);
                } else {
                    transferPushToClientLayer(intent);
                }
            } else {
                transferPushToClientLayer(intent);
            }
        } catch (Exception e) {
            // Any decode or JSON failure is logged and the push is dropped, not passed on.
            e(e);
        }
    }

    @Override
    protected boolean checkComponentAllowed() {
        return application.getConfiguration().canRegisterPush();
    }

    private void transferPushToClientLayer(Intent intent) {
        if (application.getConfiguration().getGCMManager() != null) {
            application.getConfiguration().getGCMManager().processPush(intent);
        } else {
            e("IGCMManager wasn't provided, so push isn't transferred to client layer");
        }
    }

    public void handleMessage (final JSONObject lucyMessage) {
        if (lucyMessage != null) {
            // Messages without a "service" field are routed to the subsystem registered as
            // "MessageManager"; an unknown name silently drops the message.
            final String key = lucyMessage.optString(GCMManager.DATA_SERVICE, "MessageManager");
            final Subsystem subsystem = application.subsystemsByName.get(key);
            if (subsystem != null) {
                // Delivery runs through execute rather than on the caller's thread.
                execute(new Runnable() {
                    @Override
                    public void run() {
                        subsystem.onMessage(lucyMessage);
                    }
                });
            }
        }
    }

    public void handleMessages(final JSONArray messages) {
        if (messages != null) {
            // optJSONObject returns null for non-object entries, which handleMessage ignores.
            for(int i = 0; i != messages.length(); i++) {
                handleMessage(messages.optJSONObject(i));
            }
        }
    }

    @Override
    public void configure() {
        if (!application.getConfiguration().canRegisterPush()) {
            return;
        }
        // The Play Services check is deferred by 10 seconds and only runs when push registration
        // is allowed.
        application.executeDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtils.isGooglePlayServicesAvailable(application);
            }
        }, 10, TimeUnit.SECONDS);
    }

    @Override
    protected void handleIntent(Intent intent) {
        tryReport();
    }

    /**
     * Both branches return null, so this subsystem never offers data on its own.
     */
    @Override
    protected Object wantToSend() {
        if (!application.getConfiguration().canRegisterPush()) {
            return null;
        }
        return null;
    }

    private String getRegistrationId() {
        String registrationId = preferences.getString(REGISTRATION_ID, null);
        // An empty stored id counts as absent, which is how forgetLastData clears it.
        if (TextUtils.isEmpty(registrationId)) {
            return null;
        }
        return registrationId;
    }

    private int getAppVersion() {
        try {
            PackageInfo packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            BaseApplication.e("getAppVersion error: " + e.getMessage());
        }
        // Integer.MIN_VALUE marks that the package version could not be read.
        return Integer.MIN_VALUE;
    }

    @Override
    protected boolean doSend(Object data) {
        // Precondition: data is non-null; a null value throws here.
        String registrationId = data.toString();

        // The time is taken before the request so the next update is scheduled from when sending
        // began.
        long startTime = System.currentTimeMillis();
        i("Trying send registration update KEY_DEVICE_ID=" + application.getDmaDeviceId());
        NetRequestData requestData = new NetRequestData(RequestMethod.POST, "/phone.client");
        requestData.setBody("");
        requestData.setReportErrorIfServiceUnavailable(true);
        requestData.addParameter("action", "register");
        requestData.addParameter("registrationId", registrationId);
        requestData.addParameter("deviceId", application.getDmaDeviceId());
        requestData.setParser(new StringResponseParser());
        String responseString = (String) netConnection.runSyncTask(requestData).getBody();
        // A null body means the request failed; a debug broadcast is sent and false is returned,
        // and no next update is scheduled.
        if (responseString == null) {
            application.debugBroadcast("errorSendGCMRegId", "message", "");
            return false;
        } else {
            scheduleNextUpdate(registrationId, startTime);
            return true;
        }
    }

    @Override
    protected void forgetLastData() {
        super.forgetLastData();
        // An empty string rather than removal; getRegistrationId treats it as no id.
        preferences.putString(REGISTRATION_ID, "");
    }

    /**
     * Clears the stored state first so the delayed tryReport does not see the old value as already
     * sent.
     */
    public final void forceReportLater(int seconds) {
        i("forceReportLater");
        forgetLastData();
        i("forgetLastData executed");
        executeDelayed(new Runnable() {
            @Override
            public void run() {
                tryReport();
            }
        }, seconds, TimeUnit.SECONDS);
    }

}
