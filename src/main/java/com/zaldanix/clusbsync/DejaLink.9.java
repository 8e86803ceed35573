package com.zaldanix.clusbsync;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SubscriptionManager;

import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.other.TransparentActivity;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.helpers.DejaHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.MediaScan;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

public class DejaLink extends BaseActivity implements TitleBarHelper.TitleBar
{
	private boolean m_bSyncing = false;
	private boolean m_bInTwoPartSync = false;
	private long m_lLastSyncType = 0;
	private int m_iSyncInfo = 0;
	
	private boolean m_bAutoSyncOnLaunch = false;
	private boolean m_bFinishedAutoSyncOnLaunch = false;
	
	private boolean m_bIsPCSync = false;
	
	static int isMSMSync = 0;
	static int iWPDSupported = 0;
	
	// Used by Manual Sync mode
	public static boolean m_bManualSyncMode = false; 

	protected String m_sLastProgressMessage = null;
	
	private Runnable m_wpdWaitHandlerRunnable = null;

	private boolean m_bWaitingOnWPDSync = false;
	private boolean m_bCompletedUSBSync = true;
	
	protected static Random m_cRandom = new Random(); 
	
	/**
	 * Calls or dials the given phone number
	 * @param sPhone
	 */
	public static void callNumber(Context context, String sPhone) {
		// A null or empty number does nothing. Failures such as no handling app are only logged.
		if(sPhone != null && sPhone.length() != 0) {
			try {
				Log.d("DejaLink", "callNumber()");
				
				// Remove extraneous text, ie. Extension ext 304
				sPhone = removeWordsFromPhoneNumber(sPhone);
				
				 long iCallMethod = App.getPrefLong(context, "callMethod");
				 // callMethod 0 means a direct call, but it falls back to the dial screen when
				 // CALL_PHONE is not granted. Method 2 wraps a dial intent in a chooser with a
				 // Skype entry.
				 boolean bDirectCall = iCallMethod == 0;
				 if(bDirectCall == true && App.hasPermission(context, android.Manifest.permission.CALL_PHONE) == false)
					 bDirectCall = false;
				
				Intent intent;
				if(App.isCallSupported() && bDirectCall) // If call not supported on this device, we must use the dial screen
					intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(sPhone)));
				else intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(sPhone)));
				
				if(iCallMethod == 2) {// Use Skype if possible
					intent = Intent.createChooser(intent, null);

					// Add an Intent for Skype
					Intent skypeIntent = new Intent(android.content.Intent.ACTION_VIEW);

					// and only vendor-specific action is the actual URI
					skypeIntent.setData(Uri.parse("skype:" + Uri.encode(sPhone)));

					// Put this one separate Intent as the only "initial" one. This
					// will ensure it is always included, but the system does not attempt
					// to optimize and "pick the first one I find".
					Intent[] arIntent = {skypeIntent};
					
					intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arIntent);
				}
				
				// NEW_TASK is needed because context may not be an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				Log.d("DejaLink", "callNumber() intent: " + intent);
				context.startActivity(intent);
			} catch(Exception e) {
				Log.e("DejaLink", "callNumber(" + sPhone + ")", e);
			}	
		}
	}
	
	public static boolean hasMultipleSimCards(Context context)
	{
		boolean bMultipleSims = false;
		
	    // SubscriptionManager needs API 22. Older devices always report a single SIM.
	    if(App.GetSdkVersion() >= 22)
	    {
	    	bMultipleSims = hasMultipleSimCards22(context);
	    }
	    
	    return bMultipleSims;
	}
	
	public static boolean hasMultipleSimCards22(Context context)
    {
        SubscriptionManager subscriptionManager = SubscriptionManager.from(context);

        return subscriptionManager != null && subscriptionManager.getActiveSubscriptionInfoCount() > 1;
    }

	/**
	 * Removes any extra text, ie. Extensions, from a phone number
	 * @param sPhone
	 * @return The phone number without the word
	 */
	private static String removeWordsFromPhoneNumber(String sPhone) {
		// Numbers of 10 characters or fewer are returned unchanged.
		if(sPhone.length() > 10) {
			boolean bTrailingMode = false;
			String sTmpPhone = "";
	        for(int i=0; i < sPhone.length(); i++)
	        {
	        	// Once we get to the point we know it is past the regular phone
	        	// number we can start trying to strip out the letters
	        	if(i >= 11 && bTrailingMode && Utility.isLetter(sPhone.charAt(i))) {
		        	// Only x's are kept, other letters are dropped
        			if(sPhone.charAt(i) == 'x' || sPhone.charAt(i) == 'X') {
		        		// Only include x's if they are
		        		// preceded by a number or space
        				if(sPhone.charAt(i-1) == ' ' || Utility.isNumber(sPhone.charAt(i-1)))
        					sTmpPhone += sPhone.charAt(i);
		        	}
        			
	        	} else {
	        		sTmpPhone += sPhone.charAt(i);
	        	}

	        	// Based on the previous character determine if we are in trailing mode
	        	if(i >= 10) {
		        	// Trailing mode is set after the character has been handled, so a space at
		        	// index i affects only index i+1 onward. Digits, punctuation and spaces are
		        	// always kept.
		        	if(sPhone.charAt(i) == ' ')
		        		bTrailingMode = true;
	        	}
	        }

			return sTmpPhone.trim();
		}
		
		return sPhone;
	}
	public static int random(int iMax) {
		// The result lies in [0, iMax). iMax must be positive or nextInt throws.
		return m_cRandom.nextInt(iMax);
	}
		
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		if(savedInstanceState != null)
		{
			m_iSyncInfo = savedInstanceState.getInt("m_iSyncInfo", m_iSyncInfo);
			m_lLastSyncType = savedInstanceState.getLong("m_lLastSyncType", m_lLastSyncType);
			m_bInTwoPartSync = savedInstanceState.getBoolean("m_bInTwoPartSync", m_bInTwoPartSync);
			m_bSyncing = savedInstanceState.getBoolean("m_bSyncing", m_bSyncing);
			m_bIsPCSync = savedInstanceState.getBoolean("m_bIsPCSync", m_bIsPCSync);
			// m_bManualSyncMode is static, so restoring it affects every instance.
			m_bManualSyncMode = savedInstanceState.getBoolean("m_bManualSyncMode", m_bManualSyncMode);
			m_sLastProgressMessage = savedInstanceState.getString("m_sLastProgressMessage");
			
			// These keys are read without a default, so a missing key gives false, not the field's
			// initial value.
			m_bFinishedAutoSyncOnLaunch = savedInstanceState.getBoolean("m_bFinishedAutoSyncOnLaunch");
			m_bAutoSyncOnLaunch = savedInstanceState.getBoolean("m_bAutoSyncOnLaunch");
			
			m_bWaitingOnWPDSync = savedInstanceState.getBoolean("m_bWaitingOnWPDSync");			
			m_bCompletedUSBSync = savedInstanceState.getBoolean("m_bCompletedUSBSync");
			
			Log.d("DejaLink", "onRestoreInstanceState() m_bFinishedAutoSyncOnLaunch = " + m_bFinishedAutoSyncOnLaunch);
		}
		else
		{
			Log.d("DejaLink", "onRestoreInstanceState() null instance state");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if(outState != null)
		{
			Log.d("DejaLink", "onSaveInstanceState() START");
			
			outState.putInt("m_iSyncInfo", m_iSyncInfo);
			outState.putLong("m_lLastSyncType", m_lLastSyncType);
			outState.putBoolean("m_bInTwoPartSync", m_bInTwoPartSync);
			outState.putBoolean("m_bSyncing", m_bSyncing);
			outState.putBoolean("m_bIsPCSync", m_bIsPCSync);
			outState.putBoolean("m_bManualSyncMode", m_bManualSyncMode);
			outState.putString("m_sLastProgressMessage", m_sLastProgressMessage);
			outState.putBoolean("m_bFinishedAutoSyncOnLaunch", m_bFinishedAutoSyncOnLaunch);
			
			outState.putBoolean("m_bAutoSyncOnLaunch", m_bAutoSyncOnLaunch);
			outState.putBoolean("m_bWaitingOnWPDSync", m_bWaitingOnWPDSync);
			outState.putBoolean("m_bCompletedUSBSync", m_bCompletedUSBSync);

			Log.d("DejaLink", "onSaveInstanceState() END m_bFinishedAutoSyncOnLaunch = " + m_bFinishedAutoSyncOnLaunch);
		}
		else
		{
			Log.d("DejaLink", "onSaveInstanceState() null outState");
		}
		
		// This runs even when outState is null.
		checkSaveInstanceStateBundle(outState);
	}
	
	// Wrappers for using the global MSMSync or WPDSync variables
	public static boolean isMSMSync() {
		return isMSMSync(false);
	}
	
	public static boolean isMSMSync(boolean bTryAgain) {
		// Tri-state cache: 0 means not yet read, 1 means true, -1 means false. Only mtpSyncMode 1
		// makes this false; every other value makes it true. bTryAgain re-reads the preference.
		if(isMSMSync == 0 || bTryAgain) {
			if(App.getPrefLong("mtpSyncMode", 0) == 1)
				isMSMSync = -1; // user preference overrides, so force false
			else isMSMSync = 1;
		}

		return isMSMSync == 1;
	}
	
	public static boolean isWPDSync() {
		// Don't support the "WaitForPC" sync
		if(App.isGalaxyNexus() == true && App.GetSdkVersion() >= 11 && App.GetSdkVersion() <= 14)
			return false;
		
		if(App.getPrefLong("mtpSyncMode", 0) == 2)
			return false; // User setting overrides, so force false
		// WPD sync is currently never used
		return false;
	}
	
	public static boolean isWPDSupported()
	{
		return isWPDSupported(false);
	}
	
	public static boolean isWPDSupported(boolean bTryAgain)
	{
		// Same tri-state cache. API 11+ defaults to supported, mtpSyncMode 2 forces it off and 1
		// forces it on. For example, mode 1 gives WPD supported and MSM false.
		if(iWPDSupported == 0 || bTryAgain) {
			
			if(App.GetSdkVersion() >= 11) 
				iWPDSupported = 1;
			else iWPDSupported = -1;

			// User setting overrides
			if(App.getPrefLong("mtpSyncMode", 0) == 2)
				iWPDSupported = -1;
			else if(App.getPrefLong("mtpSyncMode", 0) == 1)
				iWPDSupported = 1;
			
			// Set our MSM sync mode based on the setting
			isMSMSync(true);
		}
		
		return iWPDSupported == 1;
	}
	
	/**
	 * A way to force the desktop sync to wait for DejaLink to tell it to start
	 * 
	 * Writes the db file size into the wpdsync.pc file and waits for it to change
	 */
	public void wpdSyncWaitForPC() {
		try {
			Log.d("DejaLink", "wpdSyncWaitForPC()");
			
			String sWpdFile = App.getStorageLocationDb() + "wpdsync.pc";
			File fDb = new File(App.getStorageFileDb(getContext()));
			File fWpd = new File(App.getStorageLocationDb() + "wpdsync.pc");
			
			long llLastTimeAccessed = fDb.length();
			Log.d("DejaLink", "Last modified time of db file: " + ClxSimpleDateFormat.formatCL(getContext(), fDb.lastModified()));

			// Make sure wpdsync.pc file has been removed before we try to re-add it
			if(fWpd.exists()) {
				Log.d("DejaLink", "wpdsync.pc file already exists, trying to remove again");
				removeWPDFile();
				
				if(fWpd.exists()) {
					Log.d("DejaLink", "Failed to remove wpdsync.pc file");
				} else {
					Log.d("DejaLink", "Removed wpdsync.pc file");	
				}
			}
			
			// The file holds "WaitForPC", a newline, and the database file length in bytes. The
			// polling loop keys on that prefix.
			Utility.stringToFile(sWpdFile, "WaitForPC" + "\n" + llLastTimeAccessed);
			if(fWpd.exists() == false) {
				Log.d("DejaLink", "Failed to create wpdsync.pc file");
			}
			
			// MediaScan folder with wpd file, so mounted USB will know the file has changed
			if(App.GetSdkVersion() >= 11)
				MediaScan.scanFolder(getContext(), App.getStorageLocationDb(), true);

			// Both flags are set before polling starts, so stopWpdWaitHandler can tell the USB
			// sync has not finished and call onEndOfUSBSync.
			m_bWaitingOnWPDSync = true;
			m_bCompletedUSBSync = false;

			// Constantly check if this file has been changed or removed
			{
				wpdWaitHandler();
			}
		} catch(Exception ex) {
			Log.e("DejaLink", "wpdSyncWaitForPC()", ex);
		}
	}
	
	// Constantly check if wpdsync file has been deleted or the other file has been created
	public void wpdWaitHandler()
	{
		// Create our runnable if we haven't already
		if(m_wpdWaitHandlerRunnable == null)
		{
			m_wpdWaitHandlerRunnable = new Runnable()
			{
				@Override
				public void run() {
					try {			
						String sWpdPath = App.getStorageLocationDb() + "wpdsync.pc";
						File fWpdFile = new File(sWpdPath);
						
						Log.d("DejaLink", "wpdWaitHandler() waiting...(" + fWpdFile.length() + " bytes, " + ClxSimpleDateFormat.formatCL(getContext(), fWpdFile.lastModified()) + " modified time)");

						// Check the contents of wpdsync.pc, or wpdsync_2.pc if the first is missing
						String sContents = Utility.fileToString(sWpdPath);
						if(sContents == null)
							sContents = Utility.fileToString(App.getStorageLocationDb() + "wpdsync_2.pc");

						// Polling goes on only while the contents start with "WaitForPC".
						// "WaitForDevice" (any case) starts the sync, empty or missing contents
						// end the wait, and any other contents, or an exception, end polling
						// without rescheduling.
						if(sContents != null && sContents.startsWith("WaitForPC"))
							// Still waiting, check again later
						{
							wpdWaitHandler();
							
							return;
						}
						else if(sContents != null && sContents.equalsIgnoreCase("WaitForDevice") == true) {
							onWPDWaitComplete();
							
							return;
						} else if(sContents == null || sContents.length() == 0) { // wpdsync.pc file removed
							stopWpdWaitHandler(true);

							return;
							
						} else {
							// The file was overwritten with other contents, so nothing else to do for now
						}
					} catch(Exception ex) {
						Log.e("DejaLink", "wpdWaitHandler() thread.run()", ex);
					}
				}
			};
		}
		
		// Reschedule the check
		m_handler.removeCallbacks(m_wpdWaitHandlerRunnable);
		m_handler.postDelayed(m_wpdWaitHandlerRunnable, 2000);
	}
	
	/**
	 * Executed as soon as DejaOffice writes this file
	 */
	private void onWPDWaitComplete() {
		String sFile = App.getStorageLocationDb() + "wpdsync.pc";
		
		Log.d("DejaLink", "onWPDWaitComplete()");
		
		removeWPDFile();
		m_bWaitingOnWPDSync = false;

		// If the PC created the db file with an alternate name, copy it over the regular one
		String sAlternateDbName = App.getStorageFileDb(getContext()).replace(".db", "_2.db");
		File fAlternate = new File(sAlternateDbName);
		if(fAlternate.exists()) {
			Log.d("DejaLink", "Found db file with alternate name from PC, renaming");
			
			Utility.copyFile(sAlternateDbName, App.getStorageFileDb(getContext()), true);
			fAlternate.delete();
		}

		// The alternate database must be copied over the live one before this runs, because this
		// call deletes every other file that starts with the database base name and ends in .db,
		// which includes the "_2.db" copy.
		removeOldDBAndWPDFiles();
		
		Log.d("DejaLink", "wpdWaitHandler() Done waiting for wpdsync");
		File fWpd = new File(sFile);
		if(fWpd.exists())
			Log.d("DejaLink", "wpdsync.pc file failed to delete");
		else Log.d("DejaLink", "Deleted wpdsync.pc file");

		// Start the sync
		sync(4);
	}
	
	/**
	 * Stops waiting for the wpdsync file
	 * @param bForceStop
	 */
	public void stopWpdWaitHandler(boolean bForceStop)
	{
		Log.d("DejaLink", "stopWpdWaitHandler()");
		
		// Without bForceStop, polling stops only once wpdsync.pc is gone. m_bWaitingOnWPDSync is
		// cleared either way.
		if(bForceStop == true || isWPDFile() == false)
		{
			if(m_wpdWaitHandlerRunnable != null)
				m_handler.removeCallbacks(m_wpdWaitHandlerRunnable);
			
			// onEndOfUSBSync runs only while a USB sync is marked incomplete.
			if(m_bCompletedUSBSync == false)
				onEndOfUSBSync(true);
		}
		
		m_bWaitingOnWPDSync = false;
	}

	/**
	 * Removes old db files and wpdsync files from the db storage folder
	 */
	private void removeOldDBAndWPDFiles()
	{
		// First build a list of db file and wpd file extensions we are looking for
		String sDatabaseName = App.getDatabaseName(getContext()).toLowerCase().toLowerCase();
		String sWpdSyncName = "wpdsync.pc";
		String sDatabaseNameNoExt = sDatabaseName.replace(".db", "");
		String sWpdSyncNameNoExt = sWpdSyncName.replace(".pc", "");
		String sDatabaseNameLower = sDatabaseName.toLowerCase();

		File fStorageLocationDb = new File(App.getStorageLocationDb(getContext()));
		File[] arFiles = fStorageLocationDb.listFiles();
		for(File file : arFiles)
		{
			String sName = file.getName().toLowerCase();
			String sExt = Utility.getFileExtension(sName);
			
			// Evaluate a null extension as empty string
			if(sExt == null)
				sExt = "";
			
			// This deletes every .db file whose name starts with the database base name, except
			// the live database, and every .pc file starting with "wpdsync". For a database named
			// name.db, "name_2.db" is deleted and "name.db" is kept.
			if((sName.startsWith(sDatabaseNameNoExt) && sName.equalsIgnoreCase(sDatabaseNameLower) == false && sExt.equalsIgnoreCase("db"))
			|| (sName.startsWith(sWpdSyncNameNoExt) && sName.equalsIgnoreCase(sDatabaseNameLower) == false && sExt.equalsIgnoreCase("pc")))
			{
				Log.d("DejaLink", "removeOldDBAndWPDFiles() Deleting: " + sName);
				
				file.delete();
			}
		}
	}
		
    public boolean isWPDFile() {
    	boolean bFile = false;
    	// Only wpdsync.pc is checked here, not wpdsync_2.pc.
    	File fWpd = new File(App.getStorageLocationDb() + "wpdsync.pc");
    	if(fWpd.exists())
    		bFile = true;
        return bFile;
    }
    
    public void removeWPDFile() {
        File file = new File(App.getStorageLocationDb() + "wpdsync.pc");
        if(file.exists()) {
            file.delete();
		
            if(App.GetSdkVersion() >= 11)
                MediaScan.scanFile(getContext(), file.getAbsolutePath());
        }

        // The file may also be named wpdsync_2.pc
        file = new File(App.getStorageLocationDb() + "wpdsync_2.pc");
        if(file.exists()) {
            file.delete();
	
            if(App.GetSdkVersion() >= 11)
                MediaScan.scanFile(getContext(), file.getAbsolutePath());
        }
    }

	public static void onIncomingCallCompleted(Context context, String sPhone, long lSelectedDate, int iSelectedDuration)
	{
		Log.d("DejaLink", "onIncomingCallCompleted() - " + sPhone);
		
		// Only an unencrypted database is initialized on demand here. Otherwise App.DB may stay
		// null and every contact lookup is skipped.
		if(ClSqlDatabase.useEncryption(context) == false && App.DB == null)
			App.initialize(context);
		
		long lAddUnknownContacts = App.getPrefLong(context, "addUnknownContacts", 0);
		long lUseDejaJournal = App.getPrefLong(context, "useDejaJournal", 1);
		long lAddCallJournals = App.getPrefLong(context, "addCallJournals", 0);

		Log.d("DejaLink", "onIncomingCallCompleted() AddUnknownContacts: " + lAddUnknownContacts + ", UseDejaJournal: " + lUseDejaJournal + ", AddCallJournals: " + lAddCallJournals + ", DBAvailable: " + (App.DB!=null) + ", ContextAvailable: " + (context!=null));
		
		boolean bAddUnknownContact = false;
		boolean bAddJournal = false;
		ArrayList<Long> arSelectedID = null;
		
		// Journal settings that depend on whether the contact is known
		if(lAddCallJournals == 3 || lAddCallJournals == 4)
		{
			if(App.DB != null)
				arSelectedID = App.DB.findContactByPhone(sPhone);
			
			// Change from 3 or 4, if this is a known number
			if(arSelectedID != null && arSelectedID.size() > 0)
			{
				if(lAddCallJournals == 3)
					lAddCallJournals = 1; // Prompt
				else if(lAddCallJournals == 4)
					lAddCallJournals = 2; // Always
			}
			
			// On Android 10+ force the add unknown contact prompt as well when the contact is not known
			if(App.GetSdkVersion() >= 29 && (arSelectedID == null || arSelectedID.size() == 0))
			{
				Log.d("DejaLink", "onIncomingCallCompleted() Forcing Add Unknown Contact prompt, since contact does not exist for journal, and set to prompt on OS10+");
				lAddCallJournals = 1;
				lAddUnknownContacts = 1;
			}
		}
		
		// Display a prompt and ask if they want to add the contact ?
		if(lAddUnknownContacts == 1)
		{
			Log.d("DejaLink", "onIncomingCallCompleted() - Preference enabled, showing prompt (add unknown contact prompt)");
			bAddUnknownContact = true;
		}
		else Log.d("DejaLink", "onIncomingCallCompleted() - Preference disabled, not showing prompt (add unknown contact prompt)");
		
		String sHeaderText = null;
		if(lAddCallJournals == 1) // Prompt
		{
			if(lUseDejaJournal == 1) {
				bAddJournal = true;
			}
			Log.d("DejaLink", "onIncomingCallCompleted() - Preference enabled for add journal prompt");
		}
		else Log.d("DejaLink", "onIncomingCallCompleted() - Preference disabled for add journal prompt");
		
		if(bAddUnknownContact == true) // If we are prompted or set to add unconditionally check for contact
		{
			// The contact lookup runs only if it was not already done above. An empty result from
			// the earlier lookup is not repeated.
			if(arSelectedID == null && App.DB != null)
			{
				arSelectedID = App.DB.findContactByPhone(sPhone);
			}

			// The unknown-contact prompt is dropped when the number matches any existing contact.
			if(arSelectedID != null && arSelectedID.size() != 0)
			{
				bAddUnknownContact = false;
			}
		}
		
		if(bAddJournal || bAddUnknownContact)
		{
			Intent intent = new Intent(context, TransparentActivity.class);
			// extraDisplayDialog is 1 for contact only, 2 for journal only and 3 for both. The
			// header text matches.
			if(bAddUnknownContact && bAddJournal)
			{
				sHeaderText = context.getString(R.string.add_contact_journal_to_dejaoffice);
				intent.putExtra("extraDisplayDialog", 3);
			}
			else if(bAddUnknownContact)
			{
				sHeaderText = context.getString(R.string.add_contact_to_dejaoffice);
				intent.putExtra("extraDisplayDialog", 1);
			}
			else if(bAddJournal)
			{
				sHeaderText = context.getString(R.string.add_journal_to_dejaoffice);
				intent.putExtra("extraDisplayDialog", 2);
			}
			String sDisplayPhone = sPhone;
			if(App.getPrefBool("phoneFormat"))
				sDisplayPhone = App.formatPhone(App.removeUSCountryCodeFromPhone(sPhone));
			intent.putExtra("extraPhoneNumber", sDisplayPhone);
			intent.putExtra("extraPhoneCallDuration", iSelectedDuration);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// Try to start the activity or create a notification as a fallback
			try
			{
				Log.logIntent(intent, "onIncomingCallCompleted()");

				// On API 29+ without DejaHelper, a notification is shown instead of starting the
				// activity.
				if(Build.VERSION.SDK_INT >= 29 && DejaHelper.useDejaHelper() == false) { // OS 10 does not allow us to call startActivityFromBackground, instead we can send a notification
					createCallCompletedNotification(context, intent, sHeaderText);
				}
				else {
					context.startActivity(intent);
				}
			} catch(Exception ex)
			{
				Log.e("DejaLink", "onIncomingCallCompleted() intent", ex);
			}
		}
		// Always-mode runs separately from the prompt path and re-reads useDejaJournal before
		// adding the entry.
		if(lAddCallJournals == 2) // If we are in AddCallJournals always mode then add
		{
			if(App.getPrefLong(context, "useDejaJournal", 1) == 1) {
				Log.d("DejaLink", "onIncomingCallCompleted() - Adding journal entry automatically");
				String sDisplayPhone = sPhone;
				if(App.getPrefBool("phoneFormat"))
					sDisplayPhone = App.formatPhone(App.removeUSCountryCodeFromPhone(sPhone));
				addJournalFromCallToDB(sDisplayPhone, iSelectedDuration, lSelectedDate);
			}
			else {
				Log.d("DejaLink", "onOutgoingCallCompleted() - Settings say to add journal after call, but UseDejaJournal disabled");
			}
		}
	}

}
