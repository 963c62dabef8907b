/*
 * Enqueues WorkManager work from the main thread: callers on other threads are redirected through
 * a main-looper Handler, and each path checks whether matching work is already queued before
 * enqueuing. Periodic requests run DialMyAppWorker under a unique name equal to the action.
 * One-time requests are tagged "one_time_start_" plus the action and run either DialMyAppWorker
 * after a delay or DialMyAppIntentWorker with a flattened Intent. Every request's input Data comes
 * from copyFromBundleToData, which adds the action and a force flag, and scheduling errors are
 * logged rather than thrown.
 */
package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

//schedules one-time and periodic jobs through WorkManager

public class WakeUpServiceJob {
    public static final String TAG = "one_time_start";
    public static final String TAG_NOW = "one_time_start_now";
    CountDownLatch countDownLatch = new CountDownLatch(0);
    private String action = null;

    public static void scheduleRepeatingJobWorkManager(final String action, final long restartTime, final Bundle extras, final Context context) {
        scheduleRepeatingJobWorkManager(action, restartTime, extras, false, context);
    }

    public static void scheduleRepeatingJobWorkManager(final String action, final long restartTime, final Bundle extras, final boolean replace, final Context context) {
        Handler mHandler = new Handler(Looper.getMainLooper());
        // Calls on the main thread run at once; calls from any other thread, including threads
        // without a Looper, are posted to the main looper and run later, so the method returns
        // before anything is enqueued.
        if (Looper.myLooper() != null && Looper.myLooper().equals(Looper.getMainLooper())) {
            scheduleRepeatingJobWorkManagerThread(action, restartTime, extras, replace, context);
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    scheduleRepeatingJobWorkManagerThread(action, restartTime, extras, replace, context);
                }
            });
        }
    }

    private static void scheduleRepeatingJobWorkManagerThread(final String action, final long restartTime, final Bundle extras, final boolean replace, final Context context) {
        try {
            WorkManager workManager = getWorkManager(context);
            // isWorkScheduled reports true when no WorkManager is available, so without replace
            // nothing is enqueued then; with replace the null manager fails at enqueue and the
            // catch below logs it. The check uses the action as a tag, which matches the tag added
            // to the periodic request.
            if (isWorkScheduled(action, context) && !replace) {
                BaseApplication.i("WorkManager job already exists action=" + action);
                return;
            }

            BaseApplication.i("WakeUpServiceJob create action=" + action);
            Data data = copyFromBundleToData(extras, action);

            // restartTime is taken in milliseconds; WorkManager raises any period below its
            // 15-minute minimum to that minimum.
            PeriodicWorkRequest periodic = new PeriodicWorkRequest.Builder(DialMyAppWorker.class,
                    restartTime, TimeUnit.MILLISECONDS)
                    .setInputData(data)
                    .addTag(action)
                    .build();

            // The unique name is the action, so REPLACE swaps in the new period for an existing
            // job, while KEEP leaves an existing job with its old period and data.
            if (replace) {
                workManager.enqueueUniquePeriodicWork(action, ExistingPeriodicWorkPolicy.REPLACE, periodic);
            } else {
                workManager.enqueueUniquePeriodicWork(action, ExistingPeriodicWorkPolicy.KEEP, periodic);
            }
        } catch (Throwable e) {
            BaseApplication.i("WakeUpServiceJob exception: " + e);
        }
    }

    public static void scheduleJobOnceWorkManager(final String action, final Bundle extras, final Context context) {
        // A start delay of zero lets the work run as soon as WorkManager allows.
        scheduleJobOnceWorkManager(action, 0, 0, extras, context);
    }

    public static void scheduleJobOnceWorkManager(final String action, final long startTime, final long endTime, final Bundle extras, final Context context) {
        Handler mHandler = new Handler(Looper.getMainLooper());
        if (Looper.myLooper() != null && Looper.myLooper().equals(Looper.getMainLooper())) {
            scheduleJobOnceWorkManagerThread(action, startTime, endTime, extras, context);
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    scheduleJobOnceWorkManagerThread(action, startTime, endTime, extras, context);
                }
            });
        }
    }

    public static void scheduleJobOnceWorkManagerIntent(final String action, final Intent intent, final Context context, final boolean onlyNotYetScheduledIntent) {
        Handler mHandler = new Handler(Looper.getMainLooper());
        if (Looper.myLooper() != null && Looper.myLooper().equals(Looper.getMainLooper())) {
            scheduleJobOnceIntentWorkManagerThread(action, intent, context, onlyNotYetScheduledIntent);
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    scheduleJobOnceIntentWorkManagerThread(action, intent, context, onlyNotYetScheduledIntent);
                }
            });
        }
    }

    /**
     * Only one-time requests carry the "one_time_start_" prefix, so cancelling s = "sync" removes
     * work tagged "one_time_start_sync" and leaves the periodic job tagged "sync" in place.
     */
    public static void cancelJobByTag(String s, Context context) {
        WorkManager workManager = null;
        try {
            workManager = getWorkManager(context);
            workManager.cancelAllWorkByTag(TAG + "_" + s);
        } catch (Throwable e) {
            BaseApplication.i("WakeUpServiceJob exception: " + e);
        }
    }

    private static void scheduleJobOnceIntentWorkManagerThread(final String action, final Intent intent, final Context context, boolean onlyNotYetScheduledIntent) {
        try {
            WorkManager workManager = getWorkManager(context);
            // A null manager is turned into an exception so the catch logs it instead of
            // proceeding.
            if (workManager == null) {
                throw new IllegalStateException("WorkManager is null");
            }
            // With onlyNotYetScheduledIntent false, a new request is added even when work with the
            // same tag is queued, and since enqueue is not unique, several copies can coexist.
            if (onlyNotYetScheduledIntent && isWorkScheduled(TAG + "_" + action, context)) {
                BaseApplication.i("WorkManager job already exists action=" + TAG + "_" + action);
                return;
            }

            BaseApplication.i("WakeUpServiceJob workmanager create action=" + TAG + "_" + action);
            // The Intent's action, data URI as a string, type and package are stored as extras so
            // the worker can receive them through Data; a null type or package becomes a null
            // value that copyFromBundleToData drops.
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                bundle = new Bundle();
            }
            bundle.putString("intent_action", intent.getAction());
            if (intent.getData() != null) {
                bundle.putString("intent_data", intent.getData().toString());
            }
            bundle.putString("intent_type", intent.getType());
            bundle.putString("intent_package", intent.getPackage());
            Data data = copyFromBundleToData(bundle, action);

            OneTimeWorkRequest oneTime = new OneTimeWorkRequest.Builder(DialMyAppIntentWorker.class)
                    .addTag(TAG + "_" + action)
                    .setInitialDelay(10, TimeUnit.MILLISECONDS)
                    .setInputData(data)
                    .build();
            workManager.enqueue(oneTime);
        } catch (Throwable e) {
            BaseApplication.i("WakeUpServiceJob exception: " + e);
        }
    }

    private static void scheduleJobOnceWorkManagerThread(final String action, final long startTime, final long endTime, final Bundle extras, final Context context) {
        try {
            WorkManager workManager = getWorkManager(context);
            if (workManager == null) {
                throw new IllegalStateException("WorkManager is null");
            }
            // Unlike the Intent variant, this always skips when the last work found under the same
            // tag is running or enqueued.
            if (isWorkScheduled(TAG + "_" + action, context)) {
                BaseApplication.i("WorkManager job already exists action=" + TAG + "_" + action);
                return;
            }

            BaseApplication.i("WakeUpServiceJob workmanager create action=" + TAG + "_" + action);
            Data data = copyFromBundleToData(extras, action);

            OneTimeWorkRequest oneTime = new OneTimeWorkRequest.Builder(DialMyAppWorker.class)
                    .setInitialDelay(startTime, TimeUnit.MILLISECONDS)
                    .addTag(TAG + "_" + action)
                    .setInputData(data)
                    .build();
            workManager.enqueue(oneTime);
        } catch (Throwable e) {
            BaseApplication.i("WakeUpServiceJob exception: " + e);
        }
    }

    private static Data copyFromBundleToData(Bundle bundle, String action) {
        Data.Builder builder = new Data.Builder();
        if (bundle != null) {
            Set<String> set = bundle.keySet();
            Object obj;
            // Only String, Boolean, Double, Integer, Long and String[] values are copied; null
            // values and any other type, such as Parcelable or int[], are silently dropped.
            for (String key : set) {
                obj = bundle.get(key);
                if (obj instanceof String) {
                    builder.putString(key, (String) obj);
                }
                if (obj instanceof Boolean) {
                    builder.putBoolean(key, (boolean) obj);
                }
                if (obj instanceof Double) {
                    builder.putDouble(key, (double) obj);
                }
                if (obj instanceof Integer) {
                    builder.putInt(key, (int) obj);
                }
                if (obj instanceof Long) {
                    builder.putLong(key, (long) obj);
                }
                if (obj instanceof String[]) {
                    builder.putStringArray(key, (String[]) obj);
                }
            }
        }

        // These are written after the loop, so they override any "force" or "action" key from the
        // bundle; Data also limits its serialized size, and an oversized payload makes build()
        // throw, which the caller's catch logs.
        builder.putBoolean("force", true);
        builder.putString("action", action);
        return builder.build();
    }

    public static WorkManager getWorkManager(Context mContext) {
        WorkManager workManager = null;
        try {
            // The no-argument getInstance() throws IllegalStateException when WorkManager has not
            // been initialized; that error is swallowed here and handled by the fallback below.
            workManager = WorkManager.getInstance();
        } catch (Throwable e) {
        }
        if (workManager == null) {
            try {
                // Initializing fails if WorkManager is already initialized, and that failure is
                // also swallowed, so this method can return null and callers must check.
                WorkManager.initialize(mContext, new Configuration.Builder().build());
                workManager = WorkManager.getInstance();
            } catch (Throwable e) {
            }
            BaseApplication.i("WorkManager getInstance() returned null, now: " + workManager);
        }
        return workManager;
    }

    private static boolean isWorkScheduled(String tag, Context context) {
        WorkManager instance = getWorkManager(context);
        // Returning true for a missing manager makes callers treat the work as already queued and
        // skip scheduling.
        if (instance == null) {
            return true;
        }
        ListenableFuture<List<WorkInfo>> statuses = instance.getWorkInfosByTag(tag);
        try {
            // wait for the result, with a short timeout on the main thread
            List<WorkInfo> workInfoList;
            if (Looper.myLooper() == Looper.getMainLooper()) {
                workInfoList = statuses.get(200, TimeUnit.MILLISECONDS);
            } else {
                workInfoList = statuses.get();
            }

            // the result reflects the state of the last listed work
            boolean running = false;
            // An empty list leaves running false, so work is scheduled when nothing with this tag
            // exists; finished, failed or cancelled work alone also counts as not scheduled.
            for (WorkInfo workInfo : workInfoList) {
                WorkInfo.State state = workInfo.getState();
                running = state == WorkInfo.State.RUNNING | state == WorkInfo.State.ENQUEUED;
            }

            return running;
        } catch (ExecutionException e) {
            e.printStackTrace();
            return true;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return true;
        } catch (TimeoutException e) {
            BaseApplication.i("TimeoutException in get statuses tag=" + tag);
            e.printStackTrace();
        }

        return false;
    }
}
