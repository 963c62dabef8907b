package org.fenberex.dialmyapp.phone;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.fenberex.dialmyapp.app.ReceivingSubsystem;
import org.fenberex.dialmyapp.userdata.UserDataManager;
import org.fenberex.dialmyapp.util.IntercommunicationHelper;
import org.fenberex.dialmyapp.util.SmsUtils;

/**
 * Call control, SMS, and the user's own and verified numbers. Registers the call receiver for
 * outgoing calls and phone state changes.
 */
public class PhoneManager extends ReceivingSubsystem {
    /**
     * The signature and source sit under this key plus a suffix, e.g.
     * "dma_verified_phone_number_signature".
     */
    static final String VERIFIED_PHONE_NUMBER = "dma_verified_phone_number";
    static final String VERIFIED_URL_PHONE_NUMBER = "dma_verified_url_phone_number";
    private static final String SIGNATURE = "_signature";
    private static final String SOURCE = "_source";

    /**
     * The next outgoing call to this number (a tel: link of a profile page) is not intercepted.
     */
    public final AtomicReference<String> ignoreIntercept = new AtomicReference<String>();
    protected PhoneNumberDetectionManager phoneNumberDetectionManager;
    protected PhoneUtils phoneUtils;
    protected TelephonyManager telephonyManager;
    protected AudioManager audioManager;

    public PhoneManager(Context app) {
        super(app, "PhoneManager");
    }

    @Override
    protected void configureReceivers() {
        super.configureReceivers();
        // One receiver serves both actions; CallReceiver tells them apart by action.
        registerReceiver(Arrays.asList(Intent.ACTION_NEW_OUTGOING_CALL, TelephonyManager.ACTION_PHONE_STATE_CHANGED), new CallReceiver(this));
    }

    /**
     * ACTION_UPDATE_PN from another app: its "phone_number" extra becomes the own number.
     */
    public void receiveBroadcast(Intent intent) {
        // A missing or empty extra leaves the own number unchanged.
        String number = intent.getStringExtra(IntercommunicationHelper.PHONE_NUMBER_);
        if (!TextUtils.isEmpty(number)) {
            setOwnNumber(number);
        }
    }

    public void setVerifiedSmsNumber(String e164, String signature, String source) {
        i("setVerifiedSmsNumber source=" + source);
        // Stored as given; the three keys are written and cleared together.
        preferences.putString(VERIFIED_PHONE_NUMBER, e164);
        preferences.putString(VERIFIED_PHONE_NUMBER + SIGNATURE, signature);
        preferences.putString(VERIFIED_PHONE_NUMBER + SOURCE, source);
    }

    public String getVerifiedSmsNumber() {
        // "" rather than null when none is stored.
        return preferences.getString(VERIFIED_PHONE_NUMBER, "");
    }

    /**
     * With forcePhoneUpdate the user data is sent again at once, so the server forgets the number.
     */
    public void clearSmsVerifiedPhoneNumber(boolean forcePhoneUpdate) {
        preferences.remove(VERIFIED_PHONE_NUMBER);
        preferences.remove(VERIFIED_PHONE_NUMBER + SIGNATURE);
        preferences.remove(VERIFIED_PHONE_NUMBER + SOURCE);
        if (forcePhoneUpdate) {
            // Clearing happens first, so the update sent no longer includes the number.
            application.get(UserDataManager.class).trySendUpdate(true);
        }
    }

    /**
     * A number a page passed in its link ("to"), with its signature ("ph"); used when no number
     * was verified by SMS.
     */
    public void setPhoneNumberFromUrl(String to, String ph) {
        // An empty "to" keeps the previous number and signature; ph is stored as given.
        if (!TextUtils.isEmpty(to)) {
            preferences.putString(VERIFIED_URL_PHONE_NUMBER, to);
            preferences.putString(VERIFIED_URL_PHONE_NUMBER + SIGNATURE, ph);
        }
    }

    public String getOwnNumber() {
        return phoneNumberDetectionManager.getOwnNumber();
    }

    public void setOwnNumber(String number) {
        phoneNumberDetectionManager.setOwnPhoneNumber(number);
    }

    /**
     * False when the call could not be ended (before Android 9, or without ANSWER_PHONE_CALLS).
     */
    public boolean endCall() {
        try {
            // The version check comes first, so TelecomManager.endCall is never called below
            // Android 9.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && getTelecomManager().endCall();
        } catch (SecurityException e) {
            w("endCall", e);
            return false;
        }
    }

    public void answerCall() {
        try {
            // A refused permission is logged, not thrown to the caller.
            getTelecomManager().acceptRingingCall();
        } catch (SecurityException e) {
            w("answerCall", e);
        }
    }

    public void sendSms(String to, String message) {
        SmsUtils.sendSMS(application, to, message, null);
    }

    /**
     * Calls the number after delay seconds. silentMode places the call without interception;
     * toggleSound switches the speaker. Airplane mode cannot be switched by an app.
     */
    public void callNumber(final String number, boolean toggleSound, boolean toggleAirplane, boolean silentMode, int delay) {
        i("callNumber toggleAirplane=" + toggleAirplane);
        if (silentMode) {
            // Set before the delay, so the exemption is in place when the call broadcast arrives.
            ignoreIntercept.set(number);
        }
        if (toggleSound) {
            // Toggles rather than sets: two calls with toggleSound restore the speaker.
            audioManager.setSpeakerphoneOn(!audioManager.isSpeakerphoneOn());
        }
        runOnUiThreadDelayed(new Runnable() {
            @Override
            public void run() {
                // Uri.fromParts encodes the number, so characters like '#' stay part of it and are
                // not read as a fragment.
                startActivity(new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }, delay, TimeUnit.SECONDS);
    }

    /**
     * The numbers the user may have (verified, from a link, own, SIM line) and, withEmails, the
     * e-mail addresses of the device accounts.
     */
    public AccountData getAccountData(boolean withEmails) {
        AccountData data = new AccountData();
        // Most certain first; a number already added keeps its earlier place.
        data.addNumber(getVerifiedSmsNumber());
        data.addNumber(preferences.getString(VERIFIED_URL_PHONE_NUMBER, ""));
        data.addNumber(getOwnNumber());
        try {
            // Needs phone permission; otherwise a SecurityException is thrown. A null or empty
            // result adds nothing.
            data.addNumber(telephonyManager.getLine1Number());
        } catch (SecurityException e) {
            i("getLine1Number not allowed");
        }
        if (withEmails) {
            for (Account account : AccountManager.get(application).getAccounts()) {
                // Only account names that look like e-mail addresses are kept.
                if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                    data.emails.add(account.name);
                }
            }
        }
        return data;
    }

    private TelecomManager getTelecomManager() {
        return (TelecomManager) application.getSystemService(Context.TELECOM_SERVICE);
    }
}
