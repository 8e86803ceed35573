/*
 * Shows a list of options in a dialog and records what the user picks. Options can be
 * GenericOption, CategoryInfo, MenuItem, or any object drawn through its toString. In
 * single-select mode a tap stores the element in m_oResult and dismisses the dialog. In
 * multi-select mode taps flip checked flags on the option objects and in m_bSelected, and the OK,
 * All and None buttons are shown. updateOptions chooses the row size mode and seeds m_bSelected,
 * and the inner adapter reads these shared fields to draw each row. Results stay in public fields
 * and option flags for reading after dismissal.
 */
package com.zaldanix.clusbsync;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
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

import com.zaldanix.clusbsync.database.ClSqlDatabase.CategoryInfo;

import java.util.ArrayList;

public class GenericOptionList extends Dialog {
	public static final String TAG = "GenericOptionList";
	private ListView m_cListViewOptions = null;
	private GenericOptionAdapter m_cAdapter = null;
	private Context m_cContext = null;
	private int m_iSize = 0;
	/**
	 * Layout inflated by the adapter for each new row view.
	 */
	private int m_iLayoutResourceID = R.layout.generic_option_entry;
	/**
	 * Read by onCreate, onItem, the cancel listener and the adapter; change it after onCreate only
	 * through setMultiSelect so the button bar follows.
	 */
	private boolean m_bMultiSelect = false;
	/**
	 * Stays null if Handler construction throws, for example on a thread without a Looper; onStart
	 * then skips its auto-dismiss of an empty list.
	 */
	private Handler m_handler = null;
	/**
	 * Tells setMultiSelect whether the views exist yet; before onCreate only the flag is stored
	 * and onCreate applies it.
	 */
	private boolean m_bOnCreateCalled = false;
	
	public Object m_oOptions[] = null;
	/**
	 * Set only by onItem in single-select mode to the tapped element; otherwise it keeps its
	 * previous value.
	 */
	public Object m_oResult = null;
	public String m_sTitle = null;
	/**
	 * Set only by the cancel listener, and only while multi-select is off.
	 */
	public boolean m_bCanceled = false;
	public String m_sMessagePrompt = null;
	/**
	 * Same length and order as m_oOptions, rebuilt by updateOptions and null when there are no
	 * options; highlights rows in single-select mode and is toggled per tap in multi-select mode.
	 */
	public boolean m_bSelected[] = null;
	/**
	 * Row scrolled to in onStart; values outside 0..count-1 are ignored.
	 */
	protected int m_iIndex = -1;
	/**
	 * Largest intrinsic width and height over all GenericOption drawables, taken separately; 0
	 * leaves each image view's own layout size.
	 */
	protected int m_iImageWidth = 0;
	protected int m_iImageHeight = 0;
	
	/**
	 * SIZE_ICON shows icons or category boxes at 20sp, SIZE_LARGE uses 30sp, SIZE_NORMAL 20sp, and
	 * SIZE_SMALL keeps the layout's text size.
	 */
	public static final int SIZE_NORMAL = 0;
	public static final int SIZE_LARGE = 1;
	public static final int SIZE_ICON = 2;
	public static final int SIZE_SMALL = 3;
	
	protected OnShowListener m_cOnShowListener = null;
	/**
	 * Passed to performHapticFeedback 100 ms after show(); a negative value turns this off.
	 */
	public int m_iHapticModeOnShow = -1;
    public boolean m_bBackPressed = false; //True if this dialog was closed using "back" button
    private boolean m_bUnfiledAsSingle = true; //If UNFILED is selected with anything else, and this is true then only select UNFILED
    /**
     * Not passed to the Dialog superclass; used only to pick black button text when BaseActivity
     * reports the theme as black.
     */
    private int m_iThemeID = R.style.CLTheme_White;
    /**
     * True when the latest onItem call came from a long press; reset by onCreate and by every
     * short click.
     */
    public boolean m_bLongClick = false;
    /**
     * When false, single-select rows never get the active background even if m_bSelected marks
     * them.
     */
    public boolean m_bShowSelected = true;
    
	//Simple class for an option used in the GenericOptionList
	public static class GenericOption {
		public String m_sLabel = null;
		/**
		 * Secondary text shown in the row's selection area when non-empty.
		 */
		public String m_sSelection = null;
		public long m_lID = 0;
		public int m_iIconID = 0;
		public Drawable m_cIconDrawable = null;
		public CategoryInfo m_cCategoryInfo = null;
		/**
		 * Drives the row checkbox and seeds m_bSelected in updateOptions; onItem and
		 * changeSelectionAll flip m_bActive together with it.
		 */
		public boolean m_bChecked = false;
		public boolean m_bActive = false;
		/**
		 * Line limit for the selection text; 0 keeps the layout's limit.
		 */
		public int m_iMaxLines = 0;
		public ArrayList<Integer> m_arrayColors = null; //Array of colors
		public boolean m_bCheckable = false; //If true then a checkbox will be displayed
		public Object m_oObject = null;
		public String m_sID = null;
		public boolean m_bIsMultiSelectable = false; //If true this option is still selectable within multi select

		/**
		 * Each constructor fills only its own arguments, so the string-ID form leaves m_lID at 0
		 * and the others leave m_sID null.
		 */
		public GenericOption(long lID, String sLabel) {
			m_sLabel = sLabel;
			m_lID = lID;
		}
			
		public GenericOption(long lID, String sLabel, int iID) {
			m_sLabel = sLabel;
			m_lID = lID;
			m_iIconID = iID;
		}
		
		public GenericOption(long lID, String sLabel, int iID, boolean bCheckable) {
			m_sLabel = sLabel;
			m_lID = lID;
			m_iIconID = iID;
			m_bCheckable = bCheckable;
		}
		
		public GenericOption(String sID, String sLabel) {
			m_sID = sID;
			m_sLabel = sLabel;
		}
		
		/**
		 * The adapter uses this as the row text, so the label is what the user sees.
		 */
		public String toString() {
			return m_sLabel;
		}
		
		public void setSelection(String sSelection) {
			m_sSelection = sSelection;
		}
		
		/**
		 * Creates the list on first use; any color makes updateOptions choose SIZE_ICON and makes
		 * the adapter inflate a new row for this option.
		 */
		public void addColor(int iColor) {
			if(m_arrayColors == null)
				m_arrayColors = new ArrayList<Integer>();
			m_arrayColors.add(Integer.valueOf(iColor));
		}
	}
	
	/**
	 * The Handler binds to the calling thread's Looper, and its failure is swallowed so the dialog
	 * can still be built.
	 */
	public GenericOptionList(Context cContext, Object[] oOptions, int iThemeID) {
		super(cContext);
		
		m_oOptions = oOptions;
		m_cContext = cContext;
		m_iThemeID = iThemeID;
		
		try {
			m_handler = new Handler();
		} catch (Exception e) {;}
	}

	/**
	 * updateOptions can later raise this to SIZE_ICON but never lowers it, so a caller's size
	 * holds only for plain options.
	 */
	public void setSize(int iSize) {
		m_iSize = iSize;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must run before setContentView, which is why the title choice is
		// made first.
		if(m_sTitle == null)
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		else
			setTitle(m_sTitle);
		
		setContentView(R.layout.generic_option_list);
		findViewById(R.id.linearLayoutButton).setVisibility( (m_bMultiSelect)?View.VISIBLE : View.GONE );

		m_cListViewOptions = (ListView) findViewById(R.id.ListViewOptions);
		// The adapter is replaced again by updateOptions below; this only attaches whatever
		// already exists.
		if(m_cAdapter != null) {
			m_cListViewOptions.setAdapter(m_cAdapter);
		}
		
		// setScrollBarFadeDuration exists only from API 16, so older devices keep the default
		// fade.
		if(getMultiSelect() == true) {
			m_cListViewOptions.setVerticalScrollBarEnabled(true);
			if(App.GetSdkVersion() >= 16)
				setListScrollBarFadeDuration(5000);
		}
		
		// Run again now that the list view exists, so a fresh adapter is attached and m_bSelected
		// reflects the options' current checked flags.
		updateOptions(m_oOptions);
		
		m_bLongClick = false;
		m_cListViewOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> av, View v, int iPosition, long lID) {
	        	m_bLongClick = false;
	        	onItem(iPosition, lID);
	        }
	    });
		
		m_cListViewOptions.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> arg0, View v, int iPosition, long lID) {
				m_bLongClick = true;
				onItem(iPosition, lID);
				// Returning true consumes the long press so a normal click does not also fire for
				// the same touch.
				return true;
			}
		});
		
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface arg0) {
				// In multi-select mode toggles are already written into the option objects, so
				// closing without OK is not flagged as a cancel.
				if(m_bMultiSelect == false)
					m_bCanceled = true;
			}
		});
		
		findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	// No result is copied here; the checked flags set by onItem are the outcome.
            	dismiss();
            }
		});
        
		findViewById(R.id.buttonAll).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	onSelectAll();
            }
		});
        
		findViewById(R.id.buttonNone).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	onSelectNone();
            }
		});
		
		if(BaseActivity.isThemeBlack(m_iThemeID)) {
			((Button)findViewById(R.id.buttonAll)).setTextColor(getContext().getResources().getColor(R.color.black));
			((Button)findViewById(R.id.buttonNone)).setTextColor(getContext().getResources().getColor(R.color.black));
			((Button)findViewById(R.id.buttonOK)).setTextColor(getContext().getResources().getColor(R.color.black));
		}
		
		// The bar is forced white, which is why black themes also need black button text above.
		findViewById(R.id.linearLayoutButton).setBackgroundColor(getContext().getResources().getColor(R.color.white));
		
		if(m_bMultiSelect) {
			// Leaves 143 dp for the other dialog parts; for example 1920 px height at density 3
			// gives 1920 - 429 = 1491 px.
			DisplayMetrics metrics = App.getDisplayMetrics(getContext());
			((ClxListView)findViewById(R.id.ListViewOptions)).setMaxHeight( (int)(metrics.heightPixels - metrics.density*143) );
		}
		m_bOnCreateCalled = true;
	}
	
	/**
	 * Makes a new adapter on each call and resets the icon size, so old row views and sizes are
	 * not reused.
	 */
	public void updateOptions(Object oOptions[]) {
		m_oOptions = oOptions;
		
		m_cAdapter = new GenericOptionAdapter();
		if(m_cListViewOptions != null) {
			m_cListViewOptions.setAdapter(m_cAdapter);
		}
		
        m_iImageWidth = 0;
        m_iImageHeight = 0;
        
        // The size mode is chosen from the first element only, so the array should hold one kind
        // of option.
        if(m_oOptions != null && m_oOptions.length > 0) {
			int iCount = m_oOptions.length;
			
			//Check to see if we are displaying categories
			if(m_oOptions[0] instanceof CategoryInfo)
				setSize(SIZE_ICON);
			else if(m_oOptions[0] instanceof MenuItem)
				setSize(SIZE_ICON);
			else if(m_oOptions[0] instanceof GenericOption) {
				boolean bHasIcon = false;
				boolean bIsCategory = false;
				// The whole array is cast, so when the first element is a GenericOption the array
				// must be created as GenericOption[]; a plain Object[] would throw here.
				for (GenericOption cOption : (GenericOption[])m_oOptions) {
					if(cOption.m_iIconID != 0 || cOption.m_cIconDrawable != null)
						bHasIcon = true;
					
					if(cOption.m_arrayColors != null && cOption.m_arrayColors.size() > 0)
						bIsCategory = true;
					
					if(cOption.m_cIconDrawable != null) {
						// For drawables of 24x24 and 32x16 this gives width 32 and height 24.
						if(cOption.m_cIconDrawable.getIntrinsicHeight() > m_iImageHeight)
							m_iImageHeight = cOption.m_cIconDrawable.getIntrinsicHeight();
						if(cOption.m_cIconDrawable.getIntrinsicWidth() > m_iImageWidth)
							m_iImageWidth = cOption.m_cIconDrawable.getIntrinsicWidth();
					}
				}
				
				if(bHasIcon == true || bIsCategory == true)
					setSize(SIZE_ICON);
			}
			
			// Elements that are neither GenericOption nor CategoryInfo start unselected.
			m_bSelected = new boolean[iCount];
			for(int iIndex = 0; iIndex < iCount; iIndex++) {
				if(m_oOptions[iIndex] instanceof GenericOption)
					m_bSelected[iIndex] = ((GenericOption)m_oOptions[iIndex]).m_bChecked;
				else if(m_oOptions[iIndex] instanceof CategoryInfo)
					m_bSelected[iIndex] = ((CategoryInfo)m_oOptions[iIndex]).m_bChecked;
				else
					m_bSelected[iIndex] = false;
			}
		}else
			m_bSelected = null;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Reset on every start so the flag only describes the latest close.
		m_bBackPressed = false;
		setTitle(m_sTitle);
		TextView cText = (TextView)findViewById(R.id.TextViewMessagePrompt);
		if(m_sMessagePrompt != null && m_sMessagePrompt.length() > 0) {
			cText.setText(m_sMessagePrompt);
			cText.setVisibility(View.VISIBLE);
		}else
			cText.setVisibility(View.GONE);
		
		// Redraws rows so flags changed while hidden show up.
		m_cAdapter.notifyDataSetChanged();
		if(m_iIndex >= 0 && m_iIndex < m_cListViewOptions.getCount()) {
			m_cListViewOptions.setSelection(m_iIndex);
		}
		
		if(m_oOptions == null || m_oOptions.length == 0) {
			if(m_handler != null) {
				// Posted instead of called directly, so an empty list closes after the current
				// start has returned.
				m_handler.post(new Runnable() {
					public void run() {
						dismiss();
					}
				});
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	// Shows the select buttons and the list scrollbar when multi select is enabled
	public void setMultiSelect(boolean bEnabled) {
		m_bMultiSelect = bEnabled;
		
		// Repeats what onCreate does for the button bar and scrollbar, but can also turn them off.
		if(m_bOnCreateCalled) {
			findViewById(R.id.linearLayoutButton).setVisibility( (m_bMultiSelect)?View.VISIBLE : View.GONE );
			m_cListViewOptions.setVerticalScrollBarEnabled(m_bMultiSelect);
			if(App.GetSdkVersion() >= 16)
				setListScrollBarFadeDuration(5000);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setListScrollBarFadeDuration(int iMS) {
		m_cListViewOptions.setScrollBarFadeDuration(5000);
	}
	
	public boolean getMultiSelect() {
		return m_bMultiSelect;
	}
    
	//Using dip instead of pixel because pixel size changes on all devices since they are different resolutions
	protected float m_fDensity = 0;
	protected int dipToPixel(int iDIP) {
		// Density is read from the window's display once and cached; for example 50 dip at density
		// 1.5 gives 75 px, with fractions truncated.
		if(m_fDensity == 0) {
			DisplayMetrics cMetrics = new DisplayMetrics();
			getWindow().getWindowManager().getDefaultDisplay().getMetrics(cMetrics);
			m_fDensity = cMetrics.density;
		}
		
		return (int)(((float)iDIP) * m_fDensity);
	}
	
    //Set the selected entry, call before show()
	public void setDefaultIndex(int iIndex) {
		m_iIndex = iIndex;
	}
	
	@Override
    public void show() {
    	super.show();
    	
    	// Runs after super.show(), so the listener sees a dialog that is already created and
    	// started.
    	if(m_cOnShowListener != null)
    		m_cOnShowListener.onShow(this);
    	
    	if(m_iHapticModeOnShow >= 0) {
	    	try {
				Handler handler = new Handler();
				// Delayed 100 ms; failures are logged and the dialog stays shown.
				handler.postDelayed(new Runnable() {
					public void run() {
						m_cListViewOptions.performHapticFeedback(m_iHapticModeOnShow);
					}
				}, 100);
	        } catch (Exception e) {Log.e(TAG, "show()", e);}
    	}
    }
	
	public void setOnShowListener(OnShowListener cOnShowListener) {
		m_cOnShowListener = cOnShowListener;
	}
	
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	@Override
	public void onBackPressed() {
		// Set before super.onBackPressed(), which cancels the dialog, so the cancel listener and
		// later readers see it.
		m_bBackPressed = true;
		
		super.onBackPressed();
	}
	
	private class GenericOptionAdapter extends BaseAdapter {
		
		/**
		 * @see android.widget.ListAdapter#getCount()
		 */
		@Override
		public int getCount() {
			// An empty or null option array shows zero rows.
			return (m_oOptions != null)?m_oOptions.length : 0;
		}
		
		/**
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		@Override
		public Object getItem(int iPosition) {
			return m_oOptions[iPosition];
		}
		
		/**
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		@Override
		public long getItemId(int iPosition) {
			// The position serves as the ID; onItem uses the position, not this value.
			return iPosition;
		}
		
		/**
		 * @see android.widget.ListAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int iPosition, View cView, ViewGroup viewParent) {
			Object oOption = getItem(iPosition);
			CategoryInfo cCategory = null;
			GenericOption cOption = null;
			
			// When convertView is not null, we can reuse it directly, there is no need
			// to re-inflate it. We only inflate a new View when the Adapter gives us a null convertView,
			// or when the option has colors, so that its color line starts empty
			if(cView == null || (oOption instanceof GenericOption && ((GenericOption)oOption).m_arrayColors != null && ((GenericOption)oOption).m_arrayColors.size() > 0)) {
				cView = View.inflate(m_cContext, m_iLayoutResourceID, null);
				// Fonts are applied only to newly inflated views; reused views keep what they had.
				BaseActivity.updateAllFonts((ViewGroup)cView);
			}

			TextView cText = ((TextView)cView.findViewById(R.id.TextViewOption));
			
			ImageView cImage = ((ImageView)cView.findViewById(R.id.ImageViewIcon));
			LinearLayout cCategoryLayout = ((LinearLayout)cView.findViewById(R.id.LinearLayoutCategory));
			LinearLayout cLayout = ((LinearLayout)cView.findViewById(R.id.LinearLayoutMain));
			CheckBox checkBox = (CheckBox)cView.findViewById(R.id.checkBoxCheck);
			
			// Get the option to display for this item
			if(oOption != null) {
				// MenuItem rows replace this text with getTitle further down.
				cText.setText(oOption.toString());
				
				if(oOption instanceof GenericOption)
					cOption = (GenericOption)oOption;
				else if(oOption instanceof CategoryInfo)
					cCategory = (CategoryInfo)oOption;
			}
			
			if(m_iSize == SIZE_LARGE)
				cText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
			else if(m_iSize == SIZE_ICON || m_iSize == SIZE_NORMAL)
				cText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			
			// Outside SIZE_ICON the icon and category box are hidden and rows get a 50 dip minimum
			// height.
			if(m_iSize != SIZE_ICON) {
				cImage.setVisibility(View.GONE);
				cCategoryLayout.setVisibility(View.GONE);
				cView.setMinimumHeight(dipToPixel(50));
			}	
			
			if(m_iSize == SIZE_ICON) {
				if(cCategory != null) {
					cCategoryLayout.getLayoutParams().height = dipToPixel(40);
					cCategoryLayout.getLayoutParams().width = dipToPixel(40);
					// The box is hidden but keeps its space when there is no color and the
					// category ID is 0 or its special code is 90.
					if(cCategory.m_iColor == 0 && (cCategory.m_lID == 0 || cCategory.m_iSpecialCode == 90)) //No color box to show
						cCategoryLayout.setVisibility(View.INVISIBLE);
					else
						Utility.createCategoryBox(m_cContext, cCategoryLayout, cCategory.m_iColor, cCategory.m_iColorBorder);
					
					if(cImage != null)
						cImage.setVisibility(View.GONE);
				}else if(oOption instanceof MenuItem) {
					MenuItem cMenuItem = (MenuItem)oOption;
					
					Drawable cDrawable = cMenuItem.getIcon();
					if(cDrawable != null)
						cImage.setImageDrawable(cDrawable);
					
					cText.setText(cMenuItem.getTitle());
				}else if(cOption != null) {
					if(cOption.m_cCategoryInfo != null) {
						Utility.createCategoryBox(m_cContext, cCategoryLayout, cOption.m_cCategoryInfo.m_iColor, cOption.m_cCategoryInfo.m_iColorBorder);
						if(cImage != null)
							cImage.setVisibility(View.GONE);
					}else {
						if(cOption.m_cIconDrawable != null)
							cImage.setImageDrawable(cOption.m_cIconDrawable);
						else if(cOption.m_iIconID != 0)
							cImage.setImageDrawable(m_cContext.getResources().getDrawable(cOption.m_iIconID));
						else
							cImage.setVisibility(View.INVISIBLE);
						
						// Gives every icon the same box so labels line up when drawables differ in
						// size.
						if(m_iImageHeight != 0 && m_iImageWidth != 0) {
							cImage.getLayoutParams().width = m_iImageWidth;
							cImage.getLayoutParams().height = m_iImageHeight;
						}
						
						if(cCategoryLayout != null)
							cCategoryLayout.setVisibility(View.GONE);
					}
					
					if(cOption.m_sSelection != null && cOption.m_sSelection.length() > 0) {
						((TextView)cView.findViewById(R.id.TextViewSelection)).setText(cOption.m_sSelection);
						if(cOption.m_iMaxLines > 0)
							((TextView)cView.findViewById(R.id.TextViewSelection)).setMaxLines(cOption.m_iMaxLines);
						cView.findViewById(R.id.LinearLayoutSelection).setVisibility(View.VISIBLE);
					}else
						cView.findViewById(R.id.LinearLayoutSelection).setVisibility(View.GONE);
					
					if(cOption.m_arrayColors != null && cOption.m_arrayColors.size() > 0) {
						final CategoryLineView categoryLineView = (CategoryLineView)cView.findViewById(R.id.CategoryLineViewCategory);
						for(Integer iColor : cOption.m_arrayColors)
							categoryLineView.addColor(iColor);
						categoryLineView.setVisibility(View.VISIBLE);
						
						// An image left invisible for lack of an icon is removed so the color line
						// gets that space.
						if(cImage.getVisibility() == View.INVISIBLE)
							cImage.setVisibility(View.GONE);
					}else
						cView.findViewById(R.id.CategoryLineViewCategory).setVisibility(View.GONE);
					
				}
			}
			
			// Checkbox handling runs for GenericOption and CategoryInfo rows, and for every row in
			// multi-select mode.
			if(cOption != null || cCategory != null || m_bMultiSelect == true) {
				boolean bChecked = false;
				boolean bActive = false;
				boolean bCheckVisible = false;
				
				if(cOption != null) {
					bChecked = cOption.m_bChecked;
					bActive = cOption.m_bActive;
					bCheckVisible = cOption.m_bCheckable;
				}else if(cCategory != null) {
					bChecked = cCategory.m_bChecked;
					// CategoryInfo has one flag, used for both checked and active.
					bActive = cCategory.m_bChecked;
				}else if(m_bMultiSelect == true && m_bSelected != null) {
					bChecked = m_bSelected[iPosition];
					bCheckVisible = true;
				}
				
				// The checkbox shows whenever the row is checked or multi-select is on; an
				// unchecked, non-checkable option in single-select mode has none.
				if(bChecked == true || m_bMultiSelect == true)
					bCheckVisible = true;
				
				checkBox.setVisibility( (bCheckVisible == true)?View.VISIBLE : View.GONE );
				
				if(bCheckVisible == true) {
					checkBox.setChecked(bChecked);
					
					LinearLayout.LayoutParams cParams = (LinearLayout.LayoutParams)cText.getLayoutParams();
					// Reserves 50 px to the right of the label for the checkbox.
					cParams.rightMargin = 50;
				}
				
				if(cOption != null && cOption.m_sSelection != null && cOption.m_sSelection.length() > 0) {
					((TextView)cView.findViewById(R.id.TextViewSelection)).setText(cOption.m_sSelection);
					if(cOption.m_iMaxLines > 0)
						((TextView)cView.findViewById(R.id.TextViewSelection)).setMaxLines(cOption.m_iMaxLines);
					cView.findViewById(R.id.LinearLayoutSelection).setVisibility(View.VISIBLE);
				}else
					cView.findViewById(R.id.LinearLayoutSelection).setVisibility(View.GONE);
			}
			
			//Only highlight if not in multi select mode
			if(m_bMultiSelect == false && m_bSelected != null) {
				// Background is set in both cases because a reused view may still carry the other
				// one.
				if(m_bSelected[iPosition] == true && m_bShowSelected)
					cView.setBackgroundResource(R.drawable.general_option_background_active);
				else
					cView.setBackgroundResource(R.drawable.general_option_background);
			}

			return cView;
		}
	}

	/**
	 * Sets m_bSelected and the option flags together so both stay in step; with no options it does
	 * nothing.
	 */
	private void changeSelectionAll(boolean bToggleTo) {
		if(m_oOptions == null)
			return;
		if(m_bSelected == null)
			return;
		
		int iCount = m_oOptions.length;
		for(int iIndex = 0; iIndex < iCount; iIndex++) {
			m_bSelected[iIndex] = bToggleTo;
			
			if(m_oOptions[iIndex] instanceof GenericOption) {
				((GenericOption)m_oOptions[iIndex]).m_bChecked = bToggleTo;
				((GenericOption)m_oOptions[iIndex]).m_bActive = bToggleTo;
			}else if(m_oOptions[iIndex] instanceof CategoryInfo) {
				((CategoryInfo)m_oOptions[iIndex]).m_bChecked = bToggleTo;
			}
		}
		
		if(m_cAdapter != null)
			m_cAdapter.notifyDataSetChanged();
	}
	
	private void onSelectAll() {
		changeSelectionAll(true);
	}
	
	private void onSelectNone() {
		changeSelectionAll(false);
	}
	
	public void setUnfiledAsSingle(boolean bSingle) {
		m_bUnfiledAsSingle = bSingle;
	}
	
	/**
	 * A checkable option marked multi-selectable toggles in place even when multi-select is off,
	 * so such a tap never dismisses.
	 */
	private void onItem(int iPosition, long lID) {
		int iCount = m_oOptions.length;
		boolean bMultiSelectable = false;
		if(m_oOptions[iPosition] instanceof GenericOption) {
			GenericOption cOption = (GenericOption)(m_oOptions[iPosition]);
			if(cOption.m_bCheckable == true && cOption.m_bIsMultiSelectable)
				bMultiSelectable = true;
		}
		
		if(m_bMultiSelect == false && !bMultiSelectable) { 
			// The element itself is stored, not its ID or position.
			m_oResult = m_oOptions[iPosition];
			dismiss();
		}else {
			if(m_oOptions[iPosition] instanceof GenericOption) {
				GenericOption cOption = (GenericOption)(m_oOptions[iPosition]);
				if(cOption.m_bChecked == false) {
					cOption.m_bActive = true;
					cOption.m_bChecked = true;
				}else {
					cOption.m_bActive = false;
					cOption.m_bChecked = false;
				}
				
				m_cAdapter.notifyDataSetChanged();
			}else if(m_oOptions[iPosition] instanceof CategoryInfo) {
				CategoryInfo cCategoryInfo = (CategoryInfo)(m_oOptions[iPosition]);
				if(cCategoryInfo.m_bChecked == true)
					cCategoryInfo.m_bChecked = false;
				else
					cCategoryInfo.m_bChecked = true;
				
				// Special code 100 is the unfiled category
				if(cCategoryInfo.m_iSpecialCode == 100 && cCategoryInfo.m_bChecked == true && m_bUnfiledAsSingle == true) {
					// For example, with A and B checked, checking unfiled clears A and B; every
					// element is cast to CategoryInfo, so the list must hold only categories.
					for(int iIndex = 0; iIndex < iCount; iIndex++) {
						if(iIndex != iPosition)
							((CategoryInfo)(m_oOptions[iIndex])).m_bChecked = false;
					}
				}else if(cCategoryInfo.m_iSpecialCode != 100 && m_bUnfiledAsSingle == true) {
					// Runs on every tap of another category, checking or unchecking, and clears
					// the first unfiled entry found.
					for(int iIndex = 0; iIndex < iCount; iIndex++) {
						CategoryInfo cCategoryInfo1 = (CategoryInfo)(m_oOptions[iIndex]);
						if(cCategoryInfo1.m_iSpecialCode == 100) {
							cCategoryInfo1.m_bChecked = false;
							break;
						}
					}
				}
				
				m_cAdapter.notifyDataSetChanged();
			}
			
			// m_bSelected flips only in multi-select mode; a multi-selectable option tapped in
			// single-select mode changes just its own flags.
			if(m_bMultiSelect == true && m_bSelected != null) {
				if(m_bSelected[iPosition] == true)
					m_bSelected[iPosition] = false;
				else
					m_bSelected[iPosition] = true;
				
				m_cAdapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	public boolean onSearchRequested() {
		// Don't allow the user to perform a search from this dialog
		return false;
	}
	
	/**
	 * Called from show() right after super.show() when set through setOnShowListener.
	 */
	public interface OnShowListener {
		void onShow(DialogInterface cDialog);
	};
}
