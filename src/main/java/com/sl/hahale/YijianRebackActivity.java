/*
 * Collects feedback text and sends it with the user id as a JSON body to the "ClientYijianReback"
 * request. On success the screen closes and a toast shows the server's "info" text, or a built-in
 * thank-you text if that can't be read. On failure the error is shown and written to the local
 * error log, and the screen stays open so the user can try again. UseID, database, phoneModel and
 * getStringfromDate are not declared in this class.
 */
package com.sl.hahale;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.sl.hahale.net.HttpTask;
import com.sl.hahale.net.RequestException;
import com.sl.hahale.net.RequestResultCallback;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 意见反馈界面
 */
public class YijianRebackActivity extends BaseActivity implements View.OnClickListener {
	private EditText edit_yijian;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yijian_reback_layout);
		
		((Button) findViewById(R.id.btn_commit)).setOnClickListener(this);
		((Button) findViewById(R.id.btn_cancel)).setOnClickListener(this);
		edit_yijian = (EditText) findViewById(R.id.edit_yijian);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_commit: // 提交
			String yijian = edit_yijian.getText().toString();
			// Blank or whitespace-only input is rejected with a toast and no request is made.
			if (yijian == null || yijian.trim().equals("")) {
				Toast.makeText(this, "请输入意见反馈的内容!", Toast.LENGTH_SHORT).show();
			} else {
				String myString = "";
				try {
					// Builds a body such as {"userId":...,"yijian":"..."}; if building fails,
					// myString stays "" and the request still goes out with that empty body.
					myString = new JSONStringer().object().key("userId").value(UseID)
							.key("yijian").value(yijian).endObject().toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				HttpTask http = new HttpTask("ClientYijianReback", myString,
						new RequestResultCallback() {
							@Override
							public void onSuccess(byte type, String response) {
								String info = "反馈成功！\n非常感谢您的支持，有您我们才能做的更好！";
								try {
									JSONObject jsonObject = new JSONObject(response);
									// A non-JSON response or one without "info" keeps the default
									// thank-you text, so the user always sees a message.
									info = jsonObject.getString("info");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// The screen closes on any successful response, whether or not
								// "info" could be parsed.
								finish();
								Toast.makeText(YijianRebackActivity.this, info,
										Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onFail(byte type, RequestException e) {
								String error = e.getMessage();
								Toast.makeText(YijianRebackActivity.this, error,
										Toast.LENGTH_LONG).show();
								// The error record holds the user id, a timestamp, the request
								// name, the phone model and the message prefixed with the screen's
								// label.
								database.insertErrorData(String.valueOf(UseID),
										getStringfromDate(System.currentTimeMillis()),
										"ClientYijianReback", phoneModel, "意见反馈：" + error);
							}
						});
				// setRequest starts the request; only one of the two callbacks above then handles
				// the result.
				http.setRequest();
			}
			break;
		case R.id.btn_cancel: // 返回
			finish();
			break;
		default:
			break;
		}
	}
}
