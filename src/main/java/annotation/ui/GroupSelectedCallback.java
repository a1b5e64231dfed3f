/*
 * Applies a group picked in the dialog: it stores the pick on the fragment, updates the header,
 * and rebinds the group row on the root view, which also refreshes the keyword choices.
 */
package annotation.ui;

import app.groups.AnnotationGroup;

import com.melletor.karttaselaincore.utils.DialogUtils;

class GroupSelectedCallback implements DialogUtils.OnItemPickedListener {
    final GroupClickListener listener;

    GroupSelectedCallback(GroupClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void pick(AnnotationGroup item) {
        listener.fragment.selectedGroup = item;
        listener.fragment.updateGroupLabel();
        listener.fragment.bindGroupSection(listener.anchor);
    }
}
