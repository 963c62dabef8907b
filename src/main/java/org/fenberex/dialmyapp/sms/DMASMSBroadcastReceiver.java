package org.fenberex.dialmyapp.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicReference;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnFailureListener;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.util.ITypedCallback;

/**
 * Hands the next SMS that Google's SMS retriever delivers (SMS_RETRIEVED broadcast) to the
 * callback of the last startSMSRetriever; the retriever's timeout goes to its onError.
 */
public class DMASMSBroadcastReceiver extends BroadcastReceiver {
    /** The callback of the last startSMSRetriever, answered once only. */
    private static final AtomicReference<ITypedCallback<String>> callback = new AtomicReference<ITypedCallback<String>>();

    public static void startSMSRetriever(Context context, ITypedCallback<String> smsCallback) {
        // A later call replaces this callback, and the earlier one is then never answered.
        callback.set(smsCallback);
        SmsRetriever.getClient(context).startSmsRetriever().addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // the callback still waits: the code can be typed in, and an SMS_RETRIEVED broadcast is still taken
                BaseApplication.i("SMS retriever not started: " + e);
            }
        });
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // Other actions and intents without extras return before the callback is taken, so they
        // leave it waiting.
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()) || extras == null) {
            return;
        }
        // getAndSet(null) lets only one broadcast answer a callback. A broadcast with no callback
        // waiting is dropped.
        ITypedCallback<String> smsCallback = callback.getAndSet(null);
        if (smsCallback == null) {
            return;
        }
        // A missing status is reported as CommonStatusCodes.ERROR. The retriever's timeout arrives
        // here as a non-success status.
        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        if (status != null && status.getStatusCode() == CommonStatusCodes.SUCCESS) {
            smsCallback.onSucceed(extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE));
        } else {
            smsCallback.onError(status == null ? CommonStatusCodes.ERROR : status.getStatusCode(), "SMS not retrieved");
        }
    }
}
