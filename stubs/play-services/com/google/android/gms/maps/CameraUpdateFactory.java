// Stand-in for Google Play Services' maps (a renderer, not served here): only what the app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/** Stand-in: the camera changes the app asks for. */
public final class CameraUpdateFactory {
  private CameraUpdateFactory() {
  }

  /** Looks at latLng at the given zoom; tilt and bearing stay. */
  public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
    return new CameraUpdate() {
      @Override
      CameraPosition apply(CameraPosition from) {
        return new CameraPosition(latLng, zoom, from.tilt, from.bearing);
      }
    };
  }

  public static CameraUpdate newCameraPosition(final CameraPosition position) {
    return new CameraUpdate() {
      @Override
      CameraPosition apply(CameraPosition from) {
        return position;
      }
    };
  }
}
