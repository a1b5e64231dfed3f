/*
 * Reports whether Surface.lockHardwareCanvas can be used. On API 23 and up the answer is yes. On
 * API 22 it is yes only if a one-time reflective lookup finds the method, and below that it is no.
 */
package app.render.compat;

import android.os.Build;
import android.view.Surface;

import java.lang.reflect.Method;

public final class HardwareCanvasSupport {
    public static final HardwareCanvasSupport INSTANCE = new HardwareCanvasSupport();
    private static boolean lookupDone;
    private static Method lockHardwareCanvasMethod;

    private HardwareCanvasSupport() {
    }

    private final Method findLockHardwareCanvas() {
        synchronized (this) {
            if (!lookupDone) {
                try {
                    // Set before the lookup, so a failed lookup is cached as null and never
                    // retried.
                    lookupDone = true;
                    Method declaredMethod = Surface.class.getDeclaredMethod("lockHardwareCanvas", new Class[0]);
                    declaredMethod.setAccessible(true);
                    lockHardwareCanvasMethod = declaredMethod;
                } catch (Throwable th) {
                    lockHardwareCanvasMethod = null;
                }
            }
            return lockHardwareCanvasMethod;
        }
    }

    public final boolean supportsHardwareLock() {
        int i = Build.VERSION.SDK_INT;
        boolean z = true;
        // For example, SDK 22 with the method found gives true, SDK 21 gives false, and SDK 23 or
        // higher gives true.
        if (i < 23) {
            if (i == 22) {
                if (findLockHardwareCanvas() == null) {
                    z = false;
                }
            } else {
                return false;
            }
        }
        return z;
    }
}
