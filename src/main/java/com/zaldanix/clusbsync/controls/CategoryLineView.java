/*
 * A View that keeps a deduplicated list of colors and draws up to four equal-width vertical
 * stripes, clipped to a circle under the newest interface style. initialize fixes the default
 * width from screen density and interface level once, at construction. onMeasure uses that width
 * when the parent does not force one. addColor, clearColors and setColors invalidate only when the
 * list actually changes.
 */
package com.zaldanix.clusbsync.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zaldanix.clusbsync.App;

import java.util.ArrayList;

public class CategoryLineView  extends View
{
    public static final String TAG = "CategoryLineView";
	
    protected ArrayList<Integer> m_arrayColors = new ArrayList<Integer>();
    protected float m_fDensity = 1.0f;
    /**
     * Fallback width in pixels for measuring; it stays zero in the layout editor, because
     * initialize skips the App calls there.
     */
    private int m_iDefaultWidth = 0;
    private boolean m_bNewInterface = false;
    protected Paint m_paint = new Paint();
    protected boolean m_bUseCircles = false;
    
    public CategoryLineView(Context context)
    {
    	super(context);
    	initialize();
    }
    
    public CategoryLineView(Context context, AttributeSet attrs)
    {
    	super(context, attrs);
    	
    	initialize();
    }
    
    public CategoryLineView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	
    	initialize();
    }
    
    protected void initialize() {
        // In edit mode the App helpers are not called, so density stays 1.0 and the default width
        // stays 0.
        if (!isInEditMode()) {
    	    m_fDensity = App.getDisplayMetrics(getContext()).density;
    	    
    	    m_bNewInterface = App.useInterfaceV4OrHigher(getContext());
    	    // Example at density 2.0: 24 pixels for the older interface and 36 for V4; when V5
    	    // applies, the check below overrides this with 44.
    	    if(m_bNewInterface)
    	        m_iDefaultWidth = (int)(18.0f * m_fDensity);
    	    else
    	        m_iDefaultWidth = (int)(12.0f * m_fDensity);

    	    m_bUseCircles = App.useInterfaceV5OrHigher(getContext());
    	    if (m_bUseCircles) {
    	    	m_iDefaultWidth = (int) (22.0f * m_fDensity);
    		}
        }
        
        // Clears the will-not-draw flag so onDraw runs even when no background is set.
        setWillNotDraw(false);
    }
    
    public void addColor(int iColor) {
        boolean bFound = false;
        
        for(int iExistingColor: m_arrayColors) {
            if(iExistingColor == iColor)
                bFound = true;
        }
    
        // Only a new distinct color changes the list and triggers a redraw.
        if(!bFound) {
            m_arrayColors.add(iColor);
            invalidate();
        }
    }
    
    public void clearColors() {
        if(m_arrayColors.size() > 0)
        {
            m_arrayColors.clear();
            invalidate();
        }
    }
    
    /**
     * Null or empty input clears the stripes. Otherwise the list is rebuilt only when the size or
     * any position differs, so the same colors in a new order still redraw. Because addColor drops
     * repeats, an input with duplicates ends up shorter than given, and passing it again compares
     * unequal and rebuilds.
     */
    public void setColors(ArrayList<Integer> arrayColors) {
        if(arrayColors == null || arrayColors.size() == 0) {
        	clearColors();
        	return;
        }
        
        boolean bRedraw = false;
        
        if(arrayColors.size() != m_arrayColors.size())
            bRedraw = true;
        else {
            for(int x = 0, iCount = arrayColors.size(); x < iCount; x++) {
                if(arrayColors.get(x).intValue() != m_arrayColors.get(x).intValue()) {
                    bRedraw = true;
                    break;
                }
            }
        }
        
        if(bRedraw) {
            clearColors();
            for(Integer i: arrayColors)
                addColor(i.intValue());
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
    
        float fHeight = getMeasuredHeight();
        float fWidth = getMeasuredWidth();
        float fLeft = 0;
        
        float fBottomMargin = 0;
        float fTopMargin = 0;
        // The newer interface ignores layout margins; the older one subtracts the parent's top and
        // bottom margins from the drawing height.
        if(m_bNewInterface) {
            fBottomMargin = 0;
            fTopMargin = 0;
        } else {
            ViewGroup.LayoutParams lp = getLayoutParams();
            if(lp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)lp;
                fBottomMargin = llp.bottomMargin;
                fTopMargin = llp.topMargin;
            } else if(lp instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams)lp;
                fBottomMargin = llp.bottomMargin;
                fTopMargin = llp.topMargin;
            }
        }

        float fDrawHeight = fHeight - fBottomMargin - fTopMargin;
        
        int iCount = m_arrayColors.size();
        if(iCount > 4)
            iCount = 4;
        
        if(iCount > 0) {
        	if (m_bUseCircles) {
                Path path = new Path();
                // The radius is half the width, so the circle fills a square view.
                path.addCircle(0 + (fWidth / 2.0f),
                               0 + (fHeight / 2.0f),
                               fWidth / 2.0f, Path.Direction.CW);
                clipPath(canvas, path);
            }

        	// Truncated to whole pixels, so any remainder stays unpainted on the right.
        	int iWidth = (int)(fWidth/ (float)(iCount));
        	
            for (int x = 0; x < iCount; x++) {
                int iColor = m_arrayColors.get(x);
                
                m_paint.setColor(iColor);
                // The bottom edge is the height minus both margins, with no top-margin offset;
                // example: height 40 with margins 4 and 4 gives stripes from y 4 to 32.
                canvas.drawRect(fLeft, 0 + fTopMargin, fLeft+iWidth, fDrawHeight, m_paint);
                
                fLeft += iWidth;
            }
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int iWidthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int iWidthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        
        int iHeightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int iHeightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        
        int iWidth = 0;
        int iHeight = 0;

        // Measure Width
        if(iWidthSpecMode == MeasureSpec.EXACTLY) {
            //Must be this size
            iWidth = iWidthSpecSize;
        } else if(iWidthSpecMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            iWidth = Math.min(m_iDefaultWidth, iWidthSpecSize);
        } else {
            // An unspecified width falls back to the density-based default.
            iWidth = m_iDefaultWidth;
        }
    
        // Measure Height
        if(iHeightSpecMode == MeasureSpec.EXACTLY) {
            //Must be this size
            iHeight = iHeightSpecSize;
        } else if(iHeightSpecMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            if(m_bNewInterface)
                iHeight = Math.min(iWidth, iHeightSpecSize);
            else
                iHeight = iHeightSpecSize;
        } else {
            //Be whatever you want
            if(m_bNewInterface)
                iHeight = iWidth;
        }
        
        // Under the newer interface, an AT_MOST or unspecified height follows the width to keep
        // the view square; for example, default width 44 under AT_MOST 100 gives 44 by 44. The
        // older interface takes the full AT_MOST height, and 0 when the height is unspecified.
        this.setMeasuredDimension(iWidth, iHeight);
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
