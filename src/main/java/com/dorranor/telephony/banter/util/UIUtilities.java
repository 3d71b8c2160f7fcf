/*
 * Builds and shows alert dialogs. callUserAlert chooses a title, a list of choices and a matching
 * click handler from the user's online state. Unknown users can be invited or have their profile
 * viewed, offline users can only have their profile viewed, and any other state offers video or
 * voice calls plus the profile. Call choices set the activity's mMakingCall flag, then start
 * SeenCallActivity with the user and call type as extras. showAlert is a plain title-and-message
 * dialog.
 */
package com.dorranor.telephony.banter.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.zalralix.softphone.PhoneCall;
import com.dorranor.telephony.banter.R;
import com.dorranor.telephony.banter.SeenUser;
import com.dorranor.telephony.banter.activity.FullscreenWebDialog;
import com.dorranor.telephony.banter.activity.HomeActivity;
import com.dorranor.telephony.banter.activity.InviteFriendsActivity;
import com.dorranor.telephony.banter.activity.SeenCallActivity;

public class UIUtilities {
	
	/**
	 * The private constructor stops instantiation, since the class holds only static methods.
	 */
	private UIUtilities() { }
	
	/**
	 * Creates an alert dialog allowing the caller to pick if they want to
	 * video chat, voice chat or not make a call. For the last case, they can
	 * view that users facebook profile.
	 */
	public static void callUserAlert(final HomeActivity activity, final SeenUser user) {
		
		SeenUser.OnlineState onlineState = user.getOnlineState();
		String userName = user.getName();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		String title; 
		CharSequence[] items;
		DialogInterface.OnClickListener listener;
		// Each listener's switch index must match the position in the items array built in the
		// same branch. For example, here 0 is invite and 1 is profile, so reordering items means
		// updating the cases.
		if (onlineState == SeenUser.OnlineState.UNKNOWN) {
			title = userName + " isn't using Seen yet...";
			items = new CharSequence[] {"Invite to Seen", "View Facebook Profile"};
			listener = new DialogInterface.OnClickListener() {
			    @Override
				public void onClick(DialogInterface dialog, int item) {
			    	switch (item) {
			    		case 0:
					    	Intent inviteFriends = new Intent(activity, InviteFriendsActivity.class);
					    	// The uid goes under this string key, and the receiving activity has
					    	// to read the same key.
					    	inviteFriends.putExtra("com.dorranor.telephony.banter.uid", user.getUid());
					    	activity.startActivity(inviteFriends);
					    	break;
			    		case 1: 
			    			final FullscreenWebDialog webDialog = new FullscreenWebDialog(activity, user.getProfileURL());
				    		// The dismiss listener calls terminateWebDialog whenever the profile
				    		// dialog closes, however it is closed.
				    		webDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				    			@Override
				    			public void onDismiss(DialogInterface arg0) {
				    				webDialog.terminateWebDialog();
				    			}
				    		});
				    		webDialog.show();
			    			break;
			    	}
			    }
			};
		} else if (onlineState == SeenUser.OnlineState.OFFLINE) {
			title = userName + " is currently offline";
			items = new CharSequence[] {"View Facebook Profile"};
			// There is only one entry, so the item index is ignored and any tap opens the profile.
			listener = new DialogInterface.OnClickListener() {
			    @Override
				public void onClick(DialogInterface dialog, int item) {
		    		final FullscreenWebDialog webDialog = new FullscreenWebDialog(activity, user.getProfileURL());
		    		webDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		    			@Override
		    			public void onDismiss(DialogInterface dialog) {
		    				webDialog.terminateWebDialog();
		    			}
		    		});
		    		webDialog.show();
			    }
			};
			
		} else {
			
			// Reached for every state other than UNKNOWN and OFFLINE, including a null state,
			// because the == checks above are then both false.
			title = "How do you want to chat with " + userName + "?";
			items = new CharSequence[] {"Video", "Voice", "View Facebook Profile"};
			listener = new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	switch (item) {
			    		case 0: 
			    			// The flag is set on the home activity before the call activity is
			    			// started.
			    			activity.mMakingCall = true;
		    				Intent i = new Intent(activity, SeenCallActivity.class);
				            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				            i.setAction("com.zalralix.softphone.SeenCallActivity.CALL");
				            // putExtra with a SeenUser compiles only because SeenUser is
				            // Serializable or Parcelable. The Type enum is sent as a Serializable.
				            i.putExtra("user", user);
				            i.putExtra("type", PhoneCall.Type.VIDEO);
				            activity.startActivity(i);
				    		// Called right after startActivity, this sets the incoming and
				    		// outgoing animations for this transition.
				    		activity.overridePendingTransition(R.anim.zoom_enter, R.anim.hold);
				            break;
			    		case 1:
			    			activity.mMakingCall = true;
		    				Intent i2 = new Intent(activity, SeenCallActivity.class);
				            i2.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				            i2.setAction("com.zalralix.softphone.SeenCallActivity.CALL");
				            i2.putExtra("user", user);
				            i2.putExtra("type", PhoneCall.Type.VOICE);
				            activity.startActivity(i2);
				    		activity.overridePendingTransition(R.anim.zoom_enter, R.anim.hold);
				            break;
			    		case 2: 
				    		final FullscreenWebDialog webDialog = new FullscreenWebDialog(activity, user.getProfileURL());
				    		webDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				    			@Override
				    			public void onDismiss(DialogInterface dialog) {
				    				webDialog.terminateWebDialog();
				    			}
				    		});
				    		webDialog.show();
				    		break;
			    	}
			    }
			};
		}
		
		builder.setTitle(title);
		builder.setItems(items, listener);
		// The empty handler is enough, because a negative button dismisses the dialog on its own.
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing.
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
		
	}
	
	/**
	 * No buttons are added, so the dialog closes only by being cancelled, such as with back or a
	 * tap outside.
	 */
	public static void showAlert(Context context, String title, String message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(title);
		alert.setMessage(message);
		alert.create().show();
	}
	
}
