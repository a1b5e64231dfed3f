package groupdata;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melletor.karttaselaincore.backend.json.GroupMemberInfo;

import java.util.List;

/**
 * Rows of a group's members: the member's name in text1 and the membership status the backend
 * sends in text2 of the row layout.
 */
public class MemberListAdapter extends ArrayAdapter<GroupMemberInfo> {

    private final int resource;

    public MemberListAdapter(Context context, int resource, List<GroupMemberInfo> members) {
        super(context, resource, members);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        GroupMemberInfo member = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(member.getName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(member.getStatus());
        return view;
    }
}
