package com.zaldanix.clusbsync;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.dialogs.FirstSyncSetupDialog;
import com.zaldanix.clusbsync.dialogs.FirstSyncSetupPhase2Dialog;
import com.zaldanix.clusbsync.dialogs.GenericUrlDialog;
import com.zaldanix.clusbsync.dialogs.PrivacyDialog;
import com.zaldanix.clusbsync.dialogs.ReleaseNotesDialog;
import com.zaldanix.clusbsync.dialogs.SyncProgressDialog;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.options.DisplaySize;
import com.zaldanix.clusbsync.sync.CalendarSync;
import com.zaldanix.clusbsync.sync.ContactsSyncInterface;
import java.util.ArrayList;

public class DejaLink extends BaseActivity implements TitleBarHelper.TitleBar {

    /**
     * This key starts with the "displaySize_" prefix, so clearDisplaySizes() removes it too and
     * has to write it back afterwards.
     */
    public static String DISPLAYSIZE_KEY_ALL = "displaySize_ALL";
    
    public ContactsSyncInterface     mContactsSync              = null;
    public CalendarSync              mCalendarSync              = null;
        
    private       SyncProgressDialog m_cSyncProgressDialog     = null;
    private       int                m_iSyncInfo               = 0;
	private       Thread             m_threadSync              = null; 
    private       boolean            m_bAutoSyncOnLaunch       = false;
    private       boolean            m_bAutoSyncCloseAfterSync = false; 
	/**
	 * 0 means not yet measured and 1 means high-res. The value is static, so it is shared by every
	 * activity for the life of the process.
	 */
	public        static int         m_iHighRes                = 0;
	public        static int         m_iXHighRes               = 0;

    protected long                   m_lLastUsbSyncTime        = 0;
    /**
     * Created when the activity is constructed, so the posted runnables and messages run on that
     * thread's looper.
     */
    private final Handler            mMainHandler              = new Handler(new HandlerCallback());    
    
    private interface DialogProgressAutoCloseListener {
        /**
         * Called while the dialog is still shown
         * 
         * @return      Return false to skip the auto-close
         */
        public boolean onAutoClose();
    }
    
    private void updateSyncTextButton(final int iSyncInfo) {
        // States 4 and 1 mark the progress dialog complete. Any state other than 3 also makes its
        // button visible further down.
        if (iSyncInfo == 4 ||
            iSyncInfo == 1)
        {
            if (m_cSyncProgressDialog != null) m_cSyncProgressDialog.complete();            
        }
        
        if (iSyncInfo == 3) {
            // Without the Android USB API, report the state of the USB storage
            if (!DejaLink.isUsbApiUsable(getContext())) {
                if (App.isStorageAvailable() == false) {
                    showMessage(getString(R.string.sync_instructions_wait_nousb));
                    if (m_cSyncProgressDialog != null) m_cSyncProgressDialog.setButtonVisible(false);
                }
                else if (m_eInitializeResult != ClSqlDatabase.OpenDatabaseResult.Success) {
                    if (DejaLink.isWPDSync()) showMessage(R.string.sync_wpd);
                    else if (App.isBlackBerry(getContext()) == true && App.isBBPlaybook() == false) showMessage(R.string.sync_instructions_connect_usb_blackberry);
                    else showMessage(R.string.sync_instructions_connect_usb);
                    if (m_cSyncProgressDialog != null) {                    
                        m_cSyncProgressDialog.setButtonVisible(true);
                        m_cSyncProgressDialog.setButton(true);
                        m_cSyncProgressDialog.complete();
                        m_cSyncProgressDialog.setButtonText(getString(R.string.close));
                    }                    
                }
            }
            else {                    
                if (m_cSyncProgressDialog != null) m_cSyncProgressDialog.setButtonVisible(false);
                showMessage(getString(R.string.usb_connecting));
                // After some time just mention them waiting
                mMainHandler.postDelayed(new Runnable() {
                    public void run() {
                        try {                            
                            if (m_cSyncProgressDialog != null) {
                                if (m_cSyncProgressDialog.isCancelButton() == false) {
                                    if (m_iSyncInfo == 3) {
                                        m_cSyncProgressDialog.setButton(false);
                                        m_cSyncProgressDialog.setButtonVisible(true);
                                        showMessage(getString(R.string.sync_instructions_wait));
                                    }
                                }
                            }                        
                        }
                        catch(Exception ex) { Log.e("DejaLink", "updateSyncTextButton()", ex); }
                    }
                }, 5*1000);                
            }
        }
        else {
            if (m_cSyncProgressDialog != null) m_cSyncProgressDialog.setButtonVisible(true);
        } 
        // This logs the previous state, because the new value is only stored on the next line.
        Log.d("DejaLink", "m_iSyncInfo = " + m_iSyncInfo);
        // The stored state is what onPrepareDialog() replays when the progress dialog is shown
        // again, and what the delayed check above compares against.
        m_iSyncInfo = iSyncInfo;                    
    }
    
    public void onNoPCSync() {
        // The prompt is suppressed on BlackBerry, within 10 seconds of the last USB sync, and
        // while a sync thread exists. Example: after a sync at time t, calls are ignored until t +
        // 10000 ms.
        if (App.isBlackBerry(getContext()) == false && (m_lLastUsbSyncTime + 10 * 1000) < System.currentTimeMillis() && m_threadSync == null) { 
            updateSyncTextButton(1);            
            showMessage(getString(R.string.verify_cl_running));
        }
    }   
    
    @Override
    protected Dialog onCreateDialog(int iId) {
        Dialog dialog = super.onCreateDialog(iId);
        
        // Only ids the base class did not build are created here. For an unknown id, null is
        // returned.
        if (dialog == null) {
            switch(iId) {
                case 1:
                    Context context  = this.getDialogContext();
                    m_cSyncProgressDialog = new SyncProgressDialog(context);
                    dialog = m_cSyncProgressDialog;
                                          
                    ((SyncProgressDialog)dialog).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface arg0) {
                            // Nulling the field is how the rest of the class, including pending
                            // delayed runnables, knows the dialog is gone.
                            m_cSyncProgressDialog = null;
                            
                            // Once we dismiss it, remove it from the cache so it will recreate it
                            DejaLink.this.removeDialog(1);
                            Log.d("DejaLink", "Dismissing progress dialog");
                        }
                    });
                    m_cSyncProgressDialog.setOnButtonClicked(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            Log.d("DejaLink", "SyncProgressDialog.OnClick()");
                            onSyncProgressOK();
                        }
                    });
                    break;
                    
                case 9:
                    GenericUrlDialog kindleDialog = new GenericUrlDialog(getContext());                
                    kindleDialog.add(2, getString(R.string.msg_kindle_usb_sync_instructions));
                    kindleDialog.add(3, getString(R.string.instructions), "http://www.sync-vendor.example/support/kb/Android_USB_Device_Specific_Notes#Amazon_Kindle_Fire");
                    kindleDialog.addButton(4, getString(R.string.ok), new View.OnClickListener() {
                        public void onClick(View v) {
                            // Clicking OK stores "kindleUsbInstructionsDisplayed" as 1 and closes
                            // the dialog.
                            App.setPrefLong("kindleUsbInstructionsDisplayed", 1);
                            DejaLink.this.dismissDialog(9);
                        }
                    });                        
                    kindleDialog.addButton(4, getString(R.string.Help), 
                            new View.OnClickListener() { 
                                public void onClick(View arg0) {
                                    startBrowser("http://www.sync-vendor.example/support/kb/Android_USB_Device_Specific_Notes#Amazon_Kindle_Fire");
                                }
                            });  
                    
                    dialog = kindleDialog;
                    break;
                    
                case 3:
                    GenericUrlDialog failedDialog = new GenericUrlDialog(getContext());
                    failedDialog.add(2, getString(R.string.failed_sync_help));
                    // The extra help text is added only on these two models.
                    if (App.isDroidX() || App.isDroid2()) failedDialog.add(2, getString(R.string.pcmode_help));
                    failedDialog.add(3, getString(R.string.failed_sync_url), "http://www.sync-vendor.example/support/howto/android-sync-troubleshooting.html");
                    failedDialog.addButton(4, getString(R.string.ok), null);
                    failedDialog.addButton(4, getString(R.string.Help), 
                            new View.OnClickListener() { 
                                public void onClick(View arg0) {
                                    startBrowser("http://www.sync-vendor.example/support/howto/android-sync-troubleshooting.html");
                                }
                            });
                    
                    dialog = failedDialog;
                    break;

                case 4:                    
                    // When they finish, start the sync
                    dialog = new FirstSyncSetupDialog(getContext());
                    ((FirstSyncSetupDialog)dialog).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface arg0) {
                            FirstSyncSetupDialog dialog = (FirstSyncSetupDialog)arg0; 
                        
                            // Don't do anything if canceled
                            if (dialog.m_bCanceled == true) return;
                            
                            // Mark the first sync setup as completed
                            App.setPrefLong(DejaLink.this.getContext(), "firstSyncSetup", 1);
                            
                            // If they are using either Android Contacts or Calendar
                            long lAndroidContactsMode  = App.getPrefLong(DejaLink.this.getContext(), "syncAndroidContactsToPC", 1);
                            long lAndroidCalendarMode = App.getPrefLong(DejaLink.this.getContext(), "syncAndroidCalendarToPC", 0);
                            if (lAndroidContactsMode != 0 || lAndroidCalendarMode != 0) {
                                Log.d("DejaLink", "Syncing due to first time setup");
                                
                                sync(8);
                            }
                        }
                    });
                    break;
                    
                case 5:                    
                    // When they finish, start the sync
                    dialog = new FirstSyncSetupPhase2Dialog(getContext());
                    ((FirstSyncSetupPhase2Dialog)dialog).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface arg0) {
                            FirstSyncSetupPhase2Dialog dialog = (FirstSyncSetupPhase2Dialog)arg0;
                                                    
                            // If not canceled, do the sync phase 2
                            if (dialog.m_bCanceled == false) {
                                Log.d("DejaLink", "Syncing due to first time setup, phase 2");
                                App.DB.setPrefLong("firstSyncSetupPhase2", 1);
                                sync(4);                            
                            }
                        }
                    });
                    break;
                    
                case 6:
                    // If the dialog cannot be built, the error is logged and null is returned for
                    // this id.
                    try { dialog = new ReleaseNotesDialog(getContext()); }
                    catch(Exception ex) { Log.e("DejaLink", "showDialog() DIALOG_RELEASENOTES", ex); }
                    break;
                    
                case 10:
                    try { dialog = new PrivacyDialog(getContext()); }
                    catch(Exception ex) { Log.e("DejaLink", "showDialog() DIALOG_PRIVACY", ex); }
                    break;
                    
                case 8:
                    GenericUrlDialog notSupportedDialog = new GenericUrlDialog(getContext());
                    notSupportedDialog.add(2, getString(R.string.usb_not_supported_honeycomb));
                    notSupportedDialog.add(3, getString(R.string.instructions), "http://www.sync-vendor.example/support/kb/Android_USB_Device_Specific_Notes#Android_3.x_.28Honeycomb.29_Tablets");
                    notSupportedDialog.addButton(4, getString(R.string.ok), null);
                    notSupportedDialog.addButton(4, getString(R.string.Help), 
                            new View.OnClickListener() { 
                                public void onClick(View arg0) {
                                    startBrowser("http://www.sync-vendor.example/support/kb/Android_USB_Device_Specific_Notes#Android_3.x_.28Honeycomb.29_Tablets");
                                }
                            });
                    
                    dialog = notSupportedDialog;
                    break;
                    
                case 7:
                    GenericUrlDialog galaxyS2KiesDialog = new GenericUrlDialog(getContext());
                    galaxyS2KiesDialog.add(2, getString(R.string.galaxys2_usb_instructions));
                    galaxyS2KiesDialog.add(3, getString(R.string.instructions), "http://www.sync-vendor.example/support/kb/Galaxy_S_II_USB_Sync_Instructions");
                    galaxyS2KiesDialog.addButton(4, getString(R.string.ok), null);
                    galaxyS2KiesDialog.addButton(4, getString(R.string.Help), 
                            new View.OnClickListener() { 
                                public void onClick(View arg0) {
                                    startBrowser("http://www.sync-vendor.example/support/kb/Galaxy_S_II_USB_Sync_Instructions");
                                }
                            });
                    
                    dialog = galaxyS2KiesDialog;
                    break;
            }
        }
        
        return(dialog);
    }
    
    @Override
    protected void onPrepareDialog(int iDialog, Dialog dialog)
    {
        super.onPrepareDialog(iDialog, dialog);
        
        switch(iDialog) {
            case 1:
                // onCreateDialog() is skipped when the cached dialog is reused, so the reference
                // is restored here on every show. The last known sync state is then reapplied.
                m_cSyncProgressDialog = (SyncProgressDialog)dialog;
                Log.d("DejaLink", "updateSyncTextButton() onPrepareDialog()");
                updateSyncTextButton(m_iSyncInfo);
                break;
                
            case 4:
                FirstSyncSetupDialog setupDialog = (FirstSyncSetupDialog)dialog;
                
                long lAndroidContactCount = mContactsSync.getAndroidCount();
                // -1 is the calendar count used on the emulator, where the calendar is not
                // queried.
                long lAndroidCalendarCount = -1;
                if (isEmulator() == false) lAndroidCalendarCount = mCalendarSync.getAndroidCount();
                
                setupDialog.m_lAndroidContactCount = lAndroidContactCount;
                setupDialog.m_lAndroidCalendarCount = lAndroidCalendarCount;
                break;
                
            case 5:
                FirstSyncSetupPhase2Dialog setupPhase2Dialog = (FirstSyncSetupPhase2Dialog)dialog;
                
                // Phase 2 counts records in the app's own database, not the Android providers,
                // even though the values go into the m_lAndroid* fields.
                long lContactCount  = App.DB.getRecordCount("contacts");
                long lCalendarCount = -1;
                if (isEmulator() == false) lCalendarCount = App.DB.getRecordCount("calendar");
                
                setupPhase2Dialog.m_lAndroidContactCount = lContactCount;
                setupPhase2Dialog.m_lAndroidCalendarCount = lCalendarCount;
                break;
        }
    }
    
    @Override
    protected void onActivityResult(int iRequestCode, int iResultCode, Intent data) {
        super.onActivityResult(iRequestCode, iResultCode, data);

        switch(iRequestCode) {
            case 1:
                // Remember this screen is the last one
                App.setPrefStr("lastScreen", DejaLink.class.getName());
                break;
                
            case 100:
                // The result Intent must be non-null here, because getAction() is called on it
                // without a check.
                Log.log("FindApplicationIntent: Action: " + data.getAction()); 
                if (data.getData() != null) Log.log("FindApplicationIntent: Uri: " + data.getData().toString()); 
                if (data.getComponent() != null) Log.log("FindApplicationIntent: Component: " + data.getComponent().toString()); 
                Log.log("FindApplicationIntent: toString(): " + data.toString());
                
                toastMessage(data.getAction());
                if (data.getData() != null) toastMessage(data.getData().toString());
                if (data.getComponent() != null) toastMessage(data.getComponent().toString());
                break;
        }
    }
    
    protected void showProgressDialog() {
        // Defaults: the cancel button is enabled after 2000 ms and the dialog is never
        // auto-dismissed (-1).
        showProgressDialog(2*1000, -1);
    }
    
    protected void showProgressDialog(long lEnableCancel, long lDismiss) {
        showProgressDialog(lEnableCancel, lDismiss, null);
    }
    
    protected void showProgressDialog(long lEnableCancel, final long lDismiss, final DialogProgressAutoCloseListener autoCloseListener) {
        showProgressDialog(lEnableCancel, lDismiss, autoCloseListener, false);
    }
    
    protected void showProgressDialog(long lEnableCancel, final long lDismiss, final DialogProgressAutoCloseListener autoCloseListener, boolean bHideVisible) {
        try {
            // Activity.showDialog() calls onCreateDialog() and onPrepareDialog() synchronously,
            // and those assign m_cSyncProgressDialog, so the field can be used on the next line.
            if (m_cSyncProgressDialog == null) {
                showDialog(1);
            }
            m_cSyncProgressDialog.setButton(true);
            m_cSyncProgressDialog.setButtonEnabled(false);
            m_cSyncProgressDialog.setHideButtonVisible(bHideVisible);
            
            // A negative delay hides the button. Otherwise message 100 is sent to the main handler
            // once the delay has passed.
            if (lEnableCancel >=0) {
                m_cSyncProgressDialog.setButtonVisible(true);
                mMainHandler.postDelayed(new Runnable() {
                    public void run() {
                        try {
                            Message msgComplete = Message.obtain(mMainHandler, 100);
                            mMainHandler.sendMessage(msgComplete);
                        }
                        catch(Exception ex) { Log.e("DejaLink", "showProgressDialog() enable cancel", ex); }
                    }
                }, lEnableCancel);
            }
            else {
                m_cSyncProgressDialog.setButtonVisible(false);
            }
            
            // A negative lDismiss means no auto-close. When the listener returns false, the same
            // runnable is posted again, so the check repeats every lDismiss ms until it returns
            // true or the dialog is gone.
            if (lDismiss >=0) {
                Runnable whenOpenDismissDialog = new Runnable() {
                    public void run() {
                        try {
                            boolean bClose = true;
                            if (autoCloseListener != null) bClose = autoCloseListener.onAutoClose();
                            
                            if (bClose == true) {
                                if (m_cSyncProgressDialog != null) m_cSyncProgressDialog.dismiss();
                            }
                            else {
                                // Schedule another auto-close listener while this one is happening
                                mMainHandler.postDelayed(this, lDismiss);
                            }
                        }
                        catch(Exception ex) { Log.e("DejaLink", "showProgressDialog() dismiss delay", ex); }
                    }
                };
                mMainHandler.postDelayed(whenOpenDismissDialog, lDismiss);
            }
        }
        catch(Exception ex) { Log.e("DejaLink", "showProgressDialog()", ex); }
    }
    
    /**
     * Start the available automatic check for updated Contacts  
     */
    protected void startCheckNewContacts() {
        Log.d("DejaLink", "startCheckNewContacts()");
        sync(5);
    }
    
    protected boolean anyCategoriesSyncToAccounts() {  
        // Returns false when the database cannot be opened, or when the category list is null or
        // empty.
        if (App.openDatabase(this) == ClSqlDatabase.OpenDatabaseResult.Success) {
            ArrayList<String> saAccounts = App.DB.getCategoriesForAccountsContacts();
            if (saAccounts != null) {
                if (saAccounts.size() > 0) return(true);
            }
        }
        return(false);
    }
    
    public boolean isAutoSyncAndCloseMode() {
        // True only when auto-sync on launch and close-after-sync are both set.
        return(m_bAutoSyncOnLaunch && m_bAutoSyncCloseAfterSync);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        
        onMenuItem(item.getItemId());
        
        // Always reports the item as handled, whatever onMenuItem() did with it.
        return(true);
    }
    
    public static void saveDisplaySize(Activity intent, int iSize) {
        saveDisplaySize(intent.getClass(), iSize, 0);
    }
    
    public static void saveDisplaySize(Activity intent, int iSize, int iSubId) {
        saveDisplaySize(intent.getClass(), iSize, iSubId);
    }
    
    public static void saveDisplaySize(Class<? extends Activity> cCls, int iSize, int iSubId) {
        Log.d("DejaLink", "saveDisplaySize(" + ((cCls != null) ? cCls.toString() : "") + ") (sub) " + DisplaySize.getLogName(iSize));
        App.saveSubSetting(null, "displaySize", cCls, iSize, iSubId);
    }
    
    public static void saveDisplaySize(String strKey, int iSize) {
        Log.d("DejaLink", "saveDisplaySize(" + strKey + ") " + DisplaySize.getLogName(iSize));
        App.setPrefLong(strKey, iSize);
    }
    
    public static void clearDisplaySizes(Context context) {
    
        Log.d("DejaLink", "clearDisplaySizes()");
        
        // Load the value of the display size so it is forced into the cache
        int all = loadDisplaySize(DISPLAYSIZE_KEY_ALL);
        
        // Clear the list of preferences that start with our prefix 
        if (App.DB != null) App.DB.clearPreferences(context, "displaySize_");
        
        // Save the value that we originally loaded from the root entry again
        saveDisplaySize(DISPLAYSIZE_KEY_ALL, all);
        
        if (App.DB != null) App.DB.checkCommitPrefs(true);
    }
    
    public static int loadDisplaySize(Activity activity) {
        return(loadDisplaySize(activity, 0));
    }    
    
    public static int loadDisplaySize(Activity activity, int iSubId) {
        return(loadDisplaySize(activity.getClass(), iSubId));
    } 
    
    public static int loadDisplaySize(Class<? extends Activity> cCls, int iSubId) {
        
        // Example: a sub id of 0 gives "displaySize_<class name>", and a sub id of 3 gives
        // "displaySize_<class name>_3". The one-argument overloads pass 0, so they share the
        // unsuffixed key.
        String key = "displaySize_" + cCls.getName();
        if (iSubId != 0) key += "_" + Integer.toString(iSubId);
                
        return(loadDisplaySize(key));
    }
        
    /**
     * A stored value of -1 means "not set". An unset key falls back to the root
     * DISPLAYSIZE_KEY_ALL value, and then to 1. Without a database the result is always 1.
     */
    public static int loadDisplaySize(String strKey) {
        int iSize = -1;
        String strFrom = "";
        
        if (App.DB != null) {
            iSize = (int)App.getPrefLong(strKey, -1);
            
            if (iSize >=0) strFrom = "Loaded specific preference";
            
            // The specific preference has already been read by this point. The cache is only
            // rebuilt for later reads, with checkCommitPrefs(true) called before cachePrefs().
            if (App.DB.isPrefCacheLoaded() == false) {
                Log.d("DejaLink", "loadDisplaySize() re-caching preferences");
                App.DB.checkCommitPrefs(true);
                App.DB.cachePrefs();
            }
            
            if (iSize == -1 && strKey.equalsIgnoreCase(App.THEME_KEY_ALL) == false) { //if no size then load the default setting for all screens  
                iSize = (int)App.getPrefLong(DISPLAYSIZE_KEY_ALL, -1);
                if (iSize == -1) {
                    iSize = 1;
                    strFrom = "Loaded root preference (default value)";
                }
                else if (iSize >=0) strFrom = "Loaded root preference";
            }
            else if (iSize == -1 && strKey.equalsIgnoreCase(DISPLAYSIZE_KEY_ALL) == true) { //if no size then use the default size
                iSize = 1;
                strFrom = "Loaded default preference";
            }
        }
        else {
            iSize = 1;
            strFrom = "DB not available, using default";
        }
        
        Log.d("DejaLink", "loadDisplaySize(" + strKey + ") " + DisplaySize.getLogName(iSize) + " [" + strFrom + "]");
        return(iSize);
    }
    
    public static boolean isHighRes() {
        // Falls back to App.sDejaLink to do the first measurement. If that is null, m_iHighRes
        // stays 0 and the result is false.
        if (m_iHighRes == 0) isHighRes(App.sDejaLink);
        return(m_iHighRes == 1);
    }
    
    public static boolean isHighRes(Activity activity) {
        // 0 means "not yet known", but only a positive result is ever cached. On a low-res device
        // the display is measured again on every call. A null activity returns false without
        // caching anything.
        if(m_iHighRes == 0) {
            if(activity == null) return false;
         
            int iWidth  = activity.getWindowManager().getDefaultDisplay().getWidth();
            int iHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
         
            // Both orientations are checked, so rotating the screen does not change the answer.
            // Example: 800x480 and 480x800 both count as high-res.
            if( iWidth >= 480 && iHeight >= 800 ||   // Normal orientation
                iHeight >= 480 && iWidth >= 800 )    // Landscape orientation
                m_iHighRes = 1;                
        }
     
        return(m_iHighRes==1);
    }
    
    public static boolean isXHighRes( Activity activity ) {
        if(m_iXHighRes == 0) {
            if(activity == null) return false;
         
            int iWidth  = activity.getWindowManager().getDefaultDisplay().getWidth();
            int iHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
         
            // Same two-orientation test as isHighRes(Activity), with a 900x1700 minimum. Example:
            // 1080x1920 qualifies.
            if( iWidth >= 900 && iHeight >= 1700 ||   // Normal orientation
                iHeight >= 900 && iWidth >= 1700 )    // Landscape orientation
                 m_iXHighRes = 1;
        }
     
        return(m_iXHighRes==1);
    }

    // Returns 0 (small), 1 (normal), 2 (large) or 3 (extra large)
    public static int getScreenSize(Context cContext) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager CurrentWindowManager = (WindowManager) cContext.getSystemService(Context.WINDOW_SERVICE);        
        CurrentWindowManager.getDefaultDisplay().getMetrics(dm);
        // The pixel count is multiplied as an int and then divided by the float density. Example:
        // 480x800 at density 1.5 gives 384000 / 1.5 = 256000, which returns 1. 1280x800 at density
        // 1.0 gives 1024000, which returns 3.
        int iScreenSize = (int) ((CurrentWindowManager.getDefaultDisplay().getWidth() * CurrentWindowManager.getDefaultDisplay().getHeight()) / dm.density);

        if (iScreenSize >= 691200) return 3;
        else if (iScreenSize >= 307200) return 2;
        else if (iScreenSize >= 150400) return 1;
        else return 0;
    }
    
    public static boolean isSmallScreen(Context cContext) {
        return(getScreenSize(cContext) == 0);
    }
    
    public static boolean isNormalScreen(Context cContext) {
        return(getScreenSize(cContext) == 1);
    }
    
    public static boolean isLargeScreen(Context cContext) {
        return(getScreenSize(cContext) == 2);
    }
    
    public static boolean isXLargeScreen(Context cContext) {
        return(getScreenSize(cContext) == 3);
    }
}
