/*
 * Looks up a device camera by facing and records how its image must be rotated and flipped.
 * getCamera first checks the per-facing overrides that setOverrideCamera stores in shared static
 * fields, and only then scans the platform cameras. With the copy constructor a caller can derive
 * an adjusted info from a detected one and install it as an override. open then opens the chosen
 * camera by its stored id.
 */
package com.zalralix.softphone.camera;

import android.hardware.Camera;

/**
 * One camera of the device: its id, which way it faces, the rotation of the video it captures
 * and of its preview, and whether each needs a half turn when the device lies on its side.
 * Rotations are in degrees. An override set for a facing replaces the detected camera.
 */
public class CameraInfo {
	public enum CameraFacing {
		FRONT_FACING,
		BACK_FACING
	}

	/**
	 * Shared by all threads; these fields are read and written only while the CameraInfo class
	 * lock is held.
	 */
	private static CameraInfo sFrontOverride = null;
	private static CameraInfo sBackOverride = null;

	private int mCameraId;
	private CameraFacing mFacing;
	private int mOrientation;
	private int mPreviewOrientation;
	private boolean mVideoFlipped;
	private boolean mPreviewFlipped;

	private CameraInfo(int cameraId, CameraFacing facing, int orientation, int previewOrientation,
			boolean videoFlipped, boolean previewFlipped) {
		mCameraId = cameraId;
		mFacing = facing;
		mOrientation = orientation;
		mPreviewOrientation = previewOrientation;
		mVideoFlipped = videoFlipped;
		mPreviewFlipped = previewFlipped;
	}

	/**
	 * A copy of base, the same camera, with the given rotations and flips.
	 */
	public CameraInfo(CameraInfo base, int orientation, int previewOrientation, boolean videoFlipped,
			boolean previewFlipped) {
		// base must not be null; only its id and facing are kept.
		this(base.mCameraId, base.mFacing, orientation, previewOrientation, videoFlipped, previewFlipped);
	}

	/**
	 * The override for the facing if one is set, else the first camera of the device that faces
	 * that way. A front camera's image is mirrored, so its preview turns the other way and its
	 * video is flipped.
	 */
	public static CameraInfo getCamera(CameraFacing facing) throws CameraException {
		// The lock covers only the override read; the hardware scan below runs without it.
		synchronized (CameraInfo.class) {
			CameraInfo override = facing == CameraFacing.FRONT_FACING ? sFrontOverride : sBackOverride;
			if (override != null) {
				return override;
			}
		}

		int wanted = facing == CameraFacing.FRONT_FACING ? Camera.CameraInfo.CAMERA_FACING_FRONT
				: Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo info = new Camera.CameraInfo();
		// Ids are tried from 0 upward and the first camera with the wanted facing wins; on a
		// device with no cameras the loop never runs and the exception follows.
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == wanted) {
				if (facing == CameraFacing.FRONT_FACING) {
					// The modulo keeps the preview angle within 0 to 359: an orientation of 270
					// gives 90, and 0 gives 360 % 360 = 0.
					return new CameraInfo(i, facing, info.orientation, (360 - info.orientation) % 360, true, false);
				}
				return new CameraInfo(i, facing, info.orientation, info.orientation, false, false);
			}
		}
		throw new CameraException("No " + facing + " camera");
	}

	/**
	 * A null info removes the override for the facing.
	 */
	public static synchronized void setOverrideCamera(CameraFacing facing, CameraInfo info) {
		if (facing == CameraFacing.FRONT_FACING) {
			sFrontOverride = info;
		} else {
			sBackOverride = info;
		}
	}

	/**
	 * Opens the camera by its stored id; the returned Camera is the caller's to release.
	 */
	public Camera open() {
		return Camera.open(mCameraId);
	}

	public CameraFacing getFacing() {
		return mFacing;
	}

	public int getOrientation() {
		return mOrientation;
	}

	public int getPreviewOrientation() {
		return mPreviewOrientation;
	}

	public boolean getVideoFlipped() {
		return mVideoFlipped;
	}

	public boolean getPreviewFlipped() {
		return mPreviewFlipped;
	}

	/**
	 * Names the camera and every value, so two infos print alike only when they describe the same
	 * camera the same way.
	 */
	@Override
	public String toString() {
		return "CameraInfo(id " + mCameraId + ", " + mFacing + ", orientation " + mOrientation
				+ ", preview " + mPreviewOrientation + ", videoFlipped " + mVideoFlipped
				+ ", previewFlipped " + mPreviewFlipped + ")";
	}
}
