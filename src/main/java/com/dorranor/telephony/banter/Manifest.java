/*
 * Holds the permission name used for cloud-to-device push messages.
 */
package com.dorranor.telephony.banter;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dorranor.telephony.banter.permission.C2D_MESSAGE";
    }
}
