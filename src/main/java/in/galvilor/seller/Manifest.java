/*
 * Exposes one constant, the package-scoped C2D_MESSAGE permission name, as a string.
 */
package in.galvilor.seller;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="in.galvilor.seller.permission.C2D_MESSAGE";
    }
}
