package app.resources.ids;

import com.melletor.karttaselain.R;

/**
 * Style and theme resource ids that the code reads, each mirroring its R entry.
 */
public abstract class StyleRes {
	public static final int alertDialog = R.style.alert_dialog;
	public static final int alertDialogCustomName = R.style.alert_dialog_custom_name;
	public static final int appTheme = R.style.app_theme;
	public static final int appThemeCustom = R.style.app_theme_custom;
	public static final int dialogTheme = R.style.dialog_theme;
	public static final int dialogThemeAlt = R.style.dialog_theme_alt;
	public static final int editText = R.style.edit_text;
	public static final int searchTheme = R.style.search_theme;
	public static final int searchThemeCustom = R.style.search_theme_custom;
}
