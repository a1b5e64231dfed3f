/*
 * Asks a view to refresh its outline. On API 22 and up it calls invalidateOutline. Older platforms
 * use the hidden rebuildOutline method, looked up by reflection once and cached.
 */
package app.render.compat;

import android.os.Build;
import android.view.View;

import java.lang.reflect.Method;

final class OutlineRebuilder {
    public static final OutlineRebuilder INSTANCE = new OutlineRebuilder();
    private static boolean lookupDone;
    private static Method rebuildOutlineMethod;

    private OutlineRebuilder() {
    }

    public final boolean invalidateViewOutline(View view) {
        if (Build.VERSION.SDK_INT >= 22) {
            view.invalidateOutline();
            return true;
        }
        // Older platforms: call the hidden View.rebuildOutline, looked up once via reflection
        Method method;
        try {
            synchronized (this) {
                if (!lookupDone) {
                    // Marked done before the lookup, so if getDeclaredMethod throws, later calls
                    // just read the null cached method and return false.
                    lookupDone = true;
                    method = View.class.getDeclaredMethod("rebuildOutline", new Class[0]);
                    if (method != null) {
                        method.setAccessible(true);
                        rebuildOutlineMethod = method;
                    }
                } else {
                    method = rebuildOutlineMethod;
                }
            }
            if (method != null) {
                method.invoke(view, new Object[0]);
            }
        } catch (Throwable th) {
            return false;
        }
        return method != null;
    }
}
