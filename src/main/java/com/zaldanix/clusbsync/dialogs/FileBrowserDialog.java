/*
 * Lets the user browse folders under the app's storage location and pick one file. It reports
 * either the chosen full path or a cancellation through OnFileBrowserDialogResult. The current
 * folder lives in m_sPath. setPath normalizes it and, once the dialog is showing, starts a
 * background listing and rebuilds the clickable breadcrumb bar. Listing runs on a worker thread
 * through getFileList, and the result comes back through m_cHandler, so FileListAdapter is only
 * touched on the thread that built the dialog. Clicks on folders, "..", breadcrumbs or Back all
 * lead into setPath, while clicking a file ends the dialog.
 */
package com.zaldanix.clusbsync.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.controls.AttachmentListControl;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;

@SuppressWarnings("javadoc")
public class FileBrowserDialog extends Dialog
{
	public static final String TAG = "FileBrowserDialog";
	/**
	 * Created in initialize with no looper argument, so it posts to the looper of the thread that
	 * constructs the dialog. The dialog must be constructed on the UI thread for list and
	 * breadcrumb updates to run there.
	 */
	private Handler m_cHandler = null;
	private String m_sPath = null;
	/**
	 * Holds the storage location as returned, not normalized. onBackPressed compares m_sPath
	 * against it to decide whether Back closes the dialog or goes up a level.
	 */
	private String m_sRootPath = null;
	private OnFileBrowserDialogResult m_cOnFileBrowserDialogResultListener = null;
	
	public FileBrowserDialog(Context context) 
	{
		super(context);
		initialize();
	}

	public FileBrowserDialog(Context context, int theme)
	{
		super(context, theme);
		initialize();
	}
	
	public FileBrowserDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) 
	{
		super(context, cancelable, cancelListener);
		initialize();
	}
	
	/**
	 * Sets the start folder before any view is built. setPath only refreshes views when isShowing
	 * is true, so here it just stores the normalized path and onStart loads it.
	 */
	private void initialize()
	{
		m_cHandler = new Handler();
		
		this.setPath(App.getStorageLocation(getContext()));
		m_sRootPath = App.getStorageLocation(getContext()); 
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.file_browser_dialog);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        
        // The adapter starts with no data and reports zero rows until onStart's updateFileList
        // delivers a listing.
        ListView listView = getListView();
        listView.setAdapter(new FileListAdapter(getContext()));
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				onFileInfoClicked(position);
			}
        });
    	
    	updatePathDisplay(m_sPath);

        int ColorDejaBlue = App.Colors.ColorDejaBlue;
		this.findViewById(R.id.linearLayoutTitle).setBackgroundColor(ColorDejaBlue);
	}
	
	/**
	 * Runs on the worker thread started by updateFileList. A null or empty path returns null,
	 * which the adapter shows as zero rows. A missing path, or one that is not a directory,
	 * returns an empty list without the ".." entry.
	 */
	private ArrayList<FileInfo> getFileList(String sPath)
	{
		if (sPath == null || sPath.length() == 0)
			return null;
		
		Log.d(TAG, "getFileList(" + sPath + ") START");
		
		ArrayList<FileInfo> arrayFiles = new ArrayList<FileInfo>();

		File file = new File(sPath);
		if (file.exists() == false || file.isDirectory() == false)
		{
			Log.d(TAG, "getFileList() END");
			return arrayFiles;
		}
		File arrayListOfFiles[] = file.listFiles();
		// A folder that cannot be listed shows as empty, keeping ".." so the user can move up.
		if (arrayListOfFiles == null)
			arrayListOfFiles = new File[0];
		Log.d(TAG, "getFileList() " + arrayListOfFiles.length + " files");
		int i = 0; 
		for (File fileFound : arrayListOfFiles)
		{
			i = i + 1;
			arrayFiles.add(new FileInfo(fileFound));
			if (fileFound.isDirectory() == true)
				Log.d(TAG, "getFileList() found directory " + i + ": " + fileFound.getName());
			else
				Log.d(TAG, "getFileList() found file " + i + ": " + fileFound.getName());
		}
		
		Log.d(TAG, "getFileList() Sorting file list");
		// Sorting before ".." is added keeps that entry first. FileInfo orders folders ahead of
		// files, then by name ignoring case.
		Collections.sort(arrayFiles);
		
		// No ".." entry appears when the path equals the storage location ignoring case, so the
		// list offers no upward row there.
		if (sPath.equalsIgnoreCase(App.getStorageLocation(getContext())) == false)
		{
			Log.d(TAG, "getFileList() Adding '..' folder to list");
			FileInfo fileInfo = new FileInfo();
			fileInfo.Name = "..";
			fileInfo.Folder = true;
			arrayFiles.add(0, fileInfo);
		}
		
		Log.d(TAG, "getFileList() END");
		return arrayFiles;
	}
	
	/**
	 * Lists sPath off the UI thread and posts the adapter update and the scroll to the top back
	 * through m_cHandler. An exception while listing is logged and leaves the current list in
	 * place.
	 */
	private void updateFileList(final String sPath)
	{
		Log.d(TAG, "updateFileList(" + sPath + ")");
		
		Thread thread = new Thread()
		{
			@Override
			public void run() 
			{
				try
				{
					final ArrayList<FileInfo> arrayFiles = getFileList(sPath);
					m_cHandler.post(new Runnable()
					{
						@Override
						public void run() 
						{
							// Update the file list
							FileListAdapter adapter = (FileListAdapter)getListViewAdapter();
							adapter.updateData(arrayFiles);
							// Scroll back to the top of the list
							ListView listView = getListView();
							listView.setSelection(0);
						}
					});
				}
				catch(Exception err)
				{
					Log.e(TAG, "updateFileList()", err);
				}
			}
		};
		thread.start();
	}
	
	private ListView getListView()
	{
		return (ListView)findViewById(R.id.listViewFiles);
	}

	private ListAdapter getListViewAdapter()
	{
		ListView listView = getListView();
		return listView.getAdapter();
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
		updateFileList(m_sPath);
		updatePathDisplay(m_sPath);
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
	}

	/**
	 * Normalizes to a leading and trailing slash with single forward slashes, e.g. "storage\Docs"
	 * becomes "/storage\Docs/" and then "/storage/Docs/". The slash checks run before backslashes
	 * are replaced, so "\storage" becomes "/\storage/", then "//storage/", and the loop collapses
	 * it to "/storage/". Null, or a path equal to the current one ignoring case, changes nothing.
	 */
	public void setPath(String sPath)
	{
		if (sPath != null && sPath.startsWith("/") == false)
			sPath = "/" + sPath;
		if (sPath != null && sPath.endsWith("/") == false)
			sPath = sPath + "/";
		if (sPath != null)
		{
			sPath = sPath.replace("\\", "/");
			while (sPath.indexOf("//") >= 0)
				sPath = sPath.replace("//", "/");
		}
		
		if (sPath != null && sPath.length() > 0 && sPath.equalsIgnoreCase(m_sPath) == false)
		{
			m_sPath = sPath;
			
			// While the dialog is hidden only the path is stored; onStart runs both refreshes when
			// it is shown.
			if (isShowing() == true)
			{
				updateFileList(m_sPath);
				updatePathDisplay(m_sPath);
			}
		}
	}
	/**
	 * Folder rows navigate through setPath; file rows report the joined path and dismiss the
	 * dialog.
	 */
	private void onFileInfoClicked(int position)
	{
		FileInfo fileInfo = (FileInfo)getListViewAdapter().getItem(position);
		if (fileInfo.Folder == true)
		{
			if (fileInfo.Name.equalsIgnoreCase("..") == true)
			{
				// Get the index of the last "/" and change the path
				String sPath = m_sPath;
				while (sPath.endsWith("/") == true)
					sPath = sPath.substring(0, sPath.length() - 1);
				if (sPath.lastIndexOf("/") > 0)
					setPath(sPath.substring(0, sPath.lastIndexOf("/")));
				
				return;
			}
			
			// User selected a folder, update and return
			String sPath = m_sPath;
			if (sPath.endsWith("/") == false)
				sPath = sPath + "/";
			setPath(sPath + fileInfo.Name);
		}
		else
		{
			String sPath = m_sPath;
			if (sPath.endsWith("/") == false)
				sPath = sPath + "/";
			sPath = sPath + fileInfo.Name;
			
			// User selected an actual file so return it
			if (m_cOnFileBrowserDialogResultListener != null)
				m_cOnFileBrowserDialogResultListener.onResult(true, sPath);
			this.dismiss();
		}
	}

	/**
	 * Rebuilds the breadcrumb bar with one button per path part, each holding the cumulative path
	 * up to that part. For parts "storage" and "Docs", the buttons open "/storage" and
	 * "/storage/Docs". The padding is 5 dp converted to pixels, e.g. 10 px at density 2.
	 */
	private void updatePathDisplay(String sPath)
	{
		LinearLayout linearLayoutPath = (LinearLayout)findViewById(R.id.linearLayoutPath);
		int iPadding = (int)(App.getDisplayMetrics(getContext()).density * 5);;
		
		linearLayoutPath.removeAllViews();
		
		sPath = sPath.replace("\\", "/");
		while (sPath.indexOf("//") >= 0)
			sPath = sPath.replace("//", "/");
		String sPathParts[] = Utility.splitString(sPath, "/");
		if (sPathParts != null && sPathParts.length > 0)
		{
			String sPathPartial = null;
			
			for(String sPathPart : sPathParts)
			{
				if (sPathPartial == null)
					sPathPartial = "/" + sPathPart;
				else
					sPathPartial = sPathPartial + "/" + sPathPart;
				
				// Now just assume its a directory
				TextView textViewPathPart = new TextView(getContext());
				textViewPathPart.setText(sPathPart);
				textViewPathPart.setBackgroundResource(R.drawable.folder_button);
				textViewPathPart.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f);
				textViewPathPart.setPadding(iPadding, iPadding, iPadding, iPadding);
				textViewPathPart.setTextColor(Color.WHITE);
				final String sTextPath = sPathPartial;
				textViewPathPart.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						onPathClicked(sTextPath);
					}
				});
				linearLayoutPath.addView(textViewPathPart, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}

			// Scroll to the current directory
			m_cHandler.post(new Runnable()
			{
				@Override
				public void run() 
				{
					HorizontalScrollView horizontalScrollViewPath = (HorizontalScrollView)findViewById(R.id.horizontalScrollViewPath);
					horizontalScrollViewPath.fullScroll(View.FOCUS_RIGHT); 
				}
			});
		}
	}
	
	private void onPathClicked(String sPath)
	{
		// Now just change the path
		setPath(sPath);
	}
	
	public void setOnFileBrowserDialogResultListener(OnFileBrowserDialogResult cOnFileBrowserDialogResultListener)
	{
		m_cOnFileBrowserDialogResultListener = cOnFileBrowserDialogResultListener;
	}
	
	/**
	 * Reports a cancellation with a null path after the framework cancel. Back at the top level
	 * also arrives here through the default onBackPressed when the dialog is cancelable.
	 */
	@Override
	public void cancel()
	{
		super.cancel();
		if (m_cOnFileBrowserDialogResultListener != null)
			m_cOnFileBrowserDialogResultListener.onResult(false, null);
	}
	
	/**
	 * Back climbs one level like "..", e.g. from "/storage/Docs/" to "/storage/". It only falls
	 * through to the default Back when the path matches m_sRootPath ignoring case, or when it has
	 * no parent below "/".
	 */
	@Override
	public void onBackPressed()
	{
		// Remove any trailing slash
		String sPath = m_sPath;
		while (sPath.endsWith("/") == true)
			sPath = sPath.substring(0, sPath.length() - 1);
		
		if (m_sPath != null && m_sRootPath != null && m_sPath.equalsIgnoreCase(m_sRootPath) == false && sPath.lastIndexOf("/") > 0)
		{
			// Go up a directory level
			setPath(sPath.substring(0, sPath.lastIndexOf("/")));
		}
		else
			super.onBackPressed();
	}
	
	/**
	 * Supplies rows from a list of FileInfo; updateData replaces the whole list at once on the UI
	 * thread.
	 */
	private static class FileListAdapter extends BaseAdapter
	{
		private ArrayList<FileInfo> m_arrayData = null;
		private Context m_cContext = null;
		private ClxSimpleDateFormat m_dtFmtDate = null;
		private ClxSimpleDateFormat m_dtFmtTime = null;
		
		public FileListAdapter(Context context)
		{
			m_cContext = context;
			m_dtFmtDate = ClxSimpleDateFormat.getDateFormat(context);
			m_dtFmtTime = ClxSimpleDateFormat.getTimeFormat(context);
		}
		
		@Override
		public int getCount()
		{
			if (m_arrayData != null)
				return m_arrayData.size();
			return 0;
		}

		@Override
		public Object getItem(int position)
		{
			if (m_arrayData != null && position < m_arrayData.size())
				return m_arrayData.get(position);
			return null;
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup arg2)
		{
			// getView expects a non-null item, so positions must lie within getCount.
			FileInfo fileInfo = (FileInfo)getItem(position);
			
			if (view == null)
				view = View.inflate(m_cContext, R.layout.file_browser_entry, null);
			
			TextView textViewName = (TextView)view.findViewById(R.id.textViewName);
			textViewName.setText(fileInfo.Name);
			
			TextView textViewModified = (TextView)view.findViewById(R.id.textViewModified);
			// Check if we have no defined date
			if (fileInfo.ModifiedTime < 100000000000L)
			{
				// No date
				textViewModified.setText("");
			}
			else
			{
				// Valid date
				textViewModified.setText(m_dtFmtDate.format(fileInfo.ModifiedTime) + " " + m_dtFmtTime.format(fileInfo.ModifiedTime));
			}

			TextView textViewSize = (TextView)view.findViewById(R.id.textViewSize);
			if (fileInfo.Folder == false)
			{
				// Sizes under 1024 bytes show in bytes, otherwise in whole kilobytes rounded down,
				// e.g. 1536 bytes shows 1.
				if (fileInfo.Size < 1024)
					textViewSize.setText(Utility.getString(m_cContext.getString(R.string.size_bytes), NumberFormat.getNumberInstance().format(fileInfo.Size)));
				else
					textViewSize.setText(Utility.getString(m_cContext.getString(R.string.size_kilobytes), NumberFormat.getNumberInstance().format(fileInfo.Size / 1024)));
			}
			else
				textViewSize.setText(m_cContext.getString(R.string.folder));
						
			ImageView imageViewAttachmentIcon = (ImageView)view.findViewById(R.id.imageViewAttachmentIcon);
			imageViewAttachmentIcon.setImageResource(AttachmentListControl.getDrawableResourceByFileName(fileInfo.Name, fileInfo.Folder));
			
			return view;
		}
		
		public void updateData(ArrayList<FileInfo> arrayItems)
		{
			m_arrayData = arrayItems;
			notifyDataSetChanged();
		}
	}
	
	/**
	 * A snapshot of one directory entry, taken when the list is built. The no-argument constructor
	 * is used for the ".." row.
	 */
	private static class FileInfo implements Comparable<FileInfo>
	{
		public String Name = null;
		public boolean Folder = false;
		public long Size = 0;
		public long ModifiedTime = 0;

		public FileInfo()
		{
		}
		
		/**
		 * A missing file keeps the defaults: a null name, not a folder, and size and time of 0.
		 * Folders keep a size of 0.
		 */
		public FileInfo(File file)
		{
			// Check the parameter
			if (file == null || file.exists() == false)
				return;
			
			Name = file.getName();
			Folder = file.isDirectory();
			if (Folder == false)
				Size = file.length();
			ModifiedTime = file.lastModified(); 
		}
		
		/**
		 * Folders sort before files, then names compare ignoring case. A null other or a null name
		 * counts as equal.
		 */
		@Override
		public int compareTo(FileInfo other)
		{
			if (other == null)
				return 0;
			if (Folder == true && other.Folder == false)
				return -1;
			if (Folder == false && other.Folder == true)
				return 1;
			if (Name != null && other.Name != null)
				return Name.compareToIgnoreCase(other.Name);
			return 0;
		}
	}
	
	/**
	 * Receives true and the full file path when a file is picked, or false and null on cancel.
	 */
	public interface OnFileBrowserDialogResult
	{
		public void onResult(boolean bSuccessful, String sPath);
	}
}
