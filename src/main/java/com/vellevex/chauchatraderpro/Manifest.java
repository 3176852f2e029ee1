/*
 * Exposes one custom permission name as a constant under the app's package.
 */
package com.vellevex.chauchatraderpro;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.vellevex.chauchatraderpro.permission.C2D_MESSAGE";
    }
}
