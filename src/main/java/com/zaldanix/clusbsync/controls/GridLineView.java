package com.zaldanix.clusbsync.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Main purpose of this view is to display a grid behind other views on the screen.
 */
public class GridLineView extends View 
{
    /** 
     * Class tag for debugging.
     */
    public static final String TAG = "GridLineView";

    /**
     * Opaque black by default. Both spacings start at 0, so no lines are drawn until one of the
     * setters is called.
     */
    protected int m_iGridColor = 0xFF000000;
    protected int m_iHorizontalHeightPerLine = 0;
    protected int m_iVerticalWidthPerLine = 0;
    protected int m_iGridWidthPixels = 2;
    
    protected Paint m_paint = new Paint();
    
    public GridLineView(Context context) 
    {
        super(context);
        initialize();
    }

    public GridLineView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        initialize();
    }

    public GridLineView(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
        initialize();
    }
    
    /**
     * Initialize the view.
     */
    protected void initialize()
    {
        // Clears the will-not-draw flag so onDraw() is called and the grid is painted even though
        // this view has no background or children.
        setWillNotDraw(false);
        m_paint.setColor(m_iGridColor);
        m_paint.setStyle(Paint.Style.STROKE);
        m_paint.setStrokeWidth(m_iGridWidthPixels);
    }
    
    /**
     * If you would like the actual horizontal lines to be drawn set the height per line with this value, if you do not want horizontal lines set this value to 0.
     * @param iHeightPixels The size of in pixels for each grid line. The default value is zero.
     */
    public void setHorizontalGridHeightPerLine(int iHeightPixels)
    {
        // Value is in pixels. Zero or a negative value turns horizontal lines off, because
        // onDraw() only draws them when it is above 0.
        m_iHorizontalHeightPerLine = iHeightPixels;
    } // setHorizontalGridHeightPerLine()
    
    /**
     * If you would like the actual vertical lines to be drawn set the width per line with this value, if you do not want vertical lines set this value to 0.
     * @param iWidthPixels The size of in pixels for each grid line. The default value is zero.
     */
    public void setVerticalGridWidthPerLine(int iWidthPixels)
    {
        m_iVerticalWidthPerLine = iWidthPixels;
    } // setVerticalGridWidthPerLine()
    
    /**
     * Set the current grid width.
     * @param iWidthPixels The width in pixels.
     */
    public void setGridWidth(int iWidthPixels)
    {
        m_iGridWidthPixels = iWidthPixels;
        // Takes effect on the next draw, since nothing here asks for a redraw.
        m_paint.setStrokeWidth(m_iGridWidthPixels);
    } // setGridWidth()

    /**
     * Set the current grid color.
     * @param iColor The color of the grid lines.
     */
    public void setGridColor(int iColor)
    {
        m_iGridColor = iColor;
        m_paint.setColor(m_iGridColor);
    } // setGridColor()
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        
        int   iWidth  = getMeasuredWidth();
        int   iHeight = getMeasuredHeight();
        float fValue  = 0.0f;
        int   iCount  = 0;
        int   i       = 0;
        
        if (m_iHorizontalHeightPerLine>0)
        {
            // Integer division drops the remainder. For example, a height of 100 and a spacing of
            // 30 gives 3 lines at 30, 60 and 90. The top edge is drawn separately below because
            // the loop starts one step down.
            iCount = iHeight/m_iHorizontalHeightPerLine;
            for(i=0; i<iCount; i++)
            {
                fValue = (float)((i+1)*m_iHorizontalHeightPerLine);
                canvas.drawLine(0, fValue, iWidth, fValue, m_paint);
            } // for(
            
            // Top
            canvas.drawLine(0, 0, iWidth, 0, m_paint);
        } // if
        
        if (m_iVerticalWidthPerLine>0)
        {
            // Same rule as the rows. A width of 250 and a spacing of 50 gives lines at 50 to 250,
            // the last one on the right edge, plus the left edge line below.
            iCount = iWidth/m_iVerticalWidthPerLine;
            for(i=0; i<iCount; i++)
            {
                fValue = (float)((i+1)*m_iVerticalWidthPerLine);
                canvas.drawLine(fValue, 0, fValue, iHeight, m_paint);
            } // for(

            // Left
            canvas.drawLine(0, 0, 0, iHeight, m_paint);
        } // if
    } // onDraw()
} // class GridLineView
