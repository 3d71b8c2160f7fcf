/*
 * Stand-in for the GCM client library's GCMBaseIntentService (only the members the app uses).
 * It handles the platform's REGISTRATION intent (extras registration_id, unregistered, error),
 * keeping the registration id through GCMRegistrar, and the RECEIVE intent of a push message, and
 * hands each to the subclass's callbacks on the service's worker thread.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class GCMBaseIntentService extends IntentService {

	private static final String LOG_TAG = "GCMBaseIntentService";

	protected GCMBaseIntentService(String senderId) {
		super("GCMIntentService-" + senderId);
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	public final void onHandleIntent(Intent intent) {
		// Unlike the GCM library, this stub holds no wake lock, never retries with backoff, and
		// passes deleted_messages notices to onMessage rather than onDeletedMessages.
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
			String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
			String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
			if (registrationId != null) {
				GCMRegistrar.setRegistrationId(context, registrationId);
				onRegistered(context, registrationId);
			} else if (unregistered != null) {
				// The old id stays readable during the callback, so the app can tell its server
				// which one is gone.
				String oldId = GCMRegistrar.getRegistrationId(context);
				onUnregistered(context, oldId);
				GCMRegistrar.setRegistrationId(context, "");
			} else if (error != null) {
				onError(context, error);
			} else {
				Log.w(LOG_TAG, "Registration intent without a result");
			}
		} else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
			onMessage(context, intent);
		} else {
			Log.w(LOG_TAG, "Unhandled intent: " + action);
		}
	}
}
