/*
 * Edits one memo record, or a memo template, in an Android screen. onCreate reads the intent
 * action and sets the record id: an existing id for edit, -1 for insert or a shared "note to
 * self", and -2 for anything else, which closes the screen. onResume calls loadRecord, which reads
 * a memo or template cursor and fills the widgets through cursorToUI. saveRecord reads the widgets
 * back through recordToContentValues, then updates or inserts. The date and the structured
 * location sit in the fields mDate and m_cLocation rather than in widgets, so onSaveInstanceState
 * and restoreMemoState carry them across recreation, and updateDateTime keeps the date button and
 * its checkbox in step with mDate.
 */
package com.zaldanix.clusbsync.activities.memos;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.PlanPlusSync;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseEditActivity;
import com.zaldanix.clusbsync.controls.AttachmentListControl;
import com.zaldanix.clusbsync.controls.ButtonSpinner;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Memos;
import com.zaldanix.clusbsync.dialogs.ClxDateTimePickerDialog;
import com.zaldanix.clusbsync.dialogs.LocationPickerDialog;
import com.zaldanix.clusbsync.helpers.HtmlHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;

import java.util.Date;
import java.util.TimeZone;

/**
 * Uses the literal 4 as the memo record type for attachments, change notifications and
 * getRecordType. It uses the dialog id DATETIME_DIALOG_ID for the date picker.
 */
public class MemoActivity extends BaseEditActivity implements View.OnKeyListener {
	private static final String TAG = "MemoActivity";
	
    /**
     * Passed to showDialog by the date button, and matched in onCreateDialog and onPrepareDialog
     * to build and fill the date-time picker.
     */
    static public final int DATETIME_DIALOG_ID = 1;
    
	/**
	 * Set to true on every key-down in onKey.
	 */
	private Boolean mIsDirty = false;			
	private EditText mMemoEditText = null;
	private AutoCompleteTextView mSubjectEditText = null;
	private CheckBox m_checkPrivate = null;
	
    private TextView mLocationLabel = null;        
    private EditText mLocationEditText  = null;

    /**
     * Holds the structured location. onLocationResult replaces it, getLocationInfo refreshes its
     * Name from the text field, and recordToContentValues writes all of its parts to the loc*
     * columns.
     */
    private LocationPickerDialog.LocationInfo m_cLocation = new LocationPickerDialog.LocationInfo();//The location dialog information
    
    private Button mDate_Button = null;           
    private CheckBox mCheck_HasDate = null;
    /**
     * A null value means the memo has no date. A time of 0 is also shown as not set by
     * updateDateTime, and recordToContentValues stores a null date as 0.
     */
    private Date mDate = null;
    
    private ButtonSpinner m_cSpinnerOwner = null;
    private LinearLayout m_layoutOwner = null;
    /**
     * True only for ACTION_SEND or the auto-send action. cursorToUI then fills in the "note to
     * self" subject and any shared stream for the new record.
     */
    private boolean m_bIsNoteToSelf = false;
    
	/**
	 * Compared case-insensitively against the intent action in onCreate, and treated the same way
	 * as ACTION_SEND.
	 */
	public static final String ACTION_AUTO_SEND      = "com.google.android.gm.action.AUTO_SEND";
	public static final String EXTRA_ACCOUNT         = "com.google.android.gm.extra.ACCOUNT";
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        m_bUseSideMenu = false;
        
        // A recreated activity keeps the widget text restored by the framework. This flag makes
        // onResume skip loadRecord so that the text is not overwritten from the database.
        if(savedInstanceState != null)
        	m_iResultCode = RESULT_SAVED_INSTANCE;

        //Figure out what action was requested
    	Intent intent = getIntent();
    	String sAction = null;
    	if(intent != null)
    		sAction = intent.getAction();
        // For an edit, the record id is the last URI path segment, so a URI ending in "/42" gives
        // 42. Long.parseLong throws if that segment is not numeric.
        if(sAction != null && Intent.ACTION_EDIT.equals(sAction) == true) 
        {
        	Uri uri = null;
        	if(intent != null)
        		uri = intent.getData();
            if(uri != null)
            	m_lRecordID = Long.parseLong(uri.getLastPathSegment());
        } 
        else if(sAction != null && Intent.ACTION_INSERT.equals(sAction) == true) 
        {
            // The requested action is to create a new record.
        	m_lRecordID = -1;
        }
        else if(sAction != null && (
        			(Intent.ACTION_SEND.equals(sAction) == true) || 
        			(sAction.equalsIgnoreCase(ACTION_AUTO_SEND) == true) 
        		)) 
        {
            // The requested action is to create a new record.
        	m_lRecordID = -1;
        	// Shared text is saved as a new memo, so the id is -1 as for an insert. The flag only
        	// changes how cursorToUI fills the new record.
        	m_bIsNoteToSelf = true;
        } 
        else 
        {
        	// Any other action, or a null one, ends here before any view is built. The return
        	// stops the rest of onCreate from running on a finishing activity.
        	m_lRecordID = -2;
        	Log.e(TAG, "Unknown action, exiting");
            finish();
            return;
        }
        
        //Hide the window title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initializeView();
        
        // The date and location object are not widget state, so they are restored here.
        if(savedInstanceState != null)
        {
        	// This must run after initializeView, because updateDateTime writes to the date button
        	// and checkbox that initializeView looks up.
        	restoreMemoState(savedInstanceState);
        	updateDateTime();
        }
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// With no date the key is left out. restoreMemoState then treats the missing key as null
		// rather than as a date at time 0.
		if(mDate != null)
			outState.putLong("memoDate", mDate.getTime());
		// Every location part is written under its own key. The latitude key is the one
		// restoreMemoState checks to decide whether to restore them at all.
		if(m_cLocation != null)
		{
			outState.putString("memoLocName", m_cLocation.Name);
			outState.putDouble("memoLocLat", m_cLocation.Latitude);
			outState.putDouble("memoLocLong", m_cLocation.Longitude);
			outState.putString("memoLocCompany", m_cLocation.Company);
			outState.putString("memoLocStreet", m_cLocation.Street);
			outState.putString("memoLocCity", m_cLocation.City);
			outState.putString("memoLocState", m_cLocation.State);
			outState.putString("memoLocZip", m_cLocation.Zip);
			outState.putString("memoLocCountry", m_cLocation.Country);
			outState.putString("memoLocMapFile", m_cLocation.MapFile);
			outState.putString("memoLocMapFileOther", m_cLocation.MapFileOther);
			outState.putInt("memoLocMapType", m_cLocation.MapType);
		}
	}
	
	private void restoreMemoState(Bundle state)
	{
		mDate = state.containsKey("memoDate") ? new Date(state.getLong("memoDate")) : null;
		// If the latitude key is missing, the LocationInfo created by the field initializer is
		// kept unchanged.
		if(state.containsKey("memoLocLat") == true)
		{
			m_cLocation.Name = state.getString("memoLocName");
			m_cLocation.Latitude = state.getDouble("memoLocLat");
			m_cLocation.Longitude = state.getDouble("memoLocLong");
			m_cLocation.Company = state.getString("memoLocCompany");
			m_cLocation.Street = state.getString("memoLocStreet");
			m_cLocation.City = state.getString("memoLocCity");
			m_cLocation.State = state.getString("memoLocState");
			m_cLocation.Zip = state.getString("memoLocZip");
			m_cLocation.Country = state.getString("memoLocCountry");
			m_cLocation.MapFile = state.getString("memoLocMapFile");
			m_cLocation.MapFileOther = state.getString("memoLocMapFileOther");
			m_cLocation.MapType = state.getInt("memoLocMapType");
		}
	}

	/**
	 * Runs once per onCreate. It picks the layout, looks up every widget that later methods read,
	 * and wires the listeners. Later methods null-check most of these widgets, because a layout
	 * may omit them.
	 */
	@Override
    protected void initializeView()
	{
		super.initializeView();
		
		// On a tablet sub-screen no content view is set here, and the template views are not shown
		// or hidden here.
		if(isTabletSubScreen() == false)
		{
			if(App.useInterfaceV4OrHigher(getContext()))
				setContentView(R.layout.memo_edit_newinterface);
			else
				setContentView(R.layout.memo);
			
			showTemplateViews(m_bIsTemplate);
		}
		
		//This is the view that dialogs if used are parented off of
		m_iViewParentID = R.id.LinearLayout01;
		
		if(isTabletSubScreen() == false)
			TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 19);
		if(isSmallEditScreen() == true)
			Utility.changeEditText((ViewGroup)findViewById(R.id.LinearLayout01));
        
        mMemoEditText = (EditText) findViewById(R.id.memo_memo);   
        mSubjectEditText = (AutoCompleteTextView) findViewById(R.id.memo_subject);   
        mLocationLabel = (TextView) findViewById(R.id.location_label);   
        mLocationEditText = (EditText) findViewById(R.id.location);   
        mDate_Button = (Button) findViewById(R.id.date_button);
        mCheck_HasDate = (CheckBox) findViewById(R.id.checkBoxHasDate);
        m_checkPrivate = (CheckBox) findViewById(R.id.CheckBoxPrivate);
                
        // The category and linking rows are set up through the base class with the resource ids of
        // this layout, so cursorToUI can later call updateCategory and addLinks.
        initializeCategories(R.id.memo_category_entries, R.id.button_category_add, false);
        Utility.fixLargeEditText(mMemoEditText);
        
        initializeLinking(R.id.memo_linkinginfo_links, R.id.button_link_add, false);
                
        //Update the fonts
        updateAllFonts((LinearLayout)findViewById(R.id.LinearLayout01));
        updateCardTheme((LinearLayout)findViewById(R.id.LinearLayout01), m_iThemeID);

        //Setup the context menu
        registerForContextMenu(findViewById(m_iContextViewID));
        initContextMenu();

		//Setup auto-complete
		if(App.getPrefLong("autoComplete", 1L) == 1)
			setupAutocomplete((AutoCompleteTextView) findViewById(R.id.memo_subject), 6L);
		
		//Attachments
		AttachmentListControl cAttachmentListControl = (AttachmentListControl)findViewById(R.id.attachmentListControl); 
		cAttachmentListControl.setThemeID(m_iThemeID);
		initializeAttachmentListControl(cAttachmentListControl);
		
        // Apply the note font size
        updateNoteFontSize(mMemoEditText);
        
        // In PlanPlus mode the category, linking, attachment and subject widgets are hidden. The
        // subject is instead taken from the note text in cursorToUI and recordToContentValues.
        if(App.isPlanPlus(getContext()) == true)
        {
        	findViewById(R.id.linearLayoutCategory).setVisibility(View.GONE);
        	findViewById(R.id.linearLayoutLinking).setVisibility(View.GONE);
        	findViewById(R.id.attachmentListControl).setVisibility(View.GONE);
        	findViewById(R.id.memo_subject_label).setVisibility(View.GONE);
        	findViewById(R.id.memo_subject).setVisibility(View.GONE);
        }
        
		//Setup the action to be performed whenever the user clicks the add button on a date or time list
		if(findViewById(R.id.buttonNoteDateTime) != null)
			findViewById(R.id.buttonNoteDateTime).setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					onNoteDateTime();
				}
			});

		//Location
        setupLocationField(mLocationEditText, (ImageView)findViewById(R.id.imageLocationPickerSearch), 1);
		
		// Templates get no listeners on the date button or the checkbox, so their date cannot be
		// changed from this screen.
		if(mDate_Button != null && m_bIsTemplate == false)
		{
	        mDate_Button.setOnClickListener(new View.OnClickListener() 
	        {
	            public void onClick(View v) 
	            {
	                showDialog(DATETIME_DIALOG_ID);
	            }
	        });				        
	        
	        mCheck_HasDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
	        {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				{
		        	onHasDateChanged(isChecked);
				}
	        });
		}
		
        // Focus on the subject field
        if(m_focusField != -1)
            mSubjectEditText.requestFocus();

        //Setup the owner spinner.
        m_layoutOwner = (LinearLayout)findViewById(R.id.linearLayoutOwner);
        m_cSpinnerOwner = (ButtonSpinner)findViewById(R.id.SpinnerOwner);
        // The owner row is hidden only when the row exists and owners are not supported. If the
        // row is missing, the else branch fills the spinner whenever the spinner exists.
        if(m_layoutOwner != null && isOwnerSupported() == false)
        	m_layoutOwner.setVisibility(View.GONE);
        else
		{
        	if(m_cSpinnerOwner != null)
        		fillOwners(m_cSpinnerOwner);			
		}
        
        // Connects the HTML formatting buttons to the note editor.
        HtmlHelper.initializeHtmlEditButtons((LinearLayout)findViewById(R.id.linearLayoutHtmlEditButtons), mMemoEditText);
 	}   
	
    /**
     * Reloads the record on every resume except right after recreation or when m_bSkipLoad is set.
     * Both flags are then reset, so the next resume reloads again. Any exception is only logged.
     */
    protected void onResume()
    {
        super.onResume();

        try
        {
        	//Load the record unless the activity was recreated or loading is skipped
        	if(m_iResultCode != RESULT_SAVED_INSTANCE && m_bSkipLoad == false)
        		loadRecord();
        	
            m_iResultCode = RESULT_OK;
            m_bSkipLoad = false;
            
            //Let's focus on the field if needed
            focusOnField();
        }
        catch(Exception E)
        {
        	Log.e(TAG, "onResume()", E);
        }
    }		
	    

    /**
     * Called when the user presses a key on the keyboard.
     * Here we set our dirty flag.
     */
    public boolean onKey(View view, int keyCode, KeyEvent event) 
    {
        // Marks the memo dirty on key-down only, so a key press counts once and not again on
        // release. Returning false leaves the key event unconsumed, so the view still handles it.
        if(event.getAction() == KeyEvent.ACTION_DOWN) 
            mIsDirty = true;
        
    	return false;
    }
    
  	/**
  	 * Fills the widgets from a memo-shaped cursor using fixed column indexes, or sets up a new
  	 * record when the cursor is null. In both cases it ends by calling updateDateTime, so the date
  	 * controls match mDate.
  	 */
  	@Override
  	protected void cursorToUI(Cursor cursor)
    {
        // Get an intent in case we were called by another Activity.
        Intent intent = getIntent(); 
        String sDefaultCategory = null;
        
        //Are we loading an existing record or creating a new one?
        if(cursor != null)
        {
	        // extract the entry field
	        String sNote = cursor.getString(9);
	        String subject = cursor.getString(1);
	        String sDBNote = cursor.getString(3);

	        if(sNote == null)
	        	sNote = "";
	        if(subject == null)
	        	subject = "";
	        if(sDBNote == null)
	        	sDBNote = "";
	        	        
	        // The subject may be stored as part of the note
	        if(sNote.equals("") == true && sDBNote.contains("\n") == true){            
	            String[] sParts = Memos.splitNoteField(sDBNote);
	            subject = sParts[0];
	            sNote = sParts[1];
	        }

	        // In PlanPlus mode the editor shows the whole combined note. If it is empty, it is
	        // rebuilt as subject, blank line, body: "Trip" and "Pack" give "Trip\n\nPack". If the
	        // note starts with the subject twice, one copy is dropped: "Trip\n\nTrip\nx" becomes
	        // "Trip\nx".
	        if(App.isPlanPlus(getContext()) == true)
	        {
	        	if(sDBNote.length() <= 0)
	        		sDBNote = (subject.trim() + "\n\n" + sNote.trim()).trim();
	        	
	        	if(sDBNote.indexOf(subject + "\n\n" + subject) == 0)
	        	{
	        		sNote = sDBNote.substring(subject.length()).trim();
	        	}
	        	else
	        		sNote = sDBNote;
	        }
	        
	        if(mMemoEditText != null)
	        {
	        	removeLengthFilter(mMemoEditText);
	        	// HTML notes are loaded as styled spans, and m_bSaveNoteAsHTML is set so the note
	        	// is saved as HTML. This method never sets the flag back to false.
	        	if(useHTMLNotes(sNote) == true)
	        	{
	            	mMemoEditText.setText(textToHTMLSpan(sNote), TextView.BufferType.EDITABLE);
	            	m_bSaveNoteAsHTML = true;
	        	}
	        	else
	        		mMemoEditText.setText(fixNoteTabs(sNote), TextView.BufferType.EDITABLE);
	        }
	        if(mSubjectEditText != null)
	        	mSubjectEditText.setText(subject, TextView.BufferType.EDITABLE);

	        String sLocation = cursor.getString(16);
            if(mLocationEditText != null)
                mLocationEditText.setText(sLocation);
	        
	        // The category comes from column 4 and falls back to column 2 when column 4 is null or
	        // empty.
	        String sCategory = cursor.getString(4);
            if(sCategory == null || sCategory.length() == 0)
            	sCategory = cursor.getString(2);
            
            long lPrivate = cursor.getLong(5);
            if(lPrivate > 0)
            	m_checkPrivate.setChecked(true);
            else
            	m_checkPrivate.setChecked(false);

            addLinks(cursor.getString(10), cursor.getString(11), "");
            updateCategory(sCategory);
            
            AttachmentListControl cAttachmentListControl = (AttachmentListControl)findViewById(R.id.attachmentListControl);
            cAttachmentListControl.clearAttachments();
            // Attachments are looked up by record type 4 and the id in column 0, then replace
            // whatever the control already showed.
            cAttachmentListControl.addAttachments(App.DB.getAttachmentInfos(4, cursor.getLong(0)));
            		
    		updateAllFonts(cAttachmentListControl);

            
            // Now get location info
            m_dLocationLongitude = cursor.getDouble(17);
            m_dLocationLatitude = cursor.getDouble(18);
            m_cLocation.Name = cursor.getString(16);
            m_cLocation.Latitude = cursor.getDouble(18);
            m_cLocation.Longitude = cursor.getDouble(17);
            m_cLocation.Company = cursor.getString(20);
            m_cLocation.Street = cursor.getString(21);
            m_cLocation.City = cursor.getString(22);
            m_cLocation.State = cursor.getString(23);
            m_cLocation.Zip = cursor.getString(24);
            m_cLocation.Country = cursor.getString(25);
            m_cLocation.MapFile = cursor.getString(27);
            m_cLocation.MapFileOther = cursor.getString(28);
            m_cLocation.MapType = cursor.getInt(26);
            
            //Get the date
            mDate = new Date(cursor.getLong(29));
            
            if(m_cSpinnerOwner != null && isOwnerSupported() == true)
            	loadOwner(m_cSpinnerOwner, cursor.getString(30));
        }
        else
        {
            // creating a new record
            if(isTabletSubScreen() == false && intent != null)
            	sDefaultCategory = intent.getStringExtra("extraCategory");
            if(sDefaultCategory == null || sDefaultCategory.length() == 0)
            	sDefaultCategory = App.getPrefStr("defaultCategoryMemo", "");
            if(sDefaultCategory == null || sDefaultCategory.equalsIgnoreCase("-") == true)
            	sDefaultCategory = "";
            
            if(intent != null)
            {
                String contactIds = intent.getStringExtra("extraMultiContactIds");
                String contactNames = intent.getStringExtra("extraMultiContactNames");
                addLinks(contactIds, contactNames, "");
                // When linked contacts set the location, only the first contact id in the list is
                // used for the address.
                if(App.getPrefBool("locationLinkedContacts") == true)
                {
                	long lContactID = CL_Tables.getFirstEntryInListAsLong(contactIds);
                	addContactAddressToLocation(lContactID);
                }
            }
            updateCategory(sDefaultCategory);
            
            //extraPrivate (Boolean)
            if(intent != null)
            {
            	Boolean bPrivate = intent.getBooleanExtra("extraPrivate", false);
            	if(bPrivate == true)
            		m_checkPrivate.setChecked(true);

            	// These extras are applied in order, so EXTRA_TEXT replaces extraNote, and for a
            	// note to self the shared stream's content replaces both.
            	if(intent.hasExtra("extraNote") == true)
            		mMemoEditText.setText(intent.getStringExtra("extraNote"));
            	
            	if(intent.hasExtra(Intent.EXTRA_TEXT) == true)
            		mMemoEditText.setText(intent.getStringExtra(Intent.EXTRA_TEXT));
            	
            	if(m_bIsNoteToSelf == true)
            	{
            		mSubjectEditText.setText(getString(R.string.note_to_self));

            		// Check for attachment
            		if(intent.hasExtra(Intent.EXTRA_STREAM) == true)
            		{
            	    	Bundle extras = getIntent().getExtras();

            	    	// The stream extra is turned into a string with toString and read through
            	    	// getStringFromStream.
            	    	String sStreamUri = extras.get(Intent.EXTRA_STREAM).toString();
            	        mMemoEditText.setText(getStringFromStream(sStreamUri));
            		}
            	}
            }
            
            //New records have no date
        	mDate = null;

            if(m_cSpinnerOwner != null && isOwnerSupported() == true)
            	loadDefaultOwner(m_cSpinnerOwner);
        }
        
        updateDateTime();
	}
	
	/**
	 * Chooses one of three cursor sources: a saved template for editing, a memo converted into a
	 * new template, or a plain memo. With no positive id or no database, it calls cursorToUI(null)
	 * for a new record. Exceptions are logged and not thrown.
	 */
	protected void loadRecord()
	{
		super.loadRecord();
        try
        {
            Cursor cursor = null;
            Cursor cursorTemplate = null;

            if(m_lRecordID > 0 && App.DB != null)
            {
            	if(m_bIsTemplate == true)
            	{
            		// m_lTemplateFromID of 0 means an existing template is being edited, and its
            		// row is converted into a memo-shaped cursor. Otherwise the memo with id
            		// m_lRecordID becomes the template source.
            		if(m_lTemplateFromID == 0)
					{
            			cursorTemplate = App.DB.getTemplate(m_lRecordID);
            			if(cursorTemplate != null)
            			{
            				if(cursorTemplate.moveToFirst() == true)
            					cursor = App.DB.templateToMemo(cursorTemplate);
            			}
					}
            		else
            		{
            			Cursor cursorMemo = App.DB.getMemo(m_lRecordID);
            			if(cursorMemo != null)
            			{
                            if(cursorMemo.moveToFirst() == true)
                            {
                            	// The memo is turned into template values, their "data" string is
                            	// parsed back from JSON, and the result is packed into a cursor
                            	// with the memo fields, so cursorToUI can read it by the usual
                            	// indexes.
                            	ContentValues values = App.DB.memoToTemplate(ClSqlDatabase.cursorToContentValues(cursorMemo));
	                            values = ClSqlDatabase.JSONtoContentValues(values.getAsString("data"));
	                            
	                            //Copy values into cursor
	                            cursor = ClSqlDatabase.contentValuesToCursor(ClSqlDatabase.getFields(getRecordType()), values);
                            }
                            else
                            	cursor = null;
            				cursorMemo.close();
            			}
            		}
            	}
            	else
            		cursor = App.DB.getMemo(m_lRecordID);

            	if(cursor != null)
            	{
            		if(cursor.moveToFirst() == true)
            		{
            			cursorToUI(cursor);
                    	
            			// The template name is read from column 1 of the template cursor, which is
            			// why that cursor stays open until after cursorToUI.
            			if(m_bIsTemplate == true && cursorTemplate != null)
            				((EditText)findViewById(R.id.editTextTemplateName)).setText(cursorTemplate.getString(1));
            		}
            		cursor.close();
            	}
            	if(cursorTemplate != null)
            		cursorTemplate.close();
            }
            else
            	cursorToUI(null);
        }
        catch(Exception E)
        {
        	Log.e(TAG, "loadRecord()", E);
        }

        // For an existing id this reads mSubjectEditText, so it runs after the subject widget has
        // been looked up.
        if(m_lRecordID > 0)
        	Log.d(TAG, "loadRecord() " + mSubjectEditText.getText());
        else
        	Log.d(TAG, "loadRecord() [new record]");
	}
	
    /**
     * Converts the record information to a ContentValues instance for the database.
     * @return ContentValues object with the memo fields filled in.
     */
    protected ContentValues recordToContentValues() 
    {
    	ContentValues values = new ContentValues();
        
        try
        {
            String memo = mSubjectEditText.getText().toString();
            String sLocation = mLocationEditText.getText().toString();
            String newnote = noteToString(mMemoEditText);

            //PlanPlus takes the subject from the note
            if(App.isPlanPlus(getContext()) == true)
            {
            	// In PlanPlus mode the subject comes from the note text, and that prefix is cut
            	// from the body. If the subject were "Trip" for "Trip\n\nPack", the body would
            	// become "\n\nPack". The combined note trims that to "Trip\n\nPack", but the
            	// "newnote" value keeps the leading newlines.
            	memo = PlanPlusSync.getMemoSubjectFromNote(newnote);
            	if(memo != null && memo.length() > 0)
            	{
                	if(newnote.startsWith(memo) == true && memo.length() > 0)
                		newnote = newnote.substring(memo.length());//Remove the subject from the note	
            	}
            }
            
            // don't allow null entries.
            if(memo == null)
        		memo = "";
            if(newnote == null)
            	newnote = "";
            String sTrimmedSubject = memo.trim();

            // The stored note is the subject followed by two newlines and the note
            String note;
            // The combined note joins the trimmed subject and the trimmed body with a blank line,
            // so " Hi " and "text " give "Hi\n\ntext". With an empty body it is just "Hi". The
            // "subject" value is stored untrimmed.
            if(newnote != null && newnote.length() > 0)
            	note = sTrimmedSubject + "\n\n" + newnote.trim();
            else
            	note = sTrimmedSubject;
            
            long lPrivate = 0;
            if(m_checkPrivate.isChecked())
            	lPrivate = 1;
            
	        //note is the combination of subject and newnote
	        values.put("note", note);
	        values.put("subject", memo);
	        values.put("newnote", newnote);
	        // The first category is stored on its own, next to the normalized list of all
	        // categories.
	        values.put("clxcategory", Categories.getFirstCategory(m_sCategories));
	        values.put("multiCategory", Categories.getNormalizedCategoryList(m_sCategories));
	        // The record type is 4 for memos, and both modifiedHH and sortTime are set to the
	        // current time at each build.
	        values.put("recordType", (short)4);
	        values.put("modifiedHH", System.currentTimeMillis());
	        values.put("private", lPrivate);
	        values.put("multiContactIds", getLinkIds());
	        values.put("multiContactNames", getLinkNames());
	        
            values.put("sortTime", System.currentTimeMillis());

            //Save location info
		    values.put("location", sLocation);
		    values.put("locLat", m_cLocation.Latitude);
		    values.put("locLong", m_cLocation.Longitude);
	        values.put("locCompany", m_cLocation.Company);
	        values.put("locStreet", m_cLocation.Street);
	        values.put("locCity", m_cLocation.City);
	        values.put("locState", m_cLocation.State);
	        values.put("locZip", m_cLocation.Zip);
	        values.put("locCountry", m_cLocation.Country);        
            values.put("locMapFile", m_cLocation.MapFile);
            values.put("locMapFileOther", m_cLocation.MapFileOther);
            values.put("locMapType", m_cLocation.MapType);
            
            // No date is stored as 0, the same value cursorToUI and updateDateTime treat as not
            // set.
            values.put("date", mDate != null ? mDate.getTime() : 0L);

            if(m_cSpinnerOwner != null && isOwnerSupported() == true)
        		values.put("userID", getOwner(m_cSpinnerOwner));
        }
        catch(Exception E)
        {
        	Log.e(TAG, "recordToContentValues()", E);
        	return values;
        }
        
        return values;
    }

    /**
     * @return False if there is no database, otherwise true.
     */
    public boolean saveRecord()
    {
    	super.saveRecord();
        
        if(App.DB == null)
        	return false;
        
    	try
    	{
	    	// constants for the database update call
	        ContentValues values = recordToContentValues();
	        
	        String sNote = values.getAsString("note");
	        String sLocation = null;
	        if(values.containsKey("location") == true)
	        	sLocation = values.getAsString("location");
	        	
	        //Did they enter anything?
	        boolean bContent = ((sNote != null && sNote.length() > 0) || (sLocation != null && sLocation.length() > 0));
	        
	        if(m_bIsTemplate == true)
	        {
	    		ContentValues valuesTemplate = App.DB.memoToTemplate(values);
	    		valuesTemplate.put("name",  ((EditText)findViewById(R.id.editTextTemplateName)).getText().toString());
	    		valuesTemplate.put("modifiedHH", System.currentTimeMillis());

	    		// A template is saved if it has content or a name. It is updated only when an
	    		// existing template is being edited. Otherwise it is inserted, and m_lRecordID
	    		// takes the new template id.
	    		if(bContent == true || valuesTemplate.getAsString("name").length() > 0)
	    		{
			    	if(m_lRecordID > 0 && m_lTemplateFromID == 0)
		        		App.DB.updateTemplate(m_lRecordID, valuesTemplate);
		        	else
		        		m_lRecordID = App.DB.insertTemplate(valuesTemplate);
	    		}
	        }
	        else
	        {
	        	long lID;
	        	
				AttachmentListControl cAttachmentListControl = (AttachmentListControl)findViewById(R.id.attachmentListControl); 
		        // For an existing memo the attachments are synced first. The memo is then written,
		        // and the change reported, only when its values or its attachments differ, so an
		        // unchanged memo causes no write and no toast.
		        if(m_lRecordID > 0)//Are we updating or inserting?
		        {
		        	//See if any attachments were added/deleted
		            boolean bChangedAttachments = App.DB.updateAttachmentsForRecord(4, m_lRecordID, cAttachmentListControl.getAttachments());
		        	
		        	if(App.DB.isMemoChanged(values, m_lRecordID) == true || bChangedAttachments == true)
		        	{
	                    Toast.makeText(getContext(), R.string.save_record, Toast.LENGTH_SHORT).show();
	                    App.DB.updateMemo(m_lRecordID, values);
	                    updateLinkedContactsHasHistory();//If linked the linked contact use the history icon
	        		    onUserChangedRecord(4, m_lRecordID);
		        	}
		        }
		        else if(bContent == true)//Only add if - we have text for the note
		        {
                    Toast.makeText(getContext(), R.string.save_record, Toast.LENGTH_SHORT).show();
		            lID = App.DB.insertMemo(values);
		            if(lID >= 0)
		            {
		            	m_lRecordID = lID;
		            	App.DB.updateAttachmentsForRecord(4, m_lRecordID, cAttachmentListControl.getAttachments());
		            }
                    updateLinkedContactsHasHistory();//If linked the linked contact use the history icon
        		    onUserAddedRecord(4, m_lRecordID);
		        }
	        }
    	}
    	catch(Exception E)
        {
        	Log.e(TAG, "saveMemo failed", E);
        }

        return true;
    }
    
    /**
     * The memo record type, the same 4 used for attachments and change notifications.
     */
    protected int getRecordType()
    {
        return 4;
    }

    @Override
    public long getAddDate()
    {
    	// Memos report no add date.
    	return 0;
    }
    
    /**
     * Templates are deleted at once. Memos are deleted only after the confirmation callback, and
     * only then are the result code set and the screen closed. Nothing happens for an unsaved
     * record or without a database.
     */
    protected void onDelete()
    {
    	super.onDelete();
    	
        if(m_lRecordID > 0 && App.DB != null)
        {
        	if(m_bIsTemplate == true)
        	{
        		App.DB.deleteTemplate(m_lRecordID);
	            m_iResultCode = RESULT_DELETED;
	            finish();
        	}
        	else
        	{
	            App.deleteMemoConfirm(getContext(), m_lRecordID, new DejaLink.GenericCallback()
	            {
					public void onComplete(int iValue)
					{
						m_iResultCode = RESULT_DELETED;
	        		    onUserDeletedRecord(4, m_lRecordID);
						finish();
					}
	            });
        	}
        }    	
    }
    
    
    @Override
    protected void showTemplateViews(boolean bShow)
    {
        // Shows or hides the row that holds the template name, which loadRecord and saveRecord
        // read for templates.
        findViewById(R.id.linearLayoutTemplate).setVisibility(bShow ? View.VISIBLE : View.GONE);
    }
    
    @Override
    protected boolean useCardTheme()
    {
    	return App.useInterfaceV4OrHigher(getContext());
    }
    
    protected EditText getNoteField()
    {
    	// Looks up the memo body editor by id each time instead of using the cached field.
    	return (EditText)findViewById(R.id.memo_memo);
    }
    
    // This called when a contact has been selected
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	//If we add a linked contact lets create a location based on the address
    	if(requestCode == ACTIVITY_CONTACTPICKER) 
    	{
            if(App.getPrefBool("locationLinkedContacts") == true)
            {
        		int iLocationLength = mLocationEditText.getText().toString().length();
        		if(resultCode == RESULT_OK && iLocationLength == 0) 
        		{
	        		long lContactID = data.getLongExtra("extraContactID", 0);
	    			Cursor cursor = null;
	    			if(App.DB != null)
	    				cursor = App.DB.getContact(lContactID);
	    			if(cursor != null)
	    			{
	    				if(cursor.moveToFirst() == true)
	    				{
			                String city = cursor.getString(71);
			                String state = cursor.getString(53);
			                String zip = cursor.getString(68);
			                String country = cursor.getString(74);
			                if(city != null && city.length() > 0)
			                {
			                	mLocationEditText.setText(city + ", " + state + ", " + zip + " " + country);
			                }
	    				}
		                cursor.close();
	    			}
        		}
            }
    	}
    }
    
    @Override
    public void onLocationResult(int iRequestCode, boolean bSuccess, LocationPickerDialog.LocationInfo cLocation)
    {
    	// A failed or cancelled pick leaves both the location object and the text unchanged.
    	if(bSuccess == true)
    	{
    		m_cLocation = cLocation;
        	mLocationEditText.setText(m_cLocation.getLocationText());
    	}
    }
    
    @Override
    protected LocationPickerDialog.LocationInfo getLocationInfo(int iType)
    {
        // Copies the typed location text into Name, so the picker starts from what the field
        // currently shows.
        if(m_cLocation != null && mLocationEditText!= null)
        	m_cLocation.Name = mLocationEditText.getText().toString();
        return m_cLocation;
    }
    
	@Override
    protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = super.onCreateDialog(id);
		
        // The base class builds its dialogs first. Only the date-time id replaces that result with
        // a picker whose minute step comes from "timePickerInterval", default 5.
        switch (id) 
        {
        case DATETIME_DIALOG_ID:
        	dialog = new ClxDateTimePickerDialog(getContext(), getDialogTheme());
        	((ClxDateTimePickerDialog)dialog).setTimeInterval((int)App.getPrefLong("timePickerInterval", 5L));
        	((ClxDateTimePickerDialog)dialog).setOnDateTimeSelectedListener(new ClxDateTimePickerDialog.OnDateTimeSelectedListener() 
            {
				@Override
				public void onDateTimeSelected(long lDate, long lTime, boolean bAllDay) 
				{
					// For an all-day pick, the date and time values are moved into the default
					// time zone while keeping their clock time. mDate takes only the date value.
					if(bAllDay == true)
					{
						lDate = ClSqlDatabase.changeTimeZoneAndKeepTime(lDate, TimeZone.getDefault().getID());
						lTime = ClSqlDatabase.changeTimeZoneAndKeepTime(lTime, TimeZone.getDefault().getID());
					}
					mDate = new Date(lDate);
					updateDateTime();
				}            	
            });
            break;
        }
        
        return dialog;
	}
	
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) 
    {
    	super.onPrepareDialog(id, dialog);
    	
        switch (id) 
        {
        case DATETIME_DIALOG_ID:
        	ClxDateTimePickerDialog dateTimePickerDialog = (ClxDateTimePickerDialog)dialog;
    		// When there is no date, the picker is not initialized here. A date at time 0 is
    		// replaced with the current time before the picker is initialized. Templates get a
    		// picker whose date cannot be edited.
    		if(mDate != null)
    		{
    			if(mDate.getTime() == 0)
    				mDate = new Date(System.currentTimeMillis());
    			
        		if(m_bIsTemplate == true)
        			dateTimePickerDialog.setDateEditable(false);
        		
    			dateTimePickerDialog.initialize(mDate.getTime());
    		}
            break;
        }
    }

    private void updateDateTime()
    {
        // Setting the checkbox fires its listener only when the state changes, which calls
        // onHasDateChanged and then this method again. For an mDate at time 0, unchecking the box
        // runs onHasDateChanged(false), so mDate becomes null. The second call then finds the box
        // already in the right state and stops.
        if(mDate != null && mDate.getTime() != 0)
        {
        	if(mDate_Button != null)
	            mDate_Button.setText(ClxSimpleDateFormat.getDateFormat(getContext()).format(mDate) + " " +  
	                    ClxSimpleDateFormat.getTimeFormat(getContext()).format(mDate));
        	if(mCheck_HasDate != null)
        		mCheck_HasDate.setChecked(true);
        }
        else
        {
        	if(mDate_Button != null)
        		mDate_Button.setText(getString(R.string.not_set));
        	if(mCheck_HasDate != null)
        		mCheck_HasDate.setChecked(false);
        }
    }
    
    private void onHasDateChanged(boolean bChecked)
    {
    	// Checking the box keeps an existing date or starts from the current time. Unchecking it
    	// removes the date entirely.
    	if(bChecked == true)
    	{
    		if(mDate == null)
    			mDate = new Date(System.currentTimeMillis());
    	}
    	else
    		mDate = null;
    	updateDateTime();
    }

    protected void onMarkPrivate()
    {
    	// Looks up the private checkbox again by id and does nothing if the layout lacks it.
    	CheckBox chkPrivate = (CheckBox)findViewById(R.id.CheckBoxPrivate);
    	if(chkPrivate != null)
    		chkPrivate.setChecked(true);
    }
    
    private void addContactAddressToLocation(long lContactID)
    {
    	// Fills the location field from the contact's address, using the overload that takes the
    	// target field.
    	addContactAddressToLocation(lContactID, mLocationEditText);
    }
    
    protected void focusOnField()
    {
    	// Focuses at most once per m_bFocusedOnField cycle. A non-zero m_iFocusIDOnResume passes
    	// the work to the base class and returns before the flags are reset. A field value of 1
    	// scrolls to the end of the note with a toast. Any other value except -1 focuses the end
    	// of the subject.
    	if(m_bFocusedOnField == true)
    		return;
    	
    	Log.d(TAG, "focusOnField(" + m_iFocusIDOnResume + ", " + m_focusField + ")");
        if(m_iFocusIDOnResume != 0)
        {
            super.focusOnField();
            return;
        }
        else if(m_focusField != -1)
        {
            if(m_focusField == 1)
            {
            	Toast cToast = Toast.makeText(getContext(), R.string.scrolling_to_end_of_note, Toast.LENGTH_SHORT); 
            	cToast.show();
                focusAtEndOfField(mMemoEditText);
            }
            else
                focusAtEndOfField(mSubjectEditText);
        }
        m_focusField = 0;
        m_bFocusedOnField = true;
    }
    
}
