/*
 * Shows one task record from App.DB as an opportunity and offers actions on it. These actions are
 * completion, rollover, alarm dismiss and snooze, copy, follow-ups, shortcuts and copying it as an
 * event. onCreate runs initializeView to bind the views and listeners, and onResume builds the
 * next/previous id cursor before calling loadRecord. loadRecord fills every view from the task
 * cursor, splits the opportunity fields out of the note, and sets the state that menus and actions
 * read later: m_bCompleted, m_bOverdue, m_bIsAlarmed, m_bIsPrivate, m_bIsRecurring and
 * m_cLocation. Each action that changes the record calls loadRecord again, and edits return
 * through onActivityResult. The snooze choice lives in m_lSnoozeMilliseconds, and
 * getCurrentSnoozeTime resolves its fallbacks.
 */
package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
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

import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.Tasks;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class OpportunityViewActivity extends BaseViewActivity {
	/**
	 * Dialog id passed to showDialog when the snooze choice with id -2 is picked; onCreateDialog
	 * and onPrepareDialog build and prime the custom-minutes dialog for it.
	 */
	public static final int     DIALOG_CUSTOM_SNOOZE = 1;

	private ScrollView          m_scrollFields          = null;
	private TextView            m_textSubject           = null;
	private TextView            m_textStartDate         = null;
	private TextView            m_textDueDate           = null;
	private TextView            m_textPrivate           = null;
	private TextView            m_textPriority          = null;
	private TextView            m_textStatus            = null;
	private TextView            m_textProject           = null;
	private TextView            m_textNote              = null;
	private TextView            m_textAlarm             = null;
	private TextView            m_textRepeatrule        = null;
	private TextView            m_textAlarmtone         = null;
	private CheckBox            m_checkCompleted        = null;
	private TextView            m_textCompleted         = null;
	private TextView            m_textLocation          = null;
	private TextView            m_textLocationLines     = null;
	private TextView            m_textLocationLines2    = null;
	private ImageView           m_imageLocation         = null;
	private TextView            m_textOpportunityProbabilty       = null;
	private TextView            m_textOpportunityTotal            = null;
	private TextView            m_textOpportunityProcess          = null;
	private TextView            m_textOpportunityStage            = null;
	private TextView            m_textOpportunityEstimatedCloseDate    = null;
	
	private static final String TAG                 = "OpportunityViewActivity";
	/**
	 * Mirrors the record's complete flag as last loaded or toggled; onComplete sends its inverse
	 * to App.completeTask, and both menus use it to pick the complete/uncomplete title.
	 */
	private boolean             m_bCompleted        = false;
	/**
	 * Becomes true in loadRecord when the due date is before m_lCurrentDay, and controls whether
	 * the rollover menu items are visible. Only onRollover sets it back to false.
	 */
	private boolean             m_bOverdue          = false;
	/**
	 * Today's local midnight passed through Utility.DateToGMT, so it can be compared directly with
	 * the UTC untimed due dates read in loadRecord.
	 */
	private long                m_lCurrentDay       = 0;
	/**
	 * The flag keeps the alarm buttons hidden on an alarm-launched view after the user completes
	 * the task. Only onComplete sets it, and nothing shown here resets it.
	 */
	private boolean             m_bCompletedWhileOnScreen = false; // Set to true when complete is tapped while on screen
	
	
	private Button              m_buttonDismissAlarm = null;
	private Button              m_buttonSnoozeAlarm  = null;
	private LinearLayout        m_layoutButtons      = null;
	private LinearLayout        m_layoutSnoozeTimeNewInterface = null;
	/**
	 * showDismissButton writes it on every call. onResume reads it right after loadRecord to
	 * decide whether an alarm launch still has an active alarm.
	 */
	private boolean             m_bIsAlarmed         = false; // Dont show ads if this is in alarm mode
	private long                m_lLastSnooze        = 0;     // Last snooze value stored with the record
	/**
	 * The snooze choice that was in effect before the latest spinner or list selection.
	 * getCurrentSnoozeTime uses it as a fallback, and it seeds the minutes of the custom snooze
	 * dialog; -1 means unset.
	 */
	protected long              m_lLastSnoozeMilliseconds = -1; 
	/**
	 * Current snooze choice in milliseconds; -1 means nothing chosen yet. It holds -2 while the
	 * custom dialog is open, until that dialog's dismiss listener writes the chosen minutes.
	 */
	protected long              m_lSnoozeMilliseconds   = -1;
	 // Spinner to set snooze time
	protected Spinner           m_spinnerSnooze      = null; 
	protected double            m_dLocationLatitude  = 0;
	protected double            m_dLocationLongitude = 0;
	protected boolean           m_bIsPrivate         = false;
	protected boolean           m_bIsRecurring       = false; // Set to true if this record is a recurring one

	/// <summary>
	/// The extra name to indicate if we should show the home button.
	/// </summary>
	public static final String  EXTRA_HOME_BUTTON   = "extraHomeButton";
	
	/**
	 * Location snapshot filled by loadRecord from the task cursor. The map launch, the thumbnail
	 * dialog and the copy-location actions read it later.
	 */
	protected LocationPickerDialog.LocationInfo m_cLocation = new LocationPickerDialog.LocationInfo();
	/**
	 * Once set, isLaunchedAsAlarm returns false, so an edited record is no longer handled as an
	 * alarm. The flag survives recreation through onSaveInstanceState/onRestoreInstanceState.
	 */
	protected boolean           m_bEditedRecord      = false; // Set to true if we edit to the record while on this view
	private ClSqlDatabase.OpportunityFields  m_opportunityFields            = null; // Opportunity fields parsed from the note field
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before the base onCreate runs, so the base class already sees this theme class
		// there.
		m_cThemeClass = TasksListActivity.class;
		super.onCreate(savedInstanceState);
		m_iContextMenuID = R.menu.task_view_context;
		
    	// Android requires window features to be requested before content is set, and
    	// setContentView happens inside initializeView, which is called next.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);	      	
		initializeView();
	}

	@Override
	protected void initializeView() {
		// Binds all views and attaches every listener, and it reads the launch intent only when
		// this is not a tablet sub-screen. It must run before loadRecord because loadRecord writes
		// into the fields it assigns.
		super.initializeView();
		boolean bHomeButton = false;
		Intent intent = null;
		
		// A tablet sub-screen keeps intent null, so the home-button extra, setContentView and the
		// record id from the uri are all skipped for it.
		if (isTabletSubScreen() == false)
			intent = this.getIntent();
		
		if (intent != null) bHomeButton = intent.getBooleanExtra(EXTRA_HOME_BUTTON, false);
		
		if (isTabletSubScreen() == false) {
			this.setContentView(R.layout.opportunity_view);
			TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 70);
			
			if (bHomeButton)
				TitleBarHelper.modifyTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), 1, 3, 0);
		}
		
		m_scrollFields          = (ScrollView)findViewById(R.id.ScrollView01);
		m_textSubject           = (TextView)findViewById(R.id.TextViewSubject);
		m_textStartDate         = (TextView)findViewById(R.id.TextViewStartDate);
		m_textDueDate           = (TextView)findViewById(R.id.TextViewDueDate);
		m_textPrivate           = (TextView)findViewById(R.id.TextViewPrivate);
		m_textPriority          = (TextView)findViewById(R.id.TextViewPriority);
		m_textStatus            = (TextView)findViewById(R.id.TextViewStatus);
		m_textProject           = (TextView)findViewById(R.id.TextViewProject);
		m_textNote              = (TextView)findViewById(R.id.TextViewNote);
		m_textAlarm             = (TextView)findViewById(R.id.TextViewAlarm);
		m_textRepeatrule        = (TextView)findViewById(R.id.TextViewRepeatrule);
		m_textCompleted         = (TextView)findViewById(R.id.TextViewCompleted);
		m_checkCompleted        = (CheckBox)findViewById(R.id.CheckBoxCompleted);
		m_textLocation          = (TextView)findViewById(R.id.TextViewLocation);
		m_textLocationLines     = (TextView)findViewById(R.id.TextViewLocationLines);
		m_textLocationLines2    = (TextView)findViewById(R.id.TextViewLocationLines2);
		m_imageLocation         = (ImageView)findViewById(R.id.ImageViewLocation);
		m_buttonDismissAlarm    = (Button)findViewById(R.id.ButtonDismissAlarm);
		m_buttonSnoozeAlarm     = (Button)findViewById(R.id.ButtonSnoozeAlarm);
		m_layoutButtons         = (LinearLayout)findViewById(R.id.LinearLayoutButtons);

		// On the newer interface the dismiss/snooze buttons and their layout are re-bound to the
		// NewInterface variants. The old button row is hidden, and tapping the layout opens the
		// snooze-time list instead of using the spinner.
		if (App.useInterfaceV4OrHigher(getContext())) {			
			m_buttonDismissAlarm    = (Button)findViewById(R.id.ButtonDismissAlarmNewInterface);
			m_buttonSnoozeAlarm     = (Button)findViewById(R.id.ButtonSnoozeAlarmNewInterface);
			m_layoutButtons         = (LinearLayout)findViewById(R.id.LinearLayoutButtonsNewInterface);
			m_layoutSnoozeTimeNewInterface = (LinearLayout)findViewById(R.id.LinearLayoutButtonsNewInterface);
			
			this.findViewById(R.id.LinearLayoutButtons).setVisibility(View.GONE);
			this.findViewById(R.id.LinearLayoutButtonsNewInterface).setVisibility(View.VISIBLE);
			
			m_layoutButtons.setBackgroundColor(App.Colors.ColorDayHeaderBackground);
			
			m_layoutSnoozeTimeNewInterface.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onSnoozeTimeNewInterfaceClick();
				}
			});
		}
		
		m_textAlarmtone 		= (TextView)findViewById(R.id.TextViewAlarmtone);
		
		initializeLinking(R.id.LinearLayoutLinkingList, 0, true);
		initializeCategories(R.id.LinearLayoutCategoryList, 0, true);
		
		// Sets which kinds of link are made clickable in the note, from the noteLinks preference
		// with default 7; loadRecord applies it again after replacing the note text.
		int iNoteLinks = (int)App.getPrefLong("noteLinks", 7);
		noteLinksToLinkify(m_textNote,iNoteLinks);		
	
		// Truncates now to local midnight so that any due date earlier than today counts as
		// overdue, while a due date of today does not.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE,      0);
		cal.set(Calendar.SECOND,      0);
		cal.set(Calendar.MILLISECOND, 0);
		m_lCurrentDay = Utility.DateToGMT(cal.getTimeInMillis());
		
		m_spinnerSnooze = (Spinner)findViewById(R.id.SpinnerSnoozeTime);
		Utility.fillSpinner(m_spinnerSnooze, getContext(), AlarmOptionsActivity.getSnoozeOptions(getContext()), false, R.layout.spinner_white_text);
		
		// If launched with a view or main intent, take the record id from the uri
		Intent i2 = intent;
		// A VIEW or MAIN launch carries the record id as the last path segment of its data uri,
		// for example a uri ending in /42 gives m_lRecordID 42.
		if ((i2 != null && i2.getAction().equalsIgnoreCase(Intent.ACTION_VIEW)) ||
			(i2 != null && i2.getAction().equalsIgnoreCase(Intent.ACTION_MAIN))) {
			m_uri = i2.getData();
			m_lRecordID = Long.parseLong(m_uri.getLastPathSegment());
		}
	
		// Swipe gestures go through GenericGestureListener to onPreviousRecord/onNextRecord, which
		// depend on the id cursor built by setupNextPreviousCursor.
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
		
		// onDismissAlarm and onSnoozeAlarm end by calling finish, and the loadRecord after each
		// one refreshes the views if the activity is still showing in the meantime.
		m_buttonDismissAlarm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDismissAlarm();
				loadRecord();
			}
		});
		
		m_buttonSnoozeAlarm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSnoozeAlarm();
				loadRecord();
			}
		});

		// A long press bypasses the spinner and opens a list of snooze times; the chosen one is
		// applied at once through onSnoozeAlarm(long).
		m_buttonSnoozeAlarm.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				onSnoozeAlarmPrompt();
				return true;
			}
		});
	
		m_checkCompleted.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onComplete();
			}			
		});
		
		// With the card theme, tapping the status text also toggles completion, the same as the
		// checkbox.
		if (useCardTheme() == true) {
			m_textStatus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onComplete();
				}
			});
		}
		
		// The location image and the location layout both open a map for m_cLocation.Name. The
		// address lines copy the location instead, and a long press on either also copies it.
		View.OnClickListener imageLocationOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	launchMap(m_cLocation.Name);
            }
        };

        View.OnClickListener locationLinesOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	onClickLocationLines();
            }
        };
        
        View.OnLongClickListener locationOnLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
            	return onLongClickLocation();
            }
        };
        
		m_imageLocation.setOnClickListener(imageLocationOnClickListener);
		this.findViewById(R.id.LinearLayoutLocation).setOnClickListener(imageLocationOnClickListener);
    	this.findViewById(R.id.linearLayoutLocationLines).setOnClickListener(locationLinesOnClickListener);

		// Set up some long click events
		this.findViewById(R.id.LinearLayoutLocation).setOnLongClickListener(locationOnLongClickListener);
		m_imageLocation.setOnLongClickListener(locationOnLongClickListener);
		this.findViewById(R.id.LinearLayoutNote).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
            	return onLongClickNotes();
            }
        });		
				
        initContextMenu();
		
		// The subject layout is the context view id kept by the base class; four layouts are
		// registered for the context menu that adjustContextMenu later tailors.
		m_iContextViewID = R.id.LinearLayoutSubject;
		registerForContextMenu(this.findViewById(R.id.LinearLayoutSubject));
    	registerForContextMenu(this.findViewById(R.id.LinearLayoutLocation));		
    	registerForContextMenu(this.findViewById(R.id.LinearLayoutLinking));
    	registerForContextMenu(this.findViewById(R.id.LinearLayoutAttachments));

    	// For <API 11 register the notes field as a whole so it can have a context menu
    	if (App.GetSdkVersion() < 11)
    		registerForContextMenu(m_textNote);
    	setTextViewSelectable(m_textNote, true);
    	
    	// Scroll back to the top
		this.getScrollView().smoothScrollTo(0, 0);
		
		// Each selection first keeps the previous choice in m_lLastSnoozeMilliseconds, then stores
		// the new item id. An id of -2 opens the custom-minutes dialog, whose dismiss replaces the
		// -2 with real milliseconds.
		m_spinnerSnooze.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int iPosition, long id) {
		        Spinner sp = (Spinner) OpportunityViewActivity.this.findViewById(R.id.SpinnerSnoozeTime);
		        OpportunityViewActivity.this.changeAppearance(sp);
				m_lLastSnoozeMilliseconds = m_lSnoozeMilliseconds;
			        
				Utility.SpinnerItem item = (Utility.SpinnerItem)m_spinnerSnooze.getItemAtPosition(iPosition);
				long lValue = item.m_lId;
				
				if (lValue == -2) {
					showDialog(OpportunityViewActivity.DIALOG_CUSTOM_SNOOZE);
				}
				
				m_lSnoozeMilliseconds = lValue;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		// Opens the second map picture full size only when its name is non-empty and the file
		// exists under the location pictures folder.
		this.findViewById(R.id.imageViewLocationThumbnail).setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
                if (m_cLocation.MapFileOther != null && m_cLocation.MapFileOther.length() > 0 &&
                	Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + m_cLocation.MapFileOther)) {
					showImageDialog(App.getStorageLocationLocationPictures(getContext()) + m_cLocation.MapFileOther);
                }
			}
		});

		m_iDisplaySizeID = DejaLink.loadDisplaySize(this); // Load our display size from settings (small, normal, large)
		// Scaling is applied to the main parent layout, with the listed ids passed as exceptions;
		// fonts are updated for the button row and the main layout, and the card theme goes onto
		// the main layout.
		changeAppearance(
				(LinearLayout)findViewById(R.id.LinearLayoutMainParent), 
				new int[] { R.id.LinearLayoutTitle, 
							R.id.textViewSnoozeTimeUnits });
		updateAllFonts((LinearLayout)findViewById(R.id.LinearLayoutButtons));
	    updateAllFonts((LinearLayout)findViewById(R.id.LinearLayoutMain));
		updateCardTheme((LinearLayout)findViewById(R.id.LinearLayoutMain), m_iThemeID);
		((AttachmentListControl)findViewById(R.id.attachmentListControl)).setThemeID(m_iThemeID);
		updateNoteFontSize(m_textNote);
	}

	@Override
	public boolean loadRecord(long iRecordID) {
		m_lRecordID = iRecordID;
		return loadRecord();
	}
	
	@Override
	@SuppressWarnings("deprecation")
	protected boolean loadRecord() {
		Cursor cursor          = null;
		boolean bDataLoaded    = false;
		boolean bPrivateRecord = false; // Private record while the privacy password is not valid
		ClxSimpleDateFormat dateFormat = ClxSimpleDateFormat.getDateFormat(getContext());
		ClxSimpleDateFormat timeFormat = ClxSimpleDateFormat.getTimeFormat(getContext());

		// Date formats in UTC for untimed dates
		ClxSimpleDateFormat dateFormatGMT = ClxSimpleDateFormat.getDateFormat(getContext());
		ClxSimpleDateFormat timeFormatGMT = ClxSimpleDateFormat.getTimeFormat(getContext());
		dateFormatGMT.setTimeZone(TimeZone.getTimeZone("UTC"));
		timeFormatGMT.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		try {
			// Nothing is read when there is no record id or no database; all layouts are then
			// hidden below, and the completion widgets are hidden too.
			if (m_lRecordID > 0 && App.DB != null) {
				cursor = App.DB.getTask(m_lRecordID);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						// Column 14 is the private flag. The record is withheld only when that
						// flag is 1 and the privacy password is not currently valid; an unlocked
						// private record loads normally.
						bPrivateRecord = (cursor.getLong(14) == 1) && DejaLink.isPrivacyPasswordValid(true) == false;
						if (bPrivateRecord == false) {
							m_textSubject.setText(cursor.getString(1));
							m_textProject.setText(cursor.getString(20));
							
							// Due date
							long lDueDate  = Utility.verifyUntimedDateInUTC(cursor.getLong(4));
														
							// Parse the opportunity fields from the note field
							String sNote = cursor.getString(6);
							// When parsing succeeds, the note view shows only the remaining Note
							// text and the opportunity rows are filled further down; on null the
							// raw note column is shown.
							m_opportunityFields = App.DB.parseOpporuntiyFields(lDueDate, sNote);
							if (m_opportunityFields != null)
								m_textNote.setText(m_opportunityFields.Note);
							else
								m_textNote.setText(sNote);
							
							m_textStatus.setText(cursor.getString(10)); // status
							
							// Set up linkify
							int iNoteLinks = (int)App.getPrefLong("noteLinks", 7);
							noteLinksToLinkify(m_textNote,iNoteLinks);
													
							// Add category labels
							m_sCategories = null;
							// Column 9 is preferred for categories, with column 2 as the fallback
							// when it is null or empty. The result feeds both the category list
							// and the V4 title line.
							String sCat = cursor.getString(9);
							if (sCat == null || sCat.length() == 0)
								sCat = cursor.getString(2);    // Use the main category field if not set
							addCategories(sCat);
							
							if (App.useInterfaceV4OrHigher(getContext())) {
								fillCategoryLineView((CategoryLineView)this.findViewById(R.id.categoryLineViewTitle), sCat);
								findViewById(R.id.categoryLineViewTitle).setVisibility(View.VISIBLE);
							}
							
							// Start and due dates are formatted with the UTC formatters so an
							// untimed date keeps its calendar day; a stored 0 means unset and
							// clears the label.
							long startTimestamp = Utility.verifyUntimedDateInUTC(cursor.getLong(13)); // Start timestamp
							Date dateStart = null;
							dateStart = new Date(startTimestamp);
							if (startTimestamp != 0) {
								if (useCardTheme()) {
									m_textStartDate.setText(Utility.getString(getString(R.string.starts_on), dateFormatGMT.format(dateStart)));
								}
								else
									m_textStartDate.setText(dateFormatGMT.format(dateStart));
							}
							else
								m_textStartDate.setText("");
								
							Date dateDue = null;
							dateDue = new Date(lDueDate);
							if (lDueDate != 0) {
								if (useCardTheme()) {
									m_textDueDate.setText(Utility.getString(getString(R.string.due_on), dateFormatGMT.format(dateDue)));									
								}
								else
									m_textDueDate.setText(dateFormatGMT.format(dateDue));
								
								// For example, a due date of yesterday's UTC midnight is less than
								// today's m_lCurrentDay, so the rollover menu item becomes
								// visible.
								if (lDueDate < m_lCurrentDay) {
									m_bOverdue = true; // Set if the task is past due
								}
							}
							else {
								m_textDueDate.setText("");
							}
							
							boolean bHideNumbers = false;
							// Column 11 is the percent done and column 5 is the complete flag.
							// Under the card theme, 0% not complete and 100% complete show just
							// the checkbox; a value like 40% shows "40%".
							int iPercent = cursor.getInt(11);
							int iComplete = cursor.getInt(5);
							boolean bComplete = (iComplete != 0);
							if (useCardTheme()) {
								if ((iPercent == 0 && bComplete == false) ||
									(iPercent == 100 && iComplete == 1)) {
									bHideNumbers = true; // Just show the checkbox and no number if incomplete (0%) or complete (100%)
								}
							}
							
							if (bComplete == false) {
								if (bHideNumbers == true) {
									m_textCompleted.setText("");									
								}
								else {
									m_textCompleted.setText(Integer.toString(iPercent) + "%");
								}
								m_bCompleted = false;
							}
							else {
								if (bHideNumbers == true) {
									m_textCompleted.setText("");									
								}
								else {
									m_textCompleted.setText("100%");
								}
								m_bCompleted = true;
							}
							m_checkCompleted.setChecked(m_bCompleted);	
							
							// Priority style 2 shows the custom text from column 12, and style 1
							// shows the raw number from column 3. Any other style maps 1 to High
							// and 2 to Normal; every other value shows Low.
							long lPriorityStyle = Tasks.getPriorityStyle();
							if (lPriorityStyle == 2) {
								String sCustom = cursor.getString(12);
								m_textPriority.setText(sCustom);								
							}
							else {
								int iPriority = cursor.getInt(3); // priority
								if (lPriorityStyle == 1) {
									m_textPriority.setText(Integer.toString(iPriority));
								}
								else {
									switch(iPriority) {
									case 1:  m_textPriority.setText(R.string.High); break;
									case 2:  m_textPriority.setText(R.string.Normal); break;
									default: m_textPriority.setText(R.string.Low); break;
									}
								}
							}
							
							getIntent();
							boolean bLaunchedByAlarm = isLaunchedAsAlarm();
							String sTemp;
							// Dismiss/snooze buttons appear when the alarm time in column 8 is set
							// and already past, or when the view was launched by an alarm and the
							// task was not completed here.
							long lAlarmDateTime = cursor.getLong(8); // Get the alarm datetime
							if ((lAlarmDateTime > 0 && lAlarmDateTime <= System.currentTimeMillis()) ||
								(bLaunchedByAlarm == true && m_bCompletedWhileOnScreen == false)) {
								showDismissButton(true);
							}
							else
								showDismissButton(false);
										
							// Set the alarm date/time label
							if (lAlarmDateTime > 0)
								sTemp = dateFormat.format(lAlarmDateTime)+" "+timeFormat.format(lAlarmDateTime);
							else
								sTemp = null;
		
							if (useCardTheme()) {
								if (sTemp != null && sTemp.length() > 0)
									m_textAlarm.setText(Utility.getString(getString(R.string.alarm_at), sTemp));
								else
									m_textAlarm.setText("");								
							}
							else
								m_textAlarm.setText(sTemp);
							
							// The private label and m_bIsPrivate follow column 14; the follow-up
							// actions pass m_bIsPrivate on as extraPrivate.
							if (cursor.getLong(14) == 1) { // Private
								if (useCardTheme())
									m_textPrivate.setText(getContext().getString(R.string.field_private));
								else
									m_textPrivate.setText(getContext().getString(R.string.Yes));
								m_bIsPrivate = true; // Used when creating follow-ups
							}
							else {
								m_textPrivate.setText("");
								m_bIsPrivate = false;
							}
							
							// Build the links fields
							addLinks(cursor.getString(15), cursor.getString(16),"");
							
							// Repeat Rule
							String sRepeatRule = cursor.getString(21);
							if (sRepeatRule != null)
								sRepeatRule = sRepeatRule.trim();
							if (sRepeatRule == null || sRepeatRule.equals("")) {
								m_textRepeatrule.setText("");
							}
							else {
								RecurringHelper info = new RecurringHelper(sRepeatRule, cursor.getLong(4), null, null);
								info.m_bAllday = true;
								if (useCardTheme())
									m_textRepeatrule.setText(info.getDisplayText(getContext(), ", "));
								else
									m_textRepeatrule.setText(info.getDisplayText(getContext()));
								m_bIsRecurring = true; // Used when copying to create event
							}
					
							// The snooze stored with the record; showDismissButton selects it in
							// the spinner, and getCurrentSnoozeTime falls back to it.
							m_lLastSnooze = cursor.getLong(24);
							
							// Location info
							m_dLocationLongitude = cursor.getDouble(28);
							m_dLocationLatitude  = cursor.getDouble(29);
							m_cLocation.Latitude     = cursor.getDouble(29);
							m_cLocation.Longitude    = cursor.getDouble(28);
							m_cLocation.Name    = cursor.getString(7);
							m_cLocation.Company = cursor.getString(34);
							m_cLocation.Street  = cursor.getString(35);
							m_cLocation.City    = cursor.getString(36);
							m_cLocation.State   = cursor.getString(37);
							m_cLocation.Zip     = cursor.getString(38);							
							m_cLocation.Country   = cursor.getString(39);
							m_cLocation.MapType   = cursor.getInt(40);
							m_cLocation.MapFile   = cursor.getString(41);
							m_cLocation.MapFileOther = cursor.getString(42);
							
							setLocation(m_cLocation.Name);
							
							// Set the map picture if it exists, otherwise leave as-is
							String sFilePath  = cursor.getString(41);             // MapFile
							// The map picture is replaced only when its file exists; otherwise the
							// image already in the view is left unchanged.
							ImageView mapFIle = (ImageView)findViewById(R.id.ImageViewLocationMap);
							if (!Utility.isNullOrEmpty(sFilePath) && mapFIle != null && Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + sFilePath)) {
								Bitmap bmImg = BitmapFactory.decodeFile(App.getStorageLocationLocationPictures(getContext()) + sFilePath);
								mapFIle.setImageBitmap(bmImg);
							}
							
							// Set up the location thumbnail picture
							sFilePath  = cursor.getString(42);             // MapFileOther
							ImageView locationThumbnailImageView = (ImageView)findViewById(R.id.imageViewLocationThumbnail);
							if (!Utility.isNullOrEmpty(sFilePath) && locationThumbnailImageView != null && Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + sFilePath)) {
								Bitmap bmImg = BitmapFactory.decodeFile(App.getStorageLocationLocationPictures(getContext()) + sFilePath);
								locationThumbnailImageView.setImageBitmap(bmImg);
								locationThumbnailImageView.setVisibility(View.VISIBLE);
							} else {
								locationThumbnailImageView.setVisibility(View.GONE);
							}
							
							// The alarm tone label is hidden
							TextView alarmToneTextView = (TextView)findViewById(R.id.TextViewAlarmtone);
							alarmToneTextView.setVisibility(View.GONE);
							
						    // Add any attachments to the list
							AttachmentListControl attachmentListControl = ((AttachmentListControl)findViewById(R.id.attachmentListControl));
							// The attachment list is cleared before records of type 3 are added,
							// so reloading does not duplicate entries; the section is hidden when
							// nothing was added.
							attachmentListControl.clearAttachments();
							attachmentListControl.addAttachments(App.DB.getAttachmentInfos(3, m_lRecordID));
							if (attachmentListControl.getAttachments().size() == 0)
								findViewById(R.id.LinearLayoutAttachments).setVisibility(View.GONE);
						    else
						    	findViewById(R.id.LinearLayoutAttachments).setVisibility(View.VISIBLE);
						    BaseActivity.updateAllFonts(attachmentListControl);
							
							// Update any opportunity fields
							if (m_opportunityFields != null) {
								m_textOpportunityProbabilty = (TextView)findViewById(R.id.textViewOpportunityProbabilty);
								m_textOpportunityTotal  = (TextView)findViewById(R.id.textViewOpportunityTotal);
								m_textOpportunityProcess  = (TextView)findViewById(R.id.textViewOpportunityProcess);
								m_textOpportunityStage = (TextView)findViewById(R.id.textViewOpportunityStage);
								m_textOpportunityEstimatedCloseDate = (TextView)findViewById(R.id.textViewOpportunityEstimateCloseDate);
								m_textOpportunityProbabilty.setText(Utility.getString(getString(R.string.probability), Integer.toString(m_opportunityFields.Probability)));
								m_textOpportunityTotal.setText(Utility.getString(getString(R.string.product_total), m_opportunityFields.ProductTotalString));
								m_textOpportunityProcess.setText(m_opportunityFields.Process);
								m_textOpportunityStage.setText(m_opportunityFields.Stage);
								m_textOpportunityEstimatedCloseDate.setText(Utility.getString(getString(R.string.estimated_due_date), dateFormatGMT.format(m_opportunityFields.EstimatedCloseDate)));
							}
							
							bDataLoaded = true;
						}
					}
				}
			}
		}
		catch(Exception ex) {
			Log.e(TAG, "loadRecord()", ex);
		}
		
		// The cursor is closed on every path, including after an exception in the try block.
		if (cursor != null) cursor.close();

		// The third argument is true when nothing loaded, so each row and its containing layout
		// follow the load result together.
		setVisibility(m_textSubject     , R.id.LinearLayoutSubject,            !bDataLoaded);
		setVisibility(m_textStartDate   , R.id.LinearLayoutStartDate,          !bDataLoaded);
		setVisibility(m_textDueDate     , R.id.LinearLayoutDueDate,            !bDataLoaded);
		setVisibility(m_textPriority    , R.id.LinearLayoutPriority,           !bDataLoaded);
		setVisibility(m_textStatus      , R.id.LinearLayoutStatus,             !bDataLoaded);
		setVisibility(m_textLocation    , R.id.LinearLayoutLocation,           !bDataLoaded);
		setVisibility(m_textLocationLines , R.id.TextViewLocationLines,        !bDataLoaded);
		setVisibility(m_textLocationLines2 , R.id.TextViewLocationLines2,      !bDataLoaded);
		setVisibility(m_textProject     , R.id.LinearLayoutProject,            !bDataLoaded);
		setVisibility(m_textNote        , R.id.LinearLayoutNote,               !bDataLoaded);
		setVisibility(m_textAlarm       , R.id.LinearLayoutAlarm,              !bDataLoaded);
		setVisibility(m_textPrivate     , R.id.LinearLayoutPrivate,            !bDataLoaded);
		setVisibility(m_textRepeatrule, R.id.LinearLayoutRepeatrule,           !bDataLoaded);
		setVisibility(m_checkCompleted, R.id.LinearLayoutCompleted,            !bDataLoaded);
		// The opportunity views are only looked up once opportunity fields were loaded
		if (m_textOpportunityProbabilty != null) {
			setVisibility(m_textOpportunityProbabilty, m_textOpportunityProbabilty.getId(),           !bDataLoaded);
			setVisibility(m_textOpportunityTotal, m_textOpportunityTotal.getId(),           !bDataLoaded);
			setVisibility(m_textOpportunityProcess, m_textOpportunityProcess.getId(),           !bDataLoaded);
			setVisibility(m_textOpportunityStage, m_textOpportunityStage.getId(),               !bDataLoaded);
			setVisibility(m_textOpportunityEstimatedCloseDate, m_textOpportunityEstimatedCloseDate.getId(), !bDataLoaded);
		}

		// Linking and category sections show only when data loaded and they have content;
		// m_sCategories was reset before addCategories, so stale categories from a previous record
		// do not keep the section visible.
		String link = getLinkIds();
		if (link == null || link.length() == 0 || bDataLoaded == false)
			this.findViewById(R.id.LinearLayoutLinking).setVisibility(View.GONE);
		else
			this.findViewById(R.id.LinearLayoutLinking).setVisibility(View.VISIBLE);

		if (m_sCategories == null || m_sCategories.length() == 0 || bDataLoaded == false)
			this.findViewById(R.id.LinearLayoutCategory).setVisibility(View.GONE);
		else
			this.findViewById(R.id.LinearLayoutCategory).setVisibility(View.VISIBLE);
		
		// Highlight search criteria if we launched this Activity from a search result
		if (m_bLaunchedFromSearch == true) {
			highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textNote);
			highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textSubject);
			
			// Try to search the location info in a few ways
			highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textLocation);
			highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textLocationLines);
			highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textLocationLines2);
		}

		// Do this last so its on top
		if (bPrivateRecord == true) {
			// The unlock dialog depends on the privacy unlock mode preference: mode 0 shows one
			// dialog id and any other value, including the default -1, shows the other. Loading is
			// then reported as done and the alarm buttons are hidden.
			long lSelection = App.getPrefLong(getContext(), "privacyUnlockMode", -1);
			m_bShowPrivateDialog = true;
			if (lSelection == 0) 
				showDialog(5889002);
			else
				showDialog(5889014);

			bDataLoaded = true; // Private data is "loaded", but not really
			showDismissButton(false);
		}
		
		// On a failed load the completion widgets and attachments are hidden as well, and the
		// method still reports success.
		if (bDataLoaded == false) {
			m_checkCompleted.setVisibility(View.GONE);
			m_textCompleted.setVisibility(View.GONE);
			this.findViewById(R.id.LinearLayoutAttachments).setVisibility(View.GONE);
			showDismissButton(false);
			bDataLoaded = true;
		}
		
		// If there is no start date shown then align due date to the left
		if (this.findViewById(R.id.LinearLayoutStartDate).getVisibility() == View.GONE &&
			this.findViewById(R.id.LinearLayoutDueDate).getVisibility() == View.VISIBLE) {
			m_textDueDate.setGravity(Gravity.LEFT);
		}
		else {
			m_textDueDate.setGravity(Gravity.RIGHT);
		}

		Log.d(TAG, "loadRecord() "+m_textSubject.getText());
		return bDataLoaded;
	}

	@Override
	protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo) {
		super.adjustContextMenu(menu, menuInfo);
		
		if (menu.findItem(R.id.item_menu_complete) != null) {
			if (m_bCompleted)
				menu.findItem(R.id.item_menu_complete).setTitle(R.string.action_uncomplete);
			else
				menu.findItem(R.id.item_menu_complete).setTitle(R.string.action_complete);
		}

		MenuItem menuItem = menu.findItem(R.id.item_menu_rollover2);
		if (menuItem != null) {
			menuItem.setVisible(m_bOverdue);
		}
		else if (menu.findItem(R.id.item_menu_rollover) != null) {
			menu.findItem(R.id.item_menu_rollover).setVisible(m_bOverdue);
		}
	}
	
	// This is called when the options menu is opened. Many items may be disabled or enabled here based on certain conditions.
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The options menu must contain both the complete and rollover items, because findItem
		// results are used here without a null check.
		super.onPrepareOptionsMenu(menu);
		
		if (m_bCompleted)
			menu.findItem(R.id.item_menu_complete).setTitle(R.string.action_uncomplete);
		else
			menu.findItem(R.id.item_menu_complete).setTitle(R.string.action_complete);
		
		menu.findItem(R.id.item_menu_rollover).setVisible(m_bOverdue);
		
		return true;
	}
	
	@Override
	protected boolean onMenuItem(int iMenuID) {
		boolean bHandled = false;
		
		bHandled = super.onMenuItem(iMenuID);				
		switch(iMenuID) {
	    case R.id.item_menu_complete:
	    		onComplete();
	    		bHandled = true;
			break;
		case R.id.item_menu_rollover:
		case R.id.item_menu_rollover2:
			onRollover();
			bHandled = true;
			break;
		case R.id.item_menu_send_task:
			sendVCalTask(m_lRecordID);
			bHandled = true;
			break;
		case R.id.item_menu_create_event_copy:
			onCreateEventCopy();
			bHandled = true;
			break;
		}
		
		return bHandled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 matches the edit launched by onEdit. A result of -10 means the record was
		// deleted in the editor, so this view closes.
		super.onActivityResult(requestCode, resultCode, data);
	
		if (requestCode == 1) {
			if (resultCode == -10) {
				Log.d(TAG, "Closing activity since it was deleted on the view/edit screen");
				finish();
			}
			else
			{
				// The editor may return a different autoid, which becomes the shown record.
				// Without an extra, the default id 0 is used. The edited flag stops further
				// alarm-launch handling.
				if (data != null) {
					m_lRecordID = data.getLongExtra("autoid", 0);
				    m_bEditedRecord = true;
				}
				loadRecord();
			}
		}
	}

	private void onComplete() {
		// The new state is sent to App.completeTask first, then mirrored locally. Because
		// loadRecord runs after the toggle, m_bCompletedWhileOnScreen is already set and the alarm
		// buttons disappear. The toast appears only when completing, not when uncompleting.
		Log.d(TAG, "onComplete()");
		App.completeTask(getContext(), m_lRecordID, !m_bCompleted, null);
		m_bCompleted = !m_bCompleted;
		if (m_bCompleted)
			m_bCompletedWhileOnScreen = true;
		
		onUserChangedRecord(3, m_lRecordID);
		loadRecord();
		
		// Give the user some acknowledgement that their task was completed
		if (m_bCompleted) {
			Toast.makeText(getContext(), App.getCompletedTaskString(getContext(), m_lRecordID), Toast.LENGTH_SHORT).show();
		}
	}
	
	private void onRollover() {
		// Writes a new startTimestamp derived from the current time, kept in local wall time but
		// re-expressed in UTC by changeTimeZoneAndKeepTime and then passed through
		// verifyUntimedDateInUTC. It also records the modification time, clears m_bOverdue and
		// pushes a cloud sync when enabled.
		ContentValues values   = null;
    	Calendar      calendar = null;
    	long          lTime = 0;
    	
		try {
			calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			calendar.set(Calendar.MINUTE,      0);
			calendar.set(Calendar.SECOND,      0);			
			calendar.set(Calendar.MILLISECOND, 0);
			calendar.set(Calendar.HOUR_OF_DAY, 12); // Stick at noon
			lTime = ClSqlDatabase.changeTimeZoneAndKeepTime(System.currentTimeMillis(), TimeZone.getDefault().getID(), TimeZone.getTimeZone("UTC").getID());			
			calendar.setTimeInMillis(lTime);
			calendar.setTimeInMillis(Utility.verifyUntimedDateInUTC(calendar.getTimeInMillis()));

			lTime = calendar.getTimeInMillis();
    			
			values = new ContentValues();
			values.put("modifiedHH", System.currentTimeMillis());			
			values.put("startTimestamp", lTime);

			App.DB.updateTask(m_lRecordID, values);

			// loadRecord only ever sets m_bOverdue to true, so this reset is what hides the
			// rollover item after a rollover.
			m_bOverdue = false; // We just rolled over task
			
			if (App.isCloudPushSync(getContext())) {
				App.runCloudPushSync(getContext());
			}
		}
		catch(Exception ex) {
			Log.e(TAG, "rollover failed", ex);
		}
		
		// Runs even when the update failed, so the view always shows what is actually stored.
		loadRecord();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		try {
			// The id cursor is built before loadRecord so swipes work on the first resume, and the
			// alarm checks come after loadRecord because they read the m_bIsAlarmed value that it
			// sets.
			setupNextPreviousCursor();
			this.loadRecord();
			
			this.getIntent();
			if (this.isLaunchedAsAlarm()) {
				Log.d(TAG,"Activity opening due to alarm notification being tapped");
			}
			
			// An alarm launch where loadRecord found no due alarm, for example because it was
			// already dismissed elsewhere, closes the view and clears that task's notification.
			if (App.DB != null && isLaunchedAsAlarm() == true && m_bIsAlarmed == false) {
				finish();
				TaskAlarm.dismissNotificationMgr(getContext(), App.AlarmDB != null ? App.AlarmDB.getAlarmIDByTaskID(m_lRecordID) : 0);
			}
		
			// Make sure our next alarm is set after we close this alarm
			if (App.AlarmDB != null && isLaunchedAsAlarm() == true) {
				App.AlarmDB.setNextAlarm(System.currentTimeMillis());
			}
		}
		catch(Exception ex) {
			Log.e(TAG,"onResume()",ex);
		}
	}

	@Override
	protected void onEdit() {
		super.onEdit();
		
	    Intent intent = new Intent(getContext(), OpportunityEditActivity.class);
	    intent.setData(ContentUris.withAppendedId(Tasks.CONTENT_URI, m_lRecordID));
	    intent.setAction(Intent.ACTION_EDIT);

	    startActivityForResult(intent, 1);
	}
	
    /**
     * Both prefs are zeroed to force the next alarm to be recomputed. With no alarm row for this
     * task, the task's alarmDateTime is cleared directly and its contact next action refreshed;
     * otherwise App.dismissTaskAlarm handles it. The activity always closes unless no alarm
     * database can be opened.
     */
    protected void onDismissAlarm() {
    	if (App.AlarmDB == null) {
    		App.openAlarmDatabase(getContext());     		
     	}
     
    	// If the user has turned off alarms, we wont have the alarm database open,
     	// this is a problem if we are alarming during that state      	
     	if (App.AlarmDB == null) {
     		Log.d(TAG,"onDismissAlarm() - Alarm database not available, ignoring");
     		return;
     	}
		
    	App.setPrefLong("alarmNextIDTask", 0);    // Force an alarm update    			
    	App.setPrefLong("alarmNextTimeTask", 0);  // Force an alarm update    	
    	
		long lTaskAlarmID = 0; 
		if (m_lRecordID > 0) 
			lTaskAlarmID = App.AlarmDB.getTaskAlarmId(m_lRecordID);

		// A missing alarm id is logged with the alarm table, and every alarm notification is
		// cleared so none is left on screen.
		if (lTaskAlarmID == 0) {
			Log.d(TAG,"Unable to find alarm id (TaskID="+m_lRecordID+")");
			App.AlarmDB.logAlarmTable();
			
			// Make sure we don't keep this alarm around by making sure we close all notifications
			AlarmBroadcast.dismissAllAlarmNotifications41(getContext());
		}
		
        Log.d(TAG,"onDismissAlarm() "+lTaskAlarmID);
        if (lTaskAlarmID == 0 && App.DB != null) {
			ContentValues values = new ContentValues();
			values.put("alarmDateTime", 0);
        	App.DB.updateTask(m_lRecordID, values);
        	App.DB.updateContactNextAction(3, m_lRecordID);
        }
		else {
			App.dismissTaskAlarm(getContext(), lTaskAlarmID, m_lRecordID);
		}

		Log.d(TAG,"Closing activity");
        finish();		
    }

    /**
     * Sets the next task alarm three minutes from now through the preference, clears this task's
     * notification, and reschedules. It does not need an alarm database; the alarm id lookup is
     * skipped when none is open.
     */
    protected void onSnoozeAlarmNoDB() {
    	Calendar calendar = Calendar.getInstance();
    	calendar.add(Calendar.MINUTE, 3);
    	long lSnoozeTime = calendar.getTimeInMillis();
    	
		// Store the snooze time in the preferences since the database could not be updated
    	App.setPrefLong(getContext(), "alarmNextTimeTask", lSnoozeTime);
    	
		TaskAlarm.dismissNotificationMgr(getContext(), App.AlarmDB != null ? App.AlarmDB.getAlarmIDByTaskID(m_lRecordID) : 0);
	    ClSqlDatabase.setNextAlarmEvent(getContext());
    }
    
    /**
     * Uses the resolved snooze time from getCurrentSnoozeTime; see that method for the fallbacks.
     */
    protected void onSnoozeAlarm() {
    	onSnoozeAlarm(getCurrentSnoozeTime());
    }
    
    /**
     * Same setup as onDismissAlarm. Unlike dismiss, App.snoozeTaskAlarm is called even when the
     * alarm id is 0, with the task id and the chosen milliseconds, and then the activity finishes.
     */
    protected void onSnoozeAlarm(long lSnoozeTime) {
    	if (App.AlarmDB == null) {
    		App.openAlarmDatabase(getContext());     		
     	}
     
    	// If the user has turned off alarms, we wont have the alarm database open,
     	// this is a problem if we are alarming during that state      	
     	if (App.AlarmDB == null) {
     		Log.d(TAG,"onSnoozeAlarm() - Alarm database not available, ignoring");
     		return;
     	}
		
    	App.setPrefLong("alarmNextIDTask", 0);    // Force an alarm update    			
    	App.setPrefLong("alarmNextTimeTask", 0);  // Force an alarm update    	
    	
		long lTaskAlarmID = 0; 
		if (m_lRecordID > 0) 
			lTaskAlarmID = App.AlarmDB.getTaskAlarmId(m_lRecordID);

		if (lTaskAlarmID == 0) {
			Log.d(TAG,"Unable to find alarm id (TaskID="+m_lRecordID+")");
			App.AlarmDB.logAlarmTable();
			
			// Make sure we don't keep this alarm around by making sure we close all notifications
			AlarmBroadcast.dismissAllAlarmNotifications41(getContext());
		}
		
        Log.d(TAG,"onSnoozeAlarm() "+lTaskAlarmID+" (SnoozeTime = "+lSnoozeTime+")");
        App.snoozeTaskAlarm(getContext(), lTaskAlarmID, m_lRecordID, lSnoozeTime);
        
		Log.d(TAG,"Closing activity");
        finish();		
    }
    
	// Bring up a list of snooze times to pick from for the snooze button
	protected void onSnoozeAlarmPrompt() {
		// The selection dialog returns the picked item as a SpinnerItem whose id is the snooze
		// length in milliseconds; a cancel or an empty result leaves the alarm alone.
		showGenericSelection(AlarmOptionsActivity.getSnoozeOptions(getContext()), -1, false, 
				new BaseActivity.SelectionDlgCallback() {
			@Override
			public void onResult(ArrayList<Object> items, boolean[] bCheckedItems, int iButtonID) {
				if (items != null && items.size() > 0) {
					Utility.SpinnerItem item = (Utility.SpinnerItem)items.get(0);
					if (item != null) {
						onSnoozeAlarm(item.m_lId);
						loadRecord();
					}
				}
			}

			@Override
			public void onCancel() {}
		});
	}
    
	/**
	 * Also records the alarm state in m_bIsAlarmed, which controls ads and the alarm checks in
	 * onResume. When shown, the spinner preselects the record's last snooze, or the snoozeTime
	 * preference (default 300000 ms, five minutes) when none is stored.
	 */
	protected void showDismissButton(boolean bDisplay) {
		Spinner sp = (Spinner)findViewById(R.id.SpinnerSnoozeTime);

		m_bIsAlarmed = bDisplay;
		if (bDisplay) {
			m_layoutButtons.setVisibility(View.VISIBLE);
			long lTimeout = m_lLastSnooze;
			if (lTimeout <= 0)
				lTimeout = App.getPrefLong("snoozeTime", 300000);
			
			setSpinnerTime(lTimeout, sp);
			
			// The old interface lays the buttons out side by side in landscape and stacked in
			// portrait; the new interface updates its value and unit labels instead.
			if (App.useInterfaceV4OrHigher(getContext()) == false) {
				if (App.isLandscape(this))
					m_layoutButtons.setOrientation(LinearLayout.HORIZONTAL);
				else
					m_layoutButtons.setOrientation(LinearLayout.VERTICAL);
			}
			else {
				// Initialize the value displayed for the snooze time
				updateSnoozeTimeNewInterfaceText();
			}
		}
		else
			m_layoutButtons.setVisibility(View.GONE);
	}

	@Override
	protected void onDelete() {
		super.onDelete();

		// The record is reported as deleted and the view closed only when the confirm callback
		// returns a positive result.
		App.deleteTaskConfirm(m_lRecordID, getContext(), new DejaLink.GenericCallback() {				
			@Override
			public void onComplete(int iResult) {
				if (iResult > 0) {
					onUserDeletedRecord(3, m_lRecordID);
					finish();
				}
			}
		}, m_iThemeID);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected boolean isAdvertisingOn() {
		// Ads are turned off while the record is alarming, whatever the base class decides.
		boolean bReturn = super.isAdvertisingOn();
		
		if (m_bIsAlarmed) bReturn = false; 
		
		return bReturn;
	}

	/**
	 * Selects the spinner entry whose id equals lMilliseconds exactly. If there is none, a new
	 * entry is labelled in the largest whole unit and appended, then selected. For example,
	 * 5400000 ms is 90 minutes, which is not a whole number of hours, so the label is in minutes;
	 * 7200000 ms gives "2" hours.
	 */
	protected void setSpinnerTime(long lMilliseconds, Spinner sp) {
		String sLabel = null;
		int iAlarmID  = -1;
		
		long lPos = lMilliseconds / 1000 / 60;
		if (sp == null) {
			Log.d(TAG,"setSpinnerTimer() - spinner is null, skipping");
			return;
		}
		
    	int iCount = sp.getCount();			
		boolean bFound = false;
		
		// The whole list is scanned, so if several entries share the value, the last one found is
		// selected.
		for(int i = 0; i < iCount; i++) {
			Utility.SpinnerItem cItem = ((Utility.SpinnerItem)sp.getItemAtPosition(i));
			
			if (cItem.m_lId == lMilliseconds) {
				bFound  = true;
				iAlarmID = i;
			}
		}
		
		if (bFound == false) {
			// 10080 is minutes per week, 1440 per day and 60 per hour; the checks go from the
			// largest unit down so 2880 minutes reads as 2 days and not 48 hours.
			if (lPos % 10080 == 0) {
				sLabel  = getContext().getString(R.string.alarm_x_weeks);
				lPos /= 10080;
			}
			else if (lPos % 1440 == 0) {
				sLabel  = getContext().getString(R.string.alarm_x_days);
				lPos /= 1440;
			}
			else if (lPos % 60 == 0) {
				sLabel  = getContext().getString(R.string.alarm_x_hours);
				lPos /= 60;
			}
			else {
				sLabel  = getContext().getString(R.string.alarm_x_minutes);
			}				

			// The unit strings carry a %d placeholder that is replaced by the count.
			sLabel  = sLabel.replace("%d", Integer.toString((int)lPos));
			ArrayAdapter cAdapter = (ArrayAdapter)sp.getAdapter();
			if (cAdapter != null) cAdapter.add(new Utility.SpinnerItem(sLabel, (long)lMilliseconds));
			else
			{
				Log.d(TAG,"Unable to set alarm options in spinner, adapter not set");
			}

			// The new entry is assumed to be last. If the adapter was missing nothing was added,
			// and the current last item is selected instead.
			iAlarmID = sp.getCount() - 1;
		}

		if (iAlarmID >= 0)
			sp.setSelection(iAlarmID);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The base class builds its own dialogs first, and only the custom snooze id is replaced
		// here.
		Dialog dialog = super.onCreateDialog(id);;
		
		switch(id) {
		case OpportunityViewActivity.DIALOG_CUSTOM_SNOOZE:
			dialog = new CustomAlarmDialog(getContext());
		    
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface cInterface) {
					CustomAlarmDialog cDialog = (CustomAlarmDialog)cInterface;

					// A cancelled dialog leaves m_lSnoozeMilliseconds unchanged. Otherwise the
					// minutes become milliseconds, for example 15 gives 900000. The label or
					// spinner is refreshed to match, and the value is saved as a custom snooze
					// time.
					if (cDialog.m_bCanceled == false) {
						m_lSnoozeMilliseconds = ((long)cDialog.m_iAlarmMinutes) * 1000 * 60;
						if (App.useInterfaceV4OrHigher(getContext())) {
							updateSnoozeTimeNewInterfaceText();
						}
						else {
							setSpinnerTime(((long)cDialog.m_iAlarmMinutes) * 1000 * 60, m_spinnerSnooze);
						}
						
						// Store as a custom snooze time
						App.DB.updateCustomSnoozeTimes(cDialog.m_iAlarmMinutes * 1000 * 60);
					}
				}
			});

			break;
		}
			
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		 switch (id) {
		 case OpportunityViewActivity.DIALOG_CUSTOM_SNOOZE:
			CustomAlarmDialog cDialog = (CustomAlarmDialog)dialog;
			
			// The dialog opens on the previous choice: 600000 ms becomes 10 minutes. The cast to
			// int happens before the division.
			if (m_lLastSnoozeMilliseconds >= 0) {
				cDialog.m_iAlarmMinutes = (int)m_lLastSnoozeMilliseconds / 60000;
			}
			break;
			
		case 5889012:
		{
			// For an alarm launch, the unlock dialog gets snooze and dismiss buttons. Its snooze
			// time comes from column 4 of the task's alarm row, or from the snoozeTime preference
			// (300000 ms) when that is 0 or missing. Its first text line comes from column 2 of
			// the same row, read through a second query.
			UnlockDialog unlockDialog = (UnlockDialog)dialog;
			
			if (isLaunchedAsAlarm()) {
				long lSnoozeTimeMilliseconds = 0;
				Cursor cursor = null;
				
				if (App.AlarmDB != null) {
					cursor = App.AlarmDB.getAlarmByTaskID(m_lRecordID);
				}	
				
				if (cursor != null) {
					if (cursor.moveToFirst() == true) {
						lSnoozeTimeMilliseconds = cursor.getLong(4); // Get our snooze time from the alarm
					}
					cursor.close();
				}
				
				if (lSnoozeTimeMilliseconds == 0)
					lSnoozeTimeMilliseconds = App.getPrefLong(getContext(), "snoozeTime", 300000L); 				
				
				String sText = null;
				if (App.AlarmDB != null) {
					cursor = App.AlarmDB.getAlarmByTaskID(m_lRecordID);
				}
				
				if (cursor != null) {
					if (cursor.moveToFirst() == true) {
						sText = cursor.getString(2);
					}
					cursor.close();
				}

				unlockDialog.setTextLine1(sText);
				unlockDialog.setSnoozeListener(true, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Uses the time chosen in the unlock dialog, not the view's own snooze
						// selection.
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
				unlockDialog.setSnoozeTime(lSnoozeTimeMilliseconds);
			}
			else {
				unlockDialog.setSnoozeListener(false, null, null);
			}

			break;   
		}
		case 5889011:
		{
			// For an alarm launch the password dialog also gets snooze and dismiss; its snooze
			// handler relies on onSnoozeAlarm calling finish itself.
			PasswordDialog passwordDialog = (PasswordDialog)dialog;
			
			if (isLaunchedAsAlarm()) {
				passwordDialog.setSnoozeListener(true, new View.OnClickListener() {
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
			}
			else {
				passwordDialog.setSnoozeListener(false, null, null);
			}

			break;   
		}
		 }
	}

	@Override
	protected void onPasswordVerified() {
		// A verified password reloads the record, which now passes the privacy check and fills the
		// fields.
		super.onPasswordVerified();
		
		loadRecord();
	}

	@Override
	protected void onPasswordFailed(String sReason) {
		// A failed or cancelled unlock closes the view, so a locked private record's fields are
		// never filled.
		super.onPasswordFailed(sReason);
		
		finish();
	}

	@Override
	protected void onPasswordCanceled() {
		super.onPasswordCanceled();
		
		finish();
	}


	@Override
	protected boolean setupNextPreviousCursor() {
		boolean bReturn = super.setupNextPreviousCursor();
		ArrayList<Long> cIds = new ArrayList<Long>();
		
		if (bReturn == false && m_cCursorListIds == null) {
			if (m_bLaunchedFromSearch == true) {
				boolean bCompletedTasks = App.getPrefLong("searchCompletedTasks", 1) == 1;
				int iQueryID = App.DB.getSearchSelection();
	        	String sSearch = this.getIntent().getStringExtra("extraSearchText");	        			        	
	        	String[] sCategoryFilters = this.getIntent().getStringArrayExtra("extraCategoryFilters");	        			        	
				
				String[] projection = new String[] { "_id", "private"  };
				ClSqlDatabase.QueryInfo queryInfo = App.DB.getTaskSearchQuery(projection, sSearch, iQueryID, bCompletedTasks, getLanguage(), sCategoryFilters);		    	
				
				String[] m_sFields       = queryInfo.m_sFields;
		    	String   m_sSelection    = queryInfo.m_sSelection; 
		    	String[] m_sSelectionArgs= queryInfo.m_sSelectionArgs;
		    	String   m_sSortOrder    = queryInfo.m_sSortOrder;

				m_cCursorListIds = App.DB.getTasks(m_sFields, m_sSelection, m_sSelectionArgs, m_sSortOrder);
		    	if (m_cCursorListIds != null) {
		    		m_iIdPosition = 0;
		    		
		    		// m_iIdPosition counts rows until the row whose id equals m_lRecordID; if no
		    		// row matches, it ends at the row count.
		    		boolean bSuccess = m_cCursorListIds.moveToFirst();
			    	while(bSuccess && m_cCursorListIds.getLong(0) != m_lRecordID) {
			    		m_iIdPosition++;
			    		
			    		bSuccess = m_cCursorListIds.moveToNext();
			    	}
					bReturn = true;
				}
			}
			else if (TasksListActivity.m_cLastQueryInfo != null && TasksListActivity.m_iCursorPosition >= 0 && App.DB != null) {
				m_cCursorListIds = App.DB.getTasks(new String[] { "_id", "private", "priority", "subject" },
												   TasksListActivity.m_cLastQueryInfo.m_sSelection, TasksListActivity.m_cLastQueryInfo.m_sSelectionArgs, TasksListActivity.m_cLastQueryInfo.m_sSortOrder,
												   null, //sqlHaving
												   TasksListActivity.m_cLastQueryInfo.m_bJoinCategory, // Include category join
												   null,
												   TasksListActivity.m_cLastQueryInfo.m_bJoinContacts, // Include contact join
												   TasksListActivity.m_cLastQueryInfo.m_bGroupByGTDStatus);
				if (m_cCursorListIds != null) {
					m_iIdPosition = TasksListActivity.m_iCursorPosition;
					m_cCursorListIds.moveToPosition(m_iIdPosition);
					bReturn = true;
				}
			}
		}
		
		return bReturn;
	}

	@Override
	protected void onCreateShortcut(int iAction) {
		long lRecordID = 0;
		String sIntent = null;
		String sClass = null;
		String sName = null;
		Bundle extras = new Bundle();

		if (iAction == 1) {
			sClass  = OpportunityViewActivity.class.getName();
			lRecordID = m_lRecordID;
			sIntent = Intent.ACTION_VIEW;
		}
		else if (iAction == 2) {
			sClass  = OpportunityEditActivity.class.getName();
			sIntent = Intent.ACTION_INSERT;
		}
		else if (iAction == 3) {
			sClass   = OpportunityEditActivity.class.getName();
			lRecordID  = m_lRecordID;
			sIntent = Intent.ACTION_EDIT;				
		}
			
		sName =  m_textSubject.getText().toString();
		if (sName == null || sName.length() == 0)
			sName = getString(R.string.unknown);
		
		// If we are creating an add task icon, then the text should reflect that
		if (iAction == 2)
			sName = getString(R.string.add_task);		

		Uri data = Tasks.CONTENT_URI;
		if (lRecordID > 0) {
			data = Uri.withAppendedPath(data, Long.toString(lRecordID));
		}			

		Shortcuts.addDesktopShortcut(getContext(), sClass, sName, R.drawable.main_tasks, extras, data, sIntent);
	}

	@Override
	protected void onCopy() {
		String sString = App.DB.taskToString(m_lRecordID);
		if (sString != null && sString.length() > 0)
			App.copyToClipboard(getContext(), sString);
	}

	protected void onCreateEventCopy() {
		// An id of 0 or a missing database does nothing. A recurring record asks whether to copy
		// this instance or the whole rule, while any other record copies directly with false.
		if (m_lRecordID == 0) return;
		if (App.DB == null) return;
		
		if (m_bIsRecurring) {
		    AlertDialog.Builder cDialogBuilder = new AlertDialog.Builder(getContext());
		    
		    cDialogBuilder.setTitle(R.string.app_name);
		    cDialogBuilder.setMessage(R.string.create_copy_as_event);
		    cDialogBuilder.setPositiveButton(R.string.recurring_this_instance,  new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface di, int arg1) {
					onCreateEventCopyConfirmed(true); // Copy only the instance
				}
			});
		    cDialogBuilder.setNeutralButton(R.string.recurring_all_instances,  new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface di, int arg1) {
					onCreateEventCopyConfirmed(false); // Copy entire recurring rule
				}
			});
		    cDialogBuilder.setNegativeButton(R.string.Cancel, null);

		    cDialogBuilder.show();
		}
		else
			onCreateEventCopyConfirmed(false);;		    
	}
	
	protected void onCreateEventCopyConfirmed(boolean bThisInstanceOnly) {
		// createEventFromTask returns 0 when no event was made. Otherwise the event is added as
		// internal, and its id is swapped for the internal event id before the editor opens on it
		// as a temporary record.
		long lEventID = 0;
		
		lEventID = App.DB.createEventFromTask(m_lRecordID, bThisInstanceOnly);
		if (lEventID != 0) {
			App.DB.addInternalEvent(lEventID);			
			
			// Bring up the editor for the new event
			lEventID = App.DB.getInternalEventId(lEventID);
			Intent intent = new Intent(getContext(), EventActivity.class);
			intent.putExtra("extraTempRecord", true);
		    intent.setData(ContentUris.withAppendedId(Events.CONTENT_URI, lEventID));
		    intent.setAction(Intent.ACTION_EDIT);

		    startActivity(intent);
		}		
	}
	
	protected String getAlarmText(Uri uri) {
        // Falls back to the default alarm string when the uri is null, no ringtone resolves, or
        // the lookup throws.
        String sAlarmTone = getString(R.string.default_alarm);

        try {
        	if (uri != null) {
	        	Ringtone ringtone = RingtoneManager.getRingtone(getContext(), uri);
	        	if (ringtone != null)
	        		sAlarmTone = ringtone.getTitle(getContext());     
        	}
        } catch(Exception ex) {
        	Log.e(TAG, "getAlarmText() Failed to find alarm", ex);
        }
        
        return sAlarmTone;
	}
	
	@Override
	public void finish() {
		super.finish();		
	}

	@Override
    protected Class getEditViewClass() {
    	return OpportunityEditActivity.class;
    }

	@Override
	protected Uri getUriForViewEditIntent(long id) {
		return Uri.withAppendedPath(Tasks.CONTENT_URI, Long.toString(id));
	}
    
    /**
     * Splits the location at its first two line breaks: the first line goes into m_textLocation
     * and the rest into the line fields. For example, "Home\nStreet\nTown" gives "Home", then
     * "Street" and "Town" on the new interface.
     */
    protected void setLocation(String sLocation) {
    	int iPos = -1;
    	int iPos2 = -1;
    	
    	if (sLocation != null) iPos = sLocation.indexOf("\n");
    	
    	// The second break is only searched after a break beyond position 0; text that starts with
    	// a line break puts all its remaining text into the first line field.
    	if (iPos > 0) iPos2 = sLocation.indexOf("\n", iPos+1);
    
    	// A null location takes this branch and sets the main text to null, clearing all three
    	// fields.
    	if (iPos < 0) {
    		m_textLocation.setText(sLocation);
    		m_textLocationLines.setText("");
    		m_textLocationLines2.setText("");
    	}
    	else {
    		m_textLocation.setText(sLocation.substring(0, iPos).trim());

    		// The older interface shows the remaining lines in a single field
        	if (!App.useInterfaceV4OrHigher(getContext()) || iPos2 < 0) {
        		m_textLocationLines.setText(sLocation.substring(iPos).trim());
        		m_textLocationLines2.setText("");
        	}
        	else {
        		m_textLocationLines.setText(sLocation.substring(iPos, iPos2).trim());        	
        		m_textLocationLines2.setText(sLocation.substring(iPos2).trim());
        	}
    	}
    }
    
    @Override
    protected ArrayList<String> getTTSForRecord() {
    	// Returns the text-to-speech lines for this task, or null when no database is open.
    	if (App.DB == null) return null;
    	return App.DB.getTTSForTask(m_lRecordID);
    }
    
    @Override
    protected String getNote() {
    	// Returns the note as shown, meaning only the Note part when opportunity fields were
    	// parsed.
    	return m_textNote.getText().toString();
    }

    protected void copyToClipboard() {
		// The confirmation toast is shown even when the task text was empty and nothing was
		// copied.
		String sString = App.DB.taskToString(m_lRecordID);
		if (sString != null && sString.length() > 0)
			App.copyToClipboard(getContext(), sString);
		
		DejaLink.toastMessage(getContext(), getString(R.string.record_copied_to_clipboard));
    }
    
    @Override
    protected void onCreateFollowupEvent() {
    	// The task text goes to the clipboard before the event editor opens with this record's
    	// categories, linked contacts, private flag and shown note.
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
    	// Same as the follow-up event, except the new record opens in the opportunity editor.
    	copyToClipboard();
		Intent intent = new Intent(getContext(), OpportunityEditActivity.class);
	    intent.setAction(Intent.ACTION_INSERT);
	    intent.putExtra("extraCategory", Categories.getNormalizedCategoryList(m_sCategories));
	    intent.putExtra("extraMultiContactIds", getLinkIds());
	    intent.putExtra("extraMultiContactNames", getLinkNames());
	    intent.putExtra("extraPrivate", m_bIsPrivate);
	    intent.putExtra("extraNote", m_textNote.getText().toString());
	    
	    startActivity(intent);  	 
    }
    
    private boolean onLongClickLocation() {
    	// Copy the name or the address if no name
    	onCopyLocation();    	
    	
    	return true;
    }

    private void onClickLocationLines() {
    	onCopyLocation();
    }
    
	private void onCopyLocation() {
		// Copies the location name, or the formatted address from getLocationText(true) when the
		// name is empty.
		if (m_cLocation != null) {
			String sText = (m_cLocation.Name != null && m_cLocation.Name.length() > 0) ? m_cLocation.Name : m_cLocation.getLocationText(true);
			App.copyToClipboard(getContext(), sText);
	    	DejaLink.toastMessage(getContext(), getString(R.string.record_copied_to_clipboard));
	    }
	}
	
    private boolean onLongClickNotes() {
    	onCopyNote();
    	
    	return true;
    }

    private boolean isLaunchedAsAlarm() {
    	// True only for intents carrying extraLaunchedAsAlarm and only until the record has been
    	// edited, so after returning from the editor the view behaves as an ordinary view.
    	boolean bResult = false;
    	
    	Intent cIntent = getIntent();
    	
    	if (cIntent != null && cIntent.getBooleanExtra("extraLaunchedAsAlarm", false) == true && m_bEditedRecord == false)
    		bResult = true;
    	
    	return bResult;    	
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	
    	if (savedInstanceState != null) {
	    	m_bEditedRecord = savedInstanceState.getBoolean("m_bEditedRecord");
    	}
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	// Saving m_bEditedRecord keeps an edited record from being treated as an alarm launch
    	// again after the activity is recreated.
    	super.onSaveInstanceState(outState);
    	
    	if (outState != null) {
    		outState.putBoolean("m_bEditedRecord", m_bEditedRecord);
    	}
    }
    
    private long getCurrentSnoozeTime() {
    	// Order of fallbacks: the current choice, then the previous choice, then the snoozeTime
    	// preference (300000 ms) when the record has no stored snooze, then the stored snooze. For
    	// example, with both choices -1 and a stored 600000, the result is 600000.
    	long lTimeout = m_lSnoozeMilliseconds;
    	
    	if (lTimeout == -1) lTimeout = m_lLastSnoozeMilliseconds;
		if (lTimeout == -1 && m_lLastSnooze <= 0) {
			lTimeout = App.getPrefLong("snoozeTime", 300000);
		}
		
		// If we still dont have a snooze time set, then just use the last value
		if (lTimeout == -1) lTimeout = m_lLastSnooze;
		
		return lTimeout;
    }
    
	private void onSnoozeTimeNewInterfaceClick() {
		// The list is built around the current snooze time. The pick goes through the same -2
		// custom-dialog path as the spinner listener, and the labels are refreshed right away.
		showGenericSelection(AlarmOptionsActivity.getSnoozeOptions(getContext(), true, getCurrentSnoozeTime()), -1, false, new BaseActivity.SelectionDlgCallback() {
			@Override
			public void onResult(ArrayList<Object> items, boolean[] bCheckedItems, int iButtonID) {
				if (items != null && items.size() > 0) {
					Utility.SpinnerItem item = (Utility.SpinnerItem)items.get(0);
					OpportunityViewActivity cActivity = OpportunityViewActivity.this;
					
					m_lLastSnoozeMilliseconds = m_lSnoozeMilliseconds;											
					long lValue = item.m_lId;
					
					if (lValue == -2) {
						cActivity.showDialog(OpportunityViewActivity.DIALOG_CUSTOM_SNOOZE);
					}
					
					cActivity.m_lSnoozeMilliseconds = lValue;
					
					(cActivity).updateSnoozeTimeNewInterfaceText();
				}
			}

			@Override
			public void onCancel() {				
			}
		});
	}
	
	/**
	 * Shows the resolved snooze as a count and a unit, converting to minutes first and then to the
	 * largest whole unit. For example, 300000 ms is 5 minutes and shows "5" "minutes"; 3600000 ms
	 * is 60 minutes and shows "1" "hour", since plural labels apply only above 1.
	 */
	private void updateSnoozeTimeNewInterfaceText() {
		long lValue = getCurrentSnoozeTime();
		int iUnit = -1;
		String sValue = null;
		String sLabel = null;		
		
		lValue /= 1000 * 60; // Set to minutes
		
		if (lValue % 10080 == 0) {
			iUnit = R.string.week;				
			lValue /= 10080;
		}
		else if (lValue % 1440 == 0) {
			iUnit = R.string.day;
			lValue /= 1440;
		}
		else if (lValue % 60 == 0) {
			iUnit = R.string.hour;				
			lValue /= 60;
		}
		else if (lValue >= 0) {
			iUnit = R.string.minute;
		}				
		
		if (iUnit != -1) {
			if (lValue > 1) {
				if (iUnit == R.string.week) 
					iUnit = R.string.weeks;
				else if (iUnit == R.string.day) 
					iUnit = R.string.days;
				else if (iUnit == R.string.hour) 
					iUnit = R.string.hours;
				else if (iUnit == R.string.minute) 
					iUnit = R.string.minutes;
			}
			
			sLabel  = getString(iUnit);
			sValue  = Integer.toString((int)lValue);
			
			TextView textViewValue = (TextView)findViewById(R.id.textViewSnoozeTime);
			TextView textViewUnits = (TextView)findViewById(R.id.textViewSnoozeTimeUnits);
			if (sValue != null && sLabel != null) {
				textViewValue.setText(sValue);
				textViewUnits.setText(sLabel);
			}
		}
	}

	@Override
	protected int getMenuId() {
		return R.menu.task_view;
	}

	@Override
	protected int getRecordType() {
		return 3;
	}
}
