/*
 * Robolectric tests of the More screen and what it opens: the business call and download links,
 * about and help text, the paged friend links list, and feedback. Screens are reached through
 * AppDriver.next, so each test also checks which activity a click started, and network steps are
 * waited for with await.
 */
package com.sl.hahale;

import static com.sl.hahale.AppDriver.await;
import static com.sl.hahale.AppDriver.click;
import static com.sl.hahale.AppDriver.next;
import static com.sl.hahale.AppDriver.open;
import static com.sl.hahale.AppDriver.text;
import static com.sl.hahale.AppDriver.toast;
import static com.sl.hahale.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.sl.hahale.bean.YoulianListItemValues;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.HaHaLeServer;

/** Jobs 17-20: More, about and help, friend links, feedback. */
@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest {

	private HaHaLeServer server;

	@Before
	public void setUp() throws Exception {
		server = AppDriver.reset();
	}

	@Test
	public void moreCallsTheBusinessPhoneAndOffersTheDownload() {
		HomeActivity home = AppDriver.openHome();
		click(home, R.id.btn_more);
		MoreActivity more = next(home, MoreActivity.class);
		click(more, R.id.txtv_shangwu);
		Intent call = shadowOf(more).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:01088886666", call.getDataString());
		AppDriver.noStockBrowser();
		click(more, R.id.txtv_guanload);
		assertEquals("http://download.example/HaHaLe.apk", shadowOf(more).getNextStartedActivity().getDataString());

		// While nobody is logged in, feedback opens the login screen with the not-logged-in toast.
		click(more, R.id.txtv_yijian);
		next(more, LoginActivity.class);
		assertEquals(BaseActivity.NoLogin_Info, toast());
	}

	@Test
	public void aboutAndHelpShowTheServersText() {
		MoreActivity more = open(MoreActivity.class, new Intent());
		click(more, R.id.txtv_about);
		final AboutActivity about = next(more, AboutActivity.class);
		await("about", () -> about.findViewById(R.id.txtv_about_content).getVisibility() == View.VISIBLE);
		assertTrue(text(about, R.id.txtv_about_content).startsWith("哈哈乐，乐哈哈"));

		click(more, R.id.txtv_help);
		final HelpActivity help = next(more, HelpActivity.class);
		await("help", () -> help.findViewById(R.id.txtv_help_content).getVisibility() == View.VISIBLE);
		assertTrue(text(help, R.id.txtv_help_content).contains("哈哈大厅"));
	}

	@Test
	public void friendLinksPageAndOpen() throws Exception {
		MoreActivity more = open(MoreActivity.class, new Intent());
		click(more, R.id.txtv_youlian);
		final YoulianActivity links = next(more, YoulianActivity.class);
		final ListView list = (ListView) links.findViewById(R.id.listv_youlian);
		await("the first page", () -> list.getVisibility() == View.VISIBLE);
		// Three links plus the load-more footer, which the list's adapter counts as a row.
		assertEquals(3 + 1, list.getAdapter().getCount());
		// With the server stopped the next page fails, the button shows its next-3 text again and
		// the list keeps its rows.
		server.stop();
		try {
			links.findViewById(R.id.loadMoreButton).performClick();
			await("the failed page", () -> "查看下3条数据".equals(text(links, R.id.loadMoreButton)));
		} finally {
			HaHaLeServer.start();
		}
		assertEquals(3 + 1, list.getAdapter().getCount());
		links.findViewById(R.id.loadMoreButton).performClick();
		// The last page is shorter than a full page, which removes the footer and leaves four link
		// rows.
		await("the last page", () -> list.getFooterViewsCount() == 0);
		assertEquals(4, list.getAdapter().getCount());

		AppDriver.noStockBrowser();
		// Position 3 is the fourth link, which opens its address in the viewer installed just
		// before.
		list.performItemClick(null, 3, 3);
		assertEquals("http://links.example/4", shadowOf(links).getNextStartedActivity().getDataString());

		server.stop();
		try {
			// Opened offline, the screen shows the first page saved from the earlier load.
			final YoulianActivity offline = open(YoulianActivity.class, new Intent());
			final ListView cached = (ListView) offline.findViewById(R.id.listv_youlian);
			await("the cached page", () -> cached.getVisibility() == View.VISIBLE);
			assertEquals("每日一笑", ((YoulianListItemValues) cached.getAdapter().getItem(0)).title);
		} finally {
			HaHaLeServer.start();
		}
	}

	@Test
	public void feedbackIsSentAndEmptyTextRefused() throws Exception {
		// registerNew leaves the new user logged in, so feedback opens directly.
		AppDriver.registerNew();
		int userID = BaseActivity.UseID;
		MoreActivity more = open(MoreActivity.class, new Intent());
		click(more, R.id.txtv_yijian);
		final YijianRebackActivity feedback = next(more, YijianRebackActivity.class);
		int kept = server.feedback.size();
		click(feedback, R.id.btn_commit);
		// Empty text is refused before any request, so the toast is checked without await.
		assertEquals("请输入意见反馈的内容!", toast());

		type(feedback, R.id.edit_yijian, "希望多一些冷笑话");
		click(feedback, R.id.btn_commit);
		await("the feedback sent", feedback::isFinishing);
		// The new entry sits at the size counted before sending, since earlier feedback stays in
		// the server's list.
		JSONObject sent = server.feedback.get(kept);
		assertEquals(userID, sent.getInt("userId"));
		assertEquals("希望多一些冷笑话", sent.getString("yijian"));
	}
}
