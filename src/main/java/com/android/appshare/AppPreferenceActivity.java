package com.android.appshare;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings that AppShareUtil reads: auto-update, update reminders and list refresh, each for
 * wifi and for mobile data.
 */
public class AppPreferenceActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
