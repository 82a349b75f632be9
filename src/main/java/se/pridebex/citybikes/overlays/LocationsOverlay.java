package se.pridebex.citybikes.overlays;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Map;

import se.pridebex.citybikes.locations.BikeLocation;
import se.pridebex.citybikes.locations.BikeLocationData;

/**
 * Holds the bike locations, the progress dialog and the status markers for the map overlay.
 *
 */
public class LocationsOverlay {

	
	private Context context;
	private ArrayList<BikeLocation> bikeLocations = new ArrayList<BikeLocation>();
	ProgressDialog dialog;
	/**
	 * One drawable per rack status, chosen by BikeLocationData.getStatus().
	 */
	Map<BikeLocationData.RackStatus,Drawable> markers;
	
}
