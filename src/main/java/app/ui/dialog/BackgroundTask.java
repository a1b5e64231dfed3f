/*
 * Work that TaskFragment runs in the background; it is serializable so it can travel in fragment
 * arguments.
 */
package app.ui.dialog;

import android.content.Context;

import java.io.Serializable;

public abstract class BackgroundTask implements Serializable {
	public abstract void execute(Context context);
}
