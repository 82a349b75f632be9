// Stand-in for Google Play Services' maps (a renderer, not served here): only what the app calls.
package com.google.android.gms.maps.model;

/** Stand-in: a latitude and longitude in degrees. */
public final class LatLng {
  public final double latitude;
  public final double longitude;

  public LatLng(double latitude, double longitude) {
    // Kept as given, unlike Play Services, which clamps latitude and wraps longitude.
    this.latitude = latitude;
    this.longitude = longitude;
  }
}
