package org.fenberex.dialmyapp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import java.util.concurrent.Executors;

import org.fenberex.dialmyapp.stub.StubSdk;
import org.fenberex.dialmyapp.stub.StubServer;
import org.fenberex.dialmyapp.userdata.ConfigurationDataManager;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DialMyAppWorkerTest {

    /** The periodic "ConfigurationDataManager" job: the worker returns once the settings are stored. */
    @Test
    public void periodicJobFinishesAfterItsSubsystem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (StubServer server = new StubServer(0, null)) {
            StubSdk.pointAt(app, server.getPort());
            server.setting("DMA_CLIENT_IN_SCOPE", false);
            server.setting("UPDATE_INTERVAL_FROM_SERVER_UserDataManager", 3600000);
            // the input data of the periodic job InjectingRef registers
            DialMyAppWorker worker = TestWorkerBuilder.from(app, DialMyAppWorker.class, Executors.newSingleThreadExecutor())
                    .setInputData(new Data.Builder().putString("action", "ConfigurationDataManager").putBoolean("force", true).build())
                    .build();
            assertEquals(ListenableWorker.Result.success(), worker.doWork());

            assertFalse(ConfigurationDataManager.isClientInScope(app));
            assertEquals(3600000L, new PreferencesHolder(app).getLong("UPDATE_INTERVAL_FROM_SERVER_UserDataManager", 0));
            assertEquals(1, server.received("/phone.config").size());
        }
    }
}
