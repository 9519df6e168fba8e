/*
 * Exposes the package's custom permission name as a compile-time string constant.
 */
package com.dormetix.doodlejump;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.dormetix.doodlejump.permission.C2D_MESSAGE";
    }
}
