/*
 * Parent layout that filters touches for a week screen with a horizontal pager and a vertical
 * scroll list. A gesture detector adds up scroll distance until it passes the touch slop, then
 * locks dragging to that one axis. dispatchTouchEvent resends moves with the other coordinate
 * pinned. Flings go straight to the pager or the list, whichever matches the dominant velocity. On
 * newer SDKs a helper detects pinch scaling, which cancels both children and consumes touches
 * while it lasts.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.zaldanix.clusbsync.helpers.Log;

public class EventWeekLinearLayout extends LinearLayout {
	public static final String TAG = "EventWeekLinearLayout";
	
	/**
	 * These flags are shared state. The listener sets them during detection, dispatchTouchEvent
	 * reads them, and every ACTION_DOWN resets them.
	 */
	public static class EventWeekLinearLayoutGestureListener extends GestureDetector.SimpleOnGestureListener {
	    public boolean  m_bAllowX        = true;
	    public boolean  m_bAllowY        = true;
	    public boolean  m_bDragging      = false;
	    public boolean  m_bScrolling     = false;
	    public boolean  m_bFlingingX     = false;
	    public boolean  m_bFlingingY     = false;
	    public float    m_fDistanceX     = 0.0f;
	    public float    m_fDistanceY     = 0.0f;
	};
	
	public static interface OnClxScaleListener {
		public boolean onScaleBegin(float fScaleFactor, float fFocusX, float fFocusY);
		public boolean onScale(float fScaleFactor, float fFocusX, float fFocusY);
		public void onScaleEnd(float fScaleFactor, float fFocusX, float fFocusY);
	}

	public int WIDTH = 0;
	public int HEIGHT = 0;

	protected GestureDetector  m_gestureDetector = null;

	protected EventWeekLinearLayoutGestureListener m_gestureListener = null;
	protected int             THRESHOLD_X = 100;
	protected int             THRESHOLD_Y = 100;
	
	protected EventWeekViewPager m_cViewX = null;
	protected View            m_cViewY  = null;
	protected boolean         m_bActionDown = false;
	
	protected float           m_fLastX = 0;
	protected float           m_fLastY = 0;
		
	protected EventWeekLinearLayout20Helper m_c20Helper = null;

	public EventWeekLinearLayout(Context context) {
		super(context);
		
		initialize();
	}
	
	public EventWeekLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initialize();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		WIDTH = w;
		HEIGHT = h;
	}

	protected void initialize() {
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

		// Both axis thresholds are set to the system touch slop in pixels, replacing the defaults
		// of 100.
		THRESHOLD_X = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		THRESHOLD_Y = THRESHOLD_X; 
		Log.d(TAG, "THRESHOLD_X = " + THRESHOLD_X + ", THRESHOLD_Y = " + THRESHOLD_Y);

		m_gestureListener = new EventWeekLinearLayoutGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
					float velocityY) {
				// The dominant velocity picks the target, and the final event goes to the list or
				// the pager. Returning true marks the event handled, so it skips normal dispatch.
				if(Math.abs(velocityX) < Math.abs(velocityY)) {
					m_cViewY.dispatchTouchEvent(e2);
					m_bFlingingY = true;
				} else {
					m_cViewX.dispatchTouchEvent(e2);
					m_bFlingingX = true;
				}
				
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				// The first scroll callback only marks dragging, and its distance is not counted.
				// Example: with a slop of 16, X moves of 10 and 8 total 18, which locks to X and
				// disables Y. X is checked first when both pass together.
				if(m_bDragging == false) {
					m_bDragging = true;
				} else if(m_bScrolling == false) {
					m_fDistanceX += Math.abs(distanceX);
					m_fDistanceY += Math.abs(distanceY);
					if(m_fDistanceX > THRESHOLD_X) {
						m_bScrolling = true;
						m_bAllowY = false;
						Log.d(TAG, "Scrolling Threshold reached for X");
					} else if(m_fDistanceY > THRESHOLD_Y) {
						m_bScrolling = true;
						m_bAllowX = false;
						Log.d(TAG, "Scrolling Threshold reached for Y");
					}
				}
				
				return false;
			}
		};
		
		m_gestureDetector = new GestureDetector(getContext(), m_gestureListener);
		
		if(App.GetSdkVersion() >= Build.VERSION_CODES.FROYO) {
			m_c20Helper = new EventWeekLinearLayout20Helper(getContext());
			m_c20Helper.initialize();
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean    bHandled = false;
		MotionEvent event;
		
		// Both children are found by id on the first touch, so the layout must contain views with
		// ids viewpager and ScrollViewList.
		if(m_cViewX == null)
			m_cViewX = (EventWeekViewPager)findViewById(R.id.viewpager);
		if(m_cViewY == null)
			m_cViewY = findViewById(R.id.ScrollViewList);
		
		if(m_gestureDetector != null) {
			if(m_gestureDetector.onTouchEvent(ev) == true) {
			 	bHandled = true;
			}
		}
		
		if(m_c20Helper != null) {
			boolean bWasScaling = m_c20Helper.getScaleGestureListenerMain_Scaling();
			m_c20Helper.onTouchEventScaleGestureDetectorMain(ev);
			if(m_c20Helper.getScaleGestureListenerMain_Scaling() == true) {
				// When scaling starts, the first event is resent to both children as
				// ACTION_CANCEL, ending their own gestures. Every event during scaling is then
				// consumed here.
				if(bWasScaling == false) {
					event = m_c20Helper.obtainNoHistory(ev);	
					event.setAction(MotionEvent.ACTION_CANCEL);
					m_cViewX.dispatchTouchEvent(event);
					m_cViewY.dispatchTouchEvent(event);
				}
				return true;
			}
		}
				
		final int action = ev.getAction();
		switch(action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: {
				m_gestureListener.m_bScrolling     = false;
				m_gestureListener.m_bAllowX        = true;
        		m_gestureListener.m_bAllowY        = true;
				m_gestureListener.m_fDistanceX     = 0.0f;
				m_gestureListener.m_fDistanceY     = 0.0f;
				m_gestureListener.m_bDragging      = false;
				m_gestureListener.m_bFlingingX     = false;
				m_gestureListener.m_bFlingingY     = false;
		    	
	            m_fLastX = ev.getX();
	            m_fLastY = ev.getY();
	            
				Log.d(TAG, "ACTION_DOWN, Fling = " + m_gestureListener.m_bFlingingX);
				break;
			} case MotionEvent.ACTION_UP: {
				// The pager snaps to the nearest page on release unless a horizontal fling already
				// moved it.
				if(m_gestureListener.m_bFlingingX == false) {
					m_cViewX.scrollToNearestMod();
				}

				Log.d(TAG, "ACTION_UP, Fling = " + m_gestureListener.m_bFlingingX);
				break;
			} case MotionEvent.ACTION_MOVE: {
				// After the lock, each move is sent as a copy with the disallowed axis pinned to
				// the last position recorded before the lock. Only the copy is dispatched.
				if(m_gestureListener.m_bScrolling == true) {
					if(App.GetSdkVersion() >= Build.VERSION_CODES.FROYO) {
						event = m_c20Helper.obtainNoHistory(ev);	
					} else {
						event = MotionEvent.obtain(ev);
					}

					// Lock the movement to the axis that passed the threshold
					if(m_gestureListener.m_bAllowX == true) {
						event.setLocation(ev.getX(), m_fLastY);
					}
					if(m_gestureListener.m_bAllowY == true) {
						event.setLocation(m_fLastX, ev.getY());
					}
					
					bHandled = true;
	                super.dispatchTouchEvent(event);
	                event.recycle();
				} else {
		            // The last position is updated only while no axis is locked, so it holds the
		            // point where locking began.
		            m_fLastX = ev.getX();
		            m_fLastY = ev.getY();
				}
				break;
			}
		}
		
        if(!bHandled) {
        	bHandled = super.dispatchTouchEvent(ev);
        }
		
		return bHandled;
	}
	
	protected EventWeekLinearLayout20Helper getHelper() {
		return m_c20Helper;
	}
	
	public void setOnClxScaleListener(OnClxScaleListener cOnClxScaleListener) {
		if(App.GetSdkVersion() >= Build.VERSION_CODES.FROYO) {
			m_c20Helper.setOnClxScaleListener(cOnClxScaleListener);
		}
	}
	
	public EventWeekLinearLayoutGestureListener getGestureListener() {
	    return m_gestureListener;
	}

}
