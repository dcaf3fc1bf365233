/*
 * Recovers an account's password. The form takes an account name, a security question and its
 * answer, and onClick checks that none of them is blank before sending them with action 9 to
 * "ClientUserServlet". While the request runs, the submit button is disabled and relabeled, and
 * both callbacks restore it. When the reply's getSucc is 1, a dialog shows the returned account
 * name and password; its confirm button routes back into the same onClick to close the dialog and
 * the activity. Otherwise the reply's info text is toasted.
 */
package com.sl.hahale;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sl.hahale.net.HttpTask;
import com.sl.hahale.net.RequestException;
import com.sl.hahale.net.RequestResultCallback;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class GetPassWordActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Sent as the value of the "action" key in the request JSON.
	 */
	private static final int Client_User_GetPassword = 9;

	private EditText edit_userName;// 账户名

	private EditText edit_miti_ask_1;// 密保问题一

	private EditText edit_miti_answer_1;// 密保问题一的答案

	private Button btn_get;// 找回

	private Dialog dialog;// 找回密码的结果

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.getpassword_layout);

		edit_userName = (EditText) findViewById(R.id.edit_userName); // 账户名

		edit_miti_ask_1 = (EditText) findViewById(R.id.edit_miti_ask_1);// 密保问题一

		edit_miti_answer_1 = (EditText) findViewById(R.id.edit_miti_answer_1);// 密保问题一的答案

		btn_get = (Button) findViewById(R.id.btn_get); // 找回
		btn_get.setOnClickListener(this);

		((Button) findViewById(R.id.btn_cancel)).setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {

		// One handler serves the two form buttons and the dialog's confirm button, telling them
		// apart by view id.
		switch (v.getId()) {

		case R.id.btn_get:
			String userName = edit_userName.getText().toString(); // 账户名
			String miti_ask_1 = edit_miti_ask_1.getText().toString(); // 密保问题一
			String miti_answer_1 = edit_miti_answer_1.getText().toString(); // 密保问题一的答案

			// The checks stop at the first blank field, and break leaves the switch without
			// sending anything.
			if (isNull(userName)) {
				Toast.makeText(this, "账户名不可以为空!", Toast.LENGTH_SHORT).show();
				break;
			}
			if (isNull(miti_ask_1)) {
				Toast.makeText(this, "密码提示问题一不可以为空!", Toast.LENGTH_SHORT).show();
				break;
			}
			if (isNull(miti_answer_1)) {
				Toast.makeText(this, "密码提示问题一的答案不可以为空!", Toast.LENGTH_SHORT).show();
				break;
			}

			String myString = "";
			try {
				// If serialization fails, the empty string is sent as the body.
				myString = new JSONStringer().object().key("action").value(Client_User_GetPassword).key("userName").value(userName).key("miti_ask_1").value(miti_ask_1).key("miti_answer_1").value(miti_answer_1).endObject()
						.toString();
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
			HttpTask http = new HttpTask("ClientUserServlet", myString, new RequestResultCallback() {

				@Override
				public void onSuccess(byte type, String response) {
					btn_get.setText("找回");
					btn_get.setEnabled(true);
					try {
						JSONObject jsonObject = new JSONObject(response);
						// Any value other than 1 goes to the info branch. A missing key throws and
						// is only printed, leaving the button restored but nothing shown.
						int getSucc = jsonObject.getInt("getSucc");
						if (getSucc == 1) {
							// Kept in a field so the btn_confirm case can cancel it later.
							dialog = new AlertDialog.Builder(GetPassWordActivity.this).create();
							Animation animIn = AnimationUtils.loadAnimation(GetPassWordActivity.this, R.anim.scale_in_animation);
							// The window is sized and given its content after show, so the
							// inflated view replaces the dialog's default layout.
							dialog.show();
							dialog.setCanceledOnTouchOutside(false);
							View view = LayoutInflater.from(GetPassWordActivity.this).inflate(R.layout.getpw_succ_dialog, null);
							view.setAnimation(animIn);
							Window window = dialog.getWindow();
							WindowManager.LayoutParams params = window.getAttributes();
							// These sizes are raw pixels, not density-independent units.
							params.height = 300;
							params.width = 280;
							window.setAttributes(params);
							window.setGravity(Gravity.CENTER);
							window.setContentView(view);

							String userName = jsonObject.getString("userName");
							String password = jsonObject.getString("password");

							TextView txtv_userName = (TextView) view.findViewById(R.id.txtv_userName);
							txtv_userName.setText(userName);
							TextView txtv_password = (TextView) view.findViewById(R.id.txtv_password);
							txtv_password.setText(password);

							((Button) view.findViewById(R.id.btn_confirm)).setOnClickListener(GetPassWordActivity.this);
						} else {
							String error = jsonObject.getString("info");
							Toast.makeText(GetPassWordActivity.this, error, Toast.LENGTH_SHORT).show();

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFail(byte type, RequestException e) {
					btn_get.setText("找回");
					btn_get.setEnabled(true);

					String error = e.getMessage();
					Toast.makeText(GetPassWordActivity.this, error, Toast.LENGTH_LONG).show();
					database.insertErrorData(String.valueOf(UseID), getStringfromDate(System.currentTimeMillis()), "ClientUserServlet", phoneModel, "找回密码：" + error);

				}
			});
			http.setRequest();

			// Set right after the request is issued and kept until a callback resets it, which
			// blocks duplicate submissions.
			btn_get.setText("正在找回密码中...");
			btn_get.setEnabled(false);

			break;

		case R.id.btn_cancel:

			finish();
			break;

		case R.id.btn_confirm:
			// This case is reached only from the success dialog, where dialog has already been
			// assigned.
			dialog.cancel();
			finish();
			break;

		default:
			break;
		}
	}

	/** 判断是否为空 */
	private boolean isNull(String txt) {

		// Input made only of whitespace counts as empty.
		if (txt == null || txt.trim().equals("")) {
			return true;
		}
		return false;
	}

}
