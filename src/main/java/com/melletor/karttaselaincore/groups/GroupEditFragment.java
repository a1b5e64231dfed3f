/*
 * Drives the group create/edit form. onCreateView loads the group named by the activity's intent
 * extra, where no extra means create mode. It then wires the fields and buttons for owner, member
 * or create mode and, in edit mode, starts a group-info fetch. Each action enqueues a tagged
 * request on the backend intent service, and most also show a progress dialog. Results return as a
 * local broadcast, and requestReceiver dispatches on the tag to update SyncDatabase and the views,
 * or to finish the activity. The receiver lives from onCreate to onDestroy, and setRetainInstance
 * keeps this instance, together with `group`, across configuration changes.
 */
package com.melletor.karttaselaincore.groups;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.sync.SyncDatabase;
import app.resources.ids.IdResources;
import app.resources.ids.LayoutResources;
import app.resources.ids.StringIds;

import com.melletor.karttaselaincore.backend.BackendResult;
import com.melletor.karttaselaincore.backend.KarttaselainBackendRequestIntentService;
import com.melletor.karttaselaincore.backend.CreateGroupRequest;
import com.melletor.karttaselaincore.backend.CreateJoinCodeRequest;
import com.melletor.karttaselaincore.backend.DeleteGroupRequest;
import com.melletor.karttaselaincore.backend.EditGroupRequest;
import com.melletor.karttaselaincore.backend.json.GroupInfoResponse;
import com.melletor.karttaselaincore.backend.json.GroupResponse;
import com.melletor.karttaselaincore.backend.GroupInfoRequest;
import com.melletor.karttaselaincore.backend.GroupLeaveTask;
import com.melletor.karttaselaincore.utils.DialogUtils;
import com.melletor.karttaselaincore.utils.MessageDialogFragment;

import app.groups.AnnotationGroup;
import groupdata.MemberListAdapter;

import java.util.concurrent.TimeUnit;

public class GroupEditFragment extends Fragment implements GroupEditActivity.GroupActionListener {

    EditText nameField;
    EditText descriptionField;
    Button saveButton;
    Button leaveOrDeleteButton;

    TextView joinCodeView;
    TextView statusView;
    TextView errorView;
    Button newJoinCodeButton;
    Button copyJoinCodeButton;
    LinearLayout membersLayout;

    /**
     * Loaded from SyncDatabase in onCreateView and re-read after a successful save. It is null in
     * create mode, and every mode check in this class depends on it.
     */
    private AnnotationGroup group;

    // Handles completed backend requests, dispatched by their tag
    private BroadcastReceiver requestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only this action is registered, so the check is a guard. Each branch casts the
            // request extra to the type that was enqueued under its tag.
            if (intent.getAction().equals("karttaselain_backend_request_complete")) {
                String tag = intent.getStringExtra("extra_tag");

                if ("request_create_group".equals(tag)) {
                    CreateGroupRequest request = (CreateGroupRequest) intent.getSerializableExtra("extra_request");
                    BackendResult result = (BackendResult) intent.getSerializableExtra("extra_result");

                    // The progress dialog is removed before the result is examined. A failure then
                    // reuses the same tag for the error dialog.
                    MessageDialogFragment.removeDialog(getFragmentManager(), "dialog_creating_group");

                    if (result.equals(BackendResult.Success)) {
                        // On success the group carried by the request is stored locally, and the
                        // screen closes.
                        SyncDatabase.getInstance(getContext()).insertGroup(request.getGroup());
                        Toast.makeText(getContext(), getString(StringIds.group_created), Toast.LENGTH_SHORT).show();
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.finish();
                        }
                    } else if (result.equals(BackendResult.UserNameNotSet)) {
                        // When no user name is set, two values are asked for and creation is
                        // retried with the original name and description. The two values are
                        // passed as the first name and email.
                        DialogUtils.showTwoFieldInputDialog(getContext(), new DialogUtils.OnInputsConfirmedListener() {
                            @Override
                            public void accept(String[] value) {
                                createGroup(request.groupName, request.groupDescription, value[0], value[1]);
                            }
                        });
                    } else {
                        // When the fragment is no longer attached, getContext() is null. In that
                        // case the receiver's own context shows a toast instead of an error
                        // dialog.
                        if (getContext() == null) {
                            Toast.makeText(context, StringIds.group_create_failed, Toast.LENGTH_LONG).show();
                        } else {
                            MessageDialogFragment.showTextDialog(getFragmentManager(),
                                    "dialog_creating_group",
                                    result.getErrorDescription(getContext()), getString(StringIds.error_dialog_title), null);
                        }
                    }
                } else if ("request_delete_group".equals(tag)) {
                    DeleteGroupRequest request = (DeleteGroupRequest) intent.getSerializableExtra("extra_request");
                    BackendResult result = (BackendResult) intent.getSerializableExtra("extra_result");

                    MessageDialogFragment.removeDialog(getFragmentManager(), "dialog_delete_group");

                    if (result.equals(BackendResult.Success)) {
                        // The server has deleted the group, so the local copy is removed and the
                        // screen closes.
                        SyncDatabase.getInstance(getContext()).deleteLocalGroup(request.getGroupId());
                        Toast.makeText(getContext(), getString(StringIds.group_deleted), Toast.LENGTH_SHORT).show();

                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.finish();
                        }
                    } else {
                        if (getContext() == null) {
                            Toast.makeText(context, StringIds.group_delete_failed, Toast.LENGTH_LONG).show();
                        } else {
                            MessageDialogFragment.showTextDialog(getFragmentManager(),
                                    "dialog_delete_group",
                                    result.getErrorDescription(getContext()), getString(StringIds.error_dialog_title), null);
                        }
                    }
                } else if ("request_save_group".equals(tag)) {
                    EditGroupRequest request = (EditGroupRequest) intent.getSerializableExtra("extra_request");
                    BackendResult result = (BackendResult) intent.getSerializableExtra("extra_result");

                    MessageDialogFragment.removeDialog(getFragmentManager(), "dialog_saving_group");

                    if (result.equals(BackendResult.Success)) {
                        // The saved group is written and then read back, so that hasUnsavedChanges
                        // compares the fields against the stored values and updateSaveButton can
                        // hide the button again.
                        GroupResponse groupResponse = request.getGroupResponse();
                        SyncDatabase.getInstance(getContext()).insertGroup(groupResponse);
                        group = SyncDatabase.getInstance(getContext()).getGroup(groupResponse.id);
                        updateSaveButton();
                        Toast.makeText(getContext(), getString(StringIds.group_saved), Toast.LENGTH_SHORT).show();
                    } else {
                        if (getContext() == null) {
                            Toast.makeText(context, StringIds.group_save_failed, Toast.LENGTH_LONG).show();
                        } else {
                            MessageDialogFragment.showTextDialog(getFragmentManager(),
                                    "dialog_saving_group",
                                    result.getErrorDescription(getContext()), getString(StringIds.error_dialog_title), null);
                        }
                    }
                } else if ("request_group_info".equals(tag)) {
                    GroupInfoRequest request = (GroupInfoRequest) intent.getSerializableExtra("extra_request");
                    BackendResult result = (BackendResult) intent.getSerializableExtra("extra_result");

                    // Info and join-code results both carry a GroupInfoResponse and are displayed
                    // by the same showGroupInfo.
                    GroupInfoResponse groupInfo = request.getGroupInfo();
                    showGroupInfo(result, groupInfo);
                } else if ("request_group_join_code".equals(tag)) {
                    CreateJoinCodeRequest request = (CreateJoinCodeRequest) intent.getSerializableExtra("extra_request");
                    BackendResult result = (BackendResult) intent.getSerializableExtra("extra_result");

                    GroupInfoResponse groupInfo = request.getGroupInfo();
                    showGroupInfo(result, groupInfo);
                } else if ("request_leave_group".equals(tag)) {
                    GroupLeaveTask request = (GroupLeaveTask) intent.getSerializableExtra("extra_request");
                    BackendResult result = (BackendResult) intent.getSerializableExtra("extra_result");

                    // The leave result is handled like delete: local copy removed on success,
                    // error dialog or toast on failure.
                    MessageDialogFragment.removeDialog(getFragmentManager(), "dialog_leave_group");

                    if (result.equals(BackendResult.Success)) {
                        SyncDatabase.getInstance(getContext()).deleteLocalGroup(request.getGroupId());
                        Toast.makeText(getContext(), getString(StringIds.group_left), Toast.LENGTH_SHORT).show();

                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.finish();
                        }
                    } else {
                        if (getContext() == null) {
                            Toast.makeText(context, StringIds.group_leave_failed, Toast.LENGTH_LONG).show();
                        } else {
                            MessageDialogFragment.showTextDialog(getFragmentManager(),
                                    "dialog_leave_group",
                                    result.getErrorDescription(getContext()),
                                    getString(StringIds.error_dialog_title),
                                    null
                            );
                        }
                    }
                }
            }
        }
    };

    /**
     * Hides the join code and shows a loading status until showGroupInfo handles the broadcast
     * result.
     */
    private void fetchGroupInfo(String groupId) {
        GroupInfoRequest groupInfoRequest = new GroupInfoRequest(groupId);
        KarttaselainBackendRequestIntentService.enqueueRequest(getContext(), "request_group_info", groupInfoRequest);
        joinCodeView.setVisibility(View.GONE);
        statusView.setText(StringIds.loading);
    }

    private void leaveGroup(String groupId) {
        // A progress dialog under this tag stays up until the receiver removes it for the
        // request_leave_group result.
        MessageDialogFragment.showDialogWithOptions(
                getFragmentManager(),
                "dialog_leave_group",
                null,
                null,
                null,
                getString(StringIds.leaving_group),
                null,
                null,
                null,
                null,
                true,
                false
        );

        GroupLeaveTask leaveTask = new GroupLeaveTask(groupId);
        KarttaselainBackendRequestIntentService.enqueueRequest(getContext(), "request_leave_group", leaveTask);
    }

    private void showGroupInfo(BackendResult result, GroupInfoResponse info) {
        // Results can arrive while the fragment is detached. In that state the views and getString
        // cannot be used, so nothing is updated.
        if (isAdded()) {
            // Shown again on either outcome, because requestJoinCode hides it while a request is
            // pending.
            newJoinCodeButton.setVisibility(View.VISIBLE);

            if (result.equals(BackendResult.Success)) {
                if (info.join_code != null) {
                    String getJoinCodeTimeRemaining = "";
                    if (info.join_code_time_remaining > 0) {
                        // Remaining milliseconds are converted to whole hours, rounded down. For
                        // example, 5,400,000 ms (90 min) shows 1, and 1,800,000 ms gives 0 hours
                        // and shows "<1". A value of zero or less leaves the hours text empty.
                        long hours = TimeUnit.MILLISECONDS.toHours(info.join_code_time_remaining);
                        if (hours > 0) {
                            getJoinCodeTimeRemaining = String.valueOf(hours);
                        } else {
                            getJoinCodeTimeRemaining = "<1";
                        }
                    }
                    joinCodeView.setText(info.join_code);
                    joinCodeView.setVisibility(View.VISIBLE);
                    this.statusView.setText(String.format(getString(StringIds.join_code_valid_hours), getJoinCodeTimeRemaining));
                    copyJoinCodeButton.setVisibility(View.VISIBLE);
                    // The listener is replaced on every answer, so the copy button always copies
                    // the code from the latest response.
                    copyJoinCodeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText(getString(StringIds.join_code_clip_label), info.join_code);
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(getContext(), StringIds.join_code_copied, Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    this.statusView.setText(StringIds.no_join_code);
                    joinCodeView.setVisibility(View.GONE);
                    copyJoinCodeButton.setVisibility(View.GONE);
                }

                // When members is null, rows from an earlier answer are left in place.
                if (info.members != null) {
                    MemberListAdapter adapter = new MemberListAdapter(getContext(),
                            LayoutResources.item_group_member, info.members);

                    // Each member row is built by the adapter and added directly to the linear
                    // layout, in place of the rows of an earlier answer.
                    membersLayout.removeAllViews();
                    for (int i = 0; i < adapter.getCount(); i++) {
                        View item = adapter.getView(i, null, membersLayout);
                        membersLayout.addView(item);
                    }
                }

                errorView.setVisibility(View.GONE);
            } else {
                this.statusView.setText(StringIds.loading_failed);
                joinCodeView.setVisibility(View.GONE);
                errorView.setText(StringIds.loading_failed);
                errorView.setVisibility(View.VISIBLE);
                copyJoinCodeButton.setVisibility(View.GONE);
            }
        }
    }

    private void requestJoinCode(String groupId) {
        // Both buttons are hidden while the request is pending, so the user cannot start a second
        // request.
        newJoinCodeButton.setVisibility(View.GONE);
        copyJoinCodeButton.setVisibility(View.GONE);

        CreateJoinCodeRequest joinCodeRequest = new CreateJoinCodeRequest(groupId);
        KarttaselainBackendRequestIntentService.enqueueRequest(getContext(), "request_group_join_code", joinCodeRequest);
        joinCodeView.setVisibility(View.GONE);
        statusView.setText(StringIds.loading);
    }

    private void saveGroup(String groupName, String groupDescription) {
        // The keyboard is hidden first so that it does not cover the progress dialog.
        hideKeyboard();

        MessageDialogFragment.showDialogWithOptions(
                getFragmentManager(),
                "dialog_saving_group",
                null,
                null,
                null,
                getString(StringIds.saving_group),
                null,
                null,
                null,
                null,
                true,
                false
        );

        // Only called from the save button when group is non-null, so group.id is available here.
        EditGroupRequest editGroupRequest = new EditGroupRequest(group.id, groupName, groupDescription);
        KarttaselainBackendRequestIntentService.enqueueRequest(getContext(), "request_save_group", editGroupRequest);
    }

    /**
     * firstname and email are null on the first attempt. They are filled in only by the retry
     * after a UserNameNotSet result.
     */
    private void createGroup(String groupName, String groupDescription, String firstname, String email) {
        hideKeyboard();

        MessageDialogFragment.showDialogWithOptions(
                getFragmentManager(),
                "dialog_creating_group",
                null,
                null,
                null,
                getString(StringIds.creating_group),
                null,
                null,
                null,
                null,
                true,
                false
        );

        CreateGroupRequest createGroupRequest = new CreateGroupRequest(groupName, groupDescription, firstname, email);
        KarttaselainBackendRequestIntentService.enqueueRequest(getContext(), "request_create_group", createGroupRequest);
    }

    private boolean hasUnsavedChanges() {
        boolean unsaved = false;

        // Returns false in create mode. It compares the stored name first, then the description,
        // against the current field text.
        if (group != null) {
            if (!group.name.equals(nameField.getText().toString())) {
                unsaved = true;
            } else if (!group.description.equals(descriptionField.getText().toString())) {
                unsaved = true;
            }
        }

        return unsaved;
    }

    private void hideKeyboard() {
        // The application context's input method service hides the keyboard for the activity
        // window, using the decor view's token.
        InputMethodManager imm = (InputMethodManager) getContext().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
    }

    private void deleteGroup(String groupId) {
        // The progress dialog is removed by the receiver when the request_delete_group result
        // arrives.
        MessageDialogFragment.showDialogWithOptions(
                getFragmentManager(),
                "dialog_delete_group",
                null,
                null,
                null,
                getString(StringIds.deleting_group),
                null,
                null,
                null,
                null,
                true,
                false
        );

        DeleteGroupRequest deleteGroupRequest = new DeleteGroupRequest(groupId);
        KarttaselainBackendRequestIntentService.enqueueRequest(getContext(), "request_delete_group", deleteGroupRequest);
    }

    /**
     * Called on every text change in owner mode and after a save. For an owner the button is shown
     * only while a field differs from the stored group; for a member it is always hidden. In
     * create mode its visibility is left as it is.
     */
    private void updateSaveButton() {
        if (group != null) {
            if (group.isOwner()) {
                if (hasUnsavedChanges()) {
                    saveButton.setVisibility(View.VISIBLE);
                } else {
                    saveButton.setVisibility(View.GONE);
                }
                saveButton.setText(StringIds.save);
            } else {
                saveButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDeleteConfirmed() {
        // Reached through the activity after a positive click on the delete confirmation. That
        // dialog is only offered in edit mode, so group is non-null.
        deleteGroup(group.id);
    }

    @Override
    public void onLeaveConfirmed() {
        // Reached the same way for the leave confirmation, which is only offered to non-owners.
        leaveGroup(group.id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps the same registered receiver across activity recreation, so a
        // result that arrives during a rotation is still handled.
        setRetainInstance(true);

        IntentFilter filter = new IntentFilter();
        filter.addAction("karttaselain_backend_request_complete");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(requestReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An id that is not found in SyncDatabase finishes the activity. The view is still built
        // with group null.
        if (getActivity().getIntent().hasExtra(GroupEditActivity.extraGroupId)) {
            String groupId = getActivity().getIntent().getStringExtra(GroupEditActivity.extraGroupId);
            group = SyncDatabase.getInstance(getContext()).getGroup(groupId);
            if (group == null) {
                getActivity().finish();
            }
        }

        View view = inflater.inflate(LayoutResources.fragment_group_edit, container, false);

        nameField = (EditText) view.findViewById(IdResources.group_name);
        descriptionField = (EditText) view.findViewById(IdResources.group_description);
        leaveOrDeleteButton = (Button) view.findViewById(IdResources.button_leave_or_delete);
        saveButton = (Button) view.findViewById(IdResources.button_save);
        joinCodeView = (TextView) view.findViewById(IdResources.join_code);
        statusView = (TextView) view.findViewById(IdResources.join_code_status);
        copyJoinCodeButton = (Button) view.findViewById(IdResources.button_copy_join_code);
        newJoinCodeButton = (Button) view.findViewById(IdResources.button_new_join_code);
        membersLayout = (LinearLayout) view.findViewById(IdResources.members_layout);
        errorView = (TextView) view.findViewById(IdResources.members_error);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name blocks the request and shows an error on the field instead. A
                // non-empty name clears that error.
                if (TextUtils.isEmpty(nameField.getText().toString())) {
                    nameField.setError(getString(StringIds.group_name_required));
                } else {
                    nameField.setError(null);
                    if (group != null) {
                        saveGroup(nameField.getText().toString(), descriptionField.getText().toString());
                    } else {
                        createGroup(nameField.getText().toString(),
                                descriptionField.getText().toString(), null, null);
                    }
                }
            }
        });

        if (group != null) {
            nameField.setText(group.name);
            descriptionField.setText(group.description);

            // Owners get editable fields watched for changes. Members get read-only fields, and
            // the button is relabelled to leave.
            if (group.isOwner()) {
                TextWatcher watcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        updateSaveButton();
                    }
                };

                nameField.addTextChangedListener(watcher);
                descriptionField.addTextChangedListener(watcher);
            } else {
                // Not focusable and without background, so the fields read as plain text.
                nameField.setFocusable(false);
                nameField.setBackground(null);
                descriptionField.setFocusable(false);
                descriptionField.setBackground(null);
                leaveOrDeleteButton.setText(StringIds.leave_group);
            }

            leaveOrDeleteButton.setVisibility(View.VISIBLE);
            leaveOrDeleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();

                    // The dialog is shown on the activity's fragment manager so that the activity,
                    // as DialogListener, receives the click and forwards it to onDeleteConfirmed
                    // or onLeaveConfirmed. The tag must match the one the activity checks.
                    if (group.isOwner()) {
                        MessageDialogFragment.showTitledDialog(
                                getActivity().getSupportFragmentManager(),
                                "dialog_confirm_delete_group",
                                getString(StringIds.confirm_delete_group_title),
                                getString(StringIds.confirm_delete_group_message),
                                getString(StringIds.dialog_yes),
                                getString(StringIds.dialog_no)
                        );
                    } else {
                        MessageDialogFragment.showTitledDialog(
                                getActivity().getSupportFragmentManager(),
                                "dialog_confirm_leave_group",
                                getString(StringIds.confirm_leave_group_title),
                                getString(StringIds.confirm_leave_group_message),
                                getString(StringIds.dialog_yes),
                                getString(StringIds.dialog_no)
                        );
                    }
                }
            });
        } else {
            // Hide button and layout elements for group creation
            view.findViewById(IdResources.group_details).setVisibility(View.GONE);
            membersLayout.setVisibility(View.GONE);
            nameField.requestFocus();
            errorView.setVisibility(View.GONE);
        }

        // Join-code controls work only for owners. Everyone else gets the button and the join-code
        // header, separator and footer hidden.
        if (group != null && group.isOwner()) {
            newJoinCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestJoinCode(group.id);
                }
            });
        } else {
            newJoinCodeButton.setVisibility(View.GONE);
            view.findViewById(IdResources.join_code_header).setVisibility(View.GONE);
            view.findViewById(IdResources.join_code_separator).setVisibility(View.GONE);
            view.findViewById(IdResources.join_code_footer).setVisibility(View.GONE);
        }

        // Sets the save button's initial visibility once the fields hold the stored values.
        updateSaveButton();

        ((GroupEditActivity)getActivity()).setActionListener(this);

        // Before this the fragment has registered itself as the activity's action listener, which
        // requires a GroupEditActivity host. In edit mode the group info is then fetched.
        if (this.group != null) {
            fetchGroupInfo(group.id);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate. After this, results still in flight are not
        // delivered to this fragment.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(requestReceiver);
    }
}
