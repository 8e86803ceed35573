/*
 * Lets the user pick which existing contact accounts on the device to import. It runs either as a
 * wizard step or, with the standalone extra, as a one-off screen that closes when done.
 * fillAccounts adds one checkbox row for each account that is not the app's own type and has
 * records; ticking rows collects accounts in m_arrayImports and relabels the next button. Pressing
 * next first asks, once, whether to sync with native contacts. If accounts are ticked, onImport
 * then runs the import on a worker thread behind a progress dialog, and onImportComplete clears
 * the list and re-enters onNext to move on.
 */
package com.zaldanix.clusbsync;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Iterator;

public class WizardImportContactsActivity extends BaseWizardActivity
{
    public static final String TAG = "WizardImportContactsActivity";
    public static final String EXTRA_IS_STANDALONE = "extraStandalone";

    /**
     * Accounts currently ticked for import. The checkbox listeners keep each account in it at most
     * once, and onImportComplete empties it so the next onNext call moves on instead of importing
     * again.
     */
    protected ArrayList<AndroidAccount> m_arrayImports = new ArrayList<AndroidAccount>();
    protected ContactsSyncInterface m_sync = null;
    protected boolean m_bIsStandalone = false;
    /**
     * Set as soon as the permission question is shown, so the onNext calls made from the dialog's
     * buttons skip the question and continue.
     */
    private boolean m_bAskedForPermissions = false;
    
    protected void initializeView()
    {
        super.initializeView();
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wizard_importcontacts);
        
        m_bIsStandalone = getIntent().getBooleanExtra(EXTRA_IS_STANDALONE, false);
        // Standalone mode hides Skip and turns Next into a plain Done button; onNext then finishes
        // this screen instead of opening the next step.
        if (m_bIsStandalone)
        {
            (findViewById(R.id.ButtonSkip)).setVisibility(View.GONE);
            ((Button)findViewById(R.id.ButtonNext)).setText(R.string.wizard_done);
            ((Button)findViewById(R.id.ButtonNext)).setBackgroundDrawable(getResources().getDrawable(android.R.drawable.btn_default));
        }
        
        if (App.useInterfaceV4OrHigher(getContext()) == true)
            ((ImageView)findViewById(R.id.ImageViewTitle)).setImageResource(R.drawable.main_contacts_newinterface);

        // Setup our checkboxes
        ((CheckBox)findViewById(R.id.CheckBoxDoNotImport)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (((CheckBox)v).isChecked() == true)
                    uncheckBoxes();
            }
        });

        ((CheckBox)findViewById(R.id.CheckBoxDoNotImport)).setChecked(true);
        
        fillAccounts((LinearLayout)findViewById(R.id.LinearLayoutImportAccounts));

        initializeWizardViews();
        
        if (findViewById(R.id.buttonLoadAccounts) != null)
        {
            findViewById(R.id.buttonLoadAccounts).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onLoadAccounts();
                }
            });

            // When READ_CONTACTS is missing, the load-accounts button is made visible, so the
            // permission can be granted and the list filled through onLoadAccounts.
            if (App.hasPermission(getContext(), Manifest.permission.READ_CONTACTS) == false)
                findViewById(R.id.buttonLoadAccounts).setVisibility(View.VISIBLE);
        }
    }

    protected void onNext()
    {
        // The question is asked at most once per screen instance and only while a contacts
        // permission is missing. show() does not block, so the flag is set and the method returns
        // at once. Yes stores syncAndroidContactsToPC as 1 from the permission callback and No
        // stores 0, and each then calls onNext again, which now passes this check.
        if (m_bAskedForPermissions == false && hasPermission(new String[]
        {
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS,
        }) == false)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.synchroize_with_native_contacts);
            builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    requestPermission(new String[] {
                            Manifest.permission.READ_CONTACTS,
                            Manifest.permission.WRITE_CONTACTS,
                    }, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            App.setPrefLong(getContext(), "syncAndroidContactsToPC", 1);
                            onNext();
                        }
                    });
                }
            });
            builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    App.setPrefLong(getContext(), "syncAndroidContactsToPC", 0);
                    onNext();
                }
            });
            builder.show();
            
            m_bAskedForPermissions = true;
            return;
        }
        
        // super.onNext runs on every pass that gets this far, including the second pass after an
        // import finishes.
        super.onNext();
        
        // With accounts ticked, the import runs first and onImportComplete calls back here with an
        // empty list, so navigation happens only after the import.
        if (m_arrayImports.size() > 0)
            onImport();
        else if (m_bIsStandalone == true)
            finish();
        else
        {
            Intent intent = null;
            // Next screen: event import if it is needed, otherwise tablet mode on tablet-sized
            // devices, otherwise finish. The received extras go along so WizardFinishActivity can
            // save them.
            if (WizardImportEventsActivity.isImportEventsNeeded(getContext()) == true)
                intent = new Intent(this, WizardImportEventsActivity.class);
            else if (DejaLink.isDeviceTabletSized(this))
                intent = new Intent(this, WizardTabletModeActivity.class);
            else
                intent = new Intent(this, WizardFinishActivity.class);
    
            if (getIntent().getExtras() != null)
                intent.putExtras(getIntent().getExtras());
            
            startActivity(intent);
        }
    }

    public static boolean isImportContactsNeeded(Context context)
    {
        // Without READ_CONTACTS, record counts are not checked and the step is reported as needed.
        if (App.hasPermission(context, Manifest.permission.READ_CONTACTS) == false)
            return true;
        
        boolean bIsNeeded = false;
        ArrayList <AndroidAccount> arrayAccounts = new ArrayList<AndroidAccount>();
        
        // Check for the Phone account
        ContactsSync.checkForPhoneAccount(context);
        
        arrayAccounts = ContactsSync.getContactAccounts(context, false, true);
        if (arrayAccounts != null)
        {
            int size = arrayAccounts.size();
            
            for (int i = 0; i < size; ++i)
            {
                AndroidAccount account = arrayAccounts.get(i);
                // This uses the same filter as fillAccounts: an account counts only if its type
                // differs, ignoring case, from AccountHelper's type and it has at least one
                // record. The first match ends the search.
                if (account.m_sAccountType.equalsIgnoreCase(AccountHelper.getAccountType(context)) == false &&
                    account.m_lRecordCount > 0)
                {
                    bIsNeeded = true;
                    break;
                }
            }
        }
        
        return bIsNeeded;
    }
    
    protected void fillAccounts(LinearLayout linearLayout)
    {
        ArrayList <AndroidAccount> arrayAccounts = new ArrayList<AndroidAccount>();
        ArrayList <OS20Helper.AccountTypeInfo> arrayTypes = null;

        // Type icons are requested only on SDK 5 or higher. Otherwise, or if the helper returns
        // null, the empty list leaves every row with the layout's default icon.
        if (App.GetSdkVersion() >= 5)
            arrayTypes = OS20Helper.getAccountTypeInfo(getContext());
        if (arrayTypes == null)
            arrayTypes = new ArrayList<OS20Helper.AccountTypeInfo>();
        
        // Check for the Phone account
        ContactsSync.checkForPhoneAccount(getContext());
        
        arrayAccounts = ContactsSync.getContactAccounts(getContext(), false, true);
        if (arrayAccounts != null)
        {
            int size = arrayAccounts.size();
            
            for (int i = 0; i < size; ++i)
            {
                AndroidAccount account = arrayAccounts.get(i);
                if (account.m_sAccountType.equalsIgnoreCase(AccountHelper.getAccountType(getContext())) == false &&
                    account.m_lRecordCount > 0)
                {
                    // View.inflate with a parent attaches the new row to linearLayout and returns
                    // the parent, so the row is fetched as the last child.
                    View.inflate(getContext(), R.layout.wizard_import_account_entry, linearLayout);
                    RelativeLayout relativeLayout = (RelativeLayout)linearLayout.getChildAt(linearLayout.getChildCount() - 1);
                    CheckBox checkBox = (CheckBox)relativeLayout.findViewById(R.id.checkBoxAccount);
                    ImageView imageViewIcon = (ImageView)relativeLayout.findViewById(R.id.imageViewIcon);

                    checkBox.setText(Utility.getString(getString(R.string.name_record_count), account.m_sDisplayName, Long.toString(account.m_lRecordCount)));
                    checkBox.setTag(account);
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                    {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                        {
                            // The account is read from the tag set above. Removing before adding
                            // keeps it in the list at most once, and unticking only removes it.
                            // Because uncheckBoxes calls setChecked(false) on every row, this
                            // listener also empties the list when "do not import" is ticked.
                            AndroidAccount account = (AndroidAccount)buttonView.getTag();
                            
                            m_arrayImports.remove(account);
                            if (isChecked == true)
                                m_arrayImports.add(account);
                            
                            updateNextButton();
                            
                            // Make sure the "Do Not" is set to false
                            if (isChecked == true)
                                ((CheckBox)findViewById(R.id.CheckBoxDoNotImport)).setChecked(false);
                        }
                    });
                    
                    // The icon comes from the first type entry whose type equals the account type
                    // exactly; this match is case-sensitive, unlike the filter above.
                    Iterator<OS20Helper.AccountTypeInfo> it = arrayTypes.iterator();
                    while (it.hasNext())
                    {
                        OS20Helper.AccountTypeInfo info = it.next();
                        if (info.Type.equals(account.m_sAccountType))
                        {
                            imageViewIcon.setImageDrawable(info.Icon);
                            break;
                        }
                    }
                }
            }
        }
    }
    
    protected void updateNextButton()
    {
        if (m_arrayImports.size() > 0)
            setButtonTextNext(getString(R.string.button_import));
        else
            setButtonTextNext(getString(R.string.next));
    }
    
    protected void onImport()
    {
        Log.d(TAG, "onImport()");

        // Start the display up
        m_sync = ContactsSync.newInstance(getContext(), m_handler);
        // The cancel callback only calls m_sync.cancel(); the worker thread still posts
        // onImportComplete once syncToCLDB returns.
        showGenericProgress(Utility.getString(getString(R.string.import_progress), "0"), 0, new ProgressCancelCallback()
        {
            public void onCancel()
            {
                m_sync.cancel();
            }
        });
        
        m_sync.setSyncCallback(new ContactsSync.SyncCallback()
        {
            @Override
            public void setConduit(int The_iConduit) {}

            @Override
            public void updateStatus(int The_iConduit, final int The_iRecord, final int The_iTotal)
            {
                // Progress updates are posted through m_handler rather than applied directly,
                // since the sync runs on a separate thread.
                m_handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        int iPercent = 0;

                        // The percentage uses integer division; for example, record 37 of 150
                        // gives 3700 / 150 = 24.
                        iPercent = (The_iRecord * 100) / The_iTotal;
                        updateGenericProgress(Utility.getString(getString(R.string.import_progress), Integer.toString(iPercent)), iPercent);
                    }
                });
            }
        });

        // The import runs off the calling thread, and its completion is posted back through
        // m_handler so onImportComplete and the navigation after it run on the handler's thread.
        Thread thread = new Thread()
        {
            public void run()
            {
                m_sync.syncToCLDB(m_arrayImports);
                m_handler.post(new Runnable()
                {
                    public void run()
                    {
                        onImportComplete();
                    }
                });
            }
        };
        
        thread.start();
    }

    protected void onImportComplete()
    {
        Log.d(TAG, "onImportComplete()");

        // Clearing the list before re-entering onNext makes that call skip the import branch and
        // either finish in standalone mode or advance to the next step.
        dismissGenericProgress();
        m_arrayImports.clear();
        onNext();
    }

    protected void uncheckBoxes()
    {
        CheckBox checkBox = null;
        View tempView = null;
        
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.LinearLayoutImportAccounts);
        int size = linearLayout.getChildCount();
        
        for (int i = 0; i < size; ++i)
        {
            tempView = linearLayout.getChildAt(i);
            // Rows are found through checkBoxAccount inside each child; a child without one is
            // skipped.
            checkBox = (CheckBox)tempView.findViewById(R.id.checkBoxAccount);
            if (checkBox != null)
                checkBox.setChecked(false);
        }
    }
    
    protected void onLoadAccounts()
    {
        // After the permission request, the callback runs this method again so the check repeats;
        // once the permission is held, the rows are added and the button is hidden.
        if (hasPermission(Manifest.permission.READ_CONTACTS) == false)
            requestPermission(Manifest.permission.READ_CONTACTS, new Runnable()
            {
                @Override
                public void run()
                {
                    onLoadAccounts();
                }
            });
        else
        {
            fillAccounts((LinearLayout)findViewById(R.id.LinearLayoutImportAccounts));
            
            findViewById(R.id.buttonLoadAccounts).setVisibility(View.GONE);
        }
    }
}
