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

/**
 * Contact edit screen. It opens an existing record (ACTION_EDIT), a new one (ACTION_INSERT), or a
 * vCard (ACTION_VIEW or ACTION_SEND), in either the mini layout or the full layout.
 */
public class ContactEditActivity extends BaseEditActivity {
	
    // Debugging
    private static String TAG = "ContactEditActivity";
	
	public static final String INTENTEXTRA_MINIEDIT = "miniEdit";
	public static final String INTENTEXTRA_DELETED = "deleted";
	public static final String INTENTEXTRA_PHONENUMBER = "extraPhoneNumber"; 
	/**
	 * Request codes for startActivityForResult. They must stay distinct so each returned result
	 * can be routed to the right handler.
	 */
	public static final int ACTIVITY_GETIMAGE = 29109;
	public static final int ACTIVITY_GETRINGTONE = 29110;
	public static final int ACTIVITY_MERGECONTACT = 29111; 
	
	public static final int ADDRESS_OPTION_SWAP_WITH_WORK = 1;
	public static final int ADDRESS_OPTION_SWAP_WITH_HOME = 2;
	public static final int ADDRESS_OPTION_SWAP_WITH_OTHER = 3;
	public static final int ADDRESS_OPTION_CLEAR = 4;
	
	public static final int LOCATION_INDEX_WORK = 1;
	public static final int LOCATION_INDEX_HOME = 2;
	public static final int LOCATION_INDEX_OTHER = 3;
	
    /**
     * Choices shown when a birthday or anniversary button is long-pressed.
     */
    public static class DateOption extends GenericOptionList.GenericOption {
    	public static final int DATEOPTION_EDIT = 1;
		public static final int DATEOPTION_CLEAR = 2;
		
		public DateOption(int iID, String sName) {
			super(iID, sName);
		}
		
		/**
		 * Builds a new array on every call, with edit first and clear second, using labels from
		 * the given context.
		 */
		public static DateOption[] getAll(Context context) { 
			DateOption[] options = {
				new DateOption(DateOption.DATEOPTION_EDIT, context.getString(R.string.edit)),
				new DateOption(DateOption.DATEOPTION_CLEAR, context.getString(R.string.clear)),
			};
			return(options); 
		}
    }
	
	private long m_lAndroidID = 0L;
	protected boolean m_bPictureChanged = false;
	protected boolean m_bIsVCard = false;
	
	private Spinner m_spChat1 = null;
	private Spinner m_spChat2 = null;
	private Spinner m_spChat3 = null;
	private Button m_cButtonBirthday = null;
	private Button m_cButtonAnniversary = null;
	private Button m_cPhoneDisplay = null;
	private DateOption[] m_cDateOptions = null;
	
	private Userfields.ClxUserField[] m_cUserFields = null;
	
	Button m_cButtonLabel = null;
	
	private static final int DIALOG_BIRTHDAY = 5;
	private static final int DIALOG_ANNIVERSARY = 6;
	private static final int DIALOG_BIRTHDAY_LONGCLICK = 7;
	private static final int DIALOG_ANNIVERSARY_LONGCLICK = 8;
	private static final int DIALOG_USERLABELS = 9;
	
	private int m_iOnWorkPhone = 1;
	private int m_iOnHomePhone = 1;
	private int m_iOnMobilePhone = 1;

	private long m_lBirthday = 0L;
	private long m_lAnniversary = 0L;
	
	private ImageButton m_imageButtonPicture = null;
	
	private ClSqlDatabase.PhoneNumbers m_cPhoneNumbers = new  ClSqlDatabase.PhoneNumbers();
	protected boolean m_bShowMorePhones = false;
	
	protected Uri m_uriRingtone = Settings.System.DEFAULT_RINGTONE_URI;
	protected Uri m_uriRingtoneOriginal = Settings.System.DEFAULT_RINGTONE_URI;
	protected long m_lRingtoneID = 0;
	
	protected Bitmap m_bmpNewImage = null;
	protected long m_lMergedRecordID = 0;
	protected long m_lMergedSourceID = 0;
	
	protected double m_dAddressLongitude1 = 0;
	protected double m_dAddressLatitude1 = 0;
	
	protected double m_dAddressLongitude2 = 0;
	protected double m_dAddressLatitude2 = 0;
	
	protected double m_dAddressLongitude3 = 0;
	protected double m_dAddressLatitude3 = 0;
	
	private LocationPickerDialog.LocationInfo	m_cAddressWork = new LocationPickerDialog.LocationInfo();
	private LocationPickerDialog.LocationInfo	m_cAddressHome = new LocationPickerDialog.LocationInfo();
	private LocationPickerDialog.LocationInfo	m_cAddressOther = new LocationPickerDialog.LocationInfo();

	private String m_sFirstNameOriginal = null;
	private String m_sMiddleNameOriginal = null;
	private String m_sLastNameOriginal = null;
	private String m_sCompanyOriginal = null;
	
	private boolean m_bMiniEdit = false;
	private ButtonSpinner m_cSpinnerTimeZone = null;
	private int  	m_iTimeZonePos = 0;
	private String	m_sTimeZone = null;
	
	private ButtonSpinner m_cSpinnerOwner = null;
	private LinearLayout m_layoutOwner = null;
	
	private MoreButton m_buttonMore = null;
	private CheckBox m_checkAlwaysShowMore = null;
	private boolean m_bShowMore = false;
	private boolean m_bLoading = false;

	/**
	 * Our created procedure called when a new ContactEditActivity is created such as
	 * when it is first run.
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class runs first, so flags it sets, such as m_bIsTemplate, are ready before the
        // checks below.
        super.onCreate(savedInstanceState);
        
        m_bIsVCard = false;
        m_bUseSideMenu = false;
        if (savedInstanceState != null)
        {
        	m_iResultCode = -11;
        }
        
        Intent intent = getIntent();
        Log.logIntent(intent, TAG + ".onCreate()");
    	m_bMiniEdit = false;
    	if (intent != null) {
        	// An explicit extra overrides the "contactMiniEdit" preference.
        	m_bMiniEdit = intent.getBooleanExtra(INTENTEXTRA_MINIEDIT, App.getPrefBool("contactMiniEdit"));
        	// With no extra, "contactShowMoreByDefault" turns mini edit off even when
        	// "contactMiniEdit" is on.
        	if ((!intent.hasExtra(INTENTEXTRA_MINIEDIT)) && (App.getPrefBool(getContext(), "contactShowMoreByDefault")))
        		m_bMiniEdit = false;
    	}
    	// Templates always use the full layout, whatever the extra or preferences say.
    	if (m_bIsTemplate) m_bMiniEdit = false;

    	// The "more" section starts open exactly when the full layout is used.
    	m_bShowMore = !m_bMiniEdit;
    	
        String sAction = "";
        if (intent != null)
        	sAction = intent.getAction();
        // getAction() may return null, so it is normalised to "" to keep the equalsIgnoreCase
        // checks below from failing.
        if (sAction == null) sAction = "";
        
        if(intent != null && sAction.equalsIgnoreCase(Intent.ACTION_EDIT))
        {
	        Uri uri = intent.getData();
	        if(uri != null)
	        	m_lRecordID = Long.parseLong(uri.getLastPathSegment());
        }
        else if (intent != null && sAction.equalsIgnoreCase(Intent.ACTION_INSERT))
        {
        	// -1 marks a record that does not exist yet.
        	m_lRecordID = -1;
        }
        else if(intent != null && (sAction.equalsIgnoreCase(Intent.ACTION_VIEW) || sAction.equalsIgnoreCase(Intent.ACTION_SEND)))
        {
			Log.logIntent(intent, "ContactEditActivity.onCreate()");
        	// A vCard import yields a record ID. Zero or a negative value means the import failed.
        	m_lRecordID = loadVCardFromIntent();
        	if (m_lRecordID <= 0) {
        		// The toast is skipped if the activity is already finishing. Returning here stops
        		// before any view is built.
        		if (!isFinishing()) Toast.makeText(getContext(), R.string.failed_parsing_vcard, Toast.LENGTH_SHORT).show();
        		finish();
        		return;
        	}
        	// Set only after a successful import, so a failed vCard never leaves the flag on.
        	m_bIsVCard = true;
        }
        else {
        	// No usable intent or action
        	finish();
        }

        m_cDateOptions = DateOption.getAll(getContext());
        
        // Hide the title bar since we'll make our own custom one in a sec.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
    	// requestWindowFeature above must come before this call, because initializeView calls
    	// setContentView. Android rejects window features requested after content is set.
    	initializeView();
    	this.updatePhoneInputMethod();
    }  

    @Override
    protected void initializeView() {
    	super.initializeView();
		
		// User fields are loaded only once. If loading throws, the error is logged and the array
		// stays null, so the next call tries again.
		if (m_cUserFields == null && App.DB != null) {
			try {
				m_cUserFields = App.DB.getUserfieldsArray(); 
			} catch (Exception ex) { Log.e(TAG, "initializeView() getUserfieldsArray()", ex); }
		}
	    
        // On a tablet sub-screen no layout is set here and no title bar is added.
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
       
        if (m_spChat1 != null) Utility.fillSpinner(m_spChat1, getContext(), items);
        if (m_spChat2 != null) Utility.fillSpinner(m_spChat2, getContext(), items);
        if (m_spChat3 != null) Utility.fillSpinner(m_spChat3, getContext(), items);
            
        m_cButtonBirthday = (Button)findViewById(R.id.ButtonBirthday);
        m_cButtonAnniversary = (Button)findViewById(R.id.ButtonAnniversary);
        
        m_imageButtonPicture = (ImageButton)findViewById(R.id.ImageButtonPicture);
        
        // Templates use their own category list and add button.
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
    				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    				intent.setType("image/*");
    				System.gc(); // Help to make sure we have enough memory.
    				startActivityForResult(intent, ACTIVITY_GETIMAGE);
    			}
    		});
			// Long-pressing the picture opens the picture context menu. If inflation throws, the
			// error is logged and the menu stays empty.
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
        	cButtonRingtone.setText(R.string.ringtone_default);
        	if (isSmallEditScreen()) {
        		LayoutParams p = cButtonRingtone.getLayoutParams();
        		// The button is 1.2 times the small-screen row height, truncated to int. For
        		// example, a height of 41 gives 49.2, which becomes 49.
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
				
		focusOnField();
        
        // Use the default button background for the IM spinners on older Android versions
		if (App.GetSdkVersion() < 14) {
			if (null != (View)findViewById(R.id.SpinnerIMChat1)) ((View)findViewById(R.id.SpinnerIMChat1)).setBackgroundResource(android.R.drawable.btn_default);
			if (null != (View)findViewById(R.id.SpinnerIMChat2)) ((View)findViewById(R.id.SpinnerIMChat2)).setBackgroundResource(android.R.drawable.btn_default);
			if (null != (View)findViewById(R.id.SpinnerIMChat3)) ((View)findViewById(R.id.SpinnerIMChat3)).setBackgroundResource(android.R.drawable.btn_default);
		}
		
        updateAllFonts((ViewGroup)findViewById(R.id.LinearLayout01));
        this.updateNoteFontSize(findViewById(R.id.EditTextNote));

        // Summary fields are linked only outside templates.
        if (!m_bIsTemplate) {
	        // Link the detail fields to their summary fields
	        linkEditFields(R.id.EditTextLastName, R.id.EditTextLastNameSummary);
	        linkEditFields(R.id.EditTextFirstName, R.id.EditTextFirstNameSummary);
	        linkEditFields(R.id.EditTextCompany, R.id.EditTextCompanySummary);
	        
	        linkEditFields(R.id.EditTextWorkPhone, R.id.EditTextWorkPhoneSummary);
	        linkEditFields(R.id.EditTextMobilePhone, R.id.EditTextMobilePhoneSummary);
	        linkEditFields(R.id.EditTextEmail1, R.id.EditTextEmailSummary);
        }
        
	    // m_iContextViewID is supplied by the base class. initContextMenu runs after registration.
	    registerForContextMenu(findViewById(m_iContextViewID));
	    initContextMenu();

	    // "locationPicker" defaults to 1. Only an explicit 0 selects setupLocationField with the
	    // LOCATION_INDEX constants. Any other value uses the address picker with indexes 1 to 3 in
	    // the same work, home, other order. In both branches only the work field passes true.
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
        
        // The first custom field is hidden unless "contactShowFirstCustom" is on.
        if (!App.getPrefBool("contactShowFirstCustom")) {
        	View v = findViewById(R.id.linearLayoutUser1);
        	if (v != null)
        		v.setVisibility(View.GONE);
        }
        
        // The time zone row is shown only when "contactShowLocalTime" is on and the spinner exists
        // in the layout. Otherwise the row is hidden.
        if (App.getPrefBool("contactShowLocalTime")) {
        	m_cSpinnerTimeZone = (ButtonSpinner)findViewById(R.id.SpinnerTimeZone);
        	if (m_cSpinnerTimeZone != null) {
	        	if (App.DB != null) {
	        		// With a database, the adapter is given the time zones already used in the
	        		// contacts table. Without one it gets null.
	        		m_cSpinnerTimeZone.setAdapter(new TimeZoneEntry.TimeZoneSpinnerAdapter(getContext(), false, App.DB.getTimezonesInContactsTable(), true));
	        	} else {
	        		m_cSpinnerTimeZone.setAdapter(new TimeZoneEntry.TimeZoneSpinnerAdapter(getContext(), false, null, true));
	        	}
	    
		    	// Set the onItemSelectedListener
		    	m_cSpinnerTimeZone.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> sp, View view, int position, long id) {
						Log.d(TAG, "onItemSelected() START");
	            		// Compares with the last accepted position, so picking the current entry
	            		// again does nothing. This includes position 0 before any change. A null
	            		// entry is ignored and leaves the stored position unchanged.
	            		if (position != m_iTimeZonePos) {
	            			Log.d(TAG, "onItemSelected() for timezone");
	            			TimeZoneEntry timezone = (TimeZoneEntry) m_cSpinnerTimeZone.getItemAtPosition(position);
	            			if (timezone != null) {
	            				m_sTimeZone = timezone.m_sTimeZoneID;
		            			m_iTimeZonePos = position;
		            			// m_sTimeZone and m_iTimeZonePos are updated together before
		            			// setTimeZone, so both always describe the same entry.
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
        
        updatePhoneLabelInstances();
        
        m_layoutOwner = (LinearLayout)findViewById(R.id.linearLayoutOwner);
        m_cSpinnerOwner = (ButtonSpinner)findViewById(R.id.SpinnerOwner);
        // The owner row is hidden when owners are not supported. Otherwise the owner spinner is
        // filled.
        if (m_layoutOwner != null && !isOwnerSupported())
        	m_layoutOwner.setVisibility(View.GONE);
        else if (m_cSpinnerOwner != null)
        	fillOwners(m_cSpinnerOwner);

		m_buttonMore = (MoreButton)findViewById(R.id.buttonMore);
		m_checkAlwaysShowMore = (CheckBox)findViewById(R.id.checkBoxInCardLayoutAlwaysShowMore);
		// Must run after m_buttonMore and m_checkAlwaysShowMore are looked up, since it works from
		// those fields.
		initializeMore();
		
		// cEditTextNote was looked up earlier and is null when the layout has no note field.
		HtmlHelper.initializeHtmlEditButtons((LinearLayout) findViewById(R.id.linearLayoutHtmlEditButtons), cEditTextNote);
    }
}
