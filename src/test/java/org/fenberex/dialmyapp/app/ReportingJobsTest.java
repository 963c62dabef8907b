package org.fenberex.dialmyapp.app;

import static org.fenberex.dialmyapp.app.DialMyAppWorkerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import androidx.work.Configuration;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.pelmeria.DmaNsModule;

import java.io.File;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.sms.DmaVerificationBySmsProvider;
import org.fenberex.dialmyapp.stub.StubSdk;
import org.fenberex.dialmyapp.stub.StubServer;
import org.fenberex.dialmyapp.userdata.DeviceIdUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the SDK reports to its servers: opt state, push token, logs, analytics hits. */
@RunWith(RobolectricTestRunner.class)
public class ReportingJobsTest {
    /** Runs the jobs; stopped after each test, so that no job of this app runs on in a later test. */
    private final ExecutorService jobs = Executors.newSingleThreadExecutor();
    private StubServer server;
    private Application app;
    private BaseApplication dma;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // WorkManager runs its jobs on the field's executor, which tearDown stops.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(jobs).build());
        server = new StubServer(0, null);
        StubSdk.pointAt(app, server.getPort());
        // Fetched after the SDK is pointed at the stub server.
        dma = InjectingRef.getApplicationInstance(app);
    }

    @After
    public void tearDown() {
        server.close();
        jobs.shutdownNow();
    }

    /**
     * Runs one DMAController call and returns its first answer: a Boolean opt state or an Integer
     * error code.
     */
    private Object opt(BiConsumer<Context, DMAController.OnOptStatusListener> call) throws Exception {
        // Capacity 1: a second answer arriving before the poll makes add throw
        // IllegalStateException.
        BlockingQueue<Object> answer = new ArrayBlockingQueue<>(1);
        call.accept(app, new DMAController.OnOptStatusListener() {
            @Override
            public void onInterceptionStatus(boolean inOptState) {
                answer.add(inOptState);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                answer.add(errorCode);
            }
        });
        await(() -> !answer.isEmpty());
        return answer.poll();
    }

    /** Server mode: the server keeps the opt state of each verified number; the SDK mirrors it. */
    @Test
    public void interceptionOptStateIsKeptByServerPerNumber() throws Exception {
        // With the opt feature on, the server holds the state and the SDK asks it.
        dma.getPreferences().putBoolean("DMA_USE_OPT_FEATURE", true);
        DmaVerificationBySmsProvider.setVerifiedNumber(app, "+56 9 6123 4567");
        assertEquals(false, opt(DMAController::stopIntercepting));
        // A different number has its own state, still opted in.
        DmaVerificationBySmsProvider.setVerifiedNumber(app, "+56 9 6123 4568");
        assertEquals(true, opt(DMAController::checkInterceptingState));
        assertTrue(DMAController.getStoredInterceptingState(app));
        // Switching back reads the stored opt-out for that number, and the stored state follows
        // the last answer.
        DmaVerificationBySmsProvider.setVerifiedNumber(app, "+56 9 6123 4567");
        assertEquals(false, opt(DMAController::checkInterceptingState));
        assertFalse(DMAController.getStoredInterceptingState(app));

        assertEquals(true, opt(DMAController::resumeIntercepting));
        // The number is sent without spaces: "+56 9 6123 4567" becomes "+56961234567".
        assertEquals("{\"phone\":\"+56961234567\"}", server.received("/phone.optin").get(0).body);
        assertEquals(true, opt(DMAController::checkInterceptingState));
        // In the query the plus is URL-encoded as %2B.
        assertEquals("phone=%2B56961234567", server.received("/phone.optstatus").get(2).query);
        StubSdk.pointAt(app, 1); // nothing answers there
        // With no server reachable the listener gets error code 12 instead of a state.
        assertEquals(12, opt(DMAController::checkInterceptingState));
    }

    /** The host hands a new push token to DmaNsModule; the SDK subscribes it. */
    @Test
    public void pushTokenIsSubscribed() throws Exception {
        // An empty token is ignored; only the second one is subscribed, as the count below shows.
        new DmaNsModule().onTokenRefresh(app, "");
        new DmaNsModule().onTokenRefresh(app, "fcm-token-1");
        // The stored subscription marks that the request has been sent.
        await(() -> dma.getPreferences().getString("push_token_last_subscription", null) != null);
        List<StubServer.Req> sent = server.received("/frontier-api/pushes/firebase/subscribe");
        assertEquals(1, sent.size());
        assertEquals("{\"userId\":\"fcm-token-1\",\"provider\":\"gms\"}", sent.get(0).body);
    }

    /** File logging keeps the newest lines within its cap; they are uploaded to /logs.upload. */
    @Test
    public void logsAreCollectedAndUploaded() throws Exception {
        // Caps the log file at 6000 bytes.
        BaseApplication.enableFileLogging(dma, 6000);
        try {
            // About 8,900 bytes of text alone (10 lines of 7, 90 of 8, 900 of 9), so the oldest
            // lines must go.
            for (int i = 0; i < 1000; i++) BaseApplication.i("line " + i + " ");
            BaseApplication.i("last words", new IllegalStateException("boom"));
            BaseApplication.sendLogsThroughHttp(dma);
            await(() -> !server.received("/logs.upload").isEmpty());
        } finally {
            // Disabled even when the wait times out, so later tests do not log to the file.
            BaseApplication.disableFileLogging(dma);
        }
        StubServer.Req upload = server.received("/logs.upload").get(0);
        // The upload identifies the app and the device in the query.
        assertEquals("android=" + app.getPackageName() + "&pid=" + DeviceIdUtil.getDeviceId(app), upload.query);
        assertTrue(upload.body.contains("line 999 ") && upload.body.contains("last words"));
        assertTrue(upload.body.contains("IllegalStateException: boom"));
        assertFalse(upload.body.contains("line 0 "));
        assertTrue(new File(dma.getFilesDir(), "dma_attachement.xml").length() <= 6000);
    }

    /** One queued hit goes to /collect; several queued while the sender is busy go together to /batch. */
    @Test
    public void analyticsHitsAreSent() throws Exception {
        GAManager ga = dma.get(GAManager.class);
        ga.sendPageView("/profile/Acme");
        await(() -> !server.received("/collect").isEmpty());
        String hit = server.received("/collect").get(0).body;
        assertTrue(hit, hit.contains("t=pageview") && hit.contains("tid=UA-43522133-1") && hit.contains("dp=%2Fprofile%2FAcme"));
        // The hit carries a qt= parameter and no logTIME.
        assertTrue(hit, hit.contains("qt=") && !hit.contains("logTIME"));

        synchronized (ga) { // holds the sender (doSend is synchronized) while the hits queue up
            ga.setTrackingId("UA-5");
            ga.sendEvent("Call", "dial", "Acme", "1", "profile=Acme");
            ga.sendEvent("Call", "dial", "Acme", "1", "profile=Acme", ""); // no tracking id: dropped
            ga.sendError("parse_error", "bad json"); // no native tracking id: dropped
            dma.getPreferences().putString("DMA_GA_NATIVE_TRACKING_ID", "UA-7");
            ga.sendError("parse_error", "bad json");
        }
        // Everything queued while the sender was held goes out as one batch.
        await(() -> !server.received("/batch").isEmpty());
        String[] hits = server.received("/batch").get(0).body.split("\n");
        // Two of the four queued hits survive; the two dropped ones never reach the server.
        assertEquals(2, hits.length);
        assertTrue(hits[0], hits[0].contains("tid=UA-5") && hits[0].contains("t=event") && hits[0].contains("ec=Call")
                && hits[0].contains("el=Acme") && hits[0].contains("profile=Acme"));
        assertTrue(hits[1], hits[1].contains("tid=UA-7") && hits[1].contains("ea=parse_error") && hits[1].contains("el=bad+json"));
        // The batched hits were not also sent singly.
        assertEquals(1, server.received("/collect").size());
    }
}
