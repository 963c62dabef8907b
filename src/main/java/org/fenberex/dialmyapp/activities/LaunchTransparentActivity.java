/*
 * onCreate makes the status bar transparent on Lollipop and later, then asks XiaomiUtils to clear
 * the flag. It finishes within the same call, so no screen stays open.
 */
package org.fenberex.dialmyapp.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.util.XiaomiUtils;

/**
 * A transparent helper activity that clears the Xiaomi launch-from-background flag and finishes at once.
 */
public class LaunchTransparentActivity extends Activity {

    public static String XIAOMI_LAUNCH_FROM_BG_FLAG = "XIAOMI_LAUNCH_FROM_BG_FLAG";

    @Override
    protected void onCreate (Bundle savedInstanceState) {

        BaseApplication.i("XiaomiUtils: LaunchTransparentActivity onCreate start");

        super.onCreate(savedInstanceState);

        //using SDK check since setStatusBarColor is not available before Lollipop;
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (getWindow() != null)) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        clearPreLaunchFlag();

        BaseApplication.i("XiaomiUtils: LaunchTransparentActivity pre-finish");
        // Calling finish inside onCreate ends the activity before it is resumed.
        finish();
    }


     private void clearPreLaunchFlag () {

         // newInstance can return null, and in that case nothing is cleared.
         XiaomiUtils xiaomiUtils = XiaomiUtils.newInstance(this);

         if (xiaomiUtils != null) {

             xiaomiUtils.clearLaunchFromBackgroundFlag(this);
         }
     }


}
