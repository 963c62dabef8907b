/*
 * Runs SMS one-time-password verification of a phone number against a backend, then stores the
 * verified number. verifyPhoneNumber saves the callback, mode flag and phone on the singleton, and
 * requestOtp posts the phone to get a sessionKey. Only after that succeeds does startSmsListener
 * wait for the SMS. parseCode pulls a four-digit code from the message, and confirmOtpCode posts
 * it with the sessionKey to get a token, which is reported and saved through setVerifiedNumber in
 * E164 form. Network and SMS results are handed to the application's UI thread before any state is
 * read or callbacks fire, and each new verifyPhoneNumber call replaces the shared state of the
 * previous one.
 */
package org.fenberex.dialmyapp.sms;

import android.content.Context;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.netconnection.NetConnection;
import org.fenberex.dialmyapp.netconnection.responseparsers.JsonResponseParser;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.rest.NetConnectionCallback;
import org.fenberex.dialmyapp.rest.NetRequestData;
import org.fenberex.dialmyapp.rest.NetResponseData;
import org.fenberex.dialmyapp.rest.RequestMethod;
import org.fenberex.dialmyapp.userdata.SIM;
import org.fenberex.dialmyapp.util.ITypedCallback;

public class DmaVerificationBySmsProvider {

    /**
     * Created lazily by getInstance; every field below lives on this one object, so a second
     * verification overwrites the session, callback and phone of the first.
     */
    private static DmaVerificationBySmsProvider instance;

    private String tag = "DmaVerificationBySmsProvider";
    private NetConnection netConnection;
    private BaseApplication application;
    /**
     * sessionKey is reset to "" by each verifyPhoneNumber and filled from the requestOtp response;
     * confirmOtpCode refuses to run while it is empty. verificationToken holds the token from the
     * last successful confirmation.
     */
    private String sessionKey, verificationToken;
    private OnVerificationCallback onVerificationCallback;
    /**
     * When true, beforeRequestOtp, onStartWaitingSms and onCodeReceived are not called, and a
     * received code is confirmed automatically instead of being handed to the caller.
     */
    private boolean doAllInBackgroundFlag = false;
    /**
     * Phone number under verification; after a successful confirmation it is persisted together
     * with the token.
     */
    private String tempPhoneNumber;

    /**
     * Local failure codes sent to onVerificationFailed. When the server reports a non-success
     * status, its own "code" value goes through the same callback unchanged.
     */
    public static final int ERROR_REQUEST_OTP_TOO_MANY_REQUESTS = 1,
            ERROR_REQUEST_OTP_NO_SMS_SERVICE = 2,
            ERROR_REQUEST_OTP_NO_DATA = 31,
            ERROR_REQUEST_OTP_SESSION_EMPTY = 32,
            ERROR_CONFIRM_OTP_NO_DATA = 33,
            ERROR_CONFIRM_OTP_TOKEN_EMPTY = 34,
            ERROR_CONFIRM_OTP_INCORRECT = 35,
            ERROR_CONFIRM_OTP_TIMEOUT = 36,
            ERROR_REQUEST_OTP_SMS_SERVICE_ERROR = 37;



    /**
     * Only SUCCESS's name is used, compared without case against the response "status"; any other
     * status, including a missing one, takes the error branch.
     */
    private enum RESPONSE_STATUS {
        SUCCESS,
        ERROR;
    }

    public static DmaVerificationBySmsProvider getInstance() {
        if (instance == null) instance = new DmaVerificationBySmsProvider();
        return instance;
    }

    private DmaVerificationBySmsProvider() {
    }

    /**
     * The context is used only to fetch NetConnection and the application once; later calls reuse
     * them even when given another context. Clearing sessionKey first keeps a session from an
     * earlier run from being confirmed with a new code.
     */
    public void verifyPhoneNumber(Context context, String phone, OnVerificationCallbackClass onVerificationCallbackClass, boolean doAllInBackgroundFlag) {
        if (netConnection == null) {
            netConnection = NetConnection.getInstance(context);
        }

        if (application == null) {
            application = InjectingRef.getApplicationInstance(context);
        }

        sessionKey = "";

        onVerificationCallback = onVerificationCallbackClass;
        this.doAllInBackgroundFlag = doAllInBackgroundFlag;
        this.tempPhoneNumber = phone;

            // The SMS listener is started only when the OTP request returns success with a
            // non-empty sessionKey; every other outcome ends in onVerificationFailed, and no SMS
            // wait begins.
            requestOtp(phone, new OnHttpRequestCallback() {
                @Override
                public void onSuccess() {
                    startSmsListener(context);
                }
            });

    }

    /**
     * Results from the SMS retriever are posted to the UI thread, where the mode flag decides
     * between automatic confirmation and handing the code to the caller.
     */
    private void startSmsListener(Context context) {
        DMASMSBroadcastReceiver.startSMSRetriever(context, new ITypedCallback<String>() {
            @Override
            public void onSucceed(final String result) {
                // A null message, or no application yet, is dropped without any callback, so the
                // caller gets neither a code nor a failure.
                if (application != null && result != null) {
                    application.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BaseApplication.i(tag + ": Retrieve sms message:" + result);
                            if (doAllInBackgroundFlag) {
                                BaseApplication.i(tag + ": invoke confirmOtpCode in background");
                                // If the message has no four-digit code, parseCode returns "" and
                                // confirmOtpCode returns after a log line, without calling any
                                // callback.
                                confirmOtpCode(parseCode(result));
                            } else {
                                if (onVerificationCallback != null) {
                                    onVerificationCallback.onCodeReceived(parseCode(result));
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(final int errorCode, final String errorMessage) {
                super.onError(errorCode, errorMessage);
                application.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BaseApplication.i(tag + ": SMSReceiver error:" + errorMessage);
                        onVerificationFailed(errorCode, errorMessage);
                    }
                });
            }
        });
    }

    /**
     * Finds each run of exactly four digits with a word boundary on both sides and keeps the last
     * one. Example: "Code 1234, ref 5678" gives "5678"; "12345" has no boundary after four digits,
     * so no match and "" is returned.
     */
    private static String parseCode(String message){
        String patternString = "\\b\\d{4}\\b";
        Pattern pattern = Pattern.compile(patternString);
        Matcher matcher = pattern.matcher(message);
        String code = "";
        while (matcher.find()) {
            code = matcher.group(0);
        }
        return code;
    }

    /**
     * beforeRequestOtp fires synchronously, before the request is built, and only when not in
     * background mode.
     */
    private void requestOtp(String phoneNumber, final OnHttpRequestCallback onHttpRequestCallback) {

        if(onVerificationCallback != null && !doAllInBackgroundFlag) onVerificationCallback.beforeRequestOtp();

        final JSONObject jsonObject = createGetOtpRequestJson(phoneNumber);
        tempPhoneNumber = phoneNumber;

        BaseApplication.i(tag + ": jsonObject for request one time password: " + jsonObject);

        NetRequestData requestData = new NetRequestData(RequestMethod.POST, "/frontier-api/verifySMS/otp");
        requestData.setBody(jsonObject.toString());
        requestData.setMaxRetries(true);
        requestData.setParser(new JsonResponseParser());
        requestData.setCallback(new NetConnectionCallback() {
            @Override
            public void onSuccess(final NetResponseData responseData) {
                if (application != null) {
                    application.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The body is a JSONObject because JsonResponseParser is set as the
                            // parser; a null body counts as no data.
                            JSONObject finalResponseObject = (JSONObject) responseData.getBody();

                            if (finalResponseObject == null) {
                                onVerificationFailed(ERROR_REQUEST_OTP_NO_DATA, "requestOtp: no response data");
                            } else {
                                String status = finalResponseObject.optString("status", "");
                                BaseApplication.i(tag + ": requestOtp: status == " + status);
                                if(RESPONSE_STATUS.SUCCESS.name().equalsIgnoreCase(status)) {
                                    // A successful status still fails if the sessionKey is
                                    // missing, because confirmOtpCode needs it later.
                                    sessionKey = finalResponseObject.optString("sessionKey", "");
                                    if (sessionKey.isEmpty()) {
                                        onVerificationFailed(ERROR_REQUEST_OTP_SESSION_EMPTY, "requestOtp: sessionKey is empty");
                                    } else {
                                        if(onVerificationCallback != null && !doAllInBackgroundFlag) {
                                            onVerificationCallback.onStartWaitingSms();
                                        }

                                        BaseApplication.i(tag + ": requestOtp: onStartWaitingSms");
                                        onHttpRequestCallback.onSuccess();
                                    }
                                }else{
                                    // Server error code defaults to 0 and the message to a fixed
                                    // text when those fields are absent.
                                    int code = finalResponseObject.optInt("code", 0);
                                    String message = finalResponseObject.optString("message", "requestOtp error");
                                    onVerificationFailed(code, message);
                                }
                            }
                        }
                    });
                }


            }

            @Override
            public void onFailure(final Exception e) {
                if (application != null) {
                    application.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A transport failure is reported with the same code as an empty
                            // response body, with the exception text in the message.
                            onVerificationFailed(ERROR_REQUEST_OTP_NO_DATA, "requestOtp: " + e);
                        }
                    });
                }
            }
        });
        netConnection.runJSONTask(requestData);
    }

    /**
     * Public so the caller can submit the code it got from onCodeReceived when not in background
     * mode. It needs a prior verifyPhoneNumber whose OTP request succeeded: sessionKey starts null
     * and only becomes non-empty from that response.
     */
    public void confirmOtpCode(String smsCode) {
        if (smsCode.isEmpty() || sessionKey.isEmpty()) {
            BaseApplication.i(tag + " confirmOtpCode: " + "(smsCode.isEmpty() || sessionKey.isEmpty())");
            return;
        }

        final JSONObject jsonObject = createConfirmOtpCodeRequestJson(smsCode, sessionKey);

        BaseApplication.i(tag + ": jsonObject for validate phone number: " + jsonObject);

        NetRequestData requestData = new NetRequestData(RequestMethod.POST, "/frontier-api/verifySMS/confirmOtp");
        requestData.setBody(jsonObject.toString());
        requestData.setMaxRetries(true);
        requestData.setParser(new JsonResponseParser());
        requestData.setCallback(new NetConnectionCallback() {
            @Override
            public void onSuccess(NetResponseData responseData) {
                // Unlike requestOtp, the body is read on the network callback thread and only the
                // handling is posted to the UI thread.
                final JSONObject finalResponseObject = (JSONObject) responseData.getBody();
                if (application != null) {
                    application.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (finalResponseObject == null) {
                                onVerificationFailed(ERROR_CONFIRM_OTP_NO_DATA, "confirmOtpCode, no response data");
                            } else {
                                String status = finalResponseObject.optString("status", "");
                                BaseApplication.i(tag + ": confirmOtpCode: status == " + status);
                                if(RESPONSE_STATUS.SUCCESS.name().equalsIgnoreCase(status)) {
                                    verificationToken = finalResponseObject.optString("token", "");
                                    if (verificationToken.isEmpty()) {
                                        onVerificationFailed(ERROR_CONFIRM_OTP_TOKEN_EMPTY, "confirmOtpCode: verificationToken is empty");
                                    } else {
                                        // The caller gets the token first; only then is the phone
                                        // saved, with the token as signature and
                                        // "sign_dma_sms_token" as its source.
                                        if (onVerificationCallback != null) {
                                            onVerificationCallback.onVerificationCompleted(verificationToken);
                                        }
                                        if (!TextUtils.isEmpty(tempPhoneNumber)) {
                                            setVerifiedNumber(application, tempPhoneNumber, verificationToken, "sign_dma_sms_token");
                                        }
                                    }
                                }else{
                                    // Here the code is read as a string, defaulting to "0", then
                                    // parsed to int for the callback.
                                    String code = finalResponseObject.optString("code", "0");
                                    String message = finalResponseObject.optString("message", "confirmOtpCode error");
                                    onVerificationFailed(Integer.parseInt(code), message);
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(final Exception e) {
                if (application != null) {
                    application.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onVerificationFailed(ERROR_CONFIRM_OTP_NO_DATA, "confirmOtpCode: " + e);
                        }
                    });
                }
            }
        });
        netConnection.runJSONTask(requestData);

    }

    /**
     * Request body has the phone under "phone" and a fixed "buildType" of "release"; the phone is
     * sent as given, not formatted.
     */
    private JSONObject createGetOtpRequestJson(final String msisdn){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("phone", msisdn);
            jsonObject.put("buildType", "release");
        } catch (JSONException e) {
        }
        return jsonObject;
    }

    /**
     * Pairs the code with the sessionKey from the matching requestOtp response.
     */
    private JSONObject createConfirmOtpCodeRequestJson(String smsCode, String sessionKey){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", smsCode);
            jsonObject.put("sessionKey", sessionKey);
        } catch (JSONException e) {
        }
        return jsonObject;
    }

    /**
     * Every failure path in this class ends here: the caller's callback is notified first, then
     * the code and message are logged.
     */
    private void onVerificationFailed(int errorCode, String errorMessage){
        if(onVerificationCallback != null) onVerificationCallback.onVerificationFailed(errorCode, errorMessage);
        BaseApplication.i(tag + ": onVerificationFailed: errorCode == " + errorCode + ", errorMsg == " + errorMessage);
    }

    /**
     * Same validation and exception as the four-argument form, but stores no signature or source.
     */
    public static void setVerifiedNumber(Context ctx, String phone) throws IllegalArgumentException {
        setVerifiedNumber(ctx, phone, null, null);
    }

    /**
     * @description  Set customer`s phone number and its signature.
     * DmaVerificationBySmsProvider will try to format the number into E164 itself and
     * throw IllegalArgumentException if formatting failed.
     *
     * @param ctx - application context
     * @param phone - phone number that was tested with SMS
     * @param signature - signature of the verified number, e.g. the verification token
     * @param source - source of signature: "sign_dma_sms_token" for example
     *
     */
    public static void setVerifiedNumber(Context ctx, String phone, String signature, String source) throws IllegalArgumentException {
        // The signature is masked as "***" in the log; the phone itself is logged in full.
        BaseApplication.i("DmaVerificationBySmsProvider: trying to set sms verified phone number " + phone + "signature: " + (signature == null ? null : "***"));

        // A one-element array lets the anonymous callback below swap in the E164 form, since
        // captured locals cannot be reassigned.
        final String[] unformattedPhone = {phone};

        // isNumberValid both checks the number and, through the callback, rewrites it; the
        // formatted value is therefore ready before PhoneManager is called.
        if (isNumberValid(ctx, unformattedPhone[0], new OnFormatCallback() {
            @Override
            public void onFormat(String formattedNumber) {
                unformattedPhone[0] = formattedNumber;
            }
        })) {
            // Only a number that fails validation throws; errors while reaching or writing to
            // PhoneManager are logged and swallowed.
            try {
                PhoneManager phoneManager = InjectingRef.getManager(ctx).get(PhoneManager.class);
                phoneManager.setVerifiedSmsNumber(unformattedPhone[0], signature, source);
            } catch (Exception e) {
                BaseApplication.i("exception DmaVerificationBySmsProvider: setVerifiedNumber " + e.getLocalizedMessage());
            }
        } else {
            throw new IllegalArgumentException("setVerifiedNumber: the phone number has invalid format. DMA SDK couldn`t format provided phone number into E164.");
        }
    }

    /**
     * Returns "" when PhoneManager cannot be reached or throws; otherwise whatever it reports.
     */
    public static String getOwnNumber(Context ctx) {
        BaseApplication.i("DmaVerificationBySmsProvider: trying to getOwnNumber");
        String ownNumber = "";
        try {
            PhoneManager phoneManager = InjectingRef.getManager(ctx).get(PhoneManager.class);
            ownNumber = phoneManager.getOwnNumber();
        } catch (Exception e) {
            BaseApplication.i("DmaVerificationBySmsProvider: getOwnNumber " + e.getLocalizedMessage());
        }
        return ownNumber;
    }

    /**
     * Returns "" on any exception, so an empty result does not tell a missing number from a
     * failure.
     */
    public static String getVerifiedNumber(Context ctx) {
        BaseApplication.i("DmaVerificationBySmsProvider: trying to getVerifiedSmsNumber");
        String verifiedPhoneNumber = "";
        try {
            PhoneManager phoneManager = InjectingRef.getManager(ctx).get(PhoneManager.class);
            verifiedPhoneNumber = phoneManager.getVerifiedSmsNumber();
        } catch (Exception e) {
            BaseApplication.i("DmaVerificationBySmsProvider: getVerifiedSmsNumber " + e.getLocalizedMessage());
        }
        return verifiedPhoneNumber;
    }

    /**
     * @description Remove previously stored user`s phone number, that was successfully tested with sms.
     *
     * @param isPhoneNumberInput - passed to PhoneManager as forcePhoneUpdate.
     *
     */
    public static void clearSmsVerifiedPhoneNumber(Context ctx, boolean isPhoneNumberInput) {
        // Failures are logged and swallowed; the caller gets no signal that nothing was cleared.
        try {
            BaseApplication.i("DmaVerificationBySmsProvider: clearSmsVerifiedPhoneNumber; forcePhoneUpdate = " + isPhoneNumberInput);
            PhoneManager phoneManager = InjectingRef.getManager(ctx).get(PhoneManager.class);
            phoneManager.clearSmsVerifiedPhoneNumber(isPhoneNumberInput);
        } catch (Exception e) {
            BaseApplication.i("exception DmaVerificationBySmsProvider: clearSmsVerifiedPhoneNumber " + e.getLocalizedMessage());
        }
    }

    /**
     * A number starting with "+" is parsed with no default region; any other number uses the SIM's
     * "countryISO", which is "" if absent. On success the E164 form, such as "+44 20 7946 0958"
     * becoming "+442079460958", goes to the callback. The outer catch turns any other failure,
     * such as a null number or an unavailable SIM, into false.
     */
    private static boolean isNumberValid(Context context, String unformattedNumber, OnFormatCallback onFormatCallback) {
        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber phoneNumberProto = null;
            try {
                SIM sim = InjectingRef.getManager(context).get(SIM.class);
                String countryIso = sim.toJson().optString("countryISO");
                phoneNumberProto = phoneUtil.parse(unformattedNumber, (unformattedNumber.startsWith("+")) ? null : countryIso);
            } catch (NumberParseException e) {
                BaseApplication.i("isNumberValid: " + e.getLocalizedMessage());
                return false;
            }
            // Parsing alone is not enough: the number must also pass libphonenumber's validity
            // check before it is formatted.
            boolean valid = phoneUtil.isValidNumber(phoneNumberProto);
            if (valid) {
                String formattedNumber = phoneUtil.format(phoneNumberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
                if (onFormatCallback != null) {
                    BaseApplication.i("isNumberValid: phone number formatted to E164 -> " + formattedNumber);
                    onFormatCallback.onFormat(formattedNumber);
                }
                return true;
            } else {
                BaseApplication.i("isNumberValid: PhoneNumberUtil considers this number as invalid");
                return false;
            }
        } catch (Exception e) {
            BaseApplication.i("isNumberValid: " + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Used only to chain the SMS listener onto a successful OTP request.
     */
    private interface OnHttpRequestCallback {
        void onSuccess();
    }

    private interface OnFormatCallback {
        void onFormat(String formattedNumber);
    }

    /**
     * Kept private; callers implement it through OnVerificationCallbackClass. onCodeReceived
     * matters only when not in background mode, since the caller must then pass the code to
     * confirmOtpCode.
     */
    private interface OnVerificationCallback {
        void onStartWaitingSms();
        void onCodeReceived(String smsCode);
        void onVerificationCompleted(String verificationToken);
        void onVerificationFailed(int errorCode, String errorMessage);
        void beforeRequestOtp();
    }

    /**
     * Supplies log-only defaults for the three progress hooks, leaving onVerificationCompleted and
     * onVerificationFailed abstract so every caller must handle the two outcomes.
     */
    public static abstract class OnVerificationCallbackClass implements OnVerificationCallback {
        @Override
        public void onStartWaitingSms() {
            BaseApplication.i("OnAutoVerificationCallback: onStartWaitingSms");
        }

        @Override
        public void onCodeReceived(String smsCode) {
            BaseApplication.i("OnAutoVerificationCallback: onCodeReceived");
        }

        @Override
        public void beforeRequestOtp() {
            BaseApplication.i("OnAutoVerificationCallback: beforeRequestOtp");
        }
    }
}
