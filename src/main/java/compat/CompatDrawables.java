package compat;

import com.melletor.karttaselain.R;

/**
 * Drawable resource ids that the code reads, each mirroring its R entry.
 */
public abstract class CompatDrawables {
	public static final int navigateUp = R.drawable.navigate_up;
}
