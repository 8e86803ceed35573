package com.zaldanix.clusbsync.sync;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.MediaScan;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.services.FirebaseMessageService;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class USBPacketSync
{	private Context m_cContext = null;
	private boolean m_bCancel = false;	// Used to indicate we need to cancel the process
	private long m_lSyncStart = 0;
	private String m_sSyncID = null;
	private ContactsSyncInterface m_cContactsSync = null;
	private CalendarSync m_cCalendarSync = null;
	public Callback m_cSyncCallback = null;
	private ContactsSync.SyncCallback m_cSyncCallbackA = null; 
	private ContactsSync.SyncCallback m_cSyncCallbackD = null;
	private boolean m_bSyncToAndroidContact = false;
	private boolean m_bSyncToAndroidCalendar = false;
	private boolean m_bRereadHH = false;
	protected  Hashtable<Long, Boolean> m_hashChangedLinkedContactIds = new Hashtable<Long, Boolean>();	// List of PC-changed contacts that are linked with the device
	// ConduitID - 	A      D      T      M      H      Y      X      O
	private int[] m_iSync = {1, 1, 1, 1, 1, 1, 1, 1};
	private static long[] m_lastSyncTime;
	private static final int[] m_iTypes;
	private boolean m_bPCChanged = false;
	private boolean m_bDeviceChanged = false;
	private int m_iCurrentType = 0;
	/** List of changes from the PC this sync */
	public static int m_iContactChangesFromPC = 0;
	public static int m_iCalendarChangesFromPC = 0;
	public static int m_iTaskChangesFromPC = 0;;
	private int m_iUseOneCategoryForAllConduits = 0;
	private Hashtable<Long, Boolean> m_mapSyncedAutoidA = null;
	private Hashtable<Long, Boolean> m_mapSyncedAutoidD = null;
	private Hashtable<Long, Boolean> m_mapSyncedAutoidT = null;
	private Hashtable<Long, Boolean> m_mapSyncedAutoidM = null;
	private Hashtable<Long, Boolean> m_mapSyncedAutoidH = null;
	private Hashtable<Long, Boolean> m_mapSyncedAutoidY = null;
	private Hashtable<Long, Boolean> m_mapSyncedAutoidX = null;
	private Hashtable<Long, Boolean> m_mapSyncedAutoidO = null;
	private Hashtable<String, Boolean> m_mapAddsA = null;
	private Hashtable<String, Boolean> m_mapAddsD = null;
	private Hashtable<String, Boolean> m_mapAddsT = null;
	private Hashtable<String, Boolean> m_mapAddsM = null;
	private Hashtable<String, Boolean> m_mapAddsH = null;
	private Hashtable<String, Boolean> m_mapAddsY = null;
	private Hashtable<String, Boolean> m_mapAddsX = null;
	private Hashtable<String, Boolean> m_mapAddsO = null;
	private Hashtable<String, ClSqlDatabase.CategoryInfo> m_cCategories = null;
	private int m_iNoCategoryColor = -1;
	private int m_iNoCategoryColorIndex = -1;
	private String m_csFCMID = null;
	
	private ArrayList<SyncStage> m_listSyncStageProgress = new ArrayList<>();
	
	
	/** The last percent recorded */
	private int m_iLastPercent = 0;
	
	public interface Callback
	{	/** Called to update the status of the sync.
		 * @param syncStage The stage of the sync
		 * @param iPercent A number representing the percent of progress for the sync 0-100 
		 * */
		public void onStage(SyncStage syncStage, int iPercent);
    	public void onComplete();
	}
	
	public enum SyncStage
	{	None,
		Start,
		ReadNativeContacts,
		ReadNativeEvents,
		ReadContacts,
		ReadEvents,
		ReadTasks,
		ReadMemos,
		ReadHistories,
		ReadExpenses,
		ReadOpportunities,
		WaitPC,
		WriteContacts,
		WriteEvents,
		WriteTasks,
		WriteMemos,
		WriteHistories,
		WriteExpenses,
		WriteOpportunities,
		WriteNativeContacts,
		WriteNativeEvents,
		Cleanup,
		End
	}
	
	public static Lock m_syncLock = new ReentrantLock();

	public USBPacketSync(Context cContext)
	{	m_cContext = cContext;
	}
	
	/** Returns the path to store our PC sync data in */
	public String getSyncDataPath(Context cContext)
	{	return getSyncDataPath(cContext, m_lSyncStart);
	}
	
	/** Returns the path to store our PC sync data in */
	public static String getSyncDataPath(Context cContext, long lSyncStart)
	{	if (lSyncStart == 0)
			return App.getStorageLocationDb(cContext) + "USBPacketSync";
		else
			return App.getStorageLocationDb(cContext) + "USBPacketSync-" + lSyncStart;
	}
	
	/** Clear out the PC sync data folder, we should be overwriting anything that we need anyways */
	public void clearSyncDataFolder(Context cContext) 
	{	// Clear all past sync folders
		// Clear the current folder first; with m_lSyncStart at 0 this is the unsuffixed folder.
		clearSyncDataFolder(cContext, m_lSyncStart);
		
		File fileHome = new File(App.getStorageLocationDb(cContext));
		File[] listFilesDb = fileHome.listFiles();
		if (listFilesDb != null)
		{	for (File fileTemp: listFilesDb)
			{	String csName = fileTemp.getName();
				try
				{	if (fileTemp.isDirectory() && csName.startsWith("USBPacketSync"))
					{	int iDash = csName.lastIndexOf("-");
						if (iDash >= 0)
						{	String csSyncStart = csName.substring(iDash + 1);
							long lSyncStart = Long.parseLong(csSyncStart);
							clearSyncDataFolder(cContext, lSyncStart);
						}
						else
							clearSyncDataFolder(cContext, 0);
					}
				}
				catch (Exception e)
				{	Log.e("USBPacketSync", "clearSyncDataFolder() " + csName, e);
				}
			}
		}
	}

	/** Clear out the PC sync data folder, we should be overwriting anything that we need anyways */
	public static void clearSyncDataFolder(Context cContext, long lSyncStart) 
	{	try
		{	Log.d("USBPacketSync", "clearSyncDataFolder(" + lSyncStart + ")");
			String csSyncDataPath = getSyncDataPath(cContext, lSyncStart);
			File fileFolder = new File(csSyncDataPath);
			File[] listFiles = fileFolder.listFiles();
			if (listFiles != null)
			{	for (File fileTemp: listFiles)
				{	fileTemp.delete();
		    		// Rescan each deleted path so the media index, and with it the PC view, drops
		    		// the file.
		    		MediaScan.scanFile(cContext, fileTemp.getPath());
				}
			}
    		cContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(fileFolder)));
    		
			if (fileFolder.exists())
			{	Log.d("USBPacketSync", "Deleting folder: " + fileFolder.getPath());
				Log.d("USBPacketSync", "Delete result: " + fileFolder.delete());
			}
		}
		catch (Exception e)
		{	Log.e("USBPacketSync", "clearSyncDataFolder()", e);
		}
	}

	public void verifySyncDataFolder(Context cContext) 
	{	verifySyncDataFolder(cContext, m_lSyncStart);
	}
	
	/** Make sure that we have a folder to store our PC sync data files */
	public static void verifySyncDataFolder(Context cContext, long lSyncStart) 
	{	try
		{	String csPath = getSyncDataPath(cContext, lSyncStart);	
			File fileFolder = new File(csPath);
			// mkdir creates only the last level. The outcome is logged, not returned.
			if (!fileFolder.exists())
				fileFolder.mkdir();
			Log.d("USBPacketSync", "verifySyncDataFolder(" + csPath + ") " + (fileFolder.exists() ? "exists" : "does not exist"));
		}
		catch (Exception e)
		{	Log.e("USBPacketSync", "verifySyncDataFolder()", e);
		}
	}
	
	/** Returns the current context */
	private Context getContext()
	{	return m_cContext;
	}
	
	/** This is used handle synchronization to and from the Handheld.  
	 * @return 1 if successful, 2 if cancelled, 3 if an error occurred, otherwise the result of processing the changes
	 * */
	public int sync() 
	{	boolean bLockAcquired = false;
		int iRet = 0;
		// The static change counters are reset on every call, even one that returns early or fails
		// to get the lock.
		m_iContactChangesFromPC = 0;
		m_iCalendarChangesFromPC = 0;
		m_iTaskChangesFromPC = 0;
		boolean bResumeLastSync = false;

		m_bCancel = false;
		m_lSyncStart = System.currentTimeMillis();
		
		// With no database this returns 0 before taking the lock, so no post-sync work runs.
		if (App.DB == null)
		{	Log.e("USBPacketSync", "sync() failed, invalid db");
			return 0;
		}
		
		// Synchronize so that if multiple threads try at the same time we don't have a problem
		if (m_syncLock.tryLock())
		{	bLockAcquired = true;
			try
			{	int iSuccess = 0;

				updateDisplay(SyncStage.Start, 0, 0);
				Log.d("USBPacketSync", "SYNC START (" + (new Date(System.currentTimeMillis())).toString() + ")");
				Log.logToFile("log_syncs.txt", "USBPacketSync.sync() START");
				
				// Load preferences
				loadSettings();
				
				// Packets left from the last sync are resumed. Reusing that start time points
				// getSyncDataPath at the same folder, and gathering device changes and waiting for
				// the PC are both skipped.
				if (hasPCSyncPacketsLastSync(getContext()))
				{	Log.d("USBPacketSync", "Resuming prior sync due to lingering PC files");
					m_lSyncStart = getLastSyncStartTime();
					bResumeLastSync = true;
				}
				else
					clearSyncDataFolder(getContext());
				initialize();
				
			    // Grab all pending changes from this device
				if (!bResumeLastSync)
				{	syncFromAndroidDb();
					iSuccess = processChangesFromDevice();
				}
				else
					iSuccess = 1;

				// Now that we have created all our changes we need to wait for the PC to process them
				if (iSuccess == 1)
				{	if (!bResumeLastSync)
					{	App.setPrefLong("usbpacketLastSyncStart", m_lSyncStart);	// Save this right away
						// Force the commit before the long wait so the saved start time is not
						// held back until later.
						App.DB.checkCommitPrefs(true);
						createSyncCompleteFile();
						Utility.grantReadWritePermissions(getSyncDataPath(getContext()));
						MediaScan.scanFolder(getContext(), getSyncDataPath(getContext()), true);	// Make sure the media scanner gets it so it shows up on the PC
						MediaScan.scanFolder(getContext(), App.getStorageLocationAttachments(getContext()), true, MediaScan.getTimeOneDayAgo());	// Scan any sync files modified in the last day
						
						waitForSyncComplete();	// Wait until the PC sync files are processed
					}
					
				    // If the PC has changed something then we will need to read in those changes from the PC 
			    	readStatusPacket();
			    	iSuccess = processChangesFromPC();
				}
				else
				{	Log.d("USBPacketSync", "Skipping changes on HH, last result was unsuccessful");
				}
				
				// This details the clean up that is needed at the end of the synchronization 
			    if (iSuccess == 1 && !m_bCancel)
			    {	String csLastSyncKeys = "";
				    //Store the last sync type used and the sync time
			    	for (int iIndex = 0; iIndex < 8; iIndex++)
			    	{	if (m_iSync[iIndex] != 0)
			    		{	m_lastSyncTime[iIndex] = m_lSyncStart;
			    			// The type codes are cast to characters only to build the log text.
			    			csLastSyncKeys += (char)m_iTypes[iIndex];
			    		}
			    		else
			    			m_lastSyncTime[iIndex] = 0;
			    	}
			    	Log.d("USBPacketSync", "Sync successful, saving last modified times (" + ClxSimpleDateFormat.formatCL(getContext(), m_lSyncStart) + " " + csLastSyncKeys + ")");

		    		// Removing the packets after success keeps the next sync from finding
		    		// lingering files and resuming this one.
		    		clearSyncDataFolder(getContext());
			    }
			    iRet = iSuccess;
			}
			catch (Exception e)
			{	Log.e("USBPacketSync", "sync()", e);
				// Any exception maps to 3; a cancel later overrides it with 2.
				iRet = 3;
			}
			finally
			{	// Always release the lock
				m_syncLock.unlock();
			}
		}
		else
		{	Log.d("USBPacketSync", "sync() failed to acquire lock, another sync is in progress");
			iRet = 1;
		}
			
		// Post-sync work runs only for the call that held the lock, and only after the lock is
		// released.
		if (bLockAcquired)
		{	// Set our contact changed list for auto PC->Android sync
			updateChangedLinkedContactIds();
			// Cancellation wins over every other result, including 3.
			if (m_bCancel)
				iRet = 2;
			Log.d("USBPacketSync", "SYNC END (" + (new Date(System.currentTimeMillis())).toString() + ")");

			try
			{	// After our sync we need to fix tasks and task alarms so that we don't show old and unused alarms
		    	if (iRet == 1)
		    	{	if (App.DB != null)
		    			App.DB.fixOldTaskAlarms();
		    		
		    		// The reread rebuild happens only after a fully successful sync; a failed one
		    		// leaves m_bRereadHH set.
		    		if (m_bRereadHH)
		    		{	Log.d("USBPacketSync", "Rebuilding internal events due to reread");
		    			if (App.DB != null)
		    				App.DB.rebuildInternalEvents(getContext(), false);
		    		}
		    		m_bRereadHH = false;
		    	}
		    	// Save any settings that we may have changed this sync
		    	saveSettings();
	
		    	// Now that the sync is complete let's set contacts and calendar so that Android will sync them
		    	Log.d("USBPacketSync", "Setting contact/calendar flags for autosync");
	    		if (!m_bCancel && (m_bDeviceChanged || m_bPCChanged))
		    	{	if (m_bSyncToAndroidContact)
		    			AndroidSyncService.setFlagContactsToAndroid(true);
		    		if (m_bSyncToAndroidCalendar)
		    			AndroidSyncService.setFlagCalendarToAndroid(true);
		    		// Android autosync is scheduled 30 seconds (30*1000 ms) out, and only when
		    		// something changed and the sync was not cancelled.
		    		DejaLink.scheduleNextAndroidAutoSync(m_cContext, 30*1000, "USBPacketSync.sync() end of sync");
		    	}

	    		Log.d("USBPacketSync", "clearContactNextAction()");
				if (App.DB != null)
				{	App.DB.clearContactNextAction();	// Clear existing Contact's Next Action
					App.DB.clearLastBuildInternal();
				}
	
				Log.d("USBPacketSync", "onComplete()");
				onComplete();
			    Log.d("USBPacketSync", "sync() returning " + iRet);
			    Log.logToFile("log_syncs.txt", "USBPacketSync.sync() END");
			}
			catch (Exception e)
			{	Log.e("USBPacketSync", "sync() post sync", e);
			    Log.d("USBPacketSync", "sync() returning " + iRet);
			}
		}
			
		return iRet;
	}
	
	public void cancel()
	{	try
		{	Log.d("USBPacketSync", "cancel()");
			m_bCancel = true;
			// The native sync objects exist only when that native sync is enabled, hence the null
			// checks.
			if (m_cContactsSync != null)
				m_cContactsSync.cancel();
			if (m_cCalendarSync != null)
				m_cCalendarSync.cancel();
		}
		catch (Exception e)
		{	Log.e("USBPacketSync", "cancel()", e);
		}
	}

	/** Returns a time stamp indicating the time started
	 * @return a time stamp indicating the time started
	 * */
	public long getSyncStart()
	{	return m_lSyncStart; 
	}
	
	/** Update the callback with the current stage and percent */
	private void updateDisplay(SyncStage syncStage, int iPercent)
	{	if (iPercent < m_iLastPercent)
			Log.d("USBPacketSync", "updateDisplay(" + syncStage + ", " + iPercent + ") lower percent than before (" + m_iLastPercent + ")");
		
		m_iLastPercent = iPercent;
		if (m_cSyncCallback != null)
			m_cSyncCallback.onStage(syncStage, iPercent);
	}
	
	/** Update the callback with the current stage and percent */
	private void updateDisplay(SyncStage syncStage, int iCurrent, int iTotal)
	{	int iPercent = calculatePercent(syncStage, iCurrent, iTotal);
		updateDisplay(syncStage, iPercent);
	}
	
	/** Return a total percent for the given sync callback
	 * @param syncStage The stage of sync
	 * @param iCurrent The current step within this stage (i.e. contact 1 of 1000)
	 * @param iTotal The total steps in this stage (i.e. contact 1000 of 1000)
	 * @return A percentage of total completion 
	 *  */
	private int calculatePercent(SyncStage syncStage, int iCurrent, int iTotal)
	{	if (syncStage == SyncStage.None)
			return 0;
		
		// Clamp iCurrent into 0..iTotal so a stage never reports more than complete. An iTotal of
		// 0 leaves this stage's own part at 0.
		if (iCurrent < 0)
			iCurrent = 0;
		if (iTotal < 0)
			iTotal = 0;
		if (iCurrent > iTotal)
			iCurrent = iTotal;

		int iTotalWeight = 0;
		int iPercent = 0;
		int iStartPercent = 0;
		int iEndPercent = 0;

		try
		{	for (SyncStage syncSync : SyncStage.values())
			{	if (syncSync == syncStage)
			    {	iStartPercent = iTotalWeight;
			    	iEndPercent = iStartPercent + getSyncStageWeight(syncSync);
				}
			    iTotalWeight += getSyncStageWeight(syncSync);
		    }
	
			// Determine our percent of this stage
			int iStageWeight = iEndPercent - iStartPercent;
			// Stage start as a share of the summed weights of every stage, enabled or not. All
			// weights add to 245, so ReadContacts starts at 45*100/245 = 18.
			iStartPercent = iStartPercent * 100 / iTotalWeight;
			if (iTotal > 0)
				iPercent = iCurrent * 100 / iTotal;
			// iStageWeight is in weight units and is scaled by the stage's own percent, so a
			// weight-10 stage that is half done adds 5.
			iEndPercent = iStageWeight * iPercent / 100;
	
			// Add our start to our end
			iPercent = iStartPercent + iEndPercent;
		}
		catch (Exception e)
		{	Log.e("USBPacketSync", "calculatePercent()", e);
		}
		return iPercent;
	}
	
	/** Return a relative weight for each sync stage
	 * @param syncStage The stage of sync
	 * @return An int representing the given stage's weight
	 *  */
	private int getSyncStageWeight(SyncStage syncStage)
	{	switch (syncStage)
		{
			// Weights are relative. Over the whole enum they sum to 245, and the native stages are
			// heaviest at 20.
			case None:
				return 0;
			case Start:
				return 5;
			case ReadNativeContacts:
			case ReadNativeEvents:
			case WriteNativeContacts:
			case WriteNativeEvents:
				return 20;
			case Cleanup:
			case End:
				return 5;
			default:
				return 10;
		}
	}
	
	/** Initialize the list of sync stages to report progress for.
	*/
	private void initializeSyncStageProgress()
	{	if (m_listSyncStageProgress == null)
			m_listSyncStageProgress = new ArrayList<SyncStage>();
		m_listSyncStageProgress.clear();
			
	    // None is never listed, and the native read stages only when that native sync is on. The
	    // native write stages are always listed.
	    for (SyncStage syncStage : SyncStage.values()) 
	    {	if (syncStage != SyncStage.ReadNativeContacts || m_bSyncToAndroidContact)
    		{	if (syncStage != SyncStage.ReadNativeEvents || m_bSyncToAndroidCalendar)
    			{	if (syncStage != SyncStage.None)
    					m_listSyncStageProgress.add(syncStage);
    			}
    		}
	    }
	}

	private void initialize()
	{	if (m_bSyncToAndroidContact)
	    {	Log.d("USBPacketSync", "initialize() Initializing native contact sync object");
	    	m_cContactsSync = ContactsSync.newInstance(m_cContext, null);
	    	m_cSyncCallbackA = new ContactsSync.SyncCallback()
	    	{	@Override
				public void updateStatus(int iType, int iCurrent, int iTotal) 
				{	// Contacts use the 0-50 range
	    			// Contacts scale into 0..50 of 100 before weighting, so 30 of 60 becomes 25.
	    			// Type 1 is shown as a write and 2 as a read; any other type is ignored.
	    			if (iTotal > 0)
	    				iCurrent = 50*iCurrent/iTotal;
	    			else
	    				iCurrent = 0;
					if (iType == 1)
						updateDisplay(SyncStage.WriteNativeContacts, calculatePercent(SyncStage.WriteNativeContacts, iCurrent, 100));
					else if (iType == 2)
						updateDisplay(SyncStage.ReadNativeContacts, calculatePercent(SyncStage.ReadNativeContacts, iCurrent, 100));
				}

	    		@Override
				public void setConduit(int iConduit)
				{
				}
	    	};
	        m_cContactsSync.setSyncCallback(m_cSyncCallbackA);
	    }
	    
		if (m_bSyncToAndroidCalendar)
	    {	Log.d("USBPacketSync", "initialize() Initializing native calendar sync object");
	    	m_cCalendarSync = new CalendarSync(m_cContext, null);
	    	m_cSyncCallbackD = new ContactsSync.SyncCallback()
	    	{	@Override
				public void updateStatus(int iType, int iCurrent, int iTotal) 
				{	if (iTotal > 0)
	    				iCurrent = 50*iCurrent/iTotal;
	    			else
	    				iCurrent = 0;
	    			// Calendar follows contacts, so 30 of 60 becomes 25 + 50 = 75. Only types 11
	    			// and 12 are shown.
	    			iCurrent += 50;	// We are on 50-100 range now
					if (iType == 11)
						updateDisplay(SyncStage.WriteNativeEvents, calculatePercent(SyncStage.WriteNativeEvents, iCurrent, 100));
					else if (iType == 12)
						updateDisplay(SyncStage.ReadNativeEvents, calculatePercent(SyncStage.ReadNativeEvents, iCurrent, 100));
				}

	    		@Override
				public void setConduit(int iConduit)
				{	// We don't need to use the conduit for USBPacket Sync
				}
	    	};
	    	m_cCalendarSync.setSyncCallback(m_cSyncCallbackD);
	    }
		
		initializeSyncStageProgress();

		m_hashChangedLinkedContactIds.clear();
		
		verifySyncDataFolder(getContext());
		
		// Fresh maps each sync so synced ids and adds from a prior run do not carry over.
		m_iCurrentType = 0;
		m_mapSyncedAutoidA = new Hashtable<Long, Boolean>();
		m_mapSyncedAutoidD = new Hashtable<Long, Boolean>();
		m_mapSyncedAutoidT = new Hashtable<Long, Boolean>();
		m_mapSyncedAutoidM = new Hashtable<Long, Boolean>();
		m_mapSyncedAutoidH = new Hashtable<Long, Boolean>();
		m_mapSyncedAutoidY = new Hashtable<Long, Boolean>();
		m_mapSyncedAutoidX = new Hashtable<Long, Boolean>();
		m_mapSyncedAutoidO = new Hashtable<Long, Boolean>();
		m_mapAddsA = new Hashtable<String, Boolean>();
		m_mapAddsD = new Hashtable<String, Boolean>();
		m_mapAddsT = new Hashtable<String, Boolean>();
		m_mapAddsM = new Hashtable<String, Boolean>();
		m_mapAddsH = new Hashtable<String, Boolean>();
		m_mapAddsY = new Hashtable<String, Boolean>();
		m_mapAddsX = new Hashtable<String, Boolean>();
		m_mapAddsO = new Hashtable<String, Boolean>();
		
		// Setup a sync ID
		m_sSyncID = UUID.randomUUID().toString();
		
		// Load our categories
		m_cCategories = App.DB.getCategoryListMap(0, true);

		m_bPCChanged = false;
		m_bDeviceChanged = false;
		
		m_iUseOneCategoryForAllConduits = 0;
		
		Cursor cursor = App.DB.getNoCategoryCursor();
		if (cursor != null)
		{	if (cursor.moveToFirst())
			{	// Column 2 holds the color, column 6 its index
				m_iNoCategoryColor = Categories.ColorToAndroid(cursor.getString(2));
				m_iNoCategoryColorIndex = cursor.getInt(6);
			}
			cursor.close();
		}
		
		// Turn on FCM unless the user turned it off; useFCM is set only when enabling succeeds.
		if (!App.isFCMEnabled(getContext()) && !App.getPrefBool("manualDisabledFCM"))
		{	if (FirebaseMessageService.enableFCM(getContext(), true))
				App.setPrefBool(getContext(), "useFCM", true);
		}
		String csFCMID = App.getPrefStr("fcmId");
		// With no stored id a token is requested, but the callback ignores it, so m_csFCMID is not
		// set here.
		if (csFCMID != null && csFCMID.length() > 0)
			m_csFCMID = csFCMID;
		else
		{	FirebaseMessageService.getToken(getContext(), new FirebaseMessageService.TokenResultCallback()
			{	@Override
				public void onTokenResult(String token) 
				{
				}
			});
		}
	}
}
