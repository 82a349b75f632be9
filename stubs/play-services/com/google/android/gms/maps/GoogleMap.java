// Stand-in for Google Play Services' map (a renderer fed by a remote service, not served here).
// It draws nothing: it keeps its markers, map type, camera, my-location flag and listeners, and
// takes a tap on a marker as the real map does.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
  public static final int MAP_TYPE_NORMAL = 1;
  public static final int MAP_TYPE_SATELLITE = 2;

  public interface OnMarkerClickListener {
    boolean onMarkerClick(Marker marker);
  }

  public interface InfoWindowAdapter {
    View getInfoWindow(Marker marker);

    View getInfoContents(Marker marker);
  }

  private final List<Marker> markers = new ArrayList<Marker>();
  private int mapType = MAP_TYPE_NORMAL;
  private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
  private boolean myLocationEnabled;
  private OnMarkerClickListener markerClickListener;
  private InfoWindowAdapter infoWindowAdapter;

  GoogleMap() {
  }

  public Marker addMarker(MarkerOptions options) {
    Marker marker = new Marker(options, new Marker.InfoWindowSource() {
      @Override
      public View getInfoWindowView(Marker marker) {
        // With no adapter no window is shown here, while the Play Services map shows its default
        // window with the marker's title.
        if (infoWindowAdapter == null) {
          return null;
        }
        View window = infoWindowAdapter.getInfoWindow(marker);
        return window != null ? window : infoWindowAdapter.getInfoContents(marker);
      }
    });
    markers.add(marker);
    return marker;
  }

  public void clear() {
    markers.clear();
  }

  public int getMapType() {
    return mapType;
  }

  public void setMapType(int type) {
    mapType = type;
  }

  /** Applies the update at once: of several calls, the last wins. */
  public void animateCamera(CameraUpdate update) {
    camera = update.apply(camera);
  }

  public CameraPosition getCameraPosition() {
    return camera;
  }

  public boolean isMyLocationEnabled() {
    return myLocationEnabled;
  }

  public void setMyLocationEnabled(boolean enabled) {
    myLocationEnabled = enabled;
  }

  public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    markerClickListener = listener;
  }

  public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
    infoWindowAdapter = adapter;
  }

  /** Stand-in read-back: the pins now on the map, in the order they were added. */
  public List<Marker> getMarkers() {
    return new ArrayList<Marker>(markers);
  }

  /** Stand-in for the user's tap on a pin: the click listener gets it. */
  public void tapMarker(Marker marker) {
    if (markerClickListener != null) {
      // The listener's return value is ignored. When it returns false, or when no listener is set,
      // the Play Services map also centres on the marker and opens its info window, which nothing
      // here does.
      markerClickListener.onMarkerClick(marker);
    }
  }
}
