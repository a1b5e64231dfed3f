/*
 * Lets the user pick an annotation icon and a color from two horizontal RecyclerViews, then sends
 * the pair as a local broadcast. show adds the fragment only if none with its tag exists, passing
 * the starting icon and color as arguments. onCreateDialog builds an AlertDialog with a themed
 * custom title and wires two IconColorAdapter instances. Choosing an icon calls refreshColors,
 * which replaces the color list with that icon's allowed colors and moves the color mark back to
 * the first entry. OK broadcasts "annotation_icon_and_color_selected" with both values; Cancel and
 * outside taps only dismiss.
 */
package annotation.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.SettingsStore;
import app.resources.ids.AppColors;
import app.resources.ids.IdResources;
import app.resources.ids.LayoutResources;
import app.resources.ids.StringIds;
import app.resources.ids.StyleResources;

import app.broadcast.LocalBroadcast;

import java.util.ArrayList;

public class AnnotationColorPickerDialog extends DialogFragment implements IconColorAdapter.OnIconColorSelectedListener {

    /**
     * Doubles as the fragment tag that show uses to detect an already open dialog.
     */
    private static final String TAG = "AnnotationIconAndColorPickerDialogFragment";


    View contentView;
    RecyclerView iconRecycler;
    RecyclerView colorRecycler;
    IconColorAdapter iconAdapter;
    IconColorAdapter colorAdapter;

    LinearLayoutManager iconLayoutManager;
    LinearLayoutManager colorLayoutManager;


    /**
     * selectedIconIndex is the icon adapter's value, which equals its position. Icon 0 gets a
     * one-entry list [0], the default entry. Other icons get their allowed color indexes; if that
     * lookup yields null, the color adapter falls back to all colors plus the default entry.
     */
    private void refreshColors(int selectedIconIndex) {

        if (selectedIconIndex == 0) {

            ArrayList<Integer> indexes = new ArrayList<>();
            indexes.add(0);
            colorAdapter.setItems(indexes);

        } else {

            ArrayList<Integer> allowedColors = SettingsStore.getAnnotationIconAllowedColors(getContext(), selectedIconIndex);

            colorAdapter.setItems(allowedColors);
        }
        // The mark returns to the first entry on every icon change, so a color from a previous
        // icon is never carried over.
        colorAdapter.setSelectedPosition(0);
        colorAdapter.notifyDataSetChanged();
    }


    /**
     * Does nothing; icon picks reach refreshColors through the anonymous listener given to
     * iconAdapter, and colorAdapter is built with no listener.
     */
    @Override
    public void onSelected( int position) {
    }


    /**
     * If a fragment with the tag already exists, the call does nothing and the open dialog keeps
     * its original arguments.
     */
    public static void show(FragmentManager fragmentManager, int selectedIconIndex, int selectedColorIndex ) {

        String tag = AnnotationColorPickerDialog.TAG;
        Fragment prevFragment = fragmentManager.findFragmentByTag(tag);

        if (prevFragment == null) {

            DialogFragment newFragment = new AnnotationColorPickerDialog();
            Bundle arguments = new Bundle();
            arguments.putInt("args_icon_index", selectedIconIndex);
            arguments.putInt("args_color_index", selectedColorIndex);
            newFragment.setArguments(arguments);

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(newFragment, tag);
            // commitAllowingStateLoss lets the add go through even after the activity saved its
            // state, and executePendingTransactions attaches it at once so an immediate second
            // show finds it by tag.
            fragmentTransaction.commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle arguments = getArguments();
        // The keys must match those written in show; a missing value falls back to 0, the default
        // icon or color.
        int selectedIconId = arguments.getInt("args_icon_index", 0 );
        int selectedColorId = arguments.getInt("args_color_index", 0 );

        // The dark theme is used when SettingsStore.hasCustomName returns true, and the light
        // one otherwise.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), (SettingsStore.hasCustomName(getContext()) ? StyleResources.THEME_DARK : StyleResources.THEME_LIGHT));
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View titleView = inflater.inflate(LayoutResources.DIALOG_TITLE_LAYOUT, null);
        LinearLayout titleContainer = titleView.findViewById(IdResources.DIALOG_TITLE_CONTAINER);
        // The title strip uses the user's custom PrimaryDark color, or the app's dialog title
        // color when none is set.
        titleContainer.setBackground(new ColorDrawable(SettingsStore.getCustomColor(getContext(), SettingsStore.ThemeColorKey.PrimaryDark, ContextCompat.getColor(getContext(), AppColors.DIALOG_TITLE_BACKGROUND_COLOR))));
        TextView titleText = (TextView) titleView.findViewById(IdResources.DIALOG_TITLE_TEXT);
        titleText.setText(StringIds.ICON_AND_COLOR_DIALOG_TITLE);
        View titleLine = (View) titleView.findViewById(IdResources.DIALOG_TITLE_DIVIDER);
        titleLine.setVisibility(View.GONE);
        builder.setCustomTitle(titleView);

        contentView = inflater.inflate(LayoutResources.ICON_COLOR_DIALOG_LAYOUT, null);
        builder.setView(contentView);

        iconRecycler = (RecyclerView) contentView.findViewById(IdResources.ICON_RECYCLER );
        colorRecycler = (RecyclerView) contentView.findViewById(IdResources.COLOR_RECYCLER );

        iconRecycler.setHasFixedSize(true);
        colorRecycler.setHasFixedSize(true);

        iconLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        iconRecycler.setLayoutManager( iconLayoutManager );

        colorLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        colorRecycler.setLayoutManager( colorLayoutManager );

        // Passing true makes this adapter render color swatches from its item values.
        colorAdapter = new IconColorAdapter(getContext(), true, null);

        // Fetched here only to find the starting color's position in the icon's allowed list.
        ArrayList<Integer> iconColors = SettingsStore.getAnnotationIconAllowedColors(getContext(), selectedIconId);
        colorRecycler.setAdapter( colorAdapter );

        // Passing false makes this adapter render icons by position; its listener receives the
        // picked icon's value and rebuilds the color list.
        iconAdapter = new IconColorAdapter(this.getContext(), false, new IconColorAdapter.OnIconColorSelectedListener() {
            public void onSelected( int position) {
                refreshColors( position );
            }
        } );
        iconAdapter.setSelectedPosition( selectedIconId );
        iconRecycler.setAdapter( iconAdapter );
        // refreshColors resets the color mark to 0, so the starting color has to be applied after
        // it. Example: icon 3 with allowed [0, 2, 5] and starting color 5 gives indexOf 2, so
        // position 2 is marked; starting color 4 gives -1 and falls back to 0.
        refreshColors( iconAdapter.getSelectedValue() );
        if (iconColors != null && selectedIconId != 0 && iconColors.indexOf(selectedColorId) >= 0)
            colorAdapter.setSelectedPosition( iconColors.indexOf(selectedColorId) );
        else
            colorAdapter.setSelectedPosition( 0 );

        builder.setPositiveButton(StringIds.POSITIVE_BUTTON_LABEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The icon value is its position; the color value is the color index stored at the
                // marked position, not the position itself.
                int selectedIconValue = iconAdapter.getSelectedValue();
                int selectedColorValue = colorAdapter.getSelectedValue();


                // Receivers must register for this exact action string and read the two extras by
                // these keys.
                Intent broadcast = new Intent("annotation_icon_and_color_selected");
                broadcast.putExtra("annotation_icon", selectedIconValue);
                broadcast.putExtra("annotation_color", selectedColorValue);
                LocalBroadcast.getInstance(getContext()).sendBroadcast(broadcast);

                dismiss();
            }
        });

        builder.setNegativeButton(StringIds.NEGATIVE_BUTTON_LABEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                dismiss();
            }
        });

        // Create the AlertDialog object and return it
        AlertDialog d = builder.create();
        // Touching outside closes the dialog without sending a broadcast.
        d.setCanceledOnTouchOutside(true);
        return d;
    }



}
