/*
 * Lets the user view, create or edit one history record, or a history template, using the shared
 * editing flow of BaseEditActivity. onCreate checks that the app database opens and takes the
 * record id from the intent action. onResume then calls loadRecord, which fills the widgets
 * through cursorToUI from a stored row, from a template turned into a history row, or from intent
 * extras for a new record. On save, recordToContentValues reads the widgets back and saveRecord
 * inserts or updates the row or template. The duration spinner, the custom-duration dialog and
 * durationToMenuIndex share one adapter and the m_lDurationMins/m_lLastDurationMins pair.
 */
package com.zaldanix.clusbsync;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.History;
import com.zaldanix.clusbsync.database.Tasks;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class HistoryEditActivity extends BaseEditActivity
{
	private static final String TAG = "HistoryEditActivity";
	
    private ButtonSpinner m_spType = null;
    private AutoCompleteTextView m_textSubject = null;
    private Button m_buttonTimestamp = null;
    /**
     * Holds the record's timestamp in a UTC calendar. A time of 0 shows as not_set and is saved as
     * 0. It is not created by setDateTime for templates or when the layout has no timestamp
     * button, and getDateTime then saves 0.
     */
    private Calendar m_calDate = null;
    private ButtonSpinner m_spDuration = null;
    private CheckBox m_checkPrivate = null;
    private EditText m_textNote = null;
    private EditText     m_textLocation = null;
    
    /**
     * Dialog ids handled in onCreateDialog and onPrepareDialog. Any other id gets the dialog that
     * the base class created.
     */
    public static final int START_DATE_DIALOG_ID = 99; 
    public static final int DIALOG_CUSTOM_DURATION = 100; 
    
    public static final String INTENTEXTRA_PHONENUMBER          = "extraPhoneNumber";
    public static final String INTENTEXTRA_PROMPT_TO_ADD_EVENT_TASK = "extraPromptToAddEventTask";
    public static final String INTENTEXTRA_PHONECALL_DURATION = "extraPhoneCallDuration"; // In seconds
    
    boolean m_bLoading = false;         // Set to true when in the loadRecord method
    boolean m_bPromptToAddEventTask = false; // If true we will show a prompt to add event/task on save
    boolean m_bShowedPromptToAddEventTask = false; // If true we showed the prompt
    
    /**
     * onItemSelected copies m_lDurationMins into m_lLastDurationMins before each change. The
     * custom dialog uses that older value to prefill its minutes, and restores it when the dialog
     * is cancelled.
     */
    protected long m_lLastDurationMins = -1; // This is the old value
    protected long m_lDurationMins = -1; // This is the new value for the DurationMins control
    /**
     * Structured location saved with the record. It is filled from cursor columns 18 to 30 on load
     * and replaced by onLocationResult. getLocationInfo copies the location text into its Name.
     */
    private LocationPickerDialog.LocationInfo m_cLocation = new LocationPickerDialog.LocationInfo();
    private ButtonSpinner mPriorityPopUpMenu = null;
    private EditText mPriorityEditText = null;
    private ArrayAdapter<String> mPriorityAdapter;
    /**
     * Set only when Tasks.getPriorityStyle() returns 2. Priority is then typed as free text
     * instead of chosen from mPriorityStrings.
     */
    private boolean m_bUsePriorityString = false; // If true we show a string as the priority
    private ArrayList<String> mPriorityStrings = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        m_bUseSideMenu = false;
        // If the database does not open, an encrypted database still gets its view built so the
        // password check can run; otherwise the activity closes. Either way onCreate returns
        // before it reads the intent.
        if (App.initialize(this) != ClSqlDatabase.OpenDatabaseResult.Success)
        {
	        // Check if we are using a password for the database
	        if (ClSqlDatabase.useEncryption(getContext()) == true)
	        {
	            initializeView();
	            verifyEncryptionPassword();
	        }
	        else
	        {
	        	finish();
	        }
	        return;
        }

        Intent intent = getIntent();
        String action = intent.getAction();
        
        // The caller asks for the add-event/task prompt through a boolean extra.
        // onSaveInstanceState keeps the flag across a restart.
        if (intent != null && intent.getBooleanExtra(INTENTEXTRA_PROMPT_TO_ADD_EVENT_TASK, false))
        	m_bPromptToAddEventTask = true;
        else
        	m_bPromptToAddEventTask = false;

        // Edit parses the last path segment of the data URI as the id, so a URI ending in /42
        // gives 42. Insert uses -1, which makes loadRecord build a blank record. Any other action
        // sets -2 and closes the activity.
        if (action != null && Intent.ACTION_EDIT.equals(action)) 
        {
        	Uri uri = intent.getData();
        	if (uri != null)
        	{
	            String path = uri.getLastPathSegment();
	            if (path != null)
	                m_lRecordID = Long.parseLong(path);
        	}
        }
        else if (action != null && Intent.ACTION_INSERT.equals(action)) 
        {
        	m_lRecordID = -1;
        }
        else
        {
        	m_lRecordID = -2;
            Log.e(TAG, "Unknown action, exiting");        	
            finish();
            return;
        }


        if (savedInstanceState != null)
        {
        	m_iResultCode = -11; // Keep onResume from reloading the record after a restore
        }

        // Must run before initializeView, because the setContentView call there adds content, and
        // Android rejects requestWindowFeature after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initializeView();
    }
    
    @Override
    protected void initializeView()
    {
    	super.initializeView();

        // When isTabletSubScreen is true, no layout is set and no title bar is added here. The
        // lookups below then use views already attached to the activity.
        if (!isTabletSubScreen())
        {
	        if (App.useInterfaceV4OrHigher(getContext()))
	            setContentView(R.layout.history_edit_newinterface);
	        else
	        	setContentView(R.layout.history_edit);
	
	        showTemplateViews(m_bIsTemplate);
        }
        
        m_iViewParentID = R.id.LinearLayout01;
        
        if (!isTabletSubScreen())
        {
            LinearLayout layout = (LinearLayout) findViewById(R.id.LinearLayoutTitle);
            TitleBarHelper.addTitleBar(this, layout,
                                       this, 27);
        }

        if (isSmallEditScreen())
        {
            ViewGroup layout = (ViewGroup)findViewById(R.id.LinearLayout01);
            Utility.changeEditText(layout);
        }
        
        // Fill the history types
        m_spType = (ButtonSpinner) findViewById(R.id.type_spinner);
        // Seven type entries, where entry i is labelled by History.getType(i) and has id i. The
        // stored type is this id, and cursorToUI selects the entry by id, for example 3 for a
        // phone call record.
        Utility.SpinnerItem[] items = new Utility.SpinnerItem[7];
        for(int i=0; i < items.length; i++)
        	items[i] = new Utility.SpinnerItem(History.getType(getContext(), i), i); 
        
        // Prepare the spinner for the event duration
        m_spDuration = (ButtonSpinner) findViewById(R.id.duration_spinner);
        // Fixed durations in minutes. The last entry, id -2, opens the custom duration dialog
        // instead of being a real length. onCustomDuration inserts further values into this same
        // adapter in sorted position.
        Utility.SpinnerItem[] durationItems = new Utility.SpinnerItem[]
        {
        	new Utility.SpinnerItem(Utility.getDuration(this, 0), 0),
        	new Utility.SpinnerItem(Utility.getDuration(this, 5), 5),
        	new Utility.SpinnerItem(Utility.getDuration(this, 10), 10),
        	new Utility.SpinnerItem(Utility.getDuration(this, 15), 15),
        	new Utility.SpinnerItem(Utility.getDuration(this, 30), 30),
        	new Utility.SpinnerItem(Utility.getDuration(this, 60), 60),
        	new Utility.SpinnerItem(Utility.getDuration(this, 120), 120),
        	new Utility.SpinnerItem(getString(R.string.custom_duration), -2),
        };
        
        // Setup the spinners
        Utility.fillSpinner(m_spType, getContext(), items,         true, isSmallEditScreen());
        Utility.fillSpinner(m_spDuration, getContext(), durationItems, false, isSmallEditScreen());
        
        // If the user selects to enter a custom duration handle it
        m_spDuration.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() 
        {
            // The current duration is kept as the previous one before switching. Picking the -2
            // entry shows the custom dialog and leaves m_lDurationMins at -2 until the dialog's
            // dismiss handler selects a real entry.
            public void onItemSelected(AdapterView parent, View v, int pos, long id) 
            {
                if (parent == null)
                    return;

                ArrayAdapter< Utility.SpinnerItem > ap = null;
                if (parent != null)
                	ap = (ArrayAdapter< Utility.SpinnerItem >) parent.getAdapter();
                
                if (ap != null)
                {
                	m_lLastDurationMins = m_lDurationMins;
                	
                	if (pos < ap.getCount())
                	{
	                	long lDuration = ap.getItem(pos).m_lId;
	                	if (lDuration == -2)
	                	{
	                		// -2 is for custom duration
	                		showDialog(DIALOG_CUSTOM_DURATION);
	                	}
	                	
	                	m_lDurationMins = lDuration;
                	}
                }                
            }
            
            public void onNothingSelected(AdapterView parent) 
            {
                // do nothing
            }
        });


        m_textSubject = (AutoCompleteTextView) findViewById(R.id.subject);
        m_textNote = (EditText) findViewById(R.id.note);
        m_checkPrivate = (CheckBox) findViewById(R.id.private_checkbox);
        m_buttonTimestamp = (Button) findViewById(R.id.timestamp_button);
        // Templates have no timestamp, so the picker is not wired for them; showTemplateViews also
        // hides the timestamp layout.
        if (m_buttonTimestamp != null && !m_bIsTemplate)
	        m_buttonTimestamp.setOnClickListener(new View.OnClickListener() 
	        {
				public void onClick(View v) 
				{
					showDialog(START_DATE_DIALOG_ID);
				}
			});
        
        initializeCategories(R.id.category_entries, R.id.button_category_add, false);
        initializeLinking(R.id.linkinginfo_links, R.id.button_link_add, false);
        
        Utility.fixLargeEditText((EditText)findViewById(R.id.note));
        
        updateAllFonts((LinearLayout)findViewById(R.id.LinearLayout01));            
        updateCardTheme((LinearLayout)findViewById(R.id.LinearLayout01), m_iThemeID);
        
        registerForContextMenu(findViewById(m_iContextViewID));
        initContextMenu();
        
        // Posted to the handler so that focus is requested after the view setup has run. The caret
        // goes after the last character, so a 12-character note gets selection 12.
        if (m_focusField == 1)
        {
        	m_handler.post(new Runnable() 
	        {
				public void run() 
				{
			        final EditText textNote = m_textNote;
			        
			        // Put the focus in the note with the cursor at the end of the text
			    	int length = textNote.getText().toString().length();
		            textNote.requestFocus();
		    		textNote.setSelection(length);
				}
			});
        }

        
        // Autocomplete is on unless the autoComplete preference, default 1, holds another value.
        // The value 7 passed here matches getRecordType.
        if (App.getPrefLong("autoComplete", 1) == 1)
        {
            // Connect the autocomplete fields
            final AutoCompleteTextView textAutoComplete = (AutoCompleteTextView) findViewById(R.id.subject);
            setupAutocomplete(textAutoComplete, 7);
        }

        AttachmentListControl listAttachments = (AttachmentListControl)findViewById(R.id.attachmentListControl);
        listAttachments.setThemeID(m_iThemeID);
        initializeAttachmentListControl(listAttachments);
        
        m_textLocation =  (EditText) findViewById(R.id.history_location);
        setupLocationField(m_textLocation, (ImageView) findViewById(R.id.imageLocationPickerSearch), 1);

        // Style 2 switches to free text. Style 1 offers the digits 1 to 5, and any other style
        // offers High, Normal and Low. Spinner position p is saved as priority p+1.
        long priorityStyle = Tasks.getPriorityStyle();
        mPriorityStrings = new ArrayList<String>();        
        if (priorityStyle == 2)
        	m_bUsePriorityString = true; // Use a string
        else if (priorityStyle == 1)
        {
            mPriorityStrings.add("1");
            mPriorityStrings.add("2");
            mPriorityStrings.add("3");
            mPriorityStrings.add("4");
            mPriorityStrings.add("5");
    	}
        else
        {
            mPriorityStrings.add( getContext().getString(R.string.High));
            mPriorityStrings.add( getContext().getString(R.string.Normal));
            mPriorityStrings.add( getContext().getString(R.string.Low));
        }
        
        if (isSmallEditScreen())
        	mPriorityAdapter = new Utility.UtilityArrayAdapter<String>(getContext(), R.layout.simple_spinner_item_small, mPriorityStrings);
        else
        	mPriorityAdapter = new Utility.UtilityArrayAdapter<String>(getContext(), R.layout.utility_spinner_item, mPriorityStrings);
        mPriorityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mPriorityEditText = (EditText)findViewById(R.id.history_priority_edit);
        mPriorityPopUpMenu = (ButtonSpinner)findViewById(R.id.history_priority_spinner);
        mPriorityPopUpMenu.setAdapter(mPriorityAdapter);
        // Only one priority control is visible at a time, matching what recordToContentValues
        // reads for the current style.
        if (m_bUsePriorityString)
        {
            mPriorityPopUpMenu.setVisibility(View.GONE);
            mPriorityEditText.setVisibility(View.VISIBLE);
        }
        else
        {
            mPriorityPopUpMenu.setVisibility(View.VISIBLE);
            mPriorityEditText.setVisibility(View.GONE);        	
        }

        updateNoteFontSize((EditText)findViewById(R.id.note));
        
        // The note date/time button is optional in the layouts, so its listener is attached only
        // when the view exists.
        if (findViewById(R.id.buttonNoteDateTime) != null)
        {
	        findViewById(R.id.buttonNoteDateTime).setOnClickListener(new Button.OnClickListener() 
	        {
				@Override
				public void onClick(View v) 
				{
					onNoteDateTime();					
				}
			});
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) 
    {
    	// The base dialog is created first and returned for every id not handled in this switch.
    	final Dialog dialog0 = super.onCreateDialog(id);
    	
        switch (id) 
        {
            case START_DATE_DIALOG_ID:
            {
            	// Uses the timePickerInterval preference, default 5, as the minute step. The
            	// selected duration and all-day flag are ignored; only the date reaches
            	// setDateTime.
            	ClxDateTimePickerDialog dialog = new ClxDateTimePickerDialog(getContext(), getDialogTheme());
            	dialog.setTimeInterval((int)App.getPrefLong("timePickerInterval", 5));
                dialog.setOnDateTimeSelectedListener(new ClxDateTimePickerDialog.OnDateTimeSelectedListener()
                {
                	@Override
					public void onDateTimeSelected(long date, long duration, boolean isAllDay) 
					{
                		setDateTime(date);
					}
                });
                return dialog;
            }
            
            case DIALOG_CUSTOM_DURATION:
            {
            	CustomAlarmDialog dialog = new CustomAlarmDialog(getContext(), getString(R.string.field_duration));
	            // The dismiss handler runs for both confirm and cancel. A cancel restores
	            // m_lLastDurationMins, which also moves the spinner off the -2 Custom entry.
	            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
	            {				
					@Override
					public void onDismiss(DialogInterface dialog) 
					{
						CustomAlarmDialog customDialog = (CustomAlarmDialog)dialog; 
						if (!customDialog.m_bCanceled)
							setDurationMins(customDialog.m_iAlarmMinutes);
						else
							setDurationMins(m_lLastDurationMins);
					}
				});

            	return dialog;
            }
        }
        
        return dialog0;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) 
    {
    	super.onPrepareDialog(id, dialog);
    	
    	switch(id)
    	{
    		case START_DATE_DIALOG_ID:
            {
            	// A missing or zero timestamp opens the picker at the current time, in UTC.
            	if (m_calDate == null || m_calDate.getTimeInMillis() == 0)
            	{
            		m_calDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            	}

                ClxDateTimePickerDialog calDialog = (ClxDateTimePickerDialog)dialog;
                long time = m_calDate.getTime().getTime();
                calDialog.m_bIncludeAllday = false;
                calDialog.initialize(time);
                break;        		
            }
    	
    		case DIALOG_CUSTOM_DURATION:
            {
            	CustomAlarmDialog customDialog = (CustomAlarmDialog)dialog;
            	
                // The dialog is prefilled with the duration chosen before Custom was picked, for
                // example 30. It uses 45 when that value was 0, -1 (unset) or -2.
                if (m_lLastDurationMins > 0)
                	customDialog.m_iAlarmMinutes = (int)m_lLastDurationMins;
                else
                	customDialog.m_iAlarmMinutes = 45;
            	
            	break;
            }
    	}
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
        // Only the id and the prompt flag are saved here. onCreate marks a restore with result
        // code -11, so onResume does not reload the row over the widget state Android restores.
        super.onSaveInstanceState(outState);

        if (outState != null)
        {
            outState.putLong("mId", m_lRecordID);
            outState.putBoolean("m_bPromptToAddEventTask", m_bPromptToAddEventTask);
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
    {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null)
        {
        	// Android calls this after onCreate and before onResume, so the restored id is in
        	// place before onResume would load anything.
        	m_lRecordID = savedInstanceState.getLong("mId");
        	m_bPromptToAddEventTask = savedInstanceState.getBoolean("m_bPromptToAddEventTask", false);
        }
    }

    @Override
    protected void onResume() 
    {
        super.onResume();
        
        // Load the record unless the activity was restored from a saved state
        if (m_iResultCode != -11)
        {
        	// m_bSkipLoad suppresses one load and is cleared below, so it affects only this
        	// resume.
        	if (!m_bSkipLoad)
        		loadRecord();
        }

        // Clear the result code for next time
        m_iResultCode = RESULT_OK;
        m_bSkipLoad = false;
    }
    
    /**
     * Columns are read by position from the history cursor. A null cursor means a new record,
     * which is set up from intent extras and preferences instead. Both paths end by applying the
     * chosen category.
     */
    @Override
    protected void cursorToUI(Cursor cursor)
    {
    	String sCategory = null;
        if (cursor != null)
        {
        	Utility.SetSpinnerItemLong(m_spType, cursor.getLong(11));
        	// setDurationMins adds a spinner entry when the stored minutes are not already listed,
        	// for example 45.
        	setDurationMins(cursor.getLong(7));
            
            String sSubject = cursor.getString(9);
            if (sSubject != null)
                m_textSubject.setText(sSubject, TextView.BufferType.EDITABLE);
            
            String sNote = cursor.getString(10);
            removeLengthFilter(m_textNote);
            m_textNote.setText(sNote, TextView.BufferType.EDITABLE);
            // Column 3 is preferred for the category, and column 2 is used when column 3 is null
            // or empty.
            sCategory = cursor.getString(3);
            if (sCategory == null || sCategory.length() == 0)
                sCategory = cursor.getString(2);
            
            setDateTime(cursor.getLong(6));
            
            m_checkPrivate.setChecked(cursor.getLong(8) > 0);
            
            addLinks(cursor.getString(12), cursor.getString(13), "");

            AttachmentListControl listAttachments = (AttachmentListControl)findViewById(R.id.attachmentListControl);
            // The list is cleared first so a reload does not duplicate attachments. Attachments
            // are looked up with record type 7 and the row id from column 0.
            listAttachments.clearAttachments();
            listAttachments.addAttachments(App.DB.getAttachmentInfos(7, cursor.getLong(0)));
            BaseActivity.updateAllFonts(listAttachments);
            
            String sValue = cursor.getString(18);
            m_textLocation.setText(sValue);
            // Column 19 is longitude and column 20 latitude. They go both to the base location
            // fields and to m_cLocation, which recordToContentValues saves as locLong and locLat.
            m_dLocationLongitude = cursor.getDouble(19);
            m_dLocationLatitude = cursor.getDouble(20);
            
            m_cLocation.Name = cursor.getString(18);
            m_cLocation.Latitude = cursor.getDouble(20);
            m_cLocation.Longitude = cursor.getDouble(19);
            m_cLocation.Company = cursor.getString(22);
            m_cLocation.Street = cursor.getString(23);
            m_cLocation.City = cursor.getString(24);
            m_cLocation.State = cursor.getString(25);
            m_cLocation.Zip = cursor.getString(26);
            m_cLocation.Country = cursor.getString(27);
            m_cLocation.MapFile = cursor.getString(29);
            m_cLocation.MapFileOther = cursor.getString(30);
            m_cLocation.MapType = cursor.getInt(28);
            
            // The text priority is always loaded. Column 16 is 1-based, so 1 less is the spinner
            // position, and values past the end clamp to the last entry: a stored 7 with three
            // entries gives position 2.
            String priorityString = cursor.getString(17);
            mPriorityEditText.setText(priorityString);
            if (!m_bUsePriorityString)
            {
                int priority = cursor.getInt(16)-1;
                if ( priority < mPriorityPopUpMenu.getCount() )
                	mPriorityPopUpMenu.setSelection( priority );
                else
                	mPriorityPopUpMenu.setSelection(mPriorityPopUpMenu.getCount() - 1);
            }
        }
        else
        {
            sCategory = null;
            // Passing 0 keeps the calendar's time. On a first load setDateTime creates that
            // calendar at the current moment, so a new record shows now instead of not_set.
            setDateTime(0);
                        
        	// Category order: the extraCategory intent extra (not on tablet sub-screens), then the
        	// defaultCategoryJournal preference. A value of "-" means no category.
        	if (!isTabletSubScreen())
        		sCategory = getIntent().getStringExtra("extraCategory");
            
            if (sCategory == null || sCategory.length() == 0)
            	sCategory = App.getPrefStr("defaultCategoryJournal", "");
        
            if (sCategory == null || sCategory.equalsIgnoreCase("-"))
            	sCategory = "";
            
        	String sPhoneNumber = null;
        	if (!isTabletSubScreen())
        	{
            	addLinks(getIntent().getStringExtra("extraMultiContactIds"), getIntent().getStringExtra("extraMultiContactNames"), "");
            	sPhoneNumber = getIntent().getStringExtra(INTENTEXTRA_PHONENUMBER);
        	}
            // A phone number sets type 3 and the current time, then links every contact matching
            // the number. For matches 5 and 9 the ids become "5;9" and the names are joined the
            // same way from contact column 102. With no match, the number goes into the subject.
            if (sPhoneNumber != null && sPhoneNumber.length() > 0)
            {
                Utility.SetSpinnerItemLong(m_spType, 3);
                setDateTime(System.currentTimeMillis());

                ArrayList<Long> alPhoneIDs = null;
                if (App.DB != null)
                	alPhoneIDs = App.DB.findContactByPhone(sPhoneNumber);
                if (alPhoneIDs != null && alPhoneIDs.size() > 0)
                {
                	int iCount = alPhoneIDs.size();
                	String ids = "";
                	String names = "";
                	for(int i=0; i < iCount; i++)
                	{
                		long lContactID = alPhoneIDs.get(i);
                		Cursor cursorContact = App.DB.getContact(lContactID);
                		if (cursorContact != null)
                		{
                			if (cursorContact.moveToFirst())
                			{
                    			if (ids.length() > 0)
                    			{
                            		ids += ";";
                            		names += ";";
                    			}
                    			names += cursorContact.getString(102); 
                    			ids += Long.toString(lContactID);
                			}
                			cursorContact.close();
                		}
                	}
                	addLinks(ids, names, "");
                }
                else
                {
            		m_textSubject.setText(sPhoneNumber);
                }
            }
            else
                m_spType.setSelection(0);
            
            if (getIntent() != null)
            {
            	// The duration extra is in seconds and is rounded up to whole minutes: 61 seconds
            	// gives (61+59)/60 = 2, and 0 seconds gives 0.
            	int iDurationSecs = getIntent().getIntExtra(INTENTEXTRA_PHONECALL_DURATION, -1);
	            if (iDurationSecs >= 0)
	            	setDurationMins((iDurationSecs + 59) / 60);
            }
            
            // Picks the middle entry: index 1 (Normal) for three entries, and index 2 ("3") for
            // the digits 1 to 5.
            int middlePos = mPriorityStrings.size()/2 ;
            mPriorityPopUpMenu.setSelection(middlePos);

        	Intent intent = getIntent();
        	if (intent != null)
        	{
	            // These extra keys are the same ones onCreateFollowupEvent and
	            // onCreateFollowupTask put on their intents.
	            if (intent.getBooleanExtra("extraPrivate", false))
	            	m_checkPrivate.setChecked(true);
	            
	            if (intent.hasExtra("extraNote"))
	            	m_textNote.setText(intent.getStringExtra("extraNote"));
        	}
        }

        updateCategory(sCategory);
    }
    
    @Override
    protected void loadRecord()
    {
    	// Only ids above 0 are read from storage, and only when App.DB is non-null; insert ids
    	// (-1) and others go to cursorToUI(null). m_bLoading is true for the whole load.
    	super.loadRecord();
    	
    	m_bLoading = true;

        Cursor cursor = null;
        Cursor cursorTemplate = null;
        if (m_lRecordID > 0 && App.DB != null)
        {
            if (m_bIsTemplate)
            {
            	// Get the template
            	if (m_lTemplateFromID == 0)
            	{
                	cursorTemplate = App.DB.getTemplate(m_lRecordID);
                	if (cursorTemplate != null && cursorTemplate.moveToFirst())
                	{
	                	cursor = App.DB.templateToHistory(cursorTemplate);                                    
                	}
            	}
            	else
            	{
            		Cursor cursorHistory = History.getRecord(m_lRecordID);
            		if (cursorHistory != null)
            		{
            			if (cursorHistory.moveToFirst())
							{
								ContentValues cvRecord = ClSqlDatabase.cursorToContentValues(cursorHistory);
								ContentValues cvTemplate = App.DB.historyToTemplate(cvRecord);
								String strData = cvTemplate.getAsString("data");
								cvRecord = ClSqlDatabase.JSONtoContentValues(strData);											
									
								cursor = ClSqlDatabase.contentValuesToCursor(ClSqlDatabase.getFields(getRecordType()), cvRecord);
								
							}
            			cursorHistory.close();
            		}
            	}
            }
            else
            	cursor = History.getRecord(m_lRecordID);

            // The template cursor stays open until after cursorToUI, so column 1 can still be read
            // as the template name.
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                    cursorToUI(cursor);
                cursor.close();
                cursor = null;
                
                if (m_bIsTemplate && cursorTemplate != null)
                {
                	((EditText)findViewById(R.id.editTextTemplateName)).setText(cursorTemplate.getString(1));
                }
            }

            if (cursorTemplate != null)
            {
            	cursorTemplate.close();
            	cursorTemplate = null;
            }
        }
        else
        {
            cursorToUI(null);
        }
        
        m_bLoading = false;

        if (m_lRecordID > 0)
        	Log.d(TAG, "loadRecord() " + m_textSubject.getText());
        else
        	Log.d(TAG, "loadRecord() [new record]");
    }
    
    /**
     * Does nothing for templates or when the layout has no timestamp button. Values of 0 or below
     * keep the calendar's current time. Otherwise the button shows the short date and short time
     * joined by a space.
     */
    private void setDateTime(long lDateTime)
    {
        if (m_buttonTimestamp == null || m_bIsTemplate)
            return;
        
        if (m_calDate == null)
            m_calDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        if (lDateTime > 0)
        {
            m_calDate.setTimeInMillis(lDateTime);
        }
        
        if (m_calDate.getTimeInMillis() == 0)
            m_buttonTimestamp.setText(R.string.not_set);
        else
        {
            Context context = getContext();
            
            ClxSimpleDateFormat shortDateFormat = ClxSimpleDateFormat.getDateFormat(context);
            ClxSimpleDateFormat shortTimeFormat = ClxSimpleDateFormat.getTimeFormat(context);
            
            if (m_calDate == null)
                m_calDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

            String strDateTime = shortDateFormat.format(m_calDate.getTime()) + " " + shortTimeFormat.format(m_calDate.getTime());
            
            m_buttonTimestamp.setText(strDateTime);
            Log.d(TAG, "updateStartDateTime() setting date string as " + strDateTime);
        }
    }
    
    /**
     * Drops seconds and milliseconds from the calendar itself before returning, so 10:15:42.500 is
     * saved as 10:15:00.000. Returns 0 when there is no calendar.
     */
    private long getDateTime()
    {
        long lDateTime = 0;
        if (m_calDate != null)
        {
	        m_calDate.set(Calendar.SECOND, 0);
	        m_calDate.set(Calendar.MILLISECOND, 0);
	        lDateTime = m_calDate.getTimeInMillis();
        }
        return lDateTime;
    }
    
    @Override
    protected ContentValues recordToContentValues()
    {
    	// If any step throws, the error is logged and the values put before it are returned.
    	ContentValues cvRecord = new ContentValues();
    	try
		{
    		String names = getLinkNames();
    		String sLocation = m_textLocation.getText().toString();
    		// Spinner positions are 0-based, while stored priorities start at 1.
    		int    valuePriorityNum = mPriorityPopUpMenu.getSelectedItemPosition() + 1;
    	    String valuePriorityString = mPriorityEditText.getText().toString();

	        cvRecord.put("subject", m_textSubject.getText().toString());
	        cvRecord.put("timeStamp", getDateTime());
	        cvRecord.put("private", (m_checkPrivate.isChecked() ? 1 : 0));
	        cvRecord.put("note", m_textNote.getText().toString());
	        cvRecord.put("modifiedHH", System.currentTimeMillis());
	        // The first category goes into "category", and the normalized full list into
	        // "multiCategory".
	        cvRecord.put("category", Categories.getFirstCategory(m_sCategories));
	        cvRecord.put("multiCategory", Categories.getNormalizedCategoryList(m_sCategories));
	        cvRecord.put("contactIds", getLinkIds());
	        cvRecord.put("contactNames", names);
	        cvRecord.put("location", sLocation);
	        cvRecord.put("locLat", m_cLocation.Latitude);
	        cvRecord.put("locLong", m_cLocation.Longitude);
	        
	        cvRecord.put("locCompany", m_cLocation.Company);
	        cvRecord.put("locStreet", m_cLocation.Street);
	        cvRecord.put("locCity", m_cLocation.City);
	        cvRecord.put("locState", m_cLocation.State);
	        cvRecord.put("locZip", m_cLocation.Zip);
	        cvRecord.put("locCountry", m_cLocation.Country);
	        cvRecord.put("locMapFile", m_cLocation.MapFile);
	        cvRecord.put("locMapFileOther", m_cLocation.MapFileOther);
	        cvRecord.put("locMapType", m_cLocation.MapType);
	        
	        // With style 1, numbers 1 and 2 map to High, 3 to Normal, and 4 and 5 to Low; choosing
	        // "4" stores priority 4 and the string Low. Other styles use position+1 directly: 1 is
	        // High, 2 Normal, 3 Low.
	        if (m_bUsePriorityString)
	        	cvRecord.put("priorityString", valuePriorityString);
	        else
	        {
	        	cvRecord.put("priority", valuePriorityNum);
	        	int priorityValue = 0;
		        if (Tasks.getPriorityStyle() == 1)
		        {
		        	switch(valuePriorityNum)
		        	{
		        		case 0:
		        		case 1:
		        		case 2:
		        			priorityValue = 1; break;
		        		case 3: priorityValue = 2; break;
		        		case 4:
		        		case 5:
		        		default: priorityValue = 3; break;
		        	}
		        }
		        else
		        	priorityValue = valuePriorityNum;
		        
		        switch(priorityValue)
		        {
		        	case 1: valuePriorityString = getContext().getString(R.string.High); break;
		        	case 2: valuePriorityString = getContext().getString(R.string.Normal); break;
		        	default: valuePriorityString = getContext().getString(R.string.Low); break;
		        }
		        cvRecord.put("priorityString", valuePriorityString);
	        }

	        // Type and duration are stored as the spinner item ids, not their positions.
	        cvRecord.put("type", ((Utility.SpinnerItem)m_spType.getSelectedItem()).m_lId);
            cvRecord.put("duration", ((Utility.SpinnerItem)m_spDuration.getSelectedItem()).m_lId);
	    }
	    catch (Exception e)
	    {
	    	Log.e(TAG, "recordToContentValues()", e);
	    }
    	
    	return cvRecord;
    }
    
    @Override
    public boolean saveRecord()
    {
    	// Returns false only when App.DB is null. Otherwise it returns true even when nothing was
    	// written or an exception was logged.
    	super.saveRecord();
    	
        if (App.DB == null)
            return false;
        
        try
        {
        	ContentValues cvRecord = recordToContentValues();
            
            // Only save history records that have a subject, contact names, categories or a duration
	        String subject = cvRecord.getAsString("subject");
	        String contactNames = cvRecord.getAsString("contactNames");
	        long lDuration = cvRecord.getAsLong("duration");
	        
            // A record counts as having data if any one of these is present, so a record with only
            // a 15-minute duration still saves.
            boolean hasdata = (subject != null && subject.length() > 0) ||
            				  (contactNames != null && contactNames.length() > 0) ||
            				  (m_sCategories != null && m_sCategories.length() > 0) ||
            				  (lDuration > 0);

            if (m_bIsTemplate)
            {
            	// Update a template
            	ContentValues cvTemplate = App.DB.historyToTemplate(cvRecord);
            	cvTemplate.put("name", ((EditText)findViewById(R.id.editTextTemplateName)).getText().toString());
            	cvTemplate.put("modifiedHH", System.currentTimeMillis());
            	
            	// A template is kept if it has data or a name. It updates in place only when it
            	// was opened directly (m_lTemplateFromID 0); a template built from a history row
            	// is inserted, and m_lRecordID takes the new id.
            	if (hasdata == true || cvTemplate.getAsString("name").length() > 0)
            	{
	            	if (m_lRecordID > 0 && m_lTemplateFromID == 0)
	            		App.DB.updateTemplate(m_lRecordID, cvTemplate);
	            	else
	            		m_lRecordID = App.DB.insertTemplate(cvTemplate);	            		
            	}
            }
            else
            {
	            // Continue with a normal history record
                AttachmentListControl listAttachments = (AttachmentListControl)findViewById(R.id.attachmentListControl);
                // For an existing row, attachments are updated first. The row is then written only
                // if its fields or its attachments changed.
                if (m_lRecordID > 0)
                {
                	boolean bAttachmentChanged = App.DB.updateAttachmentsForRecord(7, m_lRecordID, listAttachments.getAttachments());
	                if (History.isChanged(cvRecord, m_lRecordID) == true || bAttachmentChanged == true)
	                {
	                    Toast.makeText(getContext(), R.string.save_record, Toast.LENGTH_SHORT).show();
	                    History.update(m_lRecordID, cvRecord);
	                    updateLinkedContactsHasHistory();
	                    onUserChangedRecord(7, m_lRecordID);
	                }
                }
                else
                {
                    // A new row is inserted only when it has data. Attachments are stored after
                    // the insert so they use the new id.
                    if (hasdata == true)
                    {
                        Toast.makeText(getContext(), R.string.save_record, Toast.LENGTH_SHORT).show();
                        m_lRecordID = History.insert(cvRecord);
                        App.DB.updateAttachmentsForRecord(7, m_lRecordID, listAttachments.getAttachments());
                        updateLinkedContactsHasHistory();
                        onUserAddedRecord(7, m_lRecordID);
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "saveHistory failed", e);
        }
        return true;
    }
    
    @Override
    protected void onDelete()
    {
        try
        {
        	// Templates are deleted at once. History rows go through a confirmation call whose
        	// callback does not look at iResponse. Both paths set result code -10 and finish.
        	if (m_lRecordID >= 0)
        	{
        		if (m_bIsTemplate)
        		{
        			App.DB.deleteTemplate(m_lRecordID);
                    m_iResultCode = -10;
                    finish();
        		}
        		else
        		{
		            App.deleteHistoryConfirm(getContext(), m_lRecordID, new DejaLink.GenericCallback()
		            {
						@Override
						public void onComplete(int iResponse) 
						{
				            onUserDeletedRecord(7, m_lRecordID);
		                    m_iResultCode = -10;
		                    finish();								
						}
		            });
	            }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "onDelete failed", e);
        }   
    }


    /**
     * Selects the spinner entry for the given minutes. durationToMenuIndex may add that entry
     * first, and any error is only logged.
     */
    private void setDurationMins(long lNewValue)
    {
    	try
    	{
    		int index = durationToMenuIndex(lNewValue);
	   		if (m_spDuration != null)
	   		{
	   			m_spDuration.setSelection(index); 
	   		}
    	}
    	catch(Exception ex)
    	{
    		Log.e(TAG, "setDurationMins()", ex);
    	}
    }

    // Get the position of the spinner item matching the duration. If none are found make a new item.
    private int durationToMenuIndex(long lDuration)
    {
    	ArrayAdapter< Utility.SpinnerItem > ap = (ArrayAdapter< Utility.SpinnerItem >)m_spDuration.getAdapter();
    	int iCount = ap.getCount();
    	int iPos;
    	
    	// Search the items for a matching duration
    	long lItemDuration = ap.getItem(0).m_lId;
    	for(iPos = 0; iPos < iCount && lDuration > lItemDuration; iPos++)
    	{
            lItemDuration = ap.getItem(iPos).m_lId;
            if (lItemDuration == lDuration)
            	break;
        }
    	
        if (lItemDuration != lDuration)
        {
        	onCustomDuration((int)lDuration);
        	
        	iCount = ap.getCount();
        	for(int i=0; i < iCount; i++)
        	{
        		if (ap.getItem(i).m_lId == lDuration)
        			return i;
        	}
        }

        return iPos;
    }
    
    /**
     * Adds an entry for durationMinutes unless an entry with that id already exists, so repeated
     * calls never duplicate it.
     */
    protected void onCustomDuration(int durationMinutes)
    {
    	boolean bFound = false;
    	ArrayAdapter< Utility.SpinnerItem > ap = (ArrayAdapter< Utility.SpinnerItem >)m_spDuration.getAdapter();
    	int iCount = ap.getCount();
    	for(int i=0; i < iCount; i++)
    	{
    		if (ap.getItem(i).m_lId == durationMinutes)
    		{
    			bFound = true;
    			break;
    		}
    	}
    	
    	// Only add the item if it was not found
    	if (!bFound)
    	{
	        int iPos = 0;
    		String sDuration = Utility.getDuration(getContext(), durationMinutes);
	        iCount = ap.getCount();
	        for(; iPos < iCount; iPos++)
	        {
	        	if (ap.getItem(iPos).m_lId > durationMinutes)
	        		break;
	        }
	        
	        // The insert goes before the first id larger than the new value. For 200 no entry is
	        // larger, since Custom is -2, so iPos becomes 7 and 200 lands just before the Custom
	        // entry.
	        if (iPos == iCount)
	        	iPos--;
	        
	        // Make sure we set a good number
	        if (iPos < 0)
	        	iPos = 0;

	        // Add the CustomItem before the position above
	        ap.insert(new Utility.SpinnerItem(sDuration, durationMinutes), iPos);
	        ap.notifyDataSetChanged();
    	}
    }
    
    @Override
	public void onLocationResult(int iResult, boolean bAlreadySaved, LocationPickerDialog.LocationInfo cLocation) 
	{
    	// Only a location the picker has already saved replaces the whole m_cLocation and the text
    	// field.
    	if (bAlreadySaved == true)
        {
    		m_cLocation = cLocation;
    		m_textLocation.setText(m_cLocation.getLocationText());
        }       
	}
    
    @Override
    protected LocationPickerDialog.LocationInfo getLocationInfo(int iRequestCode)
    {
        // Returns the field itself after copying the typed text into its Name, so the picker sees
        // any free-text edits.
        if (m_cLocation != null && m_textLocation != null)
        {
        	m_cLocation.Name = m_textLocation.getText().toString();
        }
        
	    return m_cLocation;
    }
    
    protected void copyToClipboard()
    {
        // Save any recent changes
        saveRecord();

        String sHistory = App.DB.historyToString(m_lRecordID);
        if (sHistory != null && sHistory.length() > 0)
        {
            // Copy the data to the clipboard
            App.copyToClipboard(getContext(), sHistory);
        }
        
        DejaLink.toastMessage(getContext(), getString(R.string.record_copied_to_clipboard));
        
    }

    @Override
    protected void onCreateFollowupEvent()
    {
    	copyToClipboard();

        // Copy the categories, links, etc. to a new event
        
    	Intent intent = new Intent(getContext(), EventActivity.class);
    	intent.setAction(Intent.ACTION_INSERT);

    	intent.putExtra("extraCategory", Categories.getNormalizedCategoryList(m_sCategories));
    	intent.putExtra("extraMultiContactIds", getLinkIds());
    	intent.putExtra("extraMultiContactNames", getLinkNames());
    	intent.putExtra("extraPrivate", m_checkPrivate.isChecked());        	
    	intent.putExtra("extraNote", m_textNote.getText().toString());
    	
    	startActivity(intent);
    }
    
    @Override
    protected void onCreateFollowupTask()
    {
    	copyToClipboard();

        // Copy the categories, links, etc. to a new task
        
    	Intent intent = new Intent(getContext(), TaskActivity.class);
    	intent.setAction(Intent.ACTION_INSERT);

    	intent.putExtra("extraCategory", Categories.getNormalizedCategoryList(m_sCategories));
    	intent.putExtra("extraMultiContactIds", getLinkIds());
    	intent.putExtra("extraMultiContactNames", getLinkNames());
    	intent.putExtra("extraPrivate", m_checkPrivate.isChecked());        	
    	intent.putExtra("extraNote", m_textNote.getText().toString());
    	
    	startActivity(intent);
    }
    
    @Override
    protected void onSave()
    {
    	// The prompt appears at most once, because showPromptToCreateEventOrTask sets the shown
    	// flag. The base save runs in the callback whatever the answer is.
    	if (m_bPromptToAddEventTask && !m_bShowedPromptToAddEventTask)
    	{
			showPromptToCreateEventOrTask(new PromptToAddEventTaskCallback()
			{
				@Override
				public void onComplete(int iResponse)
				{
					HistoryEditActivity.super.onSave();
				}
			});
    	}
    	else
    		super.onSave();
    }

    @Override
    protected boolean onBack()
    {
    	boolean bResult = false;
    	
    	// While the prompt is shown this returns false, and the callback closes the activity after
    	// the prompt.
    	if (m_bPromptToAddEventTask && !m_bShowedPromptToAddEventTask)
    	{
			showPromptToCreateEventOrTask(new PromptToAddEventTaskCallback()
			{
				@Override
				public void onComplete(int iResponse)
				{
					finish();
				}
			});
    	}
    	else
    	{
    		bResult = super.onBack();
    	}
    	
    	return bResult;
    }
    
    @Override
    protected void showPromptToCreateEventOrTask(PromptToAddEventTaskCallback callback)
    {
    	m_bShowedPromptToAddEventTask = true;
    	super.showPromptToCreateEventOrTask(callback);
    }
    
    @Override
    protected void showTemplateViews(boolean bShow)
    {
    	// Templates show the name field and hide the timestamp; ordinary records do the opposite.
    	findViewById(R.id.linearLayoutTemplate).setVisibility(bShow ? View.VISIBLE : View.GONE);
    	findViewById(R.id.timestamp_layout).setVisibility(bShow ? View.GONE : View.VISIBLE);
    }
    
    @Override
    protected boolean useCardTheme()
    {
    	// The same test also chooses the newinterface layout in initializeView.
    	return (App.useInterfaceV4OrHigher(getContext()));
    }
    
    @Override
    protected EditText getNoteField()
    {
    	return (EditText)findViewById(R.id.note);
    }
    
    @Override
    protected void onMarkPrivate()
    {
    	if (m_checkPrivate != null)
    		m_checkPrivate.setChecked(true);
    }
    
    @Override
    protected void onActivityResult(int iRequestCode, int iResultCode, Intent intent) 
    {
        super.onActivityResult(iRequestCode, iResultCode, intent);

    	// For request code 588202 with the locationLinkedContacts preference on, a successful
    	// result fills an empty location from the chosen contact. The address is read from columns
    	// 71, 53, 68 and 74 as "street, city, state zip", and only when the street is not empty.
    	if (iRequestCode == 588202 && App.getPrefBool("locationLinkedContacts"))
		{
			// If the location is empty and the user selected a contact copy the contact's address to the location
	    	int lenLocation = m_textLocation.getText().toString().length();
	    	if (iResultCode == RESULT_OK && lenLocation == 0)
	    	{
		        long id = intent.getLongExtra("extraContactID", 0);
		        
		        Cursor cursorContact = null;
		        if (App.DB != null)
		        	cursorContact = App.DB.getContact(id);
		        
		        if (cursorContact != null)
		        {
		        	if (cursorContact.moveToFirst())
		        	{
		        		String sStreet = cursorContact.getString(71);
		        		String sCity = cursorContact.getString(53);
		        		String sState = cursorContact.getString(68);
		        		String sZip = cursorContact.getString(74);
		        		
		        		if (sStreet != null && sStreet.length() > 0)
		        		{
		        			m_textLocation.setText(sStreet + ", " + sCity + ", " + sState + " " + sZip);
		        		}
		        	}
		        	
		        	// Close the cursor now that we are done
		        	cursorContact.close();
		        	cursorContact = null;
		        }
	    	}
		}
    }
    
    @Override
    protected int getRecordType()
    {
    	// Also passed as 7 to the attachment, autocomplete and user-change calls in this class.
    	return 7;
    }

    /**
     * Callback run after the add-event/task prompt. Both callers in this class ignore iResponse.
     */
    public static interface PromptToAddEventTaskCallback
    {
        public void onComplete(int iResponse);
    }
}
