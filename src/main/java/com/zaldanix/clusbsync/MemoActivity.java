/*
 * Lets the user create, edit or delete a single memo record, or a memo template, and store it
 * through App.DB. onCreate reads the intent action to pick the record id: edit, new, or a new
 * "note to self" from shared content. It then builds the views. Each onResume calls loadRecord,
 * which fills the views through cursorToUI from a database cursor, or from intent extras when
 * there is no record. saveRecord turns the views back into ContentValues with
 * recordToContentValues and then inserts or updates. The date, location, private flag, categories,
 * links and attachments travel along the same load and save path.
 */
package com.zaldanix.clusbsync;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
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

import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Memos;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.TimeZone;

/**
 * Edit screen for record type 4. It also listens for key presses so that typing can mark the memo
 * as changed.
 */
public class MemoActivity extends BaseEditActivity implements View.OnKeyListener
{
	private static final String TAG = "MemoActivity";
	/**
	 * Set to true by onKey on every key-down event.
	 */
	private   Boolean mIsDirty    = false;
	private EditText  mMemoEditText       = null;
	private AutoCompleteTextView mSubjectEditText = null;
	private CheckBox  m_checkPrivate      = null;
	private TextView  mLocationLabel      = null;
	private EditText  mLocationEditText   = null;
	/**
	 * The location being edited. A picker result replaces it, and cursorToUI fills it from columns
	 * 16 to 28. getLocationInfo overwrites its Name with the typed text, and recordToContentValues
	 * saves its fields.
	 */
	private LocationPickerDialog.LocationInfo m_cLocation = new LocationPickerDialog.LocationInfo();
	private Button    mDate_Button        = null;
	private CheckBox  mCheck_HasDate      = null;
	/**
	 * Always returns zero.
	 */
	public long getAddDate () { return (long)0; }
	/**
	 * Record type 4 is the same code this class passes to the attachment calls, the user-record
	 * callbacks and the "recordType" value.
	 */
	protected int getRecordType () { return 4; }
	public static final String EXTRA_ACCOUNT = "com.google.android.gm.extra.ACCOUNT";
	/**
	 * A null date, or one whose time is 0, counts as "no date". updateDateTime shows such a date
	 * as not set, and it is saved as 0.
	 */
	private Date mDate = null;
	/**
	 * Set only for SEND and AUTO_SEND actions. In that case cursorToUI fills the subject and may
	 * read EXTRA_STREAM.
	 */
	private boolean m_bIsNoteToSelf = false;
	
	// Date / Time Dialogs
    public static final int DATETIME_DIALOG_ID = 1;

    public static final String ACTION_AUTO_SEND="com.google.android.gm.action.AUTO_SEND";
    
	public MemoActivity()
	{
		
	}
	
    /** Called when the activity is first created. */
    protected void onCreate(Bundle savedInstanceState) 
    {
    	String sAction = null;
		
        super.onCreate(savedInstanceState);
        
		m_bUseSideMenu = false;

        // The temporary result code -11 makes the next onResume skip loadRecord once, so the
        // restored view state is not overwritten. onResume then resets the code to RESULT_OK.
        if(savedInstanceState != null)   // if we're restoring state we set a temporary state to prevent from reloading
        	m_iResultCode = -11;
        
		// Get the intent the started this activity since we may need to do something based on what user requested
		Intent intent = getIntent();
		if(intent != null)
		{
			sAction = intent.getAction();
		}
		else sAction = null;
		
		// For ACTION_EDIT the id is the last segment of the data URI, so a URI ending in "/42"
		// edits record 42. Both insert and send use -1, which loadRecord treats as a new record.
		if(sAction != null && Intent.ACTION_EDIT.equals(sAction))
		{
			Uri uri = null;
			
			if(intent != null)
				uri = intent.getData();
			
			if(uri != null)
			{
				m_lRecordID = Long.parseLong(uri.getLastPathSegment());
			}
		}
		else if(sAction != null && Intent.ACTION_INSERT.equals(sAction))
			m_lRecordID = -1;
		else if(sAction != null && (Intent.ACTION_SEND.equals(sAction) || sAction.equalsIgnoreCase(ACTION_AUTO_SEND)))
		{
			// Shared content becomes a new "note to self" memo
			m_lRecordID = -1;
			m_bIsNoteToSelf = true;
		}
		else
		{
			// When the action is unknown, the activity finishes before any view is built, so
			// initializeView never runs.
			m_lRecordID = -2;
			Log.e(TAG, "Unknown action, exiting");
			finish();
			return;
		}
		
        // Window features must be requested before a content view is set, and initializeView calls
        // setContentView, so this call must come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initializeView();
 
    }

	protected void initializeView()
	{		
		super.initializeView();

		// On a tablet sub screen no layout or title bar is set up here. findViewById then relies
		// on a layout that already exists.
		if(!isTabletSubScreen())
		{		
			if(App.useInterfaceV4OrHigher(getContext()))
				setContentView(R.layout.memo_edit_newinterface);
			else
				setContentView(R.layout.memo);
			showTemplateViews(m_bIsTemplate);
		}
		m_iViewParentID = R.id.LinearLayout01;

        if(!isTabletSubScreen())
        	TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 19);
		
		if(isSmallEditScreen())
			Utility.changeEditText((ViewGroup)findViewById(R.id.LinearLayout01));
		
		mMemoEditText     = (EditText) findViewById(R.id.memo_memo);
		mSubjectEditText  = (AutoCompleteTextView) findViewById(R.id.memo_subject);
		mLocationLabel    = (TextView) findViewById(R.id.location_label);
		mLocationEditText = (EditText) findViewById(R.id.location);
		mDate_Button      = (Button) findViewById(R.id.date_button);
		mCheck_HasDate    = (CheckBox) findViewById(R.id.checkBoxHasDate);
		m_checkPrivate    = (CheckBox) findViewById(R.id.CheckBoxPrivate);

		initializeCategories(R.id.memo_category_entries, R.id.button_category_add, false);
		Utility.fixLargeEditText(mMemoEditText);
		initializeLinking(R.id.memo_linkinginfo_links, R.id.button_link_add, false);
		
		LinearLayout layout_parent = (LinearLayout)findViewById(R.id.LinearLayout01);
		updateAllFonts(layout_parent);
		updateCardTheme((LinearLayout)findViewById(R.id.LinearLayout01), m_iThemeID);
		
        // setup context menu
        registerForContextMenu(findViewById(m_iContextViewID));
        initContextMenu();
        
        // Set focus to the memo part so we get the keyboard and all that sutff
        if(m_focusField == 1)
        {
            // The focus change is posted to the handler, so it runs after initializeView returns.
            // It therefore wins over the subject focus request at the end of this method and
            // places the caret after the last character of the memo.
            m_handler.post(new Runnable() 
            {
                public void run() 
                {
                    EditText list = mMemoEditText;
                    
                    // set to last character in text
                    int len = list.getText().toString().length();
                    list.requestFocus();
                    list.setSelection(len);
                }
            });
        }
        
        // Subject autocomplete is used only when the "autoComplete" preference equals 1, which is
        // its default.
        if(App.getPrefLong("autoComplete", 1) == 1)
        {                    	
        	setupAutocomplete((AutoCompleteTextView)findViewById(R.id.memo_subject), 6L);
        }
        
       	((AttachmentListControl)findViewById(R.id.attachmentListControl)).setThemeID(m_iThemeID);
       	initializeAttachmentListControl((AttachmentListControl)findViewById(R.id.attachmentListControl));
        updateNoteFontSize(mMemoEditText);
        
		// In PlanPlus mode the subject and grouping fields are hidden. cursorToUI and
		// recordToContentValues then fold the subject into the memo text.
		if(App.isPlanPlus(getContext()))
		{
			findViewById(R.id.linearLayoutCategory).setVisibility(View.GONE);
			findViewById(R.id.linearLayoutLinking).setVisibility(View.GONE);
			findViewById(R.id.attachmentListControl).setVisibility(View.GONE);
			findViewById(R.id.memo_subject_label).setVisibility(View.GONE);
			findViewById(R.id.memo_subject).setVisibility(View.GONE);
		}        
        
        // Only some layouts contain this button, so it is wired up only when present.
        if(findViewById(R.id.buttonNoteDateTime) != null)
        	findViewById(R.id.buttonNoteDateTime).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0)
				{
					onNoteDateTime();
				}
			});

        setupLocationField(mLocationEditText, (ImageView)findViewById(R.id.imageLocationPickerSearch), 1);
		
		// Date editing is wired up only for non-templates. The has-date checkbox is assumed to
		// exist whenever the date button does.
		if(mDate_Button != null && !m_bIsTemplate)
		{
			mDate_Button.setOnClickListener(new Button.OnClickListener()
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
        
        mSubjectEditText.requestFocus();
	}


    /**
     * A cancelled pick leaves the current location unchanged. A confirmed pick replaces the whole
     * object and shows its text.
     */
    @Override
	public void onLocationResult(int requestCode, boolean bOK, LocationPickerDialog.LocationInfo location)
    {
    	if(bOK)
    	{
    		m_cLocation = location;
    		mLocationEditText.setText(m_cLocation.getLocationText());
    	}
    }

    /**
     * Copies the text of the location field into the stored location and returns it.
     */
    protected LocationPickerDialog.LocationInfo getLocationInfo(int iListener)
    {
    	// Only the name is synced from the text field, so typed text replaces the picked name
    	// while the address and coordinates stay as they were.
    	if(m_cLocation != null && mLocationEditText != null )
    		m_cLocation.Name = mLocationEditText.getText().toString();
    	
    	return m_cLocation;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        
        // if we're restoring state we set a temporary state to prevent from reloading
        try
        {        
	        // Exceptions are caught and logged so that a failed load does not abort onResume. Both
	        // flags are cleared afterwards, so the next resume loads again.
	        if(m_iResultCode != -11 && m_bSkipLoad == false)
	        	loadRecord();
	        m_iResultCode = Activity.RESULT_OK;
	        m_bSkipLoad = false;
        }
        catch(Exception ex)
        {
        	Log.e(TAG, "onResume()", ex);
        }
    }

	/**
	 * Returns false, so the view still handles the key normally.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) 
	{
		if(event.getAction() == KeyEvent.ACTION_DOWN)
			mIsDirty = true;
		
		return false;
	}
	
	/**
	 * Reads columns by fixed position: 9 is the memo, 1 the subject and 3 the combined note. A
	 * null cursor means a new record; its fields then come from intent extras and preferences.
	 * Both paths end by refreshing the date display.
	 */
	protected void cursorToUI(android.database.Cursor cursor) 
	{	
		Intent intent = getIntent();
		if(cursor != null)
		{
			String sMemo             = cursor.getString(9);
			String sSubject          = cursor.getString(1);
			String sNewNote          = cursor.getString(3);

			if(sMemo == null)    sMemo    = "";
			if(sSubject == null) sSubject = "";
			if(sNewNote == null) sNewNote = "";

            // if we have no memo text and a multi-line note then split and set again
			if(sMemo.equals("") && sNewNote.contains("\n"))
			{
				// If the memo column is empty but the combined note has several lines, the note is
				// split: element 0 becomes the subject and element 1 the body.
				String[] sSplit = Memos.splitNoteField(sNewNote);
				sSubject = sSplit[0];
				sMemo    = sSplit[1];
			}
			
			// Example: when newnote is empty, subject "Call" and memo "Bob" become "Call\n\nBob".
			// If the text starts with the subject twice, as in "A\n\nA\n\nx", the first copy is
			// removed, giving "A\n\nx".
			if(App.isPlanPlus(getContext()))
			{
				// Subject and note are shown as a single text
				if(sNewNote.length() > 0)
					sMemo = sNewNote;
				else sMemo = (sSubject.trim() + "\n\n" + sMemo.trim()).trim();
				if(sMemo.indexOf(sSubject + "\n\n" + sSubject) == 0)
					sMemo = sMemo.substring(sSubject.length()).trim();
			}
			
			if(mMemoEditText != null)
			{
				// TextView applies its input filters inside setText, so the filter is removed
				// first to keep a long loaded memo from being cut.
				removeLengthFilter(mMemoEditText);
				mMemoEditText.setText(sMemo, TextView.BufferType.EDITABLE);
			}
			
			if(mSubjectEditText != null)
				mSubjectEditText.setText(sSubject, TextView.BufferType.EDITABLE);
			
			String sLocation = cursor.getString(16);
			if(mLocationEditText != null)
				mLocationEditText.setText(sLocation);
			
			// The multi-category column 4 takes precedence. Column 2 is the fallback when it is
			// empty.
			String sCategory = cursor.getString(4);
			if(sCategory == null || sCategory.length() == 0)
			{
				sCategory = cursor.getString(2);
			}
				
			// Any value in column 5 greater than zero marks the memo private.
			if(cursor.getLong(5) > 0) 
				m_checkPrivate.setChecked(true);
			else
				m_checkPrivate.setChecked(false);
			
			addLinks(cursor.getString(10), cursor.getString(11), "");
			
			updateCategory(sCategory);

			AttachmentListControl attachmentLayout = (AttachmentListControl)findViewById(R.id.attachmentListControl);
			attachmentLayout.clearAttachments();
			// Clearing first matters because loadRecord runs on every resume and would otherwise
			// add the same attachments again.
			attachmentLayout.addAttachments(App.DB.getAttachmentInfos(4, cursor.getLong(0)));
			BaseActivity.updateAllFonts(attachmentLayout);

			// Column 17 holds longitude and column 18 latitude, in that order.
			m_dLocationLongitude = cursor.getDouble(17);
			m_dLocationLatitude  = cursor.getDouble(18);
			m_cLocation.Name     = cursor.getString(16);
			m_cLocation.Latitude = cursor.getDouble(18);
			m_cLocation.Longitude= cursor.getDouble(17);
			m_cLocation.Company  = cursor.getString(20);
			m_cLocation.Street   = cursor.getString(21);
			m_cLocation.City     = cursor.getString(22);
			m_cLocation.State    = cursor.getString(23);
			m_cLocation.Zip      = cursor.getString(24);
			m_cLocation.Country  = cursor.getString(25);
			m_cLocation.MapFile  = cursor.getString(27);
			m_cLocation.MapFileOther = cursor.getString(28);
			m_cLocation.MapType  = cursor.getInt(26);
			// A stored 0 becomes Date(0). updateDateTime shows it as not set and, through the
			// checkbox listener, clears it to null.
			mDate                = new Date(cursor.getLong(29));
		}
		else
		{
			// For a new record the category comes from the "extraCategory" extra, which is skipped
			// on a tablet sub screen. Failing that it comes from the "defaultCategoryMemo"
			// preference. A value of "-" means no category.
			String sCategory = null;
			if(!isTabletSubScreen() && intent != null)
				sCategory = intent.getStringExtra("extraCategory");
			else sCategory = null;
			if(sCategory == null || sCategory.length() == 0)
				sCategory = App.getPrefStr("defaultCategoryMemo", "");
			if(sCategory == null || sCategory.equalsIgnoreCase("-"))
				sCategory = "";
			
			if(intent != null)
				addLinks(intent.getStringExtra("extraMultiContactIds"), intent.getStringExtra("extraMultiContactNames"), "");
			updateCategory(sCategory);
			
			if(intent != null)
			{
				if(intent.getBooleanExtra("extraPrivate", false))
					m_checkPrivate.setChecked(true);				
				// EXTRA_TEXT is applied after extraNote, so it wins when both are present.
				if(intent.hasExtra("extraNote"))
					mMemoEditText.setText(intent.getStringExtra("extraNote"));
				
				if(intent.hasExtra(Intent.EXTRA_TEXT))
					mMemoEditText.setText(intent.getStringExtra(Intent.EXTRA_TEXT));
				
				if(m_bIsNoteToSelf)
				{
					// A shared stream replaces the memo text with the content read from it.
					// Streams that resolve into this app's own data directory or provider are
					// logged and skipped.
					mSubjectEditText.setText(getString(R.string.note_to_self));
					if(intent.hasExtra(Intent.EXTRA_STREAM))
					{
						String sStreamURI = intent.getExtras().get(Intent.EXTRA_STREAM).toString();
						if(isOwnPrivateUri(Uri.parse(sStreamURI)))
						{
							Log.e(TAG, "cursorToUI() stream refers to application data, ignored");
						}
						else
						{
							String sFile = getStringFromStream(sStreamURI);
							mMemoEditText.setText(sFile);
						}
					}
				}
			}
			// New records start without a date.
			mDate = null;
		}
		
		updateDateTime();
	}
	
	/**
	 * Picks one of three sources: an existing template, a memo converted into a template (when
	 * m_lTemplateFromID is non-zero), or a plain memo. It opens and closes its cursors and logs
	 * any exception. Ids of zero or below load a blank record.
	 */
	protected void loadRecord() 
	{
		super.loadRecord();
		
		try
		{
	        if(m_lRecordID > 0 && App.DB != null)	
	        {
	        	Cursor cursorNew = null;
	        	Cursor cursorTemplateProperties = null;
	        	
				if(m_bIsTemplate)
				{
					// A zero m_lTemplateFromID means m_lRecordID is a template id. Otherwise
					// m_lRecordID is a memo id, and the memo is converted into template form.
					if(m_lTemplateFromID == 0)
					{
						Cursor templateCursor = App.DB.getTemplate(m_lRecordID);
						cursorTemplateProperties = templateCursor;
						if(templateCursor != null && templateCursor.moveToFirst())
						{
							cursorNew = App.DB.templateToMemo(templateCursor);
						}
						else cursorNew = null;
					}
					else
					{
						Cursor memoCursor = App.DB.getMemo(m_lRecordID);
						if(memoCursor != null)
						{
							if(memoCursor.moveToFirst())
							{
								// The memo is converted to template values, its JSON "data" is
								// unpacked, and the result is rebuilt as a cursor with the type-4
								// fields. cursorToUI reads by fixed position, so that field order
								// must match the memo cursor.
								ContentValues values = App.DB.memoToTemplate(ClSqlDatabase.cursorToContentValues(memoCursor));
								String sJSON = values.getAsString("data");
								values = ClSqlDatabase.JSONtoContentValues(sJSON);
								cursorNew = ClSqlDatabase.contentValuesToCursor(ClSqlDatabase.getFields(getRecordType()), values);									
							}
							else cursorNew = null;
							memoCursor.close();
						}
						else cursorNew = null;
					}
				}
				else cursorNew = App.DB.getMemo(m_lRecordID);
	            
	            if(cursorNew != null)
	            {
	            	if(cursorNew.moveToFirst())
		            {
	            		cursorToUI(cursorNew);
	            		// The template name is read from column 1 of the template cursor. That
	            		// cursor exists only on the template-by-id path.
	            		if(m_bIsTemplate && cursorTemplateProperties != null)
						{
							EditText editText = (EditText)findViewById(R.id.editTextTemplateName);
							editText.setText(cursorTemplateProperties.getString(1));
						}	            			
		            }
	            	cursorNew.close();
	            }
	            if(cursorTemplateProperties != null)
	            	cursorTemplateProperties.close();
	        }       	        
	        else cursorToUI(null);
		}
		catch(Exception ex)
		{
			Log.e(TAG, "loadRecord()", ex);
		}
	
	    // Reads the subject view, which cursorToUI has just filled for an existing record.
	    if(m_lRecordID > 0)
	    {
	        Log.d(TAG, "loadRecord() " + mSubjectEditText.getText());
	    }
	    else Log.d(TAG, "loadRecord() [new record]");
	}
	
	/**
	 * The combined "note" is the trimmed subject, plus a blank line and the trimmed body when the
	 * body is not empty. For example, " Shop " and "milk\n" give "Shop\n\nmilk". If an exception
	 * occurs, the values gathered so far are returned.
	 */
	protected android.content.ContentValues recordToContentValues()
	{
		ContentValues values = new ContentValues();
		
		try
		{
			String sSubject = mSubjectEditText.getText().toString();
			String sNote    = mMemoEditText.getText().toString();
			String sLocation= mLocationEditText.getText().toString();
			long   lPrivate = 0;
	
			if(App.isPlanPlus(getContext()))
			{
				// In PlanPlus mode the subject is derived from the note text. If the note starts
				// with that subject, the subject is removed from the body so it is not stored
				// twice.
				sSubject = PlanPlusSync.getMemoSubjectFromNote(sNote);
				if(sSubject != null && sSubject.length() > 0 && sNote.startsWith(sSubject))
					sNote = sNote.substring(sSubject.length());
			}
			
			if(sSubject == null) sSubject = "";
			if(sNote    == null) sNote    = "";
	
			String note = sSubject.trim();
			if(sNote.length() > 0)
				note += "\n\n" + sNote.trim();
			
			if(m_checkPrivate.isChecked()) 
				lPrivate = 1;
	
	        values.put("note",              note);
	        values.put("subject",           sSubject);
	        values.put("newnote",           sNote);
	        // The first category and the normalized list are both taken from the same
	        // m_sCategories.
	        values.put("clxcategory",       Categories.getFirstCategory(m_sCategories));
	        values.put("multiCategory",     Categories.getNormalizedCategoryList(m_sCategories));
	        values.put("recordType",        (short)4); 
	        // The modification time and the sort time are both set to the current time when the
	        // values are built.
	        values.put("modifiedHH",        System.currentTimeMillis());
	        values.put("private",           lPrivate);
	        values.put("multiContactIds",   getLinkIds());
	        values.put("multiContactNames", getLinkNames());
	        values.put("sortTime",          System.currentTimeMillis());
	        
			values.put("location",          sLocation);
			values.put("locLat",            m_cLocation.Latitude);
			values.put("locLong",           m_cLocation.Longitude);
			values.put("locCompany",        m_cLocation.Company);
			values.put("locStreet",         m_cLocation.Street);
			values.put("locCity",           m_cLocation.City);
			values.put("locState",          m_cLocation.State);
			values.put("locZip",            m_cLocation.Zip);
			values.put("locCountry",        m_cLocation.Country);
			values.put("locMapFile",        m_cLocation.MapFile);
			values.put("locMapFileOther",   m_cLocation.MapFileOther);
			values.put("locMapType",        m_cLocation.MapType);
			// A missing date is stored as 0, which cursorToUI reads back as an unset date.
			values.put("date",              mDate == null ? 0 : mDate.getTime());
		}
		catch(Exception ex)
		{
			Log.e(TAG, "recordToContentValues()", ex);
		}
						
        return values;
	}

	
	/**
	 * Returns false only when there is no database. An exception during saving is logged and still
	 * returns true.
	 */
	public boolean saveRecord() 
	{
		super.saveRecord();

		
		if(App.DB != null)
		{
			try 
			{
				ContentValues values = recordToContentValues();
				String note = values.getAsString("note");
				String location = null; 
				if(values.containsKey("location")) 
					location = values.getAsString("location");
				// Because && binds tighter than ||, this means "the note is non-empty or the
				// location is non-empty".
				boolean memoSet      = note != null && note.length() > 0 || 
									   location != null && location.length() > 0; 
	
				if(m_bIsTemplate)
				{
					ContentValues valuesTemplate = App.DB.memoToTemplate(values);
					EditText editText = (EditText)findViewById(R.id.editTextTemplateName);
					valuesTemplate.put("name",           editText.getText().toString());				
			        valuesTemplate.put("modifiedHH",     System.currentTimeMillis());
			        // A template is kept if it has content or a name. An existing template is
			        // updated. A template made from a memo is inserted as a new template, and its
			        // id replaces m_lRecordID.
			        if(memoSet || valuesTemplate.getAsString("name").length() > 0)
			        {
			        	if(m_lRecordID > 0 && m_lTemplateFromID == 0)
			        		App.DB.updateTemplate(m_lRecordID, valuesTemplate);
			        	else m_lRecordID = App.DB.insertTemplate(valuesTemplate);
			        }
				}
				else
				{
					boolean attachmentsChanged = false;	
			        AttachmentListControl attachmentLayout = (AttachmentListControl)findViewById(R.id.attachmentListControl);
					if(m_lRecordID > 0)
					{
						// Attachments are updated first, and their change flag feeds the check, so
						// an attachment-only change still updates the memo and fires the change
						// callbacks.
						attachmentsChanged = App.DB.updateAttachmentsForRecord(4, m_lRecordID, attachmentLayout.getAttachments());
						
						// Only update if the memo changed
						if(App.DB.isMemoChanged(values, m_lRecordID) || attachmentsChanged)
						{
							Toast.makeText(getContext(), R.string.save_record, Toast.LENGTH_SHORT).show();
							App.DB.updateMemo(m_lRecordID, values);
						        
							updateLinkedContactsHasHistory();
							
							onUserChangedRecord(4, m_lRecordID);
						}
					}
					else
					{
						// Only save the memo if they added something to it
						if(memoSet)
						{
							Toast.makeText(getContext(), R.string.save_record, Toast.LENGTH_SHORT).show();
							// Attachments are stored only after a successful insert, because they
							// need the new row id.
							long row = App.DB.insertMemo(values);
							if(row >= 0)
							{
								m_lRecordID = row;
								App.DB.updateAttachmentsForRecord(4, m_lRecordID, attachmentLayout.getAttachments());
							}
							
							updateLinkedContactsHasHistory();
							
							onUserAddedRecord(4, m_lRecordID);
						}
					}
				}
			} 
			catch (Exception e) 
			{
				Log.e(TAG, "saveMemo failed", e);
			}
		}
		else return false;
				
		return true;
	}

	/**
	 * A template is deleted immediately. A memo is deleted only after the confirmation callback.
	 * Both set the result code to -10 and finish.
	 */
	@Override
    protected void onDelete() 
    {
		super.onDelete();
		
		if(m_lRecordID > 0 && App.DB != null)
    	{
    		if(m_bIsTemplate)
    		{
    			App.DB.deleteTemplate(m_lRecordID);
    			m_iResultCode = -10; 
				finish();
    		}
    		else
    		{
				// Ask for confirmation before deleting
				App.deleteMemoConfirm(getContext(),m_lRecordID, new DejaLink.GenericCallback(){

					@Override
					public void onComplete(int result)
					{
						// Set the result to be DELETED
						m_iResultCode = -10; 
						onUserDeletedRecord(4, m_lRecordID);
						finish();
					}
	    			
				});
			}
    	}
	}
	
	/**
	 * Reads the content at the given URI and returns it as a string
	 */
	protected String getStringFromStream(String sURI)
	{		
		// Returns null if the stream cannot be opened, if the resolver returns null, or if reading
		// fails.
		ContentResolver cr = getContext().getContentResolver();
		InputStream stream = null;
		String sFileText = null;

		try
		{
			stream = cr.openInputStream(Uri.parse(sURI));
			if(stream != null)
				sFileText = Utility.getStringFromInputStream(stream);
		} 
		catch (Exception e)
		{
			Log.e(TAG, "getStringFromStream()", e);
		}

		return sFileText;
	}
	
	/**
	 * Decides whether a shared URI points at this app's private data. A file URI counts when its
	 * canonical path lies in the data directory. A content URI counts when its provider belongs to
	 * this package. Other schemes never count.
	 */
	private boolean isOwnPrivateUri(Uri uri)
	{
		String sScheme = uri.getScheme();
		if(sScheme == null)
			return false;
		if(ContentResolver.SCHEME_FILE.equalsIgnoreCase(sScheme))
		{
			String sPath = uri.getPath();
			if(sPath == null)
				return false;
			try
			{
				// Canonical paths resolve ".." and symbolic links before the comparison. If
				// canonicalizing fails, the URI is treated as private, so the stream is skipped.
				String sDataDir = new File(getContext().getApplicationInfo().dataDir).getCanonicalPath();
				String sFilePath = new File(sPath).getCanonicalPath();
				// Requiring the separator means that, for a data dir D, a path like "Dx/f" does
				// not match while "D/f" does.
				return sFilePath.equals(sDataDir) || sFilePath.startsWith(sDataDir + File.separator);
			}
			catch(IOException e)
			{
				return true;
			}
		}
		if(ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(sScheme))
		{
			String sAuthority = uri.getAuthority();
			if(sAuthority == null)
				return false;
			// Any user-info part before the last '@' is dropped, so "user@auth" is looked up as
			// "auth".
			int iAt = sAuthority.lastIndexOf('@');
			if(iAt >= 0)
				sAuthority = sAuthority.substring(iAt + 1);
			ProviderInfo info = getContext().getPackageManager().resolveContentProvider(sAuthority, 0);
			return info != null && getContext().getPackageName().equals(info.packageName);
		}
		return false;
	}
	
	/**
	 * Shows or hides the template-name section to match the given flag.
	 */
	protected void showTemplateViews(boolean bShow)
	{
		if(bShow)
			findViewById(R.id.linearLayoutTemplate).setVisibility(View.VISIBLE);
		else findViewById(R.id.linearLayoutTemplate).setVisibility(View.GONE);
	}
	
	protected boolean useCardTheme()
	{
		return App.useInterfaceV4OrHigher(getContext());
	}
	
	@Override
	protected EditText getNoteField()
	{
		return (EditText)findViewById(R.id.memo_memo);
	}
	
	/**
	 * For request code 588202 the location is filled from the chosen contact's street, city, state
	 * and zip columns, formatted as "street, city, state zip". This happens only when the
	 * "locationLinkedContacts" preference is on, the result is OK, the location field is empty and
	 * the street is non-empty.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	switch (requestCode)
    	{
	  		case 588202:
	  			{
	  				if(App.getPrefBool("locationLinkedContacts"))
	  				{
		  	    		int iOldLen = mLocationEditText.getText().toString().length();
	    	    		if(resultCode == Activity.RESULT_OK && iOldLen == 0)
	    	    		{
	    	    			long lContactID = data.getLongExtra("extraContactID", 0);
	    	    			Cursor cursor = null;
	    	    			if(App.DB != null)
	    	    				cursor = App.DB.getContact(lContactID);
	    	    			
	    	    			String sStreet = null, sCity  = null, sState   = null, sZip     = null;
	    	    			if(cursor != null)
	    	    			{
	    	    				if(cursor.moveToFirst())
	    	    				{
	    	    					sStreet = cursor.getString(71);
	    	    					sCity   = cursor.getString(53);
	    	    					sState  = cursor.getString(68);
	    	    					sZip    = cursor.getString(74);
	    	    				}
	    	    				cursor.close();
	    	    			}
	    	    			if(sStreet != null && sStreet.length() > 0)
	    	        			mLocationEditText.setText(sStreet + ", " + sCity + ", " + sState + " " + sZip);
	    	    		}
	  				}
	    		}
	    		break;
    	}
    }
	
	/**
	 * The picker uses the "timePickerInterval" preference, which defaults to 5. A selection can be
	 * shifted to the device time zone while keeping the clock time, and then becomes mDate.
	 */
	@Override
    protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog = super.onCreateDialog(id);
		
    	switch(id)
    	{
            case DATETIME_DIALOG_ID:
            {
            	ClxDateTimePickerDialog dialogDateTime = new ClxDateTimePickerDialog(getContext(), getDialogTheme());
            	dialogDateTime.setTimeInterval((int)App.getPrefLong("timePickerInterval", 5));
            	dialogDateTime.setOnDateTimeSelectedListener(new ClxDateTimePickerDialog.OnDateTimeSelectedListener() 
                {
					@Override
					public void onDateTimeSelected(long lDateTime, long lDurationMS, boolean bUseSystemTimeZone)
					{
						if(bUseSystemTimeZone)
						{
							lDateTime = ClSqlDatabase.changeTimeZoneAndKeepTime(lDateTime, TimeZone.getDefault().getID());
							lDurationMS   = ClSqlDatabase.changeTimeZoneAndKeepTime(lDurationMS,   TimeZone.getDefault().getID());
						}
						mDate                = new Date(lDateTime);
	                    updateDateTime();
					}
                });
            	dialog = dialogDateTime;
            }
            break;
    	}
    	
    	return dialog;
    }
	
    /**
     * Runs each time the dialog is shown. With no date the picker is not initialized. A zero date
     * is replaced by the current time, and templates cannot change the date.
     */
    protected void onPrepareDialog(int id, Dialog dialog) 
    {
    	super.onPrepareDialog(id, dialog);
    	
    	switch(id)
    	{
            case DATETIME_DIALOG_ID:
                ClxDateTimePickerDialog dateDialog = ((ClxDateTimePickerDialog)dialog);
                if(mDate != null)
                {
                	if(mDate.getTime() == 0)
                		mDate = new Date(System.currentTimeMillis());
                	if(m_bIsTemplate)
                		dateDialog.setDateEditable(false);
                	dateDialog.initialize(mDate.getTime());
                }
                break;
    	}
    }	
	
    /**
     * Changing the checkbox fires onHasDateChanged when a listener is attached. For a zero date,
     * setChecked(false) clears mDate to null. That calls back here once more, and the chain then
     * stops because the checked state no longer changes.
     */
    private void updateDateTime()
    {
    	if(mDate == null || mDate.getTime() == 0)
    	{
    		mDate_Button.setText(getString(R.string.not_set));
    		mCheck_HasDate.setChecked(false);
    	}
    	else
    	{     		
    		String sNewText = ""; 
	        sNewText = ClxSimpleDateFormat.getDateFormat(getContext()).format(mDate) + " " + ClxSimpleDateFormat.getTimeFormat(getContext()).format(mDate);
    		
			mDate_Button.setText(sNewText);
	        mCheck_HasDate.setChecked(true);
    	}
    }

	/**
	 * Turning the date on when there is no date uses the current time. Turning it off clears the
	 * date.
	 */
	private void onHasDateChanged(boolean bChecked)
	{
		if(!bChecked)
			mDate = null;
		else if(mDate == null)
			mDate = new Date(System.currentTimeMillis());
		updateDateTime();
	}
	
	/**
	 * Looks the checkbox up again and does nothing when the layout lacks it.
	 */
	@Override
	protected void onMarkPrivate()
	{
		CheckBox checkPrivate = (CheckBox)findViewById(R.id.CheckBoxPrivate);
		if(checkPrivate != null)
			checkPrivate.setChecked(true);
	}
}
