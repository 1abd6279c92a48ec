/*
 * Base class run by RobolectricTestRunner that points the app at the test server once per class
 * and clears server failures after each test. waitFor polls a condition while idling the main
 * looper, so answers arriving from background threads get handled on it. nextStarted, launch and
 * post build on that to follow screen changes and to query the server directly with form-encoded
 * POSTs.
 */
package com.app.waiguo;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.app.waiguo.application.WaiGuoApplication;
import com.app.waiguo.server.ServerSetting;
import com.app.waiguo.server.StubServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Base of the tests: the stand-in server behind the app's addresses, and waits on the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

	@BeforeClass
	public static void pointAppAtServer() {
		ServerSetting.install();
	}

	/** A test that made the server fail some paths leaves it answering them again. */
	@After
	public void serverAnswersAgain() {
		StubServer.start().fail();
	}

	/** Idles the main looper until the condition holds, for at most ten seconds. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			// Each pass runs posted main-thread tasks, then sleeps 10 ms so background work can
			// post more.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and keeps waiting until the deadline.
				Thread.currentThread().interrupt();
			}
		}
		// A last idle runs anything posted during the final sleep; a timeout is not reported here,
		// so callers assert afterwards.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A flag the app sets, from now on, once it has handled an answer to a request to this path. */
	protected static boolean[] answered(final String path) {
		// A one-element array lets the lambda set a result the caller still holds.
		final boolean[] answered = new boolean[1];
		WaiGuoApplication.getInstance().getRequestQueue().<Object>addRequestFinishedListener(
				request -> answered[0] |= request.getUrl().contains("/" + path));
		return answered;
	}

	/** Waits (letting delayed messages run) until the activity starts another one, and returns that intent. */
	protected static Intent nextStarted(final Activity activity) {
		final Intent[] next = new Intent[1];
		waitFor(() -> {
			// idleFor moves the clock on 100 ms, so messages posted with a delay also run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			next[0] = shadowOf(activity).getNextStartedActivity();
			return next[0] != null;
		});
		assertNotNull("no activity was started", next[0]);
		return next[0];
	}

	/** Launches the activity an intent names, as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
		// The intent must name an explicit component; its class name picks the activity type.
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		// setup runs create, start, postCreate, resume and visible.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static String latestToast() {
		return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
	}

	protected static android.content.Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Posts form params to the stand-in server, as the app does, and returns its answer. */
	protected static JsonObject post(String path, String... keyValues) {
		try {
			StringBuilder form = new StringBuilder();
			// Only values are URL-encoded; pairs are joined with & so ("token","a b","x","1")
			// gives token=a+b&x=1, and an odd number of arguments throws.
			for (int i = 0; i < keyValues.length; i += 2) {
				form.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
						.append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
			}
			HttpURLConnection c = (HttpURLConnection) new URL("https://api.app.example/" + path).openConnection();
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.toString().getBytes("UTF-8"));
			}
			try (InputStream in = c.getInputStream()) {
				// The whole body is read and must parse as a JSON object.
				return JsonParser.parseString(new String(in.readAllBytes(), "UTF-8")).getAsJsonObject();
			}
		} catch (IOException e) {
			// Wraps I/O failures so callers need not declare IOException.
			throw new UncheckedIOException(e);
		}
	}
}
