package com.zaldanix.clusbsync.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.controls.SettingsSpinner;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;

public abstract class BaseOptionsActivity extends BaseActivity implements TitleBarHelper.TitleBar 
{	public static final String _TAG = "BaseOptionsActivity";
	public String TAG = _TAG;
	
	/**
	 * loadSettings sets this flag, so settings load once per instance rather than on every resume.
	 * An override of loadSettings that skips super leaves it false, and settings then reload on
	 * each resume and overwrite unsaved control values.
	 */
	protected boolean m_bLoadedSettings = false;
	
	public BaseOptionsActivity()
	{	TAG = _TAG + ":" + this.getClass().getSimpleName();
	}
	
	protected void loadSettings()
	{	m_bLoadedSettings = true;
	}
	
	protected void saveSettings()
	{
	}
	
	@Override
	public long getAddDate()
	{
		return 0;
	}
	
	@Override
	public boolean onTitleBar(final int iButtonID)
	{	boolean bReturn = false;
	
		
		return bReturn;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{	m_iContextMenuID = R.menu.options;
		
		super.onCreate(savedInstanceState);
		
		initializeView();
		
		// Setup our root so when the user does the menu shortcut we can
		// generate the context menu.
		final View vRoot = findViewById(R.id.LinearLayoutRoot);
		if (vRoot != null)
			registerForContextMenu(vRoot);
	}
	
	@Override
	protected void onPause()
	{	super.onPause();

		// When we are preforming the privacy password reset we ask each activity to 
		// reload so the encryption changes take effect, this causes a recursive loop
		// if we call saveSettings so to prevent this if we are on our way out to 
		// reload the database settings we do not call this.
		if (m_bClosingForEncryptionReload == false)
			saveSettings();
	}
	
	@Override
	protected void onResume()
	{	super.onResume();
	
		if (m_bLoadedSettings == false)
			loadSettings();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{	super.onCreateOptionsMenu(menu);

		// Inflate our menu from XML resource
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.options, menu);
		return true;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {   super.onOptionsItemSelected(item);

        if (item.getItemId() == R.id.item_menu_changetheme)
        	onChangeTheme();

        // The item is always reported as handled, whatever super returned.
        return true;
    }	

	@Override
	public void onOptions()
	{	// Show the context menu if the option menu is requested, 
		// we don't get the original context menu request if 
		// we are using a Tablet UI.
		final View v = findViewById(R.id.LinearLayoutRoot);
		if (v != null)
			v.showContextMenu();
	}
	
	/***********************************************************************
	 * Overridable functions
	 ***********************************************************************/
	protected void fillDefaultCategorySpinner(SettingsSpinner spinCategory)
	{	// They can select special categories like "All" as 
		// the default category to be used.
		if (spinCategory != null)
		{		
			// Load our category table ID's and associated names
			if ( (m_hashCategoryInfo == null) || (m_cCategoryInfoArray == null) )
				initializeCategoryInfoArray();
			
			if (m_cCategoryInfoArray != null)
			{	spinCategory.addOption(getString(R.string.default_category_filter), "");

				for (ClSqlDatabase.CategoryInfo cCI : m_cCategoryInfoArray)
				{	// Skip unfiled
					if (cCI.m_iSpecialCode == 90) // Unfiled 
						continue;
					
					if (cCI.m_iSpecialCode == 100) // All, stored as "-"
						spinCategory.addOption(cCI.m_sName, "-");
					else
						spinCategory.addOption(cCI.m_sName, cCI.m_sName);
				}		
			}		
		}
	}
}
