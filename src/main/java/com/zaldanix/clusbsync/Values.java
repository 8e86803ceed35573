/*
 * Table class that keeps every TableBase default, plus static URI and instance slots.
 */
package com.zaldanix.clusbsync;

import android.net.Uri;

public class Values extends TableBase {
	public static Uri CONTENT_URI = null;
	public static Values Instance = null;
	public Values() {
		super();
	}
}
