package com.zaldanix.clusbsync;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Dialog for editing one address plus coordinates. The caller's listener gets the result from
 * onStop, so it is called on every dismissal. m_bResult tells whether OK was pressed.
 */
public class LocationAddressDialog extends Dialog {
	public static final String TAG = "LocationAddressDialog";
	
	//How do we close
	protected boolean m_bResult = false;
	
	//The theme id to use
    protected int m_iThemeID = R.style.CLTheme_Black;
    
    /**
     * onResults receives the values read back from the fields. bResult is true only when the
     * dialog was closed with OK.
     */
    public interface LocationAddressListener {
    	public void onResults(	boolean bResult,
    			                String company, String street, String city, String state, String zip, String country,
    			                double latitude, double longitude);
    };

    //Address contents
    protected String Company = null;
    protected String Street = null;
    protected String City = null;
    protected String State = null;
    protected String PostalCode = null;
    protected String Country = null;
    /**
     * The float literal widens to 0.0. Until set, the fields show "0.0".
     */
    protected double Latitude = 0.0f;
    protected double Longitude = 0.0f;
    
    //Visibility of the company field
    protected boolean ShowCompany = true;
    
    protected LocationAddressListener m_cLocationAddressListener = null;
    
    /**
     * Create it using the dark theme
     * @param context
     */
    public LocationAddressDialog(Context context) {
        super(context);
    } 
    
    /**
     * Create it using a specific theme
     * @param context
     * @param iThemeId
     */
    public LocationAddressDialog(Context context, int iThemeId) {
        super(context);
        
        //Update the theme id
        m_iThemeID = iThemeId;
    }

    public LocationAddressDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Remove the title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		//Set our layout
		setContentView(R.layout.location_address);
		
	    //Set the width of the dialog
		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		//Setup the OK button
	    findViewById(R.id.buttonOK).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LocationAddressDialog.this.onOK();
			}
		});
	    
	    //Setup the cancel button
	    findViewById(R.id.buttonCancel).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LocationAddressDialog.this.onCancel();
			}
		});
	    
	    //Update all the fonts to the current selected font name and size
	    BaseActivity.updateAllFonts((LinearLayout)findViewById(R.id.linearLayoutMain));

        //Change the title bar color
        findViewById(R.id.linearLayoutTitle).setBackgroundColor(App.Colors.ColorDejaBlue);
	}
	
	/**
	 * Set the address for editing
	 */
	public void setAddress(	String company, String street, String city, String state, String zip, String country,
								double latitude, double longitude) {
		Company     = company;
		Street      = street;
		City        = city;
		State       = state;
		PostalCode  = zip;
		Country     = country;
		Latitude    = latitude;
		Longitude   = longitude;
	}
	
	/**
	 * Set the company name
	 */
	public void setCompany(String company) {
		Company = company;
	}
	
	/**
	 * Set the street address
	 */
	public void setStreet(String street) {
		Street = street;
	}
	
	/**
	 * Set the city
	 */
	public void setCity(String city) {
		City = city;
	}
	
	/**
	 * Set the state
	 */
	public void setState(String state) {
		State = state;
	}
	
	/**
	 * Set the postal code
	 */
	public void setPostalCode(String zip) {
		PostalCode = zip;
	}
	
	/**
	 * Set the country
	 */
	public void setCountry(String country) {
		Country = country;
	}
	
	/**
	 * Set the latitude
	 */
	public void setLatitude(double latitude) {
		Latitude = latitude;
	}
	
	/**
	 * Set the longitude 
	 */
	public void setLongitude(double longitude) {
		Longitude = longitude;
	}
	
    protected void onOK() {
    	// This must be set before dismiss(), because dismissal runs onStop, which reports
    	// m_bResult to the listener.
    	m_bResult = true;
		saveAddress();
    	dismiss();
    }
    
    protected void onCancel() {
    	// Cancel still goes through onStop. The edited text is read back and reported, with
    	// bResult false.
    	m_bResult = false;
    	dismiss();
    }
    
    /**
     * Save the address from the input fields
     */
    protected void saveAddress() {
		Company     = ((EditText)findViewById(R.id.editTextCompany)).getText().toString();
		Street      = ((EditText)findViewById(R.id.editTextStreet)).getText().toString();
		City        = ((EditText)findViewById(R.id.editTextCity)).getText().toString();
		State       = ((EditText)findViewById(R.id.editTextState)).getText().toString();
		PostalCode  = ((EditText)findViewById(R.id.editTextZip)).getText().toString();
		Country     = ((EditText)findViewById(R.id.editTextCountry)).getText().toString();
		
		// An empty or non-numeric entry keeps the previous value. Latitude is parsed first, so a
		// bad longitude leaves a newly parsed latitude in place. Either way no error reaches the
		// user.
		try {
			Latitude    = Double.parseDouble(((EditText)findViewById(R.id.editTextLatitude)).getText().toString());
			Longitude   = Double.parseDouble(((EditText)findViewById(R.id.editTextLongitude)).getText().toString());
		} catch (NumberFormatException e) {
			Log.e(TAG, "saveAddress()", e);
		}
    }
    
    /**
     * Load the address into the input fields
     */
    protected void loadAddress() {
		((EditText)findViewById(R.id.editTextCompany)).setText(Company);
		((EditText)findViewById(R.id.editTextStreet)).setText(Street);
		((EditText)findViewById(R.id.editTextCity)).setText(City);
		((EditText)findViewById(R.id.editTextState)).setText(State);
		((EditText)findViewById(R.id.editTextZip)).setText(PostalCode);
		((EditText)findViewById(R.id.editTextCountry)).setText(Country);
		((EditText)findViewById(R.id.editTextLatitude)).setText(Double.toString(Latitude));
		((EditText)findViewById(R.id.editTextLongitude)).setText(Double.toString(Longitude));    	
    }
    
    /**
     * Set the listener for returning the address to the caller
     */
    protected void setLocationAddressListener(LocationAddressListener l) {
    	m_cLocationAddressListener = l;
    }
	
	@Override
	protected void onStart() {
		// Fields are refilled from the stored values on every start, so edits from an earlier
		// showing are replaced.
		super.onStart();

		//Load the address into the fields
		loadAddress();
		
		//Set the visibility of the company field
		findViewById(R.id.linearLayoutCompany).setVisibility((ShowCompany) ? View.VISIBLE : View.GONE);
		
		//Set focus to company or street
		if(ShowCompany)
			findViewById(R.id.editTextCompany).requestFocus();
		else
			findViewById(R.id.editTextStreet).requestFocus();
		
		//Start off a failure
		m_bResult = false;
	}
	
	@Override
	protected void onStop() {
		// Fields are read back on every stop, so the listener always gets the latest text
		// regardless of how the dialog closed.
		super.onStop();
		
		//Make sure we saved the address		
		saveAddress();
		
		//Notify the caller of the address
		if(m_cLocationAddressListener != null) {
			m_cLocationAddressListener.onResults(m_bResult, 
												 Company, Street, City, State, PostalCode, Country,
												 Latitude, Longitude);
		}
	}

	public void setShowCompany(boolean show) {
		ShowCompany = show;
		// When not showing, only the flag changes. onStart applies it to the layout and the
		// initial focus.
		if(isShowing()) {
			//Set the visibility of the company field
			findViewById(R.id.linearLayoutCompany).setVisibility((ShowCompany) ? View.VISIBLE : View.GONE);
		}
	}
}
