/*
 * Lets the user pick app screens from an icon grid and turns the picks into home-screen shortcuts,
 * either as a wizard step or on its own in standalone mode. initializeView chooses the button bar
 * from the standalone extra and builds the grid in initializeGridView, whose adapter holds
 * IconEntry objects; each item click flips an entry's m_bSelected flag. getShortcutsString maps
 * the selected entries to activity class names joined by semicolons. In the wizard,
 * fillIntentWithSettings passes that string on; in standalone mode, onNext hands it to
 * createShortcuts. On SDK 26 and later, createShortcuts stops after the first entry it adds
 * without an exception, and an IntentSender relaunches this activity with ACTION_CREATE_SHORTCUTS
 * and the next index, so onCreate and onCreateShortcuts work through the list one entry per
 * launch.
 */
package com.zaldanix.clusbsync.activities.wizard;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.Icons;
import com.zaldanix.clusbsync.Icons.IconType;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.Shortcuts;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.BaseWizardActivity;
import com.zaldanix.clusbsync.activities.alarms.AlarmAppListActivity;
import com.zaldanix.clusbsync.activities.contacts.ContactsListActivity;
import com.zaldanix.clusbsync.activities.events.EventsListActivity;
import com.zaldanix.clusbsync.activities.expenses.ExpensesListActivity;
import com.zaldanix.clusbsync.activities.history.HistoryListActivity;
import com.zaldanix.clusbsync.activities.memos.MemosListActivity;
import com.zaldanix.clusbsync.activities.other.SyncNowActivity;
import com.zaldanix.clusbsync.activities.tasks.TasksListActivity;
import com.zaldanix.clusbsync.activities.templates.TemplateListActivity;
import com.zaldanix.clusbsync.activities.today.TodayListActivity;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;

import java.util.ArrayList;
import java.util.HashMap;

public class WizardShortcutsActivity extends BaseWizardActivity
{
    @SuppressWarnings("unused")
    public static final String TAG = "WizardShortutsActivity";
    /**
     * Action that makes onCreate route a launch of this activity to onCreateShortcuts; every
     * intent sender built in this class carries it.
     */
    public static final String ACTION_CREATE_SHORTCUTS = "com.zaldanix.clusbsync.CREATE_SHORTCUTS";
    /**
     * Extra key used with two value types: fillIntentWithSettings stores the semicolon-joined
     * string, while the create-shortcut intents store a String array under the same key.
     */
    public static final String EXTRA_SHORTCUTS = "extraDJOShortcuts";
    /**
     * Extra key for the position in the shortcut array to create next; onCreateShortcuts treats a
     * missing value as 0.
     */
    public static final String EXTRA_SHORTCUT_INDEX = "extraDJOShortcutIndex";
    /**
     * When true, the screen runs outside the wizard: the Done bar replaces the wizard buttons, and
     * Next creates the shortcuts at once instead of advancing.
     */
    public static final String EXTRA_IS_STANDALONE = "extraStandalone";

    /**
     * Checked state per button view id, kept up to date by setupButton's click listener; an id
     * with no entry counts as unchecked.
     */
    protected HashMap<Integer, Boolean> m_mapIdsChecked = new HashMap<Integer, Boolean>();
    protected boolean                  m_bIsStandalone = false;

    /**
     * Entry ids stored in IconEntry.m_iID; getShortcutsString maps each one to an activity class,
     * and the adapter returns them from getItemId.
     */
    private static final int ID_CONTACTS   = 1;
    private static final int ID_CALENDAR   = 2;
    private static final int ID_TASKS      = 3;
    private static final int ID_NOTES      = 4;
    private static final int ID_TODAYVIEW  = 5;
    private static final int ID_EXPENSES   = 6;
    private static final int ID_HISTORY    = 7;
    private static final int ID_ALARMS     = 8;
    private static final int ID_SYNC       = 9;
    private static final int ID_TEMPLATES  = 10;

    /**
     * Adapter behind the icon grid; getShortcutsString reads the selections back from it, so
     * initializeGridView must have built it before that method runs.
     */
    private IconListAdapter m_cGridData = null;

    @Override
    protected void initializeView()
    {
        super.initializeView();
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wizard_shortcuts);

        // The flag is read before any layout choice because both this method and onNext branch on
        // it.
        m_bIsStandalone = getIntent().getBooleanExtra(EXTRA_IS_STANDALONE, false);
        if(m_bIsStandalone == true)
        {
            findViewById(R.id.LinearLayoutButtons).setVisibility(View.GONE);
            findViewById(R.id.linearLayoutButtonDone).setVisibility(View.VISIBLE);
            // The Done bar background contrasts with the theme: dark gray on a black theme, light
            // gray otherwise.
            findViewById(R.id.linearLayoutButtonDone).setBackgroundColor(isThemeBlack(m_iThemeID) ? Color.DKGRAY : Color.LTGRAY);

            ((TextView) findViewById(R.id.TextViewTitle)).setText(R.string.app_name);
        }// if
        else
        {
            findViewById(R.id.LinearLayoutButtons).setVisibility(View.VISIBLE);
            findViewById(R.id.linearLayoutButtonDone).setVisibility(View.GONE);
        }// else
        
        // The lookup is checked because findViewById returns null when the inflated layout has no
        // such view.
        if(findViewById(R.id.textViewMoreInformation) != null)
        {
            String sUrl = "http://www.vendor.example/classroom/android/classroom-tipsntricks.html#widgets";
            Utility.makeURLView((TextView) findViewById(R.id.textViewMoreInformation), sUrl, getContext(), m_iThemeID);
        }// if
        
        // initializeGridView looks up the grid inside the content view set above, so it has to run
        // after setContentView.
        initializeWizardViews();
        initializeGridView();
    }// initializeView()
    
    /**
     * Builds the list in adapter order, so with Contacts and Tasks selected the result is the two
     * class names joined as "…ContactsListActivity;…TasksListActivity". Returns null, not an empty
     * string, when nothing is selected; createShortcuts treats both the same and creates nothing.
     */
    private String getShortcutsString()
    {
        ArrayList<String> arrStrings      = new ArrayList<String>();
        int               iCount          = m_cGridData.getCount();
        String            sList           = null;

        for(int iIndex = 0; iIndex < iCount; iIndex++)
        {
            IconEntry cEntry = (IconEntry) m_cGridData.getItem(iIndex);
            if(cEntry != null && cEntry.m_bSelected == true)
            {
                // An id with no branch here adds nothing, so a new grid entry also needs a class
                // mapping in this chain.
                if(cEntry.m_iID == ID_CONTACTS)
                    arrStrings.add(ContactsListActivity.class.getName());
                else if(cEntry.m_iID == ID_CALENDAR)
                    arrStrings.add(EventsListActivity.class.getName());
                else if(cEntry.m_iID == ID_TASKS)
                    arrStrings.add(TasksListActivity.class.getName());
                else if(cEntry.m_iID == ID_NOTES)
                    arrStrings.add(MemosListActivity.class.getName());
                else if(cEntry.m_iID == ID_TODAYVIEW)
                    arrStrings.add(TodayListActivity.class.getName());
                else if(cEntry.m_iID == ID_ALARMS)
                    arrStrings.add(AlarmAppListActivity.class.getName());
                else if(cEntry.m_iID == ID_EXPENSES)
                    arrStrings.add(ExpensesListActivity.class.getName());
                else if(cEntry.m_iID == ID_HISTORY) 
                    arrStrings.add(HistoryListActivity.class.getName());
                else if(cEntry.m_iID == ID_SYNC) 
                    arrStrings.add(SyncNowActivity.class.getName());
                else if(cEntry.m_iID == ID_TEMPLATES) 
                    arrStrings.add(TemplateListActivity.class.getName());
            }// if
        }// for

        // Join with semicolons: only items after the first get a leading separator, and sList
        // stays null if the list is empty.
        iCount = arrStrings.size();
        for(int iIndex = 0; iIndex < iCount; iIndex++)
        {
            sList = (iIndex > 0 ? sList + ";" : "") + arrStrings.get(iIndex);
        }// for

        return sList;
    }// getShortcutsString()
    
    @Override
    protected Intent getIntentNext()
    {
        // The base result is discarded; only the checks below decide the next screen.
        super.getIntentNext();

        // Tablet-sized devices go to the tablet mode step, others to the finish step when
        // isFinishNeeded says so, else null.
        if(DejaLink.isDeviceTabletSized(this) == true)
            return new Intent(this, WizardTabletModeActivity.class);
        else if(WizardFinishActivity.isFinishNeeded(getContext()) == true)
            return new Intent(this, WizardFinishActivity.class);

        return null;
    }// getIntentNext()

    /*****************************************************
     * Add the app's settings to the intent.
     *****************************************************/
    @Override
    protected void fillIntentWithSettings(Intent cIntent)
    {
        super.fillIntentWithSettings(cIntent);
        
        // The selected shortcuts go in as one semicolon-joined string, or null when none are
        // selected.
        cIntent.putExtra(EXTRA_SHORTCUTS, getShortcutsString());
    }// fillIntentWithSettings()
    
    @Override
    protected void onNext()
    {
        // Standalone mode does not advance the wizard: it creates the shortcuts from the current
        // selection and closes the screen.
        if(m_bIsStandalone == true)
        {
            WizardShortcutsActivity.createShortcuts(this, getShortcutsString());
            finish();
        }// if
        else
            super.onNext();
    }// onNext()

    /**
     * Replaces the button's left compound drawable with a 40 by 40 pixel copy; a button whose left
     * drawable is missing or not a bitmap is left unchanged.
     */
    protected void resizeButtonImage(Button cButton) 
    {
        Drawable cDrawables[] = cButton.getCompoundDrawables();
        if(cDrawables[0] != null && cDrawables[0] instanceof BitmapDrawable) 
        {
            BitmapDrawable cBitmapDrawable = (BitmapDrawable) cDrawables[0];
            
            int iWidth = 40;
            int iHeight = 40;

            Bitmap cBitmapResized = Utility.resizeBitmap(cBitmapDrawable.getBitmap(), iWidth, iHeight);

            BitmapDrawable cDrawable = new BitmapDrawable(cBitmapResized);
            // Drawables passed to setCompoundDrawables must already have bounds, otherwise they
            // draw with zero size.
            cDrawable.setBounds(new Rect(0, 0, iWidth, iHeight));

            cButton.setCompoundDrawables(cDrawable, null, null, null);
        }// if
    }// resizeButtonImage()
    
    /**
     * Starts the button unchecked with its check-mark image hidden, then makes each click flip
     * both the map entry and the image's visibility. A null button is ignored, but the check-mark
     * view has to exist.
     */
    protected void setupButton(Button cButton, int iImageIdCheckMark)
    {
        if(cButton == null)
            return;

        resizeButtonImage(cButton);
        
        m_mapIdsChecked.put(cButton.getId(), false);

        findViewById(iImageIdCheckMark).setVisibility(View.INVISIBLE);

        cButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                // A missing map entry is treated as unchecked, so the first click always checks
                // the button.
                Boolean bChecked = m_mapIdsChecked.get(v.getId());
                if(bChecked != null && bChecked == true)
                {
                    m_mapIdsChecked.put(v.getId(), false);
                    findViewById(iImageIdCheckMark).setVisibility(View.INVISIBLE);
                }// if
                else
                {
                    m_mapIdsChecked.put(v.getId(), true);
                    findViewById(iImageIdCheckMark).setVisibility(View.VISIBLE);
                }// else
            }// onClick()
        });// setOnClickListener()
    }// setupButton()
    
    /**
     * Creates home-screen shortcuts for a semicolon-separated list of class names; a null or empty
     * list does nothing. Below SDK 26 this loop adds every entry. From SDK 26 on, the loop stops
     * after the first entry added without an exception and leaves the rest to the intent-sender
     * chain in onCreateShortcuts.
     */
    public static void createShortcuts(Context cContext, String sExtra)
    {
        Intent cAlarmIntent = new Intent(cContext, WizardShortcutsActivity.class);
        // This action makes onCreate hand the relaunch to onCreateShortcuts.
        cAlarmIntent.setAction("com.zaldanix.clusbsync.CREATE_SHORTCUTS");

        if(sExtra != null && sExtra.length() > 0)
        {
            String [] arrShortcuts = sExtra.split(";");
    
            // The whole array travels with the intent, so each later pass can find its entry by
            // index.
            cAlarmIntent.putExtra(WizardShortcutsActivity.EXTRA_SHORTCUTS, arrShortcuts); 
            
            Bundle       cBundle       = null;
            int          iIntentFlag   = 0;
            IntentSender cIntentSender = null;
            int iCount = arrShortcuts.length;
            for(int iIndex = 0; iIndex < iCount; iIndex++)
            {
                try
                {
                    Class<?> cClass;
    
                    // A "-sync" suffix marks a shortcut that launches with sync settings and
                    // FLAG_ACTIVITY_CLEAR_TOP. The suffix's 5 characters are cut off to leave the
                    // class name, so "a.b.C-sync" becomes "a.b.C".
                    if(arrShortcuts[iIndex].endsWith("-sync") == true)
                    {
                        cBundle = new Bundle();
                        
                        cBundle.putString("class", DejaLink.class.getName());
                        cBundle.putBoolean("sync", true);
                        cBundle.putBoolean("autosyncOnLaunch", true);
                                              
                        iIntentFlag = Intent.FLAG_ACTIVITY_CLEAR_TOP;
                        arrShortcuts[iIndex] = arrShortcuts[iIndex].substring(0, arrShortcuts[iIndex].length() - 5);
                    }// if
    
                    // The sender points back at this activity with the index of the following
                    // entry, so the sender built for entry 0 carries index 1.
                    if(App.GetSdkVersion() >= 26)
                    {
                        cAlarmIntent.putExtra(EXTRA_SHORTCUT_INDEX, iIndex + 1);
                        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and
                        // replaces its extras each time; FLAG_IMMUTABLE stops the receiver from
                        // altering them.
                        cIntentSender = PendingIntent.getActivity(cContext, 0, cAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE).getIntentSender();
                    }// if


                    // An unknown class name throws here. The catch logs it, and on SDK 26 and
                    // later the break below is skipped, so the loop tries the next entry.
                    cClass = Class.forName(arrShortcuts[iIndex]);
                    Shortcuts.addDesktopShortcut(cContext, cClass, cBundle, null, null, iIntentFlag, cIntentSender);
                    // Reset so that the sync settings of one entry do not carry over into the
                    // next.
                    cBundle     = null;
                    iIntentFlag = 0;

                    // The remaining shortcuts are created one at a time through the intent sender
                    if(App.GetSdkVersion() >= 26)
                        break;
                }// try
                catch(Exception e)
                {
                    Log.e(TAG, "createShortcuts()", e);
                }// catch
            }// for
        }// if
    }// createShortcuts()
    
    /**
     * Done, the button shown in standalone mode, runs the base handling and then the same path as
     * Next.
     */
    @Override
    protected void onDone()
    {
        super.onDone();
        
        onNext();
    }// onDone()
    
    /**
     * Fills the adapter in a fixed order, adding the expense and journal entries only when their
     * preferences equal 1. It then attaches the adapter to whichever grid or list the layout
     * holds.
     */
    private void initializeGridView()
    {
        m_cGridData = new IconListAdapter(getContext());     
        
        IconEntry cEntry = new IconEntry(ID_CONTACTS, getString(R.string.Contacts), Icons.getContactIcon(getContext(), IconType.Main));
        m_cGridData.add(cEntry);

        cEntry = new IconEntry(ID_CALENDAR, getString(R.string.calendar), Icons.getCalendarIcon(getContext(), IconType.Main));
        m_cGridData.add(cEntry);

        cEntry = new IconEntry(ID_TASKS, getString(R.string.Tasks), Icons.getTaskIcon(getContext(), IconType.Main));
        m_cGridData.add(cEntry);

        cEntry = new IconEntry(ID_NOTES, getString(R.string.Memos), Icons.getMemoIcon(getContext(), IconType.Main));
        m_cGridData.add(cEntry);
        
        cEntry = new IconEntry(ID_TODAYVIEW, getString(R.string.app_name_Today), Icons.getTodayIcon(getContext(), IconType.Main));
        m_cGridData.add(cEntry);

        cEntry = new IconEntry(ID_ALARMS, getString(R.string.app_name_alarms), Icons.getAlarmIcon(getContext(), IconType.Main));
        m_cGridData.add(cEntry);
        
        if(App.getPrefLong(getContext(), "useDejaExpense") == 1)
        {
            cEntry = new IconEntry(ID_EXPENSES, getString(R.string.app_name_Expense), Icons.getExpenseIcon(getContext(), IconType.Main));
            m_cGridData.add(cEntry);
        }// if
        
        if(App.getPrefLong(getContext(), "useDejaJournal") == 1)
        {
            cEntry = new IconEntry(ID_HISTORY, getString(R.string.app_name_Journal), Icons.getHistoryIcon(getContext(), IconType.Main));
            m_cGridData.add(cEntry);
        }// if

        cEntry = new IconEntry(ID_SYNC, getString(R.string.Sync), Icons.getSyncIcon(getContext(), IconType.Main));
        m_cGridData.add(cEntry);
        
        cEntry = new IconEntry(ID_TEMPLATES, getString(R.string.app_name_templates), Icons.getTemplateIcon(getContext()));
        m_cGridData.add(cEntry);
        
        // The code accepts either a GridView or a ListView under this id; the column and spacing
        // settings below apply only to a grid.
        AbsListView cListViewColor = (AbsListView) findViewById(R.id.GridViewIcons);
        boolean     bIsGridView    = false;
        
        if(cListViewColor instanceof GridView)
        {
            bIsGridView = true;
            GridView cIconGrid = (GridView) cListViewColor;
            cIconGrid.setAdapter(m_cGridData);
        }// if
        else if(cListViewColor instanceof ListView)
        {
            bIsGridView = false;
            ListView cIconList = (ListView) cListViewColor;
            cIconList.setAdapter(m_cGridData);
        }// else if

        if(bIsGridView == true)
        {
            DisplayMetrics cMetrics     = App.getDisplayMetrics(getContext());
            // Spacing is 10 dp converted to pixels, e.g. 20 px at density 2.0. Only the vertical
            // value is applied, and it rises to 20 dp (40 px at that density) on portrait screens
            // that are not small.
            int            iHorSpacing  = (int) (10 * cMetrics.density);
            int            iVertSpacing = iHorSpacing;
            // Columns: 4 in landscape, 3 in portrait, or 2 in portrait on a small screen.
            int            iColumns     = 2;
    
            if(App.isLandscape(this) == true)
                iColumns = 4;
            else
            {
                if(DejaLink.isSmallScreen(getContext()) == false)
                {
                    iVertSpacing = (int) (20 * cMetrics.density);
                    iColumns     = 3;
                }// if
            }// else
            
            GridView cIconGrid = (GridView) cListViewColor;
            cIconGrid.setNumColumns(iColumns);
            cIconGrid.setVerticalSpacing(iVertSpacing);
        }// if
        
        // A click flips the entry's selection and redraws the grid so that getView shows the new
        // background; getShortcutsString later reads the same flags.
        cListViewColor.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            @Override
            public void onItemClick(AdapterView<?> cAdapterView, View cView, int iPosition, long id) 
            {
                IconEntry cEntry = (IconEntry) cAdapterView.getItemAtPosition(iPosition);
                if(cEntry != null)
                    cEntry.m_bSelected = !cEntry.m_bSelected;
                
                IconListAdapter cAdapter = (IconListAdapter) cAdapterView.getAdapter();
                cAdapter.notifyDataSetChanged();
            }// onItemClick()
        });// setOnItemClickListener

    }// initializeGridView()
    
    /**
     * One selectable grid item: the id used to map it to a class, its label, its icon resource id
     * and its selection flag.
     */
    private static class IconEntry 
    {
        public int m_iID;
        public String m_sName;
        public int m_iIconID;
        public boolean m_bSelected = false;
        
        public IconEntry(int iID, String sName, int iIcon)
        {
            m_iID = iID;
            m_sName = sName;
            m_iIconID = iIcon;
        }// IconEntry()
    }// IconEntry()
    
    /**
     * Backs the grid with an in-memory list; entries are only ever appended, in the order
     * initializeGridView adds them.
     */
    private class IconListAdapter extends BaseAdapter
    {
        private ArrayList<IconEntry> m_cIconEntries = new ArrayList<IconEntry>();
        private Context      m_cContext;
        
        /****************************************************
         * Constructor.
         * @param cContext
         ****************************************************/
        public IconListAdapter(Context cContext)
        {
            m_cContext = cContext;
        }// IconListAdapter()

        private Context getContext()
        {
            return m_cContext;
        }// getContext()
        
        /****************************************************
         * Add an icon entry to the list.
         * @param cIconEntry
         ****************************************************/
        public void add(IconEntry cIconEntry)
        {
            m_cIconEntries.add(cIconEntry);
        }// add()

        /****************************************************
         * Get the number of array entries.
         ****************************************************/
        @Override
        public int getCount()
        {
            return m_cIconEntries.size();
        }// getCount()

        /****************************************************
         * Get the array entry at a specific location.
         * @param iPosition
         ****************************************************/
        @Override
        public Object getItem(int iPosition)
        {
            return m_cIconEntries.get(iPosition);
        }// getItem()

        /****************************************************
         * Get the ID for the specified positions entry.
         * @param iPosition
         ****************************************************/
        @Override
        public long getItemId(int iPosition)
        {
            // Returns the entry's own id constant, not its position.
            return m_cIconEntries.get(iPosition).m_iID;
        }// getItemId()

        /****************************************************
         * Get the view for the specified position.
         * @param iPosition
         * @param cConvertView
         * @param cParent
         ****************************************************/
        @Override
        public View getView(int iPosition, View cConvertView, ViewGroup cParent) 
        {
            IconEntry cEntry = (IconEntry)getItem(iPosition);
            
            // A recycled view is reused when one is given; a new one is inflated only when it is
            // not.
            if(cConvertView == null)
                cConvertView = View.inflate(getContext(), R.layout.wizard_shortcuts_entry, null);

            TextView  cTextName = (TextView) cConvertView.findViewById(R.id.TextViewName);
            ImageView cIcon     = (ImageView) cConvertView.findViewById(R.id.ImageViewIcon);
            
            cIcon.setImageResource(cEntry.m_iIconID);
            cTextName.setText(cEntry.m_sName);
            // Selected entries get the selected color resource as their background and others stay
            // transparent; this background is the only on-screen mark of a selection.
            cConvertView.setBackgroundColor(cEntry.m_bSelected == true ? getContext().getResources().getColor(R.color.selected) : Color.TRANSPARENT);
            
            BaseActivity.updateFont(cTextName);
            
            return cConvertView;
        }// getView()
        
    }// IconListAdapter()

    /***********************************************************************
     * Creates the shortcut at the index given in the intent and, on newer
     * SDKs, passes an intent sender that triggers the next one.
     ***********************************************************************/
    protected void onCreateShortcuts(Context cContext, Intent cIntent)
    {
        Log.d(TAG, "onCreateShortcuts()");

        String[] arrShortcuts = cIntent.getStringArrayExtra(WizardShortcutsActivity.EXTRA_SHORTCUTS);
        int      iIndex       = cIntent.getIntExtra(WizardShortcutsActivity.EXTRA_SHORTCUT_INDEX, 0);
        
        // A missing array or an index past the end ends the chain; with three shortcuts, the chain
        // stops when the index reaches 3.
        if(arrShortcuts == null || iIndex < 0 || iIndex >= arrShortcuts.length)
        {
            Log.d(TAG, "onCreateShortcuts() No more shortcuts");
            return;
        }// if
        
        Log.d(TAG, "onCreateShortcuts() Creating shortcut");
        
        // The intent for the next step carries the same array and, on SDK 26 and later, the
        // following index.
        Intent cAlarmIntent = new Intent(cContext, WizardShortcutsActivity.class);
        cAlarmIntent.setAction(WizardShortcutsActivity.ACTION_CREATE_SHORTCUTS);
        cAlarmIntent.putExtra(WizardShortcutsActivity.EXTRA_SHORTCUTS, arrShortcuts); 
        
        Class<?> cClass;
        Bundle   cBundle     = null;
        int      iIntentFlag = 0;

        // Same "-sync" handling as in createShortcuts: a sync bundle, the clear-top flag, and the
        // 5-character suffix removed.
        if(arrShortcuts[iIndex].endsWith("-sync") == true)
        {
            cBundle = new Bundle();
            
            cBundle.putString("class", DejaLink.class.getName());
            cBundle.putBoolean("sync", true);
            cBundle.putBoolean("autosyncOnLaunch", true);
                                  
            iIntentFlag = Intent.FLAG_ACTIVITY_CLEAR_TOP;
            arrShortcuts[iIndex] = arrShortcuts[iIndex].substring(0, arrShortcuts[iIndex].length() - 5);
        }// if

        try
        {
            IntentSender cIntentSender = null;
            if(App.GetSdkVersion() >= 26)
            {
                cAlarmIntent.putExtra(EXTRA_SHORTCUT_INDEX, iIndex + 1);
                cIntentSender = PendingIntent.getActivity(cContext, 0, cAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE).getIntentSender();
            }// if

            cClass = Class.forName(arrShortcuts[iIndex]);
            Shortcuts.addDesktopShortcut(cContext, cClass, cBundle, null, null, iIntentFlag, cIntentSender);
        }// try
        catch(Exception e)
        {
            Log.e(TAG, "onCreateShortcuts()", e);
        }// catch
    }// onCreateShortcuts()
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        Intent cIntent = getIntent();
        if(cIntent != null)
        {
            String sAction = cIntent.getAction();
            if(sAction != null)
            {
                // A launch from a shortcut intent sender handles one entry and then closes the
                // activity at once.
                if(sAction.equalsIgnoreCase(WizardShortcutsActivity.ACTION_CREATE_SHORTCUTS) == true)
                {
                    onCreateShortcuts(getContext(), cIntent);
                    
                    finish();
                }// if
            }// if
        }// if
    }// onCreate()
    
}// WizardShortcutsActivity()
