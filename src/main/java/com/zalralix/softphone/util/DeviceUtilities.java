/*
 * Answers questions about the running device from static platform fields and files: model checks
 * by name, the OS release, a manufacturer-and-model string, a map parsed from /proc/cpuinfo and a
 * context's display metrics. Only the device id keeps state: when the platform has none, a random
 * id is kept in private preferences.
 */
package com.zalralix.softphone.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

/**
 * Facts about the device the SDK runs on: model checks for devices that need special handling,
 * the OS release, the CPU and the display.
 */
public class DeviceUtilities {
	private static final String LOG_TAG = "DeviceUtilities";
	private static final String PREFERENCES_NAME = "com.zalralix.softphone.device";
	private static final String KEY_UNIQUE_ID = "unique_id";

	private DeviceUtilities() { }

	public static boolean isGalaxyS() {
		return Build.MODEL.startsWith("GT-I9000");
	}

	public static boolean isGalaxyS2() {
		return Build.MODEL.startsWith("GT-I9100");
	}

	public static boolean isGalaxyAce() {
		return Build.MODEL.startsWith("GT-S5830");
	}

	public static boolean isGalaxyTab() {
		return Build.MODEL.startsWith("GT-P1000");
	}

	public static boolean isPulseMini() {
		// Unlike the other checks, this one compares the whole model string, so a model name that
		// merely begins with one of these does not match.
		return Build.MODEL.equals("U8110") || Build.MODEL.equals("T-Mobile Pulse Mini");
	}

	public static String getDeviceOSRelease() {
		return Build.VERSION.RELEASE;
	}

	public static String getDeviceModelName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	/**
	 * The "key : value" lines of /proc/cpuinfo, keys and values trimmed. A key repeated for
	 * several processors keeps its last value. An unreadable file gives an empty map.
	 */
	public static HashMap<String, String> getCpuInfo() {
		HashMap<String, String> cpuInfo = new HashMap<String, String>();
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					int colon = line.indexOf(':');
					// colon > 0 skips lines with no colon, such as the blank line between
					// processors, and lines whose key would be empty; "processor : 0" gives key
					// "processor" and value "0".
					if (colon > 0) {
						cpuInfo.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
					}
				}
			} finally {
				// Closed in finally, so an IOException while reading still releases the file
				// before the catch logs it.
				reader.close();
			}
		} catch (IOException e) {
			Log.w(LOG_TAG, "Unable to read /proc/cpuinfo", e);
		}
		return cpuInfo;
	}

	public static DisplayMetrics getDisplayMetrics(Context context) {
		return context.getResources().getDisplayMetrics();
	}

	/**
	 * The platform's ANDROID_ID, prefixed "2+" as the push server expects of this version's ids.
	 * A device without one gets a random id, kept in the SDK's preferences so that it stays the same.
	 */
	public static String getDeviceUniqueIdentifier(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null || id.length() == 0) {
			SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			// The lock makes the read-then-create step atomic within this process, so two first
			// calls at once return the same random id; commit writes it before the lock is
			// released.
			synchronized (DeviceUtilities.class) {
				id = prefs.getString(KEY_UNIQUE_ID, null);
				if (id == null) {
					id = UUID.randomUUID().toString();
					prefs.edit().putString(KEY_UNIQUE_ID, id).commit();
				}
			}
		}
		return "2+" + id;
	}
}
