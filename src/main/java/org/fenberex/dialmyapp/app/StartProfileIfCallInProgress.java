package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.fenberex.dialmyapp.activities.OutgoingCallActivity;

/**
 * Opens OutgoingCallActivity from the main thread when a call is in progress. Nothing happens when
 * the phone is idle.
 */
public class StartProfileIfCallInProgress extends Subsystem {
    public static final String TAG = "StartProfileIfCallInProgress";
    protected TelephonyManager telephonyManager;

    public StartProfileIfCallInProgress(Context app) {
        super(app, "StartProfileIfCallInProgress");
    }

    public StartProfileIfCallInProgress(Context app, String name) {
        super(app, name);
    }

    @Override
    protected void handleIntent(final Intent intent) {
        BaseApplication.i("StartProfileIfCallInProgress in handleIntent");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent newIntent = new Intent(application, OutgoingCallActivity.class);
                BaseApplication.i("StartProfileIfCallInProgress in run");
                // The call state is read inside the posted task, so it reflects the state when the
                // task runs.
                boolean idle = telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
                if(!idle) {
                    BaseApplication.i("StartProfileIfCallInProgress not idle");
                    // Throws if the triggering intent has no extras.
                    newIntent.putExtras(intent.getExtras());
                    // The "state" extra is always set to CALL_STATE_IDLE, even though this branch
                    // runs only when the call state is not idle.
                    newIntent.putExtra("state", TelephonyManager.CALL_STATE_IDLE);
                    newIntent.putExtra("ignoreOpenAfterDelay", true);
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    application.startActivity(newIntent);
                    BaseApplication.i("StartProfileIfCallInProgress finish");
                }
            }
        });
    }

}
