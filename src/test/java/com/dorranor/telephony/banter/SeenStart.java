/*
 * Runs the app's launch under Robolectric from a plain main method. main hands a JUnit class to
 * JUnitCore, whose Robolectric runner builds the sandbox. That class starts the test host,
 * launches the home screen with a launcher intent and follows any screen it starts, then prints
 * the visible texts and writes a PNG of the window. Failure traces go to standard error, and the
 * exit status is 0 only on success.
 */
package com.dorranor.telephony.banter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorranor.telephony.banter.activity.HomeActivity;
import com.dorranor.telephony.banter.host.TestHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in its host, Robolectric, as its launcher does (SeenApplication, then
 * HomeActivity) with the stand-in API server and the native stand-in engine, prints the visible
 * texts of the screen the user then sees and saves a picture of it as target/seen-start.png.
 * Not a test: run it with mvn -B -q test-compile exec:exec@start.
 */
public class SeenStart {

	public static void main(String[] args) {
		// Real pixels need Robolectric's native graphics, which it ships for Linux on x86_64 only;
		// elsewhere the picture is drawn by its plain graphics.
		if (System.getProperty("os.arch").matches("amd64|x86_64")) {
			// Set before JUnitCore starts the runner below, so that it applies to the sandbox the
			// runner builds.
			System.setProperty("robolectric.graphicsMode", "NATIVE");
		}
		// Robolectric's sandbox is entered only through its JUnit runner.
		Result result = JUnitCore.runClasses(Launcher.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Launcher {

		@Test
		public void start() throws Exception {
			TestHost.start();
			try {
				Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
						.setClassName(RuntimeEnvironment.getApplication(), HomeActivity.class.getName());
				// setup() takes the activity through create, start, resume and visible, as a
				// launch from the launcher would.
				ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, launcher).setup();
				Activity screen = home.get();
				// A screen that home starts (the login screen for a new user) comes to the front.
				Intent next = shadowOf(screen).getNextStartedActivity();
				if (next != null) {
					// The home screen is paused and stopped, as when another screen covers it;
					// Robolectric does not start the next activity itself, so it is built from the
					// recorded intent.
					home.pause().stop();
					Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
					screen = Robolectric.buildActivity(type, next).setup().get();
				}
				System.out.println("Screen: " + screen.getClass().getSimpleName());
				View decor = screen.getWindow().getDecorView();
				printTexts(decor);

				Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
				decor.draw(new Canvas(picture));
				File file = new File("target", "seen-start.png");
				try (OutputStream out = new FileOutputStream(file)) {
					picture.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				System.out.println("Picture: " + file.getAbsolutePath());
			} finally {
				// Stops the host even when a step above fails, before the runner reports the
				// failure.
				TestHost.stop();
			}
		}

		private static void printTexts(View view) {
			// Walks the tree depth first and prints each shown, non-empty text indented by two
			// spaces; children of hidden groups are still visited, but isShown keeps their texts
			// out.
			if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
				System.out.println("  " + ((TextView) view).getText());
			}
			for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
