package org.fenberex.dialmyapp.phone;

import android.content.Intent;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.fenberex.dialmyapp.util.IntercommunicationHelper;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

/**
 * Outgoing calls are intercepted when dialled (state IDLE), and once more when they end (state
 * OFFHOOK with the duration) for profiles shown after the call; ringing calls with their number
 * (state RINGING). The last outgoing call is kept in preferences between broadcasts.
 */
final class CallReceiver extends AbstractCallReceiver {
    private static final String LAST_NUMBER = "LAST_OUTGOING_NUMBER";
    private static final String LAST_ORIGINAL_NUMBER = "LAST_OUTGOING_ORIGINAL_NUMBER";
    private static final String OFFHOOK_TIME = "LAST_OUTGOING_OFFHOOK_TIME";
    private static final String PHONE_STATE = TelephonyManager.ACTION_PHONE_STATE_CHANGED;

    CallReceiver(PhoneManager phoneManager) {
        super(phoneManager);
    }

    @Override
    protected void onOutgoingCall(String original, String number) {
        // Counted before any early return, so calls from profile pages and custom interceptors
        // count too.
        countCall(application, number);
        PreferencesHolder preferences = getPreferences(application);
        preferences.putString(LAST_NUMBER, number);
        preferences.putString(LAST_ORIGINAL_NUMBER, original);
        // Clears the off-hook time of an earlier call, so a stale time cannot give this call a
        // duration.
        preferences.remove(OFFHOOK_TIME);

        // A call placed from a profile page continues the intercepted one: the sibling apps leave it alone too.
        String ignored = phoneManager.ignoreIntercept.getAndSet(null);
        // getAndSet(null) makes the exemption apply to one call only. Only the part after the
        // first ':' is compared ("tel:123" gives "123"; without ':' the whole string is used), and
        // PhoneNumberUtils.compare ignores formatting.
        if (ignored != null && PhoneNumberUtils.compare(original, ignored.substring(ignored.indexOf(':') + 1))) {
            IntercommunicationHelper.sendContinueCallEvent(application, number);
            return;
        }
        // Nothing is shown while another app's interception period runs, or when a custom
        // interceptor took the call.
        if (IntercommunicationHelper.isInIgnoreInterceptionPeriodAfterCcEvent(application) || startInterceptor(original, number)) {
            return;
        }
        interceptIfCompany(number, original, TelephonyManager.CALL_STATE_IDLE, 0, Intent.ACTION_NEW_OUTGOING_CALL);
    }

    @Override
    protected void onCallStateChanged(String state, String incomingNumber) {
        PreferencesHolder preferences = getPreferences(application);
        String last = preferences.getString(LAST_NUMBER);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            // A ringing call ends tracking of the last outgoing one, so its IDLE is not taken for
            // the end of that call.
            preferences.remove(LAST_NUMBER);
            if (!TextUtils.isEmpty(incomingNumber)) {
                interceptIfCompany(normalize(incomingNumber), incomingNumber, TelephonyManager.CALL_STATE_RINGING, 0, PHONE_STATE);
            }
        } else if (last != null && TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            // Off-hook is recorded only while an outgoing call is tracked.
            preferences.putLong(OFFHOOK_TIME, System.currentTimeMillis());
        } else if (last != null && TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            long offhook = preferences.getLong(OFFHOOK_TIME, 0);
            // Removed before the lookup, so a second IDLE broadcast does nothing.
            preferences.remove(LAST_NUMBER);
            // 0 means the call never went off hook; duration is in ms, e.g. off hook 45 000 ms
            // before IDLE gives 45000.
            if (offhook > 0) {
                interceptIfCompany(last, preferences.getString(LAST_ORIGINAL_NUMBER), TelephonyManager.CALL_STATE_OFFHOOK,
                        System.currentTimeMillis() - offhook, PHONE_STATE);
            }
        }
    }
}
