package com.zaldanix.clusbsync.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.zaldanix.clusbsync.R;

import java.util.ArrayList;

/**
 * Shows items (e.g. emojis) as a grid of labels. A tap picks the item and closes the dialog;
 * after dismissal getResult() tells whether an item was picked and its value.
 */
public class GridPickerDialog extends Dialog
{
	public static final String TAG = "GridPickerDialog";
	
	/**
	 * One cell of the grid: the text shown and the value handed back when it is picked.
	 */
	public static class GridItem
	{
		public String Name = null;
		public Object Value = null;
	}
	
	/**
	 * Result is true when an item was picked; Value is then the picked item's value.
	 */
	public static class GridPickerResult
	{
		public boolean Result = false;
		public Object Value = null;
	}
	
	private String m_sName = null;
	private ArrayList<GridItem> m_listItems = new ArrayList<GridItem>();
	private Object m_oSelectedValue = null;
	private GridPickerResult m_cResult = new GridPickerResult();
	private GridView m_cGridView = null;
	
	public GridPickerDialog(Context context, int iThemeID)
	{
		super(context, iThemeID);
	}
	
	public void setName(String sName)
	{
		m_sName = sName;
	}
	
	public void setItems(ArrayList<GridItem> listItems)
	{
		m_listItems = (listItems != null) ? listItems : new ArrayList<GridItem>();
	}
	
	/**
	 * The item with this value is shown as selected when the grid opens.
	 */
	public void setSelectedValue(Object oValue)
	{
		m_oSelectedValue = oValue;
	}
	
	public GridPickerResult getResult()
	{
		return m_cResult;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before setContentView. The layout draws its own title.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.grid_picker_dialog);
		
		TextView textTitle = (TextView)findViewById(R.id.textViewTitle);
		if (textTitle != null)
		{
			textTitle.setText(m_sName);
			textTitle.setVisibility(m_sName == null ? View.GONE : View.VISIBLE);
		}
		
		m_cGridView = (GridView)findViewById(R.id.gridView);
		m_cGridView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		m_cGridView.setAdapter(new GridPickerAdapter());
		
		for (int iPos = 0; iPos < m_listItems.size(); iPos++)
		{
			Object oValue = m_listItems.get(iPos).Value;
			if (oValue != null && oValue.equals(m_oSelectedValue))
			{
				m_cGridView.setItemChecked(iPos, true);
				break;
			}
		}
		
		m_cGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int iPosition, long lID)
			{
				m_cResult = new GridPickerResult();
				m_cResult.Result = true;
				m_cResult.Value = m_listItems.get(iPosition).Value;
				dismiss();
			}
		});
	}
	
	private class GridPickerAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return m_listItems.size();
		}
		
		@Override
		public Object getItem(int iPos)
		{
			return m_listItems.get(iPos);
		}
		
		@Override
		public long getItemId(int iPos)
		{
			return iPos;
		}
		
		@Override
		public View getView(int iPos, View oView, ViewGroup oParent)
		{
			View oItem = (oView == null) ? View.inflate(getContext(), R.layout.grid_picker_item, null) : oView;
			
			TextView textItem = (TextView)oItem.findViewById(R.id.textViewItem);
			textItem.setText(m_listItems.get(iPos).Name);
			
			return oItem;
		}
	}
}
