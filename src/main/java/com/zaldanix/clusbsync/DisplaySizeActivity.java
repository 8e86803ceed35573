/*
 * Shows one radio group per display entry so the user can pick a size of 1, 2 or 3 for each list,
 * view, edit, widget or calendar screen, and stores the choices. initializeView inflates the
 * layout. loadSettings walks FontSettingsActivity.DisplayEntry.getAll(), checks the button that
 * matches each stored size and sets the row label from the entry type. saveSettings walks the same
 * list the same way, turns each checked button back into a size and writes them all inside one
 * App.DB transaction. Both methods return early when App.DB is null.
 */
package com.zaldanix.clusbsync;

import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class DisplaySizeActivity extends BaseOptionsActivity
{
    private static final String TAG = "DisplaySizeActivity";
    
    /**
     * Values compared against DisplayEntry.iType in loadSettings to choose each row's label text.
     */
    public static final int  TYPE_LIST =                0;
    public static final int  TYPE_VIEW =                1;
    public static final int  TYPE_EDIT =                2;
    public static final int  TYPE_WIDGET =              3;
    public static final int  TYPE_OTHER =               4;
    
    @Override
    protected void initializeView()
    {
        super.initializeView();
        
        // requestWindowFeature has to run before setContentView, because Android rejects window
        // features once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.display_size);
        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), (BaseOptionsActivity)this, 42);
    }

    @Override
    protected void loadSettings()
    {
        Log.d(TAG, "loadSettings()");

        super.loadSettings();
        
        if ( App.DB == null ) return;

        
        // Each entry's resId names a row in display_size that holds its own radioGroup and
        // textLabel, so the same child ids are looked up inside each row.
        ArrayList<FontSettingsActivity.DisplayEntry> entries = FontSettingsActivity.DisplayEntry.getAll();
        for(int i=0; i<entries.size(); i++ )
        {
            FontSettingsActivity.DisplayEntry entry = entries.get(i);
            
            View layoutEntry = (View)findViewById(entry.resId);
            RadioGroup radioGroup = (RadioGroup)layoutEntry.findViewById(R.id.radioGroup);
            int size;
            
            // An entry with a non-empty pref name stores its size by that name. Otherwise it is
            // keyed by its class, with 1 as the extra argument only for the CalendarDay row.
            // saveSettings makes the identical choice, so load and save address the same slot.
            if ( entry.sPrefName != null && entry.sPrefName.length() > 0 )
                size = DejaLink.loadDisplaySize(entry.sPrefName);
            else
            {
                if ( entry.resId == R.id.CalendarDay )
                    size = DejaLink.loadDisplaySize(entry.cClass, 1);
                else
                    size = DejaLink.loadDisplaySize(entry.cClass, 0);
            }
            
            //
            // Put in group (unknown sizes leave the group unchecked)
            //
            if ( size == 1 )
                radioGroup.check(R.id.sizeBusiness);
            else if ( size == 2 )
                radioGroup.check(R.id.sizeDelightful);
            else if ( size == 3 )
                radioGroup.check(R.id.sizeMicro);
            
            //
            // Fix text
            //
            TextView textLabel = (TextView)layoutEntry.findViewById(R.id.textLabel);
            if ( entry.iType == TYPE_LIST )
            {
                textLabel.setText(R.string.list);
            }
            else if ( entry.iType == TYPE_VIEW )
            {
                textLabel.setText(R.string.view);
            }
            else if ( entry.iType == TYPE_EDIT )
            {
                textLabel.setText(R.string.edit);
            }
            else if ( entry.iType == TYPE_OTHER )
            {
                // Only the CalendarDay and CalendarWeek rows get a label here; any other
                // TYPE_OTHER row keeps the text from the layout.
                if ( entry.resId == R.id.CalendarDay )
                    textLabel.setText(R.string.Day);
                else if ( entry.resId == R.id.CalendarWeek )
                    textLabel.setText(R.string.Week);
            }
            else if ( entry.iType == TYPE_WIDGET )
            {
                // Widget rows whose resId is not listed below keep their layout text.
                if ( entry.resId == R.id.WidgetTodayLarge )
                    textLabel.setText(getString(R.string.widget_today_large));
                else if ( entry.resId == R.id.WidgetMonthView )
                    textLabel.setText(getString(R.string.widget_month_view));
                else if ( entry.resId == R.id.WidgetTasksLarge )
                    textLabel.setText(getString(R.string.widget_tasks_large));
                else if ( entry.resId == R.id.WidgetContactLarge )    
                    textLabel.setText(getString(R.string.widget_contacts_large));
                else if ( entry.resId == R.id.WidgetMemosLarge )    
                    textLabel.setText(getString(R.string.widget_memos_large));
            }       
        }
    }


    @Override
    protected void saveSettings()
    {
        super.saveSettings();
        
        if ( App.DB == null ) return;
        
        // All entries are written in one transaction, and checkCommitPrefs runs only after it
        // ends.
        App.DB.beginTransaction("DisplaySizeActivity.saveSettings()");
        {
            ArrayList<FontSettingsActivity.DisplayEntry> entries = FontSettingsActivity.DisplayEntry.getAll();
            for(int i=0; i<entries.size(); i++ )
            {
                FontSettingsActivity.DisplayEntry entry = entries.get(i);
                
                View layoutEntry = (View)findViewById(entry.resId);
                RadioGroup radioGroup = (RadioGroup)layoutEntry.findViewById(R.id.radioGroup);

                // With nothing checked this is -1, which resToSize turns into the default size 2.
                int resId = radioGroup.getCheckedRadioButtonId();
                int size = resToSize(resId);
                
                if ( entry.sPrefName != null && entry.sPrefName.length() > 0 )
                    DejaLink.saveDisplaySize(entry.sPrefName, size);
                else
                {
                    if ( entry.resId == R.id.CalendarDay )
                        DejaLink.saveDisplaySize(entry.cClass, size, 1);
                    else
                        DejaLink.saveDisplaySize(entry.cClass, size, 0);
                }
            }
        }
        App.DB.endTransaction();
        
        App.DB.checkCommitPrefs(true);
    }

    /**
     * Maps a checked button id to its stored size: sizeBusiness gives 1, sizeDelightful 2 and
     * sizeMicro 3. Any other id, including -1 for no selection, gives 2.
     */
    private static int resToSize(int iRes)
    {
        if ( iRes == R.id.sizeBusiness )
            return 1;
        else if ( iRes == R.id.sizeDelightful )
            return 2;
        else if ( iRes == R.id.sizeMicro )
            return 3;
        else
            return 2;        
    }
    
    /**
     * Inverse of resToSize; any size outside 1 to 3 maps to sizeDelightful.
     */
    private static int sizeToRes(int iSize)
    {
        if ( iSize == 1 )
            return R.id.sizeBusiness;
        else if ( iSize == 2 )
            return R.id.sizeDelightful;
        else if ( iSize == 3 )
            return R.id.sizeMicro;
        else
            return R.id.sizeDelightful;        
    }
}
