package com.zaldanix.clusbsync.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.controls.CategoryLineView;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase.CategoryInfo;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;

import java.util.ArrayList;

/**
 * Show a generic option list.  Old method by passing in the array of values 
 * or a newer method allowing a icon and formatted line to be shown as well.
 */
public class GenericOptionList extends Dialog
{
  public final static String TAG = "GenericOptionList";
  
  public final static int SIZE_NORMAL = 0;
  public final static int SIZE_LARGE  = 1;
  public final static int SIZE_ICON   = 2;
  public final static int SIZE_SMALL  = 3;
        
  private ListView m_cListViewOptions = null;
  private GenericOptionAdapter m_cAdapter = null;
  private int  m_iSize               = SIZE_NORMAL;
  private int  m_iLayoutResourceID   = R.layout.generic_option_entry;
  private boolean m_bMultiSelect = false;
  
  private Handler m_handler = null;
  private boolean m_bOnCreateCalled = false;
  
  // Appears for backwards compatibility.
  public Object[] m_oOptions    = null;    // Old method of sending all the strings for the options
  /**
   * This is null unless a single-select click ended the dialog.
   */
  public Object   m_oResult     = null;  // The option selected
  public String   m_sTitle      = null;    // The title of the dialog (colored bar)
  public boolean  m_bCanceled   = false;
  public String   m_sMessagePrompt = null; // The text prompt in the middle of page above the options
  public boolean  m_bSelected[] = null;    // The flags for if the options are selected
  protected int   m_iIndex = -1;           // The default index to hightlight
  protected int   m_iImageWidth  = 0;      // The image width used
  protected int   m_iImageHeight = 0;      // THe image height used
  protected OnShowListener m_cOnShowListener = null; // Called after the dialog is shown and visible to the user
  public int      m_iHapticModeOnShow = -1;  // The Haptic mode to apply ontop of the list when it's shown
  public boolean  m_bBackPressed = false;  // If the back button was pressed
  /**
   * Unfiled is recognized by special code 100; the rule applies only to lists of CategoryInfo.
   */
  private boolean m_bUnfiledAsSingle = true; // If "Unfiled" (Category ID 100) when selected then it will deselect everything else
  public boolean  m_bLongClick = false;    // If the user long clicked on the item
  public boolean  m_bShowSelected = true;  // If the selected item is highlighted
  
  // The context will be the main activity most likely.
  private Context m_cContext;
  private int m_iThemeID = 0;
  
  // To handle the scaling for devices we need to calculate this
  protected float m_fDensity = 0;
  
    public GenericOptionList(Context cContext, Object[] oOptions, int iThemeID) 
    {
      super(cContext);
      m_oOptions = oOptions;
      m_cContext = cContext;
      this.m_iThemeID = iThemeID;
      
      // Creating the handler can fail, so ignore any error
      try
      {
        // Handler() binds to the calling thread's Looper and throws on a thread without one. In
        // that case m_handler stays null and the empty-list auto-dismiss in onStart() is skipped.
        m_handler = new Handler();
      } catch (Exception e) {}
    }
    
    /**
     * updateOptions(), which onCreate() also runs, may replace this with SIZE_ICON depending on
     * the option types.
     */
    public void setSize(int iSize)
    {
      m_iSize = iSize;
    }
  
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
      super.onCreate(savedInstanceState);
  
      // requestWindowFeature() must run before setContentView(). With no title, the title bar is
      // removed entirely instead of left empty.
      if(m_sTitle == null)
        requestWindowFeature(Window.FEATURE_NO_TITLE);
      else
        setTitle(m_sTitle);
      
      Log.d(TAG,"onCreate()");
      setContentView(R.layout.generic_option_list);

      findViewById(R.id.linearLayoutButton).setVisibility(m_bMultiSelect ? View.VISIBLE : View.GONE);
      m_cListViewOptions = ((ListView)findViewById(R.id.ListViewOptions));
      
      // Only set the Adapter if it's been more recently updated
      if(m_cAdapter != null)
        m_cListViewOptions.setAdapter(m_cAdapter); // Render the list or more accurate fill the GUI list
      
      if(getMultiSelect())
      {
        m_cListViewOptions.setVerticalScrollBarEnabled(true);
        // setScrollBarFadeDuration() is available only from API 16, so older versions keep the
        // default fade.
        if (App.GetSdkVersion() >= 16)
          setListScrollBarFadeDuration(5000);
      }
      
      // Build the adapter for the options
      updateOptions(m_oOptions);
      
      // Reset on every creation so a long click from an earlier showing is not reported again.
      m_bLongClick = false; // Default onItemClick() will be called not onItemLongClick()
      m_cListViewOptions.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
          @Override
          public void onItemClick(AdapterView<?> adapterView, View view, int iPosition, long lID)
          {
            m_bLongClick = false; // Default onItemClick() will be called not onItemLongClick()
            onItem(iPosition, lID);
          }
      });

      m_cListViewOptions.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
      {
          @Override
          public boolean onItemLongClick(AdapterView<?> adapterView, View view, int iPosition, long lID)
          {
            m_bLongClick = true; // The user long clicked on the item
            onItem(iPosition, lID);
            // Returning true consumes the long press so no ordinary click follows it. m_bLongClick
            // stays true for the code that reads the result.
            return true;
          }
       });
      
      setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          // Only a single-select cancel counts as canceled. In multi-select mode, back or an
          // outside touch ends the dialog like OK does, and callers read the checked flags.
          if(m_bMultiSelect == false)
            m_bCanceled = true;
        }
      });
      
      findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v) 
        {
          dismiss();
        }
      });

      findViewById(R.id.buttonAll).setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v) 
        {
          onSelectAll();
        }
      });      

      findViewById(R.id.buttonNone).setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v) 
        {
          onSelectNone();
        }
      });
      
      if(BaseActivity.isThemeBlack(m_iThemeID))
      {
        ((Button)findViewById(R.id.buttonAll)).setTextColor(getContext().getResources().getColor(R.color.black));
        ((Button)findViewById(R.id.buttonNone)).setTextColor(getContext().getResources().getColor(R.color.black));
        ((Button)findViewById(R.id.buttonOK)).setTextColor(getContext().getResources().getColor(R.color.black));
        
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.linearLayoutOptionListMain);
        linearLayout.setBackgroundResource(R.color.gray);
        linearLayout.setPadding(2, 2, 2, 2);
        
        m_cListViewOptions.setDivider(new ColorDrawable(getContext().getResources().getColor(R.color.gray)));
        m_cListViewOptions.setDividerHeight(1);
      }
      
      findViewById(R.id.linearLayoutButton).setBackgroundColor(getContext().getResources().getColor(R.color.white));
      
      if(m_bMultiSelect)
      {
        DisplayMetrics dm = App.getDisplayMetrics(getContext(), false);
        
        int iMaxHeight = (int) (dm.heightPixels - 143*dm.density); // At bottom the buttons will be showing
        if(App.isEdgeToEdge() == true)
        {
          View rootView = App.getRootView(this);

          // You need to deduct the Android action bar height from iMaxHeight
          iMaxHeight -= App.getSystembarHeight(rootView) + App.getNavigationBarHeight(rootView);
        }
        
        Log.d(TAG,"onCreate() Setting MaxHeight for ListView: " + iMaxHeight + " (dm.Height=" + dm.heightPixels + ", dm.Width=" + dm.widthPixels + ")");
      }

      m_bOnCreateCalled = true;
    } // End of onCreate()

    public void updateOptions(Object[] oOptions)
    {
      m_oOptions = oOptions;
      // A new adapter is built every time, and it is attached at once only if the list view
      // already exists.
      m_cAdapter = new GenericOptionAdapter();
      
      // The list view is null until onCreate() has run
      if(m_cListViewOptions != null)
        m_cListViewOptions.setAdapter(m_cAdapter);
      // The image size is recomputed from scratch, so a previous list's icon sizes do not carry
      // over.
      m_iImageWidth = 0;
      m_iImageHeight = 0;
      
      // Create the flags for which options are selected
      if(oOptions != null && oOptions.length > 0)
      {
        int iOptions = m_oOptions.length;
        
        // This is for setting the size based on the option type
        if(oOptions[0] instanceof CategoryInfo)
          setSize(SIZE_ICON);
        else if(oOptions[0] instanceof MenuItem)
          setSize(SIZE_ICON);
        else if(oOptions[0] instanceof GenericOption)
        {
          boolean bFoundIcon = false;
          boolean bFoundArrayColors = false;
          // Each element is cast on its own, so an Object[] that holds GenericOptions works as
          // well as a GenericOption[].
          for(Object oEntry : oOptions)
          {
            GenericOption option = (GenericOption)oEntry;
            if(option.m_iIconID != 0 || option.m_cIconDrawable != null)
              bFoundIcon = true;
            
            if(option.m_arrayColors != null && option.m_arrayColors.size() > 0)
              bFoundArrayColors = true;
            
            if(option.m_cIconDrawable != null)
            {
              if(option.m_cIconDrawable.getIntrinsicHeight() > m_iImageHeight)
                m_iImageHeight = option.m_cIconDrawable.getIntrinsicHeight();
              
              if(option.m_cIconDrawable.getIntrinsicWidth() > m_iImageWidth)
                m_iImageWidth = option.m_cIconDrawable.getIntrinsicWidth();
            }
          }
          
          if(bFoundIcon == true || bFoundArrayColors == true)
            setSize(SIZE_ICON);
        }
        
        // The selection flags are seeded from each option's m_bChecked so a previous selection
        // shows again. Plain objects always start unselected. An empty or null list leaves
        // m_bSelected null, which turns off highlighting in getView().
        m_bSelected = new boolean[iOptions];
        for(int i = 0 ; i < iOptions; i++)
        {
          // Added to show previous selection
          if(m_oOptions[i] instanceof GenericOption)
            m_bSelected[i] = ((GenericOption)m_oOptions[i]).m_bChecked;
          else if(m_oOptions[i] instanceof CategoryInfo)
            m_bSelected[i] = ((CategoryInfo)m_oOptions[i]).m_bChecked;
          else
            m_bSelected[i] = false;
        } // End of for(int i = 0 ; i < iOptions; i++)
      }
      else
      {
        m_bSelected = null;
      }
      
      // If the image width or height are too big to display then reduce them down
      int iBitMaxSize = (int) (64.0f * App.getDisplayMetrics(getContext()).density);
      if(m_iImageHeight > iBitMaxSize || m_iImageWidth > iBitMaxSize)
      {
        m_iImageHeight = iBitMaxSize;
        m_iImageWidth = iBitMaxSize;
      }
    } // End of updateOptions()
    
    @Override
    protected void onStart() 
    {
      super.onStart();
      
      Log.d(TAG,"onStart()");
      
      m_bBackPressed = false;
      
      setTitle(m_sTitle);
      
      final TextView cTextViewMessage = (TextView)findViewById(R.id.TextViewMessagePrompt);
      if(m_sMessagePrompt != null && m_sMessagePrompt.length() > 0)
      {
        cTextViewMessage.setText(m_sMessagePrompt);
        cTextViewMessage.setVisibility(View.VISIBLE);
      }
      else
        cTextViewMessage.setVisibility(View.GONE);
      
      
      // m_cAdapter is never null here, because onCreate() always runs updateOptions(). Refreshing
      // here shows flags changed while the dialog was hidden.
      m_cAdapter.notifyDataSetChanged();
      
      // Set the scroll position to the index that should be visible
      // However before setting it make sure you are inside the size of the list
      if(m_iIndex >= 0 && m_iIndex < m_cListViewOptions.getCount())
        m_cListViewOptions.setSelection(m_iIndex);
      
      // For a GenericOptionList we need to pop the options if it's empty.
      if(m_oOptions == null || m_oOptions.length == 0)
        if(m_handler != null)
          m_handler.post(new Runnable()
          {
            public void run() { dismiss(); }
          });
    } // End of onStart()
    
    @Override
    protected void onStop() 
    {
      Log.d(TAG,"onStop()");
      
      super.onStop();
    }
    
    /**
     * If you want to allow multiple selections from the list
     * @param bEnabled
     */
    public void setMultiSelect(boolean bEnabled)
    {
      m_bMultiSelect = bEnabled;
      
      // Before onCreate() the views do not exist yet, so only the flag is stored; onCreate()
      // applies it when it builds the button bar.
      if(m_bOnCreateCalled)
      {
        findViewById(R.id.linearLayoutButton).setVisibility(m_bMultiSelect ? View.VISIBLE : View.GONE);
        m_cListViewOptions.setVerticalScrollBarEnabled(m_bMultiSelect);
       
        if (App.GetSdkVersion() >= 16)
          setListScrollBarFadeDuration(5000);
      }
    }
    
    /**
     * Set the scroll bar fade duration.  
     * @param lMillisecond
     */
    private void setListScrollBarFadeDuration(int lMillisecond)
    {
      m_cListViewOptions.setScrollBarFadeDuration(5000);
    }
    
    /**
     * Check if the dialog will return immediately if the user makes a selection
     * or it will return after every option is selected or deselected.
     * @return If true then you need to use okay or cancel button.
     */
    public boolean getMultiSelect()
    {
      return m_bMultiSelect;
    }
    
    /**
     * Convert DIP units to pixels
     * 
     * @param iPixels The value in DIP units
     * @return The value in pixels
     */
    protected int dipToPixel(int iPixels)
    {
      // If we do not know the density then get it
      if(m_fDensity == 0.0f)
      {
        // Get the density for scaling if needed
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        m_fDensity = dm.density;
      }
      
      return (int)(iPixels * m_fDensity);
    }

    /**
     * This will allow you to specifiy which item in the list should be highlighted.
     * @param iIndex The index from the m_oOptions object.
     */
    public void setDefaultIndex(int iIndex)
    {
      m_iIndex = iIndex;
    }

    /**
     * Show the dialog, then notify the show listener and apply the haptic feedback if set.
     */
    public void show()
    {
      super.show();
      
      Log.d(TAG,"show()");

      // The listener runs synchronously, right after super.show() returns.
      if(m_cOnShowListener != null)
        m_cOnShowListener.onShow(this);
      
      if(m_iHapticModeOnShow >= 0)
      {
        try
        {
          Handler handlerForHaptic = new Handler();
          // The 100 ms delay lets the list finish appearing before the haptic fires. The Handler
          // is created on the calling thread, and a failure here is only logged so show() still
          // succeeds.
          handlerForHaptic.postDelayed(new Runnable() 
          {
            public void run() { m_cListViewOptions.performHapticFeedback(m_iHapticModeOnShow); }
          }, 100);
        } 
        catch (Exception e) 
        {
          Log.e(TAG,"show()",e);
        }
      } // End of if(m_iHapticModeOnShow >= 0)
    }
    
    /**
     * Allow a listener to notify the main context that the options are now visible to 
     * the user.
     */
    public static interface OnShowListener
    {
      public void onShow(DialogInterface dialog);
    }
    
    /**
     * Allow a listener to notify the main context that the options are now visible to 
     * the user.
     */
    public void setOnShowListener(OnShowListener onShowListener)
    {
      m_cOnShowListener = onShowListener;
    }
    
    /**
     * Notify the caller that the back button was pressed.
     */
    public void onBackPressed()
    {
      Log.d(TAG,"onBackPressed()");
      // The flag is set before super.onBackPressed(), which cancels and dismisses the dialog, so
      // cancel and dismiss listeners already see it. onStart() clears it for the next showing.
      m_bBackPressed = true;
      super.onBackPressed();
    }
        
    /**
     * An adapter for the options so we can not only use a string array
     * but add icons to the options
     *
     */
    private class GenericOptionAdapter extends BaseAdapter
    {
      @Override
      public int getCount() 
      {
        // The count is read live from m_oOptions, so the adapter follows whatever array
        // updateOptions() stored last.
        if(m_oOptions != null)
          return m_oOptions.length;
        else
          return 0;
      }

      @Override
      public Object getItem(int iPosition) 
      {
        return m_oOptions[iPosition];
      }

      @Override
      public long getItemId(int iPosition) 
      {
        // The row ID is the position, so the lID passed to onItem() always equals iPosition.
        return iPosition;
      }

      public View getView(int iPosition, View convertView, ViewGroup parent)
      {
        final Object oOption = getItem(iPosition);
        GenericOption option = null;
        CategoryInfo cat = null;

        if(convertView == null)
        {
          // Rows are recycled, so every branch below must set visibility and text both ways;
          // otherwise a reused row keeps the previous option's state. Fonts are applied only once,
          // on inflation.
          convertView = View.inflate(m_cContext, m_iLayoutResourceID, null);
          BaseActivity.updateAllFonts((ViewGroup) convertView);
        }
        
        int iBackgroundResource = R.drawable.general_option_background;
        if(BaseActivity.isThemeBlack(m_iThemeID) == true)
          iBackgroundResource = R.drawable.general_option_background_black;
        
        TextView textViewOption = (TextView)convertView.findViewById(R.id.TextViewOption);
        
        // Checking to see if the object from the list is a generic option structure or not
        // if not go with the text output only.
        if(oOption != null)
        {
          // The row text is the object's toString(), so GenericOption rows show m_sLabel and
          // MenuItem rows are replaced by their title below.
          textViewOption.setText(oOption.toString());
          
          if(BaseActivity.isThemeBlack(m_iThemeID) == true)
            textViewOption.setTextColor(getContext().getResources().getColor(R.color.white));
          
          if(oOption instanceof GenericOption)
            option = (GenericOption)oOption;
          else if(oOption instanceof CategoryInfo)
            cat = (CategoryInfo)oOption;
        }
        
        // SIZE_SMALL sets no size, so the layout's default text size applies.
        if(m_iSize == SIZE_LARGE)
          textViewOption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30); // 30 for Large
        else if(m_iSize == SIZE_ICON || m_iSize == SIZE_NORMAL)
          textViewOption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        
        if(m_iSize != SIZE_ICON)
        {
          convertView.findViewById(R.id.ImageViewIcon).setVisibility(View.GONE);
          convertView.findViewById(R.id.LinearLayoutCategory).setVisibility(View.GONE);
          // Non-icon rows get a 50 dip minimum height, because no icon or category box gives them
          // height.
          convertView.setMinimumHeight(dipToPixel(50));
        }
        
        if(m_iSize == SIZE_ICON)
        {
          ImageView imageIcon = (ImageView)convertView.findViewById(R.id.ImageViewIcon);
          LinearLayout linearCat = (LinearLayout)convertView.findViewById(R.id.LinearLayoutCategory);
          // A recycled row may have hidden the icon for an option without one
          imageIcon.setVisibility(View.VISIBLE);
          
          if(cat != null)
          {
            linearCat.getLayoutParams().height = dipToPixel(40);
            linearCat.getLayoutParams().width =  dipToPixel(40);
            // A category with no color that is either ID 0 or special code 90 gets no box.
            // INVISIBLE keeps its 40 dip slot so labels stay aligned with the other rows.
            if(cat.m_iColor == 0 && (cat.m_lID == 0 || cat.m_iSpecialCode == Categories.SPECIALCODE_ALLCATEGORIES))
              linearCat.setVisibility(View.INVISIBLE);
            else
              Utility.createCategoryBox(m_cContext, linearCat, cat.m_iColor, cat.m_iColorBorder);
            
            if(imageIcon != null) // Sometimes missing?
              imageIcon.setVisibility(View.GONE);
          }
          else if(oOption instanceof MenuItem)
          {
             MenuItem item = (MenuItem)oOption;
             Drawable icon = item.getIcon();
             if(icon != null)
               imageIcon.setImageDrawable(icon);
              
             textViewOption.setText(item.getTitle());
          }
          else if(option != null)
          {
            // The option's color is a category but the color cannot be set
            // if the user provided a icon, or a pre-defined category
            // Check if the caller has predefined a CategoryInfo structure
            if(option.m_cCategoryInfo != null)
            {
              Utility.createCategoryBox(m_cContext, linearCat, option.m_cCategoryInfo.m_iColor, option.m_cCategoryInfo.m_iColorBorder);
              
              if(imageIcon != null) // Sometimes missing?
                imageIcon.setVisibility(View.GONE);
            }
            else
            {
              if(option.m_cIconDrawable != null)
                imageIcon.setImageDrawable(option.m_cIconDrawable);
              else if(option.m_iIconID != 0)
                imageIcon.setImageDrawable(m_cContext.getResources().getDrawable(option.m_iIconID));
              else
                imageIcon.setVisibility(View.INVISIBLE);
              
              // Some of our icons might be larger than the GenericOption will resize to so force them to the computed image size
              if(m_iImageHeight != 0 && m_iImageWidth != 0)
              {
                imageIcon.getLayoutParams().width = m_iImageWidth;
                imageIcon.getLayoutParams().height = m_iImageHeight;
              }
              
              if(linearCat != null)
                linearCat.setVisibility(View.GONE);
            }
            
            // Display the selection text if needed
            if(option.m_sSelection != null && option.m_sSelection.length() > 0)
            {
              ((TextView)convertView.findViewById(R.id.TextViewSelection)).setText(option.m_sSelection);
              if(BaseActivity.isThemeBlack(m_iThemeID) == true)
                ((TextView)convertView.findViewById(R.id.TextViewSelection)).setTextColor(getContext().getResources().getColor(R.color.white));
              
              if(option.m_iMaxLines > 0)
                ((TextView)convertView.findViewById(R.id.TextViewSelection)).setMaxLines(option.m_iMaxLines);
              
              convertView.findViewById(R.id.LinearLayoutSelection).setVisibility(View.VISIBLE);
            }
            else
              convertView.findViewById(R.id.LinearLayoutSelection).setVisibility(View.GONE);
            
            // If we have an array of colors then we will display a category line
            if(option.m_arrayColors != null && option.m_arrayColors.size() > 0)
            {
              CategoryLineView categoryLineView = (CategoryLineView)convertView.findViewById(R.id.CategoryLineViewCategory);
              categoryLineView.clearColors();
              for(Integer iColor : option.m_arrayColors)
                categoryLineView.addColor(iColor);
              categoryLineView.setVisibility(View.VISIBLE);

              // When a color line is shown, an empty icon slot is removed so the line can use that
              // space.
              if(imageIcon.getVisibility() == View.INVISIBLE)
                imageIcon.setVisibility(View.GONE);
            } // End of if(option.m_arrayColors != null && option.m_arrayColors.size() > 0)
            else
              convertView.findViewById(R.id.CategoryLineViewCategory).setVisibility(View.GONE);

          } // End of if(option != null)
        } // End of if(m_iSize == SIZE_ICON)
        
        // Determine the checked state and whether the checkbox shows
        boolean bChecked = false;
        boolean bActive = false;
        boolean bCheckBoxVisible = false;
        
        if(option != null || cat != null || m_bMultiSelect == true)
        {
          if(option != null)
          {
            bChecked = option.m_bChecked;
            bActive = option.m_bActive;
            bCheckBoxVisible = option.m_bCheckable;
          }
          else if(cat != null)
          {
            bChecked = cat.m_bChecked;
            bActive = cat.m_bChecked;
          }
          else if(m_bMultiSelect == true && m_bSelected != null) // It's generic so it can be anything including previous settings
          {
            bChecked = m_bSelected[iPosition];
            bCheckBoxVisible = true;
          }
          
          // Any time multi-select is enable the checkbox will show up
          if(bChecked == true || m_bMultiSelect == true)
            bCheckBoxVisible = true;
            
          convertView.findViewById(R.id.checkBoxCheck).setVisibility(bCheckBoxVisible ? View.VISIBLE : View.GONE);
          if(bCheckBoxVisible == true)
          {
            ((CheckBox)convertView.findViewById(R.id.checkBoxCheck)).setChecked(bChecked);
            
            // Allow a margin to the right so the text does not hide under the checkbox
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)textViewOption.getLayoutParams();
            // This margin is in raw pixels, not dip.
            layoutParams.rightMargin = 50;
          }
          
          // Display the selection text if needed
          if(option != null && option.m_sSelection != null && option.m_sSelection.length() > 0)
          {
            ((TextView)convertView.findViewById(R.id.TextViewSelection)).setText(option.m_sSelection);
            if(BaseActivity.isThemeBlack(m_iThemeID) == true)
              ((TextView)convertView.findViewById(R.id.TextViewSelection)).setTextColor(getContext().getResources().getColor(R.color.white));

            if(option.m_iMaxLines > 0)
              ((TextView)convertView.findViewById(R.id.TextViewSelection)).setMaxLines(option.m_iMaxLines);
            
            convertView.findViewById(R.id.LinearLayoutSelection).setVisibility(View.VISIBLE);
          }
          else
            convertView.findViewById(R.id.LinearLayoutSelection).setVisibility(View.GONE);
          
        } // End of if(option != null || cat != null || m_bMultiSelect == true)

        // Handle the highlighting of all the active items.
        if(m_bMultiSelect == true || m_bSelected == null)
        {
          // Default to not having anything extra to highlight the active options
          convertView.setBackgroundResource(iBackgroundResource);
        }
        else
        {
          if(m_bSelected[iPosition] && m_bShowSelected)
            convertView.setBackgroundResource(R.drawable.general_option_background_active);
          else
            convertView.setBackgroundResource(iBackgroundResource);
        }
        
        return convertView;
      } // End of getView()
    } // End of private class GenericOptionAdapter extends BaseAdapter

    public static class GenericOption
    {
      public long    m_lID         = 0;    // The ID for future reference
      public String  m_sID         = null; // The ID for future reference
      public String  m_sLabel      = null;
      public int     m_iIconID = 0;
      public Drawable m_cIconDrawable = null; // The icon to display if it's set to ICON mode
      public CategoryInfo m_cCategoryInfo = null; // A category whose color box is shown in SIZE_ICON mode
      public boolean m_bChecked = false; // Nice to have the ability to pass in the checked state for the option and not just if the user made a choice
      public boolean m_bActive = false;  // The active flag (used as a highlight to show current selection)
      public String  m_sSelection = null; // An optional second line used
      public int     m_iMaxLines = 0;      // This can force the second line to only allow a certain number of lines (useful when having to truncate the results)
      public ArrayList<Integer> m_arrayColors = null; // This will display a pattern of lines for each category colro included in the line
      /**
       * In single-select mode, a checkable option still dismisses on click unless
       * m_bIsMultiSelectable is also set.
       */
      public boolean m_bCheckable = false; // Some options in the options list could be another divider where it's not clickable and default the checkbox to false
      public Object  m_oObject = null; // An Object for use or an additional field.
      public boolean m_bIsMultiSelectable = false; // Together with m_bCheckable, clicking toggles the option instead of dismissing the dialog.
      
      public GenericOption(long lID, String sLabel)
      {
        m_sLabel = sLabel;
        m_lID = lID;
      }
      
      public GenericOption(String sID, String sLabel)
      {
        m_sID = sID;
        m_sLabel = sLabel;
      }
      
      public GenericOption(long lID, String sLabel, int iIconID)
      {
        m_sLabel = sLabel;
        m_lID = lID;
        m_iIconID = iIconID;
      }
      
      public GenericOption(long lID, String sLabel, int iIconID, boolean bCheckable)
      {
        m_sLabel = sLabel;
        m_lID = lID;
        m_iIconID = iIconID;
        m_bCheckable = bCheckable;
      }
      
      public GenericOption(long lID, String sLabel, Object oObject)
      {
        m_lID = lID;
        m_sLabel = sLabel;
        m_oObject = oObject;
      }
      
      public String toString()
      {
        return m_sLabel;
      }
      /**
       * Set the optional selection line used in the generic options list
       * @param sSelection The setting to display
       */
      public void setSelection(String sSelection)
      {
        m_sSelection = sSelection;
      }
      
      /**
       * The list is created on first use. Any color added makes updateOptions() switch the dialog
       * to SIZE_ICON.
       */
      public void addColor(int iColor)
      {
        if(m_arrayColors == null)
          m_arrayColors = new ArrayList<Integer>();
        
        m_arrayColors.add(iColor);
      }
    } // End of static public class GenericOption
    
    /**
     * The user selected/clicked on the item so we now need to notify anyone
     * with the result if the user made a single selection or let them know
     * @param iPosition So you know which option it is
     * @param lID The row ID of the clicked item
     */
    private void onItem(int iPosition, long lID)
    {
      int iOptions = m_oOptions.length;
      Object oOption = m_oOptions[iPosition];
      
      boolean bIsMultiSelectable = false;
      // A GenericOption that is both m_bCheckable and m_bIsMultiSelectable toggles in place even
      // when the dialog is single-select. Clicking it leaves the dialog open and m_oResult
      // unchanged; every other option in single-select mode still returns and dismisses.
      if(oOption instanceof GenericOption && ((GenericOption)m_oOptions[iPosition]).m_bCheckable && ((GenericOption)m_oOptions[iPosition]).m_bIsMultiSelectable)
        bIsMultiSelectable = true;

      // A single selection returns the option and dismisses the dialog,
      // otherwise the option is toggled.
      if(m_bMultiSelect == false && bIsMultiSelectable == false)
      {
        // The result is stored before dismiss() so that dismiss listeners can already read
        // m_oResult. It stays null when the dialog closes any other way.
        m_oResult = m_oOptions[iPosition];
        dismiss();
        
        return;
      }

      // Toggle the checked state of the clicked option
      if(m_oOptions[iPosition] instanceof GenericOption)
      {
        GenericOption gOption = (GenericOption)m_oOptions[iPosition];
        if(gOption.m_bChecked == false)
        {
          gOption.m_bActive = true;  // Set to true on the first click
          gOption.m_bChecked = true;
        }
        else // The selected is still active and the item was previously checked
        {
          gOption.m_bActive = false;  // Set to false on the second click to deselect
          gOption.m_bChecked = false;
        }
        m_cAdapter.notifyDataSetChanged();
      }
      else if(m_oOptions[iPosition] instanceof CategoryInfo)
      {
        CategoryInfo category = (CategoryInfo)m_oOptions[iPosition];
        if(category.m_bChecked == false)
          category.m_bChecked = true;
        else // The item was previously checked
          category.m_bChecked = false;
          
        // If category is unfiled (Special code 100) then uncheck the others
        if(category.m_iSpecialCode == Categories.SPECIALCODE_UNFILED && category.m_bChecked == true && m_bUnfiledAsSingle == true)
        {
          // When Unfiled (special code 100) becomes checked, every other option is unchecked. This
          // cast assumes every option in the list is a CategoryInfo; a mixed list throws
          // ClassCastException here.
          for(int i = 0; i < iOptions; i++)
            if(i != iPosition)
              ((CategoryInfo) m_oOptions[i]).m_bChecked = false;
        }
        else if(category.m_iSpecialCode != Categories.SPECIALCODE_UNFILED && m_bUnfiledAsSingle == true)
        {
          // Checking or unchecking any ordinary category clears Unfiled. For example, with options
          // {Work, Unfiled(checked)}, clicking Work checks Work and unchecks Unfiled. Like the
          // loop above, this cast requires an all-CategoryInfo list.
          for(int i = 0; i < iOptions; i++)
            if(((CategoryInfo) m_oOptions[i]).m_iSpecialCode == Categories.SPECIALCODE_UNFILED)
            {
              ((CategoryInfo) m_oOptions[i]).m_bChecked = false;
              break; // If we found it and adjusted then stop since we can only have one unfiled
            }
        }

        m_cAdapter.notifyDataSetChanged();
      }
      
      // m_bSelected is toggled as well as the option's own flag. For plain objects this array is
      // the only record of the choice; for GenericOption and CategoryInfo both are kept in step.
      if(m_bMultiSelect == true && m_bSelected != null)
      {
        if(m_bSelected[iPosition])
          m_bSelected[iPosition] = false;
        else
          m_bSelected[iPosition] = true;

        // Tell the adapter that the new option clicked on should
        // be highlighted or not highlighted.
        m_cAdapter.notifyDataSetChanged();
      } // End of if(m_bSelected != null)
    } // End of onItem()

    /**
     * Allow the caller to have the GenericOptionList not overlay the Search field
     * @return false
     */
    public boolean onSearchRequested()
    {
      // Return false and don't go into search mode
      return false; 
    }
    
    /**
     * Highlight all the items in the dialog
     */
    private void changeSelectionAll(boolean bActive)
    {
      // Select All and None update m_bSelected and the per-object flags together, keeping them in
      // step the same way onItem() does.
      if(m_oOptions == null)
        return;

      int iTotal = m_oOptions.length;
      for(int i=0; i<iTotal; i++)
      {
        if(m_bSelected != null)
          m_bSelected[i] = bActive;
        
        if(m_oOptions[i] instanceof GenericOption)
        {
          ((GenericOption)m_oOptions[i]).m_bChecked = bActive;
          ((GenericOption)m_oOptions[i]).m_bActive = bActive;
        }
        else if(m_oOptions[i] instanceof CategoryInfo)
        {
          ((CategoryInfo)m_oOptions[i]).m_bChecked = bActive;
        }
      } // End of for
      
      if(m_cAdapter != null)
        m_cAdapter.notifyDataSetChanged();
    }
    
    /**
     * Select all button pressed
     */
    private void onSelectAll()
    {
      changeSelectionAll(true);
    }
    
    /**
     * Select none button pressed
     */
    private void onSelectNone()
    {
      changeSelectionAll(false);
    }
    
    /**
     * If you want the 'Unfiled' category (currently just ID 100) when selected then it will deselect everything else
     * @param bUnfiledAsSingle If true then "Unfiled" is a single item, if false then "Unfiled" can be selected with other categories.
     */
    public void setUnfiledAsSingle(boolean bUnfiledAsSingle)
    {
      m_bUnfiledAsSingle = bUnfiledAsSingle;
    }
}
