/*
 * Holds the permission name used for cloud-to-device messages.
 */
package com.tortera.product.dontstop;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.tortera.product.dontstop.permission.C2D_MESSAGE";
    }
}
