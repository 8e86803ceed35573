package com.zaldanix.clusbsync.controls;

import android.graphics.drawable.StateListDrawable;

import com.zaldanix.clusbsync.helpers.Utility;

/** A class for creating a selectable background shape with a simple border to display around it
 * For example a shape to frames or list items to show what is selected
 */
public class BorderDrawableSelector extends StateListDrawable
{
    /**
     * Both states share the border color and width and differ only in background.
     */
    private BorderDrawable m_drawableNormal   = null;
    private BorderDrawable m_drawableSelected = null;
    
    /** Constructor
     * @param iBackgroundColorRGB The background color we want to have when it is not selected.
     * @param iBorderColorRGB The border color to display around the drawable.
     * @param iBorderWidthPixels The border size in pixels to display around the drawable.
     */
    public BorderDrawableSelector(int iBackgroundColorRGB, int iBorderColorRGB, int iBorderWidthPixels)
    {   this(iBackgroundColorRGB, iBorderColorRGB, iBorderWidthPixels, -1);
    }

    /** Constructor
     * @param iBackgroundColorRGB The background color we want to have when it is not selected.
     * @param iBorderColorRGB The border color to display around the drawable.
     * @param iBorderWidthPixels The border size in pixels to display around the drawable.
     * @param iBackgroundSelectedColorRGB The background color we want to have when it is selected.  -1 means to create selected color.
     */
    public BorderDrawableSelector(int iBackgroundColorRGB, int iBorderColorRGB, int iBorderWidthPixels, int iBackgroundSelectedColorRGB)
    {   if (iBackgroundSelectedColorRGB == -1)
            iBackgroundSelectedColorRGB = createSelectedColor(iBackgroundColorRGB);
        
        // A selected color of -1 (the same int as opaque white) is replaced by the background at
        // half lightness, so 0.6 becomes 0.3 and black becomes 0.2 gray. Opaque white therefore
        // can't be requested.
        m_drawableNormal   = new BorderDrawable(iBackgroundColorRGB,         iBorderColorRGB, iBorderWidthPixels);
        m_drawableSelected = new BorderDrawable(iBackgroundSelectedColorRGB, iBorderColorRGB, iBorderWidthPixels);

        // The first matching entry wins, so pressed and selected must come before the enabled
        // entries.
        addState(new int[] { android.R.attr.state_pressed }, m_drawableSelected);
        addState(new int[] { android.R.attr.state_selected }, m_drawableSelected);
        // The enabled and disabled entries together give every other state the normal drawable.
        addState(new int[] { android.R.attr.state_enabled }, m_drawableNormal);
        addState(new int[] { -android.R.attr.state_enabled }, m_drawableNormal);
    }

    /**  Set the amount of space between the edges of the border and the background color
     * @param iLeft The pixels for the left of the shape to the left edge of the background
     * @param iRight The pixels for the right of the shape to the right edge of the background
     * @param iTop The pixels for the top of the shape to the top edge of the background
     * @param iBottom The pixels for the bottom of the shape to the bottom edge of the background
     */
    public void setPadding(int iLeft, int iRight, int iTop, int iBottom)
    {   m_drawableNormal.setPadding(iLeft, iTop, iRight, iBottom);
        // This takes left, right, top, bottom but forwards them in ShapeDrawable's left, top,
        // right, bottom order.
        m_drawableSelected.setPadding(iLeft, iTop, iRight, iBottom);
    }

    /**  Create a selected color based on the color passed in
     * @param iColorRGB The base color used to create a selected color
     * @return The color to use for a selected color.
     */
    private int createSelectedColor(int iColorRGB)
    {   Utility.ColorHSL colorHSL = Utility.convertColor(iColorRGB);

        // Adjust the lightness of the hsl structure to create a color that is dark if selected
        if (colorHSL.l == 0)  // Color black, so we cant lighten it any more, so instead we change the color to gray
            colorHSL.l = .2;
        else
            colorHSL.l = colorHSL.l * .50;
        
        // Convert back to a color that android can use
        return Utility.convertColor(colorHSL);
    }
}
