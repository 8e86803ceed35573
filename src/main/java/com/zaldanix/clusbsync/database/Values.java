/*
 * Values subclasses BaseTable but describes no table. Its table name, create statement, content
 * URI and its ID, created, modified and deleted field names are all returned as null, and
 * getAllFields returns an empty array. The static Instance and CONTENT_URI both start out null.
 */
package com.zaldanix.clusbsync.database;

import android.net.Uri;

public class Values extends BaseTable
{
    public static Values Instance = null;
    
    public static Uri CONTENT_URI  = null;
    
    public Values(SQLiteDatabaseHelper oDatabase)
    {
    	super(oDatabase);
    }
    
	@Override
	public String[] getAllFields() {
		return new String[0];
	}

    @Override
	public Uri getContentUri() {
    	return null;
	}

	@Override
	public String getCreateTable() {
    	return null;
	}

	@Override
	public String getTableName() {
    	return null;
	}

	@Override
	public String getCreatedField() {
    	return null;
	}

	@Override
	public String getModifiedField() {
    	return null;
	}

	@Override
	public String getDeletedField() {
    	return(null);
	}

	@Override
	public String getIDField() {
    	return null;
	}    
}
