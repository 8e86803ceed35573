package com.zaldanix.clusbsync;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.tasks.TasksListActivity;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.dialogs.SyncProgressDialog;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.sync.AndroidSyncService;
import com.zaldanix.clusbsync.sync.ContactsSync;
import com.zaldanix.clusbsync.sync.ContactsSyncInterface;
import com.zaldanix.clusbsync.sync.USBPacketSync;
import com.zaldanix.clusbsync.sync.USBPacketSyncService;
import com.zaldanix.clusbsync.sync.WifiSync;
import com.zaldanix.clusbsync.sync.WifiSyncService;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;

public class DejaLink extends BaseActivity implements TitleBarHelper.TitleBar 
{
    private final DejaLinkSyncCallback mSyncCallback = new DejaLinkSyncCallback();
    private final WifiSyncCallbackImpl m_cWifiCallback = new WifiSyncCallbackImpl();
    private final PlanPlusSyncCallback m_cPlanPlusCallback = new PlanPlusSyncCallback();
    /**
     * True while a sync runs; message 4 checks it before starting another.
     */
    private boolean m_bSyncing = false;
    /**
     * Set to 3, 4, 6, 7 or 9 by the sync-start callbacks and passed to StartSyncTask as a
     * fallback.
     */
    private long m_lLastSyncType = 0L;
    private final ArrayList<IconEntry> m_cIconEntries = new ArrayList<DejaLink.IconEntry>();
    private SyncProgressDialog m_cSyncProgressDialog = null;
    private Hashtable<String, ClSqlDatabase.CategoryInfo> m_hashCategoriesToColor = null;
    /**
     * Stays 0 until setConduit maps 65 to 1 or 68 to 2.
     */
    private int m_iSyncingConduit = 0;
    
    /**
     * One launcher icon: its ID, caption and drawable resource.
     */
    private static class IconEntry
    {
        public IconEntry(int iId, String sName, int iIconID) { this.m_iID = iId; this.m_sName = sName; this.m_iIconID = iIconID; }
        public int m_iID = 0;
        public String m_sName = null;
        public int m_iIconID = 0;
    }
    
    private class IconListAdapter extends BaseAdapter 
    {
        public IconListAdapter() 
        {
            
        }
        
        @Override
        public int getCount() 
        {
            return m_cIconEntries.size();
        }
        
        @Override
        public Object getItem(int iPosition) 
        {
            return m_cIconEntries.get(iPosition);
        }
        
        @Override
        public long getItemId(int iPosition) 
        {
            // The id is the entry's own ID, not its position; getView relies on ID 9 for the
            // PlanPlus short info.
            return m_cIconEntries.get(iPosition).m_iID;
        }
        
        @Override
        public View getView(int iPosition, View view, ViewGroup parent) 
        {
            IconEntry iconEntry = (IconEntry) getItem(iPosition);
            if (view == null) {
                // No view to reuse, inflate a new one
                view = View.inflate(DejaLink.this, R.layout.main_icon_entry, null);
            }
            
            // Configure the view
            TextView textViewName = (TextView) view.findViewById(R.id.TextViewName);
            ImageView imageViewIcon = (ImageView) view.findViewById(R.id.ImageViewIcon);

            // set the view values
            imageViewIcon.setImageResource(iconEntry.m_iIconID);
            textViewName.setText(iconEntry.m_sName);

            // Icon style 1 makes each caption take up two lines
            if (App.getPrefLong("iconStyle") == 1L)
                textViewName.setLines(2);
            else
            {
                // Views are recycled, so a view bound earlier under icon style 1 keeps its two
                // fixed lines unless min and max are reset here.
                textViewName.setMinLines(1);
                textViewName.setMaxLines(Integer.MAX_VALUE);
            }

            // If we have PlanPlus show short information under the icon with ID 9
            if (App.isPlanPlus(getContext()))
            {
                if (iconEntry.m_iID == 9)
                {
                    view.findViewById(R.id.textViewShortInfo).setVisibility(View.VISIBLE);
                    TextView textViewShortInfo = (TextView) view.findViewById(R.id.textViewShortInfo);
                    textViewShortInfo.setText(getTodayShortInfoPlanPlus());
                }
                else
                    view.findViewById(R.id.textViewShortInfo).setVisibility(View.GONE);
            }
            
            BaseActivity.updateFont(textViewName);
            
            return view;
        }
    }
    
    /**
     * Built during field initialisation, so it binds to the Looper of the thread creating the
     * activity. Cases: 1 sync complete, 2 status, 4 start sync, 5 finish, 100 enable dialog
     * button, 1001 internal database updated.
     */
    private final Handler mMainHandler = new Handler(new HandlerCallback());
    private class HandlerCallback implements Handler.Callback
    {
        @Override public boolean handleMessage(Message msg) 
        {
            Bundle b = msg.getData();
            
            try
            {
                switch(msg.what)
                {
                case 1:
                {
                    long lAutoSyncFlag = b.getLong("AutoSyncFlag");
                    long lHowToSync = b.getLong("HowToSync");
                    onSyncComplete(lAutoSyncFlag, lHowToSync);
                    break;                    
                }
                case 2:
                {
                    int iStage = b.getInt("STAGE");        
                    onUpdateSyncStatus(iStage, msg.arg1, msg.arg2);
                    break;
                }
                case 4:
                    // Ignores a start request while a sync is already running, so two syncs never
                    // start from this message.
                    if (!m_bSyncing)
                    {
                        Log.d("DejaLink", "MESSAGE_STARTSYNC");
                        onClickSync();
                    }
                    break;
                case 5:
                    finish();
                    break;
                case 100:
                    if (m_cSyncProgressDialog != null)
                        m_cSyncProgressDialog.setButtonEnabled(true);
                    break;
                case 1001:
                    // The flag is cleared before showStateInfo so the state shown no longer
                    // reflects the internal database update.
                    App.sUpdatingInternalDb = false;
                    showStateInfo(1);
                    break;
                }
            }
            catch(Exception e)
            {
                Log.e("DejaLink", "HandlerCallback()", e);
            }
            
            // Returning false lets Handler.handleMessage run as well. It does nothing here because
            // mMainHandler is a plain Handler.
            return false;
        }
    }
    
    public interface GenericProgressCallback
    {
        void onComplete();

        boolean onProgress(String p0, int p1, int p2, int p3);
    }
    
    public interface GenericCallback
    {
        void onComplete(int p0);
    }
    
    private interface DialogProgressAutoCloseListener
    {
        boolean onAutoClose();
    }
    
    public class DejaLinkSyncCallback implements ContactsSync.SyncCallback 
    {
        @Override
        public void updateStatus(int iStage, int iFilesPerStage, int iCurrentFileIndex) 
        {
            // Send a message back to the main UI thread that will report the progress
            Bundle b = new Bundle();
            b.putInt("STAGE", iStage);
            // arg1 carries iFilesPerStage and arg2 carries iCurrentFileIndex. The stage travels in
            // the bundle, and case 2 of HandlerCallback reads all three back. This may be called
            // off the UI thread, so progress reaches the UI only through mMainHandler.
            Message msg = Message.obtain(mMainHandler, 2, iFilesPerStage, iCurrentFileIndex);
            msg.setData(b);
            mMainHandler.sendMessage(msg);
        }

        @Override
        public void setConduit(int iConduit) 
        {
            // Only 65 and 68 are mapped. Any other conduit leaves m_iSyncingConduit at its
            // previous value.
            switch(iConduit)
            {
            case 65:
                m_iSyncingConduit = 1;
                break;
            case 68:
                m_iSyncingConduit = 2;
                break;
            }
        }
    }
    
    // Callback for the WifiSyncService
    public class WifiSyncServiceCallbackImpl implements WifiSyncService.WifiSyncServiceCallback
    {
        @Override
        public void onCreate() 
        {    
        }

        @Override
        public void onStopListeningForConnection() {
            Log.d("DejaLink", "onStopListeningForConnection()");
        }

        @Override
        public void onPairedDevice() {
            Log.d("DejaLink", "onPairedDevice()");
            // The progress dialog is closed as soon as a device pairs.
            if (m_cSyncProgressDialog != null) m_cSyncProgressDialog.dismiss();
        }

        @Override
        public void onSyncStart() 
        {
            Log.d("DejaLink", "WifiSyncServiceCallback.onSyncStart()");
            // Sync types 6 and 7 are recorded as they are; any other value, including the default
            // 8, is recorded as 3.
            if (App.getPrefLong("syncType", 8L) == 6L)
                m_lLastSyncType = 6L;
            else if (App.getPrefLong("syncType", 8L) == 7L)
                m_lLastSyncType = 7L;
            else
                m_lLastSyncType = 3L;
            showProgress(true);
            // The sync callback is attached only if the service instance exists; otherwise no
            // stage or complete reports reach this activity.
            if (WifiSyncService.Instance != null)
                WifiSyncService.Instance.setSyncCallback(m_cWifiCallback);
        }

        @Override
        public void onSyncComplete() {
            runOnUiThread(new Runnable() 
            {
                @Override
                public void run() 
                {
                    onWifiSyncComplete();
                }
            } );
        }   
    }
    
    public class WifiSyncCallbackImpl implements WifiSync.WifiSyncCallback
    {
        private int m_iLastStage = 0;
        private int m_iLastPercent = 0;
        
        @Override
        public void onComplete() 
        {
            // The complete message is the same whatever the outcome, unlike the PlanPlus callback,
            // which maps result codes.
            int iResId = R.string.key_syncComplete;
            final String sMessage = getString(iResId);

            Log.d("DejaLink", "WifiSyncCallback.onComplete(" + sMessage + ")");
            
            // Show the message on the UI thread
            runOnUiThread(new Runnable() 
            {
                @Override
                public void run() 
                {
                    // Now show the status message
                    showMessage(sMessage);
                    if (m_cSyncProgressDialog != null)
                    {
                        m_cSyncProgressDialog.complete();
                        m_cSyncProgressDialog.setButton(false);
                        m_cSyncProgressDialog.setButtonEnabled(true);
                   }
                }
            } );
        }

        @Override
        public void onStage(int iStage, int iPercent) 
        {
            String sMessage = null;
            // The clamp comes before saving, so redisplayLastMessage also shows at most 100.
            // Negative values pass through unchanged.
            if (iPercent > 100) iPercent = 100;
            
            // Save it in case we need to re-display the message
            m_iLastStage = iStage;
            m_iLastPercent = iPercent;

            switch(iStage)
            {
            case 1:
                sMessage = getString(R.string.sync_progress_updating_contacts);
                break;
            case 2:
                sMessage = getString(R.string.sync_progress_updating_calendar);
                break;
            case 3:
                sMessage = getString(R.string.sync_progress_updating_tasks);
                break;  
            case 4:
                sMessage = getString(R.string.sync_progress_updating_memos);
                break;
            case 5:
                sMessage = getString(R.string.sync_progress_updating_histories);
                break;  
            case 7:
                sMessage = getString(R.string.sync_progress_updating_android_records);
                break;
            case 8:
                sMessage = getString(R.string.sync_progress_reading_android_records);
                break;
            }
            
            // Stage 6, and any stage not listed above, shows nothing. So does stage 0, which is
            // what redisplayLastMessage replays before any onStage call.
            if (sMessage != null)
            {
                // The string resource holds a "%1" placeholder that gets the percent, e.g. 150
                // clamped to 100 shows "100".
                sMessage = sMessage.replace("%1", Long.toString(iPercent));
                final String sUIMessage = sMessage;
                
                // Show the message on the UI thread
                runOnUiThread(new Runnable() 
                {
                    @Override
                    public void run() {
                        showMessage(sUIMessage, false);
                    }
                } );
            }
        }
        
        public void redisplayLastMessage()
        {
            // Replays the last stage and clamped percent through the same path, so the UI-thread
            // hop happens again.
            onStage(m_iLastStage, m_iLastPercent);
        }
    }
    
    // Callback for the PlanPlusSyncService
    public class PlanPlusSyncServiceCallback implements PlanPlusSyncService.PlanPlusSyncServiceCallback
    {
        @Override
        public void onSyncComplete(final int iLoginResult)
        {
            runOnUiThread(new Runnable() 
            {
                @Override
                public void run() 
                {
                    onPlanPlusSyncComplete(iLoginResult);
                }
            } );
        }

        @Override
        public void onSyncStart() 
        {
            Log.d("DejaLink", "PlanPlusSyncServiceCallback.onSyncStart()");
            m_lLastSyncType = 9L;
            showProgress(true);
            PlanPlusSyncService.Instance.setSyncCallback(m_cPlanPlusCallback);
        }

        @Override
        public void onCreate() 
        {
        }
    }
    
    // Callback for PlanPlusSync
    public class PlanPlusSyncCallback implements PlanPlusSync.PlanPlusSyncCallback
    {
        @Override
        public void onComplete(int iResult) {
            int iResId = 0;
            // 0 means complete, 9000 means canceled, 3 means invalid subscription; every other
            // result is reported as a failed sync.
            if (iResult == 0)
                iResId = R.string.key_syncComplete;
            else if (iResult == 9000)
                iResId = R.string.sync_result_canceled;
            else if (iResult == 3)
                iResId = R.string.planplus_invalid_subscription;
            else 
                iResId = R.string.dejalink_contacts_syncfailed;
            
            final String sMessage = getString(iResId);  

            Log.d("DejaLink", "PlanPlusSyncCallback.onComplete(" + sMessage + ")");
            
            // Show the message on the UI thread
            runOnUiThread(new Runnable() 
            {
                @Override
                public void run() 
                {
                    // Now show the status message
                    showMessage(sMessage);
                    if (m_cSyncProgressDialog != null)
                    {
                        m_cSyncProgressDialog.complete();
                        m_cSyncProgressDialog.setButton(false);
                        m_cSyncProgressDialog.setButtonEnabled(true);
                   }
                }
            } );
        }

        @Override
        public void onStage(int iStage, int iPercent) 
        {
            String sMessage = null;
            switch(iStage)
            {
            case 1:
                sMessage = getString(R.string.sync_progress_updating_contacts);
                break;
            case 2:
                sMessage = getString(R.string.sync_progress_updating_calendar);
                break;
            case 3:
                sMessage = getString(R.string.sync_progress_updating_tasks);
                break;  
            case 4:
                sMessage = getString(R.string.sync_progress_updating_memos);
                break;
            case 5:
                sMessage = getString(R.string.sync_progress_updating_records);
                break;  
            case 6:
                sMessage = getString(R.string.sync_progress_reading_contacts);
                break;
            case 7:
                sMessage = getString(R.string.sync_progress_reading_calendar);
                break;
            case 8:
                sMessage = getString(R.string.sync_progress_reading_tasks);
                break;
            case 9:
                sMessage = getString(R.string.sync_progress_reading_memos);
                break;
            case 10:
                sMessage = getString(R.string.sync_progress_reading_records);
                break;
            default:
                sMessage = getString(R.string.sync_progress);
                break;
            }
            
            if (iPercent > 100) iPercent = 100;
            // Here the default case always supplies a message, so this check never skips.
            if (sMessage != null)
            {
                sMessage = sMessage.replace("%1", Long.toString(iPercent));
                final String sUIMessage = sMessage;
                
                // Show the message on the UI thread
                runOnUiThread(new Runnable() 
                {
                    @Override
                    public void run() {
                        showMessage(sUIMessage, false);
                    }
                } );
            }
        }
    }
    
    // Callback for the USBPacketSyncService
    public class USBPacketSyncServiceCallback implements USBPacketSyncService.USBPacketSyncServiceCallback
    {
        @Override
        public void onSyncComplete(final int iLoginResult)
        {
            try
            {
                // runOnUiThread runs the Runnable at once when already on the UI thread, so this
                // catch sees its exceptions only then; from any other thread the Runnable runs
                // later, outside this try.
                runOnUiThread(new Runnable() 
                {
                    @Override
                    public void run() 
                    {
                        onUSBPacketSyncComplete(iLoginResult);
                    }
                } );
            } catch (Exception e)
            {
                Log.e("DejaLink", "USBPacketSyncServiceCallback.onSyncComplete()", e);
            }
        }

        @Override
        public void onSyncStart() 
        {
            try
            {
                Log.d("DejaLink", "USBPacketSyncServiceCallback.onSyncStart()");
                runOnUiThread(new Runnable() 
                {
                    @Override
                    public void run() 
                    {
                        onUSBPacketSyncStart();
                    }
                } );
            } catch (Exception e)
            {
                Log.e("DejaLink", "USBPacketSyncServiceCallback.onSyncStart()", e);
            }
        }

        @Override
        public void onCreate() 
        {
        }
    }
    
    // Callback for USBPacketSync
    public class USBPacketSyncCallback implements USBPacketSync.Callback
    {
        @Override
        public void onStage(USBPacketSync.SyncStage eStage, int iPercent) 
        {
            try
            {
                // Exceptions are logged here so they do not propagate back into USBPacketSync.
                onUSBPacketSyncStage(eStage, iPercent);
            } catch (Exception e)
            {
                Log.e("DejaLink", "USBPacketSyncCallback.onStage()", e);
            }
        }

        @Override
        public void onComplete() 
        {
        }
    }
    
    private static class UpdateRecordCountsTask extends AsyncTask<Void, Void, String> 
    {
        /**
         * A weak reference so that a running task does not keep a closed activity alive.
         */
        private WeakReference<Activity> m_Activity = null;

        public UpdateRecordCountsTask(Activity activity)
        {
            m_Activity = new WeakReference<Activity>(activity);
        }

        private Context getContext() { return getActivity(); }
        
        private Activity getActivity() 
        { 
            Activity activity = m_Activity.get();
            // Returns null once the activity has been collected or is finishing. doInBackground
            // then passes a null context to getRecordCountString.
            if (activity == null || activity.isFinishing())
                return null;
            else
                return activity;
        }

        @Override
        protected String doInBackground(Void... lParam) 
        {
            try
            {
                return DejaLink.getRecordCountString(getContext());
            } catch (Exception e)
            {
                Log.e("DejaLink", "UpdateRecordCountsTask.doInBackground()", e);
            }
            
            // A null result reaches onPostExecute, which then hides the record counts.
            return null;
        }
    
        @Override
        protected void onPostExecute(String sRecordCounts) 
        {
            boolean bHide = false;
            super.onPostExecute(sRecordCounts);
            
            Activity activity = getActivity();
            if (activity == null) return;
            
            try
            {
                Log.d("DejaLink", "UpdateRecordCountsTask.onPostExecute() START");
                
                TextView textViewRecordCounts = (TextView) activity.findViewById(R.id.TextViewRecordCounts);
                if (textViewRecordCounts != null) 
                {
                    // Based on the diagonal screen size, hide the record counts if in portrait
                    bHide = false;
                    if (!App.isLandscape(activity))
                    {
                        double dDiagonalSize = DejaLink.getDiagonalSize(activity);
                        // Portrait screens whose diagonal size is below 3.7 never show the counts.
                        if (dDiagonalSize < 3.7) bHide = true;
                    }
                    
                    // Based on the screen size, calculate the size of the status text and see if we should hide the record counts
                    if (!App.isLandscape(activity))
                    {
                        TextView textViewBuild = (TextView) activity.findViewById(R.id.textViewBuildNumber);
                        TextView textViewLastSync = (TextView) activity.findViewById(R.id.TextViewLastSync);
                        
                        int iActivityWidth = ((BaseActivity) activity).getActivityWidth();
                        int iBuildNumberWidth = BaseActivity.getWidthOfTextView(textViewBuild);
                        int iLastSyncWidth = BaseActivity.getWidthOfTextView(textViewLastSync);
                        // The text size is truncated to whole pixels before the width is measured.
                        int iRecordCountsWidth = BaseActivity.getWidthOfTextView(activity, sRecordCounts, 0, (int) textViewRecordCounts.getTextSize());
                        // The record counts share the status line with the wider of the build
                        // number and last sync texts, so only the larger of the two is added.
                        int iStatusLineWidth = iRecordCountsWidth + Math.max(iLastSyncWidth, iBuildNumberWidth);
                        
                        // Hide when the status line would take more than 90% of the activity
                        // width. Example: width 480 gives a limit of 432; counts 250 plus max(last
                        // sync 200, build 150) gives 450, so the counts are hidden.
                        if (iStatusLineWidth > (iActivityWidth * 0.9))
                        {
                            Log.d("DejaLink", "Hiding reord counts, status bar text too large");
                            bHide = true;
                        }
                    }
                    
                    // Show the counts only if there are some, the V4 interface is used and they aren't hidden
                    if (sRecordCounts != null && sRecordCounts.length() > 0 && App.useInterfaceV4OrHigher(activity) && !bHide)
                    {
                        textViewRecordCounts.setText(sRecordCounts);
                        textViewRecordCounts.setVisibility(View.VISIBLE);
                    }
                    else
                        textViewRecordCounts.setVisibility(View.GONE);
                }
                Log.d("DejaLink", "UpdateRecordCountsTask.onPostExecute() END");
            } catch (Exception e)
            {
                Log.e("DejaLink", "UpdateRecordCountsTask.onPostExecute()", e);
            }
        }
    }
    
    private static class StartSyncTask extends AsyncTask<Void, Void, Void> 
    {
        /**
         * Defaults to 8, the same default as the syncType pref. If doInBackground throws before
         * the assignment below, for example in autoRolloverTasks, the sync still runs as type 8.
         */
        private long SyncType = 8L;
        private long m_lLastSyncType = 0;
        private WeakReference<DejaLink> m_cDejaLink = null;

        private StartSyncTask(DejaLink dejaLink, long lLastSyncType)
        {
            m_cDejaLink = new WeakReference<DejaLink>(dejaLink);
            // Used as the sync type only when App.DB is null and the pref cannot be read.
            m_lLastSyncType = lLastSyncType;
        }

        @Override
        protected Void doInBackground(Void... lParam) 
        {
            long lSyncType = 0;
            
            try
            {
                // Commit changes to the prefs if they were made
                if (App.DB != null) App.DB.checkCommitPrefs(true);
    
                // Just get the sync type in the background
                if (App.DB != null)
                    lSyncType = App.getPrefLong("syncType", 8L);
                else
                    lSyncType = m_lLastSyncType;
                
                // Auto-rollover tasks
                TasksListActivity.autoRolloverTasks(getContext());
                
                Log.d("DejaLink", "StartSyncTask(" + lSyncType + ")");
                
                // Set the SyncType we will use on the UI thread
                SyncType = lSyncType;
                
            } catch (Exception e)
            {
                Log.e("DejaLink", "StartSyncTask.doInBackground()", e);
            }
            
            return null;
        }
    
        @Override
        protected void onPostExecute(Void lNotUsed) 
        {
            super.onPostExecute(lNotUsed);
            
            DejaLink dejaLink = m_cDejaLink.get();
            // If the activity is gone, no sync is started.
            if (dejaLink == null) return;
            
            dejaLink.syncBySyncType(SyncType);
        }
        
        /**
         * Unlike UpdateRecordCountsTask, this does not check isFinishing; it is null only after
         * the activity has been collected.
         */
        private Context getContext() { return m_cDejaLink.get(); }
    }
    
    private static class CleanCategoriesTask extends AsyncTask<Void, Void, Void> 
    {
        private boolean m_bForceClean = false;
        private Hashtable<String, ClSqlDatabase.CategoryInfo> m_hashCategoriesToColor = null;
        
        public CleanCategoriesTask(boolean bForceClean, Hashtable<String, ClSqlDatabase.CategoryInfo> hashCategoriesToColor)
        {
            m_bForceClean = bForceClean;
            m_hashCategoriesToColor = hashCategoriesToColor;
        }
        
        @Override
        protected Void doInBackground(Void... v) 
        {
            try
            {
                // With no database nothing is cleaned and no error is logged.
                if (App.DB != null) App.DB.cleanCategories(m_bForceClean, m_hashCategoriesToColor);
            } catch (Exception e)
            {
                Log.e("DejaLink", "CleanCategoriesTask.doInBackground()", e);
            }
            return null;
        }
    }
    
    // Implement callback interface for the AndroidSyncService
    public class AndroidSyncServiceCallbackImpl implements AndroidSyncService.AndroidSyncServiceCallback
    {

        @Override
        public void onSyncStart() 
        {
            Log.d("DejaLink", "AndroidSyncServiceCallbackImpl.onSyncStart()");

            m_lLastSyncType = 4L;
            showProgress(true);
            // Routes progress through mSyncCallback, which reports to mMainHandler, and makes the
            // dialog button visible and enabled while this sync runs.
            AndroidSyncService.setInstanceSyncCallback(mSyncCallback);
            if (m_cSyncProgressDialog != null)
            {
                m_cSyncProgressDialog.setButtonVisible(true);
                m_cSyncProgressDialog.setButton(true);
                m_cSyncProgressDialog.setButtonEnabled(true);
            }
        }

        @Override
        public void onSyncComplete(final ContactsSyncInterface csi)
        {
            // Tell the main Activity to complete the sync
            runOnUiThread(new Runnable() 
            {
                @Override
                public void run() 
                {
                    onAndroidSyncComplete(csi);
                }
            } );
        }

        @Override
        public void onCreate() 
        {
        }        
    }
}
