/*
 * A Button that acts as a spinner: tapping it opens a ButtonSpinnerDialog over the current
 * adapter, and the chosen item's toString becomes the button text. The selection is held as an
 * index plus the adapter count seen when that index was set. Both setSelection and the dialog
 * callback update these two values, set the text and pass the choice on to the registered
 * OnItemSelectedListener. setAdapter must run first, because without an adapter selection is
 * refused and the dialog does not open. The index and count survive configuration changes through
 * a Bundle that wraps the superclass state.
 */
package com.zaldanix.clusbsync;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.zaldanix.clusbsync.dialogs.ButtonSpinnerDialog;
import com.zaldanix.clusbsync.helpers.Utility;

public class ButtonSpinner extends Button
{
	private BaseAdapter m_adapter = null;
	private AdapterView.OnItemSelectedListener m_onItemSelectedListener = null;
	private int m_iSelectedIndex = -1;
	/**
	 * Adapter count recorded when the index was last set, and -1 until an adapter is set. Keeping
	 * it lets setSelection apply an unchanged index again after the adapter's contents change.
	 */
	private int m_iSelectedIndexCount = -1;
	
	public ButtonSpinner(Context context) 
    {
        super(context);
        initialize();
    }

	public ButtonSpinner(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        initialize();
    }

    public ButtonSpinner(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
        initialize();
    }
    
    @TargetApi(21)
	public ButtonSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) 
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }
    
    public void setAdapter(BaseAdapter adapter)
    {
    	m_adapter = adapter;
    	// Resets to the first item even when the adapter is empty; for an empty or null adapter
    	// the button text is left as it was.
    	m_iSelectedIndex = 0;
    	m_iSelectedIndexCount = (m_adapter!=null)?m_adapter.getCount():0;
    	if (m_adapter!=null && m_adapter.getCount()>0)
    	{
    		setText(getSelectedItem().toString());
    	}    	
    }    
    
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener)
    {    	
    	m_onItemSelectedListener = listener;
    }
    
    public int getSelectedItemPosition()
    {
    	return m_iSelectedIndex;
    }
    
    public boolean setSelection(int iIndex)
    {
    	boolean bChanged = false;
    	
    	if (m_adapter==null)
    		return false;
    	
    	// Example: index 2 was stored with a count of 5. After the adapter grows to 6,
    	// setSelection(2) still gets past this check, so it refreshes the text and notifies the
    	// listener.
    	if (m_iSelectedIndex!=iIndex || (m_adapter!=null && m_adapter.getCount()!=m_iSelectedIndexCount))
    	{
    		// An out-of-range index (negative, or at or above the count) is ignored, which leaves
    		// the state unchanged and returns false.
    		if (iIndex<m_adapter.getCount() && iIndex>=0)
    		{
    			m_iSelectedIndex = iIndex;
    			m_iSelectedIndexCount = m_adapter.getCount();
    			setText(getSelectedItem().toString());
    			bChanged = true;
    			
    			if (m_onItemSelectedListener!=null)
    			{
    				// A selection made in code reports a null parent and passes the position as
    				// the id as well.
    				m_onItemSelectedListener.onItemSelected(null, this, m_iSelectedIndex, m_iSelectedIndex);
    			}
    		}
    	}
    	return bChanged;
    }
    
    public void setSelectionByID(long lID)
    {    	
    	Utility.SetSpinnerItemLong(this, lID);
    }
    
    public int getCount()
    {
    	if (this.m_adapter!=null)
    		return this.m_adapter.getCount();
    	
    	return 0;
    }
    
    public Object getItemAtPosition(int iPosition)
    {
    	if (this.m_adapter!=null)
    		return this.m_adapter.getItem(iPosition);
    	
    	return null;
    }
    
    public Object getSelectedItem()
    {
    	if (m_adapter==null)
    		return null;
    	
    	int iPosition = getSelectedItemPosition();
    	if (iPosition>=0 && iPosition<m_adapter.getCount())
    		return getItemAtPosition(iPosition);
    	
    	return null;
    }
    
    public BaseAdapter getAdapter()
    {
    	return m_adapter;
    }
    
    private void initialize()
    {
    	// Every constructor ends here, so a tap always goes to onShowOptions.
    	setOnClickListener(new OnClickListener() 
    	{			
			@Override
			public void onClick(View v) 
			{				
				onShowOptions();
			}
		});    	
    }   
    
    private void onShowOptions()
    {
    	if (m_adapter==null)
    		return;
    	
    	final ButtonSpinnerDialog dialog = new ButtonSpinnerDialog(getContext(), m_adapter);
    	
    	dialog.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    	{
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) 
			{
				m_iSelectedIndex = position;
				m_iSelectedIndexCount = m_adapter.getCount(); 
				// The text is refreshed only when the dialog supplies a parent view; the index and
				// count are stored either way.
				if (parent!=null)
				{
					Object o = getItemAtPosition(position);
					if (o!=null)
					{
						setText(o.toString());
					}
				}
				if (m_onItemSelectedListener!=null)
				{
					m_onItemSelectedListener.onItemSelected(parent, ButtonSpinner.this, m_iSelectedIndex, m_iSelectedIndex);
				}
				
				// The dialog closes after each pick, once the listener has run.
				dialog.dismiss();
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
    	
    	dialog.show();
    }
    
    @Override
    public Parcelable onSaveInstanceState() 
    {
        Bundle bundle = new Bundle();
        // Keeping the superclass state under its own key lets onRestoreInstanceState hand it back
        // unchanged.
        bundle.putParcelable("superState", super.onSaveInstanceState());
        bundle.putInt("m_iSelectedIndex", m_iSelectedIndex);
        bundle.putInt("m_iSelectedIndexCount", m_iSelectedIndexCount);

        return bundle;
    }
    
    @Override
    public void onRestoreInstanceState(Parcelable state)
    {
        // A state that is not a Bundle, so not one built by onSaveInstanceState above, goes
        // straight to the superclass.
        if (state instanceof Bundle) 
        {
            Bundle bundle = (Bundle) state;
            m_iSelectedIndex = bundle.getInt("m_iSelectedIndex");
            m_iSelectedIndexCount = bundle.getInt("m_iSelectedIndexCount");
            state = bundle.getParcelable("superState");
        }
        super.onRestoreInstanceState(state);
    }
}
