package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

/**
 * Base class for named components. It shares the application's preferences and passes wakeups and
 * broadcasts through the application under this name.
 */
public class Subsystem extends AppAware {
    public static final String FIRST_LAUNCH = "firstLaunch";
    protected final PreferencesHolder preferences;

    public Subsystem(Context app, String name) {
        super(app, name);
        preferences = application.preferences;
    }

    public void scheduleWakeupOnce(long restartTime, Bundle bundle) {
        application.scheduleWakeupOnce(name, restartTime, bundle);
    }

    public void scheduleRepeatingWakeup(long firstStartTime, long restartTime, Bundle bundle) {
        application.scheduleRepeatingWakeup(name, firstStartTime, restartTime, bundle);
    }

    protected void postConfigure() {
        i("postConfigure");
    }

    /**
     * Configuration hooks are called in order: configure, then postConfigure. ReceivingManager
     * relies on this to lock its map.
     */
    protected void configure() {
        i("configure");
    }

    protected void onStartup() {
        i("onStartup");
    }

    public void debugBroadcast(String... action) {
        application.debugBroadcast(action);
    }

    public void localBroadcast(Intent intent) {
        application.localBroadcast(intent);
    }

    public void onMessage(JSONObject message) {
        e("Unexpected Message:\t" + message.toString());
    }

    /**
     * Subclasses that receive intents must override this. The default throws.
     */
    protected void handleIntent(Intent intent) {
        throw new UnsupportedOperationException();
    }

    public void handleIntentAsync(final Intent intent) {
        // Runs through execute, so an UnsupportedOperationException from the default handleIntent
        // surfaces on that executor, not in the caller.
        execute(new Runnable() {
            @Override
            public void run() {
                handleIntent(intent);
            }
        });
    }

    public boolean isFirstLaunch() {
        // The flag counts as a first launch until it is explicitly set.
        return preferences.getBoolean(FIRST_LAUNCH, true);
    }

    public void setFirstLaunch(boolean firstLaunch) {
        preferences.putBoolean(FIRST_LAUNCH, firstLaunch);
    }

    public boolean checkIfNewWakeupSetup() {
        return false;
    }

}
