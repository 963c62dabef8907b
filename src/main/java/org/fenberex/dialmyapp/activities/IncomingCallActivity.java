/*
 * Shows a web view screen for an incoming call, even over the lock screen. Window flags let it
 * appear while the device is locked, dismiss the keyguard and turn the screen on. A full wake lock
 * is created in onCreate, acquired in every onStart and released in onStop if it is held. After
 * the web view is created, the caller's number and the optional profile JSON are passed as shared
 * props before the parent's step runs.
 */
package org.fenberex.dialmyapp.activities;

import android.os.Bundle;
import android.os.PowerManager;
import android.view.Window;
import android.view.WindowManager;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.util.PowerUtils;

public class IncomingCallActivity extends LucyAwareActivity {

    private PowerUtils powerUtils = PowerUtils.getInstance();
    private PowerManager.WakeLock unlockScreenLock;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        final Window win= getWindow();
        win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        unlockScreenLock = powerUtils.acquireWakeLock(this, PowerManager.FULL_WAKE_LOCK, "Lucy.me iterception screen lock");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        unlockScreenLock.acquire();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The isHeld check stops release() from throwing when the lock is no longer held.
        if (unlockScreenLock.isHeld()) {
            unlockScreenLock.release();
        }
    }

    @Override
    protected void afterWebViewCreated() {

        Bundle extras = getIntent().getExtras();
        // With no extras, getString throws inside this try. The error is logged, and
        // super.afterWebViewCreated is then skipped.
        try {
            platformConnector.setSharedProp("incomingNumber", extras.getString("contact_point"));

            String profileName = extras.getString("profile json");
            // The "profile" prop is set only when the "profile json" extra is present.
            if (profileName != null) {
                platformConnector.setSharedProp("profile", profileName);

            }

            super.afterWebViewCreated();
        } catch (Exception e) {
            BaseApplication.e("exception " + e);
        }
    }

}
