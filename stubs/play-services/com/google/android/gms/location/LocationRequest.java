// Stand-in for Google Play Services (not served by any registry here): only what the app calls.
package com.google.android.gms.location;

/** Stand-in: the wanted update interval; the device's fixes come as Android's providers give them. */
public class LocationRequest {
  public static final int PRIORITY_HIGH_ACCURACY = 100;

  private long interval;

  public static LocationRequest create() {
    return new LocationRequest();
  }

  /**
   * Drops the priority, as setFastestInterval drops its value; the Play Services request keeps
   * both.
   */
  public LocationRequest setPriority(int priority) {
    return this;
  }

  public LocationRequest setInterval(long millis) {
    this.interval = millis;
    return this;
  }

  public LocationRequest setFastestInterval(long millis) {
    return this;
  }

  long getInterval() {
    return interval;
  }
}
