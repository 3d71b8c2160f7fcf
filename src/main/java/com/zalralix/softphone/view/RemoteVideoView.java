/*
 * Declares what a remote video view receives from a call: each frame and its size, and the device,
 * display and remote rotations that together decide how the frame is turned.
 */
package com.zalralix.softphone.view;

/**
 * A view that shows the remote party's video. Frames are RGB565, two bytes a pixel, of the size
 * last given to onFrameSize.
 */
public interface RemoteVideoView {
	/**
	 * Returns false when the frame could not be shown.
	 */
	public boolean onFrame(byte[] buffer);

	public void onFrameSize(int width, int height);

	/**
	 * Degrees, as an OrientationEventListener reports them; -1 keeps the last rotation.
	 */
	public void setDeviceRotation(int deviceRotation);

	/**
	 * One of the Surface.ROTATION_* values.
	 */
	public void setDisplayRotationEnum(int displayRotation);

	public void setRemoteRotation(int degrees);
}
