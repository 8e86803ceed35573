/*
 * Setup-wizard step that offers the sync methods as radio rows and routes Next to the screen for
 * the chosen method. The seven radio buttons are held in m_arrayRadioButtons and share one
 * listener. Checking one button unchecks the rest, an unsupported choice is refused, and for USB
 * the listener may first request storage permission and move app data. Sync types are numeric
 * codes: getSyncTypeFromUI reads them from the buttons and loadSyncType writes them back. load
 * restores the saved or default code, and onNext switches on the code to pick the next activity,
 * passing it on as the syncType extra.
 */
package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RadioButton;

import java.util.ArrayList;

public class WizardPCSyncActivity extends BaseWizardActivity {
	public static final String TAG = "WizardPCSyncActivity";
	
	/**
	 * Every option button in registration order. uncheckAllButtons walks this list, so a new
	 * option must be added here as well as given the listener.
	 */
	protected ArrayList<RadioButton> m_arrayRadioButtons = new ArrayList<RadioButton>();
	
	/**
	 * Selected sync code. -1 means not chosen yet, which lets load fall back to the saved
	 * preference.
	 */
	private long m_lSyncType = -1;

	@Override
	protected void initializeView() {
		super.initializeView();
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wizard_pcsync);
		
		m_arrayRadioButtons.add((RadioButton)findViewById(R.id.RadioButtonOptionUsb));
		m_arrayRadioButtons.add((RadioButton)findViewById(R.id.RadioButtonOptionWifi));
		m_arrayRadioButtons.add((RadioButton)findViewById(R.id.RadioButtonOptionWireless));
		m_arrayRadioButtons.add((RadioButton)findViewById(R.id.RadioButtonOptionDejaConnect));
		m_arrayRadioButtons.add((RadioButton)findViewById(R.id.RadioButtonOptionNoPC));
		m_arrayRadioButtons.add((RadioButton)findViewById(R.id.RadioButtonOptionBluetooth));
		m_arrayRadioButtons.add((RadioButton)findViewById(R.id.RadioButtonOptionDejaCloud));

		// Tapping anywhere on an option row checks its radio button, and that change then passes
		// through the shared listener.
		findViewById(R.id.RelativeLayoutOptionUsb).setOnClickListener(
			new OnClickListener() {
				@Override
				public void onClick(View v) {
					((RadioButton)findViewById(R.id.RadioButtonOptionUsb)).setChecked(true);
				}			
			});

		findViewById(R.id.RelativeLayoutOptionWifi).setOnClickListener(
			new OnClickListener() {
				@Override
				public void onClick(View v) {
					((RadioButton)findViewById(R.id.RadioButtonOptionWifi)).setChecked(true);
				}			
			});

		findViewById(R.id.RelativeLayoutOptionWireless).setOnClickListener(
			new OnClickListener() {
				@Override
				public void onClick(View v) {
					((RadioButton)findViewById(R.id.RadioButtonOptionWireless)).setChecked(true);
				}			
			});

		findViewById(R.id.RelativeLayoutOptionDejaConnect).setOnClickListener(
			new OnClickListener() {
				@Override
				public void onClick(View v) {
					((RadioButton)findViewById(R.id.RadioButtonOptionDejaConnect)).setChecked(true);
				}			
			});

		findViewById(R.id.RelativeLayoutOptionNoPC).setOnClickListener(
			new OnClickListener() {
				@Override
				public void onClick(View v) {
					((RadioButton)findViewById(R.id.RadioButtonOptionNoPC)).setChecked(true);
				}			
			});

		findViewById(R.id.RelativeLayoutOptionBluetooth).setOnClickListener(
			new OnClickListener() {
				@Override
				public void onClick(View v) {
					((RadioButton)findViewById(R.id.RadioButtonOptionBluetooth)).setChecked(true);
				}			
			});

		findViewById(R.id.RelativeLayoutOptionDejaCloud).setOnClickListener(
			new OnClickListener() {
				@Override
				public void onClick(View v) {
					((RadioButton)findViewById(R.id.RadioButtonOptionDejaCloud)).setChecked(true);
				}			
			});

		// Shared by all seven buttons. Checking one unchecks the others, which fires this listener
		// again with isChecked false for each of them; those calls only refresh the Next button.
		OnCheckedChangeListener checkedListener = new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The type-6 option is refused when App reports it unsupported. A dialog explains,
				// and the button is unchecked again, which re-enters this listener with isChecked
				// false.
				if(buttonView.getId() == R.id.RadioButtonOptionDejaConnect && App.isDejaConnectSupported() == false && isChecked == true) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setTitle(R.string.app_name);
					builder.setMessage(R.string.dejaconnect_not_supported);
					builder.setPositiveButton(R.string.ok, null);
					builder.show();
					
					buttonView.setChecked(false);
					return;
				}
				
				// USB needs the app data on external storage. If the app uses local storage and
				// DB-move permission is missing, acceptance is deferred to the callbacks. On
				// grant, the data is moved, code 1 is shown and saved as the syncType preference.
				// On denial, the button is unchecked and a notice is shown.
				if(buttonView.getId() == R.id.RadioButtonOptionUsb && isChecked == true) {
					if(App.useLocalStorageForApp(getContext()) == true) {
						if(hasPermissionForDBMove() == false) {
							requestPermissionForDBMove(new Runnable() {
								@Override
								public void run() {
									App.moveAppToSDCardStorage(getContext());

									uncheckAllButtons(null);
									m_lSyncType = 1;
									loadSyncType(m_lSyncType);
									App.setPrefLong("syncType", m_lSyncType);
								}},
								new Runnable() {
									@Override
									public void run() {
										if(buttonView != null) {
											buttonView.setChecked(false);	
										}
										showSDCardRequiredButDenied();
									}});

							// Returns without unchecking the other buttons, so the final state is
							// left to the permission callbacks.
							return;
						}
					}
				}
						
				if(isChecked == true) {
					uncheckAllButtons(buttonView);
				}
				
				verifyNextButton();
				
				if(isChecked == true) {
					// The code is read back from the UI, not from buttonView, so it is the first
					// checked button in getSyncTypeFromUI's order.
					m_lSyncType = getSyncTypeFromUI();
				}
			}
		};
		
		((RadioButton)findViewById(R.id.RadioButtonOptionUsb)).setOnCheckedChangeListener(checkedListener);
		((RadioButton)findViewById(R.id.RadioButtonOptionWifi)).setOnCheckedChangeListener(checkedListener);
		((RadioButton)findViewById(R.id.RadioButtonOptionWireless)).setOnCheckedChangeListener(checkedListener);
		((RadioButton)findViewById(R.id.RadioButtonOptionDejaConnect)).setOnCheckedChangeListener(checkedListener);
		((RadioButton)findViewById(R.id.RadioButtonOptionNoPC)).setOnCheckedChangeListener(checkedListener);
		((RadioButton)findViewById(R.id.RadioButtonOptionBluetooth)).setOnCheckedChangeListener(checkedListener);
		((RadioButton)findViewById(R.id.RadioButtonOptionDejaCloud)).setOnCheckedChangeListener(checkedListener);

		// On the device family detected by this App check, the Bluetooth row and the type-6 row
		// are hidden.
		if(App.isBlackBerry(getContext()) == true) {
			findViewById(R.id.RelativeLayoutOptionBluetooth).setVisibility(View.GONE);
			findViewById(R.id.RelativeLayoutOptionDejaConnect).setVisibility(View.GONE);
		}
		
		initializeWizardViews();
		
		// With the newer interface, the type-6, Wireless and No PC rows are hidden.
		if(App.useInterfaceV4OrHigher(this.getContext()) == true) {
			findViewById(R.id.RelativeLayoutOptionDejaConnect).setVisibility(View.GONE);
			findViewById(R.id.RelativeLayoutOptionWireless).setVisibility(View.GONE);
			findViewById(R.id.RelativeLayoutOptionNoPC).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onNext() {
		super.onNext();
		Intent intent = null;

		// Routes on the UI's current code, not on m_lSyncType. -1 (nothing checked) matches no
		// case, so intent stays null and nothing starts.
		long lSyncType = getSyncTypeFromUI();
		
		switch((int)lSyncType) {
			case 1:		// USB
				intent = new Intent(this, WizardUsbSyncActivity.class);
				break;
			case 2:		// Wireless
				intent = new Intent(this, WizardWirelessSyncActivity.class);
				break;
			case 3:		// Wifi
				intent = new Intent(this, WizardWifiSyncActivity.class);
				break;
			case 6:		// DejaConnect
				intent = new Intent(this, WizardDejaConnectSyncActivity.class);
				break;
			case 7:		// Bluetooth
				intent = new Intent(this, WizardBluetoothSyncActivity.class);
				break;
			case 8:		// DejaCloud
				intent = new Intent(this, WizardCloudSyncActivity.class);
				break;
			// No PC skips connection setup and goes to the first import step still needed:
			// contacts, then events, then tablet mode or finish.
			case 5:		// No PC
				if(WizardImportContactsActivity.isImportContactsNeeded(getContext()) == true) {
					intent = new Intent(this, WizardImportContactsActivity.class);
				} else if(WizardImportEventsActivity.isImportEventsNeeded(getContext()) == true) {
					intent = new Intent(this, WizardImportEventsActivity.class);
				} else {
					if(DejaLink.isDeviceTabletSized(this) == true) {
						intent = new Intent(this, WizardTabletModeActivity.class);
					} else {
						intent = new Intent(this, WizardFinishActivity.class);
					}
				}
				break;
		}
		
		if(intent != null) {
			// This screen's own extras are copied after syncType, and putExtras overwrites
			// matching keys, so an incoming syncType value takes precedence.
			intent.putExtra("syncType", lSyncType);
			if(getIntent().getExtras() != null) {
				intent.putExtras(getIntent().getExtras());
			}
			startActivity(intent);		
		}
	}
	
	/**
	 * Checks the buttons in a fixed order and returns the code of the first checked one: 1, 3, 2,
	 * 6, 7, 8, 5. Returns -1 when none is checked.
	 */
	protected long getSyncTypeFromUI() {
		long lSyncType = -1;
		
		if(((RadioButton)findViewById(R.id.RadioButtonOptionUsb)).isChecked() == true) {
			lSyncType = 1;	
		} else if(((RadioButton)findViewById(R.id.RadioButtonOptionWifi)).isChecked() == true) {
			lSyncType = 3;	
		} else if(((RadioButton)findViewById(R.id.RadioButtonOptionWireless)).isChecked() == true) {
			lSyncType = 2;	
		} else if(((RadioButton)findViewById(R.id.RadioButtonOptionDejaConnect)).isChecked() == true) {
			lSyncType = 6;	
		} else if(((RadioButton)findViewById(R.id.RadioButtonOptionBluetooth)).isChecked() == true) {
			lSyncType = 7;	
		} else if(((RadioButton)findViewById(R.id.RadioButtonOptionDejaCloud)).isChecked() == true) {
			lSyncType = 8;	
		} else if(((RadioButton)findViewById(R.id.RadioButtonOptionNoPC)).isChecked() == true) {
			lSyncType = 5;	
		}
		
		return(lSyncType);
	}

	@Override
	protected void verifyNextButton() {
		super.load();

		// Next is enabled only while some option is checked.
		if(getSyncTypeFromUI() == -1) {
			findViewById(R.id.ButtonNext).setEnabled(false);			
		} else {
			findViewById(R.id.ButtonNext).setEnabled(true);			
		}
	}
	
	@Override
	protected void load() {
		super.load();
		
		// The saved choice is used only while nothing is chosen in memory; later loads keep
		// m_lSyncType. With no saved preference, the default 8 checks the last button in the list.
		if(m_lSyncType < 0) {
			m_lSyncType = App.getPrefLong("syncType", 8);
		}
		
		loadSyncType(m_lSyncType);
	}
	
	/**
	 * Inverse of getSyncTypeFromUI. Checking a button triggers the shared listener, which unchecks
	 * the rest and updates Next. Unknown codes leave the UI unchanged.
	 */
	private void loadSyncType(long lSyncType) {
		switch((int)lSyncType) {
			case 1:		// USB
				((RadioButton)findViewById(R.id.RadioButtonOptionUsb)).setChecked(true);
				break;				
			case 3:		// Wifi
				((RadioButton)findViewById(R.id.RadioButtonOptionWifi)).setChecked(true);
				break;				
			case 2:		// Wireless
				((RadioButton)findViewById(R.id.RadioButtonOptionWireless)).setChecked(true);
				break;				
			case 6:		// DejaConnect
				((RadioButton)findViewById(R.id.RadioButtonOptionDejaConnect)).setChecked(true);
				break;				
			case 5:		// No PC
				((RadioButton)findViewById(R.id.RadioButtonOptionNoPC)).setChecked(true);
				break;		
			case 7:		// Bluetooth
				((RadioButton)findViewById(R.id.RadioButtonOptionBluetooth)).setChecked(true);
				break;		
			case 8:		// DejaCloud
				((RadioButton)findViewById(R.id.RadioButtonOptionDejaCloud)).setChecked(true);
				break;		
		}		
	}
	
	/**
	 * Unchecks every listed button except skip; passing null unchecks all of them. Each change
	 * passes through the shared listener.
	 */
	private void uncheckAllButtons(CompoundButton skip) {
		int iCount = this.m_arrayRadioButtons.size();

		for(int i=0; i < iCount; i++) {
			CompoundButton button;
			
			button = (CompoundButton)this.m_arrayRadioButtons.get(i);
			if(button != skip) {
				button.setChecked(false);
			}
		}
	}
}
