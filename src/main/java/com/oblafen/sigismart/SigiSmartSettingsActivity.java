package com.oblafen.sigismart;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

/**
 * Settings screen: hosts the MaintainSigiSmartSettings preferences below an Up button.
 */
public class SigiSmartSettingsActivity extends AppCompatPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The settings' dialogs are shown on this screen.
        MaintainSigiSmartSettings.sigiSmartSettingsActivity = this;
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, MaintainSigiSmartSettings.GetMaintainSilencerSettingsInstance())
                .commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from the do-not-disturb access screen without access rolls the settings back.
        MaintainSigiSmartSettings.GetMaintainSilencerSettingsInstance().ResetRingerModeAndUnknownCallsSettings(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
