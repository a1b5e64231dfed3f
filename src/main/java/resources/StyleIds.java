package resources;

import com.melletor.karttaselain.R;

/**
 * Style resource ids that the code reads, each mirroring its R entry.
 */
public abstract class StyleIds {
	public static final int alternative_dialog_theme = R.style.alternative_dialog_theme;
	public static final int dialog_theme = R.style.dialog_theme;
}
