package res;

import com.melletor.karttaselain.R;

/**
 * Colour resource ids that the code reads, each mirroring its R entry.
 */
public abstract class Colors {
	public static final int zoom_bar_background = R.color.zoom_bar_background;
	public static final int zoom_button_background = R.color.zoom_button_background;
}
