/*
 * Turns raw touch events into pinch-scale callbacks for a week layout. initialize() must run
 * first; it builds the gesture listener and the ScaleGestureDetector. Each MotionEvent then passes
 * through onTouchEventScaleGestureDetectorMain, which stores the first two pointer positions
 * before the detector sees the event. The listener snapshots those positions when scaling begins
 * and forwards the scale factor and spans to the registered OnClxScaleListener, and its scaling
 * flag records whether that receiver accepted the gesture.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.zaldanix.clusbsync.controls.EventWeekLinearLayout;
import com.zaldanix.clusbsync.helpers.Log;

/**
 * Helper that runs a ScaleGestureDetector and forwards scale events to an EventWeekLinearLayout.OnClxScaleListener.
 */
public class EventWeekLinearLayout20Helper
{
	public static final String TAG = "EventWeekLinearLayout20Helper";
	protected Context             m_cContext;
	
	protected ScaleGestureDetector         m_scaleGestureDetectorMain = null;
	protected EventWeekScaleGestureListener m_scaleGestureListenerMain = null;

	protected EventWeekLinearLayout.OnClxScaleListener m_onClxScaleListener = null;
	
	/**
	 * Latest positions of pointers 0 and 1, refreshed only while two or more pointers are down.
	 */
	protected float           m_fLastX0 = 0;
	protected float           m_fLastY0 = 0;
	protected float           m_fLastX1 = 0;
	protected float           m_fLastY1 = 0;
	/**
	 * Copies of the latest positions, taken when a scale gesture begins.
	 */
	protected float           m_fStartX0 = 0;
	protected float           m_fStartY0 = 0;
	protected float           m_fStartX1 = 0;
	protected float           m_fStartY1 = 0;
	
	public EventWeekLinearLayout20Helper(Context c)
	{
		m_cContext = c;
	}
	
	protected Context getContext()
	{
		return(m_cContext);
	}
	
	public void initialize()
	{
		m_scaleGestureListenerMain = new EventWeekScaleGestureListener()
		{
			@Override
	        public boolean onScale(ScaleGestureDetector detector)
			{
				if(m_onClxScaleListener != null)
					return(m_onClxScaleListener.onScale(detector.getScaleFactor(), Math.abs(m_fStartX0 - m_fLastX1), Math.abs(m_fStartY0 - m_fLastY1)));
				return(false);
			}
			
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector)
			{
				Log.d(TAG, "onScaleBegin()");
				m_fStartX0 = m_fLastX0;
				m_fStartY0 = m_fLastY0;
				m_fStartX1 = m_fLastX1;
				m_fStartY1 = m_fLastY1;
				// Reset first so the flag stays false when no receiver is set; the returned value
				// tells the detector whether to keep recognizing this gesture.
				m_bScaling = false;
				if(m_onClxScaleListener != null)
					m_bScaling = m_onClxScaleListener.onScaleBegin(detector.getScaleFactor(), Math.abs(m_fStartX0 - m_fLastX1), Math.abs(m_fStartY0 - m_fLastY1));
				return(m_bScaling);
			}
			
			@Override
			public void onScaleEnd(ScaleGestureDetector detector)
			{
				Log.d(TAG, "onScaleEnd()");
				m_bScaling = false;
				if(m_onClxScaleListener != null)
					m_onClxScaleListener.onScaleEnd(detector.getScaleFactor(), Math.abs(m_fStartX0 - m_fLastX1), Math.abs(m_fStartY0 - m_fLastY1));
			}
		};
		
		m_scaleGestureDetectorMain = new ScaleGestureDetector(getContext(), m_scaleGestureListenerMain);
	}
	
	public boolean getScaleGestureListenerMain_Scaling()
	{
		return(m_scaleGestureListenerMain.m_bScaling);
	}
	
	public boolean onTouchEventScaleGestureDetectorMain(MotionEvent ev)
	{
		// Positions are stored before the detector runs so its callbacks read this event's
		// coordinates.
		if(ev.getPointerCount() >= 2)
		{
			m_fLastX0 = ev.getX(0);
			m_fLastY0 = ev.getY(0);
			m_fLastX1 = ev.getX(1);
			m_fLastY1 = ev.getY(1);
		}
		return(m_scaleGestureDetectorMain.onTouchEvent(ev));
	}
	
	/**
	 * Sets the ClxScale listener callbacks
	 * @param l Listener that receives the scale events, or null for none
	 */
	public void setOnClxScaleListener(EventWeekLinearLayout.OnClxScaleListener l)
	{
		m_onClxScaleListener = l;
	}
	
	public MotionEvent obtainNoHistory(MotionEvent event)
	{
		return(MotionEvent.obtainNoHistory(event));
	}
	
    /**
     * Scale gesture listener that also tracks whether a scale gesture is in progress.
     */
    protected static class EventWeekScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
    	public boolean m_bScaling = false;
    }
}
