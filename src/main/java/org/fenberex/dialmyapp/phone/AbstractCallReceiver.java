package org.fenberex.dialmyapp.phone;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.fenberex.dialmyapp.activities.LoadProfileActivity;
import org.fenberex.dialmyapp.api.Interceptor;
import org.fenberex.dialmyapp.app.AppReceiver;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.IntercommunicationWorkHelper;
import org.fenberex.dialmyapp.app.Receiver;
import org.fenberex.dialmyapp.app.ReceivingManager;
import org.fenberex.dialmyapp.app.WakeUpServiceJob;
import org.fenberex.dialmyapp.company.CompanyPhone;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.IntercommunicationHelper;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

/**
 * Turns call broadcasts into profile screens: custom interceptors, per-day outgoing call
 * counters, the company number lookup and the start of LoadProfileActivity. Subclasses decide
 * what each broadcast means.
 */
public abstract class AbstractCallReceiver implements Receiver {
    private static final String PREFERENCES = "AbstractCallReceiverPreferences";
    private static final String INTERCEPTORS_MAP = "INTERCEPTORS_MAP";
    private static final String COUNTERS_DAY = "OUTGOING_CALL_COUNTERS_DAY";
    private static final String COUNTERS = "OUTGOING_CALL_COUNTERS";
    /**
     * Key in the app's default preferences, where parseConfig stores ints; when it is absent,
     * MAX_CALLS_WITHIN_DAY applies.
     */
    private static final String KEY_MAX_CALLS_WITHIN_DAY = "DMA_MAX_INTERCEPTED_CALLS_WITHIN_DAY";
    private static final int MAX_CALLS_WITHIN_DAY = 3;

    protected final PhoneManager phoneManager;
    protected final BaseApplication application;

    protected AbstractCallReceiver(PhoneManager phoneManager) {
        this.phoneManager = phoneManager;
        this.application = phoneManager.application;
    }

    @Override
    public void onReceive(ReceivingManager receivingManager, AppReceiver appReceiver, Intent intent) {
        // Only the outgoing call action is told apart; every other registered action is read as a
        // phone state change.
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            String original = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            // An outgoing broadcast without a number is dropped without being counted.
            if (!TextUtils.isEmpty(original)) {
                onOutgoingCall(original, normalize(original));
            }
        } else {
            // Either extra may be null; subclasses must cope.
            onCallStateChanged(intent.getStringExtra(TelephonyManager.EXTRA_STATE), intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
        }
    }

    protected abstract void onOutgoingCall(String original, String number);

    protected abstract void onCallStateChanged(String state, String incomingNumber);

    /**
     * E.164 form for the SIM's country, the form company numbers are kept in.
     */
    protected String normalize(String number) {
        return PhoneNumberItem.getFormattedNumberForSkype(number, phoneManager.phoneUtils.getSimCountryIsoCode(), application);
    }

    protected static PreferencesHolder getPreferences(Context context) {
        return new PreferencesHolder(context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE));
    }

    /**
     * Today's outgoing call counters by number; those of an earlier day are dropped.
     */
    private static Map<String, String> todaysCounters(PreferencesHolder preferences) {
        // The day is in the device's time zone, so counters reset at local midnight; Locale.US
        // keeps the digits ASCII so the strings compare reliably.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        // Any other day resets the counters, including one earlier after a clock change; even a
        // read in ignoreInterceptAfterXCalls stores the new day.
        if (!today.equals(preferences.getString(COUNTERS_DAY))) {
            preferences.remove(COUNTERS);
            preferences.putString(COUNTERS_DAY, today);
        }
        return preferences.loadMap(COUNTERS);
    }

    protected static void countCall(Context context, String number) {
        PreferencesHolder preferences = getPreferences(context);
        Map<String, String> counters = todaysCounters(preferences);
        String count = counters.get(number);
        // Counts are kept as strings under the key the caller passes (CallReceiver passes the
        // normalized number); the first call of the day stores "1".
        counters.put(number, String.valueOf(count == null ? 1 : Integer.parseInt(count) + 1));
        preferences.saveMap(COUNTERS, counters);
    }

    /**
     * True once the number was called more than DMA_MAX_INTERCEPTED_CALLS_WITHIN_DAY times today.
     */
    public static boolean ignoreInterceptAfterXCalls(String number, BaseApplication application) {
        String count = todaysCounters(getPreferences(application)).get(number);
        // Strictly greater: with the default of 3, this is true from the fourth counted call of
        // the day.
        return count != null && Integer.parseInt(count) > application.getPreferences().getInt(KEY_MAX_CALLS_WITHIN_DAY, MAX_CALLS_WITHIN_DAY);
    }

    public static void clearCounters(BaseApplication application) {
        // The day key stays, so counting starts again from 1 on the same day.
        getPreferences(application).remove(COUNTERS);
    }

    /**
     * Starts the interceptor an app stored for this number (DMAController.setCustomInterceptionNumbers)
     * when its country is empty or the SIM's, with the number in "phoneNumber". False if there is none.
     */
    protected boolean startInterceptor(String original, String number) {
        Map<String, String> interceptors = getPreferences(application).loadMap(INTERCEPTORS_MAP);
        // The dialled digits without separators are tried first, then the normalized form.
        String stored = interceptors.get(PhoneNumberUtils.stripSeparators(original));
        if (stored == null) {
            stored = interceptors.get(number);
        }
        Interceptor interceptor = stored == null ? null : Interceptor.fromString(stored);
        // A null country matches any SIM; the case-insensitive compare copes with either case, as
        // getSimCountryIsoCode returns upper case.
        if (interceptor == null || interceptor.getIntent() == null
                || (interceptor.getCountryCode() != null && !interceptor.getCountryCode().equalsIgnoreCase(phoneManager.phoneUtils.getSimCountryIsoCode()))) {
            return false;
        }
        Intent intent = new Intent(interceptor.getIntent()).putExtra("phoneNumber", original);
        // A service is preferred when the intent resolves to one; otherwise it is started as an
        // activity.
        if (application.getPackageManager().resolveService(intent, 0) != null) {
            ContextCompat.startForegroundService(application, intent);
        } else {
            // NEW_TASK is required to start an activity from the application context.
            application.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        return true;
    }

    /**
     * Looks the number up and, for a company number, opens LoadProfileActivity in the given call
     * state. An outgoing call also tells the sibling apps of the interception.
     */
    protected void interceptIfCompany(final String number, final String original, final int state, final long duration, final String source) {
        // The lookup may answer later, on another call; number is the normalized form, original
        // the dialled one.
        application.get(CompanyProfileManager.class).getPhone(number, new ITypedCallback<CompanyPhone>() {
            @Override
            public void onSucceed(CompanyPhone phone) {
                boolean outgoing = Intent.ACTION_NEW_OUTGOING_CALL.equals(source);
                // A null phone means this is not a company number. Ringing and ended calls are
                // skipped for profiles that opt out of the phone state method; outgoing calls
                // never are.
                if (phone == null || (!outgoing && phone.companyProfile.notUsePhoneStateMethod())) {
                    return;
                }
                if (outgoing && IntercommunicationHelper.isEnabled(application)) {
                    // The millisecond suffix gives each interception its own work name.
                    WakeUpServiceJob.scheduleJobOnceWorkManager(IntercommunicationWorkHelper.TAG + "_" + System.currentTimeMillis(),
                            IntercommunicationHelper.getWorkExtras(number), application);
                }
                application.startActivity(new Intent(application, LoadProfileActivity.class)
                        .putExtra("phoneNumber", number)
                        .putExtra("originalPhoneNumber", original)
                        .putExtra("state", state)
                        .putExtra("duration", duration)
                        .putExtra("source", source)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
    }
}
