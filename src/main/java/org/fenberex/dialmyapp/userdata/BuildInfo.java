package org.fenberex.dialmyapp.userdata;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device and Android build.
 */
public class BuildInfo {
    /**
     * Holds no state, so one shared instance serves every caller.
     */
    public static final BuildInfo instance = new BuildInfo();

    public JSONObject toJson(Context context) {
        JSONObject json = new JSONObject();
        try {
            // May write preferences: the first call stores a random serial when none can be read.
            json.put("serial", DeviceIdUtil.getOrGenerateSerial(context))
                    .put("manufacturer", Build.MANUFACTURER)
                    .put("brand", Build.BRAND)
                    .put("model", Build.MODEL)
                    .put("device", Build.DEVICE)
                    .put("product", Build.PRODUCT)
                    .put("release", Build.VERSION.RELEASE)
                    .put("sdk", Build.VERSION.SDK_INT);
        } catch (JSONException ignore) {
        }
        return json;
    }
}
