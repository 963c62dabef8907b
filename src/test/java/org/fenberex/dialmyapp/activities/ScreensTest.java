package org.fenberex.dialmyapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.pelmeria.DmaNsModule;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.fragments.FragmentEditAddress;
import org.fenberex.dialmyapp.messages.MessageManager;
import org.fenberex.dialmyapp.stub.StubSdk;
import org.fenberex.dialmyapp.stub.StubServer;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.webview.R;
import org.fenberex.dialmyapp.webview.SimpleWebViewActivity;
import org.fenberex.dialmyapp.webview.WebViewActivity;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private StubServer server;
    private Application app;
    private BaseApplication dma;
    private String host, page;

    /** Keeps the first result a plugin sends. */
    static class Cb extends CallbackContext {
        PluginResult result;

        Cb(CordovaWebView webView) {
            super("cb", webView);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            // A plugin may send several results on one callback. Only the first is kept here;
            // every result still goes to the base class.
            if (result == null) result = pluginResult;
            super.sendPluginResult(pluginResult);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The SDK enqueues work at start, so a test WorkManager must be in place first.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        // Port 0 gives the stub server any free port.
        server = new StubServer(0, null);
        // At first this is the only profile the server knows; other names are unknown to it.
        server.addProfile("{\"profile\":\"Acme\"}");
        StubSdk.pointAt(app, server.getPort());
        // a device names its SIM's operator (Robolectric answers null)
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperatorName("Movistar");
        // Pages come from the stub server over https on its port.
        host = "https://" + StubServer.API + ":" + server.getPort();
        // The page every Acme profile screen is expected to load.
        page = host + "/assets/lucy/standard.html?profile=Acme";
        // Lets the SDK's start-up run on the main looper before its instance is read.
        idle(10);
        dma = InjectingRef.getApplicationInstance(app);
        assertNotNull(dma);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }

    /** Idles the main looper until what() is non-null (10 s at most). */
    private static <T> T await(Callable<T> what) throws Exception {
        // Waits up to 10 s of real time. Each round advances the looper 100 ms, then sleeps 50 ms
        // for background threads. Returns null once time runs out.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            T value = what.call();
            if (value != null) return value;
        }
        return null;
    }

    private <A extends WebViewActivity> A show(Class<A> screen, Intent intent) {
        // The intent must name this screen; any other class means the wrong screen was started.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        A shown = Robolectric.buildActivity(screen, intent).setup().get();
        // Later getNextStartedActivity calls then see only starts made after this screen.
        shadowOf(app).clearNextStartedActivities();
        return shown;
    }

    private static String loaded(WebViewActivity screen) {
        // The URL this screen's WebView was last asked to load.
        return shadowOf((WebView) screen.getWebView().getView()).getLastLoadedUrl();
    }

    private Cb exec(WebViewActivity screen, String action, String args) throws Exception {
        Cb cb = new Cb(screen.getWebView());
        // Looked up by simple class name, which is the service name DMAConfigXmlParser gives it.
        CordovaPlugin ui = screen.getWebView().getPluginManager().getPlugin("UiPlugin");
        // execute returns true only for an action it knows.
        assertTrue(ui.execute(action, new CordovaArgs(new JSONArray(args)), cb));
        // Runs the tasks the action posted without moving the clock.
        idle(0);
        return cb;
    }

    /** The profile by name (LoadProfileActivity with "profile"). */
    private ViewProfileActivity openByName(Intent load) throws Exception {
        // The activity is only created. It fetches the profile and starts ViewProfileActivity,
        // which await then picks up.
        Robolectric.buildActivity(LoadProfileActivity.class, load).create();
        return show(ViewProfileActivity.class, await(() -> shadowOf(app).getNextStartedActivity()));
    }

    private ViewProfileActivity openByName() throws Exception {
        return openByName(new Intent(app, LoadProfileActivity.class).putExtra("profile", "Acme"));
    }

    @Test
    public void webLinkOpensProfileAndTellsIvrTheCallEnded() throws Exception {
        WebView view = (WebView) Robolectric.buildActivity(WebViewActivity.class).setup().get().getWebView().getView();
        shadowOf(app).clearNextStartedActivities();
        // The app takes over both links instead of letting them load in the view.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://apps.dialmyapp.com/open?profile=Acme"));
        // Without callServiceName, the started intent has sendEndCall false.
        assertFalse(shadowOf(app).getNextStartedActivity().getBooleanExtra("sendEndCall", true));
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                "https://apps.dialmyapp.com/open?profile=Acme&callServiceName=care&callId=42"));
        ViewProfileActivity screen = openByName(shadowOf(app).getNextStartedActivity());
        assertEquals(page, loaded(screen));
        // The end-call notice is sent in the background, so it is awaited. serviceName comes from
        // callServiceName and callerId from callId.
        StubServer.Req notice = await(() -> server.received("/integration/endCall").isEmpty() ? null : server.received("/integration/endCall").get(0));
        assertEquals("care", notice.json().get("serviceName").getAsString());
        assertEquals("42", notice.json().get("callerId").getAsString());
    }

    @Test
    public void profileOpenedByNameLoadsItsPageAndAnswersPlugins() throws Exception {
        ViewProfileActivity screen = openByName();
        assertEquals(page, loaded(screen));
        // The profile page's own URL may use the plugin bridge.
        assertTrue(screen.getWebView().getPluginManager().shouldAllowBridgeAccess(page));

        String other = host + "/assets/lucy/other.html";
        Cb cb = exec(screen, "openLink", "[\"" + other + "\", false, \"Acme Care\", false, false]");
        assertEquals(PluginResult.Status.OK.ordinal(), cb.result.getStatus());
        assertEquals(other, loaded(screen));
        // The third openLink argument becomes the action bar title.
        assertEquals("Acme Care", screen.getActionBar().getTitle());
        assertEquals(PluginResult.Status.OK.ordinal(), exec(screen, "deviceReady", "[]").result.getStatus());

        // a name the server does not know: the loading screen closes, nothing opens
        Activity load = Robolectric.buildActivity(LoadProfileActivity.class, new Intent().putExtra("profile", "Nadie SA")).create().get();
        // The loading screen finishes on its own; await returns it once it is finishing.
        assertNotNull(await(() -> load.isFinishing() ? load : null));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void openProfileAnswersEachCall() throws Exception {
        ViewProfileActivity screen = openByName();
        // Two rounds show that the plugin also answers a second call.
        for (int i = 0; i < 2; i++) {
            Cb cb = exec(screen, "openProfile", "[\"Acme\"]");
            assertEquals(PluginResult.Status.OK.ordinal(), cb.result.getStatus());
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(ViewProfileActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(page, opened.getStringExtra("url"));
        }
        // An unknown profile opens nothing.
        exec(screen, "openProfile", "[\"Nobody\"]");
        assertNull(shadowOf(app).getNextStartedActivity());
        // The plugin must not stay registered on EventBus after the calls.
        assertFalse(EventBus.getDefault().isRegistered(screen.getWebView().getPluginManager().getPlugin("UiPlugin")));
    }

    @Test
    public void addressPickerHandsCoordinatesToPage() throws Exception {
        ViewProfileActivity screen = openByName();
        Cb cb = exec(screen, "startActivity", "[{\"class\":\"" + MapsActivity.class.getName() + "\",\"extras\":{\"map-button-border-width\":3}}]");
        // No result yet: the page is answered only when the picker returns.
        assertNull(cb.result);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        location.setLocationEnabled(true);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), started.getComponent().getClassName());
        // with location off the picker first asks for it, in its built-in colors where the page gave none
        location.setLocationEnabled(false);
        MapsActivity asking = Robolectric.buildActivity(MapsActivity.class, started).setup().get();
        idle(0);
        // The prompt fragment has a view, so it was shown.
        assertNotNull(asking.getSupportFragmentManager().findFragmentByTag("noLocationAccess").getView());
        location.setLocationEnabled(true);
        final MapsActivity picker = Robolectric.buildActivity(MapsActivity.class, started).setup().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.45);
        fix.setLongitude(-70.66);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.simulateLocation(fix);

        // The editor appears once the simulated fix arrives.
        FragmentEditAddress editor = await(() -> (FragmentEditAddress) picker.getSupportFragmentManager().findFragmentById(android.R.id.content));
        Drawable send = editor.getView().findViewById(R.id.fragment_edit_address_send_location).getBackground().getCurrent();
        // The page's map-button-border-width of 3 reaches the send button's stroke.
        assertEquals(3, (int) ReflectionHelpers.getField(send.getConstantState(), "mStrokeWidth"));
        ((EditText) editor.getView().findViewById(R.id.fragment_edit_address_edittext_number)).setText("742");
        editor.getView().findViewById(R.id.fragment_edit_address_send_location).performClick();
        idle(0);

        assertEquals(PluginResult.Status.OK.ordinal(), cb.result.getStatus());
        JSONObject coordinates = new JSONObject(cb.result.getMessage());
        assertEquals(-33.45, coordinates.getDouble("lat"), 1e-9);
        assertEquals(-70.66, coordinates.getDouble("lon"), 1e-9);
        assertEquals("742", coordinates.getString("number"));
        // The picker closes after sending.
        assertTrue(picker.isFinishing());
    }

    /** A push as the host's script hands it on: the message in "data" as an escaped JSON string. */
    private void push(String message) throws Exception {
        // DmaNsModule gets the whole push as a JSON string, with the message under "data".
        new DmaNsModule().onMessageReceived(app, new JSONObject().put("data", message).toString());
        idle(0);
    }

    /** The screen the posted notification opens when tapped, once it is that screen. */
    private <A extends WebViewActivity> A notified(Class<A> screen) throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return await(() -> {
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                Intent tap = shadowOf(n.contentIntent).getSavedIntent();
                if (screen.getName().equals(tap.getComponent().getClassName())) return show(screen, tap);
            }
            return null;
        });
    }

    @Test
    public void pushesReachScreensInboxAndProfiles() throws Exception {
        openByName();
        // invalid JSON is dropped, not even kept as the latest payload
        new DmaNsModule().onMessageReceived(app, "{\"data\":\"{\\\"type\\\":");
        idle(0);
        // Nothing is stored for a push that cannot be parsed.
        assertNull(dma.getPreferences().getString("dma_latest_push_payload"));
        push("{\"type\":\"popup\",\"from\":\"Acme\",\"text\":\"Hello\"}");
        PopupActivity popup = show(PopupActivity.class, await(() -> shadowOf(app).getNextStartedActivity()));
        // The popup loads the profile page with noOpenEvent=true added.
        assertEquals(page + "&noOpenEvent=true", loaded(popup));

        String news = host + "/assets/lucy/news.html?id=7";
        push("{\"type\":\"notification\",\"from\":\"Acme\",\"text\":\"News\",\"url\":\"" + news + "\"}");
        // Tapping the notification loads the push's url.
        assertEquals(news, loaded(notified(PopupActivity.class)));
        // two unread messages of one company: the tap opens its chat
        push("{\"type\":\"chat\",\"from\":\"Acme\",\"text\":\"Hi again\"}");
        ViewChatActivity chat = notified(ViewChatActivity.class);
        assertEquals(page, loaded(chat));
        assertTrue(chat.platformConnector.sharedProps.getBoolean("openChat"));
        // Three messages from Acme: the popup, the notification and the chat.
        assertEquals(3, dma.get(MessageManager.class).getJSON("Acme").getMessages().length());
    }

    @Test
    public void notificationsShownWithoutTheirBannerOrCompany() throws Exception {
        server.addProfile("{\"profile\":\"Bank\"}");
        CompanyProfileManager profiles = dma.get(CompanyProfileManager.class);
        profiles.getProfile("Acme", true, ITypedCallback.NOOP);
        profiles.getProfile("Bank", true, ITypedCallback.NOOP);
        // await waits for a non-null value, so false is mapped to null to keep waiting.
        await(() -> profiles.getProfile("Acme") != null && profiles.getProfile("Bank") != null ? true : null);
        // a banner that cannot be loaded: the notification is posted without it
        push("{\"type\":\"notification\",\"from\":\"Acme\",\"text\":\"News\",\"banner_url\":\"" + host + "/assets/lucy/none.png\"}");
        assertNotNull(notified(PopupActivity.class));
        // the unread message's company is gone: the next message still shows
        profiles.removeCompany("Acme");
        push("{\"type\":\"popup\",\"from\":\"Bank\",\"text\":\"Hello\"}");
        // The Bank popup still starts a screen.
        assertNotNull(await(() -> shadowOf(app).getNextStartedActivity()));
    }

    @Test
    public void pageOpensLinkWebViewAndAboutScreens() throws Exception {
        ViewProfileActivity screen = openByName();
        String link = host + "/assets/lucy/terms.html";
        exec(screen, "openLink", "[\"" + link + "\", false, \"Acme\", true, false]");
        // With these openLink arguments, the link opens in NotificationActivity, titled by the
        // third argument.
        NotificationActivity linked = show(NotificationActivity.class, shadowOf(app).getNextStartedActivity());
        assertEquals(link, loaded(linked));
        assertEquals("Acme", linked.getTitle());

        exec(screen, "openWebView", "[\"" + link + "\"]");
        Activity viewer = Robolectric.buildActivity(SimpleWebViewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // SimpleWebViewActivity's WebView is the content view's only child.
        assertEquals(link, shadowOf((WebView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl());

        exec(screen, "showAppAbout", "[\"Acme Care\"]");
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Acme Care", shadowOf(about).getTitle());
        // The about dialog's version text includes the build.
        assertTrue(((TextView) about.findViewById(R.id.version)).getText().toString().contains("(build: "));
    }

    @Test
    public void incomingCallAndHuaweiScreensLoadTheirPages() throws Exception {
        // nothing in the SDK starts the incoming-call screen (a ringing call opens OutgoingCallActivity)
        IncomingCallActivity call = Robolectric.buildActivity(IncomingCallActivity.class, new Intent(app, IncomingCallActivity.class)
                .putExtra("url", page).putExtra("contact_point", "+56226000000").putExtra("profile json", "Acme")).setup().get();
        assertEquals(page, loaded(call));
        assertEquals("+56226000000", call.platformConnector.sharedProps.getString("incomingNumber"));
        // The incoming-call screen holds a wake lock while shown.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        HuaweiIsraelActivity huawei = Robolectric.buildActivity(HuaweiIsraelActivity.class, new Intent(app, HuaweiIsraelActivity.class)).setup().get();
        // The Huawei screen loads the "HUAWEI Israel" profile page over http, with no url in its
        // intent.
        assertEquals("http://" + StubServer.API + ":" + server.getPort() + "/assets/lucy/standard.html?profile=HUAWEI Israel", loaded(huawei));
        // Its action bar is hidden.
        assertFalse(huawei.getActionBar().isShowing());
    }
}
