package com.zaldanix.clusbsync.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.zaldanix.clusbsync.R;

public class CardTextView extends TextView {
	public static final String TAG = "CardTextView";

	public static final int LARGE = 0;
	public static final int SMALL = 1;
	public static final int VERYSMALL = 2;
	public static final int MEDIUM = 3;

	private int m_iCardTextSize = LARGE;
	private int m_iThemeID = R.style.CLThemeCard_White;
	private boolean m_bShrinkToOneLine = false;

	public CardTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initialize(attrs);
	}

	public CardTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initialize(attrs);
	}

	public CardTextView(Context context) {
		super(context);
		
		initialize(null);
	}

	private void initialize(AttributeSet attrs) {
		TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.CardTextView, 0, 0);
       	// Index 0 of the CardTextView styleable; LARGE when the attribute is absent.
       	m_iCardTextSize = a.getInt(0, LARGE);
       	
       	switch(m_iCardTextSize) {
       	case LARGE:
       		this.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
       		break;
       		
       	case SMALL:
       		this.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
       		break;

       	case VERYSMALL:
       		this.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
       		break;
       		
       	// MEDIUM and unknown values keep the text size from XML or the style.
       	default:
       		break;
       	}
	}
	
	public int getCardTextSize() {
		return m_iCardTextSize;
	}

    /**
     * Manually set the CL Theme to be used.
     */
    public void setCardTheme(int iThemeID) {
    	// The theme is only stored here; nothing shown reads it.
    	m_iThemeID = iThemeID;
    }

	/**
	 * Used to shrink the font size so the text fits in one line
	 * when the size of the view changes.
	 * @param bShrinkToOneLine
	 */
	public void shrinkToOneLine(boolean bShrinkToOneLine) {
		m_bShrinkToOneLine = bShrinkToOneLine;
		
		// Passing false does not undo the earlier setMaxLines(1).
		if(m_bShrinkToOneLine)
			setMaxLines(1);
	}
	
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);

    	// Runs only when both width and height change and both are positive.
    	if(m_bShrinkToOneLine && w!=oldw && h!=oldh && w > 0 && h > 0) {
        	boolean bResized = false;
	    	
        	// shrink the font size until it fits
	    	do {
	        	// An unspecified measure gives the text's natural width, which is compared with
	        	// the view width.
	        	measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				if(getMeasuredWidth() <= w || getTextSize() <= 1)
					break;
	
				
				// Shrinks by one pixel per pass, so 40px becomes 39px, until the measured width
				// fits or the size reaches one pixel.
				float fTextSize = getTextSize() - 1;
				setTextSize(TypedValue.COMPLEX_UNIT_PX, fTextSize);
				bResized = true;
	    	} while (true);
	    	
	    	// tell the api to redraw
	    	if(bResized)
	    		invalidate();
    	}
    }
}
