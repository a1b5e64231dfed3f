/*
 * Keeps the user on a screen explaining that a network connection is needed until the app can move
 * on. It leaves by two routes. First, onResume checks stored MQTT client credentials (going to
 * MainActivity) and then network availability (going to InitialDownloadPendingActivity). Second, a
 * local broadcast receiver, registered in onCreate and unregistered in onDestroy, does the same
 * for the network-restored and settings-sync-succeeded broadcasts. launch passes the
 * is_first_start flag that picks the explanatory text. Each exit calls finish, so back navigation
 * does not return here.
 */
package com.melletor.karttaselain.ui.welcome;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melletor.karttaselain.R;
import com.melletor.karttaselain.ui.main.MainActivity;
import app.ui.dialog.NetworkUtils;

import app.core.SettingsStore;

public class NoNetworkActivity extends FragmentActivity {

    // Leaves this screen once the network is back or the settings have been synced
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registered in onCreate admits only these two actions, so one of the
            // branches matches each received intent.
            if (intent.getAction().equals("broadcast_network_connection_restored")) {
                startActivity(new Intent(NoNetworkActivity.this, InitialDownloadPendingActivity.class));
                finish();
            } else if (intent.getAction().equals("broadcast_settings_sync_succeeded")) {
                startActivity(new Intent(NoNetworkActivity.this, MainActivity.class));
                finish();
            }
        }
    };

    /**
     * Callers should start the screen through this method, because onCreate reads is_first_start
     * from the extras and assumes they exist.
     */
    public static void launch(Context currentContext, boolean isFirstStart) {
        Intent intent = new Intent(currentContext, NoNetworkActivity.class);
        intent.putExtra("is_first_start", isFirstStart);
        currentContext.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("broadcast_network_connection_restored");
        intentFilter.addAction("broadcast_settings_sync_succeeded");
        // The receiver is registered before the layout is built and kept until onDestroy, so
        // broadcasts that arrive while the activity is paused or stopped still navigate away.
        LocalBroadcastManager.getInstance(this).registerReceiver(networkReceiver, intentFilter);
        // getExtras returns null for an intent started without extras, which would fail here.
        boolean isFirstStart = getIntent().getExtras().getBoolean("is_first_start");
        setContentView(R.layout.activity_no_network);
        TextView welcomePageText = (TextView) findViewById(R.id.welcomePageText);
        if (isFirstStart) {
            welcomePageText.setText(getString(R.string.network_connection_required_text_first_use));
        } else {
            welcomePageText.setText(getString(R.string.network_connection_required_text));
        }
        NetworkUtils.startObserving(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(networkReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Credentials are checked before the network, so a user with stored credentials goes
        // straight to MainActivity even while offline.
        if (SettingsStore.hasMqttClientCredentials(this)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else if (NetworkUtils.isNetworkAvailable(this)) {
            startActivity(new Intent(this, InitialDownloadPendingActivity.class));
            finish();
        }
    }
}
