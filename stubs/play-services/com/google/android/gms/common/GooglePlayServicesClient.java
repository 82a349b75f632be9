// Stand-in for Google Play Services (not served by any registry here): only what the app calls.
package com.google.android.gms.common;

import android.os.Bundle;

/** Stand-in: the two callback interfaces of a Play Services client. */
public interface GooglePlayServicesClient {

  interface ConnectionCallbacks {
    void onConnected(Bundle connectionHint);

    void onDisconnected();
  }

  interface OnConnectionFailedListener {
    void onConnectionFailed(ConnectionResult result);
  }
}
