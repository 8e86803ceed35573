/*
 * Appends each received broadcast's action, prefixed by its HH:mm:ss time, to the "ReceivedEvents"
 * string in the private "intents" preferences, one entry per line. The context from onReceive is
 * kept for toastMessage, which needs onReceive to have run first.
 */
package com.zaldanix.clusbsync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SDCardReceiver extends BroadcastReceiver 
{
	private Context m_cContext = null;
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		m_cContext = context;
		SimpleDateFormat cDateFormat = new SimpleDateFormat( "HH:mm:ss" );
		// Debugging... store the received intents in a preference
		SharedPreferences cIntents = context.getSharedPreferences("intents", Context.MODE_PRIVATE);
		String strReceivedEvents = cIntents.getString("ReceivedEvents","");
		SharedPreferences.Editor editor = cIntents.edit();
		
		if( strReceivedEvents == null )
			strReceivedEvents = "";
		
		// A line break goes only between entries, so the first entry has none.
		if( strReceivedEvents.length() > 0 )
			strReceivedEvents += "\r\n";
		
		strReceivedEvents += cDateFormat.format( new Date(System.currentTimeMillis()) ) + " ";
		strReceivedEvents += intent.getAction();
        
		editor.putString( "ReceivedEvents", strReceivedEvents );
        // commit() writes synchronously, finishing before onReceive returns.
        editor.commit();
	}
	
	public void toastMessage( String strMessage )
	{
        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText( m_cContext, strMessage, duration);
        toast.show();
	}
}
