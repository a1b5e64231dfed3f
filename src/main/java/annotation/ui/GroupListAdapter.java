/*
 * Shows AnnotationGroup entries in a ListView: each row gets a fixed group icon, the group name, a
 * count summary, a selection checkbox and a menu button that opens GroupEditActivity for that
 * group's id. Like AnnotationListAdapter, it caches child views in a holder set as the row tag and
 * acts as SelectionHost for its own SelectionTracker. Its constructor also passes the list to
 * ArrayAdapter, but getCount, getItemAt and getView read the held list directly.
 */
package annotation.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import app.resources.ids.DefaultValues;
import app.resources.ids.IdResources;
import app.resources.ids.StringIds;

import com.melletor.karttaselaincore.groups.GroupEditActivity;

import app.groups.AnnotationGroup;

import java.util.List;

public class GroupListAdapter extends ArrayAdapter implements SelectionTracker.SelectionHost {
    /**
     * Held by reference; the tracker reaches it through getItems and getItemAt, and rows through
     * getView.
     */
    private List items;
    private LayoutInflater inflater;
    private int layoutRes;
    private SelectionTracker selection;
    private Drawable icon;
    Context context;

    public GroupListAdapter(Context context, int layoutRes, Drawable icon, List items ) {
        super(context, layoutRes,items);
        this.context = context;
        this.items = items ;
        this.layoutRes = layoutRes;
        this.icon = icon;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The tracker needs this adapter as host for select-all, which reads getItems and calls
        // refresh.
        this.selection = new SelectionTracker(this);
    }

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
        // Any position outside the list throws IndexOutOfBoundsException; the tracker calls this
        // when a single row is selected.
        return this.items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        GroupViewHolder holder;
        // Every element must be an AnnotationGroup, otherwise the cast throws ClassCastException.
        final AnnotationGroup item = (AnnotationGroup) items.get(position);

        if ( convertView == null) {
            convertView = inflater.inflate(layoutRes, null);

            holder = new GroupViewHolder();
            holder.titleView = (TextView)convertView.findViewById(IdResources.titleText);
            holder.summaryView = (TextView)convertView.findViewById(IdResources.summaryText);
            holder.checkBox = (CheckBox)convertView.findViewById(IdResources.selectCheckBox);
            holder.menuButton = (ImageView)convertView.findViewById(IdResources.actionButton);
            holder.iconRow = (LinearLayout)convertView.findViewById(IdResources.iconLayout);
            holder.menuRow = (LinearLayout)convertView.findViewById(IdResources.switchLayout);
            holder.toggleSwitch = (Switch) convertView.findViewById(IdResources.visibilitySwitch);
            holder.iconView = (ImageView)convertView.findViewById(IdResources.typeIcon);

            // Later binds of this recycled view read the holder back from the tag instead of
            // calling findViewById again.
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder)convertView.getTag();
        }

        // Set data to the UI
        holder.iconView.setImageResource(DefaultValues.groupIcon);
        holder.titleView.setText(item.name);

        // annotationCount includes the routes, so the rest are counted as places; for example, 10
        // annotations with 4 routes give the plural place string with 6, then ", ", then the
        // plural route string with 4.
        int totalVisibleOnMap = item.annotationCount - item.routeCount;

        String summary = "";
        // A result of zero or below adds no place text, and this also covers a route count that is
        // larger than the annotation count.
        if (totalVisibleOnMap == 1) {
            summary = String.format(convertView.getContext().getString(StringIds.primaryCountSingle), totalVisibleOnMap);
        } else if (totalVisibleOnMap > 1) {
            summary = String.format(convertView.getContext().getString(StringIds.primaryCountPlural), totalVisibleOnMap);
        }

        if (totalVisibleOnMap > 0 && item.routeCount > 0) {
            summary += ", ";
        }

        if (item.routeCount == 1) {
            summary += String.format(convertView.getContext().getString(StringIds.secondaryCountSingle), item.routeCount);
        } else if (item.routeCount > 1) {
            summary += String.format(convertView.getContext().getString(StringIds.secondaryCountPlural), item.routeCount);
        }

        // When both parts add nothing, a fixed empty-group string fills the summary, so the line
        // is never blank.
        if (summary.isEmpty()) {
            summary = this.getContext().getString(StringIds.emptyGroupSummary);
        }

        holder.summaryView.setText(summary);

        // The tracker decides checkbox visibility and state per position, which resets whatever a
        // recycled view showed before.
        selection.bindCheckBox(holder.checkBox, position);

        // A new listener is set on each bind and captures this row's item, so a recycled row opens
        // the group it shows now.
        holder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GroupEditActivity.startEdit(getContext(), item.id);
            }
        });

        return convertView;
    }

    /**
     * Cached child views for one inflated row, set once in getView and read back through the view
     * tag.
     */
    private static class GroupViewHolder {
        private TextView titleView;
        private TextView summaryView;
        private LinearLayout iconRow;
        private CheckBox checkBox;
        private ImageView menuButton;
        private ImageView iconView;
        private Switch toggleSwitch;
        private LinearLayout menuRow;
    }
}
