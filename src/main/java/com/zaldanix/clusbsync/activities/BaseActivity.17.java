package com.zaldanix.clusbsync.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.location.LocationListener;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.contacts.ContactViewActivity;
import com.zaldanix.clusbsync.controls.CategoryLineView;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.dialogs.DialogTimeZoneSelection;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.dialogs.GenericOptionList.GenericOption;
import com.zaldanix.clusbsync.dialogs.TextInputDialog;
import com.zaldanix.clusbsync.helpers.GpsHelper.GpsLocation;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.PlacesAutocomplete;
import com.zaldanix.clusbsync.helpers.PlacesAutocomplete.PlacesEntry;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.sync.WifiSync;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shared base for the app's activities. It holds the theme inputs, a handler for posting to the UI
 * thread, and the contact, map and time zone dialogs.
 */
public abstract class BaseActivity extends FragmentActivity implements LocationListener, TitleBarHelper.TitleBar  {
	public String TAG = "BaseActivity";
	protected int m_iThemeMiscFlag;
	protected Class<? extends Activity> m_cThemeClass;
	protected Handler m_handler;

	
	// next time we should check to see if the WifiSync IP set is incorrect, 0 no needs to be set on app start
	protected static long nextVerifyWifiSyncIPCheck = 0;
	
	public interface SelectionDlgCallback {
		public void onResult(ArrayList<Object> selectedOptions, boolean[] selectedFlags, int addNewItemCommandID);
		public void onCancel();
	}
	
	public interface TimeZoneSelectionDialogCallback {
		public void onSelected(TimeZone timeZone); // will be null if canceled
	}
	
	public interface ProgressCancelCallback {
		public void onCancel();
	}
	
	protected void onSearchForMissingAddresses() {
		App.DB.clearInvalidAddressLongLat();
	}
	
	public interface FillLocationCallback {
		public void onComplete(boolean bConnect);
		public boolean onProgress(int iOnRecord, int iMaxRecords); // return true to continue, false to cancel
	}
	
	/**
	 * Drives the "map nearby" flow. onShowMap receives the chosen option ID and the source
	 * location, which may be null.
	 */
	public interface CheckAndPromptForLocationFillCallback {
		public void fillLocationInfo(FillLocationCallback callback);
		public boolean useSourceLocationPrompt();
		public ArrayList<GenericOption> getOptions();
		public void onShowMap(final long lID, final GpsLocation sourceLocation);
		public int getCursorCount();
		public Cursor getCursor(int iRow);
	}
	
	/**
	 * Option IDs: 0 uses the current location, 1 prompts for a place, 2 searches for missing
	 * addresses. Option 2 is offered only when the subclass supports it.
	 */
	private void showChooseMapNearbyLocation(final CheckAndPromptForLocationFillCallback callback) {
		ArrayList<GenericOption> options = new ArrayList<GenericOption>();
		options.add(new GenericOption(0L, getString(R.string.current_location)));
		options.add(new GenericOption(1L, getString(R.string.specify_location)));
		if (isSearchForMissingAddressesSupported())
			options.add(new GenericOption(2L, getString(R.string.search_for_missing_addresses)));
		
		showGenericSelection(options, -1, false, new SelectionDlgCallback() {
			public void onResult(ArrayList<Object> selectedOptions, boolean[] selectedFlags, int addNewItemCommandID) {
				if (selectedOptions != null && selectedOptions.size() > 0) {
					GenericOption option = (GenericOption) selectedOptions.get(0);
					if (option != null) {
						if (option.m_lID == 1)
							showSpecifyLocationForMapNearby(callback);
						else if (option.m_lID == 0)
							showDialogOnShowMapOptions(callback, null);
						else if (option.m_lID==2)
							onSearchForMissingAddresses();
					}
				}
			}
			public void onCancel() {
				
			}
		}, getString(R.string.map_nearby_to_location));
	}
	
	private void showSpecifyLocationForMapNearby(final CheckAndPromptForLocationFillCallback callback) {
		// When the callback does not want a source location, the text prompt is skipped and the
		// current location is used.
		if (!callback.useSourceLocationPrompt()) {
			showDialogOnShowMapOptions(callback, null);
			return;
		}
		
		ArrayList<GenericOptionList.GenericOption> list = new ArrayList<GenericOptionList.GenericOption>();
		
		String[] countries = Locale.getISOCountries();
		String countryCode = App.getCountryCode();
		GenericOptionList.GenericOption optionSelected = null;
		
		for (String country : countries) {
			Locale locale = new Locale("", country );
			GenericOptionList.GenericOption optionToAdd = new GenericOptionList.GenericOption(country, locale.getDisplayCountry());
			// Preselects the device's country code, ignoring case. If there is no match, nothing
			// is preselected.
			if (country!=null && countryCode!=null && country.equalsIgnoreCase(countryCode))
				optionSelected = optionToAdd;
			list.add(optionToAdd);
		}
		
		
		// Sorted by display name rather than ISO code, so the order follows the current locale.
		Collections.sort(list, new Comparator<GenericOptionList.GenericOption>() {
	        public int compare(GenericOptionList.GenericOption option1, GenericOptionList.GenericOption option2) {
	            return option1.m_sLabel.compareToIgnoreCase(option2.m_sLabel);
	        }
	    });
		
		// The listener's optionSelected parameter hides the local preselected country. The lookup
		// uses the country chosen in the dialog. An empty answer skips the lookup and continues
		// with no source location.
		showTextInputDialog(getString(R.string.app_name), getString(R.string.specify_location_prompt), null, null, new TextInputDialog.OnTextInputListener() {
    		public void onResult(String sResult, boolean bCanceled, final GenericOptionList.GenericOption optionSelected) {
    			if (sResult == null || sResult.length() <= 0) {
    				showDialogOnShowMapOptions(callback, null);
    				return;
    			} else {
    				// The place lookup runs on a new thread. The result is posted back through
    				// m_handler, so m_handler must already exist when this dialog returns.
    				new Thread(new Runnable() {
    					public void run() {
			    			PlacesEntry placeToFind = new PlacesEntry();
			    			placeToFind.DetailFormattedAddress = sResult;
			    			if (optionSelected != null)
			    				placeToFind.DetailCountry = optionSelected.m_sID;
			    			ArrayList<PlacesEntry> arGoogleResults = PlacesAutocomplete.getAutocomplete(getContext(), placeToFind);
			    			GpsLocation gpsCurrent = null;
			    			if (arGoogleResults != null && arGoogleResults.size() > 0) {
			    				// go get the GPS location
			    				arGoogleResults.get(0).getDetails(getContext(), 1);
			    				gpsCurrent = new GpsLocation(arGoogleResults.get(0).DetailLongitude, arGoogleResults.get(0).DetailLatitude);
			    			}
			    			
			    			// Recorded on every lookup, including ones that found nothing.
			    			updatePlacesAPIUsage();
			    			
					        final GpsLocation location = gpsCurrent;
			    			m_handler.post(new Runnable() {
			    				public void run() {
			    					// A failed lookup is only logged. The options dialog still
			    					// opens with a null location, which is the same path as
			    					// picking the current location.
			    					if (location == null) {
			    			    		Log.d(TAG, "showSpecifyLocationForMapNearby() failed to find GPS of location: " + sResult);
			    			    	}
			    			    	showDialogOnShowMapOptions(callback, location);
			    				}
			    			});
    					}
    				}).start();
    			}
    		}
    	}, getString(R.string.label_contact_address_country), list, optionSelected);
	}
	

	/**
	 * With no options from the callback, onShowMap gets ID 0. A null source location means the
	 * current location.
	 */
	private void showDialogOnShowMapOptions(final CheckAndPromptForLocationFillCallback callback, final GpsLocation sourceLocation) {
		if (callback==null)
			return;
		
		ArrayList<GenericOptionList.GenericOption> options = null;
		if (callback!=null)
			options = callback.getOptions();
		
		if (options!=null && options.size()>0)
			showGenericSelection(options, null, false, new SelectionDlgCallback() {
				public void onResult(ArrayList<Object> selectedOptions, boolean[] selectedFlags, int addNewItemCommandID) {
					if (selectedOptions != null && selectedOptions.size() > 0) {
						GenericOption option = (GenericOption) selectedOptions.get(0);
						if (callback!=null)
							callback.onShowMap(option.m_lID, sourceLocation);
					}
				}
				public void onCancel() {
					
				}
			});
		else if (callback!=null)
			callback.onShowMap(0, sourceLocation);
	}
	
	
	private void startFillLocationInfo(final CheckAndPromptForLocationFillCallback callback) {
		if (callback==null)
			return;
		
		class MyFillLocationCallback implements FillLocationCallback {
			public boolean m_bContinue=true;
			public int m_iLastPercent=0;

			public boolean onProgress(int iOnRecord, int iMaxRecords) {
				final int iPercent;
				// Integer percent, for example record 37 of 150 gives 3700/150 = 24. With no
				// records the percent stays 0 rather than dividing by zero.
				if (iMaxRecords>0)
					iPercent = (iOnRecord*100)/iMaxRecords;
				else
					iPercent = 0;
				final int iOnRecordFinal = iOnRecord;
				final int iMaxRecordsFinal = iMaxRecords;
				runOnUiThread(new Runnable() {
					public void run() {
						String sMessage = Utility.getString(getString(R.string.retrieving_record_locations), Integer.toString(iOnRecordFinal), Integer.toString(iMaxRecordsFinal)) + "\n\n" + getString(R.string.open_maps_search_slow);
						updateGenericProgress(sMessage, iPercent);
					}
				});
				// The last percent is kept so the cancel message can redraw the bar at the same
				// position.
				m_iLastPercent = iPercent;
				// Returning false asks fillLocationInfo to stop. The flag is set by the progress
				// dialog's cancel button.
				return m_bContinue;
			}
			
			public void onComplete(boolean bResums) {
				dismissGenericProgress();
				Log.d(TAG, "startFillLocationInfo() onComplete(" + bResums + ")");
				// After filling finishes or is canceled, the flow returns to the source location
				// prompt.
				runOnUiThread(new Runnable() {
					public void run() {
						showSpecifyLocationForMapNearby(callback);
					}
				});
			}
		}		
		final MyFillLocationCallback fillLocationCallback = new MyFillLocationCallback();
		
		// add progress bar
		showGenericProgress(getString(R.string.retrieving_data), 0, new ProgressCancelCallback() {
			public void onCancel() {
				Log.d(TAG, "startFillLocationInfo() Canceling...");
				fillLocationCallback.m_bContinue=false;
			   	runOnUiThread(new Runnable() {
			   		public void run() {
			   			updateGenericProgress(getString(R.string.canceling), fillLocationCallback.m_iLastPercent);
			   		}
			   	});
			}
		});
		

		// fillLocationInfo runs on this worker thread, so its progress and completion callbacks
		// arrive off the UI thread. That is why they post their UI work with runOnUiThread.
		Thread thread = new Thread()
		{
			public void run() 
			{
				if (callback!=null)
					callback.fillLocationInfo(fillLocationCallback);
			}
		};
		thread.start();
	}
	
	/**
	 * Bring up a dialog box to allow the user to set a time zone
	 */
	protected void showTimeZoneSelectionDialog(String timeZoneToSelect, final TimeZoneSelectionDialogCallback callback) {
		Log.d(TAG, "showTimeZoneSelectionDialog()");
		
		// Nothing is shown while the activity is finishing, and the callback is never called in
		// that case.
		if (isFinishing()) {
			Log.d(TAG, "showTimeZoneSelectionDialog() failed, isFinishing() is true");
			return;
		}
		
		DialogTimeZoneSelection dialog = new DialogTimeZoneSelection(getContext());
		// An empty or null ID falls back to the device's default time zone.
		if (timeZoneToSelect != null && timeZoneToSelect.length() != 0)
			dialog.setTimeZone(timeZoneToSelect);
		else
			dialog.setTimeZone(TimeZone.getDefault().getID());
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface arg0) {
				if (callback != null) {
					DialogTimeZoneSelection dialog = (DialogTimeZoneSelection)arg0;
					if (dialog.getResult() == true) {
						String timezone = dialog.getTimeZone();
						// Cancel and an empty result both give null. An unknown ID becomes GMT
						// through TimeZone.getTimeZone.
						if (timezone != null && timezone.length() != 0)
			 				callback.onSelected(TimeZone.getTimeZone(timezone));
			 			else
			 				callback.onSelected(null);
					} else {
						callback.onSelected(null);
					}
				}
			}
		});
		dialog.show();
	}
	
	/**
	 * Check to see if the IP address currently set for Wifi Sync is a different address then what is currently set in the prefs. If
	 * it is and the sync type is wifi sync we need to update the check IP service.
	 * The check runs at most once every 15 minutes.
	 */
	protected void verifyWifiSyncIP() {
		long lCurrentTime = System.currentTimeMillis();
		// The throttle is static, so every activity shares one 15-minute window (1000*60*15 =
		// 900000 ms). It starts at 0, so the first call after process start always checks. The
		// next check time moves forward before the sync type is read, so a call made while the
		// sync type isn't 3 still delays the next check by 15 minutes.
		if (nextVerifyWifiSyncIPCheck <= lCurrentTime) {
			nextVerifyWifiSyncIPCheck = lCurrentTime + 1000*60*15;

			// Only sync type 3 triggers the IP comparison. The preference defaults to 8.
			if (App.getPrefLong(getContext(), "syncType", 8L) == 3L) {
				if (WifiSync.isWifiIPDifferent(getContext()) == true) {
					Log.d(TAG, "Wifi IP address changed, sending verifyip broadcast");
					WifiSync.sendBroadcastVerifyIP(getContext());
				}
			}
		}
	}
	
	/**
	 * Update the font size of the given view, this supports any view derived from a text view
	 * @param view The text view to update
	 */
	protected void updateNoteFontSize(View view) {
		try {
			// Views that are not TextViews are ignored. Any exception below is logged and
			// swallowed.
			if (view == null || (view instanceof TextView) == false)
				return;
			Utility.changeViewAppearance(getContext(), view,
					getViewStyle(), getViewStyleBold(),
					null, getViewStyleLarge(), getViewStyleSmall(),
					getViewStyleLargeBold(), getViewStyleSmallBold(),
					getViewStyleVerySmall(), getViewStyleVerySmallBold(),
					getViewStyleMedium(), getViewStyleMediumBold());
			if (App.getPrefLong(getContext(), "noteMonospaceFont") == 1) {
				Typeface typeFace = getFont(getContext(), 2, false);
				((TextView)view).setTypeface(typeFace, Typeface.NORMAL);
				
				if ((view instanceof EditText) == true) {
					// A 3 dp padding, for example density 2.0 gives 6 px, on a transparent
					// background replaces the default EditText background.
					int iPaddingAmount = (int)(App.getDisplayMetrics(getContext()).density * 3.0);
					ShapeDrawable shape = new ShapeDrawable(new RectShape());
					shape.setPadding(iPaddingAmount, iPaddingAmount, iPaddingAmount, iPaddingAmount);
					shape.getPaint().setColor(Color.argb(0, 0, 0, 0));
					
					((EditText)view).setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
					((EditText)view).setBackgroundDrawable(shape);
				}

			}
		} catch (Exception ex) {
			Log.e(TAG, "updateNoteFontSize()", ex);
		}
	}
	
	protected int calculateThemeID() 
	{		
		// The card theme, when used, is derived from the base theme ID rather than replacing the
		// lookup.
		int iThemeID = App.loadTheme(getContext(), m_cThemeClass, m_iThemeMiscFlag);
		
		if (useCardTheme())
			iThemeID = getCardTheme(iThemeID);
		
		return iThemeID;
	}
	
	/**
	 * Send an email to the given contact id, opens dialog prompts if there are multiple emails
	 */
	protected void onSendEmailToContact(long lID) 
    {
    	ArrayList<GenericOption> options = new ArrayList<GenericOption>();
    	GenericOption option;
    	String emailTo = null;
    	String sPlusEmailsTo = null;
    	String emailFieldName;
    	String email;
    	Cursor cursor;
    	
    	Log.d(TAG, "onSendEmailToContact()");
    	
    	// get the contact information
    	if (App.DB != null) {
    		cursor = App.DB.getContact(lID);
    		if (cursor != null) {
    			if (cursor.moveToFirst() == true) {
		    		// build a list of emails to send to
		    		for (int iIndex = 1; iIndex <= 3; iIndex++) {
		    			email = cursor.getString(ClxContacts.Fields.getEmailValueCol(iIndex));
		    			if (email != null && email.length() > 0) {
		    				emailFieldName = getString(R.string.label_contact_email);
		    				option = new GenericOption(iIndex, emailFieldName);
		    				option.m_sSelection = email;
		    				option.m_iIconID = R.drawable.menu_email;
			    			options.add(option);
		    			}
		    		}
		    		
		    		// Used only when the contact has no email of its own. Column 134 is split on
		    		// ';' and each part is parsed as a contact ID. Column 167 supplies extra
		    		// addresses.
		    		emailTo = cursor.getString(134);
		    		sPlusEmailsTo = cursor.getString(167);
    			}
	    		
	    		// Closed whether or not the cursor had a row.
	    		cursor.close();
    		}
    	}
    	
    	// One address is sent at once without a dialog. Several addresses open a picker.
    	if (options.size() == 1) {
	    	Intent intent = new Intent(Intent.ACTION_SEND);
	    	intent.putExtra(Intent.EXTRA_EMAIL, new String[] {options.get(0).m_sSelection});
	    	intent.setType("text/csv");
	    	startActivity(intent);
    	} else if (options.size() > 1) {
    		showGenericSelection(options, 0, false, new SelectionDlgCallback() {
	    			public void onResult(ArrayList<Object> selectedOptions, boolean[] selectedFlags, int addNewItemCommandID) {
	    				if (selectedOptions == null || selectedOptions.size() < 1)
	    					return;
	    				
	    				GenericOption firtOption = (GenericOption)selectedOptions.get(0);
	    				if (firtOption != null) {
					    	Intent intent = new Intent(Intent.ACTION_SEND);
					    	intent.putExtra(Intent.EXTRA_EMAIL, new String[] {firtOption.m_sSelection});
					    	intent.setType("text/csv");
			    			startActivity(intent);
	    				}
	    			}
	    			
	    			public void onCancel() {
	    				
	    			}
	    		});
    	} else if (options.size() == 0 && emailTo != null && emailTo.length() > 0) {
    		this.onEmailMultipleContacts(Utility.splitString(emailTo, ";"), Utility.splitString(sPlusEmailsTo, ";"));
    	}
    }
    
    protected void onEmailMultipleContacts(Long[] alContactIDs) 
    {
    	if (alContactIDs == null || alContactIDs.length == 0)
    		return;
    	
    	long[] alContacts = new long[alContactIDs.length];
    	for (int iIndex= 0; iIndex < alContactIDs.length; iIndex++)
    		alContacts[iIndex] = alContactIDs[iIndex];
    	onEmailMultipleContacts(alContacts, null);
    }
    
    /**
     * Send an email to a list of contacts defined by their ids, also supports the 
     * email:to and plusemail:to fields as well
     */
    protected void onEmailMultipleContacts(String[] sContactIDs, String[] sExtraAddresses) 
    {
    	if (sContactIDs == null || sContactIDs.length == 0)
    		return;
    	
    	long[] alContacts = new long[sContactIDs.length];
    	for (int iIndex= 0; iIndex < sContactIDs.length; iIndex++)
    		alContacts[iIndex] = Long.parseLong(sContactIDs[iIndex]);
    	onEmailMultipleContacts(alContacts, sExtraAddresses);
    }
    
    /**
     * Each contact contributes at most one address, the first non-empty one of slots 1 to 3.
     * Contact addresses are not checked against each other. Extra addresses are skipped when they
     * match an address already added, ignoring case.
     */
    protected void onEmailMultipleContacts(long alContactIDs[], String[] sExtraAddresses) 
    {
    	if (App.DB == null || alContactIDs == null || alContactIDs.length == 0)
    		return;
    	
    	Cursor cursor;
    	HashMap<String, Boolean> hmAlreadyAdded = new HashMap<String, Boolean>();
    	ArrayList<String> alEmails = new ArrayList<String>();
    	String sEmail;
    	
		for (long lID : alContactIDs) {
			cursor = App.DB.getContact(lID);
			if (cursor != null) {
				if (cursor.moveToFirst() == true) {
					for (int iIndex = 1; iIndex <= 3; iIndex++) {
						sEmail = cursor.getString(ClxContacts.Fields.getEmailValueCol(iIndex));
						if (sEmail != null && sEmail.length() > 0) {
							alEmails.add(sEmail);
							hmAlreadyAdded.put(sEmail.toUpperCase(), true);
							break;
						}
					}
				}
				
				cursor.close();
			}
		}

		// add the email:to addresses
		if (sExtraAddresses != null) {
			for (String sExtraEmail : sExtraAddresses) {
				if (hmAlreadyAdded.containsKey(sExtraEmail.toUpperCase()) == false) {
					alEmails.add(sExtraEmail);
					hmAlreadyAdded.put(sExtraEmail.toUpperCase(), true);
				}
			}
		}
		
    	// do we have any addresses to send to
		if (alEmails.size() > 0) {
	    	Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_EMAIL, alEmails.toArray(new String[alEmails.size()]));
	    	
	    	intent.setType("text/csv");
	    	startActivity(intent);
		}
    }
	
    
    /**
     * Send an sms to the given contact id, opens dialog prompts if there are multiple sms
     */
    protected void onSendSMSToContact(long lID) 
    {
    	ArrayList<GenericOption> options = new ArrayList<GenericOption>();
    	GenericOption option;
    	String phoneTo = null;
    	int phoneLabel;
    	String phone;
    	String phoneCustomLabel;
    	String phoneLabelText;
    	Cursor cursor;
    	
    	Log.d(TAG, "onSendSMSToContact()");
    	
    	// get the contact information
    	if (App.DB != null) {
    		cursor = App.DB.getContact(lID);
    		if (cursor != null) {
    			if (cursor.moveToFirst() == true) {
		    		// build a list of phone numbers to send to
		    		for (int iIndex = 1; iIndex <= 10; iIndex++) {
		    			phone = cursor.getString(ClxContacts.Fields.getPhoneValueCol(iIndex));
		    			phoneLabel = cursor.getInt(ClxContacts.Fields.getPhoneLabelCol(iIndex));
		    			phoneCustomLabel = cursor.getString(ClxContacts.Fields.getPhoneCustomLabelCol(iIndex));
		    			if (phone != null && phone.length() > 0) {
		    				phoneLabelText = ContactViewActivity.getPhoneLabel(phoneLabel, phoneCustomLabel, getContext());
		    				option = new GenericOption(iIndex, phoneLabelText);
		    				option.m_sSelection = phone;
		    				option.m_iIconID = R.drawable.contact_sms;
			    			options.add(option);
		    			}
		    		}
		    		
		    		// Same fallback as email: column 134 is split on ';' into contact IDs when the
		    		// contact has no phone of its own.
		    		phoneTo = cursor.getString(134);
    			}
	    		
	    		cursor.close();
    		}
    	}
    	
    	if (options.size() == 1) {
    		DejaLink.launchSMS(getContext(), options.get(0).m_sSelection);
    	} else if (options.size() > 1) {
    		showGenericSelection(options, 0, false, new SelectionDlgCallback() {
    			public void onResult(ArrayList<Object> selectedOptions, boolean[] selectedFlags, int addNewItemCommandID) {
    				if (selectedOptions == null || selectedOptions.size() < 1)
    					return;
    				
    				GenericOption firtOption = (GenericOption)selectedOptions.get(0);
    				if (firtOption != null) {
    					DejaLink.launchSMS(getContext(), firtOption.m_sSelection);
    				}
    			}
    			
    			public void onCancel() {
    				
    			}
    		});
    	} else if (options.size() == 0 && phoneTo != null && phoneTo.length() > 0) {
    			onSMSMultipleContacts(Utility.splitString(phoneTo, ";"));
    	}
    }
    
    protected void onSMSMultipleContacts(Long[] alContactIDs) 
    {
    	if (alContactIDs == null || alContactIDs.length == 0)
    		return;
    	
    	long[] alContacts = new long[alContactIDs.length];
    	for (int iIndex= 0; iIndex < alContactIDs.length; iIndex++)
    		alContacts[iIndex] = alContactIDs[iIndex];
    	onSMSMultipleContacts(alContacts);
    }
    
    /**
     * Send an sms to a list of contacts defined by their ids
     */
    protected void onSMSMultipleContacts(String[] sContactIDs) 
    {
    	if (sContactIDs == null || sContactIDs.length == 0)
    		return;
    	
    	long[] alContacts = new long[sContactIDs.length];
    	for (int iIndex= 0; iIndex < sContactIDs.length; iIndex++)
    		alContacts[iIndex] = Long.parseLong(sContactIDs[iIndex]);
    	onSMSMultipleContacts(alContacts);
    }
    
    /**
     * Each contact contributes at most one number, and contacts with no phone add nothing. All
     * numbers go to a single launchSMS call joined with ';'.
     */
    protected void onSMSMultipleContacts(long[] alContactIDs) 
    {
    	if (App.DB == null || alContactIDs == null || alContactIDs.length == 0)
    		return;
    	
    	Cursor cursor;
    	ArrayList<String> alPhoneNumbers = new ArrayList<String>();
    	String sFirstPhone;
    	String sPhone;
    	String sPhoneToUse;
    	int iPhoneLabel;
    	
		for (long lID : alContactIDs) {
			cursor = App.DB.getContact(lID);
			if (cursor != null) {
				if (cursor.moveToFirst() == true) {
					sFirstPhone = null;
					sPhoneToUse = null;
					// prefer the first phone with label type 2, else the first phone found
					for (int iIndex = 1; iIndex <= 10; iIndex++) {
						sPhone = cursor.getString(ClxContacts.Fields.getPhoneValueCol(iIndex));
						if (sPhone == null || sPhone.length() <= 0)
							continue;
						
						iPhoneLabel = cursor.getInt(ClxContacts.Fields.getPhoneLabelCol(iIndex));
						if (cursor.getInt(ClxContacts.Fields.getPhoneLabelCol(iIndex)) == 2 && sPhone != null && sPhone.length() > 0) {
							sPhoneToUse = sPhone;
							break;
						}
						
						if (sFirstPhone == null && sPhone != null && sPhone.length() > 0)
							sFirstPhone = sPhone;
					}
					if (sPhoneToUse != null && sPhoneToUse.length() > 0)
						alPhoneNumbers.add(sPhoneToUse);
					else if (sFirstPhone != null && sFirstPhone.length() > 0)
						alPhoneNumbers.add(sFirstPhone);
				}
				
				cursor.close();
			}
		}

    	// do we have any addresses to send to
    	if (alPhoneNumbers.size() > 0)
    		DejaLink.launchSMS(getContext(), Utility.ArrayListToString(alPhoneNumbers, ";"));
    }
    
    protected void fillCategoryLineView(CategoryLineView view, String sCategories) {
    	view.clearColors();
    	ArrayList<String> alCategories = Utility.splitStringArrayList(sCategories, ";");
    	for (String category : alCategories)
    		view.addColor(getCategoryColor(category));
    	// With no categories, one color for the empty category is added, so the view is never left
    	// without a color.
    	if (alCategories.size() == 0)
    		view.addColor(getCategoryColor(""));
    }
}
