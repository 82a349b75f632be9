/*
 * Keeps one shared instance that fetches racks through RestApiClient, turns them into BikeLocation
 * objects with attached BikeLocationData, and caches the resulting list. getLocationsFromServer
 * replaces the cache on success, while getLocations and getLocationData only read it, so they see
 * an empty list until a fetch succeeds and again after resetLocations. getLocationDataFromServer
 * goes to the server for one rack and neither reads nor updates the cache.
 */
package se.pridebex.citybikes.locations;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import se.pridebex.citybikes.api.RestApiClient;
import se.pridebex.citybikes.api.domain.BikeRack;
import se.pridebex.citybikes.api.domain.RackList;

public class LocationProvider {

	/**
	 * Created eagerly when the class loads, so getInstance needs no locking.
	 */
	private static LocationProvider instance = new LocationProvider();
	
	private RestApiClient apiClient;
	private List<BikeLocation> locations;
	
	private LocationProvider() {
		apiClient = new RestApiClient();
		locations = new ArrayList<BikeLocation>();
	}
	
	private List<BikeLocation> convertToLocations(RackList rackList) {

		// A fresh list is built rather than added to the cache, so racks missing from a new
		// response disappear.
		List<BikeLocation> bikeLocations = new ArrayList<BikeLocation>();	
		
		for (BikeRack bikeRack : rackList.getRacks()) {
			// Racks without a position are skipped
			if (bikeRack.getLatitude() == 0 && bikeRack.getLongitude() == 0) continue;
			LatLng location = new LatLng(bikeRack.getLatitude(), bikeRack.getLongitude());
			BikeLocation bikeLocation = new BikeLocation(bikeRack.getId(), bikeRack.getDescription(), location);
			
			BikeLocationData locationData = new BikeLocationData();
			locationData.setAvailableBikes(bikeRack.getReady_bikes());
			locationData.setFreeSlots(bikeRack.getEmpty_locks());
			locationData.setId(bikeRack.getId());
			// Only exactly 1 counts as online here, unlike getLocationDataFromServer, which
			// accepts any positive value.
			locationData.setOnline(bikeRack.getOnline() == 1);
			
			bikeLocation.setLocationData(locationData);

			bikeLocations.add(bikeLocation);
		}
		return bikeLocations;
	}
	
	public static LocationProvider getInstance() {
		return instance;
	}
	
	public BikeLocationData getLocationData(Long id) {
		for (BikeLocation bikeLocation : locations) {
			// Uses equals because the ids are boxed Longs, where == would compare references; the
			// argument must not be null.
			if (id.equals(bikeLocation.getId()))  {
				return bikeLocation.getLocationData();
			}
		}
		// Returned when the id is not in the cached list, including before any successful fetch.
		return null;
	}
	
	/**
	 * Always calls the server. Any positive online value counts as online. An offline rack reports
	 * 0 bikes and 0 slots.
	 */
	public BikeLocationData getLocationDataFromServer(Long id) {
		
		BikeRack bikeRack = apiClient.getBikeRack(id);
		
		BikeLocationData locationData = new BikeLocationData();
		locationData.setId(id);
		locationData.setOnline(bikeRack.getOnline() > 0);
		
		if (bikeRack.getOnline() > 0) {
			locationData.setAvailableBikes(bikeRack.getReady_bikes());
			locationData.setFreeSlots(bikeRack.getEmpty_locks());
		} else {
			locationData.setAvailableBikes(0);
			locationData.setFreeSlots(0);
		}
		
		

		return locationData;
	}
	
	public List<BikeLocation> getLocations() {
		return locations;
	}
	
	public List<BikeLocation> getLocationsFromServer() {
		try {
			RackList rackList = apiClient.getRackList();
			// The cache is assigned only after conversion completes, so a failed fetch or
			// conversion keeps the previous list, which is then returned.
			locations = convertToLocations(rackList);
		} catch (Exception e) {
			
		}
		
		return locations;
	}
	
	public void resetLocations() {
		locations = new ArrayList<BikeLocation>();
	}
}
