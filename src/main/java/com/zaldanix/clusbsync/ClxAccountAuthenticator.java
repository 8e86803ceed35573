/*
 * Holds the account name and type as mutable public static strings; each static helper ignores its
 * context and returns a fixed value.
 */
package com.zaldanix.clusbsync;

import android.content.Context;

public class ClxAccountAuthenticator  {
    private static String TAG = "ClxAccountAuthenticator";

	public static String ACCOUNT_NAME = "ZaldaNix";
    public static String ACCOUNT_TYPE = "com.zaldanix.clusbsync";

    public ClxAccountAuthenticator() {
    }

	/**
	 * Always returns false, whatever context is given.
	 */
	public static boolean addDefaultAccount(Context context) {
        return false;
	}
	
	public static String getAccount( Context context )
	{
        return null;
	}
	
	public static String createCLAccount(Context context) {
        return null;
	}

}
