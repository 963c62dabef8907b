/*
 * Stand-in wiring: points the SDK's server settings (which the SDK's own configuration would set on a device) at the
 * stand-in server (StubServer) on 127.0.0.1, through the names of stubs/hosts.
 */
package org.fenberex.dialmyapp.stub;

import android.content.Context;

import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

public class StubSdk {
    /** API, analytics, storage and IVR hosts to NAME:port; the MSISDN lookup URL to the stand-in's /msisdn/header. */
    public static void pointAt(Context context, int port) {
        RestClientConfiguration.setAPIServerHost(StubServer.API + ":" + port, context);
        RestClientConfiguration.setGAServerHost(StubServer.GA + ":" + port, context);
        RestClientConfiguration.setStorageServerHost(StubServer.CDN + ":" + port, context);
        PreferencesHolder prefs = new PreferencesHolder(context);
        prefs.putString("dma_end_call_ivr_server_host", StubServer.IVR + ":" + port);
        prefs.putString("DMA_PHONE_NUMBER_DETECTION_URL", "https://" + StubServer.MSISDN + ":" + port + "/msisdn/header");
    }
}
