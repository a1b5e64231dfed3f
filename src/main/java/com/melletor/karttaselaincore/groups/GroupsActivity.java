/*
 * Lists the user's annotation groups in owned and joined sections, and lets the user open, create
 * or join a group. When started with shared annotations or a tracker share key, it instead lets
 * the user pick a target group for them. The list is rebuilt from SyncDatabase by updateGroupList
 * on create, on resume and whenever a local broadcast reports a sync that touches groups. Joining
 * and tracker sharing run in the background: the activity shows a progress dialog and enqueues a
 * request on the backend intent service. The receiver registered in onCreate then removes that
 * dialog by its tag and handles the result until onDestroy unregisters it.
 */
package com.melletor.karttaselaincore.groups;

import app.core.SettingsStore;
import app.resources.ids.IdResources;
import app.resources.ids.LayoutResources;
import app.resources.ids.StringIds;
import resources.MenuResources;
import app.sync.SyncDatabase;
import app.sync.Annotation;
import app.ui.dialog.FeatureSubscriptionDialog;
import ui.themed.ThemedActivity;

import app.broadcast.LocalBroadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.melletor.karttaselaincore.backend.FetchSharedTrackerRequest;
import com.melletor.karttaselaincore.backend.BackendResult;
import com.melletor.karttaselaincore.backend.KarttaselainBackendRequestIntentService;
import com.melletor.karttaselaincore.backend.GroupJoinTask;
import com.melletor.karttaselaincore.sync.SyncDataDownloader;
import com.melletor.karttaselaincore.sync.SyncHelper;
import com.melletor.karttaselaincore.utils.DialogUtils;
import com.melletor.karttaselaincore.utils.MessageDialogFragment;

import app.groups.AnnotationGroup;

import java.util.ArrayList;
import java.util.List;

public class GroupsActivity extends ThemedActivity
        implements MessageDialogFragment.DialogListener {

    /**
     * Shared with the adapter, which gets this same instance; updateGroupList clears and refills
     * it in place and then calls notifyDataSetChanged, so it holds GroupListItem headers and group
     * rows.
     */
    private List listItems;
    private GroupsAdapter adapter;
    /**
     * True when started with shared_annotations or shared_tracker; a group tap then shares instead
     * of opening the editor, and the add-group menu item is hidden.
     */
    private boolean sharing;
    /**
     * Handles both sync completion and backend replies, because onCreate registers it through
     * LocalBroadcast for both actions.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("broadcast_sync_succeeded")) {
                Bundle syncData = intent.getBundleExtra("broadcast_sync_info");
                String dbType = intent.getStringExtra("broadcast_sync_type");

                // Refreshes only when the sync was of the downloader's database type or its info
                // bundle has a groups key; other syncs leave the list unchanged.
                if(SyncDataDownloader.DB_TYPE.equals(dbType) || (syncData != null && syncData.containsKey("groups"))) {
                    // Refresh the list when updated
                    updateGroupList();
                }
            } else if(intent.getAction().equals("karttaselain_backend_request_complete")) {
                String requestType = intent.getStringExtra("extra_tag");

                if("request_join_group".equals(requestType)) {
                    // The reply carries the original task, so a retry can reuse its join code.
                    final GroupJoinTask joinTask = (GroupJoinTask)intent.getSerializableExtra("extra_request");
                    BackendResult result = (BackendResult)intent.getSerializableExtra("extra_result");

                    // Closes the progress dialog that joinGroup or onPositiveClicked opened under
                    // the same tag, whatever the result.
                    MessageDialogFragment.removeDialog(getSupportFragmentManager(), DIALOG_JOINING_GROUP);

                    if(result.equals(BackendResult.Success)) {
                        // Stores the task's group locally, because updateGroupList reads only
                        // SyncDatabase and would not list the group otherwise.
                        SyncDatabase.getInstance(GroupsActivity.this).insertGroup(joinTask.getGroup());
                        Toast.makeText(GroupsActivity.this, getString(StringIds.group_joined), Toast.LENGTH_SHORT).show();
                        updateGroupList();
                    } else if(result.equals(BackendResult.UserNameNotSet)) {
                        // The two inputs become the first and last name of a new join request that
                        // sends the same join code.
                        DialogUtils.showTwoFieldInputDialog(GroupsActivity.this, new DialogUtils.OnInputsConfirmedListener() {
                            @Override
                            public void accept(String[] inputs) {
                                // If user name was not set, call this method again with user name
                                joinGroup(joinTask.joinCode, inputs[0], inputs[1]);
                            }
                        });
                    } else {
                        if(GroupsActivity.this == null) {
                            Toast.makeText(GroupsActivity.this, StringIds.group_join_failed, Toast.LENGTH_LONG).show();
                        } else {
                            // Shows the result's error description in a text dialog under the
                            // joining tag.
                            MessageDialogFragment.showTextDialog(
                                    getSupportFragmentManager(),
                                    DIALOG_JOINING_GROUP,
                                    result.getErrorDescription(GroupsActivity.this),
                                    getString(StringIds.error),
                                    null);
                        }
                    }
                } else if("request_share_tracker".equals(requestType)) {
                    final FetchSharedTrackerRequest shareTask = (FetchSharedTrackerRequest)intent.getSerializableExtra("extra_request");
                    BackendResult result = (BackendResult)intent.getSerializableExtra("extra_result");

                    // Closes the progress dialog that shareTracker opened under this tag.
                    MessageDialogFragment.removeDialog(getSupportFragmentManager(), DIALOG_SHARING_TRACKER);

                    if(result.equals(BackendResult.Success)) {
                        Toast.makeText(GroupsActivity.this, getString(StringIds.tracker_shared), Toast.LENGTH_SHORT).show();
                        // The picker closes only after the backend confirms the share.
                        finish();
                    } else {
                        if(GroupsActivity.this == null) {
                            Toast.makeText(GroupsActivity.this, StringIds.tracker_share_failed, Toast.LENGTH_LONG).show();
                        } else {
                            MessageDialogFragment.showTextDialog(
                                    getSupportFragmentManager(),
                                    DIALOG_SHARING_TRACKER,
                                    result.getErrorDescription(GroupsActivity.this),
                                    getString(StringIds.error),
                                    null);
                        }
                    }
                }
            }
        }
    };

    /**
     * Opens the activity in sharing mode; tapping a group then writes a copy of each listed
     * annotation with that group's id.
     */
    public static void startWithAnnotations(Context context, String[] annotationIds) {
        Intent intent = new Intent(context, GroupsActivity.class);
        intent.putExtra("shared_annotations", annotationIds);
        context.startActivity(intent);
    }

    /**
     * Opens the activity in sharing mode for a tracker; tapping a group sends this share key with
     * the group id to the backend.
     */
    public static void startWithTracker(Context context, String shareKey) {
        Intent intent = new Intent(context, GroupsActivity.class);
        intent.putExtra("shared_tracker", shareKey);
        context.startActivity(intent);

    }

    /**
     * Shows the sharing progress dialog before enqueuing, so the receiver's request_share_tracker
     * branch always has a dialog to remove. The group id is passed as ownerId.
     */
    private void shareTracker(String shareKey, String ownerId) {
        MessageDialogFragment.showDialogWithOptions(getSupportFragmentManager(), DIALOG_SHARING_TRACKER, null, null,
                null, getString(StringIds.sharing_tracker), null, null, null, null, true, false);

        KarttaselainBackendRequestIntentService.enqueueRequest(GroupsActivity.this, "request_share_tracker", new FetchSharedTrackerRequest(ownerId, shareKey));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutResources.activity_groups);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ListView listView = (ListView)findViewById(IdResources.groupList);
        listItems = new ArrayList<>();
        // The adapter is kept in a field because updateGroupList must call notifyDataSetChanged on
        // it.
        listView.setAdapter(adapter = new GroupsAdapter(this,
                LayoutResources.activity_groups_listitem,
                listItems,
                new GroupsAdapter.GroupClickListener() {
                    @Override
                    public void onGroupSelected(AnnotationGroup group) {
                        // sharing is read at tap time, so setting it further down in onCreate
                        // still takes effect before any tap.
                        if(sharing) {
                            if(getIntent().hasExtra("shared_annotations")) {
                                String []annotationIds = getIntent().getStringArrayExtra("shared_annotations");
                                for(String annotationId : annotationIds) {
                                    // Each annotation is read, copied, given the chosen group id
                                    // and written back as a row.
                                    Annotation annotation = SyncDatabase.getInstance(GroupsActivity.this).getAnnotation(annotationId, false).copy();
                                    annotation.groupId = group.id;
                                    SyncDatabase.getInstance(GroupsActivity.this).insertAnnotationRow(annotation, false);
                                }
                            } else if(getIntent().hasExtra("shared_tracker")) {
                                String shareKey = getIntent().getStringExtra("shared_tracker");
                                shareTracker(shareKey, group.id);
                            }
                            // Runs for both kinds of share, so rewritten annotation rows go out
                            // through a full sync.
                            SyncHelper.requestFullSync(GroupsActivity.this);
                            // A shared tracker is reported and closed by the receiver once the backend replies.
                            if(!getIntent().hasExtra("shared_tracker")) {
                                // The group name fills the shared_to_group format string.
                                Toast.makeText(GroupsActivity.this, String.format(getString(StringIds.shared_to_group), group.name), Toast.LENGTH_LONG).show();
                                finish();
                            }
                        } else {
                            // Outside sharing mode, a tap opens the group editor for that group's
                            // id.
                            GroupEditActivity.startEdit(GroupsActivity.this, group.id);
                        }
                    }
                }));
        // Runs after the adapter is set, since updateGroupList calls notifyDataSetChanged on it.
        updateGroupList();

        // The extras set by startWithAnnotations or startWithTracker select sharing mode, and the
        // title changes to ask for a group.
        if(getIntent().hasExtra("shared_annotations") || getIntent().hasExtra("shared_tracker")) {
            setTitle(StringIds.select_group);
            this.sharing = true;
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("karttaselain_backend_request_complete");
        intentFilter.addAction("broadcast_sync_succeeded");
        // Registered for the whole activity lifetime rather than only while visible, so backend
        // replies that arrive in the background still close their dialogs.
        LocalBroadcast.getInstance(this).registerReceiver(receiver, intentFilter);

        // The subscription notice, which updateGroupList shows when the subscription is not valid,
        // opens the groups feature dialog when tapped.
        findViewById(IdResources.subscriptionNotice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeatureSubscriptionDialog.showFeatureDialog(getSupportFragmentManager(), FeatureSubscriptionDialog.FeatureContext.Groups);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuResources.menu_groups, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on every resume lets the list show groups created or edited in
        // GroupEditActivity.
        updateGroupList();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hidden in sharing mode, where the list serves only to pick a target group.
        menu.findItem(IdResources.actionAddGroup).setVisible(!sharing);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == IdResources.actionAddGroup) {
            // The editor opens only when showIfFeatureRestricted returns false.
            if(!FeatureSubscriptionDialog.showIfFeatureRestricted(this,
                    getSupportFragmentManager(),
                    FeatureSubscriptionDialog.FeatureContext.Groups)) {
                GroupEditActivity.startCreate(this);
            }
        } else if (id == IdResources.actionJoinGroup) {
            if(!FeatureSubscriptionDialog.showIfFeatureRestricted(this,
                    getSupportFragmentManager(),
                    FeatureSubscriptionDialog.FeatureContext.Trackers)) {
                // The single input is the join code; first and last name stay null until the
                // backend reports that the user name is not set.
                DialogUtils.showInputDialog(this, new DialogUtils.OnInputsConfirmedListener() {
                    @Override
                    public void accept(String[] inputs) {
                        joinGroup(inputs[0], null, null);
                    }
                });
            }
        } else if(item.getItemId() == android.R.id.home) {
            // Navigate up when the home button was pressed
            finish();
        }

        // The home branch has already finished the activity, but the super call still runs for
        // every item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcast.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * Tags identify dialogs in the fragment manager, so the receiver can remove the matching
     * progress dialog.
     */
    private static final String DIALOG_JOIN_GROUP = "dialog_join_group";
    private static final String DIALOG_JOINING_GROUP = "dialog_joining_group";
    private static final String DIALOG_SHARING_TRACKER = "dialog_sharing_tracker";

    private void updateGroupList() {
        // The notice is shown or hidden on every refresh, so it follows subscription changes made
        // while the activity was paused.
        if(!SettingsStore.isSubscriptionValid(this)) {
            findViewById(IdResources.subscriptionNotice).setVisibility(View.VISIBLE);
        } else {
            findViewById(IdResources.subscriptionNotice).setVisibility(View.GONE);
        }

        // Rebuilt from scratch each time, so groups removed from the database disappear.
        listItems.clear();
        List groups = SyncDatabase.getInstance(this).getGroups(false);
        List myGroups = new ArrayList();
        List subscribedGroups = new ArrayList();
        for(AnnotationGroup group : (List<AnnotationGroup>) groups) {
            // isOwner splits groups into the owned and joined sections, keeping the order from
            // getGroups within each.
            if(group.isOwner()) {
                myGroups.add(group);
            } else {
                subscribedGroups.add(group);
            }
        }

        // Each non-empty section gets a title-only header item before its groups. For example, two
        // owned groups and one joined group give five items: the my_groups header, the two groups,
        // the joined_groups header and the joined group.
        if(!myGroups.isEmpty()) {
            listItems.add(new GroupListItem(getString(StringIds.my_groups)));
            for(AnnotationGroup group : (List<AnnotationGroup>) myGroups) {
                listItems.add(new GroupListItem(group));
            }
        }
        if(!subscribedGroups.isEmpty()) {
            listItems.add(new GroupListItem(getString(StringIds.joined_groups)));
            for(AnnotationGroup subscribedGroup : (List<AnnotationGroup>) subscribedGroups) {
                listItems.add(new GroupListItem(subscribedGroup));
            }
        }

        adapter.notifyDataSetChanged();

        // The list is empty only when there are no groups at all, because headers are added only
        // for non-empty sections.
        if(listItems.isEmpty()) {
            // Display information text that no groups are available

            findViewById(IdResources.noGroupsText).setVisibility(View.VISIBLE);
        } else {
            findViewById(IdResources.noGroupsText).setVisibility(View.GONE);
        }
    }

    @Override
    public void onPositiveClicked(String dialogTag, String replyCode, String intag) {
        // Only the join dialog tag is acted on; the text given with the positive click is sent as
        // the join code without a name.
        if(dialogTag.equals(DIALOG_JOIN_GROUP)) {
            final String groupName = intag;

            MessageDialogFragment.showDialogWithOptions(getSupportFragmentManager(), DIALOG_JOINING_GROUP, null, null,
                    null, getString(StringIds.joining_group), null, null, null, null, true, false);

            KarttaselainBackendRequestIntentService.enqueueRequest(GroupsActivity.this, "request_join_group", new GroupJoinTask(groupName, null, null));
        }
    }

    @Override
    public void onNegativeClicked(String dialogTag, String replyCode) {

    }

    @Override
    public void onNeutralClicked(String dialogTag, String replyCode, String inTag) {

    }

    @Override
    public void onCancelled(String dialogTag, String replyCode) {

    }

    /**
     * The first attempt and the retry with names both go through here, so each shows the joining
     * dialog that the receiver later removes.
     */
    private void joinGroup(String inputs, String firstName, String lastName) {
        MessageDialogFragment.showDialogWithOptions(getSupportFragmentManager(), DIALOG_JOINING_GROUP, null, null,
                null, getString(StringIds.joining_group), null, null, null, null, true, false);

        KarttaselainBackendRequestIntentService.enqueueRequest(GroupsActivity.this, "request_join_group", new GroupJoinTask(inputs, firstName, lastName));
    }
}
