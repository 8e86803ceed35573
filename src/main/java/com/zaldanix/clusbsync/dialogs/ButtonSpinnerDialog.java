/*
 * Shows a dialog without a title that holds a list bound to the adapter given at construction. A
 * tap on a row is passed to the listener from setOnItemSelectedListener as an item-selected event,
 * with the row's position and id unchanged; with no listener the tap does nothing. The listener is
 * read at click time, so it can be set before or after show.
 */
package com.zaldanix.clusbsync.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.zaldanix.clusbsync.R;

public class ButtonSpinnerDialog extends Dialog 
{
	public static final String TAG = "ButtonSpinnerDialog";
	
	private BaseAdapter m_cAdapter = null;
	
	private AdapterView.OnItemSelectedListener m_onItemSelectedListener = null;
	
	public ButtonSpinnerDialog(Context oContext, BaseAdapter oAdapter) 
	{
		super(oContext);
		
		m_cAdapter = oAdapter;
	}

	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener)
	{
		m_onItemSelectedListener = listener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this order
		// must stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.buttonspinnerdialog);
        
        ListView oList = (ListView)findViewById(R.id.listView);
        // If the layout has no list view, the dialog shows empty instead of throwing.
        if (oList != null)
        {
        	oList.setAdapter(m_cAdapter);
        	
        	oList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        	{
				@Override
				public void onItemClick(AdapterView<?> oAdapterView, View oView, int iPosition, long iID) 
				{
					if (m_onItemSelectedListener != null)
						m_onItemSelectedListener.onItemSelected(oAdapterView, oView, iPosition, iID);
				}
			});
        }
	}
}
