package com.zaldanix.clusbsync;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.zaldanix.clusbsync.database.Categories;

/**
 * Shows list of all the colors we support and lets the user pick one.
 */
public class ColorPickerDialog extends Dialog {
    private static final String TAG = "ColorPickerDialog";
	/**
	 * The caller reads these after dismissal. m_iColor stays 0 and m_iColorIndex stays -1 until a
	 * cell is clicked, so check m_bColorSet first.
	 */
	public int m_iColor = 0;
	public int m_iColorIndex = -1; // If the color is from one of our built in colors, the index of it
	public boolean m_bColorSet = false;
	private GridView m_cGridView = null;
	private ColorPickerAdapter m_cGridData = null;
	private Context m_cContext = null;
	private ColorInfo[] m_cColors = null; // Colors we display
	
	public ColorPickerDialog(Context context) {
		super(context);
		m_cContext = context;
	} 
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView, because window features cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.colorpicker);
      
        m_cGridView = (GridView) findViewById(R.id.GridView01);
        m_cGridData = new ColorPickerAdapter();
        m_cColors = ColorInfo.getAll();
        // m_cColors must be filled before the adapter is attached, because getCount reads its
        // length as soon as the grid asks.
        m_cGridView.setAdapter(m_cGridData);
    }
    
	private class ColorPickerAdapter extends BaseAdapter {
        /**
         * Called to get the number of rows in our list
         */
        public int getCount() {
            return m_cColors.length;
        }

        /**
         * Get a particular item by position
         * @param position The position of the row we want
         */
        public Object getItem(int position) {
            return m_cColors[position];
        }

        /**
         * Get a particular item ID by row
         * @param position The position of the row we want
         * @return The ID of the item at the passed position
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Returns a view for a particular row item
         * @param position the position of the row we want
         * @param convertView the view object to re-use
         * @param parent the parent of this view
         */
        public View getView(final int pos, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
            	v = View.inflate(m_cContext, R.layout.colorpicker_item, null);
            }
            
            LinearLayout layout = (LinearLayout) v.findViewById(R.id.LinearLayoutCategory);
            Utility.createCategoryBox(m_cContext, layout, m_cColors[pos].m_iColor, m_cColors[pos].m_iColorBorder);
            // A recycled cell gets a new listener on every bind, so the captured pos always
            // matches the color the cell now shows.
            layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					m_bColorSet = true;
					m_iColor = m_cColors[pos].m_iColor;
					// pos is also the index that getAll passed to Categories.getColorByIndex, so
					// the caller can map it back to a built-in color.
					m_iColorIndex = pos;
					
					dismiss();
				}
            });

            return v;
        }
	}
	
	public static class ColorInfo {
		public int m_iColor = 0;
		public int m_iColorBorder = 0;

		/**
		 * Constructor
		 * @param iColor the color to show
		 * @param iColorBorder the color to show for the border
		 */
        public ColorInfo(int iColor, int iColorBorder) {
            m_iColor = iColor;
            m_iColorBorder = iColorBorder;
        }

        /**
         * Get an array of all available colors
		 * @return array of all available colors
		 */
		public static ColorInfo[] getAll() {
        	// The grid is fixed at 25 colors, so getColorByIndex is asked for indices 0 to 24.
        	// Each border is derived from its fill color.
        	ColorInfo[] info = new ColorInfo[25];
        	
        	for (int i = 0; i < info.length; i++) {
        		info[i] = new ColorInfo(Categories.getColorByIndex(i), Categories.borderColor(Categories.getColorByIndex(i)));
        	}
        	return info;
		}
	}
}
