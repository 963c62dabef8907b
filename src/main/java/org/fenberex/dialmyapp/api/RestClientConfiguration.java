package org.fenberex.dialmyapp.api;

import android.content.Context;

import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

/*
 * Class to configure Rest Client servers
 */
public class RestClientConfiguration {

    /**
     * Preference keys. A per-type override is stored under the key with the type appended.
     */
    private static final String API_SERVER_HOST = "dma_api_server_host";
    private static final String GA_SERVER_HOST = "dma_ga_server_host";
    private static final String CDN_SERVER_HOST = "dma_cdn_server_host";
    private static final String END_CALL_IVR_SERVER_HOST = "dma_end_call_ivr_server_host";

    private static final String APIServerHostDefault = "api.vendor.example";
    private static final String EndCallServerHostDefault = "ivr.vendor.example";
    private static final String GAServerHostDefault = "ga.vendor.example";
    private static final String StorageServerHostDefault = "cdn.vendor.example";

    /**
     * To get API rest server Host
     */
    public static String getAPIServerHost(Context context) {
        final PreferencesHolder preferences = new PreferencesHolder(context);
        return preferences.getString(API_SERVER_HOST, APIServerHostDefault);
    }

    public static String getAPIServerHost(PreferencesHolder preferences) {
        return preferences.getString(API_SERVER_HOST, APIServerHostDefault);
    }

    /**
     * To get API rest server Host by type, falling back to the common one
     */
    public static String getAPIServerHost(PreferencesHolder preferences, String type) {
        // A null type appends "null" to the key, which then usually falls through to the common
        // host.
        return preferences.getString(API_SERVER_HOST + type, preferences.getString(API_SERVER_HOST, APIServerHostDefault));
    }

    /**
     * To get IVR Call EndServer rest server Host
     */
    public static String getIVREndCallServerHost(Context context) {
        final PreferencesHolder preferences = new PreferencesHolder(context);
        return preferences.getString(END_CALL_IVR_SERVER_HOST, EndCallServerHostDefault);
    }

    public static String getIVREndCallServerHost(PreferencesHolder preferences) {
        return preferences.getString(END_CALL_IVR_SERVER_HOST, EndCallServerHostDefault);
    }

    /**
     * To set API rest server Host
     */
    public static void setAPIServerHost(String host, Context context) {
        final PreferencesHolder preferences = new PreferencesHolder(context);
        // Sets only the common key; per-type overrides stay in place and still win in the typed
        // getter.
        preferences.putString(API_SERVER_HOST, host);
    }

    /**
     * To get GA Analytics rest server Host
     */
    public static String getGAServerHost(Context context) {
        final PreferencesHolder preferences = new PreferencesHolder((context));
        return preferences.getString(GA_SERVER_HOST, GAServerHostDefault);
    }

    /**
     * To get GA Analytics rest server Host by type, falling back to the common one
     */
    public static String getGAServerHost(Context context, String type) {
        final PreferencesHolder preferences = new PreferencesHolder((context));
        // The fallback chain is the typed key, then the common key, then the built-in default.
        return preferences.getString(GA_SERVER_HOST + type, preferences.getString(GA_SERVER_HOST, GAServerHostDefault));
    }

    /**
     * To set GA Analytics rest server Host
     */
    public static void setGAServerHost(String host, Context context) {
        final PreferencesHolder preferences = new PreferencesHolder(context);
        preferences.putString(GA_SERVER_HOST, host);
    }

    /**
     * To get Storage rest server Host
     */
    public static String getStorageServerHost(Context context) {
        final PreferencesHolder preferences = new PreferencesHolder((context));
        return preferences.getString(CDN_SERVER_HOST, StorageServerHostDefault);
    }

    /**
     * To get Storage rest server Host by type, falling back to the common one
     */
    public static String getStorageServerHost(Context context, String type) {
        final PreferencesHolder preferences = new PreferencesHolder((context));
        return preferences.getString(CDN_SERVER_HOST + type, preferences.getString(CDN_SERVER_HOST, StorageServerHostDefault));
    }

    /**
     * To set Storage rest server Host
     */
    public static void setStorageServerHost(String host, Context context) {
        final PreferencesHolder preferences = new PreferencesHolder(context);

        // Per-type CDN overrides are not cleared here.
        preferences.putString(CDN_SERVER_HOST, host);
    }

}
