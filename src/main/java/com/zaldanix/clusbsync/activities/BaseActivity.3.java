package com.zaldanix.clusbsync.activities;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.location.LocationListener;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import androidx.fragment.app.FragmentActivity;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.SearchProvider;
import com.zaldanix.clusbsync.WidgetHelper;
import com.zaldanix.clusbsync.WidgetTodaySmall;
import com.zaldanix.clusbsync.controls.SideMenuView;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.dialogs.UnlockDialog;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.PlacesAutocomplete;
import com.zaldanix.clusbsync.helpers.SpeechRecognition;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.sync.CloudSyncService;
import com.zaldanix.clusbsync.sync.WifiSync;
import com.zaldanix.clusbsync.sync.WifiSyncService;

public abstract class BaseActivity extends FragmentActivity implements LocationListener, TitleBarHelper.TitleBar
{
	public String             TAG         					= "BaseActivity";
	public int                m_iThemeID  					= 0;
	protected Class<? extends Activity> m_cThemeClass; // Activity class the theme is saved for
	protected int             m_iDisplaySizeID;
    protected Thread          m_threadBuildInternalTableDB;
	protected Handler         m_handler;
	public boolean            m_bActiveActivity;
	protected boolean         m_bUserPressedBack;
	protected boolean         m_bStartingActivity;
	protected Spinner         m_spScheme;
	protected int             m_iDisplaySizeMiscFlag;
	protected int             m_iThemeMiscFlag;
	protected boolean         m_bLaunchedFromSearch;
	protected long            m_lFontID;
	protected long            m_lLastDbOpenedTime; // DB open time seen by this activity, used to detect DB changes
	protected UnlockDialog    m_cUnlockDialog;
	protected int             m_iInterfaceVersionOldValue;
	private CloudSyncCallback m_cCloudCallback;
	private CloudSyncService.CloudSyncServiceCallback m_cCloudSyncServiceCallback;
	protected ClSqlDatabase.OpenDatabaseResult m_eInitializeResult;
	private int               m_iUIModeOld;

	/**
     * Set up the color scheme spinner if the layout has one
     */
    protected void initContextMenu()
    {
    	// Tablet sub-screens never get the scheme spinner.
    	if (!isTabletSubScreen())
    	{
        	m_spScheme = (Spinner)findViewById(R.id.SpinnerScheme);
        	if (m_spScheme != null)
        	{
        		// Index 0 is always light and index 1 is always dark. The card variants are used
        		// when useCardTheme() is true.
        		Utility.SpinnerItem items[] = new Utility.SpinnerItem[2];

        		if (useCardTheme())
        			items[0] = new Utility.SpinnerItem(getContext().getString(R.string.colorscheme_light), R.style.CLThemeCard_White);
        		else
        			items[0] = new Utility.SpinnerItem(getContext().getString(R.string.colorscheme_light), R.style.CLTheme_White);

        		if (useCardTheme())
        			items[1] = new Utility.SpinnerItem(getContext().getString(R.string.colorscheme_dark), R.style.CLThemeCard_Black);
        		else
        			items[1] = new Utility.SpinnerItem(getContext().getString(R.string.colorscheme_dark), R.style.CLTheme_Black);

        		Utility.fillSpinner(m_spScheme, getContext(), items);
        		selectSpinnerItem(m_spScheme, m_iThemeID);
        		
        		m_spScheme.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
        			@Override
				    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
					{
						// The activity restarts only when the picked theme differs from the one in
						// use.
						if (((Utility.SpinnerItem)m_spScheme.getSelectedItem()).getInt() != m_iThemeID)
							onChangeTheme();
					}
			
					@Override
					public void onNothingSelected(AdapterView<?> arg0)
					{
					}
		   	 	});
        	}
    	}
    }
    
	/**
	 * Toggles between the light and dark theme, saves it and restarts the activity
	 */
    protected void onChangeTheme()
    {
    	if (m_cThemeClass == null)
    		m_cThemeClass = (Class<? extends Activity>) getClass();
    	
    	// Set our theme here so we can pass it to saveTheme()
    	if (m_iThemeID == R.style.CLTheme_White || m_iThemeID == R.style.CLThemeCard_White)
    		m_iThemeID = R.style.CLTheme_Black;
    	else
    		m_iThemeID = R.style.CLTheme_White;

    	if (useCardTheme())
		{
			if (m_iThemeID == R.style.CLTheme_White)
				m_iThemeID = R.style.CLThemeCard_White;
			else if (m_iThemeID == R.style.CLTheme_Black)
				m_iThemeID = R.style.CLThemeCard_Black;
		}

    	App.saveTheme(getContext(), m_cThemeClass, m_iThemeID, m_iThemeMiscFlag);
    	
    	if (useCardTheme())
			m_iThemeID = getCardTheme(m_iThemeID);

    	finish(); // Close the current activity before launching the new one
    	startActivity(getIntent());
    }
    
    /**
     * Called when the user changes the font from the settings
     */
    protected void onChangeFont()
    {
    	finish(); // Close the current activity before launching the new one
    	startActivity(getIntent());
    }

    @Override
    protected void onPause()
    {
    	super.onPause();

    	try
    	{
	    	m_bActiveActivity = false;
	    	Log.d(TAG, "onPause() (" + getClass().toString() + ")");
	    	// Cleared so Wifi sync completion cannot call into a paused activity. It is registered
	    	// again in onResume().
	    	WifiSyncService.setWifiSyncServiceCallback2(null);
	    	DejaLink.CURRENT_ACTIVITY = null;

			unregisterCalendarRefreshReceiver();
			unregisterSmsMmsReceiver();

			updatePlacesAPIUsage();

			// Preferences are committed only while the DB is open.
			if (App.DB != null)
			{
				postPrefCommit();
			} // if
			else
				Log.d(TAG, "DB not open, skipping checkCommitPrefs()");

	        // The background build gets up to 500 ms to finish before it is stopped.
	        if (m_threadBuildInternalTableDB != null)
	        {
	            Log.d(TAG, "Joining with m_threadBuildInternalTableDB");
	            try {m_threadBuildInternalTableDB.join(500);} catch (Exception ex) {}
	            m_threadBuildInternalTableDB.stop();
	            m_threadBuildInternalTableDB = null;
				Log.d(TAG, "Join with m_threadBuildInternalTableDB completed");
	        } // if
	        
	        if (useSpeechRecognition())
	        	SpeechRecognition.closeSpeechRecognition();

			// Reset the cloud sync service callback
			CloudSyncService.setServiceCallback(null);

    	} // try
    	catch (Exception ex)
    	{
    		Log.e(TAG, "onPause()", ex);
    	} // catch
    	
    	// Kept in its own try so the wake lock is released even if the block above threw.
    	try
    	{
			if (hasWakeLock())
				releaseWakeLock();
    	} // try
    	catch (Exception ex){}

		// Widget scrolling runs only while no activity of this app is resumed. onResume() stops
		// it.
		WidgetTodaySmall.startWidgetScrolling(getContext());
    }
    
    @Override
    public boolean onKeyDown(int iKeyCode, KeyEvent event)
    {
        boolean bKeyHandled = false;
        
    	// An open side menu or side search consumes any key, back included, before the key reaches
    	// onBack().
    	if (isSideMenuOpen())
    	{
        	closeSideMenu();
        	return true;
    	} // if
        else if (isSideSearchOpen())
        {
        	closeSideSearch();
        	return true;
        } // else if

        String sKeys = "";
    	
    	if (event.isShiftPressed())
    		sKeys += " SHIFT";
    	if (event.isCtrlPressed())
    		sKeys += " CTRL";
    	if (event.isAltPressed())
    		sKeys += " ALT";
    	Log.d(TAG, "KeyCode: " + iKeyCode + ", " + sKeys);
    	 
        if (iKeyCode == KeyEvent.KEYCODE_BACK)
        {
            // onBack() returning false means the back key is consumed
            bKeyHandled = onBack();
            
            // When onBack() returns true, the default back handling still runs through super.
            // Otherwise the key is swallowed. Either way the back key is reported as handled.
            if (bKeyHandled)
            	super.onKeyDown(iKeyCode, event);
            else
            	bKeyHandled = true;
            
        	// Set on every back press, whatever onBack() returned. Cleared again at the next
        	// onResume().
        	m_bUserPressedBack = true;
        } // if event = back key on handheld (not softkey)
        
        if (!bKeyHandled)
        	return super.onKeyDown(iKeyCode, event);
        else
        	return(bKeyHandled);
    }

    @Override
    protected void onResume()
    {   	 
   	    super.onResume();

   	    // If the font has changed we need to restart the activity
   	    if (m_lFontID != App.getPrefLong("font", 5L) && App.DB != null)
   	    {
   	    	onChangeFont();
   	    	return;
   	    } // if        
   	    
   	    if (!DejaLink.isPrivacyExplicitlySet())
   	    	DejaLink.invalidatePrivacyPassword();

		if (App.sDejaLink != null)
		{
			if (App.sDejaLink.mContactsSync != null)
				App.sDejaLink.mContactsSync.pauseSync(5000);
			if (App.sDejaLink.mCalendarSync != null)
				App.sDejaLink.mCalendarSync.pauseSync(5000);
		} // if

        Log.d(TAG, "onResume() (" + getClass().toString() + ")");
        if (DejaLink.isTabletMode(getContext()))
        	Log.d(TAG, "Tablet mode is on");
        
        // Save the current intent because we'll need it if the interface changes
        Intent intent = getIntent();
        
    	try
    	{
    		setLanguage();
    		
    		// -1 means no mode has been recorded yet. The first resume only stores the current
    		// mode, and later resumes call onUIModeChanged() when it differs.
    		if (m_iUIModeOld == -1)
    			m_iUIModeOld = App.getUIMode(getContext(), false);
    		else if (m_iUIModeOld != App.getUIMode(getContext(), false))
    		{
    			m_iUIModeOld = App.getUIMode();
    			onUIModeChanged();
    		} // else if
    		
    		m_bUserPressedBack = false;
    		m_bStartingActivity = false;
    		
    		if (m_cThemeClass == null)
    			m_cThemeClass = (Class<? extends Activity>) getClass();
    		
    		if (App.DB != null)
    			m_iDisplaySizeID = DejaLink.loadDisplaySize(this, m_iDisplaySizeMiscFlag);
    		
    		if (m_spScheme != null)
    		{
    			selectSpinnerItem(m_spScheme, m_iThemeID);
    		}
    		
    		if (App.DB != null)
    		{
	    		int iThemeID = calculateThemeID();
	    		// finish() does not end this method. The rest of onResume() still runs for this
	    		// instance, and both restart checks below can fire.
	    		if (iThemeID != m_iThemeID)
	    		{
	    			Log.d(TAG, "Restarting activity due to theme change");
	    			finish();      // Close the current activity before launching the new one
	    			startActivity(intent);
	    		} // if

	    		if (m_iInterfaceVersionOldValue != App.getInterfaceVersion(getContext()))
	    		{
					Log.d(TAG, "Restarting activity due to new interface change");
					finish();      // Close the current activity before launching the new one
					startActivity(intent);
	    		} // if

				SideMenuView sideMenu = findSideMenuView();
				if (sideMenu != null)
				{
					sideMenu.setSideMenuColor((int)App.getPrefLong(getContext(), "sideMenuColor"));
					sideMenu.setEntryVisible(8, App.getPrefLong("useDejaJournal") == 1);
					sideMenu.setEntryVisible(7, App.getPrefLong("useDejaExpense") == 1);
				} // if

				// Posted so the search bar is set up after onResume() returns.
				m_handler.post(new Runnable() 
				{
				    @Override
					public void run() 
				    {
				    	initializeSearchBar();
				    } // run()
				});
    		} // if
    		
    		DejaLink.refreshPrivacyPassword(false);            
            verifyPrivate(false);
            m_bActiveActivity = true;
            DejaLink.CURRENT_ACTIVITY = this;
            
            m_bLaunchedFromSearch = false;
            // Searches launched from the search UI skip rerunning the last local search.
            if (intent != null && intent.getBooleanExtra("extraLaunchedFromSearch", false))
            	m_bLaunchedFromSearch = true;
            
            // Only run the last local search when not launched from search
            if (!m_bLaunchedFromSearch)
            {
    	    	SearchProvider.LOCAL_SEARCH = true;
    	    	SearchProvider.runLastSearch(this);
            } // if
    
            registerCalendarRefreshReceiver();
            registerSmsMmsReceiver();

    		verifyEncryptionPassword();
    		
    		PlacesAutocomplete.initializeBingMaps(this);
       		 
    		if (App.DB != null)
    		{
	    		// The DB is reported as changed only if it was reopened since this activity last
	    		// saw it. Storing the new open time afterwards makes onDbChanged() fire once per
	    		// reopen.
	    		if (isDbChanged())
	    			onDbChanged();
	    		
	    		m_lLastDbOpenedTime = App.DB.m_lDbOpenedTime;
    		} // if
    		
    		// Dismiss the unlock dialog once the db is open
    		if (App.DB != null && m_cUnlockDialog != null)
    			dismissDialog(5889012);

    		// A failed DB open shows the error dialog when storage is reachable. Otherwise storage
    		// permission is requested, and the activity restarts if it is granted or closes if it
    		// is not.
    		if (m_eInitializeResult == ClSqlDatabase.OpenDatabaseResult.Corrupt || 
    			m_eInitializeResult == ClSqlDatabase.OpenDatabaseResult.Missing || 
    			m_eInitializeResult == ClSqlDatabase.OpenDatabaseResult.UnknownError)
    		{
				if (App.useLocalStorageForApp(getContext()) || hasPermissionForDB())
				{
					// The activity may already be finishing because of a restart above, so the
					// dialog is skipped then.
					if (!isFinishing())
						showDialog(5889016);
				} // if
				else
				{
	    			requestPermissionForDB(new Runnable() 
	    			{
						@Override
						public void run()
						{
							if (!hasPermissionForDB())
								finish();
							else
							{
								Intent intent = getIntent();
								finish();
								startActivity(intent);
							} // else
						}
	    				
	    			});
				} // else
    		} // if
    		
    		// Launches as an alarm skip the XMPP check.
    		boolean bLaunchedAsAlarm = getIntent().getBooleanExtra("extraLaunchedAsAlarm", false);
    		if (!bLaunchedAsAlarm)
    			verifyXMPP();
    		
    		fixThemeBackground();
    		checkLeaveReviewPrompt();
    		
    		checkAndLaunchSpeechRecognition();
    		
    		verifyWifiSyncIP();

			// Register the cloud sync callbacks
			CloudSyncService.setServiceCallback(m_cCloudSyncServiceCallback);
			if (CloudSyncService.Instance != null)
				CloudSyncService.Instance.setSyncCallback(m_cCloudCallback);
			
			DejaLink.scheduleNextAutoSync(this);
			
			// Start the WiFi sync service
			WifiSyncService.startWifiService(this);
								
			DejaLink.scheduleNextAndroidAutoSync(this, "onResume() automatic");
			
			if (App.DB != null && App.DB.getPrefLong("cloudSyncOnConnect") == 1)
			{
				Log.d(TAG, "Cloud sync on connect flag is set, attempting to run a Cloud sync");
				App.runCloudPushSync(getContext(), 5);
			} // if
			
			WidgetTodaySmall.stopWidgetScrolling(getContext());
			
			loadAttachmentFromBefore();

			if (isSearchBarVisible())
			{
				SearchManager searchManager = (SearchManager)getSystemService("search");
				if (searchManager != null)
					searchManager.stopSearch();
			} // if

			// onSyncComplete is the only Wifi sync event this activity reacts to.
			WifiSyncService.setWifiSyncServiceCallback2(new WifiSyncService.WifiSyncServiceCallback()
			{
				@Override
				public void onSyncComplete()
				{
					onWifiSyncComplete();
				}

				@Override
				public void onCreate()
				{

				}

				@Override
				public void onPairedDevice()
				{

				}

				@Override
				public void onStopListeningForConnection()
				{

				}

				@Override
				public void onSyncStart()
				{

				}
			});

			if (isTimeForPersistentStorageCheck())
				showPersistentStorageRequiredForBackupsPrompt();

			verifyBluetoothPermissions();
			verifyPostNotificationPermission();

			checkTimeZonePrompt(getContext());

			if (App.isWifiPushSync(getContext()) && App.getPrefBool(getContext(), "wifiHasChanges"))
			{
				// Wait 10 seconds between sending broadcast syncs
				long lLastSyncTime = App.getPrefLong("wifiLastBroadcastSync");
				// Throttle of 1000 * 10 = 10000 ms. A broadcast sent 4 s ago means this resume
				// sends none.
				if (System.currentTimeMillis() - lLastSyncTime > 1000 * 10)
				{
					WifiSync.sendBroadcastSync(getContext());
					WifiSync.startWifiDelayedBroadcastTimer(getContext());
				} // if

			} // if

			WidgetHelper.verifyUpdateWidgets(getContext());

    	} // try
    	catch (Exception ex)
    	{
    		Log.e(TAG, "onResume()", ex);
    		return;
    	} // catch
    } // onResume()

} // class BaseActivity
