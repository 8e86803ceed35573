/*
 * Turns horizontal flings into next or previous callbacks, using thresholds scaled to the screen.
 * The constructor derives three values from the display metrics: the minimum horizontal distance,
 * the minimum horizontal velocity and the maximum vertical drift. onFling tests each fling against
 * them and forwards one that passes, through the private helpers, to the GestureListener given at
 * construction.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.zaldanix.clusbsync.helpers.Log;

public class GenericGestureListener extends GestureDetector.SimpleOnGestureListener
{
	public static final String TAG = "GenericGestureListener";
	
    /**
     * The defaults of 100, 200 and 100 pixels stay in force only when App.getDisplayMetrics
     * returns null.
     */
    private int MIN_DISTANCE_X = 100;
    private int MIN_VELOCITY_X = 200;
    private int MAX_DISTANCE_Y = 100;

	private Context m_cContext = null;
	
	private GestureListener m_cListener = null;
	
    public interface GestureListener 
    {
        public void onNext();
        public void onPrevious();
    }

    public GenericGestureListener(Context context, GestureListener listener)
    {
    	m_cContext = context;
    	m_cListener = listener;
    	
	    DisplayMetrics dm = App.getDisplayMetrics(context);
	    if(dm != null)
	    {
	        MIN_DISTANCE_X = dm.widthPixels;
	        MIN_DISTANCE_X = MIN_DISTANCE_X / 3;
	        if(DejaLink.isXLargeScreen(context))
	        	MIN_DISTANCE_X = MIN_DISTANCE_X / 2;
	        
	        // The velocity floor can only be lowered, to half the distance threshold. Example: a
	        // width of 1080 gives 360, so 200 drops to 180. On an extra-large screen 360 halves to
	        // 180 and the velocity floor drops to 90.
	        if(MIN_VELOCITY_X > MIN_DISTANCE_X / 2)
	        	MIN_VELOCITY_X = MIN_DISTANCE_X / 2;
	        
	        MAX_DISTANCE_Y = dm.heightPixels / 10;
	        if(DejaLink.isXLargeScreen(context))
	        	MAX_DISTANCE_Y = MAX_DISTANCE_Y * 2;
	    }
	    
	    Log.d(TAG, "MIN_DISTANCE_X = " + MIN_DISTANCE_X + ", MIN_VELOCITY_X = " + MIN_VELOCITY_X + ", MAX_DISTANCE_Y = " + MAX_DISTANCE_Y);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        try 
        {
        	if(e1 == null || e2 == null)
        		return false;
        	
            float distanceX = e2.getX() - e1.getX();
            float distanceY = e2.getY() - e1.getY();
            
            Log.d(TAG, "Y Distance: " + distanceY);
            
            Log.d(TAG, "onFling(" + distanceX + ", " + velocityX + ")");
 
            // Rejects flings that are too short, too slow or drift too far vertically; a drift
            // exactly equal to MAX_DISTANCE_Y also fails.
            if(Math.abs(distanceX) < MIN_DISTANCE_X || Math.abs(velocityX) < MIN_VELOCITY_X || Math.abs(distanceY) >= MAX_DISTANCE_Y)
                return false;
 
            // A leftward fling, where the end X is smaller than the start X, means next; a
            // rightward one means previous.
            if(distanceX < 0) 
                onNext();
            else
                onPrevious();
        }
        catch(Exception ex) 
        {
            Log.e(TAG, "onFling()", ex);
        }
 
        // Returns false even after a handled fling, and also after a logged exception.
        return false;
    }

    private void onNext()
    {
        if(m_cListener != null)
        	m_cListener.onNext();
    }
    
    private void onPrevious()
    {
        if(m_cListener != null)
        	m_cListener.onPrevious();
    }
}
