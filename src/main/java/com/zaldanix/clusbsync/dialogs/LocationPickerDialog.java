/*
 * Runs a dialog for picking a location. The user types into an autocomplete field, taps a
 * suggestion or enters an address by hand, and the dialog fills a LocationInfo, shows it as text
 * and downloads a static map and a street view image into the location pictures folder. Typing
 * goes through AutocompleteAddressTextWatcher, which throttles calls into
 * AutocompleteAddressArrayAdapter.getAutocomplete; that queries several sources on a worker thread
 * and posts the merged list back through m_handler. Tapping a row runs
 * AutocompleteAddressItemClickListener.updateEditViews, which copies the entry into m_cLocation,
 * fetches missing details when needed and then calls loadMap. m_cLocation is the state all parts
 * share: setLocation, if used, comes before show, onStart loads it into the views, and onStop
 * hands it to the listener together with whether OK was pressed.
 */
package com.zaldanix.clusbsync.dialogs;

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

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.controls.CardRelativeLayout;
import com.zaldanix.clusbsync.controls.CardTextView;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.helpers.GpsHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.PlacesAutocomplete;
import com.zaldanix.clusbsync.helpers.ThreadRunner;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.ppp.Inet;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Each showing follows one cycle: onCreate wires the views once, onStart loads m_cLocation into
 * them, OK or Cancel call dismiss, and onStop reports the result and starts a fresh location.
 */
public class LocationPickerDialog extends Dialog
{
	public static final String  TAG                 = "LocationPickerDialog";
	private static final boolean GET_DETAILS_IMMEDIATELY = false;

	/**
	 * Height-to-width ratio used both for the main map request and for the placeholder height; a
	 * width of 600 px gives a height of 396 px.
	 */
	public static final float   MAP_WIDTH_RATIO     = 0.66f;
	
	/**
	 * Theme chosen by the caller. It picks the card style and the logo variant, and it is passed
	 * to the autocomplete adapter and the address entry dialog; the default is the black theme.
	 */
	protected      int         m_iThemeID           = R.style.CLTheme_Black;
	
	/**
	 * Created in the constructor, so it is bound to the Looper of the thread that builds the
	 * dialog. Every background result is posted through it, which means the dialog must be
	 * constructed on the UI thread.
	 */
	protected      Handler     m_handler            = null;
	
	/**
	 * Set by loadLocation when all seven text fields of the location are empty; only an entry that
	 * is not new gets its missing maps fetched there.
	 */
	protected boolean m_bNewEntry = false;
	protected long    m_lTypeID   = 0;

	/**
	 * Handed to the address entry dialog through setShowCompany.
	 */
	protected boolean m_bShowCompany = true;
	
	/**
	 * The location being edited, shared by the views, the autocomplete listeners and the map
	 * loaders. onStop replaces it with a fresh instance after passing it to the listener, so the
	 * listener owns the object it receives.
	 */
	protected LocationInfo m_cLocation = new LocationInfo();
	
	/**
	 * Plain holder for an address, its coordinates and the names of the downloaded images; a
	 * coordinate of exactly 0.0 is treated throughout as not set.
	 */
	public static class LocationInfo
	{
		public String Name        = null;
		public String Company     = null;
		public String Street      = null;
		public String City        = null;
		public String State       = null;
		public String Zip         = null;
		public String Country     = null;
		/**
		 * File name only, relative to App.getStorageLocationLocationPictures, built by
		 * getMapFileName.
		 */
		public String MapFile     = null;
		public String MapFileOther= null; // used for street view
		/**
		 * Type of the image named by MapFile; loadMap changes it only when a main-map download
		 * succeeds, so the type and the file on disk stay in step.
		 */
		public int    MapType     = PlacesAutocomplete.MAPTYPE_ROADMAP;
		public double Longitude   = 0.0;
		public double Latitude    = 0.0;
		/**
		 * Last autocomplete entry chosen; saveToString does not write it and loadFromString does
		 * not touch it.
		 */
		public PlacesAutocomplete.PlacesEntry Entry = null;
		/**
		 * When true, getLocationText never switches to the country format, even with an empty
		 * State; onStart and onStop set it from the addressFormat preference.
		 */
		public boolean ForceUSFormat = false;
		
		/**
		 * Serializes every field except Entry to a JSON string, or returns null if building it
		 * throws. org.json drops a key whose value is null, so null strings are simply absent from
		 * the output, and loadFromString then leaves those fields as they are.
		 */
		public  String saveToString()
		{
			JSONObject cJson = new JSONObject();
			
			try
			{
				cJson.put("Name",       Name);
				cJson.put("Company",    Company);
				cJson.put("Street",     Street);
				cJson.put("City",       City);
				cJson.put("State",      State);
				cJson.put("Zip",        Zip);
				cJson.put("Country",    Country);
				cJson.put("MapFile",    MapFile);
				cJson.put("MapFileOther",    MapFileOther);
				cJson.put("MapType",    MapType);
				cJson.put("Longitude",  Longitude);
				cJson.put("Latitude",   Latitude);
				cJson.put("ForceUSFormat", ForceUSFormat);
				
				return(cJson.toString());
			}
			catch (Exception e)
			{
				Log.e(TAG, "LocationInfo.saveToString()", e);
			}
			
			return(null);
		}
		
		/**
		 * Overwrites only the fields whose keys exist in sJSON, so loading into an object that
		 * already holds data merges into it; call clear first for a clean load. A malformed string
		 * or a wrongly typed value is logged, and fields read before the failure keep their new
		 * values.
		 */
		public void loadFromString(String sJSON)
		{
			try
			{
				JSONObject cJson = new JSONObject(sJSON);
				
				if (cJson.has("Name"))      Name       = cJson.getString("Name");
				if (cJson.has("Company"))   Company    = cJson.getString("Company");
				if (cJson.has("Street"))    Street     = cJson.getString("Street");
				if (cJson.has("City"))      City       = cJson.getString("City");
				if (cJson.has("State"))     State      = cJson.getString("State");
				if (cJson.has("Zip"))       Zip        = cJson.getString("Zip");
				if (cJson.has("Country"))   Country    = cJson.getString("Country");
				if (cJson.has("MapFile"))   MapFile    = cJson.getString("MapFile");
				if (cJson.has("MapFileOther"))  MapFileOther= cJson.getString("MapFileOther");
				if (cJson.has("MapType"))   MapType    = cJson.getInt("MapType");
				if (cJson.has("Longitude")) Longitude  = cJson.getDouble("Longitude");
				if (cJson.has("Latitude"))  Latitude   = cJson.getDouble("Latitude");
				if (cJson.has("ForceUSFormat")) ForceUSFormat = cJson.getBoolean("ForceUSFormat");
			}
			catch (Exception e)
			{
				Log.e(TAG, "LocationInfo.loadFromString()", e);
			}
		}
		
		/**
		 * Same as getLocationText(true), with the company line included.
		 */
		public String getLocationText()          { return(getLocationText(true)); }
		/**
		 * Builds the multi-line address with ClxContacts.createFullAddress and switches to the
		 * country format when State is empty, unless ForceUSFormat is set. When that gives no text
		 * but both coordinates are nonzero, it returns the coordinates in degrees, minutes and
		 * seconds instead; otherwise the empty or null text is returned.
		 */
		public String getLocationText(boolean bCompany)
		{
			String    sState   = State;
			String    sCountry = Country;
			String    sCompany = Company;
			boolean   bUseCountry = false;
			
			if (Utility.isNullOrEmpty(State))
			{
				bUseCountry = true;
			}
			
			if (!bCompany)
				sCompany = null;

			// Example: an empty State with ForceUSFormat false gives true; with ForceUSFormat true
			// the result is false whatever State holds.
			bUseCountry = !ForceUSFormat && bUseCountry;

			String sAddressText = ClxContacts.createFullAddress(sCompany, Street, City, sState, Zip, sCountry, bUseCountry);
			// Example: no address fields, Latitude 10.5 and Longitude 20.25 give the DMS text of
			// those coordinates; with Latitude 0.0 the result stays empty.
			if ((sAddressText==null || sAddressText.length()==0)                     && 
				(this.Latitude != 0 && this.Longitude != 0))
			{
				sAddressText = this.getLatLongString();
			}
			return(sAddressText);
		}
		
		/**
		 * Resets every field, ForceUSFormat included, to the value a new LocationInfo has; the
		 * clear option calls it before loadLocation redraws the dialog.
		 */
		public void clear()
		{
			City        = null;
			Company     = null;
			Country     = null;
			Latitude    = 0.0;
			Longitude   = 0.0;
			MapFile     = null;
			MapFileOther= null;
			MapType     = PlacesAutocomplete.MAPTYPE_ROADMAP;
			Name        = null;
			State       = null;
			Street      = null;
			Zip         = null;
			Entry       = null;
			ForceUSFormat = false;
		}

		/**
		 * GpsLocation takes longitude first, so the arguments are passed as longitude, latitude.
		 */
		public String getLatLongString()
		{
			GpsHelper.GpsLocation cGpsLocation = new GpsHelper.GpsLocation(Longitude, Latitude);
			return(cGpsLocation.getGpsLocationDMS().toString());
		}
	}

	/**
	 * Receives the final location when the dialog stops; bResult is true only when OK was pressed.
	 */
	public static interface LocationPickerDialogListener
	{
		public void onResults(boolean bResult, LocationInfo cLocation);
	}
	
	/**
	 * Reports whether getMaps found coordinates and finished its downloads. It can be called from
	 * a worker thread, so the callers here post their UI work to m_handler.
	 */
	public static interface LocationFillMapListener
	{
		public void onResults(boolean bSuccess, LocationInfo cLocation);
	}
	
	protected LocationPickerDialogListener m_cLocationPickerDialogListener = null;
	/**
	 * Set to true by onOK just before dismiss and reset to false in onStart and onCancel. onStop
	 * reports it, so Back or any other dismissal that skips OK is reported as false.
	 */
	protected boolean                       m_bResult                      = false;
	
	/**
	 * Each constructor creates m_handler, which all later background callbacks rely on.
	 */
	public LocationPickerDialog(Context context)
	{
		super(context);

		m_handler   = new Handler();
	}	
	
	/**
	 * The theme is kept only in m_iThemeID; the Dialog base is built with the plain context.
	 */
	public LocationPickerDialog(Context context, int iTheme)
	{
		super(context);

		m_iThemeID  = iTheme;
		m_handler   = new Handler();
	}	
	
	public LocationPickerDialog(Context context,boolean bCancelable, DialogInterface.OnCancelListener cancelListener)
	{
		super(context, bCancelable, cancelListener);

		m_handler   = new Handler();
	}

    /**
     * Builds the views and wires every listener. A Places session token is created here and
     * cleared in onStop.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        PlacesAutocomplete.createSessionToken();
    	
        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.location_picker);

    	// Applied after setContentView, so the window fills the screen width and takes the height
    	// of its content.
    	getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    	
        findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener()
        {
    		@Override
    		public void onClick(View v)
    		{
    			onOK();
    		}
        });
        
        findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener()
        {
    		@Override
    		public void onClick(View v)
    		{
    			onCancel();
    		}
        });
        
        findViewById(R.id.buttonCurrent).setOnClickListener(new View.OnClickListener()
        {
    		@Override
    		public void onClick(View v)
    		{
    			onCurrentLocation();
    		}
        });

        // Address autocomplete on the name field
        setupAddressAutocomplete((AutoCompleteTextView)findViewById(R.id.editTextName));

		// Start search on the keyboard search action
		TextView.OnEditorActionListener onEditor = new TextView.OnEditorActionListener()
		{
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		    {
		    	// Every other editor action is consumed as well, since true is returned for all of
		    	// them.
		    	if (actionId==EditorInfo.IME_ACTION_SEARCH)
		    	{
		    		// A manual search gets past the search-while-typing preference in
		    		// getAutocomplete but still has to pass the quota check.
		    		startSearch(true);
		    	}

		        return true;
		    }
		};

		findViewById(R.id.imageSearch).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startSearch(true);
			}
		});

		((AutoCompleteTextView)findViewById(R.id.editTextName)).setOnEditorActionListener(onEditor);

    	updateLogo();

      	// Pick the card style matching the dialog theme
      	int iCardStyle = R.style.CLThemeCard_Black;
      	// All four white theme variants map to the white card style; every other theme uses the
      	// black one.
      	if (   m_iThemeID == R.style.CLTheme_White        || 
      		   m_iThemeID == R.style.CLTheme_White_Dialog || 
      		   m_iThemeID == R.style.CLThemeCard_White    ||
      		   m_iThemeID == R.style.CLThemeCard_White_Dialog) 
      	{
      		iCardStyle = R.style.CLThemeCard_White;
      	}
      	
      	((CardRelativeLayout)findViewById(R.id.cardLayoutLocation)).setCardTheme(iCardStyle);
      	((CardTextView)findViewById(R.id.textViewLocationFirstLine)).setCardTheme(iCardStyle);
      	((CardTextView)findViewById(R.id.textViewLocationOtherLines)).setCardTheme(iCardStyle);
      	((CardTextView)findViewById(R.id.textViewNoLocation)).setCardTheme(iCardStyle);
      	((CardTextView)findViewById(R.id.textViewFiller1)).setCardTheme(iCardStyle);
      	((CardTextView)findViewById(R.id.textViewFiller2)).setCardTheme(iCardStyle);
        
        findViewById(R.id.cardLayoutLocation).setOnClickListener(new View.OnClickListener()
        {
    		@Override
    		public void onClick(View v)
    		{
    			showAddressEntryDialog();
    		}
        });
        
        findViewById(R.id.cardLayoutLocation).setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				onLongClickCardLayoutLocation();
				
				return(true);
			}
		});
        
        ((RadioButton)findViewById(R.id.radioButtonMapRoad)).setChecked(true);

        ((RadioGroup)findViewById(R.id.radioGroupMap)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
        	@Override
        	public void onCheckedChanged(RadioGroup group, int checkedId)
        	{
        		// Comparing with the stored MapType skips a download when the checked button
        		// already matches the map on file, for example when loadLocation checks the button
        		// for the saved type.
        		int iMapID = radioMapIDToMapID(checkedId);

        		if (iMapID != m_cLocation.MapType)
        			loadMap(iMapID, 0);
			}
		});

        findViewById(R.id.relativeLayoutThumbnail).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onThumbnailClicked();
			}
		});
        
        findViewById(R.id.imageViewMap).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onMapClicked();
			}
		});

        BaseActivity.updateAllFonts((RelativeLayout)findViewById(R.id.relativeLayoutMain));
        
        // Set title bar color
        findViewById(R.id.linearLayoutTitle).setBackgroundColor(App.Colors.ColorDejaBlue);
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        
        // A value of 1 for the addressFormat preference forces the US-style address text for the
        // location about to be shown.
        if (App.getPrefLong(getContext(), "addressFormat", 0) == 1) m_cLocation.ForceUSFormat = true;
        
    	// Loads whatever setLocation supplied, or the fresh instance the previous onStop left
    	// behind.
    	loadLocation(m_cLocation);

    	// Setup focus
        findViewById(R.id.editTextName).requestFocus();
        App.showKeyboard(getContext(), getWindow(), true);
    	
        // Reset after loading, so a reused dialog counts as not accepted until OK is pressed
        // again.
        m_bResult = false;
    }
    
	@Override
    protected void onStop()
    {
		super.onStop();
		
		// Without a listener the location object is kept, and the next showing starts from the
		// same data.
		if (m_cLocationPickerDialogListener != null)
		{
			// Return location and whether the user accepted it
			m_cLocationPickerDialogListener.onResults(m_bResult, this.m_cLocation);
			
        	m_cLocation = new LocationInfo(); // Start over with a fresh location for the next use
        	
        	// Reapplied because the new instance starts with ForceUSFormat false.
        	if (App.getPrefLong(getContext(), "addressFormat", 0) == 1) m_cLocation.ForceUSFormat = true;
		}
		
		PlacesAutocomplete.clearSessionToken();
    }
	
	public void setLocationPickerDialogListener(LocationPickerDialogListener listener) { m_cLocationPickerDialogListener=listener; }

	/******************************************************************************************
	 * Sets the location info
	 * 
	 * @param location Pointer to the location info that we will use as a template
	 ******************************************************************************************/
	public void setLocation(LocationInfo location) {
		// Stored by reference, so the dialog edits the caller's object directly; onStart then
		// loads it into the views.
		m_cLocation = location;
	}
    
    /**
     * Marks the result as accepted before dismiss, because dismiss leads to onStop, which reports
     * m_bResult.
     */
    protected void onOK()
    {
    	m_bResult = true;
    	
    	saveLocation();
    	dismiss();
    }
    
    /**
     * Empty in this class; onOK and showAddressEntryDialog call it before they hand back or read
     * m_cLocation.
     */
    protected void saveLocation()
    {
    }

    protected void onCancel()
    {
    	m_bResult = false;
    	dismiss();
    }

    /**
     * Attaches the adapter, a three-character threshold, the typing watcher and the item click
     * handler to the name field; a null field is left unchanged.
     */
    protected void setupAddressAutocomplete(AutoCompleteTextView cEdit) 
    {
    	// Fill drop-down
    	Handler handler = new Handler();
    
    	if (cEdit != null)
    	{
    		// The value 8 becomes the adapter's StartField, which is later passed to
    		// fillDetailsFromTerms for Places results.
    		cEdit.setAdapter(new AutocompleteAddressArrayAdapter(getContext(), m_iThemeID, 8));
    		// Three characters, the same minimum length the text watcher checks before it
    		// searches.
    		cEdit.setThreshold(3);

    		// The watcher gets its own Handler, created just above on the thread running onCreate,
    		// for its throttling runnable.
    		cEdit.addTextChangedListener(new AutocompleteAddressTextWatcher(getContext(), cEdit, handler));
    		cEdit.setOnItemClickListener(new AutocompleteAddressItemClickListener(cEdit));
    	}
    }
    
    /**
     * One row of the suggestion list: the query that produced it, the entry, and a flag that
     * getAutocomplete sets for its DJO and native sources and that updateDetails uses to choose a
     * second lookup.
     */
    public static class AddressAutocompleteInfo 
    {
    	public String                        Query   = null;
    	public PlacesAutocomplete.PlacesEntry Results = null;
    	public boolean                       FromDJO = false;
    	
    	public AddressAutocompleteInfo()
    	{
    		Query   = null;
    		Results = null;
    		FromDJO = false;
    	}
    	
    	/**
    	 * Leaves FromDJO false; getAutocomplete uses this form for Places and coordinate entries.
    	 */
    	public AddressAutocompleteInfo(String sQuery, PlacesAutocomplete.PlacesEntry cResults)
    	{
    		Query   = sQuery;
    		Results = cResults;
    	}    	

    	public AddressAutocompleteInfo(String sQuery, PlacesAutocomplete.PlacesEntry cResults, boolean bFromDJO)
    	{
    		Query   = sQuery;
    		Results = cResults;
    		FromDJO = bFromDJO;
    	}    	

    	/**
    	 * Text the AutoCompleteTextView uses for a row: the first element Results holds when it
    	 * has any, then the formatted address, then the name, or else an empty string.
    	 */
    	@Override
    	public String toString()
    	{
    		// First result, then formatted address, then name
    		if      (Results != null && Results.size() > 0)                                        return(Results.get(0));
    		else if (Results.DetailFormattedAddress != null && Results.DetailFormattedAddress.length() > 0) return(Results.DetailFormattedAddress);
    		else if (Results.DetailName             != null && Results.DetailName.length()             > 0) return(Results.DetailName);
    		else                                                                                 return("");
    	}
    	
        /**
         * Equal when it is the same object, or when both Results compare equal with
         * PlacesEntry.equals. The query and FromDJO are ignored, so the same place found by two
         * searches counts as one.
         */
        @Override 
        public boolean equals(Object o) 
        {
            boolean bEquals = super.equals(o);

            // Add our own compare if not this specific object
            if (bEquals == false)
            {
            	if (o instanceof AddressAutocompleteInfo)
            	{
            		AddressAutocompleteInfo entryCompare = (AddressAutocompleteInfo)o;
            		if (Results.equals(entryCompare.Results)) return(true);
            	}
            }
            
            return(bEquals);
        }
    }
    
    /**
     * Suggestion list for the name field. Its Filter passes m_array through unchanged, so the
     * drop-down shows exactly what getAutocomplete last stored, not a subset chosen by the typed
     * text.
     */
    public class AutocompleteAddressArrayAdapter extends BaseAdapter implements Filterable 
    {
	    public Filter      				m_filter   = null;
	    public ArrayList<AddressAutocompleteInfo>        m_array = new ArrayList<>();
	    /**
	     * Set by clear and read by the text watcher. The next text change after a clear cancels
	     * any pending search instead of restarting it, and the watcher then resets the flag.
	     */
	    protected boolean  	 			m_bWasCleared = false;
    	protected Context  				m_cContext = null;
    	protected int      				m_iThemeID = 0;

	    /**
	     * Start field passed to fillDetailsFromTerms for Places results that have no fetched
	     * details.
	     */
	    public  int    StartField   = 8;
	    /**
	     * All four source flags are set to true at the start of every getAutocomplete run, so
	     * their initial false values have no effect once a search has started.
	     */
	    boolean IncludeDJO   = false;
	    boolean IncludeNative= false;
	    boolean IncludePlaces= false;
	    boolean IncludeGPSLocations= false;

	    private long LocationSearchMode = 0; // 1 = search while typing, otherwise only on manual search
	    
	    public AutocompleteAddressArrayAdapter(Context context, int iThemeID, int iStartField)
	    {
	    	m_cContext  = context;
	    	m_iThemeID  = iThemeID;
	    	StartField  = iStartField;
	    	
	    	// Read once when the adapter is built, so a change to the preference takes effect with
	    	// the next dialog.
	    	LocationSearchMode = App.getPrefLong(context, "locationSearch");

	    	m_filter = new Filter() 
	        {
	            // Runs on the Filter's worker thread and reports m_array as it is, so typing never
	            // narrows the list by itself.
	            protected FilterResults performFiltering(CharSequence constraint) 
	            {
	                FilterResults fresults = new Filter.FilterResults();
	                
	                fresults.count  = m_array.size();
	                fresults.values = m_array;
	                
	                return fresults;
	            }

	            protected void publishResults(CharSequence constraint, FilterResults results) 
	            {
	            	// The results are always m_array, only refresh
	                notifyDataSetChanged();
	            }
	        };
	    }

	    @Override
	    public Filter getFilter() 
	    {
	        return(m_filter);
	    }
	
	    @Override
	    public int getCount() 
	    {
	        return(m_array.size());
	    }
	
	    @Override
	    public AddressAutocompleteInfo getItem(int pos) 
	    {
	        return(m_array.get(pos));
	    }
	
	    @Override
	    public long getItemId(int pos) 
	    {
	        return(pos);
	    }
	
	    /**
	     * Lays out up to three lines for a row, built in this order: the company name when the
	     * entry is a company, the street, then city, state and postal code joined by spaces, then
	     * the country. Example: street '1 Main St', city 'Springfield', state 'IL', zip '62701'
	     * and country 'USA' give '1 Main St', 'Springfield IL 62701' and 'USA'. The name and then
	     * the formatted address are fallbacks used only while the list is still empty.
	     */
	    @Override
	    public View getView(int pos, View v, ViewGroup parent) 
	    {
	    	ArrayList<String> arrayLines = new ArrayList<String>();
	    	AddressAutocompleteInfo   cItem = getItem(pos);                       

    		// Reuses the recycled row when the list passes one in; otherwise a new row is
    		// inflated.
    		if(v == null) 
    		{
    			v = View.inflate(m_cContext, R.layout.location_list_item, null);
    		}

	        TextView name    = (TextView)v.findViewById(R.id.textViewLine1);
	        TextView details = (TextView)v.findViewById(R.id.textViewLine2);
	        TextView line3   = (TextView)v.findViewById(R.id.textViewLine3);
	        
	        // If there is a company, show the company at the top
	        if (cItem.Results.isCompany() && !Utility.isNullOrEmpty(cItem.Results.DetailName))
	        {
	        	arrayLines.add(cItem.Results.DetailName);
	        }

	        String sAddress = "";
	        String sSpace   = " ";

	        if (!Utility.isNullOrEmpty(cItem.Results.DetailStreet))
	        {
			    arrayLines.add(cItem.Results.DetailStreet);
	        }
	        
	        // City, State Postal Code
	        if (!Utility.isNullOrEmpty(cItem.Results.DetailCity))
	        {
			    if (sAddress.length()>0) sAddress += sSpace; 
			    sAddress += cItem.Results.DetailCity;
			}

	        if (!Utility.isNullOrEmpty(cItem.Results.DetailState))
	        {
			    if (sAddress.length()>0) sAddress += sSpace; 
			    sAddress += cItem.Results.DetailState;
	        }

	        if (!Utility.isNullOrEmpty(cItem.Results.DetailPostalCode))
	        {
			    if (sAddress.length()>0) sAddress += sSpace; 
			    sAddress += cItem.Results.DetailPostalCode;
	        }

	        if (sAddress.length()>0)
	        {
				arrayLines.add(sAddress);
	        }
	        
	        // Country
	        if ((arrayLines.size() == 0 || !Utility.isNullOrEmpty(cItem.Results.DetailState)) && 
	        	!Utility.isNullOrEmpty(cItem.Results.DetailCountry))
	        {
			    // Country is added only when nothing else was found or a state is present; city
			    // 'Paris' with no state and country 'France' therefore shows just 'Paris'.
			    arrayLines.add(cItem.Results.DetailCountry);
	        }
	        
	        // For place location get the place name
	        if (arrayLines.size() == 0 && !Utility.isNullOrEmpty(cItem.Results.DetailName))
	        {
	        	arrayLines.add(cItem.Results.DetailName);
	        }
	        
	        // We don't have enough information, show the formatted address
	        if (arrayLines.size() == 0 && !Utility.isNullOrEmpty(cItem.Results.DetailFormattedAddress))
	        {
	        	arrayLines.add(cItem.Results.DetailFormattedAddress);
	        }
	        
	        // Lines beyond the third are dropped, and unused text views are set to GONE so the row
	        // shrinks to fit.
	        if (arrayLines.size() > 0) name.setText(arrayLines.get(0));
	        else                       name.setText("");

	        if (arrayLines.size() > 1) 
	        {
		        details.setText(arrayLines.get(1));
		        details.setVisibility(View.VISIBLE);
	        }
	        else
	        {
	        	details.setVisibility(View.GONE);
	        }

	        if (arrayLines.size() > 2) 
	        {
		        line3.setText(arrayLines.get(2));
		        line3.setVisibility(View.VISIBLE);
		    }
		    else
		    {
		    	line3.setVisibility(View.GONE);
		    }
	        
	        return(v);
	    }
	    
	    /**
	     * Empties the list without notifying. The flag marks the clear for the text watcher;
	     * getAutocomplete resets it right after its own internal clear.
	     */
	    public void clear()
	    {
	    	m_array.clear();
	    	m_bWasCleared = true;
	    }
	    
	    // Return true if we already have an autocomplete entry for this item
	    public boolean isEntry(AddressAutocompleteInfo cEntry)
	    {
	    	// Linear scan with AddressAutocompleteInfo.equals, so its cost grows with the length
	    	// of the list.
	    	Iterator<AddressAutocompleteInfo> iterator = m_array.iterator();	    	
	    	while (iterator.hasNext()) 
	    	{
	    		AddressAutocompleteInfo result = iterator.next();

	    		if (result.equals(cEntry)) return(true);
	    	}
	    	
	    	return(false);
	    }
	    
	    // Return true if we already have an autocomplete entry for this item
	    public boolean isEntry(PlacesAutocomplete.PlacesEntry cEntry)
	    {
	    	// Compares each stored Results with PlacesEntry.equals; getAutocomplete uses this
	    	// check to skip a place already added from an earlier source.
	    	Iterator<AddressAutocompleteInfo> iterator = m_array.iterator();	    	
	    	while (iterator.hasNext()) 
	    	{
	    		AddressAutocompleteInfo result = iterator.next();

	    		if (result.Results.equals(cEntry)) return(true);
	    	}
	    	
	    	return(false);
	    }
	    
	    /**
	     * Adds without a duplicate check or a notification; callers check isEntry first and call
	     * notifyDataSetChanged once they are done.
	     */
	    public void add(AddressAutocompleteInfo cEntry)
	    {
	    	m_array.add(cEntry);
	    }
	    
	    /**
	     * Short form used by the text watcher: no completion callback, no detail download and no
	     * forcing, so it does nothing unless the locationSearch preference is 1.
	     */
	    public void getAutocomplete(String sAddress, String sCountry)
	    {
	    	getAutocomplete(sAddress, sCountry, null, false, false);
	    }
	    
	    /**
	     * Returns at once, without running cRunnableOnDone, when the call is not forced and
	     * search-while-typing is off, or when the Places quota check fails. Otherwise a worker
	     * thread queries each source, and one runnable posted to m_handler rebuilds m_array on the
	     * UI thread in a fixed order: DJO, native, Places, then parsed coordinates, skipping
	     * entries equal to one already present. With bDownloadDetails and a non-empty Places list,
	     * each Places entry first gets getDetails through a ThreadRunner, and the rebuild is
	     * posted once that finishes.
	     */
	    public void getAutocomplete(String sAddress, String sCountry, Runnable cRunnableOnDone, boolean bDownloadDetails, boolean bForceCostedApiCall)
	    {
	    	if (!bForceCostedApiCall && LocationSearchMode!=1) return;
	        if (!PlacesAutocomplete.checkPlacesAPIQuota(getContext(), true)) return; // Show Toast for quota exceed
	    	
	    	new Thread()
	    	{
	    		@Override
	    		public void run()
	    		{
	            	ArrayList<PlacesAutocomplete.PlacesEntry> arrayResults          = null;
	            	ArrayList<PlacesAutocomplete.PlacesEntry> arrayResultsNative    = null;
	            	ArrayList<PlacesAutocomplete.PlacesEntry> arrayResultsDJO       = null;
	            	ArrayList<PlacesAutocomplete.PlacesEntry> arrayResultsGPSLocation = null;
	    			double                                   dLocationBiasFromLatitude  = 0;
	    			double                                   dLocationBiasFromLongitude = 0;
	            	
	    			// The current location biases the Places query when either coordinate is
	    			// nonzero; otherwise 0 and 0 are passed.
	    			if (m_cLocation != null && (m_cLocation.Longitude != 0 || m_cLocation.Latitude != 0))
	    			{
	    				dLocationBiasFromLongitude = m_cLocation.Longitude;
	    				dLocationBiasFromLatitude  = m_cLocation.Latitude;
	    			}
	            	
	    			IncludeDJO    = true;
	    			IncludeNative = true;
	    			IncludePlaces = true;
	    			IncludeGPSLocations = true;
	    			
	            	// Gather results from each source
	    			if (IncludeDJO)        arrayResultsDJO    = PlacesAutocomplete.getAutocompleteFromDJO(getContext(), sAddress);
	    			if (IncludeNative)     arrayResultsNative = PlacesAutocomplete.getAutocompleteFromNative(getContext(), sAddress);
	    			// The query also carries the country of the current location and the
	    			// bForceCostedApiCall flag.
	    			if (IncludePlaces)     arrayResults       = PlacesAutocomplete.getAutocomplete(getContext(), sAddress, dLocationBiasFromLongitude, dLocationBiasFromLatitude, 5000, PlacesAutocomplete.AUTOCOMPLETETYPE_NONE, sCountry, bForceCostedApiCall);
	            	// With Google as the map source, results whose formatted address does not
	            	// contain the query, compared in upper case, are removed, while results with
	            	// no formatted address stay. The loop walks backwards so a removal does not
	            	// shift the items still to be checked. Example: the query 'main st' keeps '12
	            	// Main St, Town' and drops 'Maine Street'.
	            	if (arrayResults != null && PlacesAutocomplete.MAPSOURCE == PlacesAutocomplete.MAPSOURCE_GOOGLE)
	            	{
	            		// Drop entries whose address does not contain the search text
	            		for (int iIndex = arrayResults.size()-1; iIndex >= 0; iIndex--)
	            		{
	            			PlacesAutocomplete.PlacesEntry entry = arrayResults.get(iIndex);
	            			if (entry.DetailFormattedAddress != null && entry.DetailFormattedAddress.toUpperCase().indexOf(sAddress.toUpperCase()) < 0)
	            			{
	            				arrayResults.remove(iIndex);
	            			}
	            		}
	            	}
	            	// Usage is counted each time this thread runs, even when the Places call
	            	// returned nothing.
	            	if (IncludePlaces) PlacesAutocomplete.updatePlacesAPIUsage(getContext());
	            	
	            	// Typed coordinates become entries: one from the decimal parse and one from
	            	// the degrees-minutes-seconds parse, each added only when its parse succeeds,
	            	// so this list can hold zero, one or two entries.
	            	if (IncludeGPSLocations && GpsHelper.isGpsString(sAddress))
	            	{
		                // Try to parse gps string
		                GpsHelper.GpsLocation             cLocation      = GpsHelper.GpsLocation.parseLocation(sAddress);
		                GpsHelper.GpsLocationDMS          cLocationDMS   = GpsHelper.GpsLocationDMS.parseLocation(sAddress);
		                PlacesAutocomplete.PlacesEntry     cEntryLocation = null;
		                PlacesAutocomplete.PlacesEntry     cEntryDMS      = null;
		                arrayResultsGPSLocation                           = new ArrayList<>();

		                // Set Decimal Location and LocationDMS (Degrees)
		                if (cLocation != null)
		                {
		                	cEntryLocation                = new PlacesAutocomplete.PlacesEntry();
		                    cEntryLocation.DetailLongitude = cLocation.Longitude;
		                    cEntryLocation.DetailLatitude  = cLocation.Latitude;
		                    cEntryLocation.DetailName      = cLocation.toString();

		                    arrayResultsGPSLocation.add(cEntryLocation);
	                	}

		                if (cLocationDMS != null)
		                {
		                    // The DMS form is converted to decimal, so both entries carry plain
		                    // latitude and longitude.
		                    cLocation                     = cLocationDMS.getGpsLocation();
	                    
		                	cEntryDMS                     = new PlacesAutocomplete.PlacesEntry();
		                    cEntryDMS.DetailLongitude      = cLocation.Longitude;
		                    cEntryDMS.DetailLatitude       = cLocation.Latitude;
		                    cEntryDMS.DetailName           = cLocationDMS.toString();

		                    arrayResultsGPSLocation.add(cEntryDMS);
		                }
	            	}
            	
            	// Final copies, so the runnable posted below can capture them.
            	final ArrayList<PlacesAutocomplete.PlacesEntry> arrayResultsFinal          = arrayResults;
            	final ArrayList<PlacesAutocomplete.PlacesEntry> arrayResultsFinalNative    = arrayResultsNative;
            	final ArrayList<PlacesAutocomplete.PlacesEntry> arrayResultsFinalDJO       = arrayResultsDJO;
            	final ArrayList<PlacesAutocomplete.PlacesEntry> arrayResultsFinalGPSLocation = arrayResultsGPSLocation;
            	final String                                   sFinalAddress              = sAddress;

            	Runnable cRunnableUpdateDataList = new Runnable() 
            	{
            	    public void run() 
            	    {
		    	    	// clear sets m_bWasCleared, which should mark only clears the user asked
		    	    	// for, so it is reset right away.
		    	    	clear();
		    	    	m_bWasCleared = false; // Not a user clear, reset the flag
				    	
		    	    	if (IncludeDJO && arrayResultsFinalDJO != null)
		    	    	{
		    	    		for (int iIndex = 0, iCount = arrayResultsFinalDJO.size(); iIndex < iCount; iIndex++)
		    	    		{
		    	    			// Iterate forward to keep the order
					    	    if (!isEntry(arrayResultsFinalDJO.get(iIndex)))
					    	    {
					    	    	// Native entries below are also created with FromDJO true, so
					    	    	// updateDetails can try a Places lookup for them as well.
					    	    	add(new AddressAutocompleteInfo(sFinalAddress, arrayResultsFinalDJO.get(iIndex), true));
					    	    }
		    	    		}
		    	    	}
		    	    	
		    	    	if (IncludeNative && arrayResultsFinalNative != null)
		    	    	{
		    	    		for (int iIndex = 0, iCount = arrayResultsFinalNative.size(); iIndex < iCount; iIndex++)
		    	    		{
					    	    if (!isEntry(arrayResultsFinalNative.get(iIndex)))
					    	    {
					    	    	add(new AddressAutocompleteInfo(sFinalAddress, arrayResultsFinalNative.get(iIndex), true));
					    	    }
		    	    		}
		    	    	}

		    	    	if (IncludePlaces && arrayResultsFinal != null)
		    	    	{
		    	    		// Fill details from the terms for entries without details
		    	    		for (int iIndex = 0, iCount = arrayResultsFinal.size(); iIndex < iCount; iIndex++)
		    	    		{
					    	    // Places entries without fetched details get their fields filled
					    	    // from the returned terms, starting at StartField, before they are
					    	    // added to the list.
					    	    if (!arrayResultsFinal.get(iIndex).m_bRetrievedDetails) arrayResultsFinal.get(iIndex).fillDetailsFromTerms(StartField);
		    	    		}
		    	    		
		    	    		for (int iIndex = 0, iCount = arrayResultsFinal.size(); iIndex < iCount; iIndex++)
		    	    		{
					    	    if (!isEntry(arrayResultsFinal.get(iIndex)))
					    	    {
					    	    	add(new AddressAutocompleteInfo(sFinalAddress, arrayResultsFinal.get(iIndex)));
					    	    }
		    	    		}
		    	    	}
		    	    	
		    	    	if (IncludeGPSLocations && arrayResultsFinalGPSLocation != null)
		    	    	{
		    	    		for (int i = 0, iCount = arrayResultsFinalGPSLocation.size(); i < iCount; i++)
		    	    		{
					    	    if (!isEntry(arrayResultsFinalGPSLocation.get(i)))
					    	    {
					    	    	add(new AddressAutocompleteInfo(sFinalAddress, arrayResultsFinalGPSLocation.get(i)));
					    	    }
		    	    		}
		    	    	}
					    
		    	    	// One notification once all sources are merged; cRunnableOnDone then runs,
		    	    	// and for startSearch it opens the drop-down.
		    	    	notifyDataSetChanged();

		    	    	if (cRunnableOnDone != null) cRunnableOnDone.run();
            	    }
            	};

            	// When every source returned null nothing is posted, so the old list stays and
            	// cRunnableOnDone is never called.
            	if (arrayResultsFinal    == null && arrayResultsFinalNative    == null && arrayResultsFinalDJO    == null && 
            		arrayResultsFinalGPSLocation == null) 
            	{
            		// No result, just quit
            	}
            	else                                            
            	{
            		// Per-entry details are fetched only for Places results, and only when the
            		// caller asked for them.
            		if (arrayResultsFinal != null && arrayResultsFinal.size() > 0 && bDownloadDetails)
            		{
	                	ThreadRunner cThreadRunner = new ThreadRunner(m_handler);
	                	
	                	for (final PlacesAutocomplete.PlacesEntry entry : arrayResultsFinal)
	                	{
		                	Runnable cAutocompleteRunnable = new Runnable()
		    		    	{
		    		    		public void run() 
		    		    		{ 
		    			        	entry.getDetails(getContext());
		    		    	    }
		    		    	};
		    		    	
		    		    	cThreadRunner.addRunnable(cAutocompleteRunnable);
	                	}
	                	
		    	    	cThreadRunner.setThreadRunnerListener(new ThreadRunner.ThreadRunnerListener() 
		    	    	{
							@Override public void onStartRunnable(ThreadRunner cThreadRunner, Runnable cRunnable)
							{
							}
	
							@Override public void onEndRunnable(ThreadRunner cThreadRunner, Runnable cRunnable)
							{
							}
	
							@Override public void onCompleted(ThreadRunner cThreadRunner)
							{
					        	// The list is rebuilt only after every detail lookup has finished.
					        	m_handler.post(cRunnableUpdateDataList);
							}
		    	    	});
		    	    	
		    	    	cThreadRunner.start();
            		}
            		else
            		{
            			// Without detail downloads the rebuild is posted right away.
            			m_handler.post(cRunnableUpdateDataList);
            		}
				}
        	}
    	}.start();
	    }
    }

    /**
     * Handles a tap on a suggestion: fills missing fields from the terms, then copies the entry
     * into m_cLocation.
     */
    public class AutocompleteAddressItemClickListener implements AdapterView.OnItemClickListener 
    {
        protected AddressAutocompleteInfo m_entrySelected = null;
        public    AutoCompleteTextView AutoCompleteView = null;
        
        public AutocompleteAddressItemClickListener(AutoCompleteTextView cAutoCompleteView)
        {
        	AutoCompleteView        = cAutoCompleteView;
        }
        
        public void onItemClick(AdapterView<?> av, View v, int pos, long id) 
        {
	    	AutocompleteAddressArrayAdapter adapter         = (AutocompleteAddressArrayAdapter)av.getAdapter();
	    	
	    	AddressAutocompleteInfo cEntry = adapter.getItem(pos);
	    	// 8 is the same start field the adapter is built with in setupAddressAutocomplete.
	    	if (!cEntry.Results.m_bRetrievedDetails) cEntry.Results.fillDetailsFromTerms(8);
	    	
	    	updateEditViews(cEntry);
        }
        
        /**
         * Copies the entry into m_cLocation, updates the search text and the location card, then
         * either fetches missing details or loads the map. An entry without a street counts as an
         * area: the name is dropped, the search text is emptied and a note tells the user which
         * area later searches fall within. updateDetails calls this method again once details
         * arrive.
         */
        protected void updateEditViews(final AddressAutocompleteInfo cEntry)
        {
        	// Decided from the street alone, before any copying. Below, Company becomes the name
        	// for company entries and null for any other, replacing whatever m_cLocation held.
        	boolean bClearName = cEntry.Results.DetailStreet==null || cEntry.Results.DetailStreet.length()==0;
        	
        	m_cLocation.Longitude   = cEntry.Results.DetailLongitude;
        	m_cLocation.Latitude    = cEntry.Results.DetailLatitude;
        	m_cLocation.Street      = cEntry.Results.DetailStreet;
        	m_cLocation.City        = cEntry.Results.DetailCity;
        	m_cLocation.State       = cEntry.Results.DetailState;
        	m_cLocation.Country     = cEntry.Results.DetailCountry;
        	m_cLocation.Zip         = cEntry.Results.DetailPostalCode;
        	
        	// Without a street the entry is an area, so clear the name
        	if (bClearName) 
        		m_cLocation.Name = null;
        	else
                m_cLocation.Name = cEntry.Results.DetailName;
        	
        	// Detect if this is a business and store it
        	if (cEntry.Results.isCompany()) m_cLocation.Company = m_cLocation.Name;
        	else                            m_cLocation.Company = null;
        	
        	m_cLocation.Entry = cEntry.Results;
				
			// Area only: clear the search text and tell the user which area is searched
        	if (bClearName)
			{
		        AutoCompleteView.setText("");
		        
				String sSearching  = getContext().getString(R.string.now_searching_within_x);
				
				String sArea = null;
				// The area in the note is the first non-empty value of city, state, postal code
				// and country; with none of them set, no note is shown.
				if      (!Utility.isNullOrEmpty(m_cLocation.City))    sArea = m_cLocation.City;
				else if (!Utility.isNullOrEmpty(m_cLocation.State))   sArea = m_cLocation.State;
				else if (!Utility.isNullOrEmpty(m_cLocation.Zip))     sArea = m_cLocation.Zip;
				else if (!Utility.isNullOrEmpty(m_cLocation.Country)) sArea = m_cLocation.Country;
				
				if (sArea != null)
				{
					sSearching = Utility.getString(sSearching, sArea);
					showSearchToast(sSearching);
				}
			}
        	else                               
        	{
		        // Only the first line of the full address text, cut at the first newline and
		        // trimmed, goes back into the field.
		        String sSearch = m_cLocation.getLocationText();
        	
		        if (sSearch != null && sSearch.length()>0)
				{
					int iStreetIndex = sSearch.indexOf("\n");
					if (iStreetIndex >= 0)
					{
						sSearch = sSearch.substring(0, iStreetIndex).trim();
						AutoCompleteView.setText(sSearch);
					}
					else
					{
						AutoCompleteView.setText(sSearch);
					}
				}
        	}
        	
        	setLocationText(m_cLocation);
        	
        	// Posted, so it runs after the current event has been handled: it closes the drop-down
        	// and moves the cursor to the end of the new text.
        	m_handler.post(new Runnable() 
		    {
    			public void run() 
    			{
    	        	// Hide dropdown after edit text
    		    	AutoCompleteView.dismissDropDown();
    		    	AutoCompleteView.setSelection(AutoCompleteView.getText().length());
    		    	
    		    	// Only entries with a street call App.showKeyboard with false here; after an
    		    	// area pick the keyboard is left as it is.
    		    	if (!bClearName) App.showKeyboard(getContext(), getWindow(), false);
    			}
		    });
    		
    		// Fill details if they are not already filled
        	if ((cEntry.Results.DetailPostalCode == null || cEntry.Results.DetailPostalCode.length()==0 || cEntry.Results.DetailLatitude == 0.0 || cEntry.Results.DetailLongitude == 0.0) && !cEntry.Results.m_bRetrievedDetails)
        	{
	        	// Details are fetched when the postal code is empty or either coordinate is
	        	// exactly 0.0, unless they were already retrieved; otherwise the map loads
	        	// straight away.
	        	updateDetails(cEntry);
        	}
        	else
        	{
        		loadMap();
        	}
        }
        
        /**
         * Runs the lookup on a new thread and posts the UI work back. When every path fails
         * nothing is posted, and the dialog keeps the partial data it already shows.
         */
        protected void updateDetails(final AddressAutocompleteInfo cEntry)
        {
	    	Thread cDetailsThread = new Thread()
	    	{
	    		public void run()
	    		{
	    			// First choice: the entry's own detail lookup.
	    			if (cEntry.Results.getDetails(getContext()))
	    			{
			        	m_handler.post(new Runnable() 
			    	    {
			        	    public void run() 
			        	    {
			        	    	updateEditViews(cEntry);
			        	    	Log.d(TAG, "updateDetails() retrieving map");
					    		loadMap();
			        	    }
			    		});
	    			}
	    			else if (cEntry.FromDJO == true)
	    			{
	    				// DJO entries may lack details, if so look them up through PlacesAutocomplete
	    				if (Utility.isNullOrEmpty(cEntry.Results.DetailCity) || Utility.isNullOrEmpty(cEntry.Results.DetailPostalCode) || cEntry.Results.DetailLongitude==0.0 || cEntry.Results.DetailLatitude==0.0)
	    				{
	    					// Second choice, for entries flagged FromDJO that still lack a city, a
	    					// postal code or a coordinate: search Places by the formatted address,
	    					// put the name in front when the address lacks it, and copy the first
	    					// result's details.
	    					String sSearch = cEntry.Results.DetailFormattedAddress;
	    					// Put the name in front if the address does not contain it
	    					if (!Utility.isNullOrEmpty(cEntry.Results.DetailName) && !Utility.isNullOrEmpty(sSearch) && sSearch.indexOf(cEntry.Results.DetailName) < 0) sSearch = cEntry.Results.DetailName + ", " + sSearch;
		
	    					ArrayList<PlacesAutocomplete.PlacesEntry> arrayResults = PlacesAutocomplete.getAutocomplete(getContext(), sSearch);
	    					if (arrayResults!=null && arrayResults.size() > 0)
	    					{
		    					if (arrayResults.get(0).getDetails(getContext()))
		    					{
		    						cEntry.Results.DetailName       = arrayResults.get(0).DetailName;
		    						cEntry.Results.DetailStreet     = arrayResults.get(0).DetailStreet;
		    						cEntry.Results.DetailCity       = arrayResults.get(0).DetailCity;
		    						cEntry.Results.DetailState      = arrayResults.get(0).DetailState;
		    						cEntry.Results.DetailPostalCode = arrayResults.get(0).DetailPostalCode;
		    						cEntry.Results.DetailCountry    = arrayResults.get(0).DetailCountry;
		    						cEntry.Results.DetailLongitude  = arrayResults.get(0).DetailLongitude;
		    						cEntry.Results.DetailLatitude   = arrayResults.get(0).DetailLatitude;
		    						cEntry.Results.ReferenceKey     = arrayResults.get(0).ReferenceKey;
		    						// Marking the entry as retrieved makes the posted
		    						// updateEditViews take the loadMap branch instead of calling
		    						// updateDetails again.
		    						cEntry.Results.m_bRetrievedDetails     = true;
		    						
						        	m_handler.post(new Runnable() 
						    	    {
						        	    public void run() 
						        	    {
						        	    	updateEditViews(cEntry);
						        	    	Log.d(TAG, "updateDetails() retrieving map(2)");
								    		loadMap();
						        	    }
						    		});		    						
		    					}
	    					}
	    				}
	    			}
	    			else if (cEntry.Results.DetailLatitude != 0 && cEntry.Results.DetailLongitude != 0)
	    			{
	    				// If we have Latitude and Longitude, then assume details are valid
	    				cEntry.Results.m_bRetrievedDetails     = true;
	    				
			        	m_handler.post(new Runnable() 
			    	    {
			        	    public void run() 
			        	    {
			        	    	updateEditViews(cEntry);
			        	    	Log.d(TAG, "updateDetails() retrieving map(3)");
					    		loadMap();
			        	    }
			    		});	
	    			}
	    		}
	    	};
	    	cDetailsThread.start();
        }
    }

    /**
     * Watches the name field and runs searches through one throttling runnable, so this watcher
     * starts at most one getAutocomplete per WAIT_BETWEEN_REBUILD ms, each with the latest text.
     */
    public class AutocompleteAddressTextWatcher implements TextWatcher
    {
    	/**
    	 * Milliseconds between searches. Example: a search at t=0 sets the next allowed time to
    	 * 1000; a keystroke at t=400 schedules the runnable 600 ms later, and that search uses the
    	 * text typed by then.
    	 */
    	protected static final long WAIT_BETWEEN_REBUILD  = 1000;

        public AutocompleteAddressArrayAdapter Adapter          = null;
        public    int    StartField                             = 1;
        public    boolean IncludeDJO                            = true;
        public    boolean IncludeNative                         = true;
        public    boolean IncludePlaces                         = true;
        protected long    m_lNextAutocomplete                   = 0;
        protected String  m_sSearch                             = null;
        protected Runnable      m_runnableWaitForTyping         = null;
        protected AutoCompleteTextView Source                           = null;
        /**
         * This watcher's own handler, the one setupAddressAutocomplete creates, not the dialog's
         * m_handler.
         */
        protected Handler       m_handler                       = null;
    	protected Context       m_cContext                      = null;
        
        public AutocompleteAddressTextWatcher(Context context, AutoCompleteTextView cEditText, Handler handler)
        {
        	// The adapter must already be set on the field; setupAddressAutocomplete sets it
        	// before adding the watcher.
        	Adapter = (AutocompleteAddressArrayAdapter)cEditText.getAdapter();
    		Source  = cEditText;
    		m_handler                       = handler;
    		m_cContext = context;

    		createRunnableWaitForTyping();
        }
        
        public AutocompleteAddressTextWatcher(Context context, AutoCompleteTextView cEditText, boolean bIncludeDJO, boolean bIncludeNative, Handler handler)
        {
        	Adapter = (AutocompleteAddressArrayAdapter)cEditText.getAdapter();
    		Source  = cEditText;
    		IncludeDJO    = bIncludeDJO;
    		IncludeNative = bIncludeNative;
    		m_handler                       = handler;
    		m_cContext = context;
    		
    		createRunnableWaitForTyping();
        }
        
    	protected Context getContext()          { return(m_cContext);  }
        
		@Override
		public void afterTextChanged(Editable s)
		{
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			
		}

		/**
		 * A search needs at least three characters and the field must have focus; shorter text or
		 * an unfocused field schedules nothing.
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
            // Wait until enough characters are entered
    		String sText = s.toString();

    		if (sText != null && sText.length() >= 3 && Source != null && Source.hasFocus())
    		{
    			m_sSearch = sText;

	        	// Right after a clear, the pending search is cancelled instead of restarted.
	        	if (Adapter.m_bWasCleared == true) 
	        	{
	        		m_handler.removeCallbacks(m_runnableWaitForTyping);
	        	}
	        	else
	        	{
					// Restart the search runnable, it limits how often searches run
	        		m_handler.removeCallbacks(m_runnableWaitForTyping);
	        		// Removing the runnable before posting it keeps at most one copy in the queue.
	        		m_handler.post(m_runnableWaitForTyping);
	            }
    		}
    		
    		// Reset on every change, even for short or unfocused text, so a clear affects only the
    		// next change.
    		Adapter.m_bWasCleared = false; // Reset the was cleared flag
		}
    	
    	protected void createRunnableWaitForTyping()
    	{
    		m_runnableWaitForTyping = new Runnable()
    		{
	        	public void run() 
	        	{
	        		if (System.currentTimeMillis () < m_lNextAutocomplete)
	        		{
	        			// Too soon after the last search, try again when the wait is over
	        			m_handler.removeCallbacks(m_runnableWaitForTyping);
	        			// Example: with the next allowed time at 1000 and the clock at 400, the
	        			// runnable is posted again 600 ms later.
	        			m_handler.postDelayed(m_runnableWaitForTyping, (m_lNextAutocomplete-System.currentTimeMillis()));
	        			return;
	        		}
	        		else
	        		{
	        			m_lNextAutocomplete = System.currentTimeMillis () + WAIT_BETWEEN_REBUILD;
	        		}
	        		
	        		// Uses the two-argument form, so nothing happens unless the locationSearch
	        		// preference is 1.
	        		Adapter.getAutocomplete(m_sSearch, m_cLocation != null ? m_cLocation.Country : null);
	        	}
	        };

    	}
    	
    }
    
    /**
     * Opens LocationAddressDialog filled from m_cLocation. On accept, its values replace the
     * address and coordinates, the card text is refreshed, and getMaps looks up coordinates if
     * needed and downloads both images before loadMap shows them.
     */
    protected void showAddressEntryDialog()
    {
		// Save any info changed in location so we can put it in the dialog
		saveLocation();
		
		LocationAddressDialog cDialog = new LocationAddressDialog(getContext(), m_iThemeID);
		cDialog.setAddress(m_cLocation.Company, m_cLocation.Street, m_cLocation.City, m_cLocation.State, m_cLocation.Zip, m_cLocation.Country, m_cLocation.Latitude, m_cLocation.Longitude);
		cDialog.setShowCompany(m_bShowCompany);
		cDialog.setLocationAddressListener(new LocationAddressDialog.LocationAddressListener()
		{
			@Override
			public void onResults(boolean bResults, String sCompany, String sStreet, String sCity, String sState, String sZip, String sCountry, double dLatitude, double dLongitude)
			{
				if (bResults)
				{
					m_cLocation.Company = sCompany;
					m_cLocation.Street  = sStreet;
					m_cLocation.City    = sCity;
					m_cLocation.State   = sState;
					m_cLocation.Zip     = sZip;
					m_cLocation.Country = sCountry;
					m_cLocation.Latitude = dLatitude;
					m_cLocation.Longitude = dLongitude;
					
					setLocationText(m_cLocation);
				
			    	// Map type 0 is passed, as in loadLocation. The success callback can arrive on
			    	// a worker thread, so loadMap is posted.
			    	getMaps(getContext(), m_cLocation, 0, new LocationFillMapListener()
			    	{
			  			@Override
			    		public void onResults(boolean bResults, LocationInfo cLocationInfo)
			    		{
			    			if (bResults)
			    			{
			    				m_handler.post(new Runnable() 
	    				    	{
	    				    		public void run() 
	    				    		{
	    				    			loadMap();
	    			    			}   		 	   		 		
	    				    	});
			    			}
			    		}
			    	});
				}
			}
		});
		cDialog.show();
    }
    
    /**
     * Fills the location card; an empty text hides the card and the thumbnail and shows the
     * no-location view instead. The text is trimmed and split at its first newline: 'Bakery\n1
     * Main St\nTown' puts 'Bakery' on the first line and '1 Main St\nTown' below it.
     */
    protected void setLocationText(LocationInfo cLocation)
    {
    			TextView cTextLocationLine1 = (TextView)findViewById(R.id.textViewLocationFirstLine);
    			TextView cTextLocationOther = (TextView)findViewById(R.id.textViewLocationOtherLines);
    			int      iLocationPos       = 0;
    			String   sText              = "";
    			
    			if (cLocation != null)
    				sText = cLocation.getLocationText();
    			
    			if (sText == null || sText.length() == 0)
    			{
    				findViewById(R.id.linearLayoutLocation).setVisibility(View.GONE);
    				findViewById(R.id.linearLayoutNoLocation).setVisibility(View.VISIBLE);
    				
    				findViewById(R.id.imageViewThumbnail).setVisibility(View.GONE);
    				findViewById(R.id.relativeLayoutThumbnail).setVisibility(View.GONE);
    			}
    			else
    			{
    				findViewById(R.id.linearLayoutLocation).setVisibility(View.VISIBLE);
    				findViewById(R.id.linearLayoutNoLocation).setVisibility(View.GONE);

    				findViewById(R.id.imageViewThumbnail).setVisibility(View.VISIBLE);
    				findViewById(R.id.relativeLayoutThumbnail).setVisibility(View.VISIBLE);
    			}
    			
    			// First line goes to the first text view, the rest below it
    			if (sText != null)
    			{
    				sText     = sText.trim();
    				iLocationPos = sText.indexOf("\n");
    			}
				
    			// After trimming, a newline cannot be the first character, so a position above
    			// zero means the text has more than one line.
    			if (iLocationPos > 0)
    			{
    				cTextLocationLine1.setText(sText.substring(0, iLocationPos).trim());
    				cTextLocationOther.setText(sText.substring(iLocationPos).trim());
    				cTextLocationOther.setVisibility(View.VISIBLE);
    			}
    			else                 
    			{
    				cTextLocationLine1.setText(sText);
    				cTextLocationOther.setText("");
    				cTextLocationOther.setVisibility(View.GONE);
    			}
    }
    
    /**
     * Makes cLocation the current location and pushes it into every view: the first line of the
     * name, the card text, the cached map and street view images, the radio button for the map
     * type, and a map download when no cached main map exists. Depending on which fields are
     * filled, it can also start a search or getMaps.
     */
    protected void loadLocation(LocationInfo cLocation)
    {
		m_cLocation = cLocation;

    	// Only show the first line of the name
    	String        sName = m_cLocation.Name;
    	int           iIndex;               
    	if (sName != null && sName.length()>0)
    	{
			iIndex = sName.indexOf("\n");
	    	if (iIndex >= 0)
	        {
		    	sName = sName.substring(0, iIndex).trim(); // Remove other lines
	    	}
    	}
    	
    	((AutoCompleteTextView)findViewById(R.id.editTextName)).setText(sName);
    	
    	// Update location Info and the Map
    	setLocationText(m_cLocation);
    	
    	// Main map
        boolean bMapLoaded = false;
    	ImageView cMapImageView = ((ImageView)findViewById(R.id.imageViewMap));
    	// The cached image is used only if its file still exists in the location pictures folder;
    	// otherwise the view is cleared and loadMap below fetches a new one.
    	if (m_cLocation.MapFile != null && m_cLocation.MapFile.length() > 0 && Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + m_cLocation.MapFile))
    	{
        	bMapLoaded = true;
    		cMapImageView.setImageBitmap(BitmapFactory.decodeFile(App.getStorageLocationLocationPictures(getContext()) + m_cLocation.MapFile));
    	}
    	else
    	{
    		cMapImageView.setImageBitmap(null);
    	}

    	// Street view thumbnail
    	ImageView cThumbnailImageView = ((ImageView)findViewById(R.id.imageViewThumbnail));
    	if (m_cLocation.MapFileOther != null && m_cLocation.MapFileOther.length() > 0 && Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + m_cLocation.MapFileOther))
    	{
    		cThumbnailImageView.setImageBitmap(BitmapFactory.decodeFile(App.getStorageLocationLocationPictures(getContext()) + m_cLocation.MapFileOther));
    	}
    	else
    	{
    		cThumbnailImageView.setImageBitmap(null);
    	}
    	
    	// Shown even when no image was found, overriding the GONE that setLocationText sets for an
    	// empty location.
    	cThumbnailImageView.setVisibility(View.VISIBLE);
    	
    	// No address data means a new entry
    	if (Utility.isNullOrEmpty(m_cLocation.Name)    && 
    		Utility.isNullOrEmpty(m_cLocation.Street)  &&
    		Utility.isNullOrEmpty(m_cLocation.City)    && 
    		Utility.isNullOrEmpty(m_cLocation.State)   && 
    		Utility.isNullOrEmpty(m_cLocation.Zip)     && 
    		Utility.isNullOrEmpty(m_cLocation.Country) &&
    		Utility.isNullOrEmpty(m_cLocation.Company)) 
    	{
    		m_bNewEntry = true;
    	}
    	else                                           
    	{
    		m_bNewEntry = false;
    	}
    	
		// Make sure correct Radio button is checked, before loadMap reads it for the map type
        switch (m_cLocation.MapType)
        {
        // Map types other than road and satellite leave the radio group as it was.
        case PlacesAutocomplete.MAPTYPE_ROADMAP: ((RadioButton)findViewById(R.id.radioButtonMapRoad)).setChecked(true);           break;
        case PlacesAutocomplete.MAPTYPE_SATELLITE: ((RadioButton)findViewById(R.id.radioButtonMapSatellite)).setChecked(true);      break;
        }
        
		// Runs after the radio button is set, because loadMap reads the checked button to pick the
		// map type.
		if (!bMapLoaded) loadMap();
		
    	// Only a name and nothing else: search for it
        if (!Utility.isNullOrEmpty(m_cLocation.Name)    && 
    		Utility.isNullOrEmpty(m_cLocation.Street)  &&
    		Utility.isNullOrEmpty(m_cLocation.City)    && 
    		Utility.isNullOrEmpty(m_cLocation.State)   && 
    		Utility.isNullOrEmpty(m_cLocation.Zip)     && 
    		Utility.isNullOrEmpty(m_cLocation.Country) &&
    		Utility.isNullOrEmpty(m_cLocation.Company)) 
        {
        	// Not forced, so this search runs only when search-while-typing is turned on.
        	startSearch(false);
        }
        
        // Existing entry without maps: look up the location and download them
        if (!m_bNewEntry && Utility.isNullOrEmpty(m_cLocation.MapFile) && Utility.isNullOrEmpty(m_cLocation.MapFileOther))
        {
    		// An existing entry with neither cached image gets its coordinates looked up and both
    		// images downloaded; getMaps reports false at once when the address and coordinates
    		// are all empty.
    		getMaps(getContext(), m_cLocation, 0, new LocationFillMapListener()
	    	{
	  			@Override
	    		public void onResults(boolean bResults, LocationInfo cLocationInfo)
	    		{
	    			if (bResults)
	    			{
	    				m_handler.post(new Runnable()
				    	{
	    					@Override
	    					public void run() 
	    					{
	    						loadMap();
	    					}
	    				});
	    			}
	    		}
	        });
        }
    }

    /**
     * Loads the main map for the checked radio button, skipping it when the button maps to no
     * type, then always requests the street view thumbnail.
     */
    protected void loadMap()
    {
		// Get map type and load
    	int iCheckId = ((RadioGroup)findViewById(R.id.radioGroupMap)).getCheckedRadioButtonId();
    	int iMapID   = radioMapIDToMapID(iCheckId);

    	if (iMapID != -1) loadMap(iMapID, 0);
    	
    	// Load street view thumbnail
    	loadMap(-1, 0);
    }
    
    /**
     * Shows or hides the loading label for index 0, the main map, or index 1, the thumbnail; any
     * other index does nothing. It posts through m_handler, so worker threads and network
     * callbacks can call it.
     */
    protected void setMapLoading(final boolean bLoading, final int iIndex)
    {
		m_handler.post(new Runnable() 
    	{
        	public void run() 
        	{
        		TextView cMapLoading = null;
        		
        		if      (iIndex == 0) cMapLoading = (TextView)findViewById(R.id.textViewMapLoading);
        		else if (iIndex == 1) cMapLoading = (TextView)findViewById(R.id.textViewMapLoadingThumbnail);
        		
        		if (cMapLoading != null) cMapLoading.setVisibility(bLoading ? View.VISIBLE : View.GONE);
        	}
    	});
    }
    
    // iMapType -1 loads the street view thumbnail, otherwise the main map of that type
    protected void loadMap(int iMapType, final int iIndex)
    {
		// Request size and scale for the main map, derived from the screen.
		int      iMapScale      = getMapScale(getContext());
		int      iWidth         = 0;
		int      iHeight        = 0;
		App.getDisplayMetrics(getContext());
		Rect           cMapDimensions = getMapDimensions(getContext());

		iWidth  = cMapDimensions.right - cMapDimensions.left;
		iHeight = cMapDimensions.bottom - cMapDimensions.top;
    	
    	// Street view branch: it needs a nonzero coordinate, downloads a 640 by 640 image on a
    	// worker thread, writes it under getMapFileNameStreetView and posts the thumbnail update.
    	if (iMapType == -1)
    	{
    		if (m_cLocation.Latitude != 0 || m_cLocation.Longitude != 0)
    		{
		    	setMapLoading(true, 1);

		    	Rect cMapDimensionsStreetView = getMapDimensionsStreetView(getContext());
				final int iStreetViewWidth  = cMapDimensionsStreetView.right - cMapDimensionsStreetView.left;
				final int iStreetViewHeight = cMapDimensionsStreetView.bottom - cMapDimensionsStreetView.top;

				// The worker writes the file name into this instance, so the name lands on the
				// location that was current when the request started, even if m_cLocation is
				// replaced meanwhile.
				final LocationInfo local = m_cLocation;
				
		    	Thread cGetStreetViewImage = new Thread() 
		    	{
		    	    public void run() 
		    	    {
		    	    	byte[] data = null;
		    	    	
		    	        if (m_cLocation.Latitude != 0 || m_cLocation.Longitude != 0)
		    	        {
		    	        	data = PlacesAutocomplete.getStreetViewMap(local.Latitude, local.Longitude, iStreetViewWidth, iStreetViewHeight);
		    	        }
		    	        
		                if (data != null)
	                    {
					    	local.MapFileOther = LocationPickerDialog.getMapFileNameStreetView(local);
					    	
					    	Utility.binaryToFile(App.getStorageLocationLocationPictures(getContext()) + local.MapFileOther, data);
	                    }
	                    else
	                    {
	                    	// A failed download clears the stored name, so the thumbnail then
	                    	// shows nothing.
	                    	local.MapFileOther = null;
	                    }

		            	m_handler.post(new Runnable() 
		            	{
		                	public void run() 
		                	{		                		
		    			    	ImageView cMapImageView = ((ImageView)findViewById(R.id.imageViewThumbnail));
		    			    	
		    			    	if (!Utility.isNullOrEmpty(local.MapFileOther))
		    			    	{
		    			    		cMapImageView.setImageBitmap(BitmapFactory.decodeFile(App.getStorageLocationLocationPictures(getContext()) + local.MapFileOther));
		    			    	}
		    			    	else
		    			    	{
		    			    		cMapImageView.setImageBitmap(null);
		    			    	}
		    			    	
		    			    	// Always enable
		    			        cMapImageView.setVisibility(View.VISIBLE);
		    			        
		                	    setMapLoading(false, 1);
		                	}
		            	});
		    	    }
		    	};
	    
		    	cGetStreetViewImage.start();
		    	return;
    		}
    	}
    	else if (m_cLocation.Latitude != 0 || m_cLocation.Longitude != 0)
    	{
	    	// Main map branch: the image is requested asynchronously and saved only when data
	    	// arrives.
	    	setMapLoading(true, 0);
			
			final int     fMapType  = iMapType;
			final LocationInfo local= m_cLocation;
			
	        PlacesAutocomplete.getMap(local.Longitude, m_cLocation.Latitude, iWidth, iHeight, iMapScale, iMapType, new Inet.InetCallback()
	        {
				@Override
				public void onComplete(byte[] imageData)
				{
                    if (imageData != null)
                    {
                    	// Example: a satellite request that fails leaves MapType at the road
                    	// value, so MapType and MapFile keep describing the same image.
                    	local.MapType = fMapType; // Only store map type if we downloaded successfully

                    	local.MapFile = LocationPickerDialog.getMapFileName(local);
				    	
				    	Utility.binaryToFile(App.getStorageLocationLocationPictures(getContext()) + local.MapFile, imageData);

                    	m_handler.post(new Runnable() 
                    	{
	                    	public void run() 
	                    	{
		    			    	ImageView cMapImageView = ((ImageView)findViewById(R.id.imageViewMap));
		    			    	
		    			    	if (!Utility.isNullOrEmpty(local.MapFile))
		    			    	{
		    			    		cMapImageView.setImageBitmap(BitmapFactory.decodeFile(App.getStorageLocationLocationPictures(getContext()) + local.MapFile));
		    			    	}
		    			    	else
		    			    	{
		    			    		cMapImageView.setImageBitmap(null);
		    			    	}
		    			    	
	                		    setMapLoading(false, 0);
	                    	}
	                	});
                    	// Returns before the label is hidden here, because the posted runnable
                    	// hides it after setting the image.
                    	return;
                    }

                    setMapLoading(false, 0);
				}
	        });
	        return;
    	}

		// No coordinates, show the placeholder
		final ImageView view = ((ImageView)findViewById(R.id.imageViewMap));
		
        // Also reached by a street view request without coordinates; in both cases the main map
        // view gets the placeholder image.
        view.setImageResource(R.drawable.need_help);
        
        int iWidthOld = view.getMeasuredWidth();
        
        if (iWidthOld > 0)
        {
            // The height follows the measured width times MAP_WIDTH_RATIO, so 600 px wide gives
            // 396 px. Before the first layout the measured width is 0, and the size is left alone.
            int    iHeightNew = (int)((float)iWidthOld * MAP_WIDTH_RATIO);
            
            view.getLayoutParams().height = iHeightNew;
            ((ViewGroup)view.getParent()).updateViewLayout(view, view.getLayoutParams());
        }

	    if (iMapType == -1) setMapLoading(false, 1);
	    else setMapLoading(false, 0);
    }
    
    /**
     * Street view file name from latitude and longitude with six decimals, one file per coordinate
     * pair: 47.5 and -122.25 give map_loc_streetview_47.500000_-122.250000.png.
     */
    public static String getMapFileNameStreetView(LocationInfo cLocation)
    {
    	return("map_loc_streetview_"+String.format("%.6f", cLocation.Latitude)+"_"+String.format("%.6f", cLocation.Longitude)+".png");
    }

    /**
     * The main map file name also includes MapType, so different map types of one place are stored
     * apart; for example MapType 1 at 47.5 and -122.25 gives map_loc_47.500000_-122.250000_1.png.
     */
    public static String getMapFileName(LocationInfo cLocation)
    {
    	return("map_loc_"+String.format("%.6f", cLocation.Latitude)+"_"+String.format("%.6f", cLocation.Longitude)+"_"+cLocation.MapType+".png");
    }

    /**
     * Returns 2 for screen densities of 1.5 and up, else 1; a density of 2.0 gives 2, and 1.0
     * gives 1.
     */
    public static int getMapScale(Context context)
    {
		int          iMapScale = 1;
		DisplayMetrics cMetrics = App.getDisplayMetrics(context);
    	
        if (cMetrics.density >= 1.5)
        {
        	// High density screen, request the map at scale 2
        	iMapScale = 2;
        }
        
        return(iMapScale);
    }
    
    /**
     * Takes the shorter screen side for both dimensions, scales the height by MAP_WIDTH_RATIO,
     * then divides both by the map scale. Example: 1080 by 1920 at density 3 gives a side of 1080
     * and a height of 712 (1080 * 0.66 = 712.8, truncated), then 540 by 356 after dividing by 2,
     * so the Rect is 0, 0, 540, 356.
     */
    public static Rect getMapDimensions(Context context)
    {
    	Rect cMapDimensions = new Rect();
    	
		int          iMapScale = 1;
		DisplayMetrics cMetrics = App.getDisplayMetrics(context);
        
        iMapScale = getMapScale(context);

        // Use the smaller screen side for both dimensions
        int iHeight  = cMetrics.heightPixels;
        int iWidth   = cMetrics.widthPixels;
        
        if (iWidth > iHeight) iWidth  = iHeight;
        else                  iHeight = iWidth;
		iHeight = (int)((float)iHeight * MAP_WIDTH_RATIO);
        iHeight = iHeight / iMapScale;
        iWidth  = iWidth / iMapScale;
        
        cMapDimensions.left   = 0;
        cMapDimensions.top    = 0;
        cMapDimensions.right  = iWidth;
        cMapDimensions.bottom = iHeight;
        
        return(cMapDimensions);
    }

    /**
     * Fixed 640 by 640 request size, the same on every screen.
     */
    public static Rect getMapDimensionsStreetView(Context context)
    {
    	Rect cMapDimensions = new Rect();
    	
    	cMapDimensions.left   = 0;
        cMapDimensions.top    = 0;
        cMapDimensions.right  = 640;
        cMapDimensions.bottom = 640;
        
        return(cMapDimensions);
    }
    
    /**
     * Static, so it runs without a dialog. It finds coordinates for cLocation when it has none,
     * then downloads the main map and the street view on worker threads, writing MapFile and
     * MapFileOther into cLocation. The callback gets true after both downloads have finished,
     * whatever their outcome, and false when there was no data, the lookup did not give exactly
     * one result, the details failed or an exception was thrown.
     */
    public static void getMaps(final Context context, final LocationInfo cLocation, final int iMapType, final LocationFillMapListener callback)
    {
    	// Nothing to look up when all text fields are empty and both coordinates are 0.0; false is
    	// reported at once on the caller's thread.
    	if (cLocation == null || (Utility.isNullOrEmpty(cLocation.Company) && Utility.isNullOrEmpty(cLocation.Street) && Utility.isNullOrEmpty(cLocation.City) && 
    			                  Utility.isNullOrEmpty(cLocation.State) && Utility.isNullOrEmpty(cLocation.Zip) && Utility.isNullOrEmpty(cLocation.Country) && 
    			cLocation.Latitude == 0.0 && cLocation.Longitude == 0.0))
    	{
    		Log.d(TAG, "getMap() No address data, unable to retrieve map");
    		if (callback != null) callback.onResults(false, cLocation);
    		return;
    	}
    	
    	Thread cThread = new Thread()
    	{
    		public void run() 
    		{
    			boolean bSuccess = false;
    			
    			try
    			{
    				PlacesAutocomplete.PlacesEntry     cEntry = new PlacesAutocomplete.PlacesEntry();
    				ArrayList<PlacesAutocomplete.PlacesEntry> arrayResultsFinal;
    				
    				cEntry.DetailCountry        = cLocation.Country;
    	    		cEntry.DetailFormattedAddress = cLocation.getLocationText();
    	    		
    	    		// Search without the country in the address text
    	    		if (cEntry.DetailCountry!=null && cEntry.DetailCountry.length() > 0 && cEntry.DetailFormattedAddress != null)
    	    		{
    	    			// The country is removed from the address text before searching; it
    	    			// travels separately in DetailCountry.
    	    			cEntry.DetailFormattedAddress = cEntry.DetailFormattedAddress.replace(cEntry.DetailCountry, "");
    	    			cEntry.DetailFormattedAddress = cEntry.DetailFormattedAddress.trim();
    	    		}
    	            
					// Both coordinates must be nonzero to skip the lookup; a location with only
					// one of them set is searched by address.
					if (cLocation.Latitude != 0 && cLocation.Longitude != 0)
					{
	    				cEntry.DetailLatitude  = cLocation.Latitude;
	    				cEntry.DetailLongitude = cLocation.Longitude;
	            		
						arrayResultsFinal = new ArrayList<PlacesAutocomplete.PlacesEntry>();
						arrayResultsFinal.add(cEntry);
					}
					else
					{
						arrayResultsFinal  = PlacesAutocomplete.getAutocomplete(context, cEntry);
					}
    		    	
    		    	// Exactly one match is required; zero or several results count as failure.
    		    	if (arrayResultsFinal!=null && arrayResultsFinal.size() == 1)
    		    	{
    		    		// && binds tighter than ||, so the result is used directly when both
    		    		// coordinates are nonzero, and getDetails runs only otherwise.
    		    		if (arrayResultsFinal.get(0).DetailLatitude != 0 && arrayResultsFinal.get(0).DetailLongitude != 0 || arrayResultsFinal.get(0).getDetails(context))
        		    	{
        		    		cLocation.Latitude  = arrayResultsFinal.get(0).DetailLatitude;
        		    		cLocation.Longitude = arrayResultsFinal.get(0).DetailLongitude;
        		    				
        		        	// Runs the two downloads; onCompleted fires after both and reports
        		        	// success.
        		        	ThreadRunner cThreadRunner = new ThreadRunner();
        		    	    cThreadRunner.setThreadRunnerListener(new ThreadRunner.ThreadRunnerListener() 
        		    	    {
        						@Override public void onStartRunnable(ThreadRunner cThreadRunner, Runnable cRunnable)
        						{
        						}

        						@Override public void onEndRunnable(ThreadRunner cThreadRunner, Runnable cRunnable)
        						{
        						}

        						@Override public void onCompleted(ThreadRunner cThreadRunner)
        						{
        							if (callback != null) callback.onResults(true, cLocation);
        						}
        		    	    });

	        		    	// Main map
	        		    	cThreadRunner.addRunnable(new Runnable()
	        		    	{
	        	            	public void run() 
	        	            	{
	        		    		 	byte[] data = null;
	        		    			int          iWidth         = 0;
	        		        		int          iHeight        = 0;
	        		    			Rect         cMapDimensions = getMapDimensions(context);
	        		    			int iMapScale = getMapScale(context);
	        		    			
	        		    			iWidth  = cMapDimensions.right - cMapDimensions.left;
	        		    			iHeight = cMapDimensions.bottom - cMapDimensions.top;
	        		    			
	        		    			// No callback is passed, so the image data is returned
	        		    			// directly on this worker thread.
	        		    			data = PlacesAutocomplete.getMap(cLocation.Longitude, cLocation.Latitude, iWidth, iHeight, iMapScale, iMapType, null);                
	        		                if (data != null)
	        		                {
        		                    	cLocation.MapFile = LocationPickerDialog.getMapFileName(cLocation);
		        		        		
		        		        		Utility.binaryToFile(App.getStorageLocationLocationPictures(context) + cLocation.MapFile, data);
	        		                }
	        		    	    }
	        		    	});
	
	        		    	// Street view
		        		    cThreadRunner.addRunnable(new Runnable()
		        		    {
		        	            public void run() 
		        	            {
		        		    	 	byte[] data = null;
		        		    		int          iWidth         = 0;
		        		        	int          iHeight        = 0;
		        		    		Rect         cMapDimensions = getMapDimensionsStreetView(context);
		        		    		
		        		    		iWidth  = cMapDimensions.right - cMapDimensions.left;
		        		    		iHeight = cMapDimensions.bottom - cMapDimensions.top;
		        		    		
		        		    		data = PlacesAutocomplete.getStreetViewMap(cLocation.Latitude, cLocation.Longitude, iWidth, iHeight);
		        		    	
		        		            if (data != null)
		        		            {
	        		                	cLocation.MapFileOther = LocationPickerDialog.getMapFileNameStreetView(cLocation);
			        		        	
			        		        	Utility.binaryToFile(App.getStorageLocationLocationPictures(context) + cLocation.MapFileOther, data);
		        		            }
		        		    	}
		        		    });
	        		    	
	        		    	cThreadRunner.start();
	        		    	
        		    		// Set after the downloads have started, so the failure callback below
        		    		// is skipped; success is reported by onCompleted instead.
        		    		bSuccess = true;
        		    	}
    		    	}
    			}
                catch (Exception e) 
                {  
                	Log.e(TAG, "getMaps() exception getting maps", e);
                }
                
                if (callback != null && bSuccess == false) 
                {
                	callback.onResults(bSuccess, cLocation);
                }
    		}
    	};
    	
    	cThread.start();
    }
    
    public void setShowCompany(boolean bShowCompany)
    {
    	m_bShowCompany = bShowCompany;
    }
    
    /**
     * Shows the message in a label inside the dialog and hides it 3000 ms later; a second call
     * within that time replaces the text, and the earlier timer still hides the label on schedule.
     */
    protected void showSearchToast(String sMessage)
    {
    	final TextView cTextView = (TextView)findViewById(R.id.textViewSearchToast);
    	
    	cTextView.setText(sMessage);
    	cTextView.setVisibility(View.VISIBLE);
    	
    	// Hide again after 3 seconds
    	m_handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				cTextView.setVisibility(View.GONE);
			}
		}, 3000);
    }

    /**
     * Shows the image file in a plain AlertDialog with 10 dp of padding, which at density 2.0 is
     * 20 px.
     */
    protected void showImageDialog(String sFile)
    {
    	// Display image
    	AlertDialog.Builder cDialog    = new AlertDialog.Builder(getContext());
    	ImageView           cImageView = new ImageView(getContext());
    	LinearLayout        cLayout    = new LinearLayout(getContext());
    	int                 iSpaceDP   = (int)(App.getDisplayMetrics(getContext()).density * 10);

    	cImageView.setImageBitmap(BitmapFactory.decodeFile(sFile));
    		    	
    	cLayout.setGravity(Gravity.CENTER);
    	cLayout.addView(cImageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	    cLayout.setPadding(iSpaceDP, iSpaceDP, iSpaceDP, iSpaceDP);

	    cDialog.setTitle(R.string.app_name);
	    cDialog.setView(cLayout);
    	  
    	cDialog.setPositiveButton(R.string.ok,null);
    	cDialog.show();	
	}
    
    /**
     * Opens the enlarged view only when the street view file exists.
     */
    protected void onThumbnailClicked()
    {
    	// Show enlarged Thumbnail
    	if (m_cLocation.MapFileOther != null && m_cLocation.MapFileOther.length() > 0 && Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + m_cLocation.MapFileOther))
    	{
    		showImageDialog(App.getStorageLocationLocationPictures(getContext()) + m_cLocation.MapFileOther);
    	}
    }

    /**
     * Opens a map app at the coordinates, labelled with the name or, when there is none, the full
     * address text.
     */
    protected void onMapClicked()
    {
    	// Show Maps
    	String sName = m_cLocation.Name;
    	if (sName == null || sName.length()==0) sName = m_cLocation.getLocationText(true);
    	
		App.launchMap(getContext(), sName, m_cLocation.Latitude, m_cLocation.Longitude);
    }

    /**
     * A long press offers a single option, Clear, with ID 1; choosing it resets the location. The
     * dialog's activity must be a BaseActivity, because it is cast without a check.
     */
    private void onLongClickCardLayoutLocation()
    {
    	// Clear Location
    	
    	final ArrayList<GenericOptionList.GenericOption> arrayOptions = new ArrayList<>();
    	BaseActivity                   cActivity    = (BaseActivity)getParentActivity();

    	arrayOptions.add(new GenericOptionList.GenericOption(1L, getContext().getString(R.string.clear)));
		
		cActivity.showGenericSelection(arrayOptions, -1, false, new BaseActivity.SelectionDlgCallback()
		{
			@Override
			public void onCancel()
			{
			}

			@Override
			public void onResult(ArrayList<Object> arrayItems, boolean[] arrayChecks, int iFirstCheckedPosition)
			{
				if (arrayItems != null && arrayItems.size() > 0)
				{
					GenericOptionList.GenericOption cOptionSelected = (GenericOptionList.GenericOption)arrayItems.get(0);
					
					if (cOptionSelected.m_lID == 1) // Clear
					{
						onClearLocation();
					}
				}
			}
		});
    }
    
    /**
     * clear resets every field, coordinates included, and loadLocation then redraws the empty
     * state and shows the placeholder, because both coordinates are 0.0.
     */
    private void onClearLocation()
    {
    	m_cLocation.clear();
    	loadLocation(m_cLocation);
    }

    // Clear autocomplete results
    public void clearAutocomplete()
    {
    	// Empties the suggestions and sets the adapter's cleared flag, so the next text change
    	// cancels a pending search instead of starting one.
    	final AutoCompleteTextView cEditText  = (AutoCompleteTextView)findViewById(R.id.editTextName);
    	if (cEditText != null)           
    	{
    		AutocompleteAddressArrayAdapter adapter         = (AutocompleteAddressArrayAdapter)cEditText.getAdapter();
    		adapter.clear();
    	}
    }
    
    /**
     * When the mapSource preference is Google, shows the Google logo in the variant that matches a
     * white or non-white theme; otherwise it shows a text label for Bing or OpenStreetMap.
     */
    private void updateLogo()
    {
    	if (App.getPrefLong(getContext(), "mapSource") == PlacesAutocomplete.MAPSOURCE_GOOGLE)
    	{
            if (m_iThemeID != R.style.CLTheme_White        &&
                m_iThemeID != R.style.CLTheme_White_Dialog &&
                m_iThemeID != R.style.CLThemeCard_White    &&
                m_iThemeID != R.style.CLThemeCard_White_Dialog)
            {
    	        ((ImageView)findViewById(R.id.imageViewLogo)).setImageResource(R.drawable.powered_by_google_on_non_white);
            }
            else
            {
            	((ImageView)findViewById(R.id.imageViewLogo)).setImageResource(R.drawable.powered_by_google_on_white);
            }
		    
		    findViewById(R.id.imageViewLogo).setVisibility(View.VISIBLE);
		    findViewById(R.id.textViewLogo).setVisibility(View.GONE);
    	}
    	else
    	{
		    findViewById(R.id.imageViewLogo).setVisibility(View.GONE);
		    findViewById(R.id.textViewLogo).setVisibility(View.VISIBLE);
		    
    		long lMapSource = App.getPrefLong(getContext(), "mapSource");
    		
    		TextView cTextViewLogo = ((TextView)findViewById(R.id.textViewLogo));
    		
    		if (lMapSource == PlacesAutocomplete.MAPSOURCE_BING) cTextViewLogo.setText(R.string.powered_by_bing);
    		else if (lMapSource==PlacesAutocomplete.MAPSOURCE_OPENSTREETMAP) cTextViewLogo.setText(R.string.powered_by_openstreetmap);
    	}
    }
    
    /**
     * Asks the parent BaseActivity for the current position, parses the returned address text, and
     * copies it and the coordinates into m_cLocation before refreshing the card and the map. When
     * the text cannot be parsed nothing changes; Name and Company are kept in every case.
     */
    private void onCurrentLocation()
    {
    	Log.d(TAG, "onCurrentLocation()");
    	Activity cParent = getParentActivity();
    	
    	if (cParent instanceof BaseActivity)
    	{
    		BaseActivity cActivity = (BaseActivity)cParent;
    		
    		cActivity.getCurrentLocation(new BaseActivity.GetLocationListener()
			{
				@Override
				public void onResult(boolean bSuccess, String sLocation, double dLatitude, double dLongitude)
				{
					ClxContacts.AddressParts cAddress = ClxContacts.parseAddress(sLocation);
					if (cAddress != null)
					{
						m_cLocation.Street  = cAddress.Street;
						m_cLocation.City    = cAddress.City;
						m_cLocation.State   = cAddress.State;
						m_cLocation.Zip     = cAddress.Zip;
						m_cLocation.Country = cAddress.Country;
						m_cLocation.Latitude = dLatitude;
						m_cLocation.Longitude = dLongitude;
						
						setLocationText(m_cLocation);
						loadMap();
					}
				}
			});
    	}
    	else
    	{
    		Log.d(TAG, "onCurrentLocation() failed, ParentActivity not BaseActivity");
    	}
    }
    
    /**
     * Follows ContextWrapper base contexts until it reaches an Activity and returns null when the
     * chain ends without one, since a dialog's context can be a wrapper around the activity.
     */
    protected Activity getParentActivity()
    {
    	Context cContext = getContext();
    	
    	if (cContext instanceof Activity)
    	{
    		return((Activity)cContext);
    	}
    	else if (cContext instanceof ContextWrapper)
    	{
    		// Unwrap context wrappers until we reach the activity
    		cContext = ((ContextWrapper)cContext).getBaseContext();
    		
    		while (cContext instanceof ContextWrapper && !(cContext instanceof Activity))
    		{
    			cContext = ((ContextWrapper)cContext).getBaseContext();
    		}
    		
    		if (cContext instanceof Activity)
    		{
    			return((Activity)cContext);
    		}
    	}
    	    	
    	return(null);
    }
    
    /**
     * Searches for the field's text and opens the drop-down once the results are merged; empty
     * text does nothing. bManual is passed as the force flag, so a manual search runs even with
     * search-while-typing off, while any other search follows the preference.
     */
    protected void startSearch(boolean bManual)
    {
    	String sText = null;
        AutoCompleteTextView editText = (AutoCompleteTextView)findViewById(R.id.editTextName);

        if (editText != null) 
        {
            sText      = editText.getText().toString();
        }

        if (sText != null && sText.length()>0)
        {
        	// Get search results, sets up dropdown
    		final AutoCompleteTextView editTextRunnable = editText;
        	
	    	Runnable UpdateDropDownRunnable = new Runnable()
	    	{
	    		public void run() 
	    		{
	    			// The view's handler is null while the field is not attached to a window, and
	    			// then the drop-down is not opened.
	    			Handler handler = editTextRunnable.getHandler();
	    			if (handler == null) return;
	    			
	    			handler.post(new Runnable()
			    	{
			    	    public void run() 
			    	    {
			    	    	try
			    	    	{
			        			if (editTextRunnable != null) editTextRunnable.showDropDown();
			    	    	}
			    	    	catch (Exception e)
			    	    	{
			                	Log.e(TAG, "editText.runnable", e);
			    	    	}
			    	    }
			    	});      			 	   		 		
	    		}
	    	};
	    	
        	AutocompleteAddressArrayAdapter adapter = (AutocompleteAddressArrayAdapter)editText.getAdapter();
            if (adapter != null) adapter.getAutocomplete(sText, m_cLocation != null ? m_cLocation.Country : null, UpdateDropDownRunnable, false, bManual);
        }
    }

	/**
	 * Maps a radio button ID to a PlacesAutocomplete map type, or to -1 for any other ID; loadMap
	 * skips the main map on -1.
	 */
	protected int radioMapIDToMapID(int iCheckID)
    {
        int iMapID = -1;
        switch (iCheckID)
        {
        case R.id.radioButtonMapRoad:             iMapID = PlacesAutocomplete.MAPTYPE_ROADMAP;      break;
        case R.id.radioButtonMapSatellite:        iMapID = PlacesAutocomplete.MAPTYPE_SATELLITE;      break;
        }
        return(iMapID);
    }
}
