package res;

import com.melletor.karttaselain.R;

/**
 * Layout resource ids that the code reads, each mirroring its R entry.
 */
public abstract class Layouts {
	/** MapFeedbackActivity's list; the form, activity_map_feedback, is CreateMapFeedbackActivity's. */
	public static final int activity_map_feedback = R.layout.activity_map_feedback_list;
	public static final int activity_map_feedback_contact_details = R.layout.activity_map_feedback_contact_details;
	public static final int item_map_feedback = R.layout.item_map_feedback;
}
