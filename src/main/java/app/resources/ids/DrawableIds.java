package app.resources.ids;

import com.melletor.karttaselain.R;

/**
 * Drawable resource ids that the code reads, each mirroring its R entry.
 */
public abstract class DrawableIds {
	public static final int locationArrow = R.drawable.location_arrow;
}
