/*
 * Gathers colour resource ids from the generated R class under the names the rest of the code
 * uses; the abstract class holds only constants. Each value is an id, not a colour, and has to be
 * resolved, for example with ContextCompat.getColor, before it is drawn.
 */
package app.resources.ids;

import com.melletor.karttaselain.R;

/**
 * Colour resource ids that the code reads, each mirroring its R entry.
 */
public abstract class AppColors {
	public static final int actionBarTint = R.color.action_bar_tint;
	public static final int appBar = R.color.app_bar;
	public static final int colorHighlight = R.color.color_highlight;
	/**
	 * colorPrimaryDark, primaryDark and primaryDarkColor are three separate R entries, so editing
	 * one colour resource leaves the other two unchanged.
	 */
	public static final int colorPrimaryDark = R.color.color_primary_dark;
	public static final int DEFAULT_ICON_COLOR = R.color.default_icon_color;
	public static final int defaultAreaColor = R.color.default_area_color;
	public static final int DIALOG_TITLE_BACKGROUND_COLOR = R.color.dialog_title_background_color;
	public static final int directionArrowSelectedColor = R.color.direction_arrow_selected_color;
	public static final int disabledText = R.color.disabled_text;
	public static final int historicalResultText = R.color.historical_result_text;
	/**
	 * The four icon_tint entries are separate ids, one per name, with no fallback between them
	 * here.
	 */
	public static final int icon_tint_alternative = R.color.icon_tint_alternative;
	public static final int icon_tint_dark_theme = R.color.icon_tint_dark_theme;
	public static final int icon_tint_default = R.color.icon_tint_default;
	public static final int icon_tint_light_theme = R.color.icon_tint_light_theme;
	public static final int insufficient_space = R.color.insufficient_space;
	public static final int kuvioColor = R.color.kuvio_color;
	public static final int markerDirectionColor = R.color.marker_direction_color;
	public static final int markerTooltipBackground = R.color.marker_tooltip_background;
	public static final int paauraColor = R.color.paaura_color;
	public static final int primary = R.color.primary;
	public static final int primaryDark = R.color.primary_dark;
	public static final int primaryDarkColor = R.color.primary_dark_color;
	public static final int routeColor = R.color.route_color;
	public static final int sahkolinjaColor = R.color.sahkolinja_color;
	/**
	 * Selected and default areas and routes each have their own id, so one colour can change
	 * without the other.
	 */
	public static final int selectedAreaColor = R.color.selected_area_color;
	public static final int selectedRouteColor = R.color.selected_route_color;
	public static final int theme_default = R.color.theme_default;
}
