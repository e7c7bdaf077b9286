/*
 * Base for the app's Robolectric tests. It keeps one CallServer for the whole JVM and resets the
 * startup-check state before each test. It gives helpers that launch activities, pump the main
 * looper and poll for the next activity, toast or dialog. Tests that narrow or stop the server set
 * partial, and @After then restarts it on all addresses, so later tests always begin with the full
 * server. waitUntil is the core: each round it idles the main looper and then sleeps in real time,
 * so that both UI messages and background threads make progress.
 */
package com.quadalor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import server.CallServer;

/**
 * Runs the stand-in server in-process and does the host's part: starts the activities the app
 * asks for and lets its threads and looper run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
	/**
	 * Static and never stopped between classes, so accounts added by one test stay on the server
	 * for the rest of the run.
	 */
	protected static CallServer server;
	/**
	 * True while the server runs on only some addresses or not at all. It tells restoreServer to
	 * bring back the full server.
	 */
	private static boolean partial;
	protected Application app;

	@BeforeClass
	public static void startServer() throws IOException {
		if (server == null) {
			serve();
		}
	}

	/** Restarts the stand-in on the given addresses only (all of them when none). */
	protected static void serve(String... hostPorts) throws IOException {
		// The old server is stopped first, so its addresses are free for the new one.
		if (server != null) {
			server.stop();
		}
		server = new CallServer(hostPorts);
		server.start();
		// With no arguments the server serves every address, so partial becomes false.
		partial = hostPorts.length > 0;
	}

	protected static void stopServer() {
		server.stop();
		server = null;
		// Marks the stopped state as partial, so the next test starts with a fresh full server.
		partial = true;
	}

	@Before
	public void awaitStartupCheck() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Joins any KcTestAccessPoint thread still running, so a startup check from the app or an
		// earlier test can't write config while this test runs.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof KcTestAccessPoint) {
				thread.join();
			}
		}
		// The check's static flags are reset after the join, so they can't be set again by the
		// thread that was just joined.
		KcTestAccessPoint.isIntentOver = false;
		KcTestAccessPoint.isActivityLiving = false;
		KcTestAccessPoint.isSuccess = null;
	}

	@After
	public void restoreServer() throws IOException {
		if (partial) {
			serve();
		}
	}

	protected static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		// setup() takes the activity through create, start, post-create, resume and visible, as a
		// real start would.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Waits for the app to start an activity, checks its class and starts it. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T launchNext(Class<T> cls) throws Exception {
		// Polls with peek so the intent is only taken from the queue once it is there. A stray
		// start of another class fails the assertion below.
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull(intent.getComponent());
		assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(cls.getName()));
		return launch(cls, intent);
	}

	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		// Waits 10 seconds of wall-clock time at most. After that the assertion fails with "timed
		// out".
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idleFor(20);
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The real-time sleep lets background request threads run. idleFor only advances the
			// main looper.
			Thread.sleep(20);
		}
	}

	protected static void awaitToast(String text) throws Exception {
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null
				&& text.equals(ShadowToast.getTextOfLatestToast().toString()));
	}

	protected static AlertDialog awaitDialog() throws Exception {
		// ProgressDialog is an AlertDialog, so the busy spinner is skipped and the dialog with the
		// result is returned.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		// performClick returns false when the view has no click listener, so a dead button fails
		// here instead of hanging in a later wait.
		assertTrue(view.performClick());
	}
}
