/*
 * Renders each DrawTarget as a drawer row in one of three layouts: a plain info-text line, a
 * section header, or a regular entry with optional icon, info button, subtitle, toggle and
 * description. getView inflates drawer_list_item only when no recycled view is offered, and caches
 * the row's child views in a ViewHolder kept as the view's tag. Rows are recycled across item
 * kinds, so every branch sets the background and the visibility of all seven child views, and
 * nothing from a previous item carries over.
 */
package app.drawer;

import app.ui.dialog.DensityUtils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.melletor.karttaselain.R;
import com.melletor.karttaselaincore.utils.DialogUtils;

import java.util.ArrayList;

public class MenuAdapter extends ArrayAdapter {
	/**
	 * Kept for resources and dp conversion, while getContext() from the superclass is used for
	 * inflation and for the info dialog.
	 */
	Context context;
	public MenuAdapter(Context context, ArrayList<DrawTarget> items) {
		super(context, 0, items);
		this.context = context;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup viewGroup) {
		// The adapter is a raw ArrayAdapter, so getItem returns Object and must be cast back to
		// DrawTarget.
		final DrawTarget item = (DrawTarget)getItem(position);
		if (contentView == null)
			contentView = LayoutInflater.from(getContext()).inflate(R.layout.drawer_list_item, viewGroup, false);

		// This value is passed as the bottom padding, the fourth argument of setPadding: 80 dp for
		// items that ask for bottom padding, else 0. The right padding comes from the
		// drawer_list_item_right_margin dimension.
		int rightMargin = 0;
		if(item.hasBottomPadding()){
			rightMargin = (int) DensityUtils.dpToPx(context, 80.0F);
		}
		contentView.setPadding(0, 0, (int)context.getResources().getDimension(R.dimen.drawer_list_item_right_margin), rightMargin);

		// A freshly inflated view has no tag, so the holder is built once per view and reused
		// whenever the list recycles that view.
		ViewHolder viewHolder = (ViewHolder) contentView.getTag();
		if(viewHolder == null){
			viewHolder = new ViewHolder();
			viewHolder.icon = contentView.findViewById(R.id.drawerListItemIconImageView);
			viewHolder.header = contentView.findViewById(R.id.drawerListItemHeader);
			viewHolder.title = contentView.findViewById(R.id.drawerListItemNameTextView);
			viewHolder.subtitle = contentView.findViewById(R.id.drawerListItemSubTitleTextView);
			viewHolder.infoButton = contentView.findViewById(R.id.drawerListItemInfoImageView);
			viewHolder.toggle = contentView.findViewById(R.id.drawerListItemToggleSwitch);
			viewHolder.description = contentView.findViewById(R.id.drawerListItemDescriptionTextView);
			contentView.setTag(viewHolder);
		}

		// Info text is shown through the subtitle view, not the title, at the size_1 font size,
		// and the background is cleared to transparent (0).
		if(item.isInfoText()){
			// Info text item
			contentView.setBackgroundColor(0);
			viewHolder.title.setVisibility(View.GONE);
			viewHolder.subtitle.setVisibility(View.VISIBLE);
			viewHolder.subtitle.setText(item.toString());
			viewHolder.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(int) context.getResources().getDimension(R.dimen.drawer_list_item_sub_title_text_max_font_size_1));
			viewHolder.icon.setVisibility(View.GONE);
			viewHolder.toggle.setVisibility(View.GONE);
			viewHolder.infoButton.setVisibility(View.GONE);
			viewHolder.header.setVisibility(View.GONE);
			viewHolder.description.setVisibility(View.GONE);
		} else if(item.isHeader()){
			// Header item
			contentView.setBackgroundColor(context.getResources().getColor(R.color.drawerListItemHeaderBackgroundColor));
			viewHolder.title.setVisibility(View.GONE);
			viewHolder.subtitle.setVisibility(View.GONE);
			viewHolder.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(int) context.getResources().getDimension(R.dimen.drawer_list_item_sub_title_text_max_font_size_2));
			viewHolder.icon.setVisibility(View.GONE);
			viewHolder.toggle.setVisibility(View.GONE);
			viewHolder.infoButton.setVisibility(View.GONE);
			viewHolder.header.setVisibility(View.VISIBLE);
			viewHolder.header.setText(item.toString());
			viewHolder.description.setVisibility(View.GONE);
		} else {
			// Regular item
			contentView.setBackgroundColor(0);
			// The highlight colour overrides the transparent background set just above; clearing
			// it first keeps a recycled highlighted row from staying coloured.
			if(item.isHighlighted())
				contentView.setBackgroundColor(context.getResources().getColor(R.color.color_highlight));
			viewHolder.title.setVisibility(View.VISIBLE);
			viewHolder.header.setVisibility(View.GONE);

			// A Drawable from getIcon takes precedence over a resource id; an id of 0 or less
			// counts as no icon, and the icon view is hidden.
			Drawable d = item.getIcon(context);
			if(d != null) {
				viewHolder.icon.setVisibility(View.VISIBLE);
				viewHolder.icon.setImageDrawable(d);
			} else if(item.getIconResId() > 0) {
				viewHolder.icon.setVisibility(View.VISIBLE);
				viewHolder.icon.setImageResource(item.getIconResId());
			} else {
				viewHolder.icon.setVisibility(View.GONE);
			}

			if(item.getInfo() != null){
				// A new listener is attached on each bind, so the dialog always shows the title
				// and info of the item currently in this row.
				viewHolder.infoButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						DialogUtils.showMessageDialog(getContext(),
								item.toString(), item.getInfo());
					}
				});
				viewHolder.infoButton.setVisibility(View.VISIBLE);
			}else{
				viewHolder.infoButton.setVisibility(View.GONE);
			}

			if(item.getSubtitle() != null){
				viewHolder.subtitle.setText(item.getSubtitle());
				viewHolder.subtitle.setVisibility(View.VISIBLE);
			}else{
				viewHolder.subtitle.setVisibility(View.GONE);
			}
			// Reset on every regular bind because the header branch sets the subtitle to a
			// different size, and this view may last have been a header.
			viewHolder.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(int) context.getResources().getDimension(R.dimen.drawer_list_item_sub_title_text_max_font_size_1));

			// Only the checked state is shown; no change listener is attached here, so flipping
			// the switch does not update the item through this adapter.
			if(item.hasToggle()){
				viewHolder.toggle.setVisibility(View.VISIBLE);
				viewHolder.toggle.setChecked(item.isChecked());
			}else{
				viewHolder.toggle.setVisibility(View.GONE);
			}

			viewHolder.title.setVisibility(View.VISIBLE);
			viewHolder.title.setText(item.toString());

			// isEmpty treats null and "" alike; the text is also cleared when the view is hidden.
			if(!TextUtils.isEmpty(item.getDescription())){
				viewHolder.description.setText(item.getDescription());
				viewHolder.description.setVisibility(View.VISIBLE);
			}else{
				viewHolder.description.setText("");
				viewHolder.description.setVisibility(View.GONE);
			}
		}

		return contentView;
	}

	/**
	 * Caches the seven child-view lookups of one row, so recycled rows skip findViewById.
	 */
	class ViewHolder{
		ImageView icon;
		TextView header;
		TextView title;
		TextView subtitle;
		ImageView infoButton;
		Switch toggle;
		TextView description;
	}
}
