/*
 * Edits one category row. onCreate takes the category ID from the last segment of the intent URI,
 * where 0 means a new category, gathers the Android contact and calendar accounts, and builds the
 * screen. onResume then loads the row into the controls, unless state was restored. saveRecord
 * writes the name, color, record-type flags, account choice, ringtone and alarm sounds back,
 * passes name and color changes on through the database helper, and may push account settings to
 * other categories. onSave first checks whether the typed name belongs to another category and, if
 * so, offers to merge the two. The marker value -11 in m_iResultCode keeps onResume from reloading
 * over values that are already on screen.
 */
package com.zaldanix.clusbsync;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.Expenses;
import com.zaldanix.clusbsync.database.Memos;
import com.zaldanix.clusbsync.database.Tasks;

import java.util.ArrayList;
import java.util.Calendar;

public class CategoryEditActivity extends BaseEditActivity implements TitleBarHelper.TitleBar {
    /**
     * Request code passed to startActivityForResult in onSelectRingtone. onActivityResult matches
     * it to send the picker's result to onRingtoneReceived.
     */
    private static final int ACTIVITY_GETRINGTONE = 135000;
	private static final String TAG = "CategoryEditActivity";
	/**
	 * ID of the category being edited, parsed from the intent URI. A value of 0 marks a new
	 * category: loadRecord fills in defaults, the delete menu item is hidden and isCategoryMerge
	 * never reports a merge.
	 */
	private long    m_lCategoryID = 0;
    private EditText m_cEditText = null;
    private Button  m_cButtonColor = null;
    /**
     * m_iColor and m_iColorIndex are changed together, by loadRecord and updateColor. saveRecord
     * writes both, the color converted by Categories.AndroidToColor.
     */
    private int     m_iColor = 0;
    private int     m_iColorIndex = 0;
    /**
     * Color as loaded from the row. saveRecord compares it with m_iColor to decide whether
     * updateCategoryForInternalEvents must run.
     */
    private int     m_iColorOriginal = 0;
    /**
     * Special code read from the row, 0 for a new category. Codes 90 and 100 hide the account and
     * privacy controls and the delete item. Any code above 0 locks the name field in updateUI, and
     * saveRecord picks its contact filter and account propagation by this value.
     */
    private int     m_iSpecialCode = 0;
    /**
     * Compared case-insensitively with the trimmed saved name to decide whether
     * updateCategoryNames must rename the category in records. It also supplies the main name
     * shown in the merge prompt.
     */
    private String  m_sOriginalName = null; //category name as loaded from the database
    private SettingsCheckBox m_cCheckBoxSyncToAndroidContacts = null;
    private SettingsCheckBox m_cCheckBoxSyncToAndroidCalendar = null;
    private SettingsCheckBox m_cCheckBoxContactCategory       = null;
    private SettingsCheckBox m_cCheckBoxCalendarCategory      = null;
    private SettingsCheckBox m_cCheckBoxTaskCategory          = null;
    private SettingsCheckBox m_cCheckBoxMemoCategory          = null;
    private SettingsCheckBox m_cCheckBoxJournalCategory       = null;
    private SettingsCheckBox m_cCheckBoxExpenseCategory       = null;
    private SettingsCheckBox m_cCheckBoxPrivate               = null;
    private SettingsSpinner  m_cSpinnerContactAccounts        = null;
    private SettingsSpinner  m_cSpinnerCalendarAccounts        = null;
    private SettingsClickable m_clickableRingtone              = null;
    private SettingsClickable m_clickableMarkPrivate           = null;
    /**
     * Sync checkbox states as updateUI first set them. saveRecord clears account settings across
     * categories only when one of these was true and the matching box is now unchecked.
     */
    private boolean          m_bOriginalSyncToAndroidContacts = false;
    private boolean          m_bOriginalSyncToAndroidCalendar = false;
    /**
     * Account name, type and calendar ID as stored in the row, not the spinner selection. updateUI
     * derives the sync checkboxes from them. checkAllCategories and updateSpecialCategory copy
     * them to other categories.
     */
    private String           m_sAccountName   = null;
    private String           m_sAccountType   = null;
    private long             m_lCalendarId     = 0;
    /**
     * Copy of the syncCategoriesToAccounts preference, re-read on every loadRecord and kept in
     * saved state. When false, the sync checkboxes are hidden and saveRecord skips all
     * cross-category account updates.
     */
    private boolean          m_bSyncCategoriesToAccounts = false;
    /**
     * getAccounts inserts a do-not-synchronize entry at index 0 of each list. Spinner option
     * values are list positions, so the lists must keep their order after initializeView fills the
     * spinners.
     */
    protected ArrayList<AndroidAccount> m_cContactAccounts  = null; //contact accounts
    protected ArrayList<AndroidAccount> m_cCalendarAccounts = null; //calendar accounts
    /**
     * The default ringtone URI also means the category has no ringtone of its own. saveRecord
     * compares against it to decide whether to add, update or delete the ringtone row.
     */
    protected Uri             m_uriRingtone         = Settings.System.DEFAULT_RINGTONE_URI;
    protected Uri             m_uriRingtoneOriginal = Settings.System.DEFAULT_RINGTONE_URI;
    /**
     * ID of this category's row in the ringtone table, read from the category. 0 means no row
     * exists yet, so saveRecord adds one rather than updating.
     */
    protected long            m_lRingtoneID         = 0;
    protected SettingsClickable m_clickableCalendarAlarm = null;
    protected SettingsClickable m_clickableTaskAlarm = null;
    protected Uri              m_uriCalendarAlarm = null; //alarm sound for calendar records in this category
    protected Uri              m_uriTaskAlarm = null; //alarm sound for task records in this category
    protected String           m_sCalendarAlarmTitle = null; //Friendly (optional) title for m_uriCalendarAlarm, only for displaying to user
    protected String           m_sTaskAlarmTitle = null; //Friendly (optional) title for m_uriTaskAlarm, only for displaying to user

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // Base setup runs first. The restore marker below must be set before onResume, which runs
        // after onCreate.
        super.onCreate(savedInstanceState);		

		// A non-null bundle means the activity is being re-created. The -11 marker stops onResume
		// from calling loadRecord, so values put back by onRestoreInstanceState are not replaced
		// from the database.
		if(savedInstanceState != null)
			m_iResultCode = -11; //restored state, don't reload the record in onResume
		
		m_bUseSideMenu = false;
		Uri uri = null;
		Intent intentThis = getIntent();
		if(intentThis != null)
			uri = getIntent().getData();
		if(uri!= null)
			m_lCategoryID = Long.parseLong(uri.getLastPathSegment());

		//Get a list of the android accounts for contacts and calendar
		getAccounts();
		
		// Android requires window features to be requested before content is set. initializeView
		// calls setContentView, so this call has to come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		initializeView();
	}
	
	@Override
	protected void initializeView() {
		super.initializeView();

        // Two layouts are used. Every ID looked up below must exist in both, except TextViewColor,
        // which updateUI checks for null before using.
        if(App.useInterfaceV4OrHigher(getContext()) == true)
            setContentView(R.layout.category_edit_newinterface);
        else
            setContentView(R.layout.category_edit);

        m_iContextViewID = R.id.LinearLayoutTitle;
        m_iViewParentID  = R.id.LinearLayout01;
        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 20);
        
		m_cEditText = (EditText)findViewById(R.id.EditTextCategory);
        m_cButtonColor = (Button)findViewById(R.id.ButtonColor);
        m_cCheckBoxSyncToAndroidContacts = (SettingsCheckBox)findViewById(R.id.CheckBoxSyncToAndroidContacts);
        m_cCheckBoxSyncToAndroidCalendar = (SettingsCheckBox)findViewById(R.id.CheckBoxSyncToAndroidCalendar);
        m_cCheckBoxContactCategory       = (SettingsCheckBox)findViewById(R.id.CheckBoxContactCategory);
        m_cCheckBoxCalendarCategory      = (SettingsCheckBox)findViewById(R.id.CheckBoxCalendarCategory);
        m_cCheckBoxTaskCategory          = (SettingsCheckBox)findViewById(R.id.CheckBoxTaskCategory);
        m_cCheckBoxMemoCategory          = (SettingsCheckBox)findViewById(R.id.CheckBoxNotePadCategory);
        m_cCheckBoxJournalCategory       = (SettingsCheckBox)findViewById(R.id.CheckBoxJournalCategory);
        m_cCheckBoxExpenseCategory       = (SettingsCheckBox)findViewById(R.id.CheckBoxExpenseCategory);
        m_cSpinnerContactAccounts        = (SettingsSpinner)findViewById(R.id.SpinnerContactAccount);
        m_cSpinnerCalendarAccounts       = (SettingsSpinner)findViewById(R.id.SpinnerCalendarAccount);
        m_clickableRingtone              = (SettingsClickable)findViewById(R.id.ClickableRingtone);
        m_cCheckBoxPrivate               = (SettingsCheckBox)findViewById(R.id.CheckBoxPrivate);
        m_clickableMarkPrivate           = (SettingsClickable)findViewById(R.id.ClickableMarkPrivate);
        m_clickableCalendarAlarm         = (SettingsClickable)findViewById(R.id.ClickableCalendarAlarm);
        m_clickableTaskAlarm             = (SettingsClickable)findViewById(R.id.ClickableTaskAlarm);

        //Hide the ringtone picker if ringtones aren't supported
        if(App.isRingtoneSupported() == false)
        {
            // Both the clickable and its settings bar are hidden. The click listener further down
            // is attached only under the opposite test, so these devices never start the picker.
            m_clickableRingtone.setVisibility(View.GONE);
            findViewById(R.id.SettingsBarRingtone).setVisibility(View.GONE);
        }
        
        m_cButtonColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
                // Opens the managed color dialog that onCreateDialog builds for
                // DIALOG_COLORPICKER.
                showDialog(DIALOG_COLORPICKER);
			}
		});

        // The two sync checkboxes always use the small text style. The record-type boxes use it
        // only on the old interface.
        m_cCheckBoxSyncToAndroidContacts.setTextStyle(R.style.SettingsCheckTextSmall);
        m_cCheckBoxSyncToAndroidCalendar.setTextStyle(R.style.SettingsCheckTextSmall);
        if(App.useInterfaceV4OrHigher(getContext()) == false)
        {
            //Use a smaller font for the record type checkboxes on the old interface
            m_cCheckBoxContactCategory.setTextStyle(R.style.SettingsCheckTextSmall);
            m_cCheckBoxCalendarCategory.setTextStyle(R.style.SettingsCheckTextSmall);
            m_cCheckBoxTaskCategory.setTextStyle(R.style.SettingsCheckTextSmall);
            m_cCheckBoxMemoCategory.setTextStyle(R.style.SettingsCheckTextSmall);
            m_cCheckBoxJournalCategory.setTextStyle(R.style.SettingsCheckTextSmall);
            m_cCheckBoxExpenseCategory.setTextStyle(R.style.SettingsCheckTextSmall);
        }

        //Hide journal/expense fields if those nodes are disabled
        long lUseJournal = App.getPrefLong(getContext(), "useDejaJournal");
        // A journal preference of 0 hides the checkbox and its bar. The box is still read in
        // saveRecord, so the isHistory value loadRecord put there is written back unchanged.
        if(lUseJournal == 0)
        {
            m_cCheckBoxJournalCategory.setVisibility(View.GONE);
            findViewById(R.id.SettingsBarJournal).setVisibility(View.GONE);
        }
        long lUseExpense = App.getPrefLong(getContext(), "useDejaExpense");
        // Same as for the journal: a 0 preference only hides the expense checkbox, and its hidden
        // value is still saved as isExpense.
        if(lUseExpense == 0)
        {
            m_cCheckBoxExpenseCategory.setVisibility(View.GONE);
            findViewById(R.id.SettingsBarExpense).setVisibility(View.GONE);
        }

        //Populate the spinners with synchronization account names
        if(m_cContactAccounts != null)
        {
            int iCount = m_cContactAccounts.size();
            for(int iAccount=0; iAccount<iCount; iAccount++)
            {
                // Each option's value is its list position. getSelectedItemLong in saveRecord
                // therefore returns an index into the same list, and index 0 is the
                // do-not-synchronize entry.
                m_cSpinnerContactAccounts.addOption(m_cContactAccounts.get(iAccount).m_sDisplayName, iAccount);
            }
        }
        if(m_cCalendarAccounts != null)
        {
            int iCount = m_cCalendarAccounts.size();
            for(int iAccount=0; iAccount<iCount; iAccount++)
            {
                m_cSpinnerCalendarAccounts.addOption(m_cCalendarAccounts.get(iAccount).m_sDisplayName, iAccount);
            }
        }

        //Disable the spinners if we aren't currently synchronizing these fields
        long lContactsEnabled = App.getPrefLong("syncAndroidContactsToPC", 1L);
        // When unset, contact sync counts as on (default 1) and calendar sync as off (default 0).
        long lCalendarEnabled = App.getPrefLong("syncAndroidCalendarToPC", 0L);
        // Without both read and write permission for a provider its sync counts as off. The
        // spinner is then disabled, but saveRecord still reads and saves its selection.
        if(hasPermission(new String[] {permission.READ_CONTACTS, permission.WRITE_CONTACTS}) == false)
            lContactsEnabled = 0;
        if(hasPermission(new String[] {permission.READ_CALENDAR, permission.WRITE_CALENDAR}) == false)
            lCalendarEnabled = 0;
        if(lContactsEnabled == 0)
            m_cSpinnerContactAccounts.setEnabled(false);
        if(lCalendarEnabled == 0)
            m_cSpinnerCalendarAccounts.setEnabled(false);

        //Attach on click event to change ringtone
        if(App.isRingtoneSupported() == true)
        {
            // Placeholder text. loadRecord replaces it with the stored title when the category has
            // a ringtone row.
            m_clickableRingtone.setDescription(getString(R.string.ringtone_default));
            m_clickableRingtone.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onSelectRingtone();
                }
            });
        }

        // Keeps the mark-private action's label in step with the checkbox, because
        // onMarkPrivateConfirmed applies whatever state the box shows.
        m_cCheckBoxPrivate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateMarkPrivateClickable();
            }
        });
        m_clickableMarkPrivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMarkPrivate();
            }
        });

        m_clickableCalendarAlarm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 2 and 3 are the record-type values onAlarmSound switches on to choose which
                // alarm field to edit.
                onAlarmSound(2); //calendar
            }
        });
        m_clickableTaskAlarm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onAlarmSound(3); //tasks
            }
        });

        // Fonts and the card theme are applied after every view has been found and configured.
        updateAllFonts((LinearLayout) findViewById(R.id.LinearLayout01));
        updateCardTheme((LinearLayout) findViewById(R.id.LinearLayout01), m_iThemeID);
	}

    private static final int DIALOG_COLORPICKER = 1;

    @Override
    protected Dialog onCreateDialog(int id)
    {
       // The base activity gets the first chance at every ID. The color picker is built here only
       // when it returns null. Managed dialogs are created once per ID and reused by later
       // showDialog calls.
       Dialog dialog = super.onCreateDialog(id);

       if(dialog == null)
       {
          switch(id)
          {
             case(DIALOG_COLORPICKER):
                dialog = new ColorPickerDialog(getContext());
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ColorPickerDialog cDialog = (ColorPickerDialog)dialog;

                        // The color is applied only if the picker set m_bColorSet, so dismissing
                        // it without a choice leaves the current color and index alone.
                        if(cDialog.m_bColorSet == true)
                            updateColor(cDialog.m_iColor, cDialog.m_iColorIndex);
                    }
                });
                break;

             default:
                break;
          }
       }
       return(dialog);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
       // Nothing is reset per showing, so the reused color dialog keeps whatever state it had from
       // its last use.
       super.onPrepareDialog(id, dialog);
    }

    /**
     * The one place that stores color and index as a pair and repaints the button. Callers are the
     * color dialog, and updateUI with the loaded or restored values.
     */
    private void updateColor(int iColor, int iColorIndex)
    {
        m_iColor = iColor;
        m_iColorIndex = iColorIndex;
        Utility.changeButtonColor(m_cButtonColor, m_iColor);
    }

	@Override
	protected void onResume() {
		super.onResume();
		
		// -11 is set by onCreate on re-creation and by onSaveInstanceState, which Android also
		// calls when another screen such as the ringtone picker covers this one. Skipping
		// loadRecord keeps the returned ringtone choice and any edits made so far.
		if(m_iResultCode != -11) //did we bring this up based on pressing a button or rotating
			loadRecord();
		// Cleared after every resume, so a later resume with no saved state in between reloads the
		// row.
		m_iResultCode = -1; //reset for next call to this form
	}

	@Override
    protected void loadRecord() {
		Cursor cursor = null;
		int iColumn = 0;
		int iContactIndex = -1;
		int iCalendarIndex = -1;

		// Re-read on each load, so a preference change made elsewhere takes effect the next time
		// this screen resumes.
		m_bSyncCategoriesToAccounts = App.getPrefLong("syncCategoriesToAccounts", 0L) == 1 ? true : false;
		// Reads the stored row only for a positive ID with the database open. Otherwise the
		// new-record defaults in the else branch are used.
		if(m_lCategoryID > 0 && App.DB != null)
		{
			cursor = App.DB.getCategory(m_lCategoryID);
		    if(cursor != null)
		    {
				if(cursor.moveToFirst() == true)
				{
					// Columns are read by fixed position from the getCategory cursor, so its
					// column order must not change. The stored color string is converted to an
					// Android color int and also kept as the original for change detection.
					iColumn = 2; m_iColor = Categories.ColorToAndroid(cursor.getString(iColumn)); 
                    m_iColorOriginal = m_iColor;

                    iColumn = 1; m_sOriginalName = cursor.getString(iColumn);
                    m_cEditText.setText(m_sOriginalName);

                    // Only stored here and not shown directly. updateUI turns them into the sync
                    // checkbox states, and they choose the spinner selections below.
                    iColumn = 3; m_sAccountName = cursor.getString(iColumn);
                    iColumn = 4; m_sAccountType = cursor.getString(iColumn);
                    iColumn = 5; m_iSpecialCode = cursor.getInt(iColumn);
                    iColumn = 9; m_lCalendarId = cursor.getLong(iColumn);
                    iColumn = 6; m_iColorIndex = cursor.getInt(iColumn);

                    // Each flag column checks its box only when it holds exactly 1. The order of
                    // these reads does not matter because each one sets its own value.
                    iColumn = 10; m_cCheckBoxContactCategory.setChecked(cursor.getInt(iColumn) == 1);
                    iColumn = 11; m_cCheckBoxCalendarCategory.setChecked(cursor.getInt(iColumn) == 1);
                    iColumn = 12; m_cCheckBoxTaskCategory.setChecked(cursor.getInt(iColumn) == 1);
                    iColumn = 13; m_cCheckBoxMemoCategory.setChecked(cursor.getInt(iColumn) == 1);
                    iColumn = 16; m_cCheckBoxJournalCategory.setChecked(cursor.getInt(iColumn) == 1);
                    iColumn = 14; m_cCheckBoxExpenseCategory.setChecked(cursor.getInt(iColumn) == 1);
                    iColumn = 17; m_cCheckBoxPrivate.setChecked(cursor.getInt(iColumn) == 1);

                    // Special codes 90 and 100 hide the account, private and mark-private
                    // controls. Their values are still written back by saveRecord.
                    if(m_iSpecialCode == 90 ||
                       m_iSpecialCode == 100)
                    {
                        findViewById(R.id.LinearLayoutConduits).setVisibility(View.GONE);
                        m_cCheckBoxPrivate.setVisibility(View.GONE);
                        m_clickableMarkPrivate.setVisibility(View.GONE);
                    }

                    //Check the account name and type to see which item should be selected in the contacts
                    iContactIndex = getContactAccountIndex(m_sAccountName, m_sAccountType);
                    if(iContactIndex < 0) //if no contact account was set, set the index to the default
                        iContactIndex = getDefaultContactIndex();
                    if(iContactIndex >= 0)
                        m_cSpinnerContactAccounts.setSelection(iContactIndex);

                    //Check the calendar ID to see which item should be selected in the calendar spinner
                    iCalendarIndex = getCalendarAccountIndex(m_lCalendarId);
                    if(iCalendarIndex < 0) //if no calendar account was set, set the index to the default
                        iCalendarIndex = getDefaultCalendarIndex();
                    if(iCalendarIndex >= 0)
                        m_cSpinnerCalendarAccounts.setSelection(iCalendarIndex);

                    //Load ringtone/ringtone picker data if supported
                    if(App.isRingtoneSupported() == true)
                    {
                        // A category ringtone ID above 0 is looked up in the ringtone table, with
                        // the URI in column 1 and the title in column 6. An empty URI leaves the
                        // default ringtone and description in place.
                        iColumn = 15; m_lRingtoneID = cursor.getLong(iColumn);
                        if(m_lRingtoneID > 0)
                        {
                            Cursor cursorRingtone = App.DB.getRingtone(m_lRingtoneID);
                            if(cursorRingtone != null)
                            {
                                if(cursorRingtone.moveToFirst() == true)
                                {
                                    String sURI = null;
                                    String sTitle = null;

                                    iColumn = 1; sURI = cursorRingtone.getString(iColumn);
                                    iColumn = 6; sTitle = cursorRingtone.getString(iColumn);

                                    //If we have a URI set it
                                    if(sURI != null && sURI.length() > 0)
                                    {
                                        m_uriRingtone = Uri.parse(sURI);
                                        // Kept alongside m_uriRingtone as the value first loaded
                                        // for this record.
                                        m_uriRingtoneOriginal = m_uriRingtone;

                                        m_clickableRingtone.setDescription(sTitle);
                                    }
                                }
                                cursorRingtone.close();
                            }
                        }
                    }

                    String sAlarm = null;
                    // Stored alarm text is parsed into a URI. Empty text, or a URI that
                    // isAlarmValid rejects, becomes null, and the description then shows whatever
                    // getAlarmTitle returns for null.
                    iColumn = 19; sAlarm = cursor.getString(iColumn);
                    if(sAlarm != null && sAlarm.length() > 0)
                        m_uriCalendarAlarm = Uri.parse(sAlarm);
                    else
                        m_uriCalendarAlarm = null;
                    if(isAlarmValid(m_uriCalendarAlarm) == false)
                        m_uriCalendarAlarm = null;
                    m_sCalendarAlarmTitle = getAlarmTitle(m_uriCalendarAlarm);
                    m_clickableCalendarAlarm.setDescription(m_sCalendarAlarmTitle);

                    // Same handling for the task alarm, read from column 20 instead of 19.
                    iColumn = 20; sAlarm = cursor.getString(iColumn);
                    if(sAlarm != null && sAlarm.length() > 0)
                        m_uriTaskAlarm = Uri.parse(sAlarm);
                    else
                        m_uriTaskAlarm = null;
                    if(isAlarmValid(m_uriTaskAlarm) == false)
                        m_uriTaskAlarm = null;
                    m_sTaskAlarmTitle = getAlarmTitle(m_uriTaskAlarm);
                    m_clickableTaskAlarm.setDescription(m_sTaskAlarmTitle);
                }
				// Closed whether or not a row was found. When no row exists, the controls keep
				// what they already showed.
				cursor.close();
			}
		}
		else	
		{
			// New category: empty name, a random color taken from the palette by index so color
			// and index agree, every record-type flag on, default accounts and no alarm sounds.
			// The private checkbox is left as it is.
			m_cEditText.setText("");
            m_iColorIndex = Categories.getRandomColorIndex();
            m_iColor = Categories.getColorByIndex(m_iColorIndex);

            m_cCheckBoxContactCategory.setChecked(true);
            m_cCheckBoxCalendarCategory.setChecked(true);
            m_cCheckBoxTaskCategory.setChecked(true);
            m_cCheckBoxMemoCategory.setChecked(true);
            m_cCheckBoxJournalCategory.setChecked(true);
            m_cCheckBoxExpenseCategory.setChecked(true);

            //Check the account name and type to see which item should be selected in the contacts
            iContactIndex = getDefaultContactIndex();
            if(iContactIndex >= 0)
                m_cSpinnerContactAccounts.setSelection(iContactIndex);
            //Check the calendar account
            iCalendarIndex = getDefaultCalendarIndex();
            if(iCalendarIndex >= 0)
                m_cSpinnerCalendarAccounts.setSelection(iCalendarIndex);

            m_uriCalendarAlarm = null;
            m_sCalendarAlarmTitle = getAlarmTitle(m_uriCalendarAlarm);
            m_clickableCalendarAlarm.setDescription(m_sCalendarAlarmTitle);

            m_uriTaskAlarm = null;
            m_sTaskAlarmTitle = getAlarmTitle(m_uriTaskAlarm);
            m_clickableTaskAlarm.setDescription(m_sTaskAlarmTitle);
		}

        // updateUI must run after the fields above are set. It applies the color, locks controls
        // for special codes and derives the sync checkboxes from the account values just loaded.
        updateUI();

        if(m_lCategoryID > 0)
            Log.d(TAG, "loadRecord() " + m_cEditText.getText());
        else
            Log.d(TAG, "loadRecord() [new record]");
	}

	@Override
	public boolean saveRecord()
	{
		// Current time in milliseconds, written as the category's modifiedHH.
		long lMilliSeconds = Calendar.getInstance().getTime().getTime();
		
		// Without a database nothing is saved and false is returned. Every other path returns
		// true, including an empty name.
		if(App.DB == null)
			return false;
		
		String sCategory = m_cEditText.getText().toString();
		// Surrounding spaces are trimmed before lookup and storage, so "  Work " is saved as
		// "Work".
		if(sCategory != null && sCategory.equals("") == false)
		{
            sCategory = sCategory.trim();

			long lCategoryID = App.DB.getCategoryId(sCategory);
			// Writes only if no category has this name (ID 0) or the match is this category. For
			// an existing category, a name held by another category has already been sent to the
			// merge prompt by onSave.
			if(lCategoryID == 0 || lCategoryID == m_lCategoryID)
			{
				ContentValues cvUpdate = new ContentValues();
				cvUpdate.put("clxcategory", sCategory);
                // Special code 90 is saved with an empty color string, whatever the color button
                // holds.
                if(m_iSpecialCode == 90)
                    cvUpdate.put("color", ""); //special category, don't set color
                else
                    cvUpdate.put("color", Categories.AndroidToColor(m_iColor));
		    	cvUpdate.put("modifiedHH", lMilliSeconds);
		    	cvUpdate.put("colorIndex", m_iColorIndex);
		    	// The flags go in as booleans, and loadRecord reads them back expecting 1 for
		    	// checked.
		    	cvUpdate.put("isContact", m_cCheckBoxContactCategory.isChecked());
		    	cvUpdate.put("isCalendar", m_cCheckBoxCalendarCategory.isChecked());
		    	cvUpdate.put("isTask", m_cCheckBoxTaskCategory.isChecked());
		    	cvUpdate.put("isMemo", m_cCheckBoxMemoCategory.isChecked());
		    	cvUpdate.put("isExpense", m_cCheckBoxExpenseCategory.isChecked());
		    	cvUpdate.put("isHistory", m_cCheckBoxJournalCategory.isChecked());
                cvUpdate.put("private", m_cCheckBoxPrivate.isChecked());

                //Get this account info associated with this category
                long lSpinnerID = -1;
                int iSpinnerIndex = -1;
                try
                {
                    // Example: the default contact account resolves to index 2 and the user leaves
                    // the spinner on 2. lSpinnerID becomes -1 and empty account fields are stored.
                    // The next loadRecord finds no match for the empty pair and falls back to
                    // whatever default is set then.
                    lSpinnerID = m_cSpinnerContactAccounts.getSelectedItemLong();
                    if(lSpinnerID >= 0)
                    {
                        //If we selected the default value then set lSpinnerID to -1
                        if(lSpinnerID == getDefaultContactIndex())
                            lSpinnerID = -1;

                        if(lSpinnerID >= 0)
                        {
                            iSpinnerIndex = (int)lSpinnerID;
                            // The cast is safe for these values because each option value was
                            // added as an int list position.
                            cvUpdate.put("accountName", m_cContactAccounts.get(iSpinnerIndex).m_sAccountName);
                            cvUpdate.put("accountType", m_cContactAccounts.get(iSpinnerIndex).m_sAccountType);
                        }
                        else
                        {
                            cvUpdate.put("accountName", ""); //set to empty if the record isn't synchronized with an account
                            cvUpdate.put("accountType", ""); //set to empty if the record isn't synchronized with an account
                        }
                    }
                }
                catch(Exception ex)
                {
                    Log.e(TAG, "saveRecord() contacts", ex);
                }

                try
                {
                    lSpinnerID = m_cSpinnerCalendarAccounts.getSelectedItemLong();
                    // Calendar equivalent: choosing the default calendar stores 0, so the category
                    // follows the calendarId preference when loaded.
                    if(lSpinnerID >= 0)
                    {
                        //If we selected the default value then set lSpinnerID to -1
                        if(lSpinnerID == getDefaultCalendarIndex())
                            lSpinnerID = -1;

                        if(lSpinnerID >= 0)
                        {
                            iSpinnerIndex = (int)lSpinnerID;
                            cvUpdate.put("accountCalendarId", m_cCalendarAccounts.get(iSpinnerIndex).m_lID);
                        }
                        else
                        {
                            cvUpdate.put("accountCalendarId", 0); //set to 0 if the record isn't synchronized with an account
                        }
                    }
                }
                catch(Exception ex)
                {
                    Log.e(TAG, "saveRecord() calendar", ex);
                }

                //Update or create ringtone for this category
                boolean bUpdateContacts = false;
                Uri uriDefault = Settings.System.DEFAULT_RINGTONE_URI;
                if(App.isRingtoneSupported() == true)
                {
                    ContentValues cvRingtone = new ContentValues();

                    //If the ringtone changed add a record to the ringtone table
                    if(m_uriRingtone != null && m_uriRingtone.compareTo(uriDefault) != 0)
                    {
                        cvRingtone.put("id", m_uriRingtone.toString());
                        cvRingtone.put("title", m_clickableRingtone.getDescription());
                        cvRingtone.put("category", cvUpdate.getAsString("clxcategory"));
                    }

                    // No row and a custom URI: add a row and store its ID. Row and default URI:
                    // delete the row and store 0. Row and any other URI: update the row, even if
                    // unchanged. No row and the default URI: nothing.
                    if(m_lRingtoneID == 0 && m_uriRingtone != null && m_uriRingtone.compareTo(uriDefault) != 0)
                    {
                        //We didn't have a previous ringtone, but set a ringtone, so add it now
                        m_lRingtoneID = App.DB.addRingtone(cvRingtone);
                        cvUpdate.put("ringtoneID", m_lRingtoneID);
                        bUpdateContacts = true;
                    }
                    else if(m_lRingtoneID != 0)
                    {
                        if(m_uriRingtone != null && m_uriRingtone.compareTo(uriDefault) == 0)
                        {
                            //We had a previous ringtone, but now set default, so delete it
                            App.DB.deleteRingtone(m_lRingtoneID);
                            cvUpdate.put("ringtoneID", 0);
                        }
                        else
                        {
                            //We had a previous ringtone which changed, so update it
                            App.DB.updateRingtone(m_lRingtoneID, cvRingtone);
                        }
                        bUpdateContacts = true;
                    }
                }

                //Update the alarm information
                if(m_uriCalendarAlarm != null)
                {
                    if(m_uriCalendarAlarm.compareTo(uriDefault) == 0 ||
                       m_uriCalendarAlarm.compareTo(Settings.System.DEFAULT_NOTIFICATION_URI) == 0)
                    {
                        m_uriCalendarAlarm = null;
                    }
                    cvUpdate.put("eventAlarmID", m_uriCalendarAlarm != null ? m_uriCalendarAlarm.toString() : null);
                }
                if(m_uriTaskAlarm != null)
                {
                    if(m_uriTaskAlarm.compareTo(uriDefault) == 0 ||
                       m_uriTaskAlarm.compareTo(Settings.System.DEFAULT_NOTIFICATION_URI) == 0)
                    {
                        m_uriTaskAlarm = null;
                    }
                    cvUpdate.put("taskAlarmID", m_uriTaskAlarm != null ? m_uriTaskAlarm.toString() : null);
                }

				// Written by ID only after every column has been gathered, so the later steps work
				// on the updated row.
				App.DB.updateCategory(m_lCategoryID, cvUpdate);

                //Update the last modified date for contacts that have the default ringtone and are in this category
                if(App.isRingtoneSupported() == true && bUpdateContacts == true)
                {
                    String   sWhere = null;
                    String[] sWhereArray = null;
                    if(m_iSpecialCode == 100)
                    {
                        sWhere = "(clxcategory=? OR clxcategory ISNULL) AND ringtoneID=?";
                        sWhereArray = new String[] {"", "0"};
                    }
                    else if(m_iSpecialCode == 90)
                    {
                        sWhere = "ringtoneID=?";
                        sWhereArray = new String[] {"0"};
                    }
                    else if(sCategory != null && sCategory.length() > 0)
                    {
                        sWhere = "multiCategory LIKE ? AND ringtoneID=?";
                        sWhereArray = new String[] {"%;" + sCategory + ";%", "0"};
                    }

                    if(sWhere != null)
                    {
                        ContentValues cvTimeUpdate = new ContentValues();
                        cvTimeUpdate.put("modifiedHH", System.currentTimeMillis());
                        cvTimeUpdate.put("modifiedForAndroid", System.currentTimeMillis());
                        long lRecords = App.DB.updateContact(sWhere, sWhereArray, cvTimeUpdate);
                        Log.d(TAG, "Ringtone modified for category, updating all associated contact modified times (" + lRecords + " records)");
                    }
                }

				// These follow-up changes apply only to an existing category. A change of case
				// only, such as "work" to "Work", does not trigger updateCategoryNames.
				if(m_lCategoryID != 0)
				{
				    if(m_iColorOriginal != m_iColor)
				        App.DB.updateCategoryForInternalEvents(m_lCategoryID);
				    if(m_sOriginalName != null)
				    {
				        if(m_sOriginalName.equalsIgnoreCase(sCategory) == false)
				            App.DB.updateCategoryNames(m_sOriginalName, sCategory);
				    }
				}

				//See if we should update all the categories so they are sync'd to the correct accounts
                if(m_bSyncCategoriesToAccounts == true && m_iSpecialCode == 90)
                {
                    //The edited category is special category 90, so apply its account settings to all categories
                    if(m_cCheckBoxSyncToAndroidContacts.isChecked() == true)
                        checkAllCategories(1, true);
                    else if(m_bOriginalSyncToAndroidContacts == true && m_cCheckBoxSyncToAndroidContacts.isChecked() == false)
                        checkAllCategories(1, false);
                    if(m_cCheckBoxSyncToAndroidCalendar.isChecked() == true)
                        checkAllCategories(2, true);
                    else if(m_bOriginalSyncToAndroidCalendar == true && m_cCheckBoxSyncToAndroidCalendar.isChecked() == false)
                        checkAllCategories(2, false);
                }
                else if(m_bSyncCategoriesToAccounts == true && m_iSpecialCode != 90)
                {
                    //Syncing was disabled on this category, so clear the account settings of special category 90
                    if(m_bOriginalSyncToAndroidContacts == true && m_cCheckBoxSyncToAndroidContacts.isChecked() == false)
                        updateSpecialCategory(90, 1, false);
                    if(m_bOriginalSyncToAndroidCalendar == true && m_cCheckBoxSyncToAndroidCalendar.isChecked() == false)
                        updateSpecialCategory(90, 2, false);
                }
			}
		}

        //Recache the category data
        App.DB.refreshCategoryMap();
        ContactsSync.createAllContactGroups(getContext());

		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.item_memu, menu);
	    
	    // Delete is hidden for a new category and for special codes 90 and 100.
	    if(m_lCategoryID == 0 ||
           m_iSpecialCode == 90 ||
           m_iSpecialCode == 100)
    		menu.findItem(R.id.item_menu_delete).setVisible(false);
	    
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The base handler runs first, and every branch here returns false. Save only calls
		// finish(), and cancel goes through onCancel.
		super.onOptionsItemSelected(item);
		
	    // Handle item selection
	    switch (item.getItemId())
	    {	    	    	
	        case R.id.item_menu_save:
	        	finish();
	        	return false;

	        case R.id.item_menu_changetheme:
                onChangeTheme();
	        	return false;

	        case R.id.item_menu_delete:
	        	// Deletes only a stored category, then closes the screen either way.
	        	if(m_lCategoryID != 0 && App.DB != null)
	        		App.DB.deleteCategory(m_lCategoryID);
	        	finish();
	        	return false;
	        
	        case R.id.item_menu_cancel:
                onCancel();
	        	return false;
	        	
	        default:
	            return false;
	    }
	}

    /**
     * Checks or unchecks all categories so that they sync to the account currently configured
     * @param iRecordType numeric identifying the type of record (1 = contacts, 2 = calendar)
     * @param bChecked true to check the checkboxes, false to uncheck them
     */
    private void checkAllCategories(int iRecordType, boolean bChecked)
    {
        //Move all the categories over at once
        ContentValues cvUpdate = null;
        Cursor cursorCategory = null;

        // Checking copies this category's stored account fields, not the spinner choice, to every
        // category, because the update below has no where clause.
        if(bChecked == true)
        {
            //Set all categories to the current account
            cvUpdate = new ContentValues();
            if(iRecordType == 1)
            {
                cvUpdate.put("accountName", m_sAccountName);
                cvUpdate.put("accountType", m_sAccountType);
            }
            else if(iRecordType == 2)
                cvUpdate.put("accountCalendarId", m_lCalendarId);
        }
        else
        {
            String sWhere = null;
            String[] sWhereArray = null;

            //If we unchecked All then uncheck all the others
            if(iRecordType == 1)
            {
                // Counts categories, other than code 90, that still have an account set for this
                // record type: a non-empty type with a name for contacts, or a calendar ID other
                // than 0.
                sWhere      = "accountType!=? AND accountName NOT NULL AND specialCode!=?";
                sWhereArray = new String[] {"", Integer.toString(90)};
            }
            else if(iRecordType == 2)
            {
                sWhere      = "accountCalendarId!=? AND specialCode!=?";
                sWhereArray = new String[] {"0", Integer.toString(90)};
            }

            //Get a list of all the categories that have non-matching account fields
            if(App.DB != null)
                cursorCategory = App.DB.getCategoryCursor(sWhere, sWhereArray);
            int iNonMatches = 0;
            if(cursorCategory != null)
            {
                iNonMatches = cursorCategory.getCount();

                cursorCategory.close();
                cursorCategory = null;
            }

            //Get a list of all the categories
            int iAllCategories = 0;
            // Second count, taken from getCategoryCursor(0, null, false), which the clear step is
            // compared against.
            if(App.DB != null)
                cursorCategory = App.DB.getCategoryCursor(0, null, false);
            if(cursorCategory != null)
            {
                iAllCategories = cursorCategory.getCount();
                cursorCategory.close();
            }

            // Example: with 6 categories in both counts, every category has its account fields
            // cleared. With 6 against 5 nothing changes, because cvUpdate stays null.
            if(iAllCategories == iNonMatches) //all categories have non-matching account IDs
            {
                //If all the categories aren't linked to the account group we are
                //deselecting then uncheck all of them
                cvUpdate = new ContentValues();
                if(iRecordType == 1)
                {
                    cvUpdate.put("accountName", "");
                    cvUpdate.put("accountType", "");
                }
                else if(iRecordType == 2)
                    cvUpdate.put("accountCalendarId", 0);
            }
        }

        // A null cvUpdate, from a partial match or a record type other than 1 or 2, means no
        // write.
        if(cvUpdate != null)
        {
            if(App.DB != null)
                App.DB.update(Categories.CONTENT_URI, cvUpdate, null, null);
        }
    }

    /**
     * Updates the account settings of all categories that have the given special code
     * @param iSpecialCode numeric identifying the type of category
     * @param iRecordType numeric identifying the type of record (1 = contacts, 2 = calendar)
     * @param bChecked true to set the current account, false to clear it
     */
    protected void updateSpecialCategory(int iSpecialCode, int iRecordType, boolean bChecked)
    {
        // Builds the account columns for one record type, then limits the update to rows with the
        // given special code. A record type other than 1 or 2 leaves cvUpdate empty.
        ContentValues cvUpdate = new ContentValues();

        if(iRecordType == 1)
        {
            if(bChecked == true)
            {
                cvUpdate.put("accountName", m_sAccountName);
                cvUpdate.put("accountType", m_sAccountType);
            }
            else
            {
                cvUpdate.put("accountName", "");
                cvUpdate.put("accountType", "");
            }
        }
        else if(iRecordType == 2)
        {
            if(bChecked == true)
                cvUpdate.put("accountCalendarId", m_lCalendarId);
            else
                cvUpdate.put("accountCalendarId", 0);
        }

        //Update all categories that have this special code
        String   sWhere = "specialCode=?";
        String[] sWhereArray = new String[] {Integer.toString(iSpecialCode)};
        if(App.DB != null)
            App.DB.update(Categories.CONTENT_URI, cvUpdate, sWhere, sWhereArray);
    }

	@Override
    protected void onRestoreInstanceState(Bundle outState){
        super.onRestoreInstanceState(outState);

        // Restores the fields that onSaveInstanceState stored. updateUI then re-derives the sync
        // checkboxes and their original states from the restored account values.
        if(outState != null)
        {
        	m_lCategoryID       = outState.getLong("m_lCategoryID");
        	m_lCalendarId       = outState.getLong("m_lCalendarId");
            m_iColor            = outState.getInt("m_iColor");
            m_iColorIndex       = outState.getInt("m_iColorIndex");
            m_iSpecialCode      = outState.getInt("m_iSpecialCode");
            m_sOriginalName     = outState.getString("m_sOriginalName");
            m_sAccountName      = outState.getString("m_sAccountName");
            m_sAccountType      = outState.getString("m_sAccountType");
            m_bSyncCategoriesToAccounts = outState.getBoolean("m_bSyncCategoriesToAccounts");

        	updateUI();
        }
    }
	
	@Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);

        // Set before the bundle is filled, so the next onResume keeps the values on screen instead
        // of reloading the row.
        m_iResultCode = -11; //if orientation changes we don't need to reload the data
        if(outState != null)
        {
			outState.putLong("m_lCategoryID",         m_lCategoryID);
			outState.putLong("m_lCalendarId",         m_lCalendarId);
			outState.putInt("m_iColor",               m_iColor);
			outState.putInt("m_iColorIndex",          m_iColorIndex);
			outState.putInt("m_iSpecialCode",         m_iSpecialCode);
            outState.putString("m_sOriginalName",     m_sOriginalName);
            outState.putString("m_sAccountName",      m_sAccountName);
            outState.putString("m_sAccountType",      m_sAccountType);
            outState.putBoolean("m_bSyncCategoriesToAccounts", m_bSyncCategoriesToAccounts);
        }
    }

    /**
     * Applies state held in fields to the views. loadRecord and onRestoreInstanceState both call
     * it after setting those fields.
     */
    protected void updateUI()
    {
        //Set whatever color/color-index we are storing in member variables
        updateColor(m_iColor, m_iColorIndex);

        // Any special code locks the name field. The color button stays only for code 100, and the
        // color label is hidden only if the current layout has one.
        if(m_iSpecialCode > 0)
        {
            m_cEditText.setEnabled(false);
            if(m_iSpecialCode != 100)
                m_cButtonColor.setVisibility(View.GONE);
            if(findViewById(R.id.TextViewColor) != null)
                findViewById(R.id.TextViewColor).setVisibility(View.GONE);
            m_cEditText.setFocusable(false);
            m_cEditText.setFocusableInTouchMode(false);
        }

        //Check the checkbox if the category is configured to sync with the device
        if(m_bSyncCategoriesToAccounts == true)
        {
            m_cCheckBoxSyncToAndroidContacts.setVisibility(View.VISIBLE);
            m_cCheckBoxSyncToAndroidCalendar.setVisibility(View.VISIBLE);

            if(m_sAccountType != null && m_sAccountType.length() > 0)
                m_cCheckBoxSyncToAndroidContacts.setChecked(true);
            else
                m_cCheckBoxSyncToAndroidContacts.setChecked(false);
            m_bOriginalSyncToAndroidContacts = m_cCheckBoxSyncToAndroidContacts.isChecked();
            if(m_lCalendarId != 0)
                m_cCheckBoxSyncToAndroidCalendar.setChecked(true);
            else
                m_cCheckBoxSyncToAndroidCalendar.setChecked(false);
            m_bOriginalSyncToAndroidCalendar = m_cCheckBoxSyncToAndroidCalendar.isChecked();
        }
        else
        {
            m_cCheckBoxSyncToAndroidContacts.setVisibility(View.GONE);
            m_cCheckBoxSyncToAndroidCalendar.setVisibility(View.GONE);
        }

        // The mark-private label follows the private checkbox, which may have just been set by
        // loadRecord.
        updateMarkPrivateClickable();
    }

    /**
     * Get a list of the android contact/calendar accounts
     */
    protected void getAccounts()
    {
        // The phone account check runs before the contact accounts are listed.
        ContactsSync.checkForPhoneAccount(getContext());
        m_cContactAccounts = ContactsSync.getContactAccounts(getContext(), true);
        m_cCalendarAccounts = CalendarSync.getCalendarAccounts(getContext(), false);

        // A null result becomes an empty list so the do-not-synchronize entry can still be
        // inserted at index 0.
        if(m_cContactAccounts == null)
            m_cContactAccounts = new ArrayList<AndroidAccount>();
        if(m_cCalendarAccounts == null)
            m_cCalendarAccounts = new ArrayList<AndroidAccount>();

        //Add a "don't synchronize" entry at the top of each list
        m_cContactAccounts.add(0, new AndroidAccount(-1, getString(R.string.do_not_synchronize), "-", "-", 1));

        m_cCalendarAccounts.add(0, new AndroidAccount(-1, getString(R.string.do_not_synchronize), "-", "-", 2));
    }

    /**
     * Get the array index of the contact account based on the account name/type pair
     * @param sAccountName string name of the account
     * @param sAccountType string type of the account, such as "com.google"
     * @return integer index in the m_cContactAccounts array
     */
    protected int getContactAccountIndex(String sAccountName, String sAccountType)
    {
        // Name and type must both match, ignoring case, and the first match wins. A null argument
        // never matches because equalsIgnoreCase returns false for null.
        if(m_cContactAccounts != null)
        {
            int iAccounts = m_cContactAccounts.size();
            int iAccount = 0;

            for(iAccount = 0; iAccount < iAccounts; iAccount++)
            {
                AndroidAccount androidAccount = m_cContactAccounts.get(iAccount);
                if(androidAccount.m_sAccountName.equalsIgnoreCase(sAccountName) &&
                   androidAccount.m_sAccountType.equalsIgnoreCase(sAccountType))
                {
                    return iAccount;
                }
            }
        }

        return -1;
    }

    /**
     * Get the array index of the calendar account based on the account ID
     * @param lCalendarID long ID of the calendar
     * @return integer index in the m_cCalendarAccounts array
     */
    protected int getCalendarAccountIndex(long lCalendarID)
    {
        // Linear search by calendar ID. The do-not-synchronize entry has ID -1, so an argument of
        // -1 selects index 0.
        if(m_cCalendarAccounts != null)
        {
            int iAccounts = m_cCalendarAccounts.size();
            int iAccount = 0;

            for(iAccount = 0; iAccount < iAccounts; iAccount++)
            {
                AndroidAccount androidAccount = m_cCalendarAccounts.get(iAccount);
                if(androidAccount.m_lID == lCalendarID)
                    return iAccount;
            }
        }

        return -1;
    }

    /**
     * Gets the default contact index (if a default exists)
     * @return integer index to the default contact account, or -1 if there is none
     */
    protected int getDefaultContactIndex()
    {
        int iContactIndex = -1;

        //The default is stored as "type;name"
        String sDefault = App.getPrefStr("accountContactDefault", null);
        // Example: "com.google;Work" splits into type "com.google" and name "Work", which are
        // passed as name then type. A value that does not split into exactly two parts gives -1.
        if(sDefault != null && sDefault.length() > 0)
        {
            String sParts[] = sDefault.split(";");
            if(sParts != null && sParts.length == 2)
                iContactIndex = getContactAccountIndex(sParts[1], sParts[0]);
        }

        return iContactIndex;
    }

    /**
     * Gets the default calendar index (if a default exists)
     * @return integer index to the default calendar, or -1 if there is none
     */
    protected int getDefaultCalendarIndex()
    {
        int iCalendarIndex = -1;

        //Check the calendar account
        long lCalendarId = App.getPrefLong("calendarId", -1L);
        // An unset preference defaults to -1, and any negative value means there is no default, so
        // -1 is returned without a search.
        if(lCalendarId >= 0)
            iCalendarIndex = getCalendarAccountIndex(lCalendarId);

        return iCalendarIndex;
    }
    
    /**
     * Displays the ringtone picker dialog to change the ringtone
     */
    protected void onSelectRingtone()
    {
        // Asks the system ringtone picker for phone ringtones and marks the current choice as
        // preselected. The result comes back through onActivityResult.
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE); //Set the ringtone type we want to pick

        //Pass in the previously selected ringtone
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) m_uriRingtone);

        startActivityForResult(intent, ACTIVITY_GETRINGTONE);        
    }
    
    /**
     * Received ringtone from list of ringtones
     * @param data result intent of the ringtone picker
     */
    protected void onRingtoneReceived(Intent data)
    {
		try
		{
	    	String sRingtone = null;

	    	// With null data nothing changes. Any failure while reading the extra or looking up
	    	// the title is logged and leaves the description as it was.
	    	if(data != null)
	    	{
	            Log.logIntent(data, "CategoryEditActivity.onRingtoneReceived()");
	    		
	    		Uri uri = (Uri)data.getExtras().get(RingtoneManager.EXTRA_RINGTONE_PICKED_URI); 
	    		m_uriRingtone = uri;
	    		// The default URI is shown with the app's own "default" string. Any other URI
	    		// shows the title from RingtoneManager, and when no Ringtone is returned the field
	    		// keeps its old text though the URI has changed.
	    		if(m_uriRingtone.compareTo(Settings.System.DEFAULT_RINGTONE_URI) == 0)
	    		{
	    			sRingtone = getString(R.string.ringtone_default);
	    		}
	    		else
	    		{
	    			Ringtone ringtone = RingtoneManager.getRingtone(getContext(), uri);
	    			if(ringtone != null)
	    				sRingtone = ringtone.getTitle(getContext());
	    		}
	    	}
	    	
    		if(sRingtone != null)
    			m_clickableRingtone.setDescription(sRingtone);
		}
		catch(Exception ex)
		{
			Log.e(TAG, "onRingtoneReceived()", ex);
		}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	
        switch (requestCode)
        {
        // Only the ringtone request is handled, and resultCode is not checked. What happens
        // depends on whether the returned data is null.
        case ACTIVITY_GETRINGTONE:
        	onRingtoneReceived(data);
        	break;
        }
    }

    /**
     * The label says whether confirming will mark or unmark the records, following the private
     * checkbox.
     */
    protected void updateMarkPrivateClickable()
    {
        if(m_cCheckBoxPrivate.isChecked() == true)
            m_clickableMarkPrivate.setText(getString(R.string.mark_all_records_private));
        else
            m_clickableMarkPrivate.setText(getString(R.string.unmark_all_records_private));
    }

    @Override
    protected void onMarkPrivate()
    {
        // Asks for confirmation with a message that matches the checkbox state. Only Yes starts
        // onMarkPrivateConfirmed, and No just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.app_name);

        if(m_cCheckBoxPrivate.isChecked() == true)
            builder.setMessage(R.string.mark_all_private_confirmation);
        else
            builder.setMessage(R.string.unmark_all_private_confirmation);

        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                onMarkPrivateConfirmed();
            }
        });

        builder.setNegativeButton(R.string.No, null);

        builder.show();
    }

    protected void onMarkPrivateConfirmed()
    {
        // Both values are read on the UI thread before the worker starts, since views must not be
        // touched from another thread. The name is the text now typed, which may differ from the
        // saved name.
        final String sCategoryName = m_cEditText.getText().toString();
        final boolean bPrivate = m_cCheckBoxPrivate.isChecked();

        showGenericProgress(getString(R.string.updating_records), -1);

        Thread threadUpdate = new Thread()
        {
            @Override
            public void run()  {
                try
                {
                    Log.d(TAG, "onMarkPrivateConfirmed()");

                    ContentValues cvUpdate = new ContentValues();
                    // The five record tables share one LIKE pattern. For category "Work" it
                    // matches multiCategory values containing ";Work;" and sets private to 1 or 0.
                    Uri[] uriRecords = new Uri[] { ClxContacts.CONTENT_URI,
                            Events.CONTENT_URI,
                            Tasks.CONTENT_URI,
                            Memos.CONTENT_URI,
                            Expenses.CONTENT_URI };
                    String[] sWhereArray = new String[] {"%;" + sCategoryName + ";%"};
                    cvUpdate.put("private", (bPrivate == true) ? 1 : 0);

                    int i, iCount = uriRecords.length;
                    for(i=0; i<iCount; i++)
                    {
                        App.DB.update(uriRecords[i], cvUpdate, "multiCategory LIKE ?", sWhereArray);
                    }
                }
                catch(Exception ex)
                {
                    Log.e(TAG, "onMarkPrivateConfirmed()", ex);
                }
                // Placed after the try/catch, so it runs when an update fails as well as when all
                // succeed.
                dismissGenericProgress(); //always dismiss the progress dialog
            }
        };

        threadUpdate.start(); // spawn thread
    }

    /**
     * Gets the category name associated with the category ID
     * @param lCategoryID the unique category
     * @return the name of the category (example: "Vacations") or null if no category exists
     */
    protected String getCategoryName(long lCategoryID)
    {
        // Returns the name from column 1, the same column loadRecord reads. It returns null with
        // no database or no matching row.
        if(App.DB == null)
            return null;

        String sCategory = null;
        Cursor cursor = App.DB.getCategory(lCategoryID);
        if(cursor != null)
        {
            if(cursor.moveToFirst() == true)
                sCategory = cursor.getString(1);
            cursor.close();
        }
        return sCategory;
    }

    /**
     * Example: category 5 "Job" renamed to "Work", which is category 8. The prompt offers to merge
     * 8 into 5. When category 5 has no stored name, the message shows the source name twice.
     */
    protected void mergeCategoriesPrompt(final long lCategoryID, final long lCategoryIDMain)
    {
        if(App.DB == null)
            return;

        String sSource = getCategoryName(lCategoryID);
        String sMain = getCategoryName(lCategoryIDMain);
        if(sMain == null || sMain.length() == 0) //if the main category has no name use the source name
            sMain = sSource;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.app_name);
        builder.setMessage(Utility.getString(getString(R.string.merge_categories_prompt), sSource, sMain));
        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                mergeCategories(lCategoryID, lCategoryIDMain);
            }
        });

        builder.setNegativeButton(R.string.No, null);

        builder.show();
    }

    /**
     * Renames records from the source name to the main name and deletes the source. onSave then
     * runs the merge check again, and the normal save renames the main name to the typed one,
     * since they differ.
     */
    protected void mergeCategories(final long lCategoryID, final long lCategoryIDMain)
    {
        if(App.DB == null)
            return;

        //Get the category names
        String sSource = getCategoryName(lCategoryID);
        String sMain = getCategoryName(lCategoryIDMain);

        //Replace all instances of the source with the main category name
        App.DB.updateCategoryNames(sSource, sMain);

        //Delete the source category
        App.DB.deleteCategory(lCategoryID);

        //Continue saving the edited category
        onSave();
    }

    /**
     * Determines if the currently edited record will reuse an existing
     * category or create a new one
     * @return true if we are attempting to reuse the name of a category
     */
    protected boolean isCategoryMerge()
    {
        // Reports a merge only while editing a stored category whose trimmed new name belongs to a
        // different category. A new category with a taken name returns false.
        if(App.DB == null)
        {
            Log.d(TAG, "isCategoryMerge() failed, invalid DB");
            return false;
        }
        if(m_cEditText == null)
        {
            Log.d(TAG, "isCategoryMerge() failed, invalid edit control");
            return false;
        }

        String sCategory = m_cEditText.getText().toString();
        if(sCategory != null && sCategory.equals("") == false)
        {
            long lCategoryID = App.DB.getCategoryId(sCategory.trim());
            if(lCategoryID != 0 && lCategoryID != m_lCategoryID && m_lCategoryID != 0)
                return true;
        }

        return false;
    }

    /**
     * When the merge check passes, saving waits for the user's answer in the merge prompt.
     * Otherwise the base onSave runs directly.
     */
    @Override
    protected void onSave()
    {
        //Check to see if we are replacing the name of a category and if user wants to do the replacement
        if(isCategoryMerge() == true)
        {
            long lCategoryID = 0;
            String sCategory = m_cEditText.getText().toString();

            if(sCategory != null && sCategory.equals("") == false)
            {
                sCategory = sCategory.trim();
                // The trimmed name is looked up again to get the category that will be merged into
                // the edited one.
                lCategoryID = App.DB.getCategoryId(sCategory);
            }

            mergeCategoriesPrompt(lCategoryID, m_lCategoryID);
        }
        else
        {
            //Continue with existing functionality
            super.onSave();
        }
    }

    /**
     * Lets the user select the sound the records of this category should use for their alarm
     * @param iRecordType 2 for calendar, 3 for tasks
     */
    protected void onAlarmSound(final int iRecordType)
    {
        // The picker opens on the current sound for the chosen record type. Any value other than 2
        // or 3 opens it with null, and the callback then changes nothing.
        Uri uriCurrentPicker = null;
        switch(iRecordType)
        {
            case(2):
                uriCurrentPicker = m_uriCalendarAlarm;
                break;

            case(3):
                uriCurrentPicker = m_uriTaskAlarm;
                break;
        }

        showAlarmPicker(uriCurrentPicker, new ShowAlarmPickerCallback() {
            @Override
            public void onShowAlarmPicker(Uri uriAlarm) {
                // The picked URI, its title and the displayed description are stored together.
                // saveRecord later writes the URI, turning the default ringtone or notification
                // URI into null.
                String sTitle = getAlarmTitle(uriAlarm);
                switch(iRecordType)
                {
                    case(2):
                        m_uriCalendarAlarm = uriAlarm;
                        m_sCalendarAlarmTitle = sTitle;
                        m_clickableCalendarAlarm.setDescription(m_sCalendarAlarmTitle);
                        break;

                    case(3):
                        m_uriTaskAlarm = uriAlarm;
                        m_sTaskAlarmTitle = sTitle;
                        m_clickableTaskAlarm.setDescription(m_sTaskAlarmTitle);
                        break;
                }
            }
        });
    }

    @Override
    public long getAddDate()
    {
        // Always 0, because categories have no creation date.
        return 0; //Categories don't have creation date
    }

    /**
     * The card theme is tied to the same interface check that picks the layout in initializeView.
     */
    @Override
    protected boolean useCardTheme()
    {
        //Use the card theme on the v4+ interface
        return App.useInterfaceV4OrHigher(getContext());
    }
}
