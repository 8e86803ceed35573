/*
 * Keeps an ordered list of file attachments and mirrors it as one inflated row per entry inside a
 * LinearLayout. In edit mode each row has a name field and a delete button; in view mode it has a
 * clickable name and a thumbnail. New files come from a file browser dialog, or from camera,
 * gallery and document picks that go to a GetAttachmentListener and come back through the public
 * addAttachmentFrom methods. Content URIs are first copied into the attachments storage folder,
 * with optional picture rotation. Every add runs through addAttachment, and the list survives
 * recreation as JSON strings in the saved instance state.
 */
package com.zaldanix.clusbsync;

import android.annotation.TargetApi;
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
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.database.Attachment;
import com.zaldanix.clusbsync.database.Attachment.AttachmentInfo;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.dialogs.FileBrowserDialog;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.dialogs.GenericOptionList.GenericOption;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The mode is fixed once from the styled attributes in initialize. The theme id feeds the option
 * list, the file browser and the clickable names, so it only affects dialogs and rows created
 * after it is set.
 */
public class AttachmentListControl extends LinearLayout {
	public static final String TAG = "AttachmentListControl";
	/**
	 * The styled mode attribute is expected to hold one of these two values; addAttachmentView
	 * reads it for every row it builds.
	 */
	private static final int MODE_EDIT = 0;
	private static final int MODE_VIEW = 1;
	/**
	 * These ids are given to each GenericOption and read back from its m_lID in the dismiss
	 * listener; the camera id is only offered when the context is a BaseActivity.
	 */
	private static final int ATTACHMENT_OPTION_CAMERA = 1;
	private static final int ATTACHMENT_OPTION_FILEBROWSER = 2;
	private static final int ATTACHMENT_OPTION_GALLERY = 3;
	private static final int ATTACHMENT_OPTION_DOCUMENTS = 4;

	/**
	 * The option list uses this theme directly, and the file browser gets it through
	 * BaseActivity.getDialogTheme.
	 */
	private int m_iThemeID = R.style.CLTheme_Black;
	/**
	 * Holds the same AttachmentInfo objects that are set as row tags, in row order; the delete
	 * button removes from both, and getAttachments hands out this very list.
	 */
	private ArrayList<AttachmentInfo> m_arrayAttachments = new ArrayList<AttachmentInfo>();
	private int m_iMode = MODE_EDIT;
	/**
	 * Keys are attachment.File values of files this control brought in (camera, gallery and
	 * documents). The delete button removes a file from disk only when its key is
	 * here, so attachments loaded from saved records keep their files.
	 */
	private HashMap<String, Boolean> m_arrayFilesCreated = new HashMap<String, Boolean>();
	/**
	 * Receives the camera, gallery and document requests; while it is null those three menu
	 * choices do nothing.
	 */
	private GetAttachmentListener m_cGetAttachmentListener = null;
	
	/**
	 * These are callbacks for picks the control cannot finish alone. Each passes this control, so
	 * the receiver can hand the result back through addAttachmentFromCamera,
	 * addAttachmentFromGallery or addAttachmentFromDocuments.
	 */
	public interface GetAttachmentListener {
		void onGetAttachmentCamera(AttachmentListControl control);
		void onGetAttachmentGallery(AttachmentListControl control);
		void onGetAttachmentDocument(AttachmentListControl control);
	}

	/**
	 * Like the other constructors, this one finishes in initialize. That call inflates the layout
	 * holding the list container, so it must run before any row is added.
	 */
	@TargetApi(11)
	public AttachmentListControl(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);

        initialize(attrs);
    }

	/**
	 * This is the XML inflation path; attrs carries the label width and mode read in initialize.
	 */
	public AttachmentListControl(Context context, AttributeSet attrs){
        super(context, attrs);

        initialize(attrs);
    }

	/**
	 * Built from code with null attrs, so both styled attributes fall back to their defaults: an
	 * 80dp label and edit mode.
	 */
	public AttachmentListControl(Context context){
        super(context);

        initialize(null);
    }

	/**
	 * Reads the metrics of the default display through the window service; initialize uses its
	 * density to turn the dp default into pixels.
	 */
	public static DisplayMetrics getDisplayMetrics(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
	    WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    display.getMetrics(metrics);
	    
	    return metrics;
	}  
	
	/**
	 * The default label width is 80dp in pixels, e.g. 160 at density 2, and is used only when the
	 * attribute is absent. The mode has to be set here before any row exists, since
	 * addAttachmentView picks the row layout from it.
	 */
	private void initialize(AttributeSet attrs) {
		TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.AttachmentListControl, 0, 0);
		DisplayMetrics metrics = getDisplayMetrics(getContext());
		int iLabelWidth = (int) (80 * metrics.density);

        // attribute 0 is the label width, attribute 1 is the mode
        iLabelWidth = a.getDimensionPixelSize(0, iLabelWidth);
		m_iMode = a.getInt(1, m_iMode);

        // Inflating with this as root adds the control layout as children, and every later
        // findViewById for the button, label and list container depends on that.
        View.inflate(getContext(), R.layout.attachment_list_control, this);
        
		findViewById(R.id.buttonAddAttachment).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onAddAttachment();
			}
		});
		
		findViewById(R.id.textViewAttachmentLabel).getLayoutParams().width = iLabelWidth;
		
		// View mode hides the add button and the label, so rows can then only arrive through code
		// calls such as addAttachments or a state restore.
		if (m_iMode == MODE_VIEW) {
			findViewById(R.id.buttonAddAttachment).setVisibility(View.GONE);
			findViewById(R.id.textViewAttachmentLabel).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Builds the menu shown by the add button. The choice is handled in the dismiss listener, so
	 * nothing happens until the dialog has closed.
	 */
	private void onAddAttachment() {
		ArrayList<GenericOption> arrayOptions = new ArrayList<GenericOption>();

		if (getContext() instanceof BaseActivity) { // only BaseActivity has support for camera
			arrayOptions.add(new GenericOption(ATTACHMENT_OPTION_CAMERA, getContext().getString(R.string.camera), R.drawable.menu_sortby));
		}
		
		arrayOptions.add(new GenericOption(ATTACHMENT_OPTION_GALLERY, getContext().getString(R.string.gallery), R.drawable.menu_sortby));
		arrayOptions.add(new GenericOption(ATTACHMENT_OPTION_DOCUMENTS, getContext().getString(R.string.documents), R.drawable.menu_sortby));
		arrayOptions.add(new GenericOption(ATTACHMENT_OPTION_FILEBROWSER, getContext().getString(R.string.file_browser), R.drawable.menu_sortby));

		// The array keeps the order built above, so the camera entry, when present, is listed
		// first.
		GenericOptionList dlg = new GenericOptionList(getContext(), arrayOptions.toArray(new GenericOption[arrayOptions.size()]), m_iThemeID);
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				GenericOptionList dlg = (GenericOptionList)dialog;
				
				// m_oResult holds the chosen GenericOption, or null when nothing was picked.
				GenericOption option = (GenericOption)dlg.m_oResult;
				
				// A canceled dialog or a null result ends without action. The long id is narrowed
				// to int to match the option constants.
				if (!dlg.m_bCanceled && option != null) {
					switch ((int)option.m_lID) {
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
				}
			}
		});
        
		dlg.show();
	}
	
	/**
	 * The picked file is not flagged as created, so removing its row leaves that file on disk.
	 */
	private void onAddAttachmentFileBrowser() {
        FileBrowserDialog dlg = new FileBrowserDialog(getContext(), BaseActivity.getDialogTheme(m_iThemeID));
        
        dlg.setOnFileBrowserDialogResultListener(new FileBrowserDialog.OnFileBrowserDialogResult() {
			
			@Override
			public void onResult(boolean bSuccess, String sResult) {
				// On failure nothing is added. On success the path still has to exist, or
				// addAttachment(String, boolean) drops it without a log.
				if (bSuccess) {
					addAttachment(sResult, false);
				}
			}
		});
        
        dlg.show();
	}
	
	// adds the picture taken by the camera
	public void addAttachmentFromCamera(Intent intent, String sFileName) {
		Log.logIntent(intent, "addAttachmentFromCamera()");
		
		// sFileName may be a complete path, as built by getPictureFileNameForCamera, or a name
		// relative to the attachments folder; the folder-prefixed File is only tried when the
		// first path does not exist.
		String sCreatedFile = sFileName; // could be an absolute file
		File iFile = new File(sFileName);
		if (iFile.exists() == false) {
			iFile = new File(App.getStorageLocationAttachments(getContext()) + sFileName);
			sCreatedFile = sFileName;
		}
		
		if (iFile.exists()) {
			// The picture on disk is rotated in place according to its EXIF orientation when
			// rotateImage is able to do so; the boolean result is not used here.
			if (App.GetSdkVersion() >= 5) {
				verifyCameraImageRotation(sFileName);
			}
			
			AttachmentInfo attachment = new AttachmentInfo();
			// This File value is also the key under which addAttachment stores the created flag.
			attachment.File = Attachment.getRelativePathFromFile(sCreatedFile);
			attachment.Name = Attachment.getNameFromFile(attachment.File);
			
			// Flagged as created, so pressing the delete button on its row also deletes the
			// picture from disk.
			addAttachment(attachment, true);
		} else {
			Log.d(TAG, "addAttachmentFromCamera() failed, file does not exist (" + sFileName + ")");
		}
	}

	/** Verifies whether the rotation setting in the Exif data is correct
	 * @param sFile The absolute file path to the image, this will be manipulated directly
	 * @return
	 */
	@TargetApi(5)
	private boolean verifyCameraImageRotation(String sFile) {
		boolean result = false;
		int iRotation = ExifInterface.ORIENTATION_UNDEFINED;
		
		try {
	        ExifInterface exif = new ExifInterface(sFile);
	        // A missing orientation tag reads as ORIENTATION_NORMAL, which rotateImage treats as
	        // already done and answers true without touching the file. Any failure reading the
	        // EXIF data leaves the result false.
	        iRotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	        
	        result = rotateImage(sFile, iRotation);
		} catch (Exception ex) {
			Log.e(TAG, "verifyCameraImageRotation() ExirInterface", ex);
		}
		
		return result;
	}
	
	/**
	 * @param sFileName
	 * @return the rotation reported by the Exir data of the image
	 */
	public static int getImageRotation(String sFileName) {
		// The result is 0, 90, 180 or 270 degrees. Below SDK 5 it is always 0, because
		// ExifInterface is not used there.
		int iResult = 0;
		
		if (App.GetSdkVersion() >= 5) {
			iResult = getImageRotation5(sFileName);
		}
		
		return iResult;
	}
	
	/**
	 * @param sFileName
	 * @return the rotation reported by the Exir data of the image
	 */
	@TargetApi(5)
	private static int getImageRotation5(String sFileName) {
		int iResult = 0;
		int iRotation = ExifInterface.ORIENTATION_UNDEFINED;
		
		try {
	        ExifInterface exif = new ExifInterface(sFileName);
	        iRotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	        
	        // Orientation codes not listed here, such as transpose, transverse or undefined, leave
	        // the result at 0, as does any exception while reading the file.
	        switch (iRotation) {
			case ExifInterface.ORIENTATION_NORMAL:
				iResult = 0;
				break;
				
			case ExifInterface.ORIENTATION_ROTATE_90:
				iResult = 90;
				break;
				
			case ExifInterface.ORIENTATION_ROTATE_180:
				iResult = 180;
				break;
				
			case ExifInterface.ORIENTATION_ROTATE_270:
				iResult = 270;
				break;
				
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				iResult = 180; // not really sure about this one
				break;
				
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				iResult = 180; // not really sure about this one
				break;
			}
		} catch (Exception ex) {
			Log.e(TAG, "getImageRotation5() ExirInterface", ex);
		}
		
		return iResult;
	}
	
	/**
	 * @param sFile
	 * @param iOrientation
	 * @return true if successfully rotated or image already oriented properly, otherwise false to indicate not rotated (either invalid or failed)
	 */
	private boolean rotateImage(String sFile, int iOrientation) {
		int iRotation = 0;
		boolean bResult = false;
		
		if (sFile == null || sFile.length() == 0) {
			Log.d(TAG, "rotateImage() failed, invalid image");
			return false;
		}
		
		// NORMAL returns true at once. Unlisted codes leave iRotation at 0, so the method skips
		// the bitmap work and returns false with the file unchanged.
		switch (iOrientation) {
		case ExifInterface.ORIENTATION_NORMAL:
			iRotation = 0;
			Log.d(TAG, "rotateImage() returning, already in normal orientation");
			return true;
			
		case ExifInterface.ORIENTATION_ROTATE_90:
			iRotation = 90;
			break;
			
		case ExifInterface.ORIENTATION_ROTATE_270:
			iRotation = 270;
			break;
			
		case ExifInterface.ORIENTATION_ROTATE_180:
			iRotation = 180;
			break;
			
		case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
			iRotation = 180; // not really sure about this one
			break;
			
		case ExifInterface.ORIENTATION_FLIP_VERTICAL:
			iRotation = 180; // not really sure about this one
			break;
			
		default:
			Log.d(TAG, "rotateImage() unsupported orientation (" + iOrientation + ")");
			break;
		}
		
		Log.d(TAG, "rotateImage(" + sFile + ") " + iOrientation + " [" + iRotation + "]");
		
		if (iRotation != 0) {
			Matrix matrix = new Matrix();
			matrix.setRotate(iRotation);
			
			// we're going to load, rotate and save the file
			try {
				// decodeFile returns null for data it cannot decode; the following getWidth then
				// throws, which lands in the catch and gives false.
				Bitmap bitmap = BitmapFactory.decodeFile(sFile);
				
				// This is a pixel-count guard. For example, 4000x3000 is 12,000,000 pixels and
				// gets rotated, while 5000x4000 is 20,000,000, at or above 15872256, so the file
				// is left as is and false is returned.
				if (bitmap.getWidth() * bitmap.getHeight() >= 15872256) {
					Log.d(TAG, "rotateImage() Image too large for device to rotate");
					bitmap.recycle();
					return false;
				}
				
				// The matrix turns this into a rotated copy, with width and height swapped for 90
				// and 270. The source bitmap is recycled right after, so only the copy is held
				// while saving.
				Bitmap bitmapRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
				
				bitmap.recycle();
				
				bitmap = bitmapRotated;
				
				// The rotated bitmap goes to App.saveImage with the same path it was read from.
				App.saveImage(sFile, bitmapRotated);
				
				bitmap.recycle();
				
				bResult = true;
			} catch (Exception ex) {
				Log.e(TAG, "rotateImage() failed to retrieve image", ex);
			}
		}

		return bResult;
	}
	
	/**
	 * Only forwards the request to the listener; the control itself starts nothing for the camera.
	 */
	private void onAddAttachmentCamera() {
		if (m_cGetAttachmentListener != null) {
			m_cGetAttachmentListener.onGetAttachmentCamera(this);
		}
	}
	
	// adds the picture selected from the gallery
	public void addAttachmentFromGallery(Intent intent) {
		// Any exception is logged and nothing is added. The copy made by uriToAttachment is
		// flagged as created, so deleting its row also deletes that copy.
		Log.logIntent(intent, "addAttachmentFromGallery() result");
		
		try {
	        Uri selectedImage = intent.getData();
	        
	        this.addAttachment(AttachmentListControl.uriToAttachment(getContext(), selectedImage), true);
		} catch (Exception ex) {
			Log.e(TAG, "addAttachmentFromGallery()", ex);
		}
	}

	/**
	 * Only forwards the request to the listener; the picked image comes back through
	 * addAttachmentFromGallery.
	 */
	private void onAddAttachmentGallery() {
		if (m_cGetAttachmentListener != null) {
			m_cGetAttachmentListener.onGetAttachmentGallery(this);
		}
	}
	
	// adds the file selected from the documents
	public void addAttachmentFromDocuments(Intent intent) {
		// This follows the same path as the gallery: uriToAttachment builds the entry, a null
		// result is ignored by addAttachment, and the entry is flagged as created.
		Log.logIntent(intent, "addAttachmentFromDocuments() result");
		
		try {
	        Uri selectedFile = intent.getData();
	        
	        this.addAttachment(AttachmentListControl.uriToAttachment(getContext(), selectedFile), true);
		} catch (Exception ex) {
			Log.e(TAG, "addAttachmentFromDocuments()", ex);
		}
	}

	/**
	 * Called when the user clicks the Documents option.  Notifies the listener.
	 */
	private void onAddAttachmentDocument() {
		if (m_cGetAttachmentListener != null) {
			m_cGetAttachmentListener.onGetAttachmentDocument(this);
		}
	}
	
	/**
	 * Used by the caller to acquire a new file name in the attachments folder for a picture taken by the camera.
	 * @return
	 */
	public static String getPictureFileNameForCamera(Context context) {
		// The name is camera_ followed by the current time in the pattern yyyyMMdd_HHmmss, then
		// .png, prefixed with the attachments folder. addAttachmentFromCamera tries this full path
		// first.
		ClxSimpleDateFormat simpleDateFormat = new ClxSimpleDateFormat("yyyyMMdd_HHmmss");
		String sPictureName = "camera_";
		long lTime = System.currentTimeMillis();
		
		
		sPictureName += simpleDateFormat.format(lTime);
		sPictureName += ".png";
		
		return App.getStorageLocationAttachments(context) + sPictureName;
	}
	
	/**
	 * Only dialogs and rows created after this call use the new theme.
	 */
	public void setThemeID(int iThemeID) {
		m_iThemeID = iThemeID;
	}
	
	/**
	 * Removes every row and list entry, but deletes no file and leaves the created-file flags in
	 * place.
	 */
	public void clearAttachments() {
		Log.d(TAG, "clearAttachments()");
		
		((LinearLayout)findViewById(R.id.linearLayoutAttachmentList)).removeAllViews();
		m_arrayAttachments.clear();
	}
	
	/**
	 * Rows added this way are not flagged as created, so deleting them keeps their files on disk.
	 */
	public void addAttachments(ArrayList<AttachmentInfo> arrayAttachments) {
		for (AttachmentInfo attachment : arrayAttachments) {
			addAttachment(attachment);
		}
	}
	
	public void addAttachment(String sFileName) {
		addAttachment(sFileName, false);
	}
	
	/**
	 * A path that does not exist is dropped without any log.
	 */
	public void addAttachment(String sFileName, boolean bCreated) {
		File iFile = new File(sFileName);
		
		if (iFile.exists()) {
			AttachmentInfo attachment = new AttachmentInfo();

			attachment.File = Attachment.getRelativePathFromFile(sFileName);
			attachment.Name = Attachment.getNameFromFile(sFileName);
			addAttachment(attachment, bCreated);
		}
	}
	
	public void addAttachment(AttachmentInfo attachment) {
		addAttachment(attachment, false);
	}
	
	/**
	 * A null input, such as a failed uriToAttachment, is logged and ignored. The same object can
	 * be added twice: the list keeps both entries, while the created flag is shared per File key.
	 */
	public void addAttachment(AttachmentInfo attachment, boolean bCreated) {
		if (attachment == null) {
			Log.d(TAG, "addAttachment() failed, attachment is null");
			return;
		} else {
			Log.d(TAG, "addAttachment()");
		}
		
		// The list entry and the row are added together, so list order matches row order.
		m_arrayAttachments.add(attachment);
		addAttachmentView(attachment);
		
		if (bCreated) {
			m_arrayFilesCreated.put(attachment.File, true);
		}
		
		// fill in the size/crc if not present
		if (attachment.Size == 0 || attachment.CRC == 0) {
			Log.d(TAG, "addAttachment() calculating size/crc (" + attachment.File + ")");
			
			byte[] baData = null;
			
			if (new File(attachment.File).exists()) {
				baData = Utility.fileToBinary(attachment.File);
			} else {
				baData = Utility.fileToBinary(App.getStorageLocationAttachments(getContext()) + attachment.File);
			}
			if (baData != null) {
				attachment.Size = baData.length;
				attachment.CRC = Attachment.getCRC(baData);
			}
		}
		
		// A zero ModifiedHH becomes the current time in milliseconds; a nonzero value is kept.
		if (attachment.ModifiedHH == 0) {
			attachment.ModifiedHH = System.currentTimeMillis();
		}
	}

	/**
	 * @param attachment
	 * 
	 * Adds a control to view the attachment
	 */
	public void addAttachmentView(AttachmentInfo attachment) {
		LinearLayout linearLayoutList = (LinearLayout)findViewById(R.id.linearLayoutAttachmentList);
		
		try {
	        if (m_iMode == MODE_VIEW) {
	        	View.inflate(getContext(), R.layout.attachment_list_item_view, linearLayoutList);
	        } else {
	        	View.inflate(getContext(), R.layout.attachment_list_item_edit, linearLayoutList);
	        }
	        
	        // View.inflate with a root appends the row and returns the root, so the new row is
	        // fetched as its last child.
	        View viewAttachment = linearLayoutList.getChildAt(linearLayoutList.getChildCount() - 1);
	        // The tag links the row to its AttachmentInfo; both the delete handler and the open
	        // handler read it back from here.
	        viewAttachment.setTag(attachment);
	        
	        Log.d(TAG, "addAttachmentView() " + attachment.Name);
	        
	        if (m_iMode == MODE_EDIT) {
				((EditText)viewAttachment.findViewById(R.id.editTextAttachmentName)).setText(attachment.Name);
				((EditText)viewAttachment.findViewById(R.id.editTextAttachmentName)).setId(View.NO_ID);
				viewAttachment.findViewById(R.id.ImageViewAttachmentDelete).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The delete image must be a direct child of the row, because its parent
						// carries the attachment tag; that same parent row is then removed from
						// the container.
						AttachmentInfo attachment = (AttachmentInfo)((View)v.getParent()).getTag();
						
						if (attachment != null) {
							Log.d(TAG, "Removing attachment due to delete button click (" + attachment.File + ")");
							m_arrayAttachments.remove(attachment);
						}
						
						((LinearLayout)findViewById(R.id.linearLayoutAttachmentList)).removeView((View)v.getParent());
						
						// Only files this control brought in are deleted, using attachment.File as
						// the path, and the flag for that key is dropped with it.
						if (m_arrayFilesCreated.containsKey(attachment.File)) {
							File iFile = new File(attachment.File);
							if (iFile.exists()) {
								iFile.delete();
							}
							
							m_arrayFilesCreated.remove(attachment.File);
						}
					}
				});
	        } else {
				((TextView)viewAttachment.findViewById(R.id.textViewAttachmentName)).setText(attachment.Name);
				ImageView thumbnail = (ImageView)viewAttachment.findViewById(R.id.imageViewAttachmentIcon);
				
				// The click handler reads the attachment from the clicked view's tag, so it relies
				// on being handed the tagged row.
				Utility.makeClickableView((TextView)viewAttachment.findViewById(R.id.textViewAttachmentName), viewAttachment, getContext(), m_iThemeID, new OnClickListener() {

					@Override
					public void onClick(View view) {
						AttachmentInfo attachment = (AttachmentInfo)view.getTag();
						
						onOpenAttachment(attachment);
					}
				});
				
				// These are byte limits for decoding a thumbnail. Files over 15,000,000 bytes, or
				// over 4,000,000 below SDK 21, get the extension icon instead.
				int iMaxSize = 15000000;
				
				if (App.GetSdkVersion() < 21) {
					iMaxSize = 4000000;
				}

				// View rows always look for the file under the attachments folder prefix, while
				// addAttachment also tries File as given.
				File iImage = new File(App.getStorageLocationAttachments(getContext()) + attachment.File);
				
				// A missing or empty file is only logged together with a listing of the
				// attachments folder; the row still ends up with the default icon below.
				if (iImage.exists() == false || iImage.length() == 0) {
					if (iImage.exists() == false) Log.d(TAG, "addAttachmentView() File does not exist (" + iImage.getPath() + ")");
					else Log.d(TAG, "addAttachmentView() File has no data (" + iImage.getPath() + ")");
					Log.logDirectory(App.getStorageLocationAttachments(getContext()));
				}
				
				// Only these suffixes are decoded, after lowercasing. For example, photo.JPG
				// matches, while photo.jpeg falls through to the icon.
				String sExtension = attachment.File.toLowerCase();
				if (sExtension.endsWith(".png") || sExtension.endsWith(".bmp") || sExtension.endsWith(".gif") || sExtension.endsWith(".tiff") || sExtension.endsWith(".jpg")) {
					Log.d(TAG, "Decoding image (size=" + iImage.length() + ")");
					Bitmap bitmap = null;

					if (iImage.exists() && iImage.length() <= iMaxSize) {
						bitmap = BitmapFactory.decodeFile(App.getStorageLocationAttachments(getContext()) + attachment.File);
					}
					
					if (bitmap != null) {
						DisplayMetrics dm = App.getDisplayMetrics(getContext());
						// The target width starts at 48dp, e.g. 96px at density 2. When the row is
						// a LinearLayout it is switched to vertical, and the target becomes the
						// full screen width, since iPadding is 0.
						int iThumbnailWidth = (int)(48 * dm.density);
						
						if (viewAttachment instanceof LinearLayout) {
							int iPadding = 0;
							((LinearLayout)viewAttachment).setOrientation(LinearLayout.VERTICAL);
							thumbnail.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
							thumbnail.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
							iThumbnailWidth = dm.widthPixels - (iPadding * 2);
						}
						
						// Resizing happens when the bitmap is wider than the target or narrower
						// than 48dp. At density 2 on a 1080px screen with a LinearLayout row, a
						// 4000px image is scaled to 1080, an 80px image is also scaled to 1080,
						// and a 500px image is kept as is.
						if (bitmap.getWidth() > iThumbnailWidth || bitmap.getWidth() < (int)(48 * dm.density)) {
							Log.d(TAG, "addAttachmentView() attachment image too large, resizing (image width: " + bitmap.getWidth() + ", screen width: " + iThumbnailWidth + ")");
							bitmap = Utility.resizeBitmap(bitmap, iThumbnailWidth, 0);
							if (bitmap == null) Log.d(TAG, "addAttachmentView() attached failed to resize");
						}
						
						Log.d(TAG, "addAttachmentView() Setting image to loaded bitmap");
						if (bitmap != null) {
							// setRotation needs API 11, so older versions show the bitmap as
							// decoded. The angle comes from EXIF, and the file itself is not
							// changed.
							if (App.GetSdkVersion() >= 11) {
								int iRotation = getImageRotation(App.getStorageLocationAttachments(getContext()) + attachment.File);
								rotateImageView(thumbnail, iRotation);
							}
							thumbnail.setImageBitmap(bitmap);
						} else {
							// If resizing fails, the row falls back to the icon for the name's
							// extension.
							thumbnail.setImageResource(getDrawableResourceByFileName(attachment.Name, false));
						}
					} else {
						Log.d(TAG, "addAttachmentView() Failed to decode image file, using default image");
						thumbnail.setImageResource(getDrawableResourceByFileName(attachment.Name, false));
					}
				} else {
					thumbnail.setImageResource(getDrawableResourceByFileName(attachment.Name, false));
				}
	        }
		} catch (Exception ex) {
			Log.e(TAG, "addAttachmentView()", ex);
		}
	}
	
	/**
	 * Returns the live list, not a copy; a caller that changes it does not update the rows.
	 */
	public ArrayList<AttachmentInfo> getAttachments() {
		return m_arrayAttachments;
	}
	
	/**
	 * The file is always taken from the attachments folder prefix. A missing file is only logged,
	 * and the view intent is still sent.
	 */
	private void onOpenAttachment(AttachmentInfo attachment) {
		try {
	        File fileAttachment = new File(App.getStorageLocationAttachments(getContext()) + attachment.File);
			Log.d(TAG, "onOpenAttachment() " + attachment.File);
	        if (fileAttachment.exists() == false) {
	        	Log.d(TAG, "onOpenAttachment() file does not exist");
	        }
	        
			// getSharedFileIntent is expected to supply EXTRA_STREAM and the type, and both are
			// read back below to form the view intent.
			Intent intentOpen = BaseActivity.getSharedFileIntent(getContext(), fileAttachment, getIntentTypeFromFileExtension(attachment.File));
			
			intentOpen.setAction(android.content.Intent.ACTION_VIEW);
			// NEW_TASK lets startActivity work when the context is not an Activity.
			intentOpen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// use the shared stream uri as the data of the view intent
			intentOpen.setDataAndType((Uri)intentOpen.getParcelableExtra(Intent.EXTRA_STREAM), intentOpen.getType());
			
			Log.logIntent(intentOpen, "onOpenAttachment()");
	        
			// When no app handles the type, startActivity throws; that exception is caught and
			// only logged.
			getContext().startActivity(intentOpen);
	        
		} catch (Exception ex) {
			Log.e(TAG, "onOpenAttachment()", ex);
		}
	}
	
	/** Returns the Intent type of the given file name
	 * @param sFileName
	 * @return
	 */
	public static String getIntentTypeFromFileExtension(String sFileName) {
		// Takes the text after the last dot, so notes.txt gives txt; with no dot the whole name is
		// looked up. MimeTypeMap returns null for an extension it does not know.
		String sResult = null;
		String sExtension = null;
		int iPosition = sFileName.lastIndexOf(".");
		
		if (iPosition >= 0) {
			sExtension = sFileName.substring(iPosition + 1);
		} else {
			sExtension = sFileName;
		}
		
		sResult = MimeTypeMap.getSingleton().getMimeTypeFromExtension(sExtension);
		
		return sResult;
	}
	
	@TargetApi(19)
	private boolean isDocumentUri(Uri uri) {
		return DocumentsContract.isDocumentUri(getContext(), uri);
	}
	
	/**
	 * Converts the shared uri to an AttachmentInfo object that saves the data to App.getStorageLocationAttachments(Context).
	 * The calling app can use the resulting AttachmentInfo.File to access the file.
	 * @param context	An activity context to access the ContentsResolver
	 * @param uri		The string inside the Intent result or an Intent getData() result
	 * @return			Returns an AttachmentInfo object that correctly stores the saved file where calling apps can retrieve it
	 * 					using the given path.  Retuns null if an error occurred.
	 */
	public static AttachmentInfo uriToAttachment(Context context, Uri uri) {
		AttachmentInfo attachment = null;
		Cursor cursor = null;
		
		try {
			Log.d(TAG, "uriToAttachment()");
			String sDestinationFolder = App.getStorageLocationAttachments(context);
			
			// A file URI is not copied: the attachment points at the existing file, and a missing
			// file gives null.
			if (uri.toString().toLowerCase().startsWith("file://")) {
				File iFile = new File(uri.getPath());
				
				if (iFile.exists()) {
					attachment = new AttachmentInfo();
					attachment.File = Attachment.getRelativePathFromFile(iFile.getPath());
					attachment.Name = Attachment.getNameFromFile(iFile.getName());
				}
				
				Log.d(TAG, "uriToAttachment() end (" + (attachment == null ? "fail" : "success") + ")");
				return attachment;
			}
			
			ContentResolver resolver = context.getContentResolver();
			// Any other URI is queried with all columns, and only the first row is read.
			cursor = resolver.query(uri, null, null, null, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					Log.logCursor("document", cursor);
					cursor.moveToFirst();
					
					Log.d(TAG, "Retrieving column indexes");
					
					// getColumnIndex returns -1 for a column the provider lacks. The size, data,
					// orientation, width and height reads below are skipped in that case, or when
					// the value is null.
					int iColumnDisplayName = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
					int iColumnSize = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
					int iColumnData = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
					int iColumnOrientation = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
					int iColumnWidth = cursor.getColumnIndex(MediaStore.MediaColumns.WIDTH);
					int iColumnHeight = cursor.getColumnIndex(MediaStore.MediaColumns.HEIGHT);
					
					String sDisplayName = cursor.getString(iColumnDisplayName);
					long lSize = 0;
					File iInputFile = null;
					Matrix rotateMatrix = null;
					long lWidth = 0, lHeight = 0;
					
					if (iColumnSize >= 0 && cursor.isNull(iColumnSize) == false) lSize = cursor.getLong(iColumnSize);
					
					// DATA is used only when it names an existing regular file. The file is then
					// copied by path; otherwise the content stream is copied.
					if (iColumnData >= 0 && cursor.isNull(iColumnData) == false) {
						String sPath = cursor.getString(iColumnData);
						if (sPath != null && sPath.length() > 0) {
							File iFile = new File(sPath);
							if (iFile.exists() && iFile.isFile()) {
								iInputFile = iFile;
							}
						}
					}
					
					if (iColumnOrientation >= 0 && cursor.isNull(iColumnOrientation) == false) {
						int iOrientation = cursor.getInt(iColumnOrientation);
	
						// A nonzero orientation, in degrees, becomes the rotation matrix; 0 leaves
						// the matrix null.
						if (iOrientation != 0) {
							rotateMatrix = new Matrix();
							rotateMatrix.setRotate(iOrientation);
						}
					}
	
					if (iColumnWidth >= 0 && cursor.isNull(iColumnWidth) == false) {
						lWidth = cursor.getInt(iColumnWidth);
					}
	
					if (iColumnHeight >= 0 && cursor.isNull(iColumnHeight) == false) {
						lHeight = cursor.getInt(iColumnHeight);
					}
					
					// This is the same pixel guard as in rotateImage. For example, 4032x3024 is
					// 12,192,768 and keeps its rotation, while 5000x4000 drops it. Missing
					// dimensions stay 0, so the product is 0 and the rotation is kept.
					if (lWidth * lHeight >= 15872256) {
						rotateMatrix = null; // Image too large to rotate
						Log.d(TAG, "Removing rotation, image too large for device to rotate");
					}
					
					if (lWidth > 0 && lHeight > 0) {
						Log.d(TAG, "Image dimensions: " + lWidth + "x" + lHeight + " Quality=100");
					}
					
					Log.d(TAG, "Getting new attachment file name");
					
					// The display name is first reduced to one path component, so separators in it
					// cannot add folders. getUniqueAttachmentFileName then picks the target name
					// in the attachments folder.
					String sNewFileName = ClSqlDatabase.getUniqueAttachmentFileName(sDestinationFolder + getFileNameComponent(sDisplayName));
					
					try {
						if (iInputFile != null) {
							Log.d(TAG, "Copying file");
							// A failed copy is only logged; the attachment is still built from
							// sNewFileName below.
							if (Utility.copyFile(iInputFile.getPath(), sNewFileName, false)) {
								Log.d(TAG, "Done copying file (" + sNewFileName + ")");
							} else {
								Log.d(TAG, "Failed copying file (" + iInputFile.getPath() + ", " + sNewFileName + ")");
							}
	
							// Rotation applies only to path copies under 10,000,000 bytes;
							// streamed copies are never rotated.
							if (new File(sNewFileName).length() < 10000000) {
								if (rotateMatrix != null) {
									Log.d(TAG, "Rotating image");
									Bitmap bitmap = BitmapFactory.decodeFile(sNewFileName);
									if (bitmap != null) {
										Log.d(TAG, "Decoded file (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
										
										Bitmap bitmapRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotateMatrix, false);

										Log.d(TAG, "Created bitmap");
										// The rotated bitmap overwrites the copy, never the
										// source. Names ending in .jpg are written as JPEG and all
										// others as PNG, both at quality 100.
										FileOutputStream oOut = new FileOutputStream(new File(sNewFileName));
										Log.d(TAG, "Created output stream");
										
										if (sNewFileName.toLowerCase().endsWith(".jpg")) {
											bitmapRotated.compress(Bitmap.CompressFormat.JPEG, 100, oOut);
										} else {
											bitmapRotated.compress(Bitmap.CompressFormat.PNG, 100, oOut);
										}
										oOut.close();
										Log.d(TAG, "Compressed file");
										
										bitmapRotated.recycle();
										Log.d(TAG, "Done rotating image");
										Log.d(TAG, "New size: " + new File(sNewFileName).length());
										bitmap.recycle();
									} else {
										Log.d(TAG, "uriToAttachment() failed to decode file (" + sNewFileName + ")");
									}
								} else {
									Log.d(TAG, "No rotation needed, using original image");
								}
							} else {
								if (rotateMatrix != null) {
									Log.d(TAG, "Picture too large, not rotating");
								} else {
									Log.d(TAG, "Picture too large, using original image");
								}
							}
						} else {
							Log.d(TAG, "Copying stream");
							// This branch handles providers without a usable file path.
							// openInputStream throws FileNotFoundException when the content cannot
							// be opened, which leads to the download folder search below.
							InputStream input = resolver.openInputStream(uri);
							Utility.streamToFile(sNewFileName, input);
							input.close();
							Log.d(TAG, "Done copying stream");
						}
	
						attachment = new AttachmentInfo();
						
						attachment.File = Attachment.getRelativePathFromFile(sNewFileName);
						// Name keeps the provider's display name, while File holds the copy, which
						// may have been renamed.
						attachment.Name = sDisplayName;
					} catch (FileNotFoundException e) {
						// the content could not be read, look for the same file in the download folder
						String sSourceFolder = null;
						
						if (App.GetSdkVersion() >= 8) {
							sSourceFolder = getDownloadFolder();
							
							File iFolder = new File(sSourceFolder);
							File[] arraySourceFiles = iFolder.listFiles();
							
							// The display name is split at its last dot, so report.pdf gives base
							// report and extension pdf. A download named report(1).pdf then
							// matches if its length equals the provider's size. Without a size
							// column lSize is 0, so only empty files match. The first match is
							// copied and ends the search.
							String sBaseName = sDisplayName;
							String sExtension = null;
							int iPosition = sBaseName.lastIndexOf(".");
							
							if (iPosition >= 0) {
								sBaseName = sDisplayName.substring(0, iPosition);
								sExtension = sDisplayName.substring(iPosition + 1);
							}
							
							for (File iSourceFile : arraySourceFiles) {
								String sSourceName = iSourceFile.getName();
								
								if (sSourceName.startsWith(sBaseName)) {
									if (sExtension == null || sSourceName.endsWith(sExtension)) {
										// we're probably dealing with the same file
										if (iSourceFile.length() == lSize) {
											Utility.copyFile(iSourceFile.getPath(), sNewFileName, false);
											
											attachment = new AttachmentInfo();
											
											attachment.File = Attachment.getRelativePathFromFile(sNewFileName);
											attachment.Name = sDisplayName;
											break;
										}
									}
								}
							}
						}
						
						// The exception is logged only when the download search found nothing.
						if (attachment == null) {
							Log.e(TAG, "uriToAttachment()", e);
						}
					}
	
				} else {
					Log.d(TAG, "uriToAttachment() failed to move to first record in cursor");
				}
				
			} else {
				Log.d(TAG, "uriToAttachment() failed to find cursor");
			}

		} catch (Exception ex) {
			// Any other failure leaves attachment as it was, normally null, and the finally block
			// closes the cursor.
			Log.e(TAG, "uriToAttachment(" + uri.toString() + ")");
		} finally {
	        if (cursor != null) {
	        	cursor.close();
	        }
		}
		
		Log.d(TAG, "uriToAttachment() end (" + (attachment == null ? "fail" : "success") + ")");
		
		return attachment;
	}
	
	/** Returns the given name reduced to a single file name component within a folder.
	 * @param sName
	 * @return
	 */
	private static String getFileNameComponent(String sName) {
		if (sName == null) {
			return null;
		}
		// Both separators become underscores, and the bare names . and .. become _ and __. For
		// example, a/b.txt gives a_b.txt.
		String sResult = sName.replace('/', '_').replace('\\', '_');
		if (sResult.equals(".") || sResult.equals("..")) {
			sResult = sResult.replace('.', '_');
		}
		return sResult;
	}
	
	/** Returns the path of the public download folder, or null if it is not available.
	 * @return
	 */
	@TargetApi(8)
	public static String getDownloadFolder() {
		// getExternalStoragePublicDirectory needs API 8; callers in this class check the SDK
		// version before calling.
		File iFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		String sResult = null;
		
		if (iFolder != null) {
			sResult = iFolder.getPath();
		}
		
		return sResult;
	}

	@Override    
    protected Parcelable onSaveInstanceState() {     
        // Stores the parent state under parcelable, each entry as a JSON string under
        // attachment_0, attachment_1 and so on, and the total under attachment_count; restore
        // relies on these exact keys. Size, CRC and the created-file flags are not saved.
        Parcelable parcelable = super.onSaveInstanceState();     
        Bundle bundle = new Bundle();     
        int iCount = m_arrayAttachments.size();

        for (int i = 0; i < iCount; i++) {
        	AttachmentInfo attachment = m_arrayAttachments.get(i);
        	
        	bundle.putString("attachment_" + i, attachmentInfoToString(attachment));
        }
        
        bundle.putInt("attachment_count", iCount);
        bundle.putParcelable("parcelable", parcelable);     
        
        return bundle;     
    }     
	
    @Override    
    protected void onRestoreInstanceState(Parcelable state) {     
    	if (state instanceof Bundle) {
    		Bundle bundle = (Bundle)state;
    		// The parent state is unwrapped first, then the rows are rebuilt. Restored entries go
    		// through addAttachment without the created flag, and size and CRC are recomputed
    		// because they were not saved.
    		super.onRestoreInstanceState(bundle.getParcelable("parcelable"));
    		
    		clearAttachments();
    		int iCount = bundle.getInt("attachment_count");
    		for (int i = 0; i < iCount; i++) {
        		String sAttachment = bundle.getString("attachment_" + i);
        		
        		addAttachment(attachmentInfoFromString(sAttachment));
    		}
    	} else {
    		super.onRestoreInstanceState(state);
    	}
    }

    /**
     * Returns null if building the JSON throws, and that null is what the bundle then stores.
     */
    private static String attachmentInfoToString(AttachmentInfo attachment) {
    	String sResult = null;
    	JSONObject jsonObject = new JSONObject();
    	
    	try {
			jsonObject.put("ID", attachment.ID);
			jsonObject.put("ModifiedHH", attachment.ModifiedHH);
			jsonObject.put("RecordID", attachment.RecordID);
			jsonObject.put("RecordType", attachment.RecordType);
			jsonObject.put("File", attachment.File);
			jsonObject.put("Name", attachment.Name);
			jsonObject.put("WirelessID", attachment.WirelessID);
			
			sResult = jsonObject.toString();
		} catch (Exception ex) {
			Log.e(TAG, "attachmentInfoToString()", ex);
		}

    	return sResult;
    }
    
    /**
     * Never returns null: on a parse error it returns the object with whatever fields were read
     * before the failure. WirelessID is optional, and the other six keys are required.
     */
    private static AttachmentInfo attachmentInfoFromString(String sData) {
    	AttachmentInfo attachmentInfo = new AttachmentInfo();
    	
    	try {
			JSONObject jsonObject = new JSONObject(sData);
			
			attachmentInfo.ID = jsonObject.getLong("ID");
			attachmentInfo.ModifiedHH = jsonObject.getLong("ModifiedHH");
			attachmentInfo.RecordID = jsonObject.getLong("RecordID");
			attachmentInfo.RecordType = jsonObject.getInt("RecordType");
			attachmentInfo.File = jsonObject.getString("File");
			attachmentInfo.Name = jsonObject.getString("Name");
			
			if (jsonObject.has("WirelessID")) {
				attachmentInfo.WirelessID = jsonObject.getString("WirelessID");
			}
		} catch (Exception ex) {
			Log.e(TAG, "attachmentInfoFromString()", ex);
		}
    	
    	return attachmentInfo;
    }
    
    /**
     * Deletes the file of every entry whose ID is 0 and whose File starts with the attachments
     * folder path. The entries, rows and created flags are all left in place.
     */
    public void deleteTemporaryAttachments() {
    	String sPath = App.getStorageLocationAttachments(this.getContext());

    	for (AttachmentInfo attachment : m_arrayAttachments) {
    		if (attachment.ID == 0 && attachment.File.startsWith(sPath)) { // attachment was never saved
    			File iFile = new File(attachment.File);
    			
    			if (iFile.exists()) {
    				iFile.delete();
    				
    				Log.d(TAG, "Deleting temporary attachment (" + attachment.File + ")");
    			}
    		}
    	}
    }
    
    /**
     * Given the provided file name, return the best icon to be used by the file viewer.  If bIsDirectory is set to true
     * then the icon of a folder is returned.
     * @param fileName full or partial file name
     * @param bIsDirectory indicates if the caller is part of the file viewer
     * @return the drawable id of the icon resource
     */
    public static int getDrawableResourceByFileName(String fileName, boolean bIsDirectory) {
    	// The extension is the text after the last dot, so archive.tar.gz gives gz, which has no
    	// entry and maps to ext_blank. A name without a dot passes an empty string, which also
    	// maps to ext_blank unless bIsDirectory is set. A null name returns 0.
    	int iResourceID = 0;
    	String sExtension = "";
    	
    	if (fileName != null) {
        	int iLastPeriod = fileName.lastIndexOf(".");
        	if (iLastPeriod >= 0) {
        		sExtension = fileName.substring(iLastPeriod + 1);
        	}

        	iResourceID = getDrawableResourceByExtension(sExtension, bIsDirectory);
        }
    	
    	return iResourceID;
    }
    
    /** Returns the icon resource id by looking up the given file extension
     * @param extension file extension such as "doc" or "odf".  A . is allowed at the front of the extension which will be ignored.
     * @param bIsDirectory indicates if the caller is part of the file viewer
     * @return the drawable id of the icon resource
     */
    public static int getDrawableResourceByExtension(String extension, boolean bIsDirectory) {
    	// Lowercases the extension and drops one leading dot, so .PDF finds ext_pdf. bIsDirectory
    	// wins over any extension, unknown extensions give ext_blank, and only a null extension
    	// gives 0.
    	int iResourceID = 0;
    	
    	if (extension != null) {
    		String sExtension = extension.toLowerCase();
        	if (sExtension.startsWith(".")) {
        		sExtension = sExtension.substring(1);
        	}
        	
        	if (bIsDirectory) {
        		iResourceID = R.drawable.ext_folder;
        	} else if (sExtension.equalsIgnoreCase("aac")) {
        		iResourceID = R.drawable.ext_aac;
        	} else if (sExtension.equalsIgnoreCase("ai")) {
        		iResourceID = R.drawable.ext_ai;
        	} else if (sExtension.equalsIgnoreCase("aiff")) {
        		iResourceID = R.drawable.ext_aiff;
        	} else if (sExtension.equalsIgnoreCase("avi")) {
        		iResourceID = R.drawable.ext_avi;
        	} else if (sExtension.equalsIgnoreCase("bmp")) {
        		iResourceID = R.drawable.ext_bmp;
        	} else if (sExtension.equalsIgnoreCase("c")) {
        		iResourceID = R.drawable.ext_c;
        	} else if (sExtension.equalsIgnoreCase("cpp")) {
        		iResourceID = R.drawable.ext_cpp;
        	} else if (sExtension.equalsIgnoreCase("css")) {
        		iResourceID = R.drawable.ext_css;
        	} else if (sExtension.equalsIgnoreCase("dat")) {
        		iResourceID = R.drawable.ext_dat;
        	} else if (sExtension.equalsIgnoreCase("dmg")) {
        		iResourceID = R.drawable.ext_dmg;
        	} else if (sExtension.equalsIgnoreCase("doc")) {
        		iResourceID = R.drawable.ext_doc;
        	} else if (sExtension.equalsIgnoreCase("dotx")) {
        		iResourceID = R.drawable.ext_dotx;
        	} else if (sExtension.equalsIgnoreCase("dwg")) {
        		iResourceID = R.drawable.ext_dwg;
        	} else if (sExtension.equalsIgnoreCase("dxf")) {
        		iResourceID = R.drawable.ext_dxf;
        	} else if (sExtension.equalsIgnoreCase("eps")) {
        		iResourceID = R.drawable.ext_eps;
        	} else if (sExtension.equalsIgnoreCase("exe")) {
        		iResourceID = R.drawable.ext_exe;
        	} else if (sExtension.equalsIgnoreCase("flv")) {
        		iResourceID = R.drawable.ext_flv;
        	} else if (sExtension.equalsIgnoreCase("gif")) {
        		iResourceID = R.drawable.ext_gif;
        	} else if (sExtension.equalsIgnoreCase("h")) {
        		iResourceID = R.drawable.ext_h;
        	} else if (sExtension.equalsIgnoreCase("hpp")) {
        		iResourceID = R.drawable.ext_hpp;
        	} else if (sExtension.equalsIgnoreCase("html") || sExtension.equalsIgnoreCase("htm")) {
        		iResourceID = R.drawable.ext_html;
        	} else if (sExtension.equalsIgnoreCase("ics")) {
        		iResourceID = R.drawable.ext_ics;
        	} else if (sExtension.equalsIgnoreCase("iso")) {
        		iResourceID = R.drawable.ext_iso;
        	} else if (sExtension.equalsIgnoreCase("java")) {
        		iResourceID = R.drawable.ext_java;
        	} else if (sExtension.equalsIgnoreCase("jpg")) {
        		iResourceID = R.drawable.ext_jpg;
        	} else if (sExtension.equalsIgnoreCase("js")) {
        		iResourceID = R.drawable.ext_js;
        	} else if (sExtension.equalsIgnoreCase("key")) {
        		iResourceID = R.drawable.ext_key;
        	} else if (sExtension.equalsIgnoreCase("less")) {
        		iResourceID = R.drawable.ext_less;
        	} else if (sExtension.equalsIgnoreCase("mid")) {
        		iResourceID = R.drawable.ext_mid;
        	} else if (sExtension.equalsIgnoreCase("mp3")) {
        		iResourceID = R.drawable.ext_mp3;
        	} else if (sExtension.equalsIgnoreCase("mp4")) {
        		iResourceID = R.drawable.ext_mp4;
        	} else if (sExtension.equalsIgnoreCase("mpg")) {
        		iResourceID = R.drawable.ext_mpg;
        	} else if (sExtension.equalsIgnoreCase("odf")) {
        		iResourceID = R.drawable.ext_odf;
        	} else if (sExtension.equalsIgnoreCase("ods")) {
        		iResourceID = R.drawable.ext_ods;
        	} else if (sExtension.equalsIgnoreCase("odt")) {
        		iResourceID = R.drawable.ext_odt;
        	} else if (sExtension.equalsIgnoreCase("otp")) {
        		iResourceID = R.drawable.ext_otp;
        	} else if (sExtension.equalsIgnoreCase("ots")) {
        		iResourceID = R.drawable.ext_ots;
        	} else if (sExtension.equalsIgnoreCase("ott")) {
        		iResourceID = R.drawable.ext_ott;
        	} else if (sExtension.equalsIgnoreCase("pdf")) {
        		iResourceID = R.drawable.ext_pdf;
        	} else if (sExtension.equalsIgnoreCase("php")) {
        		iResourceID = R.drawable.ext_php;
        	} else if (sExtension.equalsIgnoreCase("png")) {
        		iResourceID = R.drawable.ext_png;
        	} else if (sExtension.equalsIgnoreCase("ppt")) {
        		iResourceID = R.drawable.ext_ppt;
        	} else if (sExtension.equalsIgnoreCase("psd")) {
        		iResourceID = R.drawable.ext_psd;
        	} else if (sExtension.equalsIgnoreCase("py")) {
        		iResourceID = R.drawable.ext_py;
        	} else if (sExtension.equalsIgnoreCase("qt")) {
        		iResourceID = R.drawable.ext_qt;
        	} else if (sExtension.equalsIgnoreCase("rar")) {
        		iResourceID = R.drawable.ext_rar;
        	} else if (sExtension.equalsIgnoreCase("rb")) {
        		iResourceID = R.drawable.ext_rb;
        	} else if (sExtension.equalsIgnoreCase("rtf")) {
        		iResourceID = R.drawable.ext_rtf;
        	} else if (sExtension.equalsIgnoreCase("sass")) {
        		iResourceID = R.drawable.ext_sass;
        	} else if (sExtension.equalsIgnoreCase("scss")) {
        		iResourceID = R.drawable.ext_scss;
        	} else if (sExtension.equalsIgnoreCase("sql")) {
        		iResourceID = R.drawable.ext_sql;
        	} else if (sExtension.equalsIgnoreCase("tga")) {
        		iResourceID = R.drawable.ext_tga;
        	} else if (sExtension.equalsIgnoreCase("tgz")) {
        		iResourceID = R.drawable.ext_tgz;
        	} else if (sExtension.equalsIgnoreCase("tiff")) {
        		iResourceID = R.drawable.ext_tiff;
        	} else if (sExtension.equalsIgnoreCase("txt")) {
        		iResourceID = R.drawable.ext_txt;
        	} else if (sExtension.equalsIgnoreCase("wav")) {
        		iResourceID = R.drawable.ext_wav;
        	} else if (sExtension.equalsIgnoreCase("xls")) {
        		iResourceID = R.drawable.ext_xls;
        	} else if (sExtension.equalsIgnoreCase("xlsx")) {
        		iResourceID = R.drawable.ext_xlsx;
        	} else if (sExtension.equalsIgnoreCase("xml")) {
        		iResourceID = R.drawable.ext_xml;
        	} else if (sExtension.equalsIgnoreCase("yml")) {
        		iResourceID = R.drawable.ext_yml;
        	} else if (sExtension.equalsIgnoreCase("zip")) {
        		iResourceID = R.drawable.ext_zip;
        	} else {
        		iResourceID = R.drawable.ext_blank;
        	}
        }
        
        return iResourceID;
    }

    /**
     * Must be set before the user picks camera, gallery or documents, or those choices do nothing.
     */
    public void setGetAttachmentListener(GetAttachmentListener listener) {
    	m_cGetAttachmentListener = listener;
    }
    
    /**
     * The only caller checks for SDK 11 or later first, since View.setRotation needs that API
     * level.
     */
    @TargetApi(11)
	private void rotateImageView(ImageView imageView, int iDegrees) {
		imageView.setRotation(iDegrees);
	}
}
