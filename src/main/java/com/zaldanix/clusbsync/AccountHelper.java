/*
 * Forwards each account operation to ContactAccountUtils and keeps the account type string in a
 * lazy static cache.
 */
package com.zaldanix.clusbsync;

import android.content.Context;

/**
 * Delegates account handling to ContactAccountUtils.
 */
public class AccountHelper 
{
    /**
     * Set once from the package name of the first context passed in. Later calls return this
     * cached value whatever context they pass.
     */
    private static String ACCOUNT_TYPE;

    public static String getAccountType(Context context)
    {
        if (ACCOUNT_TYPE == null) {
            ACCOUNT_TYPE = context.getPackageName();
        }
        return ACCOUNT_TYPE;
    }
    
    public static boolean addDefaultAccount(Context context)
    {
        return ContactAccountUtils.addDefaultAccount(context);
    }
    
    public static AndroidAccount getDJOAccount(Context context)
    {
        return ContactAccountUtils.getDJOAccount(context);
    }
    
    public static void updateAccountFlags(Context context)
    {
        ContactAccountUtils.updateAccountFlags(context);
    }
    
    public static void logAccountInfo(Context context) 
    {
        ContactAccountUtils.logAccountInfo(context);
    }
}
