/*
 * Sets up the Robolectric device for the app's tests and runs the local API server they call.
 * start opens that server, publishes its base URL as a system property and adds the device pieces
 * the app reads; stop undoes both, so each test should pair the two calls. waitFor lets background
 * work finish by pumping the main looper until a condition holds or ten seconds pass.
 */
package com.dorranor.telephony.banter.host;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import banterapi.BanterApiServer;

/**
 * The parts of a phone that the tests' host, Robolectric, leaves out, and the stand-in API server
 * that the app's requests are pointed at.
 */
public final class TestHost {

	/**
	 * Set by start and cleared by stop; null while no server runs.
	 */
	private static BanterApiServer sServer;

	private TestHost() { }

	/**
	 * Starts the stand-in API server on a free port, points the app's requests at it and gives the
	 * device what a phone has: Wi-Fi DHCP info, the push service's package, and the sdk sandbox
	 * flags that embedded activities (the home screen's tabs) read.
	 */
	public static BanterApiServer start() throws IOException {
		// Port 0 asks for any free port, so repeated or parallel runs never collide on a fixed
		// one.
		sServer = new BanterApiServer(0);
		sServer.start();
		System.setProperty("banter.api.base", sServer.getBaseUrl());

		Context context = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// The shadow WifiManager has no DHCP info until one is set, so code that reads it gets an
		// object rather than none.
		shadowOf(wifi).setDhcpInfo(new DhcpInfo());
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		shadowOf(context.getPackageManager()).installPackage(gsf);
		try {
			Class<?> flags = Class.forName("com.android.sdksandbox.flags.FeatureFlags");
			// Every boolean flag method answers false and any other method null, so code that
			// reads these flags sees the sandbox features off.
			Object off = Proxy.newProxyInstance(flags.getClassLoader(), new Class<?>[] { flags },
					(proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);
			ReflectionHelpers.setStaticField(Class.forName("com.android.sdksandbox.flags.Flags"), "FEATURE_FLAGS", off);
		} catch (ClassNotFoundException e) {
			// A framework without these classes fails setup at once instead of running with its
			// real flags.
			throw new IllegalStateException(e);
		}
		return sServer;
	}

	public static void stop() {
		// Without a running server only the property is cleared, so a second stop does no harm.
		if (sServer != null) {
			sServer.stop();
			sServer = null;
		}
		System.clearProperty("banter.api.base");
	}

	/** Runs the main looper until the condition holds, as the app's threads answer. */
	public static void waitFor(String what, BooleanSupplier condition) {
		// The deadline uses wall-clock time, which idling the looper does not advance, so
		// background threads get ten real seconds.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what);
			}
			// Runs whatever the app's threads have posted to the main thread; without it their
			// callbacks never run and the condition could not change.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		// One more pass after the condition holds, so callbacks posted along with the change also
		// run before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
