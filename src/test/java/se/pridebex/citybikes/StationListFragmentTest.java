/*
 * Robolectric tests of the station list on the second tab. Each test starts the app, switches tabs
 * and reads rows back as text. They check what the list shows before and after a location fix, and
 * after the station data changes and the tab is selected again.
 */
package se.pridebex.citybikes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.pridebex.citybikes.locations.LocationProvider;

@RunWith(RobolectricTestRunner.class)
public class StationListFragmentTest extends AppTestBase {

  private ListView list() {
    return ((StationListFragment) shownFragment()).getListView();
  }

  /** The row's name, distance, bikes and free slots, as shown. */
  private String row(int position) {
    // Builds a fresh row from the adapter, with no view to recycle, so it shows the adapter's
    // current data. Each field is followed by '|', so an empty field, such as the distance before
    // any fix, reads as '||'.
    View row = list().getAdapter().getView(position, null, list());
    int[] ids = {R.id.list_item_rack_description, R.id.list_item_rack_distance,
        R.id.list_item_rack_available_bikes, R.id.list_item_rack_empty_slots};
    StringBuilder text = new StringBuilder();
    for (int id : ids) {
      text.append(((TextView) row.findViewById(id)).getText()).append('|');
    }
    return text.toString();
  }

  @Test
  public void rowsShowEachStationAndAfterAFixTheNearestFirstWithItsDistance() {
    start();
    selectTab(1);
    assertEquals(5, list().getCount());
    // Without a fix the distance field is empty.
    assertEquals("Centralstationen||8|12|", row(0));
    assertEquals("Uppsala Centralstation||5|7|", row(3));

    LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.LOCATION_SERVICE);
    // About 400 m south of Odenplan.
    shadowOf(locationManager).simulateLocation(CityBikesMapFragmentTest.location(59.3394, 18.0497));
    // Once the fix is handled the nearest station comes first: Odenplan at 401m, then
    // Centralstationen. Distances of 1000 m and more are given in km, as in 1km and 62km.
    idle();
    assertEquals("Odenplan|401m|0|15|", row(0));
    assertEquals("Centralstationen|1km|8|12|", row(1));
    assertEquals("Stora torget", list().getItemAtPosition(4).toString());
    assertEquals("Uppsala Centralstation|62km|5|7|", row(3));
  }

  @Test
  public void reselectingTheTabShowsTheLatestStations() throws Exception {
    start();
    selectTab(1);
    // Edits the station data so 8 ready bikes becomes 2, then fetches it again; the row already
    // shown still reads 8 until the tab is selected again.
    editData("<ready_bikes>8</ready_bikes>", "<ready_bikes>2</ready_bikes>");
    LocationProvider.getInstance().getLocationsFromServer();
    assertEquals("Centralstationen||8|12|", row(0));

    activity.getActionBar().getTabAt(1).select();
    idle();
    assertEquals("Centralstationen||2|12|", row(0));
  }
}
