/*
 * Hosts four tab fragments in the content view, swapping them through the support fragment manager
 * as tabs change, and passes a reselected tab to its fragment's refresh. The static
 * fragmentManager and the single map fragment instance are shared by all the tabs. switchToMapTab
 * lets a station be shown on the map from another tab, and leaving the map tab tears its map down.
 */
package se.pridebex.citybikes;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import se.pridebex.citybikes.api.FileHandler;
import se.pridebex.citybikes.locations.BikeLocation;

/**
 * The start: shows the map, station list, damage report and about screens as action bar tabs in
 * one container, the map first, and fetches the offline maps in the background.
 */
public class MainActivity extends FragmentActivity implements ActionBar.TabListener {

  /**
   * Returned by getUserAgent for the requests to the service; ServiceApiTest checks that the
   * server receives it.
   */
  private static final String USER_AGENT = "CityBikes/1.0 (Android)";

  /**
   * The support fragment manager of the running activity.
   */
  public static FragmentManager fragmentManager;

  /**
   * One instance is kept for the activity's life, so onTabUnselected can recognise the map tab by
   * identity and switchToMapTab zooms the same fragment the tab shows.
   */
  private final CityBikesMapFragment mapFragment = new CityBikesMapFragment();
  private ActionBar actionBar;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // No fragment is restored after a rotation: the tabs make theirs anew, the map first.
    super.onCreate(null);
    // Set on every create, so after a rotation the static field points at the new activity's
    // manager, which onTabSelected and switchToMapTab use.
    fragmentManager = getSupportFragmentManager();

    actionBar = getActionBar();
    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    // Tabs take indices in the order they are added: Map 0, which switchToMapTab selects by index,
    // then Stations 1, Report 2 and About 3. The first tab added becomes the selected one, so the
    // map shows first.
    addTab(R.string.tab_map, mapFragment);
    addTab(R.string.tab_stations, new StationListFragment());
    addTab(R.string.tab_report, new ServiceFragment());
    addTab(R.string.tab_about, new AboutFragment());

    // Network I/O has to run off the main thread. This runs on every create, rotations included,
    // and nothing waits for it.
    new Thread(new Runnable() {
      public void run() {
        FileHandler.DownloadFromUrl(MainActivity.this);
      }
    }).start();
  }

  /**
   * Resets the static map while this activity's fragment manager still holds it, so that the next
   * activity sets up its own map. The map fragment is already paused here.
   */
  @Override
  protected void onDestroy() {
    mapFragment.destroyView();
    super.onDestroy();
  }

  private void addTab(int title, Fragment fragment) {
    // The fragment is stored in the tab's tag; onTabSelected, onTabUnselected and onTabReselected
    // read it back from there.
    actionBar.addTab(actionBar.newTab().setText(title).setTag(fragment).setTabListener(this));
  }

  public static String getUserAgent() {
    return USER_AGENT;
  }

  /**
   * Shows the Map tab zoomed in on the given station.
   */
  public void switchToMapTab(BikeLocation bikeLocation) {
    // Selecting tab 0 calls onTabSelected, which only commits the replace; the replace is not
    // applied yet.
    actionBar.selectTab(actionBar.getTabAt(0));
    // The map is set up when its view is made, so the tab switch must be done before zooming.
    fragmentManager.executePendingTransactions();
    mapFragment.zoomToBikelocation(bikeLocation);
  }

  @Override
  public void onTabSelected(ActionBar.Tab tab, FragmentTransaction unused) {
    // The framework's transaction is ignored because the tab fragments are support fragments,
    // which only the support manager can place. replace removes whichever tab fragment was in the
    // content view.
    fragmentManager.beginTransaction().replace(android.R.id.content, (Fragment) tab.getTag())
        .commit();
  }

  @Override
  public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction unused) {
    // The map is paused first, then its nested location_map fragment is removed, so that it is
    // gone before the map layout is inflated again.
    if (tab.getTag() == mapFragment) {
      fragmentManager.beginTransaction().remove(mapFragment).commit();
      fragmentManager.executePendingTransactions();
      mapFragment.destroyView();
    }
  }

  /**
   * Every tab fragment must implement RefreshListener, or this cast throws ClassCastException when
   * its tab is tapped again.
   */
  @Override
  public void onTabReselected(ActionBar.Tab tab, FragmentTransaction unused) {
    ((RefreshListener) tab.getTag()).onRefresh(this);
  }
}
