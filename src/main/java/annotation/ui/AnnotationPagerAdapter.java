/*
 * Supplies the pages of a ViewPager of annotation lists. There are three tabs (Keywords, Places,
 * Routes) when no collection name is given, and only Places and Routes otherwise. Each page is
 * created fresh with arguments carrying its annotation type plus any collection name, search
 * filter and group id. Because getItemPosition always returns POSITION_NONE, every
 * notifyDataSetChanged makes the pager drop and recreate its pages, which is how a new search
 * filter reaches the lists. setPrimaryItem records the page on screen, and refreshCurrentFragment
 * acts on that page.
 */
package annotation.ui;

import app.ui.dialog.StringUtils;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class AnnotationPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Page order: pager position i maps to tabs[i], and AnnotationsFragment.setupTabs builds its
     * tab strip in the same order.
     */
    private TabType[] tabs;
    private String collectionName;
    private String searchFilter;
    private String groupId;
    /**
     * Null until the pager first calls setPrimaryItem.
     */
    private Fragment currentFragment;

    public AnnotationPagerAdapter(FragmentManager fragmentManager, String collectionName, String searchFilter, String groupId) {
        super(fragmentManager);
        this.collectionName = collectionName;
        this.searchFilter = searchFilter;
        this.groupId = groupId;

        initTabs();
    }

    public Fragment getCurrentFragment() { return currentFragment; }

    public void setSearchFilter(String searchFilter) {
        // Rebuilds the pages only when the helper reports that the new filter differs from the
        // stored one, so repeating the same query does not recreate them.
        if (!StringUtils.equalsIgnoreCaseNullSafe(searchFilter, this.searchFilter)) {
            this.searchFilter = searchFilter;
            notifyDataSetChanged();
        }
    }

    /**
     * This assumes every page implements AnnotationListController. It does nothing until
     * setPrimaryItem has run at least once.
     */
    public void refreshCurrentFragment() {
        AnnotationListController tab = (AnnotationListController) currentFragment;

        if (tab != null) {
            tab.refreshAnnotations();
        }
    }

    public void initTabs() {
        if (collectionName != null) {
            tabs = new TabType[]{
                    TabType.Places,
                    TabType.Routes};
        } else {
            tabs = new TabType[]{
                    TabType.Keywords,
                    TabType.Places,
                    TabType.Routes};
        }
    }

    @Override
    public int getCount() {
        return tabs.length;
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        Fragment fragment = null;

        // Keywords pages get no annotation_type argument. Places and Routes share one fragment
        // class and differ only by that argument.
        switch (tabs[position]) {
            case Keywords: {
                fragment = new ItemListFragment();
                break;
            }
            case Places: {
                fragment = new AnnotationsListFragment();
                args.putString("annotation_type", "place");
                break;
            }
            case Routes: {
                fragment = new AnnotationsListFragment();
                args.putString("annotation_type", "route");
                break;
            }
        }

        // Null values are left out of the bundle rather than stored as null keys.
        if (collectionName != null) {
            args.putString("collection_name", collectionName);
        }
        if (searchFilter != null) {
            args.putString("search_filter", searchFilter);
        }
        if (groupId != null) {
            args.putString("group_id", groupId);
        }

        // fragment is assigned in every case because the switch covers all three TabType
        // constants.
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // Forces every page to be recreated on each notifyDataSetChanged.
        return POSITION_NONE;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Identity check, so the field follows whichever page object the pager makes primary.
        if (getCurrentFragment() != object) {
            currentFragment = ((Fragment) object);
        }

        super.setPrimaryItem(container, position, object);
    }

    private enum TabType {
        Keywords,
        Places,
        Routes
    }

}
