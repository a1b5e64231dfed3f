/*
 * Renders the mixed GroupListItem list from GroupsActivity: items without a group become section
 * headers that show their title, and the rest become rows with the group's name and description.
 * Selection reaches GroupClickListener only through each row's detail button.
 */
package com.melletor.karttaselaincore.groups;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.resources.ids.IdResources;
import app.resources.ids.LayoutResources;

import java.util.List;

public class GroupsAdapter  extends ArrayAdapter {
    private LayoutInflater inflater;
    private GroupClickListener clickListener;

    public interface GroupClickListener {
        void onGroupSelected(app.groups.AnnotationGroup group);
    }

    public GroupsAdapter(Context context, int resource, List objects, GroupClickListener listener) {
        super(context, resource, objects);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        clickListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every item is cast to GroupListItem, so the list passed to the constructor must hold
        // only that type.
        final GroupListItem item = (GroupListItem)getItem(position);

        // A null group marks a header, which is made non-clickable so it never acts as a
        // selectable row.
        if(item.group == null) {
            View view = inflater.inflate(LayoutResources.activity_groups_header, null);
            TextView headerTitle = (TextView)view.findViewById(IdResources.headerTitle);
            headerTitle.setText(item.title);
            view.setClickable(false);
            return view;
        }

        View view = inflater.inflate(LayoutResources.activity_groups_listitem, null);

        TextView groupName = (TextView)view.findViewById(IdResources.groupName);
        TextView groupDetails = (TextView)view.findViewById(IdResources.groupDetails);
        View detailButton = view.findViewById(IdResources.detailButton);

        final app.groups.AnnotationGroup group = item.group;

        // A null name or description is shown as empty text.
        if(group.name != null) {
            groupName.setText(item.group.name);
        } else {
            groupName.setText("");
        }

        if(group.description != null) {
            groupDetails.setText(item.group.description);
        } else {
            groupDetails.setText("");
        }

        // Only the detail button is wired, and it captures this row's own item, so each button
        // reports its own group.
        detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onGroupSelected(item.group);
            }
        });

        return view;
    }
}
