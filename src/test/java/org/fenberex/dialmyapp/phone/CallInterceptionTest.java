package org.fenberex.dialmyapp.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.fenberex.dialmyapp.activities.LoadProfileActivity;
import org.fenberex.dialmyapp.activities.OutgoingCallActivity;
import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.api.Interceptor;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.company.BloomerManager;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.sms.DmaVerificationBySmsProvider;
import org.fenberex.dialmyapp.stub.StubServer;
import org.fenberex.dialmyapp.stub.StubSdk;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

/**
 * The Telecom shadow replaces Robolectric's TelecomManager shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallInterceptionTest.Telecom.class)
public class CallInterceptionTest {
    /**
     * Each number has its own rule in the profile. COMPANY hangs up, DELAYED opens after a delay,
     * and KEPT has no flags.
     */
    private static final String COMPANY = "+56226000000", DELAYED = "+56226000002", KEPT = "+56226000003";
    private static final String PAGE = "https://" + StubServer.API + "/assets/lucy/standard.html?profile=Acme";
    /** Runs the jobs; stopped after each test, so that no job of this app runs on in a later test. */
    private final ExecutorService jobs = Executors.newCachedThreadPool();
    private StubServer server;
    private Application app;
    private BaseApplication dma;

    /** Counts the SDK's hang-ups (Robolectric's TelecomManager ends nothing). */
    @Implements(TelecomManager.class)
    public static class Telecom extends ShadowTelecomManager {
        /**
         * This counter is static, so it outlives a test and setUp resets it.
         */
        static int hangUps;

        @Implementation
        @Override
        public boolean endCall() {
            hangUps++;
            return true;
        }
    }

    @Before
    public void setUp() throws Exception {
        Telecom.hangUps = 0;
        app = RuntimeEnvironment.getApplication();
        // jobs run off the main thread on several threads, as on a device (a job waits up to 60 s for its subsystem)
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(jobs).build());
        server = new StubServer(0, null);
        // The rule on +56226000001 is expected to fail when that same number is dialled.
        server.addProfile("{\"profile\":\"Acme\",\"outgoing\":\"" + PAGE + "\",\"phones\":[{\"phone\":\"" + COMPANY + "\",\"hangup\":true},"
                + "{\"phone\":\"+56226000001\",\"intercept-rule\":\"profile == 'Acme' && phone.phone != number\"},"
                + "{\"phone\":\"" + DELAYED + "\",\"open-after-delay\":5},{\"phone\":\"" + KEPT + "\"}]}");
        StubSdk.pointAt(app, server.getPort());
        // The SIM country is set to "cl" to match the +56 numbers being dialled.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("cl");
        dma = InjectingRef.getApplicationInstance(app);
        BloomerManager bloomer = dma.get(CompanyProfileManager.class).bloomerManager;
        // This is the same wait as CompanyDataTest.waitFor. The assert after the loop fails the
        // test if the filter never loads.
        for (long end = System.currentTimeMillis() + 20000; bloomer.isBloomNull() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(bloomer.isBloomNull());
    }

    @After
    public void tearDown() {
        server.close();
        jobs.shutdownNow();
    }

    private void dial(String number) {
        // Idling the looper afterwards lets the outgoing-call receivers run.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity started within 10 s, or null. */
    private Intent nextStarted() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            // Each turn sleeps 50 ms of real time and advances the looper 100 ms. Up to 10 s of
            // real time therefore covers up to about 20 s of looper time, so delayed posts come
            // due.
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) return intent;
        }
        return null;
    }

    /** Dials, runs the LoadProfileActivity the call opened, and returns what that screen started. */
    private Intent dialAndLoad(String number) throws InterruptedException {
        dial(number);
        Intent load = nextStarted();
        assertEquals(LoadProfileActivity.class.getName(), load.getComponent().getClassName());
        // Only onCreate is run. Idling for 1 s afterwards lets the screen's posted work start
        // whatever it starts.
        Robolectric.buildActivity(LoadProfileActivity.class, load).create();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // Returns null when the load screen started nothing.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void companyCallOpensCallScreenWithProfilePage() throws Exception {
        Intent screen = dialAndLoad("+56 2 2600 0000");
        assertEquals(OutgoingCallActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(PAGE, screen.getStringExtra("url"));
        assertEquals("+56 2 2600 0000", screen.getStringExtra("originalPhoneNumber"));
        // The hangup flag on COMPANY ends the call exactly once.
        assertEquals(1, Telecom.hangUps);
        // the sibling apps are told through IntercommunicationWorkHelper's job
        boolean told = false;
        for (WorkInfo job : WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.values())).get()) {
            // The tag ends in a suffix that isn't fixed, so the tags are matched by prefix through
            // contains.
            told |= job.getTags().toString().contains("one_time_start_IntercommunicationWorkHelper_");
        }
        assertTrue(told);
    }

    @Test
    public void delayedOpenShowsCallScreenWhileCallGoesOn() throws Exception {
        // For a delayed number the load screen starts nothing right away. Instead it enqueues a
        // StartProfileIfCallInProgress_ job.
        assertNull(dialAndLoad(DELAYED));
        WorkInfo job = null;
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()) {
            if (info.getTags().toString().contains("StartProfileIfCallInProgress_")) job = info;
        }
        // The call is put off-hook before the job runs, because the job opens the screen only
        // while a call is in progress.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // Marks the job's initial delay as met, so the test does not wait out the 5 s delay.
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(job.getId());
        Intent screen = nextStarted();
        assertEquals(OutgoingCallActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(PAGE, screen.getStringExtra("url"));
    }

    @Test
    public void callKeptOnStopsItsPollingOnceItsScreenIsGone() throws Exception {
        dial(KEPT);
        ActivityController<LoadProfileActivity> load = Robolectric.buildActivity(LoadProfileActivity.class, nextStarted()).create();
        assertEquals(OutgoingCallActivity.class.getName(), nextStarted().getComponent().getClassName());
        // KEPT has no hangup flag, so the call goes on.
        assertEquals(0, Telecom.hangUps);
        load.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // Zero means nothing is scheduled. Otherwise the next task must lie more than 50 ms ahead:
        // with an uptime of 10 000 ms, a task at 10 030 fails the check and one at 10 060 passes.
        Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
        assertTrue(next.isZero() || next.toMillis() > SystemClock.uptimeMillis() + 50);
    }

    @Test
    public void interceptRuleThatFailsKeepsCallScreenClosed() throws Exception {
        assertNull(dialAndLoad("+56226000001"));
    }

    @Test
    public void numberWithoutExtensionFormatsWithItsCountryCode() throws Exception {
        PhoneNumberItem item = new PhoneNumberItem();
        item.setRawNumber(COMPANY, "CL");
        assertEquals("tel:" + COMPANY, item.getRawURI());
        // Formatted for dialling from the US: the international prefix 011, then country code 56.
        assertEquals("011 56 2 2600 0000", item.getFormattedNumber("US"));
    }

    @Test
    public void otherNumberOpensNothing() throws Exception {
        dial("+56912345678");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void callsOverDailyLimitAreNotInterceptedUntilCountersCleared() throws Exception {
        // With a daily limit of 1, only the first call of the day is intercepted until the
        // counters are cleared.
        dma.getPreferences().putInt("DMA_MAX_INTERCEPTED_CALLS_WITHIN_DAY", 1);
        dial(COMPANY);
        assertNotNull(nextStarted());
        // The second call still opens the load screen, but that screen starts nothing.
        assertNull(dialAndLoad(COMPANY));

        AbstractCallReceiver.clearCounters(dma);
        assertEquals(OutgoingCallActivity.class.getName(), dialAndLoad(COMPANY).getComponent().getClassName());
    }

    @Test
    public void customInterceptorReplacesProfile() throws Exception {
        // The interceptor's intent is started in place of the profile, with the number in
        // "phoneNumber", and nothing else is started.
        DMAController.setCustomInterceptionNumbers(app, Collections.singletonMap(COMPANY, new Interceptor(new Intent("org.example.CARE"), "cl")));
        dial(COMPANY);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("org.example.CARE", started.getAction());
        assertEquals(COMPANY, started.getStringExtra("phoneNumber"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Opts out with the verified number: false once the server took it, else the error code. */
    private Object optOut() throws InterruptedException {
        // Holds one answer. Returns null if no answer arrives within 10 s.
        final BlockingQueue<Object> answer = new ArrayBlockingQueue<>(1);
        DMAController.stopIntercepting(app, new DMAController.OnOptStatusListener() {
            @Override
            public void onInterceptionStatus(boolean inOptState) {
                answer.add(inOptState);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                answer.add(errorCode);
            }
        });
        for (long end = System.currentTimeMillis() + 10000; answer.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer.poll();
    }

    private String lastOptOutBody() {
        List<StubServer.Req> received = server.received("/phone.optout");
        return received.get(received.size() - 1).body;
    }

    @Test
    public void verifiedNumberIsSetReadAndCleared() throws Exception {
        dma.getPreferences().putBoolean("DMA_USE_OPT_FEATURE", true);
        DmaVerificationBySmsProvider.setVerifiedNumber(app, "+56 9 6123 4567", "token", "sign_dma_sms_token");
        // The number is stored without spaces.
        assertEquals("+56961234567", DmaVerificationBySmsProvider.getVerifiedNumber(app));
        assertEquals(false, optOut());
        assertTrue(lastOptOutBody().contains("+56961234567"));

        DmaVerificationBySmsProvider.clearSmsVerifiedPhoneNumber(app, false);
        // Once cleared, the verified number reads as an empty string, not null.
        assertEquals("", DmaVerificationBySmsProvider.getVerifiedNumber(app));
        // With no number to send, the listener gets error 11.
        assertEquals(11, optOut());

        // a number from a page link stands in when none was verified by SMS
        dma.get(PhoneManager.class).setPhoneNumberFromUrl("+56987654321", "signature");
        assertEquals(false, optOut());
        assertTrue(lastOptOutBody().contains("+56987654321"));
    }
}
