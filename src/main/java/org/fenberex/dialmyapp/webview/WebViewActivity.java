/*
 * Hosts a Cordova web view inside an activity that also shows an end-call button during calls and
 * routes runtime-permission results. onCreate sets the layout, builds the engine from the parsed
 * config, asks for all app permissions, then exposes a PlatformConnector to page script and loads
 * the start URL from the intent. The activity also acts as the CordovaInterface for plugins,
 * passing activity results and permission callbacks to the plugin that asked. Teardown runs in
 * onDestroy in reverse order: flavor hook, script bridge removal, view detach, then engine
 * destruction. When DMAController reports the stopped state, most lifecycle steps are skipped.
 */
package org.fenberex.dialmyapp.webview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.activities.InboxActivity;
import org.fenberex.dialmyapp.activities.ViewProfileActivity;
import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.api.IConfiguration;
import org.fenberex.dialmyapp.app.AppAwareActivity;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.DiscoveryManager;
import org.fenberex.dialmyapp.app.GAManager;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.company.BloomerManager;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.messages.GCMManager;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.phone.PhoneUtils;
import org.fenberex.dialmyapp.userdata.UserDataManager;
import org.fenberex.dialmyapp.util.PermissionUtils;
import org.fenberex.dialmyapp.util.UtilsHuawei;

public class WebViewActivity extends AppAwareActivity  implements CordovaInterface {

    /**
     * Global name under which the PlatformConnector is visible to page JavaScript; onDestroy
     * removes it under the same name.
     */
    public static final String LUCY_CONNECTOR = "__LucyConnector__";

    /**
     * Request code for the startup permission batch; a plugin asking with this same code is routed
     * to the startup branch of onRequestPermissionsResult and never gets its callback.
     */
    protected final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;

    /**
     * Seconds to wait before the user-data update after the phone-state permission result arrives.
     */
    private static final int SCHEDULE_WAKEUP_USERDATA_DELAY = 30;

    /**
     * Plugins waiting on a permission result, keyed by request code; a second request with the
     * same code replaces the earlier plugin.
     */
    Map<Integer, CordovaPlugin> pluginsAskedPermissions = new HashMap<>();

    /**
     * Bridge object handed to page script; created in initializedOnPermissionsGranted before the
     * first URL loads.
     */
    public PlatformConnector platformConnector;
    protected PhoneManager phoneManager;
    private DiscoveryManager discoveryManager;
    private GCMManager gcmManager;

    //huawei dialog specific
    private static final int DRAW_OVER_OTHER_APP_PERMISSION_REQUEST_CODE = 1234;
    /**
     * Static, so it lasts for the process: once the protected-apps alert is shown, later activity
     * instances skip it.
     */
    public static boolean dontShowHuaweiDialogAgainInThisRun = false;

    /**
     * Null after onDestroy has torn it down.
     */
    protected CordovaWebView webView;

    /**
     * Last plugin that asked for an activity result; it is never cleared, so later results also
     * reach it.
     */
    private CordovaPlugin activityResultCallback;
    private boolean keepRunning;
    private boolean activityResultKeepRunning;

    protected static final String EXTRA_PUSH_DATA = "push_data";
    protected static final String EXTRA_URL = "url";

    private View mAdView = null;

    public boolean isWebViewDestroyed() {
        return isWebViewDestroyed;
    }

    /**
     * Set false in initiateWebView and true in afterWebViewDestroyed.
     */
    private boolean isWebViewDestroyed = false;
    private LinearLayout panel;
    private Button reject;
    /**
     * Shows the end-call panel while a call is ringing or active and hides it at idle; it only
     * runs between onResume and onPause.
     */
    private PhoneStateListener callStateReceiver = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            i("onCallStateChanged, state=" + state + " , incomingNumber=" + incomingNumber );
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    panel.setVisibility(View.GONE);
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // Both the build flag and the preference, which defaults to true, must allow
                    // the button.
                    if(BuildConfig.SHOW_REJECT_BUTTON && application.getPreferences().getBoolean("DMA_show_reject_button", true)) {
                        panel.setVisibility(View.VISIBLE);
                        reject.setVisibility(View.VISIBLE);
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    if(BuildConfig.SHOW_REJECT_BUTTON && application.getPreferences().getBoolean("DMA_show_reject_button", true)) {
                        panel.setVisibility(View.VISIBLE);
                        reject.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };
    private TelephonyManager telephonyManager;

    public CordovaWebView getWebView() {
        return webView;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the WebView's back/forward history in the bundle so a recreated activity can
        // restore it.
        super.onSaveInstanceState(outState);

        if (webView != null) {
            ((WebView)webView.getView()).saveState(outState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores history before super, so the WebView already holds its pages when the base
        // class restores view state.
        if (webView != null) {
            ((WebView)webView.getView()).restoreState(savedInstanceState);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // In the stopped state nothing is built, so webView stays null.
        if (DMAController.getStoppedState(getApplicationContext())) return;

        // Order matters: the layout must be set before initiateWebView looks up its container, and
        // the web view must exist before initializedOnPermissionsGranted attaches the bridge and
        // loads the URL.
        beforeWebViewCreated();
        initiateWebView();

        // The result is not awaited; the load goes on at once and grant results come back later
        // through onRequestPermissionsResult.
        checkAllPermissions();
        initializedOnPermissionsGranted();

        if(application.getConfiguration().shouldShowHuaweiDialog() && !dontShowHuaweiDialogAgainInThisRun){
            dontShowHuaweiDialogAgainInThisRun = true;
            UtilsHuawei.handleProtectedAppsAlert(
                    this,
                    getString(R.string.huawei_dialog_title),
                    getString(R.string.huawei_dialog_message),
                    getString(R.string.huawei_dialog_ok_button),
                    getString(R.string.huawei_dialog_dont_show_again)
            );
        }


    }

    @Override
    protected void onResume() {

        BaseApplication.i("handleResume");

        super.onResume();

        if (DMAController.getStoppedState(getApplicationContext())) return;

        try {
            // Any exception is only logged, so resume goes on even if call-state listening fails.
            telephonyManager.listen(callStateReceiver, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) {
            BaseApplication.i("Exception in TelephonyManager listener: " + e);
        }

        if (webView != null) {
            BaseApplication.i("handleResume for webview");
            webView.handleResume(true);
        }
    }



    @Override
    protected void onPause() {

        if (DMAController.getStoppedState(getApplicationContext())) {
            super.onPause();
            return;
        }

        try {
            // Stops call-state callbacks while the activity is not visible.
            telephonyManager.listen(callStateReceiver, PhoneStateListener.LISTEN_NONE);
        } catch (Exception e) {
            BaseApplication.i("Exception in TelephonyManager listener: " + e);
        }

        if (DMAController.getStoppedState(getApplicationContext())) return;

        super.onPause();



        if (webView != null) {
            BaseApplication.i("handlePause for webview");
            webView.handlePause(true);
        }
    }

    @Override
    protected void onStop(){
        super.onStop();

        // The preference overrides the build default; when true, leaving the screen finishes the
        // activity instead of keeping it in the back stack.
        if(PreferenceManager.getDefaultSharedPreferences(application).getBoolean("dma_stop_webview_in_on_stop", BuildConfig.CLOSE_WEBVIEW_IN_ON_STOP)){
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            pluginsAskedPermissions = null;
            // In the stopped state the web view was never built, so teardown is skipped.
            if (DMAController.getStoppedState(getApplicationContext())) {
                super.onDestroy();
                return;
            }
            beforeWebViewDestroyed();
            // Removes the script bridge before the view is detached and destroyed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ((WebView) webView.getView()).removeJavascriptInterface(LUCY_CONNECTOR);
            }
            ((LinearLayout) findViewById(R.id.webview)).removeView(webView.getView());
            ((WebView) webView.getView()).removeAllViews();
            // Runs last because it destroys the engine the earlier steps still used.
            afterWebViewDestroyed();
            webView = null;
        } catch (Throwable t){
            // Any Throwable is logged so that super.onDestroy below still runs.
            i("exception in onDestroy:" + t.getMessage());
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
       super.onConfigurationChanged(newConfig);
    }

    /**
     * Calls a static method on a flavor-specific class found by name, passing the activity, the ad
     * view and the web view container; reflection failures are only printed.
     */
    protected void beforeWebViewDestroyed() {
        if (mAdView != null) {
            try {
                Class c = Class.forName("org.fenberex.dialmyapp.util.ProdFlavorBehavior");
                Method method;
                method = c.getDeclaredMethod("beforeWebViewDestroyed", Activity.class, View.class, View.class);
                method.invoke(null, this, mAdView, findViewById(R.id.webview));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Bound to the close-advert button in beforeWebViewCreated; it runs the same hook as teardown.
     */
    public void closeAdvert(View view) {
        beforeWebViewDestroyed();
    }


    /**
     * Destruction steps run only when the web view finished init; the flag is set either way.
     */
    protected void afterWebViewDestroyed() {
        if (webView.isInitialized()) {
            webView.stopLoading();
            webView.getPluginManager().onDestroy();
            webView.getEngine().destroy();
            webView.hideCustomView();
        }
        isWebViewDestroyed = true;
    }

    /**
     * Inflates the layout and wires the close-advert and end-call buttons; panel and reject must
     * be set here before the call-state listener can use them.
     */
    protected void beforeWebViewCreated() {
        setContentView(R.layout.dma_webview);

        findViewById(R.id.button_close_advert).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAdvert(v);
            }
        });

        panel = findViewById(R.id.button_panel);
        reject = findViewById(R.id.endCallButton);
        reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If ending the call fails and the notification listener may be used, per the
                // build flag or preference, a permission dialog is offered, but only when
                // phone-state permission is granted; the panel is hidden in every case.
                if (!phoneManager.endCall() && (BuildConfig.CAN_USE_NOTIFICATION_LISTENER || phoneManager.application.getPreferences().getBoolean("can_use_notification_listener", false ))) {
                    if(ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        PhoneUtils.checkIfNotificationPermissionNotGrantedAndShowDialog(WebViewActivity.this.phoneManager, WebViewActivity.this, true, null, null, null);
                    }

                }
                panel.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Reapplies settings and loads the URL from the intent extra; with no URL extra nothing is
     * loaded.
     */
    protected void afterWebViewCreated() {
        Intent intent = getIntent();
        if (intent == null) return;
        String url = getIntent().getStringExtra(EXTRA_URL);
        setWebViewSettings();
        if (url != null) {
            // The lowercased URL must be http or https, with a host of at most one label of
            // letters, digits or hyphens before the app's domain, an optional numeric port, then
            // only a path, query or fragment; a host with two labels before the domain fails since
            // the dot is not in the class. The original, unlowercased URL is what gets loaded.
            if (!url.toLowerCase().matches("https?://[a-z0-9-]*\\.dialmyapp\\.com(?::[0-9]+)?(?:[/?#].*)?")) {
                BaseApplication.i("url mismatch; skip loading");
                return;
            }
            if (BuildConfig.USE_MODERN_PAGE) {
                url = url.replace("standard.html", "standard-modern.html");
            }

            boolean noOpenEvent = getIntent().getBooleanExtra("noOpenEvent", false);
            if (noOpenEvent){
                // The suffix is appended as it is, with an ampersand, to whatever query the URL
                // already has.
                final String newUrl = url + "&noOpenEvent=true";
                BaseApplication.i("Url noOpenEvent="+ newUrl);
                webView.loadUrl(newUrl);
            } else {
                webView.loadUrl(url);
            }
        }
    }


    /**
     * Builds the Cordova engine from the parsed config, with intent extras laid over the config
     * preferences, and mounts it full size in the layout container.
     */
    protected void initiateWebView() {
        LinearLayout lwebView = findViewById(R.id.webview);
        ConfigXmlParser parser = new DMAConfigXmlParser();
        parser.parse(this);
        CordovaPreferences preferences = parser.getPreferences();
        preferences.setPreferencesBundle(getIntent().getExtras());
        ArrayList<PluginEntry> pluginEntries = parser.getPluginEntries();
        // The chrome client is given the engine created by the web view client, so both share one
        // engine, which CordovaWebViewImpl then wraps.
        PlatformWebViewClient webViewClient = createWebViewClient(this, preferences);
        PlatformWebChromeClient webChromeClient = createWebChromeClient(this, preferences, webViewClient.getViewEngine());

        webView = new CordovaWebViewImpl(webViewClient.getViewEngine());

        webView.init(this, pluginEntries, preferences);
        ((WebView)webView.getView()).setWebChromeClient(webChromeClient);

        webView.getView().setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        lwebView.addView(webView.getView());

        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().setAcceptCookie(true);

        setWebViewSettings();

        isWebViewDestroyed = false;
    }

    /**
     * Protected so a subclass can supply its own client; the chrome client factory below is
     * private.
     */
    protected PlatformWebViewClient createWebViewClient(WebViewActivity activity, CordovaPreferences preferences) {
        return new PlatformWebViewClient(activity, preferences);
    }

    private PlatformWebChromeClient createWebChromeClient(Context context, CordovaPreferences preferences, SystemWebViewEngine engine) {
        return new PlatformWebChromeClient(context, getString(R.string.dialmyapp_name), preferences, engine);
    }

    /**
     * Called from initiateWebView and again from afterWebViewCreated; each call sets the same
     * values.
     */
    protected void setWebViewSettings(){
        WebSettings webSettings = ((WebView) webView.getView()).getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);

        // A fixed 100 percent keeps page text from following the system font scale.
        webSettings.setTextZoom(100);

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true); // allow to open new window
        IConfiguration conf = application.getConfiguration();
        // With no configuration the user agent has no prefix; otherwise the prefix and a dot come
        // first.
        String customUA = conf != null ? conf.getUserAgentStringPrefix(application) + "." : "";
        // For example, app version 3.1, version number 42 and Android 10 give "DMA/3.1:42 (Linux;
        // U; Android 10; <model> Build/<id>) <device id>; dmaPackage <package>".
        webSettings.setUserAgentString(customUA
                + "DMA" + "/" + discoveryManager.getAppVersion()
                + ":" + discoveryManager.getAppVersionNumber() + " (Linux; U; Android "
                + Build.VERSION.RELEASE
                + "; " + Build.MODEL
                + " Build/" + Build.ID + ") " + application.getDmaDeviceId() + "; dmaPackage " + BaseApplication.getPackageForNetwork(application));
        // File-URL and file access are turned off while content-provider access stays on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowUniversalAccessFromFileURLs(false);
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowFileAccess(false);
            webSettings.setAllowContentAccess(true);
        }
        // The cache mode can be changed through a preference; by default cached pages are used
        // before the network.
        webSettings.setCacheMode(PreferenceManager.getDefaultSharedPreferences(application).getInt("DMA_CACHE_MODE", WebSettings.LOAD_CACHE_ELSE_NETWORK));
    }

    @Override
    public void onBackPressed() {
        if (DMAController.getStoppedState(getApplicationContext())) {
            onFinalBack();
            return;
        }

        // Back steps through web history first; only when there is none does the activity itself
        // go back.
        if (webView.canGoBack()) {
            ((WebView)webView.getView()).goBack();
        } else {
            onFinalBack();
        }
    }
    @SuppressWarnings("deprecation")
    protected void onFinalBack() {
        super.onBackPressed();
    }

    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
        this.activityResultCallback = plugin;
    }
    @Override
    public android.content.Context getContext() {
        // Plugins get the base context, not the activity.
        return getBaseContext();
    }
    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        // Saves the current keepRunning value and clears it when a plugin is waiting for the
        // result.
        this.activityResultCallback = command;
        this.activityResultKeepRunning = this.keepRunning;
        if (command != null) {
            this.keepRunning = false;
        }
        super.startActivityForResult(intent, requestCode);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        // Runtime exceptions from the plugin are only logged, so one failing plugin does not crash
        // the activity.
        super.onActivityResult(requestCode, resultCode, intent);

        if (activityResultCallback != null) {
            try {
                activityResultCallback.onActivityResult(requestCode, resultCode, intent);
            } catch (RuntimeException e) {
                BaseApplication.i("exception in callback" + e);
            }
        }
    }

    @Override
    public ExecutorService getThreadPool() {
        // Plugins share the application's executor instead of a pool of their own.
        return application.getSharedExecutor().getExecutor();
    }

    /**
     * sets permissions required by plugin
     */
    @Override
    public void requestPermission(CordovaPlugin cordovaPlugin, int requestCode, String permission) {
        // The plugin is stored before the request so onRequestPermissionsResult can find it by
        // code.
        pluginsAskedPermissions.put(requestCode, cordovaPlugin);
        ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
    }

    @Override
    public void requestPermissions(CordovaPlugin cordovaPlugin, int requestCode, String[] permissions) {
        pluginsAskedPermissions.put(requestCode, cordovaPlugin);
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    @Override
    public boolean hasPermission(String permission) {
        return PermissionUtils.checkPermissionGranted(application.getApplicationContext(), permission);
    }

    /**
     * Builds the script bridge from the optional push payload and shared props, exposes it to the
     * page, then loads the start URL.
     */
    private void initializedOnPermissionsGranted() {
        String pushInfo = getIntent().getStringExtra(EXTRA_PUSH_DATA);
        JSONObject pi = null;
        // Malformed push JSON is logged and the connector gets null.
        if (pushInfo != null)
            try {
                pi = new JSONObject(pushInfo);
            } catch (JSONException e) {
                BaseApplication.e(e.getMessage());
            }

        platformConnector = new PlatformConnector(application, pi);

        Bundle bundle = getIntent().getBundleExtra("sharedProps");
        if (bundle != null) {
            // Each entry of the optional sharedProps bundle is copied into the connector under the
            // same key.
            for (String key : bundle.keySet())
                platformConnector.setSharedProp(key, bundle.get(key));
        }

        ((WebView) webView.getView()).addJavascriptInterface(this.platformConnector,LUCY_CONNECTOR);

        afterWebViewCreated();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        i("onRequestPermissionsResult called");
        // Plugin requests are dispatched to the plugin that asked and dropped from the map first,
        // so each code is answered once.
        if (requestCode != REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS){
            if(pluginsAskedPermissions.containsKey(requestCode)) {
                CordovaPlugin plugin = pluginsAskedPermissions.get(requestCode);
                try {
                    pluginsAskedPermissions.remove(requestCode);
                    plugin.onRequestPermissionResult(requestCode, permissions, grantResults);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {

            i("requestCode=REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS. permissions=" + permissions + " grantResults=" + grantResults);

            int i = 0;
            // grantResults is read by the same index as permissions; each result is sent to
            // analytics as the short name plus code, e.g. "READ_PHONE_STATE:0" for a grant and
            // ":-1" for a denial.
            for (String  permission : permissions){
                GAManager.sendPermissionsStatic(application, "permissions_result", permission.replace("android.permission.","") + ":" + (grantResults[i]));
                // Reacts to the phone-state result whether it was granted or denied.
                if(Manifest.permission.READ_PHONE_STATE.equalsIgnoreCase(permission)) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("force", true);

                    final UserDataManager udm = InjectingRef.getManager(getApplicationContext()).get(UserDataManager.class);
                    udm.executeDelayed(new Runnable() {
                        @Override
                        public void run() {
                            udm.trySendUpdate(false);
                        }
                    },SCHEDULE_WAKEUP_USERDATA_DELAY, TimeUnit.SECONDS);
                    // The update is scheduled on UserDataManager with the delay above, and a
                    // report is also queued on GCMManager.
                    gcmManager.forceReportLater(2);
                }
                i++;
            }


            // Runs after every startup permission result, but the first-launch work inside happens
            // only once.
            runFirstTimeStart();
        }
    }

    /**
     * On first launch, clears the flag at once so later calls skip this, marks the inbox to reload
     * on resume, and waits for the first bloomer update.
     */
    protected void runFirstTimeStart() {
        final CompanyProfileManager profileManager = InjectingRef.getManager(application).get(CompanyProfileManager.class);
        boolean firstLaunch = profileManager.isFirstLaunch();
        BaseApplication.i("firstLaunch=" + firstLaunch);
        if(firstLaunch) {
            profileManager.setFirstLaunch(false);
            InboxActivity.shouldLoadOnResume = true;
            BaseApplication.i("firstLaunch inside");
            final BloomerManager bloomerManager = InjectingRef.getManager(application).get(BloomerManager.class);
            bloomerManager.addListener(new BloomerManager.BloomerUpdateListener() {
                @Override
                public void onBloomerUpdate() {
                    BaseApplication.i("bloomer updated");
                    // The listener removes itself, so it reacts to one update only.
                    bloomerManager.removeListener(this);
                    try{
                    String profileToShow = getMostRecentProfileFromSmsCallLogs();
                    BaseApplication.i("profileToShow=" + profileToShow);
                    if(!TextUtils.isEmpty(profileToShow) && !"DialMyApp".equals(profileToShow)){
                        // Stopping the load must happen on the UI thread, since the bloomer
                        // callback may come on another thread.
                        getActivity().runOnUiThread(new Runnable(){

                            @Override
                            public void run() {
                                if (webView != null) {
                                    webView.stopLoading();
                                }
                            }
                        });
                        if(BuildConfig.SHOULD_SHOW_PROFILE_FIRST_LAUNCH) {
                            ViewProfileActivity.show(profileManager, profileToShow);
                        }
                    }

                    } catch (Exception e){}
                }});

        }
    }

    protected void showAd() {

    }

    /**
     * Starts the runtime request for the app's permission set under the startup request code.
     */
    protected boolean checkAllPermissions(){
        return PermissionUtils.checkAllPermissions(this, REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
    }

    private String getMostRecentProfileFromSmsCallLogs() {
        return null;
    }

    @Override
    public AppCompatActivity getActivity() {
        return this;
    }

    @Override
    public Object onMessage(String id, Object data) {
        return null;
    }
}
