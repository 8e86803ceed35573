/*
 * Builds the list of account types registered on the device from AccountManager's authenticator
 * descriptions. Each type's display label and icon are resolved from the resources of the package
 * that declares it.
 */
package com.zaldanix.clusbsync;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

@TargetApi(5)
public class OS20Helper
{
	public static final String TAG = "OS20Helper";
	/**
	 * Plain holder for one account type. Name becomes "Unknown" when either the label or the icon
	 * lookup throws.
	 */
	public static class AccountTypeInfo
	{
		public String Name = null;
		public String Type = null;
		public Drawable Icon = null; 
	};

	/**
	 * Get the account type info
	 * @param cContext - any Context class
	 * @return An array of AccountTypeInfo values, empty if none could be read
	 */
	public static ArrayList<AccountTypeInfo> getAccountTypeInfo(Context cContext)
	{
		// Returned even if the outer try fails partway, so it holds whatever entries were added
		// before the failure.
		ArrayList<AccountTypeInfo> mAccountList = new ArrayList<AccountTypeInfo>();
		AccountManager mAccountManager = null;
		PackageManager cPackageManager = null;
		
		try
		{
			Log.d(TAG, "getAccountTypeInfo()");
			
			cPackageManager = cContext.getPackageManager();
			mAccountManager = AccountManager.get(cContext);
			if (mAccountManager != null)
			{
				AuthenticatorDescription adList[] = mAccountManager.getAuthenticatorTypes();
				
				Resources cResources = null;
				
				if (adList != null)
				{
					for (AuthenticatorDescription adAccount : adList) 
					{
						// Authenticators with a null type are only logged, not added.
						if (adAccount.type != null)
						{
							AccountTypeInfo mAccountType = new AccountTypeInfo();
							
							try
							{
								// labelId and iconId are resource ids inside the authenticator's
								// own package, so that package's Resources must be used rather
								// than this app's.
								cResources = cPackageManager.getResourcesForApplication(adAccount.packageName);
							    mAccountType.Name = cResources.getString(adAccount.labelId);
							    mAccountType.Icon = cResources.getDrawable(adAccount.iconId);
							}
							catch (Exception e)
							{
								// If getString succeeded but getDrawable threw, the loaded label
								// is replaced here as well.
								mAccountType.Name = "Unknown";
							}
							    
						    mAccountType.Type = adAccount.type;
						    
						    mAccountList.add(mAccountType);
						    Log.d(TAG, "getAccountTypeInfo() Name = " + mAccountType.Name + ", Type = " + mAccountType.Type);
						}
						else
							Log.d(TAG, "getAccountTypeInfo() Name = " + cResources.getString(adAccount.labelId) + ", Type = " + adAccount.type);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Errors such as a failing getAuthenticatorTypes are logged, and the partial list is
			// returned.
			Log.e(TAG, "getAccountTypeInfo()", e);
		}

		return mAccountList;
	}
}
