/*
 * Renders one row of the icon/color picker, in one of two modes set by the boolean constructor
 * argument stored as useIcons. When true, each entry is a color: its value comes from items when
 * set, otherwise from its position. Value 0 shows the placeholder and default label, and other
 * values show a swatch from the color string in SettingsStore. When false, each entry is an icon
 * indexed by position and tinted with the default icon color, with position 0 as the default. A
 * tap stores its position as selectedPosition, redraws every row to move the mark, and passes
 * getSelectedValue to the listener.
 */
package annotation.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.core.SettingsStore;
import app.resources.ids.AppColors;
import app.resources.ids.AppDimens;
import app.resources.ids.DefaultValues;
import app.resources.ids.IdResources;
import app.resources.ids.LayoutResources;
import app.resources.ids.StringIds;
import ui.themed.ImageTintUtils;

import java.util.ArrayList;

public class IconColorAdapter extends RecyclerView.Adapter {



    public interface OnIconColorSelectedListener { void onSelected(int position); }


    Context context;
    private boolean useIcons;
    private OnIconColorSelectedListener listener;
    /**
     * -1 means no row is marked until setSelectedPosition is called.
     */
    private int selectedPosition = -1;
    /**
     * Color indexes to show when set; null means show every configured color plus the default
     * entry.
     */
    private ArrayList items;


    public IconColorAdapter( Context context, boolean isColors, OnIconColorSelectedListener listener ) {
        this.context = context;
        this.useIcons = isColors;
        this.listener = listener;
    }

    /**
     * In color mode with items set, maps position to value. Example: items [0, 2, 5] and position
     * 2 gives 5. Otherwise the position itself is returned.
     */
    public int getSelectedValue() {

        int retValue = selectedPosition;

        if ( useIcons == true && items != null )
            retValue = (int)items.get(selectedPosition);

        return retValue;
    }

    @Override
    public IconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        LinearLayout v = (LinearLayout) inflater.inflate(LayoutResources.ICON_COLOR_ITEM_LAYOUT, parent, false);
        IconViewHolder vh = new IconViewHolder(v);
        return vh;
    }

    /**
     * Does not redraw; the caller must call notifyDataSetChanged, as refreshColors does.
     */
    public void setItems( ArrayList newItems ) {


        items = newItems;
    }

    public void setSelectedPosition( int position ) {

        selectedPosition = position;
    }

    public void bindItem(IconViewHolder holder, int position) {

        final int targetPosition = position;

        // set a onclick listener for item view
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A full redraw is needed so the previously marked row hides its mark.
                selectedPosition = targetPosition;
                notifyDataSetChanged();
                if ( listener != null )
                    listener.onSelected( getSelectedValue() );
            }
        });


        TextView text = (TextView)holder.layout.findViewById( IdResources.ICON_LABEL );
        ImageView image = (ImageView)holder.layout.findViewById( IdResources.ICON_IMAGE );

        if ( useIcons == true ) {

            int targetIndex;

            if ( items != null ) {
                targetIndex = (int) items.get(position);
            } else {
                targetIndex = position;
            }

            if ( targetIndex == 0 ) {

                image.setImageDrawable( ContextCompat.getDrawable(context, DefaultValues.PLACEHOLDER_ICON ) );
                // 0 is a transparent background, which clears any swatch left on a recycled view.
                image.setBackgroundColor( 0 );

                text.setText( context.getString(StringIds.DEFAULT_ITEM_LABEL) );

            } else {

                String color = SettingsStore.getAnnotationColor( context, targetIndex );

                // With an empty color string the image and label are left as they were last bound.
                if ( TextUtils.isEmpty(color) ==false ) {

                    image.setImageDrawable(null);
                    image.setBackgroundColor( Color.parseColor(color) );

                    text.setText(SettingsStore.getAnnotationColorName(context, targetIndex));
                }
            }

        } else {

            if ( position == 0 ) {

                image.setImageDrawable( ContextCompat.getDrawable(context, DefaultValues.PLACEHOLDER_ICON ) );

                text.setText( context.getString(StringIds.DEFAULT_ITEM_LABEL) );

            } else {

                int color = context.getResources().getColor(AppColors.DEFAULT_ICON_COLOR);
                // Masks off the alpha byte and prints six uppercase hex digits. Example:
                // 0xFF336699 gives "#336699".
                String hexColor   = String.format("#%06X", (0xFFFFFF & color));
                int small = (int)context.getResources().getDimension(AppDimens.ICON_SIZE);
                // The drawable is the icon for this position, tinted with the default color and
                // sized to ICON_SIZE.
                Drawable colorableImage = ImageTintUtils.createTintedDrawable(context, position, hexColor, small);

                image.setImageDrawable(colorableImage);

                text.setText(SettingsStore.getAnnotationIconName(context, position));
            }
        }

        View selectedMark = (View)holder.layout.findViewById( IdResources.SELECTED_MARK );

        if ( selectedPosition == position ) {

            selectedMark.setVisibility( View.VISIBLE );
        } else {

            // INVISIBLE rather than GONE, so marked and unmarked items keep the same size.
            selectedMark.setVisibility( View.INVISIBLE );
        }

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        bindItem((IconViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {

        int itemCount = 0;

        // With items set, the list already holds the default entry 0, so its size is returned
        // unchanged. Otherwise one extra entry is added for the default at position 0. Example: 8
        // configured colors gives 9 items.
        if ( useIcons ) {

            if ( items != null ) {

                return items.size();

            } else {

                itemCount = SettingsStore.getAnnotationColorCount(context);
            }
        } else {

            itemCount = SettingsStore.getAnnotationIconCount(context);
        }

        itemCount += 1;

        return itemCount;
    }


    /**
     * Keeps the inflated item layout so bindItem can look up its label, image and mark.
     */
    public static class IconViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout layout;

        public IconViewHolder(LinearLayout v) {

            super(v);
            layout = v;
        }
    }

}
