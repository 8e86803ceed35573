/*
 * Creates and restores backups of the app's database files, logs, contact pictures and
 * attachments, and finds and ranks the backups already on the device. A backup is either a plain
 * copy of the database file, when the target name ends in .db, or a zip built by the stream form
 * of createBackupZip, which both the local-path and DocumentFile forms feed. Every restore path
 * reads a zip through restoreBackupFromZip, except a local .db file, which is copied over the
 * database. Each restore path requires App.DB to be null on entry. Backups are collected from
 * three local folders plus an optional persistent tree folder, each wrapped in BackupFile. A
 * BackupFile is dated from yyyy-MM-dd and HH_mm_ss patterns in its name, and a list of them sorts
 * newest first.
 */
package com.zaldanix.clusbsync.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import androidx.documentfile.provider.DocumentFile;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.database.ClSqlDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Holds only static methods and the nested BackupFile type, so every call works from App
 * preferences, App storage paths and the filesystem rather than from instance state.
 */
public class BackupHelper 
{
	private static String TAG = "BackupHelper";

	/**
	 * Deletes any existing file at sZipLocalFile, then hands a new FileOutputStream for that path
	 * to the stream overload. Any exception, such as a parent folder that does not exist, is
	 * logged and returns false.
	 */
	public static boolean createBackupZip(Context context, String sZipLocalFile, boolean bBackupDB, boolean bBackupAlarmDB, boolean bBackupLogs, boolean bBackupPictures, boolean bBackupAttachments)
	{
		try
		{
			File fZip = new File(sZipLocalFile);
			if (fZip.exists())
				fZip.delete();
			
			return createBackupZip(context, new FileOutputStream(sZipLocalFile), bBackupDB, bBackupAlarmDB, bBackupLogs, bBackupPictures, bBackupAttachments);
		}
		catch (Exception ex)
		{
			Log.e(TAG, "createBackupZip()", ex);
		}
		
		return false;
	}

    /**
     * Writes the zip as a document inside the tree folder pf instead of at a local path. Any
     * document with the same name is deleted first, so only the newly created one remains under
     * that name. Exceptions are logged and return false.
     */
    public static boolean createBackupZip(Context context, String sBackupFile, DocumentFile pf, boolean bBackupDB, boolean bBackupAlarmDB, boolean bBackupLogs, boolean bBackupPictures, boolean bBackupAttachments)
    {
        try
        {
            // Only the last path segment becomes the document name, so a full local path such as
            // a/b/backup.zip becomes backup.zip.
            if (sBackupFile.indexOf("/") >= 0)
                sBackupFile = sBackupFile.substring(sBackupFile.lastIndexOf("/") + 1);

            //
            // Check if the backup file already exists...
            //
            DocumentFile pfBackup = pf.findFile(sBackupFile);
            if (pfBackup != null && pfBackup.exists())
                pfBackup.delete();

            //
            // Create the backup zip and return the success...
            //
            pfBackup = pf.createFile("application/zip", sBackupFile);

            // The descriptor is opened for writing through the content resolver, and its
            // FileDescriptor is wrapped so the stream overload can write to the document like a
            // local file.
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(pfBackup.getUri(), "w");
            return createBackupZip(context, new FileOutputStream(pfd.getFileDescriptor()), bBackupDB, bBackupAlarmDB, bBackupLogs, bBackupPictures, bBackupAttachments);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "createBackupZip()", ex);
        }

        return false;
    }

    /**
     * Builds the list of files to include from the flags, then copies each one into its own
     * deflated zip entry. Database and log files use the single-argument ZipFileEntry. Pictures
     * and attachments are given an explicit folder prefix in the entry name, which
     * restoreBackupFromZip uses to route them back to their folders. Returns true only after the
     * zip stream has been closed; any exception is logged and returns false.
     */
    public static boolean createBackupZip(Context context, FileOutputStream outputStream, boolean bBackupDB, boolean bBackupAlarmDB, boolean bBackupLogs, boolean bBackupPictures, boolean bBackupAttachments)
    {
        ArrayList<ZipFileEntry> alFiles = new ArrayList<ZipFileEntry>();
        // A single 20000-byte buffer is reused for the contents of every entry.
        byte[] buffer = new byte[20000];

        try
        {
            ZipOutputStream out = new ZipOutputStream(outputStream);
            out.setLevel(Deflater.DEFAULT_COMPRESSION);

            if (bBackupDB)
            {
                alFiles.add(new ZipFileEntry(App.getStorageFileDb(context)));
                // A journal is added only when it exists next to the database, named as the
                // database path plus -journal. The restore side recognises that same suffix and
                // writes the file back next to the database.
                if (new File(App.getStorageFileDb(context) + "-journal").exists())
                    alFiles.add(new ZipFileEntry(App.getStorageFileDb(context) + "-journal"));
            }

            if (bBackupAlarmDB)
            {
                // The alarm database is handled the same way: the main file is listed
                // unconditionally and the journal only when it exists.
                alFiles.add(new ZipFileEntry(App.getStorageFileAlarmDb(context)));
                if (new File(App.getStorageFileAlarmDb(context) + "-journal").exists())
                    alFiles.add(new ZipFileEntry(App.getStorageFileAlarmDb(context) + "-journal"));
            }

            if (bBackupLogs)
            {
                // listFiles returns null when the folder is missing or cannot be read, so the null
                // check leaves the log files out instead of throwing.
                File[] afLogFiles = new File(App.getStorageLocationLog(context)).listFiles();
                if (afLogFiles != null)
                {
                    for (File fLogFile : afLogFiles)
                    {
                        String sFileName = fLogFile.getName().toLowerCase();
                        // The name is lower-cased before both tests, so Log1.TXT is included while
                        // error.txt and logfile.dat are not.
                        if (sFileName.startsWith("log") && sFileName.endsWith(".txt"))
                            alFiles.add(new ZipFileEntry(fLogFile.getAbsolutePath()));
                    }
                }
            }

            if (bBackupPictures)
            {
                File[] afPictureFiles = new File(App.getStorageLocationPictures(context)).listFiles();
                if (afPictureFiles != null)
                {
                    for (File filePicture : afPictureFiles)
                        alFiles.add(new ZipFileEntry("ContactPictures/" + new File(filePicture.getAbsolutePath()).getName(), filePicture.getAbsolutePath()));
                }
            }

            if (bBackupAttachments)
            {
                File[] afAttachmentFiles = new File(App.getStorageLocationAttachments(context)).listFiles();
                if (afAttachmentFiles != null)
                {
                    for (File fileAttachment : afAttachmentFiles)
                        alFiles.add(new ZipFileEntry(App.getStorageLocationAttachmentsRelativeName() + "/" + new File(fileAttachment.getAbsolutePath()).getName(), fileAttachment.getAbsolutePath()));
                }
            }

            ZipFileEntry[] aFiles = alFiles.toArray(new ZipFileEntry[alFiles.size()]);
            for (int iFile = 0; iFile < aFiles.length; iFile++)
            {
                //
                // Verify the file exists before adding to the zip...
                //
                if(!new File(aFiles[iFile].File).exists())
                    continue;

                FileInputStream in = new FileInputStream(aFiles[iFile].File);

                ZipEntry entry = new ZipEntry(aFiles[iFile].Name);
                File file = new File(aFiles[iFile].File);
                // The entry keeps the source file's modification time and length. Restore reads
                // the size back through getSize and also copes with -1 when no size is available.
                entry.setTime(file.lastModified());
                entry.setSize(file.length());
                out.putNextEntry(entry);

                // Reads up to 20000 bytes at a time until read returns -1 at end of file. Each
                // chunk is compressed into the current entry.
                int iBufferCount = in.read(buffer, 0, 20000);
                while(iBufferCount > 0)
                {
                    out.write(buffer, 0, iBufferCount);
                    iBufferCount = in.read(buffer, 0, 20000);
                }
                // Each entry is closed before its input stream, so the compressed data for that
                // file is complete before the next putNextEntry.
                out.closeEntry();

                in.close();
            }
            // Closing the ZipOutputStream writes the zip's central directory and also closes the
            // underlying FileOutputStream passed in by the caller.
            out.close();

            return(true);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "createZip()", ex);
        }

        return false;
    }

	/**
	 * Determine if the passed in Intent is a backup file.
	 * @param intent Intent containing a file that we may need to restore from
	 * @return True if it is a file we can possibly use
	 */
	public static boolean isIntentBackupFile(Intent intent)
	{
		// Only the MIME type is checked, not the Uri or any file name, so a zip delivered with a
		// generic type returns false.
		if(intent != null && intent.getData() != null)
		{
			if(intent.getType().equalsIgnoreCase("application/zip") || 
				intent.getType().equalsIgnoreCase("application/x-zip-compressed"))
				return true;
		}
			
		return false;
	}
	
	/**
	 * Opens the intent's data Uri through the content resolver and passes the stream to
	 * restoreBackupFromZip, which performs the restore and enforces that App.DB is closed. Returns
	 * false when the intent is not a zip type, the stream cannot be opened or the restore fails.
	 */
	public static boolean restoreBackupFromIntent(Context context, Intent intent)
	{
		Uri uri = null;
		InputStream is = null;
		boolean bReturn = false;
		
		try
		{
			Log.d(TAG, "restoreBackupFromIntent()");
			
			if(isIntentBackupFile(intent))
			{
				uri = intent.getData();
				is = context.getContentResolver().openInputStream(uri);
				if(is != null)
				{
					bReturn = restoreBackupFromZip(context, is);
				}
			}
		}
		catch(Exception ex)
		{
			Log.e(TAG, "restoreBackupFromIntent()", ex);
		}
		finally
		{
			// Close errors are ignored because the result is already decided; finally runs whether
			// the restore succeeded or threw.
			if(is != null)
				try{is.close();} catch(IOException ex){}
		}
		
		return bReturn;
	}

	/**
	 * Restores from a BackupFile, using its local path sFile when that is non-empty and its
	 * PersistentFile otherwise. A local .db file is copied directly over the app's database; any
	 * other local file and every persistent document are read as a zip. Unlike the zip path, the
	 * .db copy does not call App.initialize afterwards.
	 */
	public static boolean restoreBackupFromFile(Context context, BackupFile backupFile)
	{
		boolean bReturn = false;

		if(backupFile == null)
		{
			Log.d(TAG, "restoreBackupFromFile() failed, invalid file");
			return false;
		}
		
		// Refuses while App.DB is open, so the database file is never replaced underneath an open
		// connection.
		if(App.DB != null)
		{
			Log.d(TAG, "restoreBackupFromFile() failed, db is open");
			return false;
		}
		
		if(backupFile.sFile != null && backupFile.sFile.length() > 0)
		{
            File fBackupFile = new File(backupFile.sFile);
            if (fBackupFile.exists())
            {
                //
                // Detect if the file the passed in was a zip or an actual database...
                //
                if (backupFile.sFile.toLowerCase().endsWith(".db"))
                {
                    // The _enc test is case-insensitive and looks anywhere in the path, so
                    // backup_ENC.db is copied to App.getDatabaseName(context, true) and backup.db
                    // to App.getDatabaseName(context, false).
                    boolean bBackupIsEncrypted = backupFile.sFile.toLowerCase().contains("_enc");
                    bReturn = Utility.copyFile(backupFile.sFile, App.getStorageLocationDb(context) + App.getDatabaseName(context, bBackupIsEncrypted), true);
                }
                else
                {
                    try
                    {
                        FileInputStream is = new FileInputStream(fBackupFile);
                        bReturn = restoreBackupFromZip(context, is);
                        is.close();
                    }
                    catch (Exception ex)
                    {
                        Log.e(TAG, "restoreBackupFromFile()", ex);
                    }
                }
            }
            else
            {
                Log.d(TAG, "restoreBackupFromFile(" + backupFile.sFile + ") failed, file does not exist");
            }
		}
        else if (backupFile.PersistentFile != null)
        {
            InputStream is = null;
            try
            {
                is = context.getContentResolver().openInputStream(backupFile.PersistentFile.getUri());
                bReturn = restoreBackupFromZip(context, is);
                is.close();
            }
            catch(Exception ex)
            {
                Log.e(TAG, "restoreBackupFromFile() failed with persistent file", ex);
            }
        }

        Log.d(TAG, "restoreBackupFromFile() returning " + bReturn);

        return(bReturn);
	}
	
	/**
	 * Returns true only if the zip contained the main database, in its plain or its _enc form, and
	 * it was written whole. Journals, the alarm database, pictures and attachments alone leave the
	 * result false, and App is then not re-initialized.
	 */
	public static boolean restoreBackupFromZip(Context context, InputStream is)
	{
		boolean bReturn = false;
		
		// Must be null on entry, as for restoreBackupFromFile. The handles closed inside the loop
		// are therefore mostly App.AlarmDB.
		if(App.DB != null)
		{
			Log.d(TAG, "restoreBackupFromZip() failed, db is open");
			return false;
		}
		
		try
		{
			ZipInputStream zis = new ZipInputStream(is);

            // Entry names are matched case-insensitively against a base name plus fixed suffixes.
            // With base name B, the main database entries are B.db and B_enc.db, and their
            // journals are B.db-journal and B_enc.db-journal.
            String sDBFileNameNoInstance = App.getBaseDatabaseNameNoExtension(context) + ".db";
            String sDBFileNameNoInstanceEnc = App.getBaseDatabaseNameNoExtension(context) + "_enc.db";
			String sDBFileNameNoInstanceJournal = App.getBaseDatabaseNameNoExtension(context) + ".db-journal";
			String sDBFileNameNoInstanceJournalEnc = App.getBaseDatabaseNameNoExtension(context) + "_enc.db-journal";

            // The alarm database is matched by its bare name and by that name plus -journal, the
            // same suffix createBackupZip uses.
            String sDBFileNameOnly = App.getAlarmDBNameOnly();
			String sDBFileNameOnlyJournal = App.getAlarmDBNameOnly() + "-journal";
            // Folder prefixes must match the names createBackupZip writes for pictures and
            // attachments, including the trailing slash.
            String sFolderContactPictures = "ContactPictures/";
            String sFolderAttachments = App.getStorageLocationAttachmentsRelativeName() + "/";

			String sFile = null;
            String sFileName = null;
            byte[] buffer = new byte[2048];
            int iBytesRead = 0;
			long lRestoreFileSize = 0;
			long lBytesReadTotalRestore = 0;

            ZipEntry entry = zis.getNextEntry();

			while(entry != null)
			{
                sFileName = entry.getName();
                // Entries with no name are skipped without being read. getNextEntry then moves
                // past their data.
                if(!Utility.isNullOrEmpty(sFileName))
                {
                    // Any entry that matches none of these names or prefixes, such as a log file,
                    // is ignored. Logs are therefore backed up but never restored.
                    if(sFileName.equalsIgnoreCase(sDBFileNameNoInstance)
                            || sFileName.equalsIgnoreCase(sDBFileNameNoInstanceEnc)
                            || sFileName.equalsIgnoreCase(sDBFileNameNoInstanceJournal)
                            || sFileName.equalsIgnoreCase(sDBFileNameNoInstanceJournalEnc)
                            || sFileName.equalsIgnoreCase(sDBFileNameOnly)
                            || sFileName.equalsIgnoreCase(sDBFileNameOnlyJournal)
                            || sFileName.toLowerCase().startsWith(sFolderContactPictures.toLowerCase())
                            || sFileName.toLowerCase().startsWith(sFolderAttachments.toLowerCase()))
                    {
                        //
                        // Make sure to close the databases before overwriting their contents...
                        //
                        if (App.DB != null)
                        {
                            // Both handles are closed and cleared before the first matched entry
                            // is written, so no open database is writing to a file being replaced.
                            // Clearing App.DB also lets the null test at the end call
                            // App.initialize.
                            App.DB.close();
                            App.DB = null;
                        }
                        if (App.AlarmDB != null)
                        {
                            App.AlarmDB.closeDatabase();
                            App.AlarmDB = null;
                        }

                        // Success is set before the data is written and reset in the catch below
                        // if that write fails.
                        if (sFileName.equalsIgnoreCase(sDBFileNameNoInstance) || sFileName.equalsIgnoreCase(sDBFileNameNoInstanceEnc))
                            bReturn = true;

                        if (sFileName.equalsIgnoreCase(sDBFileNameNoInstance)
                                || sFileName.equalsIgnoreCase(sDBFileNameNoInstanceEnc)
                                || sFileName.equalsIgnoreCase(sDBFileNameOnly)
                                || sFileName.equalsIgnoreCase(sDBFileNameNoInstanceJournal)
                                || sFileName.equalsIgnoreCase(sDBFileNameNoInstanceJournalEnc)
                                || sFileName.equalsIgnoreCase(sDBFileNameOnlyJournal))
                        {
                            // Database files and journals are restored under their entry name
                            // directly into the database folder, replacing whatever file of that
                            // name is there.
                            sFile = App.getStorageLocationDb(context) + sFileName;
                        }
                        else if (sFileName.toLowerCase().startsWith(sFolderContactPictures.toLowerCase()))
                        {
                            // Only the final name component is kept, so an entry
                            // ContactPictures/sub/a.jpg is written as a.jpg directly in the
                            // pictures folder.
                            sFile = App.getStorageLocationPictures(context) + new File(sFileName).getName();
                        }
                        else if (sFileName.toLowerCase().startsWith(sFolderAttachments.toLowerCase()))
                        {
                            sFile = App.getStorageLocationAttachments(context) + new File(sFileName).getName();
                        }
                        else
                        {
                            sFile = null;
                        }

                        if (sFile != null)
                        {
                            // getSize returns -1 when the zip does not record the size ahead of
                            // the data. Reads are then bounded only by the end of the entry.
                            lRestoreFileSize = entry.getSize();

                            File fRestoreFile = new File(sFile);
                            if (fRestoreFile.exists())
                                fRestoreFile.delete();

                            Log.d(TAG, "restoreBackupFromZip() Writing file: " + sFileName + " [" + sFile + "]");

                            //
                            // Write out the restored file...
                            //
                            FileOutputStream fos = new FileOutputStream(sFile);
                            lBytesReadTotalRestore = 0;

                            try
                            {
                                // The first read asks for the smaller of 2048 and the known size;
                                // a 500-byte entry asks for 500, and an unknown size (-1) asks for
                                // 2048.
                                iBytesRead = (2048 <= lRestoreFileSize || lRestoreFileSize < 0 ? 2048 : (int) lRestoreFileSize);
                                iBytesRead = zis.read(buffer, 0, iBytesRead);
                                while (iBytesRead > 0)
                                {
                                    fos.write(buffer, 0, iBytesRead);

                                    lBytesReadTotalRestore += (long) iBytesRead;

                                    // Stops as soon as the declared size has been written. For a
                                    // 5000-byte entry, reads of 2048 and 2048 leave a total of
                                    // 4096, the next request is trimmed to 904, and the total
                                    // reaches 5000 and breaks.
                                    if (lRestoreFileSize >= 0 && lBytesReadTotalRestore >= lRestoreFileSize)
                                        break;

                                    // The trim uses the previous read count as the estimate of the
                                    // next one. Once the total plus that count would pass the
                                    // declared size, the request shrinks to the exact remainder.
                                    if (lRestoreFileSize >= 0 && (long) iBytesRead + lBytesReadTotalRestore > lRestoreFileSize)
                                        iBytesRead = (int) (lRestoreFileSize - lBytesReadTotalRestore);
                                    else
                                        iBytesRead = 2048;

                                    // zis.read returns -1 at the end of the current entry, which
                                    // ends the loop even when the declared size was wrong or
                                    // unknown.
                                    iBytesRead = zis.read(buffer, 0, iBytesRead);
                                }
                            }
                            catch (Exception ex2)
                            {
                                // A failure inside one entry is logged, and restore continues with
                                // the next entry. A main database left partial fails the restore.
                                // The output file is still closed in the finally block.
                                Log.e(TAG, "restoreBackupFromZip() failed to restore file: " + sFileName, ex2);
                                // Only a failure on a main database entry changes the result; a
                                // failed picture, attachment, journal or alarm file is logged and
                                // leaves it unchanged.
                                if (sFileName.equalsIgnoreCase(sDBFileNameNoInstance) || sFileName.equalsIgnoreCase(sDBFileNameNoInstanceEnc))
                                    bReturn = false;
                            }
                            finally
                            {
                                // Runs after both success and failure, so each entry's output file
                                // is closed before getNextEntry moves on.
                                fos.close();
                            }
                        }
                        else
                        {
                            Log.d(TAG, "restoreBackupFromZip() invalid file: " + sFileName);
                        }
                    }
                }
				
				// getNextEntry closes the current entry first, skipping any bytes the size-limited
				// loop did not read.
				entry = zis.getNextEntry();
			}
			
			if (!bReturn)
				Log.d(TAG, "restoreBackupFromZip() processed zip, but no db file found");
			else
				Log.d(TAG, "restoreBackupFromZip() completed");
		}
		catch(Exception ex)
		{
			// A corrupt zip stops the loop here. bReturn keeps its value, so a main database fully
			// written before the failure still counts as restored.
			Log.e(TAG, "restoreBackupFromZip()", ex);
		}
		
		// Re-initialises the app only after the main database was restored and no code has
		// reopened App.DB since.
		if(bReturn && App.DB == null)
			App.initialize(context);

		return bReturn;
	}
	
	/**
	 * A null name makes the overload below build today's dated automatic file name and prune old
	 * automatic backups.
	 */
	public static boolean backupDatabase(Context context)
	{
		return backupDatabase(context, null);
	}
	
	public static boolean backupDatabase(Context context, String sBackupName)
	{
		// Takes the target folder from App's backup location and the persistent target from the
		// backupUri preference, which may be null.
		return backupDatabase(context, sBackupName, App.getStorageLocationBackups(context), BackupHelper.getBackupPersistentFolder(context));
	}
	
	/**
	 * Takes pf as the persistent target. Returns true only when the backup (the .db copy, or the
	 * zip in pf or else at the local backup path) was written.
	 */
	public static boolean backupDatabase(Context context, String sBackupName, String sBackupFolder, DocumentFile pf)
	{
        String sBackupLocalFile = null;
        boolean bReturn = false;
        ArrayList<BackupFile> alBackups = new ArrayList<BackupFile>();

		// lastBackupTime is recorded only when App.DB is open, and before the backup is tried, so
		// it is set even when the backup then fails. isTodaysDailyBackup and
		// isLatestBackupForToday both read it.
		if(App.DB != null)
		{
			//
			// Update the backup time and commit it in case it's used for time diff comparisons
			//
			App.setPrefLong("lastBackupTime", System.currentTimeMillis());
			App.DB.checkCommitPrefs(true);
		}
		
		//
		// Make sure the back folder has a trailing slash...
		//
		if(sBackupFolder != null && sBackupFolder.length() > 0)
		{
			// Later code builds the target by plain concatenation, so without the slash /x/Backups
			// and a.zip would give /x/Backupsa.zip.
			if(!sBackupFolder.endsWith("/"))
				sBackupFolder = sBackupFolder + "/";
		}
		
		String sDBFileName = App.getStorageFileDb(context);
		// With an empty folder or no database path nothing is written. bReturn stays false and the
		// failure log below prints a null path.
		if(sBackupFolder != null && sBackupFolder.length() > 0 && sDBFileName != null && sDBFileName.length() > 0)
		{
			File fBackupFolder = new File(sBackupFolder);
			// mkdir creates only the last folder level, so the backup fails if the parent is also
			// missing.
			if(!fBackupFolder.exists())
				fBackupFolder.mkdir();
			
			//
			// If we passed in an actual name, use it...
			//
			if(sBackupName != null && sBackupName.length() > 0)
				sBackupLocalFile = sBackupFolder + sBackupName;
			else
				sBackupLocalFile = BackupHelper.getBackupFileName(context);
			
			//
			// Either copy the db file or create a db file in a zip...
			//
			if(sBackupLocalFile.toLowerCase().endsWith(".db"))
			{
				bReturn = Utility.copyFile(sDBFileName, sBackupLocalFile, true);
			}
			else
			{
                // With pf set, only the document in pf is written, and sBackupLocalFile supplies
                // just its name. The zip holds only the main database and its journal, if present.
                if (pf != null)
                    bReturn = createBackupZip(context, sBackupLocalFile, pf, true, false, false, false, false);
				else
                    bReturn = createBackupZip(context, sBackupLocalFile, true, false, false, false, false);
			}

            // Pruning runs only for automatic backups. A call with an explicit name, such as
            // createHTMLBackup, never deletes anything.
            if (sBackupName == null || sBackupName.length() == 0)
            {
                //
                // Keep only the 5 newest non-manual backups (manual backups are only those passed in with a specific file name)...
                //
                for (BackupFile backup : BackupHelper.getBackupFiles(context))
                {
                    // The test runs over every folder getBackupFiles scans, including the
                    // persistent one, whose names carry a (P) suffix; any name containing manual
                    // in any case is kept.
                    if (!backup.getName().toLowerCase().contains("manual"))
                        alBackups.add(backup);
                }

                //
                // Remove "x" number of backups if they are over the limit...
                //
                for (int x = 5, y = alBackups.size(); x < y; x++)
                    alBackups.get(x).delete();
            }
		}
		
        if (bReturn)
        {
            File fBackupFile = new File(sBackupLocalFile);

            // The file is found locally only for local writes; a zip written to pf usually has no
            // file at this path, so no scan is made.
            if(fBackupFile.exists())
            {
                Log.d(TAG, "backupDatabase(" + sBackupLocalFile + ") (" + fBackupFile.length() + " bytes)");

                //
                // Make sure the file located on the phone is shown on the phone...
                //
                MediaScan.scanFile(context, sBackupLocalFile);
            }
        }
        else
            Log.d(TAG, "backupDatabase(" + sBackupLocalFile + ") Backup failed");

        return bReturn;
	}

    /**
     * Get the time the backup was made
     *
     * @param sBackupFileName
     * @return Timestamp of the backup in milliseconds or 0 if it could not find a backup time
     */
    public static long getBackupDate(String sBackupFileName)
    {
        String sDateOnly = null;
        String sTimeOnly = null;
        // SimpleDateFormat parses in the default time zone, so a found date becomes local midnight
        // of that day.
        SimpleDateFormat sdfDateParser = new SimpleDateFormat("yyyy-MM-dd");
        long lDate = 0;
        long lTime = 0;

        if(sBackupFileName != null)
        {
            int iNameLength = sBackupFileName.length();

            // Every position is tried, and later matches overwrite earlier ones, so the last date
            // pattern and the last time pattern in the name win.
            for(int iCharElement = 0; iCharElement < iNameLength; iCharElement++)
            {
                if(Utility.isNumber(sBackupFileName.charAt(iCharElement)))
                {
                    //
                    // Try to parse the date if we find a pattern of yyyy-MM-dd
                    //
                    if(iCharElement + 10 < iNameLength
                            && Utility.isNumber(sBackupFileName.charAt(iCharElement + 1))
                            && Utility.isNumber(sBackupFileName.charAt(iCharElement + 2))
                            && Utility.isNumber(sBackupFileName.charAt(iCharElement + 3))
                            && Utility.isNumber(sBackupFileName.charAt(iCharElement + 5))
                            && Utility.isNumber(sBackupFileName.charAt(iCharElement + 6))
                            && Utility.isNumber(sBackupFileName.charAt(iCharElement + 8))
                            && Utility.isNumber(sBackupFileName.charAt(iCharElement + 9))
                            && sBackupFileName.charAt(iCharElement + 4) == '-'
                            && sBackupFileName.charAt(iCharElement + 7) == '-')
                    {
                        sDateOnly = sBackupFileName.substring(iCharElement, iCharElement + 10);

                        // A parse failure leaves lDate at its previous value, 0 when no earlier
                        // date parsed.
                        try{lDate = sdfDateParser.parse(sDateOnly).getTime();}catch(ParseException ex){}
                    }

                    //
                    // Try to parse the time if we find a pattern of 00_00_00
                    //
                    if(iCharElement + 8 < iNameLength
                            && Utility.isNumber(sBackupFileName.charAt(iCharElement + 1))
                            && Utility.isNumber(sBackupFileName.charAt(iCharElement + 3))
                            && Utility.isNumber(sBackupFileName.charAt(iCharElement + 4))
                            && Utility.isNumber(sBackupFileName.charAt(iCharElement + 6))
                            && Utility.isNumber(sBackupFileName.charAt(iCharElement + 7))
                            && sBackupFileName.charAt(iCharElement + 2) == '_'
                            && sBackupFileName.charAt(iCharElement + 5) == '_')
                    {
                        sTimeOnly = sBackupFileName.substring(iCharElement, iCharElement + 8);
                        // 13_05_09 gives 13*3600000 + 5*60000 + 9*1000 = 47109000 ms. Even
                        // 99_99_99 stays well inside int range, so no overflow.
                        lTime = (Integer.parseInt(sTimeOnly.substring(0, 2)) * (60 * 60 * 1000)) // Hours
                                + (Integer.parseInt(sTimeOnly.substring(3, 5)) * (60 * 1000)) // Minutes
                                + (Integer.parseInt(sTimeOnly.substring(6, 8)) * 1000); // Seconds
                    }
                }
            }
        }

        // A time without a date returns only milliseconds since midnight, a small positive value
        // that BackupFile keeps instead of falling back to the file time.
        if(lTime != 0)
            return(lDate + lTime);
        else
            return(lDate);
    }

    /**
     * Returns 0 when no backup is found, which isLatestBackupForToday treats as no backup today.
     */
    public static long findLatestBackupTime(Context context)
    {
        long lBackupTime = 0;

        BackupFile backupFile = BackupHelper.findLatestBackup(context);
        if(backupFile != null)
            lBackupTime = backupFile.getBackupDate();

        return(lBackupTime);
    }

    /**
     * Checks if the latest backup is for today
     * @param context
     * @return
     */
    public static boolean isLatestBackupForToday(Context context)
    {
        //
        // Check if we have used our last backup time preference...
        //
        long lLastBackupTime = App.getPrefLong("lastBackupTime");
        // 3600000 ms is one hour. A lastBackupTime in the future gives a negative difference and
        // also returns true.
        long lTimeSinceLastBackup = System.currentTimeMillis() - lLastBackupTime;
        if(lLastBackupTime != 0 && lTimeSinceLastBackup < 3600000L)
            return(true);

        //
        // Check if the date of the latest backup is today...
        //
        long lBackupDate = BackupHelper.findLatestBackupTime(context);
        if(lBackupDate == 0)
            return(false);

        Calendar calNow = Calendar.getInstance();
        Calendar calLastModified = Calendar.getInstance();
        calLastModified.setTimeInMillis(lBackupDate);

        // Compares the calendar fields in the default time zone. A backup dated only by its name
        // is at local midnight, so it still counts as today all day.
        if(calNow.get(Calendar.YEAR) == calLastModified.get(Calendar.YEAR)
                && calNow.get(Calendar.MONTH) == calLastModified.get(Calendar.MONTH)
                && calNow.get(Calendar.DAY_OF_MONTH) == calLastModified.get(Calendar.DAY_OF_MONTH))
        {
            return(true);
        }

        return false;
    }

    /**
     * Gets the most recent backup in the backup folder
     * @param context
     * @return
     */
    public static BackupFile findLatestBackup(Context context)
    {
        //
        // Get a list of backups, find the latest one...
        //
        BackupFile backupFileLatest = null;
        ArrayList<BackupFile> alBackups = BackupHelper.getBackupFiles(context);
        if(alBackups != null && alBackups.size() > 0)
        {
            long lLatestDay = 0;
            for(BackupFile backupFile : alBackups)
            {
                //
                // Find the latest, with priority to the date of the filename and not on the modified time...
                //
                if (backupFileLatest == null || backupFile.lLastModified >= lLatestDay)
                {
                    lLatestDay = backupFile.lLastModified;
                    backupFileLatest = backupFile;
                }
            }
        }

        Log.d(TAG, "findLatestBackup() returning " + (backupFileLatest != null ? backupFileLatest.toString() : "null"));

        return(backupFileLatest);
    }

    /**
     * @param context Context
     * @return True if a daily backup already exists
     */
    public static boolean isTodaysDailyBackup(Context context)
    {
        //
        // We do not 100% trust that the backup files we created the day before were created yesterday,
        // so lets also check our last backup time (which is put into a prefs value on system time now).
        // If a backup was made within the last hour we will assume that it worked.
        //
        long lLastBackupTime = App.getPrefLong("lastBackupTime");
        long lTimeSinceLastBackup = System.currentTimeMillis() - lLastBackupTime;
        if(lLastBackupTime != 0 && lTimeSinceLastBackup < 3600000L)
            return(true);

        //
        // Check if a backup with today's file name exists...
        //
        try
        {
            // Compares the bare file name for today. Persistent entries report names ending in
            // (P), so only a local backup can match here.
            String sBackupFileName = BackupHelper.getBackupFileName(context, false);
            if(sBackupFileName != null && sBackupFileName.length() > 0)
            {
                ArrayList<BackupFile> alBackups = BackupHelper.getBackupFiles(context);
                if(alBackups != null && alBackups.size() > 0)
                {
                    for(BackupFile backupFileTemp : alBackups)
                    {
                        if(backupFileTemp.getName().equalsIgnoreCase(sBackupFileName))
                            return(true);
                    }
                }
            }
        }
        catch(Exception ex)
        {
            Log.e(TAG, "isTodaysDailyBackup()", ex);
        }

        return(false);
    }

	/**
	 * @return Full path of today's backup file
	 */
	public static String getBackupFileName(Context context)
	{
		return(BackupHelper.getBackupFileName(context, true));
	}
	
	/**
	 * Builds the base backup name, the current day formatted with the yyyy-MM-dd pattern, an
	 * optional _enc and .zip. The name changes only once per day, which isTodaysDailyBackup relies
	 * on for its name match.
	 */
	public static String getBackupFileName(Context context, boolean bIncludeFolder)
	{
		String sFileName = "";
		ClxSimpleDateFormat sdfDateFinder = new ClxSimpleDateFormat("yyyy-MM-dd");
		String sTimeName = "";
		boolean bEncryptedFile;
		
		// The _enc part follows ClSqlDatabase.useEncryption; restoreBackupFromFile reads the same
		// marker back to choose the target database name.
		bEncryptedFile = ClSqlDatabase.useEncryption(context);
		
		sTimeName = sdfDateFinder.format(System.currentTimeMillis());
		
		if(bIncludeFolder)
			sFileName += App.getStorageLocationBackups(context) + App.getBaseBackupNameNoExtension(context) + (sTimeName) + (bEncryptedFile ? "_enc" : "") + ".zip";
		else
			sFileName += App.getBaseBackupNameNoExtension(context) + (sTimeName) + (bEncryptedFile ? "_enc" : "") + ".zip";
	
		return(sFileName);
	}

    /**
     * We will either open the backup file and get the size of the backup, or we will get the size of the file.
     * If we used to backup the database to a zip file, then we could get the size of the db file from the
     * zip files zip entry, otherwise, the entire size of the backup would have included the backup log
     * files, attachments, and contact pictures.
     * @param sBackupFolderFile
     * @return Size of backup in bytes
     */
    public static long getBackupFileSizeOfDB(Context context, String sBackupFolderFile)
    {
        long lFileSize = 0;
        ZipInputStream zis = null;
        ZipEntry entry = null;

        // A null or empty path returns 0 without touching the filesystem.
        if(Utility.isNullOrEmpty(sBackupFolderFile))
            return(0);

        File fBackupFile = new File(sBackupFolderFile);
        String sDBFileNameNoInstance = App.getBaseDatabaseNameNoExtension(context) + ".db";
        String sDBFileNameNoInstanceEnc = App.getBaseDatabaseNameNoExtension(context) + "_enc.db";

        if(fBackupFile.exists())
        {
            // A plain .db backup is the database itself, so its length is the answer.
            if(sBackupFolderFile.toLowerCase().endsWith(".db"))
                lFileSize = fBackupFile.length();
            else if (sBackupFolderFile.toLowerCase().endsWith(".zip.txt") || sBackupFolderFile.toLowerCase().endsWith(".zip.txt"))
            {
                try
                {
                    FileInputStream fis = new FileInputStream(fBackupFile);
                    zis = new ZipInputStream(fis);
                    entry = zis.getNextEntry();
                    while(entry != null)
                    {
                        String sFileName = entry.getName();
                        if(!Utility.isNullOrEmpty(sFileName))
                        {
                            if(sFileName.equalsIgnoreCase(sDBFileNameNoInstance)
                                    || sFileName.equalsIgnoreCase(sDBFileNameNoInstanceEnc))
                            {
                                // The first main database entry, plain or _enc, decides the size.
                                // getSize may be -1, which the check below replaces with the file
                                // length.
                                lFileSize = entry.getSize();
                                break;
                            }
                        }

                        entry = zis.getNextEntry();
                    }

                    zis.close();

                    if(lFileSize <= 0)
                        lFileSize = fBackupFile.length();
                }
                catch (Exception ex)
                {
                    Log.e(TAG, "getBackupFileSizeOfDB(" + sBackupFolderFile + ") failed", ex);
                }
            }
        }

        // Also covers a missing file, for which File.length returns 0, so the result is then 0.
        if(lFileSize == 0)
            lFileSize = fBackupFile.length();

        return(lFileSize);
    }

	/**
	 * @return True if the passed in file is a backup file
	 */
	private static boolean isBackupFile(String sFile)
	{
		if(sFile == null || sFile.length() == 0)
			return false;
		
		sFile = sFile.toLowerCase().trim();
		
		// contains, not endsWith, so names such as x.db-journal and x.zip.txt also count as
		// backups.
		if(sFile.contains(".db") || sFile.contains(".zip"))
			return true;
		
		return false;
	}

    /**
     * Wraps one backup as either a local path (sFile) or a document in the persistent folder
     * (PersistentFile). Each constructor sets one and clears the other, and every method checks
     * sFile first. lLastModified is fixed at construction and gives the newest-first order used by
     * Collections.sort.
     */
    public static class BackupFile implements Comparable<BackupFile>
    {
        public String sFile;
        public DocumentFile PersistentFile;
        public long lLastModified = 0;

        public BackupFile(String sFile)
        {
            this.sFile = sFile;
            PersistentFile = null;
            // The name's date is preferred. Only a name with no date or time, which gives 0, falls
            // back to the file's modification time.
            this.lLastModified = BackupHelper.getBackupDate(this.sFile);
            if(this.lLastModified <= 0)
                this.lLastModified = new File(this.sFile).lastModified();
        }

        public BackupFile(DocumentFile file)
        {
            sFile = null;
            PersistentFile = file;
            // Same rule for a document, using its display name and then the document's
            // lastModified.
            this.lLastModified = BackupHelper.getBackupDate(PersistentFile.getName());
            if(this.lLastModified <= 0)
                this.lLastModified = PersistentFile.lastModified();
        }

        @Override
        public int compareTo(BackupFile b)
        {
            // Reversed order: an item at 200 against one at 100 returns -1, so sorting puts newer
            // backups first.
            if(this.lLastModified < b.lLastModified)
                return 1;
            else if(this.lLastModified > b.lLastModified)
                return -1;
            else
                return 0;
        }

        public String toString()
        {
            if(sFile != null && sFile.length() > 0)
                return(sFile + " [" + ClxSimpleDateFormat.formatCL(App.getContext(), lLastModified) + "]");
            else if (PersistentFile != null)
                return(PersistentFile.getName() + " [" + ClxSimpleDateFormat.formatCL(App.getContext(), lLastModified) + "]");

            return("");
        }

        /**
         * Get the time the backup was made
         *
         * @return Timestamp of the backup in milliseconds or 0 if it could not find a backup time
         */
        public long getBackupDate()
        {
            // For a document this uses lastModified, not the name's date that lLastModified
            // prefers, so the two values can differ for persistent backups.
            long lDate = 0;

            if(sFile != null && sFile.length() > 0)
                lDate = BackupHelper.getBackupDate(sFile);
            else if(PersistentFile != null)
                lDate = PersistentFile.lastModified();

            if(lDate <= 0)
                lDate = this.lLastModified;

            return(lDate);
        }

        public long getBackupSize()
        {
            // A local backup reports the database size inside it through getBackupFileSizeOfDB; a
            // document reports its whole length.
            if(sFile != null && sFile.length() > 0)
                return(BackupHelper.getBackupFileSizeOfDB(App.getContext(), sFile));
            else if(PersistentFile != null)
                return(PersistentFile.length());

            return(0);
        }

        public String getName()
        {
            if(sFile != null && sFile.length() > 0)
                return new File(sFile).getName();
            else if(PersistentFile != null)
                return PersistentFile.getName() + " (P)";

            return(null);
        }

        public void delete()
        {
            // The delete result is not checked, so a file that cannot be removed stays in later
            // listings.
            if(sFile != null && sFile.length() > 0)
                new File(sFile).delete();
            else if(PersistentFile != null)
                PersistentFile.delete();
        }
    }
	
	/**
	 * @return List of backup files that have been found.
	 */
	public static ArrayList<BackupFile> getBackupFiles(Context context)
	{
		ArrayList<BackupFile> alBackups = new ArrayList<BackupFile>();
		String sCurrentFolder = null;
		String sOldFolder = null;
		String sStillOlderFolder = null;
		
		String sFilename = null;
		String[] asFiles = null;
		File fFile = null;

		// Three local folder locations are scanned. Their order does not matter, because the final
		// sort orders by lLastModified alone.
		sCurrentFolder = App.getStorageLocationBackups(App.getStorageLocationLocalStorage(context) + App.getAppFolderName(context));
		sOldFolder = App.getStorageLocationBackups(App.getStorageLocationSDCard(context) + App.getAppFolderName(context));
		sStillOlderFolder = App.getStorageLocationBackups(App.getStorageLocationSDCardAlt(context));
		
		//
		// Get backups from most recent, older, and really old folder...
		//
		for(int iFolder = 0; iFolder < 3; iFolder++)
		{
            String sFolder = null;

			if(iFolder == 0)
				sFolder = sCurrentFolder;
			else if(iFolder == 1)
				sFolder = sOldFolder;
			else
				sFolder = sStillOlderFolder;
			
			try
			{
				// list returns null for a missing folder. An exception in one folder is logged and
				// the other folders are still scanned.
				asFiles = new File(sFolder).list();
				if(asFiles != null && asFiles.length > 0)
				{
					for(int iFile = 0, iFileCount = asFiles.length; iFile < iFileCount; iFile++)
					{
						sFilename = asFiles[iFile];
						
						if(!isBackupFile(sFilename))
							continue;
						
						// The join assumes each folder string ends with a separator, as
						// backupDatabase also expects of its folder.
						fFile = new File(sFolder + sFilename);
						// Skips folders whose names happen to contain .db or .zip.
						if(!fFile.isFile())
							continue;
						
						alBackups.add(new BackupFile(fFile.getPath()));
					}
				}
			}
			catch(Exception ex)
			{
				Log.e(TAG, "getBackupFiles() failed to get backups in folder: " + sFolder, ex);
			}
		}

        //
        // Get backups from the persistent folder...
        //
        DocumentFile pf = BackupHelper.getBackupPersistentFolder(context);
        if (pf != null)
        {
            try
            {
                DocumentFile[] afPersistenFiles = pf.listFiles();
                if (afPersistenFiles != null && afPersistenFiles.length > 0)
                {
                    DocumentFile file;
                    for (int iFile = 0, iFileCount = afPersistenFiles.length; iFile < iFileCount; iFile++)
                    {
                        file = afPersistenFiles[iFile];

                        //
                        // Verify that the file is valid and is a backup file...
                        //
                        if(!file.exists()
                                || !file.isFile()
                                || !isBackupFile(file.getName()))
                        {
                            continue;
                        }

                        alBackups.add(new BackupFile(file));
                    }
                }
            }
            catch (Exception ex)
            {
                Log.e(TAG, "getBackupFiles() failed to get backups in persistent folder", ex);
            }
        }

		//
		// Make sure all of the backups are sorted by date and date only
		//
		Collections.sort(alBackups);
		
		// Checked first so the per-backup strings are built only when logging is on.
		if(Log.isEnabled())
		{
			for(BackupFile backupFile : alBackups)
				Log.d(TAG, "Backup: " + backupFile.getName() + " [" + backupFile.lLastModified + "] [" + backupFile.getBackupDate() + "]");
		}
		
		return alBackups;
	}

    /**
     * Reads the tree Uri saved in the backupUri preference. Returns null when it is unset,
     * unusable or throws. When the chosen folder is not the fixed-name subfolder itself, it
     * returns that subfolder, creating it when absent. createDirectory may return null, which is
     * then returned.
     */
    public static DocumentFile getBackupPersistentFolder(Context context)
    {
        String sDocumentUri = App.getPrefStr(context, "backupUri");
        if (sDocumentUri == null || sDocumentUri.length() == 0)
            return null;

        //
        // Try and get the persistent folder...
        //
        try
        {
            DocumentFile pf = DocumentFile.fromTreeUri(context, Uri.parse(sDocumentUri));
            if(pf.exists() && pf.isDirectory())
            {
                // getName can be null for some documents; the resulting exception is caught below
                // and returns null.
                if (!pf.getName().equalsIgnoreCase("DejaOffice"))
                {
                    DocumentFile pfSubFolder = pf.findFile("DejaOffice");
                    if (pfSubFolder != null && pfSubFolder.exists() && pfSubFolder.isDirectory())
                        return(pfSubFolder);

                    pf = pf.createDirectory("DejaOffice");
                }

                return(pf);
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "getBackupPersistentFolder()", ex);
        }

        return(null);
    }

    /**
     * Write out the name, size, and modified time of each file in the persistent backup folder
     */
    public static void logPersistentBackupFolder(Context context)
    {
        DocumentFile pfBackupFolder = null;
        DocumentFile[] afPersistentFiles = null;
        DocumentFile fileTemp = null;

        pfBackupFolder = BackupHelper.getBackupPersistentFolder(context);
        // Leaves early when no usable persistent folder is configured, so the START and END lines
        // are logged only when a listing is attempted.
        if (pfBackupFolder == null || !pfBackupFolder.exists() || !pfBackupFolder.isDirectory())
        {
            Log.d(TAG, "logPersistentBackupFolder() failed, invalid folder");
            return;
        }

        try
        {
            Log.d(TAG, "logPersistentBackupFolder() START");

            if(pfBackupFolder != null && pfBackupFolder.exists() && pfBackupFolder.isDirectory())
            {
                afPersistentFiles = pfBackupFolder.listFiles();
                if (afPersistentFiles != null)
                {
                    Log.d(TAG, "File count: " + afPersistentFiles.length);

                    for (int iFile = 0; iFile < afPersistentFiles.length; iFile++)
                    {
                        fileTemp = afPersistentFiles[iFile];

                        if(fileTemp == null || !fileTemp.exists())
                            continue;

                        // Logs one line per existing file or folder, with size, modification time
                        // and readability for files; null and missing entries are skipped.
                        if (fileTemp.isFile())
                            Log.d(TAG, "File: " + fileTemp.getName() + ", Size: " + fileTemp.length() + ", Modified: " + fileTemp.lastModified() + ", CanRead: " + fileTemp.canRead());
                        else if (fileTemp.isDirectory())
                            Log.d(TAG, "Directory: " + fileTemp.getName());
                    }
                }
                else
                    Log.d(TAG, "File count: None");
            }

        }
        catch(Exception ex)
        {
            Log.e(TAG, "logPersistentBackupFolder()", ex);
        }

        Log.d(TAG, "logPersistentBackupFolder() END");
    }
	
	private static boolean isDejaOfficeBackup(String sFile)
	{
		if(sFile == null || sFile.length() == 0)
			return false;
		
		sFile = sFile.toLowerCase();
		
		// The name must end in .db or .zip and start with one of two fixed prefixes, all compared
		// after lower-casing.
		if((sFile.endsWith(".db") || sFile.endsWith(".zip")) && (sFile.startsWith("dejaoffice") || sFile.startsWith("zaldanix")))
			return true;
		
		return false;
	}
	
	/**
	 * Searches the external storage folder for an existing backup folder.
	 *
	 * @return First folder found containing DejaOffice backups, or null
	 */
	public static String findExistingBackupFolder(Context context)
	{
		// Searches from the external storage root at depth 0. The result is null when nothing
		// matches.
		String sFolder = BackupHelper.findExistingBackupFolder(context, Environment.getExternalStorageDirectory(), 0);

        Log.d(TAG, "findExistingBackupFolder() returning " + sFolder);
		
		return sFolder;
	}
	
	/**
	 * Depth-first search for a folder holding backups: the first folder with a file accepted by
	 * isDejaOfficeBackup wins, then a fixed-name folder whose subtree gave nothing. Folders are
	 * entered only while iDepth < 2, so the root and two levels below it are checked for files.
	 * Subfolders found at depth 2 are neither entered nor matched by name.
	 */
	public static String findExistingBackupFolder(Context context, File fDir, int iDepth)
	{
		String sFolder = null;
		String[] asFilesAndFolders = null;
		
		if(fDir == null)
			return null;
		
		try
		{
			asFilesAndFolders = fDir.list();
			if(asFilesAndFolders != null && asFilesAndFolders.length > 0)
			{
				for(int iFile = 0, iFileCount = asFilesAndFolders.length; iFile < iFileCount; iFile++)
				{
					// Once a deeper call has returned a folder, the remaining entries at this
					// level are not examined.
					if(sFolder != null && sFolder.length() > 0) // Already found it
						break;
					
					if(asFilesAndFolders[iFile] == null || asFilesAndFolders[iFile].length() == 0)
						continue;
					else if(asFilesAndFolders[iFile].equalsIgnoreCase(".")
							|| asFilesAndFolders[iFile].equalsIgnoreCase(".."))
						continue;
					else if(asFilesAndFolders[iFile].equalsIgnoreCase("Android")
							|| asFilesAndFolders[iFile].equalsIgnoreCase("Notifications")
							|| asFilesAndFolders[iFile].equalsIgnoreCase("Music")
							|| asFilesAndFolders[iFile].equalsIgnoreCase("Podcasts")
							|| asFilesAndFolders[iFile].equalsIgnoreCase("Ringtones")
							|| asFilesAndFolders[iFile].equalsIgnoreCase("Alarms")
							|| asFilesAndFolders[iFile].equalsIgnoreCase("Pictures")
							|| asFilesAndFolders[iFile].equalsIgnoreCase("Movies")
							|| asFilesAndFolders[iFile].equalsIgnoreCase("DCIM")
							|| asFilesAndFolders[iFile].equalsIgnoreCase("Audiobooks")
							|| asFilesAndFolders[iFile].equalsIgnoreCase("Recordings"))
						continue;
					
					File f = new File(fDir.getAbsolutePath() + "/" + asFilesAndFolders[iFile]);
					if(f.isDirectory() && iDepth < 2)
					{
						sFolder = BackupHelper.findExistingBackupFolder(context, f, (iDepth + 1));
						if(sFolder == null)
						{
							// A fixed-name folder is used only when recursion into it found
							// nothing. If it holds backups, the recursion has already returned its
							// path.
							if(asFilesAndFolders[iFile].equalsIgnoreCase("DejaOffice"))
							{
								sFolder = fDir.getAbsolutePath() + "/DejaOffice";
								break;
							}
						}
					}
					else if(f.isFile() && isDejaOfficeBackup(asFilesAndFolders[iFile]))
					{
						// Returns the containing folder without a trailing slash, and the loop
						// stops at the first matching file.
						sFolder = fDir.getAbsolutePath();
						break;
					}
				}
			}
		}
		catch(Exception ex)
		{
			Log.e(TAG, "findExistingBackupFolder()", ex);
		}
		
		return sFolder;
	}

    /**
     * Makes at most one copy per day of the database file with a name containing htmlbackup, the
     * date and _enc when App.DB is encrypted. The .db ending makes backupDatabase copy the file
     * instead of zipping it. The explicit name also skips pruning. If App.DB is null, the
     * exception is logged and nothing is written.
     */
    public static void createHTMLBackup(Context context)
    {
        try
        {
            Log.d(TAG, "createHtmlBackup()");

            String sBackupName = null;
            ClxSimpleDateFormat sdfDateFinder = new ClxSimpleDateFormat("yyyy-MM-dd");
            sBackupName = App.getBaseBackupNameNoExtension(context, false) + " htmlbackup";

            sBackupName += sdfDateFinder.format(System.currentTimeMillis());
            sBackupName += App.DB.isEncrypted() ? "_enc" : "";
            sBackupName += ".db";

            //
            // Make sure we do not already have a backup for today...
            //
            String sBackupFile = App.getStorageLocationBackups(context) + sBackupName;
            File fBackupFile = new File(sBackupFile);
            if (!fBackupFile.exists())
                BackupHelper.backupDatabase(context, sBackupName);
        }
        catch(Exception ex)
        {
            Log.e(TAG, "createHTMLBackup()", ex);
        }
    }
}
