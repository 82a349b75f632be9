// Stand-in for Google Play Services' maps (a renderer, not served here): only what the app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** Stand-in: a change of the camera, applied to the camera it is given. */
public abstract class CameraUpdate {
  abstract CameraPosition apply(CameraPosition from);
}
