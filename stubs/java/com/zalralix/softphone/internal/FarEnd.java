/*
 * Stand-in for the far end of a SIP call: lets a test or a try play the remote party of the
 * stand-in SIP/media engine (stubs/native/communicatorjni.c). Not part of the real engine.
 */
package com.zalralix.softphone.internal;

/**
 * The remote party of the stand-in engine. Call types are the ordinals of
 * {@link NativeCommunicatorCall.CallType} (VOICE 0, VIDEO 1).
 */
public final class FarEnd {
	// The natives live in libcommunicatorjni, which NativeCommunicator loads: use this class only
	// after a communicator exists.
	
	private FarEnd() {
	}
	
	/**
	 * Calls the newest started and logged-in communicator: jni_onIncomingCall follows from a
	 * native thread. Returns the call handle, or 0 when no communicator can take a call.
	 */
	public static native long ring(String fromUri, String fromUser, String fromName, int callType);
	
	/**
	 * Ends the call from the far side: a bye once answered, before that a cancel (incoming) or a
	 * refusal (outgoing).
	 */
	public static native void hangUp(long call);
	
	/**
	 * Asks to change the type of an answered call; jni_onCallTypeChangeRequested follows.
	 */
	public static native void requestTypeChange(long call, int callType);
	
	/**
	 * The handle of the most recently created call, placed or rung, or 0.
	 */
	public static native long lastCall();
}
