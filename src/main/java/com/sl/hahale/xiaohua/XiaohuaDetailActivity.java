/*
 * Shows one joke's decrypted title and content, together with its comment and save counts, fetched
 * with the from, typeID and detailId extras. quest_detail sends the request. analysis_json parses
 * either the live reply or the cached copy and closes the progress on every path. Tapping the
 * comment count opens XiaohuaCommentActivity for a result; a returned succCode of 1 raises the
 * local count without fetching again. Tapping the save count posts a save request. Guests, whose
 * UseID is -1, are sent to LoginActivity for either action.
 */
package com.sl.hahale.xiaohua;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sl.hahale.BaseActivity;
import com.sl.hahale.LoginActivity;
import com.sl.hahale.R;
import com.sl.hahale.control.ZoomListenter;
import com.sl.hahale.database.DatabaseHelper;
import com.sl.hahale.net.HttpTask;
import com.sl.hahale.net.RequestException;
import com.sl.hahale.net.RequestHttpType;
import com.sl.hahale.net.RequestResultCallback;
import com.sl.hahale.util.CryptUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 
 * 笑话详情显示
 * 
 */
public class XiaohuaDetailActivity extends BaseActivity implements
		View.OnClickListener {
	/** 来自推荐 */
	public static final int FromActivity_TuiJina = 0;
	/** 来自类别列表 */
	public static final int FromActivity_KindList = 1;
	/**
	 * Request code for the comment screen, matched again in onActivityResult.
	 */
	private static final int SuccComment_Code = 1;

	private HttpTask http;
	/** 内容标题 */
	private TextView txtv_title;
	/** 笑话内容详情 */
	private TextView txtv_detal;

	/** 评论 */
	private TextView txtv_comment;
	/** 收藏 */
	private TextView txtv_save;

	/** 来自哪个activity */
	private int from;
	/** 类型ID:（具体内容所属的大种类类别） */
	private int typeID;
	/** 内容编号ID */
	private int detailId;

	/**
	 * Set from the last parsed reply and then changed locally by the save reply and the comment
	 * result.
	 */
	private int commentNum = 0;
	private int saveNum = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xiaohua_detail_layout);
		progressBar = (RelativeLayout) findViewById(R.id.layout_loading);

		txtv_detal = (TextView) findViewById(R.id.txtv_detal);
		txtv_title = (TextView) findViewById(R.id.txtv_title);
		txtv_detal.setOnTouchListener(new ZoomListenter());

		txtv_comment = (TextView) findViewById(R.id.txtv_comment);
		txtv_comment.setOnClickListener(this);
		txtv_save = (TextView) findViewById(R.id.txtv_save);
		txtv_save.setOnClickListener(this);

		Bundle bundle = getIntent().getExtras();
		from = bundle.getInt("from");
		typeID = bundle.getInt("typeID");
		detailId = bundle.getInt("detailId");
		// The detail request starts as soon as the screen is created.
		quest_detail(from, typeID, detailId);
	}

	private void quest_detail(int from, int typeID, int detailId) {
		// Shown here and closed by analysis_json, which runs on both success and failure.
		showProgress();

		String myString = "";
		try {
			// Unlike the other requests, this body has no "action" key and carries only the three
			// ids.
			myString = new JSONStringer().object().key("from").value(from)
					.key("typeID").value(typeID).key("detailId")
					.value(detailId).endObject().toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// For from 1, typeID 3 and detailId 42 the key is "1,3,42".
		final String cacheKey = from + "," + typeID + "," + detailId;
		http = new HttpTask("ClientXiaohuaDetail", myString,
				new RequestResultCallback() {
					@Override
					public void onSuccess(byte type, String str) {
						analysis_json(str);
						// Each successful reply is cached in table 2, keyed by the joke. That cache
						// is the fallback when a later request for the same joke fails.
						database.insertData(DatabaseHelper.HaHaLe_Tables_Name[DatabaseHelper.TableIndex_HomeXiaoHua_TuijianDetail], cacheKey, str);
					}

					@Override
					public void onFail(byte type, RequestException e) {
						String error = e.getMessage();
						Toast.makeText(XiaohuaDetailActivity.this, error,
								Toast.LENGTH_SHORT).show();
						// On failure the cached detail of this joke is shown instead. A null from
						// the cache, as for another joke, only closes the progress.
						analysis_json(database.getData(DatabaseHelper.HaHaLe_Tables_Name[DatabaseHelper.TableIndex_HomeXiaoHua_TuijianDetail], cacheKey));
						database.insertErrorData(String.valueOf(UseID),
								getStringfromDate(System.currentTimeMillis()),
								"ClientXiaohuaDetail", phoneModel, error);
					}
				});
		http.setRequest();
	}

	/**
	 * Decrypts title and content and shows the counts. A null input only closes the progress. If
	 * parsing fails partway, the fields already set stay as they are, and the progress is still
	 * closed and the content shown.
	 */
	private void analysis_json(String jsonData) {
		if (jsonData == null) {
			closeProgress();
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(jsonData);
			txtv_title.setText(CryptUtil.getInstance().decryptAES(
					jsonObject.getString("title")));
			txtv_detal.setText(CryptUtil.getInstance().decryptAES(
					jsonObject.getString("content")));
			commentNum = jsonObject.getInt("commentNum");
			saveNum = jsonObject.getInt("saveNum");
			txtv_comment.setText("评论：" + commentNum);
			txtv_save.setText("收藏：" + saveNum);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		closeProgress();
		txtv_detal.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeProgress();
			if (http != null) {
				http.cancel();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txtv_comment:
			// A UseID of -1 marks a guest.
			if (UseID == -1) {
				Toast.makeText(this, "你目前是游客，请您先登录！",
						Toast.LENGTH_SHORT).show();
				
				Intent intent=new Intent();
				intent.setClass(this, LoginActivity.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent();
				intent.setClass(this, XiaohuaCommentActivity.class);

				Bundle bundle = new Bundle();
				bundle.putInt("from", from);
				bundle.putInt("typeID", typeID);
				bundle.putInt("detailId", detailId);
				intent.putExtras(bundle);

				// SuccComment_Code lets onActivityResult recognise the reply from the comment
				// screen.
				startActivityForResult(intent, SuccComment_Code);
			}
			break;
		case R.id.txtv_save:
			if (UseID == -1) {
				Toast.makeText(this, "你目前是游客，请您先登录！",
						Toast.LENGTH_SHORT).show();
				
				Intent intent=new Intent();
				intent.setClass(this, LoginActivity.class);
				startActivity(intent);
			} else {
				String myString = "";
				try {
					myString = new JSONStringer().object().key("action")
							.value(RequestHttpType.Client_Save_Type_Insert).key("userID").value(UseID)
							.key("from").value(from).key("typeID")
							.value(typeID).key("detailId").value(detailId)
							.endObject().toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				http = new HttpTask("ClientSave", myString,
						new RequestResultCallback() {
							@Override
							public void onSuccess(byte type, String str) {
								try {
									JSONObject jsono = new JSONObject(str);
									int succState = jsono.getInt("succState");
									// Only succState 1 raises the count; any other state leaves it
									// unchanged but still shows succInfo.
									switch (succState) {
									case 1:// 成功
										saveNum++;
										break;
									default:
										break;
									}
									txtv_save.setText("收藏：" + saveNum);
									// Re-enables the label that was disabled while the request was
									// pending.
									txtv_save.setClickable(true);
									Toast.makeText(XiaohuaDetailActivity.this,
											jsono.getString("succInfo"),
											Toast.LENGTH_SHORT).show();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							public void onFail(byte type, RequestException e) {
								String error = e.getMessage();
								Toast.makeText(XiaohuaDetailActivity.this,
										error, Toast.LENGTH_SHORT).show();
								analysis_json(database
										.getData(DatabaseHelper.HaHaLe_Tables_Name[DatabaseHelper.TableIndex_HomeXiaoHua_TuijianDetail]));
								txtv_save.setClickable(true);
								database.insertErrorData(String.valueOf(UseID),
										getStringfromDate(System
												.currentTimeMillis()),
										"ClientSave", phoneModel,
										"添加收藏夹" + error);
							}
						});
				http.setRequest();
				// The label shows a pending state and is disabled until a callback arrives.
				txtv_save.setText("收藏中……");
				txtv_save.setClickable(false);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Backing out of the comment screen without setResult gives RESULT_CANCELED, which this
		// switch skips, so data is read only for RESULT_OK.
		switch (resultCode) {
		case RESULT_OK:
			switch (requestCode) {
			case SuccComment_Code:
				int succCode = data.getExtras().getInt("succCode");
				if (succCode == 1) {
					commentNum++;
					txtv_comment.setText("评论：" + commentNum);
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}
}
