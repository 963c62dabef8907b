package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.app.Subsystem;

/**
 * Connection state: network, Wi-Fi, roaming.
 */
public class NetworkManager extends Subsystem {
    private ConnectivityManager connectivityManager;
    private TelephonyManager telephonyManager;

    public NetworkManager(Context app) {
        super(app, "NetworkManager");
    }

    public boolean ifNetworkAvailable() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return info != null && info.isConnected();
    }

    public boolean ifOnWifi() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // Only a connected Wi-Fi network that is also the active one counts.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public boolean ifInRoaming() {
        return telephonyManager.isNetworkRoaming();
    }

    /**
     * A call can be intercepted when the user has not opted out and a profile can be loaded.
     */
    public boolean ifCallInterceptionIsEnabled() {
        // Both must hold: without a connected network this is false even when the stored state
        // allows interception.
        return DMAController.getStoredInterceptingState(application) && ifNetworkAvailable();
    }
}
