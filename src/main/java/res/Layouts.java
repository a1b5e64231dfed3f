package res;

import com.melletor.karttaselain.R;

/**
 * Layout resource ids that the code reads, each mirroring its R entry.
 */
public abstract class Layouts {
	public static final int activity_map_feedback = R.layout.activity_map_feedback;
	public static final int activity_map_feedback_contact_details = R.layout.activity_map_feedback_contact_details;
	public static final int item_map_feedback = R.layout.item_map_feedback;
}
