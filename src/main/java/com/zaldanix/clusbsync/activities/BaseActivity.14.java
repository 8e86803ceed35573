package com.zaldanix.clusbsync.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.location.LocationListener;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;
import androidx.fragment.app.FragmentActivity;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLinkApp;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.other.TransparentActivity;
import com.zaldanix.clusbsync.controls.CardLinearLayout;
import com.zaldanix.clusbsync.controls.CardTextView;
import com.zaldanix.clusbsync.controls.SideMenuView;
import com.zaldanix.clusbsync.controls.SideSearchView;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;

public abstract class BaseActivity extends FragmentActivity implements LocationListener, TitleBarHelper.TitleBar
{
    /** The tag used for logging. */
    public String TAG = "BaseActivity";
    
    /** The ID of the current theme we are using. */
    public int m_iThemeID = 0;

    /** Callback notified when an alarm sound has been picked. */
    protected ShowAlarmPickerCallback m_cShowAlarmPickerCallback;

    protected boolean m_bUseSideMenu;
    protected boolean m_bUseSideSearch;

	/** Receives the sound picked in the alarm picker. */
	public interface ShowAlarmPickerCallback
	{
		void onShowAlarmPicker(Uri p_cUri);
	}

	/** A single option shown in a radio option prompt. */
	public static class RadioOption
	{
		public long ID;
		public String Label;
		public Object Object;

		public RadioOption(long p_lID, String p_sLabel, Object p_cObject)
		{
			ID = p_lID;
			Label = p_sLabel;
			Object = p_cObject;
		}

		public RadioOption(long p_lID, String p_sLabel)
		{
			this(p_lID, p_sLabel, null);
		}
	}

	/** Receives the result of a radio option prompt. */
	public interface OnRadioOptionPromptListener
	{
		void onEditPrompt(RadioOption p_cOption, boolean p_bOK);
	}

	/**
	 * Show a dialog that lets the user pick one of the given options.
	 * @param p_sMessage The message shown in the dialog.
	 * @param p_cOptions The options to choose from.
	 * @param p_lSelectedID The ID of the option that is checked initially.
	 * @param p_cListener Notified when the dialog is closed with OK or Cancel.
	 */
	protected void showRadioOptionPrompt(String p_sMessage, RadioOption[] p_cOptions, long p_lSelectedID, OnRadioOptionPromptListener p_cListener)
	{
		Log.d(TAG, "showRadioOptionPrompt()");
		// Showing a dialog for an activity that is finishing can fail because its window is going
		// away.
		if(isFinishing() == true)
		{
			Log.d(TAG, "showRadioOptionPrompt() failed, isFinishing() is true");
			return;
		}

		Context cContext = getDialogContext();
		AlertDialog.Builder cBuilder = new AlertDialog.Builder(cContext);
		final LinearLayout cLayoutRadioOptions = new LinearLayout(cContext);
		DisplayMetrics cDisplayMetrics = App.getDisplayMetrics(getContext());
		cLayoutRadioOptions.setOrientation(LinearLayout.VERTICAL);
		RadioGroup cRadioGroup = new RadioGroup(cContext);
		cRadioGroup.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		cLayoutRadioOptions.addView(cRadioGroup);
		int iCount = p_cOptions.length;
		for(int i = 0; i < iCount; i++)
		{
			RadioButton cButton = new RadioButton(cContext);
			cButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			cButton.setText(p_cOptions[i].Label);
			cButton.setTag(p_cOptions[i]);
			// The bottom padding is 8dp, for example 24px at density 3.
			cButton.setPadding(0, 0, 0, (int)(8 * cDisplayMetrics.density));
			cRadioGroup.addView(cButton);
			// If no option has p_lSelectedID, nothing is checked and OK reports a null option. If
			// several options share the ID, the last one stays checked because the group allows
			// only one.
			if(p_cOptions[i].ID == p_lSelectedID)
				cButton.setChecked(true);
		}

		cBuilder.setTitle(R.string.app_name);
		cBuilder.setMessage(p_sMessage);
		cBuilder.setView(cLayoutRadioOptions);
		cBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface p_cDialog, int p_iWhich)
			{
				if(p_cListener != null)
				{
					int iChildCount = cLayoutRadioOptions.getChildCount();
					RadioOption cOption = null;
					for(int i = 0; i < iChildCount; i++)
					{
						if(cLayoutRadioOptions.getChildAt(i) instanceof RadioGroup)
						{
							RadioGroup cGroup = (RadioGroup)cLayoutRadioOptions.getChildAt(i);
							RadioButton cChecked = (RadioButton)cGroup.findViewById(cGroup.getCheckedRadioButtonId());
							if(cChecked != null && cChecked.isChecked() == true)
								cOption = (RadioOption)cChecked.getTag();
						}
					}
					p_cListener.onEditPrompt(cOption, true);
				}
			}
		});
		cBuilder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface p_cDialog, int p_iWhich)
			{
				if(p_cListener != null)
				{
					int iChildCount = cLayoutRadioOptions.getChildCount();
					RadioOption cOption = null;
					for(int i = 0; i < iChildCount; i++)
					{
						if(cLayoutRadioOptions.getChildAt(i) instanceof RadioGroup)
						{
							RadioGroup cGroup = (RadioGroup)cLayoutRadioOptions.getChildAt(i);
							RadioButton cChecked = (RadioButton)cGroup.findViewById(cGroup.getCheckedRadioButtonId());
							if(cChecked != null && cChecked.isChecked() == true)
								cOption = (RadioOption)cChecked.getTag();
						}
					}
					// Cancel also reports the currently checked option, with p_bOK false.
					p_cListener.onEditPrompt(cOption, false);
				}
			}
		});

		Dialog cDialog = cBuilder.create();
		cDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		cDialog.show();
		updateFont(cDialog);
	}

	/**
	 * Launch the system ringtone picker for notification sounds.
	 * @param p_cUri The currently selected sound, or null for the default.
	 * @param p_cCallback Notified when a sound has been picked.
	 */
	protected void showAlarmPicker(Uri p_cUri, ShowAlarmPickerCallback p_cCallback)
	{
		// Reading the ringtone cursor is only logged. Any failure is swallowed so the picker still
		// opens.
		try
		{
			RingtoneManager cManager = new RingtoneManager(getContext());
			cManager.setType(RingtoneManager.TYPE_NOTIFICATION);
			Cursor cCursor = cManager.getCursor();
			if(cCursor != null)
			{
				Log.logCursor("Ringtone Cursor", cCursor);
				cCursor.close();
			}
			else
				Log.d(TAG, "onAlarmSound() - No ringtone cursor");
			Log.d(TAG, "Default notification ringtone: " + RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		}
		catch(Exception e)
		{
			Log.e(TAG, "onAlarmSound() exception logging ringtone cursor", e);
		}

		Uri cExisting = (p_cUri == null ? Settings.System.DEFAULT_NOTIFICATION_URI : p_cUri);
		// Only one callback is held. A second call before a result arrives replaces the first.
		m_cShowAlarmPickerCallback = p_cCallback;
		Intent cIntent = new Intent("android.intent.action.RINGTONE_PICKER");
		cIntent.putExtra("android.intent.extra.ringtone.TYPE", RingtoneManager.TYPE_NOTIFICATION);
		cIntent.putExtra("android.intent.extra.ringtone.EXISTING_URI", cExisting);
		cIntent.putExtra("android.intent.extra.ringtone.TITLE", getString(R.string.alarm_sound));
		cIntent.putExtra("android.intent.extra.ringtone.SHOW_DEFAULT", true);
		cIntent.putExtra("android.intent.extra.ringtone.SHOW_SILENT", false);
		// The result comes back through onActivityResult with this request code.
		startActivityForResult(cIntent, 12007);
	}

	/** Pass the sound picked in the ringtone picker on to the waiting callback. */
	protected void onAlarmSoundReceived(Intent p_cIntent)
	{
		if(p_cIntent == null)
			return;

		try
		{
			Log.logIntent(p_cIntent, "AlarmOptionsActivity.onAlarmSoundReceived()");
			Uri cUri = (Uri)p_cIntent.getExtras().get("android.intent.extra.ringtone.PICKED_URI");
			// A null pick is mapped to the default notification sound, so the callback never
			// receives null. If the intent has no extras, the exception is logged and the callback
			// is not called.
			if(cUri == null)
				cUri = Settings.System.DEFAULT_NOTIFICATION_URI;
			ShowAlarmPickerCallback cCallback = m_cShowAlarmPickerCallback;
			if(cCallback != null)
				cCallback.onShowAlarmPicker(cUri);
		}
		catch(Exception e)
		{
			Log.e(TAG, "onAlarmSoundReceived()", e);
		}
	}

	/** @return TRUE if a ringtone can be loaded for the given uri. */
	protected boolean isAlarmValid(Uri p_cUri)
	{
		try
		{
			// Any exception while loading counts as not valid.
			if(RingtoneManager.getRingtone(getContext(), p_cUri) != null)
				return(true);
		}
		catch(Exception e)
		{
		}
		return(false);
	}

	/** @return The title of the given sound, or the default alarm label. */
	protected String getAlarmTitle(Uri p_cUri)
	{
		// The default ringtone and default notification URIs skip the lookup and always show the
		// default label.
		if(p_cUri != null && p_cUri.compareTo(Settings.System.DEFAULT_RINGTONE_URI) != 0 &&
		   p_cUri.compareTo(Settings.System.DEFAULT_NOTIFICATION_URI) != 0)
		{
			String sTitle = null;
			try
			{
				Ringtone cRingtone = RingtoneManager.getRingtone(getContext(), p_cUri);
				if(cRingtone != null)
					sTitle = cRingtone.getTitle(getContext());
			}
			catch(Exception e)
			{
				Log.e(TAG, "getAlarmTitle() Alarm title lookup exception", e);
			}
			return(sTitle == null ? getString(R.string.default_alarm) : sTitle);
		}
		return(getString(R.string.default_alarm));
	}
	
	/** Opens and closes the side menu. */
	public void onSideMenu()
	{
		if(m_bUseSideMenu == true)
		{
			SideMenuView cSideMenuView = findSideMenuView();
			if(cSideMenuView != null)
			{
				if(cSideMenuView.isOpen() == true)
					cSideMenuView.close();
				else
					cSideMenuView.open();
			}
		}
	}	
	
	/** @return TRUE if the side menu is open. */
	protected boolean isSideMenuOpen()
	{
		SideMenuView cSideMenuView = findSideMenuView();
		return(cSideMenuView != null && cSideMenuView.isOpen() == true);
	}
	
	/** Close the side menu if it is open. */
	protected void closeSideMenu()
	{
		SideMenuView cSideMenuView = findSideMenuView();
		if(cSideMenuView != null && cSideMenuView.isOpen() == true)
			cSideMenuView.close();
	}	
	
	/** Opens the side menu. */
	public void openSideMenu()
	{
		if(m_bUseSideMenu == true)
		{
			SideMenuView cSideMenuView = findSideMenuView();
			if(cSideMenuView != null && cSideMenuView.isOpen() == false)
				cSideMenuView.open();
		}
	}
	
	/** @return A reference to the SideMenuView in this activity. */
	protected SideMenuView findSideMenuView()
	{
		SideMenuView cSideMenuView = (SideMenuView)findViewByIdWithExclude(R.id.sideMenu, R.id.LinearLayoutRight);
		return(cSideMenuView);
	}
	
	/** Opens and closes the side search. */
	protected void onSideSearch()
	{
		if(m_bUseSideSearch == true)
		{
			SideSearchView cSideSearchView = findSideSearchView();
			if(cSideSearchView != null)
			{
				if(cSideSearchView.isOpen() == true)
					cSideSearchView.close();
				else
					cSideSearchView.open();
			}
		}
	}	
	
	/** @return TRUE if the side search is open. */
	protected boolean isSideSearchOpen()
	{
		SideSearchView cSideSearchView = findSideSearchView();
		return(cSideSearchView != null && cSideSearchView.isOpen() == true);
	}
	
	/** Close the side search if it is open. */
	protected void closeSideSearch()
	{
		SideSearchView cSideSearchView = findSideSearchView();
		if(cSideSearchView != null && cSideSearchView.isOpen() == true)
			cSideSearchView.close();
	}	
	
	/** Opens the side search. */
	protected void openSideSearch(int p_iRecordType)
	{
		if(m_bUseSideMenu == true)
		{
			SideSearchView cSideSearchView = findSideSearchView();
			if(cSideSearchView != null && cSideSearchView.isOpen() == false)
			{
				cSideSearchView.setRecordType(p_iRecordType);
				cSideSearchView.open();
			}
		}
	}
	
	/** @return A reference to the SideSearchView in this activity. */
	protected SideSearchView findSideSearchView()
	{
		SideSearchView cSideSearchView = (SideSearchView)findViewByIdWithExclude(R.id.sideSearch, R.id.LinearLayoutRight);
		if(cSideSearchView == null)
			cSideSearchView = (SideSearchView)findViewById(R.id.sideSearch);
		
		return(cSideSearchView);
	}
	
	/**
	 * A version of findViewById() that lets you exclude a view (used for excluding side menu and side search)
	 * @param p_iID The ID of the view we are looking for.
	 * @param p_iExclude The ID of the view we are excluding from the search.
	 * @return The view found, or null.
	 */
	protected View findViewByIdWithExclude(int p_iID, int p_iExclude)
	{
		View cFound = null;
		
		if((getRootView() instanceof ViewGroup) == false)
			return(cFound);

		// The search is depth-first from the content layout and returns the first match. A
		// matching view nested under the excluded view is never found here.
		cFound = findViewByIdWithExclude(p_iID, p_iExclude, (ViewGroup)getRootView());
		
		return(cFound);
	}
	
	/**
	 * A recursive method that scans for a view using a given ID but lets you exclude a view ID
	 * @param p_iID The ID of the view we are looking for.
	 * @param p_iExclude The ID of the view we are excluding from the search.
	 * @param p_cViewGroup The ViewGroup we are scanning.
	 * @return The view found, or null.
	 */
	protected View findViewByIdWithExclude(int p_iID, int p_iExclude, ViewGroup p_cViewGroup)
	{
		View cFound = null;
		
		// Asking for the excluded ID itself, or for ID 0, always yields null.
		if(p_cViewGroup == null || p_iID == 0 || p_iID == p_iExclude)
			return(cFound);

		if (p_cViewGroup.getId() == p_iID)
			return p_cViewGroup;

	    int childCount = p_cViewGroup.getChildCount();
	    for (int i = 0; i < childCount; i++)
	    {
	        View cChild = p_cViewGroup.getChildAt(i);
	        // A child with the wanted ID is returned even if it also carries the excluded ID. Only
	        // the descendants of an excluded view are skipped.
	        if(cChild.getId() == p_iID)
	        	return(cChild);
	        
	        if(cChild.getId() == p_iExclude)
	        	continue;
	            
            if(cChild instanceof ViewGroup)
            {
            	cFound = findViewByIdWithExclude(p_iID, p_iExclude, (ViewGroup)cChild);
            	if(cFound != null)
            		return(cFound);
            }
	    }

	    return cFound;
	}
	
	/**
	 * Check for touches outside of the side menu bounds and close side menu if necessary
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) 
	{
		boolean bExitDispatch = false;
		
	    try 
	    {
	    	if(m_bUseSideMenu == true && isSideMenuOpen() == true && (ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)
	    	{
	    		Log.d(TAG, "Touched outside of open side menu, closing side menu");
	    		
	    		SideMenuView cSideMenuView = findSideMenuView();
	    		int iX = (int)ev.getX();
	    		int iY = (int)ev.getY();
	    		
	    		// Only left, right and top are tested, so a touch below the menu's bottom edge
	    		// counts as inside. Coordinates are compared directly with the menu's position in
	    		// its parent.
	    		if(iX < cSideMenuView.getLeft() || iX > cSideMenuView.getRight() ||
	    		   iY < cSideMenuView.getTop())
	    		{
	    			closeSideMenu();
	    			// Returning true consumes the down, so the view under the finger never sees
	    			// the touch that closed the menu.
	    			bExitDispatch = true;
	    		}
	    	}
	    	
	    	if(m_bUseSideSearch == true && isSideSearchOpen() == true && (ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)
	    	{
	    		Log.d(TAG, "Touched outside of open side search, closing side search");
	    		
	    		SideSearchView cSideSearchView = findSideSearchView();
	    		int iX = (int)ev.getX();
	    		int iY = (int)ev.getY();
	    		
	    		if(iX < cSideSearchView.getLeft() || iX > cSideSearchView.getRight() ||
	    		   iY < cSideSearchView.getTop())
	    		{
	    			closeSideSearch();
	    			bExitDispatch = true;
	    		}
	    	}
	    	
	    	if(useSearchBar() == true && isSearchBarVisible() == true && (ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)
	    	{
	    		Log.d(TAG, "Touched outside of open side search, closing side search");
	    		
	    		View cSearchBar = findSearchBar();
	    		View cSearchBarOptions = findSearchBarOptions();
	    		SearchView cSearchViewSearch = (SearchView)cSearchBar.findViewById(R.id.searchViewSearch);
	    		EditText cSearchTextViewSearch = (EditText)cSearchBar.findViewById(R.id.searchTextViewSearch);
	    		int iX = (int)ev.getX();
	    		int iY = (int)ev.getY();
	    		Rect cRectSearchBarOptions = new Rect();
	    		Rect cRectEditBox = new Rect();
	    		Rect cRectEditTemp = new Rect();
	    		Rect cRectEdit = null;
	    		
	    		cSearchBarOptions.getGlobalVisibleRect(cRectSearchBarOptions);
	    		if(cSearchViewSearch.getVisibility() == View.VISIBLE)
	    			cSearchViewSearch.getGlobalVisibleRect(cRectEditBox);
	    		else if(cSearchTextViewSearch.getVisibility() == View.VISIBLE)
	    			cSearchTextViewSearch.getGlobalVisibleRect(cRectEditBox);
	    		cSearchBar.getGlobalVisibleRect(cRectEditTemp);
	    		// The accepted edit area spans the full width of the search bar but only the
	    		// height of whichever edit control is visible. If neither is visible, the
	    		// rectangle has zero height and every touch outside the options closes the bar.
	    		cRectEdit = new Rect(cRectEditTemp.left, cRectEditBox.top, cRectEditTemp.right, cRectEditBox.bottom);
	    		
	    		boolean bSearchOptions = cRectSearchBarOptions.contains(iX, iY);
	    		boolean bEditBox = cRectEdit.contains(iX, iY);
	    		if(bSearchOptions == false && bEditBox == false) // If we touch the search options then have the ability to select
	    		{
	    			closeSearchBar();
	    			bExitDispatch = true;
	    		}
	    	}
	    	
	    	// Open side menu if we swipe from the edge
	    	if(m_cGestureSideMenuDetector != null && m_bUseSideMenu == true && 
	    	   m_cGestureSideMenuDetector.onTouchEvent(ev) == true  && (ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE)
	    	{
	    		// Turn the move action into a cancel action so that the activity doesn't scroll depending on sub controls
	    		try
	    		{
		    	    // The move is sent to the children as ACTION_CANCEL instead of being passed
		    	    // on, so scrolling controls stop tracking the gesture. The original move event
		    	    // is never dispatched.
		    	    MotionEvent cEvent = MotionEvent.obtain(ev);
		    	    cEvent.setAction(MotionEvent.ACTION_CANCEL);
		    	    super.dispatchTouchEvent(cEvent);
		    	    cEvent.recycle();
		    	    
		    	    bExitDispatch = true;
	    		}
	    		catch(Exception e)
	    		{
	    			bExitDispatch = true;
	    			Log.e(TAG, "dispatchTouchEvent()", e);
	    		}
	    	}
	    }
	    catch (Exception e) 
	    {
	        Log.e(TAG, "dispatchTouchEvent()", e);
	        // After an exception the event is not passed to super. It only counts as consumed if
	        // an earlier step had already set bExitDispatch.
	        return(bExitDispatch);
	    }
	    
	    if(bExitDispatch == true)
	    	return(true);

	    try
	    {
	    	return super.dispatchTouchEvent(ev);
	    }
	    catch (Exception e)
	    {
	        Log.e(TAG, "dispatchTouchEvent()", e);
	    }
	    return(false);
	}
	
	private GestureDetector m_cGestureSideMenuDetector = null;
	private void initializeGestureSideMenuListener()
	{
		// Only the first call creates the detector. Later calls keep the existing one and its
		// cached sizes.
		if(m_cGestureSideMenuDetector != null)
			return;
		
		m_cGestureSideMenuDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() 
    	{
			public int StartMinX = 0;
			public int StartMaxX = 0;
			public int StartMinY = 0;
			public int RequiredDistance = 0;
			public int ShrinkCloseDistance = 0;
			public int HighestDistance = 0;
			public int ConsumeDistance = 0;
			public boolean Initialized = false;
			public boolean InStartRange = false;
			
			private void initialize()
			{
				// Values are computed once, on the first down, so they depend on the layout at
				// that moment. StartMinY stays 0 if no side menu is found then, and later layout
				// changes are not picked up.
				if(Initialized == true)
					return;
				
				DisplayMetrics cDisplayMetrics = App.getDisplayMetrics(getContext());
				SideMenuView cSideMenuView = findSideMenuView();
				
		    	StartMinX = 0;
		    	StartMaxX = (int)(30 * cDisplayMetrics.density);  // The X range to start the gesture
		    	if(cSideMenuView != null)
		    		StartMinY = (cSideMenuView.getTop() + (int)(50 * cDisplayMetrics.density));
		    	RequiredDistance = (int)(100 * cDisplayMetrics.density);
		    	ShrinkCloseDistance = (int)(20 * cDisplayMetrics.density);
		    	ConsumeDistance = (int)(20 * cDisplayMetrics.density);
		    	Initialized = true;
		    	
		    	Log.d(TAG, "StartMinY = " + StartMinY);
			}
			
		    @Override
		    public boolean onDown(MotionEvent e) 
		    {
		        boolean bEventHandled = super.onDown(e);
		        
		        initialize();
		        
		        // Only a down inside the left edge strip starts tracking, for example x ≤ 60px at
		        // density 2. Returning true keeps the detector following the gesture so onScroll
		        // runs.
		        if(e.getX() >= StartMinX && e.getX() <= StartMaxX &&
		           e.getY() >= StartMinY)
		        {
	            	Log.d(TAG, "onDown() (hit) X = " + e.getX() + ", Y = " + e.getY());
	            	InStartRange = true;
	            	HighestDistance = 0;
	            	return(true);
		        }
		        else
		        {
	            	Log.d(TAG, "onDown() (miss) X = " + e.getX() + ", Y = " + e.getY());
	            	InStartRange = false;
		        }
		        
		        return(bEventHandled);
		    }
		    
		    @Override
		    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
		    {
		    	boolean bEventHandled = super.onScroll(e1, e2, distanceX, distanceY);
		    	
		    	initialize();
		    	
		    	// A drag that did not start in the edge strip never opens or closes the menu.
		    	if(InStartRange == false)
		    		return(bEventHandled);
		    	
		        // Distance is measured from the down point and taken as an absolute value, so
		        // dragging left past the start counts the same as dragging right.
		        float fDistance = Math.abs(e1.getX() - e2.getX());
		        boolean bOpen = isSideMenuOpen();

		        // If the menu is open and the distance is greater then our highest recorded distance then reset our starting point
		        if(bOpen == true && fDistance > HighestDistance)
		        {
		        	HighestDistance = (int)fDistance;
		        	Log.d(TAG, "New HighestDistance = " + HighestDistance + ", Shrink = " + (HighestDistance - ShrinkCloseDistance));
		        }
		        
		        // If the distance is less then our required distance then reset the starting point.
		        if(fDistance < RequiredDistance)
		        	HighestDistance = 0;

		        // Subtract our close distance from the highest recoded distance to shrink the close distance and extend the open distance.
		        int iShrink = HighestDistance - ShrinkCloseDistance;
		        // While open, the close threshold trails the farthest drag. With density 2,
		        // RequiredDistance is 200px and ShrinkCloseDistance is 40px. A drag that reaches
		        // 300px gives iShrink 260, so dragging back to 260px or less closes the menu. Once
		        // the distance drops below 200px, HighestDistance resets to 0 and iShrink becomes
		        // -40, so that drag can no longer close it.
		        int iCloseDistance = Math.max(RequiredDistance, iShrink);
		        
		        // Opening needs at least RequiredDistance, for example 200px at density 2. A
		        // larger iShrink left from an earlier open drag raises this bar.
		        if(bOpen == false && fDistance >= iCloseDistance)
		        {
		        	openSideMenu();
		        	Log.d(TAG, "Opening side menu");
		        	bEventHandled = true;
		        }
		        // If the start row was within the range and we went beyond the required distance to close the menu then close the menu
		        else if(bOpen == true && fDistance <= iShrink)
		        {
		        	closeSideMenu();
		        	Log.d(TAG, "Closing side menu");
		        	bEventHandled = true;
		        }

		        if(bEventHandled == false)
		        {
			        // Consume all distances for now
			        if(fDistance > ConsumeDistance)
			        	bEventHandled = true;
		        }
		        
		        return(bEventHandled);
		    }
		    
		    @Override
		    public boolean onDoubleTapEvent(MotionEvent e) 
		    {
		    	// Stop voice
                if(App.m_cTTSHelper != null && App.m_cTTSHelper.isSpeaking() == true)
                	App.m_cTTSHelper.stop();
                
		    	return(super.onDoubleTapEvent(e));
		    }
    	});
	}
	
	/**
	 * Set the theme on our card controls in the given ViewGroup
	 * @param p_cViewGroup The ViewGroup we are scanning.
	 * @param p_iThemeID The theme we are going to set on each child.
	 */
	protected void updateCardTheme(ViewGroup p_cViewGroup, int p_iThemeID)
	{
	    int childCount = p_cViewGroup.getChildCount();
	    for (int i = 0; i < childCount; i++)
	    {
	        View cChild = p_cViewGroup.getChildAt(i);
            // Card controls are themed but not descended into, so card views nested inside a
            // CardLinearLayout keep their theme. The group passed in is not themed itself.
            if(cChild instanceof CardTextView)
            	((CardTextView)cChild).setCardTheme(p_iThemeID);
            else if(cChild instanceof CardLinearLayout)
            	((CardLinearLayout)cChild).setCardTheme(p_iThemeID);
            else if(cChild instanceof ViewGroup)
            	updateCardTheme((ViewGroup)cChild, p_iThemeID);
	    }
	}

	/**
	 * @param p_iThemeID A theme ID, or 0 (white), 1 (black) or 2 (follow the phone).
	 * @return The dialog theme that matches the given theme.
	 */
	public static int getDialogTheme(int p_iThemeID)
	{
		if(p_iThemeID == 2)
			p_iThemeID = App.getThemeFromPhone(DejaLinkApp.AppContext);

		// Black is remapped first. The white test below then only matches white or 0, and any
		// other ID is returned unchanged.
		if(p_iThemeID == R.style.CLTheme_Black || p_iThemeID == R.style.CLThemeCard_Black || p_iThemeID == 1)
			p_iThemeID = R.style.CLThemeDialogBlack;

		if(p_iThemeID == R.style.CLTheme_White || p_iThemeID == R.style.CLThemeCard_White || p_iThemeID == 0)
			return(R.style.CLThemeDialogWhite);

		return(p_iThemeID);
	}

	/**
	 * @param p_iThemeID A theme ID, or 0 (white), 1 (black) or 2 (follow the phone).
	 * @return The card theme that matches the given theme.
	 */
	protected static int getCardTheme(int p_iThemeID)
	{
		if(p_iThemeID == 2)
			p_iThemeID = App.getThemeFromPhone(DejaLinkApp.AppContext);

		if(p_iThemeID == R.style.CLTheme_White || p_iThemeID == R.style.CLThemeCard_White || p_iThemeID == 0)
			return(R.style.CLThemeCard_White);

		if(p_iThemeID == R.style.CLTheme_Black || p_iThemeID == R.style.CLThemeCard_Black || p_iThemeID == 1)
			return(R.style.CLThemeCard_Black);

		return(p_iThemeID);
	}

	/**
	 * @param p_iThemeID A theme ID, or 0 (white), 1 (black) or 2 (follow the phone).
	 * @return The card dialog theme that matches the given theme.
	 */
	protected static int getCardDialogTheme(int p_iThemeID)
	{
		if(p_iThemeID == 2)
			p_iThemeID = App.getThemeFromPhone(DejaLinkApp.AppContext);

		if(p_iThemeID == R.style.CLTheme_White || p_iThemeID == R.style.CLThemeCard_White || p_iThemeID == 0)
			return(R.style.CLThemeCard_White_Dialog);

		if(p_iThemeID == R.style.CLTheme_Black || p_iThemeID == R.style.CLThemeCard_Black || p_iThemeID == 1)
			return(R.style.CLThemeCard_Black_Dialog);

		return(p_iThemeID);
	}

	/** @return TRUE if the given theme is a black theme. */
	public static boolean isThemeBlack(int p_iThemeID)
	{
		if(p_iThemeID == 2)
			p_iThemeID = App.getThemeFromPhone(DejaLinkApp.AppContext);

		return(p_iThemeID == R.style.CLTheme_Black || p_iThemeID == R.style.CLThemeCard_Black ||
			   p_iThemeID == R.style.CLTheme_Black_Dialog || p_iThemeID == 1);
	}

	/** @return TRUE if the given theme is a white theme. */
	public static boolean isThemeWhite(int p_iThemeID)
	{
		// Any theme that is not recognised as black, including unknown IDs, counts as white.
		return(isThemeBlack(p_iThemeID) == false);
	}

	/** @return The first child of the content view, or null. */
	protected View getRootView()
	{
		// This is the first child of the content frame, which is the layout set with
		// setContentView. It is null before a layout is set.
		View cContent = findViewById(android.R.id.content);
		if(cContent != null && cContent instanceof ViewGroup)
		{
			ViewGroup cGroup = (ViewGroup)cContent;
			if(cGroup.getChildCount() > 0)
				return(cGroup.getChildAt(0));
		}
		return(null);
	}

	/** Set the background color of the root view to match the theme. */
	protected void fixThemeBackground()
	{
		// Transparent activities keep their see-through background.
		if(this instanceof TransparentActivity)
			return;

		View cRootView = getRootView();
		if(cRootView != null)
			cRootView.setBackgroundColor(getActivityBackgroundColor());
	}
	
	protected int getActivityBackgroundColor()
	{
		if(m_iThemeID == R.style.CLTheme_White || m_iThemeID == R.style.CLTheme_Black)
			return(App.Colors.ColorActivityBackground);

		if(m_iThemeID == R.style.CLThemeCard_White || m_iThemeID == R.style.CLThemeCard_Black)
			return(App.Colors.ColorCardBackground);
		
		// 0 is the fully transparent color, used for themes that are not listed.
		return(0);
	}
}
