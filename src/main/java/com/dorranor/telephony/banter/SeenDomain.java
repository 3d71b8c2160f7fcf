/*
 * Maps users to SIP addresses on one fixed server: the address is "sip:", then the username, then
 * a fixed host-and-port suffix. The reverse lookup accepts only addresses that carry both that
 * prefix and that suffix. The class holds no state, so parceling writes nothing and the creator
 * returns a new instance.
 */
package com.dorranor.telephony.banter;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalralix.softphone.User;
import com.zalralix.softphone.internal.AbsDomain;

public class SeenDomain extends AbsDomain {
    private static final String SIP_PREFIX = "sip:";
    private static final String SIP_SUFFIX = "@sip.talkline.example:443";

    public SeenDomain() {
    }

    @Override
    public String getSipAorForUser(final User user) {
        return SIP_PREFIX + user.getUsername() + SIP_SUFFIX;
    }

    @Override
    public User getUserFromSipDetails(final String aor, final String username,
            final String displayName) {
        // aor must be non-null. The returned User takes the username argument as given; it is not
        // parsed out of aor.
        if (aor.startsWith(SIP_PREFIX) && aor.endsWith(SIP_SUFFIX)) {
            return new User(username, displayName);
        }

        // Any address with a different prefix or host yields null rather than a User.
        return null;
    }

    public static final Parcelable.Creator<SeenDomain> CREATOR =
            new Parcelable.Creator<SeenDomain>() {
                @Override
                public SeenDomain createFromParcel(final Parcel in) {
                    return new SeenDomain();
                }

                @Override
                public SeenDomain[] newArray(final int size) {
                    return new SeenDomain[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Nothing.
    }
}
