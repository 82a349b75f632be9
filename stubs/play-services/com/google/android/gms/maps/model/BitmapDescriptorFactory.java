// Stand-in for Google Play Services' maps (a renderer, not served here): only what the app calls.
package com.google.android.gms.maps.model;

/** Stand-in: makes marker images from drawable resources. */
public final class BitmapDescriptorFactory {
  private BitmapDescriptorFactory() {
  }

  public static BitmapDescriptor fromResource(int resourceId) {
    return new BitmapDescriptor(resourceId);
  }
}
