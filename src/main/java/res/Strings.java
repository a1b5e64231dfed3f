/*
 * Gives the string resource ids from the generated R.string class names in the res package; each
 * field holds an int id, not the text, which Context.getString turns into the string for the
 * device's locale.
 */
package res;

import com.melletor.karttaselain.R;

/**
 * String resource ids that the code reads, each mirroring its R entry.
 */
public abstract class Strings {
	public static final int cancel = R.string.cancel;
	public static final int cant_delete_pending_when_sending = R.string.cant_delete_pending_when_sending;
	public static final int cant_delete_selected_when_sending = R.string.cant_delete_selected_when_sending;
	public static final int cant_delete_sent_when_sending = R.string.cant_delete_sent_when_sending;
	/**
	 * A string id, separate from the clear_button view id in Ids.
	 */
	public static final int clear = R.string.clear;
	public static final int confirm_clear_contact_details = R.string.confirm_clear_contact_details;
	public static final int contact_details_cleared = R.string.contact_details_cleared;
	public static final int contact_details_saved = R.string.contact_details_saved;
	public static final int delete_sent_message = R.string.delete_sent_message;
	public static final int delete_sent_title = R.string.delete_sent_title;
	public static final int feedback_created = R.string.feedback_created;
	public static final int ok = R.string.ok;
	public static final int privacy_notice = R.string.privacy_notice;
	/**
	 * This and privacy_notice are two separate string resources.
	 */
	public static final int privacy_policy = R.string.privacy_policy;
	public static final int provider_not_mml = R.string.provider_not_mml;
}
