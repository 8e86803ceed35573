/*
 * Shows and stores the contact settings screen. initializeView builds every spinner as a list of
 * label and long-value pairs and attaches the listeners. loadSettings copies App preferences into
 * the controls, and saveSettings writes them back inside one App.DB transaction, then commits
 * preferences and refreshes the large contacts widget. The screen also runs two maintenance jobs:
 * finding and merging duplicate contacts on worker threads, with progress posted through m_handler
 * and a shared cancel flag, and wiping all contact rows after a typed confirmation. The caller ID
 * and add-unknown-contacts switches are coordinated with DejaHelper, runtime permissions, the
 * overlay setting and two cached flags.
 */
package com.zaldanix.clusbsync.activities.settings;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.WidgetContactsLarge;
import com.zaldanix.clusbsync.WidgetHelper;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.BaseOptionsActivity;
import com.zaldanix.clusbsync.controls.SettingsCheckBox;
import com.zaldanix.clusbsync.controls.SettingsClickable;
import com.zaldanix.clusbsync.controls.SettingsSpinner;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.dialogs.TextInputDialog;
import com.zaldanix.clusbsync.helpers.BackupHelper;
import com.zaldanix.clusbsync.helpers.DejaHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.sync.CalendarSync;

import java.io.File;
import java.util.ArrayList;

public class ContactsOptionsActivity extends BaseOptionsActivity {
    /**
     * Extra key that is set to true in the result intent when the stored contactSortOptions value
     * and the search spinner disagree, so the caller knows search behaviour changed.
     */
    public static final String 	INTENTEXTRA_CHANGED_SEARCHOPTIONS = "CHANGED_SEARCHOPTIONS";
    public static final String INTENTEXTRA_CHANGED_SORTORDER = "CHANGED_SORTORDER";
    public static final String INTENTEXTRA_CHANGED_DISPLAYSIZE = "CHANGED_DISPLAYSIZE";

    /**
     * Each SettingsSpinner holds display labels paired with long values. loadSettings selects an
     * option by value with setOption, and saveSettings stores getSelectedItemLong under the
     * matching preference key.
     */
    private SettingsSpinner 	m_spinnerSyncMode = null;
    private SettingsSpinner 	m_spinnerSearch = null;
    private SettingsSpinner     m_spinnerDefaultCategory = null;
    private SettingsSpinner  	m_spinnerAddressFormat = null;
    private SettingsSpinner 	m_spinnerPhoneFormat = null;
    private SettingsSpinner 	m_spinnerDefaultPhoneDisplay = null;
    private SettingsSpinner 	m_spinnerDefaultMapRecordMax = null;
    private SettingsSpinner 	m_spinnerFollowupCount = null;
    private SettingsSpinner 	m_spinnerPastActionCount = null;
    private SettingsSpinner 	m_spinnerJournalCount = null;
    private SettingsSpinner     m_spinnerNoteLineCount = null;
    private SettingsSpinner 	m_spinnerPhoneCalls = null;
    private SettingsSpinner 	m_spinnerCallerIDPosition = null;
    /**
     * Checkbox preferences are mostly stored as longs, with 1 for checked and 0 for unchecked, and
     * are read back by comparing to 1. The Quick Add, timezone, note history, journal tab,
     * show-more and linked-from boxes use boolean preferences instead.
     */
    private SettingsCheckBox 	m_checkAddUnknownContacts = null;
    private SettingsCheckBox 	m_checkAutocompleteAddresses = null;
    private SettingsCheckBox 	m_checkLaunchInSearch = null;
    private SettingsCheckBox 	m_checkNextAction = null;
    private SettingsCheckBox 	m_checkCallerID = null;
    private SettingsCheckBox 	m_checkNoteHistoryIndicator = null;
    private SettingsClickable	m_clickableDeduplicate = null;
    private SettingsClickable   m_clickableWipeDejaOfficeRecords = null;
    private SettingsClickable   m_clickableWidgetCategory = null;
    private SettingsCheckBox    m_checkContactQuickAdd = null;
    private SettingsCheckBox    m_checkContactTimezoneDisplay = null;
    private SettingsCheckBox    m_checkHideCompletedTasksEventsInJournalTab = null;
    private SettingsCheckBox    m_checkAlwaysShowMore = null;
    private SettingsCheckBox    m_checkShowLinkedFrom = null;
    private Spinner mDefaultCalendarSpinner = null;


    private ArrayAdapter<String> mDefaultCalendars_Adapter = null;
    private SettingsClickable m_layoutUserFields = null;
    public boolean  sShowSystemCalendars = false;
    public boolean sShowCreateOurCalendarButton = false;

    /**
     * Result intent returned to the caller. It is replaced on every onResume. saveSettings puts an
     * extra on it without a null check, so saving must not happen before the first resume has
     * created it.
     */
    private Intent  m_cResultData = null;
    /**
     * Cancel flag for deduplication, shared between the UI thread and the worker thread. The
     * progress dialog's cancel callback sets it, and each progress callback returns its negation
     * to stop the loop. onDeduplicateConfirmMerge also reads it to stay silent after a cancelled
     * search.
     */
    protected boolean       m_bCancelDedupe = false;
    /**
     * Working copy of the widget category string. The category dialog edits it, and it reaches the
     * widgetCategoryContact preference only when saveSettings runs.
     */
    private String          m_sWidgetCategories = null;
    /**
     * Last known state of the add-unknown-contacts switch. onAddUnknownContacts uses it so the
     * preference write and DejaHelper.sendUpdateSettings happen only when the switch moves from
     * off to on, not again while it is already on.
     */
    private boolean m_bAddUnknownContacts = false;
    /**
     * Last known caller ID state, used the same way by onCallerIDChanged and onActivityResult to
     * send an update only on a transition to enabled.
     */
    private boolean m_bCallerID = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initializeView() {
        // The base class is set up first. requestWindowFeature must then run before
        // setContentView, because Android rejects a window feature request once content has been
        // added.
        super.initializeView();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contacts_options);

        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 6);

        // Sync mode values are 1 for fast and 0 for slow. The options are added only when
        // useSyncMode is true, otherwise the row is hidden. loadSettings and saveSettings check
        // useSyncMode as well, so a hidden spinner is never read or written.
        m_spinnerSyncMode = (SettingsSpinner)findViewById(R.id.SpinnerSyncMode);
        if(m_spinnerSyncMode != null) {
            if(useSyncMode()) {
                m_spinnerSyncMode.addOption(getString(R.string.contact_options_sync_mode_fast), 1L);
                m_spinnerSyncMode.addOption(getString(R.string.contact_options_sync_mode_slow), 0L);
            } else {
                m_spinnerSyncMode.setVisibility(View.GONE);
            }
        }

        // Search scope values 0 to 3 are stored as contactSortOptions. loadSettings, saveSettings
        // and finish all use 1 (name, company and notes) as the default when nothing is stored.
        m_spinnerSearch = (SettingsSpinner)findViewById(R.id.SpinnerSearch);
        if(m_spinnerSearch != null) {
            m_spinnerSearch.addOption(getString(R.string.search_contacts_name_company), 0L);
            m_spinnerSearch.addOption(getString(R.string.search_contacts_name_company_notes), 1L);
            m_spinnerSearch.addOption(getString(R.string.search_contacts_all_fields), 2L);
            m_spinnerSearch.addOption(getString(R.string.search_contacts_all_fields_except_notes), 3L);
        }

        // Unlike the null-checked spinners, this row and the deduplicate, wipe and widget category
        // rows are dereferenced directly, so the layout must contain them.
        m_layoutUserFields = (SettingsClickable)findViewById(R.id.SettingsClickableUserFields);
        m_layoutUserFields.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ContactsOptionsActivity.this, UserFieldsActivity.class);
                startActivity(intent);
            }
        });

        // m_checkAddUnknownContacts, m_checkCallerID and m_checkAutocompleteAddresses are later
        // used without null checks, so these ids must exist in contacts_options.
        m_checkAddUnknownContacts = (SettingsCheckBox)findViewById(R.id.CheckBoxAddUnknownContacts);
        m_checkAutocompleteAddresses = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxAutocompleteAddresses);
        m_checkLaunchInSearch = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxLaunchInSearch);
        m_checkCallerID = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxCallerID);
    	m_checkNextAction = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxNextAction);
        m_spinnerCallerIDPosition = (SettingsSpinner)findViewById(R.id.SettingsSpinnerCallerIDPosition);
        m_clickableDeduplicate = (SettingsClickable)findViewById(R.id.SettingsClickableDeduplicate);
        m_clickableDeduplicate.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { onDeduplicate(); } });
        m_clickableWipeDejaOfficeRecords = (SettingsClickable)findViewById(R.id.SettingsClickableWipeDejaOfficeRecords);
        m_clickableWipeDejaOfficeRecords.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { onWipeDejaOfficeRecords(); } });

        // The category spinner carries the category string as the option object, not a long.
        // loadSettings selects it with setOptionByObject, and saveSettings casts the selected
        // object back to String.
        m_spinnerDefaultCategory = (SettingsSpinner)findViewById(R.id.SpinnerDefaultCategory);
        if(m_spinnerDefaultCategory != null) {
            fillDefaultCategorySpinner(m_spinnerDefaultCategory);
        }

        m_spinnerAddressFormat = (SettingsSpinner)findViewById(R.id.SpinnerAddressFormat);
        if(m_spinnerAddressFormat != null) {
            m_spinnerAddressFormat.addOption(getString(R.string.international_address), 0L);
            m_spinnerAddressFormat.addOption(getString(R.string.united_states_address), 1L);
        }

        // The Android-formatting option (value 1) is listed before no formatting (value 0).
        // Display order and stored values are independent, because selection always goes by value.
        m_spinnerPhoneFormat = (SettingsSpinner)findViewById(R.id.SpinnerPhoneFormat);
        if(m_spinnerPhoneFormat != null) {
            m_spinnerPhoneFormat.addOption(getString(R.string.phone_format_use_android), 1L);
            m_spinnerPhoneFormat.addOption(getString(R.string.phone_format_no_formatting), 0L);
        }

        // Value 0 means no phone and -1 means neither phone nor email. The remaining values are
        // the ContactsContract Phone TYPE constants widened to long, so the stored preference can
        // be compared directly with a phone row's type.
        m_spinnerDefaultPhoneDisplay = (SettingsSpinner)findViewById(R.id.SpinnerDefaultPhone);
        if(m_spinnerDefaultPhoneDisplay != null) {
            m_spinnerDefaultPhoneDisplay.addOption(getString(R.string.no_phone), 0L);
            m_spinnerDefaultPhoneDisplay.addOption(getString(R.string.no_phone_or_email), -1L);
            m_spinnerDefaultPhoneDisplay.addOption(getString(R.string.label_contact_work_phone), ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
            m_spinnerDefaultPhoneDisplay.addOption(getString(R.string.label_contact_mobile_phone), ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            m_spinnerDefaultPhoneDisplay.addOption(getString(R.string.label_contact_home_phone), ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
            m_spinnerDefaultPhoneDisplay.addOption(getString(R.string.label_contact_work_fax), ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
            m_spinnerDefaultPhoneDisplay.addOption(getString(R.string.label_contact_assistant_phone), ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT);
            m_spinnerDefaultPhoneDisplay.addOption(getString(R.string.label_contact_company_phone), ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN);
            m_spinnerDefaultPhoneDisplay.addOption(getString(R.string.Other), ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
        }

        // Map record limits are stored as plain counts (20, 50, 100), and 0 stands for the
        // unlimited choice.
        m_spinnerDefaultMapRecordMax = (SettingsSpinner)findViewById(R.id.SpinnerMapRecordMax);
        if(m_spinnerDefaultMapRecordMax != null) {
            m_spinnerDefaultMapRecordMax.addOption(getString(R.string.option_20_records), 20L);
            m_spinnerDefaultMapRecordMax.addOption(getString(R.string.option_50_records), 50L);
            m_spinnerDefaultMapRecordMax.addOption(getString(R.string.option_100_records), 100L);
            m_spinnerDefaultMapRecordMax.addOption(getString(R.string.option_unlimited_records), 0L);
        }

        // Call method values are 0 to call directly, 1 to open the dialer and 2 to show a chooser.
        // Every selection runs onPhoneCallOptionChanged, which asks for CALL_PHONE when value 0 is
        // chosen.
        m_spinnerPhoneCalls = (SettingsSpinner)findViewById(R.id.SpinnerPhoneCalls);
        if(m_spinnerPhoneCalls != null) {
            m_spinnerPhoneCalls.addOption(getString(R.string.call_directly), 0L);
            m_spinnerPhoneCalls.addOption(getString(R.string.open_dialer), 1L);
            m_spinnerPhoneCalls.addOption(getString(R.string.call_chooser), 2L);
            m_spinnerPhoneCalls.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                    onPhoneCallOptionChanged();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        m_clickableWidgetCategory = (SettingsClickable)findViewById(R.id.SettingsClickableContactWidgetCategory);
        m_clickableWidgetCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onWidgetCategory();
            }
        });

        m_checkContactQuickAdd = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxContactQuickAdd);
        m_checkContactTimezoneDisplay = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxContactTimezoneDisplay);
        // Caller ID window position is stored as 0 for top, 1 for middle and 2 for bottom.
        if(m_spinnerCallerIDPosition != null) {
            m_spinnerCallerIDPosition.addOption(getString(R.string.position_top), 0L);
            m_spinnerCallerIDPosition.addOption(getString(R.string.position_middle), 1L);
            m_spinnerCallerIDPosition.addOption(getString(R.string.position_bottom), 2L);
        }
        // When DejaHelper is supported, both switches get change listeners that run the install
        // and permission checks. When it is not supported, the unknown-contacts group, the caller
        // ID switch, the position spinner and their divider bars are all hidden. loadSettings and
        // saveSettings skip these two keys in that case.
        if(DejaHelper.isSupported()) {
            m_checkAddUnknownContacts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onAddUnknownContacts(buttonView, isChecked);
                }
            });
            m_checkCallerID.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onCallerIDChanged(buttonView, isChecked);
                }
            });
        } else {
            findViewById(R.id.LinearLayoutUnknownContacts).setVisibility(View.GONE);
            m_checkCallerID.setVisibility(View.GONE);
            findViewById(R.id.barCallerID).setVisibility(View.GONE);
            findViewById(R.id.SettingsSpinnerCallerIDPosition).setVisibility(View.GONE);
            findViewById(R.id.barCallerIDPosition).setVisibility(View.GONE);
        }

        m_checkNoteHistoryIndicator = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxNoteHistoryIndicator);
        m_checkHideCompletedTasksEventsInJournalTab = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxHideCompletedTasksEventsInJournalTab);

        m_spinnerFollowupCount = (SettingsSpinner)findViewById(R.id.SpinnerFollowupCount);
        m_spinnerPastActionCount = (SettingsSpinner)findViewById(R.id.SpinnerPastActionCount);
        m_spinnerJournalCount = (SettingsSpinner)findViewById(R.id.SpinnerJournalCount);
        m_spinnerNoteLineCount = (SettingsSpinner)findViewById(R.id.SpinnerNoteLineCount);

        // On the V7 interface each count spinner offers None (0), 1 to 5, and All (-1). If the
        // stored value is not one of these, it is added as an extra numeric option so loadSettings
        // can still select it. For example, a stored contactFollowupCount of 8 adds an option
        // labelled "8" with value 8.
        if(App.useInterfaceV7(getContext())) {
            if(m_spinnerFollowupCount != null) {
                m_spinnerFollowupCount.addOption(getString(R.string.None), (long) 0);
                m_spinnerFollowupCount.addOption("1", (long) 1);
                m_spinnerFollowupCount.addOption("2", (long) 2);
                m_spinnerFollowupCount.addOption("3", (long) 3);
                m_spinnerFollowupCount.addOption("4", (long) 4);
                m_spinnerFollowupCount.addOption("5", (long) 5);
                m_spinnerFollowupCount.addOption(getString(R.string.all), (long) -1);

                long followupCount = App.getPrefLong(getContext(), "contactFollowupCount");
                if(!m_spinnerFollowupCount.isOption(followupCount)) {
                    m_spinnerFollowupCount.addOption(Long.toString(followupCount), followupCount);
                }
            }
            if(m_spinnerPastActionCount != null) {
                m_spinnerPastActionCount.addOption(getString(R.string.None), (long) 0);
                m_spinnerPastActionCount.addOption("1", (long) 1);
                m_spinnerPastActionCount.addOption("2", (long) 2);
                m_spinnerPastActionCount.addOption("3", (long) 3);
                m_spinnerPastActionCount.addOption("4", (long) 4);
                m_spinnerPastActionCount.addOption("5", (long) 5);
                m_spinnerPastActionCount.addOption(getString(R.string.all), (long) -1);

                long pastActionCount = App.getPrefLong(getContext(), "contactPastActionCount");
                if(!m_spinnerPastActionCount.isOption(pastActionCount)) {
                    m_spinnerPastActionCount.addOption(Long.toString(pastActionCount), pastActionCount);
                }
            }
            if(m_spinnerJournalCount != null) {
                m_spinnerJournalCount.addOption(getString(R.string.None), (long) 0);
                m_spinnerJournalCount.addOption("1", (long) 1);
                m_spinnerJournalCount.addOption("2", (long) 2);
                m_spinnerJournalCount.addOption("3", (long) 3);
                m_spinnerJournalCount.addOption("4", (long) 4);
                m_spinnerJournalCount.addOption("5", (long) 5);
                m_spinnerJournalCount.addOption(getString(R.string.all), (long) -1);

                long journalCount = App.getPrefLong(getContext(), "contactJournalCount");
                if(!m_spinnerJournalCount.isOption(journalCount)) {
                    m_spinnerJournalCount.addOption(Long.toString(journalCount), journalCount);
                }
            }
            // Note line counts have no None choice: 3, 5, 10, 20 or All (-1). An unlisted stored
            // count is added the same way as above.
            if(m_spinnerNoteLineCount != null) {
                m_spinnerNoteLineCount.addOption("3", (long) 3);
                m_spinnerNoteLineCount.addOption("5", (long) 5);
                m_spinnerNoteLineCount.addOption("10", (long) 10);
                m_spinnerNoteLineCount.addOption("20", (long) 20);
                m_spinnerNoteLineCount.addOption(getString(R.string.all), (long) -1);

                long lines = App.getPrefLong(getContext(), "contactNoteLineCount");
                if(!m_spinnerNoteLineCount.isOption(lines)) {
                    m_spinnerNoteLineCount.addOption(Long.toString(lines), lines);
                }
            }
        } else {
            // Without the V7 interface the four count spinners and their divider views are hidden.
            // loadSettings and saveSettings also skip them behind the same useInterfaceV7 test.
            if(m_spinnerNoteLineCount != null) {
                m_spinnerNoteLineCount.setVisibility(View.GONE);
                findViewById(R.id.viewNotelineCount).setVisibility(View.GONE);
            }
            if(m_spinnerFollowupCount != null) {
                m_spinnerFollowupCount.setVisibility(View.GONE);
                findViewById(R.id.viewFollowupCount).setVisibility(View.GONE);
            }
            if(m_spinnerPastActionCount != null) {
                m_spinnerPastActionCount.setVisibility(View.GONE);
                findViewById(R.id.viewPastActionCount).setVisibility(View.GONE);
            }
            if(m_spinnerJournalCount != null) {
                m_spinnerJournalCount.setVisibility(View.GONE);
                findViewById(R.id.viewJournalCount).setVisibility(View.GONE);
            }
        }

        m_checkAlwaysShowMore = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxAlwaysShowMore);
        m_checkShowLinkedFrom = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxShowLinkedFrom);
    }

    /**
     * Replaces the adapter's entries with the calendar names from CalendarSync.getCalendars(this,
     * true), in the returned order. Nothing happens while the adapter is null.
     */
    void loadCalendars() {
        if(mDefaultCalendars_Adapter != null) {
            mDefaultCalendars_Adapter.clear();

            ArrayList<String> arrayCalendars = CalendarSync.getCalendars(this, true);
            int  i;
            int  iLength = arrayCalendars.size();
            for(i=0; i<iLength; i++) {
                mDefaultCalendars_Adapter.add(arrayCalendars.get(i));
            }
        }
    }

	@Override
	protected void onPause(){
		super.onPause();
		
		// The current result intent is set on every pause, so whatever flags it holds by then are
		// what the caller receives when the activity ends.
		setResult(RESULT_OK, m_cResultData);
	}
	
	/**
	 * finish() sends the result before onPause runs, so the search change flag is set here too.
	 */
	@Override
	public void finish() {
		// Compares the live spinner value with the stored preference. For example, if the stored
		// value is 1 and the spinner shows 3, the flag is set before the result is handed back,
		// even if saveSettings has not yet stored the 3.
		if(App.DB != null && m_spinnerSearch != null && m_cResultData != null
				&& m_spinnerSearch.getSelectedItemLong() != App.getPrefLong("contactSortOptions", 1L))
			m_cResultData.putExtra(INTENTEXTRA_CHANGED_SEARCHOPTIONS, true);
		setResult(RESULT_OK, m_cResultData);
		super.finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The result intent is created fresh on each resume, before any early return. finish
		// puts the search change flag into it and hands it back as the result, so a flag from
		// one visit is not carried into the next.
		m_cResultData = new Intent();

        // Permission reconciliation applies only when DejaHelper is supported and in use.
        // Otherwise onResume stops after creating the result intent.
        if((!DejaHelper.isSupported()) || !DejaHelper.useDejaHelper())
            return;

        // If any permission needed for adding unknown contacts is missing, the stored preference
        // is forced off and the box is unchecked, so the screen never shows the feature as on
        // without the access it needs.
        if(!DejaHelper.hasPermissions(getContext(), new String[]{"android.permission.PROCESS_OUTGOING_CALLS",
                "android.permission.READ_CALL_LOG", "android.permission.READ_PHONE_STATE"})) {
            App.setPrefBool("addUnknownContacts", false);
            if(m_checkAddUnknownContacts != null)
                m_checkAddUnknownContacts.setChecked(false);
        }
        // The same reconciliation for caller ID: a missing phone-state or call-log permission
        // turns the callerID preference and its box off.
        if(!DejaHelper.hasPermissions(getContext(), new String[]{"android.permission.READ_PHONE_STATE",
                "android.permission.READ_CALL_LOG", "android.permission.READ_PHONE_STATE"})) {
            App.setPrefBool("callerID", false);
            if(m_checkCallerID != null)
                m_checkCallerID.setChecked(false);
        }
	}

	@Override
	public void loadSettings() {
		super.loadSettings();

		// Without a database, no preference is read and every control keeps the state
		// initializeView gave it.
		if(App.DB == null)
			return;
		
		long l;
		int  iPos;
        
        if(useSyncMode()) {
	        if(m_spinnerSyncMode != null) {
	        	l = App.getPrefLong("syncMode", 0L);
	        	m_spinnerSyncMode.setOption(l);
	        }
        }

        if(mDefaultCalendars_Adapter != null) {
    		iPos = -1;
    		if(App.DB!= null) {
    			String sCalendarID = App.getPrefStr("calendarId", "");
    			iPos = mDefaultCalendars_Adapter.getPosition(sCalendarID);
    		}
            
    		if(mDefaultCalendarSpinner != null)
				mDefaultCalendarSpinner.setSelection(iPos);

        }
        
        // Selects the search scope by value. The default of 1 matches the comparison in finish and
        // saveSettings, so a never-saved preference does not count as a change.
        if(m_spinnerSearch != null) {
            l = App.getPrefLong("contactSortOptions", 1L);
        	m_spinnerSearch.setOption(l);
        }

        // The cached flags start from the stored boolean state so the change handlers can tell a
        // real off-to-on transition. The boxes themselves are set from the long form of the same
        // keys.
        if(DejaHelper.isSupported()) {
            m_bAddUnknownContacts = App.getPrefBool("addUnknownContacts");
            m_bCallerID = App.getPrefBool("callerID");


            l = App.getPrefLong("addUnknownContacts", 0);
            m_checkAddUnknownContacts.setChecked(l==1);
            l = App.getPrefLong("callerID", 0);
            m_checkCallerID.setChecked(l==1);
        }

        // autocompleteAddresses defaults to 1, so address autocomplete shows as enabled until the
        // user saves it off.
        l = App.getPrefLong("autocompleteAddresses", 1);
        m_checkAutocompleteAddresses.setChecked(l==1);

        if(m_checkLaunchInSearch != null) {
            l = App.getPrefLong("launchInSearchContacts", 0);
            m_checkLaunchInSearch.setChecked(l==1);
        }
        
        if(m_checkNextAction != null) {
            l = App.getPrefLong("contactNextAction");
            m_checkNextAction.setChecked(l == 1);
        }

        // The stored category string is matched against the option objects. The default is an
        // empty string when no category is saved.
        if(m_spinnerDefaultCategory != null) {
            String sCategory = App.getPrefStr("defaultCategoryContact", "");
            m_spinnerDefaultCategory.setOptionByObject(sCategory);
        }

        if(m_spinnerAddressFormat != null) {
            l = App.getPrefLong("addressFormat", 0L);
        	m_spinnerAddressFormat.setOption(l);
        }

        if(m_spinnerPhoneFormat != null) {
            l = App.getPrefLong("phoneFormat");
        	m_spinnerPhoneFormat.setOption(l);
        }

        if(m_spinnerDefaultPhoneDisplay != null) {
            l = App.getPrefLong("contactDefaultPhone");
        	m_spinnerDefaultPhoneDisplay.setOption(l);
        }
        
        if(m_spinnerDefaultMapRecordMax != null) {
        	l = App.getPrefLong("contactMapCount");
        	m_spinnerDefaultMapRecordMax.setOption(l);
        }

        if(m_spinnerPhoneCalls != null) {
	        l = App.getPrefLong("callMethod");
	        m_spinnerPhoneCalls.setOption(l);
        }

        // Loads the working copy of the widget categories and shows their display name. Later
        // edits go to m_sWidgetCategories until saveSettings writes it back.
        if(m_clickableWidgetCategory != null) {
            m_sWidgetCategories = App.getPrefStr("widgetCategoryContact");
            m_clickableWidgetCategory.setDescription(WidgetHelper.getCategoryDisplayName(getContext(), m_sWidgetCategories));
        }

        if(m_checkContactQuickAdd != null) {
            m_checkContactQuickAdd.setChecked(App.getPrefBool("contactMiniEdit"));
        }

        if(m_checkContactTimezoneDisplay != null) {
            m_checkContactTimezoneDisplay.setChecked(App.getPrefBool("contactShowLocalTime"));
        }

        if(m_spinnerCallerIDPosition != null) {
            m_spinnerCallerIDPosition.setOption(App.getPrefLong("callerIDPosition"));
        }

        if(m_checkNoteHistoryIndicator != null) {
            m_checkNoteHistoryIndicator.setChecked(App.getPrefBool("contactShowNoteHistoryOnList"));
        }

        if(m_checkHideCompletedTasksEventsInJournalTab != null) {
            m_checkHideCompletedTasksEventsInJournalTab.setChecked(App.getPrefBool("contactHideCompletedTasksEventsInJournalTab"));
        }

        // The follow-up and past-action spinners show their stored counts only while
        // contactUseFollowupPanel is true, and show None (0) otherwise. This mirrors saveSettings,
        // which turns the panel off when both spinners are 0.
        if(App.useInterfaceV7(getContext())) {
            if (m_spinnerFollowupCount != null) {
                if(App.getPrefBool(getContext(), "contactUseFollowupPanel")) {
                    long followups = App.getPrefLong(getContext(), "contactFollowupCount");
                    m_spinnerFollowupCount.setOption(followups);
                } else {
                    m_spinnerFollowupCount.setOption(0L);
                }
            }

            if(m_spinnerPastActionCount != null) {
                if(App.getPrefBool(getContext(), "contactUseFollowupPanel")) {
                    long pastActionCounts = App.getPrefLong(getContext(), "contactPastActionCount");
                    m_spinnerPastActionCount.setOption(pastActionCounts);
                } else {
                    m_spinnerPastActionCount.setOption(0L);
                }
            }

            if(m_spinnerJournalCount != null) {
                l = App.getPrefLong(getContext(), "contactJournalCount");
                m_spinnerJournalCount.setOption(l);
            }

            if(m_spinnerNoteLineCount != null) {
                l = App.getPrefLong(getContext(), "contactNoteLineCount");
                m_spinnerNoteLineCount.setOption(l);
            }
        }

        if(m_checkAlwaysShowMore != null) {
            m_checkAlwaysShowMore.setChecked(App.getPrefBool(getContext(), "contactShowMoreByDefault"));
        }
        if(m_checkShowLinkedFrom != null) {
            m_checkShowLinkedFrom.setChecked(App.getPrefBool(getContext(), "contactShowLinkedFrom"));
        }
    }
	
	@Override
	public void saveSettings() {
		super.saveSettings();
		
		// Without a database nothing is written, and the transaction below is never opened.
		if(App.DB == null)
			return;

		// All preference writes below are grouped in one transaction. It is closed at the end of
		// the method before checkCommitPrefs and the widget refresh.
		App.DB.beginTransaction("ContactsOptionsActivity.saveSettings()");
    	
        if(useSyncMode()) {
	        if(m_spinnerSyncMode != null) {
	        	App.setPrefLong("syncMode", m_spinnerSyncMode.getSelectedItemLong());
	        }
        }
        if(App.DB!= null && mDefaultCalendarSpinner != null) {
			if(mDefaultCalendarSpinner.getSelectedItemPosition() >= 0)
				App.setPrefStr("calendarId", (String)mDefaultCalendarSpinner.getSelectedItem());
        }
        
        // The search scope is written only when it differs from the stored value, and only then is
        // the result flag set. For example, stored 1 and selected 3 writes 3 and puts
        // CHANGED_SEARCHOPTIONS=true; selecting 1 again writes nothing.
        if(m_spinnerSearch != null) {
        	long lPrev = App.getPrefLong("contactSortOptions", 1L);
        	long lNew = m_spinnerSearch.getSelectedItemLong();
        	
        	if(lPrev != lNew) {
        		App.setPrefLong("contactSortOptions", lNew);
        		
            	m_cResultData.putExtra(INTENTEXTRA_CHANGED_SEARCHOPTIONS, true);
        	}
        }

        // The two DejaHelper switches are saved as longs (1 or 0), and only when the feature is
        // supported, matching the hidden rows in initializeView.
        if(DejaHelper.isSupported()) {
            App.setPrefLong("addUnknownContacts", m_checkAddUnknownContacts.isChecked() ? 1 : 0);
            App.setPrefLong("callerID", m_checkCallerID.isChecked() ? 1 : 0);
        }
        App.setPrefLong("autocompleteAddresses", m_checkAutocompleteAddresses.isChecked() ? 1 : 0);

        if(m_checkLaunchInSearch != null) {
            App.setPrefLong("launchInSearchContacts", m_checkLaunchInSearch.isChecked() ? 1 : 0);
        }
        
        if(m_checkNextAction != null) {
        	App.setPrefLong("contactNextAction", m_checkNextAction.isChecked() ? 1 : 0);
        }

        // The selected option object is saved as the category string. This relies on every option
        // of this spinner carrying a String object.
        if(m_spinnerDefaultCategory != null) {
            App.setPrefStr("defaultCategoryContact", (String)m_spinnerDefaultCategory.getSelectedItemObject());
        }

        if(m_spinnerAddressFormat != null) {
        	App.setPrefLong("addressFormat", m_spinnerAddressFormat.getSelectedItemLong());
        }

        if(m_spinnerPhoneFormat != null) {
        	App.setPrefLong("phoneFormat", m_spinnerPhoneFormat.getSelectedItemLong());
        }

        if(m_spinnerDefaultPhoneDisplay != null) {
        	App.setPrefLong("contactDefaultPhone", m_spinnerDefaultPhoneDisplay.getSelectedItemLong());
        }
        
        if(m_spinnerDefaultMapRecordMax != null) {
        	App.setPrefLong("contactMapCount", m_spinnerDefaultMapRecordMax.getSelectedItemLong());
        }
        
        if(m_spinnerPhoneCalls != null) {
	        App.setPrefLong("callMethod", m_spinnerPhoneCalls.getSelectedItemLong());
        }

        // The working copy is written back even when unchanged, so choices made in the category
        // dialog take effect only here.
        if(m_clickableWidgetCategory != null) {
            App.setPrefStr("widgetCategoryContact", m_sWidgetCategories);
        }

        if(m_checkContactQuickAdd != null) {
            App.setPrefBool("contactMiniEdit", m_checkContactQuickAdd.isChecked());
        }

        if(m_checkContactTimezoneDisplay != null) {
            App.setPrefBool("contactShowLocalTime", m_checkContactTimezoneDisplay.isChecked());
        }

        if(m_spinnerCallerIDPosition != null) {
            App.setPrefLong("callerIDPosition", m_spinnerCallerIDPosition.getSelectedItemLong());
        }

        if(m_checkNoteHistoryIndicator != null) {
            App.setPrefBool("contactShowNoteHistoryOnList", m_checkNoteHistoryIndicator.isChecked());
        }

        if(m_checkHideCompletedTasksEventsInJournalTab != null) {
            App.setPrefBool("contactHideCompletedTasksEventsInJournalTab", m_checkHideCompletedTasksEventsInJournalTab.isChecked());
        }

        // The panel flag is on when either count is nonzero. For example, follow-ups 0 and past
        // actions 2 turns the panel on and stores both counts, including the 0. If both are 0,
        // only the panel flag is cleared and the earlier counts stay in preferences.
        if(App.useInterfaceV7(getContext())) {
            if (m_spinnerFollowupCount != null && m_spinnerPastActionCount != null) {
                long followupCount = m_spinnerFollowupCount.getSelectedItemLong();
                long pastActionCount = m_spinnerPastActionCount.getSelectedItemLong();
                boolean showFollowupPanel = followupCount != 0 || pastActionCount != 0;
                App.setPrefBool(getContext(), "contactUseFollowupPanel", showFollowupPanel);

                if (followupCount != 0 || pastActionCount != 0) {
                    App.setPrefLong(getContext(), "contactFollowupCount", followupCount);
                    App.setPrefLong(getContext(), "contactPastActionCount", pastActionCount);
                }
            }

            if(m_spinnerJournalCount != null) {
                App.setPrefLong(getContext(), "contactJournalCount", m_spinnerJournalCount.getSelectedItemLong());
            }

            if(m_spinnerNoteLineCount != null) {
                App.setPrefLong(getContext(), "contactNoteLineCount", m_spinnerNoteLineCount.getSelectedItemLong());
            }
        }

        if(m_checkAlwaysShowMore != null) {
            App.setPrefBool("contactShowMoreByDefault", m_checkAlwaysShowMore.isChecked());
        }

        if(m_checkShowLinkedFrom != null) {
            App.setPrefBool("contactShowLinkedFrom", m_checkShowLinkedFrom.isChecked());
        }

        // The transaction is closed, pending preferences are committed with
        // checkCommitPrefs(true), and only then is the large contacts widget told to update.
        App.DB.endTransaction();
        App.DB.checkCommitPrefs(true);
        WidgetContactsLarge.updateWidget(getContext());
    }

    /**
     * Sync mode applies only when App.useContact20() is false. Initialization, loading and saving
     * all gate the sync mode spinner on this.
     */
    private boolean useSyncMode() {
        if(!App.useContact20())
            return true;
        return false;
    }
    
    /**
     * Asks for confirmation first. On Yes, the duplicate search runs on a new thread, and its
     * callbacks post every UI change through m_handler because they are called from that worker
     * thread.
     */
    protected void onDeduplicate() {
        if(App.DB == null)
            return;

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    	builder.setTitle(R.string.app_name);
    	builder.setMessage(R.string.merge_duplicates_confirmation);
    	builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
                // The flag is cleared before each run, so a cancel from an earlier run does not
                // stop this one at once.
                m_bCancelDedupe = false;
                final DejaLink.GenericProgressCallback callback = new DejaLink.GenericProgressCallback() {
                    @Override
                    public boolean onProgress(String sMessage, int iPercent, int total, int value) {
                        m_handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The progress text is the reading-contacts string with the
                                // current percent filled in, and the same percent drives the
                                // progress bar.
                                updateGenericProgress(Utility.getString(getString(R.string.sync_progress_reading_contacts), Integer.toString(iPercent)), iPercent);
                            }
                        });
                        return !m_bCancelDedupe; // Return false to stop loop
                    }

                    @Override
                    public void onComplete() {
                        m_handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dismissGenericProgress();
                            }
                        });
                    }
                };

                // The progress dialog is shown before the worker starts, so the posted updates and
                // the final dismiss act on a dialog that already exists. Its cancel callback only
                // sets the flag, and the search stops at its next progress call.
                showGenericProgress(Utility.getString(getString(R.string.sync_progress_reading_contacts), "0"), 0, new BaseActivity.ProgressCancelCallback() {
                    @Override
                    public void onCancel() {
                        m_bCancelDedupe = true;
                    }
                });

                new Thread() {
		            public void run() {
                        // The search result may be null or empty. Both cases are handled in
                        // onDeduplicateConfirmMerge, which is posted back to the UI thread.
                        ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords = App.DB.findDuplicateContacts(callback);

                        final ArrayList<ClSqlDatabase.DuplicateRecord> arrayRecords = arrayDuplicateRecords;
                        m_handler.post(new Runnable() {
                            public void run() {
                                onDeduplicateConfirmMerge(arrayRecords);
                            }
                        });
            		}
		    	}.start();
			}
		});
    	builder.setNegativeButton(R.string.No, null);
    	builder.show();
    }
    
    protected void onDeduplicateConfirmMerge(final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

		// With nothing found, the no-duplicates message is shown only if the search was not
		// cancelled, so cancelling ends quietly.
		if(arrayDuplicateRecords == null || arrayDuplicateRecords.size()<=0) {
            if(!m_bCancelDedupe) {
                builder.setTitle(R.string.app_name);
                builder.setMessage(getString(R.string.no_duplicates_found));
                builder.setPositiveButton(R.string.ok, null);
                builder.show();
            }
		} else {
            // Get a count of the possible duplicates.
	        int iCountDuplicates = 0;
	        // The contacts table's total row count is cast to int for the confirmation message.
	        int iAllObjects = (int)App.DB.getRecordCount("contacts");
        	for (ClSqlDatabase.DuplicateRecord dupRec : arrayDuplicateRecords) {
    			// Each record lists every id in one duplicate group, so every id beyond the first
    			// counts as one duplicate. For example, groups of 3 ids and 2 ids give 2 + 1 = 3.
    			iCountDuplicates += dupRec.DuplicateIds.size() - 1;

	        	String sIds = "";
				// The ids are joined with single spaces for the debug log, for example
				// "Duplicates: 12 40 57".
				for (Long l : dupRec.DuplicateIds) {
	                if (sIds.length() > 0)
	                    sIds += " ";
                    sIds += Long.toString(l);
                }
	            Log.d(TAG, "Duplicates: " + sIds);
        	}
	        
	        builder.setTitle(R.string.app_name);
	        // The confirmation text is filled with the total contact count and the duplicate
	        // count. Yes hands the same list to onDeduplicateMerge.
	        builder.setMessage(Utility.getString(getString(R.string.merge_confirm), Integer.toString(iAllObjects), Integer.toString(iCountDuplicates)));
	    	builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
                    onDeduplicateMerge(arrayDuplicateRecords);
				}
			});
	    	builder.setNegativeButton(R.string.No, null);
	    	builder.show();
		}
    }
    
    protected void onDeduplicateMerge(final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords) {
		ClxSimpleDateFormat sdf = new ClxSimpleDateFormat("yyyy-MM-dd");
		String sDedupeBackupFilename;
        String sBackupPath;

        // Without a database, no backup is made and no merge starts.
        if (App.DB == null) {
            return;
        }
        
        // The backup name is the base database name, "-dedupe-", the current date as yyyy-MM-dd,
        // "_enc" when the database is encrypted, and ".db". The result looks like
        // name-dedupe-yyyy-MM-dd_enc.db.
        sDedupeBackupFilename = App.getBaseDatabaseNameNoExtension(getContext());
        sDedupeBackupFilename += "-dedupe-" + sdf.format(System.currentTimeMillis());
        if(App.DB.isEncrypted())
        	sDedupeBackupFilename += "_enc";
        sDedupeBackupFilename += ".db";

        sBackupPath = App.getStorageLocationBackups(getContext());
        // The path and name are joined without adding a separator, so this check relies on the
        // backup location string ending with one.
        File fileBackup = new File(sBackupPath + sDedupeBackupFilename);
        // A backup is taken only if that file does not already exist, so repeated merges on the
        // same day keep the first backup. The backup runs on the UI thread and finishes before the
        // merge thread starts.
        if(!fileBackup.exists())
            BackupHelper.backupDatabase(getContext(), sDedupeBackupFilename);

        // The cancel flag is cleared again because it may still be set from a cancelled search.
        // The merge callback stops on cancel the same way as the search callback does.
        m_bCancelDedupe = false;
        DejaLink.GenericProgressCallback callback = new DejaLink.GenericProgressCallback() {
            @Override
            public boolean onProgress(String sMessage, int iPercent, int total, int value) {
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateGenericProgress(getString(R.string.merging_records), iPercent);
                    }
                });
                return !m_bCancelDedupe; // Return false to stop loop
            }

            @Override
            public void onComplete() {
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissGenericProgress();
                    }
                });
            }
        };

        showGenericProgress(getString(R.string.merging_records), 0, new BaseActivity.ProgressCancelCallback() {
            @Override
            public void onCancel() {
                m_bCancelDedupe = true;
            }
        });
        new Thread() {
            public void run() {
                // The merge runs off the UI thread. Only onComplete affects the screen, by
                // dismissing the progress dialog through m_handler.
                App.DB.mergeDuplicateContacts(arrayDuplicateRecords, callback);
            }
        }.start();
    }

    protected void onWipeDejaOfficeRecords() {
        // The prompt asks the user to type a confirmation word. The title and message come from
        // string resources, with the Contacts label filled into the prompt.
        showTextInputDialog(getContext().getString(R.string.app_name), Utility.getString(getContext().getString(R.string.wipe_records_confirmation_prompt), getContext().getString(R.string.Contacts)), null, null,
                new TextInputDialog.OnTextInputListener() {
                    @Override
                    public void onResult(String sNewSetting, boolean bUserCancel, GenericOptionList.GenericOption selection) {
                        // Only the word "wipe", in any letter case, continues. Cancelling, a null
                        // result or any other text leaves the records as they are.
                        if(sNewSetting != null && sNewSetting.equalsIgnoreCase("wipe"))
                            onWipeDejaOfficeRecordsConfirmed();
                    }
                });
    }

    protected void onWipeDejaOfficeRecordsConfirmed() {
        if(App.DB == null)
            return;
        // A null selection deletes every row under ClxContacts.CONTENT_URI. This runs on the UI
        // thread, and the toast appears after the delete returns.
        App.DB.delete(ClxContacts.CONTENT_URI, null, null);
        Toast.makeText(getContext(), R.string.wipe_complete, Toast.LENGTH_LONG).show();
    }

    protected void onWidgetCategory() {
        // The dialog opens with the current working categories. Its result replaces the working
        // copy and the row's description at once, but nothing is stored until saveSettings.
        showCategorySelectDialog(m_sWidgetCategories, new BaseActivity.CategorySelectDialogCallback() {
            @Override
            public void onResult(String sCategories) {
                m_sWidgetCategories = sCategories;
                m_clickableWidgetCategory.setDescription(WidgetHelper.getCategoryDisplayName(getContext(), m_sWidgetCategories));
            }
        });
    }

    protected void onAddUnknownContacts(CompoundButton buttonView, boolean isChecked) {
        // Nothing happens unless DejaHelper is both supported and in use.
        if(!DejaHelper.isSupported() || !DejaHelper.useDejaHelper())
            return;

        // Turning the switch on without DejaHelper installed shows the setup guide and turns the
        // switch back off. Turning it on with DejaHelper installed writes the preference and
        // notifies DejaHelper only if the cached flag was off, which avoids repeat updates.
        if(!DejaHelper.isInstalled(getContext()) && isChecked) {
            DejaHelper.showSetupGuidePrompt(getContext());
            m_checkAddUnknownContacts.setChecked(false);
        } else if(DejaHelper.isInstalled(getContext()) && isChecked) {
            if(!m_bAddUnknownContacts) {
                App.setPrefBool("addUnknownContacts", true);
                DejaHelper.sendUpdateSettings(getContext());
            }
        } else if(App.GetSdkVersion() >= Build.VERSION_CODES.Q && DejaHelper.isInstalled(getContext()) && !isChecked) {
            // Turned off here only on API 29 (Android 10) and later
            App.setPrefBool("addUnknownContacts", isChecked);
            DejaHelper.sendUpdateSettings(getContext());
        }
        // Afterwards the cached flag follows the switch when DejaHelper is installed, and is
        // always false when it is not. For example, checking the switch with no install leaves the
        // flag false.
        if(!DejaHelper.isInstalled(getContext())) {
      	    m_bAddUnknownContacts = false;
       } else {
      	    m_bAddUnknownContacts = isChecked;
       }
    }

    protected void onCallerIDChanged(CompoundButton buttonView, boolean isChecked) {
        // All caller ID handling depends on API 23 (Android 6.0) or later, where
        // Settings.canDrawOverlays exists. On older versions the change is only reflected by
        // saveSettings.
        if(App.GetSdkVersion() >= Build.VERSION_CODES.M) {
            // Enabling caller ID without DejaHelper installed shows the setup guide, clears the
            // cached flag and unchecks the switch.
            if(!DejaHelper.isInstalled(getContext()) && isChecked) {
                DejaHelper.showSetupGuidePrompt(getContext());
                m_bCallerID = false;
                m_checkCallerID.setChecked(false);
                return;
            }
            // Without overlay permission the prompt is shown and the switch is unchecked. If the
            // permission is granted in system settings, onActivityResult turns the switch back on.
            if(!verifyCanDrawOverlays(true)) {
                buttonView.setChecked(false);
                return;
            }
            // The preference is written and DejaHelper notified only on an off-to-on change while
            // installed.
            if(DejaHelper.isInstalled(getContext()) && isChecked && !m_bCallerID) {
                App.setPrefBool("callerID", true);
                DejaHelper.sendUpdateSettings(getContext());
            }
            m_bCallerID = false;
        }
    }

    protected boolean verifyCanDrawOverlays(boolean showPrompt){
        // Returns true only when the overlay permission is already granted. With showPrompt, a
        // dialog offers to open the system overlay settings for this package. The method returns
        // false at once, without waiting for the user's choice.
        if(!Settings.canDrawOverlays(getContext())){
            if(showPrompt) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.callerid_permission_required);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The "package:" URI opens the overlay page for this app. The request code
                        // ACTIVITY_SETTINGS_OVERLAY lets onActivityResult recognise the return.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, ACTIVITY_SETTINGS_OVERLAY);
                    }
                });
                builder.setNegativeButton(R.string.Cancel, null);
                builder.show();
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);

        // Back from the overlay settings, the permission is checked again without a prompt. If it
        // is now granted, the switch is checked, the preference is written and DejaHelper notified
        // once, and the cached flag is set. If it is still denied, nothing changes and the switch
        // stays off.
        if (requestCode == ACTIVITY_SETTINGS_OVERLAY && App.GetSdkVersion() >= Build.VERSION_CODES.M) {
            if (verifyCanDrawOverlays(false)) {
                m_checkCallerID.setChecked(true);
                if (DejaHelper.isInstalled(getContext()) && DejaHelper.useDejaHelper() && !m_bCallerID) {
                    App.setPrefBool("callerID", true);
                    DejaHelper.sendUpdateSettings(getContext());
                }
                m_bCallerID = true;
            }
        }
    }


    private void onPhoneCallOptionChanged() {
        long callMethod = m_spinnerPhoneCalls.getSelectedItemLong();
        // Option 0 calls directly and needs CALL_PHONE. If the permission is denied, the spinner
        // goes back to the saved call method, or to the dialer when the saved one is 0, so that
        // the reset does not ask again.
        if(callMethod == 0L && !hasPermission(Manifest.permission.CALL_PHONE)) {
            // When the permission is granted, the direct-call selection simply stays, so the
            // success callback has nothing to do.
            requestPermission(Manifest.permission.CALL_PHONE, new Runnable() {
                public void run() { // onSuccess
                }
            }, new Runnable() {
                public void run() { // onFailure
                    // When the permission is denied, the spinner goes back to the saved method.
                    // For example, saved 2 restores the chooser, while saved 0 moves to 1 (open
                    // dialer) instead.
                    long lSaved = App.getPrefLong("callMethod");
                    m_spinnerPhoneCalls.setOption(lSaved != 0L ? lSaved : 1L);
                }
            });
        }
    }

    @Override
    protected int getRecordType() {
        return 1;
    }
}
