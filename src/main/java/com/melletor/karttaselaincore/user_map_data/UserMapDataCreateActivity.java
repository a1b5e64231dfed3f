/*
 * Hosts the screen for creating a user map layer: onCreate shows the themed layout with an up
 * arrow in the action bar, and tapping the up arrow finishes the activity. The
 * MessageDialogFragment.DialogListener callbacks are empty, so dialog button presses trigger
 * nothing here.
 */
package com.melletor.karttaselaincore.user_map_data;

import android.os.Bundle;
import android.view.MenuItem;

import app.resources.ids.LayoutResources;

import com.melletor.karttaselaincore.utils.MessageDialogFragment;

import ui.themed.ThemedActivity;

/**
 * Activity for creating user defined layer
 */
public class UserMapDataCreateActivity extends ThemedActivity implements MessageDialogFragment.DialogListener {

    @Override
    public void onCancelled(String dialogTag, String requestTag) {

    }

    @Override
    public void onNegativeClicked(String dialogTag, String requestTag) {

    }

    @Override
    public void onPositiveClicked(String dialogTag, String requestTag, String textInput) {

    }

    @Override
    public void onNeutralClicked(String dialogTag, String requestTag, String textInput) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.setContentView(LayoutResources.activityUserMapDataCreate);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // finish is called first, and the home item is still passed on to super afterwards.
        if (item.getItemId() == android.R.id.home) {

            // Close activity
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
