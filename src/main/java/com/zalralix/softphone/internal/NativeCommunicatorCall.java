/*
 * Wraps one native call. Each control passes the stored handle to a static native method; the
 * playback methods also pass the communicator's handle. Enums cross to and from native code as
 * ordinals. Subclasses implement kill, addUser and the event methods. delete first takes the
 * wrapper out of the communicator's calls collection and then frees the native call. After that
 * the handle names no call, so delete must be the last method used on the wrapper.
 */
package com.zalralix.softphone.internal;

import com.zalralix.softphone.User;

/**
 * NativeCommunicatorCall
 * 
 * Java side of one call in the native communicator library. The controls pass the native call
 * handle to the Call_* methods of {@link NativeCommunicator}; the events arrive through the
 * abstract methods, called by the communicator's jni_ callbacks.
 * 
 */
public abstract class NativeCommunicatorCall {
	/**
	 * Values cross to native code by ordinal. Reordering or inserting entries changes their
	 * meaning there. The same holds for every enum below.
	 */
	public enum CallType {
		VOICE, VIDEO
	};
	
	/**
	 * The ordinals run from 0 for CALLTERMINATED_UNDEFINED up to 16 for
	 * CALLTERMINATED_ANSWEREDELSEWHERE.
	 */
	public enum CallTerminatedReason {
		CALLTERMINATED_UNDEFINED, CALLTERMINATED_ERROR, CALLTERMINATED_TIMEOUT,
		CALLTERMINATED_ACKNOTRECEIVED, CALLTERMINATED_REPLACED, CALLTERMINATED_LOCALCANCEL,
		CALLTERMINATED_REJECTED, CALLTERMINATED_REFERRED, CALLTERMINATED_LOCALBYE,
		CALLTERMINATED_ICEFAIL, CALLTERMINATED_CONFERENCETRANSFER, CALLTERMINATED_REMOTECANCEL,
		CALLTERMINATED_REMOTEBYE, CALLTERMINATED_REMOTEBUSY, CALLTERMINATED_REMOTEREJECTED,
		CALLTERMINATED_UNAVAILABLE, CALLTERMINATED_ANSWEREDELSEWHERE
	};
	
	public enum CallEndReason {
		REJECT, BUSY
	};
	
	public enum DeviceOrientation {
		ORI_UNKNOWN, ORI_PORTRAIT_LEFT, ORI_PORTRAIT_RIGHT, ORI_LANDSCAPE_UP, ORI_LANDSCAPE_DOWN
	};
	
	public enum CameraType {
		CAM_FRONT, CAM_REAR
	};
	
	/**
	 * Stored on a User through User.setState.
	 */
	public enum UserConfState {
		UNKNOWN, CONNECTING, CONNECTED, DISCONNECTED
	};
	
	// The communicator that owns this call.
	private NativeCommunicator mNativeCommunicator;
	
	// Handle to the native call instance.
	private long mCallHandle;
	
	/**
	 * The handle is stored without any check and passed unchanged to every native method below.
	 */
	public NativeCommunicatorCall(NativeCommunicator communicator, long communicatorCall) {
		mNativeCommunicator = communicator;
		mCallHandle = communicatorCall;
	}
	
	/**
	 * Frees the native call and forgets this wrapper, so the communicator's stop no longer
	 * reaches it.
	 */
	public void delete() {
		// Synchronizes on the communicator's calls collection itself. Because the wrapper is
		// removed first and the native call is freed second, a walk over that collection under the
		// same lock never finds a call that was already freed.
		synchronized (mNativeCommunicator.calls) {
			mNativeCommunicator.calls.remove(mCallHandle);
		}
		NativeCommunicator.Call_deleteCall(mCallHandle);
	}
	
	public abstract void kill();
	
	public abstract void addUser(User user);
	
	protected void addUserToCall(User user) {
		// Sends the effective AOR, so a user without a URI is addressed in the PhoneManager's
		// current SDK domain.
		NativeCommunicator.Call_addUser(mCallHandle, user.getEffectiveAor());
	}
	
	public void acceptCall() {
		NativeCommunicator.Call_acceptCall(mCallHandle);
	}
	
	public void rejectCall(CallEndReason reason) {
		// REJECT goes over as 0 and BUSY as 1.
		NativeCommunicator.Call_rejectCall(mCallHandle, reason.ordinal());
	}
	
	public void terminateCall() {
		NativeCommunicator.Call_terminateCall(mCallHandle);
	}
	
	public void sendRinging() {
		NativeCommunicator.Call_sendRinging(mCallHandle);
	}
	
	public String getFromURI() {
		// Each getter asks native code on every call; nothing is cached on the Java side.
		return NativeCommunicator.Call_getFromURI(mCallHandle);
	}
	
	public String getFromUser() {
		return NativeCommunicator.Call_getFromUser(mCallHandle);
	}
	
	public String getFromDisplayName() {
		return NativeCommunicator.Call_getFromDisplayName(mCallHandle);
	}
	
	public boolean isConference() {
		return NativeCommunicator.Call_isConference(mCallHandle);
	}
	
	public CallType getCallType() {
		// The native int indexes values(): 0 is VOICE, 1 is VIDEO, and any other value throws
		// ArrayIndexOutOfBoundsException.
		return CallType.values()[NativeCommunicator.Call_getCallType(mCallHandle)];
	}
	
	public void changeCallType(CallType callType) {
		NativeCommunicator.Call_changeCallType(mCallHandle, callType.ordinal());
	}
	
	public void acceptCallTypeChange() {
		NativeCommunicator.Call_acceptCallTypeChange(mCallHandle);
	}
	
	public void rejectCallTypeChange() {
		NativeCommunicator.Call_rejectCallTypeChange(mCallHandle);
	}
	
	/**
	 * The second handle of the audio and video methods below is the owning communicator's.
	 */
	public int getAudioSampleRate() {
		return NativeCommunicator.Call_getAudioSampleRate(mCallHandle, mNativeCommunicator.communicator);
	}
	
	public void playIncomingAudio(int sampleRate, boolean addMsgrAddr) {
		NativeCommunicator.Call_playIncomingAudio(mCallHandle, mNativeCommunicator.communicator,
				sampleRate, addMsgrAddr);
	}
	
	public void playIncomingVideo() {
		NativeCommunicator.Call_playIncomingVideo(mCallHandle, mNativeCommunicator.communicator);
	}
	
	public void stopIncomingAudio() {
		NativeCommunicator.Call_stopIncomingAudio(mCallHandle, mNativeCommunicator.communicator);
	}
	
	public void stopIncomingVideo() {
		NativeCommunicator.Call_stopIncomingVideo(mCallHandle, mNativeCommunicator.communicator);
	}
	
	public void sendOutgoingAudio(boolean send) {
		NativeCommunicator.Call_sendOutgoingAudio(mCallHandle, send);
	}
	
	public void sendOutgoingVideo(boolean send) {
		NativeCommunicator.Call_sendOutgoingVideo(mCallHandle, send);
	}
	
	public void muteInboundAudio() {
		NativeCommunicator.Call_muteInboundAudio(mCallHandle);
	}
	
	public void unmuteInboundAudio() {
		NativeCommunicator.Call_unmuteInboundAudio(mCallHandle);
	}
	
	public void muteOutboundAudio() {
		NativeCommunicator.Call_muteOutboundAudio(mCallHandle);
	}
	
	public void unmuteOutboundAudio() {
		NativeCommunicator.Call_unmuteOutboundAudio(mCallHandle);
	}
	
	public void muteOutboundVideo() {
		NativeCommunicator.Call_muteOutboundVideo(mCallHandle);
	}
	
	public void unmuteOutboundVideo() {
		NativeCommunicator.Call_unmuteOutboundVideo(mCallHandle);
	}
	
	public void setAudioCaptureVolume(double volume) {
		// The volume goes to native code unchanged; no range is enforced here.
		NativeCommunicator.Call_setAudioCaptureVolume(mCallHandle, volume);
	}
	
	public void setAudioPlaybackVolume(double volume) {
		NativeCommunicator.Call_setAudioPlaybackVolume(mCallHandle, volume);
	}
	
	public void setCallHeld(boolean held) {
		// Holds or resumes the call according to held; getCallHeld reads the state back from
		// native code rather than from a Java field.
		NativeCommunicator.Call_setCallHeld(mCallHandle, held);
	}
	
	public boolean getCallHeld() {
		return NativeCommunicator.Call_getCallHeld(mCallHandle);
	}
	
	public void sendDtmf(char tone) {
		// The char is passed as it is, with no check that it is a valid DTMF digit.
		NativeCommunicator.Call_sendDtmf(mCallHandle, tone);
	}
	
	public void setDeviceOrientation(DeviceOrientation orientation) {
		// Sent by ordinal, so ORI_UNKNOWN is 0 and ORI_LANDSCAPE_DOWN is 4.
		NativeCommunicator.Call_setDeviceOrientation(mCallHandle, orientation.ordinal());
	}
	
	// ********************************************************************************************************
	// ****************************** EVENTS
	// ********************************************************************************************************
	
	protected abstract void onCallTerminated(CallTerminatedReason reason);
	
	/**
	 * Subclasses supply every event handler; this class never calls them itself.
	 */
	protected abstract void onCallPlaced();
	
	protected abstract void onRemoteRinging();
	
	protected abstract void onCallAnswered();
	
	protected abstract void onRemoteAudioLevel(int normalisedLevel);
	
	/**
	 * Both values are the enums declared above, so their order must match what native code sends.
	 */
	protected abstract void onRemoteCameraMetadata(CameraType camera, DeviceOrientation orientation);
	
	protected abstract void onCallLogsGenerated(byte[] logs, String schema, String callId,
			String userAgent);
	
	protected abstract void onSendVideoResolution(int width, int height);
	
	protected abstract void onConferenceTransferStarted();
	
	protected abstract void onConferenceCallStarted();
	
	protected abstract void onCallTypeChangeRequested(CallType callType);
	
	protected abstract void onCallTypeChanged(CallType callType);
	
	protected abstract void onCallTypeChangeFailed();
	
	protected abstract void onConfStateUpdated(User user);
	
	protected abstract void onReceivingVideo(boolean receivingVideo);
}
