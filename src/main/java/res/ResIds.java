/*
 * Exposes the app's content view resource id as a shared constant.
 */
package res;

import com.melletor.karttaselain.R;

public abstract class ResIds {
	public static final int contentId = R.id.content;
}
