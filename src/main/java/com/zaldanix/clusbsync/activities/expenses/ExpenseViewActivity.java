/*
 * Shows one expense record read-only and lets the user edit, delete, copy, share as a shortcut or
 * step to neighbouring records. onCreate calls initializeView, which binds the views, reads the
 * record id from the launching Intent and wires the click, long-click and swipe handlers.
 * loadRecord queries the expense for m_lRecordID, fills the fields, location, images and
 * attachments, then shows or hides each row depending on whether the load succeeded. For a private
 * record whose password is not currently valid, it shows a privacy prompt instead; success calls
 * loadRecord again, while failure or cancel finishes the activity. setupNextPreviousCursor builds
 * the cursor of record ids used for swipe navigation, from either the search query or the list
 * screen's last query.
 */
package com.zaldanix.clusbsync.activities.expenses;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.GenericGestureListener;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.Shortcuts;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.BaseViewActivity;
import com.zaldanix.clusbsync.controls.AttachmentListControl;
import com.zaldanix.clusbsync.controls.CategoryLineView;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Expenses;
import com.zaldanix.clusbsync.dialogs.LocationPickerDialog;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ExpenseViewActivity extends BaseViewActivity
{
	private static final String TAG = "ExpenseViewActivity";

////////////////////////////////////////////////////
// Private Members
    private TextView							    m_textType						    	= null;
    private TextView							    m_textAmount				    		= null;
    private TextView    							m_textVendor			    			= null;
    private TextView							    m_textPayment			    			= null;
    private TextView							    m_textDate			        			= null;
    private TextView							    m_textPrivate		    				= null;
    private TextView							    m_textLocation 							= null;
    private TextView							    m_textLocationLines 					= null;
    private TextView							    m_textLocationLines2 					= null;
    private TextView 							    m_textNote								= null;

    /**
     * Currency details keyed by currency id. Filled once in initializeView and looked up in
     * loadRecord with the id from cursor column 11.
     */
    protected HashMap<Long, ClSqlDatabase.ExpenseCurrencyInfo> m_hashCurrencyInfo = null;
	/**
	 * Single instance that each loadRecord overwrites field by field. The location click,
	 * long-click and thumbnail listeners read it when they fire, so they always act on the most
	 * recently loaded record.
	 */
	protected LocationPickerDialog.LocationInfo     m_cLocation							= new LocationPickerDialog.LocationInfo();
	
////////////////////////////////////////////////////
// Activity State Methods
    @Override
    protected void onCreate(Bundle icicle)
    {	m_cThemeClass 	      = ExpensesListActivity.class;
    	// m_cThemeClass is assigned just above, so it is already set while the base class's
    	// onCreate runs.
    	super.onCreate(icicle);

		m_iContextMenuID = R.menu.expense_view_context;
	    // requestWindowFeature must run before setContentView, which happens inside
	    // initializeView. Swapping these two calls would make Android throw.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    initializeView();
    }
    
	@Override
	protected void initializeView()
	{	super.initializeView();
		
		Intent cIntent = null;

		// On a tablet sub-screen the Intent is not read, so cIntent stays null and the URI parsing
		// below is skipped. The record id then has to come from loadRecord(long).
		if (isTabletSubScreen() == false)
		{	cIntent = getIntent();
		}

		// In sub-screen mode no layout is inflated here, so the findViewById calls below depend on
		// views that already exist in the hosting screen.
		if (isTabletSubScreen() == false)
		{	setContentView(R.layout.expense_view);
			TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 21);			
		}

		// Snapshot of the currency table. Currencies added later are not seen until initializeView
		// runs again, and loadRecord falls back to the raw amount for them.
		m_hashCurrencyInfo = App.DB.getExpenseCurrencyInfoMap();
	    
		// Reference our items that will need to be populated
		m_textType		 				= (TextView)findViewById(R.id.TextViewType);
		m_textAmount 					= (TextView)findViewById(R.id.TextViewAmount);
		m_textVendor     				= (TextView)findViewById(R.id.TextViewVendor);
		m_textPayment 					= (TextView)findViewById(R.id.TextViewPayment);
		m_textDate  					= (TextView)findViewById(R.id.TextViewDate);
	    m_textPrivate					= (TextView)findViewById(R.id.TextViewPrivate);
	    m_textLocation    				= (TextView)findViewById(R.id.TextViewLocation);
	    m_textLocationLines   			= (TextView)findViewById(R.id.TextViewLocationLines);
	    m_textLocationLines2  			= (TextView)findViewById(R.id.TextViewLocationLines2);
	    m_textNote 						= (TextView)findViewById(R.id.TextViewNote);

	    // The noteLinks preference defaults to 7 when unset. It is applied again after each note
	    // is loaded, because setText replaces the text.
	    noteLinksToLinkify(m_textNote, (int)App.getPrefLong("noteLinks", 7));
	    
	    // Hook up the linking
	    initializeLinking(R.id.LinearLayoutLinkingList, 0, true);
	    
	    initializeCategories(R.id.LinearLayoutCategoryList, 0, true);

		// See if we were passed a URI in the Intent        
        if (cIntent != null && (cIntent.getAction().equalsIgnoreCase(Intent.ACTION_VIEW) || cIntent.getAction().equalsIgnoreCase(Intent.ACTION_MAIN)))
        {	m_uri = cIntent.getData();				
    		// The record id is the last URI path segment, so a URI ending in /42 gives 42. A
    		// non-numeric segment makes parseLong throw, and nothing here catches it.
    		m_lRecordID = Long.parseLong(m_uri.getLastPathSegment());
        }             
        
        // Swipe gestures call the base class's previous and next record handlers, which rely on
        // the cursor built by setupNextPreviousCursor.
        m_gestureDetector = new GestureDetector(this.getContext(), new GenericGestureListener(this.getContext(), new GenericGestureListener.GestureListener()
        {
			@Override
			public void onPrevious() 
			{
				onPreviousRecord();
			}

			@Override
			public void onNext() 
			{
				onNextRecord();
			}
		}));
		
		// Opens a map using the location name when it is non-empty, otherwise the formatted
		// address text. Latitude and longitude are passed in both cases.
		View.OnClickListener viewLocationListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{	App.launchMap(getContext(), ((m_cLocation.Name == null) || (m_cLocation.Name.length() <= 0)) ? m_cLocation.getLocationText(true) : m_cLocation.Name, m_cLocation.Latitude, m_cLocation.Longitude);
			}
		};
		
		// A tap on the address lines copies the location, the same action as a long-press on the
		// location row.
		View.OnClickListener clickLocationLinesListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{	onClickLocationLines();
			}
		};
		
		// Shared by the location row and its icon. It returns true so that the long-press is
		// consumed and no further handling runs.
		View.OnLongClickListener longClickLocationListener = new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v) 
			{	return onLongClickLocation();
			}		
		};
			
		(findViewById(R.id.LinearLayoutLocation)).setOnClickListener(viewLocationListener);
		(findViewById(R.id.ImageViewLocation)).setOnClickListener(viewLocationListener);
		(findViewById(R.id.LinearLayoutLocation)).setOnLongClickListener(longClickLocationListener);
		(findViewById(R.id.ImageViewLocation)).setOnLongClickListener(longClickLocationListener);
				
		(findViewById(R.id.linearLayoutLocationLines)).setOnClickListener(clickLocationLinesListener);
		
		// A long-press on the note row copies the note text through onCopyNote in the base class.
		View.OnLongClickListener longClickListener = new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v) 
			{	return onLongClickNotes();				
			}		
		};
		
		(findViewById(R.id.LinearLayoutNote)).setOnLongClickListener(longClickListener);
				
		(findViewById(R.id.imageViewLocationThumbnail)).setOnClickListener(new View.OnClickListener()
		{
			// Opens the full image only when MapFileOther is non-empty and the file exists in the
			// location pictures folder; otherwise the tap does nothing.
			@Override
			public void onClick(View v) 
			{	if ((m_cLocation.MapFileOther != null) && (m_cLocation.MapFileOther.length() > 0) && (Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + m_cLocation.MapFileOther) == true))
				{	showImageDialog(App.getStorageLocationLocationPictures(getContext()) + m_cLocation.MapFileOther);
				}
			}
		});	

		initContextMenu();
		
		// The location row is the default context-menu view. Linking, attachments and, on SDK
		// versions below 11, the note also get context menus.
		m_iContextViewID = R.id.LinearLayoutLocation;
        registerForContextMenu(findViewById(R.id.LinearLayoutLocation));
        registerForContextMenu(findViewById(R.id.LinearLayoutLinking));
        registerForContextMenu(findViewById(R.id.LinearLayoutAttachments));
        if (App.GetSdkVersion() < 11) registerForContextMenu(findViewById(R.id.TextViewNote));
        
        setTextViewSelectable((TextView)findViewById(R.id.TextViewNote), true);
        
        // Resets the scroll to the top so a newly shown record does not open part-way down.
        getScrollView().smoothScrollTo(0, 0);
        
        // Get the font size setting from our application
		m_iDisplaySizeID = DejaLink.loadDisplaySize(this);
		changeAppearance((LinearLayout)findViewById(R.id.LinearLayoutMainParent), new int[] { R.id.LinearLayoutTitle });

		// Set the scaling for the fonts
		updateAllFonts((LinearLayout)findViewById(R.id.LinearLayoutMain));
		
		updateCardTheme((LinearLayout)findViewById(R.id.LinearLayoutMain), m_iThemeID);
		((AttachmentListControl)findViewById(R.id.attachmentListControl)).setThemeID(m_iThemeID);
		
		// Note font size is set separately from updateAllFonts above.
		updateNoteFontSize(m_textNote);
	}
	
    ///////////////////////////////////////////////////////////////////////
	// Method:		loadRecord
	// Purpose:		Load a particular record only 
	// Parameters:	lRecordID, the record to load
	@Override
	public boolean loadRecord(long lRecordID)
	{	m_lRecordID = lRecordID;
		
		// Lets a host screen switch records without an Intent by storing the id first, because
		// loadRecord() reads only m_lRecordID.
		return loadRecord();
	}

	@Override
	protected boolean loadRecord() 
	{	ClxSimpleDateFormat	cDateFormat		= null;
		ClxSimpleDateFormat	cTimeFormat		= null;

		// Get our date formats
    	cDateFormat = ClxSimpleDateFormat.getDateFormat(getContext());
    	cTimeFormat = ClxSimpleDateFormat.getTimeFormat(getContext());

    	// bLoaded ends up true only if a row was read and displayed, or if the privacy prompt is
    	// pending (set near the end).
    	boolean	bLoaded						= false;
		// True when the record is private (column 5 equals 1) and the privacy password is not
		// currently valid. Such a record is never drawn.
		boolean bPrivacyIsolation 			= false;
		Cursor	pCursor						= null;
		
		try
		{	if ((m_lRecordID > 0) && (App.DB != null))
			{	pCursor = App.DB.getExpense(m_lRecordID);
    			// A null cursor, an id of 0 or less, or a missing database all leave bLoaded
    			// false, so every row is hidden below.
    			if (pCursor != null)
    			{	bLoaded = pCursor.moveToFirst();

    				// The private flag is read before bLoaded is checked. On an empty cursor this
    				// read throws, and the catch turns that into bLoaded false.
    				if (pCursor.getLong(5) == 1 && DejaLink.isPrivacyPasswordValid(true) == false)
    				{	bPrivacyIsolation 	= true;
    				}

    				if (bLoaded == true && bPrivacyIsolation == false)
    				{	long lCurrencyId		= 0;
    					long lAmount			= 0;
    					
    					// Cursor column 9 holds the expense type id, which is turned into a
    					// display name by the database.
    					long lType				= pCursor.getInt(9);
    					m_textType.setText(App.DB.getExpenseTypeName((int)lType));
    					
    					lCurrencyId = pCursor.getLong(11);
    					lAmount		= pCursor.getLong(6);
    					
    					// Amounts are stored as longs. When the currency id is missing from the
    					// map, the raw number is shown; for example, 1234 displays as "1234".
    					ClSqlDatabase.ExpenseCurrencyInfo cCurrencyInfo = m_hashCurrencyInfo.get(lCurrencyId);
    					if (cCurrencyInfo != null)
    					{	String sCurrencyFormat			= "";
    						
    						sCurrencyFormat = Expenses.getFormattedCurrency(cCurrencyInfo.Symbol, cCurrencyInfo.Digits, lAmount);
    						m_textAmount.setText(sCurrencyFormat);
    					}
    					else
    					{	m_textAmount.setText(Long.toString(lAmount));					
    					}

    					// Column 10 is the payment method id, mapped to a name by
    					// Expenses.getMethodName.
    					long lPayment	= pCursor.getInt(10);
    					m_textPayment.setText(Expenses.getMethodName((int)lPayment));

    					// The date is in milliseconds since the epoch. A value of 0 means no date
    					// and clears the field instead of showing the epoch.
    					long lDate		= pCursor.getLong(8);
    					Date cDate		= new Date(lDate);
    					if (lDate != 0) 	m_textDate.setText(cDateFormat.format(cDate) + " " + cTimeFormat.format(cDate)); 		
    					else				m_textDate.setText("");
    					
    					// Use the second category column, falling back to the first one when it is empty
    					m_sCategories = null;
    					// m_sCategories was reset just above so that the category-row visibility
    					// check later in this method reflects this record only.
    					String sCategories = pCursor.getString(2);
    					if ((sCategories == null) || (sCategories.length() == 0)) sCategories = pCursor.getString(1);
    					addCategories(sCategories);
    					// The title category line is shown only for interface V4 or higher. It is
    					// never hidden here once shown.
    					if (App.useInterfaceV4OrHigher(getContext()) == true)
						{	fillCategoryLineView((CategoryLineView)findViewById(R.id.categoryLineViewTitle), sCategories);
    						findViewById(R.id.categoryLineViewTitle).setVisibility(View.VISIBLE);
						}
    					
						// Column 5 is read again here to set the private flag and build the
						// private label, together with the owner from column 31.
						m_bIsPrivate = (pCursor.getLong(5) == 1);
						m_textPrivate.setText(buildPrivateStringWithOwner(m_bIsPrivate, pCursor.getString(31)));

						m_textVendor.setText(pCursor.getString(13));        			                	
    					
        				String sNotes = pCursor.getString(7);
        				// Notes detected as HTML are rendered as spans; plain notes only have
        				// their tabs fixed.
        				if (useHTMLNotes(sNotes) == true)
        				{	m_textNote.setText(textToHTMLSpan(sNotes));
        				}
        				else
        				{	m_textNote.setText(fixNoteTabs(sNotes));
        				}
        				// Linkify runs again because setText above replaced the spans added
        				// earlier.
        				noteLinksToLinkify(m_textNote, (int)App.getPrefLong("noteLinks", 7));
        				
        				// Columns 14 and 15 supply the link data; the third argument is always
        				// empty here.
        				addLinks(pCursor.getString(14),
        						 pCursor.getString(15),
        						 "");
        				
	            		// Location
	            		m_cLocation.Latitude	= pCursor.getDouble(19);
	            		// Longitude comes from column 18 and latitude from column 19, the reverse
	            		// of their order above.
	            		m_cLocation.Longitude	= pCursor.getDouble(18);
	            		m_cLocation.Name		= pCursor.getString(12);
	            		m_cLocation.Company		= pCursor.getString(21);
	            		m_cLocation.Street		= pCursor.getString(22);
	            		m_cLocation.City		= pCursor.getString(23);
	            		m_cLocation.State		= pCursor.getString(24);
	            		m_cLocation.Zip			= pCursor.getString(25);
	            		m_cLocation.Country		= pCursor.getString(26);
	            		m_cLocation.MapType		= pCursor.getInt(27);
	            		m_cLocation.MapFile		= pCursor.getString(28);
	            		m_cLocation.MapFileOther= pCursor.getString(29);	
	            		// The name is shown first. If it is empty and both coordinates are
	            		// nonzero, the lat/long string replaces it; a latitude of 0 with a
	            		// longitude of 10 keeps the empty name.
	            		setLocation(m_cLocation.Name);
	            		if ((m_cLocation.Name == null || m_cLocation.Name.length() == 0) && m_cLocation.Latitude != 0 && m_cLocation.Longitude != 0)
						{	setLocation(m_cLocation.getLatLongString());
						}						

	            		// Get the map bitmap
	            		String sFileName =  pCursor.getString(28);
	            		ImageView pImage = (ImageView)findViewById(R.id.ImageViewLocationMap);
	            		// The map image is set only when the file exists. Otherwise the ImageView
	            		// keeps whatever it showed before.
	            		if (Utility.isNullOrEmpty(sFileName) == false && pImage != null)
	            		{	if (Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + sFileName) == true)
	            			{	Bitmap cMap = BitmapFactory.decodeFile(App.getStorageLocationLocationPictures(getContext()) + sFileName);
	            				pImage.setImageBitmap(cMap);
	            			}
	            		}
	            		
	            		// Get the other bitmap
	            		sFileName =  pCursor.getString(29);
	            		pImage = (ImageView)findViewById(R.id.imageViewLocationThumbnail);
	            		// Unlike the map, the thumbnail is hidden whenever its file name is empty
	            		// or the file is missing, so a stale image from a previous record never
	            		// shows.
	            		if (Utility.isNullOrEmpty(sFileName) == false && pImage != null)
	            		{	if (Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + sFileName) == true)
	            			{	Bitmap cMap = BitmapFactory.decodeFile(App.getStorageLocationLocationPictures(getContext()) + sFileName);
	            				pImage.setImageBitmap(cMap);
	            				pImage.setVisibility(View.VISIBLE);
	            			}
	            			else
	            			{	pImage.setVisibility(View.GONE);
	            			}
	            		}
	            		else
	            		{	pImage.setVisibility(View.GONE);
	            		}
	            		
	            		// Attachments
						AttachmentListControl pList = (AttachmentListControl)findViewById(R.id.attachmentListControl);
						pList.clearAttachments();
						// Code 6 is the same record-type value passed to onUserDeletedRecord when
						// this expense is deleted.
						pList.addAttachments(App.DB.getAttachmentInfos(6, m_lRecordID));
						if (pList.getAttachments().size() == 0)
						{	findViewById(R.id.LinearLayoutAttachments).setVisibility(View.GONE);
						}
						else
						{	findViewById(R.id.LinearLayoutAttachments).setVisibility(View.VISIBLE);
						}
						// Attachment rows are created after initializeView ran updateAllFonts, so
						// they are scaled here.
						BaseActivity.updateAllFonts(pList);
    				}
    				else
    				{	bLoaded = false;
    				}
    			}
    			else
    			{	bLoaded = false;
				}
			}
        }
        catch (Exception e)
        {	Log.e(TAG, "loadRecord()", e);
        	// Any exception while reading the cursor, including a bad column, is logged and
        	// treated as a failed load. The finally block still closes the cursor.
        	bLoaded = false;
        }
        finally
        {	if (pCursor != null) pCursor.close();
        }

        // The third argument is true when the load failed, and each field row is updated the same
        // way.
        setVisibility(m_textType,			R.id.LinearLayoutType, 			bLoaded == false);
        setVisibility(m_textAmount,			R.id.LinearLayoutAmount, 		bLoaded == false);
        setVisibility(m_textVendor,			R.id.LinearLayoutVendor, 		bLoaded == false);
        setVisibility(m_textPayment,		R.id.LinearLayoutPayment, 		bLoaded == false);
        setVisibility(m_textDate,			R.id.LinearLayoutDate, 			bLoaded == false);
        setVisibility(m_textLocation,		R.id.LinearLayoutLocation, 		bLoaded == false);
        setVisibility(m_textLocationLines,	R.id.TextViewLocationLines,		bLoaded == false);
        setVisibility(m_textLocationLines2,	R.id.TextViewLocationLines2,  	bLoaded == false);
        setVisibility(m_textPrivate,		R.id.LinearLayoutPrivate, 		bLoaded == false);
        setVisibility(m_textNote,			R.id.LinearLayoutNote, 			bLoaded == false);

        // The linking section is shown only when link ids exist and the record loaded.
        String sIds = getLinkIds();
        if (sIds != null && sIds.length() != 0 && bLoaded == true)
        {	findViewById(R.id.LinearLayoutLinking).setVisibility(View.VISIBLE);        	
        }
        else
        {	findViewById(R.id.LinearLayoutLinking).setVisibility(View.GONE);
        }
        if (m_sCategories != null && m_sCategories.length() != 0 && bLoaded == true)
		{	findViewById(R.id.LinearLayoutCategory).setVisibility(View.VISIBLE);	
		}
		else
		{	findViewById(R.id.LinearLayoutCategory).setVisibility(View.GONE);
		}

        
        // Search highlighting runs after the fields are filled, so it marks this record's text.
        if (m_bLaunchedFromSearch == true)
        {	highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textNote);
        	highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textLocation);
        	highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textLocationLines);
        	highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textLocationLines2);
        }

        // The unlockMode preference picks the prompt: 0 shows the password dialog, 1 shows the
        // unlock dialog and 2 uses biometrics. Any other value, including the default of -1, shows
        // nothing but still sets m_bShowPrivateDialog.
        if (bPrivacyIsolation == true)
        {	long lUnlockMode = App.getPrefLong(getContext(), "privacyUnlockMode", -1);
    		m_bShowPrivateDialog = true;

    		if (lUnlockMode == 0)
    		{	showDialog(DIALOG_PASSWORD_VERIFY);
    		}
    		else if (lUnlockMode == 1)
    		{	showDialog(DIALOG_UNLOCK_PRIVACY);
    		}
    		else if (lUnlockMode == 2)
    		{	showPrivacyDialogBiometric();
    		}

    		// The record counts as loaded while the privacy prompt is pending
    		bLoaded = true;
        }
        
        // Attachments are hidden only on failure. A pending privacy prompt also skips this because
        // bLoaded was just set to true.
        if (bLoaded == false) findViewById(R.id.LinearLayoutAttachments).setVisibility(View.GONE);
        
        // Logs the vendor text, which is the previous record's value when this load did not fill
        // the fields.
        Log.d(TAG, "loadRecord() " + m_textVendor.getText());
     	       
		return(bLoaded);
	}
	
	@Override
	protected void onActivityResult(int iRequestCode, int iResultCode, Intent cIntent)
	{	super.onActivityResult(iRequestCode, iResultCode, cIntent);
		
		// After an edit, a deleted record closes this screen; any other result reloads, so edits
		// appear at once.
		switch (iRequestCode)
		{	case EDIT_REQUEST:
				if (iResultCode == ExpenseActivity.RESULT_DELETED)
				{	finish();
				}
				else
				{	loadRecord();			
				}
				break;
		}
	}
	
	@Override
	protected void onResume()
	{	super.onResume();
        
		// onCreate does not call loadRecord, so the first load happens here, and later resumes
		// pick up changes made elsewhere.
		loadRecord();	        	
	}

	@Override
	public void onEdit()
	{	super.onEdit();
		// The edit Intent carries the expense content URI with this record id appended.
		Intent cIntent= new Intent(this.getContext(), ExpenseActivity.class);
		cIntent.setData(ContentUris.withAppendedId(Expenses.CONTENT_URI, m_lRecordID));
		cIntent.setAction(Intent.ACTION_EDIT);

		// Launch the edit activity.
		startActivityForResult(cIntent, EDIT_REQUEST);
	}
	
	@Override
	protected void onDelete() 
	{	super.onDelete();
		
		// The callback runs only after the user confirms. It reports the deletion with record type
		// 6 and then closes the view.
		App.deleteExpenseConfirm(this.getContext(), m_lRecordID, new DejaLink.GenericCallback() {
			@Override
			public void onComplete(int iResultID)
			{	onUserDeletedRecord(6, m_lRecordID);
				finish();
			}});
	}
		
	@Override
	protected void onPasswordVerified()
	{	super.onPasswordVerified();

		// Reloading after a valid password draws the private record that the privacy check
		// blocked.
		loadRecord();
	}
	
	@Override
	protected void onPasswordFailed(String sPassword)
	{	super.onPasswordFailed(sPassword);
	
		// A wrong password closes the screen, so the private record is never shown.
		finish();
	}
	
	@Override
	protected void onPasswordCanceled()
	{	super.onPasswordCanceled();

		// Cancelling the prompt also closes the screen.
		finish();
	}

	@Override
	protected boolean setupNextPreviousCursor() 
	{	boolean bResult = super.setupNextPreviousCursor();
		ArrayList<Object> cDateItems	= new ArrayList<Object>();

		if (bResult == false)
		{	if ((m_cCursorListIds == null))
			{	if (m_bLaunchedFromSearch == true)
				{	int iWhereFlags			= App.DB.getSearchSelection();
					
					String sSearchText = getIntent().getStringExtra("extraSearchText");
	        		// Only the id and private columns are queried, since navigation needs only
	        		// those.
	        		String[] sValues = { "_id", "private" };
	        		String[] sCategoryFilters = getIntent().getStringArrayExtra("extraCategoryFilters");
	        		ClSqlDatabase.QueryInfo cQuery = App.DB.getExpenseSearchQuery(sValues, sSearchText, iWhereFlags, getLanguage(), sCategoryFilters);

	        		m_cCursorListIds 	= App.DB.getExpenses(cQuery.m_sFields, cQuery.m_sSelection, cQuery.m_sSelectionArgs, cQuery.m_sSortOrder);	   
	        		
	        		if (m_cCursorListIds != null)
		        	{	boolean	bMoved = true;
		        			        			        		
		        		m_iIdPosition = 0;
		        		// Move to the cursor position of our current expense edit ID, so the user can
		        		// view the next or previous items
				 		bMoved = m_cCursorListIds.moveToFirst();
				 		// A linear scan finds the current id. With ids [5, 9, 42] and record 42 it
				 		// stops at position 2; if the id is missing, the position ends at the row
				 		// count.
				 		while (bMoved == true && m_cCursorListIds.getLong(0) != m_lRecordID)
		    			{	m_iIdPosition++;
		    				bMoved = m_cCursorListIds.moveToNext();
		    			}
		    			
		        		return(true);
		        	}
				}
				else if (ExpensesListActivity.m_cLastQueryInfo  != null	&& 
		        		 ExpensesListActivity.m_iCursorPosition >= 0	&&
		        		 App.DB 			!= null)
		        {	String[] sValues = { "_id", "private" };
		        	m_cCursorListIds 	= App.DB.getExpenses(sValues,
													  	 ExpensesListActivity.m_cLastQueryInfo.m_sSelection,
													  	 ExpensesListActivity.m_cLastQueryInfo.m_sSelectionArgs,
														 ExpensesListActivity.m_cLastQueryInfo.m_sSortOrder,
														 ExpensesListActivity.m_cLastQueryInfo.m_bJoinCategory,
														 ExpensesListActivity.m_cLastQueryInfo.m_bJoinContacts);
		        	
		        	if (m_cCursorListIds != null)
		        	{	m_iIdPosition = ExpensesListActivity.m_iCursorPosition;
		        		// The position comes from the list screen instead of being searched, so
		        		// the re-run query must return the current record at that index.
		        		m_cCursorListIds.moveToPosition(m_iIdPosition);
		        		
		        		return(true);
		        	}
		        }
			}	        
		}
		
    	// The base class's result is returned when no cursor is built here.
    	return(bResult);
	}
	
	@Override
	protected void onCreateShortcut(int id)
	{	Bundle cBundle			= new Bundle();
		String sClassName 		= null;
		String sAction 			= null; 
		long   lShortcutId		= 0;
		
		// 1 = view, 2 = add, 3 = edit
		switch(id)
		{	case SHORTCUT_OPTION_ADD:
				sClassName 		= ExpenseActivity.class.getName();
				break;
			case SHORTCUT_OPTION_VIEW:
				sClassName 		= ExpenseViewActivity.class.getName();
				break;
			case SHORTCUT_OPTION_EDIT:
				sClassName 		= ExpenseActivity.class.getName();
				lShortcutId		= m_lRecordID;
				break;
		}
		

		// The second switch sets the action. VIEW and EDIT use the record id, while ADD leaves it
		// at 0 so the URI stays the bare content URI.
		switch(id)
		{	case SHORTCUT_OPTION_VIEW:	sAction = Intent.ACTION_VIEW;
				lShortcutId = m_lRecordID;
				break;
			case SHORTCUT_OPTION_EDIT:	sAction = Intent.ACTION_EDIT; 
				lShortcutId = m_lRecordID;
				break;
			case SHORTCUT_OPTION_ADD:	sAction = Intent.ACTION_INSERT;
				break;
		}
		
		// The shortcut label is the vendor text, or the "unknown" string when it is empty. Add
		// shortcuts always use the add-expense label.
		String sName = m_textVendor.getText().toString();
		if(sName == null || sName.length() == 0)
        {	sName = getString(R.string.unknown);
        }
		
		if (id == SHORTCUT_OPTION_ADD)
		{	sName = this.getString(R.string.add_expense);
		}
		
		Uri cUri = Expenses.CONTENT_URI;
		// Only a positive id is appended to the URI, for example .../42 for record 42.
		if (lShortcutId > 0) cUri = Uri.withAppendedPath(Expenses.CONTENT_URI, Long.toString(lShortcutId));
					
		Shortcuts.addDesktopShortcut(getContext(), 
									 sClassName, 
									 sName,
									 R.drawable.main_expense, 
									 cBundle, 
									 cUri,
									 sAction);
	}
	
	@Override
	protected void onCopy()
	{	String sData = App.DB.expenseToString(m_lRecordID);
				
		// Nothing is copied when the database returns null or an empty string.
		if(sData != null && sData.length() > 0)
    	{	App.copyToClipboard(getContext(), sData);
    	}			
	}
		
	@Override
	protected Class getEditViewClass() 
	{	return(ExpenseActivity.class);
	}

	@Override
	protected Uri getUriForViewEditIntent(long lRecordId) 
	{	Uri uri = Uri.withAppendedPath(Expenses.CONTENT_URI, Long.toString(lRecordId));
		return(uri);
	}
	
	/**
	 * Passes all three location text views, the same ones that search highlighting targets.
	 */
	protected void setLocation(String sLocation)
	{	setLocation(sLocation, m_textLocation, m_textLocationLines, m_textLocationLines2);		
	}
	
	@Override
	protected ArrayList<String> getTTSForRecord() 
	{	if (App.DB == null) return(null);
		// Returns null when the database is not available.
		return(App.DB.getTTSForExpense(m_lRecordID));
	}

	/**
	 * Returns the displayed note text, which for HTML notes is the rendered text rather than the
	 * stored markup.
	 */
	@Override
	protected String getNote() 
	{	return(m_textNote.getText().toString());
	}			

	// Perform long click methods
	private boolean onLongClickLocation()
	{
		onCopyLocation();
		
		return(true);
	}
	
	// Perform click methods
	private void onClickLocationLines()
	{
		onCopyLocation();
	}
	
	private void onCopyLocation()
	{
		// Copies the name when it is non-empty, otherwise the address text, matching the map
		// launch. A toast confirms the copy.
		if (m_cLocation != null)
		{	// See if we have a location name to copy
			// otherwise use the address lines.
			String sCopy = (m_cLocation.Name != null && m_cLocation.Name.length() > 0)? m_cLocation.Name : m_cLocation.getLocationText(true);
						
			App.copyToClipboard(getContext(), sCopy);
			DejaLink.toastMessage(getContext(), this.getString(R.string.record_copied_to_clipboard));
		}
	}
	
	// Perform long click methods
	private boolean onLongClickNotes()
	{
		// Returns true so the long-press is consumed.
		onCopyNote();
		
		return(true);
	}

	@Override
	protected int getMenuId() {
		// The options menu differs from the context menu set in onCreate.
		return R.menu.expense_view;
	}
}
