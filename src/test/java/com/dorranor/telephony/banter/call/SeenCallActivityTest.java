/*
 * Drives the call screen under Robolectric against the test host. Each test first logs the SDK's
 * phone in, then places or receives a call and taps the screen's buttons. It checks the screen's
 * texts, the statuses it logs under the tag SeenCallActivity, and the communicator's private media
 * flags, read by reflection. FarEnd rings, answers and ends calls from the other side, and every
 * test ends with the phone logged out and stopped and the host stopped.
 */
package com.dorranor.telephony.banter.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dorranor.telephony.banter.LoginManager;
import com.dorranor.telephony.banter.R;
import com.dorranor.telephony.banter.SeenUser;
import com.dorranor.telephony.banter.activity.HomeActivity;
import com.dorranor.telephony.banter.activity.SeenCallActivity;
import com.dorranor.telephony.banter.host.TestHost;
import com.zalralix.softphone.Credentials;
import com.zalralix.softphone.PhoneCall;
import com.zalralix.softphone.PhoneManager;
import com.zalralix.softphone.PhoneManagerSettings;
import com.zalralix.softphone.User;
import com.zalralix.softphone.internal.FarEnd;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class SeenCallActivityTest {
	/**
	 * JSON of the far user, which the tests parse with SeenUser.fromJSONObject whenever they need
	 * a call partner.
	 */
	private static final String BOB = "{\"id\":\"1002\",\"first_name\":\"Bob\",\"last_name\":\"Baker\",\"state\":\"online\"}";

	private Application mApp;
	private PhoneManager mPhone;

	/** The phone logged in as HomeActivity.registerSip does it. */
	@Before
	public void setUp() throws Exception {
		TestHost.start();
		mApp = RuntimeEnvironment.getApplication();
		mPhone = PhoneManager.getInstance();
		mPhone.start(mApp);
		mPhone.setSettings(new PhoneManagerSettings());
		// Login goes through the same PendingIntent route the app uses, so an incoming call starts
		// SeenCallActivity with ACTION_INCOMING; no test starts before the state is LOGGED_IN.
		Intent incoming = new Intent(mApp, SeenCallActivity.class).setAction(SeenCallActivity.ACTION_INCOMING);
		mPhone.login(new Credentials(new User("1001", "Alice Archer"), null, "sip.example:443", "alice-sip", "test"),
				mApp, PendingIntent.getActivity(mApp, 0, incoming, 2), null);
		TestHost.waitFor("phone login", () -> mPhone.getLoginState() == PhoneManager.LoginState.LOGGED_IN);
	}

	@After
	public void tearDown() {
		mPhone.logout();
		mPhone.stop();
		TestHost.stop();
	}

	@Test
	public void outgoingVideoCallIsAnsweredControlledAndEndedByTheButton() throws Exception {
		SeenUser bob = SeenUser.fromJSONObject(new JSONObject(BOB));
		SeenCallActivity call = call(bob, PhoneCall.Type.VIDEO);
		assertEquals("Bob Baker", text(call, R.id.call_name_text));
		TestHost.waitFor("answer", () -> statuses().contains("Connected"));
		// The whole sequence is compared, so an extra or missing status between dialling and
		// answering fails the test.
		assertEquals(Arrays.asList("Calling...", "Ringing...", "Connected"), statuses());
		// mPlaying and mCapturing are private fields of the communicator; a connected video call
		// must both play and capture.
		assertTrue("media started", media("mPlaying") && media("mCapturing"));

		click(call, R.id.call_mute_btn);
		assertTrue(((ToggleButton) call.findViewById(R.id.call_mute_btn)).isChecked());
		click(call, R.id.call_speaker_btn);
		assertTrue(((AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
		click(call, R.id.toggleVideo);
		// The label changes asynchronously, so the test waits for it rather than asserting at
		// once.
		TestHost.waitFor("video off", () -> text(call, R.id.toggleVideo).equals("Turn video on"));

		click(call, R.id.call_profile_btn);
		Dialog profile = ShadowDialog.getLatestDialog();
		WebView web = profile.findViewById(R.id.fullscreenweb_webview);
		assertEquals(bob.getProfileURL(), shadowOf(web).getLastLoadedUrl());
		profile.dismiss();
		// Running the main looper lets the dismissal's callbacks run, after which the profile's
		// WebView must have been destroyed.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(web).wasDestroyCalled());

		click(call, R.id.call_bottom_btn_single);
		assertEquals("Call ended", text(call, R.id.call_status_text));
		// After the hang-up, neither playback nor an incoming-call flag may remain.
		assertFalse("media stopped", media("mPlaying") || mPhone.isCallIncoming());
		closes(call);
	}

	@Test
	public void addUserOffersTheHomeFriendsAndJoinsTheChosenOne() throws Exception {
		// Seeds the preferences so that HomeActivity starts as a logged-in user and loads the
		// friend list that feeds the add-user dialog.
		mApp.getSharedPreferences(LoginManager.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
				.putString("access_token", "token-alice").putString("uid", "1001")
				.putString("me_response", "{\"id\":\"1001\",\"first_name\":\"Alice\",\"last_name\":\"Archer\",\"sip_password\":\"alice-sip\"}")
				.commit();
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		// Lets the home screen's delayed main-thread work run before the wait on the friend
		// carousel.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Gallery carousel = home.get().findViewById(R.id.home_users_gallery);
		TestHost.waitFor("friends", () -> carousel.getAdapter().getCount() > 0);

		SeenCallActivity call = call(SeenUser.fromJSONObject(new JSONObject(BOB)), PhoneCall.Type.VOICE);
		TestHost.waitFor("answer", () -> statuses().contains("Connected"));
		click(call, R.id.addUser);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		List<CharSequence> names = Arrays.asList(shadowOf(choice).getItems());
		// The dialog must leave out the callee, the logged-in user and the third name checked
		// here.
		assertFalse(names.contains("Bob Baker") || names.contains("Alice Archer") || names.contains("Carol Cooper"));
		// indexOf finds the chosen friend's position in the dialog's own order.
		shadowOf(choice).clickOnItem(names.indexOf("Dave Dyer"));
		assertEquals("Adding Dave Dyer...", text(call, R.id.call_status_text));
		TestHost.waitFor("conference", () -> statuses().contains("Conference call"));
		click(call, R.id.addUser);
		// A second dialog must no longer offer the friend who has already joined.
		assertFalse("already added", Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).contains("Dave Dyer"));
		home.pause().stop().destroy();
	}

	@Test
	public void voiceCallWithoutACameraTurnsVideoOn() throws Exception {
		SeenCallActivity call = call(SeenUser.fromJSONObject(new JSONObject(BOB)), PhoneCall.Type.VOICE);
		TestHost.waitFor("answer", () -> statuses().contains("Connected"));
		click(call, R.id.toggleVideo);
		TestHost.waitFor("video on", () -> text(call, R.id.toggleVideo).equals("Turn video off"));
		// No camera is set up in this class, yet turning video on must still show the remote video
		// view.
		assertTrue(call.findViewById(R.id.call_remotevideoview).isShown());
	}

	@Test
	public void voiceCallWhileLoggedOutIsRefused() throws Exception {
		mPhone.logout();
		SeenCallActivity call = call(SeenUser.fromJSONObject(new JSONObject(BOB)), PhoneCall.Type.VOICE);
		// A logged-out phone refuses the call with a toast, and the screen is finishing at once
		// rather than after the delay that closes waits for.
		assertEquals("Cannot place calls whilst not logged in", ShadowToast.getTextOfLatestToast());
		assertTrue(call.isFinishing());
	}

	@Test
	public void incomingCallIsAcceptedAndHungUpFarAnotherDeclined() {
		// Type 1 rings as a video call and type 0, below, as a voice call, as the status texts
		// show.
		SeenCallActivity call = Robolectric.buildActivity(SeenCallActivity.class, ring("1002", "Bob Baker", 1)).setup().get();
		assertEquals("Incoming video call", text(call, R.id.call_status_text));
		// The left bottom button accepts; the right one, used below, declines.
		click(call, R.id.call_bottom_btn_left);
		assertEquals("Connected", text(call, R.id.call_status_text));
		TestHost.waitFor("media", () -> media("mPlaying") && media("mCapturing"));
		// The far end hangs up the last call it knows, which is this one.
		FarEnd.hangUp(FarEnd.lastCall());
		TestHost.waitFor("hang-up", () -> text(call, R.id.call_status_text).equals("Bob Baker hung up"));
		closes(call);

		SeenCallActivity other = Robolectric.buildActivity(SeenCallActivity.class, ring("1004", "Dave Dyer", 0)).setup().get();
		assertEquals("Incoming voice call", text(other, R.id.call_status_text));
		click(other, R.id.call_bottom_btn_right);
		assertEquals("Call declined", text(other, R.id.call_status_text));
		assertFalse(mPhone.isCallIncoming());
		closes(other);
	}

	@Test
	public void statusFollowsTheEndReason() throws Exception {
		SeenUser bob = SeenUser.fromJSONObject(new JSONObject(BOB));
		Object communicator = ReflectionHelpers.getField(mPhone, "mCommunicator");
		// CALLTERMINATED_* ordinals: REMOTEBUSY, REMOTEREJECTED, UNAVAILABLE, ANSWEREDELSEWHERE, ERROR
		int[] reasons = { 13, 14, 15, 16, 1 };
		// Paired by index with the reasons above, so both arrays must stay the same length and
		// order.
		String[] statuses = { "Bob Baker is busy", "Bob Baker declined the call", "Bob Baker is unavailable",
				"Answered elsewhere", "Call failed: Call failed" };
		for (int i = 0; i < reasons.length; i++) {
			// Clearing the log each round keeps an earlier call's "Connected" from satisfying the
			// wait for this one.
			ShadowLog.clear();
			SeenCallActivity call = call(bob, PhoneCall.Type.VOICE);
			TestHost.waitFor("answer", () -> statuses().contains("Connected"));
			// Delivers the end reason straight to the communicator's jni_onCallTerminated through
			// reflection, with the far end's last call handle.
			ReflectionHelpers.callInstanceMethod(communicator, "jni_onCallTerminated",
					ClassParameter.from(long.class, FarEnd.lastCall()), ClassParameter.from(int.class, reasons[i]));
			// The status is read only once the phone no longer reports an incoming call.
			TestHost.waitFor(statuses[i], () -> !mPhone.isCallIncoming());
			assertEquals(statuses[i], text(call, R.id.call_status_text));
		}
	}

	@Test
	public void incomingIntentWithoutACallToTakeClosesTheScreen() {
		Intent noCall = new Intent(mApp, SeenCallActivity.class).setAction(SeenCallActivity.ACTION_INCOMING);
		assertTrue(Robolectric.buildActivity(SeenCallActivity.class, noCall).setup().get().isFinishing());

		Intent ringing = ring("1002", "Bob Baker", 0);
		SeenCallActivity first = Robolectric.buildActivity(SeenCallActivity.class, ringing).setup().get();
		// A second screen built from the same intent finishes, while the first keeps the call.
		assertTrue("a call is taken once", Robolectric.buildActivity(SeenCallActivity.class, ringing).setup().get().isFinishing());
		assertFalse(first.isFinishing());
	}

	/**
	 * Builds the screen for an outgoing call; the user and the call type travel as extras under
	 * the keys "user" and "type".
	 */
	private SeenCallActivity call(SeenUser user, PhoneCall.Type type) {
		// As UIUtilities.callUserAlert starts the call screen.
		Intent i = new Intent(mApp, SeenCallActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		i.setAction("com.zalralix.softphone.SeenCallActivity.CALL");
		i.putExtra("user", user);
		i.putExtra("type", type);
		return Robolectric.buildActivity(SeenCallActivity.class, i).setup().get();
	}

	/** Rings this phone from the far end and returns the intent that the SDK's PendingIntent started. */
	private Intent ring(String uid, String name, int type) {
		assertTrue(FarEnd.ring("sip:" + uid + "@sip.example:443", uid, name, type) != 0);
		// A one-element array lets the lambda store the intent, since a lambda can only capture
		// effectively final locals.
		Intent[] started = new Intent[1];
		TestHost.waitFor("incoming call", () -> (started[0] = shadowOf(mApp).getNextStartedActivity()) != null);
		return started[0];
	}

	private static List<String> statuses() {
		List<String> statuses = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SeenCallActivity")) {
			if (item.msg.startsWith("Status: ")) {
				// substring(8) drops "Status: ", so "Status: Connected" yields "Connected".
				statuses.add(item.msg.substring(8));
			}
		}
		return statuses;
	}

	private boolean media(String field) {
		return (Boolean) ReflectionHelpers.getField(ReflectionHelpers.getField(mPhone, "mCommunicator"), field);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void click(Activity activity, int id) {
		// performClick returns true only when a click listener ran, so a button without one fails
		// the test.
		assertTrue(activity.findViewById(id).performClick());
	}

	private static void closes(Activity activity) {
		assertFalse(activity.isFinishing());
		// The screen must close by itself within two seconds of main-looper time, not at the
		// moment the call ends.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(activity.isFinishing());
	}
}
