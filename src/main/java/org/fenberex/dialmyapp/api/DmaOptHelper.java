/*
 * Sends opt-in, opt-out and opt-status requests for the device's verified phone number and reports
 * the outcome to a DMAController.OnOptStatusListener. The public entry points only choose an
 * OptRequestType, and optRequest builds the request. It checks the application, connection and
 * number, then hands a NetRequestData to NetConnection.runJSONTask. On a "success" reply the
 * callback writes the resulting state through DMAController.setStoredInterceptingState. Later
 * getStoredInterceptingState calls therefore reflect the last successful server answer.
 */
package org.fenberex.dialmyapp.api;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.netconnection.NetConnection;
import org.fenberex.dialmyapp.netconnection.responseparsers.JsonResponseParser;
import org.fenberex.dialmyapp.rest.NetConnectionCallback;
import org.fenberex.dialmyapp.rest.NetRequestData;
import org.fenberex.dialmyapp.rest.NetResponseData;
import org.fenberex.dialmyapp.rest.RequestMethod;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

final class DmaOptHelper {

    private static final String tag = "DMAController";

    public static void optIn(Context context, final DMAController.OnOptStatusListener listener) {
        BaseApplication.i(tag + "run optIn");
        optRequest(context, OptRequestType.OPT_IN, listener);
    }

    public static void optOut(Context context, final DMAController.OnOptStatusListener listener) {
        BaseApplication.i(tag + "run optOut");
        optRequest(context, OptRequestType.OPT_OUT, listener);
    }

    public static void optStatus(Context context, final DMAController.OnOptStatusListener listener) {
        BaseApplication.i(tag + "run optStatus");
        optRequest(context, OptRequestType.OPT_STATUS, listener);
    }

    /**
     * Preference key DMAController checks to choose these server calls over the locally stored
     * flag; when it is absent, BuildConfig.USE_OPT_FEATURE is the default.
     */
    static final String DMA_USE_OPT_FEATURE = "DMA_USE_OPT_FEATURE";

    /**
     * Error codes sent to the listener: 10 for no application or connection, 11 for no verified
     * number, 12 for an empty or failed response, 13 for a status other than "success". A null
     * listener is allowed throughout.
     */
    private static void optRequest(Context context, final OptRequestType type, final DMAController.OnOptStatusListener listener) {
        // For OPT_STATUS this gives "DMAController: opt_status".
        final String logKey = tag + ": " + type.name().toLowerCase();
        final BaseApplication application = InjectingRef.getApplicationInstance(context);
        final NetConnection connection = NetConnection.getInstance(application);

        // Failures before the request return at once, with no request sent and the stored state
        // untouched.
        if (application == null || connection == null) {
            BaseApplication.i(logKey + ": error before start request; return");
            if (listener != null) {
                listener.onError(10, "initialization error before start request");
            }
            return;
        }

        // Every request identifies the user only by this number, so none is sent without one.
        final String verifiedPhoneNumber = getVerifiedPhoneNumber(application);
        if (verifiedPhoneNumber.isEmpty()) {
            BaseApplication.i(logKey + ": There is NO verified phone number detected; return");
            if (listener != null) {
                listener.onError(11, "There is NO verified phone number detected");
            }
            return;
        }

        NetRequestData requestData = new NetRequestData(type.method, type.uriPath);
        requestData.setMaxRetries(true);
        // The cast of the response body to JSONObject in onSuccess relies on this parser.
        requestData.setParser(new JsonResponseParser());
        // OPT_STATUS is a GET carrying the number as the "phone" parameter; the POST types send it
        // as the JSON body {"phone": number} instead.
        if (type == OptRequestType.OPT_STATUS) {
            requestData.addParameter("phone", verifiedPhoneNumber);
        } else {
            requestData.setBody(prepareOptRequestBody(verifiedPhoneNumber).toString());
        }
        requestData.setCallback(new NetConnectionCallback() {
            @Override
            public void onSuccess(NetResponseData aData) {
                final JSONObject responseBody = (JSONObject)aData.getBody();
                // A null body is also reported inside the posted runnable, so every listener call
                // from onSuccess goes through runOnUiThread.
                application.runOnUiThread(() -> {
                    if (responseBody == null) {
                        BaseApplication.i(logKey + ": No response data");
                        if (listener != null) {
                            listener.onError(12, "No response data. Something went wrong.");
                        }
                    } else {
                        // A missing "status" yields "" and so ends in error 13; the match ignores
                        // case.
                        final String status = responseBody.optString("status", "");
                        BaseApplication.i(tag + ": status == " + status);
                        if ("success".equalsIgnoreCase(status)) {
                            // The switch covers all three types, so this initial value is always
                            // replaced. The state is stored before the listener is told, so a
                            // listener reading getStoredInterceptingState sees the new value.
                            boolean storedOptState = true;
                            switch (type) {
                                case OPT_IN: {
                                    storedOptState = true;
                                    break;
                                }
                                case OPT_OUT: {
                                    storedOptState = false;
                                    break;
                                }
                                case OPT_STATUS: {
                                    // optBoolean returns false when "optStatus" is missing or
                                    // unreadable as a boolean, so such a reply is stored as opted
                                    // out.
                                    storedOptState = responseBody.optBoolean("optStatus");
                                    break;
                                }
                            }

                            // store result state correspondingly
                            DMAController.setStoredInterceptingState(application.getPreferences(), storedOptState);

                            // inform about current state
                            if (listener != null) {
                                listener.onInterceptionStatus(storedOptState);
                            }

                        } else if (listener != null) {
                            listener.onError(13, "Request was not succeed");
                        }
                    }
                });
            }

            @Override
            public void onFailure(Exception aException) {
                // Network failures leave the stored state unchanged and reuse code 12, so the
                // listener cannot tell them from an empty reply.
                if (listener != null) {
                    application.runOnUiThread(() -> listener.onError(12, "No response data. Something went wrong."));
                }
            }
        });
        connection.runJSONTask(requestData);
    }

    /**
     * With neither key stored this returns "", which optRequest turns into error 11.
     */
    private static String getVerifiedPhoneNumber(BaseApplication application) {
        final PreferencesHolder preferences = application.getPreferences();
        final String phoneNumber = preferences.getString("dma_verified_phone_number", "");
        return phoneNumber.isEmpty() ? preferences.getString("dma_verified_url_phone_number", "") : phoneNumber;
    }

    /**
     * A JSONException is swallowed, which would leave the body without its phone field.
     */
    private static JSONObject prepareOptRequestBody(String verifiedPhoneNumber) {
        final JSONObject body = new JSONObject();
        try {
            body.put("phone", verifiedPhoneNumber);
        } catch (JSONException e) {
            // ignore
        }
        return body;
    }

    /**
     * Each type carries the server path and HTTP method passed to NetRequestData.
     */
    enum OptRequestType {
        OPT_IN("/phone.optin", RequestMethod.POST),
        OPT_OUT("/phone.optout", RequestMethod.POST),
        OPT_STATUS("/phone.optstatus", RequestMethod.GET),
        ;

        String uriPath;
        RequestMethod method;

        OptRequestType(String uriPath, RequestMethod method) {
            this.uriPath = uriPath;
            this.method = method;
        }
    }
}
