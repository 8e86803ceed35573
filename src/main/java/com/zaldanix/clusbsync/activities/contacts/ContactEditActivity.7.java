package com.zaldanix.clusbsync.activities.contacts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.BaseEditActivity;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.dialogs.LocationPickerDialog;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;
import java.util.ArrayList;

public class ContactEditActivity extends BaseEditActivity
{
    private static String TAG = "ContactEditActivity";

    private Button m_cPhoneDisplay = null;

    /**
     * Each slot starts as an empty object, so lookups by a valid label never give null. Swap and
     * clear replace these references rather than editing the objects.
     */
    private LocationPickerDialog.LocationInfo m_cAddressWork  = new LocationPickerDialog.LocationInfo();
    private LocationPickerDialog.LocationInfo m_cAddressHome  = new LocationPickerDialog.LocationInfo();
    private LocationPickerDialog.LocationInfo m_cAddressOther = new LocationPickerDialog.LocationInfo();

    /**
     * Returns the phone display options: the default display followed
     * by every phone field that has a value.
     */
    protected ArrayList<Utility.SpinnerItem> getPhoneDisplayOptions()
    {
        ArrayList<Utility.SpinnerItem>    list       = new ArrayList<Utility.SpinnerItem>();
        EditText                          cEdit      = null;
        // Read once so every field is formatted alike. The formatted text is both shown and stored
        // as the option value, so the display button and the matching in verifyPhoneDisplay() both
        // see the formatted form.
        boolean                           bFormat    = App.getPrefBool("phoneFormat");
        Utility.SpinnerItem               cItem      = null;
        String                            sString    = null;

        // Default
        cItem = new Utility.SpinnerItem(
                getString(R.string.default_display),
                0L,
                getString(R.string.default_display));
        // The default entry is always first, with ID 0. verifyPhoneDisplay() relies on ID 0
        // meaning that no phone field is chosen.
        list.add(cItem);

        // Work
        cEdit = (EditText)findViewById(R.id.EditTextWorkPhone);
        // The field's view ID becomes the option ID, so the display tag identifies a field rather
        // than a number. A field missing from the layout gives no entry, and the order of these
        // blocks is the order shown.
        if(cEdit != null)
        {
            sString = cEdit.getText().toString();
            if(bFormat)
                sString = App.formatPhone(sString);
            // Checked after formatting, so a blank field, or one whose formatted result is null or
            // empty, gives no entry.
            if(sString != null && sString.length() > 0)
            {
                cItem = new Utility.SpinnerItem(
                    getString(R.string.label_contact_work_phone) + " " + sString,
                    cEdit.getId(),
                    sString);
                list.add(cItem);
            }
        }

        // Work 2
        cEdit = (EditText)findViewById(R.id.EditTextWorkPhone2);
        // The three work numbers share one label; only their numbers tell them apart in the list.
        // The same holds for mobile and home.
        if(cEdit != null)
        {
            sString = cEdit.getText().toString();
            if(bFormat)
                sString = App.formatPhone(sString);
            if(sString != null && sString.length() > 0)
            {
                cItem = new Utility.SpinnerItem(
                    getString(R.string.label_contact_work_phone) + " " + sString,
                    cEdit.getId(),
                    sString);
                list.add(cItem);
            }
        }

        // Work 3
        cEdit = (EditText)findViewById(R.id.EditTextWorkPhone3);
        if(cEdit != null)
        {
            sString = cEdit.getText().toString();
            if(bFormat)
                sString = App.formatPhone(sString);
            if(sString != null && sString.length() > 0)
            {
                cItem = new Utility.SpinnerItem(
                    getString(R.string.label_contact_work_phone) + " " + sString,
                    cEdit.getId(),
                    sString);
                list.add(cItem);
            }
        }

        // Mobile
        cEdit = (EditText)findViewById(R.id.EditTextMobilePhone);
        if(cEdit != null)
        {
            sString = cEdit.getText().toString();
            if(bFormat)
                sString = App.formatPhone(sString);
            if(sString != null && sString.length() > 0)
            {
                cItem = new Utility.SpinnerItem(
                    getString(R.string.label_contact_mobile_phone) + " " + sString,
                    cEdit.getId(),
                    sString);
                list.add(cItem);
            }
        }

        // Mobile 2
        cEdit = (EditText)findViewById(R.id.EditTextMobilePhone2);
        if(cEdit != null)
        {
            sString = cEdit.getText().toString();
            if(bFormat)
                sString = App.formatPhone(sString);
            if(sString != null && sString.length() > 0)
            {
                cItem = new Utility.SpinnerItem(
                    getString(R.string.label_contact_mobile_phone) + " " + sString,
                    cEdit.getId(),
                    sString);
                list.add(cItem);
            }
        }

        // Mobile 3
        cEdit = (EditText)findViewById(R.id.EditTextMobilePhone3);
        if(cEdit != null)
        {
            sString = cEdit.getText().toString();
            if(bFormat)
                sString = App.formatPhone(sString);
            if(sString != null && sString.length() > 0)
            {
                cItem = new Utility.SpinnerItem(
                    getString(R.string.label_contact_mobile_phone) + " " + sString,
                    cEdit.getId(),
                    sString);
                list.add(cItem);
            }
        }

        // Home
        cEdit = (EditText)findViewById(R.id.EditTextHomePhone);
        if(cEdit != null)
        {
            sString = cEdit.getText().toString();
            if(bFormat)
                sString = App.formatPhone(sString);
            if(sString != null && sString.length() > 0)
            {
                cItem = new Utility.SpinnerItem(
                    getString(R.string.label_contact_home_phone) + " " + sString,
                    cEdit.getId(),
                    sString);
                list.add(cItem);
            }
        }

        // Home 2
        cEdit = (EditText)findViewById(R.id.EditTextHomePhone2);
        if(cEdit != null)
        {
            sString = cEdit.getText().toString();
            if(bFormat)
                sString = App.formatPhone(sString);
            if(sString != null && sString.length() > 0)
            {
                cItem = new Utility.SpinnerItem(
                    getString(R.string.label_contact_home_phone) + " " + sString,
                    cEdit.getId(),
                    sString);
                list.add(cItem);
            }
        }

        // Home 3
        cEdit = (EditText)findViewById(R.id.EditTextHomePhone3);
        if(cEdit != null)
        {
            sString = cEdit.getText().toString();
            if(bFormat)
                sString = App.formatPhone(sString);
            if(sString != null && sString.length() > 0)
            {
                cItem = new Utility.SpinnerItem(
                    getString(R.string.label_contact_home_phone) + " " + sString,
                    cEdit.getId(),
                    sString);
                list.add(cItem);
            }
        }

        // Work Fax
        cEdit = (EditText)findViewById(R.id.EditTextWorkFax);
        if(cEdit != null)
        {
            sString = cEdit.getText().toString();
            if(bFormat)
                sString = App.formatPhone(sString);
            if(sString != null && sString.length() > 0)
            {
                cItem = new Utility.SpinnerItem(
                    getString(R.string.label_contact_work_fax) + " " + sString,
                    cEdit.getId(),
                    sString);
                list.add(cItem);
            }
        }

        // Assistant
        cEdit = (EditText)findViewById(R.id.EditTextAssistantPhone);
        if(cEdit != null)
        {
            sString = cEdit.getText().toString();
            if(bFormat)
                sString = App.formatPhone(sString);
            if(sString != null && sString.length() > 0)
            {
                cItem = new Utility.SpinnerItem(
                    getString(R.string.label_contact_assistant_phone) + " " + sString,
                    cEdit.getId(),
                    sString);
                list.add(cItem);
            }
        }

        // Company
        cEdit = (EditText)findViewById(R.id.EditTextCompanyPhone);
        if(cEdit != null)
        {
            sString = cEdit.getText().toString();
            if(bFormat)
                sString = App.formatPhone(sString);
            if(sString != null && sString.length() > 0)
            {
                cItem = new Utility.SpinnerItem(
                    getString(R.string.label_contact_company_phone) + " " + sString,
                    cEdit.getId(),
                    sString);
                list.add(cItem);
            }
        }

        // Other
        cEdit = (EditText)findViewById(R.id.EditTextOtherPhone);
        if(cEdit != null)
        {
            sString = cEdit.getText().toString();
            if(bFormat)
                sString = App.formatPhone(sString);
            if(sString != null && sString.length() > 0)
            {
                cItem = new Utility.SpinnerItem(
                    getString(R.string.Other) + " " + sString,
                    cEdit.getId(),
                    sString);
                list.add(cItem);
            }
        }

        // Pager
        cEdit = (EditText)findViewById(R.id.EditTextPagerPhone);
        if(cEdit != null)
        {
            sString = cEdit.getText().toString();
            if(bFormat)
                sString = App.formatPhone(sString);
            if(sString != null && sString.length() > 0)
            {
                cItem = new Utility.SpinnerItem(
                    getString(R.string.label_contact_pager_phone) + " " + sString,
                    cEdit.getId(),
                    sString);
                list.add(cItem);
            }
        }

        // Radio
        cEdit = (EditText)findViewById(R.id.EditTextRadioPhone);
        if(cEdit != null)
        {
            sString = cEdit.getText().toString();
            if(bFormat)
                sString = App.formatPhone(sString);
            if(sString != null && sString.length() > 0)
            {
                cItem = new Utility.SpinnerItem(
                    getString(R.string.label_contact_radio_phone) + " " + sString,
                    cEdit.getId(),
                    sString);
                list.add(cItem);
            }
        }

        // Main
        cEdit = (EditText)findViewById(R.id.EditTextMainPhone);
        if(cEdit != null)
        {
            sString = cEdit.getText().toString();
            if(bFormat)
                sString = App.formatPhone(sString);
            if(sString != null && sString.length() > 0)
            {
                cItem = new Utility.SpinnerItem(
                    getString(R.string.label_contact_main_phone) + " " + sString,
                    cEdit.getId(),
                    sString);
                list.add(cItem);
            }
        }

        // Callback
        cEdit = (EditText)findViewById(R.id.EditTextCallbackPhone);
        if(cEdit != null)
        {
            sString = cEdit.getText().toString();
            if(bFormat)
                sString = App.formatPhone(sString);
            if(sString != null && sString.length() > 0)
            {
                cItem = new Utility.SpinnerItem(
                    getString(R.string.label_contact_callback_phone) + " " + sString,
                    cEdit.getId(),
                    sString);
                list.add(cItem);
            }
        }

        // Home Fax
        cEdit = (EditText)findViewById(R.id.EditTextHomeFax);
        if(cEdit != null)
        {
            sString = cEdit.getText().toString();
            if(bFormat)
                sString = App.formatPhone(sString);
            if(sString != null && sString.length() > 0)
            {
                cItem = new Utility.SpinnerItem(
                    getString(R.string.label_contact_home_fax) + " " + sString,
                    cEdit.getId(),
                    sString);
                list.add(cItem);
            }
        }

        // Other Fax
        cEdit = (EditText)findViewById(R.id.EditTextOtherFax);
        if(cEdit != null)
        {
            sString = cEdit.getText().toString();
            if(bFormat)
                sString = App.formatPhone(sString);
            if(sString != null && sString.length() > 0)
            {
                cItem = new Utility.SpinnerItem(
                    getString(R.string.label_contact_other_fax) + " " + sString,
                    cEdit.getId(),
                    sString);
                list.add(cItem);
            }
        }

        // Car
        cEdit = (EditText)findViewById(R.id.EditTextCarPhone);
        if(cEdit != null)
        {
            sString = cEdit.getText().toString();
            if(bFormat)
                sString = App.formatPhone(sString);
            if(sString != null && sString.length() > 0)
            {
                cItem = new Utility.SpinnerItem(
                    getString(R.string.label_contact_car_phone) + " " + sString,
                    cEdit.getId(),
                    sString);
                list.add(cItem);
            }
        }

        return list;
    }

    protected void onPhoneDisplayClicked()
    {
        if(m_cPhoneDisplay == null)
            return;

        ArrayList<Utility.SpinnerItem> list = getPhoneDisplayOptions();

        showGenericSelection(list.toArray(new Utility.SpinnerItem[list.size()]), 0, false, new BaseActivity.SelectionDlgCallback()
        {
            @Override
            public void onResult(ArrayList<Object> oItems, boolean[] bIsVariable, int iPromptID)
            {
                // The button is checked again because this runs when the dialog returns, not when
                // it opened.
                if(oItems == null || oItems.size() <= 0 || m_cPhoneDisplay == null)
                    return;

                // Get the selected item
                Utility.SpinnerItem option = (Utility.SpinnerItem)oItems.get(0);

                if(option != null)
                {
                    // The tag keeps the chosen field's view ID as a Long, which
                    // verifyPhoneDisplay() casts back. The text is the option's stored phone
                    // string, or the default-display string for ID 0.
                    m_cPhoneDisplay.setTag(Long.valueOf(option.m_lId));
                    m_cPhoneDisplay.setText((String)option.m_oObject);
                }
            }

            @Override
            public void onCancel()
            {
            }
        });
    }

    /**
     * Verifies that the current value of the phone display selection
     * is correct.  If it is not found (because we deleted the value of
     * that field for instance) then it sets it back to the default.
     */
    protected void verifyPhoneDisplay()
    {
        if(m_cPhoneDisplay == null)
            return;

        String  sSelected   = null;
        boolean bGoodPhone  = false;
        long    lSelectedId = 0;

        // The tag, when present, must be a Long as set by this class, because it is cast back
        // below.
        sSelected = m_cPhoneDisplay.getText().toString();

        ArrayList<Utility.SpinnerItem> list = getPhoneDisplayOptions();
        // An empty display text is left alone, tag included.
        if(sSelected == null || sSelected.length() == 0)
            return;

        // Get our current ID if we had one already (otherwise 0)
        if(m_cPhoneDisplay.getTag() != null)
            lSelectedId = (Long)m_cPhoneDisplay.getTag();
        else
            lSelectedId = 0;

        // See if we find our current selection/id
        String sFound = null;
        // Options are matched by their stored phone text, ignoring case. The default entry is
        // index 0 and stores the default-display string, so a display showing that string matches
        // it and gets tag 0. Until a text match is found, sFound keeps the last option whose ID
        // equals the remembered one; ID 0 is excluded, so the default entry never counts.
        for(int iIndex = 0; iIndex < list.size(); iIndex++)
        {
            String sPhone = (String)list.get(iIndex).m_oObject;

            if(sSelected.equalsIgnoreCase(sPhone))
            {
                m_cPhoneDisplay.setTag(Long.valueOf(list.get(iIndex).m_lId));
                bGoodPhone = true;
                break;
            }

            // Was this ID the same as the ID we have?  If so remember the most recent
            // phone number which would be the last one found
            if(lSelectedId == list.get(iIndex).m_lId && lSelectedId != 0)
                sFound = sPhone;
        }

        // With no text match, suppose the remembered field was edited from 555-1234 to 555-9999:
        // the display follows the new text and keeps its tag. If no field with that ID has a
        // number, the display resets to the default with tag 0.
        if(!bGoodPhone)
        {
            if(sFound != null && sFound.length() > 0)
            {
                // We found one with the same id ..
                m_cPhoneDisplay.setText(sFound);
            }
            else
            {
                m_cPhoneDisplay.setText(getString(R.string.default_display));
                m_cPhoneDisplay.setTag(Long.valueOf(0L));
            }
        }
    }

    /**
     * Ask which phone field the given number goes into and put it there.
     */
    protected void showPromptForPhone(final String sPhoneNumber)
    {
        // With no number there is nothing to place, so no dialog is shown.
        if(sPhoneNumber == null || sPhoneNumber.length() == 0)
            return;

        // The switch below reads these IDs, not list positions: mobile is listed first but has ID
        // 3.
        GenericOptionList.GenericOption[] options =
            {
                new GenericOptionList.GenericOption(3L, getString(R.string.label_contact_mobile_phone)),
                new GenericOptionList.GenericOption(0L, getString(R.string.label_contact_work_phone)),
                new GenericOptionList.GenericOption(1L, getString(R.string.label_contact_home_phone)),
                new GenericOptionList.GenericOption(2L, getString(R.string.Other))
            };

        showGenericSelection(options, -1, false, new BaseActivity.SelectionDlgCallback()
        {
            @Override
            public void onResult(ArrayList<Object> oItems, boolean[] bIsVariable, int iPromptID)
            {
                GenericOptionList.GenericOption            cItem    = null;

                try
                {
                    if(oItems == null || oItems.size() <= 0)
                        return;

                    // Get the selected item
                    cItem = (GenericOptionList.GenericOption)oItems.get(0);

                    if(cItem != null)
                    {
                        int iSelection = (int)cItem.m_lID;
                        // An ID outside 0..3 fills no field but still runs the display update
                        // below.
                        switch(iSelection)
                        {
                        case 0: // Work
                            updateUIField(R.id.EditTextWorkPhone, sPhoneNumber);
                            break;

                        case 1: // Home
                            updateUIField(R.id.EditTextHomePhone, sPhoneNumber);
                            break;

                        case 2: // Other
                            updateUIField(R.id.EditTextOtherPhone, sPhoneNumber);
                            break;

                        case 3: // Mobile
                            updateUIField(R.id.EditTextMobilePhone, sPhoneNumber);
                            break;
                        }

                        // The display is pointed at the new number first. verifyPhoneDisplay()
                        // then sets the tag from whichever option text matches, or falls back as
                        // it describes.
                        if(m_cPhoneDisplay != null)
                        {
                            m_cPhoneDisplay.setText(sPhoneNumber);
                        }

                        // Make sure the display matches the updated phone fields
                        verifyPhoneDisplay();
                    }
                }
                catch(Exception e)
                {
                    // Failures inside the dialog callback are logged here rather than thrown out
                    // of it.
                    Log.e(TAG, "showPromptForPhone(), onResult()", e);
                }
            }

            @Override
            public void onCancel()
            {
            }
        }, getString(R.string.add_phone_to));
    }

    /**
     * Address labels: 1 = home, 2 = work, 3 = other.
     */
    protected LocationPickerDialog.LocationInfo getLocationInfoByAddressLabel(int iAddressLabel)
    {
        // Returns the activity's own slot objects, not copies, so changes made through the result
        // change the stored address. Any label other than 1, 2 or 3 gives null.
        switch(iAddressLabel)
        {
        case 1: // Home
            return m_cAddressHome;

        case 2: // Work
            return m_cAddressWork;

        case 3: // Other
            return m_cAddressOther;
        }

        return null;
    }

    /**
     * Location types here: 1 = work, 2 = home, 3 = other.
     */
    @Override
    public void onLocationResult(int iLabel, boolean bOk, LocationPickerDialog.LocationInfo cLocation)
    {
        int     iViewId   = 0;
        EditText cAddress = null;

        if(cLocation == null || bOk == false)
            return;

        // Here the location-type scheme applies, which reverses work and home compared with the
        // address labels. The picked object replaces the stored one outright rather than being
        // copied into it.
        switch(iLabel)
        {
        case 1: // Work
            m_cAddressWork = cLocation;
            iViewId        = R.id.editTextWorkAddress;
            break;

        case 2: // Home
            m_cAddressHome = cLocation;
            iViewId        = R.id.editTextHomeAddress;
            break;

        case 3: // Other
            m_cAddressOther = cLocation;
            iViewId         = R.id.editTextOtherAddress;
            break;
        }

        // For an unknown type iViewId stays 0 and no stored address is changed.
        cAddress = (EditText)findViewById(iViewId);
        if(cAddress != null)
        {
            cAddress.setText(cLocation.getLocationText(false));

            // Also need to set our work address company
            if(iLabel == 1 && !Utility.isNullOrEmpty(cLocation.Company))
            {
                if(findViewById(R.id.EditTextCompany) != null)
                    ((EditText)findViewById(R.id.EditTextCompany)).setText(cLocation.Company);

                // Templates skip the summary copy of the company.
                if(m_bIsTemplate == false && findViewById(R.id.EditTextCompanySummary) != null)
                    ((EditText)findViewById(R.id.EditTextCompanySummary)).setText(cLocation.Company);
            }
        }
    }

    /**
     * Get the location info based on the address type given.
     * @param iLabel The address type (1 = work, 2 = home, 3 = other).
     * @return The location info or null if the type is unknown.
     */
    @Override
    protected LocationPickerDialog.LocationInfo getLocationInfo(int iLabel)
    {
        int                              iViewId    = 0;
        LocationPickerDialog.LocationInfo cAddress  = null;
        EditText                          cEdit     = null;

        switch(iLabel)
        {
        case 1: // Work
            cAddress = m_cAddressWork;
            iViewId  = R.id.editTextWorkAddress;
            break;

        case 2: // Home
            cAddress = m_cAddressHome;
            iViewId  = R.id.editTextHomeAddress;
            break;

        case 3: // Other
            cAddress = m_cAddressOther;
            iViewId  = R.id.editTextOtherAddress;
            break;
        }

        // Take the address text from its field
        cEdit = (EditText)findViewById(iViewId);
        // The stored object is changed in place: its Name takes the field's current text, so hand
        // edits reach whoever reads the returned info. Nothing is written when the type is unknown
        // or the field is not in the layout.
        if(cAddress != null && cEdit != null)
        {
            // The name is stored on the locationInfo.Name field
            cAddress.Name = cEdit.getText().toString();
        }

        return cAddress;
    }

    /**
     * Setup a menu on the address label to swap or clear the address.
     * @param cLabel The label of the address (can have the menu click applied to)
     * @param iAddressLabel The address label (1 = home, 2 = work, 3 = other).
     */
    protected void setupAddressLabelClick(TextView cLabel, final int iAddressLabel)
    {
        if(cLabel == null)
        {
            Log.d(TAG, "setupAddressLabelClick() failed, invalid textview");
            return;
        }

        cLabel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ArrayList<GenericOptionList.GenericOption> options = new ArrayList<GenericOptionList.GenericOption>();

                // Each swap entry is left out when it would name the label's own slot. For
                // example, a home label (1) shows swap with work, swap with other and clear.
                if(iAddressLabel != 2)
                    options.add(new GenericOptionList.GenericOption(1L, getString(R.string.swap_with_work_address)));
                if(iAddressLabel != 1)
                    options.add(new GenericOptionList.GenericOption(2L, getString(R.string.swap_with_home_address)));
                if(iAddressLabel != 3)
                    options.add(new GenericOptionList.GenericOption(3L, getString(R.string.swap_with_other_address)));

                // Clear is always offered. Its ID 4 lies outside the swap IDs, so the switch below
                // cannot mistake it for a swap.
                options.add(new GenericOptionList.GenericOption(4L, getString(R.string.clear_address)));

                showGenericSelection(options, -1, false, new BaseActivity.SelectionDlgCallback()
                {
                    @Override
                    public void onResult(ArrayList<Object> oItems, boolean[] bIsVariable, int iPromptID)
                    {
                        if(oItems == null || oItems.size() <= 0)
                            return;

                        GenericOptionList.GenericOption option = (GenericOptionList.GenericOption)oItems.get(0);

                        // Handle the click ...
                        switch((int)option.m_lID)
                        {
                        case 1: // Swap with work
                            swapAddress(iAddressLabel, 2);
                            break;

                        case 2: // Swap with home
                            swapAddress(iAddressLabel, 1);
                            break;

                        case 3: // Swap with other
                            swapAddress(iAddressLabel, 3);
                            break;

                        case 4:
                            clearAddress(iAddressLabel);
                            break;
                        }
                    }

                    @Override
                    public void onCancel()
                    {
                    }

                });
            }
        });
    }

    /**
     * Swap addresses for the given labels (1 = home, 2 = work, 3 = other).
     * updateUIAddress() takes the location type (1 = work, 2 = home, 3 = other).
     * @param iLabelA Address label to swap
     * @param iLabelB Address label to swap
     */
    protected void swapAddress(int iLabelA, int iLabelB)
    {
        // A label swapped with itself is rejected and logged, and no field is touched.
        if(iLabelA == iLabelB)
        {
            Log.d(TAG, "swapAddress(" + iLabelA + ", " + iLabelB + ") failed, both labels are equal");
            return;
        }

        // Both objects are fetched before either field is reassigned, so writing B into A's slot
        // cannot lose A. Swapping 1 and 2 leaves home holding the old work object and work holding
        // the old home object, and each view is refreshed once.
        LocationPickerDialog.LocationInfo cAddressA = getLocationInfoByAddressLabel(iLabelA);
        LocationPickerDialog.LocationInfo cAddressB = getLocationInfoByAddressLabel(iLabelB);

        // A label outside 1..3 maps to null, which aborts the swap before either slot changes.
        if(cAddressA == null || cAddressB == null)
        {
            Log.d(TAG, "swapAddress(" + iLabelA + ", " + iLabelB + ") failed, one or more labels not valid");
            return;
        }

        Log.d(TAG, "swapAddress(" + iLabelA + ", " + iLabelB + ")");
        // Labels here use the address-label scheme (1 = home, 2 = work, 3 = other), but
        // updateUIAddress() takes the location type (1 = work, 2 = home, 3 = other). So label 1
        // refreshes type 2 and label 2 refreshes type 1; only "other" is 3 in both.
        switch(iLabelA)
        {
        case 1: // Home
            m_cAddressHome = cAddressB;
            updateUIAddress(2);
            break;

        case 2: // Work
            m_cAddressWork = cAddressB;
            updateUIAddress(1);
            break;

        case 3: // Other
            m_cAddressOther = cAddressB;
            updateUIAddress(3);
            break;
        }

        switch(iLabelB)
        {
        case 1: // Home
            m_cAddressHome = cAddressA;
            updateUIAddress(2);
            break;

        case 2: // Work
            m_cAddressWork = cAddressA;
            updateUIAddress(1);
            break;

        case 3: // Other
            m_cAddressOther = cAddressA;
            updateUIAddress(3);
            break;
        }
    }

    protected void clearAddress(int iLabel)
    {
        LocationPickerDialog.LocationInfo cAddress = getLocationInfoByAddressLabel(iLabel);
        // The lookup only checks that the label is valid; the returned object itself is not used.
        if(cAddress == null)
        {
            Log.d(TAG, "clearAddress(" + iLabel + ") failed, invalid label");
            return;
        }

        Log.d(TAG, "clearAddress(" + iLabel + ")");
        // Each slot gets a fresh LocationInfo rather than having the old one emptied, so an object
        // handed out earlier keeps its data. The updateUIAddress() argument is a location type, so
        // label 1 (home) refreshes type 2.
        switch(iLabel)
        {
        case 1: // Home
            m_cAddressHome = new LocationPickerDialog.LocationInfo();
            updateUIAddress(2);
            break;

        case 2: // Work
            m_cAddressWork = new LocationPickerDialog.LocationInfo();
            updateUIAddress(1);
            break;

        case 3: // Other
            m_cAddressOther = new LocationPickerDialog.LocationInfo();
            updateUIAddress(3);
            break;
        }
    }

    /**
     * Convert a drawable object into a Bitmap
     */
    public static Bitmap getBitmapFromDrawable(Drawable drawable)
    {
        // A null drawable gives null. A BitmapDrawable returns its own bitmap, shared with the
        // drawable, not a copy.
        if (drawable == null)
            return null;

        // Handle already loaded drawables ...
        if (drawable instanceof BitmapDrawable)
            return ((BitmapDrawable)drawable).getBitmap();

        // Any other drawable is drawn into a new ARGB_8888 bitmap of its intrinsic size. It must
        // report a positive width and height, because Bitmap.createBitmap() rejects sizes of zero
        // or less.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        // draw() paints within the drawable's bounds, so they must be set first. This also leaves
        // the drawable's own bounds changed afterwards.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);

        return bitmap;
    }

}
