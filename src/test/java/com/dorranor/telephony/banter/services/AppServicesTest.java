/*
 * Tests the app's services that run without a screen, against the local API server: application
 * start, the saved login session, API requests and their invalid-token broadcast, the image cache,
 * bug reports, settings, and push registration and messages. Each test starts a new server through
 * TestHost and clears the login singleton, so it begins with no user. The call helper starts a
 * request and waits through TestHost.waitFor until the Result listener holds an answer or an
 * error; Outcome records the push-setting callback the same way.
 */
package com.dorranor.telephony.banter.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.EditText;

import com.dorranor.telephony.banter.BanterApiException;
import com.dorranor.telephony.banter.BanterApiRequest;
import com.dorranor.telephony.banter.C2DMReceiver;
import com.dorranor.telephony.banter.GCMIntentService;
import com.dorranor.telephony.banter.LoginManager;
import com.dorranor.telephony.banter.R;
import com.dorranor.telephony.banter.activity.BugreportActivity;
import com.dorranor.telephony.banter.activity.CameraTestActivity;
import com.dorranor.telephony.banter.activity.SettingsActivity;
import com.dorranor.telephony.banter.host.TestHost;
import com.dorranor.telephony.banter.util.ImageLoader;
import com.google.android.gcm.GCMRegistrar;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import banterapi.BanterApiServer;

@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {
	/**
	 * The intent actions that carry push registration results and push messages to the handlers
	 * under test.
	 */
	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private BanterApiServer mServer;
	private Application mApp;

	@Before
	public void setUp() throws Exception {
		mServer = TestHost.start();
		mApp = RuntimeEnvironment.getApplication();
		// The singleton outlives a test; a new process starts without one.
		ReflectionHelpers.setStaticField(LoginManager.class, "instance", null);
	}

	@After
	public void tearDown() {
		TestHost.stop();
	}

	@Test
	public void applicationStartRotatesLogsAndAsksForPushRegistration() throws Exception {
		File cache = mApp.getCacheDir();
		write(new File(cache, "debug.log"), "last run");
		write(new File(cache, "debug.log.0"), "run before");
		write(new File(cache, "debug.log.1"), "oldest run");
		// Called directly on the application that already exists, so the files written above are
		// there when it rotates them.
		mApp.onCreate();
		assertEquals("run before", read(new File(cache, "debug.log.1")));
		assertEquals("last run", read(new File(cache, "debug.log.0")));
		// The push registration request is sent as a started service intent carrying the sender
		// id.
		Intent register = shadowOf(mApp).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("YOUR_GCM_SENDER_ID", register.getStringExtra("sender"));
	}

	@Test
	public void sessionIsSavedReplayedAndClearedByLogout() throws Exception {
		// The activity only serves as a context for the manager's calls.
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		Bundle auth = new Bundle();
		auth.putString("access_token", "token-alice");
		auth.putString("uid", "1001");
		LoginManager.getInstance().updateFromFacebookAuth(activity, auth);
		// The server's me response supplies the user and the SIP password that are saved with the
		// token.
		LoginManager.getInstance().updateFromMeRequest(activity, call("/me", "token-alice").mResponse);

		// Clearing the singleton stands for a new process, so loadSavedState must rebuild
		// everything from saved preferences.
		ReflectionHelpers.setStaticField(LoginManager.class, "instance", null);
		LoginManager restored = LoginManager.getInstance();
		restored.loadSavedState(mApp);
		assertTrue(restored.getHasFacebookAuth() && restored.getHasMeRequest());
		assertEquals("token-alice", restored.getAccessToken());
		assertEquals("1001", restored.getSipUsername());
		assertEquals("alice-sip", restored.getSipPassword());

		// After logout a reload finds neither the token nor the user.
		restored.logout(activity);
		ReflectionHelpers.setStaticField(LoginManager.class, "instance", null);
		LoginManager.getInstance().loadSavedState(mApp);
		assertNull(LoginManager.getInstance().getAccessToken());
		assertNull(LoginManager.getInstance().getUser());
	}

	@Test
	public void loginManagerRefusesMeWithoutSipPasswordAndPushWithoutRegistration() throws Exception {
		LoginManager manager = LoginManager.getInstance();
		// A me response without a SIP password is refused: it returns false and sets neither the
		// me flag nor the user.
		assertFalse(manager.updateFromMeRequest(mApp, new JSONObject("{\"id\":\"1001\",\"name\":\"Alice\"}"), false));
		assertFalse(manager.getHasMeRequest());
		assertNull(manager.getUser());

		Outcome outcome = new Outcome();
		manager.setAccessToken("token-alice");
		// Push cannot be switched on without a device registration id; the listener gets the error
		// and alert_push is never written.
		manager.setGCMOn(mApp, true, outcome);
		assertEquals("Invalid device token.", outcome.mResult);
		assertFalse(prefs().contains("alert_push"));
	}

	@Test
	public void invalidTokenAnswerReachesListenerUnlessCancelledAndIsBroadcast() throws Exception {
		Result cancelled = new Result();
		// Cancelled right after starting: the listener hears nothing, but the invalid-token
		// broadcast still goes out.
		BanterApiRequest request = new BanterApiRequest(mApp, "https://api.example/me", token("stale"), null, cancelled);
		request.start();
		request.cancel();
		TestHost.waitFor("broadcast", () -> shadowOf(mApp).getBroadcastIntents().size() == 1);
		assertFalse(cancelled.done());

		Result answered = call("/me", "stale");
		assertEquals(BanterApiException.ERROR_INVALID_TOKEN, answered.mError.getErrorCode());
		List<Intent> broadcasts = shadowOf(mApp).getBroadcastIntents();
		// One broadcast per stale request; the second belongs to the request that reached its
		// listener.
		assertEquals(2, broadcasts.size());
		assertEquals(LoginManager.ACTION_INVALID_TOKEN, broadcasts.get(1).getAction());
	}

	@Test
	public void imageIsFetchedCachedByUrlMd5AndPrunedAfterSevenDays() throws Exception {
		String url = mServer.getBaseUrl() + "/pictures/1002.png";
		ImageLoader.Loadable picture = () -> url;
		List<Bitmap> images = new ArrayList<>();
		ImageLoader loader = ImageLoader.getInstance();
		// The first load fetches in the background; the second for the same URL is answered at
		// once from memory with the same Bitmap object.
		loader.queueImageLoad(picture, (loadable, bitmap) -> images.add(bitmap), null);
		TestHost.waitFor("picture", () -> images.size() == 1);
		loader.queueImageLoad(picture, (loadable, bitmap) -> images.add(bitmap), null);
		assertEquals(2, images.size());
		assertSame(images.get(0), images.get(1));

		File directory = new File(mApp.getCacheDir(), "images");
		// The disk copy is named by the URL's MD5, as cacheFile computes.
		File cached = cacheFile(directory, url);
		assertTrue(cached.exists());
		// A cache file that cannot be opened: the picture still arrives, uncached.
		String other = mServer.getBaseUrl() + "/pictures/1003.png";
		// A directory where the cache file belongs makes the file impossible to write or read.
		assertTrue(cacheFile(directory, other).mkdirs());
		loader.queueImageLoad(() -> other, (loadable, bitmap) -> images.add(bitmap), null);
		TestHost.waitFor("the uncached picture", () -> images.size() == 3);
		// A new loader has an empty memory cache, so finding the first picture proves it came from
		// disk.
		ImageLoader fresh = new ImageLoader() { };
		fresh.setCacheDirectory(directory);
		assertNotNull(fresh.getCachedImage(picture));

		File recent = new File(directory, "recent");
		write(recent, "x");
		// One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
		long day = 24L * 60 * 60 * 1000;
		recent.setLastModified(System.currentTimeMillis() - 6 * day);
		cached.setLastModified(System.currentTimeMillis() - 8 * day);
		// Pruning removes files older than seven days: the eight-day file goes, while the six-day
		// file and .nomedia stay.
		loader.prune();
		assertFalse(cached.exists());
		assertTrue(recent.exists() && new File(directory, ".nomedia").exists());
	}

	private static File cacheFile(File directory, String url) throws Exception {
		// 32 lowercase hex digits; %032x puts back the leading zeros that BigInteger drops, e.g. a
		// digest starting with byte 0x0a gives "0a…", not "a…".
		return new File(directory, String.format("%032x",
				new BigInteger(1, MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8)))));
	}

	@Test
	public void bugreportPostsReportAndGzippedLogsAndClosesOnSuccessAndError() throws Exception {
		// Sets the current user so the report names them.
		LoginManager.getInstance().updateFromMeRequest(mApp, call("/me", "token-alice").mResponse, false);
		write(new File(mApp.getCacheDir(), "debug.log"), "engine started");
		BugreportActivity activity = submitReport("No sound in calls");
		TestHost.waitFor("report sent", activity::isFinishing);
		Map<String, Object> report = mServer.getBugreports().get(0);
		String text = (String) report.get("report");
		// The report text is the current user, a blank line, the typed text, then device details
		// such as the model.
		assertTrue(text, text.startsWith("Current user: <User: Alice Archer (1001)>\n\nNo sound in calls\n"));
		assertTrue(text, text.contains("Device Model:" + Build.MODEL + "\n"));
		assertEquals("1", report.get("version"));
		assertEquals("engine started", new String(new GZIPInputStream(
				new ByteArrayInputStream((byte[]) report.get("debug.log.gz"))).readAllBytes(), StandardCharsets.UTF_8));

		// Version code 0 makes the server refuse the report as too old: no second report is stored
		// and the too-old broadcast is sent.
		shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).versionCode = 0;
		BugreportActivity refused = submitReport("again");
		TestHost.waitFor("report refused", refused::isFinishing);
		assertEquals(1, mServer.getBugreports().size());
		// Index 0, the first broadcast in this test, is the too-old action.
		assertEquals(LoginManager.ACTION_TOO_OLD_VERSION, shadowOf(mApp).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void settingsShowVersionApplyPrivacyAfterServerAndOpenCameraTest() throws Exception {
		LoginManager.getInstance().setAccessToken("token-alice");
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertNotNull(settings.findPreference(SettingsActivity.KEY_EULA));
		assertNotNull(settings.findPreference(SettingsActivity.KEY_SUBMIT_LOGS));
		// The version summary is the version name followed by the version code in parentheses.
		assertEquals("1.0 (1)", settings.findPreference(SettingsActivity.KEY_SEEN_VERSION).getSummary());

		ListPreference privacy = (ListPreference) settings.findPreference(SettingsActivity.KEY_PRIVACY);
		// Choosing item 0 leaves the value unset until the server agrees; only then does it become
		// everyone.
		choose(settings, SettingsActivity.KEY_PRIVACY, 0);
		assertNull(privacy.getValue());
		TestHost.waitFor("privacy applied", () -> "everyone".equals(privacy.getValue()));
		assertEquals("everyone", call("/me", "token-alice").mResponse.getString("privacy"));

		LoginManager.getInstance().setAccessToken("stale");
		// With a stale token the server refuses: an alert shows its message and the value stays
		// everyone.
		choose(settings, SettingsActivity.KEY_PRIVACY, 2);
		assertEquals("Invalid access token", shadowOf(waitForAlert()).getMessage().toString());
		assertEquals("everyone", privacy.getValue());

		click(settings, SettingsActivity.KEY_CAMERA_ORIENTATION);
		assertEquals(CameraTestActivity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void registrationTurnsPushOnAndSettingsBoxChangesOnlyAfterServerAgrees() throws Exception {
		LoginManager.getInstance().setAccessToken("token-alice");
		SettingsActivity before = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Push stays disabled while no registration id exists.
		assertFalse(before.findPreference(SettingsActivity.KEY_PUSH).isEnabled());

		GCMIntentService gcm = Robolectric.buildService(GCMIntentService.class).create().get();
		// Handling the registration stores the id and, in the background, turns push on at the
		// server.
		gcm.onHandleIntent(new Intent(REGISTRATION).putExtra("registration_id", "reg-1"));
		assertEquals("reg-1", GCMRegistrar.getRegistrationId(mApp));
		TestHost.waitFor("push on", () -> prefs().getBoolean("alert_push", false));
		// The server lists the device's id among the user's c2dm_tokens.
		JSONObject token = call("/me", "token-alice").mResponse.getJSONArray("c2dm_tokens").getJSONObject(0);
		assertEquals("reg-1", token.getString("gcm_token"));

		// A new settings screen picks up the registered state.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		CheckBoxPreference push = (CheckBoxPreference) settings.findPreference(SettingsActivity.KEY_PUSH);
		assertTrue(push.isEnabled() && push.isChecked());
		LoginManager.getInstance().setAccessToken("stale");
		// With a stale token the server refuses, so both the box and the preference stay on.
		click(settings, SettingsActivity.KEY_PUSH);
		waitForAlert();
		assertTrue(push.isChecked() && prefs().getBoolean("alert_push", false));

		LoginManager.getInstance().setAccessToken("token-alice");
		click(settings, SettingsActivity.KEY_PUSH);
		// The box stays checked right after the click and clears only when the server has
		// answered.
		assertTrue(push.isChecked());
		TestHost.waitFor("push off", () -> !push.isChecked());
		assertFalse(prefs().getBoolean("alert_push", true));
		// Registered on the server: a restart does not register again, which would turn push back on.
		mApp.onCreate();
		assertNull(shadowOf(mApp).getNextStartedService());
	}

	@Test
	public void pushMessagesPostIncomingThenMissedCallUnlessAlertsAreOff() {
		GCMIntentService gcm = Robolectric.buildService(GCMIntentService.class).create().get();
		C2DMReceiver c2dm = Robolectric.buildService(C2DMReceiver.class).create().get();
		// Both push handlers must behave the same, so each one gets the same checks.
		List<Consumer<Intent>> services = List.of(gcm::onHandleIntent, c2dm::onHandleIntent);
		NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Consumer<Intent> service : services) {
			service.accept(message("incoming"));
			// Notification id 1 is the incoming call, which is insistent; id 2 is the missed call,
			// and posting it cancels id 1.
			Notification incoming = shadowOf(notifications).getNotification(1);
			assertEquals("Incoming Call", shadowOf(incoming).getContentTitle());
			assertEquals("Bob Baker", shadowOf(incoming).getContentText());
			assertTrue((incoming.flags & Notification.FLAG_INSISTENT) != 0);
			service.accept(message("missed"));
			assertNull(shadowOf(notifications).getNotification(1));
			assertEquals("Missed Call", shadowOf(shadowOf(notifications).getNotification(2)).getContentTitle());
			// Cleared so the next handler starts with no notifications.
			notifications.cancelAll();
		}
		// With alert_push off, neither handler posts anything.
		prefs().edit().putBoolean("alert_push", false).commit();
		for (Consumer<Intent> service : services) {
			service.accept(message("incoming"));
		}
		assertEquals(0, shadowOf(notifications).size());
	}

	private static void click(SettingsActivity settings, String key) {
		PreferenceScreen screen = settings.getPreferenceScreen();
		int position = 0;
		// Finds the preference's row by identity in the root adapter, so the key must be on the
		// screen.
		while (screen.getRootAdapter().getItem(position) != settings.findPreference(key)) {
			position++;
		}
		screen.onItemClick(null, null, position, position);
	}

	private static void choose(SettingsActivity settings, String key, int item) {
		click(settings, key);
		// The latest alert is the list dialog that the click opened.
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(list).clickOnItem(item);
		// The list posts its dismissal to the decor view, which the host never runs.
		list.dismiss();
	}

	private BugreportActivity submitReport(String text) {
		BugreportActivity activity = Robolectric.buildActivity(BugreportActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.bugreport_report_text)).setText(text);
		activity.findViewById(R.id.bugreport_submit_button).performClick();
		return activity;
	}

	private static AlertDialog waitForAlert() {
		// The list dialog of a choice (no message) and the spinner come before the alert.
		TestHost.waitFor("alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static Intent message(String type) {
		// A push message of the given type, carrying the caller's name and both SIP addresses.
		return new Intent(RECEIVE).putExtra("type", type).putExtra("fname", "Bob Baker")
				.putExtra("faor", "sip:1002@sip.example").putExtra("taor", "sip:1001@sip.example");
	}

	private Result call(String path, String accessToken) {
		Result result = new Result();
		// The host part is ignored: TestHost points the app's requests at the local server.
		new BanterApiRequest(mApp, "https://api.example" + path, token(accessToken), null, result).start();
		TestHost.waitFor(path, result::done);
		return result;
	}

	private static Bundle token(String accessToken) {
		Bundle params = new Bundle();
		params.putString("access_token", accessToken);
		return params;
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(mApp);
	}

	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Records whichever answer the request delivers; done lets waits poll for either.
	 */
	private static class Result implements BanterApiRequest.RequestListener {
		JSONObject mResponse;
		BanterApiException mError;

		public void onComplete(JSONObject response) {
			mResponse = response;
		}

		public void onBanterApiException(BanterApiException e) {
			mError = e;
		}

		boolean done() {
			return mResponse != null || mError != null;
		}
	}

	/**
	 * Records "ok" on success or the failure message, for one synchronous check.
	 */
	private static class Outcome implements LoginManager.GCMSettingChangedListener {
		String mResult;

		public void onSettingChangeSuccessful() {
			mResult = "ok";
		}

		public void onSettingChangeFailed(String errorMessage) {
			mResult = errorMessage;
		}
	}
}
