package org.fenberex.dialmyapp.webview;

import static org.fenberex.dialmyapp.company.CompanyDataTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.PluginResult;
import org.fenberex.dialmyapp.activities.NotificationActivity;
import org.fenberex.dialmyapp.api.Interceptor;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.services.LocationService;
import org.fenberex.dialmyapp.stub.StubSdk;
import org.fenberex.dialmyapp.stub.StubServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

/** Actions the page's JavaScript runs on PhonePlugin, ProfilePlugin and DebugPlugin of a notification screen. */
@RunWith(RobolectricTestRunner.class)
public class PagePluginsTest {
    /**
     * Matches the one phone in Acme's profile, so lookups by this number find Acme.
     */
    private static final String COMPANY = "+56226000000";
    /**
     * Captured when the test object is built, so tearDown can restore the default locale after a
     * plugin action changes it.
     */
    private final Locale locale = Locale.getDefault();
    private StubServer server;
    private Application app;
    private BaseApplication dma;
    private NotificationActivity page;
    private BlockingQueue<PluginResult> results;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        server = new StubServer(0, null);
        server.addProfile("{\"profile\":\"Acme\",\"phones\":[{\"phone\":\"" + COMPANY + "\"}]}", true);
        StubSdk.pointAt(app, server.getPort());
        // Set before the application instance is taken; getPhoneInfo reports it as the SIM's
        // countryISO.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("cl");
        dma = InjectingRef.getApplicationInstance(app);
        page = Robolectric.buildActivity(NotificationActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.close();
        Locale.setDefault(locale);
    }

    /** Runs an action as the page's JavaScript does; its results go to results. */
    private void exec(String plugin, String action, String args) throws Exception {
        // Each action gets a queue of its own, so next() never reads a result a subscription from
        // an earlier action sends later.
        BlockingQueue<PluginResult> queue = results = new LinkedBlockingQueue<>();
        page.getWebView().getPluginManager().getPlugin(plugin).execute(action, new CordovaArgs(new JSONArray(args)), new CallbackContext("1", page.getWebView()) {
            @Override
            public void sendPluginResult(PluginResult result) {
                super.sendPluginResult(result);
                queue.add(result);
            }
        });
    }

    private PluginResult next() throws Exception {
        // Read once, so the wait and the poll act on the same queue even if exec replaces results
        // meanwhile.
        BlockingQueue<PluginResult> queue = results;
        waitFor(() -> !queue.isEmpty());
        return queue.poll();
    }

    /** The action's answer as text, or "ERROR" for an error. */
    private String call(String plugin, String action, String args) throws Exception {
        exec(plugin, action, args);
        PluginResult result = next();
        // Any status other than OK is reduced to "ERROR".
        if (result.getStatus() != PluginResult.Status.OK.ordinal()) return "ERROR";
        // String results come back as plain text, without JSON quotes; all other types come back
        // as their encoded message.
        return result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage();
    }

    private Intent dial(String number) {
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        // Runs the broadcast's receivers before checking which activity they started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void phonePluginActions() throws Exception {
        assertEquals("cl", new JSONObject(call("PhonePlugin", "getPhoneInfo", "[]")).getJSONObject("sim").getString("countryISO"));
        exec("PhonePlugin", "subscribe", "[]");
        // The first result after subscribing carries the current call state; the ringing call
        // below produces the next one.
        assertTrue(next().getMessage().contains("\"state\""));
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, COMPANY);
        assertEquals(COMPANY, new JSONObject(next().getMessage()).getString("incomingNumber"));

        // numbers the page takes over: an app's screen, then emergency numbers to the location service
        String care = new Interceptor(new Intent("org.example.CARE"), null).toString();
        call("PhonePlugin", "setCustomInterceptors", "[[{\"phoneNumber\":\"600\",\"intent\":\"" + care + "\"}]]");
        assertEquals("org.example.CARE", dial("600").getAction());
        // Emergency numbers for "cl"; dialling one of them starts the location service instead of
        // an activity.
        call("PhonePlugin", "updateEmergencyPhones", "[[\"133\",\"131\"],\"cl\"]");
        dial("131");
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // An interceptor with no intent is rejected.
        assertEquals("ERROR", call("PhonePlugin", "setCustomInterceptors", "[[{\"phoneNumber\":\"700\"}]]"));
    }

    @Test
    public void soundsThatFailFreeThePlayerAndNearStaysOnEarpiece() throws Exception {
        String sounds = "[\"https://" + StubServer.API + ":" + server.getPort() + "/assets/lucy/";
        server.addWellknown("lucy/beep.mp3", "beep");
        exec("PhonePlugin", "playSound", sounds + "none.mp3\",true]"); // not on the server
        // loadingSound is a static flag; the next playSound only starts after the previous load
        // has settled.
        waitFor(() -> !PhonePlugin.loadingSound);
        exec("PhonePlugin", "playSound", sounds + "beep.mp3\",true]"); // the player cannot read it
        waitFor(() -> !PhonePlugin.loadingSound);

        // Each source now reports a 60000 ms duration and no preparation delay, so the next load
        // can play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5);
        SensorManager sensors = app.getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(proximity);
        exec("PhonePlugin", "playSound", sounds + "beep.mp3\",true]");
        waitFor(() -> !PhonePlugin.loadingSound);
        assertTrue(((PhonePlugin) page.getWebView().getPluginManager().getPlugin("PhonePlugin")).mediaPlayer.isPlaying());
        for (int i = 0; i < 2; i++) {
            // A value of 0, below the maximum range of 5, reads as near.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{0}).build());
        }
        assertFalse(app.getSystemService(AudioManager.class).isSpeakerphoneOn());
    }

    @Test
    public void profilePluginActions() throws Exception {
        // Profiles load asynchronously; until this phone is known, getByPhone would not find Acme.
        waitFor(() -> dma.get(CompanyProfileManager.class).getPhone(COMPANY) != null);
        assertTrue(call("ProfilePlugin", "getByPhone", "[\"" + COMPANY + "\"]").contains("\"profile\":\"Acme\""));
        exec("ProfilePlugin", "subscribe", "[\"Acme\"]");
        JSONObject subscribed = new JSONObject(next().getMessage());
        assertEquals("Acme", subscribed.getJSONObject("loaded").getString("profile"));
        assertEquals("Acme", subscribed.getJSONArray("profiles").getJSONObject(0).getString("profile"));

        call("ProfilePlugin", "setPrefs", "[\"DMA Start\",{\"seen\":1}]");
        call("ProfilePlugin", "setPrefs", "[\"DMA Start\",{\"lang\":\"es\"}]");
        // The second setPrefs merges into the first and keeps "seen" in its original order.
        assertEquals("{\"seen\":1,\"lang\":\"es\"}", call("ProfilePlugin", "getPrefs", "[\"DMA Start\"]"));
        // A lang set under "DMA Start" also becomes the app's dma_language preference.
        assertEquals("es", dma.getPreferences().getString("dma_language"));
        assertEquals("ERROR", call("ProfilePlugin", "setPrefs", "[\"Acme\",\"not an object\"]"));
        assertEquals("OK", call("ProfilePlugin", "clearOutgoingCallCounters", "[]"));
        for (String[] typed : new String[][]{{"Int", "3"}, {"Long", "5"}, {"Float", "1.5"}, {"Boolean", "true"}}) {
            call("ProfilePlugin", "setPrefsInFile", "[\"pageFile\",\"k\"," + typed[1] + ",\"" + typed[0] + "\"]");
            // Each type must round-trip to the same text it was written as.
            assertEquals(typed[1], call("ProfilePlugin", "getPrefsInFile", "[\"pageFile\",\"k\",\"" + typed[0] + "\"]"));
        }

        exec("ProfilePlugin", "askOverlayPermission", "[]");
        Intent settings = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // askOverlayPermission answers only once the settings screen returns a result.
        shadowOf(page).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals("ok", next().getStrMessage());
    }

    @Test
    public void debugPluginActions() throws Exception {
        call("DebugPlugin", "setISOCountryDebug", "[\"ar\"]");
        // Upper-cased with Locale.ROOT because the stored case is not fixed and the page's default
        // locale must not change the result.
        assertEquals("AR", call("DebugPlugin", "getISOCountryDebug", "[]").toUpperCase(Locale.ROOT));
        assertEquals("true", call("DebugPlugin", "getBuildConfig", "[\"SEND_PRIVATE_INFO\"]"));
        // An unknown field gives an empty string, not an error.
        assertEquals("", call("DebugPlugin", "getBuildConfig", "[\"NO_SUCH_FIELD\"]"));
        call("DebugPlugin", "useDraftProfiles", "[true]");
        assertEquals("true", call("DebugPlugin", "getProfileVersionToUsePref", "[]"));
        call("DebugPlugin", "setUserPhoneNumber", "[\"+56961234567\"]");
        assertEquals("+56961234567", dma.get(PhoneManager.class).getOwnNumber());

        for (String action : new String[]{"forgetMe", "sendPhoneUpdate", "sendConfigDataManagerUpdate", "sendWellknownUpdate"}) {
            call("DebugPlugin", action, "[]");
        }
        for (String path : new String[]{"/phone.debug", "/phone.userdata", "/phone.config", "/wellknown/update"}) {
            // These requests go out asynchronously, so this waits for each path in turn.
            waitFor(() -> !server.received(path).isEmpty());
        }
        assertEquals("forgetMe", new JSONObject(server.received("/phone.debug").get(0).body).getString("action"));
    }
}
