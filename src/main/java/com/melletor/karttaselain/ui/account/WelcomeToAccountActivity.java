/*
 * Shows a one-page welcome pager explaining why an account is needed, with a parallax map image
 * scrolling behind it. Its continue button asks for the notification permission on API 33 and
 * later. onCreate fills the static pages array before attaching the adapter, because the adapter
 * reads its count and page data from it. Each PageFragment receives its PageInfo through
 * serialized arguments and inflates one view per item. When the permission answer arrives, a
 * denial is recorded, the Intercom client is presented and the activity finishes.
 */
package com.melletor.karttaselain.ui.account;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melletor.karttaselain.R;
import com.melletor.karttaselain.ui.welcome.WelcomeViewPager;

import io.intercom.android.sdk.Intercom;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import permission.NotificationPermissionStore;
import ui.themed.ThemedActivity;

public class WelcomeToAccountActivity extends ThemedActivity implements ViewPager.OnPageChangeListener {

    private ImageView parallaxImage;

    /**
     * Serializable so it can travel in a fragment's argument Bundle. A null title or text, or an
     * imageResId of -1, hides that part of the item view.
     */
    private static class PageInfo implements Serializable {
        @SuppressWarnings("SameParameterValue")
        public PageInfo(PageInfoItem... items) {
            super();
            this.items = items;
        }

        PageInfoItem[] items;

        public static class PageInfoItem implements Serializable {
            String text;
            String title;
            int imageResId;

            @SuppressWarnings("SameParameterValue")
            public PageInfoItem(String title, String text, int imageResId) {
                super();
                this.title = title;
                this.text = text;
                this.imageResId = imageResId;
            }
        }
    }

    /**
     * Shared by the static adapter and by onPageScrolled, which divides by its length, so it must
     * be non-empty before the pager gets its adapter.
     */
    private static PageInfo[] pages;

    private Button permissionButton;
    private WelcomeViewPager viewPager;
    private PagesAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome_to_account);

        final ScrollView mainScrollView = (ScrollView) findViewById(R.id.main_scroll);
        parallaxImage = (ImageView) findViewById(R.id.parallax_map);

        PageInfo[] initPages = null;

        String title = this.getString(R.string.need_user_title);

        // The first item carries only the title and the second only the text; -1 marks that
        // neither has an image.
        PageInfo.PageInfoItem pageItem = new PageInfo.PageInfoItem(title,
                null,
                -1);

        String text = this.getString(R.string.need_user_text);

        PageInfo.PageInfoItem pageItem2 = new PageInfo.PageInfoItem(null,
                text,
                -1);

        WelcomeToAccountActivity.PageInfo.PageInfoItem[] items = new WelcomeToAccountActivity.PageInfo.PageInfoItem[2];

        items[0] = pageItem;
        items[1] = pageItem2;

        WelcomeToAccountActivity.PageInfo page = new WelcomeToAccountActivity.PageInfo(items);

        initPages = new WelcomeToAccountActivity.PageInfo[1];

        initPages[0] = page;

        pages = initPages;

        permissionButton = (Button) findViewById(R.id.next_and_location_permission);
        permissionButton.setText(R.string.need_user_continue_btn);

        viewPager = (WelcomeViewPager) findViewById(R.id.pagerview);
        pagerAdapter = new PagesAdapter(getSupportFragmentManager());

        viewPager.setAdapter(pagerAdapter);
        // A limit of 10 keeps up to ten pages on either side of the current one created, which
        // here covers all pages.
        viewPager.setOffscreenPageLimit(10);
        viewPager.addOnPageChangeListener(this);

        permissionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // POST_NOTIFICATIONS is a runtime permission only from API 33, so the request is
                // made only there. Its answer arrives in onRequestPermissionsResult with request
                // code 2.
                if (Build.VERSION.SDK_INT >= 33) {
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 2);
                }

            }

        });

        Display display = getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);

        // The image is widened to 1.5 times the screen width so it has room to scroll sideways; on
        // a 1080 px wide screen it becomes 1620 px.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) parallaxImage.getLayoutParams();
        layoutParams.width = (int) (screenSize.x * 1.5f);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Keeps a position-to-fragment map of the pages it has created, so onPageSelected can reach a
     * page's view. Entries are dropped in destroyItem, and getFragment returns null for any
     * position not held.
     */
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    public static class PagesAdapter extends FragmentPagerAdapter {
        Map<Integer, Fragment> fragments = new HashMap<>();

        public Fragment getFragment(int position) {
            return fragments.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            fragments.remove(position);
        }

        public PagesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Only position 0 is flagged as the first page.
            PageFragment pageFragment = PageFragment.newInstance(pages[position], position == 0);
            fragments.put(position, pageFragment);
            return pageFragment;
        }

    }

    public static class PageFragment extends Fragment {

        PageInfo pageInfo;
        boolean firstPage;

        static PageFragment newInstance(PageInfo pageInfo, boolean firstPage) {
            PageFragment newFragment = new PageFragment();

            Bundle args = new Bundle();
            args.putSerializable("pageinfo", pageInfo);
            args.putBoolean("firstpage", firstPage);
            newFragment.setArguments(args);

            return newFragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Missing arguments leave pageInfo null and firstPage false, and onCreateView then
            // inflates the page with no items.
            if ((getArguments() != null) && (getArguments().containsKey("pageinfo")))
                this.pageInfo = (PageInfo) getArguments().getSerializable("pageinfo");
            this.firstPage = getArguments() != null ? getArguments().getBoolean("firstpage") : false;

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {

            View returnView = inflater.inflate(R.layout.welcome_pagefragment, container, false);
            LinearLayout items = (LinearLayout) returnView.findViewById(R.id.items);

            boolean first = true;

            if (pageInfo != null)
                for (PageInfo.PageInfoItem item : pageInfo.items) {
                    View pageItemView;

                    // The first item has its own layout.
                    if (!first) {
                        pageItemView = inflater.inflate(R.layout.welcome_pagefragment_pagelist_item, null);
                    } else {
                        pageItemView = inflater.inflate(R.layout.welcome_pagefragment_pagelist_item_first, null);
                        first = false;
                    }
                    TextView titleView = (TextView) pageItemView.findViewById(R.id.title);
                    // Title and text are parsed as HTML and made link-clickable; an empty or null
                    // value hides its view instead.
                    if (!TextUtils.isEmpty(item.title)) {
                        titleView.setText(Html.fromHtml(item.title));
                        titleView.setMovementMethod(LinkMovementMethod.getInstance());
                    } else
                        titleView.setVisibility(View.GONE);

                    TextView textView = (TextView) pageItemView.findViewById(R.id.text);
                    if (!TextUtils.isEmpty(item.text)) {
                        textView.setText(Html.fromHtml(item.text));
                        textView.setMovementMethod(LinkMovementMethod.getInstance());
                    } else
                        textView.setVisibility(View.GONE);

                    ImageView imageView = (ImageView) pageItemView.findViewById(R.id.image);
                    if (item.imageResId != -1)
                        imageView.setImageResource(item.imageResId);
                    else
                        imageView.setVisibility(View.GONE);

                    items.addView(pageItemView);
                }

            return returnView;
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels) {

        // Scrolls the image by a third of its width spread over the pages, plus the same share of
        // the swipe progress. With one page and a 1620 px image, coeff is 540, so half a swipe
        // from position 0 sets scrollX to 270.
        float coeff = (float) parallaxImage.getWidth() / pages.length / 3f;

        parallaxImage.setScrollX((int) (position * coeff + coeff * positionOffset));

    }

    @Override
    public void onPageSelected(int position) {
        // The scroll arrow is shown only when the adapter still holds that fragment and the
        // position is still the pager's current item.
        Fragment pageFragment = pagerAdapter.getFragment(position);

        if (pageFragment != null) {
            View scrollArrow = pageFragment.getView().findViewById(R.id.scroll_arrow);

            if (scrollArrow != null && position == viewPager.getCurrentItem())
                scrollArrow.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Each result for request code 2 is checked, and only a denied notification permission is
        // stored; other permissions and grants change nothing. Whatever the request code or
        // result, the Intercom client is presented and this screen finishes.
        if (requestCode == 2) {
            // If request is cancelled, the result arrays are empty.

            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];

                if (permission.equals(Manifest.permission.POST_NOTIFICATIONS)) {
                    if (grantResult == PackageManager.PERMISSION_DENIED) {
                        // Remember that notifications were denied.
                        NotificationPermissionStore.setDenied(this, true);
                    }
                }
            }
        }
        Intercom.client().present();
        finish();
    }

}
