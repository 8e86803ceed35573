package com.zaldanix.clusbsync.controls;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

/** A drawable object that draws an object that has a busy status on the left edge
 */
public class BusyStatusDrawable extends CategoryDrawable
{
    /**
     * Scaled by density when used, so density 1.5 gives a 15 px strip.
     */
    public static final int WIDTH_DIPS = 10;  ///< The width of the drawable on the left side

    /**
     * Status 2 draws no strip at all in draw.
     */
    protected int m_iBusyStatus = 2;
    protected ShapeDrawable m_cDrawableBusyStatus = null;

    /** Constructor used to create a background drawable with default dimensions for border shapes
     * @param iBackgroundColorRGB The background color of the rectangle
     */
    public BusyStatusDrawable(int iBackgroundColorRGB)
    {    super(iBackgroundColorRGB);
    }

    /** Constructor for creating a border drawable
     * @param iBackgroundColorRGB The background color of the rectangle
     * @param iBorderColorRGB The color of the border we want to draw
     * @param iThickness The size of the border we want to draw.
     * @param iLeft The pixels to add to the left edge of the border.
     */
    public BusyStatusDrawable(int iBackgroundColorRGB, int iBorderColorRGB, int iThickness, int iLeft)
    {   super(iBackgroundColorRGB, iBorderColorRGB, iThickness, iLeft);
    }

    /** Constructor for creating a border drawable
     * @param iBackgroundColorRGB The background color of the rectangle
     * @param iBorderColorRGB The color of the border we want to draw
     * @param iThickness The size of the border we want to draw.
     * @param iLeft The pixels to add to the left edge of the border.
     * @param iCornerRadius The size of the corners to draw.
     */
    public BusyStatusDrawable(int iBackgroundColorRGB, int iBorderColorRGB, int iThickness, int iLeft, int iCornerRadius)
    {   super(iBackgroundColorRGB, iBorderColorRGB, iThickness, iLeft, iCornerRadius);
    }

    /**  Set the busy status for this drawable
     * @param iBusyStatus The busy status for this appointment drawable.
     */
    public void setBusyStatus(int iBusyStatus)
    {   m_iBusyStatus = iBusyStatus;
    }

    /**  Obtain the busy status for this drawable
     * @return The busy status for this appointment drawable.
     */
    public int getBusyStatus()
    {   return m_iBusyStatus;
    }

    /**  Update the inner drawables to the current bounds and busy status
     */
    @Override
    protected void updateDrawables()
    {   super.updateDrawables();
        
        // RoundRectShape radii come in x/y pairs: top-left, top-right, bottom-right, bottom-left.
        float[] outerR = getOuterR();

        // Need to change the right size of the first corners to make the border view not have rounded corners where they touch the custom color edge
        int iLeftEdgeWidth = (int)(WIDTH_DIPS * m_fDensity);  ///< The size of the custom color edge
         
        // Change the right edges to not be rounded so we get a nice line segment
        outerR[2] = 0; 
        // Indices 2 to 5 are the right-hand corners, flattened so the strip meets the body with a
        // straight edge.
        outerR[3] = 0;
        outerR[4] = 0;
        outerR[5] = 0;   
        
        // Create the drawables
        m_cDrawableBusyStatus   = new ShapeDrawable(new RoundRectShape(outerR, null, null));
        
        // Make the fill color the busy status color
        int     iColor = -1;

        // 1 is tentative, 0 and 2 are free, 3 is out of office; any other value paints -1, the
        // same int as opaque white.
        switch (m_iBusyStatus)
        {   case 1:  iColor = getTentativeColor();   break;  // Tentative
            case 0:
            case 2:  iColor = getFreeColor();        break;
            case 3:  iColor = getOutOfOfficeColor(); break;
            default: iColor = -1;                    break;
        }
        m_cDrawableBusyStatus.getPaint().setColor(iColor);                                  // Set the color for the busy status

        // A copy, so insetting it leaves this drawable's own bounds untouched.
        Rect bounds = new Rect(getBounds());
        bounds.left   = bounds.left   + m_iBorderSize;       // The border will touch the edges, so offset them the border size
        bounds.right  = bounds.right  - m_iBorderSize;
        bounds.top    = bounds.top    + m_iBorderSize;
        bounds.bottom = bounds.bottom - m_iBorderSize;
        
        // The strip is capped at the scaled width but never extends past the inner right edge.
        bounds.right = Math.min(bounds.right, bounds.left + iLeftEdgeWidth);
        m_cDrawableBusyStatus.setBounds(bounds);
    }
    
    /**  Render any needed inner drawables
     * @param canvas The drawable canvas to render to
     */
    @Override
    public void draw ( Canvas canvas )
    {   super.draw(canvas);
        
        // Render the busy status on the left hand side of the view
        if (m_iBusyStatus != 2)
        {   m_cDrawableBusyStatus.draw(canvas);
            
            // If the appointment is tentative then we want to render lines on top of the drawable
            if (m_iBusyStatus == 1)
            {   Paint paint = new Paint();
                Path  path  = new Path();
                float fPatternHeight = 0;
                
                // Set the pattern height to a hard-coded value based on the density.  We will have two rows:  One will be colored / other is not colored
                fPatternHeight = (int)(WIDTH_DIPS * m_fDensity);
                
                // Obtain the custom colors assigned
                int iTentativeColorAlt = getTentativeColorAlt();
                
                // Stripes stay between the top-left and bottom-left radii so they skip the rounded
                // corners. A radius of exactly 1 is moved back by one pixel.
                float[] outerR = getOuterR();
                Rect bounds = m_cDrawableBusyStatus.getBounds();
                
                paint.setColor(iTentativeColorAlt);
                paint.setStyle(Paint.Style.FILL);
                
                // If the left side of the path is flat then move it over one pixel so the lines are rendered on top of the flat edge color
                float fTop    = bounds.top    + (int)outerR[0];
                float fBottom = bounds.bottom - (int)outerR[6];
                if (outerR[0] == 1)
                    fTop = fTop - 1;
                if (outerR[6] == 1)
                    fBottom = fBottom - 1;

                // A negative span is forced to 1 so the row math below stays positive.
                float fPathHeight = (fBottom - fTop);
                if (fPathHeight < 0)
                    fPathHeight = 1;
                
                // The pattern row is at most half the span, so there are at least two rows.
                float fAmount = fPathHeight / 2.0f;
                if (fPatternHeight > fAmount)
                    fPatternHeight = fAmount;
                
                // Determine how many rows we have.  Make it odd to leave it in color
                int     iAmount = (int)((fPathHeight + (fPatternHeight / 2.0f)) / fPatternHeight);
                // The row count is rounded, then forced odd and at least 3, so the first and last
                // rows keep the strip color. Height 100 with 10 px rows gives 9 rows.
                if (iAmount % 2 == 0)
                    iAmount = iAmount - 1;                    
                
                if (iAmount < 3)
                    iAmount = 3;

                int i = 0;
                // Centres the rows, so height 100 with 9 rows of 10 leaves 5 px above.
                float fRemainder = (fPathHeight - (iAmount * fPatternHeight)) / 2.0f;
                // Only odd rows get the alternate color, so with 9 rows stripes fall on rows 1, 3,
                // 5 and 7.
                for (i = 1; i < iAmount; i += 2)
                {   canvas.drawRect(bounds.left, fTop + fRemainder + (i * fPatternHeight),
                                    bounds.right, fTop + fRemainder + (i * fPatternHeight) + fPatternHeight, paint);
                }
            }
        }
    }
    
    /**  Obtain the color used for the free state of the report drawable object.
     * @return The RGB values defining the color.
     */
    public int getFreeColor()
    {   return Color.WHITE;
    }

    /**  Obtain the color used for the out of office state of the report drawable object.
     * @return The RGB values defining the color.
     */
    public int getOutOfOfficeColor()
    {   return Color.argb(255, 0, 0, 255);
    }

    /**  Obtain the color used for the tentative state of the report drawable object.
     * @return The RGB values defining the color.
     */
    public int getTentativeColor()
    {   return Color.WHITE;
    }
    
    /**
     * Color of the stripes drawn over a tentative strip.
     */
    public int getTentativeColorAlt()
    {   return Color.argb(255, 0, 0, 255);
    }
}
