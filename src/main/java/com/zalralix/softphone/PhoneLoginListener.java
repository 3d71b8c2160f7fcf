/*
 * Implemented by whoever calls login; the error enum tells a rejected password apart from any
 * other failure.
 */
package com.zalralix.softphone;

/**
 * Callbacks for the login that PhoneManager.login starts.
 */
public interface PhoneLoginListener
{
	public enum PhoneLoginError
	{
		UNKNOWN,
		INVALID_PASSWORD_PROVIDED
	}

	public void onLoginSuccess();

	public void onLoginError(PhoneLoginError error, String message);

	public void onLoginStateChanged(PhoneManager.LoginState loginState);

	public void onLoginRetry();
}
