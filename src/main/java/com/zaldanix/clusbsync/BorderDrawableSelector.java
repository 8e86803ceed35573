/*
 * Builds a state-list background from two BorderDrawable instances that share the border color and
 * width and differ only in background color. A pressed or selected view shows the second
 * background, and an enabled or disabled view shows the first.
 */
package com.zaldanix.clusbsync;

import android.graphics.drawable.StateListDrawable;

public class BorderDrawableSelector extends StateListDrawable
{
	private BorderDrawable m_drawableNormal = null;
	private BorderDrawable m_drawableSelected = null;
	
	public BorderDrawableSelector(int normalBackgroundColorRGB, int normalBorderColorRGB, int borderWidthPixels, int selectedBackgroundColorRGB)
	{
			// Create the normal drawable
			m_drawableNormal = new BorderDrawable(normalBackgroundColorRGB, normalBorderColorRGB, borderWidthPixels);
			
			// Create the selected drawable
			m_drawableSelected = new BorderDrawable(selectedBackgroundColorRGB, normalBorderColorRGB, borderWidthPixels);
			
            // Set the background states
            addState(new int[] { android.R.attr.state_pressed }, m_drawableSelected);   // Touched 
            // StateListDrawable uses the first entry whose states match, so pressed and selected
            // must be added before the enabled entry, which matches any enabled view.
            addState(new int[] { android.R.attr.state_selected }, m_drawableSelected);  // Selected
            addState(new int[] { android.R.attr.state_enabled }, m_drawableNormal); 	// Enabled
            addState(new int[] { - android.R.attr.state_enabled }, m_drawableNormal); 	// Disabled
	}
	
	public void setPadding(int iLeft, int iTop, int iRight, int iBottom)
	{
		// Padding is set on both children so that switching state does not change the padding they
		// report.
		m_drawableNormal.setPadding(iLeft, iTop, iRight, iBottom);
		m_drawableSelected.setPadding(iLeft, iTop, iRight, iBottom);
	}
}
