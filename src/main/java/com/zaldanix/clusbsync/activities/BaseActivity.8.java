package com.zaldanix.clusbsync.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.contacts.ContactViewActivity;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.dialogs.ClxProgressDialog;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.options.DisplaySize;

public abstract class BaseActivity extends FragmentActivity implements LocationListener, TitleBarHelper.TitleBar
{
    /**
     * Called when the user cancels a generic progress dialog that was shown with a callback.
     */
    public interface ProgressCancelCallback
    {
        void onCancel();
    }

    /** Log tag. **/
    public String TAG = "BaseActivity";

    /** TRUE while a context menu is showing. **/
    protected boolean m_bContextMenuVisible;

    /** Display size/style ID used to pick the theme and view styles. **/
    protected int m_iDisplaySizeID;

    /** Category names as a ";" separated list. **/
    protected String m_sCategories;

    /**
     * The privacy prompt in onView and onEdit only appears when at least one of these is set.
     */
    protected boolean m_bMaskPrivate;
    protected boolean m_bHidePrivate;

    /** The Layout resource that is used by addCategory/removeCategory. **/
    protected int m_iCategoryLayoutID;

    /** The callback process will fall to when the user clicks cancel on the progress bar dialog. **/
    protected ProgressCancelCallback m_cProgressBarCancelListener;

    /** Indicates if the current generic progress display is indeterminate or not. **/
    protected boolean m_bGenericProgressIndeterminate;

    /** The progress dialog that is displayed when the progress is indeterminate. **/
    protected ProgressDialog m_dlgGenericProgress;

    /** The progress bar dialog that is displayed when a percentage of progress is known. **/
    protected ClxProgressDialog m_dlgGenericProgressBar;

    /** The dialog that will allow the user to pick one of several items from a list. **/
    protected GenericOptionList m_cGenericSelectionDlg;

    /** Activity shown in tablet mode; receives forwarded activity results. **/
    protected Activity m_cTabletActivity;

    /** Extra display flags saved along with the display size. **/
    protected int m_iDisplaySizeMiscFlag;

    /** Pending action (1 = view, 2 = edit) and record awaiting a privacy unlock. **/
    protected int m_iPrivateAction;
    protected long m_lPrivateID;
    protected int m_iPrivateIndex;

    /** Implemented by derived classes if they are calling AddLink with a callback. **/
    public interface AddLinkCallback
    {
        /**
         * Called after each contact picked through the contact picker, whether or not it was
         * already linked.
         */
        void onAddLink(long lContactID, String sDisplayName);
    }
    protected AddLinkCallback m_AddLinkCallback;

    /** Split the category string into an array and add each item to the category layout. **/
    protected void addCategories(String sCategoryNames)
    {
        String[] asNames = null;

        LinearLayout cLayout = (LinearLayout) findViewById(m_iCategoryLayoutID);
        if(cLayout != null)
        {
            if(sCategoryNames != null) sCategoryNames = sCategoryNames.trim();
            asNames = Utility.splitString(sCategoryNames, ";");
            // Cleared first so a repeated call replaces the list rather than appending to it. A
            // null or empty name list leaves the layout empty.
            cLayout.removeAllViews();

            int iCount = 0;
            if(asNames != null) iCount = asNames.length;
            for(int i=0; i<iCount; i++)
            {
                addCategory(asNames[i]);
            }
        }

        // Runs even when the category layout is not found.
        updateAddCategoryButton();
    }

    /** Remove the category with the specified name at this category layout. **/
    protected void removeCategory(String sName)
    {
        String sTemp;

        LinearLayout cLayout = (LinearLayout) findViewById(m_iCategoryLayoutID);
        if(cLayout != null)
        {
            View cSubView;
            int iCount = cLayout.getChildCount();
            for(int iChild=0; iChild<iCount; iChild++)
            {
                cSubView = cLayout.getChildAt(iChild);

                sTemp = (String) cSubView.getTag();
                // Only the first case-insensitive match is removed. The break also keeps the loop
                // from indexing past the shortened child list, since iCount is not updated after
                // removeViewAt. sName must not be null.
                if(sName.equalsIgnoreCase(sTemp))
                {
                    cLayout.removeViewAt(iChild);
                    break;
                }
            }

            // Rebuilt from the layout so m_sCategories matches what is shown.
            m_sCategories = getCategoryNames();
        }

        updateAddCategoryButton();
    }

    /** Scan the category layout and return the display string returned as a ";" separated list. **/
    protected String getCategoryNames()
    {
        int iCount;
        String sResult = null;
        String sTemp;

        LinearLayout cLayout = (LinearLayout) findViewById(m_iCategoryLayoutID);
        if(cLayout != null)
        {
            View cSubView;
            TextView cTextView;

            iCount = cLayout.getChildCount();
            // The result stays null, not an empty string, when the layout is missing or has no
            // children.
            if(iCount > 0) sResult = ";";
            for(int iChild=0; iChild<iCount; iChild++)
            {
                cSubView = cLayout.getChildAt(iChild);
                cTextView = (TextView) cSubView.findViewById(R.id.TextViewCategory);
                if(cTextView != null)
                {
                    sTemp = cTextView.getText().toString();
                    if(sResult.length() > 0) sResult += ";";
                    sResult += sTemp;
                }
            }

            if(iCount > 0) sResult += ";";
        }

        return sResult;
    }

    /** Returns TRUE if the specified name is already in the layout. **/
    protected boolean isCategory(String sName)
    {
        String sTemp;
        boolean bResult = false;

        LinearLayout cLayout = (LinearLayout) findViewById(m_iCategoryLayoutID);
        if(cLayout != null)
        {
            View cSubView;
            int iCount = cLayout.getChildCount();
            for(int iChild=0; iChild<iCount; iChild++)
            {
                cSubView = cLayout.getChildAt(iChild);

                // Every child view must carry its category name as a String tag; a child without
                // one throws here.
                sTemp = (String)cSubView.getTag();
                if(sTemp.equalsIgnoreCase(sName))
                {
                    bResult = true;
                    break;
                }
            }
        }

        return bResult;
    }

    /** Send an intent to show this contact record to the user. **/
    protected void onViewContact(long lID)
    {
        // The record URI is the contacts content URI with the ID appended; for example, ID 42
        // gives CONTENT_URI + "/42".
        Intent cIntent = new Intent(getContext(), ContactViewActivity.class);
        cIntent.setAction(Intent.ACTION_VIEW);
        cIntent.setData(Uri.withAppendedPath(ClxContacts.CONTENT_URI, Long.toString(lID)));
        startActivity(cIntent);
    }


    /** Parameter iPosition is a 0 based value specifying which record was selected in the list. If in
        multi-select mode we will mark the item position as selected. **/
    protected void onListItemClick(ListView l, View v, int iPosition, long id)
    {
        try
        {
            // Clicks are ignored while a context menu or one of the managed dialogs is open.
            // Exceptions are logged and not rethrown.
            if(!m_bContextMenuVisible && !isDialogOpen())
            {
                // The list position doubles as the privacy index and the row id as the record ID.
                if(isMultiSelectMode()) onListItemSelect(iPosition, id);
                else onView(iPosition, id);
            }
        }
        catch(Exception ex)
        {
            Log.e(TAG, "onListItemClick()", ex);
        }
    }

    /** Returns TRUE if one of the dialogs managed directly is currently showing. **/
    protected boolean isDialogOpen()
    {
        // All checks run without an early return. Any one showing dialog, or the context menu
        // flag, makes the result TRUE.
        boolean bResult = false;

        if(m_dlgGenericProgress != null)
        {
            if(m_dlgGenericProgress.isShowing()) bResult = true;
        }

        if(m_dlgGenericProgressBar != null)
        {
            if(m_dlgGenericProgressBar.isShowing()) bResult = true;
        }

        if(m_cGenericSelectionDlg != null)
        {
            if(m_cGenericSelectionDlg.isShowing()) bResult = true;
        }

        if(m_bContextMenuVisible) bResult = true;

        return bResult;
    }

    /** Returns FALSE and prompts for the privacy unlock when the record is private and locked,
        otherwise returns TRUE. **/
    protected boolean onView(int iPrivateIndex, long lPrivateID)
    {
        boolean bResult = true;

        if(isPrivate(iPrivateIndex, lPrivateID) && !DejaLink.isPrivacyPasswordValid(true) && (m_bHidePrivate || m_bMaskPrivate))
        {
            // Check if the user should enter their privacy password
            m_iPrivateAction = 1;
            m_lPrivateID = lPrivateID;
            m_iPrivateIndex = iPrivateIndex;

            long lPrivacyUnlockMode = App.getPrefLong(getContext(), "privacyUnlockMode", -1);
            // Unlock mode 0 and 1 open different managed dialogs and 2 opens the biometric prompt.
            // Any other value, including the -1 default when the preference was never set, shows
            // nothing, yet the method still returns FALSE and the pending action stays stored.
            if(lPrivacyUnlockMode == 0)
            {
                if(!isFinishing())
                    showDialog(5889002);
            }
            else if(lPrivacyUnlockMode == 1)
            {
                if(!isFinishing())
                    showDialog(5889014);
            }
            else if(lPrivacyUnlockMode == 2)
            {
                if(!isFinishing())
                    showPrivacyDialogBiometric();
            }

            bResult = false;
        }

        return bResult;
    }

    /** Returns FALSE and prompts for the privacy unlock when the record is private and locked,
        otherwise returns TRUE. **/
    protected boolean onEdit(int iPrivateIndex, long lPrivateID)
    {
        return(onEdit(iPrivateIndex, lPrivateID, null));
    }

    protected boolean onEdit(int iPrivateIndex, long lPrivateID, Bundle cBundle)
    {
        boolean bResult = true;

        // Unlike onView, a negative index skips the privacy check entirely and returns TRUE.
        if(iPrivateIndex >= 0 && isPrivate(iPrivateIndex, lPrivateID) && !DejaLink.isPrivacyPasswordValid(true) && (m_bHidePrivate || m_bMaskPrivate))
        {
            // Check if the user should enter their privacy password
            m_iPrivateAction = 2;
            m_lPrivateID = lPrivateID;
            m_iPrivateIndex = iPrivateIndex;

            long lPrivacyUnlockMode = App.getPrefLong(getContext(), "privacyUnlockMode", -1);
            // Same unlock mode mapping as onView, so an unknown mode prompts nothing but still
            // returns FALSE.
            if(lPrivacyUnlockMode == 0)
            {
                if(!isFinishing())
                    showDialog(5889002);
            }
            else if(lPrivacyUnlockMode == 1)
            {
                if(!isFinishing())
                    showDialog(5889014);
            }
            else if(lPrivacyUnlockMode == 2)
            {
                if(!isFinishing())
                    showPrivacyDialogBiometric();
            }

            bResult = false;
        }

        return bResult;
    }

    /** Returns FALSE and prompts for the privacy unlock when the record is private and locked,
        otherwise returns TRUE. **/
    protected boolean onView(long lPrivateID)
    {
        boolean bResult = true;

        if(isPrivate(lPrivateID) && !DejaLink.isPrivacyPasswordValid(true) && (m_bHidePrivate || m_bMaskPrivate))
        {
            // Check if the user should enter their privacy password
            m_iPrivateAction = 1;
            m_lPrivateID = lPrivateID;
            // -1 marks that the pending record is known only by its ID, not by a list position.
            m_iPrivateIndex = -1;

            long lPrivacyUnlockMode = App.getPrefLong(getContext(), "privacyUnlockMode", -1);
            // Same unlock mode mapping as the index based onView, so an unknown mode prompts
            // nothing but still returns FALSE.
            if(lPrivacyUnlockMode == 0)
            {
                if (!isFinishing())
                    showDialog(5889002);
            }
            else if(lPrivacyUnlockMode == 1)
            {
                if (!isFinishing())
                    showDialog(5889014);
            }
            else if(lPrivacyUnlockMode == 2)
            {
                if (!isFinishing())
                    showPrivacyDialogBiometric();
            }

            bResult = false;
        }

        return bResult;
    }

    /** This function chooses one of the two isPrivate functions based on the view type. **/
    protected boolean isPrivate(int iPrivateIndex, long lPrivateID)
    {
        boolean bResult;
        // Expandable lists look up privacy by record ID and flat lists by 0 based position, so
        // callers must supply whichever value the current list type uses.
        if(this.isExpandableListView()) bResult = isPrivate(lPrivateID);
        else bResult = isPrivate(iPrivateIndex);
        return(bResult);
    }

    /** Catch the response from other intents and choose how to handle it. **/
    @Override
    protected void onActivityResult(int iRequestCode, int iResultCode, Intent cIntent)
    {
        Log.d(TAG, "onActivityResult(" + iRequestCode + ")");

        // Base handling runs first so FragmentActivity can still deliver results to its fragments.
        super.onActivityResult(iRequestCode, iResultCode, cIntent);

        // In tablet mode, results that belong to the embedded activity are forwarded to it and
        // none of the handlers below run. If that activity is not a BaseActivity, the result is
        // dropped.
        if(isTabletMode() && (m_cTabletActivity != null) && isTabletActivityResult(iRequestCode))
        {
            if(m_cTabletActivity instanceof BaseActivity)
                ((BaseActivity)m_cTabletActivity).onActivityResult(iRequestCode, iResultCode, cIntent);
        }
        else
        {
            String[] asIDs;
            String[] asNames;
            String[] asEmails;
            String sID;
            String sName;
            String sEmail;
            long lID;

            switch(iRequestCode)
            {
                case(12002): // contact picker
                {
                    // Results other than RESULT_OK are ignored for this request.
                    switch (iResultCode)
                    {
                        case (Activity.RESULT_OK):
                        {
                            // The contact ID arrives either as a String holding a ";" separated
                            // multi-selection or as a long for a single pick.
                            Object cTemp = cIntent.getExtras().get("extraContactID");
                            if (cTemp instanceof String)
                            {
                                String sIDs = (String) cTemp;
                                String sNames = cIntent.getStringExtra("extraContactName");
                                String sEmails = cIntent.getStringExtra("extraContactEmail");

                                // String.split drops trailing empty entries, so the name and email
                                // arrays can be shorter than the ID array. For example, IDs "5;7"
                                // with names "Ann;" give asNames ["Ann"], and contact 7 gets a
                                // null name.
                                asIDs = sIDs.split(";");
                                asNames = sNames.split(";");
                                asEmails = sEmails.split(";");

                                for (int i = 0, iCount = asIDs.length; i < iCount; i++)
                                {
                                    // Always true because the loop is bounded by asIDs.length.
                                    if (i < asIDs.length) sID = asIDs[i];
                                    else sID = null;

                                    if (i < asNames.length) sName = asNames[i];
                                    else sName = null;

                                    if (i < asEmails.length) sEmail = asEmails[i];
                                    else sEmail = null;

                                    // Each ID is parsed in its own try, so one non-numeric entry
                                    // is logged and skipped without stopping the rest.
                                    try
                                    {
                                        lID = Long.parseLong(sID);
                                        if(!isLink(lID)) addLink(lID, sName, sEmail);
                                        // The callback fires for every picked contact, including
                                        // ones that were already linked.
                                        if(m_AddLinkCallback != null)
                                            m_AddLinkCallback.onAddLink(lID, sName);
                                    }
                                    catch(Exception ex)
                                    {
                                        Log.e(TAG, "onActivityResult() ACTIVITY_CONTACT_PICKER", ex);
                                    }
                                }
                            }
                            else
                            {
                                // A missing extra yields ID 0, which is still passed to isLink and
                                // addLink.
                                lID = cIntent.getLongExtra("extraContactID", 0);
                                sName = cIntent.getStringExtra("extraContactName");
                                sEmail = cIntent.getStringExtra("extraContactEmail");
                                if(!isLink(lID)) addLink(lID, sName, sEmail);
                                if(m_AddLinkCallback != null)
                                    m_AddLinkCallback.onAddLink(lID, sName);
                            }
                            break;
                        }
                    }
                    break;
                }

                case(12004): // category picker
                {
                    // Results other than RESULT_OK are ignored for this request.
                    switch (iResultCode)
                    {
                        case (Activity.RESULT_OK):
                        {
                            String sCategory = cIntent.getStringExtra("extraCategoryName");
                            String sMultiSelectResult = cIntent.getStringExtra("extraCategoryNames");

                            // Both the single name and the multi-selection list are applied.
                            // Duplicates are filtered case-insensitively by onCategoryAdd.
                            if((sCategory != null) && (sCategory.length() > 0)) onCategoryAdd(sCategory);

                            // Multiple categories returned from a multi-selection.
                            if((sMultiSelectResult != null) && (sMultiSelectResult.length() > 0))
                            {
                                String[] asCategories = Categories.categoriesToArray(sMultiSelectResult);
                                for(String sTmp: asCategories) onCategoryAdd(sTmp);
                            }
                            break;
                        }
                    }
                    break;
                }

                case(12007): // alarm sound picker
                {
                    // Called for every result code, cancelled ones included, so the handler must
                    // check the intent itself. The picture, file picker and enrollment handlers
                    // below are called the same way.
                    onAlarmSoundReceived(cIntent);
                    break;
                }

                case(12008): // camera picture
                {
                    onGetCameraPictureResult(cIntent);
                    break;
                }

                case(12009): // gallery picture
                {
                    onGetGalleryPictureResult(cIntent);
                    break;
                }

                case(12010): // file picker
                {
                    onGetFilePickerResult(cIntent);
                    break;
                }

                case(12012): // backup folder selection
                {
                    // A cancelled selection reports null to onBackupFolderSelected.
                    if(iResultCode == Activity.RESULT_OK)
                    {
                        try
                        {
                            Uri oUri = cIntent.getData();
                            // Persisting the grant keeps read and write access to the chosen
                            // folder after the app restarts. The URI is saved only after the grant
                            // succeeds. If anything here throws, the error is logged and
                            // onBackupFolderSelected is not called at all.
                            getContentResolver().takePersistableUriPermission(oUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            App.setPrefStr(getContext(), "backupUri", oUri.toString());
                            onBackupFolderSelected(oUri);
                        }
                        catch(Exception ex)
                        {
                            Log.e(TAG, "onActivityResult(ACTIVITY_SELECT_BACKUP_FOLDER)", ex);
                        }
                    }
                    else onBackupFolderSelected(null);
                    break;
                }

                case(12013): // biometrics enrollment
                {
                    onBiometricEnrolled();
                    break;
                }
            }
        }
    }

    protected void onCategoryAdd(String sCategory)
    {
        try
        {
            // Case-insensitive check, so "Work" and "work" count as the same category.
            if(!isCategory(sCategory)) addCategory(sCategory);

            updateAddCategoryButton();
        }
        catch(Exception ex)
        {
            Log.e(TAG, "onCategoryAdd()", ex);
        }
    }

    /** Display a generic progress dialog with the specified parameters. **/
    public void showGenericProgress(String sMessage, int iPercentComplete)
    {
        showGenericProgress(sMessage, iPercentComplete, null);
    }

    /** Display a generic progress dialog with the specified parameters. **/
    public void showGenericProgress(String sMessage, int iPercentComplete, final ProgressCancelCallback cCallback)
    {
        // Any negative percentage selects the spinner; 0 and above select the progress bar.
        if(iPercentComplete >= 0) m_bGenericProgressIndeterminate = false;
        else m_bGenericProgressIndeterminate = true;

        try
        {
            // A negative percentage shows the spinner dialog, otherwise the progress bar dialog.
            if(m_bGenericProgressIndeterminate)
            {
                if (!isFinishing())
                {
                    showDialog(5889003);
                }
            }
            else
            {
                if (!isFinishing())
                {
                    showDialog(5889010);
                }
            }

            // The two dialog fields are checked independently, so if both exist, both are updated.
            if(m_dlgGenericProgress != null)
            {
                m_dlgGenericProgress.setMessage(sMessage);
                updateGenericProgress(sMessage, iPercentComplete);

                // A null callback leaves any cancel listener set by an earlier call in place.
                if(cCallback != null)
                {
                    m_dlgGenericProgress.setCancelable(true);
                    m_dlgGenericProgress.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            cCallback.onCancel();
                        }
                    });
                }
            }

            if(m_dlgGenericProgressBar != null)
            {
                m_dlgGenericProgressBar.setProgress(sMessage);

                if(cCallback != null)
                {
                    m_dlgGenericProgressBar.setButtonType(2);
                    m_cProgressBarCancelListener = cCallback;
                }

                updateGenericProgress(sMessage, iPercentComplete);
            }
        }
        catch(Exception ex)
        {
            Log.e(TAG, "showGenericProgress()", ex);
        }
    }

    /** Update the display elements as appropriate when a generic progress action completes. **/
    protected void updateGenericProgressComplete()
    {
        if(m_dlgGenericProgressBar != null)
        {
            // Bars switched to button type 2 by showGenericProgress with a callback stay open here
            // instead of being dismissed.
            if(m_dlgGenericProgressBar.getButtonType() == 0)
                dismissGenericProgress();
            else m_dlgGenericProgressBar.setButtonType(1);
        }
    }

    /** Call this function if you need to update the message and or the percent complete of the displayed
        generic progress dialog. **/
    protected void updateGenericProgress(String sMessage, int iPercentComplete)
    {
        // The spinner shows only the message; iPercentComplete is used by the progress bar alone.
        if(m_dlgGenericProgress != null)
        {
            m_dlgGenericProgress.setMessage(sMessage);
        }

        if(m_dlgGenericProgressBar != null)
        {
            m_dlgGenericProgressBar.setProgress(sMessage, iPercentComplete);
        }
    }

    /** Dismiss the generic progress dialogs. **/
    public void dismissGenericProgress()
    {
        try
        {
            if(m_dlgGenericProgress != null)
            {
                // The spinner is dismissed but not removed as a managed dialog, so the same
                // instance is shown again next time.
                m_dlgGenericProgress.dismiss();
            }

            if(m_dlgGenericProgressBar != null)
            {
                m_dlgGenericProgressBar.dismiss();

                // Remove the managed dialog so it is recreated the next time it is shown.
                removeDialog(5889010);
            }
        }
        catch(Exception ex)
        {
            Log.e(TAG, "dismissGenericProgress()", ex);
        }
    }

    /** Return TRUE if a generic progress dialog exists. **/
    protected boolean isProgressVisible()
    {
        // Reports whether the dialog objects exist, not whether they are showing.
        // dismissGenericProgress does not clear these fields, so this can stay TRUE after a
        // dismiss.
        boolean bResult = false;
        if(m_dlgGenericProgress != null) bResult = true;
        if(m_dlgGenericProgressBar != null) bResult = true;
        return(bResult);
    }

    /** Store and save the newly chosen display size. If overridden in a derived class, the derived class
        must call the super class function. **/
    protected void onChangeDisplaySize(int iDisplaySizeID)
    {
        Log.d(TAG, "onChangeDisplaySize(" + DisplaySize.getLogName(iDisplaySizeID) + ")");

        m_iDisplaySizeID = iDisplaySizeID;

        // Saved together with m_iDisplaySizeMiscFlag so the extra flags persist with the new size.
        DejaLink.saveDisplaySize(this, m_iDisplaySizeID, m_iDisplaySizeMiscFlag);
    }

    /**
     * Display IDs 1, 2 and 3 each pick their own theme. Any other ID, including 0, falls back to
     * the Business theme.
     */
    protected int getStyle()
    {
        int iResult;
        switch(m_iDisplaySizeID)
        {
            case(1):
                iResult = R.style.BusinessTheme;
                break;
            case(2):
                iResult = R.style.DelightfulTheme;
                break;
            case(3):
                iResult = R.style.TypeATheme;
                break;
            default:
                iResult = R.style.BusinessTheme;
                break;
        }
        return(iResult);
    }

    /**
     * Same ID mapping and Business fallback as getStyle. The other getViewStyle variants below
     * follow it too.
     */
    protected int getViewStyle()
    {
        int iResult;
        switch(m_iDisplaySizeID)
        {
            case(1):
                iResult = R.style.ViewScreenBusiness;
                break;
            case(2):
                iResult = R.style.ViewScreenDelightful;
                break;
            case(3):
                iResult = R.style.ViewScreenTypeA;
                break;
            default:
                iResult = R.style.ViewScreenBusiness;
                break;
        }
        return(iResult);
    }

    protected int getViewStyleBold()
    {
        int iResult;
        switch(m_iDisplaySizeID)
        {
            case(1):
                iResult = R.style.ViewScreenBusiness_Bold;
                break;
            case(2):
                iResult = R.style.ViewScreenDelightful_Bold;
                break;
            case(3):
                iResult = R.style.ViewScreenTypeA_Bold;
                break;
            default:
                iResult = R.style.ViewScreenBusiness_Bold;
                break;
        }
        return(iResult);
    }

    protected int getViewStyleLarge()
    {
        int iResult;
        switch(m_iDisplaySizeID)
        {
            case(1):
                iResult = R.style.ViewScreenBusiness_Large;
                break;
            case(2):
                iResult = R.style.ViewScreenDelightful_Large;
                break;
            case(3):
                iResult = R.style.ViewScreenTypeA_Large;
                break;
            default:
                iResult = R.style.ViewScreenBusiness_Large;
                break;
        }
        return(iResult);
    }

    protected int getViewStyleLargeBold()
    {
        int iResult;
        switch(m_iDisplaySizeID)
        {
            case(1):
                iResult = R.style.ViewScreenBusiness_Large_Bold;
                break;
            case(2):
                iResult = R.style.ViewScreenDelightful_Large_Bold;
                break;
            case(3):
                iResult = R.style.ViewScreenTypeA_Large_Bold;
                break;
            default:
                iResult = R.style.ViewScreenBusiness_Large_Bold;
                break;
        }
        return(iResult);
    }

    protected int getViewStyleSmall()
    {
        int iResult;
        switch(m_iDisplaySizeID)
        {
            case(1):
                iResult = R.style.ViewScreenBusiness_Small;
                break;
            case(2):
                iResult = R.style.ViewScreenDelightful_Small;
                break;
            case(3):
                iResult = R.style.ViewScreenTypeA_Small;
                break;
            default:
                iResult = R.style.ViewScreenBusiness_Small;
                break;
        }
        return(iResult);
    }

    protected int getViewStyleSmallBold()
    {
        int iResult;
        switch(m_iDisplaySizeID)
        {
            case(1):
                iResult = R.style.ViewScreenBusiness_Small_Bold;
                break;
            case(2):
                iResult = R.style.ViewScreenDelightful_Small_Bold;
                break;
            case(3):
                iResult = R.style.ViewScreenTypeA_Small_Bold;
                break;
            default:
                iResult = R.style.ViewScreenBusiness_Small_Bold;
                break;
        }
        return(iResult);
    }

    protected int getViewStyleVerySmall()
    {
        int iResult;
        switch(m_iDisplaySizeID)
        {
            case(1):
                iResult = R.style.ViewScreenBusiness_VerySmall;
                break;
            case(2):
                iResult = R.style.ViewScreenDelightful_VerySmall;
                break;
            case(3):
                iResult = R.style.ViewScreenTypeA_VerySmall;
                break;
            default:
                iResult = R.style.ViewScreenBusiness_VerySmall;
                break;
        }
        return(iResult);
    }

    protected int getViewStyleVerySmallBold()
    {
        int iResult;
        switch(m_iDisplaySizeID)
        {
            case(1):
                iResult = R.style.ViewScreenBusiness_VerySmall_Bold;
                break;
            case(2):
                iResult = R.style.ViewScreenDelightful_VerySmall_Bold;
                break;
            case(3):
                iResult = R.style.ViewScreenTypeA_VerySmall_Bold;
                break;
            default:
                iResult = R.style.ViewScreenBusiness_VerySmall_Bold;
                break;
        }
        return(iResult);
    }

    protected int getViewStyleMedium()
    {
        int iResult;
        switch(m_iDisplaySizeID)
        {
            case(1):
                iResult = R.style.ViewScreenBusiness_Medium;
                break;
            case(2):
                iResult = R.style.ViewScreenDelightful_Medium;
                break;
            case(3):
                iResult = R.style.ViewScreenTypeA_Medium;
                break;
            default:
                iResult = R.style.ViewScreenBusiness_Medium;
                break;
        }
        return(iResult);
    }


}
