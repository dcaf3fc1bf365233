/*
 * Static helpers that let tests act on the app's screens the way a user would and wait for its
 * background requests. reset must run first in every test, because the app keeps login state, the
 * database, the image cache and preferences in statics that outlive one test. Clicks idle the main
 * looper so work posted on the UI thread runs at once, while server answers arrive on other
 * threads and need await.
 */
package com.sl.hahale;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sl.hahale.net.AsyncImageLoader;
import com.sl.hahale.net.HttpTask;
import com.sl.hahale.util.CryptUtil;
import com.sl.hahale.util.MySharedPreferences;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import stub.HaHaLeServer;

/** Drives the app under Robolectric against the server stand-in, as a person would. */
public final class AppDriver {

	/**
	 * Counts users made by registerNew in this process, keeping their names distinct.
	 */
	private static int userCount;

	/** Starts the stand-in and clears what the app keeps in statics between runs. */
	public static HaHaLeServer reset() throws Exception {
		BaseActivity.UseID = -1;
		BaseActivity.database = null;
		BaseActivity.isShowChargeContent = false;
		AsyncImageLoader.imageCache.clear();
		// Preferences are cleared only once an activity has set BaseActivity.instance.
		if (BaseActivity.instance != null) {
			MySharedPreferences.clearAllData();
		}
		return HaHaLeServer.start();
	}

	/** Runs the main looper until the condition holds, while the app's threads talk to the server. */
	public static void await(String what, BooleanSupplier condition) {
		// The condition is checked before any waiting, so one already true returns at once; one
		// that never holds fails after 20 seconds, naming what was awaited.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				// The real sleep gives request threads time to run; idleFor then advances the main
				// looper's clock 50 ms so their posted results and any delayed messages run.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	public static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Opens the screen that the activity started last, checking its class. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity takes the intent off Robolectric's queue, so each started screen
		// can be opened only once; an intent without a component fails here with a
		// NullPointerException.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
		}
		return open(type, intent);
	}

	/** The launcher, once the home data is in. */
	public static HomeActivity openHome() {
		final HomeActivity home = open(HomeActivity.class, new Intent(Intent.ACTION_MAIN));
		// The home screen counts as ready once layout_content becomes visible.
		await("the home data", () -> home.findViewById(R.id.layout_content).getVisibility() == View.VISIBLE);
		return home;
	}

	/** Registers a new user through the register fold, which logs it in; returns its name. */
	public static String registerNew() {
		// A counter plus the low digits of nanoTime, for example "user3_41234", keeps names unique
		// across runs that share the server's data.
		String name = "user" + (++userCount) + "_" + System.nanoTime() % 100000;
		LoginActivity login = open(LoginActivity.class, new Intent());
		click(login, R.id.imgv_zhuce_expand);
		type(login, R.id.edit_regsin_userName, name);
		type(login, R.id.edit_regsin_password, "secret" + name);
		type(login, R.id.edit_miti_ask_1, "my pet");
		type(login, R.id.edit_miti_answer_1, "cat of " + name);
		// Cleared first so the await below sees the id set by this registration, not one left from
		// before.
		BaseActivity.UseID = -1;
		click(login, R.id.btn_regsin);
		await("registration", () -> BaseActivity.UseID != -1);
		return name;
	}

	/** A request as another user's phone sends it, answered by the stand-in. */
	public static JSONObject post(String servlet, String json) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(HttpTask.URL + servlet).openConnection();
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			// The body is the encrypted JSON text; the reply is parsed as plain JSON without
			// decrypting.
			out.write(CryptUtil.getInstance().encryptAES(json).getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = conn.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** Registers a user from another phone; returns its id. */
	public static int registerElsewhere(String name) throws Exception {
		return post("ClientUserServlet", "{action:1,userName:'" + name + "',password:'123456',ask1:'q',answer1:'a'}")
				.getInt("userID");
	}

	/** A phone without the stock browser, where another app opens web links. */
	public static void noStockBrowser() {
		// With checkActivities on, starting an activity that nothing resolves fails; the added
		// viewer accepts default-category http views, so link intents resolve to it.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.LinkActivity");
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packages.addActivityIfNotPresent(viewer);
		IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
		links.addCategory(Intent.CATEGORY_DEFAULT);
		links.addDataScheme("http");
		packages.addIntentFilterForActivity(viewer, links);
	}

	/** How many live threads are running code of the named class. */
	public static int threadsIn(String className) {
		int count = 0;
		// A thread counts once however many of its frames belong to the class, because of the
		// break.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().equals(className)) {
					count++;
					break;
				}
			}
		}
		return count;
	}

	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Idling runs what the click posted to the main thread, but not replies still pending on
		// request threads.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	public static String toast() {
		// Returns the most recent toast's text, which may come from an earlier action, or null if
		// none was shown.
		return ShadowToast.getTextOfLatestToast();
	}
}
