/*
 * A parcelable contract that maps a User to a SIP address-of-record and back, with each subclass
 * setting the address format.
 */
package com.zalralix.softphone.internal;

import android.os.Parcelable;

import com.zalralix.softphone.User;

public abstract class AbsDomain implements Parcelable {
    public abstract String getSipAorForUser(User user);

    public abstract User getUserFromSipDetails(String aor, String username, String displayName);
}
