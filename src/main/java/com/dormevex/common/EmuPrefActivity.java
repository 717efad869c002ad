/*
 * Shows the preference screen from R.xml.preferences and always reports RESULT_OK; its reset entry
 * restores NetPlay's default sync frequency and rebuilds the screen.
 */
package com.dormevex.common;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.dormevex.netplay.NetPlayActivity;
import com.visualboy.advanced.nes.emulator.R;

/**
 * The preference screen. The game reads the preferences again when it comes back.
 */
public class EmuPrefActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPreferences();
    }

    @SuppressWarnings("deprecation")
    private void showPreferences() {
        // addPreferencesFromResource adds to the current tree, so it is cleared first; a rebuild
        // then shows fresh widgets with the current values.
        setPreferenceScreen(null);
        addPreferencesFromResource(R.xml.preferences);
        findPreference(getString(R.string.pref_key_reset)).setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        NetPlayActivity.setDefaultSyncFrequency(EmuPrefActivity.this);
                        showPreferences();
                        return true;
                    }
                });
        setResult(RESULT_OK);
    }
}
