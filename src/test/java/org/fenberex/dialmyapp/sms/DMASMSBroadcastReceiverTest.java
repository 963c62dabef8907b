package org.fenberex.dialmyapp.sms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.fenberex.dialmyapp.util.ITypedCallback;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DMASMSBroadcastReceiverTest {
    @Test
    public void retrievedSmsReachesTheWaitingCallbackOnce() {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> got = new ArrayList<>();
        DMASMSBroadcastReceiver.startSMSRetriever(app, new ITypedCallback<String>() {
            @Override
            public void onSucceed(String message) {
                got.add(message);
            }

            @Override
            public void onError(int code, String message) {
                got.add("error " + code);
            }
        });
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your code is 1234");
        app.sendBroadcast(sms);
        app.sendBroadcast(sms);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("Your code is 1234"), got);
    }
}
