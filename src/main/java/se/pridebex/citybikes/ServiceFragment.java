/*
 * Collects a bike service report. The user picks a station from a spinner, marks problems in a
 * multi-choice dialog or by tapping parts of a bike picture, chooses a lock number, and may add
 * text and a photo. Problem picks live in selectedItems, and updateSelectedItems turns them into
 * three things: the comma-joined text that is sent, the button label, and the checkedItems array
 * that dialogs use to restore their ticks. Location fixes from the Play services client re-sort
 * the station list by distance, and the shared adapter shows the new order. On submit, the code
 * checks the required fields and a per-device limit kept in shared preferences before
 * ServiceReportTask posts the report in the background.
 */
package se.pridebex.citybikes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.springframework.core.io.FileSystemResource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import se.pridebex.citybikes.api.RestApiClient;
import se.pridebex.citybikes.locations.BikeLocation;
import se.pridebex.citybikes.locations.LocationProvider;

/**
 * Acts as its own location listener, Play services callback target, touch handler for the bike
 * picture and refresh listener; onRefresh does nothing.
 */
public class ServiceFragment extends Fragment implements 
LocationListener,
GooglePlayServicesClient.ConnectionCallbacks,
GooglePlayServicesClient.OnConnectionFailedListener,
OnTouchListener,
RefreshListener {
	
	/**
	 * Shared with the spinner adapter and re-sorted in place by onLocationChanged, so the spinner
	 * order follows the distance order.
	 */
	private List<BikeLocation> locations;
	private Spinner serviceLocationSpinner;
	private EditText otherInfo;
	ArrayAdapter<BikeLocation> adapter;
	private Button selectButton;
	private Button lockNumberButton;
	private Uri fileUri;
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	private static final int PROBLEM_DIALOG = 0;
	private static final int LOCK_NUMBER_DIALOG = 1;
	/**
	 * Comma-joined problem names sent as "problem"; an empty string means no problem is chosen and
	 * blocks submit.
	 */
	private String selectedItemsContent = "";
	/**
	 * Lock number as one-based text; empty means none chosen yet.
	 */
	private String selectedLockNumber = "";
	/**
	 * Two hours in milliseconds (2 * 3600 * 1000 = 7,200,000), the window in which at most three
	 * reports are accepted.
	 */
	private static final long TIME_BETWEEN_REPORTS = 2 * 3600 * 1000;
	/**
	 * Progress dialog shown on submit and dismissed by ServiceReportTask when it finishes or is
	 * cancelled.
	 */
	ProgressDialog dialog;

	// Milliseconds per second
	private static final int MILLISECONDS_PER_SECOND = 1000;
	// Update frequency in seconds
	public static final int UPDATE_INTERVAL_IN_SECONDS = 5;
	// Update frequency in milliseconds
	private static final long UPDATE_INTERVAL = MILLISECONDS_PER_SECOND
			* UPDATE_INTERVAL_IN_SECONDS;
	// The fastest update frequency, in seconds
	private static final int FASTEST_INTERVAL_IN_SECONDS = 1;
	// A fast frequency ceiling in milliseconds
	private static final long FASTEST_INTERVAL = MILLISECONDS_PER_SECOND
			* FASTEST_INTERVAL_IN_SECONDS;

	// Define an object that holds accuracy and frequency parameters
	  LocationRequest mLocationRequest;

	  LocationClient mLocationClient;

	  private LocationManager locationManager;

	  private Location myLocation;

	// Color definitions for Bike
	private static final int BT_REAR_TYRE = Color.parseColor("#B0B0B0");
	/**
	 * Each part of the bike in the bike_hotspot picture is painted in one of these colours, and
	 * onTouch maps a tapped colour back to a problem item.
	 */
	private static final int BT_CHAIN = Color.parseColor("#00FFFF");
	private static final int BT_PEDALS = Color.parseColor("#007FFF");
	private static final int BT_FRONT_TYRE = Color.parseColor("#7FFF00");
	private static final int BT_LIGHTS = Color.parseColor("#FFFF00");
	private static final int BT_HANDLE_BARS = Color.parseColor("#000000");
	private static final int BT_SEAT = Color.parseColor("#FF0000");

	/**
	 * Indexes into the error_report_items array; kept sorted by updateSelectedItems, so the first
	 * entry is the lowest index.
	 */
	private List<Integer> selectedItems= new ArrayList<Integer>();
	
	
	/**
	 * Tick state for the first ten problem items, rebuilt from selectedItems by
	 * updateSelectedItems and pushed into the problem list whenever it is shown; indexes from ten
	 * up are not mirrored here.
	 */
	boolean[] checkedItems = new boolean[10];
	
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    
    /**
     * Re-applies the saved ticks to the list of the problem dialog; any other dialog id is left
     * alone.
     */
    protected void onPrepareDialog (int id, Dialog dialog) {
    	if (id == PROBLEM_DIALOG) {
	    	ListView listView = ((AlertDialog)dialog).getListView();
	    	for (int i = 0; i< checkedItems.length; i++) {
	    		listView.setItemChecked(i, checkedItems[i]);
	    	}
    	}
    }
    
    /**
     * Builds either the multi-choice problem dialog or the lock number list, and returns null for
     * any other id; CBDialogFragment builds the same two dialogs.
     */
    public Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	if (id == PROBLEM_DIALOG) {
	    	AlertDialog.Builder builder  = new AlertDialog.Builder(getActivity());
	    	DialogButtonClickHandler buttonListener = new DialogButtonClickHandler();
	    	builder.setTitle(R.string.select_error_label);
	    	builder.setMultiChoiceItems(R.array.error_report_items, null, new DialogInterface.OnMultiChoiceClickListener() {
	    		  public void onClick(DialogInterface dialog, int which,
	    			       boolean isChecked) {
	    			        // Unticking an item that is not stored changes nothing;
	    			        // Integer.valueOf makes remove drop the value rather than the entry at
	    			        // position which.
	    			        if (isChecked) {
	    			            // If the user checked the item, add it to the selected items
	    			        	selectedItems.add(which);
	    			        } else if (selectedItems.contains(which)) {
	    			            // Else, if the item is already in the array, remove it
	    			        	selectedItems.remove(Integer.valueOf(which));
	    			        }
	    		        	updateSelectedItems();
	    			    }
    		});
	    	builder.setPositiveButton("OK", buttonListener);
    		dialog =  builder.create();
    	} else if (id == LOCK_NUMBER_DIALOG) {
    		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    		builder.setTitle(R.string.service_lock_number_text);
    		// The stored number is the position plus one, e.g. tapping the first entry (index 0)
    		// stores "1".
    		builder.setItems(R.array.service_lock_numbers, new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int which) {
    		        	   // The 'which' argument contains the index position
    		        	   // of the selected item
    		        	   selectedLockNumber = Integer.toString(which + 1);
    		           }
    		    });
    		// Create the AlertDialog object and return it
    		dialog = builder.create();
    	}
    	return dialog;
    }
    
    /**
     * Derives the sent text, the select button label and checkedItems from selectedItems, so it
     * must run after every change to that list.
     */
    protected void updateSelectedItems() {
    	String[] items = getResources().getStringArray(R.array.error_report_items);
    	// Sort selected items
    	Collections.sort(selectedItems);
    	// Create string with all selected problems
    	StringBuilder builder = new StringBuilder();
    	boolean isFirst = true;
    	// Walking the resource array rather than selectedItems keeps the text in resource order
    	// and skips any stored index outside the array.
    	for (int i = 0; i < items.length; i++) {
    		if (selectedItems.contains(i)) {
    			if (isFirst) {
    				isFirst = false;
    			} else {
    				builder.append(",");
    			}
    			builder.append(items[i]);
    			
    		}
    	}
    	selectedItemsContent = builder.toString();
    	
    	
        String newLabel;
        // With more than two picks, the label shows the first pick and a count of the rest, e.g.
        // picks {1, 4, 6} give items[1] + " + 2"; one or two picks are listed in full,
        // comma-joined.
        if (selectedItems.size() > 2) {
        	newLabel = items[selectedItems.get(0)] + " + " + (selectedItems.size() - 1); 
        } else if (selectedItems.size() > 0) {
        	String allLabels = "";
        	for (int i : selectedItems) {
        		allLabels += items[i] + ",";
        	}
        	// Drops the comma added after the last label.
        	newLabel = allLabels.substring(0, allLabels.length() -1);
 
        } else {
        	newLabel = getResources().getString(R.string.select_error_label);
        }
        selectButton.setText(newLabel);
        
        // Save current status
        for (int i = 0; i < checkedItems.length; i++) {
        	// Only indexes below checkedItems.length are recorded.
        	checkedItems[i] = selectedItems.contains(i);
        }
	}

	/**
	 * Connecting here pairs with the disconnect in onPause; the client is built in onCreateView,
	 * which runs before onResume, and updates start later in onConnected.
	 */
	public void onResume() {
        super.onResume();
        mLocationClient.connect();
    }
	
	@Override
	public void onPause() {
		super.onPause();
		// Updates are removed only while connected; the client is then disconnected in either
		// case.
		if (mLocationClient.isConnected()) {
			mLocationClient.removeLocationUpdates(this);
		}
		mLocationClient.disconnect();
	}
	/**
	 * Makes one requestLocationUpdates call, with the same request and this listener, for each
	 * provider name the LocationManager reports; the provider name itself is not passed on.
	 */
	private void requestAllUpdates() {
		for (String provider : locationManager.getAllProviders()) {
			mLocationClient.requestLocationUpdates(mLocationRequest, this);
		}
		
	}
	
	 /**
	  * Handles the OK button of the problem dialog by refreshing the derived text and label once
	  * more, although every tick has already called updateSelectedItems.
	  */
	 public class DialogButtonClickHandler implements DialogInterface.OnClickListener
     {
           public void onClick( DialogInterface dialog, int clicked )
           {
        	   switch( clicked )
               {
                   case DialogInterface.BUTTON_POSITIVE:
                   updateSelectedItems();
                   break;
               }
           }
     }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(
				R.layout.service_select_location, container, false);
		
		// Touch handling is wired only if the layout contains the bike picture.
		ImageView bike = (ImageView) fragmentView.findViewById(R.id.bike_image_default);
		if (bike != null) {
			bike.setOnTouchListener(this);
		}
		
	       // Create a new global location parameters object
        mLocationRequest = LocationRequest.create();
        
       /*
        * Create a new location client, using the enclosing class to
        * handle callbacks.
        */
       mLocationClient = new LocationClient(this.getActivity(), this, this);

       // Use high accuracy
       mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

       // Set the update interval to 5 seconds
       mLocationRequest.setInterval(UPDATE_INTERVAL);

       // Set the fastest update interval to 1 second
       mLocationRequest.setFastestInterval(FASTEST_INTERVAL);

		// mLocationClient and mLocationRequest are built here so they exist before onResume
		// connects and onConnected requests updates.
		return fragmentView;

	}

	/**
	 * Runs after onCreateView, so getView() returns the inflated layout; the view fields set here
	 * must exist before any click or touch calls updateSelectedItems or resetForm.
	 */
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Get locations
		locations = LocationProvider.getInstance().getLocations();

        // Get the location manager
        locationManager = (LocationManager) this.getActivity().getSystemService(Context.LOCATION_SERVICE);;

		View view = this.getView();
		serviceLocationSpinner = (Spinner) view
				.findViewById(R.id.service_locations_spinner);
		
		// create array adapter with list
		adapter = new ArrayAdapter<BikeLocation>(this.getActivity(),
				android.R.layout.simple_spinner_item, locations);

		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// Apply the adapter to the spinner
		serviceLocationSpinner.setAdapter(adapter);
		
		// The lock dialog updates this button's text, and resetForm restores it.
		lockNumberButton = (Button) view
				.findViewById(R.id.service_lock_number);
		
		lockNumberButton.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// The dialog id travels in the fragment arguments, so CBDialogFragment knows which
				// list to build.
				DialogFragment newFragment = new CBDialogFragment(LOCK_NUMBER_DIALOG);
				newFragment.show(getActivity().getSupportFragmentManager(), "HEJ");
				
			}
		});
		
		otherInfo = (EditText) view.findViewById(R.id.service_other_info_text);
		
		
		Button photoButton = (Button)  view.findViewById(R.id.service_photo_button);
		// Check if we can photo
		if (checkCameraHardware(getActivity()) ) {
			photoButton.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					 // Photos are saved to public external storage, so capture is refused with a
					 // toast when that storage is not mounted.
					 if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
						 Toast.makeText(getActivity(), R.string.insert_sd_card, Toast.LENGTH_LONG).show();
						 return;
					 }
					// Create Intent to take photo and return control to calling app
		            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		 
		            // fileUri is kept for the upload; onActivityResult clears it if the capture is
		            // cancelled.
		            fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE); // create a file to save the image
		            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); // set the image file name
		 
		            getActivity().setResult(Activity.RESULT_OK, intent);
		            startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
				}

				
			});
		} else {
			// Devices without a camera get no photo button.
			photoButton.setVisibility(View.GONE);
		}
		
		selectButton = (Button) view.findViewById(R.id.select_problem);
		selectButton.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				DialogFragment newFragment = new CBDialogFragment(PROBLEM_DIALOG);
				newFragment.show(getActivity().getSupportFragmentManager(), "HEJ");
				
			}
		});
		
		Button submit = (Button) view.findViewById(R.id.submit_report_button);
		submit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A report needs a station, at least one problem and a lock number; otherwise a
				// missing-fields alert is shown.
				if (serviceLocationSpinner.getSelectedItem() != null &&
					!selectedItemsNotSet() && !selectedLockNumberNotSet()) {
					
					SharedPreferences sharedPref = getActivity().getSharedPreferences(
					        getString(R.string.preference_file_key), Context.MODE_PRIVATE);
					// With no stored time, the default of 0 makes the window count as expired, so
					// a first report goes straight to the reset branch.
					long timeLastReport = sharedPref.getLong(getString(R.string.preference_last_report_time_key), 0);
					int numberOfReports = sharedPref.getInt(getString(R.string.preference_number_of_reports_key), 0);
					// If the last recorded report is more than two hours old, the counter is reset
					// and the report is sent; inside the window, up to three reports are allowed.
					// For example, a first report at time T stores T and a count of 1, the second
					// and third within two hours bring the count to 3, a fourth is refused, and
					// after T plus two hours the count starts again from 0.
					if (System.currentTimeMillis() - TIME_BETWEEN_REPORTS > timeLastReport) {
						// Reset number of reports
						SharedPreferences.Editor editor = sharedPref.edit();
						editor.putInt(getString(R.string.preference_number_of_reports_key), 0);
						editor.commit();
						// Show dialog and publish report
						dialog = ProgressDialog.show(getActivity(), "", getActivity().getString(R.string.service_sending), true);
				
						// The counter and time are updated only after a successful send, in
						// onPostExecute.
						new ServiceReportTask().execute();
					} else {
						if (numberOfReports < 3) {
							dialog = ProgressDialog.show(getActivity(), "", getActivity().getString(R.string.service_sending), true);
					
							new ServiceReportTask().execute();
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setMessage(R.string.reports_number_exceeded_title)
							.setTitle(R.string.submit_error_done_title)
							.setCancelable(true)
							.setPositiveButton("OK",
									null);
							AlertDialog alert = builder.create();
							alert.show();
						}
					}
					
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        		builder.setMessage(R.string.submit_error_missing_fields)
	        			   .setCancelable(false)
	        			   .setPositiveButton("OK",
	        		       new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}  
	        		   });
					AlertDialog alert = builder.create();
					alert.show();
				}
			}

		});
		
	}
	
	/** Create a file Uri for saving an image or video */
    private static Uri getOutputMediaFileUri(int type){
          return Uri.fromFile(getOutputMediaFile(type));
    }

    /** Create a File for saving an image or video */
    @SuppressLint("SimpleDateFormat")
	private static File getOutputMediaFile(int type){
          // To be safe, you should check that the SDCard is mounted
          // using Environment.getExternalStorageState() before doing this.

          File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), "StockholmCityBikes");
          // This location works best if you want the created images to be shared
          // between applications and persist after your app has been uninstalled.
          
          // Create the storage directory if it does not exist
          if (! mediaStorageDir.exists() && ! mediaStorageDir.mkdirs()){
                    // Returns null when the picture directory neither exists nor can be created.
                    return null;
          }
          
          // Create a media file name
          @SuppressWarnings("deprecation")
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
          // The name is "IMG_" or "VID_" plus the time to the second and the matching extension,
          // inside the StockholmCityBikes folder under the public pictures directory.
          File mediaFile;
          if (type == MEDIA_TYPE_IMAGE){
                mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "IMG_"+ timeStamp + ".jpg");
          } else if(type == MEDIA_TYPE_VIDEO) {
                mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "VID_"+ timeStamp + ".mp4");
          } else {
                // Any type other than image or video gives null.
                return null;
          }
     
          return mediaFile;
        }
    
    /**
     * Null and empty both count as not set.
     */
    private boolean selectedItemsNotSet() {
		return this.selectedItemsContent == null || selectedItemsContent.length() == 0;
	}
    
    private boolean selectedLockNumberNotSet() {
		return this.selectedLockNumber == null || selectedLockNumber.length() == 0;
	}
	private boolean checkCameraHardware(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }
	
	/**
	 * Only the capture request is handled; a result code other than OK or CANCELED leaves fileUri
	 * as it was.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Check if this was the right request
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            // Check if everything went fine
            if (resultCode == getActivity().RESULT_OK) {
                Toast.makeText(this.getActivity(), "Image saved to:\n" +
                         fileUri.getPath(), Toast.LENGTH_LONG).show();
            } else if (resultCode == getActivity().RESULT_CANCELED) {
                // User cancelled the image capture, so no photo goes with the report
                fileUri = null;
            }
        }
	}

    // Dialog fragment showing either the problem list or the lock number list
    public class CBDialogFragment extends DialogFragment {

        /**
         * Stores the dialog id under "id" in the arguments bundle, which onCreateDialog and
         * onResume read back.
         */
        public CBDialogFragment(int dialogId) {
        	Bundle args = new Bundle();
        	args.putInt("id", dialogId);
        	setArguments(args);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
        	Dialog dialog = null;
        	int dialogId = getArguments().getInt("id");
        	if (dialogId == PROBLEM_DIALOG) {
    	    	AlertDialog.Builder builder  = new AlertDialog.Builder(getActivity());
    	    	DialogButtonClickHandler buttonListener = new DialogButtonClickHandler();
    	    	builder.setTitle(R.string.select_error_label);
    	    	builder.setMultiChoiceItems(R.array.error_report_items, null, new DialogInterface.OnMultiChoiceClickListener() {
    	    		  public void onClick(DialogInterface dialog, int which,
    	    			       boolean isChecked) {
    	    			        if (isChecked) {
    	    			            // If the user checked the item, add it to the selected items
    	    			        	selectedItems.add(which);
    	    			        } else if (selectedItems.contains(which)) {
    	    			            // Else, if the item is already in the array, remove it
    	    			        	selectedItems.remove(Integer.valueOf(which));
    	    			        }
    	    		        	updateSelectedItems();
    	    			    }
        		});
    	    	builder.setPositiveButton("OK", buttonListener);
        		dialog =  builder.create();
        	} else if (dialogId == LOCK_NUMBER_DIALOG) {
        		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        		builder.setTitle(R.string.service_lock_number_text);
        		builder.setItems(R.array.service_lock_numbers, new DialogInterface.OnClickListener() {
        		           public void onClick(DialogInterface dialog, int which) {
        		        	   // The 'which' argument contains the index position
        		        	   // of the selected item
        		        	   selectedLockNumber = Integer.toString(which + 1);
        		        	   // Shows the chosen number on the button, as the label text followed
        		        	   // by "(1)" for the first entry.
        		        	   lockNumberButton.setText(getActivity().getString(R.string.service_lock_number_text) + "("+ selectedLockNumber+")");
        		           }
        		    });
        		// Create the AlertDialog object and return it
        		dialog=builder.create();
        	}
        	return dialog ;
        }
        
        @Override
        public void onResume() {
            super.onResume();
        	// The multi-choice items are created with no checked array, so the ticks are restored
        	// from checkedItems each time the problem dialog resumes.
        	if (getArguments().getInt("id") == PROBLEM_DIALOG) {
            
		    	ListView listView = ((AlertDialog)getDialog()).getListView();
		    	for (int i = 0; i< checkedItems.length; i++) {
		    		listView.setItemChecked(i, checkedItems[i]);
		    	}
        	}
        }


    }

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		
	}


	@Override
	public void onConnected(Bundle dataBundle) {
		// Location updates start only once the client reports that it is connected.
		requestAllUpdates();
		
	}


	@Override
	public void onDisconnected() {
		
		
	}

	/**
	 * Called from the OK button of the success dialog; clearing selectedItems before
	 * updateSelectedItems also resets the problem label, selectedItemsContent and checkedItems.
	 */
	private void resetForm() {
		selectedItems.clear();
		updateSelectedItems();
		this.selectedLockNumber = "";
		lockNumberButton.setText(R.string.service_lock_number_text);
		serviceLocationSpinner.setSelection(0);
		fileUri = null;
		otherInfo.setText("");		
	}
	/**
	 * Sends the report off the UI thread. doInBackground builds a multipart body from the form
	 * state and returns 1 on success or 0 on any exception; onPostExecute then closes the progress
	 * dialog and either records the report and offers to reset the form, or shows an error toast.
	 */
	public class ServiceReportTask extends AsyncTask<Void, Void, Integer> {
		
		private final Integer ERROR = 0;
		private final Integer SUCCESS = 1;

		
		@Override
		protected Integer doInBackground(Void... params) {
			// Fields sent are problem, station (the text of the selected spinner item), lock, and
			// information only when text was typed.
			MultiValueMap<String,Object> body = new  LinkedMultiValueMap<String,Object>();
			body.add("problem", selectedItemsContent);
			body.add("station", serviceLocationSpinner.getSelectedItem().toString());
			body.add("lock", selectedLockNumber);
			
			String otherInfoString = otherInfo.getText().toString();
			if ( otherInfoString != null && otherInfoString.length() > 0) {
				body.add("information", otherInfoString);
			}
			// The photo is attached as a file resource only when a capture was taken and not
			// cancelled.
			if (fileUri != null) 
				body.add("picture", new FileSystemResource(fileUri.getPath()));
			
			try { 
				new RestApiClient().sendServiceReport(body);
			} catch (Exception e) {
				// Any exception from the client call maps to ERROR.
				return ERROR;
			}
			return SUCCESS;
		}
		
		@Override
		protected void onCancelled () {
			super.onCancelled();
			if (dialog != null) {
				dialog.dismiss();
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if (dialog != null) {
				dialog.dismiss();
			}
			if (result == SUCCESS) {
				// Show a dialog and reset form if ok is clicked
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(R.string.submit_error_done_message)
				.setTitle(R.string.submit_error_done_title)
					   .setCancelable(false)
					   .setPositiveButton("OK",
				       new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							resetForm();
						}
					   });
					AlertDialog alert = builder.create();
					SharedPreferences sharedPref = getActivity().getSharedPreferences(
					        getString(R.string.preference_file_key), Context.MODE_PRIVATE);
					int numberOfReports = sharedPref.getInt(getString(R.string.preference_number_of_reports_key), 0);
					SharedPreferences.Editor editor = sharedPref.edit();
					// The window start is recorded only for the first report after a reset, so the
					// two hours count from that report and not from the latest one.
					if (numberOfReports == 0) {
						editor.putLong(getString(R.string.preference_last_report_time_key), System.currentTimeMillis());
					}
					editor.putInt(getString(R.string.preference_number_of_reports_key), numberOfReports + 1);
					editor.commit();
					alert.show();
			} else {
				Toast.makeText(getActivity(), R.string.errMsgNoData, Toast.LENGTH_LONG).show();;
			}
		}
	}

	// Comparator sorting by distance, from small to large
	private class SortableByDistance implements Comparator<BikeLocation> {
		/**
		 * Orders stations by ascending distance; when a has no distance, it sorts before b.
		 */
		public int compare(BikeLocation a, BikeLocation b) {
			if (a.getDistanceToMyLocation() == null) {
				return -1;
			} else if (b.getDistanceToMyLocation() == null) {
				return 1;
			} else {
				return a.getDistanceToMyLocation().compareTo(b.getDistanceToMyLocation());
			}
		}
	}

	  @Override
	  public void onLocationChanged(Location loc) {
			// Null fixes are ignored.
			if (loc != null) {
				myLocation = loc;

				// One copy of the fix serves as a scratch Location: only its latitude and
				// longitude are overwritten for each station, and distanceTo gives the distance in
				// metres.
				Location tmpLoc = new Location(myLocation); // Reused for every station
				
				for (BikeLocation station : locations) {
					LatLng bikeLocation = station.getLocation();
					tmpLoc.setLatitude(bikeLocation.latitude);
					tmpLoc.setLongitude(bikeLocation.longitude);
					Float distance = myLocation.distanceTo(tmpLoc);
					station.setDistanceToMyLocation(distance);
				}
				
				// Sort locations
				Collections.sort(locations, new SortableByDistance());
				// The adapter wraps this same list, so notifying it is enough for the spinner to
				// show the new order.
				adapter.notifyDataSetChanged();
				
			}
		}

	/**
	 * Returns the index of the last entry equal to item, or 0 when no entry matches.
	 */
	private int getIndexOfItem(String item) {
		String[] allItems = getResources().getStringArray(R.array.error_report_items);
		
		int selectedIndex = 0;
		for (int i = 0; i < allItems.length; i++) {
			
			if (allItems[i].equals(item)) {
				selectedIndex = i;
			}
		}
		return selectedIndex;
		
	}
	/**
	 * The Integer parameter makes remove take the value, so each tap toggles the part on or off.
	 */
	private void addOrRemoveSelected(Integer index) { 
		if (selectedItems.contains(index)) {
			selectedItems.remove(index);
		} else {
			selectedItems.add(index);
		}
	}
	@Override
	public void onRefresh(MainActivity activity) {
		
	}
	
	/**
	 * Consumes every touch on the bike picture by returning true, and acts only on ACTION_UP;
	 * updateSelectedItems still runs after every event, including presses and moves.
	 */
	public boolean onTouch(View view, MotionEvent event) {
		int action = event.getAction();
		final int x = (int) event.getX();
		final int y = (int) event.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			// x and y are relative to the touched bike image but are read from the bike_hotspot
			// image. The two images must have the same size and placement for a tap to hit the
			// matching colour.
			// A finger lifted outside the picture touches no part.
			if (x < 0 || y < 0 || x >= view.getWidth() || y >= view.getHeight()) break;
			// The tapped pixel's colour is compared with each part colour in turn; the first close
			// match wins, and a colour matching none changes nothing.
			int touchColor = getHotspotColor(R.id.bike_hotspot, x, y);
			ColorTool ct = new ColorTool();
			int tolerance = 25;
			// Check if tapped color is "close" to hotspot color 
			if (ct.closeMatch(BT_CHAIN, touchColor, tolerance)) {
				addOrRemoveSelected(getIndexOfItem(getResources().getString(R.string.item_chain)));
				
			} else if (ct.closeMatch(BT_FRONT_TYRE, touchColor, tolerance)) {
				addOrRemoveSelected(getIndexOfItem(getResources().getString(R.string.item_frontTyre)));
				
			} else if (ct.closeMatch(BT_HANDLE_BARS, touchColor, tolerance)) {
				addOrRemoveSelected(getIndexOfItem(getResources().getString(R.string.item_handlebars)));
				
			} else if (ct.closeMatch(BT_LIGHTS, touchColor, tolerance)) {
				addOrRemoveSelected(getIndexOfItem(getResources().getString(R.string.item_lights)));
				
			} else if (ct.closeMatch(BT_PEDALS, touchColor, tolerance)) {
				addOrRemoveSelected(getIndexOfItem(getResources().getString(R.string.item_pedal)));
				
			} else if (ct.closeMatch(BT_SEAT, touchColor, tolerance)) {
				addOrRemoveSelected(getIndexOfItem(getResources().getString(R.string.item_seat)));

			} else if (ct.closeMatch(BT_REAR_TYRE, touchColor, tolerance)) {
				addOrRemoveSelected(getIndexOfItem(getResources().getString(R.string.item_rearTyre)));

			}
			break;
		default:
			break;
		}
		updateSelectedItems();
		return true;
	}
	

	// Reads the pixel color of the hotspot image at the given position
	@SuppressWarnings("deprecation")
	public int getHotspotColor(int hotspotRawID, int x, int y) {
		// The hotspot view is looked up in the activity, not in this fragment's view.
		ImageView img = (ImageView) getActivity().findViewById(hotspotRawID);
		img.setDrawingCacheEnabled(true);
		// The pixel is read from the view's drawing cache; x and y must lie inside that bitmap, or
		// getPixel throws IllegalArgumentException.
		Bitmap hotspots = Bitmap.createBitmap(img.getDrawingCache());
		img.setDrawingCacheEnabled(false);
		return hotspots.getPixel(x, y);
	}
	

}
