/*
 * Builds SIP addresses under a per-account subdomain: "sip:", the username, "@", the account name,
 * then a fixed platform host and port. Only addresses ending in that same suffix map back to a
 * User. The account name is the class's only state and travels through the parcel as a single
 * string.
 */
package com.zalralix.softphone;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalralix.softphone.internal.AbsDomain;

public class SDKDomain extends AbsDomain {
    private String mSdkAccountName;

    public SDKDomain(final String sdkAccountName) {
        mSdkAccountName = sdkAccountName;
    }

    @Override
    public String getSipAorForUser(final User user) {
        // A null user gives a null address.
        return user == null ? null : "sip:" + user.getUsername() + "@" + mSdkAccountName
                + ".sip.callplatform.example:443";
    }

    @Override
    public User getUserFromSipDetails(final String aor, final String username,
            final String displayName) {
        // The suffix is rebuilt from the account name on each call. Only the end of aor is
        // checked, not the "sip:" prefix, and aor must be non-null.
        final String domain = "@" + mSdkAccountName + ".sip.callplatform.example:443";
        if (aor.endsWith(domain)) {
            return new User(username, displayName);
        }

        return null;
    }

    public static final Parcelable.Creator<SDKDomain> CREATOR =
            new Parcelable.Creator<SDKDomain>() {
                @Override
                public SDKDomain createFromParcel(final Parcel in) {
                    // Delegates to the private Parcel constructor, which reads the account name
                    // back.
                    return new SDKDomain(in);
                }

                @Override
                public SDKDomain[] newArray(final int size) {
                    return new SDKDomain[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with the single readString in the Parcel constructor.
        dest.writeString(mSdkAccountName);
    }

    private SDKDomain(Parcel in) {
        mSdkAccountName = in.readString();
    }
}
