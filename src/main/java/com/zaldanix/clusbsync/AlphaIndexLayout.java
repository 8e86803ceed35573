package com.zaldanix.clusbsync;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Vertical A-Z index bar that lets the user pick a letter by touching or sliding along it.
 * */
public class AlphaIndexLayout extends LinearLayout 
{
	/**
	 * Vertical bar of letters from m_sIndexes. Touching or dragging on it reports the letter under
	 * the finger. The text size is refitted to the view height on every measure pass.
	 */
	public static final String TAG = "AlphaIndexLayout";

	protected int TEXT_WIDTH = 10; 			// width of the widest letter (computed value)
	protected int MAX_FONT_SIZE = 20; 		// default value, reset when we know things about the device
	protected int MIN_FONT_SIZE = 7;		// default value, reset when we know things about the device
	protected int MIN_WIDTH = 0;
	
	protected TextPaint m_cPaint = null;	// paint object
    protected String m_sIndexes = null;		// character to display (left as a member variable in case we'd like to 
    										// dynamically add or remove characters
    
    protected int m_iSizeBetweenLines = 0;	// (computed value) - # of pixels to put between each line
    protected int m_iThemeID = 0;			// keep track of theme ID
    
    protected TextView m_textViewIndex = null;
    
    protected GestureDetector m_gestureDetector = null; // gesture detector helper
    protected AlphaIndexGestureListener m_gestureListener = null;
    protected boolean m_bActionDown = false;
    
    protected OnAlphaIndexListener m_cOnAlphaIndexListener = null;
    protected OnSizeChangedListener m_cOnSizeChangedListener = null;
    
    /** Constructor
     * @param context
     */
	public AlphaIndexLayout(Context context) {
		super(context);
		initialize(null);
	}
 
	/** Constructor
	 * @param context
	 * @param attrs
	 */
	public AlphaIndexLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(attrs);
	}
	
	/** An index text view is one of the ways you can be notified that an item in the alpha index has been
	 * selected.
	 * @param cTextViewIndex text view that shows the letter currently under the finger
	 */
	public void setIndexTextView(TextView cTextViewIndex)
	{
		m_textViewIndex = cTextViewIndex;
	}
	
	/** The configuration of the view has been set, but we need to finish the object up
	 * @param attrs the resulting configuration of the view after all XML attributes applied.
	 */
	protected void initialize(AttributeSet attrs)
	{
        Typeface typeFace = Typeface.DEFAULT;

		// LinearLayout skips onDraw by default, so without this call the letters would never be
		// painted.
		this.setWillNotDraw(false);
		
		// The selection letters. You can add or remove characters and
		// everything should resize itself to compensate for it (as long as you
		// don't put tons of new characters in; that might take too many pixels
		// to fit on the screen.)
        m_sIndexes = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        
		// Create and configure the paint
        m_cPaint = new TextPaint();
        m_cPaint.setTypeface(typeFace);
        m_cPaint.setAntiAlias(true);
        m_cPaint.setStyle(Paint.Style.FILL);
        updateColor();
        
        // These first measurements use the paint's default text size. calculateOptimalSize
        // replaces them once the view has a measured height.
        m_iSizeBetweenLines = calculateTextHeight();
        TEXT_WIDTH = calculateTextWidth();

        // Compute a bunch of initial information to aid us in layout 
        // and resizing as efficiently as possible.
        MAX_FONT_SIZE = (int)(20f * App.getDisplayMetrics(getContext()).density);
        MIN_FONT_SIZE = (int)(7f * App.getDisplayMetrics(getContext()).density);

        // Create the gesture detector and configure it
        m_gestureListener = new AlphaIndexGestureListener()
		{
        };
        m_gestureDetector = new GestureDetector(getContext(), m_gestureListener);
        
		if (attrs != null)
		{
			// android:minWidth from XML is a floor in onMeasure, so the bar keeps a touch area
			// even when TEXT_WIDTH drops to 0.
			TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, new int[] { android.R.attr.minWidth }, 0, 0);
			MIN_WIDTH = (int)a.getDimension(0, 0);
		}
	}
	
	/** Return the width of the text within this object, useful for other objects that might want to display
	 * based on this one
	 * @return
	 */
	public int getTextWidth()
	{
		return TEXT_WIDTH;
	}
	
	/** Determine how much width we need based on the font size and the contents of m_sIndexes
	 * @return
	 */
	public int calculateTextWidth()
	{
		// Widest single letter under the current paint, truncated to whole pixels. An empty
		// m_sIndexes gives 0.
		int iMax = m_sIndexes.length();
		// Find the widest string to be displayed
		float fWidth = 0;
		for(int i=0; i < iMax; i++)
		{
			float fIndexWidth = m_cPaint.measureText("" + m_sIndexes.charAt(i));
			if (fIndexWidth > fWidth)
				fWidth = fIndexWidth;			
		}
		
		return (int)fWidth; // We use the fWidth instead of getTextSize() because the user can configure the font size
		 					// to anything they like and we want to adjust to compensate for it as good as we can
	}
	
	/** Determine how high the text is.
	 * @return the height, in pixels
	 */
	protected int calculateTextHeight()
	{
		FontMetrics fm = m_cPaint.getFontMetrics();
		// FontMetrics.top is negative, so bottom - top is the full line extent; leading adds the
		// gap between lines.
		return (int)(fm.bottom - fm.top + fm.leading);
	}
	
	/** Find optimal size for all the letters of the alphabet, stepping the font size one
	 * unit at a time from a starting size of 10.
	 */
	protected void calculateOptimalSize()
	{
		// Nothing is recomputed until the view has a height; the earlier measurements stay in use.
		int iScreenHeight = getMeasuredHeight();
		if (iScreenHeight <= 0)
			return;
		
		// Start at size 10, then shrink until everything fits or grow until it no longer fits
		int iLoop = 10;
		m_cPaint.setTextSize(10f);
		// One line more than the letter count is reserved. For 26 letters in a 540px view, each
		// line may be at most 20px high (540 / 27).
		int iTotalHeight = (calculateTextHeight()*(m_sIndexes.length()+1));
		if (iTotalHeight > iScreenHeight)
		{
			while (iTotalHeight > iScreenHeight)
			{
				iLoop--;
				m_cPaint.setTextSize(iLoop);
				iTotalHeight = (calculateTextHeight()*(m_sIndexes.length()+1));
			}
		}
		else if (iTotalHeight < iScreenHeight)
		{
			while (iTotalHeight < iScreenHeight)
			{
				iLoop++;
				m_cPaint.setTextSize(iLoop);
				iTotalHeight = (calculateTextHeight()*(m_sIndexes.length()+1));
			}
			// Step back one size
			iLoop--;
			// The grow loop stops at the first size that reaches the height, so stepping back
			// leaves the largest size that stayed below it.
			m_cPaint.setTextSize(iLoop);
		}
		
		// If the resulting font size was too large then set the size to the max size
		if (iLoop > MAX_FONT_SIZE)
		{
			iLoop = MAX_FONT_SIZE;
			m_cPaint.setTextSize(iLoop);
		}
		
		// Compute the other stuff about the paint, measurements, as efficiently as possible
		m_iSizeBetweenLines = calculateTextHeight();
		TEXT_WIDTH = calculateTextWidth();
		
		// If the optimal font size is too small then switch to a compressed state, which
		// turns off the display but leaves the scroll working.
		if (iLoop < MIN_FONT_SIZE)
		{
			// A width of 0 makes onMeasure fall back to MIN_WIDTH. Touch mapping still works
			// because it depends only on m_iSizeBetweenLines.
			TEXT_WIDTH = 0; 
		}

		// Also compute the between line size, which should be the size of the between line
		// plus any extra space necessary to fill the page
		m_iSizeBetweenLines += (iScreenHeight-m_iSizeBetweenLines*m_sIndexes.length()) / m_sIndexes.length();
	}
	
	/** Draw all of the letters onto the canvas.
	 * @param canvas on which to draw
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Draw every letter into its region.
		int iMax = m_sIndexes.length();
		// The first baseline is one step down, so letter i sits on baseline (i+1)*step. That
		// matches getIndexFromY, which maps the band just above each baseline to that letter.
		int y = m_iSizeBetweenLines;
        int x = 0;				// the x coordinate to draw the text at
        for(int i=0; i < iMax; i++)
		{
	        String s = "" + m_sIndexes.charAt(i);
	        
	        // Letters are centred in a TEXT_WIDTH column on the right edge, and clamped to 0 when
	        // the view is narrower than a letter.
	        x = canvas.getWidth() - TEXT_WIDTH; // start from right edge
	        x +=  (int)((TEXT_WIDTH - m_cPaint.measureText(s)) / 2); // pad with half of the white space so far
	        if (x < 0)
	        	x = 0;
	        
			canvas.drawText(s, x, y, m_cPaint);
	        
			y += m_iSizeBetweenLines;
		}
	} 
	
	/** Set the measured height and width of this view.
	 */
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) 
	{
		// iWidth is taken before calculateOptimalSize runs, so a TEXT_WIDTH changed by it only
		// affects the width on the next measure pass.
		int iWidth = TEXT_WIDTH;
		
		if (MIN_WIDTH > iWidth)
			iWidth = MIN_WIDTH;

		// Set the view's size to our minimum size, this will recompute the size of the view if required
		// and finish things up.
		super.onMeasure(MeasureSpec.makeMeasureSpec(iWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
		// This needs the height set by the first super.onMeasure, because calculateOptimalSize
		// reads getMeasuredHeight().
		calculateOptimalSize();

		// Set the view's size to the newly computed size of the view, must be done after the above
		super.onMeasure(MeasureSpec.makeMeasureSpec(iWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
	}
	
	/** onDraw() doesn't handle MotionEvents so instead we have to use this method (which is called for every action we
	 * need to respond to -- DOWN, UP, and MOVE).
	 * @param ev event to process
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) 
	{
		// Children still get the event through super. Returning true for DOWN, UP and MOVE keeps
		// the rest of the gesture coming here. Other actions, such as CANCEL, leave m_bActionDown
		// unchanged.
		boolean bRet = super.dispatchTouchEvent(ev);
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// The flag is set before onFingerStart and cleared before onFingerRelease, because
				// updateColor reads it to pick the colour.
				m_bActionDown = true;
				bRet = true;
				onFingerStart((int)ev.getY());
				break;
			case MotionEvent.ACTION_UP:
				m_bActionDown = false;
				bRet = true;
				onFingerRelease((int)ev.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				bRet = true;
				onFingerMove((int)ev.getY());
				break;
		}
		
		return bRet;
	}
	
	/** Based on the Y position of a MotionEvent, calculate which letter should be highlighted in the view.
	 * @param iY coordinate of the motion event
	 * @return index of the letter, clamped to the range of m_sIndexes
	 */
	protected int getIndexFromY(int iY)
	{
		// Clamping means drags above or below the bar still select the first or last letter.
		int iIndex = iY / m_iSizeBetweenLines;
		if (iIndex < 0)
			iIndex = 0;
		
		if (iIndex >= m_sIndexes.length())
			iIndex = m_sIndexes.length()-1;

		return iIndex;
	}
	
	/** Based on the a given Y coordinate, a listener is notified that the highlighted item should be set to 
	 * a specific value.
	 * 
	 * @param iY
	 */
	protected void onFingerStart(int iY)
	{
		if (m_textViewIndex != null)
			m_textViewIndex.setVisibility(View.VISIBLE);
		
		// Down reports the letter immediately, as a move does, so the listener sees a selection
		// before any drag.
		onFingerMove(iY);
		updateColor();
	}
	
	/** Based on the a given Y coordinate, a listener is notified that the highlighted item should be set to 
	 * a specific value.
	 * @param iY (coordinate in pixels) to determine which of the items in the list should be highlighted.
	 */
	protected void onFingerMove(int iY)
	{
		int iIndex = getIndexFromY(iY);
		String sLetter = m_sIndexes.charAt(iIndex) + "";
		
		if (m_textViewIndex != null)
			m_textViewIndex.setText(sLetter);
		
		if (m_cOnAlphaIndexListener != null)
			m_cOnAlphaIndexListener.onIndexSelecting(iIndex);
	}

	/** Based on the a given Y coordinate, a listener is notified that the selected item should be set to 
	 * a specific value.
	 * 
	 * @param iY
	 */
	protected void onFingerRelease(int iY)
	{
		// Release gives the final onIndexSelected; moves only give onIndexSelecting.
		int iIndex = getIndexFromY(iY);
		
		if (m_textViewIndex != null)
			m_textViewIndex.setVisibility(View.GONE);

		if (m_cOnAlphaIndexListener != null)
			m_cOnAlphaIndexListener.onIndexSelected(iIndex);
		
		updateColor();
	}

	/** Listener for when a letter is being selected or has been selected
	 * @param cListener to receive notifications
	 */
	public void setOnAlphaIndexListener(OnAlphaIndexListener cListener)
	{
		m_cOnAlphaIndexListener = cListener;
	}
	
	/** Handle a change in theme id (between light and dark), to get the font styling right
	 * @param iThemeID
	 */
	public void setThemeID(int iThemeID)
	{
		m_iThemeID = iThemeID;
		updateColor();
	}
	
	protected void updateColor()
	{
		// Gray while idle. While touched it is white on CLTheme_Black and black otherwise.
		if (m_bActionDown == false)
			m_cPaint.setColor(android.graphics.Color.GRAY);
		else if (m_iThemeID == R.style.CLTheme_Black)
			m_cPaint.setColor(android.graphics.Color.WHITE);
		else
			m_cPaint.setColor(android.graphics.Color.BLACK);
	}
	
	// ---------- OnSizeChangedListener ---------- //
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (m_cOnSizeChangedListener != null)
			m_cOnSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
	}

	/** Listener for when the view sizes itself based on the size of the device
	 * @param cListener to receive notifications
	 */
	public void setOnSizeChangedListener(OnSizeChangedListener cListener)
	{
		m_cOnSizeChangedListener = cListener;
	}

	// ---------- Sub Objects ---------- //
	public static interface OnAlphaIndexListener
	{
		/**
		 * Called on down and on every move, possibly repeating the same index. The index is always
		 * within 0..m_sIndexes.length()-1.
		 */
		public void onIndexSelecting(int iIndex);
		/**
		 * Called once per touch, on release.
		 */
		public void onIndexSelected(int iIndex);
	}
	
	public static interface OnSizeChangedListener
	{
		public void onSizeChanged(int w, int h, int oldw, int oldh);
	}

	protected class AlphaIndexGestureListener extends GestureDetector.SimpleOnGestureListener 
	{
	}
}
