package com.zaldanix.clusbsync.activities;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.LocationListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.fragment.app.FragmentActivity;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.other.SearchableActivity;
import com.zaldanix.clusbsync.controls.AttachmentListControl;
import com.zaldanix.clusbsync.database.Attachment;
import com.zaldanix.clusbsync.database.Attachment.AttachmentInfo;
import com.zaldanix.clusbsync.dialogs.GenericOptionList.GenericOption;
import com.zaldanix.clusbsync.helpers.BackupHelper;
import com.zaldanix.clusbsync.helpers.HtmlHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.sync.CalendarSync;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Shared base for the app's activities. It keeps two independent sort order / sort by selections,
 * a group-by value, attachment hand-off through local settings, and helpers for HTML notes.
 */
abstract public class BaseActivity extends FragmentActivity
    implements LocationListener, TitleBarHelper.TitleBar
{
    /**
     * Not final, so subclasses can replace the log tag.
     */
    public String        TAG                       = "BaseActivity";
    protected Handler    m_handler;
    protected Activity   m_cTabletActivity;
    protected GenericOption[] m_cSortOrderOpts;
    protected int        m_iSelectedSortOrderOptionsIndex;
    protected GenericOption[] m_cSortByOpts;
    protected int        m_iSelectedSortByOptionsIndex;
    protected GenericOption[] m_cSortOrderOpts2;
    protected int        m_iSelectedSortOrderOptionsIndex2;
    protected GenericOption[] m_cSortByOpts2;
    protected int        m_iSelectedSortByOptionsIndex2;
    protected long       m_lGroupBySortOrder;
    protected GenericOption[] m_cGroupByOrder;
    protected View       m_viewGetFileListenerSource;
    protected AttachmentInfo m_attachmentInfoSaved;

    public interface SelectionDlgCallback
    {
        void onCancel();

        /**
         * objResults holds the chosen items, and bSelected flags each entry. iCurrentListIndex is
         * the list position when the dialog closed.
         */
        void onResult(ArrayList<Object> objResults, boolean[] bSelected, int iCurrentListIndex);
    }

    /**
     * Select the sort order option with the given ID
     * @return true if the selection changed
     */
    protected boolean setSortOrderOption2(String sID)
    {
        if(m_cSortOrderOpts2 == null)
            getSortOrderOptions2();
        
        // Still null?
        if(m_cSortOrderOpts2 == null)
            return false;

        // Returns true only when the selection index actually moves. A null or empty ID, the
        // already-selected ID, an unknown ID, or a list that cannot be built all return false.
        if(sID == null || sID.length() == 0)
            return false;
        
        GenericOption cGenericOption = getSelectedSortOrderOption2();
        String sCurrentOption = null;
        if(cGenericOption != null)
            sCurrentOption = cGenericOption.m_sID;
        
        // If we have not changed anything we don't need to do anything
        if(sCurrentOption != null && sCurrentOption.equals(sID))
            return false;
        
        for(int i=0;i < m_cSortOrderOpts2.length;i++)
        {
            if(m_cSortOrderOpts2[i].m_sID.equals(sID))
            {
                m_iSelectedSortOrderOptionsIndex2 = i;
                return true;
            }
        }

        return false;
    }

    /**
     * Allow the user to select the different sort options to select 
     */
    protected void showSortOrderOptions()
    {
        showSortOrderOptions(null);
    }

    protected void showSortOrderOptions(Runnable onComplete)
    {
        showGenericSelection(getSortOrderOptions(), m_iSelectedSortOrderOptionsIndex, false, new SelectionDlgCallback() 
        {
            @Override public void onResult(ArrayList<Object> objResults, boolean[] bDelete, int iCurrentListIndex) 
            {
                // An empty or null result leaves the sort order unchanged. In both paths,
                // including cancel, onComplete still runs once.
                if(objResults != null && objResults.size() > 0)
                {
                    GenericOption cGenericOption = (GenericOption)objResults.get(0);
                    setSortOrderOption(cGenericOption.m_sID);
                }
                
                if(onComplete != null)
                    onComplete.run();
            }

            @Override
            public void onCancel() {
                if (onComplete != null)
                    onComplete.run();
            }
        });
    }
    
    /**
     * Allow the user to select the different sort options to select 
     */
    protected void showSortOrderOptions2()
    {
        showSortOrderOptions2(null);
    }
    
    protected void showSortOrderOptions2(Runnable onComplete)
    {
        showGenericSelection(getSortOrderOptions2(), m_iSelectedSortOrderOptionsIndex2, false, new SelectionDlgCallback() 
        {
            @Override public void onResult(ArrayList<Object> objResults, boolean[] bDelete, int iCurrentListIndex) 
            {
                // An empty or null result leaves the second sort order unchanged, and onComplete
                // still runs.
                if(objResults != null && objResults.size() > 0)
                {
                    GenericOption cGenericOption = (GenericOption)objResults.get(0);
                    setSortOrderOption2(cGenericOption.m_sID);
                }
                
                if(onComplete != null)
                    onComplete.run();
            }

            @Override
            public void onCancel() {
                if (onComplete != null)
                    onComplete.run();
            }
        });
    }
    
    /**
     * Get the different sort by options
     */
    protected GenericOption[] getSortByOptions()
    {  
        return (getSortByOptions(false));
    }

    /**
     * Get the different sort by options
     */
    protected GenericOption[] getSortByOptions2()
    {
        return (getSortByOptions2(false));
    }

    /**
     * Get the different sort by options
     */
    protected GenericOption[] getSortByOptions(boolean bRefresh)
    {  
        return (m_cSortByOpts);
    }

    /**
     * Get the different sort by options
     */
    protected GenericOption[] getSortByOptions2(boolean bRefresh)
    {
        return (m_cSortByOpts2);
    }

    /**
     * Get the SortByOpts that is currently selected by using m_iSelectedSortByOptionsIndex
     */
    protected GenericOption getSelectedSortByOption()
    {
        if(m_cSortByOpts == null)
            getSortByOptions();
        
        if(m_cSortByOpts != null && m_iSelectedSortByOptionsIndex >= 0 && m_iSelectedSortByOptionsIndex < m_cSortByOpts.length)
            return m_cSortByOpts[m_iSelectedSortByOptionsIndex];
        
        return (null);
    }

    /**
     * Get the SortByOpts2 that is currently selected by using m_iSelectedSortByOptionsIndex2
     */
    protected GenericOption getSelectedSortByOption2()
    {
        if(m_cSortByOpts2 == null)
            getSortByOptions2();
        
        if(m_cSortByOpts2 != null && m_iSelectedSortByOptionsIndex2 >= 0 && m_iSelectedSortByOptionsIndex2 < m_cSortByOpts2.length)
            return m_cSortByOpts2[m_iSelectedSortByOptionsIndex2];
        
        return (null);
    }
    
    /**
     * Find the m_cSortByOpts list index based on the passed in sID
     * @param sID
     * @return Returns the config index or -1 if not found
     */
    protected int findSortByIndex(String sID)
    {
        // Unlike the getSelected methods, this lookup does not build the list. It returns -1 until
        // m_cSortByOpts has been filled.
        if(m_cSortByOpts == null)
            return (-1);
        
        GenericOption cGenericOption;
        int           i;
        int           iCount;
        
        for(i=0,iCount=m_cSortByOpts.length;i < iCount;i++)
        {
            cGenericOption = m_cSortByOpts[i];
            
            if(cGenericOption.m_sID.equals(sID))
                return (i);
        }
        
        return (-1);
    }

    /**
     * Find the m_cSortByOpts list index based on the passed in lID
     * @param lID
     * @return Returns the config index or -1 if not found
     */
    protected int findSortByIndex(long lID)
    {
        if(m_cSortByOpts == null)
            return (-1);
        
        GenericOption cGenericOption;
        int           i;
        int           iCount;
        
        for(i=0,iCount=m_cSortByOpts.length;i < iCount;i++)
        {
            cGenericOption = m_cSortByOpts[i];
            
            if(cGenericOption.m_lID == lID)
                return (i);
        }
        
        return (-1);
    }

    /**
     * Find the m_cSortByOpts2 list index based on the passed in sID
     * @param sID
     * @return Returns the config index or -1 if not found
     */
    protected int findSortByIndex2(String sID)
    {
        if(m_cSortByOpts2 == null)
            return (-1);
        
        GenericOption cGenericOption;
        int           i;
        int           iCount;
        
        for(i=0,iCount=m_cSortByOpts2.length;i < iCount;i++)
        {
            cGenericOption = m_cSortByOpts2[i];
            
            if(cGenericOption.m_sID.equals(sID))
                return (i);
        }
        
        return (-1);
    }
    
    /**
     * Find the m_cSortByOpts2 list index based on the passed in lID
     * @param lID
     * @return Returns the config index or -1 if not found
     */
    protected int findSortByIndex2(long lID)
    {
        if(m_cSortByOpts2 == null)
            return (-1);
        
        GenericOption cGenericOption;
        int           i;
        int           iCount;
        
        for(i=0,iCount=m_cSortByOpts2.length;i < iCount;i++)
        {
            cGenericOption = m_cSortByOpts2[i];
            
            if(cGenericOption.m_lID == lID)
                return (i);
        }
        
        return (-1);
    }
    
    /**
     * Toggle the sort order by one selection, if at the end of the list of sort orders then start over
     */
    protected void toggleSortOrder()
    {
        // A negative index means nothing is selected, and then the toggle does nothing. This
        // method does not build the list if it is missing.
        if(m_cSortOrderOpts == null || m_iSelectedSortOrderOptionsIndex < 0)
            return;
        
        int iNew = m_iSelectedSortOrderOptionsIndex + 1;
        
        // Wraps around: with 3 options and index 2 selected, the next index is 3, which becomes 0.
        if(iNew >= m_cSortOrderOpts.length)
            iNew = 0;
        
        setSortOrderOption(m_cSortOrderOpts[iNew].m_sID);
    }

    /**
     * Toggle the sort order by one selection, if at the end of the list of sort orders
     * then start over
     */
    protected void toggleSortOrder2()
    {
        if(m_cSortOrderOpts2 == null || m_iSelectedSortOrderOptionsIndex2 < 0)
            return;
        
        int iNew = m_iSelectedSortOrderOptionsIndex2 + 1;
        
        if(iNew >= m_cSortOrderOpts2.length)
            iNew = 0;
        
        setSortOrderOption2(m_cSortOrderOpts2[iNew].m_sID);
    }
    
    /**
     * Toggle the group by order, if at the end of the list of groups start over
     */
    protected void toggleGroupByOrder()
    {
        if(m_cGroupByOrder == null)
            getGroupByOrderOptions();
        
        if(m_cGroupByOrder == null)
            return;
        
        // Find the index of current group by sort order, -1 if not found
        int iNew=-1;
        for(int i=0, iCount=m_cGroupByOrder.length;i < iCount;i++)
        {
            if(m_cGroupByOrder[i].m_lID == m_lGroupBySortOrder)
            {
                iNew = i;
                break;
            }
        }
        
        // Go to the next one in the list or back to begining
        iNew++;
        // Example: with 4 entries and the current one at index 3, the next index is 4, which wraps
        // to 0.
        if(iNew >= m_cGroupByOrder.length)
            iNew = 0;

        m_lGroupBySortOrder = m_cGroupByOrder[iNew].m_lID;
    }
    
    protected void onUIModeChanged()
    {
        // Recreate the activity so the layout is reloaded
        Log.d(TAG, "onUIModeChanged() Recreating activity");
        // Recreating the activity reloads the layout for the new UI mode. State not saved through
        // the normal lifecycle is lost.
        recreate(); 
    }
    
    /**
     * Given the results of the startActivityForResult() either uri or picture file should be
     * set, save that data so we can load after the activity is done.
     * @param cIntent
     */
    protected void saveAttachmentForLater(Intent cIntent, int iType, String sTmpPictureFile)
    {
        Log.d(TAG, "saveAttachmentForLater(" + iType  + ", " + sTmpPictureFile + ")");
        
        Uri      cUri = null;
        
        if(cIntent != null)
            cUri = cIntent.getData();
        
        if(cUri != null)
        {
            // A URI returned in the intent takes priority over the temporary picture file. The
            // picture file is used only when there is no URI or it cannot be converted.
            AttachmentInfo cAttachmentInfo = AttachmentListControl.uriToAttachment(getContext(), cUri);

            if(cAttachmentInfo != null)
            {
                App.setLocalSetting(getContext(), "AttachmentIntentType", iType);
                App.setLocalSetting(getContext(), "AttachmentFile", cAttachmentInfo.File);
                App.setLocalSetting(getContext(), "AttachmentName", cAttachmentInfo.Name);
                Log.d(TAG, "saveAttachmentForLater() Saved type and intent data");
                
                // We are done, no need to save the picture
                return;
            }
        }
            
        if(sTmpPictureFile != null)
        {
            App.setLocalSetting(getContext(), "AttachmentIntentType", iType);
            // For a picture file, the file name is stored as both the file and the display name.
            App.setLocalSetting(getContext(), "AttachmentFile", Attachment.getNameFromFile(sTmpPictureFile));
            App.setLocalSetting(getContext(), "AttachmentName", Attachment.getNameFromFile(sTmpPictureFile));
            Log.d(TAG, "saveAttachmentForLater() Saved type and picture file name");
        }
    }

    /*
     * Load the attachment that was saved in the local settings and add it to the attachment control
     */
    protected void loadAttachmentFromBefore()
    {
        if(m_cTabletActivity != null)
        {
            Log.d(TAG, "loadAttachmentFromBefore() Calling tablet activity of loadAttachmentFromBefore()");
            ((BaseActivity)m_cTabletActivity).loadAttachmentFromBefore();
            return;
        }
        
        // A type of 0 means nothing is pending. saveAttachmentForLater only writes a type when it
        // saves a file, so a 0 type passed there would be indistinguishable from "nothing saved".
        int iType = (int)App.getLocalSetting(getContext(), "AttachmentIntentType", (long)0);
        Log.d(TAG, "loadAttachmentFromBefore() (AttachmentIntentType: " + iType + ")");
        
        if(iType != 0)
        {
            m_attachmentInfoSaved = new AttachmentInfo();
            m_attachmentInfoSaved.File = App.getLocalSetting(getContext(), "AttachmentFile", null);
            m_attachmentInfoSaved.Name = App.getLocalSetting(getContext(), "AttachmentName", null);
            m_attachmentInfoSaved.RecordID   = App.getLocalSetting(getContext(), "AttachmentRecordID", (long)0);
            m_attachmentInfoSaved.RecordType = (int)App.getLocalSetting(getContext(), "AttachmentRecordType", (long)0);
            
            if(m_viewGetFileListenerSource == null)
            {
                int iViewID = (int)App.getLocalSetting(getContext(), "AttachmentControlID", (long)0);
                m_viewGetFileListenerSource = findViewById(iViewID);
                
                Log.d(TAG, "loadAttachmentFromBefore() View id: " + iViewID + " (" + (m_viewGetFileListenerSource != null ? "Found view" : "View not found") + ")");
            }
    
            // The keys are cleared before the attachment is applied. This way a saved attachment
            // is consumed at most once, even when its control cannot be found.
            App.clearLocalSetting(getContext(), "AttachmentIntentType");
            App.clearLocalSetting(getContext(), "AttachmentFile");
            App.clearLocalSetting(getContext(), "AttachmentName");
            App.clearLocalSetting(getContext(), "AttachmentRecordID");
            App.clearLocalSetting(getContext(), "AttachmentRecordType");
            App.clearLocalSetting(getContext(), "AttachmentControlID");

            if(m_attachmentInfoSaved != null && m_viewGetFileListenerSource != null && m_viewGetFileListenerSource instanceof AttachmentListControl)
            {
                Log.d(TAG, "loadAttachmentFromBefore() Adding attachment");
                
                ((AttachmentListControl)m_viewGetFileListenerSource).addAttachment(m_attachmentInfoSaved);

                // Edit activities only add the attachment to the control. Every other activity
                // also writes it straight to the database.
                if(!(BaseActivity.this instanceof BaseEditActivity))
                    App.DB.updateAttachment(m_attachmentInfoSaved);
                
                return;
            }
            else
                Log.d(TAG, "loadAttachmentFromBefore() AttachmentListControl not found");
        }
    }
    
    /**
     * Allows check to the note to determine if we need an HTML TextView 
     * @param sNotes
     */
    public static boolean useHTMLNotes(String sNotes)
    {
        if(sNotes == null || sNotes.length() == 0)
            return (false);
        
        // The note is lowercased once up front, so every tag test below is case-insensitive.
        sNotes = sNotes.toLowerCase();
        boolean bUseHTML = false;
        
        if(sNotes.contains("<b>") || sNotes.contains("<htm") || sNotes.contains("<br>") || sNotes.contains("<p>") || sNotes.contains("<mark>"))
            bUseHTML = true;
        
        if(!bUseHTML && App.isHTMLNoteSupported())
        {
            if(sNotes.contains("<b>") || 
                sNotes.contains("<i>") || 
                sNotes.contains("<u>") || 
                sNotes.contains("<ol>") || 
                sNotes.contains("<ul>") || 
                sNotes.contains("<li>") || 
                sNotes.contains("<a ") || 
                sNotes.contains("<table>"))
                bUseHTML = true;
        }
        
        // Check for any XML tags that end with /> indicating the tag is empty as in no beginning tag with a value, this is
        // not totally correct but will be good enough for our purposes
        if(!bUseHTML)
        {
            try
            {
                // A self-closing tag such as "<x/>" marks the note as HTML. For each "/>", walk
                // back to the nearest '<' to isolate the tag text. With no '<' before it, the text
                // runs from the start of the note.
                int iIndex = sNotes.indexOf("/>");
                
                while(iIndex >= 0 && !bUseHTML)
                {
                    int iStart = iIndex - 1;
                    for(;iStart >= 0;iStart--)
                    {
                        if(sNotes.charAt(iStart) == '<')
                            break;
                    }
                    if(iStart < 0)
                        iStart = 0;
                    
                    // If the tag is too big, probably not an XML tag so skip
                    if(iIndex - iStart > 100)
                    {
                        iIndex = sNotes.indexOf("/>", iIndex+1);
                        continue;
                    }
                    
                    String sTag = sNotes.substring(iStart, iIndex);
                    
                    // Links such as <http.../> or <tel:.../> are not tags, so skip them
                    if(sTag.toLowerCase().startsWith("<http") || sTag.startsWith("<tel:"))
                    {
                        iIndex = sNotes.indexOf("/>", iIndex+1);
                        continue;
                    }
                    
                    // If we got here it is an object tag and needs to be shown as HTML
                    bUseHTML = true;
                }
            }
            catch(Exception ex)
            {
                Log.e("BaseActivity", "useHTMLNotes()", ex);
            }
        }

        // Once we see an HTML note, turn on the preference so notes will show the HTML controls
        if(bUseHTML && App.isHTMLNoteSupported() && !App.getPrefBool("showHTMLControls") && !App.getPrefBool("userChangedHTML"))
        {
            // Backup before we add the preference
            BackupHelper.createHTMLBackup(App.getContext());
            
            App.setPrefBool("showHTMLControls", true);
        }
        
        return (bUseHTML);
    }

    /**
     * Remove the style and title blocks from the HTML note
     * @param sNotes
     */
    public static String fixHTMLNotes(String sNotes)
    {
        // Null or whitespace-only notes are returned as they are.
        if(Utility.isNullOrWhiteSpace(sNotes))
            return (sNotes);
        
        // Remove the <style>...</style> tags, they override standard fonts and colors
        sNotes = removeHTMLTag(sNotes, "style");
        
        // Remove the <title></title> tag as it will not be displayed
        sNotes = removeHTMLTag(sNotes, "title");

        return (sNotes);
    }

    public static CharSequence textToHTMLSpan(String sNotes)
    {
        if(Utility.isNullOrWhiteSpace(sNotes))
            return (new SpannableString(""));
        
        // A note with no HTML markers is returned as the plain String, not a Spanned.
        if(!useHTMLNotes(sNotes))
            return (sNotes);
        
        // If we hit a problem showing the notes as HTML the non HTML notes are still accessible
        try
        {
            Spanned spanNote = null;
            
            if(!App.isHTMLNoteSupported())
                spanNote = android.text.Html.fromHtml(fixHTMLNotes(sNotes));
            else
            {
                Log.d("BaseActivity", "Note (with HTML): " + sNotes);
                spanNote = HtmlHelper.htmlToSpan(fixHTMLNotes(sNotes));
            }

            // Treat non-breaking spaces (160) as spaces when checking for text
            String sNoteWithoutHTML = spanNote.toString().replace( (char)160, ' ').trim();
            
            // If there is no text, don't return a Spanned
            if(sNoteWithoutHTML.length() == 0)
                return (new SpannableString("") );
            
            return (spanNote);
        }
        catch(Exception ex)
        {
            Log.e("BaseActivity", "textToHTMLSpan()", ex);
        }
        
        // This fallback runs only after an exception; the raw note text is still shown, just
        // without formatting.
        return (new SpannableString(sNotes) );
    }
    
    /**
     * Remove an HTML block in the given note
     * @param sNote
     * @param sTag
     */
    public static String removeHTMLTag(String sNote, String sTag)
    {
        // A null or blank note or tag is returned unchanged.
        if(Utility.isNullOrWhiteSpace(sNote) || Utility.isNullOrWhiteSpace(sTag))
            return (sNote);
        
        boolean bDone = false;
        while(!bDone)
        {
            bDone = true;
            
            int     iNoteLength  = sNote.length();
            // Searching runs on uppercased copies so "<Style" and "<STYLE" both match. The indexes
            // found are then applied to the original string, which keeps its own casing.
            String  sNoteTest    = sNote.toUpperCase();
            String  sTagTest     = "<" + sTag.toUpperCase();
            int     iTagStart    = sNoteTest.indexOf(sTagTest);
            
            if(iTagStart >= 0)
            {
                sTagTest = "</" + sTag.toUpperCase();
                // The closing-tag search starts past the opening tag's name, so the opening tag
                // itself can never match as its own end.
                int iTagEnd = sNoteTest.indexOf(sTagTest, iTagStart + sTag.length() );
                
                if(iTagEnd > iTagStart)
                {
                    int iClose = iTagEnd;

                    while(iClose < iNoteLength && sNoteTest.charAt(iClose) != (int)'>')
                        iClose++;
                    
                    // Strip out the tag block
                    sNote = sNote.substring(0, iTagStart) + sNote.substring(iClose+1);
                    
                    // If we modified the string we have to start over
                    bDone = false;
                    break;
                }
            }
        }
        
        return (sNote);
    }
    
    /*
     * Given a category string get the ringtone name
     */
    protected String getRingtoneNameFromCategories(String sCategories)
    {
        Cursor cCursor  = null;
        String sRet     = null;
        long   lID      = App.DB.getRingtoneForCategories(sCategories);
            
        if(lID > 0)
        {
            cCursor = App.DB.getRingtone(lID);
            
            if (cCursor != null)
            {
                if (cCursor.moveToFirst())
                {
                    // The ringtone name is read from column 6 of the ringtone cursor. The result
                    // is null when the categories map to no ringtone or the row is missing.
                    sRet = cCursor.getString(6);
                }
                
                // The cursor is closed whether or not a row was found.
                cCursor.close();
            }
        }
        
        return (sRet);
    }
    
    public static class SyncCalendarTask extends AsyncTask <Void, Void, Void>
    {
        /**
         * Only a weak reference is held, so a pending sync does not keep the activity alive. If
         * the context has been collected, nothing is synced.
         */
        private WeakReference<Context>  ContextRef = null;
        private long                    EventID   = 0;
        
        public SyncCalendarTask(Context cContext, long lRecordID)
        {
            ContextRef = new WeakReference<Context>(cContext);
            EventID   = lRecordID;
        }
        
        @Override
        protected Void doInBackground(Void... params)
        {
            Context cContext = ContextRef.get();
 
            // Record IDs of 0 or below are skipped. Sync failures are logged rather than passed to
            // the caller.
            if(cContext != null && EventID > 0)
            {
                Log.d("BaseActivity", "SyncCalendarTask() START");

                try
                {
                    CalendarSync.syncRecordToNative(cContext, EventID, 0L);
                }
                catch(Exception ex)
                {
                    Log.e("BaseActivity", "SyncCalendarTask.doInBackground()", ex);
                }

                Log.d("BaseActivity", "SyncCalendarTask() END");
            }

            return null;
       }
    }

    protected void startSyncCalendarTask(long lTaskID)
    {
        new SyncCalendarTask(getContext(), lTaskID).execute();
    }
    
    /**
     * Look up a color from the theme converting it to a @ColorInt to be consumed by the caller
     * @param resId of the color in the theme i.e. R.attr.someColor
     * @return The converted color value @ColorInt to pass to methods like setBorderColor(int value)
     */
    protected @ColorInt int getThemedColor(@AttrRes int resId)
    {
        try
        {
            TypedValue typedValue = new TypedValue();  
            getTheme().resolveAttribute(resId, typedValue, true);
            // resolveAttribute is asked to resolve references, so data holds the final color
            // value. White is returned only when an exception is thrown.
            return typedValue.data;
        }
        catch(Exception ex)
        {
            Log.e(TAG, "getThemedColor()", ex);
        }
        
        return Color.WHITE;
    }

    protected void clearFocus()
    {
        View cView = getCurrentFocus();
        
        if(cView != null)
            cView.clearFocus();
    }
    
    protected boolean isOwnerSupported()
    {
        return !Utility.isNullOrWhiteSpace(getOwnerPreference());
    }
    
    protected String getOwnerPreference()
    {
        return App.getPrefStr("cloudOwnerName");
    }
    
    /**
     * Set an editor action listener on the edit text that does not consume the action
     * @param cEditText
     */
    protected void setEditTextCloseOnDone(EditText cEditText)
    {
        if(cEditText == null)
            return;

        cEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the action unconsumed, so the platform's default handling
                // for the editor action still runs.
                return false;
            }
        });
    }
    
    protected void postPrefCommit()
    {
        postPrefCommit(false);
    }

    protected void postPrefCommit(final boolean bForceCommit)
    {
        // The preference commit runs on its own thread, away from the caller's thread. It is
        // skipped when App.DB is not available, and errors are only logged.
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    if(App.DB != null)
                        App.DB.checkCommitPrefs(bForceCommit);
                }
                catch(Exception ex)
                {
                    Log.e(TAG, "postPrefCommit()", ex);
                }
            }
        }).start();
    }
    
    protected View findSearchBar()
    {
        if(!useSearchBar())
            return null;
        
        return findViewById(R.id.searchBar);
    }
    
    protected LinearLayout findSearchBarOptions()
    {
        if(!useSearchBar())
            return null;
        
        View cLayout = findSearchBar();
        
        if(cLayout != null)
            return ((LinearLayout) cLayout.findViewById(R.id.searchBarOptions));
        
        return null;
    }
    
    /*
     * Load the searchable info on a background thread, then call initializeSearchBar(SearchableInfo cSearchableInfo)
     */
    protected void initializeSearchBar()
    {
        if(!useSearchBar())
            return;
        
        new Thread(new Runnable()
        {
            public void run()
            {
                // The searchable info is looked up off the UI thread. m_handler must already be
                // set, because the result is posted through it. cInfo may be null.
                SearchManager manager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
                final SearchableInfo cInfo = manager.getSearchableInfo(new ComponentName(getContext(), SearchableActivity.class) );

                // Post back to the handler's thread
                m_handler.post(new Runnable()
                {
                    public void run()
                    {
                        // Runs on m_handler's thread, which is where the search bar views are set
                        // up.
                        initializeSearchBar(cInfo);
                    }
                });
            }
        }).start();
    }
}
