/*
 * Base for setup wizard screens. It saves the white theme before the base activity is created,
 * builds the view, and calls load() on every resume so a step refreshes whenever it returns.
 * initializeWizardViews connects whichever Skip, Next and Done buttons the layout holds to the
 * onSkip, onNext and onDone hooks. It also applies fonts and colours the title and button bar.
 * Skipping marks the first sync setup as done and closes the screen.
 */
package com.zaldanix.clusbsync;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BaseWizardActivity extends BaseActivity {
    public static final String TAG = "BaseWizardActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        App.saveTheme(this, R.style.CLTheme_White);
        super.onCreate(savedInstanceState);

        initializeView();
    }

    protected void initializeWizardViews()
    {
        // Each button is wired only if the layout contains it, so a step may leave any of the
        // three out.
        if(findViewById(R.id.ButtonSkip) != null) {
            findViewById(R.id.ButtonSkip).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This occurs when you click the button.
                    onSkip();
                }
            });
        }
        if(findViewById(R.id.ButtonNext) != null) {
            findViewById(R.id.ButtonNext).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This occurs when you click the button.
                    onNext();
                }
            });
        }
        if(findViewById(R.id.ButtonDone) != null) {
            findViewById(R.id.ButtonDone).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This occurs when you click the button.
                    onDone();
                }
            });
        }
        // The root, title and, on the newer interface, RelativeLayout01 views are not
        // null-checked, so wizard layouts must contain them.
        updateAllFonts((LinearLayout) findViewById(R.id.LinearLayoutRoot));
        verifyNextButton();
        findViewById(R.id.LinearLayoutTitle).setBackgroundColor(App.Colors.ColorDejaBlue);

        // On the newer interface the button bar takes the title highlight colour; button text and
        // divider turn white on a dark highlight and black on a light one.
        if(App.useInterfaceV4OrHigher(getContext())) {
            findViewById(R.id.RelativeLayout01).setBackgroundColor(App.Colors.ColorMainScreenBackground);

            if(findViewById(R.id.linearLayoutButtonNextSkip) != null) {
                int iHighlightColor = App.Colors.ColorDejaBlue;
                int iHighlightColorAccent = Color.BLACK;
                if (ColorSettings.isColorDark(iHighlightColor)) {
                    iHighlightColorAccent = Color.WHITE;
                }

                findViewById(R.id.linearLayoutButtonNextSkip).setBackgroundColor(iHighlightColor);

                View v = findViewById(R.id.ButtonDone);
                if(v != null && v instanceof Button)
                    ((Button)v).setTextColor(iHighlightColorAccent);
                v = findViewById(R.id.ButtonNext);
                if(v != null && v instanceof Button)
                    ((Button)v).setTextColor(iHighlightColorAccent);
                v = findViewById(R.id.ButtonSkip);
                if(v != null && v instanceof Button)
                    ((Button)v).setTextColor(iHighlightColorAccent);

                if(findViewById(R.id.viewButtonDivider) != null)
                    findViewById(R.id.viewButtonDivider).setBackgroundColor(iHighlightColorAccent);
            }
        }
    }

    @Override
    protected int calculateThemeID()
    {
        // White on the older interface; on the newer one it follows the app's white or black theme
        // setting.
        int iThemeID = R.style.CLTheme_White;

        if(App.useInterfaceV4OrHigher(getContext())) {
            if (App.Colors.isThemeWhite()) {
                iThemeID = R.style.CLTheme_White;
            } else {
                iThemeID = R.style.CLTheme_Black;
            }
        }

        return iThemeID;
    }

    @Override
    protected void onResume() {
        super.onResume();        
        load();
    }

    protected void load() {
    }

    protected void onSkip() {
        // Stores 1 under "firstSyncSetup" before closing.
        App.setPrefLong(getContext(), "firstSyncSetup", 1);

        finish();
    }
    protected void onNext() {
    }
    protected void onDone() {
    }

    protected void verifyNextButton() {
    }

    protected void setButtonTextNext(String s)
    {
        // Button is a TextView, so both branches set the text of the same ButtonNext view.
        if(App.isPlanPlus(getContext()))
            ((TextView)findViewById(R.id.ButtonNext)).setText(s);
        else
            ((Button)findViewById(R.id.ButtonNext)).setText(s);
    }

    protected void setButtonTextSkip(String s)
    {
        if(App.isPlanPlus(getContext()))
            ((TextView)findViewById(R.id.ButtonSkip)).setText(s);
        else
            ((Button)findViewById(R.id.ButtonSkip)).setText(s);
    }
}
