/*
 * Shows a no-title dialog that offers ways to recover after the app's database failed to open, and
 * records which choice worked. The caller passes the open result through setType. On each start,
 * onStart uses that result to pick the prompt and to show the existing file's date and size for
 * Corrupt or UnknownError. It also shows or hides the restore option depending on whether a latest
 * backup is found. Each recovery handler closes any open App.DB, runs its repair through
 * ClSqlDatabase, BackupHelper or App, and reopens the database. On Success it sets m_eDialogResult
 * and dismisses; otherwise the dialog stays up and a toast repeats the current prompt text.
 */
package com.zaldanix.clusbsync.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.helpers.BackupHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class InvalidDBDialog extends Dialog {
	public final static String TAG = "InvalidDBDialog";
	
	protected TextView m_textPrompt = null;
	protected TextView m_textExistingDBInfo = null;
	/**
	 * Result of the failed open, which picks the prompt and steers the Try Again and Create
	 * branches; UnknownError until setType is called.
	 */
	protected ClSqlDatabase.OpenDatabaseResult m_eInitalizeResult = ClSqlDatabase.OpenDatabaseResult.UnknownError;
	/**
	 * Public, so code holding the dialog can read m_eDialogResult after dismissal; only the four
	 * button handlers change it.
	 */
	public enum InvalidDBDialogResult {
		TryAgain,
		RestoreDB,
		CreateDB,
		Exit,
		Unknown
	};
	/**
	 * Stays Unknown if the dialog is closed other than by a button, or if Try Again, Restore or
	 * Create fail to reopen the database.
	 */
	public InvalidDBDialogResult m_eDialogResult = InvalidDBDialogResult.Unknown;

	public InvalidDBDialog(Context context) {
		super(context);
	}

	public InvalidDBDialog(Context context, int theme) {
		super(context, theme);
	}

	public InvalidDBDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.invalid_db_dialog);
		
		m_textPrompt = (TextView)findViewById(R.id.textViewPrompt);
		m_textExistingDBInfo = (TextView)findViewById(R.id.textViewExistingDBInfo);
		
		// Each option row routes to one handler.
		findViewById(R.id.linearLayoutTryAgain).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onTryAgain();
			}
		});
		findViewById(R.id.linearLayoutRestoreBackup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRestoreDB();
			}
		});
		findViewById(R.id.linearLayoutCreateDatabase).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCreateDB();
			}
		});
		findViewById(R.id.linearLayoutExit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onExit();
			}
		});
		
		setMaxHeight();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Re-applies the stored result on every start, since m_textPrompt exists only after
		// onCreate has bound the views.
		setType(m_eInitalizeResult);
		
		// Date and size are shown only when a file may be present but unreadable; for Missing or
		// Success the line is removed with GONE.
		if(m_eInitalizeResult == ClSqlDatabase.OpenDatabaseResult.Corrupt
				|| m_eInitalizeResult == ClSqlDatabase.OpenDatabaseResult.UnknownError) {
			m_textExistingDBInfo.setText(getExistingDBInfo());
			m_textExistingDBInfo.setVisibility(View.VISIBLE);
		} else
			m_textExistingDBInfo.setVisibility(View.GONE);
		
		// Checked on every start, so the restore row reflects the backups that exist at the moment
		// the dialog appears.
		fillRestoreDBInfo();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Needs m_textPrompt, so it only works after onCreate. Success and UnknownError fall through
	 * to the same not-present text as Missing; only Corrupt gets its own prompt.
	 */
	public void setType(ClSqlDatabase.OpenDatabaseResult eInitalizeResult) {
		switch(eInitalizeResult) {
		case Missing:			m_textPrompt.setText(R.string.invalid_db_not_present);	break;
		case Corrupt:			m_textPrompt.setText(R.string.invalid_db_corrupt);		break;
		case Success:
		case UnknownError:
		default:
			m_textPrompt.setText(R.string.invalid_db_not_present);
		}
		
		m_eInitalizeResult = eInitalizeResult;
	}
	
	protected void onTryAgain() {
		Log.d(TAG, "onTryAgain()");
		// Starts from the stored result. For Success the dialog closes at once, and for
		// UnknownError it stays open with a toast, because neither case reaches the reopen below.
		ClSqlDatabase.OpenDatabaseResult eResult = m_eInitalizeResult;
		// For Missing, the storage location is looked up again with its second argument true
		// before the reopen.
		if(m_eInitalizeResult == ClSqlDatabase.OpenDatabaseResult.Missing)
			App.getStorageLocation(getContext(), true);
		
		if(m_eInitalizeResult == ClSqlDatabase.OpenDatabaseResult.Missing
			|| m_eInitalizeResult == ClSqlDatabase.OpenDatabaseResult.Corrupt) {
			// close the existing database if it is open
			if(App.DB != null)
				App.closeDatabase();

			// clear the missing flag, restore the invalid database and reopen
			ClSqlDatabase.removeDBMissingFlag(getContext());
			// The database is closed and the missing flag cleared before restoreInvalidDB runs,
			// and only then is it reopened, so the reopen comes after the restore step.
			ClSqlDatabase.restoreInvalidDB(getContext());
			eResult = App.openDatabase(getContext());
			
		} else {
			ClSqlDatabase.removeDBMissingFlag(getContext());
		}
		
		// Set only when the reopen succeeds and the dialog is dismissed, like Restore and Create.
		if(eResult == ClSqlDatabase.OpenDatabaseResult.Success) {
			m_eDialogResult = InvalidDBDialogResult.TryAgain;
			dismiss();
		} else
			DejaLink.toastMessage(getContext(), m_textPrompt.getText().toString());
	}
	
	protected void onRestoreDB() {
		Log.d(TAG, "onRestoreDB()");

		// Checked before the database is closed, so with no backups nothing is changed and the
		// method returns after a toast.
		ArrayList<BackupHelper.BackupFile> listBackups = BackupHelper.getBackupFiles(getContext());
		if(listBackups == null || listBackups.size() <= 0) {
			DejaLink.toastMessage(getContext(), getContext().getString(R.string.no_backups_available));
			Log.d(TAG, "onRestoreDB() No backups available");
			return;
		}
		
		Log.d(TAG, "onRestoreDB() " + listBackups.size() + " backups available");

		// close the existing database if it is open
		if(App.DB != null)
			App.closeDatabase();

		// find the latest backup
		BackupHelper.BackupFile cLatestBackup = BackupHelper.findLatestBackup(getContext());
		// Stays false when findLatestBackup returns null, so that case also ends in the
		// restore-failed toast, with the database left closed.
		boolean bResult = false;
		if(cLatestBackup != null)
			bResult = BackupHelper.restoreBackupFromFile(getContext(), cLatestBackup);
		if(bResult) {
			// After a successful restore, the missing and failed markers are cleared and the
			// storage location refreshed before reopening.
			ClSqlDatabase.removeDBMissingFlag(getContext());
			ClSqlDatabase.removeDBFailedDB(getContext());
			App.getStorageLocation(getContext(), true);
			ClSqlDatabase.OpenDatabaseResult eResult = App.openDatabase(getContext());
			if(eResult == ClSqlDatabase.OpenDatabaseResult.Success) {
				m_eDialogResult = InvalidDBDialogResult.RestoreDB;
				dismiss();
			} else {
				Log.d(TAG, "onRestoreDB() failed, result=" + eResult);
				DejaLink.toastMessage(getContext(), m_textPrompt.getText().toString());
			}
		} else {
			DejaLink.toastMessage(getContext(), getContext().getString(R.string.restore_backup_railed));
		}
	}
	
	protected void onCreateDB() {
		Log.d(TAG, "onCreateDB()");
		// For Missing, the storage location lookup is skipped.
		ClSqlDatabase.OpenDatabaseResult eResult = m_eInitalizeResult;
		if(m_eInitalizeResult != ClSqlDatabase.OpenDatabaseResult.Missing)
			App.getStorageLocation(getContext(), true);
		
		if(m_eInitalizeResult != ClSqlDatabase.OpenDatabaseResult.Missing
				|| m_eInitalizeResult != ClSqlDatabase.OpenDatabaseResult.Corrupt) {
			// close the existing database if it is open
			if(App.DB != null)
				App.closeDatabase();

			// remove the database file
			File file = new File(App.getStorageFileDb(getContext()));
			// If the file still exists after delete, App.setUseSDCardAltTemp is called.
			if(file.exists()) {
				file.delete();
				if(file.exists())
					App.setUseSDCardAltTemp(getContext());
			}
			// Resets the stored dbCreated setting to 0 before the database is opened with its
			// second argument true.
			App.setLocalSetting(getContext(), "dbCreated", 0L);

			// recreate the database
			ClSqlDatabase.removeDBMissingFlag(getContext());
			ClSqlDatabase.removeDBFailedDB(getContext());
			eResult = App.openDatabase(getContext(), true);
		}

		if(eResult == ClSqlDatabase.OpenDatabaseResult.Success) {
			m_eDialogResult = InvalidDBDialogResult.CreateDB;
			dismiss();
		} else {
			DejaLink.toastMessage(getContext(), m_textPrompt.getText().toString());
		}
	}
	
	protected void onExit() {
		m_eDialogResult = InvalidDBDialogResult.Exit;
		dismiss();
	}
	
	/**
	 * Returns an empty string when the file is absent. Otherwise it fills R.string.db_info with
	 * the local date and time of the last change and the size in whole kilobytes by integer
	 * division; for example, 1536 bytes gives 1 and 1023 gives 0.
	 */
	protected String getExistingDBInfo() {
		String sResult = "";
		String sFile = App.getStorageFileDb(getContext());

		File file = new File(sFile);
		if(file.exists()) {
			long lLastModified = file.lastModified();
			long lSize = file.length();
			
			ClxSimpleDateFormat sdfDate = ClxSimpleDateFormat.getDateFormat(getContext());
			ClxSimpleDateFormat sdfTime = ClxSimpleDateFormat.getTimeFormat(getContext());
			String sDateTime = sdfDate.format(lLastModified) + " " + sdfTime.format(lLastModified);
			String sSize = Utility.getString(getContext().getString(R.string.size_kilobytes), Long.toString(lSize/1024));
			
			sResult = Utility.getString(getContext().getString(R.string.db_info), sDateTime, sSize);
		}
		
		return sResult;
	}
	
	/**
	 * Shows only the backup date, without a time, and uses the same kilobyte rounding. The option
	 * row and SettingBarRestoreBackup are shown or hidden together.
	 */
	protected void fillRestoreDBInfo() {
		BackupHelper.BackupFile cLatestBackup = BackupHelper.findLatestBackup(getContext());
		if(cLatestBackup != null) {
			long lLastModified = cLatestBackup.getBackupDate();
			long lSize = cLatestBackup.getBackupSize();
			
			ClxSimpleDateFormat sdfDate = ClxSimpleDateFormat.getDateFormat(getContext());
			String sDateTime = sdfDate.format(lLastModified);
			String sSize = Utility.getString(getContext().getString(R.string.size_kilobytes), Long.toString(lSize/1024));
			
			((TextView)findViewById(R.id.textViewRestoreBackupLastModified)).setText(sDateTime);
			((TextView)findViewById(R.id.textViewRestoreBackupSize)).setText(sSize);

			findViewById(R.id.linearLayoutRestoreBackup).setVisibility(View.VISIBLE);
			findViewById(R.id.SettingBarRestoreBackup).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.linearLayoutRestoreBackup).setVisibility(View.GONE);
			findViewById(R.id.SettingBarRestoreBackup).setVisibility(View.GONE);
		}
	}
	
	protected void setMaxHeight() {
	}
}
