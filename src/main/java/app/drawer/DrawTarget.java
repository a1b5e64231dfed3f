package app.drawer;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One row of the menu. The id is the title's string resource id, which MenuFragment switches on.
 * The menu builds only regular rows: no header, info text, toggle or extra bottom padding, and
 * the icon comes from its resource id.
 */
public class DrawTarget {
	private final int id;
	private final int iconResId;
	private final String title;
	private final String subtitle;
	private final String info;
	private final String description;

	public DrawTarget(int id, int iconResId, String title) {
		this(id, iconResId, title, null, null, null);
	}

	public DrawTarget(int id, int iconResId, String title, String subtitle) {
		this(id, iconResId, title, subtitle, null, null);
	}

	/**
	 * A non-null info adds the row's info button, which shows it in a dialog.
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
	 * No drawable of its own; MenuAdapter then uses the icon resource id.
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

	@Override
	public String toString() {
		return title;
	}
}
