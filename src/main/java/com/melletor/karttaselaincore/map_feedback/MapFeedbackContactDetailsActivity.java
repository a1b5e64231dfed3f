/*
 * Fills three contact fields on create and wires the privacy link and two buttons. Save writes the
 * current texts at once. Clear only opens a confirmation dialog, and its positive answer arrives
 * in onPositiveClicked, matched by the dialog id. After either action the fields lose focus, a
 * toast confirms and the keyboard is hidden.
 */
package com.melletor.karttaselaincore.map_feedback;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melletor.karttaselaincore.utils.MessageDialogFragment;

import app.core.SettingsStore;
import res.Ids;
import res.Layouts;
import res.Strings;

import ui.themed.ThemedActivity;

/**
 * Edits contact username, email and phone kept in SettingsStore. Part of the privacy notice opens
 * the privacy policy dialog.
 */
public class MapFeedbackContactDetailsActivity extends ThemedActivity implements MessageDialogFragment.DialogListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(Layouts.activity_map_feedback_contact_details);

        // Resize mode shrinks the window when the keyboard opens, so the fields and buttons below
        // stay reachable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        final String privacyNoticeText = getString(Strings.privacy_notice);
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(privacyNoticeText);
        // The clickable part runs from just after the first "(" to the first ")" of the localized
        // notice, so "See the notice (privacy policy)." links "privacy policy". If the notice has
        // no ")" or it comes before the "(", setSpan throws.
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                MessageDialogFragment.showTextDialog(getSupportFragmentManager(), "dialog_privacy_link",
                        getString(Strings.privacy_policy),
                        getString(Strings.ok),
                        null);
            }
        }, privacyNoticeText.indexOf("(") + 1, privacyNoticeText.indexOf(")"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView privacyNoticeTextView = findViewById(Ids.privacy_notice_text);
        privacyNoticeTextView.setText(spannable);
        // LinkMovementMethod passes taps on the text to the ClickableSpan; without it the span
        // would not respond.
        privacyNoticeTextView.setMovementMethod(LinkMovementMethod.getInstance());

        final EditText usernameField = findViewById(Ids.contact_username);
        usernameField.setText(SettingsStore.getMapFeedbackContactName(this));

        final EditText emailField = findViewById(Ids.contact_email);
        emailField.setText(SettingsStore.getMapFeedbackContactEmail(this));

        final EditText phoneField = findViewById(Ids.contact_phone);
        phoneField.setText(SettingsStore.getMapFeedbackContactPhone(this));

        Button saveButton = findViewById(Ids.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores the texts as typed, so an empty field is saved as an empty string, while
                // Clear stores null.
                SettingsStore.setMapFeedbackContactName(MapFeedbackContactDetailsActivity.this, usernameField.getText().toString());
                SettingsStore.setMapFeedbackContactEmail(MapFeedbackContactDetailsActivity.this, emailField.getText().toString());
                SettingsStore.setMapFeedbackContactPhone(MapFeedbackContactDetailsActivity.this, phoneField.getText().toString());

                usernameField.clearFocus();
                emailField.clearFocus();
                phoneField.clearFocus();

                Toast.makeText(MapFeedbackContactDetailsActivity.this, getString(Strings.contact_details_saved), Toast.LENGTH_SHORT).show();
                // Hides the keyboard through the decor view's window token, which works whichever
                // field had focus.
                InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            }
        });

        Button clearButton = findViewById(Ids.clear_button);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing happens only after confirmation, in onPositiveClicked, matched by this
                // dialog id.
                MessageDialogFragment.showTextDialog(getSupportFragmentManager(), "dialog_confirm_clear_contact_details",
                        getString(Strings.confirm_clear_contact_details),
                        getString(Strings.clear),
                        getString(Strings.cancel));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Up navigation simply closes the screen.
        if (itemId == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPositiveClicked(String dialogId, String button1, String button2) {
        // Handles only the clear confirmation and ignores other dialog ids, such as the privacy
        // dialog's. The fields are looked up again because onCreate kept them only as local
        // variables.
        if ("dialog_confirm_clear_contact_details".equals(dialogId)) {
            final EditText usernameField = findViewById(Ids.contact_username);
            final EditText emailField = findViewById(Ids.contact_email);
            final EditText phoneField = findViewById(Ids.contact_phone);

            // Null is stored for each value before the fields are blanked.
            SettingsStore.setMapFeedbackContactName(this, null);
            SettingsStore.setMapFeedbackContactEmail(this, null);
            SettingsStore.setMapFeedbackContactPhone(this, null);

            usernameField.setText("");
            emailField.setText("");
            phoneField.setText("");

            usernameField.clearFocus();
            emailField.clearFocus();
            phoneField.clearFocus();

            Toast.makeText(this, getString(Strings.contact_details_cleared), Toast.LENGTH_SHORT).show();

            InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    @Override
    public void onNegativeClicked(String dialogId, String button1) {

    }

    @Override
    public void onCancelled(String dialogId, String button1) {

    }

    @Override
    public void onNeutralClicked(String dialogId, String button1, String button2) {

    }
}
