/*
 * Robolectric tests that drive the login, register and password recovery screens as a user would,
 * through AppDriver helpers, against the HaHaLeServer started in setUp. Logged-in state is read
 * from the static BaseActivity.UseID, where -1 means nobody is logged in, and each network result
 * is waited for with await because requests answer on other threads. Tests that raise the server's
 * latestVersion restore it in a finally block, so later steps aren't offered an update.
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.sl.hahale.util.MySharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.HaHaLeServer;

/** Jobs 2-6: log in, automatic log-in, register, log out, recover the password. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	private HaHaLeServer server;

	@Before
	public void setUp() throws Exception {
		// reset clears the app's statics and stored preferences and returns the running server,
		// whose fields the tests change.
		server = AppDriver.reset();
	}

	/**
	 * Starts from the home screen's left title button, which opens LoginActivity while logged out;
	 * checkBox is the view id of a box to tick, or 0 to tick none.
	 */
	private LoginActivity logIn(HomeActivity home, String name, String password, int checkBox) {
		click(home, R.id.txtv_left_btn);
		LoginActivity login = next(home, LoginActivity.class);
		type(login, R.id.edit_userName, name);
		type(login, R.id.edit_password, password);
		if (checkBox != 0) {
			((CheckBox) login.findViewById(checkBox)).setChecked(true);
		}
		click(login, R.id.btn_login);
		return login;
	}

	@Test
	public void registerFoldsTheFormAndFillsTheLogInName() {
		LoginActivity login = open(LoginActivity.class, new Intent());
		View form = login.findViewById(R.id.regsin_layout);
		ImageView icon = (ImageView) login.findViewById(R.id.imgv_zhuce_expend_icon);
		click(login, R.id.imgv_zhuce_expand);
		assertEquals(View.VISIBLE, form.getVisibility());
		assertEquals(R.drawable.expand_open, shadowOf(icon.getDrawable()).getCreatedFromResId());

		type(login, R.id.edit_regsin_userName, "newcomer");
		type(login, R.id.edit_regsin_password, "123456");
		type(login, R.id.edit_miti_ask_1, "city");
		type(login, R.id.edit_miti_answer_1, "beijing");
		click(login, R.id.btn_regsin);
		// Registering also logs the new user in, which is what moves UseID away from -1.
		await("registration", () -> BaseActivity.UseID != -1);
		assertEquals(View.GONE, form.getVisibility());
		assertEquals(R.drawable.expand_close, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals("newcomer", text(login, R.id.edit_userName));

		// The fields still hold the same name, so this second submit must be refused by the
		// server.
		click(login, R.id.btn_regsin);
		await("a taken name refused", () -> "该账户名已被注册！".equals(toast()));
	}

	@Test
	public void logInRemembersTheNameAndLogOutTurnsTheButtonBack() {
		String name = AppDriver.registerNew();
		// registerNew left the user logged in; clearing UseID makes the home screen start logged
		// out.
		BaseActivity.UseID = -1;
		HomeActivity home = AppDriver.openHome();
		// The password follows the "secret" plus name pattern that registerNew used.
		LoginActivity login = logIn(home, name, "secret" + name, R.id.check_save);
		await("log-in", () -> BaseActivity.UseID != -1);
		assertEquals("注销", HomeActivity.txtv_left_btn.getText().toString());
		assertTrue(login.isFinishing());
		assertEquals(name, MySharedPreferences.getString(LoginActivity.ShareDataKey_UserName));
		// A freshly opened login screen reads the saved name back into its field.
		assertEquals(name, text(open(LoginActivity.class, new Intent()), R.id.edit_userName));

		// With someone logged in, the same button logs out at once without a request, so nothing
		// is awaited.
		click(home, R.id.txtv_left_btn);
		assertEquals(-1, BaseActivity.UseID);
		assertEquals("登录", HomeActivity.txtv_left_btn.getText().toString());
	}

	@Test
	public void automaticLogInAfterTheHomeData() {
		String name = AppDriver.registerNew();
		BaseActivity.UseID = -1;
		logIn(AppDriver.openHome(), name, "secret" + name, R.id.check_autoLogin);
		await("log-in", () -> BaseActivity.UseID != -1);
		int userID = BaseActivity.UseID;

		// Clearing UseID and reopening home, with auto-login saved, must log the same id back in
		// once the home data arrives.
		BaseActivity.UseID = -1;
		AppDriver.openHome();
		await("automatic log-in", () -> BaseActivity.UseID == userID);
		assertEquals("注销", HomeActivity.txtv_left_btn.getText().toString());

		// With a newer version on the server, auto-login offers the update instead; noStockBrowser
		// makes the link resolve to another viewer before the yes button is pressed.
		server.latestVersion = "2.1";
		try {
			BaseActivity.UseID = -1;
			HomeActivity offered = AppDriver.openHome();
			Dialog dialog = awaitVersionDialog();
			AppDriver.noStockBrowser();
			dialog.findViewById(R.id.btn_yes).performClick();
			assertEquals("http://download.example/HaHaLe.apk", shadowOf(offered).getNextStartedActivity().getDataString());
		} finally {
			server.latestVersion = "2.0";
		}

		// Nothing is typed, so this log-in uses what the screen filled in from saved data; only
		// the save box is unticked, yet the test expects the auto-login flag cleared and no
		// password kept afterwards.
		LoginActivity login = open(LoginActivity.class, new Intent());
		((CheckBox) login.findViewById(R.id.check_save)).setChecked(false);
		click(login, R.id.btn_login);
		await("log-in with both boxes unticked", () -> BaseActivity.UseID == userID);
		assertFalse(MySharedPreferences.getBoolean(LoginActivity.ShareDataKey_IsAutoLoging));
		assertEquals("", text(open(LoginActivity.class, new Intent()), R.id.edit_password));
	}

	private static Dialog awaitVersionDialog() {
		// Requiring a txtv_info view tells the version dialog apart from any other dialog shown
		// before it.
		await("the version dialog", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.txtv_info) != null);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void refusedLogInAndNewVersionOffer() {
		String name = AppDriver.registerNew();
		BaseActivity.UseID = -1;
		HomeActivity home = AppDriver.openHome();
		logIn(home, name, "wrongpassword", 0);
		await("refusal", () -> "账户名或密码错误！".equals(toast()));
		assertEquals(-1, BaseActivity.UseID);
		assertEquals("登录", HomeActivity.txtv_left_btn.getText().toString());

		server.latestVersion = "2.1";
		try {
			// The right password still doesn't log in while an update is offered: UseID stays -1
			// and the dialog names the newer version.
			LoginActivity login = logIn(home, name, "secret" + name, 0);
			Dialog dialog = awaitVersionDialog();
			assertTrue(((TextView) dialog.findViewById(R.id.txtv_info)).getText().toString().contains("2.1"));
			assertEquals(-1, BaseActivity.UseID);
			AppDriver.noStockBrowser();
			dialog.findViewById(R.id.btn_yes).performClick();
			assertEquals("http://download.example/HaHaLe.apk", shadowOf(login).getNextStartedActivity().getDataString());
		} finally {
			server.latestVersion = "2.0";
		}
	}

	@Test
	public void validationsRefuseBeforeAnyRequest() {
		LoginActivity login = open(LoginActivity.class, new Intent());
		// Each refusal is asserted right after the click with no await, showing it comes from
		// checks made before any request.
		click(login, R.id.btn_login);
		assertEquals("请输入账户名！", toast());
		type(login, R.id.edit_userName, "someone");
		click(login, R.id.btn_login);
		assertEquals("请输入密码！", toast());
		type(login, R.id.edit_password, "12345");
		click(login, R.id.btn_login);
		// Five characters are refused; six is the shortest accepted length.
		assertEquals("请输入至少6位的密码！", toast());

		type(login, R.id.edit_regsin_userName, "someone");
		type(login, R.id.edit_regsin_password, "123456");
		click(login, R.id.btn_regsin);
		assertEquals("请输入密码提示问题一！", toast());

		GetPassWordActivity getPassword = open(GetPassWordActivity.class, new Intent());
		type(getPassword, R.id.edit_userName, "someone");
		click(getPassword, R.id.btn_get);
		assertEquals("密码提示问题一不可以为空!", toast());
		assertTrue(getPassword.findViewById(R.id.btn_get).isEnabled());
	}

	@Test
	public void recoverThePasswordShowsNameAndPassword() {
		String name = AppDriver.registerNew();
		LoginActivity login = open(LoginActivity.class, new Intent());
		click(login, R.id.txtv_getPassword);
		GetPassWordActivity getPassword = next(login, GetPassWordActivity.class);
		type(getPassword, R.id.edit_userName, name);
		type(getPassword, R.id.edit_miti_ask_1, "my pet");
		type(getPassword, R.id.edit_miti_answer_1, "wrong answer");
		click(getPassword, R.id.btn_get);
		// Only the answer stored by registerNew, "cat of" plus the name, is accepted.
		await("refusal", () -> "账户名或密码提示问题不正确！".equals(toast()));

		type(getPassword, R.id.edit_miti_answer_1, "cat of " + name);
		click(getPassword, R.id.btn_get);
		// The password dialog is told apart by its txtv_password view.
		await("the password dialog", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.txtv_password) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(name, ((TextView) dialog.findViewById(R.id.txtv_userName)).getText().toString());
		assertEquals("secret" + name, ((TextView) dialog.findViewById(R.id.txtv_password)).getText().toString());
		// Confirming both dismisses the dialog and finishes the recovery screen.
		dialog.findViewById(R.id.btn_confirm).performClick();
		assertTrue(getPassword.isFinishing());
		assertFalse(dialog.isShowing());
	}
}
