package com.solrarel.DeadAheadTactics;

public final class Manifest {

    public static final class permission {

        /**
         * Permission name for cloud-to-device messages, scoped to this package name.
         */
        public final static String C2D_MESSAGE = "com.solrarel.DeadAheadTactics.permission.C2D_MESSAGE";
    }
}
