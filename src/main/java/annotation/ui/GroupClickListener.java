/*
 * Opens the group selection dialog for the create-annotation screen. It lists the fragment's
 * groups with share filtering and passes itself to the callback, so the pick can reach the
 * fragment and the root view.
 */
package annotation.ui;

import android.view.View;

import app.resources.ids.StringIds;

import com.melletor.karttaselaincore.utils.DialogUtils;

class GroupClickListener implements View.OnClickListener {
    final CreateAnnotationFragment fragment;
    final View anchor;

    GroupClickListener(CreateAnnotationFragment outer, View anchorView) {
        fragment = outer;
        anchor = anchorView;
    }

    @Override
    public void onClick(View v) {
        DialogUtils.showItemSelectionDialog(fragment.getContext(), fragment.getContext().getString(StringIds.select_group), new GroupSelectedCallback(this), fragment.groups, DialogUtils.ShareFilterMode.Share);
    }
}
