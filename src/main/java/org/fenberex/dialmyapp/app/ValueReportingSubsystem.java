/*
 * Keeps a per-subsystem report value and its timestamp in preferences, and decides when that value
 * should be resent. A forced trySendUpdate clears the stored value, sets the force flag and calls
 * the parent report path. wantToSend then passes data through unless it equals the stored copy and
 * no force is pending. After a send, scheduleNextUpdate stores the value and start time and
 * computes a randomized next time. The period comes from a server-supplied preference, with the
 * subclass default as fallback, and a change re-registers the periodic WorkManager job.
 */
package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicBoolean;

import org.fenberex.dialmyapp.util.AppUtils;

public abstract class ValueReportingSubsystem extends ReportingSubsystem {
    private static final String KEY_UPDATE_PERIOD_COEF = "DMA_KEY_UPDATE_PERIOD_COEF_VRS";
    private static final float UPDATE_PERIOD_COEF = 0.9F;

    private static final String KEY_UPDATE_PERIOD_RANDOM_PART_COEF = "DMA_KEY_UPDATE_PERIOD_RANDOM_PART_COEF_VRS";
    private static final float UPDATE_PERIOD_RANDOM_PART_COEF = 0.2f;

    protected final AtomicBoolean force = new AtomicBoolean(false);
    protected final String lastUpdateKey;
    protected final String savedDataKey;

    public static final String UPDATE_INTERVAL_FROM_SERVER = "UPDATE_INTERVAL_FROM_SERVER_";
    public static final String PREF_SAVED_DATA = "_savedData";
    public static final String PREF_LAST_UPDATE = "_lastUpdate";
    public static final String FORCE = "force";

    private static final int SECONDS_IN_MINUTE = 60;
    protected long updatePeriod;
    private AppUtils appUtils;

    /**
     * configureUpdatePeriod runs before the two key fields are set, and it calls the abstract
     * getDefaultUpdatePeriod before a subclass's own field initializers have run, so an override
     * should not read subclass instance fields.
     */
    public ValueReportingSubsystem(Context application, String name, String url) {
        super(application, name, url);
        configureUpdatePeriod();
        lastUpdateKey = name + PREF_LAST_UPDATE;
        savedDataKey = name + PREF_SAVED_DATA;
    }

    @Override
    protected void onStartup() {
        super.onStartup();
    }

    @Override
    protected void tryReport() {}

    protected void tryLater(long when, boolean forse) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(FORCE, forse);
    }

    public void trySendUpdate(boolean forseSubmit) {
        // Only a forced request does anything; a false argument, as from onPackageReplaced or an
        // intent without the extra, returns without reporting.
        if (forseSubmit) {
            i("try send update");
            forgetLastData();
            this.force.set(forseSubmit);
            super.tryReport();
        }
    }

    @Override
    protected void handleIntent(Intent in) {
        i(".handleIntent()");
        trySendUpdate(in.getBooleanExtra(FORCE, false));
    }

    protected Object wantToSend(String currentUserData) {
        final String savedData = preferences.getString(savedDataKey, null);
        // getAndSet runs first, so every call consumes the force flag: with force true the data is
        // returned and the flag reset; with force false, data equal to the stored string yields
        // null.
        if (
                !force.getAndSet(false)
                        && currentUserData != null
                        && currentUserData.equals(savedData)
        ) {
            return null;
        } else {
            return currentUserData;
        }
    }

    protected void forgetLastData() {
        preferences.putString(savedDataKey, "");
        preferences.putLong(lastUpdateKey, 0L);
    }

    public void scheduleNextUpdate() {
        // With the default coefficient 0.2 and an updatePeriod of 3,600,000 ms, the interval falls
        // between 3,600,000 and just under 4,320,000 ms, logged as 60 to 71 min after integer
        // division.
        final long INTERVAL_MS = (long) ((1 + Math.random() * application.getPreferences().getFloat(KEY_UPDATE_PERIOD_RANDOM_PART_COEF, UPDATE_PERIOD_RANDOM_PART_COEF)) * updatePeriod);
        i("Scheduling next update in " + (INTERVAL_MS / 1000 / SECONDS_IN_MINUTE) + " min");
        tryLater(System.currentTimeMillis() + INTERVAL_MS, false);
    }

    protected void scheduleNextUpdate(String dataToSend, long startTimeMs) {
        // Unlike the no-argument form, this stores the sent value and its start time and counts
        // the interval from startTimeMs rather than from now.
        preferences.putString(savedDataKey, dataToSend);
        preferences.putLong(lastUpdateKey, startTimeMs);
        final long INTERVAL_MS = (long) ((1 + Math.random() * application.getPreferences().getFloat(KEY_UPDATE_PERIOD_RANDOM_PART_COEF, UPDATE_PERIOD_RANDOM_PART_COEF)) * updatePeriod);
        i("Scheduling next update in " + (INTERVAL_MS / 1000 / SECONDS_IN_MINUTE) + " min");
        tryLater(startTimeMs + INTERVAL_MS, false);
    }

    protected void updateLastUpdateValue(long newLastUpdateValue) {
        preferences.putLong(lastUpdateKey, newLastUpdateValue);
    }

    @Override
    public void onPackageReplaced() {
        trySendUpdate(false);
    }

    protected abstract Long getDefaultUpdatePeriod();

    protected Long getConfiguredUpdatePeriod(String name) {
        return preferences.getLong(ValueReportingSubsystem.UPDATE_INTERVAL_FROM_SERVER + name, getDefaultUpdatePeriod());
    }

    public void configureUpdatePeriod() {
        updatePeriod = getConfiguredUpdatePeriod(name);
    }

    public void configureUpdatePeriodFromServer() {
        Long newUpdatePeriod = getConfiguredUpdatePeriod(name);
        // newUpdatePeriod is unboxed here, so values are compared; the job is replaced only when
        // the stored period differs from the one in use.
        if (newUpdatePeriod != updatePeriod) {
            configureUpdatePeriod();
            WakeUpServiceJob.scheduleRepeatingJobWorkManager(name, updatePeriod, new Bundle(), true, application);
        }
    }

    protected boolean checkComponentAllowed() {
        return true;
    }

    @Override
    protected void scheduleUpdateWhenNetworkNotAvailable() {
        this.scheduleNextUpdate();
    }

    protected synchronized boolean checkIfMinUpdatePeriodPassed() {
        try {
            // The minimum defaults to 3,600,000 ms (one hour); the timestamp is written only when
            // the check passes, and synchronized keeps read and write together so two concurrent
            // callers on this instance cannot both pass.
            long minUpdatePeriod = preferences.getLong(name + "_minUpdatePeriod", 1000 * 60 * 60);
            if (System.currentTimeMillis() - preferences.getLong(name + "_newlastupdate", 0) < minUpdatePeriod) {
                BaseApplication.i(name + " update cancel. minimal update period is not passed yet");
                return false;
            }

            preferences.putLong(name + "_newlastupdate", System.currentTimeMillis());
        } catch (Throwable e) {
            BaseApplication.i("exception in udpatePeriod mechanism " + e.getMessage());
        }
        return true;
    }
}
