package com.zaldanix.clusbsync;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Html;

import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.database.AlarmDatabase;
import com.zaldanix.clusbsync.dialogs.SyncProgressDialog;
import com.zaldanix.clusbsync.helpers.BluetoothAdapterHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.services.FirebaseMessageService;
import com.zaldanix.clusbsync.sync.AndroidSyncService;
import com.zaldanix.clusbsync.sync.CloudSync;
import com.zaldanix.clusbsync.sync.ContactsSync;
import com.zaldanix.clusbsync.sync.USBPacketSyncService;
import com.zaldanix.clusbsync.sync.WifiSync;
import com.zaldanix.clusbsync.sync.WifiSyncService;
import com.zaldanix.clusbsync.sync.WirelessSyncService;

public class DejaLink extends BaseActivity implements TitleBarHelper.TitleBar
{
	public interface GenericCallback
	{
		public void onComplete(int iResultType);
	}
	
	private interface DialogProgressAutoCloseListener
	{
		boolean onAutoClose();
	}
	
	public static BluetoothAdapterHelper m_bluetoothAdapter = null;
	protected static int USE_PALM5_PRIORITIES = 0;
	static int isMSMSync = 0;
	
    private final Handler    mMainHandler = new Handler(new HandlerCallback());
    private final WirelessSyncCallback m_cWirelessCallback = new WirelessSyncCallback();
    private final WifiSyncCallbackImpl m_cWifiCallback = new WifiSyncCallbackImpl();
    private boolean          m_bSyncing = false;
    private boolean          m_bCanceledSync = false;
    private long             m_lLastSyncType = 0;
    private int              m_iSyncInfo = 0;
    private SyncProgressDialog     m_cSyncProgressDialog = null;
    private Intent           m_cSyncProgressIntentLaunchOnOK = null;
    public static boolean 	 m_bManualSyncMode = false;
    private boolean m_bFinishedAutoSyncOnLaunch = false;
    private int m_iCheckLastStatusPercent = 0;
    private String m_sCheckLastStatusMessage = null;

	public void syncWireless()
	{
		syncWireless(true);
	}
	
	public void syncWireless(boolean bShowDialog)
	{
		boolean bSyncRunning = false;
		
		m_bCanceledSync = false;
		
		if( WirelessSyncService.Instance != null && WirelessSyncService.Instance.isSyncing())
			bSyncRunning = true;
		
		// This type routes the progress dialog's OK or Cancel to cancelWirelessSync.
		m_lLastSyncType = 2;
		// If a wireless sync is already running, this attaches to it through the callback instead
		// of starting the service a second time.
		if( bSyncRunning )
		{
			WirelessSyncService.Instance.setPPPSyncCallback(m_cWirelessCallback);
			showProgress(true);
		}
		
		if( bShowDialog )
		{
			showProgressDialog();
			
			showMessage(getString(R.string.dejalink_synchronizing));
		}
		
		if( !bSyncRunning )
		{
			if( startService(new Intent(this, WirelessSyncService.class)) != null )
			{
				Log.d("DejaLink", "Starting wireless sync service");
			}
			else
				Log.d("DejaLink", "Unable to start Wireless Sync Service");
		}
		else
			Log.d("DejaLink", "Wireless sync already running, showing progress");
	}

	protected void cancelWirelessSync()
	{
    	Log.d("DejaLink", "cancelWirelessSync()");
    	
		if( WirelessSyncService.Instance != null && WirelessSyncService.Instance.isSyncing() )
			WirelessSyncService.Instance.stopService();
		
		showMessage(getString(R.string.sync_cancel));
		
		// This flag stops onSyncProgressOK from restarting or unmounting after a cancel. Starting
		// a new sync clears it again.
		m_bCanceledSync = true;
	}
	
	protected void onWirelessSyncComplete(int iWirelessResult)
	{
		Log.d("DejaLink", "onWirelessSyncComplete()");
		
		// Result 1000002 offers a device switch. Yes stores wirelessSwitchDevices = 1 and starts
		// the wireless sync again.
		if( iWirelessResult == 1000002 )
		{
			Log.d("DejaLink", "onWirelessSyncComplete() too many devices, prompting for device switch");
			
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.title_too_many_devices);
            builder.setMessage(R.string.prompt_too_many_devices);
            builder.setPositiveButton(R.string.Yes, new android.content.DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                	if( App.DB != null )
                		App.setPrefLong("wirelessSwitchDevices", 1);
                	
                	syncWireless();
                }
            });
            builder.setNegativeButton(R.string.No, null);
            builder.show();
		}
		else if( iWirelessResult == 0 )
		{
    		AlarmDatabase.logAlarm("DejaLink", "Rebuilding internal events due to wireless sync completing (sync succeeded)");
    		Log.d("DejaLink", "onWirelessSyncComplete() completed successfully (" + getString(R.string.key_syncComplete) + ")");
			showMessage(getString(R.string.key_syncComplete));
			
			// A successful sync also rebuilds priorities, contact birthday and anniversary events,
			// holiday events and contact groups. The failure path below rebuilds only the core
			// event data.
			App.DB.updateEventLocalTimes();
			App.DB.rebuildInternalEvents(this);
			App.DB.createPriorityString();
			App.DB.restoreRingtones();
			App.DB.updateOldCompletedEvents();
			App.DB.rebuildContactBirthdayAnniversaryInternalEvents();
			App.DB.rebuildHolidayInternalEvents();
			
			ContactsSync.createAllContactGroups(getContext());
			
            if( isAutoSyncAndCloseMode())
            {
            	m_bFinishedAutoSyncOnLaunch = true;
                Log.d("DejaLink", "isAutoSyncAndCloseMode() - Sending QUIT message");
                // Message 5 is the quit message. It is sent 500 ms later rather than handled
                // immediately.
                Message msg = Message.obtain(mMainHandler, 5);
                mMainHandler.sendMessageDelayed(msg, 500);
            }
		}
		else
		{
			if( iWirelessResult == 1000001 )
				showMessage(getString(R.string.sync_result_canceled));
			else if( iWirelessResult == 1 )
				showMessage(getString(R.string.sync_result_invalidcredentials));
			else if( iWirelessResult == 1000000 )
				showMessage(getString(R.string.sync_result_connectionerror));
			else if( iWirelessResult == 10 || iWirelessResult == 5 || iWirelessResult == 7 )
			    	showMessage(getString(R.string.sync_result_invalidcreditcard));
			else if( iWirelessResult == 1000003 )
				showMessage(getString(R.string.sync_result_othersidesyncing));
			else if( iWirelessResult == 1000004 )
				showMessage(getString(R.string.sync_result_othersidesyncing));
			else if(iWirelessResult == 100)
                showMessage(getString(R.string.sync_result_othersidesyncing));
            else
				showMessage(getString(R.string.dejalink_contacts_syncfailed));
			
    		AlarmDatabase.logAlarm("DejaLink", "Rebuilding internal events due to wireless sync completing (sync failed)");
			App.DB.updateEventLocalTimes();
			App.DB.rebuildInternalEvents(this);
			App.DB.restoreRingtones();
			App.DB.updateOldCompletedEvents();
		}

		showProgress(false);
		updateStatusBar();
	}
	
	protected void onCloudSyncStart()
	{
		super.onCloudSyncStart();
		
		m_lLastSyncType = 8;
	}
	
	protected void onCloudSyncStage(final int iStage, int iPercent)
	{
		super.onCloudSyncStage(iStage, iPercent);

		String sStage;
		switch(iStage)
		{
			default:
				sStage = getString(R.string.sync_progress);
				break;
			case 9:
				sStage = getString(R.string.sync_progress_updating_records);
				break;
			case 2:
				sStage = getString(R.string.sync_progress_updating_contacts);
				break;
			case 3:
				sStage = getString(R.string.sync_progress_updating_calendar);
				break;
			case 4:
				sStage = getString(R.string.sync_progress_updating_tasks);
				break;
			case 5:
				sStage = getString(R.string.sync_progress_updating_memos);
				break;
			case 6:
				sStage = getString(R.string.sync_progress_updating_journal);
				break;
			case 7:
				sStage = getString(R.string.sync_progress_updating_categories);
				break;
			case 1:
				sStage = getString(R.string.sync_progress_reading_records);
				break;
			case 10:
				sStage = getString(R.string.sync_progress_reading_contacts);
				break;
			case 11:
				sStage = getString(R.string.sync_progress_reading_calendar);
				break;
			case 12:
				sStage = getString(R.string.sync_progress_reading_tasks);
				break;
			case 13:
				sStage = getString(R.string.sync_progress_reading_memos);
				break;
			case 14:
				sStage = getString(R.string.sync_progress_reading_journal);
				break;
			case 15:
				sStage = getString(R.string.sync_progress_reading_categories);
				break;
		}
		
		// Make sure we don't go over 100%
		if( iPercent > 100 )
			iPercent = 100;
		
		// Log when the progress percent goes down
		if( iPercent < m_iCheckLastStatusPercent )
			Log.d("DejaLink", "Percent lowered: [Message=" + sStage + "] [LastMessage=" + m_sCheckLastStatusMessage + "] [Percent=" + iPercent + "] [LastPercent=" + m_iCheckLastStatusPercent + "]");		
		// The last percent and message are recorded before "%1" is replaced, so the next call
		// compares against the raw stage template.
		m_iCheckLastStatusPercent = iPercent;
		m_sCheckLastStatusMessage = sStage;
		
		if( sStage != null )
		{
			sStage = sStage.replace("%1", Long.toString(iPercent));
		
	        final String sUIMessage = sStage;
	        // showMessage is posted with runOnUiThread so the dialog is only touched on the UI
	        // thread.
	        runOnUiThread(new Runnable()
	        {
	            public void run()
	            {
	            	showMessage(sUIMessage, false);
	            }
	        });
		}
	}
	
	protected void onCloudSyncComplete(int iResult)
	{
		super.onCloudSyncComplete(iResult);
		
		int iSubscriptionStatus = (int)App.getPrefLong("cloudSubscriptionStatus");
		App.getPrefStr("cloudSubscriptionMessage");
		String sSubscriptionURL = App.getPrefStr("cloudSubscriptionURL");
		
		if( m_cSyncProgressDialog != null )
		{
			m_cSyncProgressDialog.complete();
			if( iResult == 0 )
			{
				m_cSyncProgressDialog.setButton(false);	// Hide the cancel button
				m_cSyncProgressDialog.setButtonEnabled(true);	// Enable the OK button
			}
			else
			{
				m_cSyncProgressDialog.setButton(false);	// Hide the cancel button
				m_cSyncProgressDialog.setButtonEnabled(true);	// Enable the OK button
			}
		}
		
		if( iResult == 0 )
		{
			showMessage(Html.fromHtml(getString(R.string.key_syncComplete)));
		}
		
		// For a failure outside codes 9000, 1, 3 and 4, the progress dialog is closed only when
		// there is a server result message or a subscription URL to show. Otherwise it stays open
		// with its OK button.
		if( iResult != 0 && iResult != 9000 && iResult != 1 && iResult != 3 && iResult != 4 )
		{
			if( CloudSync.sResultMessage != null && CloudSync.sResultMessage.length() > 0 )
			{
				closeSyncProgressDialog();
			}
			else if( (iSubscriptionStatus == 2 || 
					 iSubscriptionStatus == 4 ||
					 iSubscriptionStatus == 3) &&
					 sSubscriptionURL != null && sSubscriptionURL.trim().length() > 0)
			{
				closeSyncProgressDialog();
			}
		}
		
        if( isAutoSyncAndCloseMode())
        {
        	m_bFinishedAutoSyncOnLaunch = true;
            Log.d("DejaLink", "isAutoSyncAndCloseMode() - Sending QUIT message");
            Message msg = Message.obtain(mMainHandler, 5);
            mMainHandler.sendMessageDelayed(msg, 500);
        }
		
		updateStatusBar();
	}
	
	protected void closeSyncProgressDialog()
	{
		if( m_cSyncProgressDialog != null )
		{
			m_cSyncProgressDialog.dismiss();
			// The reference is cleared so later null checks skip a dismissed dialog.
			m_cSyncProgressDialog = null;
		}
	}
	
	protected void onPlanPlusSyncComplete(int result)
	{
		Log.d("DejaLink", "onPlanPlusSyncComplete(" + result + ")");
		
		if( result == 0 )
		{
			showMessage(getString(R.string.key_syncComplete));
		}
		else
		{
			// PlanPlus uses 9000 for a cancel, while wireless sync uses 1000001.
			if( result == 9000 )
				showMessage(getString(R.string.sync_result_canceled));
			else if( result == 1 )
				showMessage(getString(R.string.sync_result_invalidcredentials));
			else if( result == 3 )
			    	showMessage(getString(R.string.planplus_invalid_subscription));
            else
				showMessage(getString(R.string.dejalink_contacts_syncfailed));
		}
		
        if( isAutoSyncAndCloseMode())
        {
        	m_bFinishedAutoSyncOnLaunch = true;
            Log.d("DejaLink", "isAutoSyncAndCloseMode() - Sending QUIT message");
            Message msg = Message.obtain(mMainHandler, 5);
            mMainHandler.sendMessageDelayed(msg, 500);
        }
		
		showProgress(false);
		updateStatusBar();
	}
	
	public static boolean usePalm5Priorities()
	{
		if( USE_PALM5_PRIORITIES == 0 && App.DB != null )
		{
			String sPIMName = App.getPrefStr("pimName", "");
			if( sPIMName != null )
			{
				if( sPIMName.toLowerCase().contains("palm") )
					USE_PALM5_PRIORITIES = 1;
				else
					USE_PALM5_PRIORITIES = -1;
			}
		}
		
		return USE_PALM5_PRIORITIES == 1;
	}
	
	protected void onSyncProgressOK()
	{
		Log.d("DejaLink", "onSyncProgressOK()");

		// m_lLastSyncType decides what OK or Cancel does. 2 is wireless, 3, 6 and 7 are wifi, 4 is
		// Android, 9 is PlanPlus and 10 is USB packet. Other values, including cloud (8), fall to
		// the USB handling at the end.
		if( m_lLastSyncType == 2 )
		{
			if( WirelessSyncService.Instance != null && WirelessSyncService.Instance.isSyncing() )
				cancelWirelessSync();
		}
		else if( m_lLastSyncType == 3 || 
				 m_lLastSyncType == 6 ||
				 m_lLastSyncType == 7)
		{
			if( WifiSyncService.Instance != null )
			{
				if( WifiSyncService.Instance.isSyncing() )
				{
					Log.d("DejaLink", "Sync running, canceling");
					cancelWifiSync();
				}
				else if( WifiSyncService.Instance.isListeningForWifi() )
				{
					if( m_cSyncProgressDialog.isCancelButton() )
					{
						Log.d("DejaLink", "cancelWifiSyncListening()");
						cancelWifiSyncListening();
					}
					else
						Log.d("DejaLink", "Listening for wifi, OK pressed");
				}
				else
				{
					if( m_cSyncProgressDialog != null )
					{
						Log.d("DejaLink", "No sync running, dimsmissing progress dialog");
						
						m_cSyncProgressDialog.dismiss();
					}
					else
						Log.d("DejaLink", "No sync running, no progress dialog visible, doing nothing");
				}
			}
			else
				Log.d("DejaLink", "Wifi sync completed, OK pressed");
		}
		else if( m_lLastSyncType == 4 )
		{
			if( AndroidSyncService.isInstanceSyncing() )
				cancelAndroidSync();
		}
		else if( m_lLastSyncType == 9 )
		{
			if( PlanPlusSyncService.Instance != null && PlanPlusSyncService.Instance.isSyncing() )
				cancelPlanPlusSync();
		}
		else if( m_lLastSyncType == 10 )
		{
			if( USBPacketSyncService.Instance != null && USBPacketSyncService.Instance.isSyncing() )
				cancelUSBPacketSync();
		}
		else
		{
			if( m_bManualSyncMode && m_iSyncInfo == 3)
			{
				if( m_cSyncProgressDialog != null )
				{
					m_cSyncProgressDialog.dismiss();
					m_cSyncProgressDialog = null;
				}
				
				App.closeDatabase();
				
				finish();
			}
			else if( m_cSyncProgressDialog.isCancelButton() && !DejaLink.isUsbApiUsable(getContext()) && m_iSyncInfo == 3 && !m_bCanceledSync )
			{
				sync(0);
			}
			else if( !m_bSyncing && m_iSyncInfo == 3 && !m_bCanceledSync )
			{
				if( DejaLink.isUsbApiUsable(getContext()) )
				{
					Log.d("DejaLink", "ProgressDialog.onClick() - unmounting");
					if( isMSMSync() )
						mount_Unmount_USB(DejaLink.this);
					
					// Remember that unmounting is in progress for the next 20 seconds
					Log.d("DejaLink", "Setting LOCAL_SETTING_UNMOUNTING_FOR_END_OF_SYNC");
					// The setting stores an absolute deadline 20 seconds ahead, for example now +
					// 20000 ms.
					App.setLocalSetting(getContext(), "UnmountingForEndOfSync", System.currentTimeMillis() + (20 * 1000));
					
					Log.d("DejaLink", "Unmounted");
				}
			}
			else if( m_cSyncProgressDialog.isCancelButton() )
			{
				Log.d("DejaLink", "ProgressDialog.onClick() - canceling");
				
				// Try to cancel a sync if running
				if( m_bSyncing )
					sync(0);
				else
					m_cSyncProgressDialog.dismiss();
			}
			else if( !App.isStorageAvailable() && isUsbApiUsable(getContext()) )
			{
				Log.d("DejaLink", "ProgressDialog.onClick() - unmounting");
				if( isMSMSync() )
					mount_Unmount_USB(DejaLink.this);
			}
			
			stopWpdWaitHandler(false);
		} 
		
		// The pending intent is launched whichever branch ran above.
		if( m_cSyncProgressIntentLaunchOnOK != null )
			startActivity(m_cSyncProgressIntentLaunchOnOK);
	}
	
	public void syncWifi()
	{
		syncWifi(true);
	}
	
	protected void syncWifi(boolean bShowDialog)
	{
		String sIP = WifiSync.getIPAddress(this);
		boolean bWifiRunning = false;
		boolean bStartingService = false;
		boolean bSyncRunning = false;
		long lSyncType = 3;
		
		Log.d("DejaLink", "syncWifi(" + bShowDialog + ")");
		
		FirebaseMessageService.removeFCMNotifications(getContext());
		
		m_bCanceledSync = false;
		
		if( WifiSyncService.Instance != null )
		{
			if( WifiSyncService.Instance.isSyncing() || WifiSyncService.Instance.m_bListeningForWifi )
				bWifiRunning = true;
			
			if( WifiSyncService.Instance.isSyncing() )
				bSyncRunning = true;
		}
		
		// The default is 8. Only 6 and 7 are kept as they are; any other stored value runs as wifi
		// type 3.
		long lSetSyncType = App.getPrefLong("syncType", 8);
		if( lSetSyncType == 6 )
			lSyncType = 6;
		else if( lSetSyncType == 7 )
			lSyncType = 7;
		else
			lSyncType = 3;
			
		m_lLastSyncType = lSyncType;
		if( bWifiRunning )
			WifiSyncService.Instance.setSyncCallback(m_cWifiCallback);
		
		if( WifiSyncService.Instance != null && WifiSyncService.Instance.isSyncing() )
			showProgress(true);
		
		if( bShowDialog )
		{
			// These branches test the raw preference, not lSyncType. A stored value other than 3,
			// 6 or 7 therefore runs as type 3 but skips this restart and the no-IP check below.
			if( lSetSyncType == 3 )
			{
				// Restart the Wifi Sync service unless a sync is already running
				if( !bSyncRunning )
				{
					Log.d("DejaLink", "Restarting wifi service before broadcast");
					
					// A restart is already pending, so startWifiService is not called again at the
					// end of this method. The stop listener sends the broadcast instead.
					bStartingService = true;
					WifiSyncService.stopWifiService(true, getContext(), new WifiSyncService.WifiSyncServiceStopListener()
					{
						public void onStopService()
						{
							Log.d("DejaLink", "Wifi service restarted");
							
							WifiSync.sendBroadcastSync(getContext());
						}
					}, true);
				}
			}
			else if( lSetSyncType == 7 )
			{
				WifiSync.startPCBluetoothSyncThread(new GenericCallback()
				{
					@Override
					public void onComplete(final int iResultType) 
					{
						// Result type 1 is ignored. Any other result is posted to m_handler, which
						// marks the dialog complete with only OK enabled.
						if( iResultType == 1)
							return;

						m_handler.post(new Runnable()
						{
							@Override
							public void run() 
							{
								try
								{
									if( m_cSyncProgressDialog != null )
									{
								    	showMessage(getString(R.string.unable_to_connect_to_pc));
										m_cSyncProgressDialog.setButton(false);	// Hide the cancel button
										m_cSyncProgressDialog.setButtonEnabled(true);	// Enable the OK button
										m_cSyncProgressDialog.complete();
									}
								}
								catch(Exception ex)
								{
									Log.e("DejaLink", "syncWifi()", ex);
								}								
							}
						});
					}
				});
			}

			// The first call with no wifi command since the dialog opened rebroadcasts once and
			// returns false. It returns true when a command has arrived or the single retry has
			// been used.
			showProgressDialog(2000, -1, new DialogProgressAutoCloseListener()
			{
				private int m_iOnRetry = 0;
				private long m_lLastWifiCommandTime = WifiSync.getLastWifiCommandTime();
				
				@Override
				public boolean onAutoClose()
				{
					long lCurrentCommandTime = WifiSync.getLastWifiCommandTime();
					if( m_lLastWifiCommandTime != lCurrentCommandTime )
					{
						// A Wifi command has been received since the dialog was shown
						return true;
					}
					
					// No wifi command received try to broadcast again
					if( m_iOnRetry < 1 )
					{
						Log.d("DejaLink", "syncWifi() First broadcast failed, retrying broadcast");
						m_iOnRetry++;
						WifiSync.sendBroadcastSync(getContext());
						return false;
					}
					
					return true;
				}
			}, true);

            if( lSetSyncType == 6 )
            {
				showMessage(getString(R.string.usb_debug_socket_sync_start));
            }
            else if( lSetSyncType == 7 )
            {
                if( m_bluetoothAdapter == null )
                    m_bluetoothAdapter = BluetoothAdapterHelper.getDefaultAdapter();
                
				showMessage(getString(R.string.dejalink_synchronizing));                
            }
            else
            {
                String sInitialMessage = getInitialWifiSyncMessage();
                if( sInitialMessage != null && sInitialMessage.length() > 0)
    			{
    				if( bSyncRunning )
    					m_cWifiCallback.redisplayLastMessage();
    				else
    					showMessage(sInitialMessage);
    			}
            }
				
			// This is set on every dialog-showing wifi start, so the launch-time auto sync is
			// treated as done.
			m_bFinishedAutoSyncOnLaunch = true;
		}
		
		// A missing IP address only blocks plain wifi sync (type 3). Debug-socket and Bluetooth
		// sync still go on to start the service.
		if( bShowDialog && (sIP == null || sIP.length() == 0) && lSetSyncType == 3)
		{
			Log.d("DejaLink", "No IP Address available, unable to start Wifi Sync Service");
			showMessage(getString(R.string.wifi_syncerror_noipaddress));
			
			if( m_cSyncProgressDialog != null )
			{
				m_cSyncProgressDialog.complete();
				m_cSyncProgressDialog.setButton(false);	// Hide the cancel button
				m_cSyncProgressDialog.setButtonEnabled(true);	// Enable the OK button
			}
		}
		else
		{
			// Both branches start the service unless a restart is pending. The only difference
			// when a sync is already running is the log line.
			if( !bWifiRunning )
			{
				if( !bStartingService )
					WifiSyncService.startWifiService(this);
			}
			else
			{
				Log.d("DejaLink", "Wifi sync already running, showing progress");
				
				if( !bStartingService )
					WifiSyncService.startWifiService(this);
			}
		}
	}
	
	private String getInitialWifiSyncMessage()
	{
		return getInitialWifiSyncMessage(false);
	}
}
