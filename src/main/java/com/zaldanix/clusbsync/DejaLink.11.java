package com.zaldanix.clusbsync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.events.EventActivity;
import com.zaldanix.clusbsync.activities.tasks.TaskActivity;
import com.zaldanix.clusbsync.activities.templates.TemplateListActivity;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.History;
import com.zaldanix.clusbsync.database.Tasks;
import com.zaldanix.clusbsync.dialogs.LocationPickerDialog;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.sync.CloudSync;
import com.zaldanix.clusbsync.sync.CloudSyncService;
import com.zaldanix.clusbsync.sync.USBPacketSync;
import com.zaldanix.clusbsync.sync.XMPPClient;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Base activity that holds shared behaviour: vCal import, control of the push client, last-sync
 * display, call journaling and device capability checks.
 */
public class DejaLink extends BaseActivity implements TitleBarHelper.TitleBar {
	/**
	 * Cache for isOldMountLogicSupported: -1 means not yet computed, 0 means false and 1 means
	 * true.
	 */
	static int    iOldMountLogicSupported = -1;


    protected boolean m_bCancelImportVCal=false;
    protected boolean m_bFinishAfterImport=false;

    /**
     * Reports progress for long operations. Returning false from onProgress asks the operation to
     * stop.
     */
    public interface GenericProgressCallback {
    	public void onComplete();
    	
        //Return true to continue, false to cancel
        public boolean onProgress(String sAction, int iPercent, int iCurrent, int iTotal);
    } //GenericProgressCallback
    
    //Parses and imports vCal data in a background thread, showing progress.
    protected void onImportVCal(String sVCalData, boolean bShowEditScreenIfSingle) {
        final String sProgressMessage = getString(R.string.sync_progress_reading_records);
        
        if (App.DB==null) return;
        
        Log.d("DejaLink", "onImportVCal():\r\n" + sVCalData);
        
        // Clears a cancel left over from an earlier import, which would otherwise stop this parse
        // at its first progress report.
        m_bCancelImportVCal = false; //Make sure.
        
        GenericProgressCallback callback = new GenericProgressCallback() {
            @Override
            public boolean onProgress(String sAction, final int iPercent, int iCurrent, int iTotal) {
                // onProgress is called from the worker thread, so the dialog update is posted to
                // the UI thread through m_handler. iPercent is final so the Runnable can capture
                // it.
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            updateGenericProgress(Utility.getString(sProgressMessage, Integer.toString(iPercent)), iPercent);
                        } catch(Exception e) {
                            Log.e("DejaLink", "onImportVCal()", e);
                        }
                    }
                });

                // Runs on the parsing thread and is read on every progress report. The cancel
                // callback sets the flag on the UI thread, so returning false here is how a user
                // cancel reaches parseVCal.
                return !m_bCancelImportVCal;
            } //onProgress()

            @Override
            public void onComplete() {
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        DejaLink.this.dismissGenericProgress();
                    }
                });
            }
        };

        showGenericProgress(sProgressMessage, 0, new BaseActivity.ProgressCancelCallback() {
            @Override
            public void onCancel() {
                m_bCancelImportVCal = true;
            }
        });

        //Start processing the vcal data in a thread so we can update the progress dialog.
        Thread thread = new Thread() {
            public void run() {
                // Parsing runs off the UI thread. A null or empty result covers no records, a
                // failed parse and a cancel alike.
                final ArrayList<ContentValues> values = App.DB.parseVCal(sVCalData, callback);
                if (values!=null && values.size() > 0) {

                    // UI Calls
                    m_handler.post(new Runnable() {
                        public void run() {
                            int iSize = 0;
                            if (values!=null) iSize = values.size();

                            // More than one record asks before adding; a single record is added directly.
                            if (values!=null && values.size() > 1) {
                                // Records are added only if the user confirms in this dialog,
                                // whereas the single-record branch below adds without asking.
                                onImportVCalParseCompleted(values);
                            } else
                                App.DB.addRecords(values);

                            // Open the "edit" screen for the new appointment/event.
                            if (bShowEditScreenIfSingle && values.size()==1) {
                                Intent i = null;
                                ContentValues values1 = values.get(0);

                                if (values1.getAsInteger("recordType").intValue() == 2) {
                                    long iODBID = values1.getAsLong("_id");

                                    // The internal event has to be added before its id can be
                                    // looked up. The edit screen opens on that internal event id,
                                    // while tasks open on the record's own _id.
                                    App.DB.addInternalEvent(iODBID);
                                    long iEventId = App.DB.getInternalEventId(iODBID);

                                    i = new Intent(DejaLink.this.getContext(), EventActivity.class);
                                    i.putExtra("importedFromVCal", true);
                                    i.setAction(Intent.ACTION_EDIT);
                                    i.setData(Uri.withAppendedPath(Events.CONTENT_URI, Long.toString(iEventId)));
                                } else if (values1.getAsInteger("recordType").intValue() == 3) {
                                    i = new Intent(DejaLink.this.getContext(), TaskActivity.class);
                                    i.putExtra("importedFromVCal", true);
                                    i.setAction(Intent.ACTION_EDIT);
                                    i.setData(Uri.withAppendedPath(Tasks.CONTENT_URI, Long.toString(values1.getAsLong("_id").longValue())));
                                }

                                startActivity(i);

                                // A single record finishes right after its edit screen is
                                // launched. With several records, finishing waits for the
                                // confirmation dialog's Yes or No.
                                if (m_bFinishAfterImport)
                                    finish();
                            }
                        } //run()
                    });
                } else {
                    // Nothing was imported, but the activity still finishes when requested so a
                    // caller that only imports does not stay open.
                    if (m_bFinishAfterImport) finish();
                }
            } //run()
        };
        thread.start();
    } //onImportVCal()
    
    /**
     * Does nothing for a null or empty list, so no dialog is shown and m_bFinishAfterImport is not
     * acted on here.
     */
    protected void onImportVCalParseCompleted(ArrayList<ContentValues> values) {
        if (values!=null && values.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
            builder.setTitle(R.string.app_name);
            builder.setMessage(Utility.getString(getString(R.string.add_x_records_to_djo), Integer.toString(values.size())));
            builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialoginterface, int i) {
                    App.DB.addRecords(values);
                    // Categories are cleaned only after the records have been added.
                    App.DB.cleanCategories(true, null);

                    if (m_bFinishAfterImport) finish();
                } // onClick()
            } );
            builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialoginterface, int i) {
                    if (m_bFinishAfterImport) finish();
                } // onClick()
            } );
            builder.show();
        } //Record Count
    } //onImportVCalParseCompleted()
    
    //Checks the intent to see if it contains a VCal to import and parses it.
    protected boolean onImportVCalFromIntent(Intent intent) {
    	boolean bRetVal = false;
    	InputStream inputStream = null;
    	String sVCalData = null;
    	ContentResolver contentResolver = getContext().getContentResolver();
    	
        try {
        	if (intent!=null && App.DB!=null) {
                Log.logIntent(intent, "onImportVCalFromIntent()");
                String type = intent.getType();
                
                // A matching MIME type is read from EXTRA_STREAM first, then from the intent data.
                // The "ics" string extra is used only when both are absent.
                if (type!=null && (type.equalsIgnoreCase("text/x-vcalendar") || type.equalsIgnoreCase("text/calendar") || type.equalsIgnoreCase("application/ics"))) {
               		Log.d("DejaLink", "onImportVCalFromIntent() opening as an input stream");
    				Object odata = null;
    				Bundle bundle = intent.getExtras();
    				
    				if (bundle!=null) odata = bundle.get(Intent.EXTRA_STREAM);
    				if (odata==null) {
    					odata = intent.getData();
    				}
    				
    				if (odata!=null) {
    					// Going through toString() accepts the stream extra whether it arrives as
    					// a Uri or as a String.
    					Uri uri = Uri.parse(odata.toString());
    					Log.d("DejaLink", "onImportVCalFromIntent() opening uri: " + uri.toString());
    					inputStream = contentResolver.openInputStream(uri);
    					if (inputStream!=null) {
    	                    Log.d("DejaLink", "onImportVCalFromIntent() Converting stream to string");
    	                    sVCalData = Utility.getStringFromInputStream(inputStream);
    					}
    				} else {
    					//Try an extra.
    					sVCalData = intent.getStringExtra("ics");
    					inputStream = null;
    				}
                } else if (intent.getData()!=null && (intent.getData().toString().toLowerCase().endsWith(".ics") || intent.getData().toString().toLowerCase().endsWith(".vcal"))) {
	                Log.d("DejaLink", "onImportVCalFromIntent() opening stream from intent data");
	                
	                inputStream = contentResolver.openInputStream(intent.getData());
	                if (inputStream!=null) {
	                    sVCalData = Utility.getStringFromInputStream(inputStream);
	                }
                }
                
                //Import the vcal
                if (sVCalData!=null && sVCalData.length() > 0) {
                    onImportVCal(sVCalData, true);
                    bRetVal = true;
                } else {
                    Log.d("DejaLink", "Unable to find vcal stream/file");
                }
            }
        } catch(Exception e) {
            Log.e("DejaLink", "onImportVCalFromIntent()", e);
        }
    		
		// The catch does not return, so the stream is closed after a failure too.
		if (inputStream!=null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				Log.e("DejaLink", "onImportVCalFromIntent() (IOException)", e);
			}
		}
    	
    	// True means an import was started. Parsing and adding continue in the background.
    	return bRetVal;
    } //onImportVCalFromIntent()
    
    public static void startXMPPClient(Context context) {
    	// Starts the client without forcing a sync.
    	startXMPPClient(context, false);
    } //startXMPPClient()
    
    //Start the XMPP Client if:
    // * Not started.
    // * Using Cloud Sync
    public static synchronized void startXMPPClient(Context context, boolean bSyncNow) {
		// pushSync 0 turns push off, 3 requires cloud push sync, and any other value goes on. An
		// unset preference counts as 1.
		long iPushSync = App.getPrefLong(context, "pushSync", 1L);
		if (iPushSync==0L) { 
			return; //No push.
		} else if (iPushSync==3L) {
			if (App.isCloudPushSync(context)==false) return;
		}
		
    	try {
            long iSyncType = App.getPrefLong(context, "syncType", 8L);
            String sUsername = App.getPrefStr(context, "cloudUsername", "");
    		
    		// The client runs only for sync type 8 with a non-empty cloud username.
    		if (iSyncType!=8L || sUsername==null || sUsername.length()==0) {
    			return;
    		}
    		
    		Log.d("DejaLink", "startXMPPClient(SyncNow=" + bSyncNow + ")");
    		
    		// The activity context is handed to the client only when the caller is an Activity.
    		if (context instanceof Activity) {
    			XMPPClient.setContextActivity(context);
    		}
            
            if (XMPPClient.Instance==null) {
            	Log.d("DejaLink", "Creating new XMPP client");
            	
            	Intent xmppIntent = new Intent(context, XMPPClient.class);
            	context.startService(xmppIntent);    		
        		Log.d("DejaLink", "Starting XMPPClient service");
        		
        		// A sync is started only when the client is newly created. If the client is
        		// already running, bSyncNow has no effect.
        		if (bSyncNow) {
            		Log.d("DejaLink", "startXMPPClient() starting sync");
            		CloudSyncService.startSync(context, 'P', "startXMPPClient()");
            	}
            } else {
            	Log.d("DejaLink", "XMPPClient already running");
            }
            
    	} catch(Exception e) {
    		Log.e("DejaLink", "startXMPPClient()", e);
    	}
    } //startXMPPClient()
    
    public static void stopXMPPClient() {
    	Log.d("DejaLink", "stopXMPPClient()");
    	
    	// A no-op when no client is running. A failure while stopping is only logged.
    	if (XMPPClient.Instance!=null) {
    		try {
    			XMPPClient.Instance.stopService();
    		} catch(Exception e) {
    			Log.e("DejaLink", "stopXMPPClient()", e);
    		}
    	}
    } //stopXMPPClient()
    
    public static void notifyXMPPChanges() {
    	notifyXMPP("CHANGES");
    } //notifyXMPPChanges()
    
    public static void notifyXMPP(String sMessage) {
    	if (XMPPClient.Instance!=null) {
    		// The message goes to the client's own username at its service. It is silently dropped
    		// when no client is running.
    		XMPPClient.Instance.sendMessage(XMPPClient.Instance.getUsername() + "@" + XMPPClient.Instance.getService(), sMessage);
    	}
    } //notifyXMPP()
    
    /**
     * Each sync type keeps its last-sync time under its own key. A missing database or an
     * unrecognized type returns 0, which displays as "Never".
     */
    protected long getLastSyncTime() {
    	if (App.DB!=null) {
	    	long iSyncType = App.getPrefLong("syncType", 8L);
			if (iSyncType==8L) {
				return CloudSync.getLastSyncTime(getContext());
			} else if (iSyncType==9L) {
				return App.DB.getPrefLong("planPlusLastSyncA", 0L);
			} else if (iSyncType==7L || iSyncType==3L || iSyncType==6L) {
				return App.DB.getPrefLong("lastSyncWifi", 0L);
			} else if (iSyncType==2L) {
				return App.DB.getPrefLong("lastSyncCLSH", 0L);
			} else if (iSyncType==1L) {
				return App.DB.getPrefLong("lastSyncUSB", 0L);
			} else if (iSyncType==10L) {
				return USBPacketSync.getLastSyncTime();
			}
    	}
    	
    	return 0;
    } //getLastSyncTime()
    
    protected String getLastSyncTimeText(long iTime) {
    	return getLastSyncTimeText(getContext(), iTime);
    }
    
    public static String getLastSyncTimeText(Context context, long iTime) {
		String sDate = "";
		ClxSimpleDateFormat simpleDateFormatDOW = null;
		ClxSimpleDateFormat simpleDateFormatDate = null;
		ClxSimpleDateFormat simpleDateFormatTime = null;
		Calendar calNow = null;
		Calendar calYesterday = null;
		Calendar calCompare = null;
		
		// A null context returns null rather than an empty string.
		if (context==null) return null;
		
		// Zero or negative times are shown as "Never".
		if (iTime <= 0) {
			sDate = context.getString(R.string.Never);
		} else {
			calNow = Calendar.getInstance();
			calCompare = Calendar.getInstance();
			simpleDateFormatDOW = new ClxSimpleDateFormat("EEEE");
			simpleDateFormatDate = ClxSimpleDateFormat.getDateFormat(context);
			simpleDateFormatTime = ClxSimpleDateFormat.getTimeFormat(context);
			
			boolean bToday = false;
			boolean bYesterday = false;
			
			calCompare.setTimeInMillis(iTime);
			// Calendar fields are compared rather than 24-hour spans, so a sync at 23:50 shows as
			// yesterday when viewed at 00:10.
			if(calNow.get(Calendar.YEAR) == calCompare.get(Calendar.YEAR) && calNow.get(Calendar.MONTH) == calCompare.get(Calendar.MONTH) && calNow.get(Calendar.DAY_OF_MONTH) == calCompare.get(Calendar.DAY_OF_MONTH)) {
				bToday = true;
			}
			
			calYesterday = Calendar.getInstance();
			// Subtracting a day rolls the month and year, so on January 1 this compares against
			// December 31 of the previous year.
			calYesterday.add(Calendar.DAY_OF_MONTH, -1);
			if (calYesterday.get(Calendar.YEAR) == calCompare.get(Calendar.YEAR) && calYesterday.get(Calendar.MONTH) == calCompare.get(Calendar.MONTH) && calYesterday.get(Calendar.DAY_OF_MONTH) == calCompare.get(Calendar.DAY_OF_MONTH)) {
				bYesterday = true;
			}
			
			if (bToday) {
				sDate = Utility.getString(context.getString(R.string.last_sync_date_display_today_yesterday_time), context.getString(R.string.today), simpleDateFormatTime.format(iTime));
			} else if (bYesterday) {
				sDate = Utility.getString(context.getString(R.string.last_sync_date_display_today_yesterday_time), context.getString(R.string.yesterday), simpleDateFormatTime.format(iTime));
			} else {
				sDate = Utility.getString(context.getString(R.string.last_sync_date_display_dow_date_time), simpleDateFormatDOW.format(iTime), simpleDateFormatDate.format(iTime), simpleDateFormatTime.format(iTime));
			}
		}
		
		return sDate;
    } //getLastSyncTimeText()
    
    protected void updateLastSyncTimeDisplay() {
        TextView textView = null;
        
        if (App.DB==null) return;
        
	    try {
	    	textView = (TextView)this.findViewById(R.id.TextViewLastSync);
	    	if (textView!=null) {
	    		long iLastSyncTime = this.getLastSyncTime();
	    		textView.setText(Utility.getString(this.getString(R.string.last_sync), getLastSyncTimeText(iLastSyncTime)));
	    		textView.setVisibility(View.VISIBLE);
	    	}
	    } catch(Exception e) {
			Log.e("DejaLink", "updateLastSyncTimeDisplay()", e);
	    }
    } //updateLastSyncTimeDisplay()
    
    protected void updateSyncChangesPending() {
        TextView textView = null;
        boolean bChanges = false;
        
	    try {
	    	textView = (TextView)this.findViewById(R.id.TextViewSyncChangesPending);
	    	if (textView!=null) {
	    		long iSyncType = App.getPrefLong("syncType");
	    		// Only sync type 3 tracks pending changes. Every other type hides the text.
	    		if (iSyncType == 3L) {
					bChanges = App.getPrefBool("wifiHasChanges");
	    		} else {
	    			bChanges = false;
	    		}

				// A wifiPushSync of 0 hides the text even when changes are pending.
				if (App.getPrefLong("wifiPushSync") == 0L) {
					textView.setVisibility(View.GONE);
				} else
	    			textView.setVisibility(bChanges==false?View.GONE:View.VISIBLE);
	    	}
	    } catch(Exception e) {
	    	Log.e("DejaLink", "updateSyncChangesPending()", e);
	    }
    } //updateSyncChangesPending()
    
    public static boolean isBluetoothSupported(Context context) {
    	boolean bRetVal = true;
    	
    	//Not supported on Nook, BlackBerry or Chrome devices.
    	if (App.isNook() || App.isNookHD() || App.isBlackBerry(context) || App.isChrome()) {
    		bRetVal = false;
    	}
    	
    	// Any SDK version below 5 returns false, whatever the device check found.
    	if (App.GetSdkVersion() < 5) return false; //Bluetooth was first supported in API 5 (Android 2.0)
    	
    	return bRetVal;
    } //isBluetoothSupported()
    
    public static boolean isPushSyncAvailable(Context context) {
    	if (App.isBlackBerry(context)) return false;
    	return true;
    } //isPushSyncAvailable()
    
    //Logs the name and package of every installed application, for debugging.
    public static void logInstalledApplications(Context context) {
	    try {
	    	PackageManager packageManager = null;
	    	List<ApplicationInfo> packages = null;
	    	
	    	packageManager = context.getPackageManager();
			packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
			if (packages!=null) {
				int iSize = packages.size();
				
				for(int i=0; i < iSize; i++) {
					ApplicationInfo appinfo = null;
					
					appinfo=packages.get(i);
					Log.d("DejaLink", "AppName: " + appinfo.loadLabel(packageManager).toString() + ", PackageName: " + appinfo.packageName);
				} //For Each application
			} //packageInfo!=null
		} catch (Exception e) {
			Log.e("DejaLink", "logInstalledApplications()", e);
		}
    } //logInstalledApplications()
    
    //Returns true if an application known to sync with the native DJO account is installed.
    public static boolean isApplicationInstalledThatSyncsToNativeDJOAccount(Context context) {
    	if (App.isApplicationInstalled(context, "com.intsig.BCRLite")) return true;
    	
    	return false;
    } //isApplicationInstalledThatSyncsToNativeDJOAccount()
    
    public static void addJournalFromCallToDB(String sPhoneNumber, int iSeconds, long iTime) {
    	ContentValues values = new ContentValues();
    	
    	try {
	    	String sSubject = sPhoneNumber;
	    	String sContactIds = null;
	    	String sContactNames = null;
	    	boolean bPrivate = false;
	    	long iJournalTime = 0;
	    	int iMinutes = 0;
	    	
	    	// A leading "+" is stripped before the contact lookup, and the stripped number is also
	    	// the subject, so "+4930123" becomes "4930123".
	    	if (sPhoneNumber!=null && sPhoneNumber.startsWith("+")) {
	    		sSubject = sPhoneNumber.substring(1);
	    	}
	    	
	    	if (App.DB!=null) {
				//Find the contacts for this phone number.
	    		ArrayList<Long> alContacts = App.DB.findContactByPhone(sSubject);
		    	if (alContacts!=null && alContacts.size() > 0) {
		    		int iSize = alContacts.size();
		    		sContactIds = "";
		    		sContactNames = "";
		    		bPrivate = false;
		    		for(int i=0; i < iSize; i++) {
		    			long iContactID = alContacts.get(i).longValue();
			    		Cursor c = App.DB.getContact(iContactID);
			    		if (c!=null) {
			    			if (c.moveToFirst()) {
			    				// IDs and names are appended together, separated by ";". A contact
			    				// whose cursor is empty is skipped in both lists, so positions in
			    				// the two lists stay matched.
			    				if (sContactIds.length() > 0) {
			    					sContactIds = sContactIds + ";";
			    					sContactNames = sContactNames + ";";
			    				}
			    				sContactNames = sContactNames + c.getString(102);
			    				sContactIds = sContactIds + Long.toString(iContactID);
			    				// One private contact makes the whole journal entry private.
			    				if (c.getInt(128)==1) {
			    					bPrivate = true;
			    				}
			    			}
			    			c.close();
			    		} //Cursor returned
		    		} //For each contact
		    	} else {
		    		Log.d("DejaLink", "addJournalFromCallToDB() Unable to find contact with this phone number, using phone number as subject");
		    		sContactIds = null;
		    		sContactNames = null;
		    		bPrivate = false;
		    	}
		    	if (sContactIds!=null && sContactIds.length()!=0 && "".length()!=0) {
		    		sSubject = "";
		    	}
		    	
		    	//Round up minutes
		    	iMinutes = (iSeconds + 59) / 60;
		    	
		    	//Get the time.
				if (iTime==0) {
					iJournalTime = System.currentTimeMillis();
				} else {
					iJournalTime = iTime;
				}
		    	
				//Build the actual journal entry
				values.put("timeStamp", iJournalTime);
				values.put("subject", sSubject);
				values.put("private", (bPrivate==true?1:0));
		        values.put("modifiedHH", System.currentTimeMillis());
				values.put("contactIds", CL_Tables.normalizeList(sContactIds));
				values.put("contactNames", CL_Tables.normalizeList(sContactNames));
				values.put("type", 3);
				values.put("duration", iMinutes);
				History.insert(values);
				
				Log.d("DejaLink", "addJournalFromCallToDB() " + sSubject + ", " + iMinutes + " minutes");
	    	} else {
	    		Log.d("DejaLink", "addJournalFromCallToDB() database is unavailable");
	    	}
	    } catch (Exception e) {
	    	Log.e("DejaLink", "addJournalFromCallToDB()", e);
	    }
    } //addJournalFromCallToDB()
    
	/**
	 * True from SDK 14 on, except when isHTCOneX matches.
	 */
	public static boolean isMTP() {
		boolean bRetVal = false;
		if (App.GetSdkVersion() >= 14) bRetVal = true;
		if (App.isHTCOneX()) {
			bRetVal = false;
		}
		return bRetVal;
	} //isMTP()
	
	//Returns true unless the device is an HTC One or a Galaxy Note. The result is cached.
	public static boolean isOldMountLogicSupported() {
		// The device checks run only once. Later calls return the cached value.
		if (iOldMountLogicSupported == -1) {
			if (App.isHTCOne() || App.isGalaxyNote()) {
				iOldMountLogicSupported = 0;
			} else {
				iOldMountLogicSupported = 1;
			}
		}
		
		return iOldMountLogicSupported==1;
	} //isOldMountLogicSupported()
    
    protected void onTemplates() {
    	if (App.GetSdkVersion() < 5) {
    		Log.d("DejaLink", "onTemplates() failed, API < 4");
    		return;
    	}
    	
    	Log.d("DejaLink", "onTemplates()");

        // The screen is launched only when the database opens successfully. Otherwise the same
        // dialog as in onPlanning is shown.
        if (App.openDatabase(getApplicationContext()) == ClSqlDatabase.OpenDatabaseResult.Success) {
        	Log.d("DejaLink", "onTemplates() launching TemplateListActivity");
        	Intent intent = new Intent(getContext(), TemplateListActivity.class);
        	startActivity(intent);
        } else {
        	Log.d("DejaLink", "onTemplates() failed to open database");
        	showDialog(5889016);
        }
    } //onTemplates()
   
   protected void onPlanning() {
    	Log.d("DejaLink", "onPlanning()");

        if (App.openDatabase(getApplicationContext()) == ClSqlDatabase.OpenDatabaseResult.Success) {
	    	Intent i = new Intent(getContext(), PlanningListActivity.class);
	    	startActivity(i);
        } else {
        	showDialog(5889016);
        }
    } //onPlanning()
    
    @Override
    public void onLocationResult(int iTarget, boolean bResult, LocationPickerDialog.LocationInfo locationInfo) {
    	Log.d("DejaLink", "onLocationResult(" + iTarget + ", " + bResult + ") " + locationInfo.saveToString());
    } //onLocationResult()
    
    protected void onEmail() {
    	Log.d("DejaLink", "onEmail()");

    	try {
    		// The package name is tried as is first, then with a ".debug" suffix. The launch below
    		// uses whichever one was found.
    		String sEmailPackageName = "com.zaldanix.k9email";
    		Intent intent = null;
    		boolean bInstalled = App.isApplicationInstalled(this.getContext(), sEmailPackageName);
    		if (bInstalled==false) {
   				sEmailPackageName = sEmailPackageName + ".debug";
   				bInstalled = App.isApplicationInstalled(this.getContext(), sEmailPackageName);
    		}

    		//If the user does not have the DejaEmail APK installed then show a message.
    		if (bInstalled==false) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.must_install_dejaemail);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialoginterface, int i) {
                    }
                });
                builder.setNegativeButton(R.string.Cancel, null);
                builder.show();
    		} else {
    			intent = new Intent(Intent.ACTION_MAIN);
                intent.setComponent(new ComponentName(sEmailPackageName, "com.fsck.k9.activity.Accounts"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                startActivityForResult(intent,1) ;
    		} //DejaEmail Installed?
    	} catch(Exception e) {
    		Log.e("DejaLink", "onEmail()", e);
    	}
    } //onEmail()
}
