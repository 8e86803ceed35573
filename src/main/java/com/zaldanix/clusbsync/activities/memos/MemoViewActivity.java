/*
 * Displays one memo record read-only and lets the user edit, delete, email, copy, share as a
 * shortcut, or swipe to neighbouring records. onCreate takes the record id from a VIEW intent, and
 * initializeView finds the views and wires their listeners. loadRecord then fills the screen from
 * the App.DB.getMemo cursor; it runs on every onResume, after an edit returns and after a privacy
 * password is verified. When a private record cannot yet be shown, the fields stay empty and an
 * unlock dialog is raised; a failed or cancelled unlock closes the activity. The shared
 * m_cLocation object is filled by loadRecord and read by the location click handlers when they
 * fire, so they always act on the last loaded record.
 */
package com.zaldanix.clusbsync.activities.memos;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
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
import com.zaldanix.clusbsync.database.Memos;
import com.zaldanix.clusbsync.dialogs.LocationPickerDialog;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;

import java.util.ArrayList;

/**
 * Read-only memo screen built on BaseViewActivity; the record id lives in m_lRecordID and every
 * reload goes through loadRecord.
 */
public class MemoViewActivity extends BaseViewActivity {
    private static final String TAG = "MemoViewActivity";

    private TextView m_textNote         = null;
    private TextView m_textSubject      = null;
    private TextView m_textPrivate      = null;
    private TextView m_textDateTime     = null;
    private TextView m_textLocation     = null;
    private TextView m_textLocationLines= null;
    private TextView m_textLocationLines2= null;
    private ImageView m_imageLocation   = null;
    /**
     * Longitude and latitude copied from the record on each load; m_cLocation holds the same two
     * values.
     */
    protected double  m_dLocationLongitude = 0;
    protected double  m_dLocationLatitude  = 0;
    /**
     * Created once and overwritten field by field on each load, so listeners built in
     * initializeView keep a valid reference across reloads.
     */
    protected LocationPickerDialog.LocationInfo m_cLocation     = new LocationPickerDialog.LocationInfo();

    @Override
    protected void onCreate(Bundle cBundle) {
        Intent      cIntent;
        
        // Set ahead of super.onCreate so the value is already in place when the base class's
        // creation runs.
        m_cThemeClass = com.zaldanix.clusbsync.activities.memos.MemosListActivity.class;
        super.onCreate(cBundle);

        cIntent = getIntent();
        // Only a VIEW launch sets the uri and record id here; any other action keeps whatever id
        // the base class holds.
        if (cIntent.getAction().equalsIgnoreCase(Intent.ACTION_VIEW))
        {
            m_uri = cIntent.getData();
            m_lRecordID = getIDFromLaunchUri();
        }
        m_iContextMenuID = R.menu.memo_view_context;
        
        // Android requires window features to be requested before content is set, and
        // initializeView calls setContentView, so this call must come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initializeView();

        // initializeView has already run at this point, so the views exist even though the
        // activity is closing; an id of exactly 0 does not finish here but makes loadRecord fail.
        if (m_lRecordID < 0)
        {  
            //The ID was invalid so exit out
            finish();
        }
    }

    @Override
    protected void initializeView()
    {
        super.initializeView();
        
        // On a tablet sub-screen no layout or title bar is set here, and the findViewById lookups
        // below resolve against whatever content is already present.
        if (!isTabletSubScreen())
        {
            setContentView(R.layout.memo_view);
            TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 18);
        }
        
        // Horizontal swipes on the screen are routed to the base class's previous and next record
        // handlers, which rely on the cursor from setupNextPreviousCursor.
        m_gestureDetector = new GestureDetector(getContext(), new GenericGestureListener(getContext(), new GenericGestureListener.GestureListener() {
            public void onPrevious()
            {
                onPreviousRecord();
            }
            public void onNext()
            {
                onNextRecord();
            }
        }));
        
        m_textSubject       = (TextView)findViewById(R.id.TextViewSubject);
        m_textNote          = (TextView)findViewById(R.id.TextViewNote);
        m_textPrivate       = (TextView)findViewById(R.id.TextViewPrivate);
        m_textDateTime      = (TextView)findViewById(R.id.TextViewDateTime);
        m_textLocation      = (TextView)findViewById(R.id.TextViewLocation);
        m_textLocationLines = (TextView)findViewById(R.id.TextViewLocationLines);
        m_textLocationLines2= (TextView)findViewById(R.id.TextViewLocationLines2);
        m_imageLocation     = (ImageView)findViewById(R.id.ImageViewLocation);
        // The link mask comes from the noteLinks preference with a default of 7; loadRecord
        // applies it again after replacing the note text.
        noteLinksToLinkify(m_textNote, (int)App.getPrefLong("noteLinks", 7L));

        initializeCategories(R.id.LinearLayoutCategoryList, 0, true);
        initializeLinking(R.id.LinearLayoutLinkingList, 0, true);

        AttachmentListControl cAttachmentListControl = (AttachmentListControl)findViewById(R.id.attachmentListControl);
        cAttachmentListControl.setThemeID(m_iThemeID);
        // A long press anywhere on the note block copies the note instead of opening a menu.
        findViewById(R.id.LinearLayoutNote).setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v)
            {
                return onLongClickNotes();
            }
        });

        initContextMenu();
        m_iContextViewID = R.id.LinearLayoutLinking;
        registerForContextMenu(findViewById(R.id.LinearLayoutLinking));
        registerForContextMenu(findViewById(R.id.LinearLayoutAttachments));
        // The note view gets its own context menu only below Honeycomb; from Honeycomb on it is
        // made selectable instead.
        if (App.GetSdkVersion() < Build.VERSION_CODES.HONEYCOMB) registerForContextMenu(m_textNote);
        registerForContextMenu(findViewById(R.id.LinearLayoutLocation));
        
        setTextViewSelectable(m_textNote, true);
        // Reset to the top so a new layout does not open partway down.
        getScrollView().smoothScrollTo(0, 0);

        m_iDisplaySizeID = DejaLink.loadDisplaySize(this);
        changeAppearance((LinearLayout) findViewById(R.id.LinearLayoutMainParent), new int[] { R.id.LinearLayoutTitle });
        updateAllFonts((ViewGroup) findViewById(R.id.LinearLayoutMainParent));
        updateCardTheme((LinearLayout) findViewById(R.id.LinearLayoutMainParent), m_iThemeID);
        updateNoteFontSize(m_textNote);

        View.OnClickListener cListener = new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The map is labelled with the location name when one is set, otherwise with the
                // composed address text, and is centred on the stored coordinates.
                App.launchMap(getContext(), m_cLocation.Name != null && m_cLocation.Name.length() > 0 ? m_cLocation.Name : m_cLocation.getLocationText(true), m_cLocation.Latitude, m_cLocation.Longitude);
            }
        };
        View.OnClickListener cListenerLines = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickLocationLines();
            }
        };
        View.OnLongClickListener cListenerLongClick = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return onLongClickLocation();
            }
        };
        
        
        // The map image and the location block share one tap and one long-press handler; the
        // address lines get their own tap handler, which copies.
        m_imageLocation.setOnClickListener(cListener);
        findViewById(R.id.LinearLayoutLocation).setOnClickListener(cListener);
        findViewById(R.id.linearLayoutLocationLines).setOnClickListener(cListenerLines);
        findViewById(R.id.LinearLayoutLocation).setOnLongClickListener(cListenerLongClick);
        m_imageLocation.setOnLongClickListener(cListenerLongClick);
        findViewById(R.id.imageViewLocationThumbnail).setOnClickListener(new View.OnClickListener() {
            public void onClick(View tv)
            {
                // The full-size picture opens only when MapFileOther is non-empty and names an
                // existing file under the location pictures folder; otherwise the tap does
                // nothing.
                if(m_cLocation.MapFileOther != null && m_cLocation.MapFileOther.length() > 0 && Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + m_cLocation.MapFileOther))
                    showImageDialog(App.getStorageLocationLocationPictures(getContext()) + m_cLocation.MapFileOther);
            }
        });
    }

    /**
     * Switches to another record id and reloads the views in place, as swipe navigation needs.
     */
    @Override
    public boolean loadRecord(long lID)
    {
        m_lRecordID = lID;
        return loadRecord();
    }
    
    /**
     * Returns true when the record was shown or is waiting for the privacy unlock; returns false
     * when the id is not positive, the database is absent, no row is found, or an exception
     * occurs. Section visibility is set from that result after the cursor is closed.
     */
    @Override
    protected boolean loadRecord()
    {
        Cursor      cCursor;
        boolean     bVerify;
        boolean     bReturn = true;
        
        bVerify = false;
        cCursor = null;

        try
        {
            // An id of 0 or less, or no open database, skips the query and counts as a failed
            // load.
            if (m_lRecordID > 0 && App.DB != null)
            {
                cCursor = App.DB.getMemo(m_lRecordID);
                if (cCursor != null)
                {
                    boolean bFound = cCursor.moveToFirst();

                    // Check to see if the record is private
                    if (cCursor.getLong(5) == 1 && !DejaLink.isPrivacyPasswordValid(true))
                        bVerify = true;

                    if (bFound)
                    {
                        String sNote;
    
                        if(bVerify == false)
                        {
                            m_textSubject.setText(cCursor.getString(1));
                            sNote = cCursor.getString(9);
                            // Notes that useHTMLNotes accepts are rendered as spans; plain notes
                            // go through fixNoteTabs.
                            if(useHTMLNotes(sNote))
                                m_textNote.setText(textToHTMLSpan(sNote)); 
                            else m_textNote.setText(fixNoteTabs(sNote));
                            // Linkify masks are applied to the current text, so they must be
                            // reapplied after every setText.
                            noteLinksToLinkify(m_textNote, (int) App.getPrefLong("noteLinks", 7L));
                            
                            // Cleared so addCategories rebuilds the list for this record only, and
                            // so the category section check below does not see a previous record's
                            // value.
                            m_sCategories = null;
                            // Column 4 is the category source; when it is null or empty, column 2
                            // is used instead.
                            sNote = cCursor.getString(4);
                            if(sNote == null || sNote.length() == 0)
                                sNote = cCursor.getString(2);
                            addCategories(sNote);
                            if (App.useInterfaceV4OrHigher(getContext()))
                            {
                                fillCategoryLineView((CategoryLineView)findViewById(R.id.categoryLineViewTitle), sNote);
                                findViewById(R.id.categoryLineViewTitle).setVisibility(View.VISIBLE);
                            }

                            // The privacy line shows the private flag together with the owner text
                            // from column 30.
                            m_bIsPrivate = cCursor.getLong(5) == 1;
                            m_textPrivate.setText(buildPrivateStringWithOwner(m_bIsPrivate, cCursor.getString(30)));

                            addLinks(cCursor.getString(10), cCursor.getString(11), "");
                            
                            AttachmentListControl cAttachmentListControl = (AttachmentListControl)findViewById(R.id.attachmentListControl);
                            
                            // Cleared before adding because loadRecord runs again on each resume
                            // and after edits; without this the attachments would be listed twice.
                            cAttachmentListControl.clearAttachments();
                            cAttachmentListControl.addAttachments(App.DB.getAttachmentInfos(4, m_lRecordID));
                            
                            // The attachments section is shown only when this record has at least
                            // one attachment.
                            if (cAttachmentListControl.getAttachments().size() == 0)
                            {
                                findViewById(R.id.LinearLayoutAttachments).setVisibility(View.GONE);
                            }
                            else
                            {
                                findViewById(R.id.LinearLayoutAttachments).setVisibility(View.VISIBLE);
                            }
                            
                            BaseActivity.updateAllFonts(cAttachmentListControl);

                            // Column 17 supplies the longitude and column 18 the latitude, for
                            // both the plain fields and m_cLocation.
                            m_dLocationLongitude = cCursor.getDouble(17);
                            m_dLocationLatitude  = cCursor.getDouble(18);
                            m_cLocation.Latitude  = cCursor.getDouble(18);
                            m_cLocation.Longitude = cCursor.getDouble(17);
                            m_cLocation.Name      = cCursor.getString(16);
                            m_cLocation.Company      = cCursor.getString(20);
                            m_cLocation.Street       = cCursor.getString(21);
                            m_cLocation.City         = cCursor.getString(22);
                            m_cLocation.State        = cCursor.getString(23);
                            m_cLocation.Zip          = cCursor.getString(24);
                            m_cLocation.Country      = cCursor.getString(25);
                            m_cLocation.MapType      = cCursor.getInt(26);
                            m_cLocation.MapFile      = cCursor.getString(27);
                            m_cLocation.MapFileOther = cCursor.getString(28);
                            // A name of null or "" with both coordinates non-zero shows the
                            // lat/long string instead; for example, a blank name at latitude 51.5,
                            // longitude -0.1 is shown as coordinates, while a blank name at
                            // latitude 0 shows no coordinates.
                            setLocation(m_cLocation.Name);
                            if((m_cLocation.Name == null || m_cLocation.Name.length() == 0) && m_cLocation.Latitude != 0 && m_cLocation.Longitude != 0)
                                setLocation(m_cLocation.getLatLongString());
                            
                            String sFilename = cCursor.getString(27);
                            ImageView cImageView = (ImageView)findViewById(R.id.ImageViewLocationMap);
                            // The map bitmap is set only when the column 27 file exists under the
                            // location pictures folder; otherwise the view keeps whatever image it
                            // had.
                            if (!Utility.isNullOrEmpty(sFilename) && cImageView != null && Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + sFilename))
                            {
                                cImageView.setImageBitmap( BitmapFactory.decodeFile(App.getStorageLocationLocationPictures(getContext()) + sFilename) );
                            }
                            
                            sFilename = cCursor.getString(28);
                            cImageView = (ImageView)findViewById(R.id.imageViewLocationThumbnail);
                            // The thumbnail follows the column 28 file and is hidden when that
                            // file is missing, so a reload onto a record without one removes the
                            // old thumbnail.
                            if (!Utility.isNullOrEmpty(sFilename) && cImageView != null && Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + sFilename))
                            {
                                cImageView.setImageBitmap( BitmapFactory.decodeFile(App.getStorageLocationLocationPictures(getContext()) + sFilename) );
                                cImageView.setVisibility(View.VISIBLE);
                            }
                            else cImageView.setVisibility(View.GONE);

                            // Column 29 holds a millisecond timestamp; 0 means no date and clears
                            // the line, and any other value is shown as the locale date and time
                            // joined by a space.
                            long lDateTime = cCursor.getLong(29);
                            if (lDateTime != 0)
                            {
                                String sDate = ClxSimpleDateFormat.getDateFormat(getContext()).format(lDateTime);
                                String sTime = ClxSimpleDateFormat.getTimeFormat(getContext()).format(lDateTime);
                                
                                m_textDateTime.setText(sDate + " " + sTime);
                            }
                            else
                            {
                                m_textDateTime.setText("");
                            }
                        }
                        else bReturn = false;
                    }
                    else bReturn = false;
                }
                else bReturn = false;
            }
            else bReturn = false;
        }
        catch (Exception ex)
        {
            // Any failure while reading the cursor, including a missing column, leaves the views
            // partly filled and reports the record as not loaded.
            Log.e(TAG, "loadRecord()", ex);
            bReturn = false;
        }
        finally
        {
            // The cursor is closed on every path, including after an exception.
            if(cCursor != null) cCursor.close();
        }

        // Each of these views is passed the inverse of the load result, so a failed load treats
        // the subject, note, privacy and location lines alike.
        setVisibility(m_textSubject,  R.id.LinearLayoutSubject, !bReturn);
        setVisibility(m_textNote,     R.id.LinearLayoutNote,    !bReturn);
        setVisibility(m_textPrivate,  R.id.LinearLayoutPrivate, !bReturn);
        setVisibility(m_textLocation, R.id.LinearLayoutLocation,!bReturn);
        setVisibility(m_textLocationLines,  R.id.TextViewLocationLines, !bReturn);
        setVisibility(m_textLocationLines2, R.id.TextViewLocationLines2, !bReturn);
        
        String sLinkIDs = getLinkIds();
        // The linking section appears only for a loaded record that has at least one link id.
        if (sLinkIDs != null && sLinkIDs.length() != 0 && bReturn)
        {
            findViewById(R.id.LinearLayoutLinking).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.LinearLayoutLinking).setVisibility(View.GONE);
        }

        // m_sCategories was reset before addCategories ran, so this reflects only the current
        // record.
        if (m_sCategories != null && m_sCategories.length() != 0 && bReturn)
        {
            findViewById(R.id.LinearLayoutCategory).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.LinearLayoutCategory).setVisibility(View.GONE);
        }
        
        // Search launches highlight the same search text in the note, subject and location views.
        if (m_bLaunchedFromSearch)
        {
            highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textNote);
            highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textSubject);
            highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textLocation);
        }
        
        if (bVerify)
        {               
            // The privacyUnlockMode preference chooses the unlock path: 0 asks for the password, 1
            // shows the unlock dialog, and 2 uses biometrics. Any other value, including the
            // default of -1, raises no dialog, but m_bShowPrivateDialog is still set.
            long lUnlockMode = App.getPrefLong(getContext(), "privacyUnlockMode", -1);
            
            m_bShowPrivateDialog = true;
            if (lUnlockMode == 0)
                showDialog(DIALOG_PASSWORD_VERIFY);
            else if (lUnlockMode == 1)
            {
                showDialog(DIALOG_UNLOCK_PRIVACY);
            }
            else if (lUnlockMode == 2)
            {
                showPrivacyDialogBiometric();
            }
            // The record exists but waits for the privacy unlock
            bReturn = true;
        }

        // On failure the attachments section is hidden even if an earlier load had shown it.
        if (!bReturn)
            findViewById(R.id.LinearLayoutAttachments).setVisibility(View.GONE);

        Log.d(TAG, "loadRecord() " + m_textSubject.getText());
        return bReturn;
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // onCreate does not load the record itself, so the first display comes from here; each
        // later resume refreshes the data in case it changed elsewhere.
        loadRecord();
    }

    @Override    
    public boolean onMenuItem(int iItemID)
    {
        // The base class handles the common items first; only the email item is added here and it
        // forces a handled result.
        boolean bResult = super.onMenuItem(iItemID);
        
        switch(iItemID)
        {
        case R.id.item_menu_email:
            onEmailMemo();
            bResult = true;
            break;
        }
        
        return bResult;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode)
        {
        case EDIT_REQUEST:
            // A deleted result closes the view because the record no longer exists; any other
            // result reloads it to show the edits.
            if(resultCode == MemoActivity.RESULT_DELETED)
                finish();
            else loadRecord();
            break;
        }
    }
    
    @Override
    public void onEdit()
    {
        super.onEdit();

        Intent  cIntent = new Intent(getContext(), MemoActivity.class);
        // The editor gets the memo content uri with this id appended and an EDIT action; its
        // result comes back through onActivityResult under EDIT_REQUEST.
        cIntent.setData(ContentUris.withAppendedId(Memos.CONTENT_URI, m_lRecordID));
        cIntent.setAction(Intent.ACTION_EDIT);
        startActivityForResult(cIntent, EDIT_REQUEST);
    }
    
    @Override
    protected void onDelete()
    {
        super.onDelete();

        // The callback runs only once the delete completes; it reports the deletion with the
        // record type used elsewhere in this class and then closes the view.
        App.deleteMemoConfirm(getContext(), m_lRecordID, new DejaLink.GenericCallback() {
            @Override
            public void onComplete(int type)
            {
                onUserDeletedRecord(4, m_lRecordID);
                finish();
            }
        });
    }
    
    @Override
    protected void onPasswordVerified()
    {
        super.onPasswordVerified();
        loadRecord();
    }

    @Override
    protected void onPasswordFailed(String sMessage)
    {
        super.onPasswordFailed(sMessage);
        finish();
    }

    @Override
    protected void onPasswordCanceled()
    {
        super.onPasswordCanceled();
        finish();
    }

    /**
     * Sends the displayed subject as the first line of the body followed by the displayed note;
     * the mail subject is the localized Memos label and the type is text/csv.
     */
    protected void onEmailMemo()
    {
        Intent cIntent;
        
        cIntent = new Intent(Intent.ACTION_SEND);
        String strSubject = m_textSubject.getText().toString() + "\n";
        cIntent.putExtra(Intent.EXTRA_TEXT, strSubject + m_textNote.getText().toString());
        cIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.Memos));
        cIntent.setType("text/csv");
        startActivity(cIntent);
    }
    
    /**
     * Builds a cursor of _id and private columns in the same order as the screen the user came
     * from, and records this memo's position in it for swipe navigation. Returns true when the
     * base class already supplied one or a new one was opened.
     */
    @Override
    protected boolean setupNextPreviousCursor()
    {
        String[] m_sFields;
        String m_sSelection;
        String m_sSortOrder;
        String m_sSelectionArgs[];
        boolean bResult = false;
        ArrayList<String> arrayCategories = new ArrayList<String>();
        
        if(App.DB == null)    return false;
        // A cursor built once is reused, because the block below only runs while m_cCursorListIds
        // is null.
        if(super.setupNextPreviousCursor())    return true;
        
        try
        {
            if (m_cCursorListIds == null)
            {
                // A search launch repeats the search with the same text, search selection,
                // language and category filters, so the order matches the search results list.
                if (m_bLaunchedFromSearch)
                {
                    int iMemoSearchSelection = App.DB.getSearchSelection();
                    String sTextToFind = getIntent().getStringExtra("extraSearchText");

                    String[] sResults = { "_id" , "private" };
                    
                    // Get the category filters that were passed in.
                    String[] sCategoryFilters = getIntent().getStringArrayExtra("extraCategoryFilters");

                    ClSqlDatabase.QueryInfo cQueryInfo = App.DB.getMemoSearchQuery(sResults, sTextToFind, iMemoSearchSelection, getLanguage(), sCategoryFilters);
                    m_sFields = cQueryInfo.m_sFields;
                    m_sSelection = cQueryInfo.m_sSelection;
                    m_sSelectionArgs = cQueryInfo.m_sSelectionArgs;
                    m_sSortOrder = cQueryInfo.m_sSortOrder;
                    m_cCursorListIds = App.DB.getMemos(m_sFields, m_sSelection, m_sSelectionArgs, m_sSortOrder);

                    if (m_cCursorListIds != null)
                    {    
                        // Walks forward until the row id matches this record, counting steps; with
                        // ids 12, 7, 30 and the current id 30 the position ends at 2. If the id is
                        // absent, the position ends equal to the row count.
                        m_iIdPosition = 0;
                        boolean bFoundId = m_cCursorListIds.moveToFirst();
                        while (bFoundId && m_cCursorListIds.getLong(0) != m_lRecordID)
                        {
                            bFoundId = m_cCursorListIds.moveToNext();
                            m_iIdPosition++;
                        }
                        bResult = true;
                    }
                }
                else
                {
                    // Outside search, the last query and cursor position that MemosListActivity
                    // kept in static fields are replayed; a negative position means there is no
                    // list to follow.
                    if(MemosListActivity.m_cLastQueryInfo != null && MemosListActivity.m_iCursorPosition >= 0 && App.DB != null)
                    {
                        m_sFields        = new String[2];
                        m_sFields[0]     = "_id";
                        m_sFields[1]     = "private";
                        
                        m_cCursorListIds = App.DB.getMemos(m_sFields, MemosListActivity.m_cLastQueryInfo.m_sSelection, MemosListActivity.m_cLastQueryInfo.m_sSelectionArgs, MemosListActivity.m_cLastQueryInfo.m_sSortOrder, MemosListActivity.m_cLastQueryInfo.m_bJoinCategory, null, MemosListActivity.m_cLastQueryInfo.m_bJoinContacts);
                        if (m_cCursorListIds != null)
                        {
                            // The position is taken from the list screen rather than searched for,
                            // so it assumes the rows have not changed order since that list was
                            // shown.
                            m_iIdPosition = MemosListActivity.m_iCursorPosition;
                            m_cCursorListIds.moveToPosition(m_iIdPosition);
                            bResult = true;
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "setupNextPreviousCursor()", ex);
        }
        return bResult;
    }

    /**
     * Builds a home-screen shortcut whose target depends on the option: viewing or editing this
     * memo, with editing focused on the note field, or adding a new memo with id 0 and an INSERT
     * action.
     */
    @Override
    protected void onCreateShortcut(int iType)
    {
        String      sLaunchActivity = null;
        Uri         cUri = null;
        String      sAction = null;
        long        lRecordID = 0;
        Bundle      cBundle = new Bundle();

        switch(iType)
        {
        case SHORTCUT_OPTION_VIEW:
            sLaunchActivity = MemoViewActivity.class.getName();
            lRecordID = m_lRecordID;
            sAction = Intent.ACTION_VIEW;
            break;
        case SHORTCUT_OPTION_ADD:
            sLaunchActivity = MemoActivity.class.getName();
            lRecordID = 0;
            sAction = Intent.ACTION_INSERT;
            break;
        case SHORTCUT_OPTION_EDIT:
            sLaunchActivity = MemoActivity.class.getName();
            lRecordID = m_lRecordID;
            cBundle.putInt("extraFocusField", MemoActivity.FOCUS_NOTE);
            sAction = Intent.ACTION_EDIT;
            break;
        }
        
        String sSubject = m_textSubject.getText().toString();
        // An empty subject falls back to the "unknown" label, and a type value of 2 always uses
        // the add-memo label.
        if (sSubject == null || sSubject.length() == 0) sSubject = getString(R.string.unknown);
        if (iType == 2) sSubject = getString(R.string.add_memo);
        
        cUri = Memos.CONTENT_URI;
        // Only a positive id is appended, so the add shortcut points at the bare memo content uri.
        if(lRecordID > 0) cUri = Uri.withAppendedPath(Memos.CONTENT_URI, Long.toString(lRecordID));
        Shortcuts.addDesktopShortcut(getContext(), sLaunchActivity, sSubject, R.drawable.main_notepad, cBundle, cUri, sAction);
    }

    @Override
    protected void onCopy()
    {
        String sText;
        
        // The clipboard text comes from the database rendering of the record, not from the views,
        // and nothing is copied when it is null or empty.
        sText = App.DB.memoToString(m_lRecordID);
        if (sText != null && sText.length() > 0)
        {
            App.copyToClipboard(getContext(), sText);
        }
    }

    @Override
    protected Class getEditViewClass()
    {
        return MemoActivity.class;
    }

    /**
     * Uses the id passed in, which shadows the field of the same name, to build the memo content
     * uri.
     */
    @Override
    protected Uri getUriForViewEditIntent(long m_lRecordID)
    {
        return Uri.withAppendedPath(Memos.CONTENT_URI, Long.toString(m_lRecordID)); 
    }
    
    @Override
    protected ArrayList<String> getTTSForRecord()
    {
        // Without an open database there is no text to speak, and null is returned.
        if(App.DB == null) return null;
        return App.DB.getTTSForMemo(m_lRecordID);
    }
    
    /**
     * Joins the displayed subject and note with a newline, leaving the note alone when the subject
     * is empty.
     */
    @Override
    protected String getNote()
    {
        String sSubject, sNote;
        
        sSubject = m_textSubject.getText().toString();
        sNote = m_textNote.getText().toString();
        if (sSubject != null && sSubject.length() > 0) sNote = sSubject + "\n" + sNote;
        return sNote;
    }
    
    /**
     * Returns true so the long press counts as handled after the note is copied.
     */
    private boolean onLongClickNotes()
    {
        onCopyNote();
        return true;
    }
    
    /**
     * Delegates to the base class with the three location text views this layout provides.
     */
    protected void setLocation(String sLocation)
    {
        setLocation(sLocation, m_textLocation, m_textLocationLines, m_textLocationLines2);
    }
    
    private boolean onLongClickLocation()
    {
        onCopyLocation();
        return true;
    }
    
    private void onClickLocationLines()
    {
        onCopyLocation();
    }
    
    /**
     * Copies the location name when one is set, otherwise the composed address text, then shows a
     * confirmation toast.
     */
    private void onCopyLocation()
    {
        if (m_cLocation != null)
        {
            App.copyToClipboard(getContext(), m_cLocation.Name != null && m_cLocation.Name.length() > 0 ? m_cLocation.Name: m_cLocation.getLocationText(true));
            DejaLink.toastMessage(getContext(), getString(R.string.record_copied_to_clipboard));        
        }
    }

    @Override
    protected int getMenuId()
    {
        return R.menu.memo_view;
    }

    /**
     * The same value is used for attachment lookups and the deletion notice in this class.
     */
    @Override
    protected int getRecordType()
    {
        return 4;
    }
}
