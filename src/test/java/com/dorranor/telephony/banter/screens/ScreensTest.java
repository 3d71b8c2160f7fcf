/*
 * Drives the app's screens end to end under Robolectric against the local API server. Most tests
 * launch HomeActivity as the launcher would, log in by answering the login dialog's WebView
 * through its HANDBACK bridge, then use home, its tabs, the menu, logout, SIP retries and call
 * logs. mHomeController and mHome are set by launch and read by nextStarted, text and tearDown, so
 * launch must run first. The login singleton is cleared and the server restarted before each test,
 * so tests never share a user.
 */
package com.dorranor.telephony.banter.screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorranor.telephony.banter.LoginManager;
import com.dorranor.telephony.banter.R;
import com.dorranor.telephony.banter.SeenUser;
import com.dorranor.telephony.banter.activity.BugreportActivity;
import com.dorranor.telephony.banter.activity.FullscreenWebDialog;
import com.dorranor.telephony.banter.activity.GroupsContainerActivity;
import com.dorranor.telephony.banter.activity.HomeActivity;
import com.dorranor.telephony.banter.activity.InviteFriendsActivity;
import com.dorranor.telephony.banter.activity.LoginActivity;
import com.dorranor.telephony.banter.activity.SeenCallActivity;
import com.dorranor.telephony.banter.activity.SettingsActivity;
import com.dorranor.telephony.banter.activity.UserlistActivity;
import com.dorranor.telephony.banter.activity.UserlistAdapter;
import com.dorranor.telephony.banter.host.TestHost;
import com.zalralix.softphone.PhoneCall;
import com.zalralix.softphone.PhoneManager;
import com.zalralix.softphone.internal.FarEnd;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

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
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import banterapi.BanterApiServer;

/** The app's screens as the launcher starts them: login, home and its tabs, logout, call logs. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * The per-test server; the call-log test reads the logs posted to it.
	 */
	private BanterApiServer mServer;
	/**
	 * Set only by launch; stays null in tests that never open home, which tearDown checks before
	 * tearing down.
	 */
	private ActivityController<HomeActivity> mHomeController;
	private HomeActivity mHome;

	@Before
	public void setUp() throws Exception {
		// The session holder is process-wide; each test starts as a new user.
		ReflectionHelpers.setStaticField(LoginManager.class, "instance", null);
		mServer = TestHost.start();
	}

	@After
	public void tearDown() {
		// Pausing the home screen logs the phone out and stops it for the next test.
		if (mHomeController != null && !mHome.isFinishing()) {
			mHomeController.pause().stop().destroy();
		}
		TestHost.stop();
	}

	@Test
	public void newUserLogsInAndHomeFills() throws Exception {
		// A new user has no session, so home immediately asks for the login screen.
		Intent loginIntent = launch();
		assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();

		// An answer with only an error code and message: the dialog closes, the message is shown
		// and the login screen stays open for another try.
		answerDialog(login, "", "", "190", "The user denied your request.");
		assertEquals("The user denied your request.", alertMessage());
		assertFalse(login.isFinishing());
		// A page that fails to load closes the dialog and its spinner, and the error is shown.
		WebView page = openDialog(login);
		WebViewClient client = shadowOf(page).getWebViewClient();
		client.onPageStarted(page, "https://m.facebook.com/login.php", null);
		client.onReceivedError(page, -2, "Host unreachable", "https://m.facebook.com/login.php");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Host unreachable", alertMessage());
		// No spinner may still be showing once the error alert is up.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			assertFalse(shown instanceof ProgressDialog && shown.isShowing());
		}
		assertFalse(login.isFinishing());

		finishLogin(login, loginIntent);
		assertEquals("Welcome, Alice!", text(R.id.home_welcome));
		// 255 is the highest image alpha, so the SIP image is drawn fully opaque after the phone
		// logs in.
		assertEquals(255, ((ImageView) mHome.findViewById(R.id.home_sip_image)).getImageAlpha());
		assertEquals("2", text(R.id.home_friends_available));
		Gallery carousel = (Gallery) mHome.findViewById(R.id.home_users_gallery);
		// The carousel holds three users while the friends tab lists four, and its first entry
		// starts out selected.
		assertEquals(3, carousel.getCount());
		assertEquals("Bob Baker", text(R.id.home_selected_user_button));
	}

	@Test
	public void centredFriendOpensCallChoice() throws Exception {
		loggedInHome();
		Gallery carousel = (Gallery) mHome.findViewById(R.id.home_users_gallery);
		// A friend beside the centre is only selected.
		carousel.performItemClick(carousel.getChildAt(1), 1, 1);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The selected view at position 0 is the centred one; tapping it opens the call choice
		// titled with that friend's name.
		carousel.performItemClick(carousel.getSelectedView(), 0, 0);
		ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("How do you want to chat with Bob Baker?", choice.getTitle());
		assertArrayEquals(new CharSequence[] { "Video", "Voice", "View Facebook Profile" }, choice.getItems());
		// Item 0 is Video: home starts the call screen with the softphone's CALL action, the VIDEO
		// type and the friend's uid.
		choice.clickOnItem(0);
		Intent call = shadowOf((Activity) mHome).getNextStartedActivity();
		assertEquals(SeenCallActivity.class.getName(), call.getComponent().getClassName());
		assertEquals("com.zalralix.softphone.SeenCallActivity.CALL", call.getAction());
		assertEquals(PhoneCall.Type.VIDEO, call.getSerializableExtra("type"));
		assertEquals("1002", ((SeenUser) call.getParcelableExtra("user")).getUid());
	}

	@Test
	public void friendsTabListsFiltersRefreshesAndOpensCallChoice() throws Exception {
		loggedInHome();
		// Tab 1 is the friends tab; switching to it creates its child activity under the id
		// tab_friends.
		mHome.getTabHost().setCurrentTab(1);
		UserlistActivity friends = (UserlistActivity) mHome.getLocalActivityManager().getActivity("tab_friends");
		// Advances the looper clock by 100 ms so work the tab posts with a delay runs before the
		// wait starts polling.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		TestHost.waitFor("the friends", () -> friends.getListAdapter().getCount() == 4);
		assertEquals("[Bob Baker, Carol Cooper, Dave Dyer, Erin Ellis]", names(friends));

		// The callable filter keeps two of the four friends; the all filter brings back the full
		// count.
		friends.findViewById(R.id.userlist_filter_callable).performClick();
		assertEquals("[Bob Baker, Dave Dyer]", names(friends));
		friends.findViewById(R.id.userlist_filter_all).performClick();
		assertEquals(4, friends.getListAdapter().getCount());

		((UserlistAdapter) friends.getListAdapter()).clear();
		shadowOf(friends).clickMenuItem(R.id.userlist_menu_refresh);
		TestHost.waitFor("the reloaded friends", () -> friends.getListAdapter().getCount() == 4);

		// Unknown: invite to Seen, addressed to that friend.
		ShadowAlertDialog choice = clickRow(friends, 3);
		assertArrayEquals(new CharSequence[] { "Invite to Seen", "View Facebook Profile" }, choice.getItems());
		choice.clickOnItem(0);
		Intent invite = shadowOf((Activity) mHome).getNextStartedActivity();
		assertEquals(InviteFriendsActivity.class.getName(), invite.getComponent().getClassName());
		// The invite page is addressed through its to parameter to the tapped friend's uid.
		assertEquals("1005", invitePage(invite).getQueryParameter("to"));
		// Offline: the profile only, in the full-screen page.
		choice = clickRow(friends, 1);
		assertArrayEquals(new CharSequence[] { "View Facebook Profile" }, choice.getItems());
		choice.clickOnItem(0);
		Dialog profile = ShadowDialog.getLatestDialog();
		assertTrue(profile instanceof FullscreenWebDialog && profile.isShowing());
		assertEquals("http://touch.facebook.com/profile.php?id=1003",
				shadowOf(find(profile.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
		profile.dismiss();
		// Pushable: a voice call.
		choice = clickRow(friends, 2);
		// Item 1 of this friend's choice gives a VOICE call, checked on the started intent.
		choice.clickOnItem(1);
		Intent call = shadowOf((Activity) mHome).getNextStartedActivity();
		assertEquals(PhoneCall.Type.VOICE, call.getSerializableExtra("type"));
		assertEquals("1004", ((SeenUser) call.getParcelableExtra("user")).getUid());
	}

	@Test
	public void groupsTabListsGroupsAndTheirMembers() throws Exception {
		loggedInHome();
		// Tab 2 is the groups tab, a container that holds the group list and, after a tap, the
		// members list as child activities.
		mHome.getTabHost().setCurrentTab(2);
		GroupsContainerActivity groups = (GroupsContainerActivity) mHome.getLocalActivityManager().getActivity("tab_groups");
		ListView list = (ListView) groups.findViewById(android.R.id.list);
		TestHost.waitFor("the groups", () -> list.getAdapter().getCount() == 2);
		assertEquals("Book circle", ((TextView) find(list.getAdapter().getView(0, null, list), TextView.class)).getText());

		// Row 1 opens the members list inside the container under group_members, with the group id
		// passed as EXTRA_GROUP.
		shadowOf(list).performItemClick(1);
		UserlistActivity members = (UserlistActivity) groups.getLocalActivityManager().getActivity("group_members");
		assertEquals("g1", members.getIntent().getStringExtra(UserlistActivity.EXTRA_GROUP));
		// The members list loads after a short delay; advancing 100 ms of looper time lets it
		// start before the wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		TestHost.waitFor("the members", () -> members.getListAdapter().getCount() == 2);
		assertEquals("[Bob Baker, Carol Cooper]", names(members));
		// A group the server does not know: the list stops spinning and shows it is empty.
		Intent gone = new Intent().putExtra(UserlistActivity.EXTRA_GROUP, "g-gone");
		// Built on its own, outside the container, so only the list's handling of an unknown group
		// is tested.
		UserlistActivity none = Robolectric.buildActivity(UserlistActivity.class, gone).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The empty state is the progress bar gone and the empty text visible once the server has
		// answered.
		TestHost.waitFor("the empty list", () -> none.findViewById(R.id.userlist_empty_progressbar).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, none.findViewById(R.id.userlist_empty_text).getVisibility());
		// Back from the members: their finish goes to the group (Robolectric leaves the parent unset).
		groups.finishFromChild(members);
		// The container's original ListView is back and shown, not a new list.
		assertTrue(groups.findViewById(android.R.id.list) == list && list.isShown());
	}

	@Test
	public void homeButtonsAndMenuOpenTheirPages() throws Exception {
		loggedInHome();
		// Each button starts an intent with a page address; nextStarted takes it off the queue so
		// the next button's intent is checked alone.
		mHome.findViewById(R.id.home_about_button).performClick();
		assertEquals("http://www.help.example/seen/help", nextStarted().getDataString());
		mHome.findViewById(R.id.home_profile_button).performClick();
		assertEquals("http://touch.facebook.com/profile.php?id=1001", nextStarted().getDataString());

		// The invite page carries the session's access token and no to parameter, so it is
		// addressed to no one friend.
		mHome.findViewById(R.id.home_invite_button).performClick();
		Uri page = invitePage(nextStarted());
		assertEquals("https://m.facebook.com/dialog/apprequests", page.getScheme() + "://" + page.getHost() + page.getPath());
		assertEquals("token-alice", page.getQueryParameter("access_token"));
		assertNull(page.getQueryParameter("to"));

		// Paired arrays: each menu item and the activity class it starts, with null for about,
		// whose intent names no component and only carries a page address.
		int[] items = { R.id.home_menu_about, R.id.home_menu_invitefriends, R.id.home_menu_bugreport, R.id.home_menu_settings };
		String[] opened = { null, InviteFriendsActivity.class.getName(), BugreportActivity.class.getName(), SettingsActivity.class.getName() };
		for (int i = 0; i < items.length; i++) {
			// clickMenuItem returns true only if the activity handled the item.
			assertTrue(shadowOf((Activity) mHome).clickMenuItem(items[i]));
			Intent started = nextStarted();
			assertEquals(opened[i], started.getComponent() == null ? null : started.getComponent().getClassName());
		}
	}

	@Test
	public void logoutFromMenuAfterConfirmation() throws Exception {
		loggedInHome();
		// Logout asks first; only the positive button goes on to log out.
		shadowOf((Activity) mHome).clickMenuItem(R.id.home_menu_logout);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to logout of Seen?", shadowOf(confirm).getMessage());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A plain logout passes no reason, so the login screen's alert is not checked.
		assertLoggedOutTo(null);
	}

	@Test
	public void invalidTokenLogsOutWithItsMessageAndStopsRefreshing() throws Exception {
		loggedInHome();
		// The server rejects this token, so the next periodic refresh fails with the invalid-token
		// error.
		LoginManager.getInstance().setAccessToken("token-revoked");
		// Ten seconds of looper time brings the scheduled refresh due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// peek leaves the login intent queued for assertLoggedOutTo to take.
		TestHost.waitFor("the login screen", () -> shadowOf((Activity) mHome).peekNextStartedActivity() != null);
		assertLoggedOutTo("It appears you have been logged out of Facebook. This can happen if you have unauthorised "
				+ "Seen from your Facebook account. Please login again to continue using Seen.");
		// The failed refresh scheduled no other: a refresh without a token would log out again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		// Nothing else was started in that minute, so no further refresh ran after the failure.
		assertNull(shadowOf((Activity) mHome).getNextStartedActivity());
	}

	@Test
	public void sipLoginRetriesWithBackoffUnlessThePasswordIsRejected() throws Exception {
		loggedInHome();
		PhoneManager phone = PhoneManager.getInstance();
		// The phone's engine object, read by field name, so its registration-error callback can be
		// called directly.
		Object engine = ReflectionHelpers.getField(phone, "mCommunicator");
		// A non-password registration error, as the engine reports a timeout.
		ReflectionHelpers.callInstanceMethod(engine, "jni_onRegistrationError",
				ClassParameter.from(String.class, "sip:1001@sip.example:443"), ClassParameter.from(int.class, 408),
				ClassParameter.from(String.class, "Request Timeout"));
		shadowOf(Looper.getMainLooper()).idle();
		// The spinner is back and the state is LOGGED_OUT: a 408 error is treated as worth
		// retrying, not as a logout.
		assertEquals(View.VISIBLE, mHome.findViewById(R.id.home_sip_progressbar).getVisibility());
		assertEquals(PhoneManager.LoginState.LOGGED_OUT, phone.getLoginState());
		// One second of looper time lets the backoff delay pass; the wait then ends when the
		// retried login finishes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		TestHost.waitFor("the retried SIP login", () -> mHome.findViewById(R.id.home_sip_progressbar).getVisibility() == View.GONE);
		// No login screen was started, so the timeout did not log the user out.
		assertNull(shadowOf((Activity) mHome).getNextStartedActivity());
		// A retry still pending when the screen is left does not start the stopped phone again.
		ReflectionHelpers.callInstanceMethod(engine, "jni_onRegistrationError",
				ClassParameter.from(String.class, "sip:1001@sip.example:443"), ClassParameter.from(int.class, 408),
				ClassParameter.from(String.class, "Request Timeout"));
		shadowOf(Looper.getMainLooper()).idle();
		mHomeController.pause();
		// Looper time covers the pending retry's delay and the real-time sleep covers any work off
		// the main thread; the paused phone must still be logged out after both.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Thread.sleep(1000);
		assertEquals(PhoneManager.LoginState.LOGGED_OUT, phone.getLoginState());
		mHomeController.resume();

		// A rejected password is not retried: the user logs in again.
		LoginManager.getInstance().setSipPassword("");
		mHomeController.pause().resume();
		TestHost.waitFor("the login screen", () -> shadowOf((Activity) mHome).peekNextStartedActivity() != null);
		assertLoggedOutTo("A problem has occurred and you need to login to Seen again.");
	}

	@Test
	public void finishedCallLogIsPostedGzippedUnlessSwitchedOff() throws Exception {
		loggedInHome();
		Context context = RuntimeEnvironment.getApplication();
		// Log submission is off for the first call and on for the second, so exactly one log
		// should reach the server, from the second caller.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("submit_call_logs", false).commit();
		endIncomingCall("1003", "Carol Cooper");
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("submit_call_logs", true).commit();
		endIncomingCall("1002", "Bob Baker");
		TestHost.waitFor("the call log", () -> !mServer.getCallLogs().isEmpty());
		List<Map<String, Object>> logs = mServer.getCallLogs();
		assertEquals(1, logs.size());
		assertEquals("<User: Alice Archer (1001)>", logs.get(0).get("currentUser"));
		byte[] gzipped = (byte[]) logs.get(0).get("compressedCallStatistics");
		// The call statistics arrive gzip-compressed; after decompressing, they name the second
		// caller, which shows the first call's log was skipped.
		String log = new String(new GZIPInputStream(new ByteArrayInputStream(gzipped)).readAllBytes(), "UTF-8");
		assertTrue(log, log.contains("from: Bob Baker"));
	}

	@Test
	public void userlistSectionsFollowTheFirstLetters() throws Exception {
		// Built without a screen, so only its section indexing is tested.
		UserlistAdapter adapter = new UserlistAdapter(RuntimeEnvironment.getApplication());
		List<SeenUser> users = new ArrayList<SeenUser>();
		for (String name : new String[] { "Amy", "ann", "Bob", "Pat" }) {
			users.add(SeenUser.fromJSONObject(new JSONObject().put("id", name).put("name", name)));
		}
		adapter.setUsers(users);
		// Sections are upper-cased first letters: "Amy" and "ann" share A, so four users make
		// three sections.
		assertArrayEquals(new Object[] { "A", "B", "P" }, adapter.getSections());
		// Section 2, "P", starts at position 3, the fourth user.
		assertEquals(3, adapter.getPositionForSection(2));
		int[] sections = new int[4];
		for (int i = 0; i < 4; i++) {
			sections[i] = adapter.getSectionForPosition(i);
		}
		// Positions 0 and 1 fall in section 0, position 2 in section 1 and position 3 in section
		// 2.
		assertArrayEquals(new int[] { 0, 0, 1, 2 }, sections);
	}

	/** Starts the app as the launcher does and returns the login screen it asks for. */
	private Intent launch() {
		// A MAIN and LAUNCHER intent aimed at HomeActivity, as the launcher sends it.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), HomeActivity.class.getName());
		// setup runs create, start and resume, so a home with no session has already asked for the
		// login screen.
		mHomeController = Robolectric.buildActivity(HomeActivity.class, launcher).setup();
		mHome = mHomeController.get();
		// The login screen comes to the front.
		mHomeController.pause().stop();
		return nextStarted();
	}

	private void loggedInHome() throws Exception {
		Intent loginIntent = launch();
		finishLogin(Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get(), loginIntent);
	}

	/** Answers the dialog with Alice's token and returns to the home screen once the phone is in. */
	private void finishLogin(LoginActivity login, Intent loginIntent) throws Exception {
		// Token and uid with empty error fields is the success answer.
		answerDialog(login, "token-alice", "1001", "", "");
		// The login screen finishes only after its me request to the server succeeds.
		TestHost.waitFor("the me request", login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// The two activities were built separately, so the OK result is handed to home by hand.
		shadowOf((Activity) mHome).receiveResult(loginIntent, Activity.RESULT_OK, null);
		// restart then resume brings home back to the front, which starts the phone's SIP login.
		mHomeController.restart().resume();
		TestHost.waitFor("the SIP login", () -> mHome.findViewById(R.id.home_sip_progressbar).getVisibility() == View.GONE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The carousel fills from the friend list after the SIP login; the 100 ms advance lets its
		// delayed load begin.
		TestHost.waitFor("the carousel", () -> ((Gallery) mHome.findViewById(R.id.home_users_gallery)).getCount() == 3);
	}

	/**
	 * Opens the login dialog and answers it as Facebook's handback page does: the page loads, then its
	 * script answers through the HANDBACK bridge.
	 */
	private static void answerDialog(LoginActivity login, String token, String uid, String errorCode, String errorMessage)
			throws Exception {
		WebView page = openDialog(login);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The loaded dialog URL names the handback page in redirect_uri; it is checked so the URLs
		// tested below are the right ones.
		String handback = Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("redirect_uri");
		assertEquals("https://handback.example/auth", handback);
		WebViewClient client = shadowOf(page).getWebViewClient();
		// Only Facebook's pages and the handback page open in the dialog.
		assertTrue(client.shouldOverrideUrlLoading(page, "https://www.example.com/"));
		assertFalse(client.shouldOverrideUrlLoading(page, "https://m.facebook.com/login.php"));
		assertFalse(client.shouldOverrideUrlLoading(page, handback + "?code=1"));
		// Reporting that the handback page finished makes the dialog wait for the script's answer;
		// it stays open until that answer comes.
		client.onPageFinished(page, handback);
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog waits for the page's script.
		assertTrue(dialog.isShowing());
		Object bridge = shadowOf(page).getJavascriptInterface("HANDBACK");
		// Looked up by reflection and made accessible, since the bridge's class may not be public.
		Method passData = bridge.getClass().getMethod("passData", String.class, String.class, String.class, String.class);
		passData.setAccessible(true);
		// The four strings are token, uid, error code and error message; the tests fill either the
		// first two or the last two.
		passData.invoke(bridge, token, uid, errorCode, errorMessage);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	private static WebView openDialog(LoginActivity login) {
		login.findViewById(R.id.login_start_button).performClick();
		return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
	}

	/** The session is gone and the login screen, started by home, shows the reason. */
	private void assertLoggedOutTo(String reason) {
		// Logged out means no me request, no saved token, and home has started the login screen
		// with the reason as an extra.
		assertFalse(LoginManager.getInstance().getHasMeRequest());
		assertNull(RuntimeEnvironment.getApplication().getSharedPreferences(LoginManager.SHARED_PREFERENCES_NAME, 0)
				.getString(LoginManager.KEY_TOKEN, null));
		Intent loginIntent = nextStarted();
		assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
		assertEquals(reason, loginIntent.getStringExtra(LoginActivity.EXTRA_REASON));
		// Building the login screen shows the reason in an alert; only a given reason is checked
		// against it.
		Robolectric.buildActivity(LoginActivity.class, loginIntent).setup();
		if (reason != null) {
			assertEquals(reason, alertMessage());
		}
	}

	/** Rings this phone from a friend's side, hangs up and waits until the call has ended here. */
	private static void endIncomingCall(String uid, String name) {
		// FarEnd.ring returns the remote call's handle, non-zero when the call was placed; the
		// caller's uid and name go with it.
		long call = FarEnd.ring("sip:" + uid + "@sip.example:443", uid, name, 0);
		assertTrue(call != 0);
		// Waiting for the ring before hanging up makes the hang-up end a call this phone actually
		// saw.
		TestHost.waitFor("the ringing call", () -> PhoneManager.getInstance().isCallIncoming());
		FarEnd.hangUp(call);
		TestHost.waitFor("the ended call", () -> !PhoneManager.getInstance().isCallIncoming());
	}

	/** The page that the invite screen, started by this intent, loads. */
	private static Uri invitePage(Intent intent) {
		// Setting up the invite screen loads its page; the last URL its WebView loaded is that
		// page.
		InviteFriendsActivity invite = Robolectric.buildActivity(InviteFriendsActivity.class, intent).setup().get();
		return Uri.parse(shadowOf((WebView) invite.findViewById(R.id.invitefriends_webview)).getLastLoadedUrl());
	}

	private ShadowAlertDialog clickRow(UserlistActivity list, int position) {
		ListView rows = list.getListView();
		// getView makes a row view for the position, which performItemClick hands to the list's
		// click listener; the position also serves as the id.
		rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
	}

	private Intent nextStarted() {
		// Takes the intent off the queue, so each started activity is returned once.
		return shadowOf((Activity) mHome).getNextStartedActivity();
	}

	private String text(int id) {
		return ((TextView) mHome.findViewById(id)).getText().toString();
	}

	private static String alertMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static String names(UserlistActivity list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getListAdapter().getCount(); i++) {
			names.add(((SeenUser) list.getListAdapter().getItem(i)).getName());
		}
		return names.toString();
	}

	/**
	 * Depth-first search that checks the view itself, then its children in order, and returns the
	 * first match or null.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		// The instanceof test in the condition skips the loop for views that have no children.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
