/*
 * Presents a backup dialog with three check boxes for what to include and a spinner of storage
 * destinations. Callers read the public fields after it closes. Result is true only when OK was
 * pressed, and Storage then holds the selected StorageOption or null. onCreate seeds the check
 * boxes from the current field values, so setting IncludeDatabase and the other flags before
 * show() preselects them. The spinner is filled from getStorageOptions, and each entry wraps its
 * StorageOption so onOK can recover it from the selected item.
 */
package com.zaldanix.clusbsync.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;

import java.io.File;
import java.util.ArrayList;

public class BackupDialog extends Dialog 
{
	/**
	 * Stays false on cancel, back press or any close other than OK, because only onOK sets it
	 * true.
	 */
	public boolean Result = false;
	public boolean IncludeDatabase = true;
	public boolean IncludeContactPictures = false;
	public boolean IncludeAttachments = false;
	public StorageOption Storage = null;
	
	private final String TAG = "BackupDialog";

    public BackupDialog(Context context) 
    {
        super(context);
    }

    public BackupDialog(Context context, int theme) 
    {
        super(context, theme);
    }

    protected BackupDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) 
    {
        super(context, cancelable, cancelListener);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        setTitle(R.string.app_name);
        
        setContentView(R.layout.backup_dialog);
        
        findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				onCancel();
			}
		});
		
        findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				onOK();
			}
		});
		
		((CheckBox)findViewById(R.id.checkBoxIncludeDatabase)).setChecked(IncludeDatabase);
		((CheckBox)findViewById(R.id.checkBoxIncludeContactPictures)).setChecked(IncludeContactPictures);
		((CheckBox)findViewById(R.id.checkBoxIncludeAttachments)).setChecked(IncludeAttachments);
		
        // Each spinner entry carries its StorageOption as payload, which onOK casts back when the
        // user confirms.
        Utility.fillSpinner((Spinner)findViewById(R.id.spinnerStorageOptions), getContext(), getStorageOptionsSpinnerItems());
	}
	
	private void onCancel()
	{
		// Clearing Storage means a caller that checks only Storage after a cancel sees no
		// destination, even if an earlier OK had set one.
		Storage = null;
		Result = false;
		dismiss();
	}
	
	private void onOK()
	{
		Spinner oSpinner;
		Utility.SpinnerItem oItem;

		oSpinner = (Spinner)findViewById(R.id.spinnerStorageOptions);
		oItem = (Utility.SpinnerItem)oSpinner.getSelectedItem();
		
		// The check box states are copied into the public fields only here, so a cancel leaves the
		// preset values untouched.
		IncludeDatabase = ((CheckBox)findViewById(R.id.checkBoxIncludeDatabase)).isChecked();
		IncludeContactPictures = ((CheckBox)findViewById(R.id.checkBoxIncludeContactPictures)).isChecked();
		IncludeAttachments = ((CheckBox)findViewById(R.id.checkBoxIncludeAttachments)).isChecked();
			
		// getSelectedItem returns null when the spinner has no entries, and then Storage is null
		// even though Result becomes true.
		if (oItem != null)
			Storage = (StorageOption)oItem.m_oObject;
		else
			Storage = null;
		
		Result = true;
		
		if (Storage != null)
			Log.d(TAG, "onOK() Storage: " + Storage.Path + " (" + Storage.Name + ")");
		else
			Log.d(TAG, "onOK() Storage: None");
		
		dismiss();
	}
	
    
	/**
	 * Wraps each option in a SpinnerItem holding its name, its list index and the option itself.
	 * StorageOption does not override equals, so indexOf finds the same instance; for example, the
	 * second option gets index 1.
	 */
	private ArrayList<Utility.SpinnerItem> getStorageOptionsSpinnerItems()
	{
		ArrayList<StorageOption> oOptions;
		ArrayList<Utility.SpinnerItem> oItems;
		
		oItems = new ArrayList<Utility.SpinnerItem>();
		
		oOptions = getStorageOptions();
		for (StorageOption oOption : oOptions)
			oItems.add(new Utility.SpinnerItem(oOption.Name,  oOptions.indexOf(oOption), oOption));
		
		return oItems;
	}
    
	/**
	 * Builds the list in a fixed order: Email, then Persistent. Their Path values are tags, not
	 * file system paths. The storage directory lookups that follow are only logged.
	 */
	private ArrayList<StorageOption> getStorageOptions()
	{
		ArrayList<StorageOption> oList;
		StorageOption oStorageOption;
		
		oList = new ArrayList<StorageOption>();
		
		Log.d(TAG, "getStorageOptions()");
		
		try
		{
			oStorageOption = new StorageOption();
			oStorageOption.Name = getContext().getString(R.string.label_contact_email);
			oStorageOption.Description = getContext().getString(R.string.send_email);
			oStorageOption.Path = "Email";
			oList.add(oStorageOption);
			
			oStorageOption = new StorageOption();
			oStorageOption.Name = getContext().getString(R.string.persistent_storage);
			oStorageOption.Description = getContext().getString(R.string.persistent_storage);
			oStorageOption.Path = "Persistent";
			oList.add(oStorageOption);
			
			String sPath = Environment.getExternalStorageDirectory().getPath();
			Log.d(TAG, "ExternalStorageDirectory: " + sPath);

			Log.d(TAG, "App Storage Folder: " + App.getStorageLocation(getContext()));
		}
		catch (Exception e)
		{
			Log.e(TAG, "getStorageOptions()", e);
			
			// The default option is added only when the exception came before either entry was
			// added; if some were already added, they are kept and no default is appended.
			if (oList.size() == 0)
			{
				oStorageOption = getDefaultStorageOption();
				oList.add(oStorageOption);
			}
		}
		
		Log.d(TAG, "getStorageOptions() returning " + oList.size() + " options");
		
		return oList;
	}
	
	/**
	 * Points at the app's backup folder and appends that path to the description on a new line, as
	 * "description\npath".
	 */
	private StorageOption getDefaultStorageOption()
	{
		StorageOption oStorageOption;
		
		oStorageOption = new StorageOption();
		oStorageOption.Name = getContext().getString(R.string.default_storage);
		oStorageOption.Description = getContext().getString(R.string.default_storage_description);
		oStorageOption.Path = App.getStorageLocationBackups(getContext());
		
		// File.getUsableSpace exists only from API level 9, so on older SDKs FreeSpace keeps its
		// default of 0.
		if (App.GetSdkVersion() >= 9)
			oStorageOption.FreeSpace = getFileUsableSpace(new File(oStorageOption.Path));
		
		oStorageOption.Description += "\n" + oStorageOption.Path;
		
		return oStorageOption;
	}
	
	private long getFileUsableSpace(File oFile)
	{
		return oFile.getUsableSpace();
	}
	
	/**
	 * On API 19 and later returns Context.getExternalFilesDirs(null), with one directory per
	 * external storage volume; on older levels returns null.
	 */
	private File[] getExternalFileDirs(Context oContext)
	{
		File[] oReturn = null;
		
		if (App.GetSdkVersion() >= 19)
		{
			oReturn = oContext.getExternalFilesDirs(null);
		}
		
		return oReturn;
	}
	
	/**
	 * Holds one destination. toString returns Name, so any adapter that displays items through
	 * toString shows the name.
	 */
	public static class StorageOption
	{
		public String Name = null;
		public String Description = null;
		public String Path = null;
		public long FreeSpace = 0;
		
		@Override
		public String toString() 
		{
			return Name;
		}
	}
}
