/*
 * A LinearLayout that, when enabled, sets two spacer views after measuring. Together their heights
 * equal the measured height of the week-range grid, and the second takes the height of a sample
 * text line (0 in one-line mode). The layout is then measured again. The setters only store
 * options that the next measure reads.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.zaldanix.clusbsync.activities.events.EventsWeekViewActivity;

public class EventLinearLayoutSections extends LinearLayout {

	/**
	 * Off by default, so onMeasure does a single plain measure.
	 */
	private boolean m_bResizeFromGridView = false;
	private int m_iSizeLine1 = 0;
	private int m_iSizeLine2 = 0;
	private boolean m_bTwoLine = true;
	
	public EventLinearLayoutSections(Context context) {
		super(context);
	}
	
	public EventLinearLayoutSections(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public EventLinearLayoutSections(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	public EventLinearLayoutSections(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		View gridViewWeekRange;
		int iHeight;
		// This first pass gives the grid the measured height that the spacers are sized from.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		if(m_bResizeFromGridView)
		{
			gridViewWeekRange = findViewById(R.id.GridViewWeekRange);
			// While the option is on, GridViewWeekRange, viewTopSpace1 and viewTopSpace2 must
			// exist among this layout's descendants.
			iHeight = gridViewWeekRange.getMeasuredHeight();
			
			EventsWeekViewActivity.getHeightOfTextView(getContext(), 0, m_iSizeLine1, 0, "Line1");

			int iHeightText2 = EventsWeekViewActivity.getHeightOfTextView(getContext(), 0, m_iSizeLine2, 0, "Line1");
			if(!m_bTwoLine)
				iHeightText2 = 0;
			
			
			// Resize UI elements in EventLinearLayoutSections for the top text that get resized depending on the text value
			View v = findViewById(R.id.viewTopSpace1);
			v.getLayoutParams().height = iHeight - iHeightText2;
			
			v = findViewById(R.id.viewTopSpace2);
			v.getLayoutParams().height = iHeightText2;
			
			// Measures again so the new spacer heights take effect.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	public void setResizeFromGridView(boolean bValue)
	{
		m_bResizeFromGridView = bValue;
	}
	
	public void setSizeLine1(int iValue)
	{
		m_iSizeLine1 = iValue;
	}
	
	public void setSizeLine2(int iValue)
	{
		m_iSizeLine2 = iValue;
	}
	
	public void setTwoLine(boolean bValue)
	{
		m_bTwoLine = bValue;
	}
}
