// Stand-in for the marketing SDK's internal state (InternalSingleton): the session data and the queue
// of app events. A session lasts while events keep coming, at most 30 minutes apart.
package com.ralnoro.mkt.mobile.sdk;

import android.os.SystemClock;

import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class InternalSingleton {
    private static final InternalSingleton INSTANCE = new InternalSingleton();
    private final SessionData sessionData = new SessionData();
    public final List<SASCollectorEvent> events = new CopyOnWriteArrayList<>();

    public static InternalSingleton get() {
        return INSTANCE;
    }

    public SessionData getSessionData() {
        return sessionData;
    }

    public void addAppEventInternal(SASCollectorEvent event, MobileEvent.SessionIndicator indicator) {
        sessionData.onEvent(indicator == MobileEvent.SessionIndicator.FORCE_NEW_SESSION);
        events.add(event);
    }

    public static class SessionData {
        private static final long SESSION_TIMEOUT = 30 * 60 * 1000L;
        private String currentLoadId;
        private long lastEventAt;
        private boolean firstSession;
        /** The identity last sent, so the SDK does not send the same one twice. */
        public volatile String lastIdentity;

        public synchronized void setFirstSession(boolean firstSession) {
            this.firstSession = firstSession;
        }

        /** The load (session) ID, or null when no session is active. */
        public synchronized String getCurrentLoadId() {
            return isActive() ? currentLoadId : null;
        }

        public void clearLastIdentity() {
            lastIdentity = null;
        }

        public synchronized boolean isActive() {
            return currentLoadId != null && SystemClock.elapsedRealtime() - lastEventAt < SESSION_TIMEOUT;
        }

        synchronized void onEvent(boolean forceNewSession) {
            if (forceNewSession || firstSession || !isActive()) {
                currentLoadId = UUID.randomUUID().toString();
            }
            firstSession = false;
            lastEventAt = SystemClock.elapsedRealtime();
        }
    }
}
