/*
 * Wraps a native SIP and media engine in a Java object. The constructor creates the native
 * instance and keeps its handle, and it shares two playback byte arrays with it. Each public
 * method checks that handle for zero and then forwards to a static native method, passing the
 * handle first. The native side reports events through the private jni_ methods, which run the
 * subclass hooks inside try/catch so Java exceptions are logged and never returned to native code.
 * Per-call events go through getCall, which makes and caches one NativeCommunicatorCall per call
 * handle under the lock of the calls map. The local IPv4 list is sent to the engine again on
 * start, before each outgoing call and on each incoming call.
 */
package com.zalralix.softphone.internal;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.zalralix.softphone.User;
import com.zalralix.softphone.util.DeviceUtilities;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * NativeCommunicator
 * 
 * Manages SIP communication with a remote server through the native
 * communicator library. It maintains the registration as well as managing
 * calls.
 * 
 */
public abstract class NativeCommunicator {
	/**
	 * Tag for every Log call in this class; package-private so classes in the same package can
	 * share it.
	 */
	static final String LOG_TAG = "communicatorjni";
	
	static {
		// Runs once when the class is initialised, before any native method below can be reached;
		// if the library cannot be loaded, class initialisation fails with UnsatisfiedLinkError.
		System.loadLibrary("communicatorjni");
	}
	
	/**
	 * Only the ordinal reaches native code, through create, so the order of constants is the
	 * contract: FATAL is 0 and DEBUG is 5, and reordering them changes the level the engine uses.
	 */
	public enum LogLevel {
		FATAL, CRIT, ERROR, WARN, INFO, DEBUG
	};
	
	// Handle to the native communicator instance.
	long communicator;
	
	// All the NativeCommunicatorCall objects, by handle. Must be accessed
	// under lock.
	Map<Long, NativeCommunicatorCall> calls;
	
	// Buffers shared with the native code for playback of remote audio/video.
	private byte[] audioPlaybackBuffer = new byte[4096];
	/**
	 * Unlike the audio array, this one can be swapped for a larger array by
	 * jni_onRemoteRawImageSize, which then gives the new array to native code; onRemoteRawImage
	 * always receives whichever array the field holds at that moment.
	 */
	private byte[] videoPlaybackBuffer = new byte[55296];
	
	private int communicatorUsage;
	
	/**
	 * Read and written only inside the synchronized start and stop, so at most one native start or
	 * native stop runs per change of state.
	 */
	private boolean started;
	
	/**
	 * Defaults: no admin tunnel (null), an empty STUN server list and INFO logging.
	 */
	public NativeCommunicator() {
		this(null, new String[0], LogLevel.INFO);
	}
	
	/**
	 * Field initialisers run before this body, so both playback arrays exist when their references
	 * and lengths go to native create. A zero handle result is treated as failure by every method
	 * that checks it: they log an error and do nothing.
	 */
	public NativeCommunicator(String admin_tunnel, String[] stun_servers, LogLevel log_level) {
		communicator = create(audioPlaybackBuffer, audioPlaybackBuffer.length,
				videoPlaybackBuffer, videoPlaybackBuffer.length, admin_tunnel,
				stun_servers, log_level.ordinal());
		// HashMap has no locking of its own; every access in this class synchronizes on the map
		// object.
		calls = new HashMap<Long, NativeCommunicatorCall>();
	}
	
	/**
	 * Java bytes are signed, so any octet above 127 arrives negative and gets 256 (1 << 8) added.
	 * Example: 0xC0 is -64, -64 + 256 = 192, which returns "192".
	 */
	private String toUnsignedString(byte b) {
		if (b < 0)
			return Integer.toString(b + (1 << Byte.SIZE));
		
		return Integer.toString(b);
	}
	
	/**
	 * 
	 * Begin receiving voice and video calls.
	 * 
	 * @param context
	 *            Application context
	 * @param customParams
	 *            Custom parameters passed to the native communicator
	 */
	public synchronized void start(Context context, String[] customParams) {
		// Only the first call made while stopped does any work; later calls just log.
		if (!started) {
			if (communicator == 0) {
				Log.e(LOG_TAG, "Method called on null communicator.");
			} else {
				Log.i(LOG_TAG, "Starting communicator");
				// DNS servers are read from the Wi-Fi DHCP data first, and that call needs a
				// non-null context. Both the DNS list and the Neon flag go into native start
				// together.
				start(communicator, customParams,
						// Disable Neon acceleration for Galaxy Ace
						!DeviceUtilities.isGalaxyAce(), updateLocalDnsServers(context));
				Log.i(LOG_TAG, "Communicator started");
				// Runs after native start, so the engine gets the current IPv4 list once it is
				// running.
				updateLocalIpAddresses();
				// Set only on the non-zero handle path, so a failed create leaves the object
				// stopped and a later start tries again.
				started = true;
			}
		} else {
			Log.i(LOG_TAG, "Communicator already started");
		}
	}
	
	/**
	 * 
	 * Stop receiving any other calls. Also terminate any calls that are
	 * currently ongoing.
	 * 
	 * 
	 */
	public synchronized void stop() {
		if (started) {
			// Each call object's kill runs under the map lock before the engine is stopped; the
			// entries stay in the map.
			synchronized (calls) {
				for (Map.Entry<Long, NativeCommunicatorCall> entry : calls.entrySet())
					entry.getValue().kill();
			}
			
			if (communicator == 0)
				Log.e(LOG_TAG, "Method called on null communicator.");
			else {
				Log.i(LOG_TAG, "Stopping communicator");
				stop(communicator);
				Log.i(LOG_TAG, "Communicator stopped");
			// start sets started only with a non-zero handle, so this is the branch reached after
			// a successful start; clearing the flag lets a later start run again.
			started = false;
			}
		} else
			Log.i(LOG_TAG, "Communicator already stopped");
	}
	
	@Override
	protected void finalize () throws Throwable {
		try {
			if (communicator == 0)
				Log.e(LOG_TAG, "Method called on null communicator.");
			else
				delete(communicator);
		} finally {
			super.finalize();
		}
	}
	
	// "Factory" method for constructing calls (for subclasses to implement)
	protected abstract NativeCommunicatorCall newCommunicatorCall(final long communicatorCall);
	
	/**
	 * A zero handle is logged and gives null. Otherwise the cached object is returned, or the
	 * subclass factory builds one and it is stored. Lookup and insert both run under the map lock,
	 * so two threads asking for the same new handle get the same object. The factory runs while
	 * that lock is held.
	 */
	protected NativeCommunicatorCall getCall(long communicatorCall) {
		if (communicatorCall == 0) {
			Log.e(LOG_TAG, "getCall invoked with communicatorCall == 0");
			return null;
		}
		synchronized (calls) {
			NativeCommunicatorCall call = calls.get(communicatorCall);
			if (call == null) {
				call = newCommunicatorCall(communicatorCall);
				calls.put(communicatorCall, call);
			}
			return call;
		}
	}
	
	/**
	 * 
	 * Set the ICE server settings.
	 * 
	 * @param stun_server
	 *            IP of STUN server to use
	 * @param stun_port
	 *            Port of STUN server to use
	 */
	public void setIceSettings(String stun_server, int stun_port) {
		Log.i(LOG_TAG, "setIceSettings");
		
		// Same guard as every forwarding method: a zero handle means native create failed, so the
		// request is logged and dropped rather than passing 0 to native code.
		if (communicator == 0)
			Log.e(LOG_TAG, "Method called on null communicator.");
		else
			setIceSettings(communicator, stun_server, stun_port);
	}
	
	/**
	 * Enables or disables FECC.
	 * @param enabled
	 */
	public void setFeccEnabled(boolean enabled) {
		Log.i(LOG_TAG, "setFeccEnabled");
		
		if (communicator == 0)
			Log.e(LOG_TAG, "Method called on null communicator.");
		else
			setFeccEnabled(communicator, enabled);
	}
	
	/**
	 * Enables or disables NEON acceleration.
	 * 
	 * @param enabled
	 */
	public void setAllowNeon(boolean enabled) {
		// start passes its own Neon flag, worked out from the device, to native start; this method
		// sends a flag on its own, separate from that value.
		Log.i(LOG_TAG, "setAllowNeon " + (enabled ? "true" : "false"));
		
		if (communicator == 0)
			Log.e(LOG_TAG, "setAllowNeon called on null communicator.");
		else
			setAllowNeon(communicator, enabled);
	}
	
	/**
	 * 
	 * Starts the audio capture.
	 * 
	 * @param preferredSampleRate
	 *            The preferred sample rate
	 * @param useSoftwareAec
	 *            Whether to use software echo cancellation
	 */
	public void startAudioCapture(final int preferredSampleRate, final boolean useSoftwareAec) {
		// Not synchronized and not tied to the started flag; the request is forwarded as soon as
		// the handle is non-zero.
		Log.i(LOG_TAG, "startAudioCapture");
		if (communicator == 0)
			Log.e(LOG_TAG, "Method called on null communicator.");
		else
			startAudioCapture(communicator, preferredSampleRate, useSoftwareAec);
	}
	
	/**
	 * 
	 * Starts the video capture.
	 * 
	 * 
	 * @param preferredWidth
	 *            The preferred captured video width (to be closest to)
	 * @param preferredHeight
	 *            The preferred captured video height (to be closest to)
	 * 
	 */
	public void startVideoCapture(final int preferredWidth, final int preferredHeight) {
		// Logs the thread id and then one log line per stack frame, so the log shows which thread
		// and caller chain started capture.
		Log.i(LOG_TAG, "startVideoCapture in java thread " + Thread.currentThread().getId());
		StackTraceElement elements[] = Thread.currentThread().getStackTrace();
		for (StackTraceElement element : elements)
			Log.i(LOG_TAG, "\t" + element + "\n");
		if (communicator == 0)
			Log.e(LOG_TAG, "Method called on null communicator.");
		else
			startVideoCapture(communicator, preferredWidth, preferredHeight);
	}
	
	/**
	 * 
	 * Restarts the camera capture with the specified resolution
	 * 
	 * @param width
	 * @param height
	 */
	public void restartVideoCapture(final int width, final int height) {
		// Same thread and stack logging as startVideoCapture, then forwards the new width and
		// height.
		Log.i(LOG_TAG, "restartVideoCapture in java thread " + Thread.currentThread().getId());
		StackTraceElement elements[] = Thread.currentThread().getStackTrace();
		for (StackTraceElement element : elements)
			Log.i(LOG_TAG, "\t" + element + "\n");
		if (communicator == 0)
			Log.e(LOG_TAG, "Method called on null communicator.");
		else
			restartVideoCapture(communicator, width, height);
	}
	
	/**
	 * 
	 * Stops the capture of audio from the microphone.
	 * 
	 */
	public void stopAudioCapture() {
		Log.i(LOG_TAG, "stopAudioCapture");
		if (communicator == 0)
			Log.e(LOG_TAG, "Method called on null communicator.");
		else
			stopAudioCapture(communicator);
	}
	
	/**
	 * 
	 * Stops the capture of video from the camera.
	 */
	public void stopVideoCapture() {
		// Same thread and stack logging as the other video capture methods.
		Log.i(LOG_TAG, "stopVideoCapture in java thread " + Thread.currentThread().getId());
		StackTraceElement elements[] = Thread.currentThread().getStackTrace();
		for (StackTraceElement element : elements)
			Log.i(LOG_TAG, "\t" + element + "\n");
		
		if (communicator == 0)
			Log.e(LOG_TAG, "Method called on null communicator.");
		else
			stopVideoCapture(communicator);
	}
	
	/**
	 * 
	 * Register the user.
	 * 
	 * @param aor
	 *            Address of record of the user to register
	 * @param username
	 *            Username of user to register
	 * @param password
	 *            Password of the user to register with.
	 * @param deviceId
	 *            Identifier of this device
	 * @param userAgent
	 *            User agent to register with
	 * @param displayName
	 *            Display name of the user
	 * 
	 */
	public void registerUser(String aor, String username, String password, String deviceId,
			String userAgent, String displayName) {
		// Only the method name is logged here; the credentials go straight to native code.
		Log.i(LOG_TAG, "registerUser");
		if (communicator == 0)
			Log.e(LOG_TAG, "Method called on null communicator.");
		else
			registerUser(communicator, aor, username, password, deviceId, userAgent, displayName);
	}
	
	/**
	 * 
	 * Unregister the user.
	 * 
	 */
	public void unregisterUser() {
		Log.i(LOG_TAG, "unregisterUser");
		if (communicator == 0)
			Log.e(LOG_TAG, "Method called on null communicator.");
		else
			unregisterUser(communicator);
	}
	
	/**
	 * 
	 * Re-register any registrations.
	 * 
	 */
	public void reregisterUser() {
		// Takes no arguments; the native side acts on whatever registrations it already holds.
		Log.i(LOG_TAG, "reregisterUser");
		if (communicator == 0)
			Log.e(LOG_TAG, "Method called on null communicator.");
		else
			reregisterUser(communicator);
	}
	
	/**
	 * 
	 * Place a call from the registered user to the given recipients.
	 * 
	 * @param to
	 *            SIP addresses of users to send call to
	 * @param type
	 *            Type of call to initiate
	 * @param identity
	 *            The identity of the caller
	 * 
	 */
	public NativeCommunicatorCall placeCall(final List<String> to, final NativeCommunicatorCall.CallType type,
			final String identity) {
		Log.i(LOG_TAG, "placeCall");
		NativeCommunicatorCall call = null;
		if (communicator == 0)
			Log.e(LOG_TAG, "Method called on null communicator.");
		else {
			// Refreshes the local IPv4 list so the engine has current addresses before it builds
			// the outgoing call.
			updateLocalIpAddresses();
			// The recipients list becomes a String array and the call type is sent as its ordinal,
			// so the order of CallType constants is shared with native code.
			long callHandle = placeCall(communicator, to.toArray(new String[0]),
					type.ordinal(), identity);
			// Routing the new handle through getCall stores the object in the map, so later
			// callbacks such as jni_onCallPlaced find this same instance. A zero handle from
			// native gives null.
			call = getCall(callHandle);
		}
		// null when the communicator handle is zero or when native placeCall returned a zero call
		// handle.
		return call;
	}
	
	/**
	 * Pushes captured audio to the engine. Unlike the control methods, it logs only on a zero
	 * handle, not on every call.
	 */
	public void handRawAudio(final byte[] audio, final int audioLength, final long timestamp) {
		if (communicator == 0)
			Log.e(LOG_TAG, "handRawAudio called on null communicator.");
		else
			handRawAudio(communicator, audio, audioLength, timestamp);
	}
	
	/**
	 * Accepts decoded remote audio from the call.
	 * 
	 * @param pcmData
	 *            The audio playback buffer
	 * @param length
	 *            The length of the data
	 */
	protected abstract void onRemoteRawAudio(byte[] pcmData, int length);
	
	/**
	 * Same pattern as handRawAudio, for audio that has been played; the timestamp goes to native
	 * code as given.
	 */
	public void handRawPlayedAudio(byte[] audio, int length, long timestamp) {
		if (communicator == 0)
			Log.e(LOG_TAG, "handRawPlayedAudio called on null communicator.");
		else
			handRawPlayedAudio(communicator, audio, length, timestamp);
	}
	
	/**
	 * Pushes a captured frame with its capture time, frame rate and specialFields value, logging
	 * only on a zero handle.
	 */
	public void handRawImage(final byte[] image, final int length, final long captureTime,
			final int frameRate, final int specialFields) {
		if (communicator == 0)
			Log.e(LOG_TAG, "handRawImage called on null communicator.");
		else
			handRawImage(communicator, image, length, captureTime, frameRate, specialFields);
	}
	
	/**
	 * Gives 0 when the handle is zero, so a result of 0 can also mean the engine was never
	 * created.
	 */
	public double getDeviceRelativePerformanceEstimate() {
		Log.i(LOG_TAG, "getDeviceRelativePerformanceEstimate");
		double res = 0;
		if (communicator == 0)
			Log.e(LOG_TAG, "getDeviceRelativePerformanceEstimate called on null communicator.");
		else
			res = getDeviceRelativePerformanceEstimate(communicator);
		return res;
	}
	
	/**
	 * 
	 * Called when the size of the remote images changes.
	 * 
	 */
	protected abstract void onRemoteRawImageSize(int width, int height);
	
	/**
	 * Accepts a frame representing decoded remote video from the call.
	 * 
	 * @param pcmData
	 *            The video playback buffer
	 * @param length
	 *            The number of bytes in the frame
	 */
	protected abstract void onRemoteRawImage(byte pcmData[], int length);
	
	/**
	 * Sends the width and height requested for received video; both are logged before the handle
	 * check.
	 */
	public void setRequestedIncomingVideoResolution(int width, int height) {
		Log.i(LOG_TAG, "setRequestedIncomingVideoResolution " + width + " " + height);
		
		if (communicator == 0)
			Log.e(LOG_TAG, "setRequestedIncomingVideoResolution called on null communicator.");
		else
			setRequestedIncomingVideoResolution(communicator, width, height);
	}
	
	/**
	 * @param ips
	 * Set local ip addresses
	 */
	public void setLocalIpAddresses(List<String> ips) {
		// Public entry point that updateLocalIpAddresses also uses; the list becomes a String
		// array for native code.
		Log.i(LOG_TAG, "setLocalIpAddresses");
		
		if (communicator == 0)
			Log.e(LOG_TAG, "Method called on null communicator.");
		else
			setLocalIpAddresses(communicator, ips.toArray(new String[0]));
	}
	
	// Update the local IP addresses inside the library
	private void updateLocalIpAddresses() {
		try {
			List<String> ips = new ArrayList<String>();
			
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// NetworkInterface.getNetworkInterfaces returns null when no interfaces are found;
			// that case sends an empty list.
			if (null != interfaces) {
				while (interfaces.hasMoreElements()) {
				    for (Enumeration<InetAddress> enumIpAddr = interfaces.nextElement().getInetAddresses(); enumIpAddr.hasMoreElements();) {
						// Get the next ipaddress
				        InetAddress inetAddress = enumIpAddr.nextElement();
						
						if (!inetAddress.isLoopbackAddress() && !inetAddress.isAnyLocalAddress() && !inetAddress.isLinkLocalAddress()) {
							if (inetAddress instanceof Inet4Address) {
								byte[] ip = inetAddress.getAddress();
								ips.add(toUnsignedString(ip[0]) + "." + toUnsignedString(ip[1]) + "."
										+ toUnsignedString(ip[2]) + "." + toUnsignedString(ip[3]));
							}
						}
					}
				}
			}
			
			// Runs after every successful scan, even with an empty list, so the engine's list is
			// replaced with an empty one when no address qualifies.
			setLocalIpAddresses(ips);
		} catch (SocketException e) {
			Log.e(LOG_TAG, "Error!", e);
		}
	}
	
	private String[] updateLocalDnsServers(Context context) {
		List<String> ips = new ArrayList<String>();
		
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcpInfo = wm.getDhcpInfo();
		// A zero address means DHCP gave no server, so it is skipped; with neither set the method
		// returns an empty array.
		if (dhcpInfo.dns1 != 0) {
			ips.add((dhcpInfo.dns1 & 0xFF) + "." + ((dhcpInfo.dns1 >> 8) & 0xFF) + "."
					+ ((dhcpInfo.dns1 >> 16) & 0xFF) + "." + ((dhcpInfo.dns1 >> 24) & 0xFF));
		}
		if (dhcpInfo.dns2 != 0) {
			ips.add((dhcpInfo.dns2 & 0xFF) + "." + ((dhcpInfo.dns2 >> 8) & 0xFF) + "."
					+ ((dhcpInfo.dns2 >> 16) & 0xFF) + "." + ((dhcpInfo.dns2 >> 24) & 0xFF));
		}
		return ips.toArray(new String[0]);
	}
	
	// ********************************************************************************************************
	// ********************************************************************************************************
	// ****************************** CALLBACKS
	// **************************************************************
	// ********************************************************************************************************
	// ********************************************************************************************************
	
	private void jni_onRegistrationSuccess(final String user) {
		// No Java code here calls the jni_ methods; native code reaches them by name and
		// signature, so both must stay as they are. Each one catches Exception so a subclass
		// failure is logged instead of being left pending for native code.
		Log.i(LOG_TAG, "jni_onRegistrationSuccess");
		try {
			onRegistrationSuccess(user);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in onRegistrationSuccess: ", e);
		}
	}
	protected abstract void onRegistrationSuccess(String user);
	
	private void jni_onRegistrationError(final String user, int error, final String reason) {
		Log.i(LOG_TAG, "jni_onRegistrationError");
		try {
			// The error code and reason text go to the subclass unchanged.
			onRegistrationError(user, error, reason);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in onRegistrationError: ", e);
		}
	}
	protected abstract void onRegistrationError(String user, int error, String reason);
	
	/**
	 * Registration failure - will retry.
	 * 
	 * @param user
	 */
	private void jni_onRegistrationRetry(final String user) {
		Log.i(LOG_TAG, "jni_onRegistrationRetry");
		try {
			// The subclass is only notified here; any retry happens in native code.
			onRegistrationRetry(user);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in onRegistrationRetry: ", e);
		}
	}
	protected abstract void onRegistrationRetry(String user);
	
	private void jni_onIncomingCall(final long call) {
		Log.i(LOG_TAG, "jni_onIncomingCall");
		try {
			// The IPv4 list is refreshed first, so the engine holds current addresses before the
			// subclass handles the call. The subclass gets the raw handle and can turn it into an
			// object with getCall.
			updateLocalIpAddresses();
			onIncomingCall(call);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in onIncomingCall: ", e);
		}
	}
	
	protected abstract void onIncomingCall(long call);
	
	private void jni_onCaptureAudioLevel(final int level) {
		try {
			// Logs nothing on success, unlike most callbacks here.
			onCaptureAudioLevel(level);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in onCaptureAudioLevel: ", e);
		}
	}
	protected abstract void onCaptureAudioLevel(int level);
	
	// Called when the audio playback buffer holds remote audio to play
	private void jni_onRemoteRawAudio(int audioLength) {
		try {
			// Passes the same shared array each time; the length tells how many bytes at its start
			// native code has just written.
			onRemoteRawAudio(audioPlaybackBuffer, audioLength);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in onRemoteRawAudio: ", e);
		}
	}
	
	// Called to pass native image to Java
	private void jni_onRemoteRawImage(int numBytes) {
		try {
			// Reads the field now, so after a resize the subclass receives the larger array that
			// native code was given.
			this.onRemoteRawImage(videoPlaybackBuffer, numBytes);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in onRemoteRawImage: ", e);
		}
	}
	
	// Called to signal the size of an image
	private void jni_onRemoteRawImageSize(int width, int height) {
		try {
			// The subclass learns the new size before the buffer is checked.
			onRemoteRawImageSize(width, height);
			
			// Resize video playback buffer if needed
			int imageBytes = width * height * 2;
			// The size is worked out at 2 bytes per pixel, and the buffer only grows. Example:
			// 640x480 needs 614400 bytes, more than the initial 55296, so a new array is made;
			// 176x144 needs 50688 bytes and keeps the existing one.
			if (videoPlaybackBuffer.length < imageBytes) {
				// The new array and its length go to native code so it writes into the same array
				// Java reads. With a zero handle, only the Java field changes.
				videoPlaybackBuffer = new byte[imageBytes];
				if (communicator == 0)
					Log.e(LOG_TAG, "Method called on null communicator.");
				else
					setVideoPlaybackBuffer(communicator, videoPlaybackBuffer, imageBytes);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in onRemoteRawImageSize: ", e);
		}
	}
	
	private void jni_onCallTerminated(long communicatorCall, int reason) {
		Log.i(LOG_TAG, "jni_onCallTerminated");
		try {
			// getCall makes a new object if this handle has not been seen before.
			final NativeCommunicatorCall call = getCall(communicatorCall);
			if (null != call) {
				// The reason code indexes CallTerminatedReason; a value out of range throws and is
				// caught below.
				call.onCallTerminated(NativeCommunicatorCall.CallTerminatedReason.values()[reason]);
				// delete runs only after the termination hook has returned.
				call.delete();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in onCallTerminated: ", e);
		}
	}
	
	private void jni_onCallPlaced(final long communicatorCall) {
		Log.i(LOG_TAG, "jni_onCallPlaced");
		try {
			// Looks up the call object, or makes it if native code reports a handle Java has not
			// seen yet.
			NativeCommunicatorCall call = getCall(communicatorCall);
			if (null != call) {
				call.onCallPlaced();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in onCallPlaced: ", e);
		}
	}
	
	private void jni_onRemoteRinging(final long communicatorCall) {
		Log.i(LOG_TAG, "jni_onRemoteRinging");
		try {
			// Same routing through getCall as jni_onCallPlaced.
			NativeCommunicatorCall call = getCall(communicatorCall);
			if (null != call) {
				call.onRemoteRinging();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in onRemoteRinging: ", e);
		}
	}
	
	private void jni_onCallAnswered(final long communicatorCall) {
		Log.i(LOG_TAG, "jni_onCallAnswered");
		try {
			// Same routing through getCall as jni_onCallPlaced.
			NativeCommunicatorCall call = getCall(communicatorCall);
			if (null != call) {
				call.onCallAnswered();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in onCallAnswered: ", e);
		}
	}
	
	private void jni_onRemoteAudioLevel(long communicatorCall, final int level) {
		try {
			// Not logged on success, unlike most per-call callbacks.
			NativeCommunicatorCall call = getCall(communicatorCall);
			if (null != call) {
				call.onRemoteAudioLevel(level);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in onRemoteAudioLevel: ", e);
		}
	}

	/**
	 * Called by the native code on receipt of remote camera metadata
	 */
	private void jni_onRemoteCameraMetadata(final long communicatorCall,
			final int type, final int orientation) {
		Log.i(LOG_TAG, "jni_onRemoteCameraMetadata");
		try {
			// The two ints index CameraType and DeviceOrientation; an index out of range throws
			// and is caught and logged.
			getCall(communicatorCall).onRemoteCameraMetadata(NativeCommunicatorCall.CameraType.values()[type],
					NativeCommunicatorCall.DeviceOrientation.values()[orientation]);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in onRemoteCameraMetadata: ", e);
		}
	}
	
	private void jni_onCallLogsGenerated(final long communicatorCall, final byte[] logs,
			String schema, String callId, String userAgent) {
		Log.i(LOG_TAG, "jni_onCallLogsGenerated");
		try {
			// The raw log bytes and their schema, call id and user agent go to the call object
			// unchanged.
			getCall(communicatorCall).onCallLogsGenerated(logs, schema, callId, userAgent);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in onCallLogsGenerated: ", e);
		}
	}
	
	/**
	 * Called by the native code with the resolution of the video being sent.
	 */
	private void jni_onSendVideoResolution(final long communicatorCall,
			final int width, final int height) {
		Log.i(LOG_TAG, "jni_onSendVideoResolution");
		try {
			// Width and height go to the call object as received.
			getCall(communicatorCall).onSendVideoResolution(width, height);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception on onSendVideoResolution: ", e);
		}
	}
	
	private void jni_onConferenceTransferStarted(long communicatorCall) {
		Log.i(LOG_TAG, "jni_onConferenceTransferStarted");
		try {
			// No arguments besides the handle.
			getCall(communicatorCall).onConferenceTransferStarted();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in onConferenceTransferStarted: ", e);
		}
	}
	
	private void jni_onConferenceCallStarted(long communicatorCall) {
		Log.i(LOG_TAG, "jni_onConferenceCallStarted");
		try {
			// No arguments besides the handle.
			getCall(communicatorCall).onConferenceCallStarted();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in onConferenceCallStarted: ", e);
		}
	}
	
	private void jni_onConfStateUpdated(long communicatorCall, final String identity, final String rosterState,
			final String streamState, int confState) {
		Log.i(LOG_TAG, "jni_onConfStateUpdated");
		try {
			NativeCommunicatorCall call = getCall(communicatorCall);
			
			// The User constructor takes streamState, rosterState and identity in that order,
			// which is the reverse of the callback's parameter order.
			User user = new User(streamState, rosterState, identity);
			// confState indexes UserConfState; an index out of range throws and is caught below.
			user.setState(NativeCommunicatorCall.UserConfState.values()[confState]);
			
			call.onConfStateUpdated(user);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in onConferenceCallStarted: ", e);
		}
	}
	
	private void jni_onCallTypeChangeRequested(long communicatorCall, int callType) {
		Log.i(LOG_TAG, "jni_onCallTypeChangeRequested");
		try {
			// callType is the ordinal of CallType, the reverse of the mapping placeCall uses.
			getCall(communicatorCall).onCallTypeChangeRequested(NativeCommunicatorCall.CallType.values()[callType]);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in onCallTypeChangeRequested: ", e);
		}
	}
	
	private void jni_onCallTypeChanged(long communicatorCall, int callType) {
		Log.i(LOG_TAG, "jni_onCallTypeChanged");
		try {
			// Same ordinal lookup as jni_onCallTypeChangeRequested.
			getCall(communicatorCall).onCallTypeChanged(NativeCommunicatorCall.CallType.values()[callType]);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in onCallTypeChanged: ", e);
		}
	}
	
	private void jni_onCallTypeChangeFailed(long communicatorCall) {
		Log.i(LOG_TAG, "jni_onCallTypeChangeFailed");
		try {
			// No arguments besides the handle.
			getCall(communicatorCall).onCallTypeChangeFailed();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in onCallTypeChangeFailed: ", e);
		}
	}
	
	private void jni_onReceivingVideo(long communicatorCall, boolean receivingVideo) {
		Log.i(LOG_TAG, "jni_onReceivingVideo");
		try {
			// The flag goes to the call object unchanged.
			getCall(communicatorCall).onReceivingVideo(receivingVideo);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in onReceivingVideo", e);
		}
	}
	

	/**
	 * The only native method here that is not static, so native code receives this object itself;
	 * all the others identify the instance only by its handle.
	 */
	private native long create(byte[] audioPlaybackBuffer, int audioPlaybackBufferLength,
			byte[] videoPlaybackBuffer, int videoPlaybackBufferLength, String admin_tunnel,
			String[] stun_servers, int log_level);
	/**
	 * dnsServers may be empty when DHCP reported no servers.
	 */
	private static native void start(long communicator, String[] customParams, boolean allowNeon,
			String[] dnsServers);
	private static native void setIceSettings(long communicator, String stunServer,
			int stunPort);
	private static native void setLocalIpAddresses(long communicator, String[] ipAddresses);
	private static native void setFeccEnabled(long communicator, boolean enabled);
	private static native void setAllowNeon(long communicator, boolean enabled);
	private static native void startAudioCapture(long communicator, int preferredSampleRate,
			boolean useSoftwareAec);
	private static native void stopAudioCapture(long communicator);
	private static native void startVideoCapture(long communicator, int preferredWidth,
			int preferredHeight);
	private static native void stopVideoCapture(long communicator);
	private static native void restartVideoCapture(long communicator, int width, int height);
	private static native void registerUser(long communicator, String aor, String username,
			String password, String deviceId, String userAgent, String displayName);
	private static native void unregisterUser(long communicator);
	private static native void reregisterUser(long communicator);
	/**
	 * Gives the new call's handle, which placeCall passes to getCall.
	 */
	private static native long placeCall(long communicator, String[] toList, int incallType, String alternateIdentity);
	private static native void handRawAudio(long communicator, byte[] audio, int audioLength, long timestamp);
	private static native void handRawPlayedAudio(long communicator, byte[] audio, int audioLength,
			long timestamp);
	private static native void handRawImage(long communicator, byte[] image, int numBytes,
			long captureTime, int frameRate, int specialFields);
	private static native double getDeviceRelativePerformanceEstimate(long communicator);
	private static native void setRequestedIncomingVideoResolution(long communicator, int receivedVideoWidth,
			int receivedVideoHeight);
	/**
	 * Used only when the video buffer grows, to hand over the replacement array and its length.
	 */
	private static native void setVideoPlaybackBuffer(long communicator, byte[] videoPlaybackBuffer,
			int videoPlaybackBufferLength);
	/**
	 * Reached only from stop(); delete is reached only from finalize.
	 */
	private static native void stop(long communicator);
	private static native void delete(long communicator);
	// Call native methods
	static native void Call_acceptCall(long communicatorCall);
	/**
	 * Package-private so call objects in this package can act on their own handle. All take the
	 * call handle, and a few also take the communicator handle.
	 */
	static native void Call_addUser(long communicatorCall, String url);
	/**
	 * Takes both the call handle and the communicator handle, as do Call_playIncomingVideo,
	 * Call_getAudioSampleRate and the two stop-incoming methods.
	 */
	static native void Call_playIncomingAudio(long communicatorCall, long communicator, int sampleRate,
			boolean addMsgrAddr);
	static native void Call_playIncomingVideo(long communicatorCall, long communicator);
	static native int Call_getAudioSampleRate(long communicatorCall, long communicator);
	static native void Call_muteInboundAudio(long communicatorCall);
	static native void Call_unmuteInboundAudio(long communicatorCall);
	static native void Call_setAudioCaptureVolume(long communicatorCall, double level);
	static native void Call_sendRinging(long communicatorCall);
	/**
	 * The reason is sent as a plain int.
	 */
	static native void Call_rejectCall(long communicatorCall, int reason);
	static native void Call_setCallHeld(long communicatorCall, boolean held);
	static native boolean Call_getCallHeld(long communicatorCall);
	static native void Call_terminateCall(long communicatorCall);
	static native void Call_sendDtmf(long communicatorCall, char c);
	static native void Call_muteOutboundAudio(long communicatorCall);
	static native void Call_unmuteOutboundAudio(long communicatorCall);
	static native void Call_muteOutboundVideo(long communicatorCall);
	static native void Call_unmuteOutboundVideo(long communicatorCall);
	static native void Call_deleteCall(long communicatorCall);
	static native void Call_setDeviceOrientation(long communicatorCall, int orientation);
	static native String Call_getFromDisplayName(long communicatorCall);
	static native String Call_getFromUser(long communicatorCall);
	static native String Call_getFromURI(long communicatorCall);
	static native boolean Call_isConference(long communicatorCall);
	/**
	 * callType is a plain int, matching the CallType ordinals used elsewhere in this class.
	 */
	static native void Call_changeCallType(long communicatorCall, int callType);
	static native void Call_acceptCallTypeChange(long communicatorCall);
	static native void Call_rejectCallTypeChange(long communicatorCall);
	static native int Call_getCallType(long communicatorCall);
	static native void Call_stopIncomingVideo(long communicatorCall, long communicator);
	static native void Call_stopIncomingAudio(long communicatorCall, long communicator);
	static native void Call_sendOutgoingVideo(long communicatorCall, boolean send);
	static native void Call_sendOutgoingAudio(long communicatorCall, boolean send);
	static native void Call_setAudioPlaybackVolume(long communicatorCall, double level);
}
