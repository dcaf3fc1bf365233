/*
 * Shows the comments on one joke, named by the from, typeID and detailId extras, and lets the user
 * post a new comment. onCreate asks the server for the list. The reply holds an AES-encrypted JSON
 * object, which is decrypted and used to fill a SimpleAdapter and the userIDs array, indexed by
 * list position. Tapping a row records currSelIndex and opens a popup; its entries reach onClick,
 * which sends a private message to userIDs[currSelIndex] or adds that user as a friend. The screen
 * finishes with RESULT_OK, with succCode 1 after a successful post and 0 on cancel. The back key
 * cancels only the request held in http.
 */
package com.sl.hahale.xiaohua;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.sl.hahale.BaseActivity;
import com.sl.hahale.R;
import com.sl.hahale.SendPrivateMessActivity;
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

/**
 * 
 * 显示和添加评论
 * 
 */
public class XiaohuaCommentActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Holds the latest request only; each new request replaces it, so the back key cancels that
	 * one.
	 */
	private HttpTask http;
	/**
	 * These three values, read from the extras, identify the joke and go into both the list
	 * request and the post request.
	 */
	private int from;
	private int detailId;
	private int typeID;
	private Button btn_commit;
	private EditText edit_comment;
	private ListView listv_comment;

	/**
	 * The popup for the tapped row, set to null whenever it is dismissed.
	 */
	private PopupWindow popupWindow;
	private TextView txtv_addFriend;

	/**
	 * Position of the last tapped row; onClick uses it as an index into userIDs.
	 */
	private int currSelIndex;
	/** 根据list中的位置返回对应的userID */
	private int[] userIDs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xiaohua_comment_layout);
		progressBar = (RelativeLayout) findViewById(R.id.layout_loading);
		listv_comment = (ListView) findViewById(R.id.listv_comment);

		edit_comment = (EditText) findViewById(R.id.edit_comment);
		btn_commit = (Button) findViewById(R.id.btn_commit);
		btn_commit.setOnClickListener(this);
		((Button) findViewById(R.id.btn_cancel)).setOnClickListener(this);

		// A missing extra reads as 0 through Bundle.getInt, but a missing extras bundle makes the
		// next line throw.
		Bundle bundle = getIntent().getExtras();
		from = bundle.getInt("from");
		typeID = bundle.getInt("typeID");
		detailId = bundle.getInt("detailId");

		String myString = "";
		try {
			// Builds, for example, {"action":…,"userID":7,"from":1,"typeID":3,"detailId":42}. If
			// building fails, myString stays "" and the request is still sent.
			myString = new JSONStringer().object().key("action")
					.value(RequestHttpType.Client_Comment_Type_GetList).key("userID").value(UseID)
					.key("from").value(from).key("typeID").value(typeID)
					.key("detailId").value(detailId).endObject().toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		http = new HttpTask("ClientXiaohuaComment", myString,
				new RequestResultCallback() {
					@Override
					public void onSuccess(byte type, String str) {
						// The list is made visible before the empty-reply checks, so an empty
						// reply still shows the empty list and hides the progress.
						closeProgress();
						listv_comment.setVisibility(View.VISIBLE);
						if (str == null || str.equals("") || str.equals("{}")) {
							return;
						}
						try {
							JSONObject jsonObj = new JSONObject(str);
							// getString throws if "comment" is missing; the catch below handles
							// that and leaves the list empty.
							String comment = jsonObj.getString("comment");
							if (comment == null || comment.equals("")) {
								return;
							}
							// The outer value is decrypted as a whole into a JSON object holding a
							// "comment" array; each item's text is decrypted again on its own with
							// decryptAES_Utf.
							comment = CryptUtil.getInstance().decryptAES(
									comment);
							if (!comment.equals("{}")) {
								JSONObject jsonComment = new JSONObject(comment);
								JSONArray jArray = jsonComment
										.getJSONArray("comment");
								int num = jArray.length();
								ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
								// Rebuilt on each successful load and filled in step with
								// listItem, so row i belongs to userIDs[i].
								userIDs = new int[num];
								for (int i = 0; i < num; i++) {
									JSONObject item = jArray.getJSONObject(i);
									HashMap<String, Object> map = new HashMap<String, Object>();
									userIDs[i] = item.getInt("userID");
									map.put("userName", item
											.getString("userName"));
									map.put("time", item.get("time"));
									map.put("commentI", CryptUtil.getInstance()
											.decryptAES_Utf(
													item.getString("commentI")));
									listItem.add(map);
								}
								// Keys and view ids pair up by position: userName goes to
								// txtv_userName, time to txtv_time and commentI to txtv_coommentI.
								SimpleAdapter listItemAdapter = new SimpleAdapter(
										XiaohuaCommentActivity.this, listItem,
										R.layout.comment_list_item,
										new String[] { "userName", "time",
												"commentI" },
										new int[] { R.id.txtv_userName,
												R.id.txtv_time,
												R.id.txtv_coommentI });
								listv_comment.setAdapter(listItemAdapter);
								listv_comment
										.setOnItemClickListener(new AdapterView.OnItemClickListener() {
											@Override
											public void onItemClick(
													AdapterView<?> parent,
													View view, int index,
													long id) {
												// Stored because both popup entries share onClick
												// and need to know which commenter they act on.
												currSelIndex = index;

												View popupWindow_view = getLayoutInflater()
														.inflate(
																R.layout.comment_list_fmenu,
																null, false);
												// Each tap inflates a new 70×64 focusable popup, so
												// label changes made to an earlier popup are not
												// carried over.
												popupWindow = new PopupWindow(
														popupWindow_view, 70,
														64, true);
												popupWindow
														.setAnimationStyle(R.style.AnimationFade);
												popupWindow_view
														.setOnTouchListener(new View.OnTouchListener() {
															@Override
															public boolean onTouch(
																	View v,
																	MotionEvent event) {
																// A touch that reaches the popup's root view
																// dismisses it and clears the field; returning false
																// leaves the event unconsumed.
																if (popupWindow != null
																		&& popupWindow
																				.isShowing()) {
																	popupWindow
																			.dismiss();
																	popupWindow = null;
																}
																return false;
															}
														});

												((TextView) popupWindow_view.findViewById(R.id.txtv_send))
														.setOnClickListener(XiaohuaCommentActivity.this);

												txtv_addFriend = (TextView) popupWindow_view
														.findViewById(R.id.txtv_addFriend);
												txtv_addFriend
														.setOnClickListener(XiaohuaCommentActivity.this);
												// The popup is anchored below the tapped row.
												popupWindow.showAsDropDown(
														view);
											}
										});
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFail(byte type, RequestException e) {
						closeProgress();
						listv_comment.setVisibility(View.VISIBLE);
						String error = e.getMessage();
						Toast.makeText(XiaohuaCommentActivity.this, error,
								Toast.LENGTH_SHORT).show();
						// Writes the failure and the request parameters to the local error table.
						database.insertErrorData(String.valueOf(UseID),
								getStringfromDate(System.currentTimeMillis()),
								"ClientXiaohuaComment", phoneModel, "获取评论列表from="
										+ from + "typeID=" + typeID
										+ "detailId=" + detailId + error);
					}
				});
		http.setRequest();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeProgress();
			// Cancels only the request currently held in http, which is the newest one.
			if (http != null) {
				http.cancel();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txtv_send:
			// The user cannot message themselves; the popup stays open in that case.
			if (userIDs[currSelIndex] == UseID) {
				Toast.makeText(this, "您不可以给自己发送私信！", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
				popupWindow = null;
			}

			Intent intent_send = new Intent();
			Bundle bundle_send = new Bundle();
			// Sends the chosen commenter's id, with from set to 0, to SendPrivateMessActivity.
			bundle_send.putInt("to_userID", userIDs[currSelIndex]);
			bundle_send.putInt("from",0);
			intent_send.putExtras(bundle_send);
			intent_send.setClass(this, SendPrivateMessActivity.class);
			startActivity(intent_send);
			break;
		case R.id.txtv_addFriend:
			if (userIDs[currSelIndex] == UseID) {
				Toast.makeText(this, "您不可以添加自己为好友！", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			String myString = "";
			try {
				// The body names both users, for example
				// {"action":…,"my_userID":7,"ta_userID":12}.
				myString = new JSONStringer().object().key("action")
						.value(RequestHttpType.Client_Friend_Type_Insert).key("my_userID").value(UseID)
						.key("ta_userID").value(userIDs[currSelIndex])
						.endObject().toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			http = new HttpTask("ClientAddFriend", myString,
					new RequestResultCallback() {
						@Override
						public void onSuccess(byte type, String str) {
							if (popupWindow != null && popupWindow.isShowing()) {
								popupWindow.dismiss();
								popupWindow = null;
							}
							try {
								JSONObject jsonO = new JSONObject(str);
								Toast.makeText(XiaohuaCommentActivity.this,
										jsonO.getString("info"),
										Toast.LENGTH_SHORT).show();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFail(byte type, RequestException e) {
							if (popupWindow != null && popupWindow.isShowing()) {
								popupWindow.dismiss();
								popupWindow = null;
							}
							String error = e.getMessage();
							Toast.makeText(XiaohuaCommentActivity.this, error,
									Toast.LENGTH_SHORT).show();
							// userIDs[currSelIndex] is read when the failure arrives, so the log
							// records whichever row was selected at that moment.
							database.insertErrorData(String.valueOf(UseID),
									getStringfromDate(System
											.currentTimeMillis()),
									"ClientAddFriend", phoneModel, "添加好友"
											+ "my_userID=" + UseID
											+ "ta_userID="
											+ userIDs[currSelIndex] + error);
						}
					});
			http.setRequest();
			// The entry is relabelled and disabled while the friend request is pending.
			txtv_addFriend.setText("正在添加");
			txtv_addFriend.setClickable(false);
			break;
		case R.id.btn_cancel:
			Intent intent_cancel = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt("succCode", 0);
			intent_cancel.putExtras(bundle);
			// Cancel still returns RESULT_OK, but succCode 0 tells the detail screen not to raise
			// its comment count.
			setResult(RESULT_OK, intent_cancel);
			finish();
			break;
		case R.id.btn_commit:
			String comment = edit_comment.getText().toString();
			// getText().toString() does not return null here, so the trim check does the work:
			// text made only of whitespace is rejected.
			if (comment == null || comment.trim().equals("")) {
				Toast.makeText(this, "评论内容不可以为空！", Toast.LENGTH_SHORT).show();
				return;
			}
			String myString1 = "";
			try {
				// The comment text is AES-encrypted before it goes into the body, next to the
				// three joke ids.
				myString1 = new JSONStringer().object().key("action")
						.value(RequestHttpType.Client_Comment_Type_Insert).key("userID").value(UseID)
						.key("from").value(from).key("typeID").value(typeID)
						.key("detailId").value(detailId).key("comment")
						.value(CryptUtil.getInstance().encryptAES(comment))
						.endObject().toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			http = new HttpTask("ClientXiaohuaComment", myString1,
					new RequestResultCallback() {
						@Override
						public void onSuccess(byte type, String str) {
							btn_commit.setText("发表");
							btn_commit.setClickable(true);
							edit_comment.setText("");
							try {
								JSONObject jsonO = new JSONObject(str);
								Toast.makeText(XiaohuaCommentActivity.this,
										jsonO.getString("info"),
										Toast.LENGTH_SHORT).show();
							} catch (JSONException e) {
								e.printStackTrace();
							}

							// The result and finish() run even if reading "info" fails, so a
							// successful post always reports succCode 1 to the caller.
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putInt("succCode", 1);
							intent.putExtras(bundle);
							setResult(RESULT_OK, intent);
							finish();
						}

						@Override
						public void onFail(byte type, RequestException e) {
							// On failure the button is re-enabled and the typed text is kept, so
							// the user can send it again.
							btn_commit.setText("发表");
							btn_commit.setClickable(true);
							String error = e.getMessage();
							Toast.makeText(XiaohuaCommentActivity.this, error,
									Toast.LENGTH_SHORT).show();
							database.insertErrorData(String.valueOf(UseID),
									getStringfromDate(System
											.currentTimeMillis()),
									"ClientXiaohuaComment", phoneModel,
									"发表评论内容from=" + from + "typeID="
											+ typeID + "detailId=" + detailId
											+ error);
						}
					});
			http.setRequest();
			// The button stays disabled until a callback arrives, which blocks duplicate posts.
			btn_commit.setText("发表中……");
			btn_commit.setClickable(false);
			break;
		default:
			break;
		}
	}
}
