package com.Branedor.PickinAndGrinninSongbook;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.Branedor.PickinAndGrinninSongbook.helper.PreferenceHelper;

/**
 * Hosts myPreferenceFragment and hands its last reported result code back to the caller whenever
 * this screen closes, whether by the toolbar arrow, the back key or a fragment request.
 */
public class SettingsActivity extends AppCompatPreferenceActivity implements myPreferenceFragment.OnRequestFinishPrefsListener,
                                                                             myPreferenceFragment.OnCommunicateResultCode {

    // SettingsActivity
    //
    // PURPOSE: Main activity for settings. Communicates with preference fragment to save
    // results of preference settings and decide if activity should finish
    //
    // PUBLIC METHODS:
    //  - onRequestFinish: Saves result of activity and finishes it
    //  - communicateResultCode: Receives final result code from preference fragment

    // Data
    private int resultCode = -1;
    private String RESULT_CODE_ID = "resultCodeID";

    // End Data

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Always apply color scheme before super.onCreate
		PreferenceHelper.applyColorScheme(this);//-Call before onCreate

		super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_layout);

        final Toolbar toolbar = findViewById(R.id.settings_toolbar);
        toolbar.setTitle(getString(R.string.action_settings));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishPreferences();
            }
        });
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_18dp);
        toolbar.setNavigationContentDescription(R.string.toolbarBackDesc);


        if (savedInstanceState != null) {
            String temp = savedInstanceState.getString(RESULT_CODE_ID);
            // Restore result code
            if (temp != null) {
                resultCode = Integer.parseInt(temp);
            }
        }
	}

    /**
     * The fragment recreates this activity after a color scheme change, so saving the code here
     * carries that 2 across the recreation. The default -1 is not written, and a restore then
     * leaves the field at -1.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Save result code
        if (resultCode != -1) {
            outState.putString(RESULT_CODE_ID, Integer.toString(resultCode));
        }
    }

    @Override
	public void onRequestFinish() {
		// New activity not needed so finish the activity
        finishPreferences();
    }


    @Override
    public void communicateResultCode(int inResultCode) {
        resultCode = inResultCode;
    }

	@Override
	protected void onDestroy() {

		super.onDestroy();

		PreferenceHelper.clearCache();
	}

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Only the first, non-repeated release of the back key closes the screen. It always goes
        // through finishPreferences so the result code is set.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            finishPreferences();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    private void finishPreferences() {
        Intent data = new Intent();
        // -1 equals Activity.RESULT_OK, so closing before any code is reported returns RESULT_OK.
        // The fragment reports 2 after a color scheme change and 3 for the song folder picker.
        setResult(resultCode, data);
        finish();
    }
}
