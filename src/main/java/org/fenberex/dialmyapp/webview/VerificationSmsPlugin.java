/*
 * Connects the web page to the `DmaVerificationBySmsProvider` singleton for SMS phone
 * verification: requesting an OTP, confirming it and clearing the stored verified number.
 * `initialize` builds one callback object that forwards provider events to the most recently
 * stored `callbackContext`, as success strings or JSON, or as error JSON. `handle` stores its
 * `callbackContext` for every action except the clear action, so later provider events answer
 * whichever such call came last. `initialize` must run before `handle`, because the callback
 * object and `application` are created there.
 */
package org.fenberex.dialmyapp.webview;

import android.text.TextUtils;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.sms.DmaVerificationBySmsProvider;

public class VerificationSmsPlugin extends SubscribePlugin {

    public static final String ACTION_REQUEST_OTP = "requestOtp";
    public static final String ACTION_CONFIRM_OTP = "confirmOtp";
    public static final String ACTION_START_WAIT_OTP = "startWaitOtp";
    public static final String ACTION_CLEAR_SMS_VERIFIED_PHONE_NUMBER = "clearSmsVerifiedPhoneNumber";

    /**
     * Reported through the same failure path as provider errors, so the page sees one error shape.
     */
    private static final int ERR_OTP_EMPTY = 13;
    private static final String ERR_OTP_EMPTY_MSG = "OTP is empty, should be filled";

    protected BaseApplication application;
    private DmaVerificationBySmsProvider.OnVerificationCallbackClass onVerificationCallbackClass;

    /**
     * Shared by all provider events. It stays null until the first `handle` call other than the
     * clear action.
     */
    protected CallbackContext callbackContext;

    /**
     * Injects dependencies into this plugin, then builds the provider callback object used by
     * every request.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        application = InjectingRef.getApplicationInstance(webView.getContext());
        application.inject(this);

        onVerificationCallbackClass = new DmaVerificationBySmsProvider.OnVerificationCallbackClass() {
            @Override
            public void onVerificationCompleted(String smsModificationToken) {
                Log.d("SmsVerification", "onVerificationCompleted: " + smsModificationToken);
                // Events that arrive before any call has stored a callback are only logged.
                if (callbackContext != null) {
                    callbackContext.success(smsModificationToken);
                }
            }

            @Override
            public void onVerificationFailed(int errorCode, String msg) {
                Log.d("SmsVerification", "onVerificationFailed: " + msg);
                if (callbackContext != null) {
                    callbackContext.error(prepareErrorJson(errorCode, msg));
                }
            }

            @Override
            public void onStartWaitingSms() {
                super.onStartWaitingSms();
                Log.d("SmsVerification", "onStartWaitingSms");

                if (callbackContext != null) {
                    // The start of waiting is reported as a success with the plain string
                    // "onStartWaitingSms", so the page tells it apart from a token by value.
                    callbackContext.success("onStartWaitingSms");
                }
            }

            @Override
            public void onCodeReceived(String code) {
                super.onCodeReceived(code);
                Log.d("SmsVerification", "onCodeReceived");
                if (callbackContext != null) {
                    // The code is wrapped as `{"otp": code}`.
                    callbackContext.success(prepareOtpJson(code));
                }
            }
        };
    }

    /**
     * A JSONException is only logged, and the object comes back without the `otp` field.
     */
    private JSONObject prepareOtpJson(String code) {
        JSONObject jsObject = new JSONObject();
        try {
            jsObject.put("otp", code);
        } catch (JSONException e) {
            Log.d("SmsVerification", "onCodeReceived: prepareOtpJson err:" + e.getLocalizedMessage());
        }
        return jsObject;
    }

    /**
     * An empty OTP, for example, produces `{"errCode":13,"errMsg":"OTP is empty, should be
     * filled"}`.
     */
    private JSONObject prepareErrorJson(int errorCode, String msg) {
        JSONObject jsObject = new JSONObject();
        try {
            jsObject.put("errCode", errorCode);
            jsObject.put("errMsg", msg);
        } catch (JSONException e) {
            Log.d("SmsVerification", "onVerificationFailed: prepareErrorJson err:" + e.getLocalizedMessage());
        }
        return jsObject;
    }

    @Override
    protected ResType handle(final String action, final CordovaArgs args, final CallbackContext callbackContext, boolean isForegroundUI) throws JSONException {
        Log.d("SmsVerification", "handle: action-> " + action);
        // The clear action leaves the stored callback alone, so a verification already in progress
        // still gets its events.
        if (!ACTION_CLEAR_SMS_VERIFIED_PHONE_NUMBER.equals(action)) {
            this.callbackContext = callbackContext;
        }

        if (ACTION_REQUEST_OTP.equals(action)) {

            String phone = args.optString(0);
            // A missing phone number becomes "" and a missing flag becomes false before both go to
            // the provider.
            boolean doInBackground = args.optBoolean(1);
            Log.d("SmsVerification", "ACTION_REQUEST_OTP: phone = " + phone + ", doInBg = " + doInBackground);

            DmaVerificationBySmsProvider.getInstance().verifyPhoneNumber(application,
                    phone,
                    onVerificationCallbackClass,
                    doInBackground);

            return ResType.ASYNC;
        } else if (ACTION_CONFIRM_OTP.equals(action)) {

            String otp = args.optString(0);
            Log.d("SmsVerification", "ACTION_CONFIRM_OTP otp.isEmpty == " + otp);

            // A missing OTP argument also reads as "". It fails locally with code 13 without
            // contacting the provider, and the error goes to the callback just stored.
            if (TextUtils.isEmpty(otp)) {
                onVerificationCallbackClass.onVerificationFailed(ERR_OTP_EMPTY, ERR_OTP_EMPTY_MSG);
            } else {
                DmaVerificationBySmsProvider.getInstance().confirmOtpCode(otp);
            }
            return ResType.ASYNC;
        } else if (ACTION_CLEAR_SMS_VERIFIED_PHONE_NUMBER.equals(action)) {
            boolean doInBackground = args.optBoolean(0);

            Log.d("SmsVerification", "ACTION_CLEAR_VERIFIED_PHONE_NUMBER");
            // Returns SYNC right after the call and sends no callback result of its own.
            DmaVerificationBySmsProvider.clearSmsVerifiedPhoneNumber(application, doInBackground);

            return ResType.SYNC;
        } else if (ACTION_START_WAIT_OTP.equals(action)) {
            // Only stores the callback and returns ASYNC, so provider events arriving later, such
            // as a received code, answer this call.
            Log.d("SmsVerification", "ACTION_START_WAIT_OTP");
            return ResType.ASYNC;
        } else {
            // Any other action name is reported as WRONG.
            return ResType.WRONG;
        }
    }
}
