/*
 * Edits one deal, or a deal template, in a form and writes it back to the database. onCreate reads
 * the target record from the intent action, onResume calls loadRecord, which fills the form
 * through cursorToUI, and saveRecord turns the form back into column values through
 * recordToContentValues before it inserts or updates. The open, estimated close and actual close
 * dates are each kept as a Calendar field paired with a checkbox and a button, and they are stored
 * as UTC noon values. Checkbox listeners, date dialogs, StcDateSetListener and the quick-option
 * bars all write those Calendar fields and then call the matching update...DateTime method, which
 * redraws the button and stops either close date from falling before the open date. The flags
 * m_bLoading and m_bUpdatingDate are shared across these paths so that checkbox changes made by
 * code are not treated as user actions.
 */
package com.zaldanix.clusbsync.activities.deals;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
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
import com.zaldanix.clusbsync.controls.AttachmentListControl;
import com.zaldanix.clusbsync.controls.ButtonSpinner;
import com.zaldanix.clusbsync.controls.MoreButton;
import com.zaldanix.clusbsync.controls.QuickOptionsHorizontalBar;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Deals;
import com.zaldanix.clusbsync.database.Expenses;
import com.zaldanix.clusbsync.dialogs.ClxDatePickerDialog;
import com.zaldanix.clusbsync.dialogs.LocationPickerDialog;
import com.zaldanix.clusbsync.helpers.ActivityTypeHelper;
import com.zaldanix.clusbsync.helpers.HtmlHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.RecurringHelper;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * The activity is itself the checkbox listener, so one onCheckedChanged handles both the estimated
 * and the actual close date boxes; the open date box gets its own anonymous listener in
 * initializeView with the same logic.
 */
public class DealActivity extends BaseEditActivity implements CompoundButton.OnCheckedChangeListener {
	private static final String TAG = "DealActivity";
	
	/**
	 * Values carried by the quick-option buttons. All three date bars use the same values, and the
	 * five weekday values map to and from Calendar day constants through
	 * quickOptionStartTimeToDayOfWeek and dayOfWeekToQuickOptionStartTime.
	 */
	private static final int QUICK_OPTION_DUEDATE_TODAY = 1;
	private static final int QUICK_OPTION_DUEDATE_TOMORROW = 2;
	private static final int QUICK_OPTION_DUEDATE_MONDAY = 3;
	private static final int QUICK_OPTION_DUEDATE_TUESDAY = 4;
	private static final int QUICK_OPTION_DUEDATE_WEDNESDAY = 5;
	private static final int QUICK_OPTION_DUEDATE_THURSDAY = 6;
	private static final int QUICK_OPTION_DUEDATE_FRIDAY = 7;
	
	private AutoCompleteTextView mSubjectEditText = null;
	private EditText mNoteEditText = null;
	private TextView mLocationLabel = null;
	private EditText mLocationEditText = null;
	private CheckBox mHasOpenDate_CheckBox = null;
	private CheckBox mHasEstimatedCloseDate_CheckBox = null;
	private CheckBox mHasActualCloseDate_CheckBox = null;
	private Button mEstimatedCloseDate_Button = null;
	private Button mOpenDate_Button = null;
	private Button mActualCloseDate_Button = null;
	/**
	 * Percentage text field. It is normalised when it loses focus and clamped to 0..100 again in
	 * recordToContentValues, so a value typed and saved without leaving the field is still stored
	 * in range.
	 */
	private EditText mProbability = null;
	/**
	 * Each entry of this spinner pairs a status with a stage, so one choice fills both database
	 * columns, and loading must find an entry that matches both.
	 */
	private ButtonSpinner m_Stages = null;

	/**
	 * Ids passed to showDialog. onCreateDialog and onPrepareDialog switch on them, and
	 * OnDateListener and StcDateSetListener carry one of them to choose which of the three
	 * Calendar fields is edited.
	 */
	public static final int ESTIMATED_CLOSE_DATE_DIALOG_ID = 100;
	public static final int OPEN_DATE_DIALOG_ID = 99;
	public static final int ACTUAL_CLOSE_DATE_DIALOG_ID = 101;
	/**
	 * A null field means no Calendar has been created for that date in this session. A date only
	 * counts as set when its Calendar exists and its checkbox is checked, as the has...Date
	 * methods test, so unchecking a box clears the date without dropping the Calendar.
	 */
	protected Calendar mCalEstimatedCloseDate	= null;
	protected Calendar mCalOpenDate	= null;
	protected Calendar mCalActualCloseDate	= null;
	private CheckBox	m_checkPrivate		= null;
	/**
	 * Routes a picked date to one of the three Calendar fields by the dialog id it holds; it is
	 * created in initializeView.
	 */
	private StcDateSetListener mDateSetListener		= null;
	/**
	 * The date buttons are rendered with this UTC pair. Because every date is held at noon UTC,
	 * formatting in UTC shows the same calendar day that was picked, whatever the device time zone
	 * is.
	 */
	private ClxSimpleDateFormat mDateFormatUTC		= null;
	private ClxSimpleDateFormat mTimeFormatUTC		= null;
	private ClxSimpleDateFormat mDateFormat			= null;
	private ClxSimpleDateFormat mTimeFormat			= null;
	public static final String EXTRA_DUE_DATE	= "extraDueDate";
	private EditText mCost		= null;
	private EditText mTotal		= null;
	private EditText mCustom1			= null;
	private EditText mCustom2			= null;
	
	private Boolean mIsDirty = false;
	/**
	 * True while loadRecord fills the form, and around the redraw in initializeEstimatedCloseDate,
	 * so the checkbox listeners ignore the checks made by code instead of opening date pickers.
	 */
	boolean	m_bLoading = false;
	
	/**
	 * Owner controls exist only in some layouts. Both may be null, and each use checks for that
	 * and for isOwnerSupported.
	 */
	private ButtonSpinner m_cSpinnerOwner = null;
	private LinearLayout	m_layoutOwner	= null;

	// Location Info
	private LocationPickerDialog.LocationInfo		m_cLocation = new LocationPickerDialog.LocationInfo();
	private ActivityTypeHelper.FormatType			m_FormatTypeOriginal	= ActivityTypeHelper.FormatType.None;

	/**
	 * These stay null with interfaces older than V6, which makes every quick-option and More
	 * method return at once; initializeViewV6 looks them up.
	 */
	private QuickOptionsHorizontalBar	m_quickOptionsEstimatedCloseDate	= null;
	private QuickOptionsHorizontalBar	m_quickOptionsOpenDate				= null;
	private QuickOptionsHorizontalBar	m_quickOptionsActualCloseDate		= null;
	private MoreButton					m_buttonMore						= null;	
	private CheckBox					m_checkAlwaysShowMore				= null;
	/**
	 * Whether the extra cards are shown. It is saved in onSaveInstanceState and reapplied through
	 * showMore on restore.
	 */
	private boolean						m_bShowMore							= false;
	
	/**
	 * Set while an update...DateTime method redraws a button and checks its box, so the resulting
	 * onCheckedChanged calls return early rather than open a date dialog.
	 */
	private boolean m_bUpdatingDate		= false;
	
	// Intent actions for various programs
	public static final String ACTION_AUTO_SEND = "com.google.android.gm.action.AUTO_SEND";

	private String							m_sSubject = null;
	private Utility.UtilityArrayAdapter<Deals.DealStageInfo>	m_stageAdapter = null;

	/**
	 * Currency info keyed by currency ID, loaded once in initializeView. m_lCurrencyID is set from
	 * the loaded record, and an ID with no entry in the map makes total and cost handling fall
	 * back to the plain text.
	 */
	protected HashMap<Long, ClSqlDatabase.ExpenseCurrencyInfo>	m_hashCurrencyInfo				= null;
	protected long							m_lCurrencyID							= 0;

	/**
	 * Set when the activity is started by a send or auto-send action. cursorToUI then puts a fixed
	 * subject in place and may read the note text from a shared stream.
	 */
	private boolean			m_bIsNoteToSelf			= false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		m_bUseSideMenu = false;

		// Look to see if we're being called with a record index
		Intent intent = getIntent();
		String action = intent.getAction();

		// An edit action carries the record ID as the last path segment of the data URI, so a URI
		// ending in /42 opens record 42; a non-numeric last segment throws from parseLong.
		if (action != null && Intent.ACTION_EDIT.equals(action)) {
			Uri uri = intent.getData();
			if (uri != null) {
				String sIndex = uri.getLastPathSegment();
				m_lRecordID = Long.parseLong(sIndex);
			}
		} else if (action != null && Intent.ACTION_INSERT.equals(action)) {
			// -1 marks a new record. loadRecord treats any ID not above 0 as new and shows the
			// defaults.
			m_lRecordID = -1;
		} else if (action != null && (Intent.ACTION_SEND.equals(action) || action.equalsIgnoreCase(ACTION_AUTO_SEND))) {
			// A shared item also starts a new record, but it is flagged so that cursorToUI fills
			// the subject and note from the shared content.
			m_lRecordID = -1;
			m_bIsNoteToSelf = true;
		} else {
			// -2 marks an action this screen cannot handle; the activity finishes before any view
			// is built.
			m_lRecordID = -2;
			Log.e(TAG, "Unknown action, exiting");
			finish();
			return;
		}

		// After a configuration change the form is not reloaded from the database: onResume skips
		// loadRecord while m_iResultCode is RESULT_SAVED_INSTANCE, so the restored view state is
		// kept.
		if (savedInstanceState != null) {
			m_iResultCode = RESULT_SAVED_INSTANCE;
		}

		// The window feature must be requested before initializeView calls setContentView, which
		// is why this comes last in onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initializeView();
	}

	/**
	 * Builds the form: looks up the views, wires the date checkboxes, buttons and probability
	 * field, fills the stage and owner spinners, and loads the currency map. The V6 quick options
	 * are set up at the end. Record data is not loaded here but later by loadRecord from onResume.
	 */
	@Override
	protected void initializeView() {
		super.initializeView();

		new ArrayList<>();
		mDateSetListener = new StcDateSetListener();
		// Local-zone formats are created as well, but the date buttons are rendered with the UTC
		// pair set up next.
		mDateFormat = ClxSimpleDateFormat.getLongDateFormat(getContext());
		mTimeFormat = ClxSimpleDateFormat.getTimeFormat(getContext());
		mDateFormatUTC = ClxSimpleDateFormat.getLongDateFormat(getContext());
		mTimeFormatUTC = ClxSimpleDateFormat.getTimeFormat(getContext());
		mDateFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
		mTimeFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		// On a tablet sub-screen the content view and title bar are supplied elsewhere, so both
		// are skipped here; the views are still looked up below.
		if (!isTabletSubScreen()) {		
			setContentView(R.layout.deals_edit);
			showTemplateViews(m_bIsTemplate);
		}

		m_iViewParentID = R.id.LinearLayout01;
		
		if (!isTabletSubScreen()) {
			TitleBarHelper.addTitleBar(this, (LinearLayout) findViewById(R.id.LinearLayoutTitle), this, 74);
		}
		
		if (isSmallEditScreen()) {
			Utility.changeEditText((ViewGroup) findViewById(R.id.LinearLayout01));
		}
		
		mSubjectEditText = (AutoCompleteTextView) findViewById(R.id.deal_subject);
		mNoteEditText = (EditText) findViewById(R.id.deal_note);		
		mLocationLabel = (TextView) findViewById(R.id.deal_location_label);
		mLocationEditText = (EditText) findViewById(R.id.deal_location);
				
		// Only the estimated and actual close boxes use the activity as listener; the open date
		// box gets a separate listener further down.
		mHasEstimatedCloseDate_CheckBox = (CheckBox) findViewById(R.id.deal_hasestimatedclosedate_checkbox);
		if (mHasEstimatedCloseDate_CheckBox != null) {
			mHasEstimatedCloseDate_CheckBox.setOnCheckedChangeListener(DealActivity.this);
		}

		mHasOpenDate_CheckBox = (CheckBox) findViewById(R.id.deal_hasopendate_checkbox);
		
		mHasActualCloseDate_CheckBox = (CheckBox) findViewById(R.id.deal_hasactualclosedate_checkbox);
		if (mHasActualCloseDate_CheckBox != null) {
			mHasActualCloseDate_CheckBox.setOnCheckedChangeListener(DealActivity.this);
		}

		mEstimatedCloseDate_Button = (Button) findViewById(R.id.deal_estimatedclosedate_button);
		mOpenDate_Button = (Button) findViewById(R.id.deal_opendate_button);
		mActualCloseDate_Button = (Button) findViewById(R.id.deal_actualclosedate_button);

		// Each button opens its own date dialog through an OnDateListener holding that dialog id;
		// the actual close button is wired inside the same check.
		if (mEstimatedCloseDate_Button != null && mOpenDate_Button != null) {
			OnDateListener estimatedCloseDateListener = new OnDateListener(ESTIMATED_CLOSE_DATE_DIALOG_ID);
			OnDateListener openListener = new OnDateListener(OPEN_DATE_DIALOG_ID);
			OnDateListener actualCloseDateListener = new OnDateListener(ACTUAL_CLOSE_DATE_DIALOG_ID);

			mEstimatedCloseDate_Button.setOnClickListener(estimatedCloseDateListener);
			mOpenDate_Button.setOnClickListener(openListener);
			mActualCloseDate_Button.setOnClickListener(actualCloseDateListener);
		}

		m_checkPrivate = (CheckBox) findViewById(R.id.CheckBoxPrivate);
		mProbability = (EditText) findViewById(R.id.deal_probability);

		if (mHasOpenDate_CheckBox != null) {
			// Same steps as onCheckedChanged, for the open date. Checking with no Calendar yet
			// creates today's date, redraws the button and opens the picker. Checking with a
			// Calendar reopens the picker through the button. Unchecking calls setOpenDate(0),
			// which unchecks the box and shows "not set".
			mHasOpenDate_CheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Ignore changes when loading the values
					if (m_bLoading || m_bUpdatingDate || m_bLoadingFromTemplate) return;
					
					// When checked, keep the existing date or start with the default date
					if (isChecked) {
						if (mCalOpenDate == null) {
							mCalOpenDate = getDefaultOpenDate();
							updateOpenDateTime();
							// The picker is not shown while state is being restored, so a box that
							// comes back checked does not pop up a dialog.
							if (!m_bRestoringState) showDialog(OPEN_DATE_DIALOG_ID);
						} else {
							mOpenDate_Button.performClick();
						}
					} else {
						setOpenDate(0);
					}
					updateQuickOptionsOpenDateValue();
				}
			});
		}
		
		initializeLinking(R.id.deal_linkinginfo_links, R.id.button_link_add, false);
		
		initializeCategories(R.id.deal_category_entries, R.id.button_category_add, false);

		setupLocationField(mLocationEditText, (ImageView) findViewById(R.id.imageLocationPickerSearch), 1);
		
		// Initialize the Attachment list
	    AttachmentListControl attachmentListControl = (AttachmentListControl) findViewById(R.id.attachmentListControl);
	    attachmentListControl.setThemeID(m_iThemeID);

	    initializeAttachmentListControl((AttachmentListControl) findViewById(R.id.attachmentListControl));
		
		// Make scrollbar show up while still allowing multi-line notes
		Utility.fixLargeEditText((EditText) findViewById(R.id.deal_note));

		// Update the font size of all controls
		updateAllFonts((LinearLayout) findViewById(R.id.LinearLayout01));	

		// Update the card theme of all controls
		updateCardTheme((LinearLayout) findViewById(R.id.LinearLayout01), m_iThemeID);
		
		registerForContextMenu(findViewById(m_iContextViewID));
		initContextMenu();
		
	    // Set the initial focus
		focusOnField();
	    
		if (App.getPrefLong("autoComplete", 1) == 1) setupAutocomplete((AutoCompleteTextView) findViewById(R.id.deal_subject), 12L);

		updateNoteFontSize(mNoteEditText);
		
		if (findViewById(R.id.buttonNoteDateTime) != null) {
			findViewById(R.id.buttonNoteDateTime).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onNoteDateTime();
				}
			});
		}

		m_layoutOwner = (LinearLayout) findViewById(R.id.linearLayoutOwner);
		m_cSpinnerOwner = (ButtonSpinner) findViewById(R.id.SpinnerOwner);
		// When the layout has an owner row but owners are not supported, the row is hidden;
		// otherwise the spinner is filled if it exists.
		if (m_layoutOwner != null && !isOwnerSupported()) {
			m_layoutOwner.setVisibility(View.GONE);
		} else {
			if (m_cSpinnerOwner != null) fillOwners(m_cSpinnerOwner);	
		}

		// On focus loss the text is normalised: non-numeric input becomes 0 and anything at or
		// above 100 becomes 100. For example "150" shows as "100" and "abc" as "0". Negative
		// numbers are kept here and only clamped to 0 on save.
		mProbability.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					int nProbability = 0;
					
					try {
						nProbability = Integer.parseInt(mProbability.getText().toString());
					} catch (Exception err) {
						nProbability = 0;
					}	
					if (nProbability >= 100) {
						nProbability = 100;
					}
					mProbability.setText(Integer.toString(nProbability));
					updateStatusField();				
				}
			}
		});

		// Small edit screens use a smaller spinner row layout; both adapters hold the same entries
		// from Deals.getStages.
		if (isSmallEditScreen()) {
			m_stageAdapter = new Utility.UtilityArrayAdapter<Deals.DealStageInfo>(getContext(),
					R.layout.simple_spinner_item_small, Deals.getStages(getContext()));
		} else {
			m_stageAdapter = new Utility.UtilityArrayAdapter<Deals.DealStageInfo>(getContext(),
					R.layout.utility_spinner_item, Deals.getStages(getContext()));
		}

		m_stageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_Stages = (ButtonSpinner) findViewById(R.id.buttonSpinnerStage);
		m_Stages.setAdapter(m_stageAdapter);

		// Get all currency info from the database
		m_hashCurrencyInfo = App.DB.getExpenseCurrencyInfoMap();
		
		mCost		= (EditText)findViewById(R.id.editTextCost);	
		mTotal		= (EditText)findViewById(R.id.editTextTotal);	
		mCustom1			= (EditText)findViewById(R.id.editTextCustom1);
		mCustom2			= (EditText)findViewById(R.id.editTextCustom2);
		
		// The quick-option bars and More button are only set up with the V6 interface or newer.
		if (App.useInterfaceV6OrHigher(getContext())) {
			initializeViewV6();
		}

		HtmlHelper.initializeHtmlEditButtons((LinearLayout) findViewById(R.id.linearLayoutHtmlEditButtons), mNoteEditText);
	}

	/**
	 * Looks up the three quick-option bars and the More controls, then fills each bar and wires
	 * the More listeners. Each initialize method returns early if its view is missing from the
	 * layout.
	 */
	private void initializeViewV6() {
		m_quickOptionsEstimatedCloseDate = (QuickOptionsHorizontalBar) findViewById(R.id.quickOptionsEstimatedCloseDate);
		m_quickOptionsOpenDate = (QuickOptionsHorizontalBar) findViewById(R.id.quickOptionsOpenDate);
		m_quickOptionsActualCloseDate = (QuickOptionsHorizontalBar) findViewById(R.id.quickOptionsActualCloseDate);
		
		m_buttonMore = (MoreButton) findViewById(R.id.buttonMore);
		m_checkAlwaysShowMore = (CheckBox) findViewById(R.id.checkBoxInCardLayoutAlwaysShowMore);
		
		initializeQuickOptionsEstimatedCloseDate();
		initializeQuickOptionsOpenDate();
		initializeQuickOptionsActualCloseDate();
		initializeMore();
	}

	/**
	 * Builds a ClxDatePickerDialog for the three date ids and returns the base-class dialog for
	 * any other id. The Calendar is created with today's date first, so the selection callback has
	 * a field to write to.
	 */
	@Override protected Dialog onCreateDialog(int id) {
		Dialog dialog = super.onCreateDialog(id);
		switch (id) {
			case ESTIMATED_CLOSE_DATE_DIALOG_ID:
				if (mCalEstimatedCloseDate == null) mCalEstimatedCloseDate = getDefaultEstimatedCloseDate();
				if (mCalEstimatedCloseDate != null) {
					ClxDatePickerDialog cExpenseDatePickerDialog = new ClxDatePickerDialog(getContext(), getDialogTheme());
					cExpenseDatePickerDialog.setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener() {
						@Override
						public void onDateSelected(int nYear, int nMonth, int nDayOfMonth) {
							long lLastExpenseDate = 0;
							
							if (mCalEstimatedCloseDate != null) {
								lLastExpenseDate = mCalEstimatedCloseDate.getTimeInMillis();
							}
							// The zone is switched to UTC before the day is set, so picking year
							// Y, month M, day D stores day D at 12:00 UTC.
							mCalEstimatedCloseDate.setTimeZone(TimeZone.getTimeZone("UTC"));
							// A year of 0 or less sets the time to 0 instead of a day.
							if (nYear > 0) {
								mCalEstimatedCloseDate.set(nYear, nMonth, nDayOfMonth, 0, 0, 0);
								mCalEstimatedCloseDate.set(Calendar.HOUR_OF_DAY, 12);
								mCalEstimatedCloseDate.set(Calendar.MILLISECOND, 0);
							} else {
								mCalEstimatedCloseDate.setTimeInMillis(0);
							}
							updateEstimatedCloseDateTime();
							updateQuickOptionsEstimatedCloseDateValue();
						}
					});
					dialog = cExpenseDatePickerDialog;
				}
				break;
			case OPEN_DATE_DIALOG_ID:
				if (mCalOpenDate == null) mCalOpenDate = getDefaultOpenDate();
				if (mCalOpenDate != null) {
					ClxDatePickerDialog cExpenseDatePickerDialog = new ClxDatePickerDialog(getContext(), getDialogTheme());
					cExpenseDatePickerDialog.setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener() {
						@Override
						public void onDateSelected(int nYear, int nMonth, int nDayOfMonth) {
							// Unlike the other two callbacks, this one does not set the zone
							// again. It relies on mCalOpenDate already being in UTC, which
							// getDefaultOpenDate, setDates and the quick-option path all provide.
							if (nYear > 0) {
								mCalOpenDate.set(nYear, nMonth, nDayOfMonth, 0, 0, 0);
								mCalOpenDate.set(Calendar.HOUR_OF_DAY, 12);
								mCalOpenDate.set(Calendar.MILLISECOND, 0);
							} else {
								mCalOpenDate.setTimeInMillis(0);
							}
							updateOpenDateTime();
							updateQuickOptionsOpenDateValue();
						}
					});
					dialog = cExpenseDatePickerDialog;
				}
				break;
			case ACTUAL_CLOSE_DATE_DIALOG_ID:
				if (mCalActualCloseDate == null) mCalActualCloseDate = getDefaultActualCloseDate();
				if (mCalActualCloseDate != null) {
					ClxDatePickerDialog cExpenseDatePickerDialog = new ClxDatePickerDialog(getContext(), getDialogTheme());
					cExpenseDatePickerDialog.setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener() {
						@Override
						public void onDateSelected(int nYear, int nMonth, int nDayOfMonth) {
							long lLastExpenseDate = 0;
							
							if (mCalActualCloseDate != null) {
								lLastExpenseDate = mCalActualCloseDate.getTimeInMillis();
							}
							mCalActualCloseDate.setTimeZone(TimeZone.getTimeZone("UTC"));
							if (nYear > 0) {
								mCalActualCloseDate.set(nYear, nMonth, nDayOfMonth, 0, 0, 0);
								mCalActualCloseDate.set(Calendar.HOUR_OF_DAY, 12);
								mCalActualCloseDate.set(Calendar.MILLISECOND, 0);
							} else {
								mCalActualCloseDate.setTimeInMillis(0);
							}
							updateActualCloseDateTime();
							updateQuickOptionsActualCloseDateValue();
						}
					});
					dialog = cExpenseDatePickerDialog;
				}
				break;
		}

		return dialog;
	}
	
	/**
	 * Runs before each showing and moves the picker to the stored day. A missing date, or one at 0
	 * millis, is first replaced by today's date, so a cleared date opens on today rather than on
	 * time 0.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		case ESTIMATED_CLOSE_DATE_DIALOG_ID:
			ClxDatePickerDialog cExpenseDatePickerDialog = (ClxDatePickerDialog) dialog;
			
			if (mCalEstimatedCloseDate == null || mCalEstimatedCloseDate.getTimeInMillis() == 0) {
				mCalEstimatedCloseDate = getDefaultEstimatedCloseDate();
			}
			
			// initialize sets what the picker shows and setSelectedDate marks the day; both take
			// the year, month and day fields of the Calendar in its own zone.
			cExpenseDatePickerDialog.initialize(mCalEstimatedCloseDate.get(Calendar.YEAR), mCalEstimatedCloseDate.get(Calendar.MONTH), mCalEstimatedCloseDate.get(Calendar.DATE));
			cExpenseDatePickerDialog.setSelectedDate(mCalEstimatedCloseDate.get(Calendar.YEAR), mCalEstimatedCloseDate.get(Calendar.MONTH), mCalEstimatedCloseDate.get(Calendar.DATE));
			break;
		case OPEN_DATE_DIALOG_ID:
			cExpenseDatePickerDialog = (ClxDatePickerDialog) dialog;
			
			if (mCalOpenDate == null || mCalOpenDate.getTimeInMillis() == 0) {
				mCalOpenDate = getDefaultOpenDate();
			}
			
			cExpenseDatePickerDialog.initialize(mCalOpenDate.get(Calendar.YEAR), mCalOpenDate.get(Calendar.MONTH), mCalOpenDate.get(Calendar.DATE));
			cExpenseDatePickerDialog.setSelectedDate(mCalOpenDate.get(Calendar.YEAR), mCalOpenDate.get(Calendar.MONTH), mCalOpenDate.get(Calendar.DATE));
			break;
		case ACTUAL_CLOSE_DATE_DIALOG_ID:
			cExpenseDatePickerDialog = (ClxDatePickerDialog) dialog;
			
			if (mCalActualCloseDate == null || mCalActualCloseDate.getTimeInMillis() == 0) {
				mCalActualCloseDate = getDefaultActualCloseDate();
			}
			
			cExpenseDatePickerDialog.initialize(mCalActualCloseDate.get(Calendar.YEAR), mCalActualCloseDate.get(Calendar.MONTH), mCalActualCloseDate.get(Calendar.DATE));
			cExpenseDatePickerDialog.setSelectedDate(mCalActualCloseDate.get(Calendar.YEAR), mCalActualCloseDate.get(Calendar.MONTH), mCalActualCloseDate.get(Calendar.DATE));
			break;
		}
	}

	/**
	 * Only non-null dates are written, so a missing key on restore means that date was never
	 * created and its field is left alone.
	 */
	@Override protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (outState != null) {
			if (mCalEstimatedCloseDate != null) {
				outState.putLong("mCalEstimatedCloseDate", mCalEstimatedCloseDate.getTimeInMillis());
			}
			if (mCalOpenDate != null) {
				outState.putLong("mCalOpenDate", mCalOpenDate.getTimeInMillis());
			}
			if (mCalActualCloseDate != null) {
				outState.putLong("mCalActualCloseDate", mCalActualCloseDate.getTimeInMillis());
			}
			// Saving the ID lets the restored activity keep an ID assigned by an earlier insert,
			// not the one parsed from the intent.
			outState.putLong("mId", m_lRecordID);
			outState.putBoolean("m_bShowMore", m_bShowMore);
		}
		checkSaveInstanceStateBundle(outState);
	}

	/**
	 * Each saved date is passed through verifyUntimedDateInUTC and then to its set...Date method,
	 * which checks or unchecks the box, depending on whether the value is 0, and redraws the
	 * button.
	 */
	@Override protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("mCalEstimatedCloseDate")) {
				if (mCalEstimatedCloseDate == null) {
					mCalEstimatedCloseDate = getDefaultEstimatedCloseDate();
				}
				mCalEstimatedCloseDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(savedInstanceState.getLong("mCalEstimatedCloseDate")));
				setEstimatedCloseDate(mCalEstimatedCloseDate.getTimeInMillis());
			}
			if (savedInstanceState.containsKey("mCalOpenDate")) {
				if (mCalOpenDate == null) {
					mCalOpenDate = getDefaultOpenDate();
				}
				mCalOpenDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(savedInstanceState.getLong("mCalOpenDate")));
				setOpenDate(mCalOpenDate.getTimeInMillis());
			}
			if (savedInstanceState.containsKey("mCalActualCloseDate")) {
				if (mCalActualCloseDate == null) {
					mCalActualCloseDate = getDefaultActualCloseDate();
				}
				mCalActualCloseDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(savedInstanceState.getLong("mCalActualCloseDate")));
				setActualCloseDate(mCalActualCloseDate.getTimeInMillis());
			}
			m_lRecordID = savedInstanceState.getLong("mId");
			m_bShowMore = savedInstanceState.getBoolean("m_bShowMore");
			// Card visibility is reapplied from the restored flag.
			showMore(m_bShowMore);
		}
	}

	@Override protected void onResume() {
		super.onResume();

		// The record is reloaded from the database on every resume except after a state restore or
		// when the base class asked to skip it.
		if (m_iResultCode != RESULT_SAVED_INSTANCE && !m_bSkipLoad) loadRecord();

		// Reset the return code in case they back out without saving
		m_iResultCode = RESULT_OK;
		m_bSkipLoad = false;
	}

	/**
	 * Fills the form from a deal row read by column position, or with new-record defaults when the
	 * cursor is null. It runs inside loadRecord with m_bLoading set, so the checkbox changes it
	 * makes do not open pickers.
	 */
	@Override
	protected void cursorToUI(Cursor cursor) {
		if (cursor != null) {
	   		// The columns used are 1 for the subject, 6 for the location, 5 for the note, 8 and
	   		// then 2 for the categories, and 3, 11 and 4 for the estimated close, open and actual
	   		// close dates.
	   		String sSubject = cursor.getString(1);
	   		if (mSubjectEditText != null) mSubjectEditText.setText(sSubject, TextView.BufferType.EDITABLE);
	   		m_sSubject = sSubject;
    		String sLocation = cursor.getString(6);
    		if (mLocationEditText != null) mLocationEditText.setText(sLocation);
    		
    		// Remove the length filter in case the note is long
    		String sNote = cursor.getString(5);
    		if (mNoteEditText != null) {
    			removeLengthFilter(mNoteEditText);
    			// A note accepted by useHTMLNotes is shown as styled text and flagged so that it
    			// is saved back as HTML; any other note is shown as plain text after its tabs are
    			// fixed.
    			if (useHTMLNotes(sNote)) {
    				mNoteEditText.setText(textToHTMLSpan(sNote), TextView.BufferType.EDITABLE);
    				m_bSaveNoteAsHTML = true;
    			} else {
    	    		mNoteEditText.setText(fixNoteTabs(sNote), TextView.BufferType.EDITABLE);
    			}
    		}
    		
    		// Read the multi categories first, the single category if there are none
    		String sCategories = cursor.getString(8);
    		if (sCategories == null || sCategories.length() == 0) {
    			sCategories = cursor.getString(2);
    		}
			    		
    		// A stored value of 0 for any of the three dates means not set, and setDates then
    		// unchecks its box.
    		setDates(cursor.getLong(3), cursor.getLong(11), cursor.getLong(4));
    		long lStatus = cursor.getLong(9);
    		long lStage = cursor.getLong(37);
    		int nPosition = 0;
    		// If no entry matches both the stored stage and status, nPosition stays 0 and the
    		// first spinner entry is selected.
    		int nCount = m_stageAdapter.getCount();

    		// Search through the spinner list for the matching item from the current record 
    		for(int i = 0; i < nCount ; i++) {
    			Deals.DealStageInfo selection = m_stageAdapter.getItem(i);
    			
    			if(selection.Stage == lStage && selection.Status == lStatus) {
    				nPosition = i;
    				break;
    			} 
    		}   		
			m_Stages.setSelection(nPosition);

			// Any positive value counts as private.
			long lPrivate = cursor.getLong(12); 
    		if (lPrivate > 0) {
				m_checkPrivate.setChecked(true);
    		} else {
    			m_checkPrivate.setChecked(false);
    		}
    		
    		addLinks(cursor.getString(13), cursor.getString(14), "");
    		
    		// The coordinates are kept both in the base-class fields and in m_cLocation, which
    		// recordToContentValues writes back.
    		m_dLocationLongitude = cursor.getDouble(20);
    		m_dLocationLatitude = cursor.getDouble(21);
    		
    		m_cLocation.Name = cursor.getString(6);
    		m_cLocation.Latitude = cursor.getDouble(21);
    		m_cLocation.Longitude = cursor.getDouble(20);
    		m_cLocation.Company = cursor.getString(26);
    		m_cLocation.Street = cursor.getString(27);
    		m_cLocation.City = cursor.getString(28);
    		m_cLocation.State = cursor.getString(29);
    		m_cLocation.Zip = cursor.getString(30);
    		m_cLocation.Country = cursor.getString(31);
    		m_cLocation.MapFile = cursor.getString(33);
    		m_cLocation.MapFileOther = cursor.getString(34);
    		m_cLocation.MapType = cursor.getInt(32);
    		
			updateCategory(sCategories);
			
	    	AttachmentListControl attachmentListControl = (AttachmentListControl) findViewById(R.id.attachmentListControl);
	    	// The list is cleared first, so a reload does not list the same attachments twice.
	    	attachmentListControl.clearAttachments();
	    	attachmentListControl.addAttachments(App.DB.getAttachmentInfos(9, cursor.getLong(0)));
	    	BaseActivity.updateAllFonts(attachmentListControl);
			
		    if (m_cSpinnerOwner != null && isOwnerSupported()) loadOwner(m_cSpinnerOwner, cursor.getString(42));
		    
			//Format the probability value
		    int nProbability = cursor.getInt(10);
    		// A stored probability outside 1..100 is shown as 0. For example 150 and -5 both
    		// display "0", while 100 displays "100".
    		if (nProbability > 100 || nProbability <= 0) {
    			mProbability.setText("0");
    		} else {
    			mProbability.setText(Integer.toString(nProbability));
    		}
		    
		    // The total prefers the text in column 45; the integer in column 38 is only used when
		    // that text is empty, null or "0". Either value is formatted with the currency's
		    // symbol and digits when the currency is known. The symbol is then stripped so the
		    // field holds only the number, and zero-like results ("0", "0.00") leave the field
		    // empty.
		    String sTotal = cursor.getString(45);
		    long lIntTotal = cursor.getLong(38);
		    m_lCurrencyID = cursor.getLong(39);
		    // The lookup returns null when the stored currency ID has no entry in the map, and the
		    // total and cost are then shown without currency formatting.
		    ClSqlDatabase.ExpenseCurrencyInfo cInfo = m_hashCurrencyInfo.get(m_lCurrencyID);
		    
		    if (sTotal != null && !sTotal.equalsIgnoreCase("0") && sTotal.length() > 0) {
		    	if (cInfo != null) sTotal = Expenses.getFormattedCurrency(cInfo.Symbol, cInfo.Digits, sTotal);
    		} else if (lIntTotal > 0) {
    			if (cInfo != null) {
    				sTotal = Expenses.getFormattedCurrency(cInfo.Symbol, cInfo.Digits, lIntTotal);
    			} else {
    				sTotal = Long.toString(lIntTotal);
    			}
    		}
		    
	    	if (cInfo != null && sTotal != null) sTotal = sTotal.replace(cInfo.Symbol, "");
		    if (sTotal == null || sTotal.length() == 0 || sTotal.equalsIgnoreCase("0") || sTotal.equalsIgnoreCase("0.00")) sTotal = "";
		    		    
		    mTotal.setText(sTotal);
			
	    	// Cost reads only the text in column 46 and follows the same formatting, symbol
	    	// stripping and blank-on-zero steps as the total.
	    	String sCost = cursor.getString(46);
	    	if (cInfo != null) sCost = Expenses.getFormattedCurrency(cInfo.Symbol, cInfo.Digits, sCost);
    		if (cInfo != null && sCost != null) sCost = sCost.replace(cInfo.Symbol, "");
		    if (sCost == null || sCost.length() == 0 || sCost.equalsIgnoreCase("0") || sCost.equalsIgnoreCase("0.00")) sCost = "";
			
		    mCost.setText(sCost);
	    	mCustom1.setText(cursor.getString(40));
	    	mCustom2.setText(cursor.getString(41));	
		} else {
			// Show the defaults for new records.  
			Intent intent = getIntent();
			
			// New record: all three dates are unchecked and shown as "not set". The Calendar
			// fields are then set to null below, so the first check of a box starts from today's
			// date.
			setEstimatedCloseDate(0);
			setOpenDate(0);
			setActualCloseDate(0);
			
			String categories = null;
			
			// The category comes from the intent extra, then from the deal default preference; a
			// value of "-" means no category. Intent extras are ignored on a tablet sub-screen.
			if (!isTabletSubScreen() && intent != null) categories = intent.getStringExtra("extraCategory");
						
			if (categories == null || categories.length() == 0) {
				categories = App.getPrefStr("defaultCategoryDeal", "");
			}
			
			if (categories == null || categories.equalsIgnoreCase("-")) {
				categories = "";
			}
			
			// Contacts passed by the caller are linked. With the locationLinkedContacts preference
			// on, the first contact's address fills the location.
			if (!isTabletSubScreen() && intent != null) { // Link any contacts passed in
				String result;			
				result = intent.getStringExtra("extraMultiContactIds");
				
				addLinks(result, intent.getStringExtra("extraMultiContactNames"), "");

				if (App.getPrefBool("locationLinkedContacts")) {
					long contactID = CL_Tables.getFirstEntryInListAsLong(result);
					addContactAddressToLocation(contactID);
				}
			}
			
			// initialize the dates
			mCalEstimatedCloseDate = null;
			mCalOpenDate = null;
			mCalActualCloseDate = null;
			
			updateStatusField();
			
	    	updateCategory(categories);

			if (intent != null) { // Populate the private flag and the note
				boolean bMarkPrivate = intent.getBooleanExtra("extraPrivate", false);
				if(bMarkPrivate)m_checkPrivate.setChecked(true);				

				if (intent.hasExtra("extraNote")) {
					mNoteEditText.setText(intent.getStringExtra("extraNote"));
				}
			}
			
			if (m_cSpinnerOwner != null && isOwnerSupported()) loadDefaultOwner(m_cSpinnerOwner);
			
			mProbability.setText("0");
			
		    // Shared text is applied after extraNote, so it replaces any note set from that extra.
		    if (intent != null) {
				boolean bMarkPrivate = intent.getBooleanExtra("extraPrivate", false);
				if(bMarkPrivate)m_checkPrivate.setChecked(true);

				if (intent.hasExtra("extraNote")) {
					mNoteEditText.setText(intent.getStringExtra("extraNote"));
				}

				// Process intent filters here
				if (intent.hasExtra(Intent.EXTRA_TEXT)) {
					mNoteEditText.setText(intent.getStringExtra(Intent.EXTRA_TEXT));
				}
				
				// For a shared item the subject becomes a fixed string, and a shared stream, if
				// present, replaces the note text.
				if (m_bIsNoteToSelf) {
					mSubjectEditText.setText(getString(R.string.note_to_self));
					if (intent.hasExtra(Intent.EXTRA_STREAM)) {
						mNoteEditText.setText(getStringFromStream(intent.getExtras().get(Intent.EXTRA_STREAM).toString()));
					}
				}
		    }
	    }//end else

		// Quick-option highlights are refreshed for both loaded and new records, and the More
		// cards follow the preference.
		if (App.useInterfaceV6OrHigher(getContext())) {
			updateQuickOptionsEstimatedCloseDateValue();
			updateQuickOptionsOpenDateValue();
			updateQuickOptionsActualCloseDateValue();
			showMore(App.getPrefBool("dealShowMoreByDefault"));
		}
	}
	
	/**
	 * Picks the data source for the form: a stored template, a deal converted to template fields
	 * when m_lTemplateFromID is non-zero, or the deal itself. m_bLoading stays true throughout, so
	 * the listeners ignore the changes cursorToUI makes.
	 */
	@Override
	protected void loadRecord() {
		super.loadRecord();

		m_bLoading = true;
		
		Cursor cursor = null;
		Cursor cursorTemplate = null;

		if (m_lRecordID > 0 && App.DB != null) {
			if (m_bIsTemplate) {
				// With m_lTemplateFromID at 0 the record ID is a template ID. Otherwise
				// m_lRecordID is read as a deal, run through dealToTemplate, and the template's
				// JSON data field is turned into a cursor with this record type's fields.
				if (m_lTemplateFromID == 0) {
					cursorTemplate = App.DB.getTemplate(m_lRecordID);
					if (cursorTemplate != null && cursorTemplate.moveToFirst()) {
						cursor = App.DB.templateToDeal(cursorTemplate);
					}
				} else {
					Cursor cursorDeal = App.DB.getDeal(m_lRecordID);
					if (cursorDeal != null) {
						if (cursorDeal.moveToFirst()) {
							ContentValues contentValues = App.DB.dealToTemplate(ClSqlDatabase.cursorToContentValues(cursorDeal));
							ContentValues contentValuesJson = ClSqlDatabase.JSONtoContentValues(contentValues.getAsString("data"));
							cursor = ClSqlDatabase.contentValuesToCursor(ClSqlDatabase.getFields(getRecordType()), contentValuesJson);
						}
						cursorDeal.close();
					}
				}
			} else {
				cursor = App.DB.getDeal(m_lRecordID);
			}
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					cursorToUI(cursor);
				}
				cursor.close();
				
				// The template name is read here because cursorTemplate is closed just below.
				if (m_bIsTemplate && cursorTemplate != null) {
					((EditText)findViewById(R.id.editTextTemplateName)).setText(cursorTemplate.getString(1));
				}
			}
			if (cursorTemplate != null) {
				cursorTemplate.close();
			}
		} else {
			// An ID of 0 or less, or no database, shows the new-record defaults.
			cursorToUI(null);
		}

		m_bLoading = false;
		
		if (m_lRecordID > 0) {
			if (Log.isEnabled()) {
				Log.d(TAG, "loadRecord() " + mSubjectEditText.getText() + " [ID=" + m_lRecordID + "]");
			}
		} else {
			Log.d(TAG, "loadRecord() [new record]");
		}
	}
	
	/**
	 * Sets all three Calendar fields from stored millis, then checks or unchecks each box and
	 * redraws its button. A value of 0 never creates a Calendar, but an existing Calendar is still
	 * overwritten with it.
	 */
	private void setDates(long lEstimatedCloseDate, long lOpenDate, long lActualCloseDate)
	{
		if (mOpenDate_Button != null && mEstimatedCloseDate_Button != null) {
			// Set the calendar times first, the UI is updated below
			if (mCalEstimatedCloseDate == null) {
				if (lEstimatedCloseDate != 0) {
					mCalEstimatedCloseDate = getDefaultEstimatedCloseDate();
					mCalEstimatedCloseDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(lEstimatedCloseDate));
				}
			} else {
				mCalEstimatedCloseDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(lEstimatedCloseDate));
			}
			
			if (mCalOpenDate == null) {
				if (lOpenDate != 0) {
					mCalOpenDate = getDefaultOpenDate();
					mCalOpenDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(lOpenDate));
				}
			} else {
				mCalOpenDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(lOpenDate));
			}
			
			if (mCalActualCloseDate == null) {
				if (lActualCloseDate != 0) {
					mCalActualCloseDate = getDefaultActualCloseDate();
					mCalActualCloseDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(lActualCloseDate));
				}
			} else {
				mCalActualCloseDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(lActualCloseDate));
			}
			
			// Each existing field is normalised again and switched to UTC, so later reads of its
			// year, month and day give the stored UTC day.
			if (mCalOpenDate != null) {
				mCalOpenDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(mCalOpenDate.getTimeInMillis()));
				mCalOpenDate.setTimeZone(TimeZone.getTimeZone("UTC"));	
			}
			
			if (mCalEstimatedCloseDate != null) {
				mCalEstimatedCloseDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(mCalEstimatedCloseDate.getTimeInMillis()));
				mCalEstimatedCloseDate.setTimeZone(TimeZone.getTimeZone("UTC"));	
			}
					
			if (mCalActualCloseDate != null) {
				mCalActualCloseDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(mCalActualCloseDate.getTimeInMillis()));
				mCalActualCloseDate.setTimeZone(TimeZone.getTimeZone("UTC"));	
			}

			// Box and button follow the input value, not the Calendar: a 0 input unchecks the box
			// and shows "not set" even when a Calendar remains. The update call can also move the
			// open date.
			if (lEstimatedCloseDate != 0) {
				mHasEstimatedCloseDate_CheckBox.setChecked(true);
				updateEstimatedCloseDateTime();
			} else {
				mHasEstimatedCloseDate_CheckBox.setChecked(false);
				mEstimatedCloseDate_Button.setText(R.string.not_set);
			}
			
			if (lOpenDate != 0) {
				mHasOpenDate_CheckBox.setChecked(true);
				updateOpenDateTime();
			} else {
				mHasOpenDate_CheckBox.setChecked(false);
				mOpenDate_Button.setText(R.string.not_set);
			}

			if (lActualCloseDate != 0) {				
				mHasActualCloseDate_CheckBox.setChecked(true);
				updateActualCloseDateTime();
			} else {
				mHasActualCloseDate_CheckBox.setChecked(false);
				mActualCloseDate_Button.setText(R.string.not_set);
			}
		}
	}
	
	/**
	 * The one-date form of setDates. A non-zero value is stored, creating the Calendar if needed,
	 * and the box is checked and the button redrawn; a 0 value unchecks the box and shows "not
	 * set".
	 */
	private void setEstimatedCloseDate(long lDateTime) {
		if (mOpenDate_Button != null && mEstimatedCloseDate_Button != null) {
			// Set the calendar time first, the UI is updated below
			if (mCalEstimatedCloseDate == null) {
				if (lDateTime != 0) {
					mCalEstimatedCloseDate = getDefaultEstimatedCloseDate();
					mCalEstimatedCloseDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(lDateTime));
				}
			} else {
				mCalEstimatedCloseDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(lDateTime));
			}
			
			if (lDateTime != 0) {
				mHasEstimatedCloseDate_CheckBox.setChecked(true);
				updateEstimatedCloseDateTime();
			} else {
				mHasEstimatedCloseDate_CheckBox.setChecked(false);
				mEstimatedCloseDate_Button.setText(R.string.not_set);
			}
		}
	}
	
	private void setOpenDate(long lDateTime)
	{
		if (mOpenDate_Button != null && mEstimatedCloseDate_Button != null) {
			// Set the calendar time first, the UI is updated below
			if (mCalOpenDate == null) {
				if (lDateTime != 0) {
					mCalOpenDate = getDefaultOpenDate();
					mCalOpenDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(lDateTime));
				}
			} else {
				mCalOpenDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(lDateTime));
			}
			
			if (lDateTime != 0) {
				mHasOpenDate_CheckBox.setChecked(true);
				updateOpenDateTime();
			} else {
				mHasOpenDate_CheckBox.setChecked(false);
				mOpenDate_Button.setText(R.string.not_set);
			}
		}
	}
	
	private void setActualCloseDate(long lDateTime)
	{
		if (mOpenDate_Button != null && mEstimatedCloseDate_Button != null && mActualCloseDate_Button != null) {
			// Set the calendar time first, the UI is updated below
			if (mCalActualCloseDate == null) {
				if (lDateTime != 0) {
					mCalActualCloseDate = getDefaultEstimatedCloseDate();
					mCalActualCloseDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(lDateTime));
				}
			} else {
				mCalActualCloseDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(lDateTime));
			}
			
			if (lDateTime != 0) {
				mHasActualCloseDate_CheckBox.setChecked(true);
				updateActualCloseDateTime();
			} else {
				mHasActualCloseDate_CheckBox.setChecked(false);
				mActualCloseDate_Button.setText(R.string.not_set);
			}
		}
	}
	
	/**
	 * True only when the Calendar exists and the box is checked, so a Calendar left behind after
	 * unchecking does not count as a set date.
	 */
	private boolean hasEstimatedCloseDate() {
		if (mCalEstimatedCloseDate == null) {
			return(false);
		} else {	
			if (mHasEstimatedCloseDate_CheckBox != null && mHasEstimatedCloseDate_CheckBox.isChecked()) return(true);
			return(false);
		}
	}
	
	private boolean hasActualCloseDate() {
		if (mCalActualCloseDate == null) {
			return(false);
		} else {	
			if (mHasActualCloseDate_CheckBox != null && mHasActualCloseDate_CheckBox.isChecked()) return(true);
			return(false);
		}
	}
	
	private boolean hasOpenDate() {
		if (mCalOpenDate == null) {
			return(false);
		} else {	
			if (mHasOpenDate_CheckBox != null && mHasOpenDate_CheckBox.isChecked()) return(true);
			return(false);
		}
	}
	
	/**
	 * Returns the stored day at 12:00:00.000 UTC, or 0 when the button is missing or not itself
	 * VISIBLE, or when the Calendar is null. The field is changed in place, so a Calendar at 00:00
	 * UTC on some day is left at 12:00 UTC on that same day.
	 */
	private long getEstimatedCloseDate() {
		if (mEstimatedCloseDate_Button == null) {
			return(0);
		} else if (mCalEstimatedCloseDate != null && mEstimatedCloseDate_Button.getVisibility() == View.VISIBLE) {
			mCalEstimatedCloseDate.setTimeZone(TimeZone.getTimeZone("UTC"));
			mCalEstimatedCloseDate.set(Calendar.HOUR_OF_DAY, 12);
			mCalEstimatedCloseDate.set(Calendar.MINUTE, 0);
			mCalEstimatedCloseDate.set(Calendar.SECOND, 0);
			mCalEstimatedCloseDate.set(Calendar.MILLISECOND, 0);
			return(mCalEstimatedCloseDate.getTimeInMillis());
		} else {
			return(0);
		}
	}
	
	private long getOpenDate() {
		if (mOpenDate_Button == null) {
			return(0);
		} else if (mCalOpenDate != null && mOpenDate_Button.getVisibility() == View.VISIBLE) {
			mCalOpenDate.setTimeZone(TimeZone.getTimeZone("UTC"));
			mCalOpenDate.set(Calendar.HOUR_OF_DAY, 12);
			mCalOpenDate.set(Calendar.MINUTE, 0);
			mCalOpenDate.set(Calendar.SECOND, 0);
			mCalOpenDate.set(Calendar.MILLISECOND, 0);
			return(mCalOpenDate.getTimeInMillis());
		} else {
			return(0);
		}
	}
	
	private long getActualCloseDate() {
		if (mActualCloseDate_Button == null) {
			return(0);
		} else if (mCalActualCloseDate != null && mActualCloseDate_Button.getVisibility() == View.VISIBLE) {
			mCalActualCloseDate.setTimeZone(TimeZone.getTimeZone("UTC"));
			mCalActualCloseDate.set(Calendar.HOUR_OF_DAY, 12);
			mCalActualCloseDate.set(Calendar.MINUTE, 0);
			mCalActualCloseDate.set(Calendar.SECOND, 0);
			mCalActualCloseDate.set(Calendar.MILLISECOND, 0);
			return(mCalActualCloseDate.getTimeInMillis());
		} else {
			return(0);
		}
	}

	private void updateStatusField() {
	}//end updateStatusField
	
	/**
	 * Reads every form field into column/value pairs. An exception is logged and the pairs
	 * collected up to that point are returned, so a caller may receive a partial set.
	 */
	@Override
	protected ContentValues recordToContentValues() {
		ContentValues cv = new ContentValues();
		Calendar 		calNow = Calendar.getInstance();
		
		try {
			String sSubject			= mSubjectEditText.getText().toString();
			String sNote			= noteToString(mNoteEditText);
			String sLocation        = mLocationEditText.getText().toString();

			updateStatusField();
			
			long lPrivate   		= 0;
			boolean bMarkPrivate    = m_checkPrivate.isChecked();
			lPrivate = bMarkPrivate ? 1 : 0;
								
			cv.put("subject", sSubject);
			cv.put("note", sNote);
			cv.put("location", sLocation);
			// The first category fills the single-category column and the normalised list fills
			// multiCategory; cursorToUI reads them back in the reverse order.
			cv.put("clxcategory", Categories.getFirstCategory(m_sCategories));
			cv.put("multiCategory", Categories.getNormalizedCategoryList(m_sCategories));
			cv.put("modifiedHH",  System.currentTimeMillis());
			cv.put("private", lPrivate);
			
			// A date is saved only while its box is checked; otherwise 0 is written, which
			// cursorToUI reads as not set.
			if (mEstimatedCloseDate_Button != null) {
				long lDateTime = getEstimatedCloseDate();
				cv.put("estCloseDate", mHasEstimatedCloseDate_CheckBox.isChecked() ? lDateTime : 0);
			}		
			if (mOpenDate_Button != null) {
				long lDateTime = getOpenDate();
				cv.put("openDate", mHasOpenDate_CheckBox.isChecked() ? lDateTime : 0);
			}			
			if (mActualCloseDate_Button != null) {
				long lDateTime = getActualCloseDate();
				cv.put("actualCloseDate", mHasActualCloseDate_CheckBox.isChecked() ? lDateTime : 0);
			}
			
			// Update the multi contact linking fields
			cv.put("multiContactIds", getLinkIds());
			cv.put("multiContactNames", getLinkNames());	
			
		    cv.put("locLat", m_cLocation.Latitude);
		    cv.put("locLong", m_cLocation.Longitude);
		    cv.put("locCompany", m_cLocation.Company);
		    cv.put("locStreet", m_cLocation.Street);
		    cv.put("locCity", m_cLocation.City);
		    cv.put("locState", m_cLocation.State);
		    cv.put("locZip", m_cLocation.Zip);
		    cv.put("locCountry", m_cLocation.Country);
		    cv.put("locMapFile", m_cLocation.MapFile);
		    cv.put("locMapFileOther", m_cLocation.MapFileOther);
		    cv.put("locMapType", m_cLocation.MapType);
		            
		    if (m_cSpinnerOwner != null && isOwnerSupported()) {
		    		cv.put("userID", getOwner(m_cSpinnerOwner));
		    }
		    
			// Probability is clamped to the range 0 to 100. A non-numeric field counts as 0.
			int nProbability = 0;
			try {
				nProbability = Integer.parseInt(mProbability.getText().toString());
			} catch (NumberFormatException err) {
				nProbability = 0;
			}
			
			if(nProbability >= 100) {
				nProbability = 100;
			} else if(nProbability <= 0) {
				nProbability = 0;
			}	
			
			cv.put("probability",nProbability);
			
			// The selected entry supplies both status and stage; with no selection neither column
			// is written.
			Deals.DealStageInfo	selection	= (Deals.DealStageInfo) m_Stages.getSelectedItem();
			
			if (selection != null) {
				cv.put("status", selection.Status);
				cv.put("stage", selection.Stage);
			}
			
		    String sTotal = "";
		    ClSqlDatabase.ExpenseCurrencyInfo cInfo = m_hashCurrencyInfo.get(m_lCurrencyID);
			
		    // Remove the currency symbol before the amount is parsed
		    sTotal = mTotal.getText().toString();
		    if (cInfo != null) sTotal = sTotal.replace(cInfo.Symbol, "");
		    
		    // The cleaned text is parsed into the integer total column, and the text itself goes
		    // to totalString, which cursorToUI prefers when reading back.
		    long prize = Expenses.getAmountFromFormattedCurrency(sTotal, 
		    		cInfo != null ? cInfo.Symbol : null, cInfo != null ? cInfo.Digits : null);
		
		    cv.put("totalString", sTotal);
			cv.put("total", prize);
		            
		    // Cost is stored only as the typed text.
		    cv.put("priceString", mCost.getText().toString());
			cv.put("user1", mCustom1.getText().toString());
			cv.put("user2", mCustom2.getText().toString());	
		} catch (Exception err) {
			Log.e(TAG, "recordToContentValues()", err);
		}
		return(cv);		
	}
	
	/**
	 * Writes the form to the database. It returns false only when there is no database; otherwise
	 * it returns true, including when nothing was written or an exception was logged.
	 */
	@Override
	public boolean saveRecord() {
		final ContentValues	CV;
		
		super.saveRecord();
		
		if (App.DB == null) {
			return(false);
		}

		try {
			CV = recordToContentValues();
            
			String vSubject = "";
			String vNote = "";
			String vLocation = "";
			boolean hasText;
			
			if(CV.containsKey("subject"))vSubject = CV.getAsString("subject");
			if(CV.containsKey("note"))vNote = CV.getAsString("note");
			if(CV.containsKey("location"))vLocation = CV.getAsString("location");
			
			// True when any of note, subject or location is non-empty; a new deal without any of
			// them is not inserted.
			hasText = vNote != null && vNote.length() > 0 ||
					vSubject != null && vSubject.length() > 0 ||
					vLocation != null && vLocation.length() > 0;
			
			// Template mode: the deal values go through dealToTemplate and are saved when there is
			// text or a template name. An existing template with a positive ID and no
			// m_lTemplateFromID is updated; otherwise a new template is inserted and its ID
			// replaces m_lRecordID.
			if (m_bIsTemplate) {
				ContentValues cvTemplate = App.DB.dealToTemplate(CV);
				cvTemplate.put("name", ((EditText)findViewById(R.id.editTextTemplateName)).getText().toString());
				cvTemplate.put("modifiedHH", System.currentTimeMillis());
				
				if (hasText || cvTemplate.getAsString("name").length() > 0) {
					if (m_lRecordID > 0 && m_lTemplateFromID == 0) {
						App.DB.updateTemplate(m_lRecordID, cvTemplate);
					} else {
						m_lRecordID = App.DB.insertTemplate(cvTemplate);
					}
				}
			} else {
	            // Save the attachments
	            AttachmentListControl attachmentListControl = (AttachmentListControl) findViewById(R.id.attachmentListControl);
	            
				// The creation time is set only for records not yet in the database.
				if (m_lRecordID <= 0) {
					CV.put("createDate", System.currentTimeMillis());
				}
				
				// Existing deal: attachments are synced first. The row is written, the toast shown
				// and related contacts updated only when isDealChanged reports a difference or the
				// attachments changed.
				if (m_lRecordID > 0) {
					boolean bAttachmentsChanged = App.DB.updateAttachmentsForRecord(9, m_lRecordID, attachmentListControl.getAttachments());
					if (App.DB.isDealChanged(CV, m_lRecordID) || bAttachmentsChanged) {
						Toast.makeText(getContext(), R.string.save_record, Toast.LENGTH_SHORT).show();
						App.DB.updateDeal(m_lRecordID, CV);
						updateLinkedContactsHasHistory();

						// Update next action on related contacts
						String sDealContacts = CV.getAsString("multiContactIds");
						App.DB.updateContactNextAction(sDealContacts);
						this.onUserChangedRecord(9, m_lRecordID);
					}
				} else {
					if (hasText) {// Only add this deal if it has a subject, note or location
						Toast.makeText(getContext(), R.string.save_record, Toast.LENGTH_SHORT).show();
						
						// Attachments are stored after the insert because they need the new record
						// ID.
						m_lRecordID = App.DB.insertDeal(CV);
						App.DB.updateAttachmentsForRecord(9, m_lRecordID, attachmentListControl.getAttachments());
						updateLinkedContactsHasHistory();
						
						// Update next action on related contacts
						String sDealContacts = CV.getAsString("multiContactIds");
						App.DB.updateContactNextAction(sDealContacts);
						this.onUserAddedRecord(9, m_lRecordID);
					}
				}
			}
		} catch (Exception err) {
			Log.e(TAG, "saveRecord() failed", err);
		}
		
		return(true);
	}

	// Overrides
	// ***********************************************************************
	@Override protected void onCancel() {
		// A temporary record made for this edit is deleted on cancel. Errors are logged and
		// cancellation still goes on to the base class.
		try {
			if (isTempRecord() && App.DB != null) {
				App.DB.deleteDeal(m_lRecordID);
			}
		} catch (Exception err) {
			Log.e(TAG, "onCancel() failed", err);
		}
		super.onCancel();
	}
	
	/**
	 * Templates are deleted at once. Deals go through deleteDealConfirm, and the activity finishes
	 * only when its callback reports a positive result, so a declined confirmation leaves the
	 * screen open.
	 */
	@Override protected void onDelete() {	
	    try {
			if (m_lRecordID >= 0 && App.DB != null) {
				if (m_bIsTemplate) {
					App.DB.deleteTemplate(m_lRecordID);
					m_iResultCode = RESULT_DELETED;
					finish();
				} else {
					App.deleteDealConfirm(getContext(), m_lRecordID, mSubjectEditText.getText().toString(), new DejaLink.GenericCallback() {
						@Override
						public void onComplete(int result) {
							if (result > 0) {
								onUserDeletedRecord(9, m_lRecordID);
								m_iResultCode = RESULT_DELETED; 
								finish();
							}
						}
					});
				}
			}
		} catch (Exception err) {
			Log.e(TAG, "onDelete failed", err);
		}
	}

	/**
	 * Handles the estimated and actual close boxes. Checking a box with no Calendar sets today's
	 * date, redraws the button and opens the picker unless state is being restored. Checking with
	 * a Calendar reopens the picker through the button. Unchecking calls set...Date(0). The
	 * quick-option highlight is refreshed in each case.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Ignore changes when loading the values
		if (m_bLoading || m_bUpdatingDate || m_bLoadingFromTemplate) return;
		
		if (mEstimatedCloseDate_Button != null && buttonView == mHasEstimatedCloseDate_CheckBox) {
			// When checked, keep the existing date or start with the default date
			if (isChecked) {
				if (mCalEstimatedCloseDate == null) {
					mCalEstimatedCloseDate = getDefaultEstimatedCloseDate();
					updateEstimatedCloseDateTime();
					if (!m_bRestoringState) showDialog(ESTIMATED_CLOSE_DATE_DIALOG_ID);
				} else {
					mEstimatedCloseDate_Button.performClick();
				}
			} else {
				setEstimatedCloseDate(0);
			}
			
			updateQuickOptionsEstimatedCloseDateValue();
		}
		
		if (mActualCloseDate_Button != null && buttonView == mHasActualCloseDate_CheckBox) {
			// When checked, keep the existing date or start with the default date
			if (isChecked) {
				if (mCalActualCloseDate == null) {
					mCalActualCloseDate = getDefaultActualCloseDate();
					updateActualCloseDateTime();
					if (!m_bRestoringState) showDialog(ACTUAL_CLOSE_DATE_DIALOG_ID);
				} else {
					mActualCloseDate_Button.performClick();
				}
			} else {
				setActualCloseDate(0);
			}
			
			updateQuickOptionsActualCloseDateValue();
		}
	}
		
	/**
	 * Redraws the estimated close button from the Calendar and checks its box, with
	 * m_bUpdatingDate set so that setChecked does not reach the dialog-opening path in
	 * onCheckedChanged.
	 */
	private void updateEstimatedCloseDateTime() {
		if (mOpenDate_Button != null && mEstimatedCloseDate_Button != null) {
			m_bUpdatingDate = true;
			String sDate;
			
			if (mCalEstimatedCloseDate == null) {
				mCalEstimatedCloseDate = getDefaultEstimatedCloseDate();
			}
			sDate = mDateFormatUTC.format(mCalEstimatedCloseDate.getTime());
			mEstimatedCloseDate_Button.setText(sDate);
			mHasEstimatedCloseDate_CheckBox.setChecked(true);
	
			// An estimated close before the open date pulls the open date back to match. For
			// example open on the 10th and estimated close on the 5th leaves both on the 5th.
			if (mCalEstimatedCloseDate != null && mCalOpenDate != null &&
					mCalEstimatedCloseDate.getTimeInMillis() < mCalOpenDate.getTimeInMillis()) {
				mCalOpenDate.setTimeInMillis(mCalEstimatedCloseDate.getTimeInMillis());
				updateOpenDateTime();
			}
			m_bUpdatingDate = false;
		}
	}

	/**
	 * Redraws the open button and checks its box, creating today's date first if none exists.
	 */
	private void updateOpenDateTime() {
		if (mOpenDate_Button != null && mEstimatedCloseDate_Button != null) {
			m_bUpdatingDate = true;
			String sDate;
			
			Calendar cal = Calendar.getInstance();
			
			if (mCalOpenDate == null) {
				mCalOpenDate = getDefaultOpenDate();
			}
			
			sDate = mDateFormatUTC.format(mCalOpenDate.getTime());
			mOpenDate_Button.setText(sDate);
			mHasOpenDate_CheckBox.setChecked(true);
			
			// An open date later than the estimated close pushes the close date forward to it. The
			// two update methods call each other only while one date is earlier, and after one
			// copy the dates are equal, so the calls stop.
			if (mCalEstimatedCloseDate != null && mCalOpenDate != null &&
					mCalEstimatedCloseDate.getTimeInMillis() < mCalOpenDate.getTimeInMillis()) {
				mCalEstimatedCloseDate.setTimeInMillis(mCalOpenDate.getTimeInMillis());
				updateEstimatedCloseDateTime();
			}
				
			cal.setTimeInMillis(mCalOpenDate.getTimeInMillis());
			
			int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
	
			int nWeekInstance = RecurringHelper.getWeekInstanceInMonth(dayOfMonth);
			int nMonthLength = RecurringHelper.getWeekInstanceMaxInMonth(year, month, dayOfWeek);
			
			m_bUpdatingDate = false;
		}
	}
	
	/**
	 * Same pattern for the actual close date. If it falls before the open date, the open date
	 * moves back to it, and updateOpenDateTime may then push the estimated close forward if that
	 * is earlier still.
	 */
	private void updateActualCloseDateTime() {
		if (mOpenDate_Button != null && mEstimatedCloseDate_Button != null && mActualCloseDate_Button != null) {
			m_bUpdatingDate = true;
			String sDate;
			
			if (mCalActualCloseDate == null) {
				mCalActualCloseDate = getDefaultEstimatedCloseDate();
			}
			sDate = mDateFormatUTC.format(mCalActualCloseDate.getTime());
			mActualCloseDate_Button.setText(sDate);
			mHasActualCloseDate_CheckBox.setChecked(true);
	
			if (mCalActualCloseDate != null && mCalOpenDate != null &&
					mCalActualCloseDate.getTimeInMillis() < mCalOpenDate.getTimeInMillis()) {
				mCalOpenDate.setTimeInMillis(mCalActualCloseDate.getTimeInMillis());
				updateOpenDateTime();
			}
			m_bUpdatingDate = false;
		}
	}
	
	/**
	 * Date callback for the platform DatePickerDialog. It writes the year, month and day into the
	 * Calendar chosen by the stored dialog id, sets the hour to 12 and redraws through the
	 * matching update method.
	 */
	class StcDateSetListener implements DatePickerDialog.OnDateSetListener
	{
		private int m_dialogId = 0;
		
		public void setDialogId(int dialogId)
		{
			m_dialogId = dialogId;
		}
		
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
			// With the initial id of 0, or any id other than the three date ids, no case matches
			// and nothing changes.
			switch (m_dialogId) {
				case OPEN_DATE_DIALOG_ID:
					if (mCalOpenDate == null) mCalOpenDate = getDefaultOpenDate();
					mCalOpenDate.set(Calendar.YEAR, year);
					mCalOpenDate.set(Calendar.MONTH, monthOfYear);
					mCalOpenDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					mCalOpenDate.set(Calendar.HOUR_OF_DAY, 12);
					updateOpenDateTime();
					break;
				case ESTIMATED_CLOSE_DATE_DIALOG_ID:
					if (mCalEstimatedCloseDate == null) mCalEstimatedCloseDate = getDefaultEstimatedCloseDate();
					mCalEstimatedCloseDate.set(Calendar.YEAR, year);
					mCalEstimatedCloseDate.set(Calendar.MONTH, monthOfYear);
					mCalEstimatedCloseDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					mCalEstimatedCloseDate.set(Calendar.HOUR_OF_DAY, 12);
					updateEstimatedCloseDateTime();
					break;
					
				case ACTUAL_CLOSE_DATE_DIALOG_ID:
					if (mCalActualCloseDate == null) mCalActualCloseDate = getDefaultActualCloseDate();
					mCalActualCloseDate.set(Calendar.YEAR, year);
					mCalActualCloseDate.set(Calendar.MONTH, monthOfYear);
					mCalActualCloseDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					mCalActualCloseDate.set(Calendar.HOUR_OF_DAY, 12);
					updateActualCloseDateTime();
					break;
			}
		}
	}

	/**
	 * Click listener bound to one dialog id. showDialog builds the dialog through onCreateDialog
	 * the first time, and onPrepareDialog re-syncs it to the stored date on every showing.
	 */
	class OnDateListener implements View.OnClickListener
	{	
		private int mDialogId;
	
		OnDateListener(int dialogId) {
			mDialogId = dialogId;
		} 
		
		public void onClick(View v) {
			showDialog(mDialogId);
		}
	}

	/**
	 * After a contact is picked with locationLinkedContacts on, an empty location is filled from
	 * the contact's mailing address, built as "street, city, state zip" from contact columns 71,
	 * 53, 68 and 74.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == ACTIVITY_CONTACTPICKER &&  App.getPrefBool("locationLinkedContacts")) {
			String address = mLocationEditText.getText().toString();
			
			// A non-empty location, a result other than RESULT_OK, or a contact with no street
			// leaves the location unchanged.
			if (resultCode == RESULT_OK && address.length() == 0){
				long lContactId = data.getLongExtra("extraContactID", 0L);

				Cursor cContact = null;
				if(App.DB != null)cContact = App.DB.getContact(lContactId);
				if (cContact != null) {
					if (cContact.moveToFirst()) {
						
						String sMailingAddress1 = cContact.getString(71);
						String sMailingCity = cContact.getString(53);
						String sMailingState = cContact.getString(68);
						String sMailingZip = cContact.getString(74);
				
						if (sMailingAddress1 != null && sMailingAddress1.length() > 0) {
							mLocationEditText.setText(sMailingAddress1 + ", " + sMailingCity + ", " + sMailingState + " " + sMailingZip);
						}
					}
					cContact.close();
				}
			}
		}
	}

	/**
	 * When no estimated close date is set, today's date is stored, shown and its box checked;
	 * m_bLoading is raised around the redraw as well.
	 */
	protected void initializeEstimatedCloseDate() {
		if (!hasEstimatedCloseDate()) {
			mCalEstimatedCloseDate = getDefaultEstimatedCloseDate();
			m_bLoading = true;
			updateEstimatedCloseDateTime();
			m_bLoading = false;
		}
	}

	/**
	 * The estimated and actual close dates both start from the same default as the open date.
	 */
	protected Calendar getDefaultEstimatedCloseDate() {
		return(getDefaultOpenDate());
	}

	/**
	 * Returns today's local calendar day as a UTC Calendar: year, month and day are read in the
	 * device zone and set at 00:00 UTC, then passed through verifyUntimedDateInUTC.
	 */
	protected Calendar getDefaultOpenDate() {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		Calendar calNow = Calendar.getInstance();
		// Reading the fields from a local Calendar keeps the local day. Late evening in a zone
		// west of UTC still gives today, not the UTC day that has already begun.
		cal.set(calNow.get(Calendar.YEAR), calNow.get(Calendar.MONTH), calNow.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.setTimeInMillis(Utility.verifyUntimedDateInUTC(cal.getTimeInMillis()));
		
		return(cal);
	}

	protected Calendar getDefaultActualCloseDate() {
		return(getDefaultOpenDate());
	}

	/**
	 * A successful pick replaces the whole location record and the text field; a failed pick
	 * leaves both as they were.
	 */
	@Override
	public void onLocationResult(final int iTransactionID, 
			boolean			bSuccess,
			LocationPickerDialog.LocationInfo	location) {
		if (bSuccess) {
			m_cLocation		= location;
			
			mLocationEditText.setText(location.getLocationText());
		}
	}
	
	/**
	 * The typed text is copied into the location name before it is handed out, so the picker
	 * starts from what is currently in the field.
	 */
	@Override
	protected LocationPickerDialog.LocationInfo getLocationInfo(int locationFieldID) {
		if (m_cLocation != null && mLocationEditText != null) m_cLocation.Name = mLocationEditText.getText().toString();
		return(m_cLocation);
	}

	// Return the record ID to the caller
	@Override
	protected void saveResult(int resultCode) {
	    // The caller gets the record ID under "autoid"; after a first save this is the ID returned
	    // by the insert.
	    Intent intent = new Intent();
	    m_iResultCode = resultCode;
	    intent.putExtra("autoid", m_lRecordID);
	    setResult(m_iResultCode, intent);
	}	

	@Override
	protected EditText getNoteField() {
		return((EditText) findViewById(R.id.deal_note));
	}

	@Override
	protected void onMarkPrivate() {
		CheckBox checkPrivate = (CheckBox) findViewById(R.id.CheckBoxPrivate);
		if (checkPrivate != null) checkPrivate.setChecked(true);
	}

	@Override
	protected void onCategoryAdd(String category) {
		super.onCategoryAdd(category);
	}

	@Override
	protected void removeCategory(String category) {
		super.removeCategory(category);
	}

	@Override
	public long getAddDate() {
		return(0);
	}

	/**
	 * Record type code used by the attachment, template-field and change-notification calls in
	 * this file.
	 */
	@Override
	protected int getRecordType() {
		return(9);
	}
	
	/**
	 * Template mode shows the template name row and hides the three date rows; normal mode does
	 * the reverse.
	 */
	@Override
	protected void showTemplateViews(boolean bIsTemplate) {
		findViewById(R.id.linearLayoutTemplate).setVisibility((bIsTemplate) ? View.VISIBLE : View.GONE);

		findViewById(R.id.deal_opendate_layout).setVisibility((bIsTemplate) ? View.GONE : View.VISIBLE);
		findViewById(R.id.deal_estimatedclosedate_layout).setVisibility((bIsTemplate) ? View.GONE : View.VISIBLE);
		findViewById(R.id.deal_actualclosedate_layout).setVisibility((bIsTemplate) ? View.GONE : View.VISIBLE);
	}
	
	@Override
	protected boolean useCardTheme() {
		return(App.useInterfaceV4OrHigher(getContext()));
	}
	
	private void addContactAddressToLocation(long contactId) {		
		addContactAddressToLocation(contactId, mLocationEditText);
	}//end addContactAddressToLocation
	
	/**
	 * A focus target set for resume takes priority. Otherwise m_focusField decides: -1 focuses
	 * nothing, 1 moves to the end of the note with a notice, and any other value focuses the end
	 * of the subject.
	 */
	@Override
	protected void focusOnField() {
		if (m_iFocusIDOnResume != 0) {
			super.focusOnField();
		} else {
			if (m_focusField == -1) { //Nothing to focus
				return;
			} else if (m_focusField != 1) { //Give focus to the subject field
				focusAtEndOfField(mSubjectEditText);
			} else { //Move to the end of the note
				Toast.makeText(getContext(), R.string.scrolling_to_end_of_note, Toast.LENGTH_SHORT).show();
				
				focusAtEndOfField(mNoteEditText);
			}				
		}
	}
	
	/**
	 * Fills the estimated close bar with Today and Tomorrow followed by single-letter buttons for
	 * Monday to Friday; choosing one calls onQuickOptionEstimatedCloseDateSelected.
	 */
	private void initializeQuickOptionsEstimatedCloseDate() {
		if (m_quickOptionsEstimatedCloseDate == null) return;
		
		ClxSimpleDateFormat cDateFormat = new ClxSimpleDateFormat();
		
		// The bar is emptied first, so running this again does not duplicate the buttons.
		m_quickOptionsEstimatedCloseDate.clear();
		m_quickOptionsEstimatedCloseDate.setThemeID(m_iThemeID);
		m_quickOptionsEstimatedCloseDate.OnOptionSelected = new QuickOptionsHorizontalBar.OptionSelectedCallback() {
			@Override
			public void onOptionSelected(QuickOptionsHorizontalBar.QuickOption quickOption) {
				onQuickOptionEstimatedCloseDateSelected(quickOption);
			}
		};
		m_quickOptionsEstimatedCloseDate.addOption(getString(R.string.today), QUICK_OPTION_DUEDATE_TODAY, null, 2f, false);
		m_quickOptionsEstimatedCloseDate.addOption(getString(R.string.Tomorrow), QUICK_OPTION_DUEDATE_TOMORROW, null, 2f, false);
		m_quickOptionsEstimatedCloseDate.addOption(cDateFormat.getDayOfWeekNameSingleLetter(Calendar.MONDAY), QUICK_OPTION_DUEDATE_MONDAY);
		m_quickOptionsEstimatedCloseDate.addOption(cDateFormat.getDayOfWeekNameSingleLetter(Calendar.TUESDAY), QUICK_OPTION_DUEDATE_TUESDAY);
		m_quickOptionsEstimatedCloseDate.addOption(cDateFormat.getDayOfWeekNameSingleLetter(Calendar.WEDNESDAY), QUICK_OPTION_DUEDATE_WEDNESDAY);
		m_quickOptionsEstimatedCloseDate.addOption(cDateFormat.getDayOfWeekNameSingleLetter(Calendar.THURSDAY), QUICK_OPTION_DUEDATE_THURSDAY);
		m_quickOptionsEstimatedCloseDate.addOption(cDateFormat.getDayOfWeekNameSingleLetter(Calendar.FRIDAY), QUICK_OPTION_DUEDATE_FRIDAY);
	}
	
	/**
	 * Highlights the option matching the stored date: Today, Tomorrow, or a weekday within the
	 * next five weekdays after today. On a Wednesday, for example, Thursday lights Tomorrow, the
	 * coming Friday lights F, and a Friday a week later lights nothing.
	 */
	private void updateQuickOptionsEstimatedCloseDateValue() {
		if (m_quickOptionsEstimatedCloseDate == null) return;
		
		if (!hasEstimatedCloseDate()) {
			m_quickOptionsEstimatedCloseDate.clearSelectedValue();
		} else {
			Calendar cNow = Calendar.getInstance();
			Calendar cTomorrow = Calendar.getInstance();
			Calendar cDueDate = Calendar.getInstance();
			// The stored value is read in UTC so its fields give the picked day, while today and
			// tomorrow are taken in the device zone.
			cDueDate.setTimeZone(TimeZone.getTimeZone("UTC"));
			cDueDate.setTimeInMillis(mCalEstimatedCloseDate.getTimeInMillis());
			cTomorrow.add(Calendar.DATE, 1);
			if (cDueDate.get(Calendar.YEAR) == cNow.get(Calendar.YEAR) &&
					cDueDate.get(Calendar.MONTH) == cNow.get(Calendar.MONTH) &&
					cDueDate.get(Calendar.DATE) == cNow.get(Calendar.DATE)) {
				m_quickOptionsEstimatedCloseDate.setSelectedValue(QUICK_OPTION_DUEDATE_TODAY);
			} else if (cDueDate.get(Calendar.YEAR) == cTomorrow.get(Calendar.YEAR) &&
					cDueDate.get(Calendar.MONTH) == cTomorrow.get(Calendar.MONTH) &&
					cDueDate.get(Calendar.DATE) == cTomorrow.get(Calendar.DATE)) {
				m_quickOptionsEstimatedCloseDate.setSelectedValue(QUICK_OPTION_DUEDATE_TOMORROW);
			} else {
				// The scan starts at tomorrow and steps day by day. Weekend days do not count
				// toward the five, so the window spans up to seven calendar days.
				Calendar cCompare = Calendar.getInstance();
				cCompare.setTimeInMillis(cTomorrow.getTimeInMillis());
				boolean bFound = false;
				// Check the next 5 weekdays, weekend days are skipped
				for (int i=0; i<5; ) {
					int dayOfWeek = cCompare.get(Calendar.DAY_OF_WEEK);
					if (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) {
						cCompare.add(Calendar.DATE, 1);
						continue;
					}
					if (cDueDate.get(Calendar.YEAR) == cCompare.get(Calendar.YEAR) &&
							cDueDate.get(Calendar.MONTH) == cCompare.get(Calendar.MONTH) &&
							cDueDate.get(Calendar.DATE) == cCompare.get(Calendar.DATE)) {
						m_quickOptionsEstimatedCloseDate.setSelectedValue(dayOfWeekToQuickOptionStartTime(dayOfWeek));
						bFound = true;
						break;
					}
					i++;
					cCompare.add(Calendar.DATE, 1);
				}
				if (!bFound) {
					m_quickOptionsEstimatedCloseDate.clearSelectedValue();
				}
			}
		}
	}

	/**
	 * Turns a quick option into a date at 12:00 UTC with today's local year, month and day; for a
	 * weekday option it is the next such weekday strictly after today. On a Monday, W gives
	 * Wednesday and M gives the following Monday.
	 */
	private void onQuickOptionEstimatedCloseDateSelected(
			QuickOptionsHorizontalBar.QuickOption quickOption) {
		if (quickOption == null) return;
		
		Calendar cNow = Calendar.getInstance();
		Calendar cDateTime = Calendar.getInstance();
		
		cDateTime.setTimeZone(TimeZone.getTimeZone("UTC"));

		cDateTime.set(Calendar.YEAR, cNow.get(Calendar.YEAR));
		cDateTime.set(Calendar.MONTH, cNow.get(Calendar.MONTH));
		cDateTime.set(Calendar.DATE, cNow.get(Calendar.DATE));
		cDateTime.set(Calendar.HOUR_OF_DAY, 12);
		cDateTime.set(Calendar.MINUTE, 0);
		cDateTime.set(Calendar.SECOND, 0);
		cDateTime.set(Calendar.MILLISECOND, 0);

		switch ((int) quickOption.Value) {
		case QUICK_OPTION_DUEDATE_TODAY:
			// Just use now
			break;
		case QUICK_OPTION_DUEDATE_TOMORROW:
			cDateTime.add(Calendar.DATE, 1);
			break;
		default:
			int dayOfWeek = quickOptionStartTimeToDayOfWeek((int) quickOption.Value);
			// Start one day into the future
			cDateTime.add(Calendar.DATE, 1);
			// Cycle through the next 7 days to find the day of week
			while (cDateTime.get(Calendar.DAY_OF_WEEK) != dayOfWeek) {
				cDateTime.add(Calendar.DATE, 1);
			}
		}
		
		cDateTime.set(Calendar.HOUR_OF_DAY, 12);
		cDateTime.set(Calendar.MINUTE, 0);
		cDateTime.set(Calendar.SECOND, 0);
		cDateTime.set(Calendar.MILLISECOND, 0);
		
		// The gap between the open and estimated close dates is measured before the close date is
		// overwritten. When either date is unset the gap stays 0.
		long lEstimatedCloseDateDiff = 0;
		if (hasOpenDate() && hasEstimatedCloseDate()) {
			lEstimatedCloseDateDiff = mCalEstimatedCloseDate.getTimeInMillis() - mCalOpenDate.getTimeInMillis();
		}
		
		// A missing Calendar is created here. hasEstimatedCloseDate still needs the box checked,
		// and updateEstimatedCloseDateTime does that at the end.
		if (mCalEstimatedCloseDate == null) mCalEstimatedCloseDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		mCalEstimatedCloseDate.setTimeInMillis(cDateTime.getTimeInMillis());
		
		// Adjust the open date
		if (!hasOpenDate() || mCalOpenDate.getTimeInMillis() <= mCalEstimatedCloseDate.getTimeInMillis()) {
		} else {
			// A new close date before the open date moves the open date back by the old gap,
			// keeping the span. For example open on day 10 and close on day 12 (gap of 2 days),
			// then choosing close on day 5, puts open on day 3.
			cDateTime.setTimeInMillis(cDateTime.getTimeInMillis() - lEstimatedCloseDateDiff);
			mCalOpenDate.setTimeInMillis(cDateTime.getTimeInMillis());
			updateOpenDateTime();
			updateQuickOptionsOpenDateValue();
		}

		// Redrawing last checks the box and can still pull the open date back if it remains later.
		updateEstimatedCloseDateTime();
	}
	
	/**
	 * Fills the open date bar with the same options; choosing one calls
	 * onQuickOptionOpenDateSelected.
	 */
	private void initializeQuickOptionsOpenDate() {
		if (m_quickOptionsOpenDate == null) return;
		
		ClxSimpleDateFormat cDateFormat = new ClxSimpleDateFormat();
		
		m_quickOptionsOpenDate.clear();
		m_quickOptionsOpenDate.setThemeID(m_iThemeID);
		m_quickOptionsOpenDate.OnOptionSelected = new QuickOptionsHorizontalBar.OptionSelectedCallback() {
			@Override
			public void onOptionSelected(QuickOptionsHorizontalBar.QuickOption quickOption) {
				onQuickOptionOpenDateSelected(quickOption);
			}
		};
		m_quickOptionsOpenDate.addOption(getString(R.string.today), QUICK_OPTION_DUEDATE_TODAY, null, 2f, false);
		m_quickOptionsOpenDate.addOption(getString(R.string.Tomorrow), QUICK_OPTION_DUEDATE_TOMORROW, null, 2f, false);
		m_quickOptionsOpenDate.addOption(cDateFormat.getDayOfWeekNameSingleLetter(Calendar.MONDAY), QUICK_OPTION_DUEDATE_MONDAY);
		m_quickOptionsOpenDate.addOption(cDateFormat.getDayOfWeekNameSingleLetter(Calendar.TUESDAY), QUICK_OPTION_DUEDATE_TUESDAY);
		m_quickOptionsOpenDate.addOption(cDateFormat.getDayOfWeekNameSingleLetter(Calendar.WEDNESDAY), QUICK_OPTION_DUEDATE_WEDNESDAY);
		m_quickOptionsOpenDate.addOption(cDateFormat.getDayOfWeekNameSingleLetter(Calendar.THURSDAY), QUICK_OPTION_DUEDATE_THURSDAY);
		m_quickOptionsOpenDate.addOption(cDateFormat.getDayOfWeekNameSingleLetter(Calendar.FRIDAY), QUICK_OPTION_DUEDATE_FRIDAY);
	}
	
	/**
	 * Highlights the matching open date option with the same Today, Tomorrow and five-weekday scan
	 * as the estimated close bar.
	 */
	private void updateQuickOptionsOpenDateValue() {
		if (m_quickOptionsOpenDate == null) return;
		
		if (!hasOpenDate()) {
			m_quickOptionsOpenDate.clearSelectedValue();
			return;
		} else {
			Calendar cNow = Calendar.getInstance();
			Calendar cTomorrow = Calendar.getInstance();
			Calendar cDueDate = Calendar.getInstance();
			cDueDate.setTimeZone(TimeZone.getTimeZone("UTC"));
			cDueDate.setTimeInMillis(mCalOpenDate.getTimeInMillis());
			cTomorrow.add(Calendar.DATE, 1);
			if (cDueDate.get(Calendar.YEAR) == cNow.get(Calendar.YEAR) &&
					cDueDate.get(Calendar.MONTH) == cNow.get(Calendar.MONTH) &&
					cDueDate.get(Calendar.DATE) == cNow.get(Calendar.DATE)) {
				m_quickOptionsOpenDate.setSelectedValue(QUICK_OPTION_DUEDATE_TODAY);
			} else if (cDueDate.get(Calendar.YEAR) == cTomorrow.get(Calendar.YEAR) &&
					cDueDate.get(Calendar.MONTH) == cTomorrow.get(Calendar.MONTH) &&
					cDueDate.get(Calendar.DATE) == cTomorrow.get(Calendar.DATE)) {
				m_quickOptionsOpenDate.setSelectedValue(QUICK_OPTION_DUEDATE_TOMORROW);
			} else {
				Calendar cCompare = Calendar.getInstance();
				cCompare.setTimeInMillis(cTomorrow.getTimeInMillis());
				boolean bFound = false;
				// Check the next 5 weekdays, weekend days are skipped
				for (int i=0; i<5; ) {
					int dayOfWeek = cCompare.get(Calendar.DAY_OF_WEEK);
					if (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) {
						cCompare.add(Calendar.DATE, 1);
						continue;
					}
					if (cDueDate.get(Calendar.YEAR) == cCompare.get(Calendar.YEAR) &&
							cDueDate.get(Calendar.MONTH) == cCompare.get(Calendar.MONTH) &&
							cDueDate.get(Calendar.DATE) == cCompare.get(Calendar.DATE)) {
						m_quickOptionsOpenDate.setSelectedValue(dayOfWeekToQuickOptionStartTime(dayOfWeek));
						bFound = true;
						break;
					}
					i++;
					cCompare.add(Calendar.DATE, 1);
				}
				if (!bFound) {
					m_quickOptionsOpenDate.clearSelectedValue();
				}
			}
		}
		// Reached only when an open date is set; redraws the open button, which may push the
		// estimated close forward.
		updateOpenDateTime();
	}

	/**
	 * Uses the same date rule as the estimated close version. If the estimated close date is then
	 * earlier than the new open date, it moves forward by the old gap: open on day 10 and close on
	 * day 12, then choosing open on day 20, puts close on day 22.
	 */
	private void onQuickOptionOpenDateSelected(
			QuickOptionsHorizontalBar.QuickOption quickOption) {
		if (quickOption == null) return;
		
		Calendar cNow = Calendar.getInstance();
		Calendar cDateTime = Calendar.getInstance();
		
		cDateTime.setTimeZone(TimeZone.getTimeZone("UTC"));

		cDateTime.set(Calendar.YEAR, cNow.get(Calendar.YEAR));
		cDateTime.set(Calendar.MONTH, cNow.get(Calendar.MONTH));
		cDateTime.set(Calendar.DATE, cNow.get(Calendar.DATE));
		cDateTime.set(Calendar.HOUR_OF_DAY, 12);
		cDateTime.set(Calendar.MINUTE, 0);
		cDateTime.set(Calendar.SECOND, 0);
		cDateTime.set(Calendar.MILLISECOND, 0);

		switch ((int) quickOption.Value) {
		case QUICK_OPTION_DUEDATE_TODAY:
			// Just use now
			break;
		case QUICK_OPTION_DUEDATE_TOMORROW:
			cDateTime.add(Calendar.DATE, 1);
			break;
		default:
			int dayOfWeek = quickOptionStartTimeToDayOfWeek((int) quickOption.Value);
			// Start one day into the future
			cDateTime.add(Calendar.DATE, 1);
			// Cycle through the next 7 days to find the day of week
			while (cDateTime.get(Calendar.DAY_OF_WEEK) != dayOfWeek) {
				cDateTime.add(Calendar.DATE, 1);
			}
		}
		
		cDateTime.set(Calendar.HOUR_OF_DAY, 12);
		cDateTime.set(Calendar.MINUTE, 0);
		cDateTime.set(Calendar.SECOND, 0);
		cDateTime.set(Calendar.MILLISECOND, 0);
		
		long lEstimatedCloseDateDiff = 0;
		if (hasEstimatedCloseDate() && hasOpenDate()) {
			lEstimatedCloseDateDiff = mCalEstimatedCloseDate.getTimeInMillis() - mCalOpenDate.getTimeInMillis();
		}
		
		if (mCalOpenDate == null) mCalOpenDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		mCalOpenDate.setTimeInMillis(cDateTime.getTimeInMillis());
		
		// Adjust the estimated close date
		if (!hasEstimatedCloseDate() || mCalEstimatedCloseDate.getTimeInMillis() >= mCalOpenDate.getTimeInMillis()) {
		} else {
			cDateTime.setTimeInMillis(cDateTime.getTimeInMillis() + lEstimatedCloseDateDiff);
			mCalEstimatedCloseDate.setTimeInMillis(cDateTime.getTimeInMillis());
		}

		// The close button is redrawn only when that date is set, because
		// updateEstimatedCloseDateTime checks its box and would otherwise turn on an unchecked
		// close date.
		if (hasEstimatedCloseDate()) {
			updateEstimatedCloseDateTime();
		}
		updateOpenDateTime();
		updateQuickOptionsEstimatedCloseDateValue();
	}

	/**
	 * Fills the actual close bar with the same options; choosing one calls
	 * onQuickOptionActualCloseDateSelected.
	 */
	private void initializeQuickOptionsActualCloseDate() {
		if (m_quickOptionsActualCloseDate == null) return;
		
		ClxSimpleDateFormat cDateFormat = new ClxSimpleDateFormat();
		
		m_quickOptionsActualCloseDate.clear();
		m_quickOptionsActualCloseDate.setThemeID(m_iThemeID);
		m_quickOptionsActualCloseDate.OnOptionSelected = new QuickOptionsHorizontalBar.OptionSelectedCallback() {
			@Override
			public void onOptionSelected(QuickOptionsHorizontalBar.QuickOption quickOption) {
				onQuickOptionActualCloseDateSelected(quickOption);
			}
		};
		m_quickOptionsActualCloseDate.addOption(getString(R.string.today), QUICK_OPTION_DUEDATE_TODAY, null, 2f, false);
		m_quickOptionsActualCloseDate.addOption(getString(R.string.Tomorrow), QUICK_OPTION_DUEDATE_TOMORROW, null, 2f, false);
		m_quickOptionsActualCloseDate.addOption(cDateFormat.getDayOfWeekNameSingleLetter(Calendar.MONDAY), QUICK_OPTION_DUEDATE_MONDAY);
		m_quickOptionsActualCloseDate.addOption(cDateFormat.getDayOfWeekNameSingleLetter(Calendar.TUESDAY), QUICK_OPTION_DUEDATE_TUESDAY);
		m_quickOptionsActualCloseDate.addOption(cDateFormat.getDayOfWeekNameSingleLetter(Calendar.WEDNESDAY), QUICK_OPTION_DUEDATE_WEDNESDAY);
		m_quickOptionsActualCloseDate.addOption(cDateFormat.getDayOfWeekNameSingleLetter(Calendar.THURSDAY), QUICK_OPTION_DUEDATE_THURSDAY);
		m_quickOptionsActualCloseDate.addOption(cDateFormat.getDayOfWeekNameSingleLetter(Calendar.FRIDAY), QUICK_OPTION_DUEDATE_FRIDAY);
	}
	
	/**
	 * Highlights the matching actual close option with the same Today, Tomorrow and five-weekday
	 * scan as the other bars.
	 */
	private void updateQuickOptionsActualCloseDateValue() {
		if (m_quickOptionsActualCloseDate == null) return;
		
		if (!hasActualCloseDate()) {
			m_quickOptionsActualCloseDate.clearSelectedValue();
		} else {
			Calendar cNow = Calendar.getInstance();
			Calendar cTomorrow = Calendar.getInstance();
			Calendar cDueDate = Calendar.getInstance();
			cDueDate.setTimeZone(TimeZone.getTimeZone("UTC"));
			cDueDate.setTimeInMillis(mCalActualCloseDate.getTimeInMillis());
			cTomorrow.add(Calendar.DATE, 1);
			if (cDueDate.get(Calendar.YEAR) == cNow.get(Calendar.YEAR) &&
					cDueDate.get(Calendar.MONTH) == cNow.get(Calendar.MONTH) &&
					cDueDate.get(Calendar.DATE) == cNow.get(Calendar.DATE)) {
				m_quickOptionsActualCloseDate.setSelectedValue(QUICK_OPTION_DUEDATE_TODAY);
			} else if (cDueDate.get(Calendar.YEAR) == cTomorrow.get(Calendar.YEAR) &&
					cDueDate.get(Calendar.MONTH) == cTomorrow.get(Calendar.MONTH) &&
					cDueDate.get(Calendar.DATE) == cTomorrow.get(Calendar.DATE)) {
				m_quickOptionsActualCloseDate.setSelectedValue(QUICK_OPTION_DUEDATE_TOMORROW);
			} else {
				Calendar cCompare = Calendar.getInstance();
				cCompare.setTimeInMillis(cTomorrow.getTimeInMillis());
				boolean bFound = false;
				// Check the next 5 weekdays, weekend days are skipped
				for (int i=0; i<5; ) {
					int dayOfWeek = cCompare.get(Calendar.DAY_OF_WEEK);
					if (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) {
						cCompare.add(Calendar.DATE, 1);
						continue;
					}
					if (cDueDate.get(Calendar.YEAR) == cCompare.get(Calendar.YEAR) &&
							cDueDate.get(Calendar.MONTH) == cCompare.get(Calendar.MONTH) &&
							cDueDate.get(Calendar.DATE) == cCompare.get(Calendar.DATE)) {
						m_quickOptionsActualCloseDate.setSelectedValue(dayOfWeekToQuickOptionStartTime(dayOfWeek));
						bFound = true;
						break;
					}
					i++;
					cCompare.add(Calendar.DATE, 1);
				}
				if (!bFound) {
					m_quickOptionsActualCloseDate.clearSelectedValue();
				}
			}
		}
	}

	/**
	 * Uses the same date rule as the other quick options but keeps no gap: the actual close date
	 * is set directly.
	 */
	private void onQuickOptionActualCloseDateSelected(
			QuickOptionsHorizontalBar.QuickOption quickOption) {
		if (quickOption == null) return;
		
		Calendar cNow = Calendar.getInstance();
		Calendar cDateTime = Calendar.getInstance();
		
		cDateTime.setTimeZone(TimeZone.getTimeZone("UTC"));

		cDateTime.set(Calendar.YEAR, cNow.get(Calendar.YEAR));
		cDateTime.set(Calendar.MONTH, cNow.get(Calendar.MONTH));
		cDateTime.set(Calendar.DATE, cNow.get(Calendar.DATE));
		cDateTime.set(Calendar.HOUR_OF_DAY, 12);
		cDateTime.set(Calendar.MINUTE, 0);
		cDateTime.set(Calendar.SECOND, 0);
		cDateTime.set(Calendar.MILLISECOND, 0);

		switch ((int) quickOption.Value) {
		case QUICK_OPTION_DUEDATE_TODAY:
			// Just use now
			break;
		case QUICK_OPTION_DUEDATE_TOMORROW:
			cDateTime.add(Calendar.DATE, 1);
			break;
		default:
			int dayOfWeek = quickOptionStartTimeToDayOfWeek((int) quickOption.Value);
			// Start one day into the future
			cDateTime.add(Calendar.DATE, 1);
			// Cycle through the next 7 days to find the day of week
			while (cDateTime.get(Calendar.DAY_OF_WEEK) != dayOfWeek) {
				cDateTime.add(Calendar.DATE, 1);
			}
		}
		
		cDateTime.set(Calendar.HOUR_OF_DAY, 12);
		cDateTime.set(Calendar.MINUTE, 0);
		cDateTime.set(Calendar.SECOND, 0);
		cDateTime.set(Calendar.MILLISECOND, 0);
		
		// updateActualCloseDateTime then checks the box and pulls the open date back if the new
		// date is earlier.
		if (mCalActualCloseDate == null) mCalActualCloseDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		mCalActualCloseDate.setTimeInMillis(cDateTime.getTimeInMillis());
		updateActualCloseDateTime();
	}
	
	/**
	 * The More button, its always-show flag and the in-card checkbox all start from the
	 * dealShowMoreByDefault preference. The button's always-show callback and the checkbox both
	 * write that preference back and reapply the current card visibility.
	 */
	private void initializeMore() {
		if (m_buttonMore == null || m_checkAlwaysShowMore == null) return;
		m_buttonMore.setShowMore(App.getPrefBool("dealShowMoreByDefault"));
		m_buttonMore.setAlwaysShowMore(App.getPrefBool("dealShowMoreByDefault"));
		m_checkAlwaysShowMore.setChecked(App.getPrefBool("dealShowMoreByDefault"));
		m_buttonMore.setListener(new MoreButton.MoreButtonListener() {
			@Override
			public void onShowMore(boolean bShow) {
				clearFocus();
				showMore(bShow);
			}
			
			@Override
			public void onAlwaysShowMore(boolean bAlwaysShow) {
				App.setPrefBool("dealShowMoreByDefault", bAlwaysShow);
				clearFocus();
				showMore(m_bShowMore);
			}
		});
		m_checkAlwaysShowMore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				App.setPrefBool("dealShowMoreByDefault", isChecked);
				clearFocus();
				showMore(m_bShowMore);
				// Outside loading, the scroll request is posted so it runs after showMore's
				// visibility changes, bringing the checkbox into view.
				if (!m_bLoading) {
					m_handler.post(new Runnable() {
						public void run() {
							// Make sure the checkbox is visible
							m_checkAlwaysShowMore.getParent().requestChildFocus(m_checkAlwaysShowMore, m_checkAlwaysShowMore);
						}
					});
				}
			}
		});
	}
	
	/**
	 * Shows or hides the contacts, misc, always-show and custom field cards together. It returns
	 * early without a More button, so older interfaces keep the layout's own visibility.
	 */
	private void showMore(boolean bShowMore) {
		if (m_buttonMore == null) return;
		m_bShowMore = bShowMore;
		
		findViewById(R.id.cardLayoutContacts).setVisibility((bShowMore) ? View.VISIBLE : View.GONE);
		findViewById(R.id.cardLayoutMisc1).setVisibility((bShowMore) ? View.VISIBLE : View.GONE);
		findViewById(R.id.cardLayoutAlwaysShowMore).setVisibility((bShowMore) ? View.VISIBLE : View.GONE);
		findViewById(R.id.cardLayoutCustomFields).setVisibility((bShowMore) ? View.VISIBLE : View.GONE);
		
		// The More button is hidden only when the cards are shown and the always-show preference
		// is on; any other combination leaves it visible.
		findViewById(R.id.buttonMore).setVisibility((!App.getPrefBool("dealShowMoreByDefault") || !bShowMore) ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Maps Calendar weekday constants to quick option values; Saturday, Sunday and any other value
	 * give 0, which matches no option.
	 */
	private int dayOfWeekToQuickOptionStartTime(int dayOfWeek) {
		switch (dayOfWeek) {
		case Calendar.MONDAY:
			return(QUICK_OPTION_DUEDATE_MONDAY);
		case Calendar.TUESDAY:
			return(QUICK_OPTION_DUEDATE_TUESDAY);
		case Calendar.WEDNESDAY:
			return(QUICK_OPTION_DUEDATE_WEDNESDAY);
		case Calendar.THURSDAY:
			return(QUICK_OPTION_DUEDATE_THURSDAY);
		case Calendar.FRIDAY:
			return(QUICK_OPTION_DUEDATE_FRIDAY);
		}
		return(0);
	}
	
	/**
	 * Inverse mapping for the five weekday options; any other value gives 0.
	 */
	private int quickOptionStartTimeToDayOfWeek(int quickOption) {
		switch (quickOption) {
		case QUICK_OPTION_DUEDATE_MONDAY: 
			return(Calendar.MONDAY);
		case QUICK_OPTION_DUEDATE_TUESDAY:
			return(Calendar.TUESDAY);
		case QUICK_OPTION_DUEDATE_WEDNESDAY:
			return(Calendar.WEDNESDAY);
		case QUICK_OPTION_DUEDATE_THURSDAY:
			return(Calendar.THURSDAY);
		case QUICK_OPTION_DUEDATE_FRIDAY:
			return(Calendar.FRIDAY);
		}
		return(0);
	}
}
