package com.zaldanix.clusbsync;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldanix.clusbsync.GpsHelper.GpsLocation;
import com.zaldanix.clusbsync.GpsHelper.GpsLocationDMS;
import com.zaldanix.clusbsync.PlacesAutocomplete.PlacesEntry;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.ppp.Inet;

import java.util.ArrayList;

import org.json.JSONObject;

public class LocationPickerDialog extends Dialog {
	
	public static final String TAG = "LocationPickerDialog";
	
	/** Height of map as ratio of its width */
	public static final float MAP_WIDTH_RATIO = 0.66f;
	
	/** Handle to the object to call the onResults function once the dialog has been closed */
	protected LocationPickerDialogListener m_cLocationPickerDialogListener = null;
	
	/** Result status returned to the listener */
	protected boolean m_bResult = false;
	
	/** The theme ID we will use */
	protected int m_iThemeID = R.style.CLTheme_Black;
	
	/** Handler to use for this object */
	protected Handler m_handler = null;
	
	/** Set to true if this entry has no address data */
	protected boolean m_bNewEntry = false;
	
	/** Set this to the type ID */
	protected long m_lTypeID = 0;
	
	/** Set to true to show the company line */
	protected boolean m_bShowCompany = true;
	
	/** Contains the location data */
	protected LocationInfo m_cLocation = new LocationInfo();
	
	/******************************************************************************************
	 * Constructor
	 ******************************************************************************************/
	public LocationPickerDialog(Context context) {
		super(context);
		
		// The Handler is bound to the Looper of the constructing thread. Every view update from a
		// worker is posted through it, so the dialog must be built on the UI thread.
		m_handler = new Handler();
	}
	
	/******************************************************************************************
	 * Constructor
	 ******************************************************************************************/
	public LocationPickerDialog(Context context, int themeID) {
		super(context);
		
		// The theme ID is not passed to Dialog. It selects the logo, the card style and the
		// adapter theme, and it is handed to the address dialog.
		m_iThemeID = themeID;
		m_handler = new Handler();
	}
	
	/******************************************************************************************
	 * Constructor
	 ******************************************************************************************/
	public LocationPickerDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		// This constructor keeps the default black theme.
		super(context, cancelable, cancelListener);
		
		m_handler = new Handler();
	}

	/******************************************************************************************
	 * Called for dialog creation
	 ******************************************************************************************/
	 @Override
	 protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Setup the dialog layout
        setContentView(R.layout.location_picker);
        // The width is set after the content so the dialog spans the screen width instead of
        // wrapping its content.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        
        // Grab the various views
        findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {LocationPickerDialog.this.onOK();} });
        findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {LocationPickerDialog.this.onCancel();} });
        
        setupAddressAutocomplete((AutoCompleteTextView)findViewById(R.id.editTextName));

        // For editText, if the Search action is pressed, we will start the search
        TextView.OnEditorActionListener editTextDoneListener = new TextView.OnEditorActionListener() {
              public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
            	  switch (actionId) {
	            	  case EditorInfo.IME_ACTION_SEARCH:
	            		  startSearch();
	            		  break;
            	  }
                  // Returning true consumes every editor action, not only search, so the
                  // keyboard's action key never does its default.
                  return true;
              }
        };
        
        findViewById(R.id.imageSearch).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {LocationPickerDialog.this.startSearch();} });
        ((AutoCompleteTextView)findViewById(R.id.editTextName)).setOnEditorActionListener(editTextDoneListener);
        
        // Set the proper logo
        switch (m_iThemeID) {
        	// The four white themes get the on-white logo. Every other theme gets the non-white
        	// logo.
        	case R.style.CLTheme_White:
        	case R.style.CLTheme_White_Dialog:
        	case R.style.CLThemeCard_White:
        	case R.style.CLThemeCard_White_Dialog:
        		((ImageView)findViewById(R.id.imageViewLogo)).setImageResource(R.drawable.powered_by_google_on_white);
        		break;
        	default:
        		((ImageView)findViewById(R.id.imageViewLogo)).setImageResource(R.drawable.powered_by_google_on_non_white);
        		break;
        }
        
		// Adjust the layout for theme (card layout was chosen)
        int cardLayoutId = R.style.CLThemeCard_Black;
        // The same four themes select the white card style. All others use the black card style.
        switch (m_iThemeID) {
        	case R.style.CLTheme_White:
        	case R.style.CLTheme_White_Dialog:
        	case R.style.CLThemeCard_White:
        	case R.style.CLThemeCard_White_Dialog:
        		cardLayoutId = R.style.CLThemeCard_White;
        		break;
        	default:
        		cardLayoutId = R.style.CLThemeCard_Black;
        		break;
        }        

        ((CardRelativeLayout)findViewById(R.id.cardLayoutLocation)).setCardTheme(cardLayoutId);
        ((CardTextView)findViewById(R.id.textViewLocationFirstLine)).setCardTheme(cardLayoutId);
        ((CardTextView)findViewById(R.id.textViewLocationOtherLines)).setCardTheme(cardLayoutId);
        ((CardTextView)findViewById(R.id.textViewNoLocation)).setCardTheme(cardLayoutId);
        ((CardTextView)findViewById(R.id.textViewFiller1)).setCardTheme(cardLayoutId);
        ((CardTextView)findViewById(R.id.textViewFiller2)).setCardTheme(cardLayoutId);
        
        // If the user clicks on the location information
    	findViewById(R.id.cardLayoutLocation).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {LocationPickerDialog.this.showAddressEntryDialog();} });
    	// Returning true consumes the long press, so the click handler does not also open the
    	// address dialog.
    	findViewById(R.id.cardLayoutLocation).setOnLongClickListener(new View.OnLongClickListener() { public boolean onLongClick(View v) {LocationPickerDialog.this.onLongClickCardLayoutLocation(); return true;} });
        ((RadioButton)findViewById(R.id.radioButtonMapRoad)).setChecked(true);
        ((RadioGroup)findViewById(R.id.radioGroupMap)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
        	public void onCheckedChanged(RadioGroup group, int checkedId) {
        		int mapType = radioMapIDToMapID(checkedId);
        		
        		// The new type is compared with m_cLocation.MapType. When loadLocation restores
        		// the saved type, the radio change does not download the map again.
        		if (mapType != m_cLocation.MapType) loadMap(mapType, 0); 
        	}
        });
        
        // Attach listeners for the thumbnail/map which will show the image in a dialog
    	findViewById(R.id.relativeLayoutThumbnail).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {LocationPickerDialog.this.onThumbnailClicked();} });
    	findViewById(R.id.imageViewMap).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {LocationPickerDialog.this.onMapClicked();} });
        
        // Update the views with the fonts/colors/theme
        BaseActivity.updateAllFonts((RelativeLayout) findViewById(R.id.relativeLayoutMain));
        findViewById(R.id.linearLayoutTitle).setBackgroundColor(App.Colors.ColorDejaBlue);
	 }
	 
	 /******************************************************************************************
	  * Called after the dialog has been created and called show()
	  ******************************************************************************************/
	@Override
	protected void onStart() {
		// loadLocation runs on every start, so a location given to setLocation before show() is
		// displayed. ForceUSFormat is set before loading so the location text uses that format.
		super.onStart();
		
		// Force US address style if that address format is selected
		if (App.getPrefLong(getContext(), "addressFormat", 0) == 1) m_cLocation.ForceUSFormat = true;
		
		// Load the location into the views
		loadLocation(m_cLocation);
		
		// Try to bring up the keyboard
		findViewById(R.id.editTextName).requestFocus();
		App.showKeyboard(getContext(), getWindow(), true);
		
		// Default the result to false (not saved)
		m_bResult = false;
	}
	
	/******************************************************************************************
	 * Called when this activity is no longer visible
	 ******************************************************************************************/
	@Override
	protected void onStop() {
		super.onStop();

		// Pass the results back to the caller
		if (m_cLocationPickerDialogListener != null) {
			// The listener receives this object, and the dialog then switches to a fresh one, so
			// later use of the dialog never changes what the listener holds. The US format flag is
			// applied again because the new object defaults to false. Without a listener, the
			// current location is kept.
			m_cLocationPickerDialogListener.onResults(m_bResult, m_cLocation);
			m_cLocation = new LocationInfo();
			
			// Force US address style if that address format is selected
			if (App.getPrefLong(getContext(), "addressFormat", 0) == 1) m_cLocation.ForceUSFormat = true;

		}
	}
	
	/******************************************************************************************
	 * Sets the listener which will be called when the dialog is completed, if cancelled the
	 * bValid parameter to the listener will be set to false
	 * 
	 * @param listener object to call
	 ******************************************************************************************/
	public void setLocationPickerDialogListener(LocationPickerDialogListener listener) {
		m_cLocationPickerDialogListener = listener;
	}
	
	/******************************************************************************************
	 * Called when the user presses the OK button
	 ******************************************************************************************/
	protected void onOK() {
		// The result is set before dismiss because dismiss leads to onStop, which reports
		// m_bResult. onStart resets it to false each time the dialog is shown.
		m_bResult = true;
		
		// Save the location data
		saveLocation();
		
		// saveLocation has already run at this point, so the listener called from onStop sees the
		// saved data.
		dismiss();
	}

	/******************************************************************************************
	 * Called when the user presses the Cancel button
	 ******************************************************************************************/
	protected void onCancel() {
		m_bResult = false;
		dismiss();
	}
	
	/******************************************************************************************
	 * Setup a AutoCompleteTextView to work with the autocomplete helper
	 * 
	 * @param view to drive auto complete functionality
	 ******************************************************************************************/
	protected void setupAddressAutocomplete(AutoCompleteTextView view) {
		// This Handler is bound to the calling thread and drives the text watcher's delayed
		// searches.
		Handler textWatcherHandler = new Handler();

        if (view != null) {
        	// The adapter has to be set before the text watcher below is created, because the
        	// watcher's constructor takes its adapter from this view. The start field of 8 is the
        	// same value the item click listener passes to fillDetailsFromTerms.
        	view.setAdapter(new AutocompleteAddressArrayAdapter(getContext(), m_iThemeID, 8));
        	view.setThreshold(3);
        	
        	// Watch for text changes to run the autocomplete
        	view.addTextChangedListener(new AutocompleteAddressTextWatcher(getContext(), view, textWatcherHandler));
        	
            // Setup our listener for the auto complete suggestions
        	view.setOnItemClickListener(new AutocompleteAddressItemClickListener(view));
		}
	}

	/******************************************************************************************
	 * Sets the location info
	 * 
	 * @param location Pointer to the location info that we will use as a template
	 ******************************************************************************************/
	public void setLocation(LocationInfo location) {
		m_cLocation = location;
	}

	/******************************************************************************************
	 * Reloads the map which contains the data pointed to by location
	 * 
	 * @param location Pointer to the location info that we will use as a template
	 ******************************************************************************************/
	protected void loadLocation(LocationInfo location) {
		ImageView mapView = null;
		boolean bValidMap = false;

		// The given object replaces the current one, and later edits write into it.
		m_cLocation = location;
		String name = m_cLocation.Name;
		
		// Use the first line as the default name
		if (name != null && name.length() > 0) {
			final String lineFeed = "\n"; 
			int iCarriage = name.indexOf(lineFeed);
			
			// Only the text before the first line feed goes into the search box.
			if (iCarriage >= 0) name = name.substring(0, iCarriage).trim();
		}
		
		((AutoCompleteTextView)findViewById(R.id.editTextName)).setText(name);
		setLocationText(m_cLocation);
		
		// If we have a map file, load it up
		mapView = (ImageView)findViewById(R.id.imageViewMap);
		// A stored map file is shown only if it still exists on disk. Otherwise the default map is
		// requested below.
		if (m_cLocation.MapFile != null && m_cLocation.MapFile.length() > 0 && Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + m_cLocation.MapFile)) {
			mapView.setImageBitmap(BitmapFactory.decodeFile(App.getStorageLocationLocationPictures(getContext()) + m_cLocation.MapFile));
			bValidMap = true;
		}
		else mapView.setImageBitmap(null);

		// If we have a thumbnail/location map, load it up
		mapView = (ImageView)findViewById(R.id.imageViewThumbnail);
		if (m_cLocation.MapFileOther != null && m_cLocation.MapFileOther.length() > 0 && Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + m_cLocation.MapFileOther)) {
			mapView.setImageBitmap(BitmapFactory.decodeFile(App.getStorageLocationLocationPictures(getContext()) + m_cLocation.MapFileOther));
		}
		else mapView.setImageBitmap(null);
		mapView.setVisibility(View.VISIBLE);
		
		// If no address data... this is a new entry
		if (Utility.isNullOrEmpty(m_cLocation.Name) &&
			Utility.isNullOrEmpty(m_cLocation.Street) &&
			Utility.isNullOrEmpty(m_cLocation.City) &&
			Utility.isNullOrEmpty(m_cLocation.State) &&
			Utility.isNullOrEmpty(m_cLocation.Zip) &&
			Utility.isNullOrEmpty(m_cLocation.Country) &&
			Utility.isNullOrEmpty(m_cLocation.Company)) m_bNewEntry = true;
		else m_bNewEntry = false;
		
		// Set the map type and perform a search
		switch (m_cLocation.MapType) {
			// A MapType other than 0 or 1 leaves the radio selection unchanged. When only Name is
			// filled in, a search runs below so suggestions appear at once.
			case 0: 	((RadioButton)findViewById(R.id.radioButtonMapRoad)).setChecked(true); 			break;
			case 1:		((RadioButton)findViewById(R.id.radioButtonMapSatellite)).setChecked(true); 	break;
		}
		
		// Load the default map if we didn't have one, of the type just checked
		if (bValidMap == false) loadMap();
		
		// If we have enough information, perform the autocomplete search so that a list of suggested items will appear.
		if (Utility.isNullOrEmpty(m_cLocation.Name) == false &&
			Utility.isNullOrEmpty(m_cLocation.Street) &&
			Utility.isNullOrEmpty(m_cLocation.City) &&
			Utility.isNullOrEmpty(m_cLocation.State) &&
			Utility.isNullOrEmpty(m_cLocation.Zip) &&
			Utility.isNullOrEmpty(m_cLocation.Country) &&
			Utility.isNullOrEmpty(m_cLocation.Company)) startSearch(); 

		// If we had a non-new entry but no map files
		if (m_bNewEntry == false &&
			Utility.isNullOrEmpty(m_cLocation.MapFile) &&
			Utility.isNullOrEmpty(m_cLocation.MapFileOther)) {
			
			
			// Try to fill out the map information
			getMaps(getContext(), m_cLocation, 0, new LocationFillMapListener() {
				// This callback arrives from a background thread, so loadMap is posted to the
				// handler.
				public void onResults(boolean bValid, final LocationInfo location) {
					if (bValid == true) {
						m_handler.post(new Runnable() {
		                	public void run() {
								loadMap();
							}
		                });
					}
				}
			});
		}
	}
	
	/******************************************************************************************
	 * Loads the map from an address.
	 ******************************************************************************************/
	protected void loadMap() {
		int mapType = -1;
		
		// Grab the map type from the radio group
		RadioGroup groupRadioGroupMap = (RadioGroup)findViewById(R.id.radioGroupMap);
		mapType = radioMapIDToMapID(groupRadioGroupMap.getCheckedRadioButtonId());
		
		// If we got a map type to load, load it
		if (mapType != -1) loadMap(mapType, 0);
		
		// Load the Streetview picture
		loadMap(-1, 0);
	}
	
	/******************************************************************************************
	 * Loads a Google map from an address.
	 * 
	 * @param mapType Type of map, or -1 for the streetview picture
	 ******************************************************************************************/
	protected void loadMap(final int mapType, int triesLeft) {
		boolean bRetrievingMap = false;
		App.getDisplayMetrics(getContext());
		final int scale = getMapScale(getContext());
		
		Rect rectMapDimensions = getMapDimensions(getContext());
		int width = rectMapDimensions.right - rectMapDimensions.left;
		int height = rectMapDimensions.bottom - rectMapDimensions.top;
		
		if (mapType == -1) {
			// Either coordinate being nonzero is enough to fetch. Both zero means no position, and
			// the placeholder below is shown.
			if (m_cLocation.Latitude != 0 || m_cLocation.Longitude != 0) {
				bRetrievingMap = true;
				setMapLoading(true, 1);
				
				Rect rectMapDimensionsStreetView = getMapDimensionsStreetView(getContext());
				final int iMapWidth = rectMapDimensionsStreetView.right - rectMapDimensionsStreetView.left;
				final int iMapHeight = rectMapDimensionsStreetView.bottom - rectMapDimensionsStreetView.top;
				// The object current at the start is captured. The filename and bitmap are written
				// to it even if m_cLocation has been replaced by the time the download finishes.
				final LocationInfo location = m_cLocation;
				
				
				Thread loadAsyncThread = new Thread() {
			        public void run() {
			        	byte[] array = null;
			        	
			        	
			        	if (m_cLocation.Latitude != 0 || m_cLocation.Longitude != 0) array = PlacesAutocomplete.getStreetViewMap(location.Latitude, location.Longitude, iMapWidth, iMapHeight);
						
						// Write the map to the thumbnail file
						if (array != null) {
							// The filename is set only when data arrived. Otherwise it is cleared,
							// so the posted runnable blanks the thumbnail.
							location.MapFileOther = getMapFileNameStreetView(location);
							Utility.binaryToFile(App.getStorageLocationLocationPictures(getContext()) + location.MapFileOther, array);
						}
						else location.MapFileOther = null;
						
						m_handler.post(new Runnable() {
		                	public void run() {
								ImageView mapView = (ImageView) findViewById(R.id.imageViewThumbnail);
								
								// If we have a map filename
								if (Utility.isNullOrEmpty(location.MapFileOther) == false) mapView.setImageBitmap(BitmapFactory.decodeFile(App.getStorageLocationLocationPictures(getContext()) + location.MapFileOther));
								else mapView.setImageBitmap(null);
								mapView.setVisibility(View.VISIBLE);
								
								// Disable the loading message
								setMapLoading(false, 1);
							}
		                });
			        	
					}
				};
				loadAsyncThread.start();
			}
		}
		else {
			// If we have a latitude and longitude
			if (m_cLocation.Latitude != 0 || m_cLocation.Longitude != 0) {
				bRetrievingMap = true;
				setMapLoading(true, 0);
				
				final LocationInfo location = m_cLocation;
				// Longitude is passed before latitude. The callback may arrive off the UI thread,
				// so the bitmap is set through the handler.
				PlacesAutocomplete.getMap(m_cLocation.Longitude, m_cLocation.Latitude, width, height, scale, mapType, new Inet.InetCallback() {
					public void onComplete(byte[] mapData) {
						if (mapData != null) {
							// MapType changes only when a map was received. A failed fetch leaves
							// the previous type and file in place.
							location.MapType = mapType;
							location.MapFile = getMapFileName(location);
							
							// Write the map to the map file
							Utility.binaryToFile(App.getStorageLocationLocationPictures(getContext()) + location.MapFile, mapData);
							
							m_handler.post(new Runnable() {
			                	public void run() {
									ImageView mapView = (ImageView) findViewById(R.id.imageViewMap);
									
									// If we have a map filename
									if (Utility.isNullOrEmpty(location.MapFile) == false) mapView.setImageBitmap(BitmapFactory.decodeFile(App.getStorageLocationLocationPictures(getContext()) + location.MapFile));
									else mapView.setImageBitmap(null);
									
									// Disable the loading message
									setMapLoading(false, 0);
								}
			                });
						}
						else {
							// Disable the loading message
							setMapLoading(false, 0);
						}
					}
		        });
			}
		}
		
		// If we could not return a map
		if (bRetrievingMap == false) {
			// Without coordinates nothing is fetched. The placeholder image is shown instead, and
			// the loading message for that slot is hidden.
			ImageView mapView = null;
			
			mapView = (ImageView)findViewById(R.id.imageViewMap);
			mapView.setImageResource(R.drawable.need_help);
			
			// Resize the map so that we show the entire image
			int iMeasureWidth = mapView.getMeasuredWidth();
			// The width is 0 before the first layout pass, so resizing is skipped then. Example: a
			// measured width of 600 gives a height of (int)(600 × 0.66) = 396.
			if (iMeasureWidth > 0)	{
				
				// Set the map aspect ratio
				mapView.getLayoutParams().height = (int)((float)iMeasureWidth * MAP_WIDTH_RATIO);
				((ViewGroup)mapView.getParent()).updateViewLayout(mapView, mapView.getLayoutParams());
			}
			
			// Disable the loading message
			if (mapType == -1) setMapLoading(false, 1);
			else setMapLoading(false, 0);
		}
	}
	
	/******************************************************************************************
	 * Starts autocomplete search and displays results
	 ******************************************************************************************/
	protected void startSearch() {
		// Run a suggest query
		String search = null;
		AutoCompleteTextView editText = (AutoCompleteTextView)findViewById(R.id.editTextName);
		String country = null;
    	
    	// Grab the search phrase
    	if (editText != null) search = editText.getText().toString();
    	
		// Empty text starts no search.
		if (search != null && search.length() > 0) {
	    	AutocompleteAddressArrayAdapter adapter = (AutocompleteAddressArrayAdapter)editText.getAdapter();	
			
			Runnable showDropDown = new Runnable() {
				public void run() {
					// The dropdown is shown through the view's own handler. It is skipped when the
					// view is detached, because getHandler() returns null then.
					if (editText != null && editText.getHandler() != null) editText.getHandler().post(new Runnable() {
						public void run() {
							try {
								if (editText != null) editText.showDropDown();
							} catch (Exception e) {
								Log.e(TAG, "editText.runnable", e);
							}
						}
					});	
				}
			};
			
			if (adapter != null) {
				if (m_cLocation != null) country = m_cLocation.Country;
				// true fetches Places details before the dropdown opens. The current location's
				// country is passed to narrow the results.
				adapter.getAutocomplete(search, country, showDropDown, true);
			}
		}
	}
	
	/******************************************************************************************
	 * Returns the parent activity
	 * 
	 * @return The parent activity for this dialog
	 ******************************************************************************************/
	protected Activity getParentActivity() {
		Activity parentActivity = null;
    	Context context = getContext();
    	
		if (context instanceof Activity) parentActivity = (Activity) context;
	    else if (context instanceof ContextWrapper) {
	    	// The loop unwraps base contexts until it reaches an Activity or a context that is not
	    	// a wrapper. The method returns null when no Activity is found.
	    	for (context = ((ContextWrapper) context).getBaseContext(); 
		    context instanceof ContextWrapper && !(context instanceof Activity);
		    context = ((ContextWrapper) context).getBaseContext()); 
	    	
	    	if (context instanceof Activity) parentActivity = (Activity) context;
	    }
		
		return parentActivity;
	}
	
	/******************************************************************************************
	 * Shows the address entry dialog
	 ******************************************************************************************/
	protected void showAddressEntryDialog() {
		// Save any changes to the location address
		saveLocation();
		
		// saveLocation ran first so edits are saved before the address dialog opens.
		LocationAddressDialog address = new LocationAddressDialog(getContext(), m_iThemeID);
		
		// Set the initial address values
		address.setAddress(m_cLocation.Company, m_cLocation.Street, m_cLocation.City, m_cLocation.State, m_cLocation.Zip, m_cLocation.Country, m_cLocation.Latitude, m_cLocation.Longitude);
		address.setShowCompany(m_bShowCompany);
		
		// Show the dialog
		address.setLocationAddressListener(new LocationAddressDialog.LocationAddressListener() {
			public void onResults(boolean bChanged, String company, String street, String city, String state, String zip, String country, double latitude, double longitude) {
				// Nothing changes when the address was not changed. After a change, the old map
				// files stay in place until getMaps succeeds.
				if (bChanged) {
					// Save the address data
					m_cLocation.Company = company;
					m_cLocation.Street = street;
					m_cLocation.City = city;
					m_cLocation.State = state;
					m_cLocation.Zip = zip;
					m_cLocation.Country = country;
					m_cLocation.Latitude = latitude;
					m_cLocation.Longitude = longitude;
					
					// Update the location text field to match
					setLocationText(m_cLocation);
					
					// Attempt to fill the map information in the background
					getMaps(getContext(), m_cLocation, 0, new LocationFillMapListener() {
						// This is called from a background thread, so loadMap is posted to the
						// handler.
						public void onResults(boolean bValid, final LocationInfo location) {
							if (bValid == true) {
								m_handler.post(new Runnable() {
				                	public void run() {
										loadMap();
									}
				                });
							}
						}
					});
				}
			}
        });		
		address.show();
	}
	
	/******************************************************************************************
	 * Updates the location text field with the data specified by location
	 * 
	 * @param location - Object that contains the location data to display
	 ******************************************************************************************/
	protected void setLocationText(LocationInfo location) {
		TextView textViewLocationTextLine1 = (TextView) findViewById(R.id.textViewLocationFirstLine);
		TextView textViewLocationTextOtherLines = (TextView) findViewById(R.id.textViewLocationOtherLines);
		String text = "";
		int iLineFeed = 0;
		
		if (location != null) text = location.getLocationText();
		
		// If we don't have any text, show the "No Location" view
		if (text == null || text.length() == 0) {
			// With no location text, the location card and the thumbnail are hidden and the "no
			// location" view is shown.
			findViewById(R.id.linearLayoutLocation).setVisibility(View.GONE);
			findViewById(R.id.linearLayoutNoLocation).setVisibility(View.VISIBLE);
			findViewById(R.id.imageViewThumbnail).setVisibility(View.GONE);
			findViewById(R.id.relativeLayoutThumbnail).setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.linearLayoutLocation).setVisibility(View.VISIBLE);
			findViewById(R.id.linearLayoutNoLocation).setVisibility(View.GONE);
			findViewById(R.id.imageViewThumbnail).setVisibility(View.VISIBLE);
			findViewById(R.id.relativeLayoutThumbnail).setVisibility(View.VISIBLE);
		}
		
		// See if we have a company first line (company line would have a line feed)
    	if (text != null) {
    		text = text.trim();
    		iLineFeed = text.indexOf("\n");
    	}
    	
    	// The text is split at the first line feed. It was trimmed first, so a line feed at index
    	// 0 cannot occur. Single-line text hides the second view.
    	if (iLineFeed > 0) {
		    textViewLocationTextLine1.setText(text.substring(0, iLineFeed).trim());
		    textViewLocationTextOtherLines.setText(text.substring(iLineFeed).trim());
		    textViewLocationTextOtherLines.setVisibility(View.VISIBLE);
	    }
	    else {
	    	textViewLocationTextLine1.setText(text);
	    	textViewLocationTextOtherLines.setText("");
		    textViewLocationTextOtherLines.setVisibility(View.GONE);
	    }
	}
	
	/******************************************************************************************
	 * Sets the visibility of the map image loading message/panel
	 * 
	 * @param bLoading true to enable the loading message, false to disable
	 * @param iIndex 0 for big map, 1 for streetview
	 ******************************************************************************************/
	protected void setMapLoading(final boolean bLoading, final int iIndex) {
		// Posted, so it may be called from worker threads. Index 0 is the main map and index 1 is
		// the thumbnail. Any other index does nothing.
		m_handler.post(new Runnable() {
        	public void run() {
				TextView text = null;
				
				// Grab the view we want to modify
				if (iIndex == 0) text = ((TextView)findViewById(R.id.textViewMapLoading));
				else if (iIndex == 1) text = ((TextView)findViewById(R.id.textViewMapLoadingThumbnail));
				
				if (text != null) text.setVisibility(bLoading ? View.VISIBLE : View.GONE);
			}
        });
	}
	
	/******************************************************************************************
	 * Shows a search toast at the bottom of the dialog
	 ******************************************************************************************/
	protected void showSearchToast(final String text) {
		final TextView textView = (TextView)findViewById(R.id.textViewSearchToast);
		
		textView.setText(text);
		textView.setVisibility(View.VISIBLE);
		
		// Hide the view after a few seconds
		m_handler.postDelayed(new Runnable() {
        	// Runs 3000 ms after the toast is shown.
        	public void run() {
        		textView.setVisibility(View.GONE);
			}
        }, 3000);
	}
	
	/******************************************************************************************
	 * Displays a dialog containing an image
	 * 
	 * @param imagePath - Path/filename of the image to display
	 ******************************************************************************************/
	protected void showImageDialog(String imagePath) {
	    AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
	    ImageView imageView = new ImageView(getContext());
	    LinearLayout layout = new LinearLayout(getContext());
	    // 10 dp of padding. Example: density 3 gives 30 px.
	    int iPadding = (int)(App.getDisplayMetrics(getContext()).density*10);
	    
	    imageView.setImageBitmap(BitmapFactory.decodeFile(imagePath));
	    layout.setGravity(Gravity.CENTER);
	    layout.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    layout.setPadding(iPadding, iPadding, iPadding, iPadding);
	    
	    alert.setTitle(R.string.app_name);
	    alert.setView(layout);
	    alert.setPositiveButton(R.string.ok, null);	    	      	    	    
	    alert.show();
	}

	/******************************************************************************************
	 * Displays the image contained in m_cLocation.MapFileOther in a dialog.
	 ******************************************************************************************/
	protected void onThumbnailClicked() {
		// The dialog opens only when the street view file exists on disk.
		if (m_cLocation.MapFileOther != null && m_cLocation.MapFileOther.length() > 0 && Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + m_cLocation.MapFileOther)) {
			showImageDialog(App.getStorageLocationLocationPictures(getContext()) + m_cLocation.MapFileOther);
		}
	}

	/******************************************************************************************
	 * Displays the map view application
	 ******************************************************************************************/
	protected void onMapClicked() {
		// The name is used as the label when present. Otherwise the full address text, including
		// company, is used.
		App.launchMap(getContext(),
					  ((m_cLocation.Name != null && m_cLocation.Name.length() > 0) ? m_cLocation.Name : m_cLocation.getLocationText(true)),
					  m_cLocation.Latitude, m_cLocation.Longitude);
	}

	/******************************************************************************************
	 * Gets the map filename for the specified location parameters
	 * 
	 * @param location Pointer to the location to retrieve parameters from
	 ******************************************************************************************/
	public static String getMapFileNameStreetView(LocationInfo location) {
		String MAP_FILE_PREFIX = "map_loc_streetview_";
		final String MAP_DEFAULT_FORMAT_STRING = "%.6f";
		// There is no map type in this name, so each coordinate pair has one street view file.
		return MAP_FILE_PREFIX + String.format(MAP_DEFAULT_FORMAT_STRING, location.Latitude) + "_" + String.format(MAP_DEFAULT_FORMAT_STRING, location.Longitude) + ".png";
	}
	
	/******************************************************************************************
	 * Gets the map filename for the specified location parameters
	 * 
	 * @param location Pointer to the location to retrieve parameters from
	 ******************************************************************************************/
	public static String getMapFileName(LocationInfo location) {
		String MAP_FILE_PREFIX = "map_loc_";
		final String MAP_DEFAULT_FORMAT_STRING = "%.6f";
		// The name is keyed by coordinates and map type, so the same place and type reuse one
		// file. Example: 40.7128, -74.006, type 1 gives "map_loc_40.712800_-74.006000_1.png".
		// String.format uses the default locale, so the decimal separator follows it.
		return MAP_FILE_PREFIX + String.format(MAP_DEFAULT_FORMAT_STRING, location.Latitude) + "_" + String.format(MAP_DEFAULT_FORMAT_STRING, location.Longitude) + "_" + location.MapType + ".png";
	}

	/******************************************************************************************
	 * Gets the map scale
	 * 
	 * @param context Context we are running in
	 * @return the scale of the map square, higher resolution phones will get the higher resolution
	 ******************************************************************************************/
	public static int getMapScale(Context context) {
		// Screens with density 1.5 or higher get scale 2. getMapDimensions divides the requested
		// size by this value, and the same value is sent with the request.
		return App.getDisplayMetrics(context).density >= 1.5 ? 2 : 1;
	}
	
	/******************************************************************************************
	 * Gets the width and height of the map view that we will be displaying
	 * 
	 * @param context Context we are running in 
	 * @return Rectangle that contains the dimensions of the map
	 ******************************************************************************************/
	public static Rect getMapDimensions(Context context) {
		// Example: a 1080×1920 screen at density 2.625 uses the smaller side, 1080, as width. The
		// height is (int)(1080 × 0.66) = 712. Scale 2 then gives 540×356.
		Rect rect = new Rect();
		final DisplayMetrics m = App.getDisplayMetrics(context);
		final int scale = getMapScale(context);
		
		// Start from the screen size
		int height = m.heightPixels;
		int width = m.widthPixels;
		
		// Pick the smaller value
		if (width > height) width = height;
    	
		// Pick height from the map width ratio
		height = (int)((float)width * MAP_WIDTH_RATIO);
		
		// Apply the scale
		height /= scale;
		width /= scale;
		
		// Output the results
		rect.left = 0;
		rect.top = 0;
		rect.right = width;
		rect.bottom = height;
		
		return rect;
	}
	
	/******************************************************************************************
	 * Gets the width and height of the map view that we will be displaying
	 * 
	 * @param context Context we are running in 
	 * @return Rectangle that contains the dimensions of the map
	 ******************************************************************************************/
	public static Rect getMapDimensionsStreetView(Context context) {
		// The street view size is a fixed 640×640 regardless of screen size or density.
		Rect rect = new Rect();
  
		// Output the results
		rect.left = 0;
		rect.top = 0;
		rect.right = 640;
		rect.bottom = 640;
		
		return rect;
	}

	/******************************************************************************************
	 * Retrieves the map and streetview for an address.
	 * 
	 * @param context Context we are running in
	 * @param location Pointer to the location to get the map for
	 * @param iMapType Type of map to retrieve (0 for default)
	 * @param callback Pointer to an object we will call once the method has completed
	 ******************************************************************************************/
	public static void getMaps(final Context context, final LocationInfo location, final int iMapType, final LocationFillMapListener callback) {
		// A location with no address fields and both coordinates zero is rejected at once. In that
		// case the callback runs synchronously on the caller's thread with false.
		if (location == null || (Utility.isNullOrEmpty(location.Company) &&
								  Utility.isNullOrEmpty(location.Street) &&
								  Utility.isNullOrEmpty(location.City) &&
								  Utility.isNullOrEmpty(location.State) &&
								  Utility.isNullOrEmpty(location.Zip) &&
								  Utility.isNullOrEmpty(location.Country) &&
								  location.Latitude == 0 &&
								  location.Longitude == 0) == true) {
			Log.d(TAG, "getMap() No address data, unable to retrieve map");
			if (callback != null) callback.onResults(false, location);
		}
		else {
			// All other outcomes are reported from background threads. Callers must post any view
			// work to a handler, as the listeners in this class do.
			Thread loadAsyncThread = new Thread() {
		        public void run() {
		        	// bFound starts true because success is reported by the ThreadRunner's
		        	// onCompleted. The failure callback at the end fires only when bFound was
		        	// cleared.
		        	boolean bFound = true;
		        	try {
		        		ArrayList<PlacesEntry> results = null;
		        		PlacesEntry entry = new PlacesEntry();
		        		

		        		// Fill out the entry
		        		entry.DetailCountry = location.Country;
		        		entry.DetailFormattedAddress = location.getLocationText();
		        		// Every occurrence of the country text is removed from the formatted
		        		// address before it is used as the search.
		        		if (entry.DetailCountry != null && entry.DetailCountry.length() > 0 && entry.DetailFormattedAddress != null) {
		        			entry.DetailFormattedAddress = entry.DetailFormattedAddress.replace(entry.DetailCountry, "");
		        			entry.DetailFormattedAddress = entry.DetailFormattedAddress.trim();
		        		}
		        		
		        		// If we have a latitude/longitude, just continue
		        		if (location.Latitude != 0 && location.Longitude != 0) {
		        			entry.DetailLatitude = location.Latitude;
		        			entry.DetailLongitude = location.Longitude;
		        			
		        			results = new ArrayList<PlacesEntry>();
		        			results.add(entry);
		        		}
		        		else {
			        		// Do a places autocomplete search
			        		results = PlacesAutocomplete.getAutocomplete(context, entry);
		        		}
		        		
		        		// Only a single, unambiguous result is used. Zero results or several
		        		// results are reported as failure.
		        		if (results != null && results.size() == 1) {
		        			entry = results.get(0);
		        			// Details are fetched only when the result lacks a coordinate. Stored
		        			// coordinates are overwritten with the result's.
		        			if ((entry.DetailLatitude != 0 && entry.DetailLongitude != 0) || entry.getDetails(context) == true) {
					        	location.Latitude = entry.DetailLatitude;
					        	location.Longitude = entry.DetailLongitude;
		    
					        	ThreadRunner threadRunner = new ThreadRunner();
					        	threadRunner.setThreadRunnerListener(new ThreadRunner.ThreadRunnerListener() {
									public void onCompleted(ThreadRunner runner) {
										// Success is reported after both downloads have finished,
										// even if either returned no data. In that case the
										// matching file field keeps its previous value.
										if (callback != null) callback.onResults(true, location);
									}
									public void onStartRunnable(ThreadRunner runner, Runnable runnableStarted) {/* Not implemented */}
									public void onEndRunnable(ThreadRunner runner, Runnable runnableEnded) {/* Not implemented */}
								});
			                	
			                	// Thread to load the map picture
			                	threadRunner.addRunnable(new Runnable() {public void run() {
			                		Rect rectMapDimensions = getMapDimensions(context);
			                		int scale = getMapScale(context);
			                		int width = rectMapDimensions.right - rectMapDimensions.left;
			                		int height = rectMapDimensions.bottom - rectMapDimensions.top;
			                		
						        	// Retrieve the map
						        	byte[] mapData = PlacesAutocomplete.getMap(location.Longitude, location.Latitude, width, height, scale, iMapType, null);
						        	
						        	// If we got a map, save it off
						        	if (mapData != null) {
						        		location.MapFile = getMapFileName(location);
										Utility.binaryToFile(App.getStorageLocationLocationPictures(context) + location.MapFile, mapData);
							        }
			                	}});
			                	
			                	// Thread to load the streetview picture
			                	threadRunner.addRunnable(new Runnable() {public void run() {
			                		Rect rectMapDimensions = getMapDimensionsStreetView(context);
			                		int width = rectMapDimensions.right - rectMapDimensions.left;
			                		int height = rectMapDimensions.bottom - rectMapDimensions.top;
			                		
						        	// Retrieve the map
						        	byte[] mapData = PlacesAutocomplete.getStreetViewMap(location.Latitude, location.Longitude, width, height);
						        	
						        	// If we got a map, save it off
						        	if (mapData != null) {
						        		location.MapFileOther = getMapFileNameStreetView(location);
										Utility.binaryToFile(App.getStorageLocationLocationPictures(context) + location.MapFileOther, mapData);
							        }
			                	}});
			                	
			                	
			                	// Start the maps here
			                	threadRunner.start();
		        			}
		        			else bFound = false;
		        		}
		        		else bFound = false;
		        	}
		        	catch (Exception e) {
		        		// Any exception during the lookup is reported to the callback as failure.
		        		Log.e(TAG, "getMaps() exception getting maps", e);
		        		bFound = false;
					}

		        	// If we couldn't find the place, return our failed status
		        	if (callback != null && bFound == false) callback.onResults(bFound, location);
		        }
			};
			loadAsyncThread.start();
		}
	}

	/******************************************************************************************
	 * Derived classes will implement this to actually save off the data
	 ******************************************************************************************/
	 protected void saveLocation() {/* Not Implemented */}
	
	/******************************************************************************************
	 * Sets whether the company line is shown in the address entry dialog
	 ******************************************************************************************/
	public void setShowCompany(boolean bShowCompany)	{	m_bShowCompany = bShowCompany;	}			
	
	/******************************************************************************************
	 * When the card view is long-clicked, show a menu to erase location information
	 ******************************************************************************************/
	private void onLongClickCardLayoutLocation() {
		final ArrayList<GenericOptionList.GenericOption> options = new ArrayList<GenericOptionList.GenericOption>();
		final BaseActivity parentActivity = (BaseActivity)getParentActivity(); 			

		// Option ID 1 is the value tested in the selection callback below.
		options.add(new GenericOptionList.GenericOption(1, getContext().getString(R.string.clear)));

		parentActivity.showGenericSelection(options, -1, false, new BaseActivity.SelectionDlgCallback() {
			public void onResult(ArrayList<Object> selection, boolean[] bCheckBoxState, int iItemPositionChecked) {
				// If this is non-null
				if (selection != null && selection.size() > 0) {
					GenericOptionList.GenericOption entry = (GenericOptionList.GenericOption)selection.get(0);
					
					if (entry.m_lID == 1) onClearLocation();
				}
			}
			public void onCancel() {/* Not handled */}
		});
	}

	/******************************************************************************************
	 * Occurs when the user selects clear on the location card
	 ******************************************************************************************/
	private void onClearLocation() {
		// Clear the location data
		m_cLocation.clear();
		// After clearing, reloading treats the entry as new. Both coordinates are zero, so the map
		// placeholder is shown.
		loadLocation(m_cLocation);
	}

	/******************************************************************************************
	 * Converts the radio button ID to the map type
	 * 
	 * @param radioButtonID Radio button ID to convert to the map type
	 * @return The map type, or -1 if unknown
	 ******************************************************************************************/
	protected int radioMapIDToMapID(int radioButtonID) {
		int mapID = -1;
		
		// Road maps to 0 and satellite to 1. Any other button ID gives -1, which loadMap() skips
		// for the main map.
		switch (radioButtonID) {
			case R.id.radioButtonMapRoad:		mapID = 0;		break;
			case R.id.radioButtonMapSatellite:	mapID = 1; 	break;
		}
		 
		return mapID;
	}

	/******************************************************************************************
	 * Holds the data for a location
	 ******************************************************************************************/
	public static class LocationInfo {
		public String Name = null;
		public String Company = null;
		public String Street = null;
		public String City = null;
		public String State = null;
		public String Zip = null;
		public String Country = null;
		public String MapFile = null;
		public String MapFileOther = null;
		public int MapType = 0;
		public double Longitude = 0;
		public double Latitude = 0;
		public PlacesEntry Entry = null;
		
		// Forces the address style to US formatting
		public boolean ForceUSFormat = false;
		
		/**************************************************************************************
		 * This function saves off a location to a string
		 * 
		 * @return JSON string that contains the location, or null on error
		 **************************************************************************************/
		 public String saveToString() {
			 String result = null;
			 
			 try
			 {
				 JSONObject jsonObj = new JSONObject();
				 
				 // org.json drops a key whose value is null, so null fields are left out of the
				 // string. Entry is not saved.
				 jsonObj.put("Name", Name);
				 jsonObj.put("Company", Company);
				 jsonObj.put("Street", Street);
				 jsonObj.put("City", City);
				 jsonObj.put("State", State);
				 jsonObj.put("Zip", Zip);
				 jsonObj.put("Country", Country);
				 jsonObj.put("MapFile", MapFile);
				 jsonObj.put("MapFileOther", MapFileOther);
				 jsonObj.put("MapType", MapType);
				 // put(double) throws for NaN or infinite values. The catch then makes this method
				 // return null.
				 jsonObj.put("Longitude", Longitude);
				 jsonObj.put("Latitude", Latitude);
				 jsonObj.put("ForceUSFormat", ForceUSFormat);
				 
				 result = jsonObj.toString();
			 } 
			 catch (Exception e) {
				 Log.e(TAG, "LocationInfo.saveToString()", e);
			 }
			 
			 return result;
		 }
		 
		 /**************************************************************************************
		  * This function will load a previously saved location from a string
		  * 
		  * @param json string that contains the location to load
		  **************************************************************************************/
		 public void loadFromString(String json) {
			    try {
			    	final JSONObject jsonObj = new JSONObject(json);
			    	
					// Missing keys leave the field's current value, so loading into a non-empty
					// object mixes old and new data. Fields are assigned one at a time, so a type
					// error partway through leaves the earlier fields loaded.
					if (jsonObj.has("Name")) Name = jsonObj.getString("Name");
					if (jsonObj.has("Company")) Company = jsonObj.getString("Company");
					if (jsonObj.has("Street")) Street = jsonObj.getString("Street");
					if (jsonObj.has("City")) City = jsonObj.getString("City");
					if (jsonObj.has("State")) State = jsonObj.getString("State");
					if (jsonObj.has("Zip")) Zip = jsonObj.getString("Zip");
					if (jsonObj.has("Country")) Country = jsonObj.getString("Country");
					if (jsonObj.has("MapFile")) MapFile = jsonObj.getString("MapFile");
					if (jsonObj.has("MapFileOther")) MapFileOther = jsonObj.getString("MapFileOther");
					if (jsonObj.has("MapType")) MapType = jsonObj.getInt("MapType");
					if (jsonObj.has("Longitude")) Longitude = jsonObj.getDouble("Longitude");
					if (jsonObj.has("Latitude")) Latitude = jsonObj.getDouble("Latitude");
					if (jsonObj.has("ForceUSFormat")) ForceUSFormat = jsonObj.getBoolean("ForceUSFormat");
			    } catch (Exception e) {
					Log.e(TAG, "LocationInfo.loadFromString()", e);
			    }
		 }
		 
		/******************************************************************************************
		 * Gets the location string
		 * 
		 * @return The location as a string
		 ******************************************************************************************/
		protected String getLocationText() { return getLocationText(true); }
		
		/******************************************************************************************
		 * Gets the location string
		 * 
		 * @param bFullAddress set to true to include the company
		 * @return The location as a string
		 ******************************************************************************************/
		protected String getLocationText(boolean bFullAddress) {
			String sCountry = Country;
			String sCompany = Company;
			
			// ForceUSFormat always passes false. Otherwise true is passed only when State is
			// empty.
			boolean bFullAddressCreated = ForceUSFormat ? false : Utility.isNullOrEmpty(State);
			if (Utility.isNullOrEmpty(State)) sCountry = Country;
			
			// Full address only
			if (bFullAddress == false) sCompany = null;
			
			String sAddress = ClxContacts.createFullAddress(sCompany, Street, City, State, Zip, sCountry, bFullAddressCreated);
			
			// If there is no address, use the Latitude/Longitude text
			if (sAddress == null || sAddress.length() == 0) {
				// The degrees-minutes-seconds text is used only when both coordinates are nonzero.
				// Otherwise an empty address is returned as it is.
				if (Latitude != 0 && Longitude != 0) sAddress = getLatLongString();
			}
			
			return sAddress;
			
		}
		
		/******************************************************************************************
		 * Clears all location data
		 ******************************************************************************************/
		protected void clear() {
			// ForceUSFormat is reset as well, so callers must apply the address format preference
			// again if they need it.
			City = null;
			Company = null;
			Country = null;
			Latitude = 0;
			Longitude = 0;
			MapFile = null;
			MapFileOther = null;
			MapType = 0;
			Name = null;
			State = null;
			Street = null;
			Zip = null;
			Entry = null;
			ForceUSFormat = false;
		}
		
		/******************************************************************************************
		 * Gets the lat/long in a string format that is easily consumable
		 * 
		 * @return String which contains the latitude and longitude of the location
		 ******************************************************************************************/
		public String getLatLongString() {
			String sLatLong = null;
			// Longitude is passed before latitude.
			GpsLocation gpsLocation = new GpsLocation(Longitude, Latitude);
			GpsLocationDMS gpsDMS = gpsLocation.getGpsLocationDMS();
			
			sLatLong = gpsDMS.toString();

			return sLatLong;						 
		}
	}
	
	/******************************************************************************************
	 * Listener called with the dialog results once it closes
	 ******************************************************************************************/
	public static interface LocationPickerDialogListener {
		void onResults(boolean bValid, LocationInfo location);
	}

	
	/******************************************************************************************
	 * Listener called once the maps for a location have been retrieved
	 ******************************************************************************************/
	public static interface LocationFillMapListener {
		void onResults(boolean bValid, LocationInfo location);
	}
	
	/******************************************************************************************
	 * Watches the address field and runs the autocomplete as the user types
	 ******************************************************************************************/
	public class AutocompleteAddressTextWatcher implements TextWatcher {
		// Time in milliseconds to wait between rebuilding auto-completes
		protected static final long WAIT_BETWEEN_REBUILD = 1000;
								
		/** Handle to the adapter we will fill from the server */
		public AutocompleteAddressArrayAdapter Adapter = null;
		
		/** First field we are to start populating */
		public int StartField = 1;

		public boolean IncludeDJO = true;
		public boolean IncludeNative = true;
		public boolean IncludePlaces = true;
		
		/** Set to the date/time that we want to do auto-complete again */
		protected long m_lNextAutocomplete = 0;
		
		/** Holds the most recent search pending to perform */
		protected String m_sSearch = null;
		
		/** Runs in a timer, checks to see if we can change the list yet */
		protected Runnable m_runnableWaitForTyping = null;
		
		/** Handle to the autocomplete view (where the data is coming from) */
		protected AutoCompleteTextView Source = null;
		
		/** Handler used to process the wait periods */
		protected Handler m_handler = null;
		
		/** Handle to the context we are running from */
		protected Context m_cContext = null;
		
		/** **********************************************************************************
		 * Constructor, sets the source to watch
		 * 
		 * @param sourceView Pointer to the view
		 * @param handler Handler used to process the wait periods
		 ***********************************************************************************/
		public AutocompleteAddressTextWatcher(Context context, AutoCompleteTextView sourceView, Handler handler) {
			super();
			// The adapter is read from the view here. setAdapter must therefore run on the view
			// before this watcher is built, or Adapter stays null and the first onTextChanged call
			// fails on it.
			Adapter = (AutocompleteAddressArrayAdapter)sourceView.getAdapter();
			Source = sourceView;
			m_handler = handler;
			m_cContext = context;
			createRunnableWaitForTyping();
		}
		
		/** **********************************************************************************
		 * Constructor, sets the source to watch
		 * 
		 * @param sourceView Pointer to the view
		 * @param includeDJO set to true to include DJO records
		 * @param includeNative set to true to include native android records
		 * @param handler Handler used to process the wait periods
		 ***********************************************************************************/
		public AutocompleteAddressTextWatcher(Context context, AutoCompleteTextView sourceView, boolean includeDJO, boolean includeNative, Handler handler) {
			super();
			Adapter = (AutocompleteAddressArrayAdapter)sourceView.getAdapter();
			Source = sourceView;
			IncludeDJO = includeDJO;
			IncludeNative = includeNative;
			m_handler = handler;
			m_cContext = context;
			createRunnableWaitForTyping();
		}

		/** **********************************************************************************
		 * Returns the context we were started with
		 * @return pointer to the context
		 ***********************************************************************************/
		protected Context getContext() { return m_cContext; }
		
		/** **********************************************************************************
		 * Text change callbacks
		 ************************************************************************************/
		public void afterTextChanged(Editable s) { /* Not Handled */ }
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* Not Handled */ }
		public void onTextChanged(CharSequence s, int start, int before, int count) {		    
		    // If the field change, reset our wait time
		    String search = s.toString();
		    
		    // Shorter text neither schedules nor cancels anything. A search already pending still
		    // runs with the previous m_sSearch.
		    if (search != null && search.length() >= 3) {
		    	// If we are still holding focus
			    if (Source != null && Source.hasFocus()) {
				    // m_sSearch only changes for text of three or more characters while the view
				    // has focus. Text set from code while the view is unfocused never starts a
				    // search. When the adapter was just cleared, the pending search is removed and
				    // nothing new is queued.
				    m_sSearch = search;
		    	
				    // If we were just cleared, kill any others in the queue
				    if (Adapter.m_bWasCleared) m_handler.removeCallbacks(m_runnableWaitForTyping);
				    else {
					    // Removing before posting keeps at most one copy of the runnable in the
					    // queue, so fast typing does not stack up searches.
					    m_handler.removeCallbacks(m_runnableWaitForTyping);
					    m_handler.post(m_runnableWaitForTyping);
				    }
			    }
		    }
		    // The cleared flag is reset on every text change, whether or not a search was
		    // scheduled. It therefore suppresses only the first change after a clear.
		    Adapter.m_bWasCleared = false;
		}
		
		/** **********************************************************************************
		 * Create the "Run this every so often" which checks to see if we have waited
		 * long enough since the last text change to do an autocomplete of the search
		 ************************************************************************************/
		protected void createRunnableWaitForTyping() {
			m_runnableWaitForTyping = new Runnable() {
				public void run() {
					// This throttles searches to at most one per WAIT_BETWEEN_REBUILD. If it is
					// too early, the runnable reposts itself for the time still left instead of
					// searching. When it finally runs it uses m_sSearch, which holds the latest
					// text, not the text that first scheduled it. Example: a search runs at t=0
					// and sets the next allowed time to 1000. A keystroke at t=300 reschedules the
					// runnable 700 ms later, so at t=1000 one search runs with whatever was typed
					// by then.
					if (System.currentTimeMillis() < m_lNextAutocomplete) {
						m_handler.removeCallbacks(m_runnableWaitForTyping);
						m_handler.postDelayed(m_runnableWaitForTyping, m_lNextAutocomplete - System.currentTimeMillis());
					}
					else {
						// The next allowed time is set before the search starts, so a keystroke
						// during a slow search is still held back for the full second.
						m_lNextAutocomplete = System.currentTimeMillis() + WAIT_BETWEEN_REBUILD;
				    	Adapter.getAutocomplete(m_sSearch, (m_cLocation != null ? m_cLocation.Country : null));	    	
					}
				}
			};
			
			
		}
	}
	
	/******************************************************************************************
	 * A single autocomplete result
	 ******************************************************************************************/
	public static class AddressAutocompleteInfo {
		public String Query = null;
		public PlacesAutocomplete.PlacesEntry Results = null;
		public boolean FromDJO = false;
		
		/** Constructor */
		public AddressAutocompleteInfo() {}
		public AddressAutocompleteInfo(String query, PlacesAutocomplete.PlacesEntry placesEntry) { Query = query; Results = placesEntry; }
		public AddressAutocompleteInfo(String query, PlacesAutocomplete.PlacesEntry placesEntry, boolean fromDJO) { Query = query; Results = placesEntry; FromDJO = fromDJO; }
		
		/** **********************************************************************************
		 * Returns the information
		 ***********************************************************************************/
		@Override 
		public String toString() { 
			String result = ""; 
			
			// We found an address
			if (Results != null && Results.size() > 0) result = Results.get(0);
			
			// Use the formatted address
			else if (Results.DetailFormattedAddress != null && Results.DetailFormattedAddress.length() > 0) result = Results.DetailFormattedAddress;
			
			// Use the name filled out
			else if (Results.DetailName != null && Results.DetailName.length() > 0) result = Results.DetailName; 
			
			return result;
		}
		
		/** **********************************************************************************
		 * Returns true if these are equal
		 ***********************************************************************************/
		@Override
		public boolean equals(Object object)
		{
			// Identity is checked first. Otherwise two entries are equal when their PlacesEntry
			// objects are equal, whatever their queries or FromDJO values.
			boolean result = super.equals(object);
			
			if (result == false && object instanceof AddressAutocompleteInfo) {
				AddressAutocompleteInfo item = (AddressAutocompleteInfo)object;
				
				// Equal if they hold the same places entry
				if (Results.equals(item.Results)) result = true;
			}
			
			return result;
		}
	}
	
	/******************************************************************************************
	 * Adapter holding the autocomplete results
	 ******************************************************************************************/
	public class AutocompleteAddressArrayAdapter extends BaseAdapter implements Filterable {
		/** Pointer to the filter object for the auto complete */
		public Filter m_filter = null;
		
		/** Handle to the array which will contain information we discover */
	    public ArrayList<AddressAutocompleteInfo> m_array = new ArrayList<AddressAutocompleteInfo>();
	    
	    /** Handle to the context */
	    protected Context m_cContext = null;
	    
	    /** Set true if the array was just cleared */
	    protected boolean m_bWasCleared = false;
	    
	    /** Theme ID to use for display */
	    protected int m_iThemeID = R.style.CLTheme_Black;
	    
	    /** Set to true to include DJO contacts */
	    boolean IncludeDJO = false;
	    
	    /** Set to true to include non-DJO contacts */
	    boolean IncludeNative = false;
	    
	    /** Set to true to include Places */
	    boolean IncludePlaces = false;
	    
	    /** Set to true to include GPS locations */
	    boolean IncludeGPSLocations = false;
	    
		/** Field to start regex parsing */
	    public int StartField = 8;
	    
	    /******************************************************************************************
		 * Constructor
	     * @param context Application context
	     * @param themeID Theme identifier
	     * @param startField Starting location entry field
		 ******************************************************************************************/
		public AutocompleteAddressArrayAdapter(Context context, int themeID, int startField) {
	    	m_cContext = context;
	    	m_iThemeID = themeID;
	    	StartField = startField;
	    	
	    	// Create our runnable filter
			m_filter = new Filter() {
		        // The constraint is ignored and the whole current array is returned, because the
		        // entries were already chosen by the background search. The Filter exists because
		        // AutoCompleteTextView needs a Filterable adapter to show its dropdown.
		        protected FilterResults performFiltering(CharSequence constraint) {
		            FilterResults fr = new FilterResults();
		            
		            fr.count = m_array.size();
		            fr.values = m_array;
		            
		            return fr;
		        }	
		        protected void publishResults(CharSequence constraint, FilterResults results) {
		            notifyDataSetChanged();
		        }
		    };
	    }
	    
	    /******************************************************************************************
	     * Gets the filter object
	     * @return pointer to the filter object for this list
	     ******************************************************************************************/
		public Filter getFilter() { return m_filter; }
	    public int getCount() { return m_array.size(); }
	    public AddressAutocompleteInfo getItem(int iPosition) { return m_array.get(iPosition); }
	    public long getItemId(int iPosition) { return iPosition; }
	    
		/** **********************************************************************************
		 * Retrieve a view 
		 * 
		 * @param position Zero based position in the list
		 * @param convertView Pointer to previously created view for this position (can be null)
		 * @param parent Parent view which will host the newly created view
		 ************************************************************************************/
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	AddressAutocompleteInfo TS_Data = null;
	    	ArrayList<String> lines = new ArrayList<String>();
			TextView textView1 = null;
			TextView textView2 = null;
			TextView textView3 = null;
	    	
	    	TS_Data = getItem(position);
	    	
	    	View view = convertView;
	    	if (view == null) {
				// This is okay to use the cContext member variable, since it won't be dependent
				// on the theme dialog.
	    		view = View.inflate(m_cContext, R.layout.location_list_item, null);
	    	}   
	    	textView1 = (TextView)view.findViewById(R.id.textViewLine1);
	    	textView2 = (TextView)view.findViewById(R.id.textViewLine2);
	    	textView3 = (TextView)view.findViewById(R.id.textViewLine3);
	    	
	    	// If we have a company/business
	    	if (TS_Data.Results.isCompany() && Utility.isNullOrEmpty(TS_Data.Results.DetailName) == false) lines.add(TS_Data.Results.DetailName);
	    	String city = null;
	    	
	    	// The lines are the name (companies only), the street, then city, state and postal
	    	// code joined by spaces. Only the first three are displayed. Example: "12 Oak Ave",
	    	// "Springfield", "IL", "62701" give "12 Oak Ave" and "Springfield IL 62701", with the
	    	// country as a third line because a state is present.
	    	if (Utility.isNullOrEmpty(TS_Data.Results.DetailStreet) == false) lines.add(TS_Data.Results.DetailStreet);
	    	if (Utility.isNullOrEmpty(TS_Data.Results.DetailCity) == false) city = TS_Data.Results.DetailCity; 
	    	if (Utility.isNullOrEmpty(TS_Data.Results.DetailState) == false) {
	    		if (city == null) city = TS_Data.Results.DetailState;
	    		else city += " " + TS_Data.Results.DetailState;
	    	}
	    	if (Utility.isNullOrEmpty(TS_Data.Results.DetailPostalCode) == false) {
	    		if (city == null) city = TS_Data.Results.DetailPostalCode;
	    		else city += " " + TS_Data.Results.DetailPostalCode;
	    	}
	    	
	    	// If we had a city
	    	if (city != null) lines.add(city);
	    	
	    	// Only add a country if we have a state, or if we actually
	    	// don't have anything
	    	if (lines.size() == 0 || Utility.isNullOrEmpty(TS_Data.Results.DetailState) == false) {
	    		if (Utility.isNullOrEmpty(TS_Data.Results.DetailCountry) == false) lines.add(TS_Data.Results.DetailCountry);
	    	}
	    	
	    	// If this is a person (no street/city details)
	    	if (lines.size() == 0 && Utility.isNullOrEmpty(TS_Data.Results.DetailName) == false) {
	    		lines.add(TS_Data.Results.DetailName);
	    	}
	    	
	    	// If we still didn't find anything, try to display the formatted address
	    	if (lines.size() == 0 && Utility.isNullOrEmpty(TS_Data.Results.DetailFormattedAddress) == false) {
	    		lines.add(TS_Data.Results.DetailFormattedAddress);
	    	}
	    	
	    	// Set the line text
	    	int iCount = lines.size();
	    	// All three lines are set or hidden on every call, because a recycled view still holds
	    	// the previous item's text.
	    	if (iCount > 0) textView1.setText(lines.get(0));
	    	else textView1.setText("");
	    	
	    	if (iCount > 1) {
	    		textView2.setText(lines.get(1));
	    		textView2.setVisibility(View.VISIBLE);
	    	}
	    	else textView2.setVisibility(View.GONE);
	    	
	    	if (iCount > 2) {
	    		textView3.setText(lines.get(2));
	    		textView3.setVisibility(View.VISIBLE);
	    	}
	    	else textView3.setVisibility(View.GONE);
	    	
	    	return view;
	    }
	    
	    /******************************************************************************************
	     * Clears our arraylist
	     ******************************************************************************************/
	    public void clear() { 
	    	m_array.clear();
	    	// The text watcher reads this flag to drop the pending search on the next text change.
	    	m_bWasCleared = true;
	    }
	    
	    /******************************************************************************************
	     * Returns true if this is in our list already
	     * @param info contact or spot information to compare with what is in our list
	     * @return - returns true if it is found in the list, false if not
	     ******************************************************************************************/
	    public boolean isEntry(AddressAutocompleteInfo info) {
	    	for (AddressAutocompleteInfo element : m_array) {
	    		if (element.equals(info)) return true;
	    	}
	    	
	    	return false;
	    }
	    
	    /******************************************************************************************
	     * Returns true if this is in our list already
	     * @param info contact or spot information to compare with what is in our list
	     * @return - returns true if it is found in the list, false if not
	     ******************************************************************************************/
	    public boolean isEntry(PlacesEntry info) {
	    	for (AddressAutocompleteInfo element : m_array) {
	    		// The comparison is on the wrapped PlacesEntry, the same test equals uses.
	    		if (element.Results.equals(info)) return true;
	    	}
	    	
	    	return false;
	    }
	    
	    /******************************************************************************************
	     * Adds an item without re-building the list (much faster, but must call
	     * notifyDataSetChanged once completed)
	     * @param item - Address item to add to the list
	     ******************************************************************************************/
	    public void add(AddressAutocompleteInfo item) {
	    	m_array.add(item);
	    }
	    
	    /******************************************************************************************
	     * Runs the autocomplete search in the background without waiting for details
	     * 
	     * @param sSearch - string to search for
	     * @param sCountry - country designator
	     ******************************************************************************************/
	    public void getAutocomplete(String sSearch, String sCountry) { getAutocomplete(sSearch, sCountry, null, false); }
	    
	    /******************************************************************************************
	     * Runs the autocomplete search in the background and rebuilds the list with the results
	     * 
	     * @param sSearch - string to search for
	     * @param sCountry - country designator
	     * @param runnableDoneWithSearch - runnable called once the autocomplete has completed
	     * @param bGetDetails if set to true, Places will be completely filled out for any
	     * 					  entries before the autocomplete has completed. If set to false,
	     * 					  the class should call entry.getDetails(...) if the user selects
	     * 					  anything in the list
	     ******************************************************************************************/
	    public void getAutocomplete(final String sSearch, final String sCountry, final Runnable runnableDoneWithSearch, final boolean bGetDetails) {
	    	Thread loadAsyncThread = new Thread() {
				public void run() {
			    	final ArrayList<PlacesEntry> arrayResultsDJO;
			    	final ArrayList<PlacesEntry> arrayResultsNative;
			    	final ArrayList<PlacesEntry> arrayResults; 
			    	final ArrayList<PlacesEntry> arrayResultsGPSLocation;
			    	final double lLongitude;
			    	double lLatitude;
			    	
					if (m_cLocation != null && (m_cLocation.Longitude != 0 || m_cLocation.Latitude != 0)) {
						lLongitude = m_cLocation.Longitude;
						lLatitude = m_cLocation.Latitude;
					}
					else {
						lLongitude = 0;
						lLatitude = 0;
					}
			    	
					// The include flags are forced on for every run. Values set on these fields or
					// passed to a constructor have no effect on which sources are queried.
					IncludeDJO = true;
					IncludeNative = true;
					IncludePlaces = true;
					IncludeGPSLocations = true;
					
					// Get the autocomplete
					if (IncludeDJO) arrayResultsDJO = PlacesAutocomplete.getAutocompleteFromDJO(getContext(), sSearch);
					else arrayResultsDJO = null;
					
					if (IncludeNative) arrayResultsNative = PlacesAutocomplete.getAutocompleteFromNative(getContext(), sSearch);
					else arrayResultsNative = null;
					
					if (IncludePlaces) {
						// The location's coordinates are passed to bias the results, or 0,0 when
						// the dialog has none. sCountry may be null.
						arrayResults = PlacesAutocomplete.getAutocomplete(getContext(), sSearch, lLongitude, lLatitude, 5000, 0, sCountry);					
					
						// If we have results, filter out anything that isn't associated with this search
						if (arrayResults != null) {
							// The loop walks backwards so that removing an entry does not shift
							// indices still to be checked. An entry is kept when its formatted
							// address contains the search text, compared without case. An entry
							// with no formatted address is always kept.
							for (int i=arrayResults.size()-1; i>=0; i--) {
								PlacesEntry entry = arrayResults.get(i);
								
								if (entry.DetailFormattedAddress != null && entry.DetailFormattedAddress.toUpperCase().indexOf(sSearch.toUpperCase()) < 0) {
									arrayResults.remove(i);
								}
							}
						}
					}
					else arrayResults = null;
					
					
					// If we are looking for GPS Locations
					if (IncludeGPSLocations) {
						// Only text that GpsHelper recognises as coordinates adds entries here.
						// The decimal parse and the degrees-minutes-seconds parse each add one
						// entry when they succeed, so one search can yield two entries for the
						// same point.
						if (GpsHelper.isGpsString(sSearch)) {
							GpsLocation gpsLocation = GpsLocation.parseLocation(sSearch);
							GpsLocationDMS gpsLocationDMS = GpsLocationDMS.parseLocation(sSearch);
							
							arrayResultsGPSLocation = new ArrayList<PlacesEntry>();

							// Add address autocomplete info
							if (gpsLocation != null) {
								PlacesEntry entry = new PlacesEntry();
								
								entry.DetailLongitude = gpsLocation.Longitude;
								entry.DetailLatitude = gpsLocation.Latitude;
								entry.DetailName = gpsLocation.toString();
								
								arrayResultsGPSLocation.add(entry);
							}
							
							// Add DMS information
							if (gpsLocationDMS != null) {
								GpsLocation gpsLocationDMSConverted = gpsLocationDMS.getGpsLocation();
								PlacesEntry entry = new PlacesEntry();
								
								entry.DetailLongitude = gpsLocationDMSConverted.Longitude;
								entry.DetailLatitude = gpsLocationDMSConverted.Latitude;
								entry.DetailName = gpsLocationDMS.toString();
								
								arrayResultsGPSLocation.add(entry);
							}							
						}
						else arrayResultsGPSLocation = null;
					}
					else arrayResultsGPSLocation = null;
				
					
					// Create a runnable we will call to update our list
					final Runnable runnableUpdateDataList = new Runnable() {
						public void run() {
							// Clear what we have
							clear();
							m_bWasCleared = false;
							
							// If we have a DJO Search results, add it 
							if (IncludeDJO && arrayResultsDJO != null){	
								// Sources are added in the order DJO, native, Places, GPS. isEntry
								// skips any PlacesEntry already in the list, so when two sources
								// return equal entries, the earlier source's copy is the one kept.
								int iSize = arrayResultsDJO.size();
								
								for (int i=0; i<iSize; i++) {
									// If this autocomplete is not in our list
							    	if (isEntry(arrayResultsDJO.get(i)) == false) {
							    		add(new AddressAutocompleteInfo(sSearch, arrayResultsDJO.get(i), true));
							    	}
								}						    
							}
							
							// If we have a Native results, add it
							if (IncludeNative && arrayResultsNative != null){	
								int iSize = arrayResultsNative.size();
								
								for (int i=0; i<iSize; i++) {
									// If this autocomplete is not in our list
							    	if (isEntry(arrayResultsNative.get(i)) == false) {
							    		add(new AddressAutocompleteInfo(sSearch, arrayResultsNative.get(i), true));
							    	}
								}						    
							}
							
							// If we have a results, add it
							if (IncludePlaces && arrayResults != null){
								int iSize = arrayResults.size();
								
								for (int i=0; i<iSize; i++) {
									// If this autocomplete is not in our list
									if (arrayResults.get(i).m_bRetrievedDetails == false) arrayResults.get(i).fillDetailsFromTerms(StartField);
							    	if (isEntry(arrayResults.get(i)) == false) {
							    		add(new AddressAutocompleteInfo(sSearch, arrayResults.get(i)));
							    	}
								}						    
							}
							
							// If we have a GPS Location search
							if (IncludeGPSLocations && arrayResultsGPSLocation != null){	
								int iSize = arrayResultsGPSLocation.size();
								
								for (int i=0; i<iSize; i++) {
									// If this autocomplete is not in our list
							    	if (isEntry(arrayResultsGPSLocation.get(i)) == false) {
							    		add(new AddressAutocompleteInfo(sSearch, arrayResultsGPSLocation.get(i)));
							    	}
								}						    
							}
		
							// Update the whole list
							notifyDataSetChanged();
							
							// This is called only after the list is rebuilt and notified.
							// startSearch uses it to open the dropdown.
							if (runnableDoneWithSearch != null) runnableDoneWithSearch.run();
						}
					};
					
					
					// If we have some results
					if (arrayResults != null || arrayResultsNative != null || arrayResultsDJO != null || arrayResultsGPSLocation != null) {
						// If we want the details before we return
						if (arrayResults != null && arrayResults.size() > 0 && bGetDetails == true) {
							// Get the results, and get the details
							ThreadRunner threadRunner = new ThreadRunner(m_handler);
			                
					    	// Attempt to grab the result above
					    	for (final PlacesEntry entry : arrayResults) {
					    		// When details are requested, each Places entry gets one runnable
					    		// that fetches its details. The list is rebuilt only in
					    		// onCompleted, once all of them have finished, so the rebuilt list
					    		// holds the fetched details.
					    		threadRunner.addRunnable(new Runnable() {
									public void run() {
										entry.getDetails(getContext());
									}
								});
					    	}
				    		threadRunner.setThreadRunnerListener(new ThreadRunner.ThreadRunnerListener() {
								public void onStartRunnable(ThreadRunner runner, Runnable runnableStarted) {/* Do nothing */}
								public void onEndRunnable(ThreadRunner runner, Runnable runnableEnded) {/* Do nothing */}
								
								public void onCompleted(ThreadRunner runner) {
									// Posted to the dialog's handler so the adapter's array is
									// changed on that handler's thread, not on a worker.
									m_handler.post(runnableUpdateDataList);
								}
				    		});
				    		threadRunner.start();
						}
						else m_handler.post(runnableUpdateDataList);
					}
				}
				
			};
	    	// The search runs off the UI thread. The adapter is changed only inside
	    	// runnableUpdateDataList, which is posted to the dialog's handler. When all four
	    	// sources return null, nothing is posted: the list keeps its old contents and
	    	// runnableDoneWithSearch is never called.
	    	loadAsyncThread.start();
	    } 
	}
	
	/******************************************************************************************
	 * Handles the selection of an autocomplete entry
	 ******************************************************************************************/
	public class AutocompleteAddressItemClickListener implements AdapterView.OnItemClickListener {
		/** Handle to our AutoComplete view */
		public AutoCompleteTextView AutoCompleteView = null;
		
		/** Most recent selected entry, or null for custom entry */
		protected AddressAutocompleteInfo m_entrySelected = null;
		
		public AutocompleteAddressItemClickListener(AutoCompleteTextView autoCompleteView) {
			AutoCompleteView = autoCompleteView;
		}
	
		/** **********************************************************************************
		 * Called when the user picks an autocomplete entry
		 * 
		 * @param parent Pointer to the AdapterView
		 * @param view Pointer to the current view
		 * @param position Clicked view position
		 * @param id Row id of the clicked item
		 ************************************************************************************/
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Grab the info
			AddressAutocompleteInfo info = ((AutocompleteAddressArrayAdapter)parent.getAdapter()).getItem(position);
		    
			// Make sure we want the details
	    	if (info.Results.m_bRetrievedDetails == false) info.Results.fillDetailsFromTerms(8);
	    	
	    	// Before this call, an entry without details gets its fields parsed from its terms
	    	// starting at field 8, the same start field the adapter is created with.
	    	updateEditViews(info);
		}

		/** *********************************************************************************
		 * Fill in all edit views with the specified text
		 * 
		 * @param info contains the text to put into the various views
		 ************************************************************************************/
		protected void updateEditViews(AddressAutocompleteInfo info) {
			// Without a street, the name is cleared and the search continues within the area
			boolean bCompanyOnly = (info.Results.DetailStreet != null && info.Results.DetailStreet.length() != 0) ? false : true;
			
	    	// Coordinates and every address field are copied from the entry even when empty, so a
	    	// selection replaces the whole previous address.
	    	m_cLocation.Longitude = info.Results.DetailLongitude;
	    	m_cLocation.Latitude = info.Results.DetailLatitude;
	    	
				m_cLocation.Street = info.Results.DetailStreet;
				m_cLocation.City = info.Results.DetailCity; 
				m_cLocation.State = info.Results.DetailState;
				m_cLocation.Country = info.Results.DetailCountry;
				m_cLocation.Zip = info.Results.DetailPostalCode; 
				
			// Without a street the name is cleared. Company copies Name below, so a company entry
			// without a street also leaves Company null.
			if (bCompanyOnly) m_cLocation.Name = null;
			else m_cLocation.Name = info.Results.DetailName;

			// If this is a company
			if (info.Results.isCompany()) m_cLocation.Company = m_cLocation.Name;
			else m_cLocation.Company = null;

	    	m_cLocation.Entry = info.Results;
			
			// With no street, the text box is emptied and a toast names the first non-empty value
			// of city, state, zip and country. If all are empty, no toast is shown.
			if (bCompanyOnly) {
				// Clear the text field
		    	AutoCompleteView.setText("");
				
				// Tell them we are searching
				String text = getContext().getString(R.string.now_searching_within_x);
				String city = null;
				
				if (Utility.isNullOrEmpty(m_cLocation.City) == false) city = m_cLocation.City;
				else if (Utility.isNullOrEmpty(m_cLocation.State) == false) city = m_cLocation.State;
				else if (Utility.isNullOrEmpty(m_cLocation.Zip) == false) city = m_cLocation.Zip;
				else if (Utility.isNullOrEmpty(m_cLocation.Country) == false) city = m_cLocation.Country;
				
				if (city != null) {
					text = Utility.getString(text, city);
					showSearchToast(text);
				}
			}
			else {
				String text = m_cLocation.getLocationText();
				
				// If this is empty, this was likely a custom text entry
				if (text != null && text.length() > 0) {
					// If we have a company line and a street line
					int iLineFeed = text.indexOf("\n");
					
					// Only keep the company/poi line
					if (iLineFeed >= 0) text = text.substring(0, iLineFeed).trim();
					
					AutoCompleteView.setText(text);
				}
			}
			
			// Update the "Location" panel to give the user feedback
	    	setLocationText(m_cLocation);

	    	// Close the dropdown
			final boolean bClearName = bCompanyOnly;
			// Dismissal is posted so it runs after the current item-click dispatch returns. The
			// cursor is moved to the end of the text. The keyboard is hidden only when the entry
			// had a street.
			m_handler.post(new Runnable() {
				public void run() {
			    	AutoCompleteView.dismissDropDown();
			    	AutoCompleteView.setSelection(AutoCompleteView.getText().length());
			    	
			    	// If we selected an address, dismiss keyboard
			    	if (bClearName == false) App.showKeyboard(getContext(), getWindow(), false);
				}
			});
        	
			// Update the details (if needed) and the maps
	    	if (Utility.isNullOrEmpty(info.Results.DetailPostalCode) == false &&
	    		info.Results.DetailLatitude != 0 && 
	    		info.Results.DetailLongitude != 0 ||
	    		info.Results.m_bRetrievedDetails == true) loadMap();	// If we already have details
	    	else updateDetails(info);									// Retrieve well formed address details for the user's entry
		}	
		
		/** *********************************************************************************
		 * Starts a thread that updates the details for this entry's information
		 * @param info the autocomplete entry which contains the address info
		 *********************************************************************************/
		protected void updateDetails(final AddressAutocompleteInfo info) {
			// This is reached from updateEditViews only when details were not yet retrieved and
			// the entry lacks a postal code or either coordinate. In the condition there, && binds
			// tighter than ||, so a retrieved entry always goes straight to loadMap.
			Thread loadAsyncThread = new Thread() {
		        // There are three paths: a details lookup by reference, a search-based lookup for
		        // DJO entries, and use of coordinates already present. If none applies, nothing is
		        // posted and no map is loaded.
		        public void run() {
		        	// If we have successfully filled out the details from the reference key
		        	if (info.Results.getDetails(getContext()) == true) {
						// Update the view
		        		m_handler.post(new Runnable() {
		                	// This runs on the handler's thread, because updateEditViews and
		                	// loadMap touch views.
		                	public void run() {
								// Update the views again (if details have changed)
								updateEditViews(info);
								
								// Get the map
								Log.d(TAG, "updateDetails() retrieving map");
					        	loadMap();
							}
		                });
		        	}
		        	// Try to match it from the database using traditional autocomplete methods
		        	else if (info.FromDJO) {
		        		
		        		// If we don't have fully formed details
		        		if (Utility.isNullOrEmpty(info.Results.DetailCity)  ||
		                	Utility.isNullOrEmpty(info.Results.DetailPostalCode) ||
		                	info.Results.DetailLongitude == 0 ||
		                	info.Results.DetailLatitude == 0) {
		        	    	// The search-based lookup happens only when city, postal code or
		        	    	// either coordinate is missing. The name is prefixed unless the
		        	    	// address already contains it. Example: name "Harbor Cafe" and address
		        	    	// "5 Pier Rd" give the search "Harbor Cafe, 5 Pier Rd". Only the first
		        	    	// result is used.
		        	    	String search = info.Results.DetailFormattedAddress;
	        	    			
	        	    		// Try to find an autocomplete for the full address 
	        	    		if (Utility.isNullOrEmpty(info.Results.DetailName) == false &&
	        	    			Utility.isNullOrEmpty(search) == false &&
	        	    			search.indexOf(info.Results.DetailName) < 0) search = info.Results.DetailName + ", " + search;
	        	    	
		        			// Get the autocomplete results
		        			ArrayList<PlacesEntry> results = PlacesAutocomplete.getAutocomplete(getContext(), search);
		        			
		        			if (results != null && results.size() > 0) {
		        				PlacesEntry places = results.get(0);
		        				
		        				// If we have details
		        				if (places.getDetails(getContext()) == true) {
		        					// All detail fields, the name included, are replaced with the
		        					// first result's values, not merged with the DJO entry's own.
		        					info.Results.DetailName = places.DetailName;
		        					info.Results.DetailStreet = places.DetailStreet;
		        					info.Results.DetailCity = places.DetailCity;
		        					info.Results.DetailState = places.DetailState;
		        					info.Results.DetailPostalCode = places.DetailPostalCode;
		        					info.Results.DetailCountry = places.DetailCountry;
		        					info.Results.DetailLongitude = places.DetailLongitude;
		        					info.Results.DetailLatitude = places.DetailLatitude;
		        					info.Results.ReferenceKey = places.ReferenceKey;
		        					// Setting the flag makes the updateEditViews call posted below
		        					// take the loadMap path, instead of starting another
		        					// updateDetails lookup.
		        					info.Results.m_bRetrievedDetails = true;
		        					
		        	        		m_handler.post(new Runnable() {
		        	                	public void run() {
		        							// Update the views again (if details have changed)
		        							updateEditViews(info);
		        							
		        							// Get the map
		        							Log.d(TAG, "updateDetails() retrieving map(2)");
		        				        	loadMap();
		        						}
		        	                });
		        				}
		        			}
		        		}
		        	}
					else if (info.Results.DetailLatitude != 0 && info.Results.DetailLongitude != 0) {
						// Mark this as valid for use in this session
						info.Results.m_bRetrievedDetails = true;
						
		        		// The flag was set just above, so the updateEditViews call here goes to
		        		// loadMap rather than back into updateDetails.
		        		m_handler.post(new Runnable() {
		                	public void run() {
								// Update the views again (if details have changed)
								updateEditViews(info);
								
								// Get the map
								Log.d(TAG, "updateDetails() retrieving map(3)");
					        	loadMap();
							}
		                });
					}
				}
			};
			loadAsyncThread.start();
		}
	}
}
