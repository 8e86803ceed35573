/*
 * Describes the attachments table and provides static helpers for attachment files. AttachmentInfo
 * holds one row and turns it into ContentValues for writing. The path helpers convert between
 * absolute paths and paths relative to the attachments directory that App reports. The remaining
 * helpers read a file from disk to get its length and a simple additive checksum.
 */
package com.zaldanix.clusbsync.database;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.helpers.Utility;

import java.io.File;

public final class Attachment {
	public static final String TABLE_NAME = "attachments";
	
	private static final String TAG = "Attachment";
	
	public static class Fields {
		public static final String _ID         = "_id";
		public static final String NAME        = "name";
		public static final String FILE        = "file";
		public static final String RECORD_TYPE = "recordType";
		public static final String RECORDID    = "recordID";
		public static final String WIRELESSID  = "wirelessID";
		public static final String MODIFIED_HH = "modifiedHH";
		public static final String SIZE        = "size";
		public static final String CRC         = "crc";				// CRC sum
		public static final String MASTERID    = "masterID";
		
		public static final short COL_ID        = 0;
		public static final short COL_NAME      = 1;
		public static final short COL_FILE      = 2;
		public static final short COL_RECORD_TYPE  = 3;
		public static final short COL_RECORDID  = 4;
		public static final short COL_WIRELESSID  = 5;
		public static final short COL_MODIFIED_HH = 6;
		public static final short COL_SIZE      = 7;
		public static final short COL_CRC       = 8;
		public static final short COL_MASTERID  = 9;
		
		public static final String[] FIELDS_ALL = new String[] {_ID, NAME, FILE, RECORD_TYPE, RECORDID, WIRELESSID, MODIFIED_HH, SIZE, CRC, MASTERID};
	}
	
	public static final Uri CONTENT_URI = Uri.parse("content://com.zaldanix.clusb/attachment");
	
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS attachments(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, name TEXT DEFAULT '', file TEXT DEFAULT '',recordType INTEGER DEFAULT 0, recordID INTEGER DEFAULT 0, wirelessID TEXT DEFAULT '', modifiedHH INTEGET DEFAULT 0,size INTEGER DEFAULT 0, crc INTEGER DEFAULT 0, masterID INTEGER DEFAULT 0);";

	
	
	public static class AttachmentInfo {
		public long   ID          = 0;
		public String Name        = null;
		public String File        = null;
		public int    RecordType  = 0;
		public long   RecordID    = 0;
		public String WirelessID  = null;
		public long   ModifiedHH  = 0;
		public long   Size        = 0;
		public long   CRC         = 0;
		public long   MasterID    = 0;
		
		/**
		 * Leaves out ID so that an insert gets its key from AUTOINCREMENT. Null strings are put as
		 * null, so those columns store NULL rather than their '' default.
		 */
		public ContentValues toContentValues() {
			ContentValues values = new ContentValues();
			
			values.put(Attachment.Fields.NAME,        Name);
			values.put(Attachment.Fields.FILE,        File);
			values.put(Attachment.Fields.RECORD_TYPE, RecordType);
			values.put(Attachment.Fields.RECORDID,    RecordID);
			values.put(Attachment.Fields.WIRELESSID,  WirelessID);
			values.put(Attachment.Fields.MODIFIED_HH, ModifiedHH);
			values.put(Attachment.Fields.SIZE,        Size);
			values.put(Attachment.Fields.CRC,         CRC);
			values.put(Attachment.Fields.MASTERID,    MasterID);
			
			return values;
		}
	}
	
	
	
	
	// Trim off the path leaving only the name
	public static String getNameFromFile(String sFile) {
		if((sFile == null) || (sFile.length() <= 0)) {
			return "";
		}
		
		// Keeps only what follows the last slash: /a/b/c.txt becomes c.txt, and a path with no
		// slash is returned unchanged.
		int iIndex = sFile.lastIndexOf("/");
		if(iIndex >= 0) {
			sFile = sFile.substring(iIndex + 1);
		}
		
		return sFile;
	}
	
	// Remove everything up to and including the attachments directory
	public static String getRelativePathFromFile(String sFile) {
		// The directory is searched with leading and trailing slashes
		String sDirectory = "/" + App.getStorageLocationAttachmentsRelativeName() + "/";
		int    iIndex = 0;
		
		if(sFile != null) {			
			// Uses the last occurrence of the directory; a null path, or one that does not contain
			// it, is returned unchanged.
			iIndex = sFile.lastIndexOf(sDirectory);
			if(iIndex >= 0) {
				// The 2 accounts for the two slashes around the name. With directory name att and
				// /sdcard/att/foo/a.png, the match starts at 7, and 7 + 2 + 3 = 12, which leaves
				// foo/a.png.
				iIndex = iIndex + 2;
				sFile  = sFile.substring(iIndex + App.getStorageLocationAttachmentsRelativeName().length());
			}
		}
		
		return sFile;
	}
	
	// Prepend the attachments directory to the file
	public static String getFileFromRelativePath(Context context, String sFile) {
		// When App reports no attachments directory the result is null and sFile is dropped.
		// Otherwise a slash is added if needed, so /x/att and foo/a.png give /x/att/foo/a.png.
		String sDirectory = App.getStorageLocationAttachments(context);
		
		if(sDirectory != null) {
			if(!sDirectory.endsWith("/")) {
				sDirectory = sDirectory + "/";
			}
			
			sDirectory = sDirectory + sFile;
		}
		
		return sDirectory;
	}
	
	public static long getFileSize(String sFile) {
		File file = new File(sFile);
		
		// java.io.File.length returns 0 for a missing file, so a 0 here cannot tell an empty file
		// from an absent one.
		return file.length();
	}
	
	// Calculate a crude checksum of the bytes.
	public static long getCRC(byte[] buffer) {
		if(buffer == null) {
			return 0;
		}
		
		return getCRC(buffer, 0, buffer.length);
	}
	
	/**
	 * iSize works as an exclusive end index, not a count: bytes from iOffset up to iSize are
	 * summed, with iSize clamped to the buffer length. A null buffer, a negative offset or an end
	 * at or before the offset gives 0.
	 */
	public static long getCRC(byte[] buffer, int iOffset, int iSize) {
		long lCRC = 0;
		long lAddend = 0; // This is added to the byte each time to account for the same bytes in a different order
		
		if(buffer == null) {
			return 0;
		}
		
		if(iOffset < 0) {
			return 0;
		}
		
		if(iSize <= iOffset) {
			return 0;
		}
		
		if(iSize >= buffer.length) {
			iSize = buffer.length;
		}
		
		for(int i = iOffset;i < iSize;i++) {
			// Each byte is added as a signed Java value plus its distance from iOffset, so the
			// bytes {10, 20} give 10, then 10 + 20 + 1 = 31.
			lCRC = lCRC + buffer[i] + lAddend;
			lAddend = lAddend + 1;
			
			// Truncate to 32-bit unsigned
			if(lCRC > 4294967294L) { // 2^32 - 2
				lCRC = lCRC - 4294967296L; // 2^32
			}
		}
		
		return lCRC;
	}
	
	public static long getCRCFromFile(String sFile) {
		// Reads the whole file into memory before summing it; if the read yields null, the
		// checksum is 0.
		byte[] bytes = Utility.fileToBinary(sFile);
		
		return getCRC(bytes);
	}
}
