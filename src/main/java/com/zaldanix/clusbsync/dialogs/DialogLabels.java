/*
 * Shows a read-only list of labels. Each row is painted in the label's colour, with white or black
 * text depending on Categories.isColorDark. The list must be handed over with setLabels before the
 * dialog is created, because onCreate calls fillList, which passes m_arrayLabels to the adapter.
 * The adapter keeps that same list reference and recycles row views.
 */
package com.zaldanix.clusbsync.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.database.Categories;

import java.util.ArrayList;

public class DialogLabels extends Dialog {
	public static final String TAG = "DialogLabels";
	
	/**
	 * Label is the main row text, Name the second line, and Color the row background as an int
	 * colour.
	 */
	public static class Label { 
		public String Label = null;
		public String Name = null;
		public int Color = 0;
	}
	
	protected ArrayList<Label> m_arrayLabels = null;
	protected LabelListAdapter m_listAdapter = null;

	public DialogLabels(Context context, int theme) { super(context, theme); }
	public DialogLabels(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) { super(context, cancelable, cancelListener); }
	public DialogLabels(Context context) { super(context);	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.labels);
		setContentView(R.layout.dialog_labels);
		fillList();
	}
	
	public void setLabels(ArrayList<Label> arrayLabels) {
		// Only stores the reference; a dialog already created does not pick up the new list.
		m_arrayLabels = arrayLabels;
	}
	
	protected void fillList() {
	    ListView listView = (ListView) findViewById(R.id.listViewLabels);
	    
	    // The adapter is created once; later fillList calls reuse it and only swap its items.
	    if(m_listAdapter == null) {
	    	// Create the adapter
	    	m_listAdapter = new com.zaldanix.clusbsync.dialogs.DialogLabels.LabelListAdapter(getContext());
	    	listView.setAdapter(m_listAdapter);
	    }
	    
    	m_listAdapter.setItems(m_arrayLabels);
	}
	
	public static class LabelListAdapter extends BaseAdapter {
		private Context m_cContext = null;
		private ArrayList<Label> m_arrayItems = null;
		
		public LabelListAdapter(Context cContext) {
			m_cContext = cContext;
		}
		  
		public void setItems(ArrayList<Label> arrayLabels) {
			m_arrayItems = arrayLabels;
			// Makes the ListView query getCount and getView again with the new list.
			notifyDataSetChanged();
		}

		private Context getContext() {
			return m_cContext;
		}

		@Override
		public int getCount() {
			if(m_arrayItems != null)
				return m_arrayItems.size();
			return 0;
		}

		@Override
		public long getItemId(int iPosition) {
			return iPosition;
		}

		@Override
		public Object getItem(int iPosition) {
			// A null list or an out-of-range position gives null, which getView treats as "leave
			// the row as it is".
			if(m_arrayItems == null || iPosition < 0 || iPosition >= m_arrayItems.size())
				return null;
			return m_arrayItems.get(iPosition);
		}
	
		@Override
		public View getView(int iPosition, View cConvertView, ViewGroup vParent) {
			View           cReturn = cConvertView;
			TextView       cLabelView = null;
			TextView       cDescriptionView = null;
			Label          cLabel;
			
			// Inflates only when no recycled view is given, so fonts are applied once per inflated
			// row and recycled rows keep them.
			if(cReturn == null) {
				cReturn = View.inflate(getContext(), R.layout.dialog_label_entry, null);
				BaseActivity.updateAllFonts((ViewGroup) cReturn);
			}
	
			cLabelView = (TextView)cReturn.findViewById(R.id.textViewLabel);
			cDescriptionView = (TextView)cReturn.findViewById(R.id.textViewDescription);

			cLabel = (Label)getItem(iPosition);
			// For a null entry, a recycled row keeps the previous label's text and colours.
			if(cLabel != null) {
				cReturn.setBackgroundColor(cLabel.Color);
				cLabelView.setText(cLabel.Label);
				cDescriptionView.setText(cLabel.Name);
				
				// Picks text contrasting with the background: white on dark colours, black
				// otherwise.
				if(Categories.isColorDark(cLabel.Color)) {
					cLabelView.setTextColor(Color.WHITE);
					cDescriptionView.setTextColor(Color.WHITE);
				} else {
					cLabelView.setTextColor(Color.BLACK);
					cDescriptionView.setTextColor(Color.BLACK);
				}
			}
			
			return(cReturn);
		}	
	}
}
