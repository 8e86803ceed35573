package com.zaldanix.clusbsync.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.WidgetHelper;
import com.zaldanix.clusbsync.activities.other.ImageActivity;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.dialogs.DialogYesNoWithCheckbox;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.helpers.GpsHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.sync.CloudSyncService;
import com.zaldanix.clusbsync.sync.WifiSync;
import com.zaldanix.clusbsync.sync.XMPPClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Base for the app's activities: sharing of vCard and vCal files, one-shot location fixes, push
 * sync after record edits, and themed dialog contexts.
 */
public abstract class BaseActivity extends FragmentActivity implements LocationListener, TitleBarHelper.TitleBar {
	public String TAG = "BaseActivity";
	
	/**
	 * Passed to App.getThemePrefID to pick the dialog theme.
	 */
	public int m_iThemeID = 0;

	protected String m_sCategories;
	protected Handler m_handler;
	protected Activity m_cActivityParent;
	protected String m_sPromptWithCheckboxText;
	protected DialogYesNoWithCheckbox.OnDialogResult m_cPromptWithCheckboxCallback;

	/**
	 * onResult gets the chosen objects, the check states and an index; onCancel is called when
	 * nothing is chosen.
	 */
	public interface SelectionDlgCallback {
		void onCancel();

		void onResult(ArrayList<Object> listResults, boolean[] checkedItems, int iIndex);
	}

    public static Intent getSharedFileIntent(Context context, File file, String sType, String sFieldName) {
        Intent intentShareFPath = null;

        // Returns null when the file is null or does not exist. Callers that pass the result on
        // must allow for null.
        if(file == null) {
            Log.d("BaseActivity", "getSharedFileIntent() failed, invalid file");
        } else if(!file.exists()) {
            Log.d("BaseActivity", "getSharedFileIntent() failed, file does not exist");
        } else {
            // With no field name given, the URI goes in EXTRA_STREAM, the usual extra for a shared
            // attachment.
            if(sFieldName == null || sFieldName.length() == 0)
                sFieldName = Intent.EXTRA_STREAM;

            File      sharedFolder = new File(context.getFilesDir(), "shared_files");
            File      fileCopy     = new File(sharedFolder, file.getName());
            // Only files outside shared_files are copied in. A file already inside is shared from
            // where it is, and the FileProvider URI can only point under that folder.
            boolean   bClearFile   = (file.getPath().contains(sharedFolder.getPath()) == false);

            intentShareFPath = new Intent();

            String sExtension = Utility.getFileExtension(fileCopy.getPath());
            // An upper-case "PDF" extension is lower-cased on the copy's name only, so
            // "Report.PDF" is shared as "Report.pdf". Other extensions keep their case.
            if(sExtension != null && sExtension.equalsIgnoreCase("PDF")) {
                fileCopy = new File(Utility.replaceFileExtension(fileCopy.getPath(), sExtension.toLowerCase()));
                Log.d("BaseActivity", "Using lower case extension: " + fileCopy.getName());
            }

            intentShareFPath.setAction(Intent.ACTION_SEND);

            if(!sharedFolder.exists())
                sharedFolder.mkdir();

            if(bClearFile)
                if(!Utility.copyFile(file.getPath(), fileCopy.getPath(), true))
                    Log.d("BaseActivity", "Copy failed");

            Log.d("BaseActivity", "getSharedFileIntent() File.exists(): " + fileCopy.exists());
            // The authority is the package name plus ".fileprovider". A failed copy is only
            // logged, so a URI is still built for a file that may be missing.
            Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", fileCopy);

            if(sType != null && sType.length() > 0)
                intentShareFPath.setType(sType);

            intentShareFPath.putExtra(sFieldName, fileUri);
            // The receiving app gets read access only through this grant on the content URI; the
            // file itself stays private to this app.
            intentShareFPath.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        return intentShareFPath;
    }

    public static Intent getSharedFileIntent(Context context, String sFileName, String sType, String sFieldName) {
        return getSharedFileIntent(context, getSharedFile(context, sFileName), sType, sFieldName);
    }

    /**
     * Always returns a File under shared_files. Failing to create the folder or the empty file is
     * only logged, so the caller may get a path that does not exist.
     */
    public static File getSharedFile(Context context, String sFileName) {
        File sharedFolder = new File(context.getFilesDir(), "shared_files");

        // Create folder if it does not exist
        if(!sharedFolder.exists()) {
            // Creates the base folder if it does not exist
            if (sharedFolder.mkdir() == false) {
                Log.d("BaseActivity", "getSharedFile() failed to create folder: " + sharedFolder.toString());
            } // end if
        } // end if

        // Create File
        File sharedFile = new File(sharedFolder, sFileName);
        if (sharedFile.exists() == false) {
            try {
                // Creates the file if it does not exist.
                if (sharedFile.createNewFile() == false) {
                    Log.d("BaseActivity", "getSharedFile() returned false, failed to create file (" + sharedFile.toString() + ")");
                }// end if
            } catch (IOException ioEx) {
                Log.e("BaseActivity", "getSharedFile() failed to create file", ioEx);
            }
        }

        return sharedFile;
    }

	protected void sendVCard(final long lContactID) {
		final ArrayList<GenericOptionList.GenericOption> listOptions = new ArrayList<GenericOptionList.GenericOption>();
		
		listOptions.add(new GenericOptionList.GenericOption(0L, getString(R.string.send_all_fields),                 ClSqlDatabase.SendVCardOption.AllFields));
		listOptions.add(new GenericOptionList.GenericOption(0L, getString(R.string.send_all_except_notes),           ClSqlDatabase.SendVCardOption.AllFieldsExceptNotes));
		listOptions.add(new GenericOptionList.GenericOption(0L, getString(R.string.send_name_and_address),           ClSqlDatabase.SendVCardOption.NameAndAddress));
		
		showGenericSelection(listOptions, null, false, new SelectionDlgCallback() {
		
			@Override
			public void onCancel() {
			}

			@Override
			public void onResult(ArrayList<Object> listResultObjects, boolean[] checkedItems, int iMultichoiceResultIndex) {
				// Only the first selected option is used; its object must be a SendVCardOption.
				if(listResultObjects != null && listResultObjects.size() > 0) {
					GenericOptionList.GenericOption option = (GenericOptionList.GenericOption)listResultObjects.get(0);
					
					sendVCard(lContactID, (ClSqlDatabase.SendVCardOption)option.m_oObject);
				}
			}
		
		});
	}
	
	protected void sendVCard(long lContactID, ClSqlDatabase.SendVCardOption eSendType) {
		try {
			String sFPath = null;
			
			if(App.DB != null)
				sFPath = App.DB.createVCard(lContactID, eSendType );
			
			// Nothing is shared when no database is open or no file path comes back.
			if(sFPath != null && sFPath.length() > 0)
				startActivity(Intent.createChooser(getSharedFileIntent(new File(sFPath), "text/x-vcard"), null));
		} catch(Exception ex) {
			Log.e(TAG, "sendVCard()", ex);
		}
	}
	
	/**
	 * Several events go into one file with no subject, recipients or body. A single event takes
	 * the per-event path, which fills those in.
	 */
	protected void sendVCal(ArrayList<Long> listEventIDs) {
		if(listEventIDs == null || listEventIDs.size() == 0) {
			// Nothing to do
		} else if(listEventIDs.size() == 1) {
			sendVCal(listEventIDs.get(0));
		} else {
			try {
				if(App.DB != null) {
					// The export format comes from the "calendarExportFormat" pref and defaults to
					// 2. The single-event path reads it the same way.
					int iFormat = (int) App.getPrefLong("calendarExportFormat", 2);
					
					String sFPath = App.DB.createVCal(listEventIDs, iFormat);
					startActivity(Intent.createChooser(getSharedFileIntent(new File(sFPath), "text/x-vcalendar"), null));
				}
			} catch(Exception ex) {
				Log.e(TAG, "sendVCal(array)", ex);
			}
		}
	}
	
	/**
	 * Shares one event's vCal file as an email-style intent. Attendees become recipients, the
	 * title becomes the subject, and notes, time, place and attendees make up the body.
	 */
	protected void sendVCal(long lEventID) {
		try {
			String sFPath = null;
			if(App.DB != null) {
				int iFormat = (int) App.getPrefLong("calendarExportFormat", 2);
				
				sFPath = App.DB.createVCal(lEventID, iFormat );
			}
			
			if(sFPath != null && sFPath.length() > 0) {
				Intent intent = getSharedFileIntent(new File(sFPath), "text/x-vcalendar");
				ArrayList<String> listEmails = new ArrayList<String>();		// Will be name<email> or just email
				ArrayList<String> listWho    = new ArrayList<String>();		// Will be name or email
				ClxSimpleDateFormat format   = new ClxSimpleDateFormat();
				 
				// Load the event
				Cursor cursorEvent       = App.DB.getEvent(lEventID); 
				String sTitle            = null;
				String sLocation         = null;
				String sAttendees        = null;
				String sNotes            = null;
				boolean bAllDay          = false;
				String sTimeZone         = null;
				long lDateStart			 = 0; 
				long lDateEnd            = 0;
				String sDetails          = "";
				String sAttendeesDisplay = "";
				
				// If the event row is missing, title, location and attendees stay null and both
				// dates stay 0. The file is still shared, with When built from those zeros.
				if(cursorEvent != null) {
			  		if(cursorEvent.moveToFirst()) {
				  		sAttendees      = cursorEvent.getString(22);
			  			sTitle          = cursorEvent.getString(1);
			  			sLocation       = cursorEvent.getString(18);
				  		sNotes		    = cursorEvent.getString(17);
				  		sTimeZone       = cursorEvent.getString(14);
			  			lDateStart	    = cursorEvent.getLong(3);
				  		lDateEnd	    = cursorEvent.getLong(4);
				  		bAllDay         = cursorEvent.getInt(5) == 1;
					}
			  		
			  		cursorEvent.close();
			  		cursorEvent = null;
				}
				
				// Setup the sendto field
				// Add each email address to the send to field
				int iCurrent;
				String sAttendeeName           = null;
				String sAttendeeEmail          = null;
				String[] listAttendee          = CL_Tables.listToArray(sAttendees, ";");
				if(listAttendee != null && listAttendee.length > 0) {
					int nAttendees = listAttendee.length;
					for(iCurrent = 0; iCurrent < nAttendees; iCurrent++) {
						// Each ';'-separated attendee entry must be a numeric contact ID.
						// Otherwise parseLong throws, the outer catch logs it, and nothing is
						// shared.
						Cursor cursorContact = App.DB.getContact(Long.parseLong(listAttendee[iCurrent]));
						if(cursorContact != null) {
			  				if(cursorContact.moveToFirst()) {
					  			sAttendeeEmail = cursorContact.getString(9);
					  			sAttendeeName  = cursorContact.getString(102);
					  			
			  					// Contacts with no email are left out of both the recipients and
			  					// the Who line.
			  					if(sAttendeeEmail != null && sAttendeeEmail.length() > 0) {
			  						String sAddress = sAttendeeEmail;
			  						
						  			if(sAttendeeName != null && sAttendeeName.length() > 0)
						  				sAddress = sAttendeeName + "<" + sAttendeeEmail + ">";
							  		listEmails.add(sAddress);
							  		
						  			if(sAttendeeName != null && sAttendeeName.length() > 0)
						  				listWho.add(sAttendeeName);
						  			else
						  				listWho.add(sAttendeeEmail);
			  					}
					  		}
					  			
					  		cursorContact.close();
					  		cursorContact = null;
					  	}
					}// end for
				}// end if
				
				String   sWhen = ClxSimpleDateFormat.getDateTimeDisplay(getContext(), lDateStart, lDateEnd, bAllDay, true);
				String[] sSendTo = null;
				StringBuilder sbAttendees = new StringBuilder();

				
				if(listEmails.size() > 0)
					sSendTo = listEmails.toArray(new String[listEmails.size()]);
				
				// Subject
				if(sTitle != null && sTitle.length() > 0)
					sTitle = Utility.getString(getString(R.string.email_invite_subject), sTitle, sWhen);
				
				// ------- Body ----------
				// Body - Details
				if(sNotes != null && sNotes.length() > 0) {
					if(sDetails.length() > 0)
						sDetails += "\r\n";
						
					sDetails += sNotes;
				}
				
				// Body - When
				if(sDetails.length() > 0)
					sDetails += "\r\n";
				// The When line is always added, so the body is never empty and EXTRA_TEXT is
				// always set. With notes "Agenda" and location "Room 4" the body is
				// "Agenda\r\nWhen...\r\nWhere...".
				sDetails += Utility.getString(getString(R.string.email_invite_when), sWhen);
				
				// Body - Where
				if(sLocation != null && sLocation.length() > 0) {
					if(sDetails.length() > 0)
						sDetails += "\r\n";
					sDetails += Utility.getString(getString(R.string.email_invite_where), sLocation);
				}
				
				// Body - Who - Attendees
				if(listWho.size() > 0) {
					if(sDetails.length() > 0)
						sDetails += "\r\n";
					
					for(String sEmail : listWho) {
						if(sbAttendees.length() > 0)
							sbAttendees.append(", ");
						
						sbAttendees.append(sEmail);
					}
					
					sDetails += Utility.getString(getString(R.string.email_invite_who), sbAttendees.toString());
				}
				// ------- Body - End ----------


				if (sSendTo != null) {
					intent.putExtra(android.content.Intent.EXTRA_EMAIL,   sSendTo);
				}

				if (sDetails != null && sDetails.length() > 0) {
					intent.putExtra(android.content.Intent.EXTRA_TEXT, sDetails);
				}

				if (sTitle != null && sTitle.length() > 0) {
					intent.putExtra(android.content.Intent.EXTRA_SUBJECT, sTitle);
				}

				Log.logIntent(intent, "sendVCal() data intent");

				Intent intentChooser = Intent.createChooser(intent, null);
				Log.logIntent(intentChooser, "sendVCal() full intent");

				startActivity(intentChooser);
			}
		} catch(Exception ex) {
			Log.e(TAG, "sendVCal()", ex);
		}
	}

	protected void sendVCalTasks(ArrayList<Long> listRecordIDs) {
		if(listRecordIDs == null || listRecordIDs.size() == 0) {
			// Nothing to do
		} else if(listRecordIDs.size() == 1) {
			sendVCalTask(listRecordIDs.get(0));
		} else {
			try {
				String sFPath = null;
				
				if(App.DB != null)
					sFPath = App.DB.createVCalTask(listRecordIDs);
				
				if(sFPath != null && sFPath.length() > 0)
					startActivity(Intent.createChooser(getSharedFileIntent(new File(sFPath), "text/x-vcalender"), null));
			} catch(Exception ex) {
				Log.e(TAG, "sendVCalTask(list)", ex);
			}
		}
	}

	protected void sendVCalTask(long lTaskID) {
		try {
			String sFPath = null;
			
			if(App.DB != null)
				sFPath = App.DB.createVCalTask(lTaskID);
			
			if(sFPath != null && sFPath.length() > 0)
				startActivity(Intent.createChooser(getSharedFileIntent(new File(sFPath), "text/x-vcalender"), null));
		} catch(Exception ex) {
			Log.e(TAG, "sendVCalTask()", ex);
		}
	}

	protected Location m_cCurrentLocation;
	
	/**
	 * Updates are stopped on the first callback, so each refresh yields a single fix. The listener
	 * is still told even when the new fix is not better, and then gets the location already held.
	 */
	@Override
	public void onLocationChanged(Location location) {
		// Stop getting updates that we do not need
		GpsHelper.stopRefreshingLocation(getContext(), this);
		
		if(GpsHelper.isBetterLocation(location, m_cCurrentLocation))
			m_cCurrentLocation = location;
		
		onUpdatedLocation(m_cCurrentLocation);
	}

	protected void refreshGpsLocation() {
		// Seeds the current location with the last known one, so the coming fix is kept only if
		// isBetterLocation prefers it.
		m_cCurrentLocation = GpsHelper.getLastKnownLocation(getContext());
		GpsHelper.refreshLocation(getContext(), this);
	}

	protected boolean onEditNote(int iPrivateIndex, long lPrivateID) {
		Bundle bundle = new Bundle();
		// Field 1 is passed as the field to focus when the editor opens.
		bundle.putInt("extraFocusField", 1);
		return onEdit(iPrivateIndex, lPrivateID, bundle);
	}

	protected void showImageActivity(byte[] binaryData) {
		showImageActivity(binaryData, null);
	}

	protected void showImageActivity(byte[] binaryData, JSONArray arrayImageButtonLabels) {
		Intent intent = new Intent(getContext(), ImageActivity.class);
		intent.putExtra("extraImageData", binaryData);

		if(arrayImageButtonLabels != null) {
			intent.putExtra("extraImageButtonEnabled", true);
			// Labels travel as the JSON text of the array. The button flag is set only when labels
			// are given.
			intent.putExtra("extraImageButtonLabels", arrayImageButtonLabels.toString());
		}

		// Results come back in onActivityResult under request code 12006.
		startActivityForResult(intent, 12006);
	}

	protected boolean showSearchOnLaunch() {
		if(getIntent() != null)
			return getIntent().getBooleanExtra("extraLaunchSearch", false);
		return false;
	}

	protected boolean showAddOnLaunch() {
		if(getIntent() != null)
			return getIntent().getBooleanExtra("extraLaunchAdd", false);
		return false;
	}

	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		Log.d(TAG, "onConfigurationChanged()");

		super.onConfigurationChanged(newConfig);

		if(newConfig.keyboard != Configuration.KEYBOARD_12KEY && newConfig.keyboard != Configuration.KEYBOARD_NOKEYS) {
			int iKeyboard = newConfig.keyboard;
		}

		Log.d(TAG, "Keyboard: " + newConfig.keyboard + ", KeyboardHidden: " + newConfig.keyboardHidden);
	}
	
	protected void onUserChangedRecord(int iPrivateIndex, long lPrivateID) {
		// syncType 8 selects cloud sync and 3 Wi-Fi sync; an unset pref counts as 8. Other values
		// start no sync, but the widgets are still updated.
		if(App.getPrefLong(getContext(), "syncType", 8) == 8) {
			if(App.isCloudPushSync(getContext()) == false)
	    		Log.d(TAG, "Record changed by UI, but push sync not enabled so skipping cloud sync");
	    	else {
				Log.d(TAG, "Record changed by UI, running cloud sync");
				CloudSyncService.startSync(getContext(), 'P', "onUserChangedRecord()");
			} // end if
		} else if(App.getPrefLong(getContext(), "syncType", 8) == 3) {
			if(App.isWifiPushSync(getContext()) == false) {
				Log.d(TAG, "Record changed by UI, but push sync not enabled so skipping wifi sync");
				// The wifiHasChanges flag is set whether or not push is on, so a later Wi-Fi sync
				// still sees the change.
				App.setPrefBool("wifiHasChanges", true);
			} else {
				Log.d(TAG, "Record changed by UI, running wifi sync");
				
				App.setPrefBool("wifiHasChanges", true);
				WifiSync.sendBroadcastSync(getContext());
				WifiSync.startWifiDelayedBroadcastTimer(getContext());
			}
		}
		
		// Update the widgets if we have one
		if(isWidgetRecordType(iPrivateIndex))
			WidgetHelper.updateWidgets(getContext(), iPrivateIndex == 2);
	}

	/**
	 * Same sync rules as a change, but the widgets are always updated with false.
	 */
	protected void onUserDeletedRecord(int iPrivateIndex, long lPrivateID) {
		if(App.getPrefLong(getContext(), "syncType", 8) == 8) {
	    	if(App.isCloudPushSync(getContext()) == false)
	    		Log.d(TAG, "Record changed by UI, but push sync not enabled so skipping cloud sync");
	    	else {
				Log.d(TAG, "Record deleted by UI, running cloud sync");
				CloudSyncService.startSync(getContext(), 'P', "onUserDeletedRecord()");
	    	} // end if
		} else if(App.getPrefLong(getContext(), "syncType", 8) == 3) {
			if(App.isWifiPushSync(getContext()) == false) {
				Log.d(TAG, "Record changed by UI, but push sync not enabled so skipping wifi sync");
				App.setPrefBool("wifiHasChanges", true);
			} else {
				Log.d(TAG, "Record changed by UI, running wifi sync");
				
				App.setPrefBool("wifiHasChanges", true);
				WifiSync.sendBroadcastSync(getContext());
				WifiSync.startWifiDelayedBroadcastTimer(getContext());
			}
		}
		
		// Update the widgets if we have one
		if(isWidgetRecordType(iPrivateIndex))
			WidgetHelper.updateWidgets(getContext(), false);
	}

	protected void onUserAddedRecord(int iPrivateIndex, long lPrivateID) {
		if(App.getPrefLong(getContext(), "syncType", 8) == 8) {
			if(App.isCloudPushSync(getContext()) == false)
		    	Log.d(TAG, "Record changed by UI, but push sync not enabled so skipping cloud sync");
		    else {
				Log.d(TAG, "Record added by UI, running cloud sync");
				CloudSyncService.startSync(getContext(), 'P', "onUserAddedRecord()");
				} // end if
		} else if(App.getPrefLong(getContext(), "syncType", 8) == 3) {
			if(App.isWifiPushSync(getContext()) == false) {
				Log.d(TAG, "Record changed by UI, but push sync not enabled so skipping wifi sync");
				App.setPrefBool("wifiHasChanges", true);
			} else {
				Log.d(TAG, "Record changed by UI, running wifi sync");
				
				App.setPrefBool("wifiHasChanges", true);
				WifiSync.sendBroadcastSync(getContext());
				WifiSync.startWifiDelayedBroadcastTimer(getContext());
			}
		}
		
		// Update the widgets if we have one
		if(isWidgetRecordType(iPrivateIndex))
			WidgetHelper.updateWidgets(getContext(), iPrivateIndex == 2);
	}

	@Override
	public Object getSystemService(String name) {
		// A tablet sub-screen hands system service lookups to its parent activity, so
		// m_cActivityParent must be set whenever isTabletSubScreen() is true.
		if(isTabletSubScreen())
			return m_cActivityParent.getSystemService(name);
		else
			return super.getSystemService(name);
	}

	/** Make sure we have an XMPP connection, if not try to create it.    */
	protected void verifyXMPP() {
		// If we are set to push sync start connection
		if(App.getPrefLong(getContext(), "syncType", 8) == 8) {
			// The XMPP connection is kept only for push modes 1 and 3 under cloud sync; other
			// modes leave it alone.
			if(App.getPrefLong(getContext(), "pushSync", 1) == 1 ||
				App.getPrefLong(getContext(), "pushSync", 1) == 3) {
				Log.d(TAG, "verifyXMPP()");
				
				// Start it in a thread so we do not hold up the UI while
				// checking the server
				new Thread() {
					@Override
					public void run() {
						// With no client yet one is started; otherwise only the existing client's
						// network is checked.
						if(XMPPClient.Instance == null)
							DejaLink.startXMPPClient(getContext(), true);
						else
							XMPPClient.Instance.verifyXMPPNetwork();
					}
				}.start();
			} // end if
		} // end if
	}
	
	protected void showPromptYesNoWithCheckbox(String sText, DialogYesNoWithCheckbox.OnDialogResult callback) {
        // Text and callback are kept in fields because showDialog takes only an ID. No dialog is
        // asked for once the activity is finishing.
        m_sPromptWithCheckboxText = sText;
        m_cPromptWithCheckboxCallback = callback;

        if(isFinishing() == false)
            showDialog(5889017);
   	}
    
	protected int m_iCategoryButtonViewParentID;
	/** Use the following to setup a category filter button, pass the ID of the view that holds the button. */
	protected void setupCategoryFilterButton(int iCategoryButtonViewParentID, String sCategories) {
		// Does nothing when the parent view is absent from this layout. A null sCategories keeps
		// the categories already held.
		if(findViewById(iCategoryButtonViewParentID) == null)
			return;
		
		try
		{
			// Save the category button parent
			m_iCategoryButtonViewParentID = iCategoryButtonViewParentID;
			
			if(sCategories != null) {
				m_sCategories = sCategories;
				updateCategoryArray();	
			} // end if
			
			// Update the button
			updateCategoryFilterButton();
		} catch(Exception ex) {
			Log.e(TAG, "setupCategoryFilterButton()", ex);
		}
	}// end setupCategoryFilterButton()
	
	/**
	 * Below API 11 the context is returned unwrapped, since Holo themes need API 11.
	 */
	public static Context getDialogContext(Context cContext, int iThemeID) {
		if(App.GetSdkVersion() >= Build.VERSION_CODES.HONEYCOMB)
			return getDialogContext11(cContext, iThemeID);

		return cContext;
	}

	protected Context getDialogContext() {
		return getDialogContext(getContext(), m_iThemeID);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static Context getDialogContext11(Context cContext, int iThemeID) {
		// Theme pref 1 gets the dark Holo dialog theme; any other value gets the light one.
		if(App.getThemePrefID(iThemeID) == 1)
			return new ContextThemeWrapper(cContext, android.R.style.Theme_Holo_Dialog);
		else
			return new ContextThemeWrapper(cContext, android.R.style.Theme_Holo_Light_Dialog);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected Context getDialogContext11() {
		return getDialogContext11(getContext(), m_iThemeID);
	}


	/**
	 * Always light Holo on API 11 and up, whatever the theme pref.
	 */
	public Context getWhiteDialogContext() {
		if(App.GetSdkVersion() >= Build.VERSION_CODES.HONEYCOMB)
			return getWhiteDialogContext11();
		else
			return getContext();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public Context getWhiteDialogContext11() {
		return new ContextThemeWrapper(getContext(), android.R.style.Theme_Holo_Light_Dialog);
	}


	protected int getThemePrefID() {
		return App.getThemePrefID(m_iThemeID);
	}


	protected void onEncryptionRestartedActivity() {
		if(App.DB != null) {
			Log.d(TAG, "onEncryptionRestartedActivity()");
			
			// If we are set to push sync start connection
			if(App.getPrefLong(getContext(), "syncType", 8) == 8) {
				// Run a cloud sync in 10 seconds
				long lPushSync = App.getPrefLong(getContext(), "pushSync", 1);
				if(lPushSync == 1 ||
					(lPushSync == 3 && App.isWifiEnabled(getContext())) ) {
					Log.d(TAG, "Running Cloud Sync since encrypted db opened and push sync");
					Runnable runnable = new Runnable(){
						public void run() {
							CloudSyncService.startSync(getContext(), 'P', "onEncryptionRestartedActivity()");
						}
					};
	
					// The sync starts 10000 ms (10 s) after this call. m_handler must be set
					// before this runs, or a NullPointerException follows.
					m_handler.postDelayed(runnable, 10000L); 						
				} // end if - push sync
			} // end if - in push sync mode
		} // end if - database is open
	}
}
