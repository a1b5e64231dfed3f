package com.melletor.karttaselain.ui.welcome;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melletor.karttaselain.R;
import com.melletor.karttaselain.migration.MigrationIntentService;
import com.melletor.karttaselain.ui.main.MainActivity;
import com.melletor.karttaselain.migration.status.MigrationStatus;
import app.core.MapSource;
import app.core.SettingsStore;
import app.map.MapPreferences;
import app.ui.dialog.AppFolders;
import ui.themed.ThemedActivity;
import com.mapboxlegacy.mapboxsdk.geometry.LatLng;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Shows pages about new features before opening the main screen
public class WhatsNewActivity extends ThemedActivity implements ViewPager.OnPageChangeListener {

    private WhatsNewPagerAdapter adapter;

    /**
     * Static so the adapter reads the list through getPages(). It is rebuilt in each onCreate that
     * shows the pager.
     */
    private static WhatsNewPageInfo[] pages;
    private WhatsNewViewPager viewPager;
    private Button button;
    private ImageView image;


    /**
     * Serializable so a page fits in a fragment argument Bundle. In a section, a null title or
     * body, or an iconRes of -1, hides that view.
     */
    private static class WhatsNewPageInfo implements Serializable {

        public static class WhatsNewSection implements Serializable {

            String title, body;
            int iconRes;
            public WhatsNewSection(String title, String body, int iconRes) {
                this.title = title;
                this.body = body;
                this.iconRes = iconRes;
            }
        }

        WhatsNewSection[] items;
        public WhatsNewPageInfo(WhatsNewSection... items) {
            this.items = items;
        }
    }


    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        boolean isPaid = SettingsStore.isSubscriptionValid(this);
        boolean prefsExist = AppFolders.getPrefsFile(this).exists();
        // The pager is shown only when a preferences file exists or the user is on an unpaid
        // trial. Everyone else goes straight to openMain without any layout being set.
        if((!isPaid && "trial".equals(SettingsStore.getSubscriptionType(this))) || prefsExist) {

            List<WhatsNewPageInfo> whatsNewPages = new ArrayList<>();

            // Pages are appended in a fixed order: two feature pages when preferences exist, the
            // auto-sync page with an auth token, and the discount page for unpaid trials. The
            // outer condition guarantees at least one page.
            if(prefsExist)
            {
                // The first section of each page is drawn with the header layout. An icon of -1
                // means none.
                WhatsNewPageInfo page1 = new WhatsNewPageInfo(
                        new WhatsNewPageInfo.WhatsNewSection(
                                getString(R.string.label_whatsnew_value_for_money_title),
                                getString(R.string.label_whatsnew_value_for_money),
                                -1
                        ),
                        new WhatsNewPageInfo.WhatsNewSection(
                                getString(R.string.label_whatsnew_save_content_title),
                                getString(R.string.label_whatsnew_save_content),
                                R.drawable.ic_feature_region
                        ),
                        new WhatsNewPageInfo.WhatsNewSection(
                                getString(R.string.label_whatsnew_layer_management_title),
                                getString(R.string.label_whatsnew_layer_management),
                                R.drawable.ic_feature_layer
                        )
                );
                whatsNewPages.add(page1);
                WhatsNewPageInfo page2 = new WhatsNewPageInfo(
                        new WhatsNewPageInfo.WhatsNewSection(
                                getString(R.string.label_whatsnew_content_importing_title),
                                getString(R.string.label_whatsnew_content_importing),
                                -1
                        ),
                        new WhatsNewPageInfo.WhatsNewSection(
                                getString(R.string.label_whatsnew_background_maps_title),
                                getString(R.string.label_whatsnew_background_maps),
                                R.drawable.ic_feature_map
                        ),
                        new WhatsNewPageInfo.WhatsNewSection(
                                getString(R.string.label_whatsnew_weather_layers_title),
                                getString(R.string.label_whatsnew_weather_layers),
                                R.drawable.ic_feature_weather
                        ),
                        new WhatsNewPageInfo.WhatsNewSection(
                                getString(R.string.label_whatsnew_markers_search_title),
                                getString(R.string.label_whatsnew_markers_search),
                                R.drawable.ic_feature_marker
                        )
                );
                whatsNewPages.add(page2);
            }
            if(SettingsStore.hasAuthToken(this)) {
                WhatsNewPageInfo page3 = new WhatsNewPageInfo(
                        new WhatsNewPageInfo.WhatsNewSection(
                                getString(R.string.label_whatsnew_auto_sync_title),
                                null,
                                -1
                        ),
                        new WhatsNewPageInfo.WhatsNewSection(
                                null,
                                getString(R.string.label_whatsnew_auto_sync_1),
                                R.drawable.ic_feature_weather
                        ),
                        new WhatsNewPageInfo.WhatsNewSection(
                                null,
                                getString(R.string.label_whatsnew_auto_sync_2),
                                -1
                        )
                );
                whatsNewPages.add(page3);
            }
            if(!isPaid && "trial".equals(SettingsStore.getSubscriptionType(this))) {
                WhatsNewPageInfo page4 = new WhatsNewPageInfo(
                        new WhatsNewPageInfo.WhatsNewSection(
                                getString(R.string.label_whatsnew_discount_title),
                                null,
                                -1
                        ),
                        new WhatsNewPageInfo.WhatsNewSection(
                                null,
                                getString(R.string.label_whatsnew_discount_1),
                                R.drawable.ic_feature_discount
                        ),
                        new WhatsNewPageInfo.WhatsNewSection(
                                null,
                                getString(R.string.label_whatsnew_discount_2),
                                -1
                        )
                );
                whatsNewPages.add(page4);
            }
            pages = whatsNewPages.toArray(new WhatsNewPageInfo[whatsNewPages.size()]);

            setContentView(R.layout.activity_whats_new);

            image = findViewById(R.id.whatsnew_image);
            button = findViewById(R.id.whatsnew_button);
            viewPager = findViewById(R.id.whatsnew_viewpager);
            adapter = new WhatsNewPagerAdapter(getSupportFragmentManager());

            viewPager.setAdapter(adapter);

            // Keeps all pages (at most four) attached, so getFragment finds them in
            // onPageSelected.
            viewPager.setOffscreenPageLimit(10);
            viewPager.addOnPageChangeListener(this);

            // A single page starts directly on the final label.
            if (pages.length > 1) {
                button.setText(R.string.label_next);
            } else {
                button.setText(R.string.label_get_started);
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Advances until the last page, then opens the main screen.
                    if (getViewPager(WhatsNewActivity.this).getCurrentItem() < getPages().length - 1) {
                        getViewPager(WhatsNewActivity.this).setCurrentItem(getViewPager(WhatsNewActivity.this).getCurrentItem() + 1, true);
                    } else {
                        openMainFromPager(WhatsNewActivity.this);
                    }
                }
            });
            // The image is 1.5 screen widths wide to leave room for the parallax scroll in
            // onPageScrolled.
            Point size = new Point();
            getWindowManager()
                    .getDefaultDisplay()
                    .getSize(size);

            ViewGroup.LayoutParams imageLayoutParams = image.getLayoutParams();
            ((FrameLayout.LayoutParams) imageLayoutParams).width = (int) (size.x * 1.5f);
        }
        else {
            openMain();
        }
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Parallax step of one third of the image width per page count. For example, a 1620 px
        // image with four pages gives 135 px per page, so position 2 at offset 0.5 scrolls 337 px.
        float xMove = (float) image.getWidth() / pages.length / 3.0f;
        image.setScrollX((int)(position * xMove + xMove * positionOffset));
    }

    @Override
    public void onPageSelected(int position) {
        // The last page shows "get started"; every other page shows "next".
        if(position < pages.length - 1)
            button.setText(R.string.label_next);
        else
            button.setText(R.string.label_get_started);

        // Null when the page's fragment was never created or was already destroyed.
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

    /**
     * Accessors used by the anonymous click listener.
     */
    static WhatsNewViewPager getViewPager(WhatsNewActivity activity) {
        return activity.viewPager;
    }

    static void openMainFromPager(WhatsNewActivity activity)
    {
        activity.openMain();
    }

    static WhatsNewPageInfo[] getPages() {
        return pages;
    }

    /**
     * With a preferences file, map type, center, zoom and overlays are copied from MapPreferences
     * into SettingsStore, and MigrationIntentService is started. The pending flag is cleared in
     * every case.
     */
    private void openMain()
    {
        if(AppFolders.getPrefsFile(this).exists()) {
            MapSource mapType = MapPreferences.getMapType(this);
            // Center and zoom are copied only when a map type was found, because the zoom is
            // clamped to that type's range.
            if(mapType != null) {
                SettingsStore.setMapType(this, mapType);
                // Setup starting position
                LatLng targetLocation = MapPreferences.getMapCenter(this);
                if(targetLocation != null)
                    SettingsStore.setMapCenter(this, targetLocation);
                Integer z = MapPreferences.getZoomLevel(this);
                if(z != null) {
                    // Clamps to [minZoom, maxZoom]. For example, a range of 3–18 turns a stored 20
                    // into 18 and a stored 1 into 3.
                    z = Math.max(mapType.minZoom, z);
                    z = Math.min(mapType.maxZoom, z);
                    SettingsStore.setZoomLevel(this, z);
                }
            }

            // Overlays are copied whether or not a map type was found. As with the map type, one
            // that the layer list does not have (null) is left out.
            List<MapSource> mapOverlays = MapPreferences.getMapLayers(this);
            for (MapSource overlay : mapOverlays) {
                // copy map overlay
                if (overlay != null)
                    SettingsStore.addMapOverlay(this, overlay);
            }
            MigrationIntentService.start(this);
        }
        MigrationStatus.setWhatsNewPending(this, false);

        Intent MainActivity = new Intent(this, MainActivity.class);
        // Tells MainActivity it was opened from here. finish() keeps Back from returning to this
        // screen.
        MainActivity.putExtra("extra_opened_from_whats_new", true);
        startActivity(MainActivity);
        finish();
    }
    /**
     * One page per entry of getPages(), with no extra page.
     */
    public static class WhatsNewPagerAdapter extends FragmentPagerAdapter {
        public WhatsNewPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        /**
         * Live fragments keyed by position. Entries are removed in destroyItem.
         */
        Map<Integer, Fragment> fragments = new HashMap<>();
        public Fragment getFragment(int key) {
            return fragments.get(key);
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            fragments.remove(position);
        }
        @Override
        public int getCount() {
            return WhatsNewActivity.getPages().length;
        }

        @Override
        public Fragment getItem(int position) {
            WhatsNewPageFragment fragment = WhatsNewPageFragment.newInstance(WhatsNewActivity.getPages()[position]);
            fragments.put(position, fragment);
            return fragment;
        }
    }

    public static class WhatsNewPageFragment extends Fragment {
        WhatsNewPageInfo pageInfo;
        /**
         * The page goes through arguments so it survives fragment recreation.
         */
        static WhatsNewPageFragment newInstance(WhatsNewPageInfo pageInfo) {
            WhatsNewPageFragment fragment = new WhatsNewPageFragment();
            Bundle args = new Bundle();
            args.putSerializable("pageinfo", pageInfo);
            fragment.setArguments(args);
            return fragment;
        }
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            if (getArguments() != null && getArguments().containsKey("pageinfo")) {
                pageInfo = (WhatsNewPageInfo)getArguments().getSerializable("pageinfo");
            }
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View rootView = inflater.inflate(R.layout.fragment_page_whatsnew, container, false);
            LinearLayout pageItemContainer = rootView.findViewById(R.id.whatsnew_pageitemcontainer);

            if(pageInfo != null) {

                // Only the first section of a page uses the header layout; the rest use the plain
                // text layout.
                boolean extraMargins = true;
                for(WhatsNewPageInfo.WhatsNewSection item : pageInfo.items) {
                    View itemView = null;
                    if(extraMargins) {
                        itemView = inflater.inflate(R.layout.item_page_header_halfview, null);
                        extraMargins = false;
                    }
                    else
                        itemView = inflater.inflate(R.layout.item_page_text_halfview, null);

                    TextView headerText = itemView.findViewById(R.id.headertext);
                    // Title and body are parsed as HTML. Null or empty text hides the view
                    // instead.
                    if(!TextUtils.isEmpty(item.title)) {
                        ((TextView) headerText).setText(Html.fromHtml(item.title));
                        ((TextView) headerText).setMovementMethod(LinkMovementMethod.getInstance()); // make links clickable

                    }
                    else
                        headerText.setVisibility(View.GONE);
                    View bodyText = itemView.findViewById(R.id.bodytext);
                    if(!TextUtils.isEmpty(item.body)) {
                        ((TextView) bodyText).setText(Html.fromHtml(item.body));
                        ((TextView) bodyText).setMovementMethod(LinkMovementMethod.getInstance()); // make links clickable
                    }
                    else
                        bodyText.setVisibility(View.GONE);
                    View icon = itemView.findViewById(R.id.icon);
                    // -1 marks "no icon" and hides the image view.
                    if(item.iconRes != -1)
                        ((ImageView)icon).setImageResource(item.iconRes);
                    else
                        icon.setVisibility(View.GONE);
                    pageItemContainer.addView(itemView);
                }
            }

            return  rootView;
        }
    }

}
