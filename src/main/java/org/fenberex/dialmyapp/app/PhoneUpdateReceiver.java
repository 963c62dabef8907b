package org.fenberex.dialmyapp.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.util.IntercommunicationHelper;

/**
 * Dispatches phone number update and intercommunication broadcasts.
 */
public class PhoneUpdateReceiver extends BroadcastReceiver {
    /**
     * Actions are compared ignoring case, so a broadcast with a differently cased action still
     * matches.
     */
    public static String ACTION_UPDATE_PN = "org.fenberex.dialmyapp.ACTION_UPDATE_PN";
    public static String ACTION_INTERCOMMUNICATION = "org.fenberex.dialmyapp.ACTION_INTERCOMMUNICATION";

	@Override
	public void onReceive(Context context, Intent intent) {
        // Every Throwable is caught and logged so that a failing handler never propagates out of
        // onReceive.
        try {
		    final String action = intent.getAction();
		    // A null or empty action is logged. A non-empty action that matches neither constant
		    // is dropped silently.
		    if( !TextUtils.isEmpty( action ) ) {
                if (ACTION_UPDATE_PN.equalsIgnoreCase(action)) {
                    InjectingRef.getManager(context).get(PhoneManager.class).receiveBroadcast(intent);
                } else if (ACTION_INTERCOMMUNICATION.equalsIgnoreCase(action)) {
                    IntercommunicationHelper.processIntent(context, intent);
                }
            } else {
                BaseApplication.i("PhoneUpdateReceiver: unknown onReceive action!");
            }
        } catch (Throwable t) {
            BaseApplication.i("Exception in PhoneUpdateReceiver: "+t);
        }
	}
}
