/*
 * Runs one phone call from ringing to hang-up. onCreate either places a call to the peer named in
 * the intent or takes an incoming one, then attaches the video views and pushes a first camera
 * orientation. After that, the SDK listener callbacks (posted to the UI thread) and the button
 * handlers move the call through connected and ended. Every handler checks the shared flags
 * mIncoming, mConnected and mCallEnded. callEnded is the single place that marks the end, plays
 * the hang-up sound and schedules the close, and pausing the screen ends any live call.
 */
package com.dorranor.telephony.banter.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zalralix.softphone.PhoneCall;
import com.zalralix.softphone.PhoneCallListener;
import com.zalralix.softphone.PhoneException;
import com.zalralix.softphone.PhoneManager;
import com.zalralix.softphone.User;
import com.zalralix.softphone.view.BitmapRemoteVideoView;
import com.dorranor.telephony.banter.CameraTestPreview;
import com.dorranor.telephony.banter.LoginManager;
import com.dorranor.telephony.banter.R;
import com.dorranor.telephony.banter.SeenUser;
import com.dorranor.telephony.banter.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The call screen. ACTION_CALL places a call to the "user" extra, ACTION_INCOMING takes the call
 * that the SDK's PendingIntent names. Leaving the screen ends the call.
 */
public class SeenCallActivity extends Activity {
	private static final String LOG_TAG = "SeenCallActivity";

	public static final String ACTION_CALL = "com.zalralix.softphone.SeenCallActivity.CALL";
	public static final String ACTION_INCOMING = "com.zalralix.softphone.SeenCallActivity.INCOMING";
	public static final String EXTRA_USER = "user";
	public static final String EXTRA_TYPE = "type";

	/** Time the final status stays on screen before the screen closes. */
	private static final long CLOSE_DELAY_MS = 2000;

	private PhoneManager mPhoneManager;
	private PhoneCall mPhoneCall;
	/**
	 * One listener instance for the whole call, passed to placeCall or takeCall.
	 */
	private final MyPhoneCallListener mCallListener = new MyPhoneCallListener();
	private SeenUser mPeer;
	/**
	 * Uids chosen in the add dialog; isPeer counts them as in the call even where getPeers does
	 * not list them.
	 */
	private final List<String> mAddedUids = new ArrayList<String>();
	private PhoneCall.Type mCallType;
	/**
	 * Null at first, so the first computed orientation is always sent to the call.
	 */
	private PhoneCall.CameraOrientation mLastOrientation = null;

	private boolean mIncoming = false;
	/**
	 * Set by onConnected, after a local accept or the remote answer; it gates video toggling and
	 * adding users.
	 */
	private boolean mConnected = false;
	/**
	 * Once true it stays true: the handlers that act on mPhoneCall check it, and callEnded returns
	 * early on it.
	 */
	private boolean mCallEnded = false;
	private boolean mMuted = false;
	/**
	 * Starts from the system's speakerphone state rather than off.
	 */
	private boolean mSpeakerOn;

	private final Handler mHandler = new Handler();
	/**
	 * Posted by callEnded and removed in onDestroy, so it never runs on a destroyed screen.
	 */
	private final Runnable mCloseTask = new Runnable() {
		@Override
		public void run() {
			finish();
		}
	};

	private MediaPlayer mMediaPlayer;
	private AudioManager mAudioManager;
	private SensorManager mSensorManager;
	private Sensor mProximitySensor;
	private MyOrientationEventListener mOrientationEventListener;

	private BitmapRemoteVideoView mRemoteVideoView;
	private CameraTestPreview mCameraPreview;
	private ImageView mPeerImage;
	private TextView mNameText;
	private TextView mStatusText;
	private ToggleButton mMuteButton;
	private ToggleButton mSpeakerButton;
	private Button mToggleVideoButton;
	private Button mAddUserButton;
	private Button mLeftButton;
	private Button mRightButton;
	private Button mSingleButton;
	private View mTouchLockOverlay;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A rotation would recreate the screen and so end the call; the orientation listener
		// follows the device instead.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.call);
		// Keeps the screen on during the call and lets an incoming call show over the lock screen
		// and wake the device.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		mPhoneManager = PhoneManager.getInstance();
		mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		// Null on devices without a proximity sensor; onResume then registers nothing.
		mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		mSpeakerOn = mAudioManager.isSpeakerphoneOn();

		mRemoteVideoView = (BitmapRemoteVideoView)findViewById(R.id.call_remotevideoview);
		mCameraPreview = (CameraTestPreview)findViewById(R.id.call_camerapreview);
		mPeerImage = (ImageView)findViewById(R.id.call_peer_image);
		mNameText = (TextView)findViewById(R.id.call_name_text);
		mStatusText = (TextView)findViewById(R.id.call_status_text);
		mMuteButton = (ToggleButton)findViewById(R.id.call_mute_btn);
		mSpeakerButton = (ToggleButton)findViewById(R.id.call_speaker_btn);
		mToggleVideoButton = (Button)findViewById(R.id.toggleVideo);
		mAddUserButton = (Button)findViewById(R.id.addUser);
		mLeftButton = (Button)findViewById(R.id.call_bottom_btn_left);
		mRightButton = (Button)findViewById(R.id.call_bottom_btn_right);
		mSingleButton = (Button)findViewById(R.id.call_bottom_btn_single);
		mTouchLockOverlay = findViewById(R.id.call_touchlockoverlay);

		mCameraPreview.setZOrderMediaOverlay(true);
		mTouchLockOverlay.setVisibility(View.GONE);
		mOrientationEventListener = new MyOrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL);

		String action = getIntent().getAction();
		if (ACTION_CALL.equals(action)) {
			mPeer = (SeenUser)getIntent().getParcelableExtra(EXTRA_USER);
			// The requested call type travels as a serializable extra.
			mCallType = (PhoneCall.Type)getIntent().getSerializableExtra(EXTRA_TYPE);
			showPeer();
			setStatus("Calling...");
			showBottomButtons(false);
			try {
				// The engine is given the peer's uid as the username, which isPeer relies on when
				// comparing.
				mPhoneCall = mPhoneManager.placeCall(new User(mPeer.getUid(), mPeer.getName()), mCallType, mCallListener);
			} catch (PhoneException e) {
				Log.w(LOG_TAG, "placeCall failed: " + e.getMessage());
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
				// Marking the call ended before finish keeps onPause from calling end on a null
				// call and makes any later callEnded a no-op.
				mCallEnded = true;
				finish();
				return;
			}
		} else if (ACTION_INCOMING.equals(action)) {
			mIncoming = true;
			mPhoneCall = mPhoneManager.takeCall(getIntent(), mCallListener);
			if (mPhoneCall == null) {
				// Unknown or already taken call id.
				Log.w(LOG_TAG, "No call to take");
				mCallEnded = true;
				finish();
				return;
			}
			mCallType = mPhoneCall.getType();
			// The first peer of an incoming call is taken as the caller.
			User caller = mPhoneCall.getPeers().get(0);
			// Looked up among the home carousel's friends, so a known caller gets their full user
			// and picture.
			mPeer = findUser(caller.getUsername(), caller.getName());
			showPeer();
			setStatus(mCallType == PhoneCall.Type.VIDEO ? "Incoming video call" : "Incoming voice call");
			showBottomButtons(true);
			// Loops until stopped: accepting stops it, and the hang-up sound in callEnded replaces
			// it.
			playSound(R.raw.ring, true);
		} else {
			Log.w(LOG_TAG, "Unhandled intent: " + action);
			mCallEnded = true;
			finish();
			return;
		}

		// Reached only with a live call, because the three failure branches above return first.
		mPhoneCall.setRemoteVideoView(mRemoteVideoView);
		mPhoneCall.setCameraPreview(mCameraPreview);
		updateCallControls();
		updateVideoUI();

		// Called by hand with 0 so the views and the call get a rotation before the first sensor
		// event.
		mOrientationEventListener.onOrientationChanged(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while resumed; onPause unregisters it again.
		if (mProximitySensor != null) {
			mSensorManager.registerListener(mProximityListener, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
		mOrientationEventListener.enable();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mSensorManager.unregisterListener(mProximityListener);
		mOrientationEventListener.disable();
		mCameraPreview.onPause();

		// The call does not outlive its screen.
		if (!mCallEnded) {
			// finish takes effect at once here, so the close task that callEnded schedules is
			// removed again in onDestroy.
			mPhoneCall.end();
			callEnded("Call ended");
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Drops a pending close when the screen was closed some other way, such as by onPause.
		mHandler.removeCallbacks(mCloseTask);
		stopSound();
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
		// Every close of the screen, including the delayed one, uses this exit animation.
		overridePendingTransition(R.anim.hold, R.anim.zoom_exit);
	}

	/*
	 * Buttons, bound by android:onClick in layout call.
	 */

	/** Left bottom button: accepts the incoming call. */
	public void onAcceptClick(View v) {
		if (mIncoming && !mConnected && !mCallEnded) {
			stopSound();
			// The screen switches to connected right after accept, without waiting for any
			// callback.
			mPhoneCall.accept();
			onConnected();
		}
	}

	/** Right bottom button: declines the incoming call. */
	public void onDeclineClick(View v) {
		if (!mCallEnded) {
			// Declining uses the same end call as hanging up; only the status shown differs.
			mPhoneCall.end();
			callEnded("Call declined");
		}
	}

	/** Single bottom button: ends the call. */
	public void onEndCallClick(View v) {
		if (!mCallEnded) {
			mPhoneCall.end();
			callEnded("Call ended");
		}
	}

	public void onMuteClick(View v) {
		if (mCallEnded) {
			return;
		}
		// The local flag drives both the call and the button, so the button shows what was last
		// requested.
		mMuted = !mMuted;
		if (mMuted) {
			mPhoneCall.muteOutboundAudio();
		} else {
			mPhoneCall.unmuteOutboundAudio();
		}
		mMuteButton.setChecked(mMuted);
	}

	public void onSpeakerClick(View v) {
		if (mCallEnded) {
			return;
		}
		mSpeakerOn = !mSpeakerOn;
		// Routed through the call, not through the AudioManager directly.
		mPhoneCall.setSpeakerPhone(mSpeakerOn);
		mSpeakerButton.setChecked(mSpeakerOn);
	}

	public void onProfileClick(View v) {
		final FullscreenWebDialog webDialog = new FullscreenWebDialog(this, mPeer.getProfileURL());
		webDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// terminateWebDialog runs on every dismissal, so the WebView is released whichever
				// way the dialog closes.
				webDialog.terminateWebDialog();
			}
		});
		webDialog.show();
	}

	public void onToggleVideoClick(View v) {
		if (mConnected && !mCallEnded) {
			// Only asks for the change; mCallType and the video views change when onTypeChanged
			// reports it.
			mPhoneCall.changeCallType(mCallType == PhoneCall.Type.VIDEO ? PhoneCall.Type.VOICE : PhoneCall.Type.VIDEO);
		}
	}

	/**
	 * Offers the online and pushable friends that the home carousel holds, less the user and the
	 * people already in the call.
	 */
	public void onAddUserClick(View v) {
		if (!mConnected || mCallEnded) {
			return;
		}
		final List<SeenUser> candidates = new ArrayList<SeenUser>();
		SeenUser me = LoginManager.getInstance().getUser();
		for (SeenUser user : getFriends()) {
			SeenUser.OnlineState state = user.getOnlineState();
			// Only online or pushable friends qualify; a null current user skips the self check.
			if ((state == SeenUser.OnlineState.ONLINE || state == SeenUser.OnlineState.PUSHABLE)
					&& (me == null || !user.getUid().equals(me.getUid()))
					&& !isPeer(user.getUid())) {
				candidates.add(user);
			}
		}
		if (candidates.isEmpty()) {
			Toast.makeText(this, "No friends are available to add", Toast.LENGTH_SHORT).show();
			return;
		}

		CharSequence[] names = new CharSequence[candidates.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = candidates.get(i).getName();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.addUser);
		builder.setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// The item index matches candidates, since names was built from that list in the
				// same order.
				SeenUser chosen = candidates.get(item);
				// Checked again because the dialog can still be open when the call ends.
				if (!mCallEnded) {
					mPhoneCall.addUser(new User(chosen.getUid(), chosen.getName()));
					// Remembered so the same friend is not offered again.
					mAddedUids.add(chosen.getUid());
					setStatus("Adding " + chosen.getName() + "...");
				}
			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.create().show();
	}

	/*
	 * Call state
	 */

	private void onConnected() {
		mConnected = true;
		setStatus("Connected");
		showBottomButtons(false);
		updateCallControls();
	}

	/**
	 * The call is over: the last status stays on screen a moment, then the screen closes.
	 */
	private void callEnded(String status) {
		// Makes the end idempotent: the first caller's status stays, and later ends, such as a
		// remote end after a decline, change nothing.
		if (mCallEnded) {
			return;
		}
		mCallEnded = true;
		setStatus(status);
		updateCallControls();
		// The bottom buttons are disabled so no handler acts on the ended call during the close
		// delay.
		mLeftButton.setEnabled(false);
		mRightButton.setEnabled(false);
		mSingleButton.setEnabled(false);
		// Any proximity touch lock is lifted; the proximity listener also keeps it off once the
		// call has ended.
		mTouchLockOverlay.setVisibility(View.GONE);
		playSound(R.raw.hungup, false);
		// The screen closes CLOSE_DELAY_MS (2000 ms) later through mCloseTask.
		mHandler.postDelayed(mCloseTask, CLOSE_DELAY_MS);
	}

	private void setStatus(String status) {
		Log.i(LOG_TAG, "Status: " + status);
		mStatusText.setText(status);
	}

	/**
	 * Accept and decline while an incoming call rings; the end button otherwise.
	 */
	private void showBottomButtons(boolean answering) {
		mLeftButton.setVisibility(answering ? View.VISIBLE : View.GONE);
		mRightButton.setVisibility(answering ? View.VISIBLE : View.GONE);
		mSingleButton.setVisibility(answering ? View.GONE : View.VISIBLE);
	}

	private void updateCallControls() {
		// Video toggling and adding users need a connected, live call; mute and speaker work from
		// the start until the end.
		boolean inCall = mConnected && !mCallEnded;
		mToggleVideoButton.setEnabled(inCall);
		mAddUserButton.setEnabled(inCall);
		mMuteButton.setEnabled(!mCallEnded);
		mSpeakerButton.setEnabled(!mCallEnded);
		// The toggles are set from the flags so they match even after a state change made
		// elsewhere.
		mMuteButton.setChecked(mMuted);
		mSpeakerButton.setChecked(mSpeakerOn);
	}

	private void updateVideoUI() {
		boolean video = mCallType == PhoneCall.Type.VIDEO;
		mRemoteVideoView.setVisibility(video ? View.VISIBLE : View.GONE);
		mCameraPreview.setVisibility(video ? View.VISIBLE : View.GONE);
		mToggleVideoButton.setText(video ? R.string.disableVideo : R.string.enableVideo);
		// The preview opens its camera when it is made; a voice call keeps it closed.
		if (video) {
			mCameraPreview.onResume();
		} else {
			mCameraPreview.onPause();
			// The peer picture shows during voice calls; onReceivingVideo hides it once video
			// arrives.
			mPeerImage.setVisibility(View.VISIBLE);
		}
	}

	/*
	 * Peer
	 */

	/**
	 * Links the loaded picture to the peer image.
	 */
	private static class PeerImageHolder implements ImageLoader.Setable {
		ImageView mImage;
		SeenUser mUser;

		@Override
		public void setImage(ImageLoader.Loadable loadable, Bitmap image) {
			// Compared by identity, so a picture for an earlier peer object is ignored.
			if (mUser == loadable) {
				mImage.setImageBitmap(image);
			}
		}
	}

	private PeerImageHolder mPeerImageHolder;

	private void showPeer() {
		mNameText.setText(mPeer.getName());
		mPeerImage.setImageResource(R.drawable.placeholder_face);
		// A new holder for each showPeer call, bound to the peer shown now.
		mPeerImageHolder = new PeerImageHolder();
		mPeerImageHolder.mImage = mPeerImage;
		mPeerImageHolder.mUser = mPeer;
		ImageLoader.getInstance().queueImageLoad(mPeer, mPeerImageHolder, this);
	}

	/**
	 * The users of the home carousel, which holds the friends from the last refresh.
	 */
	private List<SeenUser> getFriends() {
		List<SeenUser> friends = new ArrayList<SeenUser>();
		// Without a home screen the list is empty, so adding users offers nobody and findUser
		// falls back to a bare user.
		HomeActivity home = HomeActivity.getInstance();
		if (home != null) {
			Gallery gallery = (Gallery)home.findViewById(R.id.home_users_gallery);
			SpinnerAdapter adapter = gallery == null ? null : gallery.getAdapter();
			if (adapter != null) {
				for (int i = 0; i < adapter.getCount(); i++) {
					// The carousel adapter's items are cast to SeenUser; the list copies them as
					// they are now.
					friends.add((SeenUser)adapter.getItem(i));
				}
			}
		}
		return friends;
	}

	/**
	 * The friend with this uid, or a user made of the uid and name when the caller is not among
	 * them (no picture then).
	 */
	private SeenUser findUser(String uid, String name) {
		for (SeenUser user : getFriends()) {
			// Matched by uid against the caller's username.
			if (user.getUid().equals(uid)) {
				return user;
			}
		}
		SeenUser user = null;
		try {
			// Builds the fallback user from only the id and name keys.
			JSONObject json = new JSONObject();
			json.put(SeenUser.KEY_ID, uid);
			json.put(SeenUser.KEY_NAME, name);
			user = SeenUser.fromJSONObject(json);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "findUser JSON Exception: " + e);
		}
		return user;
	}

	private boolean isPeer(String uid) {
		// Users added on this screen count as peers first; after that, the engine's peers are
		// compared by username, which holds the uid.
		if (mAddedUids.contains(uid)) {
			return true;
		}
		for (User peer : mPhoneCall.getPeers()) {
			if (uid.equals(peer.getUsername())) {
				return true;
			}
		}
		return false;
	}

	/*
	 * Sounds
	 */

	private void playSound(int resId, boolean loop) {
		// Only one player exists at a time; the previous sound is stopped and released first.
		stopSound();
		mMediaPlayer = MediaPlayer.create(this, resId);
		// null when the sound cannot be played on this device
		if (mMediaPlayer != null) {
			mMediaPlayer.setLooping(loop);
			mMediaPlayer.start();
		}
	}

	private void stopSound() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			// Released and cleared so that a second stopSound, as in onDestroy, does nothing.
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	/*
	 * Sensors
	 */

	/**
	 * Blocks touches while a voice call is held to the ear.
	 */
	private final SensorEventListener mProximityListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			// A reading below the sensor's maximum range counts as near; for example, with a
			// maximum of 5, a reading of 0 locks and a reading of 5 unlocks.
			boolean near = event.values[0] < event.sensor.getMaximumRange();
			// The lock applies only to a live voice call, so video calls and the ended screen stay
			// touchable.
			boolean lock = near && !mCallEnded && mCallType == PhoneCall.Type.VOICE;
			mTouchLockOverlay.setVisibility(lock ? View.VISIBLE : View.GONE);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			// Ignored
		}
	};

	private class MyOrientationEventListener extends OrientationEventListener {

		public MyOrientationEventListener(Context context, int rate) {
			super(context, rate);
		}

		@Override
		public void onOrientationChanged(int orientation) {
			int displayRotation = getWindowManager().getDefaultDisplay().getRotation();
			mCameraPreview.setDisplayRotationEnum(displayRotation);
			mRemoteVideoView.setDisplayRotationEnum(displayRotation);
			mCameraPreview.setDeviceRotationDegrees(orientation);
			mRemoteVideoView.setDeviceRotation(orientation);

			// The camera's orientation in quarter turns, in the order of CameraOrientation.
			int degrees = mCameraPreview.getCameraOrientationDegrees();
			// For example, 270 degrees gives values()[3] and 0 gives values()[0]; -1 from the
			// preview maps to UNKNOWN.
			PhoneCall.CameraOrientation cameraOrientation = degrees == -1
					? PhoneCall.CameraOrientation.UNKNOWN
					: PhoneCall.CameraOrientation.values()[degrees / 90];
			// Sent only on change and only while the call is live, so repeated sensor events with
			// the same result cost nothing.
			if (cameraOrientation != mLastOrientation && !mCallEnded) {
				mLastOrientation = cameraOrientation;
				mPhoneCall.setDeviceOrientation(cameraOrientation);
			}
		}
	}

	/**
	 * Call events arrive on the engine's thread; each is handled on the UI thread.
	 */
	private class MyPhoneCallListener implements PhoneCallListener {
		@Override
		public void onRemoteRinging() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Late events after the call has ended are ignored, so no ringback starts on a
					// closing screen.
					if (!mCallEnded) {
						setStatus("Ringing...");
						playSound(R.raw.ringback, true);
					}
				}
			});
		}

		@Override
		public void onAnswered() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!mCallEnded) {
						// Stops the ringback before the screen switches to connected.
						stopSound();
						onConnected();
					}
				}
			});
		}

		@Override
		public void onConferenceCallStarted() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Conference events only change the status text.
					setStatus("Conference call");
				}
			});
		}

		@Override
		public void onConferenceTransferStarted() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setStatus("Joining conference...");
				}
			});
		}

		@Override
		public void onConferenceStateChanged(final User user) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setStatus("Conference: " + user.getName());
				}
			});
		}

		@Override
		public void onTypeChangeRequested(final PhoneCall.Type newType) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mCallEnded) {
						return;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(SeenCallActivity.this);
					// Not cancelable, so the request is always answered by accept or reject.
					builder.setCancelable(false);
					builder.setMessage(mPeer.getName() + (newType == PhoneCall.Type.VIDEO
							? " wants to turn video on." : " wants to turn video off."));
					builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The call may have ended while the dialog was open.
							if (!mCallEnded) {
								mPhoneCall.acceptCallTypeChange();
							}
						}
					});
					builder.setNegativeButton("Reject", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (!mCallEnded) {
								mPhoneCall.rejectCallTypeChange();
							}
						}
					});
					builder.create().show();
				}
			});
		}

		@Override
		public void onTypeChanged(final PhoneCall.Type newType) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The only place mCallType changes after onCreate, so the UI follows the type
					// the call actually has.
					mCallType = newType;
					updateVideoUI();
				}
			});
		}

		@Override
		public void onTypeChangeFailed() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(SeenCallActivity.this, "The call type could not be changed", Toast.LENGTH_SHORT).show();
				}
			});
		}

		@Override
		public void onRemoteCameraMetadata(PhoneCall.CameraType cameraType,
				final PhoneCall.CameraOrientation cameraOrientation) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Quarter turns back to degrees: for example, an ordinal of 3 gives 270, and
					// UNKNOWN is treated as 0.
					int degrees = cameraOrientation == PhoneCall.CameraOrientation.UNKNOWN
							? 0 : cameraOrientation.ordinal() * 90;
					mRemoteVideoView.setRemoteRotation(degrees);
				}
			});
		}

		@Override
		public void onReceivingVideo(final boolean isReceiving) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The peer picture fills the space while no video is being received.
					mPeerImage.setVisibility(isReceiving ? View.GONE : View.VISIBLE);
				}
			});
		}

		@Override
		public void onFailed(CallErrorCode errorCode, final String errorMessage) {
			// Logged on the engine's thread; the status change waits for the UI thread.
			Log.w(LOG_TAG, "Call failed: " + errorCode + " :: " + errorMessage);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					callEnded("Call failed: " + errorMessage);
				}
			});
		}

		@Override
		public void onRemoteEnded(final CallEndReason callEndReason) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String status;
					// Each known reason names the peer or another device; any other reason reads
					// as a hang-up.
					switch (callEndReason) {
						case REMOTE_BUSY:
							status = mPeer.getName() + " is busy";
							break;
						case REMOTE_UNAVAILABLE:
							status = mPeer.getName() + " is unavailable";
							break;
						case REMOTE_REJECTED:
							status = mPeer.getName() + " declined the call";
							break;
						case ANSWERED_ELSEWHERE:
							status = "Answered elsewhere";
							break;
						default:
							status = mPeer.getName() + " hung up";
							break;
					}
					callEnded(status);
				}
			});
		}
	}
}
