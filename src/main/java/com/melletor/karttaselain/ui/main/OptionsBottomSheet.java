/*
 * Shows a bottom sheet of three map options whose clicks call a method on the hosting activity,
 * used as a MapControls.MapControlsListener, and then close the sheet. The line chooser entry is
 * hidden when the DrawAndMeasure feature is disabled in SettingsStore. When the dialog is shown,
 * the sheet is forced into its expanded state and stretched to full width with no margins.
 */
package com.melletor.karttaselain.ui.main;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.melletor.karttaselain.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import app.core.SettingsStore;

public class OptionsBottomSheet extends BottomSheetDialogFragment
{
    private MapControls.MapControlsListener listener;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The hosting activity is cast to the listener, so an activity that does not implement
        // MapControlsListener causes a ClassCastException here.
        listener = (MapControls.MapControlsListener) getActivity();
        View root = inflater.inflate(R.layout.activity_map_options_bottom_sheet, container, false);

        // Hiding the button only changes its visibility; its click listener below is still
        // attached.
        if(!SettingsStore.isFeatureEnabled(inflater.getContext(), SettingsStore.FeatureKey.DrawAndMeasure))
            root.findViewById(R.id.line_chooser_button).setVisibility(View.GONE);

        root.findViewById(R.id.line_chooser_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                listener.isRouteMode();
                dismiss();
            }
        });
        root.findViewById(R.id.route_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                listener.isBottomSheetShown();
                dismiss();
            }
        });
        root.findViewById(R.id.add_annotation_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                listener.isAnnotationMode();
                dismiss();
            }
        });
        // design_bottom_sheet is the material library's container for the sheet's content, so its
        // behavior and layout can be changed only after the dialog is shown.
        getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
                FrameLayout bottomSheet = (FrameLayout) dialog.findViewById(R.id.design_bottom_sheet);
                // Starting expanded shows every option at once instead of a partly raised peek
                // height.
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) bottomSheet.getLayoutParams();
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.setMargins(0, 0, 0, 0);
                bottomSheet.setLayoutParams(layoutParams);
            }
        });
        return root;
    }
}
