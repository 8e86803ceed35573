/*
 * Puts the bold font from BaseActivity.FontBold on both drawing and measuring, after the base span
 * has applied its family. Text is therefore measured in the same font it is drawn with.
 */
package com.zaldanix.clusbsync;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Parcel;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

import com.zaldanix.clusbsync.activities.BaseActivity;

public class FontBoldTypefaceSpan extends TypefaceSpan
{
	protected Typeface m_typefaceFont = null;
	
	public FontBoldTypefaceSpan(String family)
	{
		super(family);
		// The font is read once, so later changes to BaseActivity.FontBold do not affect existing
		// spans.
		m_typefaceFont = BaseActivity.FontBold;
	}

	public FontBoldTypefaceSpan(Parcel src)
	{
		super(src);
		m_typefaceFont = BaseActivity.FontBold;
	}

	@Override
	public void updateDrawState(TextPaint ds)
	{
		super.updateDrawState(ds);
		updateTypeface(ds);
	}

	@Override
	public void updateMeasureState(TextPaint paint)
	{
		super.updateMeasureState(paint);
		updateTypeface(paint);
	}

	protected void updateTypeface(Paint paint)
	{
		paint.setTypeface(m_typefaceFont);
	}
}
