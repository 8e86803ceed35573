package com.zaldanix.clusbsync.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ColorSettings;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.settings.AlarmOptionsActivity;
import com.zaldanix.clusbsync.controls.BorderDrawable;
import com.zaldanix.clusbsync.controls.UnlockControl;
import com.zaldanix.clusbsync.controls.UnlockControl.OnUnlockControlResultListener;
import com.zaldanix.clusbsync.controls.UnlockControl.Point;
import com.zaldanix.clusbsync.helpers.Utility;

/**
 * Displays the unlock dialog. 
 */
public class UnlockDialog extends Dialog
{
	public static final String TAG = "UnlockDialog"; 
    protected UnlockControl m_unlockControl                               = null;
	protected TextView      m_textLine1                                   = null; // text that goes at the top of the dialog
	protected TextView      m_textTitle                                   = null;
	protected LinearLayout  m_linearLayoutMain                            = null; // main layout
	protected Spinner       m_spinnerSnooze                               = null;
	
	protected String  m_sTitle                                            = null; // title at the top of the window
	protected String  m_sTextLine1                                        = null; // text that goes at the top of the dialog
	protected boolean m_bVerifyTwice                                      = false;// if true then the user must enter the sequence twice to ensure they know it
	protected int     m_iMinPoints                                        = 0;
	protected String  m_sMinPointsErrorText                               = null;
	protected Point[] m_cVerifyPoints                                     = null;    // if we require the user to enter the sequence twice then store the first one    
	protected OnUnlockDialogResultListener m_cOnUnlockDialogResultListener= null;
	/**
	 * Default snooze is 5 * 60000 = 300000 ms, which is 5 minutes.
	 */
	protected long    m_lSnoozeMilliseconds                               = 5 * 60000; 
	protected boolean m_bShowSnooze                                       = false; // if the snooze button is visible
	protected int     m_iThemeID                                          = 0;

	public interface OnUnlockDialogResultListener
	{
		/**
		 * Called when they press verify after entering the unlock code.
		 * @param cPoints drawn on the verify/unlock screen
		 * @return true if the verify worked and the alarming should stop. 
		 */
	    public boolean onVerify(Point[] cPoints);
	    
	    /**
	     * Called when the dialog is cancelled via the Cancel button or the back key or something like this. 
	     */
	    public void onCancel();
	}
	
	/**
	 * Constructor
	 * @param context
	 */
	public UnlockDialog(Context context) 
	{
		super(context);
	}
	
	/**
	 * Called when the dialog is first created. 
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
         super.onCreate(savedInstanceState);
         App.getDisplayMetrics(getContext());
         requestWindowFeature(Window.FEATURE_NO_TITLE); 

         // Transparent window background, so only the layout's own background and border are
         // visible.
         getWindow().setBackgroundDrawableResource(android.R.color.transparent);
         
         setContentView(R.layout.unlock);
         
         m_unlockControl                = (UnlockControl)findViewById(R.id.UnlockControlMain);
         m_textLine1                    = (TextView)findViewById(R.id.textViewLine1);
         m_textTitle                    = (TextView)findViewById(R.id.textViewTitle);
         m_linearLayoutMain             = (LinearLayout)findViewById(R.id.LinearLayoutMain);
         m_spinnerSnooze                = (Spinner)findViewById(R.id.SpinnerSnoozeTime);
         
 		// Pick our theme
 		m_iThemeID = App.getBaseTheme(getContext());
 		
 		// Change the background colour if we are using interface version 4 or higher
 		if (App.useInterfaceV4OrHigher(getContext()))
 		{
 			m_linearLayoutMain.setBackgroundColor(App.Colors.ColorUnlockBackground);
 			
 			// re-color the text because there are so many possible combinations because of different pickable themes
 			if (ColorSettings.isColorLight(App.Colors.ColorUnlockBackground))
 			{
 				m_textTitle.setTextColor(Color.BLACK);
 				m_textLine1.setTextColor(Color.BLACK);
 			}
 			else
 			{
 				m_textTitle.setTextColor(Color.WHITE);
 				m_textLine1.setTextColor(Color.WHITE);
 			}
 			// draw a border around the main layout
 			BorderDrawable bd = new BorderDrawable(App.Colors.ColorUnlockBackground, App.Colors.ColorDejaBlue, getBorderPadding());
 			// The border drawable replaces the plain colour set above. Its inner padding comes
 			// from getBorderPadding().
 			findViewById(R.id.LinearLayoutMain).setBackgroundDrawable(bd);
 		}
         
         // In landscape set the snooze and dismiss buttons to full width
         if (App.isLandscape(getContext()))
         {
        	 ((LinearLayout)findViewById(R.id.LinearLayoutControls)).setOrientation(LinearLayout.HORIZONTAL);
        	 ((LinearLayout)findViewById(R.id.LinearLayoutSnoozeDismiss)).setOrientation(LinearLayout.VERTICAL);
        	 // Full width for both buttons once they are stacked vertically in landscape.
        	 findViewById(R.id.ButtonSnoozeAlarm).getLayoutParams().width  = LayoutParams.MATCH_PARENT;
        	 findViewById(R.id.ButtonDismissAlarm).getLayoutParams().width = LayoutParams.MATCH_PARENT;
         }
         
         // set the texts and wire up the unlock control result
         if ((m_sTitle != null) && (m_sTitle.length() > 0))
        	 m_textTitle.setText(m_sTitle);
         if ((m_sTextLine1 != null) && (m_sTextLine1.length() > 0))
        	 m_textLine1.setText(m_sTextLine1);
         m_unlockControl.setOnUnlockControlResultListener(new OnUnlockControlResultListener()
         {
			// A minimum of 0 turns the check off. A pattern that is too short also drops a stored
			// first entry, so a verify-twice sequence starts over.
			@Override
			public void onComplete(Point[] cPoints)
			{
				// the user just completed drawing the unlock pattern so make sure that it meets the
				// minimum number of points
				if ((m_iMinPoints > 0) && (cPoints.length < m_iMinPoints))
				{
					m_cVerifyPoints = null;
					setTextLine1(m_sMinPointsErrorText);
					m_unlockControl.reset();
					return;
				}
				
				// Without a listener the pattern is never verified and the dialog stays open.
				if (m_cOnUnlockDialogResultListener != null)
				{
					boolean bVerifyPointsOK = true;

					// we are checking if the user initially drew it right and now verified it, so check that the
					// initial one matches this entry
					if (m_bVerifyTwice)
					{
						// First pass: keep the pattern and ask for it again; nothing is verified
						// yet.
						if (m_cVerifyPoints == null)
						{
							m_cVerifyPoints = cPoints;
							bVerifyPointsOK = false;
							setTextLine1(getContext().getString(R.string.repeat_unlock_code));
							m_unlockControl.reset();
						}
						else
						{
							// compare the previous points with the current points
							bVerifyPointsOK = verifyPointsMatch(cPoints, m_cVerifyPoints);
							
							// if they don't match display an error and reset the unlock screen
							if (!bVerifyPointsOK)
							{
								setTextLine1(getContext().getString(R.string.unlock_code_does_not_match));
								m_unlockControl.reset();
								// Clearing the stored pattern makes the next drawing count as a
								// new first entry.
								m_cVerifyPoints = null;
							}
						}
					}
					
					// if it's all good then now time to verify it one last time and turn off the alarm
					if (bVerifyPointsOK)
					{
				        // When the listener rejects the pattern, any stored first entry is kept,
				        // so the next drawing is compared with it again.
				        if (m_cOnUnlockDialogResultListener.onVerify(cPoints))
				        	dismiss();
				        else
				        {
							setTextLine1(getContext().getString(R.string.unlock_code_does_not_match));
							m_unlockControl.reset();
				        }
					}
				}
			}
         });
         
         Utility.fillSpinner(m_spinnerSnooze, getContext(), AlarmOptionsActivity.getSnoozeOptions(getContext(), false), false);
    }

    /* (non-Javadoc)
     * @see android.app.Dialog#onStart()
     */
    @Override
	protected void onStart() 
	{
		super.onStart();
		
		// Reset every time the dialog is shown, so a reopened dialog never carries half of a
		// verify-twice entry.
		m_unlockControl.reset();
		m_cVerifyPoints = null;
		// onCreate has already filled the spinner, so the preset snooze time can be selected or
		// appended here.
		setSpinnerTime(m_lSnoozeMilliseconds, m_spinnerSnooze);
		LinearLayout linearLayoutSnooze = (LinearLayout)findViewById(R.id.LinearLayoutAlarmControls);
		// Visibility is applied again here because setSnoozeListener may have been called while
		// the dialog was hidden.
		if (m_bShowSnooze)
			linearLayoutSnooze.setVisibility(View.VISIBLE);
		else
			linearLayoutSnooze.setVisibility(View.GONE);
	}

	/* (non-Javadoc)
	 * @see android.app.Dialog#onStop()
	 */
	@Override
	protected void onStop() 
	{
		super.onStop();
	}

	public void setUnlockTitle(String sTitle)
	{
		m_sTitle = sTitle;
	}

	public void setTextLine1(String sText)
	{
		m_sTextLine1 = sText;
		if (m_textLine1 != null)
		{
			m_textLine1.setText(sText);
			m_textLine1.setVisibility(View.VISIBLE);
		}
	}
	
	public void setOnUnlockDialogResultListener(OnUnlockDialogResultListener cListener)
	{
		m_cOnUnlockDialogResultListener = cListener;
	}

	/* (non-Javadoc)
	 * @see android.app.Dialog#cancel()
	 */
	@Override
	public void cancel() 
	{
		// call the user if defined
		if (m_cOnUnlockDialogResultListener != null)
			m_cOnUnlockDialogResultListener.onCancel();
		// The listener hears about back-key and cancel() closes only. Paths that call dismiss() do
		// not notify it.
		super.cancel();
	}

	public void setVerifyTwice(boolean bEnabled)
	{
		m_bVerifyTwice = bEnabled;
	}
	
	/**
	 * Verify that the Points array matches the comparision points array.  
	 * @param cPoints
	 * @param cComparisionPoints
	 * @return true if they are the same, otherwise false
	 */
	protected boolean verifyPointsMatch(Point[] cPoints, Point[] cComparisionPoints)
	{
		// if they are both null asume it works
		if ((cPoints == null) && (cComparisionPoints == null))
			return true;
		
		if ((cPoints == null) || (cComparisionPoints == null))
			return false;
		
		// if they are different sizes then not equal
		if (cPoints.length != cComparisionPoints.length)
			return false;
		
		// go through checking if each x/y matches
		for (int x = 0; x < cPoints.length; x++)
		{
			// Order counts: the same points drawn in a different order do not match.
			if ((cPoints[x].x != cComparisionPoints[x].x) ||
				(cPoints[x].y != cComparisionPoints[x].y))
					return false;
		}
		
		// if it got here then assume they match
		return true;
	}

	/**
	 * Set the minimum of points. 
	 * @param iMinPoints the minimum number of points to enable this items. This allows
	 *                   you to require a minimum of 4 points(or higher) to unlock something.
	 *                   set this it 0 to disable this check
	 * @param sErrorText this is the text that will be displayed if the user does not meet the minimum
	 *                   point requirement.
	 */
	public void setMinPoints(int iMinPoints, String sErrorText)
	{
		m_iMinPoints = iMinPoints;
		m_sMinPointsErrorText = sErrorText;
	}
	
	public void setSnoozeListener(boolean bShowSnooze, final View.OnClickListener listenerSnooze, final View.OnClickListener listenerDismiss)
	{
		// Uses m_spinnerSnooze, which is only set in onCreate, so call this after the dialog has
		// been created.
		LinearLayout linearLayoutSnooze = (LinearLayout)findViewById(R.id.LinearLayoutAlarmControls);
		Button buttonDismiss            = (Button)findViewById(R.id.ButtonDismissAlarm);
		Button buttonSnooze             = (Button)findViewById(R.id.ButtonSnoozeAlarm);
		
		m_bShowSnooze = bShowSnooze;
		if (m_bShowSnooze)
			linearLayoutSnooze.setVisibility(View.VISIBLE);
		else
			linearLayoutSnooze.setVisibility(View.GONE);
			
		buttonSnooze.setOnClickListener(new View.OnClickListener() 
		{
	         public void onClick(View view) 
	         {
	        	 // if a snooze listener was defined then call that
	        	 if (listenerSnooze != null)
	        		 listenerSnooze.onClick(view);
	        	 // dismiss() skips cancel(), so snooze and dismiss never call the unlock
	        	 // listener's onCancel.
	        	 dismiss();
	         }
	    });
		
		buttonDismiss.setOnClickListener(new View.OnClickListener() 
		{
	         public void onClick(View view) 
	         {
	           	// if a dismiss listener was defined then call that
	        	 if (listenerDismiss != null)
	        		 listenerDismiss.onClick(view);
	        	 dismiss();
	         }
	    });
		
		m_spinnerSnooze.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
		    @Override
		    public void onItemSelected(AdapterView<?> parent, View view, int iPos, long id) 
		    {
		    	Utility.SpinnerItem cSelectedItem = (Utility.SpinnerItem)m_spinnerSnooze.getItemAtPosition(iPos);
		    	// The item ID holds the snooze length in milliseconds.
		    	m_lSnoozeMilliseconds = cSelectedItem.m_lId;
		    }
		
		    @Override
		    public void onNothingSelected(AdapterView<?> arg0) 
		    {
		    }
		});
	}
	
	/**
	 * Return the amount of time that the user selected to snooze for.
	 * @return time in milliseconds
	 */
	public long getSnoozeTime()
	{
		return m_lSnoozeMilliseconds;
	}
	
	/**
	 * Set the amount of time to use in the control(when first shown)
	 * @param lMilliseconds amount of time in milliseconds. NOTE: if the time is not one of the
	 *                      spinner options a new option for it is added when the dialog is shown.
	 */
	public void setSnoozeTime(long lMilliseconds)
	{
		// Applied to the spinner in onStart.
		m_lSnoozeMilliseconds = lMilliseconds;
	}
	
	  // sets the current time value of the chooser, adding it to the spinner if it isn't there
	  protected void setSpinnerTime(long lMilliseconds, Spinner timeSpinner)
	  {
		 // Truncates to whole minutes for the label only. For example, 90000 ms becomes 1 minute,
		 // while the added item keeps the exact 90000 ms.
		 int     iMinutes        = (int)(lMilliseconds / (60 * 1000));
		 String  sDesc           = null;
		 int     iSelectionIndex = -1;
		 boolean bFound          = false;
		 
		 @SuppressWarnings("unchecked")
		 ArrayAdapter<Utility.SpinnerItem> spinnerArrayAdapter = (ArrayAdapter<Utility.SpinnerItem>)timeSpinner.getAdapter();
		 if (spinnerArrayAdapter != null)
		 {
		    final int iItems = timeSpinner.getCount();

		    // first see if we can find the exact time in the spinner
			for (int iPos = 0; iPos < iItems; iPos++)
			{
		    	Utility.SpinnerItem spinnerItem = (Utility.SpinnerItem)timeSpinner.getItemAtPosition(iPos);

		    	// check for the exact time
		    	if (spinnerItem.m_lId == lMilliseconds)
		    	{
		    		// Matches on the exact millisecond ID. If several items match, the last one is
		    		// selected.
		    		bFound = true;
		    		iSelectionIndex = iPos;
		    	}
		    }

		    // if we didn't find it then add it to the spinner
		    if (!bFound)
		    {
		    	// see what the most reasonable selections are by checking the remainder
		    	if ((iMinutes % (7 * 24 * 60)) == 0)
		    	{
		    		sDesc = getContext().getString(R.string.alarm_x_weeks);
		    		iMinutes /= 7 * 24 * 60;
		    	}
		    	else if ((iMinutes % (24 * 60)) == 0)
		    	{
		    		sDesc = getContext().getString(R.string.alarm_x_days);
		    		iMinutes /= 24 * 60;
		    	}
		    	else if ((iMinutes % (60)) == 0)
		    	{
		    		sDesc = getContext().getString(R.string.alarm_x_hours);
		    		iMinutes /= (60);
		    	}
		    	else
		    		sDesc = getContext().getString(R.string.alarm_x_minutes);
		            	
		    	// Plain text replacement of %d, not String.format, so the resource string must
		    	// contain that token exactly.
		    	sDesc = sDesc.replace("%d", Integer.toString(iMinutes));
		
				// now add the item to the spinner
		    	spinnerArrayAdapter.add(new Utility.SpinnerItem(sDesc, lMilliseconds));
		    	// The new item is appended at the end. It stays in the adapter, so a later onStart
		    	// finds it by exact match and does not add it twice.
		    	iSelectionIndex = timeSpinner.getCount() - 1;
		   }
		    
	       // now set the selection to the correct value
	       if (iSelectionIndex >= 0)
	    	   timeSpinner.setSelection(iSelectionIndex);
	    }
	}
	
	  /**
	   * @return the padding inside the border in pixels
	   */
	  protected int getBorderPadding()
	  {
		  // pad the inside of the border so we skip over the corners and go straight perpendicular
		  int iPadding = 0;
		  if (App.useInterfaceV4OrHigher(getContext()))
		  {
		      // 4 dp converted to pixels and truncated. For example, density 1.5 gives 6 px and
		      // density 2.0 gives 8 px. Older interfaces get 0.
		      iPadding = (int) (4 * App.getDisplayMetrics(getContext()).density);
		  }
		  return iPadding;
	  }
	}
