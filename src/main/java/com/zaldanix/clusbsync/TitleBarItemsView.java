/*
 * A horizontal row of clickable icons, one for each queued item, showing only as many as fit the
 * measured width. Items are stored by addTitleBarItem, and onMeasure limits the width to the
 * items' total icon width and the height to the icon height. After a layout change or a width
 * change, initializeSubViews is posted to run later. It counts how many icons fit and rebuilds the
 * ImageView children only when that count differs from the last build, then requests a new layout.
 * Each child carries its item as a tag and passes clicks to the listener.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;

import java.util.ArrayList;

public class TitleBarItemsView extends LinearLayout
{
	/**
	 * Tag used for every Log.d call in this view.
	 */
	public String TAG = "TitleBarItemsView";
	
	// ------------------------------
	// Interface
	// ------------------------------
	public interface OnTitleBarItemClicked
	{
		/**
		 * Receives the item that was stored as the tag of the tapped ImageView.
		 */
		public abstract void onClick(TitleBarHelper.TitleBarItem item);
	}
	
	/**
	 * Collection of any Title Bar Items we want to display
	 */
	private ArrayList<TitleBarHelper.TitleBarItem> m_arrayItems = new ArrayList<TitleBarHelper.TitleBarItem>();
	
	/**
	 * Listener for when an item is clicked
	 */
	private OnTitleBarItemClicked m_cOnTitleBarItemClicked = null;
	
	/**
	 * Default icon width
	 */
	private int m_iIconWidth = 32;
	
	/**
	 * Default icon height
	 */
	private int m_iIconHeight = 32;
	
	/**
	 * The amount of Icons we are currently displaying
	 */
	private int m_iIconVisibileCount = 0;
	
// ---------------------------------------------------------------------------
// - Constructor																-
// ---------------------------------------------------------------------------
	public TitleBarItemsView(Context context)
	{
		super(context);
	}
	
	public TitleBarItemsView(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
	}
	
	public TitleBarItemsView(Context context, AttributeSet attributeSet, int defStyle)
	{
		super(context, attributeSet, defStyle);
	}
	
	public TitleBarItemsView(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes)
	{
		super(context, attributeSet, defStyleAttr, defStyleRes);
	}

	public void addTitleBarItem(TitleBarHelper.TitleBarItem item)
	{
		// This only stores the item, and no view is created here; it appears only when a later
		// initializeSubViews finds a different number of fitting icons than before.
		m_arrayItems.add(item);
	}
	
	public void setOnTitleBarItemClicked(OnTitleBarItemClicked listener)
	{
		m_cOnTitleBarItemClicked = listener;
	}
	
	public void setIconSize(int width, int height)
	{
		// These pixel sizes drive both measuring and the fit count, but setting them does not
		// request a layout.
		m_iIconWidth = width;
		m_iIconHeight = height;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
        int widthSize = 0; 
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        switch (widthMode) 
        {
	        case MeasureSpec.EXACTLY:
	            // All three width modes take the spec size, so the width starts at the parent's
	            // limit and is capped further below.
	            widthSize = MeasureSpec.getSize(widthMeasureSpec);
	            break;
	        case MeasureSpec.UNSPECIFIED:
	            widthSize = MeasureSpec.getSize(widthMeasureSpec);
	            break;
	        case MeasureSpec.AT_MOST:
	            widthSize = MeasureSpec.getSize(widthMeasureSpec);
	            break;
        }
	                
        int heightSize = 0; 
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        switch (heightMode) 
        {
        case MeasureSpec.EXACTLY:
            heightSize = MeasureSpec.getSize(heightMeasureSpec);
            break;
        case MeasureSpec.UNSPECIFIED:
            // With no limit from the parent, the height is exactly one icon; AT_MOST takes the
            // smaller of the limit and the icon height.
            heightSize = m_iIconHeight;
            break;
        case MeasureSpec.AT_MOST:
            heightSize = MeasureSpec.getSize(heightMeasureSpec);
            heightSize = Math.min(heightSize, m_iIconHeight);
            break;
        }
                
        // Use no more width than all of the items need
        int iWidth = m_arrayItems.size() * m_iIconWidth;
        // Example: with 5 items of 32 px and a limit of 400, the width becomes 160; with a limit
        // of 100 it stays 100 and only 3 icons will fit.
        if(widthSize > iWidth)
        	widthSize = iWidth;
        
        // Both sizes are passed as EXACTLY, so LinearLayout lays out its children inside the final
        // size.
        super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		Log.d(TAG, "onLayout(" + left + ", " + top + ", " + right + ", " + bottom + ")");
    	if(changed)
    		post(new Runnable(){public void run(){initializeSubViews();}});
		super.onLayout(changed, left, top, right, bottom);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		Log.d(TAG, "onSizeChanged(" + w + " vs " + oldw + ")");
		// A width of 0 leaves room for no icon, so no rebuild is scheduled for it.
		if(w != oldw && w > 0)
    		post(new Runnable(){public void run(){initializeSubViews();}});
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	private void initializeSubViews()
	{
		int iWidthAvailable = this.getMeasuredWidth();
		
		Log.d(TAG, "initializeSubViews() AvailableWidth: " + iWidthAvailable + ", IconWidth: " + m_iIconWidth);
		
		Log.d(TAG, "Item Count: " + m_arrayItems.size());
		
		// First figure out how many Icons will fit in our Available Width
		int iIconsVisible = 0;
		int iIconSpaceTmp = iWidthAvailable;
		for(TitleBarHelper.TitleBarItem item: m_arrayItems)
		{
			// An icon is counted while at least its width remains. With
			// 96 available and 32 px icons, three fit.
			if(iIconSpaceTmp >= m_iIconWidth)
			{
				iIconSpaceTmp -= m_iIconWidth;
				iIconsVisible++;
			}
			else
				break;
		}
		
		// If anything changed since we last layed out our SubViews, fix them
		if(iWidthAvailable > 0 && iWidthAvailable >= m_iIconWidth && m_iIconVisibileCount != iIconsVisible)
		{
			this.removeAllViews();
			m_iIconVisibileCount = 0;
	
	        for(TitleBarHelper.TitleBarItem item: m_arrayItems)
	        {
	        	// This uses the same fit rule as the counting loop, so m_iIconVisibileCount ends
	        	// equal to iIconsVisible.
	        	if(iWidthAvailable < m_iIconWidth)
	        		break;
	        	
	        	addTitleBarItemView(item);
	        	iWidthAvailable -= m_iIconWidth;
	        	m_iIconVisibileCount++;
	        }
	        
	        // Since we just added some SubViews, now that we have the space we can request a layout and fix
	        // the SubViews UI
	        requestLayout();
		}
	}
	
	private void addTitleBarItemView(TitleBarHelper.TitleBarItem item)
	{
    	ImageView itemView = new ImageView(getContext());
    	itemView.setPadding(0, 0, 0, 0);
    	itemView.setBackgroundResource(R.drawable.titlebar_button);
    	itemView.setImageResource(item.icon);
    	// The tag links the view back to its item for the click handler.
    	itemView.setTag(item);
    	itemView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view)
			{
	        	// Clicks are ignored while no listener is set.
	        	if(m_cOnTitleBarItemClicked != null)
	        		m_cOnTitleBarItemClicked.onClick((TitleBarHelper.TitleBarItem)view.getTag());
			}
    	});
		// MATCH_PARENT height fills the exact height fixed in onMeasure.
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
	
		this.addView(itemView, layoutParams);
	}
}
