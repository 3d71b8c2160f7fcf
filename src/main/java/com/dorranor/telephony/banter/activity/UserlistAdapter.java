/*
 * Feeds a list view with user rows and a letter index for fast scrolling. setUsers copies the
 * users into the adapter and records, for each upper-cased first letter, the position of the first
 * user with that letter, then sorts those letters into the section headers. The three
 * SectionIndexer methods read only that state, so setUsers must run before them. getView reuses
 * row views through a holder and fills each row with the name, the cached picture and a background
 * chosen by online state; the holder is also the target for pictures that ImageLoader delivers
 * later.
 */
package com.dorranor.telephony.banter.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.dorranor.telephony.banter.R;
import com.dorranor.telephony.banter.SeenUser;
import com.dorranor.telephony.banter.util.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class UserlistAdapter extends ArrayAdapter<SeenUser> implements SectionIndexer {
	
	private LayoutInflater mInflater;
	
	/**
	 * Maps each upper-cased first letter to the position of the first user whose name starts with
	 * it; null until setUsers runs.
	 */
	private HashMap<String, Integer> mAlphaIndex = null;
	/**
	 * The keys of mAlphaIndex in sorted order; a section number is an index into this array.
	 */
	private String[] mSectionHeaders = null;
	
	public UserlistAdapter(Context context) {
		super(context, 0, 0);
		mInflater = LayoutInflater.from(context);
	}
	
	public void setUsers(List<SeenUser> users) {
		// Turning automatic notification off keeps clear and each add from each triggering its own
		// refresh of the list.
		setNotifyOnChange(false);
		clear();
		mAlphaIndex = new HashMap<String, Integer>();
		SeenUser thisUser = null;
		for (int i = 0; i < users.size(); i++) {
			thisUser = users.get(i);
			add(thisUser);
			String firstChar = thisUser.getName().substring(0,1).toUpperCase();
			// Only the first occurrence is kept, so with users Amy, Anna, Bob the index becomes
			// A→0, B→2.
			if (!mAlphaIndex.containsKey(firstChar))
				mAlphaIndex.put(firstChar, i);
		}
		Set<String> sectionHeadersSet = mAlphaIndex.keySet();
		ArrayList<String> sectionHeadersArray = new ArrayList<String>(sectionHeadersSet);
		// Headers are sorted apart from user order, so sections line up with positions only when
		// users arrive grouped by first letter in that same order.
		Collections.sort(sectionHeadersArray);
		mSectionHeaders = new String[sectionHeadersArray.size()];
		sectionHeadersArray.toArray(mSectionHeaders);
		setNotifyOnChange(true);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserCellViewHolder holder;
		if (convertView == null) {
	        convertView = mInflater.inflate(R.layout.usercell, null);
	        holder = new UserCellViewHolder();
	        holder.mImage = (ImageView)convertView.findViewById(R.id.user_cell_image);
	        holder.mName = (TextView)convertView.findViewById(R.id.user_cell_name);
	        convertView.setTag(holder);
	    } else {
	        holder = (UserCellViewHolder)convertView.getTag();
	    }
		
		SeenUser thisUser = null;
		try {
			thisUser = getItem(position);
		} catch (Exception e) {
			//	ignore, if we're falling off the end of the list
		}
		if (thisUser != null) {
			// Recording the user lets setImage tell whether a late picture still belongs to this
			// row after the view was recycled.
			holder.mUser = thisUser;
			holder.mName.setText(thisUser.getName());
	
			ImageLoader imageLoader = ImageLoader.getInstance();
			Bitmap bitmap = imageLoader.getCachedImage(thisUser);
			if (bitmap != null) {
				holder.mImage.setImageBitmap(bitmap);
			} else {
				// Placeholder shown while no cached picture exists; nothing here starts a
				// download.
				holder.mImage.setImageResource(R.drawable.placeholder_face);
			}
			
			switch (thisUser.getOnlineState()) {
			case UNKNOWN:
				convertView.setBackgroundResource(R.drawable.row_unknown);
				break;
			case OFFLINE:
				convertView.setBackgroundResource(R.drawable.row_offline);
				break;
			case PUSHABLE:
				convertView.setBackgroundResource(R.drawable.row_pushable);
				break;
			case ONLINE:
				convertView.setBackgroundResource(R.drawable.row_online);
				break;
			}
		} else {
			convertView = null;
		}
		
		return convertView;
	}
	
	static class UserCellViewHolder implements ImageLoader.Setable {
		ImageView mImage;
		TextView mName;
		SeenUser mUser;
		
		@Override
		public void setImage(ImageLoader.Loadable loadable, Bitmap bitmap) {
			// Identity comparison: a recycled holder now showing another user ignores a picture
			// loaded for the previous one.
			if (mUser == loadable) {
				mImage.setImageBitmap(bitmap);
			}
		}
	}

	@Override
	public int getPositionForSection(int section) {
		// Maps a section number to its starting row, e.g. with headers [A, B, C] and starts A→0,
		// B→2, C→3, section 1 gives 2.
		return mAlphaIndex.get(mSectionHeaders[section]);
	}

	@Override
	public int getSectionForPosition(int position) {
		int sectionIndex = 0;
		// Walks the sorted headers from the second on, counting those whose start is at or before
		// position; with starts A→0, B→2, C→3, position 2 counts B, stops at C and returns 1.
		for (int i = 1; i < mSectionHeaders.length; i++) {
			if (mAlphaIndex.get(mSectionHeaders[i]) > position)
				break;
			sectionIndex++;
		}
		return sectionIndex;
	}

	@Override
	public Object[] getSections() {
		return mSectionHeaders;
	}

}
