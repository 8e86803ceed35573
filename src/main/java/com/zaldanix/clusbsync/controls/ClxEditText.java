/*
 * An EditText that forwards every selection change to any number of registered listeners, called
 * in registration order after the superclass has updated the selection.
 */
package com.zaldanix.clusbsync.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;

public class ClxEditText extends EditText{
    private static final String TAG = "ClxEditText";

    private ArrayList<OnSelectionChangedListener> SelectionChangedListeners = new ArrayList<ClxEditText.OnSelectionChangedListener>();
    
    public ClxEditText(Context context) {
        super(context);
    }

    public ClxEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClxEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public ClxEditText (Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);

        // The null check matters if the superclass constructor changes the selection before this
        // class's field initializer has created the list.
        if(SelectionChangedListeners != null && SelectionChangedListeners.size() > 0) {
            // Listeners must not add or remove listeners inside the callback, since the for-each
            // iterator would then throw ConcurrentModificationException.
            for(OnSelectionChangedListener listener: SelectionChangedListeners) {
                listener.onSelectionChanged(this, selStart, selEnd);
            }
        }
    }
    
    public void addSelectionChangedListener(OnSelectionChangedListener listener) {
        // Null is ignored; the same listener added twice is called twice per change, and one
        // remove call drops only one entry.
        if(listener != null)
            SelectionChangedListeners.add(listener);
    }
    
    public void removeSelectionChangedListener(OnSelectionChangedListener listener) {
        if(listener != null)
            SelectionChangedListeners.remove(listener);
    }
    
    public interface OnSelectionChangedListener {
        void onSelectionChanged(EditText widget, int selStart, int selEnd);
    }
}
