package org.fenberex.dialmyapp.util;

import static org.fenberex.dialmyapp.company.CompanyDataTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.CheckBox;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import com.pelmeria.DmaNsModule;

import org.fenberex.dialmyapp.activities.LaunchTransparentActivity;
import org.fenberex.dialmyapp.activities.LoadProfileActivity;
import org.fenberex.dialmyapp.activities.NotificationActivity;
import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.api.Interceptor;
import org.fenberex.dialmyapp.app.AppReceiver;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.DialMyAppComponent;
import org.fenberex.dialmyapp.app.DiscoveryManager;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.app.IntercommunicationWorkHelper;
import org.fenberex.dialmyapp.app.OnAirManager;
import org.fenberex.dialmyapp.app.PhoneUpdateReceiver;
import org.fenberex.dialmyapp.app.WakeUpServiceJob;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.services.SubsystemFinishedEvent;
import org.fenberex.dialmyapp.stub.StubSdk;
import org.fenberex.dialmyapp.stub.StubServer;
import org.fenberex.dialmyapp.userdata.UserDataManager;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/** Sibling apps that embed the SDK (SIBLING installed, GONE no longer), the host's JavaScript (DmaNsModule), vendor quirks. */
@RunWith(RobolectricTestRunner.class)
public class OtherAppsAndDeviceTest {
    /**
     * DATA is the extra key that carries every intercommunication message.
     */
    private static final String SIBLING = "cl.other.app", GONE = "cl.gone.app", NUMBER = "+56226000000", DATA = "INTERCOMMUNICATION_DATA";
    private static final String MIUI = "com.miui.securitycenter", EDITOR = "miui.intent.action.APP_PERM_EDITOR";
    private final DmaNsModule host = new DmaNsModule();
    /** Runs the jobs; stopped after each test, so that no job of this app runs on in a later test. */
    private final ExecutorService jobs = Executors.newSingleThreadExecutor();
    private StubServer server;
    private Application app;
    private BaseApplication dma;

    /**
     * EventBus delivers on the posting thread by default, so the names list is synchronized for
     * the test thread that reads it.
     */
    public static class Finished {
        final List<String> names = Collections.synchronizedList(new ArrayList<>());

        @Subscribe
        public void on(SubsystemFinishedEvent event) {
            names.add(event.getSubsystemName());
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // jobs run off the main thread, as on a device
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(jobs).build());
        server = new StubServer(0, null);
        StubSdk.pointAt(app, server.getPort());
        // Only SIBLING gets a receiver for the intercommunication action. GONE has none, so the
        // SDK can find only SIBLING installed.
        ComponentName sibling = new ComponentName(SIBLING, PhoneUpdateReceiver.class.getName());
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(sibling);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(sibling, new IntentFilter(PhoneUpdateReceiver.ACTION_INTERCOMMUNICATION));
        dma = InjectingRef.getApplicationInstance(app);
    }

    @After
    public void tearDown() {
        server.close();
        jobs.shutdownNow();
    }

    private void deliver(String action, String extra, String value) {
        // The broadcast is limited to our own package, so it reaches only our receivers.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra(extra, value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A sibling's message to our receiver. */
    private void receive(String from, String command, String body) {
        // body is inserted as raw JSON text, so it must be valid JSON, for example "{}".
        deliver(PhoneUpdateReceiver.ACTION_INTERCOMMUNICATION, DATA,
                "{\"packagename\":\"" + from + "\",\"version\":\"1\",\"command\":\"" + command + "\",\"commandBody\":" + body + "}");
    }

    /** The bodies we sent to an app's receiver with this command. */
    private List<JSONObject> sent(String to, String command) {
        List<JSONObject> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Only explicit broadcasts to that app's package are counted.
            if (intent.getComponent() == null || !to.equals(intent.getComponent().getPackageName())) continue;
            try {
                JSONObject json = new JSONObject(intent.getStringExtra(DATA));
                if (command.equals(json.getString("command"))) sent.add(json.getJSONObject("commandBody"));
            } catch (JSONException e) {
                // A broadcast to that app whose data is not JSON fails the test.
                throw new AssertionError(e);
            }
        }
        return sent;
    }

    /** The siblings' data as kept. (Robolectric hands what we send to a sibling's receiver to ours too: ours left out.) */
    private Map<String, JSONObject> kept() throws JSONException {
        JSONArray all = IntercommunicationHelper.readSharedPhoneUpdateData(app, true, true);
        Map<String, JSONObject> kept = new HashMap<>();
        // Keyed by dmaPackage, so a later entry for the same package replaces an earlier one.
        for (int i = 0; i < all.length(); i++) kept.put(all.getJSONObject(i).getString("dmaPackage"), all.getJSONObject(i));
        kept.remove(app.getPackageName());
        return kept;
    }

    @Test
    public void phoneDataSharedWithSiblingsBothWays() throws Exception {
        // the app's version is read off the main thread just after the start
        waitFor(() -> "1.0".equals(dma.get(DiscoveryManager.class).getAppVersion()));
        dma.get(UserDataManager.class).trySendUpdate(true);
        waitFor(() -> !sent(SIBLING, "COMMAND_SHARE_PHONE_UPDATE").isEmpty());
        assertEquals("1.0", sent(SIBLING, "COMMAND_SHARE_PHONE_UPDATE").get(0).getString("apkVerionName"));

        receive(SIBLING, "COMMAND_SHARE_PHONE_UPDATE", "{\"imei\":\"111\",\"buildInfo\":{\"serial\":\"S1\"}}");
        receive(GONE, "COMMAND_SHARE_PHONE_UPDATE", "{\"imei\":\"222\",\"buildInfo\":{\"serial\":\"S2\"}}");
        Map<String, JSONObject> kept = kept();
        // phoneId joins imei and serial with "_": "111" and "S1" give "111_S1".
        assertEquals("111_S1", kept.get(SIBLING).getString("phoneId"));
        assertTrue(kept.get(SIBLING).getBoolean("active"));
        // GONE has no receiver, so its entry is kept but marked inactive.
        assertFalse(kept.get(GONE).getBoolean("active"));
        kept();
        // After two reads exactly one ping has gone out, so an inactive app is not pinged on every
        // read.
        assertEquals(1, sent(GONE, "COMMAND_PING_APP").size());
        receive(GONE, "COMMAND_PING_APP_RESPONSE", "{\"imei\":\"333\",\"buildInfo\":{\"serial\":\"S3\"}}");
        // The ping response refreshes the kept phoneId.
        assertEquals("333_S3", kept().get(GONE).getString("phoneId"));

        receive(SIBLING, "COMMAND_NEW_APP_INSTALLED", "{}");
        receive(SIBLING, "COMMAND_PING_APP", "{}");
        // A new install triggers a second share, and a ping gets exactly one response.
        assertEquals(2, sent(SIBLING, "COMMAND_SHARE_PHONE_UPDATE").size());
        assertEquals(1, sent(SIBLING, "COMMAND_PING_APP_RESPONSE").size());

        deliver(PhoneUpdateReceiver.ACTION_UPDATE_PN, "phone_number", "+56961234567");
        assertEquals("+56961234567", dma.get(PhoneManager.class).getOwnNumber());
        deliver(PhoneUpdateReceiver.ACTION_INTERCOMMUNICATION, DATA, "{not json");
        // Data that is not JSON is dropped, and both entries remain.
        assertEquals(2, kept().size());

        // our report carries what the siblings shared
        dma.get(UserDataManager.class).trySendUpdate(true);
        waitFor(() -> server.received("/phone.userdata").size() >= 2);
        // get(1) is the second report, the one sent after the siblings' data arrived.
        assertTrue(server.received("/phone.userdata").get(1).json().get(IntercommunicationHelper.SHARED_PHONE_UPDATE_DATA).toString().contains("111_S1"));
        // our first start is announced, a later one is not
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        InjectingRef.defineApplication(app, DialMyAppComponent.class, app.getPackageName());
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        assertEquals(1, sent(SIBLING, "COMMAND_NEW_APP_INSTALLED").size());
    }

    private Intent opened() {
        return shadowOf(app).getNextStartedActivity();
    }

    private Intent dial() {
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, NUMBER));
        shadowOf(Looper.getMainLooper()).idle();
        return opened();
    }

    /**
     * event_time is in milliseconds, minus age. event(61000) is 61 s old, just past the one-minute
     * window.
     */
    private static String event(long age) {
        return "{\"phone_number\":\"" + NUMBER + "\",\"event_time\":\"" + (System.currentTimeMillis() - age) + "\"}";
    }

    @Test
    public void callEventsGoBothWaysAndQuietOurCallsAndPushes() throws Exception {
        // our interception is told by IntercommunicationWorkHelper's job, a call continued from a page by CallReceiver
        WakeUpServiceJob.scheduleJobOnceWorkManager(IntercommunicationWorkHelper.TAG + "_1", IntercommunicationHelper.getWorkExtras(NUMBER), app);
        waitFor(() -> !sent(SIBLING, "COMMAND_CALL_INTERCEPTION").isEmpty());
        DMAController.setCustomInterceptionNumbers(app, Collections.singletonMap(NUMBER, new Interceptor(new Intent("org.example.CARE"), null)));
        // the call starts after the page's delay, in seconds
        dma.get(PhoneManager.class).callNumber(NUMBER, false, false, true, 1);
        // The page's delay is 1 s. At 900 ms nothing has started, and the next 100 ms reaches 1000
        // ms, when the call starts.
        shadowOf(Looper.getMainLooper()).idleFor(900, TimeUnit.MILLISECONDS);
        assertNull(opened());
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        assertEquals(Intent.ACTION_CALL, opened().getAction());
        // A call placed by us is not intercepted, and the sibling is told to continue it.
        assertNull(dial());
        assertEquals(NUMBER, sent(SIBLING, "COMMAND_CONTINUE_CALL").get(0).getString("phone_number"));

        // a sibling's continue-call keeps our interceptor quiet for 10 s, its interception our pushes for a minute
        receive(SIBLING, "COMMAND_CONTINUE_CALL", event(0));
        // A fresh continue-call quiets the interceptor, while a 61 s old one no longer does.
        assertNull(dial());
        receive(SIBLING, "COMMAND_CONTINUE_CALL", event(61000));
        assertEquals("org.example.CARE", dial().getAction());
        String push = "{\"dma_library_data\":{\"DMA_TEST_KEY\":\"on\"}}";
        receive(SIBLING, "COMMAND_CALL_INTERCEPTION", event(0));
        host.onMessageReceived(app, push);
        // The push is ignored for a minute after a sibling's interception. Once the interception
        // is 61 s old, the push is applied.
        assertNull(dma.getPreferences().getString("DMA_TEST_KEY"));
        receive(SIBLING, "COMMAND_CALL_INTERCEPTION", event(61000));
        host.onMessageReceived(app, push);
        assertEquals("on", dma.getPreferences().getString("DMA_TEST_KEY"));
        Robolectric.buildActivity(LoadProfileActivity.class, new Intent().putExtra("source", Intent.ACTION_NEW_OUTGOING_CALL)).create();
        // The load screen tells siblings where it was opened from.
        assertEquals(Intent.ACTION_NEW_OUTGOING_CALL, sent(SIBLING, "COMMAND_PROFILE_OPENED").get(0).getString("source_of_opening"));
        receive(SIBLING, "COMMAND_PROFILE_OPENED", "{\"source_of_opening\":\"push\"}");
        // A sibling's PROFILE_OPENED is stored in shared preferences named after the command.
        assertEquals("push", app.getSharedPreferences("COMMAND_PROFILE_OPENED", Context.MODE_PRIVATE).getString("source_of_opening", null));

        // OnAirManager: waiting callbacks run once a screen of ours was shown
        dma.get(OnAirManager.class).whenOnAir(() -> dma.getPreferences().putBoolean("ran", true));
        Robolectric.buildActivity(NotificationActivity.class).setup();
        assertTrue(dma.getPreferences().getBoolean("ran", false));
    }

    @Test
    public void removedAppReachesItsReceiverThroughAJob() throws Exception {
        // a broadcast handed to a job keeps its data, the removed app's package
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("dma_use_job_for_receiver", true).commit();
        new AppReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + GONE)));
        // Releases only the enqueued job tagged with the removal action.
        for (WorkInfo job : WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()) {
            if (job.getTags().toString().contains(Intent.ACTION_PACKAGE_REMOVED)) WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(job.getId());
        }
        // The job has run with the right package when this log line appears.
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.endsWith("packageNameRemoved: " + GONE)));
    }

    /** A vendor screen the device has. */
    private void screen(String pkg, String cls, String action) {
        // CATEGORY_DEFAULT is needed because implicit intents resolve only to activities whose
        // filters have it. The action "none" serves screens reached by component.
        ComponentName screen = new ComponentName(pkg, cls);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(screen);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(screen, filter);
    }

    @Test
    public void hostOpensAutoStartAndOverlayScreensOnce() {
        // With no vendor screen installed, nothing opens. Once one is installed it opens once, and
        // never again after that.
        host.tryRequestAutoStart(app);
        assertNull(opened());
        screen(MIUI, "com.miui.permcenter.autostart.AutoStartManagementActivity", "none");
        host.tryRequestAutoStart(app);
        assertEquals(MIUI, opened().getComponent().getPackageName());
        host.tryRequestAutoStart(app);
        assertNull(opened());

        host.requestOverlay(app);
        // The overlay settings screen opens only while drawing over other apps is not granted.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened().getAction());
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(host.isOverlayGranted(app));
        host.requestOverlay(app);
        assertNull(opened());
    }

    @Test
    public void hostConsentCustomDataNumberAndPushes() throws Exception {
        host.setIsProminentAccepted(app, false);
        assertFalse(host.isProminentAccepted(app));
        Finished finished = new Finished();
        // Registered before the update, so the finished event cannot be missed.
        EventBus.getDefault().register(finished);
        dma.get(UserDataManager.class).trySendUpdate(true);
        waitFor(() -> finished.names.contains(UserDataManager.NAME));
        EventBus.getDefault().unregister(finished);
        // Without consent the update still finishes, but nothing is sent.
        assertTrue(server.received("/phone.userdata").isEmpty());

        host.setIsProminentAccepted(app, true);
        host.setCustomAppData(app, "{\"plan\":\"gold\"}");
        // Data that does not parse is ignored, and "gold" is kept.
        host.setCustomAppData(app, "{plan:");
        dma.get(UserDataManager.class).trySendUpdate(true);
        waitFor(() -> !server.received("/phone.userdata").isEmpty());
        assertEquals("gold", server.received("/phone.userdata").get(0).json().getAsJsonObject("customAppData").get("plan").getAsString());

        host.setVerifiedNumber(app, "+56 9 6123 4567");
        // The rejected number leaves the stored one unchanged.
        assertThrows(IllegalArgumentException.class, () -> host.setVerifiedNumber(app, "12"));
        assertEquals("+56961234567", host.getVerifiedNumber(app));

        // as the host hands a push over: its nested JSON escaped into a string
        host.onMessageReceived(app, "{\"dma_library_data\":\"{\\\"DMA_USE_OPT_FEATURE\\\":true,\\\"DMA_AVISO\\\":\\\"Activa tu \\\\\\\"Pasaporte\\\\\\\" hoy\\\"}\"}");
        assertTrue(dma.getPreferences().getBoolean("DMA_USE_OPT_FEATURE", false));
        // The push's nested JSON is unescaped twice: first the string, then the quotes inside it.
        assertEquals("Activa tu \"Pasaporte\" hoy", dma.getPreferences().getString("DMA_AVISO"));
        host.onTokenRefresh(app, "token-1");
        waitFor(() -> !server.received("/frontier-api/pushes/firebase/subscribe").isEmpty());
        // The refreshed token is sent as userId.
        assertEquals("token-1", server.received("/frontier-api/pushes/firebase/subscribe").get(0).json().get("userId").getAsString());
    }

    /** Starts the background-start probe and lets its 3 s pass; the probe screen opens only when run is set. */
    private void probe(XiaomiUtils xiaomi, boolean run, XiaomiUtils.OnCheckRunFromBgListener listener) {
        xiaomi.startCheckingWithAttempts(app, listener);
        Intent probe = opened();
        assertEquals(LaunchTransparentActivity.class.getName(), probe.getComponent().getClassName());
        // When run is false the probe screen never starts, which counts as a blocked background
        // start.
        if (run) Robolectric.buildActivity(LaunchTransparentActivity.class, probe).create();
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
    }

    @Test
    public void xiaomiPermissionsAndBackgroundStartBlockedThreeTimes() {
        screen(MIUI, "com.miui.permcenter.autostart.AutoStartManagementActivity", "none");
        screen(MIUI, "com.miui.permcenter.permissions.PermissionsEditorActivity", EDITOR);
        host.requestXiaomiPermissions(app);
        // Nothing opens until the manufacturer is Xiaomi.
        assertNull(opened());
        ShadowBuild.setManufacturer("Xiaomi");
        // the host asks once for MIUI's permission screen, which allows the restriction notification
        host.requestXiaomiPermissions(app);
        assertEquals(app.getPackageName(), opened().getStringExtra("extra_pkgname"));
        host.requestXiaomiPermissions(app);
        assertNull(opened());
        XiaomiUtils xiaomi = XiaomiUtils.newInstance(app);
        assertTrue(xiaomi.isAllowedDisplayRestrictionDetectedNotification(app));
        // The permission is granted so that the restriction notification can be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        int[] detected = new int[1];
        XiaomiUtils.OnCheckRunFromBgListener notify = () -> {
            detected[0]++;
            xiaomi.showNotificationXiaomiRestriction(app, false);
        };
        probe(xiaomi, true, notify);
        probe(xiaomi, false, notify);
        probe(xiaomi, false, notify);
        // One run probe and then two blocked ones do not report yet. Only the third blocked probe
        // in a row does.
        assertEquals(0, detected[0]);
        probe(xiaomi, false, notify);
        assertEquals(1, detected[0]);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Notification 62 opens MIUI's permission editor.
        assertEquals(EDITOR, shadowOf(shadowOf(notifications).getNotification(62).contentIntent).getSavedIntent().getAction());
    }

    /** SDK 23's android-all is not available here: the API 23 path runs on SDK 35 with SDK_INT set to 23. */
    @Test
    public void huaweiProtectedAppsAlertUpToApi23UntilDeclined() {
        screen("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity", "none");
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // Up to SDK_INT 23 only: at the real SDK level no alert shows.
        UtilsHuawei.handleProtectedAppsAlert(screen, "T", "Keep us running", "OK", "Never");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is restored in finally so that later tests see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            UtilsHuawei.handleProtectedAppsAlert(screen, "T", "Keep us running", "OK", "Never");
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Keep us running", shadowOf(alert).getMessage().toString());
            ((CheckBox) shadowOf(alert).getView()).setChecked(true);
            alert.dismiss();
            // The reset clears the latest dialog, so a null afterwards means no new dialog was
            // shown.
            ShadowAlertDialog.reset();
            UtilsHuawei.handleProtectedAppsAlert(screen, "T", "Keep us running", "OK", "Never");
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
