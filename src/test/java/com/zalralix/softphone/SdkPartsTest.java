/*
 * Checks SDK pieces that run without the call engine, on Robolectric. Each domain kind must
 * survive a Parcel round trip and map a user to its AOR and back; BitmapRemoteVideoView must
 * rotate and scale frames onto a surface; DeviceUtilities must read CPU facts and a stable device
 * id; CameraInfo must find shadow cameras and honour overrides. RecordingCanvas records the
 * rotation and target rectangle instead of drawing, and ShadowRgb565Bitmap lets two-byte frames be
 * copied into bitmaps.
 */
package com.zalralix.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Parcel;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.dorranor.telephony.banter.SeenDomain;
import com.zalralix.softphone.camera.CameraException;
import com.zalralix.softphone.camera.CameraInfo;
import com.zalralix.softphone.internal.AbsDomain;
import com.zalralix.softphone.util.DeviceUtilities;
import com.zalralix.softphone.view.BitmapRemoteVideoView;

import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLegacyBitmap;

/** The SDK's parts that need no engine: domains, the remote video view, the device and its cameras. */
@RunWith(RobolectricTestRunner.class)
public class SdkPartsTest {
	@Test
	public void domainsMapUsersToAorsAndBackAndParcel() {
		User bob = new User("bob", "Bob");
		AbsDomain[] domains = { new GenericSIPDomain(), new SDKDomain("acme"), new SeenDomain() };
		// Paired with domains by index: the generic domain keeps the bare username, the others
		// build a full SIP AOR.
		String[] aors = { "bob", "sip:bob@acme.sip.callplatform.example:443", "sip:bob@sip.talkline.example:443" };
		for (int i = 0; i < domains.length; i++) {
			Parcel parcel = Parcel.obtain();
			parcel.writeParcelable(domains[i], 0);
			parcel.setDataPosition(0);
			AbsDomain domain = parcel.readParcelable(AbsDomain.class.getClassLoader());
			parcel.recycle();
			// The domain is rebuilt from the parcel, so its mapping must come from what was
			// written into it.
			assertNotSame(domains[i], domain);
			assertEquals(aors[i], domain.getSipAorForUser(bob));
			User back = domain.getUserFromSipDetails(aors[i], "bob", "Bob");
			assertEquals("bob", back.getUsername());
			assertEquals("Bob", back.getName());
		}
		// A host of another domain, or an AOR without the sip: prefix, gives null rather than a
		// user.
		assertNull(new SDKDomain("acme").getUserFromSipDetails("sip:bob@other.sip.callplatform.example:443", "bob", "Bob"));
		assertNull(new SeenDomain().getUserFromSipDetails("bob@sip.talkline.example:443", "bob", "Bob"));
	}

	/** The frame is turned upright for remote, device and display rotation, and fitted with bars. */
	@Test
	@Config(shadows = ShadowRgb565Bitmap.class)
	public void remoteFramesAreDrawnUprightAndLetterboxed() {
		BitmapRemoteVideoView view = new BitmapRemoteVideoView(RuntimeEnvironment.getApplication(), null);
		// 160x120 frame at two bytes per pixel: 38400 bytes.
		byte[] frame = new byte[160 * 120 * 2];
		// With no surface yet, a frame is refused.
		assertFalse(view.onFrame(frame));
		RecordingCanvas canvas = new RecordingCanvas();
		view.surfaceCreated((SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
				new Class<?>[] { SurfaceHolder.class }, (holder, method, args) -> {
					if (method.getName().equals("lockCanvas")) {
						// Reset on every lock, so a frame drawn without a rotate call reads as 0.
						canvas.mDegrees = 0;
						return canvas;
					}
					return null;
				}));
		view.onFrameSize(160, 120);
		// Fitting 160x120 to the 480 width scales it by 3 to 480x360, centred in 800: top
		// (800-360)/2 = 220, bottom 580.
		Rect upright = new Rect(0, 220, 480, 580);
		// Turned a quarter, the frame scales by 4 to 640x480 around the centre (240, 400): x -80
		// to 560, y 160 to 640, so it is 480 wide once rotated.
		Rect turned = new Rect(-80, 160, 560, 640);
		assertDrawn(view, frame, canvas, 0, upright);
		view.setRemoteRotation(90);
		assertDrawn(view, frame, canvas, 90, turned);
		view.setDeviceRotation(350);
		view.setDisplayRotationEnum(Surface.ROTATION_90);
		// The expected turns, 0 here and 270 below, equal remote rotation minus display rotation
		// modulo 360; device rotations of 350 and -1 leave them unchanged.
		assertDrawn(view, frame, canvas, 0, upright);
		view.setDisplayRotationEnum(Surface.ROTATION_180);
		view.setDeviceRotation(-1);
		assertDrawn(view, frame, canvas, 270, turned);
		view.surfaceDestroyed(null);
		// After the surface is destroyed, frames are refused again.
		assertFalse(view.onFrame(frame));
	}

	@Test
	public void deviceFactsAreRead() {
		Map<String, String> cpuInfo = DeviceUtilities.getCpuInfo();
		assertTrue(cpuInfo.toString(), cpuInfo.get("processor").matches("[0-9]+"));
		Context context = RuntimeEnvironment.getApplication();
		String id = DeviceUtilities.getDeviceUniqueIdentifier(context);
		// The id must start with "2+", have more after it, and be the same on each call.
		assertTrue(id, id.startsWith("2+") && id.length() > 2);
		assertEquals(id, DeviceUtilities.getDeviceUniqueIdentifier(context));
	}

	@Test
	public void camerasAreFoundOverriddenAndOpened() throws Exception {
		try {
			CameraInfo.getCamera(CameraInfo.CameraFacing.FRONT_FACING);
			// With no camera registered, lookup throws CameraException.
			fail("no camera yet");
		} catch (CameraException expected) {
		}
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
		CameraInfo back = CameraInfo.getCamera(CameraInfo.CameraFacing.BACK_FACING);
		assertEquals(90, back.getPreviewOrientation());
		assertFalse(back.getVideoFlipped());
		CameraInfo front = CameraInfo.getCamera(CameraInfo.CameraFacing.FRONT_FACING);
		assertEquals(270, front.getOrientation());
		// The front camera's preview turn is 360 - 270 = 90 because its image is mirrored; the
		// back camera's is its sensor's 90.
		assertEquals(90, front.getPreviewOrientation());
		assertTrue(front.getVideoFlipped());

		CameraInfo corrected = new CameraInfo(front, 90, 180, false, true);
		CameraInfo.setOverrideCamera(CameraInfo.CameraFacing.FRONT_FACING, corrected);
		// The override is returned as the same instance and affects only its own facing.
		assertSame(corrected, CameraInfo.getCamera(CameraInfo.CameraFacing.FRONT_FACING));
		assertEquals(90, CameraInfo.getCamera(CameraInfo.CameraFacing.BACK_FACING).getOrientation());
		corrected.open();
		// Opening the override opens the front camera it was built from, id 1.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		CameraInfo.setOverrideCamera(CameraInfo.CameraFacing.FRONT_FACING, null);
		// Passing null removes the override, and the camera's own 270 comes back.
		assertEquals(270, CameraInfo.getCamera(CameraInfo.CameraFacing.FRONT_FACING).getOrientation());
	}

	private static void addCamera(int id, int facing, int orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		ShadowCamera.addCameraInfo(id, info);
	}

	private static void assertDrawn(BitmapRemoteVideoView view, byte[] frame, RecordingCanvas canvas,
			int degrees, Rect target) {
		assertTrue(view.onFrame(frame));
		assertEquals(degrees, canvas.mDegrees);
		assertEquals(target, canvas.mTarget);
		// The bitmap keeps the frame's size; scaling is left to the target rectangle.
		assertEquals(160, canvas.mDrawn.getWidth());
		assertEquals(120, canvas.mDrawn.getHeight());
	}

	/** A 480x800 surface that keeps its turn and what was drawn where. */
	private static class RecordingCanvas extends Canvas {
		int mDegrees;
		Rect mTarget;
		Bitmap mDrawn;

		RecordingCanvas() {
			// The backing bitmap's 480x800 gives the surface size that the expected rectangles are
			// fitted to.
			super(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void rotate(float degrees) {
			// Rounded so a float turn compares as a whole number of degrees.
			mDegrees = Math.round(degrees);
		}

		@Override
		public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
			// Kept instead of drawn, for assertDrawn to check.
			mDrawn = bitmap;
			mTarget = dst;
		}
	}

	/** Robolectric's legacy Bitmap copies only 4-byte pixels: this takes RGB565 ones as a device does. */
	@Implements(Bitmap.class)
	public static class ShadowRgb565Bitmap extends ShadowLegacyBitmap {
		@Implementation
		@Override
		protected void copyPixelsFromBuffer(Buffer src) {
			// Two bytes per pixel: 160x120 needs 38400 bytes.
			int bytes = getWidth() * getHeight() * 2;
			if (src.remaining() < bytes) {
				throw new RuntimeException("Buffer not large enough for pixels");
			}
			// Advances past the pixels as a copy would, without keeping them; the tests check only
			// sizes, rotation and target.
			src.position(src.position() + bytes);
		}
	}
}
