/*
 * Holds one camera's orientation-test corrections as plain mutable values, with the preview and
 * the sent video tracked separately; it has no behaviour beyond getters and setters.
 */
package com.dorranor.telephony.banter;

import com.zalralix.softphone.camera.CameraInfo;

/**
 * The corrections the user chose for one camera in the orientation test: the preview rotation and
 * flip, then the rotation and flip of the video actually sent.
 */
public class CameraUserInfo {
	
	/**
	 * Null until setFacing is called.
	 */
	private CameraInfo.CameraFacing mFacing;
	/**
	 * Rotations start at 0 and flips at false; the setters store any value without checking its
	 * range.
	 */
	private int mPreviewRotation = 0;
	private int mActualRotation = 0;
	/**
	 * The preview and actual pairs are independent, so the preview can be flipped while the sent
	 * video is not.
	 */
	private boolean mPreviewFlipped = false;
	private boolean mActualFlipped = false;
	
	public CameraInfo.CameraFacing getFacing() {
		return mFacing;
	}
	
	public void setFacing(CameraInfo.CameraFacing facing) {
		mFacing = facing;
	}
	
	public int getPreviewRotation() {
		return mPreviewRotation;
	}
	
	public void setPreviewRotation(int previewRotation) {
		mPreviewRotation = previewRotation;
	}
	
	public int getActualRotation() {
		return mActualRotation;
	}
	
	public void setActualRotation(int actualRotation) {
		mActualRotation = actualRotation;
	}
	
	public boolean isPreviewFlipped() {
		return mPreviewFlipped;
	}
	
	public void setPreviewFlipped(boolean previewFlipped) {
		mPreviewFlipped = previewFlipped;
	}
	
	public boolean isActualFlipped() {
		return mActualFlipped;
	}
	
	public void setActualFlipped(boolean actualFlipped) {
		mActualFlipped = actualFlipped;
	}
}
