/*
 * A single-method callback; InternalPhoneManager registers one on the communicator to receive the
 * logs made at the end of a call.
 */
package com.zalralix.softphone.internal;

/**
 * Receives the logs that the native layer generates at the end of a call, as passed on by
 * Communicator.callLogsGenerated.
 */
public interface InternalPhoneCallLogListener {
	public void onCallLogsGenerated(byte[] logs, String schema, String callId,
			String userAgent);
}
