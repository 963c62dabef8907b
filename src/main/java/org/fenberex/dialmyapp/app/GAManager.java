/*
 * Builds analytics hits as URL-encoded query strings (page views, events, errors and permission
 * reports) and hands them to the inherited report or reportAfterCall for queuing; doSend later
 * flushes the queue. Each doSend takes up to BATCH_MAX_SIZE queued hits and turns any logTIME
 * stamp into a qt age. It posts them as one newline-separated body and drops them from the queue
 * only when a response body comes back. Page views and events tagged "-1" use the shared
 * currentTrackingId, while sendError and sendPermissions read their ids from preferences. The
 * static helpers look up the injected instance and swallow every Throwable, and each flush result
 * is posted on EventBus when someone listens.
 */
package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.netconnection.responseparsers.DummyResponseParser;
import org.fenberex.dialmyapp.rest.NetRequestData;
import org.fenberex.dialmyapp.rest.RequestMethod;
import org.fenberex.dialmyapp.webview.BuildConfig;

public class GAManager extends ReportingSubsystemWithQueue {

	public static final String DMA_GA_NATIVE_PERMISSION_TRACKING_ID = "DMA_GA_NATIVE_PERMISSION_TRACKING_ID";

	public static final int LABEL_MAX_SIZE = 500;
	/**
	 * Used for page views and for events whose tid is "-1"; setTrackingId keeps it non-empty by
	 * falling back to DEFAULT_TRACKING_ID.
	 */
	private String currentTrackingId = DEFAULT_TRACKING_ID;

	/**
	 * Key of a client timestamp in milliseconds stored inside queued hits; at send time
	 * replaceDateTimeWithQT swaps it for qt, the hit's age.
	 */
	private final static String LOG_TIME = "logTIME";
	/**
	 * With ONE_HOUR this caps qt at 4 × 3,600,000 = 14,400,000 ms; older hits are sent without qt.
	 */
	private static final int MAX_HOURS_TO_REPORT_IN_BATCH = 4;
	private static final long ONE_HOUR = 3600000;
	private static final long MINUTES_IN_HOUR = 60;
	private static final long SECONDS_IN_MINUTE = 60;

	/**
	 * Most hits taken by one doSend call; the rest stay queued for later flushes.
	 */
	public static final int BATCH_MAX_SIZE = 20;
	private static final String DEFAULT_TRACKING_ID = "UA-43522133-1";

	public static final String PARSE_ERROR_TYPE = "parse_error";
	public static final String JSON_PARSE_ERROR_TYPE = "json_parse_error";
	public static final String RESPONSE_NULL_ERROR_TYPE = "response_null";
	public static final String EMPTY_MSISDN_ERROR_TYPE = "empty_msisdn_error";
	public static final String REQUEST_ERROR_TYPE = "request_error";
	public static final String URI_ERROR_TYPE = "uri_error";
	public static final String REST_CLIENT_ERROR_TYPE = "rest_client_error";

	public GAManager(Context context) {
        // HTTPS is used when DMA_USE_HTTPS is set, or when DMA_USE_HTTPS_ANDROID9 is set and the
        // device runs API 28 or later; doSend reads the resulting url for single-hit sends.
        super(context, "GAManager",
              (BuildConfig.DMA_USE_HTTPS || (BuildConfig.DMA_USE_HTTPS_ANDROID9 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P))? "https://" + RestClientConfiguration.getGAServerHost(context) + "/collect" : "http://" + RestClientConfiguration.getGAServerHost(context) + "/collect");
	}

	public void sendPageView(String page) {
		// logTIME is placed in the hit so doSend can later turn it into qt; the page itself is
		// appended encoded as dp.
		String dataPV = LOG_TIME + "=" + System.currentTimeMillis() + "&v=1&tid=" + currentTrackingId + "&t=pageview&cid=" + application.getDmaDeviceId() +
				"&dr=http%3A%2F%2F" + application.getDmaDeviceId() + "&dp=";

		report((dataPV + URLEncoder.encode(page)));
	}

	public void sendEvent(String category, String action, String label, String value, String data) {
		// "-1" tells the six-argument overload to use currentTrackingId.
		sendEvent(category, action, label, value, data, "-1");
	}

	public void sendEvent(String category, String action, String label, String value, String data, String tid) {
		// A null or empty tid drops the event after logging, so callers can pass "" to suppress
		// it.
		if (TextUtils.isEmpty(tid)) {
			BaseApplication.i("ignore event, as tid is empty");
			return;
		}

		// A HashMap leaves parameter order unspecified, and keys from data replace keys set here;
		// for example, data "ec=x" overrides the encoded category.
		Map<String, String> eventsMap = new HashMap<>();
		eventsMap.put("v", "1");
		eventsMap.put("tid", "-1".equals(tid) ? currentTrackingId : tid);
		eventsMap.put("t", "event");
		eventsMap.put("cid", application.getDmaDeviceId());
		eventsMap.put("ec", URLEncoder.encode(category));
		eventsMap.put("ea", URLEncoder.encode(action));
		eventsMap.put(LOG_TIME, System.currentTimeMillis() + "");

		if (!TextUtils.isEmpty(label)) {
			eventsMap.put("el", URLEncoder.encode(label));
		}
		if (!TextUtils.isEmpty(value)) {
			eventsMap.put("ev", URLEncoder.encode(value));
		}

		if (!TextUtils.isEmpty(data)) {
			// Pairs without "=" or with an empty value are skipped; for "a=b=c" only "b" is kept.
			// Keys are encoded here, but values are appended as given.
			String[] rawEventData = data.split("&");
			for (String aRawEventData : rawEventData) {
				String[] rawEventDataValues = aRawEventData.split("=");
				if (rawEventDataValues.length > 1) {
					eventsMap.put(URLEncoder.encode(rawEventDataValues[0]), rawEventDataValues[1]);
				}
			}
		}

		StringBuilder mapAsStringForSending = new StringBuilder();

		// Starts false so the first pair gets no leading "&".
		boolean firstParam = false; //already has "&"?
		for (final String key : eventsMap.keySet()) {
			if (firstParam) {
				mapAsStringForSending.append("&");
			}
			mapAsStringForSending.append(key).append("=").append(eventsMap.get(key));
			firstParam = true;
		}
		report(mapAsStringForSending.toString());
	}

	public void sendError(String category, String label) {
		// With no stored id the default is null, so nothing is reported until the preference is
		// set.
		String trackingId = application.getPreferences().getString("DMA_GA_NATIVE_TRACKING_ID", null);
		if (!TextUtils.isEmpty(trackingId)) {
			label = URLEncoder.encode(label);
			// The limit applies to the encoded label; a 600-character encoded label keeps its
			// first 499 characters.
			if(label.length() >= LABEL_MAX_SIZE) label = label.substring(0,LABEL_MAX_SIZE-1);
			report("v=1&tid=" + trackingId + "&t=event&cid=" + application.getDmaDeviceId() +
                    "&ec=DialMyApp&ea="+category+"&el=" + label);
		}
	}

	public void sendPermissions(String category, String label) {
		// Unlike sendError, this falls back to DEFAULT_TRACKING_ID, so it only stays silent if an
		// empty id is stored.
		String trackingId = application.getPreferences().getString(DMA_GA_NATIVE_PERMISSION_TRACKING_ID, DEFAULT_TRACKING_ID);
		if (!TextUtils.isEmpty(trackingId)) {
			label = URLEncoder.encode(label);
			if(label.length() >= LABEL_MAX_SIZE) label = label.substring(0,LABEL_MAX_SIZE-1);
			report("v=1&tid=" + trackingId + "&t=event&cid=" + application.getDmaDeviceId() +
					"&ec=DialMyApp&ea="+category+"&el=" + label);
		}
	}

	/**
	 * Static helpers resolve the instance through InjectingRef; any Throwable, including a failed
	 * lookup, is ignored so callers never see it.
	 */
	public static void sendPermissionsStatic(Context context, String category, String label) {
		try {
			InjectingRef.getManager(context).get(GAManager.class).sendPermissions(category, label);
		} catch (Throwable t) {

		}
	}

	public static void sendEventStatic(BaseApplication context, String category, String action, String label,
                                       String value, String data) {
		try {
			InjectingRef.getManager(context).get(GAManager.class).sendEvent(category, action, label, value, data);
		} catch (Throwable t) {

		}
	}

    public static void sendEventStatic(BaseApplication context, String category, String action, String label,
                                       String value, String data, String tid) {
        try {
            InjectingRef.getManager(context).get(GAManager.class).sendEvent(category, action, label, value, data, tid);
        } catch (Throwable t) {

        }
    }

	public static void sendErrorStatic(BaseApplication context, String category, String label) {
		try {
			InjectingRef.getManager(context).get(GAManager.class).sendError(category, label);
		} catch (Throwable t) {

		}
	}

	@Override
	protected Object wantToSend() {
		return "GAManager";
	}

	@Override
	protected synchronized boolean doSend(Object sendable) throws Exception {
		List<String> list = queue.getAll();
		int maxCountGA = 0;
		List<String> toSend = new ArrayList<>();
		for (String item : list) {
			// Pre-increment: with 25 queued hits, hits 1–20 are added and the 21st breaks the
			// loop.
			if (++maxCountGA > BATCH_MAX_SIZE) break;
			toSend.add(item);
		}
		if (toSend.isEmpty()) return false;

		String urlFormed = url;
		int total = toSend.size();
		// Two or more hits go to /batch, always over https whatever the build flags say.
		if (total > 1) {
			urlFormed = "https://" + RestClientConfiguration.getGAServerHost(application) + "/batch";
		}

		String string = "";
		int count = 0;
		for (Object obj : toSend) {
			String str = obj.toString();
			if (str.contains(LOG_TIME + "=")) {
				str = replaceDateTimeWithQT(str);
			}
			string += str;
			// Newlines separate hits, with none after the last: 3 hits give 2 newlines.
			if (++count < total) string += "\n";
		}

		// "@239@<url>\n" prefix overrides the target url
		if(string.startsWith("@239@")) {
			// Only a prefix at the very start of the body is checked, and that first line is
			// removed before sending.
			int pos = string.indexOf('\n');
			urlFormed = string.substring(5, pos);
			string = string.substring(pos + 1);
		}

		BaseApplication.i("ga send=" + string);
		NetRequestData requestData = new NetRequestData(RequestMethod.POST, urlFormed);
		requestData.setBody(string);
		requestData.setReportErrorIfServiceUnavailable(true);
		requestData.setParser(new DummyResponseParser());
        String responseBody =(String) netConnection.runSyncTask(requestData).getBody();
		// A null body counts as failure; the queue is left as is, so the same hits are retried
		// later with a freshly computed qt.
		if(responseBody != null) {
		    // Removes as many entries as were taken from getAll for this body.
		    queue.remove(total);

			BaseApplication.i("sent successfully " + urlFormed + " " + string);

			// Posting only when a subscriber exists skips building an unused event.
			if (EventBus.getDefault().hasSubscriberForEvent(GAManagerSendEvent.class)) {
				EventBus.getDefault().post(new GAManagerSendEvent(string, urlFormed, responseBody, true));
			}

			return true;
		} else {

            BaseApplication.i("sent failed " + urlFormed + " " + string);

			if (EventBus.getDefault().hasSubscriberForEvent(GAManagerSendEvent.class)) {
				EventBus.getDefault().post(new GAManagerSendEvent(string, urlFormed, "", false));
			}

			return false;
		}
    }

    /**
     * Rebuilds the hit without logTIME and adds qt = now − stamp; a stamp 10 minutes old gives
     * qt=600000, while one 4 hours or more old gives no qt. Pairs without a value are dropped,
     * order follows the HashMap, and a non-numeric stamp makes Long.parseLong throw.
     */
    public static String replaceDateTimeWithQT(String string) {
        Map<String, String> eventsMap = new HashMap<>();
        String[] rawEventData = string.split("&");
        for (String aRawEventData : rawEventData) {
            String[] rawEventDataValues = aRawEventData.split("=");
            if (rawEventDataValues.length > 1) {
                String key = rawEventDataValues[0];
                String value = rawEventDataValues[1];
                if (LOG_TIME.equals(key)) {
                    long time = System.currentTimeMillis() - Long.parseLong(value);
                    if (time < ONE_HOUR * MAX_HOURS_TO_REPORT_IN_BATCH) { //not older than 4 hours
                        eventsMap.put("qt", "" + time);
                    }
                } else {
                    eventsMap.put(key, value);
                }
            }
        }

        StringBuilder mapAsStringForSending = new StringBuilder();

        boolean firstParam = false; //already has "&"?
        for (final String key : eventsMap.keySet()) {
            if (firstParam) {
                mapAsStringForSending.append("&");
            }
            mapAsStringForSending.append(key).append("=").append(eventsMap.get(key));
            firstParam = true;
        }
        return mapAsStringForSending.toString();
    }

    /**
	 * Sends a page view through reportAfterCall, without a logTIME parameter.
     */
	public void sendPageViewAfterCallStateChange(String page) {
		// No logTIME is added, so this hit is never given a qt value.
		String dataPV = "v=1&tid=" + currentTrackingId + "&t=pageview&cid=" + application.getDmaDeviceId() +
				"&dr=http%3A%2F%2F" + application.getDmaDeviceId() + "&dp=";

		reportAfterCall((dataPV + URLEncoder.encode(page)));
	}

	public void setTrackingId(String id) {
		// Null or empty restores DEFAULT_TRACKING_ID instead of clearing the id.
		if (TextUtils.isEmpty(id)) {
			currentTrackingId = DEFAULT_TRACKING_ID;
		} else {
			currentTrackingId = id;
		}
	}

    /**
     * Non-static inner class, so each instance holds a reference to its GAManager; response is ""
     * when success is false.
     */
    public class GAManagerSendEvent{
        private String data = "";
        private String url = "";
        private String response = "";
        private boolean success = false;

        public GAManagerSendEvent(String data, String url, String response, boolean success) {
            this.data = data;
            this.url = url;
            this.response = response;
            this.success = success;
        }

        public String getData() {
            return data;
        }

        public String getUrl() {
            return url;
        }

        public String getResponse() {
            return response;
        }

        public boolean isSuccess() {
            return success;
        }
    }
}
