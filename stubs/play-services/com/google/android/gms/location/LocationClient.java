// Stand-in for Google Play Services' location client (a device service, not served here). It
// connects at once and hands on the fixes that Android's LocationManager reports, from any
// provider, to each listener until its updates are removed.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient implements GooglePlayServicesClient {
  private final LocationManager locationManager;
  private final ConnectionCallbacks callbacks;
  private final Map<LocationListener, android.location.LocationListener> listeners =
      new HashMap<LocationListener, android.location.LocationListener>();
  private boolean connected;

  /**
   * failedListener is dropped, so onConnectionFailed is never called here; the Play Services
   * client reports a failed connection to it.
   */
  public LocationClient(Context context, ConnectionCallbacks callbacks,
      OnConnectionFailedListener failedListener) {
    this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    this.callbacks = callbacks;
  }

  /**
   * Calls onConnected at once, on the caller's thread, with a null hint; the Play Services client
   * connects asynchronously and calls back later.
   */
  public void connect() {
    connected = true;
    callbacks.onConnected(null);
  }

  public boolean isConnected() {
    return connected;
  }

  public void disconnect() {
    for (LocationListener listener : listeners.keySet().toArray(new LocationListener[0])) {
      removeLocationUpdates(listener);
    }
    connected = false;
  }

  public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
    android.location.LocationListener forward = listeners.get(listener);
    if (forward == null) {
      forward = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
          listener.onLocationChanged(location);
        }
      };
      listeners.put(listener, forward);
    }
    for (String provider : locationManager.getAllProviders()) {
      locationManager.requestLocationUpdates(provider, request.getInterval(), 0, forward,
          Looper.getMainLooper());
    }
  }

  public void removeLocationUpdates(LocationListener listener) {
    android.location.LocationListener forward = listeners.remove(listener);
    if (forward != null) {
      locationManager.removeUpdates(forward);
    }
  }
}
