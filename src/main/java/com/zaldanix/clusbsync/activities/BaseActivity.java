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
import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.biometric.BiometricManager;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.documentfile.provider.DocumentFile;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.DejaLinkApp;
import com.zaldanix.clusbsync.Icons;
import com.zaldanix.clusbsync.PlanPlusSyncService;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.SearchProvider;
import com.zaldanix.clusbsync.TimeZoneChangedReceiver;
import com.zaldanix.clusbsync.VoiceCommand;
import com.zaldanix.clusbsync.WidgetHelper;
import com.zaldanix.clusbsync.WidgetTodaySmall;
import com.zaldanix.clusbsync.activities.categories.CategoryListActivity;
import com.zaldanix.clusbsync.activities.contacts.ContactViewActivity;
import com.zaldanix.clusbsync.activities.events.EventActivity;
import com.zaldanix.clusbsync.activities.events.EventsMonthViewActivity;
import com.zaldanix.clusbsync.activities.events.EventsWeekViewActivity;
import com.zaldanix.clusbsync.activities.events.EventsYearActivity;
import com.zaldanix.clusbsync.activities.history.HistoryEditActivity;
import com.zaldanix.clusbsync.activities.memos.MemoActivity;
import com.zaldanix.clusbsync.activities.other.GoogleMapActivity;
import com.zaldanix.clusbsync.activities.other.ImageActivity;
import com.zaldanix.clusbsync.activities.other.SearchableActivity;
import com.zaldanix.clusbsync.activities.other.TransparentActivity;
import com.zaldanix.clusbsync.activities.settings.AboutActivity;
import com.zaldanix.clusbsync.activities.settings.CloudSettingsActivity;
import com.zaldanix.clusbsync.activities.tasks.TaskActivity;
import com.zaldanix.clusbsync.controls.AttachmentListControl;
import com.zaldanix.clusbsync.controls.CardLinearLayout;
import com.zaldanix.clusbsync.controls.CardTextView;
import com.zaldanix.clusbsync.controls.CategoryLineView;
import com.zaldanix.clusbsync.controls.FontBoldTypefaceSpan;
import com.zaldanix.clusbsync.controls.SideMenuView;
import com.zaldanix.clusbsync.controls.SideSearchView;
import com.zaldanix.clusbsync.controls.UnlockControl;
import com.zaldanix.clusbsync.database.AlarmDatabase;
import com.zaldanix.clusbsync.database.Attachment.AttachmentInfo;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.History;
import com.zaldanix.clusbsync.database.Memos;
import com.zaldanix.clusbsync.database.Tasks;
import com.zaldanix.clusbsync.dialogs.CategoryAddEditDeleteDialog;
import com.zaldanix.clusbsync.dialogs.ClxDatePickerDialog;
import com.zaldanix.clusbsync.dialogs.ClxDateTimePickerDialog;
import com.zaldanix.clusbsync.dialogs.DialogTTS;
import com.zaldanix.clusbsync.dialogs.DialogTimeZoneSelection;
import com.zaldanix.clusbsync.dialogs.GenericOptionList.GenericOption;
import com.zaldanix.clusbsync.dialogs.GenericUrlDialog;
import com.zaldanix.clusbsync.dialogs.InvalidDBDialog;
import com.zaldanix.clusbsync.dialogs.LocationAddressDialog;
import com.zaldanix.clusbsync.helpers.BackupHelper;
import com.zaldanix.clusbsync.helpers.BiometricHelper;
import com.zaldanix.clusbsync.helpers.GpsHelper.GpsLocation;
import com.zaldanix.clusbsync.helpers.GpsHelper;
import com.zaldanix.clusbsync.helpers.HtmlHelper;
import com.zaldanix.clusbsync.helpers.PhoneLinkify;
import com.zaldanix.clusbsync.helpers.PlacesAutocomplete.PlacesEntry;
import com.zaldanix.clusbsync.helpers.PlacesAutocomplete;
import com.zaldanix.clusbsync.helpers.SpeechRecognition;
import com.zaldanix.clusbsync.helpers.TimeZoneEntry;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.options.DisplaySize;
import com.zaldanix.clusbsync.sync.AndroidSyncService;
import com.zaldanix.clusbsync.sync.CalendarSync;
import com.zaldanix.clusbsync.sync.WifiSync;
import com.zaldanix.clusbsync.sync.WifiSyncService;
import com.zaldanix.clusbsync.sync.WirelessSyncService;
import com.zaldanix.clusbsync.sync.XMPPClient;
import com.zaldanix.ppp.Inet;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import org.json.JSONArray;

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
    /**
     * The dialog IDs form one consecutive block from 5889000 to 5889021. A new ID should continue
     * the block so it does not collide with an existing one.
     */
    protected final int DIALOG_ALTERNATECONTEXTMENU	= 5889000;
    protected final int DIALOG_CATEGORY             = 5889001;
    protected final int DIALOG_PASSWORD_VERIFY 		= 5889002;
    protected final int DIALOG_GENERIC_PROGRESS		= 5889003;
    protected final int DIALOG_GENERIC_SELECTION	= 5889004;
    protected final int DIALOG_DATEPICKER 			= 5889005;
    protected final int DIALOG_CLXDATEPICKER 		= 5889006;
    protected final int DIALOG_CLXDATETIMEPICKER    = 5889007;
    protected final int DIALOG_CATEGORY_FILTER      = 5889008;
    protected final int DIALOG_GENERIC_URL			= 5889009;
    protected final int DIALOG_GENERIC_PROGRESS_BAR	= 5889010;
    protected final int DIALOG_ENCRYPTION_PASSWORD 	= 5889011;
    protected final int DIALOG_UNLOCK_DB 		 	= 5889012;
    protected final int DIALOG_TEXT_INPUT		    = 5889013;
    protected final int DIALOG_UNLOCK_PRIVACY       = 5889014;
    protected final int DIALOG_CATEGORY_ADDEDITDELETE = 5889015;
    protected final int DIALOG_INVALID_DB	        = 5889016;
    protected final int DIALOG_PROMPT_WITH_CHECKBOX = 5889017;
    protected final int DIALOG_LOCATION_PICKER      = 5889018;
    protected final int DIALOG_FILE_BROWSER         = 5889019;
    protected final int DIALOG_LOCATION_ADDRESS     = 5889020;
    protected final int DIALOG_TTS                  = 5889021;
	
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
    /**
     * Source of request codes for requestPermission; it only grows while this activity lives.
     */
    private   int                      m_iPermissionCallbackID      = 0;
	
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
    protected ArrayList<GenericOptionList.GenericOption> m_arrayAlternateContextItems = null;
    public int m_iContextMenuID                 = 0;
    /**
     * -1 means no context record or position has been chosen yet.
     */
    protected long m_lContextRecordID           = -1;
    protected int m_iContextRecordPosition      = -1;
    protected long m_lLastContextRecordID       = -1;
    protected int m_iLastContextRecordPosition  = -1;
    protected boolean m_bContextMenuVisible = false;

	public int m_iThemeID = 0;
	/**
	 * Class object only; no instance is created by holding it.
	 */
    protected Class<? extends Activity> m_cThemeClass   = null;
    protected int m_iDisplaySizeID              = 0;
	
	/**
	 * Static, so the value outlives any single activity instance and is shared by all of them.
	 */
	protected static long nextVerifyWifiSyncIPCheck = 0;
    protected Hashtable<String, ClSqlDatabase.CategoryInfo> m_hashCategoryInfo = null;
    protected ArrayList<ClSqlDatabase.CategoryInfo> m_cCategoryInfoArray = null;
    protected int m_iCategoryButtonViewParentID = 0;
    protected String m_sCategories = null;
    protected boolean m_bMaskPrivate = false;
    protected boolean m_bHidePrivate = false;
    protected boolean m_bShowPrivateDialog = false;
    protected int m_iLinkingLayoutID = 0;
    protected int m_iLinkingAddButtonID = 0;
    protected boolean m_bLinkingViewMode = false;
    protected int m_iCategoryLayoutID = 0;
    protected int m_iCategoryAddButtonID = 0;
    protected boolean m_bCategoryViewMode = false;
	
	/**
	 * Called through ProgressCancelCallback.onCancel; may be null when the progress bar offers no
	 * cancel handling.
	 */
    protected ProgressCancelCallback m_cProgressBarCancelListener = null;
	public interface ProgressCancelCallback
	{
		public void onCancel();
	}
    protected boolean m_bGenericProgressIndeterminate = false;
    protected ProgressDialog m_dlgGenericProgress = null;
    protected ClxProgressDialog m_dlgGenericProgressBar = null;
    // Building the internal table
    protected Thread   m_threadBuildInternalTableDB = null;
    protected long     m_lBuildStartRange = 0;
    protected long     m_lBuildEndRange = 0;
    protected long     m_lBuildTimeIncrement = 0;
    protected int      m_iBuildMinimumInstances = 0;
    protected int      m_iBuildRecursiveCount = 0;
	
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
    protected View.OnCreateContextMenuListener m_cContextMenuListener = null;
    // Selection dialog (category filter, etc)
    protected GenericOptionList m_cGenericSelectionDlg = null;
    protected boolean m_bGenericSelectionAllowMultiple = false;
    protected SelectionDlgCallback m_cCallbackSelectionDlg = null;
    protected Object [] m_oSelectionDlgOptions = null;
    protected boolean [] m_bGenericSelectionSelected = null;
    protected String m_sGenericSelectionMessagePrompt = null;
    protected Handler m_handler = null;
    public boolean m_bActiveActivity = false;
    protected PowerManager.WakeLock m_cWakeLock = null;
	/**
	 * Kept together with m_cWakeLock; both belong to the same wake lock state.
	 */
    protected Object m_oWakeLockObj = new Object();
    protected boolean m_bLaunchedFromShortcut = false;   // This activity was launched from a shortcut.
    protected boolean m_bUserPressedBack = false;        // User pressed back
    protected boolean m_bStartingActivity = false;    // user went from one activity to another
    // Editing Date picker callback
    protected DatePickerDialogCallback m_cDatePickerCallback = null;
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
    protected long m_lDatePickerDefaultDate = 0;                    // Default date to use for showing the datepicker
    protected boolean m_bDatePickerShowNoDueDate    = false;        // The datepicker has a no due date option
    protected boolean m_bDatePickerShowTaskDots     = false;        // Show the task dot indicator
    // Parameters to locate view overlay parent
    protected int m_iViewParentID                       = 0;
    protected int m_iContextViewID                      = 0;
	/**
	 * Set while state is being restored, so code that runs during restore can skip work that a
	 * fresh start would do.
	 */
    protected boolean m_bRestoringState                 = false; // true while the saved state is being restored
    protected boolean m_bResumingFromRestore            = false; // true once restoring the saved state has finished
    protected Activity m_cActivityParent                = null;
    protected ViewGroup m_cViewGroupParent              = null;
    protected long m_lViewRecordId                      = 0;
    // Support for tablets
    protected Activity              m_cTabletActivity = null;
    protected int                   m_iTabletRecordType = 0;
	protected boolean   m_bInTabletMode;

	protected static final String STATE_TABLET_ACTIVITY    = "stateTabletActivity";
	/**
	 * Bundle keys for the saved instance state. Changing a key means state saved under the old key
	 * will not be found on restore.
	 */
	protected static final String STATE_TABLET_RECORDTYPE     = "stateTabletRecordType";
	protected static final String STATE_TABLET_VIEWID      = "stateTabletViewId";
    // Color Schemes
    protected Spinner               m_spScheme      = null;
    // Sort Orders
    protected GenericOptionList.GenericOption [] m_cSortOrderOpts = null;
    protected int                   m_iSelectedSortOrderOptionsIndex = 0;
    protected GenericOptionList.GenericOption [] m_cSortByOpts = null;
    /**
     * -1 means no sort-by option is selected. The secondary index is set to the same -1 in the
     * constructor.
     */
    protected int                   m_iSelectedSortByOptionsIndex = -1;
    // Secondary sort orders
    protected GenericOptionList.GenericOption[] m_cSortOrderOpts2 = null;
    protected int                   m_iSelectedSortOrderOptionsIndex2 = 0;
    protected GenericOptionList.GenericOption[] m_cSortByOpts2 = null;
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
	 * Blank finals: each constructor has to assign every one of them exactly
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

    /**
     * Puts every shared field into its "nothing chosen" state. Indexes use -1 and references use
     * null, before onCreate runs.
     */
    public BaseActivity ()
    {
        super();

        m_iSelectedSortByOptionsIndex2 = -1;

        // Font Sizes
        m_cFontOpts = null;
        m_iDisplaySizeMiscFlag = 0;
        m_iThemeMiscFlag = 0;

        // Language/locale
        m_sLanguageCode = null;
        m_sLanguageCountry = null;

        m_lGroupBy = 0;
        m_lGroupBySortOrder = 0;
        m_cGroupBy = null;
        m_cGroupByOrder = null;

        m_bInitializedListView = false;
        m_cListAdapter = null;
        m_cExpandableListAdapter = null;
        m_iGroupPos = -1;

        m_bLaunchedFromSearch = false;

        m_cShakeReceiver = null;
        m_lActivityStart = 0;

        m_cCalendarRefreshReceiver = null;
        m_cSmsMmsReceiver = null;

        // No Category name
        m_sNoCategoryName = null;

        // Generic External URL dialog
        m_sGenericUrlMessage1 = null;
        m_sGenericUrlMessage2 = null;
        m_sGenericUrlURL = null;
        m_sGenericUrlTitle = null;

        m_sButtonText1 = null;
        m_sButtonText2 = null;

        m_cButtonListener1 = null;
        m_cButtonListener2 = null;

        // Private
        m_iPrivateAction = PRIVATE_ACTION_NONE;
        m_lPrivateID = -1;
        m_iPrivateIndex = -1;

        // Font ID (used for font resize listeners)
        m_lFontID = 5;

        // Misc
        m_bClosingForEncryptionReload = false;
        m_lLastDbOpenedTime = 0;
        m_sUnlockTitle = null;
        m_sUnlockLine1 = null;
        m_bUnlockVerifyTwice = false;
        m_cUnlockListener = null;

        m_cUnlockDialog = null;
        m_cUnlockPrivateDialog = null;
        m_cPasswordUnlockDialog = null;

        m_bFinishing = false;

        m_sTextInputTitle = null;
        m_sTextInputMessage = null;
        m_sTextInputInput = null;
        m_sTextInputOther = null;
        m_sTextInputMessageSpinner = null;
        m_listTextInputSpinner = null;
        m_cTextInputSpinnerDefaultItem = null;

        m_listenerTextInput = null;

        m_iCategoryClickedPosition = -1;

        m_bDBRequired = true;

        m_bUseOptionsMenu = false;

        m_cCurrentLocation = null;

        // Generic prompt with a checkbox ("don't show again")
        m_sPromptWithCheckboxText = null;
        m_cPromptWithCheckboxCallback = null;

        m_cShowAlarmPickerCallback = null;

        m_iSideMenuColor = 0;
        m_bUseSideMenu = true;
        m_bUseSideSearch = false;

        m_cLocationPickerDialogListener = null;
        m_cLocationPickerDialogInfo = null;
        m_iLocationPickerRequestCode = 0;

        m_bLocationPickerShowCompany = true;

        // FILE BROWSER
        m_cFileBrowserDialogListener = null;
        m_sFileBrowserDialogPath = null;

        // Get File from camera, or from a list
        m_cGetFileListener = null;
        m_viewGetFileListenerSource = null;
        m_sGetFileCameraPictureName = null;
        m_sGetFileCameraPictureNameShared = null;
        m_attachmentInfoSaved = null;

        // Handle TTS Playing
        m_bLaunchTTSOnLaunch = false;

        // Category Filter
        m_sCategoryFilter = null;

        // current tablet mode
        m_bInTabletMode = false;

        m_AddLinkCallback = null;

        m_iInterfaceVersionOldValue = -1;

        m_bMultiSelectMode = false;
        MULTISELECT_DELETE = 1;
        MULTISELECT_ADD_CATEGORY = 2;
        MULTISELECT_SET_CATEGORY = 3;
        // This must follow the constant assignments above. Before them the constants still hold
        // their default 0, and this field would copy that 0.
        m_iMultiSelectOptionAddCategory = MULTISELECT_ADD_CATEGORY;
        m_mapListSelected = null;

        // The permission callback map is created here and is never null for the life of the
        // instance.
        m_hashPermissionCallbacks = new HashMap<>();

        m_sFilter = null;

        m_cCloudCallback = new CloudSyncCallback();
        m_cCloudSyncServiceCallback = new CloudSyncServiceCallback();

        // The result stays UnknownError until onCreate sets it, so reading it before onCreate
        // shows a failure.
        m_eInitializeResult = ClSqlDatabase.OpenDatabaseResult.UnknownError;

        m_categorySelectDialogCallback = null;
        m_sCategorySelectDialogSelectedCategories = null;

        // Night mode
        m_iUIModeOld = -1;

        m_runnablePersistentStorage = null;

        LastBiometricCallback = null;

        m_cGestureSideMenuDetector = null;

        m_buildInternalQueue = new ArrayList<>();

        m_fDensity = 0;

        m_bShowingPersistantStoragePrompt = false;
        m_bInitializedTimeZonePrompt = false;

        // getClass() gives the runtime subclass, so for a subclass named Foo the tag becomes
        // "BaseActivity:Foo".
        TAG += ":" + this.getClass().getSimpleName();
    }

    /**
     * All failures are caught. Any failure turns on logging so the problem gets recorded, and the
     * activity is left partly set up rather than crashing.
     */
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        try
        {
            try
            {
                // This is reset on every create, so a previous close for an encryption reload does
                // not affect this instance.
                m_bClosingForEncryptionReload = false;

                // Store the density of the device
                DisplayMetrics displayMetrics = App.getDisplayMetrics(getContext());
                // If no display metrics are returned, m_fDensity keeps its constructor value of 0.
                if (displayMetrics != null)
                    m_fDensity = displayMetrics.density;

                // The handler must exist before the later posts for search, add and insets. If
                // setup above throws before this line, m_handler stays null and those posts fail
                // into the outer catch.
                m_handler = new BaseHandler(this);

                // Verify the encryption password
                verifyEncryptionPassword();

                Log.d(TAG, "onCreate() " + getClass().getName());
                if (getIntent() != null)
                    Log.logIntent(getIntent(), "BaseActivity.onCreate()");
                else
                    Log.d(TAG, "onCreate() getIntent() is null");

                // App.initialize runs only when the shared database is not open yet. Otherwise the
                // existing database counts as a success.
                if (App.DB == null)
                    m_eInitializeResult = App.initialize(this);
                else
                    m_eInitializeResult = ClSqlDatabase.OpenDatabaseResult.Success;

                // A subclass may set m_cThemeClass before this point; otherwise the activity's own
                // runtime class is used.
                if (m_cThemeClass == null)
                    m_cThemeClass = getClass();

                // Load font sizes/colors
                Log.d(TAG, "Loading font sizes/theme/colors");
                // m_iDisplaySizeMiscFlag is still 0 here unless a subclass constructor changed it.
                m_iDisplaySizeID = DejaLink.loadDisplaySize(this, m_iDisplaySizeMiscFlag);
                Log.d(TAG, "DisplaySize: " + DisplaySize.getLogName(m_iDisplaySizeID));

                m_iThemeID = calculateThemeID();
                m_iSideMenuColor = (int) App.getPrefLong(getContext(), "sideMenuColor", 0);

                m_bUseSideSearch = App.isPlanPlus(getContext());

                m_iInterfaceVersionOldValue = App.getInterfaceVersion(getContext());
                loadCategoryFilter();

                // Load font ID
                m_lFontID = App.getPrefLong(getContext(), "font", 5);

                // A theme is applied only when calculateThemeID returned a non-zero ID and the
                // subclass allows themes. The shared colors are then rechecked against that theme.
                if (m_iThemeID != 0 && useTheme())
                {
                    setTheme(m_iThemeID);

                    // Reload the standard colors based on the theme
                    if (App.Colors != null)
                        App.Colors.verifyTheme(getContext(), m_iThemeID);
                }

                Log.d(TAG, "Finished with pre super.onCreate() logic");
            }
            catch(Exception e)
            {
                Log.e(TAG, "onCreate() before super.onCreate()", e);
            }

            // super.onCreate always runs, even when the setup above threw, because that inner
            // catch only logs. The theme must already be set by this point, since Android applies
            // it to the window here.
            super.onCreate(savedInstanceState);
            Intent intent = getIntent();

            // This is recomputed on every create, so a flag from an earlier launch does not carry
            // over.
            m_bLaunchedFromSearch = false;
            if (intent != null && intent.getBooleanExtra("extraLaunchedFromSearch", false) == true)
            {
                m_bLaunchedFromSearch = true;
            }

            verifyPrivate(true);

            m_cContextMenuListener = new View.OnCreateContextMenuListener()
            {
                @Override
                public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
                {
                    getMenuInflater().inflate(m_iContextMenuID, menu);

                    AdapterView.AdapterContextMenuInfo info = null;
                    ExpandableListView.ExpandableListContextMenuInfo infoEx = null;

                    // The cast follows isExpandableListView(). If a subclass reports the wrong
                    // list type, the cast throws ClassCastException inside the menu callback.
                    if (isExpandableListView())
                        infoEx = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
                    else
                        info = (AdapterView.AdapterContextMenuInfo) menuInfo;

                    // If neither info object is set, the previous context record ID and position
                    // are left unchanged.
                    if (info != null)
                    {
                        m_lContextRecordID = info.id;
                        m_iContextRecordPosition = info.position;
                    }
                    else if (infoEx != null)
                    {
                        m_lContextRecordID = infoEx.id;
                        // For an expandable list the group comes from the packed position.
                        // getPackedPositionChild returns -1 when a group row, not a child, was
                        // long-pressed.
                        m_iGroupPos = ExpandableListView.getPackedPositionGroup(infoEx.packedPosition);
                        m_iContextRecordPosition = ExpandableListView.getPackedPositionChild(infoEx.packedPosition);
                    }

                    // Adjust the context menu on a case by case basis.
                    adjustContextMenu(menu, menuInfo);

                    // Instead of displaying the menu, do we want to display an AlertList?
                    displayAlternateContextMenu(menu);

                    // The menu is always cleared after displayAlternateContextMenu has read it.
                    // This way the inflated items only feed the alternate list and are never kept
                    // in the system menu.
                    menu.clear();
                }
            };

            if (getIntent() != null)
            {
                m_bLaunchedFromShortcut = getIntent().getBooleanExtra("extraLaunchedFromShortcut", false);

                // Make sure the device wakes up
                if (getIntent().getBooleanExtra("extraWakeDevice", false))
                    wakeDevice();
            }

            // Apply the language
            setLanguage();

            // Open the alarm database file if we aren't already open.
            if (App.AlarmDB == null)
            {
                // The alarm database is shared through App and opened only once. On an open
                // failure it is reset to null, so the next activity to be created tries again.
                App.AlarmDB = new AlarmDatabase(getContext());

                // Make sure the alarm database was opened
                if (App.AlarmDB.openDatabase() == false)
                    App.AlarmDB = null;
            }

            if (showSearchOnLaunch())
            {
                // Posting defers onShowSearch until after onCreate returns, so a subclass can
                // finish its own onCreate and layout first.
                m_handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onShowSearch();
                    }
                });
            }

            // The activity was relaunched after the encryption password was changed
            if (intent != null && intent.getBooleanExtra("extraEncryptionRestarted", false) == true)
            {
                onEncryptionRestartedActivity();
            }

            initializeGestureSideMenuListener();

            if (showAddOnLaunch())
            {
                // The launch-add extra is removed before the add runs, so later checks of this
                // intent no longer see it. The intent reread here is also the one tested for
                // extraLaunchTTS below.
                intent = getIntent();
                if (intent != null)
                {
                    if (intent.hasExtra("extraLaunchAdd"))
                        intent.removeExtra("extraLaunchAdd");
                }

                // Like the search post, onAdd is deferred until the subclass has finished creating
                // its views.
                m_handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onAdd();
                    }
                });
            }

            // Launch TTS for text highlighting
            if (intent != null && intent.getBooleanExtra("extraLaunchTTS", false) == true)
            {
                // This only sets a flag here; text-to-speech is started later from it.
                m_bLaunchTTSOnLaunch = true;
            }

            // See if we are in tablet mode
            m_bInTabletMode = DejaLink.isTabletMode(getContext());

            // If we have edge to edge support in our theme then call setInsets for the main layout.
            if (App.isEdgeToEdge())
            {
                // setInsets is posted so it runs after the subclass has set its main layout.
                m_handler.post(new Runnable()
                {
                    @Override
                    public void run() {
                        setInsets();
                    }
                });
            }

            Log.d(TAG, "onCreate() completed");
        }
        catch(Exception e)
        {
            // turn on logging to record the problem
            App.enableLogging(true);
            Log.e(TAG, "onCreate()", e);
        }
    }

    /***********************************************************************************************
     * getFontSizes - Creates the font size hotlist options.
     * @return the font size options
     **********************************************************************************************/
    protected GenericOptionList.GenericOption [] getFontSizes()
    {
        if (m_cFontOpts == null)
        {
            m_cFontOpts = new GenericOptionList.GenericOption[3];
            m_cFontOpts[0] = new GenericOptionList.GenericOption(DisplaySize.DISPLAYSIZE_DELIGHTFUL, DisplaySize.getDisplaySizeName(getContext(), DisplaySize.DISPLAYSIZE_DELIGHTFUL));
            m_cFontOpts[1] = new GenericOptionList.GenericOption(DisplaySize.DISPLAYSIZE_BUSINESS, DisplaySize.getDisplaySizeName(getContext(), DisplaySize.DISPLAYSIZE_BUSINESS));
            m_cFontOpts[2] = new GenericOptionList.GenericOption(DisplaySize.DISPLAYSIZE_TYPEA, DisplaySize.getDisplaySizeName(getContext(), DisplaySize.DISPLAYSIZE_TYPEA));
        }

        return m_cFontOpts;
    }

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

	        // The background build gets up to 500 ms to finish before it is interrupted and let go.
	        if (m_threadBuildInternalTableDB != null)
	        {
	            Log.d(TAG, "Joining with m_threadBuildInternalTableDB");
	            try {m_threadBuildInternalTableDB.join(500);} catch (Exception ex) {}
	            m_threadBuildInternalTableDB.interrupt();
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
    			dismissDialog(DIALOG_UNLOCK_DB);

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
						showDialog(DIALOG_INVALID_DB);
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

	@Override
	protected Dialog onCreateDialog(int iID) {
		// Dialogs returned by super take precedence; the switch runs only when super returns null,
		// and an unknown ID falls through and returns null.
		Dialog dlg = super.onCreateDialog(iID);
		
		if ( dlg == null ) {
			switch( iID ) {
			case DIALOG_CATEGORY_FILTER:
				// Category data loads on first use; a null m_hashCategoryInfo marks it as not
				// loaded.
				if ( m_hashCategoryInfo == null) {
					initializeCategoryInfoArray();
				}

				GenericOptionList cGenericFilter = new GenericOptionList(getContext(), null, getDialogTheme() );
				cGenericFilter.setMultiSelect(isCategoryFilterMultiSelect());
				cGenericFilter.setUnfiledAsSingle(false);
				cGenericFilter.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						if ( dialogInterface == null) return;
						
						try
						{
							GenericOptionList   cDlg = (GenericOptionList)dialogInterface;
							if ( cDlg != null && !cDlg.m_bCanceled && cDlg.m_oOptions != null) {
								if ( isCategoryFilterMultiSelect() == true ) {
									int     iCategories = m_cCategoryInfoArray.size();
									// Only options whose m_lID matches an entry in
									// m_cCategoryInfoArray can clear this flag, so an unchecked
									// option with no match still counts as showing all.
									boolean bShowAll = true;
									String  sCategories = "";
									ClSqlDatabase.CategoryInfo   cOption;
									
									for ( int iIndex = 0; iIndex < cDlg.m_oOptions.length; iIndex++ ) {
										cOption = (ClSqlDatabase.CategoryInfo)cDlg.m_oOptions[iIndex];

										for ( int iIndexArray = 0; iIndexArray < iCategories; iIndexArray++ ) {
											if ( m_cCategoryInfoArray.get(iIndexArray).m_lID == cOption.m_lID ) {
												if ( cOption.m_bChecked == true) {
													if ( cOption.m_iSpecialCode == 100 )
														sCategories += ";-";
													else
														sCategories += ";" + cOption.m_sName;
												} else bShowAll = false;

												// Only keep the checked state when no callback is waiting for the result
												if (m_categorySelectDialogCallback == null) {
													m_cCategoryInfoArray.get(iIndexArray).m_bChecked = cOption.m_bChecked;
												}
											}
										}
									}
									// Names are wrapped between separators, so with A and B
									// checked out of A, B and C the filter is ";A;B;"; the
									// code-100 entry is written as "-".
									if(sCategories.length()>0) sCategories += ";";

									// All categories checked or none selected: no filter
									if ( bShowAll == true || sCategories.length() == 0 )
										sCategories = "*";

									// Using the callback to tell us when and what the user has selected
									if (m_categorySelectDialogCallback != null) {
										m_categorySelectDialogCallback.onResult(sCategories);
									} else {
										onChangeCategoryFilter(sCategories);
									}
								} else {
									// Using the callback to tell us when and what the user has selected
									if (cDlg.m_oResult != null) {
										ClSqlDatabase.CategoryInfo cCategory = (ClSqlDatabase.CategoryInfo)cDlg.m_oResult;

										// Stays "*" (no filter) for the code-90 entry; code 100
										// gives ";-;" and any other entry gives ";Name;".
										String sCategories = "*"; 

										// Only keep the checked state when no callback is waiting for the result
										if (m_categorySelectDialogCallback == null) {
											for (ClSqlDatabase.CategoryInfo categoryInfo : m_cCategoryInfoArray) {
												// Matching is by identity or case-insensitive name,
												// so every entry with the chosen name is checked and
												// all others are cleared.
												if (categoryInfo == cCategory || categoryInfo.m_sName.equalsIgnoreCase(cCategory.m_sName)) {
													categoryInfo.m_bChecked = true;
												} else {
													categoryInfo.m_bChecked = false;
												}
											}
										}

										if (cCategory.m_iSpecialCode == 100) {
											sCategories = ";-;";
										} else if(cCategory.m_iSpecialCode != 90) { 
											sCategories = ";" + cCategory.m_sName + ";";
										}

										if (m_categorySelectDialogCallback != null) {
											m_categorySelectDialogCallback.onResult(sCategories);
										} else {
											onChangeCategoryFilter(sCategories);
										}
									}
								}
							}
						}
						catch (Exception ex)
						{
							Log.e(TAG, "onDismiss() DIALOG_CATEGORY_FILTER", ex);
						}
						
						// Set the callback to null
						m_categorySelectDialogCallback = null;
						// Like the callback cleared just above, this runs even after an exception,
						// so each callback serves one dismissal only and later filters go to
						// onChangeCategoryFilter.
						m_sCategorySelectDialogSelectedCategories = null;
					}
				});

				return cGenericFilter;

			case DIALOG_CATEGORY:
				if ( m_hashCategoryInfo == null) {
					initializeCategoryInfoArray();
				}
				GenericOptionList cDlgCategory = new GenericOptionList(getContext(), null, getDialogTheme() );
				cDlgCategory.setMultiSelect(true);
				cDlgCategory.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						if ( dialogInterface == null) return;
						
						GenericOptionList   cOptions = (GenericOptionList)dialogInterface;
						if ( cOptions != null && !cOptions.m_bCanceled ) {
							// Update the category of the records
							if ( cOptions.getMultiSelect() == true ) {
								int      iCategories = m_cCategoryInfoArray.size();
								String   sCategories = "";
								ClSqlDatabase.CategoryInfo   cOption;

								// Options are read by position up to the size of
								// m_cCategoryInfoArray, so the dialog must hold at least that many
								// CategoryInfo entries in the same order.
								for ( int iIndex = 0; iIndex < iCategories; iIndex++ ) {
									cOption = (ClSqlDatabase.CategoryInfo)cOptions.m_oOptions[iIndex];

									if ( cOption.m_bChecked == true && cOption.m_iSpecialCode != 100 ) {
										sCategories += ";" + cOption.m_sName;
									}
								}

								// With nothing checked the empty string is passed rather than ";",
								// and the code-100 entry never adds a name.
								if(sCategories != null && sCategories.length() > 0 )
									sCategories += ";";

								updateCategory(sCategories);
							} else {
								int    iFound = -1;
								if ( cOptions.m_oResult != null ) {
									ClSqlDatabase.CategoryInfo cCategory = (ClSqlDatabase.CategoryInfo)cOptions.m_oResult;
									int  iCount = m_cCategoryInfoArray.size();

									// Lookup is by m_lID; if nothing matches, updateCategory is
									// not called at all.
									for ( int iIndex = 0; iIndex < iCount; iIndex++ ) {
										if ( m_cCategoryInfoArray.get(iIndex).m_lID == cCategory.m_lID) {
											iFound = iIndex;
											break;
										}
									}

									if ( iFound >= 0) {
										ClSqlDatabase.CategoryInfo   cInfo = m_cCategoryInfoArray.get(iFound);
										// The code-100 entry clears the category by passing null.
										if ( cInfo.m_iSpecialCode == 100 ) {
											updateCategory(null);
										} else {
											updateCategory(cInfo.m_sName);
										}
									}
								}
							}
						}
					}
				});

				return cDlgCategory;

			case DIALOG_PASSWORD_VERIFY:
				Dialog  dlgPassword = new PasswordDialog(getContext(), false);

				dlgPassword.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						if ( dialogInterface == null ) return;
						
						PasswordDialog cDlg = (PasswordDialog)dialogInterface;
						String sPassword = cDlg.m_sPassword;
						if ( cDlg.m_bCanceled == false ) {
							if (sPassword == null) sPassword = "";
							String sMatchingPassword = App.getPrefStr("privatePassword", "");
							if (sMatchingPassword == null) sMatchingPassword = "";
	
							// A null entry and a missing preference are both compared as empty
							// strings.
							if ( sPassword.equals(sMatchingPassword) == true) {
								onPasswordVerified();
								// 0 marks the text password as the private-records unlock method;
								// the pattern dialog stores 1.
								App.setPrefLong(getContext(), "privacyUnlockMode", 0L);
							} else onPasswordFailed(sPassword);
						} else onPasswordCanceled();
					}
				});

				return dlgPassword;

			case DIALOG_ALTERNATECONTEXTMENU:
				Log.d(TAG, "onCreateDialog(DIALOG_ALTERNATECONTEXTMENU)");
				GenericOptionList cContextMenu = new GenericOptionList(getContext(), null, getDialogTheme() );
				cContextMenu.setSize(2);
				cContextMenu.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if ( dialog == null ) return;
						
						Log.d(TAG, "onDismiss(DIALOG_ALTERNATECONTEXTMENU)");
						GenericOptionList cDlg = null; 
						GenericOptionList.GenericOption     cOption = null;
						cDlg = (GenericOptionList)dialog;
						if ( cDlg != null && !cDlg.m_bCanceled ) {
							cOption = (GenericOptionList.GenericOption)cDlg.m_oResult; 
							if ( cOption != null ) onAlternateContextMenu((int)cOption.m_lID);
						}
						// The item list is dropped when the menu is canceled or an item is chosen;
						// a dismissal with neither keeps it.
						if ( ( cDlg != null && cDlg.m_bCanceled ) || cOption != null ) {
							m_arrayAlternateContextItems = null;
						}
						// Always reset, so m_iContextRecordPosition and m_lContextRecordID read -1
						// once the menu has closed.
						m_bContextMenuVisible = false;
						m_iContextRecordPosition = -1;
						m_lContextRecordID = -1;
					}
				});
				cContextMenu.m_iHapticModeOnShow = 0;
				cContextMenu.m_bShowSelected = false;
				cContextMenu.setOnShowListener(new GenericOptionList.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						Log.d(TAG, "onShow(DIALOG_ALTERNATECONTEXTMENU)");
						// Set on show rather than at creation, so the flag is true only while the
						// menu is on screen.
						m_bContextMenuVisible = true;
					}
				});
				return cContextMenu;

			case DIALOG_GENERIC_SELECTION:
				m_cGenericSelectionDlg = new GenericOptionList(getContext(), null, getDialogTheme() );
				m_cGenericSelectionDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						if ( dialogInterface == null) return;
						
						GenericOptionList   cDlg = (GenericOptionList)dialogInterface;

						ArrayList<Object> listSelectedOptions = new ArrayList<Object>();
						if ( !cDlg.m_bCanceled ) {
							boolean[]  bCheckedArray = null;
							
							if ( m_bGenericSelectionAllowMultiple == true) {
								GenericOptionList.GenericOption   cOption;

								int     iCount = cDlg.m_oOptions.length;
								bCheckedArray = new boolean[iCount]; 
								for ( int iIndex = 0; iIndex < iCount; iIndex++ ) {
									// m_bSelected, when present, takes priority over each option's
									// own m_bChecked.
									if ( cDlg.m_bSelected != null) {
										if ( cDlg.m_bSelected[iIndex] == true) {
											listSelectedOptions.add(cDlg.m_oOptions[iIndex]);
											bCheckedArray[iIndex] = true;
										} else bCheckedArray[iIndex] = false;
									} else {
										// Entries that are not GenericOption are skipped and stay
										// false in bCheckedArray.
										if ( !(cDlg.m_oOptions[iIndex] instanceof GenericOptionList.GenericOption) ) continue;
			
										cOption = (GenericOptionList.GenericOption)cDlg.m_oOptions[iIndex];
										bCheckedArray[iIndex] = cOption.m_bChecked;
										if ( cOption.m_bChecked == true ) listSelectedOptions.add(cDlg.m_oOptions[iIndex]);
									}
								}
							} else {
								if ( cDlg.m_oOptions != null ) {
									int    iCount = cDlg.m_oOptions.length;
									
									if ( cDlg.m_oResult != null ) listSelectedOptions.add(cDlg.m_oResult);

									// We do it this way incase there is any objects in the list that can not be compared with equals 
									bCheckedArray = new boolean[iCount]; 
									for ( int iIndex = 0; iIndex < iCount; iIndex++ ) {
										if ( cDlg.m_oOptions[iIndex] == cDlg.m_oResult ) bCheckedArray[iIndex] = true;
										else bCheckedArray[iIndex] = false;
									}
								}
							}

							// Find the position of the first selected item in the original options
							int  iInitiallyCheckedIndex = -1;
							// Comparison is by identity, so m_oSelectionDlgOptions must hold the
							// same objects given to the dialog; the index stays -1 when nothing
							// matches.
							if ( m_oSelectionDlgOptions != null && m_oSelectionDlgOptions.length > 0 ) {
								Object oFoundItem = null;
								if ( listSelectedOptions.size() > 0 ) oFoundItem = listSelectedOptions.get(0);
								int              iInitiallySelectedCount = m_oSelectionDlgOptions.length;
								for ( int iIndex = 0; iIndex < iInitiallySelectedCount; iIndex++ ) {
									if ( m_oSelectionDlgOptions[iIndex] == oFoundItem ) {
										iInitiallyCheckedIndex = iIndex;
										break;
									}
								}
							}

							if ( m_cCallbackSelectionDlg != null ) {
								// An empty single-select result counts as a cancel unless the
								// dialog was left with Back, which reports an empty result
								// instead; multi-select always reports a result, even an empty
								// one.
								if ( listSelectedOptions.size() == 0 && 
									 cDlg.m_bBackPressed == false &&
									 cDlg.getMultiSelect() == false) m_cCallbackSelectionDlg.onCancel();
								else m_cCallbackSelectionDlg.onResult(listSelectedOptions, bCheckedArray, iInitiallyCheckedIndex);
							}
						} else {
							if ( m_cCallbackSelectionDlg != null ) m_cCallbackSelectionDlg.onCancel();
						}
					}
				});

				return m_cGenericSelectionDlg;


			case DIALOG_DATEPICKER:
				Calendar c = Calendar.getInstance();

				// If the default time has been set then set it back, else use the current time
				if(m_lDatePickerDefaultDate != 0L) c.setTimeInMillis(m_lDatePickerDefaultDate);

				ClxDatePickerDialog cl_dlg = new ClxDatePickerDialog(getContext(), getDialogTheme(), m_bDatePickerShowNoDueDate );
				cl_dlg.setIncludeTaskDots(m_bDatePickerShowTaskDots);
				cl_dlg.setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener() {
					@Override
					public void onDateSelected(int year, int month, int day) {
						long  lDate = 0;
						// A year of 0 or less means no date and is reported as 0.
						if ( year > 0 ) {
							// A fresh Calendar keeps the current time of day, so the result
							// carries it; month is zero-based as Calendar.MONTH expects, matching
							// the value passed to initialize below.
							Calendar c = Calendar.getInstance();
							c.set(Calendar.YEAR, year);
							c.set(Calendar.MONTH, month);
							c.set(Calendar.DAY_OF_MONTH, day);
							
							lDate = c.getTimeInMillis();
						}
						
						if(m_cDatePickerCallback != null) m_cDatePickerCallback.onResult(lDate);
					}
				});
				cl_dlg.initialize( c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), m_bDatePickerShowNoDueDate );

				return cl_dlg;


			case DIALOG_CLXDATEPICKER:
				ClxDatePickerDialog cl_dlg2 = new ClxDatePickerDialog(getContext(), getDialogTheme());
				cl_dlg2.setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener() {
					@Override
					public void onDateSelected(int year, int month, int day) {
						Log.d(TAG, "onDateSelected(" + year + ", " + month + ", " + day + ")");
					}
				});
				return cl_dlg2;


			case DIALOG_CLXDATETIMEPICKER:
				ClxDateTimePickerDialog  cl_dlg3 = new ClxDateTimePickerDialog(getContext(), getDialogTheme());
				// The preference is stored as a long and defaults to 5.
				cl_dlg3.setTimeInterval((int)App.getPrefLong("timePickerInterval", 5));

				cl_dlg3.setOnDateTimeSelectedListener(new ClxDateTimePickerDialog.OnDateTimeSelectedListener() {
					@Override
					public void onDateTimeSelected(long lStartDate, long lEndDate, boolean bAllDay) {
						Log.d(TAG, "onDateTimeSelected(" + lStartDate + ", " + lEndDate + ", " + bAllDay + ")");
					}
				});
				return cl_dlg3;


			case DIALOG_GENERIC_URL:
				GenericUrlDialog cGenericUrlDialog = new GenericUrlDialog(getContext());
				if(m_sGenericUrlMessage1 != null && m_sGenericUrlMessage1.length() > 0) cGenericUrlDialog.add(2, m_sGenericUrlMessage1);
				if(m_sGenericUrlMessage2 != null && m_sGenericUrlMessage2.length() > 0) cGenericUrlDialog.add(2, m_sGenericUrlMessage2);
				// The link row needs both title and URL; the first button is always added, the
				// second only with non-empty text.
				if(m_sGenericUrlTitle != null && m_sGenericUrlURL != null) cGenericUrlDialog.add(3, m_sGenericUrlTitle, m_sGenericUrlURL);
				cGenericUrlDialog.addButton(4, m_sButtonText1, m_cButtonListener1 );
				if(m_sButtonText2 != null && m_sButtonText2.length() > 0) cGenericUrlDialog.addButton(4, m_sButtonText2, m_cButtonListener2 );

				cGenericUrlDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						// removeDialog drops the cached instance, so the next showDialog rebuilds
						// it from the current message, link and button fields.
						removeDialog(DIALOG_GENERIC_URL);
					}
				});

				return cGenericUrlDialog;


			case DIALOG_GENERIC_PROGRESS:
				m_dlgGenericProgress = new ProgressDialog(getContext(), m_bGenericProgressIndeterminate == false ? 1 : 0);
				// Horizontal style with a range of 0 to 100 applies only to determinate progress.
				if ( m_bGenericProgressIndeterminate == false ) m_dlgGenericProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				if ( m_bGenericProgressIndeterminate == false ) m_dlgGenericProgress.setMax(100);
				if ( m_bGenericProgressIndeterminate == false ) m_dlgGenericProgress.setIndeterminate(m_bGenericProgressIndeterminate);
				// Not cancelable, so only code can close it.
				m_dlgGenericProgress.setCancelable(false);
				m_dlgGenericProgress.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						// Removing and nulling lets the next show build a fresh dialog that
						// matches m_bGenericProgressIndeterminate.
						removeDialog(DIALOG_GENERIC_PROGRESS);
						m_dlgGenericProgress = null;
					}
				});

				return m_dlgGenericProgress;


			case DIALOG_GENERIC_PROGRESS_BAR:
				m_dlgGenericProgressBar = new ClxProgressDialog(getContext(), false, null);
				m_dlgGenericProgressBar.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						removeDialog(DIALOG_GENERIC_PROGRESS_BAR);
						m_dlgGenericProgressBar = null;

						// The cancel listener fires on every dismissal, not only when the user
						// cancels.
						if(m_cProgressBarCancelListener != null) m_cProgressBarCancelListener.onCancel();
					}
				});

				return m_dlgGenericProgressBar;


			case DIALOG_ENCRYPTION_PASSWORD:
				m_cPasswordUnlockDialog = new PasswordDialog(getContext(), false);

				m_cPasswordUnlockDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						if ( dialogInterface == null ) return;

						PasswordDialog cDlg = (PasswordDialog)dialogInterface;
						// Canceling or snoozing ends the activity; a password that fails to open
						// the database just closes the dialog with nothing stored.
						if ( cDlg.m_bCanceled || cDlg.m_bSnoozed ) {
							// If they cancel then exit the application
							finish();
						} else if (onAttemptToOpenEncryptedDB(cDlg.m_sPassword)) {
							// 0 marks the text password as the unlock method; the pattern dialog
							// stores 1.
							App.setLocalSetting(getContext(), "encryptionUnlockMode", 0L);
						}
					}
				});

				return m_cPasswordUnlockDialog;


			case DIALOG_UNLOCK_DB:
				m_cUnlockDialog = new UnlockDialog(getContext());

				m_cUnlockDialog.setUnlockTitle(getContext().getString(R.string.database_unlock));
				m_cUnlockDialog.setTextLine1(null);
				m_cUnlockDialog.setVerifyTwice(false);

				m_cUnlockDialog.setOnUnlockDialogResultListener(new UnlockDialog.OnUnlockDialogResultListener() {
					@Override
					public void onCancel() {
						// The activity is closed only while App.DB is still null.
						if (App.DB == null) finish();
					}

					@Override
					public boolean onVerify(UnlockControl.Point[] arrayPoints) {
						String sPassword = UnlockPointsToString(arrayPoints);
						boolean bResult = onAttemptToOpenEncryptedDB(sPassword);

						if (!bResult && m_cUnlockDialog != null) {
							m_cUnlockDialog.setTextLine1(getContext().getString(R.string.unlock_invalid_code));
						}

						// Stored after every attempt, whether or not the database opened.
						App.setLocalSetting(getContext(), "encryptionUnlockMode", 1L);

						return bResult;
					}
				});

				return m_cUnlockDialog;


			case DIALOG_UNLOCK_PRIVACY:
				m_cUnlockPrivateDialog = new UnlockDialog(getContext());

				m_cUnlockPrivateDialog.setUnlockTitle(getContext().getString(R.string.unlock_private_records));
				m_cUnlockPrivateDialog.setTextLine1(null);
				m_cUnlockPrivateDialog.setVerifyTwice(false);

				m_cUnlockPrivateDialog.setOnUnlockDialogResultListener(new UnlockDialog.OnUnlockDialogResultListener() {
					@Override
					public void onCancel() {
						onPasswordCanceled();
					}

					@Override
					public boolean onVerify(UnlockControl.Point[] arrayPoints) {
						String sPassword = UnlockPointsToString(arrayPoints);
						// The pattern string is compared with the same "privatePassword"
						// preference the text dialog uses.
						String sMatchingPassword = App.getPrefStr("privatePassword", "");
						if (sMatchingPassword == null) sMatchingPassword = "";

						if ( sMatchingPassword.equals(sPassword) == true) {
							onPasswordVerified();
							App.setPrefLong(getContext(), "privacyUnlockMode", 1L);
							return true;
						} else {
							onPasswordFailed(sPassword);
							return false;
						}
					}
				});

				return m_cUnlockPrivateDialog;


			case DIALOG_TEXT_INPUT:
				TextInputDialog cTextInputDlg = new TextInputDialog(getContext());
				cTextInputDlg.setTitle(m_sTextInputTitle);
				cTextInputDlg.setMessage(m_sTextInputMessage);
				cTextInputDlg.setInput(m_sTextInputInput);
				cTextInputDlg.setOther(m_sTextInputOther);
				cTextInputDlg.setOnTextInputResult(m_listenerTextInput);
				cTextInputDlg.setSpinner(m_sTextInputMessageSpinner, m_listTextInputSpinner, m_cTextInputSpinnerDefaultItem);
				// These fields are read only when the dialog is built here; this case never
				// removes it on dismiss.
				return cTextInputDlg;
				
			case DIALOG_CATEGORY_ADDEDITDELETE:
				CategoryAddEditDeleteDialog categoryDlg = new CategoryAddEditDeleteDialog(getContext(), m_iThemeID);

				// Add an on dismiss listener to handle the dialog being dismissed
				categoryDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialogInterface) {
						if(dialogInterface == null) return;

						try {
							CategoryAddEditDeleteDialog cDlg = (CategoryAddEditDeleteDialog)dialogInterface;

							// Result 1123 asks for a new category; any other result applies the
							// edited categories to the record at m_iCategoryClickedPosition.
							if (cDlg.getResult() != 1123) onChangeRecordCategories(m_iCategoryClickedPosition, cDlg.getCategories());
							if (cDlg.getResult() == 1123) onAddRecordCategory();
						} catch (Exception e) {
							Log.e(TAG, "CategoryAddEditDeleteDialog.onDismiss()", e);
						}
					}
				});

				return categoryDlg;
				
			case DIALOG_INVALID_DB:
				Dialog invalidDBDialog = new InvalidDBDialog(getContext());

				invalidDBDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						InvalidDBDialog dlg = (InvalidDBDialog)dialog;
						if(dlg != null) {
							// Exit and Unknown both end the app; any other result lets
							// initialization continue as Success.
							if (dlg.m_eDialogResult == InvalidDBDialog.InvalidDBDialogResult.Exit) onExitConfirmed();
							else if(dlg.m_eDialogResult == InvalidDBDialog.InvalidDBDialogResult.Unknown) onExitConfirmed();
							else m_eInitializeResult = ClSqlDatabase.OpenDatabaseResult.Success;
						}
					}
				});

				return invalidDBDialog;
			case DIALOG_PROMPT_WITH_CHECKBOX:
				return new DialogYesNoWithCheckbox(getContext());

			case DIALOG_LOCATION_PICKER:
				return new LocationPickerDialog(getContext(), m_iThemeID);

			case DIALOG_FILE_BROWSER:
				return new FileBrowserDialog(getContext(), getDialogTheme(m_iThemeID));

			case DIALOG_LOCATION_ADDRESS:
				return new LocationAddressDialog(getContext(), m_iThemeID);
				
			case DIALOG_TTS:
				DialogTTS dTTS = new DialogTTS(getContext(), m_iThemeID);
				dTTS.setTTSHelper(App.m_cTTSHelper);
				dTTS.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						// Cleared on any dismissal of the TTS dialog.
						m_bLaunchTTSOnLaunch = false;
					}
				});
				return dTTS;
			}
		}

		return dlg;
	}

	/**
	 * Dialogs shown with showDialog are created once and reused, and this runs before every
	 * showing. Each case therefore reloads its dialog from the member fields set just before
	 * showDialog(id).
	 */
	@Override
	protected void onPrepareDialog(int iId, Dialog dialog)
	{
		// Tablet sub screens skip the default dialog preparation
		if (isTabletSubScreen() == false)
			super.onPrepareDialog(iId, dialog);
		
		ClSqlDatabase.CategoryInfo cAll = null;
		
		switch (iId)
		{
			case DIALOG_ALTERNATECONTEXTMENU : // Alternate context menu
			{
				Log.d(TAG, "onPrepareDialog(DIALOG_ALTERNATECONTEXTMENU)");
				
				GenericOptionList lstMenu = (GenericOptionList)dialog;
				
				// Clear the cancel flag so a cancel from the previous showing does not carry over.
				lstMenu.m_bCanceled = false;
				
				if (m_arrayAlternateContextItems != null)
				{
					GenericOptionList.GenericOption[] options = new GenericOptionList.GenericOption[m_arrayAlternateContextItems.size()];
					
					options = m_arrayAlternateContextItems.toArray(options);
					lstMenu.updateOptions(options);
				}
				
				// Haptic feedback on show only when opened for a record
				if (m_iContextRecordPosition >= 0)
					lstMenu.m_iHapticModeOnShow = 0;
				else
					lstMenu.m_iHapticModeOnShow = -1;
				break;
			}
			case DIALOG_CATEGORY : // Category list
			{
				GenericOptionList lstMenu = (GenericOptionList)dialog;
				
				// Reload the categories before copying; m_cCategoryInfoArray must be non-null
				// after this call.
				updateCategoryArray();
				
				ClSqlDatabase.CategoryInfo [] arrayCategories = new ClSqlDatabase.CategoryInfo[m_cCategoryInfoArray.size()];
				arrayCategories = m_cCategoryInfoArray.toArray(arrayCategories);
				lstMenu.updateOptions(arrayCategories);
				break;
			}
			case DIALOG_CATEGORY_FILTER : // Category filter
			{
				GenericOptionList lstMenu = (GenericOptionList)dialog;
				ArrayList<ClSqlDatabase.CategoryInfo> listCategories = new ArrayList<ClSqlDatabase.CategoryInfo>();
				boolean bMultiSelect = isCategoryFilterMultiSelect();
				boolean bAnySelected = false;
				int i;
				
				Log.d(TAG, "onPrepareDialog(DIALOG_CATEGORY_FILTER) MultiSelect=" + bMultiSelect);
				
				// Make sure the list of categories exists
				if (m_cCategoryInfoArray == null)
					initializeCategoryInfoArray();
				
				// If we're displaying this for category filtering
				if (m_categorySelectDialogCallback == null)
				{
					// Determine if any category other than the private one (special code 90) is selected; in single
					// select mode the private category is only offered when one is
					for(i=0; i<m_cCategoryInfoArray.size(); i++)
					{
						ClSqlDatabase.CategoryInfo cCategory = m_cCategoryInfoArray.get(i);
						
						if (cCategory.m_bChecked == true && cCategory.m_iSpecialCode != 90)
						{
							Log.d(TAG, "Category currently selected: " + cCategory.m_sName);
							bAnySelected = true;
							break;
						}
					}
				}
				else if (m_sCategorySelectDialogSelectedCategories != null && m_sCategorySelectDialogSelectedCategories.length() > 0)
				{
					bAnySelected = true;
					Log.d(TAG, "Category currently selected (non-filter): " + m_sCategorySelectDialogSelectedCategories);
				}
				
				// If we're getting the list using our custom method
				if (m_sCategorySelectDialogSelectedCategories != null)
				{
					Log.d(TAG, "Using non-filter category display (AnyChecked=" + bAnySelected + ")");
					listCategories = getCategoryList(false, true);
					
					// Check the items that are selected (use the current list of categories selected)
					String sSelectedCategories = m_sCategorySelectDialogSelectedCategories;
					if (sSelectedCategories != null)
					{
						// An empty string or "*" means every category is checked. Otherwise names
						// are matched as ";Name;", so ";Work;Home;" checks Work and Home but not
						// "Wor". ";-;" checks the code 100 entry.
						boolean bAll = (sSelectedCategories.length() == 0 || sSelectedCategories.equalsIgnoreCase("*"));
						
						for(ClSqlDatabase.CategoryInfo c : listCategories)
						{
							if (c.m_iSpecialCode == 100)
							{
								if (sSelectedCategories.indexOf(";-;") >= 0 || bAll == true)
									c.m_bChecked = true;
								else
									c.m_bChecked = false;
							}
							else
							{	
								if (sSelectedCategories.indexOf(";" + c.m_sName + ";") >= 0 || bAll == true)
									c.m_bChecked = true;
								else
									c.m_bChecked = false;	
							}
						}
					}
				}
				else
				{
					Log.d(TAG, "Using filter category display (AnyChecked=" + bAnySelected + ")");
					// Prepare the category list
					int iSize = m_cCategoryInfoArray.size();
					boolean bAllUnchecked = true;
					
					for (i=0; i<iSize; i++)
					{
						ClSqlDatabase.CategoryInfo cCategory = m_cCategoryInfoArray.get(i);
						
						// The code 100 entry is held back here and appended last, so it always
						// appears at the end of the list.
						if (cCategory.m_iSpecialCode == 100)
							cAll = cCategory;
						else if (bMultiSelect == true)
						{
							// Don't show private for multiselect
							if (cCategory.m_iSpecialCode != 90)
								listCategories.add(cCategory);
						}
						else if (cCategory.m_iSpecialCode != 90 ||
								 bAnySelected == true)
								listCategories.add(cCategory);

						// The private category is ignored when deciding whether nothing is
						// checked.
						if (cCategory.m_bChecked == true && cCategory.m_iSpecialCode != 90)
							bAllUnchecked = false;
					}
					
					listCategories.add(cAll);
					
					// If all unchecked assume all selected (only when multi-select)
					if (bAllUnchecked == true && bMultiSelect)
					{
						for (i=0; i<iSize; i++)
						{
							ClSqlDatabase.CategoryInfo cCategory = m_cCategoryInfoArray.get(i);
							
							cCategory.m_bChecked = true;
						}
					}
				}

				// Update the order of the objects that will be displayed in the selection dialog
				int iSize = listCategories.size();
				ClSqlDatabase.CategoryInfo [] arrayCategories = new ClSqlDatabase.CategoryInfo[iSize];
				arrayCategories = listCategories.toArray(arrayCategories);
				
				// Update the dialog options array
				lstMenu.updateOptions(arrayCategories);
				
				break;
			}
			case DIALOG_GENERIC_PROGRESS : // Generic progress
				m_dlgGenericProgress = (ProgressDialog)dialog;
				break;
			case DIALOG_GENERIC_PROGRESS_BAR : // Generic progress bar
				m_dlgGenericProgressBar = (ClxProgressDialog)dialog;
				break;
			case DIALOG_GENERIC_SELECTION : // Generic selection
				m_cGenericSelectionDlg = (GenericOptionList)dialog;
				
				m_cGenericSelectionDlg.m_bCanceled = false;
				
				if (m_oSelectionDlgOptions != null)
				{
					m_cGenericSelectionDlg.setMultiSelect(m_bGenericSelectionAllowMultiple);
					m_cGenericSelectionDlg.updateOptions(m_oSelectionDlgOptions);
					if (m_bGenericSelectionSelected != null)
						m_cGenericSelectionDlg.m_bSelected = m_bGenericSelectionSelected;
				}
				
				m_cGenericSelectionDlg.m_sMessagePrompt = m_sGenericSelectionMessagePrompt;
				break;
			case DIALOG_DATEPICKER : // Date picker
			{
				ClxDatePickerDialog d = (ClxDatePickerDialog)dialog;
				Calendar cCalendar = Calendar.getInstance();
				
				// Zero means no default, so the picker opens on the current date. The month passed
				// on is Calendar's zero-based month, so January is 0.
				if (m_lDatePickerDefaultDate != 0)
					cCalendar.setTimeInMillis(m_lDatePickerDefaultDate);
	
				// Initialize the dialog controls to the default date (or the current date)
				d.initialize(cCalendar.get(Calendar.YEAR), cCalendar.get(Calendar.MONTH), cCalendar.get(Calendar.DATE), m_bDatePickerShowNoDueDate);
				d.setSelectedDate(cCalendar.get(Calendar.YEAR), cCalendar.get(Calendar.MONTH), cCalendar.get(Calendar.DATE));
				d.setIncludeTaskDots(m_bDatePickerShowTaskDots);
				break;
			}
			// Simple password dialogs
			case DIALOG_ENCRYPTION_PASSWORD : // Password unlock
				m_cPasswordUnlockDialog = (PasswordDialog)dialog;
				break;
			case DIALOG_UNLOCK_DB : // Unlock
			{
				m_cUnlockDialog = (UnlockDialog)dialog;
				m_cUnlockDialog.setTextLine1(null); // Clear old text message from last invocation
				break;
			}
			case DIALOG_UNLOCK_PRIVACY : // Unlock private
			{
				m_cUnlockPrivateDialog = (UnlockDialog)dialog;
				m_cUnlockPrivateDialog.setTextLine1(null); // Clear old text message from last invocation
				break;
			}
			case DIALOG_TEXT_INPUT : // Text input
			{
				TextInputDialog d = (TextInputDialog)dialog;
				
				d.setTitle(m_sTextInputTitle);
				d.setMessage(m_sTextInputMessage);
				d.setInput(m_sTextInputInput);
				d.setOther(m_sTextInputOther);
				d.setOnTextInputResult(m_listenerTextInput);
				d.setSpinner(m_sTextInputMessageSpinner, m_listTextInputSpinner, m_cTextInputSpinnerDefaultItem);
				break;
			}
			case DIALOG_CATEGORY_ADDEDITDELETE : // Category add/edit/delete
			{
				((CategoryAddEditDeleteDialog)dialog).setCategories(getCategories(m_iCategoryClickedPosition));
				break;
			}
			case DIALOG_INVALID_DB : // Invalid database
				((InvalidDBDialog)dialog).setType(m_eInitializeResult);
				break;
			case DIALOG_PROMPT_WITH_CHECKBOX : // Yes/no with checkbox
			{
				DialogYesNoWithCheckbox cDialog = (DialogYesNoWithCheckbox)dialog;
				
				cDialog.m_sPrompt = m_sPromptWithCheckboxText;
				cDialog.m_cDialogResultCallback = m_cPromptWithCheckboxCallback;
				break;
			}
			case DIALOG_LOCATION_PICKER : // Location picker
			{
				LocationPickerDialog d = (LocationPickerDialog)dialog;
				
				// If we don't have one create one
				if (m_cLocationPickerDialogInfo == null)
					m_cLocationPickerDialogInfo = new LocationPickerDialog.LocationInfo();
				
				d.clearAutocomplete();
				d.setLocation(m_cLocationPickerDialogInfo);
				d.setLocationPickerDialogListener(new LocationPickerDialog.LocationPickerDialogListener()
				{
					@Override
					public void onResults(boolean bResult, LocationPickerDialog.LocationInfo cInfo)
					{
						// The request code is read when the result arrives, not when the dialog
						// was prepared.
						onLocationResult(m_iLocationPickerRequestCode, bResult, cInfo);
					}
				});
				d.setShowCompany(m_bLocationPickerShowCompany);
				break;
			}
			case DIALOG_FILE_BROWSER : // File browser
			{
				FileBrowserDialog d = (FileBrowserDialog)dialog;
				
				d.setOnFileBrowserDialogResultListener(m_cFileBrowserDialogListener);
				d.setPath(m_sFileBrowserDialogPath);
				break;
			}
			case DIALOG_LOCATION_ADDRESS : // Location address
			{
				LocationAddressDialog d = (LocationAddressDialog)dialog;
				
				// If we don't have one create one
				if (m_cLocationPickerDialogInfo == null)
					m_cLocationPickerDialogInfo = new LocationPickerDialog.LocationInfo();
				
				d.setAddress(m_cLocationPickerDialogInfo.Company, m_cLocationPickerDialogInfo.Street, m_cLocationPickerDialogInfo.City, 
						m_cLocationPickerDialogInfo.State, m_cLocationPickerDialogInfo.Zip, m_cLocationPickerDialogInfo.Country, 
						m_cLocationPickerDialogInfo.Latitude, m_cLocationPickerDialogInfo.Longitude);
				d.setShowCompany(m_bLocationPickerShowCompany);
				d.setLocationAddressListener(new LocationAddressDialog.LocationAddressListener()
				{
					@Override
					public void onResults(boolean bResult, String sCompany, String sStreet, String sCity, String sState, String sZip, String sCountry, double dLatitude, double dLongitude)
					{
						LocationPickerDialog.LocationInfo cInfo;
						
						// A cancel reports nothing. On success the shared
						// m_cLocationPickerDialogInfo is overwritten in place before
						// onLocationResult is called, so later picker dialogs start from these
						// values.
						if (bResult == true)
						{
							cInfo = m_cLocationPickerDialogInfo;
							cInfo.Company = sCompany;
							cInfo.Street = sStreet;
							cInfo.City = sCity;
							cInfo.State = sState;
							cInfo.Zip = sZip;
							cInfo.Country = sCountry;
							cInfo.Latitude = dLatitude;
							cInfo.Longitude = dLongitude;
							
							onLocationResult(m_iLocationPickerRequestCode, bResult, cInfo);
						}
					}
				});
				
				break;
			}
			case DIALOG_TTS : // Text to speech
			{
				DialogTTS d = (DialogTTS)dialog;
				d.setTTSHelper(App.m_cTTSHelper);
				break;
			}
		}
	}
	
	/*************************************************************************************************************************
	 * <h1>displayAlternateContextMenu</h1>
	 * <p>
	 * Build the alternate context menu from the activity's context menu and show it.
	 * </p>
	 * @param menu - The context menu created by the trigger view
	 *************************************************************************************************************************/
	protected void displayAlternateContextMenu(ContextMenu menu)
	{
		Log.d(TAG, "displayAlternateContextMenu()");
		
		ArrayList<GenericOptionList.GenericOption> arrayItems;
		
		// The list is built only when it is null. A list left over from an earlier call is neither
		// rebuilt nor shown, so callers must reset it to null before each new menu.
		if (m_arrayAlternateContextItems == null)
		{
			int iSize = menu.size();
			
			Log.d(TAG, "Context menu size: " + iSize);
			
			if (iSize > 0)
			{
				// An empty menu leaves the list null, but the flag is still set and the dialog is
				// still shown; onPrepareDialog then keeps whatever options the dialog already
				// held.
				m_arrayAlternateContextItems = new ArrayList<GenericOptionList.GenericOption>();
				arrayItems = m_arrayAlternateContextItems;
				GenericOptionList.GenericOption cItem;
				
				for (int i = 0; i < iSize; i++)
				{
					if (menu.getItem(i).isVisible())
					{	
						// Only visible items are copied, in menu order. Each item's id becomes the
						// option id, and getTitle() must not be null for any visible item.
						cItem = new GenericOptionList.GenericOption(menu.getItem(i).getItemId(), menu.getItem(i).getTitle().toString());
						cItem.m_cIconDrawable = menu.getItem(i).getIcon();
						
						cItem.m_bChecked = menu.getItem(i).isChecked();
						
						// If the menu item is checked then mark it as active
						if (cItem.m_bChecked == true)
							cItem.m_bActive = true;
						
						// The colour scheme item is never offered in the alternate menu, even when
						// visible.
						if (menu.getItem(i).getItemId() != R.id.item_menu_colorscheme)
							arrayItems.add(cItem);
					}
				}
			}
			
			// We need to determine if we need to change an item in the list before it is shown
			m_bContextMenuVisible = true;
			
			// This runs before showDialog so that changes to m_arrayAlternateContextItems are
			// picked up when onPrepareDialog copies the list into the dialog.
			adjustAlternateContextMenu();
			
			// Skip showing the dialog once the activity is finishing, since the window is being
			// torn down.
			if (isFinishing() == false)
				showDialog(DIALOG_ALTERNATECONTEXTMENU);
		}
		else
			Log.d(TAG, "No alternate context menu items in list");
	}
  
  // Sets the selection values and checkbox state for alternate context menu items.
  // The option ids are the menu item resource ids.
  protected void adjustAlternateContextMenu()
  {
    Log.d(TAG, "adjustContextMenu()");

    if(m_arrayAlternateContextItems != null)
    {
      for(int iIndex=0;iIndex<m_arrayAlternateContextItems.size();iIndex++)
      {
        // Per-item try, so a failure on one option still lets the rest of the list get their
        // selection text.
        try
        {
          GenericOptionList.GenericOption cItem = m_arrayAlternateContextItems.get(iIndex);
          
          if(cItem.m_lID == 2131429121L)
            cItem.m_sSelection = getFontSelectedString();
          
          if(m_spScheme != null)
          {
            if(cItem.m_lID == 2131429099L && m_spScheme != null && m_spScheme.getSelectedItem() != null)
            {
              cItem.m_sSelection = ((Utility.SpinnerItem)m_spScheme.getSelectedItem()).m_sName;
            }
          }
          
          if(cItem.m_lID == 2131429151L)
          {
            // If the sort index is out of range, the item keeps whatever selection text it had.
            if(m_cSortByOpts != null && m_iSelectedSortByOptionsIndex >= 0 && m_iSelectedSortByOptionsIndex < m_cSortByOpts.length)
            {
              String sSortOrder = "";
            
              if(getSelectedSortOrderOption() != null) sSortOrder = getSelectedSortOrderOption().m_sLabel;
            
              cItem.m_sSelection = "";
              
              if(getSelectedSortByOption() != null) cItem.m_sSelection = getSelectedSortByOption().m_sLabel;
              // Gives "<sort label>, <order label>", or just the sort label when the order label
              // is empty.
              if(sSortOrder != null && sSortOrder.length() > 0) cItem.m_sSelection += ", " + sSortOrder;
            }
          }
          
          if(cItem.m_lID == 2131429152L)
          {
            if(m_cSortByOpts2 != null && m_iSelectedSortByOptionsIndex2 >= 0 && m_iSelectedSortByOptionsIndex2 < m_cSortByOpts2.length)
            {
              String sSortOrder = "";
            
              if(getSelectedSortOrderOption2() != null) sSortOrder = getSelectedSortOrderOption2().m_sLabel;
            
              cItem.m_sSelection = "";
              
              if(getSelectedSortByOption2() != null) cItem.m_sSelection = getSelectedSortByOption2().m_sLabel;
              if(sSortOrder != null && sSortOrder.length() > 0) cItem.m_sSelection += ", " + sSortOrder;
            }
          }
        
          if(cItem.m_lID == 2131429123L)
          {
            String                          sOrder  = null;
            
            if(getSelectedGroupByOrderOption() != null) sOrder = getSelectedGroupByOrderOption().m_sLabel;
            
            GenericOptionList.GenericOption cOption = getSelectedGroupByOption();
            
            if(cOption != null)
            {
              cItem.m_sSelection = cOption.m_sLabel;
              
              // The order is appended only when the chosen group has a nonzero numeric id or a
              // non-empty string id; a group option with neither gets its label alone.
              if(sOrder != null && sOrder.length() > 0 && (cOption.m_lID != 0 || (cOption.m_sID != null && cOption.m_sID.length() > 0)))
                cItem.m_sSelection += ", " + sOrder;
            }
            else
            {
              cItem.m_sSelection = "";
            }
          }
          
          if(cItem.m_lID == 2131429117L || cItem.m_lID == 2131429113L || cItem.m_lID == 2131429100L ||
             cItem.m_lID == 2131429112L || cItem.m_lID == 2131429101L || cItem.m_lID == 2131429118L)
          {
            cItem.m_sSelection = getContextMenuSelectionName();
          }
          
          if(cItem.m_lID == 2131429150L) cItem.m_bCheckable = true;
          // Checked only when private records are neither masked nor hidden.
          if(cItem.m_lID == 2131429150L) cItem.m_bChecked   = (m_bMaskPrivate == false && m_bHidePrivate == false)?true:false;
          
          if(cItem.m_lID == 2131429146L && App.isPlanPlus(getContext()) == true) cItem.m_bCheckable = true;
          
          if(cItem.m_lID == 2131429148L) cItem.m_bCheckable = true;
          
          if(cItem.m_lID == 2131429155L)
          {
            long lUsePhoneLocalTime = App.getPrefLong(getContext(), "usePhoneLocalTime",    -1L);
            long lUsingPhoneLocalTime = App.getPrefLong(getContext(), "usingPhoneLocalTime",  0L);

            // usePhoneLocalTime -1 means unset, so the displayed value comes from
            // usingPhoneLocalTime, where 1 means Yes. Once set, 0 means Yes. Examples: 0 gives
            // Yes, 1 gives No, -1 with usingPhoneLocalTime 1 gives Yes.
            if(lUsePhoneLocalTime == -1)
            {
              cItem.m_sSelection = (lUsingPhoneLocalTime == 1)?getString(R.string.Yes):getString(R.string.No);
            }
            else
            {
              cItem.m_sSelection = (lUsePhoneLocalTime == 0)?getString(R.string.Yes):getString(R.string.No);
            }
          }
        }
        catch(Exception ex)
        {
          Log.e(TAG, "adjustAlternateContextMenu() failed on item", ex);
        }
      }
    }
  }

  protected void onAlternateContextMenu(int a_iMenuID)
  {
    onMenuItem(a_iMenuID);
  }
  
  protected void adjustContextMenu(ContextMenu a_cContextMenu)
  {
    adjustContextMenu(a_cContextMenu, null);
  }
  
  protected void adjustContextMenu(ContextMenu a_cContextMenu, ContextMenu.ContextMenuInfo a_cContextMenuInfo)
  {
    MenuItem  cTheme         = null;
    MenuItem  cShowPrivate   = a_cContextMenu.findItem(R.id.item_menu_showprivate);
    long      lMaskPrivate   = App.getPrefLong("maskPrivate", 0L);
    long      lHidePrivate   = App.getPrefLong("hidePrivate", 0L);

    cTheme = a_cContextMenu.findItem(R.id.item_menu_changetheme);
    if(cTheme != null)
    {
      if(this.m_iThemeID == R.style.CLTheme_Black || this.m_iThemeID == R.style.CLThemeCard_Black)
        cTheme.setTitle(R.string.colorscheme_light);
      else
        cTheme.setTitle(R.string.colorscheme_dark);
    }

    // Only show if masking or hiding is turned on.
    if(cShowPrivate != null && App.DB != null)
    {
      // With no database the item stays visible whatever the preferences say.
      if(lMaskPrivate == 0 && lHidePrivate == 0) cShowPrivate.setVisible(false);
    }
    
    // These two items are always hidden, whatever title was set on the theme item above.
    if(a_cContextMenu.findItem(R.id.item_menu_colorscheme) != null)
      a_cContextMenu.findItem(R.id.item_menu_colorscheme).setVisible(false);
    if(a_cContextMenu.findItem(R.id.item_menu_changetheme) != null)
      a_cContextMenu.findItem(R.id.item_menu_changetheme).setVisible(false);
  }

  @Override
  public void onCreateContextMenu(ContextMenu a_cContextMenu, View a_cView, ContextMenu.ContextMenuInfo a_cMenuInfo)
  {
    super.onCreateContextMenu(a_cContextMenu, a_cView, a_cMenuInfo);
    
    // A menu id of 0 means this screen has no context menu.
    if(m_iContextMenuID == 0) return;
    
    getMenuInflater().inflate(m_iContextMenuID, a_cContextMenu);
    adjustContextMenu(a_cContextMenu);
    displayAlternateContextMenu(a_cContextMenu);
    
    // The inflated menu only feeds adjustContextMenu and the alternate list built from it;
    // clearing it afterwards leaves the platform context menu with no items of its own.
    a_cContextMenu.clear();
  }

  // Set up a list container to listen for long presses to show a context menu.
  protected void setupListItemContextMenu()
  {
    ListView           cListView           = getListView();
    ExpandableListView cExpandableListView = getExpandableListView();
    
    if(cListView != null)
      setupListItemContextMenu(cListView);
    
    if(cExpandableListView != null)
      setupListItemContextMenu(cExpandableListView);
  }
  
  protected void setupListItemContextMenu(ListView a_cListView)
  {
    // Without a context menu resource, no listener is attached and long presses show nothing.
    if(m_iContextMenuID == 0) return;

    a_cListView.setOnCreateContextMenuListener(m_cContextMenuListener);
  }
  
  protected void setupListItemContextMenu(ExpandableListView a_cExpandableListView)
  {
    if(m_iContextMenuID == 0) return;

    a_cExpandableListView.setOnCreateContextMenuListener(m_cContextMenuListener);
  }
  
  public boolean onMenuItem(int a_iId)
  {
    boolean bResult = true;
    
    long m_lContextRecordID2       = m_lContextRecordID;
    int  m_iContextRecordPosition2 = m_iContextRecordPosition;
    
    try
    {
      switch(a_iId)
      {
      case R.id.item_menu_edit:
        // Fallback order: context record (id 0 counts), then the viewed record (only when > 0),
        // then the no-argument overload.
        if(m_lContextRecordID2 >= 0) onEdit(m_lContextRecordID2); else if(m_lViewRecordId > 0) onEdit(m_lViewRecordId); else onEdit();
        break;
  
      case R.id.item_menu_copy:
        // Uses the position-aware overload only when both position and id are known; with neither
        // a context nor a viewed record, nothing is copied.
        if(m_iContextRecordPosition >= 0 && m_lContextRecordID2 >= 0)
        { 
          onCopy(m_iContextRecordPosition, m_lContextRecordID2);
        }
        else if(m_lContextRecordID2 >= 0)
        { 
          onCopy(m_lContextRecordID2);
        } 
        else if(m_lViewRecordId > 0)
        {
          onCopy(m_lViewRecordId);
        } 
        break;
  
      case R.id.item_menu_cut:
        if(m_lContextRecordID2 >= 0) onCut(m_lContextRecordID2); else if(m_lViewRecordId > 0) onCut(m_lViewRecordId);
        break;
        
      case R.id.item_menu_paste:
        onPaste();
        break;
         
      case R.id.item_menu_delete:
        if(m_lContextRecordID2 >= 0) onDelete(m_lContextRecordID2); else if(m_lViewRecordId > 0) onDelete(m_lViewRecordId); else onDelete();
        break;
        
      case R.id.add:
      case R.id.item_menu_add:
        if(m_lContextRecordID2 >= 0) onAdd(m_lContextRecordID2); else onAdd();
        break;
        
      case R.id.search:
      case R.id.item_menu_search:
        onShowSearch();
        break;
        
      case R.id.item_menu_edit_note:
        onEditNote(m_iContextRecordPosition2, m_lContextRecordID2);
        break;

      case R.id.item_menu_createfollowup:
        onCreateFollowup();
        break;
        
      case R.id.item_menu_showprivate:
        onShowPrivateConfirm();
        break;
        
      case R.id.item_menu_fontsize:
        showFontSelection();
        break;
        
      case R.id.item_menu_groupby:
        showGroupByOptions();
        break;
        
      case R.id.item_menu_sortby:
        showSortByOptions();
        break;

      case R.id.item_menu_sortby2:
        showSortByOptions2();
        break;
        
      case R.id.item_menu_timezone_shift:
        onTimezoneShift();
        break;
  
      case R.id.item_menu_colorscheme:
        if(m_spScheme != null) m_spScheme.performClick();
        break;
        
      case R.id.item_menu_changetheme:
        onChangeTheme();
        break;
  
      case R.id.options:
      case R.id.item_menu_options:
        onOptions();
        break;
  
      default:
        // Unknown ids return false so the caller can handle them. An exception inside a handler is
        // logged and still returns true.
        bResult = false;
        break;
      }
    }
    catch(Exception ex)
    {
      Log.e(TAG, "onMenuItem()", ex);
    }
    
    // Remember the handled context record as the last one and clear the current one.
    m_lLastContextRecordID       = m_lContextRecordID;
    m_iLastContextRecordPosition = m_iContextRecordPosition;
    // -1 means no context record; the handlers above test for >= 0 before using it.
    m_lContextRecordID           = -1;
    m_iContextRecordPosition     = -1;
    
    return bResult;
  }
  
  public void onEdit(long a_lId)
  {
    onEdit(m_iContextRecordPosition, a_lId);
  }
  
  public void onEdit()
  {
    // Here a position of 0 is not treated as a context record, and the viewed record is edited
    // with position -1.
    if(m_iContextRecordPosition > 0 && m_lContextRecordID > 0)
      onEdit(m_iContextRecordPosition, m_lContextRecordID);
    else
      onEdit(-1, m_lViewRecordId);
  }
  
  protected boolean isAllCategoryIncluded()
  {
    // The "all" entry is offered only on list screens.
    return isListView() || isExpandableListView();
  }
  
  protected void initializeCategoryInfoArray()
  {
    initializeCategoryInfoArray(isAllCategoryIncluded(), true);
  }
  
  // Builds an ordered category list. Special code 90 is "all categories", 100 is "no category".
  protected ArrayList<ClSqlDatabase.CategoryInfo> getCategoryList(boolean a_bAddAll, boolean a_bAddNone)
  {
    if(App.DB != null)
    {
      Hashtable<String, ClSqlDatabase.CategoryInfo> hashCategories  = App.DB.getCategoryListMap(getRecordType());
      ArrayList<ClSqlDatabase.CategoryInfo>         arrayCategories = ClSqlDatabase.categoryInfoHashToList(hashCategories);
      
      // Both special entries go in at index 0, so "none" ends up before "all": the result is
      // [none, all, categories...].
      if(a_bAddAll)
      {
        ClSqlDatabase.CategoryInfo cAll = App.DB.getCategoryInfoBySpecialCode(90);
        if(cAll != null) arrayCategories.add(0, cAll);
      }
      
      if(a_bAddNone)
      {
        ClSqlDatabase.CategoryInfo cNone = App.DB.getCategoryInfoBySpecialCode(100);
        if(cNone != null)
        {
          arrayCategories.add(0, cNone);
          // The empty key maps records without a category to the "none" entry.
          hashCategories.put("", cNone);
        }
      }
      
      return arrayCategories;
    }
    
    ArrayList<ClSqlDatabase.CategoryInfo>         arrayCategories = new ArrayList<>();
    Hashtable<String, ClSqlDatabase.CategoryInfo> hashCategories  = new Hashtable<>();
    
    // Without a database the fallback list holds only the special entries, in the order all then
    // none, with code 0 for none.
    if(a_bAddAll)
    {
      ClSqlDatabase.CategoryInfo cInfo = new ClSqlDatabase.CategoryInfo();
      cInfo.m_sName        = getContext().getString(R.string.all_categories);
      cInfo.m_iSpecialCode = 90;
      arrayCategories.add(cInfo);
    }
    
    if(a_bAddNone)
    {
      ClSqlDatabase.CategoryInfo cInfo = new ClSqlDatabase.CategoryInfo();
      cInfo.m_sName        = getContext().getString(R.string.no_categories);
      cInfo.m_iSpecialCode = 0;
      arrayCategories.add(cInfo);
      hashCategories.put("", cInfo);
    }
    
    return arrayCategories;
  }
  
  protected void initializeCategoryInfoArray(boolean a_bAddAll, boolean a_bAddNone)
  {
    if(App.DB != null)
    {
      m_hashCategoryInfo = App.DB.getCategoryListMap(getRecordType());
      
      // A category named "*" is shown with the alternate name
      for(String sKey : m_hashCategoryInfo.keySet())
      {
        ClSqlDatabase.CategoryInfo cInfo = m_hashCategoryInfo.get(sKey);
        // The rename is applied to the CategoryInfo objects held in the map, so every later lookup
        // through m_hashCategoryInfo sees the alternate name. A "*" carrying special code 90 keeps
        // its name.
        if(cInfo.m_iSpecialCode != 90 && cInfo.m_sName.equalsIgnoreCase("*"))
          cInfo.m_sName = getAlternateAstrisk();
      }
      
      // The ordered array is built after the rename so both collections hold the same names.
      m_cCategoryInfoArray = ClSqlDatabase.categoryInfoHashToList(m_hashCategoryInfo);
      
      if(a_bAddAll)
      {
        ClSqlDatabase.CategoryInfo cAll = App.DB.getCategoryInfoBySpecialCode(90);
        if(cAll != null) m_cCategoryInfoArray.add(0, cAll);
      }
      
      if(a_bAddNone)
      {
        ClSqlDatabase.CategoryInfo cNone = App.DB.getCategoryInfoBySpecialCode(100);
        if(cNone != null)
        {
          // Same ordering as getCategoryList: "none" at index 0, then "all", then the rest.
          m_cCategoryInfoArray.add(0, cNone);
          m_hashCategoryInfo.put("", cNone);
        }
      }
    }
    else
    {
      m_cCategoryInfoArray = new ArrayList<>();
      m_hashCategoryInfo   = new Hashtable<>();
      
      if(a_bAddAll)
      {
        ClSqlDatabase.CategoryInfo cInfo = new ClSqlDatabase.CategoryInfo();
        cInfo.m_sName        = getContext().getString(R.string.all_categories);
        cInfo.m_iSpecialCode = 90;
        m_cCategoryInfoArray.add(cInfo);
      }
      
      if(a_bAddNone)
      {
        ClSqlDatabase.CategoryInfo cInfo = new ClSqlDatabase.CategoryInfo();
        cInfo.m_sName        = getContext().getString(R.string.no_categories);
        cInfo.m_iSpecialCode = 0;
        m_cCategoryInfoArray.add(cInfo);
        m_hashCategoryInfo.put("", cInfo);
      }
    }
  }
  
  protected void updateCategory(String a_sCategories)
  {
    m_sCategories = a_sCategories;
    
    // With no category layout the string is only stored and no views are touched.
    if(m_iCategoryLayoutID != 0)
    {
      LinearLayout cLayout = (LinearLayout)findViewById(m_iCategoryLayoutID);
      if(cLayout != null) cLayout.removeAllViews();
      
      m_sCategories = null;
      addCategories(a_sCategories);
    }
  }
  
  // Marks the categories of the current record as checked.
  protected void updateCategoryArray()
  {
    String  sCategories = Categories.getNormalizedCategoryList(m_sCategories);
    // An empty list or a lone ";" counts as no category.
    boolean bNoCategory = (sCategories == null || sCategories.length() == 0 || sCategories.equals(";"));
    
    if(m_cCategoryInfoArray != null)
    {
      int iCount = m_cCategoryInfoArray.size();
      
      for(int iIndex=0;iIndex<iCount;iIndex++)
      {
        ClSqlDatabase.CategoryInfo cInfo = m_cCategoryInfoArray.get(iIndex);
        
        // The match depends on the normalized string wrapping each name in semicolons, so "Work"
        // matches ";Work;Home;" but not ";Workshop;". indexOf is case-sensitive. A ";-;" entry
        // also checks the special 100 entry.
        if(sCategories != null && (sCategories.indexOf(";" + cInfo.m_sName + ";") >= 0
           || (cInfo.m_iSpecialCode == 100 && sCategories.indexOf(";-;") >= 0)))
          cInfo.m_bChecked = true;
        else
          cInfo.m_bChecked = false;
        
        // The special 100 entry is forced on for a record with no categories, after the substring
        // test above.
        if(bNoCategory && cInfo.m_iSpecialCode == 100) cInfo.m_bChecked = true;
      }
    }
  }
	
	/**
	 * The old password is invalidated before the new entry is recorded and its timeout started.
	 */
	protected void onPasswordVerified() {
		// Invalidate old password
		DejaLink.invalidatePrivacyPassword();

		// Password is used, set timeout
		DejaLink.m_bPrivatePasswordEntered = true;
		DejaLink.refreshPrivacyPassword(true);
		DejaLink.setPrivacyExplicitlySet(true);
		
		// If trying to show private show the items
		if (m_bShowPrivateDialog) {
			onShowPrivate();
			m_bShowPrivateDialog = false;
		}
		
		// Replays the action that was waiting for the password: 1 views, 2 edits, 3 copies. The
		// indexed overload is used only when both the ID and the index are non-negative. Resetting
		// afterwards makes the action run once.
		if (m_iPrivateAction != PRIVATE_ACTION_NONE) {
			if (m_iPrivateAction == PRIVATE_ACTION_VIEW) {
				if (m_lPrivateID >= 0 && m_iPrivateIndex >= 0) {
					onView(m_iPrivateIndex, m_lPrivateID);
				} else {
					onView(m_lPrivateID);
				}
			} else if (m_iPrivateAction == PRIVATE_ACTION_EDIT) {
				if (m_lPrivateID >= 0 && m_iPrivateIndex >= 0) {
					onEdit(m_iPrivateIndex, m_lPrivateID);
				} else {
					onEdit(m_lPrivateID);
				}
			} else if (m_iPrivateAction == PRIVATE_ACTION_COPY) {
				if (m_lPrivateID >= 0 && m_iPrivateIndex >= 0) {
					onCopy(m_iPrivateIndex, m_lPrivateID);
				} else {
					onCopy(m_lPrivateID);
				}
			}
			m_iPrivateAction = PRIVATE_ACTION_NONE;
			m_lPrivateID = -1;
			m_iPrivateIndex = -1;
		}
	}
	
	protected void onPasswordFailed(String sReason) {
		// The toast is skipped while the activity is finishing.
		if (!isFinishing()) Toast.makeText(getContext(), R.string.invalid_password, Toast.LENGTH_LONG).show();		
	}
	
	protected void verifyPrivate(boolean bForceCheck) {
		// Get the state of the mask private prefs
		if (bForceCheck || !DejaLink.isPrivacyPasswordValid(false)) {
			m_bMaskPrivate = (App.getPrefLong("maskPrivate", 0) == 1);
			m_bHidePrivate = (App.getPrefLong("hidePrivate", 0) == 1);
		}

		// If the user has entered a password never mask or hide
		if (DejaLink.m_bPrivatePasswordEntered && DejaLink.m_lPrivatePasswordExpirationTime > System.currentTimeMillis()) {
			m_bMaskPrivate = false;
			m_bHidePrivate = false;
		}
	}
		
	protected void onShowPrivateConfirm() {
		Log.d(TAG, "onShowPrivateConfirm()");
		
		// If private items are not hidden or masked then show right away
		if (!m_bMaskPrivate && !m_bHidePrivate) {
			onShowPrivate();
			return;
		}
		
		// If the password was already entered show the items
		if (DejaLink.isPrivacyPasswordValid(true)) {
			DejaLink.setPrivacyExplicitlySet(true);
			onShowPrivate();
			return;
		}

		long iLocalUnlock = App.getPrefLong(getContext(), "privacyUnlockMode", -1);

		// Display password dialog (5889002 = password, 5889014 = unlock code)
		m_bShowPrivateDialog = true;
		// Mode 0 goes straight to the password dialog, 1 to the unlock-code dialog and 2 to
		// biometrics. Any other value, including the -1 default, lets the user choose.
		if (iLocalUnlock == 0) {
			if (!isFinishing()) showDialog(DIALOG_PASSWORD_VERIFY);
		} else if (iLocalUnlock == 1) {
			if (!isFinishing()) showDialog(DIALOG_UNLOCK_PRIVACY);
		} else if (iLocalUnlock == 2) {
			if (!isFinishing()) showPrivacyDialogBiometric();
		} else {
			if (!isFinishing()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle(R.string.app_name);
				builder.setMessage(R.string.use_password_or_code);
				builder.setPositiveButton(R.string.prompt_password, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (!isFinishing()) showDialog(DIALOG_PASSWORD_VERIFY);
					}
				});
				builder.setNegativeButton(R.string.unlock_code, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (!isFinishing()) showDialog(DIALOG_UNLOCK_PRIVACY);
					}
				});
				builder.setNeutralButton(R.string.biometric, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (!isFinishing()) showPrivacyDialogBiometric();
					}
				});
				builder.show();
			}
		}
	}
	
	/**
	 * This toggles the current state rather than setting it, so calling it twice restores the
	 * previous state. The maskPrivate pref takes priority: hidePrivate is toggled only when
	 * masking is off.
	 */
	protected void onShowPrivate() {
		if (App.getPrefLong("maskPrivate", 0) != 0) {
			if (m_bMaskPrivate) {
				m_bMaskPrivate = false;
			} else {
				m_bMaskPrivate = true;
			}
		} else if (App.getPrefLong("hidePrivate", 0) != 0) {
			if (m_bHidePrivate) {
				m_bHidePrivate = false;
			} else {
				m_bHidePrivate = true;
			}
		}
		
		if (m_bMaskPrivate || m_bHidePrivate) {
			// make sure the password is reset
			DejaLink.invalidatePrivacyPassword();
		} else {
			// Private items are visible, watch for the privacy timeout
			schedulePrivateTimeoutCheck();
		}
	}
	
	protected void schedulePrivateTimeoutCheck() {
		long lTimeoutInMilliseconds;
		
		if (m_handler != null) {
			lTimeoutInMilliseconds = DejaLink.getPrivacyTimeoutMilliseconds();
			if (lTimeoutInMilliseconds >= 0) {
				m_handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							// A negative timeout means the privacy window has closed. If private
							// items are still visible, onShowPrivate toggles them back to masked
							// or hidden and invalidates the password.
							if (DejaLink.getPrivacyTimeoutMilliseconds() < 0) {
								if (!(m_bHidePrivate || m_bMaskPrivate)) {
									onShowPrivate();
								}
							} else {
								schedulePrivateTimeoutCheck();
							}
						} catch (Exception e) {
							Log.e(TAG, "schedulePrivateTimeoutCheck()", e);
						}
					}
				} , lTimeoutInMilliseconds+1);
			}
		}
	}
	
	/**
	 * Stores the layout and button IDs used by all link methods. It must run before addLink,
	 * getLinkIds and the others. A missing add button is skipped without error.
	 */
	protected void initializeLinking(int iLayoutID, int iAddButtonID, boolean bViewMode)
	{
		m_iLinkingLayoutID = iLayoutID;
		m_iLinkingAddButtonID = iAddButtonID;
		m_bLinkingViewMode = bViewMode;
		
		if (m_iLinkingAddButtonID != 0)
		{
			Button buttonAdd = (Button) findViewById(m_iLinkingAddButtonID);
			if (buttonAdd != null)
			{
				buttonAdd.setOnClickListener( new View.OnClickListener()
				{
					public void onClick(View view)
					{
						BaseActivity.this.onAddLink();
					}
				});
			}
		}
	}
	
	protected void onAddLink() {
		onAddLink(null);
	}
	
	protected void onAddLink(AddLinkCallback callback)	{				
		// Pick a contact to link
		Intent intent = new Intent(BaseActivity.this.getContext(), ContactsListActivity.class);
		intent.putExtra("extraPickerMode", true);
		// The picked contact comes back through onActivityResult with request code 12002.
		startActivityForResult(intent, ACTIVITY_CONTACTPICKER);
		
		// The callback is stored only after the picker starts. The no-argument overload stores
		// null, replacing any earlier callback.
		m_AddLinkCallback = callback;
	}
	
	protected String getContactEmailFromDB(long lID)
	{
		Cursor cursor;
		String sEmail = null;
		
		cursor = App.DB.getContact(lID);
		if (cursor != null)
		{
			// Column index 9 of the getContact cursor is read as the email. The method returns
			// null when there is no cursor or no row.
			if (cursor.moveToFirst() == true) sEmail = cursor.getString(9);		
			cursor.close();
		}
		
		return sEmail;
	}

	/**
	 * Builds the display name in the given sort order. 1 gives "Smith, Ann", 4 gives "Ann Smith",
	 * 5 puts the nickname in place of the first name, and 7 uses the FileAs column. If a part is
	 * empty, its separator is left out, so a first name of "" gives "Smith".
	 */
	protected String getContactLinkNameFromDB(long lID, int iSortOrder)
	{
		Cursor cursor;
		String sFirstName;
		String sLastName;
		String sNickname;
		String sFileAs;
		String sDefaultName;
		String sName = null;

		cursor = App.DB.getContact(lID);
		if (cursor != null)
		{
			if (cursor.moveToFirst() == true)
			{
				sLastName = cursor.getString(15);
				sFirstName = cursor.getString(13);
				sNickname = cursor.getString(19);
				sFileAs = cursor.getString(2);
				sDefaultName = cursor.getString(77);

				if (sLastName == null) sLastName = "";
				if (sFirstName == null) sFirstName = "";
				if (sNickname == null) sNickname = "";
				if (sFileAs == null) sFileAs = "";
				if (sDefaultName == null) sDefaultName = "";
				
				sLastName = sLastName.trim();
				sFirstName = sFirstName.trim();
				sNickname = sNickname.trim();
				sFileAs = sFileAs.trim();
				sDefaultName = sDefaultName.trim();
				
				if (iSortOrder == 1)
				{
					// "Last, First"
					if (sFirstName.length() > 0)
					{
						sName = sLastName;
						if (sName.length() > 0) sName += ", ";
						sName += sFirstName;
					}
					else sName = sLastName;
				}
				else if (iSortOrder == 7)
				{
					sName = sFileAs;
				}
				else if (iSortOrder == 4)
				{
					// "First Last"
					if (sLastName.length() > 0)
					{
						sName = sFirstName;
						if (sName.length() > 0) sName += " ";
						sName += sLastName;
					}
					else sName = sFirstName;
				}
				else if (iSortOrder == 5)
				{
					// "First Last" with the nickname in place of the first name when present
					if (sNickname.length() != 0) sFirstName = sNickname;
					if (sLastName.length() > 0)
					{
						sName = sFirstName;
						if (sName.length() > 0) sName += " ";
						sName += sLastName;
					}
					else sName = sFirstName;
				}
				
				// This fallback covers an empty result and any sort order not handled above.
				if (sName == null || sName.length() == 0) sName = sDefaultName; 
			}
			cursor.close();
		}
		
		return sName;
	}

	protected void addLink(long lContactID, String sName, String sEmail)
	{
		LinearLayout linearLayoutLinks;
		View viewLinkContactEdit;
		TextView textViewContact;
		EditText editTextEmail;
		EditText editTextContact;
		ImageView imageViewDelete;
		int iContactSortOrder;
		String sLinkName;
		
		linearLayoutLinks = (LinearLayout) findViewById(m_iLinkingLayoutID);
		iContactSortOrder = (int) App.getPrefLong("contactSortOrder", 1);
		if (linearLayoutLinks != null)
		{
			sLinkName = sName;
			// A missing name is looked up only for a non-zero contact ID.
			if ((sName == null || sName.length() == 0) && lContactID != 0)
			{
				sLinkName = getContactLinkNameFromDB(lContactID, iContactSortOrder);
			}
			
			// No row is added when no name can be found, including when the lookup yields the
			// literal text "null".
			if (sLinkName == null || sLinkName.length() == 0 || sLinkName.equalsIgnoreCase("null")) return;
		
			// A missing email is looked up the same way.
			if ((sEmail == null || sEmail.length() == 0) && lContactID != 0)
			{
				sEmail = getContactEmailFromDB(lContactID);
			}
			
			if (m_bLinkingViewMode)
			{
				View.inflate(getContext(), R.layout.linking_info_view, linearLayoutLinks);
			}
			else
			{
				View.inflate(BaseActivity.this.getContext(), R.layout.linking_info_edit, linearLayoutLinks);
			}
			// View.inflate with a root attaches the new row as the last child, so this picks up
			// the row just added.
			viewLinkContactEdit = linearLayoutLinks.getChildAt(linearLayoutLinks.getChildCount() - 1);

			if (!m_bLinkingViewMode)
			{
				editTextContact = (EditText) viewLinkContactEdit.findViewById(R.id.EditTextContact);
				editTextEmail = (EditText) viewLinkContactEdit.findViewById(R.id.EditTextEmail);
				imageViewDelete = (ImageView) viewLinkContactEdit.findViewById(R.id.ImageViewDelete);
				
				editTextContact.setText(sLinkName);
				editTextContact.setEnabled(false);
				editTextEmail.setText(sEmail);
				// Every row's tag must be a Long contact ID. removeLink, getLinkIds and isLink
				// cast the tag without checking it.
				viewLinkContactEdit.setTag(lContactID);
				
				final long lID = lContactID;
				imageViewDelete.setOnClickListener(new View.OnClickListener()
				{			
					@Override
					public void onClick(View view)
					{
						removeLink(lID);					
					}
				});
			}
			else
			{
				if (lContactID != 0) // if its a valid link see if we need to override the name
				{				
					// The stored ID no longer points to a contact, look it up by name
					if (App.DB != null && !App.DB.isContact(lContactID))
					{
						long[] alContactID;
						
						alContactID = App.DB.findContact(sName, null, null);
						if (alContactID != null && alContactID.length > 0)
						{
							lContactID = alContactID[0];
							Log.d(TAG, "addLink() Contact ID is invalid, found id by name");
						}
						else
						{
							Log.d(TAG, "addLink() Contact ID is invalid, unable to find record by name");
							lContactID = 0;
						}
					}
					
					// try to load the name from the database
					if (lContactID != 0 && App.DB != null)
					{
						// The name is rebuilt only for sort orders that getContactLinkNameFromDB
						// formats. For other orders the name passed in is kept.
						if (iContactSortOrder == 1 ||
							iContactSortOrder == 4 ||
							iContactSortOrder == 5 ||
							iContactSortOrder == 7)
						{
							sLinkName = getContactLinkNameFromDB(lContactID, iContactSortOrder);
						}
					}
				}
				
				textViewContact = (TextView) viewLinkContactEdit.findViewById(R.id.TextViewContact);
				if (sLinkName != null && sLinkName.length() > 0)
				{
					textViewContact.setText(sLinkName);
				}
				else
				{
					textViewContact.setText(sName);
				}
				textViewContact.setTag(lContactID);
				viewLinkContactEdit.setTag(lContactID);
				changeAppearance((LinearLayout) viewLinkContactEdit);
				textViewContact.setTextAppearance(getContext(), getViewStyleMedium());
				updateFont(textViewContact);
				
				// Assign a listener to the link item
				final long lID = lContactID;				
				if (lID != 0)
				{
					Utility.makeClickableView(textViewContact, getContext(), m_iThemeID, new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							// The ID is read back from the tag rather than the captured value.
							long lID = (Long) view.getTag();
							BaseActivity.this.onViewContact(lID);
						}
					});
				}
			}
		}
	}
	
	protected void clearLinks()
	{
		LinearLayout linearLayoutLinks;
		
		if (m_iLinkingLayoutID != 0)
		{
			Log.d(TAG, "clearLinks()");
			linearLayoutLinks = (LinearLayout) findViewById(m_iLinkingLayoutID);
			if (linearLayoutLinks != null)
			{
				linearLayoutLinks.removeAllViews();
			}	
		}
	}	
	
	protected void addLinks(String sNames, String sIDs, String sEmails)
	{
		LinearLayout linearLayout;
		ArrayList<ClSqlDatabase.LinkingEntry> arrayListLinkEntries;
		
		linearLayout = (LinearLayout) findViewById(m_iLinkingLayoutID);
		if (linearLayout != null)
		{
			// The three lists are passed in the order IDs, names, emails, which differs from this
			// method's parameter order.
			arrayListLinkEntries = ClSqlDatabase.LinkingInfo.getLinkingInfo(sIDs, sNames, sEmails);
			// Existing rows are cleared first, so the result shows only the given links.
			linearLayout.removeAllViews();
			
			for (ClSqlDatabase.LinkingEntry linkingEntry : arrayListLinkEntries)
			{
				addLink(linkingEntry.ID, linkingEntry.Name, linkingEntry.Email);
			}						
		}
	}
	
	protected void removeLink(long lID)
	{
		LinearLayout linearLayoutLinks;
		View viewEditLinkContact;
		long lEditLinkID;
		
		linearLayoutLinks = (LinearLayout) findViewById(m_iLinkingLayoutID);
		if (linearLayoutLinks != null)
		{
			for(int i = 0; i < linearLayoutLinks.getChildCount(); i++)
			{
				viewEditLinkContact = linearLayoutLinks.getChildAt(i);
				if (viewEditLinkContact != null)
				{
					lEditLinkID = (Long) viewEditLinkContact.getTag();
					if (lID == lEditLinkID)
					{
						// Only the first row with a matching ID is removed.
						linearLayoutLinks.removeViewAt(i);
						break;
					}
				}
			}
		}
	}
	
	// Return the list of Link IDs with a ';' between them
	protected String getLinkIds()
	{
		LinearLayout linearLayoutLinks;
		View viewEditLinkContact;
		long lEditLinkID;
		String sLinkIds = null;
		
		linearLayoutLinks = (LinearLayout) findViewById(m_iLinkingLayoutID);
		if (linearLayoutLinks != null)
		{
			// Returns null when the layout is missing or has no rows. IDs 5 and 9 become "5;9"
			// before normalizeList.
			if (linearLayoutLinks.getChildCount() > 0) sLinkIds = "";
				
			for(int i = 0; i < linearLayoutLinks.getChildCount(); i++)
			{
				viewEditLinkContact = linearLayoutLinks.getChildAt(i);
				if (viewEditLinkContact != null)
				{
					lEditLinkID = (Long) viewEditLinkContact.getTag();
					if (i > 0) sLinkIds += ";";
					sLinkIds += lEditLinkID;
				}
			}
		}
		
		// Make sure the semi-colons line up with the other lists
		if (sLinkIds != null)
		{
			sLinkIds = CL_Tables.normalizeList(sLinkIds);
		}

		return sLinkIds;
	}

	protected String getLinkNames()
	{
		LinearLayout linearLayoutLinks;
		View viewEditLinkContact;
		EditText editTextContact;
		String sEditLinkName;
		String sLinkNames = null;
		
		linearLayoutLinks = (LinearLayout) findViewById(m_iLinkingLayoutID);
		if (linearLayoutLinks != null)
		{
			if (linearLayoutLinks.getChildCount() > 0) sLinkNames = "";
				
			for(int i = 0; i < linearLayoutLinks.getChildCount(); i++)
			{
				viewEditLinkContact = linearLayoutLinks.getChildAt(i);
				if (viewEditLinkContact != null)
				{
					// Rows without EditTextContact contribute nothing, and the view layout has no
					// such field.
					editTextContact = (EditText) viewEditLinkContact.findViewById(R.id.EditTextContact);
					if (editTextContact != null)
					{
						sEditLinkName = editTextContact.getText().toString();
						if (i > 0) sLinkNames += ";";
						sLinkNames += sEditLinkName;
					}
				}
			}
		}
		
		// Make sure the semi-colons line up with the other lists
		if (sLinkNames != null)
		{
			sLinkNames = CL_Tables.normalizeList(sLinkNames);
		}
		
		return sLinkNames;
	}

	protected String getLinkEmails()
	{
		LinearLayout linearLayoutLinks;
		View viewEditLinkContact;
		EditText editTextEmail;
		String sEditLinkEmail;
		String sLinkEmails = null;
		
		linearLayoutLinks = (LinearLayout) findViewById(m_iLinkingLayoutID);
		if (linearLayoutLinks != null)
		{
			if (linearLayoutLinks.getChildCount() > 0) sLinkEmails = "";
				
			for(int i = 0; i < linearLayoutLinks.getChildCount(); i++)
			{
				viewEditLinkContact = linearLayoutLinks.getChildAt(i);
				if (viewEditLinkContact != null)
				{
					editTextEmail = (EditText) viewEditLinkContact.findViewById(R.id.EditTextEmail);
					if (editTextEmail != null)
					{
						sEditLinkEmail = editTextEmail.getText().toString();
						if (i > 0) sLinkEmails += ";";
						sLinkEmails += sEditLinkEmail;
					}
				}
			}						
		}
		
		// Make sure the semi-colons line up with the other lists
		if (sLinkEmails != null)
		{
			sLinkEmails = CL_Tables.normalizeList(sLinkEmails);
		}
		
		return sLinkEmails;
	}
	
	protected boolean isLink(long lID)
	{
		LinearLayout linearLayoutLinks;
		View viewEditLinkContact;
		long lEditLinkID;
		
		linearLayoutLinks = (LinearLayout) findViewById(m_iLinkingLayoutID);
		if (linearLayoutLinks != null)
		{
			for(int i = 0; i < linearLayoutLinks.getChildCount(); i++)
			{
				viewEditLinkContact = linearLayoutLinks.getChildAt(i);
				if (viewEditLinkContact != null)
				{
					lEditLinkID = (Long) viewEditLinkContact.getTag();
					if (lID == lEditLinkID) return true;					
				}
			}
		}
		
		return false;		
	}
	
	/**
	 * Stores the category layout and button IDs used by addCategory.
	 */
	protected void initializeCategories(int iLayoutID, int iAddButtonID, boolean bViewMode)
	{
		m_iCategoryLayoutID = iLayoutID;
		m_iCategoryAddButtonID = iAddButtonID;
		m_bCategoryViewMode = bViewMode;
		
		if (m_iCategoryAddButtonID != 0)
		{
			Button buttonAdd = (Button) findViewById(m_iCategoryAddButtonID);
			buttonAdd.setOnClickListener( new View.OnClickListener()
			{
				public void onClick(View view)
				{
					Log.d(TAG, "User clicked Set Categories button");
					BaseActivity.this.onAddCategory();
				}
			});
		}
	}
	
	protected void onAddCategory()
	{
		Intent intent = new Intent(BaseActivity.this.getContext(), CategoryListActivity.class);
		intent.putExtra("extraPickerMode", true);
		intent.putExtra("extraRecordType", getRecordType());
		// The chosen categories come back through onActivityResult with request code 12004.
		startActivityForResult(intent, ACTIVITY_CATEGORYPICKER);
	}

	protected void addCategory(final String sName)
	{
		LinearLayout linearLayoutCategories;
		View viewEntry;
		
		if (sName == null || sName.length() == 0) return;
		
		// Reserved values are only accepted in edit and view activities
		if ((this instanceof BaseEditActivity) ||
			(this instanceof BaseViewActivity) ||
			(!sName.equalsIgnoreCase("*") && !sName.equalsIgnoreCase("-")))
		{
			linearLayoutCategories = (LinearLayout) findViewById(m_iCategoryLayoutID);
			try
			{
				String sCurrentCategories;

				Log.d(TAG, "addCategory("+sName+")");

				// Check for duplicates
				sCurrentCategories = Categories.getNormalizedCategoryList(m_sCategories);
				if (sCurrentCategories != null)
				{
					// The duplicate check ignores case and only matches a name with ';' on both
					// sides in the normalized list. For example, "Work" is found in ";home;work;".
					if (sCurrentCategories.toUpperCase().indexOf(";" + sName.toUpperCase() + ";") >= 0) return;
				}

				// The category string is extended even when the layout is missing, so
				// m_sCategories can list names that have no row.
				if (m_sCategories == null) m_sCategories = sName;
				else m_sCategories += ";" + sName;

				if (linearLayoutCategories != null)
				{
					if (m_bCategoryViewMode)
					{
						View.inflate(getContext(), R.layout.category_info_view, linearLayoutCategories);
					}
					else
					{
						View.inflate(getContext(), R.layout.category_info_edit, linearLayoutCategories);				
					}
					viewEntry = linearLayoutCategories.getChildAt(linearLayoutCategories.getChildCount() - 1);
					
					// Setup the category color square to match the color this category has (if changed)
					LinearLayout linearLayoutColor = (LinearLayout) viewEntry.findViewById(R.id.LinearLayoutColor);
					// Display size 3 shrinks the color box to 12dp. At a density of 2.0 that is 24
					// px.
					if (m_iDisplaySizeID == DisplaySize.DISPLAYSIZE_TYPEA)
					{
						DisplayMetrics dm = App.getDisplayMetrics(getContext());
						linearLayoutColor.getLayoutParams().height = (int) (12 * dm.density);
						linearLayoutColor.getLayoutParams().width  = (int) (12 * dm.density);
					}
		
					int iCategoryColor = getCategoryColor(sName);
					int iBorderColor = Categories.borderColor(iCategoryColor);
					Utility.createCategoryBox(getContext(), linearLayoutColor, iCategoryColor, iBorderColor);
					
					if (!m_bCategoryViewMode)
					{
						final TextView textViewCategory = (TextView) viewEntry.findViewById(R.id.TextViewCategory);
						final ImageView imageViewDelete = (ImageView) viewEntry.findViewById(R.id.ImageViewDelete);
		
						textViewCategory.setText(sName);
						textViewCategory.setEnabled(false);
						viewEntry.setTag(sName);
						
						imageViewDelete.setOnClickListener(new View.OnClickListener()
						{			
							@Override
							public void onClick(View view)
							{
								removeCategory(sName);
							}
						});
					}
					else
					{
						final TextView textViewCategory = (TextView) viewEntry.findViewById(R.id.TextViewCategory);
		
						textViewCategory.setText(sName);
						textViewCategory.setTag(sName);
						viewEntry.setTag(sName);
						changeAppearance((LinearLayout) viewEntry);
					}
					
					// Make the entry display in the correct format
					updateAllFonts((ViewGroup) viewEntry);
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "addCategory()", e);
			}
		}
	}

	protected void changeAppearance(ViewGroup viewGroup)
	{
		changeAppearance(viewGroup, null);
		
	}
	protected void changeAppearance(ViewGroup viewGroup, int[] aiExcludeIDs)
	{
		Utility.changeAppearance(getContext(), viewGroup, getViewStyle(), getViewStyleBold(), aiExcludeIDs,
																getViewStyleLarge(),
		                                            getViewStyleSmall(), getViewStyleLargeBold(), getViewStyleSmallBold(),
		                                            getViewStyleVerySmall(), getViewStyleVerySmallBold(), getViewStyleMedium(),
		                                            getViewStyleMediumBold());
	}

    /** Split the category string into an array and add each item to the category layout. **/
    protected void addCategories(String sCategoryNames)
    {
        String[] asNames = null;

        LinearLayout cLayout = (LinearLayout) findViewById(m_iCategoryLayoutID);
        if(cLayout != null)
        {
            if(sCategoryNames != null) sCategoryNames = sCategoryNames.trim();
            asNames = Utility.splitString(sCategoryNames, ";");
            // Cleared first so a repeated call replaces the list rather than appending to it. A
            // null or empty name list leaves the layout empty.
            cLayout.removeAllViews();

            int iCount = 0;
            if(asNames != null) iCount = asNames.length;
            for(int i=0; i<iCount; i++)
            {
                addCategory(asNames[i]);
            }
        }

        // Runs even when the category layout is not found.
        updateAddCategoryButton();
    }

    /** Remove the category with the specified name at this category layout. **/
    protected void removeCategory(String sName)
    {
        String sTemp;

        LinearLayout cLayout = (LinearLayout) findViewById(m_iCategoryLayoutID);
        if(cLayout != null)
        {
            View cSubView;
            int iCount = cLayout.getChildCount();
            for(int iChild=0; iChild<iCount; iChild++)
            {
                cSubView = cLayout.getChildAt(iChild);

                sTemp = (String) cSubView.getTag();
                // Only the first case-insensitive match is removed. The break also keeps the loop
                // from indexing past the shortened child list, since iCount is not updated after
                // removeViewAt. sName must not be null.
                if(sName.equalsIgnoreCase(sTemp))
                {
                    cLayout.removeViewAt(iChild);
                    break;
                }
            }

            // Rebuilt from the layout so m_sCategories matches what is shown.
            m_sCategories = getCategoryNames();
        }

        updateAddCategoryButton();
    }

    /** Scan the category layout and return the display string returned as a ";" separated list. **/
    protected String getCategoryNames()
    {
        int iCount;
        String sResult = null;
        String sTemp;

        LinearLayout cLayout = (LinearLayout) findViewById(m_iCategoryLayoutID);
        if(cLayout != null)
        {
            View cSubView;
            TextView cTextView;

            iCount = cLayout.getChildCount();
            // The result stays null, not an empty string, when the layout is missing or has no
            // children.
            if(iCount > 0) sResult = ";";
            for(int iChild=0; iChild<iCount; iChild++)
            {
                cSubView = cLayout.getChildAt(iChild);
                cTextView = (TextView) cSubView.findViewById(R.id.TextViewCategory);
                if(cTextView != null)
                {
                    sTemp = cTextView.getText().toString();
                    if(sResult.length() > 0) sResult += ";";
                    sResult += sTemp;
                }
            }

            if(iCount > 0) sResult += ";";
        }

        return sResult;
    }

    /** Returns TRUE if the specified name is already in the layout. **/
    protected boolean isCategory(String sName)
    {
        String sTemp;
        boolean bResult = false;

        LinearLayout cLayout = (LinearLayout) findViewById(m_iCategoryLayoutID);
        if(cLayout != null)
        {
            View cSubView;
            int iCount = cLayout.getChildCount();
            for(int iChild=0; iChild<iCount; iChild++)
            {
                cSubView = cLayout.getChildAt(iChild);

                // Every child view must carry its category name as a String tag; a child without
                // one throws here.
                sTemp = (String)cSubView.getTag();
                if(sTemp.equalsIgnoreCase(sName))
                {
                    bResult = true;
                    break;
                }
            }
        }

        return bResult;
    }

    /** Send an intent to show this contact record to the user. **/
    protected void onViewContact(long lID)
    {
        // The record URI is the contacts content URI with the ID appended; for example, ID 42
        // gives CONTENT_URI + "/42".
        Intent cIntent = new Intent(getContext(), ContactViewActivity.class);
        cIntent.setAction(Intent.ACTION_VIEW);
        cIntent.setData(Uri.withAppendedPath(ClxContacts.CONTENT_URI, Long.toString(lID)));
        startActivity(cIntent);
    }


    /** Parameter iPosition is a 0 based value specifying which record was selected in the list. If in
        multi-select mode we will mark the item position as selected. **/
    protected void onListItemClick(ListView l, View v, int iPosition, long id)
    {
        try
        {
            // Clicks are ignored while a context menu or one of the managed dialogs is open.
            // Exceptions are logged and not rethrown.
            if(!m_bContextMenuVisible && !isDialogOpen())
            {
                // The list position doubles as the privacy index and the row id as the record ID.
                if(isMultiSelectMode()) onListItemSelect(iPosition, id);
                else onView(iPosition, id);
            }
        }
        catch(Exception ex)
        {
            Log.e(TAG, "onListItemClick()", ex);
        }
    }

    /** Returns TRUE if one of the dialogs managed directly is currently showing. **/
    protected boolean isDialogOpen()
    {
        // All checks run without an early return. Any one showing dialog, or the context menu
        // flag, makes the result TRUE.
        boolean bResult = false;

        if(m_dlgGenericProgress != null)
        {
            if(m_dlgGenericProgress.isShowing()) bResult = true;
        }

        if(m_dlgGenericProgressBar != null)
        {
            if(m_dlgGenericProgressBar.isShowing()) bResult = true;
        }

        if(m_cGenericSelectionDlg != null)
        {
            if(m_cGenericSelectionDlg.isShowing()) bResult = true;
        }

        if(m_bContextMenuVisible) bResult = true;

        return bResult;
    }

    /** Returns FALSE and prompts for the privacy unlock when the record is private and locked,
        otherwise returns TRUE. **/
    protected boolean onView(int iPrivateIndex, long lPrivateID)
    {
        boolean bResult = true;

        if(isPrivate(iPrivateIndex, lPrivateID) && !DejaLink.isPrivacyPasswordValid(true) && (m_bHidePrivate || m_bMaskPrivate))
        {
            // Check if the user should enter their privacy password
            m_iPrivateAction = PRIVATE_ACTION_VIEW;
            m_lPrivateID = lPrivateID;
            m_iPrivateIndex = iPrivateIndex;

            long lPrivacyUnlockMode = App.getPrefLong(getContext(), "privacyUnlockMode", -1);
            // Unlock mode 0 and 1 open different managed dialogs and 2 opens the biometric prompt.
            // Any other value, including the -1 default when the preference was never set, shows
            // nothing, yet the method still returns FALSE and the pending action stays stored.
            if(lPrivacyUnlockMode == 0)
            {
                if(!isFinishing())
                    showDialog(DIALOG_PASSWORD_VERIFY);
            }
            else if(lPrivacyUnlockMode == 1)
            {
                if(!isFinishing())
                    showDialog(DIALOG_UNLOCK_PRIVACY);
            }
            else if(lPrivacyUnlockMode == 2)
            {
                if(!isFinishing())
                    showPrivacyDialogBiometric();
            }

            bResult = false;
        }

        return bResult;
    }

    /** Returns FALSE and prompts for the privacy unlock when the record is private and locked,
        otherwise returns TRUE. **/
    protected boolean onEdit(int iPrivateIndex, long lPrivateID)
    {
        return(onEdit(iPrivateIndex, lPrivateID, null));
    }

    protected boolean onEdit(int iPrivateIndex, long lPrivateID, Bundle cBundle)
    {
        boolean bResult = true;

        // Unlike onView, a negative index skips the privacy check entirely and returns TRUE.
        if(iPrivateIndex >= 0 && isPrivate(iPrivateIndex, lPrivateID) && !DejaLink.isPrivacyPasswordValid(true) && (m_bHidePrivate || m_bMaskPrivate))
        {
            // Check if the user should enter their privacy password
            m_iPrivateAction = PRIVATE_ACTION_EDIT;
            m_lPrivateID = lPrivateID;
            m_iPrivateIndex = iPrivateIndex;

            long lPrivacyUnlockMode = App.getPrefLong(getContext(), "privacyUnlockMode", -1);
            // Same unlock mode mapping as onView, so an unknown mode prompts nothing but still
            // returns FALSE.
            if(lPrivacyUnlockMode == 0)
            {
                if(!isFinishing())
                    showDialog(DIALOG_PASSWORD_VERIFY);
            }
            else if(lPrivacyUnlockMode == 1)
            {
                if(!isFinishing())
                    showDialog(DIALOG_UNLOCK_PRIVACY);
            }
            else if(lPrivacyUnlockMode == 2)
            {
                if(!isFinishing())
                    showPrivacyDialogBiometric();
            }

            bResult = false;
        }

        return bResult;
    }

    /** Returns FALSE and prompts for the privacy unlock when the record is private and locked,
        otherwise returns TRUE. **/
    protected boolean onView(long lPrivateID)
    {
        boolean bResult = true;

        if(isPrivate(lPrivateID) && !DejaLink.isPrivacyPasswordValid(true) && (m_bHidePrivate || m_bMaskPrivate))
        {
            // Check if the user should enter their privacy password
            m_iPrivateAction = PRIVATE_ACTION_VIEW;
            m_lPrivateID = lPrivateID;
            // -1 marks that the pending record is known only by its ID, not by a list position.
            m_iPrivateIndex = -1;

            long lPrivacyUnlockMode = App.getPrefLong(getContext(), "privacyUnlockMode", -1);
            // Same unlock mode mapping as the index based onView, so an unknown mode prompts
            // nothing but still returns FALSE.
            if(lPrivacyUnlockMode == 0)
            {
                if (!isFinishing())
                    showDialog(DIALOG_PASSWORD_VERIFY);
            }
            else if(lPrivacyUnlockMode == 1)
            {
                if (!isFinishing())
                    showDialog(DIALOG_UNLOCK_PRIVACY);
            }
            else if(lPrivacyUnlockMode == 2)
            {
                if (!isFinishing())
                    showPrivacyDialogBiometric();
            }

            bResult = false;
        }

        return bResult;
    }

    /** This function chooses one of the two isPrivate functions based on the view type. **/
    protected boolean isPrivate(int iPrivateIndex, long lPrivateID)
    {
        boolean bResult;
        // Expandable lists look up privacy by record ID and flat lists by 0 based position, so
        // callers must supply whichever value the current list type uses.
        if(this.isExpandableListView()) bResult = isPrivate(lPrivateID);
        else bResult = isPrivate(iPrivateIndex);
        return(bResult);
    }

    /** Catch the response from other intents and choose how to handle it. **/
    @Override
    protected void onActivityResult(int iRequestCode, int iResultCode, Intent cIntent)
    {
        Log.d(TAG, "onActivityResult(" + iRequestCode + ")");

        // Base handling runs first so FragmentActivity can still deliver results to its fragments.
        super.onActivityResult(iRequestCode, iResultCode, cIntent);

        // In tablet mode, results that belong to the embedded activity are forwarded to it and
        // none of the handlers below run. If that activity is not a BaseActivity, the result is
        // dropped.
        if(isTabletMode() && (m_cTabletActivity != null) && isTabletActivityResult(iRequestCode))
        {
            if(m_cTabletActivity instanceof BaseActivity)
                ((BaseActivity)m_cTabletActivity).onActivityResult(iRequestCode, iResultCode, cIntent);
        }
        else
        {
            String[] asIDs;
            String[] asNames;
            String[] asEmails;
            String sID;
            String sName;
            String sEmail;
            long lID;

            switch(iRequestCode)
            {
                case(ACTIVITY_CONTACTPICKER): // contact picker
                {
                    // Results other than RESULT_OK are ignored for this request.
                    switch (iResultCode)
                    {
                        case (Activity.RESULT_OK):
                        {
                            // The contact ID arrives either as a String holding a ";" separated
                            // multi-selection or as a long for a single pick.
                            Object cTemp = cIntent.getExtras().get("extraContactID");
                            if (cTemp instanceof String)
                            {
                                String sIDs = (String) cTemp;
                                String sNames = cIntent.getStringExtra("extraContactName");
                                String sEmails = cIntent.getStringExtra("extraContactEmail");

                                // String.split drops trailing empty entries, so the name and email
                                // arrays can be shorter than the ID array. For example, IDs "5;7"
                                // with names "Ann;" give asNames ["Ann"], and contact 7 gets a
                                // null name.
                                asIDs = sIDs.split(";");
                                asNames = sNames.split(";");
                                asEmails = sEmails.split(";");

                                for (int i = 0, iCount = asIDs.length; i < iCount; i++)
                                {
                                    // Always true because the loop is bounded by asIDs.length.
                                    if (i < asIDs.length) sID = asIDs[i];
                                    else sID = null;

                                    if (i < asNames.length) sName = asNames[i];
                                    else sName = null;

                                    if (i < asEmails.length) sEmail = asEmails[i];
                                    else sEmail = null;

                                    // Each ID is parsed in its own try, so one non-numeric entry
                                    // is logged and skipped without stopping the rest.
                                    try
                                    {
                                        lID = Long.parseLong(sID);
                                        if(!isLink(lID)) addLink(lID, sName, sEmail);
                                        // The callback fires for every picked contact, including
                                        // ones that were already linked.
                                        if(m_AddLinkCallback != null)
                                            m_AddLinkCallback.onAddLink(lID, sName);
                                    }
                                    catch(Exception ex)
                                    {
                                        Log.e(TAG, "onActivityResult() ACTIVITY_CONTACT_PICKER", ex);
                                    }
                                }
                            }
                            else
                            {
                                // A missing extra yields ID 0, which is still passed to isLink and
                                // addLink.
                                lID = cIntent.getLongExtra("extraContactID", 0);
                                sName = cIntent.getStringExtra("extraContactName");
                                sEmail = cIntent.getStringExtra("extraContactEmail");
                                if(!isLink(lID)) addLink(lID, sName, sEmail);
                                if(m_AddLinkCallback != null)
                                    m_AddLinkCallback.onAddLink(lID, sName);
                            }
                            break;
                        }
                    }
                    break;
                }

                case(ACTIVITY_CATEGORYPICKER): // category picker
                {
                    // Results other than RESULT_OK are ignored for this request.
                    switch (iResultCode)
                    {
                        case (Activity.RESULT_OK):
                        {
                            String sCategory = cIntent.getStringExtra("extraCategoryName");
                            String sMultiSelectResult = cIntent.getStringExtra("extraCategoryNames");

                            // Both the single name and the multi-selection list are applied.
                            // Duplicates are filtered case-insensitively by onCategoryAdd.
                            if((sCategory != null) && (sCategory.length() > 0)) onCategoryAdd(sCategory);

                            // Multiple categories returned from a multi-selection.
                            if((sMultiSelectResult != null) && (sMultiSelectResult.length() > 0))
                            {
                                String[] asCategories = Categories.categoriesToArray(sMultiSelectResult);
                                for(String sTmp: asCategories) onCategoryAdd(sTmp);
                            }
                            break;
                        }
                    }
                    break;
                }

                case(ACTIVITY_GETALARMSOUND): // alarm sound picker
                {
                    // Called for every result code, cancelled ones included, so the handler must
                    // check the intent itself. The picture, file picker and enrollment handlers
                    // below are called the same way.
                    onAlarmSoundReceived(cIntent);
                    break;
                }

                case(ACTIVITY_GETCAMERAPICTURE): // camera picture
                {
                    onGetCameraPictureResult(cIntent);
                    break;
                }

                case(ACTIVITY_GETGALLERYPICTURE): // gallery picture
                {
                    onGetGalleryPictureResult(cIntent);
                    break;
                }

                case(ACTIVITY_FILEPICKER): // file picker
                {
                    onGetFilePickerResult(cIntent);
                    break;
                }

                case(ACTIVITY_SELECT_BACKUP_FOLDER): // backup folder selection
                {
                    // A cancelled selection reports null to onBackupFolderSelected.
                    if(iResultCode == Activity.RESULT_OK)
                    {
                        try
                        {
                            Uri oUri = cIntent.getData();
                            // Persisting the grant keeps read and write access to the chosen
                            // folder after the app restarts. The URI is saved only after the grant
                            // succeeds. If anything here throws, the error is logged and
                            // onBackupFolderSelected is not called at all.
                            getContentResolver().takePersistableUriPermission(oUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            App.setPrefStr(getContext(), "backupUri", oUri.toString());
                            onBackupFolderSelected(oUri);
                        }
                        catch(Exception ex)
                        {
                            Log.e(TAG, "onActivityResult(ACTIVITY_SELECT_BACKUP_FOLDER)", ex);
                        }
                    }
                    else onBackupFolderSelected(null);
                    break;
                }

                case(ACTIVITY_BIOMETRIC_ENROLL): // biometrics enrollment
                {
                    onBiometricEnrolled();
                    break;
                }
            }
        }
    }

    protected void onCategoryAdd(String sCategory)
    {
        try
        {
            // Case-insensitive check, so "Work" and "work" count as the same category.
            if(!isCategory(sCategory)) addCategory(sCategory);

            updateAddCategoryButton();
        }
        catch(Exception ex)
        {
            Log.e(TAG, "onCategoryAdd()", ex);
        }
    }

    /** Display a generic progress dialog with the specified parameters. **/
    public void showGenericProgress(String sMessage, int iPercentComplete)
    {
        showGenericProgress(sMessage, iPercentComplete, null);
    }

    /** Display a generic progress dialog with the specified parameters. **/
    public void showGenericProgress(String sMessage, int iPercentComplete, final ProgressCancelCallback cCallback)
    {
        // Any negative percentage selects the spinner; 0 and above select the progress bar.
        if(iPercentComplete >= 0) m_bGenericProgressIndeterminate = false;
        else m_bGenericProgressIndeterminate = true;

        try
        {
            // A negative percentage shows the spinner dialog, otherwise the progress bar dialog.
            if(m_bGenericProgressIndeterminate)
            {
                if (!isFinishing())
                {
                    showDialog(DIALOG_GENERIC_PROGRESS);
                }
            }
            else
            {
                if (!isFinishing())
                {
                    showDialog(DIALOG_GENERIC_PROGRESS_BAR);
                }
            }

            // The two dialog fields are checked independently, so if both exist, both are updated.
            if(m_dlgGenericProgress != null)
            {
                m_dlgGenericProgress.setMessage(sMessage);
                updateGenericProgress(sMessage, iPercentComplete);

                // A null callback leaves any cancel listener set by an earlier call in place.
                if(cCallback != null)
                {
                    m_dlgGenericProgress.setCancelable(true);
                    m_dlgGenericProgress.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            cCallback.onCancel();
                        }
                    });
                }
            }

            if(m_dlgGenericProgressBar != null)
            {
                m_dlgGenericProgressBar.setProgress(sMessage);

                if(cCallback != null)
                {
                    m_dlgGenericProgressBar.setButtonType(2);
                    m_cProgressBarCancelListener = cCallback;
                }

                updateGenericProgress(sMessage, iPercentComplete);
            }
        }
        catch(Exception ex)
        {
            Log.e(TAG, "showGenericProgress()", ex);
        }
    }

    /** Update the display elements as appropriate when a generic progress action completes. **/
    protected void updateGenericProgressComplete()
    {
        if(m_dlgGenericProgressBar != null)
        {
            // Bars switched to button type 2 by showGenericProgress with a callback stay open here
            // instead of being dismissed.
            if(m_dlgGenericProgressBar.getButtonType() == 0)
                dismissGenericProgress();
            else m_dlgGenericProgressBar.setButtonType(1);
        }
    }

    /** Call this function if you need to update the message and or the percent complete of the displayed
        generic progress dialog. **/
    protected void updateGenericProgress(String sMessage, int iPercentComplete)
    {
        // The spinner shows only the message; iPercentComplete is used by the progress bar alone.
        if(m_dlgGenericProgress != null)
        {
            m_dlgGenericProgress.setMessage(sMessage);
        }

        if(m_dlgGenericProgressBar != null)
        {
            m_dlgGenericProgressBar.setProgress(sMessage, iPercentComplete);
        }
    }

    /** Dismiss the generic progress dialogs. **/
    public void dismissGenericProgress()
    {
        try
        {
            if(m_dlgGenericProgress != null)
            {
                // The spinner is dismissed but not removed as a managed dialog, so the same
                // instance is shown again next time.
                m_dlgGenericProgress.dismiss();
            }

            if(m_dlgGenericProgressBar != null)
            {
                m_dlgGenericProgressBar.dismiss();

                // Remove the managed dialog so it is recreated the next time it is shown.
                removeDialog(DIALOG_GENERIC_PROGRESS_BAR);
            }
        }
        catch(Exception ex)
        {
            Log.e(TAG, "dismissGenericProgress()", ex);
        }
    }

    /** Return TRUE if a generic progress dialog exists. **/
    protected boolean isProgressVisible()
    {
        // Reports whether the dialog objects exist, not whether they are showing.
        // dismissGenericProgress does not clear these fields, so this can stay TRUE after a
        // dismiss.
        boolean bResult = false;
        if(m_dlgGenericProgress != null) bResult = true;
        if(m_dlgGenericProgressBar != null) bResult = true;
        return(bResult);
    }

    /** Store and save the newly chosen display size. If overridden in a derived class, the derived class
        must call the super class function. **/
    protected void onChangeDisplaySize(int iDisplaySizeID)
    {
        Log.d(TAG, "onChangeDisplaySize(" + DisplaySize.getLogName(iDisplaySizeID) + ")");

        m_iDisplaySizeID = iDisplaySizeID;

        // Saved together with m_iDisplaySizeMiscFlag so the extra flags persist with the new size.
        DejaLink.saveDisplaySize(this, m_iDisplaySizeID, m_iDisplaySizeMiscFlag);
    }

    /**
     * Display IDs 1, 2 and 3 each pick their own theme. Any other ID, including 0, falls back to
     * the Business theme.
     */
    protected int getStyle()
    {
        int iResult;
        switch(m_iDisplaySizeID)
        {
            case(DisplaySize.DISPLAYSIZE_BUSINESS):
                iResult = R.style.BusinessTheme;
                break;
            case(DisplaySize.DISPLAYSIZE_DELIGHTFUL):
                iResult = R.style.DelightfulTheme;
                break;
            case(DisplaySize.DISPLAYSIZE_TYPEA):
                iResult = R.style.TypeATheme;
                break;
            default:
                iResult = R.style.BusinessTheme;
                break;
        }
        return(iResult);
    }

    /**
     * Same ID mapping and Business fallback as getStyle. The other getViewStyle variants below
     * follow it too.
     */
    protected int getViewStyle()
    {
        int iResult;
        switch(m_iDisplaySizeID)
        {
            case(DisplaySize.DISPLAYSIZE_BUSINESS):
                iResult = R.style.ViewScreenBusiness;
                break;
            case(DisplaySize.DISPLAYSIZE_DELIGHTFUL):
                iResult = R.style.ViewScreenDelightful;
                break;
            case(DisplaySize.DISPLAYSIZE_TYPEA):
                iResult = R.style.ViewScreenTypeA;
                break;
            default:
                iResult = R.style.ViewScreenBusiness;
                break;
        }
        return(iResult);
    }

    protected int getViewStyleBold()
    {
        int iResult;
        switch(m_iDisplaySizeID)
        {
            case(DisplaySize.DISPLAYSIZE_BUSINESS):
                iResult = R.style.ViewScreenBusiness_Bold;
                break;
            case(DisplaySize.DISPLAYSIZE_DELIGHTFUL):
                iResult = R.style.ViewScreenDelightful_Bold;
                break;
            case(DisplaySize.DISPLAYSIZE_TYPEA):
                iResult = R.style.ViewScreenTypeA_Bold;
                break;
            default:
                iResult = R.style.ViewScreenBusiness_Bold;
                break;
        }
        return(iResult);
    }

    protected int getViewStyleLarge()
    {
        int iResult;
        switch(m_iDisplaySizeID)
        {
            case(DisplaySize.DISPLAYSIZE_BUSINESS):
                iResult = R.style.ViewScreenBusiness_Large;
                break;
            case(DisplaySize.DISPLAYSIZE_DELIGHTFUL):
                iResult = R.style.ViewScreenDelightful_Large;
                break;
            case(DisplaySize.DISPLAYSIZE_TYPEA):
                iResult = R.style.ViewScreenTypeA_Large;
                break;
            default:
                iResult = R.style.ViewScreenBusiness_Large;
                break;
        }
        return(iResult);
    }

    protected int getViewStyleLargeBold()
    {
        int iResult;
        switch(m_iDisplaySizeID)
        {
            case(DisplaySize.DISPLAYSIZE_BUSINESS):
                iResult = R.style.ViewScreenBusiness_Large_Bold;
                break;
            case(DisplaySize.DISPLAYSIZE_DELIGHTFUL):
                iResult = R.style.ViewScreenDelightful_Large_Bold;
                break;
            case(DisplaySize.DISPLAYSIZE_TYPEA):
                iResult = R.style.ViewScreenTypeA_Large_Bold;
                break;
            default:
                iResult = R.style.ViewScreenBusiness_Large_Bold;
                break;
        }
        return(iResult);
    }

    protected int getViewStyleSmall()
    {
        int iResult;
        switch(m_iDisplaySizeID)
        {
            case(DisplaySize.DISPLAYSIZE_BUSINESS):
                iResult = R.style.ViewScreenBusiness_Small;
                break;
            case(DisplaySize.DISPLAYSIZE_DELIGHTFUL):
                iResult = R.style.ViewScreenDelightful_Small;
                break;
            case(DisplaySize.DISPLAYSIZE_TYPEA):
                iResult = R.style.ViewScreenTypeA_Small;
                break;
            default:
                iResult = R.style.ViewScreenBusiness_Small;
                break;
        }
        return(iResult);
    }

    protected int getViewStyleSmallBold()
    {
        int iResult;
        switch(m_iDisplaySizeID)
        {
            case(DisplaySize.DISPLAYSIZE_BUSINESS):
                iResult = R.style.ViewScreenBusiness_Small_Bold;
                break;
            case(DisplaySize.DISPLAYSIZE_DELIGHTFUL):
                iResult = R.style.ViewScreenDelightful_Small_Bold;
                break;
            case(DisplaySize.DISPLAYSIZE_TYPEA):
                iResult = R.style.ViewScreenTypeA_Small_Bold;
                break;
            default:
                iResult = R.style.ViewScreenBusiness_Small_Bold;
                break;
        }
        return(iResult);
    }

    protected int getViewStyleVerySmall()
    {
        int iResult;
        switch(m_iDisplaySizeID)
        {
            case(DisplaySize.DISPLAYSIZE_BUSINESS):
                iResult = R.style.ViewScreenBusiness_VerySmall;
                break;
            case(DisplaySize.DISPLAYSIZE_DELIGHTFUL):
                iResult = R.style.ViewScreenDelightful_VerySmall;
                break;
            case(DisplaySize.DISPLAYSIZE_TYPEA):
                iResult = R.style.ViewScreenTypeA_VerySmall;
                break;
            default:
                iResult = R.style.ViewScreenBusiness_VerySmall;
                break;
        }
        return(iResult);
    }

    protected int getViewStyleVerySmallBold()
    {
        int iResult;
        switch(m_iDisplaySizeID)
        {
            case(DisplaySize.DISPLAYSIZE_BUSINESS):
                iResult = R.style.ViewScreenBusiness_VerySmall_Bold;
                break;
            case(DisplaySize.DISPLAYSIZE_DELIGHTFUL):
                iResult = R.style.ViewScreenDelightful_VerySmall_Bold;
                break;
            case(DisplaySize.DISPLAYSIZE_TYPEA):
                iResult = R.style.ViewScreenTypeA_VerySmall_Bold;
                break;
            default:
                iResult = R.style.ViewScreenBusiness_VerySmall_Bold;
                break;
        }
        return(iResult);
    }

    protected int getViewStyleMedium()
    {
        int iResult;
        switch(m_iDisplaySizeID)
        {
            case(DisplaySize.DISPLAYSIZE_BUSINESS):
                iResult = R.style.ViewScreenBusiness_Medium;
                break;
            case(DisplaySize.DISPLAYSIZE_DELIGHTFUL):
                iResult = R.style.ViewScreenDelightful_Medium;
                break;
            case(DisplaySize.DISPLAYSIZE_TYPEA):
                iResult = R.style.ViewScreenTypeA_Medium;
                break;
            default:
                iResult = R.style.ViewScreenBusiness_Medium;
                break;
        }
        return(iResult);
    }
	
	// Called by child classes to get the resource ID that corresponds to our style. This is used to quickly get styles.xml id's 
	protected int getViewStyleMediumBold()
	{
		// Display size ids 1 to 3 each have their own style. Any other value falls back to the
		// Business style.
		switch (m_iDisplaySizeID)
		{
			case DisplaySize.DISPLAYSIZE_BUSINESS :
				return R.style.ViewScreenBusiness_Medium_Bold;
	
			case DisplaySize.DISPLAYSIZE_DELIGHTFUL :
				return R.style.ViewScreenDelightful_Medium_Bold;
				
			case DisplaySize.DISPLAYSIZE_TYPEA :
				return R.style.ViewScreenTypeA_Medium_Bold;
			
			default :
				return R.style.ViewScreenBusiness_Medium_Bold;
		}// switch
	}// getViewStyleMediumBold()

	// Called by child classes to get the resource ID that corresponds to our style. This is used to quickly get styles.xml id's
	// used mainly for function calls where only the style is required and not the context
	protected int getStyleSmall()
	{
		// Newer interface versions use their own set of small styles. Any unknown size id still
		// falls back to Business.
		if (App.useInterfaceV4OrHigher(getContext()))
		{
			switch (m_iDisplaySizeID)
			{
				case DisplaySize.DISPLAYSIZE_BUSINESS :
					return R.style.BusinessTheme_Small_InterfaceV4;
		
				case DisplaySize.DISPLAYSIZE_DELIGHTFUL :
					return R.style.DelightfulTheme_Small_InterfaceV4;
					
				case DisplaySize.DISPLAYSIZE_TYPEA :
					return R.style.TypeATheme_Small_InterfaceV4;
				
				default :
					return R.style.BusinessTheme_Small_InterfaceV4;
			}// switch
		}// if
		else
		{
			switch (m_iDisplaySizeID)
			{
				case DisplaySize.DISPLAYSIZE_BUSINESS :
					return R.style.BusinessTheme_Small;
		
				case DisplaySize.DISPLAYSIZE_DELIGHTFUL :
					return R.style.DelightfulTheme_Small;
					
				case DisplaySize.DISPLAYSIZE_TYPEA :
					return R.style.TypeATheme_Small;
				
				default :
					return R.style.BusinessTheme_Small;
			}// switch
		}// else
	}// getStyleSmall()

	// Called by child classes to get the resource ID that corresponds to our style. This is used to quickly get styles.xml id's
	// used mainly for function calls where only the style is required and not the context
	protected int getStyleBold()
	{
		switch (m_iDisplaySizeID)
		{
			case DisplaySize.DISPLAYSIZE_BUSINESS :
				return R.style.BusinessThemeBold;
	
			case DisplaySize.DISPLAYSIZE_DELIGHTFUL :
				return R.style.DelightfulThemeBold;
				
			case DisplaySize.DISPLAYSIZE_TYPEA :
				return R.style.TypeAThemeBold;
		
			default :
				return R.style.BusinessThemeBold;
		}// switch
	}// getStyleBold()
	
	// Runs the next queued build request (if any) through the handler
	private void runNextBuildInternalQueue()
	{
		// This is posted through the handler, so the next build starts from the handler's thread
		// and not from the finished worker. Requests are taken oldest first, one per finished
		// build.
		m_handler.post(new Runnable() 
        {
        	public void run() 
        	{
        		if (m_buildInternalQueue.size() > 0)
        		{
        			BuildInternalInfo info = m_buildInternalQueue.get(0);
        			
        			m_buildInternalQueue.remove(0);
        			
        			Log.d(TAG, "runNextBuildInternalQueue() running next");
        			
        			startBuildInternalTable(info);
        		}// if
        	}// run
        }); // post
	}// runNextBuildInternalQueue()
	
	protected void startBuildInternalTable(long lStartRange, long lEndRange)
	{
		startBuildInternalTable(lStartRange, lEndRange, 0, 0, null);
	}// startBuildInternalTable()

	protected void startBuildInternalTable(long lStartRange, long lEndRange, Object obj)
	{
		startBuildInternalTable(lStartRange, lEndRange, 0, 0, obj);
	}// startBuildInternalTable()
	
	protected void startBuildInternalTable(long lStartRange, long lEndRange, int iMinimumRecords, long lTimeIncrement)
	{
		startBuildInternalTable(lStartRange, lEndRange, iMinimumRecords, lTimeIncrement, null);
	}// startBuildInternalTable()
	
	protected void startBuildInternalTable(long lStartRange, long lEndRange, int iMinimumRecords, long lTimeIncrement, Object obj)
	{
		startBuildInternalTable(lStartRange, lEndRange, iMinimumRecords, lTimeIncrement, obj, 0);
	}// startBuildInternalTable()
	
	protected void startBuildInternalTable(BuildInternalInfo info)
	{
		startBuildInternalTable(info.StartRange, info.EndRange, info.MinimumRecords, info.TimeIncrement, info.Obj, info.ContactID);
	}// startBuildInternalTable()
	
	/*******************************************************************************
	 * startBuildInternalTable is used to update the range of records in the
	 * internal event table on a background thread. If a build is already
	 * running the request is queued and run once the current one is done.
	 ******************************************************************************/
	protected void startBuildInternalTable(final long lStartRange, final long lEndRange, final int iMinimumRecords, final long lTimeIncrement, final Object obj, final long lContactID)
	{
		// Without a database nothing is built or queued, and the completion callback never fires.
		if (App.DB == null)
			return;
		
		// Already building, queue this request
		if (m_threadBuildInternalTableDB != null)
		{
			ClxSimpleDateFormat sdf = ClxSimpleDateFormat.getDateTimeFormatCL(getContext());
			
			Log.d(TAG, "startBuildInternalTable(" + sdf.format(lStartRange) + ", " + sdf.format(lEndRange) + ") Already running, adding to queue");
			
			BuildInternalInfo info = new BuildInternalInfo();
			info.StartRange = lStartRange;
			info.EndRange = lEndRange;
			info.MinimumRecords = iMinimumRecords;
			info.TimeIncrement = lTimeIncrement;
			info.Obj = obj;
			info.ContactID = lContactID;
			m_buildInternalQueue.add(info);
		}// if
		else
		{
			final Activity activity = this;
			m_threadBuildInternalTableDB = new Thread() 
			{
				public void run() 
				{
					try
					{
						ClxSimpleDateFormat sdf = ClxSimpleDateFormat.getDateTimeFormatCL(getContext());
						Log.d(TAG, "startBuildInternalTable(" + sdf.format(lStartRange) + ", " + sdf.format(lEndRange) + ")"); 
						
						// The progress dialog is shown only if the build is still running half a
						// second later, so quick builds never flash it. The thread field is
						// checked at that time rather than now, because the thread may already
						// have finished.
						m_handler.postDelayed(new Runnable() 
						{
				        	public void run() 
				        	{
				           		if (m_threadBuildInternalTableDB != null)
				           		{
									Log.d(TAG, "Showing generic progress bar for Retrieving Calendar Data");
									
									showGenericProgress(getContext().getString(R.string.retrieving_calendar_data), -1);
				           		}// if
				        	}// run
				        }, 500);

						int iRetVal = App.DB.countInternalTableChanges(lStartRange, lEndRange, false, lContactID);
						int iRetVal2 = iRetVal;
						
						// Rebuild when changes were found or fewer than the minimum were counted
						if (iRetVal > 0 || iRetVal < iMinimumRecords)
						{
							Log.d(TAG, "startBuildInternalTable() - countInternalTableChanges() found " + iRetVal + " records"); 
							m_lBuildStartRange = lStartRange;
							m_lBuildEndRange = lEndRange;
							m_lBuildTimeIncrement = lTimeIncrement;
							m_iBuildMinimumInstances = iMinimumRecords;
							
							// The wake lock is taken only if it is not already held.
							if (hasWakeLock() == false)
							{
								Log.d(TAG, "startBuildInternalTable() Aquiring wake lock"); 
								aquireWakeLock();
								Log.d(TAG, "startBuildInternalTable() Aquired wake lock"); 
							}// if
						
							long lBuildStartRange = lStartRange;
							long lBuildEndRange = lEndRange;
							boolean bRangeExpanded = true;
							int iNumberOfTries = 0;
							
							try
							{
								// Widen the range until enough records exist (at most 10 tries)
								while (bRangeExpanded == true && iNumberOfTries < 10)
								{
									iNumberOfTries++;
									
									iRetVal = App.DB.buildInternalTable(lBuildStartRange, lBuildEndRange, false, lContactID);
									// The running total starts at the change count and adds each
									// pass's build result, so it can exceed the number of records
									// in the table.
									iRetVal2 += iRetVal;
								
									if (iMinimumRecords > 0)
									{
										// The test is "<=", so a range holding exactly the minimum
										// still widens; it must hold more than the minimum to
										// stop.
										if (getBuildInternalRecordCount(lBuildStartRange, lBuildEndRange) <= iMinimumRecords)
										{
											// This reads the field assigned from lTimeIncrement
											// above, so the two must stay in step.
											lBuildEndRange += m_lBuildTimeIncrement;
											lBuildStartRange -= m_lBuildTimeIncrement;
										}// if
										else
											bRangeExpanded = false;
									}// if
									else
										bRangeExpanded = false;
								}// while
							
								// Callers reading these fields afterwards see the final widened
								// range, not the range that was requested.
								m_lBuildStartRange = lBuildStartRange;
								m_lBuildEndRange = lBuildEndRange;
								
								Log.d(TAG, "startBuildInternalTable() finished building records, calling onBuildInternalTableCompleted() Count=" + iRetVal2);
								final int iCountResult = iRetVal2;
								// The completion callback runs on the UI thread, because it
								// touches dialogs. It is posted even when nothing needed
								// rebuilding.
								activity.runOnUiThread(new Runnable() 
	                        	{
	                        		public void run() 
	                        		{
	                        			onBuildInternalTableCompleted(iCountResult, obj);
	                        		}// run
	                        	});
							}// try
							catch (Exception e)
							{
								Log.e(TAG, "startBuildInternalTable() thread", e); 
							}// catch
							
							// This sits outside the inner try, so the wake lock is released even
							// when the build throws. It is reached only on the rebuild path, where
							// the lock was taken.
							releaseWakeLock();
						}// if
						else
						{
							Log.d(TAG, "No changes detected in date range"); 
							
							final int iCountResult = iRetVal2;
							activity.runOnUiThread(new Runnable() 
                        	{
                        		public void run() 
                        		{
                        			onBuildInternalTableCompleted(iCountResult, obj);
                        		}// run
                        	});
						}// else
					}// try
					catch (Exception e)
					{
						Log.e(TAG, "startBuildInternalTable() thread.run()", e); 
					}// catch
					
					Log.d(TAG, "startBuildInternalTable() thread end"); 
					// The thread field is cleared before the queue is drained. Otherwise the next
					// request would see a build still running and be queued again instead of
					// starting.
					m_threadBuildInternalTableDB = null;
					
					// Run next queue item if there is one
					runNextBuildInternalQueue();
				}// run()
			};// new Thread()
			 
			m_threadBuildInternalTableDB.start();
		}// else
	}// startBuildInternalTable()
	
	/*******************************************************************************
	 * getBuildInternalRecordCount is used to get the record count in the internal 
	 * table.
	 ******************************************************************************/
	protected int getBuildInternalRecordCount(long lStartRange, long lEndRange)
	{
		// Both bounds are inclusive, and they are passed as bound arguments in string form.
		String asSelection[] = new String[2];
		
		asSelection[0] = Long.toString(lStartRange);
		asSelection[1] = Long.toString(lEndRange);
		return (int) App.DB.getRecordCount("internal_events", "displayDay>=? AND displayDay<=?", asSelection);
	}// getBuildInternalRecordCount()
	
	/*******************************************************************************
	 * onBuildInternalTableCompleted() is called after the internal table has
	 * been built and updated.
	 ******************************************************************************/
	protected void onBuildInternalTableCompleted(int iRetVal, Object obj)
	{
		try
		{
			Log.d(TAG, "onBuildInternalTableCompleted()"); 
		
			// This also clears the running-build marker, so a subclass override that calls through
			// here may start a new build at once.
			m_threadBuildInternalTableDB = null;
			if (m_dlgGenericProgress != null)
			{
				Log.d(TAG, "Dismissing generic progress bar for Retrieving Calendar Data"); 
				m_dlgGenericProgress.dismiss();
			}// if
		}// try
		catch (Exception e)
		{
			Log.e(TAG, "onBuildInternalTableCompleted()", e);
		}// catch
	}// onBuildInternalTableCompleted()
	
	/*******************************************************************************
	 * showGenericSelection() is a simple dialog prompt so select one or more 
	 * objects.
	 ******************************************************************************/
	protected void showGenericSelection(Object[] oDlgOptions, boolean[] bSelected, boolean bAllowMultiple, SelectionDlgCallback cCallbackSelectionDlg)
	{
		// The prompt is cleared so that a prompt left over from an earlier call is not shown with
		// this list.
		m_sGenericSelectionMessagePrompt = null;
		m_oSelectionDlgOptions = oDlgOptions;
		// The caller's array is stored as given, so the dialog works on the same array the caller
		// holds.
		m_bGenericSelectionSelected = bSelected;
		m_bGenericSelectionAllowMultiple = bAllowMultiple;
		m_cCallbackSelectionDlg = cCallbackSelectionDlg;
		
		// Everything the dialog needs is stored in fields first, because the dialog is built later
		// from that state. It is never shown on an activity that is finishing.
		if (isFinishing() == false)
			showDialog(DIALOG_GENERIC_SELECTION);
	}// showGenericSelection()

	/*******************************************************************************
	 * showGenericSelection() is a simple dialog prompt so select one or more 
	 * objects.
	 ******************************************************************************/
	public void showGenericSelection(Object[] oDlgOptions, int iOptionSelected, boolean bAllowMultiple, SelectionDlgCallback cCallbackSelectionDlg)
	{
		showGenericSelection(oDlgOptions, iOptionSelected, bAllowMultiple, cCallbackSelectionDlg, null);
	}// showGenericSelection()
	
	/*******************************************************************************
	 * showGenericSelection() is a simple dialog prompt so select one or more 
	 * objects.
	 ******************************************************************************/
	public void showGenericSelection(ArrayList<GenericOptionList.GenericOption> asOptions, boolean[] bSelected, boolean bAllowMultiple, SelectionDlgCallback cCallbackSelectionDlg)
	{
		showGenericSelection(asOptions.toArray(new GenericOptionList.GenericOption[asOptions.size()]), bSelected, bAllowMultiple, cCallbackSelectionDlg);
	}// showGenericSelection()
	
	/*******************************************************************************
	 * showGenericSelection() is a simple dialog prompt so select one or more 
	 * objects.
	 ******************************************************************************/
	public void showGenericSelection(ArrayList<GenericOptionList.GenericOption> asOptions, int iOptionSelected, boolean bAllowMultiple, SelectionDlgCallback cCallbackSelectionDlg)
	{
		showGenericSelection(asOptions.toArray(new GenericOptionList.GenericOption[asOptions.size()]), iOptionSelected, bAllowMultiple, cCallbackSelectionDlg);
	}// showGenericSelection()
	
	/*******************************************************************************
	 * showGenericSelection() is a simple dialog prompt so select one or more 
	 * objects.
	 ******************************************************************************/
	public void showGenericSelection(ArrayList<GenericOptionList.GenericOption> asOptions, int iOptionSelected, boolean bAllowMultiple, SelectionDlgCallback cCallbackSelectionDlg, String sMessagePrompt)
	{
		showGenericSelection(asOptions.toArray(new GenericOptionList.GenericOption[asOptions.size()]), iOptionSelected, bAllowMultiple, cCallbackSelectionDlg, sMessagePrompt);
	}// showGenericSelection()
	
	/*******************************************************************************
	 * showGenericSelection() is a simple dialog prompt so select one or more 
	 * objects.
	 ******************************************************************************/
	protected void showGenericSelection(Object[] oDlgOptions, int iOptionSelected, boolean bAllowMultiple, SelectionDlgCallback cCallbackSelectionDlg, String sMessagePrompt)
	{
		m_sGenericSelectionMessagePrompt = sMessagePrompt;
		m_oSelectionDlgOptions = oDlgOptions;
		// A fresh array is built for the options. A negative index leaves nothing selected; any
		// other index must be below the option count.
		m_bGenericSelectionSelected = new boolean[m_oSelectionDlgOptions.length];
		m_bGenericSelectionAllowMultiple = bAllowMultiple;
		m_cCallbackSelectionDlg = cCallbackSelectionDlg;
		
		for (int i=0; i<m_bGenericSelectionSelected.length; i++)
			m_bGenericSelectionSelected[i] = false;
		
		if (iOptionSelected >= 0)
			m_bGenericSelectionSelected[iOptionSelected] = true;
		
		if (isFinishing() == false)
			showDialog(DIALOG_GENERIC_SELECTION);
	}// showGenericSelection()

	/*******************************************************************************
	 * dipToPixel() converts a Density Independent Pixel (DIP) into pixels
	 ******************************************************************************/
	protected int dipToPixel(int iDips)
	{
		// A density of 0 means it has not been read yet. It is read once from the display and then
		// reused.
		if (m_fDensity == 0)
		{
			DisplayMetrics metrics = new DisplayMetrics();
			getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			m_fDensity = metrics.density;
		}// if
		
		// The result is truncated, not rounded. For example, 10 dips at density 1.5 gives 15, and
		// at 1.33 gives 13.
		return (int) (iDips * m_fDensity);
	}// dipToPixel()

	/*******************************************************************************
	 * startActivity() passes the search flag on and starts the activity through
	 * the parent context when shown as a tablet sub screen
	 ******************************************************************************/
	@Override
	public void startActivity(Intent intent)
	{
		if (m_bLaunchedFromSearch == true)
			intent.putExtra("extraLaunchedFromSearch", true);
		
		// As a tablet sub screen, this activity starts new screens through its parent's context
		// rather than its own.
		if (isTabletSubScreen())
			getContext().startActivity(intent);
		else
			super.startActivity(intent);

		m_bStartingActivity = true;
	}// startActivity()
	
	@Override
	public void startActivityForResult(Intent intent, int iRequestCode)
	{
		try
		{
			if (m_bLaunchedFromSearch == true)
				intent.putExtra("extraLaunchedFromSearch", true);
		
			// As a sub screen, the request goes through the parent activity, so the result is
			// delivered to the parent.
			if (isTabletSubScreen())
				m_cActivityParent.startActivityForResult(intent, iRequestCode);
			else
				super.startActivityForResult(intent, iRequestCode);

			// The flag is set only when the launch did not throw. A failed launch shows a message
			// instead, unless the activity is finishing.
			m_bStartingActivity = true;
		}// try
		catch (Exception e)
		{
			Log.e(TAG, "startActivityForResult()", e);
			if (isFinishing() == false)
				Toast.makeText(getContext(), R.string.unable_to_open_app, Toast.LENGTH_SHORT).show();
		}// catch
	}// startActivityForResult()
	
	// Opens the given address in a map application
	protected void launchMap(String sAddress)
	{
		App.launchMap(getContext(), sAddress);
	}// launchMap()
	
	protected void showDatePickerDialog(long lDefaultDate, DatePickerDialogCallback cCallback)
	{
		showDatePickerDialog(lDefaultDate, cCallback, false);
	}// showDatePickerDialog()
	
	protected void showDatePickerDialog(long lDefaultDate, DatePickerDialogCallback cCallback, boolean bShowNoDueDate)
	{
		showDatePickerDialog(lDefaultDate, cCallback, bShowNoDueDate, false);
	}// showDatePickerDialog()
	
	protected void showDatePickerDialog(long lDefaultDate, DatePickerDialogCallback cCallback, boolean bShowNoDueDate, boolean bShowTaskDots)
	{
		try
		{
			// The dialog is built later from these fields, so they must all be set before
			// showDialog is called.
			m_lDatePickerDefaultDate = lDefaultDate;
			m_cDatePickerCallback = cCallback;
			m_bDatePickerShowNoDueDate = bShowNoDueDate;
			m_bDatePickerShowTaskDots = bShowTaskDots; 
			
			if (isFinishing() == false)
				showDialog(DIALOG_DATEPICKER);
		}// try
		catch (Exception e)
		{
			Log.e(TAG, "showDatePickerDialog()", e);
		}// catch
	}// showDatePickerDialog()
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// m_bRestoringState is true only while this method runs; it is reset at the end even if
		// loading throws. m_bResumingFromRestore is left set for later steps.
		m_bRestoringState = true;
		m_bResumingFromRestore = true;
		super.onRestoreInstanceState(savedInstanceState);
		
		try
		{
			Log.d(TAG, "onRestoreInstanceState()");
			
			if (savedInstanceState != null)
			{
				if (m_iViewParentID != 0)
					loadViewData((ViewGroup)findViewById(m_iViewParentID), savedInstanceState);
				
				// Categories are cleared first so addCategories rebuilds them from the saved names
				// instead of adding to existing ones.
				m_sCategories = null;
				addLinks(savedInstanceState.getString("BaseActivityLinkIds"), savedInstanceState.getString("BaseActivityLinkNames"), savedInstanceState.getString("BaseActivityLinkEmails")); 
				addCategories(savedInstanceState.getString("BaseActivityCategoryNames")); 
				
				// These three values are saved together, and only when location picker info
				// exists, so the presence of one key means all three are present.
				if (savedInstanceState.containsKey("m_cLocationPickerDialogInfo") == true)
				{
					m_cLocationPickerDialogInfo = new LocationPickerDialog.LocationInfo();
					m_cLocationPickerDialogInfo.loadFromString(savedInstanceState.getString("m_cLocationPickerDialogInfo"));
					
					m_iLocationPickerRequestCode = savedInstanceState.getInt("m_iLocationPickerRequestCode");
					m_bLocationPickerShowCompany = savedInstanceState.getBoolean("m_bLocationPickerShowCompany"); 
				}// if
				
				if (savedInstanceState.containsKey("m_viewGetFileListenerSource") == true)
				{
					int iViewID = savedInstanceState.getInt("m_viewGetFileListenerSource");
					
					// A view with no id reports -1, so no lookup is done for it.
					if (iViewID != -1)
						m_viewGetFileListenerSource = findViewById(iViewID);
				}// if
				
				if (savedInstanceState.containsKey("m_sGetFileCameraPictureName") == true)
					m_sGetFileCameraPictureName = savedInstanceState.getString("m_sGetFileCameraPictureName");
				
				if (savedInstanceState.containsKey("m_sGetFileCameraPictureNameShared") == true)
					m_sGetFileCameraPictureNameShared = savedInstanceState.getString("m_sGetFileCameraPictureNameShared");
				
				if (savedInstanceState.containsKey("m_bLaunchTTSOnLaunch") == true)
					m_bLaunchTTSOnLaunch = savedInstanceState.getBoolean("m_bLaunchTTSOnLaunch");
			}// if
		}// try
		catch (Exception e)
		{
			Log.e(TAG, "onRestoreInstanceState()", e);
		}// catch
		m_bRestoringState = false;
	}// onRestoreInstanceState()
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		try
		{
			// The base class state is saved first. Every key written here must match a key read in
			// onRestoreInstanceState.
			super.onSaveInstanceState(outState);

			Log.d(TAG, "onSaveInstanceState() START");
			
			if (outState != null)
			{
				if (m_iViewParentID != 0)
					saveViewData((ViewGroup)findViewById(m_iViewParentID), outState);
				
				// Saved for screen rotation and activity recreate
				outState.putString("BaseActivityCategories", m_sCategories); 
				outState.putString("BaseActivityLinkIds", getLinkIds());
				outState.putString("BaseActivityLinkNames", getLinkNames());
				outState.putString("BaseActivityLinkEmails", getLinkEmails());
				outState.putString("BaseActivityCategoryNames", getCategoryNames());
				
				if (m_cLocationPickerDialogInfo != null)
				{
					outState.putString("m_cLocationPickerDialogInfo", m_cLocationPickerDialogInfo.saveToString());
					
					outState.putInt("m_iLocationPickerRequestCode", m_iLocationPickerRequestCode);
					outState.putBoolean("m_bLocationPickerShowCompany", m_bLocationPickerShowCompany);
				}// if
				
				if (m_viewGetFileListenerSource != null)
					outState.putInt("m_viewGetFileListenerSource", m_viewGetFileListenerSource.getId());
				
				if (m_sGetFileCameraPictureName != null)
					outState.putString("m_sGetFileCameraPictureName", m_sGetFileCameraPictureName);
				
				if (m_sGetFileCameraPictureNameShared != null)
					outState.putString("m_sGetFileCameraPictureNameShared", m_sGetFileCameraPictureNameShared);
				
				// This value is always written, so on restore it always overwrites the field.
				outState.putBoolean("m_bLaunchTTSOnLaunch", m_bLaunchTTSOnLaunch);
			}// if
			Log.d(TAG, "onSaveInstanceState() END");
		}// try
		catch (Exception e)
		{
			Log.e(TAG, "onSaveInstanceState()", e);
		}// catch
	}// onSaveInstanceState
 
    /**
     * Save all the view data for the current screen
     * 
     * @param a_cViewGroup
     * @param a_cOutData
     */
    protected void saveViewData(ViewGroup a_cViewGroup, Bundle a_cOutData)
    {
        int         i = 0, j = 0, iViewDataCount = 0;
        int         iID;
        String      sKey = null;
        String      sValue = null;
        CharSequence cValue = null;
        View       cView;

        iViewDataCount = a_cViewGroup.getChildCount();

        for ( i = 0 ; i < iViewDataCount ; i++ )
        {
            cView = a_cViewGroup.getChildAt( i );
            
            iID = cView.getId();

            sKey = "ID=" + iID;
            
            // A key that is already taken gets a numeric suffix. For example, two views with id 5
            // are stored as "ID=5" and "ID=5-1".
            for ( j = 0 ; a_cOutData.containsKey(sKey) ; j++ )
                sKey = "ID=" + iID + "-" + (j + 1);

            if ( iID != View.NO_ID )
            {
                cValue = null;
                sValue = null;
                if ( cView instanceof EditText )
                    cValue = ((EditText)cView).getText();
                else if ( cView instanceof TextView )
                    cValue = ((TextView)cView).getText();
                else if ( cView instanceof CheckBox )
                    sValue = Integer.toString(((CheckBox)cView).isChecked() ? 1 : 0);
                else if ( cView instanceof Button )
                    sValue = ((Button)cView).getText().toString();
                else if ( cView instanceof Spinner )
                    sValue = Integer.toString( ((Spinner)cView).getSelectedItemPosition() );
            }
            
            // Children are written before this view's own entry, so a child with the same id takes
            // the plain key first.
            if ( cView instanceof ViewGroup )
            {
                saveViewData( (ViewGroup)cView, a_cOutData );
            }
            
            // A text value is kept as a CharSequence, which preserves styled text. All other
            // values are stored as strings, and a null string is stored for views without a value.
            if ( cValue != null )
                a_cOutData.putCharSequence(sKey, cValue);
            else
                a_cOutData.putString(sKey, sValue);
        } // for i
    } // saveViewData
    
    /**
     * Loads the all the data for the current screen from the given bundle (restoring previous state).
     * 
     * @param a_cViewGroup
     * @param a_cSavedData
     */
    protected void loadViewData(ViewGroup a_cViewGroup, Bundle a_cSavedData)
    {
        int     i = 0, iViewDataCount = 0;
        int     iID;
        String  sKey = null;
        String  sValue = null;
        CharSequence cValue = null;
        View    cView;

        iViewDataCount = a_cViewGroup.getChildCount();

        for ( i = 0 ; i < iViewDataCount ; i++ )
        {
            cView = a_cViewGroup.getChildAt( i );
            
            iID = cView.getId();

            // Only the plain "ID=<id>" key is read here, never a suffixed one.
            sKey = "ID=" + iID;

            if ( iID != View.NO_ID )
            {
                // Text views were saved with putCharSequence, so the stored type decides how the
                // value is read back.
                if ( a_cSavedData.get(sKey) instanceof CharSequence )
                {
                    cValue = a_cSavedData.getCharSequence(sKey);
                    sValue = cValue.toString();
                }
                else
                    sValue = a_cSavedData.getString(sKey);

                if ( cView instanceof EditText )
                    ((EditText)cView).setText(cValue);
                
                if ( cView instanceof TextView )
                    ((TextView)cView).setText(cValue);
                else if ( cView instanceof CheckBox )
                    ((CheckBox)cView).setChecked(Integer.parseInt(sValue) == 1);
                else if ( cView instanceof Button )
                    ((Button)cView).setText(sValue);
                else if ( cView instanceof Spinner )
                    ((Spinner)cView).setSelection(Integer.parseInt(sValue));
            }
                
            // Recursively go through all the data in the view
            if ( cView instanceof ViewGroup )
            {
                loadViewData( (ViewGroup)cView, a_cSavedData );
            }
        } // for i
    } // loadViewData

    @Override
    protected void onNewIntent(Intent a_cIntent) 
    {
        super.onNewIntent(a_cIntent);
        Log.d(TAG, "onNewIntent() " + a_cIntent.toString());

        // Wake the device
        if ( a_cIntent.getBooleanExtra("extraWakeDevice", false) )
            wakeDevice();
    } // onNewIntent
    
    /**
     * Wakes the device with a wakelock that is released again after 10 seconds.
     * 
     * NOTE: You need to make sure android.permission.WAKE_LOCK is in the manifest to use
     *       this method.
     */
    protected void wakeDevice()
    {
        int iLockFlags = PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK | 
                         PowerManager.ON_AFTER_RELEASE; 

        Log.d(TAG, "Waking device");
        synchronized( m_oWakeLockObj )
        {
            PowerManager cPower = (PowerManager)getSystemService(Context.POWER_SERVICE);
    
            // Any earlier lock is dropped first, so that only one lock is referenced at a time.
            if ( m_cWakeLock != null )
                releaseWakeLock();
            
            m_cWakeLock = cPower.newWakeLock(iLockFlags, "CL");
            m_cWakeLock.acquire();

            // After 10000 ms (10 seconds), this releases whichever lock is held at that moment,
            // even one taken later by aquireWakeLock.
            m_handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    releaseWakeLock();
                }
            }, 10000);
        } // synchronized
    } // wakeDevice
    
    protected void aquireWakeLock()
    {
        synchronized( m_oWakeLockObj )
        {
            // This does nothing while any lock is held, including the screen-waking lock from
            // wakeDevice.
            if ( m_cWakeLock == null )
            {
                Log.d(TAG, "aquireWakeLock()");
                try
                {
                    PowerManager cPower = (PowerManager)getSystemService(Context.POWER_SERVICE);
    
                    m_cWakeLock = cPower.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CL Tag");
                    m_cWakeLock.acquire();
                } // try
                catch (Exception e)
                {
                    Log.e(TAG, "aquireWakeLock()", e);
                    // If acquiring fails, no lock is recorded, so hasWakeLock stays false.
                    m_cWakeLock = null;
                } // catch
            } // if
            else
                Log.d(TAG, "aquireWakeLock() already has wakelock");
        } // synchronized
    } // aquireWakeLock
    
    /**
     * Releases the wakelock if one is held
     */
    protected void releaseWakeLock()
    {
        synchronized( m_oWakeLockObj )
        {
            if ( m_cWakeLock != null )
            {
                Log.d(TAG, "releaseWakeLock()");
                try
                {
                    m_cWakeLock.release();
                    m_cWakeLock = null;
                } // try
                catch (Exception e)
                {
                    Log.e(TAG, "releaseWakeLock()", e);
                    // The reference is cleared even when release throws, so a later acquire can
                    // create a new lock.
                    m_cWakeLock = null;
                } // catch
            }
            else
                Log.d(TAG, "releaseWakeLock() does not have wakelock");
        } // synchronized
    } // releaseWakeLock
    
    protected boolean hasWakeLock()
    {
        synchronized( m_oWakeLockObj )
        {
            return m_cWakeLock != null;
        } // synchronized
    } // hasWakeLock
    
    /**
     * Lets this activity be shown inside a view group of another activity (tablet mode)
     * 
     * @param a_cActivityParent
     * @param a_cViewGroupParent
     */
    public void initializeTabletMode(Activity a_cActivityParent, ViewGroup a_cViewGroupParent)
    {
        // This must be called before any views are looked up, because findViewById, getContext and
        // registerForContextMenu all switch to the parent once it is set.
        m_cActivityParent = a_cActivityParent;
        m_cViewGroupParent = a_cViewGroupParent;
    }
    
    /**
     * True means this activity is being shown in tablet mode
     * 
     * @return
     */
    protected boolean isTabletMode()
    {
        if ( m_bInTabletMode == true )
            return true;
        else
            return DejaLink.isTabletMode(getContext());
    }
    
    /**
     * If in tablet mode and this screen is being shown as part of another activity
     * 
     * @return
     */
    protected boolean isTabletSubScreen()
    {
        return m_cActivityParent != null;
    }
    
    @Override
    public View findViewById(int id)
    {
        // In a sub screen, views live inside the parent's view group and not in this activity's
        // own window.
        if ( isTabletSubScreen() )
            return m_cViewGroupParent.findViewById(id);
        else
            return super.findViewById(id);
    }
    
    @Override
    public void registerForContextMenu(View view)
    {
        if ( isTabletSubScreen() )
            m_cActivityParent.registerForContextMenu(view);
        else
            super.registerForContextMenu(view);
    }
    
    /**
     * A sub screen is never shown by itself, so the parent activity is used as the context for
     * resources, dialogs and preferences.
     */
    public Context getContext()
    {
        if ( isTabletSubScreen() )
            return m_cActivityParent;
        else
            return this;
    }
    
    public Context getApplicationContext()
    {
        if ( isTabletSubScreen() )
            return m_cActivityParent.getApplicationContext();
        else
            return super.getApplicationContext();
    }
    
    /**
     * Ends multi-select mode or hides the search bar. Returns true if neither was done.
     * 
     * @return 
     */
    protected boolean onBack()
    {
        // Multi-select is left on only when the contactPickerMultiSelect preference is set and the
        // record type is 1. In that case back falls through to the search bar check.
        if ( isMultiSelectMode() && (!App.getPrefBool("contactPickerMultiSelect") || getRecordType() != 1) )
        {
            enableMultiSelectMode(false);
        }
        else if ( isSearchBarVisible() )
        {
            findSearchBar().setVisibility(View.GONE);
            
            View cOptions = findSearchBarOptions();
            if ( cOptions != null )
                cOptions.setVisibility(View.GONE);
        }
        else
            return true;
        
        // False means back was consumed here. True tells the caller to carry on with its normal
        // back handling.
        return false;
    } // onBack
    
    /**
     * Sets the language based on what is set in the preferences for this screen
     */
    protected void setLanguage()
    {
        String sCountry = null;
        String sLanguage = App.getPrefStr("languageCode", null);

        sCountry = App.getPrefStr("languageCountry", null);
        Log.d(TAG, "setLanguage() " + (sLanguage != null ? sLanguage : "<null>-" + (sCountry != null ? sCountry : "<null>")) );
        
        // Nothing changes when no language is stored. Otherwise the language is reapplied only if
        // the code or the country differs, ignoring case. For example, stored "en"/"US" and a
        // preference of "EN"/"us" give no change, while a preference of "en" with no country,
        // after "en"/"GB", does reapply.
        if ( sLanguage != null && (m_sLanguageCode == null || !sLanguage.equalsIgnoreCase(m_sLanguageCode) || (sCountry != null && !sCountry.equalsIgnoreCase(m_sLanguageCountry)) || (sCountry == null && m_sLanguageCountry != null)) )
        {
        	m_sLanguageCode = sLanguage;
        	m_sLanguageCountry = sCountry;

            App.changeLanguage(getContext(), m_sLanguageCode, m_sLanguageCountry);
            onChangeLanguage();
        }
    } // setLanguage

    /**
     * Returns the current language code, followed by the country if one is set
     * 
     * @return
     */
    protected String getLanguage()
    {
    	String sLanguage = m_sLanguageCode;

    	// A code of "pt" with country "BR" gives "pt-BR". An empty country adds nothing.
    	if ( m_sLanguageCountry != null && m_sLanguageCountry.length() > 0 )
    		sLanguage += "-" + m_sLanguageCountry;
    	
    	return sLanguage;
    }
    
    /**
     * Updates the names of the special categories for the current locale
     */
    protected void updateCategoryLanguage()
    {
        long   lCategoryID = 0;
        Cursor cCategory = null;

        Log.d(TAG, "Updating special categories to current language");
        if ( App.DB != null )
        {
            cCategory = App.DB.getCategoryBySpecialCode(90);
            if ( cCategory != null )
            {
                if ( cCategory.moveToFirst() )
                {
                    lCategoryID = cCategory.getLong(0);
                    // Only a row with a positive id is renamed. Either cursor is closed whether or
                    // not it had a row.
                    if ( lCategoryID > 0 )
                    {
                        ContentValues cValues = new ContentValues();
                        
                        cValues.put("clxcategory", getContext().getString(R.string.all_categories));
                        App.DB.updateCategory(lCategoryID, cValues);
                    }
                }
                
                cCategory.close();
            }
            
            cCategory = App.DB.getCategoryBySpecialCode(100);
            if ( cCategory != null )
            {
                if ( cCategory.moveToFirst() )
                {
                    lCategoryID = cCategory.getLong(0);
                    if ( lCategoryID > 0 )
                    {
                        ContentValues cValues = new ContentValues();
                        
                        cValues.put("clxcategory", getContext().getString(R.string.no_category));
                        App.DB.updateCategory(lCategoryID, cValues);
                    }
                }
                
                cCategory.close();
            }
        }
    } // updateCategoryLanguage

    /**
     * Finds the category info for the given category name, "No Category" is looked up as an empty name
     * 
     * @param a_sCategory
     * @return
     */
    protected ClSqlDatabase.CategoryInfo getCategoryInfo(String a_sCategory)
    {
        if ( m_hashCategoryInfo == null )
            initializeCategoryInfoArray();

        // The lookup key is normalized: null and the No Category name (ignoring case) both become
        // "", the result is trimmed, and it is upper-cased. This means the hash must be keyed by
        // upper-cased names.
        if ( a_sCategory == null )
            a_sCategory = "";
        if ( a_sCategory.equalsIgnoreCase(m_sNoCategoryName) )
            a_sCategory = "";
        a_sCategory = a_sCategory.trim();

        if ( m_hashCategoryInfo != null )
            return m_hashCategoryInfo.get(a_sCategory.toUpperCase());

        return null;
    } // getCategoryInfo

    /**
     * Will find the color of the category
     * 
     * @param a_sCategory
     * @return
     */
    public int getCategoryColor(String a_sCategory)
    {
        ClSqlDatabase.CategoryInfo cCategoryInfo = null;

        if ( m_hashCategoryInfo == null )
            initializeCategoryInfoArray();
        
        //
        // We have to look up No Category using special code
        //
        if ( m_sNoCategoryName == null )
        {
            // The No Category name is read once from special code 100 and then cached for later
            // calls.
            cCategoryInfo = null;
            if ( App.DB != null )
                cCategoryInfo = App.DB.getCategoryInfoBySpecialCode(100);
            
            if ( cCategoryInfo != null )
                m_sNoCategoryName = cCategoryInfo.m_sName;
        } // if

        if ( a_sCategory == null )
            a_sCategory = "";
        if ( a_sCategory.equalsIgnoreCase(m_sNoCategoryName) )
            a_sCategory = "";
        a_sCategory = a_sCategory.trim();
        
        if ( m_hashCategoryInfo != null )
            cCategoryInfo = m_hashCategoryInfo.get(a_sCategory.toUpperCase());

        //
        // If we did not find the category then we will have to just get a color, even if
        // it might be a dups.
        //
        if ( cCategoryInfo == null )
        {
            // If the name is not in the hash, the database supplies a color by name. With no
            // database open, the result is 0.
            if ( App.DB != null )
                return App.DB.getCategoryColor(0, a_sCategory);
            else
                return 0;
        }
        else // if we found the category
            return cCategoryInfo.m_iColor;
    } // getCategoryColor
    
	public void onShowSearch()
	{
		onSearchRequested();
	} // onShowSearch

    /**
     * Rebuilds the category filter buttons from the checked categories
     */
    protected void updateCategoryFilterButton()
    {
        View             cView;
        ViewGroup        cButtons;
        View             cButton;
        boolean          bFilterCategories = false;
        long             lFilterCategories = 0;
        boolean          bAllNotSelected = false;
        boolean          bNoneNotSelected = false;
        int              i = 0, iCategoryBtns = 0, iCategories = 0, iShown = 0;
        ClSqlDatabase.CategoryInfo cCat = null;

        // A value of 1 means the button bar is also shown when every category or no category is
        // checked.
        lFilterCategories = App.getPrefLong(getContext(), "categoryListViewFilter");
        bFilterCategories = (lFilterCategories == 1);

        //
        // Refresh our category filter buttons
        //
        View.OnClickListener cButtonClick = new View.OnClickListener() {
            @Override
			public void onClick(View v) {
                if ( isFinishing() == false )
					showDialog(DIALOG_CATEGORY_FILTER);
			}
        };        

        // If there is no parent id or no parent view, the existing buttons are left untouched.
        if ( m_iCategoryButtonViewParentID == 0 )
            return;
        
        cView = findViewById(m_iCategoryButtonViewParentID);
        if ( cView == null )
            return;

        cButtons = (ViewGroup)cView;
        cButtons.removeAllViews();

        //
        // Update our category info array
        //
        if ( m_cCategoryInfoArray == null )
            initializeCategoryInfoArray();

        // After initializeCategoryInfoArray the array is expected to exist, since its size is read
        // without a null check.
        iCategories = m_cCategoryInfoArray.size();
        
        // After this loop, bAllNotSelected is true when every category is checked, and
        // bNoneNotSelected is true when none is checked. Both are true when there are no
        // categories besides special code 90, which is always skipped.
        bAllNotSelected = true; 
        bNoneNotSelected = true; 
        for ( i = 0 ; i < iCategories ; i++ )
        {
            cCat = m_cCategoryInfoArray.get(i);
            
            if ( cCat.m_iSpecialCode == 90 )
                continue;
            
            if ( cCat.m_bChecked == false )
                bAllNotSelected = false;
            else
            {
                bNoneNotSelected = false;
                iCategoryBtns++;
            }
        } // for i
        
        // If none is selected or none are not checked
        if ( bAllNotSelected == true || bNoneNotSelected == true )
        {
            cButtons.setVisibility( bFilterCategories ? View.VISIBLE : View.GONE );

            // All categories selected
            if ( bFilterCategories )
            {
				Utility.createCategoryButton(getContext(), cButtons
						,getString(R.string.all_categories), Categories.getNoCategoryColor(m_iThemeID), cButtonClick);
            }
        } // if all or no categories are checked
        else
        {
            // With 5 checked categories, the bar shows the first two plus one button for 5 - 2 = 3
            // other categories. With 3 checked it shows all three, and with 4 checked it shows two
            // plus "2 other categories".
            cButtons.setVisibility(View.VISIBLE);
            
            for ( i = 0 ; i < iCategories ; i++ )
            {
                cCat = m_cCategoryInfoArray.get(i);
                if ( cCat.m_iSpecialCode == 90 )
                    continue;

                if ( cCat.m_bChecked )
                {
                    // The first two checked categories get their own button, a third one only if exactly three are checked
                    if ( iShown < 2 || (iShown == 2 && iCategoryBtns == 3) )
                    {
                        int iColor = cCat.m_iColor;
                        // Black, or an unset color of 0, is changed to mid grey on the black
                        // themes, and white or 0 is changed to grey on the white themes. This
                        // keeps the button readable against the background.
                        if ( ((m_iThemeID == R.style.CLTheme_Black) || (m_iThemeID == R.style.CLThemeCard_Black)) &&
                             (iColor == Color.rgb(0, 0, 0) || iColor == Color.BLACK || iColor == 0) )
                            iColor = Color.rgb(128, 128, 128);
                        else if ( ((m_iThemeID == R.style.CLTheme_White) || (m_iThemeID == R.style.CLThemeCard_White)) &&
                        		  (iColor == Color.rgb(255, 255, 255) || iColor == Color.WHITE || iColor == 0) )
                            iColor = Color.rgb(128, 128, 128);

                        cButton = Utility.createCategoryButton(getContext(), cButtons, cCat.m_sName, iColor, cButtonClick);
                        LinearLayout.LayoutParams cParams = (LinearLayout.LayoutParams)cButton.getLayoutParams();
                        // Every button has the same weight and base width, so the buttons share
                        // the row evenly.
                        cParams.weight = 1;
                        cButton.getLayoutParams().width = 100;
                        cButtons.updateViewLayout(cButton, cButton.getLayoutParams());
                    }
                    else if ( iShown == 2 && iCategoryBtns > 3 )
                    {
                        // The remaining categories share one button
                        String sButtonText = Utility.getString(getString(R.string.x_other_categories), Integer.toString( (iCategoryBtns - iShown)) );
                        int iColor = Categories.getColorByIndex(10);

                        cButton = Utility.createCategoryButton(getContext(), cButtons, sButtonText, iColor, cButtonClick);
                        LinearLayout.LayoutParams cParams = (LinearLayout.LayoutParams)cButton.getLayoutParams();
                        cParams.weight = 1;
                        cButton.getLayoutParams().width = 100;
                        cButtons.updateViewLayout(cButton, cButton.getLayoutParams());
                    }
                    else
                        continue;

                    // The count goes up only for buttons actually created. Once the combined
                    // button is added, later checked categories are skipped.
                    iShown++;
                } // if category is checked
            } // for i
        } // if not all or none
    } // updateCategoryFilterButton

    /**
     * Stores the new category filter and refreshes the category filter buttons
     * 
     * @param a_sCategoryFilter
     */
    protected void onChangeCategoryFilter(String a_sCategoryFilter)
    {
        m_sCategoryFilter = a_sCategoryFilter;
        updateCategoryFilterButton();
    } // onChangeCategoryFilter

    /**
     * Hides the show private menu item when no privacy setting is active, otherwise sets its title.
     * When the options menu is not used, the options screen is opened instead.
     * 
     * @param menu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem cMenuEmail = null;
        long     lPrivateMask, lHidePrivate;
        
        super.onPrepareOptionsMenu(menu);

        MenuItem cMenuItem = menu.findItem(R.id.item_menu_showprivate);
        if ( cMenuItem != null )
        {
            lPrivateMask = App.getPrefLong("maskPrivate", 0);
            lHidePrivate = App.getPrefLong("hidePrivate", 0);
            
            cMenuEmail = menu.findItem(R.id.item_menu_showprivate);
            // The show private item is hidden only when the database is open and neither masking
            // nor hiding of private items is set.
            if ( App.DB != null && lPrivateMask == 0 && lHidePrivate == 0 )
            {
                cMenuEmail.setVisible(false);
            } // if
            else
            {
                if ( m_bMaskPrivate || m_bHidePrivate )
                    cMenuEmail.setTitle(getString(R.string.show_private));
                else
                    cMenuEmail.setTitle(getString(R.string.hide_private));
            }
        } // if show private item exists
        
        if ( m_bUseOptionsMenu == false )
        {
            // The 1 ms post runs onOptions after this callback has returned. It is skipped if back
            // was pressed in the meantime.
            m_handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                	if ( m_bUserPressedBack )
                		return;
                	
                    onOptions();
                }
            }, 1);        
        } // if menu not in use
        
        // Returning false keeps the system menu from being shown when the options menu is not
        // used.
        return m_bUseOptionsMenu;
    } // onPrepareOptionsMenu

    /**
     * Indicates the group by options that are allowed
     * 
     * @return
     */
    protected GenericOptionList.GenericOption[] getGroupByOptions()
    {
        return m_cGroupBy;
    } // getGroupByOptions

    /**
     * Indicates the group by order options that are allowed
     * 
     * @return
     */
    protected GenericOptionList.GenericOption[] getGroupByOrderOptions()
    {
        if ( m_cGroupByOrder == null )
        {
            // The ids 0 and 1 are the values that m_lGroupBySortOrder is compared against.
            m_cGroupByOrder = new GenericOptionList.GenericOption[2];

            m_cGroupByOrder[0] = new GenericOptionList.GenericOption(0, getString(R.string.ascending));
            m_cGroupByOrder[1] = new GenericOptionList.GenericOption(1, getString(R.string.descending));
        }
        
        return m_cGroupByOrder;
    } // getGroupByOrderOptions
    
    /**
     * Gets the currently selected group by option.
     * 
     * @return
     */
    protected GenericOptionList.GenericOption getSelectedGroupByOption()
    {
    	if ( m_cGroupBy == null )
    		m_cGroupBy = getGroupByOptions();
    	
        if ( m_cGroupBy == null )
            return null;
        
        // This returns null when there are no options or when no id matches the current selection.
        for ( GenericOptionList.GenericOption cOption : m_cGroupBy )
        {
            if ( cOption.m_lID == m_lGroupBy )
                return cOption;    
        }
        
        return null;
    } // getSelectedGroupByOption
    
    /**
     * Gets the currently selected group by order option (descending, ascending etc).
     * 
     * @return
     */
    protected GenericOptionList.GenericOption getSelectedGroupByOrderOption()
    {
    	if ( m_cGroupByOrder == null )
    		m_cGroupByOrder = getGroupByOrderOptions();
    	
    	if ( m_cGroupByOrder == null )
            return null;
        
        for ( GenericOptionList.GenericOption cOption : m_cGroupByOrder )
        {
            if ( cOption.m_lID == m_lGroupBySortOrder )
                return cOption;    
        }
        
        return null;
    } // getSelectedGroupByOrderOption
    
    /**
     * Selects the item in the spinner for the given item id
     * 
     * @param a_cSpinner
     * @param a_lItemID
     */
    protected void selectSpinnerItem(Spinner a_cSpinner, long a_lItemID)
    {
        int iIndex;
        int iSpinnerItems;
        Utility.SpinnerItem cItem;
        
        if ( a_cSpinner == null )
            return;
        
        iSpinnerItems = a_cSpinner.getCount();
        for ( iIndex = 0 ; iIndex < iSpinnerItems ; iIndex++ )
        {
            // Every adapter item must be a Utility.SpinnerItem. The first match is selected, and
            // if nothing matches the current selection stays.
            cItem = (Utility.SpinnerItem)a_cSpinner.getItemAtPosition(iIndex);
            if ( cItem.m_lId == a_lItemID )
            {
                a_cSpinner.setSelection(iIndex);
                break;
            } // if
        } // for i
    } // selectSpinnerItem

    /**
     * Finds the index of the given category name in the category array. "*" or an empty name finds the
     * All category and "-" finds No Category. Will return -1 if not found.
     * 
     * @param a_sName
     * @return
     */
    protected int findCategoryIndexByName(String a_sName)
    {
        int i, iCategoriesCount;
        int iSpecialCode = 90;

        // Any non-null name other than "*" and "-" is matched by name, ignoring case, whenever the
        // array is loaded. An empty name is also handled here in that case.
        if ( a_sName != null && !a_sName.equals("*") && !a_sName.equals("-") && m_cCategoryInfoArray != null )
        {
            iCategoriesCount = m_cCategoryInfoArray.size();
            for ( i = 0 ; i < iCategoriesCount ; i++ )
            {
                if ( m_cCategoryInfoArray.get(i).m_sName.equalsIgnoreCase(a_sName) )
                    return i;
            } // for i
            
            return -1;
        } // if just looking for normal categories
        else if ( a_sName == null || a_sName.length() == 0 || a_sName.equals("*") || a_sName.equals("-") )
        {
            // "-" looks up special code 100. Null or "*" look up special code 90.
            if ( a_sName != null && a_sName.equals("-") )
                iSpecialCode = 100;
            
            iCategoriesCount = m_cCategoryInfoArray.size();
            for ( i = 0 ; i < iCategoriesCount ; i++ )
            {
                if ( m_cCategoryInfoArray.get(i).m_iSpecialCode == iSpecialCode )
                    return i;
            } // for i
        } // if searching all or none

        return -1;
    } // findCategoryIndexByName

    /**
     * Finds the CategoryInfo object for the given name
     * 
     * @param a_sName
     * @return
     */
    protected ClSqlDatabase.CategoryInfo findCategoryByName(String a_sName)
    {
        ClSqlDatabase.CategoryInfo cCategory = null;
        int          iCategoryIndex = -1;
        
        iCategoryIndex = findCategoryIndexByName(a_sName);
        if ( iCategoryIndex >= 0 )
        {
            cCategory = m_cCategoryInfoArray.get(iCategoryIndex);
        }
        
        return cCategory;
    } // findCategoryByName

    /**
     * Returns the list view with the standard list id, or null if there is none.
     * 
     * @return
     */
    protected ListView getListView()
    {
        View cWidget = findViewById(android.R.id.list);
        
        if ( cWidget != null && cWidget instanceof ListView )
            return (ListView)cWidget;
        else
            return null;
    } // getListView

    /**
     * Get the list view for the given id. Only id 0 is supported, it returns the standard ListView.
     * 
     * @param a_iID
     * @return
     */
    protected ListView getListView(int a_iID)
    {
        ListView cListView = null;

        // Every other id gives null.
        if ( a_iID == 0 )
            return getListView();
        
        return cListView;
    } // getListView

    /**
     * Returns the expandable list view that is currently displayed, either with the standard list id or
     * the alternate expandable list id.
     * 
     * @return
     */
    protected ExpandableListView getExpandableListView()
    {
        // Try default
        View cWidget = findViewById(android.R.id.list);
        
        // The standard list id is tried first, and the alternate expandable id is only tried if
        // that view is missing or not expandable.
        if ( cWidget != null && cWidget instanceof ExpandableListView )
            return (ExpandableListView)cWidget;
        
        // Try alternate
        cWidget = findViewById(R.id.listExpandable);

        if ( cWidget != null && cWidget instanceof ExpandableListView )
            return (ExpandableListView)cWidget;
        else
            return null;
    } // getExpandableListView

    protected ListAdapter getListAdapter() { ListView cListView = getListView(); if ( cListView != null ) return cListView.getAdapter(); return null; }
    protected ListAdapter getListAdapter(int iViewID) { ListView cListView = getListView(iViewID); if ( cListView != null ) return cListView.getAdapter(); return null; }
    protected ExpandableListAdapter getExpandableListAdapter() { ExpandableListView cListView = getExpandableListView(); if ( cListView != null ) return cListView.getExpandableListAdapter(); return null; }
    protected long getSelectedItemId() { ListView cListView = getListView(); if ( cListView != null ) return cListView.getSelectedItemId(); return(-1); }
    protected int getSelectedItemPosition() { ListView cListView = getListView(); if ( cListView != null ) return cListView.getSelectedItemPosition(); return(-1); }
    /**
     * The adapter is remembered only when the list view exists, so it can be set again after
     * setContentView.
     */
    protected void setListAdapter(ListAdapter cAdapter) { ListView cListView = getListView(); if ( cListView != null ) { m_cListAdapter = cAdapter; cListView.setAdapter(cAdapter); } }    
    /**
     * An id of 0 means the default list. Adapters set on other views are not remembered, so they
     * are not restored by initializeListView.
     */
    protected void setListAdapter(ListAdapter cAdapter, int iViewID) { if ( iViewID == 0 ) setListAdapter(cAdapter); else { ListView cListView = getListView(iViewID); if ( cListView != null ) cListView.setAdapter(cAdapter); } }   
    protected void setListAdapter(ExpandableListAdapter cAdapter) { ExpandableListView cListView = getExpandableListView(); if ( cListView != null ) { m_cExpandableListAdapter = cAdapter; cListView.setAdapter(cAdapter); } }    

    protected boolean setSelection(int iPosition)
    {
        // With an expandable list, the position is used as a group index. An out-of-range position
        // returns false and leaves the selection as it was.
        if ( true == isExpandableListView() )
        {
            String          sGroupName;
            ExpandableListView cListView = getExpandableListView();
            if ( cListView != null )
            {
                if ( iPosition < 0 || iPosition >= cListView.getCount() )
                {
                    Log.d(TAG, "setSelection() failed, position out of range (" + iPosition + " vs " + cListView.getCount() + ")");
                    return(false);
                }

                cListView.setSelectedGroup(iPosition);
                sGroupName = getExpandableListViewGroupName(iPosition);
                Log.d(TAG, "setSelection() Group: " + sGroupName);            	
                return(true);                                   
            }

            Log.d(TAG, "setSelection() failed, invalid ListView");
            return(false);
        }
        
        ListView cListView = getListView();
        if ( cListView != null )
        {
            if ( iPosition < 0 || iPosition >= cListView.getCount() )
            {
                Log.d(TAG, "setSelection() failed, position out of range (" + iPosition + " vs " + cListView.getCount() + ")");
                return(false);
            }
            
            cListView.setSelection(iPosition);
            return(true);
        }
        
        Log.d(TAG, "setSelection() failed, invalid ListView");
        return(false);
    }

    protected boolean onChildClick(ExpandableListView cListView, View v, int iGroupPosition, int iChildPosition, long id)
    {
        try
        {
            // The row id is passed on as the position argument.
            long lPosition = id;
            
            // Clicks are ignored while the context menu or a dialog is open. The group is saved
            // only for clicks that are handled.
            if ( false == m_bContextMenuVisible && false == isDialogOpen() )
            {
                m_iGroupPos = iGroupPosition;

                if ( isMultiSelectMode() )  onListItemSelect(iGroupPosition, iChildPosition, lPosition);
                else                        onView(iChildPosition, lPosition);
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "onChildClick()", e);
        }

        // Always reports the click as consumed, even when handling it threw.
        return(true);
    }

    protected void initializeListView()
    {
        if ( m_bInitializedListView == false )
        {
            ListView cListView = getListView();
            if ( cListView != null )
            {
                cListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                        onListItemClick((ListView)parent, view, index, id);
                    }
                });
            }

            ExpandableListView cExpandableListView = getExpandableListView();
            if ( cExpandableListView != null )
            {
                if ( m_cExpandableListAdapter != null )
                    cExpandableListView.setAdapter(m_cExpandableListAdapter);

                // Listeners are attached each time the flag is reset, so views from a new layout
                // get them too.
                cExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
                {
                    public boolean onChildClick(ExpandableListView cListView, View v, int iGroupPosition, int iChildPosition, long id)
                    {
                        return( BaseActivity.this.onChildClick(cListView, v, iGroupPosition, iChildPosition, id) );
                    }
                });

                // Auto expand the group if it was collapsed
                cExpandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
                    public void onGroupCollapse(int groupPosition) {
                        ExpandableListView cListView = getExpandableListView();
                        cListView.expandGroup(groupPosition);
                    }

                });
            } // if ( cExpandableListView != null )
            
            // Adapters kept from before are set again on the views from the current layout.
            if ( m_cListAdapter != null )
                setListAdapter(m_cListAdapter);
    
            if ( m_cExpandableListAdapter != null )
                setListAdapter(m_cExpandableListAdapter);
            
            // The empty view is hidden when the list is set up.
            View cEmptyView = findViewById(android.R.id.empty);
            if( cEmptyView != null )
                cEmptyView.setVisibility(View.GONE);
                   
            m_bInitializedListView = true;        	
        } // if ( m_bInitializedListView == false )
    }
    
    protected Cursor getCursor()
    {
        return( getCursor(false) );
    }
    
    protected Cursor getCursor(boolean bIsChild)
    {
        // Uses the group saved by onChildClick and the context record position, so both must be
        // set before this is called.
        return( getCursor(bIsChild, m_iGroupPos, m_iContextRecordPosition) );
    }
    
    /**
     * Splits a packed position from ExpandableListView into its group and child parts. For a
     * packed group position, the child part is -1.
     */
    protected Cursor getCursor(boolean bIsChild, long lPackedPosition)
    {
        int iGroupPos = ExpandableListView.getPackedPositionGroup(lPackedPosition);
        int iChildPos = ExpandableListView.getPackedPositionChild(lPackedPosition);
      
        return( getCursor(bIsChild, iGroupPos, iChildPos) );
    }
    
    protected Cursor getCursor(boolean bIsChild, int iGroupPos, int iChildPos)
    {
        Cursor  cCursor = null;
        
        try
        {
            ExpandableListAdapter   cExpandableListAdapter = getExpandableListAdapter();
            
            if ( cExpandableListAdapter != null )
            {
                // If it's using a cursor, i.e. SimpleCursorTreeAdapter
                if ( cExpandableListAdapter instanceof SimpleCursorTreeAdapter )
                {
                    if ( bIsChild == false )
                        cCursor = ((SimpleCursorTreeAdapter)cExpandableListAdapter).getCursor();
                    else
                        cCursor = ((SimpleCursorTreeAdapter)cExpandableListAdapter).getChild(iGroupPos, iChildPos);
                }
            }
            else
            {
                ListAdapter cListAdapter = getListAdapter();
                
                if ( cListAdapter != null && cListAdapter instanceof SimpleCursorAdapter )
                    cCursor = ((SimpleCursorAdapter)cListAdapter).getCursor();
            }
            
            if ( cCursor != null )
            {
                // A closed cursor is reported as null, so callers get one check for both cases.
                if ( cCursor.isClosed() == true )
                    return(null);
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "getCursor(" + bIsChild + ", " + iGroupPos + ", " + iChildPos + ")", e);
        }
        
        return(cCursor);
    }
    
    public void notifyDataSetChanged()
    {
    	// Close the activity if the database is no longer available
    	if ( App.DB == null )
    	{
    		finish();
    		return;
    	}
    	
        ExpandableListAdapter    cExpandableListAdapter = getExpandableListAdapter();
        
        if ( cExpandableListAdapter != null && cExpandableListAdapter instanceof SimpleCursorTreeAdapter )
        {
            ((SimpleCursorTreeAdapter)cExpandableListAdapter).notifyDataSetChanged();
        }
        else
        {
            ListAdapter cListAdapter = getListAdapter();
            
            if ( cListAdapter != null )
            {
                if ( cListAdapter instanceof SimpleCursorAdapter )
                    ((SimpleCursorAdapter)cListAdapter).notifyDataSetChanged();
                else if ( cListAdapter instanceof BaseAdapter )
                    ((BaseAdapter)cListAdapter).notifyDataSetChanged();
            }
       }        
    }
    
    protected boolean isListView()
    {
        return( getListView() != null ); 
    }
    
    protected boolean isExpandableListView()
    {
        return( getExpandableListView() != null ); 
    }

    @Override
    public void setContentView( int iLayoutID )
    {
        super.setContentView(iLayoutID);

        // Reset this so it can be reinitialized
        m_bInitializedListView = false;
        initializeListView();
    }
    
    protected void expandAllGroups()
    {
        ExpandableListView cExpandableListView = getExpandableListView();
        if ( cExpandableListView != null )
        {
            // Expand all groups
            ExpandableListAdapter    cExpandableListAdapter = getExpandableListAdapter();
            // Nothing is expanded until an adapter is set.
            if ( cExpandableListAdapter != null )
            {
                for ( int i = 0, nCount = cExpandableListAdapter.getGroupCount(); i < nCount; i++)
                    cExpandableListView.expandGroup(i);
            }
        }
    }
    
    protected boolean isAdvertisingOn()
    {
        // Advertising needs portrait orientation, a non-zero advertisements preference, and a
        // non-tablet mode.
        return( !App.isLandscape(getContext()) && (App.getPrefLong("advertisements", 0) != 0) && (false == isTabletMode()) );
    }
    
    @Override
    public boolean onSearchRequested() 
    {
        boolean bRet = false;
        
        try
        {
        	Log.d(TAG, "onSearchRequested() START");
        	
            // Side search returns at once and skips the SearchProvider setup below.
            if ( m_bUseSideSearch == true )
            {
                openSideSearch(getRecordType());
                Log.d(TAG, "onSearchRequested() END (side search)");
                return(false);
            }
            
            if ( App.DB != null )
                App.DB.checkCommitPrefs(true);

            // These values will be referenced by the SearchProvider for information about the record type
            SearchProvider.LOCAL_SEARCH = true;
            SearchProvider.FIRST_RECORD_TYPE_SEARCH = getRecordType();
            
            // When categorySearch is 0, the search is limited to the current category filters;
            // otherwise it uses no filter.
            if ( App.getPrefLong("categorySearch") == 0 )
                SearchProvider.CATEGORY_FILTER = getCategoryFilters();
            else
                SearchProvider.CATEGORY_FILTER = null;
            
    		// Check if speech recognition is started and close it
    		if ( SpeechRecognition.isSpeechRecognitionStarted() == true )
    		{
            	Log.d(TAG, "Pausing speech listening due to search request");
            	SpeechRecognition.closeSpeechRecognition();
    		}

    		View cSearchBar = findSearchBar();
            
            // With an in-layout search bar, false is returned so the system search is not started;
            // super is called only when there is no bar. The SearchView is preferred over the
            // plain text field.
            if ( cSearchBar != null )
            {
            	cSearchBar.setVisibility(View.VISIBLE);

                SearchView			cNewSearch 			= (SearchView)cSearchBar.findViewById(R.id.searchViewSearch);
            	EditText			cSearchText 		= (EditText)cSearchBar.findViewById(R.id.searchTextViewSearch);
                
            	if ( cNewSearch.getVisibility() == View.VISIBLE )
            	{
                	cNewSearch.requestFocus();
                	showKeyboard(cNewSearch);
            	}
            	else if ( cSearchText.getVisibility() == View.VISIBLE )
            	{
           	    	cSearchText.requestFocus();
           	    	showKeyboard(cSearchText);            		
            	}       
            	bRet = false;
            }
            else   
                bRet = super.onSearchRequested();        
        }
        catch( Exception e )
        {
            Log.e(TAG, "onSearchRequested()", e);
        }
        
    	Log.d(TAG, "onSearchRequested() END (" + bRet + ")");
        
        return(bRet);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Log.d(TAG, "onStart(" + getClass().getName() + ")");
        // The start time is recorded each time the activity becomes visible.
        m_lActivityStart = System.currentTimeMillis();
        // The shake receiver is registered only between onStart and onStop.
        registerShakeReceiver();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Log.d(TAG, "onStop(" + getClass().getName() + ")");
        unregisterShakeReceiver();
    }

    /**
     * If the user shakes the device, then switch to the next app in the list defined by
     * m_cShakeOrder in the order defined in that array;
     */
    protected void onShake()
    {
        Log.d(TAG, "onShake()");

        long    lShakeSwitchApps = App.getPrefLong("shakeBrightSwitchApps", 0); // If set, then shaking will switch to a different app

        try
        {
            // Switching happens only when the preference is exactly 1.
            boolean bEnabled = (lShakeSwitchApps == 1);
            Class[] cPairs = m_cShakeOrder;

            if ( cPairs != null && bEnabled == true )
            {
                // The week, month and year event views count as the event list, so they take its
                // place in m_cShakeOrder.
                Class cClass = getClass();
                
                if (   cClass == EventsWeekViewActivity.class 
                    || cClass == EventsMonthViewActivity.class
                    || cClass == EventsYearActivity.class
                    )
                    cClass = EventsListActivity.class;
                
                for ( int i = 0, nLength = cPairs.length; i < nLength; i++ )
                {
                    // isAssignableFrom also matches subclasses of a listed activity. The entry
                    // after the last one wraps around to the first, so Expenses leads to Contacts.
                    if ( cPairs[i].isAssignableFrom(cClass) == true )
                    {
                        int iArrayIndex = i + 1;
                        
                        if ( iArrayIndex == nLength )
                            iArrayIndex = 0;
                        
                        Class cClass2 = cPairs[iArrayIndex];
                        
                        // Use the event activity that DejaLink chooses for the event list
                        if ( cClass2 == EventsListActivity.class )
                        	cClass2 = Class.forName(DejaLink.getEventActivityIntent(this).getComponent().getClassName());
                        
                        Intent  cMainActIntent = new Intent(this, cClass2);
                        
                        cMainActIntent.putExtra("extraShakeSwitchApps", true);
                        
                        startActivity(cMainActIntent);
                        finish();
                        
                        if ( (System.currentTimeMillis() - m_lActivityStart) > 1000L )
                        {
                            if (isFinishing() == false)
                                Toast.makeText(this, this.getString(R.string.shake_changing_app), Toast.LENGTH_SHORT).show();
                        }
                        
                        Log.d(TAG, "onShake() - Changing to next list screen");
                        
                        break;
                    }
                }
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "onShake()", e);
        }
    }

    protected void registerCalendarRefreshReceiver()
    {
        // The null check keeps a second call from registering another receiver.
        if ( m_cCalendarRefreshReceiver == null )
        {
            m_cCalendarRefreshReceiver = new BroadcastReceiver() 
            {
                @Override
                public void onReceive(Context context, Intent intent) 
                {
                    onCalendarRefresh();
                }                       
            };
            registerReceiverX(m_cCalendarRefreshReceiver, new IntentFilter("intentCalendarRefresh"), 4);
        }        
    }
    protected Intent registerReceiverX(BroadcastReceiver receiver, IntentFilter filter, int flags) {
        // The flags are used only on API 26 and up; older versions register without them.
        if ( Build.VERSION.SDK_INT >= 26) return registerReceiver26(receiver, filter, flags);
        else                              return registerReceiver(receiver, filter);
    }
    /**
     * Kept separate so the three-argument registerReceiver is referenced only where API 26 is
     * required.
     */
    @RequiresApi(api = 26)
    private Intent registerReceiver26(final BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return registerReceiver(receiver, filter, flags);
    }

    protected void unregisterCalendarRefreshReceiver()
    {
        // Clearing the field lets the receiver be registered again, and a second unregister call
        // does nothing.
        if ( m_cCalendarRefreshReceiver != null )
        {
            unregisterReceiver(m_cCalendarRefreshReceiver);
            m_cCalendarRefreshReceiver = null;
        }
    }
    
    protected void unregisterSmsMmsReceiver()
    {
        if ( m_cSmsMmsReceiver != null )
        {
            unregisterReceiver(m_cSmsMmsReceiver);
            m_cSmsMmsReceiver = null;
        }
    }

    @Override
    public void	onLowMemory()
    {
        super.onLowMemory();
        Log.d(TAG, "onLowMemory()");
    }

    @Override
    protected void onUserLeaveHint()
    {
        super.onUserLeaveHint();
        Log.d(TAG, "onUserLeaveHint()");
    	
    }

    /**
     * Checks whether the item may be copied, prompting to unlock private records when needed
     * @param iPrivateIndex - The index of the item to copy
     * @param lPrivateID - The ID of the item to copy
     * @return True if copying is allowed
     */
    protected boolean onCopy(int iPrivateIndex, long lPrivateID)
    {
        boolean bRet = true;

        // Copying is blocked only if the item is private, the privacy password is not currently
        // valid, and private records are hidden or masked. A negative index skips the privacy
        // check entirely.
        if ( iPrivateIndex >= 0 && isPrivate(iPrivateIndex, lPrivateID) == true )
        {
            if ( DejaLink.isPrivacyPasswordValid(true) == false )
            {
                // If masking or hiding private records
                if ( m_bHidePrivate == true || m_bMaskPrivate == true )
                {
                    // Prompt for unlocking based on the privacy unlock mode
                    m_iPrivateAction = PRIVATE_ACTION_COPY;
                    m_lPrivateID     = lPrivateID;
                    m_iPrivateIndex  = iPrivateIndex;

                    long lPrivacyUnlockMode = App.getPrefLong(getContext(), "privacyUnlockMode", -1);
                    
                    // Returns false whenever an unlock is needed, even if privacyUnlockMode is not
                    // 0, 1 or 2 (the default is -1) and so no prompt is shown.
                    bRet = false;
                    if ( lPrivacyUnlockMode == 0 )
                    {
                        if ( isFinishing() == false )
                            showDialog(DIALOG_PASSWORD_VERIFY);
                    }
                    else if ( lPrivacyUnlockMode == 1 )
                    {    
                        if ( isFinishing() == false )
                            showDialog(DIALOG_UNLOCK_PRIVACY);
                    }
                    else if ( lPrivacyUnlockMode == 2 )
                    {
                        if ( isFinishing() == false )
                            showPrivacyDialogBiometric();
                    }
                }
            }
        }

        return(bRet);
    }
    

    protected void onPaste()
    {
        Log.d(TAG, "onPaste()");
    }

    protected void highlightSearch(String sSearchText, TextView cTextView)
    {
    	// Nothing is highlighted unless the searchHighlight preference is on.
    	if ( App.getPrefBool("searchHighlight") == false )
    		return;
    	
    	try
    	{
    		int iHighlightColor = Color.YELLOW;
    		// Blue is used only for the two black themes; every other theme gets yellow.
    		if ( this.m_iThemeID == R.style.CLTheme_Black || this.m_iThemeID == R.style.CLThemeCard_Black )
    			iHighlightColor = Color.BLUE;
    		
        	if ( sSearchText != null && sSearchText.length() > 0 && cTextView != null )
        	{
        	    int 	nSearchLen = sSearchText.length();
        	    
        	    sSearchText = sSearchText.toLowerCase();
        	    
        	    int iIndex = 0;
        	    String sListItem = cTextView.getText().toString().toLowerCase();
        	    Spannable sMatch = new SpannableString(cTextView.getText());
        	    
        	    // Matching is case-insensitive because both strings are lowercased. The spans are
        	    // set on the original text at the offsets found in the lowercased copy, so this
        	    // assumes lowercasing keeps the length. The next search starts one character on,
        	    // so overlapping matches each get a span; "aa" in "aaa" is marked at 0 and at 1.
        	    for ( iIndex = sListItem.indexOf(sSearchText); iIndex >= 0; iIndex = sListItem.indexOf(sSearchText, iIndex + 1) )
        	    {
        	    	BackgroundColorSpan bcs = new BackgroundColorSpan(iHighlightColor);
        	        sMatch.setSpan(bcs, iIndex, iIndex + nSearchLen, 0);
        	    }
        	    
        	    cTextView.setText(sMatch); 
        	}	
    	}
    	catch( Exception e )
    	{
    		Log.e(TAG, "highlightSearch()", e);
    	}
        
    }

    /**
     * Works out a text size in pixels for the given view, using the height from font top to bottom
     * in place of the text size itself. When the height is too large, the size drops by one pixel
     * until the height is at most iDesiredSize. When it is too small, the size grows until the
     * height reaches iDesiredSize, and then one is subtracted. For example, if 24px gives a height
     * of 30 and iDesiredSize is 30, the result is 23. The view's own size is put back before
     * returning, so only the returned number changes.
     */
    public static int calculateMaxTextSize(Context cContext, TextView cTextView, int iDesiredSize)
    {
    	int iOriginalTextSize = (int)cTextView.getTextSize();
    	int iTextSize = iOriginalTextSize;
        Paint p = cTextView.getPaint(); 
        Paint.FontMetrics f = p.getFontMetrics();
        int iFontSize = (int)(f.bottom - f.top);
        
        if ( iFontSize > iDesiredSize )
        {
	        while( iFontSize > iDesiredSize )
	        {
	        	iTextSize--;
	        	cTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, iTextSize);
	            p = cTextView.getPaint(); 
	            f = p.getFontMetrics();
	        	iFontSize = (int)(f.bottom - f.top);
	        }
        }
        else if ( iFontSize < iDesiredSize )
        {
	        while( iFontSize < iDesiredSize )
	        {
	        	iTextSize++;
	        	cTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, iTextSize);
	            p = cTextView.getPaint(); 
	            f = p.getFontMetrics();
	        	iFontSize = (int)(f.bottom - f.top);
	        }
	        // Step back from the first size whose height reached iDesiredSize. This happens even
	        // when the height matched exactly.
	        iTextSize--;
        }
        // Restore the original text size
        cTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, iOriginalTextSize);
        
        return(iTextSize);
    }

    public static int calculateMaxTextSize(Context cContext, int iDesiredSize)
    {
        TextView cTestTextView = new TextView(cContext);
        updateFont(cTestTextView);
        
        return( calculateMaxTextSize(cContext, cTestTextView, iDesiredSize) );
    }

    protected void showGenericUrlMessage(String sMessage1, String sMessage2, String sTitle, String sURL)
    {
        showGenericUrlMessage(sMessage1, sMessage2, sTitle, sURL, getContext().getString(R.string.ok), null, null, null);
    }

    protected void showGenericUrlMessage(String sMessage1, String sMessage2, String sTitle, String sURL, String sButtonText1, View.OnClickListener cButtonListener1)
    {
        showGenericUrlMessage(sMessage1, sMessage2, sTitle, sURL, sButtonText1, cButtonListener1, null, null);
    }
    
    /**
     * The values are kept in fields because showDialog takes only an id. The fields are updated
     * even when the activity is finishing and no dialog is shown.
     */
    protected void showGenericUrlMessage(String sMessage1, String sMessage2, String sTitle, String sURL, String sButtonText1, View.OnClickListener cButtonListener1, String sButtonText2, View.OnClickListener cButtonListener2)
    {
        m_sGenericUrlMessage1 = sMessage1;
        m_sGenericUrlMessage2 = sMessage2;
        m_sGenericUrlURL      = sURL;
        m_sGenericUrlTitle    = sTitle;

        m_sButtonText1        = sButtonText1;
        m_cButtonListener1    = cButtonListener1;

        m_sButtonText2        = sButtonText2;
        m_cButtonListener2    = cButtonListener2;
        
        if (isFinishing() == false)
            showDialog(DIALOG_GENERIC_URL);
    }
    
    /**
     * A yes/no prompt is a generic message with no second message, title or URL, and two buttons.
     */
    protected void showYesNoPrompt(String sMessage, View.OnClickListener cOnYesListener, View.OnClickListener cOnNoListener)
    {
        showGenericUrlMessage(sMessage, null, null, null, getString(R.string.Yes), cOnYesListener, getString(R.string.No), cOnNoListener);
    }

	protected boolean isPinchSupported(){
		return (App.GetSdkVersion()>=8);
	}
	
	protected static void removeLengthFilter(EditText control){
		int i=0;
		InputFilter[] filterArray=null;
		ArrayList<InputFilter> listFilter=null;
		
		if(control!=null){
			listFilter = new ArrayList<InputFilter>();
			filterArray = control.getFilters();
			if(filterArray!=null && filterArray.length>0){
				for(i=0;i<filterArray.length;i++){
					if(filterArray[i] instanceof InputFilter.LengthFilter){
						// Each LengthFilter is swapped for one allowing 999999999 characters,
						// which lifts the limit in practice. Other filters keep their place and
						// order. A null or empty filter array leaves the control untouched.
						listFilter.add(new InputFilter.LengthFilter(999999999));
					}
					else{
						listFilter.add(filterArray[i]);
					}
				}
				filterArray = listFilter.toArray(new InputFilter[listFilter.size()]);
				control.setFilters(filterArray);
			}
		}
	}
	
	public static void updateAllFonts(ViewGroup layoutParent){
		updateAllFonts(layoutParent,null);
	}
	
	public static void updateAllFonts(ViewGroup layoutParent,int[] arrayIgnoredIds){
		SparseIntArray aIgnoredIds=null;
		View viewTemp=null;
		int i=0;
		
		if(layoutParent!=null){
			if(arrayIgnoredIds!=null && arrayIgnoredIds.length>0){
				aIgnoredIds = new SparseIntArray();
				for(i=0;i<arrayIgnoredIds.length;i++){
					aIgnoredIds.put(arrayIgnoredIds[i],1);
				}
			}
			
			for(i=0;i<layoutParent.getChildCount();i++){
				viewTemp = layoutParent.getChildAt(i);

				// If the view is in the list of views not to update then skip
				if(aIgnoredIds!=null && aIgnoredIds.get(viewTemp.getId())==1){
					continue;
				}
				
				if(viewTemp instanceof TextView){
					updateFont((TextView)viewTemp);
				}
				else if(viewTemp instanceof EditText){
					updateFont((EditText)viewTemp);
				}
				else if(viewTemp instanceof ViewGroup){
					// Recurses with the raw id array, so the ignore set is rebuilt at each nesting
					// level.
					updateAllFonts((ViewGroup)viewTemp,arrayIgnoredIds);
				}
			}
		}
	}
	
	/**
	 * Apply the font option to the specified UI Control
	 * @param control
	 */
	public static void updateFont(TextView control){
		// The control must be non-null. The font is only swapped when both cached faces are
		// loaded, but bold spans are rewritten either way.
		CharSequence sCurrentText=null; 

		sCurrentText = control.getText();
		if(BaseActivity.FontNormal!=null && BaseActivity.FontBold!=null){
			if(control.getTypeface()!=null && control.getTypeface().isBold()){
				// Style 0 is passed because the chosen Typeface itself carries the weight. Bold is
				// judged from the control's current typeface.
				control.setTypeface(BaseActivity.FontBold,0);
			}
			else{
				control.setTypeface(BaseActivity.FontNormal,0);
			}
			
			control.setPaintFlags(control.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		}
        
        if(sCurrentText instanceof SpannableString){
        	SpannableString sText = (SpannableString)sCurrentText;
        	// Only a SpannableString is rewritten; other Spanned text types are left as they are.
        	Object[] boldSpans = sText.getSpans(0,sText.length(),Object.class);
        	if(boldSpans!=null){
        		for(Object span:boldSpans){
        			if(span instanceof StyleSpan){
	        			StyleSpan boldSpan = (StyleSpan)span;
	        			// Every StyleSpan, whatever its style, is replaced over the same range by
	        			// a FontBoldTypefaceSpan, with SPAN_EXCLUSIVE_EXCLUSIVE flags.
	        			sText.setSpan(new FontBoldTypefaceSpan("normal"), sText.getSpanStart(boldSpan), sText.getSpanEnd(boldSpan), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        			sText.removeSpan(boldSpan);	
        			}
        		}//END of loop through spans
        	}//END of if there are spans to loop through
        }//END of if SpannableString
	}
	
	/**
	 * Apply the font option to the specified UI Control
	 * @param control
	 */
	public static void updateFont(EditText control){		
		if(BaseActivity.FontNormal!=null && BaseActivity.FontBold!=null){
			if(control.getTypeface()!=null && control.getTypeface().isBold()){
				control.setTypeface(BaseActivity.FontBold,0);
			}
			else{
				control.setTypeface(BaseActivity.FontNormal,0);
			}
			
			control.setPaintFlags(control.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		}
	}
	
	/**
	 * Update the font of the text and buttons in the specified dialog
	 * @param dialog
	 */
	public static void updateFont(Dialog dialog){
		TextView viewMessage=null;
		ViewParent viewParentLevel1=null;
		ViewParent viewParentLevel2=null;
		ViewParent viewParentLevel3=null;
		
		// Get the TextView that holds the message of the dialog
		viewMessage = (TextView)dialog.findViewById(android.R.id.message);
		// The dialog must contain android.R.id.message or this throws. Fonts change only when the
		// parents are exactly ScrollView, then LinearLayout, then LinearLayout; any other layout
		// leaves the dialog unchanged.
		viewParentLevel1 = viewMessage.getParent();
		if(viewParentLevel1 instanceof ScrollView){
			viewParentLevel2 = viewParentLevel1.getParent();
			if(viewParentLevel2 instanceof LinearLayout){
				viewParentLevel3 = viewParentLevel2.getParent();
				if(viewParentLevel3 instanceof LinearLayout){
					updateAllFonts((LinearLayout)viewParentLevel3);
				}
			}
		}
	}	

	/**
	 * Load the specified font type and cache the results
	 */
	public static void loadFont(Context ctx,int iFontType){
		// Create the font object
		FontNormal = getFont(ctx,iFontType,false /*bBold*/);
		// Both faces must come back non-null for updateFont to apply anything. A type getFont does
		// not handle leaves them null, which turns font replacement off.
		FontBold = getFont(ctx,iFontType,true /*bBold*/);
	}

	/**
	 * Return the specified font
	 * @param ctx
	 * @param iFontType
	 * @param bBold
	 */
	public static Typeface getFont(Context ctx,int iFontType,boolean bBold){
		Typeface face=null;
		
		try{
			// Type 1 and any value outside 0 and 2 to 7 return null. Types 5 and 6 load the same
			// assets.
			switch(iFontType){
				case 0:{
					if(!bBold){
						face = Typeface.DEFAULT;
					}
					else{
						face = Typeface.DEFAULT_BOLD;
					}
					break;
				}
				case 2:{
					if(!bBold){
						face = Typeface.MONOSPACE;
					}
					else{
						face = Typeface.create(Typeface.MONOSPACE,Typeface.BOLD);
					}
					break;
				}
				case 3:{
					if(!bBold){
						face = Typeface.SERIF;
					}
					else{
						face = Typeface.create(Typeface.SERIF,Typeface.BOLD);
					}
					break;
				}
				case 4:{
					if(!bBold){
						face = Typeface.SANS_SERIF;
					}
					else{
						face = Typeface.create(Typeface.SANS_SERIF,Typeface.BOLD);
					}
					break;
				}
				case 5:{
					if(!bBold){
						face = Typeface.createFromAsset(ctx.getAssets(),"fonts/Solomon_Normal.otf");
					}
					else{
						face = Typeface.createFromAsset(ctx.getAssets(),"fonts/Solomon_Bold.otf");
					}
					break;
				}
				case 6:{
					if(!bBold){
						face = Typeface.createFromAsset(ctx.getAssets(),"fonts/Solomon_Normal.otf");
					}
					else{
						face = Typeface.createFromAsset(ctx.getAssets(),"fonts/Solomon_Bold.otf");
					}
					break;
				}
				case 7:{
					if(!bBold){
						face = Typeface.createFromAsset(ctx.getAssets(),"fonts/OpenSans_Regular.ttf");
					}
					else{
						face = Typeface.createFromAsset(ctx.getAssets(),"fonts/OpenSans_Bold.ttf");
					}
					break;
				}
			}//END of switch
		}
		catch(Exception ex){
			// A failed load, such as a missing asset, falls back to type 5. If type 5 itself
			// fails, null is returned, so the recursion goes at most one level deep.
			Log.e("BaseActivity","getFont(" + iFontType + ")",ex);
			
			// Fall back to font type 5
			if(iFontType!=5){
				face = getFont(ctx,5,bBold);
			}
		}//END of try/catch
		
		return face;
	}//END of getFont()
	
	/**
	 * This method will detect the Height of a TextView based on the specified text size.
	 * NOTE: the returned height is in PX
	 * 
	 * @param iTextSize
	 */
	public static int getHeightOfTextView(Context ctx,int iTextSize){
		return getHeightOfTextView(ctx,0,iTextSize);
	}
	
	/**
	 * This method will detect the Height of a TextView based on the specified text size.
	 * NOTE: the returned height is in PX
	 * 
	 * @param iTextSize  (i.e. 15 for 15sp)
	 */
	public static int getHeightOfTextView(Context ctx,int textViewStyleId,int iTextSize){
		// The height is measured with "Height Text" and no text appearance.
		return BaseActivity.getHeightOfTextView(ctx,textViewStyleId,iTextSize,0,"Height Text");
	}
	
	/**
	 * This method will detect the Height of a TextView based on the specified text size.
	 * NOTE: the returned height is in PX
	 * 
	 * @param iTextSize  (i.e. 15 for 15sp)
	 */
	public static int getHeightOfTextView(Context ctx,int textViewStyleId,int iTextSize,int resText,String sText){
		TextView tv = new TextView(ctx);
		
		tv.setTextAppearance(ctx,resText);
		tv.setText(sText);
		
		// textViewStyleId is passed to setTextSize as the unit. The overloads above pass 0, which
		// is TypedValue.COMPLEX_UNIT_PX, so 15 means 15px there. The size is set after
		// setTextAppearance so it overrides the appearance's size.
		tv.setTextSize(textViewStyleId,iTextSize);
		
		// Give the TextView a font
		BaseActivity.updateFont(tv);
		
		// UNSPECIFIED on both axes measures the text unconstrained, on one line, and the result is
		// in pixels.
		tv.measure(MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED),MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));
		return tv.getMeasuredHeight();
	}
	
	/**
	 * Return the width of the TextView if it were to be made with the specific text size and dimension
	 *  
	 * @param ctx
	 * @param iTextSize
	 */
	public static int getWidthOfTextView(Context ctx,String sText,int textViewStyleId,int iTextSize){
		TextView tv = new TextView(ctx);
		
		// Give the TextView a font
		BaseActivity.updateFont(tv);

		tv.setText(sText);
		
		tv.setTextSize(textViewStyleId,iTextSize);
		
		// Give the TextView a font
		BaseActivity.updateFont(tv);
		
		tv.measure(MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED),MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));
		return tv.getMeasuredWidth();
	}
	
	/**
	 * Return the width of the TextView if it were to be made with the specific text appearance
	 *  
	 * @param ctx
	 */
	public static int getWidthOfTextView(Context ctx,String sText,int iStyle){
		TextView tv = new TextView(ctx);
		
		// Give the TextView a font
		BaseActivity.updateFont(tv);

		tv.setText(sText);
		
		if(iStyle!=0){
			// The appearance may bring a bold typeface, so updateFont runs again afterwards to map
			// it onto the cached bold face.
			tv.setTextAppearance(ctx,iStyle);
		}
		
		// Give the TextView a font
		BaseActivity.updateFont(tv);
		
		tv.measure(MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED),MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));
		return tv.getMeasuredWidth();
	}

	public static int getWidthOfTextView(TextView view,String sText){
		Rect rectText = new Rect();
		Paint paint = view.getPaint();
		
		// getTextBounds gives the tight ink bounds without padding or advance spacing, so this can
		// be smaller than a measured view width. sText must be non-null.
		paint.getTextBounds(sText,0,sText.length(),rectText);
		return rectText.width();
	}
	
	public static int getWidthOfTextView(TextView view){
		return getWidthOfTextView(view,view.getText().toString());
	}
	
	/**
	 * Go to the biggest size of text of the TextView such that the text size will still fit in
	 * Example:
	 * The text "All Categories" at size 20sp might be too wide, so we may want to switch to 15sp if
	 * "All Categories" at 20sp is too wide.
	 *  
	 * @param ctx
	 * @return the text size that fits
	 */
	public static int calculateMaxTextWidthSize(Context ctx,String sText,int iPreferedTextSize,int iMaxWidthPx){
		TextView tv = null;
		int iWidth=0;
		int size=0;
		
		// A null context or a width of 0 or less returns 0, not a size.
		if(ctx==null){
			return 0;
		}
		
		if(iMaxWidthPx<=0){
			return 0;
		}
		
		if(sText==null){
			sText="";
		}
		
		tv = new TextView(ctx);
		
		// Give the TextView a font
		BaseActivity.updateFont(tv);

		tv.setText(sText);
		
		// iPreferedTextSize is a style resource id handed to setTextAppearance, not a numeric
		// size.
		tv.setTextAppearance(ctx,iPreferedTextSize);
		
		// Give the TextView a font
		BaseActivity.updateFont(tv);
		
		// The size shrinks by 1px per pass and the first size that fits is returned, in pixels.
		// Example: at 20px the text measures 130px against a 120px limit, so 19px, then 18px and
		// so on are tried until one measures 120px or less.
		while(true){
			tv.measure(MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED),MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));
			iWidth = tv.getMeasuredWidth();
			
			size = (int)tv.getTextSize();
			if(iWidth<=iMaxWidthPx){
				return size;
			}
			
			size--;
			
			// When nothing fits, the result is 0 or less, and callers must handle that.
			if(size<=0){
				return size;
			}

			// getTextSize() is in pixels, so set the smaller size in pixels too
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,size);
		}//END of loop until a size the text fits in is found
	}

	// -------------------------------------------------------------------------
	protected void onOpenEncryptedDatabase()
	{
		Log.d(TAG,"onOpenEncryptedDatabase()");
		
		// Flag that the screen is closing to reload with the encrypted database
		m_bClosingForEncryptionReload=true;

		// Save any settings from the alarm table into the database
        if(App.AlarmDB!=null){App.AlarmDB.updateDatabaseAlarms(App.DB);}

		App.useInterfaceV4(getContext(),true);
		
		// Update DejaLink encryption password
		DejaLink.refreshEncryptionPassword(true);

		// Restart the Activity, flagging that it was restarted for encryption
		finish();
		Intent intent = getIntent();
		// The restarted activity sees extraEncryptionRestarted=true on the same intent it was
		// started with.
		intent.putExtra("extraEncryptionRestarted",true);
		startActivity(intent);
	}
	
	// -------------------------------------------------------------------------
	protected void onOpenEncryptedDatabaseFailed()
	{
		long lUnlockMode = -1;
		
		// Only prompt if the activity is not finishing
		if(!isFinishing())
		{
			// A missing setting reads as -1, and any mode other than 0 or 1 closes the screen
			// instead of prompting.
			lUnlockMode = App.getLocalSetting(getContext(),"encryptionUnlockMode",-1L);
			
			Log.d(TAG,"onOpenEncryptedDatabaseFailed()");
			
			// 5889011: password prompt, 5889012: unlock code prompt
			if(lUnlockMode==0){
				if(!isFinishing())showDialog(DIALOG_ENCRYPTION_PASSWORD);
			}
			else if(lUnlockMode==1){
				if(!isFinishing())showDialog(DIALOG_UNLOCK_DB);
			}
			else{
				finish();
			}
		}//END of if not quitting the app
	}//END of onOpenEncryptedDatabaseFailed()
	
	/**
	 * Verify the encryption password is still good (check the timeout and close the DB if the timeout was hit)
	 */
	protected void verifyEncryptionPassword(){
		verifyEncryptionPassword(true /*bShowBiometric*/);
	}
	
	/**
	 * Verify the encryption password is still good (check the timeout and close the DB if the timeout was hit)
	 */
	protected void verifyEncryptionPassword(boolean bShowBiometric){
		// Read up front, because the branches below may close the database before the mode is
		// used.
		long lUnlockMode = App.getLocalSetting(getContext(),"encryptionUnlockMode",-1L);
		
		// Verify that the database is still open
		if(!DejaLink.isEncryptionValid() && App.DB!=null && App.DB.isEncrypted()){
			// Close database
			Log.d(TAG,"verifyEncryptionPassword() - Closing db, encryption timeout hit");
			App.closeDatabase();
			
			WidgetHelper.updateWidgets(getContext(),false);
		}
		else{
			if(App.DB!=null){
				// The encryption is still valid, reset the timeout
				DejaLink.refreshEncryptionPassword();
			}
		}
		
		// If that DB is not open, and it is suppose to be encrypted
		if(App.DB==null && ClSqlDatabase.useEncryption(getContext()) && m_bDBRequired){
    		String sBiometricCode = App.getLocalSetting(getContext(), "encryptionBiometricCode",null);

			// 5889011: password prompt, 5889012: unlock code prompt
			if(bShowBiometric && sBiometricCode!=null && sBiometricCode.length()>0){
				showDBUnlockBiometric();
			}
			else if(lUnlockMode==0){
				if(!isFinishing())showDialog(DIALOG_ENCRYPTION_PASSWORD);
			}
			else if(lUnlockMode==1){
				if(!isFinishing())showDialog(DIALOG_UNLOCK_DB);
			}
			else if(lUnlockMode==-1){
				if(!isFinishing()){
					AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
					
					adb.setTitle(R.string.app_name);
					adb.setMessage(R.string.use_password_or_code);
				
					adb.setPositiveButton(R.string.prompt_password, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							if(!isFinishing())showDialog(DIALOG_ENCRYPTION_PASSWORD);
						}
					}); 
					adb.setNegativeButton(R.string.unlock_code,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							if(!isFinishing())showDialog(DIALOG_UNLOCK_DB);
						}
					});
					adb.show();
				}//END of if prompt for password or code
			}//END of if ask password or code
		}
	}//END of verifyEncryptionPassword()

	/**
	 * Return true if the database has been closed and opened since this activity opened it
	 */
	protected boolean isDbChanged(){	
		
		if(App.DB!=null){
		if(App.DB.m_lDbOpenedTime!=m_lLastDbOpenedTime){
			// A saved open time of 0 means this activity never recorded one, so it reports no
			// change. A null database also reports no change.
			if(m_lLastDbOpenedTime==0){
				return false;
			}
			else
			return true;
		}}
		
        return false;
	}
	
	/**
	 * When the activity detects that the database has changed, call this to refresh the activity. Default behavior is to finish() and then
	 * call startActivity on the current intent
	 */
	protected void onDbChanged(){
		// Restarts with the same intent so the screen reloads against the reopened database.
		finish();
		startActivity(getIntent());
	}

	/**
	 * Convert the points[] into delimited points (i.e. "0,1 0,2 1,2")
	 * @param points
	 */
	public static String UnlockPointsToString(UnlockControl.Point[] points){
		String sReturn=null;
		int i=0;
		
		// Null or empty input returns null, not "". Example: points (0,1) and (0,2) give "0,1
		// 0,2".
		if(points!=null && points.length!=0){
			for(i=0;i<points.length;i++){
				if(sReturn==null)
					sReturn ="";
				else
					sReturn +=" ";
				
				sReturn += Integer.toString(points[i].x) + "," + Integer.toString(points[i].y);
			}//END of loop through each point
		}//END of if there are points
		return sReturn;
	}
	
	protected boolean onAttemptToOpenEncryptedDB(String sPassword)
	{
		ClSqlDatabase.OpenDatabaseResult odResult=null;
		String sPrivatePassword="";

		// Try to open the database with the password
		odResult = App.openDatabase(getContext(),sPassword);

		// Did we open the db successfully?
		if(odResult==ClSqlDatabase.OpenDatabaseResult.Success)
		{
			// This finishes and restarts the activity, but the widget update and the private
			// password check below still run on this instance.
			onOpenEncryptedDatabase();
			
			// Update any widgets since they may not have updated at this point
			WidgetHelper.updateWidgets(getContext(),false);
			
			// onPasswordVerified runs only when the entered password equals the stored private
			// password. A null preference is treated as "".
			sPrivatePassword = App.getPrefStr("privatePassword","");
			if(sPrivatePassword==null){
				sPrivatePassword="";
			}
			if(sPassword!=null && sPassword.equals(sPrivatePassword)){
				onPasswordVerified();
			}
			return true;
		}
		else
		{
			// On failure see what unlock mode to prompt with
			onOpenEncryptedDatabaseFailed();
		}
		
		return false;
	}//END of onAttemptToOpenEncryptedDB()
	
	@Override
	public Resources getResources(){
		
		// When isTabletSubScreen() is true, resources come from getContext() instead of this
		// activity.
		if(isTabletSubScreen()){
			return getContext().getResources();
		}
		else{
			return super.getResources();
		}
			
	}//END of getResources()
	
	/*** Text Prompt Dialog *******************************************************************************************/
	/**
	 * Show a generic input dialog
	 */
	protected void showTextInputDialog(String title,String message,String input,String other,TextInputDialog.OnTextInputListener listener){
		showTextInputDialog(title,message,input,other,listener,null,null,null);
	}
	
	/**
     * Show a generic input dialog
     */
    protected void showTextInputDialog(String title,String message,String input,String other,TextInputDialog.OnTextInputListener listener,String spinnerMessage,ArrayList<GenericOptionList.GenericOption> items,GenericOptionList.GenericOption defaultItem){
        // The fields are stored before showDialog so the dialog for id 5889013 can read them. Each
        // call overwrites the previous values.
        m_sTextInputTitle=title;
        m_sTextInputMessage=message;
        m_sTextInputInput=input;
        m_sTextInputOther=other;
        m_listenerTextInput=listener;
        
        m_sTextInputMessageSpinner=spinnerMessage;
        m_listTextInputSpinner=items;
        m_cTextInputSpinnerDefaultItem=defaultItem;
        
        // 5889013: text input dialog
        if(!isFinishing())showDialog(DIALOG_TEXT_INPUT);
    }
	
	public int getDialogTheme(){
		int iTheme=R.style.CLTheme_White_Dialog;
		
		// Only the two black themes map to the black dialog theme; every other theme gets the
		// white one.
		if(m_iThemeID==R.style.CLTheme_Black || m_iThemeID==R.style.CLThemeCard_Black)
			iTheme = R.style.CLTheme_Black_Dialog;
		
		return iTheme;
	}
	
	/*** Category Management *******************************************************************************************/
	public void showCategoryAddEditDeleteDialog(int iPositionClicked){
		m_iCategoryClickedPosition = iPositionClicked;
		
		// With no categories at the clicked position, this goes straight to the picker instead of
		// the add/edit/delete dialog.
		if(getCategories(iPositionClicked)==null){
			onAddRecordCategory();
		}
		else{
			// 5889015: category add/edit/delete dialog
			if(!isFinishing())showDialog(DIALOG_CATEGORY_ADDEDITDELETE);
		}
	}
	
	/**
	 * Override this to start the new Record Activity
	 */
	protected void onAddRecordCategory(){
		Intent intent=null;
		
		intent = new Intent(getContext(),CategoryListActivity.class);
		intent.putExtra("extraPickerMode",true);
		intent.putExtra("extraRecordType",getRecordType());
		
		// Request code 12004 identifies the category picker's result.
		startActivityForResult(intent,ACTIVITY_CATEGORYPICKER);
	}
	
	/**
	 * Update the title of the button 
	 */
	protected void updateAddCategoryButton(){
		String sAddCategory=null;
		String sCategories[]=null;
		Button btnCategory=null;
		
		// An id of 0 means this screen has no category button. The label depends on whether any
		// category is set, and on Plan Plus the button is hidden once one is set.
		if(m_iCategoryAddButtonID!=0){
			// Get the first category from the list
			sCategories = Categories.categoriesToArray(getCategoryNames());
			if(sCategories==null || sCategories.length<1){
				sAddCategory = getString(R.string.set_category);
			}
			else{
				sAddCategory = getString(R.string.AddCategory);
			}
			
			btnCategory = (Button)findViewById(m_iCategoryAddButtonID);
			if(btnCategory!=null){
				btnCategory.setText(sAddCategory);
			}

			if(btnCategory!=null && App.isPlanPlus(getContext())){
				btnCategory.setVisibility((sCategories!=null && sCategories.length>=1)?View.GONE:View.VISIBLE);
			}
		}//END of if we add buttons based on the selected categories
	}//END of updateAddCategoryButton

	public static boolean usesSoftwareKeyboard(Context ctx){
		Configuration oConfig=null;
		boolean bUseSoftKeyboard=false;
		
		oConfig = ctx.getResources().getConfiguration();
		
		if(oConfig!=null){
			// If the keyboard is hidden or if we presently don't have a hardware keyboard
			if(oConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES || oConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_UNDEFINED){
				bUseSoftKeyboard=true;				
			}
		}
		return bUseSoftKeyboard;
	}//END of usesSoftwareKeyboard()
	
	public static void hideKeyboard(Context context,View view){
		if(view==null)
			return;
		
		InputMethodManager imm=null;
		
		imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(),0);
	}
	
	protected void hideKeyboard(View view){
		hideKeyboard(getContext(),view);
	}//END of hideKeyboard()
	
   protected void showKeyboard(){
    	showKeyboard(getContext());
    }
    
    public static void showKeyboard(Context context){
    	if(usesSoftwareKeyboard(context)){
    		if(context instanceof Activity){
				try{
					((Activity)context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				}
				catch(Exception ex){
					Log.e("BaseActivity","showKeyboard()",ex);
				}
    		}//END of if we have a window we can use
    	}
    }
    
    protected void showKeyboard(View view){
    	showKeyboard(getContext(),view);
    }
    
    public static void showKeyboard(Context context,View view){
    	if(usesSoftwareKeyboard(context)){
    		InputMethodManager imm=null;
    		imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
    		imm.showSoftInput(view,InputMethodManager.SHOW_IMPLICIT);
    	}
    }
    
    /*** Context Menu ***********************************************************************/
    protected String getContextMenuSelectionName(){
		return "";
	}
    
	protected void addLinkedEvent(long lPrimaryContactId,String sPrimaryContactName){
    	Intent intent=null;
    	
	    intent = new Intent(getContext(),EventActivity.class);
		intent.setAction("android.intent.action.INSERT");
		intent.setData(Events.CONTENT_URI);
		// The category extra is left out when the current selection is all categories.
		if(!isCategoryNameAllCategories(m_sCategories))intent.putExtra("extraCategory",m_sCategories);
		// Ids and names are wrapped in ';' delimiters. Example: contact 42 gives ";42;".
		intent.putExtra("extraMultiContactIds",";" + lPrimaryContactId + ";");
		intent.putExtra("extraMultiContactNames",";" + sPrimaryContactName + ";");
		startActivity(intent);
    }
	
	protected void addLinkedTask(long lPrimaryContactId,String sPrimaryContactName){
    	Intent intent=null;
    	
	    intent = new Intent(getContext(),TaskActivity.class);
		intent.setAction("android.intent.action.INSERT");
		intent.setData(Tasks.CONTENT_URI);
		if(!isCategoryNameAllCategories(m_sCategories))intent.putExtra("extraCategory",m_sCategories);
		intent.putExtra("extraMultiContactIds",";" + lPrimaryContactId + ";");
		intent.putExtra("extraMultiContactNames",";" + sPrimaryContactName + ";");
		startActivity(intent);
    }
	
	protected void addLinkedMemo(long lPrimaryContactId,String sPrimaryContactName){
		Intent intent=null;
    	
	    intent = new Intent(getContext(),MemoActivity.class);
		intent.setAction("android.intent.action.INSERT");
		intent.setData(Memos.CONTENT_URI);
		if(!isCategoryNameAllCategories(m_sCategories))intent.putExtra("extraCategory",m_sCategories);
		intent.putExtra("extraMultiContactIds",";" + lPrimaryContactId + ";");
		intent.putExtra("extraMultiContactNames",";" + sPrimaryContactName + ";");
		startActivity(intent);
    }
	
    protected void addLinkedJournal(long lPrimaryContactId,String sPrimaryContactName){
		Intent intent=null;
    	
	    intent = new Intent(getContext(),HistoryEditActivity.class);
		intent.setAction("android.intent.action.INSERT");
		intent.setData(History.CONTENT_URI);
		if(!isCategoryNameAllCategories(m_sCategories))intent.putExtra("extraCategory",m_sCategories);
		intent.putExtra("extraMultiContactIds",";" + lPrimaryContactId + ";");
		intent.putExtra("extraMultiContactNames",";" + sPrimaryContactName + ";");
		startActivity(intent);
    }
    
    protected Intent getSharedFileIntent(File file,String sMimeType){
    	return getSharedFileIntent(getContext(),file,sMimeType);
    }
    
    public static Intent getSharedFileIntent(Context ctx,File file,String sMimeType){
    	return getSharedFileIntent(ctx,file,sMimeType,Intent.EXTRA_STREAM);
    }

    public static Intent getSharedFileIntent(Context context, File file, String sType, String sFieldName) {
        Intent intentShareFPath = null;

        // Returns null when the file is null or does not exist. Callers that pass the result on
        // must allow for null.
        if(file == null) {
            Log.d("BaseActivity", "getSharedFileIntent() failed, invalid file");
        } else if(!file.exists()) {
            Log.d("BaseActivity", "getSharedFileIntent() failed, file does not exist");
        } else {
            // With no field name given, the URI goes in EXTRA_STREAM, the usual extra for a shared
            // attachment.
            if(sFieldName == null || sFieldName.length() == 0)
                sFieldName = Intent.EXTRA_STREAM;

            File      sharedFolder = new File(context.getFilesDir(), "shared_files");
            File      fileCopy     = new File(sharedFolder, file.getName());
            // Only files outside shared_files are copied in. A file already inside is shared from
            // where it is, and the FileProvider URI can only point under that folder.
            boolean   bClearFile   = (file.getPath().contains(sharedFolder.getPath()) == false);

            intentShareFPath = new Intent();

            String sExtension = Utility.getFileExtension(fileCopy.getPath());
            // An upper-case "PDF" extension is lower-cased on the copy's name only, so
            // "Report.PDF" is shared as "Report.pdf". Other extensions keep their case.
            if(sExtension != null && sExtension.equalsIgnoreCase("PDF")) {
                fileCopy = new File(Utility.replaceFileExtension(fileCopy.getPath(), sExtension.toLowerCase()));
                Log.d("BaseActivity", "Using lower case extension: " + fileCopy.getName());
            }

            intentShareFPath.setAction(Intent.ACTION_SEND);

            if(!sharedFolder.exists())
                sharedFolder.mkdir();

            if(bClearFile)
                if(!Utility.copyFile(file.getPath(), fileCopy.getPath(), true))
                    Log.d("BaseActivity", "Copy failed");

            Log.d("BaseActivity", "getSharedFileIntent() File.exists(): " + fileCopy.exists());
            // The authority is the package name plus ".fileprovider". A failed copy is only
            // logged, so a URI is still built for a file that may be missing.
            Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", fileCopy);

            if(sType != null && sType.length() > 0)
                intentShareFPath.setType(sType);

            intentShareFPath.putExtra(sFieldName, fileUri);
            // The receiving app gets read access only through this grant on the content URI; the
            // file itself stays private to this app.
            intentShareFPath.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        return intentShareFPath;
    }

    public static Intent getSharedFileIntent(Context context, String sFileName, String sType, String sFieldName) {
        return getSharedFileIntent(context, getSharedFile(context, sFileName), sType, sFieldName);
    }

    /**
     * Always returns a File under shared_files. Failing to create the folder or the empty file is
     * only logged, so the caller may get a path that does not exist.
     */
    public static File getSharedFile(Context context, String sFileName) {
        File sharedFolder = new File(context.getFilesDir(), "shared_files");

        // Create folder if it does not exist
        if(!sharedFolder.exists()) {
            // Creates the base folder if it does not exist
            if (sharedFolder.mkdir() == false) {
                Log.d("BaseActivity", "getSharedFile() failed to create folder: " + sharedFolder.toString());
            } // end if
        } // end if

        // Create File
        File sharedFile = new File(sharedFolder, sFileName);
        if (sharedFile.exists() == false) {
            try {
                // Creates the file if it does not exist.
                if (sharedFile.createNewFile() == false) {
                    Log.d("BaseActivity", "getSharedFile() returned false, failed to create file (" + sharedFile.toString() + ")");
                }// end if
            } catch (IOException ioEx) {
                Log.e("BaseActivity", "getSharedFile() failed to create file", ioEx);
            }
        }

        return sharedFile;
    }

	protected void sendVCard(final long lContactID) {
		final ArrayList<GenericOptionList.GenericOption> listOptions = new ArrayList<GenericOptionList.GenericOption>();
		
		listOptions.add(new GenericOptionList.GenericOption(0L, getString(R.string.send_all_fields),                 ClSqlDatabase.SendVCardOption.AllFields));
		listOptions.add(new GenericOptionList.GenericOption(0L, getString(R.string.send_all_except_notes),           ClSqlDatabase.SendVCardOption.AllFieldsExceptNotes));
		listOptions.add(new GenericOptionList.GenericOption(0L, getString(R.string.send_name_and_address),           ClSqlDatabase.SendVCardOption.NameAndAddress));
		
		showGenericSelection(listOptions, null, false, new SelectionDlgCallback() {
		
			@Override
			public void onCancel() {
			}

			@Override
			public void onResult(ArrayList<Object> listResultObjects, boolean[] checkedItems, int iMultichoiceResultIndex) {
				// Only the first selected option is used; its object must be a SendVCardOption.
				if(listResultObjects != null && listResultObjects.size() > 0) {
					GenericOptionList.GenericOption option = (GenericOptionList.GenericOption)listResultObjects.get(0);
					
					sendVCard(lContactID, (ClSqlDatabase.SendVCardOption)option.m_oObject);
				}
			}
		
		});
	}
	
	protected void sendVCard(long lContactID, ClSqlDatabase.SendVCardOption eSendType) {
		try {
			String sFPath = null;
			
			if(App.DB != null)
				sFPath = App.DB.createVCard(lContactID, eSendType );
			
			// Nothing is shared when no database is open or no file path comes back.
			if(sFPath != null && sFPath.length() > 0)
				startActivity(Intent.createChooser(getSharedFileIntent(new File(sFPath), "text/x-vcard"), null));
		} catch(Exception ex) {
			Log.e(TAG, "sendVCard()", ex);
		}
	}
	
	/**
	 * Several events go into one file with no subject, recipients or body. A single event takes
	 * the per-event path, which fills those in.
	 */
	protected void sendVCal(ArrayList<Long> listEventIDs) {
		if(listEventIDs == null || listEventIDs.size() == 0) {
			// Nothing to do
		} else if(listEventIDs.size() == 1) {
			sendVCal(listEventIDs.get(0));
		} else {
			try {
				if(App.DB != null) {
					// The export format comes from the "calendarExportFormat" pref and defaults to
					// 2. The single-event path reads it the same way.
					int iFormat = (int) App.getPrefLong("calendarExportFormat", 2);
					
					String sFPath = App.DB.createVCal(listEventIDs, iFormat);
					startActivity(Intent.createChooser(getSharedFileIntent(new File(sFPath), "text/x-vcalendar"), null));
				}
			} catch(Exception ex) {
				Log.e(TAG, "sendVCal(array)", ex);
			}
		}
	}
	
	/**
	 * Shares one event's vCal file as an email-style intent. Attendees become recipients, the
	 * title becomes the subject, and notes, time, place and attendees make up the body.
	 */
	protected void sendVCal(long lEventID) {
		try {
			String sFPath = null;
			if(App.DB != null) {
				int iFormat = (int) App.getPrefLong("calendarExportFormat", 2);
				
				sFPath = App.DB.createVCal(lEventID, iFormat );
			}
			
			if(sFPath != null && sFPath.length() > 0) {
				Intent intent = getSharedFileIntent(new File(sFPath), "text/x-vcalendar");
				ArrayList<String> listEmails = new ArrayList<String>();		// Will be name<email> or just email
				ArrayList<String> listWho    = new ArrayList<String>();		// Will be name or email
				ClxSimpleDateFormat format   = new ClxSimpleDateFormat();
				 
				// Load the event
				Cursor cursorEvent       = App.DB.getEvent(lEventID); 
				String sTitle            = null;
				String sLocation         = null;
				String sAttendees        = null;
				String sNotes            = null;
				boolean bAllDay          = false;
				String sTimeZone         = null;
				long lDateStart			 = 0; 
				long lDateEnd            = 0;
				String sDetails          = "";
				String sAttendeesDisplay = "";
				
				// If the event row is missing, title, location and attendees stay null and both
				// dates stay 0. The file is still shared, with When built from those zeros.
				if(cursorEvent != null) {
			  		if(cursorEvent.moveToFirst()) {
				  		sAttendees      = cursorEvent.getString(22);
			  			sTitle          = cursorEvent.getString(1);
			  			sLocation       = cursorEvent.getString(18);
				  		sNotes		    = cursorEvent.getString(17);
				  		sTimeZone       = cursorEvent.getString(14);
			  			lDateStart	    = cursorEvent.getLong(3);
				  		lDateEnd	    = cursorEvent.getLong(4);
				  		bAllDay         = cursorEvent.getInt(5) == 1;
					}
			  		
			  		cursorEvent.close();
			  		cursorEvent = null;
				}
				
				// Setup the sendto field
				// Add each email address to the send to field
				int iCurrent;
				String sAttendeeName           = null;
				String sAttendeeEmail          = null;
				String[] listAttendee          = CL_Tables.listToArray(sAttendees, ";");
				if(listAttendee != null && listAttendee.length > 0) {
					int nAttendees = listAttendee.length;
					for(iCurrent = 0; iCurrent < nAttendees; iCurrent++) {
						// Each ';'-separated attendee entry must be a numeric contact ID.
						// Otherwise parseLong throws, the outer catch logs it, and nothing is
						// shared.
						Cursor cursorContact = App.DB.getContact(Long.parseLong(listAttendee[iCurrent]));
						if(cursorContact != null) {
			  				if(cursorContact.moveToFirst()) {
					  			sAttendeeEmail = cursorContact.getString(9);
					  			sAttendeeName  = cursorContact.getString(102);
					  			
			  					// Contacts with no email are left out of both the recipients and
			  					// the Who line.
			  					if(sAttendeeEmail != null && sAttendeeEmail.length() > 0) {
			  						String sAddress = sAttendeeEmail;
			  						
						  			if(sAttendeeName != null && sAttendeeName.length() > 0)
						  				sAddress = sAttendeeName + "<" + sAttendeeEmail + ">";
							  		listEmails.add(sAddress);
							  		
						  			if(sAttendeeName != null && sAttendeeName.length() > 0)
						  				listWho.add(sAttendeeName);
						  			else
						  				listWho.add(sAttendeeEmail);
			  					}
					  		}
					  			
					  		cursorContact.close();
					  		cursorContact = null;
					  	}
					}// end for
				}// end if
				
				String   sWhen = ClxSimpleDateFormat.getDateTimeDisplay(getContext(), lDateStart, lDateEnd, bAllDay, true);
				String[] sSendTo = null;
				StringBuilder sbAttendees = new StringBuilder();

				
				if(listEmails.size() > 0)
					sSendTo = listEmails.toArray(new String[listEmails.size()]);
				
				// Subject
				if(sTitle != null && sTitle.length() > 0)
					sTitle = Utility.getString(getString(R.string.email_invite_subject), sTitle, sWhen);
				
				// ------- Body ----------
				// Body - Details
				if(sNotes != null && sNotes.length() > 0) {
					if(sDetails.length() > 0)
						sDetails += "\r\n";
						
					sDetails += sNotes;
				}
				
				// Body - When
				if(sDetails.length() > 0)
					sDetails += "\r\n";
				// The When line is always added, so the body is never empty and EXTRA_TEXT is
				// always set. With notes "Agenda" and location "Room 4" the body is
				// "Agenda\r\nWhen...\r\nWhere...".
				sDetails += Utility.getString(getString(R.string.email_invite_when), sWhen);
				
				// Body - Where
				if(sLocation != null && sLocation.length() > 0) {
					if(sDetails.length() > 0)
						sDetails += "\r\n";
					sDetails += Utility.getString(getString(R.string.email_invite_where), sLocation);
				}
				
				// Body - Who - Attendees
				if(listWho.size() > 0) {
					if(sDetails.length() > 0)
						sDetails += "\r\n";
					
					for(String sEmail : listWho) {
						if(sbAttendees.length() > 0)
							sbAttendees.append(", ");
						
						sbAttendees.append(sEmail);
					}
					
					sDetails += Utility.getString(getString(R.string.email_invite_who), sbAttendees.toString());
				}
				// ------- Body - End ----------


				if (sSendTo != null) {
					intent.putExtra(android.content.Intent.EXTRA_EMAIL,   sSendTo);
				}

				if (sDetails != null && sDetails.length() > 0) {
					intent.putExtra(android.content.Intent.EXTRA_TEXT, sDetails);
				}

				if (sTitle != null && sTitle.length() > 0) {
					intent.putExtra(android.content.Intent.EXTRA_SUBJECT, sTitle);
				}

				Log.logIntent(intent, "sendVCal() data intent");

				Intent intentChooser = Intent.createChooser(intent, null);
				Log.logIntent(intentChooser, "sendVCal() full intent");

				startActivity(intentChooser);
			}
		} catch(Exception ex) {
			Log.e(TAG, "sendVCal()", ex);
		}
	}

	protected void sendVCalTasks(ArrayList<Long> listRecordIDs) {
		if(listRecordIDs == null || listRecordIDs.size() == 0) {
			// Nothing to do
		} else if(listRecordIDs.size() == 1) {
			sendVCalTask(listRecordIDs.get(0));
		} else {
			try {
				String sFPath = null;
				
				if(App.DB != null)
					sFPath = App.DB.createVCalTask(listRecordIDs);
				
				if(sFPath != null && sFPath.length() > 0)
					startActivity(Intent.createChooser(getSharedFileIntent(new File(sFPath), "text/x-vcalender"), null));
			} catch(Exception ex) {
				Log.e(TAG, "sendVCalTask(list)", ex);
			}
		}
	}

	protected void sendVCalTask(long lTaskID) {
		try {
			String sFPath = null;
			
			if(App.DB != null)
				sFPath = App.DB.createVCalTask(lTaskID);
			
			if(sFPath != null && sFPath.length() > 0)
				startActivity(Intent.createChooser(getSharedFileIntent(new File(sFPath), "text/x-vcalender"), null));
		} catch(Exception ex) {
			Log.e(TAG, "sendVCalTask()", ex);
		}
	}
	
	/**
	 * Updates are stopped on the first callback, so each refresh yields a single fix. The listener
	 * is still told even when the new fix is not better, and then gets the location already held.
	 */
	@Override
	public void onLocationChanged(Location location) {
		// Stop getting updates that we do not need
		GpsHelper.stopRefreshingLocation(getContext(), this);
		
		if(GpsHelper.isBetterLocation(location, m_cCurrentLocation))
			m_cCurrentLocation = location;
		
		onUpdatedLocation(m_cCurrentLocation);
	}

	protected void refreshGpsLocation() {
		// Seeds the current location with the last known one, so the coming fix is kept only if
		// isBetterLocation prefers it.
		m_cCurrentLocation = GpsHelper.getLastKnownLocation(getContext());
		GpsHelper.refreshLocation(getContext(), this);
	}

	protected boolean onEditNote(int iPrivateIndex, long lPrivateID) {
		Bundle bundle = new Bundle();
		// Field 1 is passed as the field to focus when the editor opens.
		bundle.putInt("extraFocusField", BaseEditActivity.FOCUS_NOTE);
		return onEdit(iPrivateIndex, lPrivateID, bundle);
	}

	protected void showImageActivity(byte[] binaryData) {
		showImageActivity(binaryData, null);
	}

	protected void showImageActivity(byte[] binaryData, JSONArray arrayImageButtonLabels) {
		Intent intent = new Intent(getContext(), ImageActivity.class);
		intent.putExtra("extraImageData", binaryData);

		if(arrayImageButtonLabels != null) {
			intent.putExtra("extraImageButtonEnabled", true);
			// Labels travel as the JSON text of the array. The button flag is set only when labels
			// are given.
			intent.putExtra("extraImageButtonLabels", arrayImageButtonLabels.toString());
		}

		// Results come back in onActivityResult under request code 12006.
		startActivityForResult(intent, ACTIVITY_SHOWIMAGE);
	}

	protected boolean showSearchOnLaunch() {
		if(getIntent() != null)
			return getIntent().getBooleanExtra("extraLaunchSearch", false);
		return false;
	}

	protected boolean showAddOnLaunch() {
		if(getIntent() != null)
			return getIntent().getBooleanExtra("extraLaunchAdd", false);
		return false;
	}

	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		Log.d(TAG, "onConfigurationChanged()");

		super.onConfigurationChanged(newConfig);

		if(newConfig.keyboard != Configuration.KEYBOARD_12KEY && newConfig.keyboard != Configuration.KEYBOARD_NOKEYS) {
			int iKeyboard = newConfig.keyboard;
		}

		Log.d(TAG, "Keyboard: " + newConfig.keyboard + ", KeyboardHidden: " + newConfig.keyboardHidden);
	}
	
	protected void onUserChangedRecord(int iPrivateIndex, long lPrivateID) {
		// syncType 8 selects cloud sync and 3 Wi-Fi sync; an unset pref counts as 8. Other values
		// start no sync, but the widgets are still updated.
		if(App.getPrefLong(getContext(), "syncType", 8) == 8) {
			if(App.isCloudPushSync(getContext()) == false)
	    		Log.d(TAG, "Record changed by UI, but push sync not enabled so skipping cloud sync");
	    	else {
				Log.d(TAG, "Record changed by UI, running cloud sync");
				CloudSyncService.startSync(getContext(), 'P', "onUserChangedRecord()");
			} // end if
		} else if(App.getPrefLong(getContext(), "syncType", 8) == 3) {
			if(App.isWifiPushSync(getContext()) == false) {
				Log.d(TAG, "Record changed by UI, but push sync not enabled so skipping wifi sync");
				// The wifiHasChanges flag is set whether or not push is on, so a later Wi-Fi sync
				// still sees the change.
				App.setPrefBool("wifiHasChanges", true);
			} else {
				Log.d(TAG, "Record changed by UI, running wifi sync");
				
				App.setPrefBool("wifiHasChanges", true);
				WifiSync.sendBroadcastSync(getContext());
				WifiSync.startWifiDelayedBroadcastTimer(getContext());
			}
		}
		
		// Update the widgets if we have one
		if(isWidgetRecordType(iPrivateIndex))
			WidgetHelper.updateWidgets(getContext(), iPrivateIndex == 2);
	}

	/**
	 * Same sync rules as a change, but the widgets are always updated with false.
	 */
	protected void onUserDeletedRecord(int iPrivateIndex, long lPrivateID) {
		if(App.getPrefLong(getContext(), "syncType", 8) == 8) {
	    	if(App.isCloudPushSync(getContext()) == false)
	    		Log.d(TAG, "Record changed by UI, but push sync not enabled so skipping cloud sync");
	    	else {
				Log.d(TAG, "Record deleted by UI, running cloud sync");
				CloudSyncService.startSync(getContext(), 'P', "onUserDeletedRecord()");
	    	} // end if
		} else if(App.getPrefLong(getContext(), "syncType", 8) == 3) {
			if(App.isWifiPushSync(getContext()) == false) {
				Log.d(TAG, "Record changed by UI, but push sync not enabled so skipping wifi sync");
				App.setPrefBool("wifiHasChanges", true);
			} else {
				Log.d(TAG, "Record changed by UI, running wifi sync");
				
				App.setPrefBool("wifiHasChanges", true);
				WifiSync.sendBroadcastSync(getContext());
				WifiSync.startWifiDelayedBroadcastTimer(getContext());
			}
		}
		
		// Update the widgets if we have one
		if(isWidgetRecordType(iPrivateIndex))
			WidgetHelper.updateWidgets(getContext(), false);
	}

	protected void onUserAddedRecord(int iPrivateIndex, long lPrivateID) {
		if(App.getPrefLong(getContext(), "syncType", 8) == 8) {
			if(App.isCloudPushSync(getContext()) == false)
		    	Log.d(TAG, "Record changed by UI, but push sync not enabled so skipping cloud sync");
		    else {
				Log.d(TAG, "Record added by UI, running cloud sync");
				CloudSyncService.startSync(getContext(), 'P', "onUserAddedRecord()");
				} // end if
		} else if(App.getPrefLong(getContext(), "syncType", 8) == 3) {
			if(App.isWifiPushSync(getContext()) == false) {
				Log.d(TAG, "Record changed by UI, but push sync not enabled so skipping wifi sync");
				App.setPrefBool("wifiHasChanges", true);
			} else {
				Log.d(TAG, "Record changed by UI, running wifi sync");
				
				App.setPrefBool("wifiHasChanges", true);
				WifiSync.sendBroadcastSync(getContext());
				WifiSync.startWifiDelayedBroadcastTimer(getContext());
			}
		}
		
		// Update the widgets if we have one
		if(isWidgetRecordType(iPrivateIndex))
			WidgetHelper.updateWidgets(getContext(), iPrivateIndex == 2);
	}

	@Override
	public Object getSystemService(String name) {
		// A tablet sub-screen hands system service lookups to its parent activity, so
		// m_cActivityParent must be set whenever isTabletSubScreen() is true.
		if(isTabletSubScreen())
			return m_cActivityParent.getSystemService(name);
		else
			return super.getSystemService(name);
	}

	/** Make sure we have an XMPP connection, if not try to create it.    */
	protected void verifyXMPP() {
		// If we are set to push sync start connection
		if(App.getPrefLong(getContext(), "syncType", 8) == 8) {
			// The XMPP connection is kept only for push modes 1 and 3 under cloud sync; other
			// modes leave it alone.
			if(App.getPrefLong(getContext(), "pushSync", 1) == 1 ||
				App.getPrefLong(getContext(), "pushSync", 1) == 3) {
				Log.d(TAG, "verifyXMPP()");
				
				// Start it in a thread so we do not hold up the UI while
				// checking the server
				new Thread() {
					@Override
					public void run() {
						// With no client yet one is started; otherwise only the existing client's
						// network is checked.
						if(XMPPClient.Instance == null)
							DejaLink.startXMPPClient(getContext(), true);
						else
							XMPPClient.Instance.verifyXMPPNetwork();
					}
				}.start();
			} // end if
		} // end if
	}
	
	protected void showPromptYesNoWithCheckbox(String sText, DialogYesNoWithCheckbox.OnDialogResult callback) {
        // Text and callback are kept in fields because showDialog takes only an ID. No dialog is
        // asked for once the activity is finishing.
        m_sPromptWithCheckboxText = sText;
        m_cPromptWithCheckboxCallback = callback;

        if(isFinishing() == false)
            showDialog(DIALOG_PROMPT_WITH_CHECKBOX);
   	}
	/** Use the following to setup a category filter button, pass the ID of the view that holds the button. */
	protected void setupCategoryFilterButton(int iCategoryButtonViewParentID, String sCategories) {
		// Does nothing when the parent view is absent from this layout. A null sCategories keeps
		// the categories already held.
		if(findViewById(iCategoryButtonViewParentID) == null)
			return;
		
		try
		{
			// Save the category button parent
			m_iCategoryButtonViewParentID = iCategoryButtonViewParentID;
			
			if(sCategories != null) {
				m_sCategories = sCategories;
				updateCategoryArray();	
			} // end if
			
			// Update the button
			updateCategoryFilterButton();
		} catch(Exception ex) {
			Log.e(TAG, "setupCategoryFilterButton()", ex);
		}
	}// end setupCategoryFilterButton()
	
	/**
	 * Below API 11 the context is returned unwrapped, since Holo themes need API 11.
	 */
	public static Context getDialogContext(Context cContext, int iThemeID) {
		if(App.GetSdkVersion() >= Build.VERSION_CODES.HONEYCOMB)
			return getDialogContext11(cContext, iThemeID);

		return cContext;
	}

	protected Context getDialogContext() {
		return getDialogContext(getContext(), m_iThemeID);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static Context getDialogContext11(Context cContext, int iThemeID) {
		// Theme pref 1 gets the dark Holo dialog theme; any other value gets the light one.
		if(App.getThemePrefID(iThemeID) == 1)
			return new ContextThemeWrapper(cContext, android.R.style.Theme_Holo_Dialog);
		else
			return new ContextThemeWrapper(cContext, android.R.style.Theme_Holo_Light_Dialog);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected Context getDialogContext11() {
		return getDialogContext11(getContext(), m_iThemeID);
	}


	/**
	 * Always light Holo on API 11 and up, whatever the theme pref.
	 */
	public Context getWhiteDialogContext() {
		if(App.GetSdkVersion() >= Build.VERSION_CODES.HONEYCOMB)
			return getWhiteDialogContext11();
		else
			return getContext();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public Context getWhiteDialogContext11() {
		return new ContextThemeWrapper(getContext(), android.R.style.Theme_Holo_Light_Dialog);
	}


	protected int getThemePrefID() {
		return App.getThemePrefID(m_iThemeID);
	}


	protected void onEncryptionRestartedActivity() {
		if(App.DB != null) {
			Log.d(TAG, "onEncryptionRestartedActivity()");
			
			// If we are set to push sync start connection
			if(App.getPrefLong(getContext(), "syncType", 8) == 8) {
				// Run a cloud sync in 10 seconds
				long lPushSync = App.getPrefLong(getContext(), "pushSync", 1);
				if(lPushSync == 1 ||
					(lPushSync == 3 && App.isWifiEnabled(getContext())) ) {
					Log.d(TAG, "Running Cloud Sync since encrypted db opened and push sync");
					Runnable runnable = new Runnable(){
						public void run() {
							CloudSyncService.startSync(getContext(), 'P', "onEncryptionRestartedActivity()");
						}
					};
	
					// The sync starts 10000 ms (10 s) after this call. m_handler must be set
					// before this runs, or a NullPointerException follows.
					m_handler.postDelayed(runnable, 10000L); 						
				} // end if - push sync
			} // end if - in push sync mode
		} // end if - database is open
	}

	/** A single option shown in a radio option prompt. */
	public static class RadioOption
	{
		public long ID;
		public String Label;
		public Object Object;

		public RadioOption(long p_lID, String p_sLabel, Object p_cObject)
		{
			ID = p_lID;
			Label = p_sLabel;
			Object = p_cObject;
		}

		public RadioOption(long p_lID, String p_sLabel)
		{
			this(p_lID, p_sLabel, null);
		}
	}

	/** Receives the result of a radio option prompt. */
	public interface OnRadioOptionPromptListener
	{
		void onEditPrompt(RadioOption p_cOption, boolean p_bOK);
	}

	/**
	 * Show a dialog that lets the user pick one of the given options.
	 * @param p_sMessage The message shown in the dialog.
	 * @param p_cOptions The options to choose from.
	 * @param p_lSelectedID The ID of the option that is checked initially.
	 * @param p_cListener Notified when the dialog is closed with OK or Cancel.
	 */
	protected void showRadioOptionPrompt(String p_sMessage, RadioOption[] p_cOptions, long p_lSelectedID, OnRadioOptionPromptListener p_cListener)
	{
		Log.d(TAG, "showRadioOptionPrompt()");
		// Showing a dialog for an activity that is finishing can fail because its window is going
		// away.
		if(isFinishing() == true)
		{
			Log.d(TAG, "showRadioOptionPrompt() failed, isFinishing() is true");
			return;
		}

		Context cContext = getDialogContext();
		AlertDialog.Builder cBuilder = new AlertDialog.Builder(cContext);
		final LinearLayout cLayoutRadioOptions = new LinearLayout(cContext);
		DisplayMetrics cDisplayMetrics = App.getDisplayMetrics(getContext());
		cLayoutRadioOptions.setOrientation(LinearLayout.VERTICAL);
		RadioGroup cRadioGroup = new RadioGroup(cContext);
		cRadioGroup.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		cLayoutRadioOptions.addView(cRadioGroup);
		int iCount = p_cOptions.length;
		for(int i = 0; i < iCount; i++)
		{
			RadioButton cButton = new RadioButton(cContext);
			cButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			cButton.setText(p_cOptions[i].Label);
			cButton.setTag(p_cOptions[i]);
			// The bottom padding is 8dp, for example 24px at density 3.
			cButton.setPadding(0, 0, 0, (int)(8 * cDisplayMetrics.density));
			cRadioGroup.addView(cButton);
			// If no option has p_lSelectedID, nothing is checked and OK reports a null option. If
			// several options share the ID, the last one stays checked because the group allows
			// only one.
			if(p_cOptions[i].ID == p_lSelectedID)
				cButton.setChecked(true);
		}

		cBuilder.setTitle(R.string.app_name);
		cBuilder.setMessage(p_sMessage);
		cBuilder.setView(cLayoutRadioOptions);
		cBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface p_cDialog, int p_iWhich)
			{
				if(p_cListener != null)
				{
					int iChildCount = cLayoutRadioOptions.getChildCount();
					RadioOption cOption = null;
					for(int i = 0; i < iChildCount; i++)
					{
						if(cLayoutRadioOptions.getChildAt(i) instanceof RadioGroup)
						{
							RadioGroup cGroup = (RadioGroup)cLayoutRadioOptions.getChildAt(i);
							RadioButton cChecked = (RadioButton)cGroup.findViewById(cGroup.getCheckedRadioButtonId());
							if(cChecked != null && cChecked.isChecked() == true)
								cOption = (RadioOption)cChecked.getTag();
						}
					}
					p_cListener.onEditPrompt(cOption, true);
				}
			}
		});
		cBuilder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface p_cDialog, int p_iWhich)
			{
				if(p_cListener != null)
				{
					int iChildCount = cLayoutRadioOptions.getChildCount();
					RadioOption cOption = null;
					for(int i = 0; i < iChildCount; i++)
					{
						if(cLayoutRadioOptions.getChildAt(i) instanceof RadioGroup)
						{
							RadioGroup cGroup = (RadioGroup)cLayoutRadioOptions.getChildAt(i);
							RadioButton cChecked = (RadioButton)cGroup.findViewById(cGroup.getCheckedRadioButtonId());
							if(cChecked != null && cChecked.isChecked() == true)
								cOption = (RadioOption)cChecked.getTag();
						}
					}
					// Cancel also reports the currently checked option, with p_bOK false.
					p_cListener.onEditPrompt(cOption, false);
				}
			}
		});

		Dialog cDialog = cBuilder.create();
		cDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		cDialog.show();
		updateFont(cDialog);
	}

	/**
	 * Launch the system ringtone picker for notification sounds.
	 * @param p_cUri The currently selected sound, or null for the default.
	 * @param p_cCallback Notified when a sound has been picked.
	 */
	protected void showAlarmPicker(Uri p_cUri, ShowAlarmPickerCallback p_cCallback)
	{
		// Reading the ringtone cursor is only logged. Any failure is swallowed so the picker still
		// opens.
		try
		{
			RingtoneManager cManager = new RingtoneManager(getContext());
			cManager.setType(RingtoneManager.TYPE_NOTIFICATION);
			Cursor cCursor = cManager.getCursor();
			if(cCursor != null)
			{
				Log.logCursor("Ringtone Cursor", cCursor);
				cCursor.close();
			}
			else
				Log.d(TAG, "onAlarmSound() - No ringtone cursor");
			Log.d(TAG, "Default notification ringtone: " + RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		}
		catch(Exception e)
		{
			Log.e(TAG, "onAlarmSound() exception logging ringtone cursor", e);
		}

		Uri cExisting = (p_cUri == null ? Settings.System.DEFAULT_NOTIFICATION_URI : p_cUri);
		// Only one callback is held. A second call before a result arrives replaces the first.
		m_cShowAlarmPickerCallback = p_cCallback;
		Intent cIntent = new Intent("android.intent.action.RINGTONE_PICKER");
		cIntent.putExtra("android.intent.extra.ringtone.TYPE", RingtoneManager.TYPE_NOTIFICATION);
		cIntent.putExtra("android.intent.extra.ringtone.EXISTING_URI", cExisting);
		cIntent.putExtra("android.intent.extra.ringtone.TITLE", getString(R.string.alarm_sound));
		cIntent.putExtra("android.intent.extra.ringtone.SHOW_DEFAULT", true);
		cIntent.putExtra("android.intent.extra.ringtone.SHOW_SILENT", false);
		// The result comes back through onActivityResult with this request code.
		startActivityForResult(cIntent, ACTIVITY_GETALARMSOUND);
	}

	/** Pass the sound picked in the ringtone picker on to the waiting callback. */
	protected void onAlarmSoundReceived(Intent p_cIntent)
	{
		if(p_cIntent == null)
			return;

		try
		{
			Log.logIntent(p_cIntent, "AlarmOptionsActivity.onAlarmSoundReceived()");
			Uri cUri = (Uri)p_cIntent.getExtras().get("android.intent.extra.ringtone.PICKED_URI");
			// A null pick is mapped to the default notification sound, so the callback never
			// receives null. If the intent has no extras, the exception is logged and the callback
			// is not called.
			if(cUri == null)
				cUri = Settings.System.DEFAULT_NOTIFICATION_URI;
			ShowAlarmPickerCallback cCallback = m_cShowAlarmPickerCallback;
			if(cCallback != null)
				cCallback.onShowAlarmPicker(cUri);
		}
		catch(Exception e)
		{
			Log.e(TAG, "onAlarmSoundReceived()", e);
		}
	}

	/** @return TRUE if a ringtone can be loaded for the given uri. */
	protected boolean isAlarmValid(Uri p_cUri)
	{
		try
		{
			// Any exception while loading counts as not valid.
			if(RingtoneManager.getRingtone(getContext(), p_cUri) != null)
				return(true);
		}
		catch(Exception e)
		{
		}
		return(false);
	}

	/** @return The title of the given sound, or the default alarm label. */
	protected String getAlarmTitle(Uri p_cUri)
	{
		// The default ringtone and default notification URIs skip the lookup and always show the
		// default label.
		if(p_cUri != null && p_cUri.compareTo(Settings.System.DEFAULT_RINGTONE_URI) != 0 &&
		   p_cUri.compareTo(Settings.System.DEFAULT_NOTIFICATION_URI) != 0)
		{
			String sTitle = null;
			try
			{
				Ringtone cRingtone = RingtoneManager.getRingtone(getContext(), p_cUri);
				if(cRingtone != null)
					sTitle = cRingtone.getTitle(getContext());
			}
			catch(Exception e)
			{
				Log.e(TAG, "getAlarmTitle() Alarm title lookup exception", e);
			}
			return(sTitle == null ? getString(R.string.default_alarm) : sTitle);
		}
		return(getString(R.string.default_alarm));
	}
	
	/** Opens and closes the side menu. */
	public void onSideMenu()
	{
		if(m_bUseSideMenu == true)
		{
			SideMenuView cSideMenuView = findSideMenuView();
			if(cSideMenuView != null)
			{
				if(cSideMenuView.isOpen() == true)
					cSideMenuView.close();
				else
					cSideMenuView.open();
			}
		}
	}	
	
	/** @return TRUE if the side menu is open. */
	protected boolean isSideMenuOpen()
	{
		SideMenuView cSideMenuView = findSideMenuView();
		return(cSideMenuView != null && cSideMenuView.isOpen() == true);
	}
	
	/** Close the side menu if it is open. */
	protected void closeSideMenu()
	{
		SideMenuView cSideMenuView = findSideMenuView();
		if(cSideMenuView != null && cSideMenuView.isOpen() == true)
			cSideMenuView.close();
	}	
	
	/** Opens the side menu. */
	public void openSideMenu()
	{
		if(m_bUseSideMenu == true)
		{
			SideMenuView cSideMenuView = findSideMenuView();
			if(cSideMenuView != null && cSideMenuView.isOpen() == false)
				cSideMenuView.open();
		}
	}
	
	/** @return A reference to the SideMenuView in this activity. */
	protected SideMenuView findSideMenuView()
	{
		return (SideMenuView)findViewByIdWithExclude(R.id.sideMenu, R.id.LinearLayoutRight);
	}
	
	/** Opens and closes the side search. */
	protected void onSideSearch()
	{
		if(m_bUseSideSearch == true)
		{
			SideSearchView cSideSearchView = findSideSearchView();
			if(cSideSearchView != null)
			{
				if(cSideSearchView.isOpen() == true)
					cSideSearchView.close();
				else
					cSideSearchView.open();
			}
		}
	}	
	
	/** @return TRUE if the side search is open. */
	protected boolean isSideSearchOpen()
	{
		SideSearchView cSideSearchView = findSideSearchView();
		return(cSideSearchView != null && cSideSearchView.isOpen() == true);
	}
	
	/** Close the side search if it is open. */
	protected void closeSideSearch()
	{
		SideSearchView cSideSearchView = findSideSearchView();
		if(cSideSearchView != null && cSideSearchView.isOpen() == true)
			cSideSearchView.close();
	}	
	
	/** Opens the side search. */
	protected void openSideSearch(int p_iRecordType)
	{
		if(m_bUseSideMenu == true)
		{
			SideSearchView cSideSearchView = findSideSearchView();
			if(cSideSearchView != null && cSideSearchView.isOpen() == false)
			{
				cSideSearchView.setRecordType(p_iRecordType);
				cSideSearchView.open();
			}
		}
	}
	
	/** @return A reference to the SideSearchView in this activity. */
	protected SideSearchView findSideSearchView()
	{
		SideSearchView cSideSearchView = (SideSearchView)findViewByIdWithExclude(R.id.sideSearch, R.id.LinearLayoutRight);
		if(cSideSearchView == null)
			cSideSearchView = (SideSearchView)findViewById(R.id.sideSearch);
		
		return(cSideSearchView);
	}
	
	/**
	 * A version of findViewById() that lets you exclude a view (used for excluding side menu and side search)
	 * @param p_iID The ID of the view we are looking for.
	 * @param p_iExclude The ID of the view we are excluding from the search.
	 * @return The view found, or null.
	 */
	protected View findViewByIdWithExclude(int p_iID, int p_iExclude)
	{
		View cFound = null;
		
		if((getRootView() instanceof ViewGroup) == false)
			return(cFound);

		// The search is depth-first from the content layout and returns the first match. A
		// matching view nested under the excluded view is never found here.
		cFound = findViewByIdWithExclude(p_iID, p_iExclude, (ViewGroup)getRootView());
		
		return(cFound);
	}
	
	/**
	 * A recursive method that scans for a view using a given ID but lets you exclude a view ID
	 * @param p_iID The ID of the view we are looking for.
	 * @param p_iExclude The ID of the view we are excluding from the search.
	 * @param p_cViewGroup The ViewGroup we are scanning.
	 * @return The view found, or null.
	 */
	protected View findViewByIdWithExclude(int p_iID, int p_iExclude, ViewGroup p_cViewGroup)
	{
		View cFound = null;
		
		// Asking for the excluded ID itself, or for ID 0, always yields null.
		if(p_cViewGroup == null || p_iID == 0 || p_iID == p_iExclude)
			return(cFound);

		if (p_cViewGroup.getId() == p_iID)
			return p_cViewGroup;

	    int childCount = p_cViewGroup.getChildCount();
	    for (int i = 0; i < childCount; i++)
	    {
	        View cChild = p_cViewGroup.getChildAt(i);
	        // A child with the wanted ID is returned even if it also carries the excluded ID. Only
	        // the descendants of an excluded view are skipped.
	        if(cChild.getId() == p_iID)
	        	return(cChild);
	        
	        if(cChild.getId() == p_iExclude)
	        	continue;
	            
            if(cChild instanceof ViewGroup)
            {
            	cFound = findViewByIdWithExclude(p_iID, p_iExclude, (ViewGroup)cChild);
            	if(cFound != null)
            		return(cFound);
            }
	    }

	    return cFound;
	}
	
	/**
	 * Check for touches outside of the side menu bounds and close side menu if necessary
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) 
	{
		boolean bExitDispatch = false;
		
	    try 
	    {
	    	if(m_bUseSideMenu == true && isSideMenuOpen() == true && (ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)
	    	{
	    		Log.d(TAG, "Touched outside of open side menu, closing side menu");
	    		
	    		SideMenuView cSideMenuView = findSideMenuView();
	    		int iX = (int)ev.getX();
	    		int iY = (int)ev.getY();
	    		
	    		// Only left, right and top are tested, so a touch below the menu's bottom edge
	    		// counts as inside. Coordinates are compared directly with the menu's position in
	    		// its parent.
	    		if(iX < cSideMenuView.getLeft() || iX > cSideMenuView.getRight() ||
	    		   iY < cSideMenuView.getTop())
	    		{
	    			closeSideMenu();
	    			// Returning true consumes the down, so the view under the finger never sees
	    			// the touch that closed the menu.
	    			bExitDispatch = true;
	    		}
	    	}
	    	
	    	if(m_bUseSideSearch == true && isSideSearchOpen() == true && (ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)
	    	{
	    		Log.d(TAG, "Touched outside of open side search, closing side search");
	    		
	    		SideSearchView cSideSearchView = findSideSearchView();
	    		int iX = (int)ev.getX();
	    		int iY = (int)ev.getY();
	    		
	    		if(iX < cSideSearchView.getLeft() || iX > cSideSearchView.getRight() ||
	    		   iY < cSideSearchView.getTop())
	    		{
	    			closeSideSearch();
	    			bExitDispatch = true;
	    		}
	    	}
	    	
	    	if(useSearchBar() == true && isSearchBarVisible() == true && (ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)
	    	{
	    		Log.d(TAG, "Touched outside of open side search, closing side search");
	    		
	    		View cSearchBar = findSearchBar();
	    		View cSearchBarOptions = findSearchBarOptions();
	    		SearchView cSearchViewSearch = (SearchView)cSearchBar.findViewById(R.id.searchViewSearch);
	    		EditText cSearchTextViewSearch = (EditText)cSearchBar.findViewById(R.id.searchTextViewSearch);
	    		int iX = (int)ev.getX();
	    		int iY = (int)ev.getY();
	    		Rect cRectSearchBarOptions = new Rect();
	    		Rect cRectEditBox = new Rect();
	    		Rect cRectEditTemp = new Rect();
	    		Rect cRectEdit = null;
	    		
	    		cSearchBarOptions.getGlobalVisibleRect(cRectSearchBarOptions);
	    		if(cSearchViewSearch.getVisibility() == View.VISIBLE)
	    			cSearchViewSearch.getGlobalVisibleRect(cRectEditBox);
	    		else if(cSearchTextViewSearch.getVisibility() == View.VISIBLE)
	    			cSearchTextViewSearch.getGlobalVisibleRect(cRectEditBox);
	    		cSearchBar.getGlobalVisibleRect(cRectEditTemp);
	    		// The accepted edit area spans the full width of the search bar but only the
	    		// height of whichever edit control is visible. If neither is visible, the
	    		// rectangle has zero height and every touch outside the options closes the bar.
	    		cRectEdit = new Rect(cRectEditTemp.left, cRectEditBox.top, cRectEditTemp.right, cRectEditBox.bottom);
	    		
	    		boolean bSearchOptions = cRectSearchBarOptions.contains(iX, iY);
	    		boolean bEditBox = cRectEdit.contains(iX, iY);
	    		if(bSearchOptions == false && bEditBox == false) // If we touch the search options then have the ability to select
	    		{
	    			closeSearchBar();
	    			bExitDispatch = true;
	    		}
	    	}
	    	
	    	// Open side menu if we swipe from the edge
	    	if(m_cGestureSideMenuDetector != null && m_bUseSideMenu == true && 
	    	   m_cGestureSideMenuDetector.onTouchEvent(ev) == true  && (ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE)
	    	{
	    		// Turn the move action into a cancel action so that the activity doesn't scroll depending on sub controls
	    		try
	    		{
		    	    // The move is sent to the children as ACTION_CANCEL instead of being passed
		    	    // on, so scrolling controls stop tracking the gesture. The original move event
		    	    // is never dispatched.
		    	    MotionEvent cEvent = MotionEvent.obtain(ev);
		    	    cEvent.setAction(MotionEvent.ACTION_CANCEL);
		    	    super.dispatchTouchEvent(cEvent);
		    	    cEvent.recycle();
		    	    
		    	    bExitDispatch = true;
	    		}
	    		catch(Exception e)
	    		{
	    			bExitDispatch = true;
	    			Log.e(TAG, "dispatchTouchEvent()", e);
	    		}
	    	}
	    }
	    catch (Exception e) 
	    {
	        Log.e(TAG, "dispatchTouchEvent()", e);
	        // After an exception the event is not passed to super. It only counts as consumed if
	        // an earlier step had already set bExitDispatch.
	        return(bExitDispatch);
	    }
	    
	    if(bExitDispatch == true)
	    	return(true);

	    try
	    {
	    	return super.dispatchTouchEvent(ev);
	    }
	    catch (Exception e)
	    {
	        Log.e(TAG, "dispatchTouchEvent()", e);
	    }
	    return(false);
	}
	private void initializeGestureSideMenuListener()
	{
		// Only the first call creates the detector. Later calls keep the existing one and its
		// cached sizes.
		if(m_cGestureSideMenuDetector != null)
			return;
		
		m_cGestureSideMenuDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() 
    	{
			public int StartMinX = 0;
			public int StartMaxX = 0;
			public int StartMinY = 0;
			public int RequiredDistance = 0;
			public int ShrinkCloseDistance = 0;
			public int HighestDistance = 0;
			public int ConsumeDistance = 0;
			public boolean Initialized = false;
			public boolean InStartRange = false;
			
			private void initialize()
			{
				// Values are computed once, on the first down, so they depend on the layout at
				// that moment. StartMinY stays 0 if no side menu is found then, and later layout
				// changes are not picked up.
				if(Initialized == true)
					return;
				
				DisplayMetrics cDisplayMetrics = App.getDisplayMetrics(getContext());
				SideMenuView cSideMenuView = findSideMenuView();
				
		    	StartMinX = 0;
		    	StartMaxX = (int)(30 * cDisplayMetrics.density);  // The X range to start the gesture
		    	if(cSideMenuView != null)
		    		StartMinY = (cSideMenuView.getTop() + (int)(50 * cDisplayMetrics.density));
		    	RequiredDistance = (int)(100 * cDisplayMetrics.density);
		    	ShrinkCloseDistance = (int)(20 * cDisplayMetrics.density);
		    	ConsumeDistance = (int)(20 * cDisplayMetrics.density);
		    	Initialized = true;
		    	
		    	Log.d(TAG, "StartMinY = " + StartMinY);
			}
			
		    @Override
		    public boolean onDown(MotionEvent e) 
		    {
		        boolean bEventHandled = super.onDown(e);
		        
		        initialize();
		        
		        // Only a down inside the left edge strip starts tracking, for example x ≤ 60px at
		        // density 2. Returning true keeps the detector following the gesture so onScroll
		        // runs.
		        if(e.getX() >= StartMinX && e.getX() <= StartMaxX &&
		           e.getY() >= StartMinY)
		        {
	            	Log.d(TAG, "onDown() (hit) X = " + e.getX() + ", Y = " + e.getY());
	            	InStartRange = true;
	            	HighestDistance = 0;
	            	return(true);
		        }
		        else
		        {
	            	Log.d(TAG, "onDown() (miss) X = " + e.getX() + ", Y = " + e.getY());
	            	InStartRange = false;
		        }
		        
		        return(bEventHandled);
		    }
		    
		    @Override
		    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
		    {
		    	boolean bEventHandled = super.onScroll(e1, e2, distanceX, distanceY);
		    	
		    	initialize();
		    	
		    	// A drag that did not start in the edge strip never opens or closes the menu.
		    	if(InStartRange == false)
		    		return(bEventHandled);
		    	
		        // Distance is measured from the down point and taken as an absolute value, so
		        // dragging left past the start counts the same as dragging right.
		        float fDistance = Math.abs(e1.getX() - e2.getX());
		        boolean bOpen = isSideMenuOpen();

		        // If the menu is open and the distance is greater then our highest recorded distance then reset our starting point
		        if(bOpen == true && fDistance > HighestDistance)
		        {
		        	HighestDistance = (int)fDistance;
		        	Log.d(TAG, "New HighestDistance = " + HighestDistance + ", Shrink = " + (HighestDistance - ShrinkCloseDistance));
		        }
		        
		        // If the distance is less then our required distance then reset the starting point.
		        if(fDistance < RequiredDistance)
		        	HighestDistance = 0;

		        // Subtract our close distance from the highest recoded distance to shrink the close distance and extend the open distance.
		        int iShrink = HighestDistance - ShrinkCloseDistance;
		        // While open, the close threshold trails the farthest drag. With density 2,
		        // RequiredDistance is 200px and ShrinkCloseDistance is 40px. A drag that reaches
		        // 300px gives iShrink 260, so dragging back to 260px or less closes the menu. Once
		        // the distance drops below 200px, HighestDistance resets to 0 and iShrink becomes
		        // -40, so that drag can no longer close it.
		        int iCloseDistance = Math.max(RequiredDistance, iShrink);
		        
		        // Opening needs at least RequiredDistance, for example 200px at density 2. A
		        // larger iShrink left from an earlier open drag raises this bar.
		        if(bOpen == false && fDistance >= iCloseDistance)
		        {
		        	openSideMenu();
		        	Log.d(TAG, "Opening side menu");
		        	bEventHandled = true;
		        }
		        // If the start row was within the range and we went beyond the required distance to close the menu then close the menu
		        else if(bOpen == true && fDistance <= iShrink)
		        {
		        	closeSideMenu();
		        	Log.d(TAG, "Closing side menu");
		        	bEventHandled = true;
		        }

		        if(bEventHandled == false)
		        {
			        // Consume all distances for now
			        if(fDistance > ConsumeDistance)
			        	bEventHandled = true;
		        }
		        
		        return(bEventHandled);
		    }
		    
		    @Override
		    public boolean onDoubleTapEvent(MotionEvent e) 
		    {
		    	// Stop voice
                if(App.m_cTTSHelper != null && App.m_cTTSHelper.isSpeaking() == true)
                	App.m_cTTSHelper.stop();
                
		    	return(super.onDoubleTapEvent(e));
		    }
    	});
	}
	
	/**
	 * Set the theme on our card controls in the given ViewGroup
	 * @param p_cViewGroup The ViewGroup we are scanning.
	 * @param p_iThemeID The theme we are going to set on each child.
	 */
	protected void updateCardTheme(ViewGroup p_cViewGroup, int p_iThemeID)
	{
	    int childCount = p_cViewGroup.getChildCount();
	    for (int i = 0; i < childCount; i++)
	    {
	        View cChild = p_cViewGroup.getChildAt(i);
            // Card controls are themed but not descended into, so card views nested inside a
            // CardLinearLayout keep their theme. The group passed in is not themed itself.
            if(cChild instanceof CardTextView)
            	((CardTextView)cChild).setCardTheme(p_iThemeID);
            else if(cChild instanceof CardLinearLayout)
            	((CardLinearLayout)cChild).setCardTheme(p_iThemeID);
            else if(cChild instanceof ViewGroup)
            	updateCardTheme((ViewGroup)cChild, p_iThemeID);
	    }
	}

	/**
	 * @param p_iThemeID A theme ID, or 0 (white), 1 (black) or 2 (follow the phone).
	 * @return The dialog theme that matches the given theme.
	 */
	public static int getDialogTheme(int p_iThemeID)
	{
		if(p_iThemeID == 2)
			p_iThemeID = App.getThemeFromPhone(DejaLinkApp.AppContext);

		// Black is remapped first. The white test below then only matches white or 0, and any
		// other ID is returned unchanged.
		if(p_iThemeID == R.style.CLTheme_Black || p_iThemeID == R.style.CLThemeCard_Black || p_iThemeID == 1)
			p_iThemeID = R.style.CLThemeDialogBlack;

		if(p_iThemeID == R.style.CLTheme_White || p_iThemeID == R.style.CLThemeCard_White || p_iThemeID == 0)
			return(R.style.CLThemeDialogWhite);

		return(p_iThemeID);
	}

	/**
	 * @param p_iThemeID A theme ID, or 0 (white), 1 (black) or 2 (follow the phone).
	 * @return The card theme that matches the given theme.
	 */
	protected static int getCardTheme(int p_iThemeID)
	{
		if(p_iThemeID == 2)
			p_iThemeID = App.getThemeFromPhone(DejaLinkApp.AppContext);

		if(p_iThemeID == R.style.CLTheme_White || p_iThemeID == R.style.CLThemeCard_White || p_iThemeID == 0)
			return(R.style.CLThemeCard_White);

		if(p_iThemeID == R.style.CLTheme_Black || p_iThemeID == R.style.CLThemeCard_Black || p_iThemeID == 1)
			return(R.style.CLThemeCard_Black);

		return(p_iThemeID);
	}

	/**
	 * @param p_iThemeID A theme ID, or 0 (white), 1 (black) or 2 (follow the phone).
	 * @return The card dialog theme that matches the given theme.
	 */
	protected static int getCardDialogTheme(int p_iThemeID)
	{
		if(p_iThemeID == 2)
			p_iThemeID = App.getThemeFromPhone(DejaLinkApp.AppContext);

		if(p_iThemeID == R.style.CLTheme_White || p_iThemeID == R.style.CLThemeCard_White || p_iThemeID == 0)
			return(R.style.CLThemeCard_White_Dialog);

		if(p_iThemeID == R.style.CLTheme_Black || p_iThemeID == R.style.CLThemeCard_Black || p_iThemeID == 1)
			return(R.style.CLThemeCard_Black_Dialog);

		return(p_iThemeID);
	}

	/** @return TRUE if the given theme is a black theme. */
	public static boolean isThemeBlack(int p_iThemeID)
	{
		if(p_iThemeID == 2)
			p_iThemeID = App.getThemeFromPhone(DejaLinkApp.AppContext);

		return(p_iThemeID == R.style.CLTheme_Black || p_iThemeID == R.style.CLThemeCard_Black ||
			   p_iThemeID == R.style.CLTheme_Black_Dialog || p_iThemeID == 1);
	}

	/** @return TRUE if the given theme is a white theme. */
	public static boolean isThemeWhite(int p_iThemeID)
	{
		// Any theme that is not recognised as black, including unknown IDs, counts as white.
		return(isThemeBlack(p_iThemeID) == false);
	}

	/** @return The first child of the content view, or null. */
	protected View getRootView()
	{
		// This is the first child of the content frame, which is the layout set with
		// setContentView. It is null before a layout is set.
		View cContent = findViewById(android.R.id.content);
		if(cContent != null && cContent instanceof ViewGroup)
		{
			ViewGroup cGroup = (ViewGroup)cContent;
			if(cGroup.getChildCount() > 0)
				return(cGroup.getChildAt(0));
		}
		return(null);
	}

	/** Set the background color of the root view to match the theme. */
	protected void fixThemeBackground()
	{
		// Transparent activities keep their see-through background.
		if(this instanceof TransparentActivity)
			return;

		View cRootView = getRootView();
		if(cRootView != null)
			cRootView.setBackgroundColor(getActivityBackgroundColor());
	}
	
	protected int getActivityBackgroundColor()
	{
		if(m_iThemeID == R.style.CLTheme_White || m_iThemeID == R.style.CLTheme_Black)
			return(App.Colors.ColorActivityBackground);

		if(m_iThemeID == R.style.CLThemeCard_White || m_iThemeID == R.style.CLThemeCard_Black)
			return(App.Colors.ColorCardBackground);
		
		// 0 is the fully transparent color, used for themes that are not listed.
		return(0);
	}
	  
    /**
     * Return the icon resource ID for a given record type
     * @param eRecordType The record type.
     * @return The resource ID of the drawable for the icon or 0 if invalid.
     */
    public static int getDrawableIDFromRecordType(Context context, int eRecordType)
    {
      // Types 5, 8 and any unlisted value return 0. The deal icon takes no IconType.
      switch (eRecordType)
      {
      case 1:
        return Icons.getContactIcon(context, Icons.IconType.Main);
        
      case 2:
        return Icons.getCalendarIcon(context, Icons.IconType.Main);
        
      case 3:
        return Icons.getTaskIcon(context, Icons.IconType.Main);
      
      case 4:
        return Icons.getMemoIcon(context, Icons.IconType.Main);
      
      case 6:
        return Icons.getExpenseIcon(context, Icons.IconType.Main);
      
      case 7:
        return Icons.getHistoryIcon(context, Icons.IconType.Main);
      
      case 9:
        return Icons.getDealIcon(context);
      }

      return 0;
    }
    
    /**
     * Setup a location field without a picker button
     * @param etxEditLocation
     * @param requestCode
     */
    protected void setupLocationField(final EditText etxEditLocation, final int requestCode)
    {
      setupLocationField(etxEditLocation, null, requestCode);
    }
    
    protected void setupLocationField(final EditText etxEditLocation, final ImageView btnLocationPicker, final int requestCode)
    {
      setupLocationField(etxEditLocation, btnLocationPicker, requestCode, true);
    }
    
    /**
     * 
     * @param etxEditLocation
     * @param btnLocationPicker
     * @param requestCode The request code passed to the location picker dialog
     * @param bShowCompany
     */
    protected void setupLocationField(final EditText etxEditLocation, final ImageView btnLocationPicker, final int requestCode, final boolean bShowCompany)
    {
      // Does nothing when the field is null; the button is not touched either. The
      // "locationPicker" pref defaults to 1.
      if (etxEditLocation != null)
      {
	      long nTapAction = App.getPrefLong("locationPicker", 1L);
	      
	      // Without a button, mode 1 would leave no way to open the picker, so tap mode is forced.
	      if (btnLocationPicker == null)
	        nTapAction = 0;
	      
	      // Mode 0 makes a tap on the field open the picker. The field can no longer be typed
	      // into, and the button is hidden.
	      if (nTapAction == 0)
	      {
	        etxEditLocation.setOnClickListener(new View.OnClickListener()
          {
            public void onClick(View v)
            {
              showLocationPickerDialog(requestCode, getLocationInfo(requestCode), bShowCompany);
            }
          });
	        
	        etxEditLocation.setFocusable(false);
	        etxEditLocation.setFocusableInTouchMode(false);
	        etxEditLocation.setKeyListener(null);
	        
	        if (btnLocationPicker != null)
	          btnLocationPicker.setVisibility(View.GONE);
	      }
	      else if (nTapAction == 1)
	      {
	        if (btnLocationPicker != null)
          {
            btnLocationPicker.setOnClickListener(new View.OnClickListener()
            {
              public void onClick(View v)
              {
                showLocationPickerDialog(requestCode, getLocationInfo(requestCode), bShowCompany);
              }
            });
            
            btnLocationPicker.setVisibility(View.VISIBLE);
          }
	      }
	    }
    }

    /**
     * A tap opens the address dialog and a long press offers a single Clear option. The field
     * cannot be typed into. The button opens the picker dialog, not the address dialog.
     */
    protected void setupLocationAddressField(final EditText etxEditLocation, final ImageView btnLocationAddressPicker, final boolean bShowCompany, final int requestCode)
    {
      if (etxEditLocation != null)
      {
  	    // We only support tap on location field
  	    etxEditLocation.setOnClickListener(new View.OnClickListener()
  	    {
  	      public void onClick(View v)
  	      {
  	        showLocationAddressDialog(requestCode, bShowCompany, getLocationInfo(requestCode));
  	      }
  	    });
  	    
  	    etxEditLocation.setOnLongClickListener(new View.OnLongClickListener()
        {
          public boolean onLongClick(View v)
          {
            ArrayList<GenericOptionList.GenericOption> alOptions = new ArrayList<GenericOptionList.GenericOption>();
             
            alOptions.add(new GenericOptionList.GenericOption(1L, getContext().getString(R.string.clear)));
             
            showGenericSelection(alOptions, -1, false, new BaseActivity.SelectionDlgCallback() 
            { 
              public void onResult(ArrayList<Object> alItems, boolean[] abChecked, int iControlID) 
              {
                if (alItems != null && alItems.size() > 0)
                {
                  GenericOptionList.GenericOption cOption = (GenericOptionList.GenericOption)alItems.get(0);
                  
                  // Only option ID 1 exists, so any other result is ignored.
                  if (cOption.m_lID == 1)
                    onClearLocation(etxEditLocation, getLocationInfo(requestCode), requestCode);
                }
              }
              
              public void onCancel() 
              {
              }
            });
            
            return true;
          }
        });
  	    etxEditLocation.setFocusable(false);
  	    etxEditLocation.setFocusableInTouchMode(false);
  	    etxEditLocation.setKeyListener(null);
  	    
  	    if (btnLocationAddressPicker != null)
  	    {
  	      btnLocationAddressPicker.setOnClickListener(new View.OnClickListener()
  	      {
  	        public void onClick(View v)
  	        {
  	          showLocationPickerDialog(requestCode, getLocationInfo(requestCode), bShowCompany);
  	        }
  	      });
  	      
  	      btnLocationAddressPicker.setVisibility(View.VISIBLE);
  	    }
  	  }
    }
    
    /**
     * Clear any data that is being displayed, this will be used for the clear button, for example
     * @param etxEditLocation
     * @param cLocation
     * @param iControlID
     */
    protected void onClearLocation(EditText etxEditLocation, LocationPickerDialog.LocationInfo cLocation, int iControlID)
    {
      if (etxEditLocation != null)
        etxEditLocation.setText("");
      
      if (cLocation != null)
        cLocation.clear();
    }
    
    /**
     * Show the dialog used to pick a location to fill into edit box
     * @param requestCode
     * @param cLocation
     * @param bShowCompany
     */
    public void showLocationPickerDialog(int requestCode, LocationPickerDialog.LocationInfo cLocation, boolean bShowCompany)
    {
      // Request code, info and flag are stored before showDialog even when finishing. A null info
      // becomes an empty one, so the field is never null after this call.
      m_iLocationPickerRequestCode = requestCode;
      m_cLocationPickerDialogInfo  = cLocation;
      m_bLocationPickerShowCompany = bShowCompany;
      
      if (m_cLocationPickerDialogInfo == null)
        m_cLocationPickerDialogInfo = new LocationPickerDialog.LocationInfo();
      
      if (!isFinishing())
        showDialog(DIALOG_LOCATION_PICKER);
    }
    
    /**
     * Show the location address dialog
     * 
     * @param requestCode
     * @param bShowCompany
     * @param cLocation
     */
    public void showLocationAddressDialog(int requestCode, boolean bShowCompany, LocationPickerDialog.LocationInfo cLocation)
    {
      // Same rule as showLocationPickerDialog: the fields are set first and a null info is
      // replaced by an empty one.
      m_iLocationPickerRequestCode = requestCode;
      m_cLocationPickerDialogInfo  = cLocation;
      m_bLocationPickerShowCompany = bShowCompany;
      
      if (m_cLocationPickerDialogInfo == null)
        m_cLocationPickerDialogInfo = new LocationPickerDialog.LocationInfo();
      
      if (!isFinishing())
        showDialog(DIALOG_LOCATION_ADDRESS);
    }
    
    protected void showFontSelection()
    {
      showGenericSelection(getFontSizes(), getFontSelectedIndex(), false, new BaseActivity.SelectionDlgCallback() 
      { 
        public void onResult(ArrayList<Object> alItems, boolean[] abChecked, int iControlID) 
        { 
          if (alItems != null && alItems.size() > 0)
          {
            GenericOptionList.GenericOption cOption = (GenericOptionList.GenericOption)alItems.get(0);
            
            // Only the first returned item is used. onChangeDisplaySize runs only when the size
            // actually changes.
            if (cOption.m_lID != m_iDisplaySizeID)
              onChangeDisplaySize((int)cOption.m_lID);
          }
        }
        
        public void onCancel() { }
      });      
    }

    protected String getFontSelectedString()
    {
      // Stays empty when no size matches. If two options share an ID, the last one's label wins.
      String                              sSelected = "";
      GenericOptionList.GenericOption []  cOptions  = getFontSizes();
      
      for (GenericOptionList.GenericOption cCurrOption : cOptions)
      {
        if (cCurrOption.m_lID == m_iDisplaySizeID)
          sSelected = cCurrOption.m_sLabel;
      }
      
      return sSelected;
    }
    
    /**
     * Returns the first matching position, or -1 when nothing matches or there is no list.
     */
    protected int getFontSelectedIndex()
    {
      GenericOptionList.GenericOption aOptions [] = getFontSizes();

      if (aOptions != null)
      {
        final int iCount = aOptions.length;
        int iIndex = 0;
        
        while (iIndex < iCount)
        {
          if (aOptions[iIndex].m_lID == m_iDisplaySizeID)
            return iIndex;
          iIndex++;
        }
      }
     
      return -1;
    }
    
    /**
     * Show an image in a dialog
     * @param filePath
     */
    protected void showImageDialog(String filePath)
    {
      Log.d(TAG, "showImageDialog()");
      ImageView           imgImage = null;
      LinearLayout        layout   = null;
      int                 padding  = 0;
      AlertDialog.Builder cDialogBuilder = null;
      
      // Nothing is shown while the activity is finishing.
      if (isFinishing())
      {
        Log.d(TAG, "showImageDialog() failed, isFinishing() is true");
        return;
      }
      
      cDialogBuilder = new AlertDialog.Builder(getDialogContext());
      
      imgImage = new ImageView(getContext());
      layout = new LinearLayout(getContext());
      // Padding is 10 dp in pixels; a density of 2.0 gives 20.
      padding = (int)(App.getDisplayMetrics(getContext()).density*10);
      
      // BitmapFactory.decodeFile returns null for a missing or unreadable file, which leaves the
      // dialog with an empty image.
      imgImage.setImageBitmap(BitmapFactory.decodeFile(filePath));
      
      layout.setGravity(Gravity.CENTER);
      layout.addView(imgImage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      layout.setPadding(padding,padding,padding,padding);
      
      cDialogBuilder.setTitle(R.string.app_name);
      cDialogBuilder.setView(layout);
      cDialogBuilder.setPositiveButton(R.string.ok, null);
      
      cDialogBuilder.show();
    }
    
    protected void showFileBrowserDialog(String path, FileBrowserDialog.OnFileBrowserDialogResult listener)
    {
      m_sFileBrowserDialogPath     = path;
      m_cFileBrowserDialogListener = listener;
      
      if (!isFinishing())
        showDialog(DIALOG_FILE_BROWSER);
    }
    
    /**
     * When the camera activity is returning.
     * @param data
     */
    protected void onGetCameraPictureResult(Intent data)
    {
      if (m_sGetFileCameraPictureName == null || m_sGetFileCameraPictureName.length() == 0)
      {
        m_sGetFileCameraPictureName = App.getLocalSetting(getContext(), "PictureFile", null); 
        Log.d(TAG, "onGetCameraPictureResult() (LocalSetting) PictureFile: " + m_sGetFileCameraPictureName);
      }
      
      if (m_sGetFileCameraPictureNameShared == null || m_sGetFileCameraPictureNameShared.length() == 0)
      {
        m_sGetFileCameraPictureNameShared = App.getLocalSetting(getContext(), "SharedPictureFile", null); 
        Log.d(TAG, "onGetCameraPictureResult() (LocalSetting) SharedPictureFile: " + m_sGetFileCameraPictureNameShared);
      }
      
      if (m_sGetFileCameraPictureNameShared == null || m_sGetFileCameraPictureNameShared.length() == 0)
      {
        Log.d(TAG, "onGetCameraPictureResult() failed, invalid file name");
        return;
      }
      
      if (m_sGetFileCameraPictureName == null || m_sGetFileCameraPictureName.length() == 0)
      {
        Log.d(TAG, "onGetCameraPictureResult() failed, invalid file name (2)");
        return;
      }
        
      Log.d(TAG, "onGetCameraPictureResult()");

      // If we had a shared file name then we need to copy from the shared location to the original location
      if (new File(m_sGetFileCameraPictureNameShared).exists())
        Utility.copyFile(m_sGetFileCameraPictureNameShared, m_sGetFileCameraPictureName, true);

      // An explicit listener always wins over the source view. A source view that is not an
      // AttachmentListControl gets nothing. With neither set, the result is saved for later with
      // source code 1; gallery uses 2 and the file picker 3.
      if (m_cGetFileListener != null)
      {
        m_cGetFileListener.onGetFile(data);
        return;
      }
      else if (m_viewGetFileListenerSource != null)
      {
        if (m_viewGetFileListenerSource instanceof AttachmentListControl)
          ((AttachmentListControl)m_viewGetFileListenerSource).addAttachmentFromCamera(data, m_sGetFileCameraPictureName);
      }
      else
      {
        Log.d(TAG, "onGetCameraPictureResult() no listener");
        saveAttachmentForLater(data, 1, m_sGetFileCameraPictureName);
      }
    }
    
    /**
     * Starts the camera for a picture. The full path is kept in a field and the file name alone is
     * also used for a shared copy. Request code 12008 routes the result back.
     */
    public void showGetCameraPictureActivity(Uri uriFileName, OnGetFileListener listener, View viewSource)
    {
      m_cGetFileListener          = listener;
      m_viewGetFileListenerSource= viewSource;
      m_sGetFileCameraPictureName = uriFileName.getPath();
      
      // The source control's ID goes into the "AttachmentControlID" local setting. When there is
      // no source view, the setting is left as it was.
      if (m_viewGetFileListenerSource != null)
      {
        Log.d(TAG, "AttachmentControlID: " + m_viewGetFileListenerSource.getId());
        App.setLocalSetting(getContext(), "AttachmentControlID", m_viewGetFileListenerSource.getId());
      }
      else
        Log.d(TAG, "No AttachmentControlID");
      
      Log.d(TAG, "showGetCameraPictureActivity() PictureFile=" + m_sGetFileCameraPictureName);

      String sFileNameOnly = new File(m_sGetFileCameraPictureName).getName();
      Intent cIntent = getSharedFileIntent(getContext(), sFileNameOnly, null, "output");
      m_sGetFileCameraPictureNameShared = getSharedFile(getContext(), sFileNameOnly).toString(); 
      Log.d(TAG, "showGetCameraPictureActivity() SharedPictureFile=" + m_sGetFileCameraPictureNameShared);
      // A null shared intent falls back to a plain capture intent that writes straight to
      // uriFileName. Otherwise the shared intent keeps its own output target and only gets the
      // capture action.
      if (cIntent == null)
      {
        cIntent = new Intent("android.media.action.IMAGE_CAPTURE");
        if (uriFileName != null)
          cIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriFileName);
      }
      else
      {
        cIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
      }

      // Called before the activity starts, so it runs even if the camera never returns.
      onAddingAttachment();
      
      startActivityForResult(cIntent, ACTIVITY_GETCAMERAPICTURE);
    }
    
    /**
     * When the gallery activity is returning
     * @param data
     */
    protected void onGetGalleryPictureResult(Intent data)
    {
      if (m_cGetFileListener != null)
      {
        m_cGetFileListener.onGetFile(data);
        return;
      }
      else if (m_viewGetFileListenerSource != null)
      {
        if (m_viewGetFileListenerSource instanceof AttachmentListControl)
          ((AttachmentListControl)m_viewGetFileListenerSource).addAttachmentFromGallery(data);
      }
      else
      {
        Log.d(TAG, "onGetGalleryPictureResult() no listener");
        saveAttachmentForLater(data, 2, null);
      }
    }
    
    public void showGetGalleryPictureActivity(Uri uriFileName, OnGetFileListener listener, View viewSource)
    {
      m_cGetFileListener         = listener;
      m_viewGetFileListenerSource= viewSource;

      if (m_viewGetFileListenerSource != null)
      {
        Log.d(TAG, "AttachmentControlID: " + m_viewGetFileListenerSource.getId());
        App.setLocalSetting(getContext(), "AttachmentControlID", m_viewGetFileListenerSource.getId());
      }
      else
        Log.d(TAG, "No AttachmentControlID");
      
      onAddingAttachment();
      Intent cIntent = new Intent(Intent.ACTION_PICK);
      cIntent.setType("image/*");
      startActivityForResult(cIntent, ACTIVITY_GETGALLERYPICTURE);
    }
    
    /**
     * When the document/file picker activity is returning
     * @param data
     */
    protected void onGetFilePickerResult(Intent data)
    {
      if (m_cGetFileListener != null)
      {
        m_cGetFileListener.onGetFile(data);
        return;
      }
      else if (m_viewGetFileListenerSource != null)
      {
        if (m_viewGetFileListenerSource instanceof AttachmentListControl)
          ((AttachmentListControl)m_viewGetFileListenerSource).addAttachmentFromDocuments(data);
      }
      else
      {
        Log.d(TAG, "onGetFilePickerResult() no listener");
        saveAttachmentForLater(data, 3, null);
      }
    }
    
    public void showGetFilePickerActivity(Uri uriFileName, OnGetFileListener listener, View viewSource)
    {
      m_cGetFileListener         = listener;
      m_viewGetFileListenerSource= viewSource;

      if (m_viewGetFileListenerSource != null)
      {
        Log.d(TAG, "AttachmentControlID: " + m_viewGetFileListenerSource.getId());
        App.setLocalSetting(getContext(), "AttachmentControlID", m_viewGetFileListenerSource.getId());
      }
      else
        Log.d(TAG, "No AttachmentControlID");
      
      onAddingAttachment();
      Intent target = new Intent( Intent.ACTION_GET_CONTENT );
      target.setType("*/*");
      target.addCategory( Intent.CATEGORY_OPENABLE );
      // Uses request code 12009, the same one the gallery uses.
      Intent chooser = Intent.createChooser(target, "Select Picture");
      startActivityForResult(chooser, ACTIVITY_GETGALLERYPICTURE);
    }
    
    /**
     * Setup an AttachmentListControl to support taking a picture, choosing a picture, and choosing a file for the attachments.
     * This should be called for any one that will be an attachment list control.
     * @param attachmentList
     */
    public void initializeAttachmentListControl(final AttachmentListControl attachmentList)
    {
      if (attachmentList == null)
        return;
      
      attachmentList.setGetAttachmentListener(new AttachmentListControl.GetAttachmentListener()
      {
        @Override
        public void onGetAttachmentCamera(final AttachmentListControl view)
        {
          Log.d(TAG, "onGetAttachmentCamera()");
          final String sPictureFile = AttachmentListControl.getPictureFileNameForCamera(getContext());
          Log.d(TAG, "PictureFile: " + sPictureFile);
          ((BaseActivity)getContext()).showGetCameraPictureActivity(Uri.fromFile(new File(sPictureFile)), new OnGetFileListener()
          {
            @Override
            public void onGetFile(Intent data)
            {
              view.addAttachmentFromCamera(data, sPictureFile);
            }
          }, view);            
        }
        
        @Override
        public void onGetAttachmentDocument(final AttachmentListControl view)
        {
          Log.d(TAG, "onGetAttachmentDocument()");
          final String sPictureFile = AttachmentListControl.getPictureFileNameForCamera(getContext());
          Log.d(TAG, "PictureFile: " + sPictureFile);
          ((BaseActivity)getContext()).showGetFilePickerActivity(Uri.fromFile(new File(sPictureFile)), new OnGetFileListener()
          {
            @Override
            public void onGetFile(Intent data)
            {
              view.addAttachmentFromDocuments(data);
            }
          }, view);
        }
        
        @Override
        public void onGetAttachmentGallery(final AttachmentListControl view)
        {
          Log.d(TAG, "onGetAttachmentGallery()");
          final String sPictureFile = AttachmentListControl.getPictureFileNameForCamera(getContext());
          Log.d(TAG, "PictureFile: " + sPictureFile);
          ((BaseActivity)getContext()).showGetGalleryPictureActivity(Uri.fromFile(new File(sPictureFile)), new OnGetFileListener()
          {
            @Override
            public void onGetFile(Intent data)
            {
              view.addAttachmentFromGallery(data);
            }
          }, view);            
        }        
      });
    }
    
    /**
     * Use Linkify to linkify a text view
     * 
     * @param txtView
     */
    public static void noteLinksToLinkify(TextView txtView, int iSettings)
    {
      int       iMask      = 0;

      // The auto link mask is cleared so the TextView does not apply its own linking on top of the
      // mask built below.
      txtView.setAutoLinkMask(0);
      
      if ((iSettings & 1) != 0)
        iMask |= Linkify.WEB_URLS;
      
      if ((iSettings & 2) != 0)
        iMask |= Linkify.EMAIL_ADDRESSES;
      
      if ((iSettings & 8) != 0)
        iMask |= Linkify.MAP_ADDRESSES;
      
      // Any exception is logged and swallowed. The text may be left partly linked.
      try
      {
        if (iMask != 0)
        {
          ArrayList colSpans = null;
          
          // Linkify.addLinks drops existing URL spans, so spans from HTML notes are saved first
          // and put back afterwards.
          if (App.isHTMLNoteSupported())
            colSpans = HtmlHelper.getSpanList(txtView);
          
          Linkify.addLinks(txtView, iMask);
  
          if (App.isHTMLNoteSupported())
            HtmlHelper.restoreURLSpans(txtView, colSpans);
        }
  
        // Phone numbers use their own linkify
        if ((iSettings & 4) != 0)
          PhoneLinkify.addLinkify(txtView);
        
        if (App.isHTMLNoteSupported())
          txtView.setMovementMethod(LinkMovementMethod.getInstance());
      }
      catch (Exception e)
      {
        Log.e("BaseActivity", "noteLinksToLinkify()", e);
      }
    }

	protected void checkLeaveReviewPrompt()
	{
		// Without a database, no preference is read or written.
		if (App.DB == null)
			return;
		
		final Calendar calLast = Calendar.getInstance();
		final Calendar cal = Calendar.getInstance();
		boolean bShowPrompt = false;
		
		if (App.getPrefLong("showLeaveReviewPrompt") == 1)
			bShowPrompt = true;
		
		if (bShowPrompt)
		{
			int iCount = (int)App.getPrefLong("lastReviewCheckCount");
			calLast.setTimeInMillis(App.getPrefLong("lastReviewCheck"));
			if (calLast.get(Calendar.YEAR) != cal.get(Calendar.YEAR) ||
				calLast.get(Calendar.MONTH) != cal.get(Calendar.MONTH) ||
				calLast.get(Calendar.DAY_OF_MONTH) != cal.get(Calendar.DAY_OF_MONTH))
			{	// New day
				// Days are compared by year, month and day in the default time zone, so the count
				// rises at most once per calendar day however often this runs. The days counted
				// need not be consecutive.
				iCount++;	// Only increment the count once per day
				App.setPrefLong("lastReviewCheckCount", iCount);
				App.setPrefLong("lastReviewCheck", cal.getTimeInMillis());
				App.DB.checkCommitPrefs(true);
			}
			
			// iCount is the number of distinct days on which this check ran while prompting was
			// enabled.
			if (iCount >= 60)
			{	// Minimum time between two prompts
				// The reprompt interval is in milliseconds and is added to the stored time of the
				// last prompt. A stored value of 0 means no prompt has been shown yet, so the
				// first prompt is never held back.
				final long lRepromptMillis = 889032704L;
				if (!isFinishing() && (App.getPrefLong("lastReviewPrompt") == 0 ||
						App.getPrefLong("lastReviewPrompt") + lRepromptMillis < System.currentTimeMillis()))
				{
					// The prompt time is saved and committed before the dialog appears, so
					// reentering the activity during the interval cannot show a second prompt.
					App.setPrefLong("lastReviewPrompt", System.currentTimeMillis());
					App.DB.checkCommitPrefs(true);
					
			        AlertDialog.Builder builderAlert = new AlertDialog.Builder(getDialogContext());
			        builderAlert.setTitle(R.string.app_name);
			        builderAlert.setMessage(R.string.leave_review_message);
			        builderAlert.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() 
			        {
					    public void onClick(DialogInterface dialog, int which) 
					    {
					    	// Yes and No both clear showLeaveReviewPrompt, which stops all later
					    	// prompts. Later leaves it set, so the prompt can return once the
					    	// reprompt interval has passed.
					    	App.setPrefLong("showLeaveReviewPrompt", 0);
					    	App.setPrefLong("lastReviewPromptResult", 1);
					    	App.setPrefLong("lastReviewVersion", Utility.getVersionCode(getContext()));
							if (App.DB != null)
								App.DB.checkCommitPrefs(true);
							
							final Intent intent = AboutActivity.getAppStoreIntent(getContext());
							startActivity(intent);
					    }
					});
			        
			    	builderAlert.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() 
			    	{
					    public void onClick(DialogInterface dialog, int which) 
					    {
					    	App.setPrefLong("showLeaveReviewPrompt", 0);
					    	App.setPrefLong("lastReviewPromptResult", 2);
					    	App.setPrefLong("lastReviewVersion", Utility.getVersionCode(getContext()));
							if (App.DB != null)
								App.DB.checkCommitPrefs(true);
					    }
					});
			    	
			        builderAlert.setNeutralButton(R.string.later, new DialogInterface.OnClickListener() 
			        {
					    public void onClick(DialogInterface dialog, int which) 
					    {
					    	App.setPrefLong("lastReviewPromptResult", 3);
							if (App.DB != null)
								App.DB.checkCommitPrefs(true);
					    }
					});
			    	
			        builderAlert.show();
				}
			}
		}
	}
	
	protected void onLeaveReview()
	{
		final Intent intent = AboutActivity.getAppStoreIntent(getContext());
		startActivity(intent);
	}

	/** Show the TTS (Text To Speech) dialog
	 */
	protected void showTTSDialog()
	{
		// The dialog is not requested once the activity is finishing.
		if (!isFinishing())
			showDialog(DIALOG_TTS);
	}

	//
	// Category Filter
	//
	protected void loadCategoryFilter()
	{
		// Override this and set m_sCategoryFilter to a valid filter to use category filter
		m_sCategoryFilter = null;
	}

	protected String getCategoryFilter()
	{
		// A null filter and the localized "all categories" name are both saved back into the field
		// as "*". Later reads then see the normalized value.
		if (m_sCategoryFilter == null)
			m_sCategoryFilter = "*";

		if (m_sCategoryFilter.equalsIgnoreCase(getString(R.string.all_categories)))
			m_sCategoryFilter = "*";

		if (m_sCategoryFilter != null && m_sCategoryFilter.contains(";" + getAlternateAstrisk() + ";"))
		{	// Return the alternate asterisk as * without changing the stored filter
			// Only an alternate asterisk that has a semicolon on each side is rewritten. The
			// stored field keeps the alternate form.
			return m_sCategoryFilter.replace(";" + getAlternateAstrisk() + ";", ";*;");
		}

		return m_sCategoryFilter;
	}
	
	/** Return the first category in the category filter
	 */
	protected String getFirstCategoryFilter()
	{
		return Categories.getFirstCategory(getCategoryFilter());
	}

	public String[] getCategoryFilters()
	{
		return getCategoryFilters(getCategoryFilter());
	}
	
	public static String[] getCategoryFilters(String sCategoryFilter)
	{
		return CL_Tables.listToArray(sCategoryFilter, ";");
	}

	/** Return an array of category strings excluded in the filter instead of the included.
	 *  This will return null if the category filter is set to all.
	 */
	public String[] getExcludedCategoryFilters()
	{
		if (getCategoryFilter().equalsIgnoreCase("*"))
			return null;

		// m_cCategoryInfoArray must be set before this is called with any filter other than "*".
		String[] sIncludedCategories = getCategoryFilters();
		ArrayList<String> cList = new ArrayList<String>();
		HashMap<String, Boolean> cMap = new HashMap<String, Boolean>();
		boolean bInverse = true;

		for (String sCategory : sIncludedCategories)
		{
			if (sCategory.equalsIgnoreCase("-"))
				bInverse = false;

			// Keys are uppercased so that matching against category names is case-insensitive.
			cMap.put(sCategory.toUpperCase(), true);
		}

		// Now that we have the map, go through all of the categories and add back the ones that are excluded
		for (ClSqlDatabase.CategoryInfo cInfo : m_cCategoryInfoArray)
		{
			boolean bInclude = true;

			// Categories with a nonzero special code are never returned as excluded.
			if (cInfo.m_iSpecialCode != 0)
				continue; // Ignore special categories

			if (cMap.containsKey(cInfo.m_sName.toUpperCase()))
				bInclude = false;

			if (bInclude)
				cList.add(cInfo.m_sName);
		}

		// "-" is returned as excluded only when the filter does not include it itself.
		if (bInverse)
			cList.add("-"); // "-" was not in the filter, so it is excluded as well

		return cList.toArray(new String[cList.size()]);
	}

	//
	// Event/Task
	//
	protected void onSmsMmsSyncEnd()
	{
		Log.d(TAG, "onSmsMmsSyncEnd()");
		dismissGenericProgress();
	}
	
	protected void showPromptToCreateEventOrTask(final HistoryEditActivity.PromptToAddEventTaskCallback cListener)
	{
		Log.d(TAG, "showPromptToCreateEventOrTask()");
		
		if (isFinishing())
		{
			Log.d(TAG, "showPromptToCreateEventOrTask() failed, isFinishing() is true");
			return;
		}
		
        AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
        adb.setTitle(com.zaldanix.clusbsync.R.string.app_name);
        adb.setMessage(com.zaldanix.clusbsync.R.string.create_followup);
        
        adb.setPositiveButton(com.zaldanix.clusbsync.R.string.Event, new DialogInterface.OnClickListener() 
        {
        	public void onClick(DialogInterface dialog, int which) 
        	{
        		onCreateFollowupEvent();
				// Event and Task both report 2 to the listener, and None reports 0. The listener
				// may be null.
				if (cListener != null)
					cListener.onComplete(2);
        	}
        });
        adb.setNeutralButton(com.zaldanix.clusbsync.R.string.Task, new DialogInterface.OnClickListener() 
        {
        	public void onClick(DialogInterface dialog, int which) 
        	{
        		onCreateFollowupTask();
				if (cListener != null)
					cListener.onComplete(2);
        	}
        });
        adb.setNegativeButton(com.zaldanix.clusbsync.R.string.None, new DialogInterface.OnClickListener() 
        {
        	public void onClick(DialogInterface dialog, int which) 
        	{
				if (cListener != null)
					cListener.onComplete(0);
        	}
        });
       
        adb.show();
	}
	
	protected void onCreateFollowup()
	{
		showPromptToCreateEventOrTask(null);
	}

	//
	// Speech Recognition
	//
	protected boolean useSpeechRecognition()
	{
		App.getPrefLong(getContext(), "voiceCommandsDejaOffice");
		return false;
	}
	
	protected boolean isPermissionEnabled(String sPermission)
	{
        PackageManager pm = getPackageManager();
        // A result of 0 is PackageManager.PERMISSION_GRANTED. Any other result counts as not
        // granted.
        if (pm.checkPermission(sPermission, getPackageName()) != 0)
        	return false;
		
		return true;
	}
	
	/** Returns true if the command was processed
	 */
	protected boolean onSpeechResults(String sSpeechResults)
	{
		boolean bProcessed = false;
		
		if (SpeechRecognition.m_cVoiceHelper != null) 
		{	// See if its a simple command that we can handle locally
			VoiceCommand cCommand = VoiceCommand.parse(sSpeechResults);
			if (cCommand != null)
				bProcessed = processVoiceCommand(cCommand);
			
			// Commands this activity handles itself take priority. The shared voice helper is
			// tried only when the local handler declines.
			if (cCommand != null && !bProcessed)
				bProcessed = SpeechRecognition.m_cVoiceHelper.processCommand(cCommand);

			if (bProcessed)
			{
				Log.d(TAG, "onSpeechResults() processCommand(" + sSpeechResults + ") successful");
				
				// cCommand is non-null here because bProcessed can only become true after a
				// successful parse.
				if (cCommand.getAction() == 1)
					onRecordAdded(cCommand.getType());
			}
			else
				Log.d(TAG, "onSpeechResults() processCommand(" + sSpeechResults + ") failed");
		}
		else
			Log.d(TAG, "onSpeechResults() ignoring, voice helper not allocated");

		return bProcessed;
	}
	
	protected void checkAndLaunchSpeechRecognition()
	{
		if (useSpeechRecognition())
		{
			showProgress(false);
			
			// Create a listener for this activity
			SpeechRecognition.SpeechRecognitionListener cListener = new SpeechRecognition.SpeechRecognitionListener(getContext())
			{
				@Override
				public void onVoiceResults(ArrayList<String> cVoiceResults, float[] fConfidenceScores, 
											boolean bFinal, String sSpeechResults, long lSpeechPoints)
				{
					super.onVoiceResults(cVoiceResults, fConfidenceScores, bFinal, sSpeechResults, lSpeechPoints);
					
					if (bFinal)
					{
						// Only the first result is used, both for final and for partial results.
						if (cVoiceResults != null && cVoiceResults.size() > 0)
							BaseActivity.this.onSpeechResults(cVoiceResults.get(0));
					}
					else
					{
						if (cVoiceResults != null && cVoiceResults.size() > 0)
							BaseActivity.this.onPartialSpeechResults(cVoiceResults.get(0));
					}
				}
	
				@Override
				public void showProgress(boolean bShowProgress)
				{
					super.showProgress(bShowProgress);
					BaseActivity.this.showProgress(bShowProgress);
				}
				
				@Override
				public void updateSpeechPoints(int iPoints)
				{
					super.updateSpeechPoints(iPoints);
					BaseActivity.this.onSpeechPoints(iPoints);
				}
			};

			// When recognition is not running, any leftover session is closed before a new one
			// starts. When it is running, only the listener is swapped so that results reach this
			// activity.
			if (!SpeechRecognition.isSpeechRecognitionStarted())
			{
				SpeechRecognition.closeSpeechRecognition();
				SpeechRecognition.startSpeechRecognition(getContext(), cListener);
			}
			else
			{
				SpeechRecognition.setSpeechRecognitionListener(cListener);
			}

			// When the system search dialog closes, recognition is set up again for this activity.
			SearchManager cSearchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
			if (cSearchManager != null)
				cSearchManager.setOnDismissListener(new SearchManager.OnDismissListener() 
				{
					public void onDismiss() 
					{
					    Log.d(TAG, "Search completed, restarting speech recognition");

					    checkAndLaunchSpeechRecognition();
					}
				});
		}
		else
		{
			if (SpeechRecognition.isSpeechRecognitionStarted())
				SpeechRecognition.closeSpeechRecognition();
		}
	}
	
	protected void onRecordAdded(int iRecordType)
	{
		if (iRecordType == 2)
			onCalendarRefresh();
	}
	
	/** User tapped on the Listening icon... Change the listening state
	 * 
	 */
	public void onListening()
	{
		setListening(!isListening());
	}
	
	protected void setListening(boolean bListen)
	{
		// When recognition has not started, this does nothing, and the titlebar icon stays as it
		// is.
		if (SpeechRecognition.isSpeechRecognitionStarted())
		{
			if (!bListen)
				SpeechRecognition.pauseSpeechRecognition();
			else
				SpeechRecognition.resumeSpeechRecognition();
		
			updateListeningTitlebarIcon(bListen);
		}
	}
	
	protected void updateListeningTitlebarIcon(boolean bListen)
	{
		// Layouts use either of two spellings for the titlebar ID, so both are tried.
		LinearLayout llTitlebar = (LinearLayout)findViewById(R.id.linearLayoutTitle);
		if (llTitlebar == null)
			llTitlebar = (LinearLayout)findViewById(R.id.LinearLayoutTitle);
		if (llTitlebar != null)
			TitleBarHelper.setListeningIcon(getContext(), llTitlebar, bListen);
	}
	
	protected boolean isListening()
	{
		return (SpeechRecognition.isSpeechRecognitionStarted() && !SpeechRecognition.isSpeechRecognitionPaused());
	}

	//
	// Titlebar
	//
	public void showProgress(boolean bShow)
	{
		showProgress(bShow, 4);
	}
	
	protected void showProgress(boolean bShow, int iProgressType)
	{
		// Layouts use either of two spellings for the titlebar ID, so both are tried. With neither
		// present, the request is only logged.
		LinearLayout llTitlebar = (LinearLayout)findViewById(R.id.linearLayoutTitle);
		if (llTitlebar == null)
			llTitlebar = (LinearLayout)findViewById(R.id.LinearLayoutTitle);
		if (llTitlebar != null)
			TitleBarHelper.showProgress(getContext(), llTitlebar, bShow, iProgressType);
		else
			Log.d(TAG, "showProgress() failed, no layout found");
	}
	

	protected String getCategoryNameBySpecialCode(int iSpecialCode)
	{
		if (App.DB != null)
			return App.DB.getCategoryNameBySpecialCode(iSpecialCode);
		
		return null;
	}
	
	protected boolean isCategoryNameAllCategories(String sCategoryName)
	{
		boolean bAllCategories = false;
		// A null name counts as all categories. Because of that short-circuit, sCategoryName is
		// non-null in the check below.
		if (sCategoryName == null || sCategoryName.equalsIgnoreCase("*") || sCategoryName.equalsIgnoreCase(getString(R.string.all_categories)))
			bAllCategories = true;

		if (!bAllCategories)
		{
			// The database may name the all-categories entry differently from the string resource.
			// A missing database yields null here, and null never matches.
			String sAllCategoriesName = getCategoryNameBySpecialCode(90);
			if (sAllCategoriesName != null && sCategoryName.equalsIgnoreCase(sAllCategoriesName))
				bAllCategories = true;
		}

		return bAllCategories;
	}
	
	protected boolean processVoiceCommand(VoiceCommand cCommand)
	{
		boolean bProcessed = false;
		
		if (cCommand != null)
		{
			if (cCommand.getAction() == 6) 
			{
				// The close command applies when it targets app 0, app 1 or this activity's own
				// voice ID.
				if (cCommand.getApp() == 0 || cCommand.getApp() == 1 || cCommand.getApp() == getVoiceCommandAppID())
				{
					onVoiceCommandClose();
					bProcessed = true;
				}
			}
		}
		
		return bProcessed;
	}
	
	protected void onVoiceCommandClose()
	{
		finish();
	}
	
	@Override
	public void onWindowFocusChanged(boolean bHasFocus)
	{
		super.onWindowFocusChanged(bHasFocus);
	}

	// 
	// Multi-select category filter
	//

	protected boolean isCategoryFilterMultiSelect()
	{
		return (App.getPrefLong(getContext(), "categoryFilterMultiSelect") == 1) ? true : false;
	}

	//
	// Google Maps
	//
	
	protected boolean isGooglePlayServicesAvailable()
	{
		return App.isGooglePlayServicesAvailable(getContext());
	}
	
	protected void showMapLocations(ArrayList<PlacesAutocomplete.PlacesEntry> cMapLocations)
	{
		if (isGooglePlayServicesAvailable())
			showMapLocationsWithGooglePlay(cMapLocations);
		else
			showMapLocationsNoGooglePlay(cMapLocations);
	}
	
	protected void showMapLocationsWithGooglePlay(ArrayList<PlacesAutocomplete.PlacesEntry> cMapLocations)
	{
		Intent intent = new Intent(getContext(), GoogleMapActivity.class);
		Bundle bundle = new Bundle();
		
		Log.d(TAG, "showMapLocationsWithGooglePlay()");

		if (cMapLocations == null || cMapLocations.size() == 0)
		{
			Log.d(TAG, "showMapLocationsWithGooglePlay() skipping display, no records in list");
			
			return;
		}
		
		Iterator<PlacesAutocomplete.PlacesEntry> iterator = cMapLocations.iterator();
		PlacesAutocomplete.PlacesEntry address;
		while (iterator.hasNext())
		{
			address = iterator.next();
			// An entry whose latitude and longitude are both 0 is treated as having no coordinates
			// and is skipped. If every entry is skipped, the map still opens with an empty bundle.
			if (address.DetailLatitude != 0 || address.DetailLongitude != 0)
				GoogleMapActivity.addLocationToBundle(
					bundle, address.DetailLatitude, address.DetailLongitude, address.DetailName, 
					address.DetailFormattedAddress, address.MapColorHue, address.DetailCompany, 
					address.DetailPhoneNumber, address.DetailPhoneNumberLabel);
		}
		
		intent.putExtra(GoogleMapActivity.EXTRA_LOCATIONS, bundle);
				
		startActivity(intent);
	}
	
	protected void showMapLocationsNoGooglePlay(final ArrayList<PlacesAutocomplete.PlacesEntry> arrayPlaces)
	{
		int iWidth = 0;
		int iHeight = 0;
		int iScale = 1;
		DisplayMetrics dMetrics = App.getDisplayMetrics(getContext());

		Log.d(TAG, "showMapLocationsNoGooglePlay()");

		if (arrayPlaces == null || arrayPlaces.size() == 0)
		{
			Log.d(TAG, "showMapLocationsNoGooglePlay() skipping display, no records in list");
			
			return;
		}
		
		// On dense screens half the pixel size is requested, with scale 2. For example, 1080x1920
		// at density 3.0 asks for 540x960 at scale 2.
		if (dMetrics.density >= 1.5)
			iScale = 2;
		
		iHeight = dMetrics.heightPixels / iScale;
		iWidth = dMetrics.widthPixels / iScale;
		
		if (arrayPlaces != null && arrayPlaces.size() > 0)
		{
			showGenericProgress(getString(com.zaldanix.clusbsync.R.string.retrieving_data), -1);
			PlacesAutocomplete.getMap(arrayPlaces, iWidth, iHeight, iScale, 0, new Inet.InetCallback() 
	        {
				@Override
				public void onComplete(final byte[] cbData) 
				{
					// The map callback may arrive off the UI thread, so the result is posted to
					// m_handler. m_handler must already be non-null when this runs.
					BaseActivity.this.m_handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							if (cbData != null)
								Log.d(BaseActivity.this.TAG, "getMap() retrieved " + cbData.length + " bytes");
							else
								Log.d(BaseActivity.this.TAG, "getMap() failed");
							
							BaseActivity.this.dismissGenericProgress();
							
							if (cbData != null)
								BaseActivity.this.showImageActivity(cbData, BaseActivity.this.getImageLabelsFromPlacesEntries(arrayPlaces));
							else
								DejaLink.toastMessage(BaseActivity.this.getContext(), BaseActivity.this.getString(R.string.failed_to_retrieve_map));
							
							// Usage is updated whether the map download succeeded or failed.
							BaseActivity.this.updatePlacesAPIUsage();
						}
					});
				}
			});
		}
	}
	
	private JSONArray getImageLabelsFromPlacesEntries(final ArrayList<PlacesAutocomplete.PlacesEntry> arrayPlaces)
	{
		if (arrayPlaces == null || arrayPlaces.size() == 0)
			return null;
		
		JSONArray jsonLabels = new JSONArray();
		// One label is added per entry, in list order, including entries that have no coordinates.
		for (PlacesAutocomplete.PlacesEntry entry : arrayPlaces) 
		{
			jsonLabels.put(ImageActivity.createLabel(entry.MapLabel, entry.DetailName, 
					PlacesAutocomplete.PlacesEntry.getColorRGB(entry.MapColor)));
		}
		
		return jsonLabels;
	}
	
	public interface CheckAndPromptForLocationFillCallback
	{
		/** Fill out the location information.
		 */
		public void fillLocationInfo(FillLocationCallback callback);
		
		/** Show the map for the given record and location
		 */
		public void onShowMap(long lRecordID, GpsHelper.GpsLocation location);
		
		public boolean useSourceLocationPrompt();
		
		/** Return the number of cursors available through getCursor().
		 */
		public int getCursorCount();
		
		/** Return a cursor to the records we want to fill out addresses on.
		 */
		public Cursor getCursor(int iIndex);
		
		public ArrayList<GenericOptionList.GenericOption> getOptions();
	}
	
	protected boolean checkAndPromptForLocationInfo(final CheckAndPromptForLocationFillCallback callback)
	{
		
		if (callback == null)
			return false;
		
		// The Places quota is checked first, so no GPS or cursor work happens once the quota is
		// used up.
		if (!PlacesAutocomplete.checkPlacesAPIQuota(getContext(), true))
			return false;
		
		LocationManager cLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		GpsHelper.GpsLocation cLocation = GpsHelper.getCurrentLocation(getContext());
		if (cLocationManager != null && cLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			if (cLocation != null) 
			{	// Count the records that need location info
				int iRecords = 0;
				int iCursorCount = callback.getCursorCount();
				
				for (int i=0; i<iCursorCount; i++)
				{
					Cursor c = callback.getCursor(i);
					if (c != null)
					{
						iRecords = c.getCount();
						// Each cursor from the callback is closed here after its count is read.
						// Callers must not reuse it.
						c.close();
					}
				}
				
				// This returns true whenever records exist, even if the activity is finishing and
				// no dialog is shown. With zero records it goes straight to the nearby-location
				// chooser and returns false.
				if (iRecords > 0)
				{
					if (!isFinishing())
					{
				        AlertDialog.Builder builderAlert = new AlertDialog.Builder(getContext());
				        builderAlert.setTitle(R.string.app_name);
				        builderAlert.setMessage(Utility.getString(getString(R.string.prompt_for_location_retrieval_records), 
				        		Integer.toString(iRecords)));
				        builderAlert.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() 
				        {
						    public void onClick(DialogInterface dialog, int which) 
						    {
						    	startFillLocationInfo(callback);
						    }
				        });

				    	builderAlert.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() 
				    	{
						    public void onClick(DialogInterface dialog, int which) 
						    {
						    	showChooseMapNearbyLocation(callback);
						    }
						});
				    	
				        builderAlert.show();
					}
					
					return true;
				}
		    	else
		    		showChooseMapNearbyLocation(callback);
			}
			else
			{
				Log.d(TAG, "checkAndPromptForLocationInfo() current GPS location is unknown");
				if (!isFinishing())
					Toast.makeText(getContext(), getString(R.string.error_current_gps_location_unknown), Toast.LENGTH_LONG).show();
				return false;
			}
		}
		else
		{
			Log.d(TAG, "checkAndPromptForLocationInfo() failed, GPS is disabled");
	        if (!isFinishing())
	        {
				AlertDialog.Builder builderGPS = new AlertDialog.Builder(getContext());
				builderGPS.setTitle(R.string.app_name);
	            builderGPS.setMessage(R.string.error_gps_disabled);
	            builderGPS.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
	            {
					public void onClick(DialogInterface dialog, int which) 
					{
	   	                Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	                    startActivity(i);
					}
				});
	            // A null listener means Cancel only dismisses the dialog.
	            builderGPS.setNegativeButton(R.string.Cancel, null);
				builderGPS.show();
	        }
		}
		
		return false;
	}
	
	public interface TimeZoneSelectionDialogCallback {
		public void onSelected(TimeZone timeZone); // will be null if canceled
	}
	
	protected void onSearchForMissingAddresses() {
		App.DB.clearInvalidAddressLongLat();
	}
	
	public interface FillLocationCallback {
		public void onComplete(boolean bConnect);
		public boolean onProgress(int iOnRecord, int iMaxRecords); // return true to continue, false to cancel
	}
	
	/**
	 * Option IDs: 0 uses the current location, 1 prompts for a place, 2 searches for missing
	 * addresses. Option 2 is offered only when the subclass supports it.
	 */
	private void showChooseMapNearbyLocation(final CheckAndPromptForLocationFillCallback callback) {
		ArrayList<GenericOption> options = new ArrayList<GenericOption>();
		options.add(new GenericOption(0L, getString(R.string.current_location)));
		options.add(new GenericOption(1L, getString(R.string.specify_location)));
		if (isSearchForMissingAddressesSupported())
			options.add(new GenericOption(2L, getString(R.string.search_for_missing_addresses)));
		
		showGenericSelection(options, -1, false, new SelectionDlgCallback() {
			public void onResult(ArrayList<Object> selectedOptions, boolean[] selectedFlags, int addNewItemCommandID) {
				if (selectedOptions != null && selectedOptions.size() > 0) {
					GenericOption option = (GenericOption) selectedOptions.get(0);
					if (option != null) {
						if (option.m_lID == 1)
							showSpecifyLocationForMapNearby(callback);
						else if (option.m_lID == 0)
							showDialogOnShowMapOptions(callback, null);
						else if (option.m_lID==2)
							onSearchForMissingAddresses();
					}
				}
			}
			public void onCancel() {
				
			}
		}, getString(R.string.map_nearby_to_location));
	}
	
	private void showSpecifyLocationForMapNearby(final CheckAndPromptForLocationFillCallback callback) {
		// When the callback does not want a source location, the text prompt is skipped and the
		// current location is used.
		if (!callback.useSourceLocationPrompt()) {
			showDialogOnShowMapOptions(callback, null);
			return;
		}
		
		ArrayList<GenericOptionList.GenericOption> list = new ArrayList<GenericOptionList.GenericOption>();
		
		String[] countries = Locale.getISOCountries();
		String countryCode = App.getCountryCode();
		GenericOptionList.GenericOption optionSelected = null;
		
		for (String country : countries) {
			Locale locale = new Locale("", country );
			GenericOptionList.GenericOption optionToAdd = new GenericOptionList.GenericOption(country, locale.getDisplayCountry());
			// Preselects the device's country code, ignoring case. If there is no match, nothing
			// is preselected.
			if (country!=null && countryCode!=null && country.equalsIgnoreCase(countryCode))
				optionSelected = optionToAdd;
			list.add(optionToAdd);
		}
		
		
		// Sorted by display name rather than ISO code, so the order follows the current locale.
		Collections.sort(list, new Comparator<GenericOptionList.GenericOption>() {
	        public int compare(GenericOptionList.GenericOption option1, GenericOptionList.GenericOption option2) {
	            return option1.m_sLabel.compareToIgnoreCase(option2.m_sLabel);
	        }
	    });
		
		// The listener's optionSelected parameter hides the local preselected country. The lookup
		// uses the country chosen in the dialog. An empty answer skips the lookup and continues
		// with no source location.
		showTextInputDialog(getString(R.string.app_name), getString(R.string.specify_location_prompt), null, null, new TextInputDialog.OnTextInputListener() {
    		public void onResult(String sResult, boolean bCanceled, final GenericOptionList.GenericOption optionSelected) {
    			if (sResult == null || sResult.length() <= 0) {
    				showDialogOnShowMapOptions(callback, null);
    				return;
    			} else {
    				// The place lookup runs on a new thread. The result is posted back through
    				// m_handler, so m_handler must already exist when this dialog returns.
    				new Thread(new Runnable() {
    					public void run() {
			    			PlacesEntry placeToFind = new PlacesEntry();
			    			placeToFind.DetailFormattedAddress = sResult;
			    			if (optionSelected != null)
			    				placeToFind.DetailCountry = optionSelected.m_sID;
			    			ArrayList<PlacesEntry> arGoogleResults = PlacesAutocomplete.getAutocomplete(getContext(), placeToFind);
			    			GpsLocation gpsCurrent = null;
			    			if (arGoogleResults != null && arGoogleResults.size() > 0) {
			    				// go get the GPS location
			    				arGoogleResults.get(0).getDetails(getContext(), 1);
			    				gpsCurrent = new GpsLocation(arGoogleResults.get(0).DetailLongitude, arGoogleResults.get(0).DetailLatitude);
			    			}
			    			
			    			// Recorded on every lookup, including ones that found nothing.
			    			updatePlacesAPIUsage();
			    			
					        final GpsLocation location = gpsCurrent;
			    			m_handler.post(new Runnable() {
			    				public void run() {
			    					// A failed lookup is only logged. The options dialog still
			    					// opens with a null location, which is the same path as
			    					// picking the current location.
			    					if (location == null) {
			    			    		Log.d(TAG, "showSpecifyLocationForMapNearby() failed to find GPS of location: " + sResult);
			    			    	}
			    			    	showDialogOnShowMapOptions(callback, location);
			    				}
			    			});
    					}
    				}).start();
    			}
    		}
    	}, getString(R.string.label_contact_address_country), list, optionSelected);
	}
	

	/**
	 * With no options from the callback, onShowMap gets ID 0. A null source location means the
	 * current location.
	 */
	private void showDialogOnShowMapOptions(final CheckAndPromptForLocationFillCallback callback, final GpsLocation sourceLocation) {
		if (callback==null)
			return;
		
		ArrayList<GenericOptionList.GenericOption> options = null;
		if (callback!=null)
			options = callback.getOptions();
		
		if (options!=null && options.size()>0)
			showGenericSelection(options, null, false, new SelectionDlgCallback() {
				public void onResult(ArrayList<Object> selectedOptions, boolean[] selectedFlags, int addNewItemCommandID) {
					if (selectedOptions != null && selectedOptions.size() > 0) {
						GenericOption option = (GenericOption) selectedOptions.get(0);
						if (callback!=null)
							callback.onShowMap(option.m_lID, sourceLocation);
					}
				}
				public void onCancel() {
					
				}
			});
		else if (callback!=null)
			callback.onShowMap(0, sourceLocation);
	}
	
	
	private void startFillLocationInfo(final CheckAndPromptForLocationFillCallback callback) {
		if (callback==null)
			return;
		
		class MyFillLocationCallback implements FillLocationCallback {
			public boolean m_bContinue=true;
			public int m_iLastPercent=0;

			public boolean onProgress(int iOnRecord, int iMaxRecords) {
				final int iPercent;
				// Integer percent, for example record 37 of 150 gives 3700/150 = 24. With no
				// records the percent stays 0 rather than dividing by zero.
				if (iMaxRecords>0)
					iPercent = (iOnRecord*100)/iMaxRecords;
				else
					iPercent = 0;
				final int iOnRecordFinal = iOnRecord;
				final int iMaxRecordsFinal = iMaxRecords;
				runOnUiThread(new Runnable() {
					public void run() {
						String sMessage = Utility.getString(getString(R.string.retrieving_record_locations), Integer.toString(iOnRecordFinal), Integer.toString(iMaxRecordsFinal)) + "\n\n" + getString(R.string.open_maps_search_slow);
						updateGenericProgress(sMessage, iPercent);
					}
				});
				// The last percent is kept so the cancel message can redraw the bar at the same
				// position.
				m_iLastPercent = iPercent;
				// Returning false asks fillLocationInfo to stop. The flag is set by the progress
				// dialog's cancel button.
				return m_bContinue;
			}
			
			public void onComplete(boolean bResums) {
				dismissGenericProgress();
				Log.d(TAG, "startFillLocationInfo() onComplete(" + bResums + ")");
				// After filling finishes or is canceled, the flow returns to the source location
				// prompt.
				runOnUiThread(new Runnable() {
					public void run() {
						showSpecifyLocationForMapNearby(callback);
					}
				});
			}
		}		
		final MyFillLocationCallback fillLocationCallback = new MyFillLocationCallback();
		
		// add progress bar
		showGenericProgress(getString(R.string.retrieving_data), 0, new ProgressCancelCallback() {
			public void onCancel() {
				Log.d(TAG, "startFillLocationInfo() Canceling...");
				fillLocationCallback.m_bContinue=false;
			   	runOnUiThread(new Runnable() {
			   		public void run() {
			   			updateGenericProgress(getString(R.string.canceling), fillLocationCallback.m_iLastPercent);
			   		}
			   	});
			}
		});
		

		// fillLocationInfo runs on this worker thread, so its progress and completion callbacks
		// arrive off the UI thread. That is why they post their UI work with runOnUiThread.
		Thread thread = new Thread()
		{
			public void run() 
			{
				if (callback!=null)
					callback.fillLocationInfo(fillLocationCallback);
			}
		};
		thread.start();
	}
	
	/**
	 * Bring up a dialog box to allow the user to set a time zone
	 */
	protected void showTimeZoneSelectionDialog(String timeZoneToSelect, final TimeZoneSelectionDialogCallback callback) {
		Log.d(TAG, "showTimeZoneSelectionDialog()");
		
		// Nothing is shown while the activity is finishing, and the callback is never called in
		// that case.
		if (isFinishing()) {
			Log.d(TAG, "showTimeZoneSelectionDialog() failed, isFinishing() is true");
			return;
		}
		
		DialogTimeZoneSelection dialog = new DialogTimeZoneSelection(getContext());
		// An empty or null ID falls back to the device's default time zone.
		if (timeZoneToSelect != null && timeZoneToSelect.length() != 0)
			dialog.setTimeZone(timeZoneToSelect);
		else
			dialog.setTimeZone(TimeZone.getDefault().getID());
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface arg0) {
				if (callback != null) {
					DialogTimeZoneSelection dialog = (DialogTimeZoneSelection)arg0;
					if (dialog.getResult() == true) {
						String timezone = dialog.getTimeZone();
						// Cancel and an empty result both give null. An unknown ID becomes GMT
						// through TimeZone.getTimeZone.
						if (timezone != null && timezone.length() != 0)
			 				callback.onSelected(TimeZone.getTimeZone(timezone));
			 			else
			 				callback.onSelected(null);
					} else {
						callback.onSelected(null);
					}
				}
			}
		});
		dialog.show();
	}
	
	/**
	 * Check to see if the IP address currently set for Wifi Sync is a different address then what is currently set in the prefs. If
	 * it is and the sync type is wifi sync we need to update the check IP service.
	 * The check runs at most once every 15 minutes.
	 */
	protected void verifyWifiSyncIP() {
		long lCurrentTime = System.currentTimeMillis();
		// The throttle is static, so every activity shares one 15-minute window (1000*60*15 =
		// 900000 ms). It starts at 0, so the first call after process start always checks. The
		// next check time moves forward before the sync type is read, so a call made while the
		// sync type isn't 3 still delays the next check by 15 minutes.
		if (nextVerifyWifiSyncIPCheck <= lCurrentTime) {
			nextVerifyWifiSyncIPCheck = lCurrentTime + 1000*60*15;

			// Only sync type 3 triggers the IP comparison. The preference defaults to 8.
			if (App.getPrefLong(getContext(), "syncType", 8L) == 3L) {
				if (WifiSync.isWifiIPDifferent(getContext()) == true) {
					Log.d(TAG, "Wifi IP address changed, sending verifyip broadcast");
					WifiSync.sendBroadcastVerifyIP(getContext());
				}
			}
		}
	}
	
	/**
	 * Update the font size of the given view, this supports any view derived from a text view
	 * @param view The text view to update
	 */
	protected void updateNoteFontSize(View view) {
		try {
			// Views that are not TextViews are ignored. Any exception below is logged and
			// swallowed.
			if (view == null || (view instanceof TextView) == false)
				return;
			Utility.changeViewAppearance(getContext(), view,
					getViewStyle(), getViewStyleBold(),
					null, getViewStyleLarge(), getViewStyleSmall(),
					getViewStyleLargeBold(), getViewStyleSmallBold(),
					getViewStyleVerySmall(), getViewStyleVerySmallBold(),
					getViewStyleMedium(), getViewStyleMediumBold());
			if (App.getPrefLong(getContext(), "noteMonospaceFont") == 1) {
				Typeface typeFace = getFont(getContext(), 2, false);
				((TextView)view).setTypeface(typeFace, Typeface.NORMAL);
				
				if ((view instanceof EditText) == true) {
					// A 3 dp padding, for example density 2.0 gives 6 px, on a transparent
					// background replaces the default EditText background.
					int iPaddingAmount = (int)(App.getDisplayMetrics(getContext()).density * 3.0);
					ShapeDrawable shape = new ShapeDrawable(new RectShape());
					shape.setPadding(iPaddingAmount, iPaddingAmount, iPaddingAmount, iPaddingAmount);
					shape.getPaint().setColor(Color.argb(0, 0, 0, 0));
					
					((EditText)view).setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
					((EditText)view).setBackgroundDrawable(shape);
				}

			}
		} catch (Exception ex) {
			Log.e(TAG, "updateNoteFontSize()", ex);
		}
	}
	
	protected int calculateThemeID() 
	{		
		// The card theme, when used, is derived from the base theme ID rather than replacing the
		// lookup.
		int iThemeID = App.loadTheme(getContext(), m_cThemeClass, m_iThemeMiscFlag);
		
		if (useCardTheme())
			iThemeID = getCardTheme(iThemeID);
		
		return iThemeID;
	}
	
	/**
	 * Send an email to the given contact id, opens dialog prompts if there are multiple emails
	 */
	protected void onSendEmailToContact(long lID) 
    {
    	ArrayList<GenericOption> options = new ArrayList<GenericOption>();
    	GenericOption option;
    	String emailTo = null;
    	String sPlusEmailsTo = null;
    	String emailFieldName;
    	String email;
    	Cursor cursor;
    	
    	Log.d(TAG, "onSendEmailToContact()");
    	
    	// get the contact information
    	if (App.DB != null) {
    		cursor = App.DB.getContact(lID);
    		if (cursor != null) {
    			if (cursor.moveToFirst() == true) {
		    		// build a list of emails to send to
		    		for (int iIndex = 1; iIndex <= 3; iIndex++) {
		    			email = cursor.getString(ClxContacts.Fields.getEmailValueCol(iIndex));
		    			if (email != null && email.length() > 0) {
		    				emailFieldName = getString(R.string.label_contact_email);
		    				option = new GenericOption(iIndex, emailFieldName);
		    				option.m_sSelection = email;
		    				option.m_iIconID = R.drawable.menu_email;
			    			options.add(option);
		    			}
		    		}
		    		
		    		// Used only when the contact has no email of its own. Column 134 is split on
		    		// ';' and each part is parsed as a contact ID. Column 167 supplies extra
		    		// addresses.
		    		emailTo = cursor.getString(134);
		    		sPlusEmailsTo = cursor.getString(167);
    			}
	    		
	    		// Closed whether or not the cursor had a row.
	    		cursor.close();
    		}
    	}
    	
    	// One address is sent at once without a dialog. Several addresses open a picker.
    	if (options.size() == 1) {
	    	Intent intent = new Intent(Intent.ACTION_SEND);
	    	intent.putExtra(Intent.EXTRA_EMAIL, new String[] {options.get(0).m_sSelection});
	    	intent.setType("text/csv");
	    	startActivity(intent);
    	} else if (options.size() > 1) {
    		showGenericSelection(options, 0, false, new SelectionDlgCallback() {
	    			public void onResult(ArrayList<Object> selectedOptions, boolean[] selectedFlags, int addNewItemCommandID) {
	    				if (selectedOptions == null || selectedOptions.size() < 1)
	    					return;
	    				
	    				GenericOption firtOption = (GenericOption)selectedOptions.get(0);
	    				if (firtOption != null) {
					    	Intent intent = new Intent(Intent.ACTION_SEND);
					    	intent.putExtra(Intent.EXTRA_EMAIL, new String[] {firtOption.m_sSelection});
					    	intent.setType("text/csv");
			    			startActivity(intent);
	    				}
	    			}
	    			
	    			public void onCancel() {
	    				
	    			}
	    		});
    	} else if (options.size() == 0 && emailTo != null && emailTo.length() > 0) {
    		this.onEmailMultipleContacts(Utility.splitString(emailTo, ";"), Utility.splitString(sPlusEmailsTo, ";"));
    	}
    }
    
    protected void onEmailMultipleContacts(Long[] alContactIDs) 
    {
    	if (alContactIDs == null || alContactIDs.length == 0)
    		return;
    	
    	long[] alContacts = new long[alContactIDs.length];
    	for (int iIndex= 0; iIndex < alContactIDs.length; iIndex++)
    		alContacts[iIndex] = alContactIDs[iIndex];
    	onEmailMultipleContacts(alContacts, null);
    }
    
    /**
     * Send an email to a list of contacts defined by their ids, also supports the 
     * email:to and plusemail:to fields as well
     */
    protected void onEmailMultipleContacts(String[] sContactIDs, String[] sExtraAddresses) 
    {
    	if (sContactIDs == null || sContactIDs.length == 0)
    		return;
    	
    	long[] alContacts = new long[sContactIDs.length];
    	for (int iIndex= 0; iIndex < sContactIDs.length; iIndex++)
    		alContacts[iIndex] = Long.parseLong(sContactIDs[iIndex]);
    	onEmailMultipleContacts(alContacts, sExtraAddresses);
    }
    
    /**
     * Each contact contributes at most one address, the first non-empty one of slots 1 to 3.
     * Contact addresses are not checked against each other. Extra addresses are skipped when they
     * match an address already added, ignoring case.
     */
    protected void onEmailMultipleContacts(long alContactIDs[], String[] sExtraAddresses) 
    {
    	if (App.DB == null || alContactIDs == null || alContactIDs.length == 0)
    		return;
    	
    	Cursor cursor;
    	HashMap<String, Boolean> hmAlreadyAdded = new HashMap<String, Boolean>();
    	ArrayList<String> alEmails = new ArrayList<String>();
    	String sEmail;
    	
		for (long lID : alContactIDs) {
			cursor = App.DB.getContact(lID);
			if (cursor != null) {
				if (cursor.moveToFirst() == true) {
					for (int iIndex = 1; iIndex <= 3; iIndex++) {
						sEmail = cursor.getString(ClxContacts.Fields.getEmailValueCol(iIndex));
						if (sEmail != null && sEmail.length() > 0) {
							alEmails.add(sEmail);
							hmAlreadyAdded.put(sEmail.toUpperCase(), true);
							break;
						}
					}
				}
				
				cursor.close();
			}
		}

		// add the email:to addresses
		if (sExtraAddresses != null) {
			for (String sExtraEmail : sExtraAddresses) {
				if (hmAlreadyAdded.containsKey(sExtraEmail.toUpperCase()) == false) {
					alEmails.add(sExtraEmail);
					hmAlreadyAdded.put(sExtraEmail.toUpperCase(), true);
				}
			}
		}
		
    	// do we have any addresses to send to
		if (alEmails.size() > 0) {
	    	Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_EMAIL, alEmails.toArray(new String[alEmails.size()]));
	    	
	    	intent.setType("text/csv");
	    	startActivity(intent);
		}
    }
	
    
    /**
     * Send an sms to the given contact id, opens dialog prompts if there are multiple sms
     */
    protected void onSendSMSToContact(long lID) 
    {
    	ArrayList<GenericOption> options = new ArrayList<GenericOption>();
    	GenericOption option;
    	String phoneTo = null;
    	int phoneLabel;
    	String phone;
    	String phoneCustomLabel;
    	String phoneLabelText;
    	Cursor cursor;
    	
    	Log.d(TAG, "onSendSMSToContact()");
    	
    	// get the contact information
    	if (App.DB != null) {
    		cursor = App.DB.getContact(lID);
    		if (cursor != null) {
    			if (cursor.moveToFirst() == true) {
		    		// build a list of phone numbers to send to
		    		for (int iIndex = 1; iIndex <= 10; iIndex++) {
		    			phone = cursor.getString(ClxContacts.Fields.getPhoneValueCol(iIndex));
		    			phoneLabel = cursor.getInt(ClxContacts.Fields.getPhoneLabelCol(iIndex));
		    			phoneCustomLabel = cursor.getString(ClxContacts.Fields.getPhoneCustomLabelCol(iIndex));
		    			if (phone != null && phone.length() > 0) {
		    				phoneLabelText = ContactViewActivity.getPhoneLabel(phoneLabel, phoneCustomLabel, getContext());
		    				option = new GenericOption(iIndex, phoneLabelText);
		    				option.m_sSelection = phone;
		    				option.m_iIconID = R.drawable.contact_sms;
			    			options.add(option);
		    			}
		    		}
		    		
		    		// Same fallback as email: column 134 is split on ';' into contact IDs when the
		    		// contact has no phone of its own.
		    		phoneTo = cursor.getString(134);
    			}
	    		
	    		cursor.close();
    		}
    	}
    	
    	if (options.size() == 1) {
    		DejaLink.launchSMS(getContext(), options.get(0).m_sSelection);
    	} else if (options.size() > 1) {
    		showGenericSelection(options, 0, false, new SelectionDlgCallback() {
    			public void onResult(ArrayList<Object> selectedOptions, boolean[] selectedFlags, int addNewItemCommandID) {
    				if (selectedOptions == null || selectedOptions.size() < 1)
    					return;
    				
    				GenericOption firtOption = (GenericOption)selectedOptions.get(0);
    				if (firtOption != null) {
    					DejaLink.launchSMS(getContext(), firtOption.m_sSelection);
    				}
    			}
    			
    			public void onCancel() {
    				
    			}
    		});
    	} else if (options.size() == 0 && phoneTo != null && phoneTo.length() > 0) {
    			onSMSMultipleContacts(Utility.splitString(phoneTo, ";"));
    	}
    }
    
    protected void onSMSMultipleContacts(Long[] alContactIDs) 
    {
    	if (alContactIDs == null || alContactIDs.length == 0)
    		return;
    	
    	long[] alContacts = new long[alContactIDs.length];
    	for (int iIndex= 0; iIndex < alContactIDs.length; iIndex++)
    		alContacts[iIndex] = alContactIDs[iIndex];
    	onSMSMultipleContacts(alContacts);
    }
    
    /**
     * Send an sms to a list of contacts defined by their ids
     */
    protected void onSMSMultipleContacts(String[] sContactIDs) 
    {
    	if (sContactIDs == null || sContactIDs.length == 0)
    		return;
    	
    	long[] alContacts = new long[sContactIDs.length];
    	for (int iIndex= 0; iIndex < sContactIDs.length; iIndex++)
    		alContacts[iIndex] = Long.parseLong(sContactIDs[iIndex]);
    	onSMSMultipleContacts(alContacts);
    }
    
    /**
     * Each contact contributes at most one number, and contacts with no phone add nothing. All
     * numbers go to a single launchSMS call joined with ';'.
     */
    protected void onSMSMultipleContacts(long[] alContactIDs) 
    {
    	if (App.DB == null || alContactIDs == null || alContactIDs.length == 0)
    		return;
    	
    	Cursor cursor;
    	ArrayList<String> alPhoneNumbers = new ArrayList<String>();
    	String sFirstPhone;
    	String sPhone;
    	String sPhoneToUse;
    	int iPhoneLabel;
    	
		for (long lID : alContactIDs) {
			cursor = App.DB.getContact(lID);
			if (cursor != null) {
				if (cursor.moveToFirst() == true) {
					sFirstPhone = null;
					sPhoneToUse = null;
					// prefer the first phone with label type 2, else the first phone found
					for (int iIndex = 1; iIndex <= 10; iIndex++) {
						sPhone = cursor.getString(ClxContacts.Fields.getPhoneValueCol(iIndex));
						if (sPhone == null || sPhone.length() <= 0)
							continue;
						
						iPhoneLabel = cursor.getInt(ClxContacts.Fields.getPhoneLabelCol(iIndex));
						if (cursor.getInt(ClxContacts.Fields.getPhoneLabelCol(iIndex)) == 2 && sPhone != null && sPhone.length() > 0) {
							sPhoneToUse = sPhone;
							break;
						}
						
						if (sFirstPhone == null && sPhone != null && sPhone.length() > 0)
							sFirstPhone = sPhone;
					}
					if (sPhoneToUse != null && sPhoneToUse.length() > 0)
						alPhoneNumbers.add(sPhoneToUse);
					else if (sFirstPhone != null && sFirstPhone.length() > 0)
						alPhoneNumbers.add(sFirstPhone);
				}
				
				cursor.close();
			}
		}

    	// do we have any addresses to send to
    	if (alPhoneNumbers.size() > 0)
    		DejaLink.launchSMS(getContext(), Utility.ArrayListToString(alPhoneNumbers, ";"));
    }
    
    protected void fillCategoryLineView(CategoryLineView view, String sCategories) {
    	view.clearColors();
    	ArrayList<String> alCategories = Utility.splitStringArrayList(sCategories, ";");
    	for (String category : alCategories)
    		view.addColor(getCategoryColor(category));
    	// With no categories, one color for the empty category is added, so the view is never left
    	// without a color.
    	if (alCategories.size() == 0)
    		view.addColor(getCategoryColor(""));
    }
	

	
	/**
	 * Called to toggle the multi-select state.
	 * @param bEnable
	 */
	public void enableMultiSelectMode(boolean bEnable)
	{
		// Passing the current state does nothing, so no redraw happens.
		if(m_bMultiSelectMode != bEnable)
		{
			m_bMultiSelectMode = bEnable;
			redrawListView();
			
			if(!bEnable)
			{
				// Leaving multi-select mode discards the selection, so enabling it again starts
				// with nothing selected.
				m_mapListSelected = null;
				// The filter is hidden on leaving only when the subclass does not ask to keep it
				// visible.
				if(!shouldKeepFilterVisible() && isFilterVisible())
					showFilter(false);
			}
		}
	}
	
	/**
	 * @return true if multi-select mode is currently engaged.
	 */
	public boolean isMultiSelectMode()
	{
		return m_bMultiSelectMode;
	}
	
	/**
	 * Get the ID of a list multi-select item from it's position (row and group).
	 * @param groupPosition position of the group in the list.
	 * @param childPosition position of the item in the list.
	 * @return the ID of the list multi-select item.
	 */
	protected Object getMultiSelectPosition(int groupPosition, int childPosition)
	{
		Object oId = null;
		
		if(getExpandableListAdapter() instanceof SimpleCursorTreeAdapter)
		{
			SimpleCursorTreeAdapter adapter = (SimpleCursorTreeAdapter)getExpandableListAdapter();
			if(adapter != null)
			{
				Cursor cursor = adapter.getChild(groupPosition, childPosition);
				oId = getMultiSelectPosition(cursor);
			}
		}
		else
		{
			// Without a cursor tree adapter the key is built from the two positions, for example
			// group 2 and child 5 give "2-5".
			String sId = Integer.toString(groupPosition) + "-" + Integer.toString(childPosition);
			oId = sId;
		}
		
		return oId;
	}
	
	/**
	 * Get the ID of a list multi-select item from it's ID (row and group).
	 * @param groupId ID of the group in the list.
	 * @param childId ID of the item in the list.
	 * @return the ID of the list multi-select item.
	 */
	protected Object getMultiSelectId(int groupId, int childId)
	{
		Object oId = null;
		
		if(getExpandableListAdapter() instanceof SimpleCursorTreeAdapter)
		{
			SimpleCursorTreeAdapter adapter = (SimpleCursorTreeAdapter)getExpandableListAdapter();
			if(adapter != null)
			{
				Cursor cursor = adapter.getChild(groupId, childId);
				oId = getMultiSelectId(cursor);
			}
		}
		else
		{
			String sId = Integer.toString(groupId) + "-" + Integer.toString(childId);
			oId = sId;
		}

		return oId;
	}	
	
	/**
	 * Get the recordID from the cursor position being provided. Usually this is the recordID of a table.
	 * @param cursor
	 * @return Get the recordID from the cursor position being provided
	 */
	protected Object getMultiSelectId(Cursor cursor)
	{
		Object oId = null;
		
		// The base version returns the cursor row position as a string, for example "7", the same
		// value getMultiSelectPosition(Cursor) returns.
		int iCursorPosCurrent = cursor.getPosition();
		String sId = Integer.toString(iCursorPosCurrent);
		oId = sId;

		return oId;
	}
	
	/**
	 * @param cursor
	 * @return get the position in the cursor for item being provided.
	 */
	protected Object getMultiSelectPosition(Cursor cursor)
	{
		Object oId = null;
		
		int iCursorPosCurrent = cursor.getPosition();
		String sId = Integer.toString(iCursorPosCurrent);
		oId = sId;
		
		return oId;
	}
	
	/**
	 * Called to toggle the multi-select state of a child item in an expandable list.
	 * @param groupPosition
	 * @param childPosition
	 * @param id
	 */
	protected void onListItemSelect(int groupPosition, int childPosition, long id)
	{
		if(isMultiSelectMode())
		{
			if(m_mapListSelected == null)
				m_mapListSelected = new HashMap<Object, Object>();
			
			// Selecting an item that is already selected unselects it.
			if(isListItemSelected(groupPosition, childPosition))
				m_mapListSelected.remove(getMultiSelectPosition(groupPosition, childPosition));
			else
				m_mapListSelected.put(getMultiSelectPosition(groupPosition, childPosition), getMultiSelectId(groupPosition, childPosition));
		}
		
		// Unlike the flat list version, this redraw happens even when multi-select mode is off.
		redrawListView();
	}	
	
	/**
	 * Called when a list item is selected.
	 * @param position
	 * @param id
	 */
	protected void onListItemSelect(int position, long id)
	{
		onListItemSelect(position, id, true);
	}
	
	/**
	 * Called to toggle the multi-select state of a row in the listview.
	 * @param position
	 * @param id
	 */
	protected void onListItemSelect(int position, long id, boolean bRedraw)
	{
		if(isMultiSelectMode())
		{
			if(m_mapListSelected == null)
				m_mapListSelected = new HashMap<Object, Object>();
			
			// Flat list selections are keyed by the boxed Integer position and store the row id as
			// the value. Selecting the same position again removes it.
			if(isListItemSelected(position))
				m_mapListSelected.remove(position);
			else
				m_mapListSelected.put(position, id);
			
			// Callers that change many rows can pass false and redraw once at the end.
			if(bRedraw)
				redrawListView();
		}
	}
	
	/**
	 * @param position
	 * @return true if the provided position is selected in multi-select mode, please call enableMultiSelectMode().
	 */
	public boolean isListItemSelected(int position)
	{
		if(m_mapListSelected != null && m_mapListSelected.containsKey(position))
			return true;
		
		return false;
	}

	/**
	 * @param groupPosition
	 * @param childPosition
	 * @return true if the provided item is selected in multi-select mode, please call enableMultiSelectMode().
	 */
	protected boolean isListItemSelected(int groupPosition, int childPosition)
	{
		if(m_mapListSelected != null && m_mapListSelected.containsKey(getMultiSelectPosition(groupPosition, childPosition)))
			return true;
		
		return false;		
	}
	
	/**
	 * @param cursor
	 * @return true if the provided cursor position is selected in multi-select mode, please call enableMultiSelectMode().
	 */
	protected boolean isListItemSelected(Cursor cursor)
	{
		if(m_mapListSelected != null && m_mapListSelected.containsKey(getMultiSelectPosition(cursor)))
			return true;
		
		return false;
	}	
	
	/**
	 * Get the list displayed by this activity and redraw.
	 */
	protected void redrawListView()
	{
		ListAdapter adapter = getListAdapter();
		if(adapter != null)
		{
			// Only these adapter types are notified; any other adapter is not redrawn.
			if(adapter instanceof SimpleCursorAdapter)
				((SimpleCursorAdapter)adapter).notifyDataSetChanged();
			else if(adapter instanceof BaseAdapter)
				((BaseAdapter)adapter).notifyDataSetChanged();
		}
		
		ExpandableListAdapter expandableAdapter = getExpandableListAdapter();
		if(expandableAdapter != null)
		{
			if(expandableAdapter instanceof SimpleCursorTreeAdapter)
				((SimpleCursorTreeAdapter)expandableAdapter).notifyDataSetChanged();
			else if(expandableAdapter instanceof BaseExpandableListAdapter)
				((BaseExpandableListAdapter)expandableAdapter).notifyDataSetChanged();
		}
	}
	
	protected void onMultiSelectMenuOption(long lOptionId, ArrayList<Object> arrayValues)
	{
		// Option 1 deletes; options 2 and 3 both add a category and pass the option through. Any
		// other id is ignored.
		switch((int)lOptionId)
		{
			case 1: // Delete
				onMultiSelectDelete(arrayValues);
				break;
				
			case 2:
				onMultiSelectAddCategory(arrayValues, 2);
				break;

			case 3:
				onMultiSelectAddCategory(arrayValues, 3);
				break;
		}
	}
	
	/**
	 * @return array of all record IDs which are selected.
	 */
	protected ArrayList<Object> getMultiSelectRecordIds()
	{
		// The returned values are the stored ids, in HashMap iteration order rather than the order
		// they were selected. The list is empty, never null, when nothing is selected.
		ArrayList<Object> arrayIds = new ArrayList<Object>();
		
		if(m_mapListSelected != null && m_mapListSelected.size() > 0)
		{
			Object oId;
			
			for (Map.Entry<Object, Object> entry : m_mapListSelected.entrySet()) 
			{
				oId = entry.getValue();
				arrayIds.add(oId);
			}
		}
		
		return arrayIds;
	}
	
	
	/**
	 * Called to display the multi-select menu.
	 */
	protected void showMultiSelectMenu()
	{
		GenericOptionList.GenericOption[] options = getMultiSelectMenuOptions();
		if(options != null && options.length > 0)
		{
			showGenericSelection(options, -1, false, new SelectionDlgCallback()
			{
				@Override
				public void onResult(ArrayList<Object> arraySelected, boolean[] checked, int iCheckboxResourceId)
				{
					// Only the first chosen option is acted on.
					if(arraySelected != null && arraySelected.size() > 0 && arraySelected.get(0) != null)
					{
						GenericOptionList.GenericOption go = (GenericOptionList.GenericOption)arraySelected.get(0);
						if(go != null)
							onMultiSelectMenuOption(go.m_lID, getMultiSelectRecordIds());
					}
				}

				@Override
				public void onCancel()
				{
					// Do nothing
				}
			});
		}
	}
	
	/**
	 * @see TitleBarHelper.TitleBar#onTitleBar(int)
	 */
	@Override
	public boolean onTitleBar(int iButtonID)
	{
		// Button 6 is handled here only in multi-select mode; returning false leaves every other
		// case to the caller.
		if(isMultiSelectMode() && iButtonID == 6)
		{
			showMultiSelectMenu();
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Called to delete the provided record IDs.
	 * @param arrayRecordIds
	 */
	protected void onMultiSelectDelete(final ArrayList<Object> arrayRecordIds)
	{
		Log.d(TAG, "onMultiSelectDelete()");
		
		// Nothing is deleted for an empty or null list. A single record is deleted without
		// confirmation, while several records need the user to confirm.
		if(arrayRecordIds == null || arrayRecordIds.size() == 0)
			return;
		else if(arrayRecordIds.size() == 1)
		{
			// If only one record selected then just delete it
			if(arrayRecordIds.get(0) instanceof Long)
			{
				Long lRecordId = (Long)arrayRecordIds.get(0);
				onDelete(lRecordId);
			}
		}
		else
		{
			// Without this check the dialog would be shown on an activity that is already
			// finishing.
			if(isFinishing())
			{
				Log.d(TAG, "onMultiSelectDelete() failed, isFinishing() is true");
				return;
			}
			
			// If multiple records to delete
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(R.string.app_name);
			// The record count fills the confirmation text, for example "3" when three records are
			// selected.
			builder.setMessage(Utility.getString(getString(R.string.delete_records_confirmation), Integer.toString(arrayRecordIds.size())));
			builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					onMultiSelectDeleteConfirmed(arrayRecordIds);
				}
			});
			builder.setNegativeButton(R.string.No, null);
			builder.show();
		}
	}
	
	/**
	 * Called to add the category to the provided records.
	 * @param arrayRecordIds selected records.
	 * @param iOption method for adding.
	 */
	protected void onMultiSelectAddCategory(final ArrayList<Object> arrayRecordIds, int iOption)
	{
		Log.d(TAG, "onMultiSelectAddCategory()");
		
		// onAddCategory reads this field to know which method was picked.
		m_iMultiSelectOptionAddCategory = iOption;
		onAddCategory();
	}
	
	/**
	 * Convert from arraylist of Objects to arraylist of Longs.
	 * @param arrayValues array to convert.
	 * @return arraylist of Longs
	 */
	public static ArrayList<Long> arrayObjectToLong(ArrayList<Object> arrayValues)
	{
		ArrayList<Long> arrayLongs = new ArrayList<Long>();
		
		// Entries that are not Long, Integer or String are skipped. A String must parse as a long,
		// for example "12" gives 12, or NumberFormatException is thrown, and a null list throws
		// NullPointerException.
		for(Object o : arrayValues)
		{
			if(o instanceof Long)
				arrayLongs.add((Long)o);
			else if(o instanceof Integer)
				arrayLongs.add((long)((Integer)o).intValue());
			else if(o instanceof String)
				arrayLongs.add(Long.parseLong((String)o));
		}
		
		return arrayLongs;
	}
	
	/**
	 * Called when user attempts to exit the application.
	 */
	public void onExit()
	{
		Log.d(TAG, "onExit()");
				
		boolean bCancelSync = false;
		
		// Any sync in progress means the user is asked before exiting.
		if(isUSBSyncing())
			bCancelSync = true;
		else if(WifiSyncService.Instance != null && WifiSyncService.Instance.isSyncing())
			bCancelSync = true;
		else if(WirelessSyncService.Instance != null && WirelessSyncService.Instance.isSyncing())
			bCancelSync = true;
		else if(WifiSyncService.Instance != null && WifiSyncService.Instance.isSyncing())
			bCancelSync = true;
		else if(AndroidSyncService.isInstanceSyncing())
			bCancelSync = true;
		
		if(bCancelSync)
		{
			Log.d(TAG, "onExit() - Sync is running");
			// A finishing activity can't show the confirmation, so the exit goes ahead without
			// asking.
			if(!isFinishing())
			{
				// Syncing then confirm exit with user
				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
				builder.setTitle(R.string.app_name);
				builder.setMessage(R.string.confirm_exit_syncing);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
               	    public void onClick(DialogInterface dialog, int which) 
               	    {
                   		onExitConfirmed();
               	    }
				});
				builder.setNegativeButton(R.string.Cancel, null);
				builder.show();
			}
			else
				onExitConfirmed();
		}
		else
		{
			Log.d(TAG, "onExit() - Sync is not running");
			onExitConfirmed();
		}
	}
	
	/*
	 * Called when user confirms the intent to exit the application.
	 */
	protected void onExitConfirmed()
	{
		Log.d(TAG, "onExitConfirmed()");
		
		try
		{
	        WifiSyncService.stopWifiService(false,getContext(), null);
	        
			if(WirelessSyncService.Instance != null && WirelessSyncService.Instance.isSyncing())
				WirelessSyncService.Instance.stopService();
			
			if(AndroidSyncService.isInstanceSyncing())
				AndroidSyncService.stopInstanceService();
			
			if(XMPPClient.Instance != null)
				XMPPClient.Instance.stopService();
			
			if(PlanPlusSyncService.Instance != null && PlanPlusSyncService.Instance.isSyncing())
				PlanPlusSyncService.Instance.stopService();
			
			// Gives the stop requests time to take effect. The loop below then waits up to four
			// more seconds for WifiSyncService.Instance to go null, so this method can block the
			// calling thread for about five seconds in all.
			Thread.sleep(1000);
	        
			int iCount=0;
			while (WifiSyncService.Instance != null)
			{
				Thread.sleep(1000);
				iCount++;
				if (iCount > 3)
					break;
			}
			
			// Alarms are rebuilt while the database is still open, because App.closeDatabase()
			// follows.
			if(App.DB != null)
			{
				// Rebuild alarms before closing
				App.DB.rebuildInternalEvents(getContext(), false);
				App.DB.setNextAlarm();
			}
			
			// Make sure password for privacy settings is cleared before exiting
			DejaLink.invalidatePrivacyPassword();
			
			// Close out the database
			App.closeDatabase();
			
			// Refresh widgets when the database is encrypted
			if(ClSqlDatabase.useEncryption(getContext()))
				WidgetHelper.updateWidgets(getContext(), false);
			
			if(ClSqlDatabase.useEncryption(getContext()))
				WidgetHelper.updateWidgets(getContext(), false);
		} 
		catch (Exception e)
		{
			Log.e(TAG,  "onExitConfirmed()");
		}
		
		moveTaskToBack(true);
		finish();
		Log.d(TAG, "Closing DJO");
    }	
	
	/**
	 * Called to determine current width of the activity.
	 * @return width of current activity.
	 */
	public int getActivityWidth()
	{
		int iWidth = 0;
		
		// The decor view width is 0 until layout has run, so the content view and then the display
		// width are used as fallbacks.
		iWidth = getWindow().getDecorView().getWidth(); 
		if(iWidth == 0 && findViewById(android.R.id.content) != null)
			iWidth = findViewById(android.R.id.content).getWidth();
		
		if(iWidth == 0)
		{
			DisplayMetrics displaymetrics = App.getDisplayMetrics(getContext());
			iWidth = displaymetrics.widthPixels;
		}
		
		return iWidth;
	}
	
	/**
	 * Called to display the EditTextSearch visibility.
	 * @param bShow
	 */
	protected void showFilter(boolean bShow)
	{
		try
		{
			EditText editTextFilter = (EditText)findViewById(R.id.EditTextFilter);
			if(editTextFilter != null)
			{
				// Visibility only changes when it differs from the current state, so onShowSearch
				// runs only when the filter goes from hidden to shown.
				if(bShow != isFilterVisible())
				{
					editTextFilter.setVisibility(bShow?View.VISIBLE:View.GONE);
					if(bShow)
						onShowSearch();
				}
			}
		}
		catch(Exception ex)
		{
			Log.e(TAG, "showFilter()", ex);
		}
	}
	
	/**
	 * @return contents of the filter field.
	 */
	protected String getFilter()
	{
		// Text in a visible search bar takes precedence over m_sFilter.
		if(isSearchBarVisible())
		{
			EditText searchTextViewSearch = (EditText)findViewById(R.id.searchTextViewSearch);
			if(searchTextViewSearch != null && findViewById(R.id.searchTextViewSearch).getVisibility() == View.VISIBLE)
				return searchTextViewSearch.getText().toString();
		}
		
		return m_sFilter;
	}
	
	/**
	 * @return true if edittext field is visible.
	 */
	protected boolean isFilterVisible()
	{
		boolean bIsVisible = false;
		
		// A visible search bar counts as a visible filter even when EditTextFilter is hidden or
		// missing.
		if(isSearchBarVisible())
		{
			if(findViewById(R.id.searchTextViewSearch) != null && findViewById(R.id.searchTextViewSearch).getVisibility() == View.VISIBLE)
				return true;
		}
		
		EditText editTextFilter = (EditText)findViewById(R.id.EditTextFilter);
		if(editTextFilter == null)
			return bIsVisible;
		
		bIsVisible = editTextFilter.getVisibility() == View.VISIBLE;
		
		return bIsVisible;
	}
	
	/**
	 * Make the provided TextView selectable.
	 * @param txtView
	 * @param bSelectable
	 */
	protected void setTextViewSelectable(TextView txtView, boolean bSelectable)
	{
		Log.d(TAG, "setTextViewSelectable()");
				
		// setTextIsSelectable needs API 11; on older versions this call does nothing.
		if(App.GetSdkVersion() >= 11)
			setTextViewSelectable11(txtView, bSelectable);
	}

	private void setTextViewSelectable11(TextView txtView, boolean bSelectable)
	{
	    try
	    {
	        txtView.setTextIsSelectable(bSelectable);
	    }
	    catch(Exception ex)
	    {
	    	Log.e(TAG, "setTextViewSelectable11()", ex);
	    }
	}
	
	/**
	 *  Override to receive notification that the permissions was granted or rejected.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// The superclass is notified first so fragments still get their results.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
					
		if(m_hashPermissionCallbacks != null && m_hashPermissionCallbacks.containsKey(requestCode))
		{
			PermissionInfo info = m_hashPermissionCallbacks.get(requestCode);
			if(info != null)
			{
				boolean bGranted = false;
				// An empty or null result array counts as not granted, so OnFailure runs rather
				// than OnSuccess.
				if(grantResults != null && grantResults.length > 0)
				{
					bGranted = true;
					// Every requested permission must be granted; a single denial makes the whole
					// request fail.
					for(int i : grantResults)
					{
						if(i != PackageManager.PERMISSION_GRANTED)
						{
							bGranted = false;
							break;
						}
					}
				} // if(grantResults != null && grantResults.length > 0)
				
				if(bGranted && info.OnSuccess != null)
					info.OnSuccess.run();
				else if(!bGranted && info.OnFailure != null)
					info.OnFailure.run();
			} // if(info != null)
		}
	}
	
	/**
	 * @param sPermission permission to verify.
	 * @return true if permission is granted.
	 */
	protected boolean hasPermission(String sPermission)
	{
		return App.hasPermission(getContext(), sPermission);
	}
	
	/**
	 * @param sPermissions array of permission names to verify.
	 * @return true if all permissions are granted.
	 */
	protected boolean hasPermission(String[] sPermissions)
	{
		return App.hasPermission(getContext(), sPermissions);		
	}
	
	/**
	 * If needed, ask the user to grant this application a runtime permission.
	 * @param arrayPermissions array list for permissions to request.
	 * @param onSuccess optional runnable to run on success
	 */
	protected void requestPermission(ArrayList<String> arrayPermissions, Runnable onSuccess)
	{
		requestPermission(arrayPermissions, onSuccess, null);
	}
	
	/**
	 * If needed, ask the user to grant this application a runtime permission.
	 * @param arrayPermissions array list for permissions to request.
	 * @param onSuccess optional runnable to run on success
	 * @param onFailure optional runnable to run on failure
	 */
	protected void requestPermission(ArrayList<String> arrayPermissions, Runnable onSuccess, Runnable onFailure)
	{
		if(arrayPermissions != null && arrayPermissions.size() != 0)
		{
			String[] sPermissions = arrayPermissions.toArray(new String[arrayPermissions.size()]);
			requestPermission(sPermissions, onSuccess, onFailure);
		}
		else
			requestPermission((String[])null, onSuccess, onFailure);
	}
	
	/**
	 * If needed, ask the user to grant this application a runtime permission.
	 * @param sPermission permission name to verify
	 * @param onSuccess optional runnable to run on success
	 */
	protected void requestPermission(String sPermission, Runnable onSuccess)
	{
		requestPermission(sPermission, onSuccess, null);
	}	
	
	/**
	 * If needed, ask the user to grant this application a runtime permission.
	 * @param sPermission permission name to verify
	 * @param onSuccess optional runnable to run on success
	 * @param onFailure optional runnable to run on failure
	 */
	protected void requestPermission(String sPermission, Runnable onSuccess, Runnable onFailure)
	{
		String[] sPermissions = {sPermission};
		requestPermission(sPermissions, onSuccess, onFailure);
	}
	
	/**
	 * If needed, ask the user to grant this application a runtime permission.
	 * @param sPermissions array of permission names to verify
	 * @param onSuccess optional runnable to run on success
	 */
	protected void requestPermission(String[] sPermissions, Runnable onSuccess)
	{
		requestPermission(sPermissions, onSuccess, null);	
	}
		
	/**
	 * If needed, ask the user to grant this application a runtime permission.
	 * @param sPermissions array of permission names to verify
	 * @param onSuccess optional runnable to run on success
	 * @param onFailure optional runnable to run on failure
	 */
	protected void requestPermission(String[] sPermissions, Runnable onSuccess, Runnable onFailure)
	{
	    // A null or empty permission list counts as success, so onSuccess runs at once and no
	    // request is made.
	    if(sPermissions == null || sPermissions.length == 0)
	    {
	        if(onSuccess != null)
	            onSuccess.run();
	        
	        return;
	    }
	    
	    // Verify if permissions are needed
        ArrayList<String> arrayPermissionsNeeded = new ArrayList<String>();
	    for(String sPermission : sPermissions)
	    {
            if(!App.hasPermission(getContext(), sPermission))
                arrayPermissionsNeeded.add(sPermission);
	    }
	    
	    // Only permissions not already held are requested; when none are missing, onSuccess runs
	    // without prompting the user.
	    if(arrayPermissionsNeeded.size() == 0)
	    {
	        // Permission are already granted, succeed
	        if(onSuccess != null)
	            onSuccess.run();
	        
	        return;
	    }

	    // Have the callback called when the permissions are granted or rejected.
	    PermissionInfo info = new PermissionInfo();
	    // The request code handed to the platform is this counter, taken before the increment, so
	    // the first request uses 0 and later ones 1, 2, and so on. onRequestPermissionsResult
	    // looks the runnables up by that same code, so the stored CallbackID and the code passed
	    // to App.requestPermission must stay the same value.
	    info.CallbackID = m_iPermissionCallbackID++;
	    info.OnSuccess  = onSuccess;
	    info.OnFailure  = onFailure;
	    if(m_hashPermissionCallbacks != null)
	        m_hashPermissionCallbacks.put(info.CallbackID, info);
	    
	    // Permission is not granted, ask user for permission.
	    String[] sPermissionsNeeded = arrayPermissionsNeeded.toArray(new String[arrayPermissionsNeeded.size()]);
		try
		{
			App.requestPermission(this, sPermissionsNeeded, info.CallbackID);
		}
		catch(Exception ex)
		{
			Log.e(TAG, "requestPermission()", ex);
			if(onFailure != null)
			    onFailure.run();
		}		
	}
	
	/**
	 * @return true if we have permission to access the database on the SD card.
	 */
	protected boolean hasPermissionForDB()
	{
		// Local app storage needs no runtime permission.
		if(App.useLocalStorageForApp(getContext()))
			return true;
		
		if(!App.usingAppSpecificSDCardLocation())
		{
			// READ_EXTERNAL_STORAGE exists from API 16; below that only WRITE_EXTERNAL_STORAGE is
			// checked.
			if(App.GetSdkVersion() >= 16)
			{
				// Only read permission is needed
				if(App.isAppSpecificSDCardLocationDesired() && !App.isDBInOldExternalSDCardLocation())
					return hasPermission(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE});
				else
					return hasPermission(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE});
			}
			else
				return hasPermission(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE});
		}

		// The app-specific SD card location needs no permission.
		return true;
	}
	
	/**
	 * @return true if we have permission to write to the SD card.
	 */
	protected boolean hasPermissionForDBMove()
	{
		if(App.GetSdkVersion() >= 16)
			return hasPermission(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE});
		else
			return hasPermission(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE});
	}	
	
	/**
	 * If needed, ask the user to grant this application read access to the SD card.
	 * @param onComplete runnable to call on completion.
	 */
	protected void requestPermissionForDB(Runnable onComplete)
	{
		requestPermissionForDB(onComplete, null);
	}
	
	/**
	 * If needed, ask the user to grant this application read access to the SD card.
	 * @param onComplete   runnable to call on completion.
	 * @param onFailed     runnable to call on failure.
	 */
	protected void requestPermissionForDB(Runnable onComplete, Runnable onFailed)
	{
		requestPermissionForDB(onComplete, onFailed, false);
	}
	
	/**
	 * If needed, ask the user to grant this application read access to the SD card.
	 * @param onComplete   runnable to call on completion.
	 * @param onFailed     runnable to call on failure.
	 * @param bForceLegacy true to force asking for legacy access.
	 */
	protected void requestPermissionForDB(Runnable onComplete, Runnable onFailed, boolean bForceLegacy)
	{
		// With local storage no permission is requested and onComplete runs at once.
		if(App.useLocalStorageForApp(getContext()))
		{
			if(onComplete != null)
				onComplete.run();
			return;
		}

		
		String[] sPermissions = null;
		if(App.GetSdkVersion() >= 16)
		{
			// Read access is enough for the app specific location unless legacy access is forced
			if(App.isAppSpecificSDCardLocationDesired() && !bForceLegacy)
			{
				String[] sPermissionPrivateTemp = {Manifest.permission.READ_EXTERNAL_STORAGE}; 
				sPermissions = sPermissionPrivateTemp;
			}
			else
			{
				String[] sPermissionLegacy  = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
				sPermissions = sPermissionLegacy;
			}
		}
		else
		{
			String[] sPermissionLegacy  = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
			sPermissions = sPermissionLegacy;
		}

		if(hasPermission(sPermissions))
		{
			if(onComplete != null)
				onComplete.run();
		}
		else		
		{
			final Runnable finalComplete   = onComplete;
			final Runnable finalFailed     = onFailed;
			
			requestPermission(sPermissions, new Runnable()
			{
				@Override
				public void run()
				{
					// Verify the DB location now that access is granted
					App.verifyDBLocation(getContext());
					
					if(finalComplete != null)
						finalComplete.run();
				} // run()
			}, new Runnable()
			{
				@Override
				public void run()
				{
					// On denial, if the "lastDBStorage" setting is non-zero the app falls back to
					// local storage and reports completion instead of failure, so onFailed only
					// runs when that setting is 0.
					if(App.getLocalSettingLong(getContext(), "lastDBStorage") != 0)
					{
						App.moveAppToLocalStorage(getContext());
						if(finalComplete != null)
							finalComplete.run();
					}
					else if(finalFailed != null)
						finalFailed.run();
				}
			});
		} // if
	}
	
	/**
	 * If needed, ask the user to grant this application write access to the SD card to allow for the db to move.
	 * @param onSuccess optional runnable to run on success
	 * @param onFailure optional runnable to run on failure
	 */
	protected void requestPermissionForDBMove(Runnable onSuccess, Runnable onFailure)
	{
		String[] sPermissions = null;
		if(App.GetSdkVersion() >= 16)
		{
			// Only read is needed when asking to move to app specific location
			if(App.isAppSpecificSDCardLocationDesired())
			{
				String[] sPermissionPrivateTemp = {Manifest.permission.READ_EXTERNAL_STORAGE};
				sPermissions  = sPermissionPrivateTemp;
			}
			else
			{
				String[] sPermissionsTemp       = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
				sPermissions  = sPermissionsTemp;
			}
		}
		else
		{
			String[] sPermissionsTemp       = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
			sPermissions  = sPermissionsTemp;
		}
		
		// The user is only prompted when the permissions are not already held.
		if(hasPermission(sPermissions))
		{
			if(onSuccess != null)
				onSuccess.run();
		}
		else		
			requestPermission(sPermissions, new Runnable()
			{
				@Override
				public void run()
				{
					if(onSuccess != null)
						onSuccess.run();
				} // run()
			}, new Runnable()
			{
				@Override
				public void run()
				{
					if(onFailure != null)
						onFailure.run();
				}
			});
	}
	
	  /**
	   * Maps a cloud sync result code to user feedback. The final else also covers any unlisted
	   * code, and falls back to the stored subscription status and message.
	   */
	  protected void onCloudSyncComplete(int iResult)
	  {
		  Log.d(TAG,"onCloudSyncComplete(" + iResult + ")");
		  showProgress(false);
		  
		  // These prefs are read up front but used only in the final fallback branch.
		  int iCloudSubscriptionStatus = (int) App.getPrefLong("cloudSubscriptionStatus");
		  String sCloudSubscriptionMessage = App.getPrefStr("cloudSubscriptionMessage");
		  String sCloudSubscriptionURL = App.getPrefStr("cloudSubscriptionURL");
		  
		  if(iResult == 0)
		  {
			  // Even a successful sync can carry a warning, which is shown only when it has a
			  // message.
			  if(CloudSync.iResultWarning > 0 && CloudSync.sResultMessage.length() > 0)
			  {
				  if(CloudSync.sResultUrl != null && CloudSync.sResultUrl.length() > 0)
					  showGenericUrlMessage(CloudSync.sResultMessage,null,CloudSync.sResultUrl,CloudSync.sResultUrl);
				  else
					  showGenericUrlMessage(CloudSync.sResultMessage,null,"","");
			  }
		  }
		  else if (iResult == 9000)
		  {
			  showMessage(getString(R.string.sync_result_canceled));
		  }
		  else if (iResult == 1)
		  {
			  Intent cIntent = new Intent(getContext(), CloudSettingsActivity.class);
			  String sUsernamePref = App.getPrefStr(getContext(), "cloudUsername");
			  
			  // Result 1 shows nothing when the username pref is null, empty or equal to "98a1".
			  if (sUsernamePref != null)
			  {
				  if (sUsernamePref != null && sUsernamePref.length() > 0 && !sUsernamePref.equalsIgnoreCase("98a1"))
				  {
					  String sResultMsg = null;
					  if(CloudSync.sResultMessage != null && CloudSync.sResultMessage.length() > 0)
						  sResultMsg = getString(R.string.dejacloud_error) + "\n" + CloudSync.sResultMessage;
					  
					  if(sResultMsg == null || sResultMsg.length() == 0)
					  {
				  		showMessage(getString(R.string.sync_result_invalidcredentials_cloud), cIntent);
					  }
					  else
						  showMessage(sResultMsg, cIntent);
				  }
			  }
		  }
		  else if (iResult == 9100)
		  {
			  showMessage(getString(R.string.invalid_owner_username_password));
		  }
		  else if (iResult == 3)
		  {
			  String sResultMsg = getString(R.string.sync_result_account_disabled_cloud);
			  String sSubscriptionMessage = App.getPrefStr("cloudSubscriptionMessage");
			  if(!Utility.isNullOrWhiteSpace(sSubscriptionMessage))
				  sResultMsg = sResultMsg + "\r\n\r\n" + sSubscriptionMessage;
			  
			  // fromHtml treats line breaks as plain whitespace, so they are turned into <br> to
			  // keep the paragraphs.
			  showMessage(Html.fromHtml(sResultMsg.replace("\r\n", "<br>")));
		  }
		  else if(iResult == 4)
		  {
			  showMessage(getString(R.string.sync_result_device_disabled_cloud));
		  }
		  else
		  {
			  if(CloudSync.sResultMessage != null && CloudSync.sResultMessage.length() > 0)
			  {
				  if(CloudSync.sResultUrl != null && CloudSync.sResultUrl.length() > 0)
					  showGenericUrlMessage(CloudSync.sResultMessage,null,CloudSync.sResultUrl,CloudSync.sResultUrl);
				  else
					  showMessage(CloudSync.sResultMessage);
			  }
			  else if(iCloudSubscriptionStatus == 2 || iCloudSubscriptionStatus == 4 || iCloudSubscriptionStatus == 3)
			  {
				  String sSyncFailed = getString(R.string.dejalink_contacts_syncfailed);
				  if(sCloudSubscriptionMessage != null && sCloudSubscriptionMessage.trim().length() > 0)
					  sSyncFailed = sSyncFailed + "\n\n" + sCloudSubscriptionMessage;
				  
				  if(sCloudSubscriptionURL != null && sCloudSubscriptionURL.trim().length() > 0)
				  {
					  GenericUrlDialog genericUrlDialog = new GenericUrlDialog(getContext());
                      genericUrlDialog.add(2,sSyncFailed);
                      genericUrlDialog.addButton(4, getString(R.string.details), new View.OnClickListener()
                      {
					      @Override
					      public void onClick(View v)
					      {
					    	  try
					    	  {
						    	  // The URL is read again when clicked, so it reflects the pref at
						    	  // that time.
						    	  String url = App.getPrefStr("cloudSubscriptionURL");
						    	  Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						     	  getContext().startActivity(launchBrowser);
					    	  } catch (Exception ex) {
					    		  Log.e(TAG, "onCloudSyncComplete() subscription url", ex);
				    	  	  }
					      }
				      });
                      
                      genericUrlDialog.add(4, getString(R.string.ok));
                      genericUrlDialog.show();
				  }
				  else
					  showMessage(Html.fromHtml(sSyncFailed.replace("\n", "<br/>")));
			  }
			  else
				  showMessage(getString(R.string.dejalink_contacts_syncfailed));
		  }
	  }
	  
	  protected void onCloudSyncStart()
	  {
		  Log.d(TAG,"onCloudSyncStart()");
		  showProgress(true);
		  // If the service isn't running, no callback is attached here.
		  if(CloudSyncService.Instance != null)
			  CloudSyncService.Instance.setSyncCallback(m_cCloudCallback);
	  }
	  
	    protected void onCloudSyncStage(final int iStage, final int iPercent)
	    {
	    	if(isProgressVisible() == false)
	    	{
		    	// Posts to the UI thread so stage updates can come from a non-UI thread. Progress
		    	// is only shown when hidden, so repeated stages don't repeat the call.
		    	runOnUiThread(new Runnable() {
	    		    public void run() 
	    		    {
	    		    	showProgress(true);
	    		    }
	    		});
	    	}
	    }
	  
	  @Override
	  protected void onDestroy()
	  {
		    super.onDestroy();
		    Log.d(TAG,"onDestroy(" + getClass().getName() + ")");
	  }
	  
	  @Override
	  protected void onRestart()
	  {
		  super.onRestart();
		  Log.d(TAG,"onRestart(" + getClass().getName() + ")");
	  }
	  
	  protected void showSDCardRequiredButDenied()
	  {
		  Log.d(TAG,"showSDCardRequiredButDenied()");
		  
		  // No dialog is built for an activity that is finishing.
		  if (isFinishing())
		  {
				Log.d(TAG,"showSDCardRequiredButDenied() failed, isFinishing() is true");
				return;
		  }
		  AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getContext());
			
		  dlgAlert.setTitle(R.string.app_name);
		  dlgAlert.setMessage(R.string.must_enable_sdcard_permission_for_usb_sync);
		  dlgAlert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
		  {
      	  	  @Override
              public void onClick(DialogInterface dialog, int which)
      	  	  {
					Intent myIntent = new Intent();
					myIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					// Opens this app's system details page, where the user can change its
					// permissions.
					myIntent.setData(Uri.fromParts("package", getPackageName(), null));
					startActivity(myIntent);
              }
      	  	});

		  dlgAlert.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() 
		  {
	  	  	  @Override
	          public void onClick(DialogInterface dialog, int which)
	  	  	  {
	          }
		  });
		  
		  dlgAlert.show();
	  }
	  
	  /**
	   * Cloud sync (syncType 8) starts the service directly, except from DejaLink. DejaLink
	   * itself, and every other sync type, go through DejaLink's auto sync.
	   */
	  public void startSync()
	  {
  		long lSyncType = App.getPrefLong(getContext(),"syncType");
  		
  		if(!(getContext() instanceof DejaLink) && lSyncType == 8)
  		{
      		if(CloudSyncService.startSync(getContext(),'M',"BaseActivity.startSync()") == true)
      		{
      			Log.d(TAG,"Starting Cloud Sync Service");
      		}
      		else
      		{
      			Log.d(TAG,"Unable to start Cloud Sync Service");
      		}
  		}
  		else
  		{
  			// Start the auto sync in DejaLink, launching DejaLink if this activity isn't it
  			if(getContext() instanceof DejaLink)
  				((DejaLink)getContext()).startAutoSyncDelayed();
  			else
  			{
  				Intent cIntent = new Intent(getContext(), DejaLink.class);
  				// DejaLink is launched with autosyncOnLaunch set so the sync runs there.
  				cIntent.putExtra("autosyncOnLaunch",true);
  				startActivity(cIntent);
  			}
  		}
	  }
		/**
		 * Keeps the selection and callback in fields so they are available when dialog 5889008 is
		 * created by showDialog.
		 */
		protected void showCategorySelectDialog(String sSelectedCategories, CategorySelectDialogCallback callback)
		{	
			m_categorySelectDialogCallback = callback;
			m_sCategorySelectDialogSelectedCategories = sSelectedCategories;
            showDialog(DIALOG_CATEGORY_FILTER);
		}
		
	  
		public void showMessage(String sMsg)
	  	{
				showMessage(sMsg, true);
	  	}
		
		public void showMessage(int iMessageId)
	  	{
				showMessage(iMessageId,true);
	  	}
		
		public void showMessage(Spanned sMsg)
	  	{
				showMessage(sMsg, true, null);
	  	}
		
		public void showMessage(String sMsg, Intent cIntentWhenDismissed)
	  	{
				showMessage(sMsg, true, cIntentWhenDismissed);
	  	}
		
		public void showMessage(String sMsg, boolean bCloseCurrentActivityOnOK)
	  	{
				showMessage(sMsg, bCloseCurrentActivityOnOK, null);
	  	}
		
		public void showMessage(String sMsg, boolean bCloseCurrentActivityOnOK, Intent cIntentWhenDismissed)
	  	{
		  // Nothing is shown once the activity is finishing; the call is only logged.
		  if (isFinishing())
		  {
				Log.d(TAG,"showMessage() failed, isFinishing() is true");
				return;
		  }
				Toast.makeText(getContext(), sMsg, Toast.LENGTH_SHORT).show();
	  	}

		public void showMessage(Spanned sMsg, boolean bCloseCurrentActivityOnOK, Intent cIntentWhenDismissed)
	  	{
		  if (isFinishing())
		  {
				Log.d(TAG,"showMessage() failed, isFinishing() is true");
				return;
		  }
				Toast.makeText(getContext(), sMsg.toString(), Toast.LENGTH_SHORT).show();
	  	}
		
		public void showMessage(int iMessageId, boolean bCloseCurrentActivityOnOK)
	  	{
				showMessage(getString(iMessageId), bCloseCurrentActivityOnOK,null);
	  	}

		protected void showGroupByOptions()
		{
			GenericOption[] asGroupByOptions = getGroupByOptions();
			if(asGroupByOptions == null)
				return;
			
			// Stays -1 when no option matches m_lGroupBy, so nothing is preselected.
			int iSelectedGroupByOptionsIndex = -1;
			int iNumberOfGroupByOptions = asGroupByOptions.length;
	
			for (int i = 0; i < iNumberOfGroupByOptions; i++)
			{
				if (asGroupByOptions[i].m_lID == m_lGroupBy)
				{
					iSelectedGroupByOptionsIndex = i;
					// The current order label is shown only next to a real grouping, not the
					// no-grouping entry.
					if(asGroupByOptions[i].m_lID != 0 || (asGroupByOptions[i].m_sID != null && asGroupByOptions[i].m_sID.length() > 0))
						asGroupByOptions[i].m_sSelection = getSelectedGroupByOrderOption() != null ? getSelectedGroupByOrderOption().m_sLabel : "";
				}
				else
					asGroupByOptions[i].m_sSelection = "";
			}
			
			showGenericSelection(asGroupByOptions,iSelectedGroupByOptionsIndex,false,new BaseActivity.SelectionDlgCallback()
			{	
				@Override
				public void onCancel(){}
				
				@Override
				public void onResult(ArrayList<Object> cResultOption,boolean[] asChecked,int iListID)
				{
					boolean bGroupByNew = false;
					if(cResultOption != null && cResultOption.size() == 1)
					{
						GenericOption cSelectedOption = (GenericOption) cResultOption.get(0);
						// Work this out before m_lGroupBy is overwritten on the next line, or it
						// would never be true.
						if(m_lGroupBy != cSelectedOption.m_lID)
							bGroupByNew = true;
						
						m_lGroupBy = cSelectedOption.m_lID;
	
						// An option with m_lID 0 and an empty m_sID means no grouping. It is
						// applied at once, with no order prompt.
						if(cSelectedOption.m_lID == 0 && (cSelectedOption.m_sID == null || cSelectedOption.m_sID.length() <= 0))
							onGroupBy(); // call with m_lGroupBy == 0
						else
						{
							if(bGroupByNew == true)
								showGroupByOrderOptions();
							else
							{
								toggleGroupByOrder();
								onGroupBy();
							}
						}
					}
				}
			});
		}
		
		protected void showGroupByOrderOptions()
		{
			int iSelectedIndex = -1;
			GenericOption[] asGroupByOrderOptions = getGroupByOrderOptions();
			if(asGroupByOrderOptions == null)
				return;
			
			int iNumberOfGroupByOrderOptions = asGroupByOrderOptions.length;
	
			for (int i = 0; i < iNumberOfGroupByOrderOptions; i++)
			{
				// If several options share the ID, the last one is preselected.
				if (asGroupByOrderOptions[i].m_lID == m_lGroupBySortOrder)
					iSelectedIndex = i;
			}
			
			showGenericSelection(asGroupByOrderOptions,iSelectedIndex,false,new BaseActivity.SelectionDlgCallback()
			{	
				@Override
				public void onCancel()
				{
					// Cancel still regroups, because the caller has already stored the new
					// m_lGroupBy. Only the order stays unchanged.
					onGroupBy();
				}
				
				@Override
				public void onResult(ArrayList<Object> cResultOption,boolean[] asChecked,int iListID)
				{
					if(cResultOption != null && cResultOption.size() == 1)
					{
						GenericOption cSelectedOption = (GenericOption) cResultOption.get(0);
						m_lGroupBySortOrder = cSelectedOption.m_lID;
					}
					onGroupBy();
				}
			});
		}
		
		protected void showSortByOptions()
		{
			if(m_cSortByOpts == null)
				return;
			
			int iNumberOfSortByOptions = m_cSortByOpts.length;
	
			for (int i = 0; i < iNumberOfSortByOptions; i++)
			{
				// Only the selected sort shows the current order label. All others are cleared so
				// old labels don't linger.
				if (i == m_iSelectedSortByOptionsIndex)
					m_cSortByOpts[i].m_sSelection = getSelectedSortOrderOption() != null ? getSelectedSortOrderOption().m_sLabel : "";
				else
					m_cSortByOpts[i].m_sSelection = "";
			}
			
			showGenericSelection(m_cSortByOpts,m_iSelectedSortByOptionsIndex,false,new BaseActivity.SelectionDlgCallback()
			{	
				@Override
				public void onCancel(){}
				
				@Override
				public void onResult(ArrayList<Object> cResultOption,boolean[] asChecked,int iListID)
				{
					if(cResultOption != null && cResultOption.size() == 1)
					{
						boolean bSortByChanged = false;
						GenericOption cSelectedOption = (GenericOption) cResultOption.get(0);
						// The bounds check lets a starting index of -1, or one past the array,
						// count as a change instead of throwing.
						GenericOption cPreviousOption = (m_iSelectedSortByOptionsIndex >= 0 && m_iSelectedSortByOptionsIndex < m_cSortByOpts.length) ? m_cSortByOpts[m_iSelectedSortByOptionsIndex] : null;
						final String sID = cSelectedOption.m_sID;
						final long lID = cSelectedOption.m_lID;
						
						// The previous option was read above, before this index is overwritten.
						// Swapping these steps would compare the new option with itself.
						m_iSelectedSortByOptionsIndex = iListID;
						
						// The sort counts as changed when there was no valid previous option or
						// the numeric IDs differ. The string IDs are compared case-insensitively,
						// and only when the previous one is non-empty. Picking the current option
						// again skips the order prompt and just flips the order.
						if(cPreviousOption == null || cPreviousOption.m_lID != cSelectedOption.m_lID || (cPreviousOption.m_sID != null && cPreviousOption.m_sID.length() > 0 && cPreviousOption.m_sID.equalsIgnoreCase(cSelectedOption.m_sID) == false))
							bSortByChanged = true;
					
						if(bSortByChanged == true)
						{
							// Apply the new sort once the sort order has been chosen
							Runnable runnable = new Runnable()
							{
								// Copies the chosen IDs so the runnable applies the option that
								// was picked, even if the selection changes before it runs.
								private String m_sID = sID;
								private long m_lID = lID;
								
								public void run()
								{
									onSortBy(m_sID, m_lID);
									if(BaseActivity.this instanceof BaseListActivity)
										((BaseListActivity)BaseActivity.this).refreshList(true);
								}
							};
							
							showSortOrderOptions(runnable);
						}
						else
						{
							toggleSortOrder();
							onSortBy(sID, lID);
							if(BaseActivity.this instanceof BaseListActivity)
								((BaseListActivity)BaseActivity.this).refreshList(true);
						}
					}
				}
			});
		}

		
		protected void showSortByOptions2()
		{
			if(m_cSortByOpts2 == null)
				return;
			
			int iNumberOfSortByOptions = m_cSortByOpts2.length;
	
			for (int i = 0; i < iNumberOfSortByOptions; i++)
			{
				if (i == m_iSelectedSortByOptionsIndex2)
					m_cSortByOpts2[i].m_sSelection = getSelectedSortOrderOption2() != null ? getSelectedSortOrderOption2().m_sLabel : "";
				else
					m_cSortByOpts2[i].m_sSelection = "";
			}
			
			showGenericSelection(m_cSortByOpts2,m_iSelectedSortByOptionsIndex2,false,new BaseActivity.SelectionDlgCallback()
			{	
				@Override
				public void onCancel(){}
				
				@Override
				public void onResult(ArrayList<Object> cResultOption,boolean[] asChecked,int iListID)
				{
					if(cResultOption != null && cResultOption.size() == 1)
					{
						boolean bSortByChanged = false;
						GenericOption cSelectedOption = (GenericOption) cResultOption.get(0);
						GenericOption cPreviousOption = (m_iSelectedSortByOptionsIndex2 >= 0 && m_iSelectedSortByOptionsIndex2 < m_cSortByOpts2.length) ? m_cSortByOpts2[m_iSelectedSortByOptionsIndex2] : null;
						final String sID = cSelectedOption.m_sID;
						final long lID = cSelectedOption.m_lID;
						
						m_iSelectedSortByOptionsIndex2 = iListID;
						
						if(cPreviousOption == null || cPreviousOption.m_lID != cSelectedOption.m_lID || (cPreviousOption.m_sID != null && cPreviousOption.m_sID.length() > 0 && cPreviousOption.m_sID.equalsIgnoreCase(cSelectedOption.m_sID) == false))
							bSortByChanged = true;
					
						if(bSortByChanged == true)
						{
							// Apply the new sort once the sort order has been chosen
							Runnable runnable = new Runnable()
							{
								private String m_sID = sID;
								private long m_lID = lID;
								
								public void run()
								{
									onSortBy2(m_sID,m_lID);
									if(BaseActivity.this instanceof BaseListActivity)
										((BaseListActivity)BaseActivity.this).refreshList(true);
								}
							};
							
							showSortOrderOptions2(runnable);
						}
						else
						{
							toggleSortOrder2();
							onSortBy2(sID,lID);
							if(BaseActivity.this instanceof BaseListActivity)
								((BaseListActivity)BaseActivity.this).refreshList(true);
						}
					}
				}
			});
		}
		
		protected GenericOption[] getSortOrderOptions()
		{
			if (m_cSortOrderOpts == null)
			{
				// Built lazily. Index 0 is ascending and index 1 is descending, so the default
				// index 0 means ascending.
				int iNumberOfSortOrderOpts = 2;
				m_cSortOrderOpts = new GenericOption[iNumberOfSortOrderOpts];
				m_cSortOrderOpts[0] = new GenericOption("ASC", getString(R.string.ascending));
				m_cSortOrderOpts[1] = new GenericOption("DESC", getString(R.string.descending));
			}
			
			return m_cSortOrderOpts;
		}
		
		protected GenericOption getSelectedSortOrderOption()
		{
			// Build the sort order options on first use
			if(m_cSortOrderOpts == null)
				getSortOrderOptions();
		
			if (m_cSortOrderOpts == null)
				return null;
		
			// The index must be 0 or 1 to stay inside the two-entry array.
			return m_cSortOrderOpts[m_iSelectedSortOrderOptionsIndex];
		}
		
		/**
		 * Returns true only when the selection actually moves. It returns false for a null or
		 * empty ID, an ID already selected, or an ID with no matching option.
		 */
		protected boolean setSortOrderOption(String sID)
		{
			// Build the sort order options on first use
			if(m_cSortOrderOpts == null)
				getSortOrderOptions();
		
			if (m_cSortOrderOpts == null)
				return false;
		
			if (sID == null || sID.length() == 0)
				return false;
			
			GenericOption cSelectedOption = getSelectedSortOrderOption();
			String sCurrentID = cSelectedOption != null ? cSelectedOption.m_sID : null;
			if (sCurrentID != null && sCurrentID.equals(sID))
				return false; // already selected, nothing changes
			
			for (int i = 0; i < m_cSortOrderOpts.length; i++)
			{
				// The match is case-sensitive, so "asc" does not select "ASC".
				if (m_cSortOrderOpts[i].m_sID.equals(sID))
				{
					m_iSelectedSortOrderOptionsIndex = i;
					return true;
				}
			}
			
			return false; // no option with this ID
		}
	
	protected GenericOption[] getSortOrderOptions2()
	{
		if (m_cSortOrderOpts2 == null)
		{
			int iNumberOfSortOrderOpts = 2;
			m_cSortOrderOpts2 = new GenericOption[iNumberOfSortOrderOpts];
			m_cSortOrderOpts2[0] = new GenericOption("ASC", getString(R.string.ascending));
			m_cSortOrderOpts2[1] = new GenericOption("DESC", getString(R.string.descending));
		}
		
		return m_cSortOrderOpts2;
	}
	
	protected GenericOption getSelectedSortOrderOption2()
	{
		// Build the sort order options on first use
		if(m_cSortOrderOpts2 == null)
			getSortOrderOptions2();
	
		if (m_cSortOrderOpts2 == null)
			return null;
	
		return m_cSortOrderOpts2[m_iSelectedSortOrderOptionsIndex2];
	}

    /**
     * Select the sort order option with the given ID
     * @return true if the selection changed
     */
    protected boolean setSortOrderOption2(String sID)
    {
        if(m_cSortOrderOpts2 == null)
            getSortOrderOptions2();
        
        // Still null?
        if(m_cSortOrderOpts2 == null)
            return false;

        // Returns true only when the selection index actually moves. A null or empty ID, the
        // already-selected ID, an unknown ID, or a list that cannot be built all return false.
        if(sID == null || sID.length() == 0)
            return false;
        
        GenericOption cGenericOption = getSelectedSortOrderOption2();
        String sCurrentOption = null;
        if(cGenericOption != null)
            sCurrentOption = cGenericOption.m_sID;
        
        // If we have not changed anything we don't need to do anything
        if(sCurrentOption != null && sCurrentOption.equals(sID))
            return false;
        
        for(int i=0;i < m_cSortOrderOpts2.length;i++)
        {
            if(m_cSortOrderOpts2[i].m_sID.equals(sID))
            {
                m_iSelectedSortOrderOptionsIndex2 = i;
                return true;
            }
        }

        return false;
    }

    /**
     * Allow the user to select the different sort options to select 
     */
    protected void showSortOrderOptions()
    {
        showSortOrderOptions(null);
    }

    protected void showSortOrderOptions(Runnable onComplete)
    {
        showGenericSelection(getSortOrderOptions(), m_iSelectedSortOrderOptionsIndex, false, new SelectionDlgCallback() 
        {
            @Override public void onResult(ArrayList<Object> objResults, boolean[] bDelete, int iCurrentListIndex) 
            {
                // An empty or null result leaves the sort order unchanged. In both paths,
                // including cancel, onComplete still runs once.
                if(objResults != null && objResults.size() > 0)
                {
                    GenericOption cGenericOption = (GenericOption)objResults.get(0);
                    setSortOrderOption(cGenericOption.m_sID);
                }
                
                if(onComplete != null)
                    onComplete.run();
            }

            @Override
            public void onCancel() {
                if (onComplete != null)
                    onComplete.run();
            }
        });
    }
    
    /**
     * Allow the user to select the different sort options to select 
     */
    protected void showSortOrderOptions2()
    {
        showSortOrderOptions2(null);
    }
    
    protected void showSortOrderOptions2(Runnable onComplete)
    {
        showGenericSelection(getSortOrderOptions2(), m_iSelectedSortOrderOptionsIndex2, false, new SelectionDlgCallback() 
        {
            @Override public void onResult(ArrayList<Object> objResults, boolean[] bDelete, int iCurrentListIndex) 
            {
                // An empty or null result leaves the second sort order unchanged, and onComplete
                // still runs.
                if(objResults != null && objResults.size() > 0)
                {
                    GenericOption cGenericOption = (GenericOption)objResults.get(0);
                    setSortOrderOption2(cGenericOption.m_sID);
                }
                
                if(onComplete != null)
                    onComplete.run();
            }

            @Override
            public void onCancel() {
                if (onComplete != null)
                    onComplete.run();
            }
        });
    }
    
    /**
     * Get the different sort by options
     */
    protected GenericOption[] getSortByOptions()
    {  
        return (getSortByOptions(false));
    }

    /**
     * Get the different sort by options
     */
    protected GenericOption[] getSortByOptions2()
    {
        return (getSortByOptions2(false));
    }

    /**
     * Get the different sort by options
     */
    protected GenericOption[] getSortByOptions(boolean bRefresh)
    {  
        return (m_cSortByOpts);
    }

    /**
     * Get the different sort by options
     */
    protected GenericOption[] getSortByOptions2(boolean bRefresh)
    {
        return (m_cSortByOpts2);
    }

    /**
     * Get the SortByOpts that is currently selected by using m_iSelectedSortByOptionsIndex
     */
    protected GenericOption getSelectedSortByOption()
    {
        if(m_cSortByOpts == null)
            getSortByOptions();
        
        if(m_cSortByOpts != null && m_iSelectedSortByOptionsIndex >= 0 && m_iSelectedSortByOptionsIndex < m_cSortByOpts.length)
            return m_cSortByOpts[m_iSelectedSortByOptionsIndex];
        
        return (null);
    }

    /**
     * Get the SortByOpts2 that is currently selected by using m_iSelectedSortByOptionsIndex2
     */
    protected GenericOption getSelectedSortByOption2()
    {
        if(m_cSortByOpts2 == null)
            getSortByOptions2();
        
        if(m_cSortByOpts2 != null && m_iSelectedSortByOptionsIndex2 >= 0 && m_iSelectedSortByOptionsIndex2 < m_cSortByOpts2.length)
            return m_cSortByOpts2[m_iSelectedSortByOptionsIndex2];
        
        return (null);
    }
    
    /**
     * Find the m_cSortByOpts list index based on the passed in sID
     * @param sID
     * @return Returns the config index or -1 if not found
     */
    protected int findSortByIndex(String sID)
    {
        // Unlike the getSelected methods, this lookup does not build the list. It returns -1 until
        // m_cSortByOpts has been filled.
        if(m_cSortByOpts == null)
            return (-1);
        
        GenericOption cGenericOption;
        int           i;
        int           iCount;
        
        for(i=0,iCount=m_cSortByOpts.length;i < iCount;i++)
        {
            cGenericOption = m_cSortByOpts[i];
            
            if(cGenericOption.m_sID.equals(sID))
                return (i);
        }
        
        return (-1);
    }

    /**
     * Find the m_cSortByOpts list index based on the passed in lID
     * @param lID
     * @return Returns the config index or -1 if not found
     */
    protected int findSortByIndex(long lID)
    {
        if(m_cSortByOpts == null)
            return (-1);
        
        GenericOption cGenericOption;
        int           i;
        int           iCount;
        
        for(i=0,iCount=m_cSortByOpts.length;i < iCount;i++)
        {
            cGenericOption = m_cSortByOpts[i];
            
            if(cGenericOption.m_lID == lID)
                return (i);
        }
        
        return (-1);
    }

    /**
     * Find the m_cSortByOpts2 list index based on the passed in sID
     * @param sID
     * @return Returns the config index or -1 if not found
     */
    protected int findSortByIndex2(String sID)
    {
        if(m_cSortByOpts2 == null)
            return (-1);
        
        GenericOption cGenericOption;
        int           i;
        int           iCount;
        
        for(i=0,iCount=m_cSortByOpts2.length;i < iCount;i++)
        {
            cGenericOption = m_cSortByOpts2[i];
            
            if(cGenericOption.m_sID.equals(sID))
                return (i);
        }
        
        return (-1);
    }
    
    /**
     * Find the m_cSortByOpts2 list index based on the passed in lID
     * @param lID
     * @return Returns the config index or -1 if not found
     */
    protected int findSortByIndex2(long lID)
    {
        if(m_cSortByOpts2 == null)
            return (-1);
        
        GenericOption cGenericOption;
        int           i;
        int           iCount;
        
        for(i=0,iCount=m_cSortByOpts2.length;i < iCount;i++)
        {
            cGenericOption = m_cSortByOpts2[i];
            
            if(cGenericOption.m_lID == lID)
                return (i);
        }
        
        return (-1);
    }
    
    /**
     * Toggle the sort order by one selection, if at the end of the list of sort orders then start over
     */
    protected void toggleSortOrder()
    {
        // A negative index means nothing is selected, and then the toggle does nothing. This
        // method does not build the list if it is missing.
        if(m_cSortOrderOpts == null || m_iSelectedSortOrderOptionsIndex < 0)
            return;
        
        int iNew = m_iSelectedSortOrderOptionsIndex + 1;
        
        // Wraps around: with 3 options and index 2 selected, the next index is 3, which becomes 0.
        if(iNew >= m_cSortOrderOpts.length)
            iNew = 0;
        
        setSortOrderOption(m_cSortOrderOpts[iNew].m_sID);
    }

    /**
     * Toggle the sort order by one selection, if at the end of the list of sort orders
     * then start over
     */
    protected void toggleSortOrder2()
    {
        if(m_cSortOrderOpts2 == null || m_iSelectedSortOrderOptionsIndex2 < 0)
            return;
        
        int iNew = m_iSelectedSortOrderOptionsIndex2 + 1;
        
        if(iNew >= m_cSortOrderOpts2.length)
            iNew = 0;
        
        setSortOrderOption2(m_cSortOrderOpts2[iNew].m_sID);
    }
    
    /**
     * Toggle the group by order, if at the end of the list of groups start over
     */
    protected void toggleGroupByOrder()
    {
        if(m_cGroupByOrder == null)
            getGroupByOrderOptions();
        
        if(m_cGroupByOrder == null)
            return;
        
        // Find the index of current group by sort order, -1 if not found
        int iNew=-1;
        for(int i=0, iCount=m_cGroupByOrder.length;i < iCount;i++)
        {
            if(m_cGroupByOrder[i].m_lID == m_lGroupBySortOrder)
            {
                iNew = i;
                break;
            }
        }
        
        // Go to the next one in the list or back to begining
        iNew++;
        // Example: with 4 entries and the current one at index 3, the next index is 4, which wraps
        // to 0.
        if(iNew >= m_cGroupByOrder.length)
            iNew = 0;

        m_lGroupBySortOrder = m_cGroupByOrder[iNew].m_lID;
    }
    
    protected void onUIModeChanged()
    {
        // Recreate the activity so the layout is reloaded
        Log.d(TAG, "onUIModeChanged() Recreating activity");
        // Recreating the activity reloads the layout for the new UI mode. State not saved through
        // the normal lifecycle is lost.
        recreate(); 
    }
    
    /**
     * Given the results of the startActivityForResult() either uri or picture file should be
     * set, save that data so we can load after the activity is done.
     * @param cIntent
     */
    protected void saveAttachmentForLater(Intent cIntent, int iType, String sTmpPictureFile)
    {
        Log.d(TAG, "saveAttachmentForLater(" + iType  + ", " + sTmpPictureFile + ")");
        
        Uri      cUri = null;
        
        if(cIntent != null)
            cUri = cIntent.getData();
        
        if(cUri != null)
        {
            // A URI returned in the intent takes priority over the temporary picture file. The
            // picture file is used only when there is no URI or it cannot be converted.
            AttachmentInfo cAttachmentInfo = AttachmentListControl.uriToAttachment(getContext(), cUri);

            if(cAttachmentInfo != null)
            {
                App.setLocalSetting(getContext(), "AttachmentIntentType", iType);
                App.setLocalSetting(getContext(), "AttachmentFile", cAttachmentInfo.File);
                App.setLocalSetting(getContext(), "AttachmentName", cAttachmentInfo.Name);
                Log.d(TAG, "saveAttachmentForLater() Saved type and intent data");
                
                // We are done, no need to save the picture
                return;
            }
        }
            
        if(sTmpPictureFile != null)
        {
            App.setLocalSetting(getContext(), "AttachmentIntentType", iType);
            // For a picture file, the file name is stored as both the file and the display name.
            App.setLocalSetting(getContext(), "AttachmentFile", Attachment.getNameFromFile(sTmpPictureFile));
            App.setLocalSetting(getContext(), "AttachmentName", Attachment.getNameFromFile(sTmpPictureFile));
            Log.d(TAG, "saveAttachmentForLater() Saved type and picture file name");
        }
    }

    /*
     * Load the attachment that was saved in the local settings and add it to the attachment control
     */
    protected void loadAttachmentFromBefore()
    {
        if(m_cTabletActivity != null)
        {
            Log.d(TAG, "loadAttachmentFromBefore() Calling tablet activity of loadAttachmentFromBefore()");
            ((BaseActivity)m_cTabletActivity).loadAttachmentFromBefore();
            return;
        }
        
        // A type of 0 means nothing is pending. saveAttachmentForLater only writes a type when it
        // saves a file, so a 0 type passed there would be indistinguishable from "nothing saved".
        int iType = (int)App.getLocalSetting(getContext(), "AttachmentIntentType", (long)0);
        Log.d(TAG, "loadAttachmentFromBefore() (AttachmentIntentType: " + iType + ")");
        
        if(iType != 0)
        {
            m_attachmentInfoSaved = new AttachmentInfo();
            m_attachmentInfoSaved.File = App.getLocalSetting(getContext(), "AttachmentFile", null);
            m_attachmentInfoSaved.Name = App.getLocalSetting(getContext(), "AttachmentName", null);
            m_attachmentInfoSaved.RecordID   = App.getLocalSetting(getContext(), "AttachmentRecordID", (long)0);
            m_attachmentInfoSaved.RecordType = (int)App.getLocalSetting(getContext(), "AttachmentRecordType", (long)0);
            
            if(m_viewGetFileListenerSource == null)
            {
                int iViewID = (int)App.getLocalSetting(getContext(), "AttachmentControlID", (long)0);
                m_viewGetFileListenerSource = findViewById(iViewID);
                
                Log.d(TAG, "loadAttachmentFromBefore() View id: " + iViewID + " (" + (m_viewGetFileListenerSource != null ? "Found view" : "View not found") + ")");
            }
    
            // The keys are cleared before the attachment is applied. This way a saved attachment
            // is consumed at most once, even when its control cannot be found.
            App.clearLocalSetting(getContext(), "AttachmentIntentType");
            App.clearLocalSetting(getContext(), "AttachmentFile");
            App.clearLocalSetting(getContext(), "AttachmentName");
            App.clearLocalSetting(getContext(), "AttachmentRecordID");
            App.clearLocalSetting(getContext(), "AttachmentRecordType");
            App.clearLocalSetting(getContext(), "AttachmentControlID");

            if(m_attachmentInfoSaved != null && m_viewGetFileListenerSource != null && m_viewGetFileListenerSource instanceof AttachmentListControl)
            {
                Log.d(TAG, "loadAttachmentFromBefore() Adding attachment");
                
                ((AttachmentListControl)m_viewGetFileListenerSource).addAttachment(m_attachmentInfoSaved);

                // Edit activities only add the attachment to the control. Every other activity
                // also writes it straight to the database.
                if(!(BaseActivity.this instanceof BaseEditActivity))
                    App.DB.updateAttachment(m_attachmentInfoSaved);
                
                return;
            }
            else
                Log.d(TAG, "loadAttachmentFromBefore() AttachmentListControl not found");
        }
    }
    
    /**
     * Allows check to the note to determine if we need an HTML TextView 
     * @param sNotes
     */
    public static boolean useHTMLNotes(String sNotes)
    {
        if(sNotes == null || sNotes.length() == 0)
            return (false);
        
        // The note is lowercased once up front, so every tag test below is case-insensitive.
        sNotes = sNotes.toLowerCase();
        boolean bUseHTML = false;
        
        if(sNotes.contains("<b>") || sNotes.contains("<htm") || sNotes.contains("<br>") || sNotes.contains("<p>") || sNotes.contains("<mark>"))
            bUseHTML = true;
        
        if(!bUseHTML && App.isHTMLNoteSupported())
        {
            if(sNotes.contains("<b>") || 
                sNotes.contains("<i>") || 
                sNotes.contains("<u>") || 
                sNotes.contains("<ol>") || 
                sNotes.contains("<ul>") || 
                sNotes.contains("<li>") || 
                sNotes.contains("<a ") || 
                sNotes.contains("<table>"))
                bUseHTML = true;
        }
        
        // Check for any XML tags that end with /> indicating the tag is empty as in no beginning tag with a value, this is
        // not totally correct but will be good enough for our purposes
        if(!bUseHTML)
        {
            try
            {
                // A self-closing tag such as "<x/>" marks the note as HTML. For each "/>", walk
                // back to the nearest '<' to isolate the tag text. With no '<' before it, the text
                // runs from the start of the note.
                int iIndex = sNotes.indexOf("/>");
                
                while(iIndex >= 0 && !bUseHTML)
                {
                    int iStart = iIndex - 1;
                    for(;iStart >= 0;iStart--)
                    {
                        if(sNotes.charAt(iStart) == '<')
                            break;
                    }
                    if(iStart < 0)
                        iStart = 0;
                    
                    // If the tag is too big, probably not an XML tag so skip
                    if(iIndex - iStart > 100)
                    {
                        iIndex = sNotes.indexOf("/>", iIndex+1);
                        continue;
                    }
                    
                    String sTag = sNotes.substring(iStart, iIndex);
                    
                    // Links such as <http.../> or <tel:.../> are not tags, so skip them
                    if(sTag.toLowerCase().startsWith("<http") || sTag.startsWith("<tel:"))
                    {
                        iIndex = sNotes.indexOf("/>", iIndex+1);
                        continue;
                    }
                    
                    // If we got here it is an object tag and needs to be shown as HTML
                    bUseHTML = true;
                }
            }
            catch(Exception ex)
            {
                Log.e("BaseActivity", "useHTMLNotes()", ex);
            }
        }

        // Once we see an HTML note, turn on the preference so notes will show the HTML controls
        if(bUseHTML && App.isHTMLNoteSupported() && !App.getPrefBool("showHTMLControls") && !App.getPrefBool("userChangedHTML"))
        {
            // Backup before we add the preference
            BackupHelper.createHTMLBackup(App.getContext());
            
            App.setPrefBool("showHTMLControls", true);
        }
        
        return (bUseHTML);
    }

    /**
     * Remove the style and title blocks from the HTML note
     * @param sNotes
     */
    public static String fixHTMLNotes(String sNotes)
    {
        // Null or whitespace-only notes are returned as they are.
        if(Utility.isNullOrWhiteSpace(sNotes))
            return (sNotes);
        
        // Remove the <style>...</style> tags, they override standard fonts and colors
        sNotes = removeHTMLTag(sNotes, "style");
        
        // Remove the <title></title> tag as it will not be displayed
        sNotes = removeHTMLTag(sNotes, "title");

        return (sNotes);
    }

    public static CharSequence textToHTMLSpan(String sNotes)
    {
        if(Utility.isNullOrWhiteSpace(sNotes))
            return (new SpannableString(""));
        
        // A note with no HTML markers is returned as the plain String, not a Spanned.
        if(!useHTMLNotes(sNotes))
            return (sNotes);
        
        // If we hit a problem showing the notes as HTML the non HTML notes are still accessible
        try
        {
            Spanned spanNote = null;
            
            if(!App.isHTMLNoteSupported())
                spanNote = android.text.Html.fromHtml(fixHTMLNotes(sNotes));
            else
            {
                Log.d("BaseActivity", "Note (with HTML): " + sNotes);
                spanNote = HtmlHelper.htmlToSpan(fixHTMLNotes(sNotes));
            }

            // Treat non-breaking spaces (160) as spaces when checking for text
            String sNoteWithoutHTML = spanNote.toString().replace( (char)160, ' ').trim();
            
            // If there is no text, don't return a Spanned
            if(sNoteWithoutHTML.length() == 0)
                return (new SpannableString("") );
            
            return (spanNote);
        }
        catch(Exception ex)
        {
            Log.e("BaseActivity", "textToHTMLSpan()", ex);
        }
        
        // This fallback runs only after an exception; the raw note text is still shown, just
        // without formatting.
        return (new SpannableString(sNotes) );
    }
    
    /**
     * Remove an HTML block in the given note
     * @param sNote
     * @param sTag
     */
    public static String removeHTMLTag(String sNote, String sTag)
    {
        // A null or blank note or tag is returned unchanged.
        if(Utility.isNullOrWhiteSpace(sNote) || Utility.isNullOrWhiteSpace(sTag))
            return (sNote);
        
        boolean bDone = false;
        while(!bDone)
        {
            bDone = true;
            
            int     iNoteLength  = sNote.length();
            // Searching runs on uppercased copies so "<Style" and "<STYLE" both match. The indexes
            // found are then applied to the original string, which keeps its own casing.
            String  sNoteTest    = sNote.toUpperCase();
            String  sTagTest     = "<" + sTag.toUpperCase();
            int     iTagStart    = sNoteTest.indexOf(sTagTest);
            
            if(iTagStart >= 0)
            {
                sTagTest = "</" + sTag.toUpperCase();
                // The closing-tag search starts past the opening tag's name, so the opening tag
                // itself can never match as its own end.
                int iTagEnd = sNoteTest.indexOf(sTagTest, iTagStart + sTag.length() );
                
                if(iTagEnd > iTagStart)
                {
                    int iClose = iTagEnd;

                    while(iClose < iNoteLength && sNoteTest.charAt(iClose) != (int)'>')
                        iClose++;
                    
                    // Strip out the tag block
                    sNote = sNote.substring(0, iTagStart) + sNote.substring(iClose+1);
                    
                    // If we modified the string we have to start over
                    bDone = false;
                    break;
                }
            }
        }
        
        return (sNote);
    }
    
    /*
     * Given a category string get the ringtone name
     */
    protected String getRingtoneNameFromCategories(String sCategories)
    {
        Cursor cCursor  = null;
        String sRet     = null;
        long   lID      = App.DB.getRingtoneForCategories(sCategories);
            
        if(lID > 0)
        {
            cCursor = App.DB.getRingtone(lID);
            
            if (cCursor != null)
            {
                if (cCursor.moveToFirst())
                {
                    // The ringtone name is read from column 6 of the ringtone cursor. The result
                    // is null when the categories map to no ringtone or the row is missing.
                    sRet = cCursor.getString(6);
                }
                
                // The cursor is closed whether or not a row was found.
                cCursor.close();
            }
        }
        
        return (sRet);
    }
    
    public static class SyncCalendarTask extends AsyncTask <Void, Void, Void>
    {
        /**
         * Only a weak reference is held, so a pending sync does not keep the activity alive. If
         * the context has been collected, nothing is synced.
         */
        private WeakReference<Context>  ContextRef = null;
        private long                    EventID   = 0;
        
        public SyncCalendarTask(Context cContext, long lRecordID)
        {
            ContextRef = new WeakReference<Context>(cContext);
            EventID   = lRecordID;
        }
        
        @Override
        protected Void doInBackground(Void... params)
        {
            Context cContext = ContextRef.get();
 
            // Record IDs of 0 or below are skipped. Sync failures are logged rather than passed to
            // the caller.
            if(cContext != null && EventID > 0)
            {
                Log.d("BaseActivity", "SyncCalendarTask() START");

                try
                {
                    CalendarSync.syncRecordToNative(cContext, EventID, 0L);
                }
                catch(Exception ex)
                {
                    Log.e("BaseActivity", "SyncCalendarTask.doInBackground()", ex);
                }

                Log.d("BaseActivity", "SyncCalendarTask() END");
            }

            return null;
       }
    }

    protected void startSyncCalendarTask(long lTaskID)
    {
        new SyncCalendarTask(getContext(), lTaskID).execute();
    }
    
    /**
     * Look up a color from the theme converting it to a @ColorInt to be consumed by the caller
     * @param resId of the color in the theme i.e. R.attr.someColor
     * @return The converted color value @ColorInt to pass to methods like setBorderColor(int value)
     */
    protected @ColorInt int getThemedColor(@AttrRes int resId)
    {
        try
        {
            TypedValue typedValue = new TypedValue();  
            getTheme().resolveAttribute(resId, typedValue, true);
            // resolveAttribute is asked to resolve references, so data holds the final color
            // value. White is returned only when an exception is thrown.
            return typedValue.data;
        }
        catch(Exception ex)
        {
            Log.e(TAG, "getThemedColor()", ex);
        }
        
        return Color.WHITE;
    }

    protected void clearFocus()
    {
        View cView = getCurrentFocus();
        
        if(cView != null)
            cView.clearFocus();
    }
    
    protected boolean isOwnerSupported()
    {
        return !Utility.isNullOrWhiteSpace(getOwnerPreference());
    }
    
    protected String getOwnerPreference()
    {
        return App.getPrefStr("cloudOwnerName");
    }
    
    /**
     * Set an editor action listener on the edit text that does not consume the action
     * @param cEditText
     */
    protected void setEditTextCloseOnDone(EditText cEditText)
    {
        if(cEditText == null)
            return;

        cEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the action unconsumed, so the platform's default handling
                // for the editor action still runs.
                return false;
            }
        });
    }
    
    protected void postPrefCommit()
    {
        postPrefCommit(false);
    }

    protected void postPrefCommit(final boolean bForceCommit)
    {
        // The preference commit runs on its own thread, away from the caller's thread. It is
        // skipped when App.DB is not available, and errors are only logged.
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    if(App.DB != null)
                        App.DB.checkCommitPrefs(bForceCommit);
                }
                catch(Exception ex)
                {
                    Log.e(TAG, "postPrefCommit()", ex);
                }
            }
        }).start();
    }
    
    protected View findSearchBar()
    {
        if(!useSearchBar())
            return null;
        
        return findViewById(R.id.searchBar);
    }
    
    protected LinearLayout findSearchBarOptions()
    {
        if(!useSearchBar())
            return null;
        
        View cLayout = findSearchBar();
        
        if(cLayout != null)
            return ((LinearLayout) cLayout.findViewById(R.id.searchBarOptions));
        
        return null;
    }
    
    /*
     * Load the searchable info on a background thread, then call initializeSearchBar(SearchableInfo cSearchableInfo)
     */
    protected void initializeSearchBar()
    {
        if(!useSearchBar())
            return;
        
        new Thread(new Runnable()
        {
            public void run()
            {
                // The searchable info is looked up off the UI thread. m_handler must already be
                // set, because the result is posted through it. cInfo may be null.
                SearchManager manager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
                final SearchableInfo cInfo = manager.getSearchableInfo(new ComponentName(getContext(), SearchableActivity.class) );

                // Post back to the handler's thread
                m_handler.post(new Runnable()
                {
                    public void run()
                    {
                        // Runs on m_handler's thread, which is where the search bar views are set
                        // up.
                        initializeSearchBar(cInfo);
                    }
                });
            }
        }).start();
    }
    
    /**
     * Describes the search bar settings panel. The Include flags and the Filters list decide which
     * controls are built. The fields under "Current settings" are written in place by those
     * controls, so the same instance always holds the latest choices.
     */
    public static class SearchBarOptions {
        public long   RecordType         = 0;
        public String Title              = null;
        public ArrayList<BaseOption<Long>> Filters = new ArrayList<BaseOption<Long>>();
        public boolean IncludeCompleted  = false;
        public boolean IncludeDateRange  = false;
        public boolean IncludeSearchBy   = false;
        
        // Current settings
        public long SelectedFilterValue = 0;
        /**
         * 0 means partial match and 1 means exact match. Any other value leaves both buttons
         * unchecked.
         */
        public long SearchByValue       = 0;
        public boolean Completed        = false;
        public long StartDateFilter     = 0;
        public long EndDateFilter       = 0;
        /**
         * True shows the From/To grid, and false selects "All records".
         */
        public boolean UseDateRange     = true;
        
        public SearchBarOptions(long iRecordType, String sTitle) {
            super();
            RecordType = iRecordType;
            Title      = sTitle;
        }

        /**
         * The title alone does not count as an option. A null or empty Filters list with all
         * Include flags false returns false, and the settings icon is then hidden.
         */
        public boolean hasOptions() {
            if (Filters != null && 
                Filters.size() > 0)
                return true;
            else if (IncludeCompleted ||
                     IncludeDateRange ||
                     IncludeSearchBy)
                return true;
            else
                return false;
        }
    }
    
    /**
     * A label/value pair for one radio button. Value becomes the button's tag and is unboxed when
     * compared, so it must not be null.
     */
    public static class BaseOption<T> {
        public BaseOption(T value, String text) {
            super();
            Value = value;
            Text  = text;
        }
        
        public T Value   = null;
        public String Text = null;
    }
    
    
    
    /**
     * With a null searchableInfo nothing is wired up, and the options panel is not built either.
     */
    protected void initializeSearchBar(SearchableInfo searchableInfo) {
    	if (!useSearchBar())
    		return;
    	
        if (searchableInfo != null) {
            View view = findSearchBar();
            if (view == null)
                return;
                
            final SearchView searchView = (SearchView) view.findViewById(R.id.searchViewSearch);
            searchView.setSearchableInfo(searchableInfo);
            
            // Set the text color
            if (isThemeBlack(m_iThemeID))
                ((EditText) searchView.findViewById(BaseActivity.this.getContext().getResources().getIdentifier("android:id/search_src_text", null, null))).setTextColor(0xffffffff);
            else
                ((EditText) searchView.findViewById(BaseActivity.this.getContext().getResources().getIdentifier("android:id/search_src_text", null, null))).setTextColor(0xff000000);
            
            // Close the search view when it loses focus
            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // Losing focus hides the whole search bar, not just the keyboard.
                    if (!hasFocus) {
                        if (BaseActivity.this.findSearchBar() != null)
                            BaseActivity.this.findSearchBar().setVisibility(View.GONE);
                    }
                }
            });
            
            view.findViewById(R.id.imageViewSearchSettings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    View viewOptions = findSearchBarOptions();
                    if (viewOptions != null)
                        viewOptions.setVisibility(viewOptions.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            });

            addSearchBarOptions();
        }
    }

    /**
     * Returns true whenever the search bar is in use, whether or not it was visible.
     */
    protected boolean closeSearchBar() {
    	if (!useSearchBar())
    		return false;
    	
        View viewSearch = findSearchBar();
        if (viewSearch.getVisibility() == View.VISIBLE) {
            viewSearch.setVisibility(View.GONE);
            hideKeyboard(viewSearch);
        }
        return true;
    }

    protected boolean isSearchBarVisible() {
    	if (!useSearchBar())
    		return false;
    	
        View viewSearch = findSearchBar();
        if (viewSearch != null &&
            viewSearch.getVisibility() == View.VISIBLE)
            return true;
        return false;
    }

    /**
     * Add the search bar options
     */
    private void addSearchBarOptions() {
        LinearLayout viewSearchBarOptions = findSearchBarOptions();
        if (viewSearchBarOptions == null)
            return;

        final SearchBarOptions options = getSearchBarOptions();
        if (options == null)
            return;
        
        // Returns before removeAllViews, so an existing panel is left as it is while the icon is
        // hidden.
        if (!options.hasOptions()) {
            // Disable the options menu
            View view = findSearchBar();
            view.findViewById(R.id.imageViewSearchSettings).setVisibility(View.GONE);
            
            return;
        }
        
        // Clearing first means a repeated call rebuilds the panel instead of adding duplicate
        // controls.
        viewSearchBarOptions.removeAllViews();
        
        // Title
        addSearchBarOptionTitle(options);

        // Add the filter button
        if (options.Filters != null &&
            options.Filters.size() > 0) {
            addSearchBarSeparator();
            addSearchBarOptionFilters(options);
        }

        if (options.IncludeSearchBy) {
            addSearchBarSeparator();
            addSearchBarOptionSearchBy(options);
        }
        
        // The date range and completed controls share one "other filters" header. Both are added
        // when either flag is set.
        if (options.IncludeDateRange ||
            options.IncludeCompleted) {
            addSearchBarSeparator();
            addSearchBarHeader(getString(R.string.other_filters), 1);
            addSearchBarOptionDateRange(options);
            addSearchBarOptionCompleted(options);
        }
    }
    
    private void addSearchBarSeparator() {
        LinearLayout viewSearchBarOptions = findSearchBarOptions();
        if (viewSearchBarOptions == null)
            return;

        View viewSep = new View(getContext());
        LinearLayout.LayoutParams paramsSep = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The separator is 1 raw pixel high, not 1 dp.
        paramsSep.height = 1;
        viewSep.setLayoutParams(paramsSep);
        viewSep.setBackgroundColor(getResources().getColor(android.R.color.holo_blue_dark));
        viewSearchBarOptions.addView(viewSep);
    }

    private void addSearchBarHeader(String sTitle, int iNestLevel) {
        LinearLayout viewSearchBarOptions = findSearchBarOptions();
        if (viewSearchBarOptions == null)
            return;

        // Level 0 uses 22sp, level 1 uses 18sp and level 2 uses 16sp. Any other level keeps 22sp.
        int iTextSizeId = 22;
        switch(iNestLevel) {
            case 0:
                iTextSizeId = 22;
                break;
                
            case 1:
                iTextSizeId = 18;
                break;
            
            case 2:
                iTextSizeId = 16;
                break;
        }

        TextView textViewFilter = new TextView(getContext());
        LinearLayout.LayoutParams paramsFilter = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (iNestLevel > 1)
        	paramsFilter.leftMargin = (int) (10 * App.getDisplayMetrics(getContext()).density) * (iNestLevel-1);
        textViewFilter.setLayoutParams(paramsFilter);
        textViewFilter.setTextSize(TypedValue.COMPLEX_UNIT_SP, iTextSizeId);
        textViewFilter.setText(sTitle);
        viewSearchBarOptions.addView(textViewFilter);
    }
    
    private void addSearchBarOptionTitle(SearchBarOptions options) {
    	addSearchBarHeader(options.Title, 0);    	
    }
    
    private void addSearchBarOptionFilters(final SearchBarOptions options) {
        LinearLayout viewSearchBarOptions = findSearchBarOptions();
        if (viewSearchBarOptions == null ||
            options == null ||
            options.Filters == null ||
            options.Filters.size() == 0)
            return;
        
            addSearchBarHeader(getString(R.string.search_filter), 1);
            
            // Add a group
            RadioGroup groupFilters = new RadioGroup(getContext());
            groupFilters.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            viewSearchBarOptions.addView(groupFilters);
            
            // Add the filter options
            for(BaseOption<Long> filter : options.Filters) {
                RadioButton radioButtonFilter = new RadioButton(getContext());
                radioButtonFilter.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                radioButtonFilter.setText(filter.Text);
                radioButtonFilter.setTag(filter.Value);
                radioButtonFilter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                groupFilters.addView(radioButtonFilter);

                // The long field and the Long value are compared numerically after unboxing. The
                // match is checked before the listener is attached, so the initial selection does
                // not trigger a requery.
                if (options.SelectedFilterValue == filter.Value)
                    radioButtonFilter.setChecked(true);
                
                // Add listener
                radioButtonFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // A radio group also fires this listener on the button being unchecked.
                        // Only the newly checked button updates the selection and requeries.
                        if (buttonView.isChecked()) {
                            options.SelectedFilterValue = (Long) buttonView.getTag();
                            
                            onSearchBarOptionChanged(options);
                            requerySearchBar();
                        }
                    }
                });
            }
    }
    
    private void addSearchBarOptionSearchBy(final SearchBarOptions options) {
        LinearLayout viewSearchBarOptions = findSearchBarOptions();
        if (viewSearchBarOptions == null ||
             options == null)
            return;

        addSearchBarHeader(getString(R.string.search_by), 1);
        
        // Add a group
        RadioGroup groupFilters = new RadioGroup(getContext());
        groupFilters.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        viewSearchBarOptions.addView(groupFilters);
        
        // Partial match
        RadioButton radioButtonFilter = new RadioButton(getContext());
        radioButtonFilter.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        radioButtonFilter.setText(getString(R.string.partial_match));
        // The tag carries the SearchByValue written back by the listener: 0 for partial match.
        radioButtonFilter.setTag((long) 0);
        radioButtonFilter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        groupFilters.addView(radioButtonFilter);
        if (options.SearchByValue == 0)
            radioButtonFilter.setChecked(true);
        
        // Add listener
        radioButtonFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isChecked()) {
                    options.SearchByValue = (Long) buttonView.getTag();
                
                    onSearchBarOptionChanged(options);
                    requerySearchBar();
                }
            }
        });
        
        // Exact match
        radioButtonFilter = new RadioButton(getContext());
        radioButtonFilter.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        radioButtonFilter.setText(getString(R.string.exact_match));
        // 1 for exact match.
        radioButtonFilter.setTag((long) 1);
        radioButtonFilter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        groupFilters.addView(radioButtonFilter);
        if (options.SearchByValue == 1)
            radioButtonFilter.setChecked(true);
        
        // Add listener
        radioButtonFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isChecked()) {
                    options.SearchByValue = (Long) buttonView.getTag();
                
                    onSearchBarOptionChanged(options);
                    requerySearchBar();
                }
            }
        });
    }

    private void addSearchBarOptionDateRange(final SearchBarOptions options) {
        LinearLayout viewSearchBarOptions = findSearchBarOptions();
        if (viewSearchBarOptions == null ||
            options == null)
            return;

        // Add a group
        RadioGroup groupFilters = new RadioGroup(getContext());
        groupFilters.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        viewSearchBarOptions.addView(groupFilters);
        
        // All records
        RadioButton radioButtonFilter = new RadioButton(getContext());
        radioButtonFilter.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        radioButtonFilter.setText(getString(R.string.category_search_all_records));
        radioButtonFilter.setTag((long) 0);
        radioButtonFilter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        groupFilters.addView(radioButtonFilter);
        // Initial state is set before the listener is attached, so building the panel does not
        // requery.
        radioButtonFilter.setChecked(!options.UseDateRange);

        // Add listener
        radioButtonFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switching buttons fires both listeners, one per button. This one inverts the
                // checked state, so both handlers write the same UseDateRange value in either
                // order.
                options.UseDateRange = !buttonView.isChecked();
                onSearchBarOptionChanged(options);
                requerySearchBar();

                // The grid is found through the radio group's tag, set below, because the listener
                // has no other reference to it. The tag is set before the panel can be shown, so
                // it is present on any click.
                GridLayout grid = (GridLayout) ((RadioGroup)buttonView.getParent()).getTag();
                grid.setVisibility(options.UseDateRange ? View.VISIBLE : View.GONE);
            }
        });
        
        // Date range
        radioButtonFilter = new RadioButton(getContext());
        radioButtonFilter.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        radioButtonFilter.setText(getString(R.string.search_date_range));
        radioButtonFilter.setTag((long) 0);
        radioButtonFilter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        groupFilters.addView(radioButtonFilter);
        radioButtonFilter.setChecked(options.UseDateRange);

        // Add listener
        radioButtonFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                options.UseDateRange = buttonView.isChecked();
                onSearchBarOptionChanged(options);
                requerySearchBar();

                GridLayout grid = (GridLayout) ((RadioGroup)buttonView.getParent()).getTag();
                grid.setVisibility(options.UseDateRange ? View.VISIBLE : View.GONE);
            }
        });
        
        float fDensity = App.getDisplayMetrics(getContext()).density;
        GridLayout gridDateRange = new GridLayout(getContext());
        LinearLayout.LayoutParams paramsDateRange = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The left margin is 10dp truncated to pixels and then multiplied by 4. At density 1.5
        // this gives (int)15*4 = 60px.
        paramsDateRange.leftMargin  = (int)(10 * fDensity) * 4;
        paramsDateRange.rightMargin = (int)(10 * fDensity);
        paramsDateRange.gravity     = Gravity.RIGHT;
        gridDateRange.setLayoutParams(paramsDateRange);
        gridDateRange.setRowCount(2);
        gridDateRange.setColumnCount(2);
        // Links the grid to the group for the listeners above.
        groupFilters.setTag(gridDateRange);
        gridDateRange.setVisibility(options.UseDateRange ? View.VISIBLE : View.GONE);
        
        final ClxSimpleDateFormat sdf = ClxSimpleDateFormat.getDateFormat(getContext());

        // Add the from text
        TextView textViewFromDate = new TextView(getContext());
        textViewFromDate.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textViewFromDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textViewFromDate.setText(getString(R.string.from) + ": ");
        gridDateRange.addView(textViewFromDate);

        final TextView textViewStartDate = new TextView(getContext());
        textViewStartDate.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textViewStartDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textViewStartDate.setText(sdf.format(options.StartDateFilter));
        gridDateRange.addView(textViewStartDate);
        textViewStartDate.setBackgroundResource(R.drawable.button_selector);
        
        // Setup the date picker
        textViewStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                // The picker opens on the day of the stored start time, in the device's default
                // time zone.
                cal.setTimeInMillis(options.StartDateFilter);

                ClxDatePickerDialog datePicker = new ClxDatePickerDialog(BaseActivity.this.getContext(), m_iThemeID);
                datePicker.initialize(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                datePicker.setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener() {
                    @Override
                    public void onDateSelected(int year, int month, int day) {
                        Calendar calAfter = Calendar.getInstance();
                        // Calendar.MONTH is zero-based, the same as the value the picker was
                        // initialised with, so no offset is applied.
                        calAfter.set(Calendar.YEAR, year);
                        calAfter.set(Calendar.MONTH, month);
                        calAfter.set(Calendar.DAY_OF_MONTH, day);
                        // The chosen day is stored as its local midnight, so the time of day from
                        // getInstance() does not leak into the filter.
                        calAfter.set(Calendar.HOUR_OF_DAY, 0);
                        calAfter.set(Calendar.MINUTE, 0);
                        calAfter.set(Calendar.SECOND, 0);
                        calAfter.set(Calendar.MILLISECOND, 0);
                        options.StartDateFilter = calAfter.getTimeInMillis();
                        textViewStartDate.setText(sdf.format(options.StartDateFilter));
                        onSearchBarOptionChanged(options);
                        requerySearchBar();
                    }
                });
                datePicker.show();
            }
        });

        // Add the to text
        TextView textViewToDate = new TextView(getContext());
        textViewToDate.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textViewToDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textViewToDate.setText(getString(R.string.to) + ": ");
        gridDateRange.addView(textViewToDate);

        final TextView textViewEndDate = new TextView(getContext());
        textViewEndDate.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textViewEndDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textViewEndDate.setText(sdf.format(options.EndDateFilter));
        gridDateRange.addView(textViewEndDate);
        textViewEndDate.setBackgroundResource(R.drawable.button_selector);
        
        // Setup the date picker
        textViewEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                // The picker opens on the stored end day.
                cal.setTimeInMillis(options.EndDateFilter);

                ClxDatePickerDialog datePicker = new ClxDatePickerDialog(BaseActivity.this.getContext(), m_iThemeID);
                datePicker.initialize(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                datePicker.setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener() {
                    @Override
                    public void onDateSelected(int year, int month, int day) {
                        Calendar calAfter = Calendar.getInstance();
                        calAfter.set(Calendar.YEAR, year);
                        calAfter.set(Calendar.MONTH, month);
                        calAfter.set(Calendar.DAY_OF_MONTH, day);
                        // The end date is also stored as the start of its day, not the end.
                        calAfter.set(Calendar.HOUR_OF_DAY, 0);
                        calAfter.set(Calendar.MINUTE, 0);
                        calAfter.set(Calendar.SECOND, 0);
                        calAfter.set(Calendar.MILLISECOND, 0);
                        options.EndDateFilter = calAfter.getTimeInMillis();
                        textViewEndDate.setText(sdf.format(options.EndDateFilter));
                        onSearchBarOptionChanged(options);
                        requerySearchBar();
                    }
                });
                datePicker.show();
            }
        });

        viewSearchBarOptions.addView(gridDateRange);
    }
    
    private void addSearchBarOptionCompleted(final SearchBarOptions options) {
        LinearLayout viewSearchBarOptions = findSearchBarOptions();
        if (viewSearchBarOptions == null ||
             options == null)
            return;

        float fDensity = App.getDisplayMetrics(getContext()).density;
        
        CheckBox checkBoxCompleted = new CheckBox(getContext());
        LinearLayout.LayoutParams paramsCompleted = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        checkBoxCompleted.setLayoutParams(paramsCompleted);
        checkBoxCompleted.setText(R.string.search_completed);
        checkBoxCompleted.setChecked(options.Completed);
        checkBoxCompleted.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                options.Completed = buttonView.isChecked();
                onSearchBarOptionChanged(options);
                requerySearchBar();
            }
        });
        viewSearchBarOptions.addView(checkBoxCompleted);
    }

    /**
     * Called when a search bar option changes, or should trigger a re-search
     */
    protected void onSearchBarOptionChanged(final SearchBarOptions options) {
        if (Log.isEnabled() &&
            options != null) {
            String sDateRange = "";
            if (options.IncludeDateRange) {
                ClxSimpleDateFormat sdf = ClxSimpleDateFormat.getDateFormat(BaseActivity.this.getContext());
                sDateRange = sdf.format(options.StartDateFilter) + " - " + sdf.format(options.EndDateFilter); 
                sDateRange = ", DateRange: " + sDateRange;
            }
            Log.d(TAG, "onSearchBarOptionChanged() SelectedFilterValue: " + options.SelectedFilterValue + ", SearchByValue: " + options.SearchByValue + ", Completed: " + options.Completed + " " + sDateRange);
        }
    }
    
    /**
     * Call when the search bar should be requeried
     */
    protected void requerySearchBar() {
    	if (!useSearchBar())
    		return;
    	
        // Simulate a search
        View searchView = findSearchBar();
        if (searchView != null) {
            final SearchView searchViewSearch   = (SearchView) searchView.findViewById(R.id.searchViewSearch);
            final EditText   editTextViewSearch = (EditText)   searchView.findViewById(R.id.searchTextViewSearch);
            // The search is rerun only while the SearchView is shown. The current query text is
            // set again without submitting it.
            if (searchViewSearch.getVisibility() == View.VISIBLE) {
                searchViewSearch.setQuery(searchViewSearch.getQuery(), false);
            }
        }
    }

    /**
     * Updates the places API usage
     */
    protected void updatePlacesAPIUsage() {
        PlacesAutocomplete.updatePlacesAPIUsage(getContext());
    }

    /**
     * Verify that persistent storage is enabled.
     */
    protected boolean verifyPersistentStorage(boolean bPrompt) {
        return verifyPersistentStorage(bPrompt, null, null, null);
    }
    
    protected boolean verifyPersistentStorage(boolean bPrompt, String sMessage, final Runnable positiveRunnable, final Runnable negativeRunnable) {
        return verifyPersistentStorage(bPrompt, sMessage, positiveRunnable, negativeRunnable, null, null);
    }
    
    /**
     * Returns true only when the saved "backupUri" preference opens as an existing document tree.
     * A missing or empty preference, a null or absent folder, or any exception during parsing or
     * opening all count as failure.
     */
    protected boolean verifyPersistentStorage(boolean bPrompt, String sMessage, final Runnable positiveRunnable, final Runnable negativeRunnable, String sPositiveButtonText, String sNegativeButtonText) {
        boolean bSuccess = false;
    	
    	String backupUri = App.getPrefStr(getContext(), "backupUri");
    	if (backupUri != null &&
    		backupUri.length() > 0) {
    		try {
    			Uri uri = Uri.parse(backupUri);
    			
                // A URI that is not a tree URI can throw here, and the catch below treats that as
                // failure.
                DocumentFile pickedDir = DocumentFile.fromTreeUri(getContext(), uri);
                if (pickedDir != null &&
                    pickedDir.exists())
                    bSuccess = true;
                else
                    Log.e(TAG, "verifyPersistentStorage() failed to open uri: " + uri);
    		}
    		catch(Exception e) {
    			Log.e(TAG,  "verifyPersistentStorage() failed", e);
    		}
    	}
    	else
    		Log.d(TAG, "verifyPersistentStorage() No uri set");
    	
	    // The prompt is asynchronous. This method still returns false at once, so the return value
	    // never reflects the user's answer.
	    if (!bSuccess &&
	        bPrompt) {
            m_runnablePersistentStorage = positiveRunnable;
	        
	        // A null or empty button label falls back to Yes or No.
	        if (sPositiveButtonText == null ||
	            sPositiveButtonText.length() == 0)
	            sPositiveButtonText = getString(R.string.Yes);

	        if (sNegativeButtonText == null ||
	            sNegativeButtonText.length() == 0)
	            sNegativeButtonText = getString(R.string.No);
	        
	        m_bShowingPersistantStoragePrompt = true;
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.app_name);
            // The shorter overload passes a null message, so the dialog shows only the title.
            builder.setMessage(sMessage);
            builder.setPositiveButton(sPositiveButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton){
                    m_bShowingPersistantStoragePrompt = false;
                    // Yes opens the system folder picker. The stored positive callback is not run
                    // here.
                    requestDocumentBackupFolder();
                }
            });
            builder.setNegativeButton(sNegativeButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton){
                    m_bShowingPersistantStoragePrompt = false;

                    // No runs the negative callback if one was given. A dismiss by back or outside
                    // touch runs only the listener below.
                    if (negativeRunnable != null)
                        negativeRunnable.run();
                }
            });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    // Clear our flag when the prompt is dismissed
                    m_bShowingPersistantStoragePrompt = false;
                }
            });
            builder.show();
        }
    	
    	return bSuccess;
    }

    protected void requestDocumentBackupFolder() {
        Log.d(TAG, "requestDocumentBackupFolder()");
        
        // The default folder is optional. When it is null the picker opens at the system's own
        // starting location.
        Uri uri = App.getDefaultPublicBackupFolder(getContext());

        // An existing backup folder found on the device is only shown as a hint in a toast. It is
        // not preselected in the picker.
        String sFoundBackupFolder = BackupHelper.findExistingBackupFolder(getContext());
        if (sFoundBackupFolder != null &&
            sFoundBackupFolder.length() > 0) {
            // Get a user friendly name
            if (sFoundBackupFolder.toLowerCase().startsWith("/storage/emulated/0/"))
                sFoundBackupFolder = sFoundBackupFolder.substring("/storage/emulated/0/".length());
            
            DejaLink.toastMessage(getContext(), Utility.getString(getString(R.string.possible_location), sFoundBackupFolder));
        }
        
        // Ask the user to pick a folder, starting at the default backup folder if there is one
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        if (uri != null) {
            Log.d(TAG, "requestDocumentBackupFolder() Using uri: " + uri);
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
        }
        else
            Log.d(TAG, "requestDocumentBackupFolder() Not using a default uri");
        
        // The chosen folder comes back to onActivityResult with request code 12012, so any handler
        // has to match that value.
        startActivityForResult(intent, ACTIVITY_SELECT_BACKUP_FOLDER);
    }
    public enum BiometricType { Normal, Encrypt, Decrypt };

    protected void onBackupFolderSelected(Uri folderUri)
    {
        Log.d(TAG, "onBackupFolderSelected(" + folderUri + ")");
        boolean bSuccess = false;

        try
        {
            if (folderUri != null) {
                DocumentFile pickedDir = DocumentFile.fromTreeUri(getContext(), folderUri);
                if (pickedDir != null && pickedDir.exists()) {
                    bSuccess = true;
                } else {
                    Log.e(TAG, "onBackupFolderSelected() failed to open uri: " + folderUri);
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "onBackupFolderSelected() failed", e);
        }

        if (!bSuccess)
        {
            Toast.makeText(getContext(), R.string.invalid_backup_folder, Toast.LENGTH_SHORT).show();

            // -1 switches the periodic storage check off for good; isTimeForPersistentStorageCheck
            // returns false on -1 before any time test.
            App.setPrefLong("backupPromptForSetup", -1L);
        }

        // Runs once whether or not the folder was accepted, then is cleared so a later selection
        // does not repeat it.
        if (m_runnablePersistentStorage != null)
        {
            m_runnablePersistentStorage.run();
            m_runnablePersistentStorage = null;
        }
    }

    protected boolean isTimeForPersistentStorageCheck()
    {
        //Don't display this during setup
        if (this instanceof BaseWizardActivity) { return false; }

        if (App.DB == null) { return false; }

        // timeFromStart must pass one day. For example, a first launch at 1,000 ms checked at
        // 86,401,001 ms qualifies (86,400,001 > 86,400,000).
        long startTime = App.getPrefLong("firstLaunchThisVersion");
        long promptt4Setup = App.getPrefLong("backupPromptForSetup");
        long currentTime = System.currentTimeMillis();
        long timeFromStart = currentTime - startTime;

        // -1 is set after an invalid folder selection. 0 means never declined. Any other value is
        // the decline time, and 2592000000 ms is 30 × 86400000 ms.
        if (promptt4Setup == -1)
        {
            return false;
        }
        else if (promptt4Setup != 0 && (promptt4Setup + 2592000000L) > currentTime)
        {
            // Prompt was declined less than 30 days ago
            return false;
        }
        else if (timeFromStart > 86400000L && !verifyPersistentStorage(false))
        {
            // More than one day since the first launch of this version
            Log.d(TAG, "isTimeForPersistentStorageCheck() returning true");
            return true;
        }

        return false;
    }

    protected void showPersistentStorageRequiredForBackupsPrompt()
    {
        showPersistentStorageRequiredForBackupsPrompt(0);
    }

    protected void showPersistentStorageRequiredForBackupsPrompt(final int promptAttempt)
    {
        if( m_bShowingPersistantStoragePrompt ) {return;}

        Log.d(TAG,"showPersistentStorageRequiredForBackupsPrompt()");

        String message = getString(R.string.backups_require_public_folder);
        if(promptAttempt > 0) {message = getString(R.string.backups_require_public_folder_again);}

        verifyPersistentStorage(true, message, new Runnable()
        {
            @Override
            public void run()
            {
                Log.d(TAG, "showPersistentStorageRequiredForBackupsPrompt() successful");
                if( App.DB != null ) {App.DB.checkCommitPrefs(true);}
            }
        }, new Runnable()
        {
            @Override
            public void run()
            {
                // The first Cancel re-asks with the "again" wording. A second Cancel stores the
                // time, which starts the 30-day quiet period in isTimeForPersistentStorageCheck.
                if( promptAttempt == 0 )
                {
                    Log.d(TAG, "showPersistentStorageRequiredForBackupsPrompt() canceled, prompting again");
                    showPersistentStorageRequiredForBackupsPrompt(promptAttempt+1);
                }
                else
                {
                    Log.d(TAG, "showPersistentStorageRequiredForBackupsPrompt() canceled, already rejected second prompt");
                    App.setPrefLong("backupPromptForSetup", System.currentTimeMillis());
                    if( App.DB != null )
                    {
                        Log.d(TAG, "showPersistentStorageRequiredForBackupsPrompt() committed prefs");
                        App.DB.checkCommitPrefs(true);
                    }
                }
            }
        }, getString(R.string.select_folder), getString(R.string.Cancel));
    }

    protected boolean hasBluetoothPermissions()
    {
        // BLUETOOTH_CONNECT is a runtime permission only from API 31. Earlier versions report
        // granted.
        if( App.GetSdkVersion() >= 31 ) {return hasBluetoothPermissions31();}
        else                            {return true;}
    }

    @RequiresApi(api = Build.VERSION_CODES.S)
    private boolean hasBluetoothPermissions31()
    {
        if( App.hasPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) ) {return true;}
        else                                                                        {return false;}
    }

    private void verifyBluetoothPermissions()
    {
        if( App.GetSdkVersion() >= 31 ) {verifyBluetoothPermissions31();}
    }

    @RequiresApi(api = Build.VERSION_CODES.S)
    private void verifyBluetoothPermissions31()
    {
        // Only asked for when syncType is 7. A refusal moves syncType to 5, so this request is not
        // repeated.
        if( (App.DB != null) && (App.DB.getPrefLong("syncType", 8L) == 7L)
                && (App.GetSdkVersion() >= 31) && !App.hasPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) )
        {
            Log.d(TAG, "verifyBluetoothPermissions() Bluetooth permissions needed");
            requestPermission(Manifest.permission.BLUETOOTH_CONNECT, new Runnable()
            {
                @Override
                public void run()
                {
                    Log.d(TAG,"verifyBluetoothPermissions() Bluetooth permissions accepted");
                    WifiSyncService.startWifiService(getContext());
                }
            }, new Runnable()
            {
                @Override
                public void run()
                {
                    Log.d(TAG,"verifyBluetoothPermissions() Bluetooth permissions rejected");
                    App.DB.setPrefLong("syncType", 5L);
                }
            });
        }
    }

    private void verifyPostNotificationPermission()
    {
        // POST_NOTIFICATIONS is a runtime permission from API 33. It is only requested when alarm
        // ringing is on and at least one alarm exists. A refusal turns ringing off, which also
        // stops this request from repeating.
        if( (App.DB != null) && (App.AlarmDB != null) && (App.GetSdkVersion() >= 33) && !hasPermission(Manifest.permission.POST_NOTIFICATIONS)
                && (App.getPrefBool("calendarAlarmRing") == true) && (App.AlarmDB.getAlarmCount(0, 0L) > 0) )
        {
            Log.d(TAG, "verifyPostNotificationPermission() Permission needed for alarm notifications");
            requestPermission(Manifest.permission.POST_NOTIFICATIONS, new Runnable()
            {
                @Override
                public void run()
                {
                    DejaLink.startSetNextAlarm(getContext());
                }
            }, new Runnable()
            {
                @Override
                public void run()
                {
                    App.setPrefBool("calendarAlarmRing", false);
                }
            });
        }
    }

    /**
     * Static so it can run from any Context. The in-layout prompt is shown only when that Context
     * is a BaseActivity.
     */
    public static void checkTimeZonePrompt(final Context activity)
    {
        TimeZone tzTemp = TimeZone.getDefault();
        String currentDefaultTimezone = ((tzTemp != null) ? tzTemp.getID() : null);
        long timezonePrompt = 0;

        if( App.DB == null )
        {
            Log.d("BaseActivity", "checkTimeZonePrompt() no db access");
            return;
        }

        String lastDeviceTimezone = App.getLocalSetting(activity, "lastDeviceTimezone", "");
        if( lastDeviceTimezone == null ) {lastDeviceTimezone = "";}
        // On first run the current zone is recorded, so no change is detected and nothing is
        // rebuilt.
        if( lastDeviceTimezone.length() == 0 )
        {
            App.setLocalSetting(activity, "lastDeviceTimezone", currentDefaultTimezone);
            lastDeviceTimezone = currentDefaultTimezone;
        }

        timezonePrompt = App.getLocalSetting(activity, "timezonePrompt", 0L);
        // The forced 1 is local to this call and is not stored in timezonePrompt.
        if( (timezonePrompt == 0) && !TimeZoneChangedReceiver.isTimezoneSame(activity, currentDefaultTimezone, lastDeviceTimezone) )
        {
            Log.d("BaseActivity", "checkTimeZonePrompt() Forceing TimeZonePrompt flag to true");
            timezonePrompt = 1;
        }

        Log.d("BaseActivity", "checkTimeZonePrompt() CurrentTZ=" + currentDefaultTimezone + ", LastTZ=" + lastDeviceTimezone + ", Prompt: " + timezonePrompt);

        // Events are rebuilt on every zone difference, whatever the user's later answer.
        if( !TimeZoneChangedReceiver.isTimezoneSame(activity, lastDeviceTimezone, currentDefaultTimezone) )
        {
            Log.d("BaseActivity", "checkTimeZonePrompt() timezone changed, rebuilding internal events (LastTZ=" + lastDeviceTimezone + ", CurrentTZ=" + currentDefaultTimezone + ")");
            App.DB.updateEventLocalTimes();
            App.DB.rebuildInternalEvents(activity);
        }

        // The prompt appears only while usePhoneLocalTime is unset (-1). lastDeviceTimezone is not
        // updated here, so each call keeps detecting the change until Yes or No stores the current
        // zone.
        if( (App.getPrefLong(activity, "usePhoneLocalTime", -1L) == -1) && (timezonePrompt == 1) && !lastDeviceTimezone.equalsIgnoreCase(currentDefaultTimezone) && (lastDeviceTimezone.length() > 0))
        {
            Log.d("BaseActivity", "Prompting for timezone change decision");

            App.setPrefBool("eventShowEditTimezoneChanged", true);
            if( (activity != null) && (activity instanceof BaseActivity) )
            {
                ((BaseActivity) activity).showTimezoneChangedPromptView(true);
            }
            TimeZoneEntry.TZ_ALL = null;
            TimeZoneEntry.ThreadGetAll(activity);
        }
        else if( (App.getPrefLong(activity, "usePhoneLocalTime", -1L) == 0) || (App.getPrefLong(activity, "usePhoneLocalTime", -1L) == 1)
                || (App.getPrefLong(activity, "usePhoneLocalTime", -1L) == 2) )
        {
            Log.d("BaseActivity", "Updating Last Device Timezone: " + TimeZone.getDefault().getID());
            App.setLocalSetting(activity, "lastDeviceTimezone", TimeZone.getDefault().getID());
        }
        else
        {
            Log.d("BaseActivity", "Updating Last Device Timezone (fallback): " + TimeZone.getDefault().getID());
            App.setLocalSetting(activity, "lastDeviceTimezone", TimeZone.getDefault().getID());
        }
    }

    protected void showTimezoneChangedPromptView(boolean bShow)
    {
        showTimezoneChangedPromptView(bShow, true);
    }

    protected void showTimezoneChangedPromptView(boolean bShow, boolean bPromptFirstPhrase)
    {
        // A no-op for layouts without the prompt view.
        View timezoneChangedPromptView = findViewById(R.id.timezone_changed_prompt_view);
        if( timezoneChangedPromptView != null )
        {
            Log.d(TAG, "showTimezoneChangedPromptView(" + bShow + ")");

            // Visibility and text change on every call. Click listeners are attached only the
            // first time the prompt is shown.
            timezoneChangedPromptView.setVisibility((bShow ? View.VISIBLE : View.GONE));

            ((TextView) findViewById(R.id.textViewTimezoneChangedPrompt)).setText(bPromptFirstPhrase ? R.string.timezone_changed_prompt : R.string.timezone_changed_prompt_second);

            if( bShow && !m_bInitializedTimeZonePrompt )
            {
                findViewById(R.id.buttonTimeZonePromptYes).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        onTimezoneChangedPromptYes();
                    }
                });

                findViewById(R.id.buttonTimeZonePromptNo).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        onTimezoneChangedPromptNo();
                    }
                });

                m_bInitializedTimeZonePrompt = true;
            }
        }
    }

    protected void onTimezoneChangedPromptYes()
    {
        Log.d(TAG, "onTimezoneChangedPromptYes()");
        App.setLocalSetting(getContext(), "lastDeviceTimezone", TimeZone.getDefault().getID());
        App.setLocalSetting(getContext(), "timezonePrompt", 0L);
        showTimezoneChangedPromptView(false);
    }

    protected void onTimezoneChangedPromptNo()
    {
        Log.d(TAG, "onTimezoneChangedPromptNo()");
        onTimezoneShift();

        // The prompt stays visible with the second phrase after shifting.
        showTimezoneChangedPromptView(true, false);
    }

    protected void onTimezoneShift()
    {
        Log.d(TAG, "onTimezoneShift()");

        long usePhoneTime = App.getPrefLong(getContext(), "usePhoneLocalTime", -1L);
        long usingPhoneTime = App.getPrefLong(getContext(), "usingPhoneLocalTime", 0L);

        AlarmDatabase.logAlarm(TAG, "Rebuilding internal events due to timezone shift and user events shifting");

        // Unset (-1) toggles usingPhoneLocalTime. 1 or 2 become 0, and 0 becomes 1. Other values
        // are left unchanged.
        if (usePhoneTime == -1)
        {
            // Toggle the current phone local time usage
            App.setPrefLong(getContext(), "usingPhoneLocalTime", usingPhoneTime!=0 ? 0L : 1L);
        }
        else if ((usePhoneTime == 1) || (usePhoneTime == 2))
        {
            App.setPrefLong(getContext(), "usePhoneLocalTime", 0L);
        }
        else if (usePhoneTime == 0)
        {
            App.setPrefLong(getContext(), "usePhoneLocalTime", 1L);
        }

        // The current zone is stored and the prompt flag cleared, so checkTimeZonePrompt does not
        // ask again for this change.
        App.setLocalSetting(getContext(), "lastDeviceTimezone", TimeZone.getDefault().getID());
        App.setLocalSetting(getContext(), "timezonePrompt", 0L);

        App.usePhoneLocalTime(true);

        // The prefs above are written before the DB rebuild, so the rebuild runs after the new
        // setting is stored.
        if (App.DB != null)
        {
            App.DB.cleanFakeEvents();
            App.DB.updateEventLocalTimes();
            App.DB.rebuildInternalEvents(getContext());
        }
        else
        {
            Log.d(TAG, "TimeZone Changed dialog failed [Yes], no db access");
        }

        //Reset the alarms
        DejaLink.startSetNextAlarm(getContext());
    }

    //-----------------------------------------------------------------------------
    // Biometic Authentication
    //-----------------------------------------------------------------------------
    protected boolean isBiometicSupported()
    {
        BiometricManager biometricManager = BiometricManager.from(this);
        // The same authenticator mask as the prompt and enrollment, so "supported" here matches
        // what showBiometricPrompt accepts.
        int status = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL);

        if( status == BiometricManager.BIOMETRIC_SUCCESS ) {return true;}
        else if (status == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE) {return false;}
        else if (status == BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE) {return false;}
        else if (status == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {return true;}

        return false;
    }

    protected void showBiometricPrompt(BiometricCallback callback)
    {
        showBiometricPrompt(callback, BiometricType.Normal);
    }

    protected void showBiometricPrompt(BiometricCallback callback, BiometricType biometricType)
    {
        showBiometricPrompt(callback, null, biometricType);
    }

    protected void showBiometricPrompt(BiometricCallback callback, String sCancelLabel, BiometricType biometricType)
    {
        showBiometricPrompt(false, callback, sCancelLabel, biometricType, null);
    }

    /**
     * bShowedEnroll stops an enroll/prompt loop: once enrollment has been offered, a later "none
     * enrolled" status or ERROR_NO_BIOMETRICS is treated as a plain failure.
     */
    private void showBiometricPrompt(final boolean bShowedEnroll, final BiometricCallback callback, String sCancelLabel, final BiometricType biometricType, byte[] encryptInitVector)
    {
        Log.d(TAG,"showBiometricPrompt()");

        BiometricManager biometricManager = BiometricManager.from(this);
        // Kept so onBiometricEnrolled can re-show the prompt with the same callback. That retry
        // always uses BiometricType.Normal with no IV.
        LastBiometricCallback = callback;

        boolean bHasBiometric = false;
        boolean bEnrolled = false;
        int status = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL);

        if( status == BiometricManager.BIOMETRIC_SUCCESS ) { bHasBiometric = true; }
        else if( (status == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE) ) {bHasBiometric = false;}
        else if( (status == BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE) ) {bHasBiometric = false;}
        else if( (status == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) ) {bHasBiometric = true; bEnrolled = true;}

        if( !bHasBiometric )
        {
            Log.d(TAG, "showBiometricPrompt() Biometrics not available");
            return;
        }
        else if( bEnrolled && !bShowedEnroll )
        {
            Log.d(TAG, "showBiometricPrompt() Needs enrollment");
            showBiometricEnroll();
            return;
        }
        else
        {
            // The main executor runs the callbacks below on the UI thread, which the Toasts and
            // view changes they trigger require.
            Executor executor = ContextCompat.getMainExecutor(this);

            final BiometricPrompt biometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback()
            {
                @Override
                public void onAuthenticationError(int errorCode, @NonNull CharSequence errString)
                {
                    super.onAuthenticationError(errorCode, errString);
                    Log.d(TAG, "showBiometricPrompt() onAuthenticationError("+errorCode+", "+errString+")");
                    // The first missing-biometrics error opens enrollment without calling the
                    // callback. Later ones show the system message and report onFail.
                    if(  (errorCode == BiometricPrompt.ERROR_NO_BIOMETRICS) && !bShowedEnroll )
                    {
                        showBiometricEnroll();
                        return;
                    }
                    else if( errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON )
                    {
                        if( callback != null ) {callback.onNegativeButton();}
                    }
                    else
                    {
                        if( errorCode == BiometricPrompt.ERROR_NO_BIOMETRICS ) {Toast.makeText(getContext(), errString, Toast.LENGTH_LONG).show();}
                        if( callback != null ) {callback.onFail();}
                    }
                }

                @Override
                public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result)
                {
                    super.onAuthenticationSucceeded(result);
                    Log.d(TAG, "showBiometricPrompt() onAuthenticationSucceeded()");
                    if( callback != null ) {callback.onSuccess(result.getCryptoObject());}
                }

                // BiometricPrompt calls this for each rejected attempt while the prompt stays
                // open, so onFail can fire several times before a final success or error.
                @Override
                public void onAuthenticationFailed()
                {
                    super.onAuthenticationFailed();
                    Log.d(TAG, "showBiometricPrompt() onAuthenticationFailed()");
                    if( callback != null ) {callback.onFail();}
                }
            });

            BiometricPrompt.PromptInfo.Builder promptBuilder = new BiometricPrompt.PromptInfo.Builder();
            promptBuilder.setTitle(getString(R.string.database_unlock));
            promptBuilder.setSubtitle(getString(R.string.unlock_db_using_biometic_credential));

            // Negative button text must be non-empty, because device credential is not allowed on
            // this PromptInfo; build() throws without it.
            if( (sCancelLabel != null) && (sCancelLabel.length() > 0) )
            {
                promptBuilder.setNegativeButtonText(sCancelLabel);
            }
            else
            {
                promptBuilder.setNegativeButtonText(getString(R.string.Cancel));
            }

            // encryptInitVector is only read for Decrypt. Encrypt and Normal ignore it.
            switch(biometricType)
            {
                case Encrypt: BiometricHelper.authenticateBiometricWithEncryption(biometricPrompt, promptBuilder.build()); break;
                case Decrypt: BiometricHelper.authenticateBiometricWithDecryption(biometricPrompt, promptBuilder.build(), encryptInitVector); break;
                default: biometricPrompt.authenticate(promptBuilder.build()); break;
            }
        }
    }

    private void showBiometricEnroll()
    {
        // ACTION_BIOMETRIC_ENROLL exists from API 30. Below that nothing happens and the callback
        // is never called.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ) {showBiometricEnroll30();}
    }

    @RequiresApi(api = Build.VERSION_CODES.R)
    private void showBiometricEnroll30()
    {
        Log.d(TAG, "showBiometricEnroll()");
        try
        {
            Intent intent = new Intent(Settings.ACTION_BIOMETRIC_ENROLL);
            intent.putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED, BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL);

            // The result for this enrollment comes back to this activity with request code 12013.
            this.startActivityForResult(intent, ACTIVITY_BIOMETRIC_ENROLL);
        }
        catch(Exception e){Log.e(TAG,"showBiometricEnroll()", e);}
    }

    private void onBiometricEnrolled()
    {
        Log.d(TAG, "onBiometricEnrolled()");
        showBiometricPrompt(true, LastBiometricCallback, null, BiometricType.Normal, null);
    }

    protected void showPrivacyDialogBiometric()
    {
        showPrivacyDialogBiometric(false);
    }

    protected void showPrivacyDialogBiometric(final boolean bShowUnlockCode)
    {
        Log.d(TAG, "showPrivacyDialogBiometric()");
        // With bShowUnlockCode the negative button becomes the unlock-code option. Otherwise it is
        // a plain Cancel that does nothing.
        final String sCancelText = (bShowUnlockCode) ? getString(R.string.unlock_code) : null;
        showBiometricPrompt(false, new BiometricCallback()
        {
            @Override
            public void onSuccess(BiometricPrompt.CryptoObject crypto)
            {
                Log.d(TAG, "showPrivacyDialogBiometric() successful");
                onPasswordVerified();
                // privacyUnlockMode is stored as 2 only after onPasswordVerified has run.
                App.setPrefLong(getContext(), "privacyUnlockMode", 2L);
                onBiometricPrivacySuccess();
            }

            @Override
            public void onFail()
            {
                Log.d(TAG, "showPrivacyDialogBiometric() failed");
                Toast.makeText(getContext(), getString(R.string.invalid_biometric), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNegativeButton()
            {
                if( bShowUnlockCode )
                {
                    showDialog(DIALOG_PASSWORD_VERIFY);
                }
            }
        }, sCancelText, BiometricType.Normal, null);
    }

    protected void showDBUnlockBiometric()
    {
        showDBUnlockBiometric(null);
    }

    protected void showDBUnlockBiometric(final String sUnlockCode)
    {
        Log.d(TAG, "showDBUnlockBiometric()");

        String sEncryptedUnlockCode = App.getLocalSetting(getContext(), "encryptionBiometricCode", null);
        byte[] iv = BiometricHelper.getIVFromEncryptedString(sEncryptedUnlockCode);
        // A non-empty unlock code means it is encrypted under the biometric key and stored.
        // Otherwise the stored code is decrypted to open the DB.
        final BiometricType biometricType = ( ((sUnlockCode != null) && (sUnlockCode.length() > 0)) ? BiometricType.Encrypt : BiometricType.Decrypt );
        if( biometricType == BiometricType.Decrypt )
        {
            // Decrypt needs both the stored IV and the key. Without the IV there is nothing to
            // decrypt, so password entry is asked for.
            if( iv == null )
            {
                Log.d(TAG,"showDBUnlockBiometric() failed, attempting to decrypt unlock code, but none present in local settings");
                verifyEncryptionPassword();
                return;
            }
            else if( !BiometricHelper.hasSecretKey() )
            {
                Log.d(TAG,"showDBUnlockBiometric() failed, no secret key");
                // A stored code whose key is gone can never be decrypted, so it is cleared before
                // falling back to the password.
                App.clearLocalSetting(getContext(), "encryptionBiometricCode");
                verifyEncryptionPassword(false);
                return;
            }
        }

        String sCancelText = getString(R.string.unlock_code);

        showBiometricPrompt(false, new BiometricCallback()
        {
            @Override
            public void onSuccess(BiometricPrompt.CryptoObject crypto)
            {
                Log.d(TAG, "showDBUnlockBiometric() successful ("+biometricType+")");
                if( biometricType == BiometricType.Encrypt )
                {
                    String sEncryptedText = BiometricHelper.encryptString(crypto, sUnlockCode);
                    // The encrypted code is committed at once so it persists for the next unlock.
                    App.setLocalSetting(getContext(), "encryptionBiometricCode", sEncryptedText);
                    App.DB.checkCommitPrefs(true);
                }
                else if( biometricType == BiometricType.Decrypt )
                {
                    // A code that decrypts but does not open the DB is cleared, so the next unlock
                    // does not retry it.
                    String sDecryptedText = BiometricHelper.decryptString(crypto, sEncryptedUnlockCode);
                    if( onAttemptToOpenEncryptedDB(sDecryptedText) )
                    {
                        Log.d(TAG,"showDBUnlockBiometric() DB unlocked");
                        onBiometricDBSuccess();
                    }
                    else
                    {
                        App.clearLocalSetting(getContext(), "encryptionBiometricCode");
                        verifyEncryptionPassword(false);
                    }
                }
            }

            @Override
            public void onFail()
            {
                Log.d(TAG, "showDBUnlockBiometric() failed");
                Toast.makeText(getContext(), getString(R.string.invalid_biometric), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNegativeButton()
            {
                verifyEncryptionPassword(false);
            }
        }, sCancelText, biometricType, iv);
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

    protected void onUpdatedLocation(Location oLocation)
    {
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
}
