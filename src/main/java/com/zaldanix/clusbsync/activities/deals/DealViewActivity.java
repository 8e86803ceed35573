/*
 * Displays one deal record read-only. onCreate checks the launching intent and calls
 * initializeView, which binds the views, sets up the click, long-click and swipe listeners, and
 * takes the record id from the intent URI. loadRecord then fills every view from a single database
 * cursor row. loadRecord runs again from onResume, when the edit screen returns through
 * onActivityResult, and after the privacy password is verified, so the screen tracks the stored
 * row. A private row stays blank until the unlock flow succeeds, and failing or cancelling that
 * flow closes the screen. The location object that loadRecord fills is shared with the map,
 * thumbnail and copy handlers, and the record id drives edit, delete, copy, shortcut and
 * next/previous navigation.
 */
package com.zaldanix.clusbsync.activities.deals;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.GenericGestureListener;
import com.zaldanix.clusbsync.Icons;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.Shortcuts;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.BaseViewActivity;
import com.zaldanix.clusbsync.controls.AttachmentListControl;
import com.zaldanix.clusbsync.controls.CategoryLineView;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Deals;
import com.zaldanix.clusbsync.database.Expenses;
import com.zaldanix.clusbsync.dialogs.LocationPickerDialog;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class DealViewActivity extends BaseViewActivity
{
    /**
     * Debug string.
     */
    private static final String TAG = "DealViewActivity";

    /**
     * Set to true only when the edit screen hands back an intent in onActivityResult. It is
     * written to the saved instance state bundle under its own field name and read back on
     * restore, so it survives activity recreation.
     */
    protected boolean m_bEditedRecord = false;

    // Non-persistent private variables
    private ScrollView  m_scrollFields = null;
    /**
     * These views are looked up by id in initializeView and filled by loadRecord. As a tablet sub
     * screen this class makes no setContentView call, so the lookups run against whatever layout
     * is already set.
     */
    private TextView    m_textSubject = null;
    private TextView    m_textOpenDate = null;
    private TextView    m_textEstimatedCloseDate = null;
    private TextView    m_textActualCloseDate = null;
    private TextView    m_textPrivate = null;
    private TextView    m_textStatus = null;
    private TextView    m_textNote = null;
    /**
     * The block probability view is cleared by loadRecord whenever a total is shown. The inline
     * copy keeps the percentage and is only hidden when the probability is 0.
     */
    private TextView    m_textProbabilty = null;
    private TextView    m_textProbabiltyInline = null;
    /**
     * The name line and the two address line views are always passed together to the base
     * setLocation overload, and a tap on the address lines copies the location.
     */
    private TextView    m_textLocation = null;
    private TextView    m_textLocationLines = null;
    private TextView    m_textLocationLines2 = null;
    /**
     * Tapping this image opens the map at the stored coordinates, and a long press copies the
     * location text.
     */
    private ImageView   m_imageLocation = null;
    /**
     * The total, cost, profit and weighted-profit views are filled from currency-formatted strings
     * in loadRecord. Total and cost show empty text for "0" and "0.00".
     */
    private TextView    m_textTotal = null;
    private TextView    m_textCost = null;
    private TextView    m_textProfit = null;
    private TextView    m_textWeightedTotal = null;
    private TextView    m_textCustom1 = null;
    private TextView    m_textCustom2 = null;

    /**
     * Derived in initializeView by taking a local calendar for now, zeroing hour, minute, second
     * and millisecond to get local midnight, and passing those milliseconds through
     * Utility.DateToGMT.
     */
    private long        m_lCurrentDay = 0;  // The current day set to the midnight GMT/UTC for today
    private boolean     m_bCompletedWhileOnScreen = false;

    /**
     * Copied from cursor columns 20 (longitude) and 21 (latitude) on every load. These are the
     * same values stored in m_cLocation.Longitude and m_cLocation.Latitude.
     */
    protected double    m_dLocationLongitude = 0.0;
    protected double    m_dLocationLatitude = 0.0;

    /**
     * Created once with the activity and overwritten field by field on each successful load. The
     * map click, thumbnail click and copy handlers all read it, so they act on the most recently
     * loaded record.
     */
    protected LocationPickerDialog.LocationInfo m_cLocation = new LocationPickerDialog.LocationInfo();
    /**
     * Currency details keyed by currency type id, fetched once in initializeView. loadRecord looks
     * up cursor column 39 here. A missing entry means no symbol is added and amounts are shown as
     * plain numbers.
     */
    protected HashMap<Long, ClSqlDatabase.ExpenseCurrencyInfo> m_hashCurrencyInfo = null;

    /** Intent extra reference to a boolean flag to indicate a home button should be displayed */
    public static final String EXTRA_HOME_BUTTON = "extraHomeButton";

    /*-****************************
     * System Functions
     ******************************/

    @Override
    protected void onCreate(Bundle icicle)
    {
        // Assigned before super.onCreate so the value is already in place while the base class's
        // onCreate runs.
        m_cThemeClass = DealListActivity.class;

        super.onCreate(icicle);

        // Make sure there is an intent passed in, we need it
        Intent intent = getIntent();
        // initializeView parses the record id from the URI's last path segment, so a missing
        // intent or URI ends the activity here before any view is bound.
        if (intent == null || intent.getData() == null)
        {
            Log.d(TAG, "onCreate() failed, invalid intent/uri");
            finish();
            return;
        }

        m_iContextMenuID = R.menu.deal_view_context;
        // Android requires requestWindowFeature to be called before setContentView, and
        // setContentView happens inside initializeView. Moving this line after initializeView
        // would throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        initializeView();
    }

    /**
     * Set up the views, listeners and appearance of this screen.
     */
    @Override
    protected void initializeView()
    {
        super.initializeView();

        boolean        bHomeButton = false;
        Intent         intent = null;
        
        // As a tablet sub screen the intent is ignored entirely: there is no home-button flag, no
        // layout of its own, no title bar, and no record id from a URI. The id then has to arrive
        // through loadRecord(long).
        if (isTabletSubScreen() == false)
        {
            intent = getIntent();
        }
        
        if (intent != null)
        {
            bHomeButton = intent.getBooleanExtra(EXTRA_HOME_BUTTON, false);
        }

        if (isTabletSubScreen() == false)
        {
            setContentView(R.layout.deal_view);

            // Title Bar
            TitleBarHelper.addTitleBar(this, (LinearLayout) findViewById(R.id.LinearLayoutTitle), this, 73);
            if (bHomeButton == true) TitleBarHelper.modifyTitleBar(this, (LinearLayout) findViewById(R.id.LinearLayoutTitle), 1, 3, 0);
        }

        m_scrollFields = (ScrollView) findViewById(R.id.ScrollView01);
        m_textSubject = (TextView) findViewById(R.id.TextViewSubject);
        m_textOpenDate = (TextView) findViewById(R.id.TextViewOpenDate);
        m_textEstimatedCloseDate = (TextView) findViewById(R.id.TextViewEstimatedCloseDate);
        m_textActualCloseDate = (TextView) findViewById(R.id.TextViewActualCloseDate);
        m_textPrivate = (TextView) findViewById(R.id.TextViewPrivate);
        m_textStatus = (TextView) findViewById(R.id.TextViewStatus);
        m_textNote = (TextView) findViewById(R.id.TextViewNote);
        m_textProbabilty = (TextView) findViewById(R.id.TextViewProbability);
        m_textProbabiltyInline = (TextView) findViewById(R.id.TextViewProbabilityInline);
        m_textLocation = (TextView) findViewById(R.id.TextViewLocation);
        m_textLocationLines = (TextView) findViewById(R.id.TextViewLocationLines);
        m_textLocationLines2 = (TextView) findViewById(R.id.TextViewLocationLines2);
        m_imageLocation = (ImageView) findViewById(R.id.ImageViewLocation);
        // Loaded once per view setup rather than per record, so every later loadRecord call reuses
        // the same currency map.
        m_hashCurrencyInfo = App.DB.getExpenseCurrencyInfoMap();

        m_textTotal = (TextView) findViewById(R.id.textViewTotal);
        m_textCost = (TextView) findViewById(R.id.textViewCost);
        m_textProfit = (TextView) findViewById(R.id.textViewProfit);
        m_textWeightedTotal = (TextView) findViewById(R.id.textViewWeightedTotal);

        m_textCustom1 = (TextView) findViewById(R.id.textViewCustom1);
        m_textCustom2 = (TextView) findViewById(R.id.textViewCustom2);

        // Set up the linking and category controls
        initializeLinking(R.id.LinearLayoutLinkingList, 0, true);
        // Linking and category lists are prepared empty here. loadRecord fills them through
        // addLinks and addCategories.
        initializeCategories(R.id.LinearLayoutCategoryList, 0, true);

        // Both text views use the "noteLinks" preference with a default of 7. loadRecord applies
        // the same call again after it sets new text.
        noteLinksToLinkify(m_textSubject, (int) App.getPrefLong("noteLinks", 7));
        noteLinksToLinkify(m_textNote, (int) App.getPrefLong("noteLinks", 7));
        
        // Builds local midnight for today, e.g. 14:35:12.250 becomes 00:00:00.000 on the same
        // local date, before the DateToGMT conversion.
        Calendar tempCalendar = Calendar.getInstance();
        tempCalendar.set(Calendar.HOUR_OF_DAY, 0);
        tempCalendar.set(Calendar.MINUTE, 0);
        tempCalendar.set(Calendar.SECOND, 0);
        tempCalendar.set(Calendar.MILLISECOND, 0);
        m_lCurrentDay = Utility.DateToGMT(tempCalendar.getTimeInMillis());

        // Only VIEW and MAIN intents supply the id, e.g. a URI ending in "/42" sets m_lRecordID to
        // 42. Any other action leaves the id as it was.
        if (intent != null
                && (intent.getAction().equalsIgnoreCase(Intent.ACTION_VIEW)
                || intent.getAction().equalsIgnoreCase(Intent.ACTION_MAIN)))
        {
            m_uri = intent.getData();
            m_lRecordID = Long.parseLong(m_uri.getLastPathSegment());
        }

        // Swipe gestures are turned by GenericGestureListener into calls to onPreviousRecord and
        // onNextRecord, which step to neighbouring deals.
        m_gestureDetector = new GestureDetector(getContext(), new GenericGestureListener (
            getContext(), new GenericGestureListener.GestureListener()
        {
            @Override public void onPrevious() 
            {
                onPreviousRecord();
            }
            @Override public void onNext()
            {
                onNextRecord();
            }
        }));
        
        OnClickListener onClickMap = new OnClickListener(){
            @Override
            public void onClick(View view)
            {
                // The map label prefers the location name and falls back to getLocationText(true)
                // when the name is null or empty. The coordinates always come from the last loaded
                // record.
                App.launchMap(getContext(),
                        (m_cLocation.Name != null && m_cLocation.Name.length() > 0) ? m_cLocation.Name : m_cLocation.getLocationText(true),
                        m_cLocation.Latitude,
                        m_cLocation.Longitude);
            }
        };
        
        OnClickListener onClickLocationLines = new OnClickListener(){
            @Override
            public void onClick(View view)
            {
                DealViewActivity.this.onClickLocationLines();
            }
        };

        // Returning true consumes the long press, so the context menu registered on the location
        // row is not opened by that same press; the location is copied instead.
        OnLongClickListener onLongClickLocation = new OnLongClickListener(){
            @Override
            public boolean onLongClick(View view)
            {
                return DealViewActivity.this.onLongClickLocation();
            }
        };

        // The map image and the whole location row share the tap and long-press handlers. The
        // address lines row only has the tap handler, which also copies.
        m_imageLocation.setOnClickListener(onClickMap);
        findViewById(R.id.LinearLayoutLocation).setOnClickListener(onClickMap);
        findViewById(R.id.linearLayoutLocationLines).setOnClickListener(onClickLocationLines);
        findViewById(R.id.LinearLayoutLocation).setOnLongClickListener(onLongClickLocation);
        m_imageLocation.setOnLongClickListener(onLongClickLocation);

        findViewById(R.id.LinearLayoutNote).setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return onLongClickNotes();
            }
        });

        // The location, linking and attachment rows get context menus. The note view is registered
        // only below SDK 11. setTextViewSelectable below is applied to the note on every SDK
        // version.
        initContextMenu();
        m_iContextViewID = R.id.LinearLayoutLocation;

        registerForContextMenu(findViewById(R.id.LinearLayoutLocation));
        registerForContextMenu(findViewById(R.id.LinearLayoutLinking));
        registerForContextMenu(findViewById(R.id.LinearLayoutAttachments));
        if (App.GetSdkVersion() < 11) 
        {
            registerForContextMenu(m_textNote);
        }

        setTextViewSelectable(m_textNote, true);

        // Starts each view setup at the top of the field list.
        getScrollView().smoothScrollTo(0, 0);
        
        findViewById(R.id.imageViewLocationThumbnail).setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View view)
            {
                // The thumbnail tap opens the full image only when MapFileOther is non-empty and
                // names an existing file under the location-pictures storage path. In any other
                // case the tap does nothing.
                if (m_cLocation.MapFileOther != null
                        && m_cLocation.MapFileOther.length() > 0)
                {
                    if (Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + m_cLocation.MapFileOther) == true)
                    {
                        showImageDialog(App.getStorageLocationLocationPictures(getContext()) + m_cLocation.MapFileOther);
                    }
                }
            }
        });

        // Tell the system to keep track of the display size scaling and update it when necessary
        m_iDisplaySizeID = DejaLink.loadDisplaySize(this);

        // Appearance, fonts and card theme are applied after all views are bound, so they reach
        // every child of these layouts.
        changeAppearance((LinearLayout) findViewById(R.id.LinearLayoutMainParent), new int[]{R.id.LinearLayoutTitle, R.id.textViewSnoozeTimeUnits});
        updateAllFonts(((LinearLayout) findViewById(R.id.LinearLayoutButtons)));
        updateAllFonts(((LinearLayout) findViewById(R.id.LinearLayoutMain)));
        updateCardTheme((LinearLayout) findViewById(R.id.LinearLayoutMain), m_iThemeID);
        AttachmentListControl attachmentListControl = (AttachmentListControl) findViewById(R.id.attachmentListControl);
        // The attachment control gets the same theme id as the card layout, keeping the
        // attachments list consistent with the rest of the screen.
        attachmentListControl.setThemeID(m_iThemeID);

        // Applied last so the note's font size is set after updateAllFonts has run on the main
        // layout that contains the note.
        updateNoteFontSize(m_textNote);
    }

    @Override
    public boolean loadRecord(long lRecordID) 
    {
        // Stores the id before loading, so later reloads from onResume, onActivityResult or
        // onPasswordVerified use the same record.
        m_lRecordID = lRecordID;
        return loadRecord();
    }

    /**
     * Reads the deal row for m_lRecordID and fills every view by fixed cursor column position.
     * Visibility of each row is then set from whether the fill succeeded. A private row without a
     * valid privacy password is not filled; it triggers the unlock dialog chosen by preference.
     * The method returns true on every path.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected boolean loadRecord()
    {
        boolean           bLoaded = false;
        Cursor            cursor = null;
        int               i, iCount;
        boolean           bPrivatePassword = false;

        ClxSimpleDateFormat.getDateFormat(getContext());
        ClxSimpleDateFormat.getTimeFormat(getContext());

        // Dates are formatted in UTC so an untimed value stored as midnight UTC shows the same
        // calendar day on any device. For example, that instant formatted in a UTC-5 zone would
        // otherwise fall on the previous day.
        ClxSimpleDateFormat sdfGMT = ClxSimpleDateFormat.getDateFormat(getContext());
        ClxSimpleDateFormat stfGMT = ClxSimpleDateFormat.getTimeFormat(getContext());
        sdfGMT.setTimeZone(TimeZone.getTimeZone("UTC"));
        stfGMT.setTimeZone(TimeZone.getTimeZone("UTC"));
            
        try
        {
            // Get this deal
            if (m_lRecordID > 0 
                    && App.DB != null)
            {
                cursor = App.DB.getDeal(m_lRecordID);
            }

            if (cursor != null)
            {
                bLoaded = cursor.moveToFirst();
                if (bLoaded == true)
                {
                    // Column 12 is read as the private flag. A private row is only filled when
                    // DejaLink.isPrivacyPasswordValid(true) reports valid. Otherwise nothing is
                    // filled, and the unlock dialog is raised near the end of the method.
                    bPrivatePassword = cursor.getLong(12) == 1 && !DejaLink.isPrivacyPasswordValid(true);
                    if (bLoaded == true && bPrivatePassword == false)
                    {
                        m_textSubject.setText(cursor.getString(1));
                        
                        // Column 5 holds the note. A note containing a tab is written to the debug
                        // log before rendering.
                        String sNote = cursor.getString(5);

                        if (sNote != null
                                && sNote.contains("\t"))
                        {
                            Log.d(TAG, "Note: " + sNote);
                        }

                        // Plain notes pass through fixNoteTabs. If setting that text throws, tabs
                        // are swapped for three spaces and the note is set directly. HTML notes
                        // fall back to the raw text when textToHTMLSpan throws.
                        if (useHTMLNotes(sNote) == false)
                        {
                            try{
                                m_textNote.setText(fixNoteTabs(sNote));
                            }
                            catch(Exception noteException)
                            {
                                Log.e(TAG, "m_textNote.setText()", noteException);
                                if (sNote != null)
                                {
                                    sNote = sNote.replace("\t", "   ");
                                }
                                m_textNote.setText(sNote);
                            }
                        }
                        else
                        {
                            try
                            {
                                m_textNote.setText(textToHTMLSpan(sNote));
                            }
                            catch(Exception noteException)
                            {
                                Log.e(TAG, "m_textNote.setText(textToHTMLSpan(sNote))", noteException);
                                m_textNote.setText(sNote);
                            }
                        }

                        // The status label comes from the stage list for the stage in column 37.
                        // The first entry that matches both that stage and the status in column 9
                        // supplies the name. When nothing matches, setText is not called and the
                        // view keeps its earlier text.
                        long lStage = cursor.getLong(37);
                        long lStatus = cursor.getLong(9);
                        ArrayList<Deals.DealStageInfo> arrayStages = Deals.getStages(getContext(), lStage);
                        iCount = arrayStages.size();
                        for (i = 0; i < iCount; i++)
                        {
                            if (arrayStages.get(i).Stage == lStage
                                    && arrayStages.get(i).Status == lStatus)
                            {
                                m_textStatus.setText(arrayStages.get(i).Name);
                                break;
                            }
                        }

                        
                        // Column 10 holds a whole-number percentage, e.g. 40 shows "40%". The
                        // inline copy is hidden at 0.
                        int iProbability = cursor.getInt(10);
                        m_textProbabilty.setText(Integer.toString(iProbability) + "%");
                        
                        m_textProbabiltyInline.setText(Integer.toString(iProbability) + "%");
                        m_textProbabiltyInline.setVisibility(iProbability > 0 ? View.VISIBLE : View.GONE);

                        noteLinksToLinkify(m_textSubject, (int) App.getPrefLong("noteLinks", 7));
                        noteLinksToLinkify(m_textNote, (int) App.getPrefLong("noteLinks", 7));

                        // Cleared before addCategories so the category section check near the end
                        // looks at this load only. Column 8 is used, falling back to column 2 when
                        // it is null or empty.
                        m_sCategories = null;
                        String sCategories = cursor.getString(8);
                        if (sCategories == null
                                || sCategories.length() == 0)
                        {
                            sCategories = cursor.getString(2);
                        }
                        addCategories(sCategories);
                        // The title category line is filled and shown only for interface version 4
                        // or higher. Otherwise its visibility is not touched here.
                        if (App.useInterfaceV4OrHigher(getContext()) == true)
                        {
                            fillCategoryLineView((CategoryLineView) findViewById(R.id.categoryLineViewTitle), sCategories);
                            findViewById(R.id.categoryLineViewTitle).setVisibility(View.VISIBLE);
                        }
                        
                        // Column 11 is the open date. Each of the three dates is normalized by
                        // verifyUntimedDateInUTC. A result of 0 leaves the view empty instead of
                        // showing the epoch day. Card themes wrap the date in a labelled string.
                        long lDate = cursor.getLong(11);
                        lDate = Utility.verifyUntimedDateInUTC(lDate);
                        Date dActualDate = new Date(lDate);
                        if (lDate != 0)
                        {
                            if (useCardTheme() == true)
                            {
                                m_textOpenDate.setText(Utility.getString(getString(R.string.starts_on), sdfGMT.format(dActualDate)));
                            }
                            else
                            {
                                m_textOpenDate.setText(sdfGMT.format(dActualDate));
                            }
                        }
                        else
                        {
                            m_textOpenDate.setText("");
                        }
                        
                        // Column 3 is the estimated close date, handled exactly like the open
                        // date.
                        lDate = cursor.getLong(3);
                        lDate = Utility.verifyUntimedDateInUTC(lDate);
                        dActualDate = new Date(lDate);
                        if (lDate != 0)
                        {
                            if (useCardTheme() == true)
                            {
                                m_textEstimatedCloseDate.setText(Utility.getString(getString(R.string.close_on), sdfGMT.format(dActualDate)));
                            }
                            else
                            {
                                m_textEstimatedCloseDate.setText(sdfGMT.format(dActualDate));
                            }
                        }
                        else
                        {
                            m_textEstimatedCloseDate.setText("");
                        }

                        // Column 4 is the actual close date, handled the same way with its own
                        // label string.
                        lDate = cursor.getLong(4);
                        lDate = Utility.verifyUntimedDateInUTC(lDate);
                        dActualDate = new Date(lDate);
                        if (lDate != 0)
                        {
                            if (useCardTheme() == true)
                            {
                                m_textActualCloseDate.setText(Utility.getString(getString(R.string.closed_on), sdfGMT.format(dActualDate)));
                            }
                            else
                            {
                                m_textActualCloseDate.setText(sdfGMT.format(dActualDate));
                            }
                        }
                        else
                        {
                            m_textActualCloseDate.setText("");
                        }

                        // Record is private so show the private banner
                        if (cursor.getLong(12) == 1)
                        {
                            m_bIsPrivate = true;
                        }
                        else
                        {
                            m_bIsPrivate = false;
                        }
                        String sPrivateString = buildPrivateStringWithOwner(m_bIsPrivate, cursor.getString(42));
                        m_textPrivate.setText(sPrivateString);

                        // Fill in any linking (account/contacts) that occur for this deal
                        addLinks(cursor.getString(13), cursor.getString(14), "");

                        // Longitude and latitude come from columns 20 and 21, and the location
                        // text fields from column 6 and columns 26 to 31. The map type and the two
                        // map file names come from columns 32 to 34.
                        m_dLocationLongitude = cursor.getDouble(20);
                        m_dLocationLatitude = cursor.getDouble(21);
                        m_cLocation.Latitude = cursor.getDouble(21);
                        m_cLocation.Longitude = cursor.getDouble(20);
                        m_cLocation.Name = cursor.getString(6);
                        m_cLocation.Company = cursor.getString(26);
                        m_cLocation.Street = cursor.getString(27);
                        m_cLocation.City = cursor.getString(28);
                        m_cLocation.State = cursor.getString(29);
                        m_cLocation.Zip = cursor.getString(30);
                        m_cLocation.Country = cursor.getString(31);
                        m_cLocation.MapType = cursor.getInt(32);
                        m_cLocation.MapFile = cursor.getString(33);
                        m_cLocation.MapFileOther = cursor.getString(34);

                        setLocation(m_cLocation.Name);
                        // Coordinates become the label only when the name is empty and both values
                        // are non-zero. For example, latitude 48.1 and longitude 11.5 show the
                        // lat/long string, while a latitude of exactly 0.0 keeps the empty name.
                        if ((m_cLocation.Name == null || m_cLocation.Name.length() == 0) && m_cLocation.Latitude != 0 && m_cLocation.Longitude != 0)
                        {
                            setLocation(m_cLocation.getLatLongString());
                        }

                        // The map image from column 33 is decoded only when the name is non-empty,
                        // the view exists and the file exists under the location-pictures path.
                        String sMapFile = cursor.getString(33);
                        ImageView imageViewLocationMap = (ImageView) findViewById(R.id.ImageViewLocationMap);
                        if (Utility.isNullOrEmpty(sMapFile) == false
                                && imageViewLocationMap != null
                                && Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + sMapFile) == true)
                        {
                            Bitmap bitmapMap = BitmapFactory.decodeFile(App.getStorageLocationLocationPictures(getContext()) + sMapFile);
                            imageViewLocationMap.setImageBitmap(bitmapMap);
                        }

                        // The column 34 picture is decoded and shown in the thumbnail only when
                        // its file exists; otherwise the thumbnail is hidden. The thumbnail's tap
                        // handler opens this same file through m_cLocation.MapFileOther.
                        sMapFile = cursor.getString(34);
                        ImageView imageViewMapFileOther = (ImageView) findViewById(R.id.imageViewLocationThumbnail);
                        int iVisibility = View.GONE;
                        if (Utility.isNullOrEmpty(sMapFile) == false
                                && imageViewMapFileOther != null
                                && Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + sMapFile) == true)
                        {
                            Bitmap bitmapMap = BitmapFactory.decodeFile(App.getStorageLocationLocationPictures(getContext()) + sMapFile);
                            imageViewMapFileOther.setImageBitmap(bitmapMap);
                            iVisibility = View.VISIBLE;
                        }
                        imageViewMapFileOther.setVisibility(iVisibility);

                        AttachmentListControl attachmentListControl = (AttachmentListControl)findViewById(R.id.attachmentListControl);
                        // Cleared before adding, so a reload, for example after returning from
                        // edit, does not append the same attachments twice. The section is hidden
                        // when the list ends up empty.
                        attachmentListControl.clearAttachments();
                        attachmentListControl.addAttachments(App.DB.getAttachmentInfos(getRecordType(), m_lRecordID));
                        if (attachmentListControl.getAttachments().size() == 0)
                        {
                            findViewById(R.id.LinearLayoutAttachments).setVisibility(View.GONE);
                        }
                        else
                        {
                            findViewById(R.id.LinearLayoutAttachments).setVisibility(View.VISIBLE);
                        }

                        BaseActivity.updateAllFonts(attachmentListControl);

                        ClSqlDatabase.ExpenseCurrencyInfo currencyInfo;
                        // The total prefers the string in column 45, formatted with the currency
                        // when known. When that string is empty or "0", the integer in column 38
                        // is used if positive. For example, a null string, an amount of 1500 and
                        // no currency info give "1500". "0" and "0.00" end up as empty text.
                        String sTotal = cursor.getString(45);
                        long lAmount = cursor.getLong(38);
                        long lCurrencyType = cursor.getLong(39);

                        currencyInfo = m_hashCurrencyInfo.get(lCurrencyType);
                        if ((sTotal != null && sTotal.equalsIgnoreCase("0") == false) && sTotal.length() > 0)
                        {
                            if (currencyInfo != null)
                            {
                                sTotal = Expenses.getFormattedCurrency(currencyInfo.Symbol, currencyInfo.Digits, sTotal);
                            }
                        }
                        else if (lAmount > 0) // default to number if no string amount
                        {
                            String sResult;
                            if (currencyInfo != null)
                            {
                                sResult = Expenses.getFormattedCurrency(currencyInfo.Symbol, currencyInfo.Digits, lAmount);
                            }
                            else
                            {
                                sResult = Long.toString(lAmount);
                            }

                            sTotal = sResult;
                        }
                        if (sTotal == null 
                                || sTotal.length() == 0
                                || sTotal.equalsIgnoreCase("0") 
                                || sTotal.equalsIgnoreCase("0.00"))
                        {
                            sTotal = "";
                        }
                        m_textTotal.setText(sTotal);

                        // The cost from column 46 is formatted whenever currency info exists, then
                        // blanked for null, empty, "0" or "0.00" just like the total.
                        String sCost = cursor.getString(46);
                        if (currencyInfo != null)
                        {
                            sCost = Expenses.getFormattedCurrency(currencyInfo.Symbol, currencyInfo.Digits, sCost);
                        }
                        if (sCost == null 
                                || sCost.length() == 0
                                || sCost.equalsIgnoreCase("0") 
                                || sCost.equalsIgnoreCase("0.00"))
                        {
                            sCost = "";
                        }
                        m_textCost.setText(sCost);

                        // The displayed strings are parsed back to numbers with the same symbol
                        // and digit count, and the total parse also receives lAmount. Profit is
                        // computed only when both parses return a number; otherwise it stays 0 and
                        // the profit view is emptied.
                        Number numTotal = Expenses.getNumber(sTotal, lAmount, currencyInfo != null ? currencyInfo.Symbol : null, currencyInfo != null ? currencyInfo.Digits : null);
                        Number numCost = Expenses.getNumber(sCost, 0, currencyInfo != null ? currencyInfo.Symbol : null, currencyInfo != null ? currencyInfo.Digits : null);
                        double totalProfit = 0;
                        if (numTotal != null && numCost != null)
                        {
                            // Without currency info, the digit limit is the character count from
                            // the dot to the end of the total, or else of the cost. For "12.50"
                            // this gives 5 - 2 = 3.
                            int iDigits = 0;
                            if (currencyInfo != null)
                            {
                                iDigits = currencyInfo.Digits;
                            }
                            else if (sTotal.indexOf(".") > 0)
                            {
                                iDigits = sTotal.length() - sTotal.indexOf(".");
                            }
                            else if (sCost.indexOf(".") > 0)
                            {
                                iDigits = sCost.length() - sCost.indexOf(".");
                            }
                            // For example, a total of 1000 and a cost of 400 give 600, formatted
                            // with the default locale's grouping. The currency symbol is prepended
                            // when currency info is known.
                            totalProfit = (numTotal.doubleValue() - numCost.doubleValue());
                            NumberFormat numberFormat = NumberFormat.getInstance();
                            numberFormat.setMaximumFractionDigits(iDigits);
                            String sProfit = numberFormat.format(totalProfit);
                            if (sProfit != null
                                    && sProfit.length() > 0
                                    && currencyInfo != null)
                            {
                                sProfit = currencyInfo.Symbol + sProfit;
                            }
                            m_textProfit.setText(sProfit);
                        }
                        else
                        {
                            m_textProfit.setText("");
                        }

                        // The profit is weighted by the probability. Status 3 forces 100 and
                        // status 4 forces 0. For example, a profit of 600 at 25 percent shows 150,
                        // with no fraction digits. The value and both of its labels are hidden
                        // when the effective probability is 0.
                        if (numTotal != null)
                        {
                            // Weight the profit by the probability of success/close
                            int probability = iProbability;
                            if (lStatus == 3)
                            {
                                probability = 100;
                            }
                            else if (lStatus == 4)
                            {
                                probability = 0;
                            }
                            double probabiltyAdjustedProfit = (totalProfit * (double) probability / (double) 100);
                            NumberFormat numberFormat = NumberFormat.getInstance();
                            numberFormat.setMaximumFractionDigits(0);
                            String sProbablyAdjustedProfit = numberFormat.format(probabiltyAdjustedProfit);
                            if (sProbablyAdjustedProfit != null
                                    && sProbablyAdjustedProfit.length() > 0
                                    && currencyInfo != null)
                            {
                                sProbablyAdjustedProfit = currencyInfo.Symbol + sProbablyAdjustedProfit;
                            }
                            m_textWeightedTotal.setText(sProbablyAdjustedProfit);
                            m_textWeightedTotal.setVisibility(probability > 0 ? View.VISIBLE : View.GONE);
                            findViewById(R.id.textViewLabelWeightedTotal).setVisibility(probability > 0 ? View.VISIBLE : View.GONE);
                            findViewById(R.id.textViewLabelWeightedTotal2).setVisibility(probability > 0 ? View.VISIBLE : View.GONE);
                        }

                        // When a total is shown, the block probability text is cleared and only
                        // the inline percentage remains.
                        if (sTotal != null && sTotal.length() > 0)
                        {
                            m_textProbabilty.setText("");
                        }

                        // Columns 40 and 41 fill the two custom fields as stored, with no
                        // formatting.
                        m_textCustom1.setText(cursor.getString(40));
                        m_textCustom2.setText(cursor.getString(41));

                        bLoaded = true;
                    }
                    else
                    {
                        bLoaded = false;
                    }
                }
            }
        }
        catch (Exception e) 
        {
            // Any exception while filling leaves bLoaded false. The field rows below are then
            // hidden so the failure is visible as an empty screen.
            Log.e(TAG, "loadRecord()", e);
            bLoaded = false;
        }

        // Closed after the try block, so the cursor is released whether filling finished or threw.
        if (cursor != null) cursor.close();
        
        // If could not load show fields, then don't show the field names 
        //  so that it is obvious to the user that there was an error
        setVisibility(m_textSubject, R.id.LinearLayoutSubject, !bLoaded);
        setVisibility(m_textOpenDate, R.id.LinearLayoutOpenDate, !bLoaded);
        setVisibility(m_textEstimatedCloseDate, R.id.LinearLayoutEstimatedCloseDate, !bLoaded);
        setVisibility(m_textActualCloseDate, R.id.LinearLayoutActualCloseDate, !bLoaded);
        setVisibility(m_textStatus, R.id.LinearLayoutStatus, !bLoaded);
        setVisibility(m_textLocation, R.id.LinearLayoutLocation, !bLoaded);
        setVisibility(m_textLocationLines, R.id.TextViewLocationLines, !bLoaded);
        setVisibility(m_textLocationLines2, R.id.TextViewLocationLines2, !bLoaded);
        setVisibility(m_textNote, R.id.LinearLayoutNote, !bLoaded);
        setVisibility(m_textPrivate, R.id.LinearLayoutPrivate, !bLoaded);
        setVisibility(m_textProbabilty, R.id.LinearLayoutProbability, !bLoaded);

        setVisibility(m_textTotal, R.id.LinearLayoutTotal, !bLoaded);
        setVisibility(m_textCost, R.id.LinearLayoutCost, !bLoaded);
        setVisibility(m_textProfit, R.id.LinearLayoutProfit, !bLoaded);
        setVisibility(m_textWeightedTotal, null, !bLoaded);
        
        setVisibility(m_textCustom1, null, !bLoaded);
        setVisibility(m_textCustom2, null, !bLoaded);
        
        // Set visibility of linking
        String sLinkIds = getLinkIds();
        // The linking section is shown only when the load succeeded and getLinkIds returns a
        // non-empty value. The category section below follows the same rule with m_sCategories.
        if (sLinkIds == null 
                || sLinkIds.length() == 0 
                || bLoaded == false)
        {
            findViewById(R.id.LinearLayoutLinking).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.LinearLayoutLinking).setVisibility(View.VISIBLE);
        }

        // Set visibility of categories
        if (m_sCategories == null 
                || m_sCategories.length() == 0 
                || bLoaded == false)
        {
            findViewById(R.id.LinearLayoutCategory).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.LinearLayoutCategory).setVisibility(View.VISIBLE);
        }

        // When opened from search, the same search text is highlighted in the note, subject and
        // all three location views.
        if (m_bLaunchedFromSearch == true)
        {
            highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textNote);
            highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textSubject);
            highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textLocation);
            highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textLocationLines);
            highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textLocationLines2);
        }

        // bLoaded is forced true so the blank private screen is not treated as a failed load. The
        // privacyUnlockMode preference picks password (0), PIN (1) or biometric (2); any other
        // value, including the default of -1, raises nothing. onPasswordVerified then reloads, and
        // failure or cancel closes the screen.
        if (bPrivatePassword == true)
        {
            bLoaded = true;
            long lMode = App.getPrefLong(getContext(), "privacyUnlockMode", -1);

            m_bShowPrivateDialog = true;
            if (lMode == 0) // password
            {
                showDialog(DIALOG_PASSWORD_VERIFY);
            }
            else if (lMode == 1) // PIN
            {
                showDialog(DIALOG_UNLOCK_PRIVACY);
            }
            else if (lMode == 2) // biometric
            {
                showPrivacyDialogBiometric();
            }
        }

        // A failed load hides the attachments and is still reported as true, so this method
        // returns true on every path.
        if (bLoaded == false)
        {
            findViewById(R.id.LinearLayoutAttachments).setVisibility(View.GONE);
            bLoaded = true;
        }
        
        // Adjust the gravity on the estimated close date view
        if (findViewById(R.id.LinearLayoutOpenDate).getVisibility() == View.GONE
                && findViewById(R.id.LinearLayoutEstimatedCloseDate).getVisibility() == View.VISIBLE)
        {
            m_textEstimatedCloseDate.setGravity(Gravity.LEFT);
        }
        else
        {
            m_textEstimatedCloseDate.setGravity(Gravity.CENTER_HORIZONTAL);
        }

        Log.d(TAG, "loadRecord() " + m_textSubject.getText());

        return bLoaded;
    }

    @Override
    public void adjustContextMenu(ContextMenu menu, android.view.ContextMenu.ContextMenuInfo menuInfo)
    {
        super.adjustContextMenu(menu, menuInfo);
    }

    /**
     * Returns true regardless of the base result, so the options menu is always allowed to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onMenuItem(int iId)
    {
        return super.onMenuItem(iId);
    }

    /**
     * Handle the result returned from the edit screen.
     */
    @Override
    protected void onActivityResult(int iRequestCode, int iResultCode, Intent intent)
    {
        super.onActivityResult(iRequestCode, iResultCode, intent);

        switch(iRequestCode)
        {
            case EDIT_REQUEST:
                // A deletion on the edit screen closes this screen too, since the row it would
                // reload no longer exists.
                if (iResultCode == DealActivity.RESULT_DELETED) // record was deleted
                {
                    Log.d(TAG, "Closing activity since it was deleted on the view/edit screen");
                    finish();
                    return;
                }

                // The id is taken from the "autoid" extra. A returned intent without that extra
                // sets the id to 0, and the following loadRecord then queries nothing.
                if (intent != null)
                {
                    m_lRecordID = intent.getLongExtra("autoid", 0);
                    m_bEditedRecord = true;
                }
                loadRecord();
                break;
        }

        return;
    }

    /*-****************************
     * Protected Functions
     ******************************/

    /**
     * Reload the record when resuming since it may have been changed on the edit screen.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        // Reload failures are only logged, so an exception here does not abort the resume.
        try
        {
            loadRecord();
            Log.d(TAG, "onResume() completed");
        }
        catch (Exception e)
        {
            Log.e(TAG, "onResume()", e);
        }

        return;
    }

    @Override
    public void onEdit()
    {
        super.onEdit();

        // Start the activity
        Intent i = new Intent(getContext(), getEditViewClass());

        // Uri is passed in to indicate which record to edit
        i.setData(ContentUris.withAppendedId(Deals.CONTENT_URI, m_lRecordID));

        i.setAction(Intent.ACTION_EDIT);

        startActivityForResult(i, EDIT_REQUEST); 
    }

    @Override
    protected void onDelete() 
    {
        super.onDelete();

        // The confirmation message names the deal by the subject currently shown on screen.
        String sName = m_textSubject.getText().toString();

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.Delete);
        builder.setMessage(Utility.getString(getString(R.string.confirm_delete_item), sName));
        builder.setNegativeButton(R.string.No, null);
        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Only the Yes button deletes. The value 9 passed to onUserDeletedRecord is the
                // same value getRecordType returns. The screen then closes because its record is
                // gone.
                App.DB.deleteDeal(m_lRecordID);
                onUserDeletedRecord(9, m_lRecordID);
                finish();
            }
        });
        builder.show();
    }

    @Override
    protected void onNewIntent(Intent intent) 
    {
        super.onNewIntent(intent);
    }

    @Override
    protected void onPasswordVerified()
    {
        super.onPasswordVerified();
        // Reloads after a successful unlock so the private row is now filled in.
        loadRecord();
    }

    @Override
    protected void onPasswordFailed(String sextra)
    {
        super.onPasswordFailed(sextra);
        // A failed or cancelled unlock closes the screen, so the private row is never filled.
        finish();
    }

    @Override
    protected void onPasswordCanceled()
    {
        super.onPasswordCanceled();
        finish();
    }

    /**
     * Prepares the cursor of deal ids used for next/previous navigation, trying the base class
     * first. Only when that fails and no cursor exists yet does it fall back. From search it
     * rebuilds the search query and scans for the current id. Otherwise it reruns
     * DealListActivity's last list query at that list's saved position.
     */
    @Override
    protected boolean setupNextPreviousCursor() 
    {
        boolean bResult = false;
        ClSqlDatabase.QueryInfo queryInfo;
        String[] sFields;
        String  sSelection = null;
        String  sOrderBy = null;
        String[] sArguments = null;
        String  sSearchString;
        String[] sCategoryFilters;

        bResult = super.setupNextPreviousCursor();

        ArrayList<Long> arrayList = new ArrayList<Long>();

        // One last check here to base the next/previous on the main list
        if (bResult == false
                && m_cCursorListIds == null)
        {
            if (m_bLaunchedFromSearch == true)
            {
                // The search query is rebuilt from the database's search selection and the
                // intent's search text and category filters, asking for the "_id" and "private"
                // columns.
                int iSearchLocation = App.DB.getSearchSelection();
                sSearchString = getIntent().getStringExtra("extraSearchText");
                sCategoryFilters = getIntent().getStringArrayExtra("extraCategoryFilters");

                sFields = new String[]{
                    "_id",
                    "private"};

                queryInfo = App.DB.getDealSearchQuery(sFields, sSearchString, iSearchLocation, true, getLanguage(), sCategoryFilters);
                sFields = queryInfo.m_sFields;
                sSelection = queryInfo.m_sSelection;
                sArguments = queryInfo.m_sSelectionArgs;
                sOrderBy = queryInfo.m_sSortOrder;
                
                m_cCursorListIds = App.DB.getDeals(sFields, sSelection, sArguments, sOrderBy);
                if (m_cCursorListIds != null)
                {
                    m_iIdPosition = 0;
                    bResult = m_cCursorListIds.moveToFirst();
                    // Scans for the current id to set the position. For example, ids 5, 9, 12 with
                    // record 9 stop at position 1. If the id is absent, the position ends equal to
                    // the row count, and true is still returned below.
                    while(bResult == true)
                    {
                        if (m_cCursorListIds.getLong(0) == m_lRecordID)
                        {
                            break;
                        }
                        else
                        {
                            m_iIdPosition++;
                            bResult = m_cCursorListIds.moveToNext();
                        }
                    }
                    return true;
                }
            }
            else if (DealListActivity.m_cLastQueryInfo != null
                    && DealListActivity.m_iCursorPosition >= 0
                    && App.DB != null)
            {
                // Reuses the selection, arguments, sort order and join flags of the last list
                // query. This branch requires that query to exist and its saved cursor position to
                // be 0 or more.
                m_cCursorListIds = App.DB.getDeals(new String[]{"_id", "private", "subject"}, 
                        DealListActivity.m_cLastQueryInfo.m_sSelection,
                        DealListActivity.m_cLastQueryInfo.m_sSelectionArgs,
                        DealListActivity.m_cLastQueryInfo.m_sSortOrder,
                        DealListActivity.m_cLastQueryInfo.m_bJoinCategory,
                        null,
                        DealListActivity.m_cLastQueryInfo.m_bJoinContacts);
                if (m_cCursorListIds != null)
                {
                    m_iIdPosition = DealListActivity.m_iCursorPosition;
                    m_cCursorListIds.moveToPosition(m_iIdPosition);
                    return true;
                }
            }
        }
        return bResult;
    }

    @Override
    protected void onCreateShortcut(int iChoiceId)
    {
        // Make a shortcut for what the user selected from the option button
        Bundle bundleExtras = new Bundle();
        String sActivity = null;
        String sLabel = null;
        long lId = 0;
        String sAction = null;

        switch(iChoiceId)
        {
            // The view choice reopens this screen on the current id. The add choice opens the edit
            // screen with no id, and the edit choice opens it on the current id.
            case SHORTCUT_OPTION_VIEW: // Show deal
                sActivity = getClass().getName();
                lId = m_lRecordID;
                sAction = Intent.ACTION_VIEW;
                break;

            case SHORTCUT_OPTION_ADD: // Add new Deal
                sActivity = getEditViewClass().getName();
                sAction = Intent.ACTION_INSERT;
                break;

            case SHORTCUT_OPTION_EDIT: // Edit deal
                sActivity = getEditViewClass().getName();
                lId = m_lRecordID;
                sAction = Intent.ACTION_EDIT;
                break;
        }

        // The label is the subject shown on screen, or the "unknown" string when that is empty. A
        // choice id of 2 replaces it with the add-deal string.
        sLabel = m_textSubject.getText().toString();
        if (sLabel == null || sLabel.length() == 0)
        {
            sLabel = getString(R.string.unknown);
        }
        if (iChoiceId == 2)
        {
            sLabel = getString(R.string.add_deal);
        }

        Uri uri = Deals.CONTENT_URI;
        // The id is appended only when positive, e.g. ".../17" for id 17. The add shortcut
        // therefore gets the bare Deals.CONTENT_URI.
        if (lId > 0)
        {
            uri = Uri.withAppendedPath(uri, Long.toString(lId));
        }
        Shortcuts.addDesktopShortcut(getContext(), sActivity, sLabel, Icons.getDealIcon(getContext()), bundleExtras, uri, sAction);
    }

    /**
     * Copy all of the fields of the current record into the clipboard.
     */
    @Override
    protected void onCopy()
    {
        // Nothing is copied when the database returns null or empty text, and unlike
        // copyToClipboard no message is shown.
        String sRecordString = App.DB.dealToString(m_lRecordID);
        if (sRecordString != null
                && sRecordString.length() > 0)
        {
            App.copyToClipboard(getContext(), sRecordString);
        }
    }

    @Override
    public void finish() 
    {
        super.finish();
    }

    @Override
    protected Class getEditViewClass()
    {
        return DealActivity.class;
    }

    @Override
    protected Uri getUriForViewEditIntent(long lId)
    {
        // Builds the deal URI for a given id, e.g. id 42 gives Deals.CONTENT_URI followed by
        // "/42".
        return Uri.withAppendedPath(Deals.CONTENT_URI, Long.toString(lId));
    }

    protected void setLocation(String sLocation)
    {
        // Routes one label through the base overload together with this screen's name view and its
        // two location line views.
        setLocation(sLocation, m_textLocation, m_textLocationLines, m_textLocationLines2);
    }

    /**
     * Get the note text from the note view.
     */
    @Override
    protected String getNote()
    {
        // Returns the displayed text. For a note rendered through textToHTMLSpan this is the
        // span's plain characters, without the stored markup.
        return m_textNote.getText().toString();
    }

    /**
     * Copy the information of this record to the clipboard.
     */
    protected void copyToClipboard()
    {
        String sRecordString = App.DB.dealToString(m_lRecordID);
        if (sRecordString != null
                && sRecordString.length() > 0)
        {
            App.copyToClipboard(getContext(), sRecordString);
        }

        // The confirmation toast is shown after the copy attempt whether or not any text was
        // copied.
        DejaLink.toastMessage(getContext(), getString(R.string.record_copied_to_clipboard));
    }
    
    private boolean onLongClickLocation()
    {
        onCopyLocation();
        // Returns true so the long press is consumed rather than passed on to the view's context
        // menu.
        return true;
    }
    
    private void onClickLocationLines()
    {
        onCopyLocation();
    }
    
    private void onCopyLocation()
    {
        // Shared by the tap on the address lines and by long presses on the location row and
        // image. It uses the same name-or-location-text rule as the map tap.
        if (m_cLocation != null)
        {
            String sValue = (m_cLocation.Name != null && m_cLocation.Name.length() > 0) ? m_cLocation.Name : m_cLocation.getLocationText(true);
            App.copyToClipboard(getContext(), sValue);
            DejaLink.toastMessage(getContext(), getString(R.string.record_copied_to_clipboard));
        }
    }

    /**
     * Copy the text in the notes field to the clipboard.
     */
    private boolean onLongClickNotes()
    {
        onCopyNote();
        // Returns true so the long press on the note row counts as handled.
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null)
        {
            // Restores the edited flag written by onSaveInstanceState under the same key.
            m_bEditedRecord = savedInstanceState.getBoolean("m_bEditedRecord");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (bundle != null)
        {
            bundle.putBoolean("m_bEditedRecord", m_bEditedRecord);
        }

        // Runs after the edited flag has been added, so it sees the complete bundle.
        checkSaveInstanceStateBundle(bundle);
    }

    @Override
    protected int getMenuId()
    {
        return R.menu.deal_view;
    }

    /**
     * The same value is used for the attachment lookup in loadRecord and is passed to
     * onUserDeletedRecord when a deal is deleted.
     */
    @Override
    protected int getRecordType()
    {
        return 9;
    }
}
