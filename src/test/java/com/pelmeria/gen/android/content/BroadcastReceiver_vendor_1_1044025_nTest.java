package com.pelmeria.gen.android.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.pelmeria.Runtime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BroadcastReceiver_vendor_1_1044025_nTest {
    @Test
    public void onReceiveGoesToScriptWithContextThenIntent() {
        // Binding to the runtime happens on construction, without registering the receiver.
        BroadcastReceiver_vendor_1_1044025_n receiver = new BroadcastReceiver_vendor_1_1044025_n();
        assertTrue(Runtime.isBound(receiver));
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("test.PING");
        receiver.onReceive(context, intent);
        Runtime.Call call = Runtime.callsOn(receiver).get(0);
        assertEquals("onReceive", call.method);
        // Arguments are forwarded in the framework's order, context then intent, as the same
        // objects.
        assertArrayEquals(new Object[]{context, intent}, call.args);
    }
}
