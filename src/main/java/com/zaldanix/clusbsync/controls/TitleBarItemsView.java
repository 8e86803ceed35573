package com.zaldanix.clusbsync.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.TitleBarHelper.TitleBarItem;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Horizontal strip of title bar icons that only shows as many items as fit its measured width,
 * dropping the rest from the end of the list.
 */
public class TitleBarItemsView extends LinearLayout {
    public String TAG = "TitleBarItemsView";
	private ArrayList<TitleBarItem> m_arrayItems    = new ArrayList<TitleBarHelper.TitleBarItem>();
	private OnTitleBarItemClicked   m_cOnTitleBarItemClicked = null;
	private int                     m_iIconWidth            = 32;
	private int                     m_iIconHeight           = 32;
	private int                     m_iIconVisibileCount    = 0;
	private int                     m_iMarginBetweenItems   = 0;               
	
	public static interface OnTitleBarItemClicked {
		public void onClick(TitleBarItem cTitleBarItem);
	}
	
	public TitleBarItemsView(Context context) {
		super(context);
		initialize();
	}

	public TitleBarItemsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public TitleBarItemsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	public TitleBarItemsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initialize();
	}
	
	/**
	 * Initialize the view, this is shared between all the constructors.
	 */
	private void initialize() {
        float fDensity = App.getDisplayMetrics(getContext()).density;
        // Gap between adjacent icons: 3dp converted to pixels, e.g. density 2.0 gives 6px.
        m_iMarginBetweenItems = (int) (3 * fDensity);
	}

	/**
	 * Add an item to track
	 * @param cItem A item to track
	 */
	public void addTitleBarItem(TitleBarHelper.TitleBarItem cItem) {
		m_arrayItems.add(cItem);
	}

	/**
	 * Assign a click event
	 * @param listener A callback when a TitleBarItem View is tapped
	 */
	public void setOnTitleBarItemClicked(OnTitleBarItemClicked listener) {
		m_cOnTitleBarItemClicked = listener;
	}

	/**
	 * Set the size of the icons in pixels
	 */
	public void setIconSize(int width, int height) {
		// Used for measuring and for the fit count in initializeSubViews, but the created
		// ImageViews still size to their own content.
		m_iIconWidth = width;
		m_iIconHeight = height;
	}
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        int specHeightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width  = 0;
        int height = 0;
        int iMeasuredWidth = 0;

        // Limit to the maximum this view could resize to if our parent considers resizing us
        switch (MeasureSpec.getMode(widthMeasureSpec)) {
        	case MeasureSpec.EXACTLY:
        		width  = specWidthSize;
        		break;
        	case MeasureSpec.AT_MOST:
        		width  = Math.min(specWidthSize, specWidthSize);
        		break;
        	case MeasureSpec.UNSPECIFIED:
        		width = specWidthSize;
        		break;     
        }

		switch (MeasureSpec.getMode(heightMeasureSpec)) {
			case MeasureSpec.EXACTLY:
				height = specHeightSize;
				break;
			case MeasureSpec.AT_MOST:
				// Height is capped at one icon height unless the parent fixes it exactly.
				height = Math.min(specHeightSize, m_iIconHeight);
				break;
			case MeasureSpec.UNSPECIFIED:
				height = m_iIconHeight;
				break;
		}

		// Width the icons need: n icons plus n-1 gaps, e.g. 4 icons of 32px with 6px gaps give 128
		// + 18 = 146px.
		iMeasuredWidth = m_arrayItems.size() * m_iIconWidth;
		if(m_arrayItems.size() >= 2) {
			iMeasuredWidth = iMeasuredWidth + ((m_arrayItems.size() - 1) * m_iMarginBetweenItems);
		}
		
		// If our width is larger than the actual amount needed for the icons set the size we will use to the amount needed for displaying the icons
		if(width > iMeasuredWidth) {
			width = iMeasuredWidth;
		}
		
        // Both sizes are forced to EXACTLY so LinearLayout uses the width and height computed
        // here.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width,  MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    	if(changed == true) {
    		// Posted so the children are rebuilt after this layout pass finishes instead of being
    		// changed while it runs.
    		post(new Runnable() {
				@Override
    			public void run() {
    				initializeSubViews();
    			}
    		});
    	}
        super.onLayout(changed, left, top, right, bottom);
    }	
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if((w != oldw) && w > 0) {
    		// Same deferred rebuild when the width changes; a zero width is skipped because no
    		// icon could fit.
    		post(new Runnable() {
				@Override
    			public void run() {
    				initializeSubViews();
    			}
    		});
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Setup the subviews
	 */
	private void initializeSubViews() {
		TitleBarItem cItem = null;
		int          iWidth = getMeasuredWidth();
		int          iLeft = iWidth;
		int          iCount = 0;
		
		// Determine how many icons would fit
		Iterator<TitleBarItem> iter1 = m_arrayItems.iterator();
		while(iter1.hasNext() == true) {
			cItem = iter1.next();
			if(iLeft >= m_iIconWidth) {
				iLeft = iLeft - m_iIconWidth;
				iCount++;
			}
		}
		
		// If the count has changed remove the views and re-create them
		if((iWidth > 0) && (iWidth >= m_iIconWidth) && (m_iIconVisibileCount != iCount)) {
			removeAllViews();
			m_iIconVisibileCount = 0;
			iLeft = iWidth;
			
			Iterator<TitleBarItem> iter2 = m_arrayItems.iterator();
			while(iter2.hasNext() == true) {
				cItem = iter2.next();
				if(iLeft >= m_iIconWidth) {
					addTitleBarItemView(cItem);			
					iLeft = iLeft - m_iIconWidth;	
					m_iIconVisibileCount++;
				}
				else {
					break;
				}
			}
			requestLayout();
		}		
	}

	/**
	 * Add the view for a title bar item
	 * @param cItem The title bar item to add to the view
	 */
	private void addTitleBarItemView(TitleBarItem cItem) {
        App.getDisplayMetrics(getContext());
		ImageView cImageView = new ImageView(getContext());
		LayoutParams cLayoutParams = null;
		  
		cImageView.setPadding(0, 0, 0, 0);
		cImageView.setBackgroundResource(R.drawable.titlebar_button);
		cImageView.setImageResource(cItem.icon);
		// The item is kept on the view so the shared click handler can hand it back to the
		// listener.
		cImageView.setTag(cItem);
		cImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is read at tap time, so it may be assigned after the views were
				// built.
				if(m_cOnTitleBarItemClicked != null) {
					m_cOnTitleBarItemClicked.onClick((TitleBarItem) v.getTag());
				}
			}
		});		
		
		// Add the view to us
		cLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		if(m_arrayItems.size() >= 2) {
			// The first child added gets no margin and each later child gets a right margin of one
			// gap.
			if(this.getChildCount() > 0) {
				cLayoutParams.rightMargin = m_iMarginBetweenItems;
			}
		}

		addView(cImageView, cLayoutParams);
	}
	
}
