/*
 * Holds two permission name strings, each prefixed with this app's package name.
 */
package com.melnetro.mgfauditor;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.melnetro.mgfauditor.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.melnetro.mgfauditor.permission.MAPS_RECEIVE";
    }
}
