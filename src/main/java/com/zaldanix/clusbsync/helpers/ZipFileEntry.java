package com.zaldanix.clusbsync.helpers;

import java.io.File;

/**
 * One file to put in a zip: the name of its entry in the zip and the path of the file on disk.
 */
public class ZipFileEntry
{
	public String Name = null;	// The name of the entry inside the zip
	public String File = null;	// The full path of the file to copy into the entry
	
	/**
	 * The entry is named after the file, without its folder.
	 */
	public ZipFileEntry(String sFile)
	{
		this(new File(sFile).getName(), sFile);
	}
	
	public ZipFileEntry(String sName, String sFile)
	{
		Name = sName;
		File = sFile;
	}
}
