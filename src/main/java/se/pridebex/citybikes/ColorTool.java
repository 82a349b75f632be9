package se.pridebex.citybikes;

import android.graphics.Color;

/**
 * Class for doing operations on colors.
 */

public class ColorTool {
  /**
   * Matches two colors with a desired tolerance level.
   * 
   * The tolerance parameter specifies within how many units a color's red, green or blue value may differ. A
   * toleranceLevel of 0 thus means a perfect match. A tolerance level of 1 might allow for example black 0,0,0
   * to match 1,1,1, but not 2,1,1.
   * 
   * @param color1
   *          A color to match
   * @param color2
   *          The other color to match
   * @param toleranceLevel
   *          The tolerance level
   * @return Whether or not the colors didn't differ more than toleranceLevel
   */
  public boolean closeMatch(int color1, int color2, int toleranceLevel) {
    // take the differences in unit of R, G, B for the two colors c1 and c2
    // return true if no difference exceeded the tolerance level
    if ((Math.abs(Color.red(color1) - Color.red(color2)) > toleranceLevel)
        || (Math.abs(Color.green(color1) - Color.green(color2)) > toleranceLevel)
        || (Math.abs(Color.blue(color1) - Color.blue(color2)) > toleranceLevel)) {
      // Each channel is checked on its own, not as a combined distance, and alpha is ignored. With
      // tolerance 5, (10,10,10) matches (15,5,14) but not (16,10,10). A negative tolerance never
      // matches.
      return false;
    }
    return true;
  }

}
