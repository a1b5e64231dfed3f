package res;

import com.melletor.karttaselain.R;

/**
 * Drawable resource ids that the code reads, each mirroring its R entry.
 */
public abstract class Drawables {
	public static final int zoom_in_button = R.drawable.zoom_in_button;
	public static final int zoom_out_button = R.drawable.zoom_out_button;
}
