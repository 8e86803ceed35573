package com.zaldanix.clusbsync;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Array;
import java.util.ArrayList;

/**
 * Pattern grid of COLUMNS by ROWS dots. Dots the finger passes over are selected once each and
 * joined by lines in that order; lifting the finger reports the order.
 */
public class UnlockControl extends View
{
	public static final String TAG = "UnlockControl";
	
	/**
	 * Width of one grid column.  0 is invalid, measured at runtime
	 */
	protected int m_iWidthPerColumn = 0;
	
	/**
	 * Height of one grid row.  0 is invalid, measured at runtime
	 */
	protected int m_iHeightPerRow = 0;
	
	/**
	 * The radius of the inner dot
	 */
	protected int m_iInnerRadius = 0;
	
	/**
	 * The radius of the outer ring
	 */
	protected int m_iOuterRadius = 0;
	
	/**
	 * The padding between a grid mark and where the outer circle is drawn
	 */
	protected int m_iPadding = 0;
	
	/**
	 * Instead of starting the grid exactly 0,0 we shift it to the right to be centered
	 */
	protected int m_iLeftMargin = 0;
	
	/**
	 * Amount of columns
	 */
	protected int COLUMNS = 3;
	
	/**
	 * Amount of Rows
	 */
	protected int ROWS = 3;
	
	/**
	 * Selection status of each spot on the grid.  True if selected otherwise false
	 */
	protected boolean[][] m_bSelected = null;
	
	/**
	 * Collection of points that were selected in order, filled as each is selected
	 */
	protected ArrayList<Point> m_arraySelectionOrder = new ArrayList<Point>();
	
	/**
	 * Last finger position, used to draw the line from the last selected dot to the finger.
	 */
	protected int m_iLastX = 0;
	protected int m_iLastY = 0;
	
	/**
	 * true if the user currently has their finger on the screen
	 */
	protected boolean m_bActionDown = false;
	
	protected OnUnlockControlResultListener m_cOnUnlockControlResultListener = null;

	/**
	 * Height reduction set through setHeightReduction
	 */
	protected int m_iHeightReduction = 0;
	
	protected Paint m_paintOuter = new Paint();
	protected Paint m_paintInnerUnselected = new Paint();
	protected Paint m_paintInnerSelected = new Paint();
	protected Paint m_paintSelectionOrder = new Paint();

	protected int m_iThemeID = 0;
	
// ---------------------------------------------------------------------------
// - Constructor																-
// ---------------------------------------------------------------------------
	public UnlockControl(Context context)
	{
		super(context);
		
        initialize();
	}

	public UnlockControl(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
		
        initialize();
	}

	public UnlockControl(Context context, AttributeSet attributeSet, int defStyle)
	{
		super(context, attributeSet, defStyle);
		
        initialize();
	}

    /**
     * Measure the control, shrinking a wrap content dimension down to the other one
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        // If we are larger than we should be and our Parent is wrap content, let's reduce our size to the smaller height/width
        if(widthMode == MeasureSpec.AT_MOST && heightSize < widthSize)
        	widthSize = heightSize;
        if(heightMode == MeasureSpec.AT_MOST && widthSize < heightSize)
        	heightSize = widthSize;

        // Must come before initializeControls, which reads the measured size that super.onMeasure
        // sets.
        super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
        
        // Re-calculate our grid settings
        initializeControls();
    }
    
    /**
     * Do a simple initialization only
     */
    protected void initialize()
    {
        m_iThemeID = App.getBaseTheme(this.getContext());        
		App.Colors.initializeColors(this.getContext());               
    	
		// Both themes draw the outer ring as an outline only; the inner dots use the default fill.
		if(App.useInterfaceV4OrHigher(getContext()))
		{
			m_paintOuter.setColor(App.Colors.ColorDejaBlue);
			m_paintInnerUnselected.setColor(App.Colors.ColorDejaBlue);
			m_paintInnerSelected.setColor(getResources().getColor(R.color.unlock_line_color));
			m_paintSelectionOrder.setColor(getResources().getColor(R.color.unlock_line_color));
			m_paintOuter.setStyle(Paint.Style.STROKE);
		}
		else
		{
			m_paintOuter.setColor(Color.LTGRAY);
			m_paintInnerUnselected.setColor(Color.LTGRAY);
			m_paintInnerSelected.setColor(Color.GREEN);
			m_paintSelectionOrder.setColor(Color.GREEN);
			m_paintOuter.setStyle(Paint.Style.STROKE);
		}
		
		// Clears the will-not-draw flag so onDraw is invoked for this view.
		this.setWillNotDraw(false);
        
        reset();
    }
    
    /**
     * Initialize the grid based on our current measured height and width
     */
    protected void initializeControls()
    {
        // Initialize based on our current height and width
    	int iHeight = this.getMeasuredHeight();
    	int iWidth = this.getMeasuredWidth();
    	
    	// Before the first real measure the sizes are zero; the previous grid values are kept
    	// rather than dividing zero.
    	if(iWidth > 0 && iHeight > 0)
    	{
			m_iWidthPerColumn = iWidth / COLUMNS;
			m_iHeightPerRow = iHeight / ROWS;
			// Cells are made square using the smaller side. 300x450 gives 100 px cells with margin
			// 0; 450x300 gives 100 px cells and margin (450 - 300) / 2 = 75.
			if(m_iWidthPerColumn <= m_iHeightPerRow)
			{
				m_iHeightPerRow = m_iWidthPerColumn;
				m_iLeftMargin = 0;
			}
			else if(m_iHeightPerRow < m_iWidthPerColumn)
			{
				m_iWidthPerColumn = m_iHeightPerRow;
				m_iLeftMargin = (iWidth - (m_iWidthPerColumn * ROWS)) / 2;
			}
			
			// Make the circle area 70% of the smaller cell dimension so circles do not overlap
			if(m_iWidthPerColumn < m_iHeightPerRow)
			{
				m_iOuterRadius = (int)(m_iWidthPerColumn * .7) / 2;
				m_iPadding = (m_iWidthPerColumn - m_iOuterRadius) / 2;
			}
			else
			{
				// After squaring, both sides are usually equal, so this branch runs. For 100 px
				// cells: outer radius (int)70.0 / 2 = 35, padding (100 - 35) / 2 = 32, inner
				// radius 35 / 3 = 11.
				m_iOuterRadius = (int)(m_iHeightPerRow * .7) / 2;
				m_iPadding = (m_iHeightPerRow - m_iOuterRadius) / 2;
			}
			m_iInnerRadius = m_iOuterRadius / 3;
    	}
	}
    
	/**
	 * Resets the UnlockControl back to the "at start" setting
	 */
	public void reset()
	{
		// Clears the selection only. No redraw is requested, so callers invalidate if the view
		// must update.
		m_arraySelectionOrder.clear();
		
    	int COLROWS[] = new int[2];
    	COLROWS[0] = ROWS;
    	COLROWS[1] = COLUMNS;
    	
    	// Dimensions are {ROWS, COLUMNS}, so m_bSelected is indexed [row][column] everywhere.
    	m_bSelected = (boolean[][]) Array.newInstance(Boolean.TYPE, COLROWS);
    	for(int iX = 0; iX < COLUMNS; iX++)
    	{
    		for(int iY = 0; iY < ROWS; iY++)
        	{
    			m_bSelected[iY][iX] = false;
        	}
    	}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean result = super.onTouchEvent(event);
		
        // ACTION_MASK strips the pointer index so multi-touch events still match these cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
	        case MotionEvent.ACTION_DOWN:
	        	checkFingerOver(event.getX(), event.getY());
	        	m_iLastX = (int)event.getX();
	        	m_iLastY = (int)event.getY();
	        	m_bActionDown = true;
	        	// Returning true on ACTION_DOWN keeps the MOVE and UP events of this gesture
	        	// coming here.
	        	result = true;
	        	break;
	        case MotionEvent.ACTION_UP:
	        	checkFingerOver(event.getX(), event.getY());
	        	m_iLastX = (int)event.getX();
	        	m_iLastY = (int)event.getY();
	        	m_bActionDown = false;
	        	invalidate();
	           	// Nothing is reported when no dot was touched. The selection is kept after UP, so
	           	// without reset() a new gesture appends to it and already selected dots cannot be
	           	// picked again.
	           	if(m_arraySelectionOrder.size() > 0 && m_cOnUnlockControlResultListener != null)
	        		m_cOnUnlockControlResultListener.onComplete(m_arraySelectionOrder.toArray(new Point[m_arraySelectionOrder.size()]));
	           	result = true;
	            break;
	        case MotionEvent.ACTION_MOVE:
	        	checkFingerOver(event.getX(), event.getY());
	        	m_iLastX = (int)event.getX();
	        	m_iLastY = (int)event.getY();
	        	invalidate();
	        	result = true;
	            break;
        }

        return result;
	}
	
	protected void checkFingerOver(float x, float y)
	{
    	for(int iX = 0; iX < COLUMNS; iX++)
    	{
    		for(int iY = 0; iY < ROWS; iY++)
        	{
    			// The row index is passed first and sets the horizontal position. onDraw and the
    			// stored Points use the same order, so hit tests match what is drawn.
    			Point pointCoord = getCoordinatesFromIndex(iY, iX);
    			
    			float fOffsetX = pointCoord.x;
    			float fOffsetY = pointCoord.y;
    			
    			float fRadius = (float)Math.sqrt(Math.pow(fOffsetX - x, 2f) + Math.pow(fOffsetY - y, 2f));
    			// A touch inside the outer ring counts as a hit. Each dot is added only once until
    			// reset().
    			if(fRadius < m_iOuterRadius && m_bSelected[iY][iX] == false)
    			{
    				m_bSelected[iY][iX] = true;
    				// Point.x holds the row and Point.y the column, matching
    				// m_bSelected[row][column].
    				m_arraySelectionOrder.add(new Point(iY, iX));
    				
    				// The Layout will now have to be redrawn
    				invalidate();
    			}
        	}
    	}
	}
	
	/**
	 * Given a set of Grid settings, return an actual X,Y coordinate for it
	 */
	protected Point getCoordinatesFromIndex(int iX, int iY)
	{
		// Returns the cell center in pixels. With 100 px cells and margin 75, index (1, 2) gives
		// (75 + 150, 250) = (225, 250).
		Point point = new Point();
		
		// Draw the X element for this spot
		point.x = (m_iWidthPerColumn * iX) + (m_iWidthPerColumn / 2);
		
		// Draw the Y element for this spot
		point.y = (m_iHeightPerRow * iY) + (m_iHeightPerRow / 2);
		
		// Move it right to center
		point.x += m_iLeftMargin;
		
		return point;
	}
	
    @Override
	protected void onDraw(Canvas canvas)
	{
   		super.onDraw(canvas);
   		
   		// onDraw can run before any selection array exists, so one is created here before
   		// indexing.
   		if(m_bSelected == null)
   			reset();
   		
   		// Draw the grid spots
    	for(int iX = 0; iX < COLUMNS; iX++)
    	{
    		for(int iY = 0; iY < ROWS; iY++)
        	{
    			Point point = getCoordinatesFromIndex(iY, iX);
    			float fOffsetX = point.x;
    			float fOffsetY = point.y;
	    		
	    		canvas.drawCircle(fOffsetX, fOffsetY, m_iOuterRadius, m_paintOuter);
	    		if(m_bSelected[iY][iX])
	    			canvas.drawCircle(fOffsetX, fOffsetY, m_iInnerRadius, m_paintInnerSelected);
	    		else
	    			canvas.drawCircle(fOffsetX, fOffsetY, m_iInnerRadius, m_paintInnerUnselected);
        	}
    	}
    	
    	// Draw the lines
    	Point pointLast = null;
    	for(int i = 0, c = m_arraySelectionOrder.size(); i < c; i++)
    	{
    		Point pointSelected = m_arraySelectionOrder.get(i);
    		Point pointLineCoords = getCoordinatesFromIndex(pointSelected.x, pointSelected.y);
    		if(pointLast != null)
    		{
    			canvas.drawLine(pointLast.x, pointLast.y, pointLineCoords.x, pointLineCoords.y, m_paintSelectionOrder);
    		}
    		
    		pointLast = pointLineCoords;
    	}
    	
    	// Draw the active line
    	if(m_bActionDown && m_arraySelectionOrder.size() > 0)
    	{
    		Point pointSelected = m_arraySelectionOrder.get(m_arraySelectionOrder.size() - 1);
    		Point pointLineCoords = getCoordinatesFromIndex(pointSelected.x, pointSelected.y);
    		float fRadius = (float)Math.sqrt(Math.pow(pointLineCoords.x - m_iLastX, 2f) + Math.pow(pointLineCoords.y - m_iLastY, 2f));
			// The active line appears only once the finger leaves the last dot's outer ring, so no
			// stub shows inside the dot.
			if(fRadius > m_iOuterRadius)
				canvas.drawLine(pointLineCoords.x, pointLineCoords.y, m_iLastX, m_iLastY, m_paintSelectionOrder);
    	}
   	}
	
	public void setOnUnlockControlResultListener(OnUnlockControlResultListener listener)
	{
		m_cOnUnlockControlResultListener = listener;
	}

	public void setHeightReduction(int iSize)
	{
		m_iHeightReduction = iSize;
	}
	
	public interface OnUnlockControlResultListener
	{
		/**
		 * Points are in selection order; each holds the row in x and the column in y, not pixel
		 * coordinates.
		 */
		public abstract void onComplete(Point[] points);
	}
	
	public class Point
	{
		public int x = 0;
		public int y = 0;
		
		public Point()
		{
		}
		
		public Point(int x, int y)
		{
			this.x = x;
			this.y = y;
		}
	}
}
