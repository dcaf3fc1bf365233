/*
 * Shows the signed-in user's home page: a header with head picture, decrypted account name and
 * leAge value, plus three record lists (saved items, received messages, friends) switched by three
 * tab TextViews. onCreate sends request_myHome, whose reply fills the header and the saved list;
 * each tab click hides all lists, marks its tab with the selection background and sends its own
 * request, whose callback parses the reply into that list. The tab backgrounds are shared state:
 * the context-menu delete and its callbacks read which tab has a non-null background to pick the
 * delete action and the list to reload. Message and friend rows open a popup whose buttons read
 * currSel_user, which the row click sets first.
 */
package com.sl.hahale;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.sl.hahale.adapter.FriendAdapter;
import com.sl.hahale.bean.FriendItem;
import com.sl.hahale.control.ImageViewURL;
import com.sl.hahale.net.HttpTask;
import com.sl.hahale.net.RequestException;
import com.sl.hahale.net.RequestHttpType;
import com.sl.hahale.net.RequestResultCallback;
import com.sl.hahale.util.CryptUtil;
import com.sl.hahale.xiaohua.XiaohuaDetailActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * UseID, progressBar, database, phoneModel, showProgress, closeProgress and getStringfromDate are
 * not declared here, so they are inherited through BaseActivity.
 */
public class MyHomeActivity extends BaseActivity implements View.OnClickListener{
	
	private ImageViewURL imgv_head;
	private TextView txtv_accountName,txtv_leAge;
	private LinearLayout layout_content;
	private TextView txtv_saveRecord,txtv_messageRecord,txtv_myFriend;
	private ListView listv_saveRecord,listv_myMessageRecord,listv_friendRecord;
	/**
	 * Holds the most recent HttpTask; each tab, delete or add-friend request overwrites it, while
	 * request_myHome keeps its task in a local variable instead.
	 */
	private HttpTask http;
	/**
	 * Parallel arrays indexed by saved-list row position, rebuilt whenever a reply holds at least
	 * one saved row and read by the row click to fill the detail intent; a reply with zero rows
	 * leaves the previous arrays in place.
	 */
	private int [] save_type_ids,save_detail_ids,save_froms;
	private PopupWindow popupWindow;
	/**
	 * Row position of the last clicked message or friend row; it indexes mess_from_userIDs for the
	 * message popup and friendAdapter for the friend popup.
	 */
	private int currSel_user;
	/**
	 * Sender user IDs of the message rows, in row order, so a row position maps straight to its
	 * sender.
	 */
	private int[] mess_from_userIDs;
	private FriendAdapter friendAdapter;
	/**
	 * The add-friend button of the message popup most recently opened; it is reassigned on every
	 * message row click.
	 */
	private TextView txtv_addFriend;
	
	
	/**
	 * Request code for ChangeHeadActivity, matched again in onActivityResult.
	 */
	private final static int SuccCommentHead_Code = 1;
	/**
	 * Values sent as "action" to ClientUserServlet: 2 loads the home header, 3 the saved list, and
	 * 6 to 8 delete from the saved, message and friend lists.
	 */
	public final static int Client_User_Home = 2;
	public final static int Client_User_SaveRecord = 3;
	public final static int Client_User_MessRecord = 4;
	public final static int Client_User_MyFriend = 5;
	public final static int Client_User_SaveRecord_Del = 6;
	public final static int Client_User_MessRecord_del = 7;
	public final static int Client_User_FriendRecord_Del = 8;
	
	/**
	 * One menu for all three lists: item id 1 deletes the long-pressed row and id 2 deletes every
	 * row; onContextItemSelected switches on these ids.
	 */
	View.OnCreateContextMenuListener MenuLis=new View.OnCreateContextMenuListener() {

		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			menu.add(1, 1, 0, "删除该项");
			menu.add(2, 2, 0, "删除全部");
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myhome_layout);
		imgv_head = (ImageViewURL)findViewById(R.id.imgv_head);
		imgv_head.setOnClickListener(this);
		txtv_accountName = (TextView)findViewById(R.id.txtv_accountName);
		txtv_leAge = (TextView)findViewById(R.id.txtv_leAge);
		layout_content = (LinearLayout)findViewById(R.id.layout_content);
		listv_saveRecord = (ListView)findViewById(R.id.listv_saveRecord);
		listv_myMessageRecord = (ListView)findViewById(R.id.listv_myMessageRecord);
		listv_friendRecord = (ListView)findViewById(R.id.listv_friendRecord);
		progressBar=(RelativeLayout) findViewById(R.id.layout_loading);
		
		// Because all lists share one listener, the menu cannot tell which list was pressed;
		// onContextItemSelected decides that from the tab backgrounds instead.
		listv_saveRecord.setOnCreateContextMenuListener(MenuLis);
		listv_myMessageRecord.setOnCreateContextMenuListener(MenuLis);
		listv_friendRecord.setOnCreateContextMenuListener(MenuLis);
		
		// The tab views must be looked up here before any click or context-menu callback reads
		// their backgrounds.
		init_txtv_click();
		request_myHome();
	}
	
	
	
	
	/**
	 * The friend tab field is found by id txtv_myHahale, the same id that onClick switches on for
	 * the friend tab.
	 */
	private void init_txtv_click(){
		// 获取TextView对象
		txtv_saveRecord = (TextView)findViewById(R.id.txtv_saveRecord);
		txtv_saveRecord.setOnClickListener(this);
		txtv_messageRecord = (TextView)findViewById(R.id.txtv_messageRecord);
		txtv_messageRecord.setOnClickListener(this);
		txtv_myFriend = (TextView)findViewById(R.id.txtv_myHahale);
		txtv_myFriend.setOnClickListener(this);
	}
	
	

	/**
	 * Dispatches by view id for the head picture, the three tabs and the popup buttons (send,
	 * reply, add friend), which all register this activity as their listener.
	 */
	public void onClick(View v) {
		switch(v.getId()){
			// Send comes from the friend popup, so currSel_user indexes friendAdapter here and the
			// chosen friend's userID is passed on as to_userID.
			case R.id.txtv_send:
				Intent intent_send = new Intent();
				Bundle bundle_send = new Bundle();
					bundle_send.putInt("to_userID", ((FriendItem)friendAdapter.getItem(currSel_user)).userID);
				intent_send.putExtras(bundle_send);
				intent_send.setClass(MyHomeActivity.this, SendPrivateMessActivity.class);
				startActivity(intent_send);
				// The popup is closed and the field nulled after starting the send screen, so
				// later null checks see no open popup.
				if(popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow =null;//出栈时重置
				}
				
				break;
			// The user is the sender of the message at currSel_user. Adding yourself is refused
			// before any request is made.
			case R.id.txtv_addFriend:
				int userID = mess_from_userIDs[currSel_user];
				if(userID == UseID){
					Toast.makeText(MyHomeActivity.this, "您不可以添加自己为好友！", Toast.LENGTH_SHORT).show();
					return;
				}
				String myString = "";
				try {
					myString = new JSONStringer().object()
							.key("action").value(RequestHttpType.Client_Friend_Type_Insert)
							.key("my_userID").value(UseID)
							.key("ta_userID").value(userID).endObject().toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// The reply is parsed as JSON and its "info" string is shown as a toast; both
				// success and failure dismiss the popup first.
				http = new HttpTask("ClientAddFriend", myString, new RequestResultCallback() {
					
					@Override
					public void onSuccess(byte type, String result) {
						// 其他页面出栈时重置popupWindow
						if(popupWindow != null && popupWindow.isShowing()) {
							popupWindow.dismiss();
							popupWindow =null;//出栈时重置
						}
						
						try {
							JSONObject jsonObject = new JSONObject(result);
							Toast.makeText(MyHomeActivity.this, jsonObject.getString("info"), Toast.LENGTH_SHORT).show();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					@Override
					public void onFail(byte type, RequestException e) {
						if(popupWindow != null && popupWindow.isShowing()) {
							popupWindow.dismiss();
							popupWindow =null;//出栈时重置
						}
						String error = e.getMessage();
						Toast.makeText(MyHomeActivity.this, error, Toast.LENGTH_SHORT).show();
						
					}
				});
				http.setRequest();
				// Once the request is sent the button shows an in-progress label and stops taking
				// clicks, which keeps a second tap from sending the same add twice.
				txtv_addFriend.setText("正在添加");
				txtv_addFriend.setClickable(false);
				break;
			// Opens ChangeHeadActivity for a result; the new picture is applied in
			// onActivityResult.
			case R.id.imgv_head:
				Intent intent_changeHead = new Intent();
				intent_changeHead.setClass(MyHomeActivity.this, ChangeHeadActivity.class);
				startActivityForResult(intent_changeHead, SuccCommentHead_Code);
				break;
			// Each tab hides all three lists first; its reply parser makes its own list visible
			// again only when the reply holds data.
			case R.id.txtv_saveRecord:
				hideAllListView();
				request_saveRecord();
				break;
			case R.id.txtv_messageRecord:
				hideAllListView();
				request_messageRecord();
				break;
			case R.id.txtv_myHahale:
				hideAllListView();
				request_myFriend();
				break;
			case R.id.txtv_reback:
				Intent intent_reback = new Intent();
				Bundle bundle_reback = new Bundle();
					// Reply goes to the sender of the selected message row, looked up through
					// mess_from_userIDs, with "from" set to 0.
					bundle_reback.putInt("to_userID", mess_from_userIDs[currSel_user]);
					bundle_reback.putInt("from", 0);
				intent_reback.putExtras(bundle_reback);
				intent_reback.setClass(MyHomeActivity.this, SendPrivateMessActivity.class);
				startActivity(intent_reback);
				if(popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow =null;//出栈时重置
				}
				break;
		}
	}
	
	
	
	
	private void hideAllListView(){
		listv_saveRecord.setVisibility(View.GONE);
		listv_myMessageRecord.setVisibility(View.GONE);
		listv_friendRecord.setVisibility(View.GONE);
	}
	
	
	
	
	
	/**
	 * Shows the progress overlay, which analysis_json closes; on failure a toast shows the error
	 * and insertErrorData logs user ID, current time, servlet name, phone model and a labelled
	 * message.
	 */
	private void request_myHome(){
		showProgress();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("action", Client_User_Home);
			jsonObject.put("userID", UseID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpTask http = new HttpTask("ClientUserServlet", jsonObject.toString(), new RequestResultCallback() {
			
			@Override
			public void onSuccess(byte type, String result) {
				analysis_json(result);
			}
			
			@Override
			public void onFail(byte type, RequestException e) {
				String error = e.getMessage();
				Toast.makeText(MyHomeActivity.this,error,Toast.LENGTH_LONG).show();
				database.insertErrorData(String.valueOf(UseID), getStringfromDate(System.currentTimeMillis()), "ClientUserServlet", phoneModel, "我的主页："+error);
			}
		});
		http.setRequest();
		
	}
	
	
	/**
	 * Reads imgHead, the AES-encrypted userName, leAge and an optional "save" field holding an
	 * encrypted JSON object with a "save" array. An empty or blank reply closes the progress
	 * overlay but leaves layout_content hidden.
	 */
	private void analysis_json(String jsonData){
		if(jsonData==null || jsonData.trim().equals("")){
			closeProgress();
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(jsonData);
			// 获取图片地址
			String imgHead = jsonObject.getString("imgHead");
			
			// When imgHead is exactly "head.png" no download starts and the view keeps the image
			// the layout gives it.
			if (!imgHead.equals("head.png")) {
				imgv_head.startGetImg(imgHead);
			}
			// 获取用户名
			txtv_accountName.setText(CryptUtil.getInstance().decryptAES(jsonObject.getString("userName")));
			txtv_leAge.setText(jsonObject.getString("leAge"));
			
			// A null "save" still shows the header, just with no saved list.
			if(jsonObject.isNull("save")){
				closeProgress();
				layout_content.setVisibility(View.VISIBLE);
				return;
			}
			String save = jsonObject.getString("save");
			// These checks run on the still-encrypted string, before decryption.
			if(save!=null && !save.trim().equals("") && !save.equals("{}")){
				String saveArrayStr = CryptUtil.getInstance().decryptAES(save);
				JSONArray saveArray = new JSONObject(saveArrayStr).getJSONArray("save");
				// 生成动态数组，加入数据
				ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
				int num = saveArray.length();
				// With zero rows the arrays and the list adapter keep whatever they held before.
				if(num>0){
					save_type_ids = new int [num];
					save_detail_ids = new int [num];
					save_froms = new int[num];
					for(int i = 0; i < num; i++){
						JSONObject item = saveArray.getJSONObject(i);
						HashMap<String, Object> map = new HashMap<String, Object>();
						// typeName is wrapped in 【 】 brackets, so a decrypted X shows as 【X】;
						// clickNum becomes a String because SimpleAdapter binds it as TextView
						// text.
						map.put("typeName", "【"+CryptUtil.getInstance().decryptAES(item.getString("typeName"))+"】");
						map.put("title", CryptUtil.getInstance().decryptAES(item.getString("title")));
						map.put("clickNum",String.valueOf(item.getInt("clickNum")));
						save_type_ids[i] = item.getInt("typeID");
						save_detail_ids[i] = item.getInt("detailId");
						save_froms[i] = item.getInt("from");
						listItem.add(map);
					}
					// 生成适配器的Item和动态数组对应的元素
					SimpleAdapter listItemAdapter = new SimpleAdapter(this, 
							listItem,// 数据源 
							R.layout.my_save_item,//ListItem的XML实现
							//动态数组与ListItem对应的子项      
							new String[] {"typeName", "title", "clickNum"}, 
							//ListItem的XML文件里面的三个TextView ID
							new int[] {R.id.txtv_typeName, R.id.txtv_title, R.id.txtv_clickNum}
						);
					// Visibility of this list is not set here, so it shows only if the layout
					// leaves it visible.
					listv_saveRecord.setAdapter(listItemAdapter);
					// 添加点击事件
					listv_saveRecord.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						// Rows were added in array order, so the clicked position is also the
						// index into the three saved arrays.
						public void onItemClick(AdapterView<?> parent, View view,int index, long id) {
							Intent intent = new Intent();
							intent.setClass(MyHomeActivity.this, XiaohuaDetailActivity.class);
							Bundle bundle = new Bundle();
								bundle.putInt("from", save_froms[index]);
								bundle.putInt("typeID", save_type_ids[index]);
								bundle.putInt("detailId", save_detail_ids[index]);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					});
				}
			}
		} catch (JSONException e) {
			// A JSON error falls through to the lines below, so the progress overlay still closes
			// and the content is shown.
			e.printStackTrace();
		}
		
		closeProgress();
		layout_content.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * Unlike analysis_json, this decrypts "save" before the empty and "{}" checks, makes the list
	 * visible itself and does not touch the progress overlay.
	 */
	private void analysis_mySave_json(String jsonData){
		if(jsonData==null || jsonData.trim().equals("")){
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(jsonData);
			String saveArrayStr = CryptUtil.getInstance().decryptAES(jsonObject.getString("save")); 
			if(saveArrayStr==null || saveArrayStr.equals("") || saveArrayStr.equals("{}")){
				return;
			}
			JSONArray saveArray=new JSONObject(saveArrayStr).getJSONArray("save");
			// 生成动态数组，加入数据
			ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
			int num = saveArray.length();
			if(num>0){
				save_type_ids = new int [num];
				save_detail_ids = new int [num];
				save_froms = new int[num];
				for(int i = 0; i < num; i++){
					JSONObject item = saveArray.getJSONObject(i);
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("typeName", "【"+CryptUtil.getInstance().decryptAES(item.getString("typeName"))+"】");
					map.put("title", CryptUtil.getInstance().decryptAES(item.getString("title")));
					map.put("clickNum",String.valueOf(item.getInt("clickNum")));
					save_type_ids[i] = item.getInt("typeID");
					save_detail_ids[i] = item.getInt("detailId");
					save_froms[i] = item.getInt("from");
					listItem.add(map);
				}
				
				// 生成适配器的Item和动态数组对应的元素
				SimpleAdapter listItemAdapter = new SimpleAdapter(this, 
						listItem,// 数据源 
						R.layout.my_save_item,//ListItem的XML实现
						//动态数组与ListItem对应的子项      
						new String[] {"typeName", "title", "clickNum"}, 
						//ListItem的XML文件里面的三个TextView ID
						new int[] {R.id.txtv_typeName, R.id.txtv_title, R.id.txtv_clickNum}
					);
				listv_saveRecord.setAdapter(listItemAdapter);
				listv_saveRecord.setVisibility(View.VISIBLE);
				//添加点击事件
				listv_saveRecord.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,int index, long id) {
						Intent intent = new Intent();
						intent.setClass(MyHomeActivity.this, XiaohuaDetailActivity.class);
						Bundle bundle = new Bundle();
							bundle.putInt("from", save_froms[index]);
							bundle.putInt("typeID", save_type_ids[index]);
							bundle.putInt("detailId", save_detail_ids[index]);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	private void analysis_myMess_json(String jsonData){
		// These checks apply to the raw reply; the "{}" check is repeated on the decrypted
		// "message" field.
		if(jsonData==null || jsonData.equals("") || jsonData.equals("{}")){
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(jsonData);
			String mess = jsonObject.getString("message");
			mess = CryptUtil.getInstance().decryptAES(mess);
			if(mess!=null && !mess.equals("") && !mess.equals("{}")){
				JSONArray jsonA = new JSONObject(mess).getJSONArray("message");
				int num = jsonA.length();
				// Allocated to the reply's row count, even when that count is zero.
				mess_from_userIDs = new int [num];
				// 生成动态数组，加入数据
				ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
		
				for(int i = 0; i < num; i++){
					JSONObject item = jsonA.getJSONObject(i);
					HashMap<String, Object> map = new HashMap<String, Object>();
					mess_from_userIDs[i] = item.getInt("from_userID");
					map.put("userName", item.getString("userName"));
					// userName is used as sent, time is taken with get() without conversion, and
					// only content is decrypted, through decryptAES_Utf instead of decryptAES.
					map.put("time", item.get("time"));
					map.put("content", CryptUtil.getInstance().decryptAES_Utf(item.getString("content")));
					listItem.add(map);
				}
		
				// 生成适配器的Item和动态数组对应的元素
				SimpleAdapter listItemAdapter = new SimpleAdapter(this, 
						listItem,// 数据源 
						R.layout.comment_list_item,//ListItem的XML实现
						//动态数组与ListItem对应的子项      
						new String[] {"userName","time", "content"}, 
						//ListItem的XML文件里面的三个TextView ID
						new int[] {R.id.txtv_userName,R.id.txtv_time, R.id.txtv_coommentI}
					);
				listv_myMessageRecord.setAdapter(listItemAdapter);
				// 添加动态菜单
				listv_myMessageRecord.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?>  parent, View view, int index, long id) {
						// Set before the popup opens so its reply and add-friend buttons act on
						// this row.
						currSel_user = index;
						View popupWindow_view = getLayoutInflater().inflate(R.layout.reback_mess_menu, null, false);
						// 70 by 64 pixels fits two menu rows, reply and add friend, of 32 each. The
						// friend menu holds only send and uses 70 by 32.
						popupWindow = new PopupWindow(popupWindow_view, 70, 64, true);
						popupWindow.setAnimationStyle(R.style.AnimationFade);
						// A touch that reaches the popup's root view dismisses it and nulls the
						// field; returning false leaves the event unconsumed.
						popupWindow_view.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								if(popupWindow != null && popupWindow.isShowing()) {
									popupWindow.dismiss();
									popupWindow =null;//出栈时重置
								}
								return false;
							};
						});
						((TextView)popupWindow_view.findViewById(R.id.txtv_reback)).setOnClickListener(MyHomeActivity.this);
						txtv_addFriend = (TextView)popupWindow_view.findViewById(R.id.txtv_addFriend);
						txtv_addFriend.setOnClickListener(MyHomeActivity.this);
						popupWindow.showAsDropDown(view);
					}
				});
				listv_myMessageRecord.setVisibility(View.VISIBLE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Each friend entry supplies ta_userID, ta_userName, leAge, imgHead and saveNum to a
	 * FriendItem; a new adapter is built on every reply, so no old rows carry over.
	 */
	private void analysis_myFriend_json(String jsonData){
		if(jsonData==null || jsonData.equals("") || jsonData.equals("{}")){
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(jsonData);
			String mess = jsonObject.getString("friend");
			mess = CryptUtil.getInstance().decryptAES(mess);
			if(mess == null || mess.equals("") || mess.equals("{}")){
				return;
			}
			JSONArray jsonA = new JSONObject(mess).getJSONArray("friend");
			int num = jsonA.length();
			// 生成适配器，加入数据
			friendAdapter = new FriendAdapter(this);
			
			for(int i = 0; i < num; i++){
				JSONObject item = jsonA.getJSONObject(i);
				int userID = item.getInt("ta_userID");
				String userName = item.getString("ta_userName");
				int leAge = item.getInt("leAge");
				String imgHead = item.getString("imgHead");
				int saveNum = item.getInt("saveNum");
				friendAdapter.addItem(new FriendItem(userID, userName, leAge, imgHead, saveNum));
			}
			listv_friendRecord.setAdapter(friendAdapter);
			// 添加动态菜单
			listv_friendRecord.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?>  parent, View view, int index, long id) {
					currSel_user = index;
					// The friend popup offers only send, whose click handler reads friendAdapter
					// at currSel_user.
					View popupWindow_view = getLayoutInflater().inflate(R.layout.send_mess_menu, null, false);
					popupWindow = new PopupWindow(popupWindow_view, 70, 32, true);
					popupWindow.setAnimationStyle(R.style.AnimationFade);
					popupWindow_view.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if(popupWindow != null && popupWindow.isShowing()) {
								popupWindow.dismiss();
								popupWindow =null;//出栈时重置
							}
							return false;
						};
					});
					((TextView)popupWindow_view.findViewById(R.id.txtv_send)).setOnClickListener(MyHomeActivity.this);
					popupWindow.showAsDropDown(view);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached after the loop and after a JSON error, so the list shows even with zero friends;
		// only the early returns above leave it hidden.
		listv_friendRecord.setVisibility(View.VISIBLE);
	}

	
	/**
	 * Each request_* method gives exactly one tab the selection background and clears the other
	 * two, so after a tab click exactly one of the three checks below matches and sets the delete
	 * action.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		// 获得当前选中的列表的索引值，和标记
		AdapterView.AdapterContextMenuInfo menuInfo=(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		
		JSONObject jsonObject = new JSONObject();
		if(txtv_saveRecord.getBackground()!=null){
			try {
				jsonObject.put("action", Client_User_SaveRecord_Del);
				jsonObject.put("userID", UseID);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if(txtv_messageRecord.getBackground()!=null){
			try {
				jsonObject.put("action", Client_User_MessRecord_del);
				jsonObject.put("userID", UseID);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if(txtv_myFriend.getBackground()!=null){
			try {
				jsonObject.put("action", Client_User_FriendRecord_Del);
				jsonObject.put("userID", UseID);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Position of the long-pressed row, taken from AdapterContextMenuInfo and sent as "index"
		// for a single-row delete.
		final int currSelListIndex = menuInfo.position;
		
		switch(item.getItemId()){
			// 1，删除当前项
			case 1:
				try {
					jsonObject.put("delType", 1);
					jsonObject.put("userID", UseID);
					jsonObject.put("index", currSelListIndex);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// 2，删除全部项
			case 2:
				try {
					jsonObject.put("delType", 2);
					jsonObject.put("userID", UseID);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
		}
		// On success the marked tab's list is hidden and requested again, which re-marks the same
		// tab.
		http = new HttpTask("ClientUserServlet", jsonObject.toString(), new RequestResultCallback() {

			@Override
			public void onSuccess(byte type, String result) {
				if(txtv_saveRecord.getBackground()!=null){
					hideAllListView();
					request_saveRecord();
				}
				if(txtv_messageRecord.getBackground()!=null){
					hideAllListView();
					request_messageRecord();
				}
				if(txtv_myFriend.getBackground()!=null){
					hideAllListView();
					request_myFriend();
				}
			}
			
			@Override
			public void onFail(byte type, RequestException e) {
				// The tag picks the label for the logged error from the marked tab, in the same
				// way the action was picked.
				String tag = "";
				if(txtv_saveRecord.getBackground()!=null){
					tag = "删除我的收藏夹记录：";
				}
				if(txtv_messageRecord.getBackground()!=null){
					tag = "删除我的充值记录：";
				}
				if(txtv_myFriend.getBackground()!=null){
					tag = "删除我的哈哈乐记录：";
				}
				
				String error = e.getMessage();
				Toast.makeText(MyHomeActivity.this,error,Toast.LENGTH_LONG).show();
				database.insertErrorData(String.valueOf(UseID), getStringfromDate(System.currentTimeMillis()), "ClientUserServlet", phoneModel, tag+error);
			}
		});
		http.setRequest();
		return super.onContextItemSelected(item);
	}
	
	
	/**
	 * Marks the saved tab and sends action 3 to ClientUserServlet; the reply goes to
	 * analysis_mySave_json.
	 */
	private void request_saveRecord(){	
		txtv_saveRecord.setBackgroundResource(R.drawable.txtv_sel_ground);
		txtv_messageRecord.setBackgroundDrawable(null);
		txtv_myFriend.setBackgroundDrawable(null);
		
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("action", Client_User_SaveRecord);
			jsonObject.put("userID", UseID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		http = new HttpTask("ClientUserServlet", jsonObject.toString(), new RequestResultCallback() {
			@Override
			public void onSuccess(byte type, String result) {
				analysis_mySave_json(result);
			}
			
			@Override
			public void onFail(byte type, RequestException e) {
				String error = e.getMessage();
				Toast.makeText(MyHomeActivity.this,error,Toast.LENGTH_LONG).show();
				database.insertErrorData(String.valueOf(UseID), getStringfromDate(System.currentTimeMillis()), "ClientUserServlet", phoneModel, "我的购买记录："+error);
			}
		});
		http.setRequest();
	}
	
	/**
	 * Messages are fetched from ClientSendMess with an action code from RequestHttpType rather
	 * than from this class.
	 */
	private void request_messageRecord(){
		txtv_saveRecord.setBackgroundDrawable(null);
		txtv_messageRecord.setBackgroundResource(R.drawable.txtv_sel_ground);
		txtv_myFriend.setBackgroundDrawable(null);
		
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("action", RequestHttpType.Client_Message_Type_GetList);
			jsonObject.put("userID", UseID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		http = new HttpTask("ClientSendMess", jsonObject.toString(), new RequestResultCallback() {
			
			@Override
			public void onSuccess(byte type, String result) {
				analysis_myMess_json(result);
			}
			
			@Override
			public void onFail(byte type, RequestException e) {
				String error = e.getMessage();
				Toast.makeText(MyHomeActivity.this,error,Toast.LENGTH_LONG).show();
				database.insertErrorData(String.valueOf(UseID), getStringfromDate(System.currentTimeMillis()), "ClientSendMess", phoneModel, "我的消息记录："+error);
			}
		});
		http.setRequest();
	}
	

	/**
	 * Friends are fetched from ClientAddFriend, the same servlet that handles adding a friend,
	 * with a RequestHttpType action code.
	 */
	private void request_myFriend(){
		txtv_saveRecord.setBackgroundDrawable(null);
		txtv_messageRecord.setBackgroundDrawable(null);
		txtv_myFriend.setBackgroundResource(R.drawable.txtv_sel_ground);
		
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("action", RequestHttpType.Client_Friend_Type_GetList);
			jsonObject.put("userID", UseID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		http = new HttpTask("ClientAddFriend", jsonObject.toString(), new RequestResultCallback() {
			
			@Override
			public void onSuccess(byte type, String result) {
				analysis_myFriend_json(result);
			}
			
			@Override
			public void onFail(byte type, RequestException e) {
				String error = e.getMessage();
				Toast.makeText(MyHomeActivity.this,error,Toast.LENGTH_LONG).show();
				database.insertErrorData(String.valueOf(UseID), getStringfromDate(System.currentTimeMillis()), "ClientAddFriend", phoneModel, "我的好友列表："+error);
			}
		});
		http.setRequest();
	}
	
	
	
	/**
	 * Acts only when ChangeHeadActivity returns RESULT_OK; a cancel or any other result leaves the
	 * head picture as it is.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case Activity.RESULT_OK:
			switch (requestCode) {
			// The change-head screen must return the new picture address as "imgHeadUrl" in the
			// extras.
			case SuccCommentHead_Code:
				Bundle extras = data.getExtras();
				String imgHeadUrl = extras.getString("imgHeadUrl");
				imgv_head.startGetNewImg(imgHeadUrl);
			}
			break;
		case Activity.RESULT_CANCELED:
			break;
		default:
			break;
		}
	}
}
