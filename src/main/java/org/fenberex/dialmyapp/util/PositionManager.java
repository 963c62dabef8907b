package org.fenberex.dialmyapp.util;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.fenberex.dialmyapp.app.Subsystem;

/**
 * Finds the device's position for LocationService: the newest known fix, else one fresh fix from
 * the network or GPS provider, giving up after LOCATION_TIMEOUT_MS.
 */
public class PositionManager extends Subsystem {
    /**
     * 30000 ms = 30 s.
     */
    private static final long LOCATION_TIMEOUT_MS = 30000;
    private LocationManager locationManager;

    public PositionManager(Context app) {
        super(app, "PositionManager");
    }

    /**
     * Answers on the callback with the location, or null without permission or fix.
     */
    @SuppressWarnings("MissingPermission")
    public void requestLocation(final ITypedCallback<Location> callback) {
        // Either fine or coarse permission is enough.
        if (!PermissionUtils.checkPermissionGranted(application, Manifest.permission.ACCESS_FINE_LOCATION)
                && !PermissionUtils.checkPermissionGranted(application, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            callback.onSucceed(null);
            return;
        }
        Location best = null;
        // The newest last-known fix among enabled providers, however old it is.
        for (String provider : locationManager.getProviders(true)) {
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null && (best == null || last.getTime() > best.getTime())) best = last;
        }
        // The network provider is preferred over GPS.
        String provider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER
                : locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : null;
        // A fresh fix is requested only when there is no known fix and some provider is enabled.
        if (best != null || provider == null) {
            callback.onSucceed(best);
            return;
        }
        // The listener and the timeout race; whichever sets this first answers, so the callback
        // runs exactly once.
        final AtomicBoolean answered = new AtomicBoolean();
        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (answered.compareAndSet(false, true)) {
                    locationManager.removeUpdates(this);
                    callback.onSucceed(location);
                }
            }
        };
        // Delivered on the main looper.
        locationManager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
        runOnUiThreadDelayed(new Runnable() {
            @Override
            public void run() {
                if (answered.compareAndSet(false, true)) {
                    // Stops the pending request so a late fix is not delivered after the null
                    // answer.
                    locationManager.removeUpdates(listener);
                    callback.onSucceed(null);
                }
            }
        }, LOCATION_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }
}
