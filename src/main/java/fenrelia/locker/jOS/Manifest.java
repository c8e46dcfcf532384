/*
 * Permission name constants: one scoped to this application's package and one for the platform
 * flashlight permission.
 */
package fenrelia.locker.jOS;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "fenrelia.locker.jOS.free.permission.C2D_MESSAGE";
        public static final String FLASHLIGHT = "android.permission.FLASHLIGHT";
    }
}
