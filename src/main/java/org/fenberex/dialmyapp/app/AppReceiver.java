/*
 * Broadcast entry point that either handles each intent inline or defers it to WakeUpServiceJob,
 * depending on two preference flags with BuildConfig defaults. Handling checks DMAController's
 * stopped and intercepting states, resolves the BaseApplication and passes the intent to its
 * ReceivingManager, catching every Throwable. intentToString renders an intent for the logs.
 */
package org.fenberex.dialmyapp.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.Set;

import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.userdata.Constants;
import org.fenberex.dialmyapp.webview.BuildConfig;

public final class AppReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(final Context context, final Intent intent) {

        // Both flags are read from the default SharedPreferences, so they can change at runtime.
        boolean useJobManager = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dma_use_job_for_receiver", BuildConfig.USE_JOB_SCHEDULER_FOR_RECEIVER);

        if (useJobManager) {
            boolean useJobOutgoing = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dma_use_job_for_new_outgoing_call", BuildConfig.USE_JOB_SCHEDULER_FOR_OUTGOING_CALL);
            // outgoing calls are handled inline unless jobs are enabled for them too
            if (!useJobOutgoing && Intent.ACTION_NEW_OUTGOING_CALL.equalsIgnoreCase(intent.getAction())) {
                BaseApplication.i("executing action=" + intent.getAction() + "synchronously");
                onReceiveProcessing(context, intent);
                BaseApplication.i("finish executing action=" + intent.getAction() + "synchronously");
                return;
            }
            // The job name joins the action and the current time in milliseconds; for example,
            // action "X" at 1234 ms gives "X1234". Repeated broadcasts of one action therefore get
            // different names when they arrive in different milliseconds.
            WakeUpServiceJob.scheduleJobOnceWorkManagerIntent( intent.getAction()+System.currentTimeMillis(), intent,
                    context, false);
        } else {
            onReceiveProcessing(context, intent);
        }
    }

    public final void onReceiveProcessing(final Context context, final Intent intent) {
        try {

            BaseApplication.i("@AppReceiver action: " + intent.getAction() + " intent:" + intentToString(intent));

            // Returns quietly when stopped, when intercepting is switched off, or when no
            // application instance exists.
            if (DMAController.getStoppedState(context)) return;
            if (! DMAController.getStoredInterceptingState(context)) return;

            BaseApplication dmaApp = InjectingRef.getApplicationInstance(context);
            if (dmaApp == null) return;

            else if (Constants.ALWAYS_HANDLING_ACTIONS.contains(intent.getAction())) {
                // Listed actions only get this extra log line; both branches forward the intent
                // the same way.
                BaseApplication.i("@AppReceiver action is processed. ALWAYS_HANDLING_ACTIONS");
                dmaApp.get(ReceivingManager.class).onReceive(this, intent);
            } else {
                dmaApp.get(ReceivingManager.class).onReceive(this, intent);
            }
        } catch (Throwable t) {
            BaseApplication.i("catch in AppReceiver" + t);
        }
    }
    /**
     * Builds "action: A data: D extras: k=v " with a trailing space after each extra. For example,
     * action A with no data and one extra n=5 gives "action: A data: null extras: n=5 ". A null
     * intent or any failure yields an empty string.
     */
    static public String intentToString(Intent intent) {
        if (intent == null) return "";
        try {
            StringBuilder sb = new StringBuilder("action: ");
            sb.append(intent.getAction());
            sb.append(" data: ");
            sb.append(intent.getDataString());
            sb.append(" extras: ");
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                Set<String> keys = bundle.keySet();
                for (String key : keys) {
                    sb.append(key);
                    sb.append("=");
                    sb.append(intent.getExtras().get(key));
                    sb.append(" ");
                }
            }
            return sb.toString();
        } catch (Throwable e) {
            BaseApplication.i("catch in intentToString" + e);
        }
        return "";
    }

}
