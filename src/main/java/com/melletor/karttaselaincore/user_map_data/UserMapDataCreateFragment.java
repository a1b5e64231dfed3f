/*
 * Lets the user name a new user map layer and create it on the backend. Tapping create first
 * checks the feature subscription, then requires a non-empty upper-cased name, hides the keyboard,
 * shows a progress dialog tagged dialog_creating and starts CreateMapTask on the thread pool. The
 * task sends CreateUserMapDataRequest and, on success, polls MapSource for the new layer before
 * returning. Back on the main thread it removes the dialog, then either toasts, finishes the
 * activity with result 1 and broadcasts sync success, or shows an error. The fragment is retained
 * across configuration changes, and onResume shows a notice while the subscription is not valid.
 */
package com.melletor.karttaselaincore.user_map_data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.broadcast.LocalBroadcast;
import app.core.MapSource;
import app.core.SettingsStore;
import app.resources.ids.IdResources;
import app.resources.ids.LayoutResources;
import app.resources.ids.StringIds;
import app.ui.dialog.FeatureSubscriptionDialog;

import com.melletor.karttaselaincore.backend.BackendResult;
import com.melletor.karttaselaincore.backend.CreateUserMapDataRequest;
import com.melletor.karttaselaincore.utils.MessageDialogFragment;

/**
 * Fragment for creating user defined layer
 */
public class UserMapDataCreateFragment extends Fragment {

    private static final String TAG = UserMapDataCreateFragment.class.getSimpleName();

    EditText nameInput;

    Button createButton;

    CreateMapTask task;

    /**
     * Raw AsyncTask: the name string comes in as params[0], and the BackendResult goes out as
     * Object and is cast back in onPostExecute.
     */
    private class CreateMapTask extends AsyncTask {

        /**
         * Holds the application context passed by startCreation, so it stays usable after the
         * fragment's activity is gone.
         */
        private Context context;

        private CreateUserMapDataRequest request;

        private String mapName;

        // Find layer after successfully creating it
        MapSource layer;

        public CreateMapTask(Context context) {

            super();

            this.context = context;
        }

        @Override
        protected BackendResult doInBackground(Object... params) {

            mapName = (String)params[0];

            // Make backend request
            request = new CreateUserMapDataRequest(mapName);

            // Runs off the main thread; the result decides whether polling for the layer happens
            // at all.
            BackendResult userDataResult = request.perform(context);

            if (userDataResult.equals(BackendResult.Success)) {

                // Id of the map data the backend just created; the loop below looks it up locally.
                String id = request.getUserMapData().id;

                // Check that map layer is found
                int tries = 0;

                // Polls at most 40 times with 500 ms sleeps, so a layer that never appears costs
                // about 20 seconds before the task returns with layer still null.
                while (layer == null && tries < 40) {

                    MapSource l = MapSource.findById(context, id);

                    if (l == null) {

                        // Please wait for layer to sync

                        Log.d(TAG, "Waiting user map layer to synchronize: " + id);

                        try {

                            // An interrupted sleep is logged, and polling continues with the next
                            // try.
                            Thread.sleep(500);

                        } catch (InterruptedException e) {

                            e.printStackTrace();
                        }

                    } else {

                        Log.d(TAG, "User map layer synchronized: " + l.name);

                        layer = l;
                    }

                    ++tries;
                }
            }

            return userDataResult;
        }

        /**
         * Runs on the main thread through onPostExecute. There are three outcomes: success with a
         * found layer, a backend failure, and success whose layer never appeared within the
         * polling limit, which lands in the final else.
         */
        protected void handleResult(BackendResult result) {

            super.onPostExecute(result);

            // The progress dialog is removed first in every case; the failure branch then reuses
            // the same tag for the error dialog.
            MessageDialogFragment.removeDialog(UserMapDataCreateFragment.this.getFragmentManager(), "dialog_creating");

            if (result.equals(BackendResult.Success) && layer != null) {

                Toast.makeText(context, String.format(context.getString(StringIds.userMapDataCreated), layer.name), Toast.LENGTH_SHORT).show();

                // Close activity
                Activity act = UserMapDataCreateFragment.this.getActivity();

                // act is null when the fragment is detached; the toast and broadcast still run
                // with the application context.
                if (act != null) {

                    act.setResult(1);

                    act.finish();
                }

                // Broadcast sync success
                LocalBroadcast.getInstance(context).sendBroadcast(new Intent("broadcast_sync_succeeded"));

            } else if (!result.equals(BackendResult.Success)) {

                // Without an attached context the fragment cannot show a dialog, so a generic
                // toast replaces the detailed error.
                if (UserMapDataCreateFragment.this.getContext() == null) {

                    Toast.makeText(context, StringIds.userMapDataCreateFailed, Toast.LENGTH_LONG).show();

                } else {

                    MessageDialogFragment.showTextDialog(getFragmentManager(),
                            "dialog_creating",
                            result.getErrorDescription(UserMapDataCreateFragment.this.getContext()),
                            getString(StringIds.errorTitle),
                            null);
                }

            } else {

                Toast.makeText(context, StringIds.userMapDataCreateFailed, Toast.LENGTH_LONG).show();
            }

            // Cleared after every outcome.
            UserMapDataCreateFragment.this.task = null;
        }

        protected void handleProgress(Void... values) {

            super.onProgressUpdate(values);
        }

        /**
         * The raw overrides forward to typed helpers; handleProgress only calls through to super,
         * since no progress is ever published.
         */
        @Override
        protected void onPostExecute(Object result) {

            handleResult((BackendResult) result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {

            handleProgress((Void[])values);
        }
    }

    @Override
    public void onCreate(Bundle inst) {

        super.onCreate(inst);

        // The retained instance keeps the fragment and its running task across configuration
        // changes, so handleResult reaches the current activity through getActivity.
        this.setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater fl, ViewGroup parent, Bundle inst) {

        View v = fl.inflate(LayoutResources.fragmentUserMapDataCreate, parent, false);

        TextView text = (TextView)v.findViewById(IdResources.createInfoText);

        text.setMovementMethod(LinkMovementMethod.getInstance());

        text.setText(Html.fromHtml(getString(StringIds.userMapDataCreateInfo)));

        nameInput = (EditText)v.findViewById(IdResources.nameInput);

        // The AllCaps filter upper-cases typed text, so the name sent to the backend is uppercase.
        nameInput.setFilters(new InputFilter[] { new InputFilter.AllCaps() });

        createButton = (Button)v.findViewById(IdResources.createButton);

        createButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // When this returns true, creation stops here after the restriction dialog has
                // been shown.
                if (FeatureSubscriptionDialog.showIfFeatureRestricted(getContext(),
                        getFragmentManager(), FeatureSubscriptionDialog.FeatureContext.ModifyUserMapLayers)) {

                    return;
                }

                // Check that name has a value
                if (TextUtils.isEmpty(nameInput.getText().toString())) {

                    // An empty name sets an inline error and starts nothing; a name of only spaces
                    // passes, because TextUtils.isEmpty checks only the length.
                    nameInput.setError(getString(StringIds.nameRequired));

                } else {

                    nameInput.setError(null);

                    startCreation(nameInput.getText().toString());
                }
            }
        });

        return v;
    }

    private void startCreation(String name) {

        // Close keyboard
        InputMethodManager inputManager = (InputMethodManager)getContext().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Uses the activity's decor view token, so the fragment must be attached.
        inputManager.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);

        // Show the creating dialog
        MessageDialogFragment.showDialogWithOptions(getFragmentManager(),
                "dialog_creating",
                null,
                null,
                null,
                getString(StringIds.creatingUserMapData),
                null,
                null,
                null,
                null,
                true,
                true);

        // Start create map task
        task = new CreateMapTask(getContext().getApplicationContext());

        // THREAD_POOL_EXECUTOR runs the task in parallel instead of on AsyncTask's default serial
        // executor, so the polling of up to 20 seconds does not hold up other serial tasks.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, name);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onResume() {

        super.onResume();

        android.view.View v = this.getView();

        if (v != null) {

            // Checked on each resume, so the notice follows the current subscription state.
            View vd = (TextView)v.findViewById(IdResources.subscriptionNotice);

            if (!SettingsStore.isSubscriptionValid(getContext())) {

                vd.setVisibility(View.VISIBLE);

            } else {

                vd.setVisibility(View.GONE);
            }
        }
    }
}
