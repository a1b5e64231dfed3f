/*
 * Shows a paged, filtered list of annotations from SyncDatabase with a multi-select mode, and
 * serves as the AnnotationListController for its parent. onCreateView reads the type, collection
 * name, search filter and group from its arguments, builds an AnnotationAdapter and the list
 * listeners, and starts the first load. startLoading resets the selection and queues
 * loadAnnotationsPage on a single background thread, which queries the database and posts the
 * batch to the main thread for showAnnotations. Scrolling to the end asks for a larger page while
 * loadingMore blocks repeats. The parent fragment must implement AnnotationSelectionListener. A
 * named collection missing from the database makes queries log and skip.
 */
package annotation.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.resources.ids.IdResources;
import app.resources.ids.LayoutResources;
import app.resources.ids.StringIds;
import app.sync.Annotation;
import app.sync.CollectionItem;
import app.sync.SyncDatabase;

import com.melletor.karttaselaincore.annotations.AnnotationDetailsActivity;
import com.melletor.karttaselaincore.sync.SyncHelper;
import com.melletor.karttaselaincore.sync.SyncIntentService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AnnotationsListFragment extends Fragment implements AnnotationListController {




    private static final String TAG = AnnotationsListFragment.class.getSimpleName();

    /**
     * Each load asks for the whole list up to a limit, and every scroll-triggered load raises that
     * limit by this step.
     */
    private static long pageSize = 100;
    private String annotationType = null;
    private String collectionName = null;
    private String searchFilter = null;
    private String groupId = null;
    private ListView listView;
    private AnnotationAdapter adapter;
    private View footerView;
    /**
     * Set when onScroll starts a larger load and cleared in showAnnotations, so only one extra
     * page is requested at a time.
     */
    private boolean loadingMore;
    private AnnotationSelectionListener selectionListener;
    /**
     * One thread runs loads in the order they were queued, so a later, larger load cannot be
     * overtaken by an earlier one.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so database results are applied to views on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());


    public class CollectionNotFoundException extends Exception {
        public CollectionNotFoundException(String message) {
            super(message);
        }
    }

    /**
     * Runs only in selection mode. checked is the database count of every matching annotation, not
     * only the loaded rows. Example: 100 loaded and 250 matching shows the count-of-total text
     * with 100 and 250; 100 of 100 shows the plain count. The activity title shows how many rows
     * are selected.
     */
    private void updateSelectedCountView(View view) {

        if ( isSelectionActive() && view != null ) {

            try {

                long checked = SyncDatabase.getInstance(getContext()).countAnnotations(null, annotationType, this.getCollectionId(), searchFilter, true, groupId);
                CheckBox counterView = (CheckBox) view.findViewById(IdResources.SELECT_ALL_CHECKBOX);

                if ( checked > adapter.getCount() )
                    counterView.setText(String.format(getString(StringIds.SELECT_ALL_COUNT_OF_TOTAL), adapter.getCount(), checked));
                else
                    counterView.setText(getString(StringIds.SELECT_ALL_COUNT, adapter.getCount()));

                getActivity().setTitle(String.valueOf(adapter.getSelectionState().getSelectedCount()));

            } catch (AnnotationsListFragment.CollectionNotFoundException e) {

                Log.d( TAG, "Collection not found at updateSelectedCountView" );
            }

        }
    }

    /**
     * When the list is empty, the message order matters: a first sync in progress (no since-token
     * and the sync service running) wins over a search with no results, which wins over the
     * type-specific texts.
     */
    private void updateEmptyView(View view) {
        if (view == null) return;

        TextView emptyView = (TextView) view.findViewById(android.R.id.empty);

        if (adapter.getCount() > 0) {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);

            if (SyncHelper.hasSinceToken(getContext()) == false && SyncIntentService.isRunning() == true) {
                emptyView.setText(StringIds.EMPTY_LIST_SYNCING);
            } else if (!TextUtils.isEmpty(searchFilter)) {
                emptyView.setText(StringIds.EMPTY_LIST_NO_SEARCH_RESULTS);
            } else if ("place".equals(annotationType)) {
                emptyView.setText(StringIds.EMPTY_LIST_NO_PLACES);
            } else if ("route".equals(annotationType)) {
                emptyView.setText(StringIds.EMPTY_LIST_NO_ROUTES);
            } else {
                emptyView.setText(StringIds.EMPTY_LIST_NO_ANNOTATIONS);
            }
        }
    }


    /**
     * Runs on the executor thread. If the collection is missing, nothing is posted, so the list,
     * footer and loadingMore stay as they were.
     */
    private void loadAnnotationsPage(Long limit) {
        try {
            String collectionId = getCollectionId();
            List batch = SyncDatabase.getInstance(getContext()).getAnnotations(annotationType, collectionId, searchFilter, groupId, false, limit);
            mainHandler.post(() -> onListLoaded(batch));
        } catch (CollectionNotFoundException e) {
            Log.d( TAG, "Collection not found at refreshList" );
        }
    }


    /**
     * Selection is reset before every load because the rows may change underneath the marked
     * positions.
     */
    private void startLoading(String searchFilter, Long limit) {

        adapter.getSelectionState().setAllSelected(false, false);
        updateSelectionUi(getView());

        // Stored before queuing because loadAnnotationsPage reads this field on the background
        // thread.
        this.searchFilter = searchFilter;
        // After onDestroy shuts the executor down, execute would throw RejectedExecutionException,
        // so new loads are skipped instead.
        if (!executor.isShutdown()) {
            executor.execute(() -> loadAnnotationsPage(limit));
        }
    }

    /**
     * Batches that arrive after the fragment has been detached are dropped.
     */
    private void onListLoaded(List annotations) {
        if (isAdded()) {
            long then = System.currentTimeMillis();
            showAnnotations(annotations);
        }
    }

    /**
     * Setting the checkbox here fires its change listener, so unchecking it also clears the
     * selection in the tracker.
     */
    private void updateSelectionUi(View view) {
        if (view == null) return;
        CheckBox checkbox = view.findViewById(IdResources.SELECT_ALL_CHECKBOX);
        ViewGroup bar = view.findViewById(IdResources.SELECTION_BAR);
        if (adapter.getSelectionState().isSelectionMode()) {
            bar.setVisibility(View.VISIBLE);
            checkbox.setChecked(adapter.getSelectionState().isAllSelected());
        } else {
            bar.setVisibility(View.GONE);
            checkbox.setChecked(false);
        }
        updateSelectedCountView(view);
    }


    /**
     * An empty or null name is returned as is, so queries get no collection id. A non-empty name
     * is looked up within groupId and replaced by the collection's id, or the method throws if
     * there is no such collection.
     */
    private String getCollectionId() throws CollectionNotFoundException {
        String collectionId;
        if (!TextUtils.isEmpty(collectionName)) {
            CollectionItem collection = SyncDatabase.getInstance(getContext()).getCollectionByName(collectionName, groupId);
            if( collection == null ) {
                throw new CollectionNotFoundException("Collection not found.");
            }
            collectionId = collection.id;
        } else {
            collectionId = collectionName;
        }
        return collectionId;
    }

    @Override
    public long getTotalAnnotationsCount() {
        try {
            return SyncDatabase.getInstance(getContext()).countAnnotations(null, annotationType, this.getCollectionId(), searchFilter, true, groupId);
        } catch (CollectionNotFoundException e) {
            Log.d( TAG, "Collection not found at getTotalAnnotationsCount" );
            // A missing collection counts as no annotations.
            return 0;
        }
    }

    @Override
    public void deleteAllAnnotations() {
        try {
            // Deletes every database row matching the current type, collection, filter and group,
            // not just the loaded rows; the list is not reloaded here.
            SyncDatabase.getInstance(getContext()).deleteMatchingAnnotations(annotationType, this.getCollectionId(), searchFilter, groupId);
        } catch (CollectionNotFoundException e) {
            Log.d( TAG, "Collection not found at deleteAllAnnotations" );
        }
    }

    public void applySelectionMode(boolean active,  View mainView) {
        applySelectionModeWithItem(active, null, mainView);
    }
    /**
     * position, when given while activating, marks the row that started selection mode, such as a
     * long-pressed row. The options menu is rebuilt only while the fragment is attached.
     */
    public void applySelectionModeWithItem(boolean active, Integer position, View mainView) {

        if (adapter != null) {
            if (isAdded()) {
                getActivity().invalidateOptionsMenu();
            }
            adapter.getSelectionState().setSelectionMode(active);
            if (active && position != null) {
                adapter.getSelectionState().setItemSelected(position, true);
            }
            adapter.notifyDataSetChanged();
            updateSelectionUi(mainView);
        }
    }

    /**
     * Removes the footer added when the scroll-triggered load began and clears loadingMore so the
     * next page can be requested.
     */
    public void showAnnotations(List annotations) {
        listView.removeFooterView(footerView);
        adapter.setAnnotations(annotations);
        updateEmptyView(getView());
        updateSelectedCountView(getView());
        loadingMore = false;
    }

    //AnnotationListController

    public void setSelectionActive(boolean active) {
        // Uses the current root view, which is null before onCreateView returns; updateSelectionUi
        // then does nothing.
        applySelectionModeWithItem(active, null, getView());
    }

    public boolean isSelectionActive() {

        if ( adapter != null )
            return adapter.getSelectionState().isSelectionMode();
        else
            return false;
    }

    public List getAllAnnotationsOnList() {

        List rv = null;

        try {
            // Passes no limit, so the result can include matching rows not yet loaded into the
            // list.
            rv = SyncDatabase.getInstance(getContext()).getAnnotations(annotationType, this.getCollectionId(), searchFilter, groupId, false, null);
        } catch (AnnotationsListFragment.CollectionNotFoundException e) {

            rv = new ArrayList();
            Log.d( TAG, "Collection not found at getAllAnnotationsOnList" );
        }

        return rv;
    }

    public List getSelectedAnnotations() {


        // A copy, so the caller can change the returned list without touching the tracker.
        return new ArrayList(adapter.getSelectionState().getSelectedItems());
    }

    @Override
    public List getAdapterAnnotations() {
        return adapter.getAnnotations();
    }

    @Override
    public void refreshAnnotations() {
        // Reloads at least as many rows as are shown so the user keeps the loaded pages. Example:
        // 230 loaded gives limit 230; 40 loaded gives 100.
        this.startLoading(searchFilter, Math.max(adapter.getAnnotations().size(), AnnotationsListFragment.pageSize));
    }

    //Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fragment parentFragment = this.getParentFragment();

        // A parent that doesn't implement AnnotationSelectionListener fails here with a
        // ClassCastException naming the parent.
        try {
            selectionListener = (AnnotationSelectionListener)parentFragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(parentFragment.toString() + " must implement OnPlayerSelectionSetListener");
        }
    }


    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedState) {
        // Arguments are read on every view creation, so a recreated view starts from the original
        // filter.
        if (getArguments() != null) {
            annotationType = getArguments().getString("annotation_type", null);
            collectionName = getArguments().getString("collection_name", null);
            searchFilter = getArguments().getString("search_filter", null);
            groupId = getArguments().getString("group_id", null);
        }

        View view = layoutInflater.inflate(LayoutResources.ANNOTATION_LIST_LAYOUT, parent, false);
        adapter = new AnnotationAdapter(getActivity(), LayoutResources.ANNOTATION_ITEM_LAYOUT, new AnnotationAdapter.OnAnnotationClickListener() {

            @Override
            public void onAnnotationClick(Annotation annotation) {

                // The details screen is started from the parent fragment with the annotation id as
                // the "id" extra.
                Intent i = new Intent(AnnotationsListFragment.this.getActivity(), AnnotationDetailsActivity.class);
                i.putExtra("id", annotation.id);
                AnnotationsListFragment.this.getParentFragment().startActivity(i);

                // After a delay, leave selection mode
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AnnotationsListFragment.this.setSelectionActive(false);
                    }
                }, 1000); // Delay of 1s
            }
        });


        // The list and the empty-state text use the platform ids android.R.id.list and
        // android.R.id.empty.
        listView = (ListView) view.findViewById(android.R.id.list);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = inflater.inflate(LayoutResources.LIST_FOOTER_LAYOUT, null, false);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In selection mode a tap toggles that row; otherwise the tapped annotation's id
                // goes to the parent.
                if (adapter.getSelectionState().isSelectionMode()) {
                    adapter.getSelectionState().toggleItem(position);
                    adapter.notifyDataSetChanged();
                    updateSelectionUi(AnnotationsListFragment.this.getView());
                    selectionListener.onSelectionChanged();
                } else {
                    Annotation annotation = adapter.getAnnotation(position);
                    selectionListener.onAnnotationSelected(annotation.id);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View v, int position, long id) {

                // A long press turns on selection mode with the pressed row already selected.
                applySelectionModeWithItem(true, position,  getView());
                selectionListener.onSelectionChanged();

                // Returning true consumes the press so no ordinary click follows it.
                return true;
            }
        });


        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView listView, int firstViewableItem, int visibleItemCount, int totalItemCount ) {

                try {

                    // True when the last visible row is the last one in the list. Example: first
                    // 90, 10 visible and 100 in total gives 100, so the database is counted; if
                    // 250 match and no load is running, the next limit is 100 + 100 = 200.
                    if (firstViewableItem + visibleItemCount == totalItemCount && totalItemCount != 0) {

                        long totalCount = SyncDatabase.getInstance(getContext()).countAnnotations(null, annotationType, getCollectionId(), searchFilter, true, groupId);

                        if ((totalCount > totalItemCount) && !loadingMore) {
                            loadingMore = true;
                            // The footer stays until showAnnotations removes it.
                            AnnotationsListFragment.this.listView.addFooterView(footerView);
                            startLoading(searchFilter, adapter.getAnnotations().size() + pageSize);
                        }
                    }

                } catch (AnnotationsListFragment.CollectionNotFoundException e) {
                    Log.d( TAG, "Collection not found at onScroll" );
                }

            }
        });

        CheckBox summaryCheckbox = view.findViewById(IdResources.SELECT_ALL_CHECKBOX);
        summaryCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The second argument is true here, whereas startLoading passes false.
                if ( isChecked ) {

                    adapter.getSelectionState().setAllSelected(true, true);
                } else {

                    adapter.getSelectionState().setAllSelected(false, true);

                }

                updateSelectedCountView(AnnotationsListFragment.this.getView());
                getActivity().invalidateOptionsMenu();
            }
        });


        // Passes the new view directly because getView still returns null inside onCreateView.
        applySelectionMode(false, view);

        // First load asks for one page of 100 rows.
        startLoading(searchFilter, AnnotationsListFragment.pageSize);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Loads already queued may still finish, but onListLoaded ignores them once the fragment
        // is gone.
        executor.shutdown();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // The selection and the filter are written to the bundle, and the filter is also stored
        // under "searchstring".
        adapter.getSelectionState().saveState(outState, searchFilter);
        outState.putString("searchstring", searchFilter);

        super.onSaveInstanceState(outState);
    }

}
