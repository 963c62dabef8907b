package org.fenberex.dialmyapp.api;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.fenberex.dialmyapp.webview.BuildConfig;

/**
 * Static entry points for pausing the SDK and for the interception opt-in state, stored in the
 * default preferences.
 */
public class DMAController {

	private final static String DMA_STOPPED_STATE = "DMA_STOPPED_STATE";
	private final static String DMA_INTERCEPTING_STATE = "DMA_INTERCEPTING_STATE";

	/**
	 * Sets the stopped flag before cancelling the three named wakeups, so getStoppedState reads
	 * true from then on.
	 */
	public static void stopDMA(Context context) {
		new PreferencesHolder(context).putBoolean(DMA_STOPPED_STATE, true);
		BaseApplication.cancelWakeup("WellknownManager", context);
		BaseApplication.cancelWakeup("GCMManager", context);
		BaseApplication.cancelWakeup("UserDataManager", context);
	}
	
	/**
	 * Clears only the flag; wakeups cancelled by stopDMA are not rescheduled here.
	 */
	public static void resumeDMA(Context context) {
		if (getStoppedState(context)) {
			new PreferencesHolder(context).putBoolean(DMA_STOPPED_STATE, false);
		}
	}

	public static boolean getStoppedState(Context context) {
		return new PreferencesHolder(context).getBoolean(DMA_STOPPED_STATE, false);
	}

	/**
	 * Replaces the whole stored map with this one. A null Interceptor value throws
	 * NullPointerException, and each value is stored in Interceptor.toString form.
	 */
	public static void setCustomInterceptionNumbers(Context context, Map<String, Interceptor> map) {
		// Named preferences file, separate from the default one used elsewhere in this class.
		PreferencesHolder preferences = new PreferencesHolder(context.getSharedPreferences("AbstractCallReceiverPreferences", Context.MODE_PRIVATE));
		Map<String, String> preferencesMap = new HashMap<String, String>();
		for (Map.Entry<String, Interceptor> next : map.entrySet()) {
			preferencesMap.put(next.getKey(), next.getValue().toString());
		}
		preferences.putString("INTERCEPTORS_MAP", new JSONObject(preferencesMap).toString());
	}

	/**
	 * Handler for in-App interception control
	 */
	public interface OnOptStatusListener {
		/**
		 * @param in_opt_state - is interception should be enabled
		 */
		void onInterceptionStatus(boolean in_opt_state);

		/**
		 * @param errorCode - error code
		 * @param errorMessage - error description
		 */
		void onError(final int errorCode, final String errorMessage);
	}

	/**
	 * Reports whether interception data should be received
	 * @param context
	 * @param listener
	 */
	public static void checkInterceptingState(Context context, OnOptStatusListener listener) {
		final PreferencesHolder preferences = new PreferencesHolder(context);

		// A stored DMA_USE_OPT_FEATURE overrides the build default, choosing between a server
		// round trip and the local flag.
		if (preferences.getBoolean(DmaOptHelper.DMA_USE_OPT_FEATURE, BuildConfig.USE_OPT_FEATURE)) {
			DmaOptHelper.optStatus(context, listener);

		} else {
			// Local path: the listener is called synchronously on the caller's thread.
			listener.onInterceptionStatus(getStoredInterceptingState(context));
		}
	}
	/**
	 * Inform server, what you should receive interception data
	 * @param context
	 * @param listener
	 */
	public static void resumeIntercepting(Context context, OnOptStatusListener listener) {
		final PreferencesHolder preferences = new PreferencesHolder(context);
		if (preferences.getBoolean(DmaOptHelper.DMA_USE_OPT_FEATURE, BuildConfig.USE_OPT_FEATURE)) {
			DmaOptHelper.optIn(context, listener);
		} else {
			// Stored before notifying, so a listener that reads getStoredInterceptingState sees
			// the new value.
			setStoredInterceptingState(preferences, true);
			listener.onInterceptionStatus(true);
		}
	}
	/**
	 * Inform server, what you should not receive interception data further
	 * @param context
	 * @param listener
	 */
	public static void stopIntercepting(Context context, OnOptStatusListener listener) {
		final PreferencesHolder preferences = new PreferencesHolder(context);

		if (preferences.getBoolean(DmaOptHelper.DMA_USE_OPT_FEATURE, BuildConfig.USE_OPT_FEATURE)) {
			DmaOptHelper.optOut(context, listener);

		} else {
			setStoredInterceptingState(preferences, false);
			listener.onInterceptionStatus(false);
		}
	}

	/**
	 * Returns true if last call to {@link #resumeIntercepting(Context, OnOptStatusListener)} was done, or
	 * App was not run yet.
	 * @param context
	 * @return returns flag of intercepting ability
	 */
	public static boolean getStoredInterceptingState(Context context) {
		// Defaults to true, so interception counts as allowed until stopIntercepting stores false.
		return new PreferencesHolder(context).getBoolean(DMA_INTERCEPTING_STATE, true);
	}

	/**
	 * Also written by DmaOptHelper after a successful server reply.
	 */
	protected static void setStoredInterceptingState(final PreferencesHolder preferences, final boolean in_opt_state) {
		preferences.putBoolean(DMA_INTERCEPTING_STATE, in_opt_state);
	}
}
