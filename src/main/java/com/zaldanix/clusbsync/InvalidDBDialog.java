/*
 * Dialog offering recovery choices when the app's database could not be opened: retry, restore the
 * latest backup, create a fresh database, or exit. The failure kind held in m_eInitalizeResult
 * sets the prompt text at each start and decides whether details of the existing database file are
 * shown. It also decides which steps the retry action takes. Each recovery action closes the
 * shared App database, adjusts flags and files through ClSqlDatabase and App, and reopens it. Only
 * a successful reopen or an explicit exit records m_eDialogResult and dismisses the dialog;
 * otherwise the prompt text is toasted and the dialog stays open.
 */
package com.zaldanix.clusbsync;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zaldanix.clusbsync.database.ClSqlDatabase;

import java.io.File;

public class InvalidDBDialog extends Dialog
{
    public static final String TAG = "InvalidDBDialog";
    
    protected TextView                          m_textPrompt             = null;
    protected TextView                          m_textExistingDBInfo     = null;
    
    /**
     * Starts as UnknownError; onStart reads it, so whatever failure kind is stored when the dialog
     * starts decides the prompt and the details shown.
     */
    protected ClSqlDatabase.OpenDatabaseResult   m_eInitalizeResult       = ClSqlDatabase.OpenDatabaseResult.UnknownError;
    /**
     * Stays Unknown until an action succeeds or Exit is chosen, so a dialog closed any other way
     * leaves it Unknown.
     */
    protected InvalidDBDialogResult             m_eDialogResult           = InvalidDBDialogResult.Unknown;
    
    public static enum InvalidDBDialogResult { TryAgain, RestoreDB, CreateDB, Exit, Unknown }
    
    public InvalidDBDialog(Context context)
    {
        super(context);
    }

    public InvalidDBDialog(Context context, int theme)
    {
        super(context, theme);
    }

    public InvalidDBDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
    {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.invalid_db_dialog);
        
        m_textPrompt          = (TextView)findViewById(R.id.textViewPrompt);
        m_textExistingDBInfo  = (TextView)findViewById(R.id.textViewExistingDBInfo);
        
        this.findViewById(R.id.linearLayoutTryAgain).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onTryAgain();
            }
        });
        
        this.findViewById(R.id.linearLayoutRestoreBackup).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onRestoreDB();
            }
        });
        
        this.findViewById(R.id.linearLayoutCreateDatabase).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onCreateDB();
            }
        });

        this.findViewById(R.id.linearLayoutExit).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onExit();
            }
        });
        
        setMaxHeight();
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        
        setType(m_eInitalizeResult);
        
        // File details are shown only for Corrupt or an unknown error, where a file may exist but
        // failed to open; for Missing there is nothing to describe.
        if(m_eInitalizeResult == ClSqlDatabase.OpenDatabaseResult.Corrupt || m_eInitalizeResult == ClSqlDatabase.OpenDatabaseResult.UnknownError)
        {
            m_textExistingDBInfo.setText(getExistingDBInfo());
            m_textExistingDBInfo.setVisibility(View.VISIBLE);
        }
        else
            m_textExistingDBInfo.setVisibility(View.GONE);
        
        fillRestoreDBInfo();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }
    
    /**
     * Any result other than Corrupt, including UnknownError, shows the not-present prompt. The
     * argument is also stored, so the button handlers later act on the same failure kind.
     */
    protected void setType(ClSqlDatabase.OpenDatabaseResult eInitalizeResult)
    {
        switch(eInitalizeResult)
        {
            case Missing:
                m_textPrompt.setText(R.string.invalid_db_not_present);
                break;
                
            case Corrupt:
                m_textPrompt.setText(R.string.invalid_db_corrupt);
                break;
                
            default:
                m_textPrompt.setText(R.string.invalid_db_not_present);
                break;
        }

        m_eInitalizeResult = eInitalizeResult;
    }
    
    protected void onTryAgain()
    {
        Log.d(TAG,"onTryAgain()");
        
        // Starts as the stored failure kind; when no reopen is attempted below, this value is what
        // gets compared with Success.
        ClSqlDatabase.OpenDatabaseResult eDbResult = m_eInitalizeResult;
        
        // For a missing database the storage location is looked up again before the reopen below.
        if(eDbResult == ClSqlDatabase.OpenDatabaseResult.Missing)
            App.getStorageLocation(getContext(),true);
        
        if(m_eInitalizeResult == ClSqlDatabase.OpenDatabaseResult.Missing || m_eInitalizeResult == ClSqlDatabase.OpenDatabaseResult.Corrupt)
        {
            if(App.DB != null)
                App.closeDatabase();
            
            // The missing flag is cleared and restoreInvalidDB runs before openDatabase, so the
            // reopen sees the state those calls leave.
            ClSqlDatabase.removeDBMissingFlag(getContext());
            ClSqlDatabase.restoreInvalidDB(getContext());
            eDbResult = App.openDatabase(getContext());
        }
        else
            ClSqlDatabase.removeDBMissingFlag(getContext());
        
        // Recorded only when the retry succeeds and the dialog is dismissed.
        if(eDbResult == ClSqlDatabase.OpenDatabaseResult.Success)
        {
            m_eDialogResult = InvalidDBDialogResult.TryAgain;
            dismiss();
        }
        else
            DejaLink.toastMessage(getContext(), m_textPrompt.getText().toString());
    }
    
    protected void onRestoreDB()
    {
        Log.d(TAG,"onRestoreDB()");
        
        ClSqlDatabase.OpenDatabaseResult eDbResult = m_eInitalizeResult;

        // The open database is closed first because its file may be overwritten by the backup
        // copy.
        if(App.DB != null)
            App.closeDatabase();
        
        String sLatestBackupPath = App.findLatestBackup(getContext());
        // With no backup found nothing is copied, and the reopen below works on whatever file is
        // already there.
        if(sLatestBackupPath != null && sLatestBackupPath.length() > 0)
            Utility.copyFile(sLatestBackupPath, App.getStorageFileDb(getContext()), true);
        
        ClSqlDatabase.removeDBMissingFlag(getContext());
        ClSqlDatabase.removeDBFailedDB(getContext());

        App.getStorageLocation(getContext(), true);
        
        // Overwrites the initial value, so only this reopen decides success.
        eDbResult = App.openDatabase(getContext());
        
        if(eDbResult == ClSqlDatabase.OpenDatabaseResult.Success)
        {
            m_eDialogResult = InvalidDBDialogResult.RestoreDB;
            dismiss();
        }
        else
            DejaLink.toastMessage(getContext(), m_textPrompt.getText().toString());
    }
    
    protected void onCreateDB()
    {
        Log.d(TAG,"onCreateDB()");
        
        ClSqlDatabase.OpenDatabaseResult eDbResult = m_eInitalizeResult;
        
        // The storage location is looked up again unless the database was reported missing.
        if(eDbResult != ClSqlDatabase.OpenDatabaseResult.Missing)
            App.getStorageLocation(getContext(),true);
        
        if(m_eInitalizeResult != ClSqlDatabase.OpenDatabaseResult.Missing || m_eInitalizeResult != ClSqlDatabase.OpenDatabaseResult.Corrupt)
        {
            if(App.DB != null)
                App.closeDatabase();
            
            // Deleting the file and zeroing the dbCreated setting makes openDatabase start without
            // any existing database file.
            File cFile = new File(App.getStorageFileDb(getContext()));
            if(cFile.exists())
                cFile.delete();
            
            App.setLocalSetting(getContext(), "dbCreated", 0L);
            
            ClSqlDatabase.removeDBMissingFlag(getContext());
            ClSqlDatabase.removeDBFailedDB(getContext());
            eDbResult = App.openDatabase(getContext());
        }
        
        if(eDbResult == ClSqlDatabase.OpenDatabaseResult.Success)
        {
            m_eDialogResult = InvalidDBDialogResult.CreateDB;
            dismiss();
        }
        else
            DejaLink.toastMessage(getContext(), m_textPrompt.getText().toString());
    }
    
    /**
     * Leaves the database untouched; the Exit result is the only record of this choice.
     */
    protected void onExit()
    {
        m_eDialogResult = InvalidDBDialogResult.Exit;
        dismiss();
    }
    
    protected String getExistingDBInfo()
    {
        // Stays empty when no database file exists, so the details view shows no text.
        String sInfo = "";
        
        String sDatabasePath = App.getStorageFileDb(getContext());
        File   cFile         = new File(sDatabasePath);
        
        if(cFile.exists())
        {
            long lLastModified = cFile.lastModified();
            long lSize = cFile.length();
            
            String sLastModifiedDate = ClxSimpleDateFormat.getDateFormat(getContext()).format(lLastModified) + " " + ClxSimpleDateFormat.getTimeFormat(getContext()).format(lLastModified);
            // Size is shown in whole kilobytes, truncated: 1535 bytes gives 1, and anything under
            // 1024 bytes gives 0.
            String sLastModifiedSize = Utility.getString(getContext().getString(R.string.size_kilobytes),  Long.toString(lSize/1024));
            
            sInfo = Utility.getString(getContext().getString(R.string.db_info), sLastModifiedDate, sLastModifiedSize);
        }
        
        return sInfo;
    }
    
    protected void fillRestoreDBInfo()
    {
        String sBackupFileNameSrc = App.findLatestBackup(getContext());
        // A null or empty path from findLatestBackup counts as no backup.
        File cFileBackup = (sBackupFileNameSrc==null||sBackupFileNameSrc.length()<=0)?null:new File(sBackupFileNameSrc);
        
        if(cFileBackup != null && cFileBackup.exists())
        {
            // The shown date comes from App.getBackupDate on the path, not from the file's
            // modification time, and only its date part is formatted, without the time.
            long lLastModified = App.getBackupDate(cFileBackup.getAbsolutePath());
            long lSize = cFileBackup.length();
            
            String sLastModifiedDate = ClxSimpleDateFormat.getDateFormat(getContext()).format(lLastModified);
            String sLastModifiedSize = Utility.getString(getContext().getString(R.string.size_kilobytes),  Long.toString(lSize/1024));
            
            ((TextView)findViewById(R.id.textViewRestoreBackupLastModified)).setText(sLastModifiedDate);
            ((TextView)findViewById(R.id.textViewRestoreBackupSize)).setText(sLastModifiedSize);

            // The restore row and its separator bar are shown or hidden together, so the restore
            // choice is offered only when a backup file exists.
            findViewById(R.id.linearLayoutRestoreBackup).setVisibility(View.VISIBLE);
            findViewById(R.id.SettingBarRestoreBackup).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.linearLayoutRestoreBackup).setVisibility(View.GONE);
            findViewById(R.id.SettingBarRestoreBackup).setVisibility(View.GONE);
        }
    }
    
    protected void setMaxHeight()
    {
    }
}
