package com.zaldanix.clusbsync.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;

import java.util.ArrayList;

/**
 * 3x3 grid of circles the user swipes across; the order of touched cells is reported when the
 * finger lifts.
 */
public class UnlockControl extends View {
    public static final String TAG = "UnlockControl";
    
    protected int        m_iWidthPerColumn                   = 0;                    // The number of pixels per column
    protected int        m_iHeightPerRow                     = 0;                    // The number of pixels per row
    protected int        m_iInnerRadius                      = 0;                    // The circle for each position
    protected int        m_iOuterRadius                      = 0;                    // The circle for each position
    protected int        m_iPadding                          = 0;                    // The padding between the circles
    protected int        m_iLeftMargin                       = 0;                    // Used if width is bigger than the height to position the locations to be located in the center width wise of the control
    protected int        COLUMNS                             = 3;                    // Number of columns
    protected int        ROWS                                = 3;                    // Number of rows
    /**
     * Indexed [row][column].
     */
    protected boolean    m_bSelected[][]                     = null;                 // Used to track the state of each row/column
    /**
     * Each entry holds (row, column) in its x and y fields, not pixel coordinates.
     */
    protected ArrayList<Point>             m_arraySelectionOrder               = new ArrayList<Point>(); // The order of selection
    protected int        m_iLastX                            = 0;                    // The last X coordinate touched
    protected int        m_iLastY                            = 0;                    // The last Y coordinate touched
    protected boolean    m_bActionDown                       = false;                // TRue if the finger is down and being moved
    protected OnUnlockControlResultListener m_cOnUnlockControlResultListener     = null;                 // The event to call when the user completes the unlock display
    protected int        m_iHeightReduction                  = 0;                    // If the height is larger than the width this allows us to try to avoid that and is the pixels to reduce the height

    protected Paint      m_paintOuter                        = new Paint();          // The outer circle
    protected Paint      m_paintInnerUnselected              = new Paint();          // The inner circle
    protected Paint      m_paintInnerSelected                = new Paint();          // The inner circle when selected
    protected Paint      m_paintSelectionOrder               = new Paint();          // The line between two selections
	protected int        m_iThemeID                          = 0;                    // The currently used theme
    
    /**
     * The event to fire when the user has completed the unlock display
     */
    public static interface OnUnlockControlResultListener {
    	/**
    	 * Called when the user has completed the unlock display
    	 * @param array An array of the selections in the order they were completed. The x and y are the location of the item selected
    	 */
    	public void onComplete(Point[] array);
    }

    public static class Point {
    	public Point() {
    		x = 0;
    		y = 0;
    	}
    	
    	public Point(int x, int y) {
    		this.x = x;
    		this.y = y;
    	}
    	
    	public int x = 0;
    	public int y = 0;
    }

    /**
     * Constructor
     * @param context Context to use
     * @param attrs Attributes to use
     * @param defStyle Style to apply
     */
    public UnlockControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }
    
    /**
     * Constructor
     * @param context Context to use
     * @param attrs Attributes to use
     */
    public UnlockControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Constructor
     * @param context
     */
    public UnlockControl(Context context) {
        super(context);
        initialize();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        // Use the smaller size for each side where the parent allows it
        if(widthMode == MeasureSpec.AT_MOST) {
        	if(heightSize < widthSize) {
        		widthSize = heightSize;
        	}
        }

        if(heightMode == MeasureSpec.AT_MOST) {
        	if(widthSize < heightSize) {
        		heightSize = widthSize;
        	}
        }
        
        // Ensure they are getting what they want
        super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
        
        // Initialize the controls
        initializeControls();
    }

    /**
     * Initialize the view. This is called for all constructors.
     */
    protected void initialize() {
    	m_iThemeID = App.getBaseTheme(getContext());
    	App.Colors.initializeColors(getContext());

    	if(App.useInterfaceV4OrHigher(getContext())) {
    		m_paintOuter.setColor(App.Colors.ColorDejaBlue);
    		m_paintInnerUnselected.setColor(App.Colors.ColorDejaBlue);
    		m_paintInnerSelected.setColor(getResources().getColor(R.color.unlock_line_color));
    		m_paintSelectionOrder.setColor(getResources().getColor(R.color.unlock_line_color));
    		m_paintOuter.setStyle(Paint.Style.STROKE);
    	}
    	else {
        	m_paintOuter.setColor(Color.LTGRAY);
        	m_paintInnerUnselected.setColor(Color.LTGRAY);
        	m_paintInnerSelected.setColor(Color.GREEN);
        	m_paintSelectionOrder.setColor(Color.GREEN);
        	m_paintOuter.setStyle(Paint.Style.STROKE);
    	}
    	
    	setWillNotDraw(false);
    	
    	reset();
    }
    
    /**
     * Initialize in the width and height of each position that will be drawn.
     * This is necessary because the view initializes before the view is measured
     * so the width and height are not known until later
     */
    protected void initializeControls() {
    	int iWidth = getMeasuredWidth();
    	int iHeight = getMeasuredHeight();
    	
    	// Make sure we have been measured
    	if((iWidth > 0) && (iHeight > 0)) {
    		m_iWidthPerColumn = iWidth / COLUMNS;
    		m_iHeightPerRow = iHeight / ROWS;
    		
    		// This should be square, so get the minimum of the two
    		if(m_iWidthPerColumn <= m_iHeightPerRow) {
    			m_iHeightPerRow = m_iWidthPerColumn;
    			m_iLeftMargin = 0;
    		}
    		else {
    			m_iWidthPerColumn = m_iHeightPerRow;
    			m_iLeftMargin = (iWidth - (m_iWidthPerColumn * ROWS)) / 2;
    		}
    		
    		
    		// OK, for simplicities sake, the outer and inner radius to 70% and 33% respectively
    		if(m_iWidthPerColumn < m_iHeightPerRow) {
        		m_iOuterRadius = (int) (m_iWidthPerColumn * 0.7);
        		m_iOuterRadius = m_iOuterRadius / 2;
        		m_iPadding = (m_iWidthPerColumn - m_iOuterRadius) / 2;
    		}
    		else {
        		m_iOuterRadius = (int) (m_iHeightPerRow * 0.7);
        		m_iOuterRadius = m_iOuterRadius / 2;
        		m_iPadding = (m_iHeightPerRow - m_iOuterRadius) / 2;
    		}
    		m_iInnerRadius = m_iOuterRadius / 3;

    	}
    }
    
    /**
     * Reset the data for another entry
     */
    public void reset() {
    	m_arraySelectionOrder.clear();
    	// A fresh array replaces any previous state. The listener is not given this reset, so the
    	// caller must call reset() before another entry.
    	m_bSelected = new boolean[ROWS][COLUMNS];
    	for(int x=0; x<COLUMNS; x++) {
	    	for(int y=0; y<ROWS; y++) {
	    		m_bSelected[y][x] = false;
	    	}
    	}    	
    }

    /**
     * Handle touch events
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	boolean bHandled = super.onTouchEvent(event);
        int action = event.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;
    	
    	switch(actionCode) {
	    	case MotionEvent.ACTION_DOWN:
	    		checkFingerOver(event.getX(), event.getY());
	    		m_iLastX = (int) event.getX();
	    		m_iLastY = (int) event.getY();
	    		m_bActionDown = true;
	    		
	    		bHandled = true;
	        	break;
            case MotionEvent.ACTION_MOVE:
	    		checkFingerOver(event.getX(), event.getY());
	    		m_iLastX = (int) event.getX();
	    		m_iLastY = (int) event.getY();

	            invalidate();
	            bHandled = true;
	        	break;
            case MotionEvent.ACTION_UP:
	    		checkFingerOver(event.getX(), event.getY());
	    		m_iLastX = (int) event.getX();
	    		m_iLastY = (int) event.getY();
	    		m_bActionDown = false;

	            invalidate();
	            bHandled = true;
	            
	            // Check if anything was entered
	            if(m_arraySelectionOrder.size() > 0) {
	            	if(m_cOnUnlockControlResultListener != null) {
	            		// Only fires when at least one cell was touched. toArray fills a new
	            		// array, so a later reset() clearing the list does not empty what the
	            		// listener got.
	            		m_cOnUnlockControlResultListener.onComplete(m_arraySelectionOrder.toArray(new Point[m_arraySelectionOrder.size()]));
	            	}
	            }
            	break;
    	}
    	
    	return(bHandled);
    }
    
    /**
     * Check where the finger is over and if its numbered then do the needful
     * @param x The x position of the touch
     * @param y The y position of the touch
     */
    protected void checkFingerOver(float x, float y) {
    	for(int iColumn=0; iColumn<COLUMNS; iColumn++) {
	    	for(int iRow=0; iRow<ROWS; iRow++) {
	    		// Called with (row, column) in the same order onDraw uses, so hit testing and
	    		// drawing place each cell at the same spot.
	    		Point cPoint = getCoordinatesFromIndex(iRow, iColumn);
	    		
	    		float fPointX = cPoint.x;
	    		float fPointY = cPoint.y;
	    				
	    		// Check if we are over that one
	    		float fDistance = (float) Math.sqrt(Math.pow(fPointX - x, 2) + Math.pow(fPointY - y, 2));
	    		// A hit is strictly inside the outer circle.
	    		if(fDistance < m_iOuterRadius) {
	    			// A cell is recorded at most once per entry, so the reported order has no
	    			// duplicates.
	    			if(m_bSelected[iRow][iColumn] == false) {
	    				m_bSelected[iRow][iColumn] = true;
	    				m_arraySelectionOrder.add(new Point(iRow, iColumn));
	    				invalidate();
	    			}
	    		}
	    	}
    	}
    }
    
    /**
     * Convert a row/column index into an X/Y coordinate
     * @param iIndexX The column index
     * @param iIndexY The row index
     * @return The X/Y center coordinate of the row column entry 
     */
    protected Point getCoordinatesFromIndex(int iIndexX, int iIndexY) {
    	// Returns the cell center in pixels, e.g. index 1 with 100px cells and a 75px margin gives
    	// 1 * 100 + 50 + 75 = 225.
    	Point cPoint = new Point();
    	
    	cPoint.x = iIndexX * m_iWidthPerColumn + (m_iWidthPerColumn / 2);
    	cPoint.y = iIndexY * m_iHeightPerRow + (m_iHeightPerRow / 2);
    	
    	// Adjust for any margin
    	cPoint.x = cPoint.x + m_iLeftMargin;
    	
    	return(cPoint);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	
    	// Guards drawing before any reset has allocated the selection array.
    	if(m_bSelected == null) {
    		reset();
    	}
    	
    	// Draw the base
    	for(int iColumn=0; iColumn<COLUMNS; iColumn++) {
	    	for(int iRow=0; iRow<ROWS; iRow++) {
	    		Point cPoint = getCoordinatesFromIndex(iRow, iColumn);
	    		float fPointX = cPoint.x;
	    		float fPointY = cPoint.y;
	    		
		    	// Draw the background
		    	canvas.drawCircle(fPointX, fPointY, m_iOuterRadius, m_paintOuter);
		    	
		    	if(m_bSelected[iRow][iColumn] == true) {
			    	// Draw the selectected circle
			    	canvas.drawCircle(fPointX, fPointY, m_iInnerRadius, m_paintInnerSelected);
		    	}
		    	else {
			    	// Draw the unselected circle
			    	canvas.drawCircle(fPointX, fPointY, m_iInnerRadius, m_paintInnerUnselected);
		    	}
	    	}
    	}
    	
    	// Draw the order tracking
    	int iSize = m_arraySelectionOrder.size();
    	Point cStartPoint = null;
    	for(int iIndex=0; iIndex<iSize; iIndex++) {
    		Point cEndPoint = m_arraySelectionOrder.get(iIndex);
    		// List entries hold grid indexes and are converted to centers here; each line joins
    		// two consecutive selections.
    		cEndPoint = getCoordinatesFromIndex(cEndPoint.x, cEndPoint.y);
    		
    		if(cStartPoint != null) {
    			// Draw a line between the two points
    			canvas.drawLine(cStartPoint.x, cStartPoint.y, cEndPoint.x, cEndPoint.y, m_paintSelectionOrder);
    		}
    		
    		cStartPoint = cEndPoint;
    		cEndPoint = null;
    	}
    	
    	// If the action is down, also draw a line to the current X and Y
    	if(m_bActionDown == true) {
    		if(m_arraySelectionOrder.size() > 0) {
        		cStartPoint = m_arraySelectionOrder.get(m_arraySelectionOrder.size() - 1);		// Last Point is the last one selected
        		cStartPoint = getCoordinatesFromIndex(cStartPoint.x, cStartPoint.y);

        		// Only draw the line if the start point is not the same as the last X and Y.
        		float fDistance = (float) Math.sqrt(Math.pow(cStartPoint.x - m_iLastX, 2) + Math.pow(cStartPoint.y - m_iLastY, 2));
        		// The line to the finger is skipped while the finger is still inside the last
        		// selected circle, so no stub is drawn under it.
        		if(fDistance > m_iOuterRadius) {
            		canvas.drawLine(cStartPoint.x, cStartPoint.y, m_iLastX, m_iLastY, m_paintSelectionOrder);
        		}
    		}
    	}
    }

    /**
     * Assign an event to run once the user has completed entry
     */
    public void setOnUnlockControlResultListener(OnUnlockControlResultListener listener) {
    	m_cOnUnlockControlResultListener = listener;
    }
    
    /**
     * If the height is larger than the width this allows us to try to avoid that and is the pixels to reduce the height by
     * @param height Number of pixels to reduce the height by
     */
    public void setHeightReduction(int height) {
    	// Stored only; the measuring and layout code above does not read this value.
    	m_iHeightReduction = height;
    }
}
