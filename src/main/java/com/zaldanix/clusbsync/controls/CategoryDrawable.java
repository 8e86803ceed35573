/*
 * Paints a category color swatch as two rounded rectangles: a border shape underneath and a
 * smaller inset fill on top. Each call to setBounds, setState, setColorFilter or clearColorFilter
 * rebuilds both shapes through updateDrawables. The rebuild reads the current bounds, colors,
 * border size, density and filter. setColor, setBorderSize and setDensity only store values, so
 * their effect appears at the next rebuild. draw needs at least one rebuild first, because both
 * shapes start as null.
 */
package com.zaldanix.clusbsync.controls;

import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.database.Categories;

public class CategoryDrawable extends StateListDrawable {
    public static final String TAG = "CategoryDrawable";
    
    /**
     * Fill color; the single-argument constructor derives the border color from it through
     * Categories.borderColor.
     */
    protected int m_iColor = 0;
    protected int m_iBorderColor = 0;
    /**
     * Inset in pixels between the outer border shape and the inner fill; getPadding also adds it
     * to every side.
     */
    protected int m_iBorderSize = DEFAULT_BORDER_SIZE;
    
    protected ShapeDrawable m_cDrawable = null;
    protected ShapeDrawable m_cDrawableBorder = null;
    
    protected int m_iPaddingLeft = 0;
    protected int m_iPaddingRight = 0;
    protected int m_iPaddingTop = 0;
    protected int m_iPaddingBottom = 0;
    
    public static final int DEFAULT_BORDER_SIZE = 3;
    
    /**
     * Stays zero until setDensity is called; getOuterR treats zero like a high density and uses
     * the 4/8 radius pair.
     */
    protected float m_fDensity = 0;
    
    /**
     * Kept so each rebuild reapplies the filter to the newly created shapes; without it a filter
     * would be lost on the next bounds or state change.
     */
    protected ColorFilter m_cf = null;
    
    boolean m_bUseCircles = false;
    	
    public CategoryDrawable(int iColor) {
        super();
        
        m_iColor = iColor;
        m_iBorderColor = Categories.borderColor(iColor);
        
        m_bUseCircles = App.useInterfaceV5OrHigher(null);
    }
    
    public CategoryDrawable(int iColor, int iBorderColor, int iWidth, int iHeight) {
        super();
        
        m_iColor = iColor;
        m_iBorderColor = iBorderColor;
        
        // Non-positive sizes leave the bounds unset, so no shapes exist until the caller sets
        // bounds or state.
        if(iWidth > 0 && iHeight > 0)
            setBounds(0, 0, iWidth, iHeight);
        
        m_bUseCircles = App.useInterfaceV5OrHigher(null);
    }
    
    public CategoryDrawable(int iColor, int iBorderColor, int iWidth, int iHeight, int iBorderSize) {
        super();
        
        m_iColor = iColor;
        m_iBorderColor = iBorderColor;
        
        if(iWidth > 0 && iHeight > 0)
            setBounds(0, 0, iWidth, iHeight);
        
        m_iBorderSize = iBorderSize;
        m_bUseCircles = App.useInterfaceV5OrHigher(null);
    }
    
    @Override
    public void draw(Canvas canvas) {
    	// Border first, so the fill, inset by the border size, covers its middle and leaves a
    	// visible ring.
    	m_cDrawableBorder.draw(canvas);
        m_cDrawable.draw(canvas);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    	// The filter is not passed to super; updateDrawables applies it to the two inner shapes.
    	m_cf = cf;
    	updateDrawables();
    }
    
    @Override
    public void clearColorFilter() {
    	super.clearColorFilter();
    	m_cf = null;
    	updateDrawables();
    }
    
    /**
     * Only stores the colors; the painted shapes keep their old colors until the next
     * updateDrawables.
     */
    public void setColor(int iColor, int iBorderColor) {
        m_iColor = iColor;
        m_iBorderColor = iBorderColor;
    }
    
    public int getColor() {
        return m_iColor;
    }
    
    public int getBorderColor() {
        return m_iBorderColor;
    }
    
    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        updateDrawables();
    }
    
    @Override
    public void setBounds(Rect bounds) {
        super.setBounds(bounds);
        updateDrawables();
    }
    
    @Override
    public boolean isStateful() {
        // Reports non-stateful, and a View only pushes its state to drawables that report
        // stateful, so the rebuild in setState runs on direct calls.
        return false;
    }
    
    /**
     * Picks one corner radius for all eight RoundRectShape entries from the density and half the
     * bound height, using integer division. Example: density 1.0 and height 16 give 16/2 = 8, not
     * above 8, so radius 1. Density 2.0 and height 40 give 20, so radius 8. Unset density with
     * height 12 gives 6, so radius 4.
     */
    protected float[] getOuterR() {
        float fArray[] = null;
    
        Rect rBounds = getBounds();
        
        if(m_fDensity > 0 && m_fDensity <= 1.0) {
            if( ((rBounds.bottom-rBounds.top)/2) <= 8)
                fArray = new float[] { 1, 1, 1, 1, 1, 1, 1, 1 };
            else
                fArray = new float[] { 8, 8, 8, 8, 8, 8, 8, 8 };
        } else {
            if( ((rBounds.bottom-rBounds.top)/2) <= 8)
                fArray = new float[] { 4, 4, 4, 4, 4, 4, 4, 4 };
            else
                fArray = new float[] { 8, 8, 8, 8, 8, 8, 8, 8 };
        }
        
        return fArray;
    }
    
    protected void updateDrawables() {
        float fArray[] = getOuterR();
    
        int iBorderSize = m_iBorderSize;
        
        // Both shapes share one radii array, so the smaller inner fill keeps the same corner
        // radius as the outer border.
        m_cDrawable = new ShapeDrawable(new RoundRectShape(fArray, null, null));
        m_cDrawableBorder = new ShapeDrawable(new RoundRectShape(fArray, null, null));
        
        m_cDrawable.getPaint().setColor(m_iColor);
        m_cDrawableBorder.getPaint().setColor(m_iBorderColor);
        
        Rect rBounds = this.getBounds();
        m_cDrawableBorder.setBounds(rBounds);
        
        if(m_cf != null) {
        	m_cDrawableBorder.setColorFilter(m_cf);
        	m_cDrawable.setColorFilter(m_cf);
        }
        
        // Inset by the border size on every side; example: bounds (0,0,40,20) with border 3 give a
        // fill of (3,3,37,17).
        Rect rInner = new Rect(rBounds);
        rInner.left += iBorderSize;
        rInner.right -= iBorderSize;
        rInner.top += iBorderSize;
        rInner.bottom -= iBorderSize;
        
        m_cDrawable.setBounds(rInner);
    }
    
    /**
     * Linear scan of the current state set for the selected attribute, false when no state is set;
     * isFocused and isPressed below work the same way for their attributes.
     */
    protected boolean isSelected() {
        boolean bResult = false;
        
        int aStates[] = getState();
        if(aStates != null) {
            for(int x = 0; x < aStates.length; x++) {
                if(aStates[x] == android.R.attr.state_selected) {
                    bResult = true;
                    break;
                }
            }
        }
        
        return bResult;
    }
    
    protected boolean isFocused() {
        boolean bResult = false;
        
        int aStates[] = getState();
        if(aStates != null) {
            for(int x = 0; x < aStates.length; x++) {
                if(aStates[x] == android.R.attr.state_focused) {
                    bResult = true;
                    break;
                }
            }
        }
        
        return bResult;
    }
    
    protected boolean isPressed() {
        boolean bResult = false;
        
        int aStates[] = getState();
        if(aStates != null) {
            for(int x = 0; x < aStates.length; x++) {
                if(aStates[x] == android.R.attr.state_pressed) {
                    bResult = true;
                    break;
                }
            }
        }
        
        return bResult;
    }
    
    @Override
    public boolean setState(int[] stateSet) {
        boolean bResult = super.setState(stateSet);
        // Rebuilds after every state change, which also creates the shapes when state is set
        // before bounds.
        updateDrawables();
        
        return bResult;
    }
    
    public void setBorderSize(int iSize) {
        m_iBorderSize = iSize;
    }
    
    public int getBorderSize() {
        return m_iBorderSize;
    }
    
    @Override
    public boolean getPadding(Rect padding) {
        // The superclass result is discarded and every side overwritten with border size plus that
        // side's padding; for example, border 3 and padding 2 give 5.
        super.getPadding(padding);
        
        if(padding != null) {
            padding.left = m_iBorderSize + m_iPaddingLeft;
            padding.right = m_iBorderSize + m_iPaddingRight;
            padding.top = m_iBorderSize + m_iPaddingTop;
            padding.bottom = m_iBorderSize + m_iPaddingBottom;
        }
        
        // Always true, so hosts apply the padding even when every side is zero.
        return true;
    }
    
    @Override
    public int getOpacity() {
        // Zero equals PixelFormat.UNKNOWN.
        return 0;
    }

    @Override
    public void setAlpha(int alpha) {
        
    }
    
    public void setPadding(int iPadding) {
        m_iPaddingLeft = iPadding;
        m_iPaddingRight = iPadding;
        m_iPaddingTop = iPadding;
        m_iPaddingBottom = iPadding;
    }
    
    public void setPadding(int iPaddingLeft, int iPaddingTop, int iPaddingRight, int iPaddingBottom) {
        m_iPaddingLeft = iPaddingLeft;
        m_iPaddingRight = iPaddingRight;
        m_iPaddingTop = iPaddingTop;
        m_iPaddingBottom = iPaddingBottom;
    }

    @Override
    protected boolean onStateChange(int[] stateSet)
    {
        // Returning true tells the caller of setState that the appearance changed, whatever the
        // superclass decided.
        super.onStateChange(stateSet);
        return true;
    }
    
    @Override
    public int getIntrinsicHeight() {
        super.getIntrinsicHeight();
        // -1 means no intrinsic size, so a host sizes this drawable only from the bounds it sets.
        return (-1);
    }

    @Override
    public int getIntrinsicWidth() {
        super.getIntrinsicWidth();
        return (-1);
    }
    
    public void setDensity(float fDensity) {
        m_fDensity = fDensity;
    }
    
    protected void clipPath(Canvas canvas, Path path) {
        // Both branches intersect the canvas clip with the path; API 26 and later use the
        // one-argument overload, which intersects by default, and older versions pass INTERSECT
        // explicitly.
        if(App.GetSdkVersion() >= 26)
            clipPath26(canvas, path);
        else
            canvas.clipPath(path, Region.Op.INTERSECT);
    }

    @TargetApi(26)
    protected void clipPath26(Canvas canvas, Path path) {
        canvas.clipPath(path);
    }
}
