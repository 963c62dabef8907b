package org.fenberex.dialmyapp.services;

import android.location.Location;

/**
 * Posted on EventBus by LocationService; the location is null when none could be had.
 */
public class DMALocation {
    private final Location location;

    public DMALocation(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        // May be null when no position was found; subscribers must check.
        return location;
    }
}
