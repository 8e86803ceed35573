/*
 * Lets the user edit a company, a postal address, latitude and longitude in a no-title dialog, and
 * hands the edited values to a listener. Callers fill the fields with setAddress or the single
 * setters before showing. onStart copies the fields into the EditTexts, and onStop reads them back
 * and calls LocationAddressListener.onResults with m_bResult, which is true only when OK was
 * pressed. Because onStop saves each time the dialog stops, a cancel also reports the typed
 * values, flagged false.
 */
package com.zaldanix.clusbsync.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.helpers.Log;

public class LocationAddressDialog extends Dialog {
	public static final String TAG = "LocationAddressDialog";
	
	protected int m_iThemeID = R.style.CLTheme_Black;
	/**
	 * Reset to false on each start; only onOK sets it true, and onStop passes it to the listener.
	 */
	protected boolean m_bResult = false;
	
	/**
	 * These fields keep their values between showings: saveAddress overwrites them from the views
	 * and loadAddress writes them back.
	 */
	protected String Company = null;
	protected String Street = null;
	protected String City = null;
	protected String State = null;
	protected String PostalCode = null;
	protected String Country = null;
	protected double Latitude = 0;
	protected double Longitude = 0;
	/**
	 * When false, the company row is removed and focus goes to the street field instead.
	 */
	protected boolean ShowCompany = true;
	
	protected LocationAddressListener m_cLocationAddressListener = null;

	public LocationAddressDialog(Context context) {
		super(context);
	}

	public LocationAddressDialog(Context context, int theme) {
		super(context);
		m_iThemeID = theme;
	}

	public LocationAddressDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.location_address);
		// Set after the content view, making the window full width while its height follows the
		// content.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOK();
			}
		});
		findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancel();
			}
		});

		BaseActivity.updateAllFonts((LinearLayout)findViewById(R.id.linearLayoutMain));

		findViewById(R.id.linearLayoutTitle).setBackgroundColor(App.Colors.ColorDejaBlue);
	}

	public void setAddress(String Company, String Street, String City, String State, String PostalCode, String Country, double Latitude, double Longitude) {
		this.Company = Company;
		this.Street = Street;
		this.City = City;
		this.State = State;
		this.PostalCode = PostalCode;
		this.Country = Country;
		this.Latitude = Latitude;
		this.Longitude = Longitude;
	}
	
	public void setCompany(String company) {
		Company = company;
	}
	
	public void setStreet(String street) {
		Street = street;
	}
	
	public void setCity(String city) {
		City = city;
	}
	
	public void setState(String state) {
		State = state;
	}
	
	public void setPostalCode(String postalCode) {
		PostalCode = postalCode;
	}
	
	public void setCountry(String country) {
		Country = country;
	}
	
	public void setLatitude(double latitude) {
		Latitude = latitude;
	}
	
	public void setLongitude(double longitude) {
		Longitude = longitude;
	}
	
	/**
	 * Saves before dismissing; onStop then saves again from the same views.
	 */
	protected void onOK() {
		m_bResult = true;
		saveAddress();
		dismiss();
	}
	
	protected void onCancel() {
		m_bResult = false;
		dismiss();
	}
	
	/**
	 * Text fields are copied as typed. If latitude fails to parse, longitude is not read and both
	 * keep their earlier values. If only longitude fails, the new latitude is kept with the old
	 * longitude; for example, "12.5" and "abc" give Latitude 12.5 while Longitude stays unchanged.
	 */
	protected void saveAddress() {
		Company = ((EditText)findViewById(R.id.editTextCompany)).getText().toString();
		Street = ((EditText)findViewById(R.id.editTextStreet)).getText().toString();
		City = ((EditText)findViewById(R.id.editTextCity)).getText().toString();
		State = ((EditText)findViewById(R.id.editTextState)).getText().toString();
		PostalCode = ((EditText)findViewById(R.id.editTextZip)).getText().toString();
		Country = ((EditText)findViewById(R.id.editTextCountry)).getText().toString();
		
		try {
			Latitude = Double.parseDouble(((EditText)findViewById(R.id.editTextLatitude)).getText().toString());
			Longitude = Double.parseDouble(((EditText)findViewById(R.id.editTextLongitude)).getText().toString());
		} catch(NumberFormatException e) {
			Log.e(TAG, "saveAddress()", e);
		}
	}
	
	/**
	 * Coordinates are written with Double.toString, so an unset 0 shows as 0.0.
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
	
	public void setLocationAddressListener(LocationAddressListener listener) {
		m_cLocationAddressListener = listener;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		loadAddress();
		// Applied on every start, because setShowCompany may have been called while the dialog was
		// hidden.
		findViewById(R.id.linearLayoutCompany).setVisibility(ShowCompany ? View.VISIBLE : View.GONE);
		if(ShowCompany)
			findViewById(R.id.editTextCompany).requestFocus();
		else
			findViewById(R.id.editTextStreet).requestFocus();
		
		// Cleared here so that a result from an earlier showing is not reported again.
		m_bResult = false;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Runs after OK, Cancel or any other dismissal, so the listener gets the fields as last
		// edited, with m_bResult telling OK apart from the rest.
		saveAddress();
		
		if(m_cLocationAddressListener != null)
			m_cLocationAddressListener.onResults(m_bResult, Company, Street, City, State, PostalCode, Country, Latitude, Longitude);
	}
	
	/**
	 * While the dialog is shown, the row updates immediately; otherwise onStart applies it next
	 * time.
	 */
	public void setShowCompany(boolean showCompany) {
		ShowCompany = showCompany;
		
		if(isShowing())
			findViewById(R.id.linearLayoutCompany).setVisibility(ShowCompany ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Receives the OK flag and all eight address values once per stop of the dialog.
	 */
	public interface LocationAddressListener {
		void onResults(boolean bResult, String company, String street, String city, String state, String postalCode, String country, double latitude, double longitude);
	}
}
