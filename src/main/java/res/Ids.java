/*
 * Gives the view and menu item ids from the generated R.id class names in the res package; each
 * field holds the int that R.id assigns, and a field whose R entry is gone stops the build.
 */
package res;

import com.melletor.karttaselain.R;

/**
 * View and menu item ids that the code reads, each mirroring its R entry.
 */
public abstract class Ids {
	public static final int action_add_feedback = R.id.action_add_feedback;
	public static final int action_contact_details = R.id.action_contact_details;
	public static final int action_delete_pending = R.id.action_delete_pending;
	public static final int action_delete_sent = R.id.action_delete_sent;
	public static final int action_edit = R.id.action_edit;
	public static final int action_select = R.id.action_select;
	public static final int clear_button = R.id.clear_button;
	public static final int contact_email = R.id.contact_email;
	public static final int contact_phone = R.id.contact_phone;
	public static final int contact_username = R.id.contact_username;
	public static final int empty_view = R.id.empty_view;
	public static final int feedback_list = R.id.feedback_list;
	public static final int privacy_notice_text = R.id.privacy_notice_text;
	public static final int save_button = R.id.save_button;
	/**
	 * A view id, unlike the colour of the same name in Colors.
	 */
	public static final int zoom_button_background = R.id.zoom_button_background;
}
