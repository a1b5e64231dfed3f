package resources;

import com.melletor.karttaselain.R;

/**
 * Theme resource ids that the code reads, each mirroring its R entry.
 */
public abstract class ThemeIds {
	public static final int customTheme = R.style.custom_theme;
	public static final int defaultTheme = R.style.default_theme;
}
