/*
 * An ExpandableListView that reports every group as expanded, whatever state the base class tracks
 * for it; the three constructors only forward to the matching ExpandableListView constructors.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

//-----------------------------------------------------------------------------------------------------------
public class GroupByExpandableListView extends ExpandableListView
{
	public static final String TAG = "GroupByExpandableListView";
	
    public GroupByExpandableListView(Context context)
    {
        super(context);
    }

    public GroupByExpandableListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public GroupByExpandableListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    @Override
    public boolean isGroupExpanded(int groupPosition) 
    {
        // The base result is computed and then discarded, so callers only ever get the constant
        // true.
        super.isGroupExpanded(groupPosition);
        return true;
    }
}
//-----------------------------------------------------------------------------------------------------------
