/*
 * Lets the user pick a backup file to restore from a spinner and reports the choice through two
 * public fields. onCreate wires the OK and Cancel buttons, then loadRestoreOptions fetches the
 * backup list from BackupHelper, drops entries whose names contain "openbackup", and hands the
 * rest to the nested adapter. Callers should read Result and ResultItem once the dialog is
 * dismissed: OK stores the spinner's current selection and sets Result to true, while Cancel
 * resets both fields. The adapter inflates one row layout per position and fills it with the
 * file's date, name and size.
 */
package com.zaldanix.clusbsync.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.helpers.BackupHelper;
import com.zaldanix.clusbsync.helpers.BackupHelper.BackupFile;
import com.zaldanix.clusbsync.helpers.Utility;

import java.util.ArrayList;

public class RestoreBackupDialog extends Dialog
{
    /**
     * Only onOK sets this to true, so it stays false when the dialog is cancelled or closed by any
     * other route.
     */
    public boolean Result = false;
    /**
     * Holds the spinner's selection at the moment OK was pressed; the spinner returns null here
     * when the filtered list is empty.
     */
    public BackupFile ResultItem = null;
    
    public RestoreBackupDialog(Context context, int theme)
    {
        super(context, theme);
    }

    public RestoreBackupDialog(Context context)
    {
        super(context);
    }

    protected RestoreBackupDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
    {
        super(context, cancelable, cancelListener);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(R.string.restore_backup);
        setContentView(R.layout.restore_backup_dialog);
        
        findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onOK();
            }
        });
        
        findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onCancel();
            }
        });
        
        loadRestoreOptions();
    }
    
    private void loadRestoreOptions()
    {
        Spinner cSpinner = (Spinner)findViewById(R.id.spinnerBackup);

        ArrayList<BackupFile> cBackupFiles = BackupHelper.getBackupFiles(getContext());
        
        // remove OPENBackup files from the list
        for (int i = cBackupFiles.size() - 1; i >= 0; i--)
        {
            // The name is lowercased first, so "OpenBackup" and "OPENBACKUP" are both dropped.
            if (cBackupFiles.get(i).getName().toLowerCase().contains("openbackup"))
                cBackupFiles.remove(i);
        }
        
        RestoreBackupArrayAdapter cArrayAdapter = new RestoreBackupArrayAdapter(getContext(), cBackupFiles);
        cSpinner.setAdapter(cArrayAdapter);
    }
    
    private void onOK()
    {
        Spinner cSpinnerBackup = (Spinner)findViewById(R.id.spinnerBackup);
        
        ResultItem = (BackupFile)cSpinnerBackup.getSelectedItem();
        Result = true;
        dismiss();
    }
    
    private void onCancel()
    {
        // Both fields are reset, so a caller cannot see a stale selection left over from an
        // earlier OK.
        Result = false;
        ResultItem = null;
        dismiss();
    }

    /**
     * This adapter displays the backup files in the spinner
     */
    static public class RestoreBackupArrayAdapter extends BaseAdapter
    {
        private Context m_cContext = null;
        private LayoutInflater m_cInflater = null;
        private ArrayList<BackupFile> List;
        
        public RestoreBackupArrayAdapter(Context context, ArrayList<BackupFile> items)
        {
            // The adapter keeps the caller's list itself, so later changes to that list show up in
            // getCount and getItem.
            List = items;
            
            m_cContext = context;
            m_cInflater = (LayoutInflater)m_cContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * This method is called for each entry when setting up this list.  This method
         * will actually create the view that is used for this row.  This method will
         * setup all the basic stuff.
         */
        @Override
        public View getView(int iIndex, View cOldView, ViewGroup cParent)
        {
            View cView = null;

            // A new row is inflated on every call and cOldView is ignored, so no row view is ever
            // recycled.
            cView = m_cInflater.inflate(R.layout.restore_backup_spinner_item, cParent, false);
            getCustomView(iIndex, cView);
            
            return cView;
        }
        
        @Override
        public int getCount()
        {
            return List.size();
        }
        
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            // BaseAdapter's default routes this call to getView, which returns an already filled
            // row; the null check only covers the case where nothing comes back.
            View v = super.getDropDownView(position, convertView, parent);
            if (v == null)
                v = m_cInflater.inflate(R.layout.restore_backup_spinner_item, parent, false);
            getCustomView(position, v);
            return v;
        }
    
        private View getCustomView(int iIndex, View cView)
        {
            View v = cView;
            BackupFile cBackupFile = (BackupFile)getItem(iIndex);
            
            TextView cDate = (TextView)v.findViewById(R.id.textViewDate);
            // The row shows the backup's last-modified time in the app's date-time format.
            cDate.setText(ClxSimpleDateFormat.getDateTimeFormat(getContext(), true).format(cBackupFile.lLastModified));
            
            TextView cFile = (TextView)v.findViewById(R.id.textViewFile);
            cFile.setText(cBackupFile.getName());

            TextView cSize = (TextView)v.findViewById(R.id.textViewSize);
            // The raw byte count is turned into readable text by Utility.fileSizeToString.
            cSize.setText(Utility.fileSizeToString(cBackupFile.getBackupSize()));
            
            return v;
        }

        private Context getContext()
        {
            return m_cContext;
        }

        /**
         * Returns the data associated with the specified item at the specified position
         * in the list which is just the object we put into the array adapter
         */
        @Override
        public Object getItem(int iIndex)
        {
            return List.get(iIndex);
        }

        @Override
        public long getItemId(int iIndex)
        {
            // The position doubles as the row id, which is enough because the list is built once
            // and never reordered here.
            return iIndex;
        }
    }
}
