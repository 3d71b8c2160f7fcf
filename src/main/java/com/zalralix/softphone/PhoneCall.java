/*
 * Wraps one CommunicatorCall as the public call handle that PhoneManager.placeCall and takeCall
 * return, forwarding accept, end, volume, mute, hold, video-view and DTMF requests straight to it.
 * Its own work is translating between the public Type and CameraOrientation enums and
 * NativeCommunicatorCall's CallType and DeviceOrientation. It also keeps the peer list and a start
 * time, which it holds itself rather than asking the wrapped call.
 */
package com.zalralix.softphone;

import com.zalralix.softphone.internal.CommunicatorCall;
import com.zalralix.softphone.internal.NativeCommunicatorCall;
import com.zalralix.softphone.view.CameraPreview;
import com.zalralix.softphone.view.RemoteVideoView;

import java.util.Date;
import java.util.List;

public class PhoneCall
{
	public enum CallDirection
	{
		OUTGOING,
		INCOMING
	}

	public enum Type
	{
		VOICE,
		VIDEO
	}

	public enum CameraType
	{
		FRONT_FACING,
		REAR_FACING
	}

	public enum CameraOrientation
	{
		LANDSCAPE_UP,
		PORTRAIT_LEFT,
		LANDSCAPE_DOWN,
		PORTRAIT_RIGHT,
		UNKNOWN
	}

	/**
	 * Every call-control method delegates here, so this must be non-null, but the constructor
	 * stores it without checking.
	 */
	private CommunicatorCall mCommunicatorCall;
	private List<User> mPeers;
	/**
	 * Stays null until setStartTime is called, because nothing else in this class assigns it.
	 */
	private Date mCallStartTime;

	/**
	 * Stores both arguments as given, and peers is kept by reference, so later changes to that
	 * list show through getPeers.
	 */
	public PhoneCall(CommunicatorCall communicatorCall, List<User> peers)
	{
		mCommunicatorCall = communicatorCall;
		mPeers = peers;
	}

	public void accept()
	{
		mCommunicatorCall.accept();
	}

	public void setStartTime(Date startTime)
	{
		mCallStartTime = startTime;
	}

	public Date getStartTime()
	{
		return mCallStartTime;
	}

	public void end()
	{
		mCommunicatorCall.end();
	}

	public void addUser(User user)
	{
		mCommunicatorCall.addUser(user);
	}

	public boolean isConference()
	{
		return mCommunicatorCall.isConference();
	}

	public void volumeUp()
	{
		mCommunicatorCall.volumeUp();
	}

	public void volumeDown()
	{
		mCommunicatorCall.volumeDown();
	}

	public void muteOutboundAudio()
	{
		mCommunicatorCall.muteOutboundAudio();
	}

	public void unmuteOutboundAudio()
	{
		mCommunicatorCall.unmuteOutboundAudio();
	}

	public void muteInboundAudio()
	{
		mCommunicatorCall.muteInboundAudio();
	}

	public void unmuteInboundAudio()
	{
		mCommunicatorCall.unmuteInboundAudio();
	}

	public void muteOutboundVideo()
	{
		mCommunicatorCall.muteOutboundVideo();
	}

	public void unmuteOutboundVideo()
	{
		mCommunicatorCall.unmuteOutboundVideo();
	}

	public void setCallHeld(boolean hold)
	{
		mCommunicatorCall.setCallHeld(hold);
	}

	public boolean getCallHeld()
	{
		return mCommunicatorCall.getCallHeld();
	}

	/**
	 * Translates the wrapped call's CallType value by value, so VOICE gives Type.VOICE and VIDEO
	 * gives Type.VIDEO. Any other value yields null, so callers must allow for a null result.
	 */
	public Type getType()
	{
		Type type = null;

		// NOTE: Maps the NativeCommunicatorCall.CallType to external
		// PhoneCall.Type...

		switch (mCommunicatorCall.getCallType()) {
			case VOICE:
				type = Type.VOICE;
				break;

			case VIDEO:
				type = Type.VIDEO;
				break;

			default:
				type = null;
				break;
		}

		return type;
	}

	/**
	 * A null type throws NullPointerException at the switch before anything reaches the wrapped
	 * call; otherwise, for example, VIDEO is passed on as NativeCommunicatorCall.CallType.VIDEO.
	 */
	public void changeCallType(PhoneCall.Type type)
	{
		// NOTE: Maps from the external PhoneCall.Type to the
		// NativeCommunicatorCall.CallType...

		switch (type) {
			case VIDEO:
				mCommunicatorCall
				    .changeCallType(NativeCommunicatorCall.CallType.VIDEO);
				break;

			case VOICE:
				mCommunicatorCall
				    .changeCallType(NativeCommunicatorCall.CallType.VOICE);

			default:
			break;
		}
	}

	public void acceptCallTypeChange()
	{
		mCommunicatorCall.acceptCallTypeChange();
	}

	public void rejectCallTypeChange()
	{
		mCommunicatorCall.rejectCallTypeChange();
	}

	/**
	 * Returns the same list held since construction, not a copy.
	 */
	public List<User> getPeers()
	{
		return mPeers;
	}

	public void setRemoteVideoView(RemoteVideoView remoteVideoView)
	{
		mCommunicatorCall.setRemoteVideoView(remoteVideoView);
	}

	public void setCameraPreview(CameraPreview cameraPreview)
	{
		mCommunicatorCall.setCameraPreview(cameraPreview);
	}

	public void setAudioCaptureVolume(double volume)
	{
		mCommunicatorCall.setAudioCaptureVolume(volume);
	}

	public void setAudioPlaybackVolume(double volume)
	{
		mCommunicatorCall.setAudioPlaybackVolume(volume);
	}

	public void setSpeakerPhone(boolean enable)
	{
		mCommunicatorCall.setSpeakerPhone(enable);
	}

	/**
	 * Each of the five values maps onto the ORI_ constant of the same name, so for example
	 * PORTRAIT_LEFT becomes ORI_PORTRAIT_LEFT. A null argument throws NullPointerException at the
	 * switch.
	 */
	public void setDeviceOrientation(CameraOrientation cameraOrientation)
	{
		// NOTE: We simply map from the externally-visible
		// CameraOrientation to the internal DeviceOrientation.

		switch (cameraOrientation) {
			case LANDSCAPE_DOWN:
				mCommunicatorCall
				    .setDeviceOrientation(NativeCommunicatorCall.DeviceOrientation.ORI_LANDSCAPE_DOWN);
				break;

			case LANDSCAPE_UP:
				mCommunicatorCall
				    .setDeviceOrientation(NativeCommunicatorCall.DeviceOrientation.ORI_LANDSCAPE_UP);
				break;

			case PORTRAIT_LEFT:
				mCommunicatorCall
				    .setDeviceOrientation(NativeCommunicatorCall.DeviceOrientation.ORI_PORTRAIT_LEFT);
				break;


			case PORTRAIT_RIGHT:
				mCommunicatorCall
				    .setDeviceOrientation(NativeCommunicatorCall.DeviceOrientation.ORI_PORTRAIT_RIGHT);
				break;
			
			case UNKNOWN:
				mCommunicatorCall
				    .setDeviceOrientation(NativeCommunicatorCall.DeviceOrientation.ORI_UNKNOWN);
				break;
		}
	}
	
	/**
	 * Passes the character through unchanged, with no check here that it is a valid DTMF digit.
	 */
	public void sendDtmf(char tone)
	{
		mCommunicatorCall.sendDtmf(tone);
	}
}
