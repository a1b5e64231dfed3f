package app.resources.ids;

import com.melletor.karttaselain.R;

/**
 * Theme resource ids that the code reads, each mirroring its R entry.
 */
public abstract class ThemeIds {
	public static final int themeDialogCustom = R.style.theme_dialog_custom;
	public static final int themeDialogDefault = R.style.theme_dialog_default;
}
