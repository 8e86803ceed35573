/*
 * Edits one contact or contact template in an Android activity. It works out which record to open
 * from the launching intent, builds the full or compact layout, fills the widgets from a database
 * cursor, and turns the widgets back into ContentValues for saving. onCreate picks the mode and
 * record id, and onResume calls loadRecord, which reads a contact, a template or a merge result
 * and hands it to cursorToUI. saveRecord calls recordToContentValues, then inserts or updates,
 * writes the picture file, syncs to the Android contacts through ContactsSync, and refreshes the
 * birthday and anniversary events. Phone numbers pass through the shared m_cPhoneNumbers buffer,
 * and addresses through three LocationInfo objects. Further features are vCard import, contact
 * merging, picture and ringtone pickers, address swapping, and a switch between compact and full
 * layouts that restarts the activity.
 */
package com.zaldanix.clusbsync.activities.contacts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseEditActivity;
import com.zaldanix.clusbsync.controls.AttachmentListControl;
import com.zaldanix.clusbsync.controls.ButtonSpinner;
import com.zaldanix.clusbsync.controls.MoreButton;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Userfields;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.dialogs.LocationPickerDialog;
import com.zaldanix.clusbsync.helpers.HtmlHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TimeZoneEntry;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.widget.CompoundButton;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.Record;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.controls.ClxBitmapDrawable;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.database.Ringtones;
import com.zaldanix.clusbsync.dialogs.ClxDatePickerDialog;
import com.zaldanix.clusbsync.helpers.TimeZoneHelper;
import com.zaldanix.clusbsync.sync.ContactsSync;
import com.zaldanix.clusbsync.sync.ContactsSyncInterface;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The base class drives the lifecycle hooks overridden here (initializeView, loadRecord,
 * cursorToUI, recordToContentValues, saveRecord). It also holds the state this class reads but
 * does not declare, such as m_lRecordID, m_bIsTemplate, m_lTemplateFromID, m_sCategories,
 * m_iResultCode and m_bSkipLoad.
 */
public class ContactEditActivity extends BaseEditActivity {
	
    // Debugging
    private static String TAG = "ContactEditActivity";
	
	/**
	 * Boolean extra that forces the compact layout on or off. When it is absent, the
	 * contactMiniEdit preference supplies the default, and showMore writes it back when it
	 * restarts the activity with the other layout.
	 */
	public static final String INTENTEXTRA_MINIEDIT = "miniEdit";
	public static final String INTENTEXTRA_DELETED = "deleted";
	/**
	 * Its value equals the literal key that cursorToUI reads for an existing record. A number
	 * passed under it fills the first phone field that is still empty after loading.
	 */
	public static final String INTENTEXTRA_PHONENUMBER = "extraPhoneNumber"; 
	/**
	 * Request codes for startActivityForResult. onActivityResult switches on them to route the
	 * picked image to onGetImage, the picked ringtone to onRingtoneReceived, and the contact
	 * chosen for merging to onMergePrompt.
	 */
	public static final int ACTIVITY_GETIMAGE = 29109;
	public static final int ACTIVITY_GETRINGTONE = 29110;
	public static final int ACTIVITY_MERGECONTACT = 29111; 
	
	/**
	 * Option ids for the menu opened by tapping an address label. setupAddressLabelClick leaves
	 * out the swap option for the label's own slot and always adds clear, then maps the chosen id
	 * to swapAddress or clearAddress.
	 */
	public static final int ADDRESS_OPTION_SWAP_WITH_WORK = 1;
	public static final int ADDRESS_OPTION_SWAP_WITH_HOME = 2;
	public static final int ADDRESS_OPTION_SWAP_WITH_OTHER = 3;
	public static final int ADDRESS_OPTION_CLEAR = 4;
	
	/**
	 * Location indices order the slots work, home, other. Address label codes (1 home, 2 work, 3
	 * other), used by getLocationInfoByAddressLabel, swapAddress and clearAddress, order them
	 * differently. updateUIAddress, getLocationInfo and onLocationResult take these indices.
	 */
	public static final int LOCATION_INDEX_WORK = 1;
	public static final int LOCATION_INDEX_HOME = 2;
	public static final int LOCATION_INDEX_OTHER = 3;
	
    /**
     * Entries for the long-click menu on the birthday and anniversary buttons. The dismiss
     * handlers in onCreateDialog reopen the date picker for DATEOPTION_EDIT and clear the date for
     * any other choice.
     */
    public static class DateOption extends GenericOptionList.GenericOption {
    	public static final int DATEOPTION_EDIT = 1;
		public static final int DATEOPTION_CLEAR = 2;
		
		/**
		 * Passes the option id and its display text unchanged to GenericOption.
		 */
		public DateOption(int iID, String sName) {
			super(iID, sName);
		}
		
		/**
		 * Builds the edit and clear pair in that order with localized labels. onCreate calls it
		 * once, and both date option dialogs share the resulting array.
		 */
		public static DateOption[] getAll(Context context) { 
			DateOption[] options = {
				new DateOption(DateOption.DATEOPTION_EDIT, context.getString(R.string.edit)),
				new DateOption(DateOption.DATEOPTION_CLEAR, context.getString(R.string.clear)),
			};
			return(options); 
		}
    }
	
	/**
	 * Id of the linked Android contact, read from the cursor and passed to syncRecordToAndroidDB.
	 * After each sync it is read back with getContactAndroidId. A merge reload leaves it
	 * unchanged.
	 */
	private long m_lAndroidID = 0L;
	/**
	 * Set when a new image is picked or the picture is removed. The picture is not one of the
	 * ContentValues fields, so saveRecord relies on this flag to force an update and write or
	 * delete the picture file, and resets it afterwards.
	 */
	protected boolean m_bPictureChanged = false;
	/**
	 * True only when onCreate has just inserted the record from a vCard, so that onCancel deletes
	 * the inserted row again.
	 */
	protected boolean m_bIsVCard = false;
	
	/**
	 * IM protocol spinners for the three chat fields. A spinner position equals the protocol
	 * number stored in the database, except the last entry, which stands for negative protocol
	 * values.
	 */
	private Spinner m_spChat1 = null;
	private Spinner m_spChat2 = null;
	private Spinner m_spChat3 = null;
	private Button m_cButtonBirthday = null;
	private Button m_cButtonAnniversary = null;
	private Button m_cPhoneDisplay = null;
	/**
	 * Edit and clear options shared by both date option dialogs.
	 */
	private DateOption[] m_cDateOptions = null;
	
	/**
	 * User field definitions, loaded once in initializeView. Entry i-1 holds the label for custom
	 * field i, and the whole array backs the user label dialog.
	 */
	private Userfields.ClxUserField[] m_cUserFields = null;
	
	/**
	 * Button whose text and tag the user label dialog replaces. It is set back to null after one
	 * successful choice, so a later dismissal leaves the button alone.
	 */
	Button m_cButtonLabel = null;
	
	/**
	 * Ids of the managed dialogs that onCreateDialog builds once and onPrepareDialog refreshes
	 * before every display.
	 */
	private static final int DIALOG_BIRTHDAY = 5;
	private static final int DIALOG_ANNIVERSARY = 6;
	private static final int DIALOG_BIRTHDAY_LONGCLICK = 7;
	private static final int DIALOG_ANNIVERSARY_LONGCLICK = 8;
	private static final int DIALOG_USERLABELS = 9;
	
	/**
	 * Per-type counters used while phone slots are read. Each home, mobile or work number found
	 * moves the next number of that type to the second, then the third field. loadRecord resets
	 * them to 1 before every load.
	 */
	private int m_iOnWorkPhone = 1;
	private int m_iOnHomePhone = 1;
	private int m_iOnMobilePhone = 1;

	/**
	 * Birthday and anniversary as milliseconds at local midnight, with 0 meaning not set.
	 * updateBirthday and updateAnniversary keep them in step with the button text, and
	 * recordToContentValues converts them back to stored text.
	 */
	private long m_lBirthday = 0L;
	private long m_lAnniversary = 0L;
	
	private ImageButton m_imageButtonPicture = null;
	
	/**
	 * Buffer of all phone slots loaded from the cursor. updateDBPhone edits only the entries whose
	 * text changed, and saveToCursor writes the whole buffer into the values being saved.
	 */
	private ClSqlDatabase.PhoneNumbers m_cPhoneNumbers = new  ClSqlDatabase.PhoneNumbers();
	/**
	 * Set by onShowMorePhones. It hides the show-phones menu item and is kept in the saved
	 * instance state.
	 */
	protected boolean m_bShowMorePhones = false;
	
	/**
	 * The ringtone currently chosen and the one loaded from the database. saveRecord counts a
	 * difference between the two as a change even when no contact column changed.
	 */
	protected Uri m_uriRingtone = Settings.System.DEFAULT_RINGTONE_URI;
	protected Uri m_uriRingtoneOriginal = Settings.System.DEFAULT_RINGTONE_URI;
	/**
	 * Row id of this contact's ringtone entry. loadRingtoneDisplay reads 0 as none and -1 as
	 * silent; recordToContentValues adds, updates or deletes the row from it.
	 */
	protected long m_lRingtoneID = 0;
	
	protected Bitmap m_bmpNewImage = null;
	/**
	 * Set by onMergeConfirm to the id of the merged result and the id of the other contact.
	 * loadRecord shows the merged row, saveRecord writes it over m_lRecordID and deletes both
	 * rows, and onCancel deletes the merged row.
	 */
	protected long m_lMergedRecordID = 0;
	protected long m_lMergedSourceID = 0;
	
	protected double m_dAddressLongitude1 = 0;
	protected double m_dAddressLatitude1 = 0;
	
	protected double m_dAddressLongitude2 = 0;
	protected double m_dAddressLatitude2 = 0;
	
	protected double m_dAddressLongitude3 = 0;
	protected double m_dAddressLatitude3 = 0;
	
	/**
	 * The three address slots edited through the location picker. They are swapped and replaced as
	 * whole objects and saved in the instance state as strings.
	 */
	private LocationPickerDialog.LocationInfo	m_cAddressWork = new LocationPickerDialog.LocationInfo();
	private LocationPickerDialog.LocationInfo	m_cAddressHome = new LocationPickerDialog.LocationInfo();
	private LocationPickerDialog.LocationInfo	m_cAddressOther = new LocationPickerDialog.LocationInfo();

	/**
	 * Name and company as loaded, trimmed, and never null once cursorToUI has run for a contact.
	 * isNameOrCompanyDifferent compares the current fields with them to decide whether the file-as
	 * text is rebuilt.
	 */
	private String m_sFirstNameOriginal = null;
	private String m_sMiddleNameOriginal = null;
	private String m_sLastNameOriginal = null;
	private String m_sCompanyOriginal = null;
	
	/**
	 * Compact layout flag set in onCreate. It selects the layout, is passed negated to
	 * saveToCursor, and gates the flags that only a full edit writes.
	 */
	private boolean m_bMiniEdit = false;
	/**
	 * The time zone spinner exists only when the contactShowLocalTime preference is on.
	 * m_iTimeZonePos and m_sTimeZone hold the last position handled and its zone id;
	 * recordToContentValues saves that zone id.
	 */
	private ButtonSpinner m_cSpinnerTimeZone = null;
	private int  	m_iTimeZonePos = 0;
	private String	m_sTimeZone = null;
	
	private ButtonSpinner m_cSpinnerOwner = null;
	private LinearLayout m_layoutOwner = null;
	
	/**
	 * The more button and its always-show check box. m_bShowMore starts as the inverse of the
	 * compact flag, and changing it through showMore restarts the activity.
	 */
	private MoreButton m_buttonMore = null;
	private CheckBox m_checkAlwaysShowMore = null;
	private boolean m_bShowMore = false;
	/**
	 * True while loadRecord runs, so the always-show listener does not post focus requests for
	 * changes made by the code.
	 */
	private boolean m_bLoading = false;

	/**
	 * Our created procedure called when a new ContactEditActivity is created such as
	 * when it is first run.
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Reset for each instance. In this method only the vCard branch below sets it.
        m_bIsVCard = false;
        m_bUseSideMenu = false;
        // A saved state means the system is restoring this activity. onResume then skips its
        // reload, so the restored widget values are kept.
        if (savedInstanceState != null)
        {
        	m_iResultCode = RESULT_SAVED_INSTANCE;
        }
        
        Intent intent = getIntent();
        Log.logIntent(intent, TAG + ".onCreate()");
    	m_bMiniEdit = false;
    	if (intent != null) {
        	// The intent extra takes priority; without it the contactMiniEdit preference is the
        	// default. If the extra is absent and contactShowMoreByDefault is on, the full layout
        	// is still forced.
        	m_bMiniEdit = intent.getBooleanExtra(INTENTEXTRA_MINIEDIT, App.getPrefBool("contactMiniEdit"));
        	if ((!intent.hasExtra(INTENTEXTRA_MINIEDIT)) && (App.getPrefBool(getContext(), "contactShowMoreByDefault")))
        		m_bMiniEdit = false;
    	}
    	// Templates always open in the full layout, whatever the extras and preferences say.
    	if (m_bIsTemplate) m_bMiniEdit = false;

    	m_bShowMore = !m_bMiniEdit;
    	
        // getAction can return null, so the action is set to an empty string before the
        // case-insensitive comparisons.
        String sAction = "";
        if (intent != null)
        	sAction = intent.getAction();
        if (sAction == null) sAction = "";
        
        // ACTION_EDIT carries the record id as the last path segment of the data URI, so a URI
        // ending in /42 opens record 42.
        if(intent != null && sAction.equalsIgnoreCase(Intent.ACTION_EDIT))
        {
	        Uri uri = intent.getData();
	        if(uri != null)
	        	m_lRecordID = Long.parseLong(uri.getLastPathSegment());
        }
        else if (intent != null && sAction.equalsIgnoreCase(Intent.ACTION_INSERT))
        {
        	// A negative id makes loadRecord show an empty form through cursorToUI(null).
        	m_lRecordID = -1;
        }
        else if(intent != null && (sAction.equalsIgnoreCase(Intent.ACTION_VIEW) || sAction.equalsIgnoreCase(Intent.ACTION_SEND)))
        {
			Log.logIntent(intent, "ContactEditActivity.onCreate()");
        	// VIEW and SEND import the attached vCard at once as a new record. The returned id is
        	// then edited like an existing contact, and onCancel deletes it again. A non-positive
        	// id shows a toast and finishes.
        	m_lRecordID = loadVCardFromIntent();
        	if (m_lRecordID <= 0) {
        		if (!isFinishing()) Toast.makeText(getContext(), R.string.failed_parsing_vcard, Toast.LENGTH_SHORT).show();
        		finish();
        		return;
        	}
        	m_bIsVCard = true;
        }
        else {
        	// No usable intent or action
        	finish();
        }

        m_cDateOptions = DateOption.getAll(getContext());
        
        // Hide the title bar since we'll make our own custom one in a sec.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
    	// requestWindowFeature above has to run before initializeView, because Android rejects
    	// window features once setContentView has been called.
    	initializeView();
    	// Chooses the phone keypad or plain text for every phone field from the current keyboard
    	// state. onConfigurationChanged repeats this when the state changes.
    	this.updatePhoneInputMethod();
    }  

    @Override
    protected void initializeView() {
    	super.initializeView();
		
		// User fields are fetched only while the array is null, so a later re-initialization
		// reuses them. A failure is logged and leaves the array null.
		if (m_cUserFields == null && App.DB != null) {
			try {
				m_cUserFields = App.DB.getUserfieldsArray(); 
			} catch (Exception ex) { Log.e(TAG, "initializeView() getUserfieldsArray()", ex); }
		}
	    
        // On a tablet sub-screen this method sets no content view, template views or title bar. It
        // still looks up and wires the controls.
        if (!isTabletSubScreen()) {
        	if (this.m_bMiniEdit)
        		setContentView(R.layout.contact_edit_mini);
        	else
        		setContentView(R.layout.contact_edit);
        	
        	showTemplateViews(m_bIsTemplate);
        }
       
        // Create all of our controls
        m_iViewParentID = R.id.LinearLayout01;
        
        // Initialize our own version of the title bar
        if (!isTabletSubScreen())
        	TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 13);
        
        if (isSmallEditScreen())
        	Utility.changeEditText((ViewGroup)findViewById(R.id.LinearLayout01));
        
        this.m_spChat1 = (Spinner)findViewById(R.id.SpinnerIMChat1);
        this.m_spChat2 = (Spinner)findViewById(R.id.SpinnerIMChat2);
        this.m_spChat3 = (Spinner)findViewById(R.id.SpinnerIMChat3);
        
        // IM protocol choices for the chat spinners
        Utility.SpinnerItem[] items = new Utility.SpinnerItem[] {
	    	   new Utility.SpinnerItem(getContext().getString(R.string.label_contact_aim), 0L),
	    	   new Utility.SpinnerItem(getContext().getString(R.string.label_contact_msn), 1L),
	    	   new Utility.SpinnerItem(getContext().getString(R.string.label_contact_yahoo), 2L),
	    	   new Utility.SpinnerItem(getContext().getString(R.string.label_contact_skype), 3L),
	    	   new Utility.SpinnerItem(getContext().getString(R.string.label_contact_qq), 4L),
	    	   new Utility.SpinnerItem(getContext().getString(R.string.label_contact_googletalk), 5L),
	    	   new Utility.SpinnerItem(getContext().getString(R.string.label_contact_icq), 6L),
	    	   new Utility.SpinnerItem(getContext().getString(R.string.label_contact_jabber), 7L),
	    	   new Utility.SpinnerItem(getContext().getString(R.string.label_contact_netmeeting), 8L),
	    	   new Utility.SpinnerItem(getContext().getString(R.string.custom), -1L),
	    	};
       
        // Every spinner gets the same list, whose positions line up with stored protocol numbers.
        // updateUIChat selects the position equal to protocols 0 to 8, and position 9, the custom
        // entry with id -1, for negative values.
        if (m_spChat1 != null) Utility.fillSpinner(m_spChat1, getContext(), items);
        if (m_spChat2 != null) Utility.fillSpinner(m_spChat2, getContext(), items);
        if (m_spChat3 != null) Utility.fillSpinner(m_spChat3, getContext(), items);
            
        m_cButtonBirthday = (Button)findViewById(R.id.ButtonBirthday);
        m_cButtonAnniversary = (Button)findViewById(R.id.ButtonAnniversary);
        
        m_imageButtonPicture = (ImageButton)findViewById(R.id.ImageButtonPicture);
        
        // Templates have their own category container and add button, so the ids that match the
        // mode are passed.
        if (m_bIsTemplate)
        	initializeCategories(R.id.contact_category_entries_template, R.id.button_category_add_template, false);
        else
        	initializeCategories(R.id.contact_category_entries, R.id.button_category_add, false);
        
        // Set the listeners on our buttons
        if (m_cButtonBirthday != null) {
	        m_cButtonBirthday.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// On a single click show the date picker
					showDialog(DIALOG_BIRTHDAY);
				}
			});
	        
	        // Requests the options dialog. Returning false does not consume the long click, so the
	        // view's other long-press handling can still run.
	        m_cButtonBirthday.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					// On a long click show the dialog with edit and delete options
					showDialog(DIALOG_BIRTHDAY_LONGCLICK); 
					return false;
				}
	        });
        }

        if (m_cButtonAnniversary != null) {
	        m_cButtonAnniversary.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// On a single click show the date picker
					showDialog(DIALOG_ANNIVERSARY);
				}
			});
	        
	        m_cButtonAnniversary.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					// On a long click show the dialog with edit and delete options
					showDialog(DIALOG_ANNIVERSARY_LONGCLICK); 
					return false;
				}
	        });
        }

        if (m_imageButtonPicture != null) {
        	m_imageButtonPicture.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				// The picked content returns through onActivityResult with ACTIVITY_GETIMAGE
    				// and is decoded in onGetImage.
    				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    				intent.setType("image/*");
    				System.gc(); // Help to make sure we have enough memory.
    				startActivityForResult(intent, ACTIVITY_GETIMAGE);
    			}
    		});
			// Long-pressing the picture shows the picture_context menu; onMenuItem handles its
			// remove item.
			m_imageButtonPicture.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
					try {
						MenuInflater inflater = getMenuInflater();
						if (inflater != null && menu != null)
							inflater.inflate(R.menu.picture_context, menu);
					}
					catch(Exception ex) { Log.e(TAG, "m_imageButtonPicture.onCreateContextMenu()", ex); }
				}
			});
        }
        
        Button cButtonRingtone = (Button)findViewById(R.id.ButtonRingtone);
        if (cButtonRingtone != null) {
        	// Starts on the default label. loadRingtoneDisplay replaces it when a record loads.
        	cButtonRingtone.setText(R.string.ringtone_default);
        	if (isSmallEditScreen()) {
        		LayoutParams p = cButtonRingtone.getLayoutParams();
        		// On small edit screens the button is 1.2 times the small height, truncated to
        		// int; a small height of 40 gives 48.
        		p.height = (int)((double)Utility.getSmallHeight(getContext())*1.2);
        	}
	        
	        cButtonRingtone.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Move the focus to the other phone field before picking a ringtone
					if (findViewById(R.id.EditTextOtherPhone) != null)
						findViewById(R.id.EditTextOtherPhone).requestFocus();
					onSelectRingtone();
				}
			});
        }
        
        // Hide the ringtone button if ringtones are not supported on this version of android.
        if (App.isRingtoneSupported() == false && this.findViewById(R.id.LinearLayoutRingtone) != null)
        	this.findViewById(R.id.LinearLayoutRingtone).setVisibility(View.GONE);

        // Shows the number chosen for display. Its tag holds the chosen field's view id, or 0 for
        // the default, and recordToContentValues reads that tag.
        m_cPhoneDisplay = (Button)findViewById(R.id.ButtonPhoneDisplay);
        if (m_cPhoneDisplay != null) {
	        m_cPhoneDisplay.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					onPhoneDisplayClicked();
				}
			});
        }
		
		initializeLinking(R.id.contact_linkinginfo_links, R.id.button_link_add, false);
		
		EditText cEditTextNote = (EditText)findViewById(R.id.EditTextNote);
		if (cEditTextNote != null) 
			Utility.fixLargeEditText(cEditTextNote);
				
		// Focus is placed only after all views exist. focusOnField picks the requested resume
		// target, the end of the note, or the end of the last name.
		focusOnField();
        
        // Use the default button background for the IM spinners on older Android versions
		if (App.GetSdkVersion() < 14) {
			if (null != findViewById(R.id.SpinnerIMChat1)) findViewById(R.id.SpinnerIMChat1).setBackgroundResource(android.R.drawable.btn_default);
			if (null != findViewById(R.id.SpinnerIMChat2)) findViewById(R.id.SpinnerIMChat2).setBackgroundResource(android.R.drawable.btn_default);
			if (null != findViewById(R.id.SpinnerIMChat3)) findViewById(R.id.SpinnerIMChat3).setBackgroundResource(android.R.drawable.btn_default);
		}
		
        updateAllFonts((ViewGroup)findViewById(R.id.LinearLayout01));
        this.updateNoteFontSize(findViewById(R.id.EditTextNote));

        // Templates have no summary section, so the mirroring is wired only for contacts.
        // loadRecord also copies these values directly after each load.
        if (!m_bIsTemplate) {
	        // Link the detail fields to their summary fields
	        linkEditFields(R.id.EditTextLastName, R.id.EditTextLastNameSummary);
	        linkEditFields(R.id.EditTextFirstName, R.id.EditTextFirstNameSummary);
	        linkEditFields(R.id.EditTextCompany, R.id.EditTextCompanySummary);
	        
	        linkEditFields(R.id.EditTextWorkPhone, R.id.EditTextWorkPhoneSummary);
	        linkEditFields(R.id.EditTextMobilePhone, R.id.EditTextMobilePhoneSummary);
	        linkEditFields(R.id.EditTextEmail1, R.id.EditTextEmailSummary);
        }
        
	    // The view with m_iContextViewID gets the activity's context menu, which adjustContextMenu
	    // below adjusts before it is shown.
	    registerForContextMenu(findViewById(m_iContextViewID));
	    initContextMenu();

	    // The locationPicker preference chooses between two setup helpers. The first takes
	    // location indices; the second takes plain numbers 1 to 3 and sets its flag only for the
	    // work field.
	    if (App.getPrefLong("locationPicker", 1) == 0L)
	    {
	    	setupLocationField((EditText)findViewById(R.id.editTextWorkAddress), (ImageView)findViewById(R.id.imageWorkAddressLocationPickerSearch), LOCATION_INDEX_WORK, true);
			setupLocationField((EditText)findViewById(R.id.editTextHomeAddress), (ImageView)findViewById(R.id.imageHomeAddressLocationPickerSearch), LOCATION_INDEX_HOME, false);
			setupLocationField((EditText)findViewById(R.id.editTextOtherAddress), (ImageView)findViewById(R.id.imageOtherAddressLocationPickerSearch), LOCATION_INDEX_OTHER, false);
	    } else {
        	setupLocationAddressField((EditText)findViewById(R.id.editTextWorkAddress), (ImageView)findViewById(R.id.imageWorkAddressLocationPickerSearch), true, 1);
	
        	setupLocationAddressField((EditText)findViewById(R.id.editTextHomeAddress), (ImageView)findViewById(R.id.imageHomeAddressLocationPickerSearch), false, 2);
	
	        setupLocationAddressField((EditText)findViewById(R.id.editTextOtherAddress), (ImageView)findViewById(R.id.imageOtherAddressLocationPickerSearch), false, 3);
	    }
	    
	    // These are address label codes (work 2, home 1, other 3), not location indices, because
	    // the tap menu feeds swapAddress and clearAddress.
	    setupAddressLabelClick((TextView)findViewById(R.id.textViewAddressLabelWork), 2);
	    setupAddressLabelClick((TextView)findViewById(R.id.textViewAddressLabelHome), 1);
	    setupAddressLabelClick((TextView)findViewById(R.id.textViewAddressLabelOther), 3);
	    
        if(this.findViewById(R.id.attachmentListControl) != null)
        {
        	((AttachmentListControl)this.findViewById(R.id.attachmentListControl)).setThemeID(m_iThemeID);
        	initializeAttachmentListControl((AttachmentListControl)this.findViewById(R.id.attachmentListControl));
        }

        if (this.findViewById(R.id.buttonNoteDateTime) != null) {
        	this.findViewById(R.id.buttonNoteDateTime).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onNoteDateTime();
				}
			});
        }
        
        // The first custom field row stays hidden unless contactShowFirstCustom is on.
        if (!App.getPrefBool("contactShowFirstCustom")) {
        	View v = findViewById(R.id.linearLayoutUser1);
        	if (v != null)
        		v.setVisibility(View.GONE);
        }
        
        // The time zone row appears only when contactShowLocalTime is on and the layout has the
        // spinner. Otherwise the row is hidden, m_cSpinnerTimeZone stays null, and
        // recordToContentValues writes no timezone key.
        if (App.getPrefBool("contactShowLocalTime")) {
        	m_cSpinnerTimeZone = (ButtonSpinner)findViewById(R.id.SpinnerTimeZone);
        	if (m_cSpinnerTimeZone != null) {
	        	// When the database is available, the adapter is seeded with the zones already
	        	// used in the contacts table.
	        	if (App.DB != null) {
	        		m_cSpinnerTimeZone.setAdapter(new TimeZoneEntry.TimeZoneSpinnerAdapter(getContext(), false, App.DB.getTimezonesInContactsTable(), true));
	        	} else {
	        		m_cSpinnerTimeZone.setAdapter(new TimeZoneEntry.TimeZoneSpinnerAdapter(getContext(), false, null, true));
	        	}
	    
		    	// Set the onItemSelectedListener
		    	m_cSpinnerTimeZone.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> sp, View view, int position, long id) {
						Log.d(TAG, "onItemSelected() START");
	            		// Only a change of position updates m_sTimeZone, so a repeated callback
	            		// for the current position does nothing. For example, moving from position
	            		// 3 to 7 stores the zone id of the entry at 7.
	            		if (position != m_iTimeZonePos) {
	            			Log.d(TAG, "onItemSelected() for timezone");
	            			TimeZoneEntry timezone = (TimeZoneEntry) m_cSpinnerTimeZone.getItemAtPosition(position);
	            			if (timezone != null) {
	            				m_sTimeZone = timezone.m_sTimeZoneID;
		            			m_iTimeZonePos = position;
		            			setTimeZone(m_sTimeZone);
	            			}
	            		}
        				Log.d(TAG, "onItemSelected() END");
					}
					@Override
					public void onNothingSelected(AdapterView<?> sp) {
						Log.d(TAG, "onNothingSelected()");
					}
		    	});
        	} else if (this.findViewById(R.id.LinearLayoutTimeZone) != null) {
            	this.findViewById(R.id.LinearLayoutTimeZone).setVisibility(View.GONE);
        	}
        } else if (this.findViewById(R.id.LinearLayoutTimeZone) != null) {
        	this.findViewById(R.id.LinearLayoutTimeZone).setVisibility(View.GONE);
        }
        
        // Appends instance numbers to the labels of the second and third work, home and mobile
        // rows.
        updatePhoneLabelInstances();
        
        m_layoutOwner = (LinearLayout)findViewById(R.id.linearLayoutOwner);
        m_cSpinnerOwner = (ButtonSpinner)findViewById(R.id.SpinnerOwner);
        // Without owner support the owner row is hidden and the spinner stays unfilled. cursorToUI
        // and recordToContentValues check isOwnerSupported again before touching it.
        if (m_layoutOwner != null && !isOwnerSupported())
        	m_layoutOwner.setVisibility(View.GONE);
        else if (m_cSpinnerOwner != null)
        	fillOwners(m_cSpinnerOwner);

		m_buttonMore = (MoreButton)findViewById(R.id.buttonMore);
		m_checkAlwaysShowMore = (CheckBox)findViewById(R.id.checkBoxInCardLayoutAlwaysShowMore);
		// Runs after the compact flag has been set, so the more button starts in the matching
		// state.
		initializeMore();
		
		HtmlHelper.initializeHtmlEditButtons((LinearLayout) findViewById(R.id.linearLayoutHtmlEditButtons), cEditTextNote);
    }
	
	@Override
	protected void cursorToUI(Cursor rCursor) {
		if(rCursor!=null) {
			Log.setLogStage(3);
			Cursor cRequeried = null;
			
			// When App.DB.isAddressLabelsValid rejects the cursor, App.DB.fixAddressLabels() runs
			// and the contact is read again, because the open cursor still holds the old label
			// values.
			if(App.DB.isAddressLabelsValid(rCursor)==false) {
				// Column 0 is read before the close, because it supplies the id for the new query.
				long lRequeryID = rCursor.getLong(0);
				App.DB.fixAddressLabels();
				
				rCursor.close();
				rCursor = App.DB.getContact(lRequeryID);
				// Marks a cursor that this method opened and must close itself at the end.
				cRequeried = rCursor;
				rCursor.moveToFirst();
			}
	
			// A merged record keeps the Android id of the contact being edited, because saveRecord
			// writes the merged values under m_lRecordID and deletes the merged row.
			if(m_lMergedRecordID==0)
				m_lAndroidID = rCursor.getLong(14);
			// The whole phone buffer is loaded, so updateDBPhone can later compare each field with
			// it.
			m_cPhoneNumbers.loadFromCursor(rCursor);
			
			Log.setLogStage(4);
			// Load up the controls from the cursor
			if(m_bIsTemplate==false) {
				updateUIField(R.id.EditTextFirstName, rCursor.getString(13));
				updateUIField(R.id.EditTextMiddleName, rCursor.getString(16));
				updateUIField(R.id.EditTextLastName, rCursor.getString(15));
				updateUIField(R.id.EditTextPrefix, rCursor.getString(50));
				updateUIField(R.id.EditTextSuffix, rCursor.getString(52));
				updateUIField(R.id.EditTextNickname, rCursor.getString(19));
				updateUIField(R.id.EditTextFileAs, rCursor.getString(2));
				
				Log.setLogStage(5);
				// Get the original names and company
				m_sFirstNameOriginal = rCursor.getString(13);
				m_sMiddleNameOriginal = rCursor.getString(16);
				m_sLastNameOriginal = rCursor.getString(15);
				m_sCompanyOriginal = rCursor.getString(77);
				if(m_sFirstNameOriginal==null) m_sFirstNameOriginal = "";
				if(m_sMiddleNameOriginal==null) m_sMiddleNameOriginal = "";
				if(m_sLastNameOriginal==null) m_sLastNameOriginal = "";
				if(m_sCompanyOriginal==null) m_sCompanyOriginal = "";
				m_sFirstNameOriginal = m_sFirstNameOriginal.trim();
				m_sMiddleNameOriginal = m_sMiddleNameOriginal.trim();
				m_sLastNameOriginal = m_sLastNameOriginal.trim();
				m_sCompanyOriginal = m_sCompanyOriginal.trim();
			}

			updateUIField(R.id.EditTextCompany, rCursor.getString(77));
			updateUIField(R.id.EditTextJobTitle, rCursor.getString(78));
			updateUIField(R.id.EditTextDepartment, rCursor.getString(138));

			Log.setLogStage(6);
			// The category comes from one column, falling back to a second column when the first
			// is empty.
			String sCategory = rCursor.getString(127);
			if(sCategory==null || sCategory.length()==0) {
				sCategory = rCursor.getString(1);
			}
			updateCategory(sCategory);
			Log.setLogStage(7);
			updateUIField(R.id.EditTextSpouse, rCursor.getString(107));
			updateUIField(R.id.EditTextChildren, rCursor.getString(104));
			Log.setLogStage(8);
			updateUIField(R.id.EditTextEmail1, rCursor.getString(ClxContacts.Fields.getEmailValueCol(1)));
			updateUIField(R.id.EditTextEmail2, rCursor.getString(ClxContacts.Fields.getEmailValueCol(2)));
			updateUIField(R.id.EditTextEmail3, rCursor.getString(ClxContacts.Fields.getEmailValueCol(3)));
			Log.setLogStage(9);

			Log.setLogStage(10);
			// The isPlanPlus layout first sets a fixed visibility for each phone row. The phone
			// loop that follows can then reveal rows for numbers it finds.
			if(App.isPlanPlus(getContext())==true) {
				showPhoneFieldsPlanPlus();
			}
			// Ten phone slots are read in order. updateUIPhone places each one by its label, using
			// the per-type counters that loadRecord reset.
			for(int i = 1; i <= 10; i++)
				updateUIPhone(i, rCursor);
			
			Log.setLogStage(11);
			updateUIField(R.id.EditTextUrl1, rCursor.getString(ClxContacts.Fields.getURLURLCol(1)));
			updateUIField(R.id.EditTextUrl2, rCursor.getString(ClxContacts.Fields.getURLURLCol(2)));
			updateUIField(R.id.EditTextUrl3, rCursor.getString(ClxContacts.Fields.getURLURLCol(3)));
			
			Log.setLogStage(12);
			// Twenty custom fields are filled, and each is relabeled from m_cUserFields.
			for(int i = 1; i <= 20; i++)
				updateUICustom(i, rCursor);
			
			Log.setLogStage(13);
			updateUIChat(1, rCursor);
			updateUIChat(2, rCursor);
			updateUIChat(3, rCursor);
			
			Log.setLogStage(14);
			removeLengthFilter((EditText)findViewById(R.id.EditTextNote));
			updateUIField(R.id.EditTextNote, fixNoteTabs(rCursor.getString(79)));
			// The private box is checked only when the stored value is exactly 1. Templates use
			// their own check box.
			updateUICheckField((m_bIsTemplate==true) ? R.id.CheckBoxPrivateTemplate : R.id.CheckBoxPrivate, rCursor.getLong(128));
			
			// Get the birthdays and anniversarys
			Date cDate = ClxContacts.convertBirthdayAnniversary(rCursor.getString(105));
			// A date that fails to convert leaves the value at 0, which the button shows as not
			// set.
			if(cDate!=null) m_lBirthday = cDate.getTime();
			else m_lBirthday = 0;
			
			cDate = ClxContacts.convertBirthdayAnniversary(rCursor.getString(106));
			if(cDate!=null) m_lAnniversary = cDate.getTime();
			else m_lAnniversary = 0;

			Log.setLogStage(15);
			updateBirthday(m_lBirthday);
			updateAnniversary(m_lAnniversary);
			
			// Get the picture
			Log.setLogStage(16);
			// The picture file comes from one column, with a second as fallback. The image is set
			// only when the resolved file exists, so a missing file leaves the button as it was.
			if(m_imageButtonPicture!=null) {
				String sPictureFile = rCursor.getString(103);

				if(sPictureFile==null || sPictureFile.length()==0)
					sPictureFile = rCursor.getString(126);

				if(sPictureFile!=null && sPictureFile.length()>0) {
					String sPictureFileFullPath = App.getStorageLocationPictures(getContext(), sPictureFile);
					if(new File(sPictureFileFullPath).exists()==true) {
						BitmapDrawable d = null;
						
						// From ECLAIR on, ClxBitmapDrawable builds the drawable with the app
						// resources; older SDKs use the BitmapDrawable path constructor.
						if(App.GetSdkVersion()>=Build.VERSION_CODES.ECLAIR)
							d = ClxBitmapDrawable.getBitmapDrawable(getContext().getResources(), sPictureFileFullPath);
						else
							d = new BitmapDrawable(sPictureFileFullPath);
						m_imageButtonPicture.setImageDrawable(d);
					}
				}
			}

			Log.setLogStage(17);
			addLinks(rCursor.getString(134), rCursor.getString(135), rCursor.getString(167));

			// The stored ringtone id decides the label. The category column is passed along, so
			// the default label can name a category ringtone.
			loadRingtoneDisplay(rCursor.getLong(130), rCursor.getString(127));
			
			// Load the addresses
			Log.setLogStage(18);
			// An addressFormat preference value of 1 sets ForceUSFormat on all three addresses.
			boolean bSetEuropeanAddresses = false;
			
			// Check the format in the preferences
			if(App.getPrefLong(getContext(), "addressFormat", 0L)==1)
				bSetEuropeanAddresses = true;

			// An unset label defaults to 2 for slot 1, 1 for slot 2 and 3 for slot 3, and
			// fixAddressLabel then resolves collisions with the earlier slots. For example, stored
			// labels 2, 2, 0 become 2, 1, 3.
			int nCLAddressLabel1 = rCursor.getInt(65);
			if(nCLAddressLabel1==0) nCLAddressLabel1 = 2;
			nCLAddressLabel1 = fixAddressLabel(nCLAddressLabel1, 0, 0);
			// The slot's data goes into the LocationInfo chosen by its label, so a slot-1 address
			// labeled home fills m_cAddressHome. updateDBAddress later writes the slots back in
			// the fixed order work, home, other.
			LocationPickerDialog.LocationInfo cLocationInfo1 = getLocationInfoByAddressLabel(nCLAddressLabel1);
			// The coordinates are copied both into the plain fields and into the LocationInfo.
			m_dAddressLongitude1 = rCursor.getDouble(139); m_dAddressLatitude1 = rCursor.getDouble(142);
			cLocationInfo1.Name = rCursor.getString(62);
			cLocationInfo1.Latitude = rCursor.getDouble(142);
			cLocationInfo1.Longitude = rCursor.getDouble(139);
			cLocationInfo1.Company = rCursor.getString(77);
			cLocationInfo1.Street = rCursor.getString(71);
			cLocationInfo1.City = rCursor.getString(53);
			cLocationInfo1.State = rCursor.getString(68);
			cLocationInfo1.Zip = rCursor.getString(74);
			cLocationInfo1.Country = rCursor.getString(56);
			cLocationInfo1.MapType = rCursor.getInt(146);
			cLocationInfo1.MapFile = rCursor.getString(149);
			cLocationInfo1.MapFileOther = rCursor.getString(152);
			cLocationInfo1.ForceUSFormat = bSetEuropeanAddresses;
			
			// If a company is set, put it in front of the name
			if(Utility.isNullOrEmpty(cLocationInfo1.Company)==false && (cLocationInfo1.Name==null || cLocationInfo1.Name.length()==0)) {
				cLocationInfo1.Name = cLocationInfo1.Company;
				
			} else if(Utility.isNullOrEmpty(cLocationInfo1.Company)==false) {
				// With company C and name N the name becomes C, a newline, then N. With an empty
				// name the branch above uses C alone. Only slot 1 carries a company.
				cLocationInfo1.Name = cLocationInfo1.Company + "\n" + cLocationInfo1.Name;
			}
			
			int nCLAddressLabel2 = rCursor.getInt(66);
			if(nCLAddressLabel2==0) nCLAddressLabel2 = 1;
			nCLAddressLabel2 = fixAddressLabel(nCLAddressLabel2, nCLAddressLabel1, 0);
			LocationPickerDialog.LocationInfo cLocationInfo2 = getLocationInfoByAddressLabel(nCLAddressLabel2);
			m_dAddressLongitude2 = rCursor.getDouble(140); m_dAddressLatitude2 = rCursor.getDouble(143);
			// Slots 2 and 3 never carry a company.
			cLocationInfo2.Name = rCursor.getString(63); cLocationInfo2.Company = null;
			cLocationInfo2.Latitude = rCursor.getDouble(143);
			cLocationInfo2.Longitude = rCursor.getDouble(140);
			cLocationInfo2.Street = rCursor.getString(72);
			cLocationInfo2.City = rCursor.getString(54);
			cLocationInfo2.State = rCursor.getString(69);
			cLocationInfo2.Zip = rCursor.getString(75);
			cLocationInfo2.Country = rCursor.getString(57);
			cLocationInfo2.MapType = rCursor.getInt(147);
			cLocationInfo2.MapFile = rCursor.getString(150);
			cLocationInfo2.MapFileOther = rCursor.getString(153);
			cLocationInfo2.ForceUSFormat = bSetEuropeanAddresses;

			int nCLAddressLabel3 = rCursor.getInt(67);
			if(nCLAddressLabel3==0) nCLAddressLabel3 = 3;
			nCLAddressLabel3 = fixAddressLabel(nCLAddressLabel3, nCLAddressLabel1, nCLAddressLabel2);
			LocationPickerDialog.LocationInfo cLocationInfo3 = getLocationInfoByAddressLabel(nCLAddressLabel3);
			m_dAddressLongitude3 = rCursor.getDouble(141); m_dAddressLatitude3 = rCursor.getDouble(144);
			cLocationInfo3.Name = rCursor.getString(64); cLocationInfo3.Company = null;
			cLocationInfo3.Latitude = rCursor.getDouble(144);
			cLocationInfo3.Longitude = rCursor.getDouble(141);
			cLocationInfo3.Street = rCursor.getString(73);
			cLocationInfo3.City = rCursor.getString(55);
			cLocationInfo3.State = rCursor.getString(70);
			cLocationInfo3.Zip = rCursor.getString(76);
			cLocationInfo3.Country = rCursor.getString(58);
			cLocationInfo3.MapType = rCursor.getInt(148);
			cLocationInfo3.MapFile = rCursor.getString(151);
			cLocationInfo3.MapFileOther = rCursor.getString(154);
			cLocationInfo3.ForceUSFormat = bSetEuropeanAddresses;
			
			// Update the UI control display of each address
			for(int i = 1; i <= 3; i++) 
				updateUIAddress(i);
			
			// Look for an extra number in the intent
			Intent intent = getIntent();
			// Candidate fields are tried in list order, and the extra value goes into the first
			// one that is still empty after loading. If all are filled, nothing changes.
			ArrayList<Integer> rFieldsToSet = new ArrayList<Integer>();
			
			EditText editText;
			if(intent!=null) {
				// We have an extra for this field
				String sExtraPhoneNumber = intent.getStringExtra("extraPhoneNumber");
				if(sExtraPhoneNumber!=null && sExtraPhoneNumber.length()>0) {
					// The order is work, mobile and home, then the second and third instance of
					// each.
					rFieldsToSet.add(Integer.valueOf(R.id.EditTextWorkPhone));
                    rFieldsToSet.add(Integer.valueOf(R.id.EditTextMobilePhone));
                    rFieldsToSet.add(Integer.valueOf(R.id.EditTextHomePhone));
                    rFieldsToSet.add(Integer.valueOf(R.id.EditTextWorkPhone2));
                    rFieldsToSet.add(Integer.valueOf(R.id.EditTextWorkPhone3));
                    rFieldsToSet.add(Integer.valueOf(R.id.EditTextMobilePhone2));
                    rFieldsToSet.add(Integer.valueOf(R.id.EditTextMobilePhone3));
                    rFieldsToSet.add(Integer.valueOf(R.id.EditTextHomePhone2));
                    rFieldsToSet.add(Integer.valueOf(R.id.EditTextHomePhone3));

                    for(int i = 0; i < rFieldsToSet.size(); i++) {
						editText = (EditText)findViewById(rFieldsToSet.get(i));
						if(editText!=null && editText.getText().toString().length()==0) {
							editText.setText(sExtraPhoneNumber);
							break;
						}
					}
				}
				// The list is emptied and reused for the e-mail extra.
				rFieldsToSet.clear();
				
				// Look for an extra e-mail in the intent
				sExtraPhoneNumber = intent.getStringExtra(Intent.EXTRA_EMAIL); 
				if(sExtraPhoneNumber!=null && sExtraPhoneNumber.length()>0) {
					rFieldsToSet.add(Integer.valueOf(R.id.EditTextEmail1));
                    rFieldsToSet.add(Integer.valueOf(R.id.EditTextEmail2));
                    rFieldsToSet.add(Integer.valueOf(R.id.EditTextEmail3));
					
					for(int i = 0; i < rFieldsToSet.size(); i++) {
						editText = (EditText)findViewById(rFieldsToSet.get(i));
						if(editText!=null && editText.getText().toString().length()==0) {
							editText.setText(sExtraPhoneNumber);
							break;
						}
					}
				}
			}
			
			// An empty stored display value shows the default label. verifyPhoneDisplay then
			// rebuilds the button tag by matching its text against the current phone fields.
			if(m_cPhoneDisplay!=null) {
				String sDisplayPhone = rCursor.getString(145); 
				if(sDisplayPhone==null || sDisplayPhone.length()==0)
					m_cPhoneDisplay.setText(getString(R.string.default_display));
				else
					m_cPhoneDisplay.setText(sDisplayPhone);
			}
			verifyPhoneDisplay();
						
			// Attachments are replaced with the ones stored for record type 1 and this contact's
			// id, then given the activity fonts.
			AttachmentListControl rAttachmentList = (AttachmentListControl)findViewById(R.id.attachmentListControl);
			if(rAttachmentList!=null) {
				rAttachmentList.clearAttachments();
				rAttachmentList.addAttachments(App.DB.getAttachmentInfos(1, rCursor.getLong(0)));
				BaseActivity.updateAllFonts(rAttachmentList);
			}
			
			// Without a stored zone id, TimeZoneHelper derives a zone from the cursor. If that
			// also yields nothing, setTimeZone receives null.
			String sTimeZoneID = rCursor.getString(171);
			if(sTimeZoneID==null || sTimeZoneID.length()==0) {
				TimeZone cTimeZone = TimeZoneHelper.getTimeZone(rCursor);
				if(cTimeZone!=null)
					sTimeZoneID = cTimeZone.getID();
				
			}
			setTimeZone(sTimeZoneID);
			
			if(m_cSpinnerOwner!=null && isOwnerSupported()==true)
				loadOwner(m_cSpinnerOwner, rCursor.getString(172));
			
			// The re-queried cursor is owned here, so it is closed once the fields are read.
			if(cRequeried!=null)
				cRequeried.close();
			
		} else {
			// No cursor means a new record, so defaults come from intent extras and preferences.
			Log.setLogStage(100);
			String sCategory = null;
			Intent cIntentAndroid = getIntent();
			if(cIntentAndroid!=null)
				sCategory = cIntentAndroid.getStringExtra("extraCategory");
			// Category precedence is the extraCategory extra, then the defaultCategoryContact
			// preference. A value of - means no category and becomes empty.
			if(sCategory==null || sCategory.length()==0)
				sCategory = App.getPrefStr("defaultCategoryContact", "");
			if(sCategory==null || sCategory.equalsIgnoreCase("-"))
			    sCategory = "";
			
			Log.setLogStage(101);
			updateCategory(sCategory);
			// Custom fields are cleared but still relabeled from the user field list.
			for(int i = 1; i <= 20; i++)
			    updateUICustom(i, null);
			// Both dates start unset.
			updateBirthday(0, 0, 0);
			updateAnniversary(0, 0, 0);
			
			Log.setLogStage(102);
			// See if this information came from an intent
			if(cIntentAndroid!=null) {
				// Phone precedence is extraPhoneNumber, then android.intent.extra.PHONE_NUMBER,
				// then phone, and finally a phone row in the data extra.
				String sPhoneNumber = cIntentAndroid.getStringExtra("extraPhoneNumber");
				if(sPhoneNumber==null || sPhoneNumber.length()==0)
					sPhoneNumber = cIntentAndroid.getStringExtra("android.intent.extra.PHONE_NUMBER");

				if(sPhoneNumber==null || sPhoneNumber.length()==0)
					sPhoneNumber = cIntentAndroid.getStringExtra("phone");
				
				String sEmail = null;
				
				// The data extra counts only when it is a list whose first element is
				// ContentValues with mimetype and data1. A phone row supplies the number only when
				// none was found yet; an e-mail row sets the e-mail.
				if(cIntentAndroid.hasExtra("data")==true) {
					Object oData = cIntentAndroid.getExtras().get("data");
					
					ArrayList<?> rProperties = null;
					if(oData instanceof ArrayList<?>) rProperties = (ArrayList<?>)oData;
					ContentValues vProperties = null;
					if(rProperties!=null && rProperties.size()>0 && rProperties.get(0) instanceof ContentValues)
						vProperties = (ContentValues)rProperties.get(0);

					if(vProperties!=null && vProperties.containsKey("mimetype") && vProperties.containsKey("data1")) {
						String sType = vProperties.getAsString("mimetype");
						String sValue = vProperties.getAsString("data1");
						
						if(sType!=null && sValue!=null) {
							if(sType.equals("vnd.android.cursor.item/phone_v2") && (sPhoneNumber==null || sPhoneNumber.length()==0))
								sPhoneNumber = sValue;
							
							if(sType.equals("vnd.android.cursor.item/email_v2"))
								sEmail = sValue;
						}
					}
				}
				
				// A non-blank number passes through App.removeUSCountryCodeFromPhone only when the
				// device country code is us.
				if(Utility.isNullOrWhiteSpace(sPhoneNumber)==false) {
					String sCountryCode = App.getCountryCode();
					if(sCountryCode!=null && sCountryCode.equalsIgnoreCase("us")==true)
						sPhoneNumber = App.removeUSCountryCodeFromPhone(sPhoneNumber);
				}
				
				// Asks which phone field receives the number. An empty number shows no prompt.
				showPromptForPhone(sPhoneNumber);
				
				// E-mail precedence is the data extra, then EXTRA_EMAIL, then email; the result
				// fills the first e-mail field.
				if(sEmail==null || sEmail.length()==0)
					sEmail = cIntentAndroid.getStringExtra(Intent.EXTRA_EMAIL);

				if(sEmail==null || sEmail.length()==0)
					sEmail = cIntentAndroid.getStringExtra("email");
				
				if(sEmail!=null && sEmail.length()>0)
					updateUIField(R.id.EditTextEmail1, sEmail);
			}
			
			// Set the default phone display value
			Log.setLogStage(103);
			if(m_cPhoneDisplay!=null)
				m_cPhoneDisplay.setText(getString(R.string.default_display));
			verifyPhoneDisplay();
			
			Log.setLogStage(104);
			if(cIntentAndroid!=null) {
				// extraPrivate ticks the private box for the current mode, and extraNote sets the
				// note text.
				if(cIntentAndroid.getBooleanExtra("extraPrivate", false)==true) {
					updateUICheckField((m_bIsTemplate==true) ? R.id.CheckBoxPrivateTemplate : R.id.CheckBoxPrivate, 1);
				}
				
				// Possible note already set
				if(cIntentAndroid.hasExtra("extraNote")==true)
				    updateUIField(R.id.EditTextNote, cIntentAndroid.getStringExtra("extraNote"));
			}
			
			// Look for a name extra, which is used as the company
			if(cIntentAndroid!=null && cIntentAndroid.hasExtra("name")==true) {
				String sName = cIntentAndroid.getStringExtra("name");
				if(sName!=null && sName.length()>0) {
					Log.d(TAG, "cursorToUI() Using name from intent (as company): " +  sName);
					updateUIField(R.id.EditTextCompany, sName);
				}
			}
			
			// New records start with the default owner.
			if(m_cSpinnerOwner!=null && isOwnerSupported()==true)
				loadDefaultOwner(m_cSpinnerOwner);
		}
	}    
    
    @Override
    protected void loadRecord()
    {
    	super.loadRecord();
    	
		Cursor cRecord = null;
        Cursor cTemplate = null;
        
    	// Marks the load so listeners can tell changes made by the code from user input. It is
    	// cleared after the summary copy at the end.
    	m_bLoading = true;
        
        try
        {
            // The counters restart, so a reload places numbers into the same fields again.
            m_iOnWorkPhone = 1;
            m_iOnHomePhone = 1;
            m_iOnMobilePhone = 1;
            
    	    // A pending merge result is shown instead of the edited record until saveRecord or
    	    // onCancel clears m_lMergedRecordID.
    	    long lRecordID = m_lRecordID;    		    	    

    		// If we've merged two records then load the results
    		if ( m_lMergedRecordID > 0 )
    			lRecordID = m_lMergedRecordID;

            Log.setLogStage(1);

    	    // A non-positive id or a missing database fills the defaults through cursorToUI(null).
    	    if ( lRecordID <= 0 || App.DB == null )
    	    	cursorToUI(null);
    	    else if ( m_bIsTemplate == false )
    	    	cRecord = App.DB.getContact(lRecordID);
            else
            {                	
            	// Template mode has two sources. With no source contact, the template row is
            	// converted into a contact cursor. With m_lTemplateFromID set, contact m_lRecordID
            	// is converted to template values and back, so the form shows only what a template
            	// keeps.
            	if ( m_lTemplateFromID == 0 )
            	{
            		cTemplate = App.DB.getTemplate(m_lRecordID);
            		
            		if ( cTemplate != null && cTemplate.moveToFirst() )	                    	 
            			cRecord = App.DB.templateToContact(cTemplate);
            	}
            	else
            	{
            		Cursor cContact = App.DB.getContact(m_lRecordID);
            		if ( cContact != null )
            		{
                		if ( cContact.moveToFirst() )
                		{
	                    	ContentValues contentValues = App.DB.contactToTemplate(ClSqlDatabase.cursorToContentValues(cContact));
	                    	
	                    	// The template keeps the contact fields as JSON under data. That JSON
	                    	// is turned back into contact values and then into a cursor over the
	                    	// fields of this record type.
	                    	ContentValues contentValuesContact = ClSqlDatabase.JSONtoContentValues(contentValues.getAsString("data"));                    	
	                    	
	                		cRecord = ClSqlDatabase.contentValuesToCursor(ClSqlDatabase.getFields(getRecordType()), contentValuesContact);                    	
                		}	
                		cContact.close();
                		cContact = null;
            		}
            	}
            }
    	    
    	    if ( cRecord != null )
			{ 				
                Log.setLogStage(2);

				// cursorToUI expects a cursor positioned on its first row.
				if ( cRecord.moveToFirst() )
				{					
					cursorToUI(cRecord);										
					
					cRecord.close();
					cRecord = null;
										
                    // The template name is read after cursorToUI because it exists only on the
                    // template row, which is still open at this point.
                    if ( m_bIsTemplate && cTemplate != null )
                        if ( findViewById(R.id.editTextTemplateName) != null )
                            ((EditText)findViewById(R.id.editTextTemplateName)).setText(cTemplate.getString(1));
				}		
			}

            if ( cTemplate != null )
                cTemplate.close();
    	} 
        catch ( Exception e ) 
        { 
            // A failure is logged, and the form keeps whatever was already filled in.
            Log.e(TAG, "loadRecord()", e);
        }

        // Closes the record cursor when an exception skipped the normal close inside the try.
        if ( cRecord != null )
            cRecord.close();

        // For each summary/detail pair present in the layout, the summary field gets its detail
        // value directly after the load.
        if ( m_bIsTemplate == false )
        {
            if ( findViewById(R.id.EditTextLastNameSummary) != null && 
                 findViewById(R.id.EditTextLastName) != null )
                ((EditText)findViewById(R.id.EditTextLastNameSummary)).setText(((EditText)findViewById(R.id.EditTextLastName)).getText());
            if ( findViewById(R.id.EditTextFirstNameSummary) != null && 
                 findViewById(R.id.EditTextFirstName) != null )
                ((EditText)findViewById(R.id.EditTextFirstNameSummary)).setText(((EditText)findViewById(R.id.EditTextFirstName)).getText());
            if ( findViewById(R.id.EditTextCompanySummary) != null && 
                 findViewById(R.id.EditTextCompany) != null )
                ((EditText)findViewById(R.id.EditTextCompanySummary)).setText(((EditText)findViewById(R.id.EditTextCompany)).getText());
            
            if ( findViewById(R.id.EditTextWorkPhoneSummary) != null && 
                 findViewById(R.id.EditTextWorkPhone) != null )
                ((EditText)findViewById(R.id.EditTextWorkPhoneSummary)).setText(((EditText)findViewById(R.id.EditTextWorkPhone)).getText());
            if ( findViewById(R.id.EditTextMobilePhoneSummary) != null && 
                 findViewById(R.id.EditTextMobilePhone) != null )
                ((EditText)findViewById(R.id.EditTextMobilePhoneSummary)).setText(((EditText)findViewById(R.id.EditTextMobilePhone)).getText());
        }

        Log.setLogStage(0);

        if ( m_lRecordID > 0 )
            Log.d(TAG, "loadRecord() " + ClxContacts.createFullName(m_sFirstNameOriginal, m_sMiddleNameOriginal, m_sLastNameOriginal, null, null) + 
                (m_sCompanyOriginal == null ? "" : ", " + m_sCompanyOriginal));
        else
            Log.d(TAG, "loadRecord() [new record]");
        
    	m_bLoading = false;
    }
    
    /**
     * Trims the value and sets it into the EditText with that id; a missing view is ignored. For
     * the note, text that useHTMLNotes accepts is shown as an HTML span, and m_bSaveNoteAsHTML is
     * set so updateDBField saves it back as HTML.
     */
    private void updateUIField(int iFieldID, String sData)
    {
    	if ( sData != null )
    		sData = sData.trim();

        EditText editText = (EditText)findViewById(iFieldID);
        if ( editText != null )        	
        	if ( iFieldID == R.id.EditTextNote && useHTMLNotes(sData) )
        	{
        		editText.setText(textToHTMLSpan(sData));
        		m_bSaveNoteAsHTML = true;
        	}
        	else
        		editText.setText(sData);
    }
    
    /**
     * Checks the box only for the value 1; 0 and every other value uncheck it.
     */
    private void updateUICheckField(int iFieldID, long lData)
    {
        CheckBox checkBox = (CheckBox)findViewById(iFieldID);
        if ( checkBox != null )
            checkBox.setChecked(lData == 1);   
    }
    
    /**
     * Takes a location index and copies that slot's location text into its edit box. An unknown
     * index does nothing.
     */
    private void updateUIAddress(int iLabel)
    {
        LocationPickerDialog.LocationInfo   cLocationInfo   = null;
        int                                 iFieldID        = 0;
        
        switch (iLabel)
        {
            case LOCATION_INDEX_WORK: cLocationInfo = m_cAddressWork; iFieldID = R.id.editTextWorkAddress; break;
            case LOCATION_INDEX_HOME: cLocationInfo = m_cAddressHome; iFieldID = R.id.editTextHomeAddress; break;
            case LOCATION_INDEX_OTHER: cLocationInfo = m_cAddressOther; iFieldID = R.id.editTextOtherAddress; break;
        }

        if ( cLocationInfo != null && iFieldID != 0 && findViewById(iFieldID) != null )
            ((EditText)findViewById(iFieldID)).setText(cLocationInfo.getLocationText(false));
    }
    
    /**
     * Fills chat field 1, 2 or 3 from the cursor and selects its protocol. Any other id leaves the
     * spinner null, so nothing is read.
     */
    private void updateUIChat(int iChatID, Cursor cRecord)
    {
    	Spinner spinner = null;
        int     iFieldID = 0;
    	
        switch (iChatID)
        {
            case 1: spinner = m_spChat1; iFieldID = R.id.EditTextIMChat1; break;
            case 2: spinner = m_spChat2; iFieldID = R.id.EditTextIMChat2; break;
            case 3: spinner = m_spChat3; iFieldID = R.id.EditTextIMChat3; break;
        }
    	
        if ( spinner != null )
        {        
        	updateUIField(iFieldID, cRecord.getString(ClxContacts.Fields.getIMValueCol(iChatID)));
        	int iProtocol = cRecord.getInt(ClxContacts.Fields.getIMServiceProtocolCol(iChatID));
        	// Unknown protocols select the last spinner entry
        	if ( iProtocol < 0 )
        		iProtocol = 9;
        	spinner.setSelection(iProtocol);
        }
    }
    
    // We have numbered the phone numbers by types, but for people who have more than one of the same number
    // type we have to keep track of how many of each type of phone we have encountered
    private void updateUIPhone(int iPhoneID, Cursor cRecord)    
    {
        // Worked case: slots labeled work, work, home, work, work fill EditTextWorkPhone,
        // EditTextWorkPhone2, EditTextHomePhone and EditTextWorkPhone3. The fourth work number
        // matches no case, keeps field id 0 and is not shown, though it stays in m_cPhoneNumbers.
        int     iFieldID        = 0;
        int     iFieldSectionID = 0;
        
        // The label codes are the ones recordToContentValues passes to updateDBPhone, so loading
        // and saving use the same mapping. A label with no case here leaves the number out of the
        // form.
        int iPhoneType = cRecord.getInt(ClxContacts.Fields.getPhoneLabelCol(iPhoneID));
        switch ( iPhoneType )
        {
            case 1: // home
            {
                switch ( m_iOnHomePhone )
                {
                    case 1: iFieldID = R.id.EditTextHomePhone; break;
                    case 2: 
                    {
                    	iFieldID = R.id.EditTextHomePhone2;
                    	iFieldSectionID = R.id.LinearLayoutHomePhone2; 
                    	break;
                    }
                    case 3: 
                    {
                    	iFieldID = R.id.EditTextHomePhone3; 
                    	iFieldSectionID = R.id.LinearLayoutHomePhone3;                     	
                    	break;
                    }                	
                }                
                // The counter keeps advancing past 3, so every further home number is skipped in
                // the form.
                m_iOnHomePhone++;
                break;
            }
            
            case 2: // mobile
            {
                switch ( m_iOnMobilePhone )
                {
                    case 1: iFieldID = R.id.EditTextMobilePhone; break;
                    case 2: 
                    {
                    	iFieldID = R.id.EditTextMobilePhone2;
                    	iFieldSectionID = R.id.LinearLayoutMobilePhone2; 
                    	break;
                    }
                    case 3: 
                    {
                    	iFieldID = R.id.EditTextMobilePhone3;
                    	iFieldSectionID = R.id.LinearLayoutMobilePhone3; 
                    	break;
                    }
                }
                m_iOnMobilePhone++;
                break;
            }
            
            case 12: // main
            {
            	// Single-instance types always target one field, so a later non-empty number of
            	// the same type replaces the earlier one in the form.
            	iFieldID = R.id.EditTextMainPhone;
            	iFieldSectionID = R.id.LinearLayoutMainPhone; 
            	break;
            }
                
            case 3: // work
            {
                switch ( m_iOnWorkPhone )
                {
                    case 1: iFieldID = R.id.EditTextWorkPhone; break;
                    case 2: 
                    {
                    	iFieldID = R.id.EditTextWorkPhone2;
                    	iFieldSectionID = R.id.LinearLayoutWorkPhone2;
                    	break;
                    }
                    case 3:
                    {
                    	iFieldID = R.id.EditTextWorkPhone3;
                    	iFieldSectionID = R.id.LinearLayoutWorkPhone3; 
                    	break;
                    }
                }
                m_iOnWorkPhone++;
                break;                
            }
                
            case 4: // work fax
            {
            	iFieldID = R.id.EditTextWorkFax;	            	  
            	break;
            }
                
            case 7: // other
            {
            	iFieldID = R.id.EditTextOtherPhone; 	            	
            	break;
            }
                
            case 13: // other fax
            {
            	iFieldID = R.id.EditTextOtherFax;
            	iFieldSectionID = R.id.LinearLayoutOtherFax;
            	break;
            }
                
            case 6: // pager
            {
            	iFieldID = R.id.EditTextPagerPhone;
            	iFieldSectionID = R.id.LinearLayoutPagerPhone;
            	break;
            }
            
            case 9: // car
            {
            	iFieldID = R.id.EditTextCarPhone;
            	iFieldSectionID = R.id.LinearLayoutCarPhone;
            	break;
            }
            
            case 10: // company main
            {
            	iFieldID = R.id.EditTextCompanyPhone; 	            	
            	break;
            }
            
            case 14: // radio
            {
            	iFieldID = R.id.EditTextRadioPhone;
            	iFieldSectionID = R.id.LinearLayoutRadioPhone;
            	break;
            }
            
            case 8: // callback
            {
            	iFieldID = R.id.EditTextCallbackPhone;
            	iFieldSectionID = R.id.LinearLayoutCallbackPhone;
            	break;
            }
            
            case 5: // home fax
            {
            	iFieldID = R.id.EditTextHomeFax;
            	iFieldSectionID = R.id.LinearLayoutHomeFax;
            	break;
            }
            
            case 19: // assistant
            {
            	iFieldID = R.id.EditTextAssistantPhone; 	            	
            	break;
            }
            
            default: iFieldID = 0; break;
        }
        // A section id is set only for rows the layout may hide, and those rows become visible
        // when a number lands in them.
        if ( iFieldID > 0 && findViewById(iFieldID) != null )
        {
        	String sNumber = cRecord.getString(ClxContacts.Fields.getPhoneValueCol(iPhoneID));
        	String sCurrentWork = ((EditText)findViewById(iFieldID)).getText().toString();
        	// An empty stored number keeps text already in the field, such as a value typed before
        	// a reload. Any non-empty stored number replaces it.
        	updateUIField(iFieldID, (sCurrentWork != null && sCurrentWork.length() > 0 && (sNumber == null || sNumber.length() == 0) ? sCurrentWork : sNumber));
        	if ( iFieldSectionID != 0 && findViewById(iFieldSectionID) != null )
        		findViewById(iFieldSectionID).setVisibility(View.VISIBLE);
        } 
    }   
       
    private void updateUICustom(int iFieldID, Cursor cRecord)
    {
        // Maps custom index 1 to 20 onto its edit text and label. A null cursor clears the field,
        // as for new records.
        int iEditTextID = 0;
        int iLabelID = 0;
        
        switch (iFieldID)
        {
            case 1: iEditTextID = R.id.EditTextUser1; iLabelID = R.id.TextViewUser1; break;
            case 2: iEditTextID = R.id.EditTextUser2; iLabelID = R.id.TextViewUser2; break;
            case 3: iEditTextID = R.id.EditTextUser3; iLabelID = R.id.TextViewUser3; break;
            case 4: iEditTextID = R.id.EditTextUser4; iLabelID = R.id.TextViewUser4; break;
            case 5: iEditTextID = R.id.EditTextUser5; iLabelID = R.id.TextViewUser5; break;
            case 6: iEditTextID = R.id.EditTextUser6; iLabelID = R.id.TextViewUser6; break;
            case 7: iEditTextID = R.id.EditTextUser7; iLabelID = R.id.TextViewUser7; break;
            case 8: iEditTextID = R.id.EditTextUser8; iLabelID = R.id.TextViewUser8; break;
            case 9: iEditTextID = R.id.EditTextUser9; iLabelID = R.id.TextViewUser9; break;
            case 10: iEditTextID = R.id.EditTextUser10; iLabelID = R.id.TextViewUser10; break;
            case 11: iEditTextID = R.id.EditTextUser11; iLabelID = R.id.TextViewUser11; break;
            case 12: iEditTextID = R.id.EditTextUser12; iLabelID = R.id.TextViewUser12; break;
            case 13: iEditTextID = R.id.EditTextUser13; iLabelID = R.id.TextViewUser13; break;
            case 14: iEditTextID = R.id.EditTextUser14; iLabelID = R.id.TextViewUser14; break;
            case 15: iEditTextID = R.id.EditTextUser15; iLabelID = R.id.TextViewUser15; break;
            case 16: iEditTextID = R.id.EditTextUser16; iLabelID = R.id.TextViewUser16; break;
            case 17: iEditTextID = R.id.EditTextUser17; iLabelID = R.id.TextViewUser17; break;
            case 18: iEditTextID = R.id.EditTextUser18; iLabelID = R.id.TextViewUser18; break;
            case 19: iEditTextID = R.id.EditTextUser19; iLabelID = R.id.TextViewUser19; break;
            case 20: iEditTextID = R.id.EditTextUser20; iLabelID = R.id.TextViewUser20; break;
        }
        
        if ( iEditTextID != 0 )
        {
            if ( cRecord != null )
            	updateUIField(iEditTextID, cRecord.getString(ClxContacts.Fields.getCustomValueCol(iFieldID)));
            else
            	updateUIField(iEditTextID, "");
        }
        
        // User Field Labels
        if ( iFieldID > 0 && iFieldID <= m_cUserFields.length )
        {
            // Index 1 uses m_cUserFields[0]. The name becomes both the label text and the hint;
            // indexes beyond the array keep their layout labels.
            String sLabel = m_cUserFields[iFieldID-1].m_sName;
            TextView labelTextView = (TextView)findViewById(iLabelID);
            EditText hintTextView = (EditText)findViewById(iEditTextID);
            
            if ( labelTextView != null )
                labelTextView.setText(sLabel);
            
            if ( hintTextView != null )
                hintTextView.setHint(sLabel);
        }        
    }   
    
    @Override
    protected Dialog onCreateDialog(int id) 
    {
    	// The base class handles an id first. Only ids it leaves unhandled are built here, once
    	// each, and onPrepareDialog refreshes their contents before each display.
    	Dialog dialog = super.onCreateDialog(id);
    	
    	if ( dialog == null )    	
	        switch (id) 
	        {
	            case DIALOG_BIRTHDAY: // birthday date picker
	            {
	            	Calendar date = Calendar.getInstance();
	            	ClxDatePickerDialog dialogDatePicker = new ClxDatePickerDialog(getContext(), getDialogTheme());
	            	dialog = dialogDatePicker;
	            	// With current year Y, the picker offers years Y-100 through Y+5.
	            	int iCurrentYear = date.get(Calendar.YEAR);
	            	
	            	dialogDatePicker.setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener()
	            	{
						@Override
						public void onDateSelected(int iYear, int iMonth, int iDay)
						{
							updateBirthday(iYear, iMonth, iDay);
						}	            			
	            	});	            	
	            	
	            	dialogDatePicker.setYearRange(iCurrentYear - 100, iCurrentYear+5);
	                break;
	            }
	
	            case DIALOG_ANNIVERSARY: // anniversary date picker
	            {
	            	Calendar date = Calendar.getInstance();
	            	ClxDatePickerDialog dialogDatePicker = new ClxDatePickerDialog(getContext(), getDialogTheme());
	            	dialog = dialogDatePicker;
	            	int iCurrentYear = date.get(Calendar.YEAR);
	            	
	            	dialogDatePicker.setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener()
	            	{
						@Override
						public void onDateSelected(int iYear, int iMonth, int iDay)
						{
							updateAnniversary(iYear, iMonth, iDay);
						}	            			
	            	});	            	
	            	
	            	dialogDatePicker.setYearRange(iCurrentYear - 100, iCurrentYear+5);	            	
	                break;
	            }
	
	            case DIALOG_BIRTHDAY_LONGCLICK: // birthday options
	            {
	                // Shares m_cDateOptions with the anniversary menu.
	                dialog = new GenericOptionList(getContext(), m_cDateOptions, getDialogTheme());
	                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
	                {
	                	// This will be called after the options.
	                	@Override
						public void onDismiss(DialogInterface dialog) 
						{						
							GenericOptionList dialogSelect = (GenericOptionList)dialog;
							// Only a dismissal that was not canceled acts. The edit option reopens
							// the picker; any other result, including none, clears the date.
							if ( dialogSelect.m_bCanceled == false )
							{	
								GenericOptionList.GenericOption optionSelected = (GenericOptionList.GenericOption)dialogSelect.m_oResult;
								if ( optionSelected != null && optionSelected.m_lID == DateOption.DATEOPTION_EDIT )
									showDialog(DIALOG_BIRTHDAY);								 
								else
			                        updateBirthday(0, 0, 0);
							}
						}
                    });	                
	                break;
	            }
	
	            case DIALOG_ANNIVERSARY_LONGCLICK: // anniversary options
	            {
	                dialog = new GenericOptionList(getContext(), m_cDateOptions, getDialogTheme());
	                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
	                {
	                	// This will be called after the options.
	                	@Override
						public void onDismiss(DialogInterface dialog) 
						{
							GenericOptionList dialogSelect = (GenericOptionList)dialog;
							if ( dialogSelect.m_bCanceled == false )
							{	
								GenericOptionList.GenericOption optionSelected = (GenericOptionList.GenericOption)dialogSelect.m_oResult;
								if ( optionSelected != null && optionSelected.m_lID == DateOption.DATEOPTION_EDIT )
									showDialog(DIALOG_ANNIVERSARY);								 
								else
									updateAnniversary(0, 0, 0);
							}
						}
                    });
	                break;
	            }            
	            
	            case DIALOG_USERLABELS: // contact user field labels
	            {	            	
	                // Lists the user field definitions. Picking one sets the name and tag of
	                // m_cButtonLabel, which is then released so a later dismissal does not change
	                // it.
	                dialog = new GenericOptionList(getContext(), m_cUserFields, getDialogTheme());
	                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
	                {
	                	// This will be called after the options.
	                	@Override
						public void onDismiss(DialogInterface dialog) 
						{
							GenericOptionList optionsUserField = (GenericOptionList)dialog;
							if ( optionsUserField.m_bCanceled == false && m_cButtonLabel != null )
							{									
								if ( optionsUserField.m_oResult != null )
								{
									Userfields.ClxUserField userField = (Userfields.ClxUserField)optionsUserField.m_oResult;
									m_cButtonLabel.setText(userField.m_sName);
									m_cButtonLabel.setTag(userField);
									m_cButtonLabel = null;
								}
							}
						}
					});
	                break;
	            }
	        }
    	
    	return dialog;
    }
    
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) 
    {
    	super.onPrepareDialog(id, dialog);
    	
        switch (id) 
        {
            case DIALOG_BIRTHDAY: // birthday date picker
            {
                // An unset birthday opens the picker on today; otherwise it opens on the stored
                // date, read in the default time zone.
                Calendar dateTime = Calendar.getInstance();                                        
                if ( m_lBirthday != 0 )
                	dateTime.setTimeInMillis(m_lBirthday);
                ClxDatePickerDialog dialogDatePicker = (ClxDatePickerDialog)dialog;
                dialogDatePicker.initialize(dateTime.get(Calendar.YEAR), dateTime.get(Calendar.MONTH), dateTime.get(Calendar.DAY_OF_MONTH));
                dialogDatePicker.setSelectedDate(dateTime.get(Calendar.YEAR), dateTime.get(Calendar.MONTH), dateTime.get(Calendar.DAY_OF_MONTH));
                break;
            }
            
            case DIALOG_ANNIVERSARY: // anniversary date picker
            {
                Calendar dateTime = Calendar.getInstance();                                        
                if ( m_lAnniversary != 0 )
                	dateTime.setTimeInMillis(m_lAnniversary);
                ClxDatePickerDialog dialogDatePicker = (ClxDatePickerDialog)dialog;
                dialogDatePicker.initialize(dateTime.get(Calendar.YEAR), dateTime.get(Calendar.MONTH), dateTime.get(Calendar.DAY_OF_MONTH));
                dialogDatePicker.setSelectedDate(dateTime.get(Calendar.YEAR), dateTime.get(Calendar.MONTH), dateTime.get(Calendar.DAY_OF_MONTH));
                break;
            }
        }
    }
	
	/**
	 * Splits the stored milliseconds into local year, month and day and delegates to the
	 * three-argument version. A value of 0 clears the date.
	 */
	protected void updateBirthday(long lBirthday)
	{
		// Initialize our calendar object to the current date and time
		Calendar calendar = Calendar.getInstance();
		
		// Update the birthday button with the text for it
		if(lBirthday != 0)
		{
			calendar.setTimeInMillis(lBirthday);
			updateBirthday(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		}
		else
			updateBirthday(0, 0, 0);
	}	

	/**
	 * Stores local midnight of the given date and shows it in the long date format. The month uses
	 * Calendar numbering, where 0 is January. A year of 0 or less clears the value and shows not
	 * set.
	 */
	protected void updateBirthday(int iYear, int iMonth, int iDay)
	{
		// Initialize our calendar object to the current date and time
		Calendar calendar = Calendar.getInstance();
		ClxSimpleDateFormat dlf = ClxSimpleDateFormat.getLongDateFormat(getContext());
		
		// Update the birthday button with the text for it
		if(iYear > 0)
		{
			calendar.set(iYear, iMonth, iDay, 0, 0, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			// The milliseconds are zeroed too, so the same date always gives the same stored
			// value.
			m_lBirthday = calendar.getTimeInMillis();
			if(m_cButtonBirthday != null)
				m_cButtonBirthday.setText(dlf.format(calendar.getTime()));
		}
		else
		{
			if(m_cButtonBirthday != null)
				m_cButtonBirthday.setText(getContext().getString(R.string.not_set));
			m_lBirthday = 0;
		}
	}
	
	protected void updateAnniversary(long lAnniversary)
	{
		// Initialize our calendar object to the current date and time
		Calendar calendar = Calendar.getInstance();
		
		// Update the anniversary button with the text for it
		if(lAnniversary != 0)
		{
			calendar.setTimeInMillis(lAnniversary);
			updateAnniversary(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		}
		else
			updateAnniversary(0, 0, 0);
	}

	/**
	 * Same rules as updateBirthday, applied to m_lAnniversary and its button.
	 */
	protected void updateAnniversary(int iYear, int iMonth, int iDay)
	{
		// Initialize our calendar object to the current date and time
		Calendar calendar = Calendar.getInstance();
		ClxSimpleDateFormat dlf = ClxSimpleDateFormat.getLongDateFormat(getContext());

		// Update the anniversary button with the text for it
		if(iYear > 0)
		{
			calendar.set(iYear, iMonth, iDay, 0, 0, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			if(m_cButtonAnniversary != null)
				m_cButtonAnniversary.setText(dlf.format(calendar.getTime()));
			m_lAnniversary = calendar.getTimeInMillis();
		}
		else
		{
			if(m_cButtonAnniversary != null)
				m_cButtonAnniversary.setText(getContext().getString(R.string.not_set));
			m_lAnniversary = 0;
		}
	}
	
	/**
	 * Reloads the record on every resume, which also refreshes it after other screens return. A
	 * restored instance, or m_bSkipLoad set on return from the ringtone picker, skips the reload,
	 * so the restored state or the new pick is not overwritten by stored values.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		m_bCancel = false;
		
		// Reload the record unless told to skip it
		if(m_iResultCode != RESULT_SAVED_INSTANCE && m_bSkipLoad == false)
			loadRecord();
		
		// Both flags are reset so the next resume reloads normally.
		m_iResultCode = RESULT_OK;
		m_bSkipLoad = false;
	}
	
	/**
	 * Returns the untrimmed text, or null when the layout lacks the field. Callers treat null as
	 * not set.
	 */
	private String getUIField(int iID)
	{
		String sResult = null;
		EditText editText = (EditText)findViewById(iID);
		if(editText != null)
			sResult = editText.getText().toString();
		return(sResult);
	}
	
	/**
	 * Adds the trimmed text under the column only when the view exists, so fields missing from the
	 * compact layout add no key at all. The note goes through noteToString when it was loaded as
	 * HTML or HTML notes are supported.
	 */
	private void updateDBField(int iID, String sDBField, ContentValues contentValues)
	{
		if(findViewById(iID) != null)
		{
			String sVal;
			 
			if(iID == R.id.EditTextNote)
			{
				if(m_bSaveNoteAsHTML || App.isHTMLNoteSupported())
					sVal = noteToString(getNoteField());
				else
					sVal = getUIField(iID);
			}
			else
				sVal = getUIField(iID);
			
			if(sVal != null)
				contentValues.put(sDBField, sVal.trim());
		}
	}

	/**
	 * Writes 1 or 0 when the box exists; a missing box adds no key.
	 */
	private void updateDBCheckedField(int iID, String sDBField, ContentValues contentValues)
	{
		CheckBox checkBox = (CheckBox)findViewById(iID);
		if(checkBox != null)
		{
			if(checkBox.isChecked() == true)
				contentValues.put(sDBField, 1);
			else
				contentValues.put(sDBField, 0);
		}
	}
	
	/**
	 * Writes slot iAddress in a fixed order: slot 1 from m_cAddressWork with label 2, slot 2 from
	 * home with label 1, slot 3 from other with label 3. Loading by label and saving by slot
	 * therefore puts the slots in this order. Nothing is written when the slot's section is absent
	 * or the index is outside 1 to 3.
	 */
	private void updateDBAddress(int iAddress, ContentValues contentValues)
	{
		int iSectionID = 0;
		LocationPickerDialog.LocationInfo location = null;
		int iType = 0;

		// Address 1 is work, 2 is home and 3 is other
		switch(iAddress)
		{
		case 1:
			iSectionID = R.id.LinearLayoutSectionWorkAddress;
			location = m_cAddressWork;
			iType = 2;
			break;
			
		case 2:
			iSectionID = R.id.LinearLayoutSectionHomeAddress;
			location = m_cAddressHome;
			iType = 1;
			break;
			
		case 3:
			iSectionID = R.id.LinearLayoutSectionOtherAddress;
			location = m_cAddressOther;
			iType = 3;
			break;

		default:
			break;
		}
		
		if(findViewById(iSectionID) != null && location != null)
		{
			// The free-form text is rebuilt from the LocationInfo, not read from the edit box.
			String sFreeFormAddress = location.getLocationText(false);
			
			contentValues.put(ClxContacts.Fields.getAddressStreetAddress(iAddress), location.Street);
			contentValues.put(ClxContacts.Fields.getAddressCity(iAddress), location.City);
			contentValues.put(ClxContacts.Fields.getAddressState(iAddress), location.State);
			contentValues.put(ClxContacts.Fields.getAddressZipCode(iAddress), location.Zip);
			contentValues.put(ClxContacts.Fields.getAddressCountry(iAddress), location.Country);
			contentValues.put(ClxContacts.Fields.getAddressLabel(iAddress), iType);
			contentValues.put(ClxContacts.Fields.getAddressFreeFormAddress(iAddress), sFreeFormAddress);
			contentValues.put(ClxContacts.Fields.getAddressMapType(iAddress), location.MapType);

			// Map filenames
			contentValues.put(ClxContacts.Fields.getAddressMapFile(iAddress), location.MapFile);
			contentValues.put(ClxContacts.Fields.getAddressMapFileOther(iAddress), location.MapFileOther);
			
			// Latitude and longitude
			contentValues.put(ClxContacts.Fields.getAddressLatitude(iAddress), Double.valueOf(location.Latitude));
			contentValues.put(ClxContacts.Fields.getAddressLongitude(iAddress), Double.valueOf(location.Longitude));
		}
	}
	
	/**
	 * Shorthand for the first instance of a phone label.
	 */
	private void updateDBPhone(int iID, int iPhoneLabel, ContentValues contentValues)
	{
		updateDBPhone(iID, iPhoneLabel, 1, contentValues);
	}
	
	/**
	 * Updates the phone buffer, not contentValues. The field text is compared case-insensitively
	 * with the buffered value, and only a changed value is formatted if phoneFormat is on and then
	 * stored. An emptied field blanks an existing entry and adds nothing when no entry existed.
	 */
	private void updateDBPhone(int iID, int iPhoneLabel, int iNumber, ContentValues contentValues)
	{
		if(findViewById(iID) != null)
		{
			String sVal = getUIField(iID);
			if(sVal == null)
				sVal = "";
			
			// Only update the number in our buffer if it has changed,
			// otherwise we will let it just remain as-is
			ClSqlDatabase.PhoneNumber phoneNumer = m_cPhoneNumbers.getPhone(iPhoneLabel, iNumber);
			String sOldVal = "";
			if(phoneNumer != null)
				if(phoneNumer.m_sValue != null)
					sOldVal = phoneNumer.m_sValue;
			if(sOldVal.equalsIgnoreCase(sVal) == false)
			{
				if(App.getPrefBool("phoneFormat"))
					sVal = App.formatPhone(sVal);
				
				Log.d(TAG, "updateDBPhone("+iPhoneLabel+", "+sVal+", "+iNumber+")");
				
				if(sVal != null && sVal.length() > 0)
					m_cPhoneNumbers.updatePhone(iPhoneLabel, iNumber, sVal);
				else
				{
					// Clear an existing number
					if(m_cPhoneNumbers.getPhone(iPhoneLabel, iNumber) != null)
						m_cPhoneNumbers.updatePhone(iPhoneLabel, iNumber, "");
				}
			}
		}
	}
	
	/**
	 * Writes the selected spinner item's getInt value as the protocol, then the chat text and the
	 * fixed IM label from the caller. Nothing is written when the field or spinner is missing.
	 */
	private void updateDBIMChat(int iID, int iChat, ContentValues contentValues, int iIMLabel)
	{
		if(findViewById(iID) != null)
		{
			Spinner spinner = m_spChat1;
			if(iChat == 2)
				spinner = m_spChat2;
			else if(iChat == 3)
				spinner = m_spChat3;
			
			if(spinner != null)
			{
				Utility.SpinnerItem si = (Utility.SpinnerItem)spinner.getSelectedItem();
				int iProtocol = si.getInt();
				
				contentValues.put(ClxContacts.Fields.getIMServiceProtocol(iChat), iProtocol);
				updateDBField(iID, ClxContacts.Fields.getIMValue(iChat), contentValues);
				contentValues.put(ClxContacts.Fields.getIMLabel(iChat), iIMLabel);
			}
		}
	}
	
	/**
	 * Builds the save values from the widgets. Any exception is logged, and the values collected
	 * so far are returned. It also adds, updates or deletes ringtone rows directly, so calling it
	 * stores ringtone changes before saveRecord decides whether to write the contact.
	 */
	@Override
	protected ContentValues recordToContentValues()
	{
		ContentValues contentValues = new ContentValues();
		// Values for the ringtone row, filled only when the ringtone is not the default.
		ContentValues contentValuesRingtone = new ContentValues();
		
		try
		{		
			// Name fields, full name and file-as are written only for contacts, not for templates.
			if(m_bIsTemplate == false)
			{
				updateDBField(R.id.EditTextFirstName, "firstName", contentValues);
				updateDBField(R.id.EditTextMiddleName, "middleName", contentValues);
				updateDBField(R.id.EditTextLastName, "lastName", contentValues);
				updateDBField(R.id.EditTextPrefix, "prefix", contentValues);
				updateDBField(R.id.EditTextSuffix, "suffix", contentValues);
				updateDBField(R.id.EditTextNickname, "nickname", contentValues);
				
				// Update the full name
				contentValues.put("fullName", ClxContacts.createFullName(getUIField(R.id.EditTextFirstName), getUIField(R.id.EditTextMiddleName), 
						getUIField(R.id.EditTextLastName), getUIField(R.id.EditTextPrefix), getUIField(R.id.EditTextSuffix)) );
				
				// Update the file as field if the field is blank or if they changed the name/company fields.
				String sFileAs = getUIField(R.id.EditTextFileAs);
				// File-as is rebuilt when it is blank or when first, middle or last name or
				// company changed since the load; otherwise the user's text is kept.
				if(sFileAs == null || 
				   sFileAs.length() < 1 || 
				   isNameOrCompanyDifferent() == true)
				{						
					sFileAs = ClxContacts.createFileAs(getUIField(R.id.EditTextFirstName),
							 						   getUIField(R.id.EditTextMiddleName), 
							 						   getUIField(R.id.EditTextLastName), 
							 						   getUIField(R.id.EditTextCompany));
				}
				
				contentValues.put("displayText", sFileAs);
			}
			
			// Put in a private value for this contact
			if(m_bIsTemplate == true)
				updateDBCheckedField(R.id.CheckBoxPrivateTemplate, "private", contentValues);
			else
				updateDBCheckedField(R.id.CheckBoxPrivate, "private", contentValues);
			
			updateDBField(R.id.EditTextCompany,     "companyName", contentValues);
			updateDBField(R.id.EditTextJobTitle,    "jobTitle", contentValues);
			updateDBField(R.id.EditTextDepartment,  "department", contentValues);
			updateDBField(R.id.EditTextSpouse,      "spouse", contentValues);
			updateDBField(R.id.EditTextChildren,    "children", contentValues);
			// The category columns get the first category and the normalized list built from
			// m_sCategories.
			contentValues.put("clxcategory", Categories.getFirstCategory(this.m_sCategories));
			contentValues.put("multiCategory", Categories.getNormalizedCategoryList(this.m_sCategories));
			
			
			// Add support for up to three email addresses
			updateDBField(R.id.EditTextEmail1, ClxContacts.Fields.getEmailValue(1), contentValues);
			updateDBField(R.id.EditTextEmail2, ClxContacts.Fields.getEmailValue(2), contentValues);
			updateDBField(R.id.EditTextEmail3, ClxContacts.Fields.getEmailValue(3), contentValues);
			
			// Update the email labels
			contentValues.put("emailLabel1", 2);
			contentValues.put("emailLabel2", 1);
			contentValues.put("emailLabel3", 3);
			
			// Add support for up to three address sections
			for(int iAddress = 1; iAddress <= 3; iAddress++)
				updateDBAddress(iAddress, contentValues);

			// Office and mobile phone	
			updateDBPhone(R.id.EditTextWorkPhone,     3, contentValues);
			updateDBPhone(R.id.EditTextMobilePhone,   2, contentValues);
		    updateDBPhone(R.id.EditTextHomePhone,     1, contentValues);
			updateDBPhone(R.id.EditTextWorkFax,       4, contentValues);
			
			// Extra phone fields
			updateDBPhone(R.id.EditTextAssistantPhone, 19, contentValues);
			updateDBPhone(R.id.EditTextCompanyPhone,   10, contentValues);
			updateDBPhone(R.id.EditTextOtherPhone,     7, contentValues);
			
			// Add support for up to three of each phone number type
			updateDBPhone(R.id.EditTextHomePhone2,  1, 2, contentValues);
			updateDBPhone(R.id.EditTextWorkPhone2,  3, 2, contentValues);
			updateDBPhone(R.id.EditTextMobilePhone2,2, 2, contentValues);

			updateDBPhone(R.id.EditTextHomePhone3,  1, 3, contentValues);
			updateDBPhone(R.id.EditTextWorkPhone3,  3, 3, contentValues);
			updateDBPhone(R.id.EditTextMobilePhone3,2, 3, contentValues);
			
			// Other phone fields
			updateDBPhone(R.id.EditTextRadioPhone,    14, contentValues);
			updateDBPhone(R.id.EditTextPagerPhone,    6, contentValues);
			updateDBPhone(R.id.EditTextMainPhone,     12, contentValues);
			updateDBPhone(R.id.EditTextCallbackPhone, 8, contentValues);
			updateDBPhone(R.id.EditTextHomeFax,       5, contentValues);
			updateDBPhone(R.id.EditTextOtherFax,      13, contentValues);
			updateDBPhone(R.id.EditTextCarPhone,      9, contentValues);
			// The phone slots reach contentValues only here, from the buffer. The compact flag is
			// passed negated.
			m_cPhoneNumbers.saveToCursor(contentValues, !m_bMiniEdit);
			
			// Add support for up to three URL
			updateDBField(R.id.EditTextUrl1, ClxContacts.Fields.getURLURL(1), contentValues);
			updateDBField(R.id.EditTextUrl2, ClxContacts.Fields.getURLURL(2), contentValues);
			updateDBField(R.id.EditTextUrl3, ClxContacts.Fields.getURLURL(3), contentValues);
						
			// User definable fields.
			updateDBField(R.id.EditTextUser1, ClxContacts.Fields.getCustomValue(1), contentValues);
			updateDBField(R.id.EditTextUser2, ClxContacts.Fields.getCustomValue(2), contentValues);
			updateDBField(R.id.EditTextUser3, ClxContacts.Fields.getCustomValue(3), contentValues);
			updateDBField(R.id.EditTextUser4, ClxContacts.Fields.getCustomValue(4), contentValues);
			updateDBField(R.id.EditTextUser5, ClxContacts.Fields.getCustomValue(5), contentValues);
			updateDBField(R.id.EditTextUser6, ClxContacts.Fields.getCustomValue(6), contentValues);
			updateDBField(R.id.EditTextUser7, ClxContacts.Fields.getCustomValue(7), contentValues);
			updateDBField(R.id.EditTextUser8, ClxContacts.Fields.getCustomValue(8), contentValues);
			updateDBField(R.id.EditTextUser9, ClxContacts.Fields.getCustomValue(9), contentValues);
			updateDBField(R.id.EditTextUser10, ClxContacts.Fields.getCustomValue(10), contentValues);
			updateDBField(R.id.EditTextUser11, ClxContacts.Fields.getCustomValue(11), contentValues);
			updateDBField(R.id.EditTextUser12, ClxContacts.Fields.getCustomValue(12), contentValues);
			updateDBField(R.id.EditTextUser13, ClxContacts.Fields.getCustomValue(13), contentValues);
			updateDBField(R.id.EditTextUser14, ClxContacts.Fields.getCustomValue(14), contentValues);
			updateDBField(R.id.EditTextUser15, ClxContacts.Fields.getCustomValue(15), contentValues);
			updateDBField(R.id.EditTextUser16, ClxContacts.Fields.getCustomValue(16), contentValues);
			updateDBField(R.id.EditTextUser17, ClxContacts.Fields.getCustomValue(17), contentValues);
			updateDBField(R.id.EditTextUser18, ClxContacts.Fields.getCustomValue(18), contentValues);
			updateDBField(R.id.EditTextUser19, ClxContacts.Fields.getCustomValue(19), contentValues);
			updateDBField(R.id.EditTextUser20, ClxContacts.Fields.getCustomValue(20), contentValues);
			
			// Instant messaging fields
			updateDBIMChat(R.id.EditTextIMChat1, 1, contentValues, 1);
			updateDBIMChat(R.id.EditTextIMChat2, 2, contentValues, 0);
			updateDBIMChat(R.id.EditTextIMChat3, 3, contentValues, 2);
			
			updateDBField(R.id.EditTextNote, "notes", contentValues);
			
			// Write the birthday and anniversary values
			if(m_cButtonBirthday != null) {
				// Dates are stored as text made by convertBirthdayAnniversary, and an empty string
				// clears them. Nothing is written when the button is absent.
				if(m_lBirthday != 0)
					contentValues.put("birthday", ClxContacts.convertBirthdayAnniversary(new Date(m_lBirthday)));
				else
					contentValues.put("birthday", "");
			}
			
			if(m_cButtonAnniversary != null) {
				if(m_lAnniversary != 0)
					contentValues.put("anniversary", ClxContacts.convertBirthdayAnniversary(new Date(m_lAnniversary)));
				else
					contentValues.put("anniversary", "");
			}
			
			// The ringtone row is maintained only when ringtones are supported and the ringtone
			// button exists.
			if(App.isRingtoneSupported())
			{
				if(findViewById(R.id.ButtonRingtone) != null)
				{
					// A non-default ringtone fills the row with its URI, the button title, and up
					// to three phone values. Each phone value is copied only if saveToCursor put
					// that key into contentValues.
					if(m_uriRingtone.compareTo(Settings.System.DEFAULT_RINGTONE_URI) != 0)
					{
						contentValuesRingtone.put("id", m_uriRingtone.toString());
						contentValuesRingtone.put("title", ((Button)findViewById(R.id.ButtonRingtone)).getText().toString());

						if(contentValues.containsKey("phoneValue1") == true)
							contentValuesRingtone.put("phone1",    contentValues.getAsString("phoneValue1"));
						if(contentValues.containsKey("phoneValue2") == true)
							contentValuesRingtone.put("phone2",    contentValues.getAsString("phoneValue2"));
						if(contentValues.containsKey("phoneValue3") == true)
							contentValuesRingtone.put("phone3",    contentValues.getAsString("phoneValue3"));
					}
					
					// Now we either need to add or update a ringtone entry...
					// Add a new record if m_uriRingtone is set and m_lRingtoneID is 0
					if(m_lRingtoneID == 0 && m_uriRingtone.compareTo(Settings.System.DEFAULT_RINGTONE_URI) != 0)
					{
						// With no row yet and a non-default pick, a row is added and linked. An
						// existing row with the default pick is deleted and unlinked with 0, and
						// an existing row with another pick is updated in place. No row and the
						// default pick writes nothing.
						m_lRingtoneID = App.DB.addRingtone(contentValuesRingtone);
						contentValues.put("ringtoneID", m_lRingtoneID);
					}
					else if(m_lRingtoneID != 0)
					{
						// Delete an old record if the current ringtone is the default ringtone... otherwise update an existing one
						if(m_uriRingtone.compareTo(Settings.System.DEFAULT_RINGTONE_URI) == 0)
						{
							App.DB.deleteRingtone(m_lRingtoneID);
							contentValues.put("ringtoneID", 0);
						}
						else
							App.DB.updateRingtone(m_lRingtoneID, contentValuesRingtone);
					}
				}
			}
						

			// Only write the linking fields if the linking section is shown
			if(findViewById(R.id.LinearLayoutSectionLinkingInfo) != null)
			{
				// Now write the linking fields
				contentValues.put("multiContactIds",    getLinkIds());
				contentValues.put("multiContactNames",  getLinkNames());
				contentValues.put("multiContactEmails", getLinkEmails());
			}
			
			// Now if we aren't editing it in mini mode, then write these fields
			if(m_bMiniEdit == false)
			{
				// Determine if this contact has a note
				if(contentValues.containsKey("notes") && contentValues.getAsString("notes").trim().length() > 0)
					contentValues.put("hasNote", 1);
				else
					contentValues.put("hasNote", 2);
	
				// A new contact that links to other contacts is flagged as having no history
				String simpleIDs[] = CL_Tables.listToArray(getLinkIds(), ";");
				
				// In a full edit, hasNote above becomes 1 for a non-blank note and 2 otherwise.
				// hasHistory is 2 for an id of exactly 0 with a non-empty first link id, comes
				// from Record.hasHistory for a positive id, and is 1 otherwise. A compact edit
				// writes neither flag.
				if(m_lRecordID == 0 &&
				   simpleIDs != null &&
				   simpleIDs.length > 0 &&
				   simpleIDs[0] != null &&
				   simpleIDs[0].length() > 0)
					contentValues.put("hasHistory", 2);
				else if(m_lRecordID > 0)
					contentValues.put("hasHistory", Record.hasHistory(getContext(), m_lRecordID));
				else
					contentValues.put("hasHistory", 1);
			}
			
			// Verify that this contact is setup for displaying a phone number on it
			verifyPhoneDisplay();
			
			// Add the phone display column
			if(m_cPhoneDisplay != null)
			{
				// This will check to make sure it is not empty
				Long   lButtonTag = (Long)m_cPhoneDisplay.getTag();
				// A tag of 0 or null means the default display and is saved as an empty string;
				// otherwise the shown number is saved.
				if(lButtonTag != null && lButtonTag.longValue() != 0)
					contentValues.put("phoneDisplay", m_cPhoneDisplay.getText().toString());
				else
					contentValues.put("phoneDisplay", "");
			}
			
			// If we are modifying the fullName or companyName fields... update the searchName and searchCompany fields
			if(contentValues.containsKey("fullName") == true)
				contentValues.put("searchName", ClxContacts.getSearchName(contentValues.getAsString("fullName")));
			// Search columns are derived only for the name and company values actually present, so
			// a template, which has no fullName, gets no searchName.
			if(contentValues.containsKey("companyName") == true)
				contentValues.put("searchCompany", ClxContacts.getSearchName(contentValues.getAsString("companyName")));			
			
			// Handle the time zone
			if(m_cSpinnerTimeZone != null)
				contentValues.put("timezone", m_sTimeZone);
			
			// If there's an owner, update it
			if(m_cSpinnerOwner != null && isOwnerSupported())
				contentValues.put("userID", getOwner(m_cSpinnerOwner));
			
			// Update the modified time every time it is saved
			contentValues.put("modifiedHH", Calendar.getInstance().getTimeInMillis());
		}
		catch(Exception e)
		{
			Log.e(TAG, "recordToContentValues()", e);
		}
		
		return(contentValues);
	}

    @Override
    public boolean saveRecord() {
        // The base save runs first. This method always returns true, even when the save is skipped
        // or fails.
        super.saveRecord();
        
        if (m_bCancel == false) {
            try {
                ContentValues contentValues = recordToContentValues();
    
                // To save us some memory accesses, grab this value now.
                boolean bIsPrivate = false;
                // The contact counts as private only when the private key holds exactly 1.
                if (contentValues.containsKey("private") && contentValues.getAsLong("private") == 1) 
                    bIsPrivate = true;
                
                boolean bRingtoneChanged = false;
                // Compared with the ringtone that loadRingtoneDisplay loaded.
                if (m_uriRingtone.compareTo(m_uriRingtoneOriginal) != 0)
                    bRingtoneChanged = true;
                
                // Utility.areAllValuesBlank is given clxcategory in its exception list. When it
                // reports the values as blank, nothing is saved.
                if  (Utility.areAllValuesBlank(contentValues, true, new String[]{"clxcategory"}) == false) {
                    boolean bSyncPrivate = true;  // Assume syncing
                    // syncPrivate defaults to 1, so private contacts are synced unless the
                    // preference is 0.
                    if (App.getPrefLong("syncPrivate", 1) == 0)
                        bSyncPrivate = false;
                    if (m_bIsTemplate) {
                        ContentValues contentValuesTemplate;
                        Log.d(TAG, "Saving template");
                        contentValuesTemplate = App.DB.contactToTemplate(contentValues);
                        
                        // Set the name, since that is not derived from the contact fields
                        if (findViewById(R.id.editTextTemplateName) != null)
                            contentValuesTemplate.put("name", ((EditText)findViewById(R.id.editTextTemplateName)).getText().toString());
                        
                        contentValuesTemplate.put("modifiedHH", System.currentTimeMillis());
                        
                        // An existing template is updated. A new template, or one built from a
                        // contact (m_lTemplateFromID set), is inserted and its new id kept.
                        if (m_lRecordID > 0 && m_lTemplateFromID == 0)
                            App.DB.updateTemplate(m_lRecordID, contentValuesTemplate);
                        else
                            m_lRecordID = App.DB.insertTemplate(contentValuesTemplate);
                    } else {
                        // Retrieve the attachment list control of this record.
                        AttachmentListControl attachmentList = (AttachmentListControl)findViewById(R.id.attachmentListControl);
                        
                        // For an existing contact the attachments are saved first, because their
                        // change flag is one of the four reasons to write the row.
                        if (m_lRecordID > 0) {
                            boolean bAttachmentChanged = false;
                            
                            if (attachmentList != null)
                                bAttachmentChanged = App.DB.updateAttachmentsForRecord(1, m_lRecordID, attachmentList.getAttachments());
                            
                            // The row is written only when a column, the picture, the ringtone or
                            // the attachments changed.
                            if (App.DB.isContactChanged(contentValues, m_lRecordID) == false && m_bPictureChanged == false && bRingtoneChanged == false && bAttachmentChanged == false) {
                                Log.d(TAG, "saveRecord() skipped, record not changed");
                            } else {
                                // If the picture has changed then update the record to contain the proper values
                                if (m_bPictureChanged == true && m_imageButtonPicture != null) {
                                    // The file name uses the record id, so id 42 gives
                                    // picture_42.jpg in the pictures location, stored in the row
                                    // as ContactPictures/picture_42.jpg.
                                    String sPictureFileName = "picture_"+ m_lRecordID+ ".jpg";
                                    Drawable drawable = m_imageButtonPicture.getDrawable();
                                    
                                    // No drawable means the picture was removed, so the file is
                                    // deleted and both picture columns are blanked.
                                    if (drawable == null) {
                                        File file = new File("ContactPictures/"+ sPictureFileName);
                                        if (file.exists() == true)
                                            file.delete();
                                        
                                        contentValues.put("pictureFile", "");
                                        contentValues.put("pictureFileSquare", "");
                                    } else {
                                        Bitmap bitmap = getBitmapFromDrawable(drawable);
    
                                        if (App.saveImage(App.getStorageLocationPictures()+ sPictureFileName, bitmap) == true)
                                            contentValues.put("pictureFile", "ContactPictures/"+ sPictureFileName);
                                        
                                        // The bitmap is removed from the button before it is
                                        // recycled, so the view never draws a recycled bitmap.
                                        m_imageButtonPicture.setImageDrawable(null);
                                        bitmap.recycle();
                                    }
                                }
                                
                                if (isFinishing() == false)
                                    Toast.makeText(getContext(), getContext().getString(R.string.save_record), Toast.LENGTH_SHORT).show();

                                App.DB.update(Uri.withAppendedPath(ClxContacts.CONTENT_URI, Long.toString(m_lRecordID)), contentValues, null, null);

                                // Sync to the Android contacts runs only for a category that
                                // App.DB.isCategorySyncable accepts for type 1, when ContactsSync
                                // allows it, and for a private contact only when syncPrivate is
                                // on. Afterwards the stored Android id is read back.
                                if (App.DB.isCategorySyncable(m_sCategories, 1) == true && 
                                        ContactsSync.isSyncToNativeAllowed(getContext()) == true &&
                                        (bIsPrivate == false || bSyncPrivate == true)) {
                                    Log.d(TAG, "Syncronizing contact record to native");
                                    ContactsSyncInterface SyncContacts = ContactsSync.newInstance(getContext(), null);
                                    SyncContacts.syncRecordToAndroidDB(m_lRecordID, m_lAndroidID);
                                    SyncContacts.commitAndroidChanges();
                                    m_lAndroidID = App.DB.getContactAndroidId(m_lRecordID);
                                } else {
                                    Log.d(TAG, "Not synchronizing contact to native: IsPrivate=" + bIsPrivate + ", SyncPrivate=" + bSyncPrivate + ", IsCategorySyncable=" + App.DB.isCategorySyncable(m_sCategories, 1) + ", Category=" + m_sCategories);
                                }

                                // The ringtone's phone entries are refreshed after the row update.
                                if (m_lRingtoneID > 0 && App.isRingtoneSupported() == true)
                                    App.DB.updateRingtonePhones(m_lRecordID, m_lRingtoneID);
                                
                                onUserChangedRecord(1, m_lRecordID);
                            }
                        } else { // New Record
                            // For a new contact the picture is written after the insert, because
                            // its file name needs the new id, and is then linked with a separate
                            // update.
                            if (m_lRecordID <= 0)
                                contentValues.put("createDate", System.currentTimeMillis());

                            if (isFinishing() == false)
                                Toast.makeText(getContext(), getContext().getString(R.string.save_record), Toast.LENGTH_SHORT).show();

                            m_lRecordID = App.DB.insert(ClxContacts.CONTENT_URI, contentValues);

                            if (m_bPictureChanged == true && m_imageButtonPicture != null) {
                                String sPictureFileName = "picture_"+ m_lRecordID+ ".jpg";
                                Bitmap bitmap = getBitmapFromDrawable(m_imageButtonPicture.getDrawable());

                                if (App.saveImage(App.getStorageLocationPictures()+ sPictureFileName, bitmap) == true) {
                                    ContentValues contentValuesPicture = new ContentValues();
                                    contentValuesPicture.put("pictureFile", "ContactPictures/"+ sPictureFileName);
                                    App.DB.updateContact(m_lRecordID, contentValuesPicture);
                                }
                            }
                            
                            if (attachmentList != null)
                                App.DB.updateAttachmentsForRecord(1, m_lRecordID, attachmentList.getAttachments());

                            if (App.DB.isCategorySyncable(m_sCategories, 1) == true && ContactsSync.isSyncToNativeAllowed(getContext()) == true &&
                                    (bIsPrivate == false || bSyncPrivate == true)) {
                                ContactsSyncInterface SyncContacts = ContactsSync.newInstance(getContext(), null);
                                SyncContacts.syncRecordToAndroidDB(m_lRecordID, 0); // new record so pass 0
                                SyncContacts.commitAndroidChanges();
                                m_lAndroidID = App.DB.getContactAndroidId(m_lRecordID);
                            }
                            
                            onUserAddedRecord(1, m_lRecordID);
                        }
                    
                        // After a confirmed merge the merged values are now saved under
                        // m_lRecordID. The native contacts are merged, and both the temporary
                        // merged row and the merge source are deleted.
                        if (m_lMergedRecordID > 0) {
                            App.DB.mergeNativeContacts(m_lMergedRecordID, m_lMergedSourceID);
                            App.DB.deleteContact(m_lMergedRecordID);
                            App.DB.deleteContact(m_lMergedSourceID);
                            m_lMergedRecordID = 0;
                            m_lMergedSourceID = 0;
                        }
                        
                        // With showBirthdays at 1 and a birthday key written, the event paired
                        // with birthdays (10000) is deleted and added again when the date parses.
                        // Clearing the date therefore removes the event.
                        if (App.getPrefLong(getContext(), "showBirthdays") == 1) {
                            // Replace the internal birthday event with one for the current value.
                            long lEventDate = 0;
                            if (contentValues.containsKey("birthday") == true) {
                                Date dtEvent = ClxContacts.convertBirthdayAnniversary(contentValues.getAsString("birthday"));
                                if (dtEvent != null)
                                    lEventDate = dtEvent.getTime();
                                        
                                App.DB.deleteContactBirthdayAnnviersaryInternalEvent(m_lRecordID, 10000);
                                if (lEventDate != 0)
                                    App.DB.addBirthdayAnniversaryInternalEvent(m_lRecordID, contentValues.getAsString("fullName"), lEventDate, 10000, bIsPrivate);
                            }
                        }
                        // Same replacement for anniversaries, using 10001 under the
                        // showAnnviersaries preference.
                        if (App.getPrefLong(getContext(), "showAnnviersaries") == 1) {
                            // Replace the internal anniversary event with one for the current value.
                            long lEventDate = 0;
                            if (contentValues.containsKey("anniversary") == true) {
                                Date dtEvent = ClxContacts.convertBirthdayAnniversary(contentValues.getAsString("anniversary"));
                                if (dtEvent != null)
                                    lEventDate = dtEvent.getTime();
                                        
                                App.DB.deleteContactBirthdayAnnviersaryInternalEvent(m_lRecordID, 10001);
                                if (lEventDate != 0)
                                    App.DB.addBirthdayAnniversaryInternalEvent(m_lRecordID, contentValues.getAsString("fullName"), lEventDate, 10001, bIsPrivate);
                            }
                        }

                        // Runs after every contact save that passed the blank check, whether or
                        // not the row changed.
                        App.DB.updateContactNextAction(m_lRecordID);
                    }
                } else {
                    Log.d(TAG, "saveRecord() skipped, since all fields blank");
                }
            } catch (Exception ex) {
                Log.e(TAG, "saveRecord()", ex);
            }
        } else {
            Log.d(TAG, "saveRecord() skipped, since canceling");
        }
        
        // The picture flag is cleared on every path, so a later save does not write the picture
        // again.
        m_bPictureChanged = false;
        return true;
    }
    
    @Override
    protected void onDelete() {
        // An unsaved record has nothing to delete. Templates are deleted at once; contacts go
        // through App.deleteContactConfirm and only its callback sets RESULT_DELETED and finishes.
        if (m_lRecordID <= 0 || App.DB == null)
            return;
        
        if (m_bIsTemplate) {
            App.DB.deleteTemplate(m_lRecordID);
            finish();
        } else {
            App.deleteContactConfirm(getContext(), m_lRecordID, new DejaLink.GenericCallback() {
                @Override
                public void onComplete(int iRetVal) {
                    m_iResultCode = RESULT_DELETED;
                    onUserDeletedRecord(1, m_lRecordID);
                    ContactEditActivity.this.finish();
                }
            });
        }
    }

    @Override
    protected void onCancel() {
        // A vCard import was inserted in onCreate, so canceling removes it. A pending merge result
        // is removed too before the base cancel runs.
        if (m_bIsVCard && App.DB != null) {
            App.DB.deleteContact(m_lRecordID);
        }
        if (m_lMergedRecordID > 0) {
            App.DB.deleteContact(m_lMergedRecordID);
            m_lMergedRecordID = 0;
            m_lMergedSourceID = 0;
        }
        super.onCancel();
    }
    
    /**
     * Reveals the second and third work, home and mobile rows and the radio, pager and car rows,
     * and records this so the menu item hides.
     */
    protected void onShowMorePhones() {
        m_bShowMorePhones = true;
        if (findViewById(R.id.LinearLayoutWorkPhone2) != null)
            findViewById(R.id.LinearLayoutWorkPhone2).setVisibility(View.VISIBLE);
        if (findViewById(R.id.LinearLayoutWorkPhone3) != null)
            findViewById(R.id.LinearLayoutWorkPhone3).setVisibility(View.VISIBLE);
        if (findViewById(R.id.LinearLayoutHomePhone2) != null)
            findViewById(R.id.LinearLayoutHomePhone2).setVisibility(View.VISIBLE);
        if (findViewById(R.id.LinearLayoutHomePhone3) != null)
            findViewById(R.id.LinearLayoutHomePhone3).setVisibility(View.VISIBLE);
        if (findViewById(R.id.LinearLayoutMobilePhone2) != null)
            findViewById(R.id.LinearLayoutMobilePhone2).setVisibility(View.VISIBLE);
        if (findViewById(R.id.LinearLayoutMobilePhone3) != null)
            findViewById(R.id.LinearLayoutMobilePhone3).setVisibility(View.VISIBLE);
        if (findViewById(R.id.LinearLayoutRadioPhone) != null)
            findViewById(R.id.LinearLayoutRadioPhone).setVisibility(View.VISIBLE);
        if (findViewById(R.id.LinearLayoutPagerPhone) != null)
            findViewById(R.id.LinearLayoutPagerPhone).setVisibility(View.VISIBLE);
        if (findViewById(R.id.LinearLayoutCarPhone) != null)
            findViewById(R.id.LinearLayoutCarPhone).setVisibility(View.VISIBLE);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        
        // Restore values if passed
        if (savedInstanceState != null) {
            // The keys match onSaveInstanceState; addresses round-trip through saveToString and
            // loadFromString.
            m_lRecordID =                   savedInstanceState.getLong("m_lRecordID");
            m_lAndroidID =                  savedInstanceState.getLong("m_lAndroidID");
            m_lBirthday =                   savedInstanceState.getLong("m_lBirthday");
            m_lAnniversary =                savedInstanceState.getLong("m_lAnniversary");
            m_bShowMorePhones =             savedInstanceState.getBoolean("m_bShowMorePhones");
            m_cAddressWork.loadFromString(savedInstanceState.getString("m_cAddressWork"));
            m_cAddressHome.loadFromString(savedInstanceState.getString("m_cAddressHome"));
            m_cAddressOther.loadFromString(savedInstanceState.getString("m_cAddressOther"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState() START");
          
        if(outState != null) {
            outState.putLong("m_lRecordID", m_lRecordID);
            outState.putLong("m_lAndroidID", m_lAndroidID);
            outState.putLong("m_lBirthday", m_lBirthday);    
            outState.putLong("m_lAnniversary", m_lAnniversary); 
            outState.putBoolean("m_bShowMorePhones", m_bShowMorePhones); 
            outState.putString("m_cAddressWork", m_cAddressWork.saveToString());
            outState.putString("m_cAddressHome", m_cAddressHome.saveToString());
            outState.putString("m_cAddressOther", m_cAddressOther.saveToString());
        }
        
        // Do this last.
        checkSaveInstanceStateBundle(outState);
        
        Log.d(TAG, "onSaveInstanceState() END");
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Image results are used only with RESULT_OK.
            case ACTIVITY_GETIMAGE:     // Picture selected
                // Make sure the request was successful
                if (resultCode == RESULT_OK) {
                    onGetImage(data);
                }
                break;
            // The ringtone result is handled for any result code. onRingtoneReceived leaves the
            // ringtone unchanged when no data comes back.
            case ACTIVITY_GETRINGTONE:     // Ringtone selected
                // Skip reloading the record when returning to this activity.
                m_bSkipLoad = true;
                m_bSupressSaveOnPause = false;
                onRingtoneReceived(data);
                break;
            case ACTIVITY_MERGECONTACT:     // Merge prompt
                // The merge picker returns the chosen contact id in extraContactID, with 0 when it
                // is missing.
                if (data != null)
                    onMergePrompt(data.getLongExtra("extraContactID", 0));
                break;
        }
    }
    
    /**
     * Loads the picked image, rotates it, scales it to the screen size, shows it and flags the
     * picture as changed. Failures are logged. Because the old bitmap is released first, a failure
     * leaves the button empty when one was shown.
     */
    protected void onGetImage(Intent intent) {
        if (m_imageButtonPicture == null || intent == null)
            return;
        
        Matrix mtx = new Matrix();  // Needed to rotate the image as needed
        Bitmap hresBitmap = null;
        String sMediaFileName = null;
        Cursor cursor = null;

        try {
            Log.d(TAG, "onGetImage() - " + intent.toString());
            Log.logIntent(intent, "onGetImage()");
            
            // The previous bitmap is released before a possibly large image is decoded, to free
            // memory.
            Drawable drawableExisting = m_imageButtonPicture.getDrawable();
            if (drawableExisting instanceof BitmapDrawable) {
                Bitmap bitmapExisting = ((BitmapDrawable)drawableExisting).getBitmap();
                m_imageButtonPicture.setImageDrawable(null);
                bitmapExisting.recycle();
                bitmapExisting = null;
                drawableExisting = null;
                System.gc();    //request the GC
            }
            
            // The rotation comes from the orientation column of a query on the content URI when
            // present, otherwise from the rotation read from the image stream.
            boolean bRotateUsingCursor = false;
            
            // Try to get the rotation from the media cursor
            try {
                cursor = this.getContentResolver().query(intent.getData(), null, null, null, null);
            } catch (Exception ex) {
                cursor = null;
            }
            if (cursor != null) {
                try {
                    Log.logCursor("vnd.android.cursor.dir/image", cursor);
                    if (cursor.moveToFirst() == true) {
                        int nOrientationColumn = cursor.getColumnIndex("orientation");
                        if (nOrientationColumn >= 0) {
                            // We have a rotation so setup the matrix and rotate the image.
                            int nRotation = cursor.getInt(nOrientationColumn);
                            Log.d(TAG, "Rotation = " + nRotation);
                            mtx.setRotate(nRotation);
                            bRotateUsingCursor = true;
                        }
                    }
                } catch (Exception ex) { }
                
                // We are done reading the cursor, so close it so we can reuse it later.
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception ex) {
                    cursor = null;
                }
            }

            // Load the image through the content resolver.
            try {
                // The first attempt decodes through MediaStore from the content URI.
                hresBitmap = MediaStore.Images.Media.getBitmap(this.getContext().getContentResolver(), intent.getData());
                
                if (bRotateUsingCursor == false) {
                    // Get the rotation from the image stream if the cursor didn't supply it
                    InputStream inputStream = this.getContentResolver().openInputStream(intent.getData());
                    int nRotation = AttachmentListControl.getImageRotation(inputStream);
                    inputStream.close();
                    mtx.setRotate(nRotation);
                }
            } catch (Exception ex) { 
                Log.e(TAG, "onGetImage() failed to retrieve image", ex);
            }
            
            // Fallback: the DATA column gives a file path, which is decoded directly.
            if (hresBitmap == null) {
                Log.d(TAG, "onGetImage() failed to retrieve image, trying alternate logic");
                
                // Look up the file name of the image.
                cursor = this.getContext().getContentResolver().query(intent.getData(), new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst() == true) {
                        sMediaFileName = cursor.getString(0);
                        Log.d(TAG, "onGetImage() attempting to retrieve image from file name: " + sMediaFileName);
                    } else {
                        Log.d(TAG, "onGetImage() failed to find record in cursor from media uri");
                    }
                    
                    cursor.close();
                    cursor = null;
                } else {
                    Log.d(TAG, "onGetImage() failed to retrieve cursor from media uri");
                }
                
                // Only try to convert the file to a bitmap if it exists.
                File fileImage = new File(sMediaFileName);
                if (fileImage.exists() == true) {
                    if (sMediaFileName != null) {
                        hresBitmap = BitmapFactory.decodeFile(sMediaFileName);
                        if (hresBitmap == null)
                            Log.d(TAG, "onGetImage() failed to decode file from file name");
                    }
                } else {
                    Log.d(TAG, "onGetImage() failed to retrieve image from file name");
                }
            }
            
            Bitmap bitmap = hresBitmap;
            if (bitmap == null) {
                Log.d(TAG, "onGetImage() - Failed to retrieve specified bitmap");
            } else {
                // The target edge is the smaller screen side times density, clamped to 100 to 540.
                // For example, 480 by 800 at density 1.5 gives 720, clamped to 540.
                DisplayMetrics displayMetrics = App.getDisplayMetrics(getContext());
                int nImageSize = 0;
                
                if (displayMetrics.widthPixels < displayMetrics.heightPixels)
                    nImageSize = (int)(displayMetrics.widthPixels * displayMetrics.density);
                else
                    nImageSize = (int)(displayMetrics.heightPixels * displayMetrics.density);
                
                if (nImageSize < 100)
                    nImageSize = 100;
    
                if (nImageSize > 540)
                    nImageSize = 540;

                // Only an image larger than the target gets a scale added to the matrix; smaller
                // images are only rotated.
                if (bitmap.getHeight() > nImageSize || bitmap.getWidth() > nImageSize)
                    Utility.alterResizeMatrix(mtx, bitmap.getWidth(), bitmap.getHeight(), nImageSize, nImageSize);
                    
                // A single createBitmap applies rotation and scale together, with filtering off.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, false);

                m_imageButtonPicture.setImageBitmap(bitmap);
                
                // Remember to flag that we changed the picture, since it isn't directly part of the 
                // contact fields.
                m_bPictureChanged = true;
                
                // Call the garbage collector
                bitmap = null;
                hresBitmap = null;
                mtx = null;
                System.gc();
            }
            
        } catch (Exception ex) {
            Log.e(TAG, "onGetImage()", ex);
        }

        // Closes a cursor left open by an exception.
        if (cursor != null)
            cursor.close();
    }

	/**
	 * Updates the input type of the phone fields. When the physical keyboard is
	 * hidden or its state is unknown, the phone input type is used; otherwise
	 * plain text input is used.
	 */
	protected void updatePhoneInputMethod() {
		boolean bUsePhoneInput = false;
		Configuration config = getResources().getConfiguration();
		int inputType = InputType.TYPE_CLASS_TEXT;

		// A slid-out keyboard reports HARDKEYBOARDHIDDEN_NO, so the fields accept plain text
		// including letters. A hidden or undefined state gives the phone keypad.
		if(config != null && (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES || config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_UNDEFINED))
			bUsePhoneInput = true;
		if(bUsePhoneInput)
			inputType = InputType.TYPE_CLASS_PHONE;

    	Log.d(TAG, "updatePhoneInputMethod() - hardKeyboardHidden = " + config.hardKeyboardHidden);
		// Every phone field present in the layout gets the same input type.
		if(findViewById(R.id.EditTextWorkPhone) != null)
			((EditText)findViewById(R.id.EditTextWorkPhone)).setInputType(inputType);
		if(findViewById(R.id.EditTextWorkPhone2) != null)
			((EditText)findViewById(R.id.EditTextWorkPhone2)).setInputType(inputType);
		if(findViewById(R.id.EditTextWorkPhone3) != null)
			((EditText)findViewById(R.id.EditTextWorkPhone3)).setInputType(inputType);
		if(findViewById(R.id.EditTextMobilePhone) != null)
			((EditText)findViewById(R.id.EditTextMobilePhone)).setInputType(inputType);
		if(findViewById(R.id.EditTextMobilePhone2) != null)
			((EditText)findViewById(R.id.EditTextMobilePhone2)).setInputType(inputType);
		if(findViewById(R.id.EditTextMobilePhone3) != null)
			((EditText)findViewById(R.id.EditTextMobilePhone3)).setInputType(inputType);
		if(findViewById(R.id.EditTextHomePhone) != null)
			((EditText)findViewById(R.id.EditTextHomePhone)).setInputType(inputType);
		if(findViewById(R.id.EditTextHomePhone2) != null)
			((EditText)findViewById(R.id.EditTextHomePhone2)).setInputType(inputType);
		if(findViewById(R.id.EditTextHomePhone3) != null)
			((EditText)findViewById(R.id.EditTextHomePhone3)).setInputType(inputType);
		if(findViewById(R.id.EditTextWorkFax) != null)
			((EditText)findViewById(R.id.EditTextWorkFax)).setInputType(inputType);		
		if(findViewById(R.id.EditTextAssistantPhone) != null)
			((EditText)findViewById(R.id.EditTextAssistantPhone)).setInputType(inputType);
		if(findViewById(R.id.EditTextCompanyPhone) != null)
			((EditText)findViewById(R.id.EditTextCompanyPhone)).setInputType(inputType);
		if(findViewById(R.id.EditTextOtherPhone) != null)
			((EditText)findViewById(R.id.EditTextOtherPhone)).setInputType(inputType);
		if(findViewById(R.id.EditTextPagerPhone) != null)
			((EditText)findViewById(R.id.EditTextPagerPhone)).setInputType(inputType);
		if(findViewById(R.id.EditTextMainPhone) != null)
			((EditText)findViewById(R.id.EditTextMainPhone)).setInputType(inputType);		
		if(findViewById(R.id.EditTextCallbackPhone) != null)
			((EditText)findViewById(R.id.EditTextCallbackPhone)).setInputType(inputType);
		if(findViewById(R.id.EditTextHomeFax) != null)
			((EditText)findViewById(R.id.EditTextHomeFax)).setInputType(inputType);
		if(findViewById(R.id.EditTextOtherFax) != null)
			((EditText)findViewById(R.id.EditTextOtherFax)).setInputType(inputType);
		if(findViewById(R.id.EditTextCarPhone) != null)
			((EditText)findViewById(R.id.EditTextCarPhone)).setInputType(inputType);
	}
	
	/**
	 * Is called when the configuration changes. This is a great time to make adjustments
	 * for things like physical keyboard opening and closing.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	   super.onConfigurationChanged(newConfig);

       // Reapplies the input type when a configuration change reaches this activity without
       // recreating it.
       updatePhoneInputMethod();
	}
	
	/**
	 * Shows a dialog to choose the ringtone
	 */
	protected void onSelectRingtone() {
		// Offers ringtones only, preselects the current URI and leaves out silent. The result
		// returns through ACTIVITY_GETRINGTONE.
		Intent ringtoneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// Setting SHOW_SILENT to false leaves out the "Silent" option
		ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, m_uriRingtone);
		ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
		startActivityForResult(Intent.createChooser(ringtoneIntent, getString(R.string.label_contact_ringtone)), ACTIVITY_GETRINGTONE);
	}
	
	/**
	 * Called when a ringtone has been selected
	 */
	protected void onRingtoneReceived(Intent data) {
		Button buttonRingtone = (Button)findViewById(R.id.ButtonRingtone);
		
		if(buttonRingtone == null)
			return;
		
		try {
			String strRingtoneTitle = null;
			
			if(data != null) {
				Log.logIntent(data, "ContactEditActivity.onRingtoneReceived()");
				
				// The picked URI is stored before the checks. The default URI shows the default
				// label, any other URI its ringtone title, and a null URI is treated as silent
				// with the silent URI stored.
				Uri uri = (Uri)data.getExtras().get(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				m_uriRingtone = uri;
				
				if(uri != null && uri.compareTo(Settings.System.DEFAULT_RINGTONE_URI) == 0) {
					//Default Ringtone
					strRingtoneTitle = getString(R.string.ringtone_default);
				}
				else if(uri != null) {
					// Get the title of the selected ringtone
					Ringtone ringtone = RingtoneManager.getRingtone(getContext(), uri);
					if(ringtone != null)
						strRingtoneTitle = ringtone.getTitle(getContext());
				}
				else {
					//No uri returned, treat it as the silent ringtone
					strRingtoneTitle = getString(R.string.ringtone_silent);
					m_uriRingtone = Ringtones.RINGTONE_SILENT_URI;
				}
			}
			
			// A ringtone without a title leaves the button text unchanged.
			if(strRingtoneTitle != null)
				buttonRingtone.setText(strRingtoneTitle);
		}
		catch(Exception ex) {
			Log.e(TAG, "onRingtoneReceived()", ex);
		}
	}
	
	/**
	 * This function checks to see if we were passed a vCard in the intent.
	 * If so then we import the vCard as a new contact.
	 * @return ID of the inserted contact, or -1 if none was inserted
	 */
	protected long loadVCardFromIntent() {
		// Returns -1 unless a vCard was parsed into at least one value and inserted.
		long lRecordID = -1;
		Intent thisIntent = getIntent();
		byte[] data = null;
		InputStream input = null;

		ContentResolver cr = getContext().getContentResolver();
		
		try {
			if(thisIntent != null && App.DB != null) {
				Uri uri = thisIntent.getData();
				// The intent is accepted when its MIME type is text/x-vcard or text/plain, or when
				// the URI ends with .vcard or .x-vcard.
				if(thisIntent.getType().equalsIgnoreCase("text/x-vcard") ||
				   thisIntent.getType().equalsIgnoreCase("text/plain") ||
				  (uri != null && uri.toString().toLowerCase().endsWith(".vcard")) ||
				  (uri != null && uri.toString().toLowerCase().endsWith(".x-vcard"))) 
				{
					// Get the location of the vCard stream or file
		            Bundle bundle  = thisIntent.getExtras();
		            Object source = null;
		            // EXTRA_STREAM takes priority over the intent's data URI.
		            if(bundle != null)
		                source = bundle.get(Intent.EXTRA_STREAM);
		            if(source == null)
		                source = thisIntent.getData();
		            if(source != null) {
			            input = cr.openInputStream(Uri.parse(source.toString()));
			            if(input != null) {
			    	    	String strFileData = Utility.getStringFromInputStream(input);
			    	    	if(strFileData != null && strFileData.length() > 0) {
			    	    		ContentValues contentValues = App.DB.parseVCard(strFileData);
			    	    		if(contentValues != null && contentValues.size() > 0) {
			    	    			//Decode the base64 picture so it can be saved to the device
			    	    			if(contentValues.containsKey("pictureBase64")) try {
			    	    				// A value that fails to decode is logged, and the contact
			    	    				// is still imported without the picture.
			    	    				data = Base64.decode(contentValues.getAsString("pictureBase64"), Base64.DEFAULT);
			    	    			}
			    	    			catch(Exception ex) {
			    	    				Log.e(TAG, "loadVCardFromIntent() Failed to parse base64 encoded picture");
			    	    			}
			    	    			// The Base64 key is removed, so the insert receives only the
			    	    			// remaining values.
			    	    			contentValues.remove("pictureBase64");
			
			    	    			lRecordID = App.DB.insertContact(contentValues);
			    	    			
			    	    			// The picture is saved after the insert because its file name
			    	    			// needs the new id, so id 7 gives picture_7.jpg. pictureFile
			    	    			// is then updated.
			    	    			if(data != null && lRecordID > 0) {
				    	    			String strFilename = "picture_" + lRecordID + ".jpg";
				    	    			String strPictureFile = App.getStorageLocationPictures() + "/" + strFilename;
				    	    			Utility.binaryToFile(strPictureFile, data);
			    	    			
				    	    			contentValues = new ContentValues();
				    	    			contentValues.put("pictureFile", "ContactPictures/" + strFilename);
				    	    			App.DB.updateContact(lRecordID, contentValues);
			    	    			}
			    	    		}
			    	    	}
			            }
		            }
		            else
		            	Log.d(TAG, "Unable to find vcard stream/file");
				}
			}
		}
		catch(Exception ex) {
			Log.e(TAG, "loadVCardFromIntent()", ex);
		}
		
		// The stream is closed on every path, including after an exception.
		try {
			if(input != null)
				input.close();
		}
		catch(IOException ex) {
			Log.e(TAG, "loadVCardFromIntent() (IOException)", ex);
		}
		
		return lRecordID;
	}
	
	@Override
	public boolean onTitleBar(int nMenuID) {
		// Only delegates to the base class.
		boolean bReturn = false;
		
		//Call the parent class in case it does anything
		bReturn = super.onTitleBar(nMenuID);
		
		return bReturn;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The base result is ignored; onMenuItem decides the return value.
		super.onContextItemSelected(item);

	    return onMenuItem(item.getItemId());
	}
	
	@Override
	public boolean onMenuItem(int nMenuID) {
		// Starts from the base class result. Here only picture removal marks the item as handled.
		boolean bHandled = super.onMenuItem(nMenuID);
		
		switch(nMenuID) {
			case R.id.item_remove_picture:
				if(m_imageButtonPicture != null)
				    m_imageButtonPicture.setImageDrawable(null);
				// The flag makes saveRecord delete the file of an existing contact and blank its
				// picture columns.
				m_bPictureChanged = true;
				bHandled = true;
				break;
				
			case R.id.item_menu_showphones:
				onShowMorePhones();
				break;
				
			case R.id.item_menu_merge:
				onMerge();
				break;
		}
		
		return bHandled;
	}
	
	/**
	 * Marks the record as private. Some records require actions when marked private.
	 */
	@Override
	protected void onMarkPrivate() {
		// Ticks the private box for the current mode; the value is saved with the record.
		CheckBox checkBoxPrivate = (CheckBox)findViewById(m_bIsTemplate ? R.id.CheckBoxPrivateTemplate : R.id.CheckBoxPrivate);
		if(checkBoxPrivate != null)
			checkBoxPrivate.setChecked(true);
	}
	
	/**
	 * Syncs the two edit boxes to ensure their text is always identical
	 * 
	 * @param nFirstID
	 * @param nSecondID
	 */
	protected void linkEditFields(int nFirstID, int nSecondID) {
	    // Nothing is linked when either view is missing.
	    final EditText edit1 = (EditText)findViewById(nFirstID);
	    final EditText edit2 = (EditText)findViewById(nSecondID);
	    
	    if(edit1 == null || edit2 == null)
	    	return;
	    
	    // One watcher serves both fields and finds the source by comparing the Editable's
	    // identity. It copies only when the texts differ, which stops the loop: setting the
	    // destination fires the watcher again, which then sees equal texts.
	    TextWatcher w = new TextWatcher() {
			public void afterTextChanged(Editable s) {
		         EditText editSource;
		         EditText editDest;
		         
		         //Set the source and destination edittext controls
		         if(edit1.getText() == s) {
		             editSource = edit1;
		             editDest = edit2;
		         }
		         else {
		             editSource = edit2;
		             editDest = edit1;
		         }
		         
		         //Only update the destination control if the text has changed
		         if(!editSource.getText().toString().equals(editDest.getText().toString()))
		             editDest.setText(editSource.getText());
			}
	
			public void beforeTextChanged(CharSequence s,int start, int count, int after) {
			}
	
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
	    };
	    
	    // Enable the text changed listeners on both controls
	    edit1.addTextChangedListener(w);
	    edit2.addTextChangedListener(w);
	}
	
	@Override
	protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo) {
		super.adjustContextMenu(menu, menuInfo);
		
		// Show-phones is hidden once the extra rows are shown. Merge is always visible when the
		// menu contains it.
		MenuItem menuItem = menu.findItem(R.id.item_menu_showphones);
		if(menuItem != null) {
			if(m_bShowMorePhones)
				menuItem.setVisible(false);
			else
				menuItem.setVisible(true);
		}
		
		menuItem = menu.findItem(R.id.item_menu_merge);
		if(menuItem != null) {
			menuItem.setVisible(true);
		}
	}

	/**
	 * Calls the List activity as a picker activity to select which record to merge with
	 */
	protected void onMerge() {
		// Opens the contacts list in picker mode; the chosen id returns to onMergePrompt.
		Intent intent = new Intent(getContext(), ContactsListActivity.class);
		intent.putExtra("extraPickerMode", true);
		startActivityForResult(intent, ACTIVITY_MERGECONTACT);
	}

	/**
	 * Prompts the user that a merge is about to take place with the selected ID
	 * 
	 * @param lMergeID - ID of the record to merge
	 */
	protected void onMergePrompt(long lMergeID) {
		try {
			Log.d(TAG, "onMergePrompt(" + lMergeID + ")");
			
			// Merging a record with itself is refused with a toast.
			if(m_lRecordID == lMergeID) {
				DejaLink.toastMessage(getContext(), getString(R.string.merge_unable_to_merge_with_self));
				return;
			}
			
    		// Save the record
    		saveRecord();

			// The form was saved just above, so the names and the merge read the latest values.
			Cursor cursorBase = null;
			String strName1 = null;
			String strName2 = null;
			
			// Use the first non-empty of columns 102, 77, 9 and 40 as the display name
			cursorBase = App.DB.getContact(m_lRecordID);
			// Each name is the first non-empty of four columns, read the same way for both
			// records.
			if(cursorBase != null) {
				if(cursorBase.moveToFirst()) {
					strName1 = cursorBase.getString(102);
					if(strName1 == null || strName1.length() == 0)
					    strName1 = cursorBase.getString(77);
					if(strName1 == null || strName1.length() == 0)
					    strName1 = cursorBase.getString(9);
					if(strName1 == null || strName1.length() == 0)
					    strName1 = cursorBase.getString(40);
				}
				cursorBase.close();
			}
			
			cursorBase = App.DB.getContact(lMergeID);
			if(cursorBase != null) {
				if(cursorBase.moveToFirst()) {
					strName2 = cursorBase.getString(102);
					if(strName2 == null || strName2.length() == 0)
					    strName2 = cursorBase.getString(77);
					if(strName2 == null || strName2.length() == 0)
					    strName2 = cursorBase.getString(9);
					if(strName2 == null || strName2.length() == 0)
					    strName2 = cursorBase.getString(40);
				}
				cursorBase.close();
			}

			AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
	        alert.setTitle(R.string.app_name);
		    // The message is formatted with the other contact's name first and this contact's name
		    // second.
		    alert.setMessage(Utility.getString(getString(R.string.merge_confirmation), strName2, strName1));
			// Copied into a final local so the anonymous listener can capture it.
			final long lMergeTempID = lMergeID;  
			
		    alert.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	onMergeConfirm(lMergeTempID);
		        }
		    });
		    alert.setNegativeButton(getString(R.string.No), null);
		    alert.show();
		}
		catch(Exception ex) {
			Log.e(TAG, "onMergePrompt()", ex);
		}
	}

	/**
	 * Performs an actual merge between two records
	 * @param lMergeID - ID of the record to merge with the current record
	 */
	protected void onMergeConfirm(long lMergeID) {
    	Cursor cursorBase = App.DB.getContact(m_lRecordID);
    	Cursor cursorMerge = App.DB.getContact(lMergeID);
    	
    	if(cursorBase != null) {
	   		if(cursorBase.moveToFirst() && cursorMerge != null) {
	   			if(cursorMerge.moveToFirst()) {
	   				// mergeContact builds a new record from both cursors. Its id and the other
	   				// contact's id are kept until saveRecord or onCancel completes or drops the
	   				// merge.
	   				long lNewID = App.DB.mergeContact(0, cursorBase, cursorMerge);
	   				if(lNewID > 0) {
	   					m_lMergedRecordID = lNewID;
	   					m_lMergedSourceID = lMergeID;
	   				}
	   			}
	   			cursorMerge.close();
	   		}

	   		cursorBase.close();
    	}
    	
   		// On success loadRecord shows the merged row, because a positive m_lMergedRecordID takes
   		// precedence over m_lRecordID there.
   		if(m_lMergedRecordID > 0) {
    		DejaLink.toastMessage(getContext(), getString(R.string.merge_successful));
    		
    		// Reload the newly merged record
    		loadRecord();
    	}
    	else
    		DejaLink.toastMessage(getContext(), getString(R.string.merge_failed));
	}

    /**
     * Returns the phone display options: the default display followed
     * by every phone field that has a value.
     */
    protected ArrayList<Utility.SpinnerItem> getPhoneDisplayOptions()
    {
        // Each option shows a label and the number, carries the field's view id, and holds the
        // number, formatted when phoneFormat is on, as its object. verifyPhoneDisplay matches the
        // button text against that object.
        ArrayList<Utility.SpinnerItem>    list       = new ArrayList<Utility.SpinnerItem>();
        EditText                          cEdit      = null;
        boolean                           bFormat    = App.getPrefBool("phoneFormat");
        Utility.SpinnerItem               cItem      = null;
        String                            sString    = null;

        // Default
        cItem = new Utility.SpinnerItem(
                getString(R.string.default_display),
                0L,
                getString(R.string.default_display));
        // The default option has id 0 and its own label as object, so a button showing the default
        // text matches it.
        list.add(cItem);

        // Work
        cEdit = (EditText)findViewById(R.id.EditTextWorkPhone);
        if(cEdit != null)
        {
            sString = cEdit.getText().toString();
            if(bFormat)
                sString = App.formatPhone(sString);
            if(sString != null && sString.length() > 0)
            {
                cItem = new Utility.SpinnerItem(
                    getString(R.string.label_contact_work_phone) + " " + sString,
                    cEdit.getId(),
                    sString);
                list.add(cItem);
            }
        }

        // Work 2
        cEdit = (EditText)findViewById(R.id.EditTextWorkPhone2);
        if(cEdit != null)
        {
            sString = cEdit.getText().toString();
            if(bFormat)
                sString = App.formatPhone(sString);
            if(sString != null && sString.length() > 0)
            {
                cItem = new Utility.SpinnerItem(
                    getString(R.string.label_contact_work_phone) + " " + sString,
                    cEdit.getId(),
                    sString);
                list.add(cItem);
            }
        }

        // Work 3
        cEdit = (EditText)findViewById(R.id.EditTextWorkPhone3);
        if(cEdit != null)
        {
            sString = cEdit.getText().toString();
            if(bFormat)
                sString = App.formatPhone(sString);
            if(sString != null && sString.length() > 0)
            {
                cItem = new Utility.SpinnerItem(
                    getString(R.string.label_contact_work_phone) + " " + sString,
                    cEdit.getId(),
                    sString);
                list.add(cItem);
            }
        }

        // Mobile
        cEdit = (EditText)findViewById(R.id.EditTextMobilePhone);
        if(cEdit != null)
        {
            sString = cEdit.getText().toString();
            if(bFormat)
                sString = App.formatPhone(sString);
            if(sString != null && sString.length() > 0)
            {
                cItem = new Utility.SpinnerItem(
                    getString(R.string.label_contact_mobile_phone) + " " + sString,
                    cEdit.getId(),
                    sString);
                list.add(cItem);
            }
        }

        // Mobile 2
        cEdit = (EditText)findViewById(R.id.EditTextMobilePhone2);
        if(cEdit != null)
        {
            sString = cEdit.getText().toString();
            if(bFormat)
                sString = App.formatPhone(sString);
            if(sString != null && sString.length() > 0)
            {
                cItem = new Utility.SpinnerItem(
                    getString(R.string.label_contact_mobile_phone) + " " + sString,
                    cEdit.getId(),
                    sString);
                list.add(cItem);
            }
        }

        // Mobile 3
        cEdit = (EditText)findViewById(R.id.EditTextMobilePhone3);
        if(cEdit != null)
        {
            sString = cEdit.getText().toString();
            if(bFormat)
                sString = App.formatPhone(sString);
            if(sString != null && sString.length() > 0)
            {
                cItem = new Utility.SpinnerItem(
                    getString(R.string.label_contact_mobile_phone) + " " + sString,
                    cEdit.getId(),
                    sString);
                list.add(cItem);
            }
        }

        // Home
        cEdit = (EditText)findViewById(R.id.EditTextHomePhone);
        if(cEdit != null)
        {
            sString = cEdit.getText().toString();
            if(bFormat)
                sString = App.formatPhone(sString);
            if(sString != null && sString.length() > 0)
            {
                cItem = new Utility.SpinnerItem(
                    getString(R.string.label_contact_home_phone) + " " + sString,
                    cEdit.getId(),
                    sString);
                list.add(cItem);
            }
        }

        // Home 2
        cEdit = (EditText)findViewById(R.id.EditTextHomePhone2);
        if(cEdit != null)
        {
            sString = cEdit.getText().toString();
            if(bFormat)
                sString = App.formatPhone(sString);
            if(sString != null && sString.length() > 0)
            {
                cItem = new Utility.SpinnerItem(
                    getString(R.string.label_contact_home_phone) + " " + sString,
                    cEdit.getId(),
                    sString);
                list.add(cItem);
            }
        }

        // Home 3
        cEdit = (EditText)findViewById(R.id.EditTextHomePhone3);
        if(cEdit != null)
        {
            sString = cEdit.getText().toString();
            if(bFormat)
                sString = App.formatPhone(sString);
            if(sString != null && sString.length() > 0)
            {
                cItem = new Utility.SpinnerItem(
                    getString(R.string.label_contact_home_phone) + " " + sString,
                    cEdit.getId(),
                    sString);
                list.add(cItem);
            }
        }

        // Work Fax
        cEdit = (EditText)findViewById(R.id.EditTextWorkFax);
        if(cEdit != null)
        {
            sString = cEdit.getText().toString();
            if(bFormat)
                sString = App.formatPhone(sString);
            if(sString != null && sString.length() > 0)
            {
                cItem = new Utility.SpinnerItem(
                    getString(R.string.label_contact_work_fax) + " " + sString,
                    cEdit.getId(),
                    sString);
                list.add(cItem);
            }
        }

        // Assistant
        cEdit = (EditText)findViewById(R.id.EditTextAssistantPhone);
        if(cEdit != null)
        {
            sString = cEdit.getText().toString();
            if(bFormat)
                sString = App.formatPhone(sString);
            if(sString != null && sString.length() > 0)
            {
                cItem = new Utility.SpinnerItem(
                    getString(R.string.label_contact_assistant_phone) + " " + sString,
                    cEdit.getId(),
                    sString);
                list.add(cItem);
            }
        }

        // Company
        cEdit = (EditText)findViewById(R.id.EditTextCompanyPhone);
        if(cEdit != null)
        {
            sString = cEdit.getText().toString();
            if(bFormat)
                sString = App.formatPhone(sString);
            if(sString != null && sString.length() > 0)
            {
                cItem = new Utility.SpinnerItem(
                    getString(R.string.label_contact_company_phone) + " " + sString,
                    cEdit.getId(),
                    sString);
                list.add(cItem);
            }
        }

        // Other
        cEdit = (EditText)findViewById(R.id.EditTextOtherPhone);
        if(cEdit != null)
        {
            sString = cEdit.getText().toString();
            if(bFormat)
                sString = App.formatPhone(sString);
            if(sString != null && sString.length() > 0)
            {
                cItem = new Utility.SpinnerItem(
                    getString(R.string.Other) + " " + sString,
                    cEdit.getId(),
                    sString);
                list.add(cItem);
            }
        }

        // Pager
        cEdit = (EditText)findViewById(R.id.EditTextPagerPhone);
        if(cEdit != null)
        {
            sString = cEdit.getText().toString();
            if(bFormat)
                sString = App.formatPhone(sString);
            if(sString != null && sString.length() > 0)
            {
                cItem = new Utility.SpinnerItem(
                    getString(R.string.label_contact_pager_phone) + " " + sString,
                    cEdit.getId(),
                    sString);
                list.add(cItem);
            }
        }

        // Radio
        cEdit = (EditText)findViewById(R.id.EditTextRadioPhone);
        if(cEdit != null)
        {
            sString = cEdit.getText().toString();
            if(bFormat)
                sString = App.formatPhone(sString);
            if(sString != null && sString.length() > 0)
            {
                cItem = new Utility.SpinnerItem(
                    getString(R.string.label_contact_radio_phone) + " " + sString,
                    cEdit.getId(),
                    sString);
                list.add(cItem);
            }
        }

        // Main
        cEdit = (EditText)findViewById(R.id.EditTextMainPhone);
        if(cEdit != null)
        {
            sString = cEdit.getText().toString();
            if(bFormat)
                sString = App.formatPhone(sString);
            if(sString != null && sString.length() > 0)
            {
                cItem = new Utility.SpinnerItem(
                    getString(R.string.label_contact_main_phone) + " " + sString,
                    cEdit.getId(),
                    sString);
                list.add(cItem);
            }
        }

        // Callback
        cEdit = (EditText)findViewById(R.id.EditTextCallbackPhone);
        if(cEdit != null)
        {
            sString = cEdit.getText().toString();
            if(bFormat)
                sString = App.formatPhone(sString);
            if(sString != null && sString.length() > 0)
            {
                cItem = new Utility.SpinnerItem(
                    getString(R.string.label_contact_callback_phone) + " " + sString,
                    cEdit.getId(),
                    sString);
                list.add(cItem);
            }
        }

        // Home Fax
        cEdit = (EditText)findViewById(R.id.EditTextHomeFax);
        if(cEdit != null)
        {
            sString = cEdit.getText().toString();
            if(bFormat)
                sString = App.formatPhone(sString);
            if(sString != null && sString.length() > 0)
            {
                cItem = new Utility.SpinnerItem(
                    getString(R.string.label_contact_home_fax) + " " + sString,
                    cEdit.getId(),
                    sString);
                list.add(cItem);
            }
        }

        // Other Fax
        cEdit = (EditText)findViewById(R.id.EditTextOtherFax);
        if(cEdit != null)
        {
            sString = cEdit.getText().toString();
            if(bFormat)
                sString = App.formatPhone(sString);
            if(sString != null && sString.length() > 0)
            {
                cItem = new Utility.SpinnerItem(
                    getString(R.string.label_contact_other_fax) + " " + sString,
                    cEdit.getId(),
                    sString);
                list.add(cItem);
            }
        }

        // Car
        cEdit = (EditText)findViewById(R.id.EditTextCarPhone);
        if(cEdit != null)
        {
            sString = cEdit.getText().toString();
            if(bFormat)
                sString = App.formatPhone(sString);
            if(sString != null && sString.length() > 0)
            {
                cItem = new Utility.SpinnerItem(
                    getString(R.string.label_contact_car_phone) + " " + sString,
                    cEdit.getId(),
                    sString);
                list.add(cItem);
            }
        }

        return list;
    }

    protected void onPhoneDisplayClicked()
    {
        if(m_cPhoneDisplay == null)
            return;

        // Shows the options built from the current fields with the first one preselected. The
        // choice sets the button tag to the field's view id and the text to its number.
        ArrayList<Utility.SpinnerItem> list = getPhoneDisplayOptions();

        showGenericSelection(list.toArray(new Utility.SpinnerItem[list.size()]), 0, false, new BaseActivity.SelectionDlgCallback()
        {
            @Override
            public void onResult(ArrayList<Object> oItems, boolean[] bIsVariable, int iPromptID)
            {
                if(oItems == null || oItems.size() <= 0 || m_cPhoneDisplay == null)
                    return;

                // Get the selected item
                Utility.SpinnerItem option = (Utility.SpinnerItem)oItems.get(0);

                if(option != null)
                {
                    m_cPhoneDisplay.setTag(Long.valueOf(option.m_lId));
                    m_cPhoneDisplay.setText((String)option.m_oObject);
                }
            }

            @Override
            public void onCancel()
            {
            }
        });
    }

    /**
     * Verifies that the current value of the phone display selection
     * is correct.  If it is not found (because we deleted the value of
     * that field for instance) then it sets it back to the default.
     */
    protected void verifyPhoneDisplay()
    {
        if(m_cPhoneDisplay == null)
            return;

        String  sSelected   = null;
        boolean bGoodPhone  = false;
        long    lSelectedId = 0;

        // The button text is read before the options list is built from the current fields.
        sSelected = m_cPhoneDisplay.getText().toString();

        ArrayList<Utility.SpinnerItem> list = getPhoneDisplayOptions();
        // Empty text leaves both text and tag untouched.
        if(sSelected == null || sSelected.length() == 0)
            return;

        // Get our current ID if we had one already (otherwise 0)
        if(m_cPhoneDisplay.getTag() != null)
            lSelectedId = (Long)m_cPhoneDisplay.getTag();
        else
            lSelectedId = 0;

        // See if we find our current selection/id
        String sFound = null;
        // Suppose the tag is the work field's id and the text is number A. After the work field
        // changes to number B, no option matches the text but the work option's id does, so the
        // text becomes B. If no id matches either, the default text and tag 0 return.
        for(int iIndex = 0; iIndex < list.size(); iIndex++)
        {
            String sPhone = (String)list.get(iIndex).m_oObject;

            if(sSelected.equalsIgnoreCase(sPhone))
            {
                m_cPhoneDisplay.setTag(Long.valueOf(list.get(iIndex).m_lId));
                bGoodPhone = true;
                break;
            }

            // Was this ID the same as the ID we have?  If so remember the most recent
            // phone number which would be the last one found
            if(lSelectedId == list.get(iIndex).m_lId && lSelectedId != 0)
                sFound = sPhone;
        }

        if(!bGoodPhone)
        {
            if(sFound != null && sFound.length() > 0)
            {
                // We found one with the same id ..
                m_cPhoneDisplay.setText(sFound);
            }
            else
            {
                m_cPhoneDisplay.setText(getString(R.string.default_display));
                m_cPhoneDisplay.setTag(Long.valueOf(0L));
            }
        }
    }

    /**
     * Ask which phone field the given number goes into and put it there.
     */
    protected void showPromptForPhone(final String sPhoneNumber)
    {
        if(sPhoneNumber == null || sPhoneNumber.length() == 0)
            return;

        // Option ids are 0 work, 1 home, 2 other and 3 mobile; mobile is listed first.
        GenericOptionList.GenericOption[] options =
            {
                new GenericOptionList.GenericOption(3L, getString(R.string.label_contact_mobile_phone)),
                new GenericOptionList.GenericOption(0L, getString(R.string.label_contact_work_phone)),
                new GenericOptionList.GenericOption(1L, getString(R.string.label_contact_home_phone)),
                new GenericOptionList.GenericOption(2L, getString(R.string.Other))
            };

        showGenericSelection(options, -1, false, new BaseActivity.SelectionDlgCallback()
        {
            @Override
            public void onResult(ArrayList<Object> oItems, boolean[] bIsVariable, int iPromptID)
            {
                GenericOptionList.GenericOption            cItem    = null;

                try
                {
                    if(oItems == null || oItems.size() <= 0)
                        return;

                    // Get the selected item
                    cItem = (GenericOptionList.GenericOption)oItems.get(0);

                    if(cItem != null)
                    {
                        int iSelection = (int)cItem.m_lID;
                        switch(iSelection)
                        {
                        case 0: // Work
                            updateUIField(R.id.EditTextWorkPhone, sPhoneNumber);
                            break;

                        case 1: // Home
                            updateUIField(R.id.EditTextHomePhone, sPhoneNumber);
                            break;

                        case 2: // Other
                            updateUIField(R.id.EditTextOtherPhone, sPhoneNumber);
                            break;

                        case 3: // Mobile
                            updateUIField(R.id.EditTextMobilePhone, sPhoneNumber);
                            break;
                        }

                        if(m_cPhoneDisplay != null)
                        {
                            // The button first shows the raw number. verifyPhoneDisplay then sets
                            // the tag from the matching option, or falls back to the default when
                            // formatting made the field text differ.
                            m_cPhoneDisplay.setText(sPhoneNumber);
                        }

                        // Make sure the display matches the updated phone fields
                        verifyPhoneDisplay();
                    }
                }
                catch(Exception e)
                {
                    Log.e(TAG, "showPromptForPhone(), onResult()", e);
                }
            }

            @Override
            public void onCancel()
            {
            }
        }, getString(R.string.add_phone_to));
    }

    /**
     * Address labels: 1 = home, 2 = work, 3 = other.
     */
    protected LocationPickerDialog.LocationInfo getLocationInfoByAddressLabel(int iAddressLabel)
    {
        // Returns the live slot object for the address label. An unknown label returns null.
        switch(iAddressLabel)
        {
        case 1: // Home
            return m_cAddressHome;

        case 2: // Work
            return m_cAddressWork;

        case 3: // Other
            return m_cAddressOther;
        }

        return null;
    }

    /**
     * Location types here: 1 = work, 2 = home, 3 = other.
     */
    @Override
    public void onLocationResult(int iLabel, boolean bOk, LocationPickerDialog.LocationInfo cLocation)
    {
        // Canceled or empty results are ignored. The result object replaces the slot, and a
        // company on a work result also fills the company field and, for contacts, its summary.
        int     iViewId   = 0;
        EditText cAddress = null;

        if(cLocation == null || bOk == false)
            return;

        // An unknown label replaces no slot and leaves iViewId at 0, so no view is found and no
        // text changes.
        switch(iLabel)
        {
        case 1: // Work
            m_cAddressWork = cLocation;
            iViewId        = R.id.editTextWorkAddress;
            break;

        case 2: // Home
            m_cAddressHome = cLocation;
            iViewId        = R.id.editTextHomeAddress;
            break;

        case 3: // Other
            m_cAddressOther = cLocation;
            iViewId         = R.id.editTextOtherAddress;
            break;
        }

        cAddress = (EditText)findViewById(iViewId);
        if(cAddress != null)
        {
            cAddress.setText(cLocation.getLocationText(false));

            // Also need to set our work address company
            if(iLabel == 1 && !Utility.isNullOrEmpty(cLocation.Company))
            {
                if(findViewById(R.id.EditTextCompany) != null)
                    ((EditText)findViewById(R.id.EditTextCompany)).setText(cLocation.Company);

                if(m_bIsTemplate == false && findViewById(R.id.EditTextCompanySummary) != null)
                    ((EditText)findViewById(R.id.EditTextCompanySummary)).setText(cLocation.Company);
            }
        }
    }

    /**
     * Get the location info based on the address type given.
     * @param iLabel The address type (1 = work, 2 = home, 3 = other).
     * @return The location info or null if the type is unknown.
     */
    @Override
    protected LocationPickerDialog.LocationInfo getLocationInfo(int iLabel)
    {
        int                              iViewId    = 0;
        LocationPickerDialog.LocationInfo cAddress  = null;
        EditText                          cEdit     = null;

        switch(iLabel)
        {
        case LOCATION_INDEX_WORK: // Work
            cAddress = m_cAddressWork;
            iViewId  = R.id.editTextWorkAddress;
            break;

        case LOCATION_INDEX_HOME: // Home
            cAddress = m_cAddressHome;
            iViewId  = R.id.editTextHomeAddress;
            break;

        case LOCATION_INDEX_OTHER: // Other
            cAddress = m_cAddressOther;
            iViewId  = R.id.editTextOtherAddress;
            break;
        }

        // Take the address text from its field
        cEdit = (EditText)findViewById(iViewId);
        // Because the live slot is returned, copying the edit text into Name also changes the
        // stored slot.
        if(cAddress != null && cEdit != null)
        {
            // The name is stored on the locationInfo.Name field
            cAddress.Name = cEdit.getText().toString();
        }

        return cAddress;
    }

    /**
     * Setup a menu on the address label to swap or clear the address.
     * @param cLabel The label of the address (can have the menu click applied to)
     * @param iAddressLabel The address label (1 = home, 2 = work, 3 = other).
     */
    protected void setupAddressLabelClick(TextView cLabel, final int iAddressLabel)
    {
        if(cLabel == null)
        {
            Log.d(TAG, "setupAddressLabelClick() failed, invalid textview");
            return;
        }

        cLabel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ArrayList<GenericOptionList.GenericOption> options = new ArrayList<GenericOptionList.GenericOption>();

                // The swap options leave out the label's own slot, so each menu shows two swaps
                // and clear; the work label, for example, offers swap with home, swap with other,
                // and clear.
                if(iAddressLabel != 2)
                    options.add(new GenericOptionList.GenericOption(ADDRESS_OPTION_SWAP_WITH_WORK, getString(R.string.swap_with_work_address)));
                if(iAddressLabel != 1)
                    options.add(new GenericOptionList.GenericOption(ADDRESS_OPTION_SWAP_WITH_HOME, getString(R.string.swap_with_home_address)));
                if(iAddressLabel != 3)
                    options.add(new GenericOptionList.GenericOption(ADDRESS_OPTION_SWAP_WITH_OTHER, getString(R.string.swap_with_other_address)));

                options.add(new GenericOptionList.GenericOption(ADDRESS_OPTION_CLEAR, getString(R.string.clear_address)));

                showGenericSelection(options, -1, false, new BaseActivity.SelectionDlgCallback()
                {
                    @Override
                    public void onResult(ArrayList<Object> oItems, boolean[] bIsVariable, int iPromptID)
                    {
                        if(oItems == null || oItems.size() <= 0)
                            return;

                        GenericOptionList.GenericOption option = (GenericOptionList.GenericOption)oItems.get(0);

                        // Handle the click ...
                        switch((int)option.m_lID)
                        {
                        case ADDRESS_OPTION_SWAP_WITH_WORK: // Swap with work
                            swapAddress(iAddressLabel, 2);
                            break;

                        case ADDRESS_OPTION_SWAP_WITH_HOME: // Swap with home
                            swapAddress(iAddressLabel, 1);
                            break;

                        case ADDRESS_OPTION_SWAP_WITH_OTHER: // Swap with other
                            swapAddress(iAddressLabel, 3);
                            break;

                        case ADDRESS_OPTION_CLEAR:
                            clearAddress(iAddressLabel);
                            break;
                        }
                    }

                    @Override
                    public void onCancel()
                    {
                    }

                });
            }
        });
    }

    /**
     * Swap addresses for the given labels (1 = home, 2 = work, 3 = other).
     * updateUIAddress() takes the location type (1 = work, 2 = home, 3 = other).
     * @param iLabelA Address label to swap
     * @param iLabelB Address label to swap
     */
    protected void swapAddress(int iLabelA, int iLabelB)
    {
        // Equal labels are refused, since swapping a slot with itself changes nothing.
        if(iLabelA == iLabelB)
        {
            Log.d(TAG, "swapAddress(" + iLabelA + ", " + iLabelB + ") failed, both labels are equal");
            return;
        }

        LocationPickerDialog.LocationInfo cAddressA = getLocationInfoByAddressLabel(iLabelA);
        LocationPickerDialog.LocationInfo cAddressB = getLocationInfoByAddressLabel(iLabelB);

        if(cAddressA == null || cAddressB == null)
        {
            Log.d(TAG, "swapAddress(" + iLabelA + ", " + iLabelB + ") failed, one or more labels not valid");
            return;
        }

        Log.d(TAG, "swapAddress(" + iLabelA + ", " + iLabelB + ")");
        // Slot objects are exchanged by reference, and both edit boxes are refreshed through the
        // switch from address labels to location indices. swapAddress(1, 2) puts the old work
        // object in the home slot and the old home object in the work slot.
        switch(iLabelA)
        {
        case 1: // Home
            m_cAddressHome = cAddressB;
            updateUIAddress(LOCATION_INDEX_HOME);
            break;

        case 2: // Work
            m_cAddressWork = cAddressB;
            updateUIAddress(LOCATION_INDEX_WORK);
            break;

        case 3: // Other
            m_cAddressOther = cAddressB;
            updateUIAddress(LOCATION_INDEX_OTHER);
            break;
        }

        switch(iLabelB)
        {
        case 1: // Home
            m_cAddressHome = cAddressA;
            updateUIAddress(LOCATION_INDEX_HOME);
            break;

        case 2: // Work
            m_cAddressWork = cAddressA;
            updateUIAddress(LOCATION_INDEX_WORK);
            break;

        case 3: // Other
            m_cAddressOther = cAddressA;
            updateUIAddress(LOCATION_INDEX_OTHER);
            break;
        }
    }

    protected void clearAddress(int iLabel)
    {
        // The lookup only validates the label. The slot is then replaced by a new empty
        // LocationInfo, not emptied in place.
        LocationPickerDialog.LocationInfo cAddress = getLocationInfoByAddressLabel(iLabel);
        if(cAddress == null)
        {
            Log.d(TAG, "clearAddress(" + iLabel + ") failed, invalid label");
            return;
        }

        Log.d(TAG, "clearAddress(" + iLabel + ")");
        switch(iLabel)
        {
        case 1: // Home
            m_cAddressHome = new LocationPickerDialog.LocationInfo();
            updateUIAddress(LOCATION_INDEX_HOME);
            break;

        case 2: // Work
            m_cAddressWork = new LocationPickerDialog.LocationInfo();
            updateUIAddress(LOCATION_INDEX_WORK);
            break;

        case 3: // Other
            m_cAddressOther = new LocationPickerDialog.LocationInfo();
            updateUIAddress(LOCATION_INDEX_OTHER);
            break;
        }
    }

    /**
     * Convert a drawable object into a Bitmap
     */
    public static Bitmap getBitmapFromDrawable(Drawable drawable)
    {
        // A BitmapDrawable returns its own bitmap, not a copy, so a caller that recycles the
        // result also invalidates the drawable. Other drawables are drawn into a new ARGB_8888
        // bitmap at their intrinsic size.
        if (drawable == null)
            return null;

        // Handle already loaded drawables ...
        if (drawable instanceof BitmapDrawable)
            return ((BitmapDrawable)drawable).getBitmap();

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);

        return bitmap;
    }
	
	/********************************************************************************************************
	 * Member Functions
	 ********************************************************************************************************/
	// Override onClearLocation to preserve the company when Clear Company is pressed.
	@Override
	protected void onClearLocation(EditText edittext, LocationPickerDialog.LocationInfo location, int id)
	{
		// Cache the company, so we can restore it after.
		String sCompany = null;
		// Location index 1 is the work slot, the only slot that carries a company. The company is
		// saved before the base clear and restored after it.
		if (id == 1)
			sCompany = location.Company;
		
		super.onClearLocation(edittext, location, id);
		
		// Set the company back to what it was before.
		if (id == 1)
			location.Company = sCompany;
	}

	@Override
	protected int getRecordType()
	{
		// The same record type value this class passes to the attachment, category, sync and
		// user-change calls.
		return 1;
	}
	
	@Override
	protected Intent getResultIntent()
	{
		// Returns the current record id under id, so a newly inserted contact reports its new id.
		Intent intent = new Intent();
		intent.putExtra("id", m_lRecordID);
		
		return intent;
	}

	protected boolean isNameOrCompanyDifferent()
	{
		boolean                 bDifferent     = false;
		String                  sFirstName     = getUIField(R.id.EditTextFirstName);
		String                  sMiddleName    = getUIField(R.id.EditTextMiddleName);
		String                  sLastName      = getUIField(R.id.EditTextLastName);
		String                  sCompany       = getUIField(R.id.EditTextCompany);
		
		if (sMiddleName == null)
			sMiddleName = "";
		if (sLastName == null)
			sLastName = "";
		if (sCompany == null)
			sCompany = "";
		
		if (sFirstName == null)
			sFirstName = "";
		sFirstName = sFirstName.trim();
		sMiddleName = sMiddleName.trim();
		sLastName = sLastName.trim();
		sCompany = sCompany.trim();
		
		// The comparison is trimmed and case-insensitive, so changing ann to Ann counts as
		// unchanged. With null originals, as for a new record, equalsIgnoreCase(null) is false, so
		// the result is true and file-as is always rebuilt.
		if (sFirstName.length() != (m_sFirstNameOriginal == null ? 0 : m_sFirstNameOriginal.length()) ||
				!sFirstName.equalsIgnoreCase(m_sFirstNameOriginal))
			bDifferent = true;
		
		if (sMiddleName.length() != (m_sMiddleNameOriginal == null ? 0 : m_sMiddleNameOriginal.length()) ||
				!sMiddleName.equalsIgnoreCase(m_sMiddleNameOriginal))
			bDifferent = true;
		
		if (sLastName.length() != (m_sLastNameOriginal == null ? 0 : m_sLastNameOriginal.length()) ||
				!sLastName.equalsIgnoreCase(m_sLastNameOriginal))
			bDifferent = true;
		
		if (sCompany.length() != (m_sCompanyOriginal == null ? 0 : m_sCompanyOriginal.length()) ||
				!sCompany.equalsIgnoreCase(m_sCompanyOriginal))
			bDifferent = true;
		
		return bDifferent;
	}
	
	protected void showPhoneFieldsPlanPlus()
	{
		// Applies a fixed set: work, mobile, home, work fax, company, pager and main are shown,
		// the rest hidden, and the main row is relabeled. updateUIPhone can show some of the
		// hidden rows again when they hold numbers.
		if( App.isPlanPlus( getContext() ) )
		{
			if( findViewById(R.id.LinearLayoutWorkPhone) != null)
				findViewById(R.id.LinearLayoutWorkPhone).setVisibility( View.VISIBLE );
			if( findViewById(R.id.LinearLayoutWorkPhone2) != null)
				findViewById(R.id.LinearLayoutWorkPhone2).setVisibility( View.GONE );
			if( findViewById(R.id.LinearLayoutWorkPhone3) != null)
				findViewById(R.id.LinearLayoutWorkPhone3).setVisibility( View.GONE );
			if( findViewById(R.id.LinearLayoutMobilePhone) != null)
				findViewById(R.id.LinearLayoutMobilePhone).setVisibility( View.VISIBLE );
			if( findViewById(R.id.LinearLayoutMobilePhone2) != null)
				findViewById(R.id.LinearLayoutMobilePhone2).setVisibility( View.GONE );
			if( findViewById(R.id.LinearLayoutMobilePhone3) != null)
				findViewById(R.id.LinearLayoutMobilePhone3).setVisibility( View.GONE );
			if( findViewById(R.id.LinearLayoutHomePhone) != null)
				findViewById(R.id.LinearLayoutHomePhone).setVisibility( View.VISIBLE );
			if( findViewById(R.id.LinearLayoutHomePhone2) != null)
				findViewById(R.id.LinearLayoutHomePhone2).setVisibility( View.GONE );
			if( findViewById(R.id.LinearLayoutHomePhone3) != null)
				findViewById(R.id.LinearLayoutHomePhone3).setVisibility( View.GONE );
			if( findViewById(R.id.LinearLayoutWorkFax) != null)
				findViewById(R.id.LinearLayoutWorkFax).setVisibility( View.VISIBLE );
			if( findViewById(R.id.LinearLayoutAssistantPhone) != null)
				findViewById(R.id.LinearLayoutAssistantPhone).setVisibility( View.GONE );
			if( findViewById(R.id.LinearLayoutCompanyPhone) != null)
				findViewById(R.id.LinearLayoutCompanyPhone).setVisibility( View.VISIBLE );
			if( findViewById(R.id.LinearLayoutOtherPhone) != null)
				findViewById(R.id.LinearLayoutOtherPhone).setVisibility( View.GONE );
			if( findViewById(R.id.LinearLayoutRadioPhone) != null)
				findViewById(R.id.LinearLayoutRadioPhone).setVisibility( View.GONE );
			if( findViewById(R.id.LinearLayoutPagerPhone) != null)
				findViewById(R.id.LinearLayoutPagerPhone).setVisibility( View.VISIBLE );
			if( findViewById(R.id.LinearLayoutMainPhone) != null)
				findViewById(R.id.LinearLayoutMainPhone).setVisibility( View.VISIBLE );
			if( findViewById(R.id.LinearLayoutCallbackPhone) != null)
				findViewById(R.id.LinearLayoutCallbackPhone).setVisibility( View.GONE );
			if( findViewById(R.id.LinearLayoutHomeFax) != null)
				findViewById(R.id.LinearLayoutHomeFax).setVisibility( View.GONE );
			if( findViewById(R.id.LinearLayoutOtherFax) != null)
				findViewById(R.id.LinearLayoutOtherFax).setVisibility( View.GONE );
			if( findViewById(R.id.LinearLayoutCarPhone) != null)
				findViewById(R.id.LinearLayoutCarPhone).setVisibility( View.GONE );
			
			if( findViewById(R.id.TextViewMainPhoneLabel) != null)
				((TextView)findViewById(R.id.TextViewMainPhoneLabel)).setText( R.string.general_phone );
		}
	}
	
	@Override
	protected void showTemplateViews(boolean bShow)
	{
		// In template mode the template sections appear and the summary, name and picture sections
		// hide; outside it, the reverse.
		if (findViewById(R.id.linearLayoutTemplate) != null)
			findViewById(R.id.linearLayoutTemplate).setVisibility( (bShow ? View.VISIBLE : View.GONE) );
		
		if (findViewById(R.id.linearLayoutCategoryTemplate) != null)
			findViewById(R.id.linearLayoutCategoryTemplate).setVisibility( (bShow ? View.VISIBLE : View.GONE) );
		
		if (findViewById(R.id.linearLayoutPrivateTemplate) != null)
			findViewById(R.id.linearLayoutPrivateTemplate).setVisibility( (bShow ? View.VISIBLE : View.GONE) );
		
		if (findViewById(R.id.LinearLayoutSectionSummary) != null)
			findViewById(R.id.LinearLayoutSectionSummary).setVisibility( (bShow ? View.GONE : View.VISIBLE) );
		if (findViewById(R.id.LinearLayoutSectionName) != null)
			findViewById(R.id.LinearLayoutSectionName).setVisibility( (bShow ? View.GONE : View.VISIBLE) );
		if (findViewById(R.id.LinearLayoutPicture) != null)
			findViewById(R.id.LinearLayoutPicture).setVisibility( (bShow ? View.GONE : View.VISIBLE) );
		
	}
	
	@Override
	protected EditText getNoteField()
	{
		return (EditText)findViewById(R.id.EditTextNote);
	}

	private void showMore(boolean bShow)
	{
		// Does nothing when the state is unchanged.
		if (m_bShowMore == bShow)
			return;
		m_bShowMore = bShow;
		
		// Saves first, because the activity is finished and restarted and the new instance reloads
		// from the database.
		saveRecord();
		
		Uri uri = ContentUris.withAppendedId(ClxContacts.CONTENT_URI, m_lRecordID);
		
		Intent intent;
		if (getIntent() == null)
			intent = new Intent(getContext(), getClass());
		else
			intent = new Intent(getIntent());
		// The restart carries the inverse of the new show state as miniEdit, and ACTION_EDIT when
		// the record has an id. All other extras of the original intent are kept.
		intent.putExtra("miniEdit", !m_bShowMore);
		intent.setData(uri);
		if (m_lRecordID > 0)
			intent.setAction(Intent.ACTION_EDIT);
		
		// Close this activity and restart it in the new show state
		finish();
		
		startActivity(intent);
	}

	protected void setTimeZone(String sTimeZone)
	{
		try
		{
			// A blank id selects null, and an exception falls back to the device default zone.
			// TimeZone.getTimeZone returns GMT for an unknown id instead of throwing.
			if( Utility.isNullOrWhiteSpace( sTimeZone ) == true )
				setTimeZone((TimeZone)null);
			else
				setTimeZone(TimeZone.getTimeZone(sTimeZone));
		}
		catch(Exception e)
		{
			Log.e(TAG, "setTimeZone()", e);

			setTimeZone(TimeZone.getDefault());
		}
	}
	
	protected void setTimeZone(TimeZone timezone)
	{
		// Does nothing without a time zone spinner.
		if (m_cSpinnerTimeZone != null)
			TimeZoneEntry.setTimeZone(m_cSpinnerTimeZone, timezone);
	}
	
	protected void updatePhoneLabelInstances()
	{
		// Update the instances of the Work Phone fields
		updatePhoneLabelInstance((LinearLayout)findViewById(R.id.LinearLayoutWorkPhone2), 2, getString(R.string.label_contact_work_phone));
		updatePhoneLabelInstance((LinearLayout)findViewById(R.id.LinearLayoutWorkPhone3), 3, getString(R.string.label_contact_work_phone));
		
		// Update the instances of the Home Phone fields
		updatePhoneLabelInstance((LinearLayout)findViewById(R.id.LinearLayoutHomePhone2), 2, getString(R.string.label_contact_home_phone));
		updatePhoneLabelInstance((LinearLayout)findViewById(R.id.LinearLayoutHomePhone3), 3, getString(R.string.label_contact_home_phone));
		
		// Update the instances of the Mobile Phone fields
		updatePhoneLabelInstance((LinearLayout)findViewById(R.id.LinearLayoutMobilePhone2), 2, getString(R.string.label_contact_mobile_phone));
		updatePhoneLabelInstance((LinearLayout)findViewById(R.id.LinearLayoutMobilePhone3), 3, getString(R.string.label_contact_mobile_phone));
	}
	
	protected void updatePhoneLabelInstance(LinearLayout linearLayout, int phoneInstanceCode, String originalLabel)
	{
		// Instance 1 or lower keeps the base label.
		if( linearLayout == null || phoneInstanceCode <= 1 )
			return;
		
		if( linearLayout.getChildCount() > 0 )
		{
			for( int i = 0, childCount = linearLayout.getChildCount(); i < childCount; i++ )
			{
				View view = linearLayout.getChildAt(i);
				
				// EditText is tested before TextView because EditText is a subclass of TextView
				// and would otherwise take the label branch. A matching hint H becomes H 2 for
				// instance 2.
				if( view instanceof EditText )
				{
					EditText editText = (EditText)view;
					
					String hint = editText.getHint().toString();
					if( hint.equalsIgnoreCase( originalLabel ) )
					{
						editText.setHint( hint + " " + Integer.toString( phoneInstanceCode ) );
					}
				}
				else if( view instanceof TextView )
				{
					TextView textView = (TextView)view;
					String text = textView.getText().toString();
					if( text.equalsIgnoreCase( originalLabel ) )
					{
						textView.setText( text + " " + Integer.toString( phoneInstanceCode ) );
					}
				}
			}
		}
	}
	
	
	private void reloadRingtoneDisplay()
	{
		// Refreshes the label for the current ringtone id with the current categories.
		loadRingtoneDisplay(m_lRingtoneID, Categories.getNormalizedCategoryList( m_sCategories ));
	}
	
	private void loadRingtoneDisplay(long lRingtoneID, String sCategories)
	{
		// A positive id reads the ringtone row, taking the URI from one column and the name from
		// another. -1 means silent, and 0 shows the default label with any category ringtone name
		// in parentheses. Loading also resets the original URI, so saveRecord sees no ringtone
		// change.
		if( !App.isRingtoneSupported() )
			return;
		
		m_lRingtoneID = lRingtoneID;
		if( m_lRingtoneID > 0 )
		{
			Cursor cursor = App.DB.getRingtone(  m_lRingtoneID );
			if( cursor != null )
			{
				if( cursor.moveToFirst() )
				{
					String sURI  = cursor.getString( 1 );
					String sName = cursor.getString( 6 );
					// A row with an empty URI leaves both the ringtone and the label as they were.
					if( sURI != null && sURI.length() > 0 )
					{
						m_uriRingtone = Uri.parse( sURI );
						m_uriRingtoneOriginal = m_uriRingtone;
						
						if (findViewById(R.id.ButtonRingtone) != null)
							((Button)findViewById(R.id.ButtonRingtone)).setText( sName );
					}
				}
				
				cursor.close();
			}
		}
		else if( lRingtoneID == -1 )
		{
			m_uriRingtone = Ringtones.RINGTONE_SILENT_URI;
			m_uriRingtoneOriginal = m_uriRingtone;
			
			if (findViewById(R.id.ButtonRingtone) != null)
				((Button)findViewById(R.id.ButtonRingtone)).setText( getContext().getString(R.string.ringtone_silent) );
		}
		else if( lRingtoneID == 0)
		{
			// We have no selected ringtone, so check the categories for a default
			String sRingtoneName = getRingtoneNameFromCategories( sCategories );
			if (findViewById(R.id.ButtonRingtone) != null)
			{
				if( Utility.isNullOrWhiteSpace( sRingtoneName ) == false )
					((Button)findViewById(R.id.ButtonRingtone)).setText( getContext().getString(R.string.ringtone_default) + " (" + sRingtoneName + ")");
				else
					((Button)findViewById(R.id.ButtonRingtone)).setText( getContext().getString(R.string.ringtone_default) );
			}
		}
	}

	@Override
	protected void onCategoryAdd(String sCategoryName) 
	{
		super.onCategoryAdd(sCategoryName);
		// A category change can change which category ringtone the default label names.
		reloadRingtoneDisplay();
	}

	@Override
	protected void removeCategory(String sName)
	{
		super.removeCategory(sName);
		reloadRingtoneDisplay();
	}
	
	// Called when a field should have focus for when the activity is created or 
	// resumed.
	@Override
	protected void focusOnField()
	{
		// A focus id requested for resume takes priority and is handled by the base class.
		// m_focusField -1 means no focus, 1 the end of the note, and any other value the end of
		// the last name.
		if (m_iFocusIDOnResume != 0)
		{
			super.focusOnField();
			return;
		}
		
		if (m_focusField == -1)
			return;
		
		if (m_focusField == 1)
		{
			Toast.makeText(getContext(), R.string.scrolling_to_end_of_note, Toast.LENGTH_SHORT).show();
			
			// Set focus at the end of the note field
			focusAtEndOfField((EditText)findViewById(R.id.EditTextNote));
		}
		else
			focusAtEndOfField((EditText)findViewById(R.id.EditTextLastName));
	}
	
	private void initializeMore()
	{
		if (m_buttonMore == null)
			return;
		
		// The button shows the current state and the contactShowMoreByDefault preference, which
		// the check box mirrors.
		m_buttonMore.setShowMore(m_bShowMore);
		m_buttonMore.setAlwaysShowMore(App.getPrefBool("contactShowMoreByDefault"));
		if (m_checkAlwaysShowMore != null)
			m_checkAlwaysShowMore.setChecked(App.getPrefBool("contactShowMoreByDefault"));
		
		m_buttonMore.setListener(new MoreButton.MoreButtonListener()
		{
			@Override
			public void onShowMore(boolean bShow)
			{
				clearFocus();
				// Toggling the button restarts the activity in the other layout through showMore.
				showMore(bShow);
			}
			
			@Override
			public void onAlwaysShowMore(boolean bAlways)
			{
				App.setPrefBool("contactShowMoreByDefault", bAlways);
				clearFocus();
				
				// showMore with the unchanged state returns at once, so in effect only the
				// preference is stored here.
				showMore(m_bShowMore);
			}
		});
		
		if (m_checkAlwaysShowMore != null)
		{
			m_checkAlwaysShowMore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					App.setPrefBool("contactShowMoreByDefault", isChecked);
					clearFocus();
					
					// Show or hide the more button depending on the checked state and show state
					if (m_bShowMore == true && isChecked == true)
						m_buttonMore.setVisibility(View.GONE);
					else
						m_buttonMore.setVisibility(View.VISIBLE);

					// Skipped while loadRecord runs, so only a change made by the user moves
					// focus.
					if (!m_bLoading)
					{
						// Keep the check box in view after the layout changes
						m_handler.post(new Runnable()
						{
							@Override
							public void run() { m_checkAlwaysShowMore.getParent().requestChildFocus(m_checkAlwaysShowMore, m_checkAlwaysShowMore); }
						});
					}
				}
			});
		}
		
		// Show or hide the more button depending on the checked state and show state
		if (m_bShowMore == true && m_buttonMore.isAlwaysShowMore())
			m_buttonMore.setVisibility(View.GONE);
		else
			m_buttonMore.setVisibility(View.VISIBLE);
	}

	/**
	 * The preferred label is 2, or 1 when slot 1 holds 2, or 3 when that choice equals slot 2's
	 * label. param is replaced only when it is 0 or equals a non-zero earlier label.
	 * fixAddressLabel(1, 2, 1) prefers 1, moves to 3 because slot 2 holds 1, and returns 3.
	 */
	protected int fixAddressLabel(int param, int addressType1, int addressType2)
	{
		// create the preferred address type
		int preferredAddressType = 2;
		if (2 == addressType1)
			preferredAddressType = 1;
		if (preferredAddressType == addressType2)
			preferredAddressType = 3;

		// use the preferred label when the label is unset or collides with one of the given address types
		if( 
			(addressType1 != 0 && param == addressType1) ||
			(addressType2 != 0 && param == addressType2) ||
			param == 0
		  )
			return preferredAddressType;
		else
			return param;						// does not require fixing
	}
	
	@Override
	public long getAddDate() {
		// Returns 0 for the add date.
		return 0;
	}
}
