/*
 * Holds the name of the app's C2D_MESSAGE permission as a constant.
 */
package cz.torlelix.jobless;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="cz.torlelix.jobless.permission.C2D_MESSAGE";
    }
}
