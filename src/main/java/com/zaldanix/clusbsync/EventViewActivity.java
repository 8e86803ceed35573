/*
 * Displays one calendar event read-only, filling labels, location, alarm, category, link and
 * attachment sections from an internal occurrence row and, for type 2 rows, from the matching
 * event row. The record is identified by two IDs, an occurrence ID and an event ID. onCreate
 * derives them from the launching URI, and loadRecord(long), onActivityResult, onComplete and
 * onNextPreviousFoundID keep them in step. onResume rebuilds the next/previous cursor and then
 * calls loadRecord, whose alarm check sets m_bIsAlarmed; onResume then closes or keeps an
 * alarm-launched screen based on that flag. Snooze and dismiss controls, the snooze spinner or
 * chooser, and the custom snooze dialog share the snooze fields. Completion toggles flow from the
 * checkbox through onComplete and back into loadRecord.
 */
package com.zaldanix.clusbsync;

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

import com.zaldanix.clusbsync.database.ActivityTypes;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.Tasks;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Implements the event menu bar callback, but onEventMenu handles none of its items, so menu
 * actions are served through onMenuItem instead.
 */
public class EventViewActivity extends BaseViewActivity implements EventMenuHelper.EventMenuBar  {
private static final String TAG = "EventViewActivity";

/**
 * Boolean intent extra read in initializeView; when true and the screen is not a tablet
 * sub-screen, the title bar is passed to TitleBarHelper.modifyTitleBar.
 */
public static final String EXTRA_HOME_BUTTON = "extraHomeButton";

/**
 * Long extra written by onCreateShortcut for view and edit shortcuts. A non-zero value tells
 * onCreate that the URI's last segment is an event ID rather than an occurrence ID, and the
 * occurrence is then found by this display day.
 */
public static final String EXTRA_SHORTCUT_DISPLAYDAY = "extraShortcutDisplayDay";

/**
 * ID of the internal occurrence row that loadRecord queries first; the event ID in m_lRecordID is
 * derived from it or paired with it, so code that changes one must change the other.
 */
private long m_lInternalRecordID = 0;
/**
 * Set by loadRecord when the event has a non-blank repeat rule or a non-zero cancel date; onDelete
 * uses it to choose the recurring delete confirmation.
 */
private boolean m_bRecurring = false;
/**
 * Start time of the loaded occurrence from the internal row; passed to the recurring delete,
 * returned by getEventDate and used by onJumpTo when no display day is known.
 */
private long m_lOriginalStartDate = 0;

private ScrollView m_scrollFields = null;
private TextView m_textSubject = null;
private TextView m_textStartEndTime = null;
private TextView m_textStartEndTime2 = null;
private TextView m_textPrivate = null;
private TextView m_textLocation = null;
private TextView m_textLocationLines = null;
private TextView m_textLocationLines2 = null;
private TextView m_textRepeatrule = null;
private TextView m_textAlarm = null;
private TextView m_textNote = null;
private TextView m_textBusyStatus = null;
private TextView m_textAlarmtone = null;
private Button m_buttonDismissAlarm = null;
private Button m_buttonSnoozeAlarm = null;
private LinearLayout m_layoutButtons = null;
private LinearLayout m_layoutSnoozeTimeNewInterface = null;
private CheckBox m_checkCompleted = null;
/**
 * Stored completion state; comparing it with the checkbox tells a user toggle apart from a
 * setChecked that only restores the same value.
 */
private boolean m_bCompleted = false;
/**
 * Set by showDismissButton to whether the snooze/dismiss row is shown; onResume closes an
 * alarm-launched screen when it is false, and isAdvertisingOn reads it.
 */
private boolean m_bIsAlarmed = false;
/**
 * Snooze length stored on the loaded record; showDismissButton and getCurrentSnoozeTime fall back
 * to it, and a value of 0 or less defers to the snoozeTime preference.
 */
private long m_lLastSnooze = 0;
/**
 * Snooze choice in force before the latest selection, kept so a cancelled custom dialog can put it
 * back; -1 means no choice was made yet.
 */
protected long m_lLastSnoozeMilliseconds = -1;
/**
 * Currently chosen snooze length in milliseconds; -1 means nothing chosen, and -2 marks the custom
 * entry while its dialog is still open.
 */
protected long m_lSnoozeMilliseconds = -1;
protected Spinner m_spinnerSnooze = null;
/**
 * Display day of the occurrence, taken from the internal row or from the shortcut extra in
 * onCreate; 0 when unknown.
 */
protected long m_lDisplayDay = 0;
/**
 * Filled by loadRecord from a type 2 event row and read by the map, thumbnail and location copy
 * handlers.
 */
protected LocationPickerDialog.LocationInfo m_cLocation = new LocationPickerDialog.LocationInfo();
protected boolean m_bIsPrivate = false;
/**
 * Becomes true once an edit returns through onActivityResult and is saved across recreation, so
 * isLaunchedAsAlarm stops treating later resumes as an alarm launch.
 */
protected boolean m_bEditedRecord = false;

/**
 * Dialog ID that onCreateDialog builds and onPrepareDialog prefills for choosing a custom snooze
 * length.
 */
public static final int DIALOG_CUSTOM_SNOOZE = 1;

	/**
	 * Sets the theme class, context menu and window feature, builds the views, then resolves both
	 * IDs from the launching intent for view and main actions.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			m_cThemeClass = EventsListActivity.class;
			super.onCreate(savedInstanceState);
			
    		final Intent intent = getIntent();
    		
			m_iContextMenuID = R.menu.event_view_context;
			
	        // Window features have to be requested before content is set, and initializeView below
	        // calls setContentView, so this call must stay ahead of it.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        
	        initializeView();
	        
			// For view or main launches the URI's last path segment carries an ID; for other
			// actions the IDs come from restored state or a later loadRecord(long) call.
			if (intent.getAction().equalsIgnoreCase(Intent.ACTION_VIEW) == true || intent.getAction().equalsIgnoreCase(Intent.ACTION_MAIN)) {
				// Launched by home screen shortcut so we only get the LocalID
				m_uri 				= getIntent().getData();
				m_lInternalRecordID = Long.parseLong(m_uri.getLastPathSegment());
				m_lDisplayDay 		= getIntent().getLongExtra(EXTRA_SHORTCUT_DISPLAYDAY, 0);
				// Without the display-day extra the segment is taken as an occurrence ID, and the
				// event ID is looked up from it when the database is open.
				if (m_lDisplayDay == 0) {
					// We must either be old shortcut or going from extra, so we need to get the EventID
					if (App.DB != null)
						m_lRecordID = App.DB.getEventIdFromInternalEventId(m_lInternalRecordID);
				} else {
					// Extra for the shortcut so these are actually EventID and DisplayDay
					m_lRecordID = m_lInternalRecordID;
					// With the extra present the segment is an event ID, so both values swap
					// roles: the event ID is kept and the occurrence of that event on the given
					// display day is looked up.
					m_lInternalRecordID = App.DB.getInternalEventIDFromDisplayDay(m_lRecordID, m_lDisplayDay, true, true);
				}
			}
			
		} catch(Exception err) {
			// Failures are logged and swallowed, so the activity still starts with whatever IDs
			// were set before the error.
			Log.e(TAG, "onCreate()", err);
		}
	}

	/**
	 * Binds every view and listener. On a tablet sub-screen the layout, title bar and menu bar are
	 * skipped and the intent extras are ignored, and views are found in the content already
	 * present.
	 */
	@Override
	protected void initializeView() {
		super.initializeView();
		
		Log.d(TAG, "initializeView()");
		Intent intent = getIntent();
		// Clearing the intent means a sub-screen never reads the home-button extra.
		if (isTabletSubScreen())
			intent = null;
		
		boolean bHomeButton = false;
		if (intent != null)
			bHomeButton	= intent.getBooleanExtra(EXTRA_HOME_BUTTON, false);

		if (isTabletSubScreen() == false) {
			Log.d(TAG, "initializeView() 2");
			setContentView(R.layout.event_view);
			Log.d(TAG, "initializeView() 2.5");
			TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 14);
			Log.d(TAG, "initializeView() 2.75");
			if (bHomeButton == true) {
				TitleBarHelper.modifyTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), 1, 3, 0);
			}
			Log.d(TAG, "initializeView() 2.85");
			EventMenuHelper.addMenuBar(this, null, 0, this, (LinearLayout)findViewById(R.id.LinearLayoutMenuBar));
			Log.d(TAG, "initializeView() 2.95");
		}
		Log.d(TAG, "initializeView() 3");
		
		m_scrollFields		 	= (ScrollView)findViewById(R.id.ScrollViewFields);
		m_textSubject 			= (TextView)findViewById(R.id.TextViewSubject);
		m_textStartEndTime 		= (TextView)findViewById(R.id.TextViewStartEndTime);
		m_textStartEndTime2 	= (TextView)findViewById(R.id.TextViewStartEndTime2);
		m_textPrivate 			= (TextView)findViewById(R.id.TextViewPrivate);
		m_textLocation 			= (TextView)findViewById(R.id.TextViewLocation);
		m_textLocationLines		= (TextView)findViewById(R.id.TextViewLocationLines);
		m_textLocationLines2	= (TextView)findViewById(R.id.TextViewLocationLines2);
		m_textRepeatrule		= (TextView)findViewById(R.id.TextViewRepeatrule);
		m_textAlarm				= (TextView)findViewById(R.id.TextViewAlarm);
		m_textNote				= (TextView)findViewById(R.id.TextViewNote);
		m_textBusyStatus		= (TextView)findViewById(R.id.TextViewBusyStatus);
		m_textAlarmtone			= (TextView)findViewById(R.id.TextViewAlarmtone);
		m_buttonDismissAlarm 	= (Button)findViewById(R.id.ButtonDismissAlarm);
		m_buttonSnoozeAlarm 	= (Button)findViewById(R.id.ButtonSnoozeAlarm);
		m_layoutButtons 		= (LinearLayout)findViewById(R.id.LinearLayoutButtons);

		// The newer interface uses a second button row: the button fields are rebound to it, the
		// old row is hidden, and a tap on the row itself opens the snooze-length chooser.
		if (App.useInterfaceV4OrHigher(getContext()) == true) {
			m_buttonDismissAlarm 	= (Button)findViewById(R.id.ButtonDismissAlarmNewInterface);
			m_buttonSnoozeAlarm 	= (Button)findViewById(R.id.ButtonSnoozeAlarmNewInterface);
			m_layoutButtons			= (LinearLayout)findViewById(R.id.LinearLayoutButtonsNewInterface);
			m_layoutSnoozeTimeNewInterface = (LinearLayout)findViewById(R.id.LinearLayoutButtonsNewInterface);
			findViewById(R.id.LinearLayoutButtons).setVisibility(View.GONE);
			findViewById(R.id.LinearLayoutButtonsNewInterface).setVisibility(View.VISIBLE);
			m_layoutButtons.setBackgroundColor(App.Colors.ColorDayHeaderBackground);
			
			m_layoutSnoozeTimeNewInterface.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					onSnoozeTimeNewInterfaceClick();
				}
			});
		}
		Log.d(TAG, "initializeView() 4");
		
		// The noteLinks preference, default 7, is passed to noteLinksToLinkify for the note view;
		// loadRecord repeats this after each setText because new text replaces the linked text.
		noteLinksToLinkify(m_textNote, (int)App.getPrefLong("noteLinks", 7));
		
		m_checkCompleted = (CheckBox)findViewById(R.id.CheckBoxCompleted);
		// Every check change, including setChecked from loadRecord and the menu toggle, goes to
		// onComplete, which ignores a change that already matches m_bCompleted.
		m_checkCompleted.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	onComplete();
		    }
		});
		// Tapping the status label flips the checkbox, which drives the same completion path as
		// tapping the box.
		findViewById(R.id.TextViewStatus).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				m_checkCompleted.setChecked(!m_checkCompleted.isChecked());
			}
		});
		
		initializeCategories(R.id.LinearLayoutCategoryList, 0, true);
		// Dismiss and snooze end with finish, which only schedules the close, so the loadRecord
		// after them still runs on the current screen.
		m_buttonDismissAlarm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onDismissAlarm();
				loadRecord();
			}
		});
		
		m_buttonSnoozeAlarm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onSnoozeAlarm();
				loadRecord();
			}
		});
		// A long press offers the snooze list in a dialog instead of using the current selection;
		// returning true marks the press as handled.
		m_buttonSnoozeAlarm.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View view) {
				onSnoozeAlarmPrompt();
				return true;
			}
		});
		
		// Only bring up the map if user clicks on the location layout or compass image
		View.OnClickListener ocl = new View.OnClickListener() {
			// Opens the map with the location name, or with the composed address text when the
			// name is empty, plus the stored coordinates.
			public void onClick(View v) {
				App.launchMap(getContext(), (m_cLocation.Name != null && m_cLocation.Name.length() > 0) ? m_cLocation.Name : m_cLocation.getLocationText(true), 
						m_cLocation.Latitude, m_cLocation.Longitude);
			}
		};
		
		// Tapping the extra address lines copies the location instead of opening the map.
		View.OnClickListener oclLines = new View.OnClickListener() {
			public void onClick(View v) {
				onClickLocationLines();
			}
		};
		
		// Long presses on the location copy it to the clipboard; the handler returns true so the
		// press counts as handled.
		View.OnLongClickListener olcl = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				return onLongClickLocation();
			} 
		};
	
			// The location row and its compass image share the same map and copy handlers.
			findViewById(R.id.LinearLayoutLocation).setOnClickListener(ocl);
			findViewById(R.id.ImageViewLocation).setOnClickListener(ocl);
			findViewById(R.id.LinearLayoutLocation).setOnLongClickListener(olcl);
			findViewById(R.id.ImageViewLocation).setOnLongClickListener(olcl);
			findViewById(R.id.linearLayoutLocationLines).setOnClickListener(oclLines);

		// Long-pressing the note section copies the note through onCopyNote.
		findViewById(R.id.LinearLayoutNote).setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				return onLongClickNotes();
			}
		});
		
		
	Log.d(TAG, "initializeView() 5");
		// Context menus are registered for the link, attachment and location sections, with the
		// linking section named as the context view.
		initContextMenu();
		m_iContextViewID = R.id.LinearLayoutLinking;
		registerForContextMenu(findViewById(R.id.LinearLayoutLinking));
		registerForContextMenu(findViewById(R.id.LinearLayoutAttachments));
		registerForContextMenu(findViewById(R.id.LinearLayoutLocation));
		
		//Honeycomb and newer have their own version of copy and paste, so we do not need these context menus to 
		//handle copy and past on the notes
		if (App.GetSdkVersion() < 11	)
			registerForContextMenu(m_textNote);
		
		// The note is made selectable on every SDK level; the pre-11 context menu registered above
		// is added to this, not used in place of it.
		setTextViewSelectable(m_textNote, true);
		
		m_scrollFields.smoothScrollTo(0, 0);		
		
        initializeLinking(R.id.LinearLayoutLinkingList, 0, true);
        
     	m_spinnerSnooze      = (Spinner)findViewById(R.id.SpinnerSnoozeTime);
    	Utility.fillSpinner(m_spinnerSnooze, getContext(), AlarmOptionsActivity.getSnoozeOptions(getContext()), false, R.layout.spinner_white_text);  // we want white text for the big dark background
    	// On each selection the previous choice moves to m_lLastSnoozeMilliseconds before the new
    	// one is stored, which lets a cancelled custom dialog restore it.
    	m_spinnerSnooze.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    	    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    	    	changeAppearance((Spinner)findViewById(R.id.SpinnerSnoozeTime));
    	    	m_lLastSnoozeMilliseconds = m_lSnoozeMilliseconds;
    	    	// Item IDs are snooze lengths in milliseconds, with -2 for the custom entry.
    	    	long currentTime = ((Utility.SpinnerItem)m_spinnerSnooze.getItemAtPosition(position)).m_lId;
    	        // -2 is the custom entry. It is stored like any other value until the custom
    	        // dialog's dismiss listener replaces it.
    	        if (currentTime == -2) // custom snooze time
    	        	showDialog(DIALOG_CUSTOM_SNOOZE);
    	        	
    			// showDialog returns before the dialog closes, so -2 is stored here first and the
    			// dismiss listener in onCreateDialog replaces it afterwards.
    			m_lSnoozeMilliseconds  = currentTime;	
    		}

    	    public void onNothingSelected(AdapterView<?> arg0) {}
    	});
    	
        // The thumbnail opens a full image only when the alternate map file name is set and that
        // file exists under the location pictures folder.
        findViewById(R.id.imageViewLocationThumbnail).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_cLocation.MapFileOther != null && m_cLocation.MapFileOther.length() > 0) {
					if (Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + m_cLocation.MapFileOther) == true) {
						showImageDialog(App.getStorageLocationLocationPictures(getContext()) + m_cLocation.MapFileOther);
					}
				}
			}
		});
		
    	// Display size is loaded before changeAppearance and the font and theme updates, which
    	// walk the whole layout after every view above is bound; the title and snooze-units IDs
    	// are passed in a separate list.
    	m_iDisplaySizeID = DejaLink.loadDisplaySize(EventViewActivity.this);
    	changeAppearance((LinearLayout)findViewById(R.id.LinearLayoutMainParent), new int[] {R.id.LinearLayoutTitle, R.id.textViewSnoozeTimeUnits});
    	updateAllFonts((LinearLayout)this.findViewById(R.id.LinearLayoutMain));
    	updateCardTheme((LinearLayout)findViewById(R.id.LinearLayoutMain), m_iThemeID);
    	updateNoteFontSize(m_textNote);
    	        
        // Swipes map to previous and next record navigation through the base class cursor.
        m_gestureDetector = new GestureDetector(getContext(), new GenericGestureListener(getContext(), new GenericGestureListener.GestureListener() {
			@Override
			public void onPrevious() {
				onPreviousRecord();
			}

			@Override
			public void onNext() {
				onNextRecord();
				
			}
		}));
        ((AttachmentListControl)findViewById(R.id.attachmentListControl)).setThemeID(m_iThemeID);
        
        Log.d(TAG, "initializeView() 6");
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * The cursor is built before loadRecord, and loadRecord must run before the alarm checks
	 * because it sets m_bIsAlarmed through showDismissButton.
	 */
	@Override
	protected void onResume() {
		try {
			super.onResume();

			setupNextPreviousCursor();
			
			loadRecord();
			
			final Intent intent = getIntent();
			
			if (isLaunchedAsAlarm() == true)
				Log.d(TAG, "Activity opening due to alarm notification being tapped");

			// It's possible the user marked the event as "not alarmed", if so, close
			if (App.DB != null && intent != null && isLaunchedAsAlarm() == true && m_bIsAlarmed == false) {
				// An alarm-launched screen whose alarm is not due is closed unless notifications
				// use the 4.1 style; in both cases the held notification is removed.
				Log.d(TAG, "Closing activity, screen triggered by alarm but is no longer alarmed");
				if (AlarmBroadcast.isNotification41Style(getContext()) == false)
					finish();
				
				// Alarm ID 0 is passed on when the alarm database is not open.
				long	lAlarmID			= 0;
				if (App.AlarmDB != null)
					lAlarmID				= App.AlarmDB.getAlarmIDByInternalEventID(m_lInternalRecordID);
				
				EventAlarm.dismissNotificationMgr(getContext(), lAlarmID); // Remove the alarm notification if they launched it from the view screen
			}
			
			// When launched as alarm, schedule the next alarm
			if (App.AlarmDB != null && intent != null && isLaunchedAsAlarm() == true)
				App.AlarmDB.setNextAlarm(System.currentTimeMillis());
			
		} catch (Exception err) {
			// Errors are logged and not rethrown, so the screen stays open.
			Log.e(TAG, "onResume()", err);
		}
	}

	/**
	 * Restores both IDs and the edited flag saved below; onResume runs after this and reloads the
	 * record with them.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);	
		if (inState != null) {
			m_lInternalRecordID = inState.getLong("InternalRecordID");
			m_lRecordID = inState.getLong("RecordID");
			m_bEditedRecord = inState.getBoolean("m_bEditedRecord");
		}
	}

	/**
	 * Keys must match the ones read in onRestoreInstanceState.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			outState.putLong("InternalRecordID", m_lInternalRecordID);
			outState.putLong("RecordID", m_lRecordID);
			outState.putBoolean("m_bEditedRecord", m_bEditedRecord);
		}
	}

	/**
	 * Takes an occurrence ID, derives its event ID when the database is open, then reloads;
	 * without a database the previous event ID stays in place.
	 */
	@Override
	public boolean loadRecord(long lRecordID) {
		m_lInternalRecordID = lRecordID;
		if (App.DB != null)
			m_lRecordID = App.DB.getEventIdFromInternalEventId(m_lInternalRecordID);
		return loadRecord();
	}
	
	/**
	 * Reads the occurrence row, plus the event row for type 2, into locals and fields, fills the
	 * views, then sets the time zone lines and section visibility; returns true when the record or
	 * the privacy dialog is shown.
	 */
	@Override
	protected boolean loadRecord() {

	    ClxSimpleDateFormat df                	= ClxSimpleDateFormat.getDateFormat(getContext());
	    ClxSimpleDateFormat timeFormat        	= ClxSimpleDateFormat.getTimeFormat(getContext());
        TimeZone			tzDefault	        = TimeZone.getDefault();
		// Locals start at empty defaults so that, if nothing loads or an exception interrupts, the
		// display code after the try still runs with zero times and the device zone.
		long				lStartDate 			= 0;
		long				lEndDate 			= 0;
		boolean				bIsPrivateLocked	= false;
		int					iAllday				= 0;
		boolean				usePhoneLocalTime	= false;
		String				sTimeZone			= null;
		String				sSubject       		= null;
		String				sCategory       	= null;
        Cursor     			dsInternal			= null;
        Cursor     			dsEvent				= null;
        String     			sRepeatrule    		= null;
        RecurringHelper		cRecurringHelper	= null;
        String     			sNote			    = null;
        int					iAlarm				= 0;
        int					iPrivate			= 0;
        int					iBusyStatus			= 0;
        String				sAlarmTone			= null;
        String				sLinkIDs			= null;
        String				sLinkNames			= null;
        String				mapFile				= null;
        String				mapFileOther		= null;
        boolean				bMoveToFirst		= false;
        boolean				bIsVisible			= false;
        
		try {
			Log.d(TAG, "loadRecord() ID = " + m_lRecordID + ", InternalID = " + m_lInternalRecordID);
			m_bRecurring = false;
	        // The internal row is read first; its column 10 gives the record type, which decides
	        // where the fields come from.
	        dsInternal = App.DB.getInternalEvent(m_lInternalRecordID, true);
	        
	        int iType = 0;
	        if (dsInternal != null) {
	    		if (dsInternal.moveToFirst() == true)
	    			iType = dsInternal.getInt(10);
	        }
	        
			// Type 2 needs a known event ID. Any other type, including 0 when no internal row was
			// found, continues with only the internal row.
			if ((m_lRecordID > 0 || iType != 2) && App.DB != null) {
				
				// We may be displaying an extra record
				findViewById(R.id.TextViewNoEvent).setVisibility(View.GONE);
				
				if (iType == 2) {
					dsEvent = App.DB.getEvent(m_lRecordID);
					
					if (dsEvent != null) {
						bMoveToFirst = dsEvent.moveToFirst();
						if (bMoveToFirst == true) {
							// Column 24 is the private flag; a private event without a valid
							// privacy password is locked, and none of its fields are read.
							if (dsEvent.getLong(24) == 1 && DejaLink.isPrivacyPasswordValid(true) == false)
								bIsPrivateLocked = true;
						}
						
			    		if (bMoveToFirst == true && bIsPrivateLocked == false) {
							sSubject       		= dsEvent.getString(1);
							sNote          		= dsEvent.getString(17);
							sCategory      		= dsEvent.getString(21);			// The Multi-Category field if present
							if (sCategory == null || sCategory.length() == 0)
								sCategory	   		= dsEvent.getString(2);
							iAllday				= dsEvent.getInt(5); 
							long lCancelDate	= dsEvent.getLong(16);
							iAlarm				= dsEvent.getInt(6);
							
							// Create a RecurringHelper object
							sRepeatrule 	= dsEvent.getString(11);
							if (sRepeatrule != null)
								sRepeatrule = sRepeatrule.trim();
							// A non-blank rule or a non-zero cancel date marks the event
							// recurring; a blank rule with a cancel date still builds a helper,
							// from an empty rule and the column 3 value.
							if ((sRepeatrule != null && sRepeatrule.equals("") == false) || lCancelDate != 0) {
								cRecurringHelper = new RecurringHelper(sRepeatrule, dsEvent.getLong(3), null, null);
								cRecurringHelper.m_bAllday = iAllday == 1;
								m_bRecurring = true;
							}
				        	
							iPrivate   = dsEvent.getInt(24);
							sLinkIDs   = dsEvent.getString(22);
							sLinkNames = dsEvent.getString(23);
							
							m_lLastSnooze = dsEvent.getLong(32);

							sTimeZone = dsEvent.getString(14);
							long lCompleted	= dsEvent.getLong(36);
							m_bCompleted = lCompleted == 1;

							iBusyStatus = dsEvent.getInt(37);
							sAlarmTone = dsEvent.getString(41);
							
							// Column 54 decides phone-local display only when the
							// home-time-zone-only setting is on: values 1 and 3 use phone time,
							// others show the event's zone. Otherwise the global setting applies
							// to every event.
							int timeZoneType = dsEvent.getInt(54);
							if (App.usePhoneLocalTimeHomeTZOnly() == true)
								usePhoneLocalTime = timeZoneType == 1 || timeZoneType == 3;
							else
								usePhoneLocalTime = App.usePhoneLocalTime();
							
							m_bIsPrivate = iPrivate == 1;
							// Column 40 is latitude and column 39 is longitude, in that order.
							m_cLocation.Latitude = dsEvent.getDouble(40);
							m_cLocation.Longitude = dsEvent.getDouble(39);
							m_cLocation.Name = dsEvent.getString(18);   //Location
							
							m_cLocation.Company = dsEvent.getString(43);
							m_cLocation.Street = dsEvent.getString(44);
							m_cLocation.City = dsEvent.getString(45);
							m_cLocation.State = dsEvent.getString(46);
							m_cLocation.Zip = dsEvent.getString(47);
							m_cLocation.Country = dsEvent.getString(48);
							
							m_cLocation.MapType = dsEvent.getInt(49);
							m_cLocation.MapFile = dsEvent.getString(50);
							m_cLocation.MapFileOther = dsEvent.getString(51);
							// Local copies of the map file names are used by the image loading
							// below.
							mapFile = dsEvent.getString(50);  //MapFile
							mapFileOther = dsEvent.getString(51);  //MapFileOther
							
							//Show activity and values if need be
							if (App.isActivityTypeSupported() == true) {
								// When activity types are supported, the subject is rebuilt with
								// the activity values from columns 55 and 56.
								sSubject				= ActivityTypes.Instance.combineType(sSubject, dsEvent.getLong(56), dsEvent.getString(55), ActivityTypes.FormatType.FullWithParenthesis);
							}
			    		}
					}
				} else if (iType == 10000 || iType == 10001 || iType == 10002) {
					if (dsInternal != null) {
						bMoveToFirst = dsInternal.moveToFirst();
						if (dsInternal.getLong(16) == 1 && DejaLink.isPrivacyPasswordValid(true) == false)
							bIsPrivateLocked = true;
						
			    		if (bMoveToFirst == true && bIsPrivateLocked == false) {
							sSubject       		= dsInternal.getString(12);
							sCategory      		= dsInternal.getString(18);			// The Multi-Category field if present
							if (sCategory == null || sCategory.length() == 0)
								sCategory	   		= dsInternal.getString(13);
							iAllday				= dsInternal.getInt(6);
							iAlarm				= -1;
							sRepeatrule    		= dsInternal.getString(15);
							if (sRepeatrule != null)
								sRepeatrule = sRepeatrule.trim();
							
							iPrivate   = dsInternal.getInt(16);
							sLinkIDs   = dsInternal.getString(20);
							sLinkNames = dsInternal.getString(17);
							
							m_lLastSnooze = dsInternal.getLong(22);
							m_bCompleted = dsInternal.getLong(19) == 1;
							iBusyStatus = dsInternal.getInt(21);
							sAlarmTone = dsInternal.getString(24);
			    		}
					}
					// The title bar edit control is hidden for these types.
					TitleBarHelper.showTitleBarEdit(getContext(), (LinearLayout)findViewById(R.id.LinearLayoutTitle), false);
				}
				
				// Cleared before addCategories so that a load that shows nothing leaves the
				// category section hidden at the end.
				m_sCategories = null;
				if (bMoveToFirst == true && bIsPrivateLocked == false) {
		    		m_textSubject.setText(sSubject);
		    		m_textNote.setText(sNote);
		    		noteLinksToLinkify(m_textNote, (int)App.getPrefLong("noteLinks", 7));
			        addCategories(sCategory);

		           if (cRecurringHelper != null)
		        	   m_textRepeatrule.setText(cRecurringHelper.getDisplayText(getContext(), ", "));
		           else
		        	   m_textRepeatrule.setText("");
	    		
			        if (App.useInterfaceV4OrHigher(getContext()) == true) { 
			        	fillCategoryLineView((CategoryLineView)findViewById(R.id.categoryLineViewTitle), sCategory);
			        	findViewById(R.id.categoryLineViewTitle).setVisibility(View.VISIBLE);
			        }
			        
			        // The private label shows the field name in the card theme and the Yes string
			        // otherwise.
			        if (iPrivate == 1) {
			        	if (useCardTheme() == true)
			        		m_textPrivate.setText(getContext().getString(R.string.field_private));
			        	else
			        		m_textPrivate.setText(getContext().getString(R.string.Yes));
			        } else
			        	m_textPrivate.setText("");
			        
			        addLinks(sLinkIDs, sLinkNames, "");
			        
			        m_checkCompleted.setChecked(m_bCompleted);
			        
			        if (m_bCompleted == true)
			        	((TextView)findViewById(R.id.TextViewStatus)).setText(getString(R.string.task_completed));
			        else
			        	((TextView)findViewById(R.id.TextViewStatus)).setText(getString(R.string.not_complete));
			        
			        // Unknown status codes give null, so the label keeps its previous text.
			        String sBusyStatus = getBusyStatusString(getContext(), iBusyStatus);
			        if (sBusyStatus != null && sBusyStatus.length() > 0)
			        	m_textBusyStatus.setText(sBusyStatus);

			        // A tone is shown only when one is stored and the record is not an iAlarm -1
			        // type; the visibility set here is overridden just below.
			        if (sAlarmTone != null && sAlarmTone.length() > 0 && iAlarm != -1) {
			        	Uri uri = Uri.parse(sAlarmTone);
			        	m_textAlarmtone.setText(getAlarmText(uri));
			    		findViewById(R.id.TextViewAlarmtone).setVisibility(View.VISIBLE);
			        } else {
			    		findViewById(R.id.TextViewAlarmtone).setVisibility(View.GONE);
			        }
			        
					// The alarm tone is always hidden
					findViewById(R.id.TextViewAlarmtone).setVisibility(View.GONE);
					
					// The name is split over up to three labels by setLocation. With no name and
					// both coordinates non-zero, the coordinate text is shown instead.
					setLocation(m_cLocation.Name);
					if ((m_cLocation.Name == null || m_cLocation.Name.length() == 0) && (m_cLocation.Latitude != 0 && m_cLocation.Longitude != 0))
						 setLocation(m_cLocation.getLatLongString());
					
					 // Load the map image if necessary
			    	ImageView ivMap = (ImageView)findViewById(R.id.ImageViewLocationMap);
			    	// The map image is decoded only when its file exists under the location
			    	// pictures folder.
			    	if (Utility.isNullOrEmpty(mapFile) == false && ivMap != null
			    			&& Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + mapFile) == true)
			    		ivMap.setImageBitmap(BitmapFactory.decodeFile(App.getStorageLocationLocationPictures(getContext()) + mapFile));
			    	
					 // Load the thumbnail image
			    	ImageView ivThumbnail = (ImageView)findViewById(R.id.imageViewLocationThumbnail);
			    	int iVisibility;
			    	// The thumbnail's visibility follows whether its file exists, matching the
			    	// check in its click handler.
			    	if (Utility.isNullOrEmpty(mapFileOther) == false && ivThumbnail != null
			    			&& Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + mapFileOther) == true) {
			    		ivThumbnail.setImageBitmap(BitmapFactory.decodeFile(App.getStorageLocationLocationPictures(getContext()) + mapFileOther));
			    		iVisibility = View.VISIBLE;
			    	} else
			    		iVisibility = View.GONE;
			    	ivThumbnail.setVisibility(iVisibility);
			    	
			    	// Marks that fields were filled; the visibility calls after the try key off
			    	// this flag.
			    	bIsVisible = true;
				}
	        
		        // Alarm and date fields always come from the internal row, which is moved to its
		        // first row again here.
		        if (dsInternal != null && bMoveToFirst == true && bIsPrivateLocked == false && dsInternal.moveToFirst() == true) {
		        	boolean bLaunchedAsAlarm = isLaunchedAsAlarm();
		        	
		        	// It is possible that the internal record has a different alarm time than the external, so we must
		        	//  always use the internal record to query the alarm time
		        	long lAlarm = dsInternal.getLong(7); 
		        	
		        	// If the alarm is more than 5 minutes in the future, don't show snooze/dismiss
		        	long lFiveMinutesInFuture = System.currentTimeMillis() + (5 * 60000);
		        	// Example: launched as alarm with the alarm set 10 minutes ahead, the launch
		        	// flag is dropped and the buttons stay hidden, while 3 minutes ahead they
		        	// show. A due alarm, at or before now, shows them even without the flag.
		        	if (lAlarm > lFiveMinutesInFuture) {
		        		Log.d(TAG, "Alarm time more than 5 minutes into the future, not showing snooze/dismiss");
		        		bLaunchedAsAlarm = false;
		        	}
		        	
		        	if ((lAlarm > 0 && lAlarm <= System.currentTimeMillis()) || bLaunchedAsAlarm == true)
		        		showDismissButton(true);
		        	else
		        		showDismissButton(false);

			        // Alarm text joins the formatted date and time into the alarm_at string; a
			        // zero alarm time clears the label.
			        long lAlarmTime = dsInternal.getLong(7);
		        	if (lAlarmTime != 0) {
			            String sAlarm =
			            		df.format(lAlarmTime) + " " + timeFormat.format(lAlarmTime);
			            	
			            sAlarm = Utility.getString(getString(R.string.alarm_at), sAlarm);
		        		m_textAlarm.setText(sAlarm);
		        	} else {
		        		m_textAlarm.setText("");
		        	}
		        	
			      // Columns 4 and 5 give the start and end used by the date lines below; both stay
			      // 0 when the row could not be read.
			      lStartDate = dsInternal.getLong(4);
			      lEndDate   = dsInternal.getLong(5);
			      m_lOriginalStartDate = lStartDate;
			      m_lDisplayDay	= dsInternal.getLong(2);
			      
				  AttachmentListControl control = (AttachmentListControl)findViewById(R.id.attachmentListControl);
				  control.clearAttachments();
				  // Attachments are queried with the value 2 and the event ID, and the section is
				  // shown only when at least one exists.
				  control.addAttachments(App.DB.getAttachmentInfos(2, m_lRecordID));
				  if (control.getAttachments().size() == 0)
					  findViewById(R.id.LinearLayoutAttachments).setVisibility(View.GONE);
				  else
					  findViewById(R.id.LinearLayoutAttachments).setVisibility(View.VISIBLE);
				  
				  BaseActivity.updateAllFonts(control);
		        }
			}
		} catch (Exception err) {
			// Errors are logged and not rethrown, so the cursor closing below still runs and
			// display continues with whatever was filled.
			Log.e(TAG, "loadRecord()", err);
		}
		
		// Close the cursors
		if (dsEvent != null)
			dsEvent.close();
		dsEvent = null;

        if (dsInternal != null)
        	dsInternal.close();
        dsInternal = null;

        // Time to display start/end date
        TimeZone tzTimeZone;
		// Without a stored zone name the device zone is used, and isTimeZoneSame then reports a
		// match, so only one line is shown.
		if (sTimeZone != null)
			tzTimeZone = TimeZone.getTimeZone(sTimeZone);
		else
			tzTimeZone = TimeZone.getDefault();
        
		if (iAllday == 1)
			df.setTimeZone(TimeZone.getTimeZone("UTC"));

		// Two lines appear only when the event zone is shown rather than phone time, the event is
		// timed, and isTimeZoneSame finds that the zones give different times.
		boolean bTimeZoneSame = isTimeZoneSame(tzTimeZone, tzDefault, lStartDate);
		if (usePhoneLocalTime == false && iAllday == 0 && bTimeZoneSame == false) {
			// Time zone differs so we must show 2 lines, one with the mobile device's local timezone, the other with 
			//  the DB event time zone
			m_textStartEndTime.setText(getDateTimeString(getContext(), lStartDate, lEndDate, iAllday != 0, tzDefault));
			m_textStartEndTime2.setText(getDateTimeString(getContext(), lStartDate, lEndDate, iAllday != 0, tzTimeZone));

			// Make sure the time zone fields are now visible
			((TextView)findViewById(R.id.TextViewTimezone)).setText(tzDefault.getDisplayName(tzDefault.inDaylightTime(new Date(lStartDate)), TimeZone.LONG));
			((TextView)findViewById(R.id.TextViewTimezone2)).setText(tzTimeZone.getDisplayName(tzTimeZone.inDaylightTime(new Date(lStartDate)), TimeZone.LONG));
			m_textStartEndTime2.setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.TextViewTimezone2)).setVisibility(View.VISIBLE);
			
			if (iAllday == 0)
				((TextView)findViewById(R.id.TextViewTimezone)).setVisibility(View.VISIBLE);
			else
				((TextView)findViewById(R.id.TextViewTimezone)).setVisibility(View.GONE);
		} else {
			// Always show only 1 line
			if (usePhoneLocalTime == true) {
				// Phone-local mode formats in the device zone and hides the zone label; otherwise
				// the event's own zone is used and labelled.
				m_textStartEndTime.setText(getDateTimeString(getContext(), lStartDate, lEndDate, iAllday != 0, tzDefault));
				((TextView)findViewById(R.id.TextViewTimezone)).setText(tzDefault.getDisplayName(tzTimeZone.inDaylightTime(new Date(lStartDate)), TimeZone.LONG));
			}
			else {
				m_textStartEndTime.setText(getDateTimeString(getContext(), lStartDate, lEndDate, iAllday != 0, tzTimeZone));

				((TextView)findViewById(R.id.TextViewTimezone)).setText(tzTimeZone.getDisplayName(tzTimeZone.inDaylightTime(new Date(lStartDate)), TimeZone.LONG));
			}
			m_textStartEndTime2.setVisibility(View.GONE);
			((TextView)findViewById(R.id.TextViewTimezone2)).setVisibility(View.GONE);
			if (iAllday == 0)
					((TextView)findViewById(R.id.TextViewTimezone)).setVisibility(View.VISIBLE);
				else
					((TextView)findViewById(R.id.TextViewTimezone)).setVisibility(View.GONE);
			if (usePhoneLocalTime == true)
				findViewById(R.id.TextViewTimezone).setVisibility(View.GONE);
		}
        
		// Each section is passed true when nothing was loaded, and the busy-status row is hidden
		// outright in the newer interface.
		setVisibility(m_textSubject, R.id.LinearLayoutSubject, bIsVisible == false);
		setVisibility(m_textLocation, R.id.LinearLayoutLocation, bIsVisible == false);
		setVisibility(m_textLocationLines, R.id.TextViewLocationLines, bIsVisible == false);
		setVisibility(m_textLocationLines2, R.id.TextViewLocationLines2, bIsVisible == false);
		setVisibility(m_textAlarm, R.id.LinearLayoutAlarm, bIsVisible == false);
		setVisibility(m_textNote, R.id.LinearLayoutNote, bIsVisible == false);
		setVisibility(m_textRepeatrule, R.id.LinearLayoutRepeatrule, bIsVisible == false);
		setVisibility(m_textPrivate, R.id.LinearLayoutPrivate, bIsVisible == false);
		setVisibility((View)null, R.id.LinearLayoutCompleted, bIsVisible == false);
		setVisibility(m_textBusyStatus, R.id.LinearLayoutBusyStatus, bIsVisible == false);
		if (App.useInterfaceV4OrHigher(getContext()) == true)
			m_textBusyStatus.setVisibility(View.GONE);
		
		// Linking and category sections need both loaded fields and at least one entry.
		String sLinkingList = getLinkIds();
		
		// Make sure the record has entries in the Linking or Category section before showing them
		if (sLinkingList == null || sLinkingList.length() == 0 || bIsVisible == false)
			findViewById(R.id.LinearLayoutLinking).setVisibility(View.GONE);
		else
			findViewById(R.id.LinearLayoutLinking).setVisibility(View.VISIBLE);
		
		if (m_sCategories == null || m_sCategories.length() == 0 || bIsVisible == false)
			findViewById(R.id.LinearLayoutCategory).setVisibility(View.GONE);
		else
			findViewById(R.id.LinearLayoutCategory).setVisibility(View.VISIBLE);
		
		
		// Launches from search highlight the search text in the note, subject and location labels.
		if (m_bLaunchedFromSearch == true) {
			highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textNote);
			highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textSubject);
			highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textLocation);
			highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textLocationLines);
			highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textLocationLines2);
		}

		// A locked private record raises one of two unlock dialogs chosen by the privacyUnlockMode
		// preference, 0 picking the first. onPasswordVerified then reloads, while failure or
		// cancel closes the screen.
		if (bIsPrivateLocked == true) {
			// The event is private so we need the user to prove they are authorized to view the event
			long lUnlockMode = App.getPrefLong(getContext(), "privacyUnlockMode", -1);
			m_bShowPrivateDialog = true;
			if (lUnlockMode == 0)
				showDialog(5889002);
			else
				showDialog(5889014);
			// Setting this true makes the method report success and skips the hiding block below.
			bIsVisible  = true;
			showDismissButton(false);
		}
		
		// Nothing loaded: the alarm buttons and attachments are hidden.
		if (bIsVisible == false) {
			showDismissButton(false);
			findViewById(R.id.LinearLayoutAttachments).setVisibility(View.GONE);
		}
		
		if (m_lRecordID > 0 ) {
			Log.d(TAG, "loadRecord() " +  m_textSubject.getText());
		} else
			Log.d(TAG, "loadRecord() [new record]");
				
        
		return bIsVisible;
	}
	
	/**
	 * The base handler always runs first; its result is returned only for items not handled here.
	 */
	@Override
	protected boolean onMenuItem(int menuItemId) {
		boolean bHandled = super.onMenuItem(menuItemId);

		switch (menuItemId) {
		case R.id.item_menu_send_event:
			sendVCal(m_lRecordID);
			return true;
		case R.id.item_menu_complete:
			// Toggling the checkbox routes through onComplete, the same path as a tap.
			m_checkCompleted.setChecked(!m_bCompleted);
			return true;
		case R.id.item_menu_create_task_copy:
			createTaskCopy();
			return true;
		case R.id.item_menu_jumpto:
			onJumpTo();
			return true;
		}
		
		return bHandled;
	}
	
	/**
	 * Request code 1 is the edit screen started by onEdit. Result -10 closes this view; any other
	 * result that carries data replaces both IDs from autoid and _id and reloads.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);   
		
		if (requestCode == 1) {
			if ( resultCode == -10) {
				Log.d(TAG, "Closing activity since it was deleted on the view/edit screen");
				finish();
			} else {
				if (data != null) {
					m_lRecordID = data.getLongExtra("autoid", 0);
					m_lInternalRecordID = data.getLongExtra("_id", 0);
					// Marks the screen as edited so later resumes no longer act as an alarm
					// launch.
					m_bEditedRecord = true;
					loadRecord();
				}
			}
		} 
	}
	
	/**
	 * Opens the alarm database if needed and gives up when it is still unavailable. It then clears
	 * the next-alarm preferences and looks up the alarm by event ID first, then by occurrence ID.
	 */
	protected void onDismissAlarm() {
		long	lAlarmID = 0;
		
		if (App.AlarmDB == null)
			App.openAlarmDatabase(getContext());
		
		if (App.AlarmDB == null) {
			Log.d(TAG, "onDismissAlarm() - Alarm database not available, ignoring");
			return;
		}
		
		App.setPrefLong("alarmNextIDEvent", 0);
		App.setPrefLong("alarmNextTimeEvent", 0);
		if (m_lRecordID > 0)
			lAlarmID = App.AlarmDB.getEventAlarmId(m_lRecordID);
		if (lAlarmID == 0 && m_lInternalRecordID > 0)
			lAlarmID = App.AlarmDB.getInternalEventAlarmId(m_lInternalRecordID);
		// With no alarm found, every 4.1-style alarm notification is dismissed and only the
		// occurrence's alarmInstance is reset to 0; otherwise the alarm is dismissed normally.
		if (lAlarmID == 0) {
			Log.d(TAG, "Unable to find alarm id (EventID=" + m_lRecordID + ", InternalEventID=" + m_lInternalRecordID + ")");
			App.AlarmDB.logAlarmTable();
			AlarmBroadcast.dismissAllAlarmNotifications41(getContext());
		}
		
		Log.d(TAG, "onDismissAlarm() " + lAlarmID + " (RecordID= " + m_lRecordID + "), (InternalRecordID=" + m_lInternalRecordID + ")");
		if (lAlarmID == 0 && App.DB != null) {
			// Alarm not found, clear the alarm instance on the internal record
			ContentValues values = new ContentValues();
			values.put("alarmInstance", 0);
			App.DB.updateInternalEvent(m_lInternalRecordID, values);
		} else
			App.dismissEventAlarm(getContext(), lAlarmID, m_lRecordID, m_lInternalRecordID);
		
		Log.d(TAG, "Closing activity");
		finish(); // Close the view/edit activity
	}
	
	/**
	 * Snoozes for a fixed 3 minutes by writing the next alarm time preference directly, removes
	 * the held notification and reschedules; the alarm database is read only for the notification
	 * ID.
	 */
	protected void onSnoozeAlarmNoDB() {
		// Default to a 3 minute snooze without using the alarm database
		long	lAlarmID = 0;
		
		final Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MINUTE, 3);  // 3 minutes in the future
		long lTimeInMilliseconds = calendar.getTimeInMillis();
		App.setPrefLong(getContext(), "alarmNextTimeEvent", lTimeInMilliseconds);
		
		if (App.AlarmDB != null)
			lAlarmID = App.AlarmDB.getAlarmIDByInternalEventID(m_lInternalRecordID);
		
		// Make sure we dismiss the notification being held in the notification drawer
		EventAlarm.dismissNotificationMgr(getContext(), lAlarmID);
		ClSqlDatabase.setNextAlarmEvent(getContext());
	}
	
	/**
	 * Uses the snooze length resolved by getCurrentSnoozeTime.
	 */
	protected void onSnoozeAlarm() {
		onSnoozeAlarm(getCurrentSnoozeTime());
	}
	
	/**
	 * Same lookup as onDismissAlarm, but a missing alarm still reaches App.snoozeEventAlarm, with
	 * ID 0.
	 */
	protected void onSnoozeAlarm(long lSnoozeTime) {
		long	lAlarmID = 0;
		
		if (App.AlarmDB == null)
			App.openAlarmDatabase(getContext());
		
		if (App.AlarmDB == null) {
			Log.d(TAG, "onSnoozeAlarm() - Alarm database not available, ignoring");
			return;
		}

		App.setPrefLong("alarmNextIDEvent", 0);
		App.setPrefLong("alarmNextTimeEvent", 0);

		
		if (m_lRecordID > 0)
			lAlarmID = App.AlarmDB.getEventAlarmId(m_lRecordID);
		
		if (lAlarmID == 0 && m_lInternalRecordID > 0)
			lAlarmID = App.AlarmDB.getInternalEventAlarmId(m_lInternalRecordID);
		if (lAlarmID == 0) {
			Log.d(TAG, "Unable to find alarm id (EventID=" + m_lRecordID + ", InternalEventID=" + m_lInternalRecordID + ")");
			App.AlarmDB.logAlarmTable();
			AlarmBroadcast.dismissAllAlarmNotifications41(getContext());  // We seem to have lost a notification reference in the alarm database, dismiss all alarms on notification taskbar
		}
		
		Log.d(TAG, "onSnoozeAlarm() AlarmID=" + lAlarmID + " (EventID=" + m_lRecordID + "), (InternalEventID=" + m_lInternalRecordID + "), (SnoozeTime = " + lSnoozeTime + ")");
		App.snoozeEventAlarm(getContext(), lAlarmID, m_lRecordID, m_lInternalRecordID, lSnoozeTime);
		Log.d(TAG, "Closing activity");
		finish(); // Close the view/edit activity
	}
	
	/**
	 * The custom entry opens the custom dialog instead of snoozing. Its result only updates the
	 * stored length, so another tap is needed to snooze. Any other item snoozes at once.
	 */
	protected void onSnoozeAlarmPrompt() {
		showGenericSelection(AlarmOptionsActivity.getSnoozeOptions(getContext()), -1, false, new BaseActivity.SelectionDlgCallback() {
			public void onResult(ArrayList<Object> selectedObjects, boolean[] booleans, int selectedIndex) {
				if (selectedObjects != null && selectedObjects.size() > 0) {					
					Utility.SpinnerItem si = (Utility.SpinnerItem)selectedObjects.get(0);
					if (si != null) {
						if (si.m_lId == -2) // custom snooze time
				        	showDialog(DIALOG_CUSTOM_SNOOZE);
				        else {
							onSnoozeAlarm(si.m_lId);
							loadRecord();
				        }
					}
				}
			}

			public void onCancel() {
			}
		});
	}
	
	/**
	 * Also sets m_bIsAlarmed. When shown, the spinner is set to the record's last snooze or the
	 * preference default of 300000 ms, which is 5 minutes. The old interface lays the buttons
	 * across in landscape and down in portrait; the new one refreshes the snooze text.
	 */
	protected void showDismissButton(boolean bVisible) {
		
		Spinner spinnerSnooze      = (Spinner)findViewById(R.id.SpinnerSnoozeTime);
		
		m_bIsAlarmed = bVisible;
		if (bVisible == true) {
			m_layoutButtons.setVisibility(View.VISIBLE);
			long lSnoozeTime = m_lLastSnooze;
			if (lSnoozeTime <= 0)
				lSnoozeTime = App.getPrefLong("snoozeTime", 300000);
			
			setSpinnerTime(lSnoozeTime, spinnerSnooze);

			if (App.useInterfaceV4OrHigher(getContext()) == false) { 
				if (App.isLandscape(this))
					m_layoutButtons.setOrientation(LinearLayout.HORIZONTAL);
				else
					m_layoutButtons.setOrientation(LinearLayout.VERTICAL);
			} else {
				updateSnoozeTimeNewInterfaceText();
			}
			
		} else
			m_layoutButtons.setVisibility(View.GONE);
	}
	
	/**
	 * The callback closes the screen once the user confirms with a return of 1 or more; recurring
	 * events get their own confirmation, which also receives the occurrence start time.
	 */
	@Override
	protected	void onDelete() {
		DejaLink.GenericCallback callback = new DejaLink.GenericCallback() {
			@Override
			public void onComplete(int iReturn) {
				if (iReturn >= 1) {
					Log.d(TAG, "Closing activity since user confirmed delete");
					EventViewActivity.this.onUserDeletedRecord(2, m_lRecordID);
					finish();
				}
			}
		};
		
		if (m_bRecurring == true) {
			// Recurring events use their own delete confirmation
			App.deleteEventRecurringConfirm(m_lRecordID, m_lOriginalStartDate, getContext(), callback, m_iThemeID);
		} else {
			App.deleteEventConfirm(m_lRecordID, m_lInternalRecordID, getContext(), callback, m_iThemeID);
		}
		
		// Notification removal and alarm rescheduling run right after the confirmation is started,
		// without waiting for the callback.
		AlarmDatabase.logAlarm(TAG, "startSetNextAlarm() called (deleted event)");
		long	lAlarmID = 0;
		if (App.AlarmDB != null)
			lAlarmID = App.AlarmDB.getAlarmIDByInternalEventID(m_lInternalRecordID);
		EventAlarm.dismissNotificationMgr(getContext(), lAlarmID);  // Make sure we dismiss the notification being held in the notification drawer
		DejaLink.startSetNextAlarm(getContext());
	}
	
	/**
	 * Opens the editor on the occurrence ID with request code 1, which onActivityResult handles.
	 */
	@Override
	protected	void onEdit() {
		final Intent intent = new Intent(getContext(), EventActivity.class);
		intent.setAction(Intent.ACTION_EDIT);
		intent.setData(Uri.withAppendedPath(Events.CONTENT_URI, Long.toString(m_lInternalRecordID)));		
		startActivityForResult(intent, 1);
	}
	
	/**
	 * Advertising is reported off while the alarm buttons are showing, whatever the base class
	 * says.
	 */
	@Override
	protected boolean isAdvertisingOn() {
		boolean bReturn = super.isAdvertisingOn();
		// Always return false if in alarm mode
		if (m_bIsAlarmed == true)
			return false;
		
		return bReturn;
	}
	
	/**
	 * Selects the spinner item whose ID equals the given length, adding an item when none matches.
	 * For 420000 ms with no such item, a 7-minute label is appended and the last index is
	 * selected; if several items match, the last one wins.
	 */
	protected void setSpinnerTime(long lSnoozeTime, Spinner spinnerSnooze) {
		// Minutes are used only to label an added item.
		int iSnoozeMinutes = (int) (lSnoozeTime / 60000);
		
        int iCount = spinnerSnooze.getCount();
    	boolean bFound    = false;
        int iSelected     = -1;
        for (int i = 0; i < iCount; i++) {
        	if (((Utility.SpinnerItem)spinnerSnooze.getItemAtPosition(i)).m_lId == lSnoozeTime) {
        		bFound    = true;
        		iSelected = i;
        	}
        }
    	
        if (bFound == false) {
			String szTime = Utility.getDuration(this, iSnoozeMinutes);
			((ArrayAdapter<Utility.SpinnerItem>)spinnerSnooze.getAdapter()).add(new Utility.SpinnerItem(szTime, lSnoozeTime));
			iSelected = spinnerSnooze.getCount() - 1;
		}
        
        if (iSelected >= 0)
        	spinnerSnooze.setSelection(iSelected);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only the custom snooze ID is built here; other IDs get the base class dialog.
		Dialog dialog = super.onCreateDialog(id);
		switch(id) {
			case DIALOG_CUSTOM_SNOOZE:
	    		CustomAlarmDialog dialogTime = new CustomAlarmDialog(getContext());
	    		dialogTime.setOnDismissListener(new DialogInterface.OnDismissListener() {
	    			public void onDismiss(DialogInterface dlg) {
	    				CustomAlarmDialog dialog = (CustomAlarmDialog)dlg;
	    				
	    				// Confirmed: minutes become milliseconds, so 15 gives 900000. The value is
	    				// shown in the active interface and passed to the database's custom snooze
	    				// list.
	    				if (dialog.m_bCanceled == false) {
	    					m_lSnoozeMilliseconds = dialog.m_iAlarmMinutes * 1000L * 60L;

	    					if (App.useInterfaceV4OrHigher(getContext()) == true)
	    						updateSnoozeTimeNewInterfaceText();
	    					else
	    						setSpinnerTime(m_lSnoozeMilliseconds, m_spinnerSnooze);
	    					App.DB.updateCustomSnoozeTimes(dialog.m_iAlarmMinutes * 1000 * 60);
			    		} else if (m_lSnoozeMilliseconds == -2) {
			    			m_lSnoozeMilliseconds = m_lLastSnoozeMilliseconds;
			    			if (App.useInterfaceV4OrHigher(getContext()) == true)
			    				updateSnoozeTimeNewInterfaceText();
			    		}
	    			}
	    		});
	    		
	    		dialog = dialogTime;
	    		break;
		}
		
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
        case 5889011: { // Password confirmation prompt
            PasswordDialog dlg = (PasswordDialog)dialog;
            if (isLaunchedAsAlarm() == true) {
            	dlg.setSnoozeListener(true, new View.OnClickListener() {
				
					@Override
					public void onClick(View v) {
						onSnoozeAlarm(m_cPasswordUnlockDialog.getSnoozeTime());	
					}
				}, new View.OnClickListener() {
				
					@Override
					public void onClick(View v) {
						onDismissAlarm();
						finish();
					}
				});
            } else
            	dlg.setSnoozeListener(false, null, null);
            
            break;
        }
        // The unlock dialog's snooze time comes from column 4 of the alarm found by event ID, else
        // from the preference default; its first text line is column 2 of the alarm found by
        // occurrence ID.
        case 5889012: {
        	// Determine the last snooze time this alarm was set to
        	UnlockDialog dlg = (UnlockDialog)dialog;
        	if (isLaunchedAsAlarm() == true) {
        		long 	lSnoozeTime = 0;
        		String 	sName 		= null;
        		Cursor cursor = null;
        		if (App.AlarmDB != null)
        			cursor = App.AlarmDB.getAlarmByTaskID(m_lRecordID);
        		if (cursor != null) {
        			if (cursor.moveToFirst() == true) {
        				lSnoozeTime = cursor.getLong(4);
        			}

        			cursor.close();
        		}
        		
        		if (lSnoozeTime == 0)
        			lSnoozeTime = App.getPrefLong(getContext(), "snoozeTime", 300000);
        			
        		cursor = null;
        		if (App.AlarmDB != null)
        			cursor = App.AlarmDB.getAlarmByInternalEventID(m_lInternalRecordID);
        		if (cursor != null) {
        			if (cursor.moveToFirst() == true) {
        				sName = cursor.getString(2);
        			}

        			cursor.close();
        		}
        		
        		dlg.setTextLine1(sName);
            	dlg.setSnoozeListener(true, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
						onSnoozeAlarm(m_cUnlockDialog.getSnoozeTime());
						finish();	
					}
				}, new View.OnClickListener() {
				
					@Override
					public void onClick(View v) {
						onDismissAlarm();
						finish();
					}
				});
            	dlg.setSnoozeTime(lSnoozeTime);
        	} else
            	dlg.setSnoozeListener(false, null, null);
            break;
        }
        
        
        // Prefills the previous choice in minutes, so 600000 ms gives 10; with no previous choice
        // the dialog keeps its own value.
        case DIALOG_CUSTOM_SNOOZE:
    		CustomAlarmDialog dialogTime = (CustomAlarmDialog)dialog;
    		if (m_lLastSnoozeMilliseconds >= 0)
    			dialogTime.m_iAlarmMinutes = (int) (m_lLastSnoozeMilliseconds / 60000);

    		break;
        }
	}
	
	/**
	 * With completion codes supported the user is prompted before completing; otherwise the toggle
	 * is applied directly.
	 */
	protected void onComplete() {
		if (App.isCompletionCodeSupported() == true)
			onCompleteCodePrompt();
		else
			onComplete(null);
	}
	
	private void onCompleteCodePrompt() {
        // Nothing to do when the checkbox already matches the stored state.
        if (m_bCompleted == m_checkCompleted.isChecked())
            return;
        
        // Un-completing needs no code.
        if (m_bCompleted == true) {
            onComplete(null);
            return;
        }
        
		// Cancelling puts the checkbox back, which fires the listener again, but the states then
		// match and the early return ends it.
		final CompletionCodeDialog dlg = new CompletionCodeDialog(getContext());
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (dlg.isOK() == true) {
					onComplete(dlg.getCompletionCode());
				} else {
					m_checkCompleted.setChecked(m_bCompleted);
				}
			}
		});
		
		dlg.show();
	}
	
	/**
	 * Acts only when the checkbox and stored state differ, so the setChecked inside loadRecord
	 * never loops back here.
	 */
	protected void onComplete(String sCompletionCode) {
		
		Log.d(TAG, "onComplete()");
		
		// Got this from the checkbox listener
		if (m_bCompleted != m_checkCompleted.isChecked()) {
			m_bCompleted = !m_bCompleted;
			if (App.DB != null) {
				// A non-zero ID different from the current one replaces the event ID, and the
				// occurrence ID is looked up for it before the change is reported and the view
				// reloads.
				long lEventID = App.completeEvent(getContext(), m_lRecordID, m_lInternalRecordID, m_bCompleted, sCompletionCode);
				if (lEventID != 0 && lEventID != m_lRecordID) {
					m_lRecordID = lEventID;
					m_lInternalRecordID = App.DB.getInternalEventId(m_lRecordID);
				}
				
				onUserChangedRecord(2, m_lRecordID);
				loadRecord();
			}
		}
	}
	
    /**
     * Both menus relabel the complete item to match the stored state.
     */
    @Override
	protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo) {
    	super.adjustContextMenu(menu, menuInfo);
    	if (m_bCompleted == true)
    		menu.findItem(R.id.item_menu_complete).setTitle(R.string.action_uncomplete);
    	else
    		menu.findItem(R.id.item_menu_complete).setTitle(R.string.action_complete);
	}
	
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
    	
    	if (m_bCompleted == true)
    		menu.findItem(R.id.item_menu_complete).setTitle(R.string.action_uncomplete);
    	else
    		menu.findItem(R.id.item_menu_complete).setTitle(R.string.action_complete);
    	return true;
    }
    
	@Override
	public long getEventDate() {
		return m_lOriginalStartDate;
	}
	
	/**
	 * Zones count as the same when their IDs match, or when raw offsets and DST savings match.
	 * Otherwise the start is formatted in each zone, and equal text also counts. For a UTC+1 zone
	 * without DST and a UTC+0 zone with a one-hour summer shift, a summer start formats
	 * identically, so one line is shown.
	 */
	protected boolean isTimeZoneSame(TimeZone tz1, TimeZone tz2, long lStartDate) {
		boolean bSame = tz1.getID() == tz2.getID() ||  
			(tz1.getRawOffset() == tz2.getRawOffset() && tz1.getDSTSavings() == tz2.getDSTSavings());
		// One date-time format is reused for both zones by switching its time zone between the two
		// calls.
		ClxSimpleDateFormat cldf = ClxSimpleDateFormat.getDateTimeFormatCL(getContext());
		
		if (bSame == false) {
			cldf.setTimeZone(tz1);
			String sTime1 = cldf.format(lStartDate);
			cldf.setTimeZone(tz2);
			String sTime2 = cldf.format(lStartDate);
			
			if (sTime1.equalsIgnoreCase(sTime2) == true) {
				Log.d(TAG, "Ignoring timezone change, as time values would not shift");
				Log.logToFile("LogTimeZoneChanges.txt", "  Ignoring timezone change, as time values would not shift");
				bSame = true;
			}
		}
		
		return bSame;
	}
	
	/**
	 * A verified password reloads the record, now readable.
	 */
	@Override
	protected void onPasswordVerified() {
		super.onPasswordVerified();
		loadRecord();
	}

	@Override
	protected void onPasswordFailed(String message) {
		super.onPasswordFailed(message);
		Log.d(TAG, "Closing activity since user failed to enter password code");
		finish();
	}
	
	@Override
	protected void onPasswordCanceled() {
		super.onPasswordCanceled();
		Log.d(TAG, "Closing activity since user canceled password dialog");
		finish();
	}
	
	/**
	 * When the base found no cursor and the screen came from search, the event search runs again
	 * with the saved text, search selection and category filters to build the ID list.
	 */
	@Override
	protected boolean setupNextPreviousCursor() {
		boolean bResult = super.setupNextPreviousCursor();
		
		new ArrayList<String>();
		if (bResult == false && m_cCursorListIds == null && m_bLaunchedFromSearch == true) {
			int iWhat = App.DB.getSearchSelection();
			String sQuery = getIntent().getStringExtra("extraSearchText");
			String[] sFields = {"_id", "private"};
			String[] sCategories = getIntent().getStringArrayExtra("extraCategoryFilters");
			ClSqlDatabase.QueryInfo qi = App.DB.getEventSearchQuery(sFields, sQuery, iWhat, getLanguage(), sCategories);

			sFields 			= qi.m_sFields;
			String sSelection 	= qi.m_sSelection;
			String[] sArgs      = qi.m_sSelectionArgs;
			String sSortOrder 	= qi.m_sSortOrder;
			
			m_cCursorListIds = App.DB.getEvents(sFields, sSelection, sArgs, sSortOrder);
			
			// Walks the rows to the current event ID: for IDs 5, 9 and 12 with current ID 9, the
			// position stops at 1. If the ID is absent, the position ends equal to the row count.
			if (m_cCursorListIds != null) {
				m_iIdPosition = 0;
				boolean bMoved = m_cCursorListIds.moveToFirst();
				while (bMoved == true && m_cCursorListIds.getLong(0) != m_lRecordID) 
				{
					m_iIdPosition++;
					bMoved = m_cCursorListIds.moveToNext();
				}
				
				bResult = true;
			}
		}
		
		return bResult;
	}
    
	/**
	 * After navigation sets a new event ID, the occurrence ID becomes that event's first
	 * occurrence.
	 */
	@Override
	protected void onNextPreviousFoundID() {
		m_lInternalRecordID = SearchableActivity.getFirstInternalEventId(m_lRecordID);
	}
	
	/**
	 * Item 1 views and item 3 edits the current event, both by event ID plus the display-day extra
	 * that onCreate uses to find the occurrence. Item 2 adds a new event with the plain content
	 * URI and the add_event title.
	 */
	@Override
	protected void onCreateShortcut(int iMenuItemID) {
		Bundle bundleExtra = new Bundle();
		
		String sClass  = null;
		String sAction = null;
		long   lId     = 0;
		
		switch(iMenuItemID) {
			case 1: // shortcut to view
				sClass  = EventViewActivity.class.getName();
				lId     = m_lRecordID;
				sAction = Intent.ACTION_VIEW;
				break;
			case 2: // shortcut to add
				sClass = EventActivity.class.getName();
				lId    = 0;
				sAction = Intent.ACTION_INSERT; 
				break;
			case 3: // shortcut to edit
				sClass = EventActivity.class.getName();
				lId    = m_lRecordID;
				sAction = Intent.ACTION_EDIT; 
				break;
		}
	
		// An empty subject falls back to the unknown string.
		String szSubject = m_textSubject.getText().toString();
		
		if (szSubject == null || szSubject.length() == 0)
			szSubject = getString(R.string.unknown);
		
		if (iMenuItemID == 2)
			szSubject = getString(R.string.add_event);
		
		Uri shortcutData = Events.CONTENT_URI;
		if (lId > 0)
			shortcutData = Uri.withAppendedPath(Events.CONTENT_URI, Long.toString(lId));

		if (iMenuItemID == 1 || iMenuItemID == 3) {
			bundleExtra.putLong(EXTRA_SHORTCUT_DISPLAYDAY, m_lDisplayDay);
		}

		Shortcuts.addDesktopShortcut(getContext(), sClass, szSubject, R.drawable.main_calendar, bundleExtra, shortcutData, sAction);
	}
	
    /**
     * Puts the event text on the clipboard when it is non-empty, then calls copyEvent on the same
     * ID.
     */
    @Override
    protected void onCopy() {
    	if (App.DB != null) {
			String sCopy = App.DB.eventToString(m_lRecordID);
			if (sCopy != null && sCopy.length() > 0)
				App.copyToClipboard(getContext(), sCopy);
    		
    		App.DB.copyEvent(m_lRecordID, false);
    	}
    }
    
    /**
     * Needs both IDs and an open database; a non-zero new task ID opens the task editor on it with
     * extraTempRecord set.
     */
    protected void createTaskCopy() {
    	if (m_lRecordID == 0 || m_lInternalRecordID == 0)
    		return;
    	
    	if (App.DB == null)
    		return;
		
		long lID = App.DB.createTaskFromEvent(m_lRecordID, m_lInternalRecordID);
		if (lID != 0) {
			final Intent intent = new Intent(getContext(), TaskActivity.class);
			intent.putExtra("extraTempRecord", true);
			intent.setData(ContentUris.withAppendedId(Tasks.CONTENT_URI, lID));
			intent.setAction(Intent.ACTION_EDIT);
			startActivity(intent);
		}
    }
	
    /**
     * Falls back to the default_alarm string when the URI is null, no ringtone resolves, or the
     * lookup throws.
     */
    protected String getAlarmText(Uri uri) {
    	String sText = getString(R.string.default_alarm);
    	try {
	    	if (uri != null) {
		    	Ringtone ringtone = RingtoneManager.getRingtone(getContext(), uri);
		    	if (ringtone != null) 
		    		sText = ringtone.getTitle(getContext());
	    	}
    	} catch(Exception err) {
    		Log.e(TAG, "getAlarmText() Failed to find alarm", err);
    	}

    	return sText;
    	
    }
    
    /**
     * Non-spoken form of the overload below.
     */
    public static String getDateTimeString(Context context, long lStartDate, long lEndDate, boolean bAllday, TimeZone tz) {
    	return getDateTimeString(context, lStartDate, lEndDate, bAllday, tz, false);
    }

    /**
     * Formats start and end for display or speech; timed events use tz and all-day events use UTC.
     * The first matching case wins: all-day today, all-day tomorrow, any other all-day range,
     * today, tomorrow, another single day, then a range across days.
     */
    public static String getDateTimeString(Context context, long lStartDate, long lEndDate, boolean bAllday, TimeZone tz, boolean bSpoken) {
    	   String sReturn 		 = "";
	       ClxSimpleDateFormat df    = ClxSimpleDateFormat.getDateFormat(context);
	       // The time format receives the inverse of bSpoken.
	       ClxSimpleDateFormat time  = ClxSimpleDateFormat.getTimeFormat(context,! bSpoken);
	       Calendar  cldStart = Calendar.getInstance();
	       Calendar  cldEnd   = Calendar.getInstance();
	       Calendar  cldTemp  = Calendar.getInstance(); 	// Used to get today's date so we don't write down date when date is today
	       Calendar  cldTemp2 = Calendar.getInstance(); 	// Used to get tomorrow's date so we don't write down date when date is tomorrow
        	
           if (bAllday == false) {
	        	cldStart.setTimeZone(tz);
	        	cldEnd.  setTimeZone(tz);
	        	df.      setTimeZone(tz);
	        	time.    setTimeZone(tz);
	        } else {
	        	cldStart.setTimeZone(TimeZone.getTimeZone("UTC"));
	        	cldEnd.  setTimeZone(TimeZone.getTimeZone("UTC"));
	        	df.      setTimeZone(TimeZone.getTimeZone("UTC"));
	        	time.    setTimeZone(TimeZone.getTimeZone("UTC"));
	        }
	       
	       // cldTemp holds the current time moved to noon and cldTemp2 one day later; only their
	       // date fields are compared with the start.
	       cldTemp.set(Calendar.HOUR_OF_DAY, 12);
	       cldTemp2.setTimeInMillis(cldTemp.getTimeInMillis());
	       cldTemp2.add(Calendar.DAY_OF_MONTH, 1);

	       cldStart.setTimeInMillis(lStartDate);
	       cldEnd.setTimeInMillis(lEndDate);
	       
	       // For voice response, maybe reduce to short date and full day of the week
	       if (bSpoken) {
		        // If the current year is not equal to the event year, then we narrow 
		        // to short day of the week, long month, and day of the month.
		        if (cldTemp.get(Calendar.YEAR) == cldStart.get(Calendar.YEAR)) {
		        	// Spoken output swaps in long date formats, without the year when the start is
		        	// in the current year, so the new format's time zone must be set again.
		        	df = ClxSimpleDateFormat.getLongDateNoYearFormat(context);
		        
		        } else {
		        	//... otherwise we go to the short day, long month, day of month,
		        	//    and add in the year.
		        	df = ClxSimpleDateFormat.getLongDateFormat(context);
		        }
		        if (bAllday == false)
		        	df.setTimeZone(tz);
		        else
		        	df.setTimeZone(TimeZone.getTimeZone("UTC"));
	       }
	       
	       
	       // Start and end fall on the same calendar day in the chosen zone.
	       boolean bSingleDay = cldStart.get(Calendar.YEAR) == cldEnd.get(Calendar.YEAR) && cldStart.get(Calendar.MONTH) == cldEnd.get(Calendar.MONTH) &&
	             cldStart.get(Calendar.DAY_OF_MONTH) == cldEnd.get(Calendar.DAY_OF_MONTH);
	       boolean bToday = cldStart.get(Calendar.YEAR) == cldTemp.get(Calendar.YEAR) && cldStart.get(Calendar.MONTH) == cldTemp.get(Calendar.MONTH) &&
	                        cldStart.get(Calendar.DAY_OF_MONTH) == cldTemp.get(Calendar.DAY_OF_MONTH);
	       boolean bTomorrow = cldStart.get(Calendar.YEAR) == cldTemp2.get(Calendar.YEAR) && cldStart.get(Calendar.MONTH) == cldTemp2.get(Calendar.MONTH) &&
			   				   cldStart.get(Calendar.DAY_OF_MONTH) == cldTemp2.get(Calendar.DAY_OF_MONTH);

	       // Example: a timed event tomorrow from 9:00 to 10:00 gives the Tomorrow string then the
	       // two times; if it ends the next day it falls to the last case, with dates on both
	       // ends.
	       if (bAllday == true && bToday == true && bSingleDay == true)
	    	   sReturn = context.getString(R.string.all_day) + " " + context.getString(R.string.today);
	       else if (bAllday == true && bTomorrow == true && bSingleDay == true)
		    	   sReturn = context.getString(R.string.all_day) + " " + context.getString(R.string.Tomorrow);
	       else if (bAllday == true)
	    	   if (bSpoken)
	    		   sReturn = Utility.getString(context.getString(R.string.tts_daterange), context.getString(R.string.all_day) + " " + 
	    				   df.format(cldStart), df.format(cldEnd));
	    	   else
	    		   sReturn = context.getString(R.string.all_day) + " " + df.format(cldStart) + " - " + df.format(cldEnd);
	       else if (bToday == true && bSingleDay == true)
	    	   if (bSpoken)
	    		   sReturn = Utility.getString(context.getString(R.string.tts_daterange), 
	    				   context.getString(R.string.today) + " " + time.format(cldStart), time.format(cldEnd));
	    	   else
	    		   sReturn = context.getString(R.string.today) + " " + time.format(cldStart) + " - " + time.format(cldEnd);
	       	else if (bTomorrow == true && bSingleDay == true)
		    	   if (bSpoken)
		    		   sReturn = Utility.getString(context.getString(R.string.tts_daterange), 
		    				   context.getString(R.string.Tomorrow) + " " + time.format(cldStart), time.format(cldEnd));
		    	   else
		    		   sReturn = context.getString(R.string.Tomorrow) + " " + time.format(cldStart) + " - " + time.format(cldEnd);
	       	else if (bSingleDay == true)
	       		if (bSpoken)
	       			sReturn = Utility.getString(context.getString(R.string.tts_daterange), 
	    		          df.format(cldStart) + " " + time.format(cldStart), time.format(cldEnd));
	       		else
	       			sReturn = df.format(cldStart) + " " + time.format(cldStart) + " - " + time.format(cldEnd);
	       	else {
	       		if (bSpoken)
	       			sReturn = Utility.getString(context.getString(R.string.tts_daterange), 
		    		          df.format(cldStart) + " " + time.format(cldStart), 
		    		          df.format(cldEnd) + " " + time.format(cldEnd));
	       		else
	       			sReturn = df.format(cldStart) + " " + time.format(cldStart) + " - " + df.format(cldEnd) + " " + time.format(cldEnd);
	       	}
	        	
	        return sReturn;
	}
    
    @Override
    protected Class getEditViewClass() {
    	return EventActivity.class;
    }
    
	@Override
	protected Uri getUriForViewEditIntent(long lID) {
		// The given ID becomes the last path segment of the events content URI.
		return Uri.withAppendedPath(Events.CONTENT_URI, Long.toString(lID));
	}
    
	@Override
	protected void saveAsTemplate() {
    	// Opens the editor in template mode seeded from the occurrence ID, in a new task.
    	Intent intent = new Intent(getContext(), getEditViewClass());
		intent.putExtra("extraIsTemplate", true);
		intent.putExtra("extraCreateTemplateFromID", m_lInternalRecordID);
		intent.setAction(Intent.ACTION_EDIT);
		intent.setData(getUriForViewEditIntent(m_lInternalRecordID));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	/**
	 * Splits the location at its first two line breaks: "A\nB\nC" gives "A", "B" and "C" in the
	 * newer interface, and "A" plus "B\nC" otherwise. Text with no break fills only the first
	 * label.
	 */
	protected void setLocation(String str) {
		// Split the location text at its first two line breaks
		int iBreak1 = -1;
		int iBreak2 = -1;
		if (str != null) {
			iBreak1 = str.indexOf("\n");
			// A break at index 0 leaves iBreak2 at -1, so the first label gets empty text and the
			// rest goes to the second label.
			if (iBreak1 > 0)
				iBreak2 = str.indexOf("\n", iBreak1 + 1);
		}

		if (iBreak1 >= 0) {
			m_textLocation.setText(str.substring(0, iBreak1).trim());  
			if (App.useInterfaceV4OrHigher(getContext()) == true && iBreak2 >= 0) {
				m_textLocationLines.setText(str.substring(iBreak1, iBreak2).trim());
				m_textLocationLines2.setText(str.substring(iBreak2).trim());
			} else {
				m_textLocationLines.setText(str.substring(iBreak1).trim());
				m_textLocationLines2.setText("");
			}
		} else {
			m_textLocation.setText(str);
			m_textLocationLines.setText("");
			m_textLocationLines2.setText("");
		}

	}
	
	/**
	 * Maps codes 0 to 4 to status strings; any other code returns null.
	 */
	public static String getBusyStatusString(Context context, int iBusyStatus) {
		String sBusyStatus = null;

		switch (iBusyStatus) {
		case 0:
			sBusyStatus = context.getString(R.string.status_free);
			break;
		case 1:
			sBusyStatus = context.getString(R.string.status_tentative);
			break;
		case 2:
			sBusyStatus = context.getString(R.string.status_busy);
			break;
		case 3:
			sBusyStatus = context.getString(R.string.status_outofoffice);
			break;
		case 4:
			sBusyStatus = context.getString(R.string.status_working_elsewhere);
			break;
		}
		
		return sBusyStatus;
	}

	@Override
	protected ArrayList<String> getTTSForRecord() {
		if (App.DB == null)
			return null;
		
		// Speech lines are built from both IDs; null when the database is closed.
		return App.DB.getTTSForEvent(m_lRecordID, m_lInternalRecordID);
	}

	@Override
	protected String getNote() {
		// Returns the displayed note, which is empty for record types that load no note.
		return m_textNote.getText().toString();
	}
	
	/**
	 * Copies the event text when non-empty and shows the copied toast.
	 */
	protected void copyToClipboard() {
		String sCopyString = App.DB.eventToString(m_lRecordID);
		if (sCopyString != null && sCopyString.length() > 0)
			App.copyToClipboard(getContext(), sCopyString);
		DejaLink.toastMessage(getContext(), getString(R.string.record_copied_to_clipboard));
	}
	
    @Override
	protected void onCreateFollowupEvent() {
    	copyToClipboard();
		Intent intent = new Intent(getContext(), EventActivity.class);
		intent.setAction(Intent.ACTION_INSERT);
		intent.putExtra("extraCategory", Categories.getNormalizedCategoryList(m_sCategories));
		intent.putExtra("extraMultiContactIds", getLinkIds());
		intent.putExtra("extraMultiContactNames", getLinkNames());
		intent.putExtra("extraPrivate", m_bIsPrivate);
		intent.putExtra("extraNote", m_textNote.getText().toString());
		startActivity(intent);
	}
    
    @Override
	protected void onCreateFollowupTask() {
    	copyToClipboard();
		Intent intent = new Intent(getContext(), TaskActivity.class);
		intent.setAction(Intent.ACTION_INSERT);
		intent.putExtra("extraCategory", Categories.getNormalizedCategoryList(m_sCategories));
		intent.putExtra("extraMultiContactIds", getLinkIds());
		intent.putExtra("extraMultiContactNames", getLinkNames());
		intent.putExtra("extraPrivate", m_bIsPrivate);
		intent.putExtra("extraNote", m_textNote.getText().toString());
		startActivity(intent);
	}
    
	private boolean onLongClickLocation() {
		onCopyLocation();
		return true;
	}
    
	private void onClickLocationLines() {
		onCopyLocation();
	}

	/**
	 * Copies the location name, or the composed address when the name is empty, and confirms with
	 * a toast.
	 */
	private void onCopyLocation() {
		if (m_cLocation != null) {
			App.copyToClipboard(getContext(), (m_cLocation.Name != null && m_cLocation.Name.length() > 0) ? m_cLocation.Name : m_cLocation.getLocationText(true));
			DejaLink.toastMessage(getContext(), getString(R.string.record_copied_to_clipboard));
		}
	}
	
	private boolean onLongClickNotes() {
		onCopyNote();
		return true;
	}

	/**
	 * No event menu bar items are handled here.
	 */
	@Override
	public boolean onEventMenu(int iMenuItemID) {
		return false;
	}
	
	/**
	 * Option IDs 1, 2, 6, 3 and 4 are passed to DejaLink.getEventActivityIntent to pick the
	 * calendar screen. The URI's last segment carries a date, the display day or else the original
	 * start, not a record ID.
	 */
	private void onJumpTo() {
		ArrayList<GenericOptionList.GenericOption> options = new ArrayList<GenericOptionList.GenericOption>();
		options.add(new GenericOptionList.GenericOption(1L, getString(R.string.calendar_dayview), R.drawable.main_calendar));
		options.add(new GenericOptionList.GenericOption(2L, getString(R.string.calendar_weekview), R.drawable.main_calendar));
		options.add(new GenericOptionList.GenericOption(6L, getString(R.string.calendar_weekgridview), R.drawable.main_calendar));
		options.add(new GenericOptionList.GenericOption(3L, getString(R.string.calendar_monthview), R.drawable.main_calendar));
		options.add(new GenericOptionList.GenericOption(4L, getString(R.string.calendar_listview), R.drawable.main_calendar));
		
		showGenericSelection(options, -1, false, new BaseActivity.SelectionDlgCallback() {
			public void onResult(ArrayList<Object> selectedObjects, boolean[] booleans, int selectedIndex) {
				if (selectedObjects != null && selectedObjects.size() > 0) {					
					GenericOptionList.GenericOption go = (GenericOptionList.GenericOption)selectedObjects.get(0);
					final Intent intent = DejaLink.getEventActivityIntent(getContext(), (int)go.m_lID);  
					long lJumpToDate = m_lDisplayDay;
					if (lJumpToDate == 0)
						lJumpToDate = m_lOriginalStartDate;
					intent.setData(Uri.withAppendedPath(Events.CONTENT_URI, Long.toString(lJumpToDate)));
					startActivity(intent);
				}
			}

			@Override
			public void onCancel() {
			}
		});
	}
	
	/**
	 * True only while the launch intent has extraLaunchedAsAlarm and no edit has returned;
	 * onResume, loadRecord and onPrepareDialog depend on it.
	 */
	private boolean isLaunchedAsAlarm() {
		Intent intent = getIntent();
		if (intent != null && intent.getBooleanExtra("extraLaunchedAsAlarm", false) == true) {
			if (m_bEditedRecord == false)  // once the record was edited, coming back should no longer be treated as an alarm
				return true;
		}
		
		return false;
	}
	
	/**
	 * Resolves in order: the current choice, the previous choice, the preference default when the
	 * record has no snooze, then the record's snooze. With both choices -1 and m_lLastSnooze
	 * 600000 the result is 600000; with m_lLastSnooze 0 it is the preference or 300000. A -2 value
	 * passes through unchanged.
	 */
	private long getCurrentSnoozeTime() {
		long lSnoozeTime = m_lSnoozeMilliseconds;
		if (lSnoozeTime == -1)
			lSnoozeTime = m_lLastSnoozeMilliseconds;
		if (lSnoozeTime == -1 && m_lLastSnooze <= 0)
			lSnoozeTime = App.getPrefLong("snoozeTime", 300000);
		if (lSnoozeTime == -1)
			lSnoozeTime = m_lLastSnooze;
		
		return lSnoozeTime;
	}
	
	private void onSnoozeTimeNewInterfaceClick() {
		// Offers the snooze list with the current length passed in. The old choice is kept for
		// restore, and a custom pick stores -2 until the dialog's dismiss listener replaces it.
		showGenericSelection(AlarmOptionsActivity.getSnoozeOptions(getContext(), true, getCurrentSnoozeTime()), -1, false, new BaseActivity.SelectionDlgCallback() {
			public void onResult(ArrayList<Object> selectedObjects, boolean[] booleans, int selectedIndex) {
				if (selectedObjects != null && selectedObjects.size() > 0) {					
					Utility.SpinnerItem si = (Utility.SpinnerItem)selectedObjects.get(0);
					
			    	m_lLastSnoozeMilliseconds = m_lSnoozeMilliseconds;
			    	
					long lTime = si.m_lId;
			    	if (lTime == -2) // custom snooze time
			    		showDialog(DIALOG_CUSTOM_SNOOZE);
			    	
					m_lSnoozeMilliseconds = lTime;
					updateSnoozeTimeNewInterfaceText();
				}
			}

			public void onCancel() {
			}
		});
	}
	
	/**
	 * Shows the length in the largest unit that divides it exactly, checking weeks (10080
	 * minutes), days (1440) and hours (60) before minutes. 2880 minutes is not a whole week but is
	 * 2 whole days, so it shows 2 with the plural day string; 90 minutes shows 90 minutes.
	 */
	private void updateSnoozeTimeNewInterfaceText() {
		long lTime = getCurrentSnoozeTime();
		int iMinutes = (int)(lTime / 60000);
		
		String sFirstPart  = null;
		String sSecondPart = null;
		
		if (iMinutes % 10080 == 0) {  // minutes in a week
			int iValue = iMinutes / 10080;
			sFirstPart = Integer.toString(iValue);
			sSecondPart = iValue > 1 ? getString(R.string.weeks) : getString(R.string.week);
		}	else if (iMinutes % 1440 == 0) {  // minutes in a day
			int iValue = iMinutes / 1440;
			sFirstPart = Integer.toString(iValue);
			sSecondPart = iValue > 1 ? getString(R.string.days) : getString(R.string.day);
		}	else if (iMinutes % 60 == 0) {
			int iValue = iMinutes / 60;
			sFirstPart = Integer.toString(iValue);
			sSecondPart = iValue > 1 ? getString(R.string.hours) : getString(R.string.hour);
		}	else if (iMinutes >= 0) {
			sFirstPart = Integer.toString(iMinutes);
			sSecondPart = iMinutes > 1 ? getString(R.string.minutes) : getString(R.string.minute);
		}
		
        // The labels stay unchanged when no branch matched.
        if (sFirstPart != null && sSecondPart != null) {
        	((TextView)findViewById(R.id.textViewSnoozeTime)).setText(sFirstPart);
        	((TextView)findViewById(R.id.textViewSnoozeTimeUnits)).setText(sSecondPart);
        }
	}

	@Override
	protected ScrollView getScrollView() {
		// Gives the base class the fields scroll view bound in initializeView.
		return m_scrollFields;
	}
	
	@Override
	protected int getMenuId() {
		return R.menu.event_view;
	}
}
