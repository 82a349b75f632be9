/*
 * Checks that the About tab loads the bundled English about page, and that a station's balloon
 * shows its name and counts. The station is built in the test rather than loaded from the server.
 */
package se.pridebex.citybikes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.pridebex.citybikes.ballonview.BalloonOverlayView;
import se.pridebex.citybikes.locations.BikeLocation;
import se.pridebex.citybikes.locations.BikeLocationData;

@RunWith(RobolectricTestRunner.class)
public class AboutAndBalloonTest extends AppTestBase {

  @Test
  public void aboutTabShowsTheBundledAboutPage() throws Exception {
    start();
    // Index 3 is About, the fourth tab that MainActivity adds.
    selectTab(3);
    WebView webView = (WebView) activity.findViewById(R.id.about_webview);
    assertEquals("file:///android_asset/en/about.html", shadowOf(webView).getLastLoadedUrl());
    // The asset is also read directly, so a page loaded from the right URL but missing or empty
    // still fails the test.
    try (InputStream page = activity.getAssets().open("en/about.html")) {
      assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("City Bikes"));
    }
  }

  @Test
  public void balloonShowsTheStationNameBikesAndFreeSlots() {
    start();
    BikeLocation station = new BikeLocation(7L, "Medborgarplatsen", new LatLng(59.314, 18.073));
    BikeLocationData data = new BikeLocationData();
    data.setAvailableBikes(4);
    data.setFreeSlots(11);
    station.setLocationData(data);

    // Built by hand rather than taken from a map pin, so the figures come only from the station
    // set up above.
    BalloonOverlayView balloon = new BalloonOverlayView(activity, 0);
    balloon.setData(station, null);
    assertEquals("Medborgarplatsen", text(balloon, R.id.balloon_item_title));
    // Counts are shown as plain decimal text: 4 bikes as "4" and 11 free slots as "11".
    assertEquals("4", text(balloon, R.id.location_noOfBikes));
    assertEquals("11", text(balloon, R.id.location_noOfFree));
  }

  private static String text(BalloonOverlayView balloon, int id) {
    return ((TextView) balloon.findViewById(id)).getText().toString();
  }
}
