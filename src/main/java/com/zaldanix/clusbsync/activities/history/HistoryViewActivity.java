/*
 * Shows one stored history record read-only. initializeView builds the layout and wires gestures,
 * context menus and the location click handlers; when the activity is started with a VIEW or MAIN
 * intent, it parses the record ID from the URI and calls loadRecord. loadRecord reads a single
 * cursor row by column position into the text views, categories, links, attachments, location and
 * priority, then shows or hides each section depending on whether a row was found. It also stores
 * the location fields and the private flag in members, which the click handlers, the copy actions
 * and the follow-up event and task launchers read later. Edits come back through onActivityResult,
 * which closes the screen after a deletion or otherwise reloads the record.
 */
package com.zaldanix.clusbsync.activities.history;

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

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.GenericGestureListener;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.Shortcuts;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.BaseViewActivity;
import com.zaldanix.clusbsync.activities.events.EventActivity;
import com.zaldanix.clusbsync.activities.tasks.TaskActivity;
import com.zaldanix.clusbsync.controls.AttachmentListControl;
import com.zaldanix.clusbsync.controls.CategoryLineView;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.History;
import com.zaldanix.clusbsync.database.Tasks;
import com.zaldanix.clusbsync.dialogs.LocationPickerDialog;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;

import java.util.ArrayList;
import java.util.Date;

public class HistoryViewActivity extends BaseViewActivity
{
	/**
	 * Tag used for every Log call in this class.
	 */
	private static final String TAG = "HistoryViewActivity";
	
    //=======================================================================
    // Members
    //=======================================================================
    protected LocationPickerDialog.LocationInfo m_cLocation = new LocationPickerDialog.LocationInfo();

	/**
	 * The three location text views are filled together through setLocation, and all three are
	 * searched by highlightSearch when the screen was launched from search.
	 */
	private TextView m_textLocation      = null;
	private TextView m_textLocationLines = null;
	private TextView m_textLocationLines2= null;
	private ImageView m_imageLocation    = null;
	private TextView m_textPriority      = null;
	private TextView m_textPrivate       = null;
	/**
	 * Set only from column 8 of the loaded row, true exactly when that value is 1, and forwarded
	 * as extraPrivate to the follow-up event and task screens.
	 */
	private boolean  m_bIsPrivate        = false;
	
    //=======================================================================
    // Overrides
    //=======================================================================
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		// Assigned before super.onCreate, so the value is already in place while the base class
		// creates the activity.
		m_cThemeClass = HistoryListActivity.class;
		super.onCreate(savedInstanceState);

		m_iContextMenuID = R.menu.history_view_context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		initializeView();
    }
	
	@Override
	protected void initializeView()
	{
		super.initializeView();
		
		Intent cIntent = null;
		
		// On a tablet sub-screen the intent is not read and the content view is not set here, so
		// this method loads nothing; the record then has to arrive through loadRecord(long).
		if(!isTabletSubScreen())
			cIntent = getIntent();
		
		if(!isTabletSubScreen())
		{
			setContentView(R.layout.history_view);
			
			LinearLayout layoutTitle = (LinearLayout)findViewById(R.id.LinearLayoutTitle);
			TitleBarHelper.addTitleBar(this, layoutTitle, this, 26);
		}
		
		initializeLinking(R.id.LinearLayoutLinkingList, 0, true);
		initializeCategories(R.id.LinearLayoutCategoryList, 0, true);
		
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
		
    	initContextMenu();

    	// The location block is the default view for the context menu; the linking and attachment
    	// blocks are registered for it as well.
    	m_iContextViewID = R.id.LinearLayoutLocation;
    	
    	registerForContextMenu(findViewById(R.id.LinearLayoutLocation));
    	registerForContextMenu(findViewById(R.id.LinearLayoutLinking));
    	registerForContextMenu(findViewById(R.id.LinearLayoutAttachments));
    	
    	// Below API level 11 the note view also gets the context menu; it is made selectable on
    	// every version right after.
    	if(App.GetSdkVersion() < 11)
    		registerForContextMenu(findViewById(R.id.TextViewNote));
    	
    	setTextViewSelectable((TextView)findViewById(R.id.TextViewNote), true);

		// Start at the top
		getScrollView().smoothScrollTo(0, 0);
		m_iDisplaySizeID = DejaLink.loadDisplaySize(this);
    	
		// Update the theme
		LinearLayout mainParent = (LinearLayout)findViewById(R.id.LinearLayoutMainParent);
		int[] skipTheseIDs = { R.id.LinearLayoutTitle };
		changeAppearance(mainParent, skipTheseIDs);

		LinearLayout layoutMain = (LinearLayout)findViewById(R.id.LinearLayoutMain);
		updateAllFonts(layoutMain);
		updateCardTheme(layoutMain, m_iThemeID);
		
		((AttachmentListControl)findViewById(R.id.attachmentListControl)).setThemeID(m_iThemeID);

		// The link detection mode comes from the noteLinks preference, 7 when unset; loadRecord
		// applies it again before each note is set.
		noteLinksToLinkify((TextView)findViewById(R.id.TextViewNote), (int)App.getPrefLong("noteLinks", 7));
		
		m_textLocation        = (TextView)findViewById(R.id.TextViewLocation);
		m_textLocationLines   = (TextView)findViewById(R.id.TextViewLocationLines);
		m_textLocationLines2  = (TextView)findViewById(R.id.TextViewLocationLines2);
		m_imageLocation       = (ImageView)findViewById(R.id.ImageViewLocation);
		m_textPrivate         = (TextView)findViewById(R.id.TextViewPrivate);

		View.OnClickListener onClickLocation = new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// If we have a location name use that otherwise the location text
				String sLocation = null;
				
				// An empty name counts as missing, so a record that has only an address opens the
				// map with getLocationText(true).
				if(m_cLocation.Name != null && m_cLocation.Name.length() > 0)
					sLocation = m_cLocation.Name;
				else
					sLocation = m_cLocation.getLocationText(true);
				
				App.launchMap(getContext(), sLocation, m_cLocation.Latitude, m_cLocation.Longitude);
			}
		};

		View.OnClickListener onClickLocationLine = new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				onClickLocationLines();
			}
		};
		
		View.OnLongClickListener onLongClickLocation = new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v) 
			{
				return onLongClickLocation();
			}
		};
		
		m_imageLocation.setOnClickListener(onClickLocation);
		findViewById(R.id.LinearLayoutLocation).setOnClickListener(onClickLocation);
		
		findViewById(R.id.imageViewLocationThumbnail).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				// Tapping the thumbnail opens the second map image only when a file name is stored
				// and that file exists under the location pictures folder; otherwise the tap does
				// nothing.
				if(m_cLocation.MapFileOther != null && m_cLocation.MapFileOther.length() > 0)
				{
					if(Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + m_cLocation.MapFileOther))
					{
						showImageDialog(App.getStorageLocationLocationPictures(getContext()) + m_cLocation.MapFileOther);
					}
				}
			}
		});
		
		findViewById(R.id.linearLayoutLocationLines).setOnClickListener(onClickLocationLine);

		// Long-pressing the location block or its icon copies the location instead of opening the
		// map.
		findViewById(R.id.LinearLayoutLocation).setOnLongClickListener(onLongClickLocation);
		findViewById(R.id.ImageViewLocation).setOnLongClickListener(onLongClickLocation);
		findViewById(R.id.LinearLayoutNote).setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v) 
			{
				return onLongClickNotes();
			}
		});
		
		m_textPriority = (TextView)findViewById(R.id.TextViewPriority);
		
    	// Only VIEW and MAIN intents load a record. The ID is the URI's last path segment, so a
    	// path ending in /42 gives 42, and a non-numeric segment makes Long.parseLong throw.
    	if(cIntent != null && (cIntent.getAction().equalsIgnoreCase("android.intent.action.VIEW") || cIntent.getAction().equalsIgnoreCase("android.intent.action.MAIN")))
		{
			m_uri = cIntent.getData(); 
			m_lRecordID = Long.parseLong(m_uri.getLastPathSegment());
	
			loadRecord();
		}
    	
    	updateNoteFontSize(findViewById(R.id.TextViewNote));
	}
    
    @Override
    public boolean loadRecord(long recordID)
    {
		// The ID is stored before delegating, so the later edit, delete, copy and shortcut actions
		// all use this ID even when the load fails.
		m_lRecordID = recordID;
		
		if(loadRecord())
		{
			return true;
		}
		
		return false;
    }

    @Override
    protected boolean loadRecord()
    {
    	boolean bFound     = false;
    	Cursor  cur        = null;
    	long    lPrivate   = 0;
    	String  sSubject = null;
    	
    	ClxSimpleDateFormat formatDate = ClxSimpleDateFormat.getDateFormat(getContext());
		ClxSimpleDateFormat formatTime = ClxSimpleDateFormat.getTimeFormat(getContext());
    	
		try
		{
			// The query is skipped when the ID is zero or negative or the database is not open;
			// bFound then stays false and the sections below are hidden.
			if(m_lRecordID > 0 && App.DB != null)
			{
				cur = History.getRecord(m_lRecordID);
				if(cur != null)
				{
					if(cur.moveToFirst())
					{
						// Columns are read by fixed position, so they must match the column order
						// of the History.getRecord query: subject is column 9, note 10 and type
						// 11, with column 35 passed alongside the type to build its label.
						sSubject = cur.getString(9);
						
						int iType = cur.getInt(11);
						setTextView(R.id.TextViewType, History.getType(getContext(), iType, cur.getInt(35)));
						setTextView(R.id.TextViewSubject, cur.getString(9));

						noteLinksToLinkify((TextView)findViewById(R.id.TextViewNote), (int)App.getPrefLong("noteLinks", 7));

						String note = cur.getString(10);
						// Notes that useHTMLNotes accepts are rendered as spans; all others go
						// through fixNoteTabs before display.
						if(useHTMLNotes(note))
							((TextView) findViewById(R.id.TextViewNote)).setText(textToHTMLSpan(note));
						else
							setTextView(R.id.TextViewNote, fixNoteTabs(note));

						// Duration is stored in seconds and passed on as seconds, so 90 goes to
						// Utility.getDuration as 90; zero or a negative value shows an empty
						// field.
						long iDurationSeconds = cur.getInt(7);
						if(iDurationSeconds > 0)
							setTextView(R.id.TextViewDuration, Utility.getDuration(getContext(), (int)iDurationSeconds));
						else
							setTextView(R.id.TextViewDuration, "");
							

						// The timestamp is in epoch milliseconds; 0 means unset and blanks the
						// field rather than formatting the zero epoch.
						long lTimestamp = cur.getLong(6);
						Date date = new Date(lTimestamp);
						if(lTimestamp != 0)
							setTextView(R.id.TextViewTimestamp, formatDate.format(date) + " " + formatTime.format(date));
						else
							setTextView(R.id.TextViewTimestamp, "");
						
						lPrivate = cur.getLong(8);
						// Only the exact value 1 marks the record private; 0, 2 or any other value
						// clears the flag.
						if(lPrivate == 1)
							m_bIsPrivate = true;
						else
							m_bIsPrivate = false;

						String sOwner = cur.getString(36);
						
						m_textPrivate.setText(buildPrivateStringWithOwner(m_bIsPrivate, sOwner));
						
						// Reset before addCategories so that categories from a previously shown
						// record do not remain.
						m_sCategories = null;
						// Column 3 is preferred; when it is null or empty, column 2 is used
						// instead, and the chosen string also fills the title category line on
						// newer interfaces.
						String sCategories = cur.getString(3);
						if(sCategories == null || sCategories.length() == 0)
							sCategories = cur.getString(2); 
						addCategories(sCategories);
						
						if(App.useInterfaceV4OrHigher(getContext()))
						{
							CategoryLineView categoryList = (CategoryLineView)findViewById(R.id.categoryLineViewTitle);
							fillCategoryLineView(categoryList, sCategories);

							findViewById(R.id.categoryLineViewTitle).setVisibility(View.VISIBLE);
						}

						addLinks(cur.getString(12), cur.getString(13), "");
						AttachmentListControl attachmentListControl = (AttachmentListControl)findViewById(R.id.attachmentListControl);
						// Cleared first because this control is reused each time another record is
						// loaded; the attachments block is hidden when the new list is empty.
						attachmentListControl.clearAttachments();
						// The attachment lookup uses the same type value 7 that getRecordType
						// returns.
						attachmentListControl.addAttachments(App.DB.getAttachmentInfos(7, m_lRecordID));
						if(attachmentListControl.getAttachments().size() == 0)
							findViewById(R.id.LinearLayoutAttachments).setVisibility(View.GONE);
						else
							findViewById(R.id.LinearLayoutAttachments).setVisibility(View.VISIBLE);

						BaseActivity.updateAllFonts(attachmentListControl);

			    		// Latitude comes from column 20 and longitude from column 19, the reverse
			    		// of their column order.
			    		m_cLocation.Latitude   = cur.getDouble(20);
						m_cLocation.Longitude  = cur.getDouble(19);
			    		m_cLocation.Name       = cur.getString(18);
			    		m_cLocation.Company    = cur.getString(22);
			    		m_cLocation.Street     = cur.getString(23);
			    		m_cLocation.City       = cur.getString(24);
			    		m_cLocation.State      = cur.getString(25);
			    		m_cLocation.Zip        = cur.getString(26);
			    		m_cLocation.Country    = cur.getString(27);
			    		m_cLocation.MapType    = cur.getInt(28);
			    		m_cLocation.MapFile    = cur.getString(29);
			    		m_cLocation.MapFileOther = cur.getString(30);
			    		setLocation(m_cLocation.Name);
			    		// The coordinate string replaces an empty name only when both latitude and
			    		// longitude are nonzero; a point with either coordinate exactly 0 leaves
			    		// the location text empty.
			    		if((m_cLocation.Name == null || m_cLocation.Name.length() == 0) && m_cLocation.Latitude != 0 && m_cLocation.Longitude != 0)
			    			setLocation(m_cLocation.getLatLongString());

						String sMapFile = cur.getString(29);
						ImageView map = (ImageView)findViewById(R.id.ImageViewLocationMap);
						// The main map image is decoded only when a file name is stored and the
						// file exists; otherwise the view keeps whatever image it already had.
						if(!Utility.isNullOrEmpty(sMapFile) && map != null)
						{
							if(Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + sMapFile))
								map.setImageBitmap(BitmapFactory.decodeFile(App.getStorageLocationLocationPictures(getContext()) + sMapFile));
						}
						
						String sMapFileOther = cur.getString(30);
						// The thumbnail starts hidden and becomes visible only after its file is
						// found and decoded.
						int visibility = View.GONE;
						
						ImageView mapOther = (ImageView)findViewById(R.id.imageViewLocationThumbnail);
						if(!Utility.isNullOrEmpty(sMapFileOther) && mapOther != null)
						{
							if(Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + sMapFileOther))
							{
								mapOther.setImageBitmap(BitmapFactory.decodeFile(App.getStorageLocationLocationPictures(getContext()) + sMapFileOther));
								visibility = View.VISIBLE;
							}
						}
						mapOther.setVisibility(visibility);
						
						// Priority style 2 shows the user-defined name from column 17. Style 1
						// shows the number from column 16. Any other style maps 1 to High, 2 to
						// Normal and every other value to Low, so priority 3 appears as "3" under
						// style 1 and as Low under style 0.
						long lStyle = Tasks.getPriorityStyle();
						if(lStyle == 2) // user defined
						{
							String sName = cur.getString(17);
							
							m_textPriority.setText(sName);
						}
						else
						{
							int iPriority = cur.getInt(16);
							
						    switch(iPriority)
						    {
						    case 1:
						    	if(lStyle == 1) // number
						    		m_textPriority.setText(Integer.toString(iPriority));
						    	else
						    		m_textPriority.setText(R.string.High);
						    	
				    		    break;
						    case 2:
						    	if(lStyle == 1) // number
						    		m_textPriority.setText(Integer.toString(iPriority));
						    	else
						    		m_textPriority.setText(R.string.Normal);
						    	
				    		    break;
						    default:
						    	if(lStyle == 1) // number
						    		m_textPriority.setText(Integer.toString(iPriority));
						    	else
						    		m_textPriority.setText(R.string.Low);
						    	
				    		    break;
						    }
						}
			    		
			    		bFound = true;
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any exception while reading leaves bFound false, so the record is treated as not
			// found; the cursor is still closed in the finally block.
			Log.e(TAG, "loadRecord()", e);
		}

		finally
		{
			try
			{
				if(cur != null)
					cur.close();
			}
			catch(Exception e)
			{
				Log.e(TAG, "loadRecord()", e);
			}
		}

		// These calls run whether or not a row was found; their last argument is true exactly when
		// loading failed.
		setTextVisibility(R.id.TextViewType, R.id.LinearLayoutType, !bFound);
		setTextVisibility(R.id.TextViewSubject, R.id.LinearLayoutSubject, !bFound);
		setTextVisibility(R.id.TextViewDuration, R.id.LinearLayoutDuration, !bFound);
		setTextVisibility(R.id.TextViewNote, R.id.LinearLayoutNote, !bFound);
		setTextVisibility(R.id.TextViewTimestamp, R.id.LinearLayoutTimestamp, !bFound);
		setTextVisibility(R.id.TextViewPrivate, R.id.LinearLayoutPrivate, !bFound);
		setVisibility(m_textLocation, R.id.LinearLayoutLocation, !bFound);
		setVisibility(m_textLocationLines, R.id.TextViewLocationLines, !bFound);
		setVisibility(m_textLocationLines2, R.id.TextViewLocationLines2, !bFound);
		setVisibility(m_textPriority, R.id.LinearLayoutPriority, !bFound);

		// Linking is hidden until there is at least one link
		String sLinkIds = getLinkIds();
		if(sLinkIds == null || sLinkIds.length() == 0 || !bFound)
			findViewById(R.id.LinearLayoutLinking).setVisibility(View.GONE);
		else
			findViewById(R.id.LinearLayoutLinking).setVisibility(View.VISIBLE);

		if(m_sCategories == null || m_sCategories.length() == 0 || !bFound)
			findViewById(R.id.LinearLayoutCategory).setVisibility(View.GONE);
		else
			findViewById(R.id.LinearLayoutCategory).setVisibility(View.VISIBLE);

		// When the screen was opened from search, the text in extraSearchText is highlighted in
		// the note and in all three location views.
		if(m_bLaunchedFromSearch)
		{
			highlightSearch(getIntent().getStringExtra("extraSearchText"), (TextView)findViewById(R.id.TextViewNote));
			highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textLocation);
			highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textLocationLines);
			highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textLocationLines2);
		}
		
		// Attachments need hiding here on failure because the earlier code that sets their
		// visibility runs only when a row is read.
		if(!bFound)
			findViewById(R.id.LinearLayoutAttachments).setVisibility(View.GONE);
		
		Log.d(TAG, "loadRecord() " + sSubject);
		return bFound;
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode)
		{
		case EDIT_REQUEST: // edit
			// Any other result, including a cancel, reloads the record so that changes saved in
			// the editor appear.
			if(resultCode == HistoryEditActivity.RESULT_DELETED)
				this.finish();
			else
				loadRecord();
			
			break;
		}
	}
	
	@Override
	public void onEdit()
	{
		super.onEdit();
		
		Intent cIntent = new Intent(getContext(), HistoryEditActivity.class);
		// The editor's target is the history content URI with the record ID appended, so ID 42
		// gives a path ending in /42.
		cIntent.setData(ContentUris.withAppendedId(History.CONTENT_URI, m_lRecordID));
		cIntent.setAction("android.intent.action.EDIT");
		startActivityForResult(cIntent, EDIT_REQUEST);
	}	
	
    @Override
    protected void onDelete()
    {
    	super.onDelete();
    	
		// Deletion goes through a confirmation. On completion the base class is told that a record
		// of type 7 with this ID was deleted, and the screen closes.
		App.deleteHistoryConfirm(getContext(), m_lRecordID, new DejaLink.GenericCallback() 
		{
			@Override
			public void onComplete(int iResult) 
			{
				onUserDeletedRecord(7, m_lRecordID);
				finish();
			}
		});
    }
    
	@Override
	protected void onCreateShortcut(int iTag)
	{
		String   sClassName  = null;
		Bundle   bundleExtra = new Bundle();
		long     lRowID      = 0;
		String   sTitle      = null;
		String	 sAction     = null;
		Uri      uriContent  = null;
		
		// A tag outside the three cases leaves the class name and action null and the row ID 0.
		switch(iTag)
		{
		case SHORTCUT_OPTION_VIEW: // view
			sClassName = HistoryViewActivity.class.getName();
			lRowID     = m_lRecordID;
			sAction    = "android.intent.action.VIEW"; 
			break;
		case SHORTCUT_OPTION_ADD: // new
			sClassName = HistoryEditActivity.class.getName();
			sAction    = "android.intent.action.INSERT"; 
			break;
		case SHORTCUT_OPTION_EDIT: // edit
			sClassName = HistoryEditActivity.class.getName();
			lRowID = m_lRecordID;
			sAction = "android.intent.action.EDIT";
			break;
		}
		
		// The title is the subject as currently displayed, falling back to the unknown string when
		// it is empty.
		sTitle = ((TextView)findViewById(R.id.TextViewSubject)).getText().toString();

		if(sTitle == null || sTitle.length() == 0)
			sTitle = getString(R.string.unknown);
		
		// A tag value of 2 always gets the add_journal title in place of the subject.
		if(iTag == 2)
			sTitle = getString(R.string.add_journal);
		
		uriContent = History.CONTENT_URI;
		// The ID is appended only when positive, so the add shortcut points at the bare history
		// content URI.
		if (lRowID > 0)
			uriContent = Uri.withAppendedPath(History.CONTENT_URI, Long.toString(lRowID));

		Shortcuts.addDesktopShortcut(getContext(), sClassName, sTitle, R.drawable.main_calendar, bundleExtra, uriContent, sAction);
	}
    
    @Override
    protected void onCopy()
    {
		// The record is serialized through the database and copied only when the text is
		// non-empty; unlike copyToClipboard below, no toast is shown.
		String sVcs = App.DB.historyToString(m_lRecordID);
		
		if(sVcs != null && sVcs.length() > 0)
			App.copyToClipboard(getContext(), sVcs);
    }	

	@Override
	protected Class getEditViewClass() 
	{
		return HistoryEditActivity.class;
	}
	
	@Override
	protected Uri getUriForViewEditIntent(long lRowId) 
	{
		return Uri.withAppendedPath(History.CONTENT_URI, Long.toString(lRowId)); 
	}

	@Override
	protected ArrayList<String> getTTSForRecord() 
	{
		// Returns null when the database is not open; otherwise returns the spoken text lines for
		// this record.
		if(App.DB == null)
			return null;
		
		return App.DB.getTTSForHistory(m_lRecordID);
	}
	
	protected void setLocation(String sLocation)
	{
		// Writes the same location string into the three location views held in the fields.
		setLocation(sLocation, m_textLocation, m_textLocationLines, m_textLocationLines2);
	}
	
	@Override
	protected String getNote()
	{
		// The note is read back from the view, so an HTML note returns its displayed text rather
		// than the stored markup.
		return ((TextView)findViewById(R.id.TextViewNote)).getText().toString();
	}

	protected void copyToClipboard()
	{
		// The confirmation toast is shown whether or not any text was copied.
		String sVcs = App.DB.historyToString(m_lRecordID);
		
		if(sVcs != null && sVcs.length() > 0)
			App.copyToClipboard(getContext(), sVcs);
		
		DejaLink.toastMessage(getContext(), getString(R.string.record_copied_to_clipboard));
	}	
	
	@Override
	protected void onCreateFollowupEvent()
	{
		// The whole record goes to the clipboard first. Then a new event opens, prefilled with the
		// normalized categories, the linked contact IDs and names, the private flag and the
		// displayed note.
		copyToClipboard();
		
		Intent cIntent = new Intent(getContext(), EventActivity.class);
        
        cIntent.setAction("android.intent.action.INSERT");
        
        cIntent.putExtra("extraCategory", Categories.getNormalizedCategoryList(m_sCategories));
        cIntent.putExtra("extraMultiContactIds", getLinkIds());
        cIntent.putExtra("extraMultiContactNames", getLinkNames());
        cIntent.putExtra("extraPrivate", m_bIsPrivate);
        cIntent.putExtra("extraNote", ((TextView)findViewById(R.id.TextViewNote)).getText().toString());
        
        startActivity(cIntent);
	}
	
	@Override
	protected void onCreateFollowupTask()
	{
		// Works like the follow-up event but opens a new task with the same prefilled extras.
		copyToClipboard();
		
		Intent cIntent = new Intent(getContext(), TaskActivity.class);
        
        cIntent.setAction("android.intent.action.INSERT");
        
        cIntent.putExtra("extraCategory", Categories.getNormalizedCategoryList(m_sCategories));
        cIntent.putExtra("extraMultiContactIds", getLinkIds());
        cIntent.putExtra("extraMultiContactNames", getLinkNames());
        cIntent.putExtra("extraPrivate", m_bIsPrivate);
        cIntent.putExtra("extraNote", ((TextView)findViewById(R.id.TextViewNote)).getText().toString());
        
        startActivity(cIntent);
	}
	
	private boolean onLongClickLocation()
	{
		// Returning true consumes the long press, so the view's context menu does not open after
		// the copy.
		onCopyLocation();
		
		return true;
	}
	
	private void onClickLocationLines()
	{
		onCopyLocation();
	}
	
	private void onCopyLocation()
	{
		// A non-empty name is copied in preference to the address text, and a toast confirms the
		// copy.
		if(m_cLocation != null)
		{
			// If we have a location name use that otherwise the location text
			if(m_cLocation.Name != null && m_cLocation.Name.length() > 0)
				App.copyToClipboard(getContext(), m_cLocation.Name);
			else
				App.copyToClipboard(getContext(), m_cLocation.getLocationText(true));
			
			DejaLink.toastMessage(getContext(), getString(R.string.record_copied_to_clipboard));
		}
	}
	
	private boolean onLongClickNotes()
	{
		// Copies the note and consumes the long press, so no context menu follows.
		onCopyNote();
		
		return true;
	}
	
	@Override
	protected int getRecordType() 
	{
		// The same type value appears in the attachment lookup and in the deletion notice.
		return 7;
	}	
}
