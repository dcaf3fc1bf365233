/*
 * Robolectric tests that drive the social screens from the user's side: the home page with its
 * saved jokes, messages and friends tabs, the head picture chooser, private messages, adding
 * friends, and the chat hall. Each test first builds server state by posting JSON straight to
 * server actions with AppDriver.post. Message and comment text is encrypted with CryptUtil, as the
 * app sends it. The test then opens activities through AppDriver and uses await to wait for views
 * or toasts that change only after a later load. BaseActivity.UseID decides which registered user
 * the app acts as, and some tests switch it partway through.
 */
package com.sl.hahale;

import static com.sl.hahale.AppDriver.await;
import static com.sl.hahale.AppDriver.click;
import static com.sl.hahale.AppDriver.next;
import static com.sl.hahale.AppDriver.open;
import static com.sl.hahale.AppDriver.post;
import static com.sl.hahale.AppDriver.text;
import static com.sl.hahale.AppDriver.toast;
import static com.sl.hahale.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.sl.hahale.bean.FriendItem;
import com.sl.hahale.control.ImageViewURL;
import com.sl.hahale.control.VerticalScrollTextView;
import com.sl.hahale.net.AsyncImageLoader;
import com.sl.hahale.net.HttpTask;
import com.sl.hahale.util.CryptUtil;
import com.sl.hahale.xiaohua.XiaohuaCommentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** Jobs 11-16: my home, head picture, private messages, friends, the chat hall. */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {

	/**
	 * Class names counted with AppDriver.threadsIn: the JDK Timer worker and the nested
	 * updateThread class of VerticalScrollTextView. The hall tests count them before and after the
	 * hall to show that its polling and notice scrolling start and stop with it.
	 */
	private static final String TimerThread = "java.util.TimerThread";
	private static final String NoticeThread = VerticalScrollTextView.class.getName() + "$updateThread";

	@Before
	public void setUp() throws Exception {
		// Runs before every test; names passed to registerElsewhere carry the new user's name or
		// System.nanoTime so that repeated registrations never hit an already-registered name.
		AppDriver.reset();
	}

	/**
	 * Encrypts with the app's own CryptUtil, so the server decodes the seeded text exactly like
	 * text a client sent.
	 */
	private static String enc(String text) {
		return CryptUtil.getInstance().encryptAES(text);
	}

	/**
	 * Goes through the home screen's button instead of opening MyHomeActivity directly, then waits
	 * for the content layout to become visible. That is the sign the user's data has loaded. Whose
	 * page appears depends on BaseActivity.UseID at the time of the call.
	 */
	private static MyHomeActivity openMyHome() {
		HomeActivity home = AppDriver.openHome();
		click(home, R.id.btn_my_home);
		final MyHomeActivity myHome = next(home, MyHomeActivity.class);
		await("my home", () -> myHome.findViewById(R.id.layout_content).getVisibility() == View.VISIBLE);
		return myHome;
	}

	/**
	 * Tapping the tab header is what makes its list visible. The wait returns only once the tab
	 * has switched, so the adapter read afterwards belongs to that tab.
	 */
	private static ListView showTab(final Activity activity, int tab, int list) {
		click(activity, tab);
		final ListView shown = (ListView) activity.findViewById(list);
		await("the tab's rows", () -> shown.getVisibility() == View.VISIBLE);
		return shown;
	}

	/** Taps a row and returns the popup menu it opens. */
	private static View tapRow(ListView list, int position) {
		// Without populateItems the ListView has no child views under Robolectric, and getChildAt
		// would give null.
		shadowOf(list).populateItems();
		// position is used both as the child index and as the adapter position. These match only
		// while the list is scrolled to its first row, so callers pass rows near the top or in
		// short lists.
		list.performItemClick(list.getChildAt(position), position, position);
		// The row's menu is a PopupWindow rather than an activity, so it is fetched from the
		// application shadow as the most recent popup.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/**
	 * from 0 and typeID -1 are the same extras that openComments puts in its intent, so the seeded
	 * comments show up in the list that the test opens.
	 */
	private static void comment(int userID, int detailId, String text) throws Exception {
		post("ClientXiaohuaComment", new JSONObject().put("action", 1).put("userID", userID).put("from", 0)
				.put("typeID", -1).put("detailId", detailId).put("comment", enc(text)).toString());
	}

	/** A private message from one user to another; from is 0 from a home page, 1 from the hall. */
	private static void sendMess(int fromUserID, int toUserID, String text, int from) throws Exception {
		// action 1 sends; the content is encrypted the way the app sends it.
		post("ClientSendMess", new JSONObject().put("action", 1).put("to_userID", toUserID).put("my_userID", fromUserID)
				.put("content", enc(text)).put("from", from).toString());
	}

	/**
	 * Opens the comments screen directly with the same from, typeID and detailId that comment()
	 * posts with. It waits for the list to become visible, which marks that the comments have
	 * arrived.
	 */
	private static XiaohuaCommentActivity openComments(int detailId) {
		final XiaohuaCommentActivity comments = open(XiaohuaCommentActivity.class,
				new Intent().putExtra("from", 0).putExtra("typeID", -1).putExtra("detailId", detailId));
		await("the comments", () -> comments.findViewById(R.id.listv_comment).getVisibility() == View.VISIBLE);
		return comments;
	}

	/** A context-menu item chosen on the row at position. */
	static class MenuItemAt extends RoboMenuItem {
		private final int position;

		MenuItemAt(int itemId, int position) {
			super(itemId);
			this.position = position;
		}

		@Override
		public ContextMenu.ContextMenuInfo getMenuInfo() {
			// No target view is given, and position serves as both the row position and the id.
			// onContextItemSelected gets the row to delete from this menu info.
			return new AdapterView.AdapterContextMenuInfo(null, position, position);
		}
	}

	@Test
	public void myHomeShowsTheUserAndEachTabAndDeletes() throws Exception {
		String name = AppDriver.registerNew();
		// registerNew leaves the new user as the logged-in one, so its id is read from
		// BaseActivity.UseID right after.
		int me = BaseActivity.UseID;
		int other = AppDriver.registerElsewhere("friend_of_" + name);
		// Two saved jokes, ids 1 and 2, so the favourites tab starts with two rows. Later one is
		// deleted singly and then the rest all at once.
		for (int joke = 1; joke <= 2; joke++) {
			post("ClientSave", new JSONObject().put("action", 1).put("userID", me).put("from", 0).put("typeID", -1)
					.put("detailId", joke).toString());
		}
		sendMess(other, me, "来自朋友的问候", 0);
		post("ClientAddFriend", new JSONObject().put("action", 1).put("my_userID", me).put("ta_userID", other).toString());

		final MyHomeActivity myHome = openMyHome();
		assertEquals(name, text(myHome, R.id.txtv_accountName));
		// A freshly registered user starts at leAge 1.
		assertEquals("1", text(myHome, R.id.txtv_leAge));
		final ListView saves = (ListView) myHome.findViewById(R.id.listv_saveRecord);
		assertEquals(2, saves.getAdapter().getCount());

		ListView messages = showTab(myHome, R.id.txtv_messageRecord, R.id.listv_myMessageRecord);
		assertEquals("来自朋友的问候", ((Map<?, ?>) messages.getAdapter().getItem(0)).get("content"));
		// The reply item on a message row opens the message screen addressed to the sender
		// (other), not to the current user.
		tapRow(messages, 0).findViewById(R.id.txtv_reback).performClick();
		assertEquals(other, next(myHome, SendPrivateMessActivity.class).getIntent().getIntExtra("to_userID", 0));
		// other was already added as a friend by the seeding post above, so adding again from the
		// message row must be refused.
		tapRow(messages, 0).findViewById(R.id.txtv_addFriend).performClick();
		await("the sender already a friend", () -> "Ta已经是您的好友了！".equals(toast()));

		ListView friends = showTab(myHome, R.id.txtv_myHahale, R.id.listv_friendRecord);
		assertEquals("friend_of_" + name, ((FriendItem) friends.getAdapter().getItem(0)).userName);
		tapRow(friends, 0).findViewById(R.id.txtv_send).performClick();
		assertEquals(other, next(myHome, SendPrivateMessActivity.class).getIntent().getIntExtra("to_userID", 0));

		showTab(myHome, R.id.txtv_saveRecord, R.id.listv_saveRecord);
		// Item id 1 deletes only the row at position 0: the list stays shown with one row left.
		myHome.onContextItemSelected(new MenuItemAt(1, 0));
		await("one favourite deleted", () -> saves.isShown() && saves.getAdapter().getCount() == 1);
		// Item id 2 deletes every favourite. The list is hidden when it is empty rather than shown
		// empty, which is what the next wait checks.
		myHome.onContextItemSelected(new MenuItemAt(2, 0));
		await("every favourite deleted", () -> !saves.isShown());
		// Asks the server itself (action 3) for the saves, so the check covers the server's state,
		// not only the screen. The reply field is an encrypted JSON string that holds a save
		// array.
		String left = post("ClientUserServlet", "{action:3,userID:" + me + "}").getString("save");
		assertEquals(0, new JSONObject(CryptUtil.getInstance().decryptAES(left)).getJSONArray("save").length());
	}

	@Test
	public void aChosenHeadPictureReachesMyHome() {
		AppDriver.registerNew();
		MyHomeActivity myHome = openMyHome();
		click(myHome, R.id.imgv_head);
		// The for-result intent is peeked, not taken, so next() can still consume the same start.
		// It is kept because receiveResult needs the original request to route the result.
		Intent forHead = shadowOf(myHome).peekNextStartedActivityForResult().intent;
		final ChangeHeadActivity change = next(myHome, ChangeHeadActivity.class);
		final GridView grid = (GridView) change.findViewById(R.id.gridV_headList);
		await("the head pictures", () -> grid.getAdapter() != null);
		// One cell per head picture: three in the first folder, three in the second and two in the
		// last.
		assertEquals(3 + 3 + 2, grid.getAdapter().getCount());
		View cell = grid.getAdapter().getView(4, null, grid);
		// Position 4 comes after the first folder's three cells (0 to 2). It is therefore the
		// second picture of the nan folder, index 1, which is why img/nan/1.png is expected below.
		grid.performItemClick(cell, 4, 4);
		await("the head changed", change::isFinishing);

		// Robolectric does not pass a finished activity's result back by itself. The test hands
		// ChangeHeadActivity's result intent to my home under the original request.
		shadowOf(myHome).receiveResult(forHead, Activity.RESULT_OK, shadowOf(change).getResultIntent());
		final ImageViewURL head = (ImageViewURL) myHome.findViewById(R.id.imgv_head);
		assertEquals("img/nan/1.png", head.img_url);
		// The loader caches by full address, HttpTask.URL plus the relative path, so this waits
		// until the new picture has actually been fetched.
		await("the new picture", () -> AsyncImageLoader.imageCache.containsKey(HttpTask.URL + "img/nan/1.png"));
		// A newly opened home page shows the same path, so the choice was stored for the user and
		// not only on the screen that changed it.
		assertEquals("img/nan/1.png", ((ImageViewURL) openMyHome().findViewById(R.id.imgv_head)).img_url);
	}

	@Test
	public void aPrivateMessageReachesTheOtherUser() throws Exception {
		String receiver = AppDriver.registerNew();
		int to = BaseActivity.UseID;
		// The receiver comments on joke 3 only so that they appear as a row in its comments, which
		// gives the sender a row to message from.
		comment(to, 3, "我是收信人");
		String sender = AppDriver.registerNew();

		XiaohuaCommentActivity comments = openComments(3);
		ListView list = (ListView) comments.findViewById(R.id.listv_comment);
		// New comments are appended, so the last row is the receiver's comment. The sender is now
		// the logged-in user.
		tapRow(list, list.getAdapter().getCount() - 1).findViewById(R.id.txtv_send).performClick();
		SendPrivateMessActivity send = next(comments, SendPrivateMessActivity.class);
		// Sending with an empty box only shows the prompt toast, checked without await.
		click(send, R.id.btn_send);
		assertEquals("请输入您想对Ta说的话！", toast());
		type(send, R.id.edit_content, "你好，" + receiver);
		click(send, R.id.btn_send);
		await("the message sent", () -> "发送成功！".equals(toast()));

		// Switching UseID makes my home load the receiver's inbox.
		BaseActivity.UseID = to;
		ListView messages = showTab(openMyHome(), R.id.txtv_messageRecord, R.id.listv_myMessageRecord);
		Map<?, ?> row = (Map<?, ?>) messages.getAdapter().getItem(0);
		assertEquals(sender, row.get("userName"));
		assertEquals("你好，" + receiver, row.get("content"));
	}

	@Test
	public void addFriendOnceAndNeverOneself() throws Exception {
		AppDriver.registerNew();
		int me = BaseActivity.UseID;
		int other = AppDriver.registerElsewhere("pal_" + System.nanoTime());
		comment(other, 4, "加我好友吧");
		comment(me, 4, "好啊");

		XiaohuaCommentActivity comments = openComments(4);
		ListView list = (ListView) comments.findViewById(R.id.listv_comment);
		// other commented first and me second, so the last row (mine) is mine and the row before
		// it is other's.
		int mine = list.getAdapter().getCount() - 1;
		tapRow(list, mine - 1).findViewById(R.id.txtv_addFriend).performClick();
		await("the friend added", () -> "添加好友成功！".equals(toast()));
		// The second add is made from the same row and must be refused; the friends count checked
		// at the end confirms no duplicate was stored.
		tapRow(list, mine - 1).findViewById(R.id.txtv_addFriend).performClick();
		await("a second add refused", () -> "Ta已经是您的好友了！".equals(toast()));

		// Both own-row refusals come from one popup and are asserted without await, so they appear
		// at once.
		View menu = tapRow(list, mine);
		menu.findViewById(R.id.txtv_addFriend).performClick();
		assertEquals("您不可以添加自己为好友！", toast());
		menu.findViewById(R.id.txtv_send).performClick();
		assertEquals("您不可以给自己发送私信！", toast());

		ListView friends = showTab(openMyHome(), R.id.txtv_myHahale, R.id.listv_friendRecord);
		// Exactly one friend, and it is other, even though two add attempts were made.
		assertEquals(1, friends.getAdapter().getCount());
		assertEquals(other, ((FriendItem) friends.getAdapter().getItem(0)).userID);
	}

	@Test
	public void myHallMessagesListThePrivateMessages() throws Exception {
		AppDriver.registerNew();
		int me = BaseActivity.UseID;
		int other = AppDriver.registerElsewhere("hall_pal_" + System.nanoTime());
		// from 1 marks the message as sent from the hall, which is the list the hall's message
		// dialog shows.
		sendMess(other, me, "大厅里见", 1);

		final int timers = AppDriver.threadsIn(TimerThread);
		final int notices = AppDriver.threadsIn(NoticeThread);
		HomeActivity home = AppDriver.openHome();
		click(home, R.id.btn_haha_dating);
		// The activity is built from the started intent with its own controller, not through
		// next(). This lets the finally block destroy it, and the threads that its destroy should
		// stop are counted afterwards.
		ActivityController<HahaDatingActivity> opened = Robolectric.buildActivity(HahaDatingActivity.class,
				shadowOf(home).getNextStartedActivity()).setup();
		final HahaDatingActivity hall = opened.get();
		try {
			// The right button shows the number of unread private messages. Tapping it resets the
			// number to 0 and opens the dialog.
			await("the message count", () -> "1".equals(text(hall, R.id.txtv_right_btn)));
			click(hall, R.id.txtv_right_btn);
			assertEquals("0", text(hall, R.id.txtv_right_btn));
			MyDatingMessDialog dialog = next(hall, MyDatingMessDialog.class);
			ListView list = (ListView) dialog.findViewById(R.id.listv_myMessageRecord);
			assertEquals("大厅里见", ((Map<?, ?>) list.getAdapter().getItem(0)).get("content"));
			tapRow(list, 0).findViewById(R.id.txtv_send).performClick();
			// The dialog's send item addresses the sender of the listed message.
			assertEquals(other, next(dialog, SendPrivateMessActivity.class).getIntent().getIntExtra("to_userID", 0));
		} finally {
			opened.destroy();
		}
		// Destroying the hall must end its Timer polling and its notice scroller, bringing both
		// thread counts back to what they were before it opened.
		await("the polls and notices stopped", () -> AppDriver.threadsIn(TimerThread) == timers
				&& AppDriver.threadsIn(NoticeThread) == notices);
	}

	@Test
	public void theChatHallSharesPostsAndMembers() throws Exception {
		String name = AppDriver.registerNew();
		int me = BaseActivity.UseID;
		final int other = AppDriver.registerElsewhere("hall_" + System.nanoTime());
		int notices = AppDriver.threadsIn(NoticeThread);
		// other joins the hall (action 0) before this user, so other's posts and membership are
		// already known to the server when the hall opens.
		post("ClientHahaDating", "{action:0,userID:" + other + "}");

		HomeActivity home = AppDriver.openHome();
		click(home, R.id.btn_haha_dating);
		final HahaDatingActivity hall = next(home, HahaDatingActivity.class);
		final ListView posts = (ListView) hall.findViewById(R.id.listv_all_mess);
		final ListView members = (ListView) hall.findViewById(R.id.listv_users);
		// The first poll has arrived once the scrolling notice shows the welcome text.
		await("the first poll", () -> "欢迎来到哈哈大厅，文明聊天！".equals(text(hall, R.id.scrollH_txtv)));
		hallPost(other, "大家好");
		// other's post arrives through a later timer poll rather than through anything done on
		// screen.
		await("the timer's poll from dating-server.example", () -> posts.getAdapter() != null && contains(posts, "content", "大家好"));
		// Opening the hall starts exactly one notice thread.
		assertEquals(notices + 1, AppDriver.threadsIn(NoticeThread));
		AppDriver.noStockBrowser();
		click(hall, R.id.scrollH_txtv);
		// Tapping the notice starts an activity whose data is the notice's link.
		assertEquals("http://notice.example/0", shadowOf(hall).getNextStartedActivity().getDataString());

		click(hall, R.id.btn_commit);
		// An empty post only shows the prompt toast, checked without await.
		assertEquals("输入要发表的内容!", toast());
		type(hall, R.id.edit_input_mess, "我是" + name);
		click(hall, R.id.btn_commit);
		await("the post", () -> "发表成功！".equals(toast()));
		await("my post listed", () -> contains(posts, "content", "我是" + name));

		click(hall, R.id.txtv_users);
		await("the members", () -> members.getAdapter() != null && hasMember(members, other));
		hallPost(other, "成员页上的话");
		// This private message is a marker: the right button showing 1 proves that a poll ran
		// while the members tab was shown.
		sendMess(other, me, "轮询标记", 1);
		await("a poll on the members tab", () -> "1".equals(text(hall, R.id.txtv_right_btn)));
		// A post polled while the members tab is shown does not reach the posts list. It appears
		// only after switching back to the posts tab.
		assertFalse(contains(posts, "content", "成员页上的话"));
		click(hall, R.id.txtv_all_mess);
		await("the post made on the members tab", () -> contains(posts, "content", "成员页上的话"));

		// In HaHaLeServer, action 1 returns the hall posts from other's join point plus
		// maxMessNum. other joined before posting "大家好", so maxMessNum 1 skips that post and
		// leaves this user's post and the members-tab post, in that order.
		JSONArray seen = post("ClientHahaDating", "{action:1,userID:" + other + ",maxMessNum:1}").getJSONArray("all_mess");
		List<String> said = new ArrayList<String>();
		for (int i = 0; i < seen.length(); i++) {
			said.add(CryptUtil.getInstance().decryptAES_Utf(seen.getJSONObject(i).getString("content")));
		}
		assertEquals(Arrays.asList("我是" + name, "成员页上的话"), said);

		// Exit finishes the hall, and the member list the server returns afterwards no longer
		// names this user.
		click(hall, R.id.btn_exit);
		await("leaving", hall::isFinishing);
		JSONArray left = post("ClientHahaDating", "{action:1,userID:" + other + ",maxMessNum:1}").getJSONArray("all_users");
		assertFalse(left.toString().contains("\"" + name + "\""));
	}

	private static void hallPost(int userID, String text) throws Exception {
		post("ClientHahaDating", new JSONObject().put("action", 3).put("userID", userID).put("mess", enc(text)).toString());
	}

	/**
	 * Hall post rows are Maps. value.equals is called on the argument, so rows that lack the key
	 * simply don't match.
	 */
	private static boolean contains(ListView list, String key, String value) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (value.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get(key))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Member rows are FriendItem objects, matched by userID.
	 */
	private static boolean hasMember(ListView list, int userID) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((FriendItem) list.getAdapter().getItem(i)).userID == userID) {
				return true;
			}
		}
		return false;
	}
}
