/*
 * Base for activities that show one record, where subclasses supply the record loading, menu,
 * URIs, edit screen, spoken text and note. It provides helpers that hide a layout row when its
 * field is empty. It also handles the shared menu and context-menu actions, "Save as Template",
 * and text-to-speech of the record. Swipes run from the gesture detector to onPreviousRecord or
 * onNextRecord, which move through m_cCursorListIds. When they find a row they set m_lRecordID,
 * call onNextPreviousFoundID and then loadRecord(). The navigation code relies on m_iIdPosition
 * always matching the cursor's current row.
 */
package com.zaldanix.clusbsync;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/**************************************************
*  Base activity that handles some common actions between classes while rendering
 * a view. 
***************************************************/
public abstract class BaseViewActivity extends BaseActivity implements TitleBarHelper.TitleBar {
    public static final String TAG = "BaseViewActivity";
    
    protected final static int EDIT_REQUEST = 1;
    protected Uri m_uri = null;
    /**
     * Id of the record on screen. Navigation sets it before loadRecord(), template creation copies
     * from it, and a value above zero makes adjustContextMenu reveal the template and note items.
     */
    protected long m_lRecordID = 0;
	protected GestureDetector m_gestureDetector = null; //Used to detect swipes between records
    /**
     * Cursor whose column 0 holds a record id and column 1 a private flag equal to 1 for private
     * rows; it stays null until a subclass assigns it, and navigation then does nothing.
     */
    protected Cursor m_cCursorListIds = null;
    /**
     * Row index of the shown record in m_cCursorListIds, -1 for none; it must match the cursor's
     * position, because navigation moves the cursor relative to where it sits and restores it with
     * moveToPosition on failure.
     */
    protected int m_iIdPosition = -1;
	
	/**
	 * Option ids stored in GenericOption.m_lID by getShortcutOptions and handed back to
	 * onCreateShortcut.
	 */
	public static final int SHORTCUT_OPTION_VIEW=1;
	public static final int SHORTCUT_OPTION_ADD=2;
	public static final int SHORTCUT_OPTION_EDIT=3;

    /**
     * Shows the row only when the text view holds non-blank text and bHide is false; text of only
     * spaces counts as blank, so the row is hidden.
     */
    protected void setVisibility(TextView v, LinearLayout e, boolean bHide)
    {
        if(!isFieldBlank(v) && !bHide)
            e.setVisibility(View.VISIBLE);
        else
            e.setVisibility(View.GONE);
    }

    protected void setTextView(int ResID, String sText)
    {
        TextView tv = (TextView)findViewById(ResID);
        tv.setText(sText);
    }

    /**
     * Looks up the text view by id, then applies the same blank-text rule to the container found
     * by iLayoutID.
     */
    protected void setTextVisibility(int iTextViewID, int iLayoutID, boolean bHide)
    {
        TextView tv = (TextView)findViewById(iTextViewID);
        setVisibility(tv, iLayoutID, bHide);
    }

    protected void setVisibility(TextView v, int iID, boolean bHide)
    {
        View vm = findViewById(iID);

        if(!isFieldBlank(v) && !bHide)
            vm.setVisibility(View.VISIBLE);
        else
            vm.setVisibility(View.GONE);
    }

    /**
     * The row shows only when the image view exists, has a drawable and bHide is false.
     */
    protected void setVisibility(ImageView v, LinearLayout e, boolean bHide)
    {
        if(!isFieldBlank(v) && !bHide)
            e.setVisibility(View.VISIBLE);
        else
            e.setVisibility(View.GONE);
    }

    /**
     * Unlike the text and image forms, this and the next two overloads ignore the first view's
     * content and decide on bHide alone.
     */
    protected void setVisibility(View v, LinearLayout e, boolean bHide)
    {
        if(bHide)
            e.setVisibility(View.GONE);
        else
            e.setVisibility(View.VISIBLE);
    }

    protected void setVisibility(View v, int iID, boolean bHide)
    {
        View vm = findViewById(iID);
        if(bHide)
            vm.setVisibility(View.GONE);
        else
            vm.setVisibility(View.VISIBLE);
    }

    protected void setVisibility(CheckBox v, int iID, boolean bHide)
    {
        View vm = findViewById(iID);
        if(bHide)
            vm.setVisibility(View.GONE);
        else
            vm.setVisibility(View.VISIBLE);
    }

    /**
     * Hook reporting whether a navigation cursor was built; the base builds none and returns
     * false.
     */
    protected boolean setupNextPreviousCursor()
    {
        return false;
    }

    /**
     * Called during swipe navigation after m_lRecordID takes the new id and before loadRecord();
     * empty here.
     */
    protected void onNextPreviousFoundID()
    {
        //To be implemented by child classes
    }

    /**
     * Null text and text that trims to empty both count as blank; unlike the ImageView form, v
     * itself must be non-null.
     */
    protected boolean isFieldBlank(TextView v)
    {
        String sValue = null;

        if(v.getText() != null)
            sValue = v.getText().toString().trim();

        if(sValue == null || sValue.equals(""))
            return true;

        return false;
    }

    /**
     * A missing view or one with no drawable counts as blank.
     */
    protected boolean isFieldBlank(ImageView v)
    {
        if(v == null)
            return true;

        Drawable d = v.getDrawable();
        if(d == null)
            return true;

        return false;
    }

    @Override
    protected boolean useCardTheme()
    {
        return true;
    }

    @Override
    public long getAddDate() {
        return 0;
    }

    @Override
    protected void onChangeDisplaySize(int lNewFontSizeID) {
        // The old size id is read before the base call updates m_iDisplaySizeID, so the view is
        // rebuilt and the record reloaded only when the size actually changed.
        int lOriginalFontSizeID = m_iDisplaySizeID;
        super.onChangeDisplaySize(lNewFontSizeID);

        if(lOriginalFontSizeID != lNewFontSizeID)
        {
            updateFontSize();
            loadRecord();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        // The menu resource comes from getMenuId(), which is base_view unless overridden.
        inflater.inflate(getMenuId(), menu);

        return true;
    }

    /****************************************************************
     * Forward the selected menu item to onMenuItem so it can be handled
     * by this class or a sub class.
     */
    @Override
    public boolean onMenuItemSelected(int iFeatureID, android.view.MenuItem item)
    {
        super.onMenuItemSelected(iFeatureID, item);

        // The base result is discarded; onMenuItem itself consults the base handler and decides
        // what to return.
        return onMenuItem(item.getItemId());
    }

    protected int getMenuId()
    {
        return R.menu.base_view;
    }

    @Override
    protected void onOptions()
    {
        // Opens the context menu on the first view found, trying the stored context view id if it
        // is set, then the main parent layout, then the root layout; if none exists, no menu
        // opens.
        super.onOptions();
        View v = null;
        if(m_iContextViewID != 0)
            v = findViewById(m_iContextViewID);

        if(v == null)
            v = findViewById(R.id.LinearLayoutMainParent);

        if(v == null)
            v = findViewById(R.id.LinearLayoutRoot);

        if(v != null) {
            openContextMenu(v);
        }
    }

    GestureDetector getGestureDetector()
    {
        // The listener's previous and next swipes call onPreviousRecord and onNextRecord; the
        // touch overrides only feed a detector stored in m_gestureDetector.
        GestureDetector gestureDetector = new GestureDetector(getContext(), new GenericGestureListener(getContext(), new GenericGestureListener.GestureListener() {

            @Override
            public void onPrevious() {
                onPreviousRecord();
            }

            @Override
            public void onNext() {
                onNextRecord();
            }
        }));

        return gestureDetector;
    }

    /**
     * Steps back one row, then keeps stepping back past private rows while the privacy password
     * isn't valid. Example: at position 3, with rows 2 and 1 private and row 0 public, it moves to
     * 2, then 1, then 0 and loads row 0's id; if row 0 were private too, the id becomes 0 and
     * position 3 is restored.
     */
    protected void onPreviousRecord() {
        // Kept so that a move that finds nothing can restore both the index and the cursor row.
        int lRecordPosition = m_iIdPosition;
        Log.d(TAG, "onPreviousRecord()");

        try
        {
            long lID = 0;
            boolean bPrivate = false;

            // Requiring a position above 0 means nothing moves when the shown record is already
            // the first row.
            if(m_iIdPosition > 0 && m_cCursorListIds != null && m_cCursorListIds.moveToPrevious())
            {
                lID = m_cCursorListIds.getLong(0);
                bPrivate = (m_cCursorListIds.getLong(1) == 1);

                m_iIdPosition--;

                // Ensure private records are not accessed until the password has been entered
                while(bPrivate && !DejaLink.isPrivacyPasswordValid(true) && m_iIdPosition >= 0) {
                    if (m_cCursorListIds.moveToPrevious()) {
                        lID = m_cCursorListIds.getLong(0);
                        bPrivate = (m_cCursorListIds.getLong(1) == 1);
                        m_iIdPosition--;
                    } else {
                        lID = 0;
                        break;
                    }
                }

                // Covers the loop stopping at the first row while still on a private record.
                if(bPrivate && !DejaLink.isPrivacyPasswordValid(true)) {
                    lID = 0;
                }
            }

            // An id of 0 or less means no record was found, so record ids are taken to be
            // positive.
            if(lID > 0)
            {
                m_lRecordID = lID;
                onNextPreviousFoundID();
                loadRecord();
            }
            else
            {
                m_iIdPosition = lRecordPosition;
                if(m_cCursorListIds != null)
                    m_cCursorListIds.moveToPosition(m_iIdPosition);
            }
        }
        catch(Exception ex)
        {
            Log.e(TAG, "onPreviousRecord()", ex);
        }
    }

    protected void onNextRecord() {
        int lRecordPosition = m_iIdPosition;
        Log.d(TAG, "onNextRecord()");

        try
        {
            long lID = 0;
            boolean bPrivate = false;

            // The next index must be below getCount(), so nothing moves when the shown record is
            // the last row.
            if(m_cCursorListIds != null && m_iIdPosition+1 < m_cCursorListIds.getCount() && m_cCursorListIds.moveToNext())
            {
                lID = m_cCursorListIds.getLong(0);
                bPrivate = (m_cCursorListIds.getLong(1) == 1);

                m_iIdPosition++;

                // Ensure private records are not accessed until the password has been entered
                while(bPrivate && !DejaLink.isPrivacyPasswordValid(true) && m_iIdPosition+1 < m_cCursorListIds.getCount()) {
                    if (m_cCursorListIds.moveToNext()) {
                        lID = m_cCursorListIds.getLong(0);
                        bPrivate = (m_cCursorListIds.getLong(1) == 1);
                        m_iIdPosition++;
                    } else {
                        lID = 0;
                        break;
                    }
                }

                // Covers the loop stopping at the last row while still on a private record.
                if(bPrivate && !DejaLink.isPrivacyPasswordValid(true)) {
                    lID = 0;
                }
            }

            if(lID > 0)
            {
                m_lRecordID = lID;
                onNextPreviousFoundID();
                loadRecord();
            }
            else
            {
                m_iIdPosition = lRecordPosition;
                if(m_cCursorListIds != null)
                    m_cCursorListIds.moveToPosition(m_iIdPosition);
            }
        }
        catch(Exception ex)
        {
            Log.e(TAG, "onNextRecord()", ex);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean bResult = false;
        // The gesture detector sees the event only when the base activity did not consume it.
        bResult = super.onTouchEvent(event);
        if(!bResult && m_gestureDetector != null)
            bResult = m_gestureDetector.onTouchEvent(event);

        return bResult;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        boolean bResult = true;

        // Events go to the gesture detector before any child view; one it consumes is not
        // dispatched further, so swipes work over scrolling children, and the rest follow normal
        // dispatch.
        if(m_gestureDetector == null || !m_gestureDetector.onTouchEvent(event))
            bResult = false;

        if(!bResult)
            return super.dispatchTouchEvent(event);

        return bResult;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Closes the screen when the database is unavailable, before any speech can start.
        if(!App.isDBAvailable()) {
            finish();
            return;
        }

        // While m_bLaunchTTSOnLaunch is set, the record is read aloud on every resume.
        if(m_bLaunchTTSOnLaunch)
            onTTSRecord();
    }

    @Override
    protected void showProgress(boolean bBlock)
    {
        // Always passes View.GONE to the two-argument form.
        showProgress(bBlock, View.GONE);
    }

    protected void updateFontSize() {
        // Rebuilds the whole view; onChangeDisplaySize then reloads the record into it.
        initializeView();
    }

    /**********************************************************************
	 * Perform the given action based on the iMenuItemID sent and return if
     * it was handled or not. BaseActivity is always given the menu item first;
     * its result is returned for items not handled here.
	**********************************************************************/
    @Override
    protected boolean onMenuItem(int iMenuItemID)
	{
        // The base handler runs first for every id, so it may act on an item even when this switch
        // handles it as well.
        boolean bBaseResult = super.onMenuItem(iMenuItemID);

        boolean bResult = true;
		// Items handled here return true, except the template item, which returns the base result
		// just as unknown ids do.
		switch (iMenuItemID) {
		case R.id.item_menu_copy:
			//copy selected text data
			onCopy();
			break;
		case R.id.item_menu_copynote:
			//copy the note
			onCopyNote();
			break;
		// All four shortcut menu ids open the same prompt.
		case R.id.item_menu_createshortcut:
		case R.id.item_menu_createshortcut_calendar:
		case R.id.item_menu_createshortcut_contact:
		case R.id.item_menu_createshortcut_task:
			onCreateShortcutPrompt();
			break;
		case R.id.item_menu_createtemplate:
			onCreateTemplate();
            bResult = bBaseResult;
			break;
        case R.id.item_menu_tts_record:
            onTTSRecord();
            break;
		default:
            bResult = bBaseResult;
			break;
		}
		
		return bResult;
	}
    
    protected void onCreateShortcutPrompt()
	{
        // Shows nothing when the option list is null or empty. Otherwise the first chosen option's
        // m_lID, cast to int, goes to onCreateShortcut, and cancel does nothing.
        ArrayList<GenericOptionList.GenericOption> listShortcutOptions = getShortcutOptions();
        GenericOptionList.GenericOption shortcutOptions[] = null;

        if(listShortcutOptions != null && listShortcutOptions.size() > 0)
            shortcutOptions = listShortcutOptions.toArray(new GenericOptionList.GenericOption[listShortcutOptions.size()]);

        if (shortcutOptions != null) {
            showGenericSelection(shortcutOptions, null, false, new SelectionDlgCallback() {
                @Override
                public void onResult(ArrayList<Object> listSelection, boolean[] fArrayAll, int displayListApi) {
                    if (listSelection != null && listSelection.size() > 0) {
                        onCreateShortcut((int) ((GenericOptionList.GenericOption)listSelection.get(0)).m_lID);
                    }
                }

                @Override
                public void onCancel() {

                }
            });
        }
	}

    protected ArrayList<GenericOptionList.GenericOption> getShortcutOptions()
    {
        ArrayList<GenericOptionList.GenericOption> list = new ArrayList<GenericOptionList.GenericOption>();

        // Listed in the order view, edit, add, so add (2) appears after edit (3).
        list.add(new GenericOptionList.GenericOption(SHORTCUT_OPTION_VIEW, getString(R.string.view_record), R.drawable.menu_show));
        list.add(new GenericOptionList.GenericOption(SHORTCUT_OPTION_EDIT, getString(R.string.edit_record), R.drawable.menu_edit));
        list.add(new GenericOptionList.GenericOption(SHORTCUT_OPTION_ADD, getString(R.string.add_record), R.drawable.menu_add));

        return list;
    }
	
	/**
	 * Receives one of the SHORTCUT_OPTION values; empty here.
	 */
	protected void onCreateShortcut(int nType)
	{
		
	}
	
	/**************************************************************
	 * saveAsTemplate - Duplicate the current record and bring up the edit screen for the record
	**************************************************************/
	protected void saveAsTemplate()
	{
		// The intent is marked as a template and carries the current record id as the copy source;
		// its target class and data come from getEditViewClass and getUriForViewEditIntent, both
		// of which return null in this class.
		Intent intent = new Intent(getContext(), getEditViewClass());
		
		intent.putExtra("extraIsTemplate", true);
		intent.putExtra("extraCreateTemplateFromID", m_lRecordID);
	    intent.setAction(Intent.ACTION_EDIT);
	    
		intent.setData(getUriForViewEditIntent(m_lRecordID));

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
	}

    protected void onCreateTemplate()
    {
        saveAsTemplate();
    }

    // Show the template and copy note items when a record is loaded
    @Override
    protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.adjustContextMenu(menu, menuInfo);

        // Only a loaded record (id above 0) changes the items; otherwise they keep the state the
        // base menu left them in.
        if(m_lRecordID > 0) {
            //Ensure the MenuItem is available (the menu item may not be used)
            MenuItem menuCreateTemplate = menu.findItem(R.id.item_menu_createtemplate);
            if(menuCreateTemplate != null)
                menuCreateTemplate.setVisible(true);
            MenuItem menuCopyNote = menu.findItem(R.id.item_menu_copynote);
            if(menuCopyNote != null) {
                // Copy note shows only when getNote() returns non-empty text.
                menuCopyNote.setVisible(isNoteSet());
            }
        }
    }

    /**
     * Override in child classes if a record ID is not present. The dataset must used a unique
     * ID
     * @param lID is the unique long for the record to use with getUri... Normally set to m_lRecordID
     * @return
     */
    protected Uri getUriForViewEditIntent(long lID)
	{
		return null;
	}

   	/**************************************************************
	 * Get the Edit view Class for this instance  (required for "Save as Template"
	**************************************************************/
    protected Class getEditViewClass()
    {
        return null;
    }

    /**
     * The no-argument form is what navigation and display size changes call once m_lRecordID is
     * set.
     */
    public abstract boolean loadRecord(long lID);
	protected abstract boolean loadRecord();

    protected void onTTSRecord()
    {
        // Returns quietly when there is no database or the speech helper can't be created.
        // Otherwise it stops any speech in progress, queues the lines from getTTSForRecord, starts
        // speaking and shows the speech dialog.
        if(App.DB == null)
            return;

        Log.d(TAG, "onTTSRecord()");
        App.initializeTTS(getApplicationContext());
        if(App.m_cTTSHelper == null) {
            return;
        }

        ArrayList<String> listSpeakText = getTTSForRecord();
        // A null list, which is the base default, only logs.
        if(listSpeakText != null) {
            if(App.m_cTTSHelper.isSpeaking())
                App.m_cTTSHelper.stop();

            App.m_cTTSHelper.setText(listSpeakText);
            App.m_cTTSHelper.start();
            showTTSDialog();
        } else {
            Log.d(TAG, "onTTSRecord() No record data, unable to perform TTS");
        }
    }

    protected ArrayList<String> getTTSForRecord()
    {
        return null;
    }

    protected String getNote()
    {
        return null;
    }
    protected boolean isNoteSet()
    {
        String sNote = getNote();
        // An empty string counts as no note, the same rule onCopyNote uses.
        if(sNote != null && sNote.length() > 0)
            return true;
        else
            return false;
    }
    protected void onCopy() {
        //Implement in child classes
    }

    protected void onCopyNote()
    {
        String sNote = getNote();
        // Copies only a non-empty note, then shows a confirmation toast.
        if(sNote != null && sNote.length() > 0) {
            App.copyToClipboard(getContext(), sNote);
            DejaLink.toastMessage(getContext(), getString(R.string.note_copied));
        }
    }

    protected long getIDFromLaunchUri()
    {
        // Parses the last path segment of the launch URI as the id, so a URI ending in /42 gives
        // 42. It returns -1 when there is no intent, no URI, no path segment or a segment that
        // isn't a number.
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            Uri uri = launchIntent.getData();
            if(uri != null) {
                try {
                    String sID = uri.getLastPathSegment();
                    return Long.parseLong(sID);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "getIDFromLaunchUri()", e);
                }
            }
        }

        return -1;
    }

    protected ScrollView getScrollView()
    {
        return (ScrollView)findViewById(R.id.ScrollView01);
    }

    @Override
    public boolean onTitleBar(int iAction) {
        // Every title bar action is reported as unhandled.
        return false;
    }
}
