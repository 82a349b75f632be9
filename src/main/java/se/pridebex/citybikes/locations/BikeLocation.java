/*
 * A plain holder for one station. Id, name and position are fixed at construction, while the rack
 * data and the distance are set later and may be replaced or stay null.
 */
package se.pridebex.citybikes.locations;

import com.google.android.gms.maps.model.LatLng;

/**
 * A bike station: its id, name and position, its latest rack data and, after a location fix, its
 * distance from the user (null until then).
 */
public class BikeLocation {

	private Long id;
	private String name;
	private LatLng location;
	/**
	 * Null until setLocationData is called, so readers such as the balloon need it to be set
	 * first.
	 */
	private BikeLocationData locationData;
	/**
	 * Boxed so that null can mean there is no location fix yet; callers must check before
	 * unboxing.
	 */
	private Float distanceToMyLocation;

	public BikeLocation(Long id, String name, LatLng location) {
		this.id = id;
		this.name = name;
		this.location = location;
	}

	public Long getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public LatLng getLocation() {
		return location;
	}
	public BikeLocationData getLocationData() {
		return locationData;
	}
	public void setLocationData(BikeLocationData locationData) {
		this.locationData = locationData;
	}
	public Float getDistanceToMyLocation() {
		return distanceToMyLocation;
	}
	public void setDistanceToMyLocation(Float distanceToMyLocation) {
		this.distanceToMyLocation = distanceToMyLocation;
	}

	/**
	 * The name, as the report form's spinner shows it and sends it.
	 */
	@Override
	public String toString() {
		return name;
	}
}
