package org.fenberex.dialmyapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.work.testing.WorkManagerTestInitHelper;

import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.fragments.FragmentEditAddress;
import org.fenberex.dialmyapp.messages.GCMManager;
import org.fenberex.dialmyapp.stub.StubSdk;
import org.fenberex.dialmyapp.stub.StubServer;
import org.fenberex.dialmyapp.webview.R;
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
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private StubServer server;
    private Application app;
    private String host, page;

    /** Keeps the first result a plugin sends. */
    static class Cb extends CallbackContext {
        PluginResult result;

        Cb(CordovaWebView webView) {
            super("cb", webView);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            if (result == null) result = pluginResult;
            super.sendPluginResult(pluginResult);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        server = new StubServer(0, null);
        server.addProfile("{\"profile\":\"Acme\"}");
        StubSdk.pointAt(app, server.getPort());
        // a device names its SIM's operator (Robolectric answers null)
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperatorName("Movistar");
        host = "https://" + StubServer.API + ":" + server.getPort();
        page = host + "/assets/lucy/standard.html?profile=Acme";
        idle(10);
        assertNotNull(InjectingRef.getApplicationInstance(app));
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
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            T value = what.call();
            if (value != null) return value;
        }
        return null;
    }

    private <A extends WebViewActivity> A show(Class<A> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        A shown = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(app).clearNextStartedActivities();
        return shown;
    }

    private static String loaded(WebViewActivity screen) {
        return shadowOf((WebView) screen.getWebView().getView()).getLastLoadedUrl();
    }

    private Cb exec(WebViewActivity screen, String action, String args) throws Exception {
        Cb cb = new Cb(screen.getWebView());
        CordovaPlugin ui = screen.getWebView().getPluginManager().getPlugin("UiPlugin");
        assertTrue(ui.execute(action, new CordovaArgs(new JSONArray(args)), cb));
        idle(0);
        return cb;
    }

    /** A link to the profile by name, as the web view hands it on (LoadProfileActivity with "profile"). */
    private ViewProfileActivity openByName() throws Exception {
        Robolectric.buildActivity(LoadProfileActivity.class, new Intent(app, LoadProfileActivity.class).putExtra("profile", "Acme")).create();
        return show(ViewProfileActivity.class, await(() -> shadowOf(app).getNextStartedActivity()));
    }

    @Test
    public void profileOpenedByNameLoadsItsPageAndAnswersPlugins() throws Exception {
        ViewProfileActivity screen = openByName();
        assertEquals(page, loaded(screen));
        assertTrue(screen.getWebView().getPluginManager().shouldAllowBridgeAccess(page));

        String other = host + "/assets/lucy/other.html";
        Cb cb = exec(screen, "openLink", "[\"" + other + "\", false, \"Acme Care\", false, false]");
        assertEquals(PluginResult.Status.OK.ordinal(), cb.result.getStatus());
        assertEquals(other, loaded(screen));
        assertEquals("Acme Care", screen.getActionBar().getTitle());
    }

    @Test
    public void openProfileAnswersEachCall() throws Exception {
        ViewProfileActivity screen = openByName();
        for (int i = 0; i < 2; i++) {
            Cb cb = exec(screen, "openProfile", "[\"Acme\"]");
            assertEquals(PluginResult.Status.OK.ordinal(), cb.result.getStatus());
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(ViewProfileActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(page, opened.getStringExtra("url"));
        }
        exec(screen, "openProfile", "[\"Nobody\"]");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(EventBus.getDefault().isRegistered(screen.getWebView().getPluginManager().getPlugin("UiPlugin")));
    }

    @Test
    public void addressPickerHandsCoordinatesToPage() throws Exception {
        ViewProfileActivity screen = openByName();
        Cb cb = exec(screen, "startActivity", "[{\"class\":\"" + MapsActivity.class.getName() + "\"}]");
        assertNull(cb.result);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        location.setLocationEnabled(true);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), started.getComponent().getClassName());
        final MapsActivity picker = Robolectric.buildActivity(MapsActivity.class, started).setup().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.45);
        fix.setLongitude(-70.66);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.simulateLocation(fix);

        FragmentEditAddress editor = await(() -> (FragmentEditAddress) picker.getSupportFragmentManager().findFragmentById(android.R.id.content));
        ((EditText) editor.getView().findViewById(R.id.fragment_edit_address_edittext_number)).setText("742");
        editor.getView().findViewById(R.id.fragment_edit_address_send_location).performClick();
        idle(0);

        assertEquals(PluginResult.Status.OK.ordinal(), cb.result.getStatus());
        JSONObject coordinates = new JSONObject(cb.result.getMessage());
        assertEquals(-33.45, coordinates.getDouble("lat"), 1e-9);
        assertEquals(-70.66, coordinates.getDouble("lon"), 1e-9);
        assertEquals("742", coordinates.getString("number"));
        assertTrue(picker.isFinishing());
    }

    private static Intent push(String json) throws Exception {
        return new Intent().putExtra("data", URLEncoder.encode(json, "UTF-8"));
    }

    @Test
    public void pushOpensPopupAndNotificationScreens() throws Exception {
        openByName();
        GCMManager gcm = InjectingRef.getApplicationInstance(app).get(GCMManager.class);
        gcm.onMessage(push("{\"type\":\"popup\",\"from\":\"Acme\",\"text\":\"Hello\"}"));
        PopupActivity popup = show(PopupActivity.class, await(() -> shadowOf(app).getNextStartedActivity()));
        assertEquals(page + "&noOpenEvent=true", loaded(popup));

        String news = host + "/assets/lucy/news.html?id=7";
        gcm.onMessage(push("{\"type\":\"notification\",\"from\":\"Acme\",\"text\":\"News\",\"url\":\"" + news + "\"}"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = await(() -> shadowOf(nm).getAllNotifications().isEmpty() ? null : shadowOf(nm).getAllNotifications());
        PopupActivity tapped = show(PopupActivity.class, shadowOf(posted.get(0).contentIntent).getSavedIntent());
        assertEquals(news, loaded(tapped));
    }
}
