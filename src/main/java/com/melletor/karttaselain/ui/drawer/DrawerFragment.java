/*
 * Builds and drives a navigation drawer with two lists that swap in place: a main feature menu,
 * and an account list holding login or logout plus a highlighted update-info entry. buildMenu
 * fills the main list and then calls refreshUserInfo, which fills the account list, the header
 * email, the confirmation notice and the subscription line. refreshUserInfo also wires the header
 * click that toggles between the two lists through animateMenuSwitch. The menuExpanded and
 * loggedInMenu fields record which list is showing and which menu variant was last built. Item
 * clicks act 250 ms later, and a local sync broadcast, registered in onCreate and removed in
 * onDestroy, re-runs refreshUserInfo.
 */
package com.melletor.karttaselain.ui.drawer;

import static android.util.TypedValue.COMPLEX_UNIT_SP;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melletor.karttaselain.R;
import com.melletor.karttaselain.legacy.LegacyPrefs;
import com.melletor.karttaselain.tracking.AppTracker;
import com.melletor.karttaselain.migration.status.MigrationStatus;
import com.melletor.karttaselain.ui.about.AboutActivity;
import com.melletor.karttaselain.ui.license.LicenseActivity;
import com.melletor.karttaselain.ui.main.LoginActivity;
import com.melletor.karttaselain.ui.main.MainActivity;
import com.melletor.karttaselain.ui.settings.SettingsActivity;
import com.melletor.karttaselaincore.groups.GroupsActivity;
import com.melletor.karttaselaincore.map.MapSessionManager;
import com.melletor.karttaselaincore.map_feedback.MapFeedbackActivity;
import com.melletor.karttaselaincore.offline.OfflineActivity;
import com.melletor.karttaselaincore.sync.SyncHelper;
import com.melletor.karttaselaincore.utils.MessageDialogFragment;
import app.drawer.DrawTarget;
import app.drawer.MenuAdapter;
import app.shared.data.prefs.AccountPrefs;
import app.core.SettingsStore;
import app.ui.dialog.AppFolders;
import app.ui.dialog.DensityUtils;
import app.ui.dialog.FeatureSubscriptionDialog;

import io.intercom.android.sdk.Intercom;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DrawerFragment extends Fragment {
    public static final String LOG_TAG = DrawerFragment.class.getSimpleName();

    private ListView mainList;
    private ListView userInfoList;
    private TextView emailText;
    private View headerLayout;
    private ImageView arrowIcon;
    /**
     * True while the account list is showing instead of the main list. Header clicks and the
     * my-account item set it; buildMenu clears it.
     */
    private boolean menuExpanded;
    /**
     * The logIn flag from the last buildMenu call, so a header click can rebuild the same
     * main-menu variant when switching back.
     */
    private boolean loggedInMenu;
    private TextView emailNotConfirmedText;
    private TextView subscriptionText;

    /**
     * Swaps the two lists. The outgoing list plays the out animation, and only when it ends is the
     * other list made visible and given the in animation. With expandMainList true it goes from
     * the account list back to the main list; with false it goes the other way. The arrow turns
     * from 0 to 180 degrees on opening the account list and from 180 back to 0 on returning, over
     * 200 ms.
     */
    private void animateMenuSwitch(final boolean expandMainList) {
        final Animation drawerInAnim = AnimationUtils.loadAnimation(getContext(), R.anim.drawer_in_anim);
        Animation drawerOutAnim =  AnimationUtils.loadAnimation(getContext(),R.anim.drawer_out_anim);

        drawerOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The visibility change waits for the out animation to end, so the outgoing list
                // stays on screen while it animates away.
                if(expandMainList) {
                    userInfoList.setVisibility(View.GONE);
                    mainList.setVisibility(View.VISIBLE);
                    mainList.startAnimation(drawerInAnim);
                } else {
                    mainList.setVisibility(View.GONE);
                    userInfoList.setVisibility(View.VISIBLE);
                    userInfoList.startAnimation(drawerInAnim);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Detaches whatever animation the arrow still holds before a new rotation is started on
        // it.
        arrowIcon.setAnimation(null);

        RotateAnimation rotateUpAnimation;
        RotateAnimation rotateDownAnimation;
        if(expandMainList) {
            rotateUpAnimation = new RotateAnimation(90, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateDownAnimation = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

            userInfoList.startAnimation(drawerOutAnim);
        } else {
            // When opening the account list it is hidden first; it becomes visible only once the
            // main list's out animation has ended.
            userInfoList.setVisibility(View.GONE);
            rotateUpAnimation = new RotateAnimation(0, 90, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateDownAnimation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            mainList.startAnimation(drawerOutAnim);
        }

        rotateUpAnimation.setInterpolator(new LinearInterpolator());
        rotateUpAnimation.setDuration(200);
        rotateUpAnimation.setFillAfter(true);
        rotateUpAnimation.setFillEnabled(true);

        rotateDownAnimation.setInterpolator(new LinearInterpolator());
        rotateDownAnimation.setDuration(200);
        // Fill-after with fill enabled keeps the arrow at its end angle after the 200 ms rotation,
        // instead of returning to its unrotated layout state.
        rotateDownAnimation.setFillAfter(true);
        rotateDownAnimation.setFillEnabled(true);

        arrowIcon.startAnimation(rotateDownAnimation);
    }

    /**
     * Rebuilds the account list and header texts from stored settings. It returns without doing
     * anything unless the fragment is attached to its activity, which matters because the sync
     * receiver can call it at any time.
     */
    private void refreshUserInfo() {
        if(isAdded()) {
            ArrayList<DrawTarget> menuItems = new ArrayList<>();
            // The login entry appears when no auth token is stored and the logout entry otherwise.
            // Each entry's id is a string resource, and the account-list click handler switches on
            // that id.
            if (!SettingsStore.hasAuthToken(getContext()))
                menuItems.add(new DrawTarget(R.string.menu_login, R.drawable.ic_karttaselain_logo, getString(R.string.menu_login)));
            else
                menuItems.add(new DrawTarget(R.string.menu_logout, R.drawable.ic_log_out, getString(R.string.menu_logout)));

            // The update-info entry passes 0 as its icon resource and is marked highlighted.
            DrawTarget updateInfoMenuItem = new DrawTarget(R.string.menu_update_info_aug_2017, 0, getString(R.string.menu_update_info_aug_2017));
            updateInfoMenuItem.setHighlighted();
            menuItems.add(updateInfoMenuItem);

            MenuAdapter drawerAdapter = new MenuAdapter(getContext(), menuItems);
            userInfoList.setAdapter(drawerAdapter);

            if (!SettingsStore.hasAuthToken(getContext())) {
                emailText.setText(R.string.drawer_header_not_logged_in);
            } else {
                emailText.setText(SettingsStore.getEmail(getContext()));
            }

            // The notice shows only for a logged-in user whose email is not yet confirmed;
            // logged-out users never see it.
            if (SettingsStore.hasAuthToken(getContext()) && !SettingsStore.getEmailConfirmed(getContext())) {
                emailNotConfirmedText.setVisibility(View.VISIBLE);
            } else {
                emailNotConfirmedText.setVisibility(View.GONE);
            }

            // With a valid subscription and a non-empty display name, the name is shown in 14 sp
            // bold. Otherwise the text is 10 sp normal and depends on the status string: "expired"
            // shows the expired title, "valid" shows days left, and an empty subscription type
            // shows the free default. Any other case hides the line.
            if (SettingsStore.isSubscriptionValid(getContext()) && !TextUtils.isEmpty(AccountPrefs.getDisplayName(getContext()))) {
                subscriptionText.setTextSize(COMPLEX_UNIT_SP, 14);
                subscriptionText.setTypeface(null, Typeface.BOLD);
                subscriptionText.setText(AccountPrefs.getDisplayName(getContext()));
            }
            else {
                subscriptionText.setTextSize(COMPLEX_UNIT_SP, 10);
                subscriptionText.setTypeface(null, Typeface.NORMAL);
                if("expired".equals(SettingsStore.getSubscriptionStatus(getContext())))
                    subscriptionText.setText(R.string.title_license_expiration_expired);
                else if("valid".equals(SettingsStore.getSubscriptionStatus(getContext()))) {
                    subscriptionText.setVisibility(View.VISIBLE);

                    Date endDate = SettingsStore.getSubscriptionExpirationDate(getContext());
                    long diff = endDate.getTime() - System.currentTimeMillis();
                    // Days left rounds partial days up, because toDays truncates and 1 is added.
                    // For example, 36 hours left gives toDays 1 and shows 2; 5 hours left gives 0
                    // and shows 1.
                    long days = TimeUnit.MILLISECONDS.toDays(diff) + 1;
                    String type = getString(R.string.plus_subscription);

                    // The label defaults to the plus-subscription string, and a "trial" type swaps
                    // in the trial label. The format string receives the label first and the day
                    // count second.
                    if ("trial".equals(SettingsStore.getSubscriptionType(getContext()))) {
                        type = getString(R.string.trial_period_drawer);
                    }

                    subscriptionText.setText(String.format(getString(R.string.drawer_header_subscription_left), type, days));
                } else if(TextUtils.isEmpty(SettingsStore.getSubscriptionType(getContext()))) {
                    subscriptionText.setVisibility(View.VISIBLE);
                    subscriptionText.setText(getString(R.string.default_free_subscription));
                } else {
                    subscriptionText.setVisibility(View.GONE);
                }
            }

            // Registered again on each refresh, replacing the previous listener. When the account
            // list is showing, the click calls buildMenu with the remembered variant, which
            // animates back and clears menuExpanded. Otherwise it marks the account list open and
            // switches to it. The email text's selected state follows whether the account list is
            // open.
            headerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (menuExpanded) {
                        buildMenu(loggedInMenu);
                        emailText.setSelected(false);
                    } else {
                        menuExpanded = true;
                        animateMenuSwitch(false);
                        emailText.setSelected(true);
                    }
                }
            });
        }
    }

    /**
     * Scales dp by DensityUtils' density over the 160-dpi baseline DENSITY_DEFAULT and rounds the
     * result. For example, at density 480 the 2 dp padding becomes 2 × 3 = 6 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        int px = Math.round(dp * (DensityUtils.getDensity(getContext()) / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    /**
     * Looks up the platform's status_bar_height dimension by name. getIdentifier returns 0 when no
     * such resource exists, and the result then stays 0.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Acts only while the account list is showing; buildMenu then rebuilds with the new flag and
     * animates back to the main list. While the main list is showing, the call changes nothing.
     */
    public void reloadMenu(boolean logIn) {
        if (menuExpanded) {
            buildMenu(logIn);
        }
    }

    /**
     * Animates back to the main list only if the account list was showing, then clears
     * menuExpanded and records the variant. With logIn false, no items are added and the main list
     * gets an empty adapter. The account list and header are refreshed in every case.
     */
    public void buildMenu(boolean logIn) {
        if (menuExpanded)
            animateMenuSwitch(true);

        menuExpanded = false;
        loggedInMenu = logIn;
        ArrayList<DrawTarget> items = new ArrayList<DrawTarget>();

        if (logIn) {
            items.add(new DrawTarget(R.string.title_activity_annotations_menu, R.drawable.ic_pin, getString(R.string.title_activity_annotations_menu)));
            items.add(new DrawTarget(R.string.menu_offline_maps, R.drawable.ic_offline, getString(R.string.menu_offline_maps)));
            items.add(new DrawTarget(R.string.title_activity_trackers, R.drawable.ic_tracker, getString(R.string.title_activity_trackers)));

            String supportBadge = null;
            // The unread conversation count from the Intercom client becomes a badge string only
            // when it is above zero; otherwise the badge stays null. The count is read whether or
            // not the support entry is added.
            int unreadCount = Intercom.client().getUnreadConversationCount();
            if (unreadCount > 0) {
                supportBadge = Integer.toString(unreadCount);
            }

            // The groups entry depends on the Groups feature flag, and the support entry below
            // depends on Intercom being enabled. All other logged-in entries are always added.
            if (SettingsStore.isFeatureEnabled(getContext(), SettingsStore.FeatureKey.Groups))
                items.add(new DrawTarget(R.string.menu_groups, R.drawable.ic_group_menu, getString(R.string.menu_groups)));
            items.add(new DrawTarget(R.string.menu_license, R.drawable.ic_license, getString(R.string.menu_license)));
            items.add(new DrawTarget(R.string.menu_settings, R.drawable.ic_settings, getString(R.string.menu_settings)));
            if (SettingsStore.isIntercomEnabled(getContext())) {
                items.add(new DrawTarget(R.string.menu_support, R.drawable.ic_support, getString(R.string.menu_support), supportBadge));
            }
            items.add(new DrawTarget(R.string.menu_help_center, R.drawable.ic_manual, getString(R.string.menu_help_center)));
            items.add(new DrawTarget(R.string.title_activity_map_feedback, R.drawable.ic_map_feedback_2, getString(R.string.title_activity_map_feedback)));
            items.add(new DrawTarget(R.string.menu_about, R.drawable.ic_info, getString(R.string.menu_about)));
        }

        MenuAdapter drawerAdapter = new MenuAdapter(getContext(), items);
        mainList.setAdapter(drawerAdapter);


        refreshUserInfo();
    }

    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Either of the two sync-success actions in the filter from onCreate triggers a
            // refresh of the header and account list.
            if(intent.getAction().equals("broadcast_sync_succeeded") || intent.getAction().equals("broadcast_settings_sync_succeeded")) {
                refreshUserInfo();
            }

        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered with the local broadcast manager, so only in-process broadcasts arrive.
        // onDestroy unregisters this same receiver object.
        IntentFilter syncActBroFilter = new IntentFilter();
        syncActBroFilter.addAction("broadcast_sync_succeeded");
        syncActBroFilter.addAction("broadcast_settings_sync_succeeded");

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(syncReceiver, syncActBroFilter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_drawer, container, false);

        // A stored drawer logo replaces the layout's image only when the bitmap is non-null.
        Bitmap bitmap = AccountPrefs.getLogo(getContext(), AccountPrefs.LogoType.DrawerLogo);
        if(bitmap != null)
            ((ImageView)root.findViewById(R.id.drawer_main_logo)).setImageBitmap(bitmap);

        // On API 21 and later, the header's top padding becomes the status bar height plus 2 dp,
        // its bottom padding 2 dp, and its container's top padding 0. For example, a 48 px status
        // bar at density 320 gives a top padding of 48 + 4 = 52 px.
        if(Build.VERSION.SDK_INT>=21) {
            int paddingDp = 2;
            int statusBarHeight = getStatusBarHeight();
            LinearLayout headerLayout = (LinearLayout) root.findViewById(R.id.drawer_header_layout);
            headerLayout.setPadding(0, statusBarHeight + dpToPx(paddingDp), 0, dpToPx(paddingDp));

            LinearLayout containerLayout = (LinearLayout) root.findViewById(R.id.drawer_header_container);
            containerLayout.setPadding(containerLayout.getPaddingLeft(), 0, containerLayout.getPaddingRight(), containerLayout.getPaddingBottom());
        }

        mainList = (ListView) root.findViewById(R.id.drawer_list);
        userInfoList = (ListView) root.findViewById(R.id.drawer_list_user_info);

        // A main-list click unchecks the row, asks the host, cast to MainActivity, to close the
        // drawer, and then dispatches on the item id 250 ms later. The delayed action runs through
        // a Handler on the thread that handled the click.
        mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                final DrawTarget item = (DrawTarget) parent.getItemAtPosition(position);
                mainList.setItemChecked(position, false);

                ((MainActivity)getActivity()).closeDrawer();

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        switch(item.getId()) {
                            // Opens the account list the same way a header click does when the
                            // main list is showing.
                            case R.string.menu_my_account:
                                menuExpanded = true;
                                animateMenuSwitch(false);
                                break;
                            case R.string.title_activity_trackers:
                                MapSessionManager.openTrackers(getContext());
                                break;
                            case R.string.title_activity_map_feedback:
                                MapFeedbackActivity.start(getContext(), SettingsStore.getMapType(getContext()).id, false);
                                break;
                            case R.string.title_activity_annotations_menu:
                                // Sync is requested only for a legacy install whose migration
                                // status is not "restored", with no imported copy of the backup
                                // archive and at least one migrated item or error recorded.
                                // Finding the imported archive sets the status to "restored", so
                                // later opens skip the whole check. For example, a legacy install
                                // with no imported archive, 0 migrated items and 2 errors passes
                                // true.
                                boolean syncAnnotations = false;
                                if (!"restored".equals(MigrationStatus.getStatus(getContext()))
                                        && LegacyPrefs.isLegacyInstall(getContext())) {
                                    syncAnnotations = true;
                                    String legacyArchiveName = AppFolders.getMigrationBackupFile(getContext()).getName();
                                    File importedLegacyArchive = new File(AppFolders.getMigrationImportedDir(getContext()), legacyArchiveName);
                                    if (importedLegacyArchive.exists()) {
                                        MigrationStatus.setStatus(getContext(), "restored");
                                        syncAnnotations = false;
                                        Log.d(LOG_TAG, "Legacy data found in imported folder. Setting status to RESTORED: " + legacyArchiveName);
                                    }

                                    if (syncAnnotations) {
                                        int migratedCount = MigrationStatus.getInstance(getContext()).getMigratedCount();
                                        int errorCount = MigrationStatus.getInstance(getContext()).getErrorCount();
                                        syncAnnotations = migratedCount > 0 || errorCount > 0;
                                    }
                                }

                                MapSessionManager.showAnnotations(getActivity(), syncAnnotations);
                                break;
                            case R.string.menu_about:
                                Intent aboutIntent = new Intent(getContext(), AboutActivity.class);
                                startActivity(aboutIntent);
                                break;
                            case R.string.menu_help_center:
                                // Opens the help-center address in whichever app handles
                                // ACTION_VIEW for it.
                                Intent openURL = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example"));
                                startActivity(openURL);
                                break;
                            case R.string.menu_groups:
                                Intent groupsIntent = new Intent(getContext(), GroupsActivity.class);
                                startActivity(groupsIntent);
                                break;
                            case R.string.menu_offline_maps:
                                Intent offlineIntent = new Intent(getContext(), OfflineActivity.class);
                                startActivity(offlineIntent);
                                break;
                            case R.string.menu_settings:
                                Intent settingsIntent = new Intent(getContext(), SettingsActivity.class);
                                startActivity(settingsIntent);
                                break;
                            case R.string.menu_support:
                                // Falls back only when showIfFeatureRestricted returns false.
                                // With no support token the activity handles it. Otherwise the
                                // open is tracked and the messenger is shown.
                                if(!FeatureSubscriptionDialog.showIfFeatureRestricted(getContext(), getFragmentManager(), FeatureSubscriptionDialog.FeatureContext.IntercomConversations)) {
                                    if (TextUtils.isEmpty(SettingsStore.getIcUserHash(getContext()))) {
                                        ((MainActivity) getActivity()).handleMissingSupportToken();
                                    } else {
                                        AppTracker.trackSupportOpen(getActivity().getApplication());

                                        Intercom.client().displayMessenger();
                                    }
                                }
                                break;
                            case R.string.menu_license:
                                Intent licenseInfoIntent = new Intent(getContext(), LicenseActivity.class);
                                startActivity(licenseInfoIntent);
                                break;
                        }
                    }

                }, 250);
            }
        });

        // Account-list clicks ignore header rows and do not close the drawer. Like main-list
        // clicks, the action runs 250 ms later.
        userInfoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                final DrawTarget item = (DrawTarget) parent.getItemAtPosition(position);

                if(item.isHeader())
                    return;

                userInfoList.setItemChecked(position, false);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        switch(item.getId()) {
                            case R.string.menu_login:
                                Intent loginIntent = new Intent(getContext(), LoginActivity.class);
                                startActivity(loginIntent);
                                break;
                            case R.string.menu_logout:
                                String titleString = getString(R.string.menu_logout);
                                String msgString;
                                String positiveOption = getString(R.string.yes);
                                String negativeOption = getString(R.string.cancel);

                                // With a confirmed email, the confirm message warns first about
                                // unsynced changes, then about an ongoing route recording, and
                                // otherwise is the plain confirmation. With an unconfirmed email,
                                // a retain-user-data message is shown under a different dialog
                                // tag.
                                if(SettingsStore.getEmailConfirmed(getContext())) {
                                    msgString = getString(R.string.logout_confirm);
                                    if (!SyncHelper.hasNoUnsyncedChanges()) {
                                        msgString = getString(R.string.logout_confirm_not_synched);
                                    } else if (SettingsStore.getRecordedRouteLocalId(getContext()) != null) {
                                        msgString = getString(R.string.logout_confirm_route_recording_ongoing);
                                    }

                                    MessageDialogFragment.showTitledDialog(getActivity().getSupportFragmentManager(),
                                            "dialog_confirm_logout", titleString, msgString, positiveOption, negativeOption);
                                } else {
                                    msgString = getString(R.string.logout_confirm_retain_user_data);

                                    MessageDialogFragment.showTitledDialog(getActivity().getSupportFragmentManager(),
                                            "dialog_confirm_logout_retain_user_data", titleString, msgString, positiveOption, negativeOption);
                                }
                                break;
                        }
                    }

                }, 250);

            }
        });

        // These views are found only here, and refreshUserInfo uses them, so buildMenu can run
        // only after onCreateView has returned.
        emailText = (TextView) root.findViewById(R.id.drawer_header_email_text);
        subscriptionText = (TextView) root.findViewById(R.id.drawer_header_subscription_text);
        headerLayout = root.findViewById(R.id.drawer_header_layout);
        // The header background uses the custom PrimaryDark theme color, falling back to the
        // primary_dark color resource.
        headerLayout.setBackground(new ColorDrawable(SettingsStore.getCustomColor(getContext(), SettingsStore.ThemeColorKey.PrimaryDark, ContextCompat.getColor(getContext(), R.color.primary_dark))));

        arrowIcon = (ImageView) root.findViewById(R.id.drawer_header_arrow);
        emailNotConfirmedText = (TextView) root.findViewById(R.id.drawer_header_email_not_confirmed_text);

        return root;
    }

    @Override
    public void onDestroy() {
        // Unregistering the receiver object registered in onCreate ensures no sync broadcast
        // reaches refreshUserInfo after destruction.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);

        super.onDestroy();
    }
}
