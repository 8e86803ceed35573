/*
 * Shows one task read-only. When it is opened from a task alarm, it also acts as the alarm screen,
 * with dismiss and snooze controls. initializeView binds the views and listeners once. loadRecord
 * then reads the task row from App.DB, fills every field and state flag, and is rerun on resume
 * and after each change made here (edit result, completion, rollover, priority, password). The
 * snooze length is spread across m_lSnoozeMilliseconds, m_lLastSnoozeMilliseconds and the task's
 * stored m_lLastSnooze, and getCurrentSnoozeTime resolves it. Private rows stay unfilled until an
 * unlock prompt succeeds, and opportunity hooks at the end do nothing in this class.
 */
package com.zaldanix.clusbsync.activities.tasks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldanix.clusbsync.AlarmBroadcast;
import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.GenericGestureListener;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.Shortcuts;
import com.zaldanix.clusbsync.TaskAlarm;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.BaseViewActivity;
import com.zaldanix.clusbsync.activities.events.EventActivity;
import com.zaldanix.clusbsync.activities.opportunities.OpportunityEditActivity;
import com.zaldanix.clusbsync.activities.opportunities.OpportunityListActivity;
import com.zaldanix.clusbsync.activities.settings.AlarmOptionsActivity;
import com.zaldanix.clusbsync.controls.AttachmentListControl;
import com.zaldanix.clusbsync.controls.CategoryLineView;
import com.zaldanix.clusbsync.database.ActivityTypes;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.Tasks;
import com.zaldanix.clusbsync.dialogs.CompletionCodeDialog;
import com.zaldanix.clusbsync.dialogs.CustomAlarmDialog;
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
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * Several members used below, such as m_lRecordID, m_uri, m_sCategories, m_bIsPrivate and the
 * DIALOG_ ids, are not declared in this class and are inherited from the superclass chain.
 */
public class TaskViewActivity extends BaseViewActivity
{
	private static final String TAG = "TaskViewActivity";
	
	/**
	 * Dialog id passed to showDialog by the snooze selectors. onCreateDialog builds a
	 * CustomAlarmDialog for it after super.onCreateDialog, and onPrepareDialog seeds that dialog
	 * with the previous snooze minutes.
	 */
	public static final int DIALOG_CUSTOM_SNOOZE = 1;

    /**
     * Boolean extra read in initializeView. When it is true on a full screen (not a tablet sub
     * screen), the title bar is modified after it has been added.
     */
    public static final String EXTRA_HOME_BUTTON = "extraHomeButton";
	
	private ScrollView  m_scrollFields  = null;
	private TextView    m_textSubject   = null;
	private TextView    m_textStartDate = null;
	private TextView    m_textDueDate   = null;
	private TextView    m_textPrivate   = null;
	private TextView    m_textPriority  = null;
    private TextView    m_textStatus    = null;
	private TextView    m_textProject   = null;
	private TextView    m_textNote      = null;
	private TextView    m_textAlarm     = null;
	private TextView    m_textRepeatrule  = null;
    private TextView    m_textAlarmtone = null;
	private CheckBox    m_checkCompleted = null;
	private TextView    m_textCompleted = null;
	private TextView    m_textLocation  = null;
	private TextView    m_textLocationLines  = null;
	private TextView    m_textLocationLines2  = null;
	private ImageView   m_imageLocation = null;
	/**
	 * Completion state of the shown task. loadRecord sets it from column 5, where any nonzero
	 * value counts as completed, and onComplete flips it. It picks the complete or uncomplete menu
	 * titles.
	 */
	private boolean     m_bCompleted    = false;
	/**
	 * Set to true in loadRecord when the due date falls before m_lCurrentDay, and it decides
	 * whether the rollover menu items are visible. loadRecord never sets it to false; only
	 * onRollover does.
	 */
	private boolean     m_bOverdue      = false;
	/**
	 * Today's local midnight converted by Utility.DateToGMT. It is computed once in initializeView
	 * and compared with the normalised due date to detect overdue tasks.
	 */
	private long        m_lCurrentDay   = 0L;
	private boolean     m_bCompletedWhileOnScreen = false; // task was completed on this screen, so being launched as an alarm no longer forces the dismiss button
	
	/**
	 * Either the classic or the new-interface buttons and row, depending on
	 * App.useInterfaceV4OrHigher; initializeView reassigns them after the first lookups.
	 */
	private Button      m_buttonDismissAlarm = null;
	private Button      m_buttonSnoozeAlarm  = null;
	private LinearLayout m_layoutButtons     = null;
	private LinearLayout m_layoutSnoozeTimeNewInterface = null;
	/**
	 * True while the alarm buttons are shown (written by showDismissButton), or while a private
	 * task opened by an alarm waits for unlock. onResume closes alarm launches where it is false,
	 * and isAdvertisingOn turns ads off while it is true.
	 */
	private boolean     m_bIsAlarmed         = false;
	/**
	 * Snooze length stored on the task (cursor column 24), in milliseconds. When it is positive,
	 * it wins over the snoozeTime preference as the default.
	 */
	private long        m_lLastSnooze        = 0;
	
	/**
	 * Snooze choice in effect before the latest selection, kept so that cancelling the custom
	 * dialog can restore it; -1 means there is none.
	 */
	protected long m_lLastSnoozeMilliseconds = -1;
	protected long m_lSnoozeMilliseconds     = -1;  // Snooze time selected in the interface
	protected Spinner m_spinnerSnooze        = null;

    protected double m_dLocationLongitude = 0;
    protected double m_dLocationLatitude  = 0;
	/**
	 * Set when the task has a non-empty repeat rule. onCreateEventCopy then asks whether to copy
	 * this instance or all instances.
	 */
	protected boolean m_bIsRecurring = false;
	/**
	 * Location details copied from the cursor in loadRecord. The map, thumbnail and copy handlers
	 * read from it, so they always see the last loaded row.
	 */
	protected LocationPickerDialog.LocationInfo m_cLocation = new LocationPickerDialog.LocationInfo();

    /**
     * Once an edit result sets this, isLaunchedAsAlarm returns false, so an edited task no longer
     * behaves as an alarm screen. It survives recreation through the instance state bundle.
     */
    protected boolean m_bEditedRecord = false;  // Did user edit the task during this activity
    protected long m_lPriority = -1; // numeric priority
    protected String m_sPriority = null; // priority text, shown when the string priority style is used

    /**
     * History handed to TasksListActivity.getNextPriority on each tap of the priority text. It
     * lives only as long as this activity instance and starts empty for each new one.
     */
    private Hashtable<Long, Long> m_hashPreviousPriorities = new Hashtable<Long, Long>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        // The theme class is assigned before super.onCreate so it is already set while the
        // superclass initialises. isOpportunities is false here, so TasksListActivity is used.
        if (isOpportunities())
            m_cThemeClass = OpportunityListActivity.class;
        else
            m_cThemeClass = TasksListActivity.class;

		super.onCreate(savedInstanceState);
		
        Intent intent = getIntent();
        // The record id is later parsed from the data URI's last path segment, so without a URI
        // there is nothing to show and the activity closes at once.
        if (intent == null || intent.getData() == null)
        {
			Log.d(TAG, "onCreate() failed, invalid intent/uri");
			finish();
			return;        	
        }

        // Menu resource used for this view's context menu.
        m_iContextMenuID=R.menu.task_view_context;

        // Android requires window features to be requested before content is set. setContentView
        // happens inside initializeView, so this call must stay ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        initializeView();
	}
	
	@Override
	protected void initializeView()
	{		
		super.initializeView();
		
        Intent intent = null;
		// On a tablet sub screen the intent is ignored: no layout is set here, no home button is
		// applied, and the record id is not taken from a URI.
		if (!isTabletSubScreen())
            intent = getIntent();

		boolean bHomeButton = false;
        if (intent != null)
		    bHomeButton = intent.getBooleanExtra(EXTRA_HOME_BUTTON, false);
		
		if (!isTabletSubScreen())
		{
            // Opportunity and task screens use different layouts and title bar arguments; the
            // numeric arguments are passed unchanged to TitleBarHelper.
            if (isOpportunities())
            {
                setContentView(R.layout.opportunity_view);
                TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 70);
            }
            else
            {
                setContentView(R.layout.task_view);
		        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 16);
            }

			if (bHomeButton)
			{
				TitleBarHelper.modifyTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), 1, 3, 0);
			}			
		}

		m_scrollFields   = (ScrollView)findViewById(R.id.ScrollView01);
		m_textSubject    = (TextView)findViewById(R.id.TextViewSubject);
		m_textStartDate  = (TextView)findViewById(R.id.TextViewStartDate);
		m_textDueDate    = (TextView)findViewById(R.id.TextViewDueDate);
		m_textPrivate    = (TextView)findViewById(R.id.TextViewPrivate);
		m_textPriority   = (TextView)findViewById(R.id.TextViewPriority);
        m_textStatus     = (TextView)findViewById(R.id.TextViewStatus);
		m_textProject    = (TextView)findViewById(R.id.TextViewProject);
		m_textNote       = (TextView)findViewById(R.id.TextViewNote);
		m_textAlarm      = (TextView)findViewById(R.id.TextViewAlarm);
		m_textRepeatrule = (TextView)findViewById(R.id.TextViewRepeatrule);
		m_textCompleted  = (TextView)findViewById(R.id.TextViewCompleted);
		m_checkCompleted = (CheckBox)findViewById(R.id.CheckBoxCompleted);
		m_textLocation   = (TextView)findViewById(R.id.TextViewLocation);
		m_textLocationLines   = (TextView)findViewById(R.id.TextViewLocationLines);
		m_textLocationLines2   = (TextView)findViewById(R.id.TextViewLocationLines2);
		m_imageLocation  = (ImageView)findViewById(R.id.ImageViewLocation);
		m_buttonDismissAlarm = (Button) findViewById(R.id.ButtonDismissAlarm);
		m_buttonSnoozeAlarm  = (Button) findViewById(R.id.ButtonSnoozeAlarm);
		m_layoutButtons      = (LinearLayout)findViewById(R.id.LinearLayoutButtons);

        // The new interface uses a second set of alarm buttons. The references are swapped, the
        // classic row is hidden, and tapping the new row opens the snooze time selection.
        if (App.useInterfaceV4OrHigher(getContext()))
        {
		    m_buttonDismissAlarm = (Button) findViewById(R.id.ButtonDismissAlarmNewInterface);
		    m_buttonSnoozeAlarm  = (Button) findViewById(R.id.ButtonSnoozeAlarmNewInterface);
		    m_layoutButtons      = (LinearLayout)findViewById(R.id.LinearLayoutButtonsNewInterface);
            m_layoutSnoozeTimeNewInterface = (LinearLayout)findViewById(R.id.LinearLayoutButtonsNewInterface);
            findViewById(R.id.LinearLayoutButtons).setVisibility(View.GONE);
            findViewById(R.id.LinearLayoutButtonsNewInterface).setVisibility(View.VISIBLE);
            m_layoutButtons.setBackgroundColor(App.Colors.ColorDayHeaderBackground);
            m_layoutSnoozeTimeNewInterface.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
                    onSnoozeTimeNewInterfaceClick();
                }
            });
        }

        m_textAlarmtone = (TextView)findViewById(R.id.TextViewAlarmtone);
			
		initializeLinking(R.id.LinearLayoutLinkingList, 0, true);
		initializeCategories(R.id.LinearLayoutCategoryList, 0, true);

		// Linkify setup for subject and note uses the noteLinks preference, with 7 as the default;
		// loadRecord repeats it after setting new text.
		noteLinksToLinkify(m_textSubject, (int)App.getPrefLong("noteLinks", 7));
		noteLinksToLinkify(m_textNote, (int)App.getPrefLong("noteLinks", 7));

		// Local midnight today in milliseconds, passed through Utility.DateToGMT so that it can be
		// compared with due dates stored as untimed UTC values.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		m_lCurrentDay = Utility.DateToGMT(c.getTimeInMillis());

		m_spinnerSnooze = (Spinner)findViewById(R.id.SpinnerSnoozeTime);
		// Fills the spinner with the standard snooze options. Their ids are compared with
		// millisecond values in setSpinnerTime, and -2 marks the custom entry.
		Utility.fillSpinner(m_spinnerSnooze,getContext(), AlarmOptionsActivity.getSnoozeOptions(getContext()), false, R.layout.spinner_white_text);
		
		// Only VIEW and MAIN intents carry the id, which is the numeric last path segment; for
		// example, a URI ending in /42 gives record id 42.
		if (intent != null && 
                (intent.getAction().equalsIgnoreCase(Intent.ACTION_VIEW) || intent.getAction().equalsIgnoreCase(Intent.ACTION_MAIN)))
		{
            m_uri = intent.getData();
            String sLastPathSegment = m_uri.getLastPathSegment();
			m_lRecordID = Long.parseLong(sLastPathSegment);
		}
		
		// Swipe gestures step to the previous or next record in the list prepared by
		// setupNextPreviousCursor.
		m_gestureDetector = new GestureDetector(getContext(), new GenericGestureListener(getContext(), new GenericGestureListener.GestureListener()
		{
			public void onPrevious()
			{
				onPreviousRecord();
			}

			public void onNext()
			{
				onNextRecord();
			}
		}));
		
		// Dismiss and snooze both call finish, and loadRecord then refreshes the views while the
		// activity is closing.
		m_buttonDismissAlarm.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onDismissAlarm();
				loadRecord();
			}				
		});
		
		m_buttonSnoozeAlarm.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onSnoozeAlarm();
				loadRecord();
			}				
		});
		
		// A long press skips the spinner and offers a one-off list of snooze options; the chosen
		// option's id is used directly as the snooze length.
		m_buttonSnoozeAlarm.setOnLongClickListener(new View.OnLongClickListener()
		{

			@Override
			public boolean onLongClick(View v)
			{			
				onSnoozeAlarmPrompt();
				return true;
			}				
		});

		// The checkbox toggles completion through onComplete. Its checked state is then reset by
		// loadRecord, or unchecked explicitly if the completion code dialog is cancelled.
		m_checkCompleted.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onComplete();
			}				
		});

        // With the card theme, the status line also toggles completion.
        if (useCardTheme())
        {
            m_textStatus.setOnClickListener(new View.OnClickListener()
		    {
			    public void onClick(View v)
			    {
				    onComplete();
			    }				
		    });
        }
		
		// Uses the location name when present, otherwise the address text built from the location
		// fields, and opens a map at the stored coordinates.
		View.OnClickListener onClickMap = new View.OnClickListener()
		{			
			public void onClick(View view)
			{
                String sName;
                if (m_cLocation.Name != null && m_cLocation.Name.length() > 0)
                    sName = m_cLocation.Name;
                else
                    sName = m_cLocation.getLocationText(true);
				App.launchMap(getContext(), sName, m_cLocation.Latitude, m_cLocation.Longitude);					
			}				
		};

		View.OnClickListener onClickLocationLines = new View.OnClickListener()
		{			
			public void onClick(View view)
			{
                onClickLocationLines();
			}				
		};

		View.OnLongClickListener onLongClickLocation = new View.OnLongClickListener()
		{			
			public boolean onLongClick(View view)
			{
				return onLongClickLocation();
			}				
		};

		// Tapping the icon or the location row opens the map, tapping the address lines copies the
		// location, and a long press on either also copies it.
		m_imageLocation.setOnClickListener(onClickMap);
		findViewById(R.id.LinearLayoutLocation).setOnClickListener(onClickMap);
		findViewById(R.id.linearLayoutLocationLines).setOnClickListener(onClickLocationLines);
		
		findViewById(R.id.LinearLayoutLocation).setOnLongClickListener(onLongClickLocation);
		m_imageLocation.setOnLongClickListener(onLongClickLocation);
		
		// A long press on the note copies it through onCopyNote.
		findViewById(R.id.LinearLayoutNote).setOnLongClickListener(new View.OnLongClickListener()
		{
			
			public boolean onLongClick(View v)
			{
				return onLongClickNotes();
			}
		});

        initContextMenu();
        
		// The location, linking and attachment rows get the context menu, and m_iContextViewID
		// records the location row as the context view.
		m_iContextViewID = R.id.LinearLayoutLocation;
		registerForContextMenu(findViewById(R.id.LinearLayoutLocation));		
		registerForContextMenu(findViewById(R.id.LinearLayoutLinking));
        registerForContextMenu(findViewById(R.id.LinearLayoutAttachments));

        // Before Honeycomb the note view also gets a context menu; the selectable setting below is
        // applied on every version.
        if (App.GetSdkVersion() < Build.VERSION_CODES.HONEYCOMB)
		    registerForContextMenu(m_textNote);
		
        setTextViewSelectable(m_textNote, true);
		getScrollView().smoothScrollTo(0, 0);
		
		// Each selection first saves the current choice into m_lLastSnoozeMilliseconds, so the
		// custom dialog can fall back to it on cancel.
		m_spinnerSnooze.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
        {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				Spinner spinner = (Spinner)findViewById(R.id.SpinnerSnoozeTime);
				changeAppearance(spinner);
				m_lLastSnoozeMilliseconds = m_lSnoozeMilliseconds;
				
				Utility.SpinnerItem item = (Utility.SpinnerItem)m_spinnerSnooze.getItemAtPosition(position);
				long lResult = item.m_lId;
				// -2 is the "custom" entry. m_lSnoozeMilliseconds holds -2 until the custom dialog
				// closes: OK sets minutes * 60000, Cancel restores the previous choice.
				if (lResult == -2) // custom snooze option
                    showDialog(DIALOG_CUSTOM_SNOOZE);
				m_lSnoozeMilliseconds = lResult;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
        });

        // Opens the secondary map file in a dialog, but only when its name is set and the file
        // exists under the location pictures folder.
        findViewById(R.id.imageViewLocationThumbnail).setOnClickListener(new View.OnClickListener()
		{
            public void onClick(View v)
            {
                if (m_cLocation.MapFileOther != null && m_cLocation.MapFileOther.length() > 0)
                {
                    if (Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + m_cLocation.MapFileOther))
                        showImageDialog(App.getStorageLocationLocationPictures(getContext()) + m_cLocation.MapFileOther);
                }
            }
        });

        // Display size, colours, fonts and card theme are applied once all views and listeners are
        // set up.
        m_iDisplaySizeID = DejaLink.loadDisplaySize(this);
        
        changeAppearance((LinearLayout)findViewById(R.id.LinearLayoutMainParent), new int[]{R.id.LinearLayoutTitle, R.id.textViewSnoozeTimeUnits});
			
        updateAllFonts((LinearLayout)findViewById(R.id.LinearLayoutButtons));

        updateAllFonts((LinearLayout)findViewById(R.id.LinearLayoutMain));
        updateCardTheme((LinearLayout)findViewById(R.id.LinearLayoutMain), m_iThemeID);

        AttachmentListControl attachmentListControl = (AttachmentListControl)findViewById(R.id.attachmentListControl);
        attachmentListControl.setThemeID(m_iThemeID);

        updateNoteFontSize(m_textNote);

        // Tapping the priority either cycles to the next numeric priority or, for the string
        // style, opens a picker.
        m_textPriority.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
                onChangePriority();
			}
		});
	}

    /**
     * Sets the id and reuses loadRecord, so every field and flag is recomputed for the new record.
     */
    @Override
    public boolean loadRecord(long lAutoId)
    {
        m_lRecordID = lAutoId;
        return loadRecord();
    }

	/**
	 * Reads the task at m_lRecordID and fills each view and state flag (completion, overdue,
	 * alarm, privacy, recurrence, location, priority). The local bReturn tracks whether the row
	 * was shown and drives the row and control visibility afterwards. A locked private row counts
	 * as shown but leaves the fields unfilled and opens an unlock prompt. The method returns true
	 * in every case, and any exception is logged and treated as a failed load.
	 */
	@Override
	protected boolean loadRecord()
	{
		Cursor         cursor        = null;
		boolean        bReturn       = false;
		// Dates are untimed values kept in UTC, so they use the UTC formatters; the alarm is a
		// real instant and uses the local-zone formatters.
		ClxSimpleDateFormat cDateFormat   = ClxSimpleDateFormat.getDateFormat(getContext());
		ClxSimpleDateFormat cTimeFormat   = ClxSimpleDateFormat.getTimeFormat(getContext());
		ClxSimpleDateFormat cDateFormatGMT  = ClxSimpleDateFormat.getDateFormat(getContext());
		ClxSimpleDateFormat cTimeFormatGMT  = ClxSimpleDateFormat.getTimeFormat(getContext());
        cDateFormatGMT.setTimeZone(TimeZone.getTimeZone("UTC"));
        cTimeFormatGMT.setTimeZone(TimeZone.getTimeZone("UTC"));
		boolean        bPrivate      = false;

		try
		{				
			// Nothing is read when the id is 0 or negative, or when the database is not open;
			// bReturn then stays false.
			if (m_lRecordID > 0 && App.DB != null)
			{
				cursor = App.DB.getTask(m_lRecordID);
				
				if (cursor != null)
				{
					if (cursor.moveToFirst())
                    {                       
                        bPrivate = false;
                        // Column 14 is the private flag. The row is held back only when it is
                        // private and the privacy password check fails, and in that case the field
                        // views are not written.
                        if (cursor.getLong(14) == 1L) // private
                        {
                        	if (!DejaLink.isPrivacyPasswordValid(true))
                        		bPrivate = true;
                        }

                        // If the record is private, then we will still get in here because the previous moveToFirst tells us
                        // if we have a record, but we will just display the lock password stuff until the user authenticates
                        if (bPrivate == false)
                        {
						    m_textSubject.setText(cursor.getString(1));
						    m_textProject.setText(cursor.getString(20));
	
						    // Column 6 holds the note. For opportunities it is first parsed
						    // together with the due timestamp (column 4) into separate fields, and
						    // only the remaining note text is shown.
						    String sNote = cursor.getString(6);
                            if (isOpportunities())
                            {
                                long lTimestamp = cursor.getLong(4);
                                lTimestamp = Utility.verifyUntimedDateInUTC(lTimestamp);

                                ClSqlDatabase.OpportunityFields cFields = App.DB.parseOpporuntiyFields(lTimestamp, sNote);
                                if (cFields != null)
                                    sNote = cFields.Note;

                                loadOpportunityFields(cFields);
                            }

                            if (sNote != null && sNote.contains("\t"))
                                Log.d(TAG, "Note: " + sNote);

	                        // Plain notes go through fixNoteTabs, and if that throws, tabs are
	                        // replaced with three spaces and the raw text is shown. HTML notes
	                        // fall back to the raw text if the span conversion fails.
	                        if (!useHTMLNotes(sNote))
	                        {
                                try
                                {
                                    // need to catch an exception in here in case we get to complicated notes
                                    // with links and a simple replace of one string to another won't work
		                            m_textNote.setText(fixNoteTabs(sNote));
                                }
                                catch (Exception e)
                                {
                                    Log.e(TAG, "m_textNote.setText()", e);
                                    if (sNote != null)
                                        sNote = sNote.replace("\t", "   ");
                                    m_textNote.setText(sNote);
                                }
                            }
	                        else
	                        {
                                try
                                {
                                    m_textNote.setText(textToHTMLSpan(sNote));
                                }
                                catch (Exception e)
                                {
                                    Log.e(TAG, "m_textNote.setText(textToHTMLSpan(sNote))", e);
                                    m_textNote.setText(sNote);
                                }
                            }
	                        
	                        // Status text comes from column 10, translated for display. Linkify is
	                        // applied again because the subject and note text were just replaced.
	                        m_textStatus.setText(Tasks.translateStatus(getContext(), cursor.getString(10)));
						    				
						    noteLinksToLinkify(m_textSubject, (int)App.getPrefLong("noteLinks", 7));
						    noteLinksToLinkify(m_textNote, (int)App.getPrefLong("noteLinks", 7));
						    
	                        // m_sCategories is cleared first because the category row's visibility
	                        // below is decided from it. Column 9 is used, or column 2 when column
	                        // 9 is null or empty.
	                        m_sCategories = null;
	                        String sCategory = cursor.getString(9);
	                        if (sCategory == null || sCategory.length() == 0)
	                        	sCategory = cursor.getString(2);
						    addCategories(sCategory);

                            if (App.useInterfaceV4OrHigher(getContext()))
                            {
				                CategoryLineView categoryLineViewTitle = (CategoryLineView)findViewById(R.id.categoryLineViewTitle);
                                fillCategoryLineView(categoryLineViewTitle, sCategory);
                                findViewById(R.id.categoryLineViewTitle).setVisibility(View.VISIBLE);
                            }

	                        // The start date (column 13) is normalised by verifyUntimedDateInUTC;
	                        // a value of 0 means no start date and blanks the text.
	                        long lStartTimestamp = cursor.getLong(13);
	                        lStartTimestamp = Utility.verifyUntimedDateInUTC(lStartTimestamp);
	                        
	                        Date dStartDateTime = new Date(lStartTimestamp);
	                        if (lStartTimestamp != 0)
	                        {
	                            if (useCardTheme())
	                                m_textStartDate.setText(Utility.getString(getString(R.string.starts_on), cDateFormatGMT.format(dStartDateTime)));
	                            else
	                                m_textStartDate.setText(cDateFormatGMT.format(dStartDateTime));
	                        }
	                        else
	                            m_textStartDate.setText("");
				        
	                        // The due date comes from column 4. A due date strictly before today's
	                        // midnight marks the task overdue: yesterday counts, today does not.
	                        long lDueDate = cursor.getLong(4);
	                        lDueDate = Utility.verifyUntimedDateInUTC(lDueDate);
	                        
						    Date dDueDateTime = new Date(lDueDate);
						    if (lDueDate != 0)
						    {
	                            if (useCardTheme())
	                                m_textDueDate.setText(Utility.getString(getString(R.string.due_on), cDateFormatGMT.format(dDueDateTime)));
	                            else
	                                m_textDueDate.setText(cDateFormatGMT.format(dDueDateTime));
						    	if (lDueDate < m_lCurrentDay)
						    		m_bOverdue = true;
						    }
						    else
						    	m_textDueDate.setText("");
	
					        // Column 11 is percent complete and column 5 the completed flag. A
					        // completed task shows 100% whatever column 11 holds, and an open one
					        // shows its percent, so 40 gives "40%". The card theme blanks the text
					        // in two cases: 0% and open, or 100% and completed.
					        int iPercent   = cursor.getInt(11);
					        int iCompleted = cursor.getInt(5);

                            boolean bHidePercent = false;
                            if (useCardTheme())
                            {
                                if ((iPercent == 0 && iCompleted == 0) ||
                                    (iPercent == 100 && iCompleted == 1))
                                {
                                    bHidePercent = true;
                                }
                            }
					        
					        if (iCompleted == 0)
					        {
                                if (bHidePercent)
                                    m_textCompleted.setText("");
                                else
						            m_textCompleted.setText(Integer.toString(iPercent) + '%');
						        m_bCompleted = false;
					        }
					        else
					        {
                                if (bHidePercent)
                                    m_textCompleted.setText("");
                                else
						            m_textCompleted.setText("100%");
						        m_bCompleted = true;
					        }
					        
					        m_checkCompleted.setChecked(m_bCompleted);

                            // Column 3 is the numeric priority and column 12 its text;
                            // updatePriorityText picks which one to show from the priority style.
                            m_lPriority = cursor.getInt(3);
                            m_sPriority = cursor.getString(12);

                            updatePriorityText();
                            
                            Intent intent = getIntent();
                            
                            // Alarm buttons are shown when the alarm time (column 8) is set and
                            // has already passed. They are also shown when the screen was opened
                            // from an alarm and the task has not been completed here.
                            // showDismissButton also sets m_bIsAlarmed, which onResume checks.
                            boolean bLaunchedAsAlarm = isLaunchedAsAlarm();
                            
                            long lAlarmDateTime = cursor.getLong(8);
                            if ((lAlarmDateTime > 0 && lAlarmDateTime <= System.currentTimeMillis()) || (bLaunchedAsAlarm && m_bCompletedWhileOnScreen == false))
                            	showDismissButton(true);
                            else
                                showDismissButton(false);
                            
                            // An alarm time of 0 or less leaves the alarm text empty; otherwise it
                            // is shown as local date plus local time.
                            String sAlarm = null;
                            if (lAlarmDateTime > 0)
                                sAlarm = cDateFormat.format(lAlarmDateTime) + " " + cTimeFormat.format(lAlarmDateTime);
                            if (useCardTheme())
                            {
                                if (sAlarm != null && sAlarm.length() > 0)
					                m_textAlarm.setText(Utility.getString(getString(R.string.alarm_at), sAlarm));
                                else
                                    m_textAlarm.setText("");
                            }
                            else
					            m_textAlarm.setText(sAlarm);
					
						    // Column 49 is passed together with the privacy flag to build the
						    // private row text.
						    if (cursor.getLong(14)==1)
    						    m_bIsPrivate = true;
	    					else
		    					m_bIsPrivate = false;
						
    						m_textPrivate.setText(buildPrivateStringWithOwner(m_bIsPrivate, cursor.getString(49)));
						
						    // Columns 15 and 16 feed the linked records, and getLinkIds later
						    // decides the linking row's visibility from them.
						    addLinks(cursor.getString(15), cursor.getString(16), "");

						    // A repeat rule that is null, or blank after trimming, shows nothing.
						    // Otherwise RecurringHelper renders it as an all-day rule from the raw
						    // due timestamp (column 4), comma separated in the card theme.
						    String sRepeatrule = cursor.getString(21);
						    if (sRepeatrule != null) 
						    {
						    	sRepeatrule = sRepeatrule.trim();

						    	if (sRepeatrule == null || sRepeatrule.equals("")) 
						    	{
						    		m_textRepeatrule.setText("");
						    	}
						    	else 
						    	{
									RecurringHelper recurringHelper = new RecurringHelper(sRepeatrule, cursor.getLong(4), null, null);
									recurringHelper.m_bAllday = true; // task's are mostly all day events

									if (useCardTheme())
									    m_textRepeatrule.setText(recurringHelper.getDisplayText(getContext(), ", "));
									else
  								    	m_textRepeatrule.setText(recurringHelper.getDisplayText(getContext()));

								    m_bIsRecurring = true;
						    	}
            				}
            				else 
            				{
            					m_textRepeatrule.setText("");
            				}

                            // Columns 28 and 29 are longitude and latitude. Column 7 is the
                            // location name, and columns 34 to 42 hold the address parts, the map
                            // type and the two map file names.
                            m_lLastSnooze = cursor.getLong(24);
                            m_dLocationLongitude = cursor.getDouble(28);
                            m_dLocationLatitude  = cursor.getDouble(29);
                            
                            m_cLocation.Latitude  = cursor.getDouble(29);
                            m_cLocation.Longitude = cursor.getDouble(28);
                            m_cLocation.Name      = cursor.getString(7);
                            m_cLocation.Company   = cursor.getString(34);
                            m_cLocation.Street    = cursor.getString(35);
                            m_cLocation.City      = cursor.getString(36);
                            m_cLocation.State     = cursor.getString(37);
                            m_cLocation.Zip       = cursor.getString(38);
                            m_cLocation.Country   = cursor.getString(39);
                            m_cLocation.MapType   = cursor.getInt(40);
                            m_cLocation.MapFile   = cursor.getString(41);
                            m_cLocation.MapFileOther = cursor.getString(42);
                            setLocation(m_cLocation.Name);
                            
                            // Without a name, the coordinates are shown as text, but only when
                            // both latitude and longitude are nonzero.
                            if ((m_cLocation.Name == null || m_cLocation.Name.length() == 0) && m_cLocation.Latitude != 0.0 && m_cLocation.Longitude != 0.0)
                                setLocation(m_cLocation.getLatLongString());

                            // The main map image from column 41 is loaded only when the file
                            // exists; otherwise the view keeps its previous image.
                            String sMapFile = cursor.getString(41);

                            ImageView imageView = (ImageView)findViewById(R.id.ImageViewLocationMap);
                            if (!Utility.isNullOrEmpty(sMapFile) && imageView != null)
                            {
                                if (Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + sMapFile))
                                    imageView.setImageBitmap(BitmapFactory.decodeFile(App.getStorageLocationLocationPictures(getContext()) + sMapFile));
                            }

                            // The thumbnail (column 42) is hidden unless its file exists. It is
                            // the same file the thumbnail click handler opens, read there from
                            // m_cLocation.
                            sMapFile = cursor.getString(42);

                            imageView = (ImageView)findViewById(R.id.imageViewLocationThumbnail);
                            int iVisibility = View.GONE;
                            if (!Utility.isNullOrEmpty(sMapFile) && imageView != null)
                            {
                                if (Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + sMapFile))
                                {
                                    imageView.setImageBitmap(BitmapFactory.decodeFile(App.getStorageLocationLocationPictures(getContext()) + sMapFile));
                                    iVisibility = View.VISIBLE;
                                }
                            }
                            imageView.setVisibility(iVisibility);
						
                            findViewById(R.id.TextViewAlarmtone).setVisibility(View.GONE);

                            // Attachments are reloaded for record type 3, the value getRecordType
                            // returns, and the section is hidden when the list is empty.
                            AttachmentListControl attachmentListControl = (AttachmentListControl)findViewById(R.id.attachmentListControl);
                            attachmentListControl.clearAttachments();
                            attachmentListControl.addAttachments(App.DB.getAttachmentInfos(3, m_lRecordID));
                            
                            if (attachmentListControl.getAttachments().size() == 0)
                                findViewById(R.id.LinearLayoutAttachments).setVisibility(View.GONE);
                            else
                                findViewById(R.id.LinearLayoutAttachments).setVisibility(View.VISIBLE);

                            updateAllFonts(attachmentListControl);

                            // The subject is replaced by the result of combineType, which merges
                            // the type from columns 48 and 47 with the subject in its full
                            // parenthesised format.
                            if (App.isActivityTypeSupported())
                            {
                                String sTitle = m_textSubject.getText().toString();

                                sTitle = ActivityTypes.Instance.combineType(
                                        sTitle,
                                        cursor.getLong(48),
                                        cursor.getString(47),
                                        ActivityTypeHelper.FormatType.FullWithParenthesis);
                                        
                                m_textSubject.setText(sTitle);
                            }

                            bReturn = true;
                        }
                        else
                            bReturn = false;
					}
					else
						bReturn = false;
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "loadRecord()", e);
			bReturn = false;
		}
				
		// The cursor is closed on every path, including after an exception, because this runs
		// outside the try block.
		if (cursor != null)
			cursor.close();
		
		// Each field row's visibility is set by the inherited helper from its view and from
		// whether the load failed.
		setVisibility(m_textSubject, R.id.LinearLayoutSubject, !bReturn);
		setVisibility(m_textStartDate, R.id.LinearLayoutStartDate, !bReturn);
		setVisibility(m_textDueDate, R.id.LinearLayoutDueDate, !bReturn);
		setVisibility(m_textPriority, R.id.LinearLayoutPriority, !bReturn);
		setVisibility(m_textStatus, R.id.LinearLayoutStatus, !bReturn);
		setVisibility(m_textLocation, R.id.LinearLayoutLocation, !bReturn);
		setVisibility(m_textLocationLines, R.id.TextViewLocationLines, !bReturn);
		setVisibility(m_textLocationLines2, R.id.TextViewLocationLines2, !bReturn);
		setVisibility(m_textProject, R.id.LinearLayoutProject, !bReturn);
		setVisibility(m_textNote, R.id.LinearLayoutNote, !bReturn);
		setVisibility(m_textAlarm, R.id.LinearLayoutAlarm, !bReturn);
		setVisibility(m_textPrivate, R.id.LinearLayoutPrivate, !bReturn);
		setVisibility(m_textRepeatrule, R.id.LinearLayoutRepeatrule, !bReturn);
        setVisibility(m_checkCompleted, R.id.LinearLayoutCompleted, !bReturn);

        if (isOpportunities())
            setVisibilityOpportunityFields(bReturn);

		// The linking and category rows are hidden when they are empty or when nothing was loaded.
		String sLinkIds = getLinkIds();
		
		if (sLinkIds == null || sLinkIds.length() == 0 || bReturn == false)
            findViewById(R.id.LinearLayoutLinking).setVisibility(View.GONE);
		else
            findViewById(R.id.LinearLayoutLinking).setVisibility(View.VISIBLE);

        if (m_sCategories == null || m_sCategories.length() == 0 || bReturn == false)
            findViewById(R.id.LinearLayoutCategory).setVisibility(View.GONE);
		else
            findViewById(R.id.LinearLayoutCategory).setVisibility(View.VISIBLE);

		// Search launches highlight the search text in the note, the subject and the three
		// location views.
		if (m_bLaunchedFromSearch)
		{
			highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textNote);
			highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textSubject);
			highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textLocation);
			highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textLocationLines);
			highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textLocationLines2);
		}
		
		// A locked private row opens a prompt chosen by the privacyUnlockMode preference: password
		// (0), unlock dialog (1) or biometric prompt (2). Any other value, including the default
		// -1, opens no prompt.
		if (bPrivate == true)
		{
			long lPrivacyUnlockMode = App.getPrefLong(getContext(), "privacyUnlockMode", -1);
			m_bShowPrivateDialog = true;
    		if (lPrivacyUnlockMode == 0)
		    	showDialog(DIALOG_PASSWORD_VERIFY);
            else if (lPrivacyUnlockMode == 1)
                showDialog(DIALOG_UNLOCK_PRIVACY);
            else if (lPrivacyUnlockMode == 2)
			    showPrivacyDialogBiometric();

			// Hides the alarm buttons; for alarm launches m_bIsAlarmed stays set so onResume keeps
			// the screen open for the unlock prompt.
			showDismissButton(false);
			m_bIsAlarmed = isLaunchedAsAlarm();

			bReturn = true; // treat as loaded so that the buttons stay enabled. Other fields will still be hidden.
		}

		// if we fail to find a record, then we can't edit/delete it, so disable the controls
		if (bReturn == false)
		{
			// Completion controls, attachments and alarm buttons are hidden, so a missing record
			// cannot be completed, snoozed or dismissed from here.
			m_checkCompleted.setVisibility(View.GONE);
			m_textCompleted.setVisibility(View.GONE);
			findViewById(R.id.LinearLayoutAttachments).setVisibility(View.GONE);
			
			showDismissButton(false);
		}
		
		// The due date is left-aligned when it is the only date row shown, and right-aligned
		// otherwise.
		if (findViewById(R.id.LinearLayoutStartDate).getVisibility() == View.GONE &&
            findViewById(R.id.LinearLayoutDueDate).getVisibility() == View.VISIBLE)
        {
            m_textDueDate.setGravity(Gravity.LEFT);
        }
        else
            m_textDueDate.setGravity(Gravity.RIGHT);

		Log.d(TAG, "loadRecord() " + m_textSubject.getText());
		
		return true;
	}
	
    /**
     * The context menu may lack some items, so each lookup is null-checked. The complete item's
     * title follows m_bCompleted, and rollover is shown only for overdue tasks, with the second
     * rollover item preferred when present.
     */
    @Override
    public void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.adjustContextMenu(menu, menuInfo);

        if (menu.findItem(R.id.item_menu_complete) != null)
        {
		    if (m_bCompleted == true)
		        menu.findItem(R.id.item_menu_complete).setTitle(R.string.action_uncomplete);
		    else
                menu.findItem(R.id.item_menu_complete).setTitle(R.string.action_complete);
        }

        MenuItem rollover2MenuItem = menu.findItem(R.id.item_menu_rollover2);
        if (rollover2MenuItem != null)
            rollover2MenuItem.setVisible(m_bOverdue);
        else if (menu.findItem(R.id.item_menu_rollover) != null)
            menu.findItem(R.id.item_menu_rollover).setVisible(m_bOverdue);
    }
    
    /**
     * Keeps the options menu in step with the same two flags as the context menu.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
        super.onPrepareOptionsMenu(menu);

		if (m_bCompleted == true)
		    menu.findItem(R.id.item_menu_complete).setTitle(R.string.action_uncomplete);
		else
            menu.findItem(R.id.item_menu_complete).setTitle(R.string.action_complete);

		menu.findItem(R.id.item_menu_rollover).setVisible(m_bOverdue);
        
		return true;
	}

	/**
	 * Used by onEdit and onCreateShortcut, so opportunities open their own editor.
	 */
	@Override
	protected Class getEditViewClass() 
	{
		if (isOpportunities())
			return OpportunityEditActivity.class;
		return TaskActivity.class;
	}

	@Override
	protected int getMenuId()
	{
		return R.menu.task_view;
	}

	/**
	 * Record type code 3; the same value is passed for attachments and for change and delete
	 * notifications in this class.
	 */
	@Override
	protected int getRecordType()
	{
		return 3;
	}

	/**
	 * The superclass handles every id first. The four task-specific ids then return true whatever
	 * its result.
	 */
	@Override
	public boolean onMenuItem(int id) 
	{
        boolean bReturn = super.onMenuItem(id);
        
		switch (id)
		{
			case R.id.item_menu_complete:
			{
				onComplete();
				return true;
			}
			case R.id.item_menu_rollover:
			case R.id.item_menu_rollover2:
			{
				onRollover();
				return true;
			}
			case R.id.item_menu_create_event_copy:
			{
				onCreateEventCopy();
				return true;
			}
			case R.id.item_menu_send_task:
			{
				sendVCalTask(m_lRecordID);
				return true;
			}
			default:
                break;
		}
		
		return bReturn;
	}
	
	/**
	 * After an edit, a deleted record closes the screen. Otherwise the returned autoid is adopted
	 * and the record is marked as edited. If that extra is missing, the id becomes 0 and
	 * loadRecord fills nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == EDIT_REQUEST) // edit record
		{
			if (resultCode == TaskActivity.RESULT_DELETED) // record deleted
			{
				Log.d(TAG, "Closing activity since it was deleted on the view/edit screen");
				finish();
			}
            else
            {
                if (data != null)
                {
                    m_lRecordID = data.getLongExtra("autoid", 0);
                    m_bEditedRecord = true;
                }

                loadRecord();
            }
		}
	}

	/**
	 * Routes completion: when completion codes are supported, onCompleteCodePrompt may ask for
	 * one; otherwise completion toggles with no code.
	 */
	private void onComplete()
	{
	    if (App.isCompletionCodeSupported())
        {
		    onCompleteCodePrompt();
	    }
	    else
		    onComplete(null);
	}

    /**
     * Only completing asks for a code; un-completing goes straight to onComplete(null). A
     * cancelled dialog unchecks the box, because the tap has already checked it.
     */
    private void onCompleteCodePrompt()
    {
        if (m_bCompleted)
        {
            onComplete(null);
            return;
        }

        final CompletionCodeDialog cDlg = new CompletionCodeDialog(getContext());
        cDlg.setOnDismissListener(new DialogInterface.OnDismissListener()
        {   
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if (cDlg.isOK())
                    onComplete(cDlg.getCompletionCode());
                else
                    m_checkCompleted.setChecked(false);
            }
        });
        cDlg.show();
    }

	/**
	 * Toggles completion. When completing with the historyUseCompletionDialog preference on,
	 * HistoryMiniDialog takes over with the code: success continues in onCompleteDone and failure
	 * only reloads. Otherwise App.completeTask writes the new state, and m_bCompleted is flipped
	 * to match before onCompleteDone runs.
	 */
	private void onComplete(String sCompletionCode)
	{
        Log.d(TAG, "onComplete()");

        final boolean bComplete = !m_bCompleted;

        if (bComplete && App.getPrefBool("historyUseCompletionDialog"))
        {
            HistoryMiniDialog.showDialogForTask(getContext(), m_lRecordID, sCompletionCode, new HistoryMiniDialog.HistoryMiniDialogCompleted()
            {
                @Override
                public void onCompleted(boolean bSuccess, long lTimestamp)
                {
                    if (bSuccess)
                        onCompleteDone(bComplete);
                    else
                        loadRecord();
                }
            });
            return;
        }

		App.completeTask(getContext(), m_lRecordID, !m_bCompleted, sCompletionCode);
        m_bCompleted = !m_bCompleted; // Invert since we changed it

        onCompleteDone(m_bCompleted);
	}

    /**
     * Notifies listeners of the change for record type 3 and reloads the record. The completion
     * toast shows only when the flag passed in is true, which the callers set to the new completed
     * state.
     */
    private void onCompleteDone(boolean bShowToast)
    {
        if (m_bCompleted == true)
            m_bCompletedWhileOnScreen = true; // Stop forcing the dismiss button once the task has been completed

        onUserChangedRecord(3, m_lRecordID);
        loadRecord();

        if (bShowToast)
            Toast.makeText(getContext(), App.getCompletedTaskString(getContext(), m_lRecordID), Toast.LENGTH_SHORT).show();
    }
    
	/**
	 * Moves the task's start timestamp to today. The current time is shifted from the default zone
	 * to UTC keeping the wall-clock time, normalised by verifyUntimedDateInUTC, and written with
	 * modifiedHH set to now. Cloud push sync runs when enabled. Failures are logged, and the
	 * record is reloaded either way.
	 */
	private void onRollover()
	{
		try
		{
			Calendar cCurrent = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			cCurrent.set(Calendar.MINUTE, 0);
	        cCurrent.set(Calendar.SECOND, 0);
			cCurrent.set(Calendar.MILLISECOND, 0);
			cCurrent.set(Calendar.HOUR_OF_DAY, 12);
			cCurrent.setTimeInMillis(
					ClSqlDatabase.changeTimeZoneAndKeepTime(
							System.currentTimeMillis(), 
							TimeZone.getDefault().getID(), 
							TimeZone.getTimeZone("UTC").getID()));
			cCurrent.setTimeInMillis(Utility.verifyUntimedDateInUTC(cCurrent.getTimeInMillis()));
			long lCurrentTimestamp = cCurrent.getTimeInMillis();

			ContentValues cValues = new ContentValues();
			cValues.put("modifiedHH", System.currentTimeMillis());
			cValues.put("startTimestamp", lCurrentTimestamp);

			App.DB.updateTask(m_lRecordID, cValues);

			// Clears the flag so that the rollover menu items hide until loadRecord sets it again.
			m_bOverdue = false;
			
			if (App.isCloudPushSync(getContext()))
				App.runCloudPushSync(getContext());
		}
		catch (Exception e)
		{
			Log.e(TAG, "rollover failed", e);
		}

		loadRecord();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		try
		{
            // Reloads on every resume so that changes made on other screens appear.
            loadRecord();

            Intent intent = getIntent();
            if (isLaunchedAsAlarm())
                Log.d(TAG, "Activity opening due to alarm notification being tapped");

            // Relies on loadRecord, called just above, having set m_bIsAlarmed. If the screen was
            // opened from an alarm notification but shows no alarm buttons and the record is not
            // locked, it closes itself and clears that notification.
            if (App.DB != null && isLaunchedAsAlarm() && m_bIsAlarmed == false)
			{
				finish();
				TaskAlarm.dismissNotificationMgr(getContext(), App.AlarmDB != null ? App.AlarmDB.getAlarmIDByTaskID(m_lRecordID) : 0);
			}

            // For alarm launches the next alarm is rescheduled from the current time, even when
            // this screen has just closed itself.
            if (App.AlarmDB != null && isLaunchedAsAlarm())
                App.AlarmDB.setNextAlarm(System.currentTimeMillis());

			Log.d(TAG, "onResume() completed");
		}
		catch (Exception e)
		{
			Log.e(TAG, "onResume()", e);
		}
	}

    @Override
    protected Uri getUriForViewEditIntent(long lRecordID)
    {
        // View and edit URIs append the id to the task content URI; for example, id 42 gives the
        // task URI plus /42.
        return Uri.withAppendedPath(Tasks.CONTENT_URI, Long.toString(lRecordID));
    }

	/**
	 * Starts the editor with EDIT_REQUEST so that onActivityResult can react to a delete or a
	 * changed id.
	 */
	@Override
	public void onEdit()
	{
		super.onEdit();
		Intent intent = new Intent(getContext(), getEditViewClass());
		intent.setData(ContentUris.withAppendedId(Tasks.CONTENT_URI, m_lRecordID));
		intent.setAction(Intent.ACTION_EDIT);
        startActivityForResult(intent, EDIT_REQUEST);
	}

	/**
	 * Dismisses the task's alarm and closes the screen. The alarm database is opened on demand,
	 * and nothing happens without it. The stored next task alarm id and time preferences are
	 * cleared first. If no alarm entry matches the task, all alarm notifications are dismissed and
	 * the task's alarmDateTime is cleared directly in the main database; otherwise
	 * App.dismissTaskAlarm handles it.
	 */
	protected void onDismissAlarm()
	{
		if (App.AlarmDB == null)
			App.openAlarmDatabase(getContext());

        if (App.AlarmDB == null)
        {
            Log.d(TAG, "onDismissAlarm() - Alarm database not available, ignoring");
            return;
        }

        App.setPrefLong("alarmNextIDTask", 0);
        App.setPrefLong("alarmNextTimeTask", 0);

        long lMgrAlarmID = 0L;
        if (m_lRecordID > 0 && App.AlarmDB != null)
		    lMgrAlarmID = App.AlarmDB.getTaskAlarmId(m_lRecordID);
        
        if (lMgrAlarmID == 0)
        {
            Log.d(TAG, "Unable to find alarm id (TaskID=" + m_lRecordID + ")");
            App.AlarmDB.logAlarmTable();
            AlarmBroadcast.dismissAllAlarmNotifications41(getContext());
        }

        Log.d(TAG, "onDismissAlarm() " + lMgrAlarmID + " (RecordID=" + m_lRecordID + ")");
		
		if (lMgrAlarmID == 0 && App.DB != null)
        {
            ContentValues values = new ContentValues();
		    values.put("alarmDateTime", 0);
		    App.DB.updateTask(m_lRecordID, values);
		    App.DB.updateContactNextAction(3, m_lRecordID);
	    }
	    else
		    App.dismissTaskAlarm(getContext(), lMgrAlarmID, m_lRecordID);

        Log.d(TAG, "Closing activity");

		finish();
	}
	
	/**
	 * Snoozes for a fixed 3 minutes without the alarm database. It sets the next task alarm time
	 * preference, clears the notification and lets ClSqlDatabase.setNextAlarmEvent reschedule.
	 */
	protected void onSnoozeAlarmNoDB()
	{
		Calendar cCalendar = Calendar.getInstance();
		cCalendar.add(Calendar.MINUTE, 3); // + 3 minutes
		long lCalendarTime = cCalendar.getTimeInMillis();
                
		App.setPrefLong(getContext(), "alarmNextTimeTask", lCalendarTime);
		TaskAlarm.dismissNotificationMgr(getContext(), App.AlarmDB != null ? App.AlarmDB.getAlarmIDByTaskID(m_lRecordID) : 0);
		ClSqlDatabase.setNextAlarmEvent(getContext());
		
	}

	/**
	 * Snoozes for the length resolved by getCurrentSnoozeTime.
	 */
	protected void onSnoozeAlarm()
	{
        onSnoozeAlarm(getCurrentSnoozeTime());
    }

	/**
	 * Performs the same lookup and preference reset as onDismissAlarm, then calls
	 * App.snoozeTaskAlarm with the length in milliseconds. When no alarm entry matches, all
	 * notifications are dismissed and the call still runs with id 0. The activity closes
	 * afterwards.
	 */
	protected void onSnoozeAlarm(long lSnoozeTime)
	{
		if (App.AlarmDB == null)
			App.openAlarmDatabase(getContext());

        if (App.AlarmDB == null)
        {
            Log.d(TAG, "onSnoozeAlarm() - Alarm database not available, ignoring");
            return;
        }

        App.setPrefLong("alarmNextIDTask", 0);
        App.setPrefLong("alarmNextTimeTask", 0);

		long lMgrAlarmID = 0L;
        if (m_lRecordID > 0 && App.AlarmDB != null)
		    lMgrAlarmID = App.AlarmDB.getTaskAlarmId(m_lRecordID);

        if (lMgrAlarmID == 0)
        {
            Log.d(TAG, "Unable to find alarm id (TaskID=" + m_lRecordID + ")");
            App.AlarmDB.logAlarmTable();
            AlarmBroadcast.dismissAllAlarmNotifications41(getContext());
        }

        Log.d(TAG, "onSnoozeAlarm() " + lMgrAlarmID + " (RecordID=" + m_lRecordID + ") (SnoozeTime = " + lSnoozeTime + ")");
		App.snoozeTaskAlarm(getContext(), lMgrAlarmID, m_lRecordID, lSnoozeTime);

        Log.d(TAG, "Closing activity");
		finish();
	}
	
	/**
	 * Shows the snooze options list. Choosing one snoozes for that option's id; cancelling does
	 * nothing.
	 */
	protected void onSnoozeAlarmPrompt()
	{
		showGenericSelection(AlarmOptionsActivity.getSnoozeOptions(getContext()), -1, false, new BaseActivity.SelectionDlgCallback()
		{
			public void onCancel(){}
			public void onResult(ArrayList<Object> alSelected, boolean[] selected, int which)
			{
				if (alSelected != null && alSelected.size() > 0)
				{
					Utility.SpinnerItem selectedOption = (Utility.SpinnerItem)alSelected.get(0);
					if (selectedOption != null)
					{
						// A snooze time was selected, so snooze the alarm
						onSnoozeAlarm(selectedOption.m_lId);
						loadRecord();
					}
				}
			}	
		});
	}
	
	/**
	 * Shows or hides the alarm button row and records the state in m_bIsAlarmed. When shown, the
	 * snooze control is set to the task's stored snooze (m_lLastSnooze) if positive, else to the
	 * snoozeTime preference (default 300000 ms, which is 5 minutes).
	 */
	protected void showDismissButton(boolean bShow)
	{
		Spinner spinner = (Spinner)findViewById(R.id.SpinnerSnoozeTime);
		m_bIsAlarmed = bShow;
		if (bShow == true)
		{
			m_layoutButtons.setVisibility(View.VISIBLE);
			long snoozeTime = 5*60*1000; // 5 minutes in milliseconds

            if (m_lLastSnooze > 0)
            {
                snoozeTime = m_lLastSnooze;
            }
            else
            {
			    snoozeTime = App.getPrefLong("snoozeTime", 5*60*1000);
            }

			setSpinnerTime(snoozeTime, spinner);

            // Only the classic interface lays the buttons out by orientation: side by side in
            // landscape, stacked in portrait. The new interface refreshes its snooze label
            // instead.
            if (!App.useInterfaceV4OrHigher(getContext()))
            {
			    if (App.isLandscape(this))
			    	m_layoutButtons.setOrientation(LinearLayout.HORIZONTAL);
			    else
			    	m_layoutButtons.setOrientation(LinearLayout.VERTICAL);
            }
            else
                updateSnoozeTimeNewInterfaceText();
		}
		else
		{
			m_layoutButtons.setVisibility(View.GONE);
		}
	}

	/**
	 * Deletion asks for confirmation, and only a positive result notifies listeners and closes the
	 * screen.
	 */
	@Override
	protected void onDelete() 
	{		
		super.onDelete();

		App.deleteTaskConfirm(m_lRecordID, getContext(), new DejaLink.GenericCallback()
		{			
			@Override
			public void onComplete(int iResult)
			{
				if (iResult>0)
				{
					onUserDeletedRecord(3, m_lRecordID);
                    finish();
				}
			}
		}, m_iThemeID);
	}
	
	@Override
	protected void onNewIntent(Intent intent) 
	{		
		super.onNewIntent(intent);
	}
	
	/**
	 * Ads are off while the alarm buttons are shown or while a locked alarm task awaits unlock.
	 */
	@Override
	protected boolean isAdvertisingOn()
	{
		// advertising should be off when task alarm is being displayed
		boolean bOn = super.isAdvertisingOn();

		if (m_bIsAlarmed)
			bOn = false;
		
		return bOn;
	}
	
	/**
	 * Selects the snooze option whose id equals the given milliseconds; if none matches, a
	 * labelled option is appended and selected. The label uses the largest whole unit. For
	 * example, 172800000 ms is 2880 minutes, which is not a multiple of 10080 but is a multiple of
	 * 1440, so it reads as 2 days. 5400000 ms is 90 minutes and stays in minutes.
	 */
	protected void setSpinnerTime(long lTimeMilliseconds, Spinner spinner)
	{
		int iSelection = -1;
		
		int iTime = (int)(lTimeMilliseconds / 60000L); // convert to minutes
		
		if (spinner == null)
		{
			Log.d(TAG, "setSpinnerTimer() - spinner is null, skipping");
			return;
		}
		
		boolean bFound = false;
        int iCount = spinner.getCount();
	    // The loop does not stop at a match, so the last matching position is the one used.
	    for (int i=0; i<iCount; i++)
	    {
	    	Utility.SpinnerItem item = (Utility.SpinnerItem)spinner.getItemAtPosition(i);
	    	
	    	if (item.m_lId == lTimeMilliseconds)
	    	{
	    		iSelection = i;
	    		bFound     = true;
	    	}
	    }
	    
	    if (bFound == false)
	    {
	    	iSelection = -1;
	    	
			String sText = getContext().getString(R.string.alarm_x_hours);
			
			if ((iTime % 10080) == 0)
            {
                sText = getContext().getString(R.string.alarm_x_weeks);
				iTime /= 10080;
            }
			else if ((iTime % 1440) == 0)
            {
                sText = getContext().getString(R.string.alarm_x_days);
				iTime /= 1440;
            }
			else if ((iTime % 60) == 0)
            {
                sText = getContext().getString(R.string.alarm_x_hours);
				iTime /= 60;
            }
            else
                sText = getContext().getString(R.string.alarm_x_minutes);

            // The %d placeholder in the chosen string is replaced by the count.
            sText = sText.replace("%d", Integer.toString(iTime));
	
	    	ArrayAdapter<Utility.SpinnerItem> adapter = (ArrayAdapter<Utility.SpinnerItem>)spinner.getAdapter();
	    	
	    	if (adapter != null)
	    	{
	    		Utility.SpinnerItem option = new Utility.SpinnerItem(sText, lTimeMilliseconds);
	    		adapter.add(option);
	    	}
	    	else
	    		Log.d(TAG, "Unable to set alarm options in spinner, adapter not set");
	    	
	    	// The appended option is the last adapter entry, so its index is count - 1.
	    	iSelection = spinner.getCount()-1;
	    }
	    
	    if (iSelection >= 0)
	    	spinner.setSelection(iSelection);
	}
	
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // super.onCreateDialog is consulted first for every id, and for DIALOG_CUSTOM_SNOOZE its
        // result is replaced. On OK the minutes become the current snooze (15 minutes gives 900000
        // ms), the display is updated and the value is saved with the custom snooze times. On
        // cancel the previous choice is restored.
        Dialog dialog = super.onCreateDialog(id);

        switch (id)
		{
		case DIALOG_CUSTOM_SNOOZE:
		{
			CustomAlarmDialog cDialog = new CustomAlarmDialog(getContext());
			cDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {				
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					CustomAlarmDialog customDlg = (CustomAlarmDialog)dialog;
					if (customDlg.m_bCanceled == false)
					{
						m_lSnoozeMilliseconds = customDlg.m_iAlarmMinutes * 60000L;

                        // The new interface refreshes its label, while the classic interface adds
                        // or selects the matching spinner entry.
                        if (App.useInterfaceV4OrHigher(getContext()))
                            updateSnoozeTimeNewInterfaceText();
                        else
						    setSpinnerTime(customDlg.m_iAlarmMinutes * 60000L, m_spinnerSnooze);
		                App.DB.updateCustomSnoozeTimes(customDlg.m_iAlarmMinutes * 60000);
	    			}
					else
					{
						m_lSnoozeMilliseconds = m_lLastSnoozeMilliseconds;
						if (App.useInterfaceV4OrHigher(getContext()))
							updateSnoozeTimeNewInterfaceText();
					}
				}
			});
			dialog = cDialog;
            break;
		}
        default:
            break;
		}

        return dialog;
    }
    
	@Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
		// Prepares dialogs each time they are shown. The custom snooze dialog starts at the
		// previous choice in minutes when one exists; for example, 600000 ms gives 10.
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case DIALOG_CUSTOM_SNOOZE:
		{
			CustomAlarmDialog cDlg = (CustomAlarmDialog)dialog;
			if (m_lLastSnoozeMilliseconds >= 0)
			{
				cDlg.m_iAlarmMinutes = (int)(m_lLastSnoozeMilliseconds / 1000 / 60);
			}
            break;
		}   
		// For alarm launches the password prompt gets snooze and dismiss buttons, so the alarm can
		// be handled without unlocking; otherwise those buttons are turned off.
		case DIALOG_ENCRYPTION_PASSWORD: // password prompt
		{
			final PasswordDialog cPasswordDialog = (PasswordDialog)dialog;
			if (isLaunchedAsAlarm())
			{
				cPasswordDialog.setSnoozeListener(true, new View.OnClickListener()
				{					
					@Override
					public void onClick(View v)
					{
						onSnoozeAlarm(m_cPasswordUnlockDialog.getSnoozeTime());
						
					}
				}, new View.OnClickListener()
				{					
					@Override
					public void onClick(View v)
					{
						onDismissAlarm();
						finish(); // finish activity after the alarm was dismissed. This window was opened by the alarm.
					}
				});			
			}
			else
				cPasswordDialog.setSnoozeListener(false, null, null);
            break;
		}
		// For an alarm launch, the unlock prompt reads the task's alarm row twice. Column 4 gives
		// the last snooze length, falling back to the snoozeTime preference (default 5 minutes)
		// when it is 0 or missing. Column 2 gives the title line. Each cursor is closed after
		// reading, and snoozing or dismissing from the prompt also closes the screen.
		case DIALOG_UNLOCK_DB: // unlock prompt
		{
			final UnlockDialog cUnlockDialog = (UnlockDialog)dialog;
			if (isLaunchedAsAlarm())
			{
				// find the most recent alarm, so we can get the snooze time that it had before. We will pass that to the snooze alarm screens below, so
				// that they will show up in the interface.
                Cursor cursorAlarm = null;
                if (App.AlarmDB != null)
						cursorAlarm = App.AlarmDB.getAlarmByTaskID(m_lRecordID);
                long lAlarmSnooze = 0;
                String sTitle = null;
                if (cursorAlarm != null) 
                {
                	if (cursorAlarm.moveToFirst() == true)
                		lAlarmSnooze = cursorAlarm.getLong(4);
                	cursorAlarm.close();
                }
                
                if (lAlarmSnooze == 0)
                	lAlarmSnooze = App.getPrefLong(getContext(), "snoozeTime", 5*60*1000);
                
                if (App.AlarmDB != null)
                	cursorAlarm = App.AlarmDB.getAlarmByTaskID(m_lRecordID);
                
                if (cursorAlarm != null) 
                {
                	if (cursorAlarm.moveToFirst() == true)
                		sTitle = cursorAlarm.getString(2);
                	cursorAlarm.close();
                }
                
                cUnlockDialog.setTextLine1(sTitle);
				cUnlockDialog.setSnoozeListener(true, new View.OnClickListener()
				{					
					@Override
					public void onClick(View v)
					{
						onSnoozeAlarm(m_cUnlockDialog.getSnoozeTime());
						finish(); // finish activity after the alarm was snoozed. This window was opened by the alarm.
					}
				}, new View.OnClickListener()
				{					
					@Override
					public void onClick(View v)
					{
						onDismissAlarm();
						finish(); // finish activity after the alarm was dismissed. This window was opened by the alarm.
					}
				});

				cUnlockDialog.setSnoozeTime(lAlarmSnooze);
			}
			else
				cUnlockDialog.setSnoozeListener(false, null, null);
            break;
		}
        }
    }

    @Override
    protected void onPasswordVerified()
    {
        // Once the password is verified, the row is reloaded so that the private fields fill in;
        // failure or cancel closes the screen instead.
        super.onPasswordVerified();
		loadRecord();
    }

    @Override
    protected void onPasswordFailed(String sPassword)
    {
        super.onPasswordFailed(sPassword);
        finish();
    }

    @Override
    protected void onPasswordCanceled()
    {
        super.onPasswordCanceled();
		finish();
    }

    @Override
    // returns true once a cursor of record ids for next/previous has been set up
    protected boolean setupNextPreviousCursor()
    {
        // The superclass gets the first chance, and its result is kept if it succeeds or if a
        // cursor already exists. Otherwise the cursor is rebuilt from either the search query or
        // the task list's last query.
        boolean bResult = super.setupNextPreviousCursor();
        
        ArrayList<Object> alIDs = new ArrayList<Object>();
        if (bResult == true || m_cCursorListIds != null)
            return bResult;
        
        // Search launches rerun the task search with the same text, categories and completed-task
        // preference, then walk the rows to find the current id. m_iIdPosition ends at that row,
        // or at the row count if the id is absent.
        if (m_bLaunchedFromSearch)
        {
            boolean bShowCompleted = (App.getPrefLong("searchCompletedTasks", 1) == 1);
			int iSelection = App.DB.getSearchSelection();
            String sSearchText = getIntent().getStringExtra("extraSearchText");
            String[] sCategories = getIntent().getStringArrayExtra("extraCategoryFilters");

            String[] sFields = new String[]{"_id", "private"}; 
			ClSqlDatabase.QueryInfo cQueryInfo =
                App.DB.getTaskSearchQuery(
				    sFields, 
                    sSearchText, 
                    iSelection, 
                    bShowCompleted, 
                    getLanguage(),
                    sCategories);
			
            String[] projection  = cQueryInfo.m_sFields;
            String selection     = cQueryInfo.m_sSelection;
            String[] selectionArgs = cQueryInfo.m_sSelectionArgs;
            String sOrderBy      = cQueryInfo.m_sSortOrder;

            m_cCursorListIds = App.DB.getTasks(projection, selection, selectionArgs, sOrderBy);            
            if (m_cCursorListIds != null)
            {
            	boolean bTest = m_cCursorListIds.moveToFirst();
            	
            	m_iIdPosition = 0;
                while (bTest == true && m_cCursorListIds.getLong(0) != m_lRecordID)
                {
                	m_iIdPosition++;
                	bTest = m_cCursorListIds.moveToNext();
                }
                
                bResult = true;
            }
        }
        else if (TasksListActivity.m_cLastQueryInfo != null && TasksListActivity.m_iCursorPosition >= 0 && App.DB!= null)
        {
            // When opened from the task list, its last query and cursor position are reused, so
            // next and previous follow the list's order and filters, and the cursor is moved to
            // the list's position.
            String[] projection  = new String[]{"_id", "private", "priority", "subject"};
            String selection     = TasksListActivity.m_cLastQueryInfo.m_sSelection;
            String[] selectionArgs = TasksListActivity.m_cLastQueryInfo.m_sSelectionArgs;
            String sOrderBy      = TasksListActivity.m_cLastQueryInfo.m_sSortOrder;

            m_cCursorListIds = App.DB.getTasks(
                    projection, 
                    selection, 
                    selectionArgs, 
                    sOrderBy,
                    null,
                    TasksListActivity.m_cLastQueryInfo.m_bJoinCategory,
                    null,
                    TasksListActivity.m_cLastQueryInfo.m_bJoinContacts,
                    TasksListActivity.m_cLastQueryInfo.m_bGroupByGTDStatus);            
            if (m_cCursorListIds != null)
            {
				m_iIdPosition = TasksListActivity.m_iCursorPosition;
				m_cCursorListIds.moveToPosition(m_iIdPosition);
            	bResult = true;
            }
        }
        
        return bResult;
    }

	@Override
	protected void onCreateShortcut(int iType)
	{
		// Shortcut types: 1 views this task, 2 creates a new one and 3 edits this task. Type 2
		// gets the plain content URI and the add-task label. The other two append the id and use
		// the subject, or the unknown label when the subject is empty. Any other type leaves the
		// class and action null.
		String sAction = null, sClass = null;
		long   lId     = 0;
		
		switch(iType)
		{
		case 1:
			sClass  = getClass().getName();
			lId     = m_lRecordID;
			sAction = Intent.ACTION_VIEW;
			break;
		case 2: // create new
			sClass  = getEditViewClass().getName();
			sAction = Intent.ACTION_INSERT;
			break;
		case 3: // edit
			sClass  = getEditViewClass().getName();
			lId     = m_lRecordID;
			sAction = Intent.ACTION_EDIT;
			break;
		}

		Bundle operationParams = new Bundle();
		
		String sShortcutName = m_textSubject.getText().toString();
		if (sShortcutName == null || sShortcutName.length() == 0)
			sShortcutName = getString(R.string.unknown);

		if (iType == 2)
			sShortcutName = getString(R.string.add_task);
		
		Uri contentUri = Tasks.CONTENT_URI;
		if (lId > 0)
			contentUri = Uri.withAppendedPath(contentUri, Long.toString(lId));
		
		Shortcuts.addDesktopShortcut(getContext(), sClass, sShortcutName, R.drawable.main_tasks, operationParams, contentUri, sAction);
	}

	@Override
	protected void onCopy()
	{
        // Copies the task's text form to the clipboard when it is not empty, without showing a
        // message.
        String sRecord = App.DB.taskToString(m_lRecordID);
        if (sRecord != null && sRecord.length() > 0)
            App.copyToClipboard(getContext(), sRecord);
	}

    protected void onCreateEventCopy()
    {
        // Nothing happens for id 0 or when the database is closed. Recurring tasks ask whether to
        // copy only this instance or all instances, and cancel does nothing. Other tasks are
        // copied directly with false.
        if (m_lRecordID == 0 || App.DB == null)
            return;

        if (m_bIsRecurring)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.create_copy_as_event);

            builder.setPositiveButton(R.string.recurring_this_instance, new DialogInterface.OnClickListener()
            {   
                public void onClick(DialogInterface dialog, int id)
                {
                    onCreateEventCopyConfirmed(true);
                }
            });

            builder.setNeutralButton(R.string.recurring_all_instances, new DialogInterface.OnClickListener()
            {   
                public void onClick(DialogInterface dialog, int id)
                {
                    onCreateEventCopyConfirmed(false);
                }
            });

            builder.setNegativeButton(R.string.Cancel, null);
            builder.show();
        }
        else
        {
            onCreateEventCopyConfirmed(false);
        }
    }

    protected void onCreateEventCopyConfirmed(boolean iThisInstance)
    {
        // Creates an event from the task, registers it as an internal event, and opens
        // EventActivity to edit the internal id with extraTempRecord set. A result of 0 from
        // createEventFromTask opens nothing.
        long lTaskID = m_lRecordID;
        long lEventID = App.DB.createEventFromTask(lTaskID, iThisInstance);
        if (lEventID != 0)
        {
            App.DB.addInternalEvent(lEventID);
            long internalEventID = App.DB.getInternalEventId(lEventID);

            if (lEventID != 0)
            {
                Intent intent = new Intent(getContext(), EventActivity.class);
                intent.putExtra("extraTempRecord", true);
                intent.setData(ContentUris.withAppendedId(Events.CONTENT_URI, internalEventID));
                intent.setAction(Intent.ACTION_EDIT);
                startActivity(intent);
            }
        }
    }

    protected String getAlarmText(Uri uriAlarm)
    {
		// Returns the ringtone title for the URI, or the default alarm label when the URI is null,
		// no ringtone is found or the lookup throws.
		String sAlarm = getString(R.string.default_alarm);;
        try
        {            
			if (uriAlarm != null)
			{
                Ringtone ringtone = RingtoneManager.getRingtone(getContext(), uriAlarm);
                if (ringtone != null)
				    sAlarm = ringtone.getTitle(getContext());
            }
        }
        catch (Exception e)
        {
			Log.e(TAG, "getAlarmText() Failed to find alarm", e);
        }
            
        return sAlarm;
    }
    
	@Override
	public void finish() 
	{
		super.finish();
	}	
    
    protected void setLocation(String sLocation)
    {
        // Fills the location name and the two address-line views through the inherited helper.
        setLocation(sLocation, m_textLocation, m_textLocationLines, m_textLocationLines2);
    }

    @Override
	protected ArrayList<String> getTTSForRecord()
	{
		// Text-to-speech content for this task, or null when the database is closed.
		if (App.DB == null)
			return null;
		
		return App.DB.getTTSForTask(m_lRecordID);		
	}

    @Override
    protected String getNote()
    {
        // Returns the displayed note text, which can differ from the stored note after tab fixes
        // or opportunity parsing.
        return m_textNote.getText().toString();
    }

    protected void copyToClipboard()
	{
		// Unlike onCopy, this always shows the copied toast.
		String sRecord = App.DB.taskToString(m_lRecordID);
        if (sRecord != null && sRecord.length() > 0)
		    App.copyToClipboard(getContext(), sRecord);
        DejaLink.toastMessage(getContext(), getString(R.string.record_copied_to_clipboard));
	}
	
	@Override
	protected void onCreateFollowupEvent()
	{
		// For a follow-up event, the record is copied to the clipboard first, then a new event is
		// started with this task's categories, links, privacy and displayed note.
		copyToClipboard();

		Intent event = new Intent(getContext(), EventActivity.class);
		event.setAction(Intent.ACTION_INSERT);
		event.putExtra("extraCategory", Categories.getNormalizedCategoryList(m_sCategories));
		event.putExtra("extraMultiContactIds",   getLinkIds());
		event.putExtra("extraMultiContactNames", getLinkNames());
		event.putExtra("extraPrivate", m_bIsPrivate);
		event.putExtra("extraNote", m_textNote.getText().toString());

		startActivity(event);
	}

	@Override
	protected void onCreateFollowupTask()
	{
		// Uses the same prefill as the follow-up event but opens a new task.
		copyToClipboard();

		Intent intent = new Intent(getContext(), TaskActivity.class);
		intent.setAction(Intent.ACTION_INSERT);
		intent.putExtra("extraCategory", Categories.getNormalizedCategoryList(m_sCategories));
		intent.putExtra("extraMultiContactIds",   getLinkIds());
		intent.putExtra("extraMultiContactNames", getLinkNames());
		intent.putExtra("extraPrivate", m_bIsPrivate);
		intent.putExtra("extraNote", m_textNote.getText().toString());
		
		startActivity(intent);	
	}   
	
	private boolean onLongClickLocation()
	{
		// Returning true consumes the long press.
		onCopyLocation();
		return true;
	}

    private void onClickLocationLines()
    {
        onCopyLocation();
    }

	private void onCopyLocation()
	{
		// Copies the location name, or the built address text when no name is set, and confirms
		// with a toast.
		if (m_cLocation != null)
		{
            String sLocation;

            if (m_cLocation.Name != null && m_cLocation.Name.length() > 0)
                sLocation = m_cLocation.Name;
            else
                sLocation = m_cLocation.getLocationText(true);

		    App.copyToClipboard(getContext(), sLocation);
            DejaLink.toastMessage(getContext(), getString(R.string.record_copied_to_clipboard));
        }
	}
	
	private boolean onLongClickNotes()
	{
		onCopyNote();
		return true;
	}

    private boolean isLaunchedAsAlarm()
    {
        // True only when the intent carries extraLaunchedAsAlarm and the task has not been edited
        // in this activity; after an edit the screen stops acting as an alarm.
        Intent intent = getIntent();
        if (intent != null)
        {
            if (intent.getBooleanExtra("extraLaunchedAsAlarm", false))
            {
                if (m_bEditedRecord == true)
                    return false;
                else
                    return true;
            }
        }

        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Restores m_bEditedRecord so that a recreated screen keeps treating an edited task as no
        // longer an alarm.
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null)
        {
            m_bEditedRecord = savedInstanceState.getBoolean("m_bEditedRecord");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState != null)
        {
            savedInstanceState.putBoolean("m_bEditedRecord", m_bEditedRecord);
        }

        checkSaveInstanceStateBundle(savedInstanceState);
    }

    private long getCurrentSnoozeTime()
    {
	    // Resolves the snooze length in this order: the current selection, then the previous one,
	    // then the task's stored snooze if positive, then the snoozeTime preference (default
	    // 300000 ms). For example, with nothing selected and m_lLastSnooze at 600000, the result
	    // is 600000. A pending custom selection of -2 is returned as it is.
	    long lResult = m_lSnoozeMilliseconds;
	    if (lResult == -1)
		    lResult = m_lLastSnoozeMilliseconds;
        
	    if (lResult==-1 && m_lLastSnooze<=0)
		    lResult = App.getPrefLong("snoozeTime", 300000);

	    if (lResult==-1)
		    lResult = m_lLastSnooze;
        
        return lResult;
    }

	private void onSnoozeTimeNewInterfaceClick()
	{
		// The new-interface snooze picker lists the options with the current time passed in. After
		// a choice it saves the current value as the previous one, opens the custom dialog for -2
		// and refreshes the label.
		showGenericSelection(AlarmOptionsActivity.getSnoozeOptions(getContext(), true, getCurrentSnoozeTime()), -1, false, new BaseActivity.SelectionDlgCallback()
		{
			public void onCancel(){}
			public void onResult(ArrayList<Object> alSelected, boolean[] selected, int which)
			{
				if (alSelected != null && alSelected.size() > 0)
				{
					Utility.SpinnerItem selectedOption = (Utility.SpinnerItem)alSelected.get(0);

		            m_lLastSnoozeMilliseconds = m_lSnoozeMilliseconds;
		            long lResult = selectedOption.m_lId;
                    
                    if (lResult == -2) // custom snooze option
                        showDialog(DIALOG_CUSTOM_SNOOZE);
                    m_lSnoozeMilliseconds = lResult;

		            updateSnoozeTimeNewInterfaceText();
				}
			}	
		});
	}

    private void updateSnoozeTimeNewInterfaceText()
    {
	    // Splits the current snooze length into a number and a unit using the largest whole unit.
	    // For example, 7200000 ms is 120 minutes, a multiple of 60 but not of 1440, so it shows 2
	    // with the plural hours. Negative minute counts leave the text unchanged.
	    long lResult = getCurrentSnoozeTime();

	    int iMinutes = (int)(lResult / 60000);
	    String sNumberText = null, sTimeText = null;

	    if ((iMinutes % 10080) == 0)
        {
		    iMinutes = iMinutes / 10080;
		    sNumberText = Integer.toString(iMinutes);
		    sTimeText = getString((iMinutes>1) ? R.string.weeks : R.string.week);
        }
	    else if ((iMinutes % 1440) == 0)
        {
		    iMinutes = iMinutes / 1440;
		    sNumberText = Integer.toString(iMinutes);
		    sTimeText = getString((iMinutes>1) ? R.string.days : R.string.day);
        }
	    else if ((iMinutes % 60) == 0)
        {
		    iMinutes = iMinutes / 60;
		    sNumberText = Integer.toString(iMinutes);
		    sTimeText = getString((iMinutes>1) ? R.string.hours : R.string.hour);
        }
	    else if (iMinutes >= 0)
	    {
		    sNumberText = Integer.toString(iMinutes);
		    sTimeText = getString((iMinutes>1) ? R.string.minutes : R.string.minute);
	    }

        if (sNumberText != null && sTimeText != null)
        {
            TextView numberTextView = (TextView)findViewById(R.id.textViewSnoozeTime);
            numberTextView.setText(sNumberText);
            TextView unitsTextView = (TextView)findViewById(R.id.textViewSnoozeTimeUnits);
            unitsTextView.setText(sTimeText);
        }
    }

    protected void onChangePriority()
    {
        // Priority style 2 uses named priorities, so a picker is shown. Other styles cycle to the
        // next numeric value from getNextPriority, apply it and show it at once.
        long lRecordID = m_lRecordID;
        long lPriority = m_lPriority;
        ArrayList<Object> aIDs = new ArrayList<Object>();
        aIDs.add(Long.toString(lRecordID));

        boolean bStringPriority = (Tasks.getPriorityStyle() == 2L);
        if (bStringPriority)
        {
            onMultiSelectSetPriority(aIDs);
            return;
        }
        else
        {
            long lNextPriority = TasksListActivity.getNextPriority(lRecordID, lPriority, m_hashPreviousPriorities);
            onMultiSelectSetPriority(aIDs, new TaskActivity.PriorityString(Long.toString(lNextPriority), lNextPriority));
            return;
        }
    }

    public void onMultiSelectSetPriority(ArrayList<Object> aIDs)
    {
        // Shows the shared priority picker for the given ids, and updates the local priority and
        // its text only when a value is chosen.
        TasksListActivity.onMultiSelectSetPriority(this, aIDs, new TasksListActivity.onSetTaskPriorityCompleted()
        {            
            public void onPriorityResult(TaskActivity.PriorityString cPriorityString)
            {
                if (cPriorityString != null)
                {
                    m_lPriority = cPriorityString.ID;
                    m_sPriority = cPriorityString.Name;
                    updatePriorityText();
                }
            }
        });
    }

    private void onMultiSelectSetPriority(ArrayList<Object> aIDs, TaskActivity.PriorityString cPriorityString)
    {
        // Applies a known priority with no callback, then updates the local priority and its text
        // immediately.
        TasksListActivity.onMultiSelectSetPriority(this, aIDs, cPriorityString, null);
        m_lPriority = cPriorityString.ID;
        m_sPriority = cPriorityString.Name;
        updatePriorityText();
    }

    private void updatePriorityText()
    {
        // Style 2 shows the priority name and style 1 the number. Any other style maps 1 to High,
        // 2 to Normal, and every other value, such as 0 or 3, to Low.
        long lPriorityType = Tasks.getPriorityStyle();
        if (lPriorityType == 2L)
        {
            m_textPriority.setText(m_sPriority);
            return;
        }
        else if (lPriorityType == 1L)
        {
            m_textPriority.setText(Long.toString(m_lPriority));
            return;
        }

        switch((int)m_lPriority)
        {
        case 1:
            m_textPriority.setText(R.string.High);
            break;
        case 2:
            m_textPriority.setText(R.string.Normal);
            break;
        default:
            m_textPriority.setText(R.string.Low);
            break;
        }
    }

    protected boolean isOpportunities()
    {
        // Returns false here, so the opportunity branches for theme, layout, note parsing, field
        // visibility and editor class are skipped unless this is overridden.
        return false;
    }

    /**
     * Empty here; loadRecord calls it with the parsed opportunity fields, which may be null.
     */
    protected void loadOpportunityFields(ClSqlDatabase.OpportunityFields fields)
    {

    }

    /**
     Make opportunity fields visible if applicable
     @param visible whether the record was loaded
     */
    protected void setVisibilityOpportunityFields(boolean visible)
    {

    }
}
