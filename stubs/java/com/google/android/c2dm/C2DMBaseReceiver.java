/*
 * Stand-in for the C2DM client library's C2DMBaseReceiver (only the members the app uses). It
 * hands the platform's REGISTRATION intent (extras registration_id, unregistered, error) and the
 * RECEIVE intent of a push message to the subclass's callbacks on the service's worker thread.
 */
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class C2DMBaseReceiver extends IntentService {

	private static final String LOG_TAG = "C2DMBaseReceiver";

	private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	public C2DMBaseReceiver(String senderId) {
		super(senderId);
	}

	protected abstract void onMessage(Context context, Intent intent);

	public abstract void onError(Context context, String errorId);

	public abstract void onRegistered(Context context, String registrationId);

	public abstract void onUnregistered(Context context);

	@Override
	public final void onHandleIntent(Intent intent) {
		// Unlike the C2DM library, which holds a wake lock and retries a SERVICE_NOT_AVAILABLE
		// error with backoff, this stub only dispatches the intent.
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (ACTION_REGISTRATION.equals(action)) {
			String registrationId = intent.getStringExtra("registration_id");
			if (registrationId != null) {
				onRegistered(context, registrationId);
			} else if (intent.getStringExtra("unregistered") != null) {
				onUnregistered(context);
			} else if (intent.getStringExtra("error") != null) {
				onError(context, intent.getStringExtra("error"));
			} else {
				Log.w(LOG_TAG, "Registration intent without a result");
			}
		} else if (ACTION_RECEIVE.equals(action)) {
			onMessage(context, intent);
		} else {
			Log.w(LOG_TAG, "Unhandled intent: " + action);
		}
	}
}
