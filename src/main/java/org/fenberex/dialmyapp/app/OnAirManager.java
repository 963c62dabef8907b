package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the on-air flag, persisted under the "onAir" preference, and runs queued callbacks once
 * the flag changes.
 */
public class OnAirManager extends DiscoverableSubsystem {
    private boolean onAir;
    private final List<Runnable> pendingRunnable = Collections.synchronizedList(new ArrayList<Runnable>());

    public OnAirManager(Context app) {
        super(app, "OnAirManager");
    }

    synchronized public boolean isOnAir() {
        return onAir;
    }

    synchronized public void setOnAir(boolean on) {
        if (onAir != on) {
            onAir = on;
            // Runs while this object's lock is held, so queued callbacks execute under that lock.
            onAirChanged(on);
        }
    }

    protected void onAirChanged(boolean onAir) {
        preferences.putBoolean("onAir", onAir);

        // Callbacks run on any change, including a switch to off, and the queue is then emptied.
        for (Runnable runnable : pendingRunnable) {
            runnable.run();
        }

        pendingRunnable.clear();
    }

    @Override
    protected void configure() {
        super.configure();

        // Restores the persisted flag without calling onAirChanged, so queued callbacks are not
        // run here.
        onAir = preferences.getBoolean("onAir", false);
    }

    /**
     * Runs at once when on air, otherwise keeps the callback until the next change of the flag.
     */
    synchronized public void whenOnAir(Runnable runnable) {
        if (isOnAir()) {
            runnable.run();
        } else {
            pendingRunnable.add(runnable);
        }
    }

    @Override
    protected void fillCapabilities(Bundle about) {
        about.putBoolean("onAir", onAir);
    }
}
