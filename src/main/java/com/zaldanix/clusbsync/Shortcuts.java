/*
 * Lets the user choose an app screen and turns it into a home-screen shortcut, and also starts a
 * named screen when launched with ACTION_MAIN. On ACTION_CREATE_SHORTCUT it shows a list built by
 * ShortcutItem.getAll and, when the list is dismissed, returns the chosen item as the activity
 * result. Below API 26 the result uses the legacy shortcut extras; from API 26 it is a
 * ShortcutManager result intent. On ACTION_MAIN it checks the "class" extra against that same
 * list, starts the matching activity and finishes. The static addDesktopShortcut helpers pin
 * shortcuts through ShortcutManager.requestPinShortcut on API 26 and up, and through the
 * INSTALL_SHORTCUT broadcast below that.
 */
package com.zaldanix.clusbsync;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.content.IntentSender;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.zaldanix.clusbsync.Icons.IconType;
import com.zaldanix.clusbsync.activities.alarms.AlarmAppListActivity;
import com.zaldanix.clusbsync.activities.contacts.ContactsListActivity;
import com.zaldanix.clusbsync.activities.events.EventsListActivity;
import com.zaldanix.clusbsync.activities.events.EventsMonthViewActivity;
import com.zaldanix.clusbsync.activities.events.EventsWeekGridViewActivity;
import com.zaldanix.clusbsync.activities.events.EventsWeekViewActivity;
import com.zaldanix.clusbsync.activities.events.EventsYearActivity;
import com.zaldanix.clusbsync.activities.expenses.ExpensesListActivity;
import com.zaldanix.clusbsync.activities.history.HistoryListActivity;
import com.zaldanix.clusbsync.activities.memos.MemosListActivity;
import com.zaldanix.clusbsync.activities.other.SyncNowActivity;
import com.zaldanix.clusbsync.activities.tasks.TasksListActivity;
import com.zaldanix.clusbsync.activities.templates.TemplateListActivity;
import com.zaldanix.clusbsync.activities.today.TodayListActivity;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.dialogs.GenericOptionList.GenericOption;
import com.zaldanix.clusbsync.dialogs.TextInputDialog;
import com.zaldanix.clusbsync.helpers.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * The deprecation warnings come from showDialog/onCreateDialog and from the legacy
 * EXTRA_SHORTCUT_* intent extras, which this class still uses on older platforms.
 */
@SuppressWarnings("deprecation")
public class Shortcuts extends Activity {
	public static final String TAG = "Shortcuts";
	
	public static final String INTENTEXTRA_ACTION = "extraAction";
	/**
	 * Holds a fully qualified activity class name. onCreate starts that class only if
	 * isShortcutClass finds it in the list from ShortcutItem.getAll.
	 */
	public static final String INTENTEXTRA_CLASS  = "class";
	/**
	 * A boolean. onCreate turns it into the "autosyncOnLaunch" extra. In getAll only the Sync item
	 * carries it.
	 */
	public static final String INTENTEXTRA_SYNC   = "sync";
	public static final String INTENTEXTRA_URI    = "extraUri";
	
	/**
	 * getAll sets this to false on the plain Calendar item and to true on every explicit calendar
	 * view and on calendar search.
	 */
	public static final String EXTRA_NO_AUTOVIEW = "extraNoAutoView";
	/**
	 * getAll puts this on every item's intent, each addDesktopShortcut path puts it on the launch
	 * intent, and onCreate adds it to the intent it forwards.
	 */
	public static final String EXTRA_LAUNCHED_FROM_SHORTCUT = "extraLaunchedFromShortcut";

	// Request codes for StartActivityForResult()
	private static final int ACTIVITY_SHORTLAUNCH = 1;
	
	// Which dialog to show for showDialog()
	private static final int DIALOG_SHORTCUTS_LIST   = 1;
	
	/**
	 * Set by the list dialog's dismiss listener and read by actionCreateShortcut,
	 * actionCreateShortcut26 and onLongClickShortcut. While it is null, those create no shortcut
	 * and the result is RESULT_CANCELED.
	 */
	private ShortcutItem m_cShortcutItem = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.d(TAG, "onCreate() " + this.getClass().toString());
        
        Intent cIntent = this.getIntent();
        // In the create-shortcut flow the activity stays open with the list dialog. The result is
        // set and finish() is called from the dialog's dismiss listener, not here.
        if(Intent.ACTION_CREATE_SHORTCUT.equals(cIntent.getAction()) == true)
        {
        	// Create a shortcut to a DejaOffice app but don't launch the app yet. This is called 
        	// from a desktop icon, widget, or other shortcut spot.
        	
        	this.showDialog(DIALOG_SHORTCUTS_LIST);
        }
        else if(Intent.ACTION_MAIN.equals(cIntent.getAction()) == true)
        {
        	// Launched from a desktop icon, widget, or other shortcut spot.
        	
        	App.initialize(this);
        	
        	// App.initialize runs first because isShortcutClass calls getAll, which reads App
        	// state such as isPlanPlus.
        	String sClassName = cIntent.getStringExtra(INTENTEXTRA_CLASS);
        	// Only a class name that getAll produces is started. For example, the
        	// TasksListActivity name matches the Tasks item's class extra. Any other non-empty
        	// name is cleared, so nothing is started and the activity just finishes. When
        	// isPlanPlus is true, the expense, journal, alarm and template names are not in the
        	// list and are rejected too.
        	if(sClassName != null && sClassName.length() > 0 && isShortcutClass(sClassName) == false)
        	{
        		Log.d(TAG, "Shortcut class not recognized: " + sClassName);
        		sClassName = null;
        	}
        	if(sClassName != null && sClassName.length() > 0)
        	{
        		// Start the Activity in class name extra value
        		boolean bSync = cIntent.getBooleanExtra(INTENTEXTRA_SYNC, false);
        		Intent  cNewIntent;
        		
        		// Neither branch copies the incoming intent's other extras. In this branch the
        		// intent comes from DejaLink.getEventActivityIntent and gets no sync or
        		// launched-from-shortcut extra. In the other branch only those two extras are
        		// added.
        		if(sClassName.equalsIgnoreCase(EventsListActivity.class.getName()) == true)
        		{
        			cNewIntent = DejaLink.getEventActivityIntent(this);
        		}
        		else
        		{
	        		// Start a new intent for the requested class
	        		cNewIntent = new Intent(Intent.ACTION_MAIN);
	        		// setClassName on the next line replaces the component set here. The resulting
	        		// intent targets sClassName inside this package.
	        		cNewIntent.setComponent(this.getComponentName());
	        		cNewIntent.setClassName(this, sClassName);
	        		
	        		if(bSync == true)
	                    cNewIntent.putExtra("autosyncOnLaunch", true);
	        		
	        		cNewIntent.putExtra(EXTRA_LAUNCHED_FROM_SHORTCUT, true);
        		}

        		// With CLEAR_TOP, if the target activity is already in the task, the activities
        		// above it are removed and the existing instance receives the intent.
        		cNewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		Log.d(TAG, "Launching Shortcut: " + cNewIntent.toString() + " " + cNewIntent.getExtras().toString());
        		startActivity(cNewIntent);
        	}
        	
        	// Reached whether or not a screen was started, so this path never shows any UI of its
        	// own.
        	finish();
        }
	}

	
	/**
	 * Returns true if the class name is one that the shortcut list offers.
	 */
	private boolean isShortcutClass(String sClassName)
	{
		// Builds the whole list, including decoding each icon bitmap, on every call.
		ShortcutItem[] cItems = ShortcutItem.getAll(this);
		// A name matches either an item's class extra or its component class. For example, the
		// Sync item targets SyncNowActivity but carries DejaLink in its class extra, so both names
		// pass.
		for(ShortcutItem cItem : cItems)
		{
			if(sClassName.equals(cItem.m_cIntent.getStringExtra(INTENTEXTRA_CLASS)))
				return true;
			// Items whose intent has no component are skipped by the null check.
			if(cItem.m_cIntent.getComponent() != null && sClassName.equals(cItem.m_cIntent.getComponent().getClassName()))
				return true;
		}
		return false;
	}

	
	/**
	 * Sets the result of this activity to a shortcut for the chosen item.
	 */
	private void actionCreateShortcut()
	{
		// From API 26 the result must come from ShortcutManager. Below that, the launcher reads
		// the legacy extras built further down.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			actionCreateShortcut26();
			return;
		}
		
		Log.d(TAG, "actionCreateShortcut()");
		
		try
		{
			// The activity has been chosen, wrap up a Shortcut and return it.
			if(m_cShortcutItem != null)
			{
				Log.logIntent(m_cShortcutItem.m_cIntent, "actionCreateShortcut()");
				
				// The legacy result bundles the launch intent, the label and an icon given as a
				// package/resource reference, all as extras on an otherwise empty intent.
				Intent cShortcutIntent = new Intent();
				cShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, m_cShortcutItem.m_cIntent);
				cShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,   m_cShortcutItem.m_sLabel);
				cShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, m_cShortcutItem.m_cIcon);
				setResult(RESULT_OK, cShortcutIntent);
			}
			else
			{
				Log.d(TAG, "No shortcut chosen");
				setResult(RESULT_CANCELED);
			}
		}
		catch (Exception e)
		{
			// When an exception occurs, no new result is set, so the launcher gets whatever result
			// was already set; an Activity's default is RESULT_CANCELED.
			Log.e(TAG, "actionCreateShortcut()", e);
		}
	}
	
	
	/**
	 * Sets the result of this activity to a shortcut for the chosen item, using the ShortcutManager.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private void actionCreateShortcut26()
	{
		Log.d(TAG, "actionCreateShortcut26()");
		
		try
		{
			// The activity has been chosen, wrap up a Shortcut and return it.
			if(m_cShortcutItem != null)
			{
				Log.logIntent(m_cShortcutItem.m_cIntent, "actionCreateShortcut()");
				
				// The label is used as the shortcut ID. Renaming through a long click therefore
				// changes the ID, and two items with the same label would share one.
				ShortcutInfo.Builder cBuilder = new ShortcutInfo.Builder(getContext(), m_cShortcutItem.m_sLabel);
				// Ties the shortcut to the DejaLink activity. The screen that opens is still the
				// one in m_cIntent.
				cBuilder.setActivity(new ComponentName(getContext(), DejaLink.class));
				cBuilder.setShortLabel(m_cShortcutItem.m_sLabel);
				cBuilder.setLongLabel(m_cShortcutItem.m_sLabel);
				// The icon is taken from the item's resource ID, not from the bitmap decoded in
				// the constructor.
				cBuilder.setIcon(Icon.createWithResource(getContext(), m_cShortcutItem.m_iIconID));
				// ShortcutInfo needs an intent that has an action. Every intent built by getAll
				// uses ACTION_MAIN.
				cBuilder.setIntent(m_cShortcutItem.m_cIntent);
				ShortcutInfo cShortcutInfo = cBuilder.build();
						
				ShortcutManager cShortcutManager = (ShortcutManager)getSystemService(Context.SHORTCUT_SERVICE);
				// Produces the intent the launcher expects back from an ACTION_CREATE_SHORTCUT
				// request. It becomes this activity's result.
				Intent cResultIntent = cShortcutManager.createShortcutResultIntent(cShortcutInfo);
				
				setResult(RESULT_OK, cResultIntent);
			}
			else
			{
				Log.d(TAG, "No shortcut chosen");
				setResult(RESULT_CANCELED);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "actionCreateShortcut26()", e);
		}
	}
	

	/**
	 * One entry in the shortcut list. It pairs a label and an icon with the intent the shortcut
	 * will launch, and keeps the icon both as a legacy resource reference and as a decoded bitmap.
	 */
	public static class ShortcutItem extends GenericOptionList.GenericOption 
	{
		public Intent                        m_cIntent = null;
		public ShortcutIconResource          m_cIcon   = null;
		public Bitmap                        m_cIconBitmap = null;
		
		public ShortcutItem(Context context, String sLabel, Intent cIntent, int iIcon) 
		{
			super(0, sLabel, iIcon);
			
			m_cIntent = cIntent;
			// Both icon forms are built when the item is created. BitmapFactory.decodeResource
			// returns null for resources it cannot decode as a bitmap, such as vector drawables.
			m_cIcon   = ShortcutIconResource.fromContext(context, iIcon);
			m_cIconBitmap = BitmapFactory.decodeResource(context.getResources(), iIcon);
		}
		
		/**
		 * Returns an array of all the possible ShortcutItem objects.
		 * 
		 * @param context is the Context to use for Resources
		 */
		public static ShortcutItem[] getAll(Context context)
		{
			// New Intent objects are created on every call. Callers such as addDesktopShortcut can
			// therefore change an item's intent without affecting later calls.
			ArrayList<ShortcutItem> cList = new ArrayList<ShortcutItem>();
			
			App.useInterfaceV4OrHigher(context);
			
			Log.d(TAG, "getAll()");

			// The order here is the order shown in the dialog. It also decides lookups by class:
			// getShortcutItem and addDesktopShortcut take the first match. For example,
			// ContactsListActivity resolves to the Contacts item, not to Search contacts.
			Intent cIntent = new Intent(Intent.ACTION_MAIN);
			cIntent.setClassName(context, DejaLink.class.getName());
			cIntent.putExtra(INTENTEXTRA_CLASS, DejaLink.class.getName());
			cList.add(new ShortcutItem(context, context.getString(R.string.app_name), cIntent, Icons.getAppIcon(context)));
				
			cIntent = new Intent(Intent.ACTION_MAIN);
			cIntent.setClassName(context, ContactsListActivity.class.getName());
			cIntent.putExtra(INTENTEXTRA_CLASS, ContactsListActivity.class.getName());
			cList.add(new ShortcutItem(context, context.getString(R.string.Contacts), cIntent, Icons.getContactIcon(context, IconType.Main)));
				
			cIntent = new Intent(Intent.ACTION_MAIN);
			cIntent.setClassName(context, EventsListActivity.class.getName());
			cIntent.putExtra(INTENTEXTRA_CLASS, EventsListActivity.class.getName());
			// Only this general calendar entry sets the no-autoview flag to false. The explicit
			// view entries below set it to true.
			cIntent.putExtra(Shortcuts.EXTRA_NO_AUTOVIEW, false);
			cList.add(new ShortcutItem(context, context.getString(R.string.calendar), cIntent, Icons.getCalendarIcon(context, IconType.Main)));
				
			cIntent = new Intent(Intent.ACTION_MAIN);
			cIntent.setClassName(context, TasksListActivity.class.getName());
			cIntent.putExtra(INTENTEXTRA_CLASS, TasksListActivity.class.getName());
			cList.add(new ShortcutItem(context, context.getString(R.string.Tasks), cIntent, Icons.getTaskIcon(context, IconType.Main)));
				
			cIntent = new Intent(Intent.ACTION_MAIN);
			cIntent.setClassName(context, MemosListActivity.class.getName());
			cIntent.putExtra(INTENTEXTRA_CLASS, MemosListActivity.class.getName());
			cList.add(new ShortcutItem(context, context.getString(R.string.Memos), cIntent, Icons.getMemoIcon(context, IconType.Main)));
				
			cIntent = new Intent(Intent.ACTION_MAIN);
			cIntent.setClassName(context, TodayListActivity.class.getName());
			cIntent.putExtra(INTENTEXTRA_CLASS, TodayListActivity.class.getName());
			cList.add(new ShortcutItem(context, context.getString(R.string.app_name_Today), cIntent, Icons.getTodayIcon(context, IconType.Main)));
				
			// When isPlanPlus is true, this block and the two below are skipped. The list then has
			// 18 items instead of 25: the 3 here, 2 template/search items and 2 search items are
			// left out.
			if(App.isPlanPlus(context) == false)
			{
				cIntent = new Intent(Intent.ACTION_MAIN);
				cIntent.setClassName(context, ExpensesListActivity.class.getName());
				cIntent.putExtra(INTENTEXTRA_CLASS, ExpensesListActivity.class.getName());
				cList.add(new ShortcutItem(context, context.getString(R.string.app_name_Expense), cIntent, Icons.getExpenseIcon(context, IconType.Main)));
					
				cIntent = new Intent(Intent.ACTION_MAIN);
				cIntent.setClassName(context, HistoryListActivity.class.getName());
				cIntent.putExtra(INTENTEXTRA_CLASS, HistoryListActivity.class.getName());
				cList.add(new ShortcutItem(context, context.getString(R.string.app_name_Journal), cIntent, Icons.getHistoryIcon(context, IconType.Main)));
					
				cIntent = new Intent(Intent.ACTION_MAIN);
				cIntent.setClassName(context, AlarmAppListActivity.class.getName());
				cIntent.putExtra(INTENTEXTRA_CLASS, AlarmAppListActivity.class.getName());
				cList.add(new ShortcutItem(context, context.getString(R.string.app_name_alarms), cIntent, Icons.getAlarmIcon(context, IconType.Main)));
			}
				
			cIntent = new Intent(Intent.ACTION_MAIN);
			// The intent targets SyncNowActivity, but the class extra names DejaLink. That is why
			// isShortcutClass also checks component names.
			cIntent.setClassName(context, SyncNowActivity.class.getName());
			cIntent.putExtra(INTENTEXTRA_CLASS, DejaLink.class.getName());
			// This is the only item with INTENTEXTRA_SYNC set to true. A sync lookup in
			// getShortcutItem or addDesktopShortcut can therefore only match SyncNowActivity.
			cIntent.putExtra(INTENTEXTRA_SYNC, true);
			cIntent.putExtra("autosyncOnLaunch", true);
			cIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			cList.add(new ShortcutItem(context, context.getString(R.string.Sync), cIntent, Icons.getSyncIcon(context, IconType.Main)));
			
			if(App.isPlanPlus(context) == false)
			{
				cIntent = new Intent(Intent.ACTION_MAIN);
				cIntent.setClassName(context, TemplateListActivity.class.getName());
				cIntent.putExtra(INTENTEXTRA_CLASS, TemplateListActivity.class.getName());
				cList.add(new ShortcutItem(context, context.getString(R.string.app_name_templates), cIntent, Icons.getTemplateIcon(context)));

				cIntent = new Intent(Intent.ACTION_MAIN);
				cIntent.setClassName(context, DejaLink.class.getName());
				cIntent.putExtra(INTENTEXTRA_CLASS, DejaLink.class.getName());
				cIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// A search shortcut into DejaLink, distinguished from the plain app item above
				// only by the extraLaunchSearch extra.
				cIntent.putExtra("extraLaunchSearch", true);
				cList.add(new ShortcutItem(context, context.getString(R.string.search_dejaoffice), cIntent, Icons.getAppIcon(context)));
			}
				
			cIntent = new Intent(Intent.ACTION_MAIN);
			// The day view uses the week view activity with "DAYVIEW" set to true. Because it
			// comes before the week view item, a lookup by EventsWeekViewActivity returns this
			// day-view item.
			cIntent.setClassName(context, EventsWeekViewActivity.class.getName());
			cIntent.putExtra(INTENTEXTRA_CLASS, EventsWeekViewActivity.class.getName());
			cIntent.putExtra(Shortcuts.EXTRA_NO_AUTOVIEW, true);
			cIntent.putExtra("DAYVIEW", true);
			cList.add(new ShortcutItem(context, context.getString(R.string.calendar_dayview), cIntent, Icons.getCalendarIcon(context, IconType.Main)));

			cIntent = new Intent(Intent.ACTION_MAIN);
			cIntent.setClassName(context, EventsWeekViewActivity.class.getName());
			cIntent.putExtra(INTENTEXTRA_CLASS, EventsWeekViewActivity.class.getName());
			cIntent.putExtra(Shortcuts.EXTRA_NO_AUTOVIEW, true);
			cList.add(new ShortcutItem(context, context.getString(R.string.calendar_weekview), cIntent, Icons.getCalendarIcon(context, IconType.Main)));

			cIntent = new Intent(Intent.ACTION_MAIN);
			cIntent.setClassName(context, EventsWeekGridViewActivity.class.getName());
			cIntent.putExtra(INTENTEXTRA_CLASS, EventsWeekGridViewActivity.class.getName());
			cIntent.putExtra(Shortcuts.EXTRA_NO_AUTOVIEW, true);
			cList.add(new ShortcutItem(context, context.getString(R.string.calendar_weekgridview), cIntent, Icons.getCalendarIcon(context, IconType.Main)));
			
			cIntent = new Intent(Intent.ACTION_MAIN);
			cIntent.setClassName(context, EventsMonthViewActivity.class.getName());
			cIntent.putExtra(INTENTEXTRA_CLASS, EventsMonthViewActivity.class.getName());
			cIntent.putExtra(Shortcuts.EXTRA_NO_AUTOVIEW, true);
			cList.add(new ShortcutItem(context, context.getString(R.string.calendar_monthview), cIntent, Icons.getCalendarIcon(context, IconType.Main)));

			cIntent = new Intent(Intent.ACTION_MAIN);
			cIntent.setClassName(context, EventsYearActivity.class.getName());
			cIntent.putExtra(INTENTEXTRA_CLASS, EventsYearActivity.class.getName());
			cIntent.putExtra(Shortcuts.EXTRA_NO_AUTOVIEW, true);
			cList.add(new ShortcutItem(context, context.getString(R.string.calendar_yearview), cIntent, Icons.getCalendarIcon(context, IconType.Main)));

			cIntent = new Intent(Intent.ACTION_MAIN);
			// The list-view item shares EventsListActivity with the Calendar item above. A lookup
			// by that class returns the earlier Calendar item, whose no-autoview flag is false.
			cIntent.setClassName(context, EventsListActivity.class.getName());
			cIntent.putExtra(INTENTEXTRA_CLASS, EventsListActivity.class.getName());
			cIntent.putExtra(Shortcuts.EXTRA_NO_AUTOVIEW, true);
			cList.add(new ShortcutItem(context, context.getString(R.string.calendar_listview), cIntent, Icons.getCalendarIcon(context, IconType.Main)));
				
			cIntent = new Intent(Intent.ACTION_MAIN);
			cIntent.setClassName(context, ContactsListActivity.class.getName());
			cIntent.putExtra(INTENTEXTRA_CLASS, ContactsListActivity.class.getName());
			cIntent.putExtra("extraLaunchSearch", true);
			cList.add(new ShortcutItem(context, context.getString(R.string.search_contacts), cIntent, Icons.getContactIcon(context, IconType.Main)));
				
			cIntent = new Intent(Intent.ACTION_MAIN);
			cIntent.setClassName(context, EventsListActivity.class.getName());
			cIntent.putExtra(INTENTEXTRA_CLASS, EventsListActivity.class.getName());
			cIntent.putExtra(Shortcuts.EXTRA_NO_AUTOVIEW, true);
			cIntent.putExtra("extraLaunchSearch", true);
			cList.add(new ShortcutItem(context, context.getString(R.string.search_calendar), cIntent, Icons.getCalendarIcon(context, IconType.Main)));
				
			cIntent = new Intent(Intent.ACTION_MAIN);
			cIntent.setClassName(context, TasksListActivity.class.getName());
			cIntent.putExtra(INTENTEXTRA_CLASS, TasksListActivity.class.getName());
			cIntent.putExtra("extraLaunchSearch", true);
			cList.add(new ShortcutItem(context, context.getString(R.string.search_tasks), cIntent, Icons.getTaskIcon(context, IconType.Main)));
				
			cIntent = new Intent(Intent.ACTION_MAIN);
			cIntent.setClassName(context, MemosListActivity.class.getName());
			cIntent.putExtra(INTENTEXTRA_CLASS, MemosListActivity.class.getName());
			cIntent.putExtra("extraLaunchSearch", true);
			cList.add(new ShortcutItem(context, context.getString(R.string.search_memos), cIntent, Icons.getMemoIcon(context, IconType.Main)));
				
			cIntent = new Intent(Intent.ACTION_MAIN);
			cIntent.setClassName(context, TodayListActivity.class.getName());
			cIntent.putExtra(INTENTEXTRA_CLASS, TodayListActivity.class.getName());
			cIntent.putExtra("extraLaunchSearch", true);
			cList.add(new ShortcutItem(context, context.getString(R.string.search_today), cIntent, Icons.getTodayIcon(context, IconType.Main)));
				
			if(App.isPlanPlus(context) == false)
			{
				cIntent = new Intent(Intent.ACTION_MAIN);
				cIntent.setClassName(context, ExpensesListActivity.class.getName());
				cIntent.putExtra(INTENTEXTRA_CLASS, ExpensesListActivity.class.getName());
				cIntent.putExtra("extraLaunchSearch", true);
				cList.add(new ShortcutItem(context, context.getString(R.string.search_expense), cIntent, Icons.getExpenseIcon(context, IconType.Main)));
					
				cIntent = new Intent(Intent.ACTION_MAIN);
				cIntent.setClassName(context, HistoryListActivity.class.getName());
				cIntent.putExtra(INTENTEXTRA_CLASS, HistoryListActivity.class.getName());
				cIntent.putExtra("extraLaunchSearch", true);
				cList.add(new ShortcutItem(context, context.getString(R.string.search_history), cIntent, Icons.getHistoryIcon(context, IconType.Main)));
			}
			
			// Mark all these shortcut items as launched from a shortcut
			for(int i=0; i<cList.size(); i++)
			{
				cList.get(i).m_cIntent.putExtra(EXTRA_LAUNCHED_FROM_SHORTCUT, true);
			}
			
			return cList.toArray(new ShortcutItem[cList.size()]);
		}
	}
	
	
	/**
	 * Creates the dialog requested through showDialog().
	 */
	@Override
	protected Dialog onCreateDialog(final int iDialogID)
	{
		Dialog cDialog = null;
			
		// See if it is a common dialog
		cDialog = super.onCreateDialog(iDialogID);
		if(cDialog != null)
			return cDialog;
			
		switch(iDialogID)
		{
		case DIALOG_SHORTCUTS_LIST:
			// Built from the application context, so getAll does not depend on this activity's
			// window.
			GenericOptionList cList = new GenericOptionList(getContext(), ShortcutItem.getAll(getApplicationContext()), R.style.CLTheme_Black_Dialog);
			cList.setSize(2);

			// Every outcome of the list is handled here. A cancel finishes with no result set, so
			// the launcher receives the default RESULT_CANCELED.
			cList.setOnDismissListener(new DialogInterface.OnDismissListener() 
			{
				@Override
				public void onDismiss(DialogInterface cDialogI) 
				{
					GenericOptionList cList = (GenericOptionList)cDialogI;
					
					if(cList.m_bCanceled == false) 
					{
						m_cShortcutItem = (ShortcutItem)cList.m_oResult;
							
						// A long click hands both the result and finish() to the rename dialog. A
						// normal click creates the shortcut and finishes at once.
						if(cList.m_bLongClick == true)
						{
							onLongClickShortcut();
						}
						else
						{
							actionCreateShortcut();
							finish();
						}
					}
					else
						finish();
				}
			});
			
			cDialog = cList;
			break;
			
		default:
			break;
		}
		
		return cDialog;
	}

	
	@Override
	protected void onPrepareDialog(int iDialogID, Dialog cDialog) 
	{
		super.onPrepareDialog(iDialogID, cDialog);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    
	@Override
	protected void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);
		Log.d(TAG, "onNewIntent() " + intent.toString());
	}
	
	
	/**
	 * Add a shortcut that invokes an Intent (using startActivity)
	 * 
	 * @param context		The Context to use
	 * @param sClassName	The class name of the activity. This usually looks like "com.zaldanix.dejalink.activities.MainMenuActivity".
	 * @param sName 		Label you would like to use
	 * @param iIconID 		Is the ID of the icon to use
	 */
	public static void addDesktopShortcut(Context context, String sClassName, String sName, int iIconID) 
	{
		addDesktopShortcut(context, sClassName, sName, iIconID, null, null, null);
	}

	@TargetApi(Build.VERSION_CODES.O)
	public static void addDesktopShortcut26(Context context, String sClassName, String sName
			                                , int iIconID, Bundle cExtras, Uri cUri, String sAction
			                                , int iFlags, IntentSender cCallback) 
	{
	    // Wraps the resource ID in an Icon and delegates to the Icon overload.
	    Icon cIcon = Icon.createWithResource(context, iIconID);
	    addDesktopShortcut26(context, sClassName, sName, cIcon, cExtras, cUri, sAction, iFlags, cCallback);
	}

	@TargetApi(Build.VERSION_CODES.O)
	public static void addDesktopShortcut26(Context context, String sClassName, String sName
			                                , Bitmap cBitmap, Bundle cExtras, Uri cUri
			                                , String sAction, int iFlags, IntentSender cCallback) 
	{
	    // Wraps the bitmap in an Icon and delegates to the Icon overload.
	    Icon cIcon = Icon.createWithBitmap(cBitmap);
	    addDesktopShortcut26(context, sClassName, sName, cIcon, cExtras, cUri, sAction, iFlags, cCallback);
	}
	
	@TargetApi(Build.VERSION_CODES.O)
	public static void addDesktopShortcut26(Context context, String sClassName, String sName
			                                , Icon cIcon, Bundle cExtras, Uri cUri
			                                , String sAction, int iFlags, IntentSender cCallback) 
	{
		ShortcutManager cShortcutManager = (ShortcutManager)context.getSystemService(Context.SHORTCUT_SERVICE);
		
		Log.d(TAG, "addDesktopShortcut26() " + (sClassName != null ? sClassName.toString() : "") + ", " + (cUri != null ? cUri.toString() : "") + ", " + (sAction != null ? sAction.toString() : ""));
		Log.d(TAG, "Extras: " + cExtras);
		Log.d(TAG, "addDesktopShortcut26() isRequestPinShortcutSupported: " + cShortcutManager.isRequestPinShortcutSupported());
		
	    // A null action defaults to ACTION_MAIN. ShortcutInfo rejects an intent that has no
	    // action.
	    if(sAction == null)
	        sAction = Intent.ACTION_MAIN;
	    
	    final Intent cIntent = new Intent(sAction, cUri);
	    // A value of 0 keeps the intent's default flags. Any other value replaces them through
	    // setFlags instead of adding to them.
	    if(iFlags != 0x00)
	    	cIntent.setFlags(iFlags);
	    cIntent.setClassName(context, sClassName);
	    cIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	    cIntent.putExtra(EXTRA_LAUNCHED_FROM_SHORTCUT, true);
	    // The extras go both onto the launch intent and, after conversion, onto the ShortcutInfo.
	    // Only the types toPersistableBundle handles reach the ShortcutInfo.
	    if(cExtras != null)
	    	cIntent.putExtras(cExtras);
	    PersistableBundle cPersistableBundle = toPersistableBundle(cExtras);
	    
	    // In this overload the shortcut ID is sName. In the Class overload it is the class name.
	    ShortcutInfo.Builder cBuilder = new ShortcutInfo.Builder(context, sName);
	    cBuilder.setActivity(new ComponentName(context, DejaLink.class));
	    if(cPersistableBundle != null)
	    	cBuilder.setExtras(cPersistableBundle);
	    cBuilder.setShortLabel(sName);
	    cBuilder.setLongLabel(sName);
	    cBuilder.setIcon(cIcon);
	    cBuilder.setIntent(cIntent);
	    ShortcutInfo cShortcutInfo = cBuilder.build();
	    
	    // This only asks the launcher to pin the shortcut; the user may still decline. The
	    // platform sends cCallback when the pin succeeds. The boolean result is ignored here, and
	    // exceptions from this call are not caught.
	    cShortcutManager.requestPinShortcut(cShortcutInfo, cCallback);
	}
	
	
	@TargetApi(Build.VERSION_CODES.O)
	public static void addDesktopShortcut26(Context context, Class<?> cClass, String sName, int iIconID
	                                        , Bundle cExtras, Uri cUri, String sAction, int iFlags, IntentSender cCallback) 
	{
		Icon cIcon = Icon.createWithResource(context, iIconID);
		addDesktopShortcut26(context, cClass, sName, cIcon, cExtras, cUri, sAction, iFlags, cCallback);
	}
	
	@TargetApi(Build.VERSION_CODES.O)
	public static void addDesktopShortcut26(Context context, Class<?> cClass, String sName, Icon cIcon
	                                        , Bundle cExtras, Uri cUri, String sAction, int iFlags, IntentSender cCallback) 
	{
		ShortcutManager cShortcutManager = (ShortcutManager)context.getSystemService(Context.SHORTCUT_SERVICE);
		
		Log.d(TAG, "addDesktopShortcut26() " + (cClass != null ? cClass.toString() : "") + ", " + (cUri != null ? cUri.toString() : "") + ", " + (sAction != null ? sAction : ""));
		Log.d(TAG, "addDesktopShortcut26() isRequestPinShortcutSupported: " + cShortcutManager.isRequestPinShortcutSupported());
		
	    if(sAction == null)
	        sAction = Intent.ACTION_MAIN;
	    
	    final Intent cIntent = new Intent(sAction, cUri);
	    if(iFlags != 0x00)
	    	cIntent.setFlags(iFlags);
	    cIntent.setClass(context, cClass);
	    cIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	    cIntent.putExtra(EXTRA_LAUNCHED_FROM_SHORTCUT, true);
	    if(cExtras != null)
	    	cIntent.putExtras(cExtras);
	    PersistableBundle cPersistableBundle = toPersistableBundle(cExtras);
	    
	    // The class name is the shortcut ID, so shortcuts for the same class with different extras
	    // share one ID.
	    ShortcutInfo.Builder cBuilder = new ShortcutInfo.Builder(context, cClass.getName());
	    cBuilder.setActivity(new ComponentName(context, DejaLink.class));
	    if(cPersistableBundle != null)
	    	cBuilder.setExtras(cPersistableBundle);
	    cBuilder.setShortLabel(sName);
	    cBuilder.setLongLabel(sName);
	    cBuilder.setIcon(cIcon);
	    cBuilder.setIntent(cIntent);
	    ShortcutInfo cShortcutInfo = cBuilder.build();
	    
	    Log.logIntent(cIntent, "addDesktopShortcut26()");
	    // Unlike the String overload, the request result is logged and any exception is logged and
	    // swallowed.
	    try
	    {
	    	boolean bResult = cShortcutManager.requestPinShortcut(cShortcutInfo, cCallback);
	    	Log.d(TAG, "addDesktopShortcut26() returning " + bResult);
	    }
	    catch(Exception e)
	    {
	    	Log.e(TAG, "addDesktopShortcut26()", e);
	    }
	}
	
	/**
	 * Method to add a shortcut with extras, data and action
	 * 
	 * @param context
	 * @param sClassName
	 * @param sName
	 * @param iIconID
	 * @param cExtras
	 * @param cUri
	 * @param sAction
	 */
	public static void addDesktopShortcut(Context context, String sClassName, String sName, int iIconID, Bundle cExtras, Uri cUri, String sAction) 
	{
		addDesktopShortcut(context, sClassName, sName, iIconID, cExtras, cUri, sAction, (IntentSender)null);
	}

	/**
	 * Method to actually add a shortcut with extras and chain it with a callback to an IntentSender
	 * 
	 * @param context
	 * @param sClassName
	 * @param sName
	 * @param iIconID
	 * @param cExtras
	 * @param cUri
	 * @param sAction
	 * @param cCallback
	 */
	public static void addDesktopShortcut(Context context, String sClassName, String sName, int iIconID, Bundle cExtras, Uri cUri, String sAction, IntentSender cCallback) 
	{
		// SDK 26 is Android O, where pinning goes through ShortcutManager. In that case 0 is
		// passed as the flags, which keeps the intent's default flags.
		if(App.GetSdkVersion() >= 26)
	    {
	    	addDesktopShortcut26(context, sClassName, sName, iIconID, cExtras, cUri, sAction, 0x00, cCallback);
	        return;
	    }
		
		Log.d(TAG, "addDesktopShortcut() " + (sClassName != null ? sClassName.toString() : "") + ", " + (cUri != null ? cUri.toString() : "") + ", " + (sAction != null ? sAction.toString() : ""));
		Log.d(TAG, "Extras: " + cExtras);
		
		// The launch intent starts as ACTION_MAIN with the launcher category. A non-null sAction
		// below replaces that action, and a non-null cUri sets its data.
		Intent cIntent = new Intent(Intent.ACTION_MAIN);
		cIntent.setClassName(context, sClassName);
		cIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		cIntent.putExtra(EXTRA_LAUNCHED_FROM_SHORTCUT, true);
		
		// The legacy broadcast that launchers listening for INSTALL_SHORTCUT act on. The launch
		// intent, name and icon travel inside it as extras.
		Intent cIntentShortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		cIntentShortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, cIntent);
		cIntentShortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,   sName);
		cIntentShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, iIconID));
		if(cExtras != null)
			cIntent.putExtras(cExtras);
		if(cUri != null)
			cIntent.setData(cUri);
		if(sAction != null)
			cIntent.setAction(sAction);

		context.sendBroadcast(cIntentShortcut);		
	}

	/**
	 * Method to actually add a shortcut with extras and chain it with a callback to an IntentSender
	 * 
	 * @param context
	 * @param sClassName
	 * @param sName
	 * @param cBitmap
	 * @param cExtras
	 * @param cUri
	 * @param sAction
	 * @param cCallback
	 */
	public static void addDesktopShortcut(Context context, String sClassName, String sName, Bitmap cBitmap, Bundle cExtras, Uri cUri, String sAction, IntentSender cCallback) 
	{
	    if(App.GetSdkVersion() >= 26)
	    {
	    	addDesktopShortcut26(context, sClassName, sName, cBitmap, cExtras, cUri, sAction, 0x00, cCallback);
	        return;
	    }
	    
	    Log.d(TAG, "addDesktopShortcut() " + (sClassName != null ? sClassName.toString() : "") + ", " + (cUri != null ? cUri.toString() : "") + ", " + (sAction != null ? sAction.toString() : ""));
	    
	    Intent cIntent = new Intent(Intent.ACTION_MAIN);
	    cIntent.setClassName(context, sClassName);
	    cIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	    cIntent.putExtra(EXTRA_LAUNCHED_FROM_SHORTCUT, true);
	    
	    Intent cIntentShortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
	    cIntentShortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, cIntent);
	    cIntentShortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,   sName);
	    // Sends the bitmap itself as EXTRA_SHORTCUT_ICON, unlike the resource-reference overload
	    // above.
	    cIntentShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, cBitmap);
	    if(cExtras != null)
	    	cIntent.putExtras(cExtras);
	    if(cUri != null)
	    	cIntent.setData(cUri);
	    if(sAction != null)
	    	cIntent.setAction(sAction);
	    
	    context.sendBroadcast(cIntentShortcut);
	}
	
	/**
	 * These short overloads fill in the defaults: null extras, URI and action, flags 0 and no
	 * callback.
	 */
	public static void addDesktopShortcut(Context context, Class<?> cClass) {
		addDesktopShortcut(context, cClass, (Bundle)null, null, null);
	}

	public static void addDesktopShortcut(Context context, Class<?> cClass, Bundle cExtras, Uri cUri, String sAction) {
		addDesktopShortcut(context, cClass, cExtras, cUri, sAction, 0x00, null);
	}
	
	public static void addDesktopShortcut(Context context, Class<?> cClass, Bundle cExtras, Uri cUri, String sAction, int iFlags) {
		addDesktopShortcut(context, cClass, cExtras, cUri, sAction, iFlags, null);
	}
	
	/**
	 * 
	 * @param context
	 * @param cClass
	 * @param cExtras
	 * @param cUri
	 */
	public static void addDesktopShortcut(Context context, Class<?> cClass, Bundle cExtras, Uri cUri, String sAction, int iFlags, IntentSender cCallback) 
	{
	    if(App.GetSdkVersion() >= 26)
	    {
	    	// The sync flag is true only when the extras hold INTENTEXTRA_SYNC set to true. The
	    	// label and icon come from the matching list item. If no item matches, a null label
	    	// and icon ID 0 are passed on.
	    	ShortcutItem cItem = getShortcutItem(context, cClass, (cExtras != null && cExtras.containsKey(INTENTEXTRA_SYNC) == true && cExtras.getBoolean(INTENTEXTRA_SYNC) == true));
	        
	    	addDesktopShortcut26(context, cClass, (cItem != null ? cItem.m_sLabel : null), (cItem != null ? cItem.m_iIconID : 0), cExtras, cUri, sAction, iFlags, cCallback);
	        return;
	    }
	    
		Log.d(TAG, "addDesktopShortcut()(2) " + (cClass != null ? cClass.toString() : "") + ", " + (cUri != null ? cUri.toString() : "") + ", " + (sAction != null ? sAction.toString() : ""));
		
		try
		{
			boolean bSyncEvent = false;
			// The same sync test as the API 26 branch. With it set, only the Sync item
			// (SyncNowActivity) can match.
			if(cExtras != null && cExtras.containsKey(INTENTEXTRA_SYNC) == true && cExtras.getBoolean(INTENTEXTRA_SYNC) == true)
				bSyncEvent = true;

	        ShortcutItem[] cItems = ShortcutItem.getAll(context);
	        
	        boolean bGotSync = false;
	        for(ShortcutItem cItem : cItems)
	        {
	        	// Once bGotSync becomes true it stays true. The legacy loop therefore follows the
	        	// same matching rule as getShortcutItem.
	        	if(bSyncEvent == true && cItem.m_cIntent.getComponent().getClassName().equalsIgnoreCase(cClass.getName()) == true && cItem.m_cIntent.hasExtra(INTENTEXTRA_SYNC) == true && cItem.m_cIntent.getBooleanExtra(INTENTEXTRA_SYNC, false) == true)
	        		bGotSync = true;
        		
	        	if(bSyncEvent == false || bGotSync == true)
	        	{
		            if(cItem.m_cIntent.getComponent().getClassName().equalsIgnoreCase(cClass.getName()) == true)
		            {
		            	// The matched item's intent comes fresh from getAll, so it can be changed
		            	// here before the broadcast.
		            	Intent cIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		                cIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, cItem.m_cIntent);
		                cIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,   cItem.m_sLabel);
		                cIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, cItem.m_cIcon);
		                
		                cItem.m_cIntent.putExtra(EXTRA_LAUNCHED_FROM_SHORTCUT, true);
		                
		                if(cExtras != null)
		                	cItem.m_cIntent.putExtras(cExtras);
						
						if(cUri != null)
				        	cItem.m_cIntent.setData(cUri);
						if(sAction != null)
				        	cItem.m_cIntent.setAction(sAction);
						// Here the flags are added to the item's existing flags, whereas the API
						// 26 path replaces the intent's flags.
						if(iFlags != 0x00)
						    cItem.m_cIntent.addFlags(iFlags);
		                
		                context.sendBroadcast(cIntent);
		                
		                Log.d(TAG, "Created shortcut for class: " + cClass.getName());
		                return;
		            }
	        	}
	        }
	        
	        // Reached when no list item targets cClass. No broadcast is sent in that case.
	        Log.d(TAG, "Failed to create shortcut, class not found: " + cClass.getName());
		} catch (Exception e) {
			Log.e(TAG, "addDesktopShortcut()", e);
		}
	}	
	
	/**
	 * Event handler called when the user long clicks an item in the ShortcutItem dialog
	 */
	protected void onLongClickShortcut()
	{
    	// A rename prompt, prefilled with the chosen item's current label.
    	TextInputDialog cDialog = new TextInputDialog(getContext());
		cDialog.m_sTitle = getString(R.string.app_name);
		cDialog.m_sMessage = getString(R.string.shortcut_name);
		if(m_cShortcutItem != null)
			cDialog.m_sInput = m_cShortcutItem.m_sLabel;
		cDialog.setOnTextInputResult(new TextInputDialog.OnTextInputListener() 
		{
			@Override
			public void onResult(String sResult, boolean bAborted, GenericOption cButtonPressed) 
			{
				// Empty input or an aborted prompt sets no result. Otherwise the new label
				// replaces the item's label and also becomes its API 26 shortcut ID.
				if(sResult != null && sResult.length() > 0)
				{
					if(m_cShortcutItem != null)
						m_cShortcutItem.m_sLabel = sResult;
					actionCreateShortcut();
				}
			}
		});
		// The dismiss listener finishes the activity whichever button closed the prompt.
		cDialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
		{
			@Override
			public void onDismiss(DialogInterface cDialog) 
			{
				finish();
			}
		});

		cDialog.show();
	}
	
	/**
	 * Converts a Bundle to a PersistableBundle
	 * 
	 * @param cBundle is a Bundle to convert
	 * 
	 * @return the PersistableBundle, or null if cBundle is null
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static PersistableBundle toPersistableBundle(Bundle cBundle)
	{
		// Returning null lets callers skip setExtras when they have no extras.
		if(cBundle == null)
			return null;
		
		PersistableBundle cPersistableBundle = new PersistableBundle();

		Set<String> sKeys = cBundle.keySet();
		Iterator<String> cIterator = sKeys.iterator();
		while(cIterator.hasNext()) 
	    {
			String sKey = cIterator.next();
			// Only the types tested below are copied; any other value is dropped without notice.
			// For example, {"sync": true, "id": 5L, "data": a Uri} becomes {"sync": true, "id":
			// 5L}.
			Object cValue = cBundle.get(sKey);
			// The checks are separate ifs, not else-ifs. Each value matches at most one type, so
			// at most one put happens per key.
			if(cValue instanceof Boolean)
				cPersistableBundle.putBoolean(sKey, (Boolean)cValue);
			if(cValue instanceof boolean[])
				cPersistableBundle.putBooleanArray(sKey, (boolean[])cValue);
	       
			if(cValue instanceof Double)
				cPersistableBundle.putDouble(sKey, (Double)cValue);
			if(cValue instanceof double[])
				cPersistableBundle.putDoubleArray(sKey, (double[])cValue);
	       
			if(cValue instanceof Integer)
				cPersistableBundle.putInt(sKey, (Integer)cValue);
			if(cValue instanceof int[])
				cPersistableBundle.putIntArray(sKey, (int[])cValue);
	       
			if(cValue instanceof Long)
				cPersistableBundle.putLong(sKey, (Long)cValue);
			if(cValue instanceof long[])
				cPersistableBundle.putLongArray(sKey, (long[])cValue);
	       
			if(cValue instanceof String)
				cPersistableBundle.putString(sKey, (String)cValue);
			if(cValue instanceof String[])
				cPersistableBundle.putStringArray(sKey, (String[])cValue);
			
			if(cValue instanceof PersistableBundle)
				cPersistableBundle.putPersistableBundle(sKey, (PersistableBundle)cValue);
		}

		return cPersistableBundle;
	}
	
	/**
	 * Returns the ShortcutItem object that would be created for the specified class name
	 *  
	 * @param context
	 * @param cClass
	 * @param bSync is true if the shortcut should include the sync extra parameter
	 * 
	 * @return ShortcutItem that contains the desired item or null if it could not be found
	 */
	private static ShortcutItem getShortcutItem(Context context, Class<?> cClass) { return getShortcutItem(context, cClass, false); }
	/**
	 * Scans the list in order and returns the first item whose component class equals cClass,
	 * ignoring case. With bSync true, an item only counts after one with the sync extra has been
	 * seen. For example, SyncNowActivity finds the Sync item, while ContactsListActivity with
	 * bSync true returns null.
	 */
	private static ShortcutItem getShortcutItem(Context context, Class<?> cClass, boolean bSync)
	{
        ShortcutItem[] cItems = ShortcutItem.getAll(context);
        
        boolean bFound = false;
        ShortcutItem cShortcutItem = null;
        boolean bGotSync = false;
        for(ShortcutItem cItem : cItems)
        {
        	// cShortcutItem tracks the current item during the loop. It is cleared after the loop
        	// if no match was found, so a miss never returns the last item.
        	cShortcutItem = cItem;
        	
         	if(bSync == true && cItem.m_cIntent.getComponent().getClassName().equalsIgnoreCase(cClass.getName()) == true && cItem.m_cIntent.hasExtra(INTENTEXTRA_SYNC) == true && cItem.m_cIntent.getBooleanExtra(INTENTEXTRA_SYNC, false) == true)
        		bGotSync = true;
		
			if(bSync == false || bGotSync == true)
			{
	            if(cItem.m_cIntent.getComponent().getClassName().equalsIgnoreCase(cClass.getName()) == true)
	            {
	                bFound = true;
	                break;
	            }
			}
        }
        
        if(bFound == false)
        	cShortcutItem = null;

        return cShortcutItem;
	}

	/**
	 * Returns the context for this Activity, so that anonymous inner classes (like those used for on on click events) can access it.
	 * 
	 * @return this Activity
	 */
	protected Context getContext()
	{
		// Anonymous listener classes call this to get the activity as a Context.
		return this;
	}	
	
	/**
	 * Prevent onSearchRequested() from starting a search automatically.
	 * 
	 * @see android.app.Activity#onSearchRequested()
	 */
	@Override
	public boolean onSearchRequested()
	{
		// Returning false means the search key does nothing in this activity.
		return false;
	}	
}
