/*
 * Turns push messages into call notifications. Handling is skipped when the "alert_push"
 * preference is off or the message carries no extras. An "incoming" message takes a static partial
 * wake lock and posts a ringing notification, and a timed task cancels it and releases the lock
 * after 30 seconds. Any other type clears the ringing notification and posts a missed-call one.
 * The caller name shown in both comes from the "fname" extra.
 */
package com.dorranor.telephony.banter;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.dorranor.telephony.banter.activity.HomeActivity;

public class C2DMReceiver extends C2DMBaseReceiver {

    private static final String WAKELOCK_KEY = "C2DM_RECV";
    
    /**
     * Separate IDs let the missed-call branch cancel the ringing notification while its own
     * notification stays.
     */
    private static final int INCOMING_NOTIFICATION_ID = 1;
    
    private static final int MISSING_NOTIFICATION_ID = 2;
    
    /**
     * A no-argument Handler uses the looper of the thread that builds the receiver, so the
     * 30-second cancel task runs there.
     */
    private final Handler mDelayedHandler = new Handler();
    
    /**
     * Static, so every receiver instance shares one wake lock, created on the first incoming
     * message.
     */
    private static PowerManager.WakeLock mWakeLock;

    public C2DMReceiver() {
        super("c2dm-sender@company.example");
    }

    @Override
    protected void onMessage(final Context context, final Intent intent) {
       
        // Defaults to true, so alerts stay on until the user turns the preference off.
        boolean pushEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("alert_push", true);
        if (!pushEnabled) {
            return;
        }
        
        final Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        
        final String type = extras.getString("type");
        extras.getString("taor");
        extras.getString("faor");
        final String fname = extras.getString("fname");
        
        final NotificationManager notificationManager 
                = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        
        final Intent notificationIntent = new Intent(context, HomeActivity.class);
        final PendingIntent launchIntent =
                PendingIntent.getActivity(context, 0, notificationIntent, 0);
        
        // The match ignores case, so "INCOMING" also rings; a null type or any other value, such
        // as "missed", takes the missed-call branch.
        if (type != null && type.equalsIgnoreCase("incoming")) {
           
            if (mWakeLock == null) {
                final PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
            }
            // The partial lock keeps the CPU running, so the delayed cancel task can fire while
            // the screen is off.
            mWakeLock.acquire();
        
            final Notification note = new Notification(R.drawable.icon, "Incoming Call", 
                    System.currentTimeMillis()); 
            note.defaults |= Notification.DEFAULT_LIGHTS;
            note.defaults |= Notification.DEFAULT_VIBRATE;
            note.defaults |= Notification.DEFAULT_SOUND;
            note.flags |= Notification.FLAG_AUTO_CANCEL;
            // FLAG_INSISTENT repeats the sound until the notification is cancelled, and
            // FLAG_AUTO_CANCEL also removes it when tapped.
            note.flags |= Notification.FLAG_INSISTENT;
            note.setLatestEventInfo(context, "Incoming Call", fname, launchIntent);
         
            notificationManager.notify(INCOMING_NOTIFICATION_ID, note);
           
            // Stop ringing and release the wake lock after 30 seconds
            final Runnable r = new Runnable() {
                        
                @Override
                public void run() {
                    notificationManager.cancel(INCOMING_NOTIFICATION_ID);
                    mWakeLock.release();
                }
            };
            
            // 30 * 1000 = 30000 ms, the ringing window before the notification is cancelled and
            // the lock released.
            mDelayedHandler.postDelayed(r, 30 * 1000);
         
        } else {

            // Stops any ring still in progress before the missed-call notice appears.
            notificationManager.cancel(INCOMING_NOTIFICATION_ID);
            
            final Notification note = new Notification(R.drawable.icon, "Missed Call",
                System.currentTimeMillis());
            note.flags |= Notification.FLAG_AUTO_CANCEL;
            note.setLatestEventInfo(context, "Missed Call", fname, launchIntent);
            notificationManager.notify(MISSING_NOTIFICATION_ID, note);
            
        }

    }

    @Override
    public void onError(final Context context, final String errorId) {
    }

    @Override
    public void onRegistered(final Context context, final String registration) {
    }

    @Override
    public void onUnregistered(final Context context) {
    }
}
