/*
 * Runs the combined login and registration screen. onCreate binds the views and, when the remember
 * flag is set in MySharedPreferences, prefills the saved name and password. onClick handles every
 * button. Login and register each validate their fields, build a JSON body with an action code,
 * show the shared progress dialog and pass the body to an HttpTask for ClientUserServlet. The
 * callbacks dismiss that dialog, read isSucc from the reply and update the inherited UseID, the
 * home screen's left button or the registration panel. Failures are toasted and logged to the
 * inherited error database.
 */
package com.sl.hahale;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.sl.hahale.net.HttpTask;
import com.sl.hahale.net.RequestException;
import com.sl.hahale.net.RequestResultCallback;
import com.sl.hahale.util.MySharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

	// action 0为用户登录,1为用户注册
	public static final int Client_User_Login = 0;
	public static final int Client_User_Regsin = 1;

	/**
	 * Preference keys read in onCreate and written by the login branch; IsAutoLoging is written
	 * here but never read in this class.
	 */
	public static final String ShareDataKey_IsSave = "isSave";
	public static final String ShareDataKey_IsAutoLoging = "isAutoLogin";
	public static final String ShareDataKey_UserName = "userName";
	public static final String ShareDataKey_Password = "password";

	private EditText edit_userName, edit_password, edit_regsin_userName,
			edit_regsin_password, edit_miti_ask_1, edit_miti_answer_1;
	private CheckBox check_save, check_autoLogin;
	/**
	 * Holds only the latest dialog made by showProgress, so the request callbacks must run after
	 * showProgress for their dismiss to find it.
	 */
	private ProgressDialog dialog;
	private LinearLayout regsin_layout;
	private ImageView imgv_zhuce_expend_icon;
	private ScrollView scrollv;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);
		init_login_view();
		init_regsin_view();

		// Must come after init_login_view, which binds check_save; with the flag false both fields
		// stay blank.
		check_save.setChecked(MySharedPreferences
				.getBoolean(ShareDataKey_IsSave));

		if (check_save.isChecked()) {
			edit_userName.setText(MySharedPreferences
					.getString(ShareDataKey_UserName));
			edit_password.setText(MySharedPreferences
					.getString(ShareDataKey_Password));
		}

		// Only the expand toggle in onClick uses scrollv, and clicks cannot arrive before onCreate
		// returns, so binding it last is enough.
		scrollv = (ScrollView) findViewById(R.id.scrollv);
	}

	private void init_login_view() {

		edit_userName = (EditText) findViewById(R.id.edit_userName);
		edit_password = (EditText) findViewById(R.id.edit_password);

		check_save = (CheckBox) findViewById(R.id.check_save);
		check_autoLogin = (CheckBox) findViewById(R.id.check_autoLogin);
		// Checking auto-login forces remember on, so auto-login is never stored without IsSave
		// true; unchecking auto-login leaves remember as it is.
		check_autoLogin
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							check_save.setChecked(true);
						}
					}
				});

		// Every button and clickable view here routes to the single onClick through this.
		Button btn_login = (Button) findViewById(R.id.btn_login);
		btn_login.setOnClickListener(this);

		Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(this);

		TextView txtv_getPassword = (TextView) findViewById(R.id.txtv_getPassword);
		txtv_getPassword.setOnClickListener(this);
	}

	private void init_regsin_view() {
		// The expand row is a RelativeLayout despite its name; clicking it toggles regsin_layout
		// and swaps the arrow icon.
		RelativeLayout imgv_zhuce_expand = (RelativeLayout) findViewById(R.id.imgv_zhuce_expand);
		imgv_zhuce_expand.setOnClickListener(this);

		regsin_layout = (LinearLayout) findViewById(R.id.regsin_layout);
		imgv_zhuce_expend_icon = (ImageView) findViewById(R.id.imgv_zhuce_expend_icon);

		edit_regsin_userName = (EditText) findViewById(R.id.edit_regsin_userName);
		edit_regsin_password = (EditText) findViewById(R.id.edit_regsin_password);

		edit_miti_ask_1 = (EditText) findViewById(R.id.edit_miti_ask_1);
		edit_miti_answer_1 = (EditText) findViewById(R.id.edit_miti_answer_1);

		Button btn_regsin = (Button) findViewById(R.id.btn_regsin);
		btn_regsin.setOnClickListener(this);

		Button btn_regsin_cancel = (Button) findViewById(R.id.btn_regsin_cancel);
		btn_regsin_cancel.setOnClickListener(this);
	}

	public void onClick(View v) {

		switch (v.getId()) {

		// 登录界面按钮点击事件
		case R.id.btn_login:
			// 获取用户名和密码
			final String userLoginName = edit_userName.getText().toString();
			final String userLoginPassword = edit_password.getText().toString();

			// 判断用户名是否为空
			if (userLoginName == null || userLoginName.trim().equals("")) {
				edit_userName.setSelected(true);
				Toast.makeText(this, "请输入账户名！", Toast.LENGTH_SHORT).show();
				break;
			}

			// 判断输入的密码是否合法
			if (userLoginPassword == null || userLoginPassword.trim().equals("")) {
				edit_password.setSelected(true);
				Toast.makeText(this, "请输入密码！", Toast.LENGTH_SHORT).show();
				break;
			}

			// The length is checked on the untrimmed text, so " 12345" (six characters) passes
			// while "12345" stops here.
			if (userLoginPassword.length() < 6) {
				edit_password.setSelected(true);
				Toast.makeText(this, "请输入至少6位的密码！", Toast.LENGTH_SHORT).show();
				break;
			}

			// There are three storage outcomes. Auto-login stores both flags true with the
			// credentials. Remember alone stores IsSave true and auto false with the credentials.
			// Neither clears both flags and blanks the password but keeps the stored user name.
			if (check_autoLogin.isChecked()) {
				MySharedPreferences.putBoolean(ShareDataKey_IsSave, true);
				MySharedPreferences.putBoolean(ShareDataKey_IsAutoLoging, true);
				MySharedPreferences.putString(ShareDataKey_UserName,
						userLoginName);
				MySharedPreferences.putString(ShareDataKey_Password,
						userLoginPassword);
			} else if (check_save.isChecked()) {
				MySharedPreferences.putBoolean(ShareDataKey_IsSave, true);
				MySharedPreferences.putBoolean(ShareDataKey_IsAutoLoging, false);
				MySharedPreferences
						.putString(ShareDataKey_UserName, userLoginName);
				MySharedPreferences
						.putString(ShareDataKey_Password, userLoginPassword);
			} else {
				MySharedPreferences.putBoolean(ShareDataKey_IsSave, false);
				MySharedPreferences.putBoolean(ShareDataKey_IsAutoLoging, false);
				MySharedPreferences.putString(ShareDataKey_Password, "");
			}

			// 请求登录
			JSONObject loginJson = new JSONObject();
			// A JSONException is only printed, and the request is still sent with whatever fields
			// were put.
			try {
				loginJson.put("action", Client_User_Login);
				loginJson.put("userName", userLoginName);
				loginJson.put("password", userLoginPassword);
				loginJson.put("version", "2.0");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			// Shown before the task starts so the callbacks always have a dialog to dismiss.
			showProgress("正在登录中，请稍后……");

			HttpTask loginTask = new HttpTask("ClientUserServlet",
					loginJson.toString(), new RequestResultCallback() {

						public void onSuccess(byte type, String str) {
							dialog.dismiss();
							try {
								JSONObject jsonObject = new JSONObject(str);
								int succCode = jsonObject.getInt("isSucc");
								// 0 means rejected, 1 means logged in, and 2 offers a link dialog;
								// any other code only dismisses the progress dialog, and a missing
								// key throws JSONException, which is only printed.
								switch (succCode) {
								case 0:
									// txtv_left_btn is a static view of HomeActivity updated
									// directly from here.
									HomeActivity.txtv_left_btn.setText("登录");
									Toast.makeText(LoginActivity.this,
											jsonObject.getString("info"),
											Toast.LENGTH_SHORT).show();
									break;

								case 1:
									// UseID is inherited shared state that other screens read;
									// MoreActivity treats -1 as a guest.
									UseID = jsonObject.getInt("userID");
									HomeActivity.txtv_left_btn.setText("注销");
									Toast.makeText(LoginActivity.this,
											jsonObject.getString("info"),
											Toast.LENGTH_SHORT).show();
									isShowChargeContent = jsonObject
											.getBoolean("isShowChargeContent");
									// finish runs after UseID and isShowChargeContent are set, so
									// the screen returned to sees the logged-in state.
									finish();
									break;

								case 2:
									final String info = jsonObject
											.getString("info");
									final String link = jsonObject
											.getString("link");
									// This local dialog hides the progress-dialog field inside
									// this case, so the Yes and No handlers below close the
									// version dialog, not the progress one.
									final Dialog dialog = new AlertDialog.Builder(
											LoginActivity.this).create();
									Animation animIn = AnimationUtils
											.loadAnimation(LoginActivity.this,
													R.anim.scale_in_animation);

									// The window is sized and given its content only after show(),
									// replacing the alert's default content with the inflated
									// version_dialog layout.
									dialog.show();
									dialog.setCanceledOnTouchOutside(false);

									View view = LayoutInflater
											.from(LoginActivity.this)
											.inflate(R.layout.version_dialog,
													null);
									view.setAnimation(animIn);

									Window window = dialog.getWindow();

									WindowManager.LayoutParams p = window
											.getAttributes();
									// Plain pixel values for the window, 280 wide by 300 high, not
									// scaled for screen density.
									p.height = 300;
									p.width = 280;

									window.setAttributes(p);

									window.setGravity(Gravity.CENTER); // 居中显示

									window.setContentView(view);

									((TextView) view
											.findViewById(R.id.txtv_info))
											.setText(info);

									((Button) view.findViewById(R.id.btn_yes))
											.setOnClickListener(new View.OnClickListener() {

												@Override
												public void onClick(View v) {

													// Yes opens the server's link in the explicitly
													// named browser activity through the inherited
													// startBrowser, then closes both the dialog and the
													// login screen.
													Uri uri = Uri.parse(link);
													Intent it = new Intent(
															Intent.ACTION_VIEW,
															uri);
													it.setClassName(
															"com.android.browser",
															"com.android.browser.BrowserActivity");
													startBrowser(it);

													dialog.dismiss();
													finish();
												}
											});

									((Button) view.findViewById(R.id.btn_no))
											.setOnClickListener(new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													// No only cancels the dialog and leaves the login
													// screen open for another try.
													dialog.cancel();
												}
											});
									break;
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						public void onFail(byte type, RequestException e) {
							dialog.dismiss();
							// The message is toasted and logged with the current UseID, which may
							// still be the previous value or -1, plus a timestamp, servlet name,
							// phone model and a login prefix.
							String error = e.getMessage();
							Toast.makeText(LoginActivity.this, error,
									Toast.LENGTH_LONG).show();

							database.insertErrorData(
									String.valueOf(UseID),
									getStringfromDate(System
											.currentTimeMillis()),
									"ClientUserServlet", phoneModel, "登录："
											+ error);
						}
					});

			// Starts the request; the result arrives only through the callbacks above, so nothing
			// after this line may depend on it.
			loginTask.setRequest();

			break;

		// 忘记密码
		case R.id.txtv_getPassword:
			// The password field is cleared before opening recovery, so returning shows an empty
			// password.
			edit_password.setText("");
			Intent intent = new Intent();
			intent.setClass(LoginActivity.this, GetPassWordActivity.class);
			startActivity(intent);
			break;

		// 展开收缩布局
		case R.id.imgv_zhuce_expand:
			// isShown is true only when the panel and all its ancestors are visible.
			if (regsin_layout.isShown()) {
				regsin_layout.setVisibility(View.GONE);
				imgv_zhuce_expend_icon.setImageResource(R.drawable.expand_close);

				// fullScroll is posted rather than called directly so it runs after layout has
				// applied the visibility change and scrolls to the new top or bottom.
				scrollv.post(new Runnable() {
					public void run() {
						scrollv.fullScroll(ScrollView.FOCUS_UP);
					}
				});
			} else {
				regsin_layout.setVisibility(View.VISIBLE);
				imgv_zhuce_expend_icon.setImageResource(R.drawable.expand_open);

				scrollv.post(new Runnable() {
					public void run() {
						scrollv.fullScroll(ScrollView.FOCUS_DOWN);
					}
				});
			}
			break;

		// 注册界面取消按钮点击事件
		case R.id.btn_regsin_cancel:
			// Registration cancel closes the whole screen, the same as the login cancel button.
			finish();
			break;

		// 注册界面注册按钮点击事件
		case R.id.btn_regsin:

			// 获取用户注册信息
			final String userName = edit_regsin_userName.getText().toString();
			final String password = edit_regsin_password.getText().toString();

			final String ask1 = edit_miti_ask_1.getText().toString();
			final String answer1 = edit_miti_answer_1.getText().toString();

			// 判断用户名是否为空
			if (userName == null || userName.trim().equals("")) {
				edit_regsin_userName.setSelected(true);
				Toast.makeText(this, "请输入账户名！", Toast.LENGTH_SHORT).show();
				break;
			}

			// 判断输入的密码是否合法
			if (password == null || password.trim().equals("")) {
				edit_regsin_password.setSelected(true);
				Toast.makeText(this, "请输入密码！", Toast.LENGTH_SHORT).show();
				break;
			}

			if (password.length() < 6) {
				edit_regsin_password.setSelected(true);
				Toast.makeText(this, "请输入至少6位的密码！", Toast.LENGTH_SHORT).show();
				break;
			}

			// 判断密码找回问题1
			if (ask1 == null || ask1.trim().equals("")) {
				edit_miti_ask_1.setSelected(true);
				Toast.makeText(this, "请输入密码提示问题一！", Toast.LENGTH_SHORT)
						.show();
				break;
			}

			if (answer1 == null || answer1.trim().equals("")) {
				edit_miti_answer_1.setSelected(true);
				Toast.makeText(this, "请输入密码提示问题一的答案！", Toast.LENGTH_SHORT)
						.show();
				break;
			}

			// Unlike login, showProgress and the request sit inside the try, so a JSONException
			// here means no dialog and no request. ChanelID is sent as the string "7" and
			// phoneModel is inherited.
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("action", Client_User_Regsin);
				jsonObject.put("userName", userName);
				jsonObject.put("password", password);
				jsonObject.put("ask1", ask1);
				jsonObject.put("answer1", answer1);
				jsonObject.put("phoneModel", phoneModel);
				jsonObject.put("ChanelID", "7");

				showProgress("正在注册中，请稍后……");

				HttpTask regsinTask = new HttpTask("ClientUserServlet",
						jsonObject.toString(), new RequestResultCallback() {

							public void onSuccess(byte type, String str) {
								dialog.dismiss();
								try {
									// This local reply object hides the outer request body inside
									// the callback.
									JSONObject jsonObject = new JSONObject(str);
									int succCode = jsonObject.getInt("isSucc");
									switch (succCode) {
									// Only codes 0 and 1 are handled; other codes just dismiss the
									// progress dialog.
									case 0:
										Toast.makeText(LoginActivity.this,
												jsonObject.getString("info"),
												Toast.LENGTH_SHORT).show();
										break;

									case 1:
										// On success the panel collapses and the new name is
										// copied into the login field; the password is not copied
										// and must be typed again.
										UseID = jsonObject.getInt("userID");
										Toast.makeText(LoginActivity.this,
												jsonObject.getString("info"),
												Toast.LENGTH_SHORT).show();
										regsin_layout.setVisibility(View.GONE);
										imgv_zhuce_expend_icon
												.setImageResource(R.drawable.expand_close);
										edit_userName.setText(userName);
										break;
									}

								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							public void onFail(byte type, RequestException e) {
								dialog.dismiss();
								// Same handling as a failed login, logged with a register prefix
								// instead.
								String error = e.getMessage();
								Toast.makeText(LoginActivity.this, error,
										Toast.LENGTH_LONG).show();

								database.insertErrorData(
										String.valueOf(UseID),
										getStringfromDate(System
												.currentTimeMillis()),
										"ClientUserServlet", phoneModel, "注册："
												+ error);
							}
						});

				regsinTask.setRequest();

			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			break;

		case R.id.btn_cancel:
			finish();
			break;

		default:
			break;

		}
	}

	/**
	 * Dismisses and drops any earlier dialog first, so only one is on screen and the field always
	 * refers to it. No cancel listener is set, so backing out hides the dialog while the request
	 * carries on.
	 */
	private void showProgress(String info) {

		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}

		dialog = new ProgressDialog(LoginActivity.this);

		dialog.setMessage(info);
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);

		dialog.show();
	}
}
