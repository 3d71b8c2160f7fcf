/*
 * Lets a call connect the camera preview to a communicator, ask for a capture size and close the
 * camera.
 */
package com.zalralix.softphone.view;

import com.zalralix.softphone.internal.Communicator;

/**
 * The local camera preview of a call. While a communicator is set, the captured frames go to
 * it.
 */
public interface CameraPreview {
	public void setCommunicator(Communicator communicator);

	public void onDesiredCaptureSize(int widthPixels, int heightPixels);

	public void closeCurrentCamera();
}
