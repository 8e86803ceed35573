/*
 * Opens or creates an SQLite file, builds the table set supplied by a subclass, and keeps the
 * handle that the transaction helpers use. openDatabase must run first. It creates every table
 * inside one transaction, adds columns missing from existing tables, and then widens the file's
 * group permissions. The transaction wrappers do nothing while no handle is open. close commits
 * whatever is still open before it releases the handle.
 */
package com.zaldanix.clusbsync.database;

import android.content.Context;
import android.os.Build;

import com.zaldanix.clusbsync.helpers.Log;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Set;

public abstract class BaseDatabase
{
    private static final String TAG = "BaseDatabase";

    public BaseDatabase(Context context) { m_cContext = context; }

    //------------------------------------------
    // Class Properties
    private String                  m_sDatabaseFile = null;
    private Context                 m_cContext      = null;
    private boolean                 m_bIsOpen       = false;

    protected SQLiteDatabaseHelper  m_cDB      = null;
    protected ArrayList<BaseTable>  m_cTables  = null;

    public abstract ArrayList<BaseTable> loadTables();

    public Context getContext() { return m_cContext; }

    //------------------------------------------
    public boolean openDatabase(String sFilename)
    {
        // Stored before the try so that verifyPermissions26, which runs last, can still locate the
        // file.
        m_sDatabaseFile = sFilename;
        try
        {
            m_cDB = SQLiteDatabaseHelper.openOrCreateDatabase(sFilename, null);
            // The table list comes from the subclass and is only built once the handle exists,
            // because each create statement then runs on that handle.
            m_cTables = loadTables();

            beginTransaction();
            for(BaseTable table : m_cTables)
                m_cDB.execSQL(table.getCreateTable());

            // Column patching runs after the commit so that updateMissingFields sees the finished
            // tables. Any exception in these steps returns false and leaves isOpen false.
            commitTransaction();

            // Add any missing fields found in the create SQL and not found in their tables
            for(BaseTable table : m_cTables)
                table.updateMissingFields();

            verifyPermissions();
        }
        catch(Exception ex)
        {
            Log.e(TAG, "openDatabase()", ex);
            return false;
        }
        m_bIsOpen = true;
        return true;
    }

    //------------------------------------------
    public boolean isOpen() { return m_bIsOpen; }

    //------------------------------------------
    public void close()
    {
        m_bIsOpen = false;

        // Loops so that each nested begin gets its own commit before the handle is closed.
        while(inTransaction())
            commitTransaction();

        if(m_cDB != null)
        {
            m_cDB.close();
            m_cDB = null;
        }
    }

    //------------------------------------------
    public void beginTransaction()
    {
        if(m_cDB == null)
            return;

        m_cDB.beginTransaction();
    }

    //------------------------------------------
    public boolean inTransaction()
    {
        if(m_cDB == null)
            return false;

        return m_cDB.inTransaction();
    }

    //------------------------------------------
    public void commitTransaction()
    {
        if(m_cDB == null)
            return;

        // Marking the transaction successful before ending it is what separates a commit from
        // cancelTransaction, which only ends it.
        m_cDB.setTransactionSuccessful();
        m_cDB.endTransaction();
    }

    //------------------------------------------
    public void cancelTransaction()
    {
        if(m_cDB == null)
            return;

        m_cDB.endTransaction();
    }

    //------------------------------------------
    public void verifyPermissions()
    {
        // java.nio.file exists on Android only from API 26 (O), so older devices skip the check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            verifyPermissions26();
    }

    private void verifyPermissions26()
    {
        try
        {
            File file = new File(m_sDatabaseFile);
            Path path = file.toPath();
            // Group read and write are added only when absent, and the file is rewritten only if
            // something changed. Failures are logged and ignored.
            Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(path);
            boolean bChanged = false;

            if(permissions.contains(PosixFilePermission.GROUP_READ) == false)
            {
                permissions.add(PosixFilePermission.GROUP_READ);
                bChanged = true;
            }

            if(permissions.contains(PosixFilePermission.GROUP_WRITE) == false)
            {
                permissions.add(PosixFilePermission.GROUP_WRITE);
                bChanged = true;
            }

            if(bChanged == true)
            {
                Log.d(TAG, "verifyPermissions() updating db permissions");
                Files.setPosixFilePermissions(file.toPath(), permissions);
            }
        }
        catch(Exception ex)
        {
            Log.e(TAG, "verifyPermissions()", ex);
        }
    }
}
