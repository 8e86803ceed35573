/*
 * Shows one expense record read-only and lets the user swipe to neighbouring records, edit,
 * delete, copy it or make desktop shortcuts. initializeView binds the views and handlers once.
 * loadRecord then fills them from the database cursor, and it runs again on resume, after an edit
 * returns and after the privacy password is verified. setupNextPreviousCursor builds the id cursor
 * that swipes walk, either from the search intent or from the list screen's last query and
 * position. m_cLocation is shared state: loadRecord writes it and the map, thumbnail and copy
 * handlers read it.
 */
package com.zaldanix.clusbsync;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Expenses;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Relies on inherited state such as m_lRecordID, m_uri, m_cCursorListIds, m_iIdPosition and
 * m_bLaunchedFromSearch, which the methods below read and write.
 */
public class ExpenseViewActivity extends BaseViewActivity 
{
	private static final String TAG = "ExpenseViewActivity";
	
	private TextView 	   m_textType 			  = null;
	private TextView 	   m_textAmount 		  = null;
	private TextView 	   m_textVendor 		  = null;
	private TextView 	   m_textPayment 		  = null;
	private TextView 	   m_textDate 			  = null;
	private TextView 	   m_textPrivate		  = null;
	private TextView 	   m_textLocation 		  = null;
	private TextView 	   m_textLocationLines 	  = null;
	private TextView 	   m_textLocationLines2   = null;
	private TextView 	   m_textNote 			  = null;
	
	/**
	 * Currency id to symbol and digit count, loaded once in initializeView; loadRecord looks up
	 * the id from cursor column 11 and falls back to the raw amount when the id has no entry.
	 */
	protected HashMap<Long, ClSqlDatabase.ExpenseCurrencyInfo> m_hashCurrencyInfo = null;
	
	// Used to pass around the location info
	protected LocationPickerDialog.LocationInfo m_cLocation   = new LocationPickerDialog.LocationInfo();
		
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	// Assigned before super.onCreate so the value is already in place while the base class
    	// creates the activity.
    	super.m_cThemeClass = ExpensesListActivity.class;
        super.onCreate(savedInstanceState);
        
        m_iContextMenuID = R.menu.expense_view_context;
        // Android requires window features to be requested before content is set, and
        // initializeView below calls setContentView, so this order matters.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        initializeView();
    }
    
	/**  Loads the view and saves references to the views we want to write the fields data back to. */
	protected void initializeView() 
	{
		super.initializeView();
		
		Intent intent = null;
		
		// In a tablet sub-screen neither the intent nor the layout is taken here, so the record id
		// has to arrive later through loadRecord(long).
		if(isTabletSubScreen() == false)
			intent = getIntent();

		if(isTabletSubScreen() == false)
		{
			setContentView(R.layout.expense_view);
			TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 21);
		}

		m_hashCurrencyInfo = App.DB.getExpenseCurrencyInfoMap();
		
        m_textType 		      = (TextView)findViewById(R.id.TextViewType);
        m_textAmount 		  = (TextView)findViewById(R.id.TextViewAmount);
        m_textVendor 		  = (TextView)findViewById(R.id.TextViewVendor);
        m_textPayment 		  = (TextView)findViewById(R.id.TextViewPayment);
        m_textDate 			  = (TextView)findViewById(R.id.TextViewDate);
        m_textPrivate		  = (TextView)findViewById(R.id.TextViewPrivate);
        m_textLocation 		  = (TextView)findViewById(R.id.TextViewLocation);
        m_textLocationLines   = (TextView)findViewById(R.id.TextViewLocationLines);
        m_textLocationLines2  = (TextView)findViewById(R.id.TextViewLocationLines2);
        m_textNote 			  = (TextView)findViewById(R.id.TextViewNote);
        
        // Reads the link-detection preference, defaulting to 7 when it has never been saved;
        // loadRecord applies the same setting again after it sets the note text.
        noteLinksToLinkify(m_textNote, (int)App.getPrefLong("noteLinks", 7L));
	    
	    initializeLinking(R.id.LinearLayoutLinkingList, 0, true);
	    initializeCategories(R.id.LinearLayoutCategoryList, 0, true);
	    
		// Only VIEW and MAIN intents carry a record URI; its last path segment is parsed as the
		// id, so a URI ending in /42 loads record 42.
		if(intent != null && (intent.getAction().equalsIgnoreCase(Intent.ACTION_VIEW) || intent.getAction().equalsIgnoreCase(Intent.ACTION_MAIN)))
		{			
			m_uri = intent.getData();
	        m_lRecordID = Long.parseLong(m_uri.getLastPathSegment());
		}
				
		// Horizontal swipes become previous/next record moves, which walk the cursor built by
		// setupNextPreviousCursor.
		m_gestureDetector = new GestureDetector(getContext(), new GenericGestureListener(getContext(), new GenericGestureListener.GestureListener() { public void onPrevious() { onPreviousRecord(); } public void onNext() { onNextRecord(); } }));
		
        View.OnClickListener onClickLocation = new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
        		// The map label is the stored location name when there is one, otherwise the
        		// address text built from the separate fields.
        		App.launchMap(getContext(), (m_cLocation.Name != null && m_cLocation.Name.length() > 0) ? m_cLocation.Name : m_cLocation.getLocationText(true), m_cLocation.Latitude, m_cLocation.Longitude);
            }        	
        };
        View.OnClickListener onClickLocationLines = new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	onClickLocationLines();
            }        	
        };
        View.OnLongClickListener onLongClickLocation = new View.OnLongClickListener() 
        {
            public boolean onLongClick(View v) 
            {
            	return onLongClickLocation();            
            }        	
        };
        // The location row and its icon share the same handlers: a tap opens the map and a long
        // press copies the location; a tap on the address lines also copies.
        findViewById(R.id.LinearLayoutLocation).setOnClickListener(onClickLocation);
        findViewById(R.id.ImageViewLocation).setOnClickListener(onClickLocation);
        findViewById(R.id.LinearLayoutLocation).setOnLongClickListener(onLongClickLocation);
        findViewById(R.id.ImageViewLocation).setOnLongClickListener(onLongClickLocation);
        findViewById(R.id.linearLayoutLocationLines).setOnClickListener(onClickLocationLines);
        findViewById(R.id.LinearLayoutNote).setOnLongClickListener(new View.OnLongClickListener() { public boolean onLongClick(View v) { return onLongClickNotes(); } });
        // The full image opens only when MapFileOther names a file that exists in the location
        // pictures folder; otherwise the tap does nothing.
        findViewById(R.id.imageViewLocationThumbnail).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { if(m_cLocation.MapFileOther != null && m_cLocation.MapFileOther.length() > 0 && Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + m_cLocation.MapFileOther)) showImageDialog(App.getStorageLocationLocationPictures(getContext()) + m_cLocation.MapFileOther); } });
        
        initContextMenu();
        
        // Marks the location row as the context view after initContextMenu has run; the location,
        // linking and attachment sections then get context menus.
        m_iContextViewID = R.id.LinearLayoutLocation;
        registerForContextMenu(findViewById(R.id.LinearLayoutLocation));
        registerForContextMenu(findViewById(R.id.LinearLayoutLinking));
        registerForContextMenu(findViewById(R.id.LinearLayoutAttachments));
        
        // On API levels below 11 the note also gets a context menu, while text selection is
        // requested for every level on the next step.
        if(App.GetSdkVersion() < 11)
        	registerForContextMenu(findViewById(R.id.TextViewNote));
        
        setTextViewSelectable((TextView)findViewById(R.id.TextViewNote), true);
        
        getScrollView().smoothScrollTo(0, 0);
        
        m_iDisplaySizeID = DejaLink.loadDisplaySize(this);
        
	    // The title bar id is passed as the only exclusion, so the appearance change skips that
	    // bar and covers the rest of the main parent.
	    LinearLayout layout = (LinearLayout)findViewById(R.id.LinearLayoutMainParent);
	    int[] cExcludeIds = new int[1];
	    cExcludeIds[0] = R.id.LinearLayoutTitle;
	    changeAppearance(layout, cExcludeIds);
	    updateAllFonts((LinearLayout)findViewById(R.id.LinearLayoutMain));
	    updateCardTheme((LinearLayout)findViewById(R.id.LinearLayoutMain), m_iThemeID);
	    ((AttachmentListControl)findViewById(R.id.attachmentListControl)).setThemeID(m_iThemeID);
	    updateNoteFontSize(m_textNote);
	}
	
	/**
	 * Stores the id before delegating, because the no-argument loadRecord reads m_lRecordID rather
	 * than taking a parameter.
	 */
	public boolean loadRecord(long lRecordID)
	{
		m_lRecordID = lRecordID;
		return loadRecord();
	}
	
	/** Load the record from the database and update the view with the records info. */
	protected boolean loadRecord()
	{
		ClxSimpleDateFormat dateFormat = ClxSimpleDateFormat.getDateFormat(getContext());
		ClxSimpleDateFormat timeFormat = ClxSimpleDateFormat.getTimeFormat(getContext());
		Cursor cursor 					                    = null;
		boolean bFoundRecord 			 	                = false;
		Date dateTemp						                = null;
		boolean bPrivate					                = false;
		String sCategories                                  = null;
		
		try
		{
			// An id of zero or less, or no database, skips the query, so bFoundRecord stays false
			// and every row is hidden below.
			if(m_lRecordID > 0 && App.DB != null)
			{
			    cursor = App.DB.getExpense(m_lRecordID);
			    if(cursor == null)
			    	bFoundRecord = false;
			    else
			    {
			    	if(cursor.moveToFirst() == true)
			    		bFoundRecord = true;
			    	
			    	// Check if the record is private and if so make sure the password is validated
			    	if(cursor.getLong(5) == 1 && DejaLink.isPrivacyPasswordValid(true) == false)
			    	{
			    		bFoundRecord = false;
			    		bPrivate = true;
			    	}
			    }
			    
			    if(bFoundRecord == true)
			    {
			    	int iType = (int)cursor.getInt(9);
			    	m_textType.setText(App.DB.getExpenseTypeName(iType));
			    	
			    	long lCurrencyId = (long)cursor.getLong(11);
			    	long lAmount     = (long)cursor.getLong(6);
			    	
			    	// For a currency id with no map entry, an amount of 1234 is shown plainly as
			    	// "1234" without symbol or decimal formatting.
			    	ClSqlDatabase.ExpenseCurrencyInfo info = m_hashCurrencyInfo.get(lCurrencyId);
			    	
			    	if(info != null)
			    		m_textAmount.setText(Expenses.getFormattedCurrency(info.Symbol, info.Digits, lAmount));

			    	else
			    		m_textAmount.setText(Long.toString(lAmount));
			    	
			    	int iPayment = (int)cursor.getInt(10);
			    	m_textPayment.setText(Expenses.getMethodName(iPayment));

			    	// A stored date of 0 means no date and shows blank; any other value shows the
			    	// date and time joined by one space.
			    	long lDate           = cursor.getLong(8);
			    	dateTemp             = new Date(lDate);
			    	if(lDate != 0)
			    		m_textDate.setText(dateFormat.format(dateTemp) + " " + timeFormat.format(dateTemp));
			    	else
			    		m_textDate.setText("");
			    	
			    	// Cleared so that a previous record's categories cannot keep the category row
			    	// visible; the visibility check further down reads this field after
			    	// addCategories has run.
			    	m_sCategories = null;
			    	sCategories = cursor.getString(2);
			    	// When column 2 is null or empty, column 1 supplies the category text.
			    	if(sCategories == null || sCategories.length() == 0)
			    		sCategories = cursor.getString(1);  // Set categories if missing from field value
			    	addCategories(sCategories);
			    			    	
			    	if(App.useInterfaceV4OrHigher(getContext()))
			    	{
			    		fillCategoryLineView((CategoryLineView)findViewById(R.id.categoryLineViewTitle), sCategories);
			    		findViewById(R.id.categoryLineViewTitle).setVisibility(View.VISIBLE);
			    	}
			    	
			    	// Card themes show the field label, other themes show "Yes"; non-private
			    	// records show an empty string.
			    	if(cursor.getLong(5) == 1)
			    	{
			    		if(useCardTheme() == true)
			    			m_textPrivate.setText(getContext().getString(R.string.field_private));
			    		else
			    			m_textPrivate.setText(getContext().getString(R.string.Yes));
			    	}
			    	else
			    		m_textPrivate.setText("");
			    	
			    	m_textVendor.setText(cursor.getString(13));
			    	m_textNote.setText(cursor.getString(7));
			    	noteLinksToLinkify(m_textNote, (int)App.getPrefLong("noteLinks", 7L));
			    	addLinks(cursor.getString(14), cursor.getString(15), "");
			    	
			    	// Latitude comes from column 19 and longitude from column 18.
			    	m_cLocation.Latitude			= cursor.getDouble(19); 
			    	m_cLocation.Longitude			= cursor.getDouble(18);
			    	m_cLocation.Name				= cursor.getString(12);
			    	m_cLocation.Company				= cursor.getString(21);
			    	m_cLocation.Street				= cursor.getString(22);
			    	m_cLocation.City				= cursor.getString(23);
			    	m_cLocation.State				= cursor.getString(24);
			    	m_cLocation.Zip					= cursor.getString(25);
			    	m_cLocation.Country				= cursor.getString(26);
			    	m_cLocation.MapType             = cursor.getInt(27);
			    	m_cLocation.MapFile             = cursor.getString(28);
			    	m_cLocation.MapFileOther        = cursor.getString(29);
			    	setLocation(m_cLocation.Name);
			    	
			    	// With no name but both coordinates non-zero, the latitude/longitude string
			    	// replaces the blank location; a point with exactly zero latitude or longitude
			    	// shows no coordinates.
			    	if((m_cLocation.Name == null || m_cLocation.Name.length() == 0)&& m_cLocation.Latitude != 0.0 && m_cLocation.Longitude != 0.0)
			    		setLocation(m_cLocation.getLatLongString());

			    	// The thumbnail stays hidden unless its file exists and decodes into the view;
			    	// the map image is only set, never hidden, by this code.
			    	int iVisibility = View.GONE;
			    	String sFile = cursor.getString(28);
			    	ImageView imageMap = (ImageView)findViewById(R.id.ImageViewLocationMap);	    	
			    	if(Utility.isNullOrEmpty(sFile) == false && imageMap != null && Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + sFile))
			    		imageMap.setImageBitmap(BitmapFactory.decodeFile(App.getStorageLocationLocationPictures(getContext()) + sFile));			    	
			    	
			    	sFile = cursor.getString(29);
			    	ImageView imageThumbnail = (ImageView)findViewById(R.id.imageViewLocationThumbnail);	    	
			    	if(Utility.isNullOrEmpty(sFile) == false && imageThumbnail != null && Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + sFile))
			    	{
			    		imageThumbnail.setImageBitmap(BitmapFactory.decodeFile(App.getStorageLocationLocationPictures(getContext()) + sFile));
			    		iVisibility = View.VISIBLE;
			    	}
			    	imageThumbnail.setVisibility(iVisibility);
			    	
			    	// Cleared before adding so that reloading the same view does not list
			    	// attachments twice; the whole section is hidden when the list is empty.
			    	AttachmentListControl list = (AttachmentListControl)findViewById(R.id.attachmentListControl);
			    	list.clearAttachments();
			    	list.addAttachments(App.DB.getAttachmentInfos(6, m_lRecordID));
			    	if(list.getAttachments().size() == 0)
			    		findViewById(R.id.LinearLayoutAttachments).setVisibility(View.GONE);
			    	else
			    		findViewById(R.id.LinearLayoutAttachments).setVisibility(View.VISIBLE);
			    	
			    	BaseActivity.updateAllFonts(list);
			    	
			    }		    
			} 
		} 
		catch (Exception e) 
		{ 
			// Any failure while filling the view is logged and treated as record not found, so the
			// rows below are hidden.
			Log.e(TAG, "loadRecord()", e); 
			bFoundRecord = false;
		}		
		
		// Closed outside the try so the cursor is released on both the normal and the exception
		// path.
		if (cursor != null)
			cursor.close();

        // The third argument is true only when no record was loaded, and each call pairs a text
        // view with the row that holds it.
        setVisibility(m_textType, R.id.LinearLayoutType, !bFoundRecord);
        setVisibility(m_textAmount, R.id.LinearLayoutAmount, !bFoundRecord);
        setVisibility(m_textVendor, R.id.LinearLayoutVendor, !bFoundRecord);
        setVisibility(m_textPayment, R.id.LinearLayoutPayment, !bFoundRecord);
        setVisibility(m_textDate, R.id.LinearLayoutDate, !bFoundRecord);
        setVisibility(m_textLocation, R.id.LinearLayoutLocation, !bFoundRecord);
        setVisibility(m_textLocationLines, R.id.TextViewLocationLines, !bFoundRecord);
        setVisibility(m_textLocationLines2, R.id.TextViewLocationLines2, !bFoundRecord);
        setVisibility(m_textPrivate, R.id.LinearLayoutPrivate, !bFoundRecord);
        setVisibility(m_textNote, R.id.LinearLayoutNote, !bFoundRecord);
		
		// The linking and category sections need both content and a loaded record; otherwise they
		// are hidden.
		String sLinkIds = getLinkIds();
    	if(sLinkIds != null && sLinkIds.length() != 0 && bFoundRecord == true)
    		findViewById(R.id.LinearLayoutLinking).setVisibility(View.VISIBLE);
    	else
    		findViewById(R.id.LinearLayoutLinking).setVisibility(View.GONE);
    	
    	if(m_sCategories != null && m_sCategories.length() != 0 && bFoundRecord == true)
    		findViewById(R.id.LinearLayoutCategory).setVisibility(View.VISIBLE);
    	else
    		findViewById(R.id.LinearLayoutCategory).setVisibility(View.GONE);
		
		// Search text from the launching intent is highlighted in the note and the three location
		// fields.
		if(m_bLaunchedFromSearch == true)
		{
			highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textNote);
			highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textLocation);
			highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textLocationLines);
			highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textLocationLines2);
		}
		
		// Unlock mode 0 picks one dialog id, and any other value, including the missing default of
		// -1, picks the other. Returning true keeps the caller from treating the record as absent
		// while the dialog is up; onPasswordVerified then reloads.
		if(bPrivate == true)
		{
	    	long lMode = App.getPrefLong(getContext(), "privacyUnlockMode", -1);
	    	m_bShowPrivateDialog = true;
	    	if(lMode == 0)
	    		showDialog(5889002);
	    	else
	    		showDialog(5889014);
	    	bFoundRecord = true;
		}
		
		if(bFoundRecord == false)
		    findViewById(R.id.LinearLayoutAttachments).setVisibility(View.GONE);
		
		Log.d(TAG, "loadRecord() " + m_textVendor.getText());
		
        return bFoundRecord;
	}
	
	/** Handles the result returned from the edit activity. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// Request code 1 is the edit started by onEdit; a result of -10 closes this view, and any
    	// other result reloads so the edits show.
    	switch(requestCode) 
    	{
    		case 1:
	    		if(resultCode == -10)
					finish();
	    		else
	    			loadRecord();
    		break;
    	}
    }
    
    @Override
    protected void onResume() 
    {
    	// The navigation cursor is prepared before the reload, so returning from another activity
    	// shows current data.
    	super.onResume();
    	setupNextPreviousCursor();
    	loadRecord();
    }
    
    protected void onEdit()
    {
    	super.onEdit();
        Intent intent = new Intent(getContext(), ExpenseActivity.class);
        intent.setData(ContentUris.withAppendedId(Expenses.CONTENT_URI, m_lRecordID));
        intent.setAction(Intent.ACTION_EDIT);
        // Request code 1 ties this edit to the branch in onActivityResult.
        startActivityForResult(intent, 1); 
    }
    
    /** Called when the delete action is pressed. */
    protected void onDelete()
    {
    	super.onDelete();
    	// Runs only after the user confirms the delete; the callback reports the deletion and
    	// closes this view, ignoring iResult.
    	App.deleteExpenseConfirm(getContext(), m_lRecordID, new DejaLink.GenericCallback() { public void onComplete(int iResult) { onUserDeletedRecord(6, m_lRecordID); finish(); }});
    }
    
    /** Called after the users has correctly entered the privacy password, and so we should allow display
     *  of the record. */
    protected void onPasswordVerified()
    {
    	super.onPasswordVerified();
    	
		loadRecord();
    }
    
    /** Called after the privacy password was entered incorrectly, so the record is not displayed. */
    protected void onPasswordFailed(String sMessage)
    {
    	// A failed or cancelled password closes the view, so the private record is never filled
    	// in.
    	super.onPasswordFailed(sMessage);
    	
    	finish();
    }
    
    protected void onPasswordCanceled()
    {
    	super.onPasswordCanceled();
    	finish();
    }
    
    /** Used to get the list of record ids that will allow the next previous to function. This is
     *  called from the onResume() (so it can be after returning from the expense edit activity) and
     *  so only needs to build the list. */
    protected boolean setupNextPreviousCursor()
    {
    	// Builds the id list only when the base class returned none and none is cached. The search
    	// path walks the results to find the current id; with ids 7, 12 and 42 and current record
    	// 42, m_iIdPosition ends at 2. The list path reuses the list screen's last query and its
    	// stored cursor position.
    	boolean bGotCursor = super.setupNextPreviousCursor();
    	ArrayList<Long> aIds = new ArrayList<Long>();
    	String[] sFields;
    	String sSelection;
    	String[] sSelectionArgs;
    	String sSortOrder;

    	ClSqlDatabase.QueryInfo queryInfo;
    	
    	if(bGotCursor == false && m_cCursorListIds == null)
    	{
    		if(m_bLaunchedFromSearch == true)
    		{
    			int iSearchType = App.DB.getSearchSelection();
    			String sSearchText = getIntent().getStringExtra("extraSearchText");
    			String sFieldSet[] = {"_id", "private"};
    			String[] categoryFilterIds = getIntent().getStringArrayExtra("extraCategoryFilters");
    			queryInfo = App.DB.getExpenseSearchQuery(sFieldSet, sSearchText, iSearchType, getLanguage(), categoryFilterIds);
    			sFields = queryInfo.m_sFields;
    			sSelection = queryInfo.m_sSelection;
    			sSelectionArgs = queryInfo.m_sSelectionArgs;
    			sSortOrder  = queryInfo.m_sSortOrder;
    			m_cCursorListIds = App.DB.getExpenses(sFields, sSelection, sSelectionArgs, sSortOrder);
    			if(m_cCursorListIds != null)
    			{
    				m_iIdPosition = 0;
    				boolean bFound = m_cCursorListIds.moveToFirst();
    				// Stops by setting bFound to false on a match; if the id is absent, the
    				// position ends equal to the row count with the cursor past the last row.
    				while (bFound == true)
    				{
    					if(m_cCursorListIds.getLong(0) == m_lRecordID)
    						bFound = false;
    					else
    					{
    						m_iIdPosition++;
    						bFound = m_cCursorListIds.moveToNext();
    					}
    				}
    				bGotCursor = true;
    			}
    		}
    		else
    		{
				// Requires a saved query, a non-negative list position and an open database;
				// otherwise no cursor is built and false is returned.
				if(ExpensesListActivity.m_cLastQueryInfo != null && ExpensesListActivity.m_iCursorPosition >= 0 && App.DB != null)
    			{
					m_cCursorListIds = App.DB.getExpenses(new String[] {"_id", "private"},
	    						ExpensesListActivity.m_cLastQueryInfo.m_sSelection,
	    						ExpensesListActivity.m_cLastQueryInfo.m_sSelectionArgs,
	    						ExpensesListActivity.m_cLastQueryInfo.m_sSortOrder,
	    						ExpensesListActivity.m_cLastQueryInfo.m_bJoinCategory,
	    						ExpensesListActivity.m_cLastQueryInfo.m_bJoinContacts);
	    			if(m_cCursorListIds != null)
	    			{
	    				m_iIdPosition = ExpensesListActivity.m_iCursorPosition;
	    				m_cCursorListIds.moveToPosition(m_iIdPosition);
	    				bGotCursor = true;
	    			}
    			}
    		}
    	}
    	
    	return(bGotCursor);
    }
    
    /**  Adds an application shortcut to the desktop. */
    protected void onCreateShortcut(int iType)
    {
    	String sClassName = null;
    	long lRecordID = 0;
       	Bundle cBundle = new Bundle();
    	String sAction = null;
 	
    	switch(iType)
    	{
    		case 1: sClassName = ExpenseViewActivity.class.getName(); lRecordID = m_lRecordID; sAction = Intent.ACTION_VIEW; break;
    		case 2: sClassName = ExpenseActivity.class.getName(); lRecordID = 0; sAction = Intent.ACTION_INSERT; break;
    		case 3: sClassName = ExpenseActivity.class.getName(); lRecordID = m_lRecordID; sAction = Intent.ACTION_EDIT; break;
    	}
    	
    	String sTitle = m_textVendor.getText().toString();
    	if(sTitle == null || sTitle.length() == 0)
    		sTitle = getString(R.string.unknown);
    	
       	if(iType == 2)
    		sTitle = getString(R.string.add_expense);
    	
    	Uri uri = Expenses.CONTENT_URI;
    	if(lRecordID > 0)
    		uri = Uri.withAppendedPath(Expenses.CONTENT_URI, Long.toString(lRecordID));

    	Shortcuts.addDesktopShortcut(getContext(), sClassName, sTitle, R.drawable.main_expense, cBundle, uri, sAction);
    }
    
    protected void onCopy()
    {
    	// Nothing is copied when the database returns null or empty text.
    	String sText = App.DB.expenseToString(m_lRecordID);
    	if(sText != null && sText.length() > 0)
    		App.copyToClipboard(getContext(), sText);
    }
    
    protected Class getEditViewClass()
    {
    	return ExpenseActivity.class;
    }

    protected Uri getUriForViewEditIntent(long lRecordID)
    { 
    	return Uri.withAppendedPath(Expenses.CONTENT_URI, Long.toString(lRecordID)); 
    }

    /** Used to set the location in the display which includes splitting the location into the name and address. */
    protected void setLocation(String sName)
    {
    	int iFirst = -1;
    	int iSecond = -1;
    	
    	if(sName != null)
    	{
	    	iFirst = sName.indexOf("\n");
	    	// The second newline is searched only when the first is past index 0, so a name that
	    	// starts with a newline leaves an empty title and puts all the remaining lines on the
	    	// first address line.
	    	if(iFirst > 0) 
	    		iSecond = sName.indexOf("\n", iFirst + 1);
	    	
	    	if(iFirst >= 0)
	    	{
	        	m_textLocation.setText(sName.substring(0, iFirst).trim());
	        	if(App.useInterfaceV4OrHigher(getContext()) == true && iSecond >= 0)
	        	{
	        		m_textLocationLines.setText(sName.substring(iFirst, iSecond).trim());
	        		m_textLocationLines2.setText(sName.substring(iSecond).trim());
	        	}
	        	else
	        	{
	        		m_textLocationLines.setText(sName.substring(iFirst).trim());
	        		m_textLocationLines2.setText("");
	        	}
	    	}
	    	else
	    	{
	    		m_textLocation.setText(sName);
	    		m_textLocationLines.setText("");
	        	m_textLocationLines2.setText("");
	    	}
    	}
    	else
    	{
    		m_textLocation.setText(sName);
    		m_textLocationLines.setText("");
        	m_textLocationLines2.setText("");
    	}

    }
    
    protected ArrayList<String> getTTSForRecord()
	{
    	// Returns null instead of querying when no database is open.
    	if(App.DB == null)
    		return null;
    	
		return App.DB.getTTSForExpense(m_lRecordID);
	}

    protected String getNote()
    {
    	// Returns the note as displayed, which is the text loadRecord last set.
    	return(m_textNote.getText().toString());
    }
    
    private boolean onLongClickLocation()
    {
    	onCopyLocation();
    	// Returning true marks the long press as handled.
    	return true;
    }
    
    private void onClickLocationLines()
    {
    	onCopyLocation();
    }
    
    private void onCopyLocation()
    {
    	if(m_cLocation != null)
    	{
	    	// Copies the stored name when present, otherwise the address built from the separate
	    	// fields, then shows a toast to confirm.
	    	String sText = (m_cLocation.Name != null && m_cLocation.Name.length() > 0) ? m_cLocation.Name : m_cLocation.getLocationText(true);
	    	App.copyToClipboard(getContext(), sText);
	    	DejaLink.toastMessage(getContext(), getString(R.string.record_copied_to_clipboard));
    	}
    }
    
    private boolean onLongClickNotes()
    {
    	// onCopyNote is inherited; returning true marks the long press as handled.
    	onCopyNote();
    	return true;
    }
    
    protected int getMenuId()
    {
    	// The options menu for this screen; the location and other sections use the context menu
    	// resource set in onCreate.
    	return R.menu.expense_view;
    }
}
