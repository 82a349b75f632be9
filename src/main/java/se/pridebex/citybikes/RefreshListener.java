package se.pridebex.citybikes;

/**
 * Interface for refreshing the content-view of a user interface tab.
 */

public interface RefreshListener {
  /**
   * Called with the hosting activity when a tab should refresh its content.
   */
  public void onRefresh(MainActivity activity);
}
