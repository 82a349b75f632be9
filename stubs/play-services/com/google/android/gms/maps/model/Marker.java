// Stand-in for Google Play Services' maps (a renderer, not served here): only what the app calls,
// and the read-backs a test needs to see a pin.
package com.google.android.gms.maps.model;

import android.view.View;

/** Stand-in: a pin on the map. Its info window is the view the map's adapter gives for it. */
public final class Marker {
  /** Asks the owning map's InfoWindowAdapter for this marker's window. */
  public interface InfoWindowSource {
    View getInfoWindowView(Marker marker);
  }

  private final MarkerOptions options;
  private final InfoWindowSource infoWindowSource;
  private View infoWindow;

  /**
   * Public here; Play Services markers are made only through GoogleMap.addMarker.
   */
  public Marker(MarkerOptions options, InfoWindowSource infoWindowSource) {
    this.options = options;
    this.infoWindowSource = infoWindowSource;
  }

  public String getTitle() {
    return options.getTitle();
  }

  public LatLng getPosition() {
    return options.getPosition();
  }

  /** Stand-in read-back: the image the pin is drawn with. */
  public BitmapDescriptor getIcon() {
    return options.getIcon();
  }

  public void showInfoWindow() {
    infoWindow = infoWindowSource.getInfoWindowView(this);
  }

  public boolean isInfoWindowShown() {
    return infoWindow != null;
  }

  /** Stand-in read-back: the info window's view while it is shown. */
  public View getInfoWindow() {
    return infoWindow;
  }
}
