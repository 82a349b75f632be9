// Stand-in for Google Play Services (not served by any registry here): only what the app calls.
package com.google.android.gms.location;

import android.location.Location;

/** Stand-in: receives the fixes LocationClient hands on. */
public interface LocationListener {
  void onLocationChanged(Location location);
}
