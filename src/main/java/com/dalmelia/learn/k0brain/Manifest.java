package com.dalmelia.learn.k0brain;

/**
 * Store the constant to be used
 */

public final class Manifest {
    public static final class permission {
        public static final String WRITE_MEDIA_STORAGE = "android.permission.WRITE_MEDIA_STORAGE";
    }
}
