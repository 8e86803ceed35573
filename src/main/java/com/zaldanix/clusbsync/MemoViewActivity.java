/*
 * Shows one memo record read-only and lets the user step to neighbouring memos, edit, delete,
 * email, copy or open its location on a map. onCreate takes the record id from a VIEW intent and
 * builds the layout. onResume then builds the id cursor used for stepping between records and
 * calls loadRecord, which fills every field from one database cursor by fixed column index. A
 * private memo whose password is not yet verified is left unfilled, and a password dialog is shown
 * instead. Success reloads the record; failure or cancel closes the screen. The location read in
 * loadRecord is kept in m_cLocation, which the map, thumbnail and copy handlers read later.
 */
package com.zaldanix.clusbsync;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Memos;

import java.util.ArrayList;

/**
 * Memo view built on BaseViewActivity: the overrides below supply the memo record type 4, the
 * menus, the edit activity and the URIs, and the base class does the shared navigation and menu
 * work.
 */
public class MemoViewActivity extends BaseViewActivity
{
    @SuppressWarnings("unused")
    private static final String TAG = "MemoViewActivity";            // Tag for output

    /**
     * View references looked up in initializeView; they stay null until it runs, so loadRecord and
     * setLocation must only be called after it.
     */
    private TextView m_textNote = null;
    private TextView m_textSubject = null;
    private TextView m_textPrivate = null;
    private TextView m_textDateTime = null;
    private TextView m_textLocation = null;
    /**
     * Second and third address lines, filled by setLocation from the line breaks in the location
     * text.
     */
    private TextView m_textLocationLines = null;
    private TextView m_textLocationLines2 = null;
    private ImageView m_imageLocation = null;

	@Override
    protected void onCreate(Bundle icicle)
    {
        m_cThemeClass = MemosListActivity.class;                                                    // This must be set before onCreate in our base class
        super.onCreate(icicle);

        Intent cActivityIntent = getIntent();
        // Only a VIEW action reads the URI and record id here; for any other action no id is read
        // in this method.
        if(cActivityIntent.getAction().equalsIgnoreCase(Intent.ACTION_VIEW))                        // Was a view requested
        {
        	m_uri = cActivityIntent.getData();
        	m_lRecordID = getIDFromLaunchUri();
        }
        
        m_iContextMenuID = R.menu.memo_view_context;
    	requestWindowFeature(Window.FEATURE_NO_TITLE);                          					    // Must be called before setContentView()
        initializeView();                       													// This one setups view/layout, not based on controls
        // Runs after the views exist, so a negative id still builds the screen before closing. An
        // id of 0 passes this check, but loadRecord only queries ids above 0, so it shows an empty
        // view.
        if(m_lRecordID < 0)
        	finish();

	}

	protected void initializeView()
	{
		super.initializeView();
		
		// When this is a tablet sub-screen the layout is not inflated here, so the lookups below
		// depend on views that are already present.
		if(isTabletSubScreen() == false)
		{
	        setContentView(R.layout.memo_view);
			TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 18);
		}

        // Swipe gestures are passed to the base-class previous/next record handlers.
        m_gestureDetector = new GestureDetector(getContext(), new GenericGestureListener(getContext(), new GenericGestureListener.GestureListener()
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
		
        // Description field
		m_textSubject = (TextView)findViewById(R.id.TextViewSubject);

		// Note field
		m_textNote = (TextView)findViewById(R.id.TextViewNote);
		m_textPrivate = (TextView)findViewById(R.id.TextViewPrivate);
		m_textDateTime = (TextView)findViewById(R.id.TextViewDateTime);
		m_textLocation = (TextView)findViewById(R.id.TextViewLocation);
		m_textLocationLines = (TextView)findViewById(R.id.TextViewLocationLines);
		m_textLocationLines2 = (TextView)findViewById(R.id.TextViewLocationLines2);
		m_imageLocation = (ImageView)findViewById(R.id.ImageViewLocation);

		// Link detection on the note uses the "noteLinks" preference, or 7 when it is unset.
		// loadRecord applies it again after it replaces the note text.
		noteLinksToLinkify(m_textNote, (int)App.getPrefLong("noteLinks", 7L));

		initializeCategories(R.id.LinearLayoutCategoryList, 0, true);
		initializeLinking(R.id.LinearLayoutLinkingList, 0, true);
		
		// The theme is given to the attachment list before loadRecord adds any items to it.
		AttachmentListControl attachmentControl = (AttachmentListControl)findViewById(R.id.attachmentListControl);
		attachmentControl.setThemeID(m_iThemeID);
		
		findViewById(R.id.LinearLayoutNote).setOnLongClickListener(new View.OnLongClickListener()
		{
			public boolean onLongClick(View v)
			{
				return onLongClickNotes();
			}
		});
		
		initContextMenu();
		// The linking block is registered for context menus, together with the attachments block,
		// the note (older SDKs only) and the whole location block.
		m_iContextViewID = R.id.LinearLayoutLinking;
		registerForContextMenu(findViewById(R.id.LinearLayoutLinking));	
		registerForContextMenu(findViewById(R.id.LinearLayoutAttachments));
		
		// On SDK 11 and newer the note is not registered for a context menu; copying there relies
		// on selectable text and on the long-press listener set on the note block.
		if(App.GetSdkVersion() < 11)												            	// Only on earlier devices do we register the note view
			registerForContextMenu(m_textNote);															// Register a context dialog when notes are long clicked, this is for older devices and needed to copy notes

		registerForContextMenu(findViewById(R.id.LinearLayoutLocation));									// This is for the entire location block
        
		setTextViewSelectable(m_textNote, true);
		// Scrolls back to the top so a reused view does not open part-way down.
		getScrollView().smoothScrollTo(0, 0);															// Scroll so notes at top

		m_iDisplaySizeID = DejaLink.loadDisplaySize(this);
		changeAppearance((LinearLayout)findViewById(R.id.LinearLayoutMainParent), new int[] { R.id.LinearLayoutTitle });

		updateAllFonts((ViewGroup)findViewById(R.id.LinearLayoutMainParent));												// Update all the fonts
		updateCardTheme((LinearLayout)findViewById(R.id.LinearLayoutMainParent), m_iThemeID);
		updateNoteFontSize(m_textNote);

		// Opens the map at the stored coordinates. The label is the location name when it is set,
		// otherwise the text composed from the address fields.
		View.OnClickListener clickListener = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				String label;
				if(m_cLocation.Name != null && m_cLocation.Name.length() > 0)
					label = m_cLocation.Name;
				else
				{
					label = m_cLocation.getLocationText(true);
				}
				
				App.launchMap(getContext(), label, m_cLocation.Latitude, m_cLocation.Longitude);
			}
		};
		
		View.OnClickListener clickListenerLines = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onClickLocationLines();
			}
		};
		
		View.OnLongClickListener longClickListenerLines = new View.OnLongClickListener()
		{
			public boolean onLongClick(View v)
			{
				return onLongClickLocation();
			}
		};
		
		// A tap on the location block or its image opens the map, a tap on the address lines
		// copies the location, and a long press on the block or image also copies it.
		m_imageLocation.setOnClickListener(clickListener);
		findViewById(R.id.LinearLayoutLocation).setOnClickListener(clickListener);
		findViewById(R.id.linearLayoutLocationLines).setOnClickListener(clickListenerLines);
		findViewById(R.id.LinearLayoutLocation).setOnLongClickListener(longClickListenerLines);
		m_imageLocation.setOnLongClickListener(longClickListenerLines);
		
		// Opens the full image only when MapFileOther is set and that file exists in the location
		// pictures folder; otherwise the tap does nothing.
		findViewById(R.id.imageViewLocationThumbnail).setOnClickListener(new View.OnClickListener()
		{	
			public void onClick(View v)
			{
				if(m_cLocation.MapFileOther != null && m_cLocation.MapFileOther.length() > 0 && Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + m_cLocation.MapFileOther))
					showImageDialog(App.getStorageLocationLocationPictures(getContext()) + m_cLocation.MapFileOther);
			}
		});
	}

	/**
	 * Sets the current id first, because the overload below reads only m_lRecordID.
	 */
	public boolean loadRecord(long lRecordID)
	{
        m_lRecordID = lRecordID;
		return loadRecord();
	}
	
    /**
     * Fills the screen from the memo cursor by column: 1 subject, 9 note, 5 private flag, 4
     * category path with 2 as fallback, 10 and 11 links, 16 to 28 location, 29 date-time in
     * millis. Returns true when the record is shown, and also when the privacy dialog was opened
     * instead.
     */
    protected boolean loadRecord()
    {
		Cursor cursor = null;
		boolean isLoaded = false;
        boolean privacyLockedAndPasswordNotVerified = false;
		String s = "";
		
		try
		{
			// With no positive id, no database, or no cursor, nothing is filled and isLoaded stays
			// false, so every section below is hidden.
			if(m_lRecordID > 0 && App.DB != null && (cursor = App.DB.getMemo(m_lRecordID)) != null)				// Open an existing record?
			{
				if(cursor.moveToFirst())
				{
					// A private flag of 1 without a valid privacy password skips all field
					// filling; the dialog is raised after the visibility pass.
					if(cursor.getLong(5) == 1
						 && DejaLink.isPrivacyPasswordValid(true) == false)
					{
						privacyLockedAndPasswordNotVerified = true;
					}
					else
					{
						isLoaded = true;
						
						s = cursor.getString(1);
						m_textSubject.setText(s);
						s = cursor.getString(9);
						m_textNote.setText(s);
						noteLinksToLinkify(m_textNote, (int)App.getPrefLong("noteLinks", 7L));

						// Reset so that categories left over from a previously shown record cannot
						// carry into this one or into the visibility check at the end.
						m_sCategories = null;																	// Must clear any existing categories
						String sCategoryName = cursor.getString(4);												// Always get the full path
						if(sCategoryName == null || sCategoryName.length() == 0)
							sCategoryName = cursor.getString(2);												// Fall back to category field
						
						addCategories(sCategoryName);															// Display categories control
						
						if(App.useInterfaceV4OrHigher(getContext()))
						{
							CategoryLineView categoryLineView = (CategoryLineView)findViewById(R.id.categoryLineViewTitle);
							fillCategoryLineView(categoryLineView, sCategoryName);
							findViewById(R.id.categoryLineViewTitle).setVisibility(View.VISIBLE);
						}
						
						if(cursor.getLong(5) == 1)
						{
							if(useCardTheme())
								m_textPrivate.setText(getContext().getString(R.string.field_private));
							else
								m_textPrivate.setText(getContext().getString(R.string.Yes));
								
						}
						else
							m_textPrivate.setText("");
						
						addLinks(cursor.getString(10), cursor.getString(11), "");
						
						AttachmentListControl attachmentListControl = (AttachmentListControl)findViewById(R.id.attachmentListControl);
						attachmentListControl.clearAttachments();
						// Attachments are looked up by record type 4 and this id, the same type
						// that getRecordType returns.
						attachmentListControl.addAttachments(App.DB.getAttachmentInfos(4, m_lRecordID));
						if(attachmentListControl.getAttachments().size() == 0)
							findViewById(R.id.LinearLayoutAttachments).setVisibility(View.GONE);		// No attachments
						else
							findViewById(R.id.LinearLayoutAttachments).setVisibility(View.VISIBLE);
						
						BaseActivity.updateAllFonts(attachmentListControl);
						
						// Column 17 holds longitude and column 18 latitude; both the plain fields
						// and m_cLocation take them in that pairing.
						m_dLocationLongitude = cursor.getDouble(17);
						m_dLocationLatitude = cursor.getDouble(18);
						
						m_cLocation.Latitude = cursor.getDouble(18);
						m_cLocation.Longitude = cursor.getDouble(17);
						m_cLocation.Name = cursor.getString(16);
						m_cLocation.Company = cursor.getString(20);
						m_cLocation.Street = cursor.getString(21);
						m_cLocation.City = cursor.getString(22);
						m_cLocation.State = cursor.getString(23);
						m_cLocation.Zip = cursor.getString(24);
						m_cLocation.Country = cursor.getString(25);
						
						m_cLocation.MapType = cursor.getInt(26);
						m_cLocation.MapFile = cursor.getString(27);
						m_cLocation.MapFileOther = cursor.getString(28);
						
						// With no name, the coordinates are shown only when both are nonzero. For
						// example, latitude 0.0 with longitude 12.5 leaves the name text as shown.
						setLocation(m_cLocation.Name);

						if(m_cLocation.Name == null || m_cLocation.Name.length() == 0)
						{
							if(m_cLocation.Latitude != 0 && m_cLocation.Longitude != 0)
							{
								setLocation(m_cLocation.getLatLongString());
							}
						}
						
						// The map bitmap is only replaced when the file exists; otherwise the view
						// keeps whatever image it already had.
						String mapFile = cursor.getString(27);
						ImageView imageViewMap = (ImageView)findViewById(R.id.ImageViewLocationMap);
						if(!Utility.isNullOrEmpty(mapFile) && imageViewMap != null && Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + mapFile))
						{
							Bitmap bitmap = BitmapFactory.decodeFile(App.getStorageLocationLocationPictures(getContext()) + mapFile);
							imageViewMap.setImageBitmap(bitmap);
						}
						
						// The thumbnail is hidden when its file name is empty or the file is
						// missing, so its tap handler is only reachable when a file exists.
						String mapFileThumnail = cursor.getString(28);
						ImageView imageViewMapThumbnail = (ImageView)findViewById(R.id.imageViewLocationThumbnail);
						if(!Utility.isNullOrEmpty(mapFileThumnail) && imageViewMapThumbnail != null && Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + mapFileThumnail))
						{
							Bitmap bitmap = BitmapFactory.decodeFile(App.getStorageLocationLocationPictures(getContext()) + mapFileThumnail);
							imageViewMapThumbnail.setImageBitmap(bitmap);
							imageViewMapThumbnail.setVisibility(View.VISIBLE);
						}
						else
							imageViewMapThumbnail.setVisibility(View.GONE);

						// A stored value of 0 means no date; any other value is shown as the date
						// format, a space, then the time format.
						long lDateTimeMiilis = cursor.getLong(29);
						if(lDateTimeMiilis != 0)
						{
							s = ClxSimpleDateFormat.getDateFormat(getContext()).format(lDateTimeMiilis);
							s = s + " " + ClxSimpleDateFormat.getTimeFormat(getContext()).format(lDateTimeMiilis);
							m_textDateTime.setText(s);
						}
						else
						{
							m_textDateTime.setText("");
						}
					}
				}
				else
					isLoaded = false;
			}
        }
        catch(Exception err)
		{
			Log.e("MemoViewActivity", "loadRecord()", err);
			isLoaded = false;
		}
		finally
		{
			if(cursor != null)
				cursor.close();
		}

		// Runs whether or not the load worked, so stale sections from an earlier record are reset
		// either way.
		setVisibility(m_textSubject, R.id.LinearLayoutSubject, !isLoaded);
		setVisibility(m_textNote, R.id.LinearLayoutNote, !isLoaded);
		setVisibility(m_textPrivate, R.id.LinearLayoutPrivate, !isLoaded);
		setVisibility(m_textLocation, R.id.LinearLayoutLocation, !isLoaded);
		setVisibility(m_textLocationLines, R.id.TextViewLocationLines, !isLoaded);	
		setVisibility(m_textLocationLines2, R.id.TextViewLocationLines2, !isLoaded);
		
		// The linking block shows only when link ids exist and the record loaded.
		s = getLinkIds();
		if(s == null || s.length() == 0 || isLoaded == false)
			findViewById(R.id.LinearLayoutLinking).setVisibility(View.GONE);
		else
			findViewById(R.id.LinearLayoutLinking).setVisibility(View.VISIBLE);
		
		if(m_sCategories == null || m_sCategories.length() == 0 || isLoaded == false)
			findViewById(R.id.LinearLayoutCategory).setVisibility(View.GONE);
		else
			findViewById(R.id.LinearLayoutCategory).setVisibility(View.VISIBLE);
		
		// Search terms from the launching intent are highlighted in the note, subject and
		// location.
		if(m_bLaunchedFromSearch)
		{
			highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textNote);
			highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textSubject);
			highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textLocation);
		}
		
		// A privacyUnlockMode of 0 opens one dialog; any other value, including the default -1,
		// opens the other. isLoaded is then set true, so the screen is not treated as failed while
		// the dialog waits.
		if(privacyLockedAndPasswordNotVerified)
		{
        	long lMode = App.getPrefLong(getContext(), "privacyUnlockMode", -1L);
            
        	m_bShowPrivateDialog = true;
            if(lMode == 0)
                showDialog(5889002); 
            else
            	showDialog(5889014);

            isLoaded = true;
		}		
        
		if(isLoaded == false)
			findViewById(R.id.LinearLayoutAttachments).setVisibility(View.GONE);			
		
		Log.d("MemoViewActivity", "loadRecord() " + m_textSubject.getText() );
		
		return(isLoaded);
    }
	
	@Override
	protected void onResume()
	{
		// The navigation cursor and the record are rebuilt each time the screen resumes, so
		// changes made elsewhere show up.
		super.onResume();								// Setup the option menu
		
		setupNextPreviousCursor();
		loadRecord();
	}
	
	@Override
	protected boolean onMenuItem(int menuId)
	{
		boolean handled = super.onMenuItem(menuId);
		
		// Email is handled here after the base class has seen the item, and it marks the item
		// handled whatever the base returned.
		if (menuId == R.id.item_menu_email) 
		{
			onEmailMemo();
			handled = true;
		}

		return (handled);
	}	
	
    @Override
    protected void onActivityResult(int iRequestCode, int iResultCode, Intent cIntent) 
    {
		super.onActivityResult(iRequestCode, iResultCode, cIntent);
    	
        // Request code 1 matches the one used in onEdit. Any result other than -10, including
        // cancel, reloads the record.
        if (iRequestCode == 1)                                             // Returning from edit, then refresh
        {
        	if(iResultCode == -10)											// Did the user delete the record
        	{
        		finish();                                               	// Go back to list
        	}
        	else
        		loadRecord();                                               // Refresh the view with any changes the user made             	
        }
    }
	
    @Override
	protected void onEdit()
	{
        super.onEdit();
        
        // The edit intent carries the memo content URI with this id appended, and request code 1,
        // which ties its return to onActivityResult.
        Intent cActivityIntent = new Intent(getContext(), MemoActivity.class);
        cActivityIntent.setData(ContentUris.withAppendedId(Memos.CONTENT_URI, m_lRecordID));	// Append our record ID
        cActivityIntent.setAction(Intent.ACTION_EDIT);
        
        startActivityForResult(cActivityIntent, 1);
	}

	@Override
	protected void onDelete()
	{
        super.onDelete();
        
        // The callback ignores its state value: it reports a deletion of record type 4 and closes
        // the screen.
        App.deleteMemoConfirm(getContext(), m_lRecordID, new DejaLink.GenericCallback()
        {
			@Override
			public void onComplete(int state)
			{
	        	onUserDeletedRecord(4, m_lRecordID);
	        	finish();							// Quit this activity	
			}
		});
	}
	
	@Override
	protected void onPasswordVerified()
	{
		super.onPasswordVerified();
		
		// Reloads so that the private check at the start of loadRecord is evaluated again.
		loadRecord();
	}
	
	@Override
	protected void onPasswordFailed(String sPassword)
	{
		super.onPasswordFailed(sPassword);
		
		finish();
	}
	
	@Override
	protected void onPasswordCanceled()
	{
		super.onPasswordCanceled();
		
		finish();
	}

	/**
	 * The body is the shown subject, a newline, then the shown note; toString drops any search
	 * highlighting. The subject line is the localized Memos string.
	 */
	protected void onEmailMemo()
	{
        Intent cIntent = new Intent(Intent.ACTION_SEND);
        
        String sEmail = m_textSubject.getText().toString() + "\n";
        cIntent.putExtra(Intent.EXTRA_TEXT, sEmail + m_textNote.getText().toString());
        cIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.Memos));
        cIntent.setType("text/csv");
        
        startActivity(cIntent);  
	}
	
	/**
	 * Returns false when no database is open. A cursor is only built here when the base did not
	 * set one up and none exists yet, and it holds only the _id and private columns.
	 */
	@Override
	protected boolean setupNextPreviousCursor()
	{
		if(App.DB == null)
			return false;
		
		boolean isSetup = super.setupNextPreviousCursor();
		@SuppressWarnings("unused") ArrayList<Long> alIDs = new ArrayList<Long>();			// Array of long IDs
		
        try															// Try/catch block for when retrieving, binding, and populating the list
        {
	        if(isSetup == false && m_cCursorListIds == null)
	        {
	        	// From search, the search query is run again and walked to find the current id.
	        	// For ids 7, 3, 9 with current id 3, the position ends at 1. If the id is absent,
	        	// the position ends equal to the row count and the cursor sits past the end.
	        	if(m_bLaunchedFromSearch)
	        	{
	                int iSearchSelection = App.DB.getSearchSelection();
	                String sSearchText = getIntent().getStringExtra("extraSearchText");
	                String [] aFieldsIds = new String [] { "_id", "private" };
	                String [] aFilterCategories = getIntent().getStringArrayExtra("extraCategoryFilters");
	                ClSqlDatabase.QueryInfo cQuery = App.DB.getMemoSearchQuery(aFieldsIds, sSearchText, iSearchSelection, getLanguage(), aFilterCategories);
	                
	                m_cCursorListIds = App.DB.getMemos(cQuery.m_sFields, cQuery.m_sSelection, cQuery.m_sSelectionArgs, cQuery.m_sSortOrder);
	                if(m_cCursorListIds != null)	                	
	                {
	                	m_iIdPosition = 0;
	                    for(boolean bMoveToFirst = m_cCursorListIds.moveToFirst(); bMoveToFirst == true; bMoveToFirst = m_cCursorListIds.moveToNext())
	                    {
	                    	if(m_cCursorListIds.getLong(0) == m_lRecordID)
	                    	{
	                    		break;
	                    	}
	                    	m_iIdPosition++;
	                    }
	                    
	                    isSetup = true;
	                }
	        	}
	        	else if(MemosListActivity.m_cLastQueryInfo != null && MemosListActivity.m_iCursorPosition >= 0 && App.DB != null)
	        	{
					String [] aFieldsIds = new String [] { "_id", "private" };
					
	        		m_cCursorListIds = App.DB.getMemos(aFieldsIds, MemosListActivity.m_cLastQueryInfo.m_sSelection, MemosListActivity.m_cLastQueryInfo.m_sSelectionArgs, MemosListActivity.m_cLastQueryInfo.m_sSortOrder, MemosListActivity.m_cLastQueryInfo.m_bJoinCategory, null, MemosListActivity.m_cLastQueryInfo.m_bJoinContacts);
	        		if(m_cCursorListIds != null)
	        		{
	        			m_iIdPosition = MemosListActivity.m_iCursorPosition;
	        			m_cCursorListIds.moveToPosition(m_iIdPosition);							// Start at this position		        			
	        			isSetup = true;
	        		}
	        	}
	        }
        }
        catch(Exception e)
        {
        	Log.e("MemoViewActivity", "setupNextPreviousCursor()", e);
        }
	        
		return isSetup;
	}
	
    @Override
    protected void onCreateShortcut(int iMode)
    {
        Bundle cExtras = new Bundle();
        String sClass = null;
        String sAction = null;
        long lID = 0;
        
        // Mode 1 makes a view shortcut, mode 2 an add-new shortcut, and mode 3 an edit shortcut
        // that focuses field 1. Any other mode leaves the class and action null.
        switch(iMode)
        {
            case 1:                                                                                 // Create a view record style shortcut
                sClass = MemoViewActivity.class.getName();
                lID = m_lRecordID;
                sAction = Intent.ACTION_VIEW;
                break;
                
            case 2:                                      
                sClass = MemoActivity.class.getName();
                sAction = Intent.ACTION_INSERT;
                break;
                
            case 3:  
                sClass = MemoActivity.class.getName();
                lID = m_lRecordID;
                cExtras.putInt("extraFocusField", 1);
                sAction = Intent.ACTION_EDIT;
                break;

            default:
                break;
        }
        
        // Get the label to use for our shortcut
        String sDescription = m_textSubject.getText().toString();

        // An empty subject falls back to the unknown label, and mode 2 always uses the add-memo
        // label.
        if(sDescription == null || sDescription.length() == 0)   
            sDescription = getString(R.string.unknown);                                             // Use 'unknown' if no description defined

        if(iMode == 2)
            sDescription = getString(R.string.add_memo);
        
        Uri uriExtra = Memos.CONTENT_URI;                                                        		// Start out the base Uri
        // The id is appended only when it is positive, so mode 2 and the default case keep the
        // bare memo URI.
        if(lID > 0)                                                                                 // Editing an existing record?
            uriExtra = Uri.withAppendedPath(uriExtra, Long.toString(lID));        // Add the ID to the base URI so we can retrieve directly
        
        Shortcuts.addDesktopShortcut(getContext(), sClass, sDescription, R.drawable.main_notepad, cExtras, uriExtra, sAction);
    }
    
	@Override
	protected int getMenuId()
	{
		return R.menu.memo_view;
	}

	@Override
	protected int getRecordType()
	{
		// Record type 4 is also used for the attachment lookup and the delete notification above.
		return 4;
	}

	@Override
	protected void onCopy()
	{
		// Copies the database text of the memo, not the shown text, and skips the clipboard when
		// that text is null or empty.
		String sMemos = App.DB.memoToString(m_lRecordID);
		if(sMemos != null && sMemos.length() > 0)
			App.copyToClipboard(getContext(), sMemos);
	}

	@Override
	protected Class getEditViewClass()
	{
		return MemoActivity.class;
	}

	@Override
	protected Uri getUriForViewEditIntent(long lID)
	{
		// The base class uses this for its view and edit intents: the memo content URI plus the id
		// as the last path segment.
		return Uri.withAppendedPath(Memos.CONTENT_URI, Long.toString(lID));
	}
	
	@Override
	protected ArrayList<String> getTTSForRecord()
	{
		if(App.DB == null)
			return null;
		
		return App.DB.getTTSForMemo(m_lRecordID);
	}
	
	@Override
	protected String getNote()
	{
		// Built from the shown views: the subject, a newline, then the note. When the subject is
		// empty, only the note is returned.
		String sSubject = m_textSubject.getText().toString();
		String sNote = m_textNote.getText().toString();
		
		if(sSubject != null && sSubject.length() > 0)
			sNote = sSubject + "\n" + sNote;
		
		return sNote;
	}

	/**
	 * Returning true consumes the long press, so no click or context menu follows it.
	 */
	private boolean onLongClickNotes()
	{
		onCopyNote();
		return true;
	}

	// Location of the current record
	protected double m_dLocationLongitude = 0;
	protected double m_dLocationLatitude = 0;
	/**
	 * Created once and refilled on each load, so the click and copy handlers never see a null
	 * object.
	 */
	protected LocationPickerDialog.LocationInfo m_cLocation = new LocationPickerDialog.LocationInfo();
	
	/**
	 * Splits the text at line breaks. "Home\nMain St\nTown\nUK" gives "Home", "Main St", then
	 * "Town\nUK" on the newer interface; the older one puts everything after "Home" on the second
	 * line. Null or single-line text goes whole into the first view and clears both line views.
	 */
	protected void setLocation(String sLocation)
	{
		final String LINE_BREAK = "\n";
		int iFirst = -1;
		int iSecond = -1;
	
		if(sLocation != null)
		{
			iFirst = sLocation.indexOf(LINE_BREAK);
			// A second break is searched only when the first is past index 0. So "\nA\nB" gives an
			// empty first line and "A\nB" on the second line.
			if(iFirst > 0)
				iSecond = sLocation.indexOf(LINE_BREAK, iFirst + 1);	// Find the location of the second line break
		}
		
		if(iFirst >= 0)
		{
			String s = sLocation.substring(0, iFirst);
			m_textLocation.setText(s.trim());
			
			if(App.useInterfaceV4OrHigher(getContext()))				// On the newer interface break the address into three lines
			{
				if(iSecond >= 0)
				{
					s = sLocation.substring(iFirst, iSecond);
					m_textLocationLines.setText(s.trim());				// Second line
					
					s = sLocation.substring(iSecond);
					m_textLocationLines2.setText(s.trim());				// Rest on the final line
				}
				else
				{
					s = sLocation.substring(iFirst);					// Put the rest on the second line
					m_textLocationLines.setText(s.trim());
					
					m_textLocationLines2.setText("");					// No third line
				}
			}
			else
			{
				s = sLocation.substring(iFirst);						// Put the rest on the second line
				m_textLocationLines.setText(s.trim());
				m_textLocationLines2.setText("");						// No third line
			}
		}
		else
		{
			m_textLocation.setText(sLocation);
			m_textLocationLines.setText("");
			m_textLocationLines2.setText("");
		}
	}
	
	private boolean onLongClickLocation()
	{
		onCopyLocation();
		return true;
	}
	
	/**
	 * A tap on the address lines copies the location rather than opening the map.
	 */
	private void onClickLocationLines()
	{
		onCopyLocation();
	}
	
	private void onCopyLocation()
	{
		// Copies the name when it is set, otherwise the composed address text, then confirms with
		// a toast.
		if(m_cLocation != null)
		{
			String s;
			
			if(m_cLocation.Name != null && m_cLocation.Name.length() > 0)
				s = m_cLocation.Name;
			else
				s = m_cLocation.getLocationText(true);

			App.copyToClipboard(getContext(), s);
			DejaLink.toastMessage(getContext(), getString(R.string.record_copied_to_clipboard));
		}
	}
}
