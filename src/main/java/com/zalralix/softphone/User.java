/*
 * Describes one call participant and builds its SIP address of record, either from a URI it was
 * given or from the username plus the current SDK domain.
 */
package com.zalralix.softphone;

import com.zalralix.softphone.internal.NativeCommunicatorCall;

/**
 * A party to a call: a username and display name, and optionally a full SIP URI. Without a URI
 * the user lives in the SDK domain of the current login.
 */
public class User
{
	private static final String SIP_PREFIX = "sip:";

	private String mUsername;
	private String mName;
	private String mUri;
	private NativeCommunicatorCall.UserConfState mState;

	public User(String username, String name)
	{
		this(username, name, null);
	}

	public User(String username, String name, String uri)
	{
		mUsername = username;
		mName = name;
		mUri = uri;
	}

	/**
	 * The username is the AOR's user part, with any "sip:" prefix dropped. The AOR is kept as the
	 * user's URI.
	 */
	public static User getUserFromAor(String aor, String name)
	{
		String username = aor;
		// aor must not be null. For "sip:bob@host" the prefix is dropped, then everything from the
		// first '@' on, which leaves "bob"; a bare "bob" stays as it is.
		if (username.startsWith(SIP_PREFIX)) {
			username = username.substring(SIP_PREFIX.length());
		}
		int at = username.indexOf('@');
		if (at != -1) {
			username = username.substring(0, at);
		}

		return new User(username, name, aor);
	}

	public String getUsername()
	{
		return mUsername;
	}

	public String getName()
	{
		return mName;
	}

	/**
	 * The URI when one was given, otherwise the username in the SDK domain that the last login
	 * recorded.
	 */
	public String getEffectiveAor()
	{
		if (mUri != null) {
			return mUri;
		}

		// The domain is read on every call and never stored, so the same User can yield a
		// different AOR after a new login.
		return SIP_PREFIX + mUsername + "@" + PhoneManager.getInstance().getSdkDomain();
	}

	public void setState(NativeCommunicatorCall.UserConfState state)
	{
		mState = state;
	}
}
