/*
 * Asks the midtier services to detach the identity from a device. When asked to, it then starts a
 * fresh session by marking the session data as a first session and queuing an internal focus event
 * that forces a new session. The callback, if any, gets true once every step succeeded and false
 * if any step threw.
 */
package com.ralnoro.mkt.mobile.sdk.tasks;

import android.util.Log;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.SASCollector;
import com.ralnoro.mkt.mobile.sdk.SASCollectorEvent;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServices;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesFactory;

public class DetachIdentity extends BaseSASCollectorTask {
    private final String TAG = DetachIdentity.class.getSimpleName();

    private SASCollector.DetachIdentityCallback callback;
    private String deviceId;
    private boolean willSendNewFocusEvent = false;
    /**
     * This is passed unchanged to the detach call, and its effect is decided by the midtier
     * services.
     */
    private boolean crossChannel = false;

    public DetachIdentity(String deviceId, boolean willSendNewFocusEvent,
                          SASCollector.DetachIdentityCallback callback, boolean crossChannel) {
        this.callback = callback;
        this.deviceId = deviceId;
        this.willSendNewFocusEvent = willSendNewFocusEvent;
        this.crossChannel = crossChannel;
    }

    @Override
    public void run() {
        MidtierServices midtierServices = MidtierServicesFactory.newMidtierServices();
        try {
            // If this call throws, the session steps below are skipped and the callback receives
            // false.
            midtierServices.detachIdentity(this.deviceId, this.crossChannel);

            if (willSendNewFocusEvent) {
                // mark a first session and add an internal focus event that forces a new session
                InternalSingleton.get().getSessionData().setFirstSession(true);
                InternalSingleton.get().addAppEventInternal(
                        new SASCollectorEvent("focus", null),
                        MobileEvent.SessionIndicator.FORCE_NEW_SESSION
                );
            }

            if (callback != null) {
                callback.onComplete(true);
            }
        } catch (Throwable e) {
            // Catching Throwable means any failure is reported as false, including one from the
            // session steps after a successful detach.
            Log.e(TAG, "Error detaching identity: " + e.getLocalizedMessage());
            if (callback != null) {
                callback.onComplete(false);
            }
        }
    }
}
