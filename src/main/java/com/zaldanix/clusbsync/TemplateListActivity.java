/*
 * Shows the saved record templates in an expandable list grouped by record type, and lets the user
 * add, open, delete and multi-select them. buildGroupCursor makes one header row per distinct
 * record type in the template table. For each expanded header,
 * TemplateTreeAdapter.getChildrenCursor calls buildCursor to make in-memory rows: the JSON stored
 * with each template is parsed by TemplateInfo into a category string and a summary line.
 * TemplateViewBinder then fills the header and child views from those cursors. Opening or adding a
 * template starts the matching editor with a template flag, and its result triggers refreshList.
 */
package com.zaldanix.clusbsync;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.Expenses;
import com.zaldanix.clusbsync.database.History;
import com.zaldanix.clusbsync.database.Memos;
import com.zaldanix.clusbsync.database.Tasks;
import com.zaldanix.clusbsync.database.Template;

import java.util.ArrayList;

import org.json.JSONObject;

@TargetApi(5)
public class TemplateListActivity extends BaseListActivity implements FilterQueryProvider 
{
	public static final String TAG = "TemplateListActivity"; 

	/**
	 * Column names of the child MatrixCursor that buildCursor produces; the adapter maps
	 * FIELD_NAME, FIELD_INFO, FIELD_CATEGORIES and FIELD_ID onto the row views.
	 */
	protected static String FIELD_ID 			= "_id";
	protected static String FIELD_NAME 			= "NAME";
	protected static String FIELD_RECORD_TYPE 	= "RECORDTYPE";
	protected static String FIELD_CATEGORIES 	= "CATEGORIES";
	protected static String FIELD_INFO 			= "INFO";
	protected static final String[] m_sMatrixFields		= 
	{
		FIELD_ID,
		FIELD_NAME,
		FIELD_RECORD_TYPE,
		FIELD_CATEGORIES,
		FIELD_INFO
	};
	/**
	 * Indexes into m_sMatrixFields; they must stay in the same order as that array, because
	 * buildCursor adds row values positionally in this order.
	 */
	protected static final int COL_ID 				= 0;
	protected static final int COL_NAME 			= 1;
	protected static final int COL_RECORD_TYPE 		= 2;
	protected static final int COL_CATEGORIES 		= 3;
	protected static final int COL_INFO 			= 4;
	/**
	 * Index of recordType in the two-column group cursor built by buildGroupCursor, whose columns
	 * are _id and recordType.
	 */
	public static final int COL_GROUP_RECORD_TYPE 	= 1;
	
	protected String m_sUserConstraint = null;
	
	/**
	 * Value key pairing a record type with a record ID, so equal IDs of different record types
	 * stay distinct.
	 */
	public static class MultiSelectInfo
	{
		int RecordType 	= 0;
		long ID 		= 0;
		
		@Override
		public boolean equals(Object o) 
		{
			// Two instances are equal only when both RecordType and ID match; any
			// non-MultiSelectInfo argument, including null, gives false.
			boolean bReturn = true;
			
			if(o == this)
			{ 
				bReturn = true; 
			}
			else if(o instanceof MultiSelectInfo)
			{
				MultiSelectInfo mso = (MultiSelectInfo)o;
				if(mso.RecordType != this.RecordType || mso.ID != this.ID) {bReturn = false;} 
			}
			else {bReturn = false;}
			
			return bReturn;
		}
		
		@Override
		public int hashCode()
		{
			// Sums the boxed hash codes, so RecordType 2 with ID 5 hashes to 2 + 5 = 7; objects
			// that are equal always hash alike.
			return Integer.valueOf(RecordType).hashCode() + Long.valueOf(ID).hashCode();
		}
	}
	
	/**
	 * One template row: database ID, name and record type, plus the parsed JSON body that the
	 * typed getters read.
	 */
	public static class TemplateInfo
	{
		public long ID 			= 0;
		public String Name 		= null;
		public int RecordType 	= 0;
		
		protected String JSON 		= null;
		protected JSONObject jsonObject = null;
		
		/**
		 * Replaces jsonObject with the parsed text; on bad input the error is logged and
		 * jsonObject keeps its earlier value.
		 */
		public void parseJSON(String sJSON)
		{
			try
			{
				jsonObject = new JSONObject(sJSON);
			}
			catch(Exception e) {Log.e(TAG, "TemplateInfo.parseJSON()", e);}
		} // public void parseJSON()
		
		/**
		 * Returns sDefault when the key is absent or the read throws. If nothing has been parsed
		 * yet, the null jsonObject throws inside the try and the default comes back.
		 */
		public String getString(String sTag, String sDefault) 
		{
			String sReturn = sDefault;
			
			try
			{
				if(jsonObject.has(sTag) == true) {sReturn = jsonObject.getString(sTag);}
			}
			catch(Exception e) {Log.e(TAG, "TemplateInfo.getString()", e); }
			
			return sReturn;
		} // public String getString()
		
		/**
		 * Same lookup rule as getString, but reads an int; a value that cannot be read as an int
		 * logs and falls back to iDefault.
		 */
		public int getInt(String sTag, int iDefault)
		{
			int iReturn = iDefault;
			
			try
			{
				if(jsonObject.has(sTag) == true) {iReturn = jsonObject.getInt(sTag);}
			}
			catch(Exception e) {Log.e(TAG, "TemplateInfo.getInt()", e); }
			
			return iReturn;
		} // public int getInt()
		
		/**
		 * Same lookup rule as getString, but reads a long, with lDefault on absence or failure.
		 */
		public long getLong(String sTag, long lDefault)
		{
			long lReturn = lDefault;
			
			try
			{
				if(jsonObject.has(sTag) == true) {lReturn = jsonObject.getLong(sTag);}
			}
			catch(Exception e) {Log.e(TAG, "TemplateInfo.getLong()", e); }
			
			return lReturn;
		} // public long getLong()
		
		/**
		 * Builds the second display line from JSON keys chosen by RecordType, joined by
		 * combineFieldsForDisplay. Event and task read the same three keys. A record type not
		 * listed in the switch returns null.
		 */
		public String getDisplayLine2()
		{
			String sReturn = null;
			
			ArrayList<String> listValues = new ArrayList<String>();
			switch(RecordType)
			{
				case 1: // contact
					listValues.clear();
					listValues.add(getString("companyName", ""));
					listValues.add(getString("urlURL1", ""));
					listValues.add(getString("addrFreeformAddress1", ""));
					listValues.add(getString("notes", ""));
					sReturn = TemplateListActivity.combineFieldsForDisplay(listValues);
					break;
	
				case 2: // event
					listValues.clear();
					listValues.add(getString("subject", ""));
					listValues.add(getString("location", ""));
					listValues.add(getString("note", ""));
					sReturn = TemplateListActivity.combineFieldsForDisplay(listValues);
					break;
	
				case 3: // task
					listValues.clear();
					listValues.add(getString("subject", ""));
					listValues.add(getString("location", ""));
					listValues.add(getString("note", ""));
					sReturn = TemplateListActivity.combineFieldsForDisplay(listValues);
					break;
	
				case 4: // memo
					listValues.clear();
					listValues.add(getString("subject", ""));
					listValues.add(getString("note", ""));
					sReturn = TemplateListActivity.combineFieldsForDisplay(listValues);
					break;
	
				case 6: // expense
					listValues.clear();
					listValues.add(getString("vendor", ""));
					listValues.add(getString("location", ""));
					listValues.add(getString("note", ""));
					sReturn = TemplateListActivity.combineFieldsForDisplay(listValues);
					break;
	
				case 7: // history
					listValues.clear();
					listValues.add(getString("subject", ""));
					listValues.add(getString("note", ""));
					sReturn = TemplateListActivity.combineFieldsForDisplay(listValues);
					break;
			} // switch(RecordType)
			
			return sReturn;
		} // public String getDisplayLine2()
	} // public static class TemplateInfo
	
	/**
	 * Created in setupCursorAndListView and attached to the adapter there.
	 */
	protected TemplateViewBinder m_cViewBinder = null; 
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// App.initialize opens the database. On failure, an encrypted database still builds the
		// view and asks for the password; otherwise the activity finishes with a storage error
		// toast.
		ClSqlDatabase.OpenDatabaseResult eStatus = App.initialize(TemplateListActivity.this);
		
		if(eStatus == ClSqlDatabase.OpenDatabaseResult.Success)
		{
            // The list context menu resource is only set on the success path.
            m_iContextMenuID = R.menu.base_list;
			
			initializeView();
		}
		else if(ClSqlDatabase.useEncryption(getContext()))
		{
			initializeView();
			
			verifyEncryptionPassword();
		}
		else
		{
			finish();
			Log.d(TAG, "DejaLink.initialize() failed, sdcard likely not available");
			DejaLink.toastMessage(getContext(), this.getContext().getString(R.string.sync_error_sdcard_not_available));
		}            
    } // protected void onCreate() 

    @Override
    protected void initializeView() 
    {
    	// The base class runs first; this override then replaces the content view with the
    	// expandable list layout.
    	super.initializeView();
    	
		// Set the base layout for this activity.
		setContentView(R.layout.base_expandable_list);

		// Setup the title bar.
		LinearLayout linear = (LinearLayout)this.findViewById(R.id.LinearLayoutTitle);
		TitleBarHelper.addTitleBar(this, linear, this, 52);
		
		if(isTabletMode() == false)
		{
			// Outside of tablet mode the right pane is not used
			this.findViewById(R.id.LinearLayoutRight).setVisibility( View.GONE );
		}		

		// The context menu is registered on the left pane so onOptions can open it for that view.
		setupListItemContextMenu();		
		getListView().setFastScrollEnabled(true);    	

		registerForContextMenu(this.findViewById(R.id.LinearLayoutLeft));

		// Builds the cursors and adapter last, after the layout and list view exist.
		setupCursorAndListView();
    } // protected void initializeView()

	@Override
	protected void refreshList(boolean bRefilterContent) 
	{
    	// The adapter is the only holder of the group cursor, so a missing adapter means there is
    	// nothing to refresh.
    	SimpleCursorTreeAdapter adapterList = (SimpleCursorTreeAdapter)getExpandableListAdapter();
		if(adapterList == null) {return;} // adapterList can be null if refresh is during shutdown.
		
		try
		{
	    	Cursor cursor = getCursor();
	    	// Closes the current group cursor before building a replacement; changeCursor then
	    	// swaps the new one into the adapter.
	    	if(cursor != null) {cursor.close();} // make sure our old group by cursor is closed before build new one
			
	    	Cursor cursorNew = buildGroupCursor();
	    	if(cursorNew != null) {adapterList.changeCursor(cursorNew);}
		}
		catch(Exception e) 
		{
			Log.e(TAG, "refreshList()", e);
			
			// we got an exception, maybe it's a already been closed exception.  So try again without closing
	    	Cursor cursor = getCursor();
	    	// Fallback path: stops managing the existing cursor without closing it, then rebuilds
	    	// and swaps in the new group cursor the same way.
	    	if(cursor != null) {this.stopManagingCursor(cursor);}
			
	    	Cursor cursorNew = buildGroupCursor();
	    	if(cursorNew != null) {adapterList.changeCursor(cursorNew);}
		}
	} // protected void refreshList(boolean bRefilterContent)

	protected void setupCursorAndListView() 
	{
		try
		{
			Cursor cursor = null;
			// Without an open database the adapter is still created, but with a null group cursor,
			// so the list starts empty.
			if(App.DB != null) 
			{
				cursor = buildGroupCursor();

				// Is this an initial show?
				if(isTabletMode() == true && m_cTabletActivity == null) 
				{
					// Yes, so load the first record.
					showTabletViewRecord(m_lViewRecordId);
				} // if(isTabletMode() == true) 
			} // if(App.DB != null) 

			// Group rows bind recordType to the header text. Child rows bind name, info,
			// categories and _id, with _id mapped to the checkbox so the binder can control
			// checkbox visibility.
			SimpleCursorTreeAdapter adapterList = new TemplateTreeAdapter(this.getContext(),
					cursor, R.layout.groupby_header, R.layout.groupby_header,
					new String[] {"recordType"}, 
			        new int[] {R.id.textViewHeader}, 
			        R.layout.template_row, 
			        R.layout.template_row, 
			        new String[] {FIELD_NAME, FIELD_INFO, FIELD_CATEGORIES, FIELD_ID}, 
			        new int[] {R.id.textViewName, R.id.textViewInfo, R.id.CategoryLineViewCategory, R.id.checkBoxSelected});
			
			m_cViewBinder = new TemplateViewBinder();
			adapterList.setViewBinder(m_cViewBinder);				
			// This activity's runQuery serves as the adapter's filter provider.
			adapterList.setFilterQueryProvider(this);
		    setListAdapter(adapterList);

		    getExpandableListView().setGroupIndicator(null);

		    // Groups are expanded straight after the adapter is set so every template is visible
		    // without tapping headers.
		    expandAllGroups();
		    
			setupRightLeftSwipeListener();

		    setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
		} // try
    	catch (Exception e) {Log.e(TAG, "setupCursorAndListView()", e);}
	} // protected void setupCursorAndListView()

	protected Cursor buildGroupCursor()
	{
		ArrayList<Object> listData 	= new ArrayList<Object>(); 
		// DISTINCT recordType sorted by recordType gives one row per record type present, in
		// ascending order.
		Cursor cursor 				= App.DB.getTemplates(new String[]{"DISTINCT recordType"}, null, null, "recordType");
		
		// Setup our matrix cursor for the view
		MatrixCursor matrixGroupingCursor = new MatrixCursor(new String[] {"_id", "recordType"}, cursor.getCount()); // create matrix cursor with the specified columns 
		for(boolean bMore = cursor.moveToFirst(); bMore == true; bMore = cursor.moveToNext()) 
		{
			listData.clear();
			// The synthetic _id is the row count plus one. For example, types 2 and 4 give rows
			// (1, 2) and (2, 4); an empty template table gives an empty cursor.
			listData.add(matrixGroupingCursor.getCount()+1);
			listData.add(cursor.getInt(0));
			matrixGroupingCursor.addRow(listData);
		} // for(boolean bMore = cursor.moveToFirst(); bMore == true; bMore = cursor.moveToNext())
		
		// The source cursor is closed here because only the copied MatrixCursor is returned.
		cursor.close();
		
		Log.logCursor("buildGroupCursor()", matrixGroupingCursor);
		return matrixGroupingCursor;
	} // protected Cursor buildGroupCursor()
	
	/**
	 * Returns the children of one group: every template with the given record type, sorted by
	 * name, as rows of _id, name, record type, categories and info. Returns null if the query
	 * gives no cursor.
	 */
	protected Cursor buildCursor(int iRecordType)
	{
		ArrayList<String> listLine2		= new ArrayList<String>();
		MatrixCursor matrixCursor 		= null; 
		// One TemplateInfo is reused for every row; each row overwrites ID, Name and RecordType
		// and re-parses the JSON.
		TemplateInfo cInfo				= new TemplateInfo();
		String sRecordType 				= Integer.toString(iRecordType);
		String sSelectionArgs[] 		= {sRecordType};
		String sSelection 				= "recordType=?";
		String sSort					= "name";

		Cursor cursor = App.DB.getTemplates(Template.FIELDS_ALL, sSelection, sSelectionArgs, sSort);
		if(cursor != null)
		{
			matrixCursor = new MatrixCursor(m_sMatrixFields, cursor.getColumnCount()); 
			ArrayList<Object> listData = new ArrayList<Object>();

			for(boolean bMore = cursor.moveToFirst(); bMore == true; bMore = cursor.moveToNext()) 
			{
				// Column 3 of the template table holds the JSON info
				cInfo.parseJSON(cursor.getString(3));
				
				// Reads from the table cursor by the COL_* indexes, so these columns are assumed
				// to share their order with the first three matrix columns.
				cInfo.ID 			= cursor.getLong(COL_ID);
				cInfo.Name 			= cursor.getString(COL_NAME);
				cInfo.RecordType 	= cursor.getInt(COL_RECORD_TYPE);
				
				listData.clear();
				listData.add(cInfo.ID);
				listData.add(cInfo.Name);
				listData.add(cInfo.RecordType);
				
				// Each listed type adds categories and then the summary line, filling the last two
				// of the five columns. A type outside the switch adds only three values.
				switch(cInfo.RecordType)
				{
					case 1: // contact
						listData.add(cInfo.getString("multiCategory", ""));
						listData.add(cInfo.getDisplayLine2());
						break;
	
					case 2: // event
						listData.add(cInfo.getString("multiCategory", ""));
						listData.add(cInfo.getDisplayLine2());
						break;
	
					case 3: // task
						listData.add(cInfo.getString("multiCategory", ""));
						listData.add(cInfo.getDisplayLine2());
						break;
	
					case 4: // memo
						listData.add(cInfo.getString("multiCategory", ""));
						listData.add(cInfo.getDisplayLine2());
						break;
	
					case 6: // expense
						listData.add(cInfo.getString("multiCategory", ""));
						listData.add(cInfo.getDisplayLine2());
						break;
	
					case 7: // history
						listData.add(cInfo.getString("multiCategory", ""));
						listData.add(cInfo.getDisplayLine2());
						break;
				} // switch(cInfo.RecordType)
				
				matrixCursor.addRow(listData);
			} // for(boolean bMore = cursor.moveToFirst(); bMore == true; bMore = cursor.moveToNext()) 
			
			// The source cursor is closed once all rows are copied into the MatrixCursor.
			cursor.close();
		} // if(cursor != null)
		
		return matrixCursor; 
	} // protected Cursor buildCursor(int iRecordType) 
	
	/**
	 * Joins the non-empty values with ", ", turning each line break into a space. Null and empty
	 * entries are skipped, so no doubled separators appear. For example, Acme, an empty string and
	 * "a\r\nb" give "Acme, a b".
	 */
	public static String combineFieldsForDisplay(ArrayList<String> listValues)
	{
		String sReturn = "";
		for(String sValue: listValues)
		{
			if(sValue != null && sValue.length() > 0)
			{
				if(sReturn.length() > 0) sReturn += ", ";
				// CRLF is first reduced to CR and LF turned into CR, so every kind of line break
				// becomes exactly one space.
				sReturn += sValue.replace("\r\n", "\r").replace("\n", "\r").replace("\r", " ");
			} // if(sValue != null && sValue.length() > 0)
		} // for(String sValue: listValues)
		
		// Anything over 100 characters is cut to its first 100 and followed by "...", for a result
		// of 103 characters.
		if(sReturn.length() > 100) sReturn = sReturn.substring(0, 100) + "...";
		
		return sReturn;
	} // public static String combineFieldsForDisplay(ArrayList<String> listValues)

	@Override
    protected boolean onView(int iGroupPos, long lListPosId) 
    {
		// The base class decides whether the view action applies; nothing is opened when it
		// returns false.
		boolean bReturn = super.onView(iGroupPos, lListPosId);
	
		// Did this view event really happen or did the list class decide it does not apply?
		if(bReturn == true)
		{
			try
			{
				if(isTabletMode() == true)
				{
					// Load this record in the tablet container (second panel).
					showTabletViewRecord(lListPosId);
				}
				else
				{
					// Falls back to the event editor when no cursor row can be read.
					int iDefaultRecordType 		= 2; // event
	    			Uri uri 					= null;
					Cursor cursor 				= null;
					Intent intent 				= null;
					
					cursor = getCursor();
					
					// For the expandable list use the children cursor of the current group
					if(isExpandableListView() == true)
					{
						SimpleCursorTreeAdapter adapterList = (SimpleCursorTreeAdapter)getExpandableListAdapter();
						
						// Uses the child row the adapter returns for the current group and this
						// child position in place of the activity cursor.
						cursor = adapterList.getChild(m_iGroupPos, iGroupPos);
					} // if(isExpandableListView() == true)

					// iGroupPos is the position within the children cursor, the record type is in column 2
					if(cursor != null && cursor.moveToPosition(iGroupPos) == true)
					{
						// The record type of the selected row picks which editor opens below.
						iDefaultRecordType = cursor.getInt(COL_RECORD_TYPE);
					} // move to cursor row		    					
	
					if(iDefaultRecordType == 1)
					{
						uri = ContentUris.withAppendedId(ClxContacts.CONTENT_URI, lListPosId); 
		    			intent = new Intent(this.getContext(), ContactEditActivity.class);
		    			intent.setData(uri);
		    			intent.setAction(Intent.ACTION_EDIT);
		    			intent.putExtra("extraIsTemplate", true);
		    			// Each branch sends the template ID as the data URI of the matching
		    			// content type, with the template flag and the request code that
		    			// onActivityResult watches for. An unlisted type opens nothing.
		    			startActivityForResult(intent, 588201);
					}
					else if(iDefaultRecordType == 2)
					{
		    			uri 	= ContentUris.withAppendedId(Events.CONTENT_URI, lListPosId); 
		    			intent 	= new Intent(this.getContext(), EventActivity.class);
		    			intent.setData(uri);
		    			intent.setAction(Intent.ACTION_EDIT);
		    			intent.putExtra("extraIsTemplate", true);
		    			startActivityForResult(intent, 588201);
					}
					else if(iDefaultRecordType == 3)
					{
						uri = ContentUris.withAppendedId(Tasks.CONTENT_URI, lListPosId); 
		    			intent = new Intent(this.getContext(), TaskActivity.class);
		    			intent.setData(uri);
		    			intent.setAction(Intent.ACTION_EDIT);
		    			intent.putExtra("extraIsTemplate", true);
		    			startActivityForResult(intent, 588201);
					}
					else if(iDefaultRecordType == 4)
					{
						uri = ContentUris.withAppendedId(Memos.CONTENT_URI, lListPosId); 
		    			intent = new Intent(this.getContext(), MemoActivity.class);
		    			intent.setData(uri);
		    			intent.setAction(Intent.ACTION_EDIT);
		    			intent.putExtra("extraIsTemplate", true);
		    			startActivityForResult(intent, 588201);
					}
					else if(iDefaultRecordType == 6)
					{
						uri = ContentUris.withAppendedId(Expenses.CONTENT_URI, lListPosId); 
		    			intent = new Intent(this.getContext(), ExpenseActivity.class);
		    			intent.setData(uri);
		    			intent.setAction(Intent.ACTION_EDIT);
		    			intent.putExtra("extraIsTemplate", true);
		    			startActivityForResult(intent, 588201);
					}
					else if(iDefaultRecordType == 7)
					{
						uri = ContentUris.withAppendedId(History.CONTENT_URI, lListPosId); 
		    			intent = new Intent(this.getContext(), HistoryEditActivity.class);
		    			intent.setData(uri);
		    			intent.setAction(Intent.ACTION_EDIT);
		    			intent.putExtra("extraIsTemplate", true);
		    			startActivityForResult(intent, 588201);
					}
				} // if(isTabletMode() == true)
			} // try
	    	catch (Exception e) {Log.e(TAG, "onView()", e);}
		} // if(bReturn == true)
		
		return bReturn;
	} // protected boolean onView(int iGroupPos, long lListPosId)

	@Override
    protected void onResume() 
    {
		super.onResume();
		
		// Expands again on every resume, since groups may be collapsed or rebuilt while the
		// activity is away.
		expandAllGroups();
    } // protected void onResume()

	@Override
	protected String getContextMenuSelectionName()
	{
		String sReturn 			= "";
		// The name is read from the cursor getCursor(true) returns, and only when a context record
		// position is set.
		Cursor cursor 			= this.getCursor(true);

		// Is there a record the context menu applies to?
		if(m_iContextRecordPosition >= 0 && cursor != null) 
		{
			sReturn = cursor.getString(TemplateListActivity.COL_NAME);
		}

		return sReturn;
	} // protected String getContextMenuSelectionName()

	@Override
	protected void adjustContextMenu(ContextMenu cMenu, ContextMenu.ContextMenuInfo cMenuInfo)
	{	
		super.adjustContextMenu(cMenu,cMenuInfo);

		// Hides the list-level items (add, search, theme change, options) and forces the record
		// actions edit, delete and select multiple to show. Each item is checked for null because
		// the menu resource may not contain it.
		MenuItem cMenuItem = (MenuItem)cMenu.findItem(R.id.add);
		if(cMenuItem != null) {cMenuItem.setVisible(false);}
		cMenuItem = (MenuItem)cMenu.findItem(R.id.search);
		if(cMenuItem != null) {cMenuItem.setVisible(false);}
		cMenuItem = (MenuItem)cMenu.findItem(R.id.item_menu_changetheme);
		if(cMenuItem != null) {cMenuItem.setVisible(false);}
		cMenuItem = (MenuItem)cMenu.findItem(R.id.options);
		if(cMenuItem != null) {cMenuItem.setVisible(false);}

		cMenuItem = (MenuItem)cMenu.findItem(R.id.item_menu_edit);
		if(cMenuItem != null) {cMenuItem.setVisible(true);}
		cMenuItem = (MenuItem)cMenu.findItem(R.id.item_menu_delete);
		if(cMenuItem != null) {cMenuItem.setVisible(true);}
		cMenuItem = (MenuItem)cMenu.findItem(R.id.item_menu_select_multiple);
		if(cMenuItem != null) {cMenuItem.setVisible(true);}		
	} // protected void adjustContextMenu(ContextMenu cMenu)

	@Override
	protected void onOptions()
	{		
		super.onOptions();

		// Opens the left pane's context menu as the options menu when the base class has no
		// alternate items.
		if(m_arrayAlternateContextItems == null)
		{
			openContextMenu(findViewById(R.id.LinearLayoutLeft));
		}
	} // protected void onOptions()	
	
	@Override
	protected void onShowPrivate()
	{
		super.onShowPrivate();
		
		// After the private-records setting changes, the group cursor is rebuilt and the groups
		// are expanded again.
		refreshList(true);
		expandAllGroups();
	} // protected void onShowPrivate()

	@Override
	public Cursor runQuery(CharSequence sTitleSearch) 
	{
		// Returns null without running any query.
		return null; 
	} // public Cursor runQuery(CharSequence sTitleSearch) 
	
	@Override
	protected void onAdd() 
	{
		final ArrayList<GenericOptionList.GenericOption> listMenuOptions = new ArrayList<GenericOptionList.GenericOption>();
		
		boolean bUseNewIcons = App.useInterfaceV4OrHigher(this.getContext());

		// Each option ID equals the record type code that onAddTemplate switches on; the icon set
		// depends on the interface version setting.
		listMenuOptions.add(new GenericOptionList.GenericOption(1, 	getString(R.string.Contacts), 		bUseNewIcons == true ? R.drawable.main_contacts_newinterface : R.drawable.main_contacts));
		listMenuOptions.add(new GenericOptionList.GenericOption(2, 	getString(R.string.calendar),		bUseNewIcons == true ? R.drawable.main_calendar_newinterface : R.drawable.main_calendar));
		listMenuOptions.add(new GenericOptionList.GenericOption(3, 	getString(R.string.Tasks),			bUseNewIcons == true ? R.drawable.main_tasks_newinterface : R.drawable.main_tasks));
		listMenuOptions.add(new GenericOptionList.GenericOption(4, 	getString(R.string.Memos),			bUseNewIcons == true ? R.drawable.main_notepad_newinterface : R.drawable.main_notepad));
		listMenuOptions.add(new GenericOptionList.GenericOption(6, 	getString(R.string.app_name_Expense), bUseNewIcons == true ? R.drawable.main_expense_newinterface : R.drawable.main_expense));
		listMenuOptions.add(new GenericOptionList.GenericOption(7, 	getString(R.string.app_name_Journal), bUseNewIcons == true ? R.drawable.main_journal_newinterface : R.drawable.main_journal));
		
		// Show the record type selection
        showGenericSelection(listMenuOptions.toArray(new GenericOptionList.GenericOption[listMenuOptions.size()]), null, false, new SelectionDlgCallback()
        {
        	public void onResult(ArrayList<Object> listSelected, boolean[] bCancelled, int iResultCode) 
        	{		        		
        		// Only the first selected option is used; an empty selection does nothing.
        		if(listSelected.size() > 0)
        		{
        			GenericOptionList.GenericOption selectedRecordType = (GenericOptionList.GenericOption)listSelected.get(0);
        			// The option ID is a long and is narrowed to the int record type code.
        			onAddTemplate((int)selectedRecordType.m_lID);
        		} // if(listSelected.size() > 0)	        		 
	        } // public void onResult(ArrayList<Object> listSelected, boolean[] bCancelled, int iResultCode) 
        							
			@Override
			public void onCancel() 
			{
			} // public void onCancel()
        }); // showGenericSelection(...)
	} // protected void onAdd() 

	/**
	 * Starts the editor for the chosen record type in insert mode, flagged as a template; its
	 * result request code makes onActivityResult refresh the list.
	 */
	protected void onAddTemplate(int iRecordType)
	{
		Intent intent = null;
		
		switch(iRecordType)
		{
			case 1: // contact
    			intent = new Intent(this.getContext(), ContactEditActivity.class);
				break;

			case 2: // event
    			intent = new Intent(this.getContext(), EventActivity.class);
				break;

			case 3: // task
    			intent = new Intent(this.getContext(), TaskActivity.class);
				break;

			case 4: // memo
    			intent = new Intent(this.getContext(), MemoActivity.class);
				break;

			case 6: // expense
    			intent = new Intent(this.getContext(), ExpenseActivity.class);
				break;

			case 7: // history
    			intent = new Intent(this.getContext(), HistoryEditActivity.class);
				break;
		} // switch(iRecordType)

		intent.setAction(Intent.ACTION_INSERT);
		intent.putExtra("extraIsTemplate", true);
		startActivityForResult(intent, 588205);					    	
	} // protected void onAddTemplate(int iRecordType)	
	
	@Override
	protected void onActivityResult(int iRequestCode, int iResultCode, Intent cIntent) 
	{
		super.onActivityResult(iRequestCode, iResultCode, cIntent);
		
		// Both template request codes, open for edit and add, refresh the list without
		// refiltering; other codes are left to the base class.
		if(	iRequestCode == 588201 ||
			iRequestCode == 588205)
		{
			refreshList(false);
		}		
	} // protected void onActivityResult(int iRequestCode, int iResultCode, Intent cIntent) 
	
	@Override
	protected void onDelete(long lListPosId)
	{
		if(App.DB == null) {return;} 

		// Reads the template's name only to show it in the delete confirmation; a missing row
		// leaves sName null.
		Cursor cTemplate 	= App.DB.getTemplate(lListPosId);
		String sName 		= null;

		if(cTemplate != null)
		{
			if(cTemplate.moveToFirst())
			{
				sName = cTemplate.getString(COL_NAME);
			} // if(cTemplate.moveToFirst())

			cTemplate.close();
		} // if(cTemplate != null)			

		App.deleteTemplateConfirm(this.getContext(), lListPosId, sName, new DejaLink.GenericCallback()
		{
			@Override
			public void onComplete(int iResultId)
			{
				// A result of -1 resets the viewed record ID in tablet mode so the next tablet
				// view starts from no record.
				if(iResultId == -1) 
				{
					if(isTabletMode() == true)
					{
						m_lViewRecordId = 0;
					}
				} // if(iResultId == -1)

				// After the dialog, whatever the result, multi-select is left, the list rebuilt
				// and the groups expanded, since rebuilding replaces the group cursor.
				if(isMultiSelectMode()) {enableMultiSelectMode(false);}

				refreshList();

				if(isTabletMode() == true)
				{
					showTabletViewRecord(m_lViewRecordId);
				}

				expandAllGroups();
			} // public void onComplete()
		}); // deleteTemplateConfirm(...)
	} // protected void onDelete()
	
	@Override
	protected boolean onEdit(int iGroupPos, long lListPosId, Bundle cSavedInstanceState)
	{
		// Editing and viewing share one path, so both open the template in its editor.
		return onView(iGroupPos, lListPosId);
	} // protected boolean onEdit(int iGroupPos, long lListPosId, Bundle cSavedInstanceState)	
	
	@Override
	protected GenericOptionList.GenericOption[] getMultiSelectMenuOptions() 
	{
		GenericOptionList.GenericOption[] cOptions = null;
		ArrayList<GenericOptionList.GenericOption> listOptions = new ArrayList<GenericOptionList.GenericOption>();
		
		// Delete is the only multi-select action, so the array always holds one option.
		listOptions.add(new GenericOptionList.GenericOption(1, getString(R.string.Delete), 		 	R.drawable.menu_delete));
		
		if(listOptions.size() > 0)
		{
			cOptions = listOptions.toArray(new GenericOptionList.GenericOption[listOptions.size()]); 
		} // if(listOptions.size() > 0)
		
		return cOptions;
	} // protected GenericOptionList.GenericOption[] getMultiSelectMenuOptions() 

	@Override
	protected void onMultiSelectDeleteConfirmed(ArrayList<Object> listSelected) 
	{
		if(App.DB == null) {return;}

		long lID = 0;
		Log.d(TAG, "onMultiSelectDeleteConfirmed()");
		
		// The selected objects are the IDs that getMultiSelectId returned, column 0 of each child
		// row.
		Long listSelectedLong[] = arrayObjectToLong(listSelected);
		
		for(Long lTemplate: listSelectedLong)
		{
			lID = lTemplate;
			
			// Each template is deleted on its own; the list is rebuilt only once, after the loop.
			App.deleteTemplate(this.getContext(), lID);
		} // for(Long lTemplate: listSelectedLong) 

		enableMultiSelectMode(false);
		refreshList();			
		expandAllGroups();			
	} // protected void onMultiSelectDeleteConfirmed() 

	@Override
	protected Object getMultiSelectId(Cursor cursor) 
	{
		// Column 0 of the child cursor is the template _id.
		return cursor.getLong(0);
	} // protected Object getMultiSelectId(Cursor cursor)

	@Override
	protected Object getMultiSelectPosition(Cursor cursor) 
	{
		int iRecordType 		= 0;
		long lRecordId 			= 0;
		
		if(cursor != null) 
		{
			iRecordType 	= cursor.getInt(COL_RECORD_TYPE);
			lRecordId 		= cursor.getLong(0);
		} // if(cursor != null) 
		
		// Builds a position key from record type and ID, for example "3-42"; a null cursor gives
		// "0-0".
		return iRecordType + "-" + lRecordId;
	} // protected Object getMultiSelectPosition(Cursor cursor)
	
	/** Loads the edit layout for this record.
	 * @return Layout ID for the Edit activity
	 */
	@Override
	protected int getEditLayoutId() {return 0;}
	
	/** Loads the view layout for this record.
	 * @return Layout ID for the View fragment
	 */
	@Override
	protected int getViewLayoutId() {return 0;}
	
	/** Determine if tablet or phone interface.
	 * @return true if tablet mode, false otherwise
	 */
	@Override
	protected boolean isTabletMode() {return false;}

    protected class TemplateViewBinder implements SimpleCursorTreeAdapter.ViewBinder
    {
		/**
		 * Date and time formats are created once per binder from the activity's context.
		 */
		protected ClxSimpleDateFormat m_dtDateFormat = ClxSimpleDateFormat.getMediumDateFormat(getContext());
		protected ClxSimpleDateFormat m_dtTimeFormat = ClxSimpleDateFormat.getTimeFormat(getContext());

        public TemplateViewBinder()
        {
        } // public TemplateViewBinder()
        
        /**
         * Shared by every category strip; the tag that setViewValue sets holds the row's cursor
         * position, which is passed to the category dialog.
         */
        protected View.OnClickListener m_cCategoryViewClick = new View.OnClickListener() 
    	{
    		public void onClick(View view) 
    		{
    			int iPos = (Integer)view.getTag();
    			
    			showCategoryAddEditDeleteDialog(iPos);
    		} // public void onClick(View view) 
    	}; // protected View.OnClickListener m_cCategoryViewClick
    	
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) 
        {
        	// Returning true means this binder set the view; false leaves the adapter's default
        	// binding in place.
        	boolean bReturn 			= true;
        	boolean bGotCheckbox		= false;
        	
        	// Group rows come from the two-column group cursor and child rows from the five-column
        	// cursor, so the column count tells which one is being bound.
        	if(cursor.getColumnCount() == 2)
        	{
        		// For group by
        		if(columnIndex == 1)
        		{
	        		TextView textView = (TextView)view;

	        		// Turns the record type code into the header title; any other code leaves
	        		// sValue null.
	        		int iRecordType 			= cursor.getInt(columnIndex);
	        		String sValue 				= null;
	        		switch(iRecordType)
	        		{
						case 1: // contact
		        			sValue = getString(R.string.Contacts);
							break;

						case 2: // event
		        			sValue = getString(R.string.calendar);
							break;

						case 3: // task
		        			sValue = getString(R.string.Tasks);
							break;

						case 4: // memo
		        			sValue = getString(R.string.Memos);
							break;

						case 6: // expense
		        			sValue = getString(R.string.app_name_Expense);
							break;

						case 7: // history
		        			sValue = getString(R.string.app_name_Journal);
							break;
					} // switch(iRecordType)
	        		textView.setText(sValue);
        		}
        		else {bReturn = false;} 
        	}
        	else
        	{
        		// Is this the checkbox?
        		if(view.getId() == R.id.checkBoxSelected) 
        		{
        			// Yes, so is it something the user can perform an action on?
    	        	final CheckBox cbSelected 			= (CheckBox)view;

    	        	if(isMultiSelectMode() && cbSelected != null) 
    	        	{        		
    	        		cbSelected.setVisibility(View.VISIBLE);
    	        		
    	        		cbSelected.setChecked(isListItemSelected(cursor));
    	        	}
    	        	else
    	        	{
    	        		cbSelected.setVisibility(View.GONE);
    	        	}

                    // Marks the checkbox as handled so the final branch keeps bReturn true and the
                    // adapter does not write the ID as checkbox text.
                    bGotCheckbox = true;
        		} // if(view.getId() == R.id.checkBoxSelected) 

    	        if(columnIndex == COL_CATEGORIES)
    	        {
    	        	CategoryLineView clView = (CategoryLineView)view;
    	        	                	                	
            		String sCategories = cursor.getString(columnIndex);
            		// Each category adds one color to the strip. When there are none, the color
            		// for an empty category name is added, so the strip is never left blank.
            		String[] sArrayCategories =  Categories.categoriesToArray(sCategories);
                    clView.clearColors();
                    if(sArrayCategories != null && sArrayCategories.length > 0)
                    {
            			for(String sCategory: sArrayCategories)
            			{        		
            				int iColor = getCategoryColor(sCategory);
            				
            				clView.addColor(iColor);
            			} // for(String sCategory: sArrayCategories)        			
                    }
                    else
                    {
        				int iColor = getCategoryColor("");        				
        				clView.addColor(iColor);                    	
                    }
                    
                    // The clickable overlay is a sibling in the same row; setting its tag on every
                    // bind keeps the position correct when row views are reused.
                    View viewClickable = ((View)view.getParent()).findViewById(R.id.ViewCategoryClickable);
                    viewClickable.setOnClickListener(m_cCategoryViewClick);
                    viewClickable.setTag(cursor.getPosition());
                    
                    bReturn = true;
    	        } // if(columnIndex == COL_CATEGORIES)
    	        else if(bGotCheckbox == false) 
    	        {
    	        	// Name and info fall through to the adapter's default text binding.
    	        	bReturn = false;
    	        }
        	} // if(cursor.getColumnCount() == 2)
            
            return bReturn;
        } // public boolean setViewValue(View view, Cursor cursor, int columnIndex)
    } // protected class TemplateViewBinder implements SimpleCursorTreeAdapter.ViewBinder
	
    /**
     * Builds children lazily per group and styles new row views for the current theme and fonts.
     */
    protected class TemplateTreeAdapter extends SimpleCursorTreeAdapter
	{

		public TemplateTreeAdapter(Context context, Cursor cursor, int groupLayout, int lastGroupLayout, String[] groupFrom, int[] groupTo, 
				int childLayout, int lastChildLayout, String[] childrenFrom, int[] childrenTo) 
		{
			super(context, cursor, groupLayout, lastGroupLayout, groupFrom, groupTo, childLayout, lastChildLayout, childrenFrom, childrenTo);
		} // TemplateTreeAdapter()
		
        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) 
        {
            // Given the group, we return a cursor for all the children within that group
			int iRecordType = groupCursor.getInt(COL_GROUP_RECORD_TYPE);

            return buildCursor(iRecordType);		
        } // protected Cursor getChildrenCursor(Cursor groupCursor) 
		
        @Override
        public View newChildView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) 
        {
            View viewRow = super.newChildView(context, cursor, isExpanded, parent);

            // Getting the Color from Color.xml.
            int iColor = 0;
            
            // The second-line color follows the white or dark theme and is applied after the font
            // update, so the font update cannot replace it.
            if(m_iThemeID == R.style.CLTheme_White) 
        	{
        		iColor = getResources().getColor(R.color.list_second_line_themewhite);
        	} // if(m_iThemeID == R.style.CLTheme_White)            	
            else            	
            {
        		iColor = getResources().getColor(R.color.list_second_line_themeblack);
            } // else            	

            ((TextView)viewRow.findViewById(R.id.textViewName)).setTextAppearance(TemplateListActivity.this.getContext(), getStyle());
            ((TextView)viewRow.findViewById(R.id.textViewInfo)).setTextAppearance(TemplateListActivity.this.getContext(), getStyleSmall());
            updateAllFonts((ViewGroup)viewRow);
            ((TextView)viewRow.findViewById(R.id.textViewInfo)).setTextColor(iColor);

            // Size the category view to the height of the text lines
            View linearLayoutLines = viewRow.findViewById(R.id.LinearLayoutLines);
    		// Measuring the text block with UNSPECIFIED specs gives its natural height. The
    		// category strip and its click area are resized to match, and a height of 0 leaves
    		// them unchanged.
    		int iHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    		int iWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0 , View.MeasureSpec.UNSPECIFIED);
    		linearLayoutLines.measure(iWidthMeasureSpec, iHeightMeasureSpec);
    		int iParentHeight = linearLayoutLines.getMeasuredHeight();    	
			if(iParentHeight > 0)
            {
            	View clListItemCategoryView = viewRow.findViewById(R.id.CategoryLineViewCategory);
            	clListItemCategoryView.getLayoutParams().height = iParentHeight;
            	viewRow.findViewById(R.id.ViewCategoryClickable).getLayoutParams().height = iParentHeight;
            } // if(iParentHeight > 0)
            
            return viewRow;
        } // public View newChildView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) 
        
        @Override
        public View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) 
        {
            View viewRow = super.newGroupView(context, cursor, isExpanded, parent);
            
            // Custom header styling applies only on the newer interface. The text is black on a
            // light background and white on a dark one, so it stays readable.
            if(App.useInterfaceV4OrHigher(TemplateListActivity.this.getContext()) == true)            
            {
            	viewRow.findViewById(R.id.LinearLayoutHeaderMain).setBackgroundColor(App.Colors.ColorGroupByBackground);
            
            	// Set the font color depending on the lightness desired
            	if(ColorSettings.isColorLight(App.Colors.ColorGroupByBackground) == true)
            	{
            		((TextView)viewRow.findViewById(R.id.textViewHeader)).setTextColor(Color.BLACK);
            	}
            	else
            	{
            		((TextView)viewRow.findViewById(R.id.textViewHeader)).setTextColor(Color.WHITE);
            	} // if(ColorSettings.isColorLight(App.Colors.ColorGroupByBackground) == true) 

                ((TextView)viewRow.findViewById(R.id.textViewHeader)).setTextAppearance(TemplateListActivity.this.getContext(), getStyle());
            } // if(App.useInterfaceV4OrHigher() == true)
            
            return viewRow;
        } // newGroupView()
	} // protected class TemplateTreeAdapter extends SimpleCursorTreeAdapter	
}
