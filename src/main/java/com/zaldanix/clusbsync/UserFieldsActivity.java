/*
 * Lets the user edit the names of nine user fields stored in the database. onCreate builds the
 * layout and then loads the names into nine edit boxes, recording which row id belongs to each
 * field index. onPause writes every box back. It updates a field that already has a row and
 * inserts one that does not. It then reloads the fields, so rows inserted during the save are
 * mapped before the next pause.
 */
package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldanix.clusbsync.database.Userfields;

import java.util.Hashtable;

public class UserFieldsActivity extends BaseActivity implements TitleBarHelper.TitleBar
{
	private static final String       TAG = "UserFieldsActivity";
	
	/**
	 * Maps a field index (1 to 9 for the boxes) to its row autoid. fillUserfields rebuilds it, and
	 * saveUserfields reads it to choose between update and insert; a missing key means the field
	 * has no row yet.
	 */
	private Hashtable<Integer, Long> m_cIndexToAutoid = new Hashtable<Integer, Long>();
		
    @Override
	protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        initializeView();

		fillUserfields();
    }
    
    @Override
    protected void initializeView()
    {
        super.initializeView();
    	
        m_iContextMenuID    = R.menu.options;
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.userfields_edit);
		
		LinearLayout linearLayoutTitle = (LinearLayout)findViewById(R.id.LinearLayoutTitle);
		TitleBarHelper.addTitleBar(this, linearLayoutTitle, this, 43);

		((TextView)findViewById(R.id.TextViewUser1)).setText(getString(R.string.user_field).replace("%1", "1"));
		((TextView)findViewById(R.id.TextViewUser2)).setText(getString(R.string.user_field).replace("%1", "2"));
		((TextView)findViewById(R.id.TextViewUser3)).setText(getString(R.string.user_field).replace("%1", "3"));
		((TextView)findViewById(R.id.TextViewUser4)).setText(getString(R.string.user_field).replace("%1", "4"));
		((TextView)findViewById(R.id.TextViewUser5)).setText(getString(R.string.user_field).replace("%1", "5"));
		((TextView)findViewById(R.id.TextViewUser6)).setText(getString(R.string.user_field).replace("%1", "6"));
		((TextView)findViewById(R.id.TextViewUser7)).setText(getString(R.string.user_field).replace("%1", "7"));
		((TextView)findViewById(R.id.TextViewUser8)).setText(getString(R.string.user_field).replace("%1", "8"));
		((TextView)findViewById(R.id.TextViewUser9)).setText(getString(R.string.user_field).replace("%1", "9"));
		
        // We want a context menu on the view
        View view = findViewById(R.id.LinearLayoutRoot);
		// The context menu is attached to the root layout, which onOptions opens programmatically.
		if(view != null)
			registerForContextMenu(view);
    }	

	protected void fillUserfields()
	{
		// Without a database the boxes keep their layout text and the map stays as it was, so a
		// later save is skipped too.
		if(App.DB == null)
		{
			Log.d(TAG,"fillUserfields() Warning!! DB is not available");
			return;
		}
			
		try
		{
			// Cleared before reading so autoids from an earlier fill cannot survive a row that is
			// gone now.
			m_cIndexToAutoid.clear();
			
			Cursor cursor = App.DB.getUserfields();
			
			if(cursor != null)
			{
				boolean bContinue = cursor.moveToFirst();
				while(bContinue == true)
				{
					int iEditTextID = -1;
					// Columns are read by position, so getUserfields must return autoid, name and
					// userindex in that order.
					long lAutoid  = cursor.getLong(0);
					String sName     = cursor.getString(1);
					int iUserIndex= cursor.getInt(2);

					// If two rows share an index, the later row wins both in the map and in the
					// box text.
					m_cIndexToAutoid.put(iUserIndex, lAutoid);

					// An index outside 1 to 9 is still put in the map but has no box, so
					// iEditTextID stays -1 and nothing is shown.
					switch(iUserIndex)
					{
						case 1: iEditTextID = R.id.EditTextUser1; break;
						case 2: iEditTextID = R.id.EditTextUser2; break;
						case 3: iEditTextID = R.id.EditTextUser3; break;
						case 4: iEditTextID = R.id.EditTextUser4; break;
						case 5: iEditTextID = R.id.EditTextUser5; break;
						case 6: iEditTextID = R.id.EditTextUser6; break;
						case 7: iEditTextID = R.id.EditTextUser7; break;
						case 8: iEditTextID = R.id.EditTextUser8; break;
						case 9: iEditTextID = R.id.EditTextUser9; break;
					}
					
					if(iEditTextID != -1)
						((EditText)findViewById(iEditTextID)).setText(sName);
					
					bContinue = cursor.moveToNext();
				}
				cursor.close();
			}
		}
		catch(Exception e) { Log.e(TAG, "fillUserFields()", e); }
	}
	
	private void saveUserfields()
	{
		if(App.DB == null)
		{
			Log.d(TAG,"saveUserfields() Warning!! DB is not available");
			return;
		}
		// Every box is written on each save, including unchanged and empty ones.
		for(int i = 1;i <= 9;i++)
		{
			int iEditTextID = 0;
			switch(i)
			{
				case 1: iEditTextID = R.id.EditTextUser1; break;
				case 2: iEditTextID = R.id.EditTextUser2; break;
				case 3: iEditTextID = R.id.EditTextUser3; break;
				case 4: iEditTextID = R.id.EditTextUser4; break;
				case 5: iEditTextID = R.id.EditTextUser5; break;
				case 6: iEditTextID = R.id.EditTextUser6; break;
				case 7: iEditTextID = R.id.EditTextUser7; break;
				case 8: iEditTextID = R.id.EditTextUser8; break;
				case 9: iEditTextID = R.id.EditTextUser9; break;
			}
			
			String sName  = ((EditText)findViewById(iEditTextID)).getText().toString();
			// For example, field 3 with no row gives null and inserts a new row, while a field
			// with autoid 12 updates the row at CONTENT_URI/12.
			Long   lAutoid= m_cIndexToAutoid.get(i);
			
			ContentValues values = new ContentValues();
			
			values.put("userindex", i);
			values.put("name", sName);
			
			if(lAutoid == null)
				App.DB.insert(Userfields.CONTENT_URI, values);
			else
				App.DB.update(Uri.withAppendedPath(Userfields.CONTENT_URI, Long.toString(lAutoid)), values, null, null);
		}
	}
	
    @Override
	protected void onPause()
	{
		super.onPause();

		// Refilling right after saving picks up the autoids of rows just inserted, so the next
		// pause updates them instead of inserting duplicates.
		saveUserfields();
		fillUserfields();
	}
    
    @Override
	protected void onResume()
    {
		super.onResume();
    }

	@Override
	protected void onOptions()
	{
        View view = findViewById(R.id.LinearLayoutRoot);
		if(view != null)
			view.showContextMenu();		
	}

	@Override
	public long getAddDate()
	{
		return 0;
	}

	@Override
	public boolean onTitleBar(int iID)
	{
		return false;
	}	
}
