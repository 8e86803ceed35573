/*
 * A header-plus-body LinearLayout: it inflates a header (text and arrow image) and a body
 * container into itself, and a click on the header toggles the body between GONE and VISIBLE.
 * Child views declared in XML are routed into the body by the addView override, except the
 * inflated root, which is attached to this layout directly. Header text and initial collapsed
 * state come from styled attributes, and both are carried across save and restore in a Bundle.
 */
package com.zaldanix.clusbsync.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;

import java.util.HashMap;

public class CollapsableView extends LinearLayout
{
	public static final String TAG = "CollapsableView";
	
	protected boolean m_bCollapsed = true;
	protected LinearLayout m_layoutViews = null;
	protected LinearLayout m_layoutHeader = null;
	protected TextView m_textHeader = null;
	protected ImageView m_imageCollapse = null;
	
	public CollapsableView(Context context)
	{
		super(context);
		initialize(null);
	}

	public CollapsableView(Context context, AttributeSet cAttributeSet)
	{
		super(context, cAttributeSet);
		initialize(cAttributeSet);
	}
	
	protected void initialize(AttributeSet cAttributeSet)
	{
		// Without an attribute set, the header text stays empty and the view starts collapsed.
		TypedArray cTypedArray = getContext().obtainStyledAttributes(cAttributeSet, R.styleable.CollapsableView);
		HashMap<String, Boolean> hashAttributes = new HashMap<String, Boolean>();
		String sHeaderText = "";
		boolean bCollapsed = true;
		// Inflating with this layout as root sends the inflated views through the overridden
		// addView. The fields are still null at that point, so only the view with the root id is
		// attached.
		View cViews = View.inflate(getContext(), R.layout.collapsable_view, this);
		
		m_textHeader = (TextView)cViews.findViewById(R.id.TextViewCollaspableHeader);
		m_layoutViews = (LinearLayout)cViews.findViewById(R.id.LinearLayoutCollapsableViews);
		m_layoutHeader = (LinearLayout)cViews.findViewById(R.id.LinearLayoutCollapsableHeader);
		m_imageCollapse = (ImageView)cViews.findViewById(R.id.ImageViewCollapse);
		
		// Records which attribute names were written in XML, so the collapsed flag is read only
		// when "collapsed" is present; otherwise it stays true.
		for(int i = 0; cAttributeSet != null && i < cAttributeSet.getAttributeCount(); i++)
			hashAttributes.put(cAttributeSet.getAttributeName(i), true);
		
		if(cAttributeSet != null)
		{
			// The header text and collapsed flag are read by their position in the styleable.
			sHeaderText = cTypedArray.getString(0);
			if(hashAttributes.containsKey("collapsed") == false)
				bCollapsed = true;
			else
				bCollapsed = cTypedArray.getBoolean(1, true);
		}
		cTypedArray.recycle();
		
		setText(sHeaderText);
		
		if(isInEditMode() == false)
			BaseActivity.updateFont(m_textHeader);
		
		m_layoutHeader.setOnClickListener(new android.view.View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Each header click inverts the current state.
				setCollapsed(m_bCollapsed == false);
			}
		});
		
		m_layoutHeader.setBackgroundDrawable(getResources().getDrawable(R.drawable.selected_background));

		// m_bCollapsed starts true, so passing true here changes nothing and leaves the body and
		// image as inflated. Only false updates them.
		setCollapsed(bCollapsed);
	}
	
	/**
	 * Forward to LinearLayout if being correctly loaded from layout XML
	 */
	@Override
	public void addView(View cView, int index, ViewGroup.LayoutParams params)
	{
		// If being initially loaded
		if(cView.getId() == R.id.LinearLayoutCollapsable)
			super.addView(cView, index, params);
		else if(m_layoutViews != null)
			m_layoutViews.addView(cView, index, params);
	}
	
	public void setText(String sText)
	{
		if(m_textHeader != null)
			m_textHeader.setText(sText);
	}
	
	public String getText()
	{
		if(m_textHeader != null)
			return m_textHeader.getText().toString();
		else
			return null;
	}
	
	public void setCollapsed(boolean bCollapsed)
	{
		int iImageID = 0;
		
		// Repeating the current state returns without touching the views.
		if(m_bCollapsed != bCollapsed)
		{
			m_bCollapsed = bCollapsed;
			
			if(m_bCollapsed == true)
				iImageID = R.drawable.collapsable_closed;
			else
				iImageID = R.drawable.collapsable_open;
			
			m_layoutViews.setVisibility(bCollapsed ? View.GONE : View.VISIBLE);

			// Drawable loading is skipped in the layout editor.
			if(isInEditMode() == false)
				m_imageCollapse.setImageDrawable(getResources().getDrawable(iImageID));
		}
	}
	
	/**
	 * Restore the collapsed state and header text
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
	   // Expects the Bundle built by onSaveInstanceState. The parent's own state is unwrapped from
	   // "instanceState" before collapsed and text are applied.
	   Bundle bundle = (Bundle)state;
	   super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
	   
	   setCollapsed(bundle.getBoolean("collapsed"));
	   setText(bundle.getString("text"));
	   
	   // Set the text a 2nd time once the view has been processed
	   final String sText = bundle.getString("text");
	   post(new Runnable()
	   	{
		   public void run()
		   	{
			   setText(sText);
		   	}
	   	});
	}
	
    /**
     * Save the collapsed state and header text
     */
    @Override
    protected Parcelable onSaveInstanceState()
    {
    	Bundle bundle = new Bundle();
    	// The parent's state is nested under "instanceState" so restore can hand it back to super.
    	bundle.putParcelable("instanceState", super.onSaveInstanceState());
    	bundle.putBoolean("collapsed", m_bCollapsed);
    	bundle.putString("text", getText());
    	
    	BaseActivity.checkSaveInstanceStateBundle(bundle);

    	return bundle;
    }
}
