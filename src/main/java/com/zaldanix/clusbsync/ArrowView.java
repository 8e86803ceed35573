/*
 * Draws a solid green triangle that fills the view and points left or right, as set by the public
 * direction field. Measurement keeps the first positive width and height the parent offers, and
 * onDraw uses those stored sizes as the triangle's corners, so later layout passes do not resize
 * the arrow.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class ArrowView extends View 
{
	public static final String TAG = "ArrowView";
	
	protected int m_iWidth = 0;
	protected int m_iHeight = 0;

	public static final int DIRECTION_LEFT = 0;
	public static final int DIRECTION_RIGHT = 1;

	public int m_iDirection = DIRECTION_LEFT;
	
	protected Paint m_paint = new Paint();
	protected Path m_path = new Path();
	
	public ArrowView(Context context) 
	{
		super(context);
	
		initialize();
	}

	public ArrowView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		initialize();
	}
	
	protected void initialize()
	{
		m_paint.setColor(Color.rgb(0, 180, 0));
		m_paint.setStyle(Paint.Style.FILL_AND_STROKE);  
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
        int iWidth = measureWidth(widthMeasureSpec);
        int iHeight = measureHeight(heightMeasureSpec);
        setMeasuredDimension(iWidth, iHeight);
	}
	
	protected int measureWidth(int measureSpec) 
	{
        // Once a positive width is stored, later measure specs are ignored; a zero size is stored
        // only until a later pass offers a positive one.
        if (m_iWidth <= 0)
        	m_iWidth = MeasureSpec.getSize(measureSpec);
        		
        return m_iWidth;    
    }
    
	protected int measureHeight(int measureSpec) 
	{
        if (m_iHeight <= 0)
        	m_iHeight = MeasureSpec.getSize(measureSpec);
        		
        return m_iHeight;    
    }	
	
	@Override
	protected void onDraw(Canvas canvas)
	{   
		super.onDraw(canvas);
		
		// The path object is reused on every draw, so it is reset first; a direction other than
		// the two constants leaves it empty and nothing is drawn.
		m_path.reset();
		if (m_iDirection == DIRECTION_RIGHT)
		{
			// The tip sits at the middle of the right edge; for a 20x30 view the points are (0,0),
			// (20,15), (0,30).
			m_path.moveTo(0, 0);
			m_path.lineTo(m_iWidth, m_iHeight/2);
			m_path.lineTo(0, m_iHeight);
			m_path.lineTo(0, 0);
		}
		else if (m_iDirection == DIRECTION_LEFT)
		{
			m_path.moveTo(m_iWidth, 0);
			m_path.lineTo(0, m_iHeight/2);
			m_path.lineTo(m_iWidth, m_iHeight);
			m_path.lineTo(m_iWidth, 0);
		}
		canvas.drawPath(m_path, m_paint);
	}
}
