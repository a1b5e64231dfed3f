package app.resources.ids;

import com.melletor.karttaselain.R;

/**
 * Theme resource ids that the code reads, each mirroring its R entry.
 */
public abstract class ThemeResources {
	public static final int dark_theme = R.style.dark_theme;
	public static final int light_theme = R.style.light_theme;
}
