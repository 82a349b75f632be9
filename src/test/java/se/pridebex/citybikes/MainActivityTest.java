package se.pridebex.citybikes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
    System.out.println(map().getMarkers().size());
  }
}
