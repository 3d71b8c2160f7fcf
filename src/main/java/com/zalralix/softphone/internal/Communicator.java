/*
 * Wraps the native communicator as a single shared instance that tracks login state, one active
 * call, and the Android audio and video media for that call. login registers the user with the
 * native layer, and the onRegistration callbacks then move the login state, which setLoginState
 * forwards to the login listener. An incoming call is parked in a map keyed by call id and
 * announced through the stored PendingIntent, and takeCall later claims it. callAnswered starts
 * playback and capture, and callTerminated stops them for the current call only. Microphone PCM is
 * read on a record thread and handed to native code, while remote PCM arrives in onRemoteRawAudio
 * and goes into a bounded queue that a playback thread drains into an AudioTrack.
 */
package com.zalralix.softphone.internal;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.zalralix.softphone.Credentials;
import com.zalralix.softphone.PhoneCall;
import com.zalralix.softphone.PhoneCallListener;
import com.zalralix.softphone.PhoneLoginListener;
import com.zalralix.softphone.PhoneManager;
import com.zalralix.softphone.PhoneManagerSettings;
import com.zalralix.softphone.User;
import com.zalralix.softphone.util.DeviceUtilities;
import com.zalralix.softphone.view.CameraPreview;
import com.zalralix.softphone.view.RemoteVideoView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Primary interface for the jni communicator layer
 * 
 */
public class Communicator extends NativeCommunicator {
	private static final String LOG_TAG = "Communicator";
	/**
	 * getUserAgentSuffix appends this tag to every user agent sent at registration.
	 */
	private static final String SDK_VERSION_TAG = "$SDKVersion android-0.7.21-569172$";
	/**
	 * Extra key under which onIncomingCall puts the native call id and from which takeCall reads
	 * it back.
	 */
	private static final String EXTRA_CALLID = 
		"com.zalralix.softphone.internal.Communicator.callid";
	
	private Credentials mCurrentCredentials;
	/**
	 * Changed only through setLoginState, so every change is also logged and reported to the login
	 * listener.
	 */
	private PhoneManager.LoginState mLoginState;

	private Context mContext;
	private PhoneLoginListener mLoginListener = null;
	
	/**
	 * Created on the first getInstance call; later calls return it and ignore their arguments.
	 */
	private static Communicator sInstance = null;
	private PendingIntent mIncomingCallIntent = null;
	
	private AudioRecord mRecord;
	private AudioTrack mPlayback;
	
	/**
	 * The single active call. While it is set, placeCall returns null and onIncomingCall rejects
	 * new calls as busy; callTerminated clears it.
	 */
	private CommunicatorCall mCall;
	private boolean mPlaying = false;
	/**
	 * Volatile because the record thread polls it to decide when to stop reading.
	 */
	private volatile boolean mCapturing = false;
	/**
	 * The record thread keeps running only while this still refers to itself, so nulling or
	 * replacing it ends the old thread.
	 */
	private volatile Thread mRecordThread;
	private Thread mPlaybackThread;
	/**
	 * Camera size used to start or restart video capture; stopMediaCapture clears it, so each call
	 * needs a fresh setVideoSize.
	 */
	private Camera.Size mCaptureSize;
	
	private RemoteVideoView mRemoteVideoView;
	private CameraPreview mCameraPreview;
	
	/**
	 * Last desired capture size from native code, replayed to a CameraPreview attached later.
	 */
	private int mPreviewWidth = 0, mPreviewHeight = 0;

	private InternalPhoneCallLogListener mInternalPhoneCallLogListener = null;
	private PhoneManagerSettings mPhoneManagerSettings;

	/**
	 * Holds at most 30 copies of remote PCM packets; offer fails once it is full, and that packet
	 * is dropped.
	 */
	private BlockingQueue<byte[]> mRemoteRawAudioData = new LinkedBlockingQueue<byte[]>(30);

	/**
	 * Incoming calls that were announced but not yet claimed by takeCall.
	 */
	private Map<Long, CommunicatorCall> mCommunicatorCallsMap;

	/**
	 * Read as search and replacement pairs by rebrand.
	 */
	private String[] rebrandings = null;
	
	/**
	 * Last remote frame size, replayed to a RemoteVideoView attached later; 0 until the first size
	 * report.
	 */
	private int mRemoteRawImageWidth = 0;
	private int mRemoteRawImageHeight = 0;
	
	/**
	 * Smallest queue size seen in the current window of remote packets, and the number of packets
	 * counted so far; onRemoteRawAudio uses both to trim standing latency.
	 */
	int mRemoteAudioMinQueueSize = 0;
	int mRemoteAudioPacketsSinceInterval = 0;

	private Communicator(String interfaceType, String[] rebrandings, LogLevel logLevel) {
		super(interfaceType, rebrandings, logLevel);
			
		this.rebrandings = rebrandings;
		
		this.mCommunicatorCallsMap = new HashMap<Long, CommunicatorCall>();

		// NEON is disabled on Galaxy S2s.
		setAllowNeon(!DeviceUtilities.isGalaxyS2());

		// mLoginListener is still null here, so this only logs and sets the state.
		setLoginState(PhoneManager.LoginState.LOGGED_OUT);
	}

	/**
	 * Gets the singleton instance of the communicator object
	 * 
	 * 
	 * @param interfaceType
	 *            the communications interface, passed to the native layer
	 */
	public static Communicator getInstance(final String interfaceType, final String[] rebrandings, final LogLevel logLevel) {
		if (sInstance == null) {
			sInstance = new Communicator(interfaceType, rebrandings, logLevel);
		}
		return sInstance;
	}

	/**
	 * login appends this after a space to the user agent taken from the credentials.
	 */
	public static String getUserAgentSuffix() {
		// $SDKVersion android-0.7.21-569172$
		return "Android (" + DeviceUtilities.getDeviceOSRelease() + ") " + DeviceUtilities.getDeviceModelName() + " " + SDK_VERSION_TAG;
	}

	/**
	 * Sets the listener that receives generated call logs.
	 * 
	 * @param internalPhoneCallLogListener
	 */
	public void setInternalCallLogListener(InternalPhoneCallLogListener internalPhoneCallLogListener) {
		this.mInternalPhoneCallLogListener = internalPhoneCallLogListener;
	}

    /**
     * Must be called before login, because login reads mPhoneManagerSettings through
     * setupRequestedIncomingVideoResolution. STUN is configured only when the server is non-empty
     * and the port is positive. FECC is always forwarded, and a default call log listener is
     * installed only if submission is on and no listener has been set.
     */
    public void setSettings(PhoneManagerSettings settings) {
        this.mPhoneManagerSettings = settings;
        
        if (mPhoneManagerSettings.getStunServer() != null 
        		&& !mPhoneManagerSettings.getStunServer().equalsIgnoreCase("") 
        		&& mPhoneManagerSettings.getStunPort() > 0) {
        	Log.i(LOG_TAG, "Setting STUN server " + mPhoneManagerSettings.getStunServer() + ":" +  mPhoneManagerSettings.getStunPort());
        	setIceSettings(mPhoneManagerSettings.getStunServer(), mPhoneManagerSettings.getStunPort());
        }
        
        setFeccEnabled(mPhoneManagerSettings.isFeccEnabled());
        
        if (mPhoneManagerSettings.shouldSubmitCallLogs() && mInternalPhoneCallLogListener == null) {
        	((InternalPhoneManager) PhoneManager.getInstance()).setDefaultInternalPhoneCallLogListener();
        }
    }
    
    /**
     * Picks a tier from 0 to 3 in the table below and asks native code for that incoming
     * resolution. Example: a device with NEON, one CPU, BogoMIPS 1000 and an estimate of 10000
     * gets tier 1, then 2 from the BogoMIPS test, which gives 320x240. On a 240x320 screen it
     * stays at that tier, because only the width exceeds the screen.
     */
    private void setupRequestedIncomingVideoResolution(final Context context) {
		// List of ideal video resolutions in ascending sizes. The first index 
		// is the current default. Keep the aspect ratio consistent
		final int[][] idealIncomingVideoResolutions = {
				{ 192, 144 },
				{ 192, 144 },
				{ 320, 240 },
				{ 480, 360 } 
				};
		
		if (!mPhoneManagerSettings.shouldNegotiateResolution()) {
			Log.i(LOG_TAG, "Resolution negotiation is disabled.");
		} else {
			
			final double deviceRelativePerformanceEstimate = getDeviceRelativePerformanceEstimate();
			
			final HashMap<String, String> cpuInfo = DeviceUtilities.getCpuInfo();
			
			// If the key is missing, this stays 0 and only the native estimate can raise the tier.
			double bogoMips = 0;
			
			if (cpuInfo.containsKey("BogoMIPS")) {
				bogoMips = Double.parseDouble(cpuInfo.get("BogoMIPS"));
			}
			
			boolean hasNeon = false;
			
			if (cpuInfo.containsKey("Features")) {
				// The features string is split on single spaces, and NEON counts only as an exact
				// "neon" token.
				hasNeon = Arrays.asList(cpuInfo.get("Features").split(" ")).indexOf("neon") != -1;
			}
			
			final int vmCpuCount = Runtime.getRuntime().availableProcessors();
			
			DisplayMetrics displayMetrics = DeviceUtilities.getDisplayMetrics(context);
			
			Log.i(LOG_TAG, "Device performance based on vmCpuCount: " + vmCpuCount + ", neon: " + hasNeon + ", cpuInfo bogomips: " + bogoMips + ", libcommunicator performance estimate " + deviceRelativePerformanceEstimate);
			Log.i(LOG_TAG, "Device screen resolution is " + displayMetrics.widthPixels + " by " + displayMetrics.heightPixels);
			
			int tierSelected = 0;
			
			// Tiers 0 and 1 map to the same 192x144 entry, so this first step only sets the base
			// that the later increments build on.
			if (hasNeon || vmCpuCount > 1) {
				tierSelected = 1;
			}
			
			if (bogoMips > 800 || deviceRelativePerformanceEstimate > 18000) {
				tierSelected++;
			}
			
			if (bogoMips > 2500 || deviceRelativePerformanceEstimate > 30000) {
				tierSelected++;
			}
			
			// Ensure we can't break bounds
			if (tierSelected >= idealIncomingVideoResolutions.length){
				tierSelected = idealIncomingVideoResolutions.length - 1;
			}

			// Step down to a lower tier while the selected resolution is larger than
			// the screen in both dimensions.
			while(tierSelected > 0 && idealIncomingVideoResolutions[tierSelected][0] > displayMetrics.widthPixels && idealIncomingVideoResolutions[tierSelected][1] > displayMetrics.heightPixels) {
				tierSelected--;
			}
			
			final int width = idealIncomingVideoResolutions[tierSelected][0];
			final int height = idealIncomingVideoResolutions[tierSelected][1];
			
			Log.i(LOG_TAG, "Setting requested incoming video resolution to " + width + " by " + height + " based on performance estimate " + deviceRelativePerformanceEstimate);

			setRequestedIncomingVideoResolution(width, height);
		}
	}

	public Credentials getCurrentCredentials() {
		return mCurrentCredentials;
	}

	/**
	 * Login to the media server
	 * 
	 * @param credentials credentials to login with
	 * @param context current context
	 * @param incomingCallIntent PendingIntent to launch on incoming call
	 * @param loginListener listener for login events
	 **/
	public void login(Credentials credentials, Context context, PendingIntent incomingCallIntent, final PhoneLoginListener loginListener) {
		//
		// logout if already logged in
		if (mCurrentCredentials != null && mLoginState == PhoneManager.LoginState.LOGGED_IN) {
			// Only a completed login is unregistered first; a login still in LOGGING_IN is simply
			// superseded.
			logout();
		}

		//
		// store credentials
		mCurrentCredentials = credentials;

		//
		// store context
		mContext = context;

		//
		// store intent to launch on incoming calls
		mIncomingCallIntent = incomingCallIntent;
		
		// Stored before setLoginState below, so the listener receives the LOGGING_IN change.
		mLoginListener = loginListener;

		//
		// login to the communicator
		User user = credentials.getUser();
		String deviceId = "android-" + DeviceUtilities.getDeviceUniqueIdentifier(context);
		// A null agent becomes empty, so the final string then begins with a space followed by the
		// suffix.
		String userAgent = mCurrentCredentials.getUserAgent() != null ? mCurrentCredentials.getUserAgent() : "";
		userAgent += " " + getUserAgentSuffix();

		// The result is reported later through onRegistrationSuccess, onRegistrationError or
		// onRegistrationRetry.
		registerUser(user.getEffectiveAor(), user.getUsername(), credentials.getPassword(), deviceId, userAgent, user.getName());
		setLoginState(PhoneManager.LoginState.LOGGING_IN);

		setupRequestedIncomingVideoResolution(context);
	}

	/**
	 * Logout of the media server
	 * 
	 **/
	public void logout() {
		// Credentials are cleared after the state change, so the LOGGED_OUT listener can still
		// read them.
		unregisterUser();
		setLoginState(PhoneManager.LoginState.LOGGED_OUT);
		mCurrentCredentials = null;
	}

	/**
	 * Called on incoming call intent
	 **/
	public PhoneCall takeCall(Intent intent, PhoneCallListener listener) {
		// A missing extra yields 0, which is treated as no call. Null is returned for that case
		// and for an id not in the map, for example one already taken.
		long callID = intent.getLongExtra(EXTRA_CALLID, 0);

		PhoneCall phoneCall = null;

		if (callID != 0) {
			final CommunicatorCall communicatorCall = mCommunicatorCallsMap.get(callID);

			if (communicatorCall == null) {
				// unknown call id
			} else {
				// Removing the entry makes a second takeCall with the same intent return null.
				mCommunicatorCallsMap.remove(callID);
				communicatorCall.setListener(listener);
				communicatorCall.sendRinging();

				String fromURI = communicatorCall.getFromURI();
				String fromUser = communicatorCall.getFromUser();
				String fromDisplayName = communicatorCall.getFromDisplayName();

				final User toUser;

				// A caller in the SDK domain is built without its URI; any other caller keeps the
				// full URI.
				if (fromURI.endsWith("@" + PhoneManager.getInstance().getCurrentCredentials().getSdkDomain())) {
					toUser = new User(fromUser, fromDisplayName);
				} else {
					toUser = new User(fromUser, fromDisplayName, fromURI);
				}

				List<User> to = Arrays.asList(toUser);

				phoneCall = new PhoneCall(communicatorCall, to);
			}
		}

		return phoneCall;
	}
	
	/**
	 * Applies the pairs in order, so a later pair can match text produced by an earlier one. A
	 * trailing unpaired entry is ignored: for {"a","b","c"} only "a"→"b" runs. The search text is
	 * quoted, but the replacement is not, so "$" or "\" in it take on replaceAll's meaning.
	 */
	private String rebrand(final String string) {
		
		String rebranded = string;
		
		if (rebrandings != null) {
			for (int i=0; i+1 < rebrandings.length; i+=2) {
				rebranded = rebranded.replaceAll(Pattern.quote(rebrandings[i]), rebrandings[i+1]);
			}
		}
		
		return rebranded;
	}
	
	/**
	 * The listener is notified on every call, even when the state is unchanged.
	 */
	private void setLoginState(PhoneManager.LoginState loginState) {
		Log.i(LOG_TAG, "Phone login state = " + loginState);
		mLoginState = loginState;
		if (mLoginListener != null) {
			mLoginListener.onLoginStateChanged(loginState);
		}
	}

	public PhoneManager.LoginState getLoginState() {
		return mLoginState;
	}

	public PendingIntent getCallPendingIntent() {
		return mIncomingCallIntent;
	}

	public CommunicatorCall getCall() {
		return mCall;
	}

	/**
	 * When not capturing, the size is only stored for startMediaCapture; while capturing, video
	 * restarts at the new size at once.
	 */
	public void setVideoSize(Camera.Size size) {
		mCaptureSize = size;
		if (mCapturing && mCaptureSize != null) {
			restartVideoCapture(mCaptureSize.width, mCaptureSize.height);
		}
	}

	/**
	 * A new view first receives the last known remote frame size, or 0x0 if none has arrived yet.
	 */
	public void setRemoteVideoView(RemoteVideoView view) {
		if (view != null) {
			view.onFrameSize(mRemoteRawImageWidth, mRemoteRawImageHeight);
		}
		mRemoteVideoView = view;
	}
	
	/**
	 * Together with onDesiredCaptureSize, this gets the size to the preview whichever of the two
	 * is called first.
	 */
	public void setCameraPreview(CameraPreview preview) {
		mCameraPreview = preview;
		if (mCameraPreview != null && mPreviewWidth != 0 && mPreviewHeight != 0) {
			mCameraPreview.onDesiredCaptureSize(mPreviewWidth, mPreviewHeight);
		}
	}
	
	public void onDesiredCaptureSize(int width, int height) {
		mPreviewWidth = width;
		mPreviewHeight = height;
		if (mCameraPreview != null) {
			mCameraPreview.onDesiredCaptureSize(width, height);
		}
	}

	/**
	 * Turn speaker phone on/off
	 * 
	 * @param on
	 *            true to turn speaker on, false to turn off
	 **/
	public void setSpeakerPhone(boolean on) {
		// Needs mContext, which is set only by login. Every call logs the full calling stack
		// before switching.
		AudioManager aManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

		if (DeviceUtilities.isGalaxyS()) {
		}
		Log.i(LOG_TAG, "AudioManger.setSpeakerphoneOn("+on+") on thread " + Thread.currentThread().getId());
		for (final StackTraceElement element : Thread.currentThread().getStackTrace()) {
			Log.i(LOG_TAG, "\t" + element + "\n");
		}
		aManager.setSpeakerphoneOn(on);
	}

	/**
	 * Start audio /video capture
	 **/
	private void startMediaCapture() {
		// Guarded so a second callAnswered does not open a second recorder.
		if (!mCapturing) {
			mCapturing = true;
			// start the audio capture
			final int sampleRate = mCall.getAudioSampleRate();

			if (Build.VERSION.SDK_INT >= 9) {
			}
			try {
				// A negative result is an AudioRecord error code, turned into an exception that
				// the catch below logs.
				final int bufSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
				
				if (bufSize < 0) {
					throw new UnsupportedOperationException("Error in AudioRecord.getMinBufferSize(): " + bufSize);
				}
				
				if (DeviceUtilities.isGalaxyS2()) {
				}

				mRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);

				// Native capture and outgoing audio are enabled before recording starts, so the
				// first buffers handed over have somewhere to go.
				startAudioCapture(sampleRate, false);
				mCall.sendOutgoingAudio(true);

				Log.i(LOG_TAG, "AudioRecord.startRecording() on thread " + Thread.currentThread().getId());
				for (final StackTraceElement element : Thread.currentThread().getStackTrace()) {
					Log.i(LOG_TAG, "\t" + element + "\n");
				}
				mRecord.startRecording();
				
				// Captured locally so the thread stops and releases the recorder it was built for,
				// even after mRecord changes.
				final AudioRecord record = mRecord;
				mRecordThread = new Thread() {
					@Override
					public void run() {
						byte[] buf = new byte[bufSize];
						while (mCapturing && mRecordThread == this) {
							int bytesRead = record.read(buf, 0, buf.length);
							if (bytesRead > 0) {
								// Calculates the presentation time, e.g. the time when this audio would
								// ideally be rendered. Since pcm16 is two bytes/sample, we divide by 2
								// We use microseconds
								long presentationTime = (System.currentTimeMillis() * 1000) - ((bytesRead * 500000L) / sampleRate);

								// Example: at 8000 Hz a 320 byte read is 160 samples, so 320 *
								// 500000 / 8000 = 20000 µs is subtracted from the current time.
								handRawAudio(buf, bytesRead, presentationTime);
							}
						}
						// The record thread releases its own recorder once capture stops or a new
						// capture has replaced it; mRecord is nulled only while it is still this one.
						record.release();
						if (mRecord == record) {
							mRecord = null;
						}
					}
				};
				mRecordThread.start();
			} catch (IllegalArgumentException e) {
				// Audio failures are only logged; video setup below still runs.
				Log.e(LOG_TAG, "Failed to start audio capture: ", e);
			}catch (UnsupportedOperationException e) {
				Log.e(LOG_TAG, "Failed to start audio capture: ", e);
			}
			
			// start the video capture
			if (mCall.getCallType() == NativeCommunicatorCall.CallType.VIDEO) {
				// Without a size, video does not start here; a later setVideoSize while capturing
				// starts it through restartVideoCapture.
				if (mCaptureSize != null) {
					startVideoCapture(mCaptureSize.width, mCaptureSize.height);
				}
				
			}

			// Sent for audio calls as well as video calls.
			mCall.sendOutgoingVideo(true);
		}
	}

	/**
	 * Stop audio / video capture
	 * 
	 **/
	private void stopMediaCapture() {
		// Order matters: native capture stops first, then nulling mRecordThread ends the read loop
		// and stop() unblocks a pending read. The thread itself releases the recorder. If setup
		// failed and mRecord is null, the catch below absorbs the exception.
		if (mCapturing) {
			Log.i(LOG_TAG, "Stopping media capture");
			
			try {
				stopAudioCapture();
			} catch (Throwable t) {
				Log.e(LOG_TAG, "Exception whilst stopping audio capture", t);
			}
			
			try {
				// stop video
				if (mCall.getCallType() == NativeCommunicatorCall.CallType.VIDEO) {
					stopVideoCapture();
				}
			} catch (Throwable t) {
				Log.e(LOG_TAG, "Exception whilst stopping video capture", t);
			}
			
			mRecordThread = null;
			try {
				mRecord.stop();
			} catch (Throwable t) {
				Log.e(LOG_TAG, "Exception while stopping audio recording: ", t);
			}

			mCaptureSize = null;
			
			mCapturing = false;

			// The camera is closed on every capture stop, so the preview has to reopen it for the
			// next call.
			if (mCameraPreview != null) {
				Log.i(LOG_TAG, "Closing camera in stopMediaCapture.");
				mCameraPreview.closeCurrentCamera();
			}
		}
	}

	/**
	 * Does nothing until setVideoSize has provided a size.
	 */
	public void startVideoCapture() {
		if (mCaptureSize != null) {
			startVideoCapture(mCaptureSize.width, mCaptureSize.height);
		}
	}

	private void startMediaPlayback() {
		// Guarded so only one playback thread and AudioTrack exist at a time.
		if (!mPlaying) {
			mPlaying = true;
			// start the audio playback
			final int sampleRate = mCall.getAudioSampleRate();
			int streamType;
			if (Build.VERSION.SDK_INT >= 9) {
			}
			try {
				int bufSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
				
				if (bufSize < 0) {
					throw new UnsupportedOperationException("Error in AudioTrack.getMinBufferSize(): " + bufSize);
				}
				
				// Galaxy S devices play on the music stream; every other device uses the voice
				// call stream.
				streamType = (!DeviceUtilities.isGalaxyS()) ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;

				// The track buffer is five times the minimum to absorb jitter between writes.
				mPlayback = new AudioTrack(streamType, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, (bufSize * 5), AudioTrack.MODE_STREAM);

				Log.i(LOG_TAG, "AudioTrack.play() on thread " + Thread.currentThread().getId());
				for (final StackTraceElement element : Thread.currentThread().getStackTrace()) {
					Log.i(LOG_TAG, "\t" + element + "\n");
				}
				mPlayback.play();
				
				// From this point native code delivers remote PCM through onRemoteRawAudio into
				// mRemoteRawAudioData.
				mCall.playIncomingAudio(sampleRate, false);

				mPlaybackThread = new Thread(new Runnable() {
					@Override
					public void run() {
						// The loop checks the mPlayback field, which stopMediaPlayback nulls to
						// end it, while this local reference lets the thread stop and release the
						// track afterwards.
						AudioTrack playback = mPlayback;
						
						long startTime = 0;
						long bytesWritten = 0;
						
						while (mPlaying && mPlayback != null){
							long pollStartTime = System.currentTimeMillis();
							
							byte[] rawAudioData = null;
							
							try {
								// Time at which everything written so far would finish playing.
								// bytesWritten actually counts samples: at 8000 Hz, 800 samples
								// put the clock 100 ms after startTime. On the first pass
								// startTime is 0, so this is in the past and the poll does not
								// wait.
								long clockTime = startTime + ( (bytesWritten * 1000) / sampleRate);
								
								if (pollStartTime < clockTime) {
									// Block for data until we run out of time...
									rawAudioData = mRemoteRawAudioData.poll(clockTime - pollStartTime, TimeUnit.MILLISECONDS);
								} else {
									// We're past the clock in the write stream
									// Continue to fill the driver write queue with
									// whatever we can. We must keep track of when
									// the driver queue will empty
									rawAudioData = mRemoteRawAudioData.poll();
								}
								
							} catch (InterruptedException e) {
								Log.e(LOG_TAG, "", e);
							}
							if (rawAudioData == null) {
								// insert 30ms of silence
								final int samples =  sampleRate * 3 / 100;
								Log.i(LOG_TAG, "Insufficient data for playback, inserting 30ms of silence (" + samples + " samples)");
								rawAudioData = new byte[sampleRate * 2 * 3 / 100];
							}
							
							// We have data, can think about running the output queue...
							
							if (startTime == 0) {
								// The clock starts when the first packet or silence block is
								// written, not when the thread starts.
								startTime = System.currentTimeMillis();
							}
							
							// Microseconds, the same unit the capture side uses.
							final long presentationTime = (pollStartTime * 1000);
							
							// Through JNI, hand over the last played audio.
							handRawPlayedAudio(rawAudioData, rawAudioData.length, presentationTime);
							
							// Write it to the driver queue
							playback.write(rawAudioData, 0, rawAudioData.length);
							
							long writeCompleteTime = System.currentTimeMillis();
							
							// Each sample is 2 bytes
							bytesWritten += rawAudioData.length / 2;
							
							long nextReadTime = startTime + ((bytesWritten * 1000) / sampleRate);
							
							final long maxLatency = 200;
							// Keeps at most about 200 ms written ahead. If the next read time is
							// 500 ms after writeCompleteTime, the thread sleeps 300 ms.
							if (writeCompleteTime < (nextReadTime - maxLatency)){
								// The next write to happen after this one must take place at least
								// maxLatency from the time writeCompleteTime. So sleep until this is the case...
								try {
									Thread.sleep((nextReadTime - maxLatency) - writeCompleteTime);
								} catch (InterruptedException e) {
									Log.e(LOG_TAG, "", e);
								}
							}
						}
						// Leftover packets are dropped so the next call does not start with stale
						// audio.
						mRemoteRawAudioData.clear();
						playback.stop();
						playback.release();
					}
				});
				mPlaybackThread.start();
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "Failed to start audio playback: ", e);
			}catch (UnsupportedOperationException e) {
				Log.e(LOG_TAG, "Failed to start audio playback: ", e);
			}

			// start the video player
			mCall.playIncomingVideo();
		}
	}

	/**
	 * Stop audio / video playback
	 * 
	 **/
	private void stopMediaPlayback() {
		if (mPlaying) {
			// Native streams are stopped first. Nulling mPlayback then ends the playback thread,
			// which stops and releases the track itself.
			mCall.stopIncomingAudio();
			mCall.stopIncomingVideo();
			if (mPlayback != null) {
				mPlayback = null;
			}
			
			mPlaying = false;
		}
	}

	@Override
	protected void onRegistrationSuccess(String aor) {
		Log.i(LOG_TAG, rebrand("RegistrationSuccess(aor = " + aor + ")"));
		// The state is set before onLoginSuccess, so the listener already sees LOGGED_IN.
		setLoginState(PhoneManager.LoginState.LOGGED_IN);
		if (mLoginListener != null) {
			mLoginListener.onLoginSuccess();
		}
	}

	@Override
	protected void onRegistrationError(String aor, int errorCode, String errorMessage) {
		Log.i(LOG_TAG, rebrand("RegistrationError(aor = " + aor + ", code = " + errorCode + ", msg = " + errorMessage + ")"));
		setLoginState(PhoneManager.LoginState.LOGGED_OUT);
		mCurrentCredentials = null;
		if (mLoginListener != null) {
			PhoneLoginListener.PhoneLoginError loginError = PhoneLoginListener.PhoneLoginError.UNKNOWN;
			String errorMsg = "Login failed for an unknown reason";
			// Only this exact message together with code 403 maps to INVALID_PASSWORD_PROVIDED;
			// every other failure is reported as UNKNOWN.
			if (errorMessage.equals("Invalid password provided") && errorCode == 403) {
				loginError = PhoneLoginListener.PhoneLoginError.INVALID_PASSWORD_PROVIDED;
				errorMsg = "The password provided was invalid";
			}
			mLoginListener.onLoginError(loginError, errorMsg);
		}
	}

	@Override
	protected void onRegistrationRetry(String aor) {
		Log.i(LOG_TAG, rebrand("RegistrationRetry(aor = " + aor + ")"));
		if (mLoginListener != null) {
			// The listener hears about the retry before the state returns to LOGGING_IN.
			mLoginListener.onLoginRetry();
		}
		setLoginState(PhoneManager.LoginState.LOGGING_IN);
	}

	@Override
	protected void onIncomingCall(long callId) {
		CommunicatorCall call = (CommunicatorCall) getCall(callId);
		Log.i(LOG_TAG, rebrand("IncomingCall(uri = " + call.getFromURI() + ", user = " + call.getFromUser() + ", displayName = " + call.getFromDisplayName() + ", callType = " + call.getCallType() + ")"));
		// Only one call at a time: while mCall is set, every further incoming call is rejected as
		// busy.
		if (mCall == null) {
			// Keep the call until it is taken
			mCommunicatorCallsMap.put(callId, call);
			// notify the incoming call intent
			try {
				// Set before the intent is sent, so a call arriving during the announcement is
				// rejected. On CanceledException the call is rejected and unparked.
				mCall = call;
				Intent intent = new Intent();
				intent.putExtra(EXTRA_CALLID, callId);
				// The id travels as an extra merged into the PendingIntent, which is where
				// takeCall reads it.
				mIncomingCallIntent.send(mContext, -1, intent);
			} catch (PendingIntent.CanceledException e) {
				// no handler for incoming calls, dispose of the call
				call.rejectCall(NativeCommunicatorCall.CallEndReason.BUSY);
				mCommunicatorCallsMap.remove(callId);
			}
		} else {
			call.rejectCall(NativeCommunicatorCall.CallEndReason.BUSY);
		}
	}

	@Override
	protected void onRemoteRawAudio(byte[] rawAudioData, int length) {
		// Packets are ignored unless playback is running. Each is copied into its own array before
		// it is queued.
		if (mPlaying && mPlayback != null) {
			byte[] copy = new byte[length];
			System.arraycopy(rawAudioData, 0, copy, 0, length);
			
			// Tracks the lowest occupancy in the window. It starts at 0, so nothing is trimmed in
			// the first window.
			if (mRemoteRawAudioData.size() < mRemoteAudioMinQueueSize) {
				mRemoteAudioMinQueueSize = mRemoteRawAudioData.size();
			}
			
			// The check fires on every 61st packet. Example: if the queue never fell below 4
			// during the window, the 4 oldest packets are dropped, cutting that much standing
			// delay.
			if (mRemoteAudioPacketsSinceInterval == 60) {
				// dequeue above the minimum level
				if (mRemoteAudioMinQueueSize > 0) {
					Log.i(LOG_TAG, "Minimum queue occupancy was > 0. Dropping " + mRemoteAudioMinQueueSize + " packets");
				}
				
				for(int i = 0;i<mRemoteAudioMinQueueSize;i++){
					mRemoteRawAudioData.poll();
				}
				
				mRemoteAudioMinQueueSize = mRemoteRawAudioData.size();
				mRemoteAudioPacketsSinceInterval = 0;
			} else {
				mRemoteAudioPacketsSinceInterval++;
			}
				
			// At capacity 30 the newest packet, not the oldest, is discarded.
			if (!mRemoteRawAudioData.offer(copy)){
				Log.i(LOG_TAG, "Too many packets in queue "+mRemoteRawAudioData.size()+" dropping packet");
			}
		}
	}

	@Override
	protected void onRemoteRawImage(byte[] rawImageData, int length) {
		// Frames are dropped while no view is attached.
		if (mRemoteVideoView != null) {
			mRemoteVideoView.onFrame(rawImageData);
		}
	}
	
	@Override
	protected void onRemoteRawImageSize(int width, int height) {
		// Stored so setRemoteVideoView can give a later view the current size.
		mRemoteRawImageWidth = width;
		mRemoteRawImageHeight = height;
		if (mRemoteVideoView != null) {
			mRemoteVideoView.onFrameSize(width, height);
		}
	}

	/**
	 * Capture level reports are ignored.
	 */
	@Override
	protected void onCaptureAudioLevel(int level) {
	}

	@Override
	protected NativeCommunicatorCall newCommunicatorCall(long callId) {
		// Factory used by the native base, so calls it creates are CommunicatorCall instances
		// bound to this communicator.
		return new CommunicatorCall(this, callId);
	}

	/**
	 * Wraps the single recipient and delegates to the list overload.
	 */
	public PhoneCall placeCall(User to, NativeCommunicatorCall.CallType callType, PhoneCallListener listener) {
		List<User> userList = new ArrayList<User>();
		userList.add(to);
		return placeCall(userList, callType, listener);
	}

	/**
	 * Returns null if a call is already active, the list is empty, or the native placeCall yields
	 * no call. The name of the first user is passed along with every AOR.
	 */
	public PhoneCall placeCall(List<User> to, NativeCommunicatorCall.CallType callType, PhoneCallListener listener) {
		PhoneCall phoneCall = null;
		if (mCall == null) {
			if (to.isEmpty()) {
				// No users to place call to
				return null;
			} else {
				List<String> toAors = new ArrayList<String>();

				for (User toUser : to) {
					toAors.add(toUser.getEffectiveAor());
				}

				CommunicatorCall call = (CommunicatorCall) placeCall(toAors, callType, to.get(0).getName());

				// Assigned even when null, so a failed placement leaves the communicator free for
				// another call.
				mCall = call;
				if (mCall != null) {
					mCall.setListener(listener);
					phoneCall = new PhoneCall(mCall, to);
				}
			}
		}
		return phoneCall;
	}

	/**
	 * Media is set up for mCall, not for the argument. Playback starts before capture, and the
	 * method is synchronized with callTerminated.
	 */
	public synchronized void callAnswered(CommunicatorCall call) {
		startMediaPlayback();
		startMediaCapture();
	}

	public synchronized void callTerminated(CommunicatorCall call) {
		// Ignored for any call other than the current one, for example a rejected incoming call.
		if (mCall == call) {
			stopMediaPlayback();
			stopMediaCapture();
			mCall = null;
		}
	}
	
	/**
	 * Passes generated call logs to the internal call log listener when
	 * call log submission is enabled.
	 * 
	 * @param logs
	 * 						byte array representation of collected logs
	 * 						
	 * @param schema
	 * 						schema of the logs
	 * 
	 * @param callId		
	 * 						id of the call that was logged
	 *   
	 * 
	 *@param userAgent
	 *						user agent of the logging client
	 */
	public void callLogsGenerated(byte[] logs, String schema,String callId, String userAgent){
		
		// Forwarded only when a listener exists and submission is enabled; mPhoneManagerSettings
		// must already be set.
		if(mInternalPhoneCallLogListener != null && mPhoneManagerSettings.shouldSubmitCallLogs()){
			mInternalPhoneCallLogListener.onCallLogsGenerated(logs,schema, callId, userAgent);
		}
	}
	
}
