package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.activities.contacts.ContactViewActivity;
import com.zaldanix.clusbsync.activities.BaseViewActivity;
import com.zaldanix.clusbsync.activities.contacts.ContactEditActivity;
import com.zaldanix.clusbsync.sync.ContactsSync;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.activities.contacts.ContactsListActivity;
import com.zaldanix.clusbsync.sync.ContactsSyncInterface;

/**
 * Notes tab of a contact. It shows the note text, moves to the previous or next record on swipe,
 * and reports changes and deletes to its caller through result extras.
 */
public class ContactNoteActivity extends BaseViewActivity 
{
	private static final String TAG = "ContactNoteActivity";
	
	public final static String INTENTEXTRA_CHANGED = "CHANGED"; // Set to true if we change a record
	public final static String INTENTEXTRA_DELETED = "DELETED"; // Set to true if we delete a record
	
	// Class Data
	private String		m_sName       = null;
	
	private TextView m_textNotes = null;
	
	/**
	 * Extras gathered over the activity's life and returned in finish().
	 */
	private Intent m_cResultData = new Intent();
	private int m_iResultCode = RESULT_OK;
	
	protected ViewGroup m_cViewGroupParent = null;
	
	@Override
	protected int getMenuId() { return R.menu.contact_view; }
		
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		m_cThemeClass = ContactsListActivity.class;
		super.onCreate(savedInstanceState);
		
        Log.logIntent(getIntent(), "ContactViewActivity.onCreate()");
        // The data URI must end in a numeric contact id, e.g. ".../5" gives 5. A missing URI or a
        // non-numeric last segment throws here.
        m_lRecordID = Long.parseLong(getIntent().getData().getLastPathSegment());
        
        m_iContextMenuID = R.menu.contact_view_context;
      	
        // Must run before setContentView(), which initializeView() below calls.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // Remove the window title

		initializeView();
	}
	
	@Override
	protected void initializeView()
	{
		super.initializeView();
	
		// Only set up the full layout and title bar when not shown as a tablet sub screen
		if(!isTabletSubScreen() )
	    {
	        setContentView( R.layout.contact_note );
			
	        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 12);
		}
		
	    // Add the menu bar to the view
	    LinearLayout linearLayoutMenuBar = (LinearLayout)findViewById(R.id.LinearLayoutMenuBar);
	    // Highlights the Notes tab, which also makes clicking it do nothing.
	    ContactMenu.addMenuBar(this, linearLayoutMenuBar, ContactMenu.MENUBAR_NOTE);
	    
	    // Add the summary fields
	    ContactMenu.setSummaryFields((LinearLayout)findViewById(R.id.LayoutSummary), this);
        
        m_gestureDetector = new GestureDetector(getContext(), new GenericGestureListener(getContext(), 
				new GenericGestureListener.GestureListener() 
				{
					@Override
					public void onPrevious() { onPreviousRecord(); }
					
					@Override
					public void onNext() { onNextRecord(); }
				}));
        
        m_textNotes = (TextView)findViewById(R.id.TextViewNotes);
        
        initContextMenu();
        
        // Register the context menu to each field
        LinearLayout linearLayoutMainParent = (LinearLayout)findViewById(R.id.LinearLayoutMainParent);
        registerForContextMenu(linearLayoutMainParent);
        registerForContextMenu(m_textNotes);
        registerForContextMenu(findViewById(R.id.ScrollView01));
        
	    // Loaded under ContactViewActivity's key, so this screen shares the details screen's
	    // display size.
	    m_iDisplaySizeID = DejaLink.loadDisplaySize(ContactViewActivity.class, 0);
        
        int iStyle = getViewStyle();
        int iStyleBold = getViewStyleBold();
        // The title bar and menu bar are kept out of the restyling.
        Utility.changeAppearance(getContext(), (LinearLayout)findViewById(R.id.LinearLayoutMain), iStyle, iStyleBold, new int[]{R.id.LinearLayoutTitle, R.id.LinearLayoutMenuBar});
        
        updateAllFonts( (LinearLayout)findViewById(R.id.LayoutSummary) );
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
       
		// If we have the current query results from ContactsListActivity then
		// use that Cursor to move between the records.
        if(ContactsListActivity.m_cLastQueryInfo != null && ContactsListActivity.m_iCursorPosition >= 0 && App.DB != null)
        {
        	// The list query is re-run on each resume, so previous and next follow the list's
        	// current filter and order. Only the id and private columns are fetched.
        	m_cCursorListIds = App.DB.getContacts(
	        		new String[]{"_id", "private"}, 
	        		ContactsListActivity.m_cLastQueryInfo.m_sSelection, 
	        		ContactsListActivity.m_cLastQueryInfo.m_sSelectionArgs, 
	        		ContactsListActivity.m_cLastQueryInfo.m_sSortOrder, 
	        		null, null, ContactsListActivity.m_cLastQueryInfo.m_bJoinCategory);
	        m_iIdPosition = ContactsListActivity.m_iCursorPosition;
	        // Starts navigation at the row the list had selected.
	        m_cCursorListIds.moveToPosition(m_iIdPosition);
        }

	    // Runs on every resume, so edits made on other screens show up here.
	    loadRecord();
	}
	
	/** Set the text of the given field to the given value.
	 * @param textViewField
	 * @param sValue
	 */
	private void setField(TextView textViewField, String sValue)
	{
		textViewField.setText(sValue);
	}

	@Override
	public boolean loadRecord(long lID) 
	{
		m_lRecordID = lID;
		return loadRecord();
	}
	
	/**
	 * Full note waiting to replace the truncated text; null when nothing is pending.
	 */
	protected String m_sDelayNote = null;
	
	/**
	 * Load the current contact from the database and display its notes.
	 */
	@Override
	protected boolean loadRecord()
	{
        String sOriginal = null;
		boolean bPrivate = false;
		Cursor cCursor = null;
		boolean bResult = false;
		try
		{
			if(m_lRecordID > 0 && App.DB != null)
			{
				cCursor = App.DB.getContact(m_lRecordID);
				
				if(cCursor != null)
				{
					boolean bFirst = cCursor.moveToFirst();
					
					if(cCursor.getLong(128) == 1 && !DejaLink.isPrivacyPasswordValid(true))
                	{
                		bPrivate = true;
                	}
                	else // not private so we can load the fields
                	{
                		bPrivate = false;
                	}

					if(bFirst && !bPrivate)
					{
						m_sName       = cCursor.getString(102);
						sOriginal = cCursor.getString(79);
						// The tabs and the summary follow the contact loaded here, also after a swipe
						ContactMenu.m_lLastRecordId = m_lRecordID;
						ContactMenu.m_sName = m_sName;
						ContactMenu.m_sCompany = cCursor.getString(77);
						ContactMenu.m_sEmail = cCursor.getString(9);
						ContactMenu.setSummaryFields((LinearLayout)findViewById(R.id.LayoutSummary));
						// A 25000-character note shows its first 10000 characters at once and the
						// full text 200 ms later.
						if(sOriginal != null && sOriginal.length() > 10000)
						{
							// Show the first 10000 characters now and the full note after a short delay
							m_sDelayNote = sOriginal;
							sOriginal = sOriginal.substring(0, 10000);
						}

						setField(m_textNotes, sOriginal);
						if(m_sDelayNote != null)
						{
							// The runnable reads m_sDelayNote when it runs, not when it is posted,
							// and clears it afterwards.
							m_textNotes.postDelayed(new Runnable() 
							{
								@Override
								public void run() 
								{
									// Above 500000 characters auto-linking is switched off.
									// Nothing here turns it back on, so later loads into this view
									// stay unlinked.
									if(m_sDelayNote != null && m_sDelayNote.length() > 500000 )
									{
										m_textNotes.setAutoLinkMask(0); // Disable URL highlighting because that takes time to scan the entire note
									}
									
									if(m_sDelayNote != null)
										setField(m_textNotes, m_sDelayNote);
									m_sDelayNote = null;
								}
							}, 200);
						}
						
						bResult = true;
					}
				}
			}
		} 
		catch (Exception e) 
		{
			Log.e(TAG, "loadRecord()", e);
		}
		
		// Closed outside the try, so the cursor is also released after an exception.
		if(cCursor != null)
			cCursor.close();
		
		if(m_bLaunchedFromSearch)
			highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textNotes);
		
		// This will have to be done once the data in the activity is set up
		if(bPrivate)
		{	
			m_bShowPrivateDialog = true;
			showDialog(DIALOG_PASSWORD_VERIFY);
			// A private record counts as loaded, so callers see success even though no fields were
			// filled.
			bResult = true;
		}		
		
		return bResult;
	}   	
    
	/** Called when an activity started for a result returns. Reloads
 	* the record after it was edited.
 	* @param requestCode Id passed to startActivityForResult to identify the request.
 	* @param resultCode The result code returned by the activity.
 	* @param data This is the data returned from the activity.
 	*/
 	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
 		super.onActivityResult(requestCode, resultCode, data);
	
		switch(requestCode)
		{
			case 1:
			{
				// Request 1 comes from onEdit(). The record is reloaded and flagged as changed
				// whatever resultCode says.
				loadRecord();
				
				m_cResultData.putExtra(INTENTEXTRA_CHANGED, true);
				// A delete on the edit screen closes this screen too.
				if(data != null && data.getBooleanExtra("deleted", false) )
					finish();
				
				break;
			}
		}
	}
	
	@Override
	public boolean onMenuItem(int iMenuItemID)
	{
		// The base class handles the item first. The cases below override its result for the
		// contact-specific items.
		boolean bResult = super.onMenuItem(iMenuItemID);
		
		switch(iMenuItemID)
		{
	        case R.id.item_menu_add_event: 
	        {
	        	bResult = true;
	        	
	    		addLinkedEvent(m_lRecordID, m_sName);
	            break;
	        }
        	case R.id.item_menu_add_task: 
        	{
        		bResult = true;
        		
	    		addLinkedTask(m_lRecordID, m_sName);
	    		break;
        	}
        	case R.id.item_menu_add_memo: 
        	{
        		bResult = true;
        		
	    		addLinkedMemo(m_lRecordID, m_sName);
	    		break;
        	}
	    	case R.id.item_menu_add_journal:
	    	{
        		bResult = true;
        		
	    		addLinkedJournal(m_lRecordID, m_sName);
		    	break;
	    	}
	    	case R.id.item_menu_send_contact: 
			{
				bResult = true;
				sendVCard(m_lRecordID);
	    		break;
			}
		}	
		return bResult;
	}
	
	@Override
	protected void onDelete() 
	{
		String sName = m_textNotes.getText().toString();
		// The confirmation quotes at most 40 characters of the note, e.g. a 100-character note
		// shows its first 40.
		if(sName.length() > 40)
			sName = sName.substring(0, 40);
	
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

    	alert.setTitle(R.string.Delete);
    	alert.setMessage(Utility.getString(getString(R.string.confirm_delete_item), sName));
    	
    	alert.setNegativeButton(R.string.No, null);
    	alert.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() 
    	{
	        @Override
	        public void onClick(DialogInterface dialog, int whichButton) 
	        {
	        	long lAndroidId = 0;
				
	        	// Set before the deletes run, so finish() reports it to the caller.
	        	m_cResultData.putExtra(INTENTEXTRA_DELETED, true);
	        	
	        	if(App.DB != null)
	        		lAndroidId = App.DB.getContactAndroidId(m_lRecordID);
	        	
	    		// If we are synchronizing with android then let's delete the record from the phone book also
				if(lAndroidId != 0)
				{
					ContactsSyncInterface cSync = ContactsSync.newInstance(getContext(), null);
					cSync.deleteRecord(lAndroidId);
				}
				
	    		if(App.DB != null)
	    			App.DB.delete(ClxContacts.CONTENT_URI, m_lRecordID);
	
				finish();
	        }
	    });
	    
	    alert.show();
	}
	
	@Override
	public void onEdit() 
	{
		Intent intent = new Intent(getContext(), ContactEditActivity.class);
		
		intent.setAction(Intent.ACTION_EDIT);
		intent.setData(Uri.withAppendedPath(ClxContacts.CONTENT_URI, Long.toString(m_lRecordID))); // Use the ID of the record
		intent.putExtra("extraFocusField", 1);
		
		startActivityForResult(intent, 1);
	}
	
	@Override
	public void finish()
	{
		// Report back to the calling activity the details that we need them to get
		setResult(m_iResultCode, m_cResultData);
		super.finish();
	}
}
