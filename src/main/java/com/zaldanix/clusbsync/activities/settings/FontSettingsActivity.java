/*
 * Lets the user choose the app font and the display sizes for groups of screens: lists, detail
 * views, edit screens, home-screen widgets, and the calendar day and week views.
 * DisplayEntry.getAll() is a fixed table that pairs each layout id with an activity class or a
 * widget preference name, plus a group type. getSetting, saveType, setOtherSize and saveSettings
 * all walk that table. A combined display-size spinner is kept in step with the four group
 * spinners, and option 0 ("custom") stands for a mixed group. loadSettings fills the spinners from
 * stored sizes, and saveSettings writes either one global size or per-group sizes inside a DB
 * transaction.
 */
package com.zaldanix.clusbsync.activities.settings;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.WidgetHelper;
import com.zaldanix.clusbsync.activities.BaseOptionsActivity;
import com.zaldanix.clusbsync.activities.contacts.ContactEditActivity;
import com.zaldanix.clusbsync.activities.contacts.ContactViewActivity;
import com.zaldanix.clusbsync.activities.contacts.ContactsListActivity;
import com.zaldanix.clusbsync.activities.events.EventActivity;
import com.zaldanix.clusbsync.activities.events.EventViewActivity;
import com.zaldanix.clusbsync.activities.events.EventsListActivity;
import com.zaldanix.clusbsync.activities.events.EventsWeekViewActivity;
import com.zaldanix.clusbsync.activities.expenses.ExpenseActivity;
import com.zaldanix.clusbsync.activities.expenses.ExpenseViewActivity;
import com.zaldanix.clusbsync.activities.expenses.ExpensesListActivity;
import com.zaldanix.clusbsync.activities.history.HistoryEditActivity;
import com.zaldanix.clusbsync.activities.history.HistoryListActivity;
import com.zaldanix.clusbsync.activities.history.HistoryViewActivity;
import com.zaldanix.clusbsync.activities.memos.MemoActivity;
import com.zaldanix.clusbsync.activities.memos.MemoViewActivity;
import com.zaldanix.clusbsync.activities.memos.MemosListActivity;
import com.zaldanix.clusbsync.activities.tasks.TaskActivity;
import com.zaldanix.clusbsync.activities.tasks.TaskViewActivity;
import com.zaldanix.clusbsync.activities.tasks.TasksListActivity;
import com.zaldanix.clusbsync.controls.SettingsCheckBox;
import com.zaldanix.clusbsync.controls.SettingsClickable;
import com.zaldanix.clusbsync.controls.SettingsSpinner;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;

import java.util.ArrayList;

public class FontSettingsActivity extends BaseOptionsActivity
{
    /**
     * Log tag for the Log.d calls in loadSettings and saveSettings.
     */
    private static final String   TAG                   = "FontSettingsActivity";

    /**
     * Group codes kept in DisplayEntry.iType. getSetting, saveType and setOtherSize select table
     * rows by comparing against them.
     */
    public static final int       TYPE_LIST             = 0;
    public static final int       TYPE_VIEW             = 1;
    public static final int       TYPE_EDIT             = 2;
    public static final int       TYPE_WIDGET           = 3;
    /**
     * Only the two EventsWeekViewActivity rows use this group. It has no spinner of its own and
     * follows the combined display-size spinner through setOtherSize.
     */
    public static final int       TYPE_OTHER            = 4; // Like weekly or day view
    /**
     * Request code for the advanced display-size screen; onActivityResult matches on it to reload
     * the spinners.
     */
    private static final int      ACTIVITY_ADVANCED     = 3000;
    
    // Used with TYPE_WIDGET to set properties, not activites.
    public static class DisplayEntry
    {
        /**
         * Layout id of the row. saveSettings and setOtherSize compare it with R.id.CalendarDay to
         * choose the variant argument 1; every other row uses 0.
         */
        public int      resId;
        public Class<?              extends Activity> cClass;
        public int      iType;
        /**
         * Null for activity rows. When it is non-empty, every reader and writer in this class uses
         * it as the size key instead of cClass.
         */
        public String   sPrefName       = null;

        /**
         * Activity row: the size is stored against the class through
         * DejaLink.loadDisplaySize(cClass, variant) and saveDisplaySize.
         */
        public DisplayEntry(int resId, Class<? extends Activity> cClass, int iType)
        {
            this.resId  = resId;
            this.cClass = cClass;
            this.iType  = iType;
        }
        
        /**
         * Widget row: the size is stored under a named preference, and cClass stays null.
         */
        public DisplayEntry(int resId, String sPrefName, int iType)
        {
            this.resId      = resId;
            this.sPrefName  = sPrefName;
            this.iType      = iType;
        }
        
        /**
         * Builds a new list on each call, so callers may loop over it freely. Each group type 0 to
         * 4 has at least one row, which means getSetting never returns -1 for these constants.
         */
        public static ArrayList<DisplayEntry> getAll()
        {
            ArrayList<DisplayEntry> list = new ArrayList<DisplayEntry>();
            
            list.add(new DisplayEntry(R.id.ContactList,         ContactsListActivity.class, TYPE_LIST));
            list.add(new DisplayEntry(R.id.CalendarList,        EventsListActivity.class, TYPE_LIST));
            list.add(new DisplayEntry(R.id.TaskList,            TasksListActivity.class, TYPE_LIST));
            list.add(new DisplayEntry(R.id.MemoList,            MemosListActivity.class, TYPE_LIST));
            list.add(new DisplayEntry(R.id.ExpenseList,         ExpensesListActivity.class, TYPE_LIST));
            list.add(new DisplayEntry(R.id.JournalList,         HistoryListActivity.class, TYPE_LIST));

            list.add(new DisplayEntry(R.id.ContactView,         ContactViewActivity.class, TYPE_VIEW));
            list.add(new DisplayEntry(R.id.CalendarView,        EventViewActivity.class, TYPE_VIEW));
            list.add(new DisplayEntry(R.id.TaskView,            TaskViewActivity.class, TYPE_VIEW));
            list.add(new DisplayEntry(R.id.MemoView,            MemoViewActivity.class, TYPE_VIEW));
            list.add(new DisplayEntry(R.id.ExpenseView,         ExpenseViewActivity.class, TYPE_VIEW));
            list.add(new DisplayEntry(R.id.JournalView,         HistoryViewActivity.class, TYPE_VIEW));

            list.add(new DisplayEntry(R.id.ContactEdit,         ContactEditActivity.class, TYPE_EDIT));
            list.add(new DisplayEntry(R.id.CalendarEdit,        EventActivity.class, TYPE_EDIT));
            list.add(new DisplayEntry(R.id.TaskEdit,            TaskActivity.class, TYPE_EDIT));
            list.add(new DisplayEntry(R.id.MemoEdit,            MemoActivity.class, TYPE_EDIT));
            list.add(new DisplayEntry(R.id.ExpenseEdit,         ExpenseActivity.class, TYPE_EDIT));
            list.add(new DisplayEntry(R.id.JournalEdit,         HistoryEditActivity.class, TYPE_EDIT));
            
            // Both rows point at the same class. When writing, they are told apart only by the
            // variant argument (1 for CalendarDay, 0 otherwise).
            list.add(new DisplayEntry(R.id.CalendarDay,         EventsWeekViewActivity.class, TYPE_OTHER));
            list.add(new DisplayEntry(R.id.CalendarWeek,        EventsWeekViewActivity.class, TYPE_OTHER));

            list.add(new DisplayEntry(R.id.WidgetTodayLarge,   "widgetTodayLargeDisplaySize", TYPE_WIDGET));
            list.add(new DisplayEntry(R.id.WidgetMonthView,    "widgetMonthViewDisplaySize", TYPE_WIDGET));
            list.add(new DisplayEntry(R.id.WidgetTasksLarge,   "widgetTasksLargeDisplaySize", TYPE_WIDGET));
            list.add(new DisplayEntry(R.id.WidgetContactLarge, "widgetContactsLargeDisplaySize", TYPE_WIDGET));
            list.add(new DisplayEntry(R.id.WidgetMemosLarge,   "widgetMemosLargeDisplaySize", TYPE_WIDGET));
            
            return(list);
        }
    }  
    
    /**
     * Group spinners hold size ids. Id 0 is the appended "custom" option and means the stored
     * sizes in that group differ.
     */
    private SettingsSpinner   m_spinnerList           = null;
    private SettingsSpinner   m_spinnerView           = null;
    private SettingsSpinner   m_spinnerEdit           = null;
    private SettingsSpinner   m_spinnerWidget         = null;
    private SettingsClickable m_advanced              = null;
    private SettingsSpinner   m_spinnerFont           = null;
    /**
     * Combined spinner: a non-zero value means one size covers every group, including the calendar
     * rows.
     */
    private SettingsSpinner   m_spinnerDisplaySize    = null;
    private SettingsCheckBox  m_checkNoteMonospace    = null;
    
    @Override
    protected void initializeView()
    {
        super.initializeView();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.font_settings);
        
        // Adds the title bar into the layout's title container before the rest of the views are
        // bound.
        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 41);
        
        m_spinnerFont = (SettingsSpinner) findViewById(R.id.SpinnerFont);
        // Each option carries a font id and a typeface from getFont, which lets the spinner show
        // every entry in its own font.
        m_spinnerFont.addOption(getContext().getString(R.string.font_system),    0,   getFont(getContext(), 0, false));
        
        // Only one of the two second entries is offered, depending on App.isPlanPlus. A stored
        // font id with no matching option is therefore possible.
        if(App.isPlanPlus(getContext())==true)
            m_spinnerFont.addOption(getContext().getString(R.string.font_open_sans), 7,    getFont(getContext(), 7, false));
        else
            m_spinnerFont.addOption(getContext().getString(R.string.font_dejaoffice), 5,    getFont(getContext(), 5, false));
        
        // Extra fonts are only offered when the "showMoreFonts" preference is set
        if(App.getPrefLong("showMoreFonts", 0)==1)
        {
            // Offered only when the showMoreFonts preference is exactly 1; with the default 0 the
            // list has two entries.
            m_spinnerFont.addOption(getContext().getString(R.string.font_monospace), 2,    getFont(getContext(), 2, false));
            m_spinnerFont.addOption(getContext().getString(R.string.font_sansserif), 4,    getFont(getContext(), 4, false));
            m_spinnerFont.addOption(getContext().getString(R.string.font_serif),     3,    getFont(getContext(), 3, false));
        }

        m_spinnerFont.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                public void onItemSelected(AdapterView<?> parent, View arg1, int arg2, long arg3)
                {
                    // Without an open database the preference write below can't be made, so the
                    // selection is ignored.
                    if(App.DB==null)
                        return;
        
                    long   lFontNew   = m_spinnerFont.getItemLong(arg2);
        
                    // loadSettings sets this spinner from code and can fire this listener. The
                    // comparison with the inherited m_lFontID prevents a save and restart when the
                    // font has not actually changed.
                    if(lFontNew!=m_lFontID)
                    {
                        // Saved
                        App.setPrefLong("font", lFontNew);
        
                        // Apply the new font right away and restart this screen
                        loadFont(getContext(), (int) lFontNew);
                        // finish() followed by startActivity(getIntent()) recreates this screen,
                        // so every view is rebuilt with the font that loadFont just applied.
                        finish();
                        startActivity(getIntent());
                    }
                }
        
                public void onNothingSelected(AdapterView<?> arg0)
                {
                }
            });

        
        m_spinnerList = (SettingsSpinner) findViewById(R.id.SpinnerList);
        // The size options come from addDisplayOptions, then "custom" is appended with id 0 and
        // selected as the starting value. The same three steps repeat for each size spinner.
        m_spinnerList.addDisplayOptions(this);
        m_spinnerList.addOption(getString(R.string.custom), 0);
        m_spinnerList.setOption(0);
        
        m_spinnerView = (SettingsSpinner) findViewById(R.id.SpinnerView);
        m_spinnerView.addDisplayOptions(this);
        m_spinnerView.addOption(getString(R.string.custom), 0);
        m_spinnerView.setOption(0);
        
        m_spinnerEdit = (SettingsSpinner) findViewById(R.id.SpinnerEdit);
        m_spinnerEdit.addDisplayOptions(this);
        m_spinnerEdit.addOption(getString(R.string.custom), 0);
        m_spinnerEdit.setOption(0);
        
        m_spinnerWidget = (SettingsSpinner) findViewById(R.id.SpinnerWidget);
        m_spinnerWidget.addDisplayOptions(this);
        m_spinnerWidget.addOption(getString(R.string.custom), 0);
        m_spinnerWidget.setOption(0);

        m_spinnerDisplaySize = (SettingsSpinner) findViewById(R.id.SpinnerDisplaySize);
        m_spinnerDisplaySize.addDisplayOptions(this);
        m_spinnerDisplaySize.addOption(getString(R.string.custom), 0);
        m_spinnerDisplaySize.setOption(0);
        m_spinnerDisplaySize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    // The spinner's option id, not its position, is used as the size, for example
                    // 3.
                    int iSize                 = (int) m_spinnerDisplaySize.getItemLong(position);
                    
                    // Picking "custom" here leaves the groups as they are, because there is no
                    // single size to spread.
                    if(iSize==0) // Don't allow custom
                        return;
                    
                    // Example: choosing size 3 sets all four group spinners to 3. setOtherSize(3)
                    // then writes 3 for both calendar rows at once, without waiting for
                    // saveSettings.
                    m_spinnerList.setOption(iSize);
                    m_spinnerView.setOption(iSize);
                    m_spinnerEdit.setOption(iSize);
                    m_spinnerWidget.setOption(iSize);

                    setOtherSize(iSize);
                }

                public void onNothingSelected(AdapterView<?> parent)
                {
                }
            });
        
        // Call setOnItemSelectedListener after setOption() so it only doesn't get called for setOption()
        m_spinnerList.setOnItemSelectedListener(new SpinnerSelectedListener(m_spinnerList));
        m_spinnerView.setOnItemSelectedListener(new SpinnerSelectedListener(m_spinnerView));
        m_spinnerEdit.setOnItemSelectedListener(new SpinnerSelectedListener(m_spinnerEdit));
        m_spinnerWidget.setOnItemSelectedListener(new SpinnerSelectedListener(m_spinnerWidget));
        
        m_advanced = (SettingsClickable) findViewById(R.id.ButtonAdvanced);
        m_advanced.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Opens the finer-grained size screen; onActivityResult reloads everything when it
                // returns.
                Intent intent = new Intent(FontSettingsActivity.this, DisplaySizeActivity.class);
                startActivityForResult(intent, ACTIVITY_ADVANCED);
            }
        });
        
        m_checkNoteMonospace = (SettingsCheckBox) findViewById(R.id.CheckBoxNoteMonospace);
    }

    @Override
    protected void loadSettings()
    {
        Log.d(TAG, "loadSettings()");
        // The base class runs first. The DB check then skips loading when there is no database,
        // leaving the "custom" defaults from initializeView.
        super.loadSettings();

        if(App.DB==null)
            return;

        // Font id 5 is used when no font preference has been stored.
        m_spinnerFont.setOption(App.getPrefLong("font", 5)); // second parameter is the default option
        
        // getSetting returns 0 when a group's stored sizes differ, so that group's spinner shows
        // "custom".
        m_spinnerList.setOption(getSetting(TYPE_LIST));
        m_spinnerView.setOption(getSetting(TYPE_VIEW));
        m_spinnerEdit.setOption(getSetting(TYPE_EDIT));
        m_spinnerWidget.setOption(getSetting(TYPE_WIDGET));
        
        // The combined spinner shows the shared size only when the groups, the calendar rows and
        // the list spinner all agree. Otherwise it shows "custom".
        if(areAllSettingsSame()==true)
            m_spinnerDisplaySize.setOption(m_spinnerList.getSelectedItemLong());
        else
            m_spinnerDisplaySize.setOption(0);
        
        // The checkbox is ticked only when the stored value is exactly 1; any other value leaves
        // it clear.
        m_checkNoteMonospace.setChecked(App.getPrefLong("noteMonospaceFont")==1);
    }

    /**
     * True only when the four group spinners, the stored TYPE_OTHER size, and both stored calendar
     * sizes (variants 1 and 0) all equal the list spinner's value.
     */
    private boolean areAllSettingsSame()
    {
        boolean bDay  = false;
        boolean bWeek = false;
        long    lList = m_spinnerList.getSelectedItemLong();
        // Variant 1 is the one saveSettings uses when writing the CalendarDay row.
        bDay  = DejaLink.loadDisplaySize(EventsWeekViewActivity.class, 1)==lList;
        bWeek = DejaLink.loadDisplaySize(EventsWeekViewActivity.class, 0)==lList;

        // Make sure all are the same
        return(  m_spinnerList.getSelectedItemLong()==m_spinnerView.getSelectedItemLong() 
              && m_spinnerView.getSelectedItemLong()==m_spinnerEdit.getSelectedItemLong()
              && m_spinnerWidget.getSelectedItemLong()==m_spinnerEdit.getSelectedItemLong()
              && m_spinnerEdit.getSelectedItemLong()==getSetting(TYPE_OTHER)
              && bDay==true
              && bWeek==true);
    }
    
    /**
     * Reads the stored size of every row in the group. Example: if all six list rows hold 3, it
     * returns 3; if one holds 2, it returns 0, which means "custom".
     */
    private int getSetting(int iType)
    {
        ArrayList<DisplayEntry>   list    = DisplayEntry.getAll();
        boolean                   bSame   = true;
        int                       iValue  = -1;
        
        for(int i=0; i<list.size(); i++)
        {
            DisplayEntry entry = list.get(i);
            if(entry.iType==iType)
            {
                int iCurrent = 0;
                if(entry.sPrefName!=null && entry.sPrefName.length()>0)
                    iCurrent = DejaLink.loadDisplaySize(entry.sPrefName);
                else
                    iCurrent = DejaLink.loadDisplaySize(entry.cClass, 0);
                // The first matching row seeds iValue, and each later row is compared with it.
                if(iValue==-1)
                    iValue = iCurrent;
                if(iValue!=iCurrent)
                    bSame = false;
            }
        }
        
        if(bSame==true)
            return(iValue);
        return(0);
    }

    @Override
    protected void saveSettings()
    {
        super.saveSettings();

        if(App.DB==null)
            return;
        
        // The transaction wraps every preference write below, and it ends before checkCommitPrefs
        // runs.
        App.DB.beginTransaction("FontSettingsActivity.saveSettings()");
        App.setPrefLong("font",  m_spinnerFont.getSelectedItemLong());
        
        int iSize = (int) m_spinnerDisplaySize.getSelectedItemLong();
        // The global path runs only when the combined spinner holds a real size and every group,
        // including the calendar rows, still agrees.
        if(iSize!=0 && areAllSettingsSame()==true)
        {
            Log.d(TAG, "Saving global: " +iSize);
            ArrayList<DisplayEntry>  list = DisplayEntry.getAll();
            for(int i=0; i<list.size(); i++)
            {
                DisplayEntry entry = list.get(i);
                if(entry.sPrefName!=null && entry.sPrefName.length()>0)
                {
                    DejaLink.saveDisplaySize(entry.sPrefName, iSize);
                }
                else
                {
                    // Only the CalendarDay row is written with variant 1, which matches what
                    // areAllSettingsSame reads back.
                    if(entry.resId==R.id.CalendarDay)
                        DejaLink.saveDisplaySize(entry.cClass, iSize, 1);
                    else
                        DejaLink.saveDisplaySize(entry.cClass, iSize, 0);
                }
            }
            // Runs after the per-row writes and before the global key is stored. The order is
            // clear, then save the value under DejaLink.DISPLAYSIZE_KEY_ALL.
            DejaLink.clearDisplaySizes(getContext());
            DejaLink.saveDisplaySize(DejaLink.DISPLAYSIZE_KEY_ALL, iSize);
        }
        else
        {
            // Per-group path: saveType skips any group whose spinner is on "custom", so stored
            // mixed sizes in that group are left as they are.
            Log.d(TAG, "Saving individual: " +m_spinnerList.getSelectedItemLong());
            saveType(m_spinnerList,   TYPE_LIST);
            saveType(m_spinnerView,   TYPE_VIEW);
            saveType(m_spinnerEdit,   TYPE_EDIT);
            saveType(m_spinnerWidget, TYPE_WIDGET);
        }
        
        App.setPrefLong("noteMonospaceFont", (m_checkNoteMonospace.isChecked()==true ? 1 : 0));
        
        App.DB.endTransaction();
        // Called after endTransaction with true. The widgets are refreshed afterwards so that new
        // sizes and the monospace setting appear on them.
        App.DB.checkCommitPrefs(true);
        WidgetHelper.updateWidgets(getContext(), false);
    }
    
    /**
     * Writes the spinner's size to every row of the given group. A value of 0 ("custom") writes
     * nothing, and activity rows always use variant 0.
     */
    private void saveType(SettingsSpinner s, int iType)
    {
        int iSize = (int) s.getSelectedItemLong();
        if(iSize==0)
            return;
        
        ArrayList<DisplayEntry>  list = DisplayEntry.getAll();
        for(int i=0; i<list.size(); i++)
        {
            DisplayEntry entry = list.get(i);
            if(entry.iType==iType)
            {
                if(entry.sPrefName!=null && entry.sPrefName.length()>0)
                    DejaLink.saveDisplaySize(entry.sPrefName, iSize);
                else
                    DejaLink.saveDisplaySize(entry.cClass, iSize, 0);
            }
        }
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        // Sizes may have changed while this screen was hidden. If the groups no longer agree, the
        // combined spinner drops back to "custom" but is not switched to a size.
        if(areAllSettingsSame()==false)
            m_spinnerDisplaySize.setOption(0);
    }
    
    /**
     * Listener for one group spinner. When a change brings all groups into line, it moves the
     * combined spinner to the shared size.
     */
    private class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener
    {
        SettingsSpinner m_spinner = null;
        
        SpinnerSelectedListener(SettingsSpinner s)
        {
            m_spinner = s;
        }
        
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            SettingsSpinner.Option option = (SettingsSpinner.Option) m_spinner.getItemAtPosition(position);
            // "Custom" selections, including those that initializeView and loadSettings make from
            // code, never move the combined spinner.
            if(option.m_id==0)
                return;
            long lSelectedSize  = m_spinnerDisplaySize.getSelectedItemLong();
            long lNewSize       = 0;
            
            // Example: if list, view, edit and widget are all 2 and the stored TYPE_OTHER size is
            // 2, then lNewSize becomes 2; any mismatch leaves it at 0.
            if(m_spinnerList.getSelectedItemLong()==m_spinnerView.getSelectedItemLong() 
                    && m_spinnerView.getSelectedItemLong()==m_spinnerEdit.getSelectedItemLong()
                    && m_spinnerEdit.getSelectedItemLong()==m_spinnerWidget.getSelectedItemLong()
                    && m_spinnerEdit.getSelectedItemLong()==getSetting(TYPE_OTHER))
            {
                lNewSize = m_spinnerList.getSelectedItemLong();
            }
            
            // Only moves the combined spinner to a new real size. A mismatch does not reset it to
            // "custom"; onResume and loadSettings handle that.
            if(lSelectedSize!=lNewSize && lNewSize!=0)
                m_spinnerDisplaySize.setOption(lNewSize);
        }

        public void onNothingSelected(AdapterView<?> parent)
        {
        }
    }
    
    /**
     * Writes the size straight to storage for every TYPE_OTHER row when it is called, outside the
     * transaction used in saveSettings. CalendarDay uses variant 1.
     */
    protected void setOtherSize(int iSize)
    {
        ArrayList<DisplayEntry>  list = DisplayEntry.getAll();
        for(int i=0; i<list.size(); i++)
        {
            DisplayEntry entry = list.get(i);
            if(entry.iType==TYPE_OTHER)
            {
                if(entry.sPrefName!=null && entry.sPrefName.length()>0)
                    DejaLink.saveDisplaySize(entry.sPrefName, iSize);
                else
                {
                    if(entry.resId==R.id.CalendarDay)
                        DejaLink.saveDisplaySize(entry.cClass, iSize, 1);
                    else
                        DejaLink.saveDisplaySize(entry.cClass, iSize, 0);
                }
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode)
        {
            // Any return from the advanced screen reloads every spinner from storage, whatever the
            // result code, so edits made there show up here.
            case ACTIVITY_ADVANCED: 
                loadSettings();
                break;
        }
    }    
}
