/*
 * Guides the user through correcting how each camera's image is oriented, then saves and reports
 * the corrections. Each camera goes through a PREVIEW test on the local preview and then an ACTUAL
 * test on a GL remote video view fed by that preview. Each test has a rotate stage (ONE) followed
 * by a flip stage (TWO), and the correct-orientation button advances the state held in mStage and
 * mTest. An orientation listener keeps the preview and views told of the device angle and
 * recomputes the remote rotation on each change. After a front camera finishes, the other camera
 * is tested; after any other camera, a background thread stores the results as key/value pairs,
 * installs CameraInfo overrides and posts everything with device data to a web API while the
 * activity closes.
 */
package com.dorranor.telephony.banter.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalralix.softphone.camera.CameraException;
import com.zalralix.softphone.camera.CameraInfo;
import com.zalralix.softphone.view.GLRemoteVideoView;
import com.dorranor.telephony.banter.BanterApiException;
import com.dorranor.telephony.banter.BanterApiRequest;
import com.dorranor.telephony.banter.CameraTestPreview;
import com.dorranor.telephony.banter.CameraUserInfo;
import com.dorranor.telephony.banter.LoginManager;
import com.dorranor.telephony.banter.R;
import com.dorranor.telephony.banter.SeenUser;
import com.dorranor.telephony.banter.util.StringUtilities;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Locked to portrait, and holds a full wake lock while resumed; back and menu key releases are
 * consumed, so the user leaves through the quit button or by finishing the last camera.
 */
public class CameraTestActivity extends Activity {
	private static final String LOG_TAG = "CameraTestActivity";
	
	
	private static final String WAKELOCK_KEY = "CALL_WAKE_LOCK";
	private static PowerManager.WakeLock mWakeLock;

	
	
	private enum Stage { ONE, TWO };
	private enum Test { PREVIEW, ACTUAL };
	
	private Stage mStage;
	private Test mTest;
	
	private MyOrientationEventListener mOrientationEventListener;
		
	private CameraTestPreview mCameraPreview;
	
	private GLRemoteVideoView mRemoteVideoView;
	private GLRemoteVideoView mRemoteVideoView2;
	
	private LinearLayout mBottomOverlay;
	
	private TextView mInfo;
	private TextView mInfoSide;
	
	private Button mButtonCancel;
	private Button mButtonApply;
	private Button mButtonFlip;
	private Button mButtonRotate;
	
	private boolean mTempGlFlipped;
	private int mTempGlRotation; // decoupled from preview rotation
	
	// This is just saved with the above info after the actual step is done.
	// then added to array list and a new object is created for the next.
	private CameraUserInfo mTempInfo;
	
	private ArrayList<CameraUserInfo> mResults;
	private ArrayList<CameraInfo> mApiResults;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate	(savedInstanceState);
				
		mResults = new ArrayList<CameraUserInfo>();
		mApiResults = new ArrayList<CameraInfo>();
		
		// landscape is not supported.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setContentView(R.layout.testvideo);
		
		// The wake lock is static and created once. Each onCreate acquires it, onPause
		// releases it if held, and onResume acquires it again.
		if(mWakeLock == null){
			PowerManager pwm = (PowerManager)getSystemService(Context.POWER_SERVICE);
			// FULL_WAKE_LOCK keeps the screen on at full brightness while the test runs.
			mWakeLock = pwm.newWakeLock(PowerManager.FULL_WAKE_LOCK, WAKELOCK_KEY);
		}
		mWakeLock.acquire();
		
		// The listener takes its first reading from the direct call further down, and only starts
		// receiving sensor updates once enable() is called.
		mOrientationEventListener =
				new MyOrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL);
		
		
		mCameraPreview = (CameraTestPreview)findViewById(R.id.testvideo_camerapreview);
		mRemoteVideoView = (GLRemoteVideoView)findViewById(R.id.testvideo_remotevideoview);
		mRemoteVideoView2 = (GLRemoteVideoView)findViewById(R.id.testvideo_remotevideoview2);
		
		// Preview and first remote view are placed in the media-overlay layer, while
		// mRemoteVideoView2 stays in the lower surface layer.
		mCameraPreview.setZOrderMediaOverlay(true);
		mRemoteVideoView.setZOrderMediaOverlay(true);
		mRemoteVideoView2.setZOrderMediaOverlay(false);
		
		mBottomOverlay = (LinearLayout)findViewById(R.id.testvideo_bottom_overlay);
		
		mButtonCancel = (Button)findViewById(R.id.testVideoQuit);
		mButtonApply = (Button)findViewById(R.id.testVideoCorrectOrientation);
		mButtonFlip = (Button)findViewById(R.id.testVideoFlip);
		
		// used for the second stage.
		RotateAnimation rotate = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.rotateself);
		// A zero duration applies the rotation from the resource at once instead of animating it.
		rotate.setDuration(0);
		mButtonFlip.setAnimation(rotate);
		
		mButtonRotate = (Button)findViewById(R.id.testVideoRotate);
				
		mInfo = (TextView)findViewById(R.id.testvideo_info);
		mInfoSide = (TextView)findViewById(R.id.testvideo_info2);
		
		// The side text and right overlay belong to stage TWO; doStageTwo shows them and
		// doStageOne hides them again.
		mInfoSide.setVisibility(View.GONE);
		LinearLayout l = (LinearLayout)findViewById(R.id.testvideo_right_overlay);
		l.setVisibility(View.GONE);
		
		mStage = Stage.ONE;
		mTest = Test.PREVIEW;
		
		// Size changes are ignored because startPreviewTest and startActualTest set the preview's
		// layout size themselves.
		mCameraPreview.setListener(new CameraTestPreview.CameraPreviewListener(){
			public void onPreviewSizeChanged(int width, int height, int padding) {}
		});
		
		// run an initial orientation test. otherwise we have to wait for it to change.
		mOrientationEventListener.onOrientationChanged(0);
		mOrientationEventListener.enable();
		
		// run the initial test.
		startPreviewTest();
	}
	
	/**
	 * Undoes what onCreate and onResume turn on: stops orientation callbacks, drops the wake lock
	 * and pauses the three surfaces, each of which is null-checked.
	 */
	public void onPause() {
		super.onPause();
		
		mOrientationEventListener.disable();
		
		if(mWakeLock != null && mWakeLock.isHeld())
			mWakeLock.release();
		
		// Pause preview.
		if(mCameraPreview != null)
			mCameraPreview.onPause();
		if(mRemoteVideoView != null)
			mRemoteVideoView.onPause();
		if(mRemoteVideoView2 != null)
			mRemoteVideoView2.onPause();
	}
	
	/**
	 * Also runs right after onCreate; the isHeld check below keeps it from acquiring a second time
	 * the lock onCreate already took.
	 */
	public void onResume() {
		
		super.onResume();
		
		// Restores what onPause turned off.
		mOrientationEventListener.enable();
		if(!mWakeLock.isHeld())
			mWakeLock.acquire();
				
		// Resume preview.
		if(mCameraPreview != null)
			mCameraPreview.onResume();
		if(mRemoteVideoView != null)
			mRemoteVideoView.onResume();
		if(mRemoteVideoView2 != null)
			mRemoteVideoView2.onResume();
	}

	/**
	 * Key releases for menu and back are reported as handled, so they never reach the default
	 * handling; all other keys return false without calling super.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {		
		if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK) {			
			return true;
		}
		
		return false;
	}
	
	private void dismiss() {
		finish();
	}
	
	/**
	 * Stored as "true" or "false" strings through StringUtilities; when "true", the prefixed
	 * rotation and flip pairs for that facing hold the user's saved correction.
	 */
	public static final String USER_FRONT_EXISTS = "cam_front_exists";
	public static final String USER_BACK_EXISTS = "cam_back_exists";
	
	
	/**
	 * Written with a "front_" or "back_" prefix, e.g. "back_cam_actual_rot"; rotations hold
	 * decimal degrees, flips hold "true" or "false".
	 */
	public static final String USER_PRE_ROT = "cam_preview_rot";
	public static final String USER_ACT_ROT = "cam_actual_rot";
	public static final String USER_PRE_FLIP = "cam_preview_flip";
	public static final String USER_ACT_FLIP = "cam_actual_flip";
	
	
	/**
	 * Flip works only in stage TWO. In PREVIEW it flips the local preview; in ACTUAL it toggles
	 * mTempGlFlipped and re-sends the remote rotation.
	 */
	public void onFlipClick(View v) {
		
		if(mStage != Stage.TWO)
			return;
		
		if(mTest == Test.PREVIEW){
			mCameraPreview.flipCameraInfo();
		} else {
		
			if(mTempGlFlipped){
				mTempGlFlipped = false;
			} else {
				mTempGlFlipped = true;
			}
		
			calculateGlValues();
		}
		
	}
	
	/**
	 * Rotate works only in stage ONE. In PREVIEW it steps the local preview; in ACTUAL it adds a
	 * quarter turn to mTempGlRotation.
	 */
	public void onRotateClick(View v) {
		
		if(mStage != Stage.ONE)
			return;
		
		if(mTest == Test.PREVIEW){
			mCameraPreview.incrementCameraInfoOrientation();
		} else {
			// Wraps to 0 on reaching 360, so 270 becomes 0 rather than 360.
			mTempGlRotation += 90;
			if(mTempGlRotation >= 360){
				mTempGlRotation = 0;
			}
			calculateGlValues();
		}				
	}
	
	/**
	 * Adds the device angle to the user's rotation, turns a flipped image half a turn when the
	 * device is on its side, rounds to a quarter turn and sends the result to the remote view of
	 * the current camera.
	 */
	private void calculateGlValues() {
		
		int val = mTempGlRotation;
		val += mCameraPreview.getDeviceRotationDegrees();
		
		if(mTempGlFlipped){
			// True for device angles 45–134 and 225–314: at 100, (145 % 180) / 90 = 1; at 10, 55 /
			// 90 = 0.
			if(((mCameraPreview.getDeviceRotationDegrees()+45)%180)/90 == 1){
				val += 180;
			}
		}
		// Rounds to the nearest multiple of 90 modulo 360. With rotation 90, device 100 and
		// flipped: 190 + 180 = 370, (415 / 90) * 90 = 360, giving 0; unflipped, 190 gives 180.
		val = (((val+45)/90)*90)%360;
		
		// Goes to whichever remote view startActualTest made visible for this camera.
		if(mCameraPreview.isCurrentCameraFront()){
			mRemoteVideoView.setRemoteRotation(val);
		} else {
			mRemoteVideoView2.setRemoteRotation(val);
		}
	}
	
	/**
	 * Lays out the preview at 90% of the display width with a 4:3 portrait height, then resets the
	 * state to PREVIEW stage ONE for the active camera.
	 */
	private void startPreviewTest() {
		
		Display display =  getWindowManager().getDefaultDisplay();
		int size = display.getWidth();
		size = (int)(0.9*size);
		
		int width = size;
		// E.g. a 720 px wide display gives 648 × 864.
		int height = size*4/3;
				
		float scale = getResources().getDisplayMetrics().density;
		// Converts 10 dp to pixels with rounding; at density 2.0 this is (int) 20.5 = 20 px per
		// margin.
		int i = (int) (10 * scale + 0.5f);
		
		FrameLayout.LayoutParams flp =
				new FrameLayout.LayoutParams(width, height, Gravity.LEFT | Gravity.TOP);
		flp.setMargins(i, i, i, i);
		mCameraPreview.setLayoutParams(flp);
		
		// Every camera, including the one switched to after the front camera, starts from its own
		// CameraInfo values.
		setDefaultValues();
		
		mTest = Test.PREVIEW;
		mStage = Stage.ONE;
		mInfo.setText(getString(R.string.test1));
		
		// Only mRemoteVideoView is hidden here; mRemoteVideoView2 is not touched.
		mRemoteVideoView.setVisibility(View.GONE);
		mCameraPreview.setVisibility(View.VISIBLE);
		
		mButtonRotate.setVisibility(View.VISIBLE);
		mButtonFlip.setVisibility(View.GONE);
	}
	
	/**
	 * Seeds the ACTUAL-test flip and rotation from the camera's video values, and the preview
	 * correction from its preview values.
	 */
	private void setDefaultValues() {
		CameraInfo c = mCameraPreview.getActiveCameraInfo();
				
		mTempGlFlipped = c.getVideoFlipped();
		mTempGlRotation = c.getOrientation();
		
		mCameraPreview.setCameraInfoRotation(c.getPreviewOrientation());
		mCameraPreview.setCameraInfoFlip(c.getPreviewFlipped()); 
	}
	
	/**
	 * Moves from PREVIEW to ACTUAL. If it is called in any other state, the run goes back to the
	 * preview test.
	 */
	private void startActualTest() {
		if(mTest == Test.PREVIEW){
			mInfo.setText(getString(R.string.test3));
					
			// shrink the local preview to a single pixel.
			FrameLayout.LayoutParams flp =
					new FrameLayout.LayoutParams(1, 1, Gravity.LEFT | Gravity.TOP);
			flp.setMargins(1, 1, 1, 1);
			// The preview is shrunk to 1 × 1 px rather than set GONE, leaving the visible remote
			// view to show the camera.
			mCameraPreview.setLayoutParams(flp);
						
			// Only the front branch sets the preview callback here; for the camera switched to
			// afterwards, onCorrectOrientationClick sets mRemoteVideoView2 as the callback when it
			// toggles cameras.
			if(mCameraPreview.isCurrentCameraFront()){
				mRemoteVideoView.setVisibility(View.VISIBLE);
				mCameraPreview.setPreviewCallback(mRemoteVideoView);
			} else {
				mRemoteVideoView2.setVisibility(View.VISIBLE);
			}
			
			mTest = Test.ACTUAL;
			
			// These buttons are set to match stage ONE of the new test.
			mButtonRotate.setVisibility(View.VISIBLE);
			mButtonFlip.setVisibility(View.GONE);
			
		} else {
			Log.d(LOG_TAG, "Must do PREVIEW first.");
			startPreviewTest();
		}
	}

	/**
	 * Shows the flip control and the side instructions (test2 or test4 depending on the test), and
	 * hides the rotate button and top overlay.
	 */
	private void doStageTwo() {
		mStage = Stage.TWO;
		
		mButtonFlip.setVisibility(View.VISIBLE);
		mButtonRotate.setVisibility(View.GONE);
		
		if(mTest == Test.PREVIEW)
			mInfoSide.setText(getString(R.string.test2));
		else 
			mInfoSide.setText(getString(R.string.test4));
		mInfoSide.setVisibility(View.VISIBLE);
		mInfo.setVisibility(View.GONE);
		LinearLayout l = (LinearLayout)findViewById(R.id.testvideo_right_overlay);
		l.setVisibility(View.VISIBLE);
		
		LinearLayout l2 = (LinearLayout)findViewById(R.id.testvideo_top_overlay);
		l2.setVisibility(View.GONE);
	}
	
	/**
	 * Restores the stage ONE overlays; button visibility is reset by startPreviewTest or
	 * startActualTest, not here.
	 */
	private void doStageOne() {
		mStage = Stage.ONE;
		mInfo.setVisibility(View.VISIBLE);
		mInfoSide.setVisibility(View.GONE);
		LinearLayout l = (LinearLayout)findViewById(R.id.testvideo_right_overlay);
		l.setVisibility(View.GONE);
		
		LinearLayout l2 = (LinearLayout)findViewById(R.id.testvideo_top_overlay);
		l2.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Each press in stage ONE moves to stage TWO. In stage TWO, PREVIEW goes on to ACTUAL, and
	 * ACTUAL finishes the current camera.
	 */
	public void onCorrectOrientationClick(View v) {
		
		if(mTest == Test.PREVIEW){
			if(mStage == Stage.ONE){
				doStageTwo();
			} else {
				doStageOne();
			
				// A new record is made per camera at the end of PREVIEW, and the ACTUAL branch
				// below completes it, so ACTUAL stage TWO relies on this having run first.
				mTempInfo = new CameraUserInfo();
				mTempInfo.setPreviewFlipped(mCameraPreview.getCameraInfoFlip());
				mTempInfo.setPreviewRotation(mCameraPreview.getCameraInfoOrientation());
				
				startActualTest();
			}
		}
		else if(mTest == Test.ACTUAL){
			if(mStage == Stage.ONE){
				doStageTwo();
			} else {
				doStageOne();
				
				mTempInfo.setActualFlipped(mTempGlFlipped);
				mTempInfo.setActualRotation(mTempGlRotation);
				// Facing comes from the active camera, which the persisting thread later uses to
				// pick "front_" or "back_" keys.
				CameraInfo c = mCameraPreview.getActiveCameraInfo();
				mTempInfo.setFacing(c.getFacing());
				
				mResults.add(mTempInfo);
				// The platform values are only kept for the report when no correction is saved for
				// that facing; a missing pair counts as "false".
				if(c.getFacing() == CameraInfo.CameraFacing.FRONT_FACING &&
						!Boolean.parseBoolean(
								StringUtilities.getPair(this, USER_FRONT_EXISTS, "false")))
					mApiResults.add(c);
				else if(c.getFacing() == CameraInfo.CameraFacing.BACK_FACING &&
						!Boolean.parseBoolean(
								StringUtilities.getPair(this, USER_BACK_EXISTS, "false")))
					mApiResults.add(c);
								
				// After the front camera, the other one is tested from the start; after any other
				// camera the run ends.
				if(mCameraPreview.isCurrentCameraFront()){
					mCameraPreview.toggleCamera();
					mCameraPreview.setPreviewCallback(mRemoteVideoView2);
					mRemoteVideoView.setVisibility(View.GONE);
					startPreviewTest();
				} else {
					// The thread is started and the activity finishes immediately without waiting;
					// the thread keeps the two lists and the activity as context through its own
					// fields.
					new Thread(new Runnable() {

						ArrayList<CameraInfo> apiInfos = mApiResults;
						ArrayList<CameraUserInfo> userInfos = mResults; 
						Context context = CameraTestActivity.this;
						public void run() {

							SeenUser currentUser;
							
							// Persist the user's corrections.
							for(CameraUserInfo c : userInfos){
								if(c.getFacing() == CameraInfo.CameraFacing.FRONT_FACING){
									StringUtilities.savePair(context, USER_FRONT_EXISTS, "true");
									
									StringUtilities.savePair(context, "front_" + USER_PRE_ROT, "" + c.getPreviewRotation());
									StringUtilities.savePair(context, "front_" + USER_ACT_ROT, "" + c.getActualRotation());
									
									StringUtilities.savePair(context, "front_" + USER_PRE_FLIP, "" + c.isPreviewFlipped());
									StringUtilities.savePair(context, "front_" + USER_ACT_FLIP, "" + c.isActualFlipped());

								} else {
									StringUtilities.savePair(context, USER_BACK_EXISTS, "true");
									
									StringUtilities.savePair(context, "back_" + USER_PRE_ROT, "" + c.getPreviewRotation());
									StringUtilities.savePair(context, "back_" + USER_ACT_ROT, "" + c.getActualRotation());
									
									StringUtilities.savePair(context, "back_" + USER_PRE_FLIP, "" + c.isPreviewFlipped());
									StringUtilities.savePair(context, "back_" + USER_ACT_FLIP, "" + c.isActualFlipped());
								}
							}

							// Reads the pairs back rather than using the in-memory results, so a
							// facing corrected in an earlier run and still flagged "true" gets its
							// override applied again too.
							if(Boolean.parseBoolean(StringUtilities.getPair
									(context, USER_BACK_EXISTS, "false"))) {                        	
								boolean flip = Boolean.parseBoolean(
										StringUtilities.getPair(context, "back_" + USER_ACT_FLIP, "false"));
								boolean pflip = Boolean.parseBoolean(
										StringUtilities.getPair(context, "back_" + USER_PRE_FLIP, "false"));
								// Missing rotations fall back to "0" and missing flips to "false".
								int orien = Integer.parseInt(
										StringUtilities.getPair(context, "back_" + USER_ACT_ROT, "0"));
								int porien = Integer.parseInt(
										StringUtilities.getPair(context, "back_" + USER_PRE_ROT, "0"));
								
								try {
									CameraInfo c = CameraInfo.getCamera(
											CameraInfo.CameraFacing.BACK_FACING);
									// The override starts from the platform info for that facing
									// and adds the saved actual rotation, preview rotation, actual
									// flip and preview flip, in that argument order.
									c = new CameraInfo(c, orien, porien, flip, pflip);
									CameraInfo.setOverrideCamera(
											CameraInfo.CameraFacing.BACK_FACING, c);
									Log.d(LOG_TAG, "Applied back.");
								} catch (CameraException e) {
									// A failure is only logged; the front facing below is still
									// processed.
									Log.e(LOG_TAG, "UserCameraBack: Unable to load. " + e);
								}
							}
							
							if(Boolean.parseBoolean(StringUtilities.getPair
									(context, USER_FRONT_EXISTS, "false"))) {                        	
								boolean flip = Boolean.parseBoolean(
										StringUtilities.getPair(context, "front_" + USER_ACT_FLIP, "false"));
								boolean pflip = Boolean.parseBoolean(
										StringUtilities.getPair(context, "front_" + USER_PRE_FLIP, "false"));
								int orien = Integer.parseInt(
										StringUtilities.getPair(context, "front_" + USER_ACT_ROT, "0"));
								int porien = Integer.parseInt(
										StringUtilities.getPair(context, "front_" + USER_PRE_ROT, "0"));
								
								try {
									CameraInfo c = CameraInfo.getCamera
											(CameraInfo.CameraFacing.FRONT_FACING);
									c = new CameraInfo(c, orien, porien, flip, pflip);
									CameraInfo.setOverrideCamera
											(CameraInfo.CameraFacing.FRONT_FACING, c);
									Log.d(LOG_TAG, "Applied front.");
								} catch (CameraException e) {
									Log.e(LOG_TAG, "UserCameraFront: Unable to load. " + e);
								}
							}
							
							Bundle params = new Bundle();
							
							// Keys are indexed from 0, so two reported cameras give
							// "api_info_num_cameras" = "2" and keys "api_info_0_…" and
							// "api_info_1_…".
							params.putString("api_info_num_cameras", "" + apiInfos.size());
							for(int i = 0; i < apiInfos.size(); i++){
								CameraInfo c = apiInfos.get(i);
								params.putString("api_info_" + i + "_facing", c.getFacing().name());
								params.putString("api_info_" + i + "_prot", "" + c.getPreviewOrientation());
								params.putString("api_info_" + i + "_arot", "" + c.getOrientation());
								params.putString("api_info_" + i + "_pflip", "" + c.getPreviewFlipped());
								params.putString("api_info_" + i + "_aflip", "" + c.getVideoFlipped());
							}
							
							params.putString("user_info_num_cameras", "" + userInfos.size());
							for(int i = 0; i < userInfos.size(); i++){
								CameraUserInfo c = userInfos.get(i);
								
								// User results are indexed in the order cameras finished their
								// ACTUAL test.
								params.putString("user_info_" + i + "_facing", c.getFacing().name());
								params.putString("user_info_" + i + "_prot", "" + c.getPreviewRotation());
								params.putString("user_info_" + i + "_arot", "" + c.getActualRotation());
								params.putString("user_info_" + i + "_pflip", "" + c.isPreviewFlipped());
								params.putString("user_info_" + i + "_aflip", "" + c.isActualFlipped());
							}
							
							
							
								// When there is no logged-in user or uid, the literal string
								// "null" is sent.
								currentUser = LoginManager.getInstance().getUser();
								if(currentUser != null && currentUser.getUid() != null)
									params.putString("user_id", currentUser.getUid());
								else
									params.putString("user_id", "null");
		                        
	                    		// device specific items.
	                    		params.putString("android_version", "" + android.os.Build.VERSION.SDK_INT);
	                    		params.putString("device_model", "" + Build.MODEL);
	                    		params.putString("device_brand", "" + Build.BRAND);
	                    		params.putString("device_manufacturer", "" + Build.MANUFACTURER); 
	                    		// If the package lookup fails, "seen_version" is simply left out
	                    		// of the request.
	                    		PackageManager pm = getPackageManager();
	                    		try {
									PackageInfo pi = pm.getPackageInfo (getPackageName(), 0);
									params.putString("seen_version", "" + pi.versionCode);
								} 
	                    		catch (PackageManager.NameNotFoundException e) {
								}
	                    		
	                    		// Logs actual values before preview values, which is the reverse
	                    		// of the order used in the request keys.
	                    		for(CameraInfo c : apiInfos){
	                    			Log.d(LOG_TAG, "API: " + c.getFacing().name() + "/" + c.getOrientation() + 
	                    					"/" + c.getPreviewOrientation() + "/" + c.getVideoFlipped() + 
	                    					"/" + c.getPreviewFlipped());
	                    		}
	                    		
	                    		for(CameraUserInfo c : userInfos){
	                    			Log.d(LOG_TAG, "USER: " + c.getFacing().name() + "/" + c.getActualRotation() + 
	                    					"/" + c.getPreviewRotation() + "/" + c.isActualFlipped() + 
	                    					"/" + c.isPreviewFlipped());
	                    		}
	                    		
	                        	// The response is only logged; nothing is retried or shown to the
	                        	// user, because the activity has already finished by then.
	                        	BanterApiRequest request = new BanterApiRequest(
	                        			CameraTestActivity.this, "http://camera-api.example/rotation"
	                        			, null, params,
	                                new BanterApiRequest.RequestListener() {
	                                    public void onComplete(JSONObject response) {
	                                    	Log.d(LOG_TAG, "Camera rotation update complete.");
	                                    }

	                                    public void onBanterApiException(BanterApiException e) {
	                                    	Log.e(LOG_TAG, e + "");
	                                    }
	                                });
	                        	
	                        	request.start();
	                        	
						}
						
					}).start();
					// The thread started above still runs after finish() is called.
					dismiss();
				}
				
				
							
				
			}
		}
	}
	
	/**
	 * Sets both flags to "false" and clears the in-memory overrides; the stored rotation and flip
	 * pairs stay, but every reader shown here checks the flags first.
	 */
	public void onQuitClick(View v) {
		// get rid of any corrections.
		StringUtilities.savePair(this, USER_FRONT_EXISTS, "false");
		StringUtilities.savePair(this, USER_BACK_EXISTS, "false");
		CameraInfo.setOverrideCamera(CameraInfo.CameraFacing.FRONT_FACING, null);
		CameraInfo.setOverrideCamera(CameraInfo.CameraFacing.BACK_FACING, null);
		
		dismiss();
	}

	
	/**
	 * Gets the device angle in degrees and passes it to the preview and the remote views, then
	 * recomputes the GL rotation and the flip button state.
	 */
	private class MyOrientationEventListener extends OrientationEventListener {
		
        public MyOrientationEventListener(Context context, int rate) {
            super(context, rate);
        }

        @Override
        public void onOrientationChanged(int orientation) {

    		// The display rotation comes from the window's default display, and the degrees come
    		// from the sensor.
    		mCameraPreview.setDisplayRotationEnum(
    				CameraTestActivity.this.getWindowManager().getDefaultDisplay().getOrientation());
    		mRemoteVideoView.setDisplayRotationEnum(
    				CameraTestActivity.this.getWindowManager().getDefaultDisplay().getOrientation());
    		
    		mCameraPreview.setDeviceRotationDegrees(orientation);
    		mRemoteVideoView.setDeviceRotation(orientation);
    		// mRemoteVideoView2 is only updated while a non-front camera is active, which is when
    		// it shows the video.
    		if(!mCameraPreview.isCurrentCameraFront()){
        		mRemoteVideoView2.setDisplayRotationEnum(
        				CameraTestActivity.this.getWindowManager().getDefaultDisplay().getOrientation());
    			mRemoteVideoView2.setDeviceRotation(orientation);
    		}
    		
    		// Because this runs on every sensor change, the remote rotation follows the device
    		// while the user adjusts the values.
    		calculateGlValues();
        		
    		// allowed to flip? (IE: are we on a side?)
    		if(((mCameraPreview.getDeviceRotationDegrees() + 45) % 180)/90 == 1){
    			// Flip is enabled only on the sides, e.g. 90 gives (135 % 180) / 90 = 1, while 0
    			// and 200 give 0. runOnUiThread runs at once when already on the UI thread, as
    			// with the call from onCreate.
    			CameraTestActivity.this.runOnUiThread(new Runnable() {
    				public void run() {
    					mButtonFlip.setEnabled(true);
    				}
    			});
    		} else {
    			CameraTestActivity.this.runOnUiThread(new Runnable() {
    				public void run() {
    					mButtonFlip.setEnabled(false);
    				}
    			});
    		}
        }        
    }
}
