package app.resources.ids;

import com.melletor.karttaselain.R;

/**
 * Menu resource ids that the code reads, each mirroring its R entry.
 */
public abstract class MenuRes {
	public static final int offlineMaps = R.menu.offline_maps;
	public static final int snooze_annotation = R.menu.snooze_annotation;
}
