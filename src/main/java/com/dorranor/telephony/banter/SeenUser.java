/*
 * Builds user records from JSON, gives each a display name and an online state, sorts users by
 * that name ignoring case, and passes them between components through a Parcel. A JSON object
 * without "id", or one that raises a JSONException, yields null; every other key is optional. The
 * "state" text is matched without regard to case onto OnlineState. In the Parcel, the five strings
 * are followed by the state's ordinal, and the Parcel constructor reads them back in that same
 * order.
 */
package com.dorranor.telephony.banter;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorranor.telephony.banter.util.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class SeenUser implements Comparable<SeenUser>, Parcelable, ImageLoader.Loadable {
	
	/**
	 * The parcel carries a constant's position in this list, not its name, so both sides must use
	 * the same ordering.
	 */
	public static enum OnlineState {
		UNKNOWN, OFFLINE, PUSHABLE, ONLINE
	}
	
	public static final String KEY_ID = "id";
	public static final String KEY_FIRST_NAME = "first_name";
	public static final String KEY_LAST_NAME = "last_name";
	public static final String KEY_NAME = "name";
	public static final String KEY_PICTURE_URL = "picture_url";
	public static final String KEY_STATE = "state";
	
	private String mUid = null;
	private String mFirstName = null;
	private String mLastName = null;
	private String mName = null;
	private String mPictureURL = null;
	private OnlineState mOnlineState = OnlineState.UNKNOWN;
	
	private SeenUser() { }
	
	public static SeenUser fromJSONObject(JSONObject jsonData) {
		SeenUser user;
		try {
			user = new SeenUser();
			
			// The id is required: without it the method returns null even when the other keys are
			// present.
			if (jsonData.has(KEY_ID)) {
				user.mUid = jsonData.getString(KEY_ID);
				
				if (jsonData.has(KEY_FIRST_NAME)) {
					user.mFirstName = jsonData.getString(KEY_FIRST_NAME);
				}
				if (jsonData.has(KEY_LAST_NAME)) {
					user.mLastName = jsonData.getString(KEY_LAST_NAME);
				}
				if (jsonData.has(KEY_NAME)) {
					user.mName = jsonData.getString(KEY_NAME);
				}
				if (jsonData.has(KEY_PICTURE_URL)) {
					user.mPictureURL = jsonData.getString(KEY_PICTURE_URL);
				}
				if (jsonData.has(KEY_STATE)) {
					// For example "online" and "Online" both give ONLINE, while "away" gives
					// UNKNOWN; when "state" is absent the field keeps its UNKNOWN default.
					final String stateString = jsonData.getString(KEY_STATE);
					if (stateString.equalsIgnoreCase("OFFLINE")) {
						user.mOnlineState = OnlineState.OFFLINE;
					} else if (stateString.equalsIgnoreCase("PUSHABLE")) {
						user.mOnlineState = OnlineState.PUSHABLE;
					} else if (stateString.equalsIgnoreCase("ONLINE")) {
						user.mOnlineState = OnlineState.ONLINE;
					} else {
						user.mOnlineState = OnlineState.UNKNOWN;
					}
				}
			} else {
				user = null;
			}
		} catch (JSONException e) {
			user = null;
		}
		return user;
	}
	
	public String getUid() {
		return mUid;
	}
	
	public String getFirstName() {
		return mFirstName;
	}
	
	public String getLastName() {
		return mLastName;
	}
	
	/**
	 * For example, first name "Ann" with no last name gives "Ann " and then "Ann" after trim; with
	 * neither name the result is the empty string.
	 */
	public String getName() {
		// Prefers "name". Otherwise it joins the first and last names that are given with a space,
		// so the result is never null.
		return mName != null ? mName : ((mFirstName != null ? mFirstName : "") + " " + (mLastName != null ? mLastName : "")).trim();
	}
	
	public String getPictureURL() {
		return mPictureURL;
	}
	
	public OnlineState getOnlineState() {
		return mOnlineState;
	}
	
	/**
	 * Goes through getName(), so a user with only first and last names sorts by the joined name;
	 * unlike SeenGroup, case is ignored, so "ann" sorts before "Bob".
	 */
	public int compareTo(SeenUser rhs) {
		return getName() == null ? -1 :
			(rhs.getName() == null ? 1 : getName().compareToIgnoreCase(rhs.getName()));
	}
	
	/**
	 * The uid is appended as text, so a null uid gives the literal "null" at the end of the link.
	 */
	public String getProfileURL() {
		return "http://touch.facebook.com/profile.php?id=" + mUid;
	}
	
	/**
	 * Gives a one-line label such as "<User: Ann Lee (42)>", which the bug report puts in its
	 * header.
	 */
	public String getDescription() {
		return "<User: " + getName() + " (" + mUid + ")>";
	}
	
	/* Start Parcelable interface */
	
	private SeenUser(Parcel in) {
		mUid = in.readString();
		mFirstName = in.readString();
		mLastName = in.readString();
		mName = in.readString();
		mPictureURL = in.readString();
		// Turns the int written last by writeToParcel back into a constant by indexing values().
		mOnlineState = OnlineState.values()[in.readInt()];
	}
	
	public int describeContents() {
		return 0;
	}
	
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mUid);
		dest.writeString(mFirstName);
		dest.writeString(mLastName);
		dest.writeString(mName);
		dest.writeString(mPictureURL);
		dest.writeInt(mOnlineState.ordinal());
	}
	
	/**
	 * Parcel looks up this static CREATOR field to rebuild a SeenUser through the private Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<SeenUser> CREATOR =
			new Parcelable.Creator<SeenUser>() {
		public SeenUser createFromParcel(Parcel source) {
			return new SeenUser(source);
		}
	
		public SeenUser[] newArray(int size) {
			return new SeenUser[size];
		}
	};

	/* End Parcelable interface */
	
}
