/*
 * Shows one contact record in three tabs (details, note and a list of linked records) and offers
 * calling, texting, email, maps, copying, editing, deleting and home-screen shortcuts for it.
 * onCreate takes the record id from the intent URI; a native contact data URI is first mapped to
 * the local id, and a call action dials and closes. initializeView then restores the last tab, and
 * setCurrentTab inflates that tab into the shared ScrollView. onResume and every tab switch call
 * loadRecord, which sets tab visibility from the note and history columns and then runs
 * loadDetails, loadNote or the date-windowed list build. The linked tab keeps a date window that
 * grows when the user scrolls to either end; m_bInitializingInternalTable lets only one delayed
 * build be pending, and m_bSummaryLoaded lets the header load once per record, so it must be
 * cleared whenever the record changes.
 */
package com.zaldanix.clusbsync.activities.contacts;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.dialogs.LocationPickerDialog.LocationInfo;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.Expenses;
import com.zaldanix.clusbsync.database.History;
import com.zaldanix.clusbsync.database.Memos;
import com.zaldanix.clusbsync.database.Tasks;
import com.zaldanix.clusbsync.controls.AttachmentListControl;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.BaseListActivity;
import com.zaldanix.clusbsync.activities.BaseViewActivity;
import com.zaldanix.clusbsync.controls.CardTextView;
import com.zaldanix.clusbsync.controls.CategoryLineView;
import com.zaldanix.clusbsync.controls.ClxBitmapDrawable;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.sync.ContactsSync;
import com.zaldanix.clusbsync.sync.ContactsSync20;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.activities.events.EventViewActivity;
import com.zaldanix.clusbsync.EventViewInfo;
import com.zaldanix.clusbsync.activities.expenses.ExpenseViewActivity;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.activities.history.HistoryViewActivity;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.activities.memos.MemoViewActivity;
import com.zaldanix.clusbsync.Record;
import com.zaldanix.clusbsync.Shortcuts;
import com.zaldanix.clusbsync.activities.tasks.TaskViewActivity;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

/**
 * Activity for the contact id held in m_lRecordID; the base view class supplies record navigation,
 * dialogs, privacy checks and the internal-table build that the linked tab drives through the
 * interval fields below.
 */
public class ContactViewActivity extends BaseViewActivity {
	// debugging
	private static final String TAG						= "ContactsViewActivity";

	/**
	 * Added to the previous record count when the user scrolls to the end of the linked list, and
	 * doubled (20) as the lower bound below which onBuildInternalTableCompleted keeps widening the
	 * window.
	 */
	protected static final int MINIMUM_RECORD_INCREMENT	= 10;
	
	/**
	 * 31 days in milliseconds: 1000 × 60 × 60 × 24 × 31 = 2,678,400,000. The long suffix on 1000l
	 * makes the whole product long; in int arithmetic it would pass 2,147,483,647 and wrap
	 * negative.
	 */
	protected static final long INTERVAL_MILLISECONDS	= 1000l * 60 * 60 * 24 * 31;
	/**
	 * 186 days, 16,070,400,000 ms, used as the build time increment and as the step by which both
	 * ends of the window are pushed out when too few records were found.
	 */
	protected static final long INTERVAL_MILLISECONDS_LARGER	= 1000l * 60 * 60 * 24 * 186;

	/**
	 * Intent extra carrying a 1-based phone slot (1 to 10); onCreate uses it as a hint for which
	 * phone column to call, and onCreateShortcut writes it into call shortcuts.
	 */
	public static final String EXTRA_PHONE_INDEX		= "extraPhoneIndex";
	
	// Maximum note length shown on the details tab
	public static final int NOTE_IN_DETAILS_SIZE		= 2048;
	
	// intent extras
	public static final String INTENTEXTRA_CHANGED		= "CHANGED";
	/**
	 * Both result extras are put on m_cResultData, which finish() always returns, so a calling
	 * list can reload or drop the contact.
	 */
	public static final String INTENTEXTRA_DELETED		= "DELETED";
	
	// data members
	private static final int MENU_RECORD				= 1;
	/**
	 * Tab ids 1 to 3 map to the stored lastContactViewTab preference values 0 to 2 in
	 * initializeView and the showTab methods; keep both sides in step if a tab is added.
	 */
	private static final int MENU_NOTE					= 2;
	private static final int MENU_LINKED				= 3;
	
	/**
	 * Currently shown tab; loadRecord reads it to choose the loader, and onEdit and
	 * onCreateContactCopy read it to ask the editor to focus the note.
	 */
	private int m_iCurrentMenu							= MENU_RECORD;
	
	// Dialogs
	private static final int DIALOG_CATEGORY_LIST		= 2;

	// Data members
	private String[] m_saUserLabels						= null;
	
	/**
	 * Number and label of the last tapped phone, written by addPhoneLink's listeners just before
	 * onPhoneOption reads them; they must be fields because the permission retry runs later
	 * through a Runnable.
	 */
	private String m_sClickedPhone						= null;
	private int m_iClickedPhoneLabel					= 0;
	
	/**
	 * Reset to 1 at the start of every loadDetails and passed to getUrlLabel, which chooses the
	 * URL label from this value alone.
	 */
	private int m_iOnWebSite							= 1;
	
	/**
	 * Display name and company from the last loaded cursor; onDelete, onMenuItem and
	 * onCreateShortcut use the name and fall back to the company when the name is empty.
	 */
	private String m_sName								= null;
	private String m_sCompany							= null;
	
	private TextView m_textName							= null;
	private TextView m_textCompany						= null;
	private TextView m_textChildren						= null;
	
	private TextView m_textBirthday						= null;
	private TextView m_textAnniversary					= null;
	private TextView m_textJobTitle						= null;
	private TextView m_textNickname						= null;
	private TextView m_textSpouse						= null;
	private TextView m_textPrivate						= null;
	private TextView m_textDepartment					= null;
	
	private TextView m_textAddress1						= null;
	private TextView m_textLabelAddress1 				= null;
	private TextView m_textAddress2						= null;
	private TextView m_textLabelAddress2 				= null;
	private TextView m_textAddress3						= null;
	private TextView m_textLabelAddress3 				= null;
	
	/**
	 * Nine user-field rows and their value views; the length of 9 must match the nine
	 * LinearLayoutUser ids filled in initializeDetails and the range checks in getUserLabel and
	 * getUserLabels.
	 */
	private LinearLayout[] m_layoutUser					= {null, null, null, null, null, null, null, null, null};
	private TextView[] m_textUser						= {null, null, null, null, null, null, null, null, null};
	
	private LinearLayout m_layoutEmail					= null;
	private TextView m_textLabelEmail					= null;
	private TextView m_textEmail1						= null;
	private TextView m_textEmail2						= null;
	private TextView m_textEmail3						= null;
	private TextView m_textLabelIMChat1					= null;
	private TextView m_textIMChat1						= null;
	private TextView m_textLabelIMChat2					= null;
	private TextView m_textIMChat2						= null;
	private TextView m_textLabelIMChat3					= null;
	private TextView m_textIMChat3						= null;
	
	/**
	 * Ten phone rows, label views and value views, indexed 0 to 9 for the phone slots 1 to 10 used
	 * by the cursor column helpers.
	 */
	private LinearLayout[] m_layoutPhone				= {null, null, null, null, null, null, null, null, null, null};
	private TextView[] m_textLabelPhone					= {null, null, null, null, null, null, null, null, null, null};
	private TextView[] m_textPhone						= {null, null, null, null, null, null, null, null, null, null};
	
	private TextView m_textLabelUrl1					= null;
	private TextView m_textUrl1							= null;
	private TextView m_textLabelUrl2					= null;
	private TextView m_textUrl2							= null;
	private TextView m_textLabelUrl3					= null;
	private TextView m_textUrl3							= null;

	private LinearLayout m_layoutPicture				= null;
	private ImageView m_imagePicture					= null;

	private LinearLayout m_layoutRingtone				= null;
	private TextView m_textRingtone						= null;

	private TextView m_textNotes						= null;
	/**
	 * Result intent sent back by finish(); edits, category changes and deletions only add extras
	 * to it, so the caller sees them whichever way the activity closes.
	 */
	private Intent m_cResultData						= new Intent();
	/**
	 * Result code handed to setResult in finish(); this class leaves it at RESULT_OK.
	 */
	private int m_iResultCode							= RESULT_OK;
	
	/**
	 * Category list and map, loaded from the database the first time the category dialog is
	 * prepared and reused on later openings.
	 */
	private ArrayList<ClSqlDatabase.CategoryInfo> m_cCategoryInfoArray = null;
	private Hashtable<String, ClSqlDatabase.CategoryInfo> m_hashCategoryInfo = null;
	
	protected ViewGroup m_cViewGroupParent				= null;
	
	/**
	 * Full text of a note longer than 10,000 characters, waiting to replace the cut text 200 ms
	 * after loadNoteField; cleared once the delayed runnable has run.
	 */
	protected String m_sDelayNote						= null;
	
	// Address offset locations
	private LocationInfo m_cAddress1					= new LocationInfo();
	/**
	 * The three address holders are created once and reused: loadDetails overwrites their fields
	 * and getLocationInfo hands out the same objects, so the map, copy and thumbnail listeners
	 * always read the latest record.
	 */
	private LocationInfo m_cAddress2					= new LocationInfo();
	private LocationInfo m_cAddress3					= new LocationInfo();
	
	/**
	 * Millisecond bounds of the linked list's date window; loadRecord starts them at now ± 31
	 * days, and scrolling or onBuildInternalTableCompleted only move them outward.
	 */
	protected long m_lEndIntervalDate					= 0L;
	protected long m_lStartIntervalDate					= 0L;
	/**
	 * True from the moment a delayed build is posted until onBuildInternalTableCompleted; while it
	 * is set, startBuildInternalTableDelayed ignores new requests and onScroll does nothing.
	 */
	protected boolean m_bInitializingInternalTable		= false;
	/**
	 * Set when a build was started by scrolling to the top, so refreshList and
	 * onBuildInternalTableCompleted shift the selection by the number of prepended rows instead of
	 * restoring the old index.
	 */
	protected boolean m_bScrollingBack					= false;
	/**
	 * First visible list position seen by the last onScroll; also the index refreshList restores,
	 * and the guard that stops a top-of-list fetch from firing again while the list stays at
	 * position 0.
	 */
	protected int m_iLastScrollIndex					= 0;
	protected long m_lLastScrollDate					= 0L;
	protected long m_lOnBuildScrollToDate				= 0;
	/**
	 * Size of the record list at the last refreshList; compared with the new size to tell whether
	 * a build added anything and to offset the selection after rows are prepended.
	 */
	private int m_iLastRecordCount						= 0;
	/**
	 * Set when a build pass added no records, which stops onScroll from requesting more at either
	 * end; loadRecord clears it whenever the linked tab is loaded.
	 */
	protected boolean m_bSkipScrollRetrieval			= false;
	
	/**
	 * True once the header (name, company, email, tab colors) has been filled; loadSummary returns
	 * early while it is set, so every path that changes the record clears it first.
	 */
	protected boolean m_bSummaryLoaded					= false;
	/**
	 * Raw note column from the last loadRecord, returned by getNote.
	 */
	protected String m_sNote							= null;
	
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the theme class is already in place while the base
		// onCreate runs.
		m_cThemeClass = ContactsListActivity.class;
		
		super.onCreate(savedInstanceState);
		
		Intent intent = this.getIntent();
		Log.logIntent(intent, "ContactViewActivity.onCreate()");
		
		// Without a data URI there is no record id to show, so the activity closes at once; every
		// later step assumes that the intent and its data are non-null.
		if (intent == null || intent.getData() == null) {
            Log.d(TAG, "onCreate() failed, invalid intent/uri");
    		finish();
    		
    		return;
		}

		// Phone number picked for a call action
		String sPhone = null;
    	// The intent is non-null by this point, so uri is always the intent data and the else
    	// branch below only logs.
    	Uri uri = null;
    	
    	if (intent != null) {
    		uri = intent.getData();
    	}
    	else {
    		Log.d(TAG, "onCreate() invalid intent");
    	}
    	
    	// Get the id out of the intent URI
    	long lId = 0;
    	
    	// The record id is the URI's last path segment, so a URI ending in "/42" gives 42; a
    	// non-numeric segment is logged and leaves the id at 0.
    	try {
    		if (uri != null) {
        		String sId = uri.getLastPathSegment();
        		lId = Long.parseLong(sId);
        	}
    		else {
        		Log.d(TAG, "onCreate() invalid uri");
        	}
    	}
    	catch (NumberFormatException e) {
    		Log.e(TAG, "onCreate()", e);
    		lId = 0;
    	}
    	
    	// If the Uri was an Android CONTACT_CONTENT_URI, then get the DJO record info from that,
    	// else just assume it is a DJO content Uri.
    	if (App.GetSdkVersion() >= 5 &&
    		uri != null &&
    		uri.toString().startsWith(ContactsSync20.getData_CONTENT_URI().toString()))
    	{
    		// A URI under the native contacts data content URI carries a native data row id, so it
    		// is turned into the local contact id; 0 means no linked local record and the activity
    		// closes.
    		m_lRecordID = ContactsSync.getDJOIdFromDataID(getContext(), lId);
    		
    		if (m_lRecordID == 0) {
    			Log.d(TAG, "onCreate() - getDJOIdFromDataID() failed to find id from native contact record");
        		finish();
        		
        		return;
    		}
    	}
    	else if (intent.getAction() == null) {
    		Log.d(TAG, "Action not set");
    	}
    	else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_VIEW)) {
    		// A view action shows the record whose id was parsed from the URI.
    		m_uri = intent.getData();
       		m_lRecordID = lId;
    	}
    	else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_CALL)) {
    		// A call action dials one of the contact's numbers and then closes without ever
    		// showing the record.
    		m_uri = intent.getData();
       		m_lRecordID = lId;

       		// Grab the phone number we are supposed to call.
     		String sPhoneToCall = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
     		
     		// Grab the phone index hint if it was sent, this is used when the phone number does not
     		// match any phone fields.
     		int iPhoneIndex = intent.getIntExtra(EXTRA_PHONE_INDEX , 0);
     		
            // Phone order: the slot named by EXTRA_PHONE_INDEX if it equals the requested number
            // (ignoring case), else any of slots 1 to 10 that equals it, else the hinted slot,
            // else slot 1, else the requested number itself. E.g. request "555", hint 3 holding
            // "556", slot 5 holding "555" dials slot 5.
            Cursor cursor = App.DB.getContact(lId);
            if (cursor != null) {
                // Check to see if one of the phone numbers match
            	boolean bFoundNumber = false;
            	
                if (cursor.moveToFirst()) {
                	// First try the phone number for the index hint
                	sPhone = cursor.getString(ClxContacts.Fields.getPhoneValueCol(iPhoneIndex));
                	
                	// If phone number for index does not match, check if it matches another phone
                	// number.
                	if (sPhone == null || !sPhone.equalsIgnoreCase(sPhoneToCall)) {
                		// Slots are 1-based, matching ClxContacts.Fields.getPhoneValueCol.
                		for (int i = 1; i <= 10; i++) {
                    		sPhone = cursor.getString(ClxContacts.Fields.getPhoneValueCol(i));
                    		if (sPhone != null && sPhone.equalsIgnoreCase(sPhoneToCall)) {
                    			bFoundNumber = true;
                    			break;
                    		}
                    	}
                		
                		// If the number does not match, just get the phone for the exact index or
                		// at least the first phone if the exact index is empty.
                		if (!bFoundNumber) {
                			// No slot matched, so the hinted slot is dialed even though its number
                			// differs from the request.
                			sPhone = cursor.getString(ClxContacts.Fields.getPhoneValueCol(iPhoneIndex));
                			
                			if (sPhone == null || sPhone.length() == 0) {
                				sPhone = cursor.getString(ClxContacts.Fields.getPhoneValueCol(1));
                			}
                			
                			// Last choice when both the hinted slot and slot 1 are empty: dial the
                			// number that came with the intent.
                			if (sPhone == null || sPhone.length() == 0) {
                				sPhone = sPhoneToCall;
                			}
                		}
                	}
                }
                
                // If the contact row is not found, sPhone stays null and is still passed to
                // callNumber.
                cursor.close();
            }
            
            // Do the call
     		DejaLink.callNumber(getContext(), sPhone);
    		// finish() only schedules the close; execution goes on through the view setup below.
    		finish();
    	}
    	
        m_iContextMenuID = R.menu.contact_view_context;

        // Window features must be requested before any content view is set, and initializeView
        // calls setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	initializeView();
     }
	
	@Override
	protected void initializeView() {
		// Base view setup runs first; this method then loads the contact layout only when not
		// running as a tablet sub-screen.
		super.initializeView();
		
		// As a tablet sub-screen the content view comes from elsewhere, so only the tab logic
		// below runs; every findViewById after this block assumes those ids exist in whichever
		// layout is present.
		if (!isTabletSubScreen()) {
			m_iDisplaySizeID = DejaLink.loadDisplaySize(this);
			setContentView(R.layout.contact_view);
			
			LinearLayout linearLayoutRoot = (LinearLayout) findViewById(R.id.LinearLayoutRoot);
			changeAppearance(
				linearLayoutRoot,
				new int[] { R.id.LinearLayoutTitle,	R.id.LinearLayoutMenuBar });
			
			updateAllFonts(linearLayoutRoot);
			updateAllFonts((LinearLayout) findViewById(R.id.LayoutSummary));
			updateAllFonts((LinearLayout) findViewById(R.id.LinearLayoutMenuBar));
			
			updateCardTheme((LinearLayout) findViewById(R.id.LayoutSummary), m_iThemeID);
			
			TitleBarHelper.addTitleBar(
				this,
				(LinearLayout) findViewById(R.id.LinearLayoutTitle),
				this,
				12);
			
			// With the journal preference off, the linked tab button and its separator bar are
			// removed from the menu bar.
			boolean bUseDejaJournal = App.getPrefLong("useDejaJournal", 1) == 1;
			if (!bUseDejaJournal) {
				findViewById(R.id.LinearLayoutAll).setVisibility(View.GONE);
				findViewById(R.id.HistorySeperateBar).setVisibility(View.GONE);
			}
		}

		// Stored values 0, 1 and 2 restore the details, note and linked tabs; any other value
		// keeps the field's initial MENU_RECORD.
		switch ((int)App.getPrefLong("lastContactViewTab", 0)) {
			case 0:
				m_iCurrentMenu = MENU_RECORD;
				break;
			case 1:
				m_iCurrentMenu = MENU_NOTE;
				break; 
			case 2:
				m_iCurrentMenu = MENU_LINKED;
				break;
		}    		

		// Tab buttons go through the showTab methods, which switch the tab, reload and save the
		// choice.
		LinearLayout linearLayoutMenu = (LinearLayout) findViewById(R.id.LinearLayoutMenuBar);
		linearLayoutMenu.findViewById(R.id.LinearLayoutDetails).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showTabDetails(); } });
		linearLayoutMenu.findViewById(R.id.LayoutNotes).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showTabNotes(); } });
		linearLayoutMenu.findViewById(R.id.LinearLayoutAll).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showTabLinked(); } });
		
		// A stored linked tab cannot be restored when the journal preference is off, because its
		// button was just hidden.
		if (App.getPrefLong("useDejaJournal", 1) == 0) {
			linearLayoutMenu.findViewById(R.id.LinearLayoutAll).setVisibility(View.GONE);
			if (m_iCurrentMenu == MENU_LINKED) {
				m_iCurrentMenu = MENU_RECORD;
			}
		}
		
		initContextMenu();
		
		// setCurrentTab inflates the chosen tab's layout; the data itself is filled later by
		// loadRecord in onResume.
		setCurrentTab(m_iCurrentMenu);
		
		updateCardTheme((LinearLayout) findViewById(R.id.LinearLayoutRoot), m_iThemeID);
	}

	/**
	 * Switches the shared ScrollView to one tab; each tab inflates a fresh layout, so the view
	 * fields set by initializeDetails or initializeNote refer to the current tab only.
	 */
	protected void setCurrentTab(int iMenuId) {
		m_iCurrentMenu = iMenuId;

		ScrollView scrollView01 = (ScrollView)findViewById(R.id.ScrollView01);
		// Removing the old tab's views first keeps two inflated layouts from stacking in the
		// ScrollView; callers must reload data afterwards because the new views start empty.
		scrollView01.removeAllViews();
		scrollView01.setVisibility(View.GONE);

		findViewById(R.id.ListViewLinks).setVisibility(View.GONE);

		LinearLayout linearLayoutMenu = (LinearLayout) findViewById(R.id.LinearLayoutMenuBar);
		TextView  textDetails	= (TextView) linearLayoutMenu.findViewById(R.id.TextViewDetails);
		TextView  textNotes		= (TextView) linearLayoutMenu.findViewById(R.id.TextNotes);
		TextView  textAll		= (TextView) linearLayoutMenu.findViewById(R.id.TextViewAll);
		
		// All three tab labels are reset to black, then only the chosen one gets the highlight
		// color.
		textDetails.setBackgroundColor(Color.BLACK);
		textNotes.setBackgroundColor(Color.BLACK);
		textAll.setBackgroundColor(Color.BLACK);
		
		if (iMenuId == MENU_RECORD) {
			textDetails.setBackgroundColor(App.Colors.ColorDejaBlue);
			initializeDetails();
		}
		else if (iMenuId == MENU_NOTE) {
			textNotes.setBackgroundColor(App.Colors.ColorDejaBlue);
			initializeNote();
		}
		else if (iMenuId == MENU_LINKED) {
			textAll.setBackgroundColor(App.Colors.ColorDejaBlue);
			initializeList();
		}
	}
	
	/**
	 * Inflates the details layout, caches every field view, rebuilds the user and phone rows and
	 * wires the address, thumbnail and note listeners; loadDetails fills these views and needs
	 * this to have run first.
	 */
	protected void initializeDetails() {
		m_gestureDetector = getGestureDetector();
		
		ScrollView scrollView01 = (ScrollView)findViewById(R.id.ScrollView01);
		m_iDisplaySizeID = DejaLink.loadDisplaySize(this);
		scrollView01.setVisibility(View.VISIBLE);
		
		// Inflated with scrollView01 as its parent, so later lookups find these views both through
		// scrollView01 and through the activity.
		View vcontactview = View.inflate(getContext(), R.layout.contact_details, scrollView01);
        
		changeAppearance(
				scrollView01,
				new int[] { R.id.LinearLayoutTitle,	R.id.LinearLayoutMenuBar });
		
		updateAllFonts((ViewGroup) vcontactview);
		updateCardTheme((ViewGroup) vcontactview, m_iThemeID);
		
        m_textName					= (TextView)scrollView01.findViewById(R.id.TextViewName);
        m_textCompany				= (TextView)scrollView01.findViewById(R.id.TextViewCompany);
        
        m_layoutEmail				= (LinearLayout)scrollView01.findViewById(R.id.LinearLayoutEmail);
		m_textLabelEmail 			= (TextView)m_layoutEmail.findViewById(R.id.TextViewLabelEmail);
		m_textEmail1 				= (TextView)m_layoutEmail.findViewById(R.id.TextViewEmail1);
		m_textEmail2 				= (TextView)m_layoutEmail.findViewById(R.id.TextViewEmail2);
		m_textEmail3 				= (TextView)m_layoutEmail.findViewById(R.id.TextViewEmail3);
		m_textChildren				= (TextView)findViewById(R.id.TextViewChildren);
		m_textBirthday				= (TextView)findViewById(R.id.TextViewBirthday);
		m_textAnniversary			= (TextView)findViewById(R.id.TextViewAnniversary);
		m_textJobTitle				= (TextView)findViewById(R.id.TextViewJobTitle);
		m_textNickname				= (TextView)findViewById(R.id.TextViewNickname);
		m_textDepartment			= (TextView)findViewById(R.id.TextViewDepartment);
		m_textSpouse				= (TextView)findViewById(R.id.TextViewSpouse);
		m_textPrivate				= (TextView)findViewById(R.id.TextViewPrivate);
		m_textAddress1 				= (TextView)findViewById(R.id.TextViewAddress1);
		m_textLabelAddress1			= (TextView)findViewById(R.id.TextViewLabelAddress1);
		m_textAddress2 				= (TextView)findViewById(R.id.TextViewAddress2);
		m_textLabelAddress2			= (TextView)findViewById(R.id.TextViewLabelAddress2);
		m_textAddress3 				= (TextView)findViewById(R.id.TextViewAddress3);
		m_textLabelAddress3			= (TextView)findViewById(R.id.TextViewLabelAddress3);
		
		// User rows reuse the phone row layout with the call and SMS icons hidden; setUserField
		// shows them again for values that look like phone numbers.
		m_layoutUser[0] = initializePhoneLayout((LinearLayout)findViewById(R.id.LinearLayoutUser1), false);
		m_layoutUser[1] = initializePhoneLayout((LinearLayout)findViewById(R.id.LinearLayoutUser2), false);
		m_layoutUser[2] = initializePhoneLayout((LinearLayout)findViewById(R.id.LinearLayoutUser3), false);
		m_layoutUser[3] = initializePhoneLayout((LinearLayout)findViewById(R.id.LinearLayoutUser4), false);
		m_layoutUser[4] = initializePhoneLayout((LinearLayout)findViewById(R.id.LinearLayoutUser5), false);
		m_layoutUser[5] = initializePhoneLayout((LinearLayout)findViewById(R.id.LinearLayoutUser6), false);
		m_layoutUser[6] = initializePhoneLayout((LinearLayout)findViewById(R.id.LinearLayoutUser7), false);
		m_layoutUser[7] = initializePhoneLayout((LinearLayout)findViewById(R.id.LinearLayoutUser8), false);
		m_layoutUser[8] = initializePhoneLayout((LinearLayout)findViewById(R.id.LinearLayoutUser9), false);
		
		// Grab our text views for the user fields
		for (int f = 0; f < m_layoutUser.length; f++) {
			// Each value view is found inside its own row because every inflated row uses the same
			// TextViewValue id.
			m_textUser[f] = (TextView)m_layoutUser[f].findViewById(R.id.TextViewValue);
		}
		
		// IM/Chat
		m_textLabelIMChat1			= (TextView)findViewById(R.id.TextViewLabelIMChat1);
		m_textIMChat1				= (TextView)findViewById(R.id.TextViewIMChat1);
		m_textLabelIMChat2			= (TextView)findViewById(R.id.TextViewLabelIMChat2);
		m_textIMChat2				= (TextView)findViewById(R.id.TextViewIMChat2);
		m_textLabelIMChat3			= (TextView)findViewById(R.id.TextViewLabelIMChat3);
		m_textIMChat3				= (TextView)findViewById(R.id.TextViewIMChat3);
		
		// Phone Numbers
		m_layoutPhone[0] = initializePhoneLayout((LinearLayout)findViewById(R.id.LinearLayoutPhone1), true);
		// Phone rows keep their call and SMS icons; addPhoneLink hides them when the device has no
		// phone support.
		m_layoutPhone[1] = initializePhoneLayout((LinearLayout)findViewById(R.id.LinearLayoutPhone2), true);
		m_layoutPhone[2] = initializePhoneLayout((LinearLayout)findViewById(R.id.LinearLayoutPhone3), true);
		m_layoutPhone[3] = initializePhoneLayout((LinearLayout)findViewById(R.id.LinearLayoutPhone4), true);
		m_layoutPhone[4] = initializePhoneLayout((LinearLayout)findViewById(R.id.LinearLayoutPhone5), true);
		m_layoutPhone[5] = initializePhoneLayout((LinearLayout)findViewById(R.id.LinearLayoutPhone6), true);
		m_layoutPhone[6] = initializePhoneLayout((LinearLayout)findViewById(R.id.LinearLayoutPhone7), true);
		m_layoutPhone[7] = initializePhoneLayout((LinearLayout)findViewById(R.id.LinearLayoutPhone8), true);
		m_layoutPhone[8] = initializePhoneLayout((LinearLayout)findViewById(R.id.LinearLayoutPhone9), true);
		m_layoutPhone[9] = initializePhoneLayout((LinearLayout)findViewById(R.id.LinearLayoutPhone10), true);
		
		// Grab our text views for the phone fields
		for (int f = 0; f < m_layoutPhone.length; f++) {
			// Label and value views are taken from within each row for the same reason as the user
			// rows: all rows share the same child ids.
			m_textLabelPhone[f] = (TextView)m_layoutPhone[f].findViewById(R.id.TextViewLabel);
			m_textPhone[f] = (TextView)m_layoutPhone[f].findViewById(R.id.TextViewValue);
		}
		
		// URLs
		m_textLabelUrl1			= (TextView)findViewById(R.id.TextViewLabelUrl1);
		m_textUrl1				= (TextView)findViewById(R.id.TextViewUrl1);
		m_textLabelUrl2			= (TextView)findViewById(R.id.TextViewLabelUrl2);
		m_textUrl2				= (TextView)findViewById(R.id.TextViewUrl2);
		m_textLabelUrl3			= (TextView)findViewById(R.id.TextViewLabelUrl3);
		m_textUrl3				= (TextView)findViewById(R.id.TextViewUrl3);

		m_layoutPicture			= (LinearLayout)findViewById(R.id.LinearLayoutPicture);
		m_imagePicture			= (ImageView)findViewById(R.id.ImageViewPicture);
		
		m_layoutRingtone		= (LinearLayout)findViewById(R.id.LinearLayoutRingtone);
		m_textRingtone			= (TextView)findViewById(R.id.TextViewRingtone);
		
		// Hide ringtone if not supported
		if (!App.isRingtoneSupported()) {
			// The ringtone row is hidden up front; loadDetails also skips the ringtone lookup in
			// this case.
			m_layoutRingtone.setVisibility(View.GONE);
		}

		// Populate the category list
		initializeCategories(R.id.LinearLayoutCategoryList, 0, true);
		
		// Add buttons to launch a mapping program
		View.OnClickListener mapClick1 = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
		   		// Opens a map for address 1 with its stored name if present, otherwise its
		   		// multi-line location text, plus the stored coordinates; the listeners for
		   		// addresses 2 and 3 do the same.
		   		LocationInfo info = getLocationInfo(1);
		   		String sName = info.Name;
		   		if (sName == null || sName.length() <= 0) {
		   			sName = info.getLocationText(true);
		   		}
			   	App.launchMap(getContext(), sName, info.Latitude, info.Longitude);
			}
		};
		View.OnClickListener mapClick2 = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
		   		LocationInfo info = getLocationInfo(2);
		   		String sName = info.Name;
		   		if (sName == null || sName.length() <= 0) {
		   			sName = info.getLocationText(true);
		   		}
			   	App.launchMap(getContext(), sName, info.Latitude, info.Longitude);
			}
        };
		View.OnClickListener mapClick3 = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
		   		LocationInfo info = getLocationInfo(3);
		   		String sName = info.Name;
		   		if (sName == null || sName.length() <= 0) {
		   			sName = info.getLocationText(true);
		   		}
			   	App.launchMap(getContext(), sName, info.Latitude, info.Longitude);
			}
        };

		// Long press on an address copies it to the clipboard through onCopyAddress; the
		// address-lines views copy on a plain tap instead.
		View.OnLongClickListener copyLongClick1 = new View.OnLongClickListener() {
			public boolean onLongClick(View v) { return onLongClickAddress(1); }
		};
		View.OnLongClickListener copyLongClick2 = new View.OnLongClickListener() {
			public boolean onLongClick(View v) { return onLongClickAddress(2); }
		};
		View.OnLongClickListener copyLongClick3 = new View.OnLongClickListener() {
			public boolean onLongClick(View v) { return onLongClickAddress(3); }
		};
		View.OnClickListener textClick1 = new View.OnClickListener() {
			public void onClick(View v) { onClickAddressText(1); }
		};
		View.OnClickListener textClick2 = new View.OnClickListener() {
			public void onClick(View v) { onClickAddressText(2); }
		};
		View.OnClickListener textClick3 = new View.OnClickListener() {
			public void onClick(View v) { onClickAddressText(3); }
		};

		// The icon and the address row open the map on tap, while the address text lines copy on
		// tap; icon and row also copy on long press.
		findViewById(R.id.ImageViewAddress1).setOnClickListener(mapClick1);
		findViewById(R.id.LinearLayoutAddress1).setOnClickListener(mapClick1);
		findViewById(R.id.linearLayoutAddress1Lines).setOnClickListener(textClick1);
		findViewById(R.id.ImageViewAddress2).setOnClickListener(mapClick2);
		findViewById(R.id.LinearLayoutAddress2).setOnClickListener(mapClick2);
		findViewById(R.id.linearLayoutAddress2Lines).setOnClickListener(textClick2);
		findViewById(R.id.ImageViewAddress3).setOnClickListener(mapClick3);
		findViewById(R.id.LinearLayoutAddress3).setOnClickListener(mapClick3);
		findViewById(R.id.linearLayoutAddress3Lines).setOnClickListener(textClick3);
		
		findViewById(R.id.ImageViewAddress1).setOnLongClickListener(copyLongClick1);
		findViewById(R.id.LinearLayoutAddress1).setOnLongClickListener(copyLongClick1);
		findViewById(R.id.ImageViewAddress2).setOnLongClickListener(copyLongClick2);
		findViewById(R.id.LinearLayoutAddress2).setOnLongClickListener(copyLongClick2);
		findViewById(R.id.ImageViewAddress3).setOnLongClickListener(copyLongClick3);
		findViewById(R.id.LinearLayoutAddress3).setOnLongClickListener(copyLongClick3);

		// Tapping a thumbnail opens the image only when its file exists in the location-pictures
		// folder; an empty or null MapFileOther does nothing.
		findViewById(R.id.imageViewAddress1Thumbnail).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
		   		LocationInfo info = getLocationInfo(1);
		   		if (info.MapFileOther != null &&
		   			info.MapFileOther.length() > 0 &&
		   			Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + info.MapFileOther))
		   		{
		   			showImageDialog(App.getStorageLocationLocationPictures(getContext()) + info.MapFileOther);
		   		}
			}
		});
		
		findViewById(R.id.imageViewAddress2Thumbnail).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
		   		LocationInfo info = getLocationInfo(2);
		   		if (info.MapFileOther != null &&
		   			info.MapFileOther.length() > 0 &&
		   			Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + info.MapFileOther))
		   		{
		   			showImageDialog(App.getStorageLocationLocationPictures(getContext()) + info.MapFileOther);
		   		}
			}
		});
		
		findViewById(R.id.imageViewAddress3Thumbnail).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
		   		LocationInfo info = getLocationInfo(3);
		   		if (info.MapFileOther != null &&
		   			info.MapFileOther.length() > 0 &&
		   			Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + info.MapFileOther))
		   		{
		   			showImageDialog(App.getStorageLocationLocationPictures(getContext()) + info.MapFileOther);
		   		}
			}
		});
		
		m_textNotes = (TextView)findViewById(R.id.TextViewNotes);
		
        // Address block, linking list and attachments share the activity's context menu; the
        // context view id tells the base which view opened it.
        m_iContextViewID = R.id.linearLayoutAddresses;
        registerForContextMenu(findViewById(R.id.linearLayoutAddresses));
        registerForContextMenu(findViewById(R.id.LinearLayoutLinking));
        registerForContextMenu(findViewById(R.id.LinearLayoutAttachments));
		// Before API level 11 the note view is registered for a context menu here; later versions
		// use selectable text instead.
		if (App.GetSdkVersion() < 11) {
			registerForContextMenu(m_textNotes);
		}
		
		// Linking rows are built in the details tab only when the linked tab is off or hidden, as
		// showLinkingInDetails decides.
		if (showLinkingInDetails()) {
			initializeLinking(R.id.LinearLayoutLinkingList, 0, true);
		}
		
		// Abbreviate labels that are too wide
		int iFieldHalfScreenFactor = 100;
		// Pixel limit for a label's width: 100 times the screen density cut to an int, so density
		// 1.5 gives 100 and 2.0 gives 200.
		int iFieldTooLargeFactor = iFieldHalfScreenFactor * (int)(App.getDisplayMetrics(getContext()).density);

		// The department and anniversary labels switch to their short strings when their measured
		// width is over that limit.
		TextView textViewDepartment = (TextView) findViewById(R.id.TextViewLabelDepartment);
		if (getWidthOfTextView(getContext(), textViewDepartment.getText().toString(), getViewStyle()) > iFieldTooLargeFactor) {
			textViewDepartment.setText(R.string.department_abbrev);
		}
		
		TextView textViewAnniversary = (TextView) findViewById(R.id.TextViewLabelAnniversary);
		if (getWidthOfTextView(getContext(), textViewAnniversary.getText().toString(), getViewStyle()) > iFieldTooLargeFactor) {
			textViewAnniversary.setText(R.string.anniversary_abbrev);
		}
		
		// Adjust note font size
		updateNoteFontSize(m_textNotes);
		
		// The attachment list is themed here; loadDetails adds the actual attachments.
		AttachmentListControl listAttachments = (AttachmentListControl) findViewById(R.id.attachmentListControl);
		listAttachments.setThemeID(m_iThemeID);

		// Show the notes tab when the note button is pressed
		findViewById(R.id.buttonClickForNotes).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showTabNotes(); } });
		// Long press on the note card copies the note, the same action wired in initializeNote.
		findViewById(R.id.linearLayoutNote).setOnLongClickListener(new View.OnLongClickListener() { public boolean onLongClick(View v) { return onLongClickNotes(); } });
	}
	
	/**
	 * Inflates the note-only layout; loadNote later fills m_textNotes and the summary header.
	 */
	protected void initializeNote() {
		ScrollView scrollView01 = (ScrollView)findViewById(R.id.ScrollView01);
		m_iDisplaySizeID = DejaLink.loadDisplaySize(this);
		scrollView01.setVisibility(View.VISIBLE);

		View vcontactviewnote = View.inflate(getContext(), R.layout.contact_note, scrollView01);

		changeAppearance(
				scrollView01,
				new int[] { R.id.LinearLayoutTitle,	R.id.LinearLayoutMenuBar });
		
		updateAllFonts((ViewGroup) vcontactviewnote);
		updateCardTheme((ViewGroup) vcontactviewnote, m_iThemeID);
		
		// m_textNotes must be found again because setCurrentTab discarded the details layout that
		// held the previous instance.
		m_textNotes = (TextView)findViewById(R.id.TextViewNotes);
		updateNoteFontSize(m_textNotes);
		
		scrollView01.findViewById(R.id.linearLayoutNote).setOnLongClickListener(new View.OnLongClickListener() { public boolean onLongClick(View v) { return onLongClickNotes(); } });

		// Same API level 11 split as in initializeDetails for the note context menu.
		if (App.GetSdkVersion() < 11) {
			registerForContextMenu(m_textNotes);
		}
		
        // On this tab the company row is the context-menu anchor.
        m_iContextViewID = R.id.LinearLayoutCompany;
        registerForContextMenu(findViewById(R.id.LinearLayoutCompany));
	}
	
	/**
	 * Prepares the linked records tab: styling, item clicks and the scroll listener that extends
	 * the date window; refreshList sets the adapter after each build.
	 */
	protected void initializeList() {
		LinearLayout linearLayoutRoot = (LinearLayout) findViewById(R.id.LinearLayoutRoot);
		changeAppearance(
			linearLayoutRoot,
			new int[] { R.id.LinearLayoutTitle,	R.id.LinearLayoutMenuBar });
		
		updateAllFonts((LinearLayout) findViewById(R.id.LayoutSummary));
		updateAllFonts((ScrollView) findViewById(R.id.ScrollView01));
		updateAllFonts((LinearLayout) findViewById(R.id.LinearLayoutMenuBar));
		
		updateCardTheme((LinearLayout) findViewById(R.id.LayoutSummary), m_iThemeID);
		updateCardTheme((ScrollView) findViewById(R.id.ScrollView01), m_iThemeID);
		
		// getListView is overridden to return ListViewLinks, so this listens on the linked list
		// rather than a base list id.
		ListView listView = getListView();		
		if (listView != null) {
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			    	onListItemClick((ListView)parent, view, position, id);
			    }
			  });
		}

		getListView().setVisibility(View.VISIBLE);
        // Fetches more records when the user reaches either end of the list, as long as no build
        // is pending and the last pass produced new rows.
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int iFirstVisibleItem, int iVisibleItemCount, int iTotalItemCount) {
				// m_threadBuildInternalTableDB comes from the base class; together with
				// m_bInitializingInternalTable it keeps a second build from being queued while one
				// is running.
				if (m_threadBuildInternalTableDB == null && !m_bInitializingInternalTable && iVisibleItemCount > 0) {
					// When every item already fits on screen, scrolling cannot reach a new end, so
					// nothing is fetched.
					if (iFirstVisibleItem == 0 && iVisibleItemCount == iTotalItemCount) {
						Log.d(TAG, "onScroll() - Ignoring since all items in list are already visible");
					}
					else if (iVisibleItemCount + iFirstVisibleItem >= iTotalItemCount) {
						// At the bottom: build the 31 days after the current end, asking for 10
						// more records than are shown and stepping by 186 days.
						if (!m_bSkipScrollRetrieval) {
							Log.d(TAG, "Scrolled to end, building more internal events");

							startBuildInternalTableDelayed(
								m_lEndIntervalDate,
								m_lEndIntervalDate + INTERVAL_MILLISECONDS,
								m_iLastRecordCount + MINIMUM_RECORD_INCREMENT,
								INTERVAL_MILLISECONDS_LARGER,
								null,
								m_lRecordID);
						}
					}
					else if (iFirstVisibleItem == 0 && iTotalItemCount > 0 && !m_bSkipScrollRetrieval) {
						// IMPORTANT: Make sure not to trigger this multiple times in a row
						if (m_iLastScrollIndex != iFirstVisibleItem) {
							// At the top: move the start back 31 days and rebuild the whole window
							// with no minimum count and a negative 186-day step, flagging the
							// scroll-back so the selection is shifted after the refresh.
							Log.d(TAG, "Scrolled to start, building more internal events");
	
							m_bScrollingBack = true;
							
							m_lStartIntervalDate -= INTERVAL_MILLISECONDS;
							
							startBuildInternalTableDelayed(
									m_lStartIntervalDate,
								m_lEndIntervalDate,
								0,
								-INTERVAL_MILLISECONDS_LARGER,
								null,
								m_lRecordID);
						}
					}
					
					// Stored after the checks above so the top fetch fires only on the move to
					// position 0, not on every onScroll call while the list stays there.
					m_iLastScrollIndex = iFirstVisibleItem;

					// The adapter holds Record items; the timestamp of the first visible one is
					// kept in m_lLastScrollDate.
					Record record = (Record)getListAdapter().getItem(iFirstVisibleItem);
					m_lLastScrollDate = record.lTimestamp;
				}
			}
		
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
        });

        // Typing while this activity is open starts a local search.
        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
	}
	
	// OnResume()
	@Override
	protected void onResume() 
	{
		// Base resume first; the navigation cursor is then built before loadRecord so next and
		// previous work for the loaded contact.
		super.onResume();
		
		setupNextPreviousCursor();
		
        loadRecord();
        
        // Reopening on the linked tab scrolls to today, matching what showTabLinked does.
        if (m_iCurrentMenu == MENU_LINKED) {
        	scrollToToday();
        }
	}
	
    //------------------------------------------------------------------
    private void setLabel(TextView view, String sLabel)
    {
    	// setLabel and setField are thin wrappers over setText, giving one place to change how
    	// labels and values are written.
    	view.setText(sLabel);
    }
    
    //------------------------------------------------------------------
    private void setField(TextView view, String sField)
    {
    	view.setText(sField);
    }

	//------------------------------------------------------------------
    @Override
    public boolean loadRecord(long lRecordID)
    {
    	// Clearing the summary flag forces the header to reload for the new id; loadRecord() alone
    	// would keep the previous contact's header.
    	m_bSummaryLoaded = false;
		m_lRecordID = lRecordID;
		
		return loadRecord();
    }
    
    //------------------------------------------------------------------
    @Override
    protected boolean loadRecord() {
        // Loads the contact row, decides whether the Notes and linked tabs are shown, then loads
        // the current tab. Returns false when that load fails or any exception is caught.
        try {
            boolean	bHasNote = false;
            boolean bHasHistory = false;

            // Columns 13, 16 and 15 are read only for the log line below; column 79 fills m_sNote.
            Cursor cursor = App.DB.getContact(m_lRecordID);
            
            boolean bUseDejaJournal = App.getPrefLong("useDejaJournal", 1) == 1;
            
	        String sFirstName = null;
	        String sMiddleName = null;
	        String sLastName = null;
	        String sCompany = null;
            
            if (cursor != null) {
	            if (cursor.moveToFirst()) {
	            	sFirstName = cursor.getString(13);
	            	sMiddleName = cursor.getString(16);
	            	sLastName = cursor.getString(15);
	                sCompany = cursor.getString(77);
	            	m_sNote = cursor.getString(79);
	            	
	                // Any non-empty note keeps the Notes tab, even one of only spaces; loadSummary
	                // trims the note and stores that case as no note, which greys the tab text.
	                if (m_sNote != null && m_sNote.length() != 0) {
	                	bHasNote = true;
	                }
	                
	                // Update the hasHistory flag
	            	if (bUseDejaJournal) {
		                // Column 137 holds a cached history value; 0 means it has not been
		                // computed, and it is then worked out from the linked records.
		                long lHasHistory = cursor.getLong(137);
		            	
		                // If no has history flag, build the hasHistory flag for this contact now
		                if (lHasHistory == 0) {
		                	// Only computed here, not written back; loadSummary writes the
		                	// computed value to the database.
		                	lHasHistory = Record.hasHistory(getContext(), m_lRecordID);
		                }
		                
		                // If an event/task is assigned to this contact, then enable the "All" tab
		            	if (lHasHistory != 1 &&
		            		(ClxContacts.hasHistory(lHasHistory, 8) ||
		            		ClxContacts.hasHistory(lHasHistory, 4)))
		            	{
		                	// The linked tab is shown only when the value is not 1 and
		                	// ClxContacts.hasHistory reports flag 8 or flag 4.
		                	bHasHistory = true;
		                }
	            	}
	            }
	            else {
	            	// When the row is not found or the cursor is null, both tabs are left visible
	            	// rather than hidden.
	            	bHasNote = true;
	            	bHasHistory = true;
	            }
	            
	            cursor.close();
            }
            else {
            	bHasNote = true;
            	bHasHistory = true;
            }
            
            // A hidden tab cannot stay selected, so the view falls back to details; setCurrentTab
            // inflates it before the details load below.
            if (!bHasNote) {
            	LinearLayout linearLayoutMenu = (LinearLayout) findViewById(R.id.LinearLayoutMenuBar);
            	linearLayoutMenu.findViewById(R.id.LayoutNotes).setVisibility(View.GONE);
            	linearLayoutMenu.findViewById(R.id.NotesSeperateBar).setVisibility(View.GONE);
            	
            	if (m_iCurrentMenu == MENU_NOTE) {
            		setCurrentTab(MENU_RECORD);
            	}
            }
            else {
            	LinearLayout linearLayoutMenu = (LinearLayout) findViewById(R.id.LinearLayoutMenuBar);
            	linearLayoutMenu.findViewById(R.id.LayoutNotes).setVisibility(View.VISIBLE);
            	linearLayoutMenu.findViewById(R.id.NotesSeperateBar).setVisibility(View.VISIBLE);
            	
            	TextView textNote = (TextView) linearLayoutMenu.findViewById(R.id.TextNotes);            	
            	textNote.setTextColor(Color.WHITE);
            }
            
            // Without history, linking is shown on the details tab instead; showLinkingInDetails
            // now sees the hidden linked button and returns true.
            if (!bHasHistory) {
            	LinearLayout linearLayoutMenu = (LinearLayout) findViewById(R.id.LinearLayoutMenuBar);
            	linearLayoutMenu.findViewById(R.id.LinearLayoutAll).setVisibility(View.GONE);
            	linearLayoutMenu.findViewById(R.id.HistorySeperateBar).setVisibility(View.GONE);
            	
            	if (showLinkingInDetails()) {
            		initializeLinking(R.id.LinearLayoutLinkingList, 0, true);
            	}
            	
            	if (m_iCurrentMenu == MENU_LINKED) {
            		setCurrentTab(MENU_RECORD);
            	}
            }
            else {
            	LinearLayout linearLayoutMenu = (LinearLayout) findViewById(R.id.LinearLayoutMenuBar);
            	linearLayoutMenu.findViewById(R.id.LinearLayoutAll).setVisibility(View.VISIBLE);
            	linearLayoutMenu.findViewById(R.id.HistorySeperateBar).setVisibility(View.VISIBLE);

            	TextView textAll = (TextView) linearLayoutMenu.findViewById(R.id.TextViewAll);            	
            	textAll.setTextColor(Color.WHITE);
            }
            
            Log.d(TAG, "loadRecord() " + ClxContacts.createFullName(sFirstName, sMiddleName, sLastName, null, null) + (sCompany == null ? "" : ", " + sCompany));
            
            // Only the current tab's loader runs; the other tabs' views do not exist at this
            // point.
            boolean bLoaded = false;
            
            if (m_iCurrentMenu == MENU_RECORD) {
            	bLoaded = loadDetails();
            }
            else if (m_iCurrentMenu == MENU_NOTE) {
            	bLoaded = loadNote();
            }
            else if (m_iCurrentMenu == MENU_LINKED) {
            	// The linked tab has no loadDetails or loadNote call, so the header is loaded here
            	// from a fresh cursor; a row that is not found loads an empty header.
            	if (!m_bSummaryLoaded) {
                    cursor = App.DB.getContact(m_lRecordID);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                        	loadSummary(cursor);	
                        }
                        else {
                        	loadSummary(null);
                        }

                    	cursor.close();
                    }
            	}
            	
            	// Every load of the linked tab starts a fresh window from now minus 31 days to now
            	// plus 31 days and allows scroll fetching again.
            	m_bSkipScrollRetrieval = false;
            	m_lStartIntervalDate = System.currentTimeMillis() - INTERVAL_MILLISECONDS;
            	m_lEndIntervalDate = System.currentTimeMillis() + INTERVAL_MILLISECONDS;
				// Asks for at least 20 records; the build is posted 500 ms later, so this method
				// returns before the list is filled.
				startBuildInternalTableDelayed(m_lStartIntervalDate, m_lEndIntervalDate, 20, INTERVAL_MILLISECONDS_LARGER, null, m_lRecordID);
				
				bLoaded = true;
            }
            
            return bLoaded;
        }
        catch(Exception e) {
        	Log.e(TAG, "loadRecord()", e);
        }
        
        // Reached only when an exception was caught above.
        return false;
    }
    
    /**
     * Fills the header card (name, company, email, categories) and the tab text colors, and writes
     * the hasHistory and hasNote columns to the database when they were still 0. A null cursor
     * gives an empty header.
     */
    protected void loadSummary(Cursor cursor) {
    	// The header is filled once per record; callers clear m_bSummaryLoaded when the record
    	// changes.
    	if (m_bSummaryLoaded) {
    		return;
    	}

    	try {
	    	String sName = "";
    		String sEmail = "";
    		String sCompany = "";

    		// m_sName and m_sCompany are set here as well as in loadDetails, so a null cursor also
    		// clears them to empty strings.
    		LinearLayout linearLayoutSummary = (LinearLayout)findViewById(R.id.LayoutSummary);
            ContentValues cContentValueContact = new ContentValues();

            if (cursor != null) {
            	m_sName = cursor.getString(102);
	            m_sCompany = cursor.getString(77);
            }
            else {
            	m_sName = "";
            	m_sCompany = "";
            }
            
            long lHasNote = 0;
            long lHasHistory = 0;
            if (cursor != null) {
        		sName = cursor.getString(102);
                sEmail = cursor.getString(9);
                sCompany = cursor.getString(77);

                // Columns 137 and 136 hold the cached history and note flags; 0 means not yet
                // computed.
                lHasHistory = cursor.getLong(137);
            	lHasNote = cursor.getLong(136);
            }
            
			TextView textViewName = (TextView)linearLayoutSummary.findViewById(R.id.TextViewName);
			textViewName.setText(sName);
			
			TextView textViewCompany = (TextView)linearLayoutSummary.findViewById(R.id.TextViewCompany);
			textViewCompany.setText(sCompany);
			
			TextView textViewEmail = (TextView)linearLayoutSummary.findViewById(R.id.TextViewEmail);
			textViewEmail.setText(sEmail);
			
			// Each header line is hidden when empty, so the card only shows fields that have data.
			if (sName == null || sName.length() == 0) {
				findViewById(R.id.TextViewName).setVisibility(View.GONE);
			}
			else {
				findViewById(R.id.TextViewName).setVisibility(View.VISIBLE);
			}
			
			if (sCompany == null || sCompany.length() == 0) {
				findViewById(R.id.TextViewCompany).setVisibility(View.GONE);
			}
			else {
				findViewById(R.id.TextViewCompany).setVisibility(View.VISIBLE);
			}

			if (sEmail == null || sEmail.length() == 0) {
				findViewById(R.id.TextViewEmail).setVisibility(View.GONE);
			}
			else {
				findViewById(R.id.TextViewEmail).setVisibility(View.VISIBLE);
			}
			
			// The click handler reads the email back from the header view when tapped, so it
			// always uses the value on screen.
			TextView textViewClickEmail = (TextView)linearLayoutSummary.findViewById(R.id.TextViewEmail);
			View.OnClickListener clickEmail = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String sEmail = ((TextView)((LinearLayout)findViewById(R.id.LayoutSummary)).findViewById(R.id.TextViewEmail)).getText().toString();

		        	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		    		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {sEmail});
		    		// Sent as ACTION_SEND with a "text/csv" type and the address in EXTRA_EMAIL,
		    		// the same form launchEmail uses.
		    		emailIntent.setType("text/csv");
		    		startActivity(emailIntent);
				}
			};
			Utility.makeClickableView(textViewClickEmail, getContext(), m_iThemeID, clickEmail);
			
        	// Update the hasHistory if one was not generated for this contact yet.
        	if (lHasHistory == 0) {
        		// Computed once and written to the contact's "hasHistory" column so later loads
        		// can read it from column 137.
        		lHasHistory = Record.hasHistory(getContext(), m_lRecordID);
            	
                cContentValueContact.clear();
                cContentValueContact.put("hasHistory", lHasHistory);
                App.DB.updateContact(m_lRecordID, cContentValueContact);
        	}
        	
        	// Update the hasNote flag if did not generate yet, 1 = has a note, 2 = no note
        	if (lHasNote == 0) {
        		// Values as stored: 1 when the trimmed note has text, 2 otherwise; a note of only
        		// spaces is stored as 2.
        		String sNote = null;
        		
        		if (cursor != null) {
        			sNote = cursor.getString(79);
                }

        		if (sNote != null && sNote.trim().length() > 0) {
        			lHasNote = 1;
        		}
        		else {
        			lHasNote = 2;
        		}
        		
            	// The same ContentValues object is reused, so it is cleared before each
            	// single-column update.
            	cContentValueContact.clear();
                cContentValueContact.put("hasNote", lHasNote);
                App.DB.updateContact(m_lRecordID, cContentValueContact);
        	}
        	
            // Set the "All" tab and "Note" to disabled color if there is no data in the pane
			LinearLayout  linearLayoutMenu = (LinearLayout) findViewById(R.id.LinearLayoutMenuBar);
			
            // The tabs stay clickable; only their text turns gray when there is no note (2) or the
            // history value is 1.
            if (lHasNote == 2) {
            	TextView textNote = (TextView) linearLayoutMenu.findViewById(R.id.TextNotes);
            	textNote.setTextColor(Color.GRAY);
            }
            else {
            	TextView textNote = (TextView) linearLayoutMenu.findViewById(R.id.TextNotes);
            	textNote.setTextColor(Color.WHITE);
            }

            if (lHasHistory == 1) {
            	TextView textAll = (TextView) linearLayoutMenu.findViewById(R.id.TextViewAll);
            	textAll.setTextColor(Color.GRAY);
            }
            else {
            	TextView textAll = (TextView) linearLayoutMenu.findViewById(R.id.TextViewAll);
            	textAll.setTextColor(Color.WHITE);
            }
            
            // Add categories
            if (App.useInterfaceV4OrHigher(getContext())) {
		        // Column 127 is the category string, also used by loadDetails and the ringtone
		        // lookup.
		        fillCategoryLineView((CategoryLineView) findViewById(R.id.categoryLineViewTitle), cursor.getString(127));
		        findViewById(R.id.categoryLineViewTitle).setVisibility(View.VISIBLE);
            }
	    	
        	// Set last, so an exception part way through leaves the flag false and the next call
        	// tries again.
        	m_bSummaryLoaded = true;
    	}
        catch(Exception e) {
        	Log.e(TAG, "loadSummary()", e);
        }
    }
    
    // Reload the information on the screen based on the new information
    protected boolean loadDetails() {
    	// Fills every details view from the contact row, then shows or hides rows and sections by
    	// content. Returns true when the record was shown or a privacy prompt was opened, false
    	// when the id, database or row is absent or an exception was caught.
    	boolean bLoaded = false;
    	boolean bPasswordRequired = false;
    	
        Cursor cursor = null;
        
        Calendar cCal = Calendar.getInstance();
        
    	try {
    		// Reset on each load before the URL labels are built.
    		m_iOnWebSite = 1;
    		
	        // Look for a contact to view
	        if (m_lRecordID > 0 && App.DB != null) {
	            //Query for the contact
	            cursor = App.DB.getContact(m_lRecordID);
	            
	        	// Populate fields if we found the contact
	            if (cursor != null) {
	            	// Column 128 is the private flag; a private record needs a valid privacy
	            	// password before any field is filled.
	            	boolean bFound = cursor.moveToFirst();
		            if (bFound) {
						// Check private flag
						if  (cursor.getLong(128) == 1) {
							if (!DejaLink.isPrivacyPasswordValid(true)) {
								bPasswordRequired = true;
							}
						}
		            }
		            else {
		            	Log.d(TAG, "loadDetails() failed to find record by id");
		            }
		            
		            // Make sure the conact is valid and password is verified if necessary
		            if  (bFound && !bPasswordRequired) {
		            	// Verify addresslabels are correct or attempt to fix and requery
		            	if (!App.DB.isAddressLabelsValid(cursor)) {
		            		// When the address labels fail validation, the database rewrites them
		            		// and the row is read again so the columns used below reflect the new
		            		// labels.
		            		App.DB.fixAddressLabels();
		            		
		            		cursor.close();
		            		cursor = App.DB.getContact(m_lRecordID);
		            		cursor.moveToFirst();
		            	}
		
		            	// Column 102 is the display name and 77 the company; both feed the header,
		            	// the shortcut name and the delete prompt.
		            	m_sName = cursor.getString(102);
		            	m_sCompany = cursor.getString(77);
						setField(m_textName, m_sName);
						setField(m_textCompany, m_sCompany);

						setField(m_textChildren,		cursor.getString(104));
						setField(m_textJobTitle,		cursor.getString(78));
						setField(m_textNickname,		cursor.getString(19));
						setField(m_textSpouse,			cursor.getString(107));
						setField(m_textDepartment,		cursor.getString(138));
						
						// Note
						String sNote = cursor.getString(79);
						// Notes longer than NOTE_IN_DETAILS_SIZE are cut and followed by "..."
						// with a button that opens the Notes tab, so a 3,000-character note shows
						// 2,048 characters plus "...".
						if (sNote != null && sNote.length() > 0) {
		    				if (sNote.length() > NOTE_IN_DETAILS_SIZE) {
		    					sNote = sNote.substring(0, NOTE_IN_DETAILS_SIZE) + "...";
		    					findViewById(R.id.linearLayoutNoteButton).setVisibility(View.VISIBLE);
		    				}
		    				else {
		    					findViewById(R.id.linearLayoutNoteButton).setVisibility(View.GONE);
		    				}
		    				
		    				loadNoteField(sNote);
		    				findViewById(R.id.linearLayoutNote).setVisibility(View.VISIBLE);
		    				
		    				// When opened from a search, the search text from the launching intent
		    				// is highlighted in the note.
		    				if (m_bLaunchedFromSearch) {
		        				Intent intent = getIntent();
		        				String sSearch = intent.getStringExtra("extraSearchText");
		        				
		        				highlightSearch(sSearch, m_textNotes);
		        			}
						}
	    				else {
	    					findViewById(R.id.linearLayoutNote).setVisibility(View.GONE);
	    				}
						
						// Categories
						m_sCategories = null;
						// Column 127 is the preferred category string, with column 1 as the
						// fallback when it is empty.
						String sCategories = cursor.getString(127);
						if (sCategories == null || sCategories.length() == 0) {
							sCategories = cursor.getString(1);
						}
						addCategories(sCategories);

						// The privacy field shows the localized Yes only when the flag is 1; any
						// other value leaves it blank.
						if  (cursor.getLong(128) == 1) {
							setField(m_textPrivate, getContext().getString(R.string.Yes));
						}
						else {
							setField(m_textPrivate, "");
						}

						boolean bForceUSFormat = false;
						// Preference value 1 forces US address formatting for all three addresses.
						long lAddressFormat = App.getPrefLong(getContext(), "addressFormat", 0);
						if (lAddressFormat == 1) {
							bForceUSFormat = true;
						}
						
						LocationInfo info;
						// Address 1 gets the company from column 77; addresses 2 and 3 set Company
						// to null so no company line is added to them.
						info = getLocationInfo(1);
							info.Name = cursor.getString(62);
							info.Latitude = cursor.getDouble(139);
							info.Longitude = cursor.getDouble(142);
							info.Company = cursor.getString(77);
							info.Street = cursor.getString(71);
							info.City = cursor.getString(53);
							info.State = cursor.getString(68);
							info.Zip = cursor.getString(74);
							info.Country = cursor.getString(56);
							info.MapType = cursor.getInt(146);
							info.MapFile = cursor.getString(149);
							info.MapFileOther = cursor.getString(152);
							info.ForceUSFormat = bForceUSFormat;
							// The label column holds 1, 2 or 3, which getAddressLabel turns into
							// home, work or other.
							setLabel(m_textLabelAddress1, getAddressLabel(cursor.getInt(65)));
						setLocation(1, info);
							
						info = getLocationInfo(2);
							info.Name = cursor.getString(63);
							info.Company = null;
							info.Latitude = cursor.getDouble(140);
							info.Longitude = cursor.getDouble(143);
							info.Street = cursor.getString(72);
							info.City = cursor.getString(54);
							info.State = cursor.getString(69);
							info.Zip = cursor.getString(75);
							info.Country = cursor.getString(57);
							info.MapType = cursor.getInt(147);
							info.MapFile = cursor.getString(150);
							info.MapFileOther = cursor.getString(153);
							info.ForceUSFormat = bForceUSFormat;
							setLabel(m_textLabelAddress2, getAddressLabel(cursor.getInt(66)));
						setLocation(2, info);
							
						info = getLocationInfo(3);
							info.Name = cursor.getString(64);
							info.Company = null;
							info.Latitude = cursor.getDouble(141);
							info.Longitude = cursor.getDouble(144);
							info.Street = cursor.getString(73);
							info.City = cursor.getString(55);
							info.State = cursor.getString(70);
							info.Zip = cursor.getString(76);
							info.Country = cursor.getString(58);
							info.MapType = cursor.getInt(148);
							info.MapFile = cursor.getString(151);
							info.MapFileOther = cursor.getString(154);
							info.ForceUSFormat = bForceUSFormat;
							setLabel(m_textLabelAddress3, getAddressLabel(cursor.getInt(67)));
						setLocation(3, info);
						
						// Email values are set before addEmailLink, though the link itself reads
						// the text only when tapped.
						setField(m_textEmail1, cursor.getString(9));
						setField(m_textEmail2, cursor.getString(10));
						setField(m_textEmail3, cursor.getString(11));
						
						addEmailLink(m_textEmail1);
						addEmailLink(m_textEmail2);
						addEmailLink(m_textEmail3);

						// User fields 0 to 8 map to custom columns 1 to 9.
						for (int f = 0; f < 9; f++) {
							setUserField(f, cursor.getString(ClxContacts.Fields.getCustomValueCol(f + 1)));
						}
						
						// IM label columns hold a type index; getIMChatLabel uses the custom label
						// column only for indexes outside 0 to 8.
						setField(m_textIMChat1, cursor.getString(89));
						setLabel(m_textLabelIMChat1, getIMChatLabel(cursor.getInt(86), cursor.getString(80)));
						setField(m_textIMChat2, cursor.getString(90));
						setLabel(m_textLabelIMChat2, getIMChatLabel(cursor.getInt(87), cursor.getString(81)));
						setField(m_textIMChat3, cursor.getString(91));
						setLabel(m_textLabelIMChat3, getIMChatLabel(cursor.getInt(88), cursor.getString(82)));
						
						int iCol;
						int iLabelCol;
						int iCustomLabelCol;
						for (int f = 0; f < 10; f++) {
							// Convert 0-9 to 1-10
							iCol		  = ClxContacts.Fields.getPhoneValueCol(f + 1);
							iLabelCol	  = ClxContacts.Fields.getPhoneLabelCol(f + 1);
							iCustomLabelCol = ClxContacts.Fields.getPhoneCustomLabelCol(f + 1);
							
							// The value must be set before addPhoneLink, which captures the view's
							// text at the time it is called.
							setField(m_textPhone[f], cursor.getString(iCol));
							setLabel(m_textLabelPhone[f], getPhoneLabel(cursor.getInt(iLabelCol), cursor.getString(iCustomLabelCol)));
							
							addPhoneLink(m_textPhone[f], cursor.getInt(iLabelCol), 1, 0, 0, m_layoutPhone[f]);
							
							// Short numbers fit on one line: after removing spaces, dashes and
							// parentheses, 15 or fewer characters shrink the value to one line and
							// center the row vertically, e.g. "(123) 456-7890" becomes 10
							// characters.
							if (m_textPhone[f] != null && stripPhoneOfWhitespace(m_textPhone[f].getText().toString()).length() <= 15) {
								((CardTextView) m_layoutPhone[f].findViewById(R.id.TextViewValue)).shrinkToOneLine(true);

								LinearLayout linearLayoutParent = (LinearLayout) m_layoutPhone[f].getChildAt(0);
								linearLayoutParent.setGravity(Gravity.CENTER_VERTICAL);
							}
						}
	
						// URL columns 95 to 97 hold the addresses; the type columns 92 to 94 are
						// passed to getUrlLabel.
						setField(m_textUrl1, cursor.getString(95));
						setLabel(m_textLabelUrl1, getUrlLabel(cursor.getInt(92), m_iOnWebSite, getContext()));

						setField(m_textUrl2, cursor.getString(96));
						setLabel(m_textLabelUrl2, getUrlLabel(cursor.getInt(93), m_iOnWebSite, getContext()));

						setField(m_textUrl3, cursor.getString(97));
						setLabel(m_textLabelUrl3, getUrlLabel(cursor.getInt(94), m_iOnWebSite, getContext()));

						// Get ringtone name for the contact
						if (App.isRingtoneSupported()) {
							// Cleared first so a contact without a ringtone does not keep the
							// previous one's name.
							setField(m_textRingtone, "");

							// Get ringtoneid from contact
							long lRingtoneID = cursor.getLong(130);
							
							// If ringtone #0 then look for a ringtone by one of the contact categories
							if (lRingtoneID == 0) {
								// A contact-level id of 0 falls back to a ringtone assigned to one
								// of the contact's categories.
								lRingtoneID = App.DB.getRingtoneForCategories(cursor.getString(127));
							}
							
							// Retrieve the ringtonename by id
							if (lRingtoneID > 0) {
								// The ringtone's name is read from column 6 of its row; an id that
								// is not found leaves the field empty.
								Cursor cursorRingtone = App.DB.getRingtone(lRingtoneID);
								if (cursorRingtone != null) {
									if (cursorRingtone.moveToFirst()) {
										setField(m_textRingtone, cursorRingtone.getString(6));
									}
									
									cursorRingtone.close();
								}
							}
						}
						
						// Load in the photo if it exists
						String sPictureFile = cursor.getString(103);
						// Column 103 holds the picture file, with column 126 as the fallback; the
						// name is resolved against the pictures storage folder.
						if (sPictureFile == null || sPictureFile.length() == 0) {
							sPictureFile = cursor.getString(126);
						}
						
		        		if (sPictureFile != null && sPictureFile.length() > 0) {
		        			m_imagePicture.setVisibility(View.VISIBLE);
		        			sPictureFile = App.getStorageLocationPictures(getContext(), sPictureFile);

		        			File file = new File(sPictureFile);
		        			if (file.exists()) {
		        				Drawable drawablePicture;
		        				
		    		    		// From API level 5 the drawable comes from ClxBitmapDrawable with
		    		    		// the app resources; earlier versions load it straight from the
		    		    		// path.
		    		    		if (App.GetSdkVersion() >= 5) {
		    		    			drawablePicture = ClxBitmapDrawable.getBitmapDrawable(getContext().getResources(), sPictureFile);
		    		    		}
		    		    		else {
		    		    			drawablePicture = new BitmapDrawable(sPictureFile);
		    		    		}
		    		    		
		    		    		// Set the width based on the picturewidth, but make sure the image width does
		    		    		// not exceed the screen width.
	    		    			int iWidth = drawablePicture.getIntrinsicWidth();
		    		    		Log.d(TAG, "Using picture of width " + iWidth);
		    		    		Log.d(TAG, "Using picture of height " + drawablePicture.getIntrinsicHeight());
		    		    		
			    	    		DisplayMetrics metrics = App.getDisplayMetrics(getContext());
		    		    		// Width is capped to the screen only in portrait: a 1,200-pixel
		    		    		// picture on a 720 × 1280 screen is set to 720, while in landscape
		    		    		// its own width is kept.
		    		    		if (metrics.widthPixels < metrics.heightPixels && iWidth > metrics.widthPixels) {
		    		    			iWidth = metrics.widthPixels;
		    		    			Log.d(TAG, "Lowering picture width to screen width: " + iWidth);
		    		    		}
	    		    			
		    		    		// A width of 0 or less leaves the width from the layout file.
		    		    		if (iWidth > 0) {
		    		    			m_imagePicture.getLayoutParams().width = iWidth;
		    		    		}
		    		    		
		    		    		m_imagePicture.setImageDrawable(drawablePicture);
		    		    		
		    		    		// Verify the image was able to be set
		    		    		if (m_imagePicture.getDrawable() == null) {
		    		    			Log.d(TAG, "Failed to set picture drawable");
		    		    		}
		        			}
		        			else {
		        				Log.d(TAG, "loadDetails() picture file does not exist: " + sPictureFile);
		        			}
		            	}
		        		else {
        					m_imagePicture.setVisibility(View.GONE);
		        		}
						
		        		// Birthday
		        		String sBirthday = cursor.getString(105);
		        		// The stored birthday and anniversary strings are converted to dates; a
		        		// value that gives no date clears the field.
		        		Date dateBirthday = ClxContacts.convertBirthdayAnniversary(sBirthday);
		        		if (dateBirthday != null) {
		        			cCal.setTime(dateBirthday);
		        			// The text is the formatted date followed by the year count from
		        			// dateToYearString; anniversaries use its future wording for counts of
		        			// 0 or less.
		        			setField(m_textBirthday, dateToYearString(cCal, false));
		        		}
		        		else {
							setField(m_textBirthday, "");
		        		}

		        		// Anniversary
		        		String sAnniversary = cursor.getString(106);
		        		Date dateAnniversary = ClxContacts.convertBirthdayAnniversary(sAnniversary);
		        		if (dateAnniversary != null) {
		        			cCal.setTime(dateAnniversary);
		        			setField(m_textAnniversary, dateToYearString(cCal, true));
		        		}
		        		else {
							setField(m_textAnniversary, "");
		        		}
		        		
		        		if (showLinkingInDetails()) {
		        			// Columns 134, 135 and 167 are handed to addLinks unchanged.
		        			addLinks(cursor.getString(134), cursor.getString(135), cursor.getString(167));
		        		}
						
		        		// Fill the attachments if they exist
		    			AttachmentListControl listAttachments = (AttachmentListControl)findViewById(R.id.attachmentListControl);
		    			// The list is cleared first because the control is reused across reloads;
		    			// type 1 is the contact record type, the same value onView maps to this
		    			// activity.
		    			listAttachments.clearAttachments();
		    			listAttachments.addAttachments(App.DB.getAttachmentInfos(1, m_lRecordID));
		    			
		    			// Show the attachments if they exist
		    			if (listAttachments.getAttachments().size() == 0) {
		    				// Hide the list of attachments if none
		    				findViewById(R.id.LinearLayoutAttachments).setVisibility(View.GONE);
		    			}
		    			else {
		    				findViewById(R.id.LinearLayoutAttachments).setVisibility(View.VISIBLE);
		    			}

		    			// Set font sizing
			    		updateAllFonts(listAttachments);
			    		
		                // Set only at the end of the filled branch, so any exception above leaves
		                // it false.
		                bLoaded = true;
		            }
		        }
	        }
	    }
	    catch(Exception e) {
        	Log.e(TAG, "loadRecord()", e);
        	// A caught exception leaves the record unshown; the steps below still run and clear
        	// the header.
        	bLoaded = false;
	    }

        // The header is loaded before the cursor is closed because loadSummary reads from it; a
        // failed load passes null and clears the header.
        if (bLoaded) {
        	loadSummary(cursor);
        }
        else {
        	loadSummary(null);
        }
        
	    // Closed only after loadSummary has read it.
	    if (cursor != null) {
	    	cursor.close();		
	    }

	    // Hide the name and company sections of the details
		ScrollView scrollView01 = (ScrollView)findViewById(R.id.ScrollView01);
		// Name and company are shown in the header card, so their rows inside the details layout
		// stay hidden.
		scrollView01.findViewById(R.id.LinearLayoutName).setVisibility(View.GONE);
		scrollView01.findViewById(R.id.LinearLayoutCompany).setVisibility(View.GONE);
		
		// Hide labels for fields which do not have data
        setVisibility(m_textChildren,		R.id.LinearLayoutChildren,		!bLoaded);
        // Each row's visibility is set through the base setVisibility helper with !bLoaded as its
        // last argument; the section and card checks below read the visibility these calls leave.
        setVisibility(m_textBirthday,		R.id.LinearLayoutBirthday,		!bLoaded);
        setVisibility(m_textAnniversary,	R.id.LinearLayoutAnniversary,	!bLoaded);
        setVisibility(m_textJobTitle,		R.id.LinearLayoutJobTitle,		!bLoaded);
        setVisibility(m_textDepartment,		R.id.LinearLayoutDepartment,	!bLoaded);
        setVisibility(m_textNickname,		R.id.LinearLayoutNickname,		!bLoaded);
        setVisibility(m_textSpouse,			R.id.LinearLayoutSpouse,		!bLoaded);
        setVisibility(m_textPrivate,		R.id.LinearLayoutPrivate,		!bLoaded);
        
        setVisibility(m_textAddress1,		R.id.LinearLayoutAddress1,		!bLoaded);
        setVisibility(m_textAddress2,		R.id.LinearLayoutAddress2,		!bLoaded);
        setVisibility(m_textAddress3,		R.id.LinearLayoutAddress3,		!bLoaded);

        setVisibility(m_textUser[0],		R.id.LinearLayoutUser1,			!bLoaded);
        setVisibility(m_textUser[1],		R.id.LinearLayoutUser2,			!bLoaded);
        setVisibility(m_textUser[2],		R.id.LinearLayoutUser3,			!bLoaded);
        setVisibility(m_textUser[3],		R.id.LinearLayoutUser4,			!bLoaded);
        setVisibility(m_textUser[4],		R.id.LinearLayoutUser5,			!bLoaded);
        setVisibility(m_textUser[5],		R.id.LinearLayoutUser6,			!bLoaded);
        setVisibility(m_textUser[6],		R.id.LinearLayoutUser7,			!bLoaded);
        setVisibility(m_textUser[7],		R.id.LinearLayoutUser8,			!bLoaded);
        setVisibility(m_textUser[8],		R.id.LinearLayoutUser9,			!bLoaded);
        
        setVisibility(m_textIMChat1,		R.id.LinearLayoutIMChat1,		!bLoaded);
        setVisibility(m_textIMChat2,		R.id.LinearLayoutIMChat2,		!bLoaded);
        setVisibility(m_textIMChat3,		R.id.LinearLayoutIMChat3,		!bLoaded);

        setVisibility(m_textPhone[0],		R.id.LinearLayoutPhone1,		!bLoaded);
        setVisibility(m_textPhone[1],		R.id.LinearLayoutPhone2,		!bLoaded);
        setVisibility(m_textPhone[2],		R.id.LinearLayoutPhone3,		!bLoaded);
        setVisibility(m_textPhone[3],		R.id.LinearLayoutPhone4,		!bLoaded);
        setVisibility(m_textPhone[4],		R.id.LinearLayoutPhone5,		!bLoaded);
        setVisibility(m_textPhone[5],		R.id.LinearLayoutPhone6,		!bLoaded);
        setVisibility(m_textPhone[6],		R.id.LinearLayoutPhone7,		!bLoaded);
        setVisibility(m_textPhone[7],		R.id.LinearLayoutPhone8,		!bLoaded);
        setVisibility(m_textPhone[8],		R.id.LinearLayoutPhone9,		!bLoaded);
        setVisibility(m_textPhone[9],		R.id.LinearLayoutPhone10,		!bLoaded);
        
        setVisibility(m_textUrl1,			R.id.LinearLayoutUrl1,			!bLoaded);
        setVisibility(m_textUrl2,			R.id.LinearLayoutUrl2,			!bLoaded);
        setVisibility(m_textUrl3,			R.id.LinearLayoutUrl3,			!bLoaded);
        
        setVisibility(m_imagePicture, m_layoutPicture, !bLoaded);
		if (App.isRingtoneSupported()) {
			setVisibility(m_textRingtone, m_layoutRingtone, !bLoaded);
		}
        
    	// The address section shows only when at least one address row is visible and the load
    	// succeeded.
    	if ((findViewById(R.id.LinearLayoutAddress1).getVisibility() == View.VISIBLE ||
			findViewById(R.id.LinearLayoutAddress2).getVisibility() == View.VISIBLE ||
			findViewById(R.id.LinearLayoutAddress3).getVisibility() == View.VISIBLE) && bLoaded)
        {
			findViewById(R.id.linearLayoutAddresses).setVisibility(View.VISIBLE);
        }
        else {
        	findViewById(R.id.linearLayoutAddresses).setVisibility(View.GONE);
        }
        
        // The email label spans as many lines as there are non-blank emails, so emails 1 and 3
        // give a 2-line label beside the values.
        int iEmail = 0;
        
        if (!isFieldBlank(m_textEmail1)) {
            iEmail++;
            m_textEmail1.setVisibility(View.VISIBLE);
        }
        else {
            m_textEmail1.setVisibility(View.GONE);
        }
        
        if (!isFieldBlank(m_textEmail2)) {
            iEmail++;
            m_textEmail2.setVisibility(View.VISIBLE);
        }
        else {
            m_textEmail2.setVisibility(View.GONE);
        }
        
        if (!isFieldBlank(m_textEmail3)) {
            iEmail++;
            m_textEmail3.setVisibility(View.VISIBLE);
        }
        else {
            m_textEmail3.setVisibility(View.GONE);
        }
        
        if (iEmail == 0 || !bLoaded) {
            m_layoutEmail.setVisibility(View.GONE);
        }
        else {
        	// Since this field still is multiple lines, we need to set the number of lines  for the label
        	// if there is an email field.
        	m_textLabelEmail.setLines(iEmail);
        	
            m_layoutEmail.setVisibility(View.VISIBLE);
        }
        
        // The linking section shows only when links belong on this tab and at least one linked id
        // exists.
        String sLinkedIDs = null;
        if (showLinkingInDetails()) {
        	sLinkedIDs = getLinkIds();
        }
        
        if (sLinkedIDs == null || sLinkedIDs.length() == 0 || !bLoaded) {
			findViewById(R.id.LinearLayoutLinking).setVisibility(View.GONE);
		}
        else {
			findViewById(R.id.LinearLayoutLinking).setVisibility(View.VISIBLE);
		}
        
        // m_sCategories was cleared before addCategories, so a previous record's categories cannot
        // keep this section visible.
        if (m_sCategories == null || m_sCategories.length() == 0 || !bLoaded) {
			findViewById(R.id.LinearLayoutCategory).setVisibility(View.GONE);
		}
        else {
			findViewById(R.id.LinearLayoutCategory).setVisibility(View.VISIBLE);
		}
		
		// Show the main card only if one of its children is visible
		LinearLayout layoutCardMain = (LinearLayout)findViewById(R.id.linearLayoutCardMain);
		
		// The main card is hidden when none of its children is visible, so no empty card frame is
		// drawn.
		boolean bShowLayout = false;
		for (int i = 0, count = layoutCardMain.getChildCount(); i < count; i++) {
			View v = layoutCardMain.getChildAt(i);
			if (v.getVisibility() == View.VISIBLE) {
				bShowLayout = true;
				break;
			}
		}
		
		if (bShowLayout) {
			layoutCardMain.setVisibility(View.VISIBLE);
		}
		else {
			layoutCardMain.setVisibility(View.GONE);
		}
		
		//Show the password prompt if the contact was private and was not been verified yet.
		if (bPasswordRequired) {
			// Preference 0 asks for the password; any other value, including the default -1 when
			// unset, shows the unlock dialog. onPasswordVerified reloads, while failure or cancel
			// closes the activity.
			long lPrivacyUnlockMode = App.getPrefLong(getContext(), "privacyUnlockMode", -1);
			m_bShowPrivateDialog = true;
			
			if (lPrivacyUnlockMode == 0) {
				showDialog(DIALOG_PASSWORD_VERIFY);
			}
			else {
				showDialog(DIALOG_UNLOCK_PRIVACY);
			}
			// Counts as loaded so callers do not treat the pending prompt as a failure.
			bLoaded = true;
		}
		
		// The attachments section is hidden on failure because it may still hold the previous
		// record's rows.
		if (!bLoaded) {
			findViewById(R.id.LinearLayoutAttachments).setVisibility(View.GONE);
		}
		
        return bLoaded;
    }

    // Reload the information on the screen based on the new information
    protected boolean loadNote() {
    	// Loads only the note and the header for the Notes tab, with the same private-record gate
    	// and prompt as loadDetails.
    	boolean bLoaded = false;
    	boolean bPasswordRequired = false;
    	
        Cursor cursor = null;
        
    	try {
	        // Look for a contact to view
	        if (m_lRecordID > 0 && App.DB != null) {
		        //Query for the contact
		        cursor = App.DB.getContact(m_lRecordID);
	
		        // Same column 128 private check as loadDetails; the note is not filled until the
		        // password is accepted.
		        if (cursor != null) {
					// Check private flag
		        	boolean bFound = cursor.moveToFirst();
		            if (bFound) {
						if  (cursor.getLong(128) == 1) {
							if (!DejaLink.isPrivacyPasswordValid(true)) {
								bPasswordRequired = true;
							}
						}
		            }
		            else {
		            	Log.d(TAG, "loadDetails() failed to find record by id");
		            }
		            
		        	// Populate fields if we found the contact
		            if  (bFound && !bPasswordRequired) {
		            	m_sName = cursor.getString(102);
		            	m_sCompany = cursor.getString(77);
		
						// Column 79 is the full note; unlike the details tab there is no
						// 2,048-character cut, only loadNoteField's 10,000-character staging.
						loadNoteField(cursor.getString(79));
						
		                bLoaded = true;
		            }
		        }
	        }
	    }
	    catch(Exception e) {
        	Log.e(TAG, "loadRecord()", e);
	    }

	    // As in loadDetails, the header reads the open cursor before it is closed.
	    if (bLoaded) {
	    	loadSummary(cursor);
	    }
	    else {
	    	loadSummary(null);
	    }

	    if (cursor != null) {
	    	cursor.close();		
	    }
	    
		// Highlighting runs on the text shown now; for long notes loadNoteField highlights again
		// after the full text is set.
		if (m_bLaunchedFromSearch) {
			Intent intent = getIntent();
			String sSearch = intent.getStringExtra("extraSearchText");
			
			highlightSearch(sSearch, m_textNotes);
		}
		
		//Show the password prompt if the contact was private and was not been verified yet.
		if (bPasswordRequired) {
			long lPrivacyUnlockMode = App.getPrefLong(getContext(), "privacyUnlockMode", -1);
			m_bShowPrivateDialog = true;
			
			if (lPrivacyUnlockMode == 0) {
				showDialog(DIALOG_PASSWORD_VERIFY);
			}
			else {
				showDialog(DIALOG_UNLOCK_PRIVACY);
			}
			// Counts as loaded while the privacy prompt is pending, as in loadDetails.
			bLoaded = true;
		}
	    
        return bLoaded;
    }
    
    // Set the note field, long notes are shown in full after a short delay
	protected void loadNoteField(String sNote) {
		// Returns when no note view has been inflated yet.
		if (m_textNotes == null) {
			return;
		}
		
		// Very long notes are shown in two steps: a 12,000-character note shows its first 10,000
		// characters now and all 12,000 after 200 ms.
		if (sNote != null && sNote.length() > 10000) {
			m_sDelayNote = sNote;
			sNote = sNote.substring(0, 10000);
		}
		
		// The note text is made selectable, which the API 11 and later path uses in place of a
		// context menu.
		setField(m_textNotes, sNote);
		setTextViewSelectable(m_textNotes, true);

		// The scroll view goes back to the top so a new note does not open at the previous offset.
		ScrollView scrollView = getScrollView();
		scrollView.smoothScrollTo(0, 0);
		
		// The "noteLinks" preference, default 7, is passed unchanged to noteLinksToLinkify.
		int nNoteLinks = (int)App.getPrefLong("noteLinks", 7);
		noteLinksToLinkify(m_textNotes, nNoteLinks);
		
		if (m_sDelayNote != null) {
			m_textNotes.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Auto-linking is turned off for notes over 500,000 characters before the full
					// text is set.
					if (m_sDelayNote != null && m_sDelayNote.length() > 500000) {
						m_textNotes.setAutoLinkMask(0);
					}
					
					if (m_sDelayNote != null) {
						setField(m_textNotes, m_sDelayNote);
						
						int nNoteLinks = (int)App.getPrefLong("noteLinks", 7);
						noteLinksToLinkify(m_textNotes, nNoteLinks);
					}
					// Cleared after the run so a later load does not reuse this text.
					m_sDelayNote = null;

					if (m_bLaunchedFromSearch) {
	        			Intent intent = getIntent();
	        			String sSearch = intent.getStringExtra("extraSearchText");
	        			
	        			highlightSearch(sSearch, m_textNotes);
	        		}
				}
			}, 200);
		}
	}
	
    @Override
    /**
     * Return the ListView for this linked, the ID used is not the usual list id, but specific to
     * this instance of linked.
     */
    protected ListView getListView() {
    	// ListViewLinks is part of the activity layout, so it exists on every tab even while
    	// hidden.
    	return (ListView) findViewById(R.id.ListViewLinks);
    }

	//------------------------------------------------------------------
    /**
     * Rebuild the linked record list for the current date range
     */
	protected boolean refreshList() {
    	// Rebuilds the adapter from records linked to this contact in the current window, then
    	// restores or shifts the selection. Returns false when there is no database; an empty
    	// adapter is still set.
    	ArrayList<Record> records;
    	boolean bResult = false;
    	
		if (App.DB != null) {
			records = Record.getRecordList(getContext(), m_lRecordID, m_lStartIntervalDate, m_lEndIntervalDate, false);
		
		    bResult = true;
		}
		else {
			records = new ArrayList<Record>();
		}
		
		// A new adapter is made on each refresh rather than updating the old one.
		ListArrayAdapter adapter = new ListArrayAdapter(getContext(), R.layout.history_row, records);
	      setListAdapter(adapter);
	      adapter.notifyDataSetChanged();

			// If we are not scrolling back restore scroll position from last visit.
			if (!m_bScrollingBack) {
				// Without a scroll-back, the index seen by the last onScroll is restored.
				setSelection(m_iLastScrollIndex); 
			}
			// Maintain scroll position if we are adding new items when scrolling
			else if (records.size() > m_iLastRecordCount) {
				// After rows are prepended the selection moves by the number added: index 0 with
				// 15 records that become 25 selects 10, keeping the same record at the top.
				setSelection((m_iLastScrollIndex + records.size()) - m_iLastRecordCount);
			}

			// Kept for the next comparison here and in onBuildInternalTableCompleted.
			m_iLastRecordCount = records.size();
	      
	      return bResult;
	}
    
    //------------------------------------------------------------------
    private String getAddressLabel(int iLabel) {
    	return getAddressLabel(iLabel, getContext());
    }

    //------------------------------------------------------------------
    public static String getAddressLabel(int iLabel, Context context) {
    	// Label codes 1, 2 and 3 map to home, work and other; any other code returns null.
    	String sLabel = null;
    	switch (iLabel) {
    		case 1: 		sLabel = context.getString(R.string.label_contact_homeaddress); break;
    		case 2: 		sLabel = context.getString(R.string.label_contact_workaddress); break;
    		case 3: 		sLabel = context.getString(R.string.label_contact_otheraddress); break;
    	}
    	
    	return sLabel;
	}
    
    //------------------------------------------------------------------
    private String getUserLabel(int iUserField)
    {
    	// Loaded on first use and kept for the activity's lifetime.
    	if (m_saUserLabels == null) {
    		m_saUserLabels = getUserLabels();
    	}

    	// Only indexes 0 to 8 are valid, matching the nine user rows.
    	if (iUserField < 0 || iUserField >= 9) {
    		return null;
    	}
    	
    	return m_saUserLabels[iUserField];
    }
    
    //------------------------------------------------------------------
    public static String[] getUserLabels() {
    	// Builds the nine labels from the user-field table; slots with no row stay null.
    	String[] sa = new String[9];
    	Cursor cursor = null;
    	
    	if (App.DB != null) {
    		cursor = App.DB.getUserfields();
	    }
	    
	    if (cursor != null) {
		    String sName;
		    int iID;
		    for (boolean b = cursor.moveToFirst(); b; b = cursor.moveToNext()) {
		    	sName = cursor.getString(1);
		    	// Column 2 holds the 1-based slot, so slot 3 goes to index 2; slots outside 1 to 9
		    	// are ignored, and a later row with the same slot overwrites an earlier one.
		    	iID = cursor.getInt(2) - 1;
		    	
		    	if (iID >= 0 && iID < sa.length) {
		    		sa[iID] = sName;	
		    	}
		    }
		    
		    cursor.close();
	    }

	    return sa;
    }
    
	//------------------------------------------------------------------
     private String getIMChatLabel(int iIMChatLabel, String sCustomIMChatLabel)
     {
     	return getIMChatLabel(iIMChatLabel, sCustomIMChatLabel, getContext());
     }
     
     //------------------------------------------------------------------
      public static String getIMChatLabel(int iIMChatLabel, String sCustomIMChatLabel, Context context)
      {
      	String sLabel = null;
      	switch (iIMChatLabel) {
      		case 0:		sLabel = context.getString(R.string.label_contact_aim); break;
      		case 1:		sLabel = context.getString(R.string.label_contact_msn); break;
      		case 2:		sLabel = context.getString(R.string.label_contact_yahoo); break;
      		case 3:		sLabel = context.getString(R.string.label_contact_skype); break;
      		case 4:		sLabel = context.getString(R.string.label_contact_qq); break;
			case 5:		sLabel = context.getString(R.string.label_contact_googletalk); break;
      		case 6:		sLabel = context.getString(R.string.label_contact_icq); break;
      		case 7:		sLabel = context.getString(R.string.label_contact_jabber); break;
      		case 8:		sLabel = context.getString(R.string.label_contact_netmeeting); break;
      		// Codes outside 0 to 8 use the custom label, or the generic "custom" string when that
      		// is null or empty.
      		default:
      			sLabel = sCustomIMChatLabel;
      			if (sLabel == null || sLabel.equals("")) {
      				sLabel = context.getString(R.string.custom);
      			}
      	}
      	
      	return sLabel;
     }
     
	//------------------------------------------------------------------
    private String getPhoneLabel(int iPhoneLabel, String sCustomPhoneLabel)
    {
    	return getPhoneLabel(iPhoneLabel, sCustomPhoneLabel, getContext());
    }

	//------------------------------------------------------------------
    public static String getPhoneLabel(int iPhoneLabel, String sCustomPhoneLabel, Context context)
    {
    	// Codes 1 to 20 have fixed labels except 7, which, like any other code, falls through to
    	// the custom label or "Other".
    	String sLabel = null;
    	switch (iPhoneLabel) {
    		case 1:		 	sLabel = context.getString(R.string.label_contact_home_phone); break;
    		case 2:		 	sLabel = context.getString(R.string.label_contact_mobile_phone); break;
    		case 3:		 	sLabel = context.getString(R.string.label_contact_work_phone); break;
    		case 4:	 		sLabel = context.getString(R.string.label_contact_work_fax); break;
    		case 5:	 		sLabel = context.getString(R.string.label_contact_home_fax); break;
    		case 6:			sLabel = context.getString(R.string.label_contact_pager_phone); break;
    		case 8:	 		sLabel = context.getString(R.string.label_contact_callback_phone); break;
    		case 9:		 	sLabel = context.getString(R.string.label_contact_car_phone); break;
    		case 10:	 	sLabel = context.getString(R.string.label_contact_company_phone); break;
    		case 11:	 	sLabel = context.getString(R.string.label_contact_isdn_phone); break;
    		// Code 12 has two wordings chosen by App.isPlanPlus.
    		case 12:	 	if (App.isPlanPlus(context)) {
								sLabel = context.getString(R.string.general_phone);
							} else {
								sLabel = context.getString(R.string.label_contact_main_phone);
							}
    						break;
    		case 13:	 	sLabel = context.getString(R.string.label_contact_other_fax); break;
    		case 14:	 	sLabel = context.getString(R.string.label_contact_radio_phone); break;
    		case 15:	 	sLabel = context.getString(R.string.label_contact_telex_phone); break;
    		case 16:	 	sLabel = context.getString(R.string.label_contact_ttytdd_phone); break;
    		case 17:    	sLabel = context.getString(R.string.label_contact_work_mobile_phone); break;
    		case 18:	 	sLabel = context.getString(R.string.label_contact_work_pager_phone); break;
			case 19:	 	sLabel = context.getString(R.string.label_contact_assistant_phone); break;
			case 20:		sLabel = context.getString(R.string.label_contact_mms_phone); break;
			
			default:
				sLabel = sCustomPhoneLabel;
				if (sLabel == null || sLabel.equals("")) {
					sLabel = context.getString(R.string.Other);
				}
    	}
    	
    	return sLabel;
    }
    
	//------------------------------------------------------------------
    public static String getUrlLabel(int iUrlType, int iOnWebSite, Context context)
    {
    	// The label depends only on iOnWebSite (1 to 3); iUrlType does not change it, and any
    	// other iOnWebSite returns null.
    	String sLabel = null;
    	if (iOnWebSite == 1) {
    		sLabel = context.getString(R.string.label_contact_url);
    	}
    	else if (iOnWebSite == 2) {
    		sLabel = context.getString(R.string.label_contact_url2);
    	}
    	else if (iOnWebSite == 3) {
    		sLabel = context.getString(R.string.label_contact_url3);
    	}
    	return sLabel;
    }
    
    //------------------------------------------------------------------
    public static String getEmailLabel(int iEmailLabel, int iEmailNumber, Context context)
    {
    	// Email numbers 1 to 3 get their numbered label; other numbers return null.
    	String sLabel = null;
    	
   		switch (iEmailNumber) {
	    	case 1: sLabel = context.getString(R.string.label_contact_email); break;
	    	case 2: sLabel = context.getString(R.string.label_contact_email2); break;
	    	case 3: sLabel = context.getString(R.string.label_contact_email3); break;
	    	default:
	    		context.getString(R.string.label_contact_email);
			}
    	
    	return sLabel;
    }
    
	//------------------------------------------------------------------
    private void addPhoneLink(TextView textViewPhone, int iPhoneLabel, int iPhoneNumber, int iRIdSMS, int iRIdPhone, LinearLayout layoutPhone) {
    	// Label and text are captured as finals now, so the view's text must already be set.
    	final int iLabel = iPhoneLabel;
    	final String sPhone = textViewPhone.getText().toString();
		
		View viewSMS = null;
		View viewPhone = null;
		
		// With a row layout the icons are looked up inside it; otherwise the given resource ids
		// are looked up in the activity.
		if (layoutPhone != null) {
			viewSMS = layoutPhone.findViewById(R.id.ImageViewSMS);
			viewPhone = layoutPhone.findViewById(R.id.ImageViewCall);
		}
		else {
			viewSMS = findViewById(iRIdSMS);
			viewPhone = findViewById(iRIdPhone);
		}

		// Devices without phone support get no icons and no tappable number.
		if (!DejaLink.isPhoneSupported()) {
			if (viewSMS != null) {
				viewSMS.setVisibility(View.GONE);
			}
			if (viewPhone != null) {
				viewPhone.setVisibility(View.GONE);
			}
			return;
		}
		
		// Fax numbers are not clickable
		if (iLabel != 5 && iLabel != 4 && iLabel != 13) {
		    // Labels 4, 5 and 13 are the fax codes in getPhoneLabel, so those numbers get no tap
		    // action; their icons are still wired below.
		    Utility.makeClickableView(textViewPhone, getContext(), m_iThemeID, new View.OnClickListener() {
				// Only this path records the label, which onPhoneOption checks for the
				// push-to-talk case.
				public void onClick(View v) { m_sClickedPhone  = sPhone; m_iClickedPhoneLabel = iLabel; onPhoneOption(PhoneOption.PHONEOPTION_CALL); }
		    });
		}
		
		// If SMS or call button exist, then set the launch call buttons
	    if (viewSMS != null) {
	    	viewSMS.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) { m_sClickedPhone  = sPhone; onPhoneOption(PhoneOption.PHONEOPTION_SMS); }
	    	});
	    }
	    
	    if (viewPhone != null) {
	    	viewPhone.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) { m_sClickedPhone  = sPhone; onPhoneOption(PhoneOption.PHONEOPTION_CALL); }
			});
	    }
    }
    
    //------------------------------------------------------------------
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// Always reports the item as handled after the base class processes it.
    	super.onContextItemSelected(item);
		
    	return true;
    }
    
    //------------------------------------------------------------------
    @Override
    protected Dialog onCreateDialog(int id) {
    	// Base dialogs take precedence; only ids the base does not create are built here.
    	Dialog dialog = super.onCreateDialog(id);
    	
    	if (dialog == null) {
	    	switch(id) {
		    	case DIALOG_CATEGORY_LIST:
		        	dialog = new GenericOptionList(getContext(), null, getDialogTheme());
		        	dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							GenericOptionList listOptions =	(GenericOptionList)dialogInterface;
							// The chosen category is applied only when the dialog was not canceled
							// and returned a CategoryInfo.
							if (listOptions != null && !listOptions.m_bCanceled) { 
			    				ClSqlDatabase.CategoryInfo result = (ClSqlDatabase.CategoryInfo)listOptions.m_oResult;
			    				
			    				if (result != null) {
			    					onChangeCategory(result.m_sName);	
			    				}
							}
						}
					});
		    		break;
	    	}
	    }
	    	
	    return dialog;
    }
    
    //------------------------------------------------------------------
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	
    	switch (id) {
    		case DIALOG_CATEGORY_LIST: {
    			// Runs on every opening; the options are set from the cached list each time.
    			GenericOptionList list = (GenericOptionList)dialog;

    			// Build the cached hashtable and array of categories
            	if (m_cCategoryInfoArray == null && App.DB != null) {
            		m_hashCategoryInfo = App.DB.getCategoryListMap();
            		m_cCategoryInfoArray = ClSqlDatabase.categoryInfoHashToList(m_hashCategoryInfo);
            	}
            	
            	// Build option list
            	ArrayList<ClSqlDatabase.CategoryInfo> cArrayList = m_cCategoryInfoArray;
            	if (cArrayList != null) {
            		list.updateOptions(cArrayList.toArray(new ClSqlDatabase.CategoryInfo[cArrayList.size()]));
    			}
            	
    			break;
    		}
    	}
    }
    
    //------------------------------------------------------------------
    private void onPhoneOption(int iPhoneOption) {
    	// Calling through the "callMethod" 0 path needs CALL_PHONE; when it is not granted, it is
    	// requested and the call is retried from a callback.
    	if (iPhoneOption == PhoneOption.PHONEOPTION_CALL && App.getPrefLong(getContext(), "callMethod") == 0 && !hasPermission(Manifest.permission.CALL_PHONE)) {
        	final int iOption = iPhoneOption;

	    	requestPermission(
	    			Manifest.permission.CALL_PHONE,
	    			new Runnable() {
	    				public void run() {
	    					onPhoneOption(iOption);
	    				}
	    			},
	    			new Runnable() {
	    				// This callback stores callMethod 1 before retrying; with 1 the permission
	    				// test above no longer matches, so the retry goes straight to the call.
	    				public void run() {
							App.setPrefLong(getContext(), "callMethod", 1L);
	    					onPhoneOption(iOption);
	    				}
	    			});
    		return;
    	}
    	
    	// Both branches act on m_sClickedPhone, set by the listener that was tapped.
    	switch (iPhoneOption) {
	    	case PhoneOption.PHONEOPTION_CALL:
	    		// If this is a push to talk number and push to talk is available, launch a private
	    		// call intent, otherwise the phone is treated as a normal phone number.
	    		if (m_iClickedPhoneLabel == 14 && ContactsSync.hasPushToTalk()) {
	    			// Label 14 is the radio code in getPhoneLabel; when push-to-talk is present
	    			// such numbers go to a private-call intent with an explicit component instead
	    			// of a normal call.
	    			Log.d(TAG, "onPhoneOption(PHONEOPTION_CALL)" + m_sClickedPhone + " (PushToTalk)");
    	    		
	    			Intent intentPushToTalk = new Intent("motoroloa.intent.action.CALL_PRIVATE");
	    			intentPushToTalk.setData(Uri.parse("address:" + m_sClickedPhone));
	    			intentPushToTalk.setComponent(new ComponentName("com.android.phone", "com.motorola.dispatch.PttDialogActivity"));
	    			startActivity(intentPushToTalk);
	    		}
	    		else {
		    		Log.d(TAG, "onPhoneOption(PHONEOPTION_CALL)" + m_sClickedPhone);
		    		// Every other number goes through the shared callNumber helper.
		    		DejaLink.callNumber(getContext(), m_sClickedPhone);
	    		}
				break;
			case PhoneOption.PHONEOPTION_SMS:
	    		Log.d(TAG, "onPhoneOption(PHONEOPTION_SMS)" + m_sClickedPhone);
 	    		DejaLink.launchSMS(getContext(), m_sClickedPhone);
				break;
    	}
    }
    
    //------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Base handling first; only results from the editor are acted on here.
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// If we came back from the Edit screen, just rerequery
    	if (requestCode == EDIT_REQUEST) {
            // If we returned an id to switch to, then do so
            if (data != null) {
            	// The editor may return a different id, for example after a copy was made, and the
            	// view then switches to that record.
            	long lId = data.getLongExtra("id", -1);
            	if (lId > 0) {
            		m_lRecordID = lId;
            	}
            }
            
        	// The header is reset before reloading so it shows the edited or switched record.
        	m_bSummaryLoaded = false;
    		loadRecord();
    		
    		// We set intent extra so any activities opening contacts activity, can
    		// perform any necessary actions.
    		m_cResultData.putExtra(INTENTEXTRA_CHANGED, true);
    		// A deletion reported either by the "deleted" extra or by the RESULT_DELETED code
    		// closes the view.
    		if ((data != null && data.getBooleanExtra("deleted", false)) ||
    				resultCode == ContactEditActivity.RESULT_DELETED) {
    			finish();
    		}
    	}
    }
    
    // onDelete()
    @Override
    protected void onDelete() {
    	// The confirmation names the contact by name, then company, then an empty string.
    	String sName = m_sName;
    	
    	if (sName == null || sName.length() == 0) {
    		sName = m_sCompany;
    	}
    	
    	if (sName == null) {
    		sName = "";
    	}
    	
    	// Runs only after the user confirms: it marks the result deleted, reports record type 1
    	// with this id to the base and closes.
    	DejaLink.GenericCallback callback = new DejaLink.GenericCallback() {
			@Override
			public void onComplete(int iReturn) {
				// Set the result to true if we deleted the selected contact
	    		m_cResultData.putExtra(INTENTEXTRA_DELETED, true);
	    		onUserDeletedRecord(1, m_lRecordID);
	    		finish();
			}
		};
		
		App.deleteContactConfirm(getContext(), m_lRecordID, sName, callback);
    }
    
    //------------------------------------------------------------------
    @Override
    public void onEdit() {
    	try {
    		Log.d(TAG, "onEdit()");
	    	
	        Intent intent = new Intent(getContext(), ContactEditActivity.class);
	        intent.setAction(Intent.ACTION_EDIT);
	        Uri uri = Uri.withAppendedPath(ClxContacts.CONTENT_URI, Long.toString(m_lRecordID));
	        intent.setData(uri);
	        // On the Notes tab the editor is asked to focus field 1.
	        if (m_iCurrentMenu == MENU_NOTE) {
	        	intent.putExtra("extraFocusField", 1);
	        }
	        startActivityForResult(intent, EDIT_REQUEST);
    	}
        catch(Exception e) {
        	Log.e(TAG, "onEdit()", e);
        }
    }
    
    @Override
    protected boolean onView(int iPosition, long lID) {
    	// Record-specific launching happens only when the base accepted the click.
    	boolean bResult = super.onView(iPosition, lID);

    	if (bResult) {
        	Record record = (Record)getListAdapter().getItem(iPosition);
    		Intent intent = null;
        	if (record != null) {
        		m_iTabletRecordType = record.getType();
	        	// Record types map to their view activities: 1 contact, 2 event, 3 task, 4 memo, 6
	        	// expense, 7 history; any other type opens nothing.
	        	switch(m_iTabletRecordType) {
	        		case 1:
	        			intent = new Intent(getContext(), ContactViewActivity.class);
				    	intent.setData(Uri.withAppendedPath(ClxContacts.CONTENT_URI, Long.toString(record.m_lID)));
	        			break;
		        	case 2:
		        		intent = new Intent(getContext(), EventViewActivity.class);
				    	intent.setData(Uri.withAppendedPath(Events.CONTENT_URI, Long.toString(record.m_lID)));
		        		break;
		        	case 3:
		        		intent = new Intent(getContext(), TaskViewActivity.class);
				    	intent.setData(Uri.withAppendedPath(Tasks.CONTENT_URI, Long.toString(record.m_lID)));
		        		break;
		        	case 4:
						intent = new Intent(getContext(), MemoViewActivity.class);
						intent.setData(Uri.withAppendedPath(Memos.CONTENT_URI, Long.toString(record.m_lID)));
						break;
		        	case 6:
		        		intent = new Intent(getContext(), ExpenseViewActivity.class);
						intent.setData(Uri.withAppendedPath(Expenses.CONTENT_URI, Long.toString(record.m_lID)));
		        		break;
		        	case 7:
		        		intent = new Intent(getContext(), HistoryViewActivity.class);
						intent.setData(Uri.withAppendedPath(History.CONTENT_URI, Long.toString(record.m_lID)));
		        		break;
	        	}
        	}
    		
	        // The request code is fixed; onActivityResult here reacts only to EDIT_REQUEST, so
	        // returning from these views does not reload.
	        if (intent != null) {
		        intent.setAction(Intent.ACTION_VIEW);
		        
		        // Open the linked record for viewing
		        startActivityForResult(intent, 588200);
	        }
    	}

        return bResult;
    }
    
    //------------------------------------------------------------------
    @Override
    public boolean onMenuItem(int iItemID) {
    	// The base result is kept for items not listed; the items that set bResult to true mark
    	// themselves handled.
    	boolean bResult = super.onMenuItem(iItemID);
    	
    	switch (iItemID) {
    		// Options Menu for activity
			case R.id.item_menu_create_contact_copy:
				onCreateContactCopy();
				break;
        	case R.id.item_menu_categories:
        		showDialog(DIALOG_CATEGORY_LIST);
    			bResult = true;
    			break;
        	case R.id.item_menu_send_sms:
        		onSendSMSToContact(m_lRecordID);
        		break;
        	case R.id.item_menu_send_email:
        		onSendEmailToContact(m_lRecordID);
        		break;
        	case R.id.item_menu_send_contact:
        		sendVCard(m_lRecordID);
        		bResult = true;
        		break;
        	case R.id.item_menu_add_event: {
        		// New linked records are titled with the name, or the company when the name is
        		// empty.
        		String sTitle = m_sName != null && m_sName.length() != 0 ? m_sName : m_sCompany;
        		addLinkedEvent(m_lRecordID, sTitle);
        		bResult = true;
        		break;
        	}
        	case R.id.item_menu_add_task: {
        		String sTitle = m_sName != null && m_sName.length() != 0 ? m_sName : m_sCompany;
        		addLinkedTask(m_lRecordID, sTitle);
        		bResult = true;
        		break;
        	}
        	case R.id.item_menu_add_journal: {
        		String sTitle = m_sName != null && m_sName.length() != 0 ? m_sName : m_sCompany;
        		addLinkedJournal(m_lRecordID, sTitle);
        		bResult = true;
        		break;
        	}
        	case R.id.item_menu_add_memo: {
        		String sTitle = m_sName != null && m_sName.length() != 0 ? m_sName : m_sCompany;
        		addLinkedMemo(m_lRecordID, sTitle);
        		bResult = true;
        		break;
        	}
    	}

    	return bResult;
    }
    
    // onChangeCategory()
    protected void onChangeCategory(String sCategory) {
        // Writes the category to the "clxcategory" column; the update and reload happen only when
        // the database is open.
        ContentValues cv = new ContentValues();
        cv.put("clxcategory", sCategory);
        if (App.DB != null) {
	        App.DB.updateContact(m_lRecordID, cv);
	        loadRecord();
	        onUserChangedRecord(1, m_lRecordID);
        }

        // The caller is told of a change even when no database was available.
        m_cResultData.putExtra(INTENTEXTRA_CHANGED, true);
    }
    
    //------------------------------------------------------------------
    // Send the result data and then finish
    @Override
    public void finish() {
		// Every close path passes through here, so the result data gathered during the session is
		// always returned.
		setResult(m_iResultCode, m_cResultData);
    	
    	super.finish();
    }
    
    //------------------------------------------------------------------
    protected void setUserField(int iField, String sField) {
    	// Sets one user row: its label from the user-field table and its value, then turns the
    	// value into an email link or a phone row depending on its content.
    	final TextView textUser = m_textUser[iField];
    	final LinearLayout layoutUser = m_layoutUser[iField];

    	boolean bIsEmail = false;
    	boolean bIsPhone = false;
    	
    	// Labels are read through getUserLabel, which loads the table once.
    	TextView textLabel = (TextView) layoutUser.findViewById(R.id.TextViewLabel);
    	setLabel(textLabel,getUserLabel(iField));
    	
    	// Check if the user value is an email address or phone number
		if (sField != null && sField.length() > 0) {
			// The trimmed value is the one tested and shown.
			sField = sField.trim();
			
			// Treat as an email if it has an @ after the first character and no spaces
			if (sField.indexOf("@") > 0 && sField.indexOf(" ") < 0) {
				bIsEmail = true;
			}
			
			if (isPhone(sField)) {
				bIsPhone = true;
			}
		}
		
    	// Create a link if it is an email
		if (bIsEmail == true) {
			// Email values wrap their content width; other values fill the row and have
			// auto-linking turned off.
			addEmailLink(textUser);
			
			// Size the view to shrink to layout if size is short
			textUser.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		else {
			textUser.setAutoLinkMask(0);
			
			textUser.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		}
		
    	if (textUser != null) {
    		textUser.setText(sField);
    	}
    	
    	// Activate the phone icons if it is detected to be a phone number
		if (bIsPhone == true) {
			// Detected phone numbers are wired as label 3, a non-fax code, so the text itself is
			// tappable; values of 18 characters or fewer are shrunk to one line.
			addPhoneLink(textUser, 3, 0, 0, 0, layoutUser);
			layoutUser.findViewById(R.id.ImageViewCall).setVisibility(View.VISIBLE);
			layoutUser.findViewById(R.id.ImageViewSMS).setVisibility(View.VISIBLE);
			
			// Shrink to one line for short numbers
			if (textUser != null && textUser.length() <= 18) {
				((CardTextView) layoutUser.findViewById(R.id.TextViewValue)).shrinkToOneLine(true);

				LinearLayout linearLayoutParent = (LinearLayout) layoutUser.getChildAt(0);
				linearLayoutParent.setGravity(Gravity.CENTER_VERTICAL);
			}
		}
		else {
			// Values that are neither phone nor email lose any tap action left from a previous
			// record; emails keep the link set above.
			if (!bIsEmail) {
				textUser.setOnClickListener(null);
			}
        	layoutUser.findViewById(R.id.ImageViewCall).setVisibility(View.GONE);
        	layoutUser.findViewById(R.id.ImageViewSMS).setVisibility(View.GONE);
		}
    }
    
    //------------------------------------------------------------------
    // Inflate the phone row layout into the given layout, optionally hiding the call and SMS icons
    protected LinearLayout initializePhoneLayout(LinearLayout layout, boolean bShowPhoneActionIcons) {
    	// Replaces the container's children with a fresh phone row and styles it; a null layout is
    	// returned unchanged.
    	if (layout != null) {
    		// Earlier children are removed so repeated tab switches do not add duplicate rows.
    		layout.removeAllViews();
    		
    		View.inflate(getContext(), R.layout.contact_view_phone, layout);
	
			changeAppearance(
				layout,
				new int[] { R.id.LinearLayoutTitle,	R.id.LinearLayoutMenuBar });
			
			updateAllFonts(layout);
			
			if (!bShowPhoneActionIcons) {
		    	layout.findViewById(R.id.ImageViewCall).setVisibility(View.GONE);
		    	layout.findViewById(R.id.ImageViewSMS).setVisibility(View.GONE);
			}
    	}
    	
    	return layout;
    }
    
    //------------------------------------------------------------------
    @Override
    protected void onPasswordVerified() {
    	// A successful password check reloads so the private fields are shown.
    	super.onPasswordVerified();
    	
		loadRecord();
    }
    
    //------------------------------------------------------------------
    @Override
    protected void onPasswordFailed(String sPassword) {
    	// A failed or canceled password check closes the view without showing the record.
    	super.onPasswordFailed(sPassword);
    	
		finish();
    }
    
    //------------------------------------------------------------------
    @Override
    protected void onPasswordCanceled() {
    	super.onPasswordCanceled();
    	
		finish();
    }
    
    //------------------------------------------------------------------
    @Override
    public void onOptions() {
    	// The options action opens the context menu anchored on the root layout.
    	super.onOptions();
    	
    	// Open the options menu by using long tap emulation
    	openContextMenu(findViewById(R.id.LinearLayoutRoot));
    }
    
    //------------------------------------------------------------------
    protected void addEmailLink(TextView textViewEmail) {
    	final TextView textView = textViewEmail;
    	
	    // The address is read from the view when tapped, so it follows any later text change.
	    Utility.makeClickableView(textView, getContext(), m_iThemeID, new View.OnClickListener() {
	        public void onClick(View view) { onEmail(textView.getText().toString()); }
	    });
    }
    
    //------------------------------------------------------------------
    protected void onEmail(String sEmail) {
    	// Collects the first non-empty email (columns 9, then 10, then 11) of each linked contact;
    	// if any are found, the user is asked whether to include them.
    	String sLinkedContactIds = getLinkIds();
    	ArrayList<String> cas = null;
    	
    	Log.d(TAG, "onEmail(" + sEmail + ")");
    	
    	// Collect the emails of the linked contacts
    	if (sLinkedContactIds != null && sLinkedContactIds.length() > 0) {
	        // Linked ids are separated by ";", so "12;;40" gives contacts 12 and 40 with the empty
	        // segment skipped; each non-empty segment must parse as a long.
	        String[] sa = sLinkedContactIds.split(";");
	        
	        cas = new ArrayList<String>();
	        Cursor cursor;
	        for (String s : sa) {
	            if (s.length() > 0) {
	            	cursor = App.DB.getContact(Long.parseLong(s));
	            	if (cursor != null) {
	            		if (cursor.moveToFirst()) {
	            			String sLinkedEmail =  cursor.getString(9);
	            			if (sLinkedEmail == null || sLinkedEmail.length() == 0) {
	            				sLinkedEmail = cursor.getString(10);
	            			}
	            			if (sLinkedEmail == null || sLinkedEmail.length() == 0) {
	            				sLinkedEmail = cursor.getString(11);
	            			}
	            			
	            			if (sLinkedEmail != null && sLinkedEmail.length() > 0) {
	            				cas.add(sLinkedEmail);
	            			}
	            		}
	            		cursor.close();
		        	}
	        	}
	        }
    	}

    	if (cas != null && cas.size() > 0) {
    		// The clicked address is placed first, so both answers include it.
    		cas.add(0, sEmail);
    		final String[] saEmails = cas.toArray(new String[cas.size()]);
    		final String sEmailToUDPATE = sEmail;
    		
        	AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        	builder.setTitle(R.string.app_name);
        	builder.setMessage(R.string.email_all_linked_contacts);
        	builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() { 
	                 public void onClick(DialogInterface dialog, int whichButton) {
	                	 launchEmail(saEmails);
	                }
        	});
        	builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
	                 public void onClick(DialogInterface dialog, int whichButton) {
	                	 // Email only this contact
	                	 launchEmail(new String[] {sEmailToUDPATE});
	                }
        	});
        	builder.show();
    	}
    	else {
   	   		// With no linked addresses the single address is used without asking.
   	   		launchEmail(new String[] {sEmail});	    		
    	}
    }

    //------------------------------------------------------------------
    protected void launchEmail(String[] saEmails) {
    	// Any failure to start the email activity is logged.
    	try {
	    	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	    	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, saEmails);
	    	emailIntent.setType("text/csv");
	    	startActivity(emailIntent);
    	}
        catch(Exception e) {
        	Log.e(TAG, "launchEmail()", e);
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    // List adapter for the linked records
    ////////////////////////////////////////////////////////////////////////////////
    public class ListArrayAdapter extends BaseListActivity.BaseArrayAdapter<Record> {
	    /**
	     * Row adapter for linked records with date section headers, masking of private records and
	     * an event time line.
	     */
	    public ListArrayAdapter(Context context, int textViewResourceId, List<Record> objects) {
	    	super(context, textViewResourceId, objects);

	    	// Display size comes from the setting stored for ContactViewActivity, default 0.
	    	int iDisplaySize = DejaLink.loadDisplaySize(ContactViewActivity.class, 0);
			updateStyle(iDisplaySize);
	    }
	    
	    /**
	     * Returns the formatted date header for a row, or null when an earlier position already
	     * owns that date.
	     */
	    public String getSectionHeader(int iPosition, Record item) {
    		String sDate = ClxSimpleDateFormat.getLongDateFormatWithDayOfWeek(m_context).format(item.lTimestamp);

    		// m_hashHeaders remembers the first position that asked for each date string; that
    		// position keeps the header even when getView runs again for it.
    		Integer iIndex = m_hashHeaders.get(sDate);
    		
    		// Place the section header when the position in the headers hash map is equal to the current item
    		if (iIndex == null) {
    			m_hashHeaders.put(sDate, iPosition);
    		}
    		else if (iIndex != iPosition) {
    			sDate = null;
    		}
    		
    		return sDate;
    	}

	    @Override
	    public View getView(int iPosition, View convertView, ViewGroup parent) {
	    	// A new row is inflated on every call; convertView is not reused.
	    	Record item = this.getItem(iPosition);
	    	View row = null;
	    	
    		int iHeaderBackground = getContext().getResources().getColor(R.color.groupby_header);

	    	// Private records are masked only when the base's m_bMaskPrivate is set.
	    	boolean bRecordMasked = item.bPrivate && m_bMaskPrivate;
	    	
   			row = View.inflate(m_context, R.layout.linked_record_row, null);
			
			// Set all the text to the correct style ID
			TextView textSectionHeader = (TextView)row.findViewById(R.id.section_header);
	    	
        	String sHeader = getSectionHeader(iPosition, item);
	    	if (sHeader != null) {
	    		textSectionHeader.setVisibility(View.VISIBLE);
	    		textSectionHeader.setText(sHeader);
	    		textSectionHeader.setBackgroundColor(iHeaderBackground);
	    		textSectionHeader.setTextColor(Color.BLACK);

	    		row.findViewById(R.id.LinearLayoutHeaderMain).setVisibility(View.VISIBLE);
	    		row.findViewById(R.id.LinearLayoutHeaderMain).setBackgroundColor(iHeaderBackground);
	    	}
	    	else {
	    		textSectionHeader.setVisibility(View.GONE);
	    		row.findViewById(R.id.LinearLayoutHeaderMain).setVisibility(View.GONE);
	    	}
    		textSectionHeader.setTextAppearance(m_context, m_iStyle);

	    	String sText1 = item.sName;
	    	String sText2Masked = "";
	    	// Only events (type 2) get the time range on the second line.
	    	if (item.getType() == 2) {
	    		Record.Event eventRecord = (Record.Event)item;
		    	sText2Masked = getEventTime(eventRecord.lStartTime, eventRecord.lEndTime, eventRecord.bAllday);
	    	}
	     	// Masked text becomes asterisks only when there was text, so empty lines stay empty.
	     	if (bRecordMasked) {
	    		if (sText1.length() > 0) {
	    			sText1 = "*****";
	    		}
	    		if (sText2Masked.length() > 0) {
	    			sText2Masked = "*****";
	    		}
	     	}

			TextView textView = (TextView)row.findViewById(R.id.TextViewTop);
			textView.setText(sText1);
			textView.setTextAppearance(m_context, m_iStyle);
			
			textView = (TextView)row.findViewById(R.id.TextViewBottom);
			textView.setText(sText2Masked);
			textView.setTextAppearance(m_context, m_iStyleSmall);
			
			ImageView imageViewIcon = (ImageView)row.findViewById(R.id.ImageViewIcon);
			Drawable drawableIcon = getResources().getDrawable(item.getIcon(getContext()));
			imageViewIcon.setImageDrawable(drawableIcon);
			
			BaseActivity.updateAllFonts((LinearLayout) row);
			
			return row;
	    }
	    
	    /**
	     * Builds the second-line time text of an event from its start, end and all-day flag.
	     */
	    private String getEventTime(long lStartTime, long lEndTime, boolean bAllday) {
	    	String sStart = "";
	    	String sDateStart = null;
	    	String sEnd = "";
	    	String sDateEnd = null;
	    	
	    	// Two medium date formats: one in GMT for all-day dates and one in local time for
	    	// timed events.
	    	ClxSimpleDateFormat cLongDateFormat = ClxSimpleDateFormat.getMediumDateFormat(m_context);
	    	// All-day dates are stored in UTC
	    	cLongDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	    	ClxSimpleDateFormat cDateFormat = ClxSimpleDateFormat.getMediumDateFormat(m_context);
	    	ClxSimpleDateFormat cTimeFormat = ClxSimpleDateFormat.getTimeFormat(m_context);

	    	boolean bSameDay = EventViewInfo.isOnSameDay(lStartTime, lEndTime);
			// A start of 0 or less counts as absent.
			if (lStartTime > 0) {
				Date dateStart = new Date(lStartTime);
				// Timed events on one day show only times, all-day events on one day show the "all
				// day" string, and events over several days show dates.
				if (!bSameDay || bAllday) {
					if (bAllday) {
						if (bSameDay) {
							sDateStart = m_context.getString(R.string.all_day);
						}
						else {
							sDateStart = cLongDateFormat.format(lStartTime);
						}
					}
					else {
						sDateStart = cDateFormat.format(dateStart);
					}
				}
				else {
					sDateStart = "";
				}
	    	
				// Timed events add the time after the date, separated by ", " when a date is
				// shown.
				if (!bAllday) {
					if (sDateStart.length() > 0) {
						sDateStart = sDateStart + ", ";
					}
					sStart = sDateStart + cTimeFormat.format(dateStart);
				}
				else {
					sStart = sDateStart;
				}
			}
	    	
			if (lEndTime > 0) {
				Date dateEnd = new Date(lEndTime);
		    	if (!bSameDay || bAllday) {
					if (bAllday) {
						sDateEnd = cLongDateFormat.format(lEndTime);
					}
					else {
						sDateEnd = cDateFormat.format(dateEnd);
					}
		    	}
		    	else {
		    		sDateEnd = "";
		    	}
		    	
				if (!bAllday) {
					if (sDateEnd.length() > 0) {
						sDateEnd = sDateEnd + ", ";
					}
					sEnd = sDateEnd + cTimeFormat.format(dateEnd);
				}
				else {
					sEnd = sDateEnd;
				}
			}
			
			// Results: timed same-day gives "start time - end time"; all-day same-day gives only
			// the "all day" string; all-day over several days gives "start date - end date"; with
			// no start the end text alone is returned.
			if (lStartTime > 0 && lEndTime > 0) {
				// For all day events on the same day, only show the start date
				if (!bAllday || !bSameDay) {
					sStart = sStart + " - " + sEnd;
				}
			}
			else if (lStartTime <= 0) {
				sStart = sEnd;
			}
			
			return sStart;
	    }
    }
    
    //------------------------------------------------------------------
	protected void startBuildInternalTableDelayed(long lStartRange, long lEndRange, int iMinimumRecords, long lTimeIncrement) {
		// Overload for builds with no included ids and no contact filter.
		startBuildInternalTableDelayed(lStartRange, lEndRange, iMinimumRecords, lTimeIncrement, null, 0);
	}
 	  
 	/**
 	 * Posts a build 500 ms later unless one is already pending; the flag is cleared in
 	 * onBuildInternalTableCompleted, so requests made in between are dropped rather than queued.
 	 */
 	protected void startBuildInternalTableDelayed(long lStartRange, long lEndRange, int iMinimumRecords, long lTimeIncrement, Object cIncludedIds, long lContactID) {
    	// Verify that it is ok to start a new thread
    	if (!m_bInitializingInternalTable) {
    		m_bInitializingInternalTable = true;
    		// The parameters are used inside the Runnable, so they must stay effectively final;
    		// the build starts on m_handler.
    		m_handler.postDelayed(new Runnable() { public void run() { startBuildInternalTable(lStartRange, lEndRange, iMinimumRecords, lTimeIncrement, cIncludedIds, lContactID); } }, 500L);
    	}
	}

 	@Override
    /**
     * Called when the build internal thread has completed building records.
     */
 protected void onBuildInternalTableCompleted(int iTotalCount, Object cIncludedIds) {
     // Base handling first; it provides m_lBuildStartRange and m_lBuildEndRange used below.
     super.onBuildInternalTableCompleted(iTotalCount, cIncludedIds);
     
     // Keep track of the date range of our internal table
     if (m_lBuildEndRange != 0 && m_lBuildEndRange > m_lEndIntervalDate) {
     	// The window only grows: a build range beyond the current bounds replaces them, and 0
     	// means no range.
     	m_lEndIntervalDate = m_lBuildEndRange;
     }
     if (m_lBuildStartRange != 0 && m_lBuildStartRange < m_lStartIntervalDate) {
     	m_lStartIntervalDate = m_lBuildStartRange;
     }
     
     Log.d(TAG, "onBuildInternalTableCompleted() " +
    		 "m_lStartIntervalDate = " + m_lStartIntervalDate +
    		 ", m_lEndIntervalDate = " + m_lEndIntervalDate +
    		 ", iCount = " + iTotalCount +
    		 ", m_iLastRecordCount = " + m_iLastRecordCount);

     
     // Force a list refresh or if the internal table has a different count than the list, force the refresh
     int iLastRecordCount = m_iLastRecordCount;
     // The list is refreshed when its count differs from the build total or from the record count,
     // or when there is no cursor.
     if (iLastRecordCount != getRecordCount() || iLastRecordCount != iTotalCount || getCursor() == null) {
    	 refreshList();
     }
     
     // Skip further scroll retrieval if we did not get any new records on the last pass
     if (iLastRecordCount == m_iLastRecordCount) {
    	 // If the refresh left the count unchanged, the pass added nothing and further scroll
    	 // fetching stops.
    	 m_bSkipScrollRetrieval = true;
     }
     
     // If we are scrolling back due to the user scrolling back, scroll back
	 if (m_bScrollingBack) {
    	Log.d(TAG, "onBuildInternalTableCompleted() - Scrolling back to index " + m_iLastRecordCount);
    	
     	m_bScrollingBack = false;
     	// After a scroll-back, the selection moves past the rows now above the old first row.
     	int newSelection = getRecordCount() - m_iLastRecordCount;
     	
     	if (newSelection > 0) {
     		setSelection(newSelection);
     	}
     }

     // Cleared before the growth check so the follow-up request below is not rejected as a
     // duplicate.
     m_bInitializingInternalTable = false;
     
     // If the internal table does not contain enough rows, increase build range
     iLastRecordCount = m_iLastRecordCount;
     // With fewer than 20 records and a window under 365 days, both ends move out by 186 days and
     // a new build starts; from the initial 62-day window one step gives 62 + 372 = 434 days, past
     // the limit.
     if (iLastRecordCount < MINIMUM_RECORD_INCREMENT * 2 && (m_lEndIntervalDate - m_lStartIntervalDate) < 1000l * 60 * 60 * 24 * 365) {
    	m_lStartIntervalDate = m_lStartIntervalDate - INTERVAL_MILLISECONDS_LARGER;
    	m_lEndIntervalDate = m_lEndIntervalDate + INTERVAL_MILLISECONDS_LARGER;
     	startBuildInternalTableDelayed(
 			m_lStartIntervalDate,
			m_lEndIntervalDate,
			iLastRecordCount,
			INTERVAL_MILLISECONDS_LARGER,
			0,
			m_lRecordID);
     }
 }
	    
    //------------------------------------------------------------------
	// Scroll to the current date
	private void scrollToToday() {
		// Get the system date
		Calendar calendar = Calendar.getInstance();
		// Midnight today in local time, so all of today's records count as at or after the target.
		calendar.set(Calendar.HOUR_OF_DAY,	0);	// Ignore the current time since we only care about the day
		calendar.set(Calendar.MINUTE,		0);
		calendar.set(Calendar.SECOND,		0);
		calendar.set(Calendar.MILLISECOND,	0);
		
		scrollToDate(calendar.getTimeInMillis());
	}

    //------------------------------------------------------------------
	// Scroll to the given date/time
	private void scrollToDate(long lDate) {
		// Selects the last record before the given day, or the record at its exact midnight.
		try {
			Calendar calendar = Calendar.getInstance(); 

			if (getListAdapter() != null) {
				ListArrayAdapter listAdapter = (ListArrayAdapter) this.getListAdapter();
				int iSelection = 0;
			
				// Set the time to midnight in the current timezone
				calendar.setTimeInMillis(lDate);
				// The target is moved to local midnight of its day.
				calendar.set(Calendar.HOUR_OF_DAY,	0);	// Ignore the current time since we only care about the day
				calendar.set(Calendar.MINUTE,		0);
				calendar.set(Calendar.SECOND,		0);
				calendar.set(Calendar.MILLISECOND,	0);
				lDate = calendar.getTimeInMillis();
				
		    	Record record;
		    	
		    	// Scan through the adapted until we reach a timestamp which is equal or larger than
		    	// the current date and time.
		    	for (; iSelection < listAdapter.getCount(); iSelection++) {
		    		// Timestamps are taken as ascending; the scan stops at the first one at or
		    		// after midnight.
		    		record = listAdapter.getItem(iSelection);
			    	
			    	if (record.lTimestamp >= lDate) {
						// If the timestamp was larger than what we are searching for, then we need
						// to go back one to the entry before the one we were looking for.
			    		if (record.lTimestamp > lDate) {
			    			// Stepping back one lands on the record before the target day: records
			    			// for yesterday, today at 09:00 and tomorrow select index 0.
			    			iSelection--;
			    		}
			    		
			    		break;
			    	}
			    }
		    	
				// A first record already after the target gives -1, which is raised to 0.
				if (iSelection < 0) {
					iSelection = 0;	
				}
				
				
				// Scroll to the last requested item
				setSelection(iSelection);
				final int iScrollIndex = iSelection;  
				
				// The same selection is set again 100 ms later through m_handler.
				m_handler.postDelayed(new Runnable() { @Override public void run() { setSelection(iScrollIndex); } }, 100);
			}
		}
		catch (Exception e) {
			Log.e(TAG, "scrollToDate(" + lDate + ")");
		}
	}

    /**
     * Format the date followed by the number of years since it.
     */
	protected String dateToYearString(Calendar dateToCheck, boolean bAnniversary) {
		// Uses this activity's context.
		return dateToYearString(dateToCheck, bAnniversary, getContext());
	}
	
	/**
	 * Compares against the current time.
	 */
	public static String dateToYearString(Calendar dateToCheck, boolean bAnniversary, Context context) {
		return dateToYearString(dateToCheck, Calendar.getInstance(), bAnniversary, context, true);
	}

	/**
	 * Returns the formatted date followed by a year count in parentheses, or the count alone when
	 * bIncludeActualAge is false. The calendartoday argument is changed in place.
	 */
	public static String dateToYearString(Calendar dateToCheck, Calendar calendartoday, boolean bAnniversary, Context context, boolean bIncludeActualAge) {
		String	sResult = null;
		Calendar today = Calendar.getInstance();
		
		// Format object to set selection as date to display
		ClxSimpleDateFormat cSimpleDateFormat = ClxSimpleDateFormat.getDateFormat(context);

		// Set both dates to midnight in UTC
		calendartoday.setTimeInMillis(Utility.verifyUntimedDateInUTC(calendartoday.getTimeInMillis()));
		// The local named today receives dateToCheck at UTC midnight, while calendartoday becomes
		// the comparison date.
		today.setTimeInMillis(Utility.verifyUntimedDateInUTC(dateToCheck.getTimeInMillis()));
		
		//Add 6 months to the date we're comparing today to to avoid birthdays less than six months away
		//being reported as the previous year.
		calendartoday.add(Calendar.DATE, 365 / 2);
		
		// Calculate days and years between today and the date
		double	dDays = Utility.calculateDayDifference(calendartoday, today);	
		// The comparison date is 182 days ahead (365 / 2 in integer math); the day count is
		// divided by 365.25 and cut to an int, so 3,652 days gives 9.998 and thus 9 years.
		int iYears = (int)(dDays / 365.25);

		// Add text describing the difference
		if (iYears <= 0) {
			// Counts of 0 or less use the future-anniversary text or the zero-year text; 1 and
			// larger counts use their own strings.
			if (bAnniversary) {
				sResult = context.getString(R.string.anniversary_in_future);
			}
			else {
				sResult = context.getString(R.string.time_year_0);
			}
		}
		else if (iYears == 1) {
			sResult = context.getString(R.string.time_year_1);
		}
		else {
			sResult = Utility.getString(context.getString(R.string.time_year_x), Integer.toString(iYears));
		}
		

		// The date uses the app's date format.
		if (bIncludeActualAge) {
			sResult = cSimpleDateFormat.format(dateToCheck) + " (" + sResult + ")";
		}
		
		
		return sResult;
	}

	// Overloaded method for setting up the next previous cursor taking into account search results
	@Override
	protected boolean setupNextPreviousCursor()
	{
		// Builds m_cCursorListIds for next and previous navigation when the base did not: from the
		// search results when launched from search, otherwise from the contact list's last query
		// and position.
		boolean bLaunched = super.setupNextPreviousCursor();
		
		Cursor cursor = null;
		ArrayList<Uri> listUri = new ArrayList<Uri>();
		
	    // Checked after the base call; without a database there is no navigation.
	    if (App.DB == null) {
	        return false;
	    }
	    
	    try {
		    // Build the id cursor from the search results or the last list query
		    if (!bLaunched && m_cCursorListIds == null) {
			    if (m_bLaunchedFromSearch) {
			    	// The search is run again with only the id and private columns.
			    	int iSearchSelector = App.DB.getSearchSelection();
	   				Intent cIntent = getIntent();
			        String sSearch = cIntent.getStringExtra("extraSearchText");
			        String[] saCategoryFilters = cIntent.getStringArrayExtra("extraCategoryFilters");
		    	
			        String[] sFields = { "_id", "private" };
			        ClSqlDatabase.QueryInfo cQueryInfo = App.DB.getContactSearchQuery(sFields, sSearch, iSearchSelector, getLanguage(), saCategoryFilters);
			        
			        if (cQueryInfo != null) {
					    //Query for the contact
					    String[] m_sFields = cQueryInfo.m_sFields;
					    String m_sSelection = cQueryInfo.m_sSelection;
					    String[] m_sSelectionArgs = cQueryInfo.m_sSelectionArgs;
					    String m_sSortOrder = cQueryInfo.m_sSortOrder;
				        
					    // Query for all the contacts in the search results
				        m_cCursorListIds = App.DB.getContacts(m_sFields, m_sSelection, m_sSelectionArgs, m_sSortOrder);
				        if (m_cCursorListIds != null) {
				        	m_iIdPosition = 0;
				        	// The position is found by walking to the current id; if the id is not
				        	// in the results, the position ends at the row count.
				        	for (boolean b = m_cCursorListIds.moveToFirst(); b && m_cCursorListIds.getLong(0) != m_lRecordID; b = m_cCursorListIds.moveToNext()) {
				        		m_iIdPosition++;
				        	}
				        	bLaunched = true;
			        	}
			        }
			    }
		    	else if (ContactsListActivity.m_cLastQueryInfo != null && ContactsListActivity.m_iCursorPosition >= 0 && App.DB != null) {
			        // Query for all the contacts in the last list query
			        cursor = App.DB.getContacts(
						new String[] { "_id", "private" },
				        ContactsListActivity.m_cLastQueryInfo.m_sSelection,
				        ContactsListActivity.m_cLastQueryInfo.m_sSelectionArgs,
				        ContactsListActivity.m_cLastQueryInfo.m_sSortOrder,
				        null, null, ContactsListActivity.m_cLastQueryInfo.m_bJoinCategory);
				        
			        if (cursor != null) {
			        	m_cCursorListIds = cursor;
			        	// The list's last cursor position is taken as the current record's
			        	// position.
			        	m_iIdPosition = ContactsListActivity.m_iCursorPosition;
			        	m_cCursorListIds.moveToPosition(m_iIdPosition);
			        	bLaunched = true;
			        }
			    }
		    }
	    }
		catch(Exception e) {
	    	Log.e(TAG, "setupNextPreviousCursor()", e);
	    	bLaunched = false;
	    }

        return bLaunched;
	}
	  
	//------------------------------------------------------------------
    @Override
    protected void onCreateShortcut(int iShortcutOption) {
	    // Setup shortcut intent extras to open specific contact info from the shortcut.
		Bundle cMetaData = new Bundle();
		// Creates a home-screen shortcut: view (1), new contact (2), edit (3) or a call to phone
		// slot 1 to 10 (options 100 to 109).
		String sClass = null;
		String sAction = null;
		String sPhone = null;
		long lID = 0;
		int iPhoneIndex = 0;

		// Configure shortcut based on the option specified
		switch (iShortcutOption) {
			case 1:
			    sClass = ContactViewActivity.class.getName();
			    sAction = Intent.ACTION_VIEW;
			    lID = m_lRecordID;
			    break;
			case 2:
			    sClass = ContactEditActivity.class.getName();
			    sAction = Intent.ACTION_INSERT;
				break;
			case 3:
			    sClass = ContactEditActivity.class.getName();
			    sAction = Intent.ACTION_EDIT;
			    lID = m_lRecordID;
				break;
			// Each call option stores its 1-based slot, which onCreate later reads as
			// EXTRA_PHONE_INDEX.
			case SHORTCUT_OPTION_CALL_1:
			    sClass = ContactViewActivity.class.getName();
			    sAction = Intent.ACTION_CALL;
			    iPhoneIndex = 1;
			    lID = m_lRecordID;
				break;
			case SHORTCUT_OPTION_CALL_2:
			    sClass = ContactViewActivity.class.getName();
			    sAction = Intent.ACTION_CALL;
			    iPhoneIndex = 2;
			    lID = m_lRecordID;
				break;
			case SHORTCUT_OPTION_CALL_3:
			    sClass = ContactViewActivity.class.getName();
			    sAction = Intent.ACTION_CALL;
			    iPhoneIndex = 3;
			    lID = m_lRecordID;
				break;
			case SHORTCUT_OPTION_CALL_4:
			    sClass = ContactViewActivity.class.getName();
			    sAction = Intent.ACTION_CALL;
			    iPhoneIndex = 4;
			    lID = m_lRecordID;
				break;
			case SHORTCUT_OPTION_CALL_5:
			    sClass = ContactViewActivity.class.getName();
			    sAction = Intent.ACTION_CALL;
			    iPhoneIndex = 5;
			    lID = m_lRecordID;
				break;
			case SHORTCUT_OPTION_CALL_6:
			    sClass = ContactViewActivity.class.getName();
			    sAction = Intent.ACTION_CALL;
			    iPhoneIndex = 6;
			    lID = m_lRecordID;
				break;
			case SHORTCUT_OPTION_CALL_7:
			    sClass = ContactViewActivity.class.getName();
			    sAction = Intent.ACTION_CALL;
			    iPhoneIndex = 7;
			    lID = m_lRecordID;
				break;
			case SHORTCUT_OPTION_CALL_8:
			    sClass = ContactViewActivity.class.getName();
			    sAction = Intent.ACTION_CALL;
			    iPhoneIndex = 8;
			    lID = m_lRecordID;
				break;
			case SHORTCUT_OPTION_CALL_9:
			    sClass = ContactViewActivity.class.getName();
			    sAction = Intent.ACTION_CALL;
			    iPhoneIndex = 9;
			    lID = m_lRecordID;
				break;
			case SHORTCUT_OPTION_CALL_10:
			    sClass = ContactViewActivity.class.getName();
			    sAction = Intent.ACTION_CALL;
			    iPhoneIndex = 10;
			    lID = m_lRecordID;
				break;
		}
		
		// Check for permission
		if (sAction != null && sAction.equalsIgnoreCase(Intent.ACTION_CALL)) {
			// As in onPhoneOption, callMethod 0 needs CALL_PHONE; after the request, the shortcut
			// is created again from the callback.
			boolean bUseDial = App.getPrefLong(getContext(), "callMethod") == 0;
		
			if (bUseDial && !App.hasPermission(getContext(), Manifest.permission.CALL_PHONE)) {
	        	final int iOption = iShortcutOption;
	
		    	requestPermission(
		    			Manifest.permission.CALL_PHONE,
		    			new Runnable() {
		    				public void run() {
		    					onCreateShortcut(iOption);
		    				}
		    			});
		    	return;
			}
		}

	    // Set the name of the shortcut to the name of contact.
		String sName = m_sName;
		// The name falls back to the company, then the "unknown" string; a new-contact shortcut
		// always uses the add-contact label.
		if (sName == null || sName.length() == 0) {
			sName = m_sCompany;
		}
		if (sName == null || sName.length() == 0) {
			sName = getString(R.string.unknown);
		}
		if (iShortcutOption == 2) {
			sName = getString(R.string.label_add_contact);
		}
		
		// Setup the URI or the phone number to call.
		Uri uri = ClxContacts.CONTENT_URI;
		// Without an id the URI points at the contacts collection, as for the insert option.
		if (lID > 0) {
			uri = Uri.withAppendedPath(uri, Long.toString(lID));
		}

		Bitmap bitmap = null;
		// The contact row supplies the slot's number and the picture.
		Cursor cursor = App.DB.getContact(m_lRecordID);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
            	// Grab phone number since this option instructs the shortcut to call the
            	// number specified in iPhoneIndex of the contact.
            	if (iPhoneIndex > 0) {
            		sPhone = cursor.getString(ClxContacts.Fields.getPhoneValueCol(iPhoneIndex));
            	}
            	
            	// Grab picture, we need to resize it appropriately.
            	String sPicture = cursor.getString(103);
            	if (sPicture == null || sPicture.length() == 0) {
            		sPicture = cursor.getString(126);
            	}
            	
            	if (sPicture != null && sPicture.length() > 0) {
            		String sFullPath = App.getStorageLocationPictures(getContext(), sPicture);

            		File fileImage = new File(sFullPath);
            		if (fileImage.exists()) {
		            	bitmap = BitmapFactory.decodeFile(sFullPath);
		            	if (bitmap != null) {
		            		// Pictures are scaled to 128 × 128 pixels for the icon.
		            		bitmap = Bitmap.createScaledBitmap(bitmap, 128, 128, true);
		            	}
            		}
            	}
            }
    		
       		cursor.close();
    	}
        
        // Launch add desktop shortcut activity
		if (iPhoneIndex > 0 && sPhone != null && sPhone.length() > 0) {
	        // Add extras to call the specific phone number
			cMetaData.putString(Intent.EXTRA_PHONE_NUMBER, sPhone);
			// The number and slot are added only when the slot has a number; otherwise the
			// shortcut carries the call action with no number extra.
			cMetaData.putInt(EXTRA_PHONE_INDEX, iPhoneIndex);
		}
		
		// Without a picture, the contacts icon matching the interface version is used.
		if (bitmap == null) {
    		Shortcuts.addDesktopShortcut(getContext(), sClass, sName, (App.useInterfaceV4OrHigher(getContext()) ? R.drawable.main_contacts_newinterface : R.drawable.main_contacts), cMetaData, uri, sAction);
	    }
		else {
			Shortcuts.addDesktopShortcut(getContext(), sClass, sName, bitmap, cMetaData, uri, sAction, null);
		}
    }
    
	//------------------------------------------------------------------
    @Override
    protected ArrayList<GenericOptionList.GenericOption> getShortcutOptions() {
    	// Adds a call option for each non-empty phone slot, labeled with the number and its phone
    	// label, so slots 1 and 4 give options 100 and 103.
    	ArrayList<GenericOptionList.GenericOption> cOptions = super.getShortcutOptions();
    	
    	// Add custom contact options
    	Cursor cursor = App.DB.getContact(m_lRecordID);
    	if (cursor != null) {
            if (cursor.moveToFirst()) {
            	int iPhoneCallOption = 0;
            	for (int f = 1; f <= 10; f++) {
            		// Map the phone index to its call shortcut option
            		switch (f) {
            			case 1:	iPhoneCallOption = SHORTCUT_OPTION_CALL_1; break;
            			case 2:	iPhoneCallOption = SHORTCUT_OPTION_CALL_2; break;
            			case 3:	iPhoneCallOption = SHORTCUT_OPTION_CALL_3; break;
            			case 4:	iPhoneCallOption = SHORTCUT_OPTION_CALL_4; break;
            			case 5:	iPhoneCallOption = SHORTCUT_OPTION_CALL_5; break;
            			case 6:	iPhoneCallOption = SHORTCUT_OPTION_CALL_6; break;
            			case 7:	iPhoneCallOption = SHORTCUT_OPTION_CALL_7; break;
            			case 8:	iPhoneCallOption = SHORTCUT_OPTION_CALL_8; break;
            			case 9:	iPhoneCallOption = SHORTCUT_OPTION_CALL_9; break;
            			case 10:iPhoneCallOption = SHORTCUT_OPTION_CALL_10; break;
            		}

            		String sPhone = cursor.getString(ClxContacts.Fields.getPhoneValueCol(f));
            		
            		if (sPhone != null && sPhone.length() > 0) {
            			// No custom label is passed, so codes without a fixed label show "Other".
            			String sLabel = sPhone + " " + getPhoneLabel(cursor.getInt(ClxContacts.Fields.getPhoneLabelCol(f)), null, getContext());
            			
            			GenericOptionList.GenericOption option = new GenericOptionList.GenericOption(iPhoneCallOption, getString(R.string.action_call), R.drawable.contact_call_large);
            			option.setSelection(sLabel);
            			cOptions.add(option);
            		}
            	}
            }
            
       		cursor.close();
    	}
    	else {
            // If no cursor comes back, a single generic call option for slot 1 is offered.
            String sLabel = getString(R.string.action_call);
			GenericOptionList.GenericOption option = new GenericOptionList.GenericOption((long) SHORTCUT_OPTION_CALL_1, sLabel, R.drawable.contact_call_large);
			cOptions.add(option);
    	}
    	
    	return cOptions;
    }

    //------------------------------------------------------------------
    public static final int SHORTCUT_OPTION_CALL_1	= 100;
    /**
     * Call options 100 to 109 match slots 1 to 10; they must differ from options 1, 2 and 3, which
     * the same switch in onCreateShortcut handles.
     */
    public static final int SHORTCUT_OPTION_CALL_2	= 101;
    public static final int SHORTCUT_OPTION_CALL_3	= 102;
    public static final int SHORTCUT_OPTION_CALL_4	= 103;
    public static final int SHORTCUT_OPTION_CALL_5	= 104;
    public static final int SHORTCUT_OPTION_CALL_6	= 105;
    public static final int SHORTCUT_OPTION_CALL_7	= 106;
    public static final int SHORTCUT_OPTION_CALL_8	= 107;
    public static final int SHORTCUT_OPTION_CALL_9	= 108;
    public static final int SHORTCUT_OPTION_CALL_10	= 109;
    
    //------------------------------------------------------------------
    public static class PhoneOption extends GenericOptionList.GenericOption {
    	/**
    	 * Action codes passed to onPhoneOption.
    	 */
    	public static final int PHONEOPTION_CALL		= 1;
    	public static final int PHONEOPTION_SMS			= 2;
    	
    	public PhoneOption(int iID, String sText, int iImage) {
			super(iID, sText, iImage);
		}
    }
    
    @Override
   	protected void onNextPreviousFoundID() {
   		super.onNextPreviousFoundID();
   		
   		// A new id from next or previous needs a new header.
   		m_bSummaryLoaded = false;
    }
    
	//------------------------------------------------------------------
    @Override
    protected void onCopy() {
    	String sMemo =  null;
    	
		if (App.DB == null) {
			return;
		}
		
		try {
			// The database turns the whole contact into text, which is copied; an empty result
			// copies nothing.
			sMemo = App.DB.contactToString(m_lRecordID);
			if (sMemo != null && sMemo.length() > 0) {
				App.copyToClipboard(getContext(), sMemo);
			}
		}
        catch(Exception e) {
        	Log.e(TAG, "onCopy()", e);
        }
    }
    
    //------------------------------------------------------------------
    @Override
	protected Class getEditViewClass() {
		return ContactEditActivity.class;
	}

    //------------------------------------------------------------------
    @Override
    protected Uri getUriForViewEditIntent(long lID) {
   		return Uri.withAppendedPath(ClxContacts.CONTENT_URI, Long.toString(lID));
    }
	
    //------------------------------------------------------------------
    // Get the LocationInfo data structure for displaying locations.
    @Override
    protected LocationInfo getLocationInfo(int iOffset) {
    	// Returns one of the three reused address holders for offsets 1 to 3, or null otherwise.
    	LocationInfo info = null;
    	
    	switch (iOffset) {
    		case 1: info = m_cAddress1; break;
    		case 2: info = m_cAddress2; break;
    		case 3: info = m_cAddress3; break;
    	}
    	
    	return info;
    }
    
	//------------------------------------------------------------------
	protected void setLocation(int iOffset, LocationInfo info) {
		// Shows one address: the first line of the location text in the main view, the rest below
		// it, plus map and thumbnail images when their files exist. Offsets must be 1 to 3.
		String sLocation = info.getLocationText(false);
		
		TextView textViewAddress = null;
		TextView textViewAddressRest = null;
		ImageView imageViewMap = null;
		ImageView imageAttachment = null;
		
		switch (iOffset) {
			case 1:
				textViewAddress = (TextView)findViewById(R.id.TextViewAddress1);
				textViewAddressRest = (TextView)findViewById(R.id.TextViewAddress1Lines);
				imageViewMap = (ImageView)findViewById(R.id.ImageViewAddress1Map);
				imageAttachment = (ImageView)findViewById(R.id.imageViewAddress1Thumbnail);
				break;
			case 2:
				textViewAddress = (TextView)findViewById(R.id.TextViewAddress2);
				textViewAddressRest = (TextView)findViewById(R.id.TextViewAddress2Lines);
				imageViewMap = (ImageView)findViewById(R.id.ImageViewAddress2Map);
				imageAttachment = (ImageView)findViewById(R.id.imageViewAddress2Thumbnail);
				break;
			case 3:
				textViewAddress = (TextView)findViewById(R.id.TextViewAddress3);
				textViewAddressRest = (TextView)findViewById(R.id.TextViewAddress3Lines);
				imageViewMap = (ImageView)findViewById(R.id.ImageViewAddress3Map);
				imageAttachment = (ImageView)findViewById(R.id.imageViewAddress3Thumbnail);
				break;
		}
		
		String sName;
		String sAddress;

		// Split first line into textViewAddress and the rest into textViewAddressRest
		int iSplit = -1;
		if (sLocation != null) {
			// Split at the first newline, so "A\nB\nC" shows "A" and "B\nC"; text without a
			// newline goes entirely to the first view.
			iSplit = sLocation.indexOf("\n");
		}
		if (iSplit >= 0) {
			sName = sLocation.substring(0, iSplit).trim();
			sAddress = sLocation.substring(iSplit).trim();
		}
		else {
			sName = sLocation;
			sAddress = "";
		}
		
		textViewAddress.setText(sName);
		textViewAddressRest.setText(sAddress);
		
		// The map image is decoded from the location-pictures folder only when the file exists;
		// otherwise the view keeps its current image.
		if (!Utility.isNullOrEmpty(info.MapFile) &&
			imageViewMap != null)
		{
			if (Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + info.MapFile) ) {
				imageViewMap.setImageBitmap(BitmapFactory.decodeFile(App.getStorageLocationLocationPictures(getContext()) + info.MapFile));
			}
		}
		
		// The thumbnail is shown only when its file exists.
		boolean bHasAttachment = false;
		if (!Utility.isNullOrEmpty(info.MapFileOther) &&
			imageAttachment != null)
		{
			if (Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + info.MapFileOther) ) {
				imageAttachment.setImageBitmap(BitmapFactory.decodeFile(App.getStorageLocationLocationPictures(getContext()) + info.MapFileOther));
				
				bHasAttachment= true;
			}
		}
		imageAttachment.setVisibility(bHasAttachment ? View.VISIBLE : View.GONE);
	}

	//------------------------------------------------------------------
	protected boolean showLinkingInDetails() {
		// The local bUseDejaJournal is true when the preference is 0; linking then goes in
		// details, as it also does whenever the linked tab button is hidden.
		boolean bUseDejaJournal = App.getPrefLong("useDejaJournal", 1) == 0;
		boolean bShowLinkingInDetails = bUseDejaJournal;
		
		LinearLayout  linearLayoutMenu = (LinearLayout) findViewById(R.id.LinearLayoutMenuBar);
		if (!bShowLinkingInDetails && linearLayoutMenu.findViewById(R.id.LinearLayoutAll).getVisibility() == View.GONE) {
			bShowLinkingInDetails = true;
    	}

		return bShowLinkingInDetails;
	}

		//------------------------------------------------------------------
		@Override
		protected ArrayList<String> getTTSForRecord() {
			// Without a database there is nothing to read aloud.
			if (App.DB == null) {
				return null;
			}
			
			return App.DB.getTTSForContact(m_lRecordID);
		}
		
		//------------------------------------------------------------------
		@Override
		protected String getNote() {
			// Set by loadRecord from column 79.
			return m_sNote;
		}
		
		/**
		 * Each showTab method acts only when the tab changes: it inflates the tab, reloads data
		 * into it and saves the tab (0, 1 or 2) for the next launch.
		 */
		protected void showTabDetails() {
    		if (m_iCurrentMenu != MENU_RECORD) {
    			setCurrentTab(MENU_RECORD);
    			loadRecord();
    			
    			App.setPrefLong("lastContactViewTab", 0);
    		}
		}
		
		protected void showTabNotes() {
    		if (m_iCurrentMenu != MENU_NOTE) {
    			setCurrentTab(MENU_NOTE);
    			loadRecord();
    			
    			App.setPrefLong("lastContactViewTab", 1);
    		}
		}

		/**
		 * The list build is delayed, so the scrollToToday call here works on the adapter present
		 * at that moment.
		 */
		protected void showTabLinked() {
    		if (m_iCurrentMenu != MENU_LINKED) {
    			setCurrentTab(MENU_LINKED);
    			loadRecord();

    			// Automatically scroll to the linked position to today when selected.
            	scrollToToday();
    			
    			App.setPrefLong("lastContactViewTab", 2);
    		}
		}
		
    	/**
		 * Return the phone number without any extra text, such as "-" or " "
		 */
		public static String stripPhoneOfWhitespace(String sPhone) {
			// Removes spaces, dashes and parentheses only; the input must not be null.
			return sPhone.replace(" ", "").replace("-", "").replace("(", "").replace(")", ""); 
		}
		
    	/**
    	 * Check to see if it seems to be a phone number to provide call, sms links.
    	 * @param sPhone to check if it is a phone number
    	 * @return true if it meets the criteria of a phone number, false otherwise
    	 */
    	public static boolean isPhone(String sPhone) {
        	// Counts as a phone when, after stripping, it has 6 to 14 characters that are all
        	// digits or one of ( ) - space x . , +; "(123) 456-7890" becomes "1234567890" and
        	// passes, while "12345" is too short.
        	sPhone = stripPhoneOfWhitespace(sPhone);
        	
        	boolean bIsPhone = false;
    		if (sPhone.length() > 5 && sPhone.length() < 15)
    		{
    			bIsPhone = true;
    			
    			int iLength = sPhone.length();
    			
    			for (int f = 0; f < iLength; f++) {
    				if (sPhone.charAt(f) != '0' &&
    					sPhone.charAt(f) != '1' &&
    					sPhone.charAt(f) != '2' &&
    					sPhone.charAt(f) != '3' &&
    					sPhone.charAt(f) != '4' &&
    					sPhone.charAt(f) != '5' &&
    					sPhone.charAt(f) != '6' &&
    					sPhone.charAt(f) != '7' &&
    					sPhone.charAt(f) != '8' &&
    					sPhone.charAt(f) != '9' &&
    					sPhone.charAt(f) != '(' &&
    					sPhone.charAt(f) != ')' &&
    					sPhone.charAt(f) != '-' &&
    					sPhone.charAt(f) != ' ' &&
    					sPhone.charAt(f) != 'x' &&
    					sPhone.charAt(f) != '.' &&
    					sPhone.charAt(f) != ',' &&
    					sPhone.charAt(f) != '+')
    				{
    					bIsPhone = false;
    					
    					break;
    				}
    			}
    		}
     		
     		return bIsPhone;
    	}
    	
		//------------------------------------------------------------------
		private boolean onLongClickAddress(int iAddress) {
			// Long press and text tap both copy the address.
			onCopyAddress(iAddress);

    		return true;	
		}
		
		
		//------------------------------------------------------------------
		private boolean onClickAddressText(int iAddress) {
			onCopyAddress(iAddress);

			return true;
		}

		//------------------------------------------------------------------
		private void onCopyAddress(int iAddress) {
			LocationInfo info = getLocationInfo(iAddress);
			
			if (info != null) {
				// The stored name is preferred; otherwise the single-line location text is copied.
				String sText = info.Name != null && info.Name.length() > 0 ?
					info.Name : info.getLocationText(false);
				
				App.copyToClipboard(getContext(), sText);
				
				DejaLink.toastMessage(getContext(), getString(R.string.record_copied_to_clipboard));
			}
		}
		
		//------------------------------------------------------------------
		private boolean onLongClickNotes() {
			// Copies the note through the base onCopyNote and returns true to consume the long
			// press.
			onCopyNote();
			
			return true;
		}
		
		//------------------------------------------------------------------
		protected void onCreateContactCopy() {
	    	// Opens the editor on this record with "extraCopyRecord"; onActivityResult then
	    	// switches to the id it returns.
	    	try {
	    		Log.d(TAG, "onCreateContactCopy()");
		    	
		        Intent intent = new Intent(getContext(), ContactEditActivity.class);
		        intent.setAction(Intent.ACTION_EDIT);
		        Uri uri = Uri.withAppendedPath(ClxContacts.CONTENT_URI, Long.toString(m_lRecordID));
		        intent.setData(uri);
		        intent.putExtra("extraCopyRecord", true);
		        
		        if (m_iCurrentMenu == MENU_NOTE) {
		        	intent.putExtra("extraFocusField", 1);
		        }
		        startActivityForResult(intent, EDIT_REQUEST);
	    	}
	        catch(Exception e) {
	        	Log.e(TAG, "onCreateContactCopy()", e);
	        }
		}
    	
    	@Override
    	protected int getMenuId() {
    		// Options menu resource for this view.
    		return R.menu.contact_view;
    	}    	
}
