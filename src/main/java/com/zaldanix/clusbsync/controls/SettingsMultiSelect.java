/*
 * Shows a settings row whose description lists the labels of the checked options, for example "A,
 * C", or a placeholder when none are checked. It holds a list of GenericOption objects and their
 * m_bChecked flags. Clicking the row opens the hosting BaseActivity's generic selection dialog
 * over that same list. When the dialog returns a result, the description is rebuilt from the
 * flags.
 */
package com.zaldanix.clusbsync.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.dialogs.GenericOptionList.GenericOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SettingsMultiSelect extends SettingsClickable
{
    public static final String TAG = "SettingsMultiSelect";

    /**
     * Live list of options, in display order, that is passed directly to the selection dialog.
     */
    private ArrayList<GenericOption> m_arrayOptions = new ArrayList<GenericOption>();
    /**
     * Placeholder shown when nothing is checked; it defaults to R.string.None.
     */
    private String m_sNoOptionsSelectedText = null;

    public SettingsMultiSelect(Context context)
    {
        super(context);
        // The superclass constructor has already run its own initialize(attrs); this no-argument
        // method is a separate method, not an override.
        initialize();
    }

    public SettingsMultiSelect(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize();
    }

    public SettingsMultiSelect(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize()
    {
        m_sNoOptionsSelectedText = getContext().getString(R.string.None);

        setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SettingsMultiSelect.this.onClick();
            }
        });
    }

    /**
     * Sorting, adding and clearing options leave the description unchanged until optionsUpdated is
     * called.
     */
    public void sortOptions(Comparator<GenericOption> comparator)
    {
        Collections.sort(m_arrayOptions, comparator);
    }

    public void addOption(GenericOption option)
    {
        m_arrayOptions.add(option);
    }

    public void clearOptions()
    {
        m_arrayOptions.clear();
    }

    public void setNoOptionsSelectedText(String sText)
    {
        // The shown description is not refreshed here; it changes on the next update.
        m_sNoOptionsSelectedText = sText;
    }

    /**
     * The description is rebuilt even when no option has this ID.
     */
    public void selectOption(long lOptionID, boolean bSelected)
    {
        GenericOption option = getOption(lOptionID);
        if( option != null )
            option.m_bChecked = bSelected;

        updateDescription();
    }

    public void toggleOption(long lOptionID)
    {
        GenericOption option = getOption(lOptionID);
        if( option != null )
            option.m_bChecked = ! option.m_bChecked;

        updateDescription();
    }

    /**
     * Linear search; if two options share an ID, the first one is returned.
     */
    public GenericOption getOption(long lOptionID)
    {
        for(GenericOption option: m_arrayOptions)
        {
            if( option.m_lID == lOptionID ) return option;
        }

        return null;
    }

    /**
     * Example: options A (checked), B (unchecked) and C (checked) give "A, C". If no option is
     * checked, only the placeholder is shown.
     */
    private void updateDescription()
    {
        ArrayList<String> arrString = new ArrayList<String>();
        for(GenericOption option: m_arrayOptions)
        {
            if( option.m_bChecked )
                arrString.add(option.m_sLabel);
        }

        if( arrString.size() == 0 )
            arrString.add(m_sNoOptionsSelectedText);

        String strDescription = "";
        for(String strEntry: arrString)
        {
            if( strDescription.length() > 0 )
                strDescription += ", ";
            strDescription += strEntry;
        }

        setDescription(strDescription);
    }

    private void onClick()
    {
        // With any other context, a click does nothing.
        if( getContext() instanceof BaseActivity )
        {
            BaseActivity activity = (BaseActivity)getContext();
            // Snapshot of the checked flags, passed to the dialog as its initial selection.
            boolean[]    abCheckedItems = new boolean[m_arrayOptions.size()];
            int          nLen           = m_arrayOptions.size();
            for(int ii=0;ii<nLen;ii++)
            {
                abCheckedItems[ii] = m_arrayOptions.get(ii).m_bChecked;

                // Make every option checkable before showing the selection
                if( m_arrayOptions.get(ii).m_bCheckable == false ) m_arrayOptions.get(ii).m_bCheckable = true;
            }

            activity.showGenericSelection(m_arrayOptions, abCheckedItems, true, new BaseActivity.SelectionDlgCallback()
            {
                @Override
                public void onResult(ArrayList<Object> arrayResult, boolean[] abCheckedItems, int nButton)
                {
                    // The description is recomputed from the options' m_bChecked flags; the arrays
                    // passed to this callback are not read.
                    updateDescription();
                }

                @Override
                public void onCancel()
                {
                }
            });
        }
    }

    public ArrayList<GenericOption> getOptions()
    {
        // Returns the live list, so callers that change it must call optionsUpdated to refresh the
        // description.
        return m_arrayOptions;
    }

    public void optionsUpdated()
    {
        updateDescription();
    }

    /**
     * Get only the GenericOption objects that are currently selected
     */
    public ArrayList<GenericOption> getSelectedOptions()
    {
        // A new list in the current option order, holding the same option objects rather than
        // copies.
        ArrayList<GenericOption> selectedOptions = new ArrayList<GenericOption>();

        for(GenericOption option: m_arrayOptions)
        {
            if( option.m_bChecked ) selectedOptions.add(option);
        }

        return selectedOptions;
    }
}
