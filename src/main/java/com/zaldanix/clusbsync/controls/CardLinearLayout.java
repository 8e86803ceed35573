/*
 * A LinearLayout that draws a card background and gives itself a default padding of 3
 * density-scaled pixels on each side, which XML padding attributes can override. The background
 * comes from updateBackground, which reads m_iThemeID and the view's clickable state. It runs at
 * construction, on setCardTheme, and after each click or long-click listener is set, so the
 * drawable follows the view's current clickability.
 */
package com.zaldanix.clusbsync.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.zaldanix.clusbsync.R;

public class CardLinearLayout extends LinearLayout {
	public static final String TAG = "CardLinearLayout";
	
	/**
	 * Defaults to the white card theme; an ID outside the eight listed in updateBackground leaves
	 * the background unchanged.
	 */
	private int m_iThemeID = R.style.CLThemeCard_White;
	
	public CardLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initialize(attrs);
	}

	public CardLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initialize(attrs);
	}

	public CardLinearLayout(Context context) {
		super(context);
		
		initialize(null);
	}

	private void initialize(AttributeSet attrs) {
        WindowManager wm0 = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm0.getDefaultDisplay().getMetrics(displayMetrics);
        // The cast truncates, so density 2.0 gives 6px and density 1.5 gives 4px, not 4.5.
        int defPadding = (int)(displayMetrics.density * 3);
		
        // Padding is applied after the background because setting a background resource can
        // replace the view's padding with the drawable's own padding.
        updateBackground();
        
		// The positions in this array are the indices read below: 0 padding, 1 left, 2 top, 3
		// bottom, 4 right.
		int[] set = {
    		android.R.attr.padding,
            android.R.attr.paddingLeft,
            android.R.attr.paddingTop,
            android.R.attr.paddingBottom,
            android.R.attr.paddingRight
        };
		TypedArray a = getContext().obtainStyledAttributes(attrs, set);

        int padding = defPadding;
        int paddingLeft = defPadding;
        int paddingTop = defPadding;
        int paddingBottom = defPadding;
        int paddingRight = defPadding;

        if(a != null) {
        	// The general padding falls back to defPadding, and each side falls back to the
        	// general padding: padding="8dp" alone gives 8dp on all sides, and adding
        	// paddingLeft="2dp" changes only the left side.
        	padding = a.getDimensionPixelOffset(0, defPadding);
        	paddingLeft = a.getDimensionPixelOffset(1, padding);
        	paddingTop = a.getDimensionPixelOffset(2, padding);
        	paddingBottom = a.getDimensionPixelOffset(3, padding);
        	paddingRight = a.getDimensionPixelOffset(4, padding);
            
            // Returns the TypedArray to the shared pool, so it must not be read after this call.
            a.recycle();
        }

        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}

    /**
     * Register a callback to be invoked when this view is clicked.
     * @param l The callback that will run
     */
    public void setOnClickListener(OnClickListener l) {
    	// Setting a click listener on a View marks it clickable, so the background is picked again
    	// to switch to the selector drawable.
    	super.setOnClickListener(l);
    	
    	updateBackground();
    }

    /**
     * Register a callback to be invoked when this view is clicked and held.
     * @param l The callback that will run
     */
    public void setOnLongClickListener(OnLongClickListener l) {
    	super.setOnLongClickListener(l);
    	
    	updateBackground();
    }
    
    /**
     * Update the background image
     */
    private void updateBackground() {
		// Clickable views get the selector drawable of the theme's color group and others the
		// plain drawable; each group has four theme IDs, card and regular, each with a dialog
		// variant.
		if(isClickable()) {
	        if(m_iThemeID == R.style.CLThemeCard_White ||
	           m_iThemeID == R.style.CLThemeCard_White_Dialog ||
	           m_iThemeID == R.style.CLTheme_White ||
	           m_iThemeID == R.style.CLTheme_White_Dialog)
	            setBackgroundResource(R.drawable.cardbackground_themewhite_selector);
	        else if(m_iThemeID == R.style.CLThemeCard_Black ||
      			    m_iThemeID == R.style.CLThemeCard_Black_Dialog ||
     			    m_iThemeID == R.style.CLTheme_Black ||
     			    m_iThemeID == R.style.CLTheme_Black_Dialog)
	        	setBackgroundResource(R.drawable.cardbackground_themeblack_selector);
		} else {
	        if(m_iThemeID == R.style.CLThemeCard_White ||
	           m_iThemeID == R.style.CLThemeCard_White_Dialog ||
	           m_iThemeID == R.style.CLTheme_White ||
	           m_iThemeID == R.style.CLTheme_White_Dialog)
	            setBackgroundResource(R.drawable.cardbackground_themewhite);
	        else if(m_iThemeID == R.style.CLThemeCard_Black ||
      			    m_iThemeID == R.style.CLThemeCard_Black_Dialog ||
     			    m_iThemeID == R.style.CLTheme_Black ||
     			    m_iThemeID == R.style.CLTheme_Black_Dialog)
	        	setBackgroundResource(R.drawable.cardbackground_themeblack);
		}
    }
    
    /**
     * Manually set the CL Theme to be used and update the background.
     */
    public void setCardTheme(int iThemeID) {
    	// Only the stored ID changes here; updateBackground applies it right away.
    	m_iThemeID = iThemeID;
    	
    	updateBackground();
    }
}
