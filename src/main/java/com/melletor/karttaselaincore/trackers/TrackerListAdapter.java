/*
 * Shows Tracker2 items as list rows and reuses inflated rows through a ViewHolder stored in each
 * view's tag. getView inflates a row and caches its child views once, then bindView fills them
 * with the title, the left and right icons, the status text and a battery percentage with a
 * level-based icon. When trackers are disabled in SettingsStore, or a tracker has no status text,
 * the status and percentage are hidden and the title and icon are dimmed. Row taps go to the
 * TrackerClickListener, and check boxes are bound to positions through a SelectionTracker that
 * reads items back through getItems and getItemAt.
 */
package com.melletor.karttaselaincore.trackers;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.resources.ids.DefaultValues;
import app.resources.ids.IdResources;
import app.resources.ids.StringIds;

import annotation.ui.SelectionTracker;

import app.core.SettingsStore;

import app.trackers.Tracker2;

import java.util.List;

import ui.themed.ImageTintUtils;

/**
 * Adapter class to show trackers in a list view
 */
public class TrackerListAdapter extends ArrayAdapter implements SelectionTracker.SelectionHost {

    /**
     * Child views of one row, looked up once in getView and kept in the row's tag so that recycled
     * rows skip findViewById.
     */
    protected static class ViewHolder {

        protected TextView titleText;

        protected TextView statusText;

        protected TextView percentText;

        protected CheckBox checkBox;

        protected View clickArea;

        protected ImageView icon;

        protected View container;

        protected ImageView leftIcon;

        protected ImageView rightIcon;
    }

    // List of trackers displayed by this adapter
    private List items;

    private LayoutInflater in;

    private int layoutResource;

    /**
     * May be null, in which case the tap handler in bindView only plays the animation.
     */
    private TrackerClickListener listener;

    public interface TrackerClickListener {

        void onTrackerClick(Tracker2 tracker);
    }

    /**
     * Constructs adapter object
     * @param context - Context
     * @param resource - Layout resource ID
     * @param items - The tracker list to display
     * @param listener - Listener to tracker tap events
     */
    public TrackerListAdapter(Context context, int resource, List items, TrackerClickListener listener) {

        super(context, resource, items);

        this.layoutResource = resource;

        this.listener = listener;

        // The same list reference is also passed to super, so getTrackerAt indexes the list that
        // getItem reads.
        this.items = items;

        in = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Create selection-tracking helper class
        checkHelper = new SelectionTracker(this);
    }

    /**
     * Part of SelectionHost; it re-binds the visible rows by notifying that the data set changed.
     */
    @Override
    public void refresh() {

        notifyDataSetChanged();
    }

    @Override
    public List getItems() {

        return items;
    }

    @Override
    public Tracker2 getItemAt(int index) {

        return getTrackerAt(index);
    }

    /**
     * Casts without a bounds check, so an index outside the list throws IndexOutOfBoundsException.
     */
    public Tracker2 getTrackerAt(int index) {

        return (Tracker2) items.get(index);
    }

    /**
     * Created in the constructor with this adapter as its host; bindView hands it each row's check
     * box together with the row's position.
     */
    private SelectionTracker checkHelper;

    /**
     * The row may be recycled, so every branch sets text, visibility and alpha explicitly instead
     * of relying on the inflated defaults.
     */
    protected void bindView(ViewHolder vh, int position) {

        final Tracker2 t = (Tracker2) getItem(position);

        // hideAll starts from the global trackers setting and is later forced to true when the
        // tracker has no status text.
        boolean hideAll = !SettingsStore.isTrackersEnabled(getContext());

        // Title
        if (t.name != null) {

            vh.titleText.setText(t.name);

        } else {

            // Cleared rather than skipped, so a recycled row does not keep the previous tracker's
            // title.
            vh.titleText.setText("");
        }

        // Setup icon visibilities

        vh.leftIcon.setVisibility(hideAll == false && t.isLeftIconVisible(getContext()) ? View.VISIBLE : View.GONE);
        // Both icons are decided before the status check below can set hideAll, so a missing
        // status alone does not hide them.
        vh.rightIcon.setVisibility(hideAll == false &&t.isRightIconVisible() ? View.VISIBLE : View.GONE);

        // Status text
        String status = t.getStatusText(getContext(), false);

        if (status != null) {

            vh.statusText.setText(status);

            vh.statusText.setCompoundDrawablesWithIntrinsicBounds(DefaultValues.statusIcon, 0, 0, 0);

        } else {

            // A missing status sets the noStatus string with no drawable and then sets hideAll, so
            // this text is set but ends up GONE.
            vh.statusText.setText(StringIds.noStatus);

            vh.statusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            hideAll = true;
        }

        // Dimmed state: the title is drawn at 70% and the icon at 50% alpha, and both texts are
        // gone.
        if (hideAll) {

            vh.statusText.setVisibility(View.GONE);

            vh.percentText.setVisibility(View.GONE);

            vh.titleText.setAlpha(0.7f);

            vh.icon.setAlpha(0.5f);

        } else {

            vh.statusText.setVisibility(View.VISIBLE);

            // Percentage text
            if (t.battery != null) {

                vh.percentText.setVisibility(View.VISIBLE);

                // battery is a nullable boxed number. For example, 42 shows "42%", and in the
                // chain below it passes the <5 and <35 tests and stops at <60, which gives the
                // medium icon.
                vh.percentText.setText(t.battery.toString() + "%");

                // Make a percent indicator icon from the percentage
                int percentIndicatorIcon;

                // Select icon based on percentage value
                if (t.battery < 5) {

                    percentIndicatorIcon = DefaultValues.percentIconVeryLow;

                } else if (t.battery < 35) {

                    percentIndicatorIcon = DefaultValues.percentIconLow;

                } else if (t.battery < 60) {

                    percentIndicatorIcon = DefaultValues.percentIconMedium;

                } else if (t.battery < 90) {

                    percentIndicatorIcon = DefaultValues.percentIconHigh;

                } else {

                    // Reached at 90 and above, including any value over 100.
                    percentIndicatorIcon = DefaultValues.percentIconFull;
                }

                // Display percent indicator icon
                vh.percentText.setCompoundDrawablesWithIntrinsicBounds(percentIndicatorIcon, 0, 0, 0);

            } else {

                // Hidden when the tracker reports no battery value.
                vh.percentText.setVisibility(View.GONE);
            }

            // Full alpha restores rows that were recycled from a dimmed state.
            vh.titleText.setAlpha(1);

            vh.icon.setAlpha(1);
        }

        vh.icon.setImageResource(DefaultValues.trackerImage);

        // Tap handler for tracker rows
        vh.clickArea.setOnClickListener(new View.OnClickListener() {

            // The final t captured here is the tracker of this bind. Each bind replaces the click
            // listener, so a recycled row reports its current tracker.
            @Override
            public void onClick(View v) {

                if (listener != null) {

                    listener.onTrackerClick(t);
                }

                // Start animation for tap effect
                AlphaAnimation anim = new AlphaAnimation(1, 0);

                // Fades the tapped area from opaque to transparent over the platform's short
                // animation time; fill-after is not set, so the view snaps back when the animation
                // ends.
                anim.setDuration(v.getResources().getInteger(android.R.integer.config_shortAnimTime));

                v.startAnimation(anim);
            }
        });

        // Setup check box listener
        checkHelper.bindCheckBox(vh.checkBox, position);
    }

    /**
     * Inflates only when the list has no recycled view to offer; otherwise it reuses the holder
     * from the tag.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {

        if (view == null) {

            // Inflated with a null parent, so no parent applies the layout params from the row's
            // root.
            view = in.inflate(layoutResource, null);

            // Cache view components
            ViewHolder holder = new ViewHolder();

            holder.titleText = (TextView) view.findViewById(IdResources.trackerTitle);
            holder.statusText = (TextView) view.findViewById(IdResources.trackerStatus);
            holder.percentText = (TextView) view.findViewById(IdResources.trackerPercent);
            holder.checkBox = (CheckBox) view.findViewById(IdResources.trackerCheckBox);
            holder.clickArea = view.findViewById(IdResources.trackerClickArea);
            holder.icon = (ImageView) view.findViewById(IdResources.trackerIcon);
            holder.container = view.findViewById(IdResources.trackerContainer);
            holder.leftIcon = (ImageView) view.findViewById(IdResources.trackerLeftIcon);
            holder.rightIcon = (ImageView) view.findViewById(IdResources.trackerRightIcon);

            // Store in view
            view.setTag(holder);

            // Image in icon
            holder.leftIcon.setImageDrawable(ImageTintUtils.getTintedDrawable(getContext(), DefaultValues.leftIconImage, Color.BLACK));
            // Tinting is done once at inflation because the icon images are the same for every
            // binding; bindView only toggles their visibility.
            holder.rightIcon.setImageDrawable(ImageTintUtils.getTintedDrawable(getContext(), DefaultValues.rightIconImage, Color.BLACK));
        }

        // Each row reaching this point carries a ViewHolder tag, whether it was just inflated or
        // recycled.
        ViewHolder v = (ViewHolder) view.getTag();

        // Bind data to object
        bindView(v, position);

        return view;
    }
}
