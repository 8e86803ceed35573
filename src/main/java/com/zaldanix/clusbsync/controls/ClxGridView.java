/*
 * A GridView that records its latest size in public fields and reports each size change to a
 * single optional listener.
 */
package com.zaldanix.clusbsync.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class ClxGridView extends GridView{   
    public int WIDTH = 0;
    public int HEIGHT = 0;
    
    protected OnSizeChangedListener m_cOnSizeChangedListener = null;
    
    public ClxGridView(Context context) {
        super(context);
    }

    public ClxGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClxGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h,int oldw, int oldh) {
        // WIDTH and HEIGHT stay 0 until the first size change arrives.
        WIDTH = w;
        HEIGHT = h;
        
        if(m_cOnSizeChangedListener != null)
            m_cOnSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
    }
    
    public void setOnSizeChangedListener(OnSizeChangedListener onSizeChanged) {
        // Replaces any earlier listener; passing null stops notifications.
        m_cOnSizeChangedListener = onSizeChanged;
    }
    
    public interface OnSizeChangedListener {
        void onSizeChanged(int iW,int iH, int iOldW, int iOldH);
    }
}
