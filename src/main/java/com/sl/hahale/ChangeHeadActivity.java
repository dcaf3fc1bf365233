/*
 * Lets the user pick a new avatar over two server rounds that share one HttpTask field. onCreate
 * sends the head-list action to "ClientChangeHead" and receives three counts, from which
 * init_head_list builds relative image paths for the grid. Tapping an item sends the commit action
 * with UseID and the chosen path. On success the activity returns that path to its caller as
 * "imgHeadUrl" with RESULT_OK and finishes. Pressing back cancels whichever request the field
 * currently holds.
 */
package com.sl.hahale;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.sl.hahale.adapter.UpdatetxGridviewitemAdapter;
import com.sl.hahale.control.ImageViewURL;
import com.sl.hahale.net.HttpTask;
import com.sl.hahale.net.RequestException;
import com.sl.hahale.net.RequestHttpType;
import com.sl.hahale.net.RequestResultCallback;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class ChangeHeadActivity extends BaseActivity {

	private GridView gridV_headList;

	/**
	 * changeHeadRequest reassigns this, so onKeyDown cancels only the latest request.
	 */
	private HttpTask http;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_head_layout);

		gridV_headList = (GridView) findViewById(R.id.gridV_headList);

		// If building the JSON fails, the empty string is sent as the request body.
		String myString = "";
		try {
			// action 1: 获取头像列表
			myString = new JSONStringer().object().key("action").value(RequestHttpType.Client_GetHeadList).endObject().toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		http = new HttpTask("ClientChangeHead", myString, new RequestResultCallback() {

			@Override
			public void onSuccess(byte type, String response) {
				JSONObject jsonO;
				try {
					jsonO = new JSONObject(response);
					// A single missing count aborts the whole list, leaving the grid empty with no
					// message.
					int nvHead = jsonO.getInt("nvHead_num");
					int nanHead = jsonO.getInt("nanHead_num");
					int zhHead = jsonO.getInt("zhHead_num");
					init_head_list(nvHead, nanHead, zhHead);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFail(byte type, RequestException e) {

				String error = e.getMessage();
				Toast.makeText(ChangeHeadActivity.this, error, Toast.LENGTH_SHORT).show();

				database.insertErrorData(String.valueOf(UseID), getStringfromDate(System.currentTimeMillis()), "ClientChangeHead", phoneModel, "获取头像列表" + error);

			}
		});

		http.setRequest();

	}

	/**
	 * Paths are numbered from 0 within each group, in the order nv, nan, zh. Counts 2, 1, 0 give
	 * img/nv/0.png, img/nv/1.png and img/nan/0.png. A count of 0 or less adds nothing for that
	 * group.
	 */
	private void init_head_list(int nvHead_num, int nanHead_num, int zhHead_num) {

		LinkedList<String> list_tx = new LinkedList<String>();
		for (int i = 0; i < nvHead_num; i++) {
			list_tx.add("img/nv/" + i + ".png");
		}
		for (int i = 0; i < nanHead_num; i++) {
			list_tx.add("img/nan/" + i + ".png");
		}
		for (int i = 0; i < zhHead_num; i++) {
			list_tx.add("img/zh/" + i + ".png");
		}
		UpdatetxGridviewitemAdapter mAdapter = new UpdatetxGridviewitemAdapter(this, list_tx);
		gridV_headList.setAdapter(mAdapter);
		gridV_headList.setClickable(true);
		gridV_headList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The path is read back from the tapped cell's ImageViewURL rather than looked up
				// in list_tx by position. A null or blank path sends no request.
				String img_url = ((ImageViewURL) view.findViewById(R.id.image_item)).img_url;
				if (img_url != null && !img_url.trim().equals("")) {
					changeHeadRequest(img_url);
				}
			}
		});

	}

	/** 更换头像 */
	private void changeHeadRequest(final String img_head_url) {
		String myString = "";
		try {
			// UseID is sent as is, so a visitor who is not logged in sends -1.
			myString = new JSONStringer().object().key("action").value(RequestHttpType.Client_CommitHead).key("userID").value(UseID).key("img_head_url").value(img_head_url).endObject().toString();

		} catch (JSONException e) {
			e.printStackTrace();
		}
		http = new HttpTask("ClientChangeHead", myString, new RequestResultCallback() {

			@Override
			public void onSuccess(byte type, String response) {
				JSONObject jsonO;
				try {
					jsonO = new JSONObject(response);

					Toast.makeText(ChangeHeadActivity.this, jsonO.getString("info"), Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// The result is returned even when the reply cannot be parsed, because the intent
				// is built outside the try block.
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("imgHeadUrl", img_head_url);
				intent.putExtras(bundle);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}

			@Override
			public void onFail(byte type, RequestException e) {

				String error = e.getMessage();
				Toast.makeText(ChangeHeadActivity.this, error, Toast.LENGTH_SHORT).show();

				database.insertErrorData(String.valueOf(UseID), getStringfromDate(System.currentTimeMillis()), "ClientChangeHead", phoneModel, "更换头像" + error);

			}
		});

		http.setRequest();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The return value still comes from super, so back also closes the activity in the usual
		// way.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (http != null) {
				http.cancel();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

}
