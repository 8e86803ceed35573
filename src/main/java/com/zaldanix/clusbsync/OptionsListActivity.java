/*
 * Settings menu screen that lists option categories, each with an icon, and opens the matching
 * activity on tap. onCreate builds the list and its adapter in loadOptionList before
 * initializeView binds that adapter to the ListView. Which entries appear depends on
 * App.isPlanPlus, and the icon set depends on App.useInterfaceV4OrHigher. The row text style
 * follows getStyle, which is reapplied when the display size changes. A language change rebuilds
 * the list and adapter and rebinds them.
 */
package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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

import java.util.ArrayList;

public class OptionsListActivity extends BaseActivity
{
	private static final String TAG = "OptionsListActivity";
	private ListView m_cListOptions = null;  
	
	/**
	 * Shared with the inner adapter, which reads it directly, so rebuilding this list changes what
	 * the adapter shows.
	 */
	private ArrayList<OptionInfo> m_cOptionList = new ArrayList<OptionInfo>(); 		
	/**
	 * Created anew on each loadOptionList call; the ListView must be given the new instance.
	 */
	private OptionInfoAdapter m_cOptionsAdapter = null;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        // Must come before setContentView, which happens later in initializeView, because Android
        // rejects window features requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Added the Main Menu Items
        loadOptionList();
 
        // Initialize the application view
        initializeView();
 
        fixThemeBackground();
	}

 	@Override
	protected void onPause() 
	{
		super.onPause();
	}

	@Override
	protected void onResume() 
	{
 		super.onResume();
		// Stores this class name under "lastScreen" each time the screen becomes visible.
		App.setPrefStr("lastScreen", OptionsListActivity.class.getName());
	}

 	@Override
	public boolean onCreateOptionsMenu(Menu cMenu) 
	{
 		super.onCreateOptionsMenu(cMenu);
 		MenuInflater inflater = getMenuInflater();
 		inflater.inflate(R.menu.optionslist, cMenu);
		return true;
	}

 	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        super.onOptionsItemSelected(item);
        // Passes the menu id to the base handler and always reports the item as handled.
        onMenuItem(item.getItemId());
        return true;
	}
 	
	@Override
	protected void initializeView() 
	{
		super.initializeView();
		
		// Set the layout to the phone view
    	setContentView( R.layout.options_list );
    	TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), null, 5);

		m_cListOptions = (ListView)findViewById(R.id.ListViewOptions);
		// Uses the adapter that loadOptionList built during onCreate.
		m_cListOptions.setAdapter(m_cOptionsAdapter);
		m_cListOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View parent, int position, long id)
			{
				OptionInfo cOptionInfo = (OptionInfo) m_cOptionsAdapter.getItem(position);
				if (cOptionInfo.m_cClass != null)
				{
		    		Intent cIntent = new Intent(OptionsListActivity.this, cOptionInfo.m_cClass);
					startActivity(cIntent);
				}
				else
				{
					// No class specified launch an about page
	                AlertDialog.Builder builder = new AlertDialog.Builder(OptionsListActivity.this);
	                String sName = getString(R.string.app_name);
	    			PackageInfo pInfo = null;
	    			Context cContext = OptionsListActivity.this.getContext();
	    			PackageManager cPackage = cContext.getPackageManager();
	    			try 
	    			{
	    				// Flags 0 request only basic package info, which includes versionName.
	    				pInfo = cPackage.getPackageInfo(OptionsListActivity.this.getPackageName(), 0);
	    			}
	    			catch (Exception e) 
	    			{
	    			}
	
	    			sName += " " + pInfo.versionName;
	    			sName += "\n\n";
	    			sName += getString(R.string.copyright_android);

	                builder.setTitle(R.string.about);
	                builder.setMessage(sName);
	                // The empty listener only closes the dialog, since a dialog button dismisses
	                // it by default.
	                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
	                {
	                    public void onClick(DialogInterface dialog, int which) 
	                    {
                        }
	                });
	                builder.show();
				}
			}
		});
		
		setupListItemContextMenu(m_cListOptions);
	}

	@Override
	protected void onChangeDisplaySize( int iSizeID )
	{
		// Read before the superclass handles the change, so the comparison uses the value held on
		// entry.
		int iCurrentSize = m_iDisplaySizeID;
		super.onChangeDisplaySize(iSizeID);
	
		if( iCurrentSize != iSizeID )
		{
			// Rows are restyled and redrawn only when the size really changed.
			m_cOptionsAdapter.setStyle(getStyle());
			m_cOptionsAdapter.notifyDataSetChanged();
		}
	}
		
	@Override
	protected void onOptions( )
	{
		super.onOptions();
		
		// The main layout's context menu opens only when no alternate context items are set.
		if (m_arrayAlternateContextItems == null)
			openContextMenu(findViewById(R.id.LinearLayoutMain));
	}
		
    /**
	 * Returns the style id for the items based on whether the plan is PlanPlus
	 */
	protected int getStyle()
	{
		// PlanPlus users get the base activity style; everyone else gets the fixed DelightfulTheme
		// style.
		if (App.isPlanPlus(getContext()))
			return super.getStyle();
		else
			return R.style.DelightfulTheme;
	}

    /************************************************************************/
    /*		OptionInfo Adapter					 							*/
    /************************************************************************/
	public class OptionInfoAdapter extends BaseAdapter
	{
		private Context m_cContext = null;
		int m_iStyle = 0; 
			
		public OptionInfoAdapter(Context c, int iStyle )
	    {
			m_cContext = c;
			setStyle(iStyle);
	    }
	    
		public int getCount()             
		{ 
			return m_cOptionList.size(); 
		}
	
		public Object getItem(int position)
		{ 
			return m_cOptionList.get(position);
		}
	
		public long getItemId(int position) 
		{ 
			return position;
		}
	
		public View getView( int position, View convertView, ViewGroup parent )
	    {
	    	OptionInfo cOptionInfo = m_cOptionList.get( position );
	
	    	// Recycled rows are reused and a new one is inflated only when none is given, so every
	    	// field is set again on each call.
	    	if( convertView == null )
	    		convertView = View.inflate( m_cContext, R.layout.option_item, null);  
	
	    	// get the components to show the option
	    	TextView cTextViewName = (TextView)convertView.findViewById( R.id.TextViewName );
	    	ImageView cImageViewOption = (ImageView)convertView.findViewById( R.id.ImageViewIcon );
	
	    	cTextViewName.setText(cOptionInfo.m_sName);
	    	// Applies the text appearance style id held in m_iStyle.
	    	cTextViewName.setTextAppearance(m_cContext, m_iStyle);
	    	BaseActivity.updateFont(cTextViewName);
	    	
	    	// The icon view is optional in the row layout, so the image is set only when it
	    	// exists.
	    	if( cImageViewOption != null )
	    	{
    			Drawable drawImage = null;
	    		drawImage = m_cContext.getResources().getDrawable( cOptionInfo.m_iImageID );
	    		cImageViewOption.setImageDrawable(drawImage);      
	    		cImageViewOption.setBackgroundColor(Color.TRANSPARENT);
	    	}
	
	    	return( convertView );
	    }

		public void setStyle(int iStyle) 
		{
			m_iStyle = iStyle;
		}
	}

	/**
	 * One row: display name, drawable resource id, and the activity class to open.
	 */
	private static class OptionInfo
	{
		public String m_sName = null;
		public Class<?> m_cClass = null;
		public int m_iImageID = 0;
		
		public OptionInfo(String sName, int iImageID, Class<?> cClass )
		{
			m_sName = sName;
			m_cClass = cClass;
			m_iImageID = iImageID;
		}
	}	
	
	/**
	 * Clears first so repeated calls, such as the one in onChangeLanguage, do not duplicate rows.
	 * For a PlanPlus user the list has 9 entries; otherwise it has 14, or 15 when the DejaVoice
	 * entry qualifies.
	 */
	protected void loadOptionList() 
	{
		// Are we using the new interface?
		boolean bNewInterface = App.useInterfaceV4OrHigher(getContext());
		
		m_cOptionList.clear();
        m_cOptionList.add(new OptionInfo( getString(R.string.general_settings), ( bNewInterface ? R.drawable.settings_general_newinterface : R.drawable.settings_general ), GeneralOptionsActivity.class ) );
        m_cOptionList.add(new OptionInfo( getString(R.string.contact_options  ), ( bNewInterface ? R.drawable.settings_contacts_newinterface : R.drawable.settings_contacts ), ContactsOptionsActivity.class ) );
    	
        m_cOptionList.add(new OptionInfo( getString(R.string.calendar_options), ( bNewInterface ? R.drawable.settings_calendar_newinterface : R.drawable.settings_calendar ), EventsOptionsActivity.class ) );

        if (! App.isPlanPlus( getContext() ))
        	m_cOptionList.add(new OptionInfo( getString(R.string.task_options   ), ( bNewInterface ? R.drawable.settings_tasks_newinterface : R.drawable.settings_tasks ), TasksOptionsActivity.class ) );

        m_cOptionList.add(new OptionInfo( getString(R.string.memo_options    ), ( bNewInterface ? R.drawable.settings_notepad_newinterface : R.drawable.settings_notepad ), MemosOptionsActivity.class ) );
        if (! App.isPlanPlus( getContext() ))
        	m_cOptionList.add(new OptionInfo( getString(R.string.expense_options), ( bNewInterface ? R.drawable.settings_expense_newinterface : R.drawable.settings_expense ), ExpenseOptionsActivity.class ) );

        m_cOptionList.add(new OptionInfo( getString(R.string.today_options  ), ( bNewInterface ? R.drawable.settings_today_newinterface : R.drawable.settings_today ), TodayOptionsActivity.class ) );
        if (! App.isPlanPlus( getContext() ))
        	m_cOptionList.add(new OptionInfo( getString(R.string.journal_options), ( bNewInterface ? R.drawable.settings_journal_newinterface : R.drawable.settings_journal ), JournalOptionsActivity.class ) );
        
        // DejaVoice needs SDK 14 or higher, the accessibility component installed, and a
        // non-PlanPlus plan.
        if( App.GetSdkVersion() >= 14 )
        {
        	if( DejaVoiceOptionsActivity.isDejaOfficeAccessibilityInstalled( getContext() ) )
        	{
        		if (! App.isPlanPlus( getContext() ))
        			m_cOptionList.add(new OptionInfo( getString(R.string.dejavoice_settings), R.drawable.settings_dejavoice , DejaVoiceOptionsActivity.class ) );
        	}
        }
        
        if (! App.isPlanPlus( getContext() ))
        	m_cOptionList.add(new OptionInfo( getString(R.string.category_options), ( bNewInterface ? R.drawable.settings_category_newinterface : R.drawable.settings_category ), CategoryOptionsActivity.class ) );

        m_cOptionList.add(new OptionInfo( getString(R.string.djo_alarms       ), ( bNewInterface ? R.drawable.settings_alarms_newinterface : R.drawable.settings_alarms ), AlarmOptionsActivity.class ) );

        m_cOptionList.add(new OptionInfo( getString(R.string.sync_settings    ), ( bNewInterface ? R.drawable.settings_sync_newinterface : R.drawable.settings_sync ), SyncSettingsActivity .class ) );

       	if (! App.isPlanPlus( getContext() ))
       		m_cOptionList.add(new OptionInfo( getString(R.string.settings_private_records), ( bNewInterface ? R.drawable.settings_private_newinterface : R.drawable.settings_private ), PrivateOptionsActivity .class ) );

		// The logging entry reuses the general settings icon.
		m_cOptionList.add(new OptionInfo( getString(R.string.logging_settings    ), ( bNewInterface ? R.drawable.settings_general_newinterface : R.drawable.settings_general ), LoggingSettingsActivity .class ) );
        m_cOptionList.add(new OptionInfo( getString(R.string.about), R.drawable.settings_about, AboutActivity.class ) );
        
       	// Built last, so the adapter starts with the current style.
       	m_cOptionsAdapter = new OptionInfoAdapter(OptionsListActivity.this, getStyle());
	}
	
	@Override
	protected void onChangeLanguage() 
	{
		// The guard skips calls that arrive before initializeView has created the ListView.
		if (m_cListOptions != null && m_cOptionsAdapter != null)
		{
			loadOptionList();
			
			// Rebinding is required because loadOptionList replaced the adapter object.
			m_cListOptions.setAdapter(m_cOptionsAdapter);
		}
	}
}
