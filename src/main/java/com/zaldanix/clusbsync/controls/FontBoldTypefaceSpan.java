/*
 * A text span that draws and measures its text in the shared bold typeface from
 * BaseActivity.FontBold. The typeface is applied after TypefaceSpan has set the given family, so
 * the bold font takes effect. Doing this in both update methods keeps measured widths consistent
 * with the drawn glyphs.
 */
package com.zaldanix.clusbsync.controls;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Parcel;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

import com.zaldanix.clusbsync.activities.BaseActivity;

public class FontBoldTypefaceSpan extends TypefaceSpan {
    protected Typeface m_typefaceFont = null;
    
    public FontBoldTypefaceSpan(Parcel src) {
        super(src);
        // The typeface is read once here, so a later change to BaseActivity.FontBold does not
        // affect spans that already exist.
        m_typefaceFont = BaseActivity.FontBold;
    } // FontBoldTypefaceSpan

    public FontBoldTypefaceSpan(String family) {
        super(family);
        m_typefaceFont = BaseActivity.FontBold;
    } // FontBoldTypefaceSpan

    @Override
    public void updateDrawState(TextPaint tp) {
        super.updateDrawState(tp);
        updateTypeface(tp);
    } // updateDrawState()

    @Override
    public void updateMeasureState(TextPaint paint) {
        super.updateMeasureState(paint);
        updateTypeface(paint);
    } // updateMeasureState()

    protected void updateTypeface(Paint paint) {
         paint.setTypeface(m_typefaceFont);
    } // updateTypeface()    
} // FontBoldTypefaceSpan
