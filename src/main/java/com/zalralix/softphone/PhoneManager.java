package com.zalralix.softphone;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zalralix.softphone.internal.Communicator;
import com.zalralix.softphone.internal.InternalPhoneManager;
import com.zalralix.softphone.internal.NativeCommunicator;
import com.zalralix.softphone.internal.NativeCommunicatorCall;
import com.zalralix.softphone.util.DeviceUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The main class for using PhoneManager. As well as functions for establishing
 * the user's credentials and placing calls, it is used for intercepting and
 * handling incoming calls.
 */
public class PhoneManager
{
	public enum LoginState
	{
		LOGGED_OUT,
		LOGGING_IN,
		LOGGED_IN
	}

	public enum LogLevel {
		FATAL,
		CRITICAL,
		ERROR,
		WARN,
		INFO,
		DEBUG
	}

	private static File sLogLocation = null;
	private static String[] rebrandings = new String[0];
	private static NativeCommunicator.LogLevel logLevel = NativeCommunicator.LogLevel.INFO;
	/**
	 * Created on the first getInstance call. The static log settings above are read only then, so
	 * they must be set before it.
	 */
	private static PhoneManager sInstance;

	protected Communicator mCommunicator;

	private String mSdkDomain;

	protected String getSdkDomain()
	{
		return mSdkDomain;
	}

	/**
	 * The first call fixes the log location, rebrandings and log level. Later setter calls do not
	 * reach the existing instance.
	 */
	public static PhoneManager getInstance()
	{
		// Lazily instantiate the instance...
		if (sInstance == null) {
			sInstance = new InternalPhoneManager();
		}

		return sInstance;
	}

	protected PhoneManager()
	{
		// A null path is passed when no log location was set.
		mCommunicator =
		    Communicator.getInstance(sLogLocation != null ? sLogLocation.getAbsolutePath() : null,
				                     rebrandings, logLevel);
	}
	
	public void setSettings(
		PhoneManagerSettings phoneManagerSettings)
	{
		mCommunicator.setSettings(phoneManagerSettings);
	}

	public Credentials getCurrentCredentials()
	{
		return mCommunicator.getCurrentCredentials();
	}
	
	public void start(Context applicationContext)
	{
		// NOTE: The Galaxy Ace gets a reduced codec list...
		String[] definedCodecs;
		if (DeviceUtilities.isGalaxyAce())
			definedCodecs = new String[] { "video/x-mx-vp8",
		    "audio/pcma" };
		else
			definedCodecs = new String[] { "video/x-mx-vp8",
		    "audio/silk", "audio/speex", "audio/pcma" };

		start(applicationContext, definedCodecs);
	}
	
	/**
	 * The list is copied into an array. A null list throws NullPointerException here.
	 */
	public void start(Context applicationContext, List<String> definedCodecs)
	{
		mCommunicator.start(applicationContext,
		        definedCodecs.toArray(new String[0]));
	}

	public void start(Context applicationContext, String[] definedCodecs)
	{
		mCommunicator.start(applicationContext, definedCodecs);
	}

	public void stop()
	{
		mCommunicator.stop();
	}

	/**
	 * The SDK domain is recorded before login is attempted, so getSdkDomain returns it even if
	 * login then fails.
	 */
	public void login(Credentials credentials, Context applicationContext, PendingIntent pendingIntent,
	        PhoneLoginListener loginListener)
	{
		mSdkDomain = credentials.getSdkDomain();
		mCommunicator.login(credentials, applicationContext, pendingIntent, loginListener);
	}

	public void logout()
	{
		mCommunicator.logout();
	}

	public LoginState getLoginState()
	{
		return mCommunicator.getLoginState();
	}

	/**
	 * True whenever getCall() is non-null. The call's direction and state are not checked.
	 */
	public boolean isCallIncoming()
	{
		if (mCommunicator.getCall() != null) {
			return true;
		}
		else {
			return false;
		}
	}

	// NOTE: Throws a PhoneException if we are NOT logged-in...
	public PhoneCall placeCall(User user, PhoneCall.Type type,
	        PhoneCallListener phoneCallListener) throws PhoneException
	{
		// A single user is wrapped in a one-element list. A null user still goes through as one
		// entry.
		List<User> users = new ArrayList<User>();
		users.add(user);

		return placeCall(users, type, phoneCallListener);
	}

	/**
	 * Initiates a VoIP call to the list of users specified. Throws a
	 * PhoneException if we are NOT logged-in.
	 * 
	 * @param users
	 *            the list of users to start the call to.
	 * @param type
	 *            the type of call to initiate.
	 * @param phoneCallListener
	 *            a listener for receiving call events.
	 * @return the started call.
	 * @throws PhoneException
	 *             if there was a problem starting the call.
	 */
	public PhoneCall placeCall(List<User> users, PhoneCall.Type type,
	        PhoneCallListener phoneCallListener) throws PhoneException
	{
		// LOGGING_IN is refused as well as LOGGED_OUT.
		if (getLoginState() != LoginState.LOGGED_IN) {
			throw new PhoneException(
			        "Cannot place calls whilst not logged in");
		}

		PhoneCall phoneCall;

		// NOTE: Maps from the external PhoneCall.Type to the
		// NativeCommunicatorCall.CallType...

		switch (type) {
			case VOICE:
				phoneCall =
				    mCommunicator.placeCall(users,
				        NativeCommunicatorCall.CallType.VOICE, phoneCallListener);
				break;

			case VIDEO:
				phoneCall =
				    mCommunicator.placeCall(users,
				        NativeCommunicatorCall.CallType.VIDEO, phoneCallListener);
				break;

			default:
				throw new PhoneException("Unknown call type");
		}

		// A null result from the communicator is read as "another call is in progress".
		if (phoneCall == null) {
			throw new PhoneException(
			        "Cannot place a call whilst another call is in progress");
		}

		return phoneCall;
	}

	public PhoneCall takeCall(Intent intent,
	        PhoneCallListener phoneCallListener)
	{
		return mCommunicator.takeCall(intent, phoneCallListener);
	}

	/**
	 * Sets the file to write logs to. It is read when the PhoneManager
	 * instance is created.
	 * 
	 * @param logLocation
	 *            the log file.
	 */
	public static void setLogLocation(File logLocation)
	{
		sLogLocation = logLocation;
	}

	public static void setLogRebrandings(String[] tRebrandings)
	{
		rebrandings = tRebrandings;
	}

	/**
	 * Maps by position, so both LogLevel enums must list the same levels in the same order. For
	 * example, DEBUG (ordinal 5) picks the native value at index 5. INFO applies until this is
	 * called.
	 */
	public static void setLogLevel(LogLevel logLevel)
	{
		PhoneManager.logLevel = NativeCommunicator.LogLevel.values()[logLevel.ordinal()];
	}
}
