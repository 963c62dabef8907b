package org.fenberex.dialmyapp.util;

import android.content.Context;

import java.util.ArrayDeque;

import org.fenberex.dialmyapp.app.AppAware;

/**
 * Runs its tasks one at a time, in the order given, on the application's shared executor.
 */
public class Actor extends AppAware {
    private final ArrayDeque<Runnable> queue = new ArrayDeque<Runnable>();
    private boolean running;

    private final Runnable drain = new Runnable() {
        @Override
        public void run() {
            while (true) {
                Runnable next;
                // Polling and clearing running share one lock, so a task added by execute is
                // either taken by this loop or starts a new drain.
                synchronized (queue) {
                    next = queue.poll();
                    if (next == null) {
                        running = false;
                        return;
                    }
                }
                try {
                    next.run();
                } catch (Throwable t) {
                    // A failing task is logged, and the tasks after it still run.
                    e(t);
                }
            }
        }
    };

    public Actor(Context context) {
        this(context, "Actor");
    }

    public Actor(Context context, String name) {
        super(context, name);
    }

    @Override
    public void execute(Runnable runnable) {
        synchronized (queue) {
            queue.add(runnable);
            // A drain is already running and will pick the task up, so only one drain runs at a
            // time.
            if (running) return;
            running = true;
        }
        // Started outside the lock, so a drain running on the executor never waits on a caller
        // holding it.
        application.execute(drain);
    }
}
