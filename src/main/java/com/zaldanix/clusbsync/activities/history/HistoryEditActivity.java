/*
 * Lets the user edit one history record, or a history template, and save it back. onCreate reads
 * the launching intent to pick the record id: an edit URI gives an existing id, and an insert
 * gives -1 for a new record. initializeView then finds and fills the form controls. onResume calls
 * loadRecord, which feeds cursorToUI either a database row or null for new-record defaults;
 * saveRecord turns the views back into ContentValues through recordToContentValues and inserts or
 * updates. The duration spinner, m_lDurationMins/m_lLastDurationMins and the custom-duration
 * dialog share state and can grow the spinner's list, while m_calDate and m_cLocation hold the
 * timestamp and structured location between loading and saving.
 */
package com.zaldanix.clusbsync.activities.history;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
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

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.BaseEditActivity;
import com.zaldanix.clusbsync.activities.events.EventActivity;
import com.zaldanix.clusbsync.activities.tasks.TaskActivity;
import com.zaldanix.clusbsync.controls.AttachmentListControl;
import com.zaldanix.clusbsync.controls.ButtonSpinner;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.History;
import com.zaldanix.clusbsync.database.Tasks;
import com.zaldanix.clusbsync.dialogs.ClxDateTimePickerDialog;
import com.zaldanix.clusbsync.dialogs.CustomAlarmDialog;
import com.zaldanix.clusbsync.dialogs.LocationPickerDialog;
import com.zaldanix.clusbsync.helpers.HtmlHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.options.HistoryResultOption;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Edit screen for record type 7 (see getRecordType); the same 7 is passed for attachments and for
 * the added, changed and deleted notifications, so all of these refer to the same kind of row.
 */
public class HistoryEditActivity extends BaseEditActivity {
	private static final String TAG = "HistoryEditActivity";
    /**
     * When a new record is opened with this extra, cursorToUI treats the value as a phone number:
     * it sets type and result 3, stamps the current time and links any contacts found by that
     * number.
     */
    public static final String INTENTEXTRA_PHONENUMBER = "extraPhoneNumber";
    /**
     * Call length in seconds; cursorToUI rounds it up to whole minutes before selecting a
     * duration.
     */
    public static final String INTENTEXTRA_PHONECALL_DURATION = "extraPhoneCallDuration";
    /**
     * When true, the first save or back press shows the add-event-or-task prompt before
     * continuing.
     */
    public static final String INTENTEXTRA_PROMPT_TO_ADD_EVENT_TASK = "extraPromptToAddEventTask";

    // Dialog ID's for displaying the various dialogs we support.
	public static final int START_DATE_DIALOG_ID = 99;
    /**
     * Shown from the duration spinner listener when the entry whose id is -2 (the custom item) is
     * picked.
     */
    public static final int DIALOG_CUSTOM_DURATION = 100;

    private ButtonSpinner m_spType = null;
    private ButtonSpinner m_spResult = null;
	private AutoCompleteTextView m_textSubject = null;
    private Button m_buttonTimestamp = null;
	/**
	 * UTC calendar holding the record timestamp; a value of 0 ms means "not set", and it is
	 * created lazily by setDateTime or onPrepareDialog.
	 */
	private Calendar m_calDate = null;
    private ButtonSpinner m_spDuration = null;
    private CheckBox m_checkPrivate = null;
    private EditText m_textNote = null;
    private EditText m_textLocation = null;

    boolean m_bLoading = false;
    boolean m_bPromptToAddEventTask = false;
    /**
     * Set by showPromptToCreateEventOrTask, so the prompt appears at most once per activity
     * instance even if save or back is pressed again.
     */
    boolean m_bShowedPromptToAddEventTask = false;

    /**
     * Duration chosen before the current one, in minutes; the custom dialog starts from it and
     * falls back to it when cancelled.
     */
    protected long m_lLastDurationMins = -1L;
    /**
     * Current duration in minutes as picked in the spinner; holds -2 while the custom dialog is
     * open.
     */
    protected long m_lDurationMins = -1L;

    /**
     * Structured location written to the loc* columns; replaced wholesale by a picker result and
     * refreshed from the database in cursorToUI.
     */
    private LocationPickerDialog.LocationInfo m_cLocation = new LocationPickerDialog.LocationInfo();

    private ButtonSpinner mPriorityPopUpMenu = null;
    private EditText mPriorityEditText = null;
    /**
     * True when Tasks.getPriorityStyle() returns 2; priority is then a free-text field stored only
     * as "priorityString".
     */
    private boolean m_bUsePriorityString = false;
    /**
     * Spinner entries: the digits 1 to 5 for style 1, three localized names (High, Normal, Low)
     * for any other style except 2, and empty for style 2.
     */
    private ArrayList<String> mPriorityStrings = null;
    private ArrayAdapter<String> mPriorityAdapter;

    private ButtonSpinner m_cSpinnerOwner = null;
    private LinearLayout m_layoutOwner = null;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        m_bUseSideMenu = false;

        // make sure App is initialized, Context is set and encryption key is obtained if we are encrypted.
        if ( com.zaldanix.clusbsync.App.initialize(this) != ClSqlDatabase.OpenDatabaseResult.Success )
        {
            if ( ClSqlDatabase.useEncryption(getContext()) == true )
            {
                //We either need to get the password or there is a corruption issue.
                //If we get the correct password prompt them to sync, otherwise present an error.
                initializeView();
                verifyEncryptionPassword();
            }
            else
                finish();

            return;
        }

        Intent intent = getIntent();
        String action = intent.getAction();

        // The prompt flag comes only from this extra here; after a recreation
        // onRestoreInstanceState puts back the saved value.
        if ( intent != null && intent.getBooleanExtra(INTENTEXTRA_PROMPT_TO_ADD_EVENT_TASK, false) == true )
            m_bPromptToAddEventTask = true;
        else
            m_bPromptToAddEventTask = false;

        // For ACTION_EDIT the record id is the data URI's last path segment, which Long.parseLong
        // requires to be numeric or it throws NumberFormatException; without a URI or segment the
        // id keeps its inherited value.
        if (action != null && Intent.ACTION_EDIT.equals(action))
        {
            Uri uri = intent.getData();

            if ( uri != null )
            {
                String strId = uri.getLastPathSegment();

                if ( strId != null )
                    m_lRecordID = Long.parseLong(strId);
            }
        }
        else
        {
            // Any action other than EDIT or INSERT marks the id as -2 and closes the screen.
            if ( action == null || Intent.ACTION_INSERT.equals(action) == false )
            {
                m_lRecordID = -2L;
                Log.e(TAG, "Unknown action, exiting");
                finish();
                return;
            }

            // -1 marks a new record; loadRecord treats any id that is not positive as new and
            // calls cursorToUI(null).
            m_lRecordID = -1L;
        }

        // A restored instance skips loadRecord in onResume so the restored view contents are not
        // overwritten; onResume resets the code to RESULT_OK so later resumes reload.
        if ( savedState != null )
            m_iResultCode = RESULT_SAVED_INSTANCE; //don't reload the record on resume

        // Android requires window features to be requested before setContentView, which happens
        // inside initializeView on the next line.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initializeView();
	}
	
	@Override
	protected void initializeView() {
        super.initializeView();

        // Content view and title bar are only set when this is not a tablet sub-screen; the layout
        // choice depends on whether the V4-or-later interface is enabled.
        if ( isTabletSubScreen() == false )
        {
            if ( App.useInterfaceV4OrHigher(getContext()) == true )
                setContentView(R.layout.history_edit_newinterface);
            else
                setContentView(R.layout.history_edit);

            // In template mode the template-name row is shown and the timestamp row hidden.
            showTemplateViews(m_bIsTemplate);
        }

        m_iViewParentID = R.id.LinearLayout01;

        if ( isTabletSubScreen() == false )
            TitleBarHelper.addTitleBar(this, (LinearLayout) findViewById(R.id.LinearLayoutTitle), this, 27);

        if ( isSmallEditScreen() == true )
            Utility.changeEditText((ViewGroup) findViewById(R.id.LinearLayout01));

        m_spType = (ButtonSpinner) findViewById(R.id.type_spinner);
        List<Utility.SpinnerItem> typeList = new ArrayList<Utility.SpinnerItem>();
        // Type ids 0 to 9 are asked for names and empty names are dropped, so a spinner position
        // need not equal a type id; for example, if type 2 has no name, type 3 sits at position 2.
        // The SpinnerItem id carries the real type.
        for ( int i = 0; i < 10; i++ )
        {
            String strType = History.getType(getContext(), i);

            if ( strType != null && strType.length() > 0 )
                typeList.add(new Utility.SpinnerItem(strType, i));
        }
        Utility.SpinnerItem[] typeValues = typeList.toArray(new Utility.SpinnerItem[typeList.size()]);

        m_spResult = (ButtonSpinner) findViewById(R.id.result_spinner);

        m_spDuration = (ButtonSpinner) findViewById(R.id.duration_spinner);
        // Each item's id is its length in minutes, and the list is in ascending order with the
        // custom item (-2) last; durationToMenuIndex and onCustomDuration rely on that order.
        Utility.SpinnerItem[] durationValues = {
                new Utility.SpinnerItem(Utility.getDuration(this, 0), 0L),
                new Utility.SpinnerItem(Utility.getDuration(this, 5), 5L),
                new Utility.SpinnerItem(Utility.getDuration(this, 10), 10L),
                new Utility.SpinnerItem(Utility.getDuration(this, 15), 15L),
                new Utility.SpinnerItem(Utility.getDuration(this, 30), 30L),
                new Utility.SpinnerItem(Utility.getDuration(this, 60), 60L),
                new Utility.SpinnerItem(Utility.getDuration(this, 120), 120L),
                new Utility.SpinnerItem(getString(R.string.custom_duration), -2L)
        };

        Utility.fillSpinner(m_spType, getContext(), typeValues, true, isSmallEditScreen());
        Utility.fillSpinner(m_spDuration, getContext(), durationValues, false, isSmallEditScreen());

        // Changing the type refills the result spinner, because the allowed results depend on the
        // type; passing -1 keeps the current result when possible.
        m_spType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(final AdapterView<?> parent, View view, int position, long id)
            {
                updateHistoryResultSpinner(-1L);
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent)
            {
            }
        });

        m_spDuration.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
            @Override
            public void onItemSelected(final AdapterView<?> parent,  View view, int position, long id)
            {
                ArrayAdapter<Utility.SpinnerItem> adapter;
                if(parent != null)
                    adapter = (ArrayAdapter<Utility.SpinnerItem>) parent.getAdapter();
                else
                    adapter = null;

                if ( adapter != null )
                {
                    //save off the last duration
                    m_lLastDurationMins = m_lDurationMins;

                    if ( position < adapter.getCount() )
                    {
                        long lDuration = adapter.getItem(position).m_lId;

                        //if custom duration show dialog
                        if ( lDuration == -2 )
                            showDialog(DIALOG_CUSTOM_DURATION);

                        m_lDurationMins = lDuration;
                    }
                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent)
            {
            }
        });

        m_textSubject = (AutoCompleteTextView) findViewById(R.id.subject);
		m_textNote = (EditText) findViewById(R.id.note);

        m_checkPrivate = (CheckBox)findViewById(R.id.private_checkbox);

	    m_buttonTimestamp = (Button) findViewById(R.id.timestamp_button);
	    // Templates get no click handler, because showTemplateViews hides the timestamp row for
	    // them.
	    if ( m_buttonTimestamp != null && m_bIsTemplate == false )
		    m_buttonTimestamp.setOnClickListener(new View.OnClickListener()
		    {
                @Override
                public void onClick(View view)
                {
                    showDialog(START_DATE_DIALOG_ID);
                }
            });

        initializeCategories(R.id.category_entries, R.id.button_category_add, false);
        initializeLinking(R.id.linkinginfo_links, R.id.button_link_add, false);

        Utility.fixLargeEditText((EditText)findViewById(R.id.note));
        updateAllFonts((LinearLayout)findViewById(R.id.LinearLayout01));   //update all font styles to match selection

        updateCardTheme((LinearLayout)findViewById(R.id.LinearLayout01), m_iThemeID);   //update card theme if necessary

        registerForContextMenu(findViewById(m_iContextViewID));

        initContextMenu();
        focusOnField();
        
    	// Autocomplete is on unless the "autoComplete" preference holds a value other than 1; the
    	// 7 matches this screen's record type.
    	if ( App.getPrefLong("autoComplete", 1L) == 1L )
    		setupAutocomplete((AutoCompleteTextView)findViewById(R.id.subject), 7L);

    	AttachmentListControl cListControl = (AttachmentListControl) findViewById(R.id.attachmentListControl);
    	cListControl.setThemeID(m_iThemeID);
    	initializeAttachmentListControl(cListControl);
    	
        m_textLocation = (EditText) findViewById(R.id.history_location);
        setupLocationField(m_textLocation, (ImageView) findViewById(R.id.imageLocationPickerSearch), 1);

        // The priority style decides both the spinner entries and whether the free-text field is
        // used instead.
        long  priorityStyle = Tasks.getPriorityStyle();

        mPriorityStrings = new ArrayList<String>();
        if( priorityStyle == 2 )
        {
            m_bUsePriorityString = true;
        }
        else if( priorityStyle == 1 )
        {
            mPriorityStrings.add("1");
            mPriorityStrings.add("2");
            mPriorityStrings.add("3");
            mPriorityStrings.add("4");
            mPriorityStrings.add("5");

        }
        else
        {
            mPriorityStrings.add(getContext().getString(R.string.High));
            mPriorityStrings.add(getContext().getString(R.string.Normal));
            mPriorityStrings.add(getContext().getString(R.string.Low));
        }


        if ( isSmallEditScreen() == true )
            mPriorityAdapter = new Utility.UtilityArrayAdapter<String>(getContext(), R.layout.simple_spinner_item_small, mPriorityStrings);
        else
            mPriorityAdapter = new Utility.UtilityArrayAdapter<String>(getContext(), R.layout.utility_spinner_item, mPriorityStrings);
        mPriorityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mPriorityEditText = (EditText) findViewById(R.id.history_priority_edit);

        mPriorityPopUpMenu = (ButtonSpinner) findViewById(R.id.history_priority_spinner);
        mPriorityPopUpMenu.setAdapter(mPriorityAdapter);

        // Exactly one of the two priority controls is visible; cursorToUI and
        // recordToContentValues read the same flag to choose between them.
        if( m_bUsePriorityString )
        {
            mPriorityPopUpMenu.setVisibility(View.GONE);
            mPriorityEditText.setVisibility(View.VISIBLE);
        }
        else
        {
            mPriorityPopUpMenu.setVisibility(View.VISIBLE);
            mPriorityEditText.setVisibility(View.GONE);
        }

        updateNoteFontSize(m_textNote);

        if ( findViewById(R.id.buttonNoteDateTime) != null )
            findViewById(R.id.buttonNoteDateTime).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNoteDateTime();
                }
            });

        m_layoutOwner = (LinearLayout) findViewById(R.id.linearLayoutOwner);
        m_cSpinnerOwner = (ButtonSpinner) findViewById(R.id.SpinnerOwner);

        // The owner row is hidden when owners are not supported; otherwise the spinner gets its
        // choices here and cursorToUI or the new-record path selects one.
        if ( m_layoutOwner != null && isOwnerSupported() == false )
            m_layoutOwner.setVisibility(View.GONE);
        else if ( m_cSpinnerOwner != null )
            fillOwners(m_cSpinnerOwner);

        HtmlHelper.initializeHtmlEditButtons((LinearLayout) findViewById(R.id.linearLayoutHtmlEditButtons), m_textNote);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The base class may build dialogs for other ids; the switch replaces the result only for
        // this screen's two ids.
        Dialog cDialog = super.onCreateDialog(id);

        switch(id)
        {
            case START_DATE_DIALOG_ID:
                ClxDateTimePickerDialog cDateTimeDialog = new ClxDateTimePickerDialog(getContext(), getDialogTheme());
                // The picker's minute step comes from the "timePickerInterval" preference, 5
                // minutes by default.
                cDateTimeDialog.setTimeInterval((int) App.getPrefLong("timePickerInterval", 5L));

                cDateTimeDialog.setOnDateTimeSelectedListener(new ClxDateTimePickerDialog.OnDateTimeSelectedListener() {
                    @Override
                    public void onDateTimeSelected(long lStartMillis, long lEndMillis, boolean bIsAllDay) {
                        // Only the start time is used; the end time and all-day flag are ignored
                        // because a history entry has a single timestamp.
                        setDateTime(lStartMillis);
                    }
                });
                cDialog = cDateTimeDialog;
                break;
            case DIALOG_CUSTOM_DURATION:

                CustomAlarmDialog cCustomDurationDialog = new CustomAlarmDialog(getContext(), getString(R.string.field_duration));

                cCustomDurationDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // A confirmed value goes through setDurationMins, which adds a spinner
                        // entry if the length is not listed (for example 45); a cancel reselects
                        // the previous length.
                        CustomAlarmDialog widget = (CustomAlarmDialog)dialog;
                        if ( widget.m_bCanceled == false )
                            setDurationMins(widget.m_iAlarmMinutes);
                        else
                            setDurationMins(m_lLastDurationMins);   //keep the old duration
                    }
                });

                cDialog = cCustomDurationDialog;
                break;
        }

        return cDialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch ( id )
        {
            case START_DATE_DIALOG_ID:
                // With no timestamp yet, a fresh UTC calendar holds the current moment, so the
                // picker opens at now.
                if ( m_calDate == null || m_calDate.getTimeInMillis() == 0 )
                    m_calDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

                ClxDateTimePickerDialog cDateTimeDialog = (ClxDateTimePickerDialog) dialog;
                long lStartMs = m_calDate.getTime().getTime();
                cDateTimeDialog.m_bIncludeAllday = false;
                cDateTimeDialog.initialize(lStartMs);
                break;
            case DIALOG_CUSTOM_DURATION:
                CustomAlarmDialog cCustomDurationDialog = (CustomAlarmDialog)dialog;
                // The dialog starts at the previous duration when it was positive, for example 30
                // minutes, and otherwise at 45 minutes.
                if ( m_lLastDurationMins > 0 )
                    cCustomDurationDialog.m_iAlarmMinutes = (int)m_lLastDurationMins;
                else
                    cCustomDurationDialog.m_iAlarmMinutes = 45;
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	// The record id and prompt flag survive recreation; onRestoreInstanceState reads them back
    	// under the same keys.
    	if ( outState != null )
    	{
	    	outState.putLong("mId", m_lRecordID);
            outState.putBoolean("m_bPromptToAddEventTask", m_bPromptToAddEventTask);
    	}

        checkSaveInstanceStateBundle(outState);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	
    	if ( savedInstanceState != null )
    	{
	    	m_lRecordID = savedInstanceState.getLong("mId");
    		m_bPromptToAddEventTask = savedInstanceState.getBoolean("m_bPromptToAddEventTask", false);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        // Loading happens on every resume (not just in onCreate), except after a restore or when
        // m_bSkipLoad was set; both flags are cleared afterwards so the next resume loads
        // normally.
        if ( m_iResultCode != RESULT_SAVED_INSTANCE &&
             m_bSkipLoad == false )
            loadRecord();   //update views with values from the cursor
        m_iResultCode = RESULT_OK;
        m_bSkipLoad = false;
    }

	@Override
	protected void cursorToUI(Cursor c)
	{
		Intent intent = getIntent();
        String strContactName = null;
        String strContactIDs = null;

		if ( c != null )
		{
            // Columns are read by position: 11 type, 35 result, 7 duration, 9 subject, 10 note, 6
            // timestamp, 8 private, 12/13 linked ids and names, 16/17 priority, 18 to 30 location
            // and 36 owner.
            Utility.SetSpinnerItemLong(m_spType, c.getLong(11));

            // The result must be set after the type, since updateHistoryResultSpinner rebuilds the
            // result list from the selected type.
            updateHistoryResultSpinner(c.getLong(35));

            setDurationMins(c.getLong(7));

			String strSubject = c.getString(9);
			if ( strSubject != null )
				m_textSubject.setText(strSubject, TextView.BufferType.EDITABLE);
			
	        String strTmp = c.getString(10);
            removeLengthFilter(m_textNote);

	        // HTML notes are shown as spans and flag the note to be saved as HTML again.
	        if ( useHTMLNotes(strTmp) == true )
            {
                m_textNote.setText(textToHTMLSpan(strTmp), TextView.BufferType.EDITABLE);
                m_bSaveNoteAsHTML = true;
            }
	        else
	            m_textNote.setText(fixNoteTabs(strTmp), TextView.BufferType.EDITABLE);

            // Column 3, or column 2 when column 3 is empty, ends up in updateCategory at the end,
            // so this value is the record's category text.
            strContactName = c.getString(3);

            if ( strContactName == null || strContactName.length() == 0 )
                strContactName = c.getString(2);

            setDateTime(c.getLong(6));

            // Any stored private value above 0 checks the box; recordToContentValues writes back 1
            // or 0.
            m_checkPrivate.setChecked(c.getLong(8) > 0L);

            addLinks(c.getString(12), c.getString(13), "");

            AttachmentListControl cListControl = (AttachmentListControl)findViewById(R.id.attachmentListControl);
            cListControl.clearAttachments();
            // Attachments are looked up by record type 7 and the row id in column 0; the list is
            // cleared first so reloading on resume does not duplicate them.
            cListControl.addAttachments(App.DB.getAttachmentInfos(7, c.getLong(0)));
            BaseActivity.updateAllFonts(cListControl);

            strTmp = c.getString(18);
            m_textLocation.setText(strTmp);
            // Column 19 holds the longitude and column 20 the latitude; both the base-class fields
            // and m_cLocation are filled from them.
            m_dLocationLongitude = c.getDouble(19);
            m_dLocationLatitude = c.getDouble(20);

            m_cLocation.Name = c.getString(18);
            m_cLocation.Latitude = c.getDouble(20);
            m_cLocation.Longitude = c.getDouble(19);
            m_cLocation.Company = c.getString(22);
            m_cLocation.Street = c.getString(23);
            m_cLocation.City = c.getString(24);
            m_cLocation.State = c.getString(25);
            m_cLocation.Zip = c.getString(26);
            m_cLocation.Country = c.getString(27);
            m_cLocation.MapFile = c.getString(29);
            m_cLocation.MapFileOther = c.getString(30);
            m_cLocation.MapType = c.getInt(28);

            strTmp = c.getString(17);
            mPriorityEditText.setText(strTmp);
            if( m_bUsePriorityString == false )
            {
                // Stored priority is 1-based; a value past the list is clamped to the last entry.
                // For example, a stored 5 with the three-name list gives index 4, which becomes 2
                // (Low).
                int index = c.getInt(16) - 1;

                if( index <  mPriorityPopUpMenu.getCount() )
                    mPriorityPopUpMenu.setSelection(index);
                else
                    mPriorityPopUpMenu.setSelection(mPriorityPopUpMenu.getCount() - 1);
            }

            if ( m_cSpinnerOwner != null && isOwnerSupported() )
                loadOwner(m_cSpinnerOwner, c.getString(36));
		}
		else
		{
            // For a new record, setDateTime(0) keeps the calendar as is, creating it at the
            // current time if absent, so the button shows now.
            setDateTime(0);

            if ( isTabletSubScreen() == false )
            {
                // Category for a new record: the "extraCategory" extra, then the
                // "defaultCategoryJournal" preference; "-" stands for no category.
                strContactName = intent.getStringExtra("extraCategory");
                strContactIDs = null;
            }

            if ( strContactName == null || strContactName.length() == 0 )
                strContactName = App.getPrefStr("defaultCategoryJournal", "");

            if ( strContactName == null || strContactName.equalsIgnoreCase("-") == true )
                strContactName = "";

            if ( isTabletSubScreen() == false )
            {
                // Contacts passed in the intent are linked, and with the "locationLinkedContacts"
                // preference the first one's address becomes the location.
                strContactIDs = intent.getStringExtra("extraMultiContactIds");
                addLinks(strContactIDs, intent.getStringExtra("extraMultiContactNames"), "");
                if ( App.getPrefBool("locationLinkedContacts") == true )
                    addContactAddressToLocation(CL_Tables.getFirstEntryInListAsLong(strContactIDs));

                // strContactIDs is reused from here on to hold the phone-number extra.
                strContactIDs = intent.getStringExtra(INTENTEXTRA_PHONENUMBER);
            }

            // A phone number was passed in, so prefill the record as a phone call
	        if ( strContactIDs != null && strContactIDs.length() > 0 )
	        {
                // A phone call is prefilled as type 3 with result 3 and the current time.
                Utility.SetSpinnerItemLong(m_spType, 3L);

                updateHistoryResultSpinner(3L);

                setDateTime(System.currentTimeMillis());

                List<Long> phoneContacts = null;

                if ( App.DB != null )
                    phoneContacts = App.DB.findContactByPhone(strContactIDs);

                // Matched contacts are joined with ";" in matching order; for example ids 12 and
                // 40 give "12;40" and their two names. A contact whose cursor has no row is left
                // out of both lists.
                if ( phoneContacts != null && phoneContacts.size() > 0 )
	        	{
                    String strIDs = "";
                    String strNames = "";

                	int contactCount = phoneContacts.size();
	        		for ( int i = 0; i < contactCount; i++ )
	        		{
	        			long lContactID = phoneContacts.get(i);
                        Cursor contactCursor = App.DB.getContact(lContactID);

	                	if ( contactCursor != null )
	            		{
	                		if ( contactCursor.moveToFirst() == true )
                            {
                                if ( strIDs.length() > 0 )
                                {
                                    strIDs += ";";
                                    strNames += ";";
                                }
	                			// Column 102 of the contact cursor supplies the text shown for the
	                			// link.
	                			strNames += contactCursor.getString(102);
                                strIDs += Long.toString(lContactID);
                            }

	                		contactCursor.close();
	            		}
	        		}

                    addLinks(strIDs, strNames, "");

                    // Unlike the intent-linked contacts above, the first phone match's address is
                    // applied without checking the preference.
                    addContactAddressToLocation(CL_Tables.getFirstEntryInListAsLong(strIDs));
	        	}
	        	else
	        	{
	        		// With no contact matching the number, the number itself becomes the subject.
	        		m_textSubject.setText(strContactIDs);
	        	}
        	}

            // Without a phone number the first type is selected and the result list rebuilt for
            // it.
            if ( strContactIDs == null || strContactIDs.length() == 0 )
            {
                m_spType.setSelection(0);
                updateHistoryResultSpinner(-1L);
            }

            if ( intent != null )
            {
                // The extra is in seconds and is rounded up: 61 s gives (61+59)/60 = 2 minutes, 60
                // s gives 1, 0 s gives 0; a missing extra (-1) leaves the duration alone.
                int iDuration = intent.getIntExtra(HistoryEditActivity.INTENTEXTRA_PHONECALL_DURATION, -1);
                if ( iDuration >= 0 )
                {
                    //round up to nearest minute
                    iDuration += 59;
                    iDuration /= 60;
                    setDurationMins(iDuration);
                }
            }

            // New records start at the middle priority: index 2 ("3") of five entries, index 1
            // (Normal) of three, or 0 when the list is empty.
            int index = mPriorityStrings.size()/2;
            mPriorityPopUpMenu.setSelection(index);

            Intent cIntent = getIntent();
            if ( cIntent != null )
            {
                if ( cIntent.getBooleanExtra("extraPrivate", false) == true )
                    m_checkPrivate.setChecked(true);

                if ( cIntent.hasExtra("extraNote") == true )
                    m_textNote.setText(cIntent.getStringExtra("extraNote"));
            }

            if ( m_cSpinnerOwner != null && isOwnerSupported() )
                loadDefaultOwner(m_cSpinnerOwner);
		}

        // Runs for both loaded and new records, so the category row always reflects
        // strContactName.
        updateCategory(strContactName);
	}

    @Override
    protected void loadRecord()
    {
        // Data comes from one of three sources: a stored template (m_lTemplateFromID 0), a
        // template built from an existing history row, or the history row itself; any of them ends
        // in cursorToUI.
        super.loadRecord();

        m_bLoading = true;

        Cursor c = null;
        if ( m_lRecordID > 0 && App.DB != null )
        {
            Cursor cTemplate = null;

            if ( m_bIsTemplate == true )
            {
                if ( m_lTemplateFromID == 0 )
                {
                    cTemplate = App.DB.getTemplate(m_lRecordID);
                    if ( cTemplate != null && cTemplate.moveToFirst() == true )
                        c = App.DB.templateToHistory(cTemplate);
                }
                else
                {
                    // build the template from an existing history record
                    Cursor cRecord = History.getRecord(m_lRecordID);
                    if ( cRecord != null )
                    {
                        if ( cRecord.moveToFirst() == true )
                        {
                            // The history row is converted to a template, its JSON "data" back to
                            // values, and then to a cursor laid out with the type-7 field list, so
                            // cursorToUI can read the same column positions.
                            ContentValues cvTemplate = App.DB.historyToTemplate(ClSqlDatabase.cursorToContentValues(cRecord));
                            ContentValues cvRecord = ClSqlDatabase.JSONtoContentValues(cvTemplate.getAsString("data"));
                            c = ClSqlDatabase.contentValuesToCursor(ClSqlDatabase.getFields(getRecordType()), cvRecord);
                        }

                        cRecord.close();
                    }
                }
            }
            else
                c = History.getRecord(m_lRecordID);

            if ( c != null )
            {
                if ( c.moveToFirst() == true )
                    cursorToUI(c);

                c.close();

                // The template name comes from column 1 of the template cursor, which is still
                // open here; it exists only for templates loaded from the template table.
                if ( m_bIsTemplate == true && cTemplate != null )
                    ((EditText) findViewById(R.id.editTextTemplateName)).setText(cTemplate.getString(1));
            }

            if ( cTemplate != null )
                cTemplate.close();
        }
        else
            cursorToUI(null);

        m_bLoading = false;

        if ( m_lRecordID > 0 )
            Log.d(TAG, "loadRecord() " + m_textSubject.getText());
        else
            Log.d(TAG, "loadRecord() [new record]");
    }

    /**
     * Updates the stored timestamp and the button text; a value of 0 or less keeps the current
     * calendar value, and templates or screens without the button are left untouched.
     */
    private void setDateTime(long lDate)
    {
        if ( m_buttonTimestamp != null && m_bIsTemplate == false )
        {
            if ( m_calDate == null )
                m_calDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

            if ( lDate > 0 )
                m_calDate.setTimeInMillis(lDate);

            // A zero timestamp is displayed as "not set" instead of a formatted date.
            if ( m_calDate.getTimeInMillis() == 0 )
                m_buttonTimestamp.setText(R.string.not_set);
            else
            {
                ClxSimpleDateFormat dateFormatter = ClxSimpleDateFormat.getDateFormat(getContext());
                ClxSimpleDateFormat timeFormatter = ClxSimpleDateFormat.getTimeFormat(getContext());

                if ( m_calDate == null )
                    m_calDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

                //convert the ms since epoch (1/1/1970) to date and time since the history
                //timestamp is UTC and we need to display the date and time in the users
                //local timezone.
				String strDateTime = dateFormatter.format(m_calDate.getTime()) +
										" " +
						 				timeFormatter.format(m_calDate.getTime());

                m_buttonTimestamp.setText(strDateTime);
                Log.d(TAG, "updateStartDateTime() setting date string as " + strDateTime);
            }
        }

    }

    /**
     * Rounds m_calDate down to the whole minute in place and returns its millis; for example
     * 10:15:42.500 becomes 10:15:00.000. It returns 0 while no calendar exists, as for templates.
     */
    private long getDateTime()
    {
        if ( m_calDate != null )
        {
            //history doesn't store seconds, so clear them
            m_calDate.set(Calendar.SECOND, 0);
            m_calDate.set(Calendar.MILLISECOND, 0);

            return m_calDate.getTimeInMillis();
        }

        return 0;
    }
    
	/**
	 * Builds the values to save from the views; if any step throws, the error is logged and the
	 * keys put so far are still returned.
	 */
	@Override
    protected ContentValues recordToContentValues()
    {
        ContentValues cvRecord = new ContentValues();
        
        try {
            String strContactNames = getLinkNames();
	    	String strLocation = m_textLocation.getText().toString();
	    	// Spinner positions are 0-based, stored priorities 1-based.
	    	int iPriority = mPriorityPopUpMenu.getSelectedItemPosition() + 1;
	    	String strPriority = mPriorityEditText.getText().toString();

	    	String strNote = noteToString(m_textNote);
	    	
	    	cvRecord.put("subject", m_textSubject.getText().toString());
	        cvRecord.put("timeStamp", Long.valueOf(getDateTime()));
	        cvRecord.put("private", Integer.valueOf(m_checkPrivate.isChecked() == true ? 1 : 0));
	        cvRecord.put("note", strNote);
	        cvRecord.put("modifiedHH", Long.valueOf(System.currentTimeMillis()));
	        cvRecord.put("category", Categories.getFirstCategory(m_sCategories));
	        cvRecord.put("multiCategory", Categories.getNormalizedCategoryList(m_sCategories));
	        cvRecord.put("contactIds", getLinkIds());
	        cvRecord.put("contactNames", strContactNames);
	        cvRecord.put("location", strLocation);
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
	        // The string style saves only the typed text; the other styles save the number and a
	        // matching High/Normal/Low name.
	        if( m_bUsePriorityString )
	        {
	        	cvRecord.put("priorityString", strPriority);
	        }
	        else
	        {
                cvRecord.put("priority", iPriority);

                // Style 1 maps five levels onto three names: 1 and 2 give High, 3 gives Normal, 4
                // and 5 give Low. For example, "4" at position 3 is stored as priority 4 with
                // "Low".
                if( Tasks.getPriorityStyle() == 1 )
	        	{
                    if( iPriority <= 2)
	                {
                        iPriority = 1;
	                }
	                else if( iPriority == 3 )
	                {
                        iPriority = 2;
	                }
	                else
	                {
                        iPriority = 3;
	                }
	        	}
	        	String priorityEntry;

                switch ( iPriority ) {
                    case 1:
	        		priorityEntry = getContext().getString(R.string.High);
	        		break;
                    case 2:
	        		priorityEntry = getContext().getString(R.string.Normal);
	        		break;
	                default:
	        		priorityEntry = getContext().getString(R.string.Low);
	        		break;
                }

                cvRecord.put("priorityString", priorityEntry);
	        }

            // Type, result and duration are saved as the selected items' ids, not their positions,
            // because the lists can skip or insert entries.
            cvRecord.put("type", Long.valueOf(((Utility.SpinnerItem) m_spType.getSelectedItem()).m_lId));
            cvRecord.put("result", Long.valueOf(((Utility.SpinnerItem) m_spResult.getSelectedItem()).m_lId));
            cvRecord.put("duration", Long.valueOf(((Utility.SpinnerItem) m_spDuration.getSelectedItem()).m_lId));

	        if ( m_cSpinnerOwner != null && isOwnerSupported() )
	        	cvRecord.put("userID", getOwner(m_cSpinnerOwner));
        }
        catch (Exception e)
        {
            Log.e(TAG, "recordToContentValues()", e);
        }
        
        return cvRecord;
    }
	
	/**
	 * Inserts or updates the record, or a template, from the current views. It returns false only
	 * when there is no database and true otherwise, even when saving threw and was logged.
	 */
	@Override
	public boolean saveRecord()
	{
        super.saveRecord();
		try
		{
			if ( App.DB == null )
				return false;

	        ContentValues cvHistory = recordToContentValues();
	        String strSubject = cvHistory.getAsString("subject");
			String strContact = cvHistory.getAsString("contactNames");
            long lDuration = cvHistory.getAsLong("duration");

            boolean bRecordData = false;    //true if there is some data in a field
			// A record counts as non-empty when it has a subject, linked contact names, a category
			// or a positive duration; a note alone does not count.
			if ( (strSubject != null && strSubject.length() > 0) ||
                 (strContact != null && strContact.length() > 0) ||
                 (m_sCategories != null && m_sCategories.length() > 0) ||
                 lDuration > 0)
			    bRecordData = true;

			if ( m_bIsTemplate == true )
            {
                ContentValues cvTemplate = App.DB.historyToTemplate(cvHistory);
                cvTemplate.put("name", ((EditText)findViewById(R.id.editTextTemplateName)).getText().toString());
                cvTemplate.put("modifiedHH", System.currentTimeMillis());

                // A template is saved when it has data or a name; an existing template is updated,
                // while one built from a history record is inserted as new and takes the new id.
                if ( bRecordData == true || cvTemplate.getAsString("name").length() > 0 )
                {
                    if ( m_lRecordID > 0 && m_lTemplateFromID == 0 )
                        App.DB.updateTemplate(m_lRecordID, cvTemplate);
                    else
                        m_lRecordID = App.DB.insertTemplate(cvTemplate);
                }
            }
            else
            {
                AttachmentListControl cListControl = (AttachmentListControl) findViewById(R.id.attachmentListControl);

                if ( m_lRecordID > 0 )
                {
                    // Attachments are synced first so their change can trigger the update even
                    // when no field changed.
                    boolean bIsAttachmentChanged = App.DB.updateAttachmentsForRecord(7, m_lRecordID, cListControl.getAttachments());
                    if (History.isChanged(cvHistory, m_lRecordID) == true || bIsAttachmentChanged == true) {
                        Toast.makeText(getContext(), R.string.save_record, Toast.LENGTH_SHORT).show();
                        History.update(m_lRecordID, cvHistory);
                        updateLinkedContactsHasHistory();
                        onUserChangedRecord(7, m_lRecordID);
                    }
                }
                else if ( bRecordData  == true )
                {
                    Toast.makeText(getContext(), R.string.save_record, Toast.LENGTH_SHORT).show();
                    m_lRecordID = History.insert(cvHistory);
                    App.DB.updateAttachmentsForRecord(7, m_lRecordID, cListControl.getAttachments());
                    updateLinkedContactsHasHistory();
                    onUserAddedRecord(7, m_lRecordID);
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
	    	// Template deletion is immediate; history deletion waits for the confirmation, and its
	    	// callback marks the result and closes the screen.
	    	if ( m_lRecordID >= 0 )
	    	{
                if ( m_bIsTemplate == true )
                {
                    App.DB.deleteTemplate(m_lRecordID);
                    m_iResultCode = RESULT_DELETED;
                    finish();
                    return;
                }

				App.deleteHistoryConfirm(
                        getContext(),
                        m_lRecordID,
                        new DejaLink.GenericCallback()
                        {
                            @Override
                            public void onComplete(int iResultCode)
                            {
                                onUserDeletedRecord(7, m_lRecordID);

                                m_iResultCode = RESULT_DELETED;
                                finish();
                            }
                        });
	    	}
    	}
    	catch (Exception e)
    	{
            Log.e(TAG, "onDelete failed", e);
    	}
    }

    /**
     * Selects the spinner entry for a length in minutes, adding the entry first if missing;
     * failures are only logged.
     */
    private void setDurationMins(long lMins)
    {
    	try {
	    	int iIndex = durationToMenuIndex(lMins);
	
	        if ( m_spDuration != null )
	        	m_spDuration.setSelection(iIndex);
    	} catch (Exception e) {
            Log.e(TAG, "setDurationMins()", e);
    	}
    }

    /**
     * Walks the ascending list until it hits the value or passes it. For 30 it stops at index 4;
     * for 0 it returns 0 at once; for 45 it passes 60, adds a custom entry and searches again.
     */
    private int durationToMenuIndex(long lMins)
    {
        ArrayAdapter<Utility.SpinnerItem> adapter = (ArrayAdapter<Utility.SpinnerItem>) m_spDuration.getAdapter();
        int counts = adapter.getCount();
        int index;
        long lDuration = adapter.getItem(0).m_lId;

        for ( index=0; index<counts && lMins > lDuration; index++ )
        {
            lDuration = adapter.getItem(index).m_lId;
            if ( lDuration == lMins )
                break;
        }

        // When a duration is not found in the list (i.e a custom one)
        // insert it and then find the correct index again.
        if ( lDuration != lMins )
        {
            onCustomDuration((int)lMins);

            counts = adapter.getCount();
            for ( int i=0; i<counts; i++ )
            {
                if ( adapter.getItem(i).m_lId == lMins )
                {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Adds an entry for a length in minutes unless an item with that id exists, inserting it in
     * ascending order but never after the trailing custom item.
     */
    protected void onCustomDuration(int iMinutes)
    {
        ArrayAdapter<Utility.SpinnerItem> adapter = (ArrayAdapter<Utility.SpinnerItem>) m_spDuration.getAdapter();
        int iSelected;
        int i;
        int iCounts = adapter.getCount();
        boolean bFound = false;

        // Because the actual value of the duration is used as the adapter value
        // the we can check if an item already exists by comparing the int value.
        for ( i=0; i<iCounts; i++ )
        {
            if(adapter.getItem(i).m_lId == iMinutes )
            {
                bFound = true;
                break;
            }
        }

        if ( bFound == false )
        {
            String sDuration = Utility.getDuration(getContext(), iMinutes);

            // If then new duration is not found in the list then look for a
            // location to insert, depending on duration / menu order.
            for ( i=0; i<iCounts; i++ )
            {
                // The insert goes before the first longer entry: 45 goes before 60, giving
                // 0,5,10,15,30,45,60,120 and the custom item.
                if( adapter.getItem(i).m_lId > iMinutes)
                    break;
            }
            iSelected = i;

            // When nothing is longer (for example 200), the only larger id missing means the loop
            // reached the end, and clamping inserts before the last item so "custom" stays last;
            // the custom id -2 never stops the loop because it is smaller.
            if ( iSelected == iCounts )
                iSelected = iCounts-1;
            if( iSelected < 0 )
                iSelected = 0;

            adapter.insert(new Utility.SpinnerItem(sDuration, iMinutes), iSelected);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLocationResult(int iRequestCode, boolean bResult, LocationPickerDialog.LocationInfo cLocation) {
        //Only take over the location when the picker returned one
        if ( bResult == true ) {
            // Only a successful pick replaces the structured location and the text shown.
            m_cLocation = cLocation;
            m_textLocation.setText(cLocation.getLocationText());
        }
    }

    @Override
    protected LocationPickerDialog.LocationInfo getLocationInfo(int iRequestCode) {
        // The name is refreshed from the text field so the picker sees what the user typed.
        if ( m_cLocation != null && m_textLocation != null )
            m_cLocation.Name = m_textLocation.getText().toString();
        return m_cLocation;
    }

    // Save the current record and copy it to the clipboard
    protected void copyToClipboard()
    {
        // Saves first so historyToString formats the stored row; the confirmation toast shows even
        // when no text was copied.
        saveRecord();

        String str = App.DB.historyToString(m_lRecordID);
        if ( str != null && str.length() > 0 )
            App.copyToClipboard(getContext(), str);

        DejaLink.toastMessage(getContext(), getString(R.string.record_copied_to_clipboard));
    }

    @Override
    protected void onCreateFollowupEvent()
    {
        // Copies this record, then opens a new event pre-filled with the same categories,
        // contacts, private flag and note, using the extra keys this screen itself reads for new
        // records.
        copyToClipboard();

        Intent newIntent = new Intent(getContext(), EventActivity.class);
        newIntent.setAction(Intent.ACTION_INSERT);

        newIntent.putExtra("extraCategory", Categories.getNormalizedCategoryList(m_sCategories));
        newIntent.putExtra("extraMultiContactIds", getLinkIds());
        newIntent.putExtra("extraMultiContactNames", getLinkNames());
        newIntent.putExtra("extraPrivate", m_checkPrivate.isChecked());
        newIntent.putExtra("extraNote", m_textNote.getText().toString());

        startActivity(newIntent);
    }

    @Override
    protected void onCreateFollowupTask()
    {
        // Same hand-off as the follow-up event, but it opens a new task.
        copyToClipboard();

        Intent newIntent = new Intent(getContext(), TaskActivity.class);
        newIntent.setAction(Intent.ACTION_INSERT);

        newIntent.putExtra("extraCategory", Categories.getNormalizedCategoryList(m_sCategories));
        newIntent.putExtra("extraMultiContactIds", getLinkIds());
        newIntent.putExtra("extraMultiContactNames", getLinkNames());
        newIntent.putExtra("extraPrivate", m_checkPrivate.isChecked());
        newIntent.putExtra("extraNote", m_textNote.getText().toString());

        startActivity(newIntent);
    }


    @Override
    protected void onSave()
    {
        // On the first save with the prompt enabled, the prompt runs and the base save continues
        // only in its callback.
        if ( m_bPromptToAddEventTask == true && m_bShowedPromptToAddEventTask == false )
        {
            showPromptToCreateEventOrTask(new PromptToAddEventTaskCallback() {
                @Override
                public void onComplete(int iResultCode) {
                    HistoryEditActivity.super.onSave();
                }
            });
            return;
        }

        super.onSave();
    }

    @Override
    protected boolean onBack()
    {
        // Returns false while the prompt is shown; its callback calls finish() rather than the
        // base back handling.
        if ( m_bPromptToAddEventTask == true && m_bShowedPromptToAddEventTask == false )
        {
            showPromptToCreateEventOrTask(new PromptToAddEventTaskCallback() {
                @Override
                public void onComplete(int iResultCode) {
                    finish();
                }
            });
            return false;
        }

        return super.onBack();
    }

    @Override
    protected void showPromptToCreateEventOrTask(PromptToAddEventTaskCallback cCallback)
    {
        // The flag is set before the prompt shows, so onSave and onBack pass straight through on
        // later calls.
        m_bShowedPromptToAddEventTask = true;
        super.showPromptToCreateEventOrTask(cCallback);
    }

    @Override
    protected void showTemplateViews(boolean bIsTemplate)
    {
        // Templates show the name row and hide the timestamp row; records do the opposite.
        findViewById(R.id.linearLayoutTemplate).setVisibility(bIsTemplate ? View.VISIBLE : View.GONE);
        findViewById(R.id.timestamp_layout).setVisibility(bIsTemplate ? View.GONE : View.VISIBLE);
    }

    @Override
    protected boolean useCardTheme()
    {
        return App.useInterfaceV4OrHigher(getContext());
    }

    @Override
    protected EditText getNoteField()
    {
        return (EditText) findViewById(R.id.note);
    }

    @Override
    protected void onMarkPrivate()
    {
        if ( m_checkPrivate != null )
            m_checkPrivate.setChecked(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // After a contact pick with "locationLinkedContacts" on, an empty location is filled from
        // that contact's city (71), state (53), zip (68) and country (74) as "City, State, Zip
        // Country", but only when the city is not empty.
        if ( requestCode == ACTIVITY_CONTACTPICKER && App.getPrefBool("locationLinkedContacts") == true )
        {
            int iLength = m_textLocation.getText().toString().length();
            if ( resultCode == Activity.RESULT_OK && iLength == 0 )
            {
                long lContactId = intent.getLongExtra("extraContactID", 0L);
                Cursor c = null;
                if ( App.DB != null )
                    c = App.DB.getContact(lContactId);

                if ( c != null )
                {
                    if ( c.moveToFirst() == true )
                    {
                        String strCity = c.getString(71);
                        String strState = c.getString(53);
                        String strZip = c.getString(68);
                        String strCountry = c.getString(74);

                        if ( strCity != null && strCity.length() > 0 )
                            m_textLocation.setText(strCity + ", " + strState + ", " + strZip + " " + strCountry);
                    }

                    c.close();
                }
            }
        }
    }

    /**
     * Rebuilds the result choices for the selected type and selects lResult; -1 means keep the
     * current result, or 3 if none is selected yet.
     */
    private void updateHistoryResultSpinner(long lResult)
    {
        long lType = ((Utility.SpinnerItem) m_spType.getSelectedItem()).m_lId;
        List<Utility.SpinnerItem> typeList = new ArrayList<Utility.SpinnerItem>();

        if ( lResult == -1L )
            lResult = (m_spResult.getSelectedItem() != null) ? ((Utility.SpinnerItem) m_spResult.getSelectedItem()).m_lId : 3L;

        for ( HistoryResultOption cItem : HistoryResultOption.getAll(getContext(), (int)lType) )
            typeList.add(cItem);

        Utility.fillSpinner(m_spResult, getContext(), typeList.toArray(new Utility.SpinnerItem[typeList.size()]), true, isSmallEditScreen());
        Utility.SetSpinnerItemLong(m_spResult, lResult);
    }

    /**
     * Puts the given contact's address into this screen's location field.
     */
    private void addContactAddressToLocation(long lContactID) {
        addContactAddressToLocation(lContactID, m_textLocation);
    }

    @Override
    protected void focusOnField()
    {
        if ( m_iFocusIDOnResume != 0 )
            super.focusOnField();
        else
        {
            // With no resume focus id, m_focusField -1 sets no focus, 1 focuses the note and any
            // other value the subject, with the cursor at the end.
            if ( m_focusField == -1 )
                return;

            if ( m_focusField == 1 )
                focusAtEndOfField(m_textNote);
            else
                focusAtEndOfField(m_textSubject);
        }
    }

    @Override
    protected int getRecordType()
    {
        // Record type shared with attachments, templates and the added, changed and deleted
        // notifications.
        return 7;
    }

    /**
     * Callback for the add-event-or-task prompt; the callbacks here ignore iResultCode and only
     * continue the save or close the screen.
     */
    public interface PromptToAddEventTaskCallback
    {
        public void onComplete(int iResultCode);
    }
}
