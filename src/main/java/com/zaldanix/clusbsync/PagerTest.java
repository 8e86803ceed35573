/*
 * Test activity that fills a ClxViewPager with four inflated pages labelled 1 to 4, selects index
 * 1, and then grows the pager from its page-change listener. Reaching index 0 inserts a new page
 * at position 0, and reaching the last index appends one. The pager therefore keeps gaining a page
 * at whichever edge is reached.
 */
package com.zaldanix.clusbsync;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import com.zaldanix.clusbsync.controls.ClxViewPager;

//-----------------------------------------------------------------------------------------------------------------
public class PagerTest extends Activity
{
	public static final String TAG = "PagerTest";
	
	protected ClxViewPager         m_viewPager             = null;

	//-----------------------------------------------------------------------------------------------------------------
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_yearly_pager);
		
		// setup the viewpager
		m_viewPager = (ClxViewPager)findViewById(R.id.viewpager);
		
		View view = View.inflate(PagerTest.this, R.layout.small_list_item, null);
		TextView textView = (TextView)view.findViewById(R.id.TextView01);
		textView.setText("Test Page 1");
		m_viewPager.addPageView(view);
		
		view = View.inflate(PagerTest.this, R.layout.small_list_item, null);
		textView = (TextView)view.findViewById(R.id.TextView01);
		textView.setText("Test Page 2");
		m_viewPager.addPageView(view);
		
		view = View.inflate(PagerTest.this, R.layout.small_list_item, null);
		textView = (TextView)view.findViewById(R.id.TextView01);
		textView.setText("Test Page 3");
		m_viewPager.addPageView(view);
		
		view = View.inflate(PagerTest.this, R.layout.small_list_item, null);
		textView = (TextView)view.findViewById(R.id.TextView01);
		textView.setText("Test Page 4");
		m_viewPager.addPageView(view);
		
		m_viewPager.selectPageView(1);
		
		m_viewPager.setOnPageChangedListener(new ClxViewPager.OnPageChangedListener()
		{
			@Override
			public void onPageChanged(int iNewPageIndex)
			{
				View view = null;
				
				if (iNewPageIndex == 0)
				{
					// beginning
					view = View.inflate(PagerTest.this, R.layout.small_list_item, null);
					TextView textView = (TextView)view.findViewById(R.id.TextView01);
					// The count is read before the insert, so with four pages the new front page
					// is labelled "Test Page 0", and the next one, added when there are five,
					// "Test Page -1".
					textView.setText("Test Page " + (4-m_viewPager.getPageViewCount()));
					m_viewPager.addPageView(view, 0);
				}
				else if (iNewPageIndex == (m_viewPager.getPageViewCount()-1))
				{
					// end
					view = View.inflate(PagerTest.this, R.layout.small_list_item, null);
					TextView textView = (TextView)view.findViewById(R.id.TextView01);
					textView.setText("Test Page " + (iNewPageIndex));
					m_viewPager.addPageView(view);
				}
			}
		});
	}
	//-----------------------------------------------------------------------------------------------------------------
}
//-----------------------------------------------------------------------------------------------------------------
