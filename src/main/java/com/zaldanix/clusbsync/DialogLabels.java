/*
 * Shows a dialog listing colour-coded labels, with each row painted in its label's colour and
 * using white text on dark colours and black text on light ones. Callers pass the list to
 * setLabels before the dialog is created. onCreate then calls fillList, which creates the adapter
 * once and hands it the list. The adapter treats a null list as empty and reuses row views.
 */
package com.zaldanix.clusbsync;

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

import com.zaldanix.clusbsync.database.Categories;

import java.util.ArrayList;

public class DialogLabels extends Dialog {
	public static final String TAG = "DialogLabels";
	
	protected ArrayList<Label> m_arrayLabels = null;
	protected LabelListAdapter m_listAdapter = null;
	
	/**
	 * One row's data: Label fills the first text view, Name fills the description and Color sets
	 * the row background.
	 */
	public static class Label {
		public String Label = null; 
		public String Name = null;
		public int Color = 0;
	}
	
	public DialogLabels( Context context, int theme ) {
		super( context, theme );
	}

	public DialogLabels( Context context ) {
		super( context );
	}
	
	public DialogLabels ( Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener ) {
		super( context, cancelable, cancelListener );
	}
	
	protected void onCreate( Bundle savedInstanceState ) {
	    super.onCreate(savedInstanceState);
	    setTitle(R.string.labels);
	    setContentView(R.layout.dialog_labels);
	    fillList();
	}
	
	/**
	 * Only stores the list. It reaches the adapter when fillList runs, which onCreate does.
	 */
	public void setLabels(ArrayList<Label> arrayLabels) {
		m_arrayLabels = arrayLabels;
	}

	protected void fillList() {
		ListView listView = (ListView) findViewById( R.id.listViewLabels);
		// The adapter is created and attached only once, so later fillList calls just replace its
		// items.
		if(m_listAdapter==null) {
			m_listAdapter = new LabelListAdapter(getContext());
			listView.setAdapter(m_listAdapter);
		}
		
		m_listAdapter.setItems(m_arrayLabels);
	}
	
	public static class LabelListAdapter extends BaseAdapter {
		private Context m_cContext = null;
		private ArrayList<Label> m_arrayItems = null;
		
		public LabelListAdapter(Context cContext){
			m_cContext = cContext;
		}
		
		public void setItems(ArrayList<Label> arrayItems){
			m_arrayItems = arrayItems;
			// Tells the list to redraw with the new items, or with no rows if the list is null.
			notifyDataSetChanged();
		}
		
		private Context getContext(){
			return(m_cContext);
		}

		public int getCount() {
			if(m_arrayItems!=null){
				return(m_arrayItems.size());
			}
			
			return(0);
		}

		public Object getItem(int position) {
			// An out-of-range position or a null list gives null, and getView then leaves the
			// row's content unchanged.
			if(m_arrayItems!=null && position>=0 && position<m_arrayItems.size()){
				return(m_arrayItems.get(position));
			}
			return(null);
		}

		public long getItemId(int position) {
			return(position);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = View.inflate(getContext(), R.layout.dialog_label_entry, null);
				// Fonts are applied only when a row is inflated, and reused rows keep them.
				BaseActivity.updateAllFonts((ViewGroup)view);
			}
			
			TextView textViewLabel = (TextView)view.findViewById(R.id.textViewLabel);
			TextView textViewDescription = (TextView)view.findViewById(R.id.textViewDescription);
			Label cLabel = (Label)getItem(position);
			if(cLabel!=null) {
				view.setBackgroundColor(cLabel.Color);
				textViewLabel.setText(cLabel.Label);
				textViewDescription.setText(cLabel.Name);
				// Chooses the text colour for contrast, for example white text on a dark
				// background colour.
				if(Categories.isColorDark(cLabel.Color)==true) {
					textViewLabel.setTextColor(Color.WHITE);
					textViewDescription.setTextColor(Color.WHITE);
				}
				else {
					textViewLabel.setTextColor(Color.BLACK);
					textViewDescription.setTextColor(Color.BLACK);
				}
			}
			
			return(view);
		}
	}
}
