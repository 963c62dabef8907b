package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Pool of worker threads plus UI-thread posting. A partial wake lock is held while any decorated
 * task is pending.
 */
public class SharedExecutor extends Subsystem {
	private static final int CORE_POOL_SIZE = 8;
	private static final int MAXIMUM_POOL_SIZE = 128;
	private static final int KEEP_ALIVE = 1;

	private final static ThreadFactory threadFactory = new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			return new ExecutorThread(r);
		}
	};
    /**
     * The queue is unbounded, so the pool never grows beyond 8 threads and the 128 maximum is
     * never reached.
     */
    private final static BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>();
    /**
     * Counts decorated tasks created but not finished. It goes up when a task is wrapped, not when
     * it starts.
     */
    private final AtomicInteger taskCounter = new AtomicInteger();
    /**
     * Nothing in this class adds to this set, so the test logging in awaitEmpty prints nothing.
     */
    private final Set<DecoratedRunnable> decorated = Collections.synchronizedSet(new HashSet<DecoratedRunnable>());

	private final ExecutorService executor;

	private final ScheduledExecutorService scheduledExecutor;
    private final Handler uiHandler;

    private final PowerManager.WakeLock wakeLock;

	public SharedExecutor(Context app) {
		super(app, "SharedExecutor");
        executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, sPoolWorkQueue, threadFactory);
		scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
		uiHandler = new Handler(application.getMainLooper());

        PowerManager pm = application.getPowerManager();
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SharedExecutor Lock");
	}

    /**
     * Polls every 100 ms until every decorated task has finished, and ignores interrupts.
     */
    public void awaitEmpty() {
        if( BaseApplication.IS_TEST && taskCounter.get() != 0 ) {
            for (DecoratedRunnable runnable : decorated) {
                i( "Await: " + String.valueOf( runnable.runnable ) );
            }
        }
        while( taskCounter.get() != 0 ) {
            try {
                Thread.sleep( 100 );
            } catch (InterruptedException ignore) {
            }
        }
    }

	@Override
	public void destroy() {
        awaitEmpty();
        executor.shutdown();
        scheduledExecutor.shutdown();
		try {
			// Waits at most one minute for running tasks after the pending count reaches zero.
			executor.awaitTermination(1, TimeUnit.MINUTES);
		} catch (InterruptedException ignore) {
		}
	}

	protected void doExecuteDelayed(final Runnable run, long delay, TimeUnit units) {
        // Wrapping happens now, so the count and the wake lock cover the whole delay, not only the
        // run.
        final DecoratedRunnable decorated = getDecorated(run);
        scheduledExecutor.schedule(new Runnable() {
            @Override
            public void run() {
               executor.execute(decorated);
            }
        }, delay, units);
	}

	protected void doExecute(final Runnable runnable) {
        executor.execute(getDecorated(runnable));
	}

    public DecoratedRunnable getDecorated(Runnable runnable) {
        // A task already wrapped is not wrapped again, so it is counted only once.
        if( runnable instanceof DecoratedRunnable ) {
            return (DecoratedRunnable)runnable;
        }
        return new DecoratedRunnable(runnable);
    }

	public ExecutorService getExecutor() {
		return executor;
	}

	@Override
	public void runOnUiThread(final Runnable run) {
		uiHandler.post(getDecorated(run));
	}

    @Override
	public void runOnUiThreadDelayed(final Runnable run, long delay, TimeUnit units) {
		uiHandler.postDelayed(getDecorated(run), units.toMillis(delay));
	}

    public class DecoratedRunnable implements Runnable {
        private final Runnable runnable;

        private DecoratedRunnable(Runnable runnable) {
            // The first pending task acquires the wake lock, and the decrement back to zero
            // releases it. Each wrapper must run exactly once, or the count never returns to zero
            // and the lock stays held.
            int tasks = taskCounter.incrementAndGet();
            if( BaseApplication.IS_TEST ) {
                i( "SharedExecutor++: " + tasks + " tasks: " + runnable );
            }
            if( tasks == 1 ) {
                if( BaseApplication.IS_TEST ) {
                    i( "SharedExecutor - not empty" );
                }
                wakeLock.acquire();
            }
            this.runnable = runnable;
        }

        @Override
        public void run() {
            try {
                runnable.run();
            } catch ( Throwable t ) {
                // Task failures are logged rather than rethrown, so worker threads survive them.
                e("Unhandled in SharedExecutor", t);
            } finally {
                int tasks = taskCounter.decrementAndGet();
                if( BaseApplication.IS_TEST ) {
                    i( "SharedExecutor--: " + tasks + " tasks: " + runnable );
                }
                if( tasks == 0 ) {
                    wakeLock.release();
                    if( BaseApplication.IS_TEST ) {
                        i( "SharedExecutor - empty" );
                    }
                }
            }
        }

        @Override
        public String toString() {
            return runnable.toString();
        }
    }

	private static class ExecutorThread extends Thread {
		private final static AtomicInteger mCount = new AtomicInteger(1);

		public ExecutorThread(Runnable r) {
			super(r, "SharedExecutor #" + mCount.getAndIncrement());
		}
	}
}
