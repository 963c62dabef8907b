/*
 * Connects web-page actions to profile, message and preference storage: handle matches an action
 * string, reads positional arguments, calls the managers and answers through the callback context.
 * A subscribe action keeps its callback and fills it from a background thread with user data, an
 * optionally loaded profile and a summary of all companies. The two listener classes, added in
 * initialize and removed in onDestroy, push later profile and message changes through that same
 * kept callback. The profile name saved by subscribe in toGet decides which profile each later
 * profile-update event reloads. Most data-changing actions do their work only when handle is
 * called with secondary set.
 */
package org.fenberex.dialmyapp.webview;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.company.CompanyPhone;
import org.fenberex.dialmyapp.company.CompanyProfile;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.messages.MessageManager;
import org.fenberex.dialmyapp.phone.AbstractCallReceiver;
import org.fenberex.dialmyapp.userdata.UserData;
import org.fenberex.dialmyapp.userdata.UserDataManager;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.ProfileLauncher;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

public class ProfilePlugin extends SubscribePlugin {
    public static final String ACTION_ON_SKIP_CLICK = "onSkipClick";
    public static final String ACTION_CLEAR_OUTGOING_CALL_COUNTERS = "clearOutgoingCallCounters";
    public static final String ACTION_PARAM_VALUE_ON_SUBSCRIBED = "onsubscribed";
    public static final String ACTION_PARAM_LOADED = "loaded";
    public static final String ACTION_PARAM_PROFILE = "profile";
    public static final String ACTION_PARAM_EVENT = "event";
    public static final String ACTION_PARAM_USER = "user";
    public static final String ACTION_PARAM_PROFILES = "profiles";
    public static final String ACTION_PARAM_LOGO = "logo";
    public static final String ACTION_PARAM_SEARCH_TITLE = "search-title";
    public static final String ACTION_PARAM_PREFS = "prefs";
    public static final String ACTION_SUBSCRIBE = "subscribe";
    public static final String ACTION_READ_ALL = "readAll";
    public static final String ACTION_POST_CHAT = "postChat";
    public static final String ACTION_GET_BY_NAME = "getByName";
    public static final String ACTION_GET_BY_PHONE = "getByPhone";
    public static final String ACTION_REMOVE_MESSAGE = "removeMessage";
    public static final String ACTION_REMOVE_ALL_MESSAGES = "removeAllMessages";
    public static final String ACTION_READ_UNREAD_MESSAGE = "readUnreadMessage";
    public static final String ACTION_GET_PREFS = "getPrefs";
    public static final String ACTION_SET_PREFS = "setPrefs";
    public static final String ACTION_GET_PREFS_IN_FILE = "getPrefsInFile";
    public static final String ACTION_SET_PREFS_IN_FILE = "setPrefsInFile";
    public static final String ACTION_CHECK_IF_OVERLAY_PERMISSION_GRANTED = "checkIfOverlayPermissionGranted";
    public static final String ACTION_ASK_OVERLAY_PERMISSION = "askOverlayPermission";
    public static final String ACTION_GET_MI_TELCEL_ID = "getMiTelcelId";
    public static final String ACTION_START_SMS_RETRIEVER = "startSmsRetriever";

    /**
     * Callback from the most recent askOverlayPermission call, answered in onActivityResult; a
     * second request before the first returns replaces it.
     */
    private CallbackContext asyncCallbackContext;
    private MyMessageListener messageListener = new MyMessageListener();
    private CompanyProfileManager.Listener profileListener = new MyProfileListener();
    /**
     * Profile name from the last subscribe call. It is written on the subscribe thread and read by
     * prepareNotify, which also runs from profile-update events; null or empty means no profile is
     * loaded into events.
     */
    private String toGet = null;
    private CompanyProfileManager profileManager;
    private MessageManager messageManager;
    private CompanyProfileManager companyProfileManager;
    private UserDataManager userDataManager;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Each listener added here has a matching remove in onDestroy, done before
        // super.onDestroy.
        messageManager.addListener(messageListener);
        companyProfileManager.addListener(profileListener);
    }

    @Override
    public void onDestroy() {
        companyProfileManager.removeListener(profileListener);
        messageManager.removeListener(messageListener);
        super.onDestroy();
    }

    @Override
    protected ResType handle(String action, final CordovaArgs args, final CallbackContext callbackContext, boolean secondary) throws JSONException {
        if (ACTION_SUBSCRIBE.equals(action)) {
            // Stored before the thread starts, so sendAsyncResult and the listeners send through
            // it; a later subscribe replaces it and older subscribers get no more events.
            subscribeCallback = callbackContext;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        // Set inside the thread, so a profile-update event arriving before this
                        // line still uses the previous toGet.
                        toGet = args.optString(0);

                        jsonObject.put(ACTION_PARAM_EVENT, ACTION_PARAM_VALUE_ON_SUBSCRIBED);
                        jsonObject.put(ACTION_PARAM_USER, new UserData(cordova.getActivity()).toJson(true, true));

                        prepareNotify(jsonObject);
                    } catch (JSONException e) {
                    }

                    // A JSONException is swallowed, so whatever keys were put before the failure
                    // are still sent.
                    sendAsyncResult(jsonObject);
                }
            }).start();

            // ASYNC because the result is sent later from the thread, not from this call.
            return ResType.ASYNC;
        } else if (ACTION_GET_BY_NAME.equals(action)) {
            String key = args.optString(0);
            CompanyProfile profile = profileManager.getProfile(key);

            if (profile != null) {
                // The profile JSON is copied at top level, so keys put on the copy do not land in
                // the profile's own object; nested values stay shared.
                JSONObject jsonObject = messageManager.getMessages(copyJson(profile.getJSON()), profile.getName());
                callbackContext.success(jsonObject);
            } else {
                // An unknown name is answered with an empty object rather than an error.
                callbackContext.success(new JSONObject());
            }
        } else if (ACTION_GET_BY_PHONE.equals(action)) {
            String key = args.optString(0);
            CompanyPhone phone = profileManager.getPhone(key);

            if (phone != null) {
                JSONObject jsonObject = messageManager.getMessages(copyJson(phone.companyProfile.getJSON()), phone.companyProfile.getName());
                callbackContext.success(jsonObject);
            } else {
                callbackContext.success(new JSONObject());
            }
        } else if (ACTION_REMOVE_MESSAGE.equals(action)) {
            // Without secondary the action only returns ASYNC_POOL; the removal and the success
            // reply happen only on a call with secondary true, and the same pattern applies to the
            // other actions below that test it.
            if (!secondary) return ResType.ASYNC_POOL;

            String key = args.optString(0);
            int index = args.optInt(1);

            messageManager.doRemove(key, index);

            callbackContext.success();
        } else if (ACTION_REMOVE_ALL_MESSAGES.equals(action)) {
            if (!secondary) return ResType.ASYNC_POOL;

            String key = args.optString(0);

            messageManager.doRemoveAllMessages(key);

            callbackContext.success();
        } else if (ACTION_READ_UNREAD_MESSAGE.equals(action)) {
            if (!secondary) return ResType.ASYNC_POOL;

            String key = args.optString(0);
            int index = args.optInt(1);
            boolean isRead = args.optBoolean(2);

            messageManager.doReadUnread(key, index, isRead);

            callbackContext.success();
        } else if (ACTION_POST_CHAT.equals(action)) {
            if (!secondary) return ResType.ASYNC_POOL;

            String key = args.optString(0);
            String id = args.optString(1);
            String msg = args.optString(2);

            messageManager.postChat(key, id, msg);

            callbackContext.success();
        } else if (ACTION_READ_ALL.equals(action)) {
            if (!secondary) return ResType.ASYNC_POOL;

            String key = args.optString(0);

            messageManager.readAll(key);

            callbackContext.success();
        } else if (ACTION_GET_PREFS.equals(action)) {
            if (!secondary) return ResType.ASYNC_POOL;

            String key = args.optString(0);

            callbackContext.success(new JSONObject(getProfilePrefs(key)));
        } else if (ACTION_SET_PREFS.equals(action)) {
            if (!secondary) return ResType.ASYNC_POOL;

            String key = args.optString(0);
            // The "DMA Start" prefs are merged key by key: stored {"lang":"en","a":1} plus
            // incoming {"lang":"es"} becomes {"lang":"es","a":1}, so keys absent from the new
            // object survive.
            if ("DMA Start".equalsIgnoreCase(key)) {
                JSONObject obj = args.optJSONObject(1);
                JSONObject oldObj = new JSONObject(getProfilePrefs("DMA Start"));
                Iterator<String> iterator = obj.keys();
                while (iterator.hasNext()) {
                    String elem = iterator.next();
                    oldObj.putOpt(elem, obj.get(elem));
                }
                companyProfileManager.getUserPrefs().putString(key, oldObj.toString());

                // Success is sent before the locale change, so the page's reply does not wait on
                // the resource update.
                callbackContext.success();

                // The locale changes only when the merged input carries a non-empty "lang" value.
                if(obj!=null && !TextUtils.isEmpty(obj.optString("lang"))) {
                    setLocale(obj.optString("lang"));
                }
            } else {
                // Other profiles have their prefs replaced as a whole, and only this branch calls
                // trySendUpdate.
                JSONObject obj = args.optJSONObject(1);
                companyProfileManager.getUserPrefs().putString(key, obj.toString());
                userDataManager.trySendUpdate(false);

                callbackContext.success();
            }
        } else if (ACTION_GET_PREFS_IN_FILE.equals(action)) {
            if (!secondary) return ResType.ASYNC_POOL;

            String fileName = args.optString(0);
            String key = args.optString(1);
            String type = args.optString(2);
            // The value always comes back as a string, whatever type was asked for.
            callbackContext.success(getPreference(fileName, key, type));
        } else if (ACTION_SET_PREFS_IN_FILE.equals(action)) {
            if (!secondary) return ResType.ASYNC_POOL;

            String fileName = args.optString(0);
            String key = args.optString(1);
            Object value = args.opt(2);
            String type = args.optString(3);
            // The type string picks the setter and how value is cast; see setPreference.
            setPreference(fileName, key, value, type);

            callbackContext.success();
        } else  if(ACTION_CHECK_IF_OVERLAY_PERMISSION_GRANTED.equals(action)) {
            // Settings.canDrawOverlays exists only from Android M; earlier versions are reported
            // as "true". Results are the strings "true" and "false", not booleans.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(cordova.getActivity())) {
                    callbackContext.success("true");
                } else {
                    callbackContext.success("false");
                }
            } else {
                callbackContext.success("true");
            }
            return ResType.SYNC;
        } else if(ACTION_ASK_OVERLAY_PERMISSION.equals(action)) {
            // Kept so onActivityResult can answer this call once the settings screen returns.
            asyncCallbackContext = callbackContext;
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + cordova.getActivity().getPackageName()));
            // Request code 11 is the one onActivityResult checks before answering
            // asyncCallbackContext.
            cordova.startActivityForResult(ProfilePlugin.this, intent, 11);
            return ResType.ASYNC;
        } else if (ACTION_GET_MI_TELCEL_ID.equals(action)) {
            if (!secondary) return ResType.ASYNC_POOL;
            callbackContext.success("");
        } else if (ACTION_CLEAR_OUTGOING_CALL_COUNTERS.equals(action)) {
            AbstractCallReceiver.clearCounters(this.application);
        } else if (ACTION_START_SMS_RETRIEVER.equals(action)) {
            try {
                try {
                    // The SMS receiver is optional, so it is looked up by reflection
                    Class<?> smsBroadcastClass = Class.forName("org.fenberex.dialmyapp.sms.DMASMSBroadcastReceiver");

                    // Forwards a retrieved message as success or the error code as failure on this
                    // call's callback context.
                    ITypedCallback<String> smsReceiverCallback = new ITypedCallback<String>() {
                        @Override
                        public void onSucceed(String message) {
                            try {
                                BaseApplication.i("Retrieve sms message:" + message);
                                callbackContext.success(message);
                            } catch (Throwable t) {

                            }
                        }

                        @Override
                        public void onError(int code, String reason) {
                            BaseApplication.i("Error in SMSRetriever:" + reason);
                            callbackContext.error(code);
                        }
                    };

                    // The method is static, so invoke gets null as the receiver; the result
                    // reaches the page only through smsReceiverCallback.
                    smsBroadcastClass.getDeclaredMethod("startSMSRetriever", Context.class, ITypedCallback.class).invoke(null, this.application, smsReceiverCallback);

                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }

            // ASYNC because any answer arrives later through smsReceiverCallback.
            return ResType.ASYNC;
        } else if (ACTION_ON_SKIP_CLICK.equals(action)) {
            if (!secondary) return ResType.ASYNC_POOL;
            String value = args.optString(0);
            ProfileLauncher.saveSkipEventTime(this.application, value);
            callbackContext.success();
        } else {
            // Any action string not matched above is reported as WRONG.
            return ResType.WRONG;
        }

        return ResType.SYNC;
    }

    /**
     * Applies a language code to the default locale and the activity's resources, then stores it
     * under "dma_language".
     */
    public void setLocale(String lang) {
        Locale newLocale = new Locale(lang);
        Locale compare = Locale.getDefault();
        // new Locale("es") has no country, so it differs from a default of es_ES and still
        // triggers the update; the same language code already in force with no country skips all
        // work, including the stored value.
        if(!compare.equals(newLocale)) {
            Locale.setDefault(newLocale);
            Configuration config = new Configuration();
            config.locale = newLocale;

            cordova.getActivity().getBaseContext().getResources().updateConfiguration(config,
                    cordova.getActivity().getBaseContext().getResources().getDisplayMetrics());

            application.getPreferences().putString("dma_language",lang);
        }

    }

    /**
     * Fills "loaded" with the toGet profile's messages, logo and prefs when that name resolves to
     * a profile, then always fills "profiles" with a summary of every company.
     */
    private void prepareNotify(JSONObject jsonObject) throws JSONException {
        if (!TextUtils.isEmpty(toGet)) {
            CompanyProfile profile = profileManager.getProfile(toGet);
            if (profile != null) {
                JSONObject json = messageManager.getMessages(copyJson(profile.getJSON()), profile.getName());
                json.put(ACTION_PARAM_LOGO, profile.getLogo());
                JSONObject pr = new JSONObject(getProfilePrefs(profile.getName()));
                json.put(ACTION_PARAM_PREFS, pr);
                jsonObject.put(ACTION_PARAM_LOADED, json);
            }
        }

        JSONArray array = new JSONArray();
        // Each entry has name, logo and search title; getUnread gets that object, and what it
        // returns is what goes into the array.
        for (CompanyProfile prof : profileManager.getCompanies()) {
            JSONObject json = new JSONObject();

            json.put(ACTION_PARAM_PROFILE, prof.getName());
            json.put(ACTION_PARAM_LOGO, prof.getLogo());
            json.put(ACTION_PARAM_SEARCH_TITLE, prof.getSearchTitle());

            JSONObject messages = messageManager.getUnread(json, prof.getName());

            array.put(messages);
        }

        jsonObject.put(ACTION_PARAM_PROFILES, array);
    }

    /**
     * Unknown profiles yield "{}", so callers can build a JSONObject without a parse failure.
     */
    private String getProfilePrefs(String profileName) {
        return companyProfileManager.getUserPrefs().getString(profileName, "{}");
    }

    private String getPreference(String fileName, String key, String type) {
        // When this build flag is set, the requested file name is ignored and one fixed
        // preferences file is used instead.
        if (BuildConfig.FORBID_USE_THE_DEFAULT_FILE_FOR_SHARED_PREFERENCES)
            fileName = "DialMyAppLibrary_preferences";
        PreferencesHolder pref = new PreferencesHolder(application.getSharedPreferences(fileName, Context.MODE_PRIVATE));

        // Any type other than the five listed is read as a string; missing numeric and boolean
        // keys come back as "0", "0.0" or "false".
        switch (type) {
            case "String":
                return pref.getString(key);
            case "Boolean":
                return Boolean.toString(pref.getBoolean(key, false));
            case "Int":
                return Integer.toString(pref.getInt(key, 0));
            case "Float":
                return Float.toString(pref.getFloat(key, 0));
            case "Long":
                return Long.toString(pref.getLong(key, 0L));
            default:
                return pref.getString(key);
        }
    }

    private void setPreference(String fileName, String key, Object value, String type) {
        if (BuildConfig.FORBID_USE_THE_DEFAULT_FILE_FOR_SHARED_PREFERENCES)
            fileName = "DialMyAppLibrary_preferences";
        PreferencesHolder pref = new PreferencesHolder(application.getSharedPreferences(fileName, Context.MODE_PRIVATE));

        // "Int" needs an Integer object and "Boolean" a Boolean, while "Float" and "Long" accept
        // any Number; an unknown type is stored as a string.
        switch (type) {
            case "String":
                pref.putString(key, (String) value);
                break;
            case "Boolean":
                pref.putBoolean(key, (Boolean) value);
                break;
            case "Int":
                pref.putInt(key, (Integer) value);
                break;
            case "Float":
                pref.setFloat(key, ((Number) value).floatValue());
                break;
            case "Long":
                pref.putLong(key, ((Number) value).longValue());
                break;
            default:
                pref.putString(key, (String) value);
                break;
        }
    }

    /**
     * Makes a one-level copy: keys and values are copied into a new object, nested objects are
     * shared, and null input yields an empty object.
     */
    private JSONObject copyJson(JSONObject source) throws JSONException {
        JSONObject result = new JSONObject();

        if (source != null) {
            Iterator<String> keys = source.keys();

            while (keys.hasNext()) {
                String next = keys.next();
                result.put(next, source.opt(next));
            }
        }

        return result;
    }

    @Deprecated
    public void addMessageListenerTest(MessageManager.Listener newListener) {
        messageManager.addListener(newListener);
    }

    private String getEncoded(String param) {
        try {
            byte[] data = param.getBytes("UTF-8");
            return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (UnsupportedEncodingException ignore) {
            return param;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 11) {
            // Answers "ok" for request 11 without looking at resultCode, so the page must call
            // checkIfOverlayPermissionGranted to learn the outcome.
            asyncCallbackContext.success("ok");
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Writes the same per-company prefs store that getPrefs and setPrefs use, for callers that
     * hold only a Context.
     */
    public static void setProfilePreferences(Context context, String companyName, JSONObject jsonObject) {
        CompanyProfileManager manager = InjectingRef.getManager(context.getApplicationContext()).get(CompanyProfileManager.class);
        manager.getUserPrefs().putString(companyName, jsonObject.toString());
    }

    public static JSONObject getProfilePreferences(Context context, String companyName) {
        CompanyProfileManager manager = InjectingRef.getManager(context.getApplicationContext()).get(CompanyProfileManager.class);

        JSONObject result = new JSONObject();
        try {
            // If the stored string does not parse, the empty object made above is returned.
            result = new JSONObject(manager.getUserPrefs().getString(companyName, "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Ignores which keys changed and rebuilds the whole notification, including the toGet profile,
     * and sends it only once a subscribe call has stored a callback.
     */
    private class MyProfileListener implements CompanyProfileManager.Listener {
        @Override
        public void onUpdate(HashSet<String> keys) {
            if (subscribeCallback != null) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put(ACTION_PARAM_EVENT, "profilesupdated");
                    prepareNotify(jsonObject);
                } catch (JSONException je) {
                }
                sendAsyncResult(jsonObject);
            }
        }
    }

    /**
     * Turns each message-manager event into a JSON event named by ACTION_PARAM_EVENT, sent only
     * once a subscribe call has stored a callback.
     */
    private class MyMessageListener extends MessageManager.Listener {
        @Override
        protected void onReadUnreadChanged(String key, int index, boolean isRead) {
            if (subscribeCallback != null) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put(ACTION_PARAM_EVENT, "readunreadchanged");
                    jsonObject.put(ACTION_PARAM_PROFILE, key);
                    jsonObject.put("id", index);
                    // The isRead flag is sent under the key "unread", as named here.
                    jsonObject.put("unread", isRead);
                } catch (JSONException ignore) {}
                sendAsyncResult(jsonObject);
            }
        }

        @Override
        protected void onMessageRemoved(String key, int index) {
            if (subscribeCallback != null) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put(ACTION_PARAM_EVENT, "onmessageremoved");
                    jsonObject.put(ACTION_PARAM_PROFILE, key);
                    jsonObject.put("id", index);
                } catch (JSONException ignore) {}
                sendAsyncResult(jsonObject);
            }
        }

        @Override
        public void onMessageReceived(JSONObject message) {
            if (subscribeCallback != null) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put(ACTION_PARAM_EVENT, "onmessagereceived");
                    jsonObject.put("message", message);
                } catch (JSONException ignore) {}
                sendAsyncResult(jsonObject);
            }
        }

        @Override
        public void onAllRead(String key) {
            if (subscribeCallback != null) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put(ACTION_PARAM_EVENT, "onreadall");
                    jsonObject.put(ACTION_PARAM_PROFILE, key);
                } catch (JSONException ignore) {}
                sendAsyncResult(jsonObject);
            }
        }

        @Override
        public void onRemoveAll(String key) {
            if (subscribeCallback != null) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put(ACTION_PARAM_EVENT, "onremoveall");
                    jsonObject.put(ACTION_PARAM_PROFILE, key);
                } catch (JSONException ignore) {}
                sendAsyncResult(jsonObject);
            }
        }
    }
}
