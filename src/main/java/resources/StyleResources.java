package resources;

import com.melletor.karttaselain.R;

/**
 * Style and theme resource ids that the code reads, each mirroring its R entry.
 */
public abstract class StyleResources {
	public static final int dialogTheme = R.style.dialog_theme;
	public static final int dialogThemeAlternate = R.style.dialog_theme_alternate;
}
