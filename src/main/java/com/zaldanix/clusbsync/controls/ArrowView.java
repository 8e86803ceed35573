package com.zaldanix.clusbsync.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/** A drawable object for rendering an arrow object
 */
public class ArrowView extends View 
{    public static final String TAG = "ArrowView";
    //====================================================
    // Constants
    //====================================================
    public static final int DIRECTION_LEFT  = 0;        ///<  The arrow shape is intended to be pointing left
    /**
     * Any other direction value adds nothing to the path.
     */
    public static final int DIRECTION_RIGHT = 1;        ///<  The arrow shape is intended to be pointing right
    
    //====================================================
    // Member Variables
    //====================================================
    protected int    m_iWidth  = 0;
    protected int    m_iHeight = 0;

    public  int      m_iDirection = DIRECTION_LEFT;    ///<  The direction for the arrow to be pointing
    protected Paint  m_paint   = new Paint();          ///<  The paint structure to use for drawing the arrow
    protected Path   m_path    = new Path();           ///<  The path used to form the shape of the arrow
    
    //====================================================
    public ArrowView(Context context) 
    {   super(context);

        // Perform any initialization
        initialize();
    }

    //==================================================== 
    public ArrowView(Context context, AttributeSet attrs) 
    {   super(context, attrs);

        // Perform any initialization
        initialize();
    }

    //====================================================    
    /**  Initialize userdefined settings.
     */
    protected void initialize()
    {   m_paint.setColor(Color.rgb(0, 180, 0));
        m_paint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    //====================================================
    // Standard Layout Methods
    //====================================================
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {   setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    //====================================================
    protected int measureWidth(int measureSpec)
    {   // Take the spec size only until a width is known
        // The first non-zero size is kept, so later measure passes never resize the arrow.
        if (m_iWidth <= 0)
            m_iWidth = MeasureSpec.getSize(measureSpec);

        return m_iWidth;
    }

    //====================================================
    protected int measureHeight(int measureSpec) 
    {   // Take the spec size only until a height is known
        // Same rule as the width: once set, later specs are ignored.
        if (m_iHeight <= 0)
            m_iHeight = MeasureSpec.getSize(measureSpec);

        return m_iHeight;
    }
    
    //====================================================
    // Drawing methods
    //====================================================
    @Override
    protected void onDraw(Canvas canvas)
    {   super.onDraw(canvas);
     
        m_path.reset();
        if (m_iDirection == DIRECTION_RIGHT)
        {   m_path.moveTo(0,      0);
            // The right-pointing triangle has its flat edge on the left and its tip at mid-height
            // on the right.
            m_path.lineTo(m_iWidth, m_iHeight / 2);
            m_path.lineTo(0,      m_iHeight);
            m_path.lineTo(0,      0);
        }
        else if (m_iDirection == DIRECTION_LEFT)
        {   m_path.moveTo(m_iWidth, 0);
            // The mirror image: flat edge on the right and tip at mid-height on the left.
            m_path.lineTo(0,        m_iHeight / 2);
            m_path.lineTo(m_iWidth, m_iHeight);
            m_path.lineTo(m_iWidth, 0);
        }
        canvas.drawPath(m_path, m_paint);
    }

}
