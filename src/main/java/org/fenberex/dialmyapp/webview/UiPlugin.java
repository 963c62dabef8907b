/*
 * Turns named actions sent from the web page into Android UI work: toasts, window title and icon,
 * notification popups, profile and chat screens, links, activity starts, debug broadcasts, SMS
 * sending, package checks and preference reads. `handle` tests the action against each constant in
 * turn, and most UI-bound branches return UI_SYNC untouched when `isForegroundUI` is false.
 * Several actions finish later. The icon arrives through an `iconManager` callback, a map pick
 * through a registered broadcast receiver, and profile display through an EventBus event that
 * completes `asyncCallbackContext`. SMS sending waits for a permission grant using the stored
 * `smsText`, `smsTo` and `locale` fields. When `BaseApplication.IS_TEST` holds and a test listener
 * is set, handlers report to it, and for some actions the report replaces the real call.
 */
package org.fenberex.dialmyapp.webview;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.activities.MapsActivity;
import org.fenberex.dialmyapp.activities.NotificationActivity;
import org.fenberex.dialmyapp.activities.PopupActivity;
import org.fenberex.dialmyapp.activities.ViewChatActivity;
import org.fenberex.dialmyapp.activities.ViewProfileActivity;
import org.fenberex.dialmyapp.app.AppAwareActivity;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.company.BloomerManager;
import org.fenberex.dialmyapp.company.CompanyProfile;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.messages.LucyNotification;
import org.fenberex.dialmyapp.messages.MessageManager;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.util.HawkHelper;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.IconManager;
import org.fenberex.dialmyapp.util.SmsUtils;

public class UiPlugin extends PlatformPlugin {
    /**
     * Action names matched in `handle`; most use case-sensitive `equals`, but `getHawkPreference`,
     * `getPackageName` and `openWebView` use `equalsIgnoreCase`.
     */
    public static final String ACTION_MAKE_TOAST = "makeToast";
    public static final String ACTION_OPEN_WEB_VIEW = "openWebView";
    public static final String ACTION_SET_WINDOW_TITLE = "setWindowTitle";
    public static final String ACTION_SET_WINDOW_ICON = "setWindowIcon";
    public static final String ACTION_OPEN_NOTIFICATION = "openNotification";
    public static final String ACTION_OPEN_PROFILE = "openProfile";
    public static final String ACTION_OPEN_CHAT = "openChat";
    public static final String ACTION_SHOW_APP_ABOUT = "showAppAbout";
    public static final String ACTION_DEVICE_READY = "deviceReady";
    public static final String ACTION_START_ACTIVITY = "startActivity";
    public static final String ACTION_OPEN_LINK = "openLink";
    public static final String ACTION_DEBUG_EVENT = "debugEvent";
    public static final String ACTION_ADD_PROFILE_TO_ADDRESS_BOOK = "addProfileToAddressBook";
    public static final String ACTION_REMOVE_PROFILE_FROM_ADDRESS_BOOK = "removeProfileFromAddressBook";
    public static final String ACTION_SEND_SMS = "sendSms";
    /**
     * `to` and `body` are JSON keys read from the `sendSms` argument object, not action names.
     */
    public static final String ACTION_SMS_TO = "to";
    public static final String ACTION_SMS_BODY = "body";
    public static final String ACTION_CHECK_PACKAGE_INSTALLED = "checkPackageInstalled";
    public static final String ACTION_GET_HAWK_PREFERENCE = "getHawkPreference";
    public static final String ACTION_GET_PACKAGE_NAME = "getPackageName";
    /**
     * Code passed to `callbackContext.error` when `addProfileToAddressBook` gets a null profile.
     */
    public static final int CALLBACK_ERROR_UNKNOWN = 1;

    private CompanyProfileManager profileManager;
    private MessageManager messageManager;
    private PhoneManager phoneManager;
    private BloomerManager bloomerManager;
    private IconManager iconManager;
    /**
     * Request code handed to `cordova.requestPermissions` when SEND_SMS is not yet granted.
     */
    private static final int REQUEST_PERMISSION_SEND_SMS = 0x7F;
    /**
     * These three values are stored by the `sendSms` branch because the permission result arrives
     * in a separate call. A second `sendSms` before that result overwrites them.
     */
    private String smsText = "";
    private String smsTo = "";
    private String locale = "";

    /**
     * Callback of the latest `openProfile` call, answered in `onEvent`; a newer `openProfile`
     * replaces it before the earlier one is answered.
     */
    private CallbackContext asyncCallbackContext;

    /**
     * Test hooks, each receiving the same values the matching action uses for its real work.
     */
    @Deprecated
    public interface UiPluginTestListener {

        void onToastShown(String message, int duration);

        void onOpenNotificationRequested(JSONObject notification);

        void onTitleSet(String title);

        void onIconRequested(String iconUrl);

        void onOpenProfileRequested(String profileId, boolean showAddToAddressBookDlg);

        void onOpenChatRequested(String chatId);

        void onActivityForMapStarted(String action,String intentClass);

        void onActivityForSendStarted(String action,String intentClass);

        void onActivityStarted(String action,String intentClass);

        void onDebugBroadcastSent();

        void onShowAppInfoRequested(String appLabel, String appFullInfo);

        void onSMSSent(String smsText, String smsTo, String locale);
    }

    /**
     * Null until `setUiPluginTestListener` is called, and consulted only while
     * `BaseApplication.IS_TEST` is true.
     */
    @Deprecated @SuppressWarnings("deprecation")
    private UiPluginTestListener uiPluginTestListener;

    /**
     * Actions not matched at all return WRONG, while branches that do not return early fall
     * through to the final SYNC.
     */
    @Override @SuppressWarnings("deprecation")
    protected ResType handle(String action, final CordovaArgs args, final CallbackContext callbackContext, boolean isForegroundUI) throws JSONException {
        if (ACTION_MAKE_TOAST.equals(action)) {
            // The second argument picks the duration: true gives LENGTH_LONG, false gives
            // LENGTH_SHORT.
            if (!isForegroundUI) return ResType.UI_SYNC;
            if (BaseApplication.IS_TEST && uiPluginTestListener != null) {
                uiPluginTestListener.onToastShown(args.getString(0), args.getBoolean(1) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            }
            Toast.makeText(application, args.getString(0), args.getBoolean(1) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        } else
        if (ACTION_SET_WINDOW_TITLE.equals(action)) {
            if (!isForegroundUI) return ResType.UI_SYNC;
            String windowTitle = args.getString(0);
            if (BaseApplication.IS_TEST && uiPluginTestListener != null) {
                uiPluginTestListener.onTitleSet(windowTitle);
            }
            cordova.getActivity().setTitle(windowTitle);
        } else
        if (ACTION_SET_WINDOW_ICON.equals(action)) {
            // This branch has no foreground check and always returns ASYNC. The callback fires
            // only from `onSucceed`, after the icon is set.
            final String imageUrl = args.getString(0);
            iconManager.getData(imageUrl, new ITypedCallback<Bitmap>() {
                @Override public void onSucceed(final Bitmap bitmap) {
                    // Action bar changes are view work, which Android allows only on the main
                    // thread, so the bitmap is applied through `runOnUiThread`.
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override public void run() {
                            cordova.getActivity().getActionBar().setIcon(new BitmapDrawable(application.getResources(), bitmap));
                            callbackContext.success();
                        }
                    });
                }
            });
            if (BaseApplication.IS_TEST && uiPluginTestListener != null) {
                uiPluginTestListener.onIconRequested(imageUrl);
            }
            return ResType.ASYNC;
        } else
        if (ACTION_OPEN_NOTIFICATION.equals(action)) {
            if (!isForegroundUI) return ResType.UI_SYNC;
            // `optJSONObject` yields null when the first argument is missing or not an object, and
            // that null goes on to the listener and `LucyNotification`.
            JSONObject pars = args.optJSONObject(0);
            if (BaseApplication.IS_TEST && uiPluginTestListener != null) {
                uiPluginTestListener.onOpenNotificationRequested(pars);
            }
            PopupActivity.show(profileManager, new LucyNotification(messageManager, pars));
        } else
        if (ACTION_OPEN_PROFILE.equals(action)) {
            if (!isForegroundUI) return ResType.UI_SYNC;

            // The callback is stored first, then EventBus registration happens once. The
            // `isRegistered` check avoids EventBus's error on registering the same subscriber
            // twice.
            this.asyncCallbackContext = callbackContext;
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }

            // Missing arguments take the opt defaults: "" for strings, false for booleans, 0 for
            // the tab index.
            final String id = args.optString(0);
            final boolean showAdd2AddrBook = args.optBoolean(1);
            final boolean openChat = args.optBoolean(2);
            final int open_tab = args.optInt(3);
            final String steps_str = args.optString(4);
            if (BaseApplication.IS_TEST && uiPluginTestListener != null) {
                uiPluginTestListener.onOpenProfileRequested(id, showAdd2AddrBook);
            }
            ViewProfileActivity.show(profileManager, id, showAdd2AddrBook, openChat, open_tab, steps_str);
        }
        else if (ACTION_OPEN_CHAT.equals(action)) {
            if (!isForegroundUI) return ResType.UI_SYNC;
            final String id = args.optString(0);
            if (BaseApplication.IS_TEST && uiPluginTestListener != null) {
                uiPluginTestListener.onOpenChatRequested(id);
            }
            ViewChatActivity.show(profileManager, id);
        }
        else if (ACTION_OPEN_LINK.equals(action)) {
            if (!isForegroundUI) return ResType.UI_SYNC;
            openLinkImpl(args);
        }
        else if (ACTION_SHOW_APP_ABOUT.equals(action)) {
            // The host activity must be an `AppAwareActivity`, or the cast throws.
            if (!isForegroundUI) return ResType.UI_SYNC;
            ((AppAwareActivity) cordova.getActivity()).showAppInfo(args.optString(0), args.optString(1));
            if (BaseApplication.IS_TEST && uiPluginTestListener != null) {
                uiPluginTestListener.onShowAppInfoRequested(args.optString(0), args.optString(1));
            }
        }
        else if (ACTION_DEVICE_READY.equals(action)) {
            // No foreground check here. If the layout has no `progress1` view, nothing happens and
            // the action still returns SYNC.
            final ProgressBar progressBar = cordova.getActivity().findViewById(R.id.progress1);
            if (progressBar != null) {
                try {
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PlatformWebViewClient.stopShowProgress();
                            progressBar.setVisibility(ProgressBar.GONE);
                        }
                    });
                } catch (Throwable e) {
                    BaseApplication.i("progressbar failed " + e.getMessage());
                }
            }
        }
        else if (ACTION_START_ACTIVITY.equals(action)) {
            // Missing keys give "", and a missing first argument object makes `optJSONObject(0)`
            // null, so these calls throw.
            String actionIntent = args.optJSONObject(0).optString("action");
            String intentClass = args.optJSONObject(0).optString("class");

            // An ACTION_SEND intent is started through the overload that also takes
            // `callbackContext`, returns ASYNC and skips the foreground check.
            boolean isSendToFacebook = !TextUtils.isEmpty(actionIntent) && actionIntent.equals(Intent.ACTION_SEND);
            if (isSendToFacebook) {
                if (BaseApplication.IS_TEST && uiPluginTestListener != null) {
                    uiPluginTestListener.onActivityForSendStarted(actionIntent,intentClass);
                }
                else {
                    application.startActivity(args.optJSONObject(0), callbackContext);
                }
                return ResType.ASYNC;
            }

            // For example, `{"class":"org.fenberex.dialmyapp.activities.MapsActivity"}` starts the
            // map screen and registers a receiver for `ACTION_COORDINATES_SELECTED`. That receiver
            // holds `callbackContext` to answer after a selection.
            boolean isSendToMap = !TextUtils.isEmpty(intentClass) && intentClass.equals(MapsActivity.class.getName());
            if (isSendToMap) {
                if (BaseApplication.IS_TEST && uiPluginTestListener != null) {
                    uiPluginTestListener.onActivityForMapStarted(actionIntent,intentClass);
                }
                else {
                    application.startActivity(args.optJSONObject(0));
                    UIPluginBroadcastReceiver broadcastReceiver = new UIPluginBroadcastReceiver(application, callbackContext);

                    IntentFilter filter = new IntentFilter(UIPluginBroadcastReceiver.ACTION_COORDINATES_SELECTED);
                    application.registerReceiver(broadcastReceiver, filter);
                }
                return ResType.ASYNC;
            }

            // Only the generic activity start requires the UI to be in the foreground.
            if (!isForegroundUI) return ResType.UI_SYNC;

            if (BaseApplication.IS_TEST && uiPluginTestListener != null) {
                uiPluginTestListener.onActivityStarted(actionIntent,intentClass);
            }
            else {
                application.startActivity(args.optJSONObject(0));
            }
        }
        else if (ACTION_DEBUG_EVENT.equals(action)) {
            // In test mode the listener call replaces the real debug broadcast.
            if (BaseApplication.IS_TEST && uiPluginTestListener != null) {
                uiPluginTestListener.onDebugBroadcastSent();
            }
            else {
                application.debugBroadcast(args.optString(0));
            }
            return ResType.SYNC;
        }
        else if (ACTION_ADD_PROFILE_TO_ADDRESS_BOOK.equals(action)) {
            JSONObject jsonObject = args.optJSONObject(0);
            String profile = jsonObject.getString("profile");
            if (profile == null) {
                callbackContext.error(CALLBACK_ERROR_UNKNOWN);
                return ResType.ASYNC;
            }

            return ResType.ASYNC;
        }
        else if (ACTION_REMOVE_PROFILE_FROM_ADDRESS_BOOK.equals(action)) {
            String profile = args.optJSONObject(0).getString("profile");
            JSONObject command = new JSONObject();
            command.put("action", "phone.profile.linkage");
            command.put("sub-action", "remove");
            command.put("profiles", new JSONArray().put(profile));

            return ResType.ASYNC;
        }
        else if (ACTION_SEND_SMS.equals(action)) {
            // `getString` throws JSONException if `body`, `to` or `locale` is missing. The values
            // are stored before the permission check so that `sendSMS` can read them after a later
            // grant.
            this.smsText = args.optJSONObject(0).getString(ACTION_SMS_BODY);
            this.smsTo = args.optJSONObject(0).getString(ACTION_SMS_TO);
            this.locale = args.optJSONObject(0).getString("locale");


            // With permission already held, the SMS goes out at once. Otherwise the grant arrives
            // in `onRequestPermissionResult`.
            if (cordova.hasPermission(Manifest.permission.SEND_SMS)) {
                sendSMS();
            } else {
                cordova.requestPermissions(this, REQUEST_PERMISSION_SEND_SMS, new String[]{Manifest.permission.SEND_SMS});
            }

            return ResType.ASYNC;
        } else if (ACTION_CHECK_PACKAGE_INSTALLED.equals(action)) {
            // The answer is the string "true" or "false", not a boolean, and is sent from the UI
            // thread.
            final String packageName = args.optJSONObject(0).getString("package");
            application.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isAppInstalled(application, packageName))
                        callbackContext.success("true");
                    else callbackContext.success("false");
                }
            });
            return ResType.ASYNC;
        } else if (ACTION_GET_HAWK_PREFERENCE.equalsIgnoreCase(action)){
            // The first argument is passed to `HawkHelper.getJson`, and its result goes straight
            // back to the page.
            callbackContext.success(HawkHelper.getJson(args.optString(0), application));
            return ResType.SYNC;
        } else if (ACTION_GET_PACKAGE_NAME.equalsIgnoreCase(action)){
            JSONObject json = new JSONObject();
            json.put("packageName", BaseApplication.getPackageForNetwork(application));
            callbackContext.success(json);
            return ResType.SYNC;
        } else if (ACTION_OPEN_WEB_VIEW.equalsIgnoreCase(action)){
            // `getString` throws on a missing URL. An empty URL starts nothing and sends no
            // callback, though SYNC is still returned.
            String url = args.getString(0);
            if (url != null && !url.isEmpty()){
                application.startActivity(SimpleWebViewActivity.createIntent(application, url));
            }
            return ResType.SYNC;
        }
        else {
            return ResType.WRONG;
        }
        // Reached by the toast, title, notification, profile, chat, link, about, device-ready and
        // generic activity branches.
        return ResType.SYNC;
    }

    @Deprecated
    public void setUiPluginTestListener(UiPluginTestListener uiPluginTestListener) {
        this.uiPluginTestListener = uiPluginTestListener;
    }


    /**
     * `getApplicationInfo` throws `NameNotFoundException` for packages not present, which maps to
     * false.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    /**
     * Argument order: URL, open externally, app name, non-branded in-app browser, trigger link
     * handler. The order of precedence is the configured link handler (only when argument 4 is
     * true), then an external ACTION_VIEW, then `NotificationActivity`, then loading into this
     * plugin's `webView`.
     */
    @SuppressWarnings("deprecation") private void openLinkImpl(CordovaArgs args) {
        String url = args.optString(0);
        boolean useExternal = args.optBoolean(1);
        String appName = args.optString(2);
        boolean useNonBrandedInAppBrowser = args.optBoolean(3);
        boolean triggerLinkHandler = args.optBoolean(4);

        Intent intent = null;

        useNonBrandedInAppBrowser |= useExternal;
        if (application.getConfiguration().getLinkHandler() != null && triggerLinkHandler) {
            application.getConfiguration().getLinkHandler().processLink(Uri.parse(url));
            return;
        } else
        if (useExternal) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        } else
        if (useNonBrandedInAppBrowser) {
            intent = new Intent(application, NotificationActivity.class).putExtra("url", url);
            // `optString` returns "" rather than null for a missing name, so this block runs with
            // an empty title and looks up a profile by "".
            if (appName != null) {
                intent.putExtra("title", appName);
                CompanyProfile companyProfile = profileManager.getProfile(appName);
                if (companyProfile != null) {
                    intent.putExtra("icon", companyProfile.getLogo());
                }
            }
        }
        else {
            // The page loads right away. The logo is fetched asynchronously and applied to the
            // action bar whenever it arrives.
            if (!TextUtils.isEmpty(appName)) {
                cordova.getActivity().getActionBar().setTitle(appName);
                final CompanyProfile companyProfile = profileManager.getProfile(appName);
                if (companyProfile != null) {
                    iconManager.getData(companyProfile.getLogo(), new ITypedCallback<Bitmap>() {
                        @Override public void onSucceed(final Bitmap bitmap) {
                            cordova.getActivity().runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    cordova.getActivity().getActionBar().setIcon(new BitmapDrawable(application.getResources(), bitmap));
                                }
                            });
                        }
                    });
                }
            }
            webView.loadUrl(url);
        }

        if (intent != null) {
            // Intents started from a non-activity context need FLAG_ACTIVITY_NEW_TASK on Android.
            // `setFlags` replaces any flags already on the intent.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            application.startActivity(intent);
        }
    }

    /**
     * After the delay, the runnable is handed to `application.execute` rather than run directly by
     * the delay scheduler.
     */
    public final void executeDelayed(final Runnable runnable, long delay, TimeUnit timeUnit) {
        application.executeDelayed(new Runnable() {
            @Override
            public void run() {
                application.execute(runnable);
            }
        }, delay, timeUnit);
    }

    /**
     * Sends using the fields stored by the `sendSms` branch.
     */
    private void sendSMS() {
        SmsUtils.sendSMS(application, smsTo, smsText, locale);

        if (BaseApplication.IS_TEST && uiPluginTestListener != null) {
            uiPluginTestListener.onSMSSent(smsText, smsTo, locale);
        }
    }

    /**
     * Any denied entry ends the call without sending or answering the page. If every entry is
     * granted, or the array is empty, the stored SMS is sent.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        for (int res : grantResults) {
            if (res == PackageManager.PERMISSION_DENIED) {
                return;
            }
        }

        sendSMS();
    }


    /**
     * A success status answers `success(1)` and a failure status answers `error(2)`. Any other
     * status answers nothing. The subscriber unregisters after the first event, so the next
     * `openProfile` registers again. A throwable before `unregister` is only logged and leaves the
     * subscription in place.
     */
    @Subscribe(sticky = false)
    public void onEvent(ViewProfileActivity.ProfileEvents event) {
        try {
            BaseApplication.i("ProfileEvents received:" + event.getStatus());
            if (event.getStatus() == ViewProfileActivity.ProfileEvents.STATUS_SUCCESSFULLY_SHOWN) {
                this.asyncCallbackContext.success(1);
            }

            if (event.getStatus() == ViewProfileActivity.ProfileEvents.STATUS_FAILED_TO_SHOW) {
                this.asyncCallbackContext.error(2);
            }

            EventBus.getDefault().unregister(this);
        }
        catch (Throwable t) {
            BaseApplication.i("exception in UiPlugin:" + t);
        }

    }
}
