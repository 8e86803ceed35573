/*
 * Provides a diagnostics settings screen that toggles logging, emails a zip of the log and
 * database files, writes the device's contacts and calendar into the log on a background thread,
 * backs up the database to a chosen storage location and shows record counts. initializeView binds
 * the layout widgets to their handlers, and loadSettings then reads the "logging" preference into
 * m_iLogging, which the checkbox listener uses to ignore changes made before loading. A backup
 * runs in two steps: onBackupDB() collects locations from getStorageOptions and may ask the user
 * to pick one, then onBackupDB(StorageOption) writes a timestamped copy there. saveSettings
 * commits pending preference changes to App.DB.
 */
package com.zaldanix.clusbsync;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.zaldanix.clusbsync.database.ClSqlDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LoggingSettingsActivity extends BaseOptionsActivity {
	public static final String TAG = "LoggingSettings";

	/**
	 * The widgets are bound in initializeView; only m_clickableRecordCounts is null-checked there
	 * before use, so it may be absent from the layout.
	 */
	protected SettingsCheckBox m_checkLogging = null;
	protected SettingsClickable m_clickableEmailLog = null;
	protected SettingsClickable m_clickableLogAndroidDB = null;
	protected SettingsClickable m_clickableBackupDB = null;
    protected SettingsClickable m_clickableRecordCounts = null;
	
	//What the original value of the logging option was
	protected int m_iLogging = -1;
	
    //Thread used to log the DB    
    protected Thread m_threadLogDB = null;     
    /**
     * Passed to DejaLink.logAndroidDB by the worker thread in onLogAndroidDB; its onComplete
     * closes the progress dialog that onLogAndroidDB opened.
     */
    protected DejaLink.GenericProgressCallback m_cGenericProgressCallback = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
	}

	@Override
	protected void initializeView() {
		super.initializeView();

		//Remove the title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        //Set the view
        setContentView(R.layout.logging_options);

        //Setup our title bar
        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 40);

        //Get the layout widgets
		m_checkLogging = (SettingsCheckBox)findViewById(R.id.CheckBoxLogging);
		m_clickableEmailLog = (SettingsClickable)findViewById(R.id.SettingsClickableEmailLog);
		m_clickableLogAndroidDB = (SettingsClickable)findViewById(R.id.SettingsClickableLogAndroidDB);
		m_clickableBackupDB = (SettingsClickable)findViewById(R.id.SettingsClickableBackupDB);
        m_clickableRecordCounts = (SettingsClickable)findViewById(R.id.SettingsClickableRecordCounts);

        //Close the generic progress dialog when the log database thread completes
        m_cGenericProgressCallback = new DejaLink.GenericProgressCallback() {
            @Override
            public boolean onProgress(final String strField, final int iPos, final int iMax, final int iAdded) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }                
                });
               
                return true;
            }
            
			@Override
			public void onComplete() {
				dismissGenericProgress();
			}
        };
		        
		//Setup the logging checkbox and apply the value immediately
		m_checkLogging.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Changes fired before loadSettings has run are ignored. After that, every change
				// turns logging on or off at once and writes process, service and local settings
				// details to the log; this includes the setChecked call in loadSettings itself
				// when it flips the box, since m_iLogging is already set by then.
				if(m_iLogging != -1) {
					App.enableLogging(m_checkLogging.isChecked());
	                Log.logProcessesAndServices(getContext());
	                Log.logLocalSettings(getContext());
				}
			}
		});

		//Setup the email log clickable
		m_clickableEmailLog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				emailLog(getContext());
			}
		});

		//Setup the log android db
		m_clickableLogAndroidDB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLogAndroidDB();
			}
		});
				
		//Setup the backup db
		m_clickableBackupDB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackupDB();
			}
		});

        //Setup the record counts button
        if(m_clickableRecordCounts != null) {
            m_clickableRecordCounts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRecordCounts();
                }
            });
        }

		//Use database instead of log for Nook
		if(App.isNook()) {
			m_clickableLogAndroidDB.setText(getString(R.string.log_database));
		}
		
	    //Update all the fonts to the current selected font name and size
	    updateAllFonts((LinearLayout)findViewById(R.id.LinearLayoutRoot));
	    
	    //No Email log for BlackBerry
	    if(App.isBlackBerry(getContext()))
	    	findViewById(R.id.LinearLayoutEmailLog).setVisibility(View.GONE);

	    //No support for Android DB logging in BlackBerry
	    if(App.isBlackBerry(getContext()))
	    	findViewById(R.id.LinearLayoutLogAndroidDB).setVisibility(View.GONE);
	}
	
	/**
	 * Load the actual settings for this view
	 */
	@Override
	protected void loadSettings() {
		super.loadSettings();

		//Set the procedure checkbox
		m_iLogging = (int)App.getPrefLong("logging", 0);
		// Any positive stored value counts as enabled; 0, the default when the preference is
		// missing, leaves the box unchecked.
		m_checkLogging.setChecked((m_iLogging > 0) ? true : false);
	}

	/**
	 * Pick the storage directory to put the backup
	 */
	protected void onBackupDB() {
		ArrayList<StorageOption> arrayStorageOptions = getStorageOptions();

		if(arrayStorageOptions != null) {
			// Two or more locations make the user choose from a list, exactly one is used without
			// asking, and an empty list only shows the failure toast.
			if(arrayStorageOptions.size() > 1) {
				//Setup the option list
				ArrayList<GenericOptionList.GenericOption> listObjects = new ArrayList<GenericOptionList.GenericOption>();
				long lIndex = 0;
				for(StorageOption storageOption : arrayStorageOptions) {
					// Ids run 0, 1, 2... in list order, and each option carries its StorageOption
					// in m_oObject so the callback can pass it straight to the second step.
					GenericOptionList.GenericOption option = new GenericOptionList.GenericOption(lIndex++, storageOption.Name);	
					option.m_sSelection = storageOption.Description;
					option.m_oObject = storageOption;
					listObjects.add(option);
				}

				//Show the selection
				showGenericSelection(listObjects, -1, false, new SelectionDlgCallback() {
					@Override
					public void onResult(ArrayList<Object> listObjects, boolean bCancelled[], int iWhich) {
						//Clicked cancel?
						if(listObjects != null && listObjects.size() > 0) {
							// Only the first returned selection is used; an empty or null result
							// does nothing, like onCancel.
							StorageOption selected = (StorageOption)((GenericOptionList.GenericOption)listObjects.get(0)).m_oObject;
							onBackupDB(selected);
						}
					}

					@Override
					public void onCancel() {
					}		    					    			
				});
			} else if(arrayStorageOptions.size() == 1) {
				onBackupDB(arrayStorageOptions.get(0));
			} else {
				Log.d(TAG, "onBackupDB() failed, no storage available");
				DejaLink.toastMessage(getContext(), getString(R.string.backup_failed));				
			}
		} else {
			Log.d(TAG, "onBackupDB() failed, no storage available (2)");
			DejaLink.toastMessage(getContext(), getString(R.string.backup_failed));
		}
	}
	
	/**
	 * Do the actual DB backup
	 */
	protected void onBackupDB(StorageOption option) {
		String strFile = null;
		SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat formatTime = new SimpleDateFormat("HH_mm_ss");
		long currentTime = System.currentTimeMillis();
		
		try {
			String strDir = option.Path;
			// The toast joins strDir and strFile with nothing between them, so Path is expected to
			// end with a separator, as the external paths built in getStorageOptions do. mkdir
			// creates only the last directory level, and if that fails, App.backupDatabase decides
			// the outcome.
			File cFile = new File(strDir);
			
			//Create the backup folder
			if(!cFile.exists())
				cFile.mkdir();
			
			// The name is the base database name, then the date, a space, the time and "_manual",
			// with "_enc" added for an encrypted database and ".db" last; for example, base name
			// "clx" at 09:05:03 gives "clx<yyyy-MM-dd> 09_05_03_manual.db".
			strFile = App.getBaseDatabaseNameNoExtension(getContext()) + formatDate.format(currentTime) + " " + formatTime.format(currentTime) + "_manual";
			
			//Encrypted?
			if(ClSqlDatabase.useEncryption(getContext()))
				strFile += "_enc";
			
			strFile += ".db";
			
			// The result toast depends on the boolean from App.backupDatabase, and any exception
			// thrown along the way also ends in the failure toast.
			if(App.backupDatabase(getContext(), strFile, strDir))
				DejaLink.toastMessage(getContext(), getString(R.string.backup_created) + "\n" + strDir + strFile);		
			else
				DejaLink.toastMessage(getContext(), getString(R.string.backup_failed));
		} catch(Exception err) {
			Log.e(TAG, "onBackupDB()", err);
			DejaLink.toastMessage(getContext(), getString(R.string.backup_failed));
		}		
	}
	
	/**
	 * Display a message containing the current record counts from the database
	 */
    protected void onRecordCounts() {
    	AlertDialog.Builder dialog;
    	// Both sync objects are created here only to ask the platform stores for their record
    	// counts.
    	ContactsSyncInterface contactSync = ContactsSync.newInstance(this, null);
    	CalendarSync calendarSync = new CalendarSync(this, null);
    	
    	// Only rows whose clxdeleted column equals "0" are counted, so rows marked as deleted are
    	// left out of the totals.
    	long lContactsTotal	    = App.DB.getRecordCount("contacts", "clxdeleted=?", new String[]{"0"});
    	long lCalendarTotal	    = App.DB.getRecordCount("calendar", "clxdeleted=?", new String[]{"0"});
    	long lTasksTotal	    = App.DB.getRecordCount("tasks", "clxdeleted=?", new String[]{"0"});
        long lMemosTotal        = App.DB.getRecordCount("memos", "clxdeleted=?", new String[]{"0"});

    	long lContactsTotalNative = contactSync.getAndroidCount();
    	long lCalendarTotalNative = calendarSync.getAndroidCount();
    	
    	// A negative native count is shown as 0.
    	if(lContactsTotalNative < 0)
    		lContactsTotalNative = 0;
    	if(lCalendarTotalNative < 0)
    		lCalendarTotalNative = 0;
    	
    	String strMessage = getString(R.string.djo_record_counts) + "\n";
   		strMessage += "  " + getString(R.string.Contacts) + ": " + lContactsTotal + "\n";
		strMessage += "  " + getString(R.string.calendar) + ": " + lCalendarTotal + "\n";
   		strMessage += "  " + getString(R.string.Tasks) + ": " + lTasksTotal + "\n";
   		strMessage += "  " + getString(R.string.Memos) + ": " + lMemosTotal + "\n";
    	
		// The native counts are always queried above, but they are added to the message only when
		// both the contacts and calendar read permissions are granted.
		if(hasPermission(new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALENDAR})) {
	    	strMessage += "\n";
	    	strMessage += getString(R.string.native_record_counts) + "\n";
	    	strMessage += "  " + getString(R.string.native_contacts) + ": " + lContactsTotalNative + "\n";
			strMessage += "  " + getString(R.string.native_calendar) + ": " + lCalendarTotalNative + "\n";
		}
    	
    	dialog = new AlertDialog.Builder(this);
    	dialog.setTitle(getString(R.string.record_counts));
    	dialog.setMessage(strMessage);
        dialog.setPositiveButton(R.string.ok, null);
        dialog.show();
    }    
    
    /**
     * Get a list of StorageOption that represent different storage locations that we can save backups to
     */
    private ArrayList<StorageOption> getStorageOptions() {
    	ArrayList<StorageOption> arrayOptions = new ArrayList<StorageOption>();
    	
    	Log.d(TAG, "getStorageOptions()");
    	
    	try {
    		//Get the directory
    		if(App.GetSdkVersion() >= 19) {
        		File arrayDirectories[] = getExternalFileDirs(getContext());
        		
        		if(arrayDirectories != null) {
            	    // Index 0 is the primary external directory; it is only logged here, and the
            	    // loop starts at 1 so that each secondary volume becomes its own option.
            	    Log.d(TAG, "ExternalFilesDir: [0] " + arrayDirectories[0].getPath());
        			for(int i=1;i<arrayDirectories.length;i++) {
        				if(arrayDirectories[i] != null){
        					StorageOption option = new StorageOption();

        					// Options are numbered by their array index, so the first secondary
        					// volume (i = 1) is labelled with "1". Null entries are skipped, so
        					// the numbers can have gaps.
        					option.Name = Utility.getString(getString(R.string.external_storage_number), Integer.toString(i)); 
        					option.Description = getString(R.string.external_storage_description);
        					option.Path = arrayDirectories[i].getPath() + "/";
        				    if(App.GetSdkVersion() >= 9)
        				    	option.FreeSpace = getFileUsableSpace(arrayDirectories[i]);
        				    option.Description += "\n" + option.Path;
        					//Add a storage option
        					arrayOptions.add(option);	
        				}
        			}        			
        		}    			
    		}

    	    Log.d(TAG, "ExternalStorageDirectory: " + Environment.getExternalStorageDirectory().getPath());
    	    
    		//Add the default as the first option
    		arrayOptions.add(0, getDefaultStorageOption());
    	}
    	catch(Exception err) {
    		// The default is added here only when nothing was collected before the exception; any
    		// options already collected are kept and returned without it.
    		Log.e(TAG, "getStorageOptions()", err);
    		
    		//Add the default as the only option
    		if(arrayOptions.size() == 0)
    			arrayOptions.add(getDefaultStorageOption());
    	}
    	
    	return arrayOptions;
    }
    
    /**
     * Get the default storage option. This is not based on if it is available. Just that we know it is the first option in case of error
     */
    private StorageOption getDefaultStorageOption() {
      	StorageOption option = new StorageOption();

      	option.Name = getString(R.string.default_storage);
    	option.Description = getString(R.string.default_storage_description);
    	// The default path comes from App.getStorageLocationBackups and is used even when that
    	// location is not available.
    	option.Path = App.getStorageLocationBackups(getContext());

    	//Add the default storage free space
    	if(App.GetSdkVersion() >= 9)
    		option.FreeSpace = getFileUsableSpace(new File(option.Path));
    	option.Description += "\n" + option.Path;
    	
    	return option;
    }
    
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private long getFileUsableSpace(File cFile) {
    	// File.getUsableSpace returns the bytes this process can write on that volume, or 0 when
    	// the path does not name a partition.
    	return cFile.getUsableSpace();
    }
    
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private File[] getExternalFileDirs(Context context) {
    	// Context.getExternalFilesDirs returns one directory per shared storage volume with the
    	// primary volume first; an entry can be null when that volume is unavailable, which is why
    	// the caller skips nulls.
    	if(App.GetSdkVersion() >= 19)
    		return context.getExternalFilesDirs(null);    	
    	else
    		return null;
    }    	

	/**
	 * Log the Android DB Contacts and Calendar
	 */
	private void onLogAndroidDB() {
		// When either read permission is missing, the method asks for both and passes itself as
		// the Runnable to run again, then returns without showing progress or starting the thread.
		if(!hasPermission(new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALENDAR})) {
			requestPermission(new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALENDAR}, new Runnable() {
				@Override public void run() {onLogAndroidDB();} });
			return;
		}

		//Setup the progress bar
		showGenericProgress(getString(R.string.action_logging_database), -1);
		
    	//Log the Contacts and Calendar
        m_threadLogDB = new Thread() {
    		@Override
			public void run() {
    			Log.d(TAG, "LogAndroidDB() thread start");
    			
    			// Logging is switched on for the duration of the dump if it was off, so the output
    			// is actually written, and it is switched back off after logAndroidDB returns.
    			boolean bEnabledLogging = Log.isEnabled();
    	        if(!bEnabledLogging) //Make sure logging is enabled
    	        	App.enableLogging(true);
    	        
    			//Log the android DB and show the status of the process
    			DejaLink.logAndroidDB(getContext(), m_cGenericProgressCallback);

				if(!bEnabledLogging)
					App.enableLogging(false);
    			
    			Log.d(TAG, "LogAndroidDB() thread end");
    		}
    	};
        
        //Start the process
        m_threadLogDB.start();
    }

	/**
	 * Email the current log
	 */
	public static void emailLog(Context context) {
		Log.d(TAG, "emailLog()");
	    File cFileLogDir = new File(App.getStorageLocationLog());
		String strZipPath = null;
	    
	    ArrayList<String> listFiles = new ArrayList<String>();
	    ZipOutputStream zipStream = null;
	    byte bBuffer[] = new byte[20000];
	    boolean bResult = false;

	    try {
		    //Create zip file
	    	if(!App.hasPermission(context, (App.GetSdkVersion() >= 16) ? new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE} : new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
	    		strZipPath = ((Context)context).getExternalFilesDir("").getAbsolutePath();
		    	if(!strZipPath.endsWith("/"))
		    		strZipPath += "/";
		    	strZipPath += "log.zip";
	    	} else if(App.useLocalStorageForApp(context)) { //Use local storage for attachments
	    		File cDir = new File(App.getStorageLocationExternalIntent(context));
	    		if(!cDir.exists())
	    			cDir.mkdir();	    		
	    		
	    		strZipPath = App.getStorageLocationExternalIntent(context) + "log.zip";
	    		Utility.copyFile(App.getStorageFileLog(), App.getStorageLocationExternalIntent(context) + "log.txt", true);
	    	} else {
	    		strZipPath = App.getStorageLocationLog() + "log.zip";
	    	}
	    	
	    	File zipFile = new File(strZipPath);
	    	// An earlier log.zip is deleted first so that each run starts a fresh archive.
	    	if(zipFile.exists())
	    		zipFile.delete();
	        FileOutputStream fileZip = new FileOutputStream(strZipPath);
	        zipStream = new ZipOutputStream(fileZip);
	        zipStream.setLevel(Deflater.DEFAULT_COMPRESSION);
	        
	        //Get the list of files to zip
		    listFiles.add(App.getStorageFileDb());
	        // The main database and the alarm database are added to the archive along with the log
	        // files.
	        listFiles.add(App.getStorageFileAlarmDb(context));
	        
	        //Add all the log files
	        for(File cFileLog : cFileLogDir.listFiles()) {
	        	// Names are lowercased before matching, so "Log2.TXT" is included while "app.txt"
	        	// and "log.zip" are not.
	        	String strFilename = cFileLog.getName().toLowerCase();
	        	
	        	if(strFilename.startsWith("log") && strFilename.endsWith(".txt"))
	        		listFiles.add(cFileLog.getAbsolutePath());
	        }
	        
	        //Add all the files to the zip
	        String strFiles[] = listFiles.toArray(new String[listFiles.size()]);
	        int iReadCount = 0;
	        for(String strFile : strFiles){
	        	File pFile = new File(strFile);
	        	// Paths that do not exist, such as a missing alarm database, are skipped instead
	        	// of failing the whole archive.
	        	if(pFile.exists()) {
		            FileInputStream inStream = new FileInputStream(strFile);
		    	    // Each entry is named by its file name only, so the archive holds a flat list
		    	    // of files with no directories.
		    	    zipStream.putNextEntry(new ZipEntry(pFile.getName()));
		            
		    	    // Each file is copied in chunks of up to 20000 bytes until read returns -1 at
		    	    // end of file.
		    	    iReadCount = inStream.read(bBuffer, 0, bBuffer.length);
			        while(iReadCount > 0) {
			        	zipStream.write(bBuffer, 0, iReadCount);
		    	    	iReadCount = inStream.read(bBuffer, 0, bBuffer.length);
			        }
		
		    	    zipStream.closeEntry();   
		            inStream.close();	        		
	        	}
	        }
	        zipStream.close();
	        
	        // bResult is set only after every entry has been written and the zip has been closed,
	        // so a partial archive is never shared.
	        bResult = true;
	    } catch(Exception err) {
	    	Log.e(TAG, "emailLog()", err);
	    	bResult = false;
	    }
	    
	    if(bResult) {
	    	try {
	    		// The share intent is built only after a successful zip; an exception while
	    		// building or starting it is only logged.
	    		Intent sendIntent = BaseActivity.getSharedFileIntent(context, new File(strZipPath), "text/csv");
	    		
	    		//PlanPlus builds let the user pick the recipient
	    		if(!App.isPlanPlus(context))
	    			sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@company.example"}); 
	    		
	    		sendIntent.putExtra(Intent.EXTRA_TEXT, "Log for " + context.getString(R.string.app_name));
	    		sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " Log");
	    		                    		
	    		context.startActivity(sendIntent);
	    	} catch(Exception err) {
	        	Log.e(TAG, "emailLog()", err);
	    	}
	    }
	}

	/**
	 * Save any preferences that have been changed
	 */
	@Override
	protected void saveSettings() {
		super.saveSettings();

		//Commit any changes to the pref table
		if(App.DB != null)
			App.DB.checkCommitPrefs(true); 		
	}
	
	/**
	 * A plain holder for one backup location: Name and Description are shown in the picker, with
	 * the path added to Description; Path is the directory prefix for the backup file; FreeSpace
	 * is in bytes and stays 0 below API 9.
	 */
	public static class StorageOption {
	    public String Name = null;
	    public String Description = null;
	    public String Path = null;
	    public long FreeSpace = 0;
	}    
}
