package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.zaldanix.clusbsync.helpers.Log;

/**
 * This subclasses LinearLayout in order to detect touch down/up actions and draw
 * a "ghosted" rectangle at the touched position while the touch is down.
 */
public class EventWeekClickableLayout extends LinearLayout {
    public static final String TAG = "EventWeekClickableLayout";

    public interface OnClickListener     { void onClick(int iXaxis, int iYOffsetPixels); }
    public interface OnCreateContextMenuListener { void onCreateContextMenu(int iXaxis, int iYOffsetPixels); }

    protected boolean m_bActionDown = false;                       // Whether a touch is currently down
    protected int m_iDownX = 0;                                    // Last position of the action down touch event
    protected int m_iDownY = 0;                                    // Last position of the action down touch event
    /**
     * Defaults apply until setRectSize is called.
     */
    protected int m_iWidth  = 20;                                  // Width of the pixel rect we want to draw
    protected int m_iHeight = 20;                                  // Height of the pixel rect we want to draw

    protected Paint m_cPaint = null;                               // Paint used for drawing the rect
    /**
     * Reused on every draw to avoid allocating during onDraw.
     */
    protected Rect m_rect = new Rect();                            // Reusable rect
    protected GestureDetector m_gestureDetector = null;            // Gesture detector for press events
    protected GestureDetector.SimpleOnGestureListener m_gestureListener = null; // Handles show-press events
        
    //===============================================================================
    // CONSTRUCTORS, INITIALIZATION AND OVERRIDES                                  
    //===============================================================================
 
    public EventWeekClickableLayout(Context context)              { super(context);    initialize(); }
    public EventWeekClickableLayout(Context context, AttributeSet attrs) { super(context, attrs);    initialize(); }

    /**
     * Initialize method required by all constructors
     */
    protected void initialize() {
        // LinearLayout skips onDraw by default; without this the ghosted rect would never be
        // drawn.
        setWillNotDraw(false);
        m_cPaint = new Paint();
        m_cPaint.setColor(getContext().getResources().getColor(R.color.dejablue_selected));

        // Mark the pressed position when a show-press is detected
        m_gestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onShowPress(MotionEvent ev) {
                super.onShowPress(ev);
                Log.d(TAG, "onShowPress()");
                m_bActionDown = true;
                // Uses the same grid snapping as ACTION_DOWN so both paths mark the same cell.
                m_iDownX = getNearestX((int) ev.getX());
                m_iDownY = getNearestY((int) ev.getY());
                invalidate();
            }
        };

        m_gestureDetector = new GestureDetector(getContext(), m_gestureListener);
    }

    /**
     * Overriding onDraw so we can draw our rect on top of this layout
     * @param canvas The canvas we are drawing on
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
            
        if(m_bActionDown) {
            // Our mouse ACTION_DOWN event has occurred so draw our box
            m_rect.left = m_iDownX;
            m_rect.top  = m_iDownY;
            m_rect.right = m_iDownX + m_iWidth;
            m_rect.bottom = m_iDownY + m_iHeight;
            // This is drawn after the layout's own content but before children, which are drawn
            // later and cover it.
            canvas.drawRect(m_rect, m_cPaint);
        }
    }


    //===============================================================================
    // EVENT HANDLERS GO BELOW                                                      
    //===============================================================================


    /**
     * When onTouch occurs, set the last touch position and invalidate() this layout so it can draw a ghosted rect
     * @param event The touch Event we need to process.
     * @return The result of the superclass handling of the event.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The superclass result is returned unchanged; the rect state is updated whether or not
        // the event was consumed.
        boolean bEventConsumed = super.onTouchEvent(event);
        Log.d(TAG, "onTouchEvent() " + event.toString());

        final int action = event.getAction();
        // Masking drops the pointer index, so secondary-pointer down/up actions fall to default
        // and leave the rect alone.
        switch(action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                m_bActionDown = true;
                m_iDownX = getNearestX((int) event.getX());
                m_iDownY = getNearestY((int) event.getY());
                invalidate();
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // CANCEL also clears the flag, so the rect does not stay drawn when a parent takes
                // over the gesture. UP and CANCEL only reach this method if the DOWN was consumed
                // by this view or a child.
                m_bActionDown = false;
                invalidate();
                break;
            default:
                break;
        }

        return bEventConsumed;
    }
        
        
    //===============================================================================
    // CUSTOM METHODS BELOW                                                         
    //===============================================================================

    /**
     * Set the size of the rect we want to display
     * @param iWidth the width of the rect
     * @param iHeight The height of the rect
     */
    public void setRectSize(int iWidth, int iHeight) {
        // Both values become divisors in the snapping and offset methods, so they must be nonzero.
        // The stored down position is not re-snapped and no redraw is requested here.
        m_iWidth = iWidth;
        m_iHeight = iHeight;
    }

    /**
     * Returns the left edge of the rect cell containing the given horizontal position
     * @param iAxis The horizontal position in pixels
     * @return The position rounded down to a multiple of the rect width
     */
    protected int getNearestX(int iAxis) {
        // Integer division snaps the touch to the grid of rect-sized cells: with a width of 20, x
        // = 47 gives 47 / 20 = 2, times 20 = 40. A zero width throws ArithmeticException. Negative
        // input truncates toward zero, so -5 gives 0, not -20.
        return iAxis / m_iWidth * m_iWidth;
    }

    /**
     * Returns the top edge of the rect cell containing the given vertical position
     * @param iAxis The vertical position in pixels
     * @return The position rounded down to a multiple of the rect height
     */
    protected int getNearestY(int iAxis) {
        return iAxis / m_iHeight * m_iHeight;
    }

    /**
     * Returns the horizontal cell index of the given position
     * @param iAxis The horizontal position in pixels
     * @return The position divided by the rect width
     */
    protected int getOffsetX(int iAxis) {
        return iAxis / m_iWidth;
    }
        
    /**
     * Returns the vertical cell index of the given position
     * @param iAxis The vertical position in pixels
     * @return The position divided by the rect height
     */
    protected int getOffsetY(int iAxis) {
        return iAxis / m_iHeight;
    }

    /**
     * Returns the horizontal cell index of the current horizontal scroll position
     * @return the cell index at the current scroll x
     */    
    public int getOffsetX() {
        // Converts the scroll offset into whole cells, e.g. a scroll of 130 with a width of 20
        // gives cell 6.
        return getOffsetX(getScrollX());
    }
        
    /**
     * Returns the vertical cell index of the current vertical scroll position
     * @return the cell index at the current scroll y
     */
    public int getOffsetY() {
        return getOffsetY(getScrollY());
    }

    /**
     * Returns the horizontal cell index of where the last touch down occurred
     * @return the cell index of the touch x position
     */
    public int getClickOffsetX() {
        // m_iDownX is already snapped, so this divides exactly: 40 / 20 gives cell 2.
        return getOffsetX(m_iDownX);
    }
        
    /**
     * Returns the vertical cell index of where the last touch down occurred
     * @return the cell index of the touch y position
     */
    public int getClickOffsetY() {
        return getOffsetY(m_iDownY);
    }

    @Override 
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean bEventConsumed = super.dispatchTouchEvent(ev);
        Log.d(TAG, "dispatchTouchEvent() returning " + bEventConsumed + " " + ev.toString());
        return bEventConsumed;
    }
}
