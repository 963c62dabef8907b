package cl.movistar.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.telephony.TelephonyManager;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.DiscoveryManager;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.stub.StubSdk;
import org.fenberex.dialmyapp.stub.StubServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start (README: mvn -B -ntp test -Dtest=MainApplicationTest -DtestOutputToFile=false): the
 * host's part of a process start, with the stand-in server, then what the SDK started.
 */
@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
    /**
     * Unique work names the SDK enqueues as periodic jobs at start; each must exist exactly once.
     */
    private static final List<String> PERIODIC_JOBS = Arrays.asList("UserDataManager", "PhoneNumberDetectionManager",
            "WellknownManager", "ConfigurationDataManager", "CompanyProfileManager");

    @Test
    public void startsTheSdk() throws Exception {
        // Android has created the application and run its onCreate (InjectingRef.defineApplication)
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MainApplication);
        // Port 0 gives the stub server any free port; the SDK is pointed at that port next.
        try (StubServer server = new StubServer(0, null)) {
            StubSdk.pointAt(app, server.getPort());
            // a device without a SIM answers "" (Robolectric's default is null)
            shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperatorName("");
            // SynchronousExecutor runs work on the calling thread, so no background pool is
            // involved.
            WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
            // Runs the main-thread tasks queued during start-up, for up to 10 s of looper time.
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);

            BaseApplication dma = InjectingRef.getApplicationInstance(app);
            assertNotNull(dma);
            System.out.println("Subsystems: " + dma.subsystemsByName.keySet());
            // Only the names this test needs are checked; the printed set may hold more.
            assertTrue(dma.subsystemsByName.keySet().containsAll(Arrays.asList("UserDataManager", "ConfigurationDataManager",
                    "SIM", "PositionManager", "NetworkManager", DiscoveryManager.class.getName())));

            WorkManager workManager = WorkManager.getInstance(app);
            for (String job : PERIODIC_JOBS) {
                List<WorkInfo> infos = workManager.getWorkInfosForUniqueWork(job).get();
                assertEquals(job, 1, infos.size());
                assertNotNull(job, infos.get(0).getPeriodicityInfo());
                // The interval is printed in whole minutes; for example, 900000 ms prints as 15
                // min.
                System.out.println("Periodic job " + job + ": " + infos.get(0).getState() + ", every "
                        + infos.get(0).getPeriodicityInfo().getRepeatIntervalMillis() / 60000 + " min");
            }

            NotificationManager notifications = app.getSystemService(NotificationManager.class);
            // Polls up to 100 × 50 ms = 5 s of real time for the four channels.
            for (int i = 0; i < 100 && notifications.getNotificationChannels().size() < 4; i++) Thread.sleep(50);
            System.out.println("Notification channels: " + notifications.getNotificationChannels().size());
            assertEquals(4, notifications.getNotificationChannels().size());
        }
    }
}
