/*
 * Runs the annotation list screen: a toolbar with title, subtitle, group filter and search view,
 * plus a tab strip and a ViewPager fed by AnnotationPagerAdapter. Its view state is three filters
 * (collection name, search text and group), kept across recreation. A collection or group change
 * rebuilds the adapter and tabs, while a submitted search goes through the adapter's
 * setSearchFilter. The page on screen, reached through getActionFragment as an
 * AnnotationListController, holds the selection, and selection mode swaps the menu, title and
 * navigation arrow. A local sync-success broadcast reloads the lists or, during a selection, asks
 * the user first.
 */
package annotation.ui;

import app.ui.dialog.BackgroundTask;
import app.ui.dialog.FeatureSubscriptionDialog;
import app.ui.dialog.TaskFragment;
import app.resources.ids.DefaultValues;
import app.resources.ids.IdResources;
import app.resources.ids.LayoutResources;
import app.resources.ids.MenuResources;
import app.resources.ids.StringIds;
import app.resources.ids.AppColors;
import app.core.SettingsStore;
import app.groups.AnnotationGroup;
import app.sync.Annotation;
import app.sync.CollectionItem;
import app.sync.SyncDatabase;
import app.broadcast.LocalBroadcast;
import compat.CompatDrawables;
import ui.themed.ImageTintUtils;
import ui.themed.ThemedActivity;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.melletor.karttaselaincore.annotations.ImportExportActivity;
import com.melletor.karttaselaincore.map.MapSessionManager;
import com.melletor.karttaselaincore.sync.SyncDataDownloader;
import com.melletor.karttaselaincore.sync.SyncHelper;
import com.melletor.karttaselaincore.utils.DialogUtils;
import com.melletor.karttaselaincore.utils.MessageDialogFragment;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AnnotationsFragment extends Fragment
        implements AnnotationSelectionListener, MessageDialogFragment.DialogListener, TaskFragment.TaskListener {

    private AnnotationPagerAdapter adapter;
    private ViewPager viewPager;
    /**
     * Tab positions must line up with AnnotationPagerAdapter's page order, since a tab's position
     * is passed straight to the pager.
     */
    TabLayout tabLayout;
    Toolbar toolbar;

    private SearchView searchView;
    /**
     * Null means no search. Only a submitted query sets it, and it survives recreation through
     * onSaveInstanceState.
     */
    private String searchFilter;

    /**
     * Null shows all annotations with a Keywords tab. Any non-null value, including the empty
     * string used for the unnamed collection, drops the Keywords tab and turns on the up arrow.
     */
    private String collectionName;

    /**
     * Set at the first onResume. Until then, the broadcast, dialog and visibility handlers skip
     * touching the adapter.
     */
    private boolean resumed;

    /**
     * Holds the list returned by getGroups(true). It feeds both group pickers and decides whether
     * the group filter button shows.
     */
    private List annotations;
    /**
     * Active group filter, or null for none. Its id is passed to every page the adapter creates.
     */
    private AnnotationGroup group;
    private ViewGroup filterBar;
    private ImageButton groupButton;
    private TextView titleView;
    private TextView subtitleView;
    private FirebaseAnalytics analytics;

    /**
     * Registered only by setupTabs after the tabs are rebuilt, so it reacts to user choices and
     * pager swipes rather than to the rebuild itself.
     */
    private TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            viewPager.setCurrentItem(tab.getPosition());
            logCategoryView(tab.getText().toString());
            clearSelectionAndRefresh();
            // The tab title is remembered only in the unfiltered view, so browsing a collection or
            // group does not change which tab the main list reopens on.
            if (collectionName == null && group == null) {
                SettingsStore.setSelectedAnnotationListTabTitle(getContext(), tab.getText().toString());
            }
            adapter.refreshCurrentFragment();
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            // Tapping the current tab again only leaves selection mode and refreshes the title.
            clearSelectionAndRefresh();
        }
    };

    /**
     * Matches tabs by their visible text, so the stored value is a tab's title string. For
     * example, in the unfiltered view with a stored title equal to the Routes text, index 2 is
     * selected. In a named collection with no search, a place count of zero jumps to the Routes
     * tab. Does nothing while viewPager is still null, as on the first setupTabs call from
     * onCreateView.
     */
    private void selectSavedTab() {
        if (viewPager != null && group == null) {
            if (collectionName == null) {
                String title = SettingsStore.getSelectedAnnotationListTabTitle(getContext());
                if (!TextUtils.isEmpty(title)) {

                    for (int i = 0; i < tabLayout.getTabCount(); i++) {
                        if (tabLayout.getTabAt(i).getText().equals(title)) {
                            tabLayout.selectTab(tabLayout.getTabAt(i));
                        }
                    }
                    // Logged even when no tab text matched the stored title.
                    logCategoryView(title);
                }
            } else if (searchFilter == null && !"".equals(collectionName)) {
                CollectionItem collectionItem = SyncDatabase.getInstance(getContext()).getCollectionByName(collectionName, null);
                if (collectionItem != null) {
                    long placesCount = SyncDatabase.getInstance(getContext()).countAnnotations(null, "place", collectionItem.id, null, false, null);
                    if (placesCount == 0) {
                        for (int i = 0; i < tabLayout.getTabCount(); i++) {
                            if (tabLayout.getTabAt(i).getText().equals(getText(StringIds.tabRoutes))) {
                                tabLayout.selectTab(tabLayout.getTabAt(i));
                            }
                        }
                    }
                }
            }
        }
    }

    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("broadcast_sync_succeeded")) {
                // An IllegalStateException anywhere in the handling, such as a resource lookup
                // while the fragment is detached, ends it quietly.
                try {
                    Bundle syncResultBundle = intent.getBundleExtra("broadcast_sync_info");
                    String syncType = intent.getStringExtra("broadcast_sync_type");

                    // Only syncs whose type is DB_TYPE, or whose result bundle holds an
                    // "annotations" key, lead to a refresh. Other successful syncs are ignored.
                    if (SyncDataDownloader.DB_TYPE.equals(syncType)
                            || (syncResultBundle != null && syncResultBundle.containsKey("annotations"))) {

                        // With a selection active, the lists are not reloaded under the user. The
                        // dialog's positive button leads to onPositiveClicked, which does the
                        // refresh then.
                        if (isInSelectionMode()) {
                            MessageDialogFragment.showTextDialog(getFragmentManager(), "dialog_annotations_updated",
                                    getString(StringIds.annotationsUpdatedMessage), getString(StringIds.annotationsUpdatedAction), null);
                        } else {
                            // Adapter work waits for the first resume, while the status notices
                            // and title are refreshed either way.
                            if (resumed) {
                                SyncDatabase.getInstance(getContext()).getGroups(true).isEmpty();
                                // Re-running initTabs, refreshing the page and rebuilding the
                                // strip keep pages and tabs in step with the current collection
                                // state.
                                adapter.initTabs();
                                adapter.refreshCurrentFragment();
                                setupTabs();
                            }
                            updateSyncStatus();
                            refreshContent();
                        }

                    }


                } catch (IllegalStateException ex) {
                    // ignored
                }
            }
        }
    };

    /**
     * Chooses between two notices. The restricted-sync notice wins when unsynced annotations exist
     * under full sync but there is no auth token, the email is unconfirmed or the subscription is
     * invalid. Otherwise the upload-limit notice depends on the annotations limit. Example: three
     * unsynced items, full sync on and an unconfirmed email show the restricted notice and leave
     * the limit notice alone in this block.
     */
    private void updateSyncStatus() {
        long unuploadedCount = SyncDatabase.getInstance(getContext()).countUnsyncedAnnotations();
        View view = getView();

        // Before onCreateView or after the view is gone there is nothing to update. The database
        // count above has still run.
        if (view == null) {
            return;
        }


        if (unuploadedCount > 0 && SettingsStore.isFullSyncEnabled(getContext())
                && (!SettingsStore.hasAuthToken(getContext())
                || !SettingsStore.getEmailConfirmed(getContext())
                || !SettingsStore.isSubscriptionValid(getContext()))) {
            view.findViewById(IdResources.syncRestrictedNotice).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(IdResources.syncRestrictedNotice).setVisibility(View.GONE);
            if (SyncHelper.isUploadLimitReached(getContext(), "annotations")) {
                view.findViewById(IdResources.uploadLimitNotice).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(IdResources.uploadLimitNotice).setVisibility(View.GONE);
            }
        }

        // Decides the upload-limit notice's final visibility, whatever the block above set. When
        // the limit is reached, it also sets the notice's text and a click listener that opens an
        // info dialog.
        TextView uploadLimitReachedTextView = (TextView) view.findViewById(IdResources.uploadLimitNotice);
        if (SyncHelper.isUploadLimitReached(getContext(), "annotations")) {
            uploadLimitReachedTextView.setVisibility(View.VISIBLE);
            uploadLimitReachedTextView.setText(StringIds.uploadLimitReached);
            uploadLimitReachedTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MessageDialogFragment.showTextDialog(getFragmentManager(),
                            "dialog_info",
                                String.format(getString(StringIds.uploadLimitInfo), 5000),
                                getString(StringIds.uploadLimitInfoAction),
                                null
                    );
                }
            });
        } else {
            uploadLimitReachedTextView.setVisibility(View.GONE);
        }
    }

    /**
     * The arrow's handler checks state when tapped. An active selection is ended first, and only
     * without one does it leave the collection view through onFilterChanged(null).
     */
    private void updateNavigationIcon() {
        if (collectionName != null || isInSelectionMode()) {
            toolbar.setNavigationIcon(CompatDrawables.navigateUp);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnnotationListController controller = getActionFragment();
                    if (controller != null && controller.isSelectionActive()) {
                        controller.setSelectionActive(false);
                        refreshContent();
                        updateNavigationIcon();
                    } else if (collectionName != null) {
                        // close collection view
                        onFilterChanged(null);
                    }
                }
            });
        } else {
            // Top-level list: no navigation icon and no handler.
            toolbar.setNavigationIcon(null);
            toolbar.setNavigationOnClickListener(null);
        }
    }

    /**
     * Builds a new adapter on every call so the current collection, search filter and group id are
     * baked into freshly created pages. isAdded guards getChildFragmentManager, which throws when
     * the fragment is not attached.
     */
    private void setupPagerAdapter() {
        if (!isAdded()) {
            return;
        }

        adapter = new AnnotationPagerAdapter(getChildFragmentManager(), collectionName, searchFilter, group == null ? null : group.id);
        viewPager.setAdapter(adapter);
    }

    private void setupTabs() {
        if (!isAdded()) {
            return;
        }
        // The listener is detached while tabs are removed, added and restored, so those
        // programmatic selections do not store a title, log a view or clear the selection.
        tabLayout.removeOnTabSelectedListener(tabSelectedListener);
        tabLayout.removeAllTabs();
        // Same order as AnnotationPagerAdapter.initTabs: Keywords only without a collection, then
        // Places and Routes.
        if (collectionName == null) {
            tabLayout.addTab(tabLayout.newTab().setText(getText(StringIds.tabKeywords)));
        }
        tabLayout.addTab(tabLayout.newTab().setText(getText(StringIds.tabPlaces)));
        tabLayout.addTab(tabLayout.newTab().setText(getText(StringIds.tabRoutes)));
        selectSavedTab();
        tabLayout.addOnTabSelectedListener(tabSelectedListener);
    }

    private void refreshContent() {
        if (!isAdded()) {
            return;
        }

        // In selection mode the title becomes the number of selected annotations, for example "3",
        // and the subtitle and group controls keep their previous state.
        if (isInSelectionMode()) {
            setTitleText(String.valueOf(getActionFragment().getSelectedAnnotations().size()));
        } else {
            annotations = SyncDatabase.getInstance(getContext()).getGroups(true);
            // With no groups left, both a stale group filter and the stored default group id are
            // cleared.
            if (annotations.isEmpty()) {
                group = null;
                SettingsStore.setDefaultFilterGroupId(getContext(), null);
            }
            if (group != null) {
                setTitleText(group.name);
            } else {
                setTitleText(getString(StringIds.annotationsTitle));
            }

            // The empty name stands for the unnamed collection and gets a localized label instead
            // of an empty subtitle.
            if ("".equals(collectionName)) {
                setSubtitle(getString(StringIds.unnamedCollection));
            } else if (collectionName != null) {
                setSubtitle(collectionName);
            } else {
                setSubtitle(null);
            }

            // Group filtering is offered only when groups exist and no collection is open.
            if (!annotations.isEmpty() && collectionName == null) {
                groupButton.setVisibility(View.VISIBLE);
                // With a group active, the button becomes a clear control. Tapping it resets the
                // filter, then rebuilds the adapter and tabs so new pages drop the group id.
                if (group != null) {
                    groupButton.setClickable(true);
                    groupButton.setImageResource(DefaultValues.groupFilterClear);
                    groupButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SettingsStore.setDefaultFilterGroupId(getContext(), null);
                            group = null;
                            refreshContent();
                            setupPagerAdapter();
                            setupTabs();
                        }
                    });
                } else {
                    // With no group active, the button only shows the filter icon, and the
                    // surrounding groupFilter view is what opens the picker.
                    groupButton.setImageResource(DefaultValues.groupFilter);
                    groupButton.setClickable(false);
                }
                filterBar.findViewById(IdResources.groupFilter).setClickable(true);
                filterBar.findViewById(IdResources.groupFilter).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A picked group replaces the filter, then the title, adapter and tabs are
                        // rebuilt in that order.
                        DialogUtils.showItemSelectionDialog(getContext(), getString(StringIds.filterByGroup), new DialogUtils.OnItemPickedListener() {
                            @Override
                            public void pick(AnnotationGroup selectedGroup) {
                                group = selectedGroup;
                                refreshContent();
                                setupPagerAdapter();
                                setupTabs();
                            }
                        }, annotations, DialogUtils.ShareFilterMode.Filter);
                    }
                });

            } else {
                groupButton.setVisibility(View.GONE);
                filterBar.findViewById(IdResources.groupFilter).setClickable(false);
            }
        }
    }

    private void clearSearchFilter() {
        // Only acts while the search view is expanded. adapter.setSearchFilter(null) rebuilds
        // pages only if a filter was actually applied.
        if (!searchView.isIconified()){
            searchFilter = null;
            adapter.setSearchFilter(searchFilter);
            searchView.setQuery(null, false);
            searchView.setIconified(true);
        }
    }

    private void setSubtitle(String text) {
        if (text == null) {
            subtitleView.setVisibility(View.GONE);
        } else {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(text);
        }
    }

    private boolean isInSelectionMode() {
        // False when there is no adapter yet or the pager has not set a primary page.
        return getActionFragment() != null && getActionFragment().isSelectionActive();
    }

    @Override
    public void onAnnotationSelected(String id) {
        // Selects the marker for this id, then asks for the map to be shown through the local
        // SHOW_MAP_TAB broadcast.
        MapSessionManager.selectMarker(getContext(), id);
        Intent intent = new Intent("SHOW_MAP_TAB");
        LocalBroadcast.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Unwinds one layer per back press, in this order: open search, selection, collection view.
     * Returns false only when none applied, leaving back handling to the caller.
     */
    public boolean handleBackPressed() {
        if (!searchView.isIconified()) {
            clearSearchFilter();
        } else if (isInSelectionMode()) {
            clearSelectionAndRefresh();
        } else if (collectionName != null) {
            onFilterChanged(null);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void onPositiveClicked(String dialogTag, String postFix, String inputText) {
        // Handles only the sync-update dialog raised by syncReceiver. notifyDataSetChanged
        // recreates every page because the adapter returns POSITION_NONE.
        if ("dialog_annotations_updated".equals(dialogTag)) {
            if(resumed) {
                adapter.notifyDataSetChanged();
            }
            updateSyncStatus();
            refreshContent();
        }
    }

    @Override
    public void onNegativeClicked(String dialogTag, String postFix) {

    }

    @Override
    public void onCancelled(String dialogTag, String postFix) {

    }

    @Override
    public void onNeutralClicked(String dialogTag, String postFix, String inputText) {

    }

    public void setTitleText(CharSequence text) {
        titleView.setText(text);
    }

    /**
     * Elements must be Annotation instances. Each is deleted one by one before the selection is
     * cleared and the pages recreated.
     */
    private void deleteAnnotations(List annotations) {
        for (Annotation annotation : (List<Annotation>) annotations) {
            annotation.delete(getContext());
        }

        clearSelectionAndRefresh();
        adapter.notifyDataSetChanged();
        refreshContent();
    }

    private void clearSelectionAndRefresh() {
        AnnotationListController controller = getActionFragment();
        // Null before the pager has a primary page; the title is still refreshed.
        if (controller != null) {
            controller.setSelectionActive(false);
        }
        refreshContent();
    }

    private void logCategoryView(String category) {
        // tabLayout is assigned in onCreateView after analytics, so this check also ensures
        // analytics is set.
        if (tabLayout != null) {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
            analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, params);
        }
    }

    /**
     * Returns null until the pager has a primary page. The cast assumes every page implements
     * AnnotationListController.
     */
    private AnnotationListController getActionFragment() {
        if (adapter != null) {
            Fragment fragment = adapter.getCurrentFragment();
            return (AnnotationListController) fragment;
        }
        return null;
    }

    @Override
    public void onSelectionChanged() {
        // Called by a list page when its selection changes. Invalidating the options menu makes
        // onCreateOptionsMenu choose between the selection and normal menus again.
        updateNavigationIcon();
        refreshContent();
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onFilterChanged(String newFilter) {
        // The new value is stored first because setupTabs, refreshContent and setupPagerAdapter
        // all read collectionName. Null returns to the full list.
        collectionName = newFilter;
        setupTabs();
        refreshContent();
        setupPagerAdapter();
        updateNavigationIcon();
    }

    @Override
    public void onTaskDone(BackgroundTask task, String resultObj) {

    }

    @Override
    public void onTaskCancelled(BackgroundTask task, String resultObj) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the import/export screen started from onOptionsItemSelected. The
        // current page and title refresh whatever the result code.
        if (requestCode == 1) {
            adapter.refreshCurrentFragment();
            refreshContent();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the filters written by onSaveInstanceState. The group is looked up again in the
        // database from its saved id.
        if (savedInstanceState != null) {
            collectionName = savedInstanceState.getString("collection_name");

            String groupId = savedInstanceState.getString("groupFilter");
            if (groupId != null) {
                group = SyncDatabase.getInstance(getContext()).getGroup(groupId);
            }

            searchFilter = savedInstanceState.getString("searchFilter");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The selection menu hides the search view, and the normal menu shows it.
        if (isInSelectionMode()) {
            inflater.inflate(MenuResources.annotationsSelection, menu);
            searchView.setVisibility(View.GONE);
        } else {
            inflater.inflate(MenuResources.annotations, menu);
            searchView.setVisibility(View.VISIBLE);
        }

        SearchManager searchManager = (SearchManager) getContext().getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setQueryHint(getString(StringIds.searchHint));
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchView.setSubmitButtonEnabled(false);
        searchView.setFocusable(false);

        // A query still present in the view, such as when the menu is rebuilt, keeps the search
        // expanded.
        if (!TextUtils.isEmpty(searchView.getQuery())) {
            searchView.setIconified(false);
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the text removes an applied filter at once. Other edits return false
                // and do not filter until the query is submitted. Example: submitting "lake" sets
                // the filter, and deleting back to "" sets it to null and rebuilds the pages.
                if (searchFilter != null && TextUtils.isEmpty(newText)) {
                    searchFilter = null;
                    adapter.setSearchFilter(searchFilter);
                    return true;
                }

                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                searchFilter = s;
                adapter.setSearchFilter(searchFilter);
                return true;
            }
        });

        MenuItem groupMenuItem = menu.findItem(IdResources.actionChangeGroup);
        if (groupMenuItem != null) {
            // The change-group item shows only when the Groups feature is enabled.
            groupMenuItem.setVisible(SettingsStore.isFeatureEnabled(getContext(), SettingsStore.FeatureKey.Groups));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        analytics = FirebaseAnalytics.getInstance(getContext());
        View rootView = inflater.inflate(LayoutResources.fragmentAnnotations, container, false);

        // Pads the top by the status bar height. The cast requires the host activity to be a
        // ThemedActivity.
        final int statusBarHeight = ((ThemedActivity) getActivity()).getStatusBarHeight();
        rootView.setPadding(0, statusBarHeight, 0,0);


        toolbar = (Toolbar) rootView.findViewById(IdResources.toolbar);
        ((ThemedActivity) getActivity()).setSupportActionBar(toolbar);
        // The app bar color comes from a user-set custom color, falling back to the app's default.
        toolbar.setBackground(new ColorDrawable(SettingsStore.getCustomColor(getContext(), SettingsStore.ThemeColorKey.MainViewAppBar, ContextCompat.getColor(getContext(), AppColors.appBar))));

        View titleViewLayout = View.inflate(getContext(), LayoutResources.annotationsToolbar, null);
        titleView = (TextView) titleViewLayout.findViewById(IdResources.toolbarTitle);
        subtitleView = (TextView) titleViewLayout.findViewById(IdResources.toolbarSubtitle);

        filterBar = (ViewGroup) titleViewLayout.findViewById(IdResources.toolbarFilterBar);
        groupButton = (ImageButton) titleViewLayout.findViewById(IdResources.toolbarGroupButton);

        searchView = (SearchView) titleViewLayout.findViewById(IdResources.toolbarSearch);
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus with no applied filter collapses the search view, while a submitted
                // filter keeps it open.
                if (!hasFocus && TextUtils.isEmpty(searchFilter)) {
                    clearSearchFilter();
                }
            }
        });

        Toolbar.LayoutParams params = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        toolbar.addView(titleViewLayout, params);

        tabLayout = (TabLayout) rootView.findViewById(IdResources.tabs);
        tabLayout.setBackground(new ColorDrawable(SettingsStore.getCustomColor(getContext(), SettingsStore.ThemeColorKey.Primary, ContextCompat.getColor(getContext(), AppColors.primary))));
        // viewPager is still null here, so selectSavedTab inside setupTabs does nothing.
        // refreshContent also runs without an adapter, so it takes the non-selection path.
        setupTabs();
        refreshContent();
        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        viewPager = (ViewPager) rootView.findViewById(IdResources.pager);
        // A limit of 2 keeps all pages alive, up to three, whichever one is current.
        viewPager.setOffscreenPageLimit(2);
        setupPagerAdapter();
        // Swipes select the matching tab, which in turn reaches tabSelectedListener.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        IntentFilter filter = new IntentFilter();
        filter.addAction("broadcast_sync_succeeded");
        // Paired with the unregister call in onDestroyView, so the receiver lives as long as this
        // view.
        LocalBroadcast.getInstance(getContext()).registerReceiver(syncReceiver, filter);

        rootView.findViewById(IdResources.syncRestrictedNotice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FeatureSubscriptionDialog.showIfFeatureRestricted(getContext(), getFragmentManager(), FeatureSubscriptionDialog.FeatureContext.AnnotationsSync);
            }
        });

        // Now that the pager exists and the listener is attached, the saved tab or the Routes tab
        // is selected here, which also moves the pager.
        selectSavedTab();
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        LocalBroadcast.getInstance(getContext()).unregisterReceiver(syncReceiver);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Refreshes the current page when this fragment is shown again after being hidden, but
        // only once it has resumed.
        if(!hidden && resumed) {
            adapter.refreshCurrentFragment();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == IdResources.actionShow) {
            // mark visible
            final List<Annotation> selected = getActionFragment().getSelectedAnnotations();
            SyncDatabase database = SyncDatabase.getInstance(getContext());
            // Ids go through a set so each annotation is updated once; the toast still reports the
            // size of the selection list.
            Set<String> annotationIds = new HashSet<>();
            for (Annotation annotation : selected) {
                annotationIds.add(annotation.id);
            }
            List<String> ids = new ArrayList<>(annotationIds);
            database.setAnnotationsVisible(ids, true);
            String text = String.format(getString(StringIds.annotationsShown), selected.size());
            Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
            clearSelectionAndRefresh();
            adapter.notifyDataSetChanged();
            return true;
        } else if (id == IdResources.actionDeleteAll) {
            // delete all
            final long totalAnnotationsCount = getActionFragment().getTotalAnnotationsCount();

            // If any annotation on the list is not editable, the action ends without showing the
            // confirmation.
            for (Annotation a : (List <Annotation>) getActionFragment().getAllAnnotationsOnList()){
                if (!a.isEditable(getContext())){
                    return  true;
                }

            }

            // The total count is narrowed to int for the confirmation dialog.
            DialogUtils.showDeleteConfirmDialog(getContext(), (int) totalAnnotationsCount, new DialogUtils.ConfirmListener() {
                @Override
                public void confirm() {
                    getActionFragment().deleteAllAnnotations();
                    getActionFragment().deleteAllAnnotations();
                    deleteAnnotations(getActionFragment().getAdapterAnnotations());

                    adapter.notifyDataSetChanged();
                    refreshContent();
                }
            });
            return true;
        } else if (id == IdResources.actionDelete) {
            // delete
            final List<Annotation> selected = getActionFragment().getSelectedAnnotations();

            // Applies the same editability rule to the selected annotations.
            for (Annotation a : selected){
                if (!a.isEditable(getContext())){
                    return  true;
                }
            }
            DialogUtils.showRemoveConfirmDialog(getContext(), selected.size(),
                    new DialogUtils.ConfirmListener() {
                @Override
                public void confirm() {
                    deleteAnnotations(selected);
                }
            });
            return true;
        } else if (id == IdResources.actionImportExport) {
            Intent intent = new Intent(getActivity(), ImportExportActivity.class);
            ArrayList<String> ids = new ArrayList<>();
            List<Annotation> selected = getActionFragment().getSelectedAnnotations();
            for (Annotation annotation : selected) {
                ids.add(annotation.id);
            }
            intent.putStringArrayListExtra("exported_annotation_ids_list", ids);
            // Code 1 routes the return to onActivityResult. Selection mode is ended 1000 ms later
            // through a Handler on the calling thread's looper.
            startActivityForResult(intent, 1);
            new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        getActionFragment().setSelectionActive(false);
                    }
                }, 1000);
        } else if (id == IdResources.actionChangeGroup) {
            final List<Annotation> selected = getActionFragment().getSelectedAnnotations();
            // Moving is refused, with the annotation's name in the message, if the selection
            // contains the route currently being recorded.
            for (Annotation annotation : selected) {
                if (annotation.id.equals(SettingsStore.getRecordedRouteLocalId(getContext()))) {
                    DialogUtils.showMessageDialog(getContext(),
                            getString(StringIds.cannotChangeGroupTitle),
                            String.format(getString(StringIds.cannotChangeGroupMessage), annotation.name));
                    return true;
                }
            }
            DialogUtils.showItemSelectionDialog(getContext(), getString(StringIds.moveToGroup), new DialogUtils.OnItemPickedListener() {
                @Override
                public void pick(AnnotationGroup selectedGroup) {
                    for (Annotation annotation : selected) {
                        // Each annotation is copied, given the picked group id and written back
                        // through insertAnnotationRow. A full sync is requested once after the
                        // loop.
                        Annotation modifiedAnnotation = annotation.copy();
                        modifiedAnnotation.groupId = selectedGroup.id;

                        SyncDatabase.getInstance(getContext()).insertAnnotationRow(modifiedAnnotation, false);
                    }
                    SyncHelper.requestFullSync(getContext());
                    Toast.makeText(getContext(), String.format(getString(StringIds.movedToGroup), selectedGroup.name), Toast.LENGTH_LONG).show();
                    clearSelectionAndRefresh();
                    adapter.notifyDataSetChanged();
                }
            }, annotations, null);

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Nothing to configure until the pager has a primary page.
        if (getActionFragment() == null) {
            return;
        }

        boolean isInSelectionMode = isInSelectionMode();

        if (isInSelectionMode) {

            MenuItem menuRemove = menu.findItem(IdResources.actionDelete);
            MenuItem menuGroup = menu.findItem(IdResources.actionChangeGroup);
            MenuItem menuShare = menu.findItem(IdResources.actionShow);

            // Delete and show need at least one selected annotation. The delete icon is tinted
            // white when enabled and light gray when not, while change-group stays enabled either
            // way.
            if (getActionFragment().getSelectedAnnotations().size() > 0) {
                menuRemove.setEnabled(true);
                menuRemove.setIcon(ImageTintUtils.getTintedDrawable(getContext(), DefaultValues.delete, Color.WHITE));
                menuShare.setEnabled(true);
                menuGroup.setEnabled(true);
            } else {
                menuRemove.setEnabled(false);
                menuRemove.setIcon(ImageTintUtils.getTintedDrawable(getContext(), DefaultValues.delete, Color.LTGRAY));
                menuShare.setEnabled(false);
                menuGroup.setEnabled(true);
            }
        } else {
            MenuItem deleteAllMenuItem = menu.findItem(IdResources.actionDeleteAll);
            // Position 0 is the Keywords tab only in the unfiltered view, so delete-all is hidden
            // there. Elsewhere it is enabled when the page reports more than zero annotations.
            if (collectionName == null && viewPager.getCurrentItem() == 0) {
                deleteAllMenuItem.setVisible(false);
            } else {
                deleteAllMenuItem.setVisible(true);
                deleteAllMenuItem.setEnabled(getActionFragment().getTotalAnnotationsCount() > 0 ? true : false);
            }

            MenuItem importExportMenuItem = menu.findItem(IdResources.actionImportExport);
            if (importExportMenuItem != null) {
                importExportMenuItem.setVisible(SettingsStore.isFeatureEnabled(getContext(), SettingsStore.FeatureKey.ImportExportAnnotations));
            }
        }

        // Keeps the search view unfocused after every menu preparation.
        searchView.clearFocus();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Status notices update before resumed is set, then the title and navigation arrow follow
        // the current state.
        updateSyncStatus();
        resumed = true;
        refreshContent();
        updateNavigationIcon();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match those read in onCreate. The group is stored by id only, and only when one is
        // active.
        outState.putString("collection_name", collectionName);
        outState.putString("searchFilter", searchFilter);
        if (group != null) {
            outState.putString("groupFilter", group.id);
        }
    }

}
