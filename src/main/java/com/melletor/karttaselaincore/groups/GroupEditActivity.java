/*
 * Hosts the screen for creating or editing a group. The static starters open it either with no
 * extras (create) or with a group id extra (edit), and onCreate switches the title only when that
 * extra is present. It also receives the button callbacks of message dialogs and passes a positive
 * answer on the delete or leave confirmation to the listener that the hosted fragment registers.
 * The Up arrow closes the screen.
 */
package com.melletor.karttaselaincore.groups;

import ui.themed.ThemedActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import app.resources.ids.LayoutResources;
import app.resources.ids.StringIds;

import com.melletor.karttaselaincore.utils.MessageDialogFragment;

public class GroupEditActivity extends ThemedActivity implements MessageDialogFragment.DialogListener {

    public interface GroupActionListener {
        void onDeleteConfirmed();
        void onLeaveConfirmed();
    }

    /**
     * Intent extra key. Its presence marks edit mode, and the fragment reads the same key to load
     * the group.
     */
    static String extraGroupId = "extra_group_id";
    /**
     * Set by the hosted fragment in its onCreateView. Until then it is null, and confirmations are
     * dropped.
     */
    private GroupActionListener listener;

    public static void startCreate(Context context) {
        context.startActivity(new Intent(context, GroupEditActivity.class));
    }

    public static void startEdit(Context context, String groupId) {
        Intent intent = new Intent(context, GroupEditActivity.class);
        intent.putExtra(extraGroupId, groupId);
        context.startActivity(intent);
    }

    public void setActionListener(GroupActionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(LayoutResources.activity_group_edit);

        if (getIntent().hasExtra(extraGroupId)) {
            setTitle(StringIds.edit_group_title);
        }
    }

    @Override
    public void onPositiveClicked(String dialogTag, String dialogValue, String dialogValue2) {
        // These tags must match the ones the fragment uses when it shows the confirmation dialogs.
        // Any other tag is ignored.
        if (dialogTag.equals("dialog_confirm_delete_group")) {
            if (listener != null) {
                listener.onDeleteConfirmed();
            }
        } else if (dialogTag.equals("dialog_confirm_leave_group")) {
            if (listener != null) {
                listener.onLeaveConfirmed();
            }
        }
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

        switch(item.getItemId()) {
            case android.R.id.home:
                // Up closes the activity. The event is still passed on to super.
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
