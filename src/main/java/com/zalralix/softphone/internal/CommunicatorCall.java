package com.zalralix.softphone.internal;

import android.util.Log;

import com.zalralix.softphone.PhoneCall;
import com.zalralix.softphone.PhoneCallListener;
import com.zalralix.softphone.User;
import com.zalralix.softphone.view.CameraPreview;
import com.zalralix.softphone.view.RemoteVideoView;

/**
 * High-level Java wrapper around a native call.
 * <p>
 * The native work is done by the base {@link NativeCommunicatorCall} class.
 * This class tracks the call state, drives the state transitions in response
 * to native events and user actions, and forwards call events to the attached
 * {@link PhoneCallListener}.
 */
public class CommunicatorCall extends NativeCommunicatorCall {
	/**
	 * Logging tag string for use with the Android {@link Log}.
	 */
	private static final String LOG_TAG = "CommunicatorCall";

	/**
	 * Track call state.
	 */
	enum State {
		/** Call initialised but nothing delivered/actioned yet. */
		START,
		/** Call does not yet know remote parties accept/reject status (i.e. between placing a call and first progress response). */
		CONNECTING,
		/** A call is locally ringing (i.e. we got a new incoming call and signalled ringing). */
		RINGING,
		/** A call is remotely ringing (i.e. we placed a call and the remote side signalled that it is ringing). */
		RINGING_REMOTE,
		/** Call is in progress. */
		IN_PROGRESS,
		/** Call is terminating. */
		TERMINATING,
		/** Object represents a terminated call. */
		TERMINATED,
		/** Object in a failed state. */
		FAILED
	};

	/**
	 * The current call state.
	 */
	private State mState;

	/**
	 * Reference to parent {@link Communicator} object.
	 */
	private Communicator mCommunicator;

	/**
	 * Point to the user delegate who's methods are called when events occur
	 * involving this call (see the {@link PhoneCallListener} documentation).
	 */
	private PhoneCallListener mListener;

	/**
	 * Volume level for audio output.
	 */
	private double mPlaybackVolume = 1.0;

	/**
	 * Constructor that takes in a parent communicator object and native call
	 * handle.
	 */
	public CommunicatorCall(Communicator communicator, long callPtr) {
		super(communicator, callPtr);

		mCommunicator = communicator;
		// Every call begins in START; sendRinging (incoming) or onCallPlaced (outgoing) moves it
		// on.
		mState = State.START;
	}

	/**
	 * Set the listener to use with this call.
	 */
	public void setListener(PhoneCallListener listener) {
		mListener = listener;
	}

	/**
	 * Accessor method for the current call listener.
	 */
	public PhoneCallListener getListener() {
		return mListener;
	}

	/**
	 * All state changes go through here with no checks of their own; the callers' switches decide
	 * which transitions are allowed.
	 */
	private void setState(State state) {
		mState = state;
	}

	/**
	 * Accept a locally ringing call. Does nothing in any other state.
	 */
	public void accept() {
		// Moves straight to IN_PROGRESS without waiting for onCallAnswered.
		States: switch (mState) {
			case RINGING:
				super.acceptCall();
				setState(State.IN_PROGRESS);
				break States;
			default:
				break;
		}
	}

	/**
	 * End the call. A locally ringing call is rejected, a connecting, remotely
	 * ringing or in-progress call is terminated; other states are left alone.
	 */
	public void end() {
		// Both active branches notify the communicator and switch to TERMINATING before the native
		// call is told to end. The native termination event that follows then lands in the
		// TERMINATING case of onCallTerminated, which neither calls callTerminated again nor
		// reports to the listener.
		States: switch (mState) {
			case RINGING:
				mCommunicator.callTerminated(this);
				setState(State.TERMINATING);
				// A locally ringing call was never accepted, so it is rejected rather than
				// terminated.
				super.rejectCall(CallEndReason.REJECT);
				break States;
			case CONNECTING:
			case RINGING_REMOTE:
			case IN_PROGRESS:
				mCommunicator.callTerminated(this);
				setState(State.TERMINATING);
				super.terminateCall();
				break States;

			case START:
			case TERMINATING:
			case TERMINATED:
			case FAILED:
				break;
		}
	}

	/**
	 * Bump up the playback volume level.
	 */
	public void volumeUp() {
		// Clamped to at most 1.0 in steps of 0.1, working from the tracked value; a direct
		// setAudioPlaybackVolume call does not update it. From full volume, one up stays at 1.0,
		// and three downs give about 0.7 rather than exactly 0.7 because of double rounding.
		mPlaybackVolume = Math.min(mPlaybackVolume + 0.1, 1.0);
		setAudioPlaybackVolume(mPlaybackVolume);
	}

	/**
	 * Bump down the playback volume level.
	 */
	public void volumeDown() {
		// Clamped at 0.0, so further downs keep sending 0.0.
		mPlaybackVolume = Math.max(mPlaybackVolume - 0.1, 0.0);
		setAudioPlaybackVolume(mPlaybackVolume);
	}

	/**
	 * Tear down the call as {@link #end()} does and then report a general
	 * failure to the listener.
	 */
	@Override
	public void kill() {
		// Same teardown as end(); the two switches must stay in step for onCallTerminated to see
		// TERMINATING afterwards.
		States: switch (mState) {
			case RINGING:
				mCommunicator.callTerminated(this);
				setState(State.TERMINATING);
				super.rejectCall(CallEndReason.REJECT);
				break States;

			case CONNECTING:
			case RINGING_REMOTE:
			case IN_PROGRESS:
				mCommunicator.callTerminated(this);
				setState(State.TERMINATING);
				super.terminateCall();
				break States;

			case START:
			case TERMINATING:
			case TERMINATED:
			case FAILED:
				break;
		}

		// The listener is told in every state, even if nothing was torn down.
		if(null != mListener) {
			mListener.onFailed(PhoneCallListener.CallErrorCode.GENERAL_FAILURE, "Call ended");
		}
	}

	/**
	 * Add a user to the existing call, forming a conference. If the call is
	 * not in progress, this method does nothing.
	 */
	@Override
	public void addUser(User user) {
		States: switch (mState) {
			case IN_PROGRESS:
				addUserToCall(user);
				break States;
			default:
				break;
		}
	}

	/*
	 * Internal event handlers.
	 */
	/**
	 * As the name suggests, this method gets called when a native event signals
	 * that a call has been terminated.
	 */
	@Override
	protected void onCallTerminated(CallTerminatedReason reason) {
		Log.i(LOG_TAG, "onCallTerminated()");
		States: switch (mState) {
			case START:
			case CONNECTING:
			case RINGING_REMOTE:
			case RINGING:
			case IN_PROGRESS:
				// This branch is reached only when end() and kill() have not already run, so the
				// communicator hears of each call ending once.
				mCommunicator.callTerminated(this);

				// Local reasons such as LOCALBYE are reported as failures because they arrive here
				// only when the call was not ended through end() or kill().
				Reasons: switch (reason) {
					case CALLTERMINATED_UNDEFINED:
					case CALLTERMINATED_ERROR:
					case CALLTERMINATED_TIMEOUT:
					case CALLTERMINATED_ACKNOTRECEIVED:
					case CALLTERMINATED_REPLACED:
					case CALLTERMINATED_LOCALCANCEL:
					case CALLTERMINATED_REJECTED:
					case CALLTERMINATED_REFERRED:
					case CALLTERMINATED_LOCALBYE:
					case CALLTERMINATED_ICEFAIL:
					case CALLTERMINATED_CONFERENCETRANSFER:
						if(mListener != null) {
							mListener.onFailed(PhoneCallListener.CallErrorCode.GENERAL_FAILURE, "Call failed");
						}
						break Reasons;

					case CALLTERMINATED_REMOTECANCEL:
					case CALLTERMINATED_REMOTEBYE:
						if(mListener != null) {
							mListener.onRemoteEnded(PhoneCallListener.CallEndReason.REMOTE_HUNGUP);
						}
						break Reasons;

					case CALLTERMINATED_REMOTEBUSY:
						if(mListener != null) {
							mListener.onRemoteEnded(PhoneCallListener.CallEndReason.REMOTE_BUSY);
						}
						break Reasons;

					case CALLTERMINATED_REMOTEREJECTED:
						if(mListener != null) {
							mListener.onRemoteEnded(PhoneCallListener.CallEndReason.REMOTE_REJECTED);
						}
						break Reasons;

					case CALLTERMINATED_UNAVAILABLE:
						if(mListener != null) {
							mListener.onRemoteEnded(PhoneCallListener.CallEndReason.REMOTE_UNAVAILABLE);
						}
						break Reasons;

					case CALLTERMINATED_ANSWEREDELSEWHERE:
						if(mListener != null) {
							mListener.onRemoteEnded(PhoneCallListener.CallEndReason.ANSWERED_ELSEWHERE);
						}
						break;
				}

				setState(State.TERMINATED);
				break States;

			// No listener callback here: end() promised none and kill() has already sent onFailed.
			case TERMINATING:
				setState(State.TERMINATED);
				break States;

			// A repeated termination event is logged and otherwise ignored.
			case TERMINATED:
			case FAILED:
				Log.w(LOG_TAG, "onCallTerminated whilst in state " + mState.name());
				break;
		}
	};

	/**
	 * Event handler for confirmation that a call has been placed.
	 */
	@Override
	protected void onCallPlaced() {
		// Outgoing calls leave START here. Only CONNECTING is advanced by onRemoteRinging, so this
		// event must come first.
		States: switch (mState) {
			case START:
				setState(State.CONNECTING);
				break States;

			case RINGING:
			case CONNECTING:
			case RINGING_REMOTE:
			case IN_PROGRESS:
			case TERMINATING:
			case TERMINATED:
			case FAILED:
				Log.w(LOG_TAG, "onCallPlaced() whilst in state " + mState.name());
				break;
		}

	};

	/**
	 * Signal to the remote side that this new incoming call is ringing
	 * locally.
	 * */
	@Override
	public void sendRinging() {
		// Incoming calls go from START to RINGING, the only state accept() acts on. The native
		// ringing signal is sent before the state changes.
		States: switch (mState) {
			case START:
				super.sendRinging();

				setState(State.RINGING);
				break States;

			case RINGING:
			case CONNECTING:
			case RINGING_REMOTE:
			case IN_PROGRESS:
			case TERMINATING:
			case TERMINATED:
			case FAILED:
				Log.w(LOG_TAG, "sendRinging() whilst in state " + mState.name());
				break;
		}
	}

	/**
	 * For an outgoing call, when the remote side signals that it is ringing.
	 */
	@Override
	protected void onRemoteRinging() {
		States: switch (mState) {
			// Remote ringing is reported once; a repeat in RINGING_REMOTE is only logged.
			case CONNECTING:
				setState(State.RINGING_REMOTE);
				if(mListener != null) {
					mListener.onRemoteRinging();
				}
				break States;

			case RINGING:
			case START:
			case RINGING_REMOTE:
			case TERMINATING:
			case IN_PROGRESS:
			case TERMINATED:
			case FAILED:
				Log.w(LOG_TAG, "onRemoteRinging() whilst in state " + mState.name());
				break;
		}
	};

	/**
	 * Called when a call has been answered.
	 */
	@Override
	protected void onCallAnswered() {
		Log.i(LOG_TAG, "onCallAnswered()");
		// The communicator is told before the state check, so it hears of the answer even in
		// states where the listener does not.
		mCommunicator.callAnswered(this);

		States: switch (mState) {
			case RINGING:
			case CONNECTING:
			case RINGING_REMOTE:
				setState(State.IN_PROGRESS);
				if(mListener != null) {
					mListener.onAnswered();
				}
				break States;

			case START:
			// After a local accept() the state is already IN_PROGRESS, so an answer event for that
			// call ends up here and onAnswered is not sent.
			case IN_PROGRESS:
			case TERMINATING:
			case TERMINATED:
			case FAILED:
				Log.w(LOG_TAG, "onCallAnswered() whilst in state " + mState.name());
				break;
		}
	}

	@Override
	protected void onRemoteAudioLevel(int normalisedLevel) {
		// Do nothing.
	}

	@Override
	protected void onRemoteCameraMetadata(CameraType camera, DeviceOrientation orientation) {
		// These defaults stand when the native value matches no case below.
		PhoneCall.CameraType cameraType = PhoneCall.CameraType.FRONT_FACING;
		PhoneCall.CameraOrientation cameraOrientation = PhoneCall.CameraOrientation.UNKNOWN;

		// Convert from NativeCommunicatorCall version.
		Camera: switch(camera) {
			case CAM_FRONT:
				cameraType = PhoneCall.CameraType.FRONT_FACING;
				break Camera;

			case CAM_REAR:
				cameraType = PhoneCall.CameraType.REAR_FACING;
				break;
		}

		Orientation: switch(orientation) {
			case ORI_PORTRAIT_RIGHT:
				cameraOrientation = PhoneCall.CameraOrientation.PORTRAIT_RIGHT;
				break Orientation;

			case ORI_LANDSCAPE_UP:
				cameraOrientation = PhoneCall.CameraOrientation.LANDSCAPE_UP;
				break;

			case ORI_PORTRAIT_LEFT:
				cameraOrientation = PhoneCall.CameraOrientation.PORTRAIT_LEFT;
				break;

			case ORI_LANDSCAPE_DOWN:
				cameraOrientation = PhoneCall.CameraOrientation.LANDSCAPE_DOWN;
				break;

			case ORI_UNKNOWN:
				cameraOrientation = PhoneCall.CameraOrientation.UNKNOWN;
				break;
		}

		if(null != mListener) {
			mListener.onRemoteCameraMetadata(cameraType, cameraOrientation);
		}
	}

	@Override
	protected void onCallLogsGenerated(byte[] logs, String schema, String callId, String userAgent) {
		mCommunicator.callLogsGenerated(logs, schema, callId, userAgent);
	}

	/**
	 * Set the view that renders the remote party's video; delegates to the
	 * parent communicator.
	 * 
	 * @param videoView
	 *            The view for the remote video.
	 */
	public void setRemoteVideoView(RemoteVideoView videoView) {
		mCommunicator.setRemoteVideoView(videoView);
	}

	@Override
	public void setAudioCaptureVolume(double volume) {
		super.setAudioCaptureVolume(volume);
	}

	@Override
	public void setAudioPlaybackVolume(double volume) {
		super.setAudioPlaybackVolume(volume);
	}

	/**
	 * Enable or disable the speakerphone (typically for mobile platforms).
	 * 
	 * @param enableSpeakerphone
	 *            <code>true</code> to enable the speakerphone or
	 *            <code>false</code> to disable.
	 */
	public void setSpeakerPhone(boolean enableSpeakerphone) {
		mCommunicator.setSpeakerPhone(enableSpeakerphone);
	}

	/**
	 * Attach the local preview view that shows the user a preview of the
	 * video being captured from the camera. A <code>null</code> view is
	 * ignored.
	 * 
	 * @param previewView
	 *            The container for the local preview.
	 */
	public void setCameraPreview(CameraPreview previewView) {
		if(null != previewView) {
			previewView.setCommunicator(mCommunicator);
			mCommunicator.setCameraPreview(previewView);
		}
	}

	@Override
	public void setDeviceOrientation(DeviceOrientation orientation) {
		super.setDeviceOrientation(orientation);
	}

	/**
	 * Called with the video resolution to send; passes it on to the
	 * communicator as the desired capture size.
	 */
	@Override
	protected void onSendVideoResolution(int width, int height) {
		mCommunicator.onDesiredCaptureSize(width, height);
	}

	/*
	 * Communicator event handlers.
	 */
	@Override
	protected void onConferenceTransferStarted() {
		if(null != mListener) {
			mListener.onConferenceTransferStarted();
		}
	}

	@Override
	protected void onConferenceCallStarted() {
		if(null != mListener) {
			mListener.onConferenceCallStarted();
		}
	}

	@Override
	protected void onCallTypeChangeRequested(CallType callType) {
		if(null != mListener) {
			PhoneCall.Type requestedType = callType == CallType.VIDEO ? PhoneCall.Type.VIDEO : PhoneCall.Type.VOICE;
			mListener.onTypeChangeRequested(requestedType);
		}
	}

	@Override
	protected void onCallTypeChanged(CallType callType) {
		// Any type other than VIDEO stops capture and is reported as VOICE. Capture changes even
		// when no listener is attached.
		if (callType == CallType.VIDEO) {
			mCommunicator.startVideoCapture();
		} else {
			mCommunicator.stopVideoCapture();
		}

		if(null != mListener) {
			PhoneCall.Type requestedType = callType == CallType.VIDEO ? PhoneCall.Type.VIDEO : PhoneCall.Type.VOICE;
			mListener.onTypeChanged(requestedType);
		}
	}

	@Override
	protected void onCallTypeChangeFailed() {
		if(null != mListener) {
			mListener.onTypeChangeFailed();
		}
	}

	@Override
	protected void onConfStateUpdated(User user) {
		if(null != mListener) {
			mListener.onConferenceStateChanged(user);
		}
	}

	@Override
	protected void onReceivingVideo(boolean incomingVideo) {
		if(null != mListener) {
			mListener.onReceivingVideo(incomingVideo);
		}
	}
}
