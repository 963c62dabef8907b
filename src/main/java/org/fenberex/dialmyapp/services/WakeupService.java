package org.fenberex.dialmyapp.services;

import android.content.Intent;

import org.fenberex.dialmyapp.app.AppAwareIntentService;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.IllegalStateAppNull;
import org.fenberex.dialmyapp.app.Subsystem;

/**
 * Started by the AlarmManager wakeups of BaseApplication.scheduleWakeup: hands the intent to the
 * subsystem named by its action.
 */
public class WakeupService extends AppAwareIntentService {

    public WakeupService() {
        super("WakeupService");
    }

    @Override
    protected void handleIntent(Intent intent, int startId) {
        try {
            // The intent action is the subsystem's name. An unknown action is only logged and the
            // intent is dropped.
            Subsystem subsystem = getDMAApplication().subsystemsByName.get(intent.getAction());
            if (subsystem != null) {
                subsystem.handleIntentAsync(intent);
            } else {
                i("no subsystem for " + intent.getAction());
            }
        } catch (IllegalStateAppNull e) {
            BaseApplication.e("WakeupService: " + e.getMessage());
        }
        // Reached on every path. Stopping with this startId keeps the service running if a newer
        // start arrived meanwhile.
        stopSelf(startId);
    }
}
