package resources;

import com.melletor.karttaselain.R;

/**
 * Menu resource ids that the code reads, each mirroring its R entry.
 */
public abstract class MenuResources {
	public static final int layersMenu = R.menu.layers_menu;
	public static final int menu_groups = R.menu.menu_groups;
	public static final int trackersMenu = R.menu.trackers_menu;
}
