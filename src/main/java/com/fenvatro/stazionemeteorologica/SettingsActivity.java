package com.fenvatro.stazionemeteorologica;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The preferences the tabs and the widget read, kept in the default SharedPreferences.
 */
public class SettingsActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
