package org.fenberex.dialmyapp.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

/**
 * Opens the vendor screen where the user lets the app start in the background (auto-start).
 */
public class AutoStartHelper {
    private static final String KEY_EVER_REQUESTED = "DMA_AUTOSTART_EVER_REQUESTED";

    /**
     * Package and activity pairs, tried in this order. One vendor may have several screens, and
     * the first one that resolves wins.
     */
    private static final String[][] AUTO_START_SCREENS = {
            {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"},
            {"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
            {"com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
            {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"},
            {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"},
            {"com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity"},
    };

    /**
     * Opens the first auto-start screen the device has.
     *
     * @param onlyOnce skip when the screen was opened before
     * @param remember store that the screen was opened
     */
    public static void simpleRequestAutoStart(Context context, boolean onlyOnce, boolean remember) {
        // onlyOnce reads the flag that only remember writes, so both must be true for the screen
        // to show only once.
        if (onlyOnce && hasEverRequested(context)) return;
        PackageManager pm = context.getPackageManager();
        for (String[] screen : AUTO_START_SCREENS) {
            Intent intent = new Intent().setComponent(new ComponentName(screen[0], screen[1]))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Screens missing on this device are skipped here without starting them.
            if (pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) continue;
            try {
                // A screen that resolves but fails to start is logged, and the next one is tried.
                context.startActivity(intent);
                // Stored only after a start succeeded. Nothing is stored when no screen opened.
                if (remember) new PreferencesHolder(context).putBoolean(KEY_EVER_REQUESTED, true);
                return;
            } catch (Exception e) {
                BaseApplication.i("simpleRequestAutoStart: " + e.getLocalizedMessage());
            }
        }
        BaseApplication.i("simpleRequestAutoStart: no auto-start screen on this device");
    }

    public static boolean hasEverRequested(Context context) {
        return new PreferencesHolder(context).getBoolean(KEY_EVER_REQUESTED, false);
    }

    public static void clearHasEverRequested(Context context) {
        new PreferencesHolder(context).remove(KEY_EVER_REQUESTED);
    }
}
