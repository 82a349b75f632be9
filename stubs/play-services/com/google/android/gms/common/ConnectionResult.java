// Stand-in for Google Play Services (not served by any registry here): only what the app calls.
package com.google.android.gms.common;

/** Stand-in: the result handed to OnConnectionFailedListener. */
public class ConnectionResult {
}
