/*
 * Builds group records from JSON objects with optional "id", "name" and "picture_url" keys, orders
 * them by name, and carries them between Android components through a Parcel. Any key missing from
 * the JSON leaves its field null, and a JSONException makes the factory return null instead of a
 * group. The Parcel constructor reads the three strings in the same order that writeToParcel
 * writes them, so the two must be changed together.
 */
package com.dorranor.telephony.banter;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorranor.telephony.banter.util.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class SeenGroup implements Comparable<SeenGroup>, Parcelable, ImageLoader.Loadable {
	
	public static final String KEY_ID = "id";
	public static final String KEY_NAME = "name";
	public static final String KEY_PICTURE_URL = "picture_url";
	
	private String mGid = null;
	private String mName = null;
	private String mPictureURL = null;
	
	private SeenGroup() { }
	
	/**
	 * Each key is read only when present, so an empty JSON object still yields a group with every
	 * field null; null is returned only when getString throws.
	 */
	public static SeenGroup fromJSONObject(JSONObject jsonData) {
		SeenGroup group;
		try {
			group = new SeenGroup();
			
			if (jsonData.has(KEY_ID)) {
				group.mGid = jsonData.getString(KEY_ID);
			}
			if (jsonData.has(KEY_NAME)) {
				group.mName = jsonData.getString(KEY_NAME);
			}
			if (jsonData.has(KEY_PICTURE_URL)) {
				group.mPictureURL = jsonData.getString(KEY_PICTURE_URL);
			}
		} catch (JSONException e) {
			group = null;
		}
		return group;
	}
	
	public String getGid() {
		return mGid;
	}
	
	public String getName() {
		return mName;
	}
	
	public String getPictureURL() {
		return mPictureURL;
	}
	
	/* Start Comparable interface */
	
	public int compareTo(SeenGroup rhs) {
		// A null name sorts before a named group, and equals another null name. Names are
		// compared case-sensitively.
		return mName == null ? (rhs.getName() == null ? 0 : -1) :
			(rhs.getName() == null ? 1 : mName.compareTo(rhs.getName()));
	}
	
	/* End Comparable interface */
	
	/* Start Parcelable interface */
	
	private SeenGroup(Parcel in) {
		// The read order id, name, picture URL must match the write order in writeToParcel, or the
		// values land in the wrong fields.
		mGid = in.readString();
		mName = in.readString();
		mPictureURL = in.readString();
	}
	
	public int describeContents() {
		return 0;
	}
	
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mGid);
		dest.writeString(mName);
		dest.writeString(mPictureURL);
	}
	
	/**
	 * Parcel looks up this static CREATOR field to rebuild a SeenGroup through the private Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<SeenGroup> CREATOR =
			new Parcelable.Creator<SeenGroup>() {
		public SeenGroup createFromParcel(Parcel source) {
			return new SeenGroup(source);
		}
	
		public SeenGroup[] newArray(int size) {
			return new SeenGroup[size];
		}
	};

	/* End Parcelable interface */
	
}
