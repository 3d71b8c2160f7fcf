package com.dorranor.telephony.banter;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.hardware.Camera;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.zalralix.softphone.camera.CameraException;
import com.zalralix.softphone.camera.CameraInfo;
import com.zalralix.softphone.internal.Communicator;
import com.zalralix.softphone.util.DeviceUtilities;
import com.zalralix.softphone.view.CameraPreview;
import com.zalralix.softphone.view.GLRemoteVideoView;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Objects;

/**
 * A ViewGroup that holds one SurfaceView and shows the active camera's preview centred in it,
 * keeping the aspect ratio, inside a white rounded border mPadding pixels wide. It also opens,
 * switches and releases the camera. setActiveCamera, updatePreviewRotation and the blocks in
 * startPreview, surfaceCreated and onLayout all lock on this same object.
 */
public class CameraTestPreview extends ViewGroup implements SurfaceHolder.Callback, CameraPreview {
	
    private final static String LOG_TAG = "CameraPreview";

    private SurfaceView mSurfaceView;
    private SurfaceHolder mHolder;
    Camera.Size mPreviewSize;
    List<Camera.Size> mSupportedPreviewSizes;
    
    private boolean mStartPreviewOnLayout;
    private Communicator mCommunicator;
    private int mPadding;
    private int mPreviewCallbackCount;
    private CameraPreviewListener mListener;
    
    private int mDesiredCaptureHeightPixels;
	private int mDesiredCaptureWidthPixels;
	
	/** Whether or not the current preview is front facing or not. */
	private boolean mCurrentCameraIsFront;
	
	// Number of failed attempts to open the camera, since the last successful open.
    int openFailCount = 0;
	
	/** 
	 * The camera info for the front camera of the device, if there is one.
	 * Otherwise null.
	 */
	private CameraInfo mFrontCameraInfo;

	/** 
	 * The camera info for the back camera of the device, if there is one.
	 * Otherwise null.
	 */
	private CameraInfo mBackCameraInfo;
	

	/** 
	 * User-set orientation offset for the camera.  This value is changed
	 * through a call to incrementCameraInfoOrientation or setCameraInfoRotation.
	 */
	private int mUserCameraInfoOrientation = 0;
	

	/** 
	 * Whether the user asked for the preview to be flipped.  Flip is applied 
	 * when device rotation is 90 or 270 degrees.  The user can toggle this by
	 * calling flipCameraInfo.
	 */
	private boolean mUserCameraInfoFlipped = false;
	
	/**
	 * The last known device rotation in degrees.  This is set through a call to
	 * setDeviceRotationDegrees.
	 */
	private int mDeviceRotationDegrees = 0;
	
	/**
	 * Stays false until setDeviceRotationDegrees gets a value other than -1. While it is false,
	 * getCameraOrientationDegrees returns -1.
	 */
	private boolean mDeviceRotationKnown = false;
	
	/**
	 * The last known display rotation in degrees.  This is set through a call to
	 * setDisplayRotationDegrees or setDisplayRotationEnum.
	 */
	private int mDisplayRotationDegrees = 0;
	
	/**
	 * The actual preview rotation in degrees.  This represents the current rotation
	 * of the video preview.
	 */
	private int mPreviewRotationDegrees = 0;
	
    /** The active camera, or null if there is no active camera. */
    private Camera mActiveCamera = null;
    
    /** Information about the active camera, or null if no active camera. */
    private CameraInfo mActiveCameraInfo = null;

    
    public CameraTestPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        addView(mSurfaceView);

        // Set the border width.
        float density = context.getResources().getDisplayMetrics().density;
        // The border is 2dp, rounded to the nearest pixel. At density 1.5 that is (int) 3.5 = 3
        // px.
        int borderWidth = (int) (density * 2.0f  +  0.5f);
        setBorderWidth (borderWidth);
        
        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        SurfaceHolder holder = mSurfaceView.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        holder.setSizeFromLayout();
        
        mCurrentCameraIsFront = false;
        // The front camera is tried first. If it fails to open, toggleCamera falls through to the
        // back camera.
        toggleCamera();
    }
    
    public void setBorderWidth (int borderWidth) {
    	mPadding = borderWidth;
    	// Set the background to be the border color.
    	if (mPadding > 0) {
    		// Outer radii, inset and inner radii all equal mPadding, so the white fill is a
    		// rounded ring mPadding wide. The RectF gives inset widths, not a rectangle.
    		RoundRectShape rect = new RoundRectShape(
    				new float[] { mPadding, mPadding, mPadding, mPadding, 
    							  mPadding, mPadding, mPadding, mPadding }, 
    				new RectF(mPadding, mPadding, mPadding, mPadding), 
    				new float[] { mPadding, mPadding, mPadding, mPadding, 
    						      mPadding, mPadding, mPadding, mPadding });
    		ShapeDrawable bg = new ShapeDrawable(rect);
    		bg.getPaint().setColor(0xffffffff);
    		setBackgroundDrawable(bg);
    	} else {
    		setBackgroundDrawable(null);
    	}
    }
    
	public void setDeviceRotationDegrees(final int deviceRotationDegrees) {
		// -1 means the rotation is unknown. The last degrees are kept but are no longer used by
		// getCameraOrientationDegrees.
		if( deviceRotationDegrees == -1) {
			mDeviceRotationKnown = false;
		} else {
			mDeviceRotationDegrees = deviceRotationDegrees;
			mDeviceRotationKnown = true;
		}
	    updatePreviewRotation();
	}
    
	/**
	 * Maps rotation codes 0..3 to degrees. Any other code is treated as 0.
	 */
	public void setDisplayRotationEnum (int rot) {
		switch (rot) {
		case 0: setDisplayRotationDegrees(0); break;
		case 1: setDisplayRotationDegrees(90); break;
		case 2: setDisplayRotationDegrees(180); break;
		case 3: setDisplayRotationDegrees((270)); break;
		default: setDisplayRotationDegrees(0);
		}
	}
	public void setDisplayRotationDegrees(final int displayRotationDegrees) {
		mDisplayRotationDegrees = displayRotationDegrees; 
	    updatePreviewRotation();
	}
	
    /**
     * Returns the last known device rotation in degrees.  
     */
    public int getDeviceRotationDegrees() {
    	return mDeviceRotationDegrees;
    }
    
    public int getCameraOrientationDegrees() {
    	// Returns -1 when the device rotation is unknown or no camera is active.
    	if( mDeviceRotationKnown && mActiveCameraInfo != null) {
			int cameraOrientation = 0;
			cameraOrientation += mActiveCameraInfo.getOrientation();
			cameraOrientation += mDeviceRotationDegrees;
			// This is true only near 90 or 270 degrees. For 90: (135 % 180) / 90 = 1. For 180:
			// (225 % 180) / 90 = 0. For 100: 145 / 90 = 1.
			if( mActiveCameraInfo.getVideoFlipped()  &&  (((mDeviceRotationDegrees + 45)%180)/90) == 1 ) {
				cameraOrientation += 180;
			}
			// Rounds to the nearest multiple of 90 and wraps. For example, 270 + 100 = 370, then
			// (415 / 90) * 90 = 360, and 360 % 360 = 0.
			cameraOrientation = (((cameraOrientation+45)/90) * 90) % 360;
			return cameraOrientation;
		} else {
			return -1;
		}
    }
    
    public void incrementCameraInfoOrientation() {
    	mUserCameraInfoOrientation += 90;
    	// Cycles 0, 90, 180, 270, 0.
    	if( mUserCameraInfoOrientation >= 360 ) {
    		mUserCameraInfoOrientation = 0;
    	}
    	updatePreviewRotation();
    }
    
    public void flipCameraInfo() {
    	if( mUserCameraInfoFlipped ) {
    		mUserCameraInfoFlipped = false;
    	} else {
    		mUserCameraInfoFlipped = true;
    	}
    	updatePreviewRotation();
    }
    
    public boolean getCameraInfoFlip() {
    	return mUserCameraInfoFlipped;
    }
    
    public int getCameraInfoOrientation() {
    	return mUserCameraInfoOrientation;
    }
    
    /**
     * Unlike incrementCameraInfoOrientation, this neither wraps the value nor reapplies the
     * rotation. It takes effect on the next updatePreviewRotation.
     */
    public void setCameraInfoRotation(int rot) {
    	mUserCameraInfoOrientation = rot;
    }
    
    /**
     * Also takes effect only on the next updatePreviewRotation.
     */
    public void setCameraInfoFlip(boolean flip) {
    	mUserCameraInfoFlipped = flip;
    }
    
    /**
     * Updates the preview rotation for the active camera.
     * 
     * This should be called whenever the device rotation changes.
     */
    private synchronized void updatePreviewRotation() {
    	// Rotation settings made before a camera is active are stored but are not turned into
    	// mPreviewRotationDegrees here.
    	if (mActiveCameraInfo == null) {
    		// No camera is active, so we don't need to continue.
    		return;
    	}
    	int newVal = 0;
    	newVal += mUserCameraInfoOrientation;
    	// Using 360 minus the display rotation keeps the sum non-negative for display rotations
    	// 0..360. For example, user 90 with display 90 gives 90 + 270 = 360, which rounds and
    	// wraps to 0.
    	newVal += (360-mDisplayRotationDegrees);
    	if(  mUserCameraInfoFlipped  &&  (((mDeviceRotationDegrees + 45)%180)/90) == 1 ) {
    		newVal += 180;
    	}
		newVal = ((newVal+45)/90) * 90;
		newVal = newVal % 360;
		// The preview is restarted only when the rounded value actually changes.
		if (newVal != mPreviewRotationDegrees) {
			Log.i(LOG_TAG, "Setting preview rotation to " + mPreviewRotationDegrees + ", displayRotation " + mDisplayRotationDegrees + ", deviceRotation " + mDeviceRotationDegrees + ", cameraInfo " + mActiveCameraInfo);
			mPreviewRotationDegrees = newVal;
			// stopPreview and startPreview dereference the camera, and startPreview also
			// dereferences the holder. The listener is told the swapped size between the two
			// calls.
			if (mHolder != null && mActiveCamera != null) {			
				stopPreview();
				onPreviewSizeChanged();
		        startPreview();
			}
		}
    }
    
	public synchronized void setCommunicator(Communicator communicator) {
		mCommunicator = communicator;
		sendFramesToCommunicator();
	}

	/**
	 * While a communicator is set, the active camera's frames go to it, and it is told their size.
	 */
	private void sendFramesToCommunicator() {
		if (mCommunicator != null && mActiveCamera != null && mPreviewSize != null) {
			mCommunicator.setVideoSize(mPreviewSize);
			mActiveCamera.setPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera camera) {
					mCommunicator.handRawImage(data, data.length, System.currentTimeMillis() * 1000, 15, 0);
				}
			});
		}
	}

    public void setZOrderMediaOverlay(boolean isMediaOverlay) {
        mSurfaceView.setZOrderMediaOverlay(isMediaOverlay);
    }

    /**
     * @return The {@link CameraInfo} of the front camera, or null if there isn't one.
     */
    public CameraInfo getFrontCameraInfo() {
    	return mFrontCameraInfo;
    }

    /**
     * @return The {@link CameraInfo} of the back camera, or null if there isn't one.
     */
    public CameraInfo getBackCameraInfo() {
    	return mBackCameraInfo;
    }
    
    /**
     * @return The {@link CameraInfo} of the active camera, or null if there is none.
     */
    public CameraInfo getActiveCameraInfo() {
    	return mActiveCameraInfo;
    }
    
    /**
     * Sets the listener who will be notified about this camera preview.
     */
    public void setListener(CameraPreviewListener listener) {
    	mListener = listener;
    }
    
    /**
     * @return Whether or not the current preview is front facing or back facing.
     */
    public boolean isCurrentCameraFront() {
    	return mCurrentCameraIsFront;
    }
    
    /**
     * Swaps between the front and back facing camera.
     */
    public void toggleCamera() {

    	// Set front facing mode if we don't have it.
        if (!mCurrentCameraIsFront) {
        	// On success this returns. On failure it schedules a retry and still falls through to
        	// open the back camera.
        	try {
	        	if (mFrontCameraInfo == null) {
	        		mFrontCameraInfo = CameraInfo.getCamera(CameraInfo.CameraFacing.FRONT_FACING);
	        	}
	        	setActiveCamera(mFrontCameraInfo);
	        	mCurrentCameraIsFront = true;
	        	openFailCount = 0;
	        	return;
        	} catch (CameraException e) {
    			Log.e(LOG_TAG, "Error setting front facing camera", e);
    			openFailCount++;
    			// Retry the toggle after a short delay.
    	        Handler hdlr = new Handler();
    	        final int DELAY = 500; // The delay for the retry.
    	        hdlr.postDelayed(new Runnable(){
    	            public void run(){
    	            	Log.w(LOG_TAG, "Retrying camera toggle, if the active camera is non-null.");
    	            	// The retry runs only if some camera (normally the back one) is active by
    	            	// then. Because mCurrentCameraIsFront is false at that point, toggleCamera
    	            	// tries the front camera again. openFailCount is reset only by a
    	            	// successful front open.
    	            	if (mActiveCamera != null  &&  mActiveCameraInfo != null) {
    	            		// Give up after more than 5 failures.
    	            		if (openFailCount > 5) {
    	                        Log.w(LOG_TAG, openFailCount + " failures to open camera - giving up.");
    	            		} else {
    	            			toggleCamera();
    	            		}
    	            	}
    	            }
    	        }, DELAY);
			}
        }
        
        // Set back facing mode.
        mCurrentCameraIsFront = false;
        try {
        	if (mBackCameraInfo == null) {
        		mBackCameraInfo = CameraInfo.getCamera(CameraInfo.CameraFacing.BACK_FACING);
        	}
        	setActiveCamera(mBackCameraInfo);
        } catch (CameraException e) {
			Log.e(LOG_TAG, "Error setting back facing camera", e);
        }
    }
    
    /**
     * Sets the active camera to be the given one.
     * 
     * This method may force a change in resolution and will update the listener
     * about this change.
     * 
     * @param info The camera information, or null to set no active camera, and 
     *             stop the preview.
	 * @throws CameraException if the set failed (the camera can not be opened).
     */
    synchronized private void setActiveCamera(CameraInfo info) throws CameraException {
    	
    	// Both checks call getParameters.
    	if (info != null  &&  mActiveCameraInfo != null  &&  mActiveCamera != null && mActiveCamera.getParameters()!=null) {
    		Log.i(LOG_TAG, "Current camera is " + mActiveCameraInfo.toString() + " with resolution " + mActiveCamera.getParameters().getPreviewSize().width + " by " + mActiveCamera.getParameters().getPreviewSize().height);
    	}
    	if (info != null  &&  mActiveCameraInfo != null  &&  mPreviewSize != null) {
    		Log.i(LOG_TAG, "Request camera " + info.toString() + " with resolution " + mPreviewSize.width + " by " + mPreviewSize.height);
    	}
    	if (info == null) {
    		Log.i(LOG_TAG, "Disabling camera.");
    	}
    	// Camera identity is compared by toString(), and the resolution by the running parameters
    	// against mPreviewSize. When mActiveCamera is non-null, mActiveCameraInfo is also
    	// non-null.
    	if (info != null  &&  mActiveCamera != null) {
    		if (info.toString().equals(mActiveCameraInfo.toString()) 
    					&& mActiveCamera.getParameters().getPreviewSize().width == mPreviewSize.width 
    					&& mActiveCamera.getParameters().getPreviewSize().height == mPreviewSize.height) {
    			Log.i(LOG_TAG, "Not restarting the camera as its description and resolution are unchanged.");
    			return;
    		}
    	}

    	// The old camera is stopped and released before another is opened. An Android Camera that
    	// is still held elsewhere cannot be opened.
    	if (mActiveCamera != null) {
    		stopPreview();
    		mActiveCamera.release();
    	}
    	mActiveCamera = null;
    	
		if (info != null) {
			Log.i(LOG_TAG, "Using camera " + info);
		    // The info is stored before opening. If open fails, onResume and surfaceCreated can
		    // still retry it while mActiveCamera stays null.
		    mActiveCameraInfo = info;
		    try {
			    mActiveCamera = info.open();
		    } catch (Exception e) {
		    	// Any failure to open is reported to callers as a CameraException.
		    	throw new CameraException(e);
		    }

		    // Determine the supported preview sizes.
			mSupportedPreviewSizes = mActiveCamera.getParameters().getSupportedPreviewSizes();
			pickSizeForCurrentCamera();

	        // Tell the listener about the new preview size.
		    onPreviewSizeChanged();
		    
		    // Without a surface, surfaceCreated starts the preview later.
		    if (mHolder != null) {
		        startPreview();
		    }
		}
    }
    
    /**
     * Notifies the listener about the new preview size, including the border
     * padding around the video.
     */
    private void onPreviewSizeChanged () {
        // Needs a non-null mPreviewSize. The width and height sent to the listener are the rotated
        // dimensions.
        if (mListener != null) {
        	
        	// Swap width and height for a 90 or 270 degree rotation.
        	if (mPreviewRotationDegrees != 90  &&  mPreviewRotationDegrees != 270) {
        		mListener.onPreviewSizeChanged(mPreviewSize.width, mPreviewSize.height, mPadding);
        		Log.i(LOG_TAG, "onPreviewSizeChanged " + mPreviewSize.width + " by " + mPreviewSize.height + " padding " + mPadding + ".");
        	} else {
        		mListener.onPreviewSizeChanged(mPreviewSize.height, mPreviewSize.width, mPadding);
        		Log.i(LOG_TAG, "onPreviewSizeChanged " + mPreviewSize.height + " by " + mPreviewSize.width + " padding " + mPadding + ".");
        	}
        }
    }
    
    private void startPreview() {
        // Requires both mHolder and mActiveCamera to be non-null.
        Log.d(LOG_TAG, "startPreview " + mHolder + " " + mHolder.isCreating());

        Camera.Parameters parameters = mActiveCamera.getParameters();
        
        parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
        parameters.setPreviewFrameRate(15);

        // A failure here is logged, and the method continues with orientation and the layout
        // start.
        try {
        	mActiveCamera.setParameters(parameters);
        	mActiveCamera.setPreviewDisplay(mHolder);         	
	    } catch (RuntimeException exception) {
	        Log.e(LOG_TAG, "RuntimeException while starting camera preview.", exception);
	    } catch (IOException exception) {
	        Log.e(LOG_TAG, "IOException while starting camera preview.", exception);
	    }

        	boolean didOrientation = false;
        	
	    	// setDisplayOrientation is looked up by reflection, as it may not be
	    	// available; otherwise fall back to the rotation parameter.
	    	try{
	    	Method setDisplayOrientationMethod = 
	    	android.hardware.Camera.class.getMethod("setDisplayOrientation", int.class);
	    	setDisplayOrientationMethod.invoke(mActiveCamera, mPreviewRotationDegrees);
	        didOrientation = true;
	    	}
	    	catch(Exception e){
	    	Log.d(LOG_TAG,"Exception while setting display orientation.",e);
	    	}
	        // The fallback sets the JPEG rotation parameter and, on two devices, a vendor
	        // "orientation" key.
	        if(!didOrientation){
	        	try {

		            parameters = mActiveCamera.getParameters();
		            if (DeviceUtilities.isPulseMini()) {
		            	parameters.set("orientation", "portrait");
		            }
		            else if(DeviceUtilities.isGalaxyAce()) {
		            	parameters.set("orientation", "landscape");
		            }
		            parameters.setRotation(mPreviewRotationDegrees); 
		            mActiveCamera.setParameters(parameters);
		            
	        	} catch (Exception ex) {
	        		Log.e(LOG_TAG, "", ex);
	        	}
	        }

	        sendFramesToCommunicator();
	        // Only marks the preview to start. The camera's startPreview call happens in onLayout.
	        synchronized (this) {	        

		        // The preview itself is started on the next layout pass.
		        mStartPreviewOnLayout = true;
		        requestLayout();
	        }
    }
    
    private void stopPreview () {
    	// Clearing the flag stops a pending layout pass from restarting a camera that has just
    	// been stopped.
    	mStartPreviewOnLayout = false;
        // The callback is detached before stopping, so no frame callback arrives during a resize
        // or release.
        mActiveCamera.setPreviewCallback(null);
    	Log.i(LOG_TAG, "Stopping preview, (received " + mPreviewCallbackCount + " frames)");

        // Make sure to stop the preview before resizing the camera.
    	mActiveCamera.stopPreview();
    }
    
    /**
     * Closes the active camera, if any, when pausing.
     */
    public void onPause () {
    	Log.i(LOG_TAG, "onPause: camera active =" + (mActiveCamera != null));
    	if (mActiveCamera != null) {
    		closeCurrentCamera();
    	}
    }
    
    /**
     * Re-opens the last active camera when resuming.
     */
    public void onResume () {

    	Log.i(LOG_TAG, "onResume " + (mActiveCameraInfo != null) );
    	// Re-open the last active camera on the UI thread.
    	post (new Runnable() {
    		public void run () {
    			Log.i(LOG_TAG, "Resuming camera on the UI thread");
    	    	if (mActiveCameraInfo != null) {
    	        	try {
						setActiveCamera(mActiveCameraInfo);
					} catch (CameraException ex) {
						Log.w(LOG_TAG, "Error resuming camera", ex);
					}
    	    	}
    		}
    	});
    	
    }
    
    /**
     * Installs a preview callback that passes each captured frame to the given view.
     * @param glView The view that receives the outgoing frames.
     */
    public void setPreviewCallback (final GLRemoteVideoView glView) {
    	// Needs an active camera and mPreviewSize. The frames are assumed to be w x h in size.
    	final Camera.Parameters params = mActiveCamera.getParameters();
    	final int format = params.getPreviewFormat();
    	final int h = mPreviewSize.height;
    	final int w = mPreviewSize.width;
        // A YUV 4:2:0 frame has 12 bits per pixel. At 192x144 that is 27648 * 12 / 8 = 41472
        // bytes.
        final int previewFrameSizeBytes = h * w * 12 / 8;
    	Log.i(LOG_TAG, " Capture Format: width=" + w + ", height=" + h + ", format=" + format);
    	glView.onFrameSize(w, h);
    	mPreviewCallbackCount = 0;
    	// RGB565 uses two bytes per pixel (192x144 gives 55296 bytes). The same array is reused
    	// for every frame and handed to glView each time.
    	final byte[] rgbBuffer = new byte[w * h * 2];
    	try {
    		Method method = Camera.class.getMethod("setPreviewCallbackWithBuffer", 
    												new Class[]{Camera.PreviewCallback.class});
    		final Method addCallbackBufferMethod = Camera.class.getMethod("addCallbackBuffer", 
    												new Class[]{byte[].class});
    		

    		Camera.PreviewCallback callback = new Camera.PreviewCallback(){
	    		@Override
	    		public void onPreviewFrame(byte[] data, Camera camera) {
	    			long ts = System.currentTimeMillis();
			    	if (mPreviewCallbackCount == 0) {
			    		Log.i(LOG_TAG, "Received first frame of video (ts = " + ts + ")");
			    	}
					mPreviewCallbackCount++;
			    	// Convert the luma plane to a greyscale RGB565 image.
			    	for (int i = 0; i < h; i++) {
			    		for (int j = 0; j < w; j++) {
			    			int y = (0xff & data[i * w + j]);
	
			    			// Only the first w*h bytes are read, taken as the luma plane. Grey is
			    			// packed as 5-6-5: y = 200 gives r = 25, g = 50, b = 25, so color =
			    			// 0xCE59.
			    			int r = (y >> 3);
			    			int g = (y >> 2);
			    			int b = (y >> 3);
			    			int color = (b << 0) | (r << 11) | (g << 5);
	
			    			// The low byte is stored first (0x59, then 0xCE), which is
			    			// little-endian RGB565.
			    			rgbBuffer[2 * (i * w + j) + 1] = (byte) (color >> 8);
			    			rgbBuffer[2 * (i * w + j) + 0] = (byte) (color);
			    		}
			    	}
			    	glView.onFrame(rgbBuffer);
			        try {
			        	// Hands the buffer back to the camera. In with-buffer mode, frames stop
			        	// once every queued buffer has been used.
			        	addCallbackBufferMethod.invoke(camera, new Object[]{data});
			        }
			        catch (Exception e){
			            Log.e(LOG_TAG, "" + e);
			        }
			    }
    			
    		};
    		method.invoke(mActiveCamera, callback);
    		// Two buffers are queued so the camera can fill one while the other is being
    		// converted.
    		for (int i=0; i<2; ++i) {
                addCallbackBufferMethod.invoke(mActiveCamera, new Object[]{ new byte[previewFrameSizeBytes] });
            }
    	}
    	catch(Exception e){
    		Log.e(LOG_TAG, "Error setting preview callback with buffer", e);
        	// Fallback without buffer reuse, using the same greyscale conversion.
        	mActiveCamera.setPreviewCallback(new Camera.PreviewCallback() {
        		@Override
        		public void onPreviewFrame(byte[] data, Camera camera) {
        			long ts = System.currentTimeMillis();
    		    	if (mPreviewCallbackCount == 0) {
    		    		Log.i(LOG_TAG, "Received first frame of video (ts = " + ts + ")");
    		    	}
    				mPreviewCallbackCount++;
    		    	for (int i = 0; i < h; i++) {
    		    		for (int j = 0; j < w; j++) {
    		    			int y = (0xff & data[i * w + j]);
    	
    		    			int r = (y >> 3);
    		    			int g = (y >> 2);
    		    			int b = (y >> 3);
    		    			int color = (b << 0) | (r << 11) | (g << 5);
    	
    		    			rgbBuffer[2 * (i * w + j) + 1] = (byte) (color >> 8);
    		    			rgbBuffer[2 * (i * w + j) + 0] = (byte) (color);
    		    		}
    		    	}
    		    	glView.onFrame(rgbBuffer);
    		    }
        	});
    	}
    }
    
	@Override
    public void surfaceCreated(SurfaceHolder holder) {
    	Log.i(LOG_TAG, "surfaceCreated");

    	synchronized (this) {
    		// A repeated callback for the same holder is ignored.
    		if (mHolder != holder) {
		        mHolder = holder;
		        Log.i(LOG_TAG, "surfaceHolder set to " + holder);

		        
		        if (mActiveCamera == null) {
			        try {
						// If mActiveCameraInfo is null, this only disables the camera.
						setActiveCamera(mActiveCameraInfo);
					} catch (CameraException e) {
						Log.e(LOG_TAG, "Error setting camera", e);
					}
		        }
		        if (mActiveCamera != null)
		        {
			        startPreview ();
		        }
    		}
    	}
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Log.i(LOG_TAG, "surfaceChanged " + w + " by " + h);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    	Log.i(LOG_TAG, "surfaceDestroyed");
    	// The close is posted, so it runs after mHolder is cleared. setActiveCamera(null) does not
    	// use the holder.
    	closeCurrentCamera();
        mHolder = null;
    }

    public void closeCurrentCamera () {
    	// Closing is asynchronous: the camera is still open when this returns. mActiveCameraInfo
    	// is kept, which lets onResume reopen the same camera.
    	post (new Runnable() {
    		public void run () {
            	Log.i(LOG_TAG, "Closing camera");
            	
            	try {
					setActiveCamera(null);
				} catch (CameraException e) {
					Log.e(LOG_TAG, "Error closing camera", e);
				}
    		}
    	});
    }
    
    /**
     * Width and height arrive already swapped for 90 and 270 degree rotations. Padding is the
     * border width on each side.
     */
    public interface CameraPreviewListener {
    	
    	public void onPreviewSizeChanged (int width, int height, int padding);
    }
        
	public void onDesiredCaptureSize (final int widthPixels, final int heightPixels) {
		mDesiredCaptureWidthPixels = widthPixels;
		mDesiredCaptureHeightPixels = heightPixels;
		Log.i(LOG_TAG, "onDesiredCaptureSize invoked with " + widthPixels + " by " + heightPixels + ".");
		
		// Restart the active camera on the UI thread to apply the new size.
    	post (new Runnable() {
    		public void run () {
    			// With no active camera, the new size is simply used at the next open.
    			if (mActiveCamera != null) {
    				try {
						setActiveCamera(mActiveCameraInfo);
					} catch (CameraException e) {
						Log.w(LOG_TAG, "Camera exception while restarting camera for resolution change.");
					}
    			}
    		}
    	});
	}
	
	
    /**
     * Selects the appropriate video size for this device, given all of the available 
     * device-dependent options.
     */
	private void pickSizeForCurrentCamera () {

		// Constrain the desired capture sizes to be non-zero.
		if (mDesiredCaptureWidthPixels <= 0) {
			// Defaults of 192x144 also keep the divisions in getOptimalPreviewSize away from zero.
			mDesiredCaptureWidthPixels = 192;
			Log.w(LOG_TAG, "The desired camera width was not set. Defaulting to " + mDesiredCaptureWidthPixels + ".");
		}
		if (mDesiredCaptureHeightPixels <= 0) {
			mDesiredCaptureHeightPixels = 144;
			Log.w(LOG_TAG, "The desired camera height was not set. Defaulting to " + mDesiredCaptureHeightPixels + ".");
		}
		mPreviewSize = getOptimalPreviewSize(
				mSupportedPreviewSizes, 
				mDesiredCaptureWidthPixels,
				mDesiredCaptureHeightPixels);

		Log.d(LOG_TAG, "Picked preview size " + mPreviewSize + ", desired preview size was (" + mDesiredCaptureWidthPixels + ", " + mDesiredCaptureHeightPixels + ")");
	}
	
	/**
	 * Returns the optimal size to use, given a list of available preview 
	 * sizes, and the desired preview width and height.
	 * @param sizes  Sizes supported by the current camera
	 * @param w      Desired width
	 * @param h      Desired height
	 */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        if (sizes == null) {
        	Log.d(LOG_TAG, "Camera claims to support no preview sizes!!");
    		// Camera.Size is an inner class, so it needs an open camera. Without one,
    		// requireNonNull throws NullPointerException.
    		return Objects.requireNonNull(mActiveCamera).new Size(w, h);
        }
        if (DeviceUtilities.isGalaxyTab()) {
        	// On the Galaxy Tab, use the first listed size.
        	if (sizes.size() > 0) {
        		return sizes.get(0);
        	}
        }

        Camera.Size optimalSize = null;
        double minFactor = Double.MAX_VALUE;
        // Find the size that is nearest the desired (w, h) size.
        double targetRatio = (double) w / h;        

        for (Camera.Size size : sizes) {
        	double thisWidthDiff   = (double) Math.abs(size.width  - w) / w;
        	double thisHeightDiff  = (double) Math.abs(size.height - h) / h;
        	double thisRatio       = (double) size.width / size.height;
        	double thisRatioDiff   = Math.abs(targetRatio - thisRatio);
        	
        	// The score is relative width error plus relative height error plus ratio error. For
        	// 192x144 wanted, 176x144 scores 0.083 + 0 + 0.111 = 0.194, while 320x240 scores 0.667
        	// + 0.667 + 0 = 1.333. Ties keep the earlier size, and an empty list gives null.
        	double thisFactor = thisWidthDiff + thisHeightDiff + thisRatioDiff; 
        	
        	if (thisFactor < minFactor) {
        		optimalSize = size;
        		minFactor = thisFactor; 
        	}

        }
        
        return optimalSize;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // We purposely disregard child measurements because act as a
        // wrapper to a SurfaceView that centers the camera preview instead
        // of stretching it.
        final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        this.setMeasuredDimension(width, height);
    }
    
    @Override
    protected void onLayout(boolean changed, int l0, int t0, int r0, int b0) {
        // The inner area excludes the border on both sides.
        final int innerWidth = r0 - l0 - mPadding * 2;
        final int innerHeight = b0 - t0 - mPadding * 2;
        int previewWidth = innerWidth;
        int previewHeight = innerHeight;
        // Before any size is picked, the preview takes the inner area's own shape and fills it.
        if (mPreviewSize != null) {
            previewWidth = mPreviewSize.width;
            previewHeight = mPreviewSize.height;
        }
        Log.i(LOG_TAG, "onLayout requested " + innerWidth + " by " + innerHeight + (mPreviewSize != null ? " with mPreviewSize " + previewWidth + " " + previewHeight : "")); 

        // Swap width and height for a 90 or 270 degree rotation.
		if (mPreviewRotationDegrees == 90  ||  mPreviewRotationDegrees == 270) {
			int tmp = previewWidth;
			previewWidth = previewHeight;
			previewHeight = tmp;
		}

        // Center the child SurfaceView within the parent.
        int pl;  // Preview left
        int pt;  // Preview top
        int pr;  // Preview right
        int pb;  // Preview bottom
        // Aspect ratios are compared by cross-multiplying. Inner 300x200 against a 176x144
        // preview: 43200 > 35200, so the width is scaled to 176 * 200 / 144 = 244 and centred at
        // 28..272 plus the padding.
        if (innerWidth * previewHeight > innerHeight * previewWidth) {
            final int scaledChildWidth = (previewWidth * innerHeight / previewHeight);
            pl = (innerWidth - scaledChildWidth) / 2 + mPadding;
            pt = mPadding;
            pr = (innerWidth + scaledChildWidth) / 2 + mPadding;
            pb = innerHeight + mPadding;
        } else {
            final int scaledChildHeight = (previewHeight * innerWidth / previewWidth);
            pl = mPadding;
            pt = (innerHeight - scaledChildHeight) / 2 + mPadding;
            pr = innerWidth + mPadding;
            pb = (innerHeight + scaledChildHeight) / 2 + mPadding;
        }
        
        mSurfaceView.layout(pl, pt, pr, pb);
        // The surface buffer is made to match the laid-out box.
        if (mHolder != null) mHolder.setFixedSize(pr - pl, pb - pt);
        
        synchronized (this) {
        	// The preview is started here rather than in surfaceCreated, so
        	// that the surface has been through layout and has its final
        	// dimensions.
        	if (mStartPreviewOnLayout) {
        		// This is where a preview flagged by startPreview actually begins, after the
        		// surface has its final bounds.
        		if (mActiveCamera != null) mActiveCamera.startPreview();
	        	mStartPreviewOnLayout = false;
	        }
        }
    }
}
