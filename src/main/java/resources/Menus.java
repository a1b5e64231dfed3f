package resources;

import com.melletor.karttaselain.R;

/**
 * Menu resource ids that the code reads, each mirroring its R entry.
 */
public abstract class Menus {
	public static final int searchMenu = R.menu.search_menu;
}
