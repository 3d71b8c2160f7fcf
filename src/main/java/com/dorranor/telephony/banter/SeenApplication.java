package com.dorranor.telephony.banter;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.zalralix.softphone.PhoneManager;
import com.dorranor.telephony.banter.util.ImageLoader;
import com.dorranor.telephony.banter.util.LogUtilities;

import java.io.File;

/**
 * Keeps the one Application instance in sApplication so static helpers such as isTablet can reach
 * resources without being handed a Context.
 */
public class SeenApplication extends Application {
	
	private final String LOG_TAG = "Seen";
	
	private static SeenApplication sApplication;
	
	private LogUtilities mLogReader;
	
	private ImageLoader mImageLoader;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before anything else so isTablet works from here on. Before onCreate runs, isTablet
		// returns false.
		sApplication = this;
		
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			int versionNumber = pinfo.versionCode;
			String versionName = pinfo.versionName;
			Log.i(LOG_TAG, "App version: " + versionName + " (" + versionNumber + ")");
		} catch (PackageManager.NameNotFoundException e) {}
		
		mImageLoader = ImageLoader.getInstance();
		mImageLoader.setCacheDirectory(new File(getCacheDir(), "images"));
		
		mLogReader = LogUtilities.getInstance();
		mLogReader.setLogDirectory(getCacheDir());
		mLogReader.rotateLogs();
		
		// Debug builds pass null here instead of the cached log location.
		PhoneManager.setLogLocation(Config.DEBUG ? null : mLogReader.getLogLocation());
		
		GCMIntentService.checkRegistration(this, "YOUR_GCM_SENDER_ID");
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
	}
	
	public static boolean isTablet() {
		boolean tablet = false;
		if (sApplication != null) {
			// Any exception while reading the metrics also leaves the result false.
			try {
				DisplayMetrics metrics = sApplication.getResources().getDisplayMetrics();
				// These are the screen's physical width and height in inches:
				// pixels divided by pixels per inch. For example, 1280x800 px at 160 dpi gives 8 x
				// 5 in, a diagonal of about 9.4 in, so it counts as a tablet.
				float widthInches = metrics.widthPixels / metrics.xdpi;
				float heightInches = metrics.heightPixels / metrics.ydpi;
				// Screen diagonal in inches
				tablet = (Math.sqrt(Math.pow(widthInches, 2.0) + Math.pow(heightInches, 2.0)) >= 6);
			} catch (Exception e) {}
		}
		return tablet;
	}
	
}
