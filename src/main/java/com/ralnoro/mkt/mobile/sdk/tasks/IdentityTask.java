/*
 * Sends one identity, given as a type and a value, for a device to the midtier services. The
 * request also carries the application ID, the current load ID from the session data and a map of
 * device information built from the context. On success the callback gets true. On any failure the
 * last identity kept in the session data is cleared and the callback gets false.
 */
package com.ralnoro.mkt.mobile.sdk.tasks;

import android.content.Context;
import android.util.Log;

import com.ralnoro.mkt.mobile.sdk.DeviceAndApplicationInfoHelper;
import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.SASCollector;
import com.ralnoro.mkt.mobile.sdk.domain.IdentityData;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServices;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesFactory;

import java.util.Map;

public class IdentityTask extends BaseSASCollectorTask {
    private final String TAG = IdentityTask.class.getSimpleName();

    private Context context;
    private String value;
    private String type;
    private String deviceId;
    private SASCollector.IdentityCallback callback;

    public IdentityTask(Context context, String value, String type, String deviceId,
                        SASCollector.IdentityCallback callback) {
        this.context = context;
        this.value = value;
        this.type = type;
        this.deviceId = deviceId;
        this.callback = callback;
    }

    @Override
    public void run() {
        MidtierServices midtierServices = MidtierServicesFactory.newMidtierServices();
        try {
            // Building the device map inside the try means a failure there is handled like a
            // failed send.
            Map<String, String> infoMap = DeviceAndApplicationInfoHelper.buildDeviceInfo(context);
            IdentityData data = new IdentityData();
            data.setType(type);
            data.setValue(value);
            data.setAppId(SASCollector.getInstance().getApplicationID());
            // The load ID is read when the task runs, not when it was created.
            data.setLoadId(InternalSingleton.get().getSessionData().getCurrentLoadId());
            data.setVariables(infoMap);
            midtierServices.identity(this.deviceId, data);

            if (callback != null) {
                callback.onComplete(true);
            }
        } catch (Throwable e) {
            Log.e(TAG, "Error sending identity: " + e.getLocalizedMessage());
            // The identity is cleared before the callback runs, so the callback already sees
            // session data without a last identity.
            InternalSingleton.get().getSessionData().clearLastIdentity();
            if (callback != null) {
                callback.onComplete(false);
            }
        }
    }
}
