package com.zaldanix.clusbsync.activities.contacts;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseEditActivity;
import com.zaldanix.clusbsync.controls.AttachmentListControl;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.dialogs.LocationPickerDialog;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.sync.ContactsSync;
import com.zaldanix.clusbsync.sync.ContactsSyncInterface;

import java.io.File;
import java.io.InputStream;
import java.util.Date;

@SuppressWarnings("unused")
public class ContactEditActivity extends BaseEditActivity {

    // Constants
    private static String TAG = "ContactEditActivity";

    // Member Data

    private long m_lAndroidID =                                 0;          // The Contact AND Android-id of this record
    protected boolean m_bPictureChanged =                       false;      // Set when the user selects an image for this contact.
    protected boolean m_bIsVCard =                              false;
    private long m_lBirthday =                                  0;
    private long m_lAnniversary =                               0;
    private ImageButton m_imageButtonPicture =                  null;
    protected boolean m_bShowMorePhones =                       false;
    protected Uri m_uriRingtone =                               Settings.System.DEFAULT_RINGTONE_URI;
    protected Uri m_uriRingtoneOriginal =                       Settings.System.DEFAULT_RINGTONE_URI;
    protected long m_lRingtoneID =                              0;          // If the ID is specified then update the phone table to use that ringtone.
    protected long m_lMergedRecordID =                          0;          // Set when in a mergeNative operation so we can delete a record if canceled.
    protected long m_lMergedSourceID =                          0;          // Set when in a mergeNative operation so we can merge and delete it on save.
    private LocationPickerDialog.LocationInfo m_cAddressWork =  new LocationPickerDialog.LocationInfo();
    private LocationPickerDialog.LocationInfo m_cAddressHome =  new LocationPickerDialog.LocationInfo();
    private LocationPickerDialog.LocationInfo m_cAddressOther = new LocationPickerDialog.LocationInfo();

    @Override
    public boolean saveRecord() {
        // The cancel flag is read only after the base class save has run, so the base save always
        // runs, even when this method then skips saving.
        super.saveRecord();
        
        if (m_bCancel == false) {
            try {
                ContentValues contentValues = recordToContentValues();
    
                // To save us some memory accesses, grab this value now.
                boolean bIsPrivate = false;
                // bIsPrivate is read once here and later decides both the native sync and the
                // privacy of the birthday and anniversary events.
                if (contentValues.containsKey("private") && contentValues.getAsLong("private") == 1) 
                    bIsPrivate = true;
                
                boolean bRingtoneChanged = false;
                if (m_uriRingtone.compareTo(m_uriRingtoneOriginal) != 0)
                    bRingtoneChanged = true;
                
                // A record whose only non-blank field is clxcategory counts as empty and is not
                // saved at all.
                if  (Utility.areAllValuesBlank(contentValues, true, new String[]{"clxcategory"}) == false) {
                    boolean bSyncPrivate = true;  // Assume syncing
                    // Private records sync by default; only an explicit syncPrivate value of 0
                    // turns that off.
                    if (App.getPrefLong("syncPrivate", 1) == 0)
                        bSyncPrivate = false;
                    if (m_bIsTemplate) {
                        ContentValues contentValuesTemplate;
                        Log.d(TAG, "Saving template");
                        contentValuesTemplate = App.DB.contactToTemplate(contentValues);
                        
                        // Set the name, since that is not derived from the contact fields
                        if (findViewById(R.id.editTextTemplateName) != null)
                            contentValuesTemplate.put("name", ((EditText)findViewById(R.id.editTextTemplateName)).getText().toString());
                        
                        contentValuesTemplate.put("modifiedHH", System.currentTimeMillis());
                        
                        // An existing template is updated only if it was not opened from another
                        // template. A template made from another one is always inserted as new, so
                        // the source is never overwritten.
                        if (m_lRecordID > 0 && m_lTemplateFromID == 0)
                            App.DB.updateTemplate(m_lRecordID, contentValuesTemplate);
                        else
                            m_lRecordID = App.DB.insertTemplate(contentValuesTemplate);
                    } else {
                        // Retrieve the attachment list control of this record.
                        AttachmentListControl attachmentList = (AttachmentListControl)findViewById(R.id.attachmentListControl);
                        
                        if (m_lRecordID > 0) {
                            boolean bAttachmentChanged = false;
                            
                            // Attachments are written before the change check, so an edit that
                            // only touches attachments still counts as a change and saves the
                            // record.
                            if (attachmentList != null)
                                bAttachmentChanged = App.DB.updateAttachmentsForRecord(1, m_lRecordID, attachmentList.getAttachments());
                            
                            // The record is written only if the fields, picture, ringtone or
                            // attachments changed. Otherwise nothing below runs, including the
                            // native sync and onUserChangedRecord.
                            if (App.DB.isContactChanged(contentValues, m_lRecordID) == false && m_bPictureChanged == false && bRingtoneChanged == false && bAttachmentChanged == false) {
                                Log.d(TAG, "saveRecord() skipped, record not changed");
                            } else {
                                // If the picture has changed then update the record to contain the proper values
                                if (m_bPictureChanged == true && m_imageButtonPicture != null) {
                                    // The file name comes from the record ID, so each contact has
                                    // one picture file and saving again overwrites it.
                                    String sPictureFileName = "picture_"+ m_lRecordID+ ".jpg";
                                    Drawable drawable = m_imageButtonPicture.getDrawable();
                                    
                                    // An empty button clears both picture columns so that no stale
                                    // path stays behind.
                                    if (drawable == null) {
                                        File file = new File("ContactPictures/"+ sPictureFileName);
                                        if (file.exists() == true)
                                            file.delete();
                                        
                                        contentValues.put("pictureFile", "");
                                        contentValues.put("pictureFileSquare", "");
                                    } else {
                                        Bitmap bitmap = getBitmapFromDrawable(drawable);
    
                                        // pictureFile is set here only when writing the image
                                        // succeeded.
                                        if (App.saveImage(App.getStorageLocationPictures()+ sPictureFileName, bitmap) == true)
                                            contentValues.put("pictureFile", "ContactPictures/"+ sPictureFileName);
                                        
                                        // The button lets go of the drawable before the bitmap is
                                        // recycled, so it never draws a recycled bitmap.
                                        m_imageButtonPicture.setImageDrawable(null);
                                        bitmap.recycle();
                                    }
                                }
                                
                                if (isFinishing() == false)
                                    Toast.makeText(getContext(), getContext().getString(R.string.save_record), Toast.LENGTH_SHORT).show();

                                // The row is written before the native sync below, which is given
                                // only the record ID.
                                App.DB.update(Uri.withAppendedPath(ClxContacts.CONTENT_URI, Long.toString(m_lRecordID)), contentValues, null, null);

                                // Native sync needs three things: a syncable category, native sync
                                // allowed, and the record either not private or private syncing
                                // turned on.
                                if (App.DB.isCategorySyncable(m_sCategories, 1) == true && 
                                        ContactsSync.isSyncToNativeAllowed(getContext()) == true &&
                                        (bIsPrivate == false || bSyncPrivate == true)) {
                                    Log.d(TAG, "Syncronizing contact record to native");
                                    ContactsSyncInterface SyncContacts = ContactsSync.newInstance(getContext(), null);
                                    SyncContacts.syncRecordToAndroidDB(m_lRecordID, m_lAndroidID);
                                    SyncContacts.commitAndroidChanges();
                                    // The Android ID is read again after the commit because the
                                    // sync may create or replace the native contact. The new value
                                    // is used by the next save and kept in the saved instance
                                    // state.
                                    m_lAndroidID = App.DB.getContactAndroidId(m_lRecordID);
                                } else {
                                    Log.d(TAG, "Not synchronizing contact to native: IsPrivate=" + bIsPrivate + ", SyncPrivate=" + bSyncPrivate + ", IsCategorySyncable=" + App.DB.isCategorySyncable(m_sCategories, 1) + ", Category=" + m_sCategories);
                                }

                                if (m_lRingtoneID > 0 && App.isRingtoneSupported() == true)
                                    App.DB.updateRingtonePhones(m_lRecordID, m_lRingtoneID);
                                
                                onUserChangedRecord(1, m_lRecordID);
                            }
                        } else { // New Record
                            if (m_lRecordID <= 0)
                                contentValues.put("createDate", System.currentTimeMillis());

                            if (isFinishing() == false)
                                Toast.makeText(getContext(), getContext().getString(R.string.save_record), Toast.LENGTH_SHORT).show();

                            // The insert must come first because the picture file name and the
                            // attachment owner both need the new record ID. The picture path is
                            // then stored with a second update.
                            m_lRecordID = App.DB.insert(ClxContacts.CONTENT_URI, contentValues);

                            if (m_bPictureChanged == true && m_imageButtonPicture != null) {
                                String sPictureFileName = "picture_"+ m_lRecordID+ ".jpg";
                                Bitmap bitmap = getBitmapFromDrawable(m_imageButtonPicture.getDrawable());

                                if (App.saveImage(App.getStorageLocationPictures()+ sPictureFileName, bitmap) == true) {
                                    ContentValues contentValuesPicture = new ContentValues();
                                    contentValuesPicture.put("pictureFile", "ContactPictures/"+ sPictureFileName);
                                    App.DB.updateContact(m_lRecordID, contentValuesPicture);
                                }
                            }
                            
                            if (attachmentList != null)
                                App.DB.updateAttachmentsForRecord(1, m_lRecordID, attachmentList.getAttachments());

                            if (App.DB.isCategorySyncable(m_sCategories, 1) == true && ContactsSync.isSyncToNativeAllowed(getContext()) == true &&
                                    (bIsPrivate == false || bSyncPrivate == true)) {
                                ContactsSyncInterface SyncContacts = ContactsSync.newInstance(getContext(), null);
                                // The new record has no native contact yet, so 0 is passed as its
                                // Android ID.
                                SyncContacts.syncRecordToAndroidDB(m_lRecordID, 0); // new record so pass 0
                                SyncContacts.commitAndroidChanges();
                                m_lAndroidID = App.DB.getContactAndroidId(m_lRecordID);
                            }
                            
                            onUserAddedRecord(1, m_lRecordID);
                        }
                    
                        // After a merge is saved, the native links of both records are merged and
                        // then both records are deleted. Both IDs are reset so that a later save
                        // or onCancel does not repeat the merge or the delete.
                        if (m_lMergedRecordID > 0) {
                            App.DB.mergeNativeContacts(m_lMergedRecordID, m_lMergedSourceID);
                            App.DB.deleteContact(m_lMergedRecordID);
                            App.DB.deleteContact(m_lMergedSourceID);
                            m_lMergedRecordID = 0;
                            m_lMergedSourceID = 0;
                        }
                        
                        // The old birthday event is deleted before a new one is added, and the
                        // same code is passed to both calls. A birthday that is cleared or cannot
                        // be parsed leaves a date of 0, so no event is added. If the birthday key
                        // is absent, the existing event is left alone.
                        if (App.getPrefLong(getContext(), "showBirthdays") == 1) {
                            // Replace the internal birthday event with one for the current value.
                            long lEventDate = 0;
                            if (contentValues.containsKey("birthday") == true) {
                                Date dtEvent = ClxContacts.convertBirthdayAnniversary(contentValues.getAsString("birthday"));
                                if (dtEvent != null)
                                    lEventDate = dtEvent.getTime();
                                        
                                App.DB.deleteContactBirthdayAnnviersaryInternalEvent(m_lRecordID, 10000);
                                if (lEventDate != 0)
                                    App.DB.addBirthdayAnniversaryInternalEvent(m_lRecordID, contentValues.getAsString("fullName"), lEventDate, 10000, bIsPrivate);
                            }
                        }
                        // This block follows the same replace rule as the birthday block, under
                        // its own code. The preference key is read exactly as spelled here.
                        if (App.getPrefLong(getContext(), "showAnnviersaries") == 1) {
                            // Replace the internal anniversary event with one for the current value.
                            long lEventDate = 0;
                            if (contentValues.containsKey("anniversary") == true) {
                                Date dtEvent = ClxContacts.convertBirthdayAnniversary(contentValues.getAsString("anniversary"));
                                if (dtEvent != null)
                                    lEventDate = dtEvent.getTime();
                                        
                                App.DB.deleteContactBirthdayAnnviersaryInternalEvent(m_lRecordID, 10001);
                                if (lEventDate != 0)
                                    App.DB.addBirthdayAnniversaryInternalEvent(m_lRecordID, contentValues.getAsString("fullName"), lEventDate, 10001, bIsPrivate);
                            }
                        }

                        // The next action is worked out again only after every write above has
                        // finished.
                        App.DB.updateContactNextAction(m_lRecordID);
                    }
                } else {
                    Log.d(TAG, "saveRecord() skipped, since all fields blank");
                }
            } catch (Exception ex) {
                Log.e(TAG, "saveRecord()", ex);
            }
        } else {
            Log.d(TAG, "saveRecord() skipped, since canceling");
        }
        
        // The picture flag is cleared on every path, including cancel, a blank record and failure.
        m_bPictureChanged = false;
        return true;
    }
    
    @Override
    protected void onDelete() {
        // An unsaved record has nothing to delete.
        if (m_lRecordID <= 0 || App.DB == null)
            return;
        
        // A template is deleted at once, without asking. A contact is deleted only after the user
        // confirms, and the activity finishes inside that callback.
        if (m_bIsTemplate) {
            App.DB.deleteTemplate(m_lRecordID);
            finish();
        } else {
            App.deleteContactConfirm(getContext(), m_lRecordID, new DejaLink.GenericCallback() {
                @Override
                public void onComplete(int iRetVal) {
                    m_iResultCode = -10;
                    onUserDeletedRecord(1, m_lRecordID);
                    ContactEditActivity.this.finish();
                }
            });
        }
    }

    @Override
    protected void onCancel() {
        // A vCard record's row is deleted when editing is cancelled.
        if (m_bIsVCard && App.DB != null) {
            App.DB.deleteContact(m_lRecordID);
        }
        // On cancel only the merged record is deleted; the merge source is kept. Resetting the IDs
        // stops a later save from merging again.
        if (m_lMergedRecordID > 0) {
            App.DB.deleteContact(m_lMergedRecordID);
            m_lMergedRecordID = 0;
            m_lMergedSourceID = 0;
        }
        super.onCancel();
    }
    
    protected void onShowMorePhones() {
        // The flag is kept in the saved instance state so the extra rows can be shown again after
        // the activity is recreated. Each row is checked for null because a layout may not contain
        // it.
        m_bShowMorePhones = true;
        if (findViewById(R.id.LinearLayoutWorkPhone2) != null)
            findViewById(R.id.LinearLayoutWorkPhone2).setVisibility(View.VISIBLE);
        if (findViewById(R.id.LinearLayoutWorkPhone3) != null)
            findViewById(R.id.LinearLayoutWorkPhone3).setVisibility(View.VISIBLE);
        if (findViewById(R.id.LinearLayoutHomePhone2) != null)
            findViewById(R.id.LinearLayoutHomePhone2).setVisibility(View.VISIBLE);
        if (findViewById(R.id.LinearLayoutHomePhone3) != null)
            findViewById(R.id.LinearLayoutHomePhone3).setVisibility(View.VISIBLE);
        if (findViewById(R.id.LinearLayoutMobilePhone2) != null)
            findViewById(R.id.LinearLayoutMobilePhone2).setVisibility(View.VISIBLE);
        if (findViewById(R.id.LinearLayoutMobilePhone3) != null)
            findViewById(R.id.LinearLayoutMobilePhone3).setVisibility(View.VISIBLE);
        if (findViewById(R.id.LinearLayoutRadioPhone) != null)
            findViewById(R.id.LinearLayoutRadioPhone).setVisibility(View.VISIBLE);
        if (findViewById(R.id.LinearLayoutPagerPhone) != null)
            findViewById(R.id.LinearLayoutPagerPhone).setVisibility(View.VISIBLE);
        if (findViewById(R.id.LinearLayoutCarPhone) != null)
            findViewById(R.id.LinearLayoutCarPhone).setVisibility(View.VISIBLE);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        
        // Restore values if passed
        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState.
            m_lRecordID =                   savedInstanceState.getLong("m_lRecordID");
            m_lAndroidID =                  savedInstanceState.getLong("m_lAndroidID");
            m_lBirthday =                   savedInstanceState.getLong("m_lBirthday");
            m_lAnniversary =                savedInstanceState.getLong("m_lAnniversary");
            m_bShowMorePhones =             savedInstanceState.getBoolean("m_bShowMorePhones");
            m_cAddressWork.loadFromString(savedInstanceState.getString("m_cAddressWork"));
            m_cAddressHome.loadFromString(savedInstanceState.getString("m_cAddressHome"));
            m_cAddressOther.loadFromString(savedInstanceState.getString("m_cAddressOther"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState() START");
          
        if(outState != null) {
            outState.putLong("m_lRecordID", m_lRecordID);
            outState.putLong("m_lAndroidID", m_lAndroidID);
            outState.putLong("m_lBirthday", m_lBirthday);    
            outState.putLong("m_lAnniversary", m_lAnniversary); 
            outState.putBoolean("m_bShowMorePhones", m_bShowMorePhones); 
            outState.putString("m_cAddressWork", m_cAddressWork.saveToString());
            outState.putString("m_cAddressHome", m_cAddressHome.saveToString());
            outState.putString("m_cAddressOther", m_cAddressOther.saveToString());
        }
        
        // Do this last.
        checkSaveInstanceStateBundle(outState);
        
        Log.d(TAG, "onSaveInstanceState() END");
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 29109:     // Picture selected
                // Make sure the request was successful
                if (resultCode == RESULT_OK) {
                    onGetImage(data);
                }
                break;
            case 29110:     // Ringtone selected
                // Skip reloading the record when returning to this activity.
                m_bSkipLoad = true;
                // Saving on pause is enabled again after returning from the ringtone picker.
                m_bSupressSaveOnPause = false;
                onRingtoneReceived(data);
                break;
            case 29111:     // Merge prompt
                // The ID is 0 when the result has no extraContactID.
                if (data != null)
                    onMergePrompt(data.getLongExtra("extraContactID", 0));
                break;
        }
    }
    
    protected void onGetImage(Intent intent) {
        if (m_imageButtonPicture == null || intent == null)
            return;
        
        Matrix mtx = new Matrix();  // Needed to rotate the image as needed
        Bitmap hresBitmap = null;
        String sMediaFileName = null;
        Cursor cursor = null;

        try {
            Log.d(TAG, "onGetImage() - " + intent.toString());
            Log.logIntent(intent, "onGetImage()");
            
            // The old bitmap is released before the new image is decoded, so both are not held in
            // memory at once.
            Drawable drawableExisting = m_imageButtonPicture.getDrawable();
            if (drawableExisting instanceof BitmapDrawable) {
                Bitmap bitmapExisting = ((BitmapDrawable)drawableExisting).getBitmap();
                m_imageButtonPicture.setImageDrawable(null);
                bitmapExisting.recycle();
                bitmapExisting = null;
                drawableExisting = null;
                System.gc();    //request the GC
            }
            
            // The orientation column from the media cursor is used first. The image stream is read
            // for a rotation only when the cursor does not supply one.
            boolean bRotateUsingCursor = false;
            
            // Try to get the rotation from the media cursor
            try {
                cursor = this.getContentResolver().query(intent.getData(), null, null, null, null);
            } catch (Exception ex) {
                cursor = null;
            }
            if (cursor != null) {
                try {
                    Log.logCursor("vnd.android.cursor.dir/image", cursor);
                    if (cursor.moveToFirst() == true) {
                        int nOrientationColumn = cursor.getColumnIndex("orientation");
                        if (nOrientationColumn >= 0) {
                            // We have a rotation so setup the matrix and rotate the image.
                            int nRotation = cursor.getInt(nOrientationColumn);
                            Log.d(TAG, "Rotation = " + nRotation);
                            // The orientation column holds degrees, which is the unit setRotate
                            // takes.
                            mtx.setRotate(nRotation);
                            bRotateUsingCursor = true;
                        }
                    }
                } catch (Exception ex) { }
                
                // We are done reading the cursor, so close it so we can reuse it later.
                try {
                    // The cursor is set to null after closing so that the close at the end of the
                    // method does not run on it again.
                    cursor.close();
                    cursor = null;
                } catch (Exception ex) {
                    cursor = null;
                }
            }

            // Load the image through the content resolver.
            try {
                hresBitmap = MediaStore.Images.Media.getBitmap(this.getContext().getContentResolver(), intent.getData());
                
                if (bRotateUsingCursor == false) {
                    // Get the rotation from the image stream if the cursor didn't supply it
                    InputStream inputStream = this.getContentResolver().openInputStream(intent.getData());
                    int nRotation = AttachmentListControl.getImageRotation(inputStream);
                    inputStream.close();
                    mtx.setRotate(nRotation);
                }
            } catch (Exception ex) { 
                Log.e(TAG, "onGetImage() failed to retrieve image", ex);
            }
            
            // This fallback reads the file path from the DATA column and decodes the file
            // directly. On this path the matrix carries only a rotation that came from the cursor;
            // no rotation is read from the stream.
            if (hresBitmap == null) {
                Log.d(TAG, "onGetImage() failed to retrieve image, trying alternate logic");
                
                // Look up the file name of the image.
                cursor = this.getContext().getContentResolver().query(intent.getData(), new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst() == true) {
                        sMediaFileName = cursor.getString(0);
                        Log.d(TAG, "onGetImage() attempting to retrieve image from file name: " + sMediaFileName);
                    } else {
                        Log.d(TAG, "onGetImage() failed to find record in cursor from media uri");
                    }
                    
                    cursor.close();
                    cursor = null;
                } else {
                    Log.d(TAG, "onGetImage() failed to retrieve cursor from media uri");
                }
                
                // Only try to convert the file to a bitmap if it exists.
                File fileImage = new File(sMediaFileName);
                if (fileImage.exists() == true) {
                    if (sMediaFileName != null) {
                        hresBitmap = BitmapFactory.decodeFile(sMediaFileName);
                        if (hresBitmap == null)
                            Log.d(TAG, "onGetImage() failed to decode file from file name");
                    }
                } else {
                    Log.d(TAG, "onGetImage() failed to retrieve image from file name");
                }
            }
            
            Bitmap bitmap = hresBitmap;
            if (bitmap == null) {
                Log.d(TAG, "onGetImage() - Failed to retrieve specified bitmap");
            } else {
                DisplayMetrics displayMetrics = App.getDisplayMetrics(getContext());
                int nImageSize = 0;
                
                // The target size is the shorter screen side times density, limited to 100 to 540.
                // For example, 1080 x 1920 pixels at density 3.0 gives 3240, which is cut to 540.
                // A 30 pixel side at density 1.0 gives 30, which is raised to 100.
                if (displayMetrics.widthPixels < displayMetrics.heightPixels)
                    nImageSize = (int)(displayMetrics.widthPixels * displayMetrics.density);
                else
                    nImageSize = (int)(displayMetrics.heightPixels * displayMetrics.density);
                
                if (nImageSize < 100)
                    nImageSize = 100;
    
                if (nImageSize > 540)
                    nImageSize = 540;

                // Images are only ever scaled down. A picture that already fits keeps its size and
                // gets only the rotation.
                if (bitmap.getHeight() > nImageSize || bitmap.getWidth() > nImageSize)
                    Utility.alterResizeMatrix(mtx, bitmap.getWidth(), bitmap.getHeight(), nImageSize, nImageSize);
                    
                // Rotation and scaling are applied together in one pass over the source bitmap.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, false);

                m_imageButtonPicture.setImageBitmap(bitmap);
                
                // Remember to flag that we changed the picture, since it isn't directly part of the 
                // contact fields.
                m_bPictureChanged = true;
                
                // Call the garbage collector
                bitmap = null;
                hresBitmap = null;
                mtx = null;
                System.gc();
            }
            
        } catch (Exception ex) {
            Log.e(TAG, "onGetImage()", ex);
        }

        // This closes a cursor left open when an exception skipped the closes above.
        if (cursor != null)
            cursor.close();
    }
}
