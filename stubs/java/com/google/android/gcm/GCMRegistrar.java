/*
 * Stand-in for the GCM client library's GCMRegistrar (only the members the app calls). The
 * registration id and the registered-on-server flag are kept in the app's SharedPreferences;
 * register and unregister send the platform's REGISTER / UNREGISTER intents to the push service
 * (package com.google.android.gsf), whose answer arrives as a REGISTRATION intent at
 * GCMBaseIntentService.
 */
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

public final class GCMRegistrar {

	private static final String LOG_TAG = "GCMRegistrar";

	static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
	static final String ACTION_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	private static final String GSF_PACKAGE = "com.google.android.gsf";
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {}

	/**
	 * Throws UnsupportedOperationException when the device has no push service to register with.
	 */
	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
		}
		try {
			context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
		}
	}

	/**
	 * Throws IllegalStateException when the app does not define its C2D_MESSAGE permission, without
	 * which the push service delivers it nothing.
	 */
	public static void checkManifest(Context context) {
		// The GCM library also checks that the manifest declares receivers for the REGISTRATION
		// and RECEIVE intents, while this stub checks only the permission.
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try {
			context.getPackageManager().getPermissionInfo(permission, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(ACTION_REGISTER);
		intent.setPackage(GSF_PACKAGE);
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		intent.putExtra("sender", TextUtils.join(",", senderIds));
		Log.v(LOG_TAG, "Registering app " + context.getPackageName() + " of senders " + intent.getStringExtra("sender"));
		context.startService(intent);
	}

	/**
	 * The registration id is cleared when the push service confirms with a REGISTRATION intent.
	 */
	public static void unregister(Context context) {
		Intent intent = new Intent(ACTION_UNREGISTER);
		intent.setPackage(GSF_PACKAGE);
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		context.startService(intent);
	}

	/**
	 * The current registration id, or "" when the app is not registered.
	 */
	public static String getRegistrationId(Context context) {
		// The GCM library also returns "" once the app's version code differs from the one stored
		// with the id, while this stub never compares versions.
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	public static boolean isRegistered(Context context) {
		return getRegistrationId(context).length() > 0;
	}

	/**
	 * Unlike in the GCM library, the flag never expires here.
	 */
	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	static void setRegistrationId(Context context, String registrationId) {
		prefs(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
