package com.elnoria.usbgraphics.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.elnoria.usbgraphics.R;

/** Edits the default shared preferences that MainActivity reads under its PREF_* keys. */
public class AppOptions extends PreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
