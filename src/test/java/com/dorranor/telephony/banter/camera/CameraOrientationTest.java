/*
 * Tests the camera orientation screen and the saved corrections it shares with the home screen.
 * setUp gives Robolectric two cameras and an accelerometer. The tests tap the screen's buttons,
 * which must be shown and enabled, and feed in gravity readings. They then check the report posted
 * to the API server, the pairs saved through StringUtilities, and what CameraInfo.getCamera
 * returns for each facing.
 */
package com.dorranor.telephony.banter.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import com.dorranor.telephony.banter.CameraTestPreview;
import com.dorranor.telephony.banter.R;
import com.dorranor.telephony.banter.activity.CameraTestActivity;
import com.dorranor.telephony.banter.activity.HomeActivity;
import com.dorranor.telephony.banter.host.TestHost;
import com.dorranor.telephony.banter.util.StringUtilities;
import com.zalralix.softphone.camera.CameraException;
import com.zalralix.softphone.camera.CameraInfo;
import com.zalralix.softphone.camera.CameraInfo.CameraFacing;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import banterapi.BanterApiServer;

@RunWith(RobolectricTestRunner.class)
public class CameraOrientationTest {
	private BanterApiServer mServer;
	private Activity mActivity;

	@Before
	public void setUp() throws Exception {
		// The server is kept so that the test can read the rotation report the screen posts.
		mServer = TestHost.start();
		// A back camera (id 0, turned 90) and a front one (id 1, turned 270), each with two preview
		// sizes, and the accelerometer that tells how the device is held.
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
		SensorManager sensors = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// Both override cameras are set to null before any activity reads camera info.
		CameraInfo.setOverrideCamera(CameraFacing.FRONT_FACING, null);
		CameraInfo.setOverrideCamera(CameraFacing.BACK_FACING, null);
	}

	@After
	public void tearDown() {
		TestHost.stop();
	}

	@Test
	public void fullRunSavesAppliesAndReportsCorrections() {
		// Left for a moment and back again: the screen stays on and the tilt is still followed.
		mActivity = Robolectric.buildActivity(CameraTestActivity.class).setup().pause().resume().get();
		// The latest wake lock must still be held after the resume.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Front camera: preview turned once more and flipped, video turned once and unflipped.
		click(R.id.testVideoRotate);
		click(R.id.testVideoCorrectOrientation);
		tilt(90);
		click(R.id.testVideoFlip);
		click(R.id.testVideoCorrectOrientation);
		click(R.id.testVideoRotate);
		click(R.id.testVideoCorrectOrientation);
		click(R.id.testVideoFlip);
		tilt(0);
		click(R.id.testVideoCorrectOrientation);
		// Back camera: preview kept, video turned twice.
		click(R.id.testVideoCorrectOrientation);
		click(R.id.testVideoCorrectOrientation);
		click(R.id.testVideoRotate);
		click(R.id.testVideoRotate);
		click(R.id.testVideoCorrectOrientation);
		click(R.id.testVideoCorrectOrientation);
		assertTrue(mActivity.isFinishing());

		// Exactly one report must reach the server after the last tap has finished the screen.
		TestHost.waitFor("the rotation report", () -> mServer.getRotations().size() == 1);
		Map<String, Object> report = mServer.getRotations().get(0);
		// api_info is what the cameras declare: the front camera, index 0 in the report, turned
		// 270 and flipped, and the back one turned 90.
		assertEquals("2 FRONT_FACING 270 true BACK_FACING 90", fields(report, "api_info_num_cameras",
				"api_info_0_facing", "api_info_0_arot", "api_info_0_aflip", "api_info_1_facing", "api_info_1_arot"));
		// user_info is what the taps chose: the front preview at 180 and flipped with video at 0
		// and not flipped; the back preview at 90 with video at 270.
		assertEquals("2 FRONT_FACING 180 true 0 false BACK_FACING 90 270", fields(report, "user_info_num_cameras",
				"user_info_0_facing", "user_info_0_prot", "user_info_0_pflip", "user_info_0_arot",
				"user_info_0_aflip", "user_info_1_facing", "user_info_1_prot", "user_info_1_arot"));
		// The same corrections are saved as string pairs, read back here with an empty default.
		assertEquals("true 180 true 0 true 270", StringUtilities.getPair(context(), "cam_front_exists", "") + " "
				+ StringUtilities.getPair(context(), "front_cam_preview_rot", "") + " "
				+ StringUtilities.getPair(context(), "front_cam_preview_flip", "") + " "
				+ StringUtilities.getPair(context(), "front_cam_actual_rot", "") + " "
				+ StringUtilities.getPair(context(), "cam_back_exists", "") + " "
				+ StringUtilities.getPair(context(), "back_cam_actual_rot", ""));
		// CameraInfo now carries the corrections: the front camera has orientation 0 and preview
		// 180, the back one 270 and 90.
		assertEquals("CameraInfo(id 1, FRONT_FACING, orientation 0, preview 180, videoFlipped false, previewFlipped true)",
				camera(CameraFacing.FRONT_FACING));
		assertEquals("CameraInfo(id 0, BACK_FACING, orientation 270, preview 90, videoFlipped false, previewFlipped false)",
				camera(CameraFacing.BACK_FACING));
	}

	@Test
	public void homeAppliesSavedCorrectionsAndQuitClearsThem() {
		for (String facing : new String[] { "front_", "back_" }) {
			// Saves corrections for both facings before the home screen starts.
			StringUtilities.savePair(context(), "cam_" + facing + "exists", "true");
			StringUtilities.savePair(context(), facing + "cam_actual_rot", "180");
			StringUtilities.savePair(context(), facing + "cam_preview_flip", "true");
		}
		Robolectric.buildActivity(HomeActivity.class).setup();
		String front = "CameraInfo(id 1, FRONT_FACING, orientation 180, preview 0, videoFlipped false, previewFlipped true)";
		// Waits until the home screen has applied both sets of saved values to CameraInfo.
		TestHost.waitFor("the saved corrections", () -> camera(CameraFacing.FRONT_FACING).equals(front)
				&& camera(CameraFacing.BACK_FACING).contains("orientation 180, preview 0, videoFlipped false, previewFlipped true"));

		mActivity = Robolectric.buildActivity(CameraTestActivity.class).setup().get();
		// Quit, unlike a full run, marks both cameras as absent and returns CameraInfo to the
		// orientations setUp declared: 270 for the front and 90 for the back.
		click(R.id.testVideoQuit);
		assertTrue(mActivity.isFinishing());
		assertEquals("false false", StringUtilities.getPair(context(), "cam_front_exists", "")
				+ " " + StringUtilities.getPair(context(), "cam_back_exists", ""));
		assertEquals("CameraInfo(id 1, FRONT_FACING, orientation 270, preview 90, videoFlipped true, previewFlipped false)",
				camera(CameraFacing.FRONT_FACING));
		assertTrue(camera(CameraFacing.BACK_FACING).contains("orientation 90, preview 90,"));
	}

	/**
	 * The front camera is turned 270 and flipped: the device's angle is added, a half turn more on
	 * a side, and the sum is rounded to a quarter turn below 360, for the camera and the GL view.
	 */
	@Test
	public void rotationsAddTheDeviceAngleAndWrap() {
		mActivity = Robolectric.buildActivity(CameraTestActivity.class).setup().get();
		CameraTestPreview preview = mActivity.findViewById(R.id.testvideo_camerapreview);
		View front = mActivity.findViewById(R.id.testvideo_remotevideoview);
		// Each pair is a tilt and the expected rotation: 80 rounds to 90 and is on a side, so 270
		// + 90 + 180 = 540 wraps to 180; 180 gives 450, that is 90; 350 rounds to 360 and gives
		// 630, that is 270.
		int[][] cases = { { 80, 180 }, { 180, 90 }, { 350, 270 } };
		for (int[] c : cases) {
			tilt(c[0]);
			assertEquals("camera at " + c[0], c[1], preview.getCameraOrientationDegrees());
			// The GL view's private field is read by reflection and must match the camera.
			assertEquals("GL view at " + c[0], c[1], (int) ReflectionHelpers.getField(front, "mRemoteRotationDegrees"));
		}
		// Lying flat the angle is unknown: the camera has none, the GL view keeps the last.
		sense(0f, 0f, SensorManager.GRAVITY_EARTH);
		// A flat device gives -1 for the camera, while the GL view's remote rotation stays at the
		// 270 of the last tilt.
		assertEquals(-1, preview.getCameraOrientationDegrees());
		assertEquals(270, (int) ReflectionHelpers.getField(front, "mRemoteRotationDegrees"));
	}

	private static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Registers camera info with Robolectric, gives the camera two supported preview sizes,
	 * 320x240 and 176x144, and releases it again before any screen opens it.
	 */
	private static void addCamera(int id, int facing, int orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		ShadowCamera.addCameraInfo(id, info);
		Camera camera = Camera.open(id);
		Camera.Parameters parameters = camera.getParameters();
		shadowOf(parameters).initSupportedPreviewSizes();
		shadowOf(parameters).addSupportedPreviewSize(320, 240);
		shadowOf(parameters).addSupportedPreviewSize(176, 144);
		camera.setParameters(parameters);
		camera.release();
	}

	private static String camera(CameraFacing facing) {
		try {
			// A CameraException is turned into its string, so assertions compare it like any other
			// result.
			return CameraInfo.getCamera(facing).toString();
		} catch (CameraException e) {
			return e.toString();
		}
	}

	private static String fields(Map<String, Object> report, String... keys) {
		StringBuilder b = new StringBuilder();
		for (String key : keys) {
			// The values are joined by single spaces; a missing key shows as null.
			b.append(b.length() > 0 ? " " : "").append(report.get(key));
		}
		return b.toString();
	}

	/** A user taps only a button that shows and is enabled. */
	private void click(int id) {
		View button = mActivity.findViewById(id);
		assertTrue("button " + mActivity.getResources().getResourceEntryName(id) + " can be tapped",
				button.isShown() && button.isEnabled());
		button.performClick();
		TestHost.waitFor("the tap", () -> true);
	}

	/** Holds the device upright turned clockwise by the given degrees. */
	private void tilt(int degrees) {
		// Gravity for an upright device turned clockwise: 0 degrees gives (0, g, 0) and 90 gives
		// (-g, 0, 0); lying flat, as in sense(0, 0, g), leaves x and y at 0.
		double r = Math.toRadians(degrees);
		sense((float) (-Math.sin(r) * SensorManager.GRAVITY_EARTH), (float) (Math.cos(r) * SensorManager.GRAVITY_EARTH), 0f);
	}

	private void sense(float x, float y, float z) {
		SensorManager sensors = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
		// Sends one accelerometer event to every registered listener, using the sensor added in
		// setUp.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { x, y, z }).setTimestamp(1).build());
		TestHost.waitFor("the turn", () -> true);
	}
}
