/*
 * A RelativeLayout styled as a card, matching the linear card layout: the background is chosen
 * from the card theme and from clickability, and 3dp padding is applied on every side. Unlike the
 * linear card it reads no padding attributes, so any padding given in XML is overwritten in
 * initialize. Theme changes and new click or long-click listeners refresh the background.
 */
package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

public class CardRelativeLayout extends RelativeLayout
{
    public final static String TAG = "CardRelativeLayout";
    
    private int m_iThemeID = R.style.CLThemeCard_White;
    
    public CardRelativeLayout(Context context) 
    {
        super(context);
        initialize(null);
    }
    
    public CardRelativeLayout(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        initialize(attrs);
    }
    
    @SuppressLint("NewApi")
	public CardRelativeLayout(Context context, AttributeSet attrs, int defStyle)
    {
    	super(context, attrs, defStyle);    	
    	initialize(attrs);
    }   
    
    private void initialize(AttributeSet attrs)
    {
    	// Density comes from the app helper, and the padding is 3dp truncated to whole pixels.
    	DisplayMetrics metrics = App.getDisplayMetrics(getContext());    	
    	int iPadding = (int)(3 * metrics.density);
    	
    	updateBackground();
		
        // This runs after the superclass constructor has applied the XML padding, so this value
        // replaces it.
        setPadding(iPadding, iPadding, iPadding, iPadding);
    }
    
    @Override
    public void setOnClickListener(OnClickListener listener) 
    {    	
    	super.setOnClickListener(listener);
    	// Checked again because setting a click listener makes the view clickable.
    	updateBackground();
    }
    
    @Override
    public void setOnLongClickListener(OnLongClickListener listener) 
    {    	
    	super.setOnLongClickListener(listener);
    	updateBackground();
    }
    
    private void updateBackground()
    {
    	// The white and black style groups each map to their own drawables; any other style ID
    	// leaves the current background in place.
    	if (isClickable())
    	{
    		if (m_iThemeID == R.style.CLThemeCard_White || m_iThemeID == R.style.CLThemeCard_White_Dialog || m_iThemeID == R.style.CLTheme_White || m_iThemeID == R.style.CLTheme_White_Dialog)
        	{
            	setBackgroundResource(R.drawable.cardbackground_themewhite_selector);
        	}
        	else if(m_iThemeID == R.style.CLThemeCard_Black || m_iThemeID == R.style.CLThemeCard_Black_Dialog || m_iThemeID == R.style.CLTheme_Black || m_iThemeID == R.style.CLTheme_Black_Dialog)
        	{
        		setBackgroundResource(R.drawable.cardbackground_themeblack_selector);
        	}    	
    	}
    	else
    	{
    		if (m_iThemeID == R.style.CLThemeCard_White || m_iThemeID == R.style.CLThemeCard_White_Dialog || m_iThemeID == R.style.CLTheme_White || m_iThemeID == R.style.CLTheme_White_Dialog)
        	{
            	setBackgroundResource(R.drawable.cardbackground_themewhite);
        	}
        	else if(m_iThemeID == R.style.CLThemeCard_Black || m_iThemeID == R.style.CLThemeCard_Black_Dialog || m_iThemeID == R.style.CLTheme_Black || m_iThemeID == R.style.CLTheme_Black_Dialog)
        	{
        		setBackgroundResource(R.drawable.cardbackground_themeblack);
        	}
    	}
    }
    
    public void setCardTheme(int iResource)
    {
    	m_iThemeID = iResource;
    	updateBackground();
    }
}
