/*
 * Untitled dialog that lists the given adapter's items. A tap on one is reported to the optional
 * listener as an item selection, with the same parent, view, position and id.
 */
package com.zaldanix.clusbsync;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class ButtonSpinnerDialog extends Dialog {
    public static final String TAG = "ButtonSpinnerDialog";

    private BaseAdapter m_cAdapter = null;
    /**
     * The listener is read at tap time, so setting it after the dialog is shown still takes
     * effect.
     */
    private AdapterView.OnItemSelectedListener m_onItemSelectedListener = null;
    
    public ButtonSpinnerDialog(Context context, BaseAdapter cAdapter) {
        super(context);

        m_cAdapter = cAdapter;
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener onItemSelectedListener) {
        m_onItemSelectedListener = onItemSelectedListener;
    }

    /** Called when the dialog is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.setContentView(R.layout.buttonspinnerdialog);

        ListView lv = (ListView)findViewById(R.id.listView);
        if(lv != null) {
            lv.setAdapter(m_cAdapter);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View vItem,
                        int position, long id) {
                    // Nothing happens without a listener, and the dialog is not dismissed here
                    // after a tap.
                    if(m_onItemSelectedListener != null)
                        m_onItemSelectedListener.onItemSelected(parent, vItem, position, id);
                }
            });
        }
    }
}
