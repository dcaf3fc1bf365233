/*
 * Shows the "more" menu and turns each tap into navigation. About, help and links open their
 * screens directly, and feedback opens only when the inherited UseID shows a logged-in user. The
 * download row opens a fixed link in the browser, and the business row places a call.
 */
package com.sl.hahale;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class MoreActivity extends BaseActivity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_layout);

		TextView txtv_about = (TextView) this.findViewById(R.id.txtv_about);
		txtv_about.setOnClickListener(this);

		TextView txtv_help = (TextView) this.findViewById(R.id.txtv_help);
		txtv_help.setOnClickListener(this);

		TextView txtv_youlian = (TextView) this.findViewById(R.id.txtv_youlian);
		txtv_youlian.setOnClickListener(this);

		TextView txtv_yijian = (TextView) this.findViewById(R.id.txtv_yijian);
		txtv_yijian.setOnClickListener(this);

		TextView txtv_shangwu = (TextView) this.findViewById(R.id.txtv_shangwu);
		txtv_shangwu.setOnClickListener(this);

		TextView txtv_guanload = (TextView) this
				.findViewById(R.id.txtv_guanload);
		txtv_guanload.setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txtv_about:
			Intent intent_about = new Intent();
			intent_about.setClass(MoreActivity.this, AboutActivity.class);
			startActivity(intent_about);
			break;

		case R.id.txtv_help:
			Intent intent_help = new Intent();
			intent_help.setClass(MoreActivity.this, HelpActivity.class);
			startActivity(intent_help);
			break;

		case R.id.txtv_yijian:
			// -1 means no one has logged in; the user is sent to LoginActivity with a guest notice
			// and must tap feedback again after logging in.
			if (UseID == -1) {
				Intent intent_login = new Intent();
				intent_login.setClass(MoreActivity.this, LoginActivity.class);
				startActivity(intent_login);

				Toast.makeText(MoreActivity.this, "你目前是游客，请您先登录！",
						Toast.LENGTH_SHORT).show();
			} else {
				Intent intent_yijian = new Intent();
				intent_yijian.setClass(MoreActivity.this,
						YijianRebackActivity.class);
				startActivity(intent_yijian);
			}
			break;

		case R.id.txtv_youlian:
			Intent intent_youlian = new Intent();
			intent_youlian.setClass(MoreActivity.this, YoulianActivity.class);
			startActivity(intent_youlian);
			break;

		case R.id.txtv_guanload:
			Uri uri = Uri.parse("http://download.example/HaHaLe.apk");
			// The browser activity is named explicitly and launched through the inherited
			// startBrowser.
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			it.setClassName("com.android.browser",
					"com.android.browser.BrowserActivity");
			startBrowser(it);
			break;

		case R.id.txtv_shangwu:
			// ACTION_CALL dials at once with no dialer confirmation, which on Android needs the
			// CALL_PHONE permission; ShangwuPhone is inherited.
			Intent intent = new Intent(Intent.ACTION_CALL,
					Uri.parse("tel:" + ShangwuPhone));
			startActivity(intent);
			break;

		default:
			break;
		}
	}
}
