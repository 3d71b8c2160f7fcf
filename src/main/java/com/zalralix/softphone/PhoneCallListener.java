/*
 * Declares the callbacks a caller hands to PhoneManager.placeCall or takeCall to follow a call:
 * remote ringing and answer, conference changes, call-type change requests and their outcome,
 * remote camera metadata, video reception, failure and remote ending.
 */
package com.zalralix.softphone;

public interface PhoneCallListener
{
	public void onRemoteRinging();

	public void onAnswered();

	public void onConferenceCallStarted();

	public void onConferenceTransferStarted();

	public void onConferenceStateChanged(User user);

	public void onTypeChangeRequested(PhoneCall.Type newType);

	public void onTypeChanged(PhoneCall.Type newType);

	public void onTypeChangeFailed();

	public void onRemoteCameraMetadata(PhoneCall.CameraType cameraType,
	        PhoneCall.CameraOrientation cameraOrientation);

	public void onReceivingVideo(boolean isReceiving);

	public enum CallErrorCode
	{
		GENERAL_FAILURE
	}

	/**
	 * GENERAL_FAILURE is the only error code defined, so errorMessage carries any further detail.
	 */
	public void onFailed(CallErrorCode errorCode, String errorMessage);

	public enum CallEndReason
	{
		REMOTE_BUSY,
		REMOTE_UNAVAILABLE,
		REMOTE_REJECTED,
		REMOTE_HUNGUP,
		ANSWERED_ELSEWHERE
	}

	public void onRemoteEnded(CallEndReason callEndReason);
}
