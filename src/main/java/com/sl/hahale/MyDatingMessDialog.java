/*
 * Shows a list of received messages taken from the "jsonData" intent extra and lets the user act
 * on the sender of a chosen row. The extra's "message" string is decrypted into JSON whose own
 * "message" array supplies the rows, and each row's sender ID is stored in mess_from_userIDs at
 * the same index. Tapping a row saves its position in currSel_user and opens a small popup whose
 * two items route to onClick. onClick then opens SendPrivateMessActivity for that sender or posts
 * an add-friend request through HttpTask.
 */
package com.sl.hahale;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.sl.hahale.net.HttpTask;
import com.sl.hahale.net.RequestException;
import com.sl.hahale.net.RequestHttpType;
import com.sl.hahale.net.RequestResultCallback;
import com.sl.hahale.util.CryptUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class MyDatingMessDialog extends BaseActivity implements View.OnClickListener {

	private ListView listv_myMessageRecord;
	private PopupWindow popupWindow;
	private HttpTask http;
	private int[] mess_from_userIDs;
	private int currSel_user;
	private TextView txtv_addFriend;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.my_dating_mess_layout);

		listv_myMessageRecord = (ListView) findViewById(R.id.listv_myMessageRecord);
		
		String jsonData = this.getIntent().getExtras().getString("jsonData");

		// Returning here leaves mess_from_userIDs unset and skips the setVisibility call below, so
		// the list keeps its layout visibility.
		if (jsonData==null || jsonData.equals("") || jsonData.equals("{}")) {
			return;
		}

		try {
			JSONObject json = new JSONObject(jsonData);

			String mess = json.getString("message");

			// The "message" value is itself an encrypted JSON string, and its decrypted form holds
			// the nested "message" array.
			mess = CryptUtil.getInstance().decryptAES(mess);
			
			if (mess==null || mess.equals("") || mess.equals("{}")) {
				return;
			}

			JSONArray jsonA = new JSONObject(mess)
					.getJSONArray("message");

			int num = jsonA.length();
			
			// The array is sized to the row count so a list position indexes it directly, for
			// example tapping the third row reads mess_from_userIDs[2].
			mess_from_userIDs = new int[num];

			ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();

			for (int i = 0; i < num; i++) {
				JSONObject item = jsonA.getJSONObject(i);

				HashMap<String, Object> map = new HashMap<String, Object>();

				mess_from_userIDs[i] = item.getInt("from_userID");

				map.put("userName", item.getString("userName"));
				// get keeps the raw JSON value type, and SimpleAdapter shows it in the TextView as
				// text.
				map.put("time", item.get("time"));

				map.put("content", CryptUtil.getInstance().decryptAES_Utf(item.getString("content")));

				listItem.add(map);
			}

			// The key and view-ID arrays pair up by position: userName goes to txtv_userName, time
			// to txtv_time and content to txtv_coommentI.
			SimpleAdapter listItemAdapter = new SimpleAdapter(this, listItem,
					R.layout.comment_list_item, new String[] { "userName",
							"time", "content" }, new int[] { R.id.txtv_userName,
							R.id.txtv_time, R.id.txtv_coommentI });

			listv_myMessageRecord.setAdapter(listItemAdapter);

			listv_myMessageRecord
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						public void onItemClick(AdapterView<?> parent, View v,
								int position, long id) {

							currSel_user = position;

							View popupWindow_view = getLayoutInflater()
									.inflate(R.layout.my_dating_mess_menu, null,
											false);
							// A new focusable popup of 70 by 64 pixels is built on every tap and
							// replaces the popupWindow field.
							popupWindow = new PopupWindow(popupWindow_view, 70, 64,
									true);

							popupWindow.setAnimationStyle(R.style.AnimationFade);

							popupWindow_view
									.setOnTouchListener(new View.OnTouchListener() {

										// Any touch on the popup view dismisses it and clears the
										// field, and returning false leaves the event unconsumed.
										public boolean onTouch(View v,
												MotionEvent event) {
											if (popupWindow != null
													&& popupWindow.isShowing()) {
												popupWindow.dismiss();

												popupWindow = null;
											}
											return false;
										}
									});

							TextView txtv_send = (TextView) popupWindow_view
									.findViewById(R.id.txtv_send);
							txtv_send.setOnClickListener(MyDatingMessDialog.this);

							// The field is rebound to the newest popup so that onClick relabels
							// the item that is currently shown.
							txtv_addFriend = (TextView) popupWindow_view
									.findViewById(R.id.txtv_addFriend);
							txtv_addFriend.setOnClickListener(MyDatingMessDialog.this);

							popupWindow.showAsDropDown(v);
						}
					});

			listv_myMessageRecord.setVisibility(View.VISIBLE);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.txtv_send: {
			// currSel_user holds the position of the last tapped row.
			int userID_send = mess_from_userIDs[currSel_user];
			// A row whose sender equals UseID is refused with a toast and nothing is sent.
			if (userID_send == UseID) {
				Toast.makeText(this, "您不可以给自己发私信！", Toast.LENGTH_SHORT).show();
				
				break;
			}
			
			Intent intent_send = new Intent();

			Bundle bundle_send = new Bundle();

			bundle_send.putInt("to_userID", userID_send);
			// SendPrivateMessActivity copies this value into the "from" field of its send request.
			bundle_send.putInt("from", 1);

			intent_send.putExtras(bundle_send);
			intent_send.setClass(this, SendPrivateMessActivity.class);
			MyDatingMessDialog.this.startActivity(intent_send);
			
			if (popupWindow != null && popupWindow.isShowing()) {
 				popupWindow.dismiss();

 				popupWindow = null;
 			}
			
			break;
		}

		case R.id.txtv_addFriend: {
			final int userID_friend = mess_from_userIDs[currSel_user];
			
			if (userID_friend == UseID) {
				Toast.makeText(this, "您不可以添加自己为好友！", Toast.LENGTH_SHORT).show();
				
				break;
			}
			
			// If building the JSON fails, this empty string is still passed to HttpTask as the
			// body.
			String myString = "";
			try {
				myString = new JSONStringer().object().key("action")
						.value(RequestHttpType.Client_Friend_Type_Insert).key("my_userID").value(UseID)
						.key("ta_userID").value(userID_friend).endObject().toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Both callbacks dismiss the popup. Success shows the server's "info" field and
			// failure shows the exception message.
			http = new HttpTask("ClientAddFriend", myString, new RequestResultCallback() {

				public void onSuccess(byte type, String result) {
					
					if (popupWindow != null && popupWindow.isShowing()) {
 						popupWindow.dismiss();

 						popupWindow = null;
 					}
					
					try {
						JSONObject jsonO = new JSONObject(result);
						
						Toast.makeText(MyDatingMessDialog.this, jsonO.getString("info"), Toast.LENGTH_SHORT).show();
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				public void onFail(byte type, RequestException e) {
					if (popupWindow != null && popupWindow.isShowing()) {
 						popupWindow.dismiss();

 						popupWindow = null;
 					}
					
					String error = e.getMessage();
					
					Toast.makeText(MyDatingMessDialog.this, error, Toast.LENGTH_SHORT).show();
				}
			});
			http.setRequest();
			
			// The item is disabled as soon as the request starts, and the callbacks dismiss the
			// popup instead of re-enabling it.
			txtv_addFriend.setText("正在添加");
			txtv_addFriend.setClickable(false);
			
			break;
		}
		
		default:
			break;
		}
	}
}
