/*
 * Starts the shared PhoneManager and cancels any pending delayed stop; the stop task, when run,
 * logs out under the manager's lock and then stops it.
 */
package com.dorranor.telephony.banter.util;

import android.content.Context;
import android.os.Handler;

import com.zalralix.softphone.PhoneManager;

public class PhoneUtilities {

	private final static long sStopTimeout = 5 * 60 * 1000;
	/**
	 * Created when the class loads, so it binds to that thread's looper.
	 */
	private final static Handler sDelayedHandler = new Handler();
	private final static Runnable sStopTask = new Runnable() {
		
		@Override
		public void run() {
			synchronized(sPhoneManager) {
				sPhoneManager.logout();
			}
			sPhoneManager.stop();
		}
	};

	private static PhoneManager sPhoneManager;

	static {
		sPhoneManager = PhoneManager.getInstance();
	}

	public static void ensurePhoneStarted(Context context) {
		sDelayedHandler.removeCallbacks(sStopTask);
		sPhoneManager.start(context);
	}
}
