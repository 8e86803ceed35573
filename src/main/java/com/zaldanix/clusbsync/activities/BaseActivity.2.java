package com.zaldanix.clusbsync.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import androidx.fragment.app.FragmentActivity;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.database.AlarmDatabase;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.dialogs.ClxProgressDialog;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.options.DisplaySize;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Base for the app's activities. It handles theme, font size, language, database and alarm
 * database startup, the context menu with its alternate list, and deferred launch actions taken
 * from intent extras.
 */
public abstract class BaseActivity extends FragmentActivity implements LocationListener, TitleBarHelper.TitleBar
{
    public String TAG = "BaseActivity";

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

    private int m_iPermissionCallbackID = 17301;
    protected ArrayList<GenericOptionList.GenericOption> m_arrayAlternateContextItems = null;
    protected Class<? extends Activity> m_cThemeClass   = null;

    /**
     * -1 means no context record or position has been chosen yet.
     */
    protected long m_lContextRecordID           = -1;
    protected int m_iContextRecordPosition      = -1;
    protected long m_lLastContextRecordID       = -1;
    protected int m_iLastContextRecordPosition  = -1;
    protected boolean m_bContextMenuVisible = false;
    protected int m_iDisplaySizeID              = 0;
    public int m_iContextMenuID                 = 0;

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

    protected ProgressCancelCallback m_cProgressBarCancelListener = null;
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
    protected Object m_oWakeLockObj = new Object();

    protected boolean m_bLaunchedFromShortcut = false;   // This activity was launched from a shortcut.
    protected boolean m_bUserPressedBack = false;        // User pressed back
    protected boolean m_bStartingActivity = false;    // user went from one activity to another

    // Editing Date picker callback
    protected DatePickerDialogCallback m_cDatePickerCallback = null;

    protected long m_lDatePickerDefaultDate = 0;                    // Default date to use for showing the datepicker
    protected boolean m_bDatePickerShowNoDueDate    = false;        // The datepicker has a no due date option
    protected boolean m_bDatePickerShowTaskDots     = false;        // Show the task dot indicator

    // Parameters to locate view overlay parent
    protected int m_iViewParentID                       = 0;
    protected int m_iContextViewID                      = 0;
    protected boolean m_bRestoringState                 = false; // true while the saved state is being restored
    protected boolean m_bResumingFromRestore            = false; // true once restoring the saved state has finished
    protected Activity m_cActivityParent                = null;
    protected ViewGroup m_cViewGroupParent              = null;
    protected long m_lViewRecordId                      = 0;

    // Support for tablets
    protected Activity              m_cTabletActivity = null;
    protected int                   m_iTabletRecordType = 0;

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
        m_iPrivateAction = 0;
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
            m_cFontOpts[0] = new GenericOptionList.GenericOption(2L, DisplaySize.getDisplaySizeName(getContext(), 2));
            m_cFontOpts[1] = new GenericOptionList.GenericOption(1L, DisplaySize.getDisplaySizeName(getContext(), 1));
            m_cFontOpts[2] = new GenericOptionList.GenericOption(3L, DisplaySize.getDisplaySizeName(getContext(), 3));
        }

        return m_cFontOpts;
    }


}
