/*
 * Top-level settings menu that builds a list of entries, each holding a label, an icon resource
 * and a target activity, and shows them through the inner adapter. Which entries appear depends on
 * the UI mode, the PlanPlus check and deal support. Tapping an entry starts its activity; an entry
 * without a class shows an about dialog with the package version instead. The entry list is shared
 * directly between the activity and the adapter. It is rebuilt when the language or the stored
 * icon style changes, and the adapter is restyled when the display size changes.
 */
package com.zaldanix.clusbsync.activities.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.Icons;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.wizard.WizardWelcomeActivity;
import com.zaldanix.clusbsync.database.CLPreferences;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;

import java.util.ArrayList;

public class OptionsListActivity extends BaseActivity {
	private static final String TAG = "OptionsListActivity";
	
	private ListView            m_cListOptions = null;

	/**
	 * The adapter reads this list directly, so a rebuild here is what the list view shows.
	 */
	private ArrayList<OptionInfo> m_cOptionList = new ArrayList<OptionInfo>();
	private OptionInfoAdapter   m_cOptionsAdapter = null;
	
	/**
	 * A value of -1 means the icon style has not been read yet.
	 */
	private long                m_lLastIconStyle = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Runs before initializeView, so the adapter already exists when the list view is created;
		// at this point m_cListOptions is still null, so the adapter is attached in
		// initializeView.
		loadOptionList();
		
		initializeView();
		
		fixThemeBackground();
	}
	
	@Override
	protected void initializeView() {
		super.initializeView();
		
		setContentView(R.layout.options_list);
		TitleBarHelper.addTitleBar(this, ((LinearLayout) findViewById(R.id.LinearLayoutTitle)), null, 5);
		
		m_cListOptions = (ListView) findViewById(R.id.ListViewOptions);
		m_cListOptions.setAdapter(m_cOptionsAdapter);
		m_cListOptions.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
			public void onItemClick(AdapterView<?> cParent, View cView, int iPosition, long lRowID) {
                // The row position is used directly as the index into m_cOptionList.
                OptionInfo info = (OptionInfo) m_cOptionsAdapter.getItem(iPosition);
                
                // Entries with a target class open that screen; all other entries fall through to
                // the about dialog.
                if (info.m_cClass != null) {
	                Intent intent = new Intent(OptionsListActivity.this, info.m_cClass);
	                startActivity(intent);
	                
                } else {
            		AlertDialog.Builder builder = new AlertDialog.Builder(OptionsListActivity.this);
                    PackageManager packageManager = getContext().getPackageManager();
                    PackageInfo packageInfo;
                    try {
                        // Flags 0 request only basic package info; any failure leaves packageInfo
                        // as null.
                        packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
                    } catch (Exception ex) {
                    	packageInfo = null;
                    }
                    
                    String sMessage = getString(R.string.app_name) + " " + packageInfo.versionName + "\n\n";
                    sMessage += getString(R.string.copyright_android);
            		
            		builder.setTitle(R.string.about);
            		builder.setMessage(sMessage);
            		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            			@Override
						public void onClick(DialogInterface dialog, int which) { 
            			}
            		});
            		builder.show();
                }
            }
		});
        
        setupListItemContextMenu(m_cListOptions);		
	}
	
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Records this screen as the last one visited.
        App.setPrefStr("lastScreen", OptionsListActivity.class.getName());
        
        // Reloads the icons if the icon style was changed while another screen was in front.
        checkIconStyle();
    }    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.optionslist, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // Every menu choice goes to onMenuItem, and the event is always reported as handled.
        onMenuItem(item.getItemId());
        return true;
    }
	
	@Override
	protected void onChangeDisplaySize(int iNewDisplaySizeID) {
		
		// Captured before super.onChangeDisplaySize overwrites m_iDisplaySizeID.
		int iOldDisplaySize = m_iDisplaySizeID;
		
		// The super will update our display size ID
		super.onChangeDisplaySize(iNewDisplaySizeID);
		
		// Only a real size change restyles the rows; notifyDataSetChanged makes getView rebind
		// each row with the new text appearance.
		if (iOldDisplaySize != iNewDisplaySizeID) {
			m_cOptionsAdapter.setStyle(getStyle());
			m_cOptionsAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onOptions() {
		super.onOptions();

		// Do not show the menu options
		if (m_arrayAlternateContextItems != null) return;
		
		// Show the context now
		openContextMenu(findViewById(R.id.LinearLayoutMain));
	}
	
	/**
	 * Entry order matters. In direct UI mode the list has five entries: general, sync, setup
	 * wizard, logging and about. Otherwise, a non-PlanPlus build with deal support lists sixteen.
	 * PlanPlus drops tasks, expenses, journal, categories and private records.
	 */
	protected void loadOptionList() {
		App.useInterfaceV4OrHigher(getContext());
		
		// Cleared first so that repeated rebuilds do not duplicate entries.
		m_cOptionList.clear();
		m_cOptionList.add(new OptionInfo(getString(R.string.general_settings), Icons.getGeneralSettingsIcon(getContext()), GeneralOptionsActivity.class));
		
		if (App.getUIMode() != CLPreferences.UI_MODE_DIRECT) {
			m_cOptionList.add(new OptionInfo(getString(R.string.display_settings), Icons.getBackgroundPictureSettingsIcon(getContext()), DisplayOptionsActivity.class));
			m_cOptionList.add(new OptionInfo(getString(R.string.contact_options), Icons.getContactIcon(getContext(), Icons.IconType.Settings), ContactsOptionsActivity.class));
			m_cOptionList.add(new OptionInfo(getString(R.string.calendar_options), Icons.getCalendarIcon(getContext(), Icons.IconType.Settings), EventsOptionsActivity.class));
			if (!App.isPlanPlus(getContext())) m_cOptionList.add(new OptionInfo(getString(R.string.task_options), Icons.getTaskIcon(getContext(), Icons.IconType.Settings), TasksOptionsActivity.class));
			m_cOptionList.add(new OptionInfo(getString(R.string.memo_options), Icons.getMemoIcon(getContext(), Icons.IconType.Settings), MemosOptionsActivity.class));
			if (!App.isPlanPlus(getContext())) m_cOptionList.add(new OptionInfo(getString(R.string.expense_options), Icons.getExpenseIcon(getContext(), Icons.IconType.Settings), ExpenseOptionsActivity.class));
			m_cOptionList.add(new OptionInfo(getString(R.string.today_options), Icons.getTodayIcon(getContext(), Icons.IconType.Settings), TodayOptionsActivity.class));
			if (!App.isPlanPlus(getContext())) m_cOptionList.add(new OptionInfo(getString(R.string.journal_options), Icons.getHistoryIcon(getContext(), Icons.IconType.Settings), JournalOptionsActivity.class));
			if (App.isDealsSupported())              m_cOptionList.add(new OptionInfo(getString(R.string.deal_options), Icons.getDealIcon(getContext()), DealOptionsActivity.class));
			if (!App.isPlanPlus(getContext())) m_cOptionList.add(new OptionInfo(getString(R.string.category_options), Icons.getCategoryIcon(getContext(), Icons.IconType.Settings), CategoryOptionsActivity.class));
			m_cOptionList.add(new OptionInfo(getString(R.string.djo_alarms), Icons.getAlarmIcon(getContext(), Icons.IconType.Settings), AlarmOptionsActivity.class));
		}
		
		m_cOptionList.add(new OptionInfo(getString(R.string.sync_settings), Icons.getSyncIcon(getContext(), Icons.IconType.Settings), SyncSettingsActivity.class));
		
		if (App.getUIMode() != CLPreferences.UI_MODE_DIRECT) {
			if (!App.isPlanPlus(getContext()))           m_cOptionList.add(new OptionInfo(getString(R.string.settings_private_records), Icons.getPrivacyIcon(getContext()), PrivateOptionsActivity.class));
		} else {
			m_cOptionList.add(new OptionInfo(getString(R.string.setup_wizard), Icons.getSetupWizardIcon(getContext()), WizardWelcomeActivity.class));
		}

		m_cOptionList.add(new OptionInfo(getString(R.string.logging_settings), Icons.getLoggingsSupportSettingsIcon(getContext()), LoggingSettingsActivity.class));
		m_cOptionList.add(new OptionInfo(getString(R.string.about), Icons.getAboutSettingsIcon(getContext()), AboutActivity.class));
		
		// A fresh adapter picks up the current style, and it is attached only once the list view
		// exists.
		OptionInfoAdapter optionInfoAdapter = new OptionInfoAdapter(this, getStyle());
		m_cOptionsAdapter = optionInfoAdapter;
		if (m_cListOptions != null) m_cListOptions.setAdapter(optionInfoAdapter);
	}
	
	@Override
	protected void onChangeLanguage() {
		// Before initializeView has run, there is nothing to rebuild.
		if (m_cListOptions == null || m_cOptionsAdapter == null) return;
		loadOptionList();
		m_cListOptions.setAdapter(m_cOptionsAdapter);
	}
	
	@Override
	protected int getStyle() {
		// PlanPlus uses the base style
		if (App.isPlanPlus(getContext())) return super.getStyle();
		
		return R.style.DelightfulTheme;
	}
	
	/**
	 * This will check if the icon style value has changed. If it has changed then it will
	 * reload all icons and cause the screen to update
	 */
	protected void checkIconStyle() {
		// On the first check no icons need to change so we just remember the value
		if (m_lLastIconStyle == -1 ) {
			// The first call only records the value, because the icons were just loaded with it.
			m_lLastIconStyle = App.getPrefLong("iconStyle");
			return;
		}
		
		long lIconStyle = App.getPrefLong("iconStyle");
		if (lIconStyle != m_lLastIconStyle) {
			m_lLastIconStyle = lIconStyle;

			// The new style is remembered even when the view is not ready, so the next check does
			// not trigger a reload.
			if (m_cListOptions == null || m_cOptionsAdapter == null) return;
			loadOptionList();
			m_cListOptions.setAdapter(m_cOptionsAdapter);
		}
	}	
	
	/****************************************************************************
	 * OptionInfo
	 ****************************************************************************/
	private static class OptionInfo{
		public String   m_sName = null;
		public Class<?> m_cClass = null;
		/**
		 * Drawable resource id for the row icon; the constructor always replaces the -1 default.
		 */
		public int      m_iImageID = -1;
		
		public OptionInfo(String sName, int iImageID, Class<?> cClass) {
			m_sName = sName;
			m_cClass = cClass;
			m_iImageID = iImageID;
		}
	}
	
	/****************************************************************************
	 * OptionInfoAdapter
	 ****************************************************************************/
	public class OptionInfoAdapter extends BaseAdapter {
		private Context      m_cContext;
		/**
		 * Text appearance resource applied to the name on each row.
		 */
		int                  m_iStyle = 0;
		
		public OptionInfoAdapter(Context c, int iStyle) { 
			m_cContext = c; 
			setStyle(iStyle);
		}
		
		@Override
		public int getCount() {
			// Reads the outer list at call time, so clearing and refilling it is reflected after
			// the next bind.
			return m_cOptionList.size();
		}

		@Override
		public Object getItem(int iPosition) { 
			return m_cOptionList.get(iPosition);
		}

		@Override
		public long getItemId(int iPosition) { 
			// Entries have no ids of their own, so the position is used.
			return iPosition;
		}

		@Override
		public View getView(int iPosition, View cConvertView, ViewGroup parent) {
			OptionInfo cItem = m_cOptionList.get(iPosition);
			View cView = cConvertView;
			
			// Recycled rows are reused, and a row is inflated only when none is supplied.
			if (cView == null) {
				cView = View.inflate(m_cContext, R.layout.option_item, null);
			}

			// Set the text fields
			TextView txtName =  (TextView) cView.findViewById(R.id.TextViewName);
			ImageView imageIcon =  (ImageView) cView.findViewById(R.id.ImageViewIcon);
			
			txtName.setText(cItem.m_sName);
			// Applied on every bind because a recycled row may still carry an older style.
			txtName.setTextAppearance(m_cContext, m_iStyle);
			updateFont(txtName);
			
			// The icon is optional in the row layout, so a layout without the ImageView still
			// binds.
			if (imageIcon != null) {
				imageIcon.setImageDrawable(m_cContext.getResources().getDrawable(cItem.m_iImageID));
				imageIcon.setBackgroundColor(Color.TRANSPARENT);
			}
			
			return cView;
		}
		
		public void setStyle(int iStyle) { m_iStyle = iStyle; }
	}
}
