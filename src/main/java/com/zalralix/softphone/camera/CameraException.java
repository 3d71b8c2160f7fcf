/*
 * A checked exception for camera failures, built either from a message or from an underlying
 * cause.
 */
package com.zalralix.softphone.camera;

/**
 * Thrown when a camera cannot be found or opened.
 */
public class CameraException extends Exception {
	private static final long serialVersionUID = 1L;

	public CameraException(String message) {
		super(message);
	}

	public CameraException(Throwable cause) {
		super(cause);
	}
}
