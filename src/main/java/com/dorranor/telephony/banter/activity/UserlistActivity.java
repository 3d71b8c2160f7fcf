/*
 * Shows a filterable list of users fetched from the userlist service and refreshes it on a timer
 * while the activity is in the foreground. onResume posts mRefreshTask through mRefreshHandler,
 * and refresh sends the request. onComplete parses and sorts the users into mCachedUsers,
 * re-filters them with updateUsers, and schedules the next refresh every mRefreshInterval seconds
 * while mRefreshing is true. onPause, a parse error or an API error ends the cycle. The fetched
 * list survives rotation through onRetainNonConfigurationInstance, and row images are queued only
 * for on-screen rows, after filtering or when scrolling stops.
 */
package com.dorranor.telephony.banter.activity;

import android.app.ListActivity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dorranor.telephony.banter.BanterApiException;
import com.dorranor.telephony.banter.BanterApiRequest;
import com.dorranor.telephony.banter.LoginManager;
import com.dorranor.telephony.banter.R;
import com.dorranor.telephony.banter.SeenApplication;
import com.dorranor.telephony.banter.SeenUser;
import com.dorranor.telephony.banter.util.ImageLoader;
import com.dorranor.telephony.banter.util.UIUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserlistActivity extends ListActivity
{
    public static final String EXTRA_USER = "user"; // ID of the desired user, or "me" for current user
    public static final String EXTRA_GROUP = "group";
    
	/**
	 * Bundle key for the ListView's own saved state, such as scroll position. It is written in
	 * onSaveInstanceState and read back in onRestoreInstanceState.
	 */
	private static final String LIST_STATE_KEY = "list";
    private final Handler mRefreshHandler = new Handler();
    
	private LoginManager mLoginManager;
	private String mUser = null;
	private String mGroup = null;	
	/**
	 * Seconds between automatic refreshes, replaced in onCreate with the value from LoginManager.
	 * A value of 10 gives a 10000 ms delay.
	 */
	private int mRefreshInterval = 10;
    /**
     * True between onResume and onPause. onComplete reschedules only while it is set, and an API
     * error clears it.
     */
    private boolean mRefreshing = false;
	private Runnable mRefreshTask;
	
	private UserlistAdapter mFriendsListAdapter;
    private ListView mListView;
    private ImageLoader mImageLoader;
    /**
     * The full sorted list from the last successful fetch, before filtering. It stays null until
     * data arrives.
     */
    private List<SeenUser> mCachedUsers = null;
		
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userlist);
		
		if (!SeenApplication.isTablet())
		{
			// Phones are locked to portrait. Tablets may rotate and depend on the retained user
			// array restored below.
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		this.mUser = this.getIntent().getStringExtra(EXTRA_USER);
		this.mGroup = this.getIntent().getStringExtra(EXTRA_GROUP);
		this.mLoginManager = LoginManager.getInstance();
		this.mImageLoader = ImageLoader.getInstance();
		this.mListView = this.getListView();
		
		this.mListView.setFastScrollEnabled(true);
		this.mListView.setOnScrollListener(new UserlistScrollListener());
		this.mListView.setOnItemClickListener(new UserlistClickListener());
		
		this.mRefreshInterval = this.mLoginManager.getUserlistRefreshInterval();
		this.mRefreshTask = new Runnable()
		{
			public void run()
			{
				UserlistActivity.this.refresh();
			}
		};
		
		this.mFriendsListAdapter = new UserlistAdapter(this);
		this.setListAdapter(this.mFriendsListAdapter);
		
        /* Are we re-creating after an orientation change?  If so, this saves us the work of having to call the server again */
        final Object data = this.getLastNonConfigurationInstance();
         
        if (data != null)
        {
        	/* Update the list adapter with the new data and schedule onscreen image loads */
            final SeenUser[] users = (SeenUser[])data;
            // Copied into a new ArrayList so the cache is a resizable list separate from the
            // retained array.
            this.mCachedUsers = new ArrayList<SeenUser>(Arrays.asList(users));
            
            /* Get the user filter working */
            this.updateUsers();
        }
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		this.mRefreshing = true;
		// Clearing first prevents a second queued refresh. The 100 ms delay starts the first fetch
		// just after the activity resumes.
		this.mRefreshHandler.removeCallbacks(this.mRefreshTask);
		this.mRefreshHandler.postDelayed(this.mRefreshTask, 100);
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		   
		this.mRefreshing = false;
		// Removing the queued task stops polling while the activity is hidden. A request already
		// in flight still completes, but it does not reschedule because mRefreshing is now false.
		this.mRefreshHandler.removeCallbacks(this.mRefreshTask);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    savedInstanceState.putParcelable(LIST_STATE_KEY, this.getListView().onSaveInstanceState());
	     
	    // Always call the superclass so it can save the view hierarchy state
	    super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		this.getListView().onRestoreInstanceState(savedInstanceState.getParcelable(LIST_STATE_KEY));
	}
	
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		/* Retain the last loaded state as an array of SeenUser */
		final SeenUser[] users;
		
		// Returns null when nothing has loaded yet, so onCreate skips restoration after rotation
		// and waits for the refresh from onResume.
		if (this.mCachedUsers == null)
		{
			users = null;
		}
		else
		{
			final int size = this.mCachedUsers.size();
		
			users = new SeenUser[size];
			
			for (int i = 0; i < size; i++)
			{
				users[i] = this.mCachedUsers.get(i);
			}
		}
		
		return users;
	}
	
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	this.getMenuInflater().inflate(R.menu.userlist_menu, menu);
    	return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean returnValue = false;
    	
    	switch (item.getItemId())
    	{
    	case R.id.userlist_menu_refresh:
    		// A manual refresh also drops any pending timed refresh, and onComplete schedules the
    		// next one.
    		this.refresh();
        	returnValue = true;
    		break;
    		
    	default:
    		returnValue = super.onOptionsItemSelected(item);
    		break;
    	}
    	
    	return returnValue;
    }
		
    private void refresh()
    {
    	// Any queued automatic refresh is dropped so that two requests are not issued back to
    	// back.
    	this.mRefreshHandler.removeCallbacks(this.mRefreshTask);
    	
    	final TextView emptyText = (TextView)this.findViewById(R.id.userlist_empty_text);
    	final ProgressBar emptyProgressBar = (ProgressBar)this.findViewById(R.id.userlist_empty_progressbar);
    	
    	emptyText.setVisibility(View.GONE);
    	emptyProgressBar.setVisibility(View.VISIBLE);
    	
		final Bundle getParams = new Bundle();
		
		getParams.putString("access_token", this.mLoginManager.getAccessToken());
		
		// A user id takes precedence over a group. With neither extra present, the request asks
		// for the current user's list.
		if (this.mUser != null)
		{
			getParams.putString("user", this.mUser);
		}
		else if (this.mGroup != null)
		{
			getParams.putString("group", this.mGroup);
		}
		else
		{
			/* Default to the current user */
			getParams.putString("user", "me");
		}
    	
    	final BanterApiRequest userlistRequest = new BanterApiRequest(
    			this,    		 
                "https://api.videochat.example/userlist",
                getParams,
                null,
                new BanterApiRequest.RequestListener()
                {
					public void onComplete(JSONObject response) 
					{
						boolean sentEmptyMessage = false;
						
						try
						{
							final List<SeenUser> newUserList = new ArrayList<SeenUser>();
							
							// The users are expected under "data". A missing key or malformed
							// entry throws JSONException, and the shown list keeps its previous
							// contents.
							final JSONArray users = response.getJSONArray("data");
							
							for (int i = 0; i < users.length(); i++)
							{
								final JSONObject user = users.getJSONObject(i);
								final SeenUser newUser = SeenUser.fromJSONObject(user);
								newUserList.add(newUser);
							}
						  
							// Sorting uses SeenUser's natural ordering, so the cache and every
							// filtered list share that order.
							Collections.sort(newUserList);  
						  
							UserlistActivity.this.mCachedUsers = newUserList;
							UserlistActivity.this.updateUsers();
						  
							// Only a successful parse reschedules, so after a JSON error the list
							// stays static until the next resume or manual refresh.
							if (UserlistActivity.this.mRefreshing)
							{
								UserlistActivity.this.mRefreshHandler.postDelayed(UserlistActivity.this.mRefreshTask, 
									1000 * UserlistActivity.this.mRefreshInterval); 
							}
						}
						catch (final JSONException e)
						{
							UserlistActivity.this.runOnUiThread(
				    				new Runnable()
				    				{
				    					public void run()
				    					{
						    				emptyText.setVisibility(View.VISIBLE);
						    		    	emptyProgressBar.setVisibility(View.GONE);
				    					}
				    				}
		    				);
							
							sentEmptyMessage = true;
						}      
						finally
						{
							/* Always put the Userlist in an empty state */
							if (sentEmptyMessage == false)
							{
								UserlistActivity.this.runOnUiThread(
					    				new Runnable()
					    				{
					    					public void run()
					    					{
							    				emptyText.setVisibility(View.VISIBLE);
							    		    	emptyProgressBar.setVisibility(View.GONE);
					    					}
					    				}
			    				);	
								
								sentEmptyMessage = true;
							}
						}
					}

					public void onBanterApiException(BanterApiException e) 
					{
			    		// An API error halts polling until onResume sets mRefreshing again.
			    		UserlistActivity.this.mRefreshing = false;
			    		UserlistActivity.this.mRefreshHandler.removeCallbacks(UserlistActivity.this.mRefreshTask);
			    		emptyText.setVisibility(View.VISIBLE);
			    		emptyProgressBar.setVisibility(View.GONE);
					}
                }
        );
    	
    	userlistRequest.start();
    }
    
    public void onCallableRadiosClicked(View v)
    {
    	// Re-applies the filter to the cached list without a network call.
    	this.updateUsers();
    }
    
    private void updateUsers()
    {
    	if (this.mCachedUsers != null)
    	{
			final SeenUser currentUser = this.mLoginManager.getUser();
    		final RadioButton allButton = (RadioButton)this.findViewById(R.id.userlist_filter_all);
    		final List<SeenUser> filteredUserList = new ArrayList<SeenUser>();
    		
    		final int size = this.mCachedUsers.size();
    		
			for (int i = 0; i < size; i++)
			{
				final SeenUser thisUser = this.mCachedUsers.get(i);
				
				/* Don't include a user in their own callable list */
				if (!thisUser.getUid().equals(currentUser.getUid()))
				{
					final SeenUser.OnlineState state = thisUser.getOnlineState();
					
					// When the all option is checked, every other user is kept. Otherwise only
					// ONLINE and PUSHABLE users pass.
					if (allButton.isChecked() || 
						state == SeenUser.OnlineState.ONLINE || 
						state == SeenUser.OnlineState.PUSHABLE)
					{
						filteredUserList.add(thisUser);
					}
				}
			}
			
			
			this.mFriendsListAdapter.setUsers(filteredUserList);
			
			// Posted to the UI thread so the adapter refresh and image queueing run there,
			// whichever thread called updateUsers.
			this.runOnUiThread(
    			new Runnable()
    			{
    				public void run()
    				{
    					UserlistActivity.this.mFriendsListAdapter.notifyDataSetChanged();
    					UserlistActivity.this.loadImagesForOnScreenRows();
    				}
    			}
			);	
    	}
    }
	
	private class UserlistClickListener implements AdapterView.OnItemClickListener
    {
    	public void onItemClick(final AdapterView<?> parent, View view, final int position, final long id)
    	{
    		// The position indexes the filtered adapter list, not mCachedUsers.
    		final SeenUser selectedUser = UserlistActivity.this.mFriendsListAdapter.getItem(position);
    		
    		if (selectedUser != null)
    		{
    			final HomeActivity homeActivity = HomeActivity.getInstance();
    			UIUtilities.callUserAlert(homeActivity, selectedUser);
    		}
    		
    	}
    }
	
	private class UserlistScrollListener implements AbsListView.OnScrollListener
    {
		public void onScroll(final AbsListView absListView, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount)
		{
		    // Do nothing 
		}
		
		public void onScrollStateChanged(final AbsListView absListView, final int scrollState)
		{
			// Images are queued only once scrolling stops, so rows that pass by during a fling get
			// no load.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
			{
				UserlistActivity.this.loadImagesForOnScreenRows();
			}
		}   
    }
	
    private void loadImagesForOnScreenRows() 
    {
        /* Get callback interface pointer to local variable */
        final ImageLoader imageLoader = this.mImageLoader;

        // getChildCount counts only the row views currently attached, so loads are queued only for
        // on-screen rows.
        final int listSize = this.mListView.getChildCount();
          
        for (int i = 0; i < listSize; i++)
        {
            /* Share the imageLoader() callback with the subview's tag for image loading */
            final UserlistAdapter.UserCellViewHolder vh = (UserlistAdapter.UserCellViewHolder) this.mListView.getChildAt(i).getTag();
            // Each row's holder is passed as the target together with its user, so the loader can
            // deliver the bitmap to that row.
            imageLoader.queueImageLoad(vh.mUser, vh, this);
        }
    }
}
