/*
 * Hosts the settings screen: on creation it puts a SettingsFragment into the activity's content
 * area and then applies the settings theme.
 */
package com.melletor.karttaselain.ui.settings;

import ui.themed.ThemedActivity;

import android.os.Bundle;

import preferences.SettingsFragment;

import com.melletor.karttaselain.R;

public class SettingsActivity extends ThemedActivity {
   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();

        setTheme(R.style.ksSettingsActivityTheme);
    }
}
