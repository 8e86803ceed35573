/*
 * A RelativeLayout with the same theme- and clickability-driven card background as
 * CardLinearLayout. Its padding is always 3 density-scaled pixels on every side, and the attrs
 * argument is not read. Setting a click or long-click listener, or calling setCardTheme, picks the
 * background again through updateBackground.
 */
package com.zaldanix.clusbsync.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;

public class CardRelativeLayout extends RelativeLayout {
	public static final String TAG = "CardRelativeLayout";
	
	private int m_iThemeID = R.style.CLThemeCard_White;
	
	public CardRelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
		initialize(attrs);
	}

	public CardRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initialize(attrs);
	}

	public CardRelativeLayout(Context context) {
		super(context);
		
		initialize(null);
	}

	private void initialize(AttributeSet attrs) {
        DisplayMetrics displayMetrics = App.getDisplayMetrics(getContext());
        // Density 3.0 gives 9px, and density 1.5 truncates 4.5 to 4px.
        int padding = (int)(displayMetrics.density * 3);
        
        updateBackground();

        // Set after the background so the drawable's padding does not replace it; this also
        // replaces any padding given in XML.
        setPadding(padding, padding, padding, padding);
	}

    /**
     * Register a callback to be invoked when this view is clicked.
     * @param l The callback that will run
     */
    public void setOnClickListener(OnClickListener l) {
    	// Giving the view a click listener makes it clickable, so updateBackground switches to the
    	// selector drawable.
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
	 * Uses the same two theme groups as CardLinearLayout; an unlisted theme ID leaves the current
	 * background in place.
	 */
	private void updateBackground() {
		if(this.isClickable()) {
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
    	// The new theme is applied to the background at once.
    	m_iThemeID = iThemeID;
    	
    	updateBackground();
    }
}
