// Stand-in for the marketing SDK's midtier server client: one in-memory server shared by all clients.
// The session is the client's current load; ad redirect URLs are kept per spot ID, identities per device.
package com.ralnoro.mkt.mobile.sdk.server;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.domain.AdRequestRedirect;
import com.ralnoro.mkt.mobile.sdk.domain.ErrorData;
import com.ralnoro.mkt.mobile.sdk.domain.IdentityData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MidtierServices {
    public static final Map<String, String> SPOTS = new ConcurrentHashMap<>();
    public static final Map<String, IdentityData> IDENTITIES = new ConcurrentHashMap<>();

    public boolean hasSession() {
        return InternalSingleton.get().getSessionData().isActive();
    }

    public AdRequestRedirect getAdRequestRedirect(String spotId, String deviceId, String appId) throws MidtierServicesException {
        String url = SPOTS.get(spotId);
        check(url != null, 404, "Spot " + spotId + " not found.");
        return new AdRequestRedirect(url);
    }

    public void detachIdentity(String deviceId, boolean crossChannel) throws MidtierServicesException {
        check(IDENTITIES.remove(deviceId) != null, 404, "No identity attached to device " + deviceId + ".");
    }

    public void identity(String deviceId, IdentityData data) throws MidtierServicesException {
        check(hasSession(), 401, "No session.");
        IDENTITIES.put(deviceId, data);
    }

    private static void check(boolean ok, int code, String message) throws MidtierServicesException {
        if (!ok) {
            throw new MidtierServicesException(new ErrorData(code, message));
        }
    }
}
