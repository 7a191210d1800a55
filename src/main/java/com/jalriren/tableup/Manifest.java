/*
 * Holds permission name constants, each formed by appending a fixed suffix to one shared prefix,
 * so every name changes together when the prefix does.
 */
package com.jalriren.tableup;

public final class Manifest {
    public final static class permission {
        private final static String PREFIX = "com.jalriren.tableup.dreamdiner";

        public final static String C2D_MESSAGE = PREFIX + ".permission.C2D_MESSAGE";

        public static final String UA_DATA = PREFIX + ".permission.UA_DATA";

        public static final String RECEIVE_ADM_MESSAGE = PREFIX + ".permission.RECEIVE_ADM_MESSAGE";

        public static final String MAPS_RECEIVE = PREFIX + ".MAPS_RECEIVE";
    }
}
