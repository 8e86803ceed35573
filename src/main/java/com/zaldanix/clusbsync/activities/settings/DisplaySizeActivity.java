/*
 * Lets the user pick one of three sizes for each entry from
 * FontSettingsActivity.DisplayEntry.getAll(), each shown as a layout row with a radio group and a
 * label. loadSettings checks the button matching each stored size and labels the row by its type.
 * saveSettings reads the checked buttons back and stores them in one database transaction. A size
 * is keyed by the entry's preference name when it has one, otherwise by its class, with a second
 * argument of 1 for the calendar day row and 0 for the rest.
 */
package com.zaldanix.clusbsync.activities.settings;

import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseOptionsActivity;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;

import java.util.ArrayList;

public class DisplaySizeActivity extends BaseOptionsActivity {
	private static final String TAG="DisplaySizeActivity";

	/**
	 * Row types that pick the label in loadSettings; TYPE_OTHER and TYPE_WIDGET are split further
	 * by the row's view id.
	 */
	public static final int TYPE_LIST = 0;
	public static final int TYPE_VIEW = 1;
	public static final int TYPE_EDIT = 2;
	public static final int TYPE_WIDGET = 3;
	public static final int TYPE_OTHER = 4;

	@Override
    protected void initializeView() {
    	super.initializeView();
		// Android requires window features to be requested before setContentView, so this order
		// must stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.display_size);
		
		// Add the header
		TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 42);
	}
	
	@Override
	protected void loadSettings() {
		Log.d(TAG, "loadSettings()");
		
		super.loadSettings();
		
		if (App.DB==null)
			return;
		
		View view = null;
		RadioGroup group = null;
		TextView textView = null;
		int iSize = 0;
		ArrayList<FontSettingsActivity.DisplayEntry> list = FontSettingsActivity.DisplayEntry.getAll();
		for(int i=0; i<list.size(); i++) {
			FontSettingsActivity.DisplayEntry entry = list.get(i);
			
			view = findViewById(entry.resId);
			
			group = (RadioGroup)view.findViewById(R.id.radioGroup);
			
			// Same keying order as saveSettings, so each size is read back from where it was
			// written.
			if (entry.sPrefName!=null && entry.sPrefName.length()>0)
				iSize = DejaLink.loadDisplaySize(entry.sPrefName);
			else if (entry.resId==R.id.CalendarDay)
				iSize = DejaLink.loadDisplaySize(entry.cClass, 1);
			else
				iSize = DejaLink.loadDisplaySize(entry.cClass, 0);
			// Sizes 1, 2 and 3 map to business, delightful and micro; any other value checks
			// nothing and leaves the group as the layout set it.
			switch(iSize) {
			case 1:
				group.check(R.id.sizeBusiness);
				break;
			case 2:
				group.check(R.id.sizeDelightful);
				break;
			case 3:
				group.check(R.id.sizeMicro);
				break;
			}
			textView = ((TextView)view.findViewById(R.id.textLabel));
			if (entry.iType==TYPE_LIST)
				textView.setText(R.string.list);
			else if (entry.iType==TYPE_VIEW)
				textView.setText(R.string.view);
			else if (entry.iType==TYPE_EDIT)
				textView.setText(R.string.edit);
			else if (entry.iType==TYPE_OTHER) {
				if (entry.resId==R.id.CalendarDay)
					textView.setText(R.string.Day);
				else if (entry.resId==R.id.CalendarWeek)
					textView.setText(R.string.Week);
			}
			else if (entry.iType==TYPE_WIDGET) {
				if (entry.resId==R.id.WidgetTodayLarge)
					textView.setText(getString(R.string.widget_today_large));
				else if (entry.resId==R.id.WidgetMonthView)
					textView.setText(getString(R.string.widget_month_view));
				else if (entry.resId==R.id.WidgetTasksLarge)
					textView.setText(getString(R.string.widget_tasks_large));
				else if (entry.resId==R.id.WidgetContactLarge)
					textView.setText(getString(R.string.widget_contacts_large));
				else if (entry.resId==R.id.WidgetMemosLarge)
					textView.setText(getString(R.string.widget_memos_large));
			}
		}
	}

    @Override
    protected void saveSettings() {
    	super.saveSettings();
    	
    	if (App.DB==null)
    		return;

		App.DB.beginTransaction("DisplaySizeActivity.saveSettings()");
		
		int iSize = 0;
		ArrayList<FontSettingsActivity.DisplayEntry> list = FontSettingsActivity.DisplayEntry.getAll();
		for(int i=0; i<list.size(); i++) {
			FontSettingsActivity.DisplayEntry entry = list.get(i);
			
			// An unchecked group returns -1, which resToSize turns into 1, so every entry saves a
			// size from 1 to 3.
			iSize = resToSize(((RadioGroup)findViewById(entry.resId).findViewById(R.id.radioGroup)).getCheckedRadioButtonId());
			if (entry.sPrefName!=null && entry.sPrefName.length()>0)
				DejaLink.saveDisplaySize(entry.sPrefName, iSize);
			else if (entry.resId==R.id.CalendarDay)
				DejaLink.saveDisplaySize(entry.cClass, iSize, 1);
			else
				DejaLink.saveDisplaySize(entry.cClass, iSize, 0);
		}
		
		App.DB.endTransaction();
		App.DB.checkCommitPrefs(true);
    }
    
    /**
     * Reverse of the switch in loadSettings; any unknown id falls through to 1, the business size.
     */
    private static int resToSize(int iRes) {
    	switch(iRes) {
    	case R.id.sizeDelightful:
    		return 2;
    	case R.id.sizeMicro:
    		return 3;
    	case R.id.sizeBusiness:
    	default:
    		return 1;
    	}
    }
    
    private static int sizeToRes(int iSize) {
    	switch(iSize) {
    	case 1:
    		return R.id.sizeBusiness;
    	case 3:
    		return R.id.sizeMicro;
    	case 2:
    	default:
    		return R.id.sizeDelightful;
    	}
    }
}
