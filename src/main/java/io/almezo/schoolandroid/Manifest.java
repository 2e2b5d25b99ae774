/*
 * Constant permission name strings: one system permission and one app-specific push message
 * permission.
 */
package io.almezo.schoolandroid;

public final class Manifest {

    public static final class permission {
        public static final String DELETE_PACKAGES = "android.permission.DELETE_PACKAGES";
        /**
         * Permission for message
         */
        public static final String JPUSH_MESSAGE = "io.almezo.schoolandroid.permission.JPUSH_MESSAGE";
    }
}
