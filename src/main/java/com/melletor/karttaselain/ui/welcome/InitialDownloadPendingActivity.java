/*
 * Holds the user on a waiting screen until the first settings sync finishes, then moves on to
 * MainActivity. startSync stores optional markers in MapSessionManager and asks SyncHelper for a
 * settings sync. The outcome arrives as a local broadcast: success opens MainActivity, failure
 * shows a message chosen by network availability and reveals a retry button that runs startSync
 * again. onResume skips the wait once MQTT client credentials are stored.
 */
package com.melletor.karttaselain.ui.welcome;

import app.ui.dialog.AppFolders;
import app.ui.dialog.NetworkUtils;

import app.core.SettingsStore;

import app.map.MapPreferences;

import app.broadcast.LocalBroadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.melletor.karttaselain.R;
import com.melletor.karttaselain.ui.main.MainActivity;
import com.melletor.karttaselaincore.map.MapSessionManager;
import com.melletor.karttaselaincore.sync.SyncHelper;

import java.util.HashMap;

public class InitialDownloadPendingActivity extends FragmentActivity {
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            // On success this screen is finished so back navigation does not return to it.
            if(intent.getAction().equals("broadcast_settings_sync_succeeded")) {
                startActivity(new Intent(InitialDownloadPendingActivity.this, MainActivity.class));
                finish();
            } else if(intent.getAction().equals("broadcast_sync_failed")) {
               // A missing network gets its own message; any other failure gets the generic one.
               if (!NetworkUtils.isNetworkAvailable(InitialDownloadPendingActivity.this)) {
                   statusText.setText(R.string.sync_error_no_network_initial);
               } else {
                   statusText.setText(R.string.sync_error_unknown);
               }
                retryButton.setVisibility(View.VISIBLE);
            }
        }
    };
    private TextView statusText;
    private Button retryButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial_download_pending);
        statusText = findViewById(R.id.order_book_message);
        retryButton = findViewById(R.id.out_of_space_new_route_retry_button);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("broadcast_settings_sync_succeeded");
        intentFilter.addAction("broadcast_sync_failed");
        LocalBroadcast.getInstance(this).registerReceiver(syncReceiver, intentFilter);

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statusText.setText(R.string.sync_message);
                retryButton.setVisibility(View.GONE);
                startSync();
            }
        });

        // The first sync starts as soon as the screen is created; later attempts come only from
        // the retry button.
        startSync();
    }

    /**
     * The installation id is sent under "l_i" only when the prefs file exists and the id is
     * non-empty; otherwise the markers passed on are null.
     */
    private void startSync() {
        HashMap<String, String> markers = null;
        if (AppFolders.getPrefsFile(this).exists() && !TextUtils.isEmpty(MapPreferences.getInstallationId(this))) {
            markers = new HashMap<>();
            markers.put("l_i", MapPreferences.getInstallationId(this));
        }
        MapSessionManager.setMarkers(markers);
        SyncHelper.requestSettingsSync(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcast.getInstance(this).unregisterReceiver(syncReceiver);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // This check also runs right after onCreate, so with credentials already stored the screen
        // leaves at once, even though a sync was just requested.
        if (SettingsStore.hasMqttClientCredentials(this)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }
}
