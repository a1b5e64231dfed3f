package resources;

import com.melletor.karttaselain.R;

/**
 * Style resource ids that the code reads, each mirroring its R entry.
 */
public abstract class Styles {
	public static final int searchViewTheme = R.style.search_view_theme;
}
