package com.zaldanix.clusbsync.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;

import java.util.ArrayList;

/**
 * Draws a horizontal selector view with simple buttons as the elements. This expects a color style set to be available.
 * The selected button will be displayed slightly different. 
 */
public class QuickOptionsHorizontalBar extends LinearLayout
{
    private static final String TAG = "QuickOptionsHorizontalBar";

    // Supported themes
    private int      m_iThemePrefID = 0;
    
    public OptionSelectedCallback OnOptionSelected = null;
    
    /**
     * Null when nothing is selected. Only setSelectedValue() and clearSelectedValue() change it.
     */
    private QuickOption SelectedOption = null;
    
    public static class QuickOption
    {
        public String Name   = "";
        public long   Value;
        public Object Tag    = null;
        public float  Weight = 1; // The weight of each element in the view to help make buttons wider and shorter, keep units the same as each other
        
        public QuickOption(String strName, long lValue)
        {
            this(strName, lValue, null);
        } // QuickOption()
        
        public QuickOption(String strName, long lValue, Object oTag)
        {
            this(strName, lValue, oTag, 1);
        } // QuickOption()
        
        public QuickOption(String strName, long lValue, Object oTag, float fWeight)
        {
            Name   = strName;
            Value  = lValue;
            Tag    = oTag;
            Weight = fWeight;
        } // QuickOption()
    } // class QuickOption
    
    /**
     * Options and Views are kept parallel. Index i holds an option and its button, in the same
     * order as the child views. setSelectedValue() relies on this.
     */
    private ArrayList<QuickOption> Options = new ArrayList<QuickOption>();
    private ArrayList<View> Views   = new ArrayList<View>();
    
    public interface OptionSelectedCallback
    {
        void onOptionSelected(QuickOption selectedOption);
    } // interface OptionSelectedCallback
    
    public QuickOptionsHorizontalBar(Context context)
    {
        super(context);
        initialize();
    }

    public QuickOptionsHorizontalBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize();
    }

    public QuickOptionsHorizontalBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initialize();
    }
    
    public QuickOptionsHorizontalBar(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        super(context, attrs, defStyle, defStyleRes);
        initialize();
    }
    
    /**
     * Perform any one-time initialization here.
     */
    private void initialize()
    {
        // Add new options as needed in the row, resize them to fill the available row.
        setOrientation(LinearLayout.HORIZONTAL);
        
        // 3 dp on each side. For example, a density of 2.0 gives 6 px.
        int iPadding = (int)(3*App.getDisplayMetrics(getContext()).density);
        setPadding(iPadding, 0, iPadding, 0);
    } // initialize()
    
    /**
     * Convenience function used to add an option button to the quick options bar. 
     * @param strName The name to display in the button.
     * @param lValue The value for this button. If this value has to do with a field's value behind the scene the UI should be updated with this value.
     * @return A generated QuickOption object.
     */
    public QuickOption addOption(String strName, long lValue)
    {
        return addOption(strName, lValue, null); 
    } // addOption()
    
    /**
     * Convenience function used to add an option button to the quick options bar. 
     * @param strName The name to display in the button.
     * @param lValue The value for this button. If this value has to do with a field's value behind the scene the UI should be updated with this value.
     * @param oTag    A tag to set in the button.
     * @return A generated QuickOption object.
     */
    public QuickOption addOption(String strName, long lValue, Object oTag)
    {
        return addOption(strName, lValue, oTag, false);
    } // addOption()
    
    /**
     * Convenience function used to add an option button to the quick options bar. 
     * @param strName The name to display in the button.
     * @param lValue The value for this button. If this value has to do with a field's value behind the scene the UI should be updated with this value.
     * @param oTag    A tag to set in the button.
     * @param bSorted True will sort from lowest to highest value.
     * @return A generated QuickOption object.
     */
    public QuickOption addOption(String strName, long lValue, Object oTag, boolean bSorted)
    {
        return addOption(strName, lValue, oTag, 1, bSorted);
    } // addOption()
    
    /**
     * Convenience function used to add an option button to the quick options bar. 
     * @param strName The name to display in the button. Can be null if the lValue is assigned some known type.
     * @param lValue The value for this button. If this value has to do with a field's value behind the scene the UI should be updated with this value. If set to 0 then the strName cannot be null.
     * @param oTag    A tag to set in the button.
     * @param bSorted True will sort from lowest to highest value.
     * @param fWeight The weight of each element in the view to help make buttons wider and shorter, keep units the same as each other.
     * @return A generated QuickOption object.
     */
    public QuickOption addOption(String strName, long lValue, Object oTag, float fWeight, boolean bSorted)
    {
        // Only logged. The option is still created and added.
        if ((strName==null || strName.length()==0) && lValue==0)
        {
            Log.d(TAG, "addOption() invalid name and value");
        } // if
        
        QuickOption option = new QuickOption(strName, lValue, oTag, fWeight);
        addOption(option, bSorted);
        return option;
    } // addOption()
    
    /**
     * Convenience function used to add an option button to the quick options bar. 
     * @param option The completed QuickOption to be created.
     */
    public void addOption(QuickOption option)
    {
        addOption(option, false);
    } // addOption()
    
    /**
     * Convenience function used to add an option button to the quick options bar. 
     * @param option The completed QuickOption to be created.
     * @param bSorted True will sort from lowest to highest value.
     */
    public void addOption(QuickOption option, boolean bSorted)
    {
        // -1 means append at the end.
        int iIndex = -1;
        
        if (option==null)
        {
            Log.d(TAG, "addOption() failed, invalid option");
            return;
        } // if
        
        boolean bFound = false;
        if (bSorted)
        {
            // Find the index to insert the new button.
            for (QuickOption opt : Options) 
            {
                // With sorting on, a duplicate value adds nothing. The value-based overloads still
                // return the new QuickOption even though it is not in the bar. Without sorting,
                // duplicates are added.
                if (option.Value==opt.Value)
                {
                    bFound = true;
                    break;
                } // if

                // Keeps the first larger value but keeps scanning so a later duplicate is still
                // found. For example, values 1, 5, 9 with a new 7 gives index 2.
                if (opt.Value>option.Value)
                {
                    if (iIndex==-1)
                    {
                        iIndex = Options.indexOf(opt);
                    } // if
                } // if
            } // for(
        } // if
        
        if (!bFound)
        {
            // The same index is used for Options, the child views and Views, which keeps all three
            // parallel.
            if (iIndex>=0)
                Options.add(iIndex, option);
            else
                Options.add(option);
            
            // Add the user interface element for this option
            float fDensity = App.getDisplayMetrics(getContext()).density;
            // 1 dp of padding. A density of 3.0 gives 3 px.
            int iLineThickness = (int)(1.0F * fDensity);
            Button button = new Button(getContext());
            button.setText(option.Name);
            button.setTag(option);
            button.setPadding(iLineThickness, iLineThickness, iLineThickness, iLineThickness);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);

            LayoutParams layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layout.weight  = option.Weight; // Allow buttons to be different sizes in the view to make shorter and longer names look OK
            // A width of 0 with a weight splits the row by weight. For example, weights 1 and 2
            // get one third and two thirds of the space inside the padding.
            layout.width   = 0;
            layout.height  = (int)(20*fDensity);
            layout.gravity = Gravity.CENTER_VERTICAL;
            button.setLayoutParams(layout);
            
            // A new button starts unselected, even if its value matches the current selection,
            // until setSelectedValue() runs again.
            updateSelectedColors(button, false);

            button.setOnClickListener(new View.OnClickListener() 
            {
                public void onClick(View v)
                {
                    // Selection goes by value. Every unsorted duplicate of this value is
                    // highlighted too.
                    onOptionSelected(option);
                }
            });
            
            if (iIndex>=0)
            {
                addView(button, iIndex);
                Views.add(iIndex, button);
            }
            else
            {
                addView(button);
                Views.add(button);
            } // else
        } // if
    } // addOption()
    
    /**
     * Update the selected color to show the current selected object.
     * @param button The button to update the color.
     * @param bSelected If true then display the text as selected.
     */
    private void updateSelectedColors(Button button, boolean bSelected)
    {
        // A theme other than 0 or 1 leaves this fully transparent color, with lightness 0.
        int iColor = 0x00000000;

        // Theme 0 is white, theme 1 is black
        switch(getThemeID())
        {
            case 0:
                iColor = getColor(bSelected ? R.color.quickoption_selected_themewhite : R.color.quickoption_unselected_themewhite);
                break;
                
            case 1:
                iColor = getColor(bSelected ? R.color.quickoption_selected_themeblack : R.color.quickoption_unselected_themeblack);
                break;
        } // switch()

        // The border is a darker shade of the background color
        Utility.ColorHSL cBorderColor = Utility.convertColor(iColor);
        // Lightness is halved, for example 0.8 becomes 0.4 and 0.3 becomes 0.15. A lightness of 0
        // would stay black, so it is set to 0.2 instead.
        if (cBorderColor.l>=0.5) cBorderColor.l*=0.5;
        else if (cBorderColor.l<0.5 && cBorderColor.l!=0) cBorderColor.l*=0.5;
        else cBorderColor.l = 0.2;
        int iBorderColor = Utility.convertColor(cBorderColor);

        // Picks the text color for contrast with the background.
        int iTextColor = Categories.isColorDark(iColor) ? Color.WHITE : Color.BLACK;
        button.setBackground(new BorderDrawable(iColor, iBorderColor, 1));
        button.setTextColor(iTextColor);
    } // updateSelectedColors()
    
    /**
     * Clear all the current option buttons from the view and overall array.
     */
    public void clear()
    {
        Options.clear();
        Views.clear();
        
        while (getChildCount()>0)
            removeViewAt(0);
    } // clear()
    
    /**
     * Called when an option button is click.
     * @param cOption The QuickOption object that was clicked on.
     */
    private void onOptionSelected(QuickOption cOption)
    {
        if (cOption!=null)
        {
            // The selection is updated before the callback, so getSelectedOption() inside the
            // callback already returns this option.
            setSelectedValue(cOption.Value);
            
            if (OnOptionSelected!=null)
            {
                OnOptionSelected.onOptionSelected(cOption);
            } // if
        } // if
    } // onOptionSelected()
    
    /**
     * The current set theme.
     * @return A THEME_ value.
     */
    private int getThemeID()
    {
        // 2 means follow the phone's theme
        if (m_iThemePrefID==2)
        {
            return App.getThemeFromPhone(getContext());
        }
        else
            return m_iThemePrefID;
    } // getThemeID()
    
    /**
     * Set the current color theme.
     * @param iThemeID A THEME_ value.
     */
    public void setThemeID(int iThemeID)
    {
        // Already drawn buttons keep their colors until they are recolored by setSelectedValue(),
        // clearSelectedValue() or a new addOption().
        m_iThemePrefID = App.getThemePrefID(iThemeID);
    } // setThemeID()
    
    /**
     * Get a color from the resources.
     * @param iColorID Resource ID for the color.
     * @return The color of the same name in the current theme.
     */
    private int getColor(int iColorID)
    {
        return getResources().getColor(iColorID);
    } // getColor()
    
    /**
     * Update the UI to match this value. After this call getSelectedValue() should return this value.
     * @param lSelectedValue The new selected value.
     */
    public void setSelectedValue(long lSelectedValue)
    {
        // Every option with this value is highlighted, and SelectedOption ends up as the last
        // match. If no option has the value, nothing is selected and getSelectedValue() returns 0.
        int iSize = Views.size();
        QuickOption option = null;
        
        Button button = null;
        
        SelectedOption = null;
        for (int i=0; i<iSize; i++)
        {
            button = (Button)Views.get(i);
            option = Options.get(i);

            if (option.Value==lSelectedValue)
            {
                updateSelectedColors(button, true);
                SelectedOption = option;
            }
            else
                updateSelectedColors(button, false);
        } // for(
    } // setSelectedValue()
    
    /**
     * Clear the current selected value so nothing is selected. 
     */
    public void clearSelectedValue()
    {
        int iSize = Views.size();
        Button button = null;
        
        SelectedOption = null;
        for (int i=0; i<iSize; i++)
        {
            button = (Button)Views.get(i);
            updateSelectedColors(button, false);
        } // for(
    } // clearSelectedValue()
    
    /**
     * Get the current selected option.
     * @return The selected QuickOption or null if none is currently selected.
     */
    public QuickOption getSelectedOption()
    {
        return SelectedOption;
    } // getSelectedOption()
    
    /**
     * Get the current selected value.
     * @return The current selected option's value. If none is selected then 0 is returned.
     */
    public long getSelectedValue()
    {
        // 0 is also returned when the selected option's value is 0. Use getSelectedOption() to
        // tell the two cases apart.
        if (SelectedOption!=null)
            return SelectedOption.Value;
        else
            return 0;
    } // getSelectedValue()
    
    /**
     * Get a more user friendly status of the current measure spec.
     * @param iMeasureSpec The current measurement width or height as sent by the system (Odd non returned values can come out for measurement sizes).
     * @return Mode text to display the measurement size.
     */
    private String getMeasureSpecDisplay(int iMeasureSpec)
    {
        // For example, a size of 480 in EXACTLY mode gives "480 EXACTLY". An unknown mode leaves
        // just the size.
        String strReturn = "";
        
        int iMode = MeasureSpec.getMode(iMeasureSpec);
        strReturn = Integer.toString(MeasureSpec.getSize(iMeasureSpec));
        switch(iMode)
        {
            case MeasureSpec.UNSPECIFIED:
                strReturn += " UNSPECIFIED";
                break;
                
            case MeasureSpec.AT_MOST:
                strReturn += " AT_MOST";
                break;
                
            case MeasureSpec.EXACTLY:
                strReturn += " EXACTLY";
                break;
        } // switch()
        
        return strReturn;
    } // getMeasureSpecDisplay()
    
    /**
     * How many buttons exist in this control. 
     * @return The number of options registered. 
     */
    public int getOptionCount()
    {
        if (Options!=null)
            return Options.size();
        else
            return 0;
    } // getOptionCount()
    
    /**
     * Get the object instance of the option at the given index.
     * @param iIndex The 0 based index to return.
     * @return The QuickOption or null if it does not exist.
     */
    public QuickOption getOption(int iIndex)
    {
        // An out-of-range index returns null instead of throwing.
        if (Options!=null && iIndex>=0 && iIndex<Options.size())
        {
            return Options.get(iIndex);
        }
        else
            return null;
    } // getOption()
} // class QuickOptionsHorizontalBar
