/*
 * Shows a grid of labelled icons, each of which starts an activity. onCreate fills the entry list
 * before the adapter is attached. The adapter reads that same list for counts, items and views. A
 * tap maps the grid position back to its entry, and the entry's ID chooses the activity to start.
 */
package com.zaldanix.clusbsync;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import com.zaldanix.clusbsync.activities.tasks.TasksListActivity;
import com.zaldanix.clusbsync.activities.settings.ContactsOptionsActivity;
import com.zaldanix.clusbsync.activities.events.EventsListActivity;
import com.zaldanix.clusbsync.activities.memos.MemosListActivity;
import com.zaldanix.clusbsync.activities.contacts.ContactsListActivity;

public class MainIconListActivity extends Activity
{
	private static final String TAG = "MainIconListActivity";
	
	private static final int ID_SYNC = 1;
	private static final int ID_CONTACTS = 2;
	private static final int ID_CALENDAR = 3;
	private static final int ID_TASKS = 4;
	private static final int ID_NOTES = 5;
	private static final int ID_OPTIONS = 6;
	
	/**
	 * The order in which entries are added is the order they appear in the grid.
	 */
	private ArrayList<IconEntry> m_cIconEntries = new ArrayList<IconEntry>();
	private GridView m_cGridView = null;
	/**
	 * Reads m_cIconEntries directly, so entries added later show up once the grid redraws.
	 */
	private IconListAdapter m_cGridData = new IconListAdapter();
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_icon_list);
        
        // Every entry uses the same drawable; only the label and ID differ.
        m_cIconEntries.add(new IconEntry(ID_SYNC, getString(R.string.Sync), R.drawable.icon));
        m_cIconEntries.add(new IconEntry(ID_CONTACTS, getString(R.string.Contacts), R.drawable.icon));
        m_cIconEntries.add(new IconEntry(ID_CALENDAR, getString(R.string.calendar), R.drawable.icon));
        m_cIconEntries.add(new IconEntry(ID_TASKS, getString(R.string.Tasks), R.drawable.icon));
        m_cIconEntries.add(new IconEntry(ID_NOTES, getString(R.string.Memos), R.drawable.icon));
        m_cIconEntries.add(new IconEntry(ID_OPTIONS, getString(R.string.options), R.drawable.icon));

        // Setup the main menu grid
        m_cGridView = (GridView) findViewById(R.id.GridViewIcons);
        m_cGridView.setAdapter(m_cGridData);
        m_cGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
			@Override
			public void onItemClick(AdapterView<?> cParent, View cView, int iPosition, long lId)
			{
				// The grid position is also the list index, because getItem indexes m_cIconEntries
				// directly.
				IconEntry cItem = (IconEntry)m_cGridData.getItem(iPosition);
				onItemSelected(cItem);
			}
		});
    }
    
    /**
     * Starts the activity matched to the entry's ID. An ID with no matching case starts nothing.
     */
    private void onItemSelected(IconEntry cItem)
    {
    	Intent cIntent = null;
    	
    	switch(cItem.m_iID)
    	{
    		case ID_CONTACTS:
    			cIntent = new Intent(this, ContactsListActivity.class);
    			startActivity(cIntent);
    			break;
    		case ID_CALENDAR:
    			cIntent = new Intent(this, EventsListActivity.class);
    			startActivity(cIntent);
    			break;
    			
    		case ID_TASKS:
    			cIntent = new Intent(this, TasksListActivity.class);
    			startActivity(cIntent);
    			break;
    			
    		case ID_NOTES:
    			cIntent = new Intent(this, MemosListActivity.class);
    			startActivity(cIntent);
    			break;
    			
    		case ID_OPTIONS:
    			cIntent = new Intent(this, ContactsOptionsActivity.class);
    			startActivity(cIntent);
    			break;
    	}
    }
    
    private class IconListAdapter extends BaseAdapter 
	{
		@Override
		public int getCount()
		{
			return m_cIconEntries.size();
		}

		@Override
		public Object getItem(int iPosition)
		{
			return m_cIconEntries.get(iPosition);
		}

		@Override
		public long getItemId(int iPosition)
		{
			// The position is used as the item's ID, so IDs follow the list order.
			return iPosition;
		}

		@Override
		public View getView(int iPosition, View cView, ViewGroup cParent)
		{
			View cViewReturn = null;
			IconEntry cItem = (IconEntry)getItem(iPosition);
			
			// Inflates a new cell only when the grid has no recycled view to hand back. Either
			// way, the icon and label are set again for the current position.
			if(cView == null)
			{
				cViewReturn = View.inflate(MainIconListActivity.this, R.layout.main_icon_entry, null);
			}
			else
			{
				cViewReturn = cView;
			}
			
			TextView iTextView = (TextView)cViewReturn.findViewById(R.id.TextViewName);
			ImageView iImageView = (ImageView)cViewReturn.findViewById(R.id.ImageViewIcon);
			
			iImageView.setImageResource(cItem.m_iIconID);
			iTextView.setText(cItem.m_sName);

	    	return cViewReturn;
		}
	}
    
    /**
     * One grid cell: the ID that onItemSelected switches on, the label text, and the drawable
     * resource.
     */
    private class IconEntry
    {
    	public int m_iID = 0;
    	public String m_sName = null;
    	public int m_iIconID = 0;
    	
    	public IconEntry(int iID, String sName, int iIconID)
    	{
    		m_iID = iID;
    		m_sName = sName;
    		m_iIconID = iIconID;
    	}
    }
}
