/*
 * Shows a sign-in form that can switch to a sign-up form, checks that both fields are filled, and
 * hands a LoginTask or RegisterTask to KarttaselainBackendRequestIntentService while a progress
 * dialog is shown. The service reports back through a local broadcast with action
 * "karttaselain_backend_request_complete"; the receiver matches the request by tag, removes the
 * progress dialog and either stores the new session and closes the screen or reports the error.
 * updateFormState redraws the form from registerMode and passwordVisible, and is called after each
 * change to them and around each request. The receiver is registered in onCreate and unregistered
 * in onDestroy.
 */
package com.melletor.karttaselain.ui.main;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.autofill.HintConstants;
import androidx.core.util.Pair;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melletor.karttaselain.R;
import com.melletor.karttaselaincore.backend.BackendResult;
import com.melletor.karttaselaincore.backend.KarttaselainBackendRequestIntentService;
import com.melletor.karttaselaincore.backend.LoginTask;
import com.melletor.karttaselaincore.backend.RegisterTask;
import com.melletor.karttaselaincore.map.MapSessionManager;
import com.melletor.karttaselaincore.utils.DialogUtils;
import com.melletor.karttaselaincore.utils.MessageDialogFragment;
import app.core.SettingsStore;
import subscription.SubscriptionStatus;
import ui.themed.ThemedActivity;

import org.json.JSONArray;

public class LoginActivity extends ThemedActivity implements MessageDialogFragment.DialogListener {

    /**
     * Flipped by the register link; updateFormState uses it to choose button text, link text,
     * which extra views are visible and which autofill hints apply.
     */
    boolean registerMode = false;
    /**
     * Flipped by the eye button; updateFormState maps it to the eye icon and to a visible or
     * masked password input type.
     */
    boolean passwordVisible = false;

    /**
     * Receives completion broadcasts from the backend service; the tag tells a login result from a
     * register result, and broadcasts with any other tag are ignored.
     */
    private BroadcastReceiver requestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("karttaselain_backend_request_complete")) {
                String tag = intent.getStringExtra("extra_tag");
                if ("task_login".equals(tag)) {
                    // Refreshes the form first so the sign-in button's enabled state reflects that
                    // the request has finished.
                    updateFormState();
                    MessageDialogFragment.removeDialog(getSupportFragmentManager(), "dialog_logging_in");
                    // The request object comes back with the broadcast, and on success the login
                    // response, settings and subscription status are read from it.
                    LoginTask task = (LoginTask) intent.getSerializableExtra("extra_request");
                    BackendResult result = (BackendResult) intent.getSerializableExtra("extra_result");

                    if (result == BackendResult.Success) {
                        onLoginSuccess(
                                task.getLoginResponse().user_id,
                                task.getLoginResponse().auth_token,
                                task.getLoginResponse().email,
                                task.getLoginResponse().email_confirmed,
                                task.getSettings(),
                                task.getSubscriptionTokenStatus());
                    } else {
                        // Any result other than Success goes to onAuthError, which either closes
                        // the screen or shows an error dialog.
                        onAuthError(result);
                    }
                } else if ("task_register".equals(tag)) {
                    updateFormState();
                    MessageDialogFragment.removeDialog(getSupportFragmentManager(), "dialog_logging_in");
                    RegisterTask task = (RegisterTask) intent.getSerializableExtra("extra_request");
                    BackendResult result = (BackendResult) intent.getSerializableExtra("extra_result");

                    if (result == BackendResult.Success) {
                        // A successful registration stamps the current time before following the
                        // same session setup as a login.
                        SettingsStore.setEmailLastConfirmRemindTime(LoginActivity.this, System.currentTimeMillis());
                        onLoginSuccess(
                                task.getLoginResponse().user_id,
                                task.getLoginResponse().auth_token,
                                task.getLoginResponse().email,
                                task.getLoginResponse().email_confirmed,
                                task.getSettings(),
                                task.getSubscriptionTokenStatus());

                    } else {
                        onAuthError(result);
                    }
                }
            }
        }
    };

    @Override
    public void onPositiveClicked(String tag, String arg1, String arg2) {
        // Only the update-required dialog has a positive action here; other tags do nothing.
        switch (tag) {
            case "dialog_update_required":
                String appPackageName = getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                finish();
                break;
        }
    }

    @Override
    public void onNegativeClicked(String tag, String arg1) {
        // Declining the required update closes the screen without opening the store.
        switch (tag) {
            case "dialog_update_required":
                finish();
                break;
        }
    }

    @Override
    public void onNeutralClicked(String tag, String arg1, String arg2) {
    }

    @Override
    public void onCancelled(String tag, String arg1) {
    }

    // Returns the trimmed username and password, or null (with field errors shown) if either is empty.
    private Pair<String, String> validateCredentials() {
        EditText usernameView = findViewById(R.id.username);
        EditText passwordView = findViewById(R.id.password);
        String username = usernameView.getText().toString().trim();
        String password = passwordView.getText().toString().trim();

        // Both fields are checked before returning, so empty username and empty password errors
        // appear together; because of the trim, input of only spaces counts as empty.
        boolean error = false;
        if (username.length() == 0) {
            usernameView.setError(getString(R.string.cant_be_empty));
            error = true;
        } else {
            usernameView.setError(null);
        }

        if (password.length() == 0) {
            passwordView.setError(getString(R.string.cant_be_empty));
            error = true;
        } else {
            passwordView.setError(null);
        }

        if (error) {
            return null;
        } else {
            return new Pair<>(username, password);
        }
    }

    /**
     * Stores the server settings before MapSessionManager.applySettings receives the user id,
     * token and email, then closes the screen and shows a toast.
     */
    private void onLoginSuccess(String authUserId, String authToken, String email, boolean emailConfirmed, JSONArray settings, SubscriptionStatus subscriptionStatus) {

        SettingsStore.updateCoreSettings(this, settings.toString());
        MapSessionManager.applySettings(this, authUserId, authToken, email, emailConfirmed);
        finish();
        Toast.makeText(this, getString(R.string.logged_in_successfully), Toast.LENGTH_SHORT).show();

        // The flag is written on every successful login, so a true value from an earlier account
        // is reset to false unless the server reports the subscription as attached to another
        // account.
        if (subscriptionStatus == SubscriptionStatus.subscription_attached_to_another_account) {
            SettingsStore.setSubscriptionTokenAttachedToAnotherAccount(this, true);
        } else {
            SettingsStore.setSubscriptionTokenAttachedToAnotherAccount(this, false);
        }
    }

    /**
     * TooOldApplicationVersion marks an application update as required and closes without a
     * dialog; other results show their description, and no dialog appears when the description is
     * null.
     */
    private void onAuthError(BackendResult result) {
        if (result.equals(BackendResult.TooOldApplicationVersion)) {
            SettingsStore.setApplicationUpdateRequired(this, true);
            finish();
        } else {
            String errorDescription = result.getErrorDescription(this);
            if (errorDescription != null) {
                MessageDialogFragment.showTextDialog(getSupportFragmentManager(), "dialog_login_failed", errorDescription, getString(R.string.ok), null);
            }
        }
    }

    /**
     * Hides the keyboard, shows the progress dialog, enqueues the request tagged "task_login", and
     * then refreshes the form so the button state reflects the queued request.
     */
    private void startLogin(Pair<String, String> creds) {
        InputMethodManager inputManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

        // The "dialog_logging_in" tag is shared with registration, and the receiver removes the
        // dialog by this tag when either request finishes.
        MessageDialogFragment.showDialogWithOptions(getSupportFragmentManager(), "dialog_logging_in", null, null, null, getString(R.string.logging_in), null, null, null, null, true, false);
        KarttaselainBackendRequestIntentService.enqueueRequest(this, "task_login", new LoginTask(creds.first, creds.second));
        updateFormState();
    }

    /**
     * Same sequence as startLogin, but with the registering text and the "task_register" tag the
     * receiver matches.
     */
    private void startRegister(Pair<String, String> creds) {
        InputMethodManager inputManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

        MessageDialogFragment.showDialogWithOptions(getSupportFragmentManager(), "dialog_logging_in", null, null, null, getString(R.string.registering), null, null, null, null, true, false);
        KarttaselainBackendRequestIntentService.enqueueRequest(this, "task_register", new RegisterTask(creds.first, creds.second));
        updateFormState();
    }

    /**
     * Clears field errors and the checkbox warning on each call, so anything that runs
     * updateFormState also drops errors shown by validateCredentials.
     */
    private void updateFormState() {
        EditText username = findViewById(R.id.username);
        EditText password = findViewById(R.id.password);

        username.setError(null);
        password.setError(null);
        findViewById(R.id.checkBoxEnabledWarning).setVisibility(View.GONE);

        TextView registerLink = findViewById(R.id.registerLink);
        Button loginButton = findViewById(R.id.signIn);
        if (registerMode) {
            loginButton.setText(R.string.sign_up);

            findViewById(R.id.confirmPassword).setVisibility(View.VISIBLE);
            findViewById(R.id.forgotPassword).setVisibility(View.GONE);

            // Html.fromHtml turns the appended font markup into styled text, so the action word
            // shows in bold and color after the prompt.
            registerLink.setText(Html.fromHtml(getString(R.string.alreadyRegistered) + " <font color=#009245><b>" + this.getString(R.string.sign_in) + "</b></font>"));

            // setAutofillHints exists only from API 26, so older devices skip the hints; sign-up
            // mode asks for new-username and new-password hints.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                username.setAutofillHints(HintConstants.AUTOFILL_HINT_NEW_USERNAME);
                password.setAutofillHints(HintConstants.AUTOFILL_HINT_NEW_PASSWORD);
            }
        } else {
            loginButton.setText(R.string.sign_in);

            findViewById(R.id.confirmPassword).setVisibility(View.GONE);
            findViewById(R.id.forgotPassword).setVisibility(View.VISIBLE);

            registerLink.setText(Html.fromHtml(getString(R.string.dontHavePassword) + " <font color=#009245><b>" + this.getString(R.string.sign_up) + "</b></font>"));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                username.setAutofillHints(View.AUTOFILL_HINT_USERNAME);
                password.setAutofillHints(View.AUTOFILL_HINT_PASSWORD);
            }
        }
        registerLink.requestLayout();

	    // The button stays disabled while the service's current tag is "task_register", and it is
	    // enabled again on the call made when that request completes.
	    if(KarttaselainBackendRequestIntentService.isCurrentTag("task_register")) {
		    loginButton.setEnabled(false);
	    } else {
		    loginButton.setEnabled(true);
	    }
        findViewById(R.id.constraintLayout).requestLayout();

        ((ImageView)findViewById(R.id.showPasswordButton)).setImageResource(passwordVisible ? R.drawable.ic_eye_on : R.drawable.ic_eye_off);
        // Rebuilding the input type from passwordVisible switches between plain and masked
        // password text; the eye click handler then moves the cursor back to the end.
        password.setInputType(InputType.TYPE_CLASS_TEXT | (passwordVisible ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
    }

    /**
     * Wires the field, link, checkbox and button listeners, draws the initial form, registers the
     * backend receiver, and shows the update-required dialog when configuration says an update is
     * needed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        EditText username = findViewById(R.id.username);
        username.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Typing into a field clears its error at once instead of waiting for the next
                // submit.
                username.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        EditText password = findViewById(R.id.password);
        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                password.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        findViewById(R.id.showPasswordButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passwordVisible = !passwordVisible;
                updateFormState();
                // Keeps the cursor at the end of the password after updateFormState has replaced
                // the input type.
                password.setSelection(password.getText().length());
            }
        });
        findViewById(R.id.forgotPasswordLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.login_forgot_password_url)));
                startActivity(intent);
            }
        });
        findViewById(R.id.registerLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The returned pair is discarded, and the updateFormState call below clears any
                // errors this sets.
                validateCredentials();
                if (!registerMode) {
                    registerMode = true;
                    updateFormState();
                } else {
                    registerMode = false;
                    updateFormState();
                }
            }
        });
        CheckBox checkBox = findViewById(R.id.checkBox);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any click on the checkbox hides the warning, whether it is being checked or
                // unchecked.
                findViewById(R.id.checkBoxEnabledWarning).setVisibility(View.GONE);
            }
        });
        Button button = findViewById(R.id.signIn);
        button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In sign-up mode the checkbox must be checked first; otherwise the
                        // warning is shown and the fields are not validated. Registration or login
                        // starts only when validateCredentials returns a non-null pair.
                        if (registerMode) {
                            if (!checkBox.isChecked()) {
                                findViewById(R.id.checkBoxEnabledWarning).setVisibility(View.VISIBLE);
                                return;
                            } else {
                                findViewById(R.id.checkBoxEnabledWarning).setVisibility(View.GONE);
                            }

                            Pair<String, String> creds = validateCredentials();
                            if (creds != null) {
                                startRegister(creds);
                            }
                        } else {
                            Pair<String, String> creds = validateCredentials();
                            if (creds != null) {
                                startLogin(creds);
                            }
                        }
                    }
                }
        );
        TextView termsLink = findViewById(R.id.termsLink);
        termsLink.setText(Html.fromHtml(getResources().getString(R.string.termsOfService)));
        // LinkMovementMethod makes the links in the HTML terms text tappable.
        termsLink.setMovementMethod(LinkMovementMethod.getInstance());
        updateFormState();

        // The filter admits only the completion action, so the receiver's action check always
        // matches broadcasts delivered through this registration.
        IntentFilter myFilter = new IntentFilter();
        myFilter.addAction("karttaselain_backend_request_complete");
        LocalBroadcastManager.getInstance(this).registerReceiver(requestReceiver, myFilter);

        // The dialog's buttons come back through onPositiveClicked and onNegativeClicked under the
        // "dialog_update_required" tag.
        if (SettingsStore.isAppConfigurationUpdateRequired(this)) {
            DialogUtils.showUpdateRequiredDialog(this.getSupportFragmentManager(), this);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(requestReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow, enabled in onCreate, closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
