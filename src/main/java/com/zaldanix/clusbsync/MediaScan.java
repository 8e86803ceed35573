/*
 * Keeps Android's external MediaStore files table in step with what is on disk. For a path it
 * looks up the row id by the DATA column, then updates date and size in place when a row exists,
 * deletes the row when the file is gone, or hands unknown files to a MediaScannerConnection.
 * Folder scans update known files directly and collect unknown ones into one list that is scanned
 * through a single connection. Paths under /storage/emulated/legacy are also processed in their
 * /storage/emulated/0 form, and /sdcard/ lookups fall back to /storage/emulated/0.
 */
package com.zaldanix.clusbsync;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Keeps the media store entries for files and folders in sync with what is on storage.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MediaScan {
	public static final String TAG = "MediaScan";

	protected Context           m_context = null;
	
	/**
	 * Holds the connection created by the most recent scanNewFiles call; each new batch overwrites
	 * it.
	 */
	protected MediaScannerConnection m_scan = null;

	public MediaScan(Context context) {
		m_context = context;
	}
	
	/**
	 * Scans one path without forcing removal; returns silently when neither the read nor the write
	 * external storage permission is granted.
	 */
	public static void scanFile(Context context, String filePath) {
		if (App.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == false && App.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == false)
			return;

		scanFile(new MediaScan(context), filePath, false);
	}
	
	/**
	 * With bRemove true, an existing row is deleted first, so the file gets a new row instead of
	 * an in-place update.
	 */
	public static void scanFile(Context context, String filePath, boolean bRemove) {
		if (App.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == false && App.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == false)
			return;

		scanFile(new MediaScan(context), filePath, bRemove);
	}
	
	public static void scanFile(Context context, ArrayList<String> arrayFiles) {
		if (App.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == false && App.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == false)
			return;

		MediaScan scan = new MediaScan(context);
		scan.scanNewFiles(arrayFiles);
	}
	
	/**
	 * Each public scanFile call builds a fresh MediaScan and funnels into here.
	 */
	private static void scanFile(MediaScan scanner, String filePath, boolean bRemove) {
		File file = new File(filePath);
		// If canonicalisation throws, the path is used exactly as given.
		try {filePath = file.getCanonicalPath();} catch(IOException e) {}
		
		if (!file.exists())
			scanner.deleteExistingFile(filePath);
		else {
			if (bRemove) {
				Log.d(TAG, "scanFile() Removing file and re-adding: " + filePath);
				scanner.deleteExistingFile(filePath);
			}
	
			// getExistingId returns -1 when no row matches or below SDK 11, which routes the file
			// to a fresh scan. An id of 0 passes this test, but updateExistingFile then skips the
			// in-place update and deletes and rescans instead.
			long lExistingId = scanner.getExistingId(filePath);
			if (lExistingId >= 0)
				scanner.updateExistingFile(filePath, lExistingId);
			else
				scanner.scanNewFile(filePath);
		}
		
		// Recurses once on the twin path, e.g. /storage/emulated/legacy/DCIM/a.jpg becomes
		// /storage/emulated/0/DCIM/a.jpg. The new path no longer has the legacy prefix, so the
		// recursion stops there.
		if (filePath.startsWith("/storage/emulated/legacy")) {
			String sThisPath = filePath.replace("/storage/emulated/legacy", "/storage/emulated/0");
			scanFile(scanner, sThisPath, bRemove);
		}		
	}
	
	public static void scanFolder(Context context, String folderPath, boolean bIncludeSubfolders) {
		MediaScan scanner = new MediaScan(context);
		
		scanFolder(scanner, folderPath, null, bIncludeSubfolders);
	}
	
	/**
	 * A null arrayFiles marks the top-level call, which owns the list and scans it at the end.
	 * Recursive calls share that list, so new files from the whole tree go through one connection.
	 */
	private static void scanFolder(MediaScan scanner, String folderPath, ArrayList<String> arrayFiles, boolean bIncludeSubfolders) {
		File folder = new File(folderPath);
		boolean bMainCall = false;
		
		if (arrayFiles == null) {
			bMainCall    = true;
			arrayFiles    = new ArrayList<String>();
		}

		if (folder.exists() && folder.isDirectory()) {
			Log.d(TAG, "scanFolder(" + folderPath + ")");

			int      iScanned = 0;
			File[] arrayFile = folder.listFiles();
			if (arrayFile != null) {
				for (File file : arrayFile) {
					try {
						if (file.isFile()) {
							// The lookup uses the uncanonicalised path, while queued entries below
							// use the canonical one.
							long lExistingId = scanner.getExistingId(file.getPath());
							if (lExistingId > 0) {
								scanner.updateExistingFile(file.getPath(), lExistingId);
								
								if (file.getCanonicalPath().startsWith("/storage/emulated/legacy")) {
									String sThisPath = file.getCanonicalPath().replace("/storage/emulated/legacy", "/storage/emulated/0");
									lExistingId = scanner.getExistingId(sThisPath);
									if (lExistingId > 0)
										scanner.updateExistingFile(sThisPath, lExistingId);
								}
							}
							else {
								// Unknown files are queued rather than scanned one by one; legacy
								// paths also queue their /storage/emulated/0 twin.
								arrayFiles.add(file.getCanonicalPath());
								if (file.getCanonicalPath().startsWith("/storage/emulated/legacy")) {
									String sThisPath = file.getCanonicalPath().replace("/storage/emulated/legacy", "/storage/emulated/0");
									arrayFiles.add(sThisPath);
								}
							}
								
							// Counts only the files directly in this folder, whether updated or
							// queued.
							iScanned++;
						}
						else if (file.isDirectory() && bIncludeSubfolders) {
							// An IOException from getCanonicalPath skips just that entry and the
							// loop continues.
							scanFolder(scanner, file.getCanonicalPath(), arrayFiles, bIncludeSubfolders);
						}
					}
					catch(IOException e) {}
				}
				
				Log.d(TAG, "scanFolder(" + folderPath + ") scanned " + iScanned + " files");
			}
		}
		
		if (bMainCall) {
			Log.d(TAG, "scanFolder() scanning " + arrayFiles.size() + " files");
			scanner.scanNewFiles(arrayFiles);
		}
	}
	
	/**
	 * Dumps the external files table through Log.logUri; does nothing below SDK 11, where
	 * MediaStore.Files is unavailable.
	 */
	public static void logMediaFiles(Context context) {
		if (App.GetSdkVersion() < 11)
			return;

		Uri uri = MediaStore.Files.getContentUri("external");

		Log.logUri(uri, context.getContentResolver());
	}
	
	protected void scanNewFile(String filePath) {
		ArrayList<String> arrayFiles = new ArrayList<String>();
		arrayFiles.add(filePath);
		
		scanNewFiles(arrayFiles);
	}
	
	/**
	 * connect() is asynchronous, so this returns before any file is scanned. The one-element array
	 * lets the anonymous client reach the connection it is being passed to.
	 */
	protected void scanNewFiles(final ArrayList<String> arrayFiles) {
		if (arrayFiles.size() == 0)
			return;
		
		try {
			final MediaScannerConnection[] conn = new MediaScannerConnection[1];
			m_scan = conn[0] = new MediaScannerConnection(m_context, new MediaScannerConnection.MediaScannerConnectionClient() {
			    @Override
			    public void onMediaScannerConnected() {
			    	Log.d(TAG, "onMediaScannerConnected() START");
			    	
			    	for (String path : arrayFiles) {
			    		// Checked per path, so a disconnect part-way through stops further scan
			    		// requests.
			    		if (conn[0].isConnected())
			    			conn[0].scanFile(path, null);
			    	}
					
					// The list cannot be empty here because of the size check above.
					Log.d(TAG, "Final file: " + arrayFiles.get(arrayFiles.size() - 1));
					Log.d(TAG, "onMediaScannerConnected() END");
			    }
	
			    @Override
			    public void onScanCompleted(String path, Uri uri) {
			    	File file = new File(path);
			    	
			    	Log.d(TAG, "onMediaScannerCompleted(" + path + ") START (" + file.length() + " bytes, " + ClxSimpleDateFormat.formatCL(m_context, file.lastModified()) + " modified time)");
			    	
			    	// Disconnect once the last file of the batch has been scanned
			    	if (arrayFiles.get(arrayFiles.size() - 1).equals(path)) {
			    		Log.d(TAG, "Final file scanned");
			    		
			    		conn[0].disconnect();
			    	}
			    	
			    	Log.d(TAG, "onMediaScannerCompleted() END");
			    }
			});
			m_scan.connect();
		}
		catch (Exception e) {
			Log.e(TAG, "scanNewFiles()", e);
		}
	}
	
	/**
	 * Returns true only if a row was found for this exact path. The legacy twin is also deleted,
	 * but its result does not affect the return value.
	 */
	protected boolean deleteExistingFile(String filePath) {
		if (App.GetSdkVersion() < 11)
			return false;
		
		Uri           uri = MediaStore.Files.getContentUri("external");
        ContentResolver cr = m_context.getContentResolver();

        long lId = getExistingId(filePath);
        boolean bDeleted = false;
        if (lId >= 0) {
            // Deletes by appending the id to the content URI and also selecting on _ID.
            cr.delete(Uri.withAppendedPath(uri, Long.toString(lId)), MediaStore.Files.FileColumns._ID + "=?", new String[]{Long.toString(lId)});
            bDeleted = true;
        }
        
        if (filePath.startsWith("/storage/emulated/legacy")) {
        	deleteExistingFile(filePath.replace("/storage/emulated/legacy", "/storage/emulated/0"));
        }
        
        return bDeleted;
	}
	
	/**
	 * A true result means a delete was issued for a non-negative id, not that a row actually
	 * existed.
	 */
	protected boolean deleteExistingFile(long lId) {
		if (App.GetSdkVersion() < 11)
			return false;

		Uri           uri = MediaStore.Files.getContentUri("external");
        ContentResolver cr = m_context.getContentResolver();

        if (lId < 0)
        	return false;
        	
        cr.delete(Uri.withAppendedPath(uri, Long.toString(lId)), MediaStore.Files.FileColumns._ID + "=?", new String[]{Long.toString(lId)});
        
        return true;
	}
	
	protected long getExistingId(String filePath) {
		return getExistingId(m_context, filePath);
	}
	
	/**
	 * Returns the _ID of the first row whose DATA equals filePath, or -1. Any exception is logged
	 * and the id found so far is returned.
	 */
	protected static long getExistingId(Context context, String filePath) {
		if (App.GetSdkVersion() < 11)
			return -1;

		Uri           uri = MediaStore.Files.getContentUri("external");
        ContentResolver cr = context.getContentResolver();

        long lId = -1;
        try {
	        final Cursor cursor = cr.query(
	                uri,
	                new String[] { MediaStore.Files.FileColumns._ID },
	                MediaStore.Files.FileColumns.DATA + "=?",
	                new String[] { filePath },
	                null);
	
	        if (cursor != null) {
	            if (cursor.moveToFirst())
	            	lId = cursor.getLong(0);
	            
	            cursor.close();
	        }
	        
	        // Fall back to the /storage/emulated/0 form of a /sdcard path
	        if (lId < 0 && filePath.startsWith("/sdcard/")) {
	        	// Strips the 8-character "/sdcard/" prefix, so /sdcard/Music/x.mp3 is retried as
	        	// /storage/emulated/0/Music/x.mp3.
	        	String sTemp = filePath.substring(8);
	        	lId = getExistingId(context, "/storage/emulated/0/" + sTemp);
	        }        
        }
    	catch(Exception e) {
    		Log.e(TAG, "getExistingId()", e);
    	}
        
        return lId;
	}
	
	/**
	 * Tries a cheap in-place update of the date and size first, and falls back to deleting and
	 * rescanning the file.
	 */
	protected void updateExistingFile(String filePath, long lId) {
	    boolean bScanned = false;
		
		// If we were able to find the associated URI/id use it to update the values instead of scanning it again.
		if (lId > 0) {
		    try {
		        ContentResolver cr = m_context.getContentResolver();
		
		        Uri uri = MediaStore.Files.getContentUri("external");        
		        ContentValues values = new ContentValues();
		
		        File file = new File(filePath);
		        if (file.exists()) {
		            bScanned = true;
		            
		            // MediaStore stores DATE_MODIFIED in seconds while lastModified() is in
		            // milliseconds, so 12345 ms is stored as 12.
		            values.put(MediaStore.Files.FileColumns.DATE_MODIFIED, file.lastModified() / 1000);
		            values.put(MediaStore.Files.FileColumns.SIZE, file.length());
		            
			        // Update the record
			        int iUpdated = cr.update(uri, values, MediaStore.Files.FileColumns.DATA + "=?", new String[]{filePath});
			        // An update matching no rows still leaves bScanned true, so no rescan follows;
			        // only the /sdcard/ form gets a retry.
			        if (iUpdated <= 0) {
                        if (filePath.startsWith("/sdcard/")) {
                            String sTempPath = filePath;
                            sTempPath = sTempPath.substring(8);
                            sTempPath = "/storage/emulated/0/" + sTempPath;
                            iUpdated = cr.update(uri, values, MediaStore.Files.FileColumns.DATA + "=?", new String[]{sTempPath});
                            if (iUpdated <= 0)
                                Log.d(TAG, "updateExistingFile() failed to update file");
                        }
			        }
		        }     
		    } catch (Exception e) {
		    	Log.e(TAG, "updateExistingFile() trying to update uri", e);
		    	bScanned = false;
		    }		
		}
		
		// If it was unable to be updated then delete the existing record and add it again.
	    if (!bScanned) {
	    	// Reached when lId is 0 or less, when the file no longer exists, or when the update
	    	// threw an exception.
	    	if (lId >= 0) {
		    	deleteExistingFile(lId);
		    	if (filePath != null && filePath.startsWith("/storage/emulated/legacy"))
		    		deleteExistingFile(filePath.replace("/storage/emulated/legacy", "/storage/emulated/0"));
	    	}
	    	else
	    		deleteExistingFile(filePath);
	    	
	    	// Delay a little and then re-add the file
	    	try {
		        // The short pause separates the delete from the rescan.
		        Thread.sleep(100);
		    } catch (InterruptedException e) { }
	    	
	    	scanNewFile(filePath);
	    	
	    	// Wait up to a second or so for it to finish
	    	try {
		        // Blocks the calling thread for up to about 1.2 s in total: 100 ms before the
		        // scan, 100 ms after it, then up to ten 100 ms polls. Polling ends early once a
		        // positive id appears, and the id found is not otherwise used.
		        Thread.sleep(100);
		        
		        int iAttempts = 0;
		        long lId2 = getExistingId(filePath);
		        while (lId2 <= 0 && iAttempts < 10) {		        
		        	Thread.sleep(100);
		        	lId2 = getExistingId(filePath);
		        	iAttempts++;
		        }
		    } catch (InterruptedException e) { }
	    }
	}
	
	private Context getContext() {
        return m_context;
    }	
}
