/*
 * Renders Annotation objects as list rows showing a title, a formatted creation date, a type icon,
 * a sync-visibility indicator and a selection checkbox. getView inflates a row only when no
 * recycled view is given and caches its child views in an AnnotationViewHolder tag. bindView then
 * fills those views, and SelectionTracker.bindCheckBox wires the checkbox for the same position.
 * The adapter is also the SelectionTracker's host, so the tracker reads rows through
 * getItems/getItemAt and redraws through refresh. setAnnotations swaps the whole backing list, and
 * row taps go to the OnAnnotationClickListener given at construction.
 */
package annotation.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.core.SettingsStore;
import app.resources.ids.DefaultValues;
import app.resources.ids.IdResources;
import app.resources.ids.LayoutResources;
import app.resources.ids.StringIds;
import app.sync.Annotation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AnnotationAdapter extends ArrayAdapter implements SelectionTracker.SelectionHost  {
    /**
     * Starts empty, so getCount is 0 until setAnnotations runs; row count and lookups come from
     * this list, not from ArrayAdapter's own storage, which this class never fills.
     */
    private List annotations = new ArrayList();
    private int layoutResId;
    Context context;
    private LayoutInflater inflater;
    private SelectionTracker selectionState;
    /**
     * bindView uses index 0 for places and for any item that is neither place nor route, and index
     * 1 for routes; index 2 is not read here.
     */
    private int[] iconResIds = {DefaultValues.ICON_DEFAULT, DefaultValues.ICON_ROUTE, DefaultValues.ICON_EXTRA};

    /**
     * May be null; the row click handler checks before calling it.
     */
    private OnAnnotationClickListener listener; // Member variable

    public interface OnAnnotationClickListener {
        void onAnnotationClick(Annotation annotation);
    }

    /**
     * layoutResource only reaches the superclass; rows are always inflated from
     * LayoutResources.ANNOTATION_ITEM_LAYOUT.
     */
    public AnnotationAdapter(Context context, int layoutResource, OnAnnotationClickListener listener) {
        super(context, layoutResource);

        this.listener = listener;

        this.context = context;
        this.layoutResId = LayoutResources.ANNOTATION_ITEM_LAYOUT;

        inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // The tracker is built with this adapter as its host, so its selection indexes refer to
        // positions in the annotations list.
        selectionState = new SelectionTracker(this);
    }

    @Override
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public List getItems() {
        return getAnnotations();
    }

    @Override
    public Object getItemAt(int position) {
        return getAnnotation(position);
    }



    protected List getAnnotations() {
        return annotations;
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the current list, and
     * ClassCastException if the list holds something other than Annotation.
     */
    public Annotation getAnnotation(int position) {
        return (Annotation)annotations.get(position);
    }

    public SelectionTracker getSelectionState() {
        return selectionState;
    }

    public int getCount() {
        return annotations.size();
    }

    public View getView(final int position, View view, ViewGroup parent) {

        final AnnotationViewHolder holder;

        if (view == null) {

            // inflate layout
            view = inflater.inflate(layoutResId, null);

            // initialize view holder
            holder = new AnnotationViewHolder();
            // Child lookups run only for a freshly inflated row; recycled rows reuse the holder
            // stored in the tag.
            holder.titleView = (TextView)view.findViewById(IdResources.ANNOTATION_TITLE );
            holder.dateView = (TextView)view.findViewById(IdResources.ANNOTATION_DATE );
            holder.checkBox = (CheckBox)view.findViewById(IdResources.ANNOTATION_CHECKBOX);
            holder.rowView = (View) view.findViewById(IdResources.ANNOTATION_ROW);
            holder.iconView = (ImageView) view.findViewById(IdResources.ANNOTATION_ICON);
            holder.infoView = (ImageView) view.findViewById(IdResources.ANNOTATION_INFO);

            view.setTag(holder);

        } else {
            // recycle existing view
            holder = (AnnotationViewHolder)view.getTag();
        }

        // bind the annotation's data to the view holder
        bindView(holder, position);

        // Runs after bindView so a recycled checkbox takes the checked state of its new position
        // rather than the old one.
        selectionState.bindCheckBox(holder.checkBox, position);

        return view;
    }

    /**
     * Keeps the caller's list by reference, so later changes to it show on the next redraw.
     */
    public void setAnnotations(List allAnnotations) {
        annotations = allAnnotations;
        notifyDataSetChanged();
    }

    /**
     * Every view is set in both branches of each check because recycled rows still hold the
     * previous item's text, icon and listeners.
     */
    protected void bindView(final AnnotationViewHolder holder, int position) {

        final Annotation item = (Annotation) annotations.get(position);

        String title = item.name;

        if (title != null) {
            holder.titleView.setText(title);
        } else {
            holder.titleView.setText("");
        }

        // A timestamp of 0 counts as unknown and leaves the date blank instead of showing the
        // epoch.
        if ( item.createdTimestamp != 0 ) {

            Date resultdate = new Date(item.createdTimestamp);
            // Pattern is day.month.year, then 24-hour time with seconds, in the device's default
            // locale and time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy, HH:mm:ss");
            String stringDate = sdf.format(resultdate);
            holder.dateView.setText(stringDate);

        } else {

            holder.dateView.setText("");
        }

        if ( item.isPlace() ==  true ) {
            holder.iconView.setImageResource(iconResIds[0]);

        } else if ( item.isRoute() ==  true ) {

            holder.iconView.setImageResource(iconResIds[1]);
        } else {
            holder.iconView.setImageResource(iconResIds[0]);
        }

        final Context ctx = this.context;
        // Default text; it is replaced in the auth-token branch, the only place the message is
        // used.
        String infoMessage = ctx.getString(StringIds.ANNOTATION_HIDDEN_INFO);

        // The visibility icon is shown only when an auth token is stored. It reflects
        // item.synced, and its tap message depends on whether the item is a route.
        if ( SettingsStore.hasAuthToken(context) == true ) {

            holder.infoView.setVisibility(View.VISIBLE);

            if (item.synced == true) {
                holder.infoView.setImageResource(DefaultValues.CHECKED_ICON);
            } else {
                holder.infoView.setImageResource(DefaultValues.UNCHECKED_ICON);
            }

            if (!item.isRoute()) {

                if ( item.synced ==  true ) {
                    infoMessage = ctx.getString(StringIds.ANNOTATION_VISIBLE_INFO);
                } else {
                    infoMessage = ctx.getString(StringIds.ANNOTATION_HIDDEN_INFO);
                }

            } else {

                if (item.synced == true) {
                    infoMessage = ctx.getString(StringIds.ROUTE_VISIBLE_INFO);
                } else {
                    infoMessage = ctx.getString(StringIds.ROUTE_HIDDEN_INFO);
                }
            }

            // Copied into a final local so the anonymous click listener can capture it.
            final String finalMessage;
            finalMessage = infoMessage;

            // Set on every bind so a recycled row shows the toast for its current item, not the
            // one bound before.
            holder.infoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(getContext(), finalMessage, Toast.LENGTH_SHORT).show();
                }
            });

        } else {

            // GONE removes the icon from layout, so the date and title can use the space.
            holder.infoView.setVisibility(View.GONE);
        }


        // Set a click listener on the root view of your annotation list item
        holder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The listener fires before the fade starts, so it runs even though the animation
                // is still playing.
                if (listener != null) {

                    // Notify the listener that this annotation has been clicked
                    listener.onAnnotationClick(item);

                }

                // Fades from fully opaque to transparent over the platform's short animation time;
                // this is only an animation and does not change the view's own alpha.
                Animation fadeOut = new AlphaAnimation(1, 0);
                fadeOut.setDuration(v.getResources().getInteger(android.R.integer.config_shortAnimTime));
                v.startAnimation(fadeOut);

            }
        });

    }

    /**
     * Caches one row's child views so findViewById runs once per inflated row.
     */
    protected static class AnnotationViewHolder {
        protected TextView titleView;
        protected TextView dateView;
        protected CheckBox checkBox;
        protected View rowView;
        protected ImageView iconView;
        protected ImageView infoView;
    }

}
