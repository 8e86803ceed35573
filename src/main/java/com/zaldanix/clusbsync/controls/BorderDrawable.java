package com.zaldanix.clusbsync.controls;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

/** A drawable object that allows for creation of a border object
 * Create a ShapeDrawable object with a background color, but then draw the default drawable, and then draw a border on top
 */
public class BorderDrawable extends ShapeDrawable
{    private ShapeDrawable m_cDrawable         = null; ///< The default background drawable
     private ShapeDrawable m_cDrawableBorder   = null; ///< The border drawable on top
     /**
      * Kept so initializeDrawables can reapply the filter when it rebuilds the inner drawables.
      */
     private ColorFilter   m_cColorFilter      = null; ///< The color filter to apply to the drawable.
     
     private int  m_iBackgroundColorRGB;  ///< The background color of the border
     private int  m_iBorderColorRGB;      ///< The border color to draw
     private int  m_iBorderWidthPixels;   ///< The size of the border    
     
    /** Constructor for creating a border drawable
     * @param iBackgroundColorRGB The background color of the rectangle
     * @param iBorderColorRGB The color of the border we want to draw
     * @param iBorderWidthPixels The size of the border we want to draw.
     */
    public BorderDrawable(int iBackgroundColorRGB, int iBorderColorRGB, int iBorderWidthPixels)
    {    super(new RectShape());
         
         // Save off the colors and border size
         m_iBackgroundColorRGB = iBackgroundColorRGB;
         m_iBorderColorRGB     = iBorderColorRGB;
         m_iBorderWidthPixels  = iBorderWidthPixels;
         
         // Create the drawables
         initializeDrawables();
    }

     /**
      * Both inner drawables take this drawable's current bounds on every draw. The background goes
      * first so the border stays on top.
      */
     @Override
     public void draw ( Canvas canvas )
     {   m_cDrawable.setBounds(getBounds());
         m_cDrawableBorder.setBounds(getBounds());
         
         m_cDrawable.draw(canvas);
         m_cDrawableBorder.draw(canvas);
         
     }

     @Override
     public void setAlpha(int alpha)
     {
     }

     /**
      * The filter is stored and also forwarded to both inner drawables.
      */
     @Override
     public void setColorFilter(ColorFilter cf)
     {   m_cColorFilter = cf;
         m_cDrawable.setColorFilter(m_cColorFilter);
         m_cDrawableBorder.setColorFilter(m_cColorFilter);
     }

     /**
      * Colors are arbitrary, so no fixed opacity is reported.
      */
     @Override
     public int getOpacity() 
     {   return PixelFormat.UNKNOWN;
     }
     
     /**
      * New drawables start without a filter, so a previously set filter is reapplied below.
      */
     private void initializeDrawables()
     {   // Create the drawables and set the colors based on the constructor
         m_cDrawable         = new ShapeDrawable(new RectShape());
         m_cDrawableBorder   = new ShapeDrawable(new RectShape());

         m_cDrawable.getPaint().setColor(m_iBackgroundColorRGB);          // Background color
         m_cDrawableBorder.getPaint().setColor(m_iBorderColorRGB);        // Border color
         
         m_cDrawable.getPaint().setStyle(Paint.Style.FILL);
         // The stroke is centred on the rectangle edge, so half of it falls outside the bounds.
         m_cDrawableBorder.getPaint().setStyle(Paint.Style.STROKE);       // No inner fill color, only the border display
         
         // Update the border thickness
         m_cDrawableBorder.getPaint().setStrokeWidth(m_iBorderWidthPixels);
         
         // Set the pre-defined color filter if any
         if (m_cColorFilter != null)
         {   m_cDrawable.setColorFilter(m_cColorFilter);
             m_cDrawableBorder.setColorFilter(m_cColorFilter);
         }
     }
     
     /**  Set the size of the border
      * @param iPixels The size of the border we want to draw.
      */
     public void setBorderSize(int iPixels)
     {   // Save off the border size
         // Rebuilding resets the inner bounds, but draw sets them again before painting.
         m_iBorderWidthPixels  = iPixels;
         
         // Re-initialize the drawables
         initializeDrawables();
     }
}
