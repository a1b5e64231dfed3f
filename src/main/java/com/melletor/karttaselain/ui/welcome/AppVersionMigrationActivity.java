/*
 * Waits on screen while AppVersionMigrationIntentService migrates app data, then opens
 * MainActivity when the migration succeeds. onCreate registers a local receiver, reads the
 * service's current state to choose between progress and error text, and enqueues the service only
 * if it has never started. Results arrive as "migration_succeeded" or "migration_failed"
 * broadcasts, and the retry button enqueues the service again after a failure. The receiver stays
 * registered until onDestroy, so results that arrive while the screen is in the background still
 * update it.
 */
package com.melletor.karttaselain.ui.welcome;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.core.SettingsStore;

import com.melletor.karttaselain.R;
import com.melletor.karttaselain.db_migration.AppVersionMigrationIntentService;
import com.melletor.karttaselain.ui.main.MainActivity;

import app.broadcast.LocalBroadcast;

public class AppVersionMigrationActivity extends FragmentActivity {
    private TextView statusText;
    private TextView detailText;
    /**
     * Success replaces this screen with MainActivity. Failure shows the error, whose detail is
     * HTML and can contain links, and reveals the retry button.
     */
    private BroadcastReceiver migrationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("migration_succeeded")) {
                startActivity(new Intent(AppVersionMigrationActivity.this, MainActivity.class));
                finish();
            } else if (intent.getAction().equals("migration_failed")) {
                statusText.setText(getString(R.string.migration_failed));
                detailText.setText(Html.fromHtml(getString(R.string.migration_failed_detail)));
                retryButton.setVisibility(View.VISIBLE);
            }
        }
    };
    private Button retryButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("migration_succeeded");
        intentFilter.addAction("migration_failed");
        LocalBroadcast.getInstance(this).registerReceiver(migrationReceiver, intentFilter);

        // The theme depends on whether a custom name is stored and is set before setContentView,
        // so the layout inflates with it.
        setTheme(SettingsStore.hasCustomName(this) ? R.style.ksWelcomeActivityTheme : R.style.ksDefaultTheme_NoActionBar);

        setContentView(R.layout.activity_app_version_migration);
        retryButton = findViewById(R.id.out_of_space_new_route_retry_button);
        statusText = findViewById(R.id.app_version_migration_status_message);
        detailText = findViewById(R.id.app_version_migration_status_details);
        // Lets links in the HTML failure detail respond to taps.
        detailText.setMovementMethod(LinkMovementMethod.getInstance());
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns the screen to its in-progress look before enqueuing again; the outcome
                // comes back through migrationReceiver.
                retryButton.setVisibility(View.GONE);
                statusText.setText(getString(R.string.migrating_app_version));
                detailText.setText(getString(R.string.migrating_app_version_detail));
                AppVersionMigrationIntentService.enqueue(AppVersionMigrationActivity.this);
            }
        });
        // The service state outlives this activity, so a recreated screen starts from it: FAILED
        // shows the error and retry, and every other state shows progress.
        AppVersionMigrationIntentService.MigrationState migrationState = AppVersionMigrationIntentService.getState();
        if (migrationState == AppVersionMigrationIntentService.MigrationState.FAILED) {
            statusText.setText(getString(R.string.migration_failed));
            detailText.setText(Html.fromHtml(getString(R.string.migration_failed_detail)));
            retryButton.setVisibility(View.VISIBLE);
        } else {
            statusText.setText(getString(R.string.migrating_app_version));
            detailText.setText(getString(R.string.migrating_app_version_detail));
            retryButton.setVisibility(View.GONE);
        }
        // Only a migration that never started is enqueued here, so reopening the screen during a
        // run does not start a second one, and a failed run waits for the retry button.
        if (migrationState == AppVersionMigrationIntentService.MigrationState.NOT_STARTED) {
            AppVersionMigrationIntentService.enqueue(this);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcast.getInstance(this).unregisterReceiver(migrationReceiver);
        super.onDestroy();
    }
}
