/*
 * Draws remote video frames onto a SurfaceView. Each RGB 565 frame buffer is copied into a bitmap,
 * turned by quarter turns to cancel the remote, device and display rotations, scaled to fit the
 * canvas with its aspect ratio kept, and posted. surfaceCreated stores the holder and
 * surfaceDestroyed clears it. onFrame and surfaceDestroyed lock on the view, so a frame already
 * drawing finishes before the holder is dropped. onFrameSize sets the frame dimensions that sizing
 * and scaling use.
 */
package com.zalralix.softphone.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.nio.ByteBuffer;

public class BitmapRemoteVideoView extends SurfaceView implements RemoteVideoView, SurfaceHolder.Callback {
	private static final String LOG_TAG = "RemoteVideoView";
	
	private int mWidth = 192;
	private int mHeight = 144;
	
	private SurfaceHolder mHolder;

	private int mFps = 0;
	private long mFpsTime = 0;
	private long mLastFpsTime = 0;
	private static final long FPS_INTERVAL = 10000;

	/**
	 * RGB 565 takes two bytes per pixel, so a frame buffer must hold at least width times height
	 * times two bytes.
	 */
	private Bitmap mBitmap = Bitmap.createBitmap(mWidth, mHeight, Config.RGB_565);
	private ByteBuffer mByteBuffer = null;
	
	private int mDeviceRotationDegrees = 0;
	private int mDisplayRotationDegrees = 0;
	private int mRemoteRotationDegrees = 0;

	public BitmapRemoteVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}
	
	@Override
    public void setDeviceRotation(int deviceRotation) {
        // A value of -1 is ignored and keeps the last rotation.
        if (deviceRotation != -1) {
            // snap to the nearest multiple of 90 degrees
            deviceRotation = (deviceRotation + 45) / 90 * 90;
            if (mDeviceRotationDegrees != deviceRotation) {
                mDeviceRotationDegrees = deviceRotation;
            }
        }
    }
	
	@Override
	public void setDisplayRotationEnum(int displayRotation) {
	    switch (displayRotation) {
        case Surface.ROTATION_0:
            mDisplayRotationDegrees = 0;
            break;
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
        if (mRemoteRotationDegrees != degrees) {
            mRemoteRotationDegrees = degrees;
        }
    }

	@Override
	public boolean onFrame(byte[] buffer) {
		synchronized(this){
			if (mHolder != null) {

				Canvas canvas = mHolder.lockCanvas();
				
				canvas.drawColor(Color.BLACK);
				
				// The wrapper is reused while the same array arrives. Rewinding is still needed
				// because the copy advances its position.
				if (mByteBuffer == null || mByteBuffer.array() != buffer) {
					mByteBuffer = ByteBuffer.wrap(buffer);
				}
				mByteBuffer.rewind();

				// A frame smaller than the bitmap throws here: the canvas is posted first so the
				// surface is not left locked for later frames.
				try {
					mBitmap.copyPixelsFromBuffer(mByteBuffer);
				} catch (RuntimeException e) {
					mHolder.unlockCanvasAndPost(canvas);
					throw e;
				}
				
				int canvasWidth = canvas.getWidth();
				int canvasHeight = canvas.getHeight();
				
				// number of quarter turns needed to show the remote image upright
				int rotationNum = ((720 + mRemoteRotationDegrees - mDeviceRotationDegrees - mDisplayRotationDegrees) % 360) / 90;
				canvas.rotate(rotationNum * 90, canvasWidth / 2, canvasHeight / 2);
				int rotatedWidth = canvasWidth;
				int rotatedHeight = canvasHeight;
				int offsetSize = 0;
				// With an odd number of quarter turns, width and height swap. The rotation is
				// about the canvas centre, so the rectangle is shifted by half the size
				// difference. A 480x800 canvas gives an offset of 160 and a rotated size of
				// 800x480.
				if (rotationNum % 2 != 0) {
				    offsetSize = (canvasHeight - canvasWidth) / 2;
                    rotatedWidth = canvasHeight;
                    rotatedHeight = canvasWidth;
				}
				// fit the frame into the rotated canvas keeping its aspect ratio
				Rect targetRect;
				// The aspect ratios are compared by cross-multiplying. A 192x144 frame on 800x480
				// gives 115200 against 92160, so the else branch runs: the width is 640 and the
				// frame is centred at x = 80.
				if (mHeight * rotatedWidth < mWidth * rotatedHeight) {
				    int trHeight = mHeight * rotatedWidth / mWidth;
				    int startY = (rotatedHeight - trHeight) / 2;
				    targetRect = new Rect(
				            0 - offsetSize, startY + offsetSize,
				            rotatedWidth - offsetSize, startY +  offsetSize + trHeight);
				} else {
				    int trWidth = mWidth * rotatedHeight / mHeight;
				    int startX = (rotatedWidth - trWidth) / 2;
				    targetRect = new Rect(
				            startX - offsetSize, 0 +  offsetSize,
				            startX + trWidth - offsetSize, 0 +  offsetSize + rotatedHeight);
				}
				
				Paint paint = new Paint();
				canvas.drawBitmap(mBitmap, null, targetRect, paint);
                
				long time = System.currentTimeMillis();
				
				mFps++;
				// The first frame starts a ten-second counting window.
				if (mFpsTime == 0) {
					mLastFpsTime = time;
					mFpsTime = time + FPS_INTERVAL;
				}
				
				// After the window passes, the average rate over the window is logged and the next
				// window begins where this one ended.
				if (mFpsTime < time) {
					Log.e(LOG_TAG, "fps = " + ((1000.0 * mFps)/(mFpsTime - mLastFpsTime)) + ", canvas = (" + canvas.getWidth() + ", " + canvas.getHeight() + ")");
					mFps = 0;
					mLastFpsTime = mFpsTime;
					mFpsTime += FPS_INTERVAL;
				}
				
				mHolder.unlockCanvasAndPost(canvas);
				return true;
			}
			return false;
		}
	}

	@Override
	public void onFrameSize(int width, int height) {
		mWidth = width;
		mHeight = height;
		// The dimensions are stored even when they are not positive, but the bitmap is reallocated
		// only for a positive size that differs from the current one.
		if (width > 0 && height > 0 && (mBitmap.getWidth() != width || mBitmap.getHeight() != height)) {
			mBitmap = Bitmap.createBitmap(width, height, Config.RGB_565);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.i(LOG_TAG, "surfaceChanged");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(LOG_TAG, "surfaceCreated");
		mHolder = holder;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(LOG_TAG, "surfaceDestroyed");
		synchronized(this){
			mHolder = null;
		}
	}
}
