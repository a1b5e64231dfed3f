/*
 * Shows a list of CollectionSummary rows in a ListView: each row gets a title, a type icon, a
 * place and route count summary, a visibility switch and a selection checkbox. Each row view is
 * inflated once, and its child views are cached in a holder stored as the view's tag, so recycled
 * views skip the lookups. The adapter owns a SelectionTracker and is that tracker's SelectionHost,
 * so the tracker can read items and ask for a redraw, while getView asks the tracker how to draw
 * each checkbox. Flipping a row's switch writes the visibility to SyncDatabase and then sends a
 * local broadcast, which ItemListFragment answers by reloading the list.
 */
package annotation.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.resources.ids.DefaultValues;
import app.resources.ids.IdResources;
import app.resources.ids.StringIds;
import app.sync.CollectionSummary;
import app.sync.SyncDatabase;

import java.util.ArrayList;
import java.util.List;

public class AnnotationListAdapter extends ArrayAdapter implements SelectionTracker.SelectionHost {
    /**
     * The list this adapter draws from: getCount, getItemAt and getView read this field, not
     * ArrayAdapter's own storage, so a new list must come in through setItems for the rows to
     * redraw.
     */
    private ArrayList items;
    private LayoutInflater inflater;
    private int layoutRes;
    /**
     * Created in the constructor with this adapter as host; ItemListFragment takes the same
     * instance through getSelection, so clicks and row checkboxes share one selection state.
     */
    private SelectionTracker selection;
    /**
     * When non-null, rows show the icon row and hide the switch row; when null they show the
     * switch row instead.
     */
    private Drawable icon;
    Context context;

    public AnnotationListAdapter(Context context, int layoutRes, Drawable icon, ArrayList items ) {
        super(context, layoutRes);
        this.context = context;
        this.items = items ;
        this.layoutRes = layoutRes;
        this.icon = icon;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.selection = new SelectionTracker(this);
    }

    /**
     * SelectionHost callback: the tracker calls it after bulk changes such as select-all, so every
     * visible checkbox is bound again.
     */
    @Override
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public List getItems() {
        return this.items;
    }

    @Override
    public Object getItemAt(int position) {
        return this.items.get(position);
    }

    public SelectionTracker getSelection() {
        return selection;
    }

    /**
     * Swaps the whole backing list and redraws at once; ItemListFragment calls this on the main
     * thread with each freshly loaded list.
     */
    public void setItems(ArrayList items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        AnnotationViewHolder holder;
        // Every element must be a CollectionSummary, otherwise the cast throws ClassCastException.
        final CollectionSummary collection = (CollectionSummary) items.get(position);
        if ( convertView == null) {
            convertView = inflater.inflate(layoutRes, null);

            holder = new AnnotationViewHolder();
            holder.titleView = (TextView)convertView.findViewById(IdResources.titleText);
            holder.summaryView = (TextView)convertView.findViewById(IdResources.summaryText);
            holder.checkBox = (CheckBox)convertView.findViewById(IdResources.selectCheckBox);
            holder.pictureView = (ImageView)convertView.findViewById(IdResources.actionButton);
            holder.iconRow = (LinearLayout)convertView.findViewById(IdResources.iconLayout);
            holder.clickRow = (LinearLayout)convertView.findViewById(IdResources.switchLayout);
            holder.toggleSwitch = (Switch) convertView.findViewById(IdResources.visibilitySwitch);

            // The icon choice is made only on first inflation; all rows share the adapter's single
            // icon, so a recycled view already shows the right row.
            if(icon != null) {
                holder.pictureView.setImageDrawable(icon);
                holder.clickRow.setVisibility(View.GONE);
                holder.iconRow.setVisibility(View.VISIBLE);
            } else {
                holder.clickRow.setVisibility(View.VISIBLE);
                holder.iconRow.setVisibility(View.GONE);
            }

            holder.statusIcon = (ImageView)convertView.findViewById(IdResources.typeIcon);

            // Storing the holder as the tag lets the else branch below reuse the cached child
            // views.
            convertView.setTag(holder);
        } else {
            holder = (AnnotationViewHolder)convertView.getTag();
        }

        // Set data to the UI
        if (TextUtils.isEmpty(collection.id)) {
            // An id that is null or empty marks the entry for unassigned items, which shows a
            // fixed title and icon instead of a collection name.
            holder.titleView.setText(this.getContext().getString(StringIds.unassignedTitle));
            holder.statusIcon.setImageResource(DefaultValues.unassignedIcon);
        } else {
            holder.titleView.setText(collection.name);
            holder.statusIcon.setImageResource(DefaultValues.collectionIcon);
        }

        // A count of zero or below adds nothing, so with no places and no routes the summary stays
        // empty; for example, 3 places and 1 route give the plural place string formatted with 3,
        // then ", ", then the singular route string formatted with 1.
        String summary = "";
        if (collection.placeCount == 1) {
            summary = String.format(convertView.getContext().getString(StringIds.primaryCountSingle), collection.placeCount);
        } else if (collection.placeCount > 1) {
            summary = String.format(convertView.getContext().getString(StringIds.primaryCountPlural), collection.placeCount);
        }

        if (collection.placeCount > 0 && collection.routeCount > 0) {
            summary += ", ";
        }

        if (collection.routeCount == 1) {
            summary += String.format(convertView.getContext().getString(StringIds.secondaryCountSingle), collection.routeCount);
        } else if (collection.routeCount > 1) {
            summary += String.format(convertView.getContext().getString(StringIds.secondaryCountPlural), collection.routeCount);
        }

        holder.summaryView.setText(summary);

        // Copied to a final local because holder is assigned in two branches and an anonymous
        // class can only capture a final or effectively final variable.
        final AnnotationViewHolder rowHolder = holder;

        // A tap on the switch row flips the switch, which fires the checked listener set below and
        // so saves the change as well.
        holder.clickRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rowHolder.toggleSwitch.setChecked(!rowHolder.toggleSwitch.isChecked());
            }
        });

        // Reset any previous listener so we don't trigger events while rebinding
        holder.toggleSwitch.setOnCheckedChangeListener(null);
        holder.toggleSwitch.setChecked(collection.isVisible());
        // The new listener captures this row's collection, so a recycled view always writes to the
        // item it shows now, not the one it showed before.
        holder.toggleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // The database update comes before the broadcast, so receivers that reload the
                // list on that broadcast read the new visibility.
                SyncDatabase.getInstance(context).updateCollectionVisibility(collection.id, checked);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("BROADCAST_KSCORE_SETTING_UPDATED_SHOWN_ANNOTATION_IDS"));
            }
        });

        // Checkbox visibility and state come from the tracker on every bind, because a recycled
        // view may still carry another position's check.
        selection.bindCheckBox(holder.checkBox, position);
        return convertView;
    }

    /**
     * Caches the row's child views once per inflated view; getView fills them on every bind.
     */
    private static class AnnotationViewHolder {
        private TextView titleView;
        private TextView summaryView;
        private LinearLayout iconRow;
        private CheckBox checkBox;
        private ImageView pictureView;
        private LinearLayout clickRow;
        private ImageView statusIcon;
        private Switch toggleSwitch;
    }
}
