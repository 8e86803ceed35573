package com.zaldanix.clusbsync.controls;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.EventWeekLinearLayout20Helper;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.helpers.Log;

/**
 * Wraps the week pager and the vertical list and routes each drag to one of them. Once a drag
 * passes the touch slop, movement is locked to a single axis.
 */
public class EventWeekLinearLayout extends LinearLayout 
	{
	public static final String TAG = "EventWeekLinearLayout";
	
	public int WIDTH = 0;
	public int HEIGHT = 0;
	
	protected GestureDetector m_gestureDetector = null;
	protected EventWeekLinearLayoutGestureListener m_gestureListener = null;
	
	//
	// How far we have to scroll in X or Y before we give full control
	//
	protected int THRESHOLD_X = 100;
	/**
	 * These defaults are replaced in initialize() by the platform touch slop.
	 */
	protected int THRESHOLD_Y = 100;

	protected EventWeekViewPager m_cViewX = null;
	protected View m_cViewY = null;
	
	protected boolean m_bActionDown = false;
	protected float m_fLastX = 0f;
	protected float m_fLastY = 0f;
	
	//
	// Helper functions for newer API devices
	//
	protected EventWeekLinearLayout20Helper m_c20Helper = null;
	
	public EventWeekLinearLayout(Context context, AttributeSet attrs) 
		{
		super(context, attrs);

		initialize();
		}

	public EventWeekLinearLayout(Context context) 
		{
		super(context);

		initialize();
		}

	@Override 
	protected void onSizeChanged(int w, int h, int oldw, int oldh) 
		{
		WIDTH = w;
		HEIGHT = h;
		}
	
	protected void initialize()
		{
		//
		// Calculate the minimum threshold to start scrolling in the Y direction.
		// It is very hard to scroll vertically if we scroll horizontally a few pixels.
		// This threshold will hopefully give the user a comfortable amount of horizontal movement
		// before we give full control to the vertical scrolling view
		//
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);

		// The same slop is used for both axes.
		THRESHOLD_Y = THRESHOLD_X = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		
		Log.d(TAG, "THRESHOLD_X = " + THRESHOLD_X + ", THRESHOLD_Y = " + THRESHOLD_Y);
		
		//
		// This is the listener that get events from the event weeks views.
		// See if we are going horizontally or vertically and redirect all future dragging events 
		// to a dedicated view if necessary.
		//
		m_gestureListener = new EventWeekLinearLayoutGestureListener() 
			{
			// Sends the final event to the view along the faster axis. The flag tells ACTION_UP
			// whether the pager still needs to snap.
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
				{
				if (Math.abs(velocityX) < Math.abs(velocityY))
					{
					m_cViewY.dispatchTouchEvent(e2);
					
					m_bFlingingY = true;
					}
				else
					{
					m_cViewX.dispatchTouchEvent(e2);
					
					m_bFlingingX = true;
					}
				return true;
				}

			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
				{
				// The first scroll callback only marks the drag as started; its distance is not
				// counted.
				if (m_bDragging == false) 
					{
					m_bDragging = true;
					return false;
					}

				if (m_bScrolling == false) 
					{
					m_fDistanceX += Math.abs(distanceX);
					m_fDistanceY += Math.abs(distanceY);

					//
					// Have we scrolled enough so that we can threshold into doing full control scrolling
					// in the horizontal or vertical direction?
					//
					if (m_fDistanceX > THRESHOLD_X) 
						{
						m_bScrolling = true;
						m_bAllowY = false;
						
						Log.d(TAG, "Scrolling Threshold reached for X");
						}
					else if (m_fDistanceY > THRESHOLD_Y) 
						{
						m_bScrolling = true;
						m_bAllowX = false;
						
						Log.d(TAG, "Scrolling Threshold reached for Y");
						}
					}

				// Returns false so the detector does not report the scroll as consumed.
				return false;
				}
			};

		m_gestureDetector = new GestureDetector(getContext(), m_gestureListener);
		
		// The helper exists only on FROYO and later; code that uses it checks for null or for the
		// same SDK level.
		if (App.GetSdkVersion() >= Build.VERSION_CODES.FROYO)
			{
			//
			// Initialize the helper for newer API devices
			//
			m_c20Helper = new EventWeekLinearLayout20Helper(getContext());
			m_c20Helper.initialize();
			}
		}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) 
		{
		MotionEvent tempMotionEvent = null;
		boolean bEventHandled = true;	// Is the event handled before we fall into this view's onTouch method
		boolean bGestureHandled = false;
		
		//
		// Lookup the references to the view inside the layout
		//
		if (m_cViewX == null)
			m_cViewX = (EventWeekViewPager) findViewById(R.id.viewpager);
		
		if (m_cViewY == null)
			m_cViewY = findViewById(R.id.ScrollViewList);

		if (m_gestureDetector != null)
			bGestureHandled = m_gestureDetector.onTouchEvent(ev);
		
		//
		// ScaleGestureDetector
		//
		if (m_c20Helper != null)
			{
			boolean bScalingPrevious = m_c20Helper.getScaleGestureListenerMain_Scaling();
			
			m_c20Helper.onTouchEventScaleGestureDetectorMain(ev);
			
			if (m_c20Helper.getScaleGestureListenerMain_Scaling() == true)
				{
				// On the first event of a pinch, both children get a cancel so they drop any
				// gesture they had started.
				if (bScalingPrevious == false)
					{
					//
					// Send a cancel to the views to cancel their events in case of pinch scaling on
					//
					tempMotionEvent = m_c20Helper.obtainNoHistory(ev);
					
					tempMotionEvent.setAction(MotionEvent.ACTION_CANCEL);
					m_cViewX.dispatchTouchEvent(tempMotionEvent);
					m_cViewY.dispatchTouchEvent(tempMotionEvent);
					}
				
				// While scaling, every event is consumed and none reach the children.
				return true;
				}
			}

		int iAction = ev.getAction() & MotionEvent.ACTION_MASK;
		
		switch (iAction) 
			{
			case MotionEvent.ACTION_DOWN:
	            // Each new touch clears the axis lock, the distances and the fling flags from the
	            // previous gesture.
	            m_gestureListener.m_bScrolling = false;
	            m_gestureListener.m_bAllowX = true;
	            m_gestureListener.m_bAllowY = true;
	            m_gestureListener.m_fDistanceX = 0f;
	            m_gestureListener.m_fDistanceY = 0f;
	            m_gestureListener.m_bDragging = false;
	            m_gestureListener.m_bFlingingX = false;
	            m_gestureListener.m_bFlingingY = false;
	            
	            m_fLastX = ev.getX();
	            m_fLastY = ev.getY();
	            Log.d(TAG, "ACTION_DOWN, Fling = " + m_gestureListener.m_bFlingingX);
	            bEventHandled = bGestureHandled;
				break;
	
			case MotionEvent.ACTION_MOVE:
				if (m_gestureListener.m_bScrolling) 
					{
					MotionEvent z = null;
					
					if (App.GetSdkVersion() >= Build.VERSION_CODES.FROYO)
						z = m_c20Helper.obtainNoHistory(ev);
					else
						z = MotionEvent.obtain(ev);
		
					// Each view only needs one coordinate -- x for ViewPager and y for ListView
					if (m_gestureListener.m_bAllowX) // ViewPager
						z.setLocation(ev.getX(), m_fLastY);
					
					if (m_gestureListener.m_bAllowY) // ListView
						z.setLocation(m_fLastX, ev.getY());
	
					// The adjusted copy goes to the children. bEventHandled stays true, so the
					// original event is not dispatched.
					super.dispatchTouchEvent(z);
	
					z.recycle();
					} 
				else 
					{
					// Tracks the latest position until the lock, so the pinned coordinate is the
					// one at the moment of locking.
					m_fLastX = ev.getX();
					m_fLastY = ev.getY();
					bEventHandled = bGestureHandled;
					}
				break;
	
			case MotionEvent.ACTION_UP:
				// Without a horizontal fling, the pager is asked to settle with
				// scrollToNearestMod().
				if (!m_gestureListener.m_bFlingingX)
					m_cViewX.scrollToNearestMod();
				
				Log.d(TAG, "ACTION_UP, Fling = " + m_gestureListener.m_bFlingingX);
				bEventHandled = bGestureHandled;
				break;
				
			default:
				bEventHandled = bGestureHandled;
				break;
			}
	
		// Let this view handle the event if it was not handled yet
		if (!bEventHandled) 
			return super.dispatchTouchEvent(ev);
		
		return bEventHandled;
		}
	
	protected EventWeekLinearLayout20Helper getHelper()
		{
		return m_c20Helper;
		}
	
	public interface OnClxScaleListener
		{
		public boolean onScaleBegin(float scale, float focusX, float focusY);
		public boolean onScale(float scale, float focusX, float focusY);
		public void onScaleEnd(float scale, float focusX, float focusY);
		}
	
	public void setOnClxScaleListener(OnClxScaleListener listener)
		{
		// Below FROYO there is no helper, so the listener is ignored.
		if (App.GetSdkVersion() >= Build.VERSION_CODES.FROYO)
			m_c20Helper.setOnClxScaleListener(listener);
		}
	
	public EventWeekLinearLayoutGestureListener getGestureListener()
		{
		return m_gestureListener;
		}
	
	public static class EventWeekLinearLayoutGestureListener extends SimpleOnGestureListener
		{
	    //
	    // Which directions are allowed to scroll
	    //
		public boolean m_bAllowX = true;
		public boolean m_bAllowY = true;
	    //
	    // m_bDragging tells if we're dragging (i.e. pressed down and moving).
	    // m_bScrolling tells if we're dragging past the threshold in a direction
	    //
		public boolean m_bDragging = false;
		public boolean m_bScrolling = false;
		public boolean m_bFlingingX = false;
		public boolean m_bFlingingY = false;
		public float m_fDistanceX = 0f;
		public float m_fDistanceY = 0f;
		}
	}
