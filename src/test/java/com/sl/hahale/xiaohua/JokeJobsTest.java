/*
 * Robolectric tests for the joke screens: a kind's paged list, reading and pinch-zooming a joke,
 * saving it once, commenting on it, and the cached copy shown when the server is down. setUp keeps
 * the HaHaLeServer that AppDriver.reset returns, so tests can stop it to simulate an outage. Each
 * such test restarts it in a finally block so that later tests find a running server. Screens are
 * reached through AppDriver and the home screen's hot list, and await waits for their content or
 * loading layouts to change.
 */
package com.sl.hahale.xiaohua;

import static com.sl.hahale.AppDriver.await;
import static com.sl.hahale.AppDriver.click;
import static com.sl.hahale.AppDriver.next;
import static com.sl.hahale.AppDriver.open;
import static com.sl.hahale.AppDriver.text;
import static com.sl.hahale.AppDriver.toast;
import static com.sl.hahale.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sl.hahale.AppDriver;
import com.sl.hahale.BaseActivity;
import com.sl.hahale.HomeActivity;
import com.sl.hahale.LoginActivity;
import com.sl.hahale.R;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.HaHaLeServer;

/** Jobs 7-10: a kind's jokes, reading one, saving it, its comments. */
@RunWith(RobolectricTestRunner.class)
public class JokeJobsTest {

	/**
	 * Replaced by a newly started server after each stop, and start() hands back the same instance
	 * with its state kept.
	 */
	private HaHaLeServer server;

	@Before
	public void setUp() throws Exception {
		server = AppDriver.reset();
	}

	private XiaohuaDetailActivity openHot(HomeActivity home, int position) {
		ListView hot = (ListView) home.findViewById(R.id.listv_tuijian);
		// The clicked view is null because only the position is used to choose the hot joke.
		hot.performItemClick(null, position, 0);
		final XiaohuaDetailActivity detail = next(home, XiaohuaDetailActivity.class);
		await("the joke", () -> detail.findViewById(R.id.txtv_detal).getVisibility() == View.VISIBLE);
		return detail;
	}

	@Test
	public void aKindListsItsJokesPageByPage() throws Exception {
		HomeActivity home = AppDriver.openHome();
		// The view with id 1 opens a joke kind. Logged out, it shows NoLogin_Info and sends the
		// user to log-in.
		home.findViewById(1).performClick();
		assertEquals(BaseActivity.NoLogin_Info, toast());
		next(home, LoginActivity.class);

		AppDriver.registerNew();
		home.findViewById(1).performClick();
		final XiaohuaKindListActivity kind = next(home, XiaohuaKindListActivity.class);
		final ListView list = (ListView) kind.findViewById(R.id.listv_kindList);
		await("the first page", () -> list.getVisibility() == View.VISIBLE);
		assertEquals("冷笑话", text(kind, R.id.txtv_title));
		// The first page of 3 jokes plus the load-more footer: with a footer the ListView's
		// adapter is a wrapper whose count includes it.
		assertEquals(3 + 1, list.getAdapter().getCount());
		ImageView free = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.imgv_leCoin);
		ImageView coin = (ImageView) list.getAdapter().getView(2, null, list).findViewById(R.id.imgv_leCoin);
		// Row 0 shows the free icon and row 2 the coin icon, according to each joke's leCoin
		// value.
		assertEquals(R.drawable.free, shadowOf(free.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.coin, shadowOf(coin.getDrawable()).getCreatedFromResId());

		server.stop();
		try {
			kind.findViewById(R.id.loadMoreButton).performClick();
			// A failed load puts the load-more text back, so the button can be used again.
			await("the failed page", () -> "查看下3条数据".equals(text(kind, R.id.loadMoreButton)));
		} finally {
			server = HaHaLeServer.start();
		}
		// The failed page added no rows.
		assertEquals(3 + 1, list.getAdapter().getCount());
		kind.findViewById(R.id.loadMoreButton).performClick();
		// The second page holds the one remaining joke, and the footer is removed once no pages
		// are left. The count is therefore 3 + 1 joke = 4 with no footer.
		await("the last page and the footer gone", () -> list.getFooterViewsCount() == 0);
		assertEquals(4, list.getAdapter().getCount());

		// Position 3 is the joke loaded from the second page.
		list.performItemClick(null, 3, 3);
		XiaohuaDetailActivity detail = next(kind, XiaohuaDetailActivity.class);
		await("the joke", () -> "闹钟".equals(text(detail, R.id.txtv_title)));
	}

	@Test
	public void readAJokeAndPinchItsText() {
		HomeActivity home = AppDriver.openHome();
		Map<?, ?> row = (Map<?, ?>) ((ListView) home.findViewById(R.id.listv_tuijian)).getAdapter().getItem(0);
		XiaohuaDetailActivity detail = openHot(home, 0);
		assertEquals(row.get("title"), text(detail, R.id.txtv_title));
		assertTrue(text(detail, R.id.txtv_detal).length() > 0);
		assertTrue(text(detail, R.id.txtv_comment).startsWith("评论："));

		TextView joke = (TextView) detail.findViewById(R.id.txtv_detal);
		float size = joke.getTextSize();
		long t = SystemClock.uptimeMillis();
		// Finger 0 goes down, then finger 1 goes down at pointer index 1 (encoded by the shift)
		// 100 px away. A move spreads the fingers to 200 px apart. A 200 to 100 spread is a factor
		// of 2, so the text size should double, within half a pixel.
		joke.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_DOWN, 1, 100));
		joke.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 100));
		joke.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_MOVE, 2, 200));
		assertEquals(size * 2, joke.getTextSize(), 0.5f);
	}

	private static MotionEvent pinch(long time, int action, int fingers, float spread) {
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[fingers];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[fingers];
		for (int i = 0; i < fingers; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			// Pointer i sits at x = 100 + i * spread, so the two fingers are exactly spread apart.
			at[i].x = 100 + i * spread;
			at[i].y = 100;
		}
		// Meta and button state 0, precision 1 in x and y, device, edge flags, source and flags
		// all 0.
		return MotionEvent.obtain(time, time, action, fingers, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void saveAJokeOnce() {
		AppDriver.registerNew();
		XiaohuaDetailActivity detail = openHot(AppDriver.openHome(), 1);
		// substring(3) drops the three-character label, leaving the count.
		int saved = Integer.parseInt(text(detail, R.id.txtv_save).substring(3));
		click(detail, R.id.txtv_save);
		await("the save", () -> "收藏成功！".equals(toast()));
		assertEquals("收藏：" + (saved + 1), text(detail, R.id.txtv_save));

		click(detail, R.id.txtv_save);
		await("the second save refused", () -> "您已经收藏过了！".equals(toast()));
		assertEquals("收藏：" + (saved + 1), text(detail, R.id.txtv_save));
	}

	@Test
	public void commentOnAJoke() {
		AppDriver.registerNew();
		XiaohuaDetailActivity detail = openHot(AppDriver.openHome(), 2);
		int comments = Integer.parseInt(text(detail, R.id.txtv_comment).substring(3));
		click(detail, R.id.txtv_comment);
		// Peeked so next() can still take the start. Kept so the comment screen's result can be
		// delivered back to the request that started it.
		Intent forComments = shadowOf(detail).peekNextStartedActivityForResult().intent;
		final XiaohuaCommentActivity comment = next(detail, XiaohuaCommentActivity.class);
		await("the comments", () -> comment.findViewById(R.id.listv_comment).getVisibility() == View.VISIBLE);

		click(comment, R.id.btn_commit);
		assertEquals("评论内容不可以为空！", toast());
		type(comment, R.id.edit_comment, "笑死我了 :)");
		click(comment, R.id.btn_commit);
		// A posted comment finishes the comment screen, and its result goes back to the detail
		// screen to raise the count by one.
		await("the comment posted", comment::isFinishing);
		shadowOf(detail).receiveResult(forComments, Activity.RESULT_OK, shadowOf(comment).getResultIntent());
		assertEquals("评论：" + (comments + 1), text(detail, R.id.txtv_comment));

		final XiaohuaCommentActivity again = open(XiaohuaCommentActivity.class, forComments);
		final ListView list = (ListView) again.findViewById(R.id.listv_comment);
		// Reopened with the same intent, the list has the old comments plus the new one.
		await("the comment listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == comments + 1);
		// New comments are appended, so the one just made sits at index comments, the old count.
		Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(comments);
		assertEquals("笑死我了 :)", row.get("commentI"));
		list.performItemClick(list.getChildAt(comments), comments, comments);
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertNotNull(menu.findViewById(R.id.txtv_send));
		assertNotNull(menu.findViewById(R.id.txtv_addFriend));
	}

	@Test
	public void aFailedRequestShowsTheCachedCopyOfTheSameJokeOrPage() throws Exception {
		HomeActivity home = AppDriver.openHome();
		String title = text(openHot(home, 0), R.id.txtv_title);
		// Opening the hot joke at 0 and kind 1 while the server is up is what gives the app a copy
		// of each to show later.
		ListView coldJokes = (ListView) openKind(1).findViewById(R.id.listv_kindList);
		server.stop();
		try {
			// With the server down, the same joke comes back with its earlier title.
			assertEquals(title, text(openHot(home, 0), R.id.txtv_title));
			((ListView) home.findViewById(R.id.listv_tuijian)).performItemClick(null, 3, 0);
			XiaohuaDetailActivity other = next(home, XiaohuaDetailActivity.class);
			awaitFailure(other);
			// A joke never opened before has no copy, so its title stays empty once loading ends.
			assertEquals("", text(other, R.id.txtv_title));

			XiaohuaKindListActivity cached = openKind(1);
			assertEquals("冷笑话", text(cached, R.id.txtv_title));
			assertEquals(coldJokes.getAdapter().getCount(), ((ListView) cached.findViewById(R.id.listv_kindList)).getAdapter().getCount());
			// Kind 2 was never loaded, so, like the unseen joke, it ends with an empty title.
			XiaohuaKindListActivity school = open(XiaohuaKindListActivity.class, new Intent().putExtra("typeID", 2));
			awaitFailure(school);
			assertEquals("", text(school, R.id.txtv_title));
		} finally {
			server = HaHaLeServer.start();
		}
	}

	private static XiaohuaKindListActivity openKind(int typeID) {
		final XiaohuaKindListActivity kind = open(XiaohuaKindListActivity.class, new Intent().putExtra("typeID", typeID));
		// The list becoming visible marks the page as loaded, whether from the server or from the
		// cached copy.
		await("the kind's page", () -> kind.findViewById(R.id.listv_kindList).getVisibility() == View.VISIBLE);
		return kind;
	}

	private static void awaitFailure(final Activity activity) {
		// The loading layout is gone once an attempt has ended. The tests pair this with an empty
		// title to tell a failure from a load.
		await("the failure", () -> activity.findViewById(R.id.layout_loading).getVisibility() == View.GONE);
	}
}
