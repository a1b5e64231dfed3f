package com.melletor.karttaselaincore.trackers;

import ui.themed.ThemedActivity;

import android.os.Bundle;
import android.view.MenuItem;

import com.melletor.karttaselaincore.utils.MessageDialogFragment;

/**
 * Hosts TrackerCreateFragment, which does the work. The fragment's progress and error dialogs
 * attach to this activity, so it takes their callbacks; none of them needs an action here.
 */
public class TrackerCreateActivity extends ThemedActivity implements MessageDialogFragment.DialogListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment retains its instance, so after a configuration change the restored one is
        // kept instead of adding a second.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new TrackerCreateFragment()).commit();
        }
    }

    @Override
    public void onPositiveClicked(String dialogTag, String dialogValue, String dialogValue2) {

    }

    @Override
    public void onNegativeClicked(String dialogTag, String dialogValue) {

    }

    @Override
    public void onNeutralClicked(String dialogTag, String dialogValue, String dialogValue2) {

    }

    @Override
    public void onCancelled(String dialogTag, String dialogValue) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation closes the screen, and the item is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
