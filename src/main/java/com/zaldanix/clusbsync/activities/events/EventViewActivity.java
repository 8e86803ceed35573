/*
 * Shows one calendar event instance read-only, or a task routed through the event viewer, and lets
 * the user act on it: complete it, snooze or dismiss its alarm, delete, copy, paste, jump to a
 * calendar view, or create shortcuts, follow-ups and a task copy. Two IDs travel together
 * throughout: m_lRecordID names the stored event and m_lInternalRecordID names one instance of it,
 * and most actions convert one into the other through App.DB before acting. onCreate resolves both
 * IDs from the intent and initializeView wires the layout. loadRecord runs on every resume and
 * after each change; it re-reads the event row and the internal row and rebuilds every field.
 * Alarm behaviour depends on isLaunchedAsAlarm and on m_bIsAlarmed, which showDismissButton sets
 * while loadRecord runs.
 */
package com.zaldanix.clusbsync.activities.events;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaldanix.clusbsync.AlarmBroadcast;
import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.EventAlarm;
import com.zaldanix.clusbsync.EventMenuHelper;
import com.zaldanix.clusbsync.GenericGestureListener;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.Shortcuts;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.BaseViewActivity;
import com.zaldanix.clusbsync.activities.other.SearchableActivity;
import com.zaldanix.clusbsync.activities.settings.AlarmOptionsActivity;
import com.zaldanix.clusbsync.activities.tasks.TaskActivity;
import com.zaldanix.clusbsync.controls.AttachmentListControl;
import com.zaldanix.clusbsync.controls.CategoryLineView;
import com.zaldanix.clusbsync.database.ActivityTypes;
import com.zaldanix.clusbsync.database.AlarmDatabase;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.Tasks;
import com.zaldanix.clusbsync.dialogs.CompletionCodeDialog;
import com.zaldanix.clusbsync.dialogs.CustomAlarmDialog;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.dialogs.HistoryMiniDialog;
import com.zaldanix.clusbsync.dialogs.LocationPickerDialog;
import com.zaldanix.clusbsync.dialogs.PasswordDialog;
import com.zaldanix.clusbsync.dialogs.UnlockDialog;
import com.zaldanix.clusbsync.helpers.ActivityTypeHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.RecurringHelper;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Implements EventMenuBar so EventMenuHelper can pass menu bar commands here; onEventMenu at the
 * end returns false for every command.
 */
public class EventViewActivity extends BaseViewActivity implements EventMenuHelper.EventMenuBar {
    /**
     * Boolean intent extra. When it is true and the screen is not a tablet sub-screen,
     * initializeView modifies the title bar to add a home button.
     */
    public static final String EXTRA_HOME_BUTTON = "extraHomeButton";
    private static final String TAG = "EventViewActivity";

    /**
     * Dialog ID for the custom snooze length picker. It is created in onCreateDialog and prefilled
     * in onPrepareDialog each time it is shown.
     */
    public static final int DIALOG_CUSTOM_SNOOZE = 1;
    /**
     * Long extra holding a display day. When it is nonzero, the intent URI holds the record ID
     * rather than the instance ID, and onCreate resolves the instance for that day.
     * onCreateShortcut writes this extra for view and edit shortcuts.
     */
    public static final String EXTRA_SHORTCUT_DISPLAYDAY = "extraShortcutDisplayDay";

    private long      m_lInternalRecordID = 0; // Unique record ID
    private boolean   m_bRecurring        = false; // True if this is a recurring event
    /**
     * Set from column 4 of the internal row in loadRecord. onDelete uses it to pick the recurring
     * instance, getEventDate returns it, and onJumpTo falls back to it when no display day is
     * known.
     */
    private long      m_lOriginalStartDate= 0; // Start date of the displayed instance  
    private ScrollView m_scrollFields    = null;
    private TextView m_textSubject      = null;
    private TextView m_textStartEndTime = null;
    private TextView m_textStartEndTime2= null;
    private TextView m_textPrivate      = null; 
    private TextView m_textLocation     = null;
    private TextView m_textLocationLines     = null;
    private TextView m_textLocationLines2     = null;
    private TextView m_textRepeatrule    = null;
    private TextView m_textAlarm        = null;
    private TextView m_textNote         = null;
    private TextView m_textBusyStatus   = null;
    private TextView m_textAlarmtone    = null;
    private Button   m_buttonDismissAlarm  = null;
    private Button   m_buttonSnoozeAlarm    = null;
    private LinearLayout m_layoutButtons  = null;
    private LinearLayout m_layoutSnoozeTimeNewInterface = null;
    private CheckBox m_checkCompleted   = null;
    private boolean  m_bCompleted       = false; // TRUE if this record is complete
    /**
     * Set only by showDismissButton and true while the snooze and dismiss bar is shown. It turns
     * ads off, and onResume closes an alarm-launched screen when this is false.
     */
    private boolean  m_bIsAlarmed       = false;
    /**
     * Last snooze length of the record in milliseconds, read from event column 32 or task column
     * 23. Zero or less means none, and the snoozeTime preference is used instead.
     */
    private long     m_lLastSnooze      = 0;

    /**
     * Holds the snooze length that was in effect before the latest selection. onPrepareDialog uses
     * it to prefill the custom dialog with the previous value.
     */
    protected long  m_lLastSnoozeMilliseconds = -1;   // Internally we store fractional times if needed in this format (negative value will indicate not used)
    /**
     * The chosen snooze length. The custom entry's -2 never lands here, because that value opens
     * the custom dialog instead.
     */
    protected long  m_lSnoozeMilliseconds = -1;   // Internally we store fractional times if needed in this format (negative value will indicate not used)
    protected Spinner m_spinnerSnooze = null;
    protected long   m_lDisplayDay    = 0; // Display day if opened with a shortcut
    /**
     * loadRecord fills this from the event row. The task branch leaves it untouched, so the map
     * and copy handlers read whatever event was loaded last.
     */
    protected LocationPickerDialog.LocationInfo m_cLocation = new LocationPickerDialog.LocationInfo();
    /**
     * Makes isLaunchedAsAlarm return false. It is saved and restored with the instance state, so
     * it survives rotation.
     */
    protected boolean m_bEditedRecord        = false; // True if we have edited this record via the edit activity within this viewer
    /**
     * Values 10000 to 10002 mark tasks shown in this viewer. The value is passed to the history
     * dialog when a record is completed.
     */
    protected long m_lRecordType        = 2; // Record type of the internal event (2=event)
    
    @Override protected void onCreate(Bundle savedInstanceState) {
        try {
            // Assigned before super.onCreate, so it is already set while the base class's onCreate
            // runs.
            m_cThemeClass = EventsListActivity.class;
            super.onCreate(savedInstanceState);
            Intent intent = getIntent();

            m_iContextMenuID = R.menu.event_view_context;
            
            // Must come before setContentView, which initializeView calls; Android rejects window
            // features that are requested after content is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
    
            initializeView();
            
            // A null action throws here, and a non-numeric last path segment throws in parseLong.
            // Both are caught and logged, and the IDs stay at zero.
            final String action = intent.getAction();
            if (action.equalsIgnoreCase(Intent.ACTION_VIEW) || action.equalsIgnoreCase(Intent.ACTION_MAIN)) {
                m_uri               = intent.getData(); // The ID of the item to edit
                // Without a display day, the last path segment is the instance ID. For example, a
                // URI ending in 42 means instance 42, whose record ID is looked up below.
                m_lInternalRecordID = Long.parseLong(m_uri.getLastPathSegment());
                m_lDisplayDay       = intent.getLongExtra(EXTRA_SHORTCUT_DISPLAYDAY, 0);
                if( m_lDisplayDay != 0 ) {
                    // With a display day the URI holds the record ID, so look up the internal ID for that day
                    m_lRecordID         = m_lInternalRecordID;
                    m_lInternalRecordID = App.DB.getInternalEventIDFromDisplayDay(m_lRecordID, m_lDisplayDay, true, true);                
                } else {
                    // If App.DB is null, m_lRecordID stays zero, and loadRecord then treats the
                    // record as having no event ID.
                    if( App.DB != null )
                        m_lRecordID         = App.DB.getEventIdFromInternalEventId(m_lInternalRecordID);          
                }
            }
        } catch( Exception ex ) {
            Log.e(TAG, "onCreate()", ex);
        } // try...catch
    } // onCreate

    @Override protected void initializeView() {
        super.initializeView();
        Log.d(TAG, "initializeView()");
        Intent  intent          = null;
        boolean showHomeButton  = false;
        
        // On a tablet sub-screen the intent is not read, so no home button is requested.
        if( !isTabletSubScreen() ) 
            intent = getIntent();
        
        if( intent != null )
            showHomeButton = intent.getBooleanExtra(EXTRA_HOME_BUTTON, false);
        
        // If we are being displayed on a tablet as a fragment, don't inflate the title bar layout
        if( !isTabletSubScreen() ) {
            Log.d(TAG, "initializeView() 2");
            // The layout is inflated only when this activity runs as a full screen. On a tablet
            // sub-screen, the views below are looked up without this call.
            setContentView(R.layout.event_view);            
            Log.d(TAG, "initializeView() 2.5");
            TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 14);
            Log.d(TAG, "initializeView() 2.75");
            if( showHomeButton ) 
                TitleBarHelper.modifyTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), 1, 3, 0);
            Log.d(TAG, "initializeView() 2.85");
            EventMenuHelper.addMenuBar(this, null, 0, this, (LinearLayout)findViewById(R.id.LinearLayoutMenuBar));
            Log.d(TAG, "initializeView() 2.95");
        }
        
        Log.d(TAG, "initializeView() 3");
        m_scrollFields      = (ScrollView)findViewById(R.id.ScrollViewFields);
        m_textSubject       = (TextView)findViewById(R.id.TextViewSubject);
        m_textStartEndTime  = (TextView)findViewById(R.id.TextViewStartEndTime);
        m_textStartEndTime2 = (TextView)findViewById(R.id.TextViewStartEndTime2);
        m_textPrivate       = (TextView)findViewById(R.id.TextViewPrivate);
        m_textLocation      = (TextView)findViewById(R.id.TextViewLocation);
        m_textLocationLines       = (TextView)findViewById(R.id.TextViewLocationLines);
        m_textLocationLines2       = (TextView)findViewById(R.id.TextViewLocationLines2);
        m_textRepeatrule    = (TextView)findViewById(R.id.TextViewRepeatrule);
        m_textAlarm         = (TextView)findViewById(R.id.TextViewAlarm);
        m_textNote          = (TextView)findViewById(R.id.TextViewNote);
        m_textBusyStatus    = (TextView)findViewById(R.id.TextViewBusyStatus);
        m_textAlarmtone     =  (TextView)findViewById(R.id.TextViewAlarmtone);
        m_buttonDismissAlarm   = (Button)findViewById(R.id.ButtonDismissAlarm);
        m_buttonSnoozeAlarm     = (Button)findViewById(R.id.ButtonSnoozeAlarm);
        m_layoutButtons     = (LinearLayout)findViewById(R.id.LinearLayoutButtons);

        // With the V4 interface, the button references are pointed at the new-interface bar and
        // the older bar is hidden. Everything below that uses m_buttonDismissAlarm,
        // m_buttonSnoozeAlarm or m_layoutButtons therefore works on the new views.
        if( App.useInterfaceV4OrHigher(getContext()) ) {
            m_buttonDismissAlarm   = (Button)findViewById(R.id.ButtonDismissAlarmNewInterface);
            m_buttonSnoozeAlarm     = (Button)findViewById(R.id.ButtonSnoozeAlarmNewInterface);
            m_layoutButtons     = (LinearLayout)findViewById(R.id.LinearLayoutButtonsNewInterface);
            // This is the same view as m_layoutButtons here, so a tap on the bar that its two
            // buttons don't take opens the snooze length picker.
            m_layoutSnoozeTimeNewInterface = (LinearLayout)findViewById(R.id.LinearLayoutButtonsNewInterface);

            findViewById(R.id.LinearLayoutButtons).setVisibility(View.GONE);
            findViewById(R.id.LinearLayoutButtonsNewInterface).setVisibility(View.VISIBLE);
            m_layoutButtons.setBackgroundColor(App.Colors.ColorDayHeaderBackground);

            m_layoutSnoozeTimeNewInterface.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onSnoozeTimeNewInterfaceClick();
                }
            });
        }
        Log.d(TAG, "initializeView() 4");
        // Set links in the text fields to be clickable (based on the user configured values in our preferences)
        noteLinksToLinkify(m_textSubject, (int)App.getPrefLong("noteLinks", 7));
        noteLinksToLinkify(m_textNote   , (int)App.getPrefLong("noteLinks", 7));

        m_checkCompleted  = (CheckBox)findViewById(R.id.CheckBoxCompleted);
        
        // Every checked change fires onComplete, including those made by code in loadRecord and
        // when the completion code dialog is cancelled. Those calls do nothing because onComplete
        // returns early when the box already matches m_bCompleted.
        m_checkCompleted.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {        
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onComplete();
            }
        });        
        
        // Tapping the status label flips the checkbox, which sends the change through the same
        // listener and completion logic.
        findViewById(R.id.TextViewStatus).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                m_checkCompleted.setChecked(!m_checkCompleted.isChecked());
            }
        });

        // Initialize the category selection if applicable
        initializeCategories(R.id.LinearLayoutCategoryList, 0, true);

        // onDismissAlarm calls finish, but finish does not stop this method, so loadRecord still
        // runs before the activity closes. If the alarm database cannot be opened, onDismissAlarm
        // returns early and only the reload happens.
        m_buttonDismissAlarm.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v) {
                onDismissAlarm();
                loadRecord();
            } // onClick(View))
        });
        m_buttonSnoozeAlarm.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v) {
                onSnoozeAlarm();
                loadRecord();
            } // onClick(View))
        });
        // A long press asks for a one-off snooze length instead of using the current selection.
        // Returning true consumes the press, so no click follows.
        m_buttonSnoozeAlarm.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                onSnoozeAlarmPrompt();
                
                return true;
            } // onLongClick(View v)
        });
        
        // Opens a map for the location. It prefers the stored name and falls back to the formatted
        // address text, and it always passes the stored coordinates.
        View.OnClickListener onLocationClickListener = new View.OnClickListener() {
            @Override public void onClick(View v) {
                String sLocation = null;
                if( m_cLocation.Name != null && m_cLocation.Name.length() > 0 )
                    sLocation = m_cLocation.Name;
                else
                    sLocation = m_cLocation.getLocationText(true);
                
                App.launchMap(getContext(), sLocation, m_cLocation.Latitude, m_cLocation.Longitude);
            } // onClick
        };

        // Tapping the address lines copies the location to the clipboard instead of opening a map.
        View.OnClickListener locationLinesClickListener = new View.OnClickListener() {
            @Override public void onClick(View v) {
                onClickLocationLines();
            } // onClick
        };

        View.OnLongClickListener onLocationLongClickListener = new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                return onLongClickLocation();
            } // onLongClick
        };
        
        // The row and its icon both get the same open and copy handlers.
        findViewById(R.id.LinearLayoutLocation).setOnClickListener(onLocationClickListener);
        findViewById(R.id.ImageViewLocation).setOnClickListener(onLocationClickListener);
        findViewById(R.id.LinearLayoutLocation).setOnLongClickListener(onLocationLongClickListener);
        findViewById(R.id.ImageViewLocation).setOnLongClickListener(onLocationLongClickListener);

        findViewById(R.id.linearLayoutLocationLines).setOnClickListener(locationLinesClickListener);

        // Long-pressing the note row copies the note and consumes the press.
        findViewById(R.id.LinearLayoutNote).setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                return onLongClickNotes();
            } // onLongClick
        });

        Log.d(TAG, "initializeView() 5");
        initContextMenu();
        // m_iContextViewID names the linking row. The attachments and location rows are registered
        // for the same context menu.
        m_iContextViewID = R.id.LinearLayoutLinking;
        registerForContextMenu(findViewById(R.id.LinearLayoutLinking));
        registerForContextMenu(findViewById(R.id.LinearLayoutAttachments));
        registerForContextMenu(findViewById(R.id.LinearLayoutLocation));
        
        // Below API 11 the note view gets its own context menu. Text selection is enabled on the
        // next line for every version.
        if( App.GetSdkVersion() < 11 ) // Honeycomb supports text selection on all views
            registerForContextMenu(m_textNote);
        setTextViewSelectable(m_textNote, true);
        // Starts the scroll position at the top.
        m_scrollFields.smoothScrollTo(0, 0);

        // Initialize the linking selection if applicable
        initializeLinking(R.id.LinearLayoutLinkingList, 0, true);

        m_spinnerSnooze       = (Spinner)findViewById(R.id.SpinnerSnoozeTime);        
        // Fills the spinner with the same snooze options used in the alarm settings screen.
        Utility.fillSpinner(m_spinnerSnooze, getContext(), AlarmOptionsActivity.getSnoozeOptions(getContext()), false, R.layout.spinner_white_text);

        // Android also fires this listener when code changes the selected position, such as
        // setSpinnerTime in showDismissButton, so m_lSnoozeMilliseconds follows selections made by
        // code too. The previous value is kept in m_lLastSnoozeMilliseconds before any change. An
        // item ID of -2 opens the custom dialog and leaves m_lSnoozeMilliseconds as it was.
        m_spinnerSnooze.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                changeAppearance( (Spinner)findViewById(R.id.SpinnerSnoozeTime));
                m_lLastSnoozeMilliseconds = m_lSnoozeMilliseconds;
                
                Utility.SpinnerItem item = (Utility.SpinnerItem)m_spinnerSnooze.getItemAtPosition(position);
                long lMilliseconds = item.m_lId;
                if( lMilliseconds == -2 ) // Custom
                    showDialog(DIALOG_CUSTOM_SNOOZE);
                else
                    m_lSnoozeMilliseconds = lMilliseconds;
            } // onItemSelected
            
            @Override public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The thumbnail opens the full image only if the MapFileOther file exists under the
        // location pictures folder; otherwise the tap does nothing.
        findViewById(R.id.imageViewLocationThumbnail).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if( m_cLocation.MapFileOther != null && m_cLocation.MapFileOther.length() > 0 ) {
					String sMapFile = App.getStorageLocationLocationPictures(getContext()) + m_cLocation.MapFileOther;
					if( Utility.isFile(sMapFile) )
						showImageDialog(sMapFile);
				} // if( m_cLocation.MapFileOther != null && m_cLocation.MapFileOther.length() > 0 )
			} // onClick
		});

        m_iDisplaySizeID = DejaLink.loadDisplaySize(this);
        changeAppearance((LinearLayout)findViewById(R.id.LinearLayoutMainParent), new int[] {R.id.LinearLayoutTitle, R.id.textViewSnoozeTimeUnits});
        updateAllFonts((LinearLayout)findViewById(R.id.LinearLayoutMain));
        updateCardTheme((LinearLayout) findViewById(R.id.LinearLayoutMain), m_iThemeID);
        updateNoteFontSize(m_textNote);

        // Gestures recognized by GenericGestureListener step to the previous or next record
        // through the base class navigation.
        m_gestureDetector = new GestureDetector(getContext(), new GenericGestureListener(getContext(), new GenericGestureListener.GestureListener() {
			@Override public void onPrevious()	  { onPreviousRecord(); }
			@Override public void onNext()		  { onNextRecord(); }
		}));

		((AttachmentListControl)findViewById(R.id.attachmentListControl)).setThemeID(m_iThemeID);

        Log.d(TAG, "initializeView() 6");
    } // initializeView
    
    @Override protected void onPause() {
        super.onPause();

    } // onPause

    @Override protected void onResume() {
        try {         
            super.onResume();
            
            // Runs first, so m_bIsAlarmed reflects the current alarm state before the checks below
            // use it.
            loadRecord();
    
            // If this activity is being called as a result of our notification that we use for the alarm we should close our activity since loadRecord will have
            // cleared our alarm status. This handles the cast where we already have the main dialog box open but notification wasn't clicked until later
            Intent intent = getIntent();
            if( isLaunchedAsAlarm() )
                Log.d(TAG, "Activity opening due to alarm notification being tapped");
            // The screen came from an alarm, but the record is no longer alarmed. The activity
            // closes unless notifications use the 4.1 style, and in every case this instance's
            // alarm notification is dismissed.
            if( App.DB != null && intent != null && isLaunchedAsAlarm() ) {
                if( !m_bIsAlarmed ) {
                    Log.d(TAG, "Closing activity, screen triggered by alarm but is no longer alarmed");
                    if( !AlarmBroadcast.isNotification41Style(getContext()) )
                        finish();

                    // Zero is passed when the alarm database is closed or has no alarm for this
                    // instance.
                    long lAlarmID = 0;
                    if( App.AlarmDB != null )
                        lAlarmID = App.AlarmDB.getAlarmIDByInternalEventID(m_lInternalRecordID);
                    
                    EventAlarm.dismissNotificationMgr(getContext(), lAlarmID); 
                }
            }

            // Reschedules the next alarm from the current time whenever the screen came from an
            // alarm, whether or not it was closed above.
            if( App.AlarmDB != null && intent != null && isLaunchedAsAlarm() ) {
                App.AlarmDB.setNextAlarm(System.currentTimeMillis());
            }

            Log.d(TAG, "onResume() completed");                
        } catch( Exception ex ) {
            Log.e(TAG, "onResume()", ex);
        } // try..catch
    } // onResume

    /**
     * Restores the IDs and the edited flag written by onSaveInstanceState. A recreated screen then
     * reloads the same instance, and an edited record still does not count as alarm-launched.
     */
    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        
        if( savedInstanceState != null ) {
            m_lInternalRecordID = savedInstanceState.getLong("InternalRecordID");
            m_lRecordID         = savedInstanceState.getLong("RecordID");
            m_bEditedRecord     = savedInstanceState.getBoolean("m_bEditedRecord");
        }
    } // onRestoreInstanceState
    
    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        if( outState != null ) {
            outState.putLong("InternalRecordID", m_lInternalRecordID);
            outState.putLong("RecordID", m_lRecordID);
            outState.putBoolean("m_bEditedRecord", m_bEditedRecord);
        }
        
        checkSaveInstanceStateBundle(outState);
    } // onSaveInstanceState

	/**
	 * Lets navigation switch records in place. The internal ID is taken as given, and the record
	 * ID is derived from it before the reload.
	 */
	@Override public boolean loadRecord(long lInternalID) {
		m_lInternalRecordID = lInternalID;
		if( App.DB != null )
			m_lRecordID         = App.DB.getEventIdFromInternalEventId(m_lInternalRecordID);

		return loadRecord();
	} // loadRecord

    /**
     * Load a record from the database and display it on the screen.
     */
    @Override protected boolean loadRecord() {
        String  sSubject = null;
        String  sCategories = null;
        boolean bPrivate = false;
        String  sLinkIds = null;
        String  sLinkNames = null;
        String  sNote    = null;
        int     nAllDay   = 0;
        Cursor  cursor    = null; // Events
        Cursor cursorInternal = null;
        long    lStartDate = 0;
        long    lEndDate   = 0;
        int     nReminder  = 0; // -1 for tasks
        long    lRepeat    = 0;
        String  sRecurrence = null;
        RecurringHelper recurring = null;
        boolean bUsePhoneLocalTime = false;
        ClxSimpleDateFormat dateFormat = ClxSimpleDateFormat.getDateFormat(getContext());
        ClxSimpleDateFormat timeFormat = ClxSimpleDateFormat.getTimeFormat(getContext());
        // Set when the record is private and the privacy password is not currently valid. The
        // content then stays blank, and an unlock prompt is shown near the end.
        boolean 		bHidePrivate = false;
        boolean         bRecordFound = false; // TRUE if the record cursor could be positioned
        int             nRecordType = 0;
        String          sTimeZone   = null;
        // Captured up front and used to compare the event's zone with the phone's zone.
        TimeZone        TZDefault   = TimeZone.getDefault();
        String          sPhoneOwner = null;
        String			sMapFile = null;
        String			sMapFileOther = null;
        String          sAlarmtone = null;
        int             nBusy = 0;
        // True once an event or task has been displayed, and also forced true when a privacy
        // prompt is shown. It is the return value, and it drives the row visibility below.
        boolean         bTaskFound = false;
        
        try {
        	Log.d(TAG, "loadRecord() ID = " + m_lRecordID + ", InternalID = " + m_lInternalRecordID);
        	// Reset on each load so that m_bRecurring reflects only this record; onDelete reads
        	// it.
        	m_bRecurring = false;
        	
        	// Even if the user ID is specified as the intent, we need to get the internal event ID to fully support recurring events
            cursorInternal = App.DB.getInternalEvent(m_lInternalRecordID, true);
            if( cursorInternal != null && cursorInternal.moveToFirst() ) {
                nRecordType = cursorInternal.getInt(10);
            	m_lRecordType = nRecordType;
            }
            
            // The block runs for a real event ID or for any non-event type. That includes type 0
            // when no internal row was found; in that case neither branch matches and nothing is
            // displayed.
            if( m_lRecordID > 0 || nRecordType != 2 ) {
                if( App.DB != null ) {
                    findViewById(R.id.TextViewNoEvent).setVisibility(View.GONE);

                    if( nRecordType == 2 ) {
                        // The event row is looked up by record ID, not instance ID.
                        // Instance-specific values such as times and display day come later from
                        // the internal row.
                        cursor = App.DB.getEvent(m_lRecordID);
                        if( cursor != null ) {
                            bRecordFound = cursor.moveToFirst();
                        	// Column 24 is the private flag.
                        	if( bRecordFound && (cursor.getLong(24) == 1) && !DejaLink.isPrivacyPasswordValid(true) )
                                bHidePrivate = true;
                    	
	                        if( bRecordFound && !bHidePrivate ) {
	                            sSubject  = cursor.getString(1);
	                            sNote  = cursor.getString(17);
	                            
	                            // Column 21 is preferred for categories, and column 2 is the
	                            // fallback when it is null or empty.
	                            sCategories = cursor.getString(21);
	                            if( sCategories == null || sCategories.length() == 0 )
	                                sCategories = cursor.getString(2);
	                            
	                            nAllDay    = cursor.getInt(5);
	                            lRepeat      = cursor.getLong(16);
	                            nReminder  = cursor.getInt(6);
	                            sRecurrence  = cursor.getString(11);
	                            if( sRecurrence != null )
	                                sRecurrence = sRecurrence.trim();
	                            // The record counts as recurring when it has a nonempty trimmed
	                            // recurrence rule or a nonzero column 16. Column 3 is passed to
	                            // the helper together with the rule.
	                            if( (sRecurrence != null && !sRecurrence.equals("")) || lRepeat != 0 ) {
	                                recurring = new RecurringHelper(sRecurrence, cursor.getLong(3), null, null);
	                                recurring.m_bAllday = (nAllDay == 1);
	                                m_bRecurring = true;
	                            }
	                            
	                            bPrivate     = (cursor.getInt(24) == 1);
	                            sLinkIds     = cursor.getString(22);
	                            sLinkNames   = cursor.getString(23);
	                            m_lLastSnooze= cursor.getLong(32);
	                            sTimeZone = cursor.getString(14);
	                            m_bCompleted = cursor.getLong(36) == 1;
	                            nBusy = cursor.getInt(37);
	                            sAlarmtone   = cursor.getString(41);
	                            // Column 54 is the timezone type. With the home-zone-only option,
	                            // types 1 and 3 use phone local time; otherwise the global
	                            // phone-local-time option decides for every event.
	                            int nTimezoneType = cursor.getInt(54);   
	                            sPhoneOwner  = cursor.getString(57);
                                if( App.usePhoneLocalTimeHomeTZOnly() )
                                    bUsePhoneLocalTime = (nTimezoneType == 1 || nTimezoneType == 3);
                                else
                                    bUsePhoneLocalTime = App.usePhoneLocalTime();
    
                                m_bIsPrivate = bPrivate;
                                // Column 40 holds the latitude and column 39 the longitude.
                                m_cLocation.Latitude = cursor.getDouble(40);
                                m_cLocation.Longitude = cursor.getDouble(39);
                                m_cLocation.Name = cursor.getString(18);
                                m_cLocation.Company = cursor.getString(43);
                                m_cLocation.Street = cursor.getString(44);
                                m_cLocation.City = cursor.getString(45);
                                m_cLocation.State = cursor.getString(46);
                                m_cLocation.Zip = cursor.getString(47);
                                m_cLocation.Country = cursor.getString(48);
                                m_cLocation.MapType = cursor.getInt(49);
                                m_cLocation.MapFile = cursor.getString(50);
                                m_cLocation.MapFileOther =  cursor.getString(51);
                                sMapFile  = cursor.getString(50);
                                sMapFileOther =  cursor.getString(51);
    
                                // When activity types are supported, the subject is combined with
                                // the activity type text.
                                if( App.isActivityTypeSupported() )
                                	sSubject = ActivityTypes.Instance.combineType(sSubject, cursor.getLong(56), cursor.getString(55), ActivityTypeHelper.FormatType.FullWithParenthesis);
	                        } // if( bRecordFound && !bHidePrivate )
                        } // if( cursor != null )
                    } else if( nRecordType == 10000 || nRecordType == 10001 || nRecordType == 10002 ) {
                    	// A task opened in the event viewer
                    	if( cursorInternal != null ) {
                    	    // moveToFirst runs again here so that bRecordFound is set on the task
                    	    // path, which reads every value from the internal row.
                    	    bRecordFound = cursorInternal.moveToFirst();
                    		if( (cursorInternal.getLong(17) == 1) && !DejaLink.isPrivacyPasswordValid(true) )
                                bHidePrivate = true;
                    		
                    		if( bRecordFound && !bHidePrivate ) {
	                            sSubject  = cursorInternal.getString(13);
	                            sCategories = cursorInternal.getString(19);
	                            if( sCategories == null || sCategories.length() == 0 )
	                                sCategories = cursorInternal.getString(14);
	                            
	                            nAllDay = cursorInternal.getInt(6);
	                            String sTaskNote  = cursorInternal.getString(16);
	                            if( sTaskNote != null )
	                                sNote = sTaskNote.trim();
	                            
	                            m_bIsPrivate = (cursorInternal.getInt(17) == 1);
	 
	                            sLinkIds     = cursorInternal.getString(21);
	                            sLinkNames   = cursorInternal.getString(18);
	                            m_lLastSnooze= cursorInternal.getLong(23);
	                            
	                            m_bCompleted = cursorInternal.getLong(20) == 1;
	                            nBusy = cursorInternal.getInt(22);
	                            sAlarmtone   = cursorInternal.getString(25);
	                            sPhoneOwner  = cursorInternal.getString(12);
	                            // -1 marks a task, which keeps the alarm tone lookup below from
	                            // running.
	                            nReminder    = -1;
                    		} // if( bRecordFound && !bHidePrivate )
                    	} // if( cursorInternal != null )
                    	
                    	// Update the title bar so we don't show the edit button, which only applies to events not tasks
                    	TitleBarHelper.showTitleBarEdit(getContext(), (LinearLayout)findViewById(R.id.LinearLayoutTitle), false);
                    } // else if( nRecordType == 10000 || nRecordType == 10001 || nRecordType == 10002 )
                    
                    // Cleared on every load. When nothing is displayed it stays null, and the
                    // category row is hidden further down.
                    m_sCategories = null;
                    
                    // Logged only when the note contains a tab, which is the case fixNoteTabs
                    // handles.
                    if( sNote != null && sNote.contains("\t") )
                        Log.d(TAG, "Note: " + sNote);
    
                    if( bRecordFound && !bHidePrivate ) {
                        m_textSubject.setText(sSubject);
    
                        // Display the note using the Html class so we can support our fonts and font sizes
                        boolean bHTML = useHTMLNotes(sNote);
                        // Each setText is wrapped so that a formatting failure falls back to the
                        // raw note. In the plain fallback, each tab becomes three spaces.
                        if( bHTML ) {
                            try { m_textNote.setText(textToHTMLSpan(sNote)); } catch(Exception ex) { Log.e(TAG, "m_textNote.setText(textToHTMLSpan(sNote))", ex); m_textNote.setText(sNote);}
                        } else {
                           try { m_textNote.setText(fixNoteTabs(sNote)); } catch(Exception ex) { Log.e(TAG, "m_textNote.setText()", ex); if( sNote != null ) sNote = sNote.replace("\t", "   "); m_textNote.setText(sNote); }
                        } // else
                        
                        // Set links in the text fields to be clickable (based on the user configured values in our preferences)
                        noteLinksToLinkify(m_textSubject,(int)App.getPrefLong("noteLinks", 7));
                        noteLinksToLinkify(m_textNote, (int)App.getPrefLong("noteLinks", 7));
    
                        addCategories(sCategories);
    
                        // The repeat text is cleared for non-recurring records so that a previous
                        // record's rule does not remain on screen.
                        if( recurring != null ) // If this is a recurring event
                            m_textRepeatrule.setText(recurring.getDisplayText(getContext(), ", "));
                        else
                            m_textRepeatrule.setText("");

                        if( App.useInterfaceV4OrHigher(getContext()) ) {
                            fillCategoryLineView((CategoryLineView)findViewById(R.id.categoryLineViewTitle), sCategories);
                            findViewById(R.id.categoryLineViewTitle).setVisibility(View.VISIBLE);
                        }
                        
                        m_textPrivate.setText(buildPrivateStringWithOwner(m_bIsPrivate, sPhoneOwner));
                        addLinks(sLinkIds, sLinkNames, ""); // Populates sLinkIDs and sLinkNames
                        
                        // Setting the checkbox fires onComplete, which returns at once because the
                        // box now equals m_bCompleted.
                        m_checkCompleted.setChecked(m_bCompleted);
                        if( m_bCompleted ) ((TextView)findViewById(R.id.TextViewStatus)).setText(getString(R.string.task_completed));
                        else               ((TextView)findViewById(R.id.TextViewStatus)).setText(getString(R.string.not_complete));
                        
                        // Only a known busy code from 0 to 4 updates the text. Any other code
                        // leaves whatever was shown before.
                        String sStatus = getBusyStatusString(getContext(), nBusy);
                        if( sStatus != null && sStatus.length() > 0 )
                            m_textBusyStatus.setText(sStatus);
                        
						Uri uriAlarm = null;
						boolean bShowAlarm = true;
						// A tone name is looked up only for events, because nReminder is -1 for
						// tasks, and only when the tone URI is nonempty.
						if( sAlarmtone != null && sAlarmtone.length() > 0 && nReminder != -1 ) {
							bShowAlarm = true;							
                            uriAlarm = Uri.parse(sAlarmtone);
                            m_textAlarmtone.setText(getAlarmText(uriAlarm));
                            findViewById(R.id.TextViewAlarmtone).setVisibility(View.VISIBLE);
						} else {
							bShowAlarm = false;
						}

						if( bShowAlarm == false )
							findViewById(R.id.TextViewAlarmtone).setVisibility(View.GONE);
						// The alarm tone line is always hidden
						findViewById(R.id.TextViewAlarmtone).setVisibility(View.GONE);
                        // Shows the location name. When the name is empty and neither coordinate
                        // is zero, it shows the coordinates instead.
                        setLocation(m_cLocation.Name);
                        if( (m_cLocation.Name == null || m_cLocation.Name.length() == 0) && (m_cLocation.Latitude != 0 && m_cLocation.Longitude != 0) )
                            setLocation(m_cLocation.getLatLongString());

						// The map image is decoded only when its file exists; otherwise the view
						// keeps its current image.
						ImageView imageMap = (ImageView)findViewById(R.id.ImageViewLocationMap);
						if( !Utility.isNullOrEmpty(sMapFile) && imageMap != null) {
							String sMapFullPathname = App.getStorageLocationLocationPictures(getContext()) + sMapFile;
							if( Utility.isFile(sMapFullPathname) )
								imageMap.setImageBitmap(BitmapFactory.decodeFile(sMapFullPathname));							
						} // if( !Utility.isNullOrEmpty(sMapFile) && imageMap != null)

						ImageView imageThumb = (ImageView)findViewById(R.id.imageViewLocationThumbnail);
						// The thumbnail starts hidden and is shown only after its file is found
						// and decoded.
						int nThumbVisibility = View.GONE;
						if( !Utility.isNullOrEmpty(sMapFileOther) && imageThumb != null) {
							String sMapFullPathname = App.getStorageLocationLocationPictures(getContext()) + sMapFileOther;
							if( Utility.isFile(sMapFullPathname) ) {
								imageThumb.setImageBitmap(BitmapFactory.decodeFile(sMapFullPathname));
								nThumbVisibility = View.VISIBLE;
							} // if( Utility.isFile(sMapFullPathname)
						} // if( !Utility.isNullOrEmpty(sMapFileOther) && imageThumb != null
						imageThumb.setVisibility(nThumbVisibility);
						
						bTaskFound = true;
                    } // if( bRecordFound && !bHidePrivate )
						
                    // Instance values need the internal row, so this step is skipped for hidden
                    // private records and for records that were not found.
                    if( cursorInternal != null && bRecordFound && !bHidePrivate && cursorInternal.moveToFirst() ) {                
	                    Intent intent    = getIntent();
	                    boolean bAlarmed = isLaunchedAsAlarm();

	                    // Column 7 of the internal row is this instance's alarm time. An alarm ten
	                    // minutes ahead, opened from the notification, is outside the five-minute
	                    // window, so bAlarmed turns false and the bar is hidden. An alarm two
	                    // minutes ahead, opened from the notification, shows the bar. An alarm one
	                    // minute past, opened normally, shows the bar because the time has passed.
	                    // An alarm time of zero, opened normally, keeps the bar hidden.
	                    long lBeginTime = cursorInternal.getLong(7);
	                    // If the alarm time is still well in the future, don't show snooze/dismiss even if launched from the notification
	                    if( lBeginTime > System.currentTimeMillis() + (60 * 1000 * 5) ) {
	                        Log.d(TAG, "Alarm time more than 5 minutes into the future, not showing snooze/dismiss");
	                        bAlarmed = false;
	                    }
	                    
	                    // Show the snooze and dismiss buttons if the alarm time has passed or we were launched as an alarm
	                    if( (lBeginTime <= 0l || lBeginTime > System.currentTimeMillis()) && !bAlarmed )
	                        showDismissButton(false);
	                    else
	                        showDismissButton( true);
	                    
	                    // A zero alarm time means no alarm and clears the alarm line.
	                    lBeginTime = cursorInternal.getLong(7);
                        if( lBeginTime == 0 )
                            m_textAlarm.setText("");
	                    else {
	                        String sText = dateFormat.format(lBeginTime) + " " + timeFormat.format(lBeginTime);
	                        m_textAlarm.setText(Utility.getString(getString(R.string.alarm_at), sText));
	                    }
	                    
	                    // Columns 4 and 5 give this instance's start and end, and column 2 gives
	                    // its display day. The display day replaces any value taken from the
	                    // intent.
	                    lStartDate  = cursorInternal.getLong(4);
	                    lEndDate    = cursorInternal.getLong(5);
	
	                    m_lOriginalStartDate = lStartDate;
	                    m_lDisplayDay = cursorInternal.getLong(2);
	                    
	                    AttachmentListControl dataAttachmentList = (AttachmentListControl)findViewById(R.id.attachmentListControl);
	                    dataAttachmentList.clearAttachments();
	                    // Attachments are fetched by type 2 and the record ID, so every instance
	                    // of a series shows the same list.
	                    dataAttachmentList.addAttachments(App.DB.getAttachmentInfos(2, m_lRecordID));
	                    if( dataAttachmentList.getAttachments().size() != 0 )
	                        findViewById(R.id.LinearLayoutAttachments).setVisibility(View.VISIBLE);
	                    else
	                        findViewById(R.id.LinearLayoutAttachments).setVisibility(View.GONE);
	                    
	                    BaseActivity.updateAllFonts(dataAttachmentList);
                    } // if( cursorInternal != null && bRecordFound && !bHidePrivate && cursorInternal.moveToFirst() )
                } // if( App.DB != null )            
            } // if( m_lRecordID > 0 || nRecordType != 2 )
        } catch( Exception ex ) {
            Log.e(TAG, "loadRecord()", ex);
            // Don't show any times if loading failed
            lStartDate = 0;
            lEndDate = 0;
        } // try..catch

        // Both cursors are closed after the try block, so they are released whether loading
        // finished or threw an Exception.
        if( cursor != null )
            cursor.close();

        if( cursorInternal != null )
            cursorInternal.close();

        // Display the start and end date/time
        TimeZone TZDisplay = null; // Timezone of the event
        // An unknown zone ID makes TimeZone.getTimeZone return GMT. A missing ID falls back to the
        // phone's zone.
        if( sTimeZone != null )
            TZDisplay = TimeZone.getTimeZone(sTimeZone); 
        else 
            TZDisplay = TimeZone.getDefault();

        if( nAllDay == 1 ) // All-day events are stored in UTC
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // The zones are compared at the start time, so daylight saving for that date is taken into
        // account.
        boolean bSame = isTimeZoneSame(TZDisplay, TZDefault, lStartDate);
        
        // If we have a different timezone than the phone, display it in that timezone too
        if( !bUsePhoneLocalTime && nAllDay == 0 && !bSame ) {
            // Two lines are shown: the first in the phone's zone and the second in the event's
            // zone, each labelled with its zone's long name. The same instant therefore appears as
            // two clock times.
            m_textStartEndTime.setText(getDateTimeString(getContext(), lStartDate, lEndDate, nAllDay != 0, TZDefault));
            m_textStartEndTime2.setText(getDateTimeString(getContext(), lStartDate, lEndDate, nAllDay != 0, TZDisplay));
            m_textStartEndTime2.setVisibility(View.VISIBLE);
            
            if( findViewById(R.id.TextViewTimezone2) != null ) {
                ((TextView)findViewById(R.id.TextViewTimezone2)).setText(TZDisplay.getDisplayName(TZDisplay.inDaylightTime(new Date(lStartDate)), TimeZone.LONG));
                ((TextView)findViewById(R.id.TextViewTimezone2)).setVisibility(View.VISIBLE);                
            }

            if( findViewById(R.id.TextViewTimezone) != null ) {                
                ((TextView)findViewById(R.id.TextViewTimezone)).setText(TZDefault.getDisplayName(TZDefault.inDaylightTime(new Date(lStartDate)), TimeZone.LONG));
                if( nAllDay == 0 )
                    ((TextView)findViewById(R.id.TextViewTimezone)).setVisibility(View.VISIBLE);                
                else
                    ((TextView)findViewById(R.id.TextViewTimezone)).setVisibility(View.GONE);                
            }
            
        } else {
            // Otherwise a single line is shown. It uses phone local time when that option applies,
            // and the event's own zone when it does not. The second line and its zone label are
            // hidden.
            if( bUsePhoneLocalTime ) {
                if( TZDefault != null && findViewById(R.id.TextViewTimezone) != null && m_textStartEndTime != null ) {
                    m_textStartEndTime.setText(getDateTimeString(getContext(), lStartDate, lEndDate, nAllDay != 0, TZDefault));
                    ((TextView)findViewById(R.id.TextViewTimezone)).setText(TZDefault.getDisplayName(TZDisplay.inDaylightTime(new Date(lStartDate)), TimeZone.LONG));
                } // if( TZDefault != null && findViewById(R.id.TextViewTimezone) != null && m_textStartEndTime != null )
            } else if( TZDisplay != null && findViewById(R.id.TextViewTimezone) != null && m_textStartEndTime != null ) {				
                m_textStartEndTime.setText(getDateTimeString(getContext(), lStartDate, lEndDate, nAllDay != 0, TZDisplay));
                ((TextView)findViewById(R.id.TextViewTimezone)).setText(TZDisplay.getDisplayName(TZDisplay.inDaylightTime(new Date(lStartDate)), TimeZone.LONG));					
            } // else if( TZDisplay != null && findViewById(R.id.TextViewTimezone) != null && m_textStartEndTime != null )

            m_textStartEndTime2.setVisibility(View.GONE);

            if( findViewById(R.id.TextViewTimezone2) != null )
                ((TextView)findViewById(R.id.TextViewTimezone2)).setVisibility(View.GONE);
            
            if( findViewById(R.id.TextViewTimezone) != null ) {
                if( nAllDay == 0 )
                    ((TextView)findViewById(R.id.TextViewTimezone)).setVisibility(View.VISIBLE);                
                else
                    ((TextView)findViewById(R.id.TextViewTimezone)).setVisibility(View.GONE);                
                
                // With phone local time, the zone label is hidden even for timed events.
                if( bUsePhoneLocalTime )
                    findViewById(R.id.TextViewTimezone).setVisibility(View.GONE);
            } // if( TextViewTimezone != null )            
        } // else

        // The flag passed to each row is true when nothing was displayed.
        setVisibility(m_textSubject, R.id.LinearLayoutSubject, !bTaskFound);
        setVisibility(m_textLocation, R.id.LinearLayoutLocation, !bTaskFound);
        setVisibility(m_textLocationLines, R.id.TextViewLocationLines, !bTaskFound);
        setVisibility(m_textLocationLines2, R.id.TextViewLocationLines2, !bTaskFound);
        setVisibility(m_textAlarm, R.id.LinearLayoutAlarm, !bTaskFound);
        setVisibility(m_textNote, R.id.LinearLayoutNote, !bTaskFound);
        setVisibility(m_textRepeatrule, R.id.LinearLayoutRepeatrule, !bTaskFound);
        setVisibility(m_textPrivate, R.id.LinearLayoutPrivate, !bTaskFound);
        setVisibility((View)null, R.id.LinearLayoutCompleted, !bTaskFound);
        setVisibility(m_textBusyStatus, R.id.LinearLayoutBusyStatus, !bTaskFound);
        // The V4 interface never shows the busy status text line.
        if( App.useInterfaceV4OrHigher(getContext()) )
            m_textBusyStatus.setVisibility(View.GONE);

        // The linking and category rows show only when a record was displayed and the row has
        // content.
        if( findViewById(R.id.LinearLayoutLinking) != null ) {
            String sLinking = getLinkIds();
            if( sLinking == null || sLinking.length() == 0 || !bTaskFound ) {
                findViewById(R.id.LinearLayoutLinking).setVisibility(View.GONE);
            } else
                findViewById(R.id.LinearLayoutLinking).setVisibility(View.VISIBLE);
        }

        if( findViewById(R.id.LinearLayoutCategory) != null ) {
            if( m_sCategories == null || m_sCategories.length() == 0 || !bTaskFound ) 
                findViewById(R.id.LinearLayoutCategory).setVisibility(View.GONE);
            else 
                findViewById(R.id.LinearLayoutCategory).setVisibility(View.VISIBLE);
        }

        // The search text from the launching intent is highlighted in the note, the subject and
        // the location lines.
        if( m_bLaunchedFromSearch) {
            highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textNote);
            highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textSubject);
            highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textLocation);
            highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textLocationLines);
            highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textLocationLines2);
        }
        
        // Unlock modes are 0 for password, 1 for pattern and 2 for biometrics; any other value
        // shows no prompt. bTaskFound is then forced true, so the attachments row is not hidden
        // below and the method returns true.
        if( bHidePrivate ) {
            long lUnlockMode = App.getPrefLong(getContext(), "privacyUnlockMode", -1);
            m_bShowPrivateDialog = true;
        	if( lUnlockMode == 0 ) // Password
        		showDialog(DIALOG_PASSWORD_VERIFY);
        	else if( lUnlockMode == 1 ) // Unlock pattern
        		showDialog(DIALOG_UNLOCK_PRIVACY);
        	else if( lUnlockMode == 2 ) // Biometrics
        		showPrivacyDialogBiometric();
            // The alarm bar stays hidden until the record is unlocked; onPasswordVerified then
            // reloads it.
            showDismissButton(false);
        	bTaskFound = true;
        } // if( bHidePrivate )
        
        // With nothing displayed, the alarm bar and the attachments row are hidden.
        if( !bTaskFound ) {
        	showDismissButton(false);
            if( findViewById(R.id.LinearLayoutAttachments) != null )
                findViewById(R.id.LinearLayoutAttachments).setVisibility(View.GONE);
        }

        if( Log.isEnabled() )
            logSpan(m_textNote.getText());
        
        if( m_lRecordID > 0 )
        	Log.d(TAG, "loadRecord() " + m_textSubject.getText());
        else
        	Log.d(TAG, "loadRecord() [new record]");

		return bTaskFound;
    } // loadRecord

    @Override public boolean onMenuItem(int nMenuID) {
        // The base class handles shared commands first. The four event-specific IDs below always
        // report handled, whatever the base returned.
        boolean bHandled = super.onMenuItem(nMenuID);

        switch( nMenuID ) {
            case R.id.item_menu_jumpto:
                onJumpTo();
                return true;
            case R.id.item_menu_create_task_copy:
                createTaskCopy();
                return true;
            case R.id.item_menu_complete:
                // Flipping the checkbox sends the menu command through the same completion flow as
                // a tap.
                m_checkCompleted.setChecked(!m_bCompleted);
                return true;
            case R.id.item_menu_send_event:
                sendVCal(m_lRecordID);
                return true;
        } // switch
        
        return bHandled;
    } // onMenuItem

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if( requestCode == EDIT_REQUEST ) { // Edit
            // A deleted record leaves nothing to show, so the viewer closes.
            if( resultCode == EventActivity.RESULT_DELETED ) { // Deleted
                Log.d(TAG, "Closing activity since it was deleted on the view/edit screen");
                finish();
            } else { // The current event was modified so reload it
                if( data != null ) {
                    // The editor returns the record ID as autoid and the instance ID as _id.
                    // Setting m_bEditedRecord means the screen no longer counts as alarm-launched.
                    m_lRecordID         = data.getLongExtra("autoid", 0);
                    m_lInternalRecordID = data.getLongExtra("_id", 0);
                    m_bEditedRecord     = true;

                    loadRecord();
                }
            } // else                        
        } // if( requestCode == 1 )        
    } // onActivityResult(int, int, Intent)

    // ----------------------------------------------------------------------------------------------------
    // Alarm stuff
    // ----------------------------------------------------------------------------------------------------
    protected void onDismissAlarm() {
        
        // Opens the alarm database on demand. If it still can't be opened, the method returns
        // without clearing anything or closing.
        if( App.AlarmDB == null )
            App.openAlarmDatabase(getContext());
            
        if( App.AlarmDB == null ) {
            Log.d(TAG, "onDismissAlarm() - Alarm database not available, ignoring");
            return;        
        }
        
        // Clear the pending snoozed alarm ID and time
        App.setPrefLong("alarmNextIDEvent", 0);
        App.setPrefLong("alarmNextTimeEvent", 0);

        // Find the alarm ID
        long lAlarmID = 0;
        // The alarm is looked up by record ID first, then by instance ID when that finds nothing.
        if (m_lRecordID>0)
        	lAlarmID = App.AlarmDB.getEventAlarmId(m_lRecordID);
        
        if (lAlarmID==0 && m_lInternalRecordID>0)
            lAlarmID = App.AlarmDB.getInternalEventAlarmId(m_lInternalRecordID);
        
		// When no alarm is found, the alarm table is logged and every 4.1-style alarm notification
		// is dismissed.
		if (lAlarmID==0) {
	        Log.d(TAG, "Unable to find alarm id (EventID="+m_lRecordID+", InternalEventID="+m_lInternalRecordID+")");
	        App.AlarmDB.logAlarmTable();
	        AlarmBroadcast.dismissAllAlarmNotifications41(getContext());
        }
        
		Log.d(TAG, "onDismissAlarm() " + lAlarmID + " (RecordID= " + m_lRecordID + "), (InternalRecordID=" + m_lInternalRecordID + ")");        
    	
    	// With no alarm row, only the instance's alarmInstance is reset to 0. Otherwise the
    	// app-wide dismiss handles the alarm for both IDs. The activity closes in both cases.
    	if( lAlarmID==0 && App.DB != null ) {
            // Clear the alarm instance of the internal event
    	    ContentValues values = new ContentValues();
    	    values.put("alarmInstance", Integer.valueOf(0));
    	    App.DB.updateInternalEvent(m_lInternalRecordID, values);
        } else {    	        
    	    App.dismissEventAlarm(getContext(), lAlarmID, m_lRecordID, m_lInternalRecordID);            
        }
    	
        Log.d(TAG, "Closing activity");
        finish();
    } // onDismissAlarm()

    /**
     * Snoozes without the alarm database. It writes a next alarm time three minutes from now to
     * preferences, dismisses this instance's notification and reschedules. For example, a call at
     * 10:00 stores the milliseconds for 10:03.
     */
    protected void onSnoozeAlarmNoDB() {
        Calendar        cal         = Calendar.getInstance();
        cal.add(Calendar.MINUTE, 3);

        long lTime = cal.getTimeInMillis();
        App.setPrefLong(getContext(), "alarmNextTimeEvent", lTime);

        long lAlarmID = 0;
        if( App.AlarmDB != null )
            lAlarmID = App.AlarmDB.getAlarmIDByInternalEventID(m_lInternalRecordID);
        
        EventAlarm.dismissNotificationMgr(getContext(), lAlarmID); 

        ClSqlDatabase.setNextAlarmEvent(getContext());
    } // onSnoozeAlarmNoDB()

    protected void onSnoozeAlarm() {
        // Uses the length resolved by getCurrentSnoozeTime.
        onSnoozeAlarm(getCurrentSnoozeTime());
    } // onSnoozeAlarm(...)

    /**
     * Uses the same alarm lookup as onDismissAlarm. A missing alarm still passes ID 0 to
     * App.snoozeEventAlarm, along with both record IDs and the length in milliseconds, and the
     * activity then closes.
     */
    protected void onSnoozeAlarm(long lMilliseconds) {
        
        if( App.AlarmDB == null )
            App.openAlarmDatabase(getContext());
            
        if( App.AlarmDB == null ) {
            Log.d(TAG, "onSnoozeAlarm() - Alarm database not available, ignoring");
            return;        
        }

        // Clear the pending snoozed alarm ID and time
        App.setPrefLong("alarmNextIDEvent", 0);
        App.setPrefLong("alarmNextTimeEvent", 0);

        // Get the alarm id
        long lAlarmID = 0;
        if (m_lRecordID>0)
        	lAlarmID = App.AlarmDB.getEventAlarmId(m_lRecordID);
        
        if (lAlarmID==0 && m_lInternalRecordID>0)
            lAlarmID = App.AlarmDB.getInternalEventAlarmId(m_lInternalRecordID);
                
		if (lAlarmID==0) {
	        Log.d(TAG, "Unable to find alarm id (EventID="+m_lRecordID+", InternalEventID="+m_lInternalRecordID+")");
	        App.AlarmDB.logAlarmTable();
            AlarmBroadcast.dismissAllAlarmNotifications41(getContext());
        }
        
		Log.d(TAG, "onSnoozeAlarm() AlarmID=" + lAlarmID + " (EventID=" + m_lRecordID + "), (InternalEventID=" + m_lInternalRecordID + "), (SnoozeTime = " + lMilliseconds + ")");
        App.snoozeEventAlarm(getContext(), lAlarmID, m_lRecordID, m_lInternalRecordID, lMilliseconds);

        Log.d(TAG, "Closing activity");
        finish();
    } // onSnoozeAlarm(long)

    protected void onSnoozeAlarmPrompt() {
        // A one-time snooze choice from a list. The chosen length goes straight to onSnoozeAlarm
        // without changing the spinner or m_lSnoozeMilliseconds. Picking -2 opens the custom
        // dialog instead, and its result only sets the stored length.
        showGenericSelection(AlarmOptionsActivity.getSnoozeOptions(getContext()), -1, false, new BaseActivity.SelectionDlgCallback() {
            @Override public void onResult(ArrayList<Object> selectedIds, boolean[] selectedList, int which) {
                if( selectedIds != null && selectedIds.size() > 0 ) {
                    Utility.SpinnerItem item = (Utility.SpinnerItem)selectedIds.get(0);
                    if( item != null ) {
                        if( item.m_lId == -2 ) // Custom
                            showDialog(DIALOG_CUSTOM_SNOOZE);
                        else {
                            onSnoozeAlarm(item.m_lId);
                            // onSnoozeAlarm has already called finish; this reload still runs
                            // before the screen closes.
                            loadRecord();
                        }
                    }
                }
            }
            
            @Override public void onCancel() {
                // Nothing to do
            }
        });
    } // onSnoozeAlarmPrompt()

    /**
     * Display or hide the dismiss button and labels based on the given flag.
     * @param bIsAlarmed - TRUE to show the dismiss button, FALSE to hide them
     */
    protected void showDismissButton(boolean bIsAlarmed) {

    	Spinner listSnooze = (Spinner)findViewById(R.id.SpinnerSnoozeTime);
    	// When the spinner or the button bar is missing from the layout, nothing changes,
    	// including m_bIsAlarmed.
    	if( listSnooze != null && m_layoutButtons != null ) {
    		m_bIsAlarmed = bIsAlarmed;
    		if( bIsAlarmed ) {
    			long lSnooze = 0;
                // A last snooze of 600000 selects 10 minutes. When none is stored, the snoozeTime
                // preference is used, with a default of five minutes.
                lSnooze = m_lLastSnooze;
                if( lSnooze <= 0 ) 
                    lSnooze = App.getPrefLong("snoozeTime", 1000 * 60 * 5);

                m_layoutButtons.setVisibility(View.VISIBLE);
    			// Changing the position from code also fires the spinner listener, which copies
    			// the value into m_lSnoozeMilliseconds.
    			setSpinnerTime(lSnooze, listSnooze);
    			
    			if( App.useInterfaceV4OrHigher(getContext()) ) {
    			    updateSnoozeTimeNewInterfaceText();
                } else {
                    // The old bar places its buttons side by side in landscape and stacks them in
                    // portrait.
                    if( App.isLandscape(this) ) 
                        m_layoutButtons.setOrientation(LinearLayout.HORIZONTAL);
                    else
                        m_layoutButtons.setOrientation(LinearLayout.VERTICAL);
                }
    		} else {
    		    m_layoutButtons.setVisibility(View.GONE);
    		}
    	} // if( listSnooze != null && m_layoutButtons != null )
    } // showDismissButton(...)

    @Override protected void onDelete() {

        DejaLink.GenericCallback callback = new DejaLink.GenericCallback() {
            @Override public void onComplete(int nButton) {
                    // Any button index of 1 or higher counts as a confirmed delete, and the base
                    // class is told before the viewer closes.
                    if( nButton >= 1 ) {
                        Log.d(TAG, "Closing activity since user confirmed delete");
        				onUserDeletedRecord(2, m_lRecordID);
                        finish();
                    }
                }
            };
            
        // A recurring event passes the instance's start date so the helper can choose the
        // instance; a single event passes the instance ID.
        if( m_bRecurring ) {
            App.deleteEventRecurringConfirm(m_lRecordID, m_lOriginalStartDate, getContext(), callback, m_iThemeID);
        } else { 
            App.deleteEventConfirm(m_lRecordID, m_lInternalRecordID, getContext(), callback, m_iThemeID);
        } // else
        
        // These steps run once the confirm call returns, regardless of which button the callback
        // later receives.
        AlarmDatabase.logAlarm(TAG, "startSetNextAlarm() called (deleted event)");
        long lAlarmID = 0;
        if( App.AlarmDB != null )
            lAlarmID = App.AlarmDB.getAlarmIDByInternalEventID(m_lInternalRecordID);

        EventAlarm.dismissNotificationMgr(getContext(), lAlarmID); 
        DejaLink.startSetNextAlarm(getContext());
    } // onDelete

    @Override public void onEdit() {
        // The editor receives the instance ID in the URI. Its result comes back through
        // onActivityResult under EDIT_REQUEST.
        Intent intent = new Intent(getContext(), EventActivity.class);
        intent.setAction(Intent.ACTION_EDIT);
	    intent.setData(Uri.withAppendedPath(Events.CONTENT_URI, Long.toString(m_lInternalRecordID)));
	    startActivityForResult(intent, EDIT_REQUEST);
    } // onEdit()

    /**
     * Decide if we should show advertisements based on whether or not we are flagged as alarming.
     * @return TRUE if ads should be shown, FALSE if not
     */
    @Override protected boolean isAdvertisingOn() {
        boolean bOn = super.isAdvertisingOn();
        // No ads are shown while the snooze and dismiss bar is visible.
        if( m_bIsAlarmed )
            return false;
        
        return bOn;
    } // isAdvertisingOn

    /**
     * Selects the spinner item whose ID equals the time in milliseconds, and adds a new item when
     * none matches. If several items match, the last one wins. For example, 420000 with no
     * 7-minute entry appends an item labelled with the duration text for 7 minutes and selects it.
     */
    protected void setSpinnerTime(long lTime, Spinner spinner) { 
        // Whole minutes are used for the label and fractions are dropped, so 90000 shows as 1
        // minute while the item keeps 90000.
        int nMinutes = (int)(lTime / (1000 * 60));
        int nCount = spinner.getCount();
        int nPosition = -1;
        
        boolean bFound = false;
        for( int i = 0; i < nCount; i++ ) {
            Utility.SpinnerItem item = (Utility.SpinnerItem)spinner.getItemAtPosition(i);
            if( item.m_lId == lTime ) {
                bFound = true;
                nPosition = i;
            }
        }
        
        if( !bFound ) {
            String sText = Utility.getDuration(this, nMinutes);
            ((ArrayAdapter)spinner.getAdapter()).add(new Utility.SpinnerItem(sText, lTime));
            nPosition = spinner.getCount() - 1;
        } // if( !bFound )
        
        if( nPosition >= 0 )
            spinner.setSelection(nPosition);            
    } // setSpinnerTime(long, Spinner)

    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog = super.onCreateDialog(id);
        
        switch( id ) {
            case DIALOG_CUSTOM_SNOOZE: {     
                CustomAlarmDialog dlg = new CustomAlarmDialog(getContext());
                
                // On OK, the minutes become milliseconds in long arithmetic, the visible choice
                // updates, and the length is saved as a custom snooze time. Cancelling changes
                // nothing.
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override public void onDismiss(DialogInterface dialog) {
                        CustomAlarmDialog dialogCustom = (CustomAlarmDialog)dialog;
                        if( !dialogCustom.m_bCanceled ) {
                            m_lSnoozeMilliseconds = dialogCustom.m_iAlarmMinutes * 60L * 1000L;
                            
                            if( App.useInterfaceV4OrHigher(getContext()) )
                                updateSnoozeTimeNewInterfaceText();
                            else
                                setSpinnerTime(m_lSnoozeMilliseconds, m_spinnerSnooze);
                            
                            // Update our database default
                            App.DB.updateCustomSnoozeTimes(dialogCustom.m_iAlarmMinutes * 60 * 1000);
                        }                        
                    } // onDismiss
                });

                dialog = dlg;
            } break;
        } // switch

        return dialog;
    } // onCreateDialog
    
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch( id ) {
	        case DIALOG_CUSTOM_SNOOZE:
	            CustomAlarmDialog dlg = (CustomAlarmDialog)dialog;
                // Prefills the dialog in whole minutes with the length in effect before the custom
                // item was picked; 600000 gives 10. A value of -1 leaves the dialog's own default.
                long lSnoozeMs = m_lLastSnoozeMilliseconds;
                if( lSnoozeMs >= 0 ) {
                    dlg.m_iAlarmMinutes = (int)(lSnoozeMs / (60l * 1000l));
                } // if( lSnoozeMs >= 0 )
	            break;

			case DIALOG_ENCRYPTION_PASSWORD: // Password dialog
	        	PasswordDialog passwordDialog = (PasswordDialog)dialog;
	        	// When the screen was opened by an alarm, the password prompt also offers snooze
	        	// and dismiss, so the alarm can be handled without unlocking.
	        	if( isLaunchedAsAlarm() ) {
	        		passwordDialog.setSnoozeListener(true, new View.OnClickListener() {
						@Override public void onClick(View v) {
		                    onSnoozeAlarm(m_cPasswordUnlockDialog.getSnoozeTime());
		                }
					}, new View.OnClickListener() {
						@Override public void onClick(View v) {
							onDismissAlarm();
							finish();
		                }
					});
	        	} else {
	        		passwordDialog.setSnoozeListener(false, null, null);
	        	} // else 
				break;

			case DIALOG_UNLOCK_DB: // Unlock dialog
				final UnlockDialog unlockDialog = (UnlockDialog)dialog;
	        	if( isLaunchedAsAlarm() ) {
	                // Reads column 4 of the alarm row as the snooze length. A missing row or a
	                // zero value falls back to the snoozeTime preference.
	                Cursor cursorAlarm = null;
	                if( App.AlarmDB != null )
	                    cursorAlarm = App.AlarmDB.getAlarmByInternalEventID(m_lInternalRecordID);

	                long lSnooze = 0;
	                if( cursorAlarm != null ) {
	                    if( cursorAlarm.moveToFirst() ) 
	                        lSnooze = cursorAlarm.getLong(4);
	                    cursorAlarm.close();
	                } // if( cursorAlarm != null )
	                
	                if( lSnooze == 0 ) {
	                	// No snooze time found, use the default
                        lSnooze = App.getPrefLong(getContext(), "snoozeTime", 1000 * 60 * 5);
	                }
                    
                    String sLabel = null;
                    if( App.AlarmDB != null ) {
                        // A second cursor is opened only to read the label from column 2, and it
                        // is closed at once.
                        Cursor cursor = App.AlarmDB.getAlarmByInternalEventID(m_lInternalRecordID);
                        if( cursor != null ) {
                            if( cursor.moveToFirst() )
                                sLabel = cursor.getString(2);
                            cursor.close();
                        }
                    }
                    
					unlockDialog.setTextLine1(sLabel);

					unlockDialog.setSnoozeListener(true, new View.OnClickListener() {
						@Override public void onClick(View v) {
		                    onSnoozeAlarm(m_cUnlockDialog.getSnoozeTime());
		                    finish();
		                }
					}, new View.OnClickListener() {
						@Override public void onClick(View v) {
							onDismissAlarm();
							finish();
		                }
					});
					unlockDialog.setSnoozeTime(lSnooze);
	        	} else {
	        		unlockDialog.setSnoozeListener(false, null, null);
	        	} // else 
	        	break;
        }
    } // onPrepareDialog

    /**
     * Handle tapping on the legend by prompting and changing the status.
     */
    protected void onComplete() {
        // Goes through the completion code prompt when completion codes are supported; otherwise
        // it completes with no code.
        if( App.isCompletionCodeSupported() )
    		onCompleteCodePrompt();
		else
			onComplete(null);
    } // onComplete

	private void onCompleteCodePrompt() {
		// When the flag and the box agree there is nothing to do. This also absorbs the listener
		// calls made when code sets the checkbox.
		if( m_bCompleted == m_checkCompleted.isChecked() )
			return;
		
		if( this.m_bCompleted ) {
			// If we are currently completed, we will always uncomplete, so don't prompt for a completion code
			onComplete(null);
			return;
		} // if( this.m_bCompleted )
		
		final CompletionCodeDialog dlg = new CompletionCodeDialog(getContext());
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialog) {
            	// Only an OK dismissal completes the record. Cancelling leaves m_bCompleted
            	// unchanged and sets the checkbox back.
            	if( dlg.isOK() ) {
            		onComplete(dlg.getCompletionCode());
            	} else {
            		m_checkCompleted.setChecked(m_bCompleted);
            	}
            } // onDismiss
		});
        
		dlg.show();
	} // onCompleteCodePrompt
	
    protected void onComplete(final String code)
    {
        Log.d(TAG, "onComplete()");
        // Acts only on a real difference, and flips the stored flag before saving.
        if( m_bCompleted != m_checkCompleted.isChecked() ) {
            m_bCompleted = !m_bCompleted;
            if( App.DB != null ) {                
                // With the history option on, completing goes through the history dialog. A
                // created record becomes the new record ID, and its instance ID is looked up
                // before the reload. Uncompleting always takes the direct path.
                if( m_bCompleted && App.getPrefBool("historyUseCompletionDialog") ) {
                    HistoryMiniDialog.showDialogForEvent(getContext(), m_lRecordID, m_lInternalRecordID, code, new HistoryMiniDialog.HistoryMiniDialogCompleted() {
                        @Override public void onCompleted(boolean bCreated, long lNewRecordID) {
                            if( bCreated ) {
                                m_lRecordID = lNewRecordID;
                                m_lInternalRecordID = App.DB.getInternalEventId(m_lRecordID);
                                onCompleteDone();
                            } else {
                                loadRecord();
                            }
                        }
                    }, m_lRecordType);
                } else {
                    // App.completeEvent returns the record ID to show afterwards, or 0. A
                    // different nonzero ID replaces both IDs; for example, 57 returned for record
                    // 42 moves the screen to record 57.
                    long lNewRecordID = App.completeEvent(getContext(), m_lRecordID, m_lInternalRecordID, m_bCompleted, code);
        
                    if( lNewRecordID != 0 ) {
                        if( lNewRecordID != m_lRecordID ) {
                            m_lRecordID = lNewRecordID;
                            m_lInternalRecordID = App.DB.getInternalEventId(m_lRecordID);
                        }
                    }
                    onCompleteDone();
                }
            } // if( App.DB != null )
        } // if( m_bCompleted != m_checkCompleted.isChecked() )
    } // onComplete

    /**
     * Tells the base class the record changed, then redraws from the database.
     */
    private void onCompleteDone() {
        onUserChangedRecord(2, m_lRecordID);
        loadRecord();
    } // onCompleteDone
    
    @Override public void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo) {
        super.adjustContextMenu(menu, menuInfo);
        
        // The complete item is titled by the current state. Paste shows unless the database is
        // open and nothing has been copied.
        if( m_bCompleted )
            menu.findItem(R.id.item_menu_complete).setTitle(R.string.action_uncomplete);
        else
            menu.findItem(R.id.item_menu_complete).setTitle(R.string.action_complete);

        if( menu.findItem(R.id.item_menu_paste) != null ) {
        	if( App.DB != null && App.DB.getCopiedEvent() == null )
        		  menu.findItem(R.id.item_menu_paste).setVisible(false);
        	else
                menu.findItem(R.id.item_menu_paste).setVisible(true);
        }
        
    } // adjustContextMenu
    
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        
        if( m_bCompleted )
            menu.findItem(R.id.item_menu_complete).setTitle(R.string.action_uncomplete);
        else
            menu.findItem(R.id.item_menu_complete).setTitle(R.string.action_complete);
    
        return true;
    } // onPrepareOptionsMenu
    
    @Override public long getEventDate() {
        // The start date of the displayed instance, set in loadRecord from the internal row.
        return m_lOriginalStartDate; 
    }

    /**
     * Two zones count as the same when their IDs match, or when both their raw offset and their
     * DST amount are equal. Otherwise the start time is formatted in each zone and the strings are
     * compared ignoring case, so zones whose output is identical at that moment also count as the
     * same.
     */
    protected boolean isTimeZoneSame(TimeZone TZDisplay, TimeZone TZDefault, long lStartDate) {        
        ClxSimpleDateFormat formatter = ClxSimpleDateFormat.getDateTimeFormatCL(getContext());
        boolean bSame = false;
        
        if( TZDisplay.getID().equals(TZDefault.getID()) ) // Simple case, the timezones are obvious the same
            bSame = true;
        else {      
            // If the offsets differ, compare the formatted date and time in both timezones
            if( TZDisplay.getRawOffset() != TZDefault.getRawOffset() || TZDisplay.getDSTSavings() != TZDefault.getDSTSavings() ) {
                // The formatter's zone is switched between the two format calls, so each string
                // uses the zone set just before it.
                formatter.setTimeZone(TZDisplay);
                String sPrev = formatter.format(lStartDate);
                formatter.setTimeZone(TZDefault);
                String sNow = formatter.format(lStartDate);
                if( sPrev.equalsIgnoreCase(sNow) ) {
                    Log.d(TAG, "Ignoring timezone change, as time values would not shift");
                    Log.logToFile("LogTimeZoneChanges.txt", "  Ignoring timezone change, as time values would not shift");
                    bSame = true;
                }
            } else
                bSame = true;
        }
        
        return bSame;
    } // isTimeZoneSame

	@Override protected void onPasswordVerified() {
		super.onPasswordVerified();
    	// After a correct password the record is reloaded, so the private content and the alarm
    	// bar appear.
    	loadRecord();
	} // onPasswordVerified

	@Override protected void onPasswordFailed(String sPassword) {
		super.onPasswordFailed(sPassword);
		Log.d(TAG, "Closing activity since user failed to enter password code");
		// A failed unlock closes the viewer instead of leaving a blank private record open.
		finish();
	} // onPasswordFailed

	@Override protected void onPasswordCanceled() {
		super.onPasswordCanceled();
		
		Log.d(TAG, "Closing activity since user canceled password dialog");
		// Cancelling the unlock also closes the viewer.
		finish();
	} // onPasswordCanceled

	/**
	 * Setup our OnPrevious and OnNext handling cursor.
	 */
	@Override protected boolean setupNextPreviousCursor() {
		boolean bSuccess = super.setupNextPreviousCursor();
		String sSelection = null;
		String sOrderBy   = null;
		String[] sFields  = null;
		String[] sWhereArgs = null;
		ArrayList<String> listFields = new ArrayList<String>();
		
		// A search cursor is built only when the base class set none up and the viewer came from
		// search.
		if( !bSuccess && m_cCursorListIds == null ) {
			if( m_bLaunchedFromSearch ) {
		        int    iType = App.DB.getSearchSelection();
		        String sText = getIntent().getStringExtra("extraSearchText");    
		        
                String[] searchFields = {"_id", "private"};
                String[] sCategoryFilters = getIntent().getStringArrayExtra("extraCategoryFilters");                
                // The query uses the fields, selection, arguments and order that qi returns, not
                // searchFields directly.
                ClSqlDatabase.QueryInfo qi = App.DB.getEventSearchQuery(searchFields, sText, iType, getLanguage(), sCategoryFilters);
                
                sFields     = qi.m_sFields;
                sSelection  = qi.m_sSelection;
                sWhereArgs  = qi.m_sSelectionArgs;
                sOrderBy    = qi.m_sSortOrder;

                m_cCursorListIds  = App.DB.getEvents(sFields, sSelection, sWhereArgs, sOrderBy);
                if( m_cCursorListIds != null ) {
                    m_iIdPosition = 0;
                    // Finds the current record's position by a linear scan. With IDs 5, 9 and 12
                    // and record 9, it stops at position 1. If the record is absent, the position
                    // ends equal to the row count. The method returns true once a cursor exists,
                    // even in that case.
                    boolean bFound = m_cCursorListIds.moveToFirst();
                    while( bFound ) { 
                        if( m_cCursorListIds.getLong(0) == m_lRecordID )
                            break;
        
                        bFound = m_cCursorListIds.moveToNext();
                        m_iIdPosition++;
                    } // while( bFound )
                    
                    return true;
                } // if( m_cCursorListIds != null ) 
			} // if( m_bLaunchedFromSearch )
		} // if( !bSuccess && m_cCursorListIds == null )
        
        return bSuccess;
	} // setupNextPreviousCursor
	
	/**
	 * Handle coordinating moving the cursor by looking up the internal ID of the found record.
	 */
	@Override protected void onNextPreviousFoundID() {
		// Navigation moves by record ID, and the first instance of that record becomes the
		// internal ID for the next load.
		m_lInternalRecordID = SearchableActivity.getFirstInternalEventId(m_lRecordID);
	} // onNextPreviousFoundID
	
    @Override protected void onCreateShortcut(int iCommandID) {
        Bundle     bundle = new Bundle();
        String sAction = null;
        String sClass  = null;
        long lID = 0;
        
        // Command 2 builds a new-event shortcut, 1 a view shortcut and 3 an edit shortcut. Any
        // other value leaves the class and action null.
        switch( iCommandID ) {
            case 2: // New
                sClass  = EventActivity.class.getName();
                sAction = Intent.ACTION_INSERT;
                break;
            case 1: // View
                sClass = EventViewActivity.class.getName();
                lID    = m_lRecordID;
                sAction = Intent.ACTION_VIEW;
                break;
            case 3: // Edit
                sClass  = EventActivity.class.getName();
                lID     = m_lRecordID;
                sAction = Intent.ACTION_EDIT;
                break;
            default:
                break;
        }
        
        // Get the label
        String sLabel = m_textSubject.getText().toString();
        if( sLabel == null || sLabel.length() == 0 )
            sLabel = getString(R.string.unknown);
        if( iCommandID == 2 )
            sLabel = getString(R.string.add_event);  

        Uri    uri  = Events.CONTENT_URI;
        // Only view and edit shortcuts get the record ID appended; the display day extra lets
        // onCreate find the instance again.
        if( lID > 0)
            uri = Uri.withAppendedPath(uri, Long.toString(lID));
        
        if( iCommandID == 1 || iCommandID == 3 ) {
            // The URI holds the record ID, so pass the display day to find the instance
            bundle.putLong(EXTRA_SHORTCUT_DISPLAYDAY, m_lDisplayDay);
        }
        
        Shortcuts.addDesktopShortcut(getContext(), sClass, sLabel, R.drawable.main_calendar, bundle, uri, sAction);
    } // onCreateShortcut

    @Override protected void onCopy() {
        // Copies the event as text to the system clipboard and also as an in-app copy, which
        // onPaste and the paste menu item use.
        if( App.DB != null ) {
        	String sCopy = App.DB.eventToString(m_lRecordID);
			if( sCopy != null && sCopy.length() > 0 )
				App.copyToClipboard(getContext(), sCopy);

        	App.DB.copyEvent(m_lRecordID, false);
        }
    } // onCopy
    
    /**
     * Create a copy of this event as a task and load in into the task editor.
     */
    protected void createTaskCopy() {
        // Requires both IDs and an open database. A returned 0 means no task was created, and
        // nothing opens.
        if( m_lRecordID != 0 && m_lInternalRecordID != 0 && App.DB != null ) {
            long lNewID = App.DB.createTaskFromEvent(m_lRecordID, m_lInternalRecordID);
            if( lNewID != 0 ) { // If we were able to successfully create a task from this event
                // Open the copied task so the user can modify it
                Intent intent = new Intent(getContext(), TaskActivity.class);
                // The new task opens in the editor as a temporary record.
                intent.putExtra("extraTempRecord", true);
                intent.setData(ContentUris.withAppendedId(Tasks.CONTENT_URI, lNewID));
                intent.setAction(Intent.ACTION_EDIT);
                startActivity(intent);
            } // if( lNewID != 0 )
        } // if( m_lRecordID != 0 && m_lInternalRecordID != 0 && App.DB != null )
    } // createTaskCopy()

    /**
     * Find the ringtone/notification title for a given Uri.
     * @param uriAlarm - Ringtone/notification Uri
     * @return Name of the Uri specified or the default alarm if the Uri is invalid
     */
    protected String getAlarmText(Uri uriAlarm) {
		// The default alarm label is kept when the URI is null, no ringtone is found, or the
		// lookup throws.
		String sText = getString(R.string.default_alarm);
		Ringtone ringtone = null;
		
		if( uriAlarm != null ) {
			try {
				ringtone = RingtoneManager.getRingtone(getContext(), uriAlarm);
				if( ringtone != null ) 
					sText = ringtone.getTitle(getContext());
			} catch(Exception ex) {
				Log.e(TAG, "getAlarmText() Failed to find alarm", ex);
			} 
		} // if( uriAlarm != null )
		
		return sText;
	} // getAlarmText
	
    /**
     * Format the start and end date time string for an event. All day events are shown in UTC, and "Today" or "Tomorrow"
     * replaces the date when the event starts and ends on that day.
     * @param startMillis - Start time for the event in milliseconds since Jan 1 1970 (GMT)
     * @param endMillis - End time for the event in milliseconds since Jan 1 1970 (GMT)
     * @param allDay - TRUE if the event is an all day event
     * @param TZDefault - Timezone for this event
     * @return Date and time range string as {date start} {time start} - {date end} {time end}
     */
    public static String getDateTimeString(Context context, long startMillis, long endMillis, boolean allDay, TimeZone TZDefault) {
    	// The display form, not the text-to-speech form.
    	return getDateTimeString(context, startMillis, endMillis, allDay, TZDefault, false);
    } // getDateTimeString(long, long, bool, TimeZone)
    
    /**
     * Format the start and end date time string for an event. All day events are shown in UTC, and "Today" or "Tomorrow"
     * replaces the date when the event starts and ends on that day.
     * @param startMillis - Start time for the event in milliseconds since Jan 1 1970 (GMT)
     * @param endMillis - End time for the event in milliseconds since Jan 1 1970 (GMT)
     * @param allDay - TRUE if the event is an all day event
     * @param TZDefault - Timezone for this event
     * @param bTTSFormat - TRUE to format the range for text to speech
     * @return Date and time range string as {date start} {time start} - {date end} {time end}
     */
    public static String getDateTimeString(Context context, long startMillis, long endMillis, boolean allDay, TimeZone TZDefault, boolean bTTSFormat) {
        ClxSimpleDateFormat dateFormat = ClxSimpleDateFormat.getDateFormat(context);
        ClxSimpleDateFormat timeFormat = ClxSimpleDateFormat.getTimeFormat(context, !bTTSFormat);
        Calendar start  = Calendar.getInstance();
        Calendar end    = Calendar.getInstance();
        Calendar now    = Calendar.getInstance();
        Calendar tomorrow    = Calendar.getInstance();
        String sOut     = null;
        
        // Date and time strings with the timezone used
        if( !allDay ) {
            start.setTimeZone(TZDefault);
            end.setTimeZone(TZDefault);
            dateFormat.setTimeZone(TZDefault);
            timeFormat.setTimeZone(TZDefault);
        } else { // All-day events have their own special handling
            // For all day events, be sure to always use GMT since we always save them that way
            start.setTimeZone(TimeZone.getTimeZone("UTC"));
            end.setTimeZone(TimeZone.getTimeZone("UTC"));
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        } // if( allDay == false )

        // now stays in the phone's default zone, so Today and Tomorrow refer to the phone's
        // calendar day, while start is read in the event's zone or in UTC.
        now.set(Calendar.HOUR_OF_DAY, 12); // Normalize to the middle of the day so when forwarding a day, we dont worry about daylight savings
        tomorrow.setTimeInMillis(now.getTimeInMillis());
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		start.setTimeInMillis(startMillis);
        end.setTimeInMillis(endMillis);
        
        // Text to speech uses a long date, without the year when the start falls in the current
        // year. The replacement formatter needs its zone set again.
        if( bTTSFormat ) {
        	if( now.get(Calendar.YEAR) == start.get(Calendar.YEAR) )
        		dateFormat = ClxSimpleDateFormat.getLongDateNoYearFormat(context);
        	else
        		dateFormat = ClxSimpleDateFormat.getLongDateFormat(context);
            if( !allDay )
                dateFormat.setTimeZone(TZDefault);
            else
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));            
        } // if( bTTSFormat )
        
        // For a timed event today from 09:00 to 10:00, bToday and bSameDate are true, giving the
        // today text followed by 09:00 - 10:00. An all-day event tomorrow gives the all day text
        // plus the tomorrow text. A range across two days prints both dates and both times.
        boolean bSameDate   = (start.get(Calendar.YEAR) == end.get(Calendar.YEAR)) && (start.get(Calendar.MONTH) == end.get(Calendar.MONTH)) && (start.get(Calendar.DAY_OF_MONTH) == end.get(Calendar.DAY_OF_MONTH));
        boolean bToday      = (start.get(Calendar.YEAR) == now.get(Calendar.YEAR)) && (start.get(Calendar.MONTH) == now.get(Calendar.MONTH)) && (start.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH));
        boolean bTomorrow   = (start.get(Calendar.YEAR) == tomorrow.get(Calendar.YEAR)) && (start.get(Calendar.MONTH) == tomorrow.get(Calendar.MONTH)) && (start.get(Calendar.DAY_OF_MONTH) == tomorrow.get(Calendar.DAY_OF_MONTH));
        
        if( allDay && bToday && bSameDate )
            sOut = context.getString(R.string.all_day) + " " + context.getString(R.string.today);
        else if( allDay && bTomorrow && bSameDate )
            sOut = context.getString(R.string.all_day) + " " + context.getString(R.string.Tomorrow);
        else if( allDay && bSameDate )
            sOut = context.getString(R.string.all_day) + " " + dateFormat.format(start);
        else if( allDay ) {
        	// The text-to-speech template receives the start part and the end part as two
        	// arguments instead of joining them with a dash.
        	if( bTTSFormat )
        		sOut = Utility.getString(context.getString(R.string.tts_daterange), 
        				context.getString(R.string.all_day) + " " + dateFormat.format(start),
        				dateFormat.format(end));
        	else
        		sOut = context.getString(R.string.all_day) + " " + dateFormat.format(start) + " - " + dateFormat.format(end);
        } // else if( allDay )
        else {
            if( bToday && bSameDate ) {
            	if( bTTSFormat )
            		sOut = Utility.getString(context.getString(R.string.tts_daterange), 
            				context.getString(R.string.today) + " " + timeFormat.format(start),
            				timeFormat.format(end));
            	else
            		sOut = context.getString(R.string.today) + " " +
                        timeFormat.format(start) + " - " + timeFormat.format(end);
			} // if( bToday && bSameDate )
			else if( bTomorrow && bSameDate ) {
            	if( bTTSFormat )
            		sOut = Utility.getString(context.getString(R.string.tts_daterange), 
            				context.getString(R.string.Tomorrow) + " " + timeFormat.format(start),
            				timeFormat.format(end));
            	else
            		sOut = context.getString(R.string.Tomorrow) + " " +
                        timeFormat.format(start) + " - " + timeFormat.format(end);
			} // else if( bTomorrow && bSameDate )
            else if( bSameDate ) {
            	if( bTTSFormat )
            		sOut = Utility.getString(context.getString(R.string.tts_daterange), 
            				dateFormat.format(start) + " " + timeFormat.format(start),
            				timeFormat.format(end));
            	else
            		sOut = dateFormat.format(start) + " " 
                        + timeFormat.format(start) + " - " + timeFormat.format(end);
			} // else if( bSameDate )
            else {
            	if( bTTSFormat )
            		sOut = Utility.getString(context.getString(R.string.tts_daterange), 
            				dateFormat.format(start) + " " + timeFormat.format(start),
            				dateFormat.format(end) + " " + timeFormat.format(end));
            	else
            		sOut = dateFormat.format(start) + " " 
                        + timeFormat.format(start) + " - " + dateFormat.format(end) + " " + timeFormat.format(end);		                
            }
        } // else
        
        return sOut;
    } // getDateTimeString

	@Override protected Class getEditViewClass() {
		return EventActivity.class;
	} // getEditViewClass

	@Override protected Uri getUriForViewEditIntent(long lInternalRecordID) {
	    return Uri.withAppendedPath(Events.CONTENT_URI, Long.toString(lInternalRecordID));
	} // getUriForViewEditIntent
	
	@Override protected void saveAsTemplate() {
		Intent intent = new Intent(getContext(), getEditViewClass());
		intent.putExtra("extraIsTemplate", true); 
		intent.putExtra("extraCreateTemplateFromID", this.m_lInternalRecordID); 
		intent.setAction(Intent.ACTION_EDIT);    	    
	    intent.setData(getUriForViewEditIntent(m_lInternalRecordID));
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
	    startActivity(intent);
	} // saveAsTemplate

	protected void setLocation(String sLocation) {
		setLocation(sLocation, m_textLocation, m_textLocationLines, m_textLocationLines2);
	} // setLocation

	/**
	 * Maps busy codes 0 to 4 to their labels; any other code returns null.
	 */
	public static String getBusyStatusString(Context context, int nBusy) {
        String sStatus = null;
        switch( nBusy ) {
        case 0: sStatus = context.getString(R.string.status_free);            break; 
        case 1: sStatus = context.getString(R.string.status_tentative);       break;
        case 2: sStatus = context.getString(R.string.status_busy);            break;
        case 3: sStatus = context.getString(R.string.status_outofoffice);     break;
        case 4: sStatus = context.getString(R.string.status_working_elsewhere);break;
        } // switch(nBusy)
        return sStatus;
	}

	@Override protected ArrayList<String> getTTSForRecord() {
		// Returns null when the database is not open.
		if( App.DB == null )
			return null;
		
		return App.DB.getTTSForEvent(m_lRecordID, m_lInternalRecordID);		
	} // getTTSForRecord

	@Override protected String getNote() {
		// Returns the note as displayed, so an HTML note comes back as its rendered plain text.
		return m_textNote.getText().toString();
	} // getNote

	@Override protected void onCreateFollowupEvent() {
        // Copies the event text to the clipboard, then opens a new event prefilled with this
        // record's categories, links, private flag and displayed note.
        copyToClipboard();

        Intent intent = new Intent(getContext(), EventActivity.class);
        intent.setAction(Intent.ACTION_INSERT);
        intent.putExtra("extraCategory", Categories.getNormalizedCategoryList(m_sCategories));
        intent.putExtra("extraMultiContactIds", getLinkIds());
        intent.putExtra("extraMultiContactNames", getLinkNames());
        intent.putExtra("extraPrivate", m_bIsPrivate);
        intent.putExtra("extraNote", m_textNote.getText().toString());
        startActivity(intent);
	} // onCreateFollowupEvent

    protected void copyToClipboard() {
        String sCopy = App.DB.eventToString(m_lRecordID);
        if( sCopy != null && sCopy.length() > 0 ) 
            App.copyToClipboard(getContext(), sCopy);
        // The toast appears even when the event text is empty and nothing was copied.
        DejaLink.toastMessage(getContext(), getString(R.string.record_copied_to_clipboard));
    }	
	
    @Override protected void onCreateFollowupTask() {
        // The same prefill as onCreateFollowupEvent, opened in the task editor.
        copyToClipboard();

        Intent intent = new Intent(getContext(), TaskActivity.class);
        intent.setAction(Intent.ACTION_INSERT);
        intent.putExtra("extraCategory", Categories.getNormalizedCategoryList(m_sCategories));
        intent.putExtra("extraMultiContactIds", getLinkIds());
        intent.putExtra("extraMultiContactNames", getLinkNames());
        intent.putExtra("extraPrivate", m_bIsPrivate);
        intent.putExtra("extraNote", m_textNote.getText().toString());
        startActivity(intent);
    } // onCreateFollowupTask
    
    private boolean onLongClickLocation() {
        onCopyLocation();
        
        return true;
    }

    private void onClickLocationLines() {
        onCopyLocation();
    } // onClickLocationLines

    private void onCopyLocation() {
        if( m_cLocation != null ) {
            // Copies the location name, or the formatted address text when the name is empty.
            App.copyToClipboard(getContext(), m_cLocation.Name != null && m_cLocation.Name.length() > 0?m_cLocation.Name:m_cLocation.getLocationText(true));
            DejaLink.toastMessage(getContext(), getString(R.string.record_copied_to_clipboard));  
        }
    } // onCopyLocation

    private boolean onLongClickNotes() {      
        onCopyNote();
        
        return true;
    }

    private void onJumpTo() {        
        ArrayList<GenericOptionList.GenericOption> listOption = new ArrayList<GenericOptionList.GenericOption>();
        // Option IDs 1, 2, 6, 3 and 4 choose the day, week, week grid, month and list views
        // through DejaLink.getEventActivityIntent.
        listOption.add(new GenericOptionList.GenericOption(1L, getString(R.string.calendar_dayview), R.drawable.main_calendar));
        listOption.add(new GenericOptionList.GenericOption(2L, getString(R.string.calendar_weekview), R.drawable.main_calendar));
        listOption.add(new GenericOptionList.GenericOption(6L, getString(R.string.calendar_weekgridview), R.drawable.main_calendar));
        listOption.add(new GenericOptionList.GenericOption(3L, getString(R.string.calendar_monthview), R.drawable.main_calendar));
        listOption.add(new GenericOptionList.GenericOption(4L, getString(R.string.calendar_listview), R.drawable.main_calendar));

        showGenericSelection(listOption, -1, false, new BaseActivity.SelectionDlgCallback() {
            @Override public void onResult(ArrayList<Object> selectedIds, boolean[] selectedList, int which) {
                if( selectedIds != null && selectedIds.size() > 0 ) {
                    GenericOptionList.GenericOption item = (GenericOptionList.GenericOption)selectedIds.get(0);
                    int iID = (int)item.m_lID;                
                    Intent intent = DejaLink.getEventActivityIntent(getContext(), iID);
                    // Jump to the display day if known, otherwise to the start date
                    long lStartDate = (m_lDisplayDay==0?m_lOriginalStartDate:m_lDisplayDay);                    
                    // This URI carries a date in milliseconds, not a record ID.
                    intent.setData(Uri.withAppendedPath(Events.CONTENT_URI, Long.toString(lStartDate)));
                    startActivity(intent);                
                }
            }
            
            @Override public void onCancel() {
                // Nothing to do
            }
        });
    } // onJumpTo
    
    /**
     * True only when the alarm launch extra is set, and only until the record has been edited from
     * this screen.
     */
    private boolean isLaunchedAsAlarm() {
        boolean bIsAlarmed = false;
        Intent intent      = getIntent();
        if( intent != null && intent.getBooleanExtra("extraLaunchedAsAlarm", false) )
            bIsAlarmed = !m_bEditedRecord;
        
        return bIsAlarmed;
    }
    
    /**
     * Resolves the snooze length in order: the current choice, then the previous choice. Next, if
     * the record has no last snooze, it uses the snoozeTime preference (default five minutes);
     * otherwise it uses the record's last snooze. With no choices and a last snooze of 600000, it
     * returns 600000; with a last snooze of 0, it returns the preference.
     */
    private long getCurrentSnoozeTime() {
        long lSnoozeMilliSeconds = m_lSnoozeMilliseconds;
        
        if( lSnoozeMilliSeconds == -1 ) { 
            lSnoozeMilliSeconds = m_lLastSnoozeMilliseconds;
        }
        
        if( lSnoozeMilliSeconds == -1 ) { 
            if( m_lLastSnooze <= 0 )
                lSnoozeMilliSeconds = App.getPrefLong("snoozeTime", (1000l * 60l * 5l));
        }

        if( lSnoozeMilliSeconds == -1 ) 
            lSnoozeMilliSeconds = m_lLastSnooze;
        
        return lSnoozeMilliSeconds;
    } // getCurrentSnoozeTime()
    
    /**
     * Records the previous length before changing it, so the custom dialog can prefill with it.
     * The text refreshes at once, and again when the custom dialog closes with OK.
     */
    private void onSnoozeTimeNewInterfaceClick() {
        long lSnooze = getCurrentSnoozeTime();
        showGenericSelection(AlarmOptionsActivity.getSnoozeOptions(getContext(), true, lSnooze), -1, false, new BaseActivity.SelectionDlgCallback() {
            @Override public void onResult(ArrayList<Object> selectedIds, boolean[] selectedList, int which) {
                if( selectedIds != null && selectedIds.size() > 0 ) {
                    // Just one since we are not doing multi-selection
                    Utility.SpinnerItem item = (Utility.SpinnerItem)selectedIds.get(0);
                    
                    m_lLastSnoozeMilliseconds = m_lSnoozeMilliseconds;
                    long lMilliseconds  = item.m_lId;
                    if( lMilliseconds == -2 ) // Custom
                        showDialog(DIALOG_CUSTOM_SNOOZE);
                    else
                        m_lSnoozeMilliseconds = lMilliseconds;
                    updateSnoozeTimeNewInterfaceText();
                } // if( selectedIds != null && selectedIds.size() > 0 )
            }
            
            @Override public void onCancel() {
                // Nothing to do
            }
        });
    }

    private void updateSnoozeTimeNewInterfaceText() {
        long lSnooze = getCurrentSnoozeTime();
        // Shows the length in the largest whole unit. For example, 10080 minutes gives 1 week,
        // 2880 gives 2 days, 120 gives 2 hours, and 90 stays 90 minutes. Counts above one take the
        // plural label.
        int nSnoozeInMinutes  = (int)(lSnooze / (60 * 1000));

        String sText = null;
        String sLabel = null;
        
        if( nSnoozeInMinutes % (60 * 24 * 7) == 0 ) {
            sText = Integer.toString(nSnoozeInMinutes / (60 * 24 * 7));
            sLabel = getString(nSnoozeInMinutes / (60 * 24 * 7) > 1 ? R.string.weeks : R.string.week);
        } else if( nSnoozeInMinutes % (60 * 24) == 0 ) {
            sText = Integer.toString(nSnoozeInMinutes / (60 * 24));
            sLabel = getString(nSnoozeInMinutes / (60 * 24) > 1 ? R.string.days : R.string.day);
        } else if( nSnoozeInMinutes % 60 == 0 ) {
            sText = Integer.toString(nSnoozeInMinutes / 60);
            sLabel = getString(nSnoozeInMinutes / 60 > 1 ? R.string.hours : R.string.hour);
        } else if( nSnoozeInMinutes >= 0 ) {
            sText = Integer.toString(nSnoozeInMinutes);
            sLabel = getString(nSnoozeInMinutes > 1 ? R.string.minutes : R.string.minute);
        }
        
        if( sText != null && sLabel != null ) {
            ((TextView)findViewById(R.id.textViewSnoozeTime)).setText(sText);
            ((TextView)findViewById(R.id.textViewSnoozeTimeUnits)).setText(sLabel);
        }
    }

    @Override protected ScrollView getScrollView() {
        return m_scrollFields;
    }

    @Override protected void onPaste() {
        super.onPaste();
       
        // Pastes the copied event and finds its instance for the display day at the current time.
        // lDate is reused to hold that instance ID, and a new viewer opens on it.
        if( App.DB != null && App.DB.getCopiedEvent() != null ) {
		    long lDate = System.currentTimeMillis();
		    long lID = App.DB.pasteEvent();
		    lDate = App.DB.getInternalEventIDFromDisplayDay(lID, lDate, true, true);
		    
		    Intent intent = new Intent(getContext(), EventViewActivity.class);
		    intent.setData(Uri.withAppendedPath(Events.CONTENT_URI, Long.toString(lDate)));
		    intent.setAction(Intent.ACTION_VIEW);
		    startActivity(intent);
        }        
    } // onPaste

    /**
     * Override to setup our menu.
     * @return Menu resource ID
     */
    @Override protected int getMenuId() {
        return R.menu.event_view;
    }
    
	/**
	 * Override our current menu item selection style.
	 * @param nCommandID - Selected command
	 * @return FALSE, the command is not handled here
	 */
	@Override public boolean onEventMenu(int nCommandID) {
		// No event menu bar command is handled here.
		return false;
	} // onEventMenu
} // class EventViewActivity
