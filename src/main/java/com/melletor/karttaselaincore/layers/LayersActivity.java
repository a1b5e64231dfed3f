/*
 * Shows the map layer settings as tabbed pages: a user map data page, a features page and one list
 * page per map group, all built from the stored layer list JSON. updateLayers parses that JSON and
 * rebuilds the tabs and the pager adapter. It runs again whenever a sync broadcast arrives. Tab
 * positions are used as page indexes, so tab order and page order must match. Static helpers let
 * pages store selections and announce them by local broadcast. A clear-cache task runs through
 * TaskFragment, and leaving the screen is refused while it exists.
 */
package com.melletor.karttaselaincore.layers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import ui.themed.ThemedActivity;
import app.broadcast.LocalBroadcast;
import cache.ClearCacheTask;
import app.core.MapSource;
import app.core.SettingsStore;
import app.ui.dialog.BackgroundTask;
import app.ui.dialog.TaskFragment;
import app.resources.ids.AppColors;
import app.resources.ids.IdResources;
import app.resources.ids.LayoutResources;
import resources.MenuResources;
import app.resources.ids.StringIds;

import com.melletor.karttaselaincore.features.FeaturesDbDownloadIntentService;
import com.melletor.karttaselaincore.features.FeaturesFragment;
import com.melletor.karttaselaincore.user_map_data.UserMapDataCreateActivity;
import com.melletor.karttaselaincore.utils.MessageDialogFragment;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives TaskFragment callbacks for the clear-cache task and MessageDialogFragment callbacks for
 * the dialogs told apart by tag in onPositiveClicked.
 */
public class LayersActivity extends ThemedActivity implements TaskFragment.TaskListener,
        MessageDialogFragment.DialogListener {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private LayersPagerAdapter pagerAdapter;
    private FeaturesFragment featuresFragment;
    private MapDataListFragment mapDataFragment;
    /**
     * Set by updateLayers; they decide page offsets when the pager is positioned by map group or
     * by the show_feature_categories extra.
     */
    private boolean hasFeatures;
    private boolean hasUserMapData;
    /**
     * Parsed form of one category object that has a maps array. The constructor reads the current
     * base map and overlays first, so that hidden maps stay listed while they are in use.
     */
    protected static class MapGroup {
        JSONObject json;
        String id;
        String name;
        String description;
        /**
         * maps holds base maps and selectableMaps holds overlays, each in JSON order.
         */
        ArrayList maps = new ArrayList();
        ArrayList selectableMaps = new ArrayList();
        public MapGroup(Context ctx, String json_str) {
            try {
                // Localized fields are looked up as key plus language code; e.g. with language
                // "en" the name comes from name_en if present, else from name.
                String lang = ctx.getResources().getConfiguration().locale.getLanguage();
                MapSource currentMap = SettingsStore.getMapType(ctx);
                List overlays = SettingsStore.getMapOverlays(ctx);
                ArrayList overlayIds = new ArrayList();
                for (MapSource map : (List<MapSource>)overlays) {
                    overlayIds.add(map.id);
                }
                json = new JSONObject(json_str);
                id = json.optString("id");
                name = json.has("name_" + lang) ? json.getString("name_"+lang) : json.getString("name");
                // The description falls back the same way but also skips keys holding JSON null;
                // with neither usable it stays null, and MapGroupFragment then shows no
                // description row.
                description = json.has("description_" + lang) && !json.isNull("description_"+lang) ? json.getString("description_"+lang) :
                        json.has("description") && !json.isNull("description") ? json.getString("description") : null;
                JSONArray map_list = json.getJSONArray("maps");
                for (int i = 0; i < map_list.length(); i++) {
                    MapSource map = MapSource.fromJson(ctx, map_list.getJSONObject(i));
                    // Entries MapSource.fromJson rejects are skipped. A hidden overlay is kept
                    // only while it is an active overlay, and a hidden base map only while it is
                    // the selected one.
                    if(map != null) {
	                    if (map.isOverlay()) {
	                        if (!map.hidden || overlayIds.contains(map.id)) {
	                            selectableMaps.add(map);
	                        }
                    	}
                    	else {
                    		if (!map.hidden || map.id.equals(currentMap.id)) {
                    			maps.add(map);
                    		}
                    	}
                    }
                }

            } catch (JSONException e) {
                // A missing name or maps array stops parsing here; fields and maps read before the
                // error stay as they are.
                e.printStackTrace();
            }
        }

        public List getMaps() {
            return maps;
        }

        public List getSelectableMaps() {
            return selectableMaps;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Both sync broadcasts rebuild the pages with start false, so the shown tab is kept by its
     * title.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {

		@Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("broadcast_sync_succeeded")
                    || intent.getAction().equals("broadcast_settings_sync_succeeded")) {

               LayersActivity.this.updateLayers(false);
            }
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        setContentView(LayoutResources.activityLayers);

        viewPager = findViewById(IdResources.viewPager);
        tabLayout = (TabLayout)findViewById(IdResources.tabLayout);
        // The tab strip takes the stored custom primary color, with the app's primary color as
        // default.
        tabLayout.setBackground(new ColorDrawable(SettingsStore.getCustomColor(this, SettingsStore.ThemeColorKey.Primary, ContextCompat.getColor(this, AppColors.primary))));

        // Pager swipes move the tab indicator, and the tab listener below moves the pager on taps,
        // keeping the two in step both ways.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                invalidateOptionsMenu();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
        });

        final TextView clearCacheButton = (TextView) findViewById(IdResources.clearCacheButton);
        // After recreation the clear-cache task may still be running, so the button starts in its
        // busy state; onTaskDone or onTaskCancelled restore it.
        if (TaskFragment.hasTask(this, "task_clear_cache")) {
            clearCacheButton.setEnabled(false);
            clearCacheButton.setTextColor(getResources().getColor(AppColors.disabledText));
            clearCacheButton.setText(getString(StringIds.clearingCache));
        }
        clearCacheButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing starts only once this confirmation is accepted in onPositiveClicked
                // under the dialog_confirm_clear_cache tag.
                MessageDialogFragment.showTextDialog(LayersActivity.this.getSupportFragmentManager(), "dialog_confirm_clear_cache",
                        LayersActivity.this.getString(StringIds.clearCacheDialogTitle),
                        LayersActivity.this.getString(StringIds.clearCacheDialogMessage),
                        LayersActivity.this.getString(StringIds.clearCacheDialogButton));
            }
        });
        // The first build positions the pager on the group holding the selected base map rather
        // than restoring a tab.
        updateLayers(true);

        IntentFilter filter = new IntentFilter();
        filter.addAction("broadcast_sync_succeeded");
        filter.addAction("broadcast_settings_sync_succeeded");
        // Unregistered in onDestroy.
        LocalBroadcast.getInstance(this)
                .registerReceiver(syncReceiver, filter);
    }

    /**
     * Rebuilds tabs and pages from SettingsStore's layer list. With start false, the title of the
     * shown tab is captured before the tabs are removed, then used to reselect the page with the
     * same title.
     */
    private void updateLayers(boolean start) {
        CharSequence current_category = null;
        if (!start) {
            TabLayout.Tab current = tabLayout.getTabAt(viewPager.getCurrentItem());
            current_category = current != null ? current.getText() : null;
        }
        tabLayout.removeAllTabs();
        List<MapGroup> mapGroups = new ArrayList<MapGroup>();
        JSONObject settings = SettingsStore.getMapLayerList(this);
        JSONObject featuresJson = null;
        JSONObject mapDataJson = null;
        // Each category goes by its first matching key: maps makes a MapGroup, feature_categories
        // the features page, user_map_datas the user data page; for the last two a later category
        // replaces an earlier one. A null list yields no pages besides none; a parse error keeps
        // what was read so far.
        if(settings != null) {
            try {
                JSONArray categories = settings.getJSONArray("categories");

                for (int i = 0; i < categories.length(); i++) {
                    JSONObject cat = categories.getJSONObject(i);
                    if (cat.has("maps")) {
                        mapGroups.add(new MapGroup(this, categories.getJSONObject(i).toString()));
                    } else if (cat.has("feature_categories")) {
                        featuresJson = cat;

                    } else if (cat.has("user_map_datas")) {
                        mapDataJson = cat;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Tab visibility depends only on the number of map groups. A single group hides it even
        // when feature or user data pages exist; its page still has its tab, as each page has.
        for (MapGroup group : mapGroups) {
            tabLayout.addTab(tabLayout.newTab().setText(group.name));
        }
        if(mapGroups.size() > 1) {
            tabLayout.setVisibility(View.VISIBLE);

        }
        else {
            tabLayout.setVisibility(View.GONE);
        }

        // Features and user data tabs are both inserted at index 0, features first, so the final
        // tab order is user data, features, then groups, matching the page order built in
        // LayersPagerAdapter.
        hasFeatures = featuresJson != null;
        if(hasFeatures) {
            tabLayout.addTab(tabLayout.newTab().setText(StringIds.featuresTab), 0);

            featuresFragment = new FeaturesFragment();
            Bundle args = new Bundle();

            args.putString("features_json", featuresJson.toString());

            featuresFragment.setArguments(args);
            featuresFragment.parseFeaturesJson();

        }
        else {
            featuresFragment = null;

        }

        hasUserMapData = mapDataJson != null;

        if(hasUserMapData) {
            tabLayout.addTab(tabLayout.newTab().setText(StringIds.userMapDataTab), 0);

            mapDataFragment = new MapDataListFragment();
            Bundle args = new Bundle();

            args.putString("map_data_json", mapDataJson.toString());

            mapDataFragment.setArguments(args);
            mapDataFragment.parseArguments();
        }

        else {
            mapDataFragment = null;

        }

        // The earlier build's pages are removed, as the pager would otherwise find them under the
        // new pages' tags and show them instead.
        if (pagerAdapter != null) {
            // Clearing the adapter detaches the pages it showed; those are then removed with a
            // synchronous commit before the new adapter is set.
            viewPager.setAdapter(null);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            for (Fragment page : pagerAdapter.pages) {
                if (page.isDetached()) {
                    transaction.remove(page);
                }
            }
            transaction.commitNowAllowingStateLoss();
        }
        pagerAdapter = new LayersPagerAdapter(getSupportFragmentManager(), mapGroups);
        viewPager.setAdapter(pagerAdapter);


        // The last tab whose title equals the captured one wins; with no match, or no tab
        // captured, the first page is shown.
        if(!start) {
            int tabNum = 0;

            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                TabLayout.Tab tab =tabLayout.getTabAt(i);
                if(tab.getText() != null && tab.getText().equals(current_category) )  {
                    tabNum = i;
                }
            }
            viewPager.setCurrentItem(tabNum);
            if (tabLayout.getTabAt(tabNum) != null) {
                tabLayout.getTabAt(tabNum).select();
            }
        }
        else {


            // A group's page index is its list index plus one for each of the user data and
            // features pages; e.g. with both present, the group at index 1 is page 3. If several
            // groups contain the current map, the last one is used.
            MapSource current_map = SettingsStore.getMapType(this);
            for (MapGroup group  : mapGroups) {
                for (MapSource map : (List<MapSource>) group.getMaps()) {
                    if (map != null && map.equals(current_map)) {
                        viewPager.setCurrentItem(mapGroups.indexOf(group) + (hasFeatures ? 1 : 0) + (hasUserMapData ? 1 : 0));
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcast.getInstance(this).unregisterReceiver(syncReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuResources.layersMenu, menu);
        // The add user map data action shows unless the launching intent sets allow_user_data to
        // false.
        boolean showMapData = getIntent().getBooleanExtra("allow_user_data", true);
        menu.findItem(IdResources.addUserMapData).setVisible(showMapData).setEnabled(showMapData);

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Up navigation, like back, is refused with a toast while the clear-cache task exists.
            if (TaskFragment.hasTask(this, "task_clear_cache")) {
                Toast.makeText(this, getString(StringIds.waitForCacheClearing), Toast.LENGTH_SHORT).show();
            } else {
                finish();
            }
            return true;
        } else if (id == IdResources.addUserMapData) {
        	// Request code 5 is matched in onActivityResult.
        	startActivityForResult(new Intent(this, UserMapDataCreateActivity.class), 5);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * MapGroupFragment redraws its rows on map_type_changed.
     */
    protected static void sendMapTypeChanged(Context ctx) {
        Intent intent = new Intent("map_type_changed");
        LocalBroadcast.getInstance(ctx).sendBroadcast(intent);
    }

    public static void sendSelectionsChanged(Context ctx) {
        Intent intent = new Intent("retkeilyaineistot_selections_changed");
        LocalBroadcast.getInstance(ctx).sendBroadcast(intent);
    }

    /**
     * The base map is stored before the broadcast, so receivers read the new value.
     */
    protected static void selectMapType(Context ctx, MapSource type) {
        SettingsStore.setMapType(ctx, type);
        Intent intent = new Intent("map_type_changed");
        LocalBroadcast.getInstance(ctx).sendBroadcast(intent);
    }
    
    protected static void zoomToMapType(Context ctx, String id) {
        Intent intent = new Intent("zoom_to_map_type");
        intent.putExtra("extra_map_id", id);
        LocalBroadcast.getInstance(ctx).sendBroadcast(intent);
    }

    @Override
    public void onTaskDone(BackgroundTask task, String event) {
        // Restores the clear-cache button, broadcasts map_cache_cleared and confirms with a toast;
        // onTaskCancelled does the same without the toast.
        if ("task_clear_cache".equals(event)) {
            TextView clearCache = (TextView) findViewById(IdResources.clearCacheButton);
            clearCache.setText(getString(StringIds.clearCache));
            clearCache.setEnabled(true);
            clearCache.setTextColor(getResources().getColor(AppColors.primary));
            Intent intent = new Intent("map_cache_cleared");
            LocalBroadcast.getInstance(this).sendBroadcast(intent);
            Toast.makeText(this, getString(StringIds.cacheCleared), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onTaskCancelled(BackgroundTask task, String event) {
        if ("task_clear_cache".equals(event)) {
            TextView clearCache = (TextView) findViewById(IdResources.clearCacheButton);
            clearCache.setText(getString(StringIds.clearCache));
            clearCache.setEnabled(true);
            clearCache.setTextColor(getResources().getColor(AppColors.primary));
            Intent intent = new Intent("map_cache_cleared");
            LocalBroadcast.getInstance(this).sendBroadcast(intent);
        }
    }

    @Override
    public void onPositiveClicked(String dialog, String tag, String value) {
        if ("dialog_confirm_clear_cache".equals(dialog)) {
            TextView clearCache = (TextView) findViewById(IdResources.clearCacheButton);
            // Attached under the same name that hasTask checks in onCreate, onOptionsItemSelected
            // and onBackPressed.
            TaskFragment.attachTask(this, new ClearCacheTask(this, null), "task_clear_cache");
            clearCache.setEnabled(false);
            clearCache.setTextColor(getResources().getColor(AppColors.disabledText));
            clearCache.setText(getString(StringIds.clearingCache));
        }
        else if ("dialog_continue_feature_db_download_no_wifi".equals(dialog)) {
            FeaturesDbDownloadIntentService.startDownload(LayersActivity.this);

        }
        else if ("dialog_update_features_db".equals(dialog)) {
            FeaturesFragment.showDownloadDialogOrStart(getSupportFragmentManager(), LayersActivity.this);
        }
        else if ("dialog_nautical_maps_disclaimer".equals(dialog)) {
            // tag (the dialog's extra data) holds map JSON. The disclaimer time is saved only once the JSON parses; then
            // the map is selected and the activity closes. If the JSON is malformed, nothing is
            // saved or selected.
            long now = new Date().getTime();
            try {
                MapSource type = MapSource.fromJson(this, new JSONObject(tag));
                SettingsStore.setLastNauticalMapsDisclaimerTime(this, now);
                selectMapType(this, type);
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCancelled(String dialog, String tag) {

    }

    @Override
    public void onNegativeClicked(String dialog, String tag) {
    }

    @Override
    public void onNeutralClicked(String dialog, String tag, String value) {

    }


    /**
     * Holds a page list built once in the constructor: user data page, features page, then one
     * MapGroupFragment per group, each given its group's JSON to rebuild the MapGroup itself. It
     * reads the activity's fragment fields, so it must be built after updateLayers has set them.
     */
    public class LayersPagerAdapter extends FragmentPagerAdapter {
        List<MapGroup> groups;

        List<Fragment> pages = new ArrayList<Fragment>();

        public LayersPagerAdapter(FragmentManager fm, List<MapGroup> mapGroups) {
            super(fm);
            this.groups = mapGroups;
            if(mapDataFragment != null) {
                pages.add(mapDataFragment);
            }
            if(featuresFragment != null) {
                pages.add(featuresFragment);
            }
            for(MapGroup group : groups) {
                Fragment mapGroupFragment = new MapGroupFragment();
                Bundle args = new Bundle();
                args.putString("mapGroup", group.json.toString());
                mapGroupFragment.setArguments(args);
                pages.add(mapGroupFragment);
            }
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the same instances on every call; updateLayers reads pages to remove them
            // before the next rebuild.
            return pages.get(position);
        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);

        switch(requestCode) {
            case 5:
                // Result code 1 from the create screen switches to the user map data page, found
                // by type rather than by index; with no such page the view stays as it is.
                if(resultCode == 1)
                    for(int i = 0; i < pagerAdapter.getCount(); i++) {
                        if(pagerAdapter.getItem(i) instanceof MapDataListFragment) {
                            viewPager.setCurrentItem(i);
                            tabLayout.getTabAt(i).select();
                            break;
                        }
                    }
                break;
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The features page sits at index 1 when a user data page comes first, otherwise at 0.
        if(getIntent().hasExtra("show_feature_categories")) {
            if(hasUserMapData) {
                viewPager.setCurrentItem(1);
            }
            else {
                viewPager.setCurrentItem(0);
            }
        }
    }
    @Override
    public void onBackPressed() {
        if (TaskFragment.hasTask(LayersActivity.this, "task_clear_cache")) {
            Toast.makeText(this, getString(StringIds.waitForCacheClearing), Toast.LENGTH_SHORT).show();
        }
        else {
            super.onBackPressed();
        }
    }
}
