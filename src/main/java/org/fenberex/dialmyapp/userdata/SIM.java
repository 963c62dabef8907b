package org.fenberex.dialmyapp.userdata;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.Subsystem;

/**
 * The SIM card and the network it is on. Country codes are upper case ("CL"), as phone number
 * parsing expects them.
 */
public class SIM extends Subsystem {
    private TelephonyManager telephonyManager;

    public SIM(Context app) {
        super(app, "SIM");
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Only the two ISO codes are upper-cased. Operator codes and names go out as the
            // manager returns them.
            json.put("countryISO", upper(telephonyManager.getSimCountryIso()))
                    .put("operator", telephonyManager.getSimOperator())
                    .put("operatorName", telephonyManager.getSimOperatorName())
                    .put("networkCountryISO", upper(telephonyManager.getNetworkCountryIso()))
                    .put("networkOperator", telephonyManager.getNetworkOperator())
                    .put("networkOperatorName", telephonyManager.getNetworkOperatorName())
                    .put("roaming", telephonyManager.isNetworkRoaming());
        } catch (JSONException ignore) {
        }
        return json;
    }

    private static String upper(String iso) {
        // Locale.US keeps the mapping independent of the device language, e.g. Turkish dotless i.
        // Null becomes "".
        return iso == null ? "" : iso.toUpperCase(Locale.US);
    }
}
