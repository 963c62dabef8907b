package com.ralnoro.mkt.mobile.sdk.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.SASCollector;
import com.ralnoro.mkt.mobile.sdk.SASCollectorEvent;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServices;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MarketingTasksTest {
    /**
     * The last result from the handler, as "error:<message>" or "url:<url>".
     */
    private String outcome;
    private final AdRequestRedirectTask.ResultHandler handler = new AdRequestRedirectTask.ResultHandler() {
        @Override
        public void handleError(MidtierServicesException e) {
            outcome = "error:" + e.getErrorData().getDetailedMessage();
        }

        @Override
        public void handleResult(String url) {
            outcome = "url:" + url;
        }
    };

    /**
     * Forces a new session, so a task that waits for one can go ahead at once.
     */
    private static InternalSingleton.SessionData startSession() {
        InternalSingleton.get().addAppEventInternal(new SASCollectorEvent("focus", null), MobileEvent.SessionIndicator.FORCE_NEW_SESSION);
        return InternalSingleton.get().getSessionData();
    }

    @Test
    public void adRedirectGivesTheSpotUrlOrNullForAnUnknownSpot() {
        // The stub's spot table; a spot not in it answers with no URL.
        MidtierServices.SPOTS.put("spot-1", "https://ads.stub.dialmyapp.com/r/1");
        startSession();
        new AdRequestRedirectTask("spot-1", handler).run();
        assertEquals("url:https://ads.stub.dialmyapp.com/r/1", outcome);
        new AdRequestRedirectTask("spot-404", handler).run();
        // An unknown spot is not an error: handleResult receives null.
        assertEquals("url:null", outcome);
    }

    @Test
    public void adRedirectTimesOutAfterTenSecondsWithoutSession() {
        // Moves the shadow clock an hour on before the task; the test expects no session after
        // that.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        long start = SystemClock.elapsedRealtime();
        new AdRequestRedirectTask("spot-1", handler).run();
        assertEquals("error:Timeout waiting for session to establish.", outcome);
        // The wait is measured on the shadow clock, which advances by exactly 10,000 ms.
        assertEquals(10000, SystemClock.elapsedRealtime() - start);
    }

    @Test
    public void identityIsSentThenDetachedIntoANewSession() {
        String loadId = startSession().getCurrentLoadId();
        String device = SASCollector.getInstance().getDeviceID();
        // [0] is set by the identity call and [1] by the detach.
        boolean[] done = new boolean[2];
        new IdentityTask(RuntimeEnvironment.getApplication(), "a@b.c", "email", device, ok -> done[0] = ok).run();
        assertTrue(done[0]);
        assertTrue(MidtierServices.IDENTITIES.containsKey(device));
        new DetachIdentity(device, true, ok -> done[1] = ok, false).run();
        assertTrue(done[1]);
        assertFalse(MidtierServices.IDENTITIES.containsKey(device));
        // Detaching starts a new session, so the load id changes.
        assertNotEquals(loadId, InternalSingleton.get().getSessionData().getCurrentLoadId());
    }

    @Test
    public void identityFailureForgetsTheLastIdentity() {
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        InternalSingleton.SessionData session = InternalSingleton.get().getSessionData();
        // Kept as "type:value"; a failed identity call must clear it.
        session.lastIdentity = "email:a@b.c";
        boolean[] done = {true};
        new IdentityTask(RuntimeEnvironment.getApplication(), "a@b.c", "email", "device-2", ok -> done[0] = ok).run();
        assertFalse(done[0]);
        assertNull(session.lastIdentity);
        assertFalse(MidtierServices.IDENTITIES.containsKey("device-2"));
    }
}
