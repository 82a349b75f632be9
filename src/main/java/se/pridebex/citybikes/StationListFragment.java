/*
 * Shows bike stations from LocationProvider in a list whose rows are kept sorted by distance to
 * the device as location fixes arrive, and tapping a row passes that station to MainActivity's map
 * tab. onCreateView builds the LocationRequest and LocationClient, onResume connects the client
 * and rebinds the adapter, onConnected starts updates, and onPause stops them and disconnects.
 * Each fix writes a distance into every BikeLocation, sorts the list in place and redraws. The
 * fragment and RackAdapter hold the same list object, so that sort reorders the rows directly.
 */
package se.pridebex.citybikes;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import se.pridebex.citybikes.locations.BikeLocation;
import se.pridebex.citybikes.locations.LocationProvider;

public class StationListFragment extends ListFragment implements LocationListener,
        GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener,
		RefreshListener {

	/**
	 * Requested update period, turned into milliseconds below: 5 × 1000 = 5000 ms.
	 */
	public static final int UPDATE_INTERVAL_IN_SECONDS = 5;

	private static final int MILLISECONDS_PER_SECOND = 1000;

	private static final long UPDATE_INTERVAL = MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;

	private static final int FASTEST_INTERVAL_IN_SECONDS = 1;

	/**
	 * Fastest rate at which fixes are accepted: 1 × 1000 = 1000 ms, even when other requests
	 * produce them more often.
	 */
	private static final long FASTEST_INTERVAL = MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS;
    /**
     * Created and set up in onCreateView and reused for every update request.
     */
    LocationRequest mLocationRequest;
    // Stores the current instantiation of the location client in this object
    LocationClient mLocationClient;

    /**
     * Used only to count the provider names in requestAllUpdates.
     */
    LocationManager locationManager;
	private RackAdapter adapter;
    /**
     * Most recent fix; stays null until the first onLocationChanged call.
     */
    Location myLocation;
	/**
	 * Reassigned in onActivityCreated, onResume and onRefresh, each time together with a new
	 * adapter over the same list, so the sort in onLocationChanged always reaches the rows on
	 * screen.
	 */
	List<BikeLocation> locations = new ArrayList<BikeLocation>();

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

		locations = LocationProvider.getInstance().getLocations();

		adapter = new RackAdapter(this.getActivity(), R.layout.list_item_rack, locations);
		setListAdapter(adapter);

		// The cast below requires the host activity to be a MainActivity; any other host throws
		// ClassCastException on the first tap.
		getListView().setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				BikeLocation loc = (BikeLocation) getListView().getItemAtPosition(position);
				MainActivity mainActivity = (MainActivity) getActivity();
				mainActivity.switchToMapTab(loc);
			}
		});

	}

    @Override
    public void onConnected(Bundle bundle) {
        // Updates can only be requested once the client has connected, so connecting in onResume
        // leads here.
        requestAllUpdates();
    }

    /**
     * Puts stations with no distance yet ahead of those that have one, and orders the rest by
     * ascending metres; for example, 300 against 1200 compares negative, so 300 comes first.
     */
    private class SortableByDistance implements Comparator<BikeLocation> {

		@Override
		public int compare(BikeLocation o1, BikeLocation o2) {
			if (o1.getDistanceToMyLocation() == null) {
				return -1;
			}
			if (o2.getDistanceToMyLocation() == null) {
				return 1;
			}
			return o1.getDistanceToMyLocation().compareTo(o2.getDistanceToMyLocation());
		}

	}

	/**
	 * Keeps its own reference to the backing list and reads rows from it directly, so a sort of
	 * that list shows up after notifyDataSetChanged.
	 */
	private class RackAdapter extends ArrayAdapter<BikeLocation> {

		private List<BikeLocation> items;

		public RackAdapter(Context context, int textViewResourceId, List<BikeLocation> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses a recycled row when one is given and inflates a new one only when it is null.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_item_rack, null);
			}
			BikeLocation item = items.get(position);
			if (item != null) {
				TextView text = (TextView) v.findViewById(R.id.list_item_rack_description);
				if (text != null) {
					text.setText(item.getName());
				}

				text = (TextView) v.findViewById(R.id.list_item_rack_distance);
				// The distance text is set only when a distance is known, which means before the
				// first fix.
				if (text != null && item.getDistanceToMyLocation() != null) {
					Float distance = item.getDistanceToMyLocation();
					text.setText(distanceToString(distance));
				}

				text = (TextView) v.findViewById(R.id.list_item_rack_available_bikes);
				if (text != null) {
					// The bike and slot counts come from the station's location data, not from
					// this fragment's location.
					text.setText(Integer.toString(item.getLocationData().getAvailableBikes()));
				}

				text = (TextView) v.findViewById(R.id.list_item_rack_empty_slots);
				if (text != null) {
					text.setText(Integer.toString(item.getLocationData().getFreeSlots()));
				}

			}
			return v;
		}

	}

	/**
	 * Formats metres: up to 1000 it rounds to whole metres (999.6 gives "1000m"); above 1000 it
	 * rounds to whole kilometres (1600 gives 1.6, then "2km"). Callers must pass a non-null value,
	 * because unboxing null throws.
	 */
	private String distanceToString(Float distance) {
		if (distance <= 1000) {
			String m = Long.toString(Math.round(distance));
			return m + "m";
		} else {
			double km = distance / 1000.0;
			String m = Long.toString(Math.round(km));
			return m + "km";
		}
	}

    @Override
    public void onLocationChanged(Location location) {
        // A null fix is ignored, so the list keeps its last distances and order.
        if (location != null) {
            myLocation = location;
            // One copy of the fix is reused as the target: only its latitude and longitude change
            // per station, and distanceTo returns metres.
            Location temp = new Location(myLocation);
            for (BikeLocation l : locations) {
                LatLng latLng = l.getLocation();
                temp.setLatitude(latLng.latitude);
                temp.setLongitude(latLng.longitude);
                l.setDistanceToMyLocation(myLocation.distanceTo(temp));
            }
            // The sort runs only after every distance is set, so the comparator never sees a mix
            // of old and new values.
            Collections.sort(locations, new SortableByDistance());
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Connection failures and disconnects do nothing, so the list keeps the distances from the
     * last fix.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.list_view_layout, container, false);
        mLocationRequest = LocationRequest.create();
		// This fragment handles both callbacks; the client does not connect until onResume.
		mLocationClient = new LocationClient(this.getActivity(), this, this);

        // High accuracy, fixes every 5000 ms, and none faster than 1000 ms apart.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Updates can be removed only from a connected client; disconnect runs either way.
        if (mLocationClient.isConnected()) {
            mLocationClient.removeLocationUpdates(this);
        }
        mLocationClient.disconnect();
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    public void onProviderEnabled(String provider) {

    }

    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onRefresh(MainActivity activity) {
		// Loads the list afresh and binds a new adapter to it; rows show whatever distances these
		// objects carry until the next fix re-sorts them.
		locations = LocationProvider.getInstance().getLocations();
		adapter = new RackAdapter(this.getActivity(), R.layout.list_item_rack, locations);
		setListAdapter(adapter);
		adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
		// Connecting is asynchronous; updates begin in onConnected.
		mLocationClient.connect();

		// Rebinds on every resume, so a list LocationProvider changed while paused is shown again.
		locations = LocationProvider.getInstance().getLocations();
		adapter = new RackAdapter(this.getActivity(), R.layout.list_item_rack, locations);
		setListAdapter(adapter);

		getListView().setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				BikeLocation loc = (BikeLocation) getListView().getItemAtPosition(position);
				MainActivity mainActivity = (MainActivity) getActivity();
				mainActivity.switchToMapTab(loc);
			}
		});

		adapter.notifyDataSetChanged();
    }

    private void requestAllUpdates() {
		// Sends the same request, with this fragment as listener, once for each provider name the
		// LocationManager reports; the name itself is not passed to the client.
		List<String> providers = locationManager.getAllProviders();
		for (String provider : providers) {
            mLocationClient.requestLocationUpdates(mLocationRequest, this);
        }
    }
}
