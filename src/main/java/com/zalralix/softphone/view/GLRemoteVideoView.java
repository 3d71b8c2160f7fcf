/*
 * Shows the remote RGB565 video on an OpenGL ES surface. The call's thread hands in frame sizes
 * and frames: onFrame copies the bytes into a direct buffer under the view's lock, marks them
 * changed and asks for a redraw. The renderer on the GL thread then uploads the changed frame into
 * a power-of-two texture and draws it as a quad, turned by whole quarter turns and fitted inside
 * the surface. Frames are accepted only between the surface being sized and being destroyed.
 */
package com.zalralix.softphone.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the RGB565 frames with OpenGL ES, rotated and letterboxed as BitmapRemoteVideoView does.
 * The frame is copied on the caller's thread and drawn on the GL thread.
 */
public class GLRemoteVideoView extends GLSurfaceView implements RemoteVideoView {
	private static final String LOG_TAG = "RemoteVideoView";
	
	private int mWidth = 192;
	private int mHeight = 144;
	
	/**
	 * The last frame, width*height*2 bytes. Guarded by this view, as are mFrameChanged and
	 * mSurfaceReady.
	 */
	private ByteBuffer mFrame = ByteBuffer.allocateDirect(mWidth * mHeight * 2);
	private boolean mFrameChanged = false;
	private boolean mSurfaceReady = false;
	
	private int mDeviceRotationDegrees = 0;
	private int mDisplayRotationDegrees = 0;
	private int mRemoteRotationDegrees = 0;

	public GLRemoteVideoView(Context context) {
		super(context);
		init();
	}

	public GLRemoteVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		setRenderer(new FrameRenderer());
		// Called after setRenderer, as GLSurfaceView requires; in this mode the renderer draws
		// only when onFrame calls requestRender or the surface changes.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}
	
	@Override
	public void setDeviceRotation(int deviceRotation) {
		// -1 leaves the last rotation in place. Other values snap to the nearest multiple of 90.
		if (deviceRotation != -1) {
			// Integer rounding to the nearest quarter turn: 80 gives 125/90*90 = 90, and 350 gives
			// 395/90*90 = 360, which the modulo in onDrawFrame treats as 0.
			mDeviceRotationDegrees = (deviceRotation + 45) / 90 * 90;
		}
	}
	
	@Override
	public void setDisplayRotationEnum(int displayRotation) {
		switch (displayRotation) {
		case Surface.ROTATION_90:
			mDisplayRotationDegrees = 90;
			break;
		case Surface.ROTATION_180:
			mDisplayRotationDegrees = 180;
			break;
		case Surface.ROTATION_270:
			mDisplayRotationDegrees = 270;
			break;
		default:
			mDisplayRotationDegrees = 0;
			break;
		}
	}
	
	@Override
	public void setRemoteRotation(int degrees) {
		mRemoteRotationDegrees = degrees;
	}

	/**
	 * Returns false while no surface exists, as BitmapRemoteVideoView does.
	 */
	@Override
	public boolean onFrame(byte[] buffer) {
		synchronized (this) {
			if (!mSurfaceReady) {
				return false;
			}
			mFrame.clear();
			// Copies at most the buffer's capacity, so a longer buffer is cut; clear() first puts
			// the position back at 0.
			mFrame.put(buffer, 0, Math.min(buffer.length, mFrame.capacity()));
			mFrameChanged = true;
		}
		requestRender();
		return true;
	}

	@Override
	public void onFrameSize(int width, int height) {
		synchronized (this) {
			mWidth = width;
			mHeight = height;
			// The buffer only grows: a smaller frame reuses the larger buffer, and the texture
			// upload reads just width*height*2 bytes of it.
			if (mFrame.capacity() < width * height * 2) {
				mFrame = ByteBuffer.allocateDirect(width * height * 2);
			}
		}
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(LOG_TAG, "surfaceDestroyed");
		synchronized (this) {
			// Cleared before the GL surface is torn down, so no further frame is accepted for it.
			mSurfaceReady = false;
		}
		super.surfaceDestroyed(holder);
	}
	
	private static FloatBuffer newFloatBuffer(int floats) {
		// Four bytes a float, in native order because GL reads the direct memory as it is.
		return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}
	
	private class FrameRenderer implements GLSurfaceView.Renderer {
		private int[] mTexture = new int[1];
		// The texture's power-of-two size; 0 until the first frame is uploaded.
		private int mTextureWidth = 0;
		private int mTextureHeight = 0;
		private int mSurfaceWidth = 0;
		private int mSurfaceHeight = 0;
		private FloatBuffer mVertices = newFloatBuffer(8);
		private FloatBuffer mTexCoords = newFloatBuffer(8);

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			Log.i(LOG_TAG, "surfaceCreated");
			gl.glClearColor(0f, 0f, 0f, 1f);
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glGenTextures(1, mTexture, 0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexture[0]);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
			// RGB565 rows are width*2 bytes, so they are only 2-byte aligned.
			gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 2);
			mTextureWidth = 0;
			mTextureHeight = 0;
			synchronized (GLRemoteVideoView.this) {
				// A new context has an empty texture, so the last frame is uploaded again.
				mFrameChanged = true;
			}
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			Log.i(LOG_TAG, "surfaceChanged");
			gl.glViewport(0, 0, width, height);
			mSurfaceWidth = width;
			mSurfaceHeight = height;
			synchronized (GLRemoteVideoView.this) {
				// Only from here on does onFrame accept frames, since drawing needs the surface
				// size set just above.
				mSurfaceReady = true;
			}
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			// Clears the bars around the letterboxed frame.
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			
			int frameWidth;
			int frameHeight;
			synchronized (GLRemoteVideoView.this) {
				frameWidth = mWidth;
				frameHeight = mHeight;
				if (frameWidth <= 0 || frameHeight <= 0) {
					return;
				}
				if (mFrameChanged) {
					if (mTextureWidth < frameWidth || mTextureHeight < frameHeight) {
						// Smallest power of two not below the size: 192 gives highestOneBit(383) =
						// 256 and 144 gives 256. The texture is reallocated only when the frame
						// outgrows it and is never shrunk; the frame then fills its top-left
						// corner.
						mTextureWidth = Integer.highestOneBit(frameWidth * 2 - 1);
						mTextureHeight = Integer.highestOneBit(frameHeight * 2 - 1);
						gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, mTextureWidth, mTextureHeight, 0,
								GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5, null);
					}
					// onFrame leaves the position after the copied bytes, and GL reads from the
					// position.
					mFrame.position(0);
					gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, frameWidth, frameHeight,
							GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5, mFrame);
					mFrameChanged = false;
				}
			}
			// Nothing has been uploaded in this context yet, so only the cleared screen shows.
			if (mTextureWidth == 0) {
				return;
			}
			
			// number of quarter turns needed to show the remote image upright, as in
			// BitmapRemoteVideoView
			int rotationNum = ((720 + mRemoteRotationDegrees - mDeviceRotationDegrees - mDisplayRotationDegrees) % 360) / 90;
			// With an odd number of quarter turns the frame's width lies along the surface's
			// height, so the sizes swap. The 720 above keeps the sum non-negative: remote 270,
			// device 90, display 0 gives 900 % 360 = 180, which is 2 turns, even, so there is no
			// swap.
			int rotatedWidth = mSurfaceWidth;
			int rotatedHeight = mSurfaceHeight;
			if (rotationNum % 2 != 0) {
				rotatedWidth = mSurfaceHeight;
				rotatedHeight = mSurfaceWidth;
			}
			// fit the frame into the rotated surface keeping its aspect ratio
			float halfWidth;
			float halfHeight;
			// Compares aspect ratios without dividing: a 192x144 frame in a rotated 480x800
			// surface gives 144*480 = 69120 < 192*800 = 153600, so the frame fills the width with
			// half sizes 240 by 180.
			if (frameHeight * rotatedWidth < frameWidth * rotatedHeight) {
				halfWidth = rotatedWidth / 2f;
				halfHeight = (float) frameHeight * rotatedWidth / frameWidth / 2f;
			} else {
				halfWidth = (float) frameWidth * rotatedHeight / frameHeight / 2f;
				halfHeight = rotatedHeight / 2f;
			}
			float u = (float) frameWidth / mTextureWidth;
			float v = (float) frameHeight / mTextureHeight;
			
			// Top left, bottom left, top right, bottom right; the frame's first row is its top.
			mVertices.clear();
			mVertices.put(new float[] { -halfWidth, halfHeight, -halfWidth, -halfHeight,
					halfWidth, halfHeight, halfWidth, -halfHeight }).position(0);
			mTexCoords.clear();
			mTexCoords.put(new float[] { 0f, 0f, 0f, v, u, 0f, u, v }).position(0);
			
			// Pixel units with the origin at the centre and y up, so a clockwise turn is negative.
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			gl.glOrthof(-mSurfaceWidth / 2f, mSurfaceWidth / 2f, -mSurfaceHeight / 2f, mSurfaceHeight / 2f, -1f, 1f);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
			// The quad was fitted to the swapped sizes, so after an odd turn its width runs along
			// the surface's height and it fits the real surface.
			gl.glRotatef(-90f * rotationNum, 0f, 0f, 1f);
			
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexture[0]);
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mVertices);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoords);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		}
	}
}
