/*
 * Inflates the about layout and loads a bundled HTML page into its WebView, taking the asset
 * folder from a localized string so each language shows its own copy.
 */
package se.pridebex.citybikes;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Fragment for viewing the 'about' web page.
 */

public class AboutFragment extends Fragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Passing false leaves attaching to the fragment manager, which adds the returned view to
    // container.
    View returnView = inflater.inflate(R.layout.about, container, false);

    WebView webView = (WebView) returnView.findViewById(R.id.about_webview);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setDefaultTextEncodingName("UTF-8");

    // Choose the asset folder given by the localized asset_locale_prefix string.
    String locale = getString(R.string.asset_locale_prefix);
    webView.loadUrl("file:///android_asset/" + locale + "/about.html");

    return returnView;
  }
}
