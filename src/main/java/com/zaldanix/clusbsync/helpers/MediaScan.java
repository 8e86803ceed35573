package com.zaldanix.clusbsync.helpers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Keeps the media store up to date with files that were added, changed or removed, using MediaScannerConnection to scan new or updated files.
 */
public class MediaScan
{
	public static final String TAG = "MediaScan";
	
	protected Context m_context = null;                   /// our context for accessing media store
	protected MediaScannerConnection m_scan = null;

	/**
	 * Constructor
	 * 
	 * @param context the context to use to access the media store so we can look for existing IDs
	 */
	public MediaScan(Context context)
	{
		m_context = context;
	}
	
	/**
	 * Scan the file specified and add, update or remove its media store entry.
	 *
	 * @param context       The context
	 * @param filePath      The file to add to the DB
	 */
	public static void scanFile(Context context, String filePath)
	{
		scanFile(new MediaScan(context), filePath, false);
	}
	
	/**
	 * Scan the file specified and add, update or remove its media store entry.
	 *
	 * @param context       The context
	 * @param filePath      The file to add to the DB
	 * @param bReAdd        True to remove the file from the media store (if it exists) before adding it again
	 */
	public static void scanFile(Context context, String filePath, boolean bReAdd)
	{
		scanFile(new MediaScan(context), filePath, bReAdd);
	}
	
	/**
	 * Scan the files specified and add them to the media store.
	 *
	 * @param context       The context
	 * @param alFilePaths   The files to add to the DB
	 */
	public static void scanFile(Context context, ArrayList<String> alFilePaths)
	{
		MediaScan mediaScan = new MediaScan(context);
		mediaScan.scanNewFiles(alFilePaths);
	}
	
	/**
	 * Scan the file specified and add, update or remove its media store entry.
	 *
	 * @param mediaScan     The media scan object to act on.
	 * @param filePath      The file to add to the DB
	 * @param bReAdd        True to remove the file from the media store (if it exists) before adding it again
	 */
	private static void scanFile(MediaScan mediaScan, String filePath, boolean bReAdd)
	{
		File file = new File(filePath);
		
		// Get the actual path (without any symbolic links)
		try
		{
			// If the canonical path can't be read, filePath keeps the path as given. The existence
			// check below always uses the path as given.
			filePath = file.getCanonicalPath();
		}
		catch(IOException ioEx)
		{
		}		
		
		try
		{
			// A path that no longer exists on disk only has its media store entry removed. Nothing
			// is scanned for it.
			if(!file.exists())
			{
				Log.d(TAG, "scanFile() Removing: " + filePath);
				
				// The file is gone, remove it from the DB
				mediaScan.deleteExistingFile(filePath);
			}
			else
			{
				if(bReAdd)
				{
					Log.d(TAG, "scanFile() Removing file and re-adding: " + filePath);
					
					// Once the old entry is deleted, the lookup below normally finds nothing, so
					// the file goes through a fresh scan instead of an update.
					mediaScan.deleteExistingFile(filePath);
				}
				
				// Check to see if the file was scanned on a previous scan.
				long nFileID = mediaScan.getExistingId(filePath);
				// getExistingId returns -1 when there is no entry or the platform is older than
				// API 11. Those cases fall through to a new scan.
				if(nFileID >= 0)
				{
					// The file has already been scanned, update it instead of ignoring it
					Log.d(TAG, "scanFile() Updating: " + filePath);
					mediaScan.updateExistingFile(filePath, nFileID);
				}
				else
				{
					// Add the file
					Log.d(TAG, "scanFile() Adding: " + filePath);
					mediaScan.scanNewFile(filePath);
				}
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "scanFile()", e);
		}
		
        // If this started with /storage/emulated/legacy, then run the scan again with /storage/emulated/0
        if(filePath.startsWith("/storage/emulated/legacy"))
            scanFile(mediaScan, filePath.replace("/storage/emulated/legacy", "/storage/emulated/0"), bReAdd);
	}
	
	/**
	 * Scans a folder and all of the files inside of the folder.
	 * 
	 * @param context       The context
	 * @param folderPath    The file path of the folder containing the file
	 * @param recursive     True to scan the folder recursively
	 */
	public static void scanFolder(Context context, String folderPath, boolean recursive)
	{
		MediaScan mediaScan = new MediaScan(context);
		scanFolder(mediaScan, folderPath, null, recursive);

		// Before Android Q, also ask the media scanner to scan that folder
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
		{
			// This is the same folder scan requested through the scanner broadcast, sent in
			// addition to the per-file work above.
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(folderPath)));
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Scans a folder and all of the files inside of the folder.
	 *
	 * @param context       The context
	 * @param folderPath    The file path of the folder containing the file
	 * @param recursive     True to scan the folder recursively
	 * @param minimumModifiedTime   The minimum modified time of any file we want to scan, 0 to scan all files
	 */
	public static void scanFolder(Context context, String folderPath, boolean recursive, long minimumModifiedTime)
	{
		MediaScan mediaScan = new MediaScan(context);
		scanFolder(mediaScan, folderPath, null, recursive, minimumModifiedTime);

		// Before Android Q, also ask the media scanner to scan that folder
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
		{
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(folderPath)));
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Scans a folder and all of the files inside of the folder.
	 * 
	 * @param mediaScan     The media scan object to act on.
	 * @param folderPath    The file path of the folder containing the file
	 * @param alFilePaths   Pass null on the initial scan, any additional calls will pass the file path array. Allows the function to be re-entrant.
	 * @param recursive     True to scan the folder recursively
	 */
	private static void scanFolder(MediaScan mediaScan, String folderPath, ArrayList<String> alFilePaths, boolean recursive)
	{
		scanFolder(mediaScan, folderPath, alFilePaths, recursive, 0);
	}

	/**
	 * Scans a folder and all of the files inside of the folder.
	 *
	 * @param mediaScan     The media scan object to act on.
	 * @param folderPath    The file path of the folder containing the file
	 * @param alFilePaths   Pass null on the initial scan, any additional calls will pass the file path array. Allows the function to be re-entrant.
	 * @param recursive     True to scan the folder recursively
	 * @param minimumModifiedTime   The minimum modified time of any file we want to scan, 0 to scan all files
	 */
	private static void scanFolder(MediaScan mediaScan, String folderPath, ArrayList<String> alFilePaths, boolean recursive, long minimumModifiedTime)
	{
		// A null list marks the top-level call. Only that call sends the collected paths to the
		// scanner, as a single batch at the end.
		boolean bCompleteScan = false;
		File file = new File(folderPath);
		
		if(alFilePaths == null)
		{
			alFilePaths = new ArrayList<String>();
			bCompleteScan = true;
		}
		
		if(file.exists() && file.isDirectory())
		{
			if(minimumModifiedTime > 0)
				Log.d(TAG, "scanFolder(" + folderPath + ") MinModifiedTime: " + ClxSimpleDateFormat.formatCL(App.getContext(), minimumModifiedTime));
			else
				Log.d(TAG, "scanFolder(" + folderPath + ")");
			
			// Add this folder entry to the DB
			alFilePaths.add(folderPath);
			
			// List all files and folders
			File[] listFiles = file.listFiles();
			// listFiles() returns null on an I/O error, and then the folder is left unscanned.
			if(listFiles != null)
			{
				int nFilesScanned = 0;
				
				for(File listFile : listFiles)
				{
					try
					{
                        // The time filter also applies to subfolders. A folder whose own modified
                        // time is older is not descended into. A folder that passes is scanned
                        // through the four-argument overload with no minimum time, so every file
                        // beneath it is processed.
                        boolean bProcessFile = false;  // True to process the file if it was modified recently
                        if(minimumModifiedTime > 0)
                        {
                            // See if this file was modified on or after the specified time
                            if(listFile.lastModified() >= minimumModifiedTime)
                                bProcessFile = true;
                        }
                        else
                            // No minimum time, process everything
                            bProcessFile = true;

                        if(bProcessFile)
                        {
                            // It is a file, add it to the DB
                            if(listFile.isFile())
                            {
                                // If the entry was added to the DB before, update it
                                long nFileID = mediaScan.getExistingId(listFile.getPath());
                                // Files that already have an entry are updated in place right
                                // away. Only files without an entry are queued for the batch scan.
                                if(nFileID > 0)
                                {
                                    // Update the existing file
                                    mediaScan.updateExistingFile(listFile.getPath(), nFileID);

                                    // If this started with /storage/emulated/legacy then we need to update the file in /storage/emulated/0 also
                                    if(listFile.getCanonicalPath().startsWith("/storage/emulated/legacy"))
                                    {
                                        // The alternate path is updated only if it already has its
                                        // own entry. It is never queued for a new scan here.
                                        String strAltFile = listFile.getCanonicalPath().replace("/storage/emulated/legacy",
                                                                                                "/storage/emulated/0");
                                        long nFileIDAlt = mediaScan.getExistingId(strAltFile);
                                        if(nFileIDAlt > 0)
                                            mediaScan.updateExistingFile(strAltFile, nFileIDAlt);
                                    }
                                }
                                else
                                {
                                    // It wasn't in the media store, put it there
                                    alFilePaths.add(listFile.getCanonicalPath());

                                    // If this started with /storage/emulated/legacy then we need to add the file in /storage/emulated/0 also
                                    if(listFile.getCanonicalPath().startsWith("/storage/emulated/legacy"))
                                    {
                                        String strAltFile = listFile.getCanonicalPath().replace("/storage/emulated/legacy",
                                                                                                "/storage/emulated/0");
                                        // Both the legacy path and the /storage/emulated/0 path
                                        // are queued, so each one gets its own entry.
                                        alFilePaths.add(strAltFile);
                                    }
                                }
                                // This counts only files that passed the time filter, updated or
                                // queued. Folders are not counted.
                                nFilesScanned++;
                            }

                            // If it is a folder, scan it also if we are supposed to
                            if(listFile.isDirectory() && recursive)
                                scanFolder(mediaScan, listFile.getCanonicalPath(), alFilePaths, recursive);
                        }
					}
					catch(IOException ioEx)
					{
						// Skip files whose canonical path can't be read
					}
				}
				
				Log.d(TAG, "scanFolder(" + folderPath + ") scanned " + nFilesScanned + " files");
			}
		}
		
		// If this is the top level call, complete the scan
		if(bCompleteScan)
		{
			// This size includes the folder paths added along the way, not just files.
			Log.d(TAG, "scanFolder() scanning " + alFilePaths.size() + " files");
			mediaScan.scanNewFiles(alFilePaths);
		}
	}
	
	/**
	 * Creates a log entry for each media file that was in the media store
	 * 
	 * @param contextCur    Current context
	 * @param strReason     Description of what is calling this and why
	 */
	public static void logMediaFiles(Context contextCur, String strReason)
	{
		Log.d(TAG, "logMediaFiles(" + strReason + ")");
		
		// Before Android Q nothing is logged beyond the line above.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			logMediaFiles29(contextCur, strReason);
	}
	
	public static void logMediaFiles29(Context contextCur, String strReason)
	{
		if(App.GetSdkVersion() < android.os.Build.VERSION_CODES.HONEYCOMB)
			return;
		
		// Each cursor is set back to null after it is closed, so the finally block closes only a
		// cursor left open by an exception.
		Cursor cursor = null;

		try
		{
			// Each of the three volumes is queried separately. A null cursor for one volume is
			// skipped without stopping the others.
			cursor = contextCur.getContentResolver().query(MediaStore.Files.getContentUri("external"),
		                                                   null, null, null, null);
			if(cursor != null)
			{
				Log.logCursor("logMediaFiles26(VOLUME_EXTERNAL)", cursor);
				cursor.close();
				cursor = null;
			}
			
			cursor = contextCur.getContentResolver().query(MediaStore.Files.getContentUri("external_primary"),
                                                           null, null, null, null);
			
			if(cursor != null)
			{
				Log.logCursor("logMediaFiles26(VOLUME_EXTERNAL_PRIMARY)", cursor);
				cursor.close();
				cursor = null;
			}
			
			cursor = contextCur.getContentResolver().query(MediaStore.Files.getContentUri("internal"),
                                                           null, null, null, null);
			if(cursor != null)
			{
				Log.logCursor("logMediaFiles26(VOLUME_INTERNAL)", cursor);
				cursor.close();
				cursor = null;
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "logMediaFiles26()", e);
		}
		finally
		{
			if(cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * Scans the specified file.
	 * 
	 * @param strFilePath   The file path to the new file
	 */
	protected void scanNewFile(String strFilePath)
	{
		ArrayList<String> alFilePaths = new ArrayList<String>();
		
		// Add the file to the array
		alFilePaths.add(strFilePath);
		
		// Scan for new files
		scanNewFiles(alFilePaths);
	}
	
	/**
	 * Scans the specified files.
	 * 
	 * @param alFilePaths   The array of file paths to scan
	 */
	protected void scanNewFiles(ArrayList<String> alFilePaths)
	{
		// An empty list returns before any scanner connection is made.
		if(alFilePaths.size() == 0)
			return;
		
		try
		{
			// Build our scan parameters and scan for new files
			MediaScannerConnection.MediaScannerConnectionClient client = new MediaScannerConnection.MediaScannerConnectionClient()
			{
				@Override
				public void onMediaScannerConnected()
				{
					Log.d(TAG, "onMediaScannerConnected()");
				}

				@Override
				public void onScanCompleted(String strPath, Uri uri)
				{
					Log.d(TAG, "onScanCompleted(" + strPath + ", " + uri + ")");
				}			
			};
			
			// Convert to array
			String[] fileArray = alFilePaths.toArray(new String[0]);
			// Every entry is left null, so the scanner infers each file's type from its extension.
			String[] mimeArray = new String[alFilePaths.size()];

			// The scan runs asynchronously and this returns before it finishes. The callbacks only
			// log.
			MediaScannerConnection.scanFile(getContext(), fileArray, mimeArray, client);
		}
		catch(Exception e)
		{
			Log.e(TAG, "scanNewFiles()", e);
		}
	}
	
	/**
	 * Removes any existing entry for the file from the media store.
	 * 
	 * @param strFilePath   The file to search for and remove from the DB if found
	 * @return              True if a file was deleted
	 */
	protected boolean deleteExistingFile(String strFilePath)
	{
		boolean bDeleted = false;

		// MediaStore.Files first appeared in API 11, so there is nothing to delete on older
		// platforms.
		if(App.GetSdkVersion() < 11)
			return false;
		
		Uri uriTarget = MediaStore.Files.getContentUri("external");
		ContentResolver resolver = m_context.getContentResolver();
		
		// Remove the entry
		long nID = getExistingId(strFilePath);
		if(nID >= 0)
		{
			// The row is targeted both by the id in the URI and by an _ID selection.
			resolver.delete(Uri.withAppendedPath(uriTarget, Long.toString(nID)), MediaStore.Files.FileColumns._ID + "=?", new String[] {Long.toString(nID)});
			bDeleted = true;
		}

        // If this started with /storage/emulated/legacy, then delete the file from /storage/emulated/0 also
        if(strFilePath.startsWith("/storage/emulated/legacy"))
        {
            // The replaced path no longer starts with the legacy prefix, so this recursion stops
            // after one level.
            String strAltFile = strFilePath.replace("/storage/emulated/legacy", "/storage/emulated/0");
            deleteExistingFile(strAltFile);
        }

		return bDeleted;
	}
	
	/**
	 * Deletes the entry by database key
	 *
	 * @param nDbKey        The database key to what is being deleted
	 * @return              True if a file was deleted
	 */
	protected boolean deleteExistingFile(long nDbKey)
	{
		if(App.GetSdkVersion() < 11)
			return false;

		Uri uriTarget = MediaStore.Files.getContentUri("external");
		ContentResolver resolver = m_context.getContentResolver();

		// Remove the entry
		if(nDbKey >= 0)
		{
			// Any id of 0 or more is deleted. A negative key deletes nothing and returns false.
			resolver.delete(Uri.withAppendedPath(uriTarget, Long.toString(nDbKey)), MediaStore.Files.FileColumns._ID + "=?", new String[] {Long.toString(nDbKey)});
            return true;
		}
		else
		{
			return false;
		}
	}

	/*
	 * Gets the file ID in the media store DB from the file path.
	 * 
	 * @param strFilePath   The file path to find in the DB
	 * @return              The ID of the specified file in the DB, -1 if it does not exist or we don't support updating (before Honeycomb)
	 */
	protected long getExistingId(String strFilePath)
	{
		return getExistingId(m_context, strFilePath);
	}

    /*
	* Gets the file ID in the media store DB from the file path.
	*
	* @param strFilePath   The file path to find in the DB
	* @return              The ID of the specified file in the DB, -1 if it does not exist or we don't support updating (before Honeycomb)
	*/
    protected static long getExistingId(Context context, String strFilePath)
    {
        long nId = -1;

        if(App.GetSdkVersion() < 11)
            return -1;

        Uri uriTarget = MediaStore.Files.getContentUri("external");
        ContentResolver resolver = context.getContentResolver();

        try
        {
            // The lookup matches the DATA column exactly, so the path must be spelled the way the
            // media store stored it. Only the first matching row's id is used.
            final Cursor cursor = resolver.query(uriTarget, new String[] {MediaStore.Files.FileColumns._ID}, MediaStore.Files.FileColumns.DATA + "=?", new String[] {strFilePath}, null);
            if(cursor != null)
            {
                if(cursor.moveToFirst())
                    nId = cursor.getLong(0);
                cursor.close();
            }

            // If we didn't find the entry, but it is a path to /sdcard, then check the path /storage/emulated/0
            if((nId < 0) && strFilePath.startsWith("/sdcard/"))
            {
                // For example, "/sdcard/DCIM/a.jpg" becomes "/storage/emulated/0/DCIM/a.jpg". The
                // new path does not start with "/sdcard/", so this recurses only once.
                strFilePath = "/storage/emulated/0/" + strFilePath.substring("/sdcard/".length());
                nId = getExistingId(context, strFilePath);
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "getExistingId()", e);
        }

        return nId;
    }
	
	/**
	 * Updates the modified time and size of an existing file, or removes and re-adds it if that is not possible
	 * 
	 * @param strFilePath   The path to the current file that needs to be updated
	 * @param nId           The id of the file, or -1 to just re-add the file
	 */
	protected void updateExistingFile(String strFilePath, long nId)
	{
		// Only ids above 0 are updated in place. An id of 0 still goes through the
		// delete-and-rescan path below, because that path checks for 0 or more.
		if(nId > 0)
		{
			try
			{
				ContentResolver resolver = m_context.getContentResolver();
				Uri uriTarget = MediaStore.Files.getContentUri("external");
				ContentValues values = new ContentValues();
				File file = new File(strFilePath);

				if(file.exists())
				{
					values.put(MediaStore.Files.FileColumns.DATE_MODIFIED, file.lastModified() / 1000);
					values.put(MediaStore.Files.FileColumns.SIZE, file.length());
					// The update is selected by path, not by nId, so a path spelled differently
					// from the stored DATA value matches no rows.
					int nUpdated = resolver.update(uriTarget, values, MediaStore.Files.FileColumns.DATA + "=?", new String[] {strFilePath});
					if(nUpdated <= 0)
					{
					    // If we have a path that starts with /sdcard then try /storage/emulated/0
                        if(strFilePath.startsWith("/sdcard/"))
                        {
                            strFilePath = "/storage/emulated/0/" + strFilePath.substring("/sdcard/".length());
                            nUpdated = resolver.update(uriTarget, values, MediaStore.Files.FileColumns.DATA + "=?", new String[] {strFilePath});

                            if(nUpdated <= 0)
    						    Log.d(TAG, "updateExistingFile() failed to update file");
                        }
				    }
					
					// Once the file exists, this returns even if no rows were updated. The re-add
					// below runs only when the file is missing or the update threw.
					return;
				}
			}
			catch(Exception e)
			{
				Log.e(TAG, "updateExistingFile() trying to update uri", e);
			}
		}

		// The update was not possible, attempt to re-add the file
		if(nId >= 0)
		{
			// Just delete the ID since it's already there
			deleteExistingFile(nId);
            if((strFilePath != null) && strFilePath.startsWith("/storage/emulated/legacy"))
                deleteExistingFile(strFilePath.replace("/storage/emulated/legacy", "/storage/emulated/0"));
		}
		else
		{
			// It may not exist, but this removes it from the provider just in case
			deleteExistingFile(strFilePath);
		}
		
		// Wait a bit for the item to be removed
		try
		{
			// Deletion and scanning are not sequenced with each other, so this short pause gives
			// the delete a chance to land before the rescan.
			Thread.sleep(100);
		}
		catch(InterruptedException e)
		{
		}
		
		// Now re-add the file
		scanNewFile(strFilePath);
		
		// Wait for the file to be scanned
		try
		{
			Thread.sleep(100);
			
			// Polls for the new entry up to 10 more times, 100 ms apart. That is about 1.2 s in
			// total with the pauses before and after the scan.
			int nCount = 0;
			nId = getExistingId(strFilePath);
			while((nId <= 0) && (nCount < 10))
			{
				Thread.sleep(100);
				nId = getExistingId(strFilePath);
				nCount++;
			}
		}
		catch(InterruptedException e)
		{
		}
	}

	private Context getContext()
	{
		return m_context;
	}

	/**
	 * Returns the time now minus one day.
	 *
	 * @return the time one day ago in milliseconds
	 */
	public static long getTimeOneDayAgo()
	{
		// Subtracts one calendar day in the local time zone, so across a daylight-saving change
		// the span is not exactly 24 hours.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, -1);
		return calendar.getTimeInMillis();
	}
}
