package org.fenberex.dialmyapp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.phone.PhoneNumberDetectionManager;
import org.fenberex.dialmyapp.stub.StubSdk;
import org.fenberex.dialmyapp.stub.StubServer;
import org.fenberex.dialmyapp.userdata.ConfigurationDataManager;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DialMyAppWorkerTest {
    /**
     * Polls every 50 ms for up to 20 s, idling the main looper between checks so work posted there
     * can run; a condition already true returns at once.
     */
    static void await(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !done.call(); Thread.sleep(50)) {
            // Fails with "timed out" rather than hanging when the condition never holds.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The start registers the five periodic jobs and WorkManager runs each once, in the order
     * registered: configuration first (it turns on the CDN profiles), then the others.
     */
    @Test
    public void periodicJobsReachTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // jobs run off the main thread (each waits for its subsystem to finish)
        ExecutorService jobs = Executors.newSingleThreadExecutor();
        // One thread runs the jobs one at a time in the order WorkManager hands them over.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(jobs).build());
        try (StubServer server = new StubServer(0, null)) {
            StubSdk.pointAt(app, server.getPort());
            // These answers are set before the looper is idled below.
            server.setting("DMA_USE_PROFILES_FROM_CDN", true);
            server.setting("UPDATE_INTERVAL_FROM_SERVER_UserDataManager", 7200000);
            server.addProfile("{\"profile\":\"Acme\",\"phones\":[{\"phone\":\"+525550000000\"}]}", true);
            server.addProfile("{\"profile\":\"Bank\",\"phones\":[{\"phone\":\"+525550000001\"}]}", true);
            server.addWellknown("lucy/a.js", "a();");
            server.addWellknown("lucy/b.css", "b{}");
            // The server answers 525512345678 for a SIM in "mx"; the SDK is expected to hold
            // +525512345678.
            server.setMsisdn("525512345678");
            shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperatorName("Telcel");
            shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("mx");
            // Gives the start 10 s of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            BaseApplication dma = InjectingRef.getApplicationInstance(app);
            WorkManager wm = WorkManager.getInstance(app);
            File wellknown = new File(dma.getConfiguration().getFilesDir(app), "wellknown/lucy");
            // Waits for the last piece of each chain: the own number, the second profile and the
            // second well-known file.
            await(() -> dma.get(PhoneNumberDetectionManager.class).getOwnNumber().equals("+525512345678")
                    && dma.get(CompanyProfileManager.class).getProfile("Bank") != null && new File(wellknown, "b.css").exists());

            // the server's update period was applied to the user data job
            assertEquals(7200000, wm.getWorkInfosForUniqueWork("UserDataManager").get().get(0).getPeriodicityInfo().getRepeatIntervalMillis());
            JSONObject userData = new JSONObject(server.received("/phone.userdata").get(0).body);
            assertEquals(app.getPackageName(), userData.getString("package"));
            assertTrue(userData.has("deviceId") && userData.has("dataSim"));
            // Exactly one address request in the first round.
            assertEquals(1, server.received("/phone.address3").size());
            assertTrue(dma.get(CompanyProfileManager.class).getProfile("Acme") != null);
            assertEquals("a();", new String(Files.readAllBytes(new File(wellknown, "a.js").toPath())));

            // a client the server puts out of scope syncs no well-known files
            server.setting("DMA_CLIENT_IN_SCOPE", false);
            // A one-off configuration run picks up the new scope setting before the well-known job
            // runs.
            WakeUpServiceJob.scheduleJobOnceWorkManager("ConfigurationDataManager", new Bundle(), app);
            await(() -> !ConfigurationDataManager.isClientInScope(app));
            // Count taken after the client left scope, so any later sync would raise it.
            int syncs = server.received("/wellknown/update").size();
            WakeUpServiceJob.scheduleJobOnceWorkManager("WellknownManager", new Bundle(), app);
            // The one-off job having SUCCEEDED proves it ran to the end, so an unchanged count
            // means it chose not to sync.
            await(() -> {
                List<WorkInfo> infos = wm.getWorkInfosByTag("one_time_start_WellknownManager").get();
                return !infos.isEmpty() && infos.get(0).getState() == WorkInfo.State.SUCCEEDED;
            });
            assertEquals(syncs, server.received("/wellknown/update").size());
        } finally {
            // Stops the executor even when an assertion fails inside the try.
            jobs.shutdownNow(); // no job of this app runs on in a later test
        }
    }
}
