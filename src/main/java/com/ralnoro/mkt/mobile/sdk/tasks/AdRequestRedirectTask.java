/*
 * Fetches the ad redirect URL for one spot, first polling the midtier services until a session
 * exists. Each pass of the loop either makes the request and returns, or sleeps and lowers the
 * remaining wait budget. Whichever way run ends, the finally block reports once to the handler, if
 * one was given. It calls handleError when the exception field was set and handleResult with the
 * URL, which may be null, otherwise.
 */
package com.ralnoro.mkt.mobile.sdk.tasks;

import android.os.SystemClock;

import com.ralnoro.mkt.mobile.sdk.SASCollector;
import com.ralnoro.mkt.mobile.sdk.domain.AdRequestRedirect;
import com.ralnoro.mkt.mobile.sdk.domain.ErrorData;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServices;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesException;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesFactory;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

public class AdRequestRedirectTask extends BaseSASCollectorTask {
    public static final String TAG                    = AdRequestRedirectTask.class.getSimpleName();
    /**
     * These two values allow at most 20 session checks. Remaining starts at 10000 and drops by 500
     * after each failed check, so it reaches 0 after the twentieth and the loop ends after about
     * ten seconds of sleep.
     */
    private static final long SESSION_WAIT_SLEEP      = 500L;
    private static final long SESSION_WAIT_TIMEOUT    = 10000L; // 10 seconds

    private String spotId;
    private ResultHandler handler;
    /**
     * Both result fields are read only in the finally block of run. A null exception there counts
     * as success, even when redirectUrl stayed null.
     */
    private MidtierServicesException exception        = null;
    private String redirectUrl                        = null;

    public AdRequestRedirectTask(String spotId, ResultHandler handler) {
        this.spotId = spotId;
        this.handler = handler;
    }

    @Override
    public void run() {
        long remaining = SESSION_WAIT_TIMEOUT;

        try {
            MidtierServices midtierServices = MidtierServicesFactory.newMidtierServices();
            // call the ad request server and extract response
            do {
                if (midtierServices.hasSession()) {
                    String deviceId = SASCollector.getInstance().getDeviceID();
                    String appId = SASCollector.getInstance().getApplicationID();
                    // This runs only once a session exists, and the device and application IDs are
                    // read from the collector singleton at that moment.
                    AdRequestRedirect adRedirect = midtierServices.getAdRequestRedirect(spotId, deviceId, appId);
                    if (adRedirect != null) {
                        redirectUrl = adRedirect.getUrl();
                    } else {
                        SLog.e(TAG, "Invalid response for ad redirect.");
                    }
                    // Returning still runs the finally block, so the handler gets the URL, or null
                    // when the response was empty.
                    return;
                } else {
                    SLog.d(TAG, "Waiting for session...");
                    SystemClock.sleep(SESSION_WAIT_SLEEP);
                    remaining -= SESSION_WAIT_SLEEP;
                }
            } while (remaining > 0);
            // This is reached only when every session check failed; the error data carries just a
            // message, so the handler receives an error.
            ErrorData errorData = new ErrorData();
            errorData.setDetailedMessage("Timeout waiting for session to establish.");
            exception = new MidtierServicesException(errorData);
        } catch (MidtierServicesException e) {
            // A 404 is only logged and leaves exception null, so the handler gets handleResult
            // with a null URL rather than an error.
            if (e.getErrorData().getCode() == 404) {
                // spotid not valid
                SLog.e(TAG, "Spot ID %s not found.", spotId);
            } else {
                SLog.e(TAG, "Error getting Ad redirect: " + e.getLocalizedMessage());
                exception = e;
            }
        } catch (Throwable e) {
            // Any other error is passed to the handler as a MidtierServicesException
            exception = new MidtierServicesException(e);
        } finally {
            if (handler != null) {
                if (exception != null) {
                    handler.handleError(exception);
                } else {
                    handler.handleResult(redirectUrl);
                }
            }
        }
    }

    /**
     * When a handler is given, run calls exactly one of these methods, on the thread that ran the
     * task.
     */
    public interface ResultHandler {
        void handleError(MidtierServicesException exception);
        void handleResult(String url);
    }
}
