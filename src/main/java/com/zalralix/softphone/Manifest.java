/*
 * Holds the permission name string used under Manifest.permission.
 */
package com.zalralix.softphone;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.dorranor.telephony.banter.permission.C2D_MESSAGE";
    }
}
