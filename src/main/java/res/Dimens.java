package res;

import com.melletor.karttaselain.R;

/**
 * Dimension resource ids that the code reads, each mirroring its R entry.
 */
public abstract class Dimens {
	public static final int scale_bar_thickness = R.dimen.scale_bar_thickness;
	public static final int scale_text_size = R.dimen.scale_text_size;
	public static final int scale_touch_slop = R.dimen.scale_touch_slop;
}
