/*
 * Shows a pattern-unlock prompt in a dialog. The UnlockControl reports a finished sequence of
 * points, which is checked against an optional minimum length, optionally entered twice for
 * confirmation, and then passed to the listener's onVerify; the dialog is dismissed only when
 * onVerify returns true. Callers set the title, text, minimum, verify-twice mode and alarm panel
 * through setters. The title and first text line are applied in onCreate, while onStart clears the
 * control and any pending first entry on every show. An optional alarm panel adds snooze and
 * dismiss buttons and a spinner whose selection is kept in m_lSnoozeMilliseconds.
 */
package com.zaldanix.clusbsync;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

/** 
 * Prompts user for Unlock code.
 */
public class UnlockDialog extends Dialog
{
	public static final String TAG = "UnlockDialog";
	
	/**
	 * Implement this interface to get results from this dialog.
	 */
	public interface OnUnlockDialogResultListener
	{
		/** 
		 * Verify the passcode and determine if it is correct.
		 * @param cPoints the passcode to verify
		 * @return true if verified, false if not 
		 */
		public boolean onVerify(UnlockControl.Point[] cPoints);
		
		/**
		 * Method for handling cancel or back-button.
		 */
		public void onCancel();
	}
	protected UnlockControl m_unlockControl = null;
	protected TextView m_textLine1   = null;
	protected TextView m_textTitle   = null;
	protected LinearLayout m_linearLayoutMain = null;
	protected Spinner m_spinnerSnooze = null;
	/**
	 * The title and first line are held here so that values set before onCreate can be applied
	 * once the views exist.
	 */
	protected String  m_sTitle		 = null;
	protected String  m_sTextLine1	 = null;
	protected boolean m_bVerifyTwice = false;
	protected int     m_iMinPoints   = 0;
	protected String  m_sMinPointsErrorText = null;
	/**
	 * First entry saved while waiting for the repeat in verify-twice mode; null means the next
	 * completed pattern is treated as the first entry.
	 */
	protected UnlockControl.Point[] m_cVerifyPoints = null;
	protected OnUnlockDialogResultListener m_cOnUnlockDialogResultListener = null;
	/**
	 * Snooze length in milliseconds, 300000 (5 minutes) by default; both the spinner listener and
	 * setSnoozeTime overwrite it.
	 */
	protected long m_lSnoozeMilliseconds = 5 * 60 * 1000;
	/**
	 * Read by onStart to show or hide the alarm control panel each time the dialog is shown.
	 */
	protected boolean m_bShowSnooze = false;
	protected int m_iThemeID = 0;
	
	public UnlockDialog(Context context) 
	{
		super(context);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
       super.onCreate(savedInstanceState);

       App.getDisplayMetrics(getContext());

       // requestWindowFeature must come before setContentView, because Android rejects window
       // features once content has been added.
       this.requestWindowFeature(Window.FEATURE_NO_TITLE);
       getWindow().setBackgroundDrawableResource(android.R.color.transparent);
       
	   setContentView(R.layout.unlock);
       m_unlockControl = (UnlockControl)findViewById(R.id.UnlockControlMain);
       m_textLine1     = (TextView)findViewById(R.id.textViewLine1);
       m_textTitle     = (TextView)findViewById(R.id.textViewTitle);
       m_linearLayoutMain = (LinearLayout)findViewById(R.id.LinearLayoutMain);
       m_spinnerSnooze = (Spinner)findViewById(R.id.SpinnerSnoozeTime);
       m_iThemeID = App.getBaseTheme(getContext());
       
       // With the newer interface, black or white text is chosen to contrast with the background
       // colour, and a border drawable whose width comes from getBorderPadding replaces the plain
       // background colour set just above.
       if(App.useInterfaceV4OrHigher(getContext()))
       {
           m_linearLayoutMain.setBackgroundColor(App.Colors.ColorUnlockBackground);
           
           if(ColorSettings.isColorLight(App.Colors.ColorUnlockBackground))
           {
               m_textTitle.setTextColor(Color.BLACK);
               m_textLine1.setTextColor(Color.BLACK);
           }
           else
           {
               m_textTitle.setTextColor(Color.WHITE);
               m_textLine1.setTextColor(Color.WHITE);
           }

           // Setup a border
           int iSize = getBorderPadding();
           BorderDrawable borderDrawable = new BorderDrawable(App.Colors.ColorUnlockBackground, App.Colors.ColorDejaBlue, iSize);
           findViewById(R.id.LinearLayoutMain).setBackgroundDrawable(borderDrawable);
       }
       
       // In landscape the controls row becomes horizontal and the snooze and dismiss buttons stack
       // vertically at full width; their layout params are changed in place.
       if(App.isLandscape(getContext()))
       {
           LinearLayout layoutControls = (LinearLayout)findViewById(R.id.LinearLayoutControls);
           layoutControls.setOrientation(LinearLayout.HORIZONTAL);
           
           LinearLayout layoutSnooze = (LinearLayout)findViewById(R.id.LinearLayoutSnoozeDismiss);
           layoutSnooze.setOrientation(LinearLayout.VERTICAL);
           
           View buttonSnooze = (View)findViewById(R.id.ButtonSnoozeAlarm);
           ViewGroup.LayoutParams params = buttonSnooze.getLayoutParams();
           params.width = ViewGroup.LayoutParams.MATCH_PARENT;
           
           View buttonDismiss = (View)findViewById(R.id.ButtonDismissAlarm);
           params = buttonDismiss.getLayoutParams();
           params.width = ViewGroup.LayoutParams.MATCH_PARENT;
       }
       
       // An empty or null title or line leaves the layout's own text in place.
       if(m_sTitle!=null && m_sTitle.length()>0)
       	   m_textTitle.setText(m_sTitle);
       
       if(m_sTextLine1!=null && m_sTextLine1.length()>0)
    	   m_textLine1.setText(m_sTextLine1);
       
       m_unlockControl.setOnUnlockControlResultListener(new UnlockControl.OnUnlockControlResultListener()
       {
    	   @Override
    	   public void onComplete(UnlockControl.Point[] cPoints)
    	   {
    		   // Check the minimum points
    		   if(m_iMinPoints>0 && cPoints.length<m_iMinPoints)
    		   {
    			   m_cVerifyPoints = null;
    			   setTextLine1(m_sMinPointsErrorText);
      	           m_unlockControl.reset();
    		   }
    		   else if(m_cOnUnlockDialogResultListener!=null)
    		   {
    			   // With no listener set, nothing happens once the minimum check passes: the
    			   // control is not reset and the dialog stays open.
    			   boolean bVerified = true;
    			   
	               // If we have to verify it twice than do that now
    			   if(m_bVerifyTwice)
    			   {
                       // Example with verify-twice on: pattern A is stored and bVerified is false,
                       // so onVerify is not called; entering A again matches and goes on to
                       // onVerify; entering a different pattern B instead shows the mismatch text
                       // and clears the stored entry, so the next pattern becomes a new first
                       // entry.
                       if(m_cVerifyPoints==null)
                       {
                           bVerified = false;
                           
                           m_cVerifyPoints = cPoints;
                           setTextLine1(getContext().getString(R.string.repeat_unlock_code));
                           m_unlockControl.reset();
                       }
                       else 
                       {
                           bVerified = verifyPointsMatch(cPoints, m_cVerifyPoints);
                           if(!bVerified)
                           {
                               setTextLine1(getContext().getString(R.string.unlock_code_does_not_match));
                               m_unlockControl.reset();
                               
                               m_cVerifyPoints = null;
                           }
                       }
    			   }

    			   if(bVerified)
    			   {
    			       // Even after both entries match, onVerify can reject the pattern; the
    			       // dialog then shows the mismatch text and resets but keeps m_cVerifyPoints,
    			       // so the next attempt is compared against the stored first entry.
    			       if(m_cOnUnlockDialogResultListener.onVerify(cPoints))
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
       
       // Filled here, after the views are bound, so that onStart can select the current snooze
       // time in it.
       Utility.fillSpinner(m_spinnerSnooze, getContext(), AlarmOptionsActivity.getSnoozeOptions(getContext(), false), false);
	}	
	
	@Override 
	protected void onStart() 
	{
		super.onStart();
    	// Each show starts with a blank control and no pending first entry, so a half-finished
    	// verify-twice sequence is not carried over.
    	m_unlockControl.reset();
    	m_cVerifyPoints = null;
    	
    	// Runs after onCreate has filled the spinner; a time that is not among the options is
    	// added as a new item.
    	setSpinnerTime(m_lSnoozeMilliseconds, m_spinnerSnooze);

    	// Hide the dismiss buttons unless they are set to show it
    	LinearLayout layout = (LinearLayout)findViewById(R.id.LinearLayoutAlarmControls);
    	if(m_bShowSnooze)
    	    layout.setVisibility(View.VISIBLE);
    	else
    	    layout.setVisibility(View.GONE);
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
	}

	public void setUnlockTitle(String sTitle)
	{
		m_sTitle = sTitle;
	}
	
	/**
	 * Works both before and after the dialog is shown: before onCreate it only stores the text,
	 * and afterwards it also updates the view and makes it visible.
	 */
	public void setTextLine1(String sText)
	{
		m_sTextLine1 = sText;
		if(m_textLine1!=null)
		{
			m_textLine1.setText(m_sTextLine1);
			m_textLine1.setVisibility(View.VISIBLE);
		}
	}
	
	public void setOnUnlockDialogResultListener(OnUnlockDialogResultListener cResultListener)
	{
		m_cOnUnlockDialogResultListener = cResultListener;
	}
	
	/**
	 * Notify the listener when cancelled.
	 */
	@Override
	public void cancel()
	{
        // The listener is told before the dialog closes, and this runs for every cancel() call,
        // including the one Dialog makes on a back press when it is cancelable.
        if(m_cOnUnlockDialogResultListener!=null)
            m_cOnUnlockDialogResultListener.onCancel();
        super.cancel();
	}
	
	/**
	 * Sets the dialog to require the unlock code to be verified twice.
	 * @param bVerifyTwice true if verify needs to be reentered, false if not
	 */
	public void setVerifyTwice(boolean bVerifyTwice)
	{
	    m_bVerifyTwice = bVerifyTwice;
	}
	
	/**
	 * Returns true when both arrays are null, and false when only one is null or the lengths
	 * differ. Otherwise it compares x and y pair by pair in order, so the same points in a
	 * different order do not match.
	 */
	protected boolean verifyPointsMatch(UnlockControl.Point[] cPoints1, UnlockControl.Point[] cPoints2)
	{
		boolean bMatch = true;
		
		if(cPoints1!=null || cPoints2!=null)
        {
            if(cPoints1!=null && cPoints2!=null)
            {
                if(cPoints1.length != cPoints2.length) 
                {
                    bMatch = false;
                }
                else
                {
                    for(int i=0; i<cPoints1.length; i++)
                    {
                        if(cPoints1[i].x != cPoints2[i].x || cPoints1[i].y != cPoints2[i].y)
                        {
                            bMatch = false;
                            break;
                        }
                    }
                }
            }
            else
                bMatch = false;
        }
		
		return bMatch;
	}
	
	/**
	 * Sets the minimum number of points required.
	 * @param iMinPoints the minimum number of points required
	 * @param sErrorMessage the error message when the minimum points are not met
	 */
	public void setMinPoints(int iMinPoints, String sErrorMessage)
	{
		m_iMinPoints = iMinPoints;
		m_sMinPointsErrorText = sErrorMessage;
	}
	
	/**
	 * Looks up views from the layout set in onCreate, so that content must already exist. Each
	 * button runs the caller's listener, when one was given, and then dismisses the dialog.
	 */
	public void setSnoozeListener(boolean bShow, final View.OnClickListener OnSnoozeListener, final View.OnClickListener OnDismissListener)
	{
	    LinearLayout layoutAlarmControls = (LinearLayout)findViewById(R.id.LinearLayoutAlarmControls);
	    Button buttonDismiss = (Button)findViewById(R.id.ButtonDismissAlarm);
        Button buttonSnooze = (Button)findViewById(R.id.ButtonSnoozeAlarm);
        
        // Show or hide the snooze and dismiss buttons
        m_bShowSnooze = bShow;
        // The flag is also stored so that onStart applies the same visibility when the dialog is
        // shown again.
        if(m_bShowSnooze)
            layoutAlarmControls.setVisibility(View.VISIBLE);
        else
            layoutAlarmControls.setVisibility(View.GONE);
        
        buttonSnooze.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                if(OnSnoozeListener!=null)
                    OnSnoozeListener.onClick(v);
                dismiss();
            }
        });
        
        buttonDismiss.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                if(OnDismissListener!=null)
                    OnDismissListener.onClick(v);
                dismiss();
            }
        });
        
        m_spinnerSnooze.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long rowId)
            {
                // Spinner items carry the snooze length in milliseconds as m_lId, so the choice is
                // stored directly and getSnoozeTime returns it.
                long lValue = ((Utility.SpinnerItem)m_spinnerSnooze.getItemAtPosition(i)).m_lId;
                m_lSnoozeMilliseconds = lValue;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
	}
	
	public long getSnoozeTime()
	{
	    return m_lSnoozeMilliseconds;
	}
	
	/**
	 * Set the snooze duration.
	 * @param lTimeMilliseconds the snooze duration in milliseconds
	 */
	public void setSnoozeTime(long lTimeMilliseconds)
	{
	    m_lSnoozeMilliseconds = lTimeMilliseconds;
	}
	
    /**
     * Selects the item whose id equals lValue, taking the last match. If none matches, it appends
     * an item labelled in the largest whole unit. For example, 7200000 ms is 120 minutes, which is
     * not divisible by 10080 or 1440 but is divisible by 60, so the hours label gets 2; 5400000 ms
     * is 90 minutes and falls through to the minutes label with 90.
     */
    protected void setSpinnerTime(long lValue, Spinner spinner)
    {
        int i;
        // Integer division truncates any seconds in the label only; the added item keeps the exact
        // lValue as its id. A value of 0 is divisible by every unit and gets the weeks label with
        // 0.
        int iValue = (int)(lValue / 60000);
        boolean bFound = false;
        int iFound = -1;
        
        // Add to the spinner items if it is not found
        ArrayAdapter<Utility.SpinnerItem> adapterSpinner = (ArrayAdapter<Utility.SpinnerItem>)spinner.getAdapter();
        // Without an adapter there is nothing to search or extend, so nothing is selected.
        if(adapterSpinner==null)
            return;

        for(i=0; i<spinner.getCount(); i++)
        {
            long lItemValue = ((Utility.SpinnerItem)spinner.getItemAtPosition(i)).m_lId;
            if(lItemValue==lValue)
            {
                bFound = true;
                iFound = i;
            }
        }
        
        if(!bFound)
        {
            String sTime = "";
            if((iValue % (60*24*7))==0)
            {
                sTime = getContext().getString(R.string.alarm_x_weeks);
                iValue /= (60*24*7);
            }
            else if((iValue % (60*24))==0)
            {
                sTime = getContext().getString(R.string.alarm_x_days);
                iValue /= (60*24);
            }
            else if((iValue % 60)==0)
            {
                sTime = getContext().getString(R.string.alarm_x_hours);
                iValue /= (60);
            }
            else
                sTime = getContext().getString(R.string.alarm_x_minutes);
                
            sTime = sTime.replace("%d", Integer.toString(iValue));
            Utility.SpinnerItem items = new Utility.SpinnerItem(sTime, lValue);
            adapterSpinner.add(items);
            // The new item is appended last, so its index is the count minus one.
            iFound = spinner.getCount()-1;
        }
         
        if(iFound>=0)
            spinner.setSelection(iFound);
    }
    
    /**
     * Border width in pixels: 4 density-independent pixels times the screen density, truncated, so
     * density 1.5 gives 6 and density 2.0 gives 8; without the newer interface it is 0.
     */
    protected int getBorderPadding()
    {
        int iSize = 0;
        if(App.useInterfaceV4OrHigher(getContext()))
        {
            DisplayMetrics metrics = App.getDisplayMetrics(getContext());
            iSize = (int)(4.0f * metrics.density);
        }
        return iSize;
    }
}
