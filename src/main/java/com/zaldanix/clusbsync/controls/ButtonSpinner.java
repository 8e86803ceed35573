package com.zaldanix.clusbsync.controls;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.dialogs.ButtonSpinnerDialog;
import com.zaldanix.clusbsync.helpers.Utility;

/**
 * Button that acts as a spinner: a click opens a ButtonSpinnerDialog over the adapter, and the
 * button text shows the selected item's toString().
 */
public class ButtonSpinner extends Button {
	private BaseAdapter m_adapter = null;
	private AdapterView.OnItemSelectedListener m_onItemSelectedListener = null;
	private int m_iSelectedIndex = -1;
	/**
	 * Adapter count recorded when the index was last set, so setSelection can reapply the same
	 * index after the adapter's item count changes.
	 */
	private int m_iSelectedIndexCount = -1;
	private OnClickListener m_cOnButtonSpinnerClickListener = null;
	/**
	 * Defaults to true, so clicks open the dialog unless setDataLoaded(false) has been called.
	 */
	private boolean m_bDataLoaded = true;
	
	public ButtonSpinner(Context context) {
		super(context);
		initialize();
	}

	public ButtonSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	public ButtonSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public ButtonSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initialize();
	}

	/**
     * Sets the adapter that supplies the items and selects the first one.
     */
    public void setAdapter(BaseAdapter adapter) {
    	m_adapter = adapter;
    	  
    	// The index resets to 0 even for a null or empty adapter; getSelectedItem then returns
    	// null because 0 is out of range. The listener is not called here.
    	m_iSelectedIndex = 0;
    	if(m_adapter != null)
    		m_iSelectedIndexCount = m_adapter.getCount();
    	else
    		m_iSelectedIndexCount = 0;
		if(m_adapter != null && m_adapter.getCount() > 0)
			setText(getSelectedItem().toString());
    }

    /**
     * Interface definition for a callback to be invoked when an item in this
     * view has been selected.
     */
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener onItemSelectedListener) {
    	m_onItemSelectedListener = onItemSelectedListener;
    }

    /**
     * Return the position of the currently selected item within the adapter's data set
     * @return int Position (starting at 0), or -1 if there is no selection.
     */
    public int getSelectedItemPosition() {
    	return m_iSelectedIndex;
    }
    
    /**
     * Sets the currently selected item and informs the listener.
     * @param index Index (starting at 0) of the data item to be selected.
     */

    public boolean setSelection(int index) {
    	// verify adapter is set
    	if(m_adapter == null)
    		return false;

    	// see if we're already selected
    	if(m_iSelectedIndex == index && (m_adapter == null || m_adapter.getCount() == m_iSelectedIndexCount)) {
    		// Same index with an unchanged count is a no-op: no text update and no listener call.
    		return false;
    	}
    	
    	// range check the index
    	if(index >= m_adapter.getCount() || index < 0)
    		return false;
    	
    	// record we're set
    	m_iSelectedIndex = index;
    	// The count is stored so a repeat call with this index and count is skipped. The listener
    	// gets a null parent, and the position is passed as the id.
    	m_iSelectedIndexCount = m_adapter.getCount();
    	
		// set the button text to the selected item
		setText(getSelectedItem().toString());
		
		// inform the listener we're selected
		if(m_onItemSelectedListener != null)
			m_onItemSelectedListener.onItemSelected(null, this, m_iSelectedIndex, m_iSelectedIndex);
		
		return true;
    }

    /**
     * Sets the currently selected item based on the ID.
     * @param id The ID of the data item to be selected.
     */

    public boolean setSelectionByID(long id) {
    	return Utility.SetSpinnerItemLong(this, id);
    }

    /**
     * Returns the number of items associated with the specified adapter.
     * @return Count.
     */
    public int getCount() {
    	if(m_adapter != null)
    		return m_adapter.getCount();
    	
    	return 0;
    }

    /**
     * Get the data item associated with the specified position in the data set.
     * @param position Position of the item whose data we want within the adapter's data set.
     * @return The data at the specified position.
     */
    public Object getItemAtPosition(int position) {
    	if(m_adapter != null)
    		return m_adapter.getItem(position);
    	
    	return null;
    }

    /**
     * Returns the currently selected item
     * @return Object The data corresponding to the currently selected item, or null if there is nothing selected.
     */
    public Object getSelectedItem() {
        if (m_adapter == null)
            return null;
        
		int position = getSelectedItemPosition();
		if(position >= 0 && position < m_adapter.getCount())
	        return getItemAtPosition(position);
		
		return null;
    }

    /**
     * Returns the adapter previously set by setAdapter(), or null if none was set.
     * @return BaseAdapter The adapter associated with this view.
     */
    public BaseAdapter getAdapter() {
        return m_adapter;
    }
    
    private void initialize() {
    	setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The external click listener runs first, even while data is not loaded, so it
				// sees every click.
				if(m_cOnButtonSpinnerClickListener!=null)
					m_cOnButtonSpinnerClickListener.onClick(ButtonSpinner.this);
				
				// if the data is not loaded then just quit
				if(!m_bDataLoaded)
					return;
				
				onShowOptions();
			}
		});
    }
    
    private void onShowOptions() {
		if(m_adapter == null)
			return;

    	
		// The dialog is given this view's adapter, so its positions index the same data set.
		final ButtonSpinnerDialog dialog = new ButtonSpinnerDialog(getContext(), m_adapter);

		// let the dialog know what we want to do when we itemselect
		dialog.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The position from the dialog is stored without a range check.
				m_iSelectedIndex = position;
				m_iSelectedIndexCount = m_adapter.getCount();
				
				// grab the text we want to select from the list adapter
				if(parent != null) {
					// The button text is only updated when the dialog supplies a parent view.
					Object item = getItemAtPosition(position);
					if(item != null)
						setText(item.toString());
				}
				// tell the listener
				if(m_onItemSelectedListener != null)
					m_onItemSelectedListener.onItemSelected(parent, ButtonSpinner.this, m_iSelectedIndex, m_iSelectedIndex);
				
				// The dialog closes only after the listener has run.
				dialog.dismiss();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// show the dialog
		dialog.show();
    }

    /**
     * A method called when the view's UI state is changed. You should override this method to record and store information.
     */
    @Override
    public Parcelable onSaveInstanceState() {
    	// save state member values
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());
        // Only the index and count are saved; the adapter is not, and must be set again by the
        // owner.
        bundle.putInt("m_iSelectedIndex", m_iSelectedIndex);
        bundle.putInt("m_iSelectedIndexCount", m_iSelectedIndexCount);

        // make sure we don't have too much in the bundle if we don't we'll crash
        BaseActivity.checkSaveInstanceStateBundle(bundle);
        return bundle;
    }

    /**
     * A method called when the view's UI state is changed. You should override this method to restore information from whatever you saved in onSaveInstanceState().
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
    	if(state instanceof Bundle) {
	        Bundle bundle = (Bundle)state;
	        // getInt returns 0 when the key is missing, so a bundle lacking these keys restores
	        // index 0.
	        m_iSelectedIndex = bundle.getInt("m_iSelectedIndex");
	        m_iSelectedIndexCount = bundle.getInt("m_iSelectedIndexCount");
	        
	        // Unwrap the parent state, because the superclass expects the state it produced, not
	        // this Bundle.
	        state = bundle.getParcelable("superState");
	    }
        super.onRestoreInstanceState(state);
    }

    /**
     * Register a callback to be invoked when this spinner button is clicked.
     */
    public void setOnButtonSpinnerClickListener(OnClickListener onButtonSpinnerClickListener) {
    	m_cOnButtonSpinnerClickListener = onButtonSpinnerClickListener;
    }
    
	/**
	 * Call this when the data has been loaded into the spinner. If not done
	 * and the user clicks then no spinner dialog will appear. This is needed
	 * to prevent crashes that result from trying to show the dialog when data
	 * is still loading.
	 * @param bDataLoaded
	 */
	public void setDataLoaded(boolean bDataLoaded) {
		// Passes false, so changing the flag alone never opens the dialog.
		setDataLoaded(bDataLoaded, false);
	}

	/**
	 * Call this when the data has been loaded into the spinner. If not done and the user clicks then no spinner dialog will appear. This is needed to prevent crashes that result from trying to show the dialog when data is still loading.
	 * @param bDataLoaded If we are loaded or not
	 * @param bShowDropDownIfAble This will attempt to show the drop down of items
	 */
	public void setDataLoaded(boolean bDataLoaded, boolean bShowDropDownIfAble) {
		m_bDataLoaded = bDataLoaded;
		// Opens the dialog whatever bDataLoaded is; it only needs an adapter.
		if(bShowDropDownIfAble)
			onShowOptions();
	}
}
