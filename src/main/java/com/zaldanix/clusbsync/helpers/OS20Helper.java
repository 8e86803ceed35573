/*
 * Lists the device's account types by asking AccountManager for its authenticators and loading
 * each one's label and icon from the owning package's resources through PackageManager.
 * Authenticators with a null type are only logged; each other one becomes an AccountTypeInfo
 * holding its type. A failed resource lookup gives the name "Unknown". Any other exception is
 * logged, and the entries gathered so far are returned.
 */
package com.zaldanix.clusbsync.helpers;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/* 
 * Helpers for using Android 2.0 or higher features
 */
public class OS20Helper
{
	public static final String TAG = "OS20Helper";
	
	public static class AccountTypeInfo
	{
		public String Name 		= null;  // Visible name
		public String Type		= null;  // Hidden name
		public Drawable Icon	= null;  // Icon for account
	}
	
	/*
	 * Returns a list of the account types found on the device.
	 */
	public static ArrayList<AccountTypeInfo> getAccountTypeInfo(Context context)
	{
		ArrayList<AccountTypeInfo> accountTypes = new ArrayList<AccountTypeInfo>();
		
		try
		{
			Log.d(TAG, "getAccountTypeInfo()");
			
			PackageManager pm = context.getPackageManager();
			AccountManager am = AccountManager.get(context);
			if( am != null )
			{
				AuthenticatorDescription[] authenticatorList = am.getAuthenticatorTypes();
				Resources resources = null;
				if( authenticatorList != null )
				{
					for (AuthenticatorDescription ad : authenticatorList)
					{
						if( ad.type != null )
						{
							AccountTypeInfo ati = new AccountTypeInfo();
							
							try
							{
								resources = pm.getResourcesForApplication(ad.packageName);
								
								ati.Name = resources.getString(ad.labelId);
								// If this icon lookup throws, the catch replaces the label just
								// loaded with "Unknown" and Icon stays null.
								ati.Icon = resources.getDrawable(ad.iconId);
							}
							catch(Exception ex)
							{
								ati.Name = "Unknown";
							}
							ati.Type = ad.type;
							
							accountTypes.add(ati);
							
							Log.d(TAG, "getAccountTypeInfo() Name = " + ati.Name + ", Type = " + ati.Type);
						}
						else
						{
							Log.d(TAG, "getAccountTypeInfo() Name = " + resources.getString(ad.labelId) + ", Type = " + ad.type);
						}
					}	
				}
			}
		}
		catch(Exception ex)
		{
			Log.e(TAG, "getAccountTypeInfo()", ex);
		}
		
		// Never null; it is empty when no authenticators are found or an early call throws.
		return accountTypes;
	}
}
