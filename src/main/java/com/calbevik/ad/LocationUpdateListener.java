/*
 * Keeps the tracker's last location set to each new fix; the status and provider callbacks do
 * nothing, so only a new fix changes the tracker's state.
 */
package com.calbevik.ad;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Stores each new fix as the tracker's last location.
 */
class LocationUpdateListener implements LocationListener {
  final LocationTracker tracker;

  LocationUpdateListener(LocationTracker tracker) {
    this.tracker = tracker;
  }

  @Override
  public void onLocationChanged(Location location) {
    tracker.lastLocation.set(location);
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
  }

  @Override
  public void onProviderEnabled(String provider) {
  }

  @Override
  public void onProviderDisabled(String provider) {
  }
}
