/*
 * Holds the app's login session as one shared instance: the access token and uid from web sign-in,
 * plus the user, SIP password, STUN server and tuning values taken from the server's "me"
 * response. Sign-in stores the token and uid in private preferences. A later me response validates
 * the user, fills the settings and is itself cached, so loadSavedState can rebuild the session at
 * startup without a network call. The same response lists the push tokens known for the account,
 * and these drive setGCMOn to switch push on or off per device. logout clears the token, uid, user
 * and cached response from memory and storage.
 */
package com.dorranor.telephony.banter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.zalralix.softphone.util.DeviceUtilities;
import com.dorranor.telephony.banter.util.NetworkUtilities;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager {
	
	//Actions
    public static final String ACTION_TOO_OLD_VERSION = "com.dorranor.telephony.banter.TOO_OLD_VERSION";
    public static final String ACTION_INVALID_TOKEN = "com.dorranor.telephony.banter.INVALID_TOKEN";
    
	public static final String FACEBOOK_LOGIN_URL_FRAGMENT = "facebook.com/login";
	public static final String FACEBOOK_AUTH_REDIRECT_URL = "http://api.videochat.example/auth";
	public static final String FACEBOOK_REDIRECT_URL = "fbconnect://success";
	public static final String FACEBOOK_AUTH_URL = "https://graph.facebook.com/oauth/authorize";
	public static final String FACEBOOK_HOME_URL = "http://touch.facebook.com/";
	public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	
	public static final String BANTER_HOME_URL = "http://www.vendor.example/app";
	public static final String BANTER_ABOUT_URL = "http://www.vendor.example/app/help";
	public static final String BANTER_LICENSE_URL = "http://www.appsite.example/licenses.html"; 
	
	public static final String BANTER_INVITE_MESSAGE = "Video chat with me and other Facebook users on your iOS or Android devices and even from the web!";
	
	public static final String SHARED_PREFERENCES_NAME = "shared_preferences";
	/**
	 * KEY_TOKEN and KEY_UID name both the Bundle entries handed over by sign-in and the stored
	 * preference entries; the keys after them name fields read from the me response.
	 */
	public static final String KEY_TOKEN = "access_token";
	public static final String KEY_UID = "uid";
	public static final String KEY_ERROR_CODE = "error_code";
	public static final String KEY_ERROR_MESSAGE = "error_message";
	public static final String KEY_SIP_PASSWORD = "sip_password";
	public static final String KEY_STUN_SERVER_HOST = "stun_server_host";
	public static final String KEY_STUN_SERVER_PORT = "stun_server_port";
	public static final String KEY_C2DM_TOKENS = "c2dm_tokens";
	public static final String KEY_HTTP_TIMEOUT = "http_timeout";
	public static final String KEY_USERLIST_REFRESH_INTERVAL = "userlist_refresh_interval";
	public static final String KEY_DEBUG = "debug";
	/**
	 * Stores the raw JSON text of the last live me response that was accepted.
	 */
	private static final String KEY_LAST_ME_RESPONSE = "me_response";
	private static LoginManager instance = null;
	
	private String mAccessToken = null;
	private String mUid = null;
	private String mSipPassword = null;
	private String mStunServerHost = null;
	private int mStunServerPort = 0;
	/**
	 * Defaults that stay in force until a me response carries http_timeout or
	 * userlist_refresh_interval.
	 */
	private int mHttpTimeout = 30;
	private int mUserlistRefreshInterval = 10;
	private boolean mDebug = false;
	private SeenUser mUser = null;
	
	
	/**
	 * Set true by loadSavedState only when both a token and a uid are stored.
	 */
	private boolean mHasFacebookAuth = false;
	private boolean mHasMeRequest = false;
	/**
	 * Set only for live me responses, so it stays null after a restore from the cache.
	 */
	private Date mLastMeRequestDate = null;

    protected LoginManager() {

    }

    /**
     * single instance
     */
    public static synchronized LoginManager getInstance() {
        
    	// Created lazily; the synchronized method keeps two first callers from getting different
    	// instances.
    	if(instance==null) {
            instance = new LoginManager();
        }

        return instance;
    }
    
    public String genSummary(){
    	// The token and user are reported only as null or non-null, so the token's value never
    	// appears in the summary.
    	return "fb_auth:"+mHasFacebookAuth+
    			" me_req:"+mHasMeRequest+
    			" LastMe:"+mLastMeRequestDate+
    			" access_token:"+((mAccessToken==null) ? "null" : "non-null")+
    			" User:"+((mUser==null) ? "null" : "non-null");
    }
    
    public void logout(Activity activity){
		NetworkUtilities.clearCookies(activity);

		setAccessToken(null);
		setUid(null);
		setUser(null);
		setHasFacebookAuth(false);
		setHasMeRequest(false);

		// Only the token, uid and cached me response are removed from storage; alert_push in the
		// default preferences is kept, as are the in-memory SIP password and STUN values.
		SharedPreferences prefs = activity.getSharedPreferences(LoginManager.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(LoginManager.KEY_TOKEN);
		editor.remove(LoginManager.KEY_UID);
		editor.remove(KEY_LAST_ME_RESPONSE);
		editor.commit();
    }
    
    public void loadSavedState(Context context){
		//we were interrupted during login? continue
		SharedPreferences prefs = context.getSharedPreferences(LoginManager.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		// An empty default makes a missing key count the same as an empty one.
		String accessToken = prefs.getString(LoginManager.KEY_TOKEN, "");
		String uid = prefs.getString(LoginManager.KEY_UID, "");
			
		// Both values must be non-empty; if either is missing, nothing is restored and the auth
		// flag is left as it was.
		if(!(accessToken.equalsIgnoreCase("") || uid.equalsIgnoreCase(""))){
			setAccessToken(accessToken);
			setUid(uid);
			setHasFacebookAuth(true);
		}
		
		//Pre-load last me response for fast startup.
		String meResponse = prefs.getString(KEY_LAST_ME_RESPONSE, null);
		if(meResponse!=null){
			try{
				JSONObject mobj = new JSONObject(meResponse);
				// Passing cached=true keeps the restore from writing the response back or setting
				// the request date, but the push-token handling below still runs.
				updateFromMeRequest(context, mobj, true);
			}catch(JSONException j){
				Log.d("Seen", "LoginManager: JSON Exception "+j);
			}
		}
    }
    
    public void updateFromFacebookAuth(Activity activity, Bundle values){
		SharedPreferences prefs = activity.getSharedPreferences(LoginManager.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		String token = values.getString(LoginManager.KEY_TOKEN);
		// An empty value leaves the earlier token in place. Only non-empty values are written, and
		// commit stores them synchronously.
		if(!token.equalsIgnoreCase("")){
			setAccessToken(token);
			editor.putString(LoginManager.KEY_TOKEN, token);
		}

		String uid = values.getString(LoginManager.KEY_UID);
		if(!uid.equalsIgnoreCase("")){
			setUid(uid);
			editor.putString(LoginManager.KEY_UID, getUid());
		}
		
		editor.commit();
    }

    /**
     * User me information request
     */
    public void updateFromMeRequest(Activity activity, JSONObject response){
    	// A response passed in here counts as live, so it is cached and timestamped.
    	updateFromMeRequest(activity, response, false);
    }
    
    /**
     * Returns false, with hasMeRequest cleared, when no user can be built from the response or
     * when sip_password is absent; otherwise it returns true.
     */
    public boolean updateFromMeRequest(Context context, JSONObject response, boolean cached){
    	String sipPassword = null;
		JSONArray c2dmTokens = null;
		String stunHost = null;
		int stunPort = 0;
		int userlistRefresh = 0;
		int httpTimeout = 0;
		boolean debug = false;
		
		try{
	        SeenUser user = SeenUser.fromJSONObject(response);
	        
	        // A null user rejects the response before any setting is touched.
	        if(user==null){
	        	setHasMeRequest(false);
	        	return false;
	        }
	
	        setUser(user);
	        
			// Each optional field overwrites its setting only when present. For example, a
			// response without http_timeout leaves the timeout at its default of 30.
			if(response.has(KEY_STUN_SERVER_HOST)){
				stunHost = response.getString(KEY_STUN_SERVER_HOST);
				setStunServerHost(stunHost);
			}
			if(response.has(KEY_STUN_SERVER_PORT)){
				stunPort = response.getInt(KEY_STUN_SERVER_PORT);
				setStunServerPort(stunPort);
			}
			if(response.has(KEY_USERLIST_REFRESH_INTERVAL)){
				userlistRefresh = response.getInt(KEY_USERLIST_REFRESH_INTERVAL);
				setUserlistRefreshInterval(userlistRefresh);
			}
			if(response.has(KEY_HTTP_TIMEOUT)){
				httpTimeout = response.getInt(KEY_HTTP_TIMEOUT);
				setHttpTimeout(httpTimeout);
			}
			if(response.has(KEY_DEBUG)){
				debug = response.getBoolean(KEY_DEBUG);
				setDebug(debug);
			}
			// sip_password is required. Without it the user is cleared and false is returned, even
			// though the STUN and timing values above were already applied.
			if(response.has(KEY_SIP_PASSWORD)){
				sipPassword = response.getString(KEY_SIP_PASSWORD);
				setSipPassword(sipPassword);
			}else{
				setUser(null);
				setHasMeRequest(false);
				return false;
			}
			if(response.has(KEY_C2DM_TOKENS)){
				// The push list is only read here; it is acted on after the response has been
				// accepted and saved.
				c2dmTokens = response.getJSONArray(KEY_C2DM_TOKENS);
			}
		}catch(JSONException j){
			Log.d("Seen", "LoginManager: JSON Exception "+j);
		}
		
		setHasMeRequest(true);
		// Only live responses are persisted and timestamped, so restarts restore the newest server
		// answer.
		if(!cached){
			SharedPreferences prefs = context.getSharedPreferences(LoginManager.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(KEY_LAST_ME_RESPONSE, response.toString());
			editor.commit();
			
			setLastMeRequestDate(new Date());
		}
		
		if(c2dmTokens!=null){
			try{
		    	//Find out what we have gotten for ourselves
		    	String currentUdid = DeviceUtilities.getDeviceUniqueIdentifier(context);
		    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		        boolean currentPushEnabled = sp.getBoolean("alert_push", false);
		    	boolean foundCurrentUdid = false;
				// Example: this device's udid is "A", push is off locally, and the list is [A, B].
				// Entry A turns alert_push on locally. Entry B does not start with "2+", so a
				// request switches push off for B on the server. Because A was found, no new
				// registration is sent.
				for(int i=0;i<c2dmTokens.length();i++){
					JSONObject thisOne = c2dmTokens.getJSONObject(i);
					String udid = thisOne.getString("udid");
					if(currentUdid.equals(udid)){
						foundCurrentUdid = true;
					}
					
					//Either we find out that the GCM token was created on the servers or we had it before
					//we reinstalled.  If we weren't on, turn us on.
					if(currentUdid.equals(udid) && !currentPushEnabled){
						SharedPreferences.Editor editor = sp.edit();
						editor.putBoolean("alert_push", true);
						editor.commit();
						currentPushEnabled = true;	// var was updated
					}else{
						//Remove any token that is not on 2+
						if(!udid.startsWith("2+")){
							// The private overload is used so the request names the other device's
							// udid, while its gcm_token is still this device's registration id.
							setGCMOn(context, false, udid, null);
						}
					}
				}
				
				//Now if we are on but the server hasn't told us about it
				//we should go turn our token on on the server.
				if(currentPushEnabled && !foundCurrentUdid){
					setGCMOn(context, true, null);
				}
			}catch(JSONException j){
				Log.d("Seen", "LoginManager: JSON Exception "+j);
			}
		}
		
		// Reached even when parsing the push list threw, because that exception is only logged.
		return true;
	}

    /**
     * Has Passed Facebook Authentication
     */
    public void setHasFacebookAuth(boolean hasFacebookAuth) {
    	mHasFacebookAuth = hasFacebookAuth;
    }

    public boolean getHasFacebookAuth() {
    	return mHasFacebookAuth;
    }

    /**
     * Has Passed Me Request
     */
    public void setHasMeRequest(boolean hasMeRequest) {
    	mHasMeRequest = hasMeRequest;
    }

    public boolean getHasMeRequest() {
    	return mHasMeRequest;
    }

    private void setLastMeRequestDate(Date lastMeRequestDate) {
    	mLastMeRequestDate = lastMeRequestDate;
    }

    public Date getLastMeRequestDate() {
    	return mLastMeRequestDate;
    }

	public String getAccessToken(){
		return mAccessToken;
	}
	public void setAccessToken(String token){
		mAccessToken = token;
	}
	public String getUid() {
		return mUid;
	}
	public void setUid(String uid) {
		mUid = uid;
	}

	/**
     * Get your user information
     */
	public SeenUser getUser() {
        return mUser;
    }

	/**
	 * Set your user information.
	 * 
	 * This will be null if you are not fully authenticated.  It will be
	 * non-null if Auth and MeRequest has succeeded.
	 * 
	 * @param user
	 */
    public void setUser(SeenUser user) {
        mUser = user;
    }

    public String getSipUsername() {
        return mUser == null ? null : mUser.getUid();
    }

	public String getSipPassword() {
		return mSipPassword;
	}

	public void setSipPassword(String sipPassword) {
		mSipPassword = sipPassword;
	}

	public void setStunServerHost(String stunServerHost) {
		mStunServerHost = stunServerHost;
	}

	public String getStunServerHost() {
		return mStunServerHost;
	}

	public void setStunServerPort(int stunServerPort) {
		mStunServerPort = stunServerPort;
	}

	public int getStunServerPort() {
		return mStunServerPort;
	}

	public void setHttpTimeout(int httpTimeout) {
		mHttpTimeout = httpTimeout;
	}

	public int getHttpTimeout() {
		return mHttpTimeout;
	}

	public void setUserlistRefreshInterval(int userlistRefreshInterval) {
		mUserlistRefreshInterval = userlistRefreshInterval;
	}

	/**
	 * Get the userlist refresh interval
	 */
	public int getUserlistRefreshInterval() {
		return mUserlistRefreshInterval;
	}

	/**
	 * Set the debug mode of the session
	 * @param debug
	 */
	public void setDebug(boolean debug) {
		mDebug = debug;
	}

	public boolean isDebug() {
		return mDebug;
	}
	
	/**
	 * Turn push notifications for this device on or off.
	 */
	public void setGCMOn(final Context context, final boolean on, final GCMSettingChangedListener listener){
		// The public form always targets this device's own identifier.
		final String udid = DeviceUtilities.getDeviceUniqueIdentifier(context);
		setGCMOn(context, on, udid, listener);
	}
	
	private void setGCMOn(final Context context, final boolean on, String udid, final GCMSettingChangedListener listener){
    	final String deviceId = GCMRegistrar.getRegistrationId(context);
		
		// Without a GCM registration id nothing is sent and only the listener hears of the
		// failure.
		if(deviceId==null || deviceId.equalsIgnoreCase("")){
			if(listener!=null){
				listener.onSettingChangeFailed("Invalid device token.");
			}
			return;
		}
	
		Bundle getParams = new Bundle();
		getParams.putString(LoginManager.KEY_TOKEN, getAccessToken());
		getParams.putString("gcm_token", deviceId);
		// The server receives the flag as "1" or "0".
		getParams.putString("on", on ? "1" :"0");
		getParams.putString("udid", udid);
	
		BanterApiRequest gcmRequest = new BanterApiRequest(context, "https://api.videochat.example/gcm", getParams, null, new BanterApiRequest.RequestListener(){
			@Override
			public void onComplete(JSONObject response){
				// The local alert_push setting changes only after the server confirms, and it is
				// set to the requested value, on or off.
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = sp.edit();
		        editor.putBoolean("alert_push", on);
		        editor.commit();
		        // The device is marked as registered on the server after any successful call,
		        // whether it turned push on or off.
		        GCMRegistrar.setRegisteredOnServer(context, true);
	
	    		Log.i("Seen", "Set push settings updated on servers.");
	
			    if(listener!=null){
			    	listener.onSettingChangeSuccessful();
			    }
			}
			@Override
			public void onBanterApiException(BanterApiException e){
				String message = e.getMessage();
				Log.e("Seen", "Set push failure : "+message);
				if(listener!=null){
					listener.onSettingChangeFailed(message);
				}
			}
        });
    	// Nothing is sent until start is called; the outcome arrives through the listener
    	// callbacks above.
    	gcmRequest.start();
	}
	
	/**
	 * Callers inside this class pass null when they need no result, so both callbacks are guarded.
	 */
	public interface GCMSettingChangedListener {
    	public abstract void onSettingChangeSuccessful();
    	public abstract void onSettingChangeFailed(String errorMessage);
    }
}
