/*
 * Abstract base for screens that edit one record: it reads launch extras, loads the record into
 * the UI, and saves it automatically when the activity pauses or finishes, unless flags such as
 * m_bSaved, m_bCancel, m_bSkipLoad or m_bSupressSaveOnPause say not to. Subclasses supply the
 * record-specific work through hooks such as loadRecord, saveRecord, recordToContentValues,
 * cursorToUI, getNoteField and getResultIntent. The base saveRecord only stores autocomplete
 * history and marks the record saved. A template is applied by parsing its JSON into
 * ContentValues, laying them over the values now shown, turning the merge into a one-row cursor
 * and passing that to cursorToUI. Text fields registered with setupAutocomplete write their typed
 * values back in one transaction on save. Location fields fetch address suggestions on a
 * background thread, throttled to one lookup per second and delivered through m_handler.
 */
package com.zaldanix.clusbsync.activities;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.Record;
import com.zaldanix.clusbsync.activities.categories.CategoryListActivity;
import com.zaldanix.clusbsync.activities.templates.TemplateListActivity;
import com.zaldanix.clusbsync.controls.AttachmentListControl;
import com.zaldanix.clusbsync.controls.ButtonSpinner;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Template;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.helpers.HtmlHelper;
import com.zaldanix.clusbsync.helpers.K9Email;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.PlacesAutocomplete;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.options.DisplaySize;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * This base class handles common tasks required for Record editing
 */
public abstract class BaseEditActivity extends BaseActivity implements TitleBarHelper.TitleBar
{
    public static final String _TAG = "BaseEditActivity";
    /**
     * Instance log tag; the constructor appends the runtime class's simple name, so a subclass
     * named X logs as "BaseEditActivity:X".
     */
    public String TAG = _TAG;
	
	/**
	 * One of FOCUS_NONE, FOCUS_DEFAULT or FOCUS_NOTE. FOCUS_NONE turns focusOnField into a no-op.
	 * It is set from the intent extras or the disableEditAutoSelect preference and survives
	 * recreation through the saved instance state.
	 */
	protected int m_focusField = 0;
	/**
	 * View ID to focus once the screen resumes; 0 means none. It is filled from the focused view
	 * in onSaveInstanceState or from restored state, and the posted runnable in focusOnField
	 * resets it to 0 after one attempt.
	 */
	protected int m_iFocusIDOnResume = 0;
	/**
	 * Result code that finish() hands to saveResult. finish() only runs the automatic save while
	 * this is still RESULT_OK; onSaveInstanceState changes it to RESULT_SAVED_INSTANCE and
	 * onCancel changes it to RESULT_CANCELED.
	 */
	protected int m_iResultCode = RESULT_OK;
	@Deprecated
	protected Uri mUri = null;
	
	/**
	 * A value of 0 or less marks a record not yet in the database. In that state the delete menu
	 * item is hidden, the template prompt is offered on launch, and updateCategory may mark the
	 * record private.
	 */
	public long m_lRecordID = -1;
	
	/**
	 * Set from INTENTEXTRA_COPY. saveRecord then resets m_lRecordID to -1, and loadRecord shows a
	 * toast explaining the copy.
	 */
	protected boolean m_bCopyRecord = false;
	/**
	 * Link IDs as they were when the record was loaded, used by updateLinkedContactsHasHistory to
	 * tell added links from removed ones. It stays null for an unsaved record, so every current
	 * link then counts as new.
	 */
	protected String[] m_sExistingLinkIds = null;
	
	/**
	 * Coordinates of the last chosen location suggestion. onLocationAutocomplete sets them only
	 * after the suggestion's details were fetched successfully.
	 */
	protected double m_dLocationLongitude = 0;
	protected double m_dLocationLatitude = 0;		
	protected boolean m_bTempRecord = false;
	protected boolean m_bIsTemplate = false;
	/**
	 * True only while cursorToUI runs inside onUseTemplate(long), so cursorToUI can tell a
	 * template apply from a normal record load.
	 */
	protected boolean m_bLoadingFromTemplate = false;
	protected long m_lTemplateFromID = 0;
	/**
	 * Once true, useTemplatePromptOnLaunch returns false. It is kept in the saved instance state
	 * so a recreated screen does not prompt a second time.
	 */
	protected boolean m_bShowedTemplateDialog = false;
	
	/**
	 * Set in onActivityResult after a picker returns; while true, onPause skips its automatic
	 * save.
	 */
	protected boolean m_bSkipLoad = false;
	/**
	 * Set by saveRecord so that finish() and onPause do not save the same edit twice; onResume
	 * clears it for the next foreground run.
	 */
	protected boolean m_bSaved = false;
	/**
	 * Set by onCancel; while true, neither finish() nor onPause saves.
	 */
	protected boolean m_bCancel = false;
	/**
	 * Raised before a category or link picker starts, so the onPause caused by opening the picker
	 * does not save. onActivityResult clears it when one of the listed pickers returns.
	 */
	protected boolean m_bSupressSaveOnPause = false;
	/**
	 * Read by noteToString only when the app does not support HTML notes; in that case it chooses
	 * Html.toHtml over plain text.
	 */
	protected boolean m_bSaveNoteAsHTML = false;
	/**
	 * Makes focusOnField act only once per activity instance, even though onResume and
	 * onUseTemplate(long) both call it.
	 */
	protected boolean m_bFocusedOnField = false;
	
	public final static int FOCUS_NONE = -1;
	public final static int FOCUS_DEFAULT = 0;
	public final static int FOCUS_NOTE = 1;
	
	/**
	 * parseExtras reads INTENTEXTRA_COPY, INTENTEXTRA_FOCUSFIELD, INTENTEXTRA_TEMP_RECORD,
	 * INTENTEXTRA_ISTEMPLATE and INTENTEXTRA_CREATETEMPLATEFROMID. Each boolean defaults to false
	 * when absent.
	 */
	public    static final String INTENTEXTRA_CREATETEMPLATEFROMID= "extraCreateTemplateFromID";
    public    static final String INTENTEXTRA_FOCUSFIELD         = "extraFocusField";
	public    static final String INTENTEXTRA_COPY               = "extraCopyRecord";
	public    static final String INTENTEXTRA_TEMP_RECORD        = "extraTempRecord";
	public    static final String INTENTEXTRA_PRIVATE            = "extraPrivate";
	public    static final String INTENTEXTRA_ISTEMPLATE         = "extraIsTemplate";
	public    static final String INTENTEXTRA_NOTE               = "extraNote";
	public    static final String INTENTEXTRA_CATEGORY           = "extraCategory";
    public static final String INTENTEXTRA_MULTICONTACTNAMES = "extraMultiContactNames";
	public static final String INTENTEXTRA_MULTICONTACTIDS = "extraMultiContactIds";
	public static final String INTENTEXTRA_K9EMAILFILE = "extraK9EmailFile";
	public static final String INTENTEXTRA_ID = "id";
	
	/**
	 * Custom result codes. Both differ from RESULT_OK (-1) and RESULT_CANCELED (0), so a caller
	 * can tell them apart.
	 */
	public final static int RESULT_DELETED = -10;
	/**
	 * Set by onSaveInstanceState. Because it is not RESULT_OK, a later finish() on that instance
	 * skips the automatic save and reports this code instead.
	 */
	public final static int RESULT_SAVED_INSTANCE = -11;
	
	/**
	 * Field IDs passed to setupAutocomplete. Each one keys a separate stored history, so the
	 * subject suggestions for one record type never mix with another's.
	 */
	public final static int AUTOCOMPLETE_FIELDID_SUBJECT_EVENT          = 0x4;
	public final static int AUTOCOMPLETE_FIELDID_SUBJECT_TASK           = 0x5;
	public final static int AUTOCOMPLETE_FIELDID_SUBJECT_MEMO           = 0x6;
	public final static int AUTOCOMPLETE_FIELDID_SUBJECT_HISTORY        = 0x7;
	public final static int AUTOCOMPLETE_FIELDID_PROJECT_TASK           = 0x8;
	public final static int AUTOCOMPLETE_FIELDID_VENDOR_EXPENSE         = 0x9;
	public final static int AUTOCOMPLETE_FIELDID_SUBJECT_PLANPLUS_MISSION = 0xa;
	public final static int AUTOCOMPLETE_FIELDID_SUBJECT_PLANPLUS_VALUE   = 0xb;
	public final static int AUTOCOMPLETE_FIELDID_SUBJECT_DEAL = 0xc;
	
	/**
	 * Filled by setupAutocomplete, one entry per registered field, and walked by
	 * saveAutocompleteValues on every save.
	 */
	protected ArrayList<AutoCompleteFieldInfo> m_arrayAutocompleteFields = new ArrayList<>();
	
	public BaseEditActivity()
	{
		// getClass() returns the runtime subclass, so each concrete edit screen gets its own tag.
		TAG = TAG + ":" + getClass().getSimpleName();
	}
	
	/**
	 * Used to keep track of each AutoCompleteTextView box and its corresponding field ID
	 */
	public static class AutoCompleteFieldInfo
	{
		public AutoCompleteTextView View = null;
		public long FieldID = 0;
		/**
		 * Set by the field's TextWatcher when a change happens while the field already holds text.
		 * For example, typing "ab" into an empty field does not set it on "a", because the text
		 * before was "", but does set it on "b". Only fields with this flag set are written to the
		 * history.
		 */
		public boolean Changed = false;
		
		public AutoCompleteFieldInfo(AutoCompleteTextView view, long lFieldID)
		{
			this.View = view;
			this.FieldID = lFieldID;
		}
	}
    
    /**
     * This method should update a Record in the database with user entered values
     * @return true if the save was successfull
     */
    public boolean saveRecord()
    {
    	Log.d(TAG, "saveRecord()");
    	
    	// From here on a copied record carries -1, the same ID a new record has, so the checks in
    	// this class treat it as unsaved.
    	if(m_bCopyRecord)
    		m_lRecordID = -1;
    	
    	// History is written before m_bSaved is raised; saveAutocompleteValues logs its own
    	// errors, so a failure there does not stop the record from counting as saved.
    	saveAutocompleteValues();
    	// Stops finish() and onPause from calling saveRecord again for this edit.
    	m_bSaved = true;
    	
    	return true;
    }

    /**
     * Basic setup for this activity
     */
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
    
		// Applies the preference even when the intent has no extras. When extras exist,
		// parseExtras decides instead and honours an explicit INTENTEXTRA_FOCUSFIELD over the
		// preference.
		if(App.getPrefBool("disableEditAutoSelect"))
			m_focusField = FOCUS_NONE;
		
		// Load the extras sent into the intent
		Intent intent = getIntent();
		// parseExtras ignores a null bundle, so an intent without extras leaves every default in
		// place.
		if (intent != null) 
			parseExtras(intent.getExtras());
    }
	
    /**
     * Derived classes should override this so that their context menu is initialized
     */
	@Override
	protected void initializeView()
	{
		super.initializeView();
		
		// All edit screens share this context menu resource. adjustContextMenu then hides or shows
		// single items per record.
		m_iContextMenuID = R.menu.item_memu;
		
    	// Falls back to the font size spinner as the view that opens the context menu, unless a
    	// subclass already chose a view before calling this.
    	if(m_iContextViewID == 0)
    		m_iContextViewID = R.id.SpinnerFontSize;
	}
	
	@Override
	protected void addLinks(String sLinkIds, String sLinkNames, String sLinkInfo)
	{
		// The super call runs first; only after it are the IDs recorded as the loaded state.
		super.addLinks(sLinkIds, sLinkNames, sLinkInfo);
		
		// Store the original link IDs just so we do not take the time to recalculate it
		m_sExistingLinkIds = CL_Tables.listToArray(sLinkIds, ";");
		// An unsaved record has nothing in the database to compare against, so the array is
		// dropped and updateLinkedContactsHasHistory treats every link as new.
		if(m_lRecordID <= 0)
			m_sExistingLinkIds = null;	// If this is an unsaved record then all links are new
	}
    
    /**
     * Load the Record into the user interface
     */
    protected void loadRecord()
    {
    	// Cleared at the start of each load; a later addLinks call during a saved record's load
    	// fills it again.
    	m_sExistingLinkIds = null;
    	
    	if(m_bCopyRecord)
    	{
    		DejaLink.toastMessage(getContext(), getString(R.string.copy_record_information));
    	}
    }
    
    /**
     * Load the requested record into the user interface
     * @param lRecordID
     */
    public void loadRecord(long lRecordID)
    {
    	// The ID is stored before the load so loadRecord() and every hook it calls see the new
    	// record.
    	m_lRecordID = lRecordID;
    	loadRecord();
    }
 
    /**
     * TitleBar callback for button presses
     */
	@Override
	public boolean onTitleBar(int ID)
	{
		// Title bar IDs 2, 3 and 4 save; IDs 1 and 5 ask before discarding. Any other ID returns
		// false so the caller can handle it.
		switch(ID)
		{
			case 2:
			case 3:
			case 4:
				onSave();
				return true;
				
			case 1:
			case 5:
				onCancelConfirm();
				return true;
		}
		
		return false;
	}
	
	/**
     * Menu callback
     */
    @Override
	public boolean onMenuItem(int iItemID)
	{
        // The super class handles the item first, and its result is returned in every case,
        // including the four handled here.
        boolean bHandled = super.onMenuItem(iItemID);
        
		try
		{
			switch(iItemID)
			{
				case R.id.item_menu_save:
					onSave();
					return bHandled;
					
				case R.id.item_menu_save_and_send:
					onSaveAndSend();
					return bHandled;
					
				case R.id.item_menu_cancel:
					onCancelConfirm();
					return bHandled;
					
				case R.id.item_menu_template:
					onUseTemplate();
					break;
			}
		}
		catch(Exception err)
		{
			// Errors are logged and swallowed, so a failing action never propagates out of the
			// menu callback.
			Log.e(TAG, "onMenuItem()", err);
		}
		
		return bHandled;
	}
	    
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		try
		{
			Log.d(TAG, "onSaveInstanceState() START");
			
			if(outState != null)
			{
				EditText view;
				View currentView = getCurrentFocus();
				// The caret position is stored only when the focused view is an EditText.
				// onRestoreInstanceState applies it to whatever EditText has focus at that time.
				if(currentView != null && currentView instanceof EditText)
				{
					view = (EditText)currentView;
					outState.putInt("editViewPos", view.getSelectionStart());
				}
				
				// A view with ID 0 cannot be found again through findViewById, so only focused
				// views with a real ID are remembered.
				if(currentView != null && currentView.getId() != 0)
				{
					outState.putInt("focusId", currentView.getId());
					Log.d(TAG, "FocusID: " + currentView.getId());
					// Also kept in the field, so focus can be restored if this same instance
					// resumes without being recreated.
					m_iFocusIDOnResume = currentView.getId();
				}
				else
				{
					Log.d(TAG, "FocusID: None");
				}
				
				outState.putBoolean("m_bShowedTemplateDialog", m_bShowedTemplateDialog);
				outState.putInt("m_focusField", m_focusField);
			}
			
			Log.d(TAG, "onSaveInstanceState() END");
		}
		catch(Exception err)
		{
			Log.e(TAG, "onSaveInstanceState()", err);
		}
		
		// Marks the instance as state-saved. A later finish() then skips its save and reports
		// RESULT_SAVED_INSTANCE, while onPause can still save.
		m_iResultCode = RESULT_SAVED_INSTANCE;
	}
	
    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		
		try
		{
			Log.d(TAG, "onRestoreInstanceState() START");
	        if(savedInstanceState != null)
	        {
	        	EditText view;
	        	View currentView = getCurrentFocus();
				// Bundle.getInt returns 0 when "editViewPos" was never stored, so the caret then
				// moves to the start of the field.
				if(currentView != null && currentView instanceof EditText)
				{
					view = (EditText)currentView;
					view.setSelection(savedInstanceState.getInt("editViewPos"));
				}
								
	        	final int iFocusID = savedInstanceState.getInt("focusId", 0);
				Log.d(TAG, "Loading FocusID: " + iFocusID);
	        	// A stored 0 means no focusable view was recorded, and any ID already pending is
	        	// kept.
	        	if(iFocusID != 0)
	        		m_iFocusIDOnResume = iFocusID;
	        	m_bShowedTemplateDialog = savedInstanceState.getBoolean("m_bShowedTemplateDialog");
	        	// Restores the focus mode chosen on the first launch, which otherwise would come
	        	// only from the intent again.
	        	m_focusField = savedInstanceState.getInt("m_focusField");
	        }
			Log.d(TAG, "onRestoreInstanceState() END");
		}
		catch(Exception err)
		{
			Log.e(TAG, "onRestoreInstanceState()", err);
		}
	}
    
    /**
     * Save whatever was in the UI by finishing the activity
     */
    protected void onSave()
    {
        // Saving is left to finish(), which calls saveRecord when the record is neither saved nor
        // cancelled and the result code is still RESULT_OK.
        finish();
    }

    @Override
    protected boolean onBack()
    {
    	// Back counts as save, not as discard.
    	onSave();
    	return false; 
    }
    
    /**
     * Get the content values associated with the UI
     */
    protected ContentValues recordToContentValues()
    {
    	// The base returns null, and onUseTemplate(long) applies no template when it gets null, so
    	// a subclass must override this for templates to work.
    	return null;
    }
    
    @Override
    public long getAddDate()
    {
    	return 0;
    }
    
	@Override
	public void finish()
	{
		try
		{
		    // m_iResultCode must still be RESULT_OK, so both a cancel (RESULT_CANCELED) and a
		    // saved instance (RESULT_SAVED_INSTANCE) skip the save. m_bSaved stops a repeat when
		    // the edit was already saved.
		    if(m_iResultCode == RESULT_OK && !m_bClosingForEncryptionReload && !m_bSaved && !m_bCancel)
		    {
		    	Log.d(TAG, "finish() calling saveRecord()");
				saveRecord();
		    }
        
			// The result is set on every path, including cancel, so the caller always receives
			// m_iResultCode together with any result intent.
			saveResult(m_iResultCode);
		}
		catch(Exception err)
		{
			Log.e(TAG, "finish()", err);
		}

		// Outside the try block, so the activity closes even when saving or setting the result
		// throws.
		super.finish();
	}
	
	@Override 
	protected void onPause()
	{
		super.onPause();
        
		// Leaving the screen saves the edit unless it is already saved, cancelled, waiting on a
		// picker, or reloading for encryption.
		if(!m_bClosingForEncryptionReload && !m_bSaved && !m_bSkipLoad && !m_bCancel && !m_bSupressSaveOnPause)
		{
			Log.d(TAG, "onPause() calling saveRecord()");
			saveRecord();
		}
	}
	
    /**
     * Set the activity result, including the result intent when getResultIntent() returns one
     * @param iResultCode
     */
    protected void saveResult(int iResultCode)
    {
    	// The result intent is fetched before the code is stored, so getResultIntent still sees
    	// the previous m_iResultCode.
    	Intent intent = getResultIntent();
    	m_iResultCode = iResultCode;
    	// setResult with an intent is used only when a subclass supplies one; otherwise the caller
    	// gets the bare code.
    	if(intent != null)
			setResult(iResultCode, intent);
    	else
    		setResult(iResultCode);
    }
    
    /**
     * Return the result intent that should be used for this activity.
     * NOTE: The result intent will only be set if this returns non-null
     */
    protected Intent getResultIntent()
    {
    	// A subclass returns an intent here to hand data, such as a new record ID, back to the
    	// caller.
    	return null;
    }
	
	@Override 
	protected void onResume()
	{
		super.onResume();
		
		// The remaining steps still run after finish() is requested.
		if(!App.isDBAvailable())
			finish();	// There is no DB to work with, so just exit
		
		// Offers templates only for a new, non-template record that has not been prompted yet and
		// whose prompt preference is on.
		if(useTemplatePromptOnLaunch())
			showTemplateDialog(true);
		// A screen brought back from the background can be edited and saved again, so these flags
		// must not carry over from its last pause.
		m_bSaved = false;	// In case the activity was in the background and one is running it again
		m_bCancel = false;
		
		EditText edit = getNoteField();
		if(edit != null)
			setEditTextCloseOnDone(edit);
		
		// Runs after the template prompt is opened; the focus request is posted, so it lands after
		// the current layout pass.
		focusOnField();
	}
	
	/**
	 * Get the note field that should have ENTER set to close keyboard
	 * @return
	 */
	protected EditText getNoteField()
	{
		// The base has no note field, so onResume and onNoteDateTime do nothing until a subclass
		// returns one.
		return null;
	}
	
    /**
     * Adjust the context menu for this mode
     */
	@Override
	protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.adjustContextMenu(menu, menuInfo);
		
		// Adjust the menu item visibility for that specific edit
        if(m_lRecordID <= 0)
            menu.findItem(R.id.item_menu_delete).setVisible(false);
        
        // The template item is only turned visible here, for records that are not templates
        // themselves; for templates its visibility is left as it is.
        if(!m_bIsTemplate)
        	menu.findItem(R.id.item_menu_template).setVisible(true);
        
        if(!hasSaveAndSend())
        	menu.findItem(R.id.item_menu_save_and_send).setVisible(false);
	}

	@Override
	protected void onCategoryAdd(String sCategoryName)
	{
		try
		{
			// The category is added first; a private category then marks the record private right
			// away.
			super.onCategoryAdd(sCategoryName);
			
			if(isCategoryPrivate(sCategoryName))
				onMarkPrivate();
		}
		catch(Exception err)
		{
			Log.e(TAG, "onCategoryAdd()", err);
		}
	}
	
	/**
	 * Derived classes should implement whatever is required to mark this record as private
	 */
	protected void onMarkPrivate()
	{
	}
	
	/**
	 * Query the database to see if a category is private
	 * @param sCategoryName
	 * @return
	 */
	protected boolean isCategoryPrivate(String sCategoryName)
	{
		boolean bPrivate = false;
		
		ClSqlDatabase.CategoryInfo categoryInfo = null;
		// The category map is built lazily on first use. If it still cannot be built, the method
		// answers false.
		if(m_hashCategoryInfo == null)
			initializeCategoryInfoArray();
		if(m_hashCategoryInfo != null)
		{
			// An empty or null name looks up the category with special code 100. Any other name is
			// upper-cased before lookup, so "Work" and "WORK" find the same entry.
			if(sCategoryName == null || sCategoryName.length() == 0)
				categoryInfo = App.DB.getCategoryInfoBySpecialCode(100);
			else
				categoryInfo = m_hashCategoryInfo.get(sCategoryName.toUpperCase());
			if(categoryInfo != null)
				bPrivate = categoryInfo.m_bPrivate;
		}

		return bPrivate;
	}
	
	protected boolean isSmallEditScreen()
	{
		// Only display size DISPLAYSIZE_TYPEA counts as small.
		if(m_iDisplaySizeID == DisplaySize.DISPLAYSIZE_TYPEA)
			return true;
		
		return false;
	}
	
	@Override
	public void onOptions()
	{
		super.onOptions();
	
		// Show the context menu on the context view, or on the parent view if there is none
    	if(m_iContextViewID != 0)
    	{
	    	View view = findViewById(m_iContextViewID);
	    	if(view != null)
	    		view.showContextMenu();
    	}
    	else if(m_iViewParentID != 0)
    	{
    		View view = findViewById(m_iViewParentID);
    		if(view != null)
    			view.showContextMenu();
    	}
	}
	
	@Override
	protected void onChangeDisplaySize(int iSizeID)
	{
		// Read before the super call, so the comparison uses the size in effect before this
		// change.
		int iOldSizeID = m_iDisplaySizeID;
		
		super.onChangeDisplaySize(iSizeID);
	
		// The layout is rebuilt and the record reloaded only when the size really differs, since
		// both are costly and would discard nothing useful otherwise.
		if(iOldSizeID != iSizeID)
		{
			// Have the activity's UI rebuilt since the sizes have changed in the hints and entries
			initializeView();
			loadRecord();
		}
	}
	
	@Override
	protected GenericOptionList.GenericOption[] getFontSizes()
	{
		// The cached array is rebuilt when missing or when it holds a different number of options
		// than this screen's two.
		if(m_cFontOpts == null || m_cFontOpts.length != 2)
		{
			// Include only two of the display sizes
			m_cFontOpts = new GenericOptionList.GenericOption[2];
			// Edit screens offer only display sizes 2 and 3, each labelled with its display name.
			m_cFontOpts[0] = new GenericOptionList.GenericOption(2L, DisplaySize.getDisplaySizeName(getContext(), 2));
			m_cFontOpts[1] = new GenericOptionList.GenericOption(3L, DisplaySize.getDisplaySizeName(getContext(), 3));
		}
		
		return m_cFontOpts;
	}
	
	/**
	 * Refresh the hasHistory flag of contacts that were linked or unlinked since the record was loaded
	 */
	protected void updateLinkedContactsHasHistory()
	{
		ContentValues values = new ContentValues();
		// Both lists come from ";"-separated ID strings, and IDs are compared without regard to
		// case.
		String[] sLinkIds = CL_Tables.listToArray(getLinkIds(), ";");
		int iExistingCount = m_sExistingLinkIds != null ? m_sExistingLinkIds.length : 0;
		int iLinkCount = sLinkIds != null ? sLinkIds.length : 0;
		boolean bFound;
		long lContactID;
		
		// Contacts that are newly linked
		values.clear();
		// First pass: each current link missing from the loaded list was added. For example,
		// loaded {"5","8"} and current {"8","9"} give 9 here and 5 in the second pass, while 8 is
		// left alone.
		for(int i = 0; i < iLinkCount; i++)
		{
			bFound = false;
			for(int j = 0; j < iExistingCount; j++)
			{
				if(sLinkIds[i].equalsIgnoreCase(m_sExistingLinkIds[j]))
				{
					bFound = true;
					break;
				}
			}
			if(!bFound)
			{
				// A non-numeric ID makes Long.parseLong throw; the exception is not caught in this
				// method.
				lContactID = Long.parseLong(sLinkIds[i]);
				// values holds only the single key "hasHistory", overwritten for each contact, so
				// one ContentValues object serves every update.
				values.put("hasHistory", Integer.valueOf(Record.hasHistory(getContext(), lContactID)));
				App.DB.updateContact(lContactID, values);
			}
		}
		
		// Contacts that are no longer linked
		values.clear();
		// Second pass: each loaded link missing from the current list was removed, and its flag is
		// recalculated now that this record may no longer count.
		for(int j = 0; j < iExistingCount; j++)
		{
			bFound = false;
			for(int i = 0; i < iLinkCount; i++)
			{
				if(sLinkIds[i].equalsIgnoreCase(m_sExistingLinkIds[j]))
				{
					bFound = true;
					break;
				}
			}
			if(!bFound)
			{
				lContactID = Long.parseLong(m_sExistingLinkIds[j]);
				values.put("hasHistory", Integer.valueOf(Record.hasHistory(getContext(), lContactID)));
				App.DB.updateContact(lContactID, values);
			}
		}
	}
	
	/**
	 * Empty hook; subclasses can override it to show or hide views that only apply to templates.
	 */
	protected void showTemplateViews(boolean bShow)
	{
	}
	
	/**
	 * Any derived class that implements this should use the template content values and populate its UI
	 * @param templateValues - This will contain the content values from the template
	 * @return template content values that contain only the fields to be applied onto this record
	 */
	protected ContentValues onTemplateValuesLoaded(ContentValues templateValues)
	{
		// Apply all the template values on top of the record values being shown in the activity
		return templateValues;
	}
	
	/**
	 * Derived classes should implement this to populate UI controls with the values in the cursor
	 * @param cursor
	 */
	protected void cursorToUI(Cursor cursor)
	{
	}
	
	protected void onUseTemplate()
	{
		Log.d(TAG, "onUseTemplate()");
		
		// Creating a dialog on a finishing activity is skipped; the request is only logged.
		if(isFinishing())
		{
			Log.d(TAG, "onUseTemplate() failed, isFinishing() is true");
			return;
		}
		
        AlertDialog.Builder	builder = new AlertDialog.Builder(getDialogContext());
		
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.apply_template_verification);
        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) 
            {
            	// Called with false, so the list shown after this confirmation has no "no
            	// template" entry.
            	showTemplateDialog(false);
            }
        });
        builder.setNegativeButton(R.string.No, null);
		builder.show();
	}
	
	/**
	 * Apply the template to the UI
	 * @param lID
	 */
	protected void onUseTemplate(long lID)
	{
		// ID 0 is the "no template" choice from showTemplateDialog, so picking it changes nothing.
		if(App.DB == null || lID == 0)
			return;
		
		Cursor cursor = App.DB.getTemplate(lID);
		ContentValues templateValues = null;
		if(cursor != null)
		{
			if(cursor.moveToFirst())
				templateValues = onTemplateValuesLoaded(ClSqlDatabase.JSONtoContentValues(cursor.getString(3)));
			cursor.close();
		}
		
		ContentValues currentValues = recordToContentValues();
		if(templateValues != null && currentValues != null) 
		{
			// Apply all of the template values on top of the record values being shown in the activity
			currentValues.putAll(templateValues);
			
			// The merged values become a one-row cursor shaped by the record type's field list, so
			// the same cursorToUI that loads records can fill the screen.
			cursor = ClSqlDatabase.contentValuesToCursor(ClSqlDatabase.getFields(getRecordType()), currentValues);
			if(cursor != null)
			{
				m_bLoadingFromTemplate = true;
				if(cursor.moveToFirst())
					cursorToUI(cursor);
				cursor.close();
				// Cleared straight after, so later loads are not mistaken for template loads.
				m_bLoadingFromTemplate = false;
				
				focusOnField();
			}
		}
	}
	
	protected void showTemplateDialog(boolean bIncludeNoTemplate)
	{
		if(App.DB == null || getRecordType() == 0)
			return;
		
		try
		{
			// Only templates whose recordType matches this screen are listed, ordered by name.
			final String sSelectRecordType[] = {Integer.toString(getRecordType())};
			String sMultiCategory = null;
			String sCategoryNames[] = null;
			Cursor cursor = null;
			ArrayList<GenericOptionList.GenericOption> arrayTemplates = new ArrayList<GenericOptionList.GenericOption>();
			TemplateListActivity.TemplateInfo templateInfo = new TemplateListActivity.TemplateInfo();
			GenericOptionList.GenericOption optionTemplate = null;
			// Category map for this record type, keyed by upper-cased name, with "" holding the
			// no-category entry. It is used to colour each template row.
			Hashtable<String, ClSqlDatabase.CategoryInfo> hashCategoryInfo = App.DB.getCategoryListMap(getRecordType(), true, true);
			ClSqlDatabase.CategoryInfo categoryInfo = null;
			String sSubTitle = null;
			
			cursor = App.DB.getTemplates(Template.Fields.FIELDS_ALL, "recordType=?", sSelectRecordType, "name");
			if(cursor != null)
			{
				if(cursor.moveToFirst())
				{
					do
					{
						// Column 0 is the template ID returned on selection, and column 1 is its
						// display name.
						optionTemplate = new GenericOptionList.GenericOption(cursor.getLong(0), cursor.getString(1), 0);

						templateInfo.RecordType = cursor.getInt(2);
						// One TemplateInfo object is reused for every row; parseJSON reloads it
						// from each row's JSON before its values are read.
						templateInfo.parseJSON(cursor.getString(3));
						sSubTitle = templateInfo.getDisplayLine2();
						optionTemplate.setSelection(sSubTitle);
						optionTemplate.m_iMaxLines = 1;
						
						// Add the colors for the categories associated with this template
						switch(templateInfo.RecordType)
						{
							case 1:
							case 2:
							case 3:
							case 4:
							case 6:
							case 7:
								sMultiCategory = templateInfo.getString("multiCategory", null);
								break;
						}
						
						sCategoryNames = CL_Tables.listToArray(sMultiCategory, ";");
						if(sCategoryNames != null && sCategoryNames.length > 0)
						{
							for(String sName: sCategoryNames)
							{
								// Names not found in the map add no colour.
								if(sName != null && sName.length() > 0 && hashCategoryInfo.containsKey(sName.toUpperCase()))
									optionTemplate.addColor(hashCategoryInfo.get(sName.toUpperCase()).m_iColor);
							}
						}
						else
						{
							// Use the "no category" color
							categoryInfo = hashCategoryInfo.get("");
							if(categoryInfo != null)
								optionTemplate.addColor(categoryInfo.m_iColor);
							else
								optionTemplate.addColor(Categories.getNoCategoryColor(m_iThemeID));
						}
						
						arrayTemplates.add(optionTemplate);
					}
					while(cursor.moveToNext());
				}
				
				cursor.close();
				cursor = null;
			}
			
			// Now show the template options
			if(arrayTemplates.size() > 0)
			{
				// The "no template" row (ID 0) is added only for the launch prompt, and only when
				// a no-category entry exists to colour it. It is put first in the list.
				if(bIncludeNoTemplate)
				{
					categoryInfo = hashCategoryInfo.get("");
					if(categoryInfo != null)
					{
						optionTemplate = new GenericOptionList.GenericOption(0, getString(R.string.no_template), 0);
						optionTemplate.addColor(categoryInfo.m_iColor);
						arrayTemplates.add(0, optionTemplate);
					}
				}
				
				// No dialog appears when this record type has no templates.
				showGenericSelection(arrayTemplates.toArray(new GenericOptionList.GenericOption[arrayTemplates.size()]), -1, false, new SelectionDlgCallback() 
				{
					@Override
					public void onResult(ArrayList<Object> arraySelectedObjects, boolean[] arraySelection, int lWhich)
					{
						if(arraySelectedObjects != null && arraySelectedObjects.size() > 0)
							onUseTemplate(((GenericOptionList.GenericOption)arraySelectedObjects.get(0)).m_lID);
					}
					
					@Override
					public void onCancel()
					{
					}
				}, getString(R.string.select_template));
			}
		}
		catch(Exception err)
		{
			Log.e(TAG, "showTemplateDialog()", err);
		}
		
		// Set even when no dialog was shown or an error occurred, so the launch prompt is tried at
		// most once.
		m_bShowedTemplateDialog = true;
	}
		
	protected boolean useTemplatePromptOnLaunch()
	{
		boolean bShow = false;
		
		// Only new records that are not templates themselves start eligible.
		if(!m_bIsTemplate && m_lRecordID <= 0)
			bShow = true;

		// Check settings to see if the template prompt should be suppressed
		if(App.DB != null)
		{
			// The "templatePrompt" preference defaults to 1; a value of 0 turns the launch prompt
			// off.
			long lBeepOnAlarm = App.DB.getPrefLong("templatePrompt", 1);
			if(lBeepOnAlarm == 0)
				bShow = false;
		}
		
		// Checked last, so an earlier prompt overrides every other rule.
		if(m_bShowedTemplateDialog)
			return false;
		
		return bShow;
	}
	
	protected void onAllAutocompletesDeleted()
	{
		Log.d(TAG, "onAllAutocompletesDeleted()");
		
		if(isFinishing())
		{
			Log.d(TAG, "onAllAutocompletesDeleted() failed, isFinishing() is true");
			return;
		}
		
        AlertDialog.Builder	builder = new AlertDialog.Builder(getDialogContext());
		
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.turn_off_autocomplete_prompt);
        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) 
            {
            	// Answering Yes writes 0 to the "autoComplete" preference.
            	App.setPrefLong(getContext(), "autoComplete", 0);
            }
        });
        builder.setNegativeButton(R.string.No, null);
		builder.show();
	}
	
	/**
	 * Derived classes should implement this to return true if an edit activity can also handle sending the item
	 * @return
	 */
	protected boolean hasSaveAndSend()
	{
		// The base returns false, which hides the save-and-send menu item.
		return false;
	}
	
	protected void onSaveAndSend()
	{
        // The base only finishes, so it saves exactly like onSave; sending is left to overriding
        // classes.
        finish();
	}
	
	protected void addContactsFromK9Email(K9Email k9Email)
	{
		if(k9Email != null && App.DB != null)
		{
			ArrayList<K9Email.ContactInfo> arrayContactInfo = k9Email.getAllContactInfo();
			long lIDs[] = null;
			if(arrayContactInfo != null && arrayContactInfo.size() > 0)
			{
				for(K9Email.ContactInfo email: arrayContactInfo)
				{
					// An address equal to the mail account, compared without case, is skipped, as
					// are entries with no address. When the account itself is null, every entry is
					// skipped.
					if(email.Email != null && k9Email.Account != null && !email.Email.equalsIgnoreCase(k9Email.Account))
					{
						lIDs = App.DB.findContact(email.Name, null, email.Email);
						// The first matching contact is linked by ID. With no match, a link with
						// ID 0 is added, named after the address, or after the name when the
						// address is empty.
						if(lIDs != null && lIDs.length > 0)
							addLink(lIDs[0], email.Name, email.Email);
						else
							addLink(0, email.Email != null && email.Email.length() > 0 ? email.Email : email.Name, email.Email);
					}
				}
			}
		}
	}
	
	protected void onCancelConfirm()
	{		
		Log.d(TAG, "onCancelConfirm()");
		
		if(isFinishing())
		{
			Log.d(TAG, "onCancelConfirm() failed, isFinishing() is true");
			return;
		}
		
        // The dialog is built on getContext(), while the other prompts here use
        // getDialogContext().
        AlertDialog.Builder	builder = new AlertDialog.Builder(getContext());
        
        try
        {
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.discard_changes);
            
            builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() 
            {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) 
                {
                    onCancel();
                }
            });
            builder.setNegativeButton(R.string.Cancel, null);
            builder.show();
        }
        catch(Exception err)
        {
        	Log.e(TAG, "onCancelConfirm()", err);
        	// If the dialog cannot be shown, the cancel is carried out directly.
        	onCancel();	// Just take the action so they are not stuck
        }
	}
	
	protected void parseExtras(Bundle extras)
	{
		if(extras != null)
		{
			if(extras.getBoolean(INTENTEXTRA_COPY, false))
				m_bCopyRecord = true;
			
			// The preference only wins when the caller gave no focus field. Without the preference
			// and without the extra, the focus mode becomes FOCUS_DEFAULT.
			if(App.getPrefBool("disableEditAutoSelect") && !extras.containsKey(INTENTEXTRA_FOCUSFIELD))
				m_focusField = FOCUS_NONE;
			else
				m_focusField = extras.getInt(INTENTEXTRA_FOCUSFIELD, FOCUS_DEFAULT);
			
			if(extras.getBoolean(INTENTEXTRA_TEMP_RECORD, false))
				m_bTempRecord = true;
			
			if(extras.getBoolean(INTENTEXTRA_ISTEMPLATE, false))
			{
				m_bIsTemplate = true;
				// The source record ID is read only for templates; 0 means the template was not
				// created from a record.
				m_lTemplateFromID = extras.getLong(INTENTEXTRA_CREATETEMPLATEFROMID, 0);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Returning from any of these pickers sets m_bSkipLoad, which blocks the onPause save from
		// then on, and clears the suppression flag that was raised before the picker opened.
		switch(requestCode)
		{
			case ACTIVITY_CONTACTPICKER:
			case ACTIVITY_CATEGORYPICKER:
			case ACTIVITY_GETALARMSOUND:
			case ACTIVITY_GETCAMERAPICTURE:
			case ACTIVITY_GETGALLERYPICTURE:
			case ACTIVITY_FILEPICKER:
				m_bSkipLoad = true;
				m_bSupressSaveOnPause = false;
				break;		
		}
	}
	
	protected String noteToString(EditText edit)
	{
		if(edit == null)
			return null;
		
		// Pending input method text is committed first, so the spans and text read below are
		// final.
		edit.clearComposingText();	// Clear composing text before saving, the plain text should be correct already
	
		// App-wide HTML support converts spans with HtmlHelper. Without it, the per-screen flag
		// picks Html.toHtml, and otherwise plain text is returned.
		if(App.isHTMLNoteSupported())
			return HtmlHelper.spanToHtml(edit.getText());	
		else if(m_bSaveNoteAsHTML)
			return Html.toHtml(edit.getText());	
		else
			return edit.getText().toString();
	}
	
	/**
	 * Add the current date/time into the note field
	 */
	protected void onNoteDateTime()
	{
        ClxSimpleDateFormat format = ClxSimpleDateFormat.getDateFormat(getContext());
        ClxSimpleDateFormat format2 = ClxSimpleDateFormat.getTimeFormat(getContext());
		String sNewText = null;
		long lNow = System.currentTimeMillis();
		String sStart = null;	// Found before the start
		String sEnd = null;		// Found after the end
		int iPos = 0;
		boolean bAtStart = false;
		boolean bAtEnd = false;
        EditText edit = null;
        
		try
		{
            edit = getNoteField();
			if(edit != null)
			{
				// The inserted stamp is the date and time in the user's formats, separated by one
				// space.
				sNewText = format.format(lNow) + " " + format2.format(lNow);
				
				String sExisting = edit.getText().toString();
				if(sExisting == null)
					sExisting = "";
				
				int iLen = sExisting.length();
				int	iPos2;
				
				iPos = edit.getSelectionStart();
				// The caret is clamped into 0 to length, since getSelectionStart() can return -1
				// when there is no selection.
				if(iPos < 0)
					iPos = 0;
				if(iPos > sExisting.length())
					iPos = sExisting.length();
				
				// A caret at the very start, or on the last character or after it, picks the start
				// or end layout. For example, in "abc def" (length 7) a caret at 6 or 7 counts as
				// at the end.
				if(iPos <= 0)
					bAtStart = true;
				else if(iPos + 1 >= iLen)
				{
					sExisting += "\n";	// Add a new line if at the end
					bAtEnd = true;
				}
				
				// Adjust iPos for spaces before this position
				iPos2 = 0;
				// Counts the leading whitespace that trim() will remove, so the caret can be
				// shifted into the trimmed text. The count stops one short of the original length.
				while(iPos2 + 1 < iLen)
				{
					if(Character.isWhitespace(sExisting.charAt(iPos2)))
						iPos2++;
					else
						break;
				}
				iPos -= iPos2;
				
				// Find spaces after the point
				sExisting = sExisting.trim();
				// A caret that falls past the trimmed text, such as one inside trailing
				// whitespace, is treated as at the end.
				if(iPos > sExisting.length())
				{
					iPos = sExisting.length();
					bAtEnd = true;
				}
				
				if(iPos < 0)
					iPos = 0;
				
				if(bAtStart)
				{
					// At the start the note becomes stamp + ": " + blank line + old text, with the
					// caret placed just after ": ". An empty note also takes this branch.
					iPos = sNewText.length() + 2;	// Place the cursor after the ": "
					sNewText += ": \n\n" + sExisting;
				}
				else if(bAtEnd)
				{
					// At the end the old text gets a blank line, then stamp + ": ", and the caret
					// goes to the very end.
					sEnd = "\n\n" + sNewText + ": ";
					sNewText = sExisting + sEnd;
					iPos = sNewText.length();
				}
				else
				{
					// In the middle the stamp is spliced in at the caret. For "abc def" with the
					// caret at 3 this gives "abc " + stamp + ": " + " def", with the caret after
					// ": ", at 4 + stamp length + 2.
					sStart = sExisting.substring(0, iPos);
					sEnd = sExisting.substring(iPos, sExisting.length());
					if(sStart.length() > 0)	// Add leading space if required
					{
						char cLast = sStart.charAt(sStart.length()-1);
						if(!Character.isWhitespace(cLast))
							sStart += " ";
					}
					iPos = sStart.length() + 2 + sNewText.length();	// +2 for the ": "
					sNewText = sStart + sNewText + ": " + sEnd;
				}
				
                // setText replaces any spans in the field with the plain joined string.
                edit.setText(sNewText);
				edit.setSelection(iPos);
				Log.d(TAG, "onNoteDateTime() Setting pos: " + iPos);
			}
		}
		catch(Exception err)
		{
			Log.e(TAG, "onNoteDateTime()", err);
		}
	}
	
	protected String getStringFromStream(String sUriName)
	{
	    ContentResolver cr = getContext().getContentResolver();
	    InputStream inputStream;
		try 
		{
			// The string is parsed as a URI and opened through the ContentResolver. Any failure is
			// logged and gives null, as does a null stream.
			inputStream = cr.openInputStream(Uri.parse(sUriName));
		    if(inputStream != null)
	    		return Utility.getStringFromInputStream(inputStream);
		}
		catch(Exception err) 
		{
			Log.e(TAG, "getStringFromStream()", err);
		}
		
		return null;
	}
	
	protected void onCancel()
	{
		AttachmentListControl attachmentListControl = (AttachmentListControl)findViewById(R.id.attachmentListControl);
		// Attachments added during this edit are removed before leaving, so a discarded edit
		// leaves none behind.
		if(attachmentListControl != null)
	    	attachmentListControl.deleteTemporaryAttachments();	// Delete any attachments that were added prior to cancel
		
		m_bCancel = true;
		// m_bCancel and RESULT_CANCELED both make finish() skip the save, and the caller receives
		// RESULT_CANCELED.
		m_iResultCode = RESULT_CANCELED;
		finish();
	}

	@Override
	protected void onAddCategory()
	{
		// Blocks the save in the onPause caused by opening the picker; onActivityResult for
		// ACTIVITY_CATEGORYPICKER clears it.
		m_bSupressSaveOnPause = true;
		
		Intent intent = new Intent(getContext(), CategoryListActivity.class);
		intent.putExtra("extraPickerMode", true);
		intent.putExtra("extraRecordType", getRecordType());
		// The picker receives the record type and the current categories in normalized form.
		intent.putExtra("extraCategoryNames", Categories.getNormalizedCategoryList(m_sCategories));
    	startActivityForResult(intent, ACTIVITY_CATEGORYPICKER);
	}
	
    @Override
    protected void onAddLink(BaseActivity.AddLinkCallback callback)
    {
    	m_bSupressSaveOnPause = true;	// This should stop the activity from saving after a contact/task/etc is added
    	super.onAddLink(callback);
    }
    
	@Override
	protected void updateCategory(String sCategories)
	{
		super.updateCategory(sCategories);
		
		// Marking private from a category change applies only to new records; stored records keep
		// their private state.
		if(m_lRecordID <= 0)
		{
			// Only allow mark private if adding a new record
			if(m_hashCategoryInfo == null)
				initializeCategoryInfoArray();
			if(sCategories != null)
				sCategories = sCategories.trim();
				
			// Categories are ";"-separated. The first private one found calls onMarkPrivate once
			// and the loop stops there.
			String[] sCategoryNames = Utility.splitString(sCategories, ";");
			ClSqlDatabase.CategoryInfo categoryInfo = null;
			if(m_hashCategoryInfo != null)
			{
				for(String sCategoryName: sCategoryNames)
				{
					// An empty entry uses the category with special code 100, just as
					// isCategoryPrivate does.
					if(sCategoryName == null || sCategoryName.length() == 0)
						categoryInfo = App.DB.getCategoryInfoBySpecialCode(100);
					else
						categoryInfo = m_hashCategoryInfo.get(sCategoryName.toUpperCase());
					if(categoryInfo != null && categoryInfo.m_bPrivate)
					{
						onMarkPrivate();
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Fill an empty location field with the address of the given contact
	 * @param lContactID
	 * @param edit
	 */
	protected void addContactAddressToLocation(long lContactID, EditText edit)
	{
		// Only an empty location field for a valid contact ID is filled, so text the user typed is
		// never replaced.
		if(edit != null && lContactID > 0 && edit.getText().toString().length() <= 0)
		{
			Cursor cursor = null;
			if(App.DB != null)
				cursor = App.DB.getContact(lContactID);
			if(cursor != null)
			{
				if(cursor.moveToFirst())
				{
					String sStreet = cursor.getString(71);
					String sCity = cursor.getString(53);
					String sState = cursor.getString(68);
					String sPostalCode = cursor.getString(74);
					// Nothing is written unless the street value is non-empty. The result has the
					// form "street, city, state postal".
					if(sStreet != null && sStreet.length() > 0)
						edit.setText(sStreet + ", " + sCity + ", " + sState + " " + sPostalCode);
				}
				cursor.close();
			}
		}
	}
    
    public void setupLocationAutocomplete(AutoCompleteTextView view)
    {
    	final AutocompleteAddressArrayAdapter adapter = new AutocompleteAddressArrayAdapter(getContext());
    
    	view.setAdapter(adapter);
    	// Suggestions appear after three characters, matching the three-character minimum in
    	// AutocompleteAddressTextWatcher.onTextChanged.
    	view.setThreshold(3);
    	// Start field 7, with the DJO and native sources off, so only the Places lookup runs for
    	// this field.
    	view.addTextChangedListener(new AutocompleteAddressTextWatcher(adapter, 7, view, false, false));
	    // Picking a suggestion fetches its details and stores its coordinates.
	    view.setOnItemClickListener(new AutocompleteLocationItemClickListener(adapter)); 
	}
	
	protected void onLocationAutocomplete(BaseEditActivity.AddressAutocompleteInfo autocompleteInfo)
	{
		if(autocompleteInfo != null && autocompleteInfo.Results != null)
		{
			// The coordinates are stored only when getDetails reports success, so a failed lookup
			// keeps the previous location.
			if(autocompleteInfo.Results.getDetails(getContext()))
			{
				m_dLocationLongitude = autocompleteInfo.Results.DetailLongitude;
				m_dLocationLatitude = autocompleteInfo.Results.DetailLatitude;
			}
		}
	}
	
	public void setupAutocomplete(AutoCompleteTextView view, long lFieldID)
	{
		final AutoCompleteFieldInfo autocompleteInfo = new AutoCompleteFieldInfo(view, lFieldID);
		// Suggestions come from the stored history for this field ID.
		AutocompleteArrayAdapter adapter = new AutocompleteArrayAdapter(getContext(), lFieldID);
		TextWatcher textWatcher = new TextWatcher() 
		{
			@Override
			public void  onTextChanged(CharSequence s, int start, int before, int count) 
			{
			}
			
			@Override
			public void  beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
				// The flag is raised only when the field had text before this change, so a single
				// first character typed into an empty field does not mark it.
				if(s.length() > 0)
					autocompleteInfo.Changed = true;	// Updates should only happen if text changes
			}

			@Override
			public void  afterTextChanged(Editable s) 
			{
			}
		};
	
		view.setAdapter(adapter);
		// History suggestions appear from the first character typed.
		view.setThreshold(1);
		view.addTextChangedListener(textWatcher);
		m_arrayAutocompleteFields.add(autocompleteInfo);
	}
	
	public void saveAutocompleteValues()
	{
		if(App.DB == null || m_arrayAutocompleteFields == null)
			return;
		
		try
		{
			Log.d(TAG, "saveAutocompleteValues()");
			String sValue = null;
			boolean bFoundUse = false;
			int iUseCount = 0;
			// All values go in one transaction, so a save with several changed fields makes one
			// commit.
			App.DB.beginTransaction("saveAutocompleteValues()");
			for(AutoCompleteFieldInfo autocompleteInfo: m_arrayAutocompleteFields)
			{
				if(autocompleteInfo != null && autocompleteInfo.Changed && autocompleteInfo.View != null)
				{
					sValue = autocompleteInfo.View.getText().toString();
					// Empty fields are never stored, even when marked changed.
					if(sValue != null && sValue.length() > 0)
					{
						App.DB.addAutocomplete(autocompleteInfo.FieldID, sValue);
						iUseCount++;	// Count every value added
						bFoundUse = true;
					}
				}
			}
			
			// The transaction is committed only if something was added; otherwise it is cancelled.
			if(bFoundUse == true)
			{
				App.DB.endTransaction();
			}
			else
			{
				App.DB.cancelTransaction();	// Don't bother ending the transaction if nothing when changed in the autocomplete list
			}
			
			Log.d(TAG, "saveAutocompleteValues() added " + iUseCount + " entries");
		}
		catch(Exception err)
		{
			Log.e(TAG, "saveAutocompleteValues()", err);
		}
	}
	
	public boolean isTempRecord()
	{
		return m_bTempRecord;
	}
	
	/**
	 * A single address suggestion: the typed query, the place entry it came from, and whether it
	 * came from the DJO source.
	 */
	public static class AddressAutocompleteInfo
	{
		public String Query = null;
		public PlacesAutocomplete.PlacesEntry Results = null;
		public boolean FromDJO = false;
		
		public AddressAutocompleteInfo()
		{
		}
		
		public AddressAutocompleteInfo(String sQuery, PlacesAutocomplete.PlacesEntry results)
		{
			this.Query = sQuery;
			this.Results = results;
		}
		
		public AddressAutocompleteInfo(String sQuery, PlacesAutocomplete.PlacesEntry results, boolean bFromDJO)
		{
			this.Query = sQuery;
			this.Results = results;
			this.FromDJO = bFromDJO;
		}
		
		@Override
		public String toString()
		{
			// This text is what AutoCompleteTextView's default Filter.convertResultToString puts
			// into the field on selection. It uses the first result string, then the detail
			// formatted address, and otherwise "".
			if(Results != null && Results.size() > 0)
				return Results.get(0);
			else if(Results != null && Results.DetailFormattedAddress != null && Results.DetailFormattedAddress.length() > 0)
				return Results.DetailFormattedAddress;
			else 
				return "";
		}
	}
	
	/**
	 * Address suggestion adapter. Its filter never searches; it returns the current list unchanged
	 * and only triggers a refresh, because AutocompleteAddressTextWatcher fills the list.
	 */
	public class AutocompleteAddressArrayAdapter extends BaseAdapter implements Filterable
	{
		protected Context m_cContext = null;
		
	    public Filter m_filter = null;
	    public ArrayList<AddressAutocompleteInfo> m_array = new ArrayList<AddressAutocompleteInfo>();
	    /**
	     * Raised by clear() and reset by the text watcher on its next text change; see
	     * AutocompleteAddressTextWatcher.onTextChanged.
	     */
	    protected boolean m_bWasCleared = false;
		
	    public AutocompleteAddressArrayAdapter(Context context)
	    {
	    	m_cContext = context;
	    	
		    m_filter = new Filter() 
		    {
		        @Override
		        protected FilterResults performFiltering(CharSequence constraint) 
		        {
		            FilterResults filterResults = new FilterResults();
		            
		            filterResults.count = m_array.size();
	                filterResults.values = m_array;

		            return filterResults;
		        }

		        @Override
		        protected void publishResults(CharSequence constraint, FilterResults results) 
		        {
		            notifyDataSetChanged();
		        }
		    };	
	    }
	    
	    @Override
	    public Filter getFilter() 
	    {
	        return m_filter;
	    }
	    
	    @Override
	    public int getCount()
	    {
	    	return m_array.size();
	    }
	    
	    @Override
	    public AddressAutocompleteInfo getItem(int index)
	    {
	        return m_array.get(index);
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent)
	    {
	        AddressAutocompleteInfo autocompleteInfo = getItem(position);
			TextView textView;
			TextView textView2;
			String sDisplource = "";
			String sDisplource2 = "";
			String sSpace = ", ";
			ImageView imageView = null;
        
			if(convertView == null)
				convertView = View.inflate(m_cContext, R.layout.address_autocomplete, null);
            
        	imageView = (ImageView)convertView.findViewById(R.id.imageViewLogo);

	        textView = (TextView)convertView.findViewById(R.id.textViewLine1);
	        textView2 = (TextView)convertView.findViewById(R.id.textViewLine2);
	        // Rows use the opposite colours of the black theme: a white background with black text
	        // under that theme, and a dark grey background with white text otherwise.
	        if(m_iThemeID == R.style.CLTheme_Black)
	        {
	        	convertView.setBackgroundColor(0xffffffff);
	            textView.setTextColor(0xff000000);
	            textView2.setTextColor(0xff000000);
	        }
	        else
	        {
		        convertView.setBackgroundColor(0xff444444);
	            textView.setTextColor(0xffffffff);
	            textView2.setTextColor(0xffffffff);
	        }
	        
	        // The logo image is shown only on the first row and hidden on recycled rows at other
	        // positions.
	        if(position == 0)
	        {
	        	imageView.setVisibility(View.VISIBLE);
				
		        if(m_iThemeID == R.style.CLTheme_Black)
					imageView.setImageResource(R.drawable.powered_by_google_on_white);
				else
					imageView.setImageResource(R.drawable.powered_by_google_on_non_white);
	        }
	        else
	        {
        		imageView.setVisibility(View.GONE);
	        }
        	
	        if(autocompleteInfo.Results.DetailName != null && autocompleteInfo.Results.DetailName.length() > 0)
	        {
		        if(!sDisplource.endsWith(sSpace) && sDisplource.length() > 0)
		        	sDisplource += sSpace;
	        	sDisplource += autocompleteInfo.Results.DetailName;
	        }
	        if(autocompleteInfo.Results.DetailStreet != null && autocompleteInfo.Results.DetailStreet.length() > 0)
	        {
	        	// See if the street is already part of the line
	        	if(sDisplource.indexOf(autocompleteInfo.Results.DetailStreet) >= 0)
	        		sDisplource = "";
			        
        		if(!sDisplource.endsWith(sSpace) && sDisplource.length() > 0)
	        		sDisplource += sSpace;
	        	sDisplource += autocompleteInfo.Results.DetailStreet;
	        }

	        if(autocompleteInfo.Results.DetailCity != null && autocompleteInfo.Results.DetailCity.length() > 0)
	        {
		        if(!sDisplource2.endsWith(sSpace) && sDisplource2.length() > 0)
		        	sDisplource2 += sSpace;
	        	sDisplource2 += autocompleteInfo.Results.DetailCity;
	        }
	        if(autocompleteInfo.Results.DetailState != null && autocompleteInfo.Results.DetailState.length() > 0)
	        {
		        if(!sDisplource2.endsWith(sSpace) && sDisplource2.length() > 0)
		        	sDisplource2 += sSpace;
	        	sDisplource2 += autocompleteInfo.Results.DetailState;
	        }
	        if(autocompleteInfo.Results.DetailPostalCode != null && autocompleteInfo.Results.DetailPostalCode.length() > 0)
	        {
		        if(!sDisplource2.endsWith(sSpace) && sDisplource2.length() > 0)
		        	sDisplource2 += sSpace;
	        	sDisplource2 += autocompleteInfo.Results.DetailPostalCode;
	        }
	        if(autocompleteInfo.Results.DetailCountry != null && autocompleteInfo.Results.DetailCountry.length() > 0)
	        {
		        if(!sDisplource2.endsWith(sSpace) && sDisplource2.length() > 0)
		        	sDisplource2 += sSpace;
	        	sDisplource2 += autocompleteInfo.Results.DetailCountry;
	        }
	        
	        // If Line1 is empty, move it down
	        if(sDisplource == null || sDisplource.length() == 0)
	        {
	        	sDisplource = sDisplource2;
	        	sDisplource2 = "";
	        }
	        textView.setText(sDisplource);
	        textView2.setText(sDisplource2);
	        
	        return convertView;		
	    }

	    @Override
	    public long getItemId(int position)
	    {
	    	return position;
	    }
	    
	    public void clear()
	    {
	    	m_array.clear();
	    	// This class sets the flag only in clear(). The watcher's next text change reads it
	    	// and resets it.
	    	m_bWasCleared = true;	// If the array was just cleared then we should execute if there is new text, there is no need to wait
	    }
	    
	    public void add(AddressAutocompleteInfo addressAutocompleteInfo)
	    {
	    	m_array.add(addressAutocompleteInfo);
	    }
	}
	
	public class AutocompleteLocationItemClickListener implements AdapterView.OnItemClickListener 
	{
		AutocompleteAddressArrayAdapter Adapter = null;
		
		public AutocompleteLocationItemClickListener(AutocompleteAddressArrayAdapter adapter)
		{
			Adapter = adapter;
		}		
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The tapped row's suggestion is passed on so its details and coordinates can be
			// loaded.
			onLocationAutocomplete(Adapter.getItem(position));
		}
	}
	
	/**
	 * Watches a location field and schedules one address lookup at a time. Repeated typing
	 * replaces the pending request, and lookups are spaced at least WAIT_BETWEEN_REBUILD
	 * milliseconds apart.
	 */
	public class AutocompleteAddressTextWatcher implements TextWatcher
	{
		/**
		 * Minimum milliseconds between the starts of two lookups.
		 */
		protected static final long WAIT_BETWEEN_REBUILD = 1000;
		
		public AutocompleteAddressArrayAdapter Adapter = null;
		protected AutoCompleteTextView Source = null;
		public int StartField;
		public boolean IncludeDJO = true;
		public boolean IncludeNative = true;
		public boolean IncludePlaces = true;
		
		/**
		 * Time in milliseconds before which no new lookup may start; getAutocomplete sets it each
		 * time a lookup begins.
		 */
		protected long m_lNextAutocomplete = 0;
		/**
		 * Latest query text. The lookup thread and the result runnable read it when they run, not
		 * when they are scheduled.
		 */
		protected String m_sSearch = null;
		
		protected Runnable m_runnableWaitForTyping = null;
		
		public AutocompleteAddressTextWatcher(AutocompleteAddressArrayAdapter adapter, int iStartField, AutoCompleteTextView source)
		{
			Adapter = adapter;
			StartField = iStartField;
			Source = source;
			createRunnableWaitForTyping();
		}
		
		public AutocompleteAddressTextWatcher(AutocompleteAddressArrayAdapter adapter, int iStartField, AutoCompleteTextView source, boolean bIncludeDJO, boolean bIncludeNative)
		{
			Adapter = adapter;
			StartField = iStartField;
			Source = source;
			IncludeDJO = bIncludeDJO;
			IncludeNative = bIncludeNative;
			createRunnableWaitForTyping();
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) 
		{
			String sText = s.toString();
			
			// Only get an autocomplete once at least 3 characters are typed into the focused field
			if(sText != null && sText.length() >= 3 && Source != null && Source.hasFocus())
			{
				m_sSearch = sText;
				
				// Right after the adapter was cleared, the pending lookup is cancelled and none is
				// scheduled for this change. Otherwise the runnable is removed and posted again,
				// so at most one is ever queued.
				if(Adapter.m_bWasCleared)
				{
					m_handler.removeCallbacks(m_runnableWaitForTyping);
				}
				else
				{
					// Wait for the user to stop typing and then reload
					m_handler.removeCallbacks(m_runnableWaitForTyping);
					m_handler.post(m_runnableWaitForTyping);
				}
			}
			
			// Reset on every change, including short or unfocused text, so the flag affects only
			// the first change after a clear.
			Adapter.m_bWasCleared = false;
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) 
		{ 
		}
		 
		@Override
		public void afterTextChanged(Editable s) 
		{ 
		}
		
		protected void createRunnableWaitForTyping()
		{
			m_runnableWaitForTyping = new Runnable()
        	{
				@Override
				public void run()
				{
					// If enough time has passed, do the connection now.
					if(System.currentTimeMillis() < m_lNextAutocomplete)
					{
						m_handler.removeCallbacks(m_runnableWaitForTyping);
						m_handler.postDelayed(m_runnableWaitForTyping, m_lNextAutocomplete - System.currentTimeMillis());
						return;
					}
					
					getAutocomplete();
					return;		
				}
        	};
		}
		
		protected void getAutocomplete()
    	{
    		// The next allowed time is set before the thread starts, so changes made while this
    		// lookup runs are delayed by the throttle.
    		m_lNextAutocomplete = System.currentTimeMillis() + WAIT_BETWEEN_REBUILD;
    		// Fetch the autocomplete results on a background thread
    		Thread thread = new Thread()
	    	{
				@Override
				public void run()
				{
					ArrayList<PlacesAutocomplete.PlacesEntry> arrayResults = null;
					ArrayList<PlacesAutocomplete.PlacesEntry> arrayResultsDJO = null;
					ArrayList<PlacesAutocomplete.PlacesEntry> arrayResultsNative = null;
					
					// Each enabled source is queried one after another on this background thread,
					// never on m_handler.
					if(IncludeDJO)
						arrayResultsDJO = PlacesAutocomplete.getAutocompleteFromDJO(getContext(), m_sSearch);
					if(IncludeNative)
						arrayResultsNative = PlacesAutocomplete.getAutocompleteFromNative(getContext(), m_sSearch);
					if(IncludePlaces)
						arrayResults = PlacesAutocomplete.getAutocomplete(getContext(), m_sSearch);
				
					// The adapter is rebuilt only when at least one source returned a list; when
					// every source returns null, the old suggestions stay.
					if(arrayResults != null || arrayResultsDJO != null || arrayResultsNative != null)
					{
						final ArrayList<PlacesAutocomplete.PlacesEntry> arrayResults2 = arrayResults;
						final ArrayList<PlacesAutocomplete.PlacesEntry> arrayResults3 = arrayResultsDJO;
						final ArrayList<PlacesAutocomplete.PlacesEntry> arrayResults4 = arrayResultsNative;
						
						// The adapter is changed through m_handler, not from the lookup thread.
						m_handler.post(new Runnable()
			    		{
							@Override
							public void run()
							{
								int iCount = 0;
								
								// Now build the autocomplete object
								Adapter.clear();
						
								// Order in the list: DJO results, then native results, then Places
								// results.
								if(IncludeDJO && arrayResults3 != null)
								{
									iCount = arrayResults3.size();
									for(int i = 0; i < iCount; i++)
									{
										Adapter.add(new AddressAutocompleteInfo(m_sSearch, arrayResults3.get(i), true));
									}
								}
								
								if(IncludeNative && arrayResults4 != null)
								{
									iCount = arrayResults4.size();
									for(int i = 0; i < iCount; i++)
									{
										Adapter.add(new AddressAutocompleteInfo(m_sSearch, arrayResults4.get(i), true));										
									}
								}
								
								if(IncludePlaces && arrayResults2 != null)
								{
									iCount = arrayResults2.size();
									for(int i = 0; i < iCount; i++)
									{
										// Places entries get their detail fields filled from their
										// terms, starting at StartField, before being wrapped.
										arrayResults2.get(i).fillDetailsFromTerms(StartField);
										Adapter.add(new AddressAutocompleteInfo(m_sSearch, arrayResults2.get(i)));
									}
								}
								
								Adapter.notifyDataSetChanged();
							}
			    		});
					}
					
					// Usage is recorded after every lookup, including ones where no source
					// returned results.
					updatePlacesAPIUsage();
				}
	    	};
	    	
	    	thread.start();
		}
	}
	
	/**
	 * History suggestion adapter for one field ID. Its filter queries the stored history for the
	 * typed text and swaps in the result list.
	 */
	public class AutocompleteArrayAdapter extends BaseAdapter implements Filterable
	{
		protected Context m_cContext = null;
		protected long m_lFieldID = 0;
		
	    public Filter m_filter = null;
	    public ArrayList<AutocompleteInfo> m_array = new ArrayList<AutocompleteInfo>();
	    
	    /**
	     * One listener is shared by every row's delete icon; the row's item is taken from the
	     * icon's tag.
	     */
	    protected View.OnClickListener m_cOnClickDelete = new View.OnClickListener()
	    {
			@Override
			public void onClick(View v)
			{
				AutocompleteInfo autocompleteInfo = (AutocompleteInfo)v.getTag();
				onDeleteAutocomplete(autocompleteInfo);
			}
	    };
	    
	    public AutocompleteArrayAdapter(Context context, long lFieldID)
	    {
	    	m_cContext = context;
	    	m_lFieldID = lFieldID;
	    	
		    m_filter = new Filter() 
		    {
		        @Override
		        protected FilterResults performFiltering(CharSequence constraint) 
		        {
		            FilterResults filterResults = new FilterResults();

		            ArrayList<AutocompleteInfo> array = null;
		            if(constraint != null)
		            	array = getAutocompleteData(constraint.toString());
		            
		            filterResults.count = array.size();
	                filterResults.values = array;

		            return filterResults;
		        }

		        @SuppressWarnings("unchecked")
		        @Override
		        protected void publishResults(CharSequence constraint, FilterResults results) 
		        {
		        	// The list is replaced as a whole rather than changed in place.
		        	m_array = (ArrayList<AutocompleteInfo>)results.values;
		            notifyDataSetChanged();
		        }
		    };	
	    }
	    
	    @Override
	    public int getCount()
	    {
	    	if(m_array == null)
	    		return 0;
	    	
	    	return m_array.size();
	    }
	    
	    @Override
	    public Object getItem(int index)
	    {
	    	// An index past the end of the list gives null, and getView then shows an empty row.
	    	if(m_array != null && index < m_array.size())
	    		return m_array.get(index);
	    	
	        return null;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent)
	    {
	        AutocompleteInfo autocompleteInfo = (AutocompleteInfo)getItem(position);
        	String sDisplay = null;
        	
        	if(autocompleteInfo != null)
        		sDisplay = autocompleteInfo.Display;
            
            // The delete listener is attached only when a row is inflated; recycled rows keep it.
            if(convertView == null)
            {
            	convertView = View.inflate(getContext(), R.layout.autocomplete, null);
            	ImageView imageView = (ImageView)convertView.findViewById(R.id.imageViewDelete);
            	imageView.setOnClickListener(m_cOnClickDelete);
            }

	        TextView textView = (TextView)convertView.findViewById(R.id.textViewText);
	        if(m_iThemeID == R.style.CLTheme_Black)
	        {
		        convertView.setBackgroundResource(R.drawable.list_item_selector_whitebg);
	            textView.setTextColor(0xff000000);
	        }
	        else
	        {
			    convertView.setBackgroundResource(R.drawable.list_item_selector_dkgraybg);
	            textView.setTextColor(0xffffffff);
	        }
	        textView.setText(sDisplay);
	        
	        ImageView imageView = (ImageView)convertView.findViewById(R.id.imageViewDelete);
	        // The tag is set on every bind, so a recycled row's delete icon always refers to the
	        // item it now shows.
	        imageView.setTag(autocompleteInfo);
	        
	        return convertView;		
	    }	    
	    
	    @Override
	    public Filter getFilter() 
	    {
	        return m_filter;
	    }
	    
	    protected ArrayList<AutocompleteInfo> getAutocompleteData(String sFilter)
	    {
	    	Cursor cursor = null;
	    	ArrayList<AutocompleteInfo> array = new ArrayList<AutocompleteInfo>();
	    	long lID = 0;
	    	String sDisplay = null;
	    	
	    	if(App.DB == null)
	    		return array;
	    	
			try 
			{
				// Column 0 is the history entry ID and column 2 its text; entries with empty text
				// are skipped.
				cursor = App.DB.getAutocompleteForFieldID(m_lFieldID, sFilter);
		    	if(cursor != null)
		    	{
		    		boolean bMoreItems = cursor.moveToFirst();
		    		while(bMoreItems)
		    		{
		    			lID = cursor.getLong(0);
		    			sDisplay = cursor.getString(2);
		    			if(sDisplay != null && sDisplay.length() > 0)
		    				array.add(new AutocompleteInfo(lID, sDisplay));
		    			
		    			bMoreItems = cursor.moveToNext();
		    		}
		    		
		    		cursor.close();
		    	}
		    	
	    		Log.d(TAG, "getAutocompleteData(" + sFilter + ") returning " + array.size() + " results");
			} 
	    	catch (Exception err) 
			{
	    		Log.e(TAG, "getAutocompleteData(" + sFilter + ")");
				// Any error gives an empty list, so the dropdown shows nothing instead of partial
				// data.
				array.clear();
			}
			
	    	return array;
	    }
	    
	    @Override
	    public long getItemId(int position)
	    {
	    	return position;
	    }
	    
	    protected void onDeleteAutocomplete(AutocompleteInfo info)
	    {
	    	int iIndex = 0;
	    	
	    	if(App.DB != null)
	    	{
	    		// The entry is removed from the database first, then from the shown list, which is
	    		// refreshed at once.
	    		App.DB.deleteAutocomplete(info.ID);
				iIndex = m_array.indexOf(info);
				if(iIndex >= 0)
					m_array.remove(iIndex);
				notifyDataSetChanged();
				// When the last shown entry is deleted, the prompt to turn off autocomplete is
				// posted to m_handler so it opens after this click finishes.
				if(m_array.size() == 0)
				{
	    			m_handler.post(new Runnable()
	    			{
						@Override
						public void run()
						{
							onAllAutocompletesDeleted();
						}
					});
				}
	    	}
	    }
	    
		public class AutocompleteInfo
		{
			public long ID = 0;
			public String Display = null;
			
			public AutocompleteInfo()
			{
			}
			
			public AutocompleteInfo(long lID, String sDisplay)
			{
				ID = lID;
				Display = sDisplay;
			}
			
			@Override
			public String toString()
			{
				// AutoCompleteTextView's default result conversion calls toString(), so this text
				// is what fills the field on selection.
				return Display;
			}
		}
	}
	
    /**
     * The edit activity should call this when an attachment for them is added
     */
	@Override
	protected void onAddingAttachment()
	{
		super.onAddingAttachment();
		
		// Save the ID and type of the record the attachment is being added to
    	App.setLocalSetting(getContext(), "AttachmentRecordID", m_lRecordID);
    	App.setLocalSetting(getContext(), "AttachmentRecordType", getRecordType());
	}
	
	protected void focusOnField()
	{
		// Runs only once per instance and never in FOCUS_NONE mode. When no view ID is pending it
		// still uses up its single try.
		if(!m_bFocusedOnField && m_focusField != FOCUS_NONE)
		{
			m_bFocusedOnField = true;
			if(m_iFocusIDOnResume != 0)
			{
				Log.d(TAG, "focusOnField(" + m_iFocusIDOnResume + ")");
				// Posted, so the focus request runs after the current layout work and finds views
				// that exist by then.
				m_handler.post(new Runnable()
	    		{
					@Override
					public void run()
					{				
						if(m_iFocusIDOnResume != 0)
						{
							View view = findViewById(m_iFocusIDOnResume);
							if(view != null)
							{
								view.requestFocus();
								Log.d(TAG, "focusOnField() Requested focus");
							}
							else
							{
								Log.d(TAG, "focusOnField() Failed to find view by id");
							}
							// Cleared whether or not the view was found, so the attempt is not
							// repeated.
							m_iFocusIDOnResume = 0;				
						}
					}
	    		});
			}
		}
	}
	
	protected void focusAtEndOfField(final EditText edit)
	{
		if(edit == null)
			return;
		
		Log.d(TAG, "focusAtEndOfField()");

		// Posted so the focus and caret move happen after any pending text update to the field.
		m_handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// The caret goes to the text's length, which places it after the last character.
				int iPos = edit.getText().toString().length();
				Log.d(TAG, "focusAtEndOfField() Pos: " + iPos);
				edit.requestFocus();
				edit.setSelection(iPos);
			}
		});
	}
	
	/**
	 * If the preferences are set to change tabs to 3 spaces, then this will search sNote for tabs and adjust them it spaces
	 * @param sNote
	 * @return
	 */
	protected String fixNoteTabs(String sNote)
	{
		if(App.useSpacesForTabInNotes())
			sNote = sNote.replace("\t", "   "); 
		return sNote;
	}
	
	protected void fillOwners(ButtonSpinner buttonOwners)
	{
		if(buttonOwners == null)
		{
			Log.d(TAG, "fillOwners() failed, invalid spinner");
			return;
		}
		
		ArrayList<Utility.SpinnerItem> spinnerItems = new ArrayList<Utility.SpinnerItem>();
		String sOwner = getOwnerPreference();

		// "None" has ID -1, which getOwner turns into "". The owner from preferences, when set,
		// has ID 0.
		spinnerItems.add(new Utility.SpinnerItem(getString(R.string.None), -1L));
		
		if(!Utility.isNullOrWhiteSpace(sOwner))
			spinnerItems.add(new Utility.SpinnerItem(sOwner, 0L));
		else
			Log.d(TAG, "fillOwners() No owner name to add");
		
		Utility.fillSpinner(buttonOwners, getContext(), spinnerItems);
	}
	
	protected void loadOwner(ButtonSpinner buttonOwners, String sOwner)
	{
		if(buttonOwners == null)
		{
			Log.d(TAG, "loadOwner() failed, invalid spinner");
			return;
		}
		
		int iCount = buttonOwners.getCount();
		Utility.SpinnerItem spinnerItem;
		
		// A null owner becomes "", which matches no item unless one has an empty name, so the
		// selection stays as it was.
		if(sOwner == null)
			sOwner = "";
		for(int iIndex = 0; iIndex < iCount; iIndex ++)
		{
			spinnerItem = (Utility.SpinnerItem)buttonOwners.getItemAtPosition(iIndex);
			// Names are compared without case, and the first match is selected.
			if(spinnerItem != null && sOwner.equalsIgnoreCase(spinnerItem.m_sName))
			{
				buttonOwners.setSelection(iIndex);
				return;
			}
		}
	}
	
	protected void loadDefaultOwner(ButtonSpinner buttonOwners)
	{
		String sOwner = getOwnerPreference();
		
		loadOwner(buttonOwners, sOwner);
	}
	
	protected String getOwner(ButtonSpinner buttonOwners)
	{
		String sOwner = null;
		
		if(buttonOwners == null)
		{
			Log.d(TAG, "getOwner() failed, invalid spinner");
			return sOwner;
		}
		
		Utility.SpinnerItem spinnerItem = (Utility.SpinnerItem)buttonOwners.getSelectedItem();
		if(spinnerItem != null)
		{
			// Choosing "None" (ID -1) returns "". A missing spinner or no selection returns null.
			if(spinnerItem.m_lId < 0)
				return "";
			else
				return spinnerItem.m_sName;
		}
		
		return sOwner;
	}
	
	@Override
	protected boolean useSpeechRecognition()
	{
		// Speech recognition is off for edit screens unless a subclass turns it on.
		return false;
	}
	
}
