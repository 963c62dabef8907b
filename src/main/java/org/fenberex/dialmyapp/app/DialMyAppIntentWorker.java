/*
 * Runs as a WorkManager job that rebuilds an Intent from its input Data and hands it to
 * AppReceiver.onReceiveProcessing, then holds the worker thread until a latch opens. Three paths
 * share that latch: a 60-second timer on SharedExecutor, a SubsystemFinishedEvent whose name
 * matches the "action" input, and onStopped. doWork returns success at once when the controller
 * reports a stopped state. It returns failure when no application instance exists or setup throws,
 * and success once the latch opens. copyToBundle turns the Data values into Intent extras.
 */
package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.services.SubsystemFinishedEvent;

public class DialMyAppIntentWorker extends Worker {

    /**
     * Starts at one, so whichever of the timer, a matching event or onStopped counts down first
     * releases doWork; later countdowns do nothing because the count is already zero.
     */
    CountDownLatch countDownLatch=new CountDownLatch(1);
    WorkerParameters workerParameters;
    /**
     * Read from the "action" input key in doWork and compared case-insensitively with finished
     * subsystem names in onEvent; it stays null when the input lacks that key.
     */
    private String action=null;
    public DialMyAppIntentWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.workerParameters=workerParams;
    }

    /**
     * Blocks this background thread on the latch, so the job keeps running for about 60 seconds
     * unless a matching event or a stop releases it earlier.
     */
    public Result doWork() {
        if (DMAController.getStoppedState(getApplicationContext())) {
            return Result.success();
        }
        // Prepares a Looper only when the thread has none, because Looper.prepare throws if called
        // twice on the same thread.
        if(Looper.myLooper()==null){
            Looper.prepare();
        }
        BaseApplication.i("Application defined:"+InjectingRef.ifApplicationDefined(getApplicationContext()));
        BaseApplication.i("WakeUpServiceJob in onRunJob "+workerParameters);
        try {
            BaseApplication.i("WakeUpServiceJob  in onRunJob main thread"+workerParameters);
            // Without an application instance executeDelayed would schedule no timeout, so the job
            // fails at once instead of waiting.
            if(InjectingRef.getApplicationInstance(getApplicationContext())==null)
            {
                BaseApplication.i("WakeUpServiceJob  getApplicationInstance null");
                return Result.failure();
            }
            if(workerParameters.getInputData()!=null)
            action=workerParameters.getInputData().getString("action");
            BaseApplication.i("WakeUpServiceJob before started WakeUpServiceJob "+action);
            // With no action input no intent is dispatched, but the 60-second wait below still
            // runs.
            if(action!=null)
            {
                Intent intent=new Intent();
                // Each intent field comes from its own input key; a missing key yields null, which
                // leaves that field unset.
                intent.setAction(workerParameters.getInputData().getString("intent_action"));
                // Any throwable while parsing intent_data is logged, and the intent is still
                // delivered without data.
                try {
                    if(workerParameters.getInputData().getString("intent_data")!=null)
                    intent.setData(Uri.parse(workerParameters.getInputData().getString("intent_data")));
                }catch(Throwable e){
                    BaseApplication.i("error parsing uri"+e);
                }
                // setType alone would clear the data set above, so setDataAndType passes the
                // current data back while applying intent_type.
                intent.setDataAndType(intent.getData(), workerParameters.getInputData().getString("intent_type"));
                intent.setPackage(workerParameters.getInputData().getString("intent_package"));
                // Every input value, including the intent_* keys and action itself, is also copied
                // into the extras.
                intent.putExtras(copyToBundle(workerParameters.getInputData()));
                // The rebuilt intent goes straight to a new AppReceiver instance instead of being
                // broadcast.
                new AppReceiver().onReceiveProcessing(getApplicationContext(),intent);
                BaseApplication.i("WakeUpServiceJob finish WakeUpServiceJob "+action);
            }

            // Schedules the fallback release so the wait ends even when no matching finish event
            // arrives.
            executeDelayed(new Runnable() {
                @Override
                public void run() {
                    countDownLatch.countDown();
                }
            },60, TimeUnit.SECONDS);
        } catch (Throwable e) {
            return Result.failure();
        }
        try {

            // Waits for the first countDown; an interrupt ends the job as a failure.
            countDownLatch.await();
        } catch (InterruptedException e) {
            return Result.failure();
        }
        return Result.success();
    }

    /**
     * Counts down only when the event names the same subsystem as action, ignoring case, and first
     * unregisters from the default EventBus so later events skip this worker; throwables are only
     * logged.
     */
    @Subscribe(sticky = false)
    public void onEvent(SubsystemFinishedEvent subsystemFinishedEvent) {

        try{
            BaseApplication.i("SubsystemFinishedEvent received:"+subsystemFinishedEvent.getSubsystemName());
            if(action!=null) {
                if (action.equalsIgnoreCase(subsystemFinishedEvent.getSubsystemName())) {
                    EventBus.getDefault().unregister(this);
                    countDownLatch.countDown();
                }
            }
        }catch(Throwable e){
            BaseApplication.i("exception in WakeUpServiceJob:"+e);
        }


    }
    /**
     * Waits on SharedExecutor for the delay, then hands runnable to doExecute, so the callback
     * runs as a normal executor task; nothing is scheduled when no application instance exists.
     */
    private void executeDelayed(final Runnable runnable, long delay, final TimeUnit timeUnit) {
        if(InjectingRef.getApplicationInstance(getApplicationContext())==null)
            return;
        final SharedExecutor sharedExecutor = InjectingRef.getManager(getApplicationContext()).get(SharedExecutor.class);
        sharedExecutor.doExecuteDelayed(new Runnable() {
            public void run() {
                sharedExecutor.doExecute(runnable);
            }
        }, delay, timeUnit);
    }
    /**
     * Copies only String, Boolean, Double, Integer, Long and String[] values, so other Data types
     * such as Float or long arrays are dropped. A null data or map gives an empty Bundle. For
     * example {"action":"sync","n":3} becomes putString("action","sync") and putInt("n",3).
     */
    private static Bundle copyToBundle(Data data) {
        Bundle dataBundle = new Bundle();
        if (data == null || (data != null && data.getKeyValueMap() == null) ||(data != null && data.getKeyValueMap() != null && data.getKeyValueMap().keySet() == null)) {
            return dataBundle;
        }

        Map<String, Object> convertedMap = data.getKeyValueMap();
        for (String stringKey : convertedMap.keySet())
        {
            Object setOBJ = convertedMap.get(stringKey);

            // The checks are separate ifs, but a value matches at most one type, so each key is
            // written once.
            if(setOBJ instanceof String)
            {
                dataBundle.putString(stringKey, (String) setOBJ);
            }
            if(setOBJ instanceof Boolean)
            {
                dataBundle.putBoolean(stringKey, (Boolean) setOBJ);
            }
            if(setOBJ instanceof Double)
            {
                dataBundle.putDouble(stringKey, (Double) setOBJ);
            }
            if(setOBJ instanceof Integer)
            {
                dataBundle.putInt(stringKey, (Integer) setOBJ);
            }
            if(setOBJ instanceof Long)
            {
                dataBundle.putLong(stringKey, (Long) setOBJ);
            }
            if(setOBJ instanceof String[])
            {
                dataBundle.putStringArray(stringKey, (String[]) setOBJ);
            }
        }
        return dataBundle;
    }
    /**
     * WorkManager calls this when the work is cancelled or its constraints stop holding; counting
     * down lets a blocked doWork return at once.
     */
    @Override
    public void onStopped() {
        super.onStopped();
        countDownLatch.countDown();
    }
}
