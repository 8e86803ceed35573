/*
 * Builds a vertical navigation menu of fixed entries, each an icon and a label inflated from
 * layouts, and routes taps on them to screens of the app. On construction it reads the
 * "sideMenuColor" preference to pick a black or white background. It then works out which entry
 * belongs to the hosting activity, so that entry is drawn gray and not clickable, and inflates all
 * entries in a fixed order. A tap or long press goes first to an optional listener that may
 * consume it; otherwise the menu opens the database and starts the matching activity, or a
 * new-item screen on a long press. A per-entry visibility array and a map from entry ID to its
 * view are shared, so visibility changes apply both before and after the views are built.
 */
package com.zaldanix.clusbsync.controls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.Icons;
import com.zaldanix.clusbsync.Icons.IconType;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.alarms.AlarmAppListActivity;
import com.zaldanix.clusbsync.activities.categories.CategoryEditActivity;
import com.zaldanix.clusbsync.activities.categories.CategoryListActivity;
import com.zaldanix.clusbsync.activities.contacts.ContactEditActivity;
import com.zaldanix.clusbsync.activities.contacts.ContactViewActivity;
import com.zaldanix.clusbsync.activities.contacts.ContactsListActivity;
import com.zaldanix.clusbsync.activities.events.EventActivity;
import com.zaldanix.clusbsync.activities.events.EventsListActivity;
import com.zaldanix.clusbsync.activities.events.EventsMonthViewActivity;
import com.zaldanix.clusbsync.activities.events.EventsWeekGridViewActivity;
import com.zaldanix.clusbsync.activities.events.EventsWeekViewActivity;
import com.zaldanix.clusbsync.activities.events.EventsYearActivity;
import com.zaldanix.clusbsync.activities.expenses.ExpenseActivity;
import com.zaldanix.clusbsync.activities.expenses.ExpenseCurrencyList;
import com.zaldanix.clusbsync.activities.expenses.ExpenseMethodList;
import com.zaldanix.clusbsync.activities.expenses.ExpenseTypeList;
import com.zaldanix.clusbsync.activities.expenses.ExpenseViewActivity;
import com.zaldanix.clusbsync.activities.expenses.ExpensesListActivity;
import com.zaldanix.clusbsync.activities.history.HistoryEditActivity;
import com.zaldanix.clusbsync.activities.history.HistoryListActivity;
import com.zaldanix.clusbsync.activities.history.HistoryViewActivity;
import com.zaldanix.clusbsync.activities.memos.MemoActivity;
import com.zaldanix.clusbsync.activities.memos.MemoViewActivity;
import com.zaldanix.clusbsync.activities.memos.MemosListActivity;
import com.zaldanix.clusbsync.activities.other.SearchableActivity;
import com.zaldanix.clusbsync.activities.settings.AboutActivity;
import com.zaldanix.clusbsync.activities.settings.AlarmOptionsActivity;
import com.zaldanix.clusbsync.activities.settings.CategoryOptionsActivity;
import com.zaldanix.clusbsync.activities.settings.ContactsOptionsActivity;
import com.zaldanix.clusbsync.activities.settings.DisplaySizeActivity;
import com.zaldanix.clusbsync.activities.settings.EventsOptionsActivity;
import com.zaldanix.clusbsync.activities.settings.ExpenseOptionsActivity;
import com.zaldanix.clusbsync.activities.settings.FontSettingsActivity;
import com.zaldanix.clusbsync.activities.settings.JournalOptionsActivity;
import com.zaldanix.clusbsync.activities.settings.LoggingSettingsActivity;
import com.zaldanix.clusbsync.activities.settings.MemosOptionsActivity;
import com.zaldanix.clusbsync.activities.settings.OptionsListActivity;
import com.zaldanix.clusbsync.activities.settings.PrivateOptionsActivity;
import com.zaldanix.clusbsync.activities.settings.SyncSettingsActivity;
import com.zaldanix.clusbsync.activities.settings.TasksOptionsActivity;
import com.zaldanix.clusbsync.activities.settings.TodayOptionsActivity;
import com.zaldanix.clusbsync.activities.settings.UserFieldsActivity;
import com.zaldanix.clusbsync.activities.settings.WifiSettingsActivity;
import com.zaldanix.clusbsync.activities.settings.WirelessSettingsActivity;
import com.zaldanix.clusbsync.activities.tasks.TaskActivity;
import com.zaldanix.clusbsync.activities.tasks.TaskViewActivity;
import com.zaldanix.clusbsync.activities.tasks.TasksListActivity;
import com.zaldanix.clusbsync.activities.templates.TemplateListActivity;
import com.zaldanix.clusbsync.activities.today.TodayListActivity;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.helpers.Log;

import java.util.HashMap;

public class SideMenuView extends LinearLayout {
	/**
	 * Log tag passed to Log.d in the click handler.
	 */
	public static final String TAG = "SideMenuView";

	/**
	 * Entry IDs double as indexes into m_bEntriesVisible, so they must stay in the range 0 to
	 * ENTRY_MAX - 1; ENTRY_NONE is never added as a view and means no entry is marked current.
	 */
	public static final int ENTRY_NONE  = 0;
	public static final int ENTRY_HOME  = 1;
	public static final int ENTRY_CONTACTS  = 2;
	public static final int ENTRY_CALENDAR  = 3;
	public static final int ENTRY_TASKS  = 4;
	public static final int ENTRY_MEMOS  = 5;
	public static final int ENTRY_TODAY  = 6;
	public static final int ENTRY_EXPENSE = 7;
	public static final int ENTRY_JOURNAL = 8;
	public static final int ENTRY_OPTIONS = 9;
	public static final int ENTRY_CATEGORIES = 10;
	public static final int ENTRY_ALARMS = 11;
	public static final int ENTRY_SEARCH = 12;
	public static final int ENTRY_SYNC = 13;
	public static final int ENTRY_TEMPLATES = 14;
	public static final int ENTRY_EXIT = 15;
	/**
	 * Count of IDs (0 through 15), used to size the visibility array; it is not a menu entry
	 * itself.
	 */
	public static final int ENTRY_MAX = 16;

	/**
	 * Chosen by updateSideMenuColor; false means a black root background with white text and
	 * dividers, true means a white background with the layout's own text color.
	 */
	private boolean m_bWhiteBackground = false;

	/**
	 * Return true from either method to consume the event and skip the menu's built-in navigation;
	 * return false to let the menu handle it.
	 */
	public interface SideMenuClickedListener {
		public boolean onEntryClicked(int iEntryID);
		public boolean onEntryLongClicked(int iEntryID);
	}

	private SideMenuClickedListener m_cSideMenuClickedListener = null;

	/**
	 * Entry that matches the hosting activity, set by initializeCurrentEntry before the entries
	 * are built; it stays ENTRY_NONE if no activity type matches.
	 */
	private int m_iCurrentEntry = ENTRY_NONE;

    /**
     * Indexed by entry ID; initialize sets every slot to true, while Java's default of false
     * remains in edit mode because initialize returns early.
     */
    private boolean[] m_bEntriesVisible = new boolean[ENTRY_MAX];
    
    /**
     * Filled by addMenuEntry so setEntryVisible can reach an entry's view later; a rebuild through
     * refresh overwrites each key with the new view.
     */
    private HashMap<Integer, View> m_hashEntryIDToView = new HashMap<Integer, View>();
	
	public SideMenuView(Context context) {
		super(context);
		
		// No attributes are read from attrs; all three constructors just run the same
		// initialization.
		initialize(null);
	}
    
	public SideMenuView(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	
    	initialize(attrs);
    }  
	
	public SideMenuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initialize(attrs);
	}

	/**
	 * Drops every child, including the inflated side_menu layout, and inflates it again so color
	 * and current-entry choices are re-applied.
	 */
	public void refresh() {
		removeAllViews();
		
		createViews();		
	}
	
	/**
	 * Rebuilds only when the black/white choice actually flips, e.g. switching from "Auto" to
	 * "Always Black" while already black does nothing visible.
	 */
	public void setSideMenuColor(int iColor) {
		boolean bWhiteBackground = m_bWhiteBackground;
		
		updateSideMenuColor(iColor);
		if(m_bWhiteBackground != bWhiteBackground) {
			refresh();
		}
	}
	
	/**
	 * Maps the preference value to a background: 1 forces white, 2 forces black, and anything else
	 * follows the theme. On interface V4 or higher, a CLTheme_Black host gives a black menu and
	 * any other theme gives white; below V4 the mapping is reversed, so a black-themed host gets a
	 * white menu.
	 */
	private void updateSideMenuColor(int iColor) {
		switch(iColor) {
			case 1: // Always White
				m_bWhiteBackground = true;
				break;
			case 2: // Always Black
				m_bWhiteBackground = false;
				break;
			default: // Auto or Use Theme 
				if(App.useInterfaceV4OrHigher(getContext()))
					m_bWhiteBackground = getThemeID() != R.style.CLTheme_Black;
				else
					m_bWhiteBackground = getThemeID() == R.style.CLTheme_Black;
				break;
		}
	}
	
	private void initialize(AttributeSet attrs) {
		// Returning here leaves the view empty, so open, close and isOpen have no
		// scrollViewSideMenu to find in the layout editor.
		if(isInEditMode()) {
			// WYSIWYG view editor will not work correctly if we try to 
			// draw our icons and stuff so just return
			return;
		}
		
		for(int iIndex = 0; iIndex < ENTRY_MAX; iIndex++) {
			m_bEntriesVisible[iIndex] = true;
		}
		
		// What color is the side menu?
		updateSideMenuColor((int)App.getPrefLong(getContext(), "sideMenuColor", 0));
		
		createViews();
    }
	
	private void createViews() {
	    // Because this view is passed as the root, the layout is attached to it and the returned
	    // view is this view itself, so the lookups below search the whole inflated tree.
	    View view = View.inflate(getContext(), R.layout.side_menu, this);

		LinearLayout linearLayoutSideMenuRoot = (LinearLayout)view.findViewById(R.id.linearLayoutSideMenuRoot);
		if(false == m_bWhiteBackground) {
			// Force it to a black background
			linearLayoutSideMenuRoot.setBackgroundColor(getContext().getResources().getColor(R.color.black));
		} else {
			// Force it to a white background
			linearLayoutSideMenuRoot.setBackgroundColor(getContext().getResources().getColor(R.color.white));
		}
		
		LinearLayout linearLayoutEntries = (LinearLayout)view.findViewById(R.id.linearLayoutEntries);
		
        // Must run before the addMenuEntry calls, because each one compares its ID with
        // m_iCurrentEntry to decide whether to attach listeners.
        initializeCurrentEntry();
        
        App.useInterfaceV4OrHigher(this.getContext());
     		
        // Here we where we add our list and icons and stuff
		addMenuEntry(linearLayoutEntries, getContext().getString(R.string.home), Icons.getAppIcon(getContext()), ENTRY_HOME);
		addMenuEntry(linearLayoutEntries, getContext().getString(R.string.Search), Icons.getSearchIcon(getContext()), ENTRY_SEARCH);
		addMenuEntry(linearLayoutEntries, getContext().getString(R.string.app_name_contacts2), Icons.getContactIcon(getContext(), IconType.Main), ENTRY_CONTACTS);
		addMenuEntry(linearLayoutEntries, getContext().getString(R.string.app_name_calendar2), Icons.getCalendarIcon(getContext(), IconType.Main), ENTRY_CALENDAR);
		addMenuEntry(linearLayoutEntries, getContext().getString(R.string.app_name_tasks2), Icons.getTaskIcon(getContext(), IconType.Main), ENTRY_TASKS);
		addMenuEntry(linearLayoutEntries, getContext().getString(R.string.app_name_memos2), Icons.getMemoIcon(getContext(), IconType.Main), ENTRY_MEMOS);
		addMenuEntry(linearLayoutEntries, getContext().getString(R.string.app_name_today2), Icons.getTodayIcon(getContext(), IconType.Main), ENTRY_TODAY);
		addMenuEntry(linearLayoutEntries, getContext().getString(R.string.app_name_alarms2), Icons.getAlarmIcon(getContext(), IconType.Main), ENTRY_ALARMS);
		addMenuEntry(linearLayoutEntries, getContext().getString(R.string.app_name_expense2), Icons.getExpenseIcon(getContext(), IconType.Main), ENTRY_EXPENSE);
		addMenuEntry(linearLayoutEntries, getContext().getString(R.string.app_name_journal2), Icons.getHistoryIcon(getContext(), IconType.Main), ENTRY_JOURNAL);
		addMenuEntry(linearLayoutEntries, getContext().getString(R.string.options), Icons.getSettingsIcon(getContext()), ENTRY_OPTIONS);
		addMenuEntry(linearLayoutEntries, getContext().getString(R.string.categories), Icons.getCategoryIcon(getContext(), IconType.Main), ENTRY_CATEGORIES);
        addMenuEntry(linearLayoutEntries, getContext().getString(R.string.app_name_templates), Icons.getTemplateIcon(getContext()), ENTRY_TEMPLATES);
		addMenuEntry(linearLayoutEntries, getContext().getString(R.string.Sync), Icons.getSyncIcon(getContext(), IconType.Main), ENTRY_SYNC);
		addMenuEntry(linearLayoutEntries, getContext().getString(R.string.exit), Icons.getExitIcon(getContext()), ENTRY_EXIT);
	}
	
    /**
     * Matches the hosting activity's type against each module's screens; the first matching branch
     * wins. A context that is not an Activity, or an unlisted activity type, leaves
     * m_iCurrentEntry unchanged.
     */
    private void initializeCurrentEntry() {
		// Set the correct entry as selected
        Context context = getContext();
        
        if(context instanceof Activity) {
	    	Activity activity = (Activity)context;
	    	
	    	if(activity instanceof DejaLink) {
	    		m_iCurrentEntry = ENTRY_HOME;
	    	} else if(activity instanceof ContactsListActivity || activity instanceof ContactViewActivity || activity instanceof ContactEditActivity) {
	    		m_iCurrentEntry = ENTRY_CONTACTS;
	    	} else if(activity instanceof EventsListActivity || activity instanceof EventsWeekViewActivity || activity instanceof EventsWeekGridViewActivity ||
	    			activity instanceof EventsMonthViewActivity || activity instanceof EventsYearActivity) {
	    		m_iCurrentEntry = ENTRY_CALENDAR;
	    	} else if(activity instanceof TasksListActivity || activity instanceof TaskViewActivity || activity instanceof TaskActivity) {
	    		m_iCurrentEntry = ENTRY_TASKS;
	    	} else if(activity instanceof MemosListActivity || activity instanceof MemoViewActivity || activity instanceof MemoActivity) {
	    		m_iCurrentEntry = ENTRY_MEMOS;
	    	} else if(activity instanceof TodayListActivity) {
	    		m_iCurrentEntry = ENTRY_TODAY;
	    	} else if(activity instanceof ExpensesListActivity || activity instanceof ExpenseViewActivity || activity instanceof ExpenseActivity) {
	    		m_iCurrentEntry = ENTRY_EXPENSE;
	    	} else if(activity instanceof HistoryListActivity || activity instanceof HistoryViewActivity || activity instanceof HistoryEditActivity) {
	    		m_iCurrentEntry = ENTRY_JOURNAL;
			} else if(activity instanceof OptionsListActivity ||
			        activity instanceof FontSettingsActivity ||
                    activity instanceof DisplaySizeActivity ||
                    activity instanceof UserFieldsActivity ||
                    activity instanceof EventsOptionsActivity || 
                    activity instanceof TasksOptionsActivity || 
                    activity instanceof MemosOptionsActivity || 
                    activity instanceof ExpenseOptionsActivity || 
                    activity instanceof ContactsOptionsActivity || 
                    activity instanceof ExpenseCurrencyList || 
                    activity instanceof ExpenseMethodList || 
                    activity instanceof ExpenseTypeList ||
                    activity instanceof TodayOptionsActivity ||
                    activity instanceof JournalOptionsActivity ||
                    activity instanceof CategoryOptionsActivity ||
                    activity instanceof AlarmOptionsActivity ||
                    activity instanceof SyncSettingsActivity ||
                    activity instanceof WirelessSettingsActivity ||
                    activity instanceof WifiSettingsActivity ||
			        activity instanceof PrivateOptionsActivity ||
			        activity instanceof LoggingSettingsActivity ||
                    activity instanceof AboutActivity) {           
	    		m_iCurrentEntry = ENTRY_OPTIONS;
	    	} else if(activity instanceof CategoryListActivity || activity instanceof CategoryEditActivity) {
	    		m_iCurrentEntry = ENTRY_CATEGORIES;
	    	} else if(activity instanceof AlarmAppListActivity) {
                m_iCurrentEntry = ENTRY_ALARMS;
	    	} else if(activity instanceof SearchableActivity) {
                m_iCurrentEntry = ENTRY_SEARCH;
	    	} else if(activity instanceof TemplateListActivity) {
                m_iCurrentEntry = ENTRY_TEMPLATES;
	    	}
	    }
	}

	/**
	 * Inflates one side_menu_entry row into linearLayout, fills in its icon and name, colors it
	 * for the background, and wires its click handling. The ID is kept as the view's tag so the
	 * shared listener code can tell which entry was pressed.
	 */
	private void addMenuEntry(LinearLayout linearLayout, String strName, int iIconDrawable, int iID)
	{
	    // Passing linearLayout as the root appends the new row to it, which is why the row is then
	    // read back as the last child.
	    inflate(getContext(), R.layout.side_menu_entry, linearLayout);

	    View view = linearLayout.getChildAt(linearLayout.getChildCount() - 1);

		// Store a register of the view for this ENTRY_ item
	    m_hashEntryIDToView.put(iID, view);
	    
		ImageView imageViewIcon = (ImageView)view.findViewById(R.id.imageViewIcon);
		TextView textViewName = (TextView)view.findViewById(R.id.textViewName);
		View viewDivider = view.findViewById(R.id.viewSeperatorSideMenuItem);
		imageViewIcon.setImageResource(iIconDrawable);
       	textViewName.setText(strName);
       	BaseActivity.updateFont(textViewName);
       	
       	// If the side menu has a black background then make the text and the divider white
		if(false == m_bWhiteBackground) {
       		textViewName.setTextColor(getContext().getResources().getColor(R.color.white));
       		viewDivider.setBackgroundColor(getContext().getResources().getColor(R.color.white));
		}

       	// Stored as an Integer so the listeners can unbox it with a cast; any view with a missing
       	// tag would fail there.
       	view.setTag(Integer.valueOf(iID));
    
     	// If this iID is on the current Activity then we don't want the OnClickListener
        if(iID != m_iCurrentEntry) {
        	// Add the OnClickListener
        	view.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View view) {
        			// The tag set in addMenuEntry identifies the entry, so one listener shape
        			// serves every row.
        			int iEntryID = (Integer)view.getTag();
        			
					// First see if the parent handles it
					if(null != m_cSideMenuClickedListener && m_cSideMenuClickedListener.onEntryClicked(iEntryID)) {
        				return;
        			}
        			
        			// Reached only when no listener is set or the listener returned false.
        			onSideMenuItemClicked(iEntryID);
        		}
        	} );
        	
        	// Add the OnLongClickListener
        	view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
        			int iEntryID = (Integer)view.getTag();
        			
					// First see if the parent handles it
					if(null != m_cSideMenuClickedListener && m_cSideMenuClickedListener.onEntryLongClicked(iEntryID)) {
        				return true;
        			}
        			
        			// A listener that returns false here falls through to the built-in quick-add
        			// handling.
        			return onSideMenuItemLongClicked(iEntryID);
				}
			});        	
        } else {
        	// The current screen's entry gets no listeners, so tapping it does nothing, and the
        	// gray marks it as the current one.
        	view.setBackgroundColor(Color.GRAY);
        } // if(iID != m_iCurrentEntry)
        
        // Visibility is applied after the listeners, so a hidden current entry is still gray once
        // it is shown again through setEntryVisible.
        if(false == isEntryVisible(iID)) {
        	view.setVisibility(View.GONE);
        }
	}
	
	public void setOnSideMenuClickedListener(SideMenuClickedListener cSideMenuClickedListener) {
		// Passing null restores the built-in handling for every entry.
		m_cSideMenuClickedListener = cSideMenuClickedListener;
	}
	
	public void open() {
		// These three methods only toggle the scroll view inside the inflated layout; the
		// SideMenuView itself stays visible.
		View view = findViewById(R.id.scrollViewSideMenu);
		view.setVisibility(View.VISIBLE);
	}
	
	public void close() {
		View view = findViewById(R.id.scrollViewSideMenu);
		view.setVisibility(View.GONE);
	}
	
	public boolean isOpen() {
		View view = findViewById(R.id.scrollViewSideMenu);
		
		boolean bVisible = view.getVisibility() == View.VISIBLE;
		
		return bVisible;
	}
	
	/**
	 * Built-in tap handling: most entries start their module's list activity, while Search, Sync
	 * and Exit call into a BaseActivity host. The menu is closed after any handled entry.
	 */
	private void onSideMenuItemClicked(int iEntryID) {
		Context context = getContext();
		Log.d(TAG, "onSideMenuItemClicked(" + iEntryID + ")");
		
		//Open the database
		if(App.openDatabase(context) != ClSqlDatabase.OpenDatabaseResult.Success) {
			Log.d(TAG, "onSideMenuItemClicked() failed, failed to open database");
			return;
		}

		switch(iEntryID) {
			case ENTRY_HOME:
				// Going home also finishes the current activity when the context is one, so the
				// screen that was left is not kept behind the home screen.
				Intent itActivity = new Intent(context, DejaLink.class);
				context.startActivity(itActivity);
				if(context instanceof Activity) {
					((Activity)context).finish();
				}
				break;
			case ENTRY_CONTACTS:
				context.startActivity(ContactsListActivity.getLaunchIntent(getContext()));
				break;
			case ENTRY_CALENDAR:
				// Calendar is the only module whose intent comes from DejaLink; the others use
				// their list activity's own launch intent or a plain intent.
				context.startActivity(DejaLink.getEventActivityIntent(context));
				break;
			case ENTRY_TASKS:
				context.startActivity(TasksListActivity.getLaunchIntent(getContext()));
				break;
			case ENTRY_MEMOS:
				context.startActivity(MemosListActivity.getLaunchIntent(getContext()));
				break;
			case ENTRY_TODAY:
				context.startActivity(TodayListActivity.getLaunchIntent(getContext()));
				break;
			case ENTRY_EXPENSE:
				context.startActivity(ExpensesListActivity.getLaunchIntent(getContext()));
				break;
			case ENTRY_JOURNAL:
				context.startActivity(HistoryListActivity.getLaunchIntent(getContext()));
				break;
			case ENTRY_OPTIONS:
				context.startActivity(new Intent(context, OptionsListActivity.class));
				break;				
			case ENTRY_CATEGORIES:
				context.startActivity(new Intent(context, CategoryListActivity.class));		
				break;				
			case ENTRY_ALARMS:
                context.startActivity(new Intent(context, AlarmAppListActivity.class));
				break;				
			case ENTRY_SEARCH:
				// Search and Sync need BaseActivity methods; in any other host they do nothing
				// apart from closing the menu.
				if(context instanceof BaseActivity) {
				    ((BaseActivity)context).onShowSearch();
				}
				break;				
			case ENTRY_SYNC:
				if(context instanceof BaseActivity) {
					((BaseActivity)context).startSync();
				}
				break;
			case ENTRY_TEMPLATES:
                context.startActivity(new Intent(context, TemplateListActivity.class));       
				break;				
			case ENTRY_EXIT:
				// A BaseActivity host uses its own onExit; a plain Activity is just finished; any
				// other context is left as is.
				if(getContext() instanceof BaseActivity) {
					((BaseActivity)getContext()).onExit();
				} else if(getContext() instanceof Activity) {
					((Activity)getContext()).finish();
				}
				break;				
		}
		
		// An ID with no case, such as ENTRY_NONE, still reaches this line and only closes the
		// menu.
		close();			
	} // onSideMenuItemClicked()
	
	/**
	 * Long press opens a new-item screen through ACTION_INSERT for contacts, calendar, expense,
	 * journal, tasks, memos and categories. The menu is not closed afterwards.
	 */
	private boolean onSideMenuItemLongClicked(int iEntryID) {
		Context context = getContext();

		// Open the database
		if(App.openDatabase(context) != ClSqlDatabase.OpenDatabaseResult.Success) {
			// False reports the long press as unhandled to the view system.
			return false;
		}

		Intent itActivity;
		switch(iEntryID) {
			case ENTRY_CONTACTS:
				itActivity = new Intent(context, ContactEditActivity.class);
				itActivity.setAction(Intent.ACTION_INSERT);
				context.startActivity(itActivity);
				break;
			case ENTRY_CALENDAR:
				itActivity = new Intent(context, EventActivity.class);
				itActivity.setAction(Intent.ACTION_INSERT);
				context.startActivity(itActivity);
				break;
			case ENTRY_EXPENSE:
				itActivity = new Intent(context, ExpenseActivity.class);
				itActivity.setAction(Intent.ACTION_INSERT);
				context.startActivity(itActivity);
				break;
			case ENTRY_JOURNAL:
				itActivity = new Intent(context, HistoryEditActivity.class);
				itActivity.setAction(Intent.ACTION_INSERT);
				context.startActivity(itActivity);
				break;
			case ENTRY_TASKS:
				itActivity = new Intent(context, TaskActivity.class);
				itActivity.setAction(Intent.ACTION_INSERT);
				context.startActivity(itActivity);
				break;
			case ENTRY_MEMOS:
				itActivity = new Intent(context, MemoActivity.class);
				itActivity.setAction(Intent.ACTION_INSERT);
				context.startActivity(itActivity);
				break;
			case ENTRY_CATEGORIES:
				itActivity = new Intent(context, CategoryEditActivity.class);
				itActivity.setAction(Intent.ACTION_INSERT);
				context.startActivity(itActivity);
				break;
			// Entries without a quick-add screen, such as Home or Sync, do nothing but still
			// return true below, so the long press counts as handled.
			default:
				break;
		}
		
		return true;			
	} // onSideMenuItemLongClicked()	
	
	/***
	 * Gets the theme ID of the hosting activity (the white theme if it is not a BaseActivity)
	 * @return the theme ID
	 */
	private int getThemeID() {
		// CLTheme_White is the fallback, so in a non-BaseActivity host the default color case is
		// decided as for a white theme.
		int iThemeID = R.style.CLTheme_White;
		
		Context context = getContext();
		if(context instanceof BaseActivity) {
			// m_iThemeID is read straight from the hosting BaseActivity.
			iThemeID = ((BaseActivity)context).m_iThemeID;
		}
		
		return iThemeID;
	}
	
	/***
	 * This lets you know based on the theme ID if you should be using a black text (should use light
	 *   text if the theme ID is the black theme)
	 * @return
	 */
	@SuppressWarnings("unused")
	private boolean isWhiteBackground() {
	    return getThemeID() == R.style.CLTheme_Black;
	}

	/***
	 * The opposite of isWhiteBackground(): true if the theme ID is not the black theme
	 * @return
	 */
	@SuppressWarnings("unused")
    private boolean isBlackBackground() {
        return !isWhiteBackground();
	}

	/***
	 * Gets if a specified entry is visible or not
	 * @param iEntryID The entry ID to check the visibility of
	 * @return if the entry is visible or not
	 */
	public boolean isEntryVisible(int iEntryID) {
		// An ID outside the array, e.g. ENTRY_MAX (16) or a negative number, reports not visible
		// rather than throwing.
		if(null != m_bEntriesVisible && iEntryID >= 0 && iEntryID < m_bEntriesVisible.length) {
			return m_bEntriesVisible[iEntryID];
		}
		
		return false;
	}
	
	/***
	 * Sets if an entry is visible or not
	 * @param iEntryID The entry ID to set the visibility of
	 * @param bVisible The visibility you want the entry to be set to
	 */
	public void setEntryVisible(int iEntryID, boolean bVisible) {
		// Out-of-range IDs are ignored silently, matching isEntryVisible.
		if(null == m_bEntriesVisible || iEntryID < 0 || iEntryID >= m_bEntriesVisible.length) {
			return;
		}
		
		if(m_bEntriesVisible[iEntryID] == bVisible) {
			// It is already this boolean, why waste time
			return;
		}
		
		// Store that this entry is visible or not
		m_bEntriesVisible[iEntryID] = bVisible;
		
		// When the views are not built yet, such as in edit mode, only the flag is stored;
		// addMenuEntry applies it when the row is created. ENTRY_NONE never has a view, so its
		// flag affects nothing on screen.
		if(m_hashEntryIDToView.containsKey(iEntryID)) {
			// Update the views state
			View viewEntry = m_hashEntryIDToView.get(iEntryID);
			// VISIBLE and GONE are the View constants inherited through LinearLayout. GONE lets
			// the remaining rows close the gap instead of leaving empty space.
			viewEntry.setVisibility(bVisible ? VISIBLE : GONE);
		}
	}
}
