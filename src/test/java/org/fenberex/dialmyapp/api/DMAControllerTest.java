package org.fenberex.dialmyapp.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.preference.PreferenceManager;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.concurrent.TimeUnit;

import org.fenberex.dialmyapp.app.AppAwareActivity;
import org.fenberex.dialmyapp.app.DialMyAppComponent;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DMAControllerTest {
    /**
     * Boolean rather than boolean, so null means the listener has not answered yet; it is reset to
     * null before each check so a stale answer cannot pass.
     */
    private Boolean heard;

    @Test
    public void stoppedSdkStaysDownUntilResumed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With a synchronous executor, WorkManager's own work runs inline, so the unique-work
        // query below already sees what stopDMA cancelled.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        DMAController.stopDMA(app);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);

        assertNull(InjectingRef.getApplicationInstance(app));
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("UserDataManager").get().isEmpty());
        // a screen may log, and a start from a background thread ends after its 10 s
        Robolectric.buildActivity(AppAwareActivity.class).get().d("stopped");
        Thread start = new Thread(() -> InjectingRef.defineApplication(app, DialMyAppComponent.class));
        start.start();
        // The main looper only moves when idled, so each round advances it 1 s and gives the
        // thread 100 ms to end; 50 rounds allow 50 s of looper time, well past its 10 s.
        for (int i = 0; i < 50 && start.isAlive(); i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            start.join(100);
        }
        assertFalse(start.isAlive());

        DMAController.resumeDMA(app);
        assertNotNull(InjectingRef.getApplicationInstance(app).subsystemsByName.get("UserDataManager"));
    }

    @Test
    public void interceptionOptOutAndInLocally() {
        Application app = RuntimeEnvironment.getApplication();
        // With the opt feature off the state is kept locally and the listener answers before each
        // call returns, so no waiting is needed.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("DMA_USE_OPT_FEATURE", false).commit();
        DMAController.OnOptStatusListener listener = new DMAController.OnOptStatusListener() {
            @Override
            public void onInterceptionStatus(boolean inOptState) {
                heard = inOptState;
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // Any error callback fails the test.
                fail(errorMessage);
            }
        };
        DMAController.stopIntercepting(app, listener);
        assertEquals(false, heard);
        heard = null;
        DMAController.checkInterceptingState(app, listener);
        assertEquals(false, heard);

        DMAController.resumeIntercepting(app, listener);
        assertEquals(true, heard);
        heard = null;
        DMAController.checkInterceptingState(app, listener);
        assertEquals(true, heard);
    }
}
