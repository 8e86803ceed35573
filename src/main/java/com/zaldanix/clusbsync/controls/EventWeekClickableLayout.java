/*
 * Highlights the grid cell under a finger on a LinearLayout divided into fixed-size cells. A
 * touch-down snaps its coordinates down to the cell's corner, stores them and invalidates. onDraw
 * then paints one cell-sized rectangle there until an up or cancel clears the flag. The offset
 * getters turn the stored touch point or the scroll position into whole-cell indices by dividing
 * by the cell size.
 */
package com.zaldanix.clusbsync.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.helpers.Log;

public class EventWeekClickableLayout extends LinearLayout {
	public static final String TAG = "EventWeekClickableLayout";
	
	protected boolean m_bActionDown = false;
	protected int m_iDownX = 0;
	protected int m_iDownY = 0;
	/**
	 * Cell width and height in pixels, default 20 by 20; they set both the snapping step and the
	 * highlight size and must not be zero, since the snapping and offset methods divide by them.
	 */
	protected int m_iWidth = 20;
	protected int m_iHeight = 20;
	protected Paint m_cPaint = null;
	protected Rect m_rect = new Rect();
	protected GestureDetector m_gestureDetector = null;
	protected GestureDetector.SimpleOnGestureListener m_gestureListener = null;
	
	public interface OnClickListener {
		public void onClick(int iX, int iY);
	}
	
	public interface OnCreateContextMenuListener {
		public void onCreateContextMenu(int iX, int iY);
	}

	public EventWeekClickableLayout(Context context) {
		super(context);
		initialize();
	}

	public EventWeekClickableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	protected void initialize() {
		// A LinearLayout skips onDraw by default; without clearing this flag the highlight would
		// never be painted.
		setWillNotDraw(false);
		
		m_cPaint = new Paint();
		m_cPaint.setColor(getContext().getResources().getColor(R.color.dejablue_selected));
		
		// Does the same as the ACTION_DOWN branch: marks the press, snaps its point to a cell and
		// redraws.
		m_gestureListener = new GestureDetector.SimpleOnGestureListener() {
			@Override
			public void onShowPress(MotionEvent e) {
				super.onShowPress(e);
				
				Log.d(TAG,"onShowPress()");
				
				m_bActionDown = true;
				m_iDownX = getNearestX((int) e.getX());
				m_iDownY = getNearestY((int) e.getY());
				invalidate();
			}
        };
        m_gestureDetector = new GestureDetector(getContext(), m_gestureListener);
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);       
        
        // Example: a press at (47, 63) with 20 by 20 cells is snapped to (40, 60), so the
        // rectangle covers (40, 60) to (60, 80).
        if (m_bActionDown) {
        	m_rect.left = m_iDownX;
        	m_rect.top = m_iDownY;
        	m_rect.right = m_iDownX + m_iWidth;
        	m_rect.bottom = m_iDownY + m_iHeight;
        	canvas.drawRect(m_rect, m_cPaint);
        }
    }
	
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The default handling runs first and its result is returned unchanged; the highlight
		// state below never affects whether the event is consumed.
		boolean bHandled = super.onTouchEvent(event);
		Log.d(TAG,"onTouchEvent() " + event.toString());
		// Masking drops the pointer-index bits; other actions such as moves or extra pointers
		// leave the highlight as it is.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			m_bActionDown = true;
			m_iDownX = getNearestX((int) event.getX());
			m_iDownY = getNearestY((int) event.getY());
			invalidate();
			break;
		}
		
		case MotionEvent.ACTION_UP: {
			m_bActionDown = false;
			invalidate();
			break;
		}
		
		// Cancel clears the highlight like an up does, so it does not stay drawn when a parent
		// takes over the gesture.
		case MotionEvent.ACTION_CANCEL: {
			m_bActionDown = false;
			invalidate();
			break;
		}
		}
		return bHandled;
	}
	
	/**
	 * Nothing is redrawn here; the new size is used from the next touch and draw.
	 */
	public void setRectSize(int iWidth, int iHeight) {
		m_iWidth = iWidth;
		m_iHeight = iHeight;
	}
	
	protected int getNearestX(int iRawX) {
		// Integer division truncates, so a raw 47 with width 20 becomes 40, and any value from 0
		// to 19 becomes 0.
		int iReturn = (iRawX / m_iWidth) * m_iWidth;
		return iReturn;
	}
	
	protected int getNearestY(int iRawY) {
		int iReturn = (iRawY / m_iHeight) * m_iHeight;
		return iReturn;
	}
	
	/**
	 * Turns a pixel position into a cell index, e.g. 40 with width 20 gives 2.
	 */
	protected int getOffsetX(int iReturn) {
		iReturn /= m_iWidth;
		return iReturn;
	}
	
	protected int getOffsetY(int iReturn) {
		iReturn /= m_iHeight;
		return iReturn;
	}
	
	/**
	 * The horizontal scroll position counted in whole cells.
	 */
	public int getOffsetX() {
		return getOffsetX(getScrollX());
	}
	
	public int getOffsetY() {
		return getOffsetY(getScrollY());
	}
	
	/**
	 * Cell column of the last touch-down; it stays readable after the finger lifts because only
	 * the flag is reset.
	 */
	public int getClickOffsetX() {
		return getOffsetX(m_iDownX);
	}
	
	public int getClickOffsetY() {
		return getOffsetY(m_iDownY);
	}
	
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Only logs the outcome of the default dispatch; the result passes through unchanged.
		boolean bHandled = super.dispatchTouchEvent(event);
		Log.d(TAG,"dispatchTouchEvent() returning " + bHandled + " " + event.toString());
		
		return bHandled;
	}
}
