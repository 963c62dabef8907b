package cl.movistar.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.pelmeria.Runtime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomFirebaseMessagingServiceTest {
    @Test
    public void createStartsTheRuntimeAndMessagesGoToScript() {
        // create() alone must start the runtime and bind the service to it.
        CustomFirebaseMessagingService service = Robolectric.buildService(CustomFirebaseMessagingService.class).create().get();
        assertTrue(Runtime.isInitialized());
        assertTrue(Runtime.isBound(service));
        Bundle data = new Bundle();
        data.putString("message", "hi");
        RemoteMessage message = new RemoteMessage(data);
        service.onMessageReceived(message);
        // The call is forwarded by method name with the same RemoteMessage object.
        Runtime.Call call = Runtime.callsOn(service).get(0);
        assertEquals("onMessageReceived", call.method);
        assertSame(message, call.args[0]);
    }
}
