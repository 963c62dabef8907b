/*
 * Forwards Firebase push messages that reach this Swrve messaging service to a JavaScript
 * implementation in bundle.js through the pelmeria runtime. onCreate must run before any message
 * is handled: it starts the runtime only when it is not yet initialized, then binds this instance
 * to it. The __super methods give the runtime the base class hashCode and equals.
 */
package cl.movistar.android;

import com.google.firebase.messaging.RemoteMessage;
import com.swrve.sdk.SwrveFirebaseMessagingService;
import com.pelmeria.JavaScriptImplementation;
import com.pelmeria.NativeScriptHashCodeProvider;
import com.pelmeria.RuntimeHelper;

@JavaScriptImplementation(javaScriptFile = "./bundle.js")
public class CustomFirebaseMessagingService extends SwrveFirebaseMessagingService implements NativeScriptHashCodeProvider {
    public CustomFirebaseMessagingService() {
    }

    @SuppressWarnings("unused")
	public void onMessageReceived(RemoteMessage message) {
        java.lang.Object[] args = new java.lang.Object[] {
            message
        };

        // The message is the only argument, and the JavaScript method is expected to return
        // nothing.
        com.pelmeria.Runtime.callJSMethod(this, "onMessageReceived", void.class, args);
    }

    public void onCreate() {
        super.onCreate();
    
        if (!com.pelmeria.Runtime.isInitialized()) {
            RuntimeHelper.initRuntime(this).run();
        }

        com.pelmeria.Runtime.initInstance(this);
    }

    @Override
    public int hashCode__super() {
        return super.hashCode();
    }

    @Override
    public boolean equals__super(java.lang.Object other) {
        return super.equals(other);
    }
}
