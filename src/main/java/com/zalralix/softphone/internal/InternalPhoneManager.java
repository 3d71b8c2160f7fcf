/*
 * Extends PhoneManager so that native call logs reach an InternalPhoneCallLogListener, which is
 * handed to the inherited communicator. The default listener only writes one line to the Android
 * log.
 */
package com.zalralix.softphone.internal;

import android.util.Log;

import com.zalralix.softphone.PhoneManager;

/**
 * The PhoneManager that getInstance creates. It adds the call log listener, which the public
 * class does not expose.
 */
public class InternalPhoneManager extends PhoneManager {
	private static final String LOG_TAG = "InternalPhoneManager";

	public InternalPhoneManager() {
		super();
	}

	public void setInternalPhoneCallLogListener(InternalPhoneCallLogListener listener) {
		mCommunicator.setInternalCallLogListener(listener);
	}

	/**
	 * Installs the listener used when the application set none. It only records that logs were
	 * generated.
	 */
	public void setDefaultInternalPhoneCallLogListener() {
		setInternalPhoneCallLogListener(new InternalPhoneCallLogListener() {
			@Override
			public void onCallLogsGenerated(byte[] logs, String schema,
					String callId, String userAgent) {
				// Logs the byte count, schema and user agent, but neither the contents nor the
				// call id; logs must not be null.
				Log.i(LOG_TAG, "Call logs generated (" + logs.length + " bytes, " + schema
						+ ", " + userAgent + ")");
			}
		});
	}
}
