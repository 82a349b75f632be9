package se.pridebex.citybikes;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import se.pridebex.citybikes.api.FileHandler;
import se.pridebex.citybikes.locations.BikeLocation;
import se.pridebex.citybikes.locations.BikeLocationData;
import se.pridebex.citybikes.locations.LocationProvider;

/**
 * Map tab showing bike stations as pins colored by rack status. It reloads all stations on resume,
 * fetches one station's data when its marker is tapped, and offers offline PDF maps when there is
 * no network.
 */
@SuppressWarnings("deprecation")
public class CityBikesMapFragment extends Fragment implements LocationListener,
    GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener,
    RefreshListener {

  // Define an object that holds accuracy and frequency parameters
  LocationRequest mLocationRequest;
  LocationClient mLocationClient;

  /** Update interval in milliseconds */
  private static final long UPDATE_INTERVAL = 5000;
  public static final int UPDATE_INTERVAL_IN_SECONDS = 5;
  private static final int MILLISECONDS_PER_SECOND = 1000;
  /** Fastest update interval in milliseconds */
  private static final long FASTEST_INTERVAL = 1000;
  /** The fastest interval in seconds */
  private static final int FASTEST_INTERVAL_IN_SECONDS = 1;
  LocationManager locationManager;
  /**
   * mMap and view are static, so every instance shares them and they outlive a single fragment.
   * setUpMapIfNeeded and onViewCreated reuse mMap while it is non-null, and only destroyView sets
   * it back to null.
   */
  private static GoogleMap mMap;
  private CharSequence[] mCities;
  private boolean myLocationEnabled = true;
  private LocationProvider locationProvider;
  /**
   * Holds each marker drawn by updateAllLocations with its station. The info window and
   * LocationDataTask find stations only through this map.
   */
  private HashMap<Marker, BikeLocation> stationMarkerMap;
  /**
   * Nothing in this class sets this to true, so every onResume starts a full reload.
   */
  private boolean locationsUpToDate = false;

  private static Double latitude;
  private static Double longitude;

  /**
   * Root view of the fragment layout.
   */
  private static View view;

  public CityBikesMapFragment() {
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    // A fragment with no container has no view, so nothing below is set up in that case.
    if (container == null) {
      /* No container to attach to */
      return null;
    }
    // inflate the layout containing the map fragment
    view = inflater.inflate(R.layout.map_fragment, container, false);

    /*
     * Create a new location client, using the enclosing class to handle callbacks.
     */
    // Create the LocationRequest object
    mLocationRequest = LocationRequest.create();
    // This fragment handles both connection results. Location updates start only in onConnected.
    mLocationClient = new LocationClient(getActivity(), this, this);
    // Use high accuracy
    mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    // Set the update interval to five seconds
    mLocationRequest.setInterval(UPDATE_INTERVAL);
    // Set the fastest update interval to 1 Hz
    mLocationRequest.setFastestInterval(FASTEST_INTERVAL);

    // Must run before the mMap calls that follow, since they assume the map is already set.
    setUpMapIfNeeded();
    setHasOptionsMenu(true);

    // Enable MyLocation Layer of Google Map
    mMap.setMyLocationEnabled(true);

    // get the current status of the myLocation btn
    myLocationEnabled = mMap.isMyLocationEnabled();

    // A fresh map per view, so it stays empty until updateAllLocations draws markers again.
    stationMarkerMap = new HashMap<Marker, BikeLocation>();

    // Returning true consumes the click and suppresses the default centering and info window.
    // LocationDataTask shows the window only after fresh station data arrives.
    mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
      @Override
      public boolean onMarkerClick(Marker marker) {
        dataTask = new LocationDataTask();
        dataTask.execute(marker);
        return true;
      }
    });
    /*
     * Create the custom balloon overlay with the station info
     */
    mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
      // Defines the contents of the InfoWindow
      private final View contents = getActivity().getLayoutInflater().inflate(R.layout.balloon_overlay,
          null);

      // Not used, because getInfoWindow always returns a view that replaces the whole window.
      public View getInfoContents(Marker marker) {
        return null;
      }

      // The same contents view is reused for every marker, so each call must overwrite all three
      // fields. The marker must be in stationMarkerMap and its station must have location data.
      public View getInfoWindow(Marker marker) {
        // Getting references to the TextViews of the balloon layout
        BikeLocation loc = stationMarkerMap.get(marker);
        TextView name = (TextView) contents.findViewById(R.id.balloon_item_title);
        TextView noOfBikes = (TextView) contents.findViewById(R.id.location_noOfBikes);
        TextView noOfFree = (TextView) contents.findViewById(R.id.location_noOfFree);

        // Setting the station name and counts
        name.setText(loc.getName());
        noOfBikes.setText(Integer.toString(loc.getLocationData().getAvailableBikes()));
        noOfFree.setText(Integer.toString(loc.getLocationData().getFreeSlots()));

        // Returning the view containing InfoWindow contents
        return contents;
      }
    });
    showCurrentLocation();
    // Entries are passed unchanged to openPDF as file names in the offline city chooser.
    mCities = FileHandler.getCities();
    return view;
  }


  /**
   * onOptionsItemSelected tells items apart by item ID alone, so the item and submenu IDs below
   * must stay distinct from one another.
   */
  private final int GROUP_DEFAULT = 0;
  private final int GROUP_MAP_LAYERS = 1;
  private final int GROUP_OFFLINE_MAP = 3;

  private final int MENU_MY_LOC = 0;
  private final int MENU_MAP_LAYERS = 1;
  private final int MENU_REFRESH_MAP = 2;
  private final int MENU_OFFLINE_MAP = 3;

  private final int SUB_MENU_LAYERS_MAP = 101;
  private final int SUB_MENU_LAYERS_SAT = 102;
  private final int SUB_MENU_OFFLINE_UPPSALA = 301;
  private final int SUB_MENU_OFFLINE_STOCKHOLM = 302;

  @Override
  public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {

    // map Layers submenu

    SubMenu mapLayers = menu.addSubMenu(GROUP_MAP_LAYERS, MENU_MAP_LAYERS, 0, R.string.mapView);
    mapLayers.setIcon(R.drawable.ic_action_map);

    mapLayers.add(GROUP_MAP_LAYERS, SUB_MENU_LAYERS_MAP, 0, R.string.layerMap).setChecked(
      mMap.getMapType() != GoogleMap.MAP_TYPE_SATELLITE);
    mapLayers.add(GROUP_MAP_LAYERS, SUB_MENU_LAYERS_SAT, 1, R.string.layerSat).setChecked(
      mMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE);
    // An exclusive checkable group makes the two layer items act as radio buttons, so checking one
    // unchecks the other.
    mapLayers.setGroupCheckable(GROUP_MAP_LAYERS, true, true);
    MenuItemCompat.setShowAsAction(mapLayers.getItem(), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

    // Refresh button
    MenuItem refreshItem =
        menu.add(GROUP_DEFAULT, MENU_REFRESH_MAP, 0, R.string.refreshMap).setIcon(
          R.drawable.ic_action_refresh);

    // offline maps submenu
    if ((FileHandler.offLineMapExist(getActivity(), "Uppsala"))
        && (FileHandler.offLineMapExist(getActivity(), "Stockholm"))) {
      SubMenu offLineMap =
          menu.addSubMenu(GROUP_OFFLINE_MAP, MENU_OFFLINE_MAP, 0, R.string.offline_maps).setIcon(
            R.drawable.ic_action_map);
      // These titles double as file names and are read back in onOptionsItemSelected.
      offLineMap.add(GROUP_OFFLINE_MAP, SUB_MENU_OFFLINE_UPPSALA, 0, "Uppsala");
      offLineMap.add(GROUP_OFFLINE_MAP, SUB_MENU_OFFLINE_STOCKHOLM, 1, "Stockholm");
    }

    MenuItemCompat.setShowAsAction(refreshItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
    super.onCreateOptionsMenu(menu, inflater);
  }

  /**
   * Shows the current location of the user.
   * 
   */
  public void showCurrentLocation() {
    // Reapplies the current myLocationEnabled state to the map without toggling it, then pans to
    // the last known position.
    if (!myLocationEnabled) {
      mMap.setMyLocationEnabled(false);
      myLocationEnabled = false;
    } else {
      mMap.setMyLocationEnabled(true);
      myLocationEnabled = true;
    }
    zoomToMyLocation();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    if (item.getItemId() == MENU_MY_LOC) {
      showCurrentLocation();
      item.setTitle(myLocationEnabled ? R.string.hideMyLocation : R.string.myLocation);
      return true;
    } else if (item.getItemId() == SUB_MENU_LAYERS_MAP) {
      mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
      item.setChecked(true);
      return true;
    } else if (item.getItemId() == SUB_MENU_LAYERS_SAT) {
      mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
      item.setChecked(true);
      return true;
    }
    // refresh button has been pressed
    else if (item.getItemId() == MENU_REFRESH_MAP) {

      // With no network, asks whether to use offline maps instead of reloading. Only the positive
      // button opens the city chooser.
      if (!connected()) {
        DialogInterface.OnClickListener dialogClickListener =
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:

                    final AlertDialog.Builder alert1 = new AlertDialog.Builder(getActivity());
                    alert1.setTitle(R.string.choose_city).setItems(mCities,
                      new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                          openPDF(mCities[whichButton].toString());
                        }
                      }).setCancelable(true).show();

                    break;
                }
              }
            };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.offline_message)).setPositiveButton("Yes",
          dialogClickListener).setNegativeButton("No", dialogClickListener).show();

      } else {
        createUpdateTask();
      }

    } else if (item.getItemId() == SUB_MENU_OFFLINE_UPPSALA
        || item.getItemId() == SUB_MENU_OFFLINE_STOCKHOLM) {

      // The title is used as the PDF name, so it must match the name FileHandler stores the file
      // under.
      String fileName = item.getTitle().toString();
      openPDF(fileName);

    }
    // The refresh and offline branches do not return early, so they also reach the superclass
    // handler.
    return super.onOptionsItemSelected(item);
  }

  /**
   * Opens the named offline map through a chooser of PDF viewers. If no viewer exists, nothing
   * visible happens.
   */
  public void openPDF(String fileName) {
    File file = FileHandler.getFile(getActivity(), fileName);

    Intent target = new Intent(Intent.ACTION_VIEW);
    target.setDataAndType(Uri.fromFile(file), "application/pdf");
    // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
    target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

    Intent intent = Intent.createChooser(target, "Open File");
    try {
      startActivity(intent);
    } catch (ActivityNotFoundException e) {
      // no PDF viewer available; ignore
    }

  }

  protected boolean isRouteDisplayed() {
    return false;
  }

  /**
   * Creates worker thread for updating locations from the web-service.
   */
  public void createUpdateTask() {
    // show the progress dialog
    dialog =
        ProgressDialog.show(getActivity(), "", getString(R.string.loadingRackData), true, true,
          new DialogInterface.OnCancelListener() {
            // Cancelling the dialog cancels the load task, whose onCancelled then dismisses and
            // clears dialog.
            public void onCancel(DialogInterface dialog) {
              if (updateTask != null) {
                updateTask.cancel(true);
              }
            }
          });

    // launch the worker thread
    updateTask = new LocationsUpdaterTask();
    // Each call overwrites dialog and updateTask with a new pair.
    updateTask.execute();
  }

  /**
   * Gets called when a marker is clicked.
   * 
   */
  private class LocationDataTask extends AsyncTask<Marker, Void, Marker> {

    @Override
    protected Marker doInBackground(Marker... params) {
      // get current marker
      Marker marker = params[0];
      // retrieve the bike location object corresponding to this marker
      BikeLocation bl = stationMarkerMap.get(marker);
      // Any failure, including a marker missing from stationMarkerMap, returns null and ends in
      // the error toast.
      try {
        // get the data for the location of this station from the web
        // and assign it to this bike-location object
        bl.setLocationData(locationProvider.getLocationDataFromServer(bl.getId()));
        stationMarkerMap.remove(marker);
        stationMarkerMap.put(marker, bl);
        return marker;
      } catch (Exception e) {
        return null;
      }
    }

    @Override
    protected void onCancelled() {
      super.onCancelled();
      // This task never opens a dialog of its own. It dismisses whichever load dialog is showing.
      if (dialog != null) {
        dialog.dismiss();
        dialog = null;
      }
    }

    @Override
    protected void onPostExecute(Marker result) {
      // dismiss the progress dialog
      if (dialog != null) {
        dialog.dismiss();
        dialog = null;
      }
      if (result != null) {
        // show the info window centered on the clicked marker
        result.showInfoWindow();

        // pan to the clicked station
        zoomToBikelocation(stationMarkerMap.get(result));

      } else {
        Toast.makeText(getActivity(), R.string.errMsgNoData, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * This worker thread gets all locations from the web-service.
   */
  private class LocationsUpdaterTask extends AsyncTask<Void, Void, Integer> {
    private final Integer LOCATIONS_RESULT_SUCCESS = 1;
    private final Integer LOCATIONS_RESULT_ERROR = 0;

    @Override
    protected Integer doInBackground(Void... params) {
      // get all locations from the web-service
      if (LocationProvider.getInstance().getLocationsFromServer().size() > 0) {
        return LOCATIONS_RESULT_SUCCESS;
      }
      return LOCATIONS_RESULT_ERROR;
    }

    @Override
    protected void onCancelled() {
      super.onCancelled();
      if (dialog != null) {
        dialog.dismiss();
        dialog = null;
      }
    }

    @Override
    protected void onPostExecute(Integer result) {

      // dismiss the progress dialog
      if (dialog != null) {
        dialog.dismiss();
        dialog = null;
      }

      // These compare Integer references. That holds because 0 and 1 autobox to the cached
      // Integer.valueOf instances, and the cache covers only -128 to 127.
      if (result == LOCATIONS_RESULT_SUCCESS) {
        // draw markers at each station-location
        updateAllLocations();
      } else if (result == LOCATIONS_RESULT_ERROR) {
        // show a toast saying that there was an error retrieving the locations
        Toast.makeText(getActivity(), R.string.errMsgNoData, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Replaces all markers on the map with pins showing each station's rack status.
   * 
   * Called after we have all locations from the web-service.
   */
  private void updateAllLocations() {
    // locationProvider is set only here, so LocationDataTask depends on a full load having
    // finished first.
    locationProvider = LocationProvider.getInstance();

    getActivity().getResources().getDrawable(R.drawable.pin30_green);
    BitmapDescriptor pinIcon;

    // assign a pin image to each station depending on its rack-status
    HashMap<BikeLocationData.RackStatus, Drawable> iconMap =
        new HashMap<BikeLocationData.RackStatus, Drawable>();

    iconMap.put(BikeLocationData.RackStatus.ONLINE_OK, getResources().getDrawable(R.drawable.pin30_green));
    iconMap
        .put(BikeLocationData.RackStatus.ONLINE_FULL, getResources().getDrawable(R.drawable.pin30_yellow));
    iconMap
        .put(BikeLocationData.RackStatus.ONLINE_EMPTY, getResources().getDrawable(R.drawable.pin30_blue));
    iconMap.put(BikeLocationData.RackStatus.OFFLINE, getResources().getDrawable(R.drawable.pin30_red));

    // Removes every marker before the stations are drawn again.
    mMap.clear();
    // get all locations
    List<BikeLocation> locations = locationProvider.getLocations();
    // for each location, add a marker with the icon for its rack-status to the map
    for (int i = 0; i < locations.size(); i++) {
      // select the correct pin icon based on the rack-status
      switch (locations.get(i).getLocationData().getStatus()) {
        // getLocationData() is dereferenced here, so every station must carry location data.
        case ONLINE_OK:
          pinIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin30_green);
          break;
        case ONLINE_FULL:
          pinIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin30_yellow);
          break;
        case ONLINE_EMPTY:
          pinIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin30_blue);
          break;
        case OFFLINE:
          pinIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin30_red);
          break;
        default:
          // Any status outside the four named ones gets the same red pin as OFFLINE.
          pinIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin30_red);
          break;
      }

      Marker marker =
          mMap.addMarker(new MarkerOptions().position(locations.get(i).getLocation())
              .title(locations.get(i).getName()).icon(pinIcon));
      // Keyed by the Marker returned from addMarker, which is the object the click listener and
      // info window later receive.
      stationMarkerMap.put(marker, locations.get(i));
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // Fallback used only while mMap is still null; it looks the map up under R.id.location_map.
    if (mMap == null) {
      SupportMapFragment mSupportMapFragment =
          (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.location_map);
      mMap = mSupportMapFragment.getMap();
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Connecting is asynchronous. Location updates are requested later, in onConnected.
    mLocationClient.connect();
    // Close existing progress dialog if it's active.
    if (dialog != null) {
      dialog.dismiss();
      dialog = null;
    }
    if (myLocationEnabled == true) {
      mMap.setMyLocationEnabled(true);

    }
    if (!locationsUpToDate) {
      createUpdateTask();
    }

    // Runs after the reload task has started, so the offline prompt can appear together with the
    // loading dialog.
    if (!connected()) {

      DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:

              final AlertDialog.Builder alert1 = new AlertDialog.Builder(getActivity());
              alert1.setTitle(R.string.choose_city).setItems(mCities,
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                    openPDF(mCities[whichButton].toString());
                  }
                }).setCancelable(true).show();

              break;
          }
        }
      };

      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setMessage(getString(R.string.offline_message)).setPositiveButton("Yes", dialogClickListener)
          .setNegativeButton("No", dialogClickListener).show();

    }

  }

  @Override
  public void onPause() {
    super.onPause();
    // Stops the My Location layer and location updates while the tab is hidden. onResume turns
    // both back on.
    mMap.setMyLocationEnabled(false);
    // Updates are removed only while connected; the client is disconnected either way.
    if (mLocationClient.isConnected()) {
      mLocationClient.removeLocationUpdates(this);
    }
    mLocationClient.disconnect();
  }

  @Override
  public void onDisconnected() {}

  @Override
  public void onConnectionFailed(ConnectionResult result) {}

  @Override
  public void onConnected(Bundle connectionHint) {
    requestAllUpdates();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Running tasks are cancelled, so that none ends on a fragment that has left its activity.
    if (updateTask != null) {
      updateTask.cancel(true);
    }
    if (dataTask != null) {
      dataTask.cancel(true);
    }
  }

  /**
   * Removes the map fragment and nulls the static mMap, so the next setUpMapIfNeeded looks the map
   * up again. commitAllowingStateLoss lets this run even after state is saved.
   */
  public void destroyView() {
    if (mMap != null) {
      MainActivity.fragmentManager
          .beginTransaction()
          .remove(MainActivity.fragmentManager.findFragmentById(R.id.location_map))
          .commitAllowingStateLoss();
      mMap = null;
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }

  @Override
  public void onLocationChanged(Location location) {
    // Updates stop after the first non-null fix, so the camera jumps to the user once rather than
    // following every update.
    if (location != null) {
      zoomToMyLocation(location);
      if (mLocationClient.isConnected()) {
        mLocationClient.removeLocationUpdates(this);
      }
    }
  }

  /**
   * Pans to the given location on google-map.
   * 
   */
  private void zoomToMyLocation(Location loc) {
    // Get LocationManager object from System Service LOCATION_SERVICE
    LocationManager locationManager =
        (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

    Criteria criteria = new Criteria();

    // A later animateCamera interrupts this one, so the final view is the zoom 13, tilt 40 camera
    // below.
    if (loc != null) {
      CameraUpdate center =
          CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLatitude(), loc.getLongitude()), 13);

      mMap.animateCamera(center);

      CameraPosition cameraPosition =
          new CameraPosition.Builder().target(new LatLng(loc.getLatitude(), loc.getLongitude()))
              .zoom(13).bearing(0).tilt(40).build();

      mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }
  }


  /**
   * Pans to the current location on google-map.
   * 
   */
  private void zoomToMyLocation() {
    // Get LocationManager object from System Service LOCATION_SERVICE
    LocationManager locationManager =
        (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

    // Create a criteria object to retrieve provider

    Criteria criteria = new Criteria();

    // Get the name of the best provider
    String provider = locationManager.getBestProvider(criteria, false);

    // Get Current Location
    Location loc = locationManager.getLastKnownLocation(provider);

    // Null when the chosen provider has no fix yet; the camera then stays where it is.
    // getBestProvider is called with enabledOnly false, so the provider may be disabled.
    if (loc != null) {
      CameraUpdate center =
          CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLatitude(), loc.getLongitude()), 13);

      mMap.animateCamera(center);

      CameraPosition cameraPosition =
          new CameraPosition.Builder().target(new LatLng(loc.getLatitude(), loc.getLongitude()))
              .zoom(13).bearing(0).tilt(40).build();

      mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }
  }

  @Override
  public void onRefresh(MainActivity activity) {}

  /**
   * Ends at zoom 17 with tilt 40, close enough to pick out the station. A null station leaves the
   * camera unchanged.
   */
  private void goTo(BikeLocation bl) {
    if (bl != null) {
      CameraUpdate center =
          CameraUpdateFactory.newLatLngZoom(bl.getLocation(), 13);
      mMap.animateCamera(center);
      CameraPosition cameraPosition =
          new CameraPosition.Builder().target(bl.getLocation()).zoom(17).bearing(0).tilt(
            40).build();

      mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }
  }

  public void zoomToBikelocation(BikeLocation bl) {
    goTo(bl);
  }

  /**
   * A progress dialog shown while loading rack data
   */
  ProgressDialog dialog;
  /**
   * The task that loads all locations
   */
  LocationsUpdaterTask updateTask;
  /**
   * The task that fetches the data of the last tapped station
   */
  LocationDataTask dataTask;

  public final int ID_DIALOG_PROGRESS = 1001;

  /**
   * Sets the map view within the map fragment object.
   */
  public void setUpMapIfNeeded() {
    // Do a null check to confirm that we have not already instantiated the map.
    if (mMap == null) {
      // The map fragment is found through the activity's fragment manager under R.id.location_map.
      SupportMapFragment mSupportMapFragment =
          (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.location_map);
      mMap = mSupportMapFragment.getMap();
    }
  }

  /**
   * Requests location updates once the location client is connected.
   */
  private void requestAllUpdates() {
    // Get a list of all the location providers
    List<String> matchingProviders = locationManager.getAllProviders();
    // Called from onConnected because the client must be connected before it accepts update
    // requests.
    mLocationClient.requestLocationUpdates(mLocationRequest, this);
  }

/**
 *  check the device connectivity 
 * @return whether a network connection is available or being established
 */
  private boolean connected() {
    ConnectivityManager cm =
        (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo netInfo = cm.getActiveNetworkInfo();
    // A connection that is still being set up also counts, so a refresh can still fail and show
    // errMsgNoData.
    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
      return true;
    }
    return false;
  }

}
