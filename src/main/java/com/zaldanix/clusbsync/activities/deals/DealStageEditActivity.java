/*
 * Edits or creates one deal stage, made of a name and a numeric sort order, stored through
 * DealStages. onCreate builds the view, then uses the launching intent to decide whether an
 * existing record is edited or a new one is added. loadRecord then fills the two fields.
 * saveRecord writes the fields back only when a name is present, and onDelete removes the record.
 * Both check m_bReadOnly, which also controls which context menu items are shown.
 */
package com.zaldanix.clusbsync.activities.deals;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseEditActivity;
import com.zaldanix.clusbsync.database.DealStages;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;

public class DealStageEditActivity extends BaseEditActivity {
	public static final String TAG = "DealStageEditActivity";

    
    // These member variables hold all the UI controls that you can manipulate on the screen.
    protected EditText m_editStage = null;
    protected EditText m_editSequence = null;

    protected boolean m_bReadOnly = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //This Record has no side menu
        m_bUseSideMenu = false;
        
        // Window features must be requested before any content view is set, so this runs before
        // initializeView, which calls setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        initializeView();
        
        //Get the Record ID (If there is one)
        Intent intent = getIntent();
        // Only an ACTION_EDIT intent carries a record ID, parsed from the last path segment of its
        // data URI (a URI ending in /12 gives 12). Any other action marks a new record with -1.
        if ( intent.getAction().equals(Intent.ACTION_EDIT) ) {
        	m_lRecordID = Long.parseLong(intent.getData().getLastPathSegment());
        } else {
        	m_lRecordID = -1;
        }
        
        // loadRecord needs both the record ID set above and the edit fields created by
        // initializeView.
        loadRecord();
        
        // We want the cursor to blink in the edit box.
        m_editStage.requestFocus();
    }
    
    @Override
    protected void initializeView() {
    	super.initializeView();
    	
        setContentView(R.layout.deal_stage_edit);
        
        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 76);
        
        m_iContextViewID = R.id.LinearLayout01;
        
        registerForContextMenu(findViewById(m_iContextViewID));
                
        m_editStage = (EditText)findViewById(R.id.editTextStage);
        m_editSequence = (EditText)findViewById(R.id.editTextSequence);
    }
    
    @Override
    public boolean saveRecord() {
        ContentValues values = new ContentValues();
        
        // With an empty name nothing is written and false is returned.
        if ( m_editStage.getText().toString().length() > 0 && m_bReadOnly == false ) {
	        values.put("name", m_editStage.getText().toString());
	        
	        String szSequence = m_editSequence.getText().toString();
	        // A blank sequence puts no sortorder into the values. Text that is not a whole number
	        // makes parseLong throw.
	        if ( szSequence != null && szSequence.length() > 0 )
	        	values.put("sortorder", Long.parseLong(szSequence));
	        
	        // A non-negative ID updates in place. Otherwise the ID returned by addRecord is kept,
	        // so a second save updates that row instead of adding another.
	        if ( m_lRecordID >= 0 )
	        	DealStages.Instance.updateRecord(m_lRecordID, values);
	        else
	            m_lRecordID = DealStages.Instance.addRecord(values);
        	
        	return true;
        }
        
        return false;
    }

    @Override
    protected void loadRecord() {
    	if ( m_lRecordID >= 0 ) {
		    Cursor cursorStage = DealStages.Instance.getRecord(m_lRecordID);
	        if ( cursorStage != null ) {
	            if ( cursorStage.moveToFirst() ) {
	                // Column 1 is shown as the stage name and column 4 as its sequence.
	                m_editStage.setText(cursorStage.getString(1));
	                m_editSequence.setText(Long.toString(cursorStage.getLong(4)));
	            }
	            
	            cursorStage.close();
	        }
    	}else{
    		//We are adding so default the order
    		long lHighestSortOrder = DealStages.Instance.getHighestSortOrder();
    		// For a new stage the sequence defaults to one past the current highest sort order.
    		// For example, a highest of 5 gives 6, which places the stage last in the
    		// sortorder-ordered list.
    		m_editSequence.setText(Long.toString(++lHighestSortOrder));
    	}
    }

    @Override
    protected void onCancel() {
    	m_iResultCode = RESULT_CANCELED;
    	finish();
    } 
    
    @Override
    protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo) {
    	super.adjustContextMenu(menu, menuInfo);
    	
    	// Delete is shown only when the record is not read-only. A read-only record also loses
    	// Cancel and Save, and font size is hidden in every case.
    	MenuItem itemDelete = menu.findItem(R.id.item_menu_delete);
    	if ( itemDelete != null ) {
    		if ( m_bReadOnly )
    			itemDelete.setVisible(false);
    		else
    			itemDelete.setVisible(true);
    	}
    	
    	if ( m_bReadOnly ) {
        	MenuItem itemCancel = menu.findItem(R.id.item_menu_cancel);
        	if ( itemCancel != null )
        		itemCancel.setVisible(false);

        	MenuItem itemSave = menu.findItem(R.id.item_menu_save);
        	if ( itemSave != null )
        		itemSave.setVisible(false);
    	}

    	MenuItem itemFontSize = menu.findItem(R.id.item_menu_fontsize);
    	if ( itemFontSize != null )
    		itemFontSize.setVisible(false);
    }

    @Override
    protected void onDelete() {
    	// For an unsaved record (ID -1) this only closes the screen. The cancelled result code is
    	// set either way.
    	if ( m_lRecordID >= 0 && m_bReadOnly == false )
    		DealStages.Instance.deleteRecord(m_lRecordID);
    	
    	m_iResultCode = RESULT_CANCELED;
    	finish();
	}
    
    @Override
    public long getAddDate() {
    	return 0;
    }
}
