/*
 * Stand-in for the phone: a launcher that plays the host's part and no more. Robolectric is the
 * app's host here, and it runs only inside a JUnit runner, so this hands one class to JUnit:
 * Phone launches the real MainActivity, lets the map load, prints what a user would see (the
 * action bar tabs and each pin's title and colour), selects the Stations tab and prints its rows.
 * It checks nothing. start.sh runs it with the two settings pointing at the stand-in server.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import se.pridebex.citybikes.MainActivity;
import se.pridebex.citybikes.R;
import se.pridebex.citybikes.StationListFragment;

public class Launcher {

  public static void main(String[] args) {
    Result result = new JUnitCore().run(Phone.class);
    for (Failure failure : result.getFailures()) {
      System.err.println(failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @RunWith(RobolectricTestRunner.class)
  public static class Phone {

    @Test
    public void launch() throws InterruptedException {
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      ActionBar bar = activity.getActionBar();
      StringBuilder tabs = new StringBuilder("Tabs:");
      for (int i = 0; i < bar.getTabCount(); i++) {
        tabs.append(i == bar.getSelectedNavigationIndex() ? " [" : " ").append(bar.getTabAt(i).getText())
            .append(i == bar.getSelectedNavigationIndex() ? "]" : "");
      }
      System.out.println(tabs);

      GoogleMap map = ((SupportMapFragment) activity.getSupportFragmentManager()
          .findFragmentById(R.id.location_map)).getMap();
      for (int waited = 0; waited < 10000 && map.getMarkers().isEmpty()
          && ShadowToast.getLatestToast() == null; waited += 50) {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
      }
      if (ShadowToast.getLatestToast() != null) {
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
      }
      System.out.println("Map: " + map.getMarkers().size() + " pins");
      for (Marker pin : map.getMarkers()) {
        String drawable = activity.getResources().getResourceEntryName(pin.getIcon().getResourceId());
        System.out.println("  pin " + pin.getTitle() + " (" + drawable.replace("pin30_", "") + ")");
      }

      bar.selectTab(bar.getTabAt(1));
      shadowOf(Looper.getMainLooper()).idle();
      ListView list = ((StationListFragment) activity.getSupportFragmentManager()
          .findFragmentById(android.R.id.content)).getListView();
      System.out.println("Stations: " + list.getCount() + " rows (name | bikes | free slots)");
      for (int i = 0; i < list.getCount(); i++) {
        View row = list.getAdapter().getView(i, null, list);
        System.out.println("  " + text(row, R.id.list_item_rack_description) + " | "
            + text(row, R.id.list_item_rack_available_bikes) + " | "
            + text(row, R.id.list_item_rack_empty_slots));
      }
    }

    private static CharSequence text(View row, int id) {
      return ((TextView) row.findViewById(id)).getText();
    }
  }
}
