/*
 * Shows a paged list of links fetched with the "ClientYoulian" request, each request carrying
 * {"page": currPage}. analysis_json reads totalPage, perPageNum, mTotalNum and the "links" array
 * from a response and appends the links to the adapter, so pages accumulate in one list. Each
 * successful response is stored in the local database, and if a request fails the stored response
 * is shown instead. A footer button loads the next page after a one-second delay, with
 * isLoadingNext blocking overlapping loads and item clicks. The scroll listener sets isLoadOver
 * and removes the footer once every item is in the list.
 */
package com.sl.hahale;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sl.hahale.adapter.YoulianListAdapter;
import com.sl.hahale.bean.YoulianListItemValues;
import com.sl.hahale.database.DatabaseHelper;
import com.sl.hahale.net.HttpTask;
import com.sl.hahale.net.RequestException;
import com.sl.hahale.net.RequestResultCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 友链列表界面
 */
public class YoulianActivity extends BaseActivity implements View.OnClickListener {
	private HttpTask http;
	
	/**
	 * Incremented before each next-page request and decremented again if that request fails.
	 */
	private int currPage = 1;// 当前页面，从1开始

	private YoulianListAdapter listItemAdapter; // 数据适配器
	private View loadMoreView; // 底部
	private Button loadMoreButton;

	/**
	 * Used only to keep the last visible row in place when the footer is removed.
	 */
	private int visibleLastIndex; // 最后的可视项索引
	/**
	 * Total item count reported by the server; compared with the list size in onScroll.
	 */
	private int mTotalNum;// 数据总数量
	private int totalPage = 0;// 总页数
	private int perPageNum = 0;// 每页数据个数

	/**
	 * Set when a next-page load is scheduled and cleared in both of its callbacks; item clicks are
	 * ignored while it is true.
	 */
	private boolean isLoadingNext = false;// 判断是否正在加载下一页
	private boolean isLoadOver = false;// 判断数据是否全部加载完毕

	private ListView listv_youlian;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currPage = 1;

		setContentView(R.layout.youlian_layout);

		listv_youlian = (ListView) findViewById(R.id.listv_youlian);
		progressBar = (RelativeLayout) findViewById(R.id.layout_loading);
		
		// The footer holds the load-more button; it is removed when there is no more data.
		loadMoreView = LayoutInflater.from(this).inflate(R.layout.loadmore, null);
		loadMoreButton = (Button) loadMoreView.findViewById(R.id.loadMoreButton);
		loadMoreButton.setOnClickListener(this);

		// 添加脚标和滚动监听事件
		listv_youlian.addFooterView(loadMoreView);
		// The adapter is attached to the list only after the first response that contains links
		// (see analysis_json).
		listItemAdapter = new YoulianListAdapter(this);
		listv_youlian.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
				// totalItemCount includes the footer, so all server items are present when it
				// equals mTotalNum + 1; e.g. with mTotalNum 25, this triggers at 26.
				if (totalItemCount == mTotalNum + 1) {
					listv_youlian.setSelection(visibleLastIndex);
					listv_youlian.requestFocusFromTouch();
					listv_youlian.removeFooterView(loadMoreView);
					isLoadOver = true;
					Toast.makeText(YoulianActivity.this, "数据全部加载完!", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Requests page 1; later pages come only from the footer button.
		request();
	}

	// 请求数据
	private void request() {
		// If the JSON can't be built, the request is sent with an empty body.
		String myString = "";
		try {
			myString = new JSONStringer().object().key("page")
					.value(currPage).endObject().toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		http = new HttpTask("ClientYoulian", myString, new RequestResultCallback() {
			@Override
			public void onSuccess(byte type, String response) {
				analysis_json(response); // 解析json并作相应的呈现
				// The response is stored only after it has been shown, so the stored copy can be
				// shown later if a request fails.
				database.insertData(DatabaseHelper.HaHaLe_Tables_Name[DatabaseHelper.TableIndex_MoreYouLian], response);
			}

			@Override
			public void onFail(byte type, RequestException e) {
				String error = e.getMessage();
				Toast.makeText(YoulianActivity.this, error, Toast.LENGTH_LONG).show();
				// Falls back to the stored response; a null result makes analysis_json only close
				// the progress view.
				analysis_json(database.getData(DatabaseHelper.HaHaLe_Tables_Name[DatabaseHelper.TableIndex_MoreYouLian]));
				database.insertErrorData(String.valueOf(UseID),
						getStringfromDate(System.currentTimeMillis()), "ClientYoulian",
						phoneModel, error);
			}
		});
		http.setRequest();
	}

	/**
	 * 解析json数据并作相应的呈现
	 */
	private void analysis_json(String jsonData) {
		// null means no response is available (nothing stored), so only the progress view is
		// closed.
		if (jsonData == null) {
			closeProgress();
		} else {
			try {
				JSONObject jsonObject = new JSONObject(jsonData);
				// These totals are overwritten by every page's response.
				totalPage = jsonObject.getInt("totalPage");
				perPageNum = jsonObject.getInt("perPageNum");
				mTotalNum = jsonObject.getInt("mTotalNum");
				JSONArray jsonArray = jsonObject.getJSONArray("links");

				int num = jsonArray.length();
				// An empty "links" array adds nothing and sets no click listener, but the progress
				// and footer handling below still run.
				if (num > 0) {
					for (int i = 0; i < num; i++) {
						jsonObject = jsonArray.getJSONObject(i);
						YoulianListItemValues listitem = new YoulianListItemValues(
								jsonObject.getString("title"), jsonObject.getString("link"));
						listItemAdapter.addItem(listitem);
					}
					// The first page attaches the adapter; later pages only notify it of the new
					// items.
					if (listv_youlian.getAdapter() == null) {
						listv_youlian.setAdapter(listItemAdapter);
					} else {
						listItemAdapter.notifyDataSetChanged(); // 更新数据
					}
					// Clicks are ignored while the next page is loading. The link opens in the
					// stock browser activity, named by class, or in another app without it.
					listv_youlian.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapter, View view, int position,
								long id) {
							if (!isLoadingNext) {
								YoulianListItemValues item = (YoulianListItemValues) adapter
										.getItemAtPosition(position);
								Uri uri = Uri.parse(item.link);
								Intent it = new Intent(Intent.ACTION_VIEW, uri);
								it.setClassName("com.android.browser",
										"com.android.browser.BrowserActivity");
								// startBrowser is not declared in this class.
								startBrowser(it);
							}
						}
					});
				}

				closeProgress();

				// Example: mTotalNum 8 and perPageNum 10 means a single page, so the footer is
				// removed; otherwise the button offers the next perPageNum items.
				if (mTotalNum < perPageNum) {
					listv_youlian.removeFooterView(loadMoreView);
				} else {
					loadMoreButton.setText("查看下" + perPageNum + "条数据");
				}
				listv_youlian.setVisibility(View.VISIBLE);

			} catch (JSONException e) {
				// On a parse error, closeProgress and setVisibility are skipped; any items added
				// before the error stay in the adapter.
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.loadMoreButton:// 监听加载按钮
				// A load starts only if more pages exist, none is already loading, and the list
				// isn't complete.
				if (currPage < totalPage && !isLoadingNext && !isLoadOver) {
					isLoadingNext = true;
					loadMoreButton.setText("正在加载下" + perPageNum + "条数据……");
					// The request is sent after 1000 ms; during the delay the button shows the
					// loading text.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							// Skips the request if the activity is closing by the time the delay
							// ends.
							if (isFinishing()) {
								return;
							}
							currPage++;
							String myString = "";
							try {
								myString = new JSONStringer().object().key("page")
										.value(currPage).endObject().toString();
							} catch (JSONException e) {
								e.printStackTrace();
							}
							http = new HttpTask("ClientYoulian", myString,
									new RequestResultCallback() {
										@Override
										public void onSuccess(byte type, String response) {
											analysis_json(response); // 解析json并作相应的呈现
											database.insertData(
													DatabaseHelper.HaHaLe_Tables_Name[DatabaseHelper.TableIndex_MoreYouLian],
													response);

											// Cleared only after the new items are in the adapter,
											// so a click during parsing can't start a second load.
											isLoadingNext = false;
										}

										@Override
										public void onFail(byte type, RequestException e) {
											isLoadingNext = false;
											String error = e.getMessage();
											Toast.makeText(YoulianActivity.this, error,
													Toast.LENGTH_LONG).show();
											// Restores the page number so the next tap requests
											// the same page again.
											currPage--;
											loadMoreButton.setText("查看下" + perPageNum + "条数据");
											database.insertErrorData(String.valueOf(UseID),
													getStringfromDate(System.currentTimeMillis()),
													"ClientYoulian", phoneModel, error);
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
