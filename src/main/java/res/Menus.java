package res;

import com.melletor.karttaselain.R;

/**
 * Menu resource ids that the code reads, each mirroring its R entry.
 */
public abstract class Menus {
	public static final int map_feedback = R.menu.map_feedback;
}
