/*
 * Lets the user pick device calendar accounts whose events should be imported, leaving out the
 * app's own account type, then runs the import and moves on in the setup wizard. initializeView
 * builds the list through fillAccounts. Each account checkbox adds or removes its account in
 * m_arrayImports, and that list sets the Next button's label through updateNextButton. onNext
 * either starts onImport, which syncs the chosen accounts on a worker thread and posts progress
 * through m_handler, or leaves for the next wizard step. The static isImportEventsNeeded applies
 * the same account filter, so other steps can decide whether to show this one.
 */
package com.zaldanix.clusbsync;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zaldanix.clusbsync.OS20Helper.AccountTypeInfo;

import java.util.ArrayList;

public class WizardImportEventsActivity extends BaseWizardActivity {
	public static final String TAG = "WizardImportEventsActivity";
	
	/**
	 * Intent extra. When true, Skip is hidden, Next reads as done, and leaving simply finishes the
	 * screen instead of starting another wizard step.
	 */
	public static final String EXTRA_IS_STANDALONE = "extraStandalone";
	
	/**
	 * Accounts currently ticked for import, kept up to date by each checkbox listener. While it is
	 * non-empty, Next imports instead of advancing.
	 */
	protected ArrayList<AndroidAccount> m_arrayImports = new ArrayList<AndroidAccount>();
	/**
	 * Created fresh by each onImport and kept in a field so the progress cancel callback can stop
	 * the running sync.
	 */
	protected CalendarSync              m_sync         = null;
	protected boolean                   m_bIsStandalone= false;

	@Override
	protected void initializeView() {
		super.initializeView();
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wizard_importcalendar);
		
		m_bIsStandalone = getIntent().getBooleanExtra(EXTRA_IS_STANDALONE, false);
		if(m_bIsStandalone == true) {
			((Button) findViewById(R.id.ButtonSkip)).setVisibility(View.GONE);
			((Button) findViewById(R.id.ButtonNext)).setText(R.string.wizard_done);			
			((Button) findViewById(R.id.ButtonNext)).setBackgroundDrawable(getResources().getDrawable(android.R.drawable.btn_default));
		}

		if(App.useInterfaceV4OrHigher(this.getContext()) == true) {
			((ImageView) findViewById(R.id.ImageViewTitle)).setImageResource(R.drawable.main_calendar_newinterface);
		}
		
		((CheckBox) findViewById(R.id.CheckBoxDoNotImport)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ticking the do-not-import box clears every account checkbox, and their listeners
				// in turn empty m_arrayImports.
				if(((CheckBox) v).isChecked() == true) {
					uncheckBoxes();
				}
			}
		});
		((CheckBox) findViewById(R.id.CheckBoxDoNotImport)).setChecked(true);
		
		// Account rows are appended to this container; onLoadAccounts appends to the same
		// container after a permission grant.
		fillAccounts((LinearLayout) findViewById(R.id.LinearLayoutImportAccounts));
		
		initializeWizardViews();

		// The load button may be absent from the layout, so it is wired only when found and shown
		// only while READ_CALENDAR is not granted.
		if(findViewById(R.id.buttonLoadAccounts) != null) {
			findViewById(R.id.buttonLoadAccounts).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onLoadAccounts();
				}
			});
			
			if(App.hasPermission(getContext(), Manifest.permission.READ_CALENDAR) == false) {
				findViewById(R.id.buttonLoadAccounts).setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onNext() {
		super.onNext();
		
		// With accounts ticked, Next imports first. onImportComplete clears the list and calls
		// onNext again, and that second pass takes the else branch and leaves.
		if(m_arrayImports.size() > 0) {
			onImport();
		} else {
			if(m_bIsStandalone == true) {
				finish();
			} else {					
				Intent intent;

				// Both plan cases pick the same target: tablet-sized devices go to the tablet-mode
				// step and the others go to the finish step.
				if(App.isPlanPlus(getContext()) == true) {
					if(DejaLink.isDeviceTabletSized(this) == true) {
						intent = new Intent(this, WizardTabletModeActivity.class);
					} else {
						intent = new Intent(this, WizardFinishActivity.class);
					}
				} else {
					if(DejaLink.isDeviceTabletSized(this) == true) {
						intent = new Intent(this, WizardTabletModeActivity.class);
					} else {
						intent = new Intent(this, WizardFinishActivity.class);
					}
				}
				// Extras this screen received are forwarded, so values carried in by earlier steps
				// reach the next one.
				if(getIntent().getExtras() != null) {
					intent.putExtras(getIntent().getExtras());
				}
				startActivity(intent);				
			}
		}
	}
	
	/**
	 * Check to see if the Import Events Wizard should be shown while in the Wizard
	 */
	public static boolean isImportEventsNeeded(Context context) {
		// If we don't have calendar permission then the user will be asked this wizard
		if(App.hasPermission(context, Manifest.permission.READ_CALENDAR) == false) {
			return(true);
		}
			
		ArrayList<AndroidAccount> arrayAccounts = new ArrayList<AndroidAccount>();

		arrayAccounts = CalendarSync.getCalendarAccounts(context, false, true);
		if(arrayAccounts != null) {
			int iCount = arrayAccounts.size();
			for(int i=0; i < iCount; i++) {
				AndroidAccount account = arrayAccounts.get(i);
				// An account counts only if its type differs, ignoring case, from the app's own
				// account type and it holds at least one record. A single such account is enough
				// to return true.
				if(!account.m_sAccountType.equalsIgnoreCase(AccountHelper.getAccountType(context)) && account.m_lRecordCount > 0) {
					return(true);
				}
			}
		}

		return(false);
	}
	
	/**
	 * Appends one checkbox row to layout for each account that passes the same filter as
	 * isImportEventsNeeded. Each row is labelled with the display name and record count, tagged
	 * with its account, and given the icon of the matching account type.
	 */
	protected void fillAccounts(final LinearLayout layout) {
		ArrayList<AndroidAccount> arrayAccounts = new ArrayList<AndroidAccount>();
		
		ArrayList<AccountTypeInfo> arrayAccountTypeInfo = null;
		// Account type info, which supplies the icons, is fetched only on SDK 5 or later.
		if(App.GetSdkVersion() >= 5) {
			arrayAccountTypeInfo = OS20Helper.getAccountTypeInfo(getContext());
		}
		
		arrayAccounts = CalendarSync.getCalendarAccounts(getContext(), false, true);
		if(arrayAccounts != null) {
			int iCount = arrayAccounts.size();
			for(int i=0; i < iCount; i++) {
				AndroidAccount account = arrayAccounts.get(i);
				if(!account.m_sAccountType.equalsIgnoreCase(AccountHelper.getAccountType(getContext())) && account.m_lRecordCount > 0) {
					// inflate attaches the new row to layout, so the row is the container's last
					// child, which the next line fetches.
					View.inflate(getContext(), R.layout.wizard_import_account_entry, layout);
					
					final RelativeLayout layoutButton = (RelativeLayout) layout.getChildAt(layout.getChildCount()-1);
					final CheckBox checkbox = (CheckBox) layoutButton.findViewById(R.id.checkBoxAccount);
					final ImageView imageView = (ImageView) layoutButton.findViewById(R.id.imageViewIcon);

					checkbox.setText(Utility.getString(getString(R.string.name_record_count), account.m_sDisplayName, Long.toString(account.m_lRecordCount)));
					// The tag carries the account, so the listener can recover it from the button
					// it receives.
					checkbox.setTag(account);
					
					checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							AndroidAccount accountImport = (AndroidAccount)(buttonView.getTag());

							// Removing before re-adding keeps each account in the list at most
							// once, even if the listener fires for a box that is already ticked.
							m_arrayImports.remove(accountImport);
							
							if(isChecked == true) {
								m_arrayImports.add(accountImport);
							}
							updateNextButton();
							
							// Choosing any account unticks the do-not-import box; uncheckBoxes
							// handles the reverse direction.
							if(isChecked == true) {
								((CheckBox)findViewById(R.id.CheckBoxDoNotImport)).setChecked(false);
							}
						}
					});					
					
					// The first account type whose string matches exactly (case-sensitive)
					// supplies the icon. With no match, the image view is left unchanged.
					for(AccountTypeInfo accountTypesInfo : arrayAccountTypeInfo) {
						if(accountTypesInfo.Type.equals(account.m_sAccountType) == true) {
							imageView.setImageDrawable(accountTypesInfo.Icon);
							break;
						}
					}						
				}
			}
		}		
	}
	
	/**
	 * Next reads as Import while any account is ticked, and as Next otherwise.
	 */
	protected void updateNextButton() {
		if(m_arrayImports.size() > 0) {
			setButtonTextNext(getString(R.string.button_import));
		} else {
			setButtonTextNext(getString(R.string.next));			
		}
	}
	
	protected void onImport() {
		Log.d(TAG, "onImport()");
		
		// Total records across the selected accounts, used as the denominator for the progress
		// percentage.
		long lRecordCount = 0;

		for(AndroidAccount account : m_arrayImports) {
			lRecordCount += account.m_lRecordCount;
		}
		final long lFinalRecordCount = lRecordCount;

		m_sync = new CalendarSync(getContext(), m_handler);
		
		// Progress starts at 0 percent. Cancelling the dialog asks the running sync to cancel.
		showGenericProgress(Utility.getString(getString(R.string.import_progress), "0"), 0 , 
				new ProgressCancelCallback()
				{
					public void onCancel() {
						m_sync.cancel();
					}
				});

		m_sync.setSyncCallback(new ContactsSync.SyncCallback() {
			@Override
			public void setConduit(int iConduit) { }

			@Override
			public void updateStatus(int iConduit, int iOnRecord, int iNumberOfRecords) {
				// Values are copied into finals and the work is posted to m_handler, so the
				// progress view is updated through the handler rather than on the caller's thread.
				final int iFinalOnRecord = iOnRecord;
				final long lFinalRecordCount2 = lFinalRecordCount;
						
				m_handler.post(new Runnable(){
					public void run(){		
						// Integer percentage of all selected records. For example, record 150 of
						// 600 total gives 150*100/600 = 25.
						int iPercent = iFinalOnRecord * 100 / (int)lFinalRecordCount2;
						updateGenericProgress(Utility.getString(getString(R.string.import_progress), Integer.toString(iPercent)), iPercent);
					}
				});				
			}
		});					
		// sync runs its blocking work on this worker thread. Once it returns, completion is posted
		// back through m_handler.
		Thread thread = new Thread() {
			public void run() {
				m_sync.sync(m_arrayImports);
			
				m_handler.post(new Runnable(){
					public void run(){
						onImportComplete();
					}
				});		
			}
		};					
		
		thread.start();
	}
			
	protected void onImportComplete() {
		Log.d(TAG, "onImportComplete()");
		
		dismissGenericProgress();
		
		// Clearing the list before onNext makes the second pass skip the import branch and leave
		// the screen.
		m_arrayImports.clear();
		onNext();
	}
	
	/**
	 * Unticks every account row, skipping children that have no checkbox. Each change fires that
	 * row's listener, which removes the account and updates Next.
	 */
	protected void uncheckBoxes() {
		LinearLayout layout = (LinearLayout)findViewById(R.id.LinearLayoutImportAccounts);
		int iCount = layout.getChildCount();
		for(int i=0; i < iCount; i++) {
			CheckBox checkBox = (CheckBox)layout.getChildAt(i).findViewById(R.id.checkBoxAccount);
			if(checkBox != null) {
				checkBox.setChecked(false);
			}
		}
	}
	
	/**
	 * If READ_CALENDAR is missing, requests it and re-enters this method once the runnable runs.
	 * With permission, fills the list and hides the load button.
	 */
	protected void onLoadAccounts() {
		if(hasPermission(Manifest.permission.READ_CALENDAR) == false) {
			requestPermission(Manifest.permission.READ_CALENDAR,
				new Runnable(){
					@Override
					public void run(){
						onLoadAccounts();
					}
				});
			return;
		}
		
		fillAccounts((LinearLayout)findViewById(R.id.LinearLayoutImportAccounts));
		findViewById(R.id.buttonLoadAccounts).setVisibility(View.GONE);			
	}
}
