/*
 * A LinearLayout that inflates a header (text plus collapse icon) and a body container from a
 * layout resource, then sends every child added later into the body, so XML children become
 * collapsible content. Tapping the header calls setCollapsed with the opposite state; that hides
 * the body with GONE and swaps the icon. The collapsed state and header text are saved to a Bundle
 * and restored from it.
 */
package com.zaldanix.clusbsync;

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

import com.zaldanix.clusbsync.activities.BaseActivity;

import java.util.HashMap;

public class CollapsableView extends LinearLayout
{
	public static final String TAG = "CollapsableView";
	
	/**
	 * Starts true, so the setCollapsed(true) at the end of initialize returns early, and the body
	 * and icon keep their inflated state.
	 */
	protected boolean m_bCollapsed				= true;
	protected LinearLayout m_layoutViews		= null;
	protected LinearLayout m_layoutHeader 		= null;
	protected TextView m_textHeader 			= null;
	protected ImageView m_imageCollapse			= null;
	
	public CollapsableView(Context context) 
	{
		super(context);
		
		initialize(null);
	}
	
	public CollapsableView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		initialize(attrs);
	}
	
	protected void initialize(AttributeSet attrs)
	{
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CollapsableView);

		boolean bSetCollapsed = true;
		HashMap<String, Boolean> setAttribute = new HashMap<String, Boolean>(); 
		
		View v = View.inflate(getContext(), R.layout.collapsable_view, this);
		
		m_textHeader = (TextView)v.findViewById(R.id.TextViewCollaspableHeader);
		m_layoutViews = (LinearLayout)v.findViewById(R.id.LinearLayoutCollapsableViews);
		m_layoutHeader = (LinearLayout)v.findViewById(R.id.LinearLayoutCollapsableHeader);
		m_imageCollapse = (ImageView)v.findViewById(R.id.ImageViewCollapse);
		
		// Records which attributes the XML sets, so "collapsed" is read only when given
		// explicitly; otherwise the default stays true.
		for(int i = 0; attrs != null && i < attrs.getAttributeCount(); i++)
			setAttribute.put(attrs.getAttributeName(i), true);
		
		// Get our custom attributes
		String sText = "";
		if(attrs != null)	
		{
			// Indices 0 and 1 are positions in the CollapsableView styleable, so they depend on
			// its attribute order.
			sText = a.getString(0);
			
			if(setAttribute.containsKey("collapsed"))
				bSetCollapsed = a.getBoolean(1, true);
		}
		
	    a.recycle();
	    
	    setText(sText);
	    
	    // The font helper and the icon drawable are skipped in the layout editor preview.
	    if(!isInEditMode())
	    	BaseActivity.updateFont(m_textHeader);
	    
	    m_layoutHeader.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				setCollapsed(!m_bCollapsed);
			}
		});
	    
	    m_layoutHeader.setBackgroundDrawable(getResources().getDrawable(R.drawable.selected_background));
	    
	    setCollapsed(bSetCollapsed);
	}
	
	/**
	 * Only the inflated root, with id LinearLayoutCollapsable, attaches to this layout; every
	 * other child goes into the body. The other ViewGroup addView overloads delegate here, and
	 * before inflation sets m_layoutViews, other children are dropped.
	 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params)
	{
		if(child.getId() == R.id.LinearLayoutCollapsable)
			super.addView(child, index, params);
		else if(m_layoutViews != null)
			m_layoutViews.addView(child, index, params);
	}
	
	public void setText(String sText)
	{
		if(m_textHeader != null)
			m_textHeader.setText(sText);
	}
	
	public String getText()
	{
		String sValue = null;
		
		if(m_textHeader != null)
			sValue = m_textHeader.getText().toString();
		
		return sValue;
	}
	
	public void setCollapsed(boolean bValue)
	{
		if(m_bCollapsed == bValue)
			return;
		
		m_bCollapsed = bValue;
		int iImageResource = m_bCollapsed ? R.drawable.collapsable_closed : R.drawable.collapsable_open;
		
		m_layoutViews.setVisibility(m_bCollapsed ? GONE : VISIBLE);
		
		if(!isInEditMode())
			m_imageCollapse.setImageDrawable(getResources().getDrawable(iImageResource));
	}
	
	/**
	 * The state must be the Bundle built by onSaveInstanceState. The text is set at once and set
	 * again from a posted runnable, which runs after the current pass of the message queue.
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state) 
	{
		Bundle bundle = (Bundle) state;
		super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
		setCollapsed(bundle.getBoolean("collapsed"));
		setText(bundle.getString("text"));
		
		final String sText = bundle.getString("text");
		post(new Runnable() {
			@Override
			public void run() {
				setText(sText);
			}
		});
	}
	
	/**
	 * Wraps the superclass state under "instanceState" next to the "collapsed" and "text" keys
	 * that onRestoreInstanceState reads.
	 */
	@Override
	protected Parcelable onSaveInstanceState() 
	{
		Bundle bundle = new Bundle();
		bundle.putParcelable("instanceState", super.onSaveInstanceState());
		bundle.putBoolean("collapsed", m_bCollapsed);
		bundle.putString("text", getText());
		return bundle;
	}
}
