package app.resources.ids;

import com.melletor.karttaselain.R;

/**
 * Menu resource ids that the code reads, each mirroring its R entry.
 */
public abstract class MenuResources {
	public static final int annotations = R.menu.annotations;
	public static final int annotationsSelection = R.menu.annotations_selection;
}
