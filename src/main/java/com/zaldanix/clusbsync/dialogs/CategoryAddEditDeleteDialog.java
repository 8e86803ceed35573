/*
 * Lets the user review a set of category names, remove some, or ask to add a new one. The caller
 * passes names with setCategories; loadList resolves them through App.DB into CategoryInfo
 * records, and loadView draws one row per record with a colour box, the name and a delete icon.
 * Each time the dialog starts, onStart resets the result and reloads from the names last given, so
 * deletions from an earlier showing are dropped. After it closes, the caller reads getCategories
 * for the remaining names and getResult to learn whether Add was pressed.
 */
package com.zaldanix.clusbsync.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.helpers.Utility;

import java.util.ArrayList;

public class CategoryAddEditDeleteDialog extends Dialog 
{
	/**
	 * getResult reports this value when the dialog closed through the add button; otherwise it
	 * reports -1.
	 */
	public static final int RESULT_ADDCATEGORY	= 1123;
	
	public static final String TAG = "CategoryAddEditDeleteDialog";
	
	protected String[] m_sCategories = null;
	protected LinearLayout m_layoutCategories = null;
	protected Button m_buttonAddCategory = null;
	protected ArrayList<ClSqlDatabase.CategoryInfo> m_arrayCategories = new ArrayList<ClSqlDatabase.CategoryInfo>();
	protected int m_iResult = -1;
	/**
	 * Only picks the row text colour in loadView; this theme id is not passed to the Dialog
	 * constructor.
	 */
	protected int m_iThemeID = R.style.CLTheme_Black;
	
	public CategoryAddEditDeleteDialog(Context context) 
	{
		super(context);
	}
	
	public CategoryAddEditDeleteDialog(Context context, int iThemeID) 
	{
	   super(context);
	   m_iThemeID = iThemeID;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
	    setContentView(R.layout.category_addeditdelete);

	    m_layoutCategories = (LinearLayout)findViewById(R.id.LinearLayoutCategoryList);
	    m_buttonAddCategory = (Button)findViewById(R.id.button_category_add);
	    m_buttonAddCategory.setOnClickListener(new View.OnClickListener() 
	    {
			@Override
			public void onClick(View oView) 
			{
				onAddCategory();
			}
		});
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();

		m_iResult = -1;
		loadList();
		loadView();
	}

	public void setCategories(String[] sCategories)
	{
		m_sCategories = sCategories;
		// Reloading here keeps m_arrayCategories in step even while the dialog is showing, but the
		// rows are redrawn only by loadView.
		loadList();
	}
	
	protected void loadList()
	{
		m_arrayCategories.clear();
		
		// Null or empty names leave the list empty, so no rows are drawn.
		if (m_sCategories != null && m_sCategories.length > 0)
		{
			Cursor oCursor;
			
			oCursor = App.DB.getCategories(m_sCategories);
			if (oCursor != null)
			{
				// moveToFirst returns false on an empty cursor, so the loop is skipped and only
				// close runs.
				boolean bContinue = oCursor.moveToFirst();
				while (bContinue)
				{
					ClSqlDatabase.CategoryInfo oCategoryInfo = App.DB.getCategoryInfo(oCursor);
					
					m_arrayCategories.add(oCategoryInfo);
					
					bContinue = oCursor.moveToNext();
				}
				
				oCursor.close();
				oCursor = null;
			}
		}
	}
	
	protected void loadView()
	{
		if (m_layoutCategories != null && m_arrayCategories != null)
		{
			ClSqlDatabase.CategoryInfo oCategoryInfo;
			
			m_layoutCategories.removeAllViews();
			
			int iSize = m_arrayCategories.size();
			for (int iIndex = 0;iIndex < iSize;iIndex++)
			{
				oCategoryInfo = m_arrayCategories.get(iIndex);

				View oItemView;
				
				// When a root is given, inflate attaches the row and returns the root, so the new
				// row is fetched as the root's last child.
				View.inflate(getContext(), R.layout.category_info_edit, m_layoutCategories);
				oItemView = m_layoutCategories.getChildAt(m_layoutCategories.getChildCount() - 1);
				
				LinearLayout oColorBox = (LinearLayout)oItemView.findViewById(R.id.LinearLayoutColor);
				Utility.createCategoryBox(getContext(), oColorBox, oCategoryInfo.m_iColor, oCategoryInfo.m_iColorBorder);
					
				TextView oCategory = (TextView)oItemView.findViewById(R.id.TextViewCategory);
				
				ImageView oDeleteButton = (ImageView)oItemView.findViewById(R.id.ImageViewDelete);
				oCategory.setText(oCategoryInfo.m_sName);
				oCategory.setEnabled(false);
				if (BaseActivity.isThemeBlack(m_iThemeID) == true)
					oCategory.setTextColor(0xFFFFFFFF);
				else
					oCategory.setTextColor(0xFF000000);

				// The tag holds the category name, so the shared click handler knows which entry
				// to drop.
				oDeleteButton.setTag(oCategoryInfo.m_sName);
				oDeleteButton.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View oView) 
					{
						removeCategory((String) oView.getTag());
					}
				});

				BaseActivity.updateAllFonts((ViewGroup)oItemView);
			}
		}		
	}
	
	/**
	 * Removes the first entry whose name matches while ignoring case, so "work" removes "Work". If
	 * that empties the list, the dialog closes itself; otherwise all rows are rebuilt.
	 */
	protected void removeCategory(String sCategory)
	{
		int iSize = m_arrayCategories.size();
		for (int iIndex = 0;iIndex < iSize;iIndex++)
		{
			if (m_arrayCategories.get(iIndex).m_sName.equalsIgnoreCase(sCategory) == true)
			{
				m_arrayCategories.remove(iIndex);
				break;
			}
		}
		
		if (m_arrayCategories.size() == 0)
		{
			dismiss();
			return;
		}
		
		loadView();
	}
	
	/**
	 * Returns null, not an empty array, when no categories remain.
	 */
	public String[] getCategories()
	{
		String[] sRet = null;
		int iSize;
		
		iSize = m_arrayCategories.size();
		if (iSize > 0)
		{
			sRet = new String[iSize];
			
			for (int iIndex = 0;iIndex < iSize;iIndex++)
				sRet[iIndex] = m_arrayCategories.get(iIndex).m_sName;
		}
		
		return sRet;
	}
	
	protected void onAddCategory()
	{
		m_iResult = RESULT_ADDCATEGORY;
		dismiss();
	}
	
	public int getResult()
	{
		return m_iResult;
	}
}
