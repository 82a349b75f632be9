/*
 * Builds the options menu by calling the activity's own onCreatePanelMenu on a fresh MenuBuilder.
 * It then finds items by title and selects them through onMenuItemSelected, as the action bar
 * would on a tap.
 */
package se.pridebex.citybikes;

import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.android.internal.view.menu.MenuBuilder;

/** The activity's options menu, built and used as the action bar does. */
class OptionsMenu {
  private final MainActivity activity;
  private final MenuBuilder menu;

  OptionsMenu(MainActivity activity) {
    this.activity = activity;
    this.menu = new MenuBuilder(activity);
    activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
  }

  MenuItem item(String title) {
    MenuItem item = find(menu, title);
    if (item == null) {
      throw new AssertionError("no menu item " + title);
    }
    return item;
  }

  void select(String title) {
    MenuItem item = item(title);
    activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
  }

  /**
   * Depth-first: each item is checked before its submenu, and the first match in menu order wins.
   * Returns null if nothing matches.
   */
  private static MenuItem find(Menu menu, String title) {
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      // contentEquals is used because getTitle returns a CharSequence that need not be a String.
      if (title.contentEquals(item.getTitle())) {
        return item;
      }
      MenuItem inner = item.hasSubMenu() ? find(item.getSubMenu(), title) : null;
      if (inner != null) {
        return inner;
      }
    }
    return null;
  }
}
