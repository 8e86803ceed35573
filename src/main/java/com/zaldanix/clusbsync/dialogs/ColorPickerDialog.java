/*
 * Shows a grid of 25 category colours and records the one the user taps. Each cell is drawn with a
 * colour and its border from ColorInfo.getAll. Tapping a cell sets m_bColorSet, m_iColor and
 * m_iColorIndex and then dismisses the dialog. Callers check m_bColorSet after it closes; the flag
 * stays false if the dialog was closed some other way. Nothing resets these fields, so a reused
 * instance keeps the previous pick.
 */
package com.zaldanix.clusbsync.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.helpers.Utility;

public class ColorPickerDialog extends Dialog 
{
	private static final String TAG = "ColorPickerDialog";

	public  int m_iColor = 0;
	public  int m_iColorIndex = -1;
	public  boolean m_bColorSet = false;
	
	private GridView m_cGridView = null;
	private ColorPickerAdapter m_cGridData = null;
	private ColorInfo[] m_cColors = null;
	private Context m_cContext = null;
	
	public ColorPickerDialog(Context oContext) 
	{
		super(oContext);
		m_cContext = oContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.colorpicker);
		
        m_cGridView = (GridView)findViewById(R.id.GridView01);
        if (App.useInterfaceV7(getContext())==true)
    	{
    		m_cGridView.setBackground(getContext().getResources().getDrawable(R.drawable.screen_background_white_v7));
    	}
		m_cGridData = new ColorPickerAdapter();
		// getCount reads m_cColors, so the array must be filled before setAdapter; this order
		// ensures that.
		m_cColors = ColorInfo.getAll();
		m_cGridView.setAdapter(m_cGridData);
	}

	private class ColorPickerAdapter extends BaseAdapter
	{
		@Override
		public int getCount() 
		{
			return m_cColors.length;
		}

		@Override
		public Object getItem(int iPos) 
		{
			return m_cColors[iPos];
		}

		@Override
		public long getItemId(int iPos) 
		{
			return iPos;
		}

		@Override
		public View getView(final int pos, View oView, ViewGroup oParent) 
		{  
			View oItem;

			// Cells are recycled, but the click listener is replaced on every call, so it always
			// uses the current position.
			if (oView == null)
				oItem = View.inflate(m_cContext, R.layout.colorpicker_item, null);
			else
				oItem = oView;
			
			LinearLayout oColorBox = (LinearLayout)oItem.findViewById(R.id.LinearLayoutCategory);
			Utility.createCategoryBox(m_cContext, oColorBox, m_cColors[pos].m_iColor, m_cColors[pos].m_iColorBorder);
			
			oColorBox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					m_bColorSet = true;
					m_iColor = m_cColors[pos].m_iColor;
					m_iColorIndex = pos;
					dismiss();
					
				}
			});
			
			return oItem;
		}  
	}
	
	public static class ColorInfo
	{
		public int m_iColor;
		public int m_iColorBorder;
		
		public ColorInfo(int iColor, int iColorBorder)
		{
			m_iColor = iColor;
			m_iColorBorder = iColorBorder;
		}
		
		/**
		 * Builds a new array on each call. Entry i holds Categories.getColorByIndex(i) and its
		 * border colour, so grid position 3 is colour index 3.
		 */
		public static ColorInfo[] getAll()
		{
			ColorInfo[] cColors = null;
			
			cColors = new ColorInfo[25];
			for (int iIndex = 0;iIndex < 25;iIndex++)
			{
				cColors[iIndex] = new ColorInfo(Categories.getColorByIndex(iIndex), Categories.borderColor(Categories.getColorByIndex(iIndex)));
			}
			
			return cColors;
		}
	}
}
