/*
 * Builds the tab bar shared by the contact screens (record, notes, linked records) and fills the
 * name, company and email summary shown above them. The screen that loads a contact, such as
 * ContactNoteActivity.loadRecord, first stores its id and summary values in the static fields
 * here. Only then does it call setSummaryFields. The tab listeners and the email click handler
 * read these fields when clicked, not when built, so they always follow the contact loaded last.
 */
package com.zaldanix.clusbsync;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.activities.contacts.ContactViewActivity;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.helpers.Utility;

public class ContactMenu 
{
	public static final int ACTIVITYRESULT_TITLEBAR_ADD = 83851;
	
	/**
	 * Tab ids passed to addMenuBar as iActiveMenu; any other value highlights the notes tab, as
	 * the final else branch shows.
	 */
	public static final int MENUBAR_RECORD = 1;
	public static final int MENUBAR_NOTE   = 2;
	public static final int MENUBAR_LINKED = 3;
	
	/**
	 * Record id appended to ClxContacts.CONTENT_URI by every tab click;
	 * ContactNoteActivity.loadRecord sets it, so a swipe to another contact also retargets the
	 * tabs.
	 */
	public static long m_lLastRecordId = 0;

	public static interface ContactMenuBar
	{
     	public boolean onEventMenu(int iMenuItemID);
	}
	
	/**
	 * Does nothing when cLinearLayoutMenuBar is null; otherwise inflates the bar into it,
	 * highlights the active tab and wires the three tab clicks.
	 */
	public static void addMenuBar(final Activity cActivity, LinearLayout cLinearLayoutMenuBar, final int iActiveMenu)
	{
		if(cLinearLayoutMenuBar != null)
		{
			// With a non-null root, View.inflate attaches the layout to cLinearLayoutMenuBar and
			// returns that root, so the lookups below search the inserted bar.
			final View cViewMenuBar = View.inflate(cActivity, R.layout.contact_menu_bar, cLinearLayoutMenuBar);
			
			final TextView textViewRecord = (TextView)cViewMenuBar.findViewById(R.id.TextViewDetails);
			final TextView textViewNotes  = (TextView)cViewMenuBar.findViewById(R.id.TextNotes);
			final TextView textViewLinked = (TextView)cViewMenuBar.findViewById(R.id.TextViewAll);
			
			LinearLayout linearLayoutRecord = (LinearLayout)cViewMenuBar.findViewById(R.id.LinearLayoutDetails);
			LinearLayout linearLayoutNotes  = (LinearLayout)cViewMenuBar.findViewById(R.id.LayoutNotes);
			LinearLayout linearLayoutLinked = (LinearLayout)cViewMenuBar.findViewById(R.id.LinearLayoutAll);
			if(iActiveMenu == MENUBAR_RECORD)
				textViewRecord.setBackgroundColor(cActivity.getResources().getColor(R.color.dejablue)); 
			else if(iActiveMenu == MENUBAR_NOTE)
				textViewNotes.setBackgroundColor(cActivity.getResources().getColor(R.color.dejablue)); 
			else if(iActiveMenu == MENUBAR_LINKED)
				textViewLinked.setBackgroundColor(cActivity.getResources().getColor(R.color.dejablue)); 
			else
				textViewNotes.setBackgroundColor(cActivity.getResources().getColor(R.color.dejablue)); 
			
			// Add an event handler to the record button
			View.OnClickListener clickListener = new View.OnClickListener()
    	    {
    			@Override
    		    public void onClick(View view) 
    		    {
    	        	// A click on the tab already shown is ignored, so the current screen is not
    	        	// restarted.
    	        	if(iActiveMenu != MENUBAR_RECORD)
    	        	{
	    	        	Intent intent = new Intent(cActivity, ContactViewActivity.class);
	    				intent.setData(Uri.withAppendedPath(ClxContacts.CONTENT_URI, Long.toString(m_lLastRecordId)));
	    				intent.setAction(Intent.ACTION_VIEW);
	    				
	    				// FLAG_ACTIVITY_CLEAR_TOP plus finish() makes the chosen tab replace the
	    				// current screen instead of stacking another one on the back stack.
	    				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    				cActivity.startActivity(intent);
	    				cActivity.finish();
    	        	}
    	        }
    	    };
    	    
    	    // Add an event handler to the note button
			View.OnClickListener clickListenerNote = new View.OnClickListener()
    	    {
    			@Override
    		    public void onClick(View view) 
    		    {
    	        	if(iActiveMenu != MENUBAR_NOTE)
    	        	{
	    	        	Intent intent = new Intent(cActivity, ContactNoteActivity.class);
	    				intent.setData(Uri.withAppendedPath(ClxContacts.CONTENT_URI, Long.toString(m_lLastRecordId)));
	    				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    				cActivity.startActivity(intent);
	    				cActivity.finish();
    	        	}
    	        }
    	    };
    	    
    	    // Create a click listener for the all linked records
			View.OnClickListener clickListenerAll = new View.OnClickListener()
    	    {
    			@Override
    		    public void onClick(View view) 
    		    {
    	        	if(iActiveMenu != MENUBAR_LINKED)
    	        	{
	    	        	Intent intent = new Intent(cActivity, LinkedRecordListActivity.class);
	    				intent.setData(Uri.withAppendedPath(ClxContacts.CONTENT_URI, Long.toString(m_lLastRecordId)));
	    				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    				cActivity.startActivity(intent);
	    				cActivity.finish();
    	        	}
    	        }
    	    };
    	    
			// Listeners sit on the surrounding LinearLayouts, so a touch anywhere in a tab's area
			// counts, not just on its text.
			linearLayoutRecord.setOnClickListener(clickListener);
			linearLayoutNotes.setOnClickListener(clickListenerNote);
			linearLayoutLinked.setOnClickListener(clickListenerAll);
		}
	}
	
	/**
	 * Summary values filled by the loading screen; the one- and two-argument setSummaryFields
	 * display them.
	 */
	public static String m_sName    = "";
	public static String m_sCompany = "";
	public static String m_sEmail   = "";
	
	public static void setSummaryFields(LinearLayout linearLayoutSummary)
	{
		setSummaryFields(linearLayoutSummary, m_sName, m_sCompany, m_sEmail);
	}
	
	/**
	 * Shows the stored summary, then makes the email field start an ACTION_SEND intent addressed
	 * to m_sEmail as read at click time.
	 */
	public static void setSummaryFields(LinearLayout linearLayoutSummary, BaseActivity cActivity)
	{
		setSummaryFields(linearLayoutSummary, m_sName, m_sCompany, m_sEmail);
		TextView textEmail = (TextView)linearLayoutSummary.findViewById(R.id.TextViewEmail);
		
		final BaseActivity activity = cActivity;
		View.OnClickListener listener = new View.OnClickListener() 
		{
            @Override
            public void onClick(View v) 
            {
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { m_sEmail });
                intent.setType("text/csv");
                activity.startActivity(intent);
            }  
	    };
	    
	    Utility.makeClickableView(textEmail, cActivity.getContext(), cActivity.m_iThemeID, listener);		
	}
	
	/**
	 * linearLayoutSummary must contain TextViewName, TextViewCompany and TextViewEmail; each value
	 * is shown as given.
	 */
	public static void setSummaryFields(LinearLayout linearLayoutSummary, String sName, String sCompany, String sEmail)
	{
		TextView textName    = (TextView)linearLayoutSummary.findViewById(R.id.TextViewName);
		textName.setText(sName);
		
		TextView textCompany = (TextView)linearLayoutSummary.findViewById(R.id.TextViewCompany);
		textCompany.setText(sCompany);
		
		TextView textEmail = (TextView)linearLayoutSummary.findViewById(R.id.TextViewEmail);
		textEmail.setText(sEmail);		
	}
}
