/*
 * Handles push messages about calls and manages push registration through GCMRegistrar. onMessage
 * checks the "alert_push" preference, then reads the type, fname, faor and taor extras. An
 * "incoming" message posts an insistent ringing notification and holds a partial wake lock, and a
 * task 30 seconds later undoes both. A "missed" message replaces the ringing notification with a
 * missed-call one. checkRegistration starts registration when needed; the result arrives later in
 * onRegistered or onUnregistered, which switch push on or off through LoginManager.
 */
package com.dorranor.telephony.banter;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.zalralix.softphone.User;
import com.dorranor.telephony.banter.activity.HomeActivity;

public class GCMIntentService extends GCMBaseIntentService {
    
    private static final String LOG_TAG = "com.dorranor.telephony.banter.GCMService";
    /**
     * Separate IDs let the missed-call notification cancel the ringing one and still stay posted
     * itself.
     */
    private static final int INCOMING_NOTIFICATION_ID = 1;
    private static final int MISSING_NOTIFICATION_ID = 2;
    private static final String WAKELOCK_KEY = "GCM_RECV";
    /**
     * Multiplied by 1000 when scheduled, which gives a 30000 ms delay.
     */
    private static final int INCOMING_CALL_TIMEOUT_SECONDS = 30;
    
    /**
     * Created with no Looper argument, so timeout tasks run on the looper of the thread that
     * constructs the service.
     */
    private final Handler mAlertTimeoutHandler = new Handler();
    
    /**
     * Static and created only once, so every call shares one lock. Wake locks count acquires by
     * default, so two overlapping calls each add an acquire that their own timeout task later
     * releases.
     */
    private static PowerManager.WakeLock mWakeLock;
    
    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    public GCMIntentService(String senderid) {
        super(senderid);
    }

    /**
     * Cancels the ringing notification first so its repeating sound stops. The pending timeout
     * task for that call still runs later; it cancels again to no effect and releases the wake
     * lock.
     */
    @SuppressWarnings("deprecation")
    public void onMissedCallNotification(Context context, String name) {
        Intent notificationIntent = new Intent(context, HomeActivity.class);
        PendingIntent intent =
                PendingIntent.getActivity(context, 0, notificationIntent, 0);
        Notification notification = new Notification(android.R.drawable.ic_dialog_alert, "Missed Call", System.currentTimeMillis());
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.setLatestEventInfo(context, "Missed Call", name, intent);
        NotificationManager mgr = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        mgr.cancel(INCOMING_NOTIFICATION_ID);
        mgr.notify(MISSING_NOTIFICATION_ID, notification);    	
    }
    
    @SuppressWarnings("deprecation")
    public void onIncomingCallNotification(Context context, User from, User to) {
    	// Created lazily on the first incoming call and never cleared afterwards.
    	if (mWakeLock == null) {
    		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
       		mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
    	}
    	mWakeLock.acquire();
    			
        Intent notificationIntent = new Intent(context, HomeActivity.class);
        PendingIntent intent =
                PendingIntent.getActivity(context, 0, notificationIntent, 0);
        Notification notification = new Notification(android.R.drawable.ic_dialog_alert, "Incoming Call", System.currentTimeMillis());
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Insistent makes the sound repeat until the notification is cancelled or opened, which is
        // why the timeout below cancels it.
        notification.flags |= Notification.FLAG_INSISTENT;
        notification.setLatestEventInfo(context, "Incoming Call", from.getName(), intent);
        final NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(INCOMING_NOTIFICATION_ID, notification);
        //Set timeout task to stop notification
        Runnable timeoutTask = new Runnable() { 
        	public void run() {
        		notificationManager.cancel(INCOMING_NOTIFICATION_ID);
        		mWakeLock.release();
        	}
        };
        // Each incoming call schedules its own task. Because the task cancels by ID, it also
        // clears a ringing notification posted by a later call.
        mAlertTimeoutHandler.postDelayed(timeoutTask, INCOMING_CALL_TIMEOUT_SECONDS*1000);        
    }
    
    public static void unregisterDevice(Context context) {
        Log.v(LOG_TAG, "Unregistering device...");
        GCMRegistrar.unregister(context);    	
    }
    
    public static String getRegistrationId(Context context) {
    	return GCMRegistrar.getRegistrationId(context);
    }

    /**
     * Runs three steps in order: device support, then the manifest check (a failure there also
     * clears the server-registered flag), then registration when there is no registration ID yet
     * or the server flag is false.
     */
    public static void checkRegistration(Context context, String senderId) {
        // Make sure the device has the proper dependencies.
        try {
            GCMRegistrar.checkDevice(context);
        } catch (UnsupportedOperationException ex) {
        	Log.e(LOG_TAG, "This device does not support GCM. " +  ex);
            return;
        }
        
        // Make sure the manifest was properly set.
        try {
            GCMRegistrar.checkManifest(context);
        } catch (IllegalStateException ex) {
        	Log.e(LOG_TAG, "The application manifest file is incorrect. See GCMRegistrar.checkManifest documentation.");
        	GCMRegistrar.setRegisteredOnServer(context, false);
        	return;
        }
       
        String registrationId = GCMRegistrar.getRegistrationId(context);
        if (registrationId.equals("") || 
        		!GCMRegistrar.isRegisteredOnServer(context)) {
            // register only starts the process; the result comes later through onRegistered or
            // onError. So the check below reads the same flag as the condition above.
            GCMRegistrar.register(context, senderId);
            Log.d(LOG_TAG, "Registering...");
            if (!GCMRegistrar.isRegisteredOnServer(context)) {
            	Log.d(LOG_TAG, "ID not registered on servers");
            }
        } else {
            Log.d(LOG_TAG, "Already registered " + registrationId);
        } 
    }
    
    @Override
    protected void onError(Context context, String errorString) {
		Log.e(LOG_TAG, "Error GCM: " + errorString);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
    	Log.d(LOG_TAG, "Rec Message: " + intent.getAction());
    	
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to true, so push alerts stay on until the preference is set to false; while it
		// is off, each message is logged and dropped.
		boolean enablePushAlerts = prefs.getBoolean("alert_push", true);
		
		if (!enablePushAlerts) {
			Log.d("Seen", "Push is not enabled!");
			return;
		}

    	Bundle extras = intent.getExtras();
    	// A message with no extras is ignored. The type is matched case-insensitively, and a null
    	// or unknown type is only logged.
    	if (extras != null) {
    		String type = extras.getString("type");
    		String fname = extras.getString("fname");
    		String faor = extras.getString("faor");
    		String taor = extras.getString("taor");
    		if (type != null && type.equalsIgnoreCase("incoming")) {
    			// The callee is built from taor with a fixed name; onIncomingCallNotification
    			// shows only the caller's name.
    			onIncomingCallNotification(context, User.getUserFromAor(faor, fname), User.getUserFromAor(taor, "Example user"));
    		} else if (type != null && (type.equalsIgnoreCase("missed"))) { 
    			onMissedCallNotification(context, fname);
    		} else {
    			Log.w(LOG_TAG, "Unrecognised GCM notification type: " + type);
    		}
    	}
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
    	Log.d(LOG_TAG, "Registered successfully. SetPUSH");
        // The registrationId argument is not passed on here; it stays available through
        // getRegistrationId.
        LoginManager.getInstance().setGCMOn(context, true, null);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
    	Log.d(LOG_TAG, "Unregistered successfully. SetPUSH");
        LoginManager.getInstance().setGCMOn(context, false, null);
        // Clearing this flag makes the next checkRegistration call register again, since it
        // registers whenever the flag is false.
        GCMRegistrar.setRegisteredOnServer(context, false);
    }
}
