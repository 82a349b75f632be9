/*
 * Drives the map tab against the server's data. It covers the pins drawn on load, tapping a pin
 * and its fresh fetch, the map type and Refresh menu items, the offline maps offer when there is
 * no network, and panning to the user's position. Failures are forced by stopping the server or by
 * editing its data file after start. Results are read from the map's markers and camera and from
 * the latest toast or dialog.
 */
package se.pridebex.citybikes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import se.pridebex.citybikes.locations.LocationProvider;

@RunWith(RobolectricTestRunner.class)
public class CityBikesMapFragmentTest extends AppTestBase {

  private Map<String, Integer> pinColours() {
    // Keyed by pin title, so if two pins shared a title only the last one's icon would be kept.
    Map<String, Integer> pins = new HashMap<String, Integer>();
    for (Marker marker : map().getMarkers()) {
      pins.put(marker.getTitle(), marker.getIcon().getResourceId());
    }
    return pins;
  }

  private Marker pin(String title) {
    for (Marker marker : map().getMarkers()) {
      if (marker.getTitle().equals(title)) {
        return marker;
      }
    }
    throw new AssertionError("no pin " + title);
  }

  private static String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  @Test
  public void loadDrawsOnePinPerStationInItsStatusColour() {
    start();
    Map<String, Integer> expected = new HashMap<String, Integer>();
    expected.put("Centralstationen", R.drawable.pin30_green);
    expected.put("Slussen", R.drawable.pin30_yellow);
    expected.put("Odenplan", R.drawable.pin30_blue);
    expected.put("Uppsala Centralstation", R.drawable.pin30_red);
    expected.put("Stora torget", R.drawable.pin30_green);
    // Each colour comes from that station's rack data in the copied file, so editing the data
    // changes these.
    assertEquals(expected, pinColours());
    assertNull(ShadowToast.getLatestToast());
  }

  @Test
  public void failedLoadShowsTheNoDataToast() throws Exception {
    // Stopped before start so that the first load fails. It is restarted in finally on the same
    // port, so later tests still reach the URLs set in the properties.
    server.stop();
    try {
      start();
    } finally {
      server.start(port);
    }
    assertEquals(activity.getString(R.string.errMsgNoData), ShadowToast.getTextOfLatestToast());
    assertTrue(map().getMarkers().isEmpty());
  }

  @Test
  public void tappingAPinShowsItsFreshDataAndZoomsToIt() throws Exception {
    start();
    // Changed after the load, so the balloon can only show 7 if the tap fetches the station again;
    // the load saw 8.
    editData("<ready_bikes>8</ready_bikes>", "<ready_bikes>7</ready_bikes>");
    Marker pin = pin("Centralstationen");
    map().tapMarker(pin);
    waitUntil(pin::isInfoWindowShown);

    View balloon = pin.getInfoWindow();
    assertEquals("Centralstationen", text(balloon, R.id.balloon_item_title));
    assertEquals("7", text(balloon, R.id.location_noOfBikes));
    assertEquals("12", text(balloon, R.id.location_noOfFree));
    assertTrue(LocationProvider.getInstance().getLocationData(1L).isOnline());
    CameraPosition camera = map().getCameraPosition();
    // The tap zooms to level 17 on the station, whose latitude in the data is 59.3308.
    assertEquals(17f, camera.zoom, 0);
    assertEquals(59.3308, camera.target.latitude, 1e-9);
  }

  @Test
  public void failedStationFetchShowsTheNoDataToast() throws Exception {
    start();
    // Station 1's rack id no longer appears in the data, so its own fetch fails even though its
    // pin was drawn by the earlier load.
    editData("<rack_id>1</rack_id>", "<rack_id>99</rack_id>");
    Marker pin = pin("Centralstationen");
    map().tapMarker(pin);
    waitUntil(() -> ShadowToast.getLatestToast() != null);

    assertEquals(activity.getString(R.string.errMsgNoData), ShadowToast.getTextOfLatestToast());
    // When the fetch fails, no balloon opens.
    assertFalse(pin.isInfoWindowShown());
  }

  @Test
  public void mapViewSubmenuSwitchesBetweenSatelliteAndMapAsRadioItems() {
    start();
    OptionsMenu menu = new OptionsMenu(activity);
    assertTrue(menu.item("Map").isChecked());
    assertFalse(menu.item("Satellite").isChecked());

    // Map and Satellite act as a radio group: checking one unchecks the other.
    menu.select("Satellite");
    assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map().getMapType());
    assertTrue(menu.item("Satellite").isChecked());
    assertFalse(menu.item("Map").isChecked());

    menu.select("Map");
    assertEquals(GoogleMap.MAP_TYPE_NORMAL, map().getMapType());
    assertTrue(menu.item("Map").isChecked());
    assertFalse(menu.item("Satellite").isChecked());
  }

  @Test
  public void refreshReloadsChangedStationsAndCancellingStopsIt() throws Exception {
    start();
    // Puts Uppsala Centralstation's rack online, so only a refresh that runs to the end turns its
    // pin from red to green.
    editData("<online>0</online>", "<online>1</online>");
    OptionsMenu menu = new OptionsMenu(activity);

    menu.select("Refresh");
    CityBikesMapFragment mapFragment = shownFragment();
    // Cancelling the progress dialog stops the reload. The pin stays red and the fragment clears
    // its dialog field.
    mapFragment.dialog.cancel();
    waitForLoad();
    assertNull(mapFragment.dialog);
    assertEquals(R.drawable.pin30_red, (int) pinColours().get("Uppsala Centralstation"));

    menu.select("Refresh");
    waitForLoad();
    assertEquals(R.drawable.pin30_green, (int) pinColours().get("Uppsala Centralstation"));
  }

  @Test
  public void withNoNetworkOffersTheOfflineMapsOnResumeAndOnRefresh() {
    ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    // A null active network is what the fragment reads as being offline.
    shadowOf(connectivity).setActiveNetworkInfo(null);
    start();
    AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(activity.getString(R.string.offline_message), shadowOf(prompt).getMessage());
    // Declining the offer starts no activity.
    prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle();
    assertNull(shadowOf(activity).getNextStartedActivity());

    // Refresh offers the offline maps again while the network is still missing.
    new OptionsMenu(activity).select("Refresh");
    prompt = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(activity.getString(R.string.offline_message), shadowOf(prompt).getMessage());
    prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    AlertDialog cities = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(activity.getString(R.string.choose_city), shadowOf(cities).getTitle());
    int uppsala = Arrays.asList(shadowOf(cities).getItems()).indexOf("Uppsala");
    // Picking a city starts a chooser, and the VIEW intent inside it opens that city's PDF file.
    shadowOf(cities).clickOnItem(uppsala);

    Intent view = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("application/pdf", view.getType());
    assertTrue(view.getData().getPath().endsWith("/CB_karta_cykelstationer_Uppsala.pdf"));
  }

  @Test
  public void myLocationPansToTheLastKnownFixOnOpenAndThenToTheFirstNewFix() {
    LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.LOCATION_SERVICE);
    for (String provider : locationManager.getAllProviders()) {
      // Set for every provider, so the fix is found whichever provider the fragment asks.
      shadowOf(locationManager).setLastKnownLocation(provider, location(59.33, 18.06));
    }
    start();
    assertTrue(map().isMyLocationEnabled());
    assertEquals(59.33, map().getCameraPosition().target.latitude, 1e-9);
    // Opening the map pans to the last known fix at zoom 13.
    assertEquals(13f, map().getCameraPosition().zoom, 0);

    // The first new fix after opening moves the camera to that position.
    shadowOf(locationManager).simulateLocation(location(59.86, 17.64));
    idle();
    assertEquals(59.86, map().getCameraPosition().target.latitude, 1e-9);
  }

  static Location location(double latitude, double longitude) {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    location.setTime(System.currentTimeMillis());
    return location;
  }
}
