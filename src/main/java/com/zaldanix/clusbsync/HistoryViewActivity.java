/*
 * Shows one history record read-only and offers actions on it: swipe to other records, edit,
 * delete, copy, make a desktop shortcut, and start a follow-up event or task. onCreate calls
 * initializeView, which builds the layout and wires listeners, then loads the record whose id is
 * the last segment of a VIEW or MAIN intent's data URI. loadRecord copies fixed cursor columns
 * into the views and into m_cLocation, m_bIsPrivate and m_sCategories. Click handlers and
 * follow-up intents read those fields, so they use the data from the last load. Edits come back
 * through onActivityResult with request code 1, which either reloads the record or closes the
 * screen.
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

import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.History;
import com.zaldanix.clusbsync.database.Tasks;

import java.util.ArrayList;
import java.util.Date;

public class HistoryViewActivity extends BaseViewActivity {
	private static final String TAG = "HistoryViewActivity";
	/**
	 * Location of the loaded record, filled by loadRecord. The map, thumbnail and copy handlers
	 * read it, so before the first load they see the defaults of a new LocationInfo.
	 */
	protected LocationPickerDialog.LocationInfo m_cLocation = new LocationPickerDialog.LocationInfo();

	private TextView m_textLocation = null;
	private TextView m_textLocationLines = null;
	private TextView m_textLocationLines2 = null;
	private ImageView m_imageLocation  = null;
	private TextView m_textPriority = null;
	
	/**
	 * Set from cursor column 8 in loadRecord and sent as "extraPrivate" to the follow-up event and
	 * task screens.
	 */
	private boolean  m_bIsPrivate = false;

	@Override
	protected int getRecordType() {
		// The same type number 7 is passed for the attachment lookup and to onUserDeletedRecord.
		return 7;
	}

	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the value is already set while the base onCreate runs.
		m_cThemeClass = HistoryListActivity.class;

		super.onCreate(savedInstanceState);
		
		m_iContextMenuID = R.menu.history_view_context;

		// Android requires requestWindowFeature before setContentView, and setContentView is only
		// called later, inside initializeView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		initializeView();
	}

	protected void initializeView() {
		Intent  intent;
		
		super.initializeView();

		// On a tablet sub screen the intent stays null, so no record is loaded from a URI here;
		// loadRecord(long) is then the way to show a record.
		intent = null;
		if (isTabletSubScreen() == false) {
			intent = getIntent();
		}

		// The layout and title bar are only set up when this activity runs as its own screen.
		if (isTabletSubScreen() == false) {
			setContentView(R.layout.history_view);
			LinearLayout layoutTitle = (LinearLayout)findViewById(R.id.LinearLayoutTitle);
			TitleBarHelper.addTitleBar(this, layoutTitle, this, 26); 
		}
		
		initializeLinking(R.id.LinearLayoutLinkingList, 0, true);
		initializeCategories(R.id.LinearLayoutCategoryList, 0, true);

		// Horizontal swipes map to the base class's previous and next record navigation.
		m_gestureDetector = new GestureDetector(getContext(), new GenericGestureListener(getContext(), new GenericGestureListener.GestureListener() {
			public void onPrevious() {
				onPreviousRecord();
			}

			public void onNext() {
				onNextRecord();
			}
		}));
		
		initContextMenu();
		// The location layout is recorded as the context view id and registered for a context
		// menu, like the linking and attachment layouts.
		m_iContextViewID = R.id.LinearLayoutLocation;
		registerForContextMenu(findViewById(R.id.LinearLayoutLocation));
		registerForContextMenu(findViewById(R.id.LinearLayoutLinking));
		registerForContextMenu(findViewById(R.id.LinearLayoutAttachments));
		// Only below API level 11 does the note text view get its own context menu.
		if (App.GetSdkVersion() < 11) {
			registerForContextMenu(findViewById(R.id.TextViewNote));
		}

		setTextViewSelectable((TextView)findViewById(R.id.TextViewNote), true);
		
		getScrollView().smoothScrollTo(0, 0);		

		m_iDisplaySizeID = DejaLink.loadDisplaySize(this);
		
		// Theming support
		changeAppearance((LinearLayout)findViewById(R.id.LinearLayoutMainParent), new int[]{R.id.LinearLayoutTitle});

		updateAllFonts((LinearLayout)findViewById(R.id.LinearLayoutMain));
		updateCardTheme((LinearLayout)findViewById(R.id.LinearLayoutMain), m_iThemeID);
		((AttachmentListControl)findViewById(R.id.attachmentListControl)).setThemeID(m_iThemeID);
		
		// The "noteLinks" preference defaults to 7 and is narrowed to int. It is applied again in
		// loadRecord after the note text changes.
		noteLinksToLinkify((TextView)findViewById(R.id.TextViewNote), (int)App.getPrefLong("noteLinks", 7L));
		
		m_textLocation = (TextView)findViewById(R.id.TextViewLocation);
		m_textLocationLines = (TextView)findViewById(R.id.TextViewLocationLines);
		m_textLocationLines2 = (TextView)findViewById(R.id.TextViewLocationLines2);
		m_imageLocation = (ImageView)findViewById(R.id.ImageViewLocation);
		
		// Click listeners shared by the location views
		View.OnClickListener onMapClick = new View.OnClickListener() {
			public void onClick(View v) {
				// The map label is the location name when it is non-empty; otherwise it is the
				// composed location text. The stored latitude and longitude are passed along.
				App.launchMap(getContext(), (m_cLocation.Name != null && m_cLocation.Name.length() > 0) ? m_cLocation.Name : m_cLocation.getLocationText(true), m_cLocation.Latitude, m_cLocation.Longitude);
            }
        };

		View.OnClickListener onLinesClick = new View.OnClickListener() {
			public void onClick(View v) {
				onClickLocationLines();
            }
        };

		View.OnLongClickListener onLocationLongClick = new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				return onLongClickLocation();
			}
		};

		m_imageLocation.setOnClickListener(onMapClick);
		findViewById(R.id.LinearLayoutLocation).setOnClickListener(onMapClick);
		findViewById(R.id.imageViewLocationThumbnail).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The full image dialog opens only when MapFileOther is non-empty and that file
				// exists under the location pictures folder; otherwise the click does nothing.
				if (m_cLocation.MapFileOther != null &&
						m_cLocation.MapFileOther.length() > 0 &&
						Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + m_cLocation.MapFileOther)) {
					showImageDialog(App.getStorageLocationLocationPictures(getContext()) + m_cLocation.MapFileOther);
				}
			}
		});
		findViewById(R.id.linearLayoutLocationLines).setOnClickListener(onLinesClick);

		// Long-clicks on the location return true through onLongClickLocation, so they consume the
		// event after copying.
		findViewById(R.id.LinearLayoutLocation).setOnLongClickListener(onLocationLongClick);
		findViewById(R.id.ImageViewLocation).setOnLongClickListener(onLocationLongClick);
		findViewById(R.id.LinearLayoutNote).setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				return onLongClickNotes();
			}
		});		

		m_textPriority = (TextView)findViewById(R.id.TextViewPriority);

		// Setup the UI based on the action the user wanted to perform.
		if (intent != null && (intent.getAction().equalsIgnoreCase(Intent.ACTION_VIEW) || intent.getAction().equalsIgnoreCase(Intent.ACTION_MAIN))) {
			// Get the record from the URI
			m_uri = intent.getData();
			
			// The record id is the last URI path segment, so ".../history/42" gives 42. The
			// segment must be decimal digits, or parseLong throws.
			m_lRecordID = Long.parseLong(m_uri.getLastPathSegment());
			loadRecord();
		}
		
		// The note font size is applied after the record text has been set.
		updateNoteFontSize((TextView)findViewById(R.id.TextViewNote));
	}
	
	@Override
	public boolean loadRecord(long lRecordID) {		
		// Stores the id and reloads. It returns true only when a row was found and read without an
		// exception.
		m_lRecordID = lRecordID;
		return loadRecord();
	}

	/**
	 * Returns true only if the id is positive, App.DB is set, the cursor is non-null and has a
	 * first row, and no exception is thrown. In every other case the visibility code below hides
	 * the record's sections.
	 */
	protected boolean loadRecord() {
		Cursor cursor;
		String sLogMessage = null;
		ClxSimpleDateFormat formatYMD = ClxSimpleDateFormat.getDateFormat(getContext()); 
		ClxSimpleDateFormat formatTime = ClxSimpleDateFormat.getTimeFormat(getContext());
		boolean bReturnValue = false;
		
		try {
			// An id of 0 or less skips the query, so the result is false and the sections are
			// hidden.
			if (m_lRecordID > 0 && App.DB != null) {
				
				cursor = History.getRecord(m_lRecordID);
				if (cursor != null) {
					// Move to the first entry in the cursor
					if (cursor.moveToFirst() == true) {
						int iColumn;
						int iType;
						long lDuration;
						long lTimestamp;
	
						// Column 9 is also the subject. It is kept only for the debug log at the
						// end and stays null if no row is read.
						sLogMessage = cursor.getString(9);
						
						iColumn = 11;
						iType = cursor.getInt(iColumn);
						setTextView(R.id.TextViewType, History.getType(getContext(), iType));
	
						iColumn = 9;
						setTextView(R.id.TextViewSubject, cursor.getString(iColumn));
	
						iColumn = 10;
						setTextView(R.id.TextViewNote, cursor.getString(iColumn));
						noteLinksToLinkify((TextView)findViewById(R.id.TextViewNote), (int)App.getPrefLong("noteLinks", 7L));
						
						iColumn = 7;
						// The duration is read with getInt and shown only when it is positive;
						// zero or a negative value gives an empty string.
						lDuration = cursor.getInt(iColumn);
						if (lDuration > 0)
							setTextView(R.id.TextViewDuration, Utility.getDuration(getContext(), (int)lDuration));
						else
							setTextView(R.id.TextViewDuration, "");
	
						iColumn = 6;
						lTimestamp = cursor.getLong(iColumn);
						Date cDate = new Date(lTimestamp);
						// A timestamp of 0 counts as no time. Otherwise the value is taken as
						// milliseconds since the epoch and shown as date, a space, then time,
						// using the formats from ClxSimpleDateFormat.
						if (lTimestamp != 0)
							setTextView(R.id.TextViewTimestamp, formatYMD.format(cDate) + " " + formatTime.format(cDate));
						else
							setTextView(R.id.TextViewTimestamp, "");
	
						iColumn = 8;
						// Only the value 1 in column 8 marks the record private. The label shown
						// depends on whether the card theme is in use.
						if (cursor.getLong(iColumn) == 1) {
							if (useCardTheme() == true)
								setTextView(R.id.TextViewPrivate, getContext().getString(R.string.field_private));
							else
								setTextView(R.id.TextViewPrivate, getContext().getString(R.string.Yes));
							m_bIsPrivate = true;
						} else {
							setTextView(R.id.TextViewPrivate, "");
							m_bIsPrivate = false;
						}
						
						// Initialize the category list
						m_sCategories = null;
						// m_sCategories is cleared so a value from an earlier record is not
						// reused. When the list in column 3 is null or empty, the primary category
						// in column 2 is used instead: an empty list with primary "Work" gives
						// "Work".
						String sCategories = cursor.getString(3);
						// Only add the primary category if the list is blank
						if (sCategories == null || sCategories.length() == 0)
							sCategories = cursor.getString(2);
						addCategories(sCategories);
						if (App.useInterfaceV4OrHigher(getContext())) {
							CategoryLineView categoryLineview = (CategoryLineView)findViewById(R.id.categoryLineViewTitle);
							fillCategoryLineView(categoryLineview, sCategories);
							findViewById(R.id.categoryLineViewTitle).setVisibility(View.VISIBLE);
						}
	
						// Link data comes from columns 12 and 13, with an empty string as the
						// third argument.
						addLinks(cursor.getString(12),
								cursor.getString(13),
								"");
	
						AttachmentListControl attachmentListControl = (AttachmentListControl)findViewById(R.id.attachmentListControl);
						attachmentListControl.clearAttachments();
						// Attachments are looked up by record type 7 and this id. The section is
						// hidden when the list is empty.
						attachmentListControl.addAttachments(App.DB.getAttachmentInfos(7, m_lRecordID));
						if (attachmentListControl.getAttachments().size() == 0)
							findViewById(R.id.LinearLayoutAttachments).setVisibility(View.GONE);
						else
							findViewById(R.id.LinearLayoutAttachments).setVisibility(View.VISIBLE);
	
						updateAllFonts(attachmentListControl);
	
						// Latitude is column 20 and longitude is column 19, the reverse of their
						// column order.
						m_cLocation.Latitude = cursor.getDouble(20);
						m_cLocation.Longitude = cursor.getDouble(19);
						m_cLocation.Name = cursor.getString(18);
	
						m_cLocation.Company = cursor.getString(22);
						m_cLocation.Street = cursor.getString(23);
						m_cLocation.City = cursor.getString(24);
						m_cLocation.State = cursor.getString(25);
						m_cLocation.Zip = cursor.getString(26);
						m_cLocation.Country = cursor.getString(27);
	
						m_cLocation.MapType = cursor.getInt(28);
						m_cLocation.MapFile = cursor.getString(29);
						m_cLocation.MapFileOther = cursor.getString(30);
	
						// The name is shown first, which also clears the extra location lines when
						// it is empty. With no name, the latitude and longitude string is shown
						// only when both values are nonzero.
						setLocation(m_cLocation.Name);
						if (m_cLocation.Name == null || m_cLocation.Name.length() == 0) {
							if (m_cLocation.Latitude != 0 && m_cLocation.Longitude != 0)
								setLocation(m_cLocation.getLatLongString());
						}
	
						ImageView imageLocationMap = ((ImageView)findViewById(R.id.ImageViewLocationMap));
	
						// The map bitmap is decoded only when column 29 names a file that exists
						// under the location pictures folder.
						String sFileName = cursor.getString(29);
						if (Utility.isNullOrEmpty(sFileName) == false && imageLocationMap != null) {
							if (Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + sFileName) == true) {
								imageLocationMap.setImageBitmap(BitmapFactory.decodeFile(App.getStorageLocationLocationPictures(getContext()) + sFileName));
							}
						}
						
						sFileName = cursor.getString(30);
						ImageView imageViewLocationThumbnail = ((ImageView)findViewById(R.id.imageViewLocationThumbnail));
						boolean bMapFileThumbnailIsVisible = false;
						if (Utility.isNullOrEmpty(sFileName) == false && imageViewLocationThumbnail != null) {
							if (Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + sFileName) == true) {
								bMapFileThumbnailIsVisible = true;
								imageViewLocationThumbnail.setImageBitmap(BitmapFactory.decodeFile(App.getStorageLocationLocationPictures(getContext()) + sFileName));
							}
						}
						// The thumbnail stays visible only if its file from column 30 was found
						// and set; in every other case it is GONE.
						if (bMapFileThumbnailIsVisible == true)
							imageViewLocationThumbnail.setVisibility(View.VISIBLE);
						else
							imageViewLocationThumbnail.setVisibility(View.GONE);	
	
						// Priority - there are 3 different styles of priority
						if (Tasks.getPriorityStyle() == 2)
						{
							// Text priority field
							String sTextPriority = cursor.getString(17);
							// Priority style 2 shows the free text stored in column 17.
							m_textPriority.setText(sTextPriority);
						}
						else
						{
							// Other styles read the number in column 16. Style 1 shows it as
							// digits. Any other style maps 1 to High, 2 to Normal, and every other
							// value, such as 0 or 3, to Low.
							int iPriority = cursor.getInt(16);
							if (Tasks.getPriorityStyle() == 1)
								m_textPriority.setText(Integer.toString(iPriority));
							else // Default is high, normal, and low
							{
								if (iPriority == 1)
									m_textPriority.setText(R.string.High);
								else if (iPriority == 2)
									m_textPriority.setText(R.string.Normal);
								else 
									m_textPriority.setText(R.string.Low);
							}
						}						
						
						bReturnValue = true;
					}
	
					cursor.close();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "loadRecord()", e);
		}
		
		// The rows are refreshed after both success and failure; the boolean passed is true when
		// nothing was loaded.
		setTextVisibility(R.id.TextViewType, R.id.LinearLayoutType, (bReturnValue == false));
		setTextVisibility(R.id.TextViewSubject, R.id.LinearLayoutSubject, (bReturnValue == false));
		setTextVisibility(R.id.TextViewDuration, R.id.LinearLayoutDuration, (bReturnValue == false));
		setTextVisibility(R.id.TextViewNote, R.id.LinearLayoutNote, (bReturnValue == false));
		setTextVisibility(R.id.TextViewTimestamp, R.id.LinearLayoutTimestamp, (bReturnValue == false));
		setTextVisibility(R.id.TextViewPrivate, R.id.LinearLayoutPrivate, (bReturnValue == false));
		
		setVisibility(m_textLocation, R.id.LinearLayoutLocation, (bReturnValue == false));	
		setVisibility(m_textLocationLines, R.id.TextViewLocationLines, (bReturnValue == false));	
		setVisibility(m_textLocationLines2, R.id.TextViewLocationLines2, (bReturnValue == false));	
		setVisibility(m_textPriority, R.id.LinearLayoutPriority, (bReturnValue == false));	
		
		// If we have an item in our multi contact list show it otherwise hide it.
		String sMultiContacts = getLinkIds();
		// The linking section shows only after a successful load and only when getLinkIds returns
		// a non-empty string.
		if (sMultiContacts == null || sMultiContacts.length() == 0 || bReturnValue == false)
			findViewById(R.id.LinearLayoutLinking).setVisibility(View.GONE);
		else
			findViewById(R.id.LinearLayoutLinking).setVisibility(View.VISIBLE);

		// If we have an item in the category list show it otherwise hide it.
		if (m_sCategories == null || m_sCategories.length() == 0 || bReturnValue == false)
			findViewById(R.id.LinearLayoutCategory).setVisibility(View.GONE);
		else {
			findViewById(R.id.LinearLayoutCategory).setVisibility(View.VISIBLE);
		}
		
		// For search launches, the "extraSearchText" term is highlighted in the note and in all
		// three location text views.
		if (m_bLaunchedFromSearch == true) {
			String sTextToHighlight;
			sTextToHighlight = getIntent().getStringExtra("extraSearchText");
			highlightSearch(sTextToHighlight, (TextView)findViewById(R.id.TextViewNote));
			
			sTextToHighlight = getIntent().getStringExtra("extraSearchText");
			highlightSearch(sTextToHighlight, m_textLocation);		
			sTextToHighlight = getIntent().getStringExtra("extraSearchText");
			highlightSearch(sTextToHighlight, m_textLocationLines);		
			sTextToHighlight = getIntent().getStringExtra("extraSearchText");
			highlightSearch(sTextToHighlight, m_textLocationLines2);		
		}
		
		// The success path sets the attachment visibility itself, so this forces it hidden only
		// when the load failed.
		if (bReturnValue == false)
			findViewById(R.id.LinearLayoutAttachments).setVisibility(View.GONE);
		
		// Logs the subject read from column 9, or "null" when no row was read.
		Log.d(TAG, "loadRecord() " + sLogMessage);

		return bReturnValue;
}

	protected void onActivityResult(int iRequestCode, int iResultCode, Intent intent) {
		super.onActivityResult(iRequestCode, iResultCode, intent);

		// Request code 1 matches the one used in onEdit. Result code -10 means the record was
		// deleted, so the screen closes; any other result, including a cancel, reloads the record.
		switch (iRequestCode) {
		case 1:
			// If the user deleted the record we'll receive a Delete result code
			if (iResultCode == -10) {
				finish();
			} else {
				// Reload the record in case it was changed
				loadRecord();
			}
			break;
		}
	}

	protected void onEdit() {
		super.onEdit();
		Intent cIntent = new Intent(getContext(), HistoryEditActivity.class);
		// The edit screen gets History.CONTENT_URI with this record's id appended.
		cIntent.setData(ContentUris.withAppendedId(History.CONTENT_URI, m_lRecordID));
		cIntent.setAction(Intent.ACTION_EDIT);
		startActivityForResult(cIntent, 1);
	}

	protected void onDelete() {
		super.onDelete();
		// The callback runs once deleteHistoryConfirm calls onComplete; iReturn is not checked
		// before the deleted-record notice and finish.
		App.deleteHistoryConfirm(getContext(), m_lRecordID, new DejaLink.GenericCallback() {
			public void onComplete(int iReturn) {
				onUserDeletedRecord(7, m_lRecordID);
				finish();
			}
		});
	}
	
	/*
	 * Create the create shortcut option from the options menu.
	 */
	protected void onCreateShortcut(int iCurrentRecord) {
		Bundle bundleExtras = new Bundle();
		String sClassName = null;
		String sAction = null;
		long lID = 0;
		
		// 1 views the current record, 2 inserts a new one, and 3 edits the current one. Any other
		// value leaves the class name and action null and the id 0.
		switch (iCurrentRecord) {
		case 1: // Current record
			sClassName = HistoryViewActivity.class.getName();
			lID = m_lRecordID;
			sAction = Intent.ACTION_VIEW;
			break;
		case 2: // New record
			sClassName = HistoryEditActivity.class.getName();
			lID = 0;
			sAction = Intent.ACTION_INSERT;
			break;
		case 3: // Current record for editing
			sClassName = HistoryEditActivity.class.getName();
			lID = m_lRecordID;
			sAction = Intent.ACTION_EDIT;
			break;
		}
		
		String sLabel;
		TextView textSubject = (TextView)findViewById(R.id.TextViewSubject);
		sLabel = textSubject.getText().toString();
		// The label is the displayed subject, or "unknown" when that is empty. A new-record
		// shortcut always uses the add_journal label.
		if (sLabel == null || sLabel.length() == 0)
			sLabel = getString(R.string.unknown);
		if (iCurrentRecord == 2)
			sLabel = getString(R.string.add_journal);
			
		Uri uri = History.CONTENT_URI;  
		// An id of 0, as used for a new record, leaves the bare content URI with no id appended.
		if (lID > 0)
			uri = Uri.withAppendedPath(History.CONTENT_URI, Long.toString(lID));
					
		Shortcuts.addDesktopShortcut(getContext(), sClassName, sLabel, R.drawable.main_calendar, bundleExtras, uri, sAction);
	}
	
	protected void onCopy() {
		String sHistory = App.DB.historyToString(m_lRecordID);
		
		if (sHistory != null && sHistory.length() > 0) {
			App.copyToClipboard(getContext(), sHistory);
		}
	}

	/*
	 * Get the edit view class for this record type.
	 */
	protected Class getEditViewClass() {
		return HistoryEditActivity.class;
	}

	/*
	 * Get the URI for the edit view intent for the current record type.
	 */
	protected Uri getUriForViewEditIntent(long lRecordID) {
		return Uri.withAppendedPath(History.CONTENT_URI, Long.toString(lRecordID));
	}
	
	/*
	 * Return the text to speak for the current record, or null if the
	 * database isn't available.
	 */
	protected ArrayList<String> getTTSForRecord() {
		if (App.DB == null)
			return null;
		return App.DB.getTTSForHistory(m_lRecordID);
	}
	
	protected void setLocation(String sLocation) {
		// The text is split at newlines. On the V4 interface "A\nB\nC" gives "A", "B" and "C";
		// otherwise it gives "A" and "B\nC", the rest trimmed as one block. A null value sets null
		// on the first view and clears the other two. A leading newline gives index 0, so the
		// second search is skipped and everything after it goes to the lines view.
		int iIndex = -1, iIndex2 = -1;
		
		if (sLocation != null)
			iIndex = sLocation.indexOf("\n");
		if (iIndex > 0)
			iIndex2 = sLocation.indexOf("\n", iIndex + 1);
		
		if (iIndex < 0) {
			m_textLocation.setText(sLocation);
			m_textLocationLines.setText("");
			m_textLocationLines2.setText("");
		} else {
			m_textLocation.setText(sLocation.substring(0, iIndex).trim());
			if (App.useInterfaceV4OrHigher(getContext()) == true && iIndex2 >= 0) {
				m_textLocationLines.setText(sLocation.substring(iIndex, iIndex2).trim());
				m_textLocationLines2.setText(sLocation.substring(iIndex2).trim());
			} else {
				m_textLocationLines.setText(sLocation.substring(iIndex).trim());
				m_textLocationLines2.setText("");
			}
		}
	}
	
	protected String getNote() {
		return ((TextView)findViewById(R.id.TextViewNote)).getText().toString();
	}
	
	protected void copyToClipboard() {
		// The toast is shown even when historyToString returned nothing and nothing was copied.
		String sHistory = App.DB.historyToString(m_lRecordID);
		
		if (sHistory != null && sHistory.length() > 0) {
			App.copyToClipboard(getContext(), sHistory);
		}
		DejaLink.toastMessage(getContext(), getString(R.string.record_copied_to_clipboard));
	}
	
	protected void onCreateFollowupEvent() {
		// Store the history record on the clipboard
		copyToClipboard();
		
		// The history text is on the clipboard first. The new event then gets the normalized
		// categories, link ids and names, the private flag and the note text as extras.
		Intent intent = new Intent(getContext(), EventActivity.class);
		intent.setAction(Intent.ACTION_INSERT);
		intent.putExtra("extraCategory", Categories.getNormalizedCategoryList(m_sCategories));
		intent.putExtra("extraMultiContactIds", getLinkIds());
		intent.putExtra("extraMultiContactNames", getLinkNames());
		intent.putExtra("extraPrivate", m_bIsPrivate);
		intent.putExtra("extraNote", ((TextView)findViewById(R.id.TextViewNote)).getText().toString());
		startActivity(intent);
	}

	protected void onCreateFollowupTask() {
		// Store the history record on the clipboard
		copyToClipboard();
		
		Intent intent = new Intent(getContext(), TaskActivity.class);
		intent.setAction(Intent.ACTION_INSERT);
		intent.putExtra("extraCategory", Categories.getNormalizedCategoryList(m_sCategories));
		intent.putExtra("extraMultiContactIds", getLinkIds());
		intent.putExtra("extraMultiContactNames", getLinkNames());
		intent.putExtra("extraPrivate", m_bIsPrivate);
		intent.putExtra("extraNote", ((TextView)findViewById(R.id.TextViewNote)).getText().toString());
		startActivity(intent);
	}
	
	private boolean onLongClickLocation() {
		onCopyLocation();
		return true;
	}
	private void onClickLocationLines() {
		onCopyLocation();
	}
	
	private void onCopyLocation() {
		if (m_cLocation != null) {
			// Copies the same text the map launch uses as its label: the name if it is non-empty,
			// otherwise the composed location text.
			App.copyToClipboard(getContext(), (m_cLocation.Name != null && m_cLocation.Name.length() > 0) ?
					m_cLocation.Name :
					m_cLocation.getLocationText(true));
			DejaLink.toastMessage(getContext(), getString(R.string.record_copied_to_clipboard));
		}
	}
	
	private boolean onLongClickNotes() {
		// onCopyNote is inherited; returning true consumes the long-click.
		onCopyNote();
		return true;
	}
	
}
