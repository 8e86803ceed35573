/*
 * Shows a list of file attachments inside a linear layout and lets the user add, remove and open
 * them. New attachments come from a picker dialog: the file browser is handled here, while camera,
 * gallery and document picks go to a host listener that later hands the result back through the
 * addAttachmentFrom methods. Content URIs are copied into a temporary folder, rotated from their
 * orientation data when the image is small enough, checked against the database for duplicates,
 * and then moved into the attachments folder. Each entry lives both in an in-memory list and in an
 * inflated row view whose tag holds the same info object. Instance state saves each entry as JSON
 * under an indexed key and rebuilds the list from those keys.
 */
package com.zaldanix.clusbsync.controls;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.database.Attachment;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.dialogs.FileBrowserDialog;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class AttachmentListControl extends LinearLayout
{
	public static final String TAG = "AttachmentListControl";
	/**
	 * Mode comes from the second styled attribute in initialize. Edit mode shows the add button,
	 * the label and editable rows with delete buttons. View mode hides the add button and label
	 * and shows read-only rows with thumbnails that open the file when clicked.
	 */
	private static final int MODE_EDIT                 = 0;
	private static final int MODE_VIEW                 = 1;
	
	/**
	 * Option ids carried by the picker dialog entries and matched against the chosen option's id
	 * in onAddAttachment's dismiss handler.
	 */
	private static final int ATTACHMENT_OPTION_CAMERA     = 1;
	private static final int ATTACHMENT_OPTION_FILEBROWSER = 2;
	private static final int ATTACHMENT_OPTION_GALLERY    = 3;
	private static final int ATTACHMENT_OPTION_DOCUMENTS   = 4;
	
	private int                                  m_iThemeID = R.style.CLTheme_Black;
	/**
	 * Keeps the same info objects that are set as row view tags, so the delete handler can remove
	 * an entry by looking it up through its row.
	 */
	private ArrayList<Attachment.AttachmentInfo> m_arrayAttachments = new ArrayList();
	/**
	 * Changing this after initialize does not rebuild rows that already exist, because each row's
	 * layout is chosen when addAttachmentView inflates it.
	 */
	private int  m_iMode = MODE_EDIT;
	
	/** Files that were created by the attachment control. Example is files added using the camera. */
	private HashMap<String, Boolean> m_arrayFilesCreated = new HashMap<String, Boolean>();
	
	/**
	 * Callbacks for the picker options this control does not handle itself. The control passes
	 * itself so the host can feed the picked result back through addAttachmentFromCamera,
	 * addAttachmentFromGallery or addAttachmentFromDocuments.
	 */
	public interface GetAttachmentListener 
	{
	    public void onGetAttachmentCamera(AttachmentListControl control);
	    public void onGetAttachmentGallery(AttachmentListControl control);
	    public void onGetAttachmentDocument(AttachmentListControl control);
	}
	/**
	 * When this is null, choosing Camera, Gallery or Documents in the dialog does nothing.
	 */
	private GetAttachmentListener m_cGetAttachmentListener = null;
	
    public AttachmentListControl(Context context) 
    {
        super(context);
        // With a null attribute set, obtainStyledAttributes returns defaults, so the label width
        // falls back to 80 dp and the mode stays at edit.
        initialize(null);
    }

    public AttachmentListControl(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        initialize(attrs);
    }
    
    public AttachmentListControl(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
        initialize(attrs);
    }
    
    public static DisplayMetrics getDisplayMetrics(Context context)
    {
    	DisplayMetrics displaymetrics = new DisplayMetrics();
    	// Reads the default display's metrics through the window manager, so the context must be
    	// able to provide that system service.
    	WindowManager wm = (WindowManager)context.getSystemService(BaseActivity.WINDOW_SERVICE);
    	wm.getDefaultDisplay().getMetrics(displaymetrics);
    	
    	return displaymetrics;
    }
    
    /** Check for custom style tags */
    private void initialize(AttributeSet attributeSet)
    {
    	// The styled array is read by index: index 0 is the label width and index 1 is the mode.
    	// The default width is 80 dp converted with the display density, so a density of 2.0 gives
    	// 160 pixels.
    	TypedArray a = getContext().getTheme().obtainStyledAttributes(attributeSet, 
    	         R.styleable.AttachmentListControl, 0, 0); 
    	
    	DisplayMetrics metrics = getDisplayMetrics(getContext());
    	int iDefaultWidth = (int)(80.0f * metrics.density);
        int iAttachmentLabelWidth = a.getDimensionPixelSize(0, iDefaultWidth);
        m_iMode = a.getInt(1, m_iMode);
        
		// Inflate the layout for the Attachment List view
	    inflate(getContext(), R.layout.attachment_list_control, this);
	    
	    // The add button is wired up in both modes, but view mode hides it a few lines below, so
	    // it can only be clicked in edit mode.
	    findViewById(R.id.buttonAddAttachment).setOnClickListener(new OnClickListener()
	    {
			@Override
			public void onClick(View v) 
			{
				onAddAttachment();
			}
			
	    });

	    TextView textView = (TextView)findViewById(R.id.textViewAttachmentLabel);
	    ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
	    // Sets the width on the label's existing layout params object, which then takes effect at
	    // the next layout pass.
	    layoutParams.width = iAttachmentLabelWidth;
	    
	    if(m_iMode == MODE_VIEW)
	    {
	    	findViewById(R.id.buttonAddAttachment).setVisibility(View.GONE);
	    	findViewById(R.id.textViewAttachmentLabel).setVisibility(View.GONE);
	    }
    }  
    
    private void onAddAttachment()
    {
    	// This should pop up with a list of options where to get the image from:
    	// Camera
    	// File Browser
    	// Gallery
    	// Documents
		ArrayList<GenericOptionList.GenericOption> arrayGenericOptions = new ArrayList<GenericOptionList.GenericOption>();
    	// The camera option is offered only when the context is a BaseActivity. The other three
    	// options are always listed, in the order gallery, documents, file browser.
    	if(getContext() instanceof BaseActivity)
    		arrayGenericOptions.add(new GenericOptionList.GenericOption(ATTACHMENT_OPTION_CAMERA, getContext().getString(R.string.camera), R.drawable.menu_sortby));
		arrayGenericOptions.add(new GenericOptionList.GenericOption(ATTACHMENT_OPTION_GALLERY, getContext().getString(R.string.gallery), R.drawable.menu_sortby));	
		arrayGenericOptions.add(new GenericOptionList.GenericOption(ATTACHMENT_OPTION_DOCUMENTS, getContext().getString(R.string.documents), R.drawable.menu_sortby));
		arrayGenericOptions.add(new GenericOptionList.GenericOption(ATTACHMENT_OPTION_FILEBROWSER, getContext().getString(R.string.file_browser), R.drawable.menu_sortby));
			
		// Each option uses the same menu drawable as its icon, and the dialog uses the theme set
		// through setThemeID.
		final GenericOptionList cDialog = new GenericOptionList(getContext(), arrayGenericOptions.toArray(new GenericOptionList.GenericOption[arrayGenericOptions.size()]), m_iThemeID);
		cDialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
		{
			public void onDismiss(DialogInterface dialog)
			{
				GenericOptionList dlg = (GenericOptionList)dialog;
				// The dialog reports its choice through public fields that are read only after it
				// is dismissed. A cancel or an empty result ends the handler without adding
				// anything.
				GenericOptionList.GenericOption option = (GenericOptionList.GenericOption)dlg.m_oResult;
				
				if(dlg.m_bCanceled || option == null)
					return;
				
				// The option id is stored as a long and narrowed to int so the switch can compare
				// it with the ATTACHMENT_OPTION constants. An unknown id falls through the switch
				// and does nothing.
				int iOptionID = (int)option.m_lID;
				switch(iOptionID)
				{
					case ATTACHMENT_OPTION_CAMERA:
						onAddAttachmentCamera();
						break;
					case ATTACHMENT_OPTION_FILEBROWSER:
						onAddAttachmentFileBrowser();
						break;
					case ATTACHMENT_OPTION_GALLERY:
						onAddAttachmentGallery();
						break;
					case ATTACHMENT_OPTION_DOCUMENTS:
						onAddAttachmentDocument();
						break;
				}
						
			} //public void onDismiss(DialogInterface dialog)
		});

		cDialog.show();
    }
    
    /** Display a file browser dialog and add the result as an attachment. */
    private void onAddAttachmentFileBrowser()
    {
	    // The browser dialog uses the dialog variant of this control's theme, and only reports a
	    // file path through the listener.
	    FileBrowserDialog cFileBrowserDialog = new FileBrowserDialog(getContext(), BaseActivity.getDialogTheme(m_iThemeID));
	    cFileBrowserDialog.setOnFileBrowserDialogResultListener(new FileBrowserDialog.OnFileBrowserDialogResult()
	    {
			@Override
			public void onResult(boolean bSuccess, String sFile)
			{
				// A file picked in the browser is not flagged as temporary, so deleting its row
				// leaves the file on disk.
				if(bSuccess)
					addAttachment(sFile, false);
			}
	    });
	    cFileBrowserDialog.show();
    }
    
    /** Called after the camera activity returns.
     */
    public void addAttachmentFromCamera(Intent intent, String sPicturePath)
    {
		// Accepts either a full path or a path relative to the attachments folder. The relative
		// form is resolved by prefixing the attachments folder when the path given does not exist.
		Log.logIntent(intent, "addAttachmentFromCamera()");
		File file = new File(sPicturePath);
		// If the file is not found, check for it in the attachment folder
		if(file.exists() == false)
			file = new File(App.getStorageLocationAttachments(getContext()) + sPicturePath);
		
		// A missing file is only logged, so nothing is added and no row appears.
		if(file.exists())
		{
			// Now verify the image rotation on the file
			if(App.GetSdkVersion() >= 5)
				verifyCameraImageRotation(sPicturePath);
			
			Attachment.AttachmentInfo attachmentInfo = new Attachment.AttachmentInfo();
			attachmentInfo.File = Attachment.getRelativePathFromFile(sPicturePath);
			attachmentInfo.Name = Attachment.getNameFromFile(attachmentInfo.File);
			// Marked as created by this control, so deleting the row in edit mode also deletes the
			// file.
			addAttachment(attachmentInfo, true);
		}
		else
			Log.d(TAG, "addAttachmentFromCamera() failed, file does not exist (" + sPicturePath + ")");
	}
    
	private boolean verifyCameraImageRotation(String sPicturePath)
	{
		try
		{
			// Reads the EXIF orientation tag, treating a missing tag as normal, and lets
			// rotateImage rewrite the file. Any failure while reading the metadata returns false
			// and leaves the file unchanged.
			ExifInterface exif = new ExifInterface(sPicturePath);
			int iOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			return rotateImage(sPicturePath, iOrientation);
		} // try
		catch(Exception ex)
		{
			Log.e(TAG, "verifyCameraImageRotation() ExirInterface", ex);
			return false;
		}
	}
	
	/**
	 * Returns the clockwise degrees implied by the image's EXIF orientation, used to rotate the
	 * thumbnail view. Below SDK 5 it always returns 0.
	 */
	public static int getImageRotation(String sPicturePath)
	{
		if (App.GetSdkVersion() >= 5)
			return getImageRotation5(sPicturePath);
		return 0;
	}
	
	public static int getImageRotation(InputStream inputStream)
	{
		// The InputStream constructor of ExifInterface is only available from SDK 24, so older
		// devices get 0.
		if (App.GetSdkVersion() >= 24)
			return getImageRotation24(inputStream);
		return 0;
	}
	
	private static int getImageRotation5(String sPicturePath)
	{
		try
		{
			ExifInterface exif = new ExifInterface(sPicturePath);
			int iOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			// Mapping used by both rotation readers: the rotate tags give 90, 180 or 270, and both
			// flip tags are treated as a 180 degree turn. Transposed or unknown values, and any
			// read failure, give 0.
			switch(iOrientation)
			{
				case ExifInterface.ORIENTATION_NORMAL:
					return 0;
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
				case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
					return 180;
				case ExifInterface.ORIENTATION_FLIP_VERTICAL:
					return 180;
				default:
					return 0;
			} // switch(iOrientation)
		} // try
		catch(Exception ex)
		{
			Log.e(TAG, "getImageRotation5() ExifInterface", ex);
			return 0;
		}
	}
	
	private static int getImageRotation24(InputStream inputStream)
	{
		try
		{
			ExifInterface exif = new ExifInterface(inputStream);
			int iOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch(iOrientation)
			{
				case ExifInterface.ORIENTATION_NORMAL:
					return 0;
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
				case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
					return 180;
				case ExifInterface.ORIENTATION_FLIP_VERTICAL:
					return 180;
				default:
					return 0;
			} // switch(iOrientation)
		} // try
		catch(Exception ex)
		{
			Log.e(TAG, "getImageRotation5() ExifInterface", ex);
			return 0;
		}
	}
	
	/**
	 * Rewrites the image at the given path so its pixels match the EXIF orientation. Returns true
	 * when the image was already normal or was rotated and saved, and false for an empty path, an
	 * orientation it does not handle, a picture that is too large, or any failure.
	 */
	public static boolean rotateImage(String sPicturePath, int iOrientation)
	{
		if(sPicturePath == null || sPicturePath.length() == 0)
		{
			Log.d(TAG, "rotateImage() failed, invalid image");
			return false;
		}
		// Normal orientation needs no work, so it counts as success without decoding the file.
		if(iOrientation == ExifInterface.ORIENTATION_NORMAL)
		{
			Log.d(TAG, "rotateImage() returning, already in normal orientation");
			return true;
		}
		
		int iDegrees = 0;
		switch(iOrientation)
		{
			case ExifInterface.ORIENTATION_ROTATE_90:
				iDegrees = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				iDegrees = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				iDegrees = 270;
				break;
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				iDegrees = 180;
				break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				iDegrees = 180;
				break;
			// Unhandled orientations leave the angle at 0, so the later check skips rotation and
			// the method returns false.
			default:
				Log.d(TAG, "rotateImage() unsupported orientation (" + iOrientation + ")");
				break;
		}
		Log.d(TAG, "rotateImage(" + sPicturePath + ") " + iOrientation + " [" + iDegrees + "]");
		
		if (iDegrees != 0)
		{
			Matrix matrix = new Matrix();
			matrix.setRotate(iDegrees);
			
			try
			{
				// If the file cannot be decoded, decodeFile returns null. The next line then
				// throws, and the catch below logs it and the method returns false.
				Bitmap original = BitmapFactory.decodeFile(sPicturePath);
				
				// Images at or above this pixel count are too large to rotate in memory
				if (original.getWidth() * original.getHeight() < 15872256)
				{
					Bitmap rotated = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, false); 
					// The original is recycled as soon as the rotated copy exists, so both full
					// bitmaps are not kept alive while the result is written back to the same
					// path.
					original.recycle();
					App.saveImage(sPicturePath, rotated);
					rotated.recycle();
					return true;
				}
				else
				{
					Log.d(TAG, "rotateImage() Image too large for device to rotate");
					original.recycle();
				} // else
			} // try
			catch(Exception ex)
			{
				Log.e(TAG, "rotateImage() failed to retrieve image", ex);
			}
		} // if (iDegrees != 0)
		
		return false;
	}
    
	private void onAddAttachmentCamera()
	{
		// Only forwards the request. Taking the picture and calling addAttachmentFromCamera
		// afterwards is up to the listener.
		if(m_cGetAttachmentListener != null)
			m_cGetAttachmentListener.onGetAttachmentCamera(this);
	}
	
	/** Called after the gallery activity returns.
	 */
	public void addAttachmentFromGallery(Intent intent)
	{
		// The picked URI goes through uriToAttachment, which copies the content into the
		// attachments folder. The result is flagged as created by this control. A null result is
		// ignored by addAttachment, and any exception is logged.
		Log.logIntent(intent, "addAttachmentFromGallery() result");
        try
        {
            Uri uri = intent.getData();
    		Attachment.AttachmentInfo attachmentInfo = uriToAttachment(getContext(), uri);
    		addAttachment(attachmentInfo, true);
        }
        catch(Exception ex)
        {
        	Log.e(TAG, "addAttachmentFromGallery()", ex);
        }
	}
	
    /**
     * Only forwards the request. The listener is expected to return the chosen item through
     * addAttachmentFromGallery.
     */
    private void onAddAttachmentGallery()
    {
		// Let the listener pick a picture from the gallery
		if(m_cGetAttachmentListener != null)
		    m_cGetAttachmentListener.onGetAttachmentGallery(this);
    }
    
    /** Called after the documents activity returns.
     */
    public void addAttachmentFromDocuments(Intent intent)
    {
		// Same path as the gallery result: copy through uriToAttachment, flag the result as
		// created by this control, and log any failure.
		Log.logIntent(intent, "addAttachmentFromDocuments() result");
        try
        {
            Uri uri = intent.getData();
    		Attachment.AttachmentInfo attachmentInfo = uriToAttachment(getContext(), uri);
    		addAttachment(attachmentInfo, true);
        }
        catch(Exception ex)
        {
        	Log.e(TAG, "addAttachmentFromDocuments()", ex);
        }
    }
    
    /**
     * Only forwards the request. The listener is expected to return the chosen item through
     * addAttachmentFromDocuments.
     */
    private void onAddAttachmentDocument()
    {
		// Let the listener pick a document
		if(m_cGetAttachmentListener != null)
		    m_cGetAttachmentListener.onGetAttachmentDocument(this);
    }
    
    /** Generate a temporary picture file name to use for the picture file.
     */
    public static String getPictureFileNameForCamera(Context context)
    {
    	// The name is the attachments folder followed by "camera_", a yyyyMMdd_HHmmss timestamp
    	// and ".png". Two calls within the same second therefore produce the same path.
    	ClxSimpleDateFormat cSimpleDateFormat = new ClxSimpleDateFormat("yyyyMMdd_HHmmss");
    	long lTimeStamp = System.currentTimeMillis();
    	String sFileName = App.getStorageLocationAttachments(context) + "camera_" + cSimpleDateFormat.format(lTimeStamp) + ".png";
    	return sFileName;
    }
    
    public void setThemeID(int iID)
    {
    	m_iThemeID = iID;
    }
    
    public void clearAttachments()
    {
    	Log.d(TAG, "clearAttachments()");
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.linearLayoutAttachmentList);
        linearLayout.removeAllViews();
        m_arrayAttachments.clear();
    }
    
    public void addAttachments(ArrayList<Attachment.AttachmentInfo> attachmentList)
    {
    	// A null list is logged as zero attachments and ignored. Each entry is added through the
    	// non-temporary overload, so none of them are marked for file deletion when removed.
    	Log.d(TAG, "addAttachments() " + (attachmentList != null ? attachmentList.size(): 0) + " attachments");
    	
    	if(attachmentList == null)
    		return;
    	for (Attachment.AttachmentInfo attachment : attachmentList)
    		addAttachment(attachment);
    }
    
    /** Attempt to add a file as a new attachment.
     */
    public void addAttachment(String sFile)
    {
    	// Files added this way count as not created by the control, so removing the row keeps the
    	// file on disk.
    	addAttachment(sFile, false);
    }
    
    public void addAttachment(String sFile, boolean bTemp)
    {
    	// A path that does not exist is silently ignored, with no row and no log. The display name
    	// is taken from the full path passed in.
    	File file = new File(sFile);
    	if(file.exists())
    	{
    		Attachment.AttachmentInfo attachment = new Attachment.AttachmentInfo();
    		attachment.File = Attachment.getRelativePathFromFile(sFile);
    		attachment.Name = Attachment.getNameFromFile(sFile);
    		addAttachment(attachment, bTemp);
    	}
    }
    
    public void addAttachment(Attachment.AttachmentInfo attachmentInfo)
    {
    	addAttachment(attachmentInfo, false);
    }
    
    /**
     * Central add path used by every other add method. It appends the entry to the list, builds
     * its row, optionally records the file as created by this control, and then fills in a missing
     * size, CRC or modified time. A null entry is logged and ignored.
     */
    public void addAttachment(Attachment.AttachmentInfo attachmentInfo, boolean bTemp)
    {
    	if(attachmentInfo == null)
    	{
    		Log.d(TAG, "addAttachment() failed, attachment is null");
    		return;
    	}

    	Log.d(TAG, "addAttachment()");
		// The row is built before size and CRC are filled in. This is fine because the row code
		// reads only the name and file fields.
		m_arrayAttachments.add(attachmentInfo);
    	addAttachmentView(attachmentInfo);
    	// Temporary files are keyed by the File value as stored. The delete handler later deletes
    	// exactly that path, so the key must be something the file system can resolve.
    	if(bTemp)
    		m_arrayFilesCreated.put(attachmentInfo.File, true);
    	
    	// Set the attachments file size and crc
    	if(attachmentInfo.Size == 0 || attachmentInfo.CRC == 0)
    	{
    		Log.d(TAG, "addAttachment() calculating size/crc (" + attachmentInfo.File + ")");
    		byte[] baFileData = null;
    		if(new File(attachmentInfo.File).exists())
    			baFileData = Utility.fileToBinary(attachmentInfo.File);
    		else
    			baFileData = Utility.fileToBinary(App.getStorageLocationAttachments(getContext()) + attachmentInfo.File);
    		if(baFileData != null)
    		{
    			attachmentInfo.Size = baFileData.length;
    			attachmentInfo.CRC = Attachment.getCRC(baFileData);
    		}
    	} // if(attachmentInfo.Size == 0 || attachmentInfo.CRC == 0)
    	
    	// Make sure the modified HH time is set
		if(attachmentInfo.ModifiedHH == 0)
			attachmentInfo.ModifiedHH = System.currentTimeMillis();
    }
    
    /**
     * Inflates the row layout for the current mode straight into the list container, then takes
     * the last child as the new row. This relies on inflate appending at the end. The info object
     * is stored as the row's tag so click handlers can find their entry. Any exception is logged
     * and leaves whatever row was already inflated.
     */
    public void addAttachmentView(Attachment.AttachmentInfo attachmentInfo)
    {
       	LinearLayout linearAttachments = (LinearLayout)findViewById(R.id.linearLayoutAttachmentList);
    	try
    	{
    		if(m_iMode == MODE_VIEW)
    		{
    			inflate(getContext(), R.layout.attachment_list_item_view, linearAttachments);
    		}
    		else
    		{
    			inflate(getContext(), R.layout.attachment_list_item_edit, linearAttachments);
    		}

			View itemView = linearAttachments.getChildAt(linearAttachments.getChildCount() - 1);
            
           	itemView.setTag(attachmentInfo);
    		Log.d(TAG, "addAttachmentView() " + attachmentInfo.Name);

            if(m_iMode == MODE_EDIT)
            {
                // Set the name of the attachment
        		((EditText)itemView.findViewById(R.id.editTextAttachmentName)).setText(attachmentInfo.Name);
        		((EditText)itemView.findViewById(R.id.editTextAttachmentName)).setId(-1);
           		itemView.findViewById(R.id.ImageViewAttachmentDelete).setOnClickListener(new OnClickListener()
           		{
    				@Override
    				public void onClick(View v) 
    				{
    			    	// Remove the attachment data from the attachment list
    			    	Attachment.AttachmentInfo attachmentInfo = (Attachment.AttachmentInfo)((View)v.getParent()).getTag();
    					if(attachmentInfo != null)
    					{
    						Log.d(TAG, "Removing attachment due to delete button click (" + attachmentInfo.File + ")");
    						// Removes by equality from the list. The row is removed next whether
    						// or not a tag was found.
    						m_arrayAttachments.remove(attachmentInfo);
    					}
    					
    					// Remove the actual view
    					LinearLayout linearAttachments = (LinearLayout)findViewById(R.id.linearLayoutAttachmentList);
    					linearAttachments.removeView((View)v.getParent());
    					
    					// Check to see if this file was auto created due to an attachment (import from camera), if so delete the file
    					if(m_arrayFilesCreated.containsKey(attachmentInfo.File))
    					{
    						File file = new File(attachmentInfo.File);
    						if(file.exists())
    							file.delete();
    						
    						m_arrayFilesCreated.remove(attachmentInfo.File);
    					} // if(m_arrayFilesCreated.containsKey(attachmentInfo.File))
    				}
           		});
            } // if(m_iMode == MODE_EDIT)
            else
            {
       			((TextView)itemView.findViewById(R.id.textViewAttachmentName)).setText(attachmentInfo.Name);
       			
       			ImageView imageView = (ImageView)itemView.findViewById(R.id.imageViewAttachmentIcon);
       			Bitmap thumbnail = null;
       			
       			// Make the name and picture clickable to open the file
       			Utility.makeClickableView((TextView)itemView.findViewById(R.id.textViewAttachmentName), itemView, getContext(), m_iThemeID, new OnClickListener() 
       			{
       				@Override
       				public void onClick(View v) 
       				{
       					Attachment.AttachmentInfo attachment = (Attachment.AttachmentInfo)v.getTag();
       					onOpenAttachment(attachment);
       				}
       			});
       			
       			// Limit on the image file size for building a thumbnail: 4,000,000 bytes below SDK
       			// 21 and 15,000,000 bytes from SDK 21. Larger images fall back to the file type
       			// icon.
       			long lFileSizeMax = (App.GetSdkVersion() < 21) ? 4 * 1000 * 1000 : 15 * 1000 * 1000;       			
       			// In view mode the File value is always resolved relative to the attachments
       			// folder, unlike addAttachment, which also tries it as a full path.
       			File file = new File(App.getStorageLocationAttachments(getContext()) + attachmentInfo.File);
       			// A missing or empty file is only logged, together with a listing of the
       			// attachments folder. The row is still kept and shown with a type icon.
       			if(file.exists() == false || file.length() == 0)
       			{
       				if(file.exists() == false)
       					Log.d(TAG, "addAttachmentView() File does not exist (" + file.getPath() + ")");
       				else
           				Log.d(TAG, "addAttachmentView() File has no data (" + file.getPath() + ")");
       				Log.logDirectory(App.getStorageLocationAttachments(getContext()));
       			}
   				// Only png, bmp, gif, tiff and jpg files, judged by the File value in lower case,
   				// get a decoded thumbnail. Any other type gets the icon chosen from the display
   				// name, and the method stops there.
   				String sFile = attachmentInfo.File.toLowerCase();
       			if(sFile.endsWith(".png") ||
       			   sFile.endsWith(".bmp") ||
       			   sFile.endsWith(".gif") ||
       			   sFile.endsWith(".tiff") ||
       			   sFile.endsWith(".jpg"))
       			{
       				Log.d(TAG, "Decoding image (size=" + file.length() + ")");
       				if(file.exists() && file.length() <= lFileSizeMax)
       					thumbnail = BitmapFactory.decodeFile(App.getStorageLocationAttachments(getContext()) + attachmentInfo.File);
       			}
       			else
       			{
       				imageView.setImageResource(getDrawableResourceByFileName(attachmentInfo.Name, false));
       				return;
       			}

       			if(thumbnail != null)
       			{
       				DisplayMetrics metrics = App.getDisplayMetrics(getContext());
       				// The icon width is 48 dp in pixels, so it is 96 at a density of 2.0. When the
       				// row is a LinearLayout it switches to vertical stacking, and the image may
       				// then grow up to the screen width.
       				int iIconWidth = (int)(48.0f * metrics.density);
       				
       				// If we are stacking the image on top, then allow it to use the full width of the screen
       				int iMaxWidth = iIconWidth;
       				if(itemView instanceof LinearLayout)
       				{
       					((LinearLayout)itemView).setOrientation(LinearLayout.VERTICAL);
       					imageView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
       					imageView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
       					iMaxWidth = metrics.widthPixels;
       				}

       				// Resizes when the image is wider than the allowed maximum or narrower than
       				// the icon. For example, with a 1080 pixel screen and a 96 pixel icon, a 3000
       				// pixel wide image is resized to 1080 wide, and so is a 50 pixel one.
       				if(thumbnail.getWidth() > iMaxWidth || thumbnail.getWidth() < iIconWidth)
       				{
       					Log.d(TAG, "addAttachmentView() attachment image too large, resizing (image width: " + thumbnail.getWidth() + ", screen width: " + iMaxWidth +")");
       					thumbnail = Utility.resizeBitmap(thumbnail, iMaxWidth, 0);
       					if(thumbnail == null)
       						Log.d(TAG, "addAttachmentView() attached failed to resize");
       				}

       				Log.d(TAG, "addAttachmentView() Setting image to loaded bitmap");
       				if(thumbnail != null)
       				{
       					// Rotation is applied to the view rather than the bitmap, using the EXIF
       					// angle of the file. View.setRotation exists only from SDK 11.
       					if(App.GetSdkVersion() >= 11)
       						rotateImageView(imageView, getImageRotation(App.getStorageLocationAttachments(getContext()) + attachmentInfo.File));
       					imageView.setImageBitmap(thumbnail);
       				}
       				else
       				{
       					imageView.setImageResource(getDrawableResourceByFileName(attachmentInfo.Name, false));
       				}
       			} // if(thumbnail != null)
       			else
       			{
   					Log.d(TAG, "addAttachmentView() Failed to decode image file, using default image");
       				imageView.setImageResource(getDrawableResourceByFileName(attachmentInfo.Name, false));
       			}
            } // else
    	}
    	catch(Exception ex)
    	{
			Log.e(TAG, "addAttachmentView()", ex);
    	}
    }
    
	/**
	 * Turns the whole view by the given degrees around its pivot, leaving the bitmap untouched.
	 */
	private void rotateImageView(ImageView imageView, int iRotation)
    {
    	imageView.setRotation((float)iRotation);
    }
    
    public ArrayList<Attachment.AttachmentInfo> getAttachments() 
    {
    	// Returns a new list holding the same info objects, so adding to or removing from it does
    	// not change the control's list, but edits to an entry do.
    	ArrayList<Attachment.AttachmentInfo> arrayAttachments = new ArrayList(m_arrayAttachments);
		return arrayAttachments;
	}  
    
    private void onOpenAttachment(Attachment.AttachmentInfo attachment)
    {
    	try
    	{
            // The file is always resolved under the attachments folder. A missing file is only
            // logged, and the view intent is still sent.
            File file = new File(App.getStorageLocationAttachments(getContext()) + attachment.File);    		
      		
    		Log.d(TAG, "onOpenAttachment() " + attachment.File);
    		if(file.exists() == false)
    			Log.d(TAG, "onOpenAttachment() file does not exist");
    		
    		Intent intentView = BaseActivity.getSharedFileIntent(getContext(), file, getIntentTypeFromFileExtension(attachment.File));
 	
    		// The shared-file intent is turned into a view request by copying its stream URI into
    		// the data field along with its type. The new task flag is needed because the context
    		// here may not be an activity.
    		intentView.setAction(android.content.Intent.ACTION_VIEW);
    		intentView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		intentView.setDataAndType((Uri)intentView.getParcelableExtra(Intent.EXTRA_STREAM), intentView.getType());
    		
    		Log.logIntent(intentView, "onOpenAttachment()");
    		getContext().startActivity(intentView);
    	}
    	catch(Exception ex)
    	{
    		Log.e(TAG, "onOpenAttachment()", ex);
    	}
    }
    
    /**
     * Takes the text after the last dot, or the whole string when there is no dot, and looks up a
     * MIME type from it. For example, "notes.txt" looks up "txt". An unknown extension gives null.
     */
    public static String getIntentTypeFromFileExtension(String sFile)
    {
    	String sExt = sFile;
    	int    iIndex = sExt.lastIndexOf(".");
    	if(iIndex >= 0)
       		sExt = sExt.substring(iIndex + 1);
 
    	MimeTypeMap mime = MimeTypeMap.getSingleton();
    	return mime.getMimeTypeFromExtension(sExt);
    }
    
	private boolean isDocumentUri(Uri uri) 
    {
    	return DocumentsContract.isDocumentUri(getContext(), uri);
    }
    
    /** Find the attachment information from the data source.
     */
    public static Attachment.AttachmentInfo uriToAttachment(Context context, Uri uri)
    {
    	// Turns a picked URI into attachment info whose File is a bare name inside the attachments
    	// folder, or the name of an existing duplicate. Returns null when the URI cannot be
    	// resolved or copied. Any other exception is logged, and whatever had been built by then
    	// is returned.
    	Attachment.AttachmentInfo attachment = null;
    	Cursor                    cursor     = null;
    	
    	try
    	{
    		Log.d(TAG, "uriToAttachment()");
	        // File URIs point at an existing file, which is used where it is as the source for the
	        // duplicate check and the copy below. It is never deleted.
	        if(uri.toString().toLowerCase().startsWith("file://"))
	        {
	        	File file = new File(uri.getPath());
	        	if(file.exists())
	        	{
	        		attachment = new Attachment.AttachmentInfo();
	        		attachment.File = Attachment.getRelativePathFromFile(file.getPath());
	        		attachment.Name = Attachment.getNameFromFile(file.getName());
	        	}
	        } // if(uri.toString().toLowerCase().startsWith("file://"))
	        else
	        {
	        	String sNameTemp     = null;
	        	long   lSize         = 0;
	        	String sData         = null;
	        	long   lImageWidth   = 0;
	        	long   lImageHeight  = 0;
	        	Matrix rotationMatrix = null;
	        	
	        	// Content URIs are first copied into the local temp folder under a unique name,
	        	// and only later moved into the attachments folder.
	        	String sTempFolder = App.getTempFolderLocalStorage(context);
	        	
	        	ContentResolver contentResolver = context.getContentResolver();
			    cursor = contentResolver.query(uri, null, null, null, null);
			    if(cursor != null)
			    {
			        if (cursor.moveToFirst()) 
			        {
			            Log.logCursor("document", cursor);
			            cursor.moveToFirst();
			            
			        	Log.d(TAG, "Retrieving column indexes");
			            // Any of these columns may be missing, which gives an index of -1, so each
			            // read below is guarded. The display name is the exception, because the
			            // name is always read and stripped to its last path segment.
			            int column_name        = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
			            int column_size        = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
			            int column_data        = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
			            int column_orientation = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
			            int column_width       = cursor.getColumnIndex(MediaStore.Images.ImageColumns.WIDTH);
			            int column_height      = cursor.getColumnIndex(MediaStore.Images.ImageColumns.HEIGHT);

			            sNameTemp = getFileNameOnly(cursor.getString(column_name));
			            
			            if(column_size >= 0 && cursor.isNull(column_size) == false)
			            	lSize = cursor.getLong(column_size);
			            
			            // Retrieve the document file reference
			            if(column_data >= 0 && cursor.isNull(column_data) == false)
			            {
			            	sData = cursor.getString(column_data);
			            	if(sData != null && sData.length() > 0)
			            	{
				            	File file = new File(sData);
				            	if(file.exists() == false || file.isFile() == false)
				            		sData = null;
				            	else
				            		sData = file.getPath();
			            	} // if(sData != null && sData.length() > 0)
			            	else
			            		sData = null;
			            } // if(column_data >= 0 && cursor.isNull(column_data) == false)
			            
			            if(column_orientation >= 0 && cursor.isNull(column_orientation) == false)
			            {
				            int iRotation = cursor.getInt(column_orientation);
				            // The stored orientation is taken as clockwise degrees. A value of 0
				            // leaves the matrix null, so no rotation happens.
				            if(iRotation != 0)
				            {
				            	rotationMatrix = new Matrix();
				            	rotationMatrix.setRotate((float)iRotation);
				            } // if(iRotation != 0)
			            } // if(column_orientation >= 0 && cursor.isNull(column_orientation) == false)
			            
			            if(column_width >= 0 && cursor.isNull(column_width) == false)
			            	lImageWidth = (long)cursor.getInt(column_width);
			            if(column_height >= 0 && cursor.isNull(column_height) == false)
			            	lImageHeight = (long)cursor.getInt(column_height);
			            // Images at or above this pixel count are too large to rotate in memory
			            if(lImageWidth * lImageHeight >= 15872256)
			            {
			            	rotationMatrix = null;
			            	Log.d(TAG, "Removing rotation, image too large for device to rotate");
			            }
			            if(lImageWidth > 0 && lImageHeight > 0)
			            {
			            	Log.d(TAG, "Image dimensions: " + lImageWidth + "x" + lImageHeight + " Quality=100");
			            }
			            
			            Log.d(TAG, "Getting new attachment file name");
			            // Build a new unique file name using the file name and the temp folder
						String sCopyTo = ClSqlDatabase.getUniqueAttachmentFileName(sTempFolder + sNameTemp);
						boolean bSuccess = false;
			            
		            	try
		            	{
		            		if(sData != null)
		            		{
		            			Log.d(TAG, "Copying file");
			            		InputStream inputStream = contentResolver.openInputStream(uri);
				            		
			            		// Copy the picture to the new unique file name
		            			bSuccess = Utility.streamToFile(sCopyTo, inputStream);
			            		if(bSuccess)
			            			Log.d(TAG, "Done copying file via stream (" + sCopyTo + ")");
			            		if(bSuccess == false)
			            		{
		            				// If we failed to copy the stream, just copy the file as an alternate method
		            				bSuccess = Utility.copyFile(sData, sCopyTo, false);
		            				if(bSuccess)
		            					Log.d(TAG, "Done copying file (" + sCopyTo + ")");
		            				else
		            					Log.d(TAG, "Failed copying file (" + sData + ", " + sCopyTo + ")");
			            		}
		            			
				            	// If the file is smaller than 10MB attempt to rotate
				            	if(new File(sCopyTo).length() < 10 * 1000 * 1000)
				            	{
	    			            	if(rotationMatrix != null)
	    			            	{
	    			            		Log.d(TAG, "Rotating image");
	    			            		Bitmap source = BitmapFactory.decodeFile(sCopyTo);
	    			            		if(source != null)
	    			            		{
	    			            			Log.d(TAG, "Decoded file (" + source.getWidth() + "x" + source.getHeight() + ")");
	    				            		Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), rotationMatrix, false);
	    				            		Log.d(TAG, "Created bitmap");
	    				            		FileOutputStream out = new FileOutputStream(new File(sCopyTo));
	    				            		Log.d(TAG, "Created output stream");
	    				            		if(sCopyTo.toLowerCase().endsWith(".jpg"))
	    				            			rotated.compress(Bitmap.CompressFormat.JPEG, 100, out);
	    				            		else
	    				            			rotated.compress(Bitmap.CompressFormat.PNG, 100, out);
	    				            		out.close();
	    				            		Log.d(TAG, "Compressed file");
	    				            		rotated.recycle();
	    				            		Log.d(TAG, "Done rotating image");
	    				            		Log.d(TAG, "New size: " + new File(sCopyTo).length());
	    				            		source.recycle();
	    			            		}
	    			            		else
	    			            			Log.d(TAG, "uriToAttachment() failed to decode file (" + sCopyTo + ")");
	    			            	}
	    			            	else
	    			            		Log.d(TAG, "No rotation needed, using original image");
				            	}
				            	else
				            	{
				            		if(rotationMatrix != null)
				            			Log.d(TAG, "Picture too large, not rotating");
				            		else
				            			Log.d(TAG, "Picture too large, using original image");
				            	}
		            		} // if(sData != null)
	            			else
	            			{
			            		// Without a usable DATA path the content is only streamed. The
			            		// result of the copy is not checked, and no rotation is applied.
			            		Log.d(TAG, "Copying stream");

			            		// Copy the picture to the new unique file name
		            			InputStream is = contentResolver.openInputStream(uri);
		            			Utility.streamToFile(sCopyTo, is);
					            is.close();
		            			Log.d(TAG, "Done copying stream");
	            			}
		            		
		            		// Now assign the new unique name to the attachment object
		            		attachment = new Attachment.AttachmentInfo();
		            		attachment.File = Attachment.getRelativePathFromFile(sCopyTo);
		            		attachment.Name = sNameTemp;
		            	} // try
		            	catch(FileNotFoundException ex)
		            	{
		            		// Try to copy the file manually if it's a download file
		            		if(App.GetSdkVersion() >= 8)
		            		{
			        			String sDownloadFolder = getDownloadFolder();
			        		    File[] arrayFiles = new File(sDownloadFolder).listFiles();
			        		    
			        		    // Filter out filenames that are not the same type and size as the file we were trying to import
			        		    String sFileName = sNameTemp;
			        		    int iIndex = sFileName.lastIndexOf(".");
			        		    if(iIndex >= 0)
			        		    {
			        		    	sFileName = sNameTemp.substring(0, iIndex);
			        		    	// The DATA variable is reused here to hold the extension to
			        		    	// match. A name without a dot accepts any ending.
			        		    	sData     = sNameTemp.substring(iIndex + 1);
			        		    }
			        		    else
			        		    	sData = null;
			        		    
			        		    for(File cFile : arrayFiles)
			        		    {
			        		    	String sPathName = cFile.getName();
			        		    	if(sPathName.startsWith(sFileName) && (sData == null || sPathName.endsWith(sData)))
			        		    	{
			        		    		if(cFile.length() == lSize)
			        		    		{
					        		    	Utility.copyFile(cFile.getPath(), sCopyTo, false);
					    		    		attachment = new Attachment.AttachmentInfo();
					    		    		attachment.File = Attachment.getRelativePathFromFile(sCopyTo);
					    		    		attachment.Name = sNameTemp;
			        		    			break;
			        		    		}
			        		    	} // if(sPathName.startsWith(sFileName) && (sData == null || sPathName.endsWith(sData)))
			        		    } // for(File cFile : arrayFiles)
		            		} // if(App.GetSdkVersion() >= 8)
		            		
		            		// The exception is logged only when the downloads search also failed
		            		// to produce an attachment.
		            		if(attachment == null)
		            			Log.e(TAG, "uriToAttachment()", ex);
		            	}
			        } // if (cursor.moveToFirst())
			        else
			        {
			        	Log.d(TAG, "uriToAttachment() failed to move to first record in cursor");
			        }
			    } // if(cursor != null)
			    else
			    	Log.d(TAG, "uriToAttachment() failed to find cursor");
	        } // else
	        
        	if(attachment != null)
        	{
            	// Now check to see if this is a duplicate file
            	boolean bDuplicateFound = true;
        		// Duplicates are looked up by CRC and byte size of the temp copy, or of the user's
        		// file for a file URI.
        		long lCRC = Attachment.getCRCFromFile(attachment.File);
        		long lFileSize = new File(attachment.File).length();
        		ClSqlDatabase.AttachmentDuplicate attachmentDuplicate = App.DB.findAttachmentDuplicate(attachment.File, lCRC, lFileSize);
        		if(attachmentDuplicate != null)
        		{
        			Log.d(TAG, "uriToAttachment() matching up to duplicate attachment: " + attachmentDuplicate.FileName + " [" + attachmentDuplicate.MasterID + "]");
        			
        			// Now delete the file, unless it is the user's own file from a file URI
        			if(uri.toString().toLowerCase().startsWith("file://") == false)
        				new File(attachment.File).delete();
        			
        			// Now re-assign the attachments file name and master ID
        			attachment.File = attachmentDuplicate.FileName;
        			// A duplicate reuses the stored file name and master ID, so no new copy is
        			// made in the attachments folder.
        			attachment.MasterID = attachmentDuplicate.MasterID;
        		}
        		else
        			bDuplicateFound = false;
        		
        		// A file that is not a duplicate is copied into the attachments folder under a
        		// unique name based on its display name. File then holds only the bare name, which
        		// other code resolves against the attachments folder.
        		if(bDuplicateFound == false)
        		{
	            	// Copy the temporary attachment file to the attachment folder
	            	String sNewFile = ClSqlDatabase.getUniqueAttachmentFileName(App.getStorageLocationAttachments(context) + attachment.Name);
	            	Utility.copyFile(attachment.File, sNewFile, true);
	            	
	            	// Now delete the temporary copy; a file URI names the user's own file, which is kept
	            	if(uri.toString().toLowerCase().startsWith("file://") == false)
	            		new File(attachment.File).delete();
	            	
	            	// Now assign the new attached file name to the attachment
	            	attachment.File = new File(sNewFile).getName();
        		}
        	}
    	} // try
    	catch(Exception ex)
    	{
    		// Logs only the URI. Any failure here leaves the attachment as it was at the moment of
    		// the exception.
    		Log.e(TAG, "uriToAttachment(" + uri.toString() + ")");
    	}
    	finally
    	{
 	        // The cursor is closed on every path, including early failures and exceptions.
 	        if(cursor != null)
	        	cursor.close();
    	}    	
    	Log.d(TAG, "uriToAttachment() end (" + (attachment != null ? "success" : "fail") + ")");
    	
    	return attachment;
    }
    
	/** Last path segment of a name reported by a content provider, or null if there is none.
	 */
	private static String getFileNameOnly(String sName)
	{
		// Returns the last path segment. For example, "dir/photo.jpg" gives "photo.jpg", and a
		// null name stays null.
		if(sName == null)
			return null;
		return new File(sName).getName();
	}
    
	/** Path of the public downloads folder, or null if not available.
	 */
	public static String getDownloadFolder()
	{
		// Used by the download fallback in uriToAttachment to list candidate files.
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		if(dir != null)
			return dir.getPath();
		return null;
	}
    
    /** Called by the activity onSaveInstanceState event.
     */
    @Override
    protected Parcelable onSaveInstanceState() 
    {
        // Each entry is saved as JSON under "attachment_" plus its index, with the count under
        // "attachment_count" and the parent's state under "parcelable". Only the fields written by
        // attachmentInfoToString survive, so size, CRC and master ID are dropped.
        Parcelable superState = super.onSaveInstanceState();

        Bundle bundleState = new Bundle();
        
        int iAttachments = m_arrayAttachments.size(); 
        for(int i = 0; i < iAttachments; i++)
        {
        	Attachment.AttachmentInfo attachment = m_arrayAttachments.get(i);
            bundleState.putString("attachment_" + i, attachmentInfoToString(attachment));
        } // for(int i = 0; i < iAttachments; i++)
        bundleState.putInt("attachment_count", iAttachments);
        
        bundleState.putParcelable("parcelable", superState);

        BaseActivity.checkSaveInstanceStateBundle(bundleState);
        
        return bundleState;
    }
    
    /** Called by the activity onRestoreInstanceState event.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) 
    {
        // A state that is not a Bundle did not come from this class, so it is passed straight to
        // the parent.
        if (state instanceof Bundle) 
        {
        	Bundle bundleState = (Bundle)state;

            super.onRestoreInstanceState(bundleState.getParcelable("parcelable"));
            
            // Clear the current attachments and restore the saved ones
            clearAttachments();
            int iAttachments = bundleState.getInt("attachment_count");
            for(int i = 0; i < iAttachments; i++)
            {
                String sValue = bundleState.getString("attachment_" + i);
                Attachment.AttachmentInfo attachment = attachmentInfoFromString(sValue);
                addAttachment(attachment);
            } // for(int i = 0; i < iAttachments; i++)
            return;
        }

        super.onRestoreInstanceState(state);
    }
    
    /**
     * Writes the ID, ModifiedHH, RecordID, RecordType, File, Name and WirelessID fields as one
     * JSON object. It returns null if building the JSON fails.
     */
    private static String attachmentInfoToString(Attachment.AttachmentInfo attachment)
    {
    	JSONObject jsonAttachment = new JSONObject();
    	try
    	{
    		jsonAttachment.put("ID", attachment.ID);
    		jsonAttachment.put("ModifiedHH", attachment.ModifiedHH);
    		jsonAttachment.put("RecordID", attachment.RecordID);
    		jsonAttachment.put("RecordType", attachment.RecordType);
    		jsonAttachment.put("File", attachment.File);
    		jsonAttachment.put("Name", attachment.Name);
    		jsonAttachment.put("WirelessID", attachment.WirelessID);
    		return jsonAttachment.toString();
    	}
    	catch(Exception ex)
    	{
    		Log.e(TAG, "attachmentInfoToString()", ex);
    	}
    	return null;
    }
    
    private static Attachment.AttachmentInfo attachmentInfoFromString(String sValue)
    {
    	Attachment.AttachmentInfo attachment = new Attachment.AttachmentInfo();
    	try
    	{
    		// Fields are read in order. If parsing fails partway, for example because a required
    		// key is missing, the fields read so far are kept and the rest stay at their defaults.
    		// WirelessID is optional.
    		JSONObject jsonAttachment = new JSONObject(sValue);
    		attachment.ID         = jsonAttachment.getLong("ID");
    		attachment.ModifiedHH = jsonAttachment.getLong("ModifiedHH");
    		attachment.RecordID   = jsonAttachment.getLong("RecordID");
    		attachment.RecordType = jsonAttachment.getInt("RecordType");
    		attachment.File       = jsonAttachment.getString("File");
    		attachment.Name       = jsonAttachment.getString("Name");
    		if(jsonAttachment.has("WirelessID"))
    			attachment.WirelessID = jsonAttachment.getString("WirelessID");
    	}
    	catch(Exception ex)
    	{
    		Log.e(TAG, "attachmentInfoFromString()", ex);
    	}
    	return attachment;
    }
    
    /** Delete any attachments in the attachment list which are attached to files that do not 
     * have a record entry (attachment record) yet. Example if a record was new and attached
     * a few pictures then these would not have an ID and were already added to the file system.
     * Only temporary files will have a zero ID.
     */
    public void deleteTemporaryAttachments()
    {
    	// Deletes from disk the files of entries that have no ID and whose stored File value
    	// begins with the attachments folder path. The entries themselves stay in the list and
    	// their rows stay visible.
    	String sAttachmentFolder = App.getStorageLocationAttachments(getContext());
    	
    	// Determine if any of these are in the attachment folder and have no ID yet
    	for(Attachment.AttachmentInfo attachment : m_arrayAttachments)
    	{
			if(attachment.ID == 0)
			{
    			if(attachment.File.startsWith(sAttachmentFolder))
    			{
	    			File file = new File(attachment.File);
	    			if(file.exists())
	    			{
	    				file.delete();
	    				Log.d(TAG, "Deleting temporary attachment (" + attachment.File + ")");
	    			}
    			}
			}
    	}
    }
    
    public static int getDrawableResourceByFileName(String sFileName, boolean bFolder)
    {
    	// A null name gives 0, meaning no drawable. A name without a dot uses an empty extension,
    	// which gives the blank icon.
    	int iResourceID = 0;
    	
    	if(sFileName != null)
    	{
    		String sExt = "";
    		// Only the text after the last dot counts. For example, "Report.PDF" gives "PDF",
    		// which maps to the pdf icon, and "a.tar.gz" gives "gz", which gets the blank icon.
    		int iIndex = sFileName.lastIndexOf(".");
    		if(iIndex >= 0)
    			sExt = sFileName.substring(iIndex + 1);
    		iResourceID = getDrawableResourceByExtension(sExt, bFolder);
    	}
    	
    	return iResourceID;
    }

	/**
	 * Matching ignores case, and one leading dot is stripped, so ".JPG" and "jpg" give the same
	 * icon. The folder flag takes precedence over the extension, but only when the extension is
	 * not null. A null extension always returns 0.
	 */
	public static int getDrawableResourceByExtension(String sExt, boolean bFolder)
	{
		if(sExt != null)
		{
			sExt = sExt.toLowerCase();
			if(sExt.startsWith("."))
				sExt = sExt.substring(1);

			if(bFolder)
				return R.drawable.ext_folder;

			// Each known extension maps to its own drawable, with htm and html sharing one.
			// Anything not listed gets the blank icon.
			if(sExt.equalsIgnoreCase("aac"))
				return R.drawable.ext_aac;
			else if(sExt.equalsIgnoreCase("ai"))
				return R.drawable.ext_ai;
			else if(sExt.equalsIgnoreCase("aiff"))
				return R.drawable.ext_aiff;
			else if(sExt.equalsIgnoreCase("avi"))
				return R.drawable.ext_avi;
			else if(sExt.equalsIgnoreCase("bmp"))
				return R.drawable.ext_bmp;
			else if(sExt.equalsIgnoreCase("c"))
				return R.drawable.ext_c;
			else if(sExt.equalsIgnoreCase("cpp"))
				return R.drawable.ext_cpp;
			else if(sExt.equalsIgnoreCase("css"))
				return R.drawable.ext_css;
			else if(sExt.equalsIgnoreCase("dat"))
				return R.drawable.ext_dat;
			else if(sExt.equalsIgnoreCase("dmg"))
				return R.drawable.ext_dmg;
			else if(sExt.equalsIgnoreCase("doc"))
				return R.drawable.ext_doc;
			else if(sExt.equalsIgnoreCase("dotx"))
				return R.drawable.ext_dotx;
			else if(sExt.equalsIgnoreCase("dwg"))
				return R.drawable.ext_dwg;
			else if(sExt.equalsIgnoreCase("dxf"))
				return R.drawable.ext_dxf;
			else if(sExt.equalsIgnoreCase("eps"))
				return R.drawable.ext_eps;
			else if(sExt.equalsIgnoreCase("exe"))
				return R.drawable.ext_exe;
			else if(sExt.equalsIgnoreCase("flv"))
				return R.drawable.ext_flv;
			else if(sExt.equalsIgnoreCase("gif"))
				return R.drawable.ext_gif;
			else if(sExt.equalsIgnoreCase("h"))
				return R.drawable.ext_h;
			else if(sExt.equalsIgnoreCase("hpp"))
				return R.drawable.ext_hpp;
			else if(sExt.equalsIgnoreCase("html") ||
				    sExt.equalsIgnoreCase("htm"))
				return R.drawable.ext_html;
			else if(sExt.equalsIgnoreCase("ics"))
				return R.drawable.ext_ics;
			else if(sExt.equalsIgnoreCase("iso"))
				return R.drawable.ext_iso;
			else if(sExt.equalsIgnoreCase("java"))
				return R.drawable.ext_java;
			else if(sExt.equalsIgnoreCase("jpg"))
				return R.drawable.ext_jpg;
			else if(sExt.equalsIgnoreCase("js"))
				return R.drawable.ext_js;
			else if(sExt.equalsIgnoreCase("key"))
				return R.drawable.ext_key;
			else if(sExt.equalsIgnoreCase("less"))
				return R.drawable.ext_less;
			else if(sExt.equalsIgnoreCase("mid"))	
				return R.drawable.ext_mid;
			else if(sExt.equalsIgnoreCase("mp3"))
				return R.drawable.ext_mp3;
			else if(sExt.equalsIgnoreCase("mp4"))
				return R.drawable.ext_mp4;
			else if(sExt.equalsIgnoreCase("mpg"))	
				return R.drawable.ext_mpg;
			else if(sExt.equalsIgnoreCase("odf"))	
				return R.drawable.ext_odf;
			else if(sExt.equalsIgnoreCase("ods"))
				return R.drawable.ext_ods;
			else if(sExt.equalsIgnoreCase("odt"))
				return R.drawable.ext_odt;
			else if(sExt.equalsIgnoreCase("otp"))
				return R.drawable.ext_otp;
			else if(sExt.equalsIgnoreCase("ots"))	
				return R.drawable.ext_ots;
			else if(sExt.equalsIgnoreCase("ott"))	
				return R.drawable.ext_ott;
			else if(sExt.equalsIgnoreCase("pdf"))	
				return R.drawable.ext_pdf;
			else if(sExt.equalsIgnoreCase("php"))	
				return R.drawable.ext_php;
			else if(sExt.equalsIgnoreCase("png"))	
				return R.drawable.ext_png;
			else if(sExt.equalsIgnoreCase("ppt"))	
				return R.drawable.ext_ppt;
			else if(sExt.equalsIgnoreCase("psd"))	
				return R.drawable.ext_psd;
			else if(sExt.equalsIgnoreCase("py"))	
				return R.drawable.ext_py;
			else if(sExt.equalsIgnoreCase("qt"))	
				return R.drawable.ext_qt;
			else if(sExt.equalsIgnoreCase("rar"))	
				return R.drawable.ext_rar;
			else if(sExt.equalsIgnoreCase("rb"))	
				return R.drawable.ext_rb;
			else if(sExt.equalsIgnoreCase("rtf"))	
				return R.drawable.ext_rtf;
			else if(sExt.equalsIgnoreCase("sass"))	
				return R.drawable.ext_sass;
			else if(sExt.equalsIgnoreCase("scss"))	
				return R.drawable.ext_scss;
			else if(sExt.equalsIgnoreCase("sql"))	
				return R.drawable.ext_sql;
			else if(sExt.equalsIgnoreCase("tga"))	
				return R.drawable.ext_tga;
			else if(sExt.equalsIgnoreCase("tgz"))	
				return R.drawable.ext_tgz;
			else if(sExt.equalsIgnoreCase("tiff"))	
				return R.drawable.ext_tiff;
			else if(sExt.equalsIgnoreCase("txt"))	
				return R.drawable.ext_txt;
			else if(sExt.equalsIgnoreCase("wav"))	
				return R.drawable.ext_wav;
			else if(sExt.equalsIgnoreCase("xls"))	
				return R.drawable.ext_xls;
			else if(sExt.equalsIgnoreCase("xlsx"))	
				return R.drawable.ext_xlsx;
			else if(sExt.equalsIgnoreCase("xml"))	
				return R.drawable.ext_xml;
			else if(sExt.equalsIgnoreCase("yml"))	
				return R.drawable.ext_yml;
			else if(sExt.equalsIgnoreCase("zip"))	
				return R.drawable.ext_zip;
			else
				return R.drawable.ext_blank;
		} // if(sExt != null)

		return 0;
	}

	/** Set the attachment listener which is used when a user clicks Camera/Gallery/Document as the 
	 * attachment option.
	 */
	public void setGetAttachmentListener(GetAttachmentListener listener)
	{
		// Replaces any earlier listener. Passing null turns off the camera, gallery and documents
		// options, which then do nothing when chosen.
		m_cGetAttachmentListener = listener;
	}
}
