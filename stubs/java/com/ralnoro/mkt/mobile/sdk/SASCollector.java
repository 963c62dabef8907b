// Stand-in for the marketing SDK's facade (SASCollector): holds the device and application IDs.
package com.ralnoro.mkt.mobile.sdk;

import java.util.UUID;

public class SASCollector {
    private static final SASCollector INSTANCE = new SASCollector();
    private final String deviceID = UUID.randomUUID().toString();

    public static SASCollector getInstance() {
        return INSTANCE;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public String getApplicationID() {
        return "stub-application";
    }

    public interface DetachIdentityCallback {
        void onComplete(boolean success);
    }

    public interface IdentityCallback {
        void onComplete(boolean success);
    }
}
