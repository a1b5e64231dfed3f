package app.drawer;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One drawer row. The title string resource id doubles as the row id, which MenuFragment switches
 * on when the row is tapped.
 */
public class DrawTarget {
	private final int id;
	private final int iconResId;
	private final String title;
	private final String subtitle;
	private final String info;
	private final String description;
	private boolean highlighted;

	public DrawTarget(int id, int iconResId, String title) {
		this(id, iconResId, title, null, null, null);
	}

	public DrawTarget(int id, int iconResId, String title, String subtitle) {
		this(id, iconResId, title, subtitle, null, null);
	}

	/**
	 * A non-null info text gets the row an info button that shows it in a dialog.
	 */
	public DrawTarget(int id, int iconResId, String title, String subtitle, String info, String description) {
		this.id = id;
		this.iconResId = iconResId;
		this.title = title;
		this.subtitle = subtitle;
		this.info = info;
		this.description = description;
	}

	public int getId() {
		return id;
	}

	public int getIconResId() {
		return iconResId;
	}

	/**
	 * These rows carry only an icon resource, so there is no ready drawable and MenuAdapter uses
	 * getIconResId.
	 */
	public Drawable getIcon(Context context) {
		return null;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getInfo() {
		return info;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Every row built here is a regular item: no header, info text, toggle or extra padding.
	 */
	public boolean isHeader() {
		return false;
	}

	public boolean isInfoText() {
		return false;
	}

	public boolean hasToggle() {
		return false;
	}

	public boolean isChecked() {
		return false;
	}

	public boolean hasBottomPadding() {
		return false;
	}

	/**
	 * A highlighted row is drawn on the highlight colour.
	 */
	public void setHighlighted() {
		highlighted = true;
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	/**
	 * The row's title, which MenuAdapter shows.
	 */
	@Override
	public String toString() {
		return title;
	}
}
