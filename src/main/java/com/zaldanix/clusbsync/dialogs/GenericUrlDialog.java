package com.zaldanix.clusbsync.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.helpers.Log;

import java.util.ArrayList;

/**
 * A message dialog made of rows added before show(): lines of text (type 2), a link that opens
 * its URL in the browser (type 3) and buttons (type 4). A button runs its listener, if any, and
 * closes the dialog.
 */
public class GenericUrlDialog extends Dialog
{
	private static final String TAG = "GenericUrlDialog";

	private static final int ITEM_TEXT   = 2;
	private static final int ITEM_URL    = 3;
	private static final int ITEM_BUTTON = 4;

	private static class Item
	{
		public int    m_iType;
		public String m_sText;
		public String m_sURL;
		public View.OnClickListener m_cListener;
	}

	private final ArrayList<Item> m_arrayItems = new ArrayList<Item>();

	public GenericUrlDialog(Context context)
	{
		super(context);
	}

	/**
	 * Adds a line of text (type 2) or a button that only closes the dialog (type 4).
	 */
	public void add(int iType, String sText)
	{
		add(iType, sText, null, null);
	}

	/**
	 * Adds a link (type 3): sText is shown and sURL is opened when it is clicked.
	 */
	public void add(int iType, String sText, String sURL)
	{
		add(iType, sText, sURL, null);
	}

	/**
	 * Adds a button (type 4); cListener may be null.
	 */
	public void addButton(int iType, String sText, View.OnClickListener cListener)
	{
		add(iType, sText, null, cListener);
	}

	private void add(int iType, String sText, String sURL, View.OnClickListener cListener)
	{
		Item cItem = new Item();
		cItem.m_iType     = iType;
		cItem.m_sText     = sText;
		cItem.m_sURL      = sURL;
		cItem.m_cListener = cListener;
		m_arrayItems.add(cItem);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setTitle(R.string.app_name);

		Context context = getContext();
		int iPadding = (int)(10 * context.getResources().getDisplayMetrics().density);

		LinearLayout cLayout = new LinearLayout(context);
		cLayout.setOrientation(LinearLayout.VERTICAL);
		cLayout.setPadding(iPadding, iPadding, iPadding, iPadding);

		LinearLayout cButtons = new LinearLayout(context);
		cButtons.setOrientation(LinearLayout.HORIZONTAL);

		for(final Item cItem : m_arrayItems)
		{
			switch(cItem.m_iType)
			{
				case ITEM_TEXT:
				{
					TextView cText = new TextView(context);
					cText.setText(cItem.m_sText);
					cText.setPadding(0, 0, 0, iPadding);
					cLayout.addView(cText);
					break;
				}
				case ITEM_URL:
				{
					TextView cLink = new TextView(context);
					cLink.setText(cItem.m_sText);
					cLink.setPaintFlags(cLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
					cLink.setPadding(0, 0, 0, iPadding);
					cLink.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							try
							{
								getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(cItem.m_sURL)));
							}
							catch(Exception e)
							{
								Log.e(TAG, "onClick() url", e);
							}
						}
					});
					cLayout.addView(cLink);
					break;
				}
				case ITEM_BUTTON:
				{
					Button cButton = new Button(context);
					cButton.setText(cItem.m_sText);
					cButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if(cItem.m_cListener != null)
								cItem.m_cListener.onClick(v);
							dismiss();
						}
					});
					cButtons.addView(cButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
					break;
				}
			}
		}

		cLayout.addView(cButtons);

		ScrollView cScroll = new ScrollView(context);
		cScroll.addView(cLayout);
		setContentView(cScroll);
	}
}
