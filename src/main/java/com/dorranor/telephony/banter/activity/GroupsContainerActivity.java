/*
 * Hosts two views in one tab: the group list fetched from the API and, after a tap, a child
 * UserlistActivity run by the LocalActivityManager, whose decor view replaces the list. The
 * inflated list view is kept so that swapping back needs no reload. mShowingMembers tells
 * finishFromChild whether a finishing child means going back to the groups. refresh starts the
 * single grouplist request, and its listener fills a sorted adapter. Rows load pictures through
 * the shared ImageLoader, with a holder that ignores stale results.
 */
package com.dorranor.telephony.banter.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorranor.telephony.banter.BanterApiException;
import com.dorranor.telephony.banter.BanterApiRequest;
import com.dorranor.telephony.banter.LoginManager;
import com.dorranor.telephony.banter.R;
import com.dorranor.telephony.banter.SeenGroup;
import com.dorranor.telephony.banter.util.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Groups tab. Lists the user's groups; choosing one shows its members in a UserlistActivity
 * inside this tab, and finishing that list (back) shows the groups again. The members list runs
 * inside the tab so that HomeActivity stays in front for the call choice it shows.
 */
public class GroupsContainerActivity extends ActivityGroup {
	
	private static final String LOG_TAG = "GroupsContainerActivity";
	private static final String MEMBERS_ACTIVITY_ID = "group_members";
	
	private LoginManager mLoginManager;
	private ImageLoader mImageLoader;
	private View mGrouplistView;
	private ListView mListView;
	private GrouplistAdapter mGrouplistAdapter;
	private BanterApiRequest mGrouplistRequest;
	/**
	 * True while the members activity's view is the content; showMembers sets it and showGroups
	 * clears it.
	 */
	private boolean mShowingMembers = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mLoginManager = LoginManager.getInstance();
		mImageLoader = ImageLoader.getInstance();
		
		// Kept so the list can be shown again after a group's members.
		mGrouplistView = LayoutInflater.from(this).inflate(R.layout.grouplist, null);
		setContentView(mGrouplistView);
		
		mGrouplistAdapter = new GrouplistAdapter(this);
		mListView = (ListView)mGrouplistView.findViewById(android.R.id.list);
		mListView.setEmptyView(mGrouplistView.findViewById(android.R.id.empty));
		mListView.setAdapter(mGrouplistAdapter);
		mListView.setOnItemClickListener(new GrouplistClickListener());
		
		refresh();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling keeps the listener from touching this destroyed activity's views when the
		// answer arrives later.
		if (mGrouplistRequest != null) {
			mGrouplistRequest.cancel();
		}
	}
	
	/**
	 * The members list finishing (back) returns to the groups instead of closing the tab.
	 */
	@Override
	public void finishFromChild(Activity child) {
		if (mShowingMembers) {
			showGroups();
		} else {
			super.finishFromChild(child);
		}
	}
	
	private void showMembers(SeenGroup group) {
		Intent intent = new Intent(this, UserlistActivity.class);
		intent.putExtra(UserlistActivity.EXTRA_GROUP, group.getGid());
		
		// Because the id is fixed, at most one members activity exists; showGroups destroys it
		// under the same id before another group is opened.
		View membersView = getLocalActivityManager().startActivity(MEMBERS_ACTIVITY_ID, intent).getDecorView();
		setContentView(membersView);
		mShowingMembers = true;
	}
	
	private void showGroups() {
		mShowingMembers = false;
		// The kept list view comes back with its adapter contents, so no new request is made.
		setContentView(mGrouplistView);
		// Passing true finishes the child activity as well as removing it from the manager.
		getLocalActivityManager().destroyActivity(MEMBERS_ACTIVITY_ID, true);
	}
	
	private void refresh() {
		// Final so the listener below can update them; both live in the kept list view.
		final TextView emptyText = (TextView)mGrouplistView.findViewById(R.id.grouplist_empty_text);
		final ProgressBar emptyProgressBar = (ProgressBar)mGrouplistView.findViewById(R.id.grouplist_empty_progressbar);
		
		emptyText.setVisibility(View.GONE);
		// The spinner replaces the empty text while loading, so an empty list is not reported
		// before the answer arrives.
		emptyProgressBar.setVisibility(View.VISIBLE);
		
		Bundle getParams = new Bundle();
		getParams.putString("access_token", mLoginManager.getAccessToken());
		mGrouplistRequest = new BanterApiRequest(this, "https://api.example/grouplist", getParams, null, new BanterApiRequest.RequestListener() {
			@Override
			public void onComplete(JSONObject response) {
				// Cleared first so onDestroy does not cancel a request that has already answered.
				mGrouplistRequest = null;
				try {
					List<SeenGroup> newGroupList = new ArrayList<SeenGroup>();
					JSONArray groups = response.getJSONArray("data");
					for (int i = 0; i < groups.length(); i++) {
						// Entries that fromJSONObject rejects with null are skipped rather than
						// failing the whole list.
						SeenGroup newGroup = SeenGroup.fromJSONObject(groups.getJSONObject(i));
						if (newGroup != null) {
							newGroupList.add(newGroup);
						}
					}
					
					// Ordered by SeenGroup's own compareTo.
					Collections.sort(newGroupList);
					mGrouplistAdapter.setGroups(newGroupList);
				} catch (JSONException e) {
					Log.e(LOG_TAG, "onComplete JSON Exception: " + e);
				} finally {
					// In finally so the spinner stops even after a parse error; the empty text
					// shows only when the adapter has no rows.
					emptyText.setVisibility(View.VISIBLE);
					emptyProgressBar.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void onBanterApiException(BanterApiException e) {
				Log.w(LOG_TAG, "grouplist Banter API Exception ", e);
				mGrouplistRequest = null;
				emptyText.setVisibility(View.VISIBLE);
				emptyProgressBar.setVisibility(View.GONE);
			}
		});
		mGrouplistRequest.start();
	}
	
	private class GrouplistClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			SeenGroup selectedGroup = mGrouplistAdapter.getItem(position);
			if (selectedGroup != null) {
				showMembers(selectedGroup);
			}
		}
	}
	
	private class GrouplistAdapter extends ArrayAdapter<SeenGroup> {
		
		private LayoutInflater mInflater;
		
		public GrouplistAdapter(Context context) {
			// The resource ids of 0 are never used, because getView inflates its own row layout.
			super(context, 0, 0);
			mInflater = LayoutInflater.from(context);
		}
		
		public void setGroups(List<SeenGroup> groups) {
			// Notifications are paused so that clear and each add do not redraw the list one by
			// one; the single notifyDataSetChanged at the end also turns automatic notification
			// back on.
			setNotifyOnChange(false);
			clear();
			for (SeenGroup group : groups) {
				add(group);
			}
			notifyDataSetChanged();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GroupCellViewHolder holder;
			// A recycled row reuses its holder; only new rows inflate their layout and look up
			// their views.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.groupcell, null);
				holder = new GroupCellViewHolder();
				holder.mImage = (ImageView)convertView.findViewById(R.id.group_cell_image);
				holder.mName = (TextView)convertView.findViewById(R.id.group_cell_name);
				convertView.setTag(holder);
			} else {
				holder = (GroupCellViewHolder)convertView.getTag();
			}
			
			SeenGroup thisGroup = getItem(position);
			// Recorded so that a picture queued for the row's previous group is ignored once the
			// row is reused.
			holder.mGroup = thisGroup;
			holder.mName.setText(thisGroup.getName());
			
			Bitmap bitmap = mImageLoader.getCachedImage(thisGroup);
			if (bitmap != null) {
				holder.mImage.setImageBitmap(bitmap);
			} else {
				// On a recycled row, the placeholder also hides the previous group's picture until
				// the new one loads.
				holder.mImage.setImageResource(R.drawable.placeholder_face);
				mImageLoader.queueImageLoad(thisGroup, holder, GroupsContainerActivity.this);
			}
			
			return convertView;
		}
	}
	
	/**
	 * Row view holder and image target. A bitmap is applied only for the group the row shows now.
	 */
	private static class GroupCellViewHolder implements ImageLoader.Setable {
		ImageView mImage;
		TextView mName;
		SeenGroup mGroup;
		
		@Override
		public void setImage(ImageLoader.Loadable loadable, Bitmap bitmap) {
			if (mGroup == loadable) {
				mImage.setImageBitmap(bitmap);
			}
		}
	}
}
