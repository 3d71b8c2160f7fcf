/*
 * Runs the main tabbed screen shown after login: a home tab with a carousel of users, plus friends
 * and groups tabs that host their own activities. onCreate builds the tabs, applies stored camera
 * overrides on a background thread, registers receivers for the invalid-token and too-old-version
 * broadcasts, and restores the carousel list after a configuration change. Each onResume either
 * sends the user to LoginActivity or updates the UI, starts the phone, registers SIP on a worker
 * thread, and starts a user-list refresh loop that re-posts itself only after a successful
 * response. onPause stops that loop and, unless a call is being made or received, logs the phone
 * out and stops it. SIP login errors retry with doubling delays, while a bad password or either
 * broadcast logs out and reopens the login screen.
 */
package com.dorranor.telephony.banter.activity;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TabHost.TabContentFactory;
import android.widget.TextView;

import com.zalralix.softphone.Credentials;
import com.zalralix.softphone.PhoneLoginListener;
import com.zalralix.softphone.PhoneManager;
import com.zalralix.softphone.PhoneManager.LoginState;
import com.zalralix.softphone.PhoneManagerSettings;
import com.zalralix.softphone.User;
import com.zalralix.softphone.camera.CameraException;
import com.zalralix.softphone.camera.CameraInfo;
import com.zalralix.softphone.internal.InternalPhoneCallLogListener;
import com.zalralix.softphone.internal.InternalPhoneManager;
import com.dorranor.telephony.banter.BanterApiException;
import com.dorranor.telephony.banter.BanterApiRequest;
import com.dorranor.telephony.banter.LoginManager;
import com.dorranor.telephony.banter.R;
import com.dorranor.telephony.banter.SeenApplication;
import com.dorranor.telephony.banter.SeenUser;
import com.dorranor.telephony.banter.util.ImageLoader;
import com.dorranor.telephony.banter.util.PhoneUtilities;
import com.dorranor.telephony.banter.util.StringUtilities;
import com.dorranor.telephony.banter.util.UIUtilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity kept reachable through a static instance field; refresh, SIP registration and logout
 * all share mPhoneManager and mLoginManager. Calls into mPhoneManager's login and logout are
 * wrapped in synchronized blocks on that object.
 */
public class HomeActivity extends TabActivity {

	/*
	 * Public static strings
	 */
	public final static String SEEN_LOG_TAG = "Seen";
	/**
	 * An intent with this action, delivered to onCreate or onNewIntent, makes handleIntent log out
	 * and reopen the login screen.
	 */
	public static final String ACTION_LOGOUT = "com.dorranor.telephony.banter.activity.HomeActivity.LOGOUT";
	
	
	/*
	 * Singleton reference
	 */
	private static HomeActivity instance = null;
	/**
	 * Returns the activity stored in onCreate, or null before onCreate runs and after onDestroy
	 * clears it.
	 */
	public static HomeActivity getInstance() { return instance; }
	

    // Time in seconds between refreshes of the user list.  This is overridden by the login manager's value.
    private int mRefreshInterval = 10;
    
    /**
     * Created while the activity is constructed on the UI thread, so mRefreshTask and therefore
     * refresh run on that thread.
     */
    private final Handler mRefreshHandler = new Handler();
    /**
     * One Runnable instance is kept so removeCallbacks can cancel exactly what was posted.
     */
    private Runnable mRefreshTask;
    /**
     * True from onResume until onPause. refresh re-posts itself only while this is set, and an API
     * error clears it, ending the loop until the next onResume.
     */
    private boolean mRefreshing = false;
    
    /*
     * Phone and Login managers 
     */
    private PhoneManager mPhoneManager;
    private LoginManager mLoginManager;
    
    private ImageLoader mImageLoader;
    private TabHost mTabHost;
    private Gallery mUserCarousel;
    private UserCarouselAdapter mUserCarouselAdapter;
    
    /**
     * Read in onPause to keep the phone running during an outgoing call, then reset to false on
     * every pause, so it has to be set again before each call.
     */
    public boolean mMakingCall = false;
    
    /**
     * Delay in seconds before the next SIP re-registration. 0 means no failure since the last
     * success; each error yields 1, 2, 4, 8 and so on.
     */
    private int mReregisterBackoffTime = 0;
    /**
     * Holds pending registerSip retries; onPause removes everything queued here so no retry
     * restarts the phone while paused.
     */
    private final Handler mDelayedHandler = new Handler();
    
    /** Request code used when starting the login activity. */
    private static final int LOGIN_REQUEST_CODE = 1;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so getInstance already returns this activity while
        // creation runs.
        instance = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        
        // Phones are locked to portrait. Tablets can rotate, and rotation is when
        // onRetainNonConfigurationInstance hands the user list to the new instance.
        if (!SeenApplication.isTablet())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        // This task reads the stored camera settings in the background
        // and applies them as camera overrides.
        new Thread(new Runnable() {
			// Each camera is handled only when its stored "exists" pair reads "true". Its flip
			// flags default to false and its rotations to 0. Integer.parseInt throws
			// NumberFormatException on a non-numeric stored rotation, and nothing here catches
			// that.
			@Override
			public void run() {
		        if (Boolean.parseBoolean(StringUtilities.getPair(HomeActivity.this, "cam_back_exists", "false"))) {

		        	boolean flip = Boolean.parseBoolean(StringUtilities.getPair(HomeActivity.this, "back_cam_actual_flip", "false"));
		        	boolean pflip = Boolean.parseBoolean(StringUtilities.getPair(HomeActivity.this, "back_cam_preview_flip", "false"));
		        	
		        	int orien = Integer.parseInt(StringUtilities.getPair(HomeActivity.this, "back_cam_actual_rot", "0"));
		        	int porien = Integer.parseInt(StringUtilities.getPair(HomeActivity.this, "back_cam_preview_rot", "0"));
		        	try {
			    	    // The new info is built on top of the detected camera. A CameraException
			    	    // skips only this camera, so the front-camera block still runs.
			    	    CameraInfo info = CameraInfo.getCamera(CameraInfo.CameraFacing.BACK_FACING);
			    	    CameraInfo newinfo = new CameraInfo(info, orien, porien, flip, pflip);
			    	    CameraInfo.setOverrideCamera(CameraInfo.CameraFacing.BACK_FACING, newinfo);
			    	    Log.d(SEEN_LOG_TAG, "Applied back.");
					} catch (CameraException e) {
						Log.e(SEEN_LOG_TAG, "UserCameraBack: Unable to load. " + e);
					}
		        }
		        
		        if (Boolean.parseBoolean(StringUtilities.getPair(HomeActivity.this, "cam_front_exists", "false"))) {

		        	boolean flip = Boolean.parseBoolean(StringUtilities.getPair(HomeActivity.this, "front_cam_actual_flip", "false"));
		        	boolean pflip = Boolean.parseBoolean(StringUtilities.getPair(HomeActivity.this, "front_cam_preview_flip", "false"));
		        	
		        	int orien = Integer.parseInt(StringUtilities.getPair(HomeActivity.this, "front_cam_actual_rot", "0"));
		        	int porien = Integer.parseInt(StringUtilities.getPair(HomeActivity.this, "front_cam_preview_rot", "0"));
		        	try {
			    	    CameraInfo info = CameraInfo.getCamera(CameraInfo.CameraFacing.FRONT_FACING);
			    	    CameraInfo newinfo = new CameraInfo(info, orien, porien, flip, pflip);
			    	    CameraInfo.setOverrideCamera(CameraInfo.CameraFacing.FRONT_FACING, newinfo);
			    	    Log.d(SEEN_LOG_TAG, "Applied front.");
					} catch (CameraException e) {
						Log.e(SEEN_LOG_TAG, "UserCameraFront: Unable to load. " + e);
					}
		        }
			}
        }).start();
        
        
        mPhoneManager = PhoneManager.getInstance();
        mLoginManager = LoginManager.getInstance();
		mImageLoader = ImageLoader.getInstance();
		// Called once on creation, before any carousel or avatar image is queued.
		mImageLoader.prune();
        
        // Listen for call logs from the underlying phone manager.
        InternalPhoneManager internalPM = (InternalPhoneManager)mPhoneManager;
        // The cast requires the PhoneManager singleton to also implement InternalPhoneManager;
        // otherwise it throws ClassCastException. Call logs then reach
        // MyInternalPhoneCallLogListener.
        internalPM.setInternalPhoneCallLogListener(new MyInternalPhoneCallLogListener());
        
        // Saved login state must be loaded before onResume checks getHasMeRequest and before the
        // refresh interval is read below.
        mLoginManager.loadSavedState(this);
        
        final Resources res = getResources();
		
		Intent friendsTabIntent = new Intent(this, UserlistActivity.class);
		Intent groupsTabIntent = new Intent(this, GroupsContainerActivity.class);
        
        mTabHost = getTabHost();
        
		// Inline TabContentFactory for the home content
		TabHost.TabContentFactory homeTabFactory = new TabContentFactory() {
    		@Override
    		public View createTabContent(String tag) {

    			View	v = LayoutInflater.from(HomeActivity.this).inflate(R.layout.home_tab, null);
    			return v;
    		}
    	};
        // Only the home tab uses the inline factory. The friends and groups tabs launch
        // UserlistActivity and GroupsContainerActivity as their content.
        mTabHost.addTab(mTabHost.newTabSpec("tab_home").setIndicator("Home", res.getDrawable(R.drawable.ic_tab_home)).setContent(homeTabFactory));
		mTabHost.addTab(mTabHost.newTabSpec("tab_friends").setIndicator("Friends", res.getDrawable(R.drawable.ic_tab_users)).setContent(friendsTabIntent));
        mTabHost.addTab(mTabHost.newTabSpec("tab_groups").setIndicator("Groups", res.getDrawable(R.drawable.ic_tab_groups)).setContent(groupsTabIntent));
		// Index 0 is the home tab, the first one added.
		mTabHost.setCurrentTab(0);
		
		mUserCarousel = (Gallery) findViewById(R.id.home_users_gallery);
		mUserCarouselAdapter = new UserCarouselAdapter(this);
		mUserCarousel.setAdapter(mUserCarouselAdapter);
		FrameLayout userCarouselEmpty = (FrameLayout)findViewById(R.id.home_users_gallery_empty);
		// While the adapter holds no users, the Gallery shows this frame in its place. refresh
		// switches its text and spinner.
		mUserCarousel.setEmptyView(userCarouselEmpty);
		
		mUserCarousel.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Puts the selected user's name on the button and queues that user's avatar load.
				onCarouselSelectionChanged();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				((Button)findViewById(R.id.home_selected_user_button)).setText("");
			}
		});
		
		mUserCarousel.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				int selectedIndex = mUserCarousel.getSelectedItemPosition();
				// Only a click on the item that is already selected places a call. With item 2
				// selected, a click on item 3 does nothing here.
				if (position == selectedIndex) {
					callSelectedUser();
				}
			}
			
		});
		
		// Replaces the default of 10. refresh multiplies this value by 1000, so 10 becomes a 10000
		// ms delay.
		mRefreshInterval = mLoginManager.getUserlistRefreshInterval();

        mRefreshTask = new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        };
        
        // Both receivers are unregistered in onDestroy. Adding a receiver here needs a matching
        // unregister there.
        registerReceiver(mInvalidTokenReceiver, new IntentFilter("com.dorranor.telephony.banter.INVALID_TOKEN"));
        registerReceiver(mTooOldVersionReceiver, new IntentFilter("com.dorranor.telephony.banter.TOO_OLD_VERSION"));
        
        // Non-null only after a configuration change, when it holds the SeenUser[] from
        // onRetainNonConfigurationInstance.
        Object data = getLastNonConfigurationInstance();
        if (data != null) {
        	final SeenUser[] lst = (SeenUser[])data;
        	mUserCarouselAdapter.setUsers(new ArrayList<SeenUser>(Arrays.asList(lst)));
        	
        	// This counts the whole retained list, test users included. With 3 friends and 2 test
        	// users the label shows 5 after rotation, but 3 after the next refresh.
        	final int friendsOnline = lst.length;
        	
        	// onCreate runs on the UI thread, so runOnUiThread runs this block immediately.
        	runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					mUserCarouselAdapter.notifyDataSetChanged();
					
					TextView friendsAvailableText = (TextView)findViewById(R.id.home_friends_available);
					friendsAvailableText.setText(String.format("%d", friendsOnline));	
					onCarouselSelectionChanged();
				}
			});
        }
        
        // A new instance starts its SIP retries again from a 1 second delay.
        mReregisterBackoffTime = 0;
        // Handles the launching intent, for example one carrying ACTION_LOGOUT.
        handleIntent(getIntent());
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// Without a stored "me" response the user is treated as logged out. onActivityResult
    	// finishes this activity if that login is cancelled.
    	if (!mLoginManager.getHasMeRequest()) { // Am I logged in?
    		// Nope. Either this is a new login or we lost our state. 
    		// Go to the Login Activity
    		
    		Intent loginIntent = new Intent(this, LoginActivity.class);
    		// This activity performs the login and brings the user back to the home activity.
            startActivityForResult(loginIntent, LOGIN_REQUEST_CODE); 
    		
    	} else {
    		updateUI();
    		updateLoginStateBar();
    		
    		// The phone must be running before its login state is read below.
    		PhoneUtilities.ensurePhoneStarted(HomeActivity.this);
    		
    		// An existing SIP registration is kept, and registration starts only when not logged
    		// in.
    		if (mPhoneManager.getLoginState() != LoginState.LOGGED_IN) {
    			registerSip();
    		}
    		
    		Date lastMeRequest = mLoginManager.getLastMeRequestDate();
			if (null != lastMeRequest) {
				Date currentTime = new Date();
				// For example, a gap of 599000 ms is 599 s and is skipped, while 600000 ms is 600
				// s and triggers doMeRequest. A null date skips the check.
				long diffInMs = currentTime.getTime() - lastMeRequest.getTime();
				long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMs);
				if (diffInSec >= 10 * 60) {   // If 10 min has passed, get a fresh me request
					doMeRequest();
				}		
			}
			
			mRefreshing = true;
			// Removing first keeps repeated resumes from starting a second loop. The first refresh
			// runs after 100 ms.
			mRefreshHandler.removeCallbacks(mRefreshTask);
			mRefreshHandler.postDelayed(mRefreshTask, 100); 	
    	}
    }
    
    @Override
    protected void onPause() {
    	super.onPause();

    	// A request already in flight still completes, but its onComplete sees this flag false and
    	// does not re-post.
    	mRefreshing = false;
        mRefreshHandler.removeCallbacks(mRefreshTask);
        
        // If we're not making outgoing call
        // or we're not receiving an incoming call, let's just log out & kill
        // the stack.  Not really "pause" behaviour.
        if (!mMakingCall && !mPhoneManager.isCallIncoming()) {
	        // A pending SIP login retry would start the phone again; onResume logs in anew.
	        mDelayedHandler.removeCallbacksAndMessages(null);
	        // Locks the same object as registerSip and logout, so this logout cannot interleave
	        // with a login from the worker thread.
	        synchronized(mPhoneManager) {
				mPhoneManager.logout();
	        }
	        mPhoneManager.stop();
        }
        
    	// Cleared on every pause, so the next pause logs out unless a new call sets it again.
    	mMakingCall = false;
    }
    
    @Override
    protected void onStart() {
            super.onStart();
    }

    @Override
    protected void onStop() {
            super.onStop();
    }

    @Override
    protected void onDestroy() {
    	// Cleared before super so getInstance stops returning a destroyed activity.
    	instance = null;
        super.onDestroy();
        // These unregister the two receivers registered in onCreate.
        unregisterReceiver(mInvalidTokenReceiver);
        unregisterReceiver(mTooOldVersionReceiver);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (requestCode == LOGIN_REQUEST_CODE) {
    		// Only a cancelled login closes the home screen. On success nothing happens here, and
    		// onResume then finds the stored me request.
    		if (resultCode == RESULT_CANCELED) {
    			finish(); // Finish this activity.
    		}
    	}
    }

        
    @Override
    protected void onNewIntent(Intent intent) {
    	// Stores the new intent so later getIntent calls return it rather than the launching one.
    	setIntent(intent);
    	handleIntent(intent);
    }
    
    /**
     * A null action is ignored, ACTION_LOGOUT logs out, and any other action is only logged.
     */
    private void handleIntent(Intent intent) {
    	String action = intent.getAction();
    	
    	if (action != null) {
	    	if (action.equals(HomeActivity.ACTION_LOGOUT)) {
	    		logout();
	    	} else {
	    		Log.i(SEEN_LOG_TAG, "Unhandled intent: " + action);
	    	}
    	}
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
    	// Copies the adapter's items in display order into an array. The next instance's onCreate
    	// reads it back with getLastNonConfigurationInstance.
    	int count = mUserCarouselAdapter.getCount();
    	SeenUser[] users = new SeenUser[count];
    	for (int i = 0; i < count; i++) {
    		users[i] = mUserCarouselAdapter.getItem(i);
    	}
    	return users;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.home_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Each handled item returns true at the end, and unknown ids go to the superclass.
    	switch (item.getItemId()) {
    		case R.id.home_menu_about:
			{
    			Intent i = new Intent(Intent.ACTION_VIEW);
    			i.setData(Uri.parse("http://www.help.example/seen/help"));
    			startActivity(i);
    			break;
			}
    		case R.id.home_menu_invitefriends:
			{
				Intent inviteIntent = new Intent(this, InviteFriendsActivity.class);
				startActivity(inviteIntent);
				break;
			}
    		case R.id.home_menu_bugreport:
			{
				Intent bugReportIntent = new Intent(this, BugreportActivity.class);
				startActivity(bugReportIntent);
				break;
			}
    		case R.id.home_menu_settings:
			{
				Intent settingsIntent = new Intent(this, SettingsActivity.class);
				startActivity(settingsIntent);
				break;
			}
    		case R.id.home_menu_logout:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// The dialog cannot be dismissed with back, so only OK (logout) or Cancel closes
				// it.
				builder.setCancelable(false);
				builder.setMessage("Are you sure you want to logout of Seen?");
				builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								logout();
							}
				});
				builder.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								return;
							}
				});

				AlertDialog alert = builder.create();
				alert.show();
    		}
    		break;
    		default:
    			return super.onOptionsItemSelected(item);
    	}
    	return true;
    }
    
    // Start the phone manager and register.  This should get done every time we get back to the foreground.
    private void registerSip() {
    	// Runs on a new thread each call, and does nothing when the login manager has no user.
    	new Thread(new Runnable() {
			@Override
			public void run() {
		        SeenUser currentUser = mLoginManager.getUser();
		        if (currentUser != null) {
		        	
		        	// STUN host and port come from the login manager, and resolution negotiation
		        	// is always switched on.
		        	PhoneManagerSettings settings = new PhoneManagerSettings();
		            settings.setStunServer(mLoginManager.getStunServerHost());
		            settings.setStunPort(mLoginManager.getStunServerPort());
		            settings.setShouldNegotiateResolution(true);
		            mPhoneManager.start(HomeActivity.this);
		            mPhoneManager.setSettings(settings);
		        	
		            // Build the user agent
		            String appFragment = HomeActivity.this.getPackageName();
		            PackageManager packageManager = HomeActivity.this.getPackageManager();
		            try {
		            	String packageName = HomeActivity.this.getPackageName();
					    PackageInfo packageInfo;
					    packageInfo = packageManager.getPackageInfo(packageName, 0);
					    // The user agent looks like
					    // "com.dorranor.telephony.banter-12-1.2/Android/\"<fingerprint>\"". If the
					    // lookup fails, only the package name is used before "/Android".
					    appFragment = packageName + "-" + packageInfo.versionCode + "-" + packageInfo.versionName;
					} catch (NameNotFoundException e) {
						Log.i(SEEN_LOG_TAG, "Unable to find package name." );
					}
					// Appends "/Android" and the quoted build fingerprint to the app fragment.
					String userAgent = appFragment + "/Android" + "/\"" + Build.FINGERPRINT + "\"";  
		            
		            // Pairs the SIP username with the user's display name. The password and user
		            // agent go into the credentials.
		            User user = new User(mLoginManager.getSipUsername(), currentUser.getName());
		            Credentials credentials = new Credentials(user, null, "sip.example:443", mLoginManager.getSipPassword(), userAgent);
		            
		            Log.i(SEEN_LOG_TAG, "registerSip: " + mLoginManager.genSummary());
		            
		            Intent intent = new Intent(HomeActivity.this, SeenCallActivity.class);
		            intent.setAction("com.zalralix.softphone.SeenCallActivity.INCOMING");
		            // The phone manager receives this PendingIntent at login. It opens
		            // SeenCallActivity with the incoming action.
		            PendingIntent pendingIntent = PendingIntent.getActivity(HomeActivity.this, 0, intent, 2);
		            
		            synchronized(mPhoneManager) {
		            	// MyPhoneLoginListener resets the retry delay on success, or schedules a
		            	// retry or logout on error.
		            	mPhoneManager.login(credentials, HomeActivity.this, pendingIntent, new MyPhoneLoginListener());
		            }
		            
	            	// updateLoginStateBar posts its work to the UI thread, which is why it can be
	            	// called from this worker thread.
	            	updateLoginStateBar();
		        }
			}
    	}).start();
    }
    
    // Issue a "me" request, update the login manager
    // and any relevant UI.
    private void doMeRequest() {
        // A null or empty token logs out instead of sending a request.
        if (mLoginManager.getAccessToken() == null || mLoginManager.getAccessToken().equals("")) {
    		Log.d(SEEN_LOG_TAG, "Logging out because no access token exists");
        	logout();
        } else {
	        Bundle getParams = new Bundle();
	        getParams.putString("access_token", mLoginManager.getAccessToken());
	        // GETs the me endpoint with the access token. The login manager stores the response,
	        // and errors are only logged.
	        new BanterApiRequest(this, "https://api.example/me", getParams, null, new BanterApiRequest.RequestListener() {
	            @Override
	            public void onComplete(JSONObject response) {
	                Log.i(SEEN_LOG_TAG, "onComplete doMeRequest");
	                mLoginManager.updateFromMeRequest(HomeActivity.this, response);
	            }
	
	            @Override
	            public void onBanterApiException(BanterApiException e) {
	                Log.w(SEEN_LOG_TAG, "Banter API exception: " + e);
					e.printStackTrace();
	            }
	        }).start();
        }
    }

    private void refresh() {
        // Same token check as doMeRequest. Logging out here ends the loop, because no new refresh
        // is posted.
        if (mLoginManager.getAccessToken() == null || mLoginManager.getAccessToken().equals("")) {
    		Log.d(SEEN_LOG_TAG, "Logging out because no access token exists");
            logout();
        } else {
			final TextView emptyText = (TextView)findViewById(R.id.home_users_gallery_empty_text);
			final ProgressBar emptyProgressBar = (ProgressBar)findViewById(R.id.home_users_gallery_empty_progressbar);
			
			// Shows the spinner in the empty view while the request runs.
			emptyText.setVisibility(View.GONE);
			emptyProgressBar.setVisibility(View.VISIBLE);
			
	        Bundle getParams = new Bundle();
	        getParams.putString("access_token", mLoginManager.getAccessToken());
	        new BanterApiRequest(this, "https://api.example/everyone", getParams, null, new BanterApiRequest.RequestListener() {
	            @Override
	            public void onComplete(JSONObject response) {
	            	
	            	// Stays 0 if parsing fails, so the label then shows 0.
	            	int friendsOnline = 0;
	            	try {
			            List<SeenUser> newFriendsList = new ArrayList<SeenUser>();
		            	// A missing "friends" or "test_users" array throws JSONException. The
		            	// adapter keeps its old list and no next refresh is posted.
		            	JSONArray friends = response.getJSONArray("friends");
			            for (int i = 0; i < friends.length(); i++) {
			                JSONObject user = friends.getJSONObject(i);
			                SeenUser newUser = SeenUser.fromJSONObject(user);
			                
			                newFriendsList.add(newUser);
			            }
			            
			            // Friends and test users are sorted separately and then joined friends
			            // first. Friends [C, A] and test users [Z, B] display as A, C, B, Z.
			            Collections.sort(newFriendsList);  // Sort this list before adding Test Users
			                        
			            // The available count covers friends only and leaves test users out.
			            friendsOnline = newFriendsList.size();  // This is required below.  Set the count of online friends here.
			            
			            // Let's get some test users
			            List<SeenUser> newTestUsersList = new ArrayList<SeenUser>();
		            	JSONArray testUsers = response.getJSONArray("test_users");
			            for (int i = 0; i < testUsers.length(); i++) {
			                JSONObject user = testUsers.getJSONObject(i);
			                SeenUser newUser = SeenUser.fromJSONObject(user);
			                
			                newTestUsersList.add(newUser);
			            }
			            
			            Collections.sort(newTestUsersList);
			            
			            List<SeenUser> newUsersList = new ArrayList<SeenUser>();
			            newUsersList.addAll(newFriendsList);
			            newUsersList.addAll(newTestUsersList);
			            
		            	mUserCarouselAdapter.setUsers(newUsersList);
		            	
		            	// Re-posts only after a successful parse and only while resumed. A JSON
		            	// failure therefore also stops the loop until the next onResume.
		            	if (mRefreshing) {
		                    mRefreshHandler.postDelayed(mRefreshTask, mRefreshInterval * 1000);
		            	}
		            } catch (JSONException e) {
		                Log.e(SEEN_LOG_TAG, "onComplete JSON Exception: " + e);
						e.printStackTrace();
		            } finally {
		            
		            	// The finally block runs after success and after a JSON failure alike, so
		            	// the spinner is always replaced by the empty text.
		            	final int friendsOnlineP = friendsOnline;
		            	
			        	// Adapter notification and view updates are posted to the UI thread.
			        	HomeActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mUserCarouselAdapter.notifyDataSetChanged();
								
								emptyText.setVisibility(View.VISIBLE);
								emptyProgressBar.setVisibility(View.GONE);
								
								TextView friendsAvailableText = (TextView)findViewById(R.id.home_friends_available);
								friendsAvailableText.setText(String.format("%d", friendsOnlineP));
								onCarouselSelectionChanged();
							}
						});
		            }
	            } // end onComplete

	            @Override
	            public void onBanterApiException(BanterApiException e) {
	                // An API error stops the loop without retrying; it restarts only on the next
	                // onResume.
	                Log.w(SEEN_LOG_TAG, "refresh Banter API Exception ", e);
	                mRefreshing = false;
                    mRefreshHandler.removeCallbacks(mRefreshTask);	                
                    emptyText.setVisibility(View.VISIBLE);
                    emptyProgressBar.setVisibility(View.GONE);
	            }
	        }).start();
	        }
    }
    /**
     * Lets ImageLoader deliver a bitmap into an ImageButton. setImage applies the image only when
     * the loaded item is the same SeenUser object (reference equality) stored in mUser.
     */
    private static class AvatarImageHolder implements ImageLoader.Setable {
        ImageButton mImage;
        SeenUser mUser;
        
		@Override
		public void setImage(ImageLoader.Loadable loadable, Bitmap image) {
			if (mUser == loadable) {
				mImage.setImageBitmap(image);
			}
		}
    }
    
    /**
     * Replaced on every updateUI call with a holder for the current user.
     */
    private AvatarImageHolder mAvatarHolder;
    
    /**
     * Shows the welcome text, sets the placeholder face, then queues the real avatar. ImageLoader
     * calls AvatarImageHolder.setImage with the result.
     */
    private void updateUI() {
        SeenUser currentUser = mLoginManager.getUser();
        if (currentUser != null) {
            TextView welcomeText = (TextView) findViewById(R.id.home_welcome);
            welcomeText.setText("Welcome, " + currentUser.getFirstName() + "!");
            
            mAvatarHolder = new AvatarImageHolder();
			mAvatarHolder.mUser = currentUser;
			mAvatarHolder.mImage = (ImageButton)findViewById(R.id.home_profile_button);
			mAvatarHolder.mImage.setImageResource(R.drawable.placeholder_face);
			mImageLoader.queueImageLoad(currentUser, mAvatarHolder, this);
        }
    }
    
    private void onCarouselSelectionChanged() {
	    SeenUser selectedUser = null;
	    // An IndexOutOfBoundsException from the Gallery counts as no selection, and the button
	    // keeps its previous text.
	    try {
	    	selectedUser = (SeenUser)mUserCarousel.getSelectedItem();
	    } catch (IndexOutOfBoundsException e) {
	    	Log.w(SEEN_LOG_TAG, "onCarouselSelectionChanged: Failed to obtain selected user");
	    }
    
	    if (selectedUser != null) {
			Button selectedUserButton = (Button)findViewById(R.id.home_selected_user_button);
			selectedUserButton.setText(selectedUser.getName());
			
			// Load the image (or directly set from cache)
			View v = mUserCarousel.getSelectedView();
			// The cell's tag must be the adapter's CarouselCellViewHolder; the holder doubles as
			// the image target for its own user.
			UserCarouselAdapter.CarouselCellViewHolder vh = (UserCarouselAdapter.CarouselCellViewHolder)v.getTag();
			
			mImageLoader.queueImageLoad(vh.mUser, vh, this);
	    }
    }
    
    private void callSelectedUser() {
    	// Null when the carousel is empty, in which case no call prompt appears.
    	SeenUser selectedUser = (SeenUser)mUserCarousel.getSelectedItem();
    	if (selectedUser != null) {
    		// UIUtilities.callUserAlert handles the call flow for the selected user.
    		UIUtilities.callUserAlert(this, selectedUser);
        }
    }
    
    /**
     * Like the other public handlers taking a View, this is not called from within this class.
     */
    public void onCallButtonClick(View v) {
    	callSelectedUser();
    }
    
    public void onProfileButtonClick(View v) {
        SeenUser currentUser = mLoginManager.getUser();
        if (currentUser != null) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			// Opens the current user's profile URL in whatever app handles ACTION_VIEW, and does
			// nothing without a user.
			i.setData(Uri.parse(currentUser.getProfileURL()));
			startActivity(i);
        }
    }
    
    public void onAboutButtonClick(View v) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("http://www.help.example/seen/help"));
		startActivity(i);
    }
    
    public void onInviteButtonClick(View v) {
		Intent inviteIntent = new Intent(this, InviteFriendsActivity.class);
		startActivity(inviteIntent);
    }
    
    // Updates the "online" indicator (and spinner) for SIP. 
    private void updateLoginStateBar() {
    	// Views are looked up on the calling thread, but the login state is read inside the posted
    	// Runnable.
    	final ProgressBar progress = (ProgressBar)findViewById(R.id.home_sip_progressbar);
    	final ImageView image = (ImageView)findViewById(R.id.home_sip_image);
    	
    	// We need to do the "state queries" on the loginState on the UI thread.  
    	// We can get exceptions otherwise.
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        // LOGGED_OUT and LOGGING_IN show the spinner and dim the icon to alpha 128 of 255.
		        // LOGGED_IN hides the spinner and sets full alpha, and any other state leaves both
		        // unchanged.
		        switch (mPhoneManager.getLoginState()) {
			 		case LOGGED_OUT:
				 	case LOGGING_IN: {
				 			progress.setVisibility(View.VISIBLE);
				 			image.setAlpha(128);
				 			
				 		break;
				 	}
		 			case LOGGED_IN: {
		 				progress.setVisibility(View.GONE);
		 				image.setAlpha(255);
		 			}
		 				 			
		 			break;
		 		default:
		 			break;
		 		}
			}
    	});
    }
    
	private void logout() {
		// Logs out without a reason, so the login screen receives a null "reason" extra.
		logout(null);
	}
	
	/**
	 * Order: SIP logout under the shared lock, then login-manager state cleared, then
	 * LoginActivity started. This activity stays beneath it, and a cancelled login finishes it via
	 * onActivityResult.
	 */
	private void logout(String message) {
		if (message == null) {
			Log.d(SEEN_LOG_TAG, "Logging out");
		} else {
			Log.d(SEEN_LOG_TAG, "Logging out with message: " + message);
		}
	
		synchronized (mPhoneManager) {
	        mPhoneManager.logout();
		}
	        
		mLoginManager.logout(this);
		Intent loginIntent = new Intent(this, LoginActivity.class);
		loginIntent.putExtra("reason", message);
        
		// This activity performs the login and brings the user back to the home activity.
        startActivityForResult(loginIntent, LOGIN_REQUEST_CODE); 
	}
	
    private final BroadcastReceiver mInvalidTokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Passes the message as the login screen's "reason" extra.
            logout("It appears you have been logged out of Facebook. This can happen if you have unauthorised Seen from your Facebook account. Please login again to continue using Seen.");
        }
    };
    
    private final BroadcastReceiver mTooOldVersionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Same path as the invalid-token receiver, with its own message.
            logout("It appears you are using too old a version of Seen. Please upgrade from the Android Marketplace.");
        }
    };
    
    /**
     * Posts each call's serialised events gzip-compressed to the calllog endpoint. It uploads only
     * when the "submit_call_logs" preference is true, which is the default.
     */
    private class MyInternalPhoneCallLogListener implements InternalPhoneCallLogListener {
		@Override
        public void onCallLogsGenerated(
						byte[] serialisedEvents, 
						final String schema,
						final String callId,
						final String userAgent) {
			boolean submitLogs = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this).getBoolean("submit_call_logs", true);
			if (submitLogs) {
				LoginManager loginManager = LoginManager.getInstance();
				
				final SeenUser currentUser = loginManager.getUser();
				String userText;
				if (currentUser != null) {
					userText = currentUser.getDescription();
				} else {
					// With no logged-in user, the literal text "<null>" is sent as the user
					// description.
					userText = "<null>";
				}
				
		        Bundle postParams = new Bundle();
		        postParams.putString("currentUser", userText);
		        postParams.putString("logSchema", schema);
		        postParams.putString("callId", callId);
		        postParams.putString("userAgent", userAgent);

		        try {
		        	ByteArrayOutputStream os = new ByteArrayOutputStream();
		        	GZIPOutputStream gzip = new GZIPOutputStream(os);
		        	// finish completes the gzip stream before toByteArray reads the buffer.
		        	// Without it the compressed data could be cut short.
		        	gzip.write(serialisedEvents);
		        	gzip.finish();
		        	postParams.putByteArray("compressedCallStatistics", os.toByteArray());
		        } catch (IOException e) {
		        	// Ignored
		        }
		        
		        // Posted with no GET parameters, and both success and failure are ignored.
		        new BanterApiRequest(HomeActivity.this, "https://api.example/calllog", null, postParams, new BanterApiRequest.RequestListener() {
		        				@Override
								public void onComplete(JSONObject response) {
									// Ignored
								}
						
								@Override
								public void onBanterApiException(BanterApiException exception) {
									// Ignored
								}
						}).start();
			}
		}
	}
    
    /**
     * Reacts to SIP login results. Success resets the backoff, a bad password forces a full
     * logout, and any other error retries with a doubling delay.
     */
    private class MyPhoneLoginListener implements PhoneLoginListener {
        @Override
        public void onLoginSuccess() {
    		Log.d(SEEN_LOG_TAG, "Login successful.");
            mReregisterBackoffTime = 0;
        	updateLoginStateBar();
        }

		@Override
		public void onLoginError(PhoneLoginError error, String message) {
        	updateLoginStateBar();
            Log.w(SEEN_LOG_TAG, "Login Error: " + error + " :: " + message);
        	// A rejected password is not retried; the user must log in again to get new SIP
        	// credentials.
        	if (error == PhoneLoginError.INVALID_PASSWORD_PROVIDED) {
                logout("A problem has occurred and you need to login to Seen again.");
        	} else {
        		// Successive errors yield delays of 1, 2, 4 and 8 seconds, and onLoginSuccess
        		// resets the value to 0.
        		if (mReregisterBackoffTime == 0) {
        			mReregisterBackoffTime = 1;
        		} else {
        			mReregisterBackoffTime *= 2;
        		}
                Runnable registerTask = new Runnable() {
                    @Override
                    public void run() {
                        registerSip();
                    }
                };
                // Runs on mDelayedHandler so onPause can cancel it. registerSip then starts its
                // own worker thread.
                mDelayedHandler.postDelayed(registerTask, mReregisterBackoffTime * 1000);
        	}
		}

		@Override
		public void onLoginStateChanged(LoginState loginState) {
			// Ignored
		}

		@Override
		public void onLoginRetry() {
			// Ignored
		}
    }
}
