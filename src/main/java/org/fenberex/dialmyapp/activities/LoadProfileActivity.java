/*
 * Shows a company profile for a call, driven by the phone number or profile name in its launch
 * intent, and then finishes itself. For a phone number, it looks up the company phone in the
 * background and filters by call state, script rules and a daily limit. It then either schedules a
 * delayed job or posts handler messages that may end the call and open OutgoingCallActivity or a
 * JSON-described intent. For a profile name, it loads the profile, shows it after a configurable
 * delay and ends the call. A call-state listener sets offhookHappend, which the handler polling
 * loop reads to stop waiting.
 */
package org.fenberex.dialmyapp.activities;

import android.content.Context;
import android.content.Intent;
import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.AppAwareActivity;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.ContextWrapperEx;
import org.fenberex.dialmyapp.app.GAManager;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.app.WakeUpServiceJob;
import org.fenberex.dialmyapp.company.CompanyPhone;
import org.fenberex.dialmyapp.company.CompanyProfile;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.company.WellknownManager;
import org.fenberex.dialmyapp.netconnection.NetConnection;
import org.fenberex.dialmyapp.phone.AbstractCallReceiver;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.rest.NetRequestData;
import org.fenberex.dialmyapp.rest.RequestMethod;
import org.fenberex.dialmyapp.services.ActivityStarted;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.IntercommunicationHelper;
import org.fenberex.dialmyapp.util.NetworkManager;
import org.fenberex.dialmyapp.util.RhinoHelper;
import org.fenberex.dialmyapp.util.ZipCacheManager;
import org.fenberex.dialmyapp.webview.BuildConfig;

public class LoadProfileActivity extends AppAwareActivity {

    /**
     * Filled lazily by checkInitFields, so a value already set before onCreate is kept rather than
     * replaced.
     */
    protected PhoneManager phoneManager;
    protected ZipCacheManager zipCacheManager;
    protected NetConnection netConnection;
    private NetworkManager networkManager;
    private CompanyProfileManager profileManager;

    /**
     * Bundle key holding how many idle polls the WHAT_ANALIZE loop has made; it reads as 0 on the
     * first poll because the key is absent.
     */
    private static final String TRIES_COUNT = "TriesCount";

    /**
     * Each KEY_* preference name is paired with the constant below it, which is the default used
     * when the preference is not set; all delays are in milliseconds.
     */
    private static final String KEY_SHOW_PROFILE_DELAY_LPA = "DMA_KEY_SHOW_PROFILE_DELAY_LPA";
    private static final int SHOW_PROFILE_DELAY = 0;

    private static final String KEY_SPEAKER_ON_DELAYED_LAG = "DMA_KEY_SPEAKER_ON_DELAYED_LAG_LPA";
    private static final int SPEAKER_ON_DELAYED_LAG = 50;

    private static final String KEY_SEND_MESSAGE_DELAYED_LAG = "DMA_KEY_SEND_MESSAGE_DELAYED_LAG_LPA";
    private static final int SEND_MESSAGE_DELAYED_LAG = 50;
    private static final String KEY_MAX_TRIES_LPA = "DMA_KEY_MAX_TRIES_LPA";
    /**
     * With the defaults, polling stops after 30 tries of 50 ms each, so about 1.5 s of waiting for
     * the call to leave idle.
     */
    private static final int MAX_TRIES = 30;

    private static final String KEY_SEND_FINAL_MESSAGE_DELAYED_LAG_LPA = "DMA_KEY_SEND_FINAL_MESSAGE_DELAYED_LAG_LPA";
    private static final int SEND_FINAL_MESSAGE_DELAYED_LAG = 0;

    /**
     * Message codes: WHAT_ANALIZE polls the call state, WHAT_DELAY goes straight to tryEndCall.
     */
    protected static final int WHAT_ANALIZE = 0;
    protected static final int WHAT_DELAY = 1;

    protected TelephonyManager telephonyManager;

    /**
     * Copied from the "state" extra in onCreate, or -1 when absent; getWorkingUrl and
     * shouldProcessThisState branch on it.
     */
    private int callState;

    /**
     * Written on the telephony callback and read by the handler loop, hence volatile; once true,
     * the next idle poll stops waiting and moves on to tryEndCall.
     */
    public volatile boolean offhookHappend = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        i("LoadProfileActivity.onCreate");

        EventBus.getDefault().post(new ActivityStarted());

        // Must run first: profileManager, networkManager, phoneManager and telephonyManager are
        // used below and in the callbacks.
        checkInitFields();

        // Listen for call state changes to detect when the call goes off-hook
        if (listener == null) {
            // Registered once per activity instance and unregistered in onDestroy with
            // LISTEN_NONE; a failure to register is only logged, so offhookHappend then stays
            // false.
            listener = new CallStateListener();
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            try {
                tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
            } catch (Exception e) {
                BaseApplication.i("Exception in TelephonyManager listener: " + e);

            }

        }
        final String phoneNumber = getIntent().getStringExtra("phoneNumber");
        final String profile = getIntent().getStringExtra("profile");
        final String originalPhoneNumber = getIntent().getStringExtra("originalPhoneNumber");
        i("phoneNumber=" + phoneNumber + " originalPhoneNumber=" + originalPhoneNumber);
        // -1 when the caller omits the state, which makes getWorkingUrl fall to its default
        // branch.
        callState = getIntent().getIntExtra("state", -1);

        // The phone-number branch and the profile branch are independent, so an intent carrying
        // both extras runs both.
        if (phoneNumber != null) {

            profileManager.getPhone(phoneNumber, new ITypedCallback<CompanyPhone>() {

                @Override
                public void onSucceed(final CompanyPhone result) {
                    if (result != null) {
                        // For numbers matched through the DDD operator code, only phones flagged
                        // as nationwide go on; the early return also skips closeScreen, so the
                        // delayed close below ends the activity.
                        if (getIntent().getBooleanExtra("matchedWithOperatorCodeDDD", false)) {
                            if (!result.nationalWideNumberDDD()) {
                                i("phone number is not eligible for processing with DDD");
                                return;
                            }
                        }

                        application.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                i("result received, will process");
                                onPhoneFound(application, networkManager.ifCallInterceptionIsEnabled(), phoneNumber, result,
                                        getIntent(), originalPhoneNumber);
                            }
                        });
                    }
                    // Runs even when the lookup returns null, so the activity finishes whether or
                    // not a phone was found.
                    closeScreen();
                }

            });
            // Fallback close after 700 ms (1700 - 1000), covering callbacks that return early or
            // are never invoked.
            application.runOnUiThreadDelayed(new Runnable() {

                @Override
                public void run() {
                    closeScreen();
                }
            }, 1700 - 1000, TimeUnit.MILLISECONDS);
        }

        if (profile != null) {
            i("Profile=" + profile);
            profileManager.getProfile(profile, true, new ITypedCallback<CompanyProfile>() {

                @Override
                public void onSucceed(final CompanyProfile companyProfile) {

                    i("Profile=" + companyProfile + " loaded, showing activity");

                    // The notification sound plays once on the default notification stream before
                    // the profile is shown.
                    if (application.getConfiguration().shouldPlayFirstSoundDuringInterception()) {
                        AsyncPlayer ringer = new AsyncPlayer(
                                application.getString(org.fenberex.dialmyapp.webview.R.string.dialmyapp_name));
                        ringer.play(application, Settings.System.DEFAULT_NOTIFICATION_URI, false,
                                AudioManager.STREAM_NOTIFICATION);
                    }
                    // Default delay is 0 ms, so the profile is normally shown on the next
                    // UI-thread turn.
                    int delay = application.getPreferences().getInt(KEY_SHOW_PROFILE_DELAY_LPA, SHOW_PROFILE_DELAY);

                    application.runOnUiThreadDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // After the profile is opened, the IVR end-call request is sent if
                            // asked for, and then the call is hung up.
                            ViewProfileActivity.showProfile(companyProfile, profileManager, false, 0, null, originalPhoneNumber,
                                    getIntentSetProps());
                            tryEndCallIvr();
                            phoneManager.endCall();
                        }

                    }, delay, TimeUnit.MILLISECONDS);

                    closeScreen();
                }

                @Override
                public void onError(int code, String message) {
                    i("Profile=" + profile + " not loaded: " + message);
                    closeScreen();
                }

            });
        }
        checkSourceOfOpening();

    }

    /**
     * Posts finish to the UI thread so it can be called from background callbacks; calling it more
     * than once just posts several finish calls.
     */
    private void closeScreen() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                finish();
            }

        });

    }

    /**
     * Only acts when the intent carries sendEndCall=true. It posts the stored call service name
     * and call id as JSON to an end-call URL, which a preference can override. Any failure,
     * including JSON errors, is logged and not rethrown.
     */
    private void tryEndCallIvr() {
        if (getIntent().getBooleanExtra("sendEndCall", false)) {
            try {
                String callId = application.getPreferences().getString("callservice.callId");
                String serviceName = application.getPreferences().getString("callservice.name");
                String url = application.getPreferences().getString("dma_end_call_ivr_url",
                        "https://" + RestClientConfiguration.getIVREndCallServerHost(application) + "/integration/endCall");
                JSONObject postParams = new JSONObject();
                postParams.put("serviceName", serviceName);
                postParams.put("callerId", callId);
                NetRequestData endCallIvrRequest = new NetRequestData(RequestMethod.POST, url);
                endCallIvrRequest.setBody(postParams.toString());
                netConnection.runJSONTask(endCallIvrRequest);
            } catch (Exception e) {
                BaseApplication.e("exception in sendEndCall request" + e);
            }
        }
    }

    /**
     * Phones shown after the call finishes are handled only in OFFHOOK; all others only in RINGING
     * or IDLE. For example, a show-after-finish phone with callState RINGING returns false, and so
     * does any phone with callState -1.
     */
    private static boolean shouldProcessThisState(CompanyPhone phone, int callState) {
        if (phone.isShowAfterFinish() && callState == TelephonyManager.CALL_STATE_OFFHOOK) {
            return true;
        } else if (!phone.isShowAfterFinish() && (callState == TelephonyManager.CALL_STATE_RINGING
                || callState == TelephonyManager.CALL_STATE_IDLE)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Decides whether and how to intercept the call for a matched company phone.
     */
    private void onPhoneFound(ContextWrapperEx context, boolean callInterception, String phoneNumber, CompanyPhone phone,
            Intent callIntent, String originalPhoneNumber) {
        if (phone != null) {

            // Checks run in order and any failing one ends processing: call state, then the script
            // rule, then duration limits, then silent mode.
            if (!shouldProcessThisState(phone, callState)) {
                i("should not process this state, returning from onPhoneFound");
                return;
            }

            if (!RhinoHelper.shouldDoInterception(application, phoneNumber, phone)) {
                return;
            }

            // Call duration and limit are both in milliseconds; when the phone gives no positive
            // limit, the preference is used, defaulting to 15000 ms, so a 20 s call is not shown.
            if (phone.isShowAfterFinish() && callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                long callDuration = callIntent.getLongExtra("duration", 0);
                long maxTimePeriod = phone.getMaxTimeShowProfileAfterFinish();
                if (maxTimePeriod <= 0) {
                    maxTimePeriod = application.getPreferences().getLong("DMA_MAX_TIME_SHOW_PROFILE_AFTER_FINISH",
                            15000L);
                }
                if (callDuration > maxTimePeriod) {
                    return;
                }
            }

            // Silent-mode phones only send an analytics event and are never shown. The label
            // rounds the duration in ms up to the next multiple of roundParam seconds. For
            // example, 7500 ms with roundParam 5 gives 7500/5/1000 = 1, then (1+1)*5 = 10; exactly
            // 10000 ms gives 15. With roundParam 0, the raw milliseconds are used.
            if (phone.isSilentMode() && callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                long callDuration = callIntent.getLongExtra("duration", 0);
                long roundParam = phone.getSilentModeDurationRoundPeriod();
                long callDurationRound = callDuration;
                if (roundParam != 0) {
                    callDurationRound = (callDuration / roundParam / 1000L + 1) * roundParam;
                }
                String category = phone.companyProfile.getName();
                String action = "called " + phoneNumber;
                String label = "" + callDurationRound;
                String value = "";
                GAManager.sendEventStatic(application, category, action, label, value, "");

            }

            if (phone.isSilentMode()) {
                return;
            }

            // openAfterDelay is in seconds and is turned into milliseconds for the job; the job
            // name gets the current time so repeated calls do not share a name. The
            // "ignoreOpenAfterDelay" extra forces the immediate path instead.
            if (phone.openAfterDelay() > 0 && !callIntent.getBooleanExtra("ignoreOpenAfterDelay", false)) {

                String url = getWorkingUrl(phone);

                Bundle jobParameters = new Bundle();
                jobParameters.putString("phoneNumber", phoneNumber);
                jobParameters.putString("contact_point", phoneNumber);
                jobParameters.putBoolean("hangup_call", phone.isHangup());

                jobParameters.putString("url", url);
                jobParameters.putString("profile", phone.companyProfile.getName());
                jobParameters.putString("profile json", phone.companyProfile.getName());
                jobParameters.putString("originalPhoneNumber", originalPhoneNumber);

                WakeUpServiceJob.scheduleJobOnceWorkManager("StartProfileIfCallInProgress_" + System.currentTimeMillis(),
                        phone.openAfterDelay() * 1000, 10000, jobParameters, application);
            } else {

                // Handle intent if one is provided
                JSONObject intentJ = null;
                try {
                    // A malformed or absent outgoing intent leaves intentJ null, and the code then
                    // falls back to the URL path.
                    intentJ = getIntent(phone);
                } catch (JSONException exc) {
                }

                // Respect the daily limit of intercepted calls
                if (application.getPreferences().getBoolean("dma_do_not_intercept_after_x_calls_within_day",
                        BuildConfig.DO_NOT_INTERCEPT_AFTER_X_CALLS_WITHIN_DAY)) {
                    i("onPhoneFound checking for ignore intercept after X calls");
                    if (AbstractCallReceiver.ignoreInterceptAfterXCalls(phoneNumber, application)
                            && !phoneNumber.startsWith("**")) {
                        i("Ignore intercept because of the rules to not intercep more than X calls a day");
                        return;
                    }

                }

                // A JSON intent takes precedence over the working URL; its job bundle has no
                // contact_point, so tryEndCall relies only on hangup_call.
                if (intentJ != null) {
                    i("Intent: " + intentJ);
                    Bundle jobParameters = new Bundle();
                    jobParameters.putBoolean("hangup_call", phone.isHangup());
                    jobParameters.putString("intent", intentJ.toString());
                    jobParameters.putString("originalPhoneNumber", originalPhoneNumber);
                    doIntercept(application, jobParameters, phone);

                } else {
                    String url = getWorkingUrl(phone);

                    // An empty or null URL for the current state means nothing is intercepted and
                    // nothing is logged.
                    if (!TextUtils.isEmpty(url)) {
                        i("WorkingUrl: " + url);

                        boolean needShowProfile = true;
                        // either non-zip url or wellknown or url existing in cache
                        if (url.startsWith("zip://") && url.indexOf(".zip/") != -1 &&
                                !WellknownManager.isWellknownZipUrl(url) &&
                                !isZipAvailable(url)) {
                            needShowProfile = false;
                        }

                        if (needShowProfile) {

                            Bundle jobParameters = new Bundle();
                            jobParameters.putString("contact_point", phoneNumber);
                            jobParameters.putBoolean("hangup_call", phone.isHangup());
                            jobParameters.putString("url", url);
                            jobParameters.putString("profile json", phone.companyProfile.getName());
                            jobParameters.putString("originalPhoneNumber", originalPhoneNumber);
                            doIntercept(application, jobParameters, phone);
                        } else {
                            i(
                                    "Skipping call interception as the zip with the profile view is not available on the device yet - "
                                            + url);
                        }

                    }
                }
            }
        } else {
            i("Phone not found: " + phoneNumber);
        }
    }

    /**
     * A phone-level "outgoing-intent" overrides the one on its company profile; null when neither
     * has one.
     */
    private JSONObject getIntent(CompanyPhone phone) throws JSONException {
        JSONObject res = phone.getJSON().optJSONObject("outgoing-intent");
        if (res == null) {
            res = phone.companyProfile.getJSON().optJSONObject("outgoing-intent");
        }

        return res;
    }

    private void doIntercept(ContextWrapperEx app, Bundle jobParameters, CompanyPhone phone) {
        // For phones that do not hang up, this starts the audio-mode polling loop before the
        // interception message is sent.
        checkBeforeSendingHandlerMessage(phone, application);

        Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                callReceiverHandleMessage(msg, this);
            }

        };
        // Sent with what=WHAT_DELAY, so when delivered it goes straight to tryEndCall; arg1 and
        // obj carry WHAT_ANALIZE and the application context.
        Message msg = handler.obtainMessage(WHAT_DELAY, WHAT_ANALIZE, 0, application);
        msg.setData(jobParameters);

        // In test builds, a separate message is handled synchronously, in addition to the delayed
        // one sent below.
        if (BaseApplication.IS_TEST) {
            msg = handler.obtainMessage(WHAT_DELAY, WHAT_ANALIZE, 0, application);
            msg.setData(jobParameters);
            handler.handleMessage(msg);
        }

        // Default 50 ms before the message is delivered, giving the call time to be placed.
        int delay = application.getPreferences().getInt(KEY_SEND_MESSAGE_DELAYED_LAG, SEND_MESSAGE_DELAYED_LAG);
        handler.sendMessageDelayed(msg, delay);

        if (application.getConfiguration().shouldPlayFirstSoundDuringInterception()) {
            AsyncPlayer ringer = new AsyncPlayer(application.getString(org.fenberex.dialmyapp.webview.R.string.dialmyapp_name));
            ringer.play(application, Settings.System.DEFAULT_NOTIFICATION_URI, false, AudioManager.STREAM_NOTIFICATION);

        }
    }

    protected String getPhoneNumber(Intent intent) {
        return intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
    }

    /**
     * Picks the profile URL that matches the current call state.
     * 
     * @param phone
     */
    protected String getWorkingUrl(CompanyPhone phone) {

        String workingUrl;
        // OFFHOOK uses the after-finish URL, RINGING the incoming URL, and IDLE or any other
        // value, including -1, the outgoing URL.
        switch (callState) {
            case TelephonyManager.CALL_STATE_OFFHOOK:
                workingUrl = phone.getOutgoingAfterFinishUrl();
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                workingUrl = phone.getIncomingUrl();
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                workingUrl = phone.getOutgoingUrl();
                break;
            default:
                workingUrl = phone.getOutgoingUrl();
        }
        return workingUrl;
    }

    protected void checkBeforeSendingHandlerMessage(CompanyPhone phone, Context application) {
        if (!phone.isHangup()) {
            speakerOn(application);
        }

    }

    /**
     * This re-posts itself every delay period (50 ms by default) until the audio mode becomes
     * MODE_IN_CALL or this activity is destroyed. The loop is used only when the profile does not
     * hang up the call.
     */
    private void speakerOn(final Context app) {
        // The delay is read once, so a preference change during the loop has no effect until the
        // next call.
        final int delay = application.getPreferences().getInt(KEY_SPEAKER_ON_DELAYED_LAG, SPEAKER_ON_DELAYED_LAG);
        final Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                callReceiverHandleMessage(msg, this);
            }

        };
        Runnable r = new Runnable() {

            @Override
            public void run() {
                if (!isDestroyed() && ContextWrapperEx.getAudioManager(app).getMode() != AudioManager.MODE_IN_CALL) {
                    handler.postDelayed(this, delay);
                }
            }

        };
        handler.postDelayed(r, delay);
    }

    /**
     * For WHAT_ANALIZE, it re-polls every delay while the device call state is idle. Once the try
     * count exceeds the maximum or an off-hook was seen, or as soon as the state is not idle, it
     * hands off as WHAT_DELAY. The try count lives in the message bundle and is carried forward
     * into each new message.
     */
    protected void callReceiverHandleMessage(Message msg, Handler handler) {
        Context app = (Context) msg.obj;
        if (msg.what == WHAT_ANALIZE) {
            boolean idle = (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE);

            i("Idle: " + idle);
            if (idle) {
                Message newMsg = handler.obtainMessage(WHAT_ANALIZE, WHAT_ANALIZE, 0, app);
                int delay = application.getPreferences().getInt(KEY_SEND_MESSAGE_DELAYED_LAG, SEND_MESSAGE_DELAYED_LAG);
                if (msg.getData() != null) {
                    int currentTry = msg.getData().getInt(TRIES_COUNT) + 1;
                    if (currentTry > application.getPreferences().getInt(KEY_MAX_TRIES_LPA, MAX_TRIES) || offhookHappend) {
                        Message newMsg2 = handler.obtainMessage(WHAT_DELAY, WHAT_ANALIZE, 0, app);
                        newMsg2.setData(msg.getData());
                        handler.sendMessageDelayed(newMsg2, delay);
                        return;
                    }
                    // The count is written back into the same bundle that is then attached to the
                    // next message, so it accumulates across polls.
                    msg.getData().putInt(TRIES_COUNT, currentTry);
                }
                newMsg.setData(msg.getData());

                handler.sendMessageDelayed(newMsg, delay);
            } else {
                Message newMsg = handler.obtainMessage(WHAT_DELAY, WHAT_ANALIZE, 0, app);
                // Leaving idle hands off after the final-message delay, 0 ms by default, rather
                // than the poll delay.
                int delay = application.getPreferences().getInt(KEY_SEND_FINAL_MESSAGE_DELAYED_LAG_LPA,
                        SEND_FINAL_MESSAGE_DELAYED_LAG);
                newMsg.setData(msg.getData());
                handler.sendMessageDelayed(newMsg, delay);
            }
        } else if (msg.what == WHAT_DELAY) {
            tryEndCall(msg);
        }
    }

    /**
     * Numbers starting with "**" always end the call, whatever hangup_call says; other calls end
     * only when hangup_call is true. The follow-up activity starts in both cases.
     */
    private void tryEndCall(Message msg) {
        Bundle data = msg.getData();
        String phoneNumber = data.getString("contact_point");
        if (phoneNumber != null && phoneNumber.startsWith("**")) {
            application.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    phoneManager.endCall();
                }

            });
        } else if (data.getBoolean("hangup_call")) {
            application.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    phoneManager.endCall();
                }

            });
        }

        startActivity(msg.getData(), (Context) msg.obj);

    }

    protected void startActivity(Bundle data, Context app) {

        String intentToStart = data.getString("intent");

        // A bundle with "intent" starts that JSON intent through the application; otherwise
        // OutgoingCallActivity gets the URL bundle.
        if (intentToStart != null) {
            JSONObject intent = null;
            try {
                intent = new JSONObject(intentToStart);
            } catch (JSONException exc) {
            }

            application.startActivity(intent);
        } else {
            Intent i = new Intent(app, OutgoingCallActivity.class);
            i.putExtra("contact_point", data.getString("contact_point"));
            i.putExtra("hangup_call", data.getBoolean("hangup_call"));
            i.putExtra("url", data.getString("url"));
            i.putExtra("profile json", data.getString("profile json"));
            i.putExtra("originalPhoneNumber", data.getString("originalPhoneNumber"));

            // FLAG_ACTIVITY_NEW_TASK is required because app is a non-activity context, and
            // CLEAR_TOP reuses an existing OutgoingCallActivity in the task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            app.startActivity(i);
        }

    }

    private boolean isZipAvailable(String url) {
        String httpUrl = "http://" + url.substring(6);
        String zipUrl = httpUrl.substring(0, httpUrl.indexOf(".zip/") + 4);
        return zipCacheManager.getIfCached(zipUrl) != null;
    }

    private CallStateListener listener = null;

    /**
     * Only OFFHOOK is acted on; other states leave offhookHappend unchanged, so once set it stays
     * true for this activity.
     */
    class CallStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK: {
                    offhookHappend = true;
                    break;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {

        // Unregisters with LISTEN_NONE so the listener, which holds this activity, does not
        // outlive it.
        if (listener != null) {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            try {
                tm.listen(listener, PhoneStateListener.LISTEN_NONE);
            } catch (Exception e) {
                BaseApplication.i("Exception in TelephonyManager listener: " + e);

            }

        }
        super.onDestroy();
    }

    private void checkSourceOfOpening() {

        try {
            String src = getIntent().getStringExtra("source");
            // The source is stored only when non-empty, but the opened event is sent even with a
            // null or empty source.
            if (!TextUtils.isEmpty(src)) {
                application.getPreferences().putString("lpa_opened_source", src);
            }
            IntercommunicationHelper.sendProfileOpenedEvent(application, src);
        } catch (Exception e) {
            i("Source of opening: " + e.getLocalizedMessage());
        }
    }

    /**
     * Returns null when the "intent_set_props" extra is absent or reading it fails.
     */
    private String getIntentSetProps() {
        String propsToSet = null;
        try {
            if (getIntent().hasExtra("intent_set_props")) {
                propsToSet = getIntent().getStringExtra("intent_set_props");
            }
        } catch (Exception e) {
            i("getIntentSetProps: " + e.getLocalizedMessage());
        }
        return propsToSet;
    }

    /**
     * Each dependency is fetched only when still null; application must be set first because the
     * other lookups use it.
     */
    private void checkInitFields() {
        if (application == null) {
            application = InjectingRef.getApplicationInstance(this);
        }

        if (netConnection == null) {
            netConnection = NetConnection.getInstance(application);
        }

        if (profileManager == null) {
            profileManager = InjectingRef.getManager(application).get(CompanyProfileManager.class);
        }
        if (networkManager == null) {
            networkManager = InjectingRef.getManager(application).get(NetworkManager.class);
        }
        if (zipCacheManager == null) {
            zipCacheManager = InjectingRef.getManager(application).get(ZipCacheManager.class);
        }
        if (phoneManager == null) {
            phoneManager = InjectingRef.getManager(application).get(PhoneManager.class);
        }
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        }

    }

}
