/*
 * A Subsystem that passes the phone number from an incoming intent to IntercommunicationHelper as
 * a call interception event. handleIntent only posts the work to the main looper, so the event is
 * sent later on the main thread; any exception there is logged and not rethrown.
 */
package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.fenberex.dialmyapp.util.IntercommunicationHelper;

public class IntercommunicationWorkHelper extends Subsystem {
    public static final String TAG = "IntercommunicationWorkHelper";

    public IntercommunicationWorkHelper(final Context context){
        super(context, TAG);
    }

    public IntercommunicationWorkHelper(final Context context, final String tag) {
        super(context, tag);
    }

    @Override
    protected void handleIntent(final Intent intent) {
        BaseApplication.i("IntercommunicationWorkHelper in handleIntent");
        Handler handle = new Handler(Looper.getMainLooper());
        handle.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // If the "phone_number" extra is absent, getStringExtra returns null and that
                    // is what gets passed on.
                    IntercommunicationHelper.sendCallInterceptionEvent(application, intent.getStringExtra("phone_number"));
                    BaseApplication.i("IntercommunicationWorkHelper finish");
                } catch (Exception e) {
                    BaseApplication.i("IntercommunicationWorkHelper: " + e.getLocalizedMessage());
                }
            }
        });
    }

}
