/*
 * A TextView whose text size comes from a CardTextView styleable attribute: at construction the
 * size codes pick 25sp, 15sp or 10sp. After shrinkToOneLine(true) it limits itself to one line. On
 * each resize it then lowers the font one pixel at a time until the text's natural width fits the
 * new view width.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public class CardTextView extends TextView
{
    public final static String TAG = "CardTextView";
    
    public final static int LARGE = 0;
    public final static int SMALL = 1;
    public final static int VERYSMALL = 2;
    public final static int MEDIUM = 3;
    
    private int m_iCardTextSize = LARGE;
    private int m_iThemeID = R.style.CLThemeCard_White;
    private boolean m_bShrinkToOneLine = false;
    
    public CardTextView(Context context) 
    {
        super(context);
        initialize(null);
    }
    
    public CardTextView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        initialize(attrs);
    }
    
	public CardTextView(Context context, AttributeSet attrs, int defStyle)
    {
    	super(context, attrs, defStyle);    	
    	initialize(attrs);
    }   
    
    private void initialize(AttributeSet attrs)
    {
    	TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.CardTextView, 0, 0);
    	// Reads index 0 of the CardTextView styleable, giving LARGE when the attribute is absent.
    	// A code with no case below keeps the size set by the theme or XML.
    	m_iCardTextSize = a.getInt(0, LARGE);
    	
    	switch (m_iCardTextSize)
    	{
    		case SMALL:
    			setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    			break;
    		
    		case VERYSMALL:
    			setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
    			break;
    			
    		case LARGE:
    			setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
    			break;
    	}
    }
    
    public int getCardTextSize()
    {
    	return m_iCardTextSize;
    }
    
    public void setCardTheme(int iResource)
    {
    	m_iThemeID = iResource;    	
    }
    
    /**
     * Passing false does not restore the earlier maximum line count; it only stops the shrinking
     * on resize.
     */
    public void shrinkToOneLine(boolean bOneLine)
    {
    	m_bShrinkToOneLine = bOneLine;
    	
    	if (m_bShrinkToOneLine)
    	{
    		setMaxLines(1);
    	}
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldwidth, int oldheight) 
    {
    	super.onSizeChanged(w, h, oldwidth, oldheight);
    	
    	// Runs only when both dimensions changed and both are positive, so a change in width alone
    	// skips the shrink.
    	if (m_bShrinkToOneLine && w!=oldwidth && h!=oldheight && w>0 && h>0)
    	{
    		// Reduce the text size until the text fits into the width
    		boolean bChangedText = false;
    		while (true) 
    		{
    			// Measuring with UNSPECIFIED gives the text's natural single-line width, whatever
    			// the current layout bounds are.
    			measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    		    // Example: with w=200 and a natural width of 230 at 40px, sizes 39, 38 and so on
    		    // are tried until the width is 200 or less. The size never goes below 1px.
    		    if (getMeasuredWidth() > w && getTextSize()-1 > 0) 
    		    {
    		    	setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize()-1);
    		    	bChangedText = true;
    		    }
    		    else  
    		    {
    		        break;
    		    }
    		}
    		if (bChangedText)
    		{
    			invalidate();
    		}
    	}
    }
}
