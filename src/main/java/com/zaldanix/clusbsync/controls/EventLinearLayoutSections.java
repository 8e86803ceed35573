/*
 * Splits a measured grid view's height between two spacer views so that sections laid out below
 * them line up with the grid. When resizing is turned on, onMeasure measures once, reads the grid
 * view's height, gives the second spacer the height EventsWeekViewActivity.getHeightOfTextView
 * returns for the line-2 size, gives the first spacer the rest, and measures again. The setters
 * only store values, so they must be called before the layout pass that should use them.
 */
package com.zaldanix.clusbsync.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.events.EventsWeekViewActivity;

/**
 * This LinearLayout is used to contain sections(listviews) on the Week screen of the Events Calendar.
 *
 */
public class EventLinearLayoutSections extends LinearLayout {
	/**
	 * While false, onMeasure does only the ordinary measurement and the size and two-line fields
	 * are never read.
	 */
	private boolean m_bResizeFromGridView = false;
	private int m_iSizeLine1 = 0;
	private int m_iSizeLine2 = 0;
	private boolean m_bTwoLine = true;
	
	
	public EventLinearLayoutSections(Context context) {
		super(context);
	}
	
	public EventLinearLayoutSections(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public EventLinearLayoutSections(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public EventLinearLayoutSections(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		if (m_bResizeFromGridView)
		{
			// The grid view must be a descendant that the first super.onMeasure has already
			// measured; its height is the total the two spacers share.
			int iGridViewHeight = findViewById(R.id.GridViewWeekRange).getMeasuredHeight();
			
			EventsWeekViewActivity.getHeightOfTextView(getContext(), 0, m_iSizeLine1, 0, "Line1");
			int iHeight2 = EventsWeekViewActivity.getHeightOfTextView(getContext(), 0, m_iSizeLine2, 0, "Line1");
			// With one line the second spacer collapses to zero and the first spacer takes the
			// whole grid height.
			if (!m_bTwoLine)
				iHeight2 = 0;
			
			// The two spacers always add up to the grid height, e.g. grid 120 and line height 30
			// give spacers of 90 and 30.
			findViewById(R.id.viewTopSpace1).getLayoutParams().height = iGridViewHeight - iHeight2;
			findViewById(R.id.viewTopSpace2).getLayoutParams().height = iHeight2;
			
			// Measure again so the changed spacer heights take effect
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * @param bResizeFromGridView The bResizeFromGridView to set.
	 */
	public void setResizeFromGridView(boolean bResizeFromGridView) {
		m_bResizeFromGridView = bResizeFromGridView;
	}

	/**
	 * @param iSizeLine1 The iSizeLine1 to set.
	 */
	public void setSizeLine1(int iSizeLine1) {
		m_iSizeLine1 = iSizeLine1;
	}

	/**
	 * @param iSizeLine2 The iSizeLine2 to set.
	 */
	public void setSizeLine2(int iSizeLine2) {
		m_iSizeLine2 = iSizeLine2;
	}

	/**
	 * No requestLayout is made here, so the change shows only on the next measure pass.
	 */
	public void setTwoLine(boolean bTwoLine) {
		m_bTwoLine = bTwoLine;
	}
}
