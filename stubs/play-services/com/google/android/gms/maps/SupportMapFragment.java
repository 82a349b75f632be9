// Stand-in for Google Play Services' map fragment (a renderer, not served here): a support
// Fragment whose view is a plain placeholder and which holds one GoogleMap.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
  private final GoogleMap map = new GoogleMap();

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View placeholder = new View(getActivity());
    placeholder.setBackgroundColor(Color.rgb(0xDD, 0xE6, 0xD5));
    return placeholder;
  }

  /**
   * Never null here; the Play Services fragment returns null until its map is ready.
   */
  public GoogleMap getMap() {
    return map;
  }
}
