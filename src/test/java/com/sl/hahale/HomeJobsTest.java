/*
 * Robolectric tests of the home screen and the app-wide behaviour started from it: the hot list,
 * kinds and ads, the cached copy used offline, picture caching, error logs kept while requests
 * fail, sharing and leaving. Each test starts from AppDriver.reset, and tests that stop the server
 * or replace the request pool put them back in a finally block so the tests after them can still
 * reach it.
 */
package com.sl.hahale;

import static com.sl.hahale.AppDriver.await;
import static com.sl.hahale.AppDriver.click;
import static com.sl.hahale.AppDriver.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sl.hahale.control.AutoHScrollImg;
import com.sl.hahale.database.DatabaseHelper;
import com.sl.hahale.net.AsyncImageLoader;
import com.sl.hahale.net.HttpTask;
import com.sl.hahale.util.MD5;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stub.HaHaLeServer;

/** Jobs 1 and 21-24: home, share, error log, leave, pictures. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

	private HaHaLeServer server;

	@Before
	public void setUp() throws Exception {
		server = AppDriver.reset();
	}

	@Test
	public void homeShowsHotKindsAdsAndFolds() {
		// The ad scroller's nested UpdateMonitor is looked for by name in thread stacks; the count
		// taken before opening shows exactly one more monitor thread while home is open and none
		// extra after destroy.
		final String monitor = AutoHScrollImg.class.getName() + "$UpdateMonitor";
		final int turning = AppDriver.threadsIn(monitor);
		// The controller is kept so the activity can be destroyed at the end.
		ActivityController<HomeActivity> opened = Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		final HomeActivity home = opened.get();
		await("the home data", () -> home.findViewById(R.id.layout_content).getVisibility() == View.VISIBLE);
		assertEquals(5, ((android.widget.ListView) home.findViewById(R.id.listv_tuijian)).getAdapter().getCount());
		LinearLayout kinds = (LinearLayout) home.findViewById(R.id.layout_kind);
		RelativeLayout firstRow = (RelativeLayout) kinds.getChildAt(0);
		assertEquals(3, firstRow.getChildCount());
		assertEquals("【冷笑话】", ((TextView) firstRow.getChildAt(0)).getText().toString());
		assertEquals("<成人笑话>", ((TextView) ((RelativeLayout) kinds.getChildAt(1)).getChildAt(0)).getText().toString());
		assertEquals(2, ((AutoHScrollImg) home.findViewById(R.id.scroll_ad)).getChildCount());
		assertEquals("01088886666", BaseActivity.ShangwuPhone);
		// The home reply is saved under table index 1 of HaHaLe_Tables_Name, the copy the offline
		// test reads back.
		assertTrue(BaseActivity.database.getData(DatabaseHelper.HaHaLe_Tables_Name[1]).contains("\"hot\""));

		View hot = home.findViewById(R.id.listv_tuijian);
		ImageView icon = (ImageView) home.findViewById(R.id.imgv_hot_expend_icon);
		// The expand image toggles: the first click folds the hot list and shows the closed icon,
		// the second reopens it.
		click(home, R.id.imgv_tuijian_expand);
		assertEquals(View.GONE, hot.getVisibility());
		assertEquals(R.drawable.expand_close, shadowOf(icon.getDrawable()).getCreatedFromResId());
		click(home, R.id.imgv_tuijian_expand);
		assertEquals(View.VISIBLE, hot.getVisibility());
		assertEquals(R.drawable.expand_open, shadowOf(icon.getDrawable()).getCreatedFromResId());

		AppDriver.noStockBrowser();
		// With a link viewer installed, clicking the ad scroller starts a view of the ad's
		// address.
		click(home, R.id.scroll_ad);
		assertTrue(shadowOf(home).getNextStartedActivity().getDataString().startsWith("http://ads.example/"));
		assertEquals(turning + 1, AppDriver.threadsIn(monitor));
		opened.destroy();
		await("the ads stopped turning", () -> AppDriver.threadsIn(monitor) == turning);
	}

	@Test
	public void withNoNetworkHomeShowsTheCachedCopy() {
		AppDriver.openHome();
		// After one online load has been stored, removing the active network makes the next home
		// load come from that stored copy, still with five hot items.
		shadowOf(BaseActivity.instance.getSystemService(android.net.ConnectivityManager.class))
				.setActiveNetworkInfo(null);
		HomeActivity offline = AppDriver.openHome();
		assertEquals(5, ((android.widget.ListView) offline.findViewById(R.id.listv_tuijian)).getAdapter().getCount());
	}

	@Test
	public void adPicturesLoadIntoMemoryAndCardCache() {
		// With external storage mounted, the loader also writes pictures to files named by the MD5
		// of their address plus .png.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		HomeActivity home = AppDriver.openHome();
		final ImageView ad = (ImageView) ((AutoHScrollImg) home.findViewById(R.id.scroll_ad)).getChildAt(0);
		await("the ad picture", () -> ad.getDrawable() != null);
		String url = "http://api.example/ad/0.png";
		// The memory cache is keyed by the full address.
		assertTrue(AsyncImageLoader.imageCache.containsKey(url));
		assertTrue(new File(AsyncImageLoader.ALBUM_PATH, MD5.getMD5(url) + ".png").exists());
	}

	@Test
	public void failuresAreKeptAndSentWithTheNextHomeLoad() throws Exception {
		AppDriver.openHome();
		// With the server stopped the about request fails; the content view still becomes visible
		// and the failure is kept in the database's error data.
		server.stop();
		try {
			final AboutActivity about = open(AboutActivity.class, new Intent());
			await("the failure", () -> about.findViewById(R.id.txtv_about_content).getVisibility() == View.VISIBLE);
		} finally {
			server = HaHaLeServer.start();
		}
		assertTrue(BaseActivity.database.getErrorData().contains("ClientAbout"));

		server.stop();
		HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		empty.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		empty.start();
		try {
			final HelpActivity help = open(HelpActivity.class, new Intent());
			await("the empty reply", () -> help.findViewById(R.id.txtv_help_content).getVisibility() == View.VISIBLE);
		} finally {
			empty.stop(0);
			server = HaHaLeServer.start();
		}
		assertTrue(BaseActivity.database.getErrorData().contains("ClientHelp"));
		// Records how many logs the server had, so the single new entry is found at that index.
		int sent = server.errorLogs.size();

		AppDriver.openHome();
		// The next home load sends all kept failures as one log and clears them, so the error data
		// reads null.
		await("the log sent and cleared", () -> BaseActivity.database.getErrorData() == null);
		assertEquals(sent + 1, server.errorLogs.size());
		assertTrue(server.errorLogs.get(sent).toString().contains("ClientAbout"));
		assertTrue(server.errorLogs.get(sent).toString().contains("ClientHelp"));
	}

	@Test
	public void shareSendsTheDownloadTextBySms() {
		HomeActivity home = AppDriver.openHome();
		click(home, R.id.btn_share);
		// The share button opens the SMS composer with the download text as its body.
		Intent sms = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertTrue(sms.getStringExtra("sms_body").contains("http://downloads.example/app.apk"));
	}

	@Test
	public void backAsksThenStopsTheRequestPool() {
		HomeActivity home = AppDriver.openHome();
		try {
			// Back asks for confirmation; confirming shuts down HttpTask.executorService.
			home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("您真的要退出吗?", shadowOf(ask).getMessage().toString());
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(HttpTask.executorService.isShutdown());
		} finally {
			// A fresh pool replaces the shut one because the static field outlives this test.
			HttpTask.executorService = Executors.newCachedThreadPool();
		}
	}
}
