package com.talvolix.HowtodrawAnime;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen; its "speed" list preference (milliseconds a frame, stored as a string in the
 * default preferences) is read by Step.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
