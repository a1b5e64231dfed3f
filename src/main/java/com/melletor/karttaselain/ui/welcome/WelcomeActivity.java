/*
 * Runs the first-start flow. onCreate picks a theme, builds the static pages array of info pages,
 * records an installation marker and requests a settings sync, then connects a WelcomeViewPager to
 * a WelcomePagerAdapter. When legacy data exists, migrating is true and the adapter adds a
 * MigrateFragment page at index pages.length, after the info pages. One button either advances the
 * pages or, at the end, opens MainActivity through openMain or acts on the stored MigrationStatus
 * string. onPageSelected relabels that button, and MigrateFragment can take it over through
 * showMessage, which locks the pager on its page.
 */
package com.melletor.karttaselain.ui.welcome;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melletor.karttaselain.R;
import com.melletor.karttaselain.migration.MigrationIntentService;
import com.melletor.karttaselain.ui.main.MainActivity;
import com.melletor.karttaselaincore.gpx.GpxImportIntentService;
import com.melletor.karttaselaincore.map.MapSessionManager;
import com.melletor.karttaselaincore.sync.SyncHelper;
import com.melletor.karttaselaincore.utils.MessageDialogFragment;
import com.melletor.karttaselain.migration.status.MigrationStatus;
import app.core.SettingsStore;
import app.map.MapPreferences;
import app.ui.dialog.AppFolders;
import ui.themed.ThemedActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WelcomeActivity extends ThemedActivity implements ViewPager.OnPageChangeListener, MessageDialogFragment.DialogListener, ActivityCompat.OnRequestPermissionsResultCallback, MigrateFragment.StatusMessenger {

    private WelcomePagerAdapter adapter;
    /**
     * Static so that WelcomePagerAdapter and the fragments can read it through getPages(). It is
     * rebuilt on every onCreate, and its length is also the index of the migration page.
     */
    private static WelcomePageInfo[] pages;
    private WelcomeViewPager viewPager;
    private Button button;
    /**
     * Index of the last info page, pages.length - 1. onPageSelected checks it before any other
     * case.
     */
    private int lastPageIndex;
    private ImageView image;
    /**
     * Set once in onCreate from MigrationIntentService.hasLegacyData. It adds the migration page
     * to the adapter and selects the migration branch of the button handler.
     */
    private boolean migrating;

    /**
     * Serializable so that a page description can travel in a fragment's arguments Bundle. The
     * pages built in onCreate carry no items.
     */
    private static class WelcomePageInfo implements Serializable {

        public abstract static class WelcomePageItemBase implements Serializable {}

        WelcomePageItemBase[] items;
        public WelcomePageInfo(WelcomePageItemBase... items) {
            this.items = items;
        }
    }


    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        // setTheme runs before setContentView, so the layout inflated below uses the chosen theme.
        if(SettingsStore.hasCustomName(this))
            setTheme(R.style.DefaultTheme);
        else
            setTheme(R.style.BlueTheme);

        if(MigrationIntentService.hasLegacyData(this))
            migrating = true;
        else
            migrating = false;

        List<WelcomePageInfo> welcomePages = new ArrayList<>();

        // Exactly one info page with no items, so pages.length is 1 and lastPageIndex is 0.
        welcomePages.add(new WelcomePageInfo());
        pages = welcomePages.toArray(pages = new WelcomePageInfo[welcomePages.size()]);

        lastPageIndex = welcomePages.size()-1;;

        // When a preferences file and a non-empty installation id both exist, the marker map
        // carries that id under "l_i". Otherwise null is passed. openMain sets the markers back to
        // null.
        HashMap<String, String> marker = null;
        if((AppFolders.getPrefsFile(this).exists() && !TextUtils.isEmpty(MapPreferences.getInstallationId(this)))) {
            marker = new HashMap<>();
            marker.put("l_i",MapPreferences.getInstallationId(this));
        }
        MapSessionManager.setMarkers(marker);

        SyncHelper.requestSettingsSync(this);

        setContentView(R.layout.activity_welcome);

        ScrollView scroller = findViewById(R.id.scroller);
        image = findViewById(R.id.image);
        button = findViewById(R.id.button);
        viewPager = findViewById(R.id.viewpager);

        // The adapter receives the migrating flag, so its page count includes the extra migration
        // page only when there is legacy data to move.
        adapter = new WelcomePagerAdapter(getSupportFragmentManager(),migrating);
        viewPager.setAdapter(adapter);

        // A limit of 10 is larger than this pager's page count, so every page fragment stays
        // created and can be found through adapter.getFragment.
        viewPager.setOffscreenPageLimit(10);
        viewPager.addOnPageChangeListener(this);

        // With one info page and no migration page, the first page is also the last, so the button
        // starts as label_get_started.
        if(welcomePages.size() == 1 && !migrating){
            button.setText(getString(R.string.label_get_started));

        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (migrating) {

                    // Inside this branch migrating is true, so the second clause rules out every
                    // index below pages.length. Together the two clauses hold only on the
                    // migration page. For example, with pages.length 1, index 0 advances to index
                    // 1, while index 1 acts on the stored status.
                    if (viewPager.getCurrentItem() >= getPages().length - 1
                            && !(isMigrating(WelcomeActivity.this) && viewPager.getCurrentItem() < getPages().length)){

                        if("import_completed".equals(MigrationStatus.getStatus(WelcomeActivity.this))){
                            // finish whole flow
                            finishToMain(WelcomeActivity.this);
                        }
                        // ask the user to confirm leaving the migration flow
                        else if ("export_completed".equals(MigrationStatus.getStatus(WelcomeActivity.this))) {
                            // Both dialogs use the "dialog_skip_migration" tag, which
                            // onPositiveClicked turns into a call to openMain.
                            MessageDialogFragment.showTextDialog(getSupportFragmentManager(), "dialog_skip_migration",
                                    getString(R.string.label_warning_export_done),
                                    getString(R.string.label_skip),
                                    getString(R.string.label_cancel));
                        }
                        else if ("export_ongoing".equals(MigrationStatus.getStatus(WelcomeActivity.this))) {
                            // cancel export process
                            MigrationIntentService.requestCancel();
                        }
                        else if ("import_onging".equals(MigrationStatus.getStatus(WelcomeActivity.this))) {
                            // cancel import process
                            GpxImportIntentService.requestCancel();
                        }

                        // any other status: ask before skipping migration
                        else {
                            MessageDialogFragment.showTextDialog(getSupportFragmentManager(), "dialog_skip_migration",
                                    getString(R.string.msg_confirm_skip_migration),
                                    getString(R.string.label_skip),
                                    getString(R.string.label_cancel));
                        }

                    } else {
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                    }
                } else {
                    // Without migration, the button advances until the last info page and opens
                    // MainActivity from there.
                    if (viewPager.getCurrentItem() < pages.length - 1) {
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                    } else {
                        finishToMain(WelcomeActivity.this);
                    }
                }
            }
        });

        // return to the migration page while a migration is running or has ended
        if("export_ongoing".equals(MigrationStatus.getStatus(this))
                || "import_onging".equals(MigrationStatus.getStatus(this))
                || "failed".equals(MigrationStatus.getStatus((this)))
                || "import_completed".equals(MigrationStatus.getStatus(this))
                || "export_completed".equals(MigrationStatus.getStatus(this))) {
            // Index pages.length is the migration page, which the adapter adds only when migrating
            // is true.
            viewPager.setCurrentItem(pages.length, true);
        }



        // The image is made 1.5 times the display width, so onPageScrolled has extra width to pan
        // across.
        Point size = new Point();
        getWindowManager()
                .getDefaultDisplay()
                .getSize(size);

        ViewGroup.LayoutParams imageLayoutParams = image.getLayoutParams();
        ((FrameLayout.LayoutParams) imageLayoutParams).width = (int)(size.x * 1.5f);
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Parallax: each page shifts the image by a third of its width divided by pages.length,
        // interpolated by positionOffset. For example, a 1620 px image with one info page gives
        // xMove 540, so halfway from page 0 to page 1 the scroll is 270.
        float xMove = (float) image.getWidth() / pages.length / 3.0f;
        image.setScrollX((int)(position * xMove + xMove * positionOffset));
    }

    @Override
    public void onPageSelected(int position) {
        if (migrating) {
            // lastPageIndex is checked first, so the last info page shows label_finish even when a
            // migration page follows. Earlier info pages show label_next.
            if (position == lastPageIndex)
                button.setText(getString(R.string.label_finish));
            else if(position < pages.length ) {
                button.setText(R.string.label_next);
            }
            else {
                // Reaching the migration page locks the pager and stops these callbacks. The user
                // can no longer swipe back, and the label set here stays in place.
                viewPager.setPagingEnabled(false);
                viewPager.removeOnPageChangeListener(this);
                if("import_completed".equals(MigrationStatus.getStatus(WelcomeActivity.this)))
                    button.setText(R.string.label_done);
                else
                    button.setText(R.string.label_skip);
            }
        }
        else {
            if (position == lastPageIndex)
                button.setText(getString(R.string.label_finish));
            else if (position < pages.length - 1)
                button.setText(R.string.label_next);
            else
                button.setText(R.string.label_get_started);
        }

        // getFragment returns null for a position that is not in the adapter's map, and then
        // nothing is shown. The group becomes visible only if this page is still the current item.
        Fragment fragment = adapter.getFragment(position);
        if(fragment != null) {
            View desktopGroup = fragment.getView().findViewById(R.id.mapdesktop_group);
            if(desktopGroup != null) {
                if(position == viewPager.getCurrentItem())
                    desktopGroup.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Re-enables the button once the permission prompt is answered, whatever the result. It
        // then leaves for MainActivity, or during migration moves to the next page.
        button.setEnabled(true);
        if(!migrating)
            openMain();
        else
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
    }
    @Override
    public void onPositiveClicked(String name, String location, String note) {
        // Only the skip-migration dialog leads anywhere. Its positive choice ends the flow through
        // openMain.
        if("dialog_skip_migration".equals(name)){
            openMain();
        }
    }

    @Override
    public void onNegativeClicked(String name, String location) {

    }

    @Override
    public void onNeutralClicked(String name, String location, String note) {

    }

    @Override
    public void onCancelled(String name, String location) {

    }
    /**
     * MigrateFragment calls this to put a status text on the shared button. Locking the pager and
     * removing the listener keep onPageSelected from overwriting that text.
     */
    @Override
    public void showMessage(String string) {
        Button button = findViewById(R.id.button);
        button.setText(string);

        viewPager.setPagingEnabled(false);
        viewPager.removeOnPageChangeListener(this);
    }



    /**
     * Ends the welcome flow. It clears the markers set in onCreate and records "restored" after a
     * completed import, or "completed" in every other case. It enables full sync, requests one
     * only when an auth token exists, then starts MainActivity and finishes this activity.
     */
    private void openMain()
    {
        MapSessionManager.setMarkers(null);
        if("import_completed".equals(MigrationStatus.getStatus(this))) {
            MigrationStatus.setStatus(this, "restored");
        }
        else {
            MigrationStatus.setStatus(this,"completed");
        }

        SettingsStore.setFullSyncEnabled(this, true);
        if(SettingsStore.hasAuthToken(this))
            SyncHelper.requestFullSync(this);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
    /**
     * These package-private static accessors give the anonymous click listener, the adapter and
     * other classes in this package access to this activity's state.
     */
    static boolean isMigrating(WelcomeActivity activity) {
        return activity.migrating;
    }
    static WelcomeViewPager getViewPager(WelcomeActivity activity) {
        return activity.viewPager;
    }
    static void finishToMain(WelcomeActivity activity) {
        activity.openMain();
    }

    static WelcomePageInfo[] getPages() {
        return pages;
    }

    /**
     * Builds the pager's fragments and keeps a map from position to live fragment, so the activity
     * can look one up in onPageSelected.
     */
    public static class WelcomePagerAdapter extends FragmentPagerAdapter {
        boolean migrationPage;
        public WelcomePagerAdapter(FragmentManager fm, boolean migrationPage) {
            super(fm);
            this.migrationPage = migrationPage;
        }
        Map<Integer, Fragment> fragments = new HashMap<>();

        public Fragment getFragment(int key) {
            return fragments.get(key);
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Removing the entry keeps getFragment from returning a fragment whose page has been
            // destroyed.
            fragments.remove(position);
        }
        @Override
        public int getCount() {
            // One page per entry in pages, plus the migration page when migrationPage is true. For
            // example, one info page during migration gives a count of 2.
            return WelcomeActivity.getPages().length + (migrationPage ? 1 : 0);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            // the migration page follows the info pages
            if(position == WelcomeActivity.getPages().length)
                fragment = new MigrateFragment();
            else
                fragment = WelcomePageFragment.newInstance(WelcomeActivity.getPages()[position], position == 0);
            fragments.put(position, fragment);
            return fragment;
        }
    }

    /**
     * Renders one info page from the WelcomePageInfo and first-page flag that newInstance places
     * in its arguments Bundle.
     */
    public static class WelcomePageFragment extends Fragment {
        WelcomePageInfo pageInfo;
        boolean firstPage;
        static WelcomePageFragment newInstance(WelcomeActivity.WelcomePageInfo pageInfo, boolean firstPage) {
            WelcomePageFragment fragment = new WelcomePageFragment();
            Bundle args = new Bundle();
            args.putSerializable("pageinfo", pageInfo);
            args.putBoolean("firstpage", firstPage);
            fragment.setArguments(args);
            return fragment;
        }
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            if (getArguments() != null && getArguments().containsKey("pageinfo")) {
                pageInfo = (WelcomePageInfo)getArguments().getSerializable("pageinfo");
            }
            // Without arguments the fragment is treated as a later page, not the first.
            this.firstPage = getArguments() != null ? getArguments().getBoolean("firstpage") : false;
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View rootView;
            // The first page uses its own welcome layout and ignores pageInfo. Other pages use the
            // generic layout.
            if(firstPage)
                rootView = inflater.inflate(R.layout.fragment_page_welcome, container, false);
            else {

                rootView = inflater.inflate(R.layout.fragment_page_generic, container, false);
                LinearLayout pageItemContainer = rootView.findViewById(R.id.pageitemcontainer);

                if (pageInfo != null && pageInfo.items.length > 0) {

                    WelcomePageInfo.WelcomePageItemBase item = pageInfo.items[0];

                    TextView headerText = inflater.inflate(R.layout.item_page_header_halfview, null).findViewById(R.id.headertext);
                    // no concrete page item type exists that could be shown here
                    throw new NullPointerException();
                }


            }

            return rootView;
        }
    }

}
