/*
 * Shows one task record as a read-only Android screen, with a button bar to dismiss or snooze the
 * task's alarm when it is due. onCreate checks for a data URI, and initializeView then finds the
 * views, wires the listeners and reads the record id from the URI. onResume prepares the
 * next/previous cursor and calls loadRecord, which copies the App.DB.getTask columns into the
 * views and into the state that the menus, alarm bar and location actions read. The actions
 * (complete, rollover, dismiss, snooze, edit, delete) write through App or App.DB and then either
 * call loadRecord again or finish. loadRecord must run before onResume's alarm check, because it
 * sets m_bIsAlarmed through showDismissButton.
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

import com.zaldanix.clusbsync.database.ActivityTypes;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.Tasks;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TaskViewActivity extends BaseViewActivity
{
	private static final String TAG = "TaskViewActivity";
	
	/**
	 * Dialog id passed to showDialog for a custom snooze length; onCreateDialog builds that dialog
	 * and onPrepareDialog prefills it with the previously chosen time.
	 */
	public static final int     DIALOG_CUSTOM_SNOOZE = 1;
	/**
	 * Boolean intent extra; when it is true and the screen is not a tablet sub screen,
	 * initializeView changes the title bar after adding it.
	 */
	public static final String  EXTRA_HOME_BUTTON = "extraHomeButton";
	
	private ScrollView			m_scrollFields = null;
	private TextView			m_textSubject = null;
	private TextView			m_textStartDate = null;
	private TextView			m_textDueDate = null;
	private TextView			m_textPrivate = null;
	private TextView			m_textPriority = null;
	private TextView			m_textStatus = null;
	private TextView			m_textProject = null;
	private TextView			m_textNote = null;
	private TextView			m_textAlarm = null;
	private TextView			m_textRepeatrule = null;
	private TextView			m_textAlarmtone = null;
	private CheckBox			m_checkCompleted = null;
	private TextView			m_textCompleted = null;
	private TextView			m_textLocation = null;
	private TextView			m_textLocationLines = null;
	private TextView			m_textLocationLines2 = null;
	private ImageView			m_imageLocation = null;
	/**
	 * Completion state of the shown task as read in loadRecord; onComplete flips it, and both
	 * menus use it to title the complete/uncomplete item.
	 */
	private boolean				m_bCompleted = false;
	/**
	 * Set in loadRecord when the due date is before m_lCurrentDay and cleared by onRollover;
	 * loadRecord only ever sets it to true, and it decides whether a rollover menu item is
	 * visible.
	 */
	private boolean				m_bOverdue = false;
	/**
	 * Midnight of the day initializeView ran, taken in local time and passed through
	 * Utility.DateToGMT so it can be compared with the UTC dates read from the database.
	 */
	private long				m_lCurrentDay = 0;
	/**
	 * Only onComplete sets it, and nothing sets it back to false, so after a completion on this
	 * screen an alarm launch alone no longer makes loadRecord show the alarm bar.
	 */
	private boolean				m_bCompletedWhileOnScreen = false; // Used to track if the user clicked on the checkbox to complete the task while on this screen (or sub screen) 
	private Button              m_buttonDismissAlarm = null;
	private Button              m_buttonSnoozeAlarm = null;
	private LinearLayout        m_layoutButtons = null;
	private LinearLayout        m_layoutSnoozeTimeNewInterface = null;
	private boolean			    m_bIsAlarmed = false; // set in showDismissButton
	/**
	 * Last snooze length from the task row (column 24); showDismissButton and getCurrentSnoozeTime
	 * fall back to it when nothing has been chosen on screen, and a value of 0 or less means
	 * unset.
	 */
	private long                m_lLastSnooze = 0;
	protected long              m_lLastSnoozeMilliseconds = -1;  // This is to track the last snooze time selected in the list while the dialog is disaplyed in our "if" statement
	protected long              m_lSnoozeMilliseconds = -1; // -1 means no snooze time selected yet
	protected Spinner           m_spinnerSnooze = null;
	/**
	 * Coordinates copied from the row in loadRecord; m_cLocation holds the same values, and the
	 * map and copy actions read those instead.
	 */
	protected double            m_dLocationLongitude = 0.0;
	protected double            m_dLocationLatitude = 0.0;
	protected boolean           m_bIsPrivate = false;
	protected boolean           m_bIsRecurring = false;
	/**
	 * Location of the current record, refilled field by field on every loadRecord; map launch,
	 * copy and thumbnail clicks all read from it.
	 */
	protected LocationPickerDialog.LocationInfo m_cLocation = new LocationPickerDialog.LocationInfo();
	/**
	 * Set once an edit returns a record through onActivityResult; isLaunchedAsAlarm then reports
	 * false, and the value survives recreation through the saved instance state.
	 */
	protected boolean           m_bEditedRecord = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Assigned ahead of super.onCreate, so any use the base class makes of the theme class
		// during creation sees the task list's class.
		m_cThemeClass = TasksListActivity.class;
		
		super.onCreate(savedInstanceState);
		
		Intent   intent = getIntent();        
        // A view without a data URI has no record to show, so the activity closes without building
        // the layout.
        if(intent == null || intent.getData() == null)
        {
    		Log.d(TAG, "onCreate() failed, invalid intent/uri");
        	finish();
        }
        else
        {
        	m_iContextMenuID = R.menu.task_view_context;
            // Android requires window features to be requested before content is set, and
            // setContentView happens inside initializeView, so this call must stay ahead of it.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            initializeView();
        }
	}
	
	
	/**
	 * Builds the screen: finds every field view, picks the old or new alarm button bar, and
	 * installs the click, long-click, gesture and spinner listeners. It also takes the record id
	 * from the launch intent. It loads no data; loadRecord fills the views later and relies on the
	 * field references set here.
	 */
	protected void initializeView()
	{
		super.initializeView();
		
		Intent   intent = null;
		
		// As a tablet sub screen the intent is ignored, so no layout or title bar is set here and
		// no record id is read from the intent; loadRecord(long) is the way to give one.
		if(isTabletSubScreen() == false) intent = getIntent();
		
        // isHomeButton is true if the launching intent asks for a home button in the title bar
		boolean isHomeButton = false;
		if(intent != null) isHomeButton = intent.getBooleanExtra(EXTRA_HOME_BUTTON, false);
		
		if(isTabletSubScreen() == false)
		{
	        setContentView(R.layout.task_view);
	        
			// Add in our title bar when not running as a sub screen
	        TitleBarHelper.addTitleBar(TaskViewActivity.this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 16);
	        if(isHomeButton)
	        {
			   TitleBarHelper.modifyTitleBar(TaskViewActivity.this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), 
						1, 
						3, 
						0);
	        }
		}

		m_scrollFields = (ScrollView)findViewById(R.id.ScrollView01);
		m_textSubject = (TextView)findViewById(R.id.TextViewSubject);
		m_textStartDate = (TextView)findViewById(R.id.TextViewStartDate);
		m_textDueDate = (TextView)findViewById(R.id.TextViewDueDate);
		m_textPrivate = (TextView)findViewById(R.id.TextViewPrivate);
		m_textPriority = (TextView)findViewById(R.id.TextViewPriority);
		m_textStatus = (TextView)findViewById(R.id.TextViewStatus);
		m_textProject = (TextView)findViewById(R.id.TextViewProject);
		m_textNote = (TextView)findViewById(R.id.TextViewNote);
		m_textAlarm = (TextView)findViewById(R.id.TextViewAlarm);
		m_textRepeatrule = (TextView)findViewById(R.id.TextViewRepeatrule);
		
		m_textCompleted = (TextView)findViewById(R.id.TextViewCompleted);
		m_checkCompleted = (CheckBox)findViewById(R.id.CheckBoxCompleted);
		m_textLocation = (TextView)findViewById(R.id.TextViewLocation);
		m_textLocationLines = (TextView)findViewById(R.id.TextViewLocationLines);
		m_textLocationLines2 = (TextView)findViewById(R.id.TextViewLocationLines2);
		m_imageLocation = (ImageView)findViewById(R.id.ImageViewLocation);
        m_buttonDismissAlarm = (Button)findViewById(R.id.ButtonDismissAlarm);
		m_buttonSnoozeAlarm = (Button)findViewById(R.id.ButtonSnoozeAlarm);
		m_layoutButtons = (LinearLayout)findViewById(R.id.LinearLayoutButtons);
		
		// With interface v4 or newer, the button fields are pointed at the new bar and the old bar
		// is hidden. m_layoutButtons and m_layoutSnoozeTimeNewInterface then refer to the same
		// layout, so the whole bar takes the click that opens the snooze picker.
		if(App.useInterfaceV4OrHigher(getContext()))
		{
			m_buttonDismissAlarm = (Button)findViewById(R.id.ButtonDismissAlarmNewInterface);
			m_buttonSnoozeAlarm = (Button)findViewById(R.id.ButtonSnoozeAlarmNewInterface);
			m_layoutButtons = (LinearLayout)findViewById(R.id.LinearLayoutButtonsNewInterface);
			
			m_layoutSnoozeTimeNewInterface = (LinearLayout)findViewById(R.id.LinearLayoutButtonsNewInterface);
			findViewById(R.id.LinearLayoutButtons).setVisibility(View.GONE);
			findViewById(R.id.LinearLayoutButtonsNewInterface).setVisibility(View.VISIBLE);
			m_layoutButtons.setBackgroundColor(App.Colors.ColorDayHeaderBackground);
			m_layoutSnoozeTimeNewInterface.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onSnoozeTimeNewInterfaceClick();
				}
			});
			

		}
		
		m_textAlarmtone = (TextView)findViewById(R.id.TextViewAlarmtone);
		
		initializeLinking(R.id.LinearLayoutLinkingList, 
	                      0, 
	                      true);
		
		initializeCategories(R.id.LinearLayoutCategoryList, 
				             0,
				             true);
		
		noteLinksToLinkify(m_textNote, (int)App.getPrefLong("noteLinks", 7));
		
		// Get the current day
		Calendar   cal = Calendar.getInstance();
		// Clearing the time fields gives local midnight of today, e.g. 15:42 becomes 00:00 on the
		// same day, before the conversion to GMT.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		m_lCurrentDay = Utility.DateToGMT(cal.getTimeInMillis());
		
		m_spinnerSnooze = (Spinner)findViewById(R.id.SpinnerSnoozeTime);
		// Filled with the standard snooze options; setSpinnerTime may later append an entry for a
		// length that is not in this list.
		Utility.fillSpinner(m_spinnerSnooze, getContext(), AlarmOptionsActivity.getSnoozeOptions(getContext()), false, R.layout.spinner_white_text);
		
	    // Only view and main launches read a record URI; its last segment is the numeric id, so a
	    // URI built the way getUriForViewEditIntent(42) builds it yields 42.
	    if(intent != null && (intent.getAction().equalsIgnoreCase(Intent.ACTION_VIEW) || intent.getAction().equalsIgnoreCase(Intent.ACTION_MAIN)))
		{
	        m_uri = intent.getData();
	        m_lRecordID = Long.parseLong(m_uri.getLastPathSegment());
		}
	    
		// Create our Gesture Detector so we know if the user fling'd the screen left or right
		m_gestureDetector = new GestureDetector(getContext(), new GenericGestureListener(getContext(), new GenericGestureListener.GestureListener()
		{
			@Override
			public void onPrevious()
			{
				onPreviousRecord();
			}

			@Override
			public void onNext()
			{
				onNextRecord();
			}
		}));
		 
		// onDismissAlarm finishes the activity unless the alarm database cannot be opened; the
		// reload afterwards refreshes the views either way.
		m_buttonDismissAlarm.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onDismissAlarm();
				loadRecord();
			}
		});
	
		m_buttonSnoozeAlarm.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onSnoozeAlarm();
				
				loadRecord();
			}
		});
		
		// A long press skips the spinner and offers the snooze options in a selection dialog
		// instead.
		m_buttonSnoozeAlarm.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				onSnoozeAlarmPrompt();
				return true;
			}
		});
		
		// The box has already toggled visually when this runs; onComplete reloads the record, and
		// the completion-code path unchecks the box if that dialog is not confirmed.
		m_checkCompleted.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onComplete();
			}
		});
		
		// Under the card theme the status text also toggles completion.
		if(useCardTheme())
		{
			m_textStatus.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					onComplete();
				}
			});
		}
		
		// Open the default map program if clicked
		View.OnClickListener onClickMap = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// A named location is passed by its name, otherwise by the composed location text,
				// together with the stored coordinates.
				App.launchMap(getContext(),
						((m_cLocation.Name != null && m_cLocation.Name.length() > 0)? m_cLocation.Name : m_cLocation.getLocationText(true)), 
						m_cLocation.Latitude, m_cLocation.Longitude);
			}
		};
		
		// If the user clicks on the location lines copy the full location to the clipboard
		View.OnClickListener onClickLocationLines = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onClickLocationLines();
			}
		};
		
		// If the user long clicks on the location text copy the full location to the clipboard
		View.OnLongClickListener onLongClickLocation = new View.OnLongClickListener()
		{
			public boolean onLongClick(View v)
			{
				return onLongClickLocation();
			}				
		};
		
		m_imageLocation.setOnClickListener(onClickMap);
		
		findViewById(R.id.LinearLayoutLocation).setOnClickListener(onClickMap);
		findViewById(R.id.linearLayoutLocationLines).setOnClickListener(onClickLocationLines);
		findViewById(R.id.LinearLayoutLocation).setOnLongClickListener(onLongClickLocation);
		m_imageLocation.setOnLongClickListener(onLongClickLocation);
		
		findViewById(R.id.LinearLayoutNote).setOnLongClickListener(new View.OnLongClickListener()
		{
			public boolean onLongClick(View v)
			{
				return onLongClickNotes();
			}				
		});
		
		initContextMenu();

		// Allow the user to hold on the location to get context menu options to raise the location to the top or copy the address to clipboard, etc
		m_iContextViewID = R.id.LinearLayoutLocation;
		registerForContextMenu(findViewById(R.id.LinearLayoutLocation));
		
		// Allow the user to hold on the Linking area to open all contacts or send a single email, etc
		registerForContextMenu(findViewById(R.id.LinearLayoutLinking));
		
		// Allow the user to hold on the attachments area to add a tag, share or move up, etc
		registerForContextMenu(findViewById(R.id.LinearLayoutAttachments));
		
	   	// Only before SDK 11 does the note register for a context menu; the selectable setting
	   	// below applies on every version.
	   	if(App.GetSdkVersion() < 11)
	       registerForContextMenu(m_textNote);
	   	
		setTextViewSelectable(m_textNote, true);
		
		// Scroll back to the top
		getScrollView().smoothScrollTo(0, 0);
		 
		// The old selection is saved into m_lLastSnoozeMilliseconds before the new one is stored,
		// so the custom dialog can be prefilled with it. The id -2 opens that dialog and is also
		// stored as the selection until the dialog's dismiss handler replaces it.
		m_spinnerSnooze.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				changeAppearance((Spinner)findViewById(R.id.SpinnerSnoozeTime));
				
				m_lLastSnoozeMilliseconds = m_lSnoozeMilliseconds;	
				
				long lSnoozeTime = ((Utility.SpinnerItem)m_spinnerSnooze.getItemAtPosition(arg2)).m_lId;

				if(lSnoozeTime == -2) showDialog(DIALOG_CUSTOM_SNOOZE);
				m_lSnoozeMilliseconds = lSnoozeTime;				
			}

			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
		findViewById(R.id.imageViewLocationThumbnail).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The thumbnail opens a full image only when a file name is recorded and that file
				// exists in the location pictures folder.
				if(m_cLocation.MapFileOther != null && m_cLocation.MapFileOther.length() > 0 &&
				   Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + m_cLocation.MapFileOther))
				{
					showImageDialog(App.getStorageLocationLocationPictures(getContext()) + m_cLocation.MapFileOther);
				}
			}
		});
		
		m_iDisplaySizeID = DejaLink.loadDisplaySize(TaskViewActivity.this);

		changeAppearance((LinearLayout)findViewById(R.id.LinearLayoutMainParent), new int [] { R.id.LinearLayoutTitle, R.id.textViewSnoozeTimeUnits } );
		updateAllFonts((LinearLayout)findViewById(R.id.LinearLayoutButtons));
		
		updateAllFonts((LinearLayout)findViewById(R.id.LinearLayoutMain));
		updateCardTheme((LinearLayout)findViewById(R.id.LinearLayoutMain), m_iThemeID);
		
		((AttachmentListControl)findViewById(R.id.attachmentListControl)).setThemeID(m_iThemeID);
		updateNoteFontSize(m_textNote);
	}

	
	/**
	 * Load a task by record id
	 * @param lID the id of the record to load
	 * @return true the record could be found, false the record couldn't be found
	 */
	public boolean loadRecord(long lID)
	{
		// The id is stored first because every later action, such as complete, snooze and edit,
		// reads m_lRecordID instead of a parameter.
		m_lRecordID = lID;
		
		return loadRecord();
	}
	

	/**
	 * Reads the task with App.DB.getTask and copies its columns, by index, into the views and into
	 * the state fields. A private row without a valid privacy password is not displayed; a
	 * password or unlock dialog is shown instead. The value returned is true on every path,
	 * including a missing record or an exception, because both fallback blocks at the end set it.
	 */
	protected boolean loadRecord()
	{
		boolean          bRetVal = false;
		boolean          bPasswordProtected = false;
		Cursor           cursor = null;
		// The first pair formats the alarm time in the device time zone; the UTC pair formats
		// stored dates so that an untimed date keeps its calendar day.
		ClxSimpleDateFormat cxDateFormat = ClxSimpleDateFormat.getDateFormat(getContext());
		ClxSimpleDateFormat cxTimeFormat = ClxSimpleDateFormat.getTimeFormat(getContext());
		ClxSimpleDateFormat cxDateFormatUTC = ClxSimpleDateFormat.getDateFormat(getContext());
		ClxSimpleDateFormat cxTimeFormatUTC = ClxSimpleDateFormat.getTimeFormat(getContext());


		// Do all dates and times in UTC - in the database they are all UTC
		cxDateFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
		cxTimeFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		try
		{
			if(m_lRecordID > 0 && App.DB != null)
			{
				String csCategories = "";
				
				cursor = App.DB.getTask(m_lRecordID);
				if(cursor != null)
				{
					if(cursor.moveToFirst() == true)
					{
						// Column 14 is the private flag that is also shown further down; when it
						// is set and the privacy password is not valid, nothing is filled, bRetVal
						// stays false, and the unlock dialog is shown after the cursor is closed.
						if(cursor.getLong(14) == 1 && DejaLink.isPrivacyPasswordValid(true) == false)
						{
							bPasswordProtected = true;
						}
						else
						{
							m_textSubject.setText(cursor.getString(1));
							m_textProject.setText(cursor.getString(20));
							m_textNote.setText(cursor.getString(6));
							m_textStatus.setText(cursor.getString(10));
							
							noteLinksToLinkify(m_textNote, (int)App.getPrefLong("noteLinks", 7));
							
							// Cleared so that a previous record's categories are not left over
							// when this record has none.
							m_sCategories = null;
							
							csCategories = cursor.getString(9);
							if(csCategories == null || csCategories.length() == 0) csCategories = cursor.getString(2); // Fall back to the single category field
							
							addCategories(csCategories);
							
							if(App.useInterfaceV4OrHigher(getContext()))
							{
								CategoryLineView categoryLine = (CategoryLineView)findViewById(R.id.categoryLineViewTitle);
								fillCategoryLineView(categoryLine, csCategories);
								
								categoryLine.setVisibility(View.VISIBLE);
							}
							
							// Start date, adjusted so it represents the date in the UTC time zone
							long         lDueDate = Utility.verifyUntimedDateInUTC(cursor.getLong(13)); // Format the date
							Date         cDueDate = new Date(lDueDate);
							
							if(lDueDate != 0)
							{
								if(useCardTheme())
								{
									String text = getString(R.string.starts_on);
									text = Utility.getString(text, cxDateFormatUTC.format(cDueDate));
	
									m_textStartDate.setText(text);
								}
								else
								{
									m_textStartDate.setText(cxDateFormatUTC.format(cDueDate));
								}
							}
							else
								m_textStartDate.setText("");
							
							// Due date, adjusted the same way
							long         lStartDate = Utility.verifyUntimedDateInUTC(cursor.getLong(4)); // Format the date
							Date         cStartDate = new Date(lStartDate);
							if(lStartDate != 0)
							{
								if(useCardTheme())
								{
									String text = getString(R.string.due_on);
									text = Utility.getString(text, cxDateFormatUTC.format(cStartDate));
	
									m_textDueDate.setText(text);
								}
								else
								{
									m_textDueDate.setText(cxDateFormatUTC.format(cStartDate));
								}
								
								if(lStartDate < m_lCurrentDay)
								{
									m_bOverdue = true;
								}
							}
							else
								m_textDueDate.setText("");
							
							// Column 11 is the percent complete and column 5 the completed flag.
							int iPercentComplete = cursor.getInt(11);
							int iCompleted = cursor.getInt(5);
							
							boolean hideCompletePercent = false;
							if(useCardTheme())
							{
								// The card theme hides the percent when it agrees with the flag:
								// 0% while open, or 100% once done, shows nothing. An open task at
								// 40% shows 40%, and a done task stored at 80% shows 100%.
								hideCompletePercent = ((iPercentComplete == 0 && iCompleted == 0) || (iPercentComplete == 100 && iCompleted == 1));
							}
							
							if(iCompleted == 0)
							{
								if(hideCompletePercent)
								{
									m_textCompleted.setText("");
								}
								else
								{
									m_textCompleted.setText(Integer.toString(iPercentComplete) + "%");
								}
								m_bCompleted = false;
							}
							else
							{
								if(hideCompletePercent)
								{
									m_textCompleted.setText("");
								}
								else
								{
									m_textCompleted.setText("100%");
								}
								m_bCompleted = true;
							}							

							m_checkCompleted.setChecked(m_bCompleted);
							
							// Style 2 shows the text in column 12, and style 1 shows the number in
							// column 3. Any other style maps column 3 to a word: 1 is High, 2
							// Normal, and every other value, e.g. 5, Low.
							long lPriorityStyle = Tasks.getPriorityStyle();
							if(lPriorityStyle == 2)
							{
								String csPriority = cursor.getString(12);
								m_textPriority.setText(csPriority);
							}
							else
							{
								int iPriority = cursor.getInt(3);
								if(lPriorityStyle == 1)
								{
									m_textPriority.setText(Integer.toString(iPriority));
								}
								else
								{
									switch(iPriority)
									{
										case 1:
											m_textPriority.setText(R.string.High);
											break;
											
										case 2:
											m_textPriority.setText(R.string.Normal);
											break;
											
										default:
										case 0:
											m_textPriority.setText(R.string.Low);
											break;
									}
								}
							}

					      // Use the launch intent to see if we were started by the alarm manager
					      Intent intent = getIntent();
					      boolean bLaunchedAsAlarm = isLaunchedAsAlarm();
					      
					      // Show the alarm buttons if the alarm time has passed or we were launched by the alarm
					      long lTemp = cursor.getLong(8);
					      // The bar appears when the alarm time has passed, or when the screen was
					      // launched by the alarm and the task was not completed here;
					      // showDismissButton also stores the result in m_bIsAlarmed, which
					      // onResume reads.
					      if((lTemp > 0 && lTemp <= System.currentTimeMillis()) || // Alarm time has passed
					    	 (bLaunchedAsAlarm && m_bCompletedWhileOnScreen == false))
					      {
					    	  showDismissButton(true);
					      }
					      else
					      {
								showDismissButton(false);
					      }

					      String csAlarm = null;
					      if(lTemp > 0)
					      {
						      // Uses the local-time formatters, unlike the stored dates above.
						      csAlarm = cxDateFormat.format(lTemp) + " " + cxTimeFormat.format(lTemp);
					      }
					      
					      if(useCardTheme())
					      {
						      if(csAlarm != null && csAlarm.length() > 0)
						      {
									String text = getString(R.string.alarm_at);
									text = Utility.getString(text, csAlarm);
									
									m_textAlarm.setText(text);
						      }
						      else
						    	  m_textAlarm.setText("");
					      }
					      else
					      {
					    	  m_textAlarm.setText(csAlarm);
					      }
					      
					      if(cursor.getLong(14) == 1)
					      {
								if(useCardTheme())
								{
									m_textPrivate.setText(getContext().getString(R.string.field_private));
								}
								else
								{
									m_textPrivate.setText(getContext().getString(R.string.Yes));
								}
					    	  
					    	  m_bIsPrivate = true;
					      }
					      else
					      {
					    	  m_textPrivate.setText("");
					    	  
					    	  m_bIsPrivate = false;
					      }
				    	  
					      addLinks(cursor.getString(15), cursor.getString(16), "");
				    	  
					      // Column 21 is the repeat rule; a blank or whitespace-only rule counts
					      // as none. The helper is told the task is all-day and is anchored on the
					      // column 4 date.
					      String csRecurrence = cursor.getString(21);
					      if(csRecurrence != null) csRecurrence = csRecurrence.trim();
					      
					      if(csRecurrence != null && 
					         csRecurrence.equals("") == false)
					      {
								RecurringHelper   recur = new RecurringHelper(csRecurrence, cursor.getLong(4), null, null);
								recur.m_bAllday = true;
								
								if(useCardTheme())
								{
									m_textRepeatrule.setText(recur.getDisplayText(getContext(), ", "));
								}
								else
								{
									m_textRepeatrule.setText(recur.getDisplayText(getContext()));
								}
								
								// onCreateEventCopy reads this to offer a single-instance copy;
								// this method sets it to true but never back to false.
								m_bIsRecurring = true;
					      }
					      else
					      {
					    	  m_textRepeatrule.setText("");
					      }
					      
					      // Column 24 is kept as the last snooze length for the snooze controls.
					      m_lLastSnooze = cursor.getLong(24);
					      
					      m_dLocationLongitude = cursor.getDouble(28);
					      m_dLocationLatitude = cursor.getDouble(29);
					      
					      m_cLocation.Latitude = cursor.getDouble(29);
					      m_cLocation.Longitude = cursor.getDouble(28);
					      m_cLocation.Name = cursor.getString(7);
					      m_cLocation.Company = cursor.getString(34);
					      m_cLocation.Street = cursor.getString(35);
					      m_cLocation.City = cursor.getString(36);
					      m_cLocation.State = cursor.getString(37);
					      m_cLocation.Zip = cursor.getString(38);
					      m_cLocation.Country = cursor.getString(39);
					      m_cLocation.MapType = cursor.getInt(40);
					      m_cLocation.MapFile = cursor.getString(41);
					      m_cLocation.MapFileOther = cursor.getString(42);
					      
					      // The name's lines go into the location fields. When there is no name
					      // but both coordinates are non-zero, the coordinate string is shown
					      // instead, so a point with either coordinate exactly 0 shows nothing.
					      setLocation(m_cLocation.Name);
					      if((m_cLocation.Name == null || m_cLocation.Name.length() == 0) && 
							  m_cLocation.Latitude != 0 && m_cLocation.Longitude != 0)
						  {
						      setLocation(m_cLocation.getLatLongString());
						  }
					      
					      ImageView mapImage = (ImageView)findViewById(R.id.ImageViewLocationMap);
					      // Column 41 names the map image and column 42 the thumbnail; each is
					      // decoded only if its file exists in the location pictures folder, and
					      // the thumbnail is hidden otherwise.
					      String mapFile = cursor.getString(41);
					      if(!Utility.isNullOrEmpty(mapFile) && mapImage != null && Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + mapFile))
					      {
					    	  Bitmap bm = BitmapFactory.decodeFile(App.getStorageLocationLocationPictures(getContext()) + mapFile);
					    	  mapImage.setImageBitmap(bm);
					      }
					      
					      mapFile = cursor.getString(42);
					      mapImage = (ImageView)findViewById(R.id.imageViewLocationThumbnail);
					      int visibility = View.GONE;
					      if(!Utility.isNullOrEmpty(mapFile) && mapImage != null && Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + mapFile))
					      {
					    	  Bitmap bm = BitmapFactory.decodeFile(App.getStorageLocationLocationPictures(getContext()) + mapFile);
					    	  mapImage.setImageBitmap(bm);
					    	  
					    	  visibility = View.VISIBLE;
					      }
					      
					      mapImage.setVisibility(visibility);
					      
					      
					      // Hide the alarm tone field
					      findViewById(R.id.TextViewAlarmtone).setVisibility(View.GONE);
					      

		  		    	  // Attachments are rebuilt from scratch for type 3, the value
		  		    	  // getRecordType returns, and their section is hidden when the list is
		  		    	  // empty.
		  		    	  AttachmentListControl attachmentList = (AttachmentListControl)findViewById(R.id.attachmentListControl);
		  		    	  attachmentList.clearAttachments();

		  		    	  attachmentList.addAttachments(App.DB.getAttachmentInfos(3, m_lRecordID));
		  		    	  if(attachmentList.getAttachments().size() == 0)
		  		    	  {
		  		    		  findViewById(R.id.LinearLayoutAttachments).setVisibility(View.GONE);
		  		    	  }
		  		    	  else findViewById(R.id.LinearLayoutAttachments).setVisibility(View.VISIBLE);
		  		    	  updateAllFonts(attachmentList);
		  		    	  
		  		    	  
		  		    	  // When activity types are supported, the subject already placed in the
		  		    	  // view is rewritten to include the type from columns 48 and 47.
		  		    	  if(App.isActivityTypeSupported())
		  		    	  {	  
			  		    	  String subject = m_textSubject.getText().toString();
			  		    	  String formatted = ActivityTypes.Instance.combineType(subject, cursor.getLong(48), cursor.getString(47), ActivityTypes.FormatType.FullWithParenthesis);
			  		    	  m_textSubject.setText(formatted);

		  		    	  }
					      

						  bRetVal = true;
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			// Any failure while filling leaves bRetVal false, so the rows are treated as for a
			// missing record below.
			Log.e(TAG, "loadRecord()", ex);
		}
		
		// Closed after the try block, so it also runs after a caught exception.
		if(cursor != null) cursor.close();
		
		// Each row's visibility is set from its text view and from whether the load failed.
		setVisibility(m_textSubject, R.id.LinearLayoutSubject, bRetVal == false);
		setVisibility(m_textStartDate, R.id.LinearLayoutStartDate, bRetVal == false);
		setVisibility(m_textDueDate, R.id.LinearLayoutDueDate, bRetVal == false);
		setVisibility(m_textPriority, R.id.LinearLayoutPriority, bRetVal == false);
		setVisibility(m_textStatus, R.id.LinearLayoutStatus, bRetVal == false);
		
		setVisibility(m_textLocation, R.id.LinearLayoutLocation, bRetVal == false);
		setVisibility(m_textLocationLines, R.id.TextViewLocationLines, bRetVal == false);
		setVisibility(m_textLocationLines2, R.id.TextViewLocationLines2, bRetVal == false);
		
		setVisibility(m_textProject, R.id.LinearLayoutProject, bRetVal == false);
		setVisibility(m_textNote, R.id.LinearLayoutNote, bRetVal == false);
		setVisibility(m_textAlarm, R.id.LinearLayoutAlarm, bRetVal == false);
		setVisibility(m_textPrivate, R.id.LinearLayoutPrivate, bRetVal == false);
		setVisibility(m_textRepeatrule, R.id.LinearLayoutRepeatrule, bRetVal == false);
		setVisibility(m_checkCompleted, R.id.LinearLayoutCompleted, bRetVal == false);
		
		// If there are no links hide the linking layout
		String csLinks = getLinkIds();
		// The linking and category sections stay hidden when they are empty or when the load
		// failed.
		if(csLinks == null || csLinks.length() == 0 || bRetVal == false)
	    {
			findViewById(R.id.LinearLayoutLinking).setVisibility(View.GONE);			
	    }
		else findViewById(R.id.LinearLayoutLinking).setVisibility(View.VISIBLE);

		if(m_sCategories == null || m_sCategories.length() == 0 || bRetVal == false)
	    {
			findViewById(R.id.LinearLayoutCategory).setVisibility(View.GONE);			
	    }
		else findViewById(R.id.LinearLayoutCategory).setVisibility(View.VISIBLE);
		
		// Launches from search highlight the search text in the note, subject and location lines.
		if(m_bLaunchedFromSearch == true)
		{
			highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textNote);
			highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textSubject);
			highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textLocation);
			highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textLocationLines);
			highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textLocationLines2);
		}

      	// The dialog id depends on whether the privacy unlock mode preference is 0. The alarm bar
      	// stays hidden while the record is locked, and onPasswordVerified reloads the record.
      	if(bPasswordProtected == true)
      	{
      		long lProtectionMode = App.getPrefLong(getContext(), "privacyUnlockMode", -1);
  	    	
  	    	m_bShowPrivateDialog = true;
  	    	if(lProtectionMode == 0)
  	    	{
  	    		showDialog(5889002);
  	    	}
  	    	else
  	    	{
  	    		showDialog(5889014);
  	    	}

  	    	showDismissButton(false);
  	    	bRetVal = true;
      	}
      	
      	// A missing or failed record also hides the completion controls, the attachments and the
      	// alarm bar.
      	if(bRetVal == false)
      	{
      		m_checkCompleted.setVisibility(View.GONE);
      		m_textCompleted.setVisibility(View.GONE);
      		
      		findViewById(R.id.LinearLayoutAttachments).setVisibility(View.GONE);
      		
    		showDismissButton(false);
    		bRetVal = true;
      	}
		
		// If the Start Date is hidden, show the due date left justified, otherwise show the due date right justified
		if(findViewById(R.id.LinearLayoutStartDate).getVisibility() == View.GONE &&
		   findViewById(R.id.LinearLayoutDueDate).getVisibility() == View.VISIBLE)
		{
			m_textDueDate.setGravity(Gravity.LEFT);
		}
		else
		{
			m_textDueDate.setGravity(Gravity.RIGHT);
		}

		Log.d(TAG, "loadRecord() " + m_textSubject.getText());
		return(bRetVal);
	}
	
	
	/**
	 * Titles the complete item to match m_bCompleted and shows a rollover item only for an overdue
	 * task; rollover2 is used when the menu has it, otherwise the older rollover item.
	 */
	@Override
	protected void adjustContextMenu(ContextMenu cMenu, ContextMenu.ContextMenuInfo info)
	{
		super.adjustContextMenu(cMenu, info);
		
		if(cMenu.findItem(R.id.item_menu_complete) != null)
		{
		   if(m_bCompleted == true)
		   {
			   cMenu.findItem(R.id.item_menu_complete).setTitle(R.string.action_uncomplete);
		   }
		   else cMenu.findItem(R.id.item_menu_complete).setTitle(R.string.action_complete);
		}
		
      	MenuItem   menuItem = cMenu.findItem(R.id.item_menu_rollover2);
      	if(menuItem != null)
      	{
      		menuItem.setVisible(m_bOverdue);
      	}
      	else
      	{
      		if(cMenu.findItem(R.id.item_menu_rollover) != null)
      		{
      			cMenu.findItem(R.id.item_menu_rollover).setVisible(m_bOverdue);
      		}
      	}		
	}
	

	/**
	 * Same rules for the options menu, but both items are looked up without a null check, so the
	 * task_view menu must contain them.
	 */
	public boolean onPrepareOptionsMenu(Menu menu)
	{
	   super.onPrepareOptionsMenu(menu);
	   
	   if(m_bCompleted == true)
	   {
	      menu.findItem(R.id.item_menu_complete).setTitle(R.string.action_uncomplete);
	   }
	   else menu.findItem(R.id.item_menu_complete).setTitle(R.string.action_complete);
   
	   menu.findItem(R.id.item_menu_rollover).setVisible(m_bOverdue);
	   
	   return(true);
	}


	protected int getMenuId()
	{
	   return(R.menu.task_view);
	}


	/**
	 * The base class's result is kept for any id not handled here; every id handled below returns
	 * true.
	 */
	@Override
	protected boolean onMenuItem(int id)
	{
		boolean    bRetVal = super.onMenuItem(id);

		      
	    switch(id)
	    {
	       case R.id.item_menu_complete:
	    	   onComplete();
	    	   bRetVal = true;
	    	   break;
	    	   
    	   // Both rollover items run the same action.
    	   case R.id.item_menu_rollover:
	    	   onRollover();
	    	   bRetVal = true;
	    	   break;
	    	   
    	   case R.id.item_menu_rollover2:
	    	   onRollover();
	    	   bRetVal = true;
	    	   break;
	    	   
	    	case R.id.item_menu_send_task:
	    		sendVCalTask(m_lRecordID);
	    		bRetVal = true;
	    		break;
	    		
	    	case R.id.item_menu_create_event_copy:
	    		onCreateEventCopy();
	    		bRetVal = true;
	    		break;
	    }
	    
	    return(bRetVal);
	}
	

	/**
	 * Request code 1 comes from onEdit. A result code of -10 closes this screen. Otherwise the
	 * returned autoid replaces the record id, and a missing extra gives 0, which loadRecord treats
	 * as no record.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	   super.onActivityResult(requestCode, resultCode, data);
	      
	   if(requestCode == 1)
	   {
		   if(resultCode == -10)
		   {
			   Log.d(TAG, "Closing activity since it was deleted on the view/edit screen");
			   finish();
		   }
		   else
		   {
			   if(data != null) 
			   {
				   m_lRecordID = data.getLongExtra("autoid", 0);
				   
				   // Once edited, the record is no longer treated as launched by an alarm
					m_bEditedRecord = true;
			   }
			   loadRecord();
		   }
	   }
	}
	
	
	/**
	 * Chooses between asking for a completion code and toggling at once.
	 */
	private void onComplete()
	{
		if(App.isCompletionCodeSupported())
		{
			onCompleteCodePrompt();
		}
		else
		{
			onComplete(null);
		}
	}

	
	/**
	 * Uncompleting never asks for a code. When completing, the dialog's dismiss decides the
	 * outcome: OK completes with its code, and anything else unchecks the box that the click had
	 * already checked.
	 */
	private void onCompleteCodePrompt()
	{
		if(m_bCompleted)
		{
			// Just uncomplete the task immediately
			onComplete(null);
		}
		else
		{
			final CompletionCodeDialog dlg = new CompletionCodeDialog(getContext());
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					if(dlg.isOK())
					{
						String completionCode = dlg.getCompletionCode();
						onComplete(completionCode);
					}
					else
					{
						m_checkCompleted.setChecked(false);
					}
				}
			});
			
			dlg.show();
		}
	}


	/**
	 * Writes the toggled state through App.completeTask before flipping m_bCompleted, then reports
	 * the change, reloads the views and, only on completion, shows a toast. The local copy keeps
	 * the value from just after the flip, because loadRecord rewrites m_bCompleted from the
	 * database.
	 */
	private void onComplete(String completionCode)
	{
		Log.d(TAG, "onComplete()");
		
		App.completeTask(getContext(), m_lRecordID, !m_bCompleted, completionCode);
		
		m_bCompleted = !m_bCompleted;
		boolean bCompleted = m_bCompleted;
		
		if(bCompleted)
		{
			m_bCompletedWhileOnScreen = true;
		}
		
		// 3 is the same record type that getRecordType returns.
		onUserChangedRecord(3, m_lRecordID);
		
		loadRecord();
		
		if(bCompleted)
		{
			Toast.makeText(getContext(), App.getCompletedTaskString(getContext(), m_lRecordID), Toast.LENGTH_SHORT).show();
		}
	}
	
	
	/**
	 * Sets the task's startTimestamp to today. The value is the current time shifted from the
	 * device zone to UTC with the clock time kept, then normalized by verifyUntimedDateInUTC, and
	 * it is written with a new modified time. A cloud push sync runs when enabled; any failure is
	 * logged, and the record is reloaded either way.
	 */
	private void onRollover()
	{
	   try
	   {
	      Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

	      calendar.set(Calendar.MINUTE, 0);
	      calendar.set(Calendar.SECOND, 0);
	      calendar.set(Calendar.MILLISECOND, 0);
	      calendar.set(Calendar.HOUR_OF_DAY, 12);

	      // Always set GMT timestamps to GMT version of local time
	      calendar.setTimeInMillis(ClSqlDatabase.changeTimeZoneAndKeepTime(System.currentTimeMillis(), TimeZone.getDefault().getID(), TimeZone.getTimeZone("UTC").getID()));
	      calendar.setTimeInMillis(Utility.verifyUntimedDateInUTC(calendar.getTimeInMillis()));
	      
	      long timeStamp = calendar.getTimeInMillis();
	      
	      ContentValues values = new ContentValues();
	      
	      values.put("modifiedHH", System.currentTimeMillis());
	      values.put("startTimestamp", timeStamp);

	      App.DB.updateTask(m_lRecordID, values);
	      
	      // Clear the overdue flag
	      m_bOverdue = false;
	      
	      if(App.isCloudPushSync(getContext()))
	      {
	    	  App.runCloudPushSync(getContext());
	      }
	    
	   }
	   catch(Exception e)
	   {
		   Log.e(TAG, "rollover failed", e);
	   }
	   
	   loadRecord();
	}
	

	/**
	 * Order matters: loadRecord runs first because it sets m_bIsAlarmed through showDismissButton,
	 * and the check below reads it. An alarm launch whose bar is not shown closes the screen and
	 * removes the notification, and every alarm launch reschedules the next alarm from the current
	 * time.
	 */
	protected void onResume()
	{
		super.onResume();
		
		try
		{
			// Setup the next and previous buttons so the user can page through records
			setupNextPreviousCursor();
			
			loadRecord();
			
		    Intent intent = getIntent();
			if(isLaunchedAsAlarm())
		    {
				Log.d(TAG, "Activity opening due to alarm notification being tapped");
		    }
			
		    if(App.DB != null && isLaunchedAsAlarm() && this.m_bIsAlarmed == false)
		    {
		    	this.finish();
		    	
		    	long lAlarmID = 0;
		    	// Without the alarm database the id stays 0 when the notification is dismissed.
		    	if(App.AlarmDB != null) lAlarmID = App.AlarmDB.getAlarmIDByTaskID(m_lRecordID);
		    	
				TaskAlarm.dismissNotificationMgr(getContext(), lAlarmID);
		    }
		    
		    if(App.AlarmDB != null && isLaunchedAsAlarm())
		    {
		    	App.AlarmDB.setNextAlarm(System.currentTimeMillis());
		    }
		}
		catch(Exception ex)
		{
			Log.e(TAG, "onResume()", ex);
		}
	}

	
	/**
	 * Called when the edit context menu item is selected.
	 */
	protected void onEdit()
	{
		// Opens the editor with request code 1 so that onActivityResult reloads or closes this
		// screen.
		super.onEdit();
		
		Intent intent = new Intent(getContext(), TaskActivity.class);
		// Use our record's URI so the edit screen knows which record we are working with
		intent.setData(ContentUris.withAppendedId(Tasks.CONTENT_URI, m_lRecordID));
		intent.setAction(Intent.ACTION_EDIT);
		
		startActivityForResult(intent, 1);
	}
	
	//Dismiss alarm
	protected void onDismissAlarm()
	{
		// The alarm database is opened on demand; if it is still unavailable, nothing is dismissed
		// and the activity stays open.
		if(App.AlarmDB == null) App.openAlarmDatabase(getContext());
		
		if(App.AlarmDB == null)
		{
			Log.d(TAG, "onDismissAlarm() - Alarm database not available, ignoring");
			
			return;
		}
		
		// Both stored next-alarm values for tasks are reset before the alarm row is looked up.
		App.setPrefLong("alarmNextIDTask", 0);
		App.setPrefLong("alarmNextTimeTask", 0);
		
		long lAlarmID = 0;
		if(m_lRecordID > 0) lAlarmID = App.AlarmDB.getTaskAlarmId(m_lRecordID);
		
		// With no alarm row, the alarm table is logged and all alarm notifications are cleared.
		// The task's alarm time is then zeroed directly and its contact next action updated,
		// instead of going through dismissTaskAlarm.
		if(lAlarmID == 0)
		{
			Log.d(TAG, "Unable to find alarm id (TaskID=" + m_lRecordID + ")");
			
			App.AlarmDB.logAlarmTable();
			AlarmBroadcast.dismissAllAlarmNotifications41(getContext());
		}
		
		Log.d(TAG, "onDismissAlarm() " + lAlarmID + " (RecordID=" + m_lRecordID + ")");
		
		if(lAlarmID == 0 && App.DB != null)
		{
			ContentValues   values = new ContentValues();
			values.put("alarmDateTime", 0);
			App.DB.updateTask(m_lRecordID, values);
			
			App.DB.updateContactNextAction(3, m_lRecordID);
		}
		else
		{
			App.dismissTaskAlarm(getContext(), lAlarmID, m_lRecordID);
		}
		
		Log.d(TAG, "Closing activity");
		finish();
	}


	/**
	 * Reschedules without using the alarm row: the current time plus 3 minutes (10:00 becomes
	 * 10:03) is stored as the next task alarm time, the notification is removed, and the next
	 * alarm event is set.
	 */
	protected void onSnoozeAlarmNoDB()
	{
				
		Calendar   cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, 3);
		long lTime = cal.getTimeInMillis();
		
		App.setPrefLong(getContext(), "alarmNextTimeTask", lTime);
		
		long lAlarmID = 0;
		if(App.AlarmDB != null) lAlarmID = App.AlarmDB.getAlarmIDByTaskID(m_lRecordID);
		
		TaskAlarm.dismissNotificationMgr(getContext(), lAlarmID);
		ClSqlDatabase.setNextAlarmEvent(getContext());
	}


	protected void onSnoozeAlarm()
	{
		// Snoozes for the length that getCurrentSnoozeTime resolves from the on-screen choice and
		// the stored values.
		onSnoozeAlarm(getCurrentSnoozeTime());
	}

	/**
	 * Opens the alarm database on demand, as onDismissAlarm does, and returns without finishing if
	 * it stays unavailable. Otherwise App.snoozeTaskAlarm is called even when no alarm id was
	 * found, and the screen closes.
	 */
	protected void onSnoozeAlarm(long lSnoozeTime)
	{
		if(App.AlarmDB == null) App.openAlarmDatabase(getContext());
		
		if(App.AlarmDB == null)
		{
			Log.d(TAG, "onSnoozeAlarm() - Alarm database not available, ignoring");
			
			return;
		}
			
		App.setPrefLong("alarmNextIDTask", 0);
		App.setPrefLong("alarmNextTimeTask", 0);
		
		long lAlarmID = 0;
		if(m_lRecordID > 0) lAlarmID = App.AlarmDB.getTaskAlarmId(m_lRecordID);
		
		if(lAlarmID == 0)
		{
			Log.d(TAG, "Unable to find alarm id (TaskID=" + m_lRecordID + ")");
			
			App.AlarmDB.logAlarmTable();
			AlarmBroadcast.dismissAllAlarmNotifications41(getContext());
		}
		
		Log.d(TAG, "onSnoozeAlarm() " + lAlarmID + " (RecordID=" + m_lRecordID + ") (SnoozeTime = " + lSnoozeTime + ")");
		App.snoozeTaskAlarm(getContext(), lAlarmID, m_lRecordID, lSnoozeTime);
		
		Log.d(TAG, "Closing activity");
		finish();
	}
	
	
	/**
	 * Only the first returned item is used; cancel does nothing.
	 */
	protected void onSnoozeAlarmPrompt()
	{
		showGenericSelection(AlarmOptionsActivity.getSnoozeOptions(getContext()),
							 -1, false, new BaseActivity.SelectionDlgCallback()
		{
			@Override
			public void onResult(ArrayList<Object> cScrollArray, boolean [] bChecked, int iSelected)
			{
				if(cScrollArray != null && cScrollArray.size() > 0)
				{
					Utility.SpinnerItem snooze = (Utility.SpinnerItem)cScrollArray.get(0);
					if(snooze != null)
					{
						onSnoozeAlarm(snooze.m_lId);
						loadRecord();
					}
				}
			}

			@Override
			public void onCancel()
			{
			}
		});
	}
	
	/**
	 * Stores bShow in m_bIsAlarmed, which onResume and isAdvertisingOn read, and shows or hides
	 * the bar. When shown, the preferred snooze is the task's last snooze or, if that is 0 or
	 * less, the snoozeTime preference, which defaults to 300000 ms (5 minutes).
	 */
	protected void showDismissButton(boolean bShow)
	{
		Spinner   spinner = (Spinner)findViewById(R.id.SpinnerSnoozeTime);
		
		m_bIsAlarmed = bShow;
		
		if(bShow)
		{
			m_layoutButtons.setVisibility(View.VISIBLE);

			// The preferred snooze time is the last one used if set, otherwise the default snooze time
			long lSnooze = m_lLastSnooze;
			if(lSnooze <= 0)
			{
				lSnooze = App.getPrefLong("snoozeTime", 300000); 
			}

			setSpinnerTime(lSnooze, spinner);

			// Only the old interface changes the bar's orientation; the new one refreshes its
			// snooze text instead.
			if(!App.useInterfaceV4OrHigher(getContext()))
			{
				// Arrange the buttons side by side in landscape, on top of each other in portrait
				if(App.isLandscape(this)) m_layoutButtons.setOrientation(LinearLayout.HORIZONTAL);
				else m_layoutButtons.setOrientation(LinearLayout.VERTICAL);
			}
			else
			{
				updateSnoozeTimeNewInterfaceText();
			}
		}
		else m_layoutButtons.setVisibility(View.GONE);
	}

	
	@Override
	protected void onDelete()
	{
		// The activity closes only when the confirm callback gets a positive result id, after
		// reporting the deletion with type 3.
		super.onDelete();
	    
	    App.deleteTaskConfirm( 	m_lRecordID, 
	    						getContext(),
	    						new DejaLink.GenericCallback()
	    						{
	    							@Override
	    							public void onComplete(int iResultID)
	    							{
		    							if(iResultID > 0)
		    							{
		    						    	onUserDeletedRecord(3, m_lRecordID);
		    						    	
		    				  				TaskViewActivity.this.finish();
		    							}
	    							}
	    						},
	    						m_iThemeID);
	}
	

	@Override
	protected void onNewIntent(Intent newIntent)
	{
		super.onNewIntent(newIntent);
	}
	

	@Override
	protected boolean isAdvertisingOn()
	{
		boolean bRetVal = super.isAdvertisingOn();
		
		if(m_bIsAlarmed) bRetVal = false; // Don't show ads while the alarm buttons are shown
		
		return(bRetVal);
	}
	

	/**
	 * Selects the spinner entry whose id equals lTime in milliseconds; without a match, a new
	 * entry labeled in the largest whole unit is appended and selected. iWeeks starts as whole
	 * minutes: 5400000 ms is 90 minutes and stays minutes, 7200000 ms is 120 minutes and becomes 2
	 * hours, and 604800000 ms is 10080 minutes and becomes 1 week.
	 */
	protected void setSpinnerTime(long lTime, Spinner spinner)
	{
		boolean     bInList = false;
		int  	    iSelection = -1;
		int         iWeeks = (int)(lTime / (60000));
		
		if(spinner == null)
		{
			Log.d(TAG,"setSpinnerTimer() - spinner is null, skipping");
			return;
		}
		
		int iCount = spinner.getCount();
		// The loop does not stop at the first match, so with duplicate ids the last one is
		// selected.
		for(int i=0;i<iCount;i++)
		{
			if(((Utility.SpinnerItem)spinner.getItemAtPosition(i)).m_lId == lTime)
			{
				bInList = true;
				iSelection = i;
			}
		}
		
		if(!bInList)
		{
			String          csText = "";
			String          csUnit = "";
			
			if(iWeeks % 10080 == 0)
			{
				csUnit = getContext().getString(R.string.alarm_x_weeks);
				iWeeks = iWeeks / 10080;
			}
			else if(iWeeks % 1440 == 0)
			{
				csUnit = getContext().getString(R.string.alarm_x_days);
				iWeeks = iWeeks / 1440;
			}
			else if(iWeeks % 60 == 0)
			{
				csUnit = getContext().getString(R.string.alarm_x_hours);
				iWeeks = iWeeks / 60;
			}
			else
			{
				csUnit = getContext().getString(R.string.alarm_x_minutes);
			}

			csText = csUnit.replace("%d", Integer.toString(iWeeks)); // Expand the string
			
			ArrayAdapter adapter = (ArrayAdapter)spinner.getAdapter();
			if(adapter != null)
			{
				adapter.add(new Utility.SpinnerItem(csText, lTime));
			}
			else Log.d(TAG, "Unable to set alarm options in spinner, adapter not set");
			
			// The appended entry is last, so its index is the count minus one; with no adapter the
			// count is 0 and nothing is selected.
			iSelection = spinner.getCount() - 1;
		}
		
		if(iSelection >= 0) spinner.setSelection(iSelection);
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Builds the custom snooze dialog. On a dismiss that is not a cancel, its minutes become
		// m_lSnoozeMilliseconds (45 minutes gives 2700000 ms), the display for the current
		// interface is updated, and the length is saved with updateCustomSnoozeTimes.
		Dialog d = super.onCreateDialog(id);
		if(id == DIALOG_CUSTOM_SNOOZE)
		{
			CustomAlarmDialog cDialog = new CustomAlarmDialog(getContext());
			d = cDialog;
	    	
	    	
	    	cDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
	    	{
		    	
	    		@Override
				public void onDismiss(DialogInterface dialog)
				{
	    			CustomAlarmDialog cDlg = (CustomAlarmDialog)dialog;
					if(cDlg.m_bCanceled == false)
					{
						m_lSnoozeMilliseconds = (long)cDlg.m_iAlarmMinutes * 1000 * 60;
						
						if(App.useInterfaceV4OrHigher(getContext()))
						{
							updateSnoozeTimeNewInterfaceText();
						}
						else
						{
							setSpinnerTime((long)cDlg.m_iAlarmMinutes * 1000 * 60, m_spinnerSnooze);
						}
						
						App.DB.updateCustomSnoozeTimes(cDlg.m_iAlarmMinutes * 1000 * 60);
					}
				}
	    	});
		}

		return(d);
    }
	
	
	@Override
	protected void onPrepareDialog(int id, Dialog d)
	{
		// Runs before each showing, so the values set here reflect the state at that moment.
		super.onPrepareDialog(id, d);
		
		switch(id)
		{
			case DIALOG_CUSTOM_SNOOZE:
				// Milliseconds become whole minutes, so 300000 gives 5; a negative value, -1 for
				// none or -2 for the custom entry, leaves the dialog's minutes unchanged.
				CustomAlarmDialog cDialog = (CustomAlarmDialog)d;
	    	
		    	// Pass the last selected snooze time to the dialog
		    	if(m_lLastSnoozeMilliseconds >= 0) cDialog.m_iAlarmMinutes = (int)(m_lLastSnoozeMilliseconds / 60000);
				break;
				
			// For an alarm launch the password dialog gets snooze and dismiss actions that call
			// this screen's alarm methods; otherwise those actions are switched off.
			case 5889011:
				PasswordDialog cPasswordDialog = (PasswordDialog)d;
	    	
	    		if(isLaunchedAsAlarm() == true)
	    		{
					cPasswordDialog.setSnoozeListener(true, new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							onSnoozeAlarm(m_cPasswordUnlockDialog.getSnoozeTime());
						}
					}, new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							onDismissAlarm();
							finish();
						}
					});
	    		}
	    		else
	    		{
	    			cPasswordDialog.setSnoozeListener(false, null, null);
	    		}
				break;

			case 5889012:
				final UnlockDialog cUnlockDialog = (UnlockDialog)d;
	    	
	    		if(isLaunchedAsAlarm() == true)
	    		{
	    			// The alarm row is queried twice. The first query reads column 4, the last
	    			// snooze length, and falls back to the snoozeTime preference when it is 0; the
	    			// second reads column 2, which becomes the dialog's first line.
	    			Cursor cAlarm = null;
	    			long   lSnoozeTime = 0;
	    			String csText = null;
	    			
					if(App.AlarmDB != null) cAlarm = App.AlarmDB.getAlarmByTaskID(m_lRecordID);
					if(cAlarm != null)
					{
						if(cAlarm.moveToFirst()) lSnoozeTime = cAlarm.getLong(4); // Use the last snooze time if it has been set before
						cAlarm.close();
					}
					
					if(lSnoozeTime == 0) lSnoozeTime = App.getPrefLong(getContext(), "snoozeTime", 300000); // Otherwise use the default

					if(App.AlarmDB != null) cAlarm = App.AlarmDB.getAlarmByTaskID(m_lRecordID);
					if(cAlarm != null)
					{
						if(cAlarm.moveToFirst()) csText = cAlarm.getString(2);
						cAlarm.close();
					}
					
					cUnlockDialog.setTextLine1(csText);
					
					cUnlockDialog.setSnoozeListener(true, new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							onSnoozeAlarm(m_cUnlockDialog.getSnoozeTime());
							finish();
						}
					}, new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							onDismissAlarm();
							finish();
						}
					});
					
					cUnlockDialog.setSnoozeTime(lSnoozeTime);
	    		}
	    		else
	    		{
	    			cUnlockDialog.setSnoozeListener(false, null, null);
	    		}
				break;
		}
	}
	

	@Override
	protected void onPasswordVerified()
	{
		super.onPasswordVerified();
		// Reloading after unlock fills the fields that the locked load left empty.
		loadRecord();
	}

	@Override
	protected void onPasswordFailed(String tryPassword)
	{
		// A failed or canceled password closes the screen rather than leaving the locked view
		// open.
		super.onPasswordFailed(tryPassword);
		finish();
	}

	@Override
	protected void onPasswordCanceled()
	{
		super.onPasswordCanceled();
		finish();
	}

	@Override
	protected boolean setupNextPreviousCursor()
	{
		// When the base class set up no cursor, this builds one for paging. From a search launch
		// it reruns the task search with the same text, record type selection, completed-task
		// preference and category filters, then walks to the current id. Otherwise it reuses the
		// task list's last query and position.
		boolean bRetVal = super.setupNextPreviousCursor();
	        
	    if(bRetVal == false && m_cCursorListIds == null) // Not handled by the base class, handle it ourselves
	    {
	    	// If we can, use a search result cursor just like the user selected the record on the search screen
	    	if(m_bLaunchedFromSearch == true)
	    	{
			   boolean       bSearchCompletedTasks = App.getPrefLong("searchCompletedTasks", 1) == 1;
			   int           iSearchRecordType = App.DB.getSearchSelection();
			   String        csText = getIntent().getStringExtra("extraSearchText");
			   String[]      csCategoryFilters = getIntent().getStringArrayExtra("extraCategoryFilters");
		    		
			   final String[]                       m_sFieldListsIdsQuery = new String[] { "_id", "private" };
			   ClSqlDatabase.QueryInfo cQueryIds = App.DB.getTaskSearchQuery( m_sFieldListsIdsQuery,
		                                                                            	 csText,
		                                                                            	 iSearchRecordType,
		                                                                            	 bSearchCompletedTasks,
		                                                                            	 getLanguage(),
			   																			 csCategoryFilters);
		           
			   String[]     sFields = cQueryIds.m_sFields;
			   String	      sCursorSelection = cQueryIds.m_sSelection;
		       String[]     sSelectionArgs = cQueryIds.m_sSelectionArgs;
		           
		       String	      sOrderBy = cQueryIds.m_sSortOrder;
		           
			   m_cCursorListIds = App.DB.getTasks(sFields, sCursorSelection, sSelectionArgs, sOrderBy );
		    		
			   if(m_cCursorListIds != null)
			   {
					boolean       bCursorResult = false;
					
					m_iIdPosition = 0;
					bCursorResult = m_cCursorListIds.moveToFirst();
					// If the id is not found, the loop ends with the cursor past the last row and
					// m_iIdPosition equal to the row count.
					while(bCursorResult == true)
					{
						if(m_cCursorListIds.getLong(0) == m_lRecordID) break;

						m_iIdPosition++;
						bCursorResult = m_cCursorListIds.moveToNext();
					}
					
					bRetVal = true;
				}
	    	}
	    	else if(TasksListActivity.m_cLastQueryInfo != null &&
	    			TasksListActivity.m_iCursorPosition >= 0)
	    	{
	    		// The task list's saved position is taken as the current record's position; it is
	    		// not checked against m_lRecordID.
	    		if(App.DB != null)
	    		{
		    		m_cCursorListIds = App.DB.getTasks(new String[] {"_id", "private", "priority", "subject" }, 
	    	                                           TasksListActivity.m_cLastQueryInfo.m_sSelection, 
	    						                       TasksListActivity.m_cLastQueryInfo.m_sSelectionArgs, 
	    						                       TasksListActivity.m_cLastQueryInfo.m_sSortOrder, 
	    	                                           null, 
	    	                                           TasksListActivity.m_cLastQueryInfo.m_bJoinCategory, 
	    	                                           null, 
	    	                                           TasksListActivity.m_cLastQueryInfo.m_bJoinContacts, 
	    	                                           TasksListActivity.m_cLastQueryInfo.m_bGroupByGTDStatus);
		    		
		    		if(m_cCursorListIds != null)
		    		{
		    			m_iIdPosition = TasksListActivity.m_iCursorPosition;
		    			m_cCursorListIds.moveToPosition(m_iIdPosition);
		    			
		    			bRetVal = true;
		    		}
	    		}
	    	}
	    }
	       
	    return(bRetVal);
	}
	

	/**
	 * Shortcut type 1 views this task, 2 adds a new task and 3 edits this task; only types 1 and 3
	 * append the id to the task URI. A blank subject falls back to the unknown string, and type 2
	 * is titled with add_task.
	 */
	protected void onCreateShortcut(int iShortcutType)
	{
		Bundle      cExtras = new Bundle();
		String      csClassName = null;
		Uri         uri = null;
		String      csIntentAction = null;
		long        lRecordID = 0;
		
		switch(iShortcutType)
		{
			case 1:
				csClassName = TaskViewActivity.class.getName();
				lRecordID = m_lRecordID;
				csIntentAction = Intent.ACTION_VIEW;
				break;
				
			case 2:
				csClassName = TaskActivity.class.getName();
				lRecordID = 0;
				csIntentAction = Intent.ACTION_INSERT;
				break;

			case 3:
				csClassName = TaskActivity.class.getName();
				lRecordID = m_lRecordID;
				csIntentAction = Intent.ACTION_EDIT;
				break;
		}
		
		String defaultTitle = m_textSubject.getText().toString();
		if(defaultTitle == null || defaultTitle.length() == 0) defaultTitle = getString(R.string.unknown); // Just in case the subject is blank
		
		String      csTitle = (iShortcutType == 2) ? getString(R.string.add_task) : defaultTitle;
		uri = Tasks.CONTENT_URI;

		if(lRecordID > 0) uri = Uri.withAppendedPath(uri, Long.toString(lRecordID));
		
		Shortcuts.addDesktopShortcut(
				getContext(),
				csClassName, 
				csTitle, 
				R.drawable.main_tasks, 
				cExtras,
				uri,
				csIntentAction);
	}
	
	
	@Override
	protected void onCopy()
	{
		String csCopy = App.DB.taskToString(m_lRecordID);
		if(csCopy != null && csCopy.length() > 0)
		{
			App.copyToClipboard(getContext(), csCopy);
		}
	}
	
	
	protected void onCreateEventCopy()
	{
		// Nothing happens without a record or a database. A recurring task asks whether to copy
		// this instance or all instances, and cancel does nothing.
		if(m_lRecordID == 0) return;
		if(App.DB == null) return;
		
		if(m_bIsRecurring)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.create_copy_as_event);
			builder.setPositiveButton(R.string.recurring_this_instance, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					onCreateEventCopyConfirmed(true);
				}
			});
			builder.setNeutralButton(R.string.recurring_all_instances, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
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
	
	
	protected void onCreateEventCopyConfirmed(boolean thisEventOnly)
	{
		// A returned id of 0 means no event was made; otherwise the event is registered as
		// internal, and its internal id is opened in the event editor flagged as a temporary
		// record.
		long lEventID = App.DB.createEventFromTask(m_lRecordID, thisEventOnly);
		if(lEventID != 0)
		{
			App.DB.addInternalEvent(lEventID);
			long internalEventID = App.DB.getInternalEventId(lEventID);
			
			Intent intent = new Intent(getContext(), EventActivity.class);
			intent.putExtra("extraTempRecord", true);
			intent.setData(ContentUris.withAppendedId(Events.CONTENT_URI, internalEventID));
			intent.setAction(Intent.ACTION_EDIT);
			startActivity(intent);
		}
	}
	

    protected String getAlarmText(Uri alarmSound)
    {
    	// Falls back to the default_alarm string when no sound is given, no ringtone is found, or
    	// the lookup throws.
    	String     csRetVal = getString(R.string.default_alarm);
    	
    	try
    	{
    		if(alarmSound != null)
    		{
	    		Ringtone   ringTone = RingtoneManager.getRingtone(getContext(), alarmSound);
	    		if(ringTone != null)
	    		{
	    			csRetVal = ringTone.getTitle(getContext());
	    		}
    		}
    	}
    	catch(Exception ex)
    	{
    		Log.e(TAG, "getAlarmText() Failed to find alarm", ex);
    	}
    	
    	return(csRetVal);
    }
	
	
	@Override
	public void finish()
	{
		super.finish();
	}


	@Override
	protected Class getEditViewClass()
	{
		return(TaskActivity.class);
	}


	@Override
	protected Uri getUriForViewEditIntent(long lRecordID)
	{
		Uri cRetVal = null;
		
		// For id 42 this is the task content URI with /42 appended, the form that initializeView
		// parses back into the id.
		cRetVal = Uri.withAppendedPath(Tasks.CONTENT_URI, Long.toString(lRecordID));
		
		return(cRetVal);
	}
	
	/**
	 * Splits the text at its first two newlines. With interface v4 or newer, the text A, newline,
	 * B, newline, C gives A, B and C in the three fields, while older interfaces put B and C
	 * together in the second field. A second break is only looked for when the first is past
	 * position 0, and null or single-line text fills only the first field.
	 */
	protected void setLocation(String csLocation)
	{
		int iBreakCount1 = -1;
		int iBreakCount2 = -1;
		if(csLocation != null) iBreakCount1 = csLocation.indexOf("\n");
		if(iBreakCount1 > 0) iBreakCount2 = csLocation.indexOf("\n", iBreakCount1 + 1);
	    if(iBreakCount1 >= 0)
	    {
	       m_textLocation.setText(csLocation.substring(0, iBreakCount1).trim());
	       if(App.useInterfaceV4OrHigher(getContext()) && iBreakCount2 >= 0)
	       {
		       m_textLocationLines.setText(csLocation.substring(iBreakCount1, iBreakCount2).trim());
		       m_textLocationLines2.setText(csLocation.substring(iBreakCount2).trim());
	       }
	       else
	       {
		       m_textLocationLines.setText(csLocation.substring(iBreakCount1).trim());
		       m_textLocationLines2.setText("");
	       }
	    }
	    else
	    {
		      m_textLocation.setText(csLocation);   
		      m_textLocationLines.setText("");
		      m_textLocationLines2.setText("");
	    }	    	
	}


	@Override
	protected ArrayList<String> getTTSForRecord()
	{
		ArrayList<String> sList = null;

		// Returns null when no database is open.
		if(App.DB == null) return(null);
		sList = App.DB.getTTSForTask(m_lRecordID);
		
		return(sList);
	}


	@Override
	protected String getNote()
	{
		return(m_textNote.getText().toString());
	}
	
	
	/**
	 * The copied toast is shown even when the task produced no text to copy.
	 */
	protected void copyToClipboard()
	{
		// Copy existing note, location, etc so the user can paste into the follow up record
	      String csCopy = App.DB.taskToString(m_lRecordID);
	      if(csCopy != null && csCopy.length() > 0)
	      {
	    	  App.copyToClipboard(getContext(), csCopy);
	      }
	      
	      DejaLink.toastMessage(getContext(), getString(R.string.record_copied_to_clipboard));
	}
	
	
	@Override
	protected void onCreateFollowupEvent()
	{
		// Copies the task text, then starts a new event prefilled with this task's normalized
		// categories, linked contacts, private flag and note.
		copyToClipboard();
		Intent cIntent = new Intent(getContext(), EventActivity.class);
	    cIntent.setAction(Intent.ACTION_INSERT);
	    cIntent.putExtra("extraCategory", Categories.getNormalizedCategoryList(m_sCategories));
	    cIntent.putExtra("extraMultiContactIds", getLinkIds());
	    cIntent.putExtra("extraMultiContactNames", getLinkNames());
	    cIntent.putExtra("extraPrivate", m_bIsPrivate);
	    cIntent.putExtra("extraNote", m_textNote.getText().toString());
	    startActivity(cIntent);
	}


	@Override
	protected void onCreateFollowupTask()
	{
		// Same prefill as the follow-up event, but opens a new task.
		copyToClipboard();
		Intent cIntent = new Intent(getContext(), TaskActivity.class);
	    cIntent.setAction(Intent.ACTION_INSERT);
	    cIntent.putExtra("extraCategory", Categories.getNormalizedCategoryList(m_sCategories));
	    cIntent.putExtra("extraMultiContactIds", getLinkIds());
	    cIntent.putExtra("extraMultiContactNames", getLinkNames());
	    cIntent.putExtra("extraPrivate", m_bIsPrivate);
	    cIntent.putExtra("extraNote", m_textNote.getText().toString());
	    startActivity(cIntent);
	}

	
	/**
	 * The long press is always consumed after copying.
	 */
	private boolean onLongClickLocation()
	{
		boolean bRetVal = false;
		onCopyLocation();
		bRetVal = true;

		return(bRetVal);
	}

	private void onClickLocationLines()
	{
		onCopyLocation();
	}

	private void onCopyLocation()
	{
		// Copies the name if one is set, otherwise the composed location text.
		if(m_cLocation != null)
		{
			App.copyToClipboard(getContext(), ((m_cLocation.Name != null && m_cLocation.Name.length() > 0)? m_cLocation.Name : m_cLocation.getLocationText(true)));
		  	DejaLink.toastMessage(getContext(), getString(R.string.record_copied_to_clipboard));
		}
	}
	
	private boolean onLongClickNotes()
	{
		boolean bRetVal = false;
		onCopyNote();
		bRetVal = true;
		
		return(bRetVal);
	}

	
	/**
	 * Check to see if we got started as part of the alarm broadcast
	 * @return true if launched by an alarm and the record has not been edited since
	 */
	private boolean isLaunchedAsAlarm()
	{
		boolean bRetVal = false;
		
		Intent intent = getIntent();
		if(intent != null) bRetVal = intent.getBooleanExtra("extraLaunchedAsAlarm", false);
		if(m_bEditedRecord) bRetVal = false; // We edited the record, don't show the task alarmed so they can full on see the fields
		
		return(bRetVal);
	}
	

	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Restores the edited flag, so a recreated screen still ignores the alarm launch extra.
		super.onRestoreInstanceState(savedInstanceState);
		
		if(savedInstanceState != null)
		{
			m_bEditedRecord = savedInstanceState.getBoolean("m_bEditedRecord");
		}
	}
	
	
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if(outState != null)
		{
			outState.putBoolean("m_bEditedRecord", m_bEditedRecord);
		}
	}

	
	/**
	 * Resolves the snooze length in milliseconds from the on-screen choice, else the previous
	 * choice, else the snoozeTime preference (default 300000) when the task has no last snooze,
	 * else the task's last snooze. With no choice made and a stored last snooze of 600000 it
	 * returns 600000; with none stored it returns the preference.
	 */
	private long getCurrentSnoozeTime()
	{
		long   lRetVal = m_lSnoozeMilliseconds;
		if(lRetVal == -1) lRetVal = m_lLastSnoozeMilliseconds; // Until the dialog is selected, the m_lSnooze value won't be set.  If the user selects snooze right after opening the dialog use this value.
		
		if(lRetVal == -1 &&
		   m_lLastSnooze <= 0)
		{
			lRetVal = App.getPrefLong("snoozeTime", 300000);
		}
		if(lRetVal == -1) lRetVal = m_lLastSnooze;
		
		return(lRetVal);
	}

	
	/**
	 * The option list is built to include the current snooze length; a chosen item updates the
	 * same fields as the spinner listener, and -2 opens the custom dialog.
	 */
	private void onSnoozeTimeNewInterfaceClick()
	{
		showGenericSelection(AlarmOptionsActivity.getSnoozeOptions(getContext(), true, getCurrentSnoozeTime()),
				 -1, false, new BaseActivity.SelectionDlgCallback()
		{
			@Override
			public void onResult(ArrayList<Object> cScrollArray, boolean [] bChecked, int iSelected)
			{
				if(cScrollArray != null && cScrollArray.size() > 0)
				{
					Utility.SpinnerItem snooze = (Utility.SpinnerItem)cScrollArray.get(0);
					
					m_lLastSnoozeMilliseconds = m_lSnoozeMilliseconds;	
					
					long lSnoozeTime = snooze.m_lId;

					if(lSnoozeTime == -2) showDialog(DIALOG_CUSTOM_SNOOZE);
					m_lSnoozeMilliseconds = lSnoozeTime;
					
					updateSnoozeTimeNewInterfaceText();
				}
			}

			@Override
			public void onCancel()
			{
			}
		});
	}		

	
	/**
	 * Shows the current snooze length in the largest whole unit, with singular or plural wording:
	 * 1440 minutes is 1 day, 180 is 3 hours, and 45 stays 45 minutes. A length under one minute
	 * divides to 0, which passes the first test and shows 0 with the singular week text.
	 */
	private void updateSnoozeTimeNewInterfaceText()
	{
		String csWeeksOrMinutes = null;
		String csUnit = null;
		int         iWeeks = (int)(getCurrentSnoozeTime() / (60000));
		
		if(iWeeks % 10080 == 0)
		{
			iWeeks = iWeeks / 10080;

			csWeeksOrMinutes = Integer.toString(iWeeks);
			csUnit = getString((iWeeks > 1)? R.string.weeks : R.string.week);
		}
		else if(iWeeks % 1440 == 0)
		{
			iWeeks = iWeeks / 1440;
			
			csWeeksOrMinutes = Integer.toString(iWeeks);
			csUnit = getString((iWeeks > 1)? R.string.days : R.string.day);
		}
		else if(iWeeks % 60 == 0)
		{
			iWeeks = iWeeks / 60;
			
			csWeeksOrMinutes = Integer.toString(iWeeks);
			csUnit = getString((iWeeks > 1)? R.string.hours : R.string.hour);
		}
		else if(iWeeks >= 0)
		{
			csWeeksOrMinutes = Integer.toString(iWeeks);
			csUnit = getString((iWeeks > 1)? R.string.minutes : R.string.minute);
		}
		
		if(csWeeksOrMinutes != null && csUnit != null)
		{
			((TextView)findViewById(R.id.textViewSnoozeTime)).setText(csWeeksOrMinutes);
			((TextView)findViewById(R.id.textViewSnoozeTimeUnits)).setText(csUnit);
		}
	}


	/**
	 * 3 identifies tasks in the shared calls above, such as attachments and change notifications.
	 */
	@Override
	protected int getRecordType()
	{
		return(3);
	}
}
