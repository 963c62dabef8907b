/*
 * Receives push messages and push-token registrations and routes them into the app. An incoming
 * payload goes through three checks in turn: a context, a non-empty payload, and no active ignore
 * period. It is then parsed as JSON and stored raw in the default shared preferences. Its "data"
 * object goes to GCMManager, and its "dma_library_data" object goes to PhoneUtils. A new token is
 * merged with the bundle extras into a JSON body, posted to the subscribe path on the
 * application's executor, and reported back on the UI thread. Both paths record millisecond
 * timestamps in the application preferences.
 */
package org.fenberex.dialmyapp.messages.fcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.messages.GCMManager;
import org.fenberex.dialmyapp.messages.LucyNotification;
import org.fenberex.dialmyapp.netconnection.NetConnection;
import org.fenberex.dialmyapp.netconnection.responseparsers.StringResponseParser;
import org.fenberex.dialmyapp.phone.PhoneUtils;
import org.fenberex.dialmyapp.rest.NetRequestData;
import org.fenberex.dialmyapp.rest.RequestMethod;
import org.fenberex.dialmyapp.util.IntercommunicationHelper;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

public class FcmHandler {

    // Tag for tracing logs on device console
    public static final String LIB_LOG_TAG = "DMA_LIB:";
    public static final String FCM_LOG_TAG = "FCM:";

    private static final String FCM_SUBSCRIBE_PATH = "/frontier-api/pushes/firebase/subscribe";

    // Keys of JSON
    public static final String FCM_PHONE_KEY = "phone";
    /**
     * Both keys hold System.currentTimeMillis() written as a decimal string, not a long.
     */
    private static final String PUSH_TOKEN_LAST_SUBSCRIPTION = "push_token_last_subscription";
    private static final String PUSH_RECEIVED_TIME = "push_received_time";
    /**
     * The push token is sent to the server under the "userId" field.
     */
    private static final String FCM_TOKEN_KEY = "userId";
    private static final String PUSH_PROVIDER_TAG = "provider";

    /**
     * Every rejection only logs and returns, and all exceptions are caught here, so the caller
     * never learns whether the push was handled.
     */
    public static void onNewMessageReceived(final Context context, String payload) {
        try {
            Log.i("FcmHandler", "onNewMessageReceived");
            log_fcm("onNewMessageReceived");

            if (context == null) {
                log_fcm("Context is required");
                return;
            }

            if (payload == null || payload.isEmpty()) {
                log_fcm("Push payload is empty");
                return;
            }

            // This check runs before parsing and saving, so a push ignored during the period does
            // not replace the stored latest payload.
            if (shouldIgnorePush(context)) {
                log_fcm("Ignore push due to CC or Intercept events is confirmed; skip processing");
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(payload);
                // A payload of "{}" parses without error but is rejected here, which leaves the
                // previously saved payload in place.
                if (jsonObject.length() == 0) {
                    log_fcm("Error onNewMessageReceived: json from payload is empty");
                    return;
                }

                // Save latest push payload
                PreferencesHolder preferencesHolder = new PreferencesHolder(PreferenceManager.getDefaultSharedPreferences(context));
                // The raw payload is saved before routing, so it stays stored even if later
                // processing fails.
                preferencesHolder.putString("dma_latest_push_payload", payload);

                processingPayloadForLibrary(context, jsonObject);
            } catch (JSONException e) {
                log_fcm("Error onNewMessageReceived: " + e.getLocalizedMessage());
            }
        } catch (Exception e) {
            Log.i("FcmHandler", "onNewMessageReceived: " + e.getLocalizedMessage());
        }
    }

    /**
     * An empty token returns without calling the callback, as does a missing application instance,
     * so a listener may never be called.
     */
    public static void onTokenReceived(final Context context, String token, Bundle fcmData, final OnSubscribePushesListener callback) {
        try {
            Log.i("FcmHandler", "onTokenReceived");
            log_fcm("onTokenReceived");

            if (token == null || token.isEmpty()) {
                log_fcm("Error subscribe on Pushes: token is empty");
                return;
            }

            // A null bundle yields an empty object, so the request is never null and the puts
            // below can run.
            final JSONObject request = convertBundleToJson(fcmData);

            // Adjust request
            try {
                // The token overwrites any "userId" the bundle carried. If a put throws, the error
                // is only logged and the request is still sent.
                request.put(FCM_TOKEN_KEY, token);
                // optString returns "" for a missing key, so "gms" fills in only an absent or
                // empty provider. For example, {provider:"hms"} keeps "hms", while {} becomes
                // {provider:"gms"}.
                if (request.optString(PUSH_PROVIDER_TAG).isEmpty()) {
                    request.put(PUSH_PROVIDER_TAG, "gms");
                }
            } catch (JSONException e) {
                log_fcm("Error subscribe on Pushes: " + e.getLocalizedMessage());
            }

            // Send request
            final BaseApplication application = InjectingRef.getApplicationInstance(context);
            if (application != null) {
                final NetConnection netConnection = NetConnection.getInstance(context);

                final NetRequestData requestData = new NetRequestData(RequestMethod.POST, FCM_SUBSCRIBE_PATH);
                requestData.setBody(request.toString());
                requestData.setMaxRetries(true);
                requestData.setParser(new StringResponseParser());

                application.execute(new Runnable() {
                    @Override
                    public void run() {

                        // The request runs synchronously on the executor thread. A null body is
                        // the only failure signal used below.
                        final String finalResultRequest = (String) netConnection.runSyncTask(requestData).getBody();

                        // This URI log is posted to the UI thread before the result post below, so
                        // it appears ahead of "Error register FCM".
                        if (finalResultRequest == null) {
                            application.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    log_fcm("request_error " + requestData.getStrUri());
                                }
                            });
                        }

                        // Success means any non-null body, including an empty string. The
                        // callbacks always run on the UI thread.
                        application.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (finalResultRequest == null) {
                                    log_fcm("Error register FCM");
                                    if (callback != null) {
                                        callback.onError();
                                    }
                                } else {
                                    log_fcm("Success register FCM");
                                    // The subscription timestamp is stored before onSuccess, so
                                    // the listener can already read it.
                                    saveSuccessTimestampInPrefs(context);
                                    if (callback != null) {
                                        callback.onSuccess();
                                    }
                                }
                            }
                        });
                    }
                });
            } else {
                log_fcm("application instance is null");
            }
        } catch (Exception e) {
            Log.i("FcmHandler", "onTokenReceived: " + e.getLocalizedMessage());
        }
    }

    /**
     * Both sections share one try block, so an exception while handing off "data" also skips the
     * library config.
     */
    private static void processingPayloadForLibrary(Context context, JSONObject jsonObject) {
        log_fcm("Start parse push payload");

        try {
            // A Lucy message in "data" goes to the GCMManager as the URL-encoded "data" extra it reads.
            JSONObject data = jsonObject.optJSONObject(LucyNotification.KEY_DATA);
            BaseApplication application = InjectingRef.getApplicationInstance(context);
            if (data != null && application != null) {
                // The JSON text is URL-encoded as UTF-8 and passed as the "data" extra of a blank
                // Intent.
                application.get(GCMManager.class).onMessage(new Intent().putExtra(LucyNotification.KEY_DATA, URLEncoder.encode(data.toString(), "UTF-8")));
            }
            JSONObject libData = jsonObject.optJSONObject("dma_library_data");
            // An empty "dma_library_data" object is treated the same as a missing one.
            if (libData != null && libData.length() > 0) {
                log_fcm("Payload for DMA library has FOUND");
                // The receive time is written before parseConfig, so it is recorded even if
                // parsing the config throws.
                saveTimeInPrefs(context);

                PhoneUtils phoneUtils = new PhoneUtils(context);
                phoneUtils.parseConfig(libData);
            } else {
                log_fcm("Payload for DMA library HAS NOT found or empty");
            }
        } catch (Exception e) {
            log_fcm("error parse push data:" + e.getLocalizedMessage());
        }

        log_fcm("End parse push payload");
    }

    private static JSONObject convertBundleToJson(Bundle bundle) {
        JSONObject jsonObject = new JSONObject();
        // Values that JSONObject.put rejects, such as a NaN double, are skipped silently, and the
        // rest of the keys are still copied.
        if (bundle != null) for (String key : bundle.keySet()) {
            try {
                jsonObject.put(key, bundle.get(key));
            } catch (JSONException ignored) {
            }
        }
        return jsonObject;
    }

    private static void log_fcm(String msg) {
        // Messages come out as "FCM: DMA_LIB: <msg>".
        BaseApplication.i(FCM_LOG_TAG + " " + LIB_LOG_TAG + " " + msg);
    }

    private static void saveTimeInPrefs(Context context) {
        try {
            BaseApplication baseApplication = InjectingRef.getApplicationInstance(context);
            if (baseApplication != null) {
                baseApplication.getPreferences().putString(PUSH_RECEIVED_TIME, String.valueOf(System.currentTimeMillis()));
            }
        } catch (Exception e) {
            log_fcm("saveTimeInPrefs: " + e.getLocalizedMessage());
        }
    }

    private static void saveSuccessTimestampInPrefs(Context context) {
        try {
            BaseApplication baseApplication = InjectingRef.getApplicationInstance(context);
            if (baseApplication != null) {
                baseApplication.getPreferences().putString(PUSH_TOKEN_LAST_SUBSCRIPTION, String.valueOf(System.currentTimeMillis()));
            }
        } catch (Exception e) {
            log_fcm("saveSuccessTimestampInPrefs" + e.getLocalizedMessage());
        }
    }

    private static boolean shouldIgnorePush(Context context) {
        boolean result = false;

        try {
            // Either ignore period is enough to drop the push. If the check throws, the result
            // stays false and the push is processed.
            result = IntercommunicationHelper.isInIgnorePushPeriodAfterInterceptEvent(context)
                    || IntercommunicationHelper.isInIgnorePushPeriodAfterCcEvent(context);
        } catch (Exception e) {
            log_fcm("shouldIgnorePush: " + e.getLocalizedMessage());
        }

        return result;
    }

    /**
     * Neither method is called when the token is empty or no application instance is found.
     */
    public interface OnSubscribePushesListener {
        void onSuccess();

        void onError();
    }
}
