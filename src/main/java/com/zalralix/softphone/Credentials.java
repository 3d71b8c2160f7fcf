/*
 * Holds the values a login needs, unchanged: the constructor stores each reference as given, with
 * no null or format checks, and the getters hand them back.
 */
package com.zalralix.softphone;

import com.zalralix.softphone.internal.AbsDomain;

/**
 * What PhoneManager.login registers with: the user, the SDK domain, the password and the
 * application's part of the user agent.
 */
public class Credentials
{
	private User mUser;
	private AbsDomain mDomain;
	private String mSdkDomain;
	private String mPassword;
	private String mUserAgent;

	public Credentials(User user, AbsDomain domain, String sdkDomain, String password,
	        String userAgent)
	{
		mUser = user;
		mDomain = domain;
		mSdkDomain = sdkDomain;
		mPassword = password;
		mUserAgent = userAgent;
	}

	public User getUser()
	{
		return mUser;
	}

	public String getSdkDomain()
	{
		return mSdkDomain;
	}

	public String getPassword()
	{
		return mPassword;
	}

	public String getUserAgent()
	{
		return mUserAgent;
	}
}
