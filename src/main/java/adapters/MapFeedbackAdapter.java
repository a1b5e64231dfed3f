package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import annotation.ui.SelectionTracker;

import app.offlinemap.MapFeedback;
import app.resources.ids.IdResources;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Rows of stored map feedbacks: what the feedback is about, then when it was made and whether it
 * is still pending or sent. Checkbox state lives in a SelectionTracker, as in the other lists.
 */
public class MapFeedbackAdapter extends ArrayAdapter<MapFeedback> implements SelectionTracker.SelectionHost {
    private List<MapFeedback> items;
    private LayoutInflater inflater;
    private int layoutRes;
    private SelectionTracker selection;

    public MapFeedbackAdapter(Context context, int layoutRes, List<MapFeedback> items) {
        super(context, layoutRes, items);
        this.items = items;
        this.layoutRes = layoutRes;
        inflater = LayoutInflater.from(context);

        this.selection = new SelectionTracker(this);
    }

    public SelectionTracker getSelection() {
        return selection;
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
        return this.items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(layoutRes, parent, false);
        }
        MapFeedback item = items.get(position);

        // A harvest feedback has no target; its species is what it is about.
        String title = item.target != null ? item.target : String.valueOf(item.targetSpecies);
        ((TextView) convertView.findViewById(IdResources.titleText)).setText(title);

        // The status is "pending", then "sent".
        SimpleDateFormat format = new SimpleDateFormat("d.M.yyyy HH:mm");
        String summary = format.format(new Date(item.createdAt)) + ", " + item.status;
        ((TextView) convertView.findViewById(IdResources.summaryText)).setText(summary);

        selection.bindCheckBox((CheckBox) convertView.findViewById(IdResources.selectCheckBox), position);
        return convertView;
    }
}
