package com.zaldanix.clusbsync.helpers;

import android.os.Build;

public class ClxBuild
{
	public static String MANUFACTURER = null;

	// Copy the values we need from android.os.Build
	public static void initialize()
	{
		// Copied only when called; MANUFACTURER stays null until then.
		MANUFACTURER = Build.MANUFACTURER;
    }
}
