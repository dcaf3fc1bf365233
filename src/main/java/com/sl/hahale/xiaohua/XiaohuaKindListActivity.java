/*
 * Shows a paged list of items for one kind, whose id comes from the launching intent, and opens a
 * detail screen when a row is tapped. request_kindList fetches the first page, and a tap on the
 * footer button fetches each later page. Both paths send the kind id and page number as JSON and
 * pass the reply to analysis_json, which appends rows to the shared adapter and updates the paging
 * fields. Replies are cached per kind and page. The isLoadingNext and isLoadOver flags keep a
 * second page load from starting while one is running or after every row is shown.
 */
package com.sl.hahale.xiaohua;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sl.hahale.BaseActivity;
import com.sl.hahale.R;
import com.sl.hahale.adapter.XiaohuaKindListAdapter;
import com.sl.hahale.bean.XiaohuaListItemValues;
import com.sl.hahale.database.DatabaseHelper;
import com.sl.hahale.net.HttpTask;
import com.sl.hahale.net.RequestException;
import com.sl.hahale.net.RequestResultCallback;
import com.sl.hahale.util.CryptUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class XiaohuaKindListActivity extends BaseActivity implements
		View.OnClickListener {

	private ListView listv_kindList;
	private TextView txtv_title;
	/**
	 * Kind id read once in onCreate; it is sent with every page request and forwarded to the
	 * detail screen.
	 */
	private int typeID;
	/**
	 * One-based number of the page last requested: it is raised before a load-more request and
	 * lowered again if that request fails.
	 */
	private int currPage = 1;
	/**
	 * Set to 0 until the first reply is parsed, then replaced by each reply.
	 */
	private int totalPage;
	private int perPageNum;
	/**
	 * Total number of rows the server reports for this kind.
	 */
	private int mTotalNum;
	private XiaohuaKindListAdapter listItemAdapter;
	private int visibleLastIndex;
	private View loadMoreView;
	private Button loadMoreButton;
	/**
	 * True from a load-more tap until its request reports back; while true, further load-more taps
	 * and row taps are ignored.
	 */
	private boolean isLoadingNext = false;
	/**
	 * Set once the list holds every row and the footer has been removed, which disables load-more
	 * for good.
	 */
	private boolean isLoadOver = false;
	/**
	 * Most recent request, kept so the back key can cancel it.
	 */
	private HttpTask http;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xiaohua_kindlist_layout);
		currPage = 1;
		txtv_title = (TextView) findViewById(R.id.txtv_title);
		listv_kindList = (ListView) findViewById(R.id.listv_kindList);
		progressBar = (RelativeLayout) findViewById(R.id.layout_loading);
		loadMoreView = LayoutInflater.from(this).inflate(R.layout.loadmore,
				null);
		loadMoreButton = (Button) loadMoreView
				.findViewById(R.id.loadMoreButton);
		loadMoreButton.setOnClickListener(this);
		// The footer is added here, before analysis_json sets any adapter, as older ListView
		// versions require.
		listv_kindList.addFooterView(loadMoreView);

		listItemAdapter = new XiaohuaKindListAdapter(this);
		listv_kindList.setOnScrollListener(new AbsListView.OnScrollListener() {

			// 滚动状态改变时调用
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			// 滚动时调用
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// 计算最后可见条目的索引
				visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
				// 所有的条目已经和最大条数相等，则移除底部的View
				if (totalItemCount == (mTotalNum + 1)) {
					// The footer counts as one list item, so with 25 rows reported the list is
					// complete at 26 items.
					isLoadOver = true;
					listv_kindList.setSelection(visibleLastIndex);
					listv_kindList.requestFocusFromTouch();
					listv_kindList.removeFooterView(loadMoreView);
					Toast.makeText(XiaohuaKindListActivity.this, "数据全部加载完!",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		// getInt returns 0 when the intent carries no "typeID" entry.
		typeID = getIntent().getExtras().getInt("typeID");
		request_kindList(typeID);
	}

	/**
	 * Requests the page in currPage for the given kind, showing progress until analysis_json
	 * closes it.
	 */
	private void request_kindList(int typeID) {
		showProgress();
		String myString = "";
		try {
			// For kind 3 on the first page this builds {"typeID":3,"page":1}.
			myString = new JSONStringer().object().key("typeID")
					.value(typeID).key("page").value(currPage)
					.endObject().toString();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// For example "3,1"; the same key is used to store and to look up the cached reply.
		final String cacheKey = typeID + "," + currPage;

		http = new HttpTask("ClientXiaohuaKindlist",
				myString, new RequestResultCallback() {

					@Override
					public void onSuccess(byte type, String result) {
						analysis_json(result);
						// The response is stored, keyed by kind and page, only after it has been
						// parsed, so a later failed request for the same page can fall back to it.
						database.insertData(
								DatabaseHelper.HaHaLe_Tables_Name[DatabaseHelper.TableIndex_HomeXiaoHua_KindList],
								cacheKey, result);
					}

					@Override
					public void onFail(byte type, RequestException e) {
						String error = e.getMessage();
						Toast.makeText(
								XiaohuaKindListActivity.this, error,
								Toast.LENGTH_LONG).show();
						// On failure, the stored response of this kind's page is parsed instead,
						// when the last one stored is that page.
						analysis_json(database.getData(DatabaseHelper.HaHaLe_Tables_Name[DatabaseHelper.TableIndex_HomeXiaoHua_KindList], cacheKey));
						database.insertErrorData(
								String.valueOf(UseID),
								getStringfromDate(System.currentTimeMillis()),
								"ClientXiaohuaKindlist",
								phoneModel, error);
					}
				});
		http.setRequest();
	}

	/**
	 * Parses one page reply and appends its rows; a null input happens when a request fails and
	 * nothing is cached, and it only hides the progress view.
	 */
	private void analysis_json(String jsonData) {
		if (jsonData == null) {
			closeProgress();
			return;
		} else {
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(jsonData);
				txtv_title.setText(CryptUtil.getInstance().decryptAES(
						jsonObject.getString("title")));
				// Each reply overwrites the paging fields, so they always reflect the last parsed
				// page.
				totalPage = jsonObject.getInt("totalPage");
				perPageNum = jsonObject.getInt("perPageNum");
				mTotalNum = jsonObject.getInt("mTotalNum");
				JSONArray jsonArray = jsonObject.getJSONArray("list");
				int num = jsonArray.length();
				// An empty list leaves the adapter and click listener as they were.
				if (num > 0) {
					JSONObject tempJsonObject;
					for (int i = 0; i < num; i++) {
						tempJsonObject = jsonArray.getJSONObject(i);
						XiaohuaListItemValues listItem = new XiaohuaListItemValues(
								CryptUtil.getInstance().decryptAES(
										tempJsonObject.getString("title")),
														String.valueOf(tempJsonObject
										.getInt("clickNum")), tempJsonObject
										.getInt("leCoin"), tempJsonObject
										.getInt("detailID"));
						listItemAdapter.addItem(listItem);
					}
					// The adapter is attached on the first page that has rows; later pages only
					// need a change notification.
					if (listv_kindList.getAdapter() == null) {
						listv_kindList.setAdapter(listItemAdapter);
					} else {
						listItemAdapter.notifyDataSetChanged();
					}
					listv_kindList
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(
										AdapterView<?> parent,
										View view, int position, long id) {
									// Blocks opening details while a next-page request is still
									// running.
									if (isLoadingNext) {
										return;
									}
									XiaohuaListItemValues item = (XiaohuaListItemValues) parent
											.getItemAtPosition(position);
									Intent intent = new Intent();
									intent.setClass(
											XiaohuaKindListActivity.this,
											XiaohuaDetailActivity.class);
									Bundle bundle = new Bundle();
									bundle.putInt("from", XiaohuaDetailActivity.FromActivity_KindList);
									bundle.putInt("typeID", typeID);
									bundle.putInt("detailId",
											item.detailID);
									intent.putExtras(bundle);
									XiaohuaKindListActivity.this
											.startActivity(intent);
								}
							});
				}

				closeProgress();
				// With 8 rows at 10 per page everything fits on one page, so the footer is
				// removed; otherwise the button offers the next perPageNum rows.
				if (mTotalNum < perPageNum) {
					listv_kindList.removeFooterView(loadMoreView);
				} else {
					loadMoreButton.setText("查看下" + perPageNum + "条数据");
				}
				listv_kindList.setVisibility(View.VISIBLE);
			} catch (JSONException e) {
				e.printStackTrace();
				closeProgress();
			}
		}
	}

	/**
	 * The back key cancels any running request; returning super keeps the normal back behaviour.
	 */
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
		case R.id.loadMoreButton:
			// Loads only if another page exists, none is loading and the list is not complete;
			// before the first reply totalPage is 0, so taps do nothing.
			if (currPage < totalPage && !isLoadingNext && !isLoadOver) {
				isLoadingNext = true;
				loadMoreButton.setText("正在加载下" + perPageNum + "条数据……");
				// The request starts one second after the tap, on a Handler bound to the UI
				// thread.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// Skips the request if the activity is closing during the delay.
						if (isFinishing()) {
							return;
						}
						// currPage moves to the page being requested, e.g. from 1 to 2, before the
						// request body is built.
						currPage++;
						String myString = "";
						try {
							myString = new JSONStringer().object()
									.key("typeID").value(typeID).key("page")
									.value(currPage).endObject().toString();

						} catch (JSONException e1) {
							e1.printStackTrace();
						}

						http = new HttpTask(
								"ClientXiaohuaKindlist", myString,
								new RequestResultCallback() {
									@Override
									public void onSuccess(byte type,
											String result) {
										analysis_json(result);
										// currPage still names the requested page here, because
										// isLoadingNext blocks any other increment until this
										// callback.
										database.insertData(DatabaseHelper.HaHaLe_Tables_Name[DatabaseHelper.TableIndex_HomeXiaoHua_KindList],
														typeID + "," + currPage, result);
										isLoadingNext = false;
									}
									@Override
									public void onFail(byte type,
											RequestException e) {
										isLoadingNext = false;
										String error = e.getMessage();
										Toast.makeText(
												XiaohuaKindListActivity.this,
												error, Toast.LENGTH_LONG)
												.show();
										// Rolls currPage back so the next tap asks for the same
										// page again.
										currPage--;
										loadMoreButton.setText("查看下" + perPageNum + "条数据");
										database.insertErrorData(
														String.valueOf(UseID),
														getStringfromDate(System
																.currentTimeMillis()),
														"ClientXiaohuaKindlist",
														phoneModel, error);
									}
								});
						http.setRequest();

					}
				}, 1000);
			}

			break;
		}
	}
}
