/*
 * Draws up to four colors as equal-width vertical stripes across the whole canvas. When the newer
 * interface style is active, the stripes are clipped to a circle. Colors come in through addColor,
 * which skips duplicates and keeps insertion order. draw sizes itself from the canvas, not from
 * the drawable bounds.
 */
package com.zaldanix.clusbsync.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

import com.zaldanix.clusbsync.App;

import java.util.ArrayList;

public class CategoryLineDrawable extends Drawable
{
    public static final String TAG = "CategoryLineDrawable";
    
    protected int m_iAlpha = 0;
    protected int m_iOpacity = 0;
    
    protected ColorFilter m_cf = null;
    protected ArrayList<Integer> m_arrayColors = new ArrayList<Integer>();
    protected Paint m_paint = new Paint();
    
    protected int m_iWidth = 0;
    protected int m_iHeight = 0;
	boolean m_bUseCircles = false;
    
    public CategoryLineDrawable(Context context)
    {
        super();
        m_bUseCircles = App.useInterfaceV5OrHigher(context);
    }
    
    @Override
    public void setAlpha(int alpha)
    {
        m_iAlpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter cf)
    {
        m_cf = cf;
    }
    
    @Override
    public int getOpacity() {
        return m_iOpacity;
    }
    
    protected int getHeight() {
        return m_iHeight;
    }
    
    protected int getWidth() {
        return m_iWidth;
    }
    
    /**
     * Duplicates are ignored, so the list holds distinct colors in first-added order; entries past
     * the fourth are kept but never drawn.
     */
    public void addColor(int iColor) {
        boolean bFound = false;
        
        for(int iExistingColor: m_arrayColors)
        {
            if(iExistingColor == iColor)
            {
                bFound = true;
            }
        }
        if(!bFound)
            m_arrayColors.add(iColor);
    }
    
    public void clearColors() {
        m_arrayColors.clear();
    }
    
    @Override
    public void draw(Canvas canvas) {
        float fHeight = canvas.getHeight();
        float fWidth = canvas.getWidth();
        float fLeft = 0;
        
        float fBottomMargin = 0;
        float fTopMargin = 0;
        float fDrawHeight = fHeight - fBottomMargin - fTopMargin;
        
        int iCount = m_arrayColors.size();
        if(iCount > 4)
            iCount = 4;
        
        if(iCount > 0) {
        	if (m_bUseCircles) {
                Path path = new Path();
                // A circle centered in the canvas with radius half its width; the clip is set
                // before the stripes so they take the round shape.
                path.addCircle(0 + (fWidth / 2.0f),
                               0 + (fHeight / 2.0f),
                               fWidth / 2.0f, Path.Direction.CW);
                clipPath(canvas, path);
            }

        	// Stripe width is truncated to whole pixels, so a remainder can stay unpainted on the
        	// right. Example: width 22 and three colors give 7-pixel stripes at 0, 7 and 14,
        	// leaving 1 pixel.
        	int iWidth = (int)(fWidth/ (float)(iCount));
        	
            for (int x = 0; x < iCount; x++) {
                int iColor = m_arrayColors.get(x);
                
                m_paint.setColor(iColor);
                canvas.drawRect(fLeft, 0 + fTopMargin, fLeft+iWidth, fTopMargin + fDrawHeight, m_paint);
                
                fLeft += iWidth;
            }
        }
    }


    protected void clipPath(Canvas canvas, Path path) {
        // Intersects the clip with the path on every API level, using the one-argument overload
        // from API 26.
        if (App.GetSdkVersion() >= 26)
            clipPath26(canvas, path);
        else
            canvas.clipPath(path, Region.Op.INTERSECT);
    }

    @TargetApi(26)
    protected void clipPath26(Canvas canvas, Path path) {
        canvas.clipPath(path);
    }
}
