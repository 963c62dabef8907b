package org.fenberex.dialmyapp.webview;

import static org.fenberex.dialmyapp.company.CompanyDataTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.io.StringReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.fenberex.dialmyapp.activities.ViewProfileActivity;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.chat.liveperson.LpServerLink;
import org.fenberex.dialmyapp.chat.liveperson.LpServerLinkManager;
import org.fenberex.dialmyapp.messages.MessageManager;
import org.fenberex.dialmyapp.services.LocationService;
import org.fenberex.dialmyapp.sms.DmaVerificationBySmsProvider;
import org.fenberex.dialmyapp.stub.StubServer;
import org.fenberex.dialmyapp.stub.StubSdk;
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
import org.xml.sax.InputSource;

/** Page actions that reach device services and servers: location, SMS code verification, live chat. */
@RunWith(RobolectricTestRunner.class)
public class PageServicesTest {
    private static final String PHONE = "+56961234567";
    private StubServer server;
    private Application app;
    private BaseApplication dma;
    private WebViewActivity page;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        server = new StubServer(0, null);
        server.addProfile("{\"profile\":\"Acme\",\"chat\":{\"api-key\":\"k1\",\"account\":\"77\",\"server\":\""
                + StubServer.CHAT + ":" + server.getPort() + "\"}}", true);
        server.addProfile("{\"profile\":\"Beta\"}", true);
        StubSdk.pointAt(app, server.getPort());
        dma = InjectingRef.getApplicationInstance(app);
        page = Robolectric.buildActivity(ViewProfileActivity.class, new Intent(app, ViewProfileActivity.class)
                .putExtra("url", ViewProfileActivity.getProfilePrefixAndSuffix(app) + "Acme")).setup().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Runs a plugin action as the page's JavaScript would; its results arrive in the queue. */
    private BlockingQueue<PluginResult> exec(String plugin, String action, String args) throws Exception {
        BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();
        page.webView.getPluginManager().getPlugin(plugin).execute(action, new JSONArray(args), new CallbackContext("1", page.webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                super.sendPluginResult(result);
                results.add(result);
            }
        });
        return results;
    }

    private static String first(BlockingQueue<PluginResult> results) throws InterruptedException {
        waitFor(() -> !results.isEmpty());
        return results.poll().getMessage();
    }

    private String call(String plugin, String action, String args) throws Exception {
        return first(exec(plugin, action, args));
    }

    /** getLocation, with the LocationService it starts run as the system would. */
    private String locate() throws Exception {
        BlockingQueue<PluginResult> results = exec("PhonePlugin", "getLocation", "[]");
        call("PhonePlugin", "hasPermission", "[\"" + Manifest.permission.CAMERA + "\"]"); // another action meanwhile
        Robolectric.buildService(LocationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        return first(results);
    }

    @Test
    public void locationGivenToPageOnceAllowed() throws Exception {
        assertEquals("-1", locate());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.45);
        fix.setLongitude(-70.66);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        JSONObject at = new JSONObject(locate());
        assertEquals(-33.45, at.getDouble("lat"), 1e-9);
        assertEquals(-70.66, at.getDouble("lon"), 1e-9);
    }

    @Test
    public void numberVerifiedBySmsCode() throws Exception {
        assertEquals("\"onStartWaitingSms\"", call("VerificationSmsPlugin", "requestOtp", "[\"" + PHONE + "\",false]"));
        BlockingQueue<PluginResult> otp = exec("VerificationSmsPlugin", "startWaitOtp", "[]");
        app.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your code is " + server.smsCode(PHONE)));
        String code = new JSONObject(first(otp)).getString("otp");
        assertEquals(server.smsCode(PHONE), code);

        assertEquals(2, new JSONObject(call("VerificationSmsPlugin", "confirmOtp", "[\"x\"]")).getInt("errCode"));
        String token = call("VerificationSmsPlugin", "confirmOtp", "[\"" + code + "\"]");
        assertEquals("\"" + server.token(PHONE) + "\"", token);
        assertEquals(PHONE, DmaVerificationBySmsProvider.getVerifiedNumber(app));

        exec("VerificationSmsPlugin", "clearSmsVerifiedPhoneNumber", "[false]");
        assertEquals("", DmaVerificationBySmsProvider.getVerifiedNumber(app));
        StubSdk.pointAt(app, 1); // nothing answers there: failed requests are answered too
        assertEquals(33, new JSONObject(call("VerificationSmsPlugin", "confirmOtp", "[\"1234\"]")).getInt("errCode"));
        assertEquals(31, new JSONObject(call("VerificationSmsPlugin", "requestOtp", "[\"" + PHONE + "\",false]")).getInt("errCode"));
    }

    private String inbox() {
        try {
            return dma.get(MessageManager.class).getMessages(new JSONObject(), "Acme").toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void liveChatWithAgentReachesInbox() throws Exception {
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperatorName("Entel & Co");
        JSONObject visit = new JSONObject(call("LpPlugin", "pingVisit", "[\"Acme\",\"\"]"));
        assertEquals("connected", visit.getString("state"));
        String vars = server.received("/api/account/77/visit/").stream().filter(r -> r.path.endsWith("/customVariables")).findFirst().get().body;
        assertTrue(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(vars)))
                .getDocumentElement().getTextContent().contains("Entel & Co"));
        String key = visit.getString("visitKey"), rq = "[{\"visitKey\":\"" + key + "\"}]";
        assertEquals("0", call("LpPlugin", "checkAvailability", rq));
        assertEquals("waiting chat", new JSONObject(call("LpPlugin", "requestChat", rq)).getString("state"));
        assertEquals("unknown server", new JSONObject(call("LpPlugin", "requestChat", "[{\"visitKey\":\"none\"}]")).getString("state"));
        LpServerLink link = dma.get(LpServerLinkManager.class).getVisit(key);
        link.pingChat(false); // the automatic ping, ten seconds on
        assertTrue(link.isValidChatSession());
        call("LpPlugin", "postChat", "[\"Acme\",\"Acme\",\"<b>Hi</b> there\",\"" + key + "\"]");

        server.agentLine("How can I help?");
        assertEquals("chatting", new JSONObject(call("LpPlugin", "pingVisit", "[\"Acme\",\"" + key + "\"]")).getString("state"));
        waitFor(() -> inbox().contains("How can I help?")
                && server.received("/api/account/77/chat/").stream().anyMatch(r -> r.body.contains("<text>Hi&#32;there</text>")));
        assertTrue(inbox().contains("\"type\":\"chat\""));

        assertEquals("unknown server", new JSONObject(call("LpPlugin", "pingVisit", "[\"Beta\",\"\"]")).getString("state"));
    }
}
