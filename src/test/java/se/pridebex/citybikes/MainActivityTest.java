/*
 * Checks MainActivity from the user's side. It covers the four tabs in order with the map shown
 * first, a station row jumping to the map zoomed on that station, and the offline maps fetched at
 * start and opened from the menu. It also checks that the map redraws its pins after the activity
 * is closed and started again, and after rotations with a background fetch pending or a dialog
 * open on the Report tab.
 */
package se.pridebex.citybikes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.widget.ListView;

import com.google.android.gms.maps.model.CameraPosition;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import se.pridebex.citybikes.api.FileHandler;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

  @Test
  public void startShowsFourTabsWithTheMapFirst() {
    start();
    ActionBar bar = activity.getActionBar();
    assertEquals(4, bar.getTabCount());
    String[] titles = {"Map", "Stations", "Report", "About"};
    for (int i = 0; i < titles.length; i++) {
      assertEquals(titles[i], bar.getTabAt(i).getText());
    }
    assertEquals(0, bar.getSelectedNavigationIndex());
    assertTrue(shownFragment() instanceof CityBikesMapFragment);
  }

  @Test
  public void tappingAStationRowOpensTheMapZoomedToIt() {
    start();
    selectTab(1);
    ListView list = ((StationListFragment) shownFragment()).getListView();
    // Row positions follow the station order in the data file; Odenplan is the third station, so
    // its position is 2.
    int odenplan = 2;
    assertEquals("Odenplan", list.getItemAtPosition(odenplan).toString());

    shadowOf(list).performItemClick(odenplan);
    idle();
    assertEquals(0, activity.getActionBar().getSelectedNavigationIndex());
    assertTrue(shownFragment() instanceof CityBikesMapFragment);
    CameraPosition camera = map().getCameraPosition();
    // Zoom 17 on Odenplan, which is at latitude 59.3430 in the data.
    assertEquals(17f, camera.zoom, 0);
    assertEquals(59.3430, camera.target.latitude, 1e-9);
  }

  @Test
  public void offlineMapsAreFetchedAtStartAndOpenedFromTheMenu() throws Exception {
    start();
    File stockholm = FileHandler.getFile(activity, "Stockholm");
    File uppsala = FileHandler.getFile(activity, "Uppsala");
    // The files come from the thread that onCreate starts, which the looper does not run, so this
    // polls until both files have content.
    waitUntil(() -> stockholm.length() > 0 && uppsala.length() > 0);
    assertTrue(new String(java.nio.file.Files.readAllBytes(uppsala.toPath())).contains("Uppsala"));

    new OptionsMenu(activity).select("Stockholm");
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("application/pdf", view.getType());
    // The VIEW intent inside the chooser points at the same local file the download wrote.
    assertEquals(stockholm.getPath(), view.getData().getPath());
  }

  @Test
  public void theMapShowsItsPinsAgainAfterBackAndARotation() throws Exception {
    start();
    // Closes the activity as Back would, then launches a new one, which must set up its own map
    // and draw all 5 pins.
    controller.pause().stop().destroy();
    start();
    assertEquals(5, map().getMarkers().size());

    // Turned while a pin's fetch, which would fail, waits to run, and again while the next load
    // waits.
    PausedExecutorService background = new PausedExecutorService();
    // Background tasks now queue on this executor and run only when runAll is called, so the fetch
    // and the next load stay pending across both recreates.
    ShadowPausedAsyncTask.overrideExecutor(background);
    editData("<rack_id>1</rack_id>", "<rack_id>99</rack_id>");
    map().tapMarker(map().getMarkers().get(0));
    activity = controller.recreate().get();
    activity = controller.recreate().get();
    // Passing null returns AsyncTask to its normal executor before the held tasks run.
    ShadowPausedAsyncTask.overrideExecutor(null);
    background.runAll();
    waitForLoad();
    // Still 4 tabs, so the recreated activity did not add its tabs on top of earlier ones.
    assertEquals(4, activity.getActionBar().getTabCount());
    assertEquals(5, map().getMarkers().size());

    // Turned with the problem list open on the Report tab.
    selectTab(2);
    // Opens the problem list dialog, so the rotation happens while it is showing.
    activity.findViewById(R.id.select_problem).performClick();
    idle();
    activity = controller.recreate().get();
    waitForLoad();
    assertEquals(5, map().getMarkers().size());
  }
}
