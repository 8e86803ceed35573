package com.zaldanix.clusbsync.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.provider.Settings;
import android.text.SpannableString;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SimpleCursorTreeAdapter;
import androidx.biometric.BiometricPrompt;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.controls.UnlockControl;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.dialogs.LocationPickerDialog;
import com.zaldanix.clusbsync.helpers.GpsHelper;
import com.zaldanix.clusbsync.helpers.HtmlHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.sync.CalendarSync;
import com.zaldanix.clusbsync.sync.CloudSync;
import com.zaldanix.clusbsync.sync.CloudSyncService;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Base for the app's activities. It supplies empty or default hooks for subclasses and shared
 * helpers for location, window insets, saved-state size and sync callbacks.
 */
public abstract class BaseActivity extends FragmentActivity implements LocationListener, TitleBarHelper.TitleBar
{
    /**
     * An instance field rather than a constant, so a subclass can assign its own tag. Static
     * members below log under a local "BaseActivity" tag instead.
     */
    public String TAG = "BaseActivity";

    public static enum BiometricType {Normal, Encrypt, Decrypt};
    public static interface BiometricCallback
    {
        public void onNegativeButton();
        public void onFail();
        public void onSuccess(BiometricPrompt.CryptoObject cryptoObject);
    }

    protected Activity m_cTabletActivity = null;
    protected String m_sGetFileCameraPictureName;
    protected String m_sGetFileCameraPictureNameShared;

    public static interface OnGetFileListener
    {
        public void onGetFile(Intent oIntent);
    }

    static class BaseSimpleCursorTreeAdapter extends SimpleCursorTreeAdapter
    {
        public BaseSimpleCursorTreeAdapter(Context context, Cursor cursor, int groupLayout,
                                           int collapsedGroupLayout, String[] groupFrom, int[] groupTo,
                                           int childLayout, String[] childFrom, int[] childTo)
        {
            super(context, cursor, groupLayout, collapsedGroupLayout, groupFrom, groupTo, childLayout,
                    childFrom, childTo);
        }

        /**
         * Always returns null, so every group in this adapter has no children.
         */
        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor)
        {
            return(null);
        }
    }

    protected int getRecordType()
    {
        return(0);
    }

    protected boolean onPartialSpeechResults(String sNextPartial)
    {
        return(false);
    }

    protected boolean useCardTheme()
    {
        return(false);
    }
    protected void onPasswordCanceled(){};
    protected void onSpeechPoints(int iPoints){};

    protected void onHandleMessage(Message msg)
    {
    }

    /**
     * Pairs a value of any type with its display text for option lists.
     */
    public static class BaseOption<T>
    {
        public BaseOption(T a_value, String a_text)
        {
            Value = a_value;
            Text = a_text;
        }

        public T Value;
        public String Text;
    }

    public static class RadioOption
    {
        public long ID;
        public String Label;
        public Object Object;

        public RadioOption(long iID, String sLabel, Object oObject)
        {
            ID = iID;
            Label = sLabel;
            Object = oObject;
        }

        public RadioOption(long iID, String sLabel)
        {
            this(iID, sLabel, null);
        }
    }

    public static class SearchBarOptions
    {
        public SearchBarOptions(long a_iRecordType, String a_sTitle)
        {
            RecordType = a_iRecordType;
            Title = a_sTitle;
        }

        public long RecordType = 0;
        public String Title = null;

        public ArrayList<BaseOption<Long>> Filters = new ArrayList<BaseOption<Long>>();
        public boolean IncludeCompleted = false;

        public boolean IncludeDateRange = false;

        public boolean IncludeSearchBy = false;

        public long SelectedFilterValue = 0L;
        public long SearchByValue = 0L;

        public boolean Completed = false;
        public long StartDateFilter = 0L;
        public long EndDateFilter = 0L;

        public boolean UseDateRange = true;

        /**
         * True when there is at least one filter or any of the three include flags is set. A null
         * or empty Filters list with all flags off gives false.
         */
        public boolean hasOptions()
        {
            if(Filters != null && Filters.size() > 0)
                return(true);

            if(IncludeCompleted || IncludeDateRange || IncludeSearchBy)
                return(true);

            return(false);
        }
    }

    /**
     * Stores the camera file names in local settings before an attachment is added. The shared
     * name is stored only when the primary name is set, even if the shared name is null.
     */
    protected void onAddingAttachment()
    {
        Log.d(TAG, "onAddingAttachment()");

        if(m_sGetFileCameraPictureName != null)
        {
            App.setLocalSetting(getContext(), "PictureFile", m_sGetFileCameraPictureName);
            App.setLocalSetting(getContext(), "SharedPictureFile", m_sGetFileCameraPictureNameShared);

            Log.d(TAG, "onAddingAttachment() PictureFile: " + m_sGetFileCameraPictureName);
            Log.d(TAG, "onAddingAttachment() SharedPictureFile: " + m_sGetFileCameraPictureNameShared);
        }

        // Also forwards the call to the tablet activity. That object must be a BaseActivity, or
        // the cast throws.
        if(m_cTabletActivity != null)
            ((BaseActivity)(m_cTabletActivity)).onAddingAttachment();
    }

    /**
     * Reports the current address through the listener. The listener is not called when the GPS
     * prompt is cancelled, when the activity is finishing, or when getting the location client
     * throws.
     */
    public void getCurrentLocation(final GetLocationListener listener)
    {
        String[] aPermissions = new String[]{"android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION"};

        // Without both permissions, this asks for them and calls itself again from the success
        // runnable.
        if(!hasPermission(aPermissions))
        {
            // Ask for the permissions, then try again
            requestPermission(aPermissions, new Runnable()
            {
                @Override
                public void run()
                {
                    getCurrentLocation(listener);
                }
            });
            return;
        }

        LocationManager oLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // Only asks for a fix when the GPS provider is enabled. Otherwise it offers the location
        // settings screen.
        if(oLocationManager != null && oLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            try
            {
                FusedLocationProviderClient oLocationClient = LocationServices.getFusedLocationProviderClient(getContext());
                if(oLocationClient != null)
                {
                    oLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>()
                    {
                        @Override
                        public void onSuccess(Location oLocation)
                        {
                            boolean bFound = false;
                            String sAddress = null;
                            double dLatitude = 0.0;
                            double dLongitude = 0.0;

                            // The last known location can be null. The resulting exception is
                            // caught here, so the listener still gets a not-found result.
                            try
                            {
                                List<Address> aAddresses = new Geocoder(getContext(), Locale.getDefault())
                                        .getFromLocation(oLocation.getLatitude(), oLocation.getLongitude(), 1);

                                if(aAddresses != null && aAddresses.size() > 0 && aAddresses.get(0) != null)
                                {
                                    Address oAddress = aAddresses.get(0);

                                    sAddress = "";
                                    // Joins all address lines with newlines. If the address has no
                                    // lines the loop does not run, and an empty string is still
                                    // reported as found.
                                    for(int iLine = 0; iLine <= oAddress.getMaxAddressLineIndex(); iLine++)
                                    {
                                        if(sAddress.length() > 0)
                                            sAddress = sAddress + "\n";
                                        sAddress = sAddress + oAddress.getAddressLine(iLine);
                                    }

                                    // The reported coordinates come from the geocoded address, not
                                    // from the device fix.
                                    dLatitude = oAddress.getLatitude();
                                    dLongitude = oAddress.getLongitude();
                                    bFound = true;
                                }
                            }
                            catch(Exception e){Log.e(TAG, "getCurrentLocation()", e);}

                            // Runs after both success and a caught failure. On failure the values
                            // are false, null and 0.0.
                            if(listener != null)
                                listener.onResult(bFound, sAddress, dLatitude, dLongitude);
                        }
                    });
                }
            }
            catch(Exception e){Log.e(TAG, "getCurrentLocation()", e);}
        }
        else if(!isFinishing())
        {
            AlertDialog.Builder oBuilder = new AlertDialog.Builder(getContext());
            oBuilder.setTitle(R.string.app_name);
            oBuilder.setMessage(R.string.error_gps_disabled);
            oBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int iWhich)
                {
                    // The listener hears false right away, without waiting for the user to come
                    // back from settings.
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

                    if(listener != null)
                        listener.onResult(false, null, 0.0, 0.0);
                }
            });
            oBuilder.setNegativeButton(R.string.Cancel, null);
            oBuilder.show();
        }
    }

    protected void logSpan(CharSequence sequence)
    {
        // Only SpannableString instances are logged. Other CharSequence types are ignored.
        if(App.isHTMLNoteSupported() && sequence instanceof SpannableString)
            logSpannableString((SpannableString)sequence);
    }

    protected void logSpannableString(SpannableString string)
    {
        // Checked again here because subclasses can call this directly, not just through logSpan.
        if(!App.isHTMLNoteSupported())
            return;

        Log.d(TAG, "logSpannableString() " + HtmlHelper.spanToHtml(string));
    }

    protected void setInsets()
    {
        // Edge-to-edge insets are applied only when the app setting is on and the device runs API
        // 35 or later.
        if(App.isEdgeToEdge() && Build.VERSION.SDK_INT >= 35)
            setInsets35();
    }

    protected void setInsets35()
    {
        View oContentView = findViewById(android.R.id.content);
        // Lets content draw behind the system bars. The padding set in the listener below then
        // keeps it out from under them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        Window oWindow = getWindow();
        oWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        oWindow.setStatusBarColor(getResources().getColor(R.color.statusbarcolor_newinterface));
        oWindow.setNavigationBarColor(getResources().getColor(R.color.black));
        oContentView.setBackgroundResource(R.drawable.systembar_edgetoedge);

        ViewCompat.setOnApplyWindowInsetsListener(oContentView, new OnApplyWindowInsetsListener()
        {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insetsCompat)
            {
                Insets oSystemBars = insetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets oIme = insetsCompat.getInsets(WindowInsetsCompat.Type.ime());
                // Start from the system bar height. While the keyboard is shown, its larger bottom
                // inset takes the place of the bar height.
                int iBottom = oSystemBars.bottom;
                insetsCompat.isVisible(WindowInsetsCompat.Type.ime());

                // Keep content above the keyboard while it is shown
                if(oIme.bottom > 0)
                    iBottom = oIme.bottom;

                Log.d(TAG, "onApplyWindowInsets() " + oSystemBars.left + ", " + oSystemBars.top + ", " +
                        oSystemBars.right + ", " + iBottom);
                view.setPadding(oSystemBars.left, oSystemBars.top, oSystemBars.right, iBottom);
                BaseActivity.this.onApplyWindowInsets();
                // The insets are returned unconsumed, so child views still receive them.
                return(insetsCompat);
            }
        });
        // Triggers a first insets pass so the padding is applied without waiting for a later
        // layout change.
        ViewCompat.requestApplyInsets(oContentView);
    }

    protected void onGroupBy()
    {
    }

    @Override
    public long getAddDate()
    {
        return(0);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }

    @Override
    public void onProviderEnabled(String provider)
    {
    }

    @Override
    public void onProviderDisabled(String provider)
    {
    }

    protected void initializeView()
    {
    }

    protected GenericOptionList.GenericOption[] getMultiSelectMenuOptions()
    {
        return(null);
    }

    protected void onMultiSelectAddCategory(String sCategory, ArrayList<Object> arraySelectedItems, int eRecordType){};
    protected void onMultiSelectDeleteConfirmed(ArrayList<Object> arraySelectedItems){};

    protected void onCalendarRefresh(){};

    public void onAdd(){};
    public void onOptions(){};
    protected void onSortBy(String sColumn, long iRecordType){};
    protected void onSortBy2(String sColumn, long iRecordType){};

    public void onAdd(long lSubRecordID){};
    protected void onDelete(){};
    protected void onDelete(long lSubRecordID){};
    protected void onCut(long oIds){};
    protected void onCopy(long lSubRecordID){};

    protected void registerShakeReceiver(){};
    protected void unregisterShakeReceiver(){};

    protected void onCreateFollowupTask(){};
    protected void onCreateFollowupEvent(){};

    protected void registerSmsMmsReceiver(){};
    protected void onSmsMmsSyncStart(){};
    protected void onSmsMmsRefresh(){};

    protected void onWifiSyncComplete(){};

    protected void onApplyWindowInsets()
    {
        // Subclasses can override this
    }

    private static class PermissionInfo
    {
        public int CallbackID = 0;
        public Runnable OnSuccess = null;
        public Runnable OnFailure = null;
    };

    protected void onInitializeViewCompleted()
    {
    }

    protected LocationPickerDialog.LocationInfo getLocationInfo(int iRecordID)
    {
        return(null);
    }
    public void onLocationResult(int iRequestCode, boolean bResult, LocationPickerDialog.LocationInfo oLocationInfo){};

    /**
     * Clears the outgoing state bundle in place once it reaches 102400 bytes (100 KB) when written
     * to a Parcel. For example, a 120000-byte bundle loses all of its saved state. A null bundle
     * is ignored.
     */
    public static void checkSaveInstanceStateBundle(Bundle outState)
    {
        String TAG = "BaseActivity";

        if(outState != null)
        {
            long lSize = getBundleSize(outState);
            Log.d(TAG, "checkSaveInstanceStateBundle() Size " + lSize + " bytes");

            if(lSize >= 102400L)
            {
                Log.d(TAG, "checkSaveInstanceStateBundle() Bundle size too large, clearing (" + lSize + " bytes)");
                // Do NOT try: outState = new Bundle();
                // This doesn't update the onSaveInstanceState(Bundle outState) bundle.
                // Instead, remove the data from the existing object using its own method
                outState.clear();
            }
        }
    }

    /**
     * Measures the bundle by writing it into a pooled Parcel. The finally block returns the Parcel
     * to the pool even if writing throws.
     */
    private static long getBundleSize(Bundle bundle)
    {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeBundle(bundle);
            return parcel.dataSize(); // Returns the size in bytes
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Bound to the main looper, so onHandleMessage always runs on the UI thread. It keeps a strong
     * reference to the activity for as long as the handler lives.
     */
    protected static class BaseHandler extends Handler
    {
        private BaseActivity m_cActivity;

        public BaseHandler(BaseActivity cActivity)
        {
            super(Looper.getMainLooper());

            m_cActivity = cActivity;
        }

        @Override
        public void handleMessage(Message msg)
        {
            String TAG = "BaseActivity";
            super.handleMessage(msg);

            // Exceptions from the activity's handler are logged and do not reach the looper.
            try
            {
                Log.d(TAG, "handleMessage()" + (msg != null ? msg.what : "null"));

                if(m_cActivity != null && msg != null)
                    m_cActivity.onHandleMessage(msg);
            }
            catch(Exception e){Log.e(TAG, "handleMessage()", e);}
        }
    };

    protected void onChangeLanguage()
    {
    };

    protected String getAlternateAstrisk()
    {
        return("\u2732");
    }

    /**
     * Copies only the low four flag bits, one for one. Every other bit is dropped. For example,
     * 0x13 gives 0x3.
     */
    public static int NoteLinksToLinkify(int iFlagsNoteLinks)
    {
        //LinkifyCombinations
        int iReturn = 0x0;

        if((iFlagsNoteLinks & 0x1) != 0)
            iReturn |= 0x1;

        if((iFlagsNoteLinks & 0x2) != 0)
            iReturn |= 0x2;

        if((iFlagsNoteLinks & 0x4) != 0)
            iReturn |= 0x4;

        if((iFlagsNoteLinks & 0x8) != 0)
            iReturn |= 0x8;

        return(iReturn);
    }

    public static interface OnRadioOptionPromptListener
    {
        public void onEditPrompt(RadioOption oOption, boolean bEdit);
    }

    protected void onBiometricPrivacySuccess()
    {
        Log.d(TAG, "onBiometricPrivacySuccess()");
    }

    protected void onBiometricDBSuccess()
    {
        Log.d(TAG, "onBiometricDBSuccess()");
    }

    protected boolean isTabletActivityResult(int iRequestCode)
    {
        return(true);
    }

    protected boolean shouldKeepFilterVisible()
    {
        return(false);
    }

    protected boolean useSearchBar()
    {
        return(true);
    }

    protected boolean useTheme()
    {
        return(true);
    }

    protected SearchBarOptions getSearchBarOptions()
    {
        return(null);
    }

    protected int getVoiceCommandAppID()
    {
        return(0);
    }

    public boolean isSearchForMissingAddressesSupported()
    {
        return(false);
    }

    public static interface CheckAndPromptForLocationFillCallback
    {
        boolean useSourceLocationPrompt();
        ArrayList<GenericOptionList.GenericOption> getOptions();
        void onShowMap(long iID, GpsHelper.GpsLocation oLocation);
        void fillLocationInfo(FillLocationCallback oCallback);
        Cursor getCursor(int i);
        int getCursorCount();
    }

    protected boolean isPrivate(long iID)
    {
        return(false);
    }

    protected boolean isPrivate(int iRecordType)
    {
        return(false);
    }

    protected int getRecordCount()
    {
        return(0);
    }

    protected boolean isUSBSyncing()
    {
        return(false);
    }

    protected String getExpandableListViewGroupName(int i){return(null);}

    /**
     * By default, only record types 1 through 4 count as widget types.
     */
    protected boolean isWidgetRecordType(int iRecordType)
    {
        // Derive this in sub classes
        return(iRecordType == 1 || iRecordType == 2 ||
                iRecordType == 3 || iRecordType == 4);
    }

    protected void onChangeRecordCategories(int iRecordType, String[] aCategories)
    {
    }

    protected String[] getCategories(int iRecordType)
    {
        return(null);
    }

    public static class BuildInternalInfo
    {
        public long StartRange = 0;
        public long EndRange = 0;
        public int MinimumRecords = 0;

        public long TimeIncrement = 0;

        public Object Obj = null;

        public long ContactID = 0;
    };

    protected void onUpdatedLocation(Location oLocation)
    {
    }

    public static interface TimeZoneSelectionDialogCallback
    {
        public void onSelected(TimeZone oTimeZone);
    }

    /**
     * Pushes one event to the native calendar off the UI thread.
     */
    public static class SyncCalendarTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Held weakly so the running task does not keep an activity alive. If the context has been
         * collected by the time the task runs, nothing is synced.
         */
        private WeakReference<Context> ContextRef = null;
        private long EventID = 0L;

        public SyncCalendarTask(Context context, long lEventID)
        {
            ContextRef = new WeakReference<>(context);
            EventID = lEventID;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            Context context = ContextRef.get();

            // Event IDs of zero or below are skipped.
            if(context != null && EventID > 0L)
            {
                Log.d("BaseActivity", "SyncCalendarTask() START");
                try
                {
                    CalendarSync.syncRecordToNative(context, EventID, 0L);
                }
                catch(Exception e){Log.e("BaseActivity", "SyncCalendarTask.doInBackground()", e);}
                Log.d("BaseActivity", "SyncCalendarTask() END");
            }

            return(null);
        }
    }

    public static interface ShowAlarmPickerCallback
    {
        public void onShowAlarmPicker(Uri oUri);
    }

    public static interface SelectionDlgCallback
    {
        public void onCancel();
        public void onResult(ArrayList<Object> arrayItems, boolean[] abSelected, int iSelected);
    }

    public static interface ProgressCancelCallback
    {
        public void onCancel();
    }

    public static interface OnUnlockDatabaseListener
    {
        public void onCancel();
        public void onResult(UnlockControl.Point[] aPoints);
    }

    public static interface GetLocationListener
    {
        public void onResult(boolean bSuccess, String sAddress, double dLatitude, double dLongitude);
    }

    public static interface FillLocationCallback
    {
        public void onComplete(boolean bSuccess);
        public boolean onProgress(int iCurrent, int iTotal);
    }

    public static class EventBuildInfo
    {
        public long StartTime;
        public long EndTime;

        public EventBuildInfo()
        {
            StartTime = 0L;
            EndTime = 0L;
        }

        public EventBuildInfo(long lStartTime, long lEndTime)
        {
            StartTime = lStartTime;
            EndTime = lEndTime;
        }
    }

    public static interface DatePickerDialogCallback
    {
        public void onResult(long lDate);
    }

    /**
     * Passes sync service events to the activity's handlers on the UI thread, whatever thread the
     * service calls from.
     */
    public class CloudSyncServiceCallback implements CloudSyncService.CloudSyncServiceCallback
    {
        @Override
        public void onSyncComplete(final int iLoginResult)
        {
            // Errors while posting are logged, not thrown back into the service.
            try
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onCloudSyncComplete(iLoginResult);
                    }
                });
            }
            catch(Exception e){Log.e(TAG, "CloudSyncServiceCallback.onSyncComplete()", e);}
        }

        @Override
        public void onSyncStart()
        {
            try
            {
                Log.d(TAG, "CloudSyncServiceCallback.onSyncStart()");
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onCloudSyncStart();
                    }
                });
            }
            catch(Exception e){Log.e(TAG, "CloudSyncServiceCallback.onSyncStart()", e);}
        }

        @Override
        public void onCreate()
        {
        }
    }

    public class CloudSyncCallback implements CloudSync.Callback
    {
        @Override
        public void onStage(int iStage, int iValue)
        {
            // Unlike the service callback, this calls onCloudSyncStage on the caller's thread. Any
            // exception is logged and not passed back to the sync.
            try
            {
                onCloudSyncStage(iStage, iValue);
            }
            catch(Exception e){Log.e(TAG, "CloudSyncCallback.onStage()", e);}
        }

        @Override
        public void onComplete()
        {
        }
    }

    public static interface CategorySelectDialogCallback
    {
        public void onResult(String sCategory);
    }

    public static interface AddLinkCallback
    {
        public void onAddLink(long lID, String sLink);
    }

}
