/*
 * Drives the SDK end to end under Robolectric: each test logs in through PhoneManager, places or
 * takes calls, and lets FarEnd act as the remote party. The shared Listener turns every callback
 * into a short string in mEvents, and the call-log listener installed in setUp copies each
 * finished call's log into mLogs. Callbacks may arrive later or on other threads, so await and
 * awaitLog poll these lists through TestHost.waitFor rather than checking them once. setUp starts
 * TestHost before PhoneManager, and tearDown undoes the steps in reverse. Some tests reach private
 * fields and methods with ReflectionHelpers to check what is handed to the engine.
 */
package com.zalralix.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.hardware.Camera;

import com.dorranor.telephony.banter.host.TestHost;
import com.zalralix.softphone.PhoneManager.LoginState;
import com.zalralix.softphone.camera.CameraInfo;
import com.zalralix.softphone.internal.Communicator;
import com.zalralix.softphone.internal.CommunicatorCall;
import com.zalralix.softphone.internal.FarEnd;
import com.zalralix.softphone.internal.InternalPhoneManager;
import com.zalralix.softphone.internal.NativeCommunicator;
import com.zalralix.softphone.internal.NativeCommunicatorCall;
import com.zalralix.softphone.view.CameraPreview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The SDK's jobs through PhoneManager on the stand-in engine, whose FarEnd plays the other side. */
@RunWith(RobolectricTestRunner.class)
public class PhoneManagerTest {
	/**
	 * Action of the PendingIntent given to login; awaitIncoming requires the started activity to
	 * carry it, which is how a test sees that an incoming call was announced.
	 */
	private static final String INCOMING = "com.zalralix.softphone.SeenCallActivity.INCOMING";

	/**
	 * Synchronized because listener callbacks may add to it while a test polls it; order matters,
	 * since several tests compare the whole list.
	 */
	private final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Filled by the call-log listener with one entry per finished call; findLog locks it while
	 * iterating, because a synchronized list does not guard its iterator.
	 */
	private final List<String> mLogs = Collections.synchronizedList(new ArrayList<String>());
	private final Listener mListener = new Listener();
	private Application mApp;
	private PhoneManager mPhone;

	@Before
	public void setUp() throws Exception {
		TestHost.start();
		mApp = RuntimeEnvironment.getApplication();
		// Set before getInstance and start so it is in place for everything logged during login;
		// loginSucceeds counts a message that begins with "Registered".
		PhoneManager.setLogRebrandings(new String[] { "RegistrationSuccess", "Registered" });
		mPhone = PhoneManager.getInstance();
		PhoneManagerSettings settings = new PhoneManagerSettings();
		settings.setShouldNegotiateResolution(true);
		mPhone.start(mApp);
		// Settings are applied to the running manager; stunServerIsSetOnlyWithHostAndPort calls
		// setSettings again after this.
		mPhone.setSettings(settings);
		((InternalPhoneManager) mPhone).setInternalPhoneCallLogListener(
				(log, schema, callId, agent) -> mLogs.add(new String(log)));
	}

	@After
	public void tearDown() {
		// Runs even when the test has already logged out or stopped, so repeated logout and stop
		// must be harmless.
		mPhone.logout();
		mPhone.stop();
		TestHost.stop();
	}

	@Test
	public void loginSucceeds() {
		login("secret");
		// login returns before the outcome, so the state is LOGGING_IN here and becomes LOGGED_IN
		// only once loginSuccess has been delivered.
		assertEquals(LoginState.LOGGING_IN, mPhone.getLoginState());
		await("loginSuccess");
		assertEquals(LoginState.LOGGED_IN, mPhone.getLoginState());
		// Comparing the whole list also proves that no loginError or loginRetry came between the
		// state changes.
		assertEquals(Arrays.asList("state LOGGING_IN", "state LOGGED_IN", "loginSuccess"), mEvents);
		// Counts exact matches only, so a second registration message would fail the test as well.
		assertEquals(1, logged("Communicator", "Registered(aor = sip:alice@sip.example:443)"));
	}

	@Test
	public void invalidPasswordIsReported() {
		login("");
		await("loginError INVALID_PASSWORD_PROVIDED");
		assertEquals(LoginState.LOGGED_OUT, mPhone.getLoginState());
		// A refused login must not leave its credentials behind.
		assertNull(mPhone.getCurrentCredentials());
	}

	@Test
	public void outgoingCallRingsIsAnsweredAndEnds() throws Exception {
		// Each assertRefused checks that placeCall throws PhoneException in that state: logged
		// out, busy, logged out again.
		assertRefused("logged out");
		PhoneCall call = loggedInCall(PhoneCall.Type.VOICE);
		// loggedInCall cleared mEvents after login, so only the call's own callbacks remain.
		assertEquals(Arrays.asList("ringing", "answered"), mEvents);
		assertRefused("busy");
		call.end();
		assertFalse(mPhone.isCallIncoming());
		String log = awaitLog("sip:bob@");
		assertTrue(log, log.contains("from: Alice <sip:alice@sip.example:443>\nremote: sip:bob@sip.example:443\n"
				+ "type: voice\nanswered: yes"));
		assertTrue(log, log.contains("user-agent: test-agent Android ("));
		assertTrue(log, log.contains("end: LOCALBYE"));
		// Ending locally adds no listener event; the list is the same as before end.
		assertEquals(Arrays.asList("ringing", "answered"), mEvents);
		mPhone.logout();
		assertRefused("logged out again");
	}

	@Test
	public void incomingCallIsTakenOnceAcceptedAndASecondIsRefusedBusy() throws Exception {
		login("secret");
		await("loginSuccess");
		FarEnd.ring("sip:bob@sip.example:443", "bob", "Bob", 1);
		// The incoming call is announced by starting the login PendingIntent's activity; takeCall
		// then turns that intent into a PhoneCall.
		Intent intent = awaitIncoming();
		PhoneCall call = mPhone.takeCall(intent, mListener);
		// An intent yields its call only once; a second takeCall with it returns null.
		assertNull(mPhone.takeCall(intent, mListener));
		assertEquals(PhoneCall.Type.VIDEO, call.getType());
		User caller = call.getPeers().get(0);
		assertEquals("Bob", caller.getName());
		assertEquals("sip:bob@sip.example:443", caller.getEffectiveAor());
		call.accept();
		FarEnd.ring("sip:carol@elsewhere.example", "carol", "Carol", 0);
		// While Bob's call is accepted, Carol's ring is rejected as busy, which shows only in her
		// call log.
		assertTrue(awaitLog("Carol").contains("end: REJECTED (busy)"));
		assertRefused("in a call");
		call.end();
		String log = awaitLog("Bob");
		assertTrue(log, log.contains("direction: incoming"));
		assertTrue(log, log.contains("type: video\nanswered: yes"));
	}

	@Test
	public void inCallControlsReachTheEngine() throws Exception {
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		// Registers a front camera so the preview below can find and open one.
		ShadowCamera.addCameraInfo(0, front);
		PhoneCall call = loggedInCall(PhoneCall.Type.VOICE);
		call.setCameraPreview(new CameraPreview() {
			@Override
			public void setCommunicator(Communicator communicator) {
				try {
					// Hands the front camera's preview size to the engine as soon as the preview
					// is attached to the call.
					communicator.setVideoSize(CameraInfo.getCamera(CameraInfo.CameraFacing.FRONT_FACING)
							.open().getParameters().getPreviewSize());
				} catch (Exception e) {
					// Rethrown so a camera failure fails the test instead of being swallowed.
					throw new AssertionError(e);
				}
			}

			@Override
			public void onDesiredCaptureSize(int widthPixels, int heightPixels) {
			}

			@Override
			public void closeCurrentCamera() {
			}
		});
		call.changeCallType(PhoneCall.Type.VIDEO);
		await("typeChanged VIDEO");
		assertEquals(PhoneCall.Type.VIDEO, call.getType());
		// FarEnd asks for the type by ordinal; the request reaches the listener as typeRequested
		// and takes effect only after acceptCallTypeChange.
		FarEnd.requestTypeChange(FarEnd.lastCall(), PhoneCall.Type.VOICE.ordinal());
		await("typeRequested VOICE");
		call.acceptCallTypeChange();
		await("typeChanged VOICE");
		assertEquals(PhoneCall.Type.VOICE, call.getType());

		call.setCallHeld(true);
		assertTrue(call.getCallHeld());
		call.sendDtmf('5');
		call.setSpeakerPhone(true);
		// setSpeakerPhone reaches Android's AudioManager, read back here from Robolectric's
		// shadow.
		assertTrue(((AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
		call.addUser(new User("carol", "Carol"));
		await("conference");
		assertTrue(call.isConference());
		// containsAll, because the order of the transfer and conference-state callbacks is not
		// checked.
		assertTrue(mEvents.containsAll(Arrays.asList("transfer", "confState carol")));
		call.end();
		String log = awaitLog("sip:bob@");
		// The log keeps the hold, the conference with Bob and Carol as two participants, and the
		// digit sent.
		assertTrue(log, log.contains("held: yes\nconference: yes\nparticipants: 2\ndtmf: 5\n"));
	}

	@Test
	public void stunServerIsSetOnlyWithHostAndPort() {
		PhoneManagerSettings settings = new PhoneManagerSettings();
		settings.setStunServer("stun.example");
		mPhone.setSettings(settings);
		settings.setStunServer("");
		settings.setStunPort(3478);
		// The settings object is reused: a host alone, then a port with an empty host, must both
		// leave ICE settings unset.
		mPhone.setSettings(settings);
		assertEquals(0, logged("communicatorjni", "setIceSettings"));
		settings.setStunServer("stun.example");
		mPhone.setSettings(settings);
		// With the port still 3478 from before and a host set again, the engine gets its ICE
		// settings exactly once.
		assertEquals(1, logged("communicatorjni", "setIceSettings"));
	}

	/** CommunicatorCall's states decide which ending reaches the listener, and how. */
	/** The engine gets the Wi-Fi lease's DNS servers, those with a last octet above 127 too. */
	@Test
	public void dnsServersOfTheWifiLeaseAreHandedOn() {
		DhcpInfo lease = new DhcpInfo();
		lease.dns1 = 203 | 113 << 16 | 254 << 24;
		lease.dns2 = 198 | 51 << 8 | 100 << 16 | 1 << 24;
		shadowOf((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(lease);
		// Calls the private method directly on the communicator that PhoneManager keeps in
		// mCommunicator.
		String[] servers = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(mPhone, "mCommunicator"),
				"updateLocalDnsServers", ClassParameter.from(Context.class, mApp));
		assertEquals(Arrays.asList("203.0.113.254", "198.51.100.1"), Arrays.asList(servers));
	}

	@Test
	public void callEndingsReachTheListenerOnce() throws Exception {
		login("secret");
		await("loginSuccess");
		mPhone.placeCall(new User("bob", "Bob"), PhoneCall.Type.VOICE, mListener);
		FarEnd.hangUp(FarEnd.lastCall());
		// A remote hang-up before answering arrives as REMOTE_REJECTED; the same hang-up after
		// answering, below, arrives as REMOTE_HUNGUP.
		await("ended REMOTE_REJECTED");
		mPhone.placeCall(new User("bob", "Bob"), PhoneCall.Type.VOICE, mListener);
		await("answered");
		FarEnd.hangUp(FarEnd.lastCall());
		await("ended REMOTE_HUNGUP");

		FarEnd.ring("sip:carol@sip.example:443", "carol", "Carol", 0);
		PhoneCall declined = mPhone.takeCall(awaitIncoming(), mListener);
		declined.end();
		// A second end and an accept after ending must change nothing: the log still reads not
		// answered and declined.
		declined.end();
		declined.accept();
		String log = awaitLog("Carol");
		assertTrue(log, log.contains("answered: no"));
		assertTrue(log, log.contains("end: REJECTED (declined)"));

		mEvents.clear();
		mPhone.placeCall(new User("bob", "Bob"), PhoneCall.Type.VOICE, mListener);
		await("answered");
		// Stopping the manager mid-call reports GENERAL_FAILURE through onFailed, with no ended
		// event after it.
		mPhone.stop();
		assertEquals(Arrays.asList("ringing", "answered", "failed GENERAL_FAILURE"), mEvents);
		assertFalse(mPhone.isCallIncoming());
	}

	/** PhoneCall's and PhoneManager's enums are mapped onto the engine's by name. */
	@Test
	public void enumsMapOntoTheEngines() {
		Probe probe = new Probe();
		// Probe has no engine call behind it, so what PhoneCall sends lands in its fields.
		PhoneCall call = new PhoneCall(probe, null);
		for (PhoneCall.CameraOrientation orientation : PhoneCall.CameraOrientation.values()) {
			call.setDeviceOrientation(orientation);
			// Each PhoneCall orientation X must arrive at the engine as ORI_X.
			assertEquals("ORI_" + orientation, probe.mSent.name());
		}
		probe.setListener(mListener);
		for (NativeCommunicatorCall.DeviceOrientation orientation : NativeCommunicatorCall.DeviceOrientation.values()) {
			probe.metadata(NativeCommunicatorCall.CameraType.CAM_REAR, orientation);
			// Going back, substring(4) drops "ORI_" from the engine name, and CAM_REAR must reach
			// the listener as REAR_FACING.
			assertEquals("camera REAR_FACING " + orientation.name().substring(4), mEvents.remove(0));
		}
		probe.metadata(NativeCommunicatorCall.CameraType.CAM_FRONT, NativeCommunicatorCall.DeviceOrientation.ORI_UNKNOWN);
		assertEquals("camera FRONT_FACING UNKNOWN", mEvents.remove(0));
		for (PhoneManager.LogLevel level : PhoneManager.LogLevel.values()) {
			PhoneManager.setLogLevel(level);
			NativeCommunicator.LogLevel sent = ReflectionHelpers.getStaticField(PhoneManager.class, "logLevel");
			// Names match one to one except CRITICAL, which the engine calls CRIT.
			assertEquals(level.name().replace("CRITICAL", "CRIT"), sent.name());
		}
		// The level is static and outlives this test, so it is put back to INFO.
		PhoneManager.setLogLevel(PhoneManager.LogLevel.INFO);
	}

	private void login(String password) {
		PendingIntent incoming = PendingIntent.getActivity(mApp, 0, new Intent(INCOMING), 0);
		mPhone.login(new Credentials(new User("alice", "Alice"), null, "sip.example:443", password, "test-agent"),
				mApp, incoming, mListener);
	}

	private PhoneCall loggedInCall(PhoneCall.Type type) throws PhoneException {
		login("secret");
		await("loginSuccess");
		// Cleared after login so callers see only the call's events.
		mEvents.clear();
		PhoneCall call = mPhone.placeCall(new User("bob", "Bob"), type, mListener);
		await("answered");
		return call;
	}

	private void assertRefused(String why) {
		try {
			mPhone.placeCall(new User("carol", "Carol"), PhoneCall.Type.VOICE, mListener);
			// Reaching fail means placeCall was allowed; why names the state in the failure
			// message.
			fail("placeCall " + why);
		} catch (PhoneException expected) {
		}
	}

	private void await(String event) {
		// Waits until that exact string is anywhere in mEvents, not only at its end.
		TestHost.waitFor(event, () -> mEvents.contains(event));
	}

	private Intent awaitIncoming() {
		// Peeks first so nothing is taken before it exists; getNextStartedActivity then consumes
		// it, so a later awaitIncoming waits for a new one.
		TestHost.waitFor("incoming call", () -> shadowOf(mApp).peekNextStartedActivity() != null);
		Intent intent = shadowOf(mApp).getNextStartedActivity();
		assertEquals(INCOMING, intent.getAction());
		return intent;
	}

	private String awaitLog(String part) {
		TestHost.waitFor("call log with " + part, () -> findLog(part) != null);
		// Searched again, since waitFor's condition does not hand back what it found.
		return findLog(part);
	}

	private String findLog(String part) {
		synchronized (mLogs) {
			for (String log : mLogs) {
				if (log.contains(part)) {
					return log;
				}
			}
		}
		// Null when nothing matches, which keeps awaitLog polling.
		return null;
	}

	private static int logged(String tag, String message) {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			// Exact equality, so a longer message that only contains this text is not counted.
			count += item.msg.equals(message) ? 1 : 0;
		}
		return count;
	}

	/** A call with no engine call behind it that keeps what PhoneCall sends it. */
	private static class Probe extends CommunicatorCall {
		NativeCommunicatorCall.DeviceOrientation mSent;

		Probe() {
			super(Communicator.getInstance(null, null, null), 0);
		}

		@Override
		public void setDeviceOrientation(NativeCommunicatorCall.DeviceOrientation orientation) {
			// Records the value instead of passing it on, so the test can read what PhoneCall
			// chose.
			mSent = orientation;
		}

		void metadata(NativeCommunicatorCall.CameraType camera, NativeCommunicatorCall.DeviceOrientation orientation) {
			// Exposes the inherited callback so a test can inject remote camera metadata and see
			// what the listener is given.
			onRemoteCameraMetadata(camera, orientation);
		}
	}

	/**
	 * Each callback becomes one string, built from the enum names, for await and list comparisons.
	 */
	private class Listener implements PhoneLoginListener, PhoneCallListener {
		@Override public void onLoginSuccess() { mEvents.add("loginSuccess"); }
		@Override public void onLoginError(PhoneLoginError error, String message) { mEvents.add("loginError " + error); }
		@Override public void onLoginStateChanged(LoginState state) { mEvents.add("state " + state); }
		@Override public void onLoginRetry() { mEvents.add("loginRetry"); }
		@Override public void onRemoteRinging() { mEvents.add("ringing"); }
		@Override public void onAnswered() { mEvents.add("answered"); }
		@Override public void onConferenceCallStarted() { mEvents.add("conference"); }
		@Override public void onConferenceTransferStarted() { mEvents.add("transfer"); }
		@Override public void onConferenceStateChanged(User user) { mEvents.add("confState " + user.getUsername()); }
		@Override public void onTypeChangeRequested(PhoneCall.Type type) { mEvents.add("typeRequested " + type); }
		@Override public void onTypeChanged(PhoneCall.Type type) { mEvents.add("typeChanged " + type); }
		@Override public void onTypeChangeFailed() { mEvents.add("typeChangeFailed"); }
		@Override public void onRemoteCameraMetadata(PhoneCall.CameraType camera, PhoneCall.CameraOrientation orientation) {
			mEvents.add("camera " + camera + " " + orientation);
		}
		@Override public void onReceivingVideo(boolean receiving) { mEvents.add("receivingVideo"); }
		@Override public void onFailed(CallErrorCode code, String message) { mEvents.add("failed " + code); }
		@Override public void onRemoteEnded(CallEndReason reason) { mEvents.add("ended " + reason); }
	}
}
