package com.zaldanix.clusbsync.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ListAdapter;
import android.widget.Spinner;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;
import com.zaldanix.clusbsync.activities.contacts.ContactsListActivity;
import com.zaldanix.clusbsync.activities.events.EventsListActivity;
import com.zaldanix.clusbsync.activities.expenses.ExpensesListActivity;
import com.zaldanix.clusbsync.activities.memos.MemosListActivity;
import com.zaldanix.clusbsync.activities.tasks.TasksListActivity;
import com.zaldanix.clusbsync.activities.today.TodayListActivity;
import com.zaldanix.clusbsync.database.Attachment;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.dialogs.ClxProgressDialog;
import com.zaldanix.clusbsync.dialogs.DialogYesNoWithCheckbox;
import com.zaldanix.clusbsync.dialogs.FileBrowserDialog;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.dialogs.LocationPickerDialog;
import com.zaldanix.clusbsync.dialogs.PasswordDialog;
import com.zaldanix.clusbsync.dialogs.TextInputDialog;
import com.zaldanix.clusbsync.dialogs.UnlockDialog;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.sync.CloudSync;
import com.zaldanix.clusbsync.sync.CloudSyncService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public abstract class BaseActivity extends FragmentActivity implements LocationListener, TitleBarHelper.TitleBar
{
	/**
	 * Instance field so each subclass can set its own tag. Logs written from inner classes, such
	 * as CloudSyncCallback, then carry the subclass's name. Use _TAG where there is no instance,
	 * such as in static code.
	 */
	public String TAG = "BaseActivity";
	public static final String _TAG = "BaseActivity";
	
	protected String m_sFilter;
	
	// These are used to launch an activity with specific settings
	public static final String EXTRA_LAUNCH_SEARCH         = "extraLaunchSearch"; // Launch in search mode
	/**
	 * Key names are read back from incoming intents, so senders and receivers must use these exact
	 * strings.
	 */
	public static final String EXTRA_LAUNCH_ADD            = "extraLaunchAdd";    // Launch Add
	public static final String EXTRA_LAUNCH_TTS            = "extraLaunchTTS";    // Launch with Text-To-Speech
	public static final String EXTRA_RECORD_TYPE           = "extraRecordType";   // Launch activity that uses a record type argument
	public static final String EXTRA_SHAKE_SWITCH_APPS     = "extraShakeSwitchApps";
	public static final String EXTRA_WAKE_DEVICE           = "extraWakeDevice";
	public static final String EXTRA_ENCRYPTION_RESTARTED_ACTIVITY = "extraEncryptionRestarted";

	// onActivityResult request codes
	public static      final int    ACTIVITY_EDITRECORD          = 12001;
	/**
	 * Request codes must stay distinct so onActivityResult can tell the results apart. 12000
	 * through 12013 are all taken, though not listed in order, so the next free code is 12014.
	 */
	public static      final int    ACTIVITY_VIEWRECORD          = 12000;
	public static      final int    ACTIVITY_ADDRECORD           = 12005;
	public static      final int    ACTIVITY_CONTACTPICKER       = 12002;
	public static      final int    ACTIVITY_CATEGORYPICKER      = 12004;
	public static      final int    ACTIVITY_OPTIONS             = 12003;
	public static      final int    ACTIVITY_FILEPICKER          = 12010;
	public static      final int    ACTIVITY_SELECT_BACKUP_FOLDER= 12012;
	public static final int ACTIVITY_SHOWIMAGE               = 12006;
	public static final int ACTIVITY_GETALARMSOUND           = 12007;
	public static final int ACTIVITY_GETCAMERAPICTURE        = 12008;
	public static final int ACTIVITY_GETGALLERYPICTURE       = 12009;
	public static final int ACTIVITY_SETTINGS_OVERLAY        = 12011;
	public static final int ACTIVITY_BIOMETRIC_ENROLL        = 12013;
	
	/**
	 * Action string for the calendar refresh broadcast; the sender and m_cCalendarRefreshReceiver
	 * must agree on it.
	 */
	public static final String INTENT_CALENDAR_REFRESH = "intentCalendarRefresh";
	
	/**
	 * A fixed string of five asterisks; its length never changes with the value it is shown for.
	 */
	public static final String PRIVACY_MASK = "*****";

	// Actions taken when the unlock private dialog is unlocked
	public static final int PRIVATE_ACTION_NONE = 0;
	/**
	 * Stored in m_iPrivateAction. PRIVATE_ACTION_NONE (0) is also the int default, so a field that
	 * was never set reads as no action.
	 */
	public static final int PRIVATE_ACTION_VIEW = 1;
	public static final int PRIVATE_ACTION_EDIT = 2;
	public static final int PRIVATE_ACTION_COPY = 3;

	// Dialog ids
	protected final int DIALOG_ALTERNATECONTEXTMENU;
	/**
	 * These ids, along with DIALOG_ALTERNATECONTEXTMENU above, are blank finals. Every constructor
	 * must assign each of them exactly once, or the class will not compile.
	 */
	protected final int DIALOG_CATEGORY;
	protected final int DIALOG_PASSWORD_VERIFY;
	protected final int DIALOG_GENERIC_PROGRESS;
	protected final int DIALOG_GENERIC_SELECTION;
	protected final int DIALOG_DATEPICKER;
	protected final int DIALOG_CLXDATEPICKER;
	protected final int DIALOG_CLXDATETIMEPICKER;
	protected final int DIALOG_CATEGORY_FILTER;
	protected final int DIALOG_GENERIC_URL;
	protected final int DIALOG_GENERIC_PROGRESS_BAR;
	protected final int DIALOG_ENCRYPTION_PASSWORD;
	protected final int DIALOG_UNLOCK_DB;
	protected final int DIALOG_TEXT_INPUT;
	protected final int DIALOG_UNLOCK_PRIVACY;
	protected final int DIALOG_CATEGORY_ADDEDITDELETE;
	protected final int DIALOG_INVALID_DB;
	protected final int DIALOG_PROMPT_WITH_CHECKBOX;
	protected final int DIALOG_LOCATION_PICKER;
	protected final int DIALOG_FILE_BROWSER;
	protected final int DIALOG_LOCATION_ADDRESS;
	protected final int DIALOG_TTS;
	
	/**
	 * Holds the success and failure runnables for one permission request. CallbackID is the int
	 * that keys m_hashPermissionCallbacks.
	 */
	private static class PermissionInfo {
		public int CallbackID = 0;
		public Runnable OnSuccess = null;
		public Runnable OnFailure = null;
	}
	/**
	 * Stored next to m_hashPermissionCallbacks, whose keys are PermissionInfo.CallbackID values.
	 */
	private int m_iPermissionCallbackID;
	
	/**
	 * Static, so these fonts are shared by every activity in the process, and setting them in one
	 * changes them for all. Both are null until assigned.
	 */
	public static Typeface FontNormal = null;
	public static Typeface FontBold = null;

	// List of activities to go through when device shake is detected in that order
	protected static final Class<?>[] m_cShakeOrder = new Class<?>[]{
		ContactsListActivity.class,
		EventsListActivity.class,
		TasksListActivity.class,
		MemosListActivity.class,
		TodayListActivity.class,
		ExpensesListActivity.class
	};

	protected ArrayList<GenericOptionList.GenericOption> m_arrayAlternateContextItems;
	public int m_iContextMenuID;
	protected long m_lContextRecordID; // ID of the record from which we brought up a context menu
	protected int m_iContextRecordPosition; // The position in the list of the record the context menu came up for
	protected long m_lLastContextRecordID;
	protected int m_iLastContextRecordPosition;
	protected boolean m_bContextMenuVisible;

	public int m_iThemeID = 0;
	/**
	 * Class object only; no instance is created by holding it.
	 */
	protected Class<? extends Activity> m_cThemeClass;
	protected int m_iDisplaySizeID;
	
	/**
	 * Static, so the value outlives any single activity instance and is shared by all of them.
	 */
	protected static long nextVerifyWifiSyncIPCheck = 0;

	protected Hashtable<String, ClSqlDatabase.CategoryInfo> m_hashCategoryInfo;
	protected ArrayList<ClSqlDatabase.CategoryInfo>         m_cCategoryInfoArray;
	protected int m_iCategoryButtonViewParentID;
	protected String  m_sCategories;
	protected boolean m_bMaskPrivate;
	protected boolean m_bHidePrivate;
	protected boolean m_bShowPrivateDialog;
	protected int  m_iLinkingLayoutID;
	protected int  m_iLinkingAddButtonID;
	protected boolean m_bLinkingViewMode;
	protected int  m_iCategoryLayoutID;
	protected int  m_iCategoryAddButtonID;
	protected boolean m_bCategoryViewMode;
	
	/**
	 * Called through ProgressCancelCallback.onCancel; may be null when the progress bar offers no
	 * cancel handling.
	 */
	protected ProgressCancelCallback m_cProgressBarCancelListener;
	public interface ProgressCancelCallback
	{
		public void onCancel();
	}

	protected boolean m_bGenericProgressIndeterminate;
	protected ProgressDialog         m_dlgGenericProgress;
	protected ClxProgressDialog      m_dlgGenericProgressBar;
	protected Thread m_threadBuildInternalTableDB;
	protected long   m_lBuildStartRange;
	protected long   m_lBuildEndRange;
	protected long   m_lBuildTimeIncrement;
	protected int    m_iBuildMinimumInstances;
	protected int    m_iBuildRecursiveCount;
	
	/**
	 * These match the Context.RECEIVER_EXPORTED (2) and RECEIVER_NOT_EXPORTED (4) flags passed to
	 * registerReceiver. Keep the numbers equal to those flags.
	 */
	public static final int RECEIVER_EXPORTED                = 2; // Use when Broadcast from outside app
	public static final int RECEIVER_NOT_EXPORTED            = 4; // Use when Broadcast only within app
	
	/**
	 * Carries the same values as the m_lBuild* and m_iBuild* fields, so one build request can be
	 * stored as a unit. Instances are kept in m_buildInternalQueue.
	 */
	public static class BuildInternalInfo
	{
		public long StartRange = 0;
		public long EndRange   = 0;
		public int  MinimumRecords = 0;
		public long TimeIncrement = 0;
		public Object Obj = null;
		public long ContactID = 0;
	}

	protected View.OnCreateContextMenuListener m_cContextMenuListener;
	protected GenericOptionList m_cGenericSelectionDlg;
	protected boolean           m_bGenericSelectionAllowMultiple;
	protected SelectionDlgCallback m_cCallbackSelectionDlg;
	protected Object []         m_oSelectionDlgOptions;
	protected boolean []        m_bGenericSelectionSelected;
	protected String            m_sGenericSelectionMessagePrompt;
	
	protected Handler           m_handler;

	public boolean             m_bActiveActivity;
	protected PowerManager.WakeLock        m_cWakeLock;
	/**
	 * Kept together with m_cWakeLock; both belong to the same wake lock state.
	 */
	protected Object                       m_oWakeLockObj;
	protected boolean                      m_bLaunchedFromShortcut;
	protected boolean                      m_bUserPressedBack;
	protected boolean                      m_bStartingActivity;

	protected DatePickerDialogCallback m_cDatePickerCallback;
	public interface DatePickerDialogCallback
	{
		public void onResult(long Date);
	}

	public interface AddLinkCallback
	{
		public void onAddLink(long Key, String LinkType);
	}

	public interface CategorySelectDialogCallback
	{
		public void onResult(String CategorySelected);
	}

	public interface SelectionDlgCallback
	{
		/**
		 * bSelected runs parallel to the offered options, one flag per item, and ItemCount gives
		 * how many items there are.
		 */
		public void onResult(ArrayList<Object> ItemsToDelete, boolean [] bSelected, int  ItemCount);
		public void onCancel();
	}

	public interface OnGetFileListener
	{
		public void onGetFile(Intent Data);
	}

	public interface ShowAlarmPickerCallback
	{
		public void onShowAlarmPicker(Uri AlarmUri);
	}

	protected long      m_lDatePickerDefaultDate;
	protected boolean   m_bDatePickerShowNoDueDate;
	protected boolean   m_bDatePickerShowTaskDots;
	protected int       m_iViewParentID;
	protected int       m_iContextViewID;
	/**
	 * Set while state is being restored, so code that runs during restore can skip work that a
	 * fresh start would do.
	 */
	protected boolean   m_bRestoringState;
	protected boolean   m_bResumingFromRestore;
	protected Activity  m_cActivityParent;
	protected ViewGroup m_cViewGroupParent;
	protected long      m_lViewRecordId;
	protected Activity  m_cTabletActivity;
	protected int       m_iTabletRecordType;
	protected boolean   m_bInTabletMode;

	protected static final String STATE_TABLET_ACTIVITY    = "stateTabletActivity";
	/**
	 * Bundle keys for the saved instance state. Changing a key means state saved under the old key
	 * will not be found on restore.
	 */
	protected static final String STATE_TABLET_RECORDTYPE     = "stateTabletRecordType";
	protected static final String STATE_TABLET_VIEWID      = "stateTabletViewId";

	protected Spinner                          m_spScheme; // Display scheme spinner
	protected GenericOptionList.GenericOption[]             m_cSortOrderOpts;
	protected int                              m_iSelectedSortOrderOptionsIndex;
	protected GenericOptionList.GenericOption[]             m_cSortByOpts;
	protected int                              m_iSelectedSortByOptionsIndex;
	protected GenericOptionList.GenericOption[]             m_cSortOrderOpts2;
	protected int                              m_iSelectedSortOrderOptionsIndex2;
	protected GenericOptionList.GenericOption[]             m_cSortByOpts2;
	protected int                              m_iSelectedSortByOptionsIndex2;
	protected GenericOptionList.GenericOption[]             m_cFontOpts;
    protected int         m_iDisplaySizeMiscFlag;
    protected int         m_iThemeMiscFlag;
    protected String      m_sLanguageCode;
    protected String      m_sLanguageCountry;
    protected long        m_lFontID;
    protected long        m_lGroupBy;      // ID of grouping option.
    protected long        m_lGroupBySortOrder; // ID of Sort Type
    protected GenericOptionList.GenericOption[] m_cGroupBy;
    protected GenericOptionList.GenericOption[] m_cGroupByOrder;
    protected boolean     m_bInitializedListView;
	protected ListAdapter           m_cListAdapter;
	protected ExpandableListAdapter m_cExpandableListAdapter;
    protected int         m_iGroupPos;
    protected boolean     m_bLaunchedFromSearch; // tells us if we were launched from a search
    protected BroadcastReceiver            m_cShakeReceiver;
    protected long m_lActivityStart;
    protected BroadcastReceiver            m_cCalendarRefreshReceiver;
    protected BroadcastReceiver            m_cSmsMmsReceiver;

    /**
     * Used to determine the color of the side menu.
	 */
	protected int  m_iSideMenuColor;
	protected boolean m_bUseSideMenu;
	protected boolean m_bUseSideSearch;

	protected boolean m_bClosingForEncryptionReload;
	protected long   m_lLastDbOpenedTime;

	protected String m_sNoCategoryName;
	protected String m_sGenericUrlMessage1;
	protected String m_sGenericUrlMessage2;
	protected String m_sGenericUrlURL;
	protected String m_sGenericUrlTitle;
	protected String m_sButtonText1;
	protected String m_sButtonText2;
    protected View.OnClickListener m_cButtonListener1;
    protected View.OnClickListener m_cButtonListener2;

	/**
	 * A value outside the PRIVATE_ACTION_* range matches none of the named actions.
	 */
	protected int  m_iPrivateAction; // One of the PRIVATE_ACTION_* values, used when the unlock private dialog is unlocked
	protected long m_lPrivateID;     // This tells us the record that we access when the unlock private dialog is unlocked
	protected int  m_iPrivateIndex;

	protected String  m_sUnlockTitle;
	protected String  m_sUnlockLine1;
	protected boolean m_bUnlockVerifyTwice;
	protected UnlockDialog.OnUnlockDialogResultListener m_cUnlockListener;
	protected UnlockDialog m_cUnlockDialog;
	protected UnlockDialog m_cUnlockPrivateDialog;
	protected PasswordDialog m_cPasswordUnlockDialog;

	/**
	 * Set once shutdown of the activity has begun, so later steps can avoid starting new work.
	 */
	protected boolean m_bFinishing; // If we are shutting down the activity
	
	protected String  m_sTextInputTitle;
	protected String  m_sTextInputMessage;
	protected String  m_sTextInputInput;
	protected String  m_sTextInputOther;
	protected String  m_sTextInputMessageSpinner;
	protected ArrayList<GenericOptionList.GenericOption> m_listTextInputSpinner;
	protected GenericOptionList.GenericOption m_cTextInputSpinnerDefaultItem;
	protected TextInputDialog.OnTextInputListener m_listenerTextInput;
	
	protected int m_iCategoryClickedPosition;
	
	protected boolean m_bDBRequired;
	protected ClSqlDatabase.OpenDatabaseResult m_eInitializeResult;
	
	protected boolean m_bUseOptionsMenu;
	
	protected Location m_cCurrentLocation;
	
	protected String  m_sPromptWithCheckboxText;
	protected DialogYesNoWithCheckbox.OnDialogResult m_cPromptWithCheckboxCallback;

	protected ShowAlarmPickerCallback m_cShowAlarmPickerCallback;
	
	protected LocationPickerDialog.LocationPickerDialogListener m_cLocationPickerDialogListener;
	protected LocationPickerDialog.LocationInfo m_cLocationPickerDialogInfo;
	protected int m_iLocationPickerRequestCode;
	protected boolean m_bLocationPickerShowCompany;
	
	protected FileBrowserDialog.OnFileBrowserDialogResult   m_cFileBrowserDialogListener;
	protected String                                        m_sFileBrowserDialogPath;
	protected OnGetFileListener m_cGetFileListener;
	protected View m_viewGetFileListenerSource;
	protected String  m_sGetFileCameraPictureName;
	protected String  m_sGetFileCameraPictureNameShared;
	protected Attachment.AttachmentInfo m_attachmentInfoSaved;
	
	protected boolean m_bLaunchTTSOnLaunch;
	
	protected String    m_sCategoryFilter;
	
	// For receiving a result when we launch an AddLink result
	protected AddLinkCallback m_AddLinkCallback;
	
	protected int m_iInterfaceVersionOldValue;
	
	/**
	 * Blank finals like the dialog ids: each constructor has to assign every one of them exactly
	 * once.
	 */
	protected final int MULTISELECT_DELETE;
	protected final int MULTISELECT_ADD_CATEGORY;
	protected final int MULTISELECT_SET_CATEGORY;
	
	protected boolean m_bMultiSelectMode; // Set to true when we are in multi-select mode
	protected int     m_iMultiSelectOptionAddCategory;
	/**
	 * Keyed and valued by Object, so whether two entries count as the same item depends on the
	 * equals and hashCode of the objects put in.
	 */
	private   HashMap<Object, Object> m_mapListSelected;
	
	/**
	 * Keyed by PermissionInfo.CallbackID. A second entry under the same id replaces the first, and
	 * the earlier request's runnables are lost.
	 */
	private HashMap<Integer, PermissionInfo> m_hashPermissionCallbacks;

	/**
	 * Inner-class instance, so while registered it keeps this activity reachable.
	 */
	private CloudSyncCallback m_cCloudCallback;
	/**
	 * Non-static inner class, so each instance holds a reference to its activity and reads that
	 * activity's TAG.
	 */
	public class CloudSyncCallback implements CloudSync.Callback
	{
		@Override
		public void onStage(int CurrentStage, int TotalStages)
		{
			try
			{
				// Any exception from onCloudSyncStage is caught and logged here, so it never
				// reaches the CloudSync code that called onStage.
				onCloudSyncStage(CurrentStage, TotalStages);
			}
			catch(Exception e)
			{
				Log.e(TAG, "CloudSyncCallback.onStage()", e);
			}
		}

		/**
		 * Completion is ignored by this callback; only stage progress is passed on to the
		 * activity.
		 */
		@Override
		public void onComplete() {}
	}

	private CloudSyncService.CloudSyncServiceCallback m_cCloudSyncServiceCallback;

	private CategorySelectDialogCallback m_categorySelectDialogCallback;

	private String m_sCategorySelectDialogSelectedCategories;

	private int m_iUIModeOld;
	private Runnable m_runnablePersistentStorage;
	
	/**
	 *  Used for callbacks from biometric prompt.
	 */
	public interface BiometricCallback
	{
		public void onSuccess(BiometricPrompt.CryptoObject Crypto);
		public void onNegativeButton();
		public void onFail();
	}
	/**
	 * Only one biometric callback is held at a time. Storing a new one drops the reference to the
	 * previous one.
	 */
	private BiometricCallback LastBiometricCallback;

	private GestureDetector m_cGestureSideMenuDetector;

	protected float m_fDensity;
	
	/**
	 * Holds BuildInternalInfo entries, one per build request.
	 */
	private ArrayList<BuildInternalInfo> m_buildInternalQueue;
	
	private boolean m_bShowingPersistantStoragePrompt;

	private boolean m_bInitializedTimeZonePrompt;
}
