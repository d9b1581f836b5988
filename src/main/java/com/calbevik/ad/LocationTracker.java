package com.calbevik.ad;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Keeps a coarse, low-power location that callers read through getLastLocation. start picks the
 * best enabled provider and seeds lastLocation from a recent cached fix. It then registers a
 * LocationUpdateListener with a one-hour minimum interval, and stop unregisters it. The started
 * flag makes repeated start or stop calls do nothing. Without a permission or an enabled provider,
 * start leaves the tracker unstarted so it can be retried.
 */
class LocationTracker {
  private boolean started = false;
  private final Context context;
  private final LocationManager locationManager;
  private final LocationListener locationListener;
  /**
   * Atomic so a whole Location is read and set across threads; it starts null.
   */
  AtomicReference<Location> lastLocation = new AtomicReference<Location>();
  private final long updateInterval = 1000 * 60 * 60; // 1 hr
  
  public LocationTracker(Context context) {
    this.context = context;
    locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    locationListener = createListener();
  }

  private void seedFromLastKnown(String provider, LocationManager manager) {
    Location cachedLocation = manager.getLastKnownLocation(provider);
    if (cachedLocation != null) {
      // accept only a fix taken within the last interval and not in the future
      long now = System.currentTimeMillis();
      long last = cachedLocation.getTime();
      // With the one-hour interval, a fix 30 minutes old is kept. A fix 90 minutes old, or one
      // stamped later than now, leaves lastLocation unchanged.
      if (now- updateInterval <= last && last <= now) {
        lastLocation.set(cachedLocation);
      }
    }
  }
  
  private boolean hasLocationPermission(Context ctx) { 
    String pkg = ctx.getPackageName();
    PackageManager pm = ctx.getPackageManager();
    
    int fine = pm.checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, pkg);
    int coarse = pm.checkPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION, pkg);
    // Either grant is enough, since the criteria ask only for coarse accuracy.
    return fine == PackageManager.PERMISSION_GRANTED || coarse == PackageManager.PERMISSION_GRANTED;
  }
  
  private LocationListener createListener() {
    return new LocationUpdateListener(this);
  }

  public Location getLastLocation() {
    return lastLocation.get();
  }
    
  public void start() {
    if (started)
      return;
    if (!hasLocationPermission(this.context))
      return;
    
    Criteria criteria = new Criteria();
    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
    criteria.setPowerRequirement(Criteria.POWER_LOW);
    String providerName = locationManager.getBestProvider(criteria, true);
    if (providerName != null) {
      seedFromLastKnown(providerName, locationManager);              
      // Zero minimum distance means updates are limited by time alone.
      locationManager.requestLocationUpdates(providerName, updateInterval, 0,locationListener);
      // Set only after registration, so a call that found no provider can be repeated.
      started = true;
    }
  }

  public void stop() {
    if (!started)
      return;
    locationManager.removeUpdates(locationListener);
    started = false;    
  }
}
