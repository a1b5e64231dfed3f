/*
 * Lists collection summaries for an optional search filter and group id, loading them off the main
 * thread and showing them through an AnnotationListAdapter. onCreate binds the parent fragment as
 * the AnnotationSelectionListener and registers for the local broadcast sent after a visibility
 * change. onCreateView reads the arguments, builds the adapter, wires item clicks and the
 * select-all checkbox, and then starts the first load. Each load runs on a single-thread executor,
 * reads SyncDatabase, and posts the result to the main thread, where showItems swaps the list and
 * updates the empty view. In selection mode a click toggles the row in the tracker shared with the
 * adapter; otherwise it passes the collection's name to the listener.
 */
package annotation.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.resources.ids.IdResources;
import app.resources.ids.LayoutResources;
import app.resources.ids.StringIds;
import app.sync.CollectionSummary;
import app.sync.SyncDatabase;

import com.melletor.karttaselaincore.sync.SyncHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ItemListFragment extends Fragment implements AnnotationListController {
    /**
     * Replaced as a whole by showItems, and the adapter gets the same list, so click positions
     * index the same rows that are drawn.
     */
    private ArrayList items;
    private ListView listView;
    private AnnotationListAdapter adapter;
    private String searchFilter;
    private String groupId;
    /**
     * The same tracker instance as adapter.getSelection(), set in onCreateView.
     */
    private SelectionTracker selection;
    /**
     * With a single thread, loads run one at a time in the order they were asked for; it is shut
     * down in onDestroy, after which refreshAnnotations does nothing.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so posted results update the adapter and views on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AnnotationSelectionListener listener;

    @Override
    public long getTotalAnnotationsCount() {
        // Counts the loaded rows, including the leading summary row when loadItems added one.
        return this.adapter.getCount();
    }

    @Override
    public void deleteAllAnnotations() {

    }

    @Override
    public void setSelectionActive(boolean active) {
        // Passes no toggled position, so switching the mode on preselects nothing, while switching
        // it off clears the tracker's selection.
        applySelectionMode(active, null, getView());
    }

    @Override
    public boolean isSelectionActive() {
        // Stays false until onCreateView has built the adapter.
        if (adapter != null && adapter.getSelection().isSelectionMode()) {
            return true;
        }

        return false;
    }

    @Override
    public List getAllAnnotationsOnList() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fragment fragment = getParentFragment();
        try {
            // A parent that does not implement the listener fails here with a new
            // ClassCastException naming the parent; a null parent casts without error and leaves
            // listener null.
            listener = (AnnotationSelectionListener) fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(fragment.toString()
                    + " must implement OnPlayerSelectionSetListener");
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BROADCAST_KSCORE_SETTING_UPDATED_SHOWN_ANNOTATION_IDS");
        // Registered in onCreate and unregistered in onDestroy, so the receiver outlives any
        // recreation of the view in between.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(updateReceiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both arguments are optional; missing ones stay null and are passed as null to the
        // database queries.
        if (getArguments() != null) {
            searchFilter = getArguments().getString("search_filter", null);
            groupId = getArguments().getString("group_id", null);
        }

        View view = inflater.inflate(LayoutResources.itemListFragment, container, false);

        // Starts empty, so the list shows nothing until the first load posts its result.
        items = new ArrayList();
        // A null icon makes every row show the visibility switch instead of the icon row.
        adapter = new AnnotationListAdapter(getActivity(), LayoutResources.itemListRow, null, items);
        this.selection = adapter.getSelection();
        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // While selecting, a click only changes the tracker's membership, then redraws the
                // rows and the header count.
                if (selection.isSelectionMode()) {
                    selection.toggleItem(position);
                    adapter.notifyDataSetChanged();
                    refreshSelectionUi(getView());
                } else {
                    CollectionSummary selected = (CollectionSummary) items.get(position);
                    listener.onFilterChanged(selected.name);
                }
            }
        });


        CheckBox selectAll = (CheckBox) view.findViewById(IdResources.selectAllCheckBox);
        selectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Passed as user-initiated, so the tracker also fills or clears its map to match
                // and refreshes the adapter; the header is updated afterwards, so it shows the new
                // count.
                if (checked) {
                    selection.setAllSelected(true, true);
                } else {
                    selection.setAllSelected(false, true);
                }

                updateSelectionHeader(getView());
            }
        });

        // Starts outside selection mode, which hides the selection header and clears any tracker
        // state.
        updateSelectionMode(false, view);
        // The first load is queued only after the adapter and list exist, because showItems writes
        // to them.
        refreshAnnotations();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters before the executor stops; shutdown rejects new loads, but any already
        // queued still run.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(updateReceiver);
        executor.shutdown();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes selection state only while selection mode is on, together with the current search
        // filter.
        selection.saveState(outState, searchFilter);
        super.onSaveInstanceState(outState);
    }

    @Override
    public List getSelectedAnnotations() {
        return new ArrayList<>();
    }

    @Override
    public List getAdapterAnnotations() {
        return null;
    }

    @Override
    public void refreshAnnotations() {
        // execute on a shut-down executor throws RejectedExecutionException, so loads asked for
        // after onDestroy are dropped.
        if (!executor.isShutdown()) {
            executor.execute(() -> loadItems());
        }
    }

    private void loadItems() {
        // Runs on the executor thread: the optional summary row goes first, then the matching
        // collections, and all database reads happen here, off the main thread.
        ArrayList result = new ArrayList<CollectionSummary>();
        CollectionSummary summary = SyncDatabase.getInstance(getContext()).getCollectionSummary(searchFilter, groupId);
        if (summary != null) {
            result.add(summary);
        }

        result.addAll(SyncDatabase.getInstance(getContext()).queryCollections(null, searchFilter, groupId));
        // The finished list is handed to the main thread, and nothing on this thread touches it
        // after the post.
        mainHandler.post(() -> showItems(result));
    }

    private void updateEmptyView(View view) {
        // A null view means the fragment has no view yet or no longer has one, so there is nothing
        // to update.
        if (view == null) {
            return;
        }

        TextView empty = (TextView)view.findViewById(android.R.id.empty);
        // With no rows, the message checks a pending download first, then a non-empty search
        // filter, and otherwise falls back to the generic empty text.
        if ( items.size() > 0) {
            empty.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            empty.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            if (SyncHelper.hasDownloadPending(getContext())) {
                empty.setText(StringIds.downloadPendingEmpty);
            } else if (!TextUtils.isEmpty(searchFilter)) {
                empty.setText(StringIds.noSearchResults);
            } else {
                empty.setText(StringIds.emptyList);
            }
        }
    }

    private void showItems(ArrayList items) {
        // The field and the adapter share one list, so item clicks read the same rows that are
        // drawn.
        this.items = items;
        adapter.setItems(items);
        updateEmptyView(getView());
    }

    private void refreshSelectionUi(View rootView) {
        ViewGroup header = (ViewGroup) rootView.findViewById(IdResources.selectionHeader);

        // The header is shown only in selection mode.
        if (selection.isSelectionMode()) {
            header.setVisibility(View.VISIBLE);
        } else {
            header.setVisibility(View.GONE);
        }

        updateSelectionHeader(rootView);
    }

    private void updateSelectionHeader(View rootView) {
        // Label and title change only in selection mode; for example, 12 rows with 3 selected give
        // a select-all label formatted with 12 and an activity title of "3".
        if (isSelectionActive()) {
            CheckBox selectCheckbox = (CheckBox) rootView.findViewById(IdResources.selectAllCheckBox);
            selectCheckbox.setText(String.format(getString(StringIds.selectAllFormat),
                    this.adapter.getCount()));

            this.getActivity().setTitle(String.valueOf(adapter.getSelection().getSelectedCount()));
        }
    }

    public void updateSelectionMode(boolean active, View rootView) {
        applySelectionMode(active, null, rootView);
    }

    /**
     * Does nothing before the adapter exists; a non-null toggledPosition marks that row selected
     * after the mode is set, and the rows and header are then redrawn.
     */
    public void applySelectionMode(boolean active, Integer toggledPosition, View rootView) {
        if (adapter != null) {
            adapter.getSelection().setSelectionMode(active);
            if (toggledPosition != null) {
                adapter.getSelection().setItemSelected(Integer.valueOf(toggledPosition), true);
            }

            adapter.notifyDataSetChanged();
            refreshSelectionUi(rootView);
        }
    }

    /**
     * Reloads the list whenever AnnotationListAdapter reports a visibility switch change through
     * the local broadcast.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("BROADCAST_KSCORE_SETTING_UPDATED_SHOWN_ANNOTATION_IDS")) {
                refreshAnnotations();
            }
        }
    };
}
