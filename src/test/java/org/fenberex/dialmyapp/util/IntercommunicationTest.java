package org.fenberex.dialmyapp.util;

import static org.fenberex.dialmyapp.company.CompanyDataTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import com.pelmeria.DmaNsModule;

import org.fenberex.dialmyapp.activities.NotificationActivity;
import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.api.Interceptor;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.DiscoveryManager;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.app.IntercommunicationWorkHelper;
import org.fenberex.dialmyapp.app.OnAirManager;
import org.fenberex.dialmyapp.app.PhoneUpdateReceiver;
import org.fenberex.dialmyapp.app.WakeUpServiceJob;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.stub.StubSdk;
import org.fenberex.dialmyapp.stub.StubServer;
import org.fenberex.dialmyapp.userdata.UserDataManager;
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

/** Apps that embed the SDK talk through each other's PhoneUpdateReceiver; SIBLING is one installed beside us. */
@RunWith(RobolectricTestRunner.class)
public class IntercommunicationTest {
    private static final String SIBLING = "cl.other.app", GONE = "cl.gone.app", NUMBER = "+56226000000";
    private StubServer server;
    private Application app;
    private BaseApplication dma;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build());
        server = new StubServer(0, null);
        StubSdk.pointAt(app, server.getPort());
        ComponentName sibling = new ComponentName(SIBLING, PhoneUpdateReceiver.class.getName());
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(sibling);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(sibling, new IntentFilter(PhoneUpdateReceiver.ACTION_INTERCOMMUNICATION));
        dma = InjectingRef.getApplicationInstance(app);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** A broadcast to our receiver, as a sibling sends it. */
    private void deliver(String action, String extra, String value) {
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra(extra, value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void receive(String from, String command, String body) throws Exception {
        deliver(PhoneUpdateReceiver.ACTION_INTERCOMMUNICATION, "INTERCOMMUNICATION_DATA", new JSONObject().put("packagename", from)
                .put("version", "1").put("command", command).put("commandBody", new JSONObject(body)).toString());
    }

    /** What we sent to the app's receiver with this command, oldest first. */
    private List<JSONObject> sent(String to, String command) {
        List<JSONObject> sent = new ArrayList<>();
        try {
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if (intent.getComponent() != null && to.equals(intent.getComponent().getPackageName())) {
                    JSONObject json = new JSONObject(intent.getStringExtra("INTERCOMMUNICATION_DATA"));
                    assertEquals(app.getPackageName(), json.getString("packagename"));
                    if (command.equals(json.getString("command"))) sent.add(json.getJSONObject("commandBody"));
                }
            }
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return sent;
    }

    /**
     * The siblings' data as kept, by package. Robolectric hands a broadcast meant for a sibling's receiver to ours too (same
     * class), which then keeps our own data: left out.
     */
    private Map<String, JSONObject> kept(boolean ping) throws JSONException {
        JSONArray all = IntercommunicationHelper.readSharedPhoneUpdateData(app, true, ping);
        Map<String, JSONObject> kept = new HashMap<>();
        for (int i = 0; i < all.length(); i++) {
            String app = all.getJSONObject(i).getString("dmaPackage");
            if (!app.equals(this.app.getPackageName())) kept.put(app, all.getJSONObject(i));
        }
        return kept;
    }

    private static String now(long offset) {
        return "{\"phone_number\":\"" + NUMBER + "\",\"event_time\":\"" + (System.currentTimeMillis() + offset) + "\"}";
    }

    @Test
    public void phoneDataSharedBothWaysAndSiblingsPinged() throws Exception {
        dma.get(UserDataManager.class).trySendUpdate(true);
        waitFor(() -> !sent(SIBLING, "COMMAND_SHARE_PHONE_UPDATE").isEmpty());
        JSONObject ours = sent(SIBLING, "COMMAND_SHARE_PHONE_UPDATE").get(0);
        assertEquals("1.0", ours.getString("apkVerionName"));
        assertEquals(33, ours.getInt("targetSdkVersion"));
        assertEquals(1, server.received("/phone.userdata").size());

        receive(SIBLING, "COMMAND_SHARE_PHONE_UPDATE", "{\"imei\":\"111\",\"buildInfo\":{\"serial\":\"S1\"},\"me\":{\"number\":\"+56911111111\"}}");
        receive(GONE, "COMMAND_SHARE_PHONE_UPDATE", "{\"imei\":\"222\",\"buildInfo\":{\"serial\":\"S2\"}}");
        Map<String, JSONObject> kept = kept(true);
        assertEquals(2, kept.size());
        assertTrue(kept.get(SIBLING).getBoolean("active"));
        assertEquals("111_S1", kept.get(SIBLING).getString("phoneId"));
        assertEquals("+56911111111", kept.get(SIBLING).getJSONObject("me").getString("number"));
        assertFalse(kept.get(GONE).getBoolean("active"));
        // the app no longer installed is pinged once, again after it answered
        kept(true);
        assertEquals(1, sent(GONE, "COMMAND_PING_APP").size());
        receive(GONE, "COMMAND_PING_APP_RESPONSE", "{\"imei\":\"333\",\"buildInfo\":{\"serial\":\"S3\"}}");
        assertEquals("333_S3", kept(true).get(GONE).getString("phoneId"));
        assertEquals(2, sent(GONE, "COMMAND_PING_APP").size());

        // a newly installed app and a ping get our data
        receive(SIBLING, "COMMAND_NEW_APP_INSTALLED", "{}");
        receive(SIBLING, "COMMAND_PING_APP", "{}");
        assertEquals(2, sent(SIBLING, "COMMAND_SHARE_PHONE_UPDATE").size());
        assertEquals("1.0", sent(SIBLING, "COMMAND_PING_APP_RESPONSE").get(0).getString("apkVerionName"));

        // a number from a sibling; broken and unknown-version messages are dropped
        deliver(PhoneUpdateReceiver.ACTION_UPDATE_PN, "phone_number", "+56961234567");
        assertEquals("+56961234567", dma.get(PhoneManager.class).getOwnNumber());
        deliver(PhoneUpdateReceiver.ACTION_INTERCOMMUNICATION, "INTERCOMMUNICATION_DATA", "{not json");
        deliver(PhoneUpdateReceiver.ACTION_INTERCOMMUNICATION, "INTERCOMMUNICATION_DATA",
                "{\"packagename\":\"cl.new.app\",\"version\":\"2\",\"command\":\"COMMAND_SHARE_PHONE_UPDATE\",\"commandBody\":{}}");
        assertEquals(2, kept(false).size());
    }

    private void dial() {
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, NUMBER));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void callEventsGoBothWaysAndQuietOurCallsAndPushes() throws Exception {
        // our interception is told to the siblings by IntercommunicationWorkHelper's job
        WakeUpServiceJob.scheduleJobOnceWorkManager(IntercommunicationWorkHelper.TAG + "_1", IntercommunicationHelper.getWorkExtras(NUMBER), app);
        waitFor(() -> !sent(SIBLING, "COMMAND_CALL_INTERCEPTION").isEmpty());
        assertEquals(NUMBER, sent(SIBLING, "COMMAND_CALL_INTERCEPTION").get(0).getString("phone_number"));

        // a call placed from a page continues the intercepted one: the siblings are told
        DMAController.setCustomInterceptionNumbers(app, Collections.singletonMap(NUMBER, new Interceptor(new Intent("org.example.CARE"), null)));
        dma.get(PhoneManager.class).callNumber(NUMBER, false, false, true, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_CALL, shadowOf(app).getNextStartedActivity().getAction());
        dial();
        assertEquals(NUMBER, sent(SIBLING, "COMMAND_CONTINUE_CALL").get(0).getString("phone_number"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // a sibling's fresh continue-call keeps our interceptor quiet, an old one does not
        receive(SIBLING, "COMMAND_CONTINUE_CALL", now(0));
        dial();
        assertNull(shadowOf(app).getNextStartedActivity());
        receive(SIBLING, "COMMAND_CONTINUE_CALL", now(-61000));
        dial();
        assertEquals("org.example.CARE", shadowOf(app).getNextStartedActivity().getAction());

        // pushes are dropped for a minute after a sibling's interception
        String push = "{\"dma_library_data\":{\"DMA_TEST_KEY\":\"on\"}}";
        receive(SIBLING, "COMMAND_CALL_INTERCEPTION", now(0));
        new DmaNsModule().onMessageReceived(app, push);
        assertNull(dma.getPreferences().getString("DMA_TEST_KEY"));
        receive(SIBLING, "COMMAND_CALL_INTERCEPTION", now(-61000));
        new DmaNsModule().onMessageReceived(app, push);
        assertEquals("on", dma.getPreferences().getString("DMA_TEST_KEY"));

        receive(SIBLING, "COMMAND_PROFILE_OPENED", "{\"source_of_opening\":\"push\",\"event_time\":\"5\"}");
        assertEquals("push", app.getSharedPreferences("COMMAND_PROFILE_OPENED", Context.MODE_PRIVATE).getString("source_of_opening", null));

        // switched off by the server's setting, nothing is kept
        dma.getPreferences().putBoolean("DMA_INTERCOMMUNICATION_ENABLED", false);
        receive(SIBLING, "COMMAND_PROFILE_OPENED", "{\"source_of_opening\":\"link\"}");
        assertEquals("push", app.getSharedPreferences("COMMAND_PROFILE_OPENED", Context.MODE_PRIVATE).getString("source_of_opening", null));
    }

    /** The discovery broadcast of another app is answered with our capabilities, on air once a screen was shown. */
    private Bundle discover() {
        Bundle[] answer = new Bundle[1];
        Bundle other = new Bundle();
        other.putString(DiscoveryManager.PACKAGE, SIBLING);
        app.sendOrderedBroadcast(new Intent(DiscoveryManager.ORG_MBTE_DIALMYAPP_DISCOVERY).putExtra(DiscoveryManager.PACKAGE, other), null,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        answer[0] = getResultExtras(true).getBundle(app.getPackageName());
                    }
                }, null, Activity.RESULT_OK, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        return answer[0];
    }

    @Test
    public void discoveryAnsweredAndOnAirOnceScreenShown() throws Exception {
        boolean[] ran = new boolean[1];
        dma.get(OnAirManager.class).whenOnAir(() -> ran[0] = true);
        Bundle ours = discover();
        assertNotNull(ours);
        assertEquals(app.getPackageName(), ours.getString(DiscoveryManager.PACKAGE));
        assertFalse(ours.getBoolean("onAir"));

        Robolectric.buildActivity(NotificationActivity.class).setup();
        assertTrue(ran[0]);
        assertTrue(discover().getBoolean("onAir"));
    }
}
