package com.quanetix.android;

public final class Manifest {
    public static final class permission {
        /**
         * The permission name sits under com.quanetix.android.ubmvl, not this class's package.
         */
        public static final String C2D_MESSAGE="com.quanetix.android.ubmvl.permission.C2D_MESSAGE";
    }
}
