package com.zaldanix.clusbsync.activities;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.LocationListener;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.Icons;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.controls.AttachmentListControl;
import com.zaldanix.clusbsync.dialogs.FileBrowserDialog;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.dialogs.LocationPickerDialog;
import com.zaldanix.clusbsync.helpers.HtmlHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.PhoneLinkify;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;

import java.io.File;
import java.util.ArrayList;

abstract public class BaseActivity
  extends FragmentActivity
  implements LocationListener, TitleBarHelper.TitleBar
  {
    /**
     * abChecked and iControlID come with the chosen items; the callers here only read the first
     * item.
     */
    public static interface SelectionDlgCallback 
    { 
      void onResult(ArrayList<Object> alOptions, boolean [] abChecked, int iControlID); 
      void onCancel(); 
    }
    
    /**
     * Not final, so subclasses can replace the log tag.
     */
    public String TAG                                  = "BaseActivity";

    protected int                       m_iDisplaySizeID;

    
    // Location picker dialog
    protected LocationPickerDialog.LocationInfo m_cLocationPickerDialogInfo  = null;        // Info for the location dialog
    protected int                       m_iLocationPickerRequestCode = 0;                   // The request code for the location dialog
    protected boolean                   m_bLocationPickerShowCompany;
    protected FileBrowserDialog.OnFileBrowserDialogResult m_cFileBrowserDialogListener = null;  // Listener for the file browser to get a folder
    protected String                    m_sFileBrowserDialogPath     = null;                // Start path for the file browser
    // For Camera intents
    protected OnGetFileListener         m_cGetFileListener           = null;
    protected View                      m_viewGetFileListenerSource  = null;
    protected String                    m_sGetFileCameraPictureName  = null;
    protected String                    m_sGetFileCameraPictureNameShared  = null;

    // ===== Utility Functions =====
    public static interface OnGetFileListener
    {
      public void onGetFile(Intent intent);
    }
	  
    /**
     * Return the icon resource ID for a given record type
     * @param eRecordType The record type.
     * @return The resource ID of the drawable for the icon or 0 if invalid.
     */
    public static int getDrawableIDFromRecordType(Context context, int eRecordType)
    {
      // Types 5, 8 and any unlisted value return 0. The deal icon takes no IconType.
      switch (eRecordType)
      {
      case 1:
        return Icons.getContactIcon(context, Icons.IconType.Main);
        
      case 2:
        return Icons.getCalendarIcon(context, Icons.IconType.Main);
        
      case 3:
        return Icons.getTaskIcon(context, Icons.IconType.Main);
      
      case 4:
        return Icons.getMemoIcon(context, Icons.IconType.Main);
      
      case 6:
        return Icons.getExpenseIcon(context, Icons.IconType.Main);
      
      case 7:
        return Icons.getHistoryIcon(context, Icons.IconType.Main);
      
      case 9:
        return Icons.getDealIcon(context);
      }

      return 0;
    }
    
    /**
     * Setup a location field without a picker button
     * @param etxEditLocation
     * @param requestCode
     */
    protected void setupLocationField(final EditText etxEditLocation, final int requestCode)
    {
      setupLocationField(etxEditLocation, null, requestCode);
    }
    
    protected void setupLocationField(final EditText etxEditLocation, final ImageView btnLocationPicker, final int requestCode)
    {
      setupLocationField(etxEditLocation, btnLocationPicker, requestCode, true);
    }
    
    /**
     * 
     * @param etxEditLocation
     * @param btnLocationPicker
     * @param requestCode The request code passed to the location picker dialog
     * @param bShowCompany
     */
    protected void setupLocationField(final EditText etxEditLocation, final ImageView btnLocationPicker, final int requestCode, final boolean bShowCompany)
    {
      // Does nothing when the field is null; the button is not touched either. The
      // "locationPicker" pref defaults to 1.
      if (etxEditLocation != null)
      {
	      long nTapAction = App.getPrefLong("locationPicker", 1L);
	      
	      // Without a button, mode 1 would leave no way to open the picker, so tap mode is forced.
	      if (btnLocationPicker == null)
	        nTapAction = 0;
	      
	      // Mode 0 makes a tap on the field open the picker. The field can no longer be typed
	      // into, and the button is hidden.
	      if (nTapAction == 0)
	      {
	        etxEditLocation.setOnClickListener(new View.OnClickListener()
          {
            public void onClick(View v)
            {
              showLocationPickerDialog(requestCode, getLocationInfo(requestCode), bShowCompany);
            }
          });
	        
	        etxEditLocation.setFocusable(false);
	        etxEditLocation.setFocusableInTouchMode(false);
	        etxEditLocation.setKeyListener(null);
	        
	        if (btnLocationPicker != null)
	          btnLocationPicker.setVisibility(View.GONE);
	      }
	      else if (nTapAction == 1)
	      {
	        if (btnLocationPicker != null)
          {
            btnLocationPicker.setOnClickListener(new View.OnClickListener()
            {
              public void onClick(View v)
              {
                showLocationPickerDialog(requestCode, getLocationInfo(requestCode), bShowCompany);
              }
            });
            
            btnLocationPicker.setVisibility(View.VISIBLE);
          }
	      }
	    }
    }

    /**
     * A tap opens the address dialog and a long press offers a single Clear option. The field
     * cannot be typed into. The button opens the picker dialog, not the address dialog.
     */
    protected void setupLocationAddressField(final EditText etxEditLocation, final ImageView btnLocationAddressPicker, final boolean bShowCompany, final int requestCode)
    {
      if (etxEditLocation != null)
      {
  	    // We only support tap on location field
  	    etxEditLocation.setOnClickListener(new View.OnClickListener()
  	    {
  	      public void onClick(View v)
  	      {
  	        showLocationAddressDialog(requestCode, bShowCompany, getLocationInfo(requestCode));
  	      }
  	    });
  	    
  	    etxEditLocation.setOnLongClickListener(new View.OnLongClickListener()
        {
          public boolean onLongClick(View v)
          {
            ArrayList<GenericOptionList.GenericOption> alOptions = new ArrayList<GenericOptionList.GenericOption>();
             
            alOptions.add(new GenericOptionList.GenericOption(1L, getContext().getString(R.string.clear)));
             
            showGenericSelection(alOptions, -1, false, new BaseActivity.SelectionDlgCallback() 
            { 
              public void onResult(ArrayList<Object> alItems, boolean[] abChecked, int iControlID) 
              {
                if (alItems != null && alItems.size() > 0)
                {
                  GenericOptionList.GenericOption cOption = (GenericOptionList.GenericOption)alItems.get(0);
                  
                  // Only option ID 1 exists, so any other result is ignored.
                  if (cOption.m_lID == 1)
                    onClearLocation(etxEditLocation, getLocationInfo(requestCode), requestCode);
                }
              }
              
              public void onCancel() 
              {
              }
            });
            
            return true;
          }
        });
  	    etxEditLocation.setFocusable(false);
  	    etxEditLocation.setFocusableInTouchMode(false);
  	    etxEditLocation.setKeyListener(null);
  	    
  	    if (btnLocationAddressPicker != null)
  	    {
  	      btnLocationAddressPicker.setOnClickListener(new View.OnClickListener()
  	      {
  	        public void onClick(View v)
  	        {
  	          showLocationPickerDialog(requestCode, getLocationInfo(requestCode), bShowCompany);
  	        }
  	      });
  	      
  	      btnLocationAddressPicker.setVisibility(View.VISIBLE);
  	    }
  	  }
    }
    
    /**
     * Clear any data that is being displayed, this will be used for the clear button, for example
     * @param etxEditLocation
     * @param cLocation
     * @param iControlID
     */
    protected void onClearLocation(EditText etxEditLocation, LocationPickerDialog.LocationInfo cLocation, int iControlID)
    {
      if (etxEditLocation != null)
        etxEditLocation.setText("");
      
      if (cLocation != null)
        cLocation.clear();
    }
    
    /**
     * Show the dialog used to pick a location to fill into edit box
     * @param requestCode
     * @param cLocation
     * @param bShowCompany
     */
    public void showLocationPickerDialog(int requestCode, LocationPickerDialog.LocationInfo cLocation, boolean bShowCompany)
    {
      // Request code, info and flag are stored before showDialog even when finishing. A null info
      // becomes an empty one, so the field is never null after this call.
      m_iLocationPickerRequestCode = requestCode;
      m_cLocationPickerDialogInfo  = cLocation;
      m_bLocationPickerShowCompany = bShowCompany;
      
      if (m_cLocationPickerDialogInfo == null)
        m_cLocationPickerDialogInfo = new LocationPickerDialog.LocationInfo();
      
      if (!isFinishing())
        showDialog(5889018);
    }
    
    /**
     * Show the location address dialog
     * 
     * @param requestCode
     * @param bShowCompany
     * @param cLocation
     */
    public void showLocationAddressDialog(int requestCode, boolean bShowCompany, LocationPickerDialog.LocationInfo cLocation)
    {
      // Same rule as showLocationPickerDialog: the fields are set first and a null info is
      // replaced by an empty one.
      m_iLocationPickerRequestCode = requestCode;
      m_cLocationPickerDialogInfo  = cLocation;
      m_bLocationPickerShowCompany = bShowCompany;
      
      if (m_cLocationPickerDialogInfo == null)
        m_cLocationPickerDialogInfo = new LocationPickerDialog.LocationInfo();
      
      if (!isFinishing())
        showDialog(5889020);
    }
    
    protected void showFontSelection()
    {
      showGenericSelection(getFontSizes(), getFontSelectedIndex(), false, new BaseActivity.SelectionDlgCallback() 
      { 
        public void onResult(ArrayList<Object> alItems, boolean[] abChecked, int iControlID) 
        { 
          if (alItems != null && alItems.size() > 0)
          {
            GenericOptionList.GenericOption cOption = (GenericOptionList.GenericOption)alItems.get(0);
            
            // Only the first returned item is used. onChangeDisplaySize runs only when the size
            // actually changes.
            if (cOption.m_lID != m_iDisplaySizeID)
              onChangeDisplaySize((int)cOption.m_lID);
          }
        }
        
        public void onCancel() { }
      });      
    }

    protected String getFontSelectedString()
    {
      // Stays empty when no size matches. If two options share an ID, the last one's label wins.
      String                              sSelected = "";
      GenericOptionList.GenericOption []  cOptions  = getFontSizes();
      
      for (GenericOptionList.GenericOption cCurrOption : cOptions)
      {
        if (cCurrOption.m_lID == m_iDisplaySizeID)
          sSelected = cCurrOption.m_sLabel;
      }
      
      return sSelected;
    }
    
    /**
     * Returns the first matching position, or -1 when nothing matches or there is no list.
     */
    protected int getFontSelectedIndex()
    {
      GenericOptionList.GenericOption aOptions [] = getFontSizes();

      if (aOptions != null)
      {
        final int iCount = aOptions.length;
        int iIndex = 0;
        
        while (iIndex < iCount)
        {
          if (aOptions[iIndex].m_lID == m_iDisplaySizeID)
            return iIndex;
          iIndex++;
        }
      }
     
      return -1;
    }
    
    /**
     * Show an image in a dialog
     * @param filePath
     */
    protected void showImageDialog(String filePath)
    {
      Log.d(TAG, "showImageDialog()");
      ImageView           imgImage = null;
      LinearLayout        layout   = null;
      int                 padding  = 0;
      AlertDialog.Builder cDialogBuilder = null;
      
      // Nothing is shown while the activity is finishing.
      if (isFinishing())
      {
        Log.d(TAG, "showImageDialog() failed, isFinishing() is true");
        return;
      }
      
      cDialogBuilder = new AlertDialog.Builder(getDialogContext());
      
      imgImage = new ImageView(getContext());
      layout = new LinearLayout(getContext());
      // Padding is 10 dp in pixels; a density of 2.0 gives 20.
      padding = (int)(App.getDisplayMetrics(getContext()).density*10);
      
      // BitmapFactory.decodeFile returns null for a missing or unreadable file, which leaves the
      // dialog with an empty image.
      imgImage.setImageBitmap(BitmapFactory.decodeFile(filePath));
      
      layout.setGravity(Gravity.CENTER);
      layout.addView(imgImage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      layout.setPadding(padding,padding,padding,padding);
      
      cDialogBuilder.setTitle(R.string.app_name);
      cDialogBuilder.setView(layout);
      cDialogBuilder.setPositiveButton(R.string.ok, null);
      
      cDialogBuilder.show();
    }
    
    protected void showFileBrowserDialog(String path, FileBrowserDialog.OnFileBrowserDialogResult listener)
    {
      m_sFileBrowserDialogPath     = path;
      m_cFileBrowserDialogListener = listener;
      
      if (!isFinishing())
        showDialog(5889019);
    }
    
    /**
     * When the camera activity is returning.
     * @param data
     */
    protected void onGetCameraPictureResult(Intent data)
    {
      if (m_sGetFileCameraPictureName == null || m_sGetFileCameraPictureName.length() == 0)
      {
        m_sGetFileCameraPictureName = App.getLocalSetting(getContext(), "PictureFile", null); 
        Log.d(TAG, "onGetCameraPictureResult() (LocalSetting) PictureFile: " + m_sGetFileCameraPictureName);
      }
      
      if (m_sGetFileCameraPictureNameShared == null || m_sGetFileCameraPictureNameShared.length() == 0)
      {
        m_sGetFileCameraPictureNameShared = App.getLocalSetting(getContext(), "SharedPictureFile", null); 
        Log.d(TAG, "onGetCameraPictureResult() (LocalSetting) SharedPictureFile: " + m_sGetFileCameraPictureNameShared);
      }
      
      if (m_sGetFileCameraPictureNameShared == null || m_sGetFileCameraPictureNameShared.length() == 0)
      {
        Log.d(TAG, "onGetCameraPictureResult() failed, invalid file name");
        return;
      }
      
      if (m_sGetFileCameraPictureName == null || m_sGetFileCameraPictureName.length() == 0)
      {
        Log.d(TAG, "onGetCameraPictureResult() failed, invalid file name (2)");
        return;
      }
        
      Log.d(TAG, "onGetCameraPictureResult()");

      // If we had a shared file name then we need to copy from the shared location to the original location
      if (new File(m_sGetFileCameraPictureNameShared).exists())
        Utility.copyFile(m_sGetFileCameraPictureNameShared, m_sGetFileCameraPictureName, true);

      // An explicit listener always wins over the source view. A source view that is not an
      // AttachmentListControl gets nothing. With neither set, the result is saved for later with
      // source code 1; gallery uses 2 and the file picker 3.
      if (m_cGetFileListener != null)
      {
        m_cGetFileListener.onGetFile(data);
        return;
      }
      else if (m_viewGetFileListenerSource != null)
      {
        if (m_viewGetFileListenerSource instanceof AttachmentListControl)
          ((AttachmentListControl)m_viewGetFileListenerSource).addAttachmentFromCamera(data, m_sGetFileCameraPictureName);
      }
      else
      {
        Log.d(TAG, "onGetCameraPictureResult() no listener");
        saveAttachmentForLater(data, 1, m_sGetFileCameraPictureName);
      }
    }
    
    /**
     * Starts the camera for a picture. The full path is kept in a field and the file name alone is
     * also used for a shared copy. Request code 12008 routes the result back.
     */
    public void showGetCameraPictureActivity(Uri uriFileName, OnGetFileListener listener, View viewSource)
    {
      m_cGetFileListener          = listener;
      m_viewGetFileListenerSource= viewSource;
      m_sGetFileCameraPictureName = uriFileName.getPath();
      
      // The source control's ID goes into the "AttachmentControlID" local setting. When there is
      // no source view, the setting is left as it was.
      if (m_viewGetFileListenerSource != null)
      {
        Log.d(TAG, "AttachmentControlID: " + m_viewGetFileListenerSource.getId());
        App.setLocalSetting(getContext(), "AttachmentControlID", m_viewGetFileListenerSource.getId());
      }
      else
        Log.d(TAG, "No AttachmentControlID");
      
      Log.d(TAG, "showGetCameraPictureActivity() PictureFile=" + m_sGetFileCameraPictureName);

      String sFileNameOnly = new File(m_sGetFileCameraPictureName).getName();
      Intent cIntent = getSharedFileIntent(getContext(), sFileNameOnly, null, "output");
      m_sGetFileCameraPictureNameShared = getSharedFile(getContext(), sFileNameOnly).toString(); 
      Log.d(TAG, "showGetCameraPictureActivity() SharedPictureFile=" + m_sGetFileCameraPictureNameShared);
      // A null shared intent falls back to a plain capture intent that writes straight to
      // uriFileName. Otherwise the shared intent keeps its own output target and only gets the
      // capture action.
      if (cIntent == null)
      {
        cIntent = new Intent("android.media.action.IMAGE_CAPTURE");
        if (uriFileName != null)
          cIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriFileName);
      }
      else
      {
        cIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
      }

      // Called before the activity starts, so it runs even if the camera never returns.
      onAddingAttachment();
      
      startActivityForResult(cIntent, 12008);
    }
    
    /**
     * When the gallery activity is returning
     * @param data
     */
    protected void onGetGalleryPictureResult(Intent data)
    {
      if (m_cGetFileListener != null)
      {
        m_cGetFileListener.onGetFile(data);
        return;
      }
      else if (m_viewGetFileListenerSource != null)
      {
        if (m_viewGetFileListenerSource instanceof AttachmentListControl)
          ((AttachmentListControl)m_viewGetFileListenerSource).addAttachmentFromGallery(data);
      }
      else
      {
        Log.d(TAG, "onGetGalleryPictureResult() no listener");
        saveAttachmentForLater(data, 2, null);
      }
    }
    
    public void showGetGalleryPictureActivity(Uri uriFileName, OnGetFileListener listener, View viewSource)
    {
      m_cGetFileListener         = listener;
      m_viewGetFileListenerSource= viewSource;

      if (m_viewGetFileListenerSource != null)
      {
        Log.d(TAG, "AttachmentControlID: " + m_viewGetFileListenerSource.getId());
        App.setLocalSetting(getContext(), "AttachmentControlID", m_viewGetFileListenerSource.getId());
      }
      else
        Log.d(TAG, "No AttachmentControlID");
      
      onAddingAttachment();
      Intent cIntent = new Intent(Intent.ACTION_PICK);
      cIntent.setType("image/*");
      startActivityForResult(cIntent, 12009);
    }
    
    /**
     * When the document/file picker activity is returning
     * @param data
     */
    protected void onGetFilePickerResult(Intent data)
    {
      if (m_cGetFileListener != null)
      {
        m_cGetFileListener.onGetFile(data);
        return;
      }
      else if (m_viewGetFileListenerSource != null)
      {
        if (m_viewGetFileListenerSource instanceof AttachmentListControl)
          ((AttachmentListControl)m_viewGetFileListenerSource).addAttachmentFromDocuments(data);
      }
      else
      {
        Log.d(TAG, "onGetFilePickerResult() no listener");
        saveAttachmentForLater(data, 3, null);
      }
    }
    
    public void showGetFilePickerActivity(Uri uriFileName, OnGetFileListener listener, View viewSource)
    {
      m_cGetFileListener         = listener;
      m_viewGetFileListenerSource= viewSource;

      if (m_viewGetFileListenerSource != null)
      {
        Log.d(TAG, "AttachmentControlID: " + m_viewGetFileListenerSource.getId());
        App.setLocalSetting(getContext(), "AttachmentControlID", m_viewGetFileListenerSource.getId());
      }
      else
        Log.d(TAG, "No AttachmentControlID");
      
      onAddingAttachment();
      Intent target = new Intent( Intent.ACTION_GET_CONTENT );
      target.setType("*/*");
      target.addCategory( Intent.CATEGORY_OPENABLE );
      // Uses request code 12009, the same one the gallery uses.
      Intent chooser = Intent.createChooser(target, "Select Picture");
      startActivityForResult(chooser, 12009);
    }
    
    /**
     * Setup an AttachmentListControl to support taking a picture, choosing a picture, and choosing a file for the attachments.
     * This should be called for any one that will be an attachment list control.
     * @param attachmentList
     */
    public void initializeAttachmentListControl(final AttachmentListControl attachmentList)
    {
      if (attachmentList == null)
        return;
      
      attachmentList.setGetAttachmentListener(new AttachmentListControl.GetAttachmentListener()
      {
        @Override
        public void onGetAttachmentCamera(final AttachmentListControl view)
        {
          Log.d(TAG, "onGetAttachmentCamera()");
          final String sPictureFile = AttachmentListControl.getPictureFileNameForCamera(getContext());
          Log.d(TAG, "PictureFile: " + sPictureFile);
          ((BaseActivity)getContext()).showGetCameraPictureActivity(Uri.fromFile(new File(sPictureFile)), new OnGetFileListener()
          {
            @Override
            public void onGetFile(Intent data)
            {
              view.addAttachmentFromCamera(data, sPictureFile);
            }
          }, view);            
        }
        
        @Override
        public void onGetAttachmentDocument(final AttachmentListControl view)
        {
          Log.d(TAG, "onGetAttachmentDocument()");
          final String sPictureFile = AttachmentListControl.getPictureFileNameForCamera(getContext());
          Log.d(TAG, "PictureFile: " + sPictureFile);
          ((BaseActivity)getContext()).showGetFilePickerActivity(Uri.fromFile(new File(sPictureFile)), new OnGetFileListener()
          {
            @Override
            public void onGetFile(Intent data)
            {
              view.addAttachmentFromDocuments(data);
            }
          }, view);
        }
        
        @Override
        public void onGetAttachmentGallery(final AttachmentListControl view)
        {
          Log.d(TAG, "onGetAttachmentGallery()");
          final String sPictureFile = AttachmentListControl.getPictureFileNameForCamera(getContext());
          Log.d(TAG, "PictureFile: " + sPictureFile);
          ((BaseActivity)getContext()).showGetGalleryPictureActivity(Uri.fromFile(new File(sPictureFile)), new OnGetFileListener()
          {
            @Override
            public void onGetFile(Intent data)
            {
              view.addAttachmentFromGallery(data);
            }
          }, view);            
        }        
      });
    }
    
    /**
     * Use Linkify to linkify a text view
     * 
     * @param txtView
     */
    public static void noteLinksToLinkify(TextView txtView, int iSettings)
    {
      int       iMask      = 0;

      // The auto link mask is cleared so the TextView does not apply its own linking on top of the
      // mask built below.
      txtView.setAutoLinkMask(0);
      
      if ((iSettings & 1) != 0)
        iMask |= Linkify.WEB_URLS;
      
      if ((iSettings & 2) != 0)
        iMask |= Linkify.EMAIL_ADDRESSES;
      
      if ((iSettings & 8) != 0)
        iMask |= Linkify.MAP_ADDRESSES;
      
      // Any exception is logged and swallowed. The text may be left partly linked.
      try
      {
        if (iMask != 0)
        {
          ArrayList colSpans = null;
          
          // Linkify.addLinks drops existing URL spans, so spans from HTML notes are saved first
          // and put back afterwards.
          if (App.isHTMLNoteSupported())
            colSpans = HtmlHelper.getSpanList(txtView);
          
          Linkify.addLinks(txtView, iMask);
  
          if (App.isHTMLNoteSupported())
            HtmlHelper.restoreURLSpans(txtView, colSpans);
        }
  
        // Phone numbers use their own linkify
        if ((iSettings & 4) != 0)
          PhoneLinkify.addLinkify(txtView);
        
        if (App.isHTMLNoteSupported())
          txtView.setMovementMethod(LinkMovementMethod.getInstance());
      }
      catch (Exception e)
      {
        Log.e("BaseActivity", "noteLinksToLinkify()", e);
      }
    }
}
