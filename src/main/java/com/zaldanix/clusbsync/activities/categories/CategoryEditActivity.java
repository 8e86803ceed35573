/*
 * Screen for editing one category: its name, color, which kinds of record may use it, its private
 * flag, its contact and calendar accounts, a ringtone, and calendar and task alarm sounds.
 * onCreate takes the category id from the last segment of the intent's data URI, builds the
 * account lists and the view, and onResume then calls loadRecord, which fills the controls from
 * the category row or from defaults for a new category. On save, onSave first checks whether the
 * typed name already belongs to another category and offers a merge; otherwise saveRecord writes
 * the controls back and carries the changes to ringtone rows, contacts, renamed records and other
 * categories' accounts. m_iResultCode is the flag shared between onCreate, onSaveInstanceState and
 * onResume that decides whether the database is read again on resume.
 */
package com.zaldanix.clusbsync.activities.categories;

import android.app.Activity;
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

import com.zaldanix.clusbsync.AndroidAccount;
import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.BaseEditActivity;
import com.zaldanix.clusbsync.controls.SettingsCheckBox;
import com.zaldanix.clusbsync.controls.SettingsClickable;
import com.zaldanix.clusbsync.controls.SettingsSpinner;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.Expenses;
import com.zaldanix.clusbsync.database.Memos;
import com.zaldanix.clusbsync.database.Tasks;
import com.zaldanix.clusbsync.dialogs.ColorPickerDialog;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.sync.CalendarSync;
import com.zaldanix.clusbsync.sync.ContactsSync;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements TitleBarHelper.TitleBar so it can pass itself to TitleBarHelper.addTitleBar as the
 * title bar handler, next to the layout it fills.
 */
public class CategoryEditActivity extends BaseEditActivity implements TitleBarHelper.TitleBar
{
	private static final String TAG = "CategoryEditActivity";
	
	/**
	 * Id passed to showDialog by the color button and matched in onCreateDialog; any id the base
	 * class does not handle falls through to that switch.
	 */
	private static final int DIALOG_COLORPICKER = 1;
	
	/**
	 * Zero or less means a new category: loadRecord then uses defaults, and the delete menu item
	 * is hidden when it is exactly 0. Set from the intent URI in onCreate and from the saved
	 * bundle on restore.
	 */
	private long                   m_lCategoryID = 0;
	private EditText               m_cEditText = null;
	private Button                 m_cButtonColor = null;
	/**
	 * Android color int shown on the color button; saveRecord converts it with
	 * Categories.AndroidToColor unless the special code is 90.
	 */
	private int                    m_iColor = 0;
	private int                    m_iColorIndex = 0;
	/**
	 * Color as read from the database, compared with m_iColor in saveRecord to decide whether
	 * updateCategoryForInternalEvents runs. It stays 0 for a new category and is not put in the
	 * saved bundle.
	 */
	private int                    m_iColorOriginal = 0;
	/**
	 * Any value above 0 locks the name field in updateUI; the values 90 and 100 also change the
	 * options shown, the color written, the contacts touched when the ringtone changes, and how
	 * account sync spreads to other categories.
	 */
	private int                    m_iSpecialCode = 0;
	/**
	 * Name read from the database; on save a case-insensitive difference from the new name
	 * triggers updateCategoryNames, so "work" to "Work" does not.
	 */
	private String                 m_sOriginalName = null;
	private SettingsCheckBox       m_cCheckBoxSyncToAndroidContacts = null;
	private SettingsCheckBox       m_cCheckBoxSyncToAndroidCalendar = null;
	private SettingsCheckBox       m_cCheckBoxContactCategory = null;
	private SettingsCheckBox       m_cCheckBoxCalendarCategory = null;
	private SettingsCheckBox       m_cCheckBoxTaskCategory = null;
	private SettingsCheckBox       m_cCheckBoxMemoCategory = null;
	private SettingsCheckBox       m_cCheckBoxJournalCategory = null;
	private SettingsCheckBox       m_cCheckBoxExpenseCategory = null;
	private SettingsCheckBox       m_cCheckBoxPrivate = null;
	private SettingsSpinner        m_cSpinnerContactAccounts = null;
	private SettingsSpinner        m_cSpinnerCalendarAccounts = null;
	private SettingsClickable      m_clickableRingtone = null;
	private SettingsClickable      m_clickableMarkPrivate = null;
	/**
	 * Sync checkbox states captured by updateUI when the record is shown; saveRecord compares them
	 * with the current boxes to detect sync being turned off.
	 */
	private boolean                m_bOriginalSyncToAndroidContacts = false;
	private boolean                m_bOriginalSyncToAndroidCalendar = false;
	/**
	 * Account name, type and calendar id as read from the category row. They set the sync
	 * checkboxes in updateUI and are the values that checkAllCategories and updateSpecialCategory
	 * copy into other categories.
	 */
	private String                 m_sAccountName = null;
	private String                 m_sAccountType = null;
	private long                   m_lCalendarId = 0;
	/**
	 * True only when the "syncCategoriesToAccounts" preference equals 1; it shows the two sync
	 * checkboxes and enables the account changes to other categories at the end of saveRecord.
	 */
	private boolean                m_bSyncCategoriesToAccounts = false;
	
	/**
	 * Account lists whose positions are the spinner option values. getAccounts puts a "do not
	 * synchronize" entry at index 0, so neither list is ever empty once onCreate has run.
	 */
	protected ArrayList<AndroidAccount> m_cContactAccounts = null;
	protected ArrayList<AndroidAccount> m_cCalendarAccounts = null;
	
	/**
	 * Request code that ties the ringtone picker's result back to onRingtoneReceived in
	 * onActivityResult.
	 */
	private static final int ACTIVITY_GETRINGTONE = 14000;
	/**
	 * The system default ringtone URI stands for "no ringtone of the category's own": saveRecord
	 * writes a ringtone row only for any other URI.
	 */
	protected Uri                    m_uriRingtone = Settings.System.DEFAULT_RINGTONE_URI;
	protected Uri                    m_uriRingtoneOriginal = Settings.System.DEFAULT_RINGTONE_URI;
	/**
	 * Id of the ringtone row linked to this category, 0 when there is none; it decides whether
	 * saveRecord adds, updates or deletes that row.
	 */
	protected long                   m_lRingtoneID = 0;
	
	protected SettingsClickable m_clickableCalendarAlarm = null;
	protected SettingsClickable m_clickableTaskAlarm = null;

	/**
	 * A null URI means no specific alarm sound; the titles come from getAlarmTitle and are shown
	 * on the two alarm clickables.
	 */
	protected Uri               m_uriCalendarAlarm = null;
	protected Uri               m_uriTaskAlarm = null;
	protected String            m_sCalendarAlarmTitle = null;
	protected String            m_sTaskAlarmTitle = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Restored instance: skip reloading the record on resume
		if(savedInstanceState != null)
			m_iResultCode = RESULT_SAVED_INSTANCE;
		
		m_bUseSideMenu = false;
		Uri uriEvent = null;
		Intent sourceIntent = this.getIntent();
		
        if(sourceIntent != null)
        	uriEvent = sourceIntent.getData();
		
		// The last path segment must be a decimal id, for example a URI ending in "/42" gives 42;
		// Long.parseLong throws NumberFormatException on anything else.
		if(uriEvent != null)
			m_lCategoryID = Long.parseLong(uriEvent.getLastPathSegment());

        // Must run before initializeView, which fills the account spinners from the two lists this
        // builds.
        getAccounts();

		// Android requires window features to be requested before content is added, and
		// initializeView calls setContentView, so this order cannot be swapped.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		initializeView();
	}

	@Override
	protected void initializeView() 
	{
		super.initializeView();
		// Two layouts share the same view ids; the card interface preference chooses which one is
		// inflated.
		if(App.useInterfaceV4OrHigher(getContext()))
	        setContentView(R.layout.category_edit_newinterface);
		else
	        setContentView(R.layout.category_edit);

        m_iContextViewID = R.id.LinearLayoutTitle;
        m_iViewParentID = R.id.LinearLayout01;

        TitleBarHelper.addTitleBar(this, (LinearLayout) findViewById(R.id.LinearLayoutTitle), this, 20);
		
		m_cEditText = (EditText)findViewById(R.id.EditTextCategory);
		m_cButtonColor = (Button)findViewById(R.id.ButtonColor);
		m_cCheckBoxSyncToAndroidContacts = (SettingsCheckBox)findViewById(R.id.CheckBoxSyncToAndroidContacts);
		m_cCheckBoxSyncToAndroidCalendar = (SettingsCheckBox)findViewById(R.id.CheckBoxSyncToAndroidCalendar);
		m_cCheckBoxContactCategory = (SettingsCheckBox)findViewById(R.id.CheckBoxContactCategory);
		m_cCheckBoxCalendarCategory = (SettingsCheckBox)findViewById(R.id.CheckBoxCalendarCategory);
		m_cCheckBoxTaskCategory = (SettingsCheckBox)findViewById(R.id.CheckBoxTaskCategory);
		m_cCheckBoxMemoCategory = (SettingsCheckBox)findViewById(R.id.CheckBoxNotePadCategory);
		m_cCheckBoxJournalCategory = (SettingsCheckBox)findViewById(R.id.CheckBoxJournalCategory);
		m_cCheckBoxExpenseCategory = (SettingsCheckBox)findViewById(R.id.CheckBoxExpenseCategory);
		m_cSpinnerContactAccounts = (SettingsSpinner)findViewById(R.id.SpinnerContactAccount);
		m_cSpinnerCalendarAccounts = (SettingsSpinner)findViewById(R.id.SpinnerCalendarAccount);
		m_clickableRingtone = (SettingsClickable)findViewById(R.id.ClickableRingtone);
		m_cCheckBoxPrivate = (SettingsCheckBox)findViewById(R.id.CheckBoxPrivate);
		m_clickableMarkPrivate = (SettingsClickable)findViewById(R.id.ClickableMarkPrivate);
		m_clickableCalendarAlarm = (SettingsClickable)findViewById(R.id.ClickableCalendarAlarm);
		m_clickableTaskAlarm = (SettingsClickable)findViewById(R.id.ClickableTaskAlarm);

		// With ringtones unsupported both the row and its separator bar are hidden, and the click
		// listener below is never attached.
		if(App.isRingtoneSupported() == false)
		{
			m_clickableRingtone.setVisibility(View.GONE);
			findViewById(R.id.SettingsBarRingtone).setVisibility(View.GONE);
		}

		m_cButtonColor.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				showDialog(DIALOG_COLORPICKER);
			}
		});
		
		m_cCheckBoxSyncToAndroidContacts.setTextStyle(R.style.SettingsCheckTextSmall);
		m_cCheckBoxSyncToAndroidCalendar.setTextStyle(R.style.SettingsCheckTextSmall);

		if(App.useInterfaceV4OrHigher(getContext()) == false)
		{
			m_cCheckBoxContactCategory.setTextStyle(R.style.SettingsCheckTextSmall);
			m_cCheckBoxCalendarCategory.setTextStyle(R.style.SettingsCheckTextSmall);
			m_cCheckBoxTaskCategory.setTextStyle(R.style.SettingsCheckTextSmall);
			m_cCheckBoxMemoCategory.setTextStyle(R.style.SettingsCheckTextSmall);
			m_cCheckBoxJournalCategory.setTextStyle(R.style.SettingsCheckTextSmall);
			m_cCheckBoxExpenseCategory.setTextStyle(R.style.SettingsCheckTextSmall);
		}

		// Hidden checkboxes still take part in saving: a new category checks them, so isHistory
		// and isExpense are written as true even when the feature is off.
		if(App.getPrefLong(getContext(), "useDejaJournal") == 0)
		{
			m_cCheckBoxJournalCategory.setVisibility(View.GONE);
			findViewById(R.id.SettingsBarJournal).setVisibility(View.GONE);
		}
		
		if(App.getPrefLong(getContext(), "useDejaExpense") == 0)
		{
			m_cCheckBoxExpenseCategory.setVisibility(View.GONE);
			findViewById(R.id.SettingsBarExpense).setVisibility(View.GONE);
		}
		
		// Fill the Accounts
		if(m_cContactAccounts != null)
		{
			int iCount = m_cContactAccounts.size();
			for(int i = 0; i < iCount; i++)
			{
				AndroidAccount cAccount = m_cContactAccounts.get(i);
				m_cSpinnerContactAccounts.addOption(cAccount.m_sDisplayName, i);
			}// for(int i = 0; i < iCount; i++)
		}// if(m_cContactAccounts != null)

		if(m_cCalendarAccounts != null)
		{
			int iCount = m_cCalendarAccounts.size();
			for(int i = 0; i < iCount; i++)
			{
				AndroidAccount cAccount = m_cCalendarAccounts.get(i);
				m_cSpinnerCalendarAccounts.addOption(cAccount.m_sDisplayName, i);
			}// for(int i = 0; i < iCount; i++)
		}// if(m_cCalendarAccounts != null)
		
		// The preference defaults are 1 for contacts and 0 for calendar; either is forced to 0
		// when hasPermission reports false for its read and write pair, and a 0 disables the
		// matching account spinner below.
		long lSyncAndroidContactsToPC = App.getPrefLong("syncAndroidContactsToPC", 1);
		long lSyncAndroidCalendarToPC = App.getPrefLong("syncAndroidCalendarToPC", 0);

		String[] arsContactsPermissions = { "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS" };
		String[] arsCalendarPermissions = { "android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR" };
		
		if(hasPermission(arsContactsPermissions) == false)
			lSyncAndroidContactsToPC = 0;

		if(hasPermission(arsCalendarPermissions) == false)
			lSyncAndroidCalendarToPC = 0;

		// Disable the drop downs for Android contacts or calendar
		// if the user isn't sync'ing with Android
		if(lSyncAndroidContactsToPC == 0)
			m_cSpinnerContactAccounts.setEnabled(false);

		if(lSyncAndroidCalendarToPC == 0)
			m_cSpinnerCalendarAccounts.setEnabled(false);

		if(App.isRingtoneSupported())
		{
			m_clickableRingtone.setDescription(getString(R.string.ringtone_default));
			m_clickableRingtone.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					onSelectRingtone();
				}// onClick(View v)
			});// m_clickableRingtone.setOnClickListener
		}

		// Changing the checkbox only relabels the mark-private clickable; records in the category
		// change only after onMarkPrivate is confirmed.
		m_cCheckBoxPrivate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton cButton, boolean bChecked)
			{
				updateMarkPrivateClickable();
			} 
		});
		
		m_clickableMarkPrivate.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				onMarkPrivate();
			}
		});
		
		// The numbers 2 and 3 select the calendar and task alarm in onAlarmSound; any other value
		// would change neither.
		m_clickableCalendarAlarm.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				onAlarmSound(2);
			}
		});
		
		m_clickableTaskAlarm.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				onAlarmSound(3);
			}
		});
		
		// Runs last so fonts and card theme reach every view found and configured above.
		updateAllFonts((LinearLayout)findViewById(R.id.LinearLayout01));
		updateCardTheme((LinearLayout)findViewById(R.id.LinearLayout01), m_iThemeID);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		// Dialogs the base class creates take priority; only ids it returns null for reach this
		// switch.
		Dialog cDialog = super.onCreateDialog(id);
		if(cDialog != null)
			return cDialog;
		
		switch(id) 
		{
			case DIALOG_COLORPICKER:
			{
				Dialog dialog = new ColorPickerDialog(getContext());
				// The new color is applied only when the picker reports m_bColorSet; dismissing it
				// any other way keeps the previous color and index.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
				{
					public void onDismiss(DialogInterface dialog) 
					{
						ColorPickerDialog cColorDialog = (ColorPickerDialog)dialog;
						if(cColorDialog.m_bColorSet)
							updateColor(cColorDialog.m_iColor, cColorDialog.m_iColorIndex);
					}
			    });

			   return dialog;
			}
		}// switch(id) 
		return null;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
	}
	
	/**
	 * Stores both the color and its palette index and tints the button; called by the color picker
	 * and by updateUI.
	 */
	private void updateColor(int iColor, int iColorIndex)
	{
		m_iColor = iColor;
		m_iColorIndex = iColorIndex;

		Utility.changeButtonColor(m_cButtonColor, iColor);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// RESULT_SAVED_INSTANCE, set in onCreate on recreation or by onSaveInstanceState, skips
		// one reload so restored state is not overwritten from the database. Resetting to
		// RESULT_OK means a later resume reloads unless onSaveInstanceState sets the flag again
		// first.
		if(m_iResultCode != RESULT_SAVED_INSTANCE)
			loadRecord();
		m_iResultCode = Activity.RESULT_OK;
	}
	
	@Override
    protected void loadRecord() 
	{
		ClSqlDatabase cDatabase = null;
		
		// Read on every load, so a change to this preference shows up the next time the record is
		// loaded.
		if(App.getPrefLong("syncCategoriesToAccounts", 0) == 1)
			m_bSyncCategoriesToAccounts = true;
		else
			m_bSyncCategoriesToAccounts = false;
		
		// New category, or no database: empty name, random palette color, every record kind
		// checked, default accounts and no alarms. m_iColorOriginal and the ringtone fields keep
		// their current values.
		if(m_lCategoryID <= 0 || App.DB == null)
		{
			m_cEditText.setText("");
			m_iColorIndex = Categories.getRandomColorIndex();
			m_iColor = Categories.getColorByIndex(m_iColorIndex);
			m_cCheckBoxContactCategory.setChecked(true);
			m_cCheckBoxCalendarCategory.setChecked(true);
			m_cCheckBoxTaskCategory.setChecked(true);
			m_cCheckBoxMemoCategory.setChecked(true);
			m_cCheckBoxJournalCategory.setChecked(true);
			m_cCheckBoxExpenseCategory.setChecked(true);
			
			// -1 means no default preference or no matching account, in which case the spinner
			// keeps whatever selection it already has.
			int iIndex = getDefaultContactIndex();
			if(iIndex >= 0)
				m_cSpinnerContactAccounts.setSelection(iIndex);

			iIndex = getDefaultCalendarIndex();
			if(iIndex >= 0)
				m_cSpinnerCalendarAccounts.setSelection(iIndex);

			m_uriCalendarAlarm = null;
	        m_sCalendarAlarmTitle = getAlarmTitle(m_uriCalendarAlarm);
			m_clickableCalendarAlarm.setDescription(m_sCalendarAlarmTitle);
	        m_uriTaskAlarm = null;
	        m_sTaskAlarmTitle = getAlarmTitle(m_uriTaskAlarm);
			m_clickableTaskAlarm.setDescription(m_sTaskAlarmTitle);
		}
		else
		{
			cDatabase = App.DB;
			if(cDatabase != null)
			{
				// Columns are read by position: 1 name, 2 color string, 3 and 4 account name and
				// type, 5 special code, 6 color index, 9 calendar id, 10 to 14 and 16 the
				// record-kind flags, 15 ringtone id, 17 private, 19 and 20 alarm URIs. Any change
				// to getCategory's column order must be matched here.
				Cursor cCursor = cDatabase.getCategory(m_lCategoryID);
				if(cCursor != null)
				{
					if(cCursor.moveToFirst())
					{
						// The stored color string is converted to an Android color and kept twice,
						// so saveRecord can tell whether the user changed it.
						m_iColorOriginal = m_iColor = Categories.ColorToAndroid(cCursor.getString(2));
						m_sOriginalName = cCursor.getString(1);
						m_cEditText.setText(cCursor.getString(1));
						m_sAccountName = cCursor.getString(3);
						m_sAccountType = cCursor.getString(4);
						m_iSpecialCode = cCursor.getInt(5);
						m_lCalendarId = cCursor.getLong(9);
						m_iColorIndex = cCursor.getInt(6);
						m_cCheckBoxContactCategory.setChecked(cCursor.getInt(10) == 1);
						m_cCheckBoxCalendarCategory.setChecked(cCursor.getInt(11) == 1);
						m_cCheckBoxTaskCategory.setChecked(cCursor.getInt(12) == 1);
						m_cCheckBoxMemoCategory.setChecked(cCursor.getInt(13) == 1);
						// The journal flag comes from column 16 and the expense flag from column
						// 14, matching isHistory and isExpense in saveRecord.
						m_cCheckBoxJournalCategory.setChecked(cCursor.getInt(16) == 1);
						m_cCheckBoxExpenseCategory.setChecked(cCursor.getInt(14) == 1);
						m_cCheckBoxPrivate.setChecked(cCursor.getInt(17) == 1);

						// Special categories 90 and 100 hide the desktop sync and private options
						if(m_iSpecialCode == 90 || m_iSpecialCode == 100)
						{
							findViewById(R.id.LinearLayoutConduits).setVisibility(View.GONE);
							m_cCheckBoxPrivate.setVisibility(View.GONE);
							m_clickableMarkPrivate.setVisibility(View.GONE);
						}

						// Setup the spinner contact accounts
						int iIndex = getContactAccountIndex(m_sAccountName, m_sAccountType);
						if(iIndex < 0)
							iIndex = getDefaultContactIndex();
						if(iIndex >= 0)
							m_cSpinnerContactAccounts.setSelection(iIndex);
						
						// Setup the spinner calendar accounts
						iIndex = getCalendarAccountIndex(m_lCalendarId);
						if(iIndex < 0)
							iIndex = getDefaultCalendarIndex();
						if(iIndex >= 0)
							m_cSpinnerCalendarAccounts.setSelection(iIndex);
						
						if(App.isRingtoneSupported())
						{
							// Only a ringtone row with a non-empty URI in column 1 replaces the
							// default; its description comes from column 6. Otherwise
							// m_uriRingtone stays at the system default.
							m_lRingtoneID = cCursor.getLong(15);
							if(m_lRingtoneID > 0)
							{
								Cursor cRingtoneCursor = App.DB.getRingtone(m_lRingtoneID);
								if(cRingtoneCursor != null)
								{
									if(cRingtoneCursor.moveToFirst())
									{
										String sRingtone = cRingtoneCursor.getString(1);
										String sDescription = cRingtoneCursor.getString(6); 
										if(sRingtone != null && sRingtone.length() > 0)
										{
											m_uriRingtoneOriginal = m_uriRingtone = Uri.parse(sRingtone);
											m_clickableRingtone.setDescription(sDescription);
										}// if(sRingtone != null && sRingtone.length() > 0)
									}// if(cRingtoneCursor.moveToFirst())
									cRingtoneCursor.close();
								}// if(cRingtoneCursor != null)
							}// if(m_lRingtoneID > 0)
						}// if(App.isRingtoneSupported())
                        
                        
                        // An empty column and a URI that isValidAlarm rejects both end up as null,
                        // so the description falls back to getAlarmTitle(null).
                        String sEventAlarmID = cCursor.getString(19);
                        if(sEventAlarmID != null && sEventAlarmID.length() > 0)
                            m_uriCalendarAlarm = Uri.parse(sEventAlarmID);
                        else
                            m_uriCalendarAlarm = null;
			            if(isAlarmValid(m_uriCalendarAlarm) == false)
			            	m_uriCalendarAlarm = null;
				        m_sCalendarAlarmTitle = getAlarmTitle(m_uriCalendarAlarm);
		        		m_clickableCalendarAlarm.setDescription(m_sCalendarAlarmTitle);

                        String sTaskAlarmID = cCursor.getString(20);
                        if(sTaskAlarmID != null && sTaskAlarmID.length() > 0)
                            m_uriTaskAlarm = Uri.parse(sTaskAlarmID);
                        else
                            m_uriTaskAlarm = null;
			            if(isAlarmValid(m_uriTaskAlarm) == false)
			            	m_uriTaskAlarm = null;
				        m_sTaskAlarmTitle = getAlarmTitle(m_uriTaskAlarm);
						m_clickableTaskAlarm.setDescription(m_sTaskAlarmTitle);
					}// if(cCursor.moveToFirst())
					cCursor.close();
				}// if(cCursor != null)
			}// if(cDatabase != null)
		}// else if(m_lCategoryID <= 0 || App.DB == null)

		// Runs after every field is set, on both paths, because it applies the color, the
		// special-code locks and the sync checkbox states derived from these fields.
		updateUI();
		
		if(m_lCategoryID > 0)
			Log.d(TAG, "loadRecord() " + m_cEditText.getText());
		else
			Log.d(TAG, "loadRecord() [new record]");
    }
	
	@Override
    public boolean saveRecord() 
	{
		// Milliseconds since the epoch, written to modifiedHH of the category row.
		long lModifiedHH = Calendar.getInstance().getTime().getTime();
		ClSqlDatabase cDatabase = App.DB;

    	if(cDatabase == null)
    		return false;

		// Even when the name is empty and nothing is written, the code below still refreshes the
		// category cache and contact groups and returns true.
		String sText = m_cEditText.getText().toString();
		// Empty categories are not saved
		if (sText != null && !sText.equals("")) 
		{
			sText = sText.trim();
			// Records list their categories as ';'-delimited text (see the "%;name;%" LIKE
			// patterns), so a literal semicolon in a name is swapped for the look-alike Greek
			// question mark U+037E.
			sText = sText.replace(";", "\u037e");
                        
			// A result of 0 means no category has this name; a different nonzero id means the name
			// is taken, and then nothing at all is written for this save.
			long lCategoryID = cDatabase.getCategoryId(sText);
			// Not allowed to save a category on top of another one
			if (lCategoryID == 0 || lCategoryID == m_lCategoryID) 
			{
	            ContentValues values = new ContentValues();
				values.put("clxcategory", sText);
				// Special category 90 always stores an empty color string regardless of the
				// picker.
				if(m_iSpecialCode == 90)
					values.put("color", "");
				else
					values.put("color", Categories.AndroidToColor(m_iColor));
				values.put("modifiedHH", lModifiedHH);
				values.put("colorIndex", m_iColorIndex);
				// Checkbox states go in as Booleans; the loader reads these columns back as
				// integers compared with 1.
				values.put("isContact", m_cCheckBoxContactCategory.isChecked());			
				values.put("isCalendar", m_cCheckBoxCalendarCategory.isChecked());			
				values.put("isTask", m_cCheckBoxTaskCategory.isChecked());			
				values.put("isMemo", m_cCheckBoxMemoCategory.isChecked());			
				values.put("isExpense", m_cCheckBoxExpenseCategory.isChecked());			
				values.put("isHistory", m_cCheckBoxJournalCategory.isChecked());			
				values.put("private", m_cCheckBoxPrivate.isChecked());

				try
				{ 
					// The spinner value is an index into m_cContactAccounts. If it equals the
					// default account's index the category stores empty name and type, for example
					// default at index 2 and index 2 selected gives "". An exception here is
					// logged and the account columns are left out.
					long lContactAccountID = m_cSpinnerContactAccounts.getSelectedItemLong();
					if(lContactAccountID >= 0)
					{
						// Selecting the default index means this category is not synced to an account
						int iIndex = getDefaultContactIndex();
						if(lContactAccountID == iIndex)
							lContactAccountID = -1;
						
						if(lContactAccountID >= 0)
						{
							AndroidAccount cAccount = m_cContactAccounts.get((int)lContactAccountID);
							values.put("accountName", cAccount.m_sAccountName);
							values.put("accountType", cAccount.m_sAccountType);
						}
						else
						{
							values.put("accountName", "");
							values.put("accountType", "");
						}
					}// if(lContactAccountID >= 0)
				}
				catch (Exception e) 
				{ 
					Log.e(TAG, "saveRecord() contacts", e); 
				}
				
				try
				{
					// Same rule for calendars: the default account's index stores
					// accountCalendarId 0, any other index stores that account's m_lID.
					long lCalendarAccountID = m_cSpinnerCalendarAccounts.getSelectedItemLong();
					if(lCalendarAccountID >= 0)
					{
						// Selecting the default index means this category is not synced to an account
						int iIndex = getDefaultCalendarIndex();
						if(lCalendarAccountID == iIndex)
							lCalendarAccountID = -1;
						
						if(lCalendarAccountID >= 0)
						{
							AndroidAccount cAccount = m_cCalendarAccounts.get((int)lCalendarAccountID);
							values.put("accountCalendarId", cAccount.m_lID);					
						}// if(lCalendarAccountID >= 0)
						else
							values.put("accountCalendarId", 0);					
					}// if(lCalendarAccountID >= 0)
				}
				catch (Exception e) { Log.e(TAG, "saveRecord() calendar", e); }
	            
	            
	            // Create/Update/Delete the ringtone record
	            boolean bRingtoneSaved = false;
	            // Ringtone cases: no row and a non-default URI adds a row and links its id; an
	            // existing row with the default URI deletes the row and stores ringtoneID 0; an
	            // existing row otherwise is updated. No row with the default URI does nothing and
	            // leaves bRingtoneSaved false.
	            if(App.isRingtoneSupported())
	            {
	                ContentValues ringtonevalues = new ContentValues();
	                
	            	// Write out the Ringtone
	                if(m_uriRingtone != null && m_uriRingtone.compareTo(Settings.System.DEFAULT_RINGTONE_URI) != 0)
	                {
	                	ringtonevalues.put("id", m_uriRingtone.toString());
	                	ringtonevalues.put("title", m_clickableRingtone.getDescription());
	                	ringtonevalues.put("category", values.getAsString("clxcategory"));
	                }// if(m_uriRingtone != null && m_uriRingtone.compareTo(Settings.System.DEFAULT_RINGTONE_URI) != 0)
	                
	                // Attach a new ringtone
	                if(m_lRingtoneID == 0 && m_uriRingtone != null && m_uriRingtone.compareTo(Settings.System.DEFAULT_RINGTONE_URI) != 0)
	                {
	                	// Add the ringtone record
	                	m_lRingtoneID = App.DB.addRingtone(ringtonevalues);
	                	values.put("ringtoneID", m_lRingtoneID);
	                	bRingtoneSaved = true;
	                }// if(m_lRingtoneID == 0 && m_uriRingtone.compareTo(Settings.System.DEFAULT_RINGTONE_URI) != 0)
	                
	                // update the ringtone
	                else if(m_lRingtoneID != 0)
	                {
	                	// Delete the ringtone
	                	if(m_uriRingtone != null && m_uriRingtone.compareTo(Settings.System.DEFAULT_RINGTONE_URI) == 0)
	                	{
	                		App.DB.deleteRingtone(m_lRingtoneID);
	                		values.put("ringtoneID", 0);
	                	}// if(m_uriRingtone != null && m_uriRingtone.compareTo(Settings.System.DEFAULT_RINGTONE_URI) == 0)
	                	
	                	// Update the ringtone
	                	else
	                		App.DB.updateRingtone(m_lRingtoneID, ringtonevalues);
	                	bRingtoneSaved = true;
	                }// if(m_lRingtoneID != 0)
	            }// if(App.isRingtoneSupported())
	                        
	            // Setup the calendar alarm
	            if(m_uriCalendarAlarm != null)
	            {
	                if(m_uriCalendarAlarm.compareTo(Settings.System.DEFAULT_RINGTONE_URI) == 0 || m_uriCalendarAlarm.compareTo(Settings.System.DEFAULT_NOTIFICATION_URI) == 0)
	                	m_uriCalendarAlarm = null;
	                values.put("eventAlarmID", m_uriCalendarAlarm != null ? m_uriCalendarAlarm.toString() : null);
	            }// if(m_uriCalendarAlarm != null)

	            // Setup the task alarm
	            if(m_uriTaskAlarm != null)
	            {
	                if(m_uriTaskAlarm.compareTo(Settings.System.DEFAULT_RINGTONE_URI) == 0 || m_uriTaskAlarm.compareTo(Settings.System.DEFAULT_NOTIFICATION_URI) == 0)
	                	m_uriTaskAlarm = null;
	                values.put("taskAlarmID", m_uriTaskAlarm != null ? m_uriTaskAlarm.toString() : null);
	            }// if(m_uriTaskAlarm != null)
				
				// All column changes of the category row are written in this single call; the
				// steps below only touch other tables and other category rows.
				cDatabase.updateCategory(m_lCategoryID, values);
				
				// If we changed the ringtone then we need to update the modified times of all contacts using that category
			    if(App.isRingtoneSupported() && bRingtoneSaved == true)
			    {
			    	String sSelection = null;
			    	String[] arsSelectionArgs = null;
			    	if(m_iSpecialCode == 100)
			    	{
			    		arsSelectionArgs = new String[2];
			    		arsSelectionArgs[0] = "";
			    		arsSelectionArgs[1] = "0";
			    		sSelection = "(clxcategory=? OR clxcategory ISNULL) AND ringtoneID=?";
			    	}// if(m_iSpecialCode == 100)
			    	else if(m_iSpecialCode == 90)
			    	{
			    		arsSelectionArgs = new String[1];
			    		arsSelectionArgs[0] = "0";
			    		sSelection = "ringtoneID=?";
			    	}// else if(m_iSpecialCode == 90)
			    	else if(sText != null && sText.length() > 0)
			    	{
			    		arsSelectionArgs = new String[2];
			    		arsSelectionArgs[0] = "%" + ";" + sText + ";" + "%";
			    		arsSelectionArgs[1] = "0";
			    		sSelection = "multiCategory LIKE ? AND ringtoneID=?";
			    	}// else if(sText != null && sText.length() > 0)
			    	
			    	// Update all contacts using this ringtone
			    	if(sSelection != null)
			    	{
			    		ContentValues contactvalues = new ContentValues();
			    		contactvalues.put("modifiedHH", System.currentTimeMillis());
			    		contactvalues.put("modifiedForAndroid", System.currentTimeMillis());
			    		int iCount = App.DB.updateContact(sSelection, arsSelectionArgs, contactvalues);
			    		Log.d(TAG, "Ringtone modified for category, updating all associated contact modified times (" + iCount + " records)");
			    	}// if(sSelection != null)
			    }// if(App.isRingtoneSupported())				
				
				// Only for an existing category: a changed color calls
				// updateCategoryForInternalEvents, and a name that differs ignoring case renames
				// every record from the old name to the new one.
				if(m_lCategoryID != 0)
				{
					if(m_iColorOriginal != m_iColor)
						App.DB.updateCategoryForInternalEvents(m_lCategoryID);
					
					if(m_sOriginalName != null && m_sOriginalName.equalsIgnoreCase(sText) == false)
						App.DB.updateCategoryNames(m_sOriginalName, sText);
				}

				// For category 90, a checked sync box copies its stored account to every category,
				// and unchecking a box that was checked clears accounts through
				// checkAllCategories. For other categories, unchecking a box that was checked
				// clears that account on category 90.
				if(m_bSyncCategoriesToAccounts)
				{
					if(m_iSpecialCode == 90)
					{
						// Check out the contacts
						if(m_cCheckBoxSyncToAndroidContacts.isChecked())
							checkAllCategories(1, true);
						else if(m_bOriginalSyncToAndroidContacts && m_cCheckBoxSyncToAndroidContacts.isChecked() == false)
							checkAllCategories(1, false);
								
						// Check out the calendar for the default calendar
						if(m_cCheckBoxSyncToAndroidCalendar.isChecked())
							checkAllCategories(2, true);
						else if(m_bOriginalSyncToAndroidCalendar && m_cCheckBoxSyncToAndroidCalendar.isChecked() == false)
							checkAllCategories(2, false);
					}// if(m_iSpecialCode == 90)

					else if(m_iSpecialCode != 90)
					{
						// Clear the account of special category 90 when sync was turned off here
						if(m_bOriginalSyncToAndroidContacts && m_cCheckBoxSyncToAndroidContacts.isChecked() == false)
							updateSpecialCategory(90, 1, false);
							
						if(m_bOriginalSyncToAndroidCalendar && m_cCheckBoxSyncToAndroidCalendar.isChecked() == false)
							updateSpecialCategory(90, 2, false);
					}// else if(m_iSpecialCode != 90)
				}// if(m_bSyncCategoriesToAccounts)
			}// if (lCategoryID == 0 || lCategoryID == m_lCategoryID)
		}// if (sText != null && !sText.equals(""))
		
		// Make sure the cache is refreshed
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

		// Delete is hidden for a new category and for special codes 90 and 100, so those rows
		// cannot be removed from this screen.
		if(m_lCategoryID == 0 || m_iSpecialCode == 90 || m_iSpecialCode == 100)
			menu.findItem(R.id.item_menu_delete).setVisible(false);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// The base class sees the item first and its result is ignored; every case here returns
		// false.
		super.onOptionsItemSelected(item);
		
		switch (item.getItemId()) 
		{
			case R.id.item_menu_delete:
			{
				// Delete removes the row only for an existing category and then closes without
				// calling saveRecord; the save item here only calls finish().
				if (m_lCategoryID != 0 && App.DB != null) 
 		    		App.DB.deleteCategory(m_lCategoryID);
				finish();
				return false;
			}
			
			case R.id.item_menu_save:
			{
				finish();
				return false;
			}
			
			case R.id.item_menu_cancel:
			{
				onCancel();
				return false;
			}
			
            case R.id.item_menu_changetheme:
            {
                onChangeTheme();
                return false;
            }
		}// switch (item.getItemId()) 
		return false;
	}
	
	/**
	 * Method to set or clear the account of all categories for a particular type.
	 * It is used when saving special category 90
	 * @param iDataType 1 for contacts, 2 for calendar
	 * @param bEnable   true to set this category's account, false to clear it
	 */
	private void checkAllCategories(int iDataType, boolean bEnable)
	{
		// With bEnable false, accounts are cleared only when every counted category already has an
		// account: the count of synced categories other than 90 must equal the count
		// getCategoryCursor(0, null, false) returns. For example 5 synced of 7 leaves cValues
		// null, so nothing is updated.
		ContentValues cValues = null;
		
		if(bEnable == false)
		{
			// Check whether all other categories are synced to an account
			String   sSelection = null;	
			String[] arsSelectionArgs = null;
			
			// A contact account counts as set when accountType is not empty and accountName is not
			// NULL; a calendar account counts when accountCalendarId is not 0.
			if(iDataType == 1)
			{
				arsSelectionArgs = new String[2];
				arsSelectionArgs[0] = "";
				arsSelectionArgs[1] = Integer.toString(90);
				sSelection = "accountType!=? AND accountName NOT NULL AND specialCode!=?";
			}// if(iDataType == 1)
			
			else if(iDataType == 2)
			{
				arsSelectionArgs = new String[2];
				arsSelectionArgs[0] = "0";
				arsSelectionArgs[1] = Integer.toString(90);
				sSelection = "accountCalendarId!=? AND specialCode!=?";
			}// else if(iDataType == 2)
			
			// Get a cursor of synced categories excluding special category 90
			Cursor cCursor1 = null;
			
			if(App.DB != null)
				cCursor1 = App.DB.getCategoryCursor(sSelection, arsSelectionArgs);
			int iCheckedcount = 0;
			if(cCursor1 != null)
			{
				iCheckedcount = cCursor1.getCount();
				cCursor1.close();
				cCursor1 = null;
			}// if(cCursor1 != null)			
			
			// Get a cursor of all the categories
			Cursor cCursor2 = null;
			if(App.DB != null)
				cCursor2 = App.DB.getCategoryCursor(0, null, false);

			int iTotalCount = 0;
			if(cCursor2 != null)
			{
				iTotalCount = cCursor2.getCount();
				cCursor2.close();
			}// if(cCursor2 != null)			
			
			// If the counts match, clear the account from all categories
			if(iCheckedcount == iTotalCount)
			{
				cValues = new ContentValues();
				if(iDataType == 1)
				{
					cValues.put("accountName", "");
					cValues.put("accountType", "");
				}
				else if(iDataType == 2)
					cValues.put("accountCalendarId", 0);
			}// if(iCheckedcount == iTotalCount)
		}// if(bEnable == false)
		
		// Sync all categories to this category's account
		else
		{
			// Enabling copies this category's loaded account, not the current spinner choice, into
			// every category row.
			cValues = new ContentValues();
			if(iDataType == 1)
			{
				cValues.put("accountName", m_sAccountName);
				cValues.put("accountType", m_sAccountType);
			}
			else if(iDataType == 2)
				cValues.put("accountCalendarId", m_lCalendarId);
		}// else if(bEnable == true)
		
		// Passing a null selection makes the update apply to every row under
		// Categories.CONTENT_URI.
		if(cValues != null && App.DB != null)
			App.DB.update(Categories.CONTENT_URI, cValues, null, null);
	}

	/**
	 * Method to update another category based on checking a category
	 * @param iSpecialCodeUpdate special code of the category to update
	 * @param iDataType          1 for contacts, 2 for calendar
	 * @param bEnable            true to set this category's account, false to clear it
	 */
	protected void updateSpecialCategory(int iSpecialCodeUpdate, int iDataType, boolean bEnable)
	{
		// Builds either the contact account pair or the calendar id, empty strings or 0 when
		// clearing, and applies it to every category whose specialCode equals iSpecialCodeUpdate.
		ContentValues cCategoryValues = new ContentValues();
		
		if(iDataType == 1)
		{
			// Synch to the account as chosen
			if(bEnable == true)
			{
				cCategoryValues.put("accountName", m_sAccountName);
				cCategoryValues.put("accountType", m_sAccountType);
			}// if(bEnable == true)
			
			else
			{
				cCategoryValues.put("accountName", "");
				cCategoryValues.put("accountType", "");
			}// else if(bEnable == false)
		}// if(iDataType == 1)
		
		else if(iDataType == 2)
		{
			if(bEnable)
				cCategoryValues.put("accountCalendarId", m_lCalendarId);
			else
				cCategoryValues.put("accountCalendarId", 0);
		}// else if(iDataType == 2)		
		
		String[] arsSelectionArgs = { Integer.toString(iSpecialCodeUpdate) };
		if(App.DB != null)
			App.DB.update(Categories.CONTENT_URI, cCategoryValues, "specialCode=?", arsSelectionArgs);
	}
	
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
    {
        // Runs after onCreate and before onResume. Only the listed fields come back; the ringtone
        // and alarm URIs, m_lRingtoneID and m_iColorOriginal are not in the bundle and keep their
        // field defaults after recreation.
        super.onRestoreInstanceState(savedInstanceState);
		if(savedInstanceState != null)
		{
			m_lCategoryID = savedInstanceState.getLong("m_lCategoryID");
			m_lCalendarId = savedInstanceState.getLong("m_lCalendarId");
			m_iColor = savedInstanceState.getInt("m_iColor");
			m_iColorIndex = savedInstanceState.getInt("m_iColorIndex");
			m_iSpecialCode = savedInstanceState.getInt("m_iSpecialCode");
			m_sOriginalName = savedInstanceState.getString("m_sOriginalName");
			m_sAccountName = savedInstanceState.getString("m_sAccountName");
			m_sAccountType = savedInstanceState.getString("m_sAccountType");
			m_bSyncCategoriesToAccounts = savedInstanceState.getBoolean("m_bSyncCategoriesToAccounts");
			// Reapplies color, locks and sync checkboxes from the restored fields, since onResume
			// skips loadRecord for this resume.
			updateUI();
		}
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		// Set before saving fields so the next onResume skips loadRecord and keeps the user's
		// unsaved edits.
		m_iResultCode = RESULT_SAVED_INSTANCE;
		
		if(outState != null)
		{
			outState.putLong("m_lCategoryID", m_lCategoryID);
			outState.putLong("m_lCalendarId", m_lCalendarId);
			outState.putInt("m_iColor", m_iColor);
			outState.putInt("m_iColorIndex", m_iColorIndex);
			outState.putInt("m_iSpecialCode", m_iSpecialCode);
			outState.putString("m_sOriginalName", m_sOriginalName);
			outState.putString("m_sAccountName", m_sAccountName);
			outState.putString("m_sAccountType", m_sAccountType);
			outState.putBoolean("m_bSyncCategoriesToAccounts", m_bSyncCategoriesToAccounts);
		}// if(outState != null)
		
		checkSaveInstanceStateBundle(outState);
	}
	
	// --------------- Program Specific Functions ---------------
	
	/**
	 * Update the screen with data from the record
	 */
	protected void updateUI()
	{
		updateColor(m_iColor, m_iColorIndex);
		
		// Any special code locks the name field, including against focus; only code 100 keeps the
		// color button. TextViewColor is looked up with a null check because not every layout
		// needs to contain it.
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
		
		if(m_bSyncCategoriesToAccounts)
		{
			m_cCheckBoxSyncToAndroidContacts.setVisibility(View.VISIBLE);
			m_cCheckBoxSyncToAndroidCalendar.setVisibility(View.VISIBLE);
			// The contacts sync box is checked when an account type is stored, and the calendar
			// box when the calendar id is nonzero.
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
		}// if(m_bSyncCategoriesToAccounts)
		
		else
		{
			m_cCheckBoxSyncToAndroidContacts.setVisibility(View.GONE);
			m_cCheckBoxSyncToAndroidCalendar.setVisibility(View.GONE);
		}// else if(m_bSyncCategoriesToAccounts == false)
		
		updateMarkPrivateClickable();
	}

	/**
     * Get the available contact and calendar accounts
     */
    protected void getAccounts()
    {
		ContactsSync.checkForPhoneAccount(getContext());
        m_cContactAccounts = ContactsSync.getContactAccounts(getContext(), true);
        m_cCalendarAccounts = CalendarSync.getCalendarAccounts(getContext(), false);
        
        // Create any arrays as needed
        if(m_cContactAccounts == null)
        	m_cContactAccounts = new ArrayList<AndroidAccount>();
        if(m_cCalendarAccounts == null)
        	m_cCalendarAccounts = new ArrayList<AndroidAccount>();

        // Add a do not synchronize option
    	m_cContactAccounts.add(0, new AndroidAccount(-1, getString(R.string.do_not_synchronize), "-", "-", 1));
    	m_cCalendarAccounts.add(0, new AndroidAccount(-1, getString(R.string.do_not_synchronize), "-", "-", 2));
    }
    
	/**
	 * Get the index of the contact account with the given name and type
	 * @param sAccountName
	 * @param sAccountType
	 * @return            -1 if no account matches
	 */
	protected int getContactAccountIndex(String sAccountName, String sAccountType)
	{
		if(m_cContactAccounts != null)
		{
			int iCount = m_cContactAccounts.size();
			for(int i = 0; i < iCount; i++)
			{
				AndroidAccount cAndroidAccount = m_cContactAccounts.get(i);
				if(cAndroidAccount.m_sAccountName.equalsIgnoreCase(sAccountName) && cAndroidAccount.m_sAccountType.equalsIgnoreCase(sAccountType))
					return i;
			}// for(int i = 0; i < iCount; i++)
		}// if(m_cContactAccounts != null)
			
		return -1;
	}
	/**
	 * Returns the position of the first account whose m_lID equals lCalendarID, or -1; position 0
	 * is the "do not synchronize" entry.
	 */
	protected int getCalendarAccountIndex(long lCalendarID)
	{
		if(m_cCalendarAccounts != null)
		{
			int iCount = m_cCalendarAccounts.size();
			for(int i = 0; i < iCount; i++)
			{
				AndroidAccount cAndroidAccount = m_cCalendarAccounts.get(i);
				if(cAndroidAccount.m_lID == lCalendarID)
					return i;
			}// for(int i = 0; i < iCount; i++)
		}// if(m_cCalendarAccounts != null)
			
		return -1;
	}
	
	/**
	 * Method that will return the default contact index
	 * @return -1 if no default index exists
	 */
	protected int getDefaultContactIndex()
	{
		String sDefault =  App.getPrefStr("accountContactDefault", null);
		if(sDefault != null && sDefault.length() > 0)
		{
			String[] arsResults = sDefault.split(";");
			if(arsResults != null && arsResults.length == 2)
				return getContactAccountIndex(arsResults[1], arsResults[0]);
		}// if(sDefault != null && sDefault.length() > 0)
		return -1;
	}
	
	/**
	 * Method that will return the default calendar index
	 * @return -1 if no default index exists
	 */
	protected int getDefaultCalendarIndex()
	{
		long lDefault =  App.getPrefLong("calendarId", -1);
		if(lDefault >= 0)
			return getCalendarAccountIndex(lDefault);
		return -1;
	}
	
	/**
	 * Method used to prompt the user for a ring tone
	 */
	protected void onSelectRingtone()
	{
		Intent cIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		cIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		cIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, m_uriRingtone);
        startActivityForResult(cIntent, ACTIVITY_GETRINGTONE);
	}

	/**
	 * Handler for ringtone selection assuming the user didn't cancel out of the dialog
	 * @param cRecordIntent
	 */
	protected void onRingtoneReceived(Intent cRecordIntent)
	{
        try 
        {
            Uri uri = null;
            String sTitle = null;
            
            if (cRecordIntent != null)
            {
            	Log.logIntent(cRecordIntent, "CategoryEditActivity.onRingtoneReceived()");
            	
            	uri = (Uri)cRecordIntent.getExtras().get(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                // No picked URI means no ringtone of the category's own, as with ringtone id 0.
                if(uri == null)
                	uri = Settings.System.DEFAULT_RINGTONE_URI;
                m_uriRingtone = uri;
                
                // Set the description
                if(uri.compareTo(Settings.System.DEFAULT_RINGTONE_URI) == 0)
                	sTitle = getString(R.string.ringtone_default);
                else
                {
	        		// If no Ringtone can be built for the URI, m_uriRingtone has already changed
	        		// but the description still shows the previous title.
	        		Ringtone ringtone = RingtoneManager.getRingtone(getContext(), uri);
		        	if(ringtone != null)
		        		sTitle = ringtone.getTitle(getContext());
                }
            }// if (cRecordIntent != null)

            if(sTitle != null)
            	m_clickableRingtone.setDescription(sTitle);
        } 
		catch (Exception e) { Log.e(TAG, "onRingtoneReceived()", e); }
	}
	
	/** 
	 * Called when returning from activity that we started called startActivity
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode)
		{
		    // After selecting a ringtone from the chooser and returning to our activity
		    case ACTIVITY_GETRINGTONE:
		    {
		    	onRingtoneReceived(data);
		    	break;
		    }// case ACTIVITY_GETRINGTONE:
		}// switch(requestCode)
	}// protected void onActivityResult(int requestCode, int resultCode, Intent data)

	/**
	 * Update the mark private button text
	 */
	protected void updateMarkPrivateClickable()
	{
		if(m_cCheckBoxPrivate.isChecked())
			m_clickableMarkPrivate.setText(getString(R.string.mark_all_records_private));
		else
			m_clickableMarkPrivate.setText(getString(R.string.unmark_all_records_private));
	}
	
	/**
	 * Called from menu item or button to mark or unmark all records in a category private
	 */
	@Override
	protected void onMarkPrivate()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

		alert.setTitle(R.string.app_name);

		if(m_cCheckBoxPrivate.isChecked())
			alert.setMessage(R.string.mark_all_private_confirmation);
		else
			alert.setMessage(R.string.unmark_all_private_confirmation);
		
		alert.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() 
		{
		       public void onClick(DialogInterface dialog, int whichButton) 
		       {
		           onMarkPrivateConfirmed();
		       }
		});

		alert.setNegativeButton(R.string.No, null);
		alert.show();
	}
	
	/**
	 * Method that handles the mark or unmark of the category as private
	 */
	protected void onMarkPrivateConfirmed()
	{
		// Uses the name as currently typed, not the saved name, so records under the old name are
		// not matched if the field was edited.
		final String sCategoryName = m_cEditText.getText().toString();
		final boolean bPrivate = m_cCheckBoxPrivate.isChecked();

		// show our progress dialog
		showGenericProgress(getString(R.string.updating_records), -1);

		Thread cThread = new Thread() 
		{
			public void run() 
			{
				try
				{
					Log.d(TAG, "onMarkPrivateConfirmed()");

			    	// Setup which tables to update
			    	Uri[] uris = new Uri[5];
					uris[0] = ClxContacts.CONTENT_URI;
					uris[1] = Events.CONTENT_URI;
					uris[2] = Tasks.CONTENT_URI;
					uris[3] = Memos.CONTENT_URI;
					uris[4] = Expenses.CONTENT_URI;
					
					String[] arsSelectionArgs;
		    		String sCategory = "%" + ";" + sCategoryName + ";" + "%";
					arsSelectionArgs = new String[1];
		    		arsSelectionArgs[0] = sCategory;
		    		String sSelection = "multiCategory LIKE ?";
		    		
					ContentValues values = new ContentValues();
					values.put("private", bPrivate ? 1 : 0);
					
					for(int i=0; i < uris.length; i++) 
						App.DB.update(uris[i], values, sSelection, arsSelectionArgs);
				}
				catch (Exception e) 
				{ 
					Log.e(TAG, "onMarkPrivateConfirmed()", e); 
				} 
				
				// close our progress dialog
				dismissGenericProgress();
			} 
		};
		cThread.start();
	}
	
	/**
	 * Get the name of a category
	 * @param lCategoryID
	 * @return the name, or null if not found
	 */
	protected String getCategoryName(long lCategoryID)
	{
		ClSqlDatabase cDatabase = App.DB;
		String sResult = null;
		
    	if(cDatabase == null)
    		return null;
    	
		Cursor cCursor = App.DB.getCategory(lCategoryID);
		if(cCursor != null)
		{
			if(cCursor.moveToFirst())
			{
				sResult = cCursor.getString(1);
			}// if(cCursor.moveToFirst())
			cCursor.close();
		}// if(cCursor != null)

		return sResult;
	}
	
	/**
     * Prompt for actually merging the two categories 
     * @param lCategoryID     category to merge and delete
     * @param lCategoryIDMain category being edited
     */
	protected void mergeCategoriesPrompt(final long lCategoryID, final long lCategoryIDMain)
	{
		if(App.DB == null)
			return;
		
		CharSequence csMessage;

		String sCategoryName = getCategoryName(lCategoryID);
		String sCategoryNameMain = getCategoryName(lCategoryIDMain);
		if(sCategoryNameMain == null || sCategoryNameMain.length() == 0)
			sCategoryNameMain = sCategoryName;

		csMessage = Utility.getString(getString(R.string.merge_categories_prompt), sCategoryName, sCategoryNameMain);
		
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
		alert.setTitle(R.string.app_name);
		alert.setMessage(csMessage);
		alert.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() 
		{
		       public void onClick(DialogInterface dialog, int whichButton) 
		       {
		    	   mergeCategories(lCategoryID, lCategoryIDMain);
		       }
		});
		alert.setNegativeButton(R.string.No, null);
		alert.show();
	}

	/**
	 * Rename records of one category to another, delete it and save the current record
	 * @param lCategoryID     category to merge and delete
	 * @param lCategoryIDMain category being edited
	 */
	protected void mergeCategories(final long lCategoryID, final long lCategoryIDMain)
	{
		if(App.DB == null)
			return;
		
        String sCategoryName = getCategoryName(lCategoryID);
        String sCategoryNameMain = getCategoryName(lCategoryIDMain);
        
        // Fix up all the events
        App.DB.updateCategoryNames(sCategoryName, sCategoryNameMain);

        // delete the old category
        App.DB.deleteCategory(lCategoryID);

        // save the current record
        onSave();
	}
	
	/**
     * Method used to check if we are merging the current category with another existing
     * one. If so, we want to warn the user the effect of such an action. 
     */
    protected boolean isCategoryMerge()
    {
    	ClSqlDatabase 	cDatabase = App.DB;
    	long	lCategoryIDMain = 0;
    	
    	if(cDatabase == null)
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
		if (sCategory == null || sCategory.equals("")) 
            return false;// just to be safe, we only check for non-empty
		sCategory = sCategory.trim();        
		
		// If the category exists in the table, then we are trying to merge
		// with an existing category
		lCategoryIDMain = cDatabase.getCategoryId(sCategory);
		if (lCategoryIDMain != 0 && lCategoryIDMain != m_lCategoryID && m_lCategoryID != 0) 
           return true;

		return false;
    }

    /**
     * A merge goes through a prompt, and the save happens inside mergeCategories only if the user
     * answers Yes; otherwise the base class's onSave runs directly.
     */
    @Override
    protected void onSave()
    {
    	// Check to see if we are saving an existing category
    	if(isCategoryMerge())
    	{
    		String sCategory = m_cEditText.getText().toString();
    		long lCategoryIDMain = 0;
    		if (sCategory != null && sCategory.equals("") == false) 
    		{
	    		sCategory = sCategory.trim();
				lCategoryIDMain = App.DB.getCategoryId(sCategory);
    		}// if (sCategory != null && sCategory.equals("") == false) 
			
    		mergeCategoriesPrompt(lCategoryIDMain, m_lCategoryID);
    	}// if(isCategoryMerge())
    	
    	// Not merging, so just save it
    	else
    		super.onSave();
    }
    
	/**
     * Prompt the user with a list of available alarm sound options
     */
    protected void onAlarmSound(final int iRecordType)
    {
		Uri uriSelection = null;
    	if(iRecordType == 2)
			uriSelection = m_uriCalendarAlarm;
    	else if(iRecordType == 3)
			uriSelection = m_uriTaskAlarm;
    	
		showAlarmPicker(uriSelection, 
				new BaseActivity.ShowAlarmPickerCallback()
				{
			        public void onShowAlarmPicker(Uri uri) 
			        {
			    		String sTitle = getAlarmTitle(uri);
			        	if(iRecordType == 2)
			        	{
			    			m_uriCalendarAlarm = uri;
			    			m_sCalendarAlarmTitle = sTitle;
					        m_clickableCalendarAlarm.setDescription(m_sCalendarAlarmTitle);
			        	}// if(iRecordType == 2)
			        	else if(iRecordType == 3)
			        	{
			    			m_uriTaskAlarm = uri;
			    			m_sTaskAlarmTitle = sTitle;
					        m_clickableTaskAlarm.setDescription(m_sTaskAlarmTitle);
			        	}// else if(iRecordType == 3)
			        }// public void onShowAlarmPicker(Uri uri) 
			    });// showAlarmPicker(uriSelection, new ShowAlarmPickerCallback()
    }

    /**
     * Return true if the newer card interface should be used
     */
    @Override
    protected boolean useCardTheme()
    {
		return App.useInterfaceV4OrHigher(getContext());
	}

	@Override
	public long getAddDate()
	{
		return 0;
	}
}
