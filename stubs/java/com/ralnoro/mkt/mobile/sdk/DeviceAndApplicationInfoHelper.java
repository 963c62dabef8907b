// Stand-in for the marketing SDK's device and application info helper.
package com.ralnoro.mkt.mobile.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class DeviceAndApplicationInfoHelper {
    public static Map<String, String> buildDeviceInfo(Context context) {
        Map<String, String> info = new HashMap<>();
        info.put("deviceManufacturer", Build.MANUFACTURER);
        info.put("deviceModel", Build.MODEL);
        info.put("osVersion", Build.VERSION.RELEASE);
        info.put("appPackage", context.getPackageName());
        try {
            info.put("appVersion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return info;
    }
}
