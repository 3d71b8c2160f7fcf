/*
 * Passes SIP details through unchanged. The username itself serves as the address, and in reverse
 * the whole address becomes the new User's first argument, while the username argument is ignored.
 * The class has no fields, so parceling writes nothing.
 */
package com.zalralix.softphone;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalralix.softphone.internal.AbsDomain;

public class GenericSIPDomain extends AbsDomain {
    @Override
    public String getSipAorForUser(User user) {
        // A null user gives a null address instead of throwing.
        return user == null ? null : user.getUsername();
    }

    @Override
    public User getUserFromSipDetails(String aor, String username, String displayName) {
        // No format check is made, so every address maps to a User.
        return new User(aor, displayName);
    }
    
    public static final Parcelable.Creator<GenericSIPDomain> CREATOR =
            new Parcelable.Creator<GenericSIPDomain>() {
                @Override
                public GenericSIPDomain createFromParcel(final Parcel in) {
                    return new GenericSIPDomain();
                }

                @Override
                public GenericSIPDomain[] newArray(final int size) {
                    return new GenericSIPDomain[size];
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
