package com.zaldanix.clusbsync.events;

import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPaint;

/**
 * Text widths that grow with the text size, as a device measures them. Robolectric's legacy Paint
 * measures a string by its length alone, so MonthView.fixDayOfMonthTextSize, which grows the font
 * until "99" fills most of a cell, would never end. (Native graphics, which measures for real, has
 * no Linux Arm build.)
 */
@Implements(Paint.class)
public class ShadowMeasuringPaint extends ShadowPaint
{
	@Implementation
	@Override
	protected float measureText(String text)
	{
		return text.length() * getTextSize() * 0.55f;
	}
}
