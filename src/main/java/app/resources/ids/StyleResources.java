package app.resources.ids;

import com.melletor.karttaselain.R;

/**
 * Style and theme resource ids that the code reads, each mirroring its R entry.
 */
public abstract class StyleResources {
	public static final int THEME_DARK = R.style.theme_dark;
	public static final int THEME_LIGHT = R.style.theme_light;
}
