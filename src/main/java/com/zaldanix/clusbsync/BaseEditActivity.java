/*
 * Shared logic for screens that edit one record: it reads launch extras, decides when the record
 * gets written, and reports a result code back to the caller. Saving happens through finish() or
 * onPause(). Flags such as m_bSaved, m_bCancel, m_bSkipLoad and m_bSupressSaveOnPause stop a
 * record from being written twice or while another screen is picking something. Templates of the
 * current record type are listed with their category colors, and the chosen template's stored
 * values are merged over the record's current values and pushed into the UI through cursorToUI().
 * Two autocomplete paths are set up: per-field suggestions read from and saved to the database,
 * and location suggestions fetched on a worker thread and posted back through m_handler. Date
 * stamps in the note field, private categories, hasHistory refreshes for linked contacts and
 * contact links from a K9Email are handled here as well.
 */
package com.zaldanix.clusbsync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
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

import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Template;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Base class for activities that edit records. Handles templates, autocomplete,
 * note date stamps and the title bar buttons for cancel and save.
 */
public abstract class BaseEditActivity extends BaseActivity implements TitleBarHelper.TitleBar {
    /**
     * Log tag for every Log call in this class, including those made from the nested adapter and
     * watcher classes.
     */
    public static final String TAG = "BaseEditActivity";
    
    /**
     * Set only by parseExtras() from INTENTEXTRA_FOCUSFIELD, falling back to FOCUS_DEFAULT;
     * FOCUS_NOTE and FOCUS_DEFAULT are its two named values.
     */
    protected int m_focusField = 0;
    public static final int FOCUS_NOTE = 1;
    public static final int FOCUS_DEFAULT = 0;
    /**
     * Code handed to saveResult() by finish(). It starts as RESULT_OK. onCancel() sets
     * RESULT_CANCELED and onSaveInstanceState() sets RESULT_SAVED_INSTANCE. finish() writes the
     * record automatically only while this is still RESULT_OK.
     */
    protected int m_iResultCode = Activity.RESULT_OK;

    /**
     * Negative custom codes stay clear of the platform's RESULT_OK (-1) and RESULT_CANCELED (0),
     * so a caller can tell them apart in onActivityResult.
     */
    protected static final int RESULT_DELETED = -10;
    
    // Result code set by onSaveInstanceState()
    protected static final int RESULT_SAVED_INSTANCE = -11;

    /**
     * Of these keys, parseExtras() reads only COPY, FOCUSFIELD, TEMP_RECORD, ISTEMPLATE and
     * CREATETEMPLATEFROMID.
     */
    public static final String INTENTEXTRA_CATEGORY = "extraCategory";
    public static final String INTENTEXTRA_ID = "id";
    public static final String INTENTEXTRA_PRIVATE = "extraPrivate";
    public static final String INTENTEXTRA_COPY = "extraCopyRecord";
    public static final String INTENTEXTRA_FOCUSFIELD = "extraFocusField";
    public static final String INTENTEXTRA_K9EMAILFILE = "extraK9EmailFile";
    public static final String INTENTEXTRA_MULTICONTACTIDS = "extraMultiContactIds";
    public static final String INTENTEXTRA_MULTICONTACTNAMES = "extraMultiContactNames";
    public static final String INTENTEXTRA_NOTE = "extraNote";
    public static final String INTENTEXTRA_TEMP_RECORD = "extraTempRecord";    
    public static final String INTENTEXTRA_ISTEMPLATE = "extraIsTemplate";
    public static final String INTENTEXTRA_CREATETEMPLATEFROMID = "extraCreateTemplateFromID";

    /////////////////////////// BEGIN Autocomplete Field IDs ////////////////////////// 
    public final static int AUTOCOMPLETE_FIELDID_SUBJECT_EVENT = 4;    
    /**
     * These IDs are passed as lFieldID to setupAutocomplete(). They key the stored suggestion rows
     * in getAutocompleteForFieldID() and addAutocomplete(), so each kind of field has its own
     * suggestion list.
     */
    public final static int AUTOCOMPLETE_FIELDID_SUBJECT_TASK = 5;    
    public final static int AUTOCOMPLETE_FIELDID_SUBJECT_MEMO = 6;    
    public final static int AUTOCOMPLETE_FIELDID_SUBJECT_HISTORY = 7;
    public final static int AUTOCOMPLETE_FIELDID_PROJECT_TASK = 8;
    public final static int AUTOCOMPLETE_FIELDID_VENDOR_EXPENSE = 9;
    public final static int AUTOCOMPLETE_FIELDID_SUBJECT_PLANPLUS_MISSION = 10;    
    public final static int AUTOCOMPLETE_FIELDID_SUBJECT_PLANPLUS_VALUE = 11;    
    //////////////////////////// END Autocomplete Field IDs ////////////////////////// 
    
    public class AutoCompleteFieldInfo {
        /**
         * View is the watched field and FieldID selects its suggestion list. Changed is set by the
         * TextWatcher in setupAutocomplete(); saveAutocompleteValues() stores only fields whose
         * Changed is true.
         */
        public AutoCompleteTextView View = null;
        public long FieldID = 0;
        public boolean Changed = false;
        
        public AutoCompleteFieldInfo(AutoCompleteTextView cView, long lFieldID) {
            View = cView;
            FieldID = lFieldID;
        }
    }

    @Deprecated
    protected Uri               mUri = null;
    /**
     * A value of zero or below means a new record; addLinks(), adjustContextMenu(),
     * updateCategory() and useTemplatePromptOnLaunch() all test for it. saveRecord() forces -1
     * when m_bCopyRecord is set.
     */
    protected long              m_lRecordID = -1;
    /**
     * Turned on by INTENTEXTRA_COPY in parseExtras(). Nothing in this class turns it off, so every
     * save of a copied record first resets m_lRecordID to -1.
     */
    protected boolean           m_bCopyRecord = false;
    /**
     * Snapshot of the link IDs as loaded, split on ";". updateLinkedContactsHasHistory() compares
     * it with the current links. It is null for new records and is cleared at the start of
     * loadRecord().
     */
    protected String[]          m_sExistingLinkIds = null;
    /**
     * Filled by onLocationAutocomplete() only when the picked place's details load; otherwise both
     * stay 0.0.
     */
    protected double            m_dLocationLongitude = 0.0;
    protected double            m_dLocationLatitude  = 0.0;

    /**
     * Set from INTENTEXTRA_TEMP_RECORD and exposed through isTempRecord(); parseExtras() can set
     * it but never clears it.
     */
    protected boolean m_bTempRecord = false;

    /**
     * True while a template itself is being edited. It hides the apply-template menu item and
     * suppresses the launch prompt. m_lTemplateFromID is read from the extras only in that case,
     * with 0 when absent.
     */
    protected boolean m_bIsTemplate = false;
    /**
     * True only for the duration of the cursorToUI() call in onUseTemplate(long), so cursorToUI()
     * can tell a template fill from an ordinary load.
     */
    protected boolean m_bLoadingFromTemplate = false;
    protected long m_lTemplateFromID = 0;
    /**
     * Set at the end of every showTemplateDialog() call that gets past its early returns, even
     * when no templates exist. It is kept across recreation in the instance state, and once set,
     * useTemplatePromptOnLaunch() returns false.
     */
    protected boolean m_bShowedTemplateDialog = false;
    
    /**
     * Set by onActivityResult(); keeps onPause() from saving the record
     */
    protected boolean m_bSkipLoad = false;

    /**
     * Tell finish() and onPause() to not call saveRecord() again once the record was saved.
     * Reset by onResume().
     */
    protected boolean m_bSaved = false;
    
    /**
     * Tell finish() to not call saveRecord() since we are cancelling
     */
    protected boolean m_bCancel = false;
    
    /**
     * Used when onPause() is called due to either the onAddCategory() call or onAddLink() call
     */
    protected boolean m_bSupressSaveOnPause = false;

    /**
     * One entry per setupAutocomplete() call. Registering the same view twice adds two entries, so
     * its value would be stored twice on save.
     */
    protected ArrayList<AutoCompleteFieldInfo> m_arrayAutocompleteFields = new ArrayList<AutoCompleteFieldInfo>();

    /**
     * Save the current record into the database. If the record is new, creates a new one.
     * @return Returns true if the record was saved, false if there was an error
     */
    public boolean saveRecord() {
    	// In this class the method cannot fail: it clears the ID for copies, stores changed
    	// autocomplete values, and always returns true. Setting m_bSaved keeps finish() and
    	// onPause() from calling it again until onResume() clears the flag.
    	Log.d(TAG, "saveRecord()");
    	
        // Dropping the ID makes the copy count as a new record, so the source record is not
        // overwritten.
        if (m_bCopyRecord)
            m_lRecordID = -1;
        
        saveAutocompleteValues();

        m_bSaved = true;
        return true;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Extras are parsed right after the base setup, so m_bCopyRecord, m_bIsTemplate and the
        // rest are known before onResume() checks whether to prompt for a template.
        Intent cIntent = getIntent();
        if (cIntent != null)
            parseExtras(cIntent.getExtras());
    }
    
    protected void initializeView() {
        super.initializeView();
        
        // Fixes the context menu resource. An m_iContextViewID that is already non-zero is kept;
        // only zero falls back to the font-size spinner, which onOptions() then uses to open the
        // menu.
        m_iContextMenuID = R.menu.item_memu;
        if (m_iContextViewID == 0)
        	m_iContextViewID = R.id.SpinnerFontSize;
    }
    
    protected void addLinks(String sLinkIdList, String sLinkNames, String sLinkEmailList) {
    	super.addLinks(sLinkIdList, sLinkNames, sLinkEmailList);
    	
        // Records the links as they were when loaded. For a new record (ID zero or below) the
        // snapshot stays null, so every link present at save time counts as newly added in
        // updateLinkedContactsHasHistory().
        m_sExistingLinkIds = CL_Tables.listToArray(sLinkIdList, ";");
        if (m_lRecordID <= 0)
            m_sExistingLinkIds = null;
    }
    
    /**
     * Load the current record from the database 
     */
    protected void loadRecord() {
        // Cleared first so a snapshot from an earlier record cannot survive a reload; addLinks()
        // fills it again.
        m_sExistingLinkIds = null;
        
        if (m_bCopyRecord)
        {
            DejaLink.toastMessage(getContext(), getString(R.string.copy_record_information));
        }
    }

    /**
     * Load the current record from the database
     * @param lRecordID Record ID, must be an existing record.
     */
    public void loadRecord(long lRecordID) {
        // The ID must be stored before loadRecord() runs, because the load and addLinks() both
        // read m_lRecordID.
        m_lRecordID = lRecordID;
        loadRecord();
    }
    
    public boolean onTitleBar(int idButton) {
        // Buttons 1 and 5 open the discard confirmation, and buttons 2, 3 and 4 save and close.
        // Any other ID returns false so the caller knows it was not handled here.
        boolean bReturn = true;
        switch (idButton)
        {
            case 1:
            case 5:
                onCancelConfirm();
                break;
            case 2:
            case 3:
            case 4:
                onSave();
                break;
            default:
                bReturn = false;
        }
        
        return bReturn;
    }

    protected boolean onMenuItem(int id)
    {
    	// The super result is returned unchanged, whether or not one of the cases below matched.
    	// Exceptions from the actions are logged and swallowed so a failing action does not crash
    	// the menu.
    	boolean bReturn = super.onMenuItem(id);
    	try
    	{
    		switch (id)
    		{
    			case R.id.item_menu_save:
    			{
    				onSave();
    				break;
    			}
    			case R.id.item_menu_save_and_send:
    			{
    				onSaveAndSend();
    				break;
    			}
    			case R.id.item_menu_cancel:
    			{
    				onCancelConfirm();
    				break;
    			}
    			case R.id.item_menu_template:
    			{
    				onUseTemplate();
    				break;
    			}
    		}
    	}
        catch (Exception ex)
        {
           Log.e(TAG, "onMenuItem()", ex);
        }    	
    	
    	return bReturn;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
        try
        {
        	Log.d(TAG, "onSaveInstanceState() START");
        	
        	if (outState != null)
        	{
                // The caret position is saved only when the focused view is an EditText; other
                // focus leaves the key absent.
                View cView = this.getCurrentFocus();
                if (cView != null)
                {
                	if (cView instanceof EditText)
                	{
                	    outState.putInt("editViewPos", ((EditText)cView).getSelectionStart());
                	}
                }
                outState.putBoolean("m_bShowedTemplateDialog", m_bShowedTemplateDialog);
        	}
        	
        	Log.d(TAG, "onSaveInstanceState() END");
        }
        catch (Exception ex)
        {
            Log.e(TAG, "onSaveInstanceState()",  ex);
        }

        // Set even if saving the state threw. With this code, finish() skips its automatic
        // saveRecord(); onPause() does not look at the result code.
        m_iResultCode = RESULT_SAVED_INSTANCE;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null)
        {
            try
            {
                // A missing "editViewPos" key reads as 0. A position past the text length makes
                // setSelection throw IndexOutOfBoundsException, which the catch below logs.
                View cView = this.getCurrentFocus();
                if (cView != null)
                {
                    if (cView instanceof EditText)
                    {
                        ((EditText)cView).setSelection(savedInstanceState.getInt("editViewPos"));
                    }
                }
                // Missing key reads as false, so the launch prompt can appear again.
                m_bShowedTemplateDialog = savedInstanceState.getBoolean("m_bShowedTemplateDialog");
            }
            catch (Exception ex)
            {
                Log.e(TAG, "onRestoreInstanceState()",  ex);
            }
        }
    }    
    
    public void finish() {
        try
        {
            // Automatic save on close needs all of these: the state was not just saved, the screen
            // is not closing for an encryption reload, the result is RESULT_OK, and no save or
            // cancel has happened yet. For example, Back leads to onBack(), onSave() and then
            // finish(), which saves once. Cancel sets m_bCancel and RESULT_CANCELED first, so
            // nothing is written.
            if (m_iResultCode != RESULT_SAVED_INSTANCE)
            {
            	if (!m_bClosingForEncryptionReload)
            	{
	                if (m_iResultCode == Activity.RESULT_OK && !m_bSaved && !m_bCancel)
	                {
	                	Log.d(TAG, "finish() calling saveRecord()");
	                	saveRecord();
	                }
            	}
            }
            
            // The result is set even when the automatic save was skipped, so the caller always
            // receives m_iResultCode.
            saveResult(m_iResultCode);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "finish()", ex);
        }
        
        // Outside the try, so the activity closes even if saving or setting the result threw.
        super.finish();
    }

    @Override
    protected void onPause()
    {
    	super.onPause();
    	
        // A pause writes the record unless a flag says not to. m_bSupressSaveOnPause covers
        // leaving for a category or link picker. m_bSkipLoad is set by onActivityResult() for the
        // listed request codes, and nothing in this class clears it again.
        if (!m_bClosingForEncryptionReload && !m_bSaved && !m_bSkipLoad && !m_bCancel && !m_bSupressSaveOnPause)
        {
            Log.d(TAG, "onPause() calling saveRecord()");
            saveRecord();
        }
    }
    
    protected void saveResult(int iResultCode) {
        // The result intent is fetched before the code is stored. With no intent the result is set
        // without data.
        Intent intent = getResultIntent();
        m_iResultCode = iResultCode;
        
        if (intent != null)
            setResult(iResultCode, intent);
        else
            setResult(iResultCode);
    }    
    
    /**
     * Override to supply data for the result of this activity.
     * 
     * @return Intent data for the result. null if no special information is needed.
     */
    protected Intent getResultIntent() {
        // Returning null makes saveResult() call setResult(code) with no data.
        return null;
    }
    
    @Override
    protected void onResume() {
    	
    	super.onResume();
    	
        // Execution continues after finish() here, so the template check and flag resets below
        // still run.
        if (!App.isDBAvailable())
            finish();

        // Checked before the flags reset. It opens the template list with a leading "no template"
        // entry.
        if (useTemplatePromptOnLaunch())
            showTemplateDialog(true);

        // Cleared on every resume, so a record saved when the screen was paused is saved again on
        // the next pause or finish.
        m_bSaved = false;
        m_bCancel = false;
    }
    
    @Override
    protected void onCategoryAdd(String sCategory)
    {
        try
        {
            // Category names are looked up upper-cased in the lazily built map. An empty or null
            // name uses the no-category entry from the database. Unlike updateCategory(), this
            // runs for existing records too, calling onMarkPrivate() when the category is private.
            super.onCategoryAdd(sCategory);

            if (m_hashCategoryInfo == null)
                initializeCategoryInfoArray();
            
            if (m_hashCategoryInfo != null)
            {
                ClSqlDatabase.CategoryInfo category = null;
                if (sCategory != null && sCategory.length() != 0)
                    category = m_hashCategoryInfo.get(sCategory.toUpperCase());
                else
                    category = App.DB.getCategoryInfoBySpecialCode(100); // Check the no category category
                
                if (category != null && category.m_bPrivate)
                    onMarkPrivate();
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "onCategoryAdd()", ex);
        }
    }
    
	protected boolean hasSaveAndSend()
	{
		// Default false; adjustContextMenu() then hides the save-and-send item.
		return false;
	}
	
	protected boolean isSmallEditScreen()
	{
		// True only when the current display size ID is 3, the larger of the two IDs offered by
		// getFontSizes().
		return (m_iDisplaySizeID == 3);
	}    

    protected void onOptions() {
    	super.onOptions();
    	
    	// The menu opens on m_iContextViewID when set, otherwise on m_iViewParentID. Because
    	// initializeView() makes the former non-zero, the fallback is reached only if that ID was
    	// cleared or initializeView() has not run.
    	if (m_iContextViewID != 0)
    	{
    		View cView = findViewById(m_iContextViewID);
            if (cView != null)
            {
                cView.showContextMenu();
            }
    	}
    	else if (m_iViewParentID != 0)
    	{
    		View cView = findViewById(m_iViewParentID);
            if (cView != null)
            {
                cView.showContextMenu();
            }
    	}
    }
    
    protected void adjustContextMenu(ContextMenu contextMenu, ContextMenu.ContextMenuInfo menuInfo)
    {
    	super.adjustContextMenu(contextMenu, menuInfo);
    	
        // Delete is hidden for new records, which have nothing stored yet. The template item is
        // shown for every record except a template being edited, and save-and-send follows
        // hasSaveAndSend().
        if (m_lRecordID <= 0)
            contextMenu.findItem(R.id.item_menu_delete).setVisible(false);
        
        // Templates can be applied unless we are editing a template
        if (!m_bIsTemplate)
            contextMenu.findItem(R.id.item_menu_template).setVisible(true);

        if (!hasSaveAndSend())
        	contextMenu.findItem(R.id.item_menu_save_and_send).setVisible(false);
    }

    protected void onChangeDisplaySize(int iDisplaySizeID)
    {
        // Read before the super call so the comparison uses the size that was in effect before the
        // change. The view is rebuilt and the record reloaded only when the size really differs.
        int iOldSize = m_iDisplaySizeID;
        
        super.onChangeDisplaySize(iDisplaySizeID);
        
        // If the size actually changed then we should reload the main screen since our
        // edit fields font size may have changed with this style update.
        if (iOldSize != iDisplaySizeID)
        {
            initializeView();
            loadRecord();
        }
    }

	protected GenericOptionList.GenericOption[] getFontSizes()
	{
		// The two options, size IDs 2 and 3, are built once and cached in m_cFontOpts. They are
		// rebuilt whenever the cache is null or does not hold exactly two entries.
		if (m_cFontOpts == null || m_cFontOpts.length != 2)
		{
			m_cFontOpts = new GenericOptionList.GenericOption[2];
			m_cFontOpts[0] = new GenericOptionList.GenericOption(2L, DisplaySize.getDisplaySizeName(getContext(), 2));
			m_cFontOpts[1] = new GenericOptionList.GenericOption(3L, DisplaySize.getDisplaySizeName(getContext(), 3));
		}
		
		return m_cFontOpts;
	}
	
    /**
     * Recalculates hasHistory for contacts that were linked or unlinked since the record was loaded
     */
    protected void updateLinkedContactsHasHistory()
    {
        // Recomputes hasHistory only for contacts whose link changed, comparing IDs
        // case-insensitively in two nested passes. Example: loaded "5;7", now "7;9" gives a
        // refresh for 9 (added) and 5 (removed), while 7 is left alone. A null snapshot counts
        // every current link as added. A non-numeric ID makes Long.parseLong throw out of this
        // method.
        ContentValues values = new ContentValues();
        String[] sLinkIds = CL_Tables.listToArray(getLinkIds(), ";");
        int nExisting = m_sExistingLinkIds != null ? m_sExistingLinkIds.length : 0;
        int nCurrent = sLinkIds != null ? sLinkIds.length : 0;

        // Newly linked contacts
        values.clear();
        // First pass: current links that are missing from the snapshot.
        for (int i = 0; i < nCurrent; i++)
        {
            boolean bFound = false;
            for (int j = 0; j < nExisting; j++)
            {
                if (sLinkIds[i].equalsIgnoreCase(m_sExistingLinkIds[j]))
                {
                    bFound = true;
                    break;
                }
            }
            if (!bFound)
            {
                // The one ContentValues is reused; each put replaces the single hasHistory key
                // before updateContact().
                long lContactID = Long.parseLong(sLinkIds[i]);
                values.put("hasHistory", Integer.valueOf(Record.hasHistory(getContext(), lContactID)));
                App.DB.updateContact(lContactID, values);
            }
        }

        // Contacts that are no longer linked
        values.clear();
        // Second pass: snapshot links that are missing from the current list.
        for (int i = 0; i < nExisting; i++)
        {
            boolean bFound = false;
            for (int j = 0; j < nCurrent; j++)
            {
                if (sLinkIds[j].equalsIgnoreCase(m_sExistingLinkIds[i]))
                {
                    bFound = true;
                    break;
                }
            }
            if (!bFound)
            {
                long lContactID = Long.parseLong(m_sExistingLinkIds[i]);
                values.put("hasHistory", Integer.valueOf(Record.hasHistory(getContext(), lContactID)));
                App.DB.updateContact(lContactID, values);
            }
        }
    }
	
    public boolean isTempRecord()
    {
        return m_bTempRecord;
    }
    
    protected void onSave() {
        // Saving happens inside finish(), through its automatic saveRecord().
        finish();
    }

    @Override
    protected boolean onBack() {
        // onSave() already closes the screen, so the base back handling is not needed here.
        onSave();
        return false;
    }

    protected void onSaveAndSend() {
        // Same as onSave() in this class; hasSaveAndSend() hides the menu item unless it is
        // overridden.
        finish();
    }

    protected void onCancelConfirm()
    {
        // Yes discards through onCancel(); the negative button has no listener and just closes the
        // dialog. If the dialog cannot be built or shown, the catch discards right away without
        // asking.
        AlertDialog.Builder cBuilder = new AlertDialog.Builder(getContext());
        try
        {
            cBuilder.setTitle(R.string.app_name);
            cBuilder.setMessage(R.string.discard_changes);
            cBuilder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() { 
                @Override
                public void onClick(DialogInterface in, int i) {
                    onCancel();
                }
            });
            cBuilder.setNegativeButton(R.string.Cancel, null);
            
            cBuilder.show();
        }
        catch (Exception ex)
        {
            Log.e(TAG, "onCancelConfirm()", ex);
            onCancel();
        }
    }

    protected void onCancel() {
        // Attachments added in this session and marked temporary are removed when changes are
        // discarded.
        AttachmentListControl cAttController = (AttachmentListControl)findViewById(R.id.attachmentListControl);
        if (cAttController != null)
            cAttController.deleteTemporaryAttachments();
        
        // These flags must be set before finish(), or finish() would treat the close as a save and
        // write the record.
        m_bCancel = true;
        m_iResultCode = Activity.RESULT_CANCELED;
        finish();
    }    

    protected void parseExtras(Bundle extras)
    {
        // With null extras every field keeps its default. The copy and temp flags are only ever
        // switched on here, never off.
        if (extras == null)
            return;

        if (extras.getBoolean(INTENTEXTRA_COPY, false))
            m_bCopyRecord = true;

        m_focusField = extras.getInt(INTENTEXTRA_FOCUSFIELD, FOCUS_DEFAULT);

        if (extras.getBoolean(INTENTEXTRA_TEMP_RECORD, false))
            m_bTempRecord = true;

        if (extras.getBoolean(INTENTEXTRA_ISTEMPLATE, false))
        {
            m_bIsTemplate = true;
            m_lTemplateFromID = extras.getLong(INTENTEXTRA_CREATETEMPLATEFROMID, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // For the listed request codes, including 588204 sent by onAddCategory(), m_bSkipLoad
        // turns on, so later pauses no longer save, and the pause suppression started by the
        // picker ends. Other codes change nothing.
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case 588202:
            case 588204:
            case 588207:
            case 588208:
            case 588209:
            case 588210:
                m_bSkipLoad = true;
                m_bSupressSaveOnPause = false;
                break;
            default:
                break;
        }
    }

    /**
     * No-op hook, called by onCategoryAdd() and by updateCategory() when a private category is
     * involved.
     */
    protected void onMarkPrivate()
    {
        // Implementers should override this if the category that the user
        // just added is a private category.
    }
    
	protected void onAddCategory()
	{
		// Set before the picker starts, because launching it pauses this screen and onPause()
		// would otherwise write the record.
		m_bSupressSaveOnPause = true;
		
		// Update the category that was selected   
        Intent i = new Intent(getContext(), CategoryListActivity.class);
        i.putExtra("extraPickerMode", true);
        i.putExtra("extraRecordType", getRecordType());
        // The picker receives the normalized current categories, the record type, and picker mode;
        // its result comes back under request code 588204.
        i.putExtra("extraCategoryNames", Categories.getNormalizedCategoryList(m_sCategories));
        startActivityForResult(i, 588204);		
	}
	
	protected void onAddLink(BaseActivity.AddLinkCallback cCallback)
	{
		// Same pause suppression as onAddCategory(), set before the base class opens the link
		// picker.
		m_bSupressSaveOnPause = true;
		super.onAddLink(cCallback);
	}
	
    @Override
    protected void updateCategory(String sCategory) {
        // Applies only to new records. The trimmed list is split on ";" and each entry is looked
        // up upper-cased, with empty entries checked against the no-category entry. The loop stops
        // at the first private match, so onMarkPrivate() runs at most once. Example:
        // "Home;Personal" with Personal private stops at Personal and marks the record private.
        super.updateCategory(sCategory);
            
        // If a new record was just added and the category is marked as private then mark the record as private as well
        if (m_lRecordID <= 0)
        {
            // If any of the categories we just added are a private category then the record will be marked as private            
            boolean bPrivate = false;
            if (m_hashCategoryInfo == null)
                initializeCategoryInfoArray();
            
            if (sCategory != null)
                sCategory = sCategory.trim();

            String[] categoryList = Utility.splitString(sCategory, ";");
            
            if (m_hashCategoryInfo != null)
            {
                ClSqlDatabase.CategoryInfo category = null;

                for (String sValue : categoryList)
                {
                    if (sValue != null && sValue.length() != 0)
                        category = m_hashCategoryInfo.get(sValue.toUpperCase());
                    else
                        category = App.DB.getCategoryInfoBySpecialCode(100); // Check the no category category
                    
                    if (category != null && category.m_bPrivate)
                    {
                        bPrivate = true;
                        break;
                    }
                }
            }

            if (bPrivate)
                onMarkPrivate();
        }
    }    
    
    /**
     * @return The record's add date; 0 in this base class
     */
    @Override
    public long getAddDate()
    {
        // A date of 0 means no add date is known in this class.
        return 0;
    }
    
    protected void onUseTemplate()
    {
        // After confirmation the list opens without the leading "no template" entry, since the
        // user chose to apply one.
        AlertDialog.Builder cBuilder = new AlertDialog.Builder(getDialogContext());
      
        cBuilder.setTitle(R.string.app_name);
        cBuilder.setMessage(R.string.apply_template_verification);
        cBuilder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() { 
            @Override
            public void onClick(DialogInterface in, int i) {
                showTemplateDialog(false);
            }
        });
        cBuilder.setNegativeButton(R.string.No, null);
        
        cBuilder.show();      
    }
    
    protected void showTemplateDialog(boolean bLoadFirstInList)
    {
        // These early returns leave m_bShowedTemplateDialog unchanged, so the launch prompt can be
        // tried again on the next resume.
        if (App.DB == null)
            return;

        int iRecordType = getRecordType();
        if (iRecordType == 0)
            return;

        String[] sArgs = new String[] { Integer.toString(iRecordType) };
        ArrayList<GenericOptionList.GenericOption> arrayOptions = new ArrayList<GenericOptionList.GenericOption>();

        TemplateListActivity.TemplateInfo template = new TemplateListActivity.TemplateInfo();
        
        // Category map keyed by upper-cased name, with the no-category entry under "". Both the
        // colors below and the no-template entry use it.
        Hashtable<String, ClSqlDatabase.CategoryInfo> hashCategories = App.DB.getCategoryListMap(iRecordType, true, true);
        
        // Rows are filtered to the current record type and sorted by name. Column 0 is the ID, 1
        // the name, 2 the record type, and 3 the JSON body. One TemplateInfo object is reused for
        // every row.
        Cursor cCursor = App.DB.getTemplates(Template.FIELDS_ALL, "recordType=?", sArgs, "name");
        if (cCursor != null)
        {
            // Declared outside the loop. Every row has the record type from the query, so either
            // each row reads multiCategory or none does, in which case it stays null.
            String sCategories = null;
            for (boolean bFound = cCursor.moveToFirst(); bFound; bFound = cCursor.moveToNext())
            {
                GenericOptionList.GenericOption option = new GenericOptionList.GenericOption(cCursor.getLong(0), cCursor.getString(1), 0);
                template.RecordType = cCursor.getInt(2);
                template.parseJSON(cCursor.getString(3));
                option.setSelection(template.getDisplayLine2());
                option.m_iMaxLines = 1;

                switch (template.RecordType)
                {
                    case 1:
                        sCategories = template.getString("multiCategory", null);
                        break;
                    case 2:
                        sCategories = template.getString("multiCategory", null);
                        break;
                    case 3:
                        sCategories = template.getString("multiCategory", null);
                        break;
                    case 4:
                        sCategories = template.getString("multiCategory", null);
                        break;
                    case 6:
                        sCategories = template.getString("multiCategory", null);
                        break;
                    case 7:
                        sCategories = template.getString("multiCategory", null);
                        break;
                    default:
                        break;
                }

                String[] sCategoryList = CL_Tables.listToArray(sCategories, ";");
                // Each listed category found in the map adds its color, and unknown names add
                // nothing. A template with no categories gets the no-category color, or the theme
                // default when the map has no such entry.
                if (sCategoryList != null && sCategoryList.length > 0)
                {
                    for (String sCategory : sCategoryList)
                    {
                        if (sCategory != null && sCategory.length() > 0)
                        {
                            if (hashCategories.containsKey(sCategory.toUpperCase()))
                                option.addColor(hashCategories.get(sCategory.toUpperCase()).m_iColor);
                        }
                    }
                }
                else
                {
                    ClSqlDatabase.CategoryInfo noCategoryInfo = hashCategories.get("");
                    if (noCategoryInfo != null)
                        option.addColor(noCategoryInfo.m_iColor);
                    else
                        option.addColor(Categories.getNoCategoryColor(m_iThemeID));
                }
                
                arrayOptions.add(option);
            }
            
            cCursor.close();
        }
        
        // Nothing is shown when no templates exist. When launched with bLoadFirstInList, an entry
        // with ID 0 is put first; choosing it calls onUseTemplate(0), which returns at once,
        // leaving the record as it is.
        if (arrayOptions.size() > 0)
        {
            // Offer a "no template" choice at the top of the list
            if (bLoadFirstInList)
            {
                GenericOptionList.GenericOption noTemplate = new GenericOptionList.GenericOption(0L, getString(R.string.no_template), 0);
                ClSqlDatabase.CategoryInfo noCategoryInfo = hashCategories.get("");
                if (noCategoryInfo != null)
                    noTemplate.addColor(noCategoryInfo.m_iColor);
                else
                    noTemplate.addColor(Categories.getNoCategoryColor(m_iThemeID));
                arrayOptions.add(0, noTemplate);
            }
            
            showGenericSelection(arrayOptions.toArray(new GenericOptionList.GenericOption[arrayOptions.size()]), -1, false, new BaseActivity.SelectionDlgCallback() {
                @Override
                public void onResult(ArrayList<Object> arraySelectionData, boolean[] abStatusData, int nextOption) {
                    if (arraySelectionData != null && arraySelectionData.size() > 0)
                    {
                        // Only the first selected option is used, through its template ID.
                        GenericOptionList.GenericOption option = (GenericOptionList.GenericOption)arraySelectionData.get(0);
                        onUseTemplate(option.m_lID);
                    }
                }

                @Override
                public void onCancel() {
                }
            }, getString(R.string.select_template));
        }
            
        // Set even when the list was empty or never shown, so the launch prompt is not repeated on
        // each resume.
        m_bShowedTemplateDialog = true;
    }
    
    protected void onUseTemplate(long lTemplateID)
    {
        // Template ID 0 stands for the "no template" choice and applies nothing.
        if (App.DB == null)
            return;
        if (lTemplateID == 0)
            return;

        ContentValues values = null;
        Cursor cCursor = App.DB.getTemplate(lTemplateID);
        if (cCursor != null)
        {
            if (cCursor.moveToFirst())
            {
                // The template's JSON column becomes ContentValues, and onTemplateValuesLoaded()
                // may rewrite them or return null to skip applying.
                values = ClSqlDatabase.JSONtoContentValues(cCursor.getString(3));
                values = onTemplateValuesLoaded(values);
            }
            
            cCursor.close();
            cCursor = null;
        }

        // Template keys overwrite the record's current values, while keys the template lacks keep
        // what the user entered. Example: current {subject "Call", note "x"} merged with template
        // {note "y"} gives subject "Call", note "y". With the base recordToContentValues()
        // returning null, nothing is applied.
        ContentValues saved = recordToContentValues();
        
        if (values != null && saved != null)
        {
            saved.putAll(values);
            
            // A one-row cursor over the record type's fields lets cursorToUI() reuse the normal
            // load path.
            Cursor cTemplate = ClSqlDatabase.contentValuesToCursor(ClSqlDatabase.getFields(getRecordType()), saved);    

            if (cTemplate != null)
            {
                // The flag brackets exactly the cursorToUI() call. The cursor is closed whether or
                // not it had a row.
                m_bLoadingFromTemplate = true;
                if (cTemplate.moveToFirst())
                    cursorToUI(cTemplate);
                cTemplate.close();
                m_bLoadingFromTemplate = false;                
            }
        }
    }

    protected ContentValues onTemplateValuesLoaded(ContentValues values)
    {
        // Default passes the values through unchanged.
        return values;
    }
    
    protected boolean useTemplatePromptOnLaunch()
    {
        boolean bReturn = true;
        
        // Prompts only for a new record that is not a template. The "templatePrompt" preference
        // defaults to 1 when unset, and 0 turns the prompt off. A dialog already shown in this
        // screen also stops it.
        bReturn = !m_bIsTemplate && m_lRecordID <= 0; 
        
        if (App.DB != null)
        {
            // 0 - Do not show
            // 1 - Show
            if (App.DB.getPrefLong("templatePrompt", 1L) == 0)
                bReturn = false;
        }
        
        if (m_bShowedTemplateDialog)
            bReturn = false;
        
        return bReturn;
    }    
    
    /**
     * Default hooks: cursorToUI() does nothing and recordToContentValues() returns null, which
     * disables onUseTemplate(long); showTemplateViews() does nothing.
     */
    protected void cursorToUI(Cursor cCursor){}
    protected ContentValues recordToContentValues(){return null;}
    protected void showTemplateViews(boolean bShow){};

    /**
     * Inserts the current date and time into the note field at the cursor
     */
    protected void onNoteDateTime()
    {
        ClxSimpleDateFormat dateFormat = ClxSimpleDateFormat.getDateFormat(getContext());
        ClxSimpleDateFormat timeFormat = ClxSimpleDateFormat.getTimeFormat(getContext());
        long lNow = System.currentTimeMillis();

        try
        {
            EditText cNote = getNoteField();
            if (cNote != null)
            {
                String sStamp = dateFormat.format(lNow) + " " + timeFormat.format(lNow);
                String sNote = cNote.getText().toString();
                if (sNote == null)
                    sNote = "";

                // nLength is taken before any newline is appended, and the caret is clamped into
                // 0..length.
                int nLength = sNote.length();
                int nCursor = cNote.getSelectionStart();
                if (nCursor < 0)
                    nCursor = 0;
                if (nCursor > sNote.length())
                    nCursor = sNote.length();

                boolean bAtStart = false;
                boolean bAtEnd = false;
                // A caret at 0 puts the stamp at the start. A caret at the end or one character
                // before it counts as the end. Example: in "abc" caret 2 gives 2+1 >= 3, so the
                // end case.
                if (nCursor > 0)
                {
                    if (nCursor + 1 >= nLength)
                    {
                        sNote = sNote + "\n";
                        bAtEnd = true;
                    }
                }
                else
                    bAtStart = true;

                // Count the leading whitespace that trim() removes below
                int nLeading = 0;
                // Counts leading whitespace but stops one short of the length, so the offset into
                // the trimmed text can be derived from the caret.
                while (nLeading + 1 < nLength && Character.isWhitespace(sNote.charAt(nLeading)))
                    nLeading++;

                // Caret moved into the trimmed text and clamped to its bounds.
                int nPos = nCursor - nLeading;
                String sTrimmed = sNote.trim();
                if (nPos > sTrimmed.length())
                    nPos = sTrimmed.length();
                if (nPos < 0)
                    nPos = 0;

                int nNewCursor;
                if (bAtStart)
                {
                    // Example: empty note gives "<stamp>: " plus two newlines, and the caret goes
                    // right after ": ", at stamp length + 2.
                    cNote.setText(sStamp + ": \n\n" + sTrimmed);
                    nNewCursor = sStamp.length() + 2;
                }
                else if (bAtEnd)
                {
                    // The newline appended above is removed by trim(), so the text ends with one
                    // blank line, then the stamp, and the caret at the very end.
                    cNote.setText(sTrimmed + "\n\n" + sStamp + ": ");
                    nNewCursor = cNote.getText().toString().length();
                }
                else
                {
                    // Example: "Hello world" with caret 6 gives before "Hello " and after "world".
                    // The result is "Hello <stamp>: world", with the caret at 6 + 2 + stamp
                    // length, right after ": ". Since before is trimmed, a space is added whenever
                    // it is non-empty.
                    String sBefore = sTrimmed.substring(0, nPos).trim();
                    String sAfter = sTrimmed.substring(nPos).trim();
                    if (sBefore.length() > 0 && !Character.isWhitespace(sBefore.charAt(sBefore.length() - 1)))
                        sBefore = sBefore + " ";
                    cNote.setText(sBefore + sStamp + ": " + sAfter);
                    nNewCursor = sBefore.length() + 2 + sStamp.length();
                }
                cNote.setSelection(nNewCursor);
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "onNoteDateTime()", ex);
        }
    }

    /**
     * Default returns null, so onNoteDateTime() does nothing unless this is overridden. Speech
     * recognition defaults to off.
     */
    protected EditText getNoteField(){return null;}
    protected boolean useSpeechRecognition(){return false;}
    
    protected void addContactsFromK9Email(K9Email cEmail)
    {
        if (cEmail == null)
            return;
        if (App.DB == null)
            return;
        
        // Only contacts with an email are linked. One whose email equals the mail's account,
        // ignoring case, is skipped. When Account is null bMe stays true, so every contact is
        // skipped.
        ArrayList<K9Email.ContactInfo> arrayContacts = cEmail.getAllContactInfo();
        if (arrayContacts != null && arrayContacts.size() > 0)
        {
            for (K9Email.ContactInfo cContact : arrayContacts)
            {
                if (cContact.Email != null)
                {
                    boolean bMe = true;
                    if (cEmail.Account != null && !cContact.Email.equalsIgnoreCase(cEmail.Account))
                        bMe = false;
                
                    if (!bMe)
                    {
                        // Try to see if we can find an existing contact that we can attach to
                        long[] contacts = App.DB.findContact(cContact.Name, null, cContact.Email);
                        // An existing contact found by name or email is linked by its ID, using
                        // the first match.
                        if (contacts != null && contacts.length > 0)
                        {
                            addLink(contacts[0], cContact.Name, cContact.Email);
                        }
                        else
                        {
                            // With no match, a link with ID 0 is added under the email as its
                            // name; the contact name is used only when the email is empty.
                            String sName = cContact.Email;
                            if (cContact.Email == null || cContact.Email.length() <= 0)
                                sName = cContact.Name; 
                            addLink(0, sName, cContact.Email);
                        }
                    }
                }
            }
        }
    }   

    /**
     * Suggestion list for one field ID. Filtering runs getAutocompleteData() on the Filter's
     * worker thread with the typed text, and publishResults() on the main thread swaps in the new
     * list and refreshes the dropdown.
     */
    public class AutocompleteArrayAdapter extends BaseAdapter implements Filterable 
    {
        protected Context m_cContext = null;
        protected long m_lFieldID = 0;
        
        public Filter m_filter = null;
        public ArrayList<AutocompleteInfo> m_array = new ArrayList<AutocompleteInfo>();
                
        public AutocompleteArrayAdapter(Context context, long lFieldID) 
        {
            m_cContext = context;
            m_lFieldID = lFieldID;
           
            m_filter = new Filter() {
                protected Filter.FilterResults performFiltering(CharSequence seq) 
                {
                    FilterResults results = new FilterResults();
                    ArrayList<AutocompleteInfo> data = null;

                    if (seq != null)
                        data = getAutocompleteData(seq.toString());
                    
                    results.count = data.size();
                    results.values = data;
                    return results;
                }

                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // The whole list is replaced rather than edited, so rows deleted earlier
                    // vanish when the next filter result arrives.
                    m_array = (ArrayList<AutocompleteInfo>)filterResults.values;
                    
                    notifyDataSetChanged();
                }

            };
        }
        
        public int getCount() 
        {
            // Null-safe because publishResults() replaces m_array.
            if (m_array == null)
                return 0;
            return m_array.size();
        }
        
        public Object getItem(int position) 
        {
            // Positions past the end return null rather than throwing.
            if (m_array != null && position < m_array.size())
                return m_array.get(position);
            else
                return null;
        }
        
        public long getItemId(int position) 
        {
            return position;
        }

        /**
         * One listener serves every row, and it finds its entry from the view's tag, which
         * getView() refreshes on each bind.
         */
        protected View.OnClickListener m_cOnClickDelete = new View.OnClickListener() {
                
                public void onClick(View v) {
                    onDeleteAutocomplete((AutocompleteInfo)v.getTag());
                }
            };          
        
        public View getView(int position, View convertView, ViewGroup viewgroup)
        {
            AutocompleteInfo cAutocomplete = (AutocompleteInfo)getItem(position);

            
            String sSuggestion = null;
            if (cAutocomplete != null)
                sSuggestion = cAutocomplete.Display;

            View cReturnView = null;
            if (convertView == null)
            {
                // Inflated only for a new row, and the shared delete listener is attached once;
                // recycled rows keep it.
                convertView = View.inflate(getContext(), R.layout.autocomplete, null);
                
                ImageView imageDelete = (ImageView)convertView.findViewById(R.id.imageViewDelete);

                // Setup the delete button
                imageDelete.setOnClickListener(m_cOnClickDelete);
            }
            
            cReturnView = convertView;

            TextView cTextView = (TextView)cReturnView.findViewById(R.id.textViewText);

    		// The black theme gets a white selector background with black text; every other theme
    		// gets dark gray with white text.
    		if (m_iThemeID == R.style.CLTheme_Black)
    		{
    			cReturnView.setBackgroundResource(R.drawable.list_item_selector_whitebg);
    			cTextView.setTextColor(Color.BLACK);
    		}
    		else
    		{
    			cReturnView.setBackgroundResource(R.drawable.list_item_selector_dkgraybg);
    			cTextView.setTextColor(Color.WHITE);
    		}
            
            cTextView.setText(sSuggestion);
            
            // The delete button finds its entry through the tag
            ImageView imageDelete = (ImageView)cReturnView.findViewById(R.id.imageViewDelete);
            // Reset on every bind because a recycled row may now show a different suggestion.
            imageDelete.setTag(cAutocomplete);
            
            return cReturnView;
            
        }
        
        public Filter getFilter() 
        {
            return m_filter;
        }

        protected ArrayList<AutocompleteInfo> getAutocompleteData(String sFilter) 
        {
            ArrayList<AutocompleteInfo> array = new ArrayList<AutocompleteInfo>();
            // Returns an empty list when the database is missing or the query throws, so the
            // dropdown just shows nothing.
            if (App.DB == null)
                return array;
            
            try
            {
                Cursor cCursor = App.DB.getAutocompleteForFieldID(m_lFieldID, sFilter);
                if (cCursor != null)
                {
                    for (boolean bFound = cCursor.moveToFirst(); bFound; bFound = cCursor.moveToNext())
                    {
                        long lID = cCursor.getLong(0);
                        // Column 0 is the suggestion ID used for deletion, and column 2 the text;
                        // null or empty texts are dropped.
                        String sSuggestion = cCursor.getString(2);

                        if (sSuggestion != null && sSuggestion.length() > 0)
                            array.add(new AutocompleteInfo(lID, sSuggestion));
                    }
                    cCursor.close();
                }
                
                Log.d(TAG, "getAutocompleteData(" + sFilter + ") returning " + array.size() + " results");
            }
            catch (Exception ex)
            {
                Log.e(TAG, "getAutocompleteData(" + sFilter + ")");
                array.clear();
            }

            return array;
        }   
           
        /**
         * Removes the suggestion from the database and from the list; prompts
         * the user once no suggestions remain.
         */
        protected void onDeleteAutocomplete(AutocompleteInfo cInfo)
        {
            // Removes the row from the database and from the shown list, matching by identity
            // since AutocompleteInfo does not override equals. When the list becomes empty, the
            // turn-off prompt is posted to m_handler so it runs after the current click. Nothing
            // happens without a database.
            if (App.DB != null)
            {
                App.DB.deleteAutocomplete(cInfo.ID);
                
                int nIndex = m_array.indexOf(cInfo);
                if (nIndex >= 0)
                    m_array.remove(nIndex);
                
                notifyDataSetChanged();
                
                if (m_array.size() == 0)
                {
                    m_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onAllAutocompletesDeleted();
                        }
                    });
                }
            }
        }

        public class AutocompleteInfo
        {
            /**
             * toString() returns Display, which the Filter's default result conversion turns into
             * the text placed in the field.
             */
            public long ID = 0;
            public String Display = null;
            
            public AutocompleteInfo(){};
            public AutocompleteInfo(long lID, String sDisplay)
            {
                ID = lID;
                Display = sDisplay;
            }
            
            public String toString()
            {
                return Display;
            }
        }
    }
    
    /**
     * Asks whether to turn autocomplete off after the user deleted every suggestion.
     */
    protected void onAllAutocompletesDeleted()
    {
        // Yes stores 0 under the "autoComplete" preference; No only closes the dialog.
        AlertDialog.Builder cBuilder = new AlertDialog.Builder(getDialogContext());
        
        cBuilder.setTitle(R.string.app_name);
        cBuilder.setMessage(R.string.turn_off_autocomplete_prompt);
        cBuilder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() { 
            @Override
            public void onClick(DialogInterface in, int i) {
                App.setPrefLong(getContext(), "autoComplete", 0L);
            }
        });
        cBuilder.setNegativeButton(R.string.No, null);
        
        cBuilder.show();   
    }
    
    // BEGIN Autocomplete for Locations
    public class AutocompleteAddressTextWatcher implements TextWatcher {
        
        /**
         * Minimum gap in milliseconds between two lookups.
         */
        protected static final long WAIT_BETWEEN_REBUILD = 1000;
        
        public AutocompleteAddressArrayAdapter Adapter = null;
        /**
         * Passed to fillDetailsFromTerms() for each PlacesAutocomplete.getAutocomplete result.
         * IncludePlaces is not set by either constructor, so it stays true.
         */
        public int StartField = 1;
        public boolean IncludeDJO = true;
        public boolean IncludeNative = true;
        public boolean IncludePlaces = true;
        
        protected long m_lNextAutocomplete = 0;
        protected String m_sSearch = null;
        protected Runnable m_runnableWaitForTyping = null;
        protected AutoCompleteTextView Source = null;
        
        public AutocompleteAddressTextWatcher(AutocompleteAddressArrayAdapter adapter, int iStartField, AutoCompleteTextView view)
        {
            Adapter = adapter;
            StartField = iStartField;
            Source = view;
            
            createRunnableWaitForTyping();
        }
        
        public AutocompleteAddressTextWatcher(AutocompleteAddressArrayAdapter adapter, int iStartField, AutoCompleteTextView view, boolean bIncludeDJO, boolean bIncludeNative)
        {
            Adapter = adapter;
            StartField = iStartField;
            Source = view;
            
            IncludeDJO = bIncludeDJO;
            IncludeNative = bIncludeNative;
            
            createRunnableWaitForTyping();
        }        

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        /**
         * A lookup is scheduled only for text of 3 or more characters while the field has focus.
         * The first such change after Adapter.clear() only cancels a pending lookup. Every later
         * one reposts the runnable, so one runnable at most is pending. The cleared flag resets on
         * every change, qualifying or not.
         */
        public void onTextChanged(CharSequence text, int start, int before, int count) {
            String sAddress = text.toString();
            
            if (sAddress != null && sAddress.length() >= 3 && Source != null && Source.hasFocus())
            {
                m_sSearch = sAddress;
                if (Adapter.m_bWasCleared)
                    m_handler.removeCallbacks(m_runnableWaitForTyping);
                else
                {
                    m_handler.removeCallbacks(m_runnableWaitForTyping);
                    m_handler.post(m_runnableWaitForTyping);
                }
            }
            
            Adapter.m_bWasCleared = false;
        }

        public void afterTextChanged(Editable s) {}

        protected void createRunnableWaitForTyping()
        {
            m_runnableWaitForTyping = new Runnable()
            {
                public void run()
                {                                               
                    // Too early: the runnable reschedules itself for the rest of the gap. Example:
                    // a lookup at 0 ms sets next to 1000; typing at 400 reposts, which reschedules
                    // with a 600 ms delay, so one lookup runs at 1000 with the newest m_sSearch.
                    if (System.currentTimeMillis() < m_lNextAutocomplete)
                    {
                        m_handler.removeCallbacks(m_runnableWaitForTyping);
                        m_handler.postDelayed(m_runnableWaitForTyping, m_lNextAutocomplete - System.currentTimeMillis());
                    }
                    else
                    {                    
                        getAutocomplete();
                    }
                }
            };

        }   
        
        protected void getAutocomplete()
        {
            // The gap starts when the lookup starts, not when its results arrive.
            m_lNextAutocomplete = System.currentTimeMillis() + WAIT_BETWEEN_REBUILD;

            // The queries run on a new thread and read m_sSearch when they execute, so later
            // typing can change the text they search. The adapter is touched only inside the
            // Runnable posted to m_handler, on the main thread.
            Thread queryThread = new Thread() {
                public void run() {
                    ArrayList<PlacesAutocomplete.PlacesEntry> array             = null;
                    ArrayList<PlacesAutocomplete.PlacesEntry> arrayResultsDJO    = null;
                    ArrayList<PlacesAutocomplete.PlacesEntry> arrayResultsNative = null;
                    
                    if (IncludeDJO)
                        arrayResultsDJO = PlacesAutocomplete.getAutocompleteFromDJO(getContext(), m_sSearch);
                    if (IncludeNative)
                        arrayResultsNative = PlacesAutocomplete.getAutocompleteFromNative(getContext(), m_sSearch);
                    if (IncludePlaces)
                        array = PlacesAutocomplete.getAutocomplete(getContext(), m_sSearch);
                    
                    // When every source returns null the old suggestions stay in place.
                    if (array != null || arrayResultsNative != null || arrayResultsDJO != null)
                    {
                        final ArrayList<PlacesAutocomplete.PlacesEntry> arrayResults = array;
                        final ArrayList<PlacesAutocomplete.PlacesEntry> arrayResultsNativeF = arrayResultsNative;
                        final ArrayList<PlacesAutocomplete.PlacesEntry> arrayResultsDJOF = arrayResultsDJO;
                        m_handler.post(new Runnable() {
                            public void run() {
                                // Clearing sets m_bWasCleared, which the next qualifying text
                                // change consumes. The sources are added in a fixed order: DJO,
                                // then native, then PlacesAutocomplete. Both DJO and native
                                // entries are created with FromDJO true.
                                Adapter.clear();

                                if (IncludeDJO && arrayResultsDJOF != null)
                                {
                                    int nSize = arrayResultsDJOF.size();
                                    for (int i = 0; i < nSize; i++)
                                    {
                                        Adapter.add(new AddressAutocompleteInfo(m_sSearch, arrayResultsDJOF.get(i), true));
                                    }
                                }

                                if (IncludeNative && arrayResultsNativeF != null)
                                {
                                    int nSize = arrayResultsNativeF.size();
                                    for (int i = 0; i < nSize; i++)
                                    {
                                        Adapter.add(new AddressAutocompleteInfo(m_sSearch, arrayResultsNativeF.get(i), true));
                                    }
                                }
                                
                                if (IncludePlaces && arrayResults != null)
                                {
                                    int nSize = arrayResults.size();
                                    for (int i = 0; i < nSize; i++)
                                    {
                                        arrayResults.get(i).fillDetailsFromTerms(StartField);
                                        Adapter.add(new AddressAutocompleteInfo(m_sSearch, arrayResults.get(i)));
                                    }
                                }
                                
                                Adapter.notifyDataSetChanged();
                            }
                        });
                    }
                    
                }
            };
            queryThread.start();
        }
    }
    
    /**
     * Holds whatever the watcher loaded. Its Filter does no filtering and returns the current
     * list, so the dropdown shows exactly the last lookup's results.
     */
    public class AutocompleteAddressArrayAdapter extends BaseAdapter implements Filterable 
    {
        public Filter m_filter = null;
        public ArrayList<AddressAutocompleteInfo> m_array = new ArrayList<AddressAutocompleteInfo>();
        
        protected Context m_cContext = null;
        protected boolean m_bWasCleared = false;
                
        public AutocompleteAddressArrayAdapter(Context context) 
        {
            m_cContext = context;
           
            m_filter = new Filter() {
                protected Filter.FilterResults performFiltering(CharSequence seq) 
                {
                    FilterResults results = new FilterResults();
                    
                    results.count = m_array.size();
                    results.values = m_array;
                    return results;
                }

                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    notifyDataSetChanged();
                }

            };
        }

        public Filter getFilter() 
        {
            return m_filter;
        }
        
        public int getCount() 
        {
            return m_array.size();
        }
        
        public AddressAutocompleteInfo getItem(int position) 
        {
            // No bounds check; a position outside the list throws.
            AddressAutocompleteInfo cAutocomplete = m_array.get(position);
            return cAutocomplete;
        }
        
        public long getItemId(int position) 
        {
            return position;
        }        
        
        public View getView(int position, View convertView, ViewGroup viewgroup)
        {
            AddressAutocompleteInfo cAutocomplete = getItem(position);

            View view = convertView;
            if (view == null)
            {
                view = View.inflate(m_cContext, R.layout.address_autocomplete, null);
            }
            
            ImageView imageView = (ImageView)view.findViewById(R.id.imageViewLogo);
            TextView cTextView1 = (TextView)view.findViewById(R.id.textViewLine1);
            TextView cTextView2 = (TextView)view.findViewById(R.id.textViewLine2);

            if (m_iThemeID == R.style.CLTheme_Black)
            {
                view.setBackgroundColor(Color.WHITE);
                cTextView1.setTextColor(Color.BLACK);
                cTextView2.setTextColor(Color.BLACK);
            }
            else
            {
                view.setBackgroundColor(Color.DKGRAY);
                cTextView1.setTextColor(Color.WHITE);
                cTextView2.setTextColor(Color.WHITE);
            }
            
            // Only the first row shows the attribution image, in the version matching the theme's
            // background.
            if (position == 0)
            {
                imageView.setVisibility(View.VISIBLE);
                if (m_iThemeID == R.style.CLTheme_Black)
                    imageView.setImageResource(R.drawable.powered_by_google_on_white);
                else
                    imageView.setImageResource(R.drawable.powered_by_google_on_non_white);
            }
            else
                imageView.setVisibility(View.GONE);
            
            
            // Line 1
            
            String sLine1 = "";
            
            if (cAutocomplete.Results.DetailName != null && cAutocomplete.Results.DetailName.length() > 0)
            {
                if (sLine1.endsWith(", "))
                    sLine1 = "";
                
                sLine1 += cAutocomplete.Results.DetailName;
            }            
            
            if (cAutocomplete.Results.DetailStreet != null && cAutocomplete.Results.DetailStreet.length() > 0)
            {
                if (sLine1.indexOf(cAutocomplete.Results.DetailStreet) >= 0)
                    sLine1 = ""; // Name is same as address, do not show both. 
                
                if (!sLine1.endsWith(", ") && sLine1.length() > 0)
                    sLine1 += ", ";               
                
                sLine1 += cAutocomplete.Results.DetailStreet;                
            }

            
            // Line 2
            
            String sLine2 = "";    
            if (cAutocomplete.Results.DetailCity != null && cAutocomplete.Results.DetailCity.length() > 0)
            {
                if (sLine2.endsWith(", "))
                    sLine2 = "";
                
                sLine2 += cAutocomplete.Results.DetailCity;
            }
            
            if (cAutocomplete.Results.DetailState != null && cAutocomplete.Results.DetailState.length() > 0)
            {                   
                if (!sLine2.endsWith(", ") && sLine2.length() > 0)
                    sLine2 += ", ";               
                
                sLine2 += cAutocomplete.Results.DetailState;
            }
            
            if (cAutocomplete.Results.DetailPostalCode != null && cAutocomplete.Results.DetailPostalCode.length() > 0)
            {                   
                if (!sLine2.endsWith(", ") && sLine2.length() > 0)
                    sLine2 += ", ";               
                
                sLine2 += cAutocomplete.Results.DetailPostalCode;
            }
            
            if (cAutocomplete.Results.DetailCountry != null && cAutocomplete.Results.DetailCountry.length() > 0)
            {                   
                if (!sLine2.endsWith(", ") && sLine2.length() > 0)
                    sLine2 += ", ";               
                
                sLine2 += cAutocomplete.Results.DetailCountry;
            }            
            
            if (sLine1 == null || sLine1.length() == 0)
            {
                sLine1 = sLine2;
                sLine2 = "";
            }
            
            cTextView1.setText(sLine1);  
            cTextView2.setText(sLine2);  
            
            return view;
        }

        /**
         * The flag tells the watcher that the list was just rebuilt.
         */
        public void clear()
        {            
            m_array.clear();
            m_bWasCleared = true;
        }
        
        public void add(AddressAutocompleteInfo cInfo)
        {
            m_array.add(cInfo);
        }
    }
    
    public class AddressAutocompleteInfo
    {
        public String Query = null;
        public PlacesAutocomplete.PlacesEntry Results = null;
        public boolean FromDJO = false;
        
        public AddressAutocompleteInfo(){};
        
        public AddressAutocompleteInfo(String sQuery, PlacesAutocomplete.PlacesEntry cResults)
        {
            Query = sQuery;
            Results = cResults;
        }        
        
        public AddressAutocompleteInfo(String sQuery, PlacesAutocomplete.PlacesEntry cResults, boolean bFromDJO)
        {
            Query = sQuery;
            Results = cResults;
            FromDJO = bFromDJO;
        }
        
        /**
         * The text put into the field on selection: the first element of Results when it has any,
         * otherwise the formatted address, otherwise "".
         */
        public String toString()
        {
            String sReturn = "";
            if (Results != null && Results.size() > 0)
                sReturn = Results.get(0);
            else if (Results.DetailFormattedAddress != null && Results.DetailFormattedAddress.length() > 0)
                sReturn = Results.DetailFormattedAddress;

            return sReturn;
        }
    }
    
    public class AutocompleteLocationItemClickListener implements AdapterView.OnItemClickListener
    {
        AutocompleteAddressArrayAdapter Adapter = null;
        
        public AutocompleteLocationItemClickListener(AutocompleteAddressArrayAdapter adapter)
        {
            Adapter = adapter;
        }

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            onLocationAutocomplete(Adapter.getItem(position));
        }
    }

    protected void onLocationAutocomplete(AddressAutocompleteInfo cInfo)
    {
        // Coordinates are copied only when getDetails() reports success; a failed lookup leaves
        // the previous values.
        if (cInfo != null && cInfo.Results != null && cInfo.Results.getDetails(getContext()))
        {
            m_dLocationLongitude = cInfo.Results.DetailLongitude;
            m_dLocationLatitude  = cInfo.Results.DetailLatitude;
        }
    }
    
    public void setupLocationAutocomplete(AutoCompleteTextView view)
    {
        AutocompleteAddressArrayAdapter adapterLocation = new AutocompleteAddressArrayAdapter(getContext());
        view.setAdapter(adapterLocation);
        // Matches the watcher's own 3-character minimum.
        view.setThreshold(3); // Start at 3 characters
        // Start field 7, with DJO and native sources off, so only
        // PlacesAutocomplete.getAutocomplete supplies suggestions.
        view.addTextChangedListener(new AutocompleteAddressTextWatcher(adapterLocation, 7, view, false, false));
        view.setOnItemClickListener(new AutocompleteLocationItemClickListener(adapterLocation));
    };
    
    // END Autocomplete for Locations
    
    public void setupAutocomplete(AutoCompleteTextView cView, long lFieldID)
    {
        // The info object is shared with the TextWatcher below and registered for
        // saveAutocompleteValues().
        final AutoCompleteFieldInfo info = new AutoCompleteFieldInfo(cView, lFieldID);
        AutocompleteArrayAdapter adapterAutocomplete = new AutocompleteArrayAdapter(getContext(), lFieldID);
        cView.setAdapter(adapterAutocomplete);
        cView.setThreshold(1); // Start at 1 character it is just suggestions
        
        cView.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Tests the text before the change, so typing the first character into an empty
                // field does not mark it, but the second does. Example: "" to "a" stays unchanged,
                // "a" to "ab" sets Changed. Replacing or deleting existing text, including setText
                // over a non-empty field, marks it too.
                if (s.length() > 0)
                    info.Changed = true;
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        
        m_arrayAutocompleteFields.add(info);
        
    }

    public void saveAutocompleteValues()
    {
        // Without a database or registered fields nothing is stored.
        if (App.DB == null)
            return;
        if (m_arrayAutocompleteFields == null)
            return;
        
        try
        {
        	Log.d(TAG, "saveAutocompleteValues()");
        	
            App.DB.beginTransaction("saveAutocompleteValues()");
            boolean bAdded = false;

            int nAddCount = 0;
            // Each changed field with non-empty text adds its current value under its field ID.
            // Changed is not reset here, so each later save adds the value again.
            Iterator<AutoCompleteFieldInfo> iter = m_arrayAutocompleteFields.iterator(); 
            while (iter.hasNext()) {
                AutoCompleteFieldInfo field = iter.next();
                if (field != null && field.Changed && field.View != null)
                {
                    String sValue = field.View.getText().toString();
                    
                    if (sValue != null && sValue.length() > 0)
                    {
                        App.DB.addAutocomplete(field.FieldID, sValue);
                        nAddCount++;
                        bAdded = true;
                    }
                }
            }

            // The transaction is committed only when something was added; otherwise it is
            // cancelled.
            if (bAdded)
                App.DB.endTransaction();
            else
                App.DB.cancelTransaction();
            
            Log.d(TAG, "saveAutocompleteValues() added " + nAddCount + " entries");
        }
        catch (Exception ex)
        {
        	Log.e(TAG, "saveAutocompleteValues()", ex);
        }
    }
}
