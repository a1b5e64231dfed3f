/*
 * Shows the legacy data restore screen and reports back through MigrationStatus. Leaving by Back
 * or by the action bar Up button changes a saved import_completed status to restored before
 * finishing; any other status is left as it is. As a MigrateFragment.StatusMessenger it ignores
 * status messages.
 */
package com.melletor.karttaselain.migration;

import com.melletor.karttaselain.migration.status.MigrationStatus;
import ui.themed.ThemedActivity;

import android.os.Bundle;
import android.view.MenuItem;

import com.melletor.karttaselain.R;
import com.melletor.karttaselain.ui.welcome.MigrateFragment;

public class RestoreLegacyDbActivity extends ThemedActivity implements MigrateFragment.StatusMessenger
{
    @Override
    public void showMessage(String message)
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        markRestoredAndFinish();
    }

    private void markRestoredAndFinish()
    {
        String status = MigrationStatus.getStatus(this);
        if ("import_completed".equals(status))
        {
            MigrationStatus.setStatus(this, "restored");
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Enables the Up arrow that onOptionsItemSelected handles as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.restore_legacy_db_activity);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                markRestoredAndFinish();
        }

        return super.onOptionsItemSelected(item);
    }
}
