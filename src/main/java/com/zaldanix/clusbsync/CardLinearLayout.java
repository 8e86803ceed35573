/*
 * A LinearLayout drawn as a card. Its background drawable is picked from the card theme and from
 * whether the view is clickable, and its padding is 3dp unless the layout attributes give padding.
 * Changing the theme or attaching a click or long-click listener runs the background choice again,
 * so the selector background appears once the view becomes clickable.
 */
package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class CardLinearLayout extends LinearLayout
{
    public final static String TAG = "CardLinearLayout";
    
    /**
     * Theme style resource. Only the white and black card and theme styles, with their dialog
     * variants, map to a background; any other value leaves the background as it is.
     */
    private int m_iThemeID = R.style.CLThemeCard_White;
    
    public CardLinearLayout(Context context) 
    {
        super(context);
        initialize(null);
    }
    
    public CardLinearLayout(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        initialize(attrs);
    }
    
    @SuppressLint("NewApi")
	public CardLinearLayout(Context context, AttributeSet attrs, int defStyle)
    {
    	super(context, attrs, defStyle);    	
    	initialize(attrs);
    }   
    
    private void initialize(AttributeSet attrs)
    {
    	DisplayMetrics metrics = new DisplayMetrics(); 
    	WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
    	wm.getDefaultDisplay().getMetrics(metrics);
    	// Default padding of 3dp in pixels, truncated to a whole number: density 2.0 gives 6px and
    	// density 1.5 gives 4px.
    	int iPadding = (int)(3 * metrics.density);
    	
    	updateBackground();
		
		// The order of this array sets the indexes read below: 0 padding, 1 left, 2 top, 3 bottom,
		// 4 right.
		TypedArray paddingValues = getContext().obtainStyledAttributes(attrs, new int[] {android.R.attr.padding, android.R.attr.paddingLeft, android.R.attr.paddingTop, android.R.attr.paddingBottom, android.R.attr.paddingRight});
		int padding, left, top, right, bottom;
        if (paddingValues != null)            
        {
        	padding = paddingValues.getDimensionPixelOffset(0, iPadding);
        	// Each side falls back to the general padding, which in turn falls back to 3dp, so
        	// android:paddingLeft wins over android:padding, which wins over the default.
        	left = paddingValues.getDimensionPixelOffset(1, padding);
        	top = paddingValues.getDimensionPixelOffset(2, padding);
        	bottom = paddingValues.getDimensionPixelOffset(3, padding);
        	right = paddingValues.getDimensionPixelOffset(4, padding);
            
            // Returns the TypedArray to the system pool; it must not be read after this call.
            paddingValues.recycle();
        }
        else
        {
        	left = iPadding;
        	top = iPadding;
        	bottom = iPadding;
        	right = iPadding;
        }
        setPadding(left, top, right, bottom);
    }
    
    @Override
    public void setOnClickListener(OnClickListener listener) 
    {    	
    	// View.setOnClickListener marks the view clickable, so the following call switches to the
    	// selector background.
    	super.setOnClickListener(listener);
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
    	// A clickable card gets a state selector so that presses show feedback; a card that is not
    	// clickable gets a static shape.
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
