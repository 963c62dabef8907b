/*
 * Service base that logs each start command and runs handleIntent for it on an Actor. Any
 * Throwable from handleIntent is caught and logged, and the service never asks to be restarted.
 */
package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;

import org.fenberex.dialmyapp.util.Actor;

public abstract class AppAwareIntentService extends AppAwareService {
    protected abstract void handleIntent(Intent intent, int startId);

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before any onStartCommand, so actor is set by then.
        actor = new Actor(this, "Actor@" + name);
    }

    private Actor actor;

    public AppAwareIntentService(String name) {
        super(name);
    }

    @Override
    public final int onStartCommand(final Intent intent, int flags, final int startId) {
        i(startId + " " + getClass().getSimpleName() + ".onStartCommand " + intent.toString());
        actor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    handleIntent(intent, startId);

                } catch (Throwable e) {
                    e(e);
                }
            }

            @Override
            public String toString() {
                // Appends the concrete service class name, so the task's string identifies which
                // service queued it.
                return super.toString() + " -> " + AppAwareIntentService.this.getClass().getName();
            }
        });
        return START_NOT_STICKY;
    }
}
