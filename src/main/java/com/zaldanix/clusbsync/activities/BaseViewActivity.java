package com.zaldanix.clusbsync.activities;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.GenericGestureListener;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;

import java.util.ArrayList;

public abstract class BaseViewActivity extends BaseActivity implements TitleBarHelper.TitleBar
{	public static final String _TAG = "BaseViewActivity";
	public String TAG = _TAG; // this can be overridden in derived activities, make sure to append to this since this is called in parent OnCreate.

	public static final int SHORTCUT_OPTION_VIEW = 1;
	
	public static final int SHORTCUT_OPTION_ADD = 2;
    
	public static final int SHORTCUT_OPTION_EDIT = 3;
	
	protected Uri m_uri = null;
	protected long m_lRecordID = 0;
	
	protected GestureDetector m_gestureDetector = null;
	
	// We load a cursor of ID's so next/previous are quicker, column 0
	// is the record ID and column 1 is the private flag.
    protected Cursor m_cCursorListIds = null;
    
    // Current position within m_cCursorListIds
    protected int m_iIdPosition = -1;
    
    protected boolean m_bLoadedCursor = false;
    
    protected boolean m_bIsPrivate = false;

	protected static final int EDIT_REQUEST = 1;

	public BaseViewActivity()
	{	TAG = _TAG + ":" + this.getClass().getSimpleName();
	}
	
	public abstract boolean loadRecord(long lID);
	
	/***********************************************************************
	 * Overridable functions
	 ***********************************************************************/
	protected abstract boolean loadRecord();
	
	/**
	 * This is called when generating the shortcut icon, so the activity should only
	 * implement data that would be applicable to the shortcut URI.
	 * @return ArrayList<GenericOptionList.GenericOption> of the options that this activity supports.
	 */
	protected ArrayList<GenericOptionList.GenericOption> getShortcutOptions()
	{	final ArrayList<GenericOptionList.GenericOption> cOptionList = new ArrayList<GenericOptionList.GenericOption>();

		cOptionList.add(new GenericOptionList.GenericOption(SHORTCUT_OPTION_VIEW, 	getString(R.string.view_record),  R.drawable.menu_show));
        cOptionList.add(new GenericOptionList.GenericOption(SHORTCUT_OPTION_EDIT, 	getString(R.string.edit_record),  R.drawable.menu_edit));
        cOptionList.add(new GenericOptionList.GenericOption(SHORTCUT_OPTION_ADD, 	getString(R.string.add_record),    R.drawable.menu_add));

		return cOptionList;
	}

	protected int getMenuId()
	{
		return R.menu.base_view;
	}

	protected Uri getUriForViewEditIntent(long lID)
	{     return null;
	}
	
	protected void onCopy()
	{
	}

	@Override
	public long getAddDate()
	{
		return 0;
	}

	@Override
	public boolean onTitleBar(final int iButtonID)
	{
		return false;
	}

    protected void onTTSRecord()
    {   if (App.DB != null)
        {   Log.d(TAG, "onTTSRecord()");
            App.initializeTTS(getApplicationContext());

            if (App.m_cTTSHelper != null)
            {   final ArrayList<String> sText = getTTSForRecord();

                if (sText != null)
                {     // Speak the text
                    // Current speech is stopped before the new text is set, so this record's text
                    // replaces it.
                    if (App.m_cTTSHelper.isSpeaking())
                        App.m_cTTSHelper.stop();

                    App.m_cTTSHelper.setText(sText);

                    App.m_cTTSHelper.start();

                    // The user may wich to know the text that was spoken in case they did not hear it.
                    showTTSDialog();
                }       // if we read off some text
                else
                    Log.d(TAG, "onTTSRecord() No record data, unable to perform TTS");
            }   // TTS Helper available
        }   // Database available
    }

    protected void onCreateShortcut( int iOption )
    {
    }

    protected void onCreateShortcutPrompt()
    {
        final ArrayList<GenericOptionList.GenericOption> cOptions = getShortcutOptions();
        GenericOptionList.GenericOption[] cSourceArray = null;

        // An empty or null option list shows no dialog at all.
        if (cOptions != null && cOptions.size() > 0)
            cSourceArray = cOptions.toArray(new GenericOptionList.GenericOption[cOptions.size()]);

        if (cSourceArray != null)
        {   showGenericSelection(cSourceArray, null, false, new BaseActivity.SelectionDlgCallback()
            {
                /**
                 * Called when a selection has been made from one of the selection dialogs and the
                 * dialog was not cancelled.  If multiple selections were allowed the array will
                 * contain all selected items.  Otherwise it will contain a single item.
                 *
                 * @param cSelectedObjects
                 * @param checkedItems
                 * @param result
                 */
                public void onResult(final ArrayList<Object> cSelectedObjects, final boolean[] checkedItems, final int result)
                {
                    if (cSelectedObjects != null && cSelectedObjects.size() > 0)
                        BaseViewActivity.this.onCreateShortcut((int)((GenericOptionList.GenericOption)cSelectedObjects.get(0)).m_lID);
                }

                /**
                 * Called when the user pressed the CANCEL button on the selection dialog.
                 *
                 */
                public void onCancel()
                {
                }
            });
        }
    }

	@Override
	public boolean onMenuItem(int iMenuItemID)
	{	boolean bReturn = super.onMenuItem(iMenuItemID);
	
		// Handled items return true directly. The template item breaks out instead, so it returns
		// super's result.
		switch (iMenuItemID)
		{	case R.id.item_menu_copy:
			{	onCopy();
				return true;
			}
			
			case R.id.item_menu_copynote:
			{   onCopyNote();
				return true;
			}

            case R.id.item_menu_tts_record:
            {
                onTTSRecord();
                return true;
            }

            case R.id.item_menu_createshortcut:
            case R.id.item_menu_createshortcut_calendar:
            case R.id.item_menu_createshortcut_contact:
            case R.id.item_menu_createshortcut_task:
            {
                onCreateShortcutPrompt();
                return true;
            }
            case R.id.item_menu_createtemplate:
            {
                onCreateTemplate();
                break;
            }
		}	// switch (iMenuItemID)

		return bReturn;
	}
	
	/**
	 * Called when the user choses the Create Template option.
	 */
	protected void saveAsTemplate()
	{
		// This starts the edit activity in template mode, seeded from the current record. The
		// class and URI come from getEditViewClass and getUriForViewEditIntent, which return null
		// unless overridden.
		Intent i = new Intent(getContext(), getEditViewClass());			
		i.putExtra("extraIsTemplate", true);
		i.putExtra("extraCreateTemplateFromID", m_lRecordID); 
        i.setAction(Intent.ACTION_EDIT);
        i.setData(getUriForViewEditIntent(m_lRecordID));
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
		startActivity(i);
	}
    /**
     * Called when the user choses the Create Template option.
     */
    protected void onCreateTemplate()
    {   saveAsTemplate();
    }
	
	@Override
	public void adjustContextMenu(ContextMenu cMenu, ContextMenu.ContextMenuInfo cMenuInfo)
	{   super.adjustContextMenu(cMenu, cMenuInfo);

		// The template and copy-note items are only changed for a saved record, meaning an ID
		// above 0. Otherwise super's visibility is kept.
		if (m_lRecordID > 0)
		{	MenuItem cMenuItem = cMenu.findItem(R.id.item_menu_createtemplate);
		
			if (cMenuItem != null)
				cMenuItem.setVisible(true);

			cMenuItem = cMenu.findItem(R.id.item_menu_copynote);

			if (cMenuItem != null)
                cMenuItem.setVisible(isNoteSet());
		}       // Got a valid ID
	}

    /**
     * Overridable to get a queued string to read off using Text To Speach.
     * This will be called again if the user selects TTS a second time
     * to update after any user edits.
     *
     * @return
     */
    protected ArrayList<String> getTTSForRecord()
    {  ArrayList<String> sNull = null;

        return sNull;
    }

    /**
     * @return the edit activity class used when creating a template, null if there is none.
     */
    protected Class getEditViewClass()
    {
        return null;
    }

    protected boolean isNoteSet()
    {     final String sNote = getNote();

        return (sNote != null && sNote.length() > 0);
    }

    protected String getNote()
    {
        return null;
    }

	protected void onCopyNote()
    {
        final String sNote = getNote();

        if (sNote != null && sNote.length() > 0)
        {   App.copyToClipboard(getContext(), sNote);

            DejaLink.toastMessage(getContext(), getString(R.string.note_copied));
        }
    }
    
    @Override
    protected boolean useCardTheme()
    {
        return true;   
    }	
    
    @Override
    protected void onChangeDisplaySize(int iSize)
    {	int iPreviousSize = m_iDisplaySizeID;
    
    	super.onChangeDisplaySize(iSize);
    
    	if (iPreviousSize != iSize)
    	{	updateFontSize();
			// The record is reloaded after initializeView so its values fill the rebuilt views.
			// Nothing is rebuilt if the size did not change.
			loadRecord();
    	}
    }
    
    protected void updateFontSize()
    {	initializeView();
    }
    
    /*************************************************************
     * setupNextPreviousCursor
     * This should use the table and column names specified for ClSqlDatabase.
     * 
     * The overriding object should call super.setupNextPreviousCursor() in an
     * override at the end of the function.
     */
    protected boolean setupNextPreviousCursor()
    {	boolean bResult = false;
    
    	// The cursor is marked loaded even when setup fails, so next and previous never retry it.
    	// Overrides must call this at the end, as noted above.
    	m_bLoadedCursor = true;
    	
    	return bResult;
    }
    
    public GestureDetector getGestureDetector()
    {	final GestureDetector cGestureDetector = new GestureDetector(getContext(), new GenericGestureListener(getContext(),
		        															                                 new GenericGestureListener.GestureListener()
			{	public void onPrevious()
			    {	BaseViewActivity.this.onPreviousRecord();
			    }

			    public void onNext()
			    {   BaseViewActivity.this.onNextRecord();
			    }
			}));
    	
    	return cGestureDetector;
    }
	
    /**
     * Called when the user requests the previous record.
     */
    protected void onPreviousRecord()
    {	Log.d(TAG, "onPreviousRecord()");
	
    	long 	lPreviousID = 0;
    	boolean bPrivate = false;
		// The starting index is kept so that a failed search puts both the index and the cursor
		// back where they were. This includes a search that only found private records.
		int   	idPosition = m_iIdPosition;
    	
	    try
	    {	if (m_bLoadedCursor == false)
	    		setupNextPreviousCursor();

	    	// The cursor row and m_iIdPosition move together. Index 0 is the first row, so there
	    	// is nothing before it.
	    	if (m_iIdPosition > 0)
	    	{	if (m_cCursorListIds != null && m_cCursorListIds.moveToPrevious() == true)
	    		{	lPreviousID = m_cCursorListIds.getLong(0);
                    bPrivate = (m_cCursorListIds.getLong(1) == 1) ? true : false;

                    m_iIdPosition--;

                    // Check to see if this record is private and privacy is enabled, if so skip to the previous record.
                    while (bPrivate == true && DejaLink.isPrivacyPasswordValid(true) == false && m_iIdPosition >= 0)
                    {   // Move to the record before the one we tried to load
                        if (m_cCursorListIds.moveToPrevious() == false)
                        {   lPreviousID = 0;
                            break;
                        }

                        lPreviousID = m_cCursorListIds.getLong(0);
                        bPrivate = (m_cCursorListIds.getLong(1) == 1) ? true : false;

                        m_iIdPosition--;
                    }   // While looking for a record that is not private

                    // The loop can stop on a private row when it runs out of rows. That ID must
                    // not be shown, so it counts as not found.
                    if (bPrivate == true && DejaLink.isPrivacyPasswordValid(true) == false)
                        lPreviousID = 0;
	    		}	
	    	}   // Previous position is greater than 0
    		
	    	// An ID of 0 means nothing was found. The current record stays loaded and only the
	    	// position is restored.
	    	if (lPreviousID > 0)
	    	{	m_lRecordID = lPreviousID;

                onNextPreviousFoundID();
                
	    		loadRecord();
            }
	    	else
            {   // Restore the index to it's original position
                m_iIdPosition = idPosition;

                if (m_cCursorListIds != null)
                    m_cCursorListIds.moveToPosition(m_iIdPosition);
            }
	    }
	    catch (Exception e)
	    {	Log.e(TAG, "onPreviousRecord()", e);
	    }
    }
    
    /**
     * Called when the user requests the next record.
     */
    protected void onNextRecord()
    {	Log.d(TAG, "onNextRecord()");
	
    	long 	lNextID = 0;
    	boolean bPrivate = false;
		// The starting index is kept for the same restore as in onPreviousRecord.
		int   	idPosition = m_iIdPosition;
    	
	    try
	    {	if (m_bLoadedCursor == false)
	    		setupNextPreviousCursor();

	    	// This bound stops the cursor before the last row. With 5 rows and index 4 there is no
	    	// next record.
	    	if ( (m_cCursorListIds != null) && ((m_iIdPosition + 1) < m_cCursorListIds.getCount()) )
	    	{	if (m_cCursorListIds.moveToNext() == true)
	    		{	lNextID = m_cCursorListIds.getLong(0);
                    bPrivate = (m_cCursorListIds.getLong(1) == 1) ? true : false;

                    m_iIdPosition++;

                    // Check to see if this record is private and privacy is enabled, if so skip to the next record.
                    while (bPrivate == true && DejaLink.isPrivacyPasswordValid(true) == false && (m_iIdPosition + 1) < m_cCursorListIds.getCount())
                    {   // Move to the record after the one we tried to load
                        if (m_cCursorListIds.moveToNext() == false)
                        {   lNextID = 0;
                            break;
                        }

                        lNextID = m_cCursorListIds.getLong(0);
                        bPrivate = (m_cCursorListIds.getLong(1) == 1) ? true : false;

                        m_iIdPosition++;
                    }   // While looking for a record that is not private

                    // If the search ended on a private row, that ID is dropped and the position is
                    // restored.
                    if (bPrivate == true && DejaLink.isPrivacyPasswordValid(true) == false)
                        lNextID = 0;
                }		
	    	}
    		
	    	if (lNextID > 0)
	    	{	m_lRecordID = lNextID;
                
                onNextPreviousFoundID();
            
	    		loadRecord();
            }
	    	else
            {   // Restore the index to it's original position
                m_iIdPosition = idPosition;

                if (m_cCursorListIds != null)
                    m_cCursorListIds.moveToPosition(m_iIdPosition);
            }
	    }
	    catch (Exception e)
	    {	Log.e(TAG, "onNextRecord()", e);
	    }
    }
    
    protected void onNextPreviousFoundID()
    {
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {	// Let the GestureDetector interpret this event
    	// Super gets the event first. The gesture detector only sees events the activity did not
    	// consume.
    	boolean bReturn = super.onTouchEvent(event);
    	
    	if (bReturn == false)
    	{	final GestureDetector cGestureDetector = m_gestureDetector;

	    	if (cGestureDetector != null)
	    		bReturn = cGestureDetector.onTouchEvent(event);
    	}
    	
        return bReturn;
    }   // onTouchEvent
    
    /**
     * The default behavior of dispatchTouchEvent is to check onInterceptTouchEvent and if that returns false
     * it calls onTouchEvent of the root View.  Since we have a ScrollView our root will always be the 
     * ScrollView which never intercepts touch events, so the gesture is handled here.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {	boolean bHandled = false;
    	// Every touch event reaches the gesture detector first. Only events it does not consume go
    	// on to the views.
    	final GestureDetector cGestureDetector = m_gestureDetector;
    	
    	// Check to see if the gesture detector successfully handled this touch event
    	if (cGestureDetector != null)
    		bHandled = cGestureDetector.onTouchEvent(event);
    	
    	// If it was not handled pass it on to the view and the event will get
    	// handled by onTouchEvent of the root, which is usually the ScrollView.
    	if (bHandled == false)
    		return super.dispatchTouchEvent(event);
    	
    	return bHandled;
    }
    
    @Override
    protected void onResume()
    {   super.onResume();

        if (App.isDBAvailable() == false)
        {	// We don't have a DB, then we had some major error that should
        	// already have been reported.
        	finish();
        	// Returning here after finish keeps the text-to-speech launch below from running
        	// without a database.
        	return;
        }

        // While this flag is set, the record is read aloud on every resume, not only the first.
        if (m_bLaunchTTSOnLaunch)
            onTTSRecord();
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{	super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(getMenuId(), menu);
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int iFeatureId, MenuItem menuItem) 
	{	super.onMenuItemSelected(iFeatureId, menuItem);
	
		// super's result is discarded. Whether the item counts as handled depends only on
		// onMenuItem.
		return onMenuItem(menuItem.getItemId());
	}

	@Override
	public void onOptions()
	{	super.onOptions();

		// Find a view to show the context menu on
		View vView = null;

		// The context menu view is searched in order: the subclass's view, then the main parent,
		// then the root. If none is found, no menu is shown.
		if (m_iContextViewID != 0)
			vView = findViewById(m_iContextViewID);

		if (vView == null)
			vView = findViewById(R.id.LinearLayoutMainParent);

		if (vView == null)
			vView = findViewById(R.id.LinearLayoutRoot);

		if (vView != null)
			openContextMenu(vView);
	}

	/**
	 * @return the record ID from the last segment of the launch URI, -1 if there is none.
	 */
	protected long getIDFromLaunchUri()
	{	final Intent cIntent = getIntent();

		if (cIntent != null)
		{	final Uri cUri = cIntent.getData();

			if (cUri != null)
			{	try
				{	return Long.parseLong(cUri.getLastPathSegment());
				}
				catch (NumberFormatException e)
				{	Log.e(TAG, "getIDFromLaunchUri()", e);
					return -1;
				}
			}
		}

		return -1;
	}

	@Override
	public void showProgress(boolean bShow)
	{	showProgress(bShow, View.GONE);
	}
	
	protected void setVisibility(TextView tv, LinearLayout ll, boolean bAlwaysHide)
	{	if (ll != null)
		{	if (isFieldBlank(tv) || bAlwaysHide)
				ll.setVisibility(View.GONE);
			else
				ll.setVisibility(View.VISIBLE);
		}	// if we got a LinearLayout pointer
	}

	protected void setTextView(int idTextView, String sString)
    {   TextView cTextView = (TextView)findViewById(idTextView);

        if (cTextView != null)
            cTextView.setText(sString);
    }

    protected void setTextVisibility(int idTextView, int idLinearLayout, boolean bAlwaysHide)
    {   TextView tv = (TextView)findViewById(idTextView);

        if (tv != null)
            setVisibility(tv, idLinearLayout, bAlwaysHide);
    }
	
	protected void setVisibility(TextView tv, int idLinearLayout, boolean bAlwaysHide)
	{	final View vView = findViewById(idLinearLayout);
		
		if (vView != null)
		{	if (isFieldBlank(tv) || bAlwaysHide)
				vView.setVisibility(View.GONE);
			else
				vView.setVisibility(View.VISIBLE);
		}	// if we got a view
	}
	
	protected void setVisibility(ImageView iv, LinearLayout ll, boolean bAlwaysHide)
	{	if (ll != null)
		{	if (isFieldBlank(iv) || bAlwaysHide)
				ll.setVisibility(View.GONE);
			else
				ll.setVisibility(View.VISIBLE);
		}	// if we got a LinearLayout pointer
	}
	
	/**
	 * The view itself is not checked here; only bAlwaysHide decides visibility.
	 */
	protected void setVisibility(View v, LinearLayout ll, boolean bAlwaysHide)
	{	if (ll != null)
		{	if (bAlwaysHide == true)
				ll.setVisibility(View.GONE);
			else
				ll.setVisibility(View.VISIBLE);
		}   // if we got a pointer
	}
	
	protected void setVisibility(View v, int idLinearLayout, boolean bAlwaysHide)
	{	final View vView = findViewById(idLinearLayout);
	
		if (vView != null)
		{	if (bAlwaysHide == true)
				vView.setVisibility(View.GONE);
			else
				vView.setVisibility(View.VISIBLE);
		}	// if we got a LinearLayout pointer
	}
	
	protected void setVisibility(CheckBox v, int idLinearLayout, boolean bAlwaysHide)
	{	final View vView = findViewById(idLinearLayout);
	
		if (vView != null)
		{	if (bAlwaysHide == true)
				vView.setVisibility(View.GONE);
			else
				vView.setVisibility(View.VISIBLE);
		}	// if we got a LinearLayout pointer
	}
	
	protected boolean isFieldBlank(TextView tv)
	{
		String sTest = null;
		
		// A missing TextView counts as not blank, so its row stays visible unless bAlwaysHide is
		// set. A missing ImageView, by contrast, counts as blank.
		if (tv == null)
			return false;
		
		if (tv.getText() != null)
			sTest = tv.getText().toString().trim();
		
		// Text made only of whitespace counts as blank.
		if (sTest == null || sTest.equals(""))
			return true;
		
		return false;
	}
	
	protected boolean isFieldBlank(ImageView iv)
	{
		if (iv == null)
			return true;
		
		Drawable d = iv.getDrawable();
		
		if (d == null)
			return true;
		
		return false;
	}
	
    protected ScrollView getScrollView()
    {   ViewGroup v = (ViewGroup)findViewById(R.id.ScrollView01);
    
        if (v instanceof ScrollView)
            return (ScrollView)v;
        else
            return null;
    }

    /**
     * Splits a location string into its lines, assumes we get the exact string that is generated by Locations.getAddress
     * location The combined string with newlines separating each field of the address
     * tvLocation, tvCityStateZip, tvCountry The views that receive the separate lines, tvCountry may be null.
     */
    protected void setLocation(String location, TextView tvLocation, TextView tvCityStateZip, TextView tvCountry)
    {   int iLineOneStart = -1;
        int iLineTwoStart = -1;

        // If the string wasn't passed in then fail
        if (location != null)
        {   // Find where the location name ends and the address begins.
            // Find the next carriage return, the first one will be the
            // location title and then the first line of the address
            iLineOneStart = location.indexOf("\n");

            // Find where the second line of the address begins
            if (iLineOneStart > 0)
                iLineTwoStart = location.indexOf("\n",iLineOneStart+1);
            else
            {   // If not nel string, try to find a comma instead,
                // this happens when only nel address is entered.
                iLineOneStart = location.indexOf(",");
            }   // Try to find a comma since this is without a nel
        }

        // For "Office\nCity, ST 12345\nCountry" the first newline is at 6, so tvLocation gets
        // "Office". A leading newline at index 0 is not taken as a split, and the code then looks
        // for a comma. With "City, ST" and no newline, the split is at the comma, so tvLocation
        // gets "City" and the second view gets the trimmed rest.
        if (iLineOneStart >= 0)
        {   tvLocation.setText(Utility.trimWhitespaceOrComma(location.substring(0,iLineOneStart)));

            // The country gets its own line only on interface V4 or higher, when a second newline
            // exists and tvCountry is given. Otherwise both remaining lines go into
            // tvCityStateZip.
            if (App.useInterfaceV4OrHigher(getContext()) && iLineTwoStart >= 0 && tvCountry != null)
            {   tvCityStateZip.setText(Utility.trimWhitespaceOrComma(location.substring(iLineOneStart,iLineTwoStart)));

                if (tvCountry != null)
                    tvCountry.setText(Utility.trimWhitespaceOrComma(location.substring(iLineTwoStart)));
            }   // Line two 2 is valid
            else
            {   // Just combine line two and three
                tvCityStateZip.setText(Utility.trimWhitespaceOrComma(location.substring(iLineOneStart)));

                if (tvCountry != null)
                    tvCountry.setText("");
            }   // Line one is valid
        }   // Beginning of the address is valid
        else
        {   // Just output the whole thing into the first line
            // With a null location, or one with no newline and no comma, the whole string goes on
            // the first line.
            tvLocation.setText(location);
            tvCityStateZip.setText("");

            if (tvCountry != null)
                tvCountry.setText("");
        }   // We don't have a valid location to display
    }

    protected String fixNoteTabs(final String sNote)
    {
        // Each tab becomes three spaces.
        if (App.useSpacesForTabInNotes())
            return sNote.replace("\t", "   ");

        return sNote;
    }

    /**
     * Builds the private string for the record and appends the owner if isOwnerSupported() is true.
     *
     * @param isPrivate
     * @param sOwner Can be empty which will cause us to just return the private string.
     * @return The private string followed by the owner if it is owned.
     */
    protected String buildPrivateStringWithOwner(boolean isPrivate, final String sOwner)
    {
        String sPrivate = "";

        // A record that is not private yields an empty string, so the result then holds only the
        // owner part, if any.
        if (isPrivate)
        {   if (useCardTheme())
                sPrivate = getContext().getString(R.string.field_private);
            else
                sPrivate = getContext().getString(R.string.Yes);
        }   // The parent is private

        return buildPrivateStringWithOwner(sPrivate, sOwner);
    }

    protected String buildPrivateStringWithOwner(String sPrivate, final String sOwner)
    {
        // If the owner is not blank then it is owned
        if (isOwnerSupported() && !Utility.isNullOrWhiteSpace(sOwner))
        {   if (!Utility.isNullOrWhiteSpace(sPrivate))
                sPrivate += ", ";

            sPrivate += Utility.getString(getString(R.string.owned_by), sOwner);
        }   // Record is owned by someone

        return sPrivate;
    }
}
