/*
 * Declares a TableBase subclass with a static content URI and an instance holder.
 */
package com.zaldanix.clusbsync;

import android.net.Uri;

public class Missions extends TableBase {

   public static Uri CONTENT_URI;
   
   public static Missions Instance;
   
}
