/*
 * Base class for wizard screens: onCreate saves the white theme, then calls initializeView, and
 * initializeWizardViews wires the Skip, Next and Done buttons to overridable hooks and colors the
 * title and button bar. On every resume, load runs and the Next label becomes "done" whenever
 * getIntentNext returns null. Next copies the current extras into the next screen's intent, so
 * choices pile up from screen to screen; with no next intent, finishWizard saves all collected
 * extras as preferences and returns to DejaLink. Skip only marks first setup as done and closes
 * the screen.
 */
package com.zaldanix.clusbsync.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ColorSettings;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.wizard.WizardFinishActivity;
import com.zaldanix.clusbsync.activities.wizard.WizardShortcutsActivity;
import com.zaldanix.clusbsync.helpers.Log;

import java.util.Iterator;
import java.util.Set;

public class BaseWizardActivity extends BaseActivity {
	public static final String _TAG = "BaseWizardActivity";
	public String TAG = _TAG;
	
	public BaseWizardActivity() {
		// The runtime subclass name is appended, e.g. "BaseWizardActivity:WizardFinishActivity".
		TAG = TAG + ":" + this.getClass().getSimpleName();
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		App.saveTheme(this, R.style.CLTheme_White);

		super.onCreate(savedInstanceState);

		initializeView();
	}

	@Override
	protected int calculateThemeID() {
		// Before interface V4 the theme is always white; from V4 on it follows the color setting.
		if (App.useInterfaceV4OrHigher(getContext()) == false)
			return R.style.CLTheme_White;

		if (App.Colors.isThemeWhite()) {
			return R.style.CLTheme_White;
		} else {
			return R.style.CLTheme_Black;
		}
	}
	
	protected void initializeWizardViews() {
		// Each button is optional, so a layout may leave out any of the three.
		if (findViewById(R.id.ButtonSkip) != null) {
			findViewById(R.id.ButtonSkip).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onSkip();
				}
			});
		}
		
		if (findViewById(R.id.ButtonNext) != null) {
			findViewById(R.id.ButtonNext).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onNext();
				}
			});
		}
		
		if (findViewById(R.id.ButtonDone) != null) {
			findViewById(R.id.ButtonDone).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onDone();
				}
			});
		}

		// The root must be a LinearLayout, or this cast throws ClassCastException.
		updateAllFonts((LinearLayout) findViewById(R.id.LinearLayoutRoot));
		
		verifyNextButton();

		// Unlike the buttons, the title and RelativeLayout01 are looked up without a null check,
		// so every wizard layout must contain them.
		findViewById(R.id.LinearLayoutTitle).setBackgroundColor(App.Colors.ColorDejaBlue);
		
		// So the below code colors the buttons
		boolean isInterface4OrHigher = App.useInterfaceV4OrHigher(getContext());
		if (isInterface4OrHigher) {
			findViewById(R.id.RelativeLayout01).setBackgroundColor(App.Colors.ColorMainScreenBackground);

			if (findViewById(R.id.linearLayoutButtonNextSkip) != null) {
				int colorBackground = App.Colors.ColorDejaBlue;
				// The text color contrasts with the bar: white on a dark color, black on a light
				// one.
				int colorText = ColorSettings.isColorDark(colorBackground) ? Color.WHITE : Color.BLACK;

				findViewById(R.id.linearLayoutButtonNextSkip).setBackgroundColor(colorBackground);

				if (findViewById(R.id.ButtonDone) != null && findViewById(R.id.ButtonDone) instanceof Button) {
					Button button = ((Button)findViewById(R.id.ButtonDone));

					button.setTextColor(colorText);
				}
				if (findViewById(R.id.ButtonNext) != null && findViewById(R.id.ButtonNext) instanceof Button) {
					Button button = ((Button)findViewById(R.id.ButtonNext));

					button.setTextColor(colorText);
				}
				if (findViewById(R.id.ButtonSkip) != null && findViewById(R.id.ButtonSkip) instanceof Button) {
					Button button = ((Button)findViewById(R.id.ButtonSkip));

					button.setTextColor(colorText);
				}

				if (findViewById(R.id.viewButtonDivider) != null)
					findViewById(R.id.viewButtonDivider).setBackgroundColor(colorText);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// load runs before the label refresh on every resume, including the first.
		load();

		updateNextFinish();
	}

	protected void verifyNextButton() {
		// Anywhere we have "Next", verify the button can go next
	}

	protected void load() {
		
	}
	
	protected void onDone() {
		
	}
	
	/**
	 * Sets firstSyncSetup to 1 and closes the screen without saving any wizard extras.
	 */
	protected void onSkip() {
		App.setPrefLong(getContext(), "firstSyncSetup", 1);
		finish();
	}
	
	protected Intent getIntentNext() {
		return null;
	}
	
	protected void fillIntentWithSettings(Intent intent) {
		
	}
	
	protected void onNext() {
		Intent intentNext = getIntentNext();
	
		if (intentNext != null) {
			fillIntentWithSettings(intentNext);

			// putExtras overwrites keys that are already present, so an incoming extra replaces a
			// value that fillIntentWithSettings just set under the same key.
			if (getIntent().getExtras() != null) {
				intentNext.putExtras(getIntent().getExtras());
			}
		}
	
		if (intentNext != null) {
			startActivity(intentNext);
		} else {
			finishWizard();
		}
	}
	
	/**
	 * Returns silently if the layout has no Next button.
	 */
	protected void setButtonTextNext(String text) {
		if (findViewById(R.id.ButtonNext) == null)
			return;
		if (App.isPlanPlus(getContext())) {
			((TextView)findViewById(R.id.ButtonNext)).setText(text);
		} else {
			((Button)findViewById(R.id.ButtonNext)).setText(text);
		}
	}
	
	protected void setButtonTextSkip(String text) {
		if (App.isPlanPlus(getContext())) {
			((TextView)findViewById(R.id.ButtonSkip)).setText(text);
		} else {
			((Button)findViewById(R.id.ButtonSkip)).setText(text);
		}
	}

	protected void saveWizardSettings() {
		Log.d(TAG, "saveWizardSettings()");

		if (App.DB == null) {
			Log.d(TAG, "Failed to save wizard settings, database not available");
			return;
		}

		// Every preference write below sits inside one transaction, and checkCommitPrefs runs only
		// after it ends.
		App.DB.beginTransaction("WizardFinishActivity.saveWizardSettings()");

		Intent intent=getIntent();
		Bundle extras=null;
		if (intent!=null)
			extras=intent.getExtras();

		Set<String> setKeys = null;
		Iterator<String> iterKeys = null;
		if (extras!=null)
			setKeys= extras.keySet();

		String key;
		if (setKeys!=null)
			iterKeys=setKeys.iterator();

		// If there is no intent, no extras or no keys, the loop is skipped, but the transaction is
		// still opened and closed.
		while (iterKeys!=null && iterKeys.hasNext())
		{
			key = iterKeys.next();
			// This key makes shortcuts instead of being stored as a preference.
			if (key.equalsIgnoreCase("extraDJOShortcuts") == true) {
				WizardShortcutsActivity.createShortcuts(this, extras.getString(key));
			} else {
				// Integers are widened to long, and other types such as booleans are dropped; e.g.
				// {"a":"x","n":5} stores string "a" and long 5 under "n".
				Object value=extras.get(key);
				if (value instanceof String)
					App.setPrefStr(key, (String)value);
				else if (value instanceof Long)
					App.setPrefLong(key, (Long)value);
				else if (value instanceof Integer)
					App.setPrefLong(key, (Integer)value);
			}
		}
		
		App.DB.endTransaction();

		App.DB.checkCommitPrefs(true);

		DejaLink.isTabletMode(this, true);
		
		// Now set the default accounts we just saved
		App.setDefaultAccounts(this.getContext());
	}
	
	protected void finishWizard() {
		Log.d(TAG, "finishWizard()");

		// Puts this screen's own choices into its intent before the extras are saved.
		fillIntentWithSettings(getIntent());
		saveWizardSettings();

		App.setPrefLong(getContext(), "firstSyncSetup", 1);

		Intent intent=new Intent(this, DejaLink.class);
		// CLEAR_TOP brings an existing DejaLink instance forward and removes the wizard screens
		// stacked above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);		
	}
	
	protected void finishWizardOld() {
		// Forwards all collected extras to WizardFinishActivity instead of saving them here.
		Intent intent=new Intent(this, WizardFinishActivity.class);
		
		if (getIntent().getExtras() != null) {
			intent.putExtras(getIntent().getExtras());
		}
		
		startActivity(intent);
	}
	
	protected void updateNextFinish() {
		// With no next screen, Next ends the wizard, so its label reads "done".
		if (getIntentNext() == null)
			setButtonTextNext(getString(R.string.wizard_done));
		else
			setButtonTextNext(getString(R.string.next));
	}
}
