/*
 * Renders each offline map download as a list row. getView inflates a row once, caches its child
 * views in a ViewHolder stored as the view's tag, and then hands the holder to bindView, which
 * fills it from the OfflineMap at that position. A row shows the region name and a status line
 * built from the map's status, tile progress, size and layer names. It is dimmed while the map is
 * in progress or has failed, or when the subscription is not valid, and storage icons mark maps
 * held in external storage. A SelectionTracker created with this adapter as its host binds each
 * row's checkbox and reaches the data through refresh, getItems and getItemAt.
 */
package app.downloads.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.resources.ids.IdResources;
import app.resources.ids.StringIds;

import annotation.ui.SelectionTracker;

import java.util.List;
import java.util.Locale;

import app.offlinemap.OfflineMap;
import app.core.MapSource;
import app.core.SettingsStore;

public class DownloadListAdapter extends ArrayAdapter implements SelectionTracker.SelectionHost {
    private int layoutId;
    private LayoutInflater inflater;
    private List items;
    private SelectionTracker selection;

    public DownloadListAdapter(Context context, int layoutId, List items) {
        super(context, layoutId, items);
        this.layoutId = layoutId;
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this hands the tracker the SelectionHost methods below, which it uses to read
        // items and to redraw the list.
        this.selection = new SelectionTracker(this);
    }


    @Override
    public void refresh() {
        // notifyDataSetChanged makes the list call getView again for visible rows, so status text
        // and checkbox states are rebound.
        notifyDataSetChanged();
    }

    /**
     * Get the item list used by the adapter.
     *
     * @return item list
     */
    @Override
    public List getItems() {
        return this.items;
    }

    /**
     * Get an item at position
     *
     * @param position of item
     * @return item
     */
    @Override
    public OfflineMap getItemAt(int position) {
        return getDownloadItem(position);
    }

    public OfflineMap getDownloadItem(int position) {
        // The cast throws ClassCastException if the list holds anything other than an OfflineMap,
        // and position must be within the list bounds.
        return (OfflineMap) this.items.get(position);
    }

    public SelectionTracker getSelection() {
        return selection;
    }

    protected static class ViewHolder {
        protected TextView nameView;
        protected TextView statusView;
        protected CheckBox checkBox;
        protected ImageView thumbnail;
        protected View container;
        protected ImageView primaryIcon;
        protected ImageView secondaryIcon;
    }

    /**
     * Alpha and icon visibility are set on both sides of each condition because getView hands back
     * recycled rows, and values left from a previous item would otherwise stay on screen.
     */
    protected void bindView(ViewHolder v, int position) {
        boolean isBroken = false;

        OfflineMap item = (OfflineMap) getItem(position);

        String megsString = null;
        if (item.size != null) {
            // Integer division floors the size to whole megabytes, with a minimum of 1, so a 500
            // KB map still reads as 1 MB.
            long megabytes = Math.max(1, (item.size / 1024 / 1024));
            // At 1024 MB or more the size is shown in gigabytes with one decimal in US format, so
            // 1536 MB becomes 1536 / 1024.0 = 1.5, printed as "1.5".
            megsString = (megabytes >= 1024)
                    ? String.format(getContext().getString(StringIds.sizeGigabytesFormat), String.format(Locale.US, "%.1f", (megabytes / 1024.0d)))
                    : String.format(getContext().getString(StringIds.sizeMegabytesFormat), megabytes);
        }
        // statusText collects the layer names first. Every status branch below replaces it, except
        // a ready map whose file is present.
        String statusText = "";

        String regionName = item.name;
        v.nameView.setText(regionName);

        // The base map name comes first and an unknown mapId adds nothing.
        MapSource sourceAll = MapSource.findById(getContext(), item.mapId);
        if (sourceAll != null) statusText += sourceAll.name;

        // mapOverlayIds must be non-null. Unknown ids are skipped.
        for (String t: (List<String>) item.mapOverlayIds) {
            MapSource ms = MapSource.findById(getContext(), t);
            if (ms != null) {
                String name = ms.name;
                // no and or , just comma
                if (!TextUtils.isEmpty(name)) {
                    // Only the first character is lowercased, so "Hiking Trails" is appended as ",
                    // hiking Trails".
                    String textNice = name.substring(0, 1).toLowerCase();
                    if (name.length() > 1) textNice += name.substring(1);
                    statusText += ", " + textNice;
                }
            }
        }

        // The tile count is read once here and shared by every progress branch below.
        long filesCreated = item.getTileCount(getContext());
        // Without a tile database path the row shows the unavailable text whatever the status is.
        if (item.tilesDbPath != null) {
            // status must be non-null whenever tilesDbPath is set.
            if (item.status.equals("downloading")) {
                long percent;
                // Progress is floored at 1% so a started download never shows 0%. For example, 37
                // of 200 tiles gives round(18.5) = 19. Zero tilesCount would give NaN or Infinity,
                // so it is shown as 1 instead.
                if (item.tilesCount != 0) percent = Math.round(Math.max(0.01, (filesCreated / (double) item.tilesCount)) * 100);
                else percent = 1;
                statusText = String.format(getContext().getString(StringIds.statusDownloading), percent);
                v.statusView.setText(statusText);
                v.statusView.setTypeface(null, Typeface.BOLD);
                // In-progress and failed states mark the row broken, and that dims it further
                // down.
                isBroken = true;
            } else if (item.status.equals("paused")) {
                long percent;
                if (item.tilesCount != 0) percent = Math.round(Math.max(0.01, (filesCreated / (double) item.tilesCount)) * 100);
                else percent = 1;
                statusText = String.format(getContext().getString(StringIds.statusPaused), percent);
                v.statusView.setText(statusText);
                v.statusView.setTypeface(null, Typeface.BOLD);
                isBroken = true;
            } else if (item.status.equals("paused_no_wifi")) {
                long percent;
                if (item.tilesCount != 0) percent = Math.round(Math.max(0.01, (filesCreated / (double) item.tilesCount)) * 100);
                else percent = 1;
                statusText = String.format(getContext().getString(StringIds.statusPausedNoWifi), percent);
                v.statusView.setText(statusText);
                v.statusView.setTypeface(null, Typeface.BOLD);
                isBroken = true;
            } else if (item.status.equals("pending_delete")) {
                // This message carries no percentage, so the string is used without formatting.
                statusText = getContext().getString(StringIds.statusPendingDelete);
                v.statusView.setText(statusText);
                v.statusView.setTypeface(null, Typeface.BOLD);
                isBroken = true;
            } else if (item.status.equals("paused_no_network")) {
                long percent;
                if (item.tilesCount != 0) percent = Math.round(Math.max(0.01, (filesCreated / (double) item.tilesCount)) * 100);
                else percent = 1;
                statusText = String.format(getContext().getString(StringIds.statusPausedNoNetwork), percent);
                v.statusView.setText(statusText);
                v.statusView.setTypeface(null, Typeface.BOLD);
                isBroken = true;
            } else if (item.status.equals("failed_network_error")) {
                long percent;
                if (item.tilesCount != 0) percent = Math.round(Math.max(0.01, (filesCreated / (double) item.tilesCount)) * 100);
                else percent = 1;
                statusText = String.format(getContext().getString(StringIds.statusFailedNetworkError), percent);
                v.statusView.setText(statusText);
                v.statusView.setTypeface(null, Typeface.BOLD);
                isBroken = true;
            } else if (item.status.equals("failed_writing_file")) {
                long percent;
                if (item.tilesCount != 0) percent = Math.round(Math.max(0.01, (filesCreated / (double) item.tilesCount)) * 100);
                else percent = 1;
                statusText = String.format(getContext().getString(StringIds.statusFailedWritingFile), percent);
                v.statusView.setText(statusText);
                v.statusView.setTypeface(null, Typeface.BOLD);
                isBroken = true;
            } else if (item.status.equals("failed_offline_folder_not_found")) {
                // Like pending_delete, this message has no percentage and is used as is.
                statusText = getContext().getString(StringIds.statusFolderNotFound);
                v.statusView.setText(statusText);
                v.statusView.setTypeface(null, Typeface.BOLD);
                isBroken = true;
            } else if (item.status.equals("no_valid_quota")) {
                long percent;
                if (item.tilesCount != 0) percent = Math.round(Math.max(0.01, (filesCreated / (double) item.tilesCount)) * 100);
                else percent = 1;
                statusText = String.format(getContext().getString(StringIds.statusNoValidQuota), percent);
                // A valid subscription switches the message to the restricted wording, so the row
                // reads differently for users with and without a subscription.
                if (SettingsStore.isSubscriptionValid(getContext())) {
                    statusText = String.format(getContext().getString(StringIds.statusNoValidQuotaRestricted), percent);
                }
                v.statusView.setText(statusText);
                v.statusView.setTypeface(null, Typeface.BOLD);
                isBroken = true;
            } else if (item.status.equals("ready")) {
                // A ready map whose database file is missing is shown as incomplete but is not
                // marked broken, so it is dimmed only by the subscription check.
                if (!item.dbFileExists()) {
                    statusText = getContext().getString(StringIds.statusIncomplete);
                    v.statusView.setText(statusText);
                    v.statusView.setTypeface(null, Typeface.BOLD);
                    isBroken = false;
                } else {
                    // statusText holds the layer names at this point
                    String summary = item.formatDate(getContext());
                    // megsString is non-null exactly when size is.
                    if (item.size != null) summary += " - " + megsString;
                    // The result has two lines: the date and optional size first, then the layer
                    // names collected above.
                    statusText = summary + "\n" + statusText;
                    v.statusView.setText(statusText);
                    v.statusView.setTypeface(null, Typeface.NORMAL);
                    isBroken = false;
                }
            }
        } else {
            statusText = getContext().getString(StringIds.statusUnavailable);
            v.statusView.setText(statusText);
            v.statusView.setTypeface(null, Typeface.BOLD);
            isBroken = false;
        }

        // without a valid subscription every row is dimmed
        boolean brokenQuotaCheck = !SettingsStore.isSubscriptionValid(getContext()) || isBroken;
        // Dimming sets the container to 70% opacity and the thumbnail to 50%. The else branch
        // restores full opacity for recycled rows.
        if (brokenQuotaCheck) {
            v.container.setAlpha((float) 0.7);
            v.thumbnail.setAlpha((float) 0.5);
        } else {
            v.container.setAlpha((float) 1.0);
            v.thumbnail.setAlpha((float) 1.0);
        }

        // For maps in external storage, the secondary icon shows when the database file is missing
        // and the primary icon shows when it exists. Maps in internal storage show neither icon.
        if (item.inExternalStorage) {
            if (!item.dbFileExists()) {
                v.primaryIcon.setVisibility(View.GONE);
                v.secondaryIcon.setVisibility(View.VISIBLE);
            } else {
                v.primaryIcon.setVisibility(View.VISIBLE);
                v.secondaryIcon.setVisibility(View.GONE);
            }
        } else {
            v.primaryIcon.setVisibility(View.GONE);
            v.secondaryIcon.setVisibility(View.GONE);
        }

        // The checkbox is bound by position, so the tracker can restore its checked state on
        // whatever row view is reused.
        this.selection.bindCheckBox(v.checkBox, position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder vh;

        // New rows are inflated and their child views are looked up once, so scrolling only
        // rebinds them.
        if (convertView == null) {
            // With a null root, the LayoutParams of the layout's own root are not applied to the
            // returned view.
            view = this.inflater.inflate(this.layoutId, null);
            vh = new ViewHolder();
            vh.nameView = (TextView) view.findViewById(IdResources.itemName);
            vh.statusView = (TextView) view.findViewById(IdResources.itemStatus);
            vh.checkBox = (CheckBox) view.findViewById(IdResources.itemCheckBox);
            vh.thumbnail = (ImageView) view.findViewById(IdResources.itemThumbnail);
            vh.container = (View) view.findViewById(IdResources.itemContainer);
            vh.primaryIcon = (ImageView) view.findViewById(IdResources.itemPrimaryIcon);
            vh.secondaryIcon = (ImageView) view.findViewById(IdResources.itemSecondaryIcon);

            view.setTag(vh);
        } else {
            view = convertView;
            // This assumes convertView came from this adapter, so its tag holds a ViewHolder.
            vh = (ViewHolder) view.getTag();
        }
        bindView(vh, position);
        return view;
    }
}
