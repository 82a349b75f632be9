// Stand-in for Google Play Services' maps (a renderer, not served here): only what the app calls.
package com.google.android.gms.maps.model;

/** Stand-in: a marker image, kept as the drawable resource it was made from. */
public final class BitmapDescriptor {
  private final int resourceId;

  BitmapDescriptor(int resourceId) {
    this.resourceId = resourceId;
  }

  /** Stand-in read-back: the drawable resource the pin is drawn with. */
  public int getResourceId() {
    return resourceId;
  }
}
