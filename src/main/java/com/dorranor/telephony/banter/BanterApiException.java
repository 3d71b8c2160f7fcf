/*
 * Carries a failed call's message and numeric code to a request listener; the two constants are
 * the codes that trigger a broadcast.
 */
package com.dorranor.telephony.banter;

/**
 * An error answered by the Banter API (its error_code and error_message), or a request that
 * failed on the way (error code 0).
 */
public class BanterApiException extends Exception {

	private static final long serialVersionUID = 1L;

	/** The access token is unknown or missing: the user must log in again. */
	public static final int ERROR_INVALID_TOKEN = 401;
	/** The app's version code is below the server's minimum: the user must upgrade. */
	public static final int ERROR_TOO_OLD_VERSION = 426;

	/**
	 * 0 when the answer had no error_code or the request failed in transit.
	 */
	private final int mErrorCode;

	public BanterApiException(String message, int errorCode) {
		super(message);
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
