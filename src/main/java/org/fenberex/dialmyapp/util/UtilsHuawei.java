/*
 * Offers, once per install, to open the vendor's protected-apps settings screen.
 * handleProtectedAppsAlert checks that the alert is still wanted and that the screen exists on the
 * device. It then shows a dialog that can launch the screen through an `am start` shell command. A
 * single boolean in the "ProtectedApps" preferences file is shared by the dialog's checkbox, its
 * OK button and the gate check. It decides whether any later call shows the alert again.
 */
package org.fenberex.dialmyapp.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.phone.PhoneUtils;

public class UtilsHuawei {
    private static final String SHARED_PREFERENCE_PROTECTED_APPS = "ProtectedApps";
    private static final String SHARED_PREFERENCE_SHOW_PROTECTED_APPS_MESSAGE = "showProtectedAppsMessage";

    private static final String[] huaweiModelsWithPreinstall = {"ALE-L02", "EVA-L09", "HUAWEI CRR-L09", "HUAWEI GRA-L09", "HUAWEI NXT-L09", "HUAWEI RIO-L02", "HUAWEI VNS-L22", "VIE-L09"};
    private static final List huaweiIsraelModelsList = Arrays.asList(huaweiModelsWithPreinstall);

    /**
     * Does nothing unless both the preference/SDK gate and the activity lookup pass, so callers
     * may invoke it on every launch.
     */
    public static void handleProtectedAppsAlert(final Context context, String alertDialogTitle, String alertDialogBody, String okButtonText, String dontShowAgainViewText) {
        if (needToShowProtectedAppsAlert(context)) {
            Intent intent = new Intent();
            intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
            if (isCallable(context, intent)) {
                showProtectedAppsAlert(context, alertDialogTitle, alertDialogBody, okButtonText, dontShowAgainViewText);
            }
        }
    }

    private static void showProtectedAppsAlert(final Context context, String alertDialogTitle, String alertDialogBody, String okButtonText, String dontShowAgainViewText) {
        final CheckBox dontShowAgain = new CheckBox(context);
        dontShowAgain.setText(dontShowAgainViewText);
        // Each toggle writes the preference at once, not when the dialog closes, so checking the
        // box and then pressing cancel still suppresses future alerts.
        dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A check turns the alert off; unchecking turns it back on.
                if (isChecked) {
                    skipProtectedAppsAlertFromNowOn(context);
                } else {
                    getProtectedAppsSharedPreferences(context).edit().putBoolean(SHARED_PREFERENCE_SHOW_PROTECTED_APPS_MESSAGE, true).apply();
                }
            }
        });

        new AlertDialog.Builder(context)
                .setTitle(alertDialogTitle)
                .setMessage(alertDialogBody)
                .setView(dontShowAgain)
                .setPositiveButton(okButtonText, new DialogInterface.OnClickListener() {
                    // OK launches the screen and then turns the alert off, whatever the checkbox
                    // state. Cancel has no listener and only dismisses, so the alert appears again
                    // on the next call unless the box was checked.
                    public void onClick(DialogInterface dialog, int which) {
                        huaweiProtectedApps(context);
                        skipProtectedAppsAlertFromNowOn(context);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static boolean needToShowProtectedAppsAlert(Context context) {
        // The ternary binds last, so this reads as (!preinstalled && SDK <= M) ? storedFlag :
        // false. On API 24 it returns false without reading preferences; on API 23, when not
        // preinstalled, it returns the stored flag, which defaults to true.
        return !isHuaweiIsraelPreinstalled(context) &&
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.M ?
                getProtectedAppsSharedPreferences(context).getBoolean(SHARED_PREFERENCE_SHOW_PROTECTED_APPS_MESSAGE, true) : false;
    }

    private static void skipProtectedAppsAlertFromNowOn(Context context) {
        SharedPreferences.Editor editor = getProtectedAppsSharedPreferences(context).edit();
        editor.putBoolean(SHARED_PREFERENCE_SHOW_PROTECTED_APPS_MESSAGE, false);
        editor.apply();
    }

    private static SharedPreferences getProtectedAppsSharedPreferences(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCE_PROTECTED_APPS, Context.MODE_PRIVATE);
    }


    private static boolean isCallable(Context context, Intent intent) {
        // An empty result means no activity accepting the default category matches the explicit
        // component, so the dialog is never shown.
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }


    private static void huaweiProtectedApps(final Context context) {
        try {
            String cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity";
            // On API 17 and above the command targets the current user by serial number; an
            // IOException from exec is swallowed, so a failed launch is silent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                cmd += " --user " + getUserSerial(context);
            }
            Runtime.getRuntime().exec(cmd);
        } catch (IOException ignored) {
        }
    }

    /**
     * Both calls are looked up by reflection at runtime. The result is "" when the user service is
     * absent, the serial is null, or one of the listed reflection exceptions occurs.
     */
    private static String getUserSerial(Context context) {
        Object userManager = context.getSystemService(Context.USER_SERVICE);
        if (userManager == null) return "";

        try {
            Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle", (Class<?>[]) null);
            // myUserHandle is static, so the Process.class receiver passed to invoke is ignored.
            Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class, (Object[]) null);
            Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass());
            Long userSerial = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
            if (userSerial != null) {
                return String.valueOf(userSerial);
            } else {
                return "";
            }
        } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException ignored) {
        }
        return "";
    }


    /**
     * True only when package name, manufacturer and SIM country code all match, ignoring case. Any
     * Throwable, including one from the injected PhoneUtils lookup, is logged and yields false.
     */
    public static boolean isHuaweiIsraelPreinstalled(Context app) {
        try {
            String packageName = app.getPackageName();
            PhoneUtils phoneUtils = InjectingRef.getManager(app).get(PhoneUtils.class);
            String manufacturer = Build.MANUFACTURER;
            // if the app package matches and the smartphone is Huawei with an Israeli sim card
            if ("lucy.me".equalsIgnoreCase(packageName) && "HUAWEI".equalsIgnoreCase(manufacturer) &&
                    "IL".equalsIgnoreCase(phoneUtils.getSimCountryIsoCode())) {
                return true;
            }
        } catch (Throwable e) {
            BaseApplication.i("exception in figuring whether huawei preinstalled" + e);
        }
        return false;
    }
}
