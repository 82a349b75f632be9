package se.pridebex.citybikes.ballonview;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.pridebex.citybikes.R;
import se.pridebex.citybikes.locations.BikeLocation;
import se.pridebex.citybikes.locations.BikeLocationData;

/**
 * A view representing a map marker information balloon.
 * <p>
 * This class depends on the following Android resources:
 * <ul>
 * <li>id/balloon_item_title</li>
 * <li>id/location_noOfBikes</li>
 * <li>id/location_noOfFree</li>
 * <li>layout/balloon_overlay</li>
 * </ul>
 * </p>
 *
 */
public class BalloonOverlayView extends FrameLayout {

	private LinearLayout layout;
	private TextView title;
	private TextView availableBikes;
	private TextView availableSlots;

	/**
	 * Create a new BalloonOverlayView.
	 *
	 * @param context - The activity context.
	 * @param balloonBottomOffset - The bottom padding (in pixels) to be applied
	 * when rendering this view.
	 */
	public BalloonOverlayView(Context context, int balloonBottomOffset) {
		super(context);
		// Left and right padding are fixed at 10 px. The bottom comes from the caller's offset.
		setPadding(10, 0, 10, balloonBottomOffset);
		layout = new LinearLayout(context);
		layout.setVisibility(VISIBLE);

	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // With layout as root, the inflated views are attached to layout and layout is returned,
	    // so the lookups below search inside it.
	    View v = inflater.inflate(R.layout.balloon_overlay, layout);
	    title = (TextView) v.findViewById(R.id.balloon_item_title);
	    availableBikes = (TextView) v.findViewById(R.id.location_noOfBikes);
	    availableSlots = (TextView) v.findViewById(R.id.location_noOfFree);
	    
	    
	    // Wrap content so the balloon is sized by its text.
	    LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, 
	        LayoutParams.WRAP_CONTENT);
	    params.gravity = Gravity.NO_GRAVITY;
	    addView(layout, params);
	}


	/**
	 * Sets the view data from a given bike location.
	 *
	 * @param bikeLocation - The location whose name and current bike and
	 * slot counts are shown.
	 * @param bikeLocationData - Not used; the counts are taken from the location.
	 */
	public void setData(BikeLocation bikeLocation, BikeLocationData bikeLocationData) {
		// Both views are forced visible on every call, whatever state they were left in.
		layout.setVisibility(VISIBLE);

		title.setVisibility(VISIBLE);
		title.setText(bikeLocation.getName());

		// The counts come from bikeLocation.getLocationData(), which must be set or this throws.
		// The bikeLocationData argument is ignored.
		availableBikes.setText(Integer.toString(bikeLocation.getLocationData().getAvailableBikes()));
		availableSlots.setText(Integer.toString(bikeLocation.getLocationData().getFreeSlots()));
		
	}
	
}
